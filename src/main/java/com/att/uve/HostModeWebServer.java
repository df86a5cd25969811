package com.att.uve;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * The HostModeWebServer class implements a very lightweight web server
 * designed to respond to uverse mobile device API messages.
 * It operates on a server port for both HTTP and HTTPS,
 * making extensive use of open java TCP server sockets.
 *
 */
final class HostModeWebServer
{

	/**
	 * This class implements the thread the implements the HTTP side of the
	 * Host-mode web server.
	 *
	 */
	final class HttpServerThread extends java.lang.Thread
	{
		/** Reference to server socket */
		ServerSocket serverSocket = null;
		/** Flag indicating server is accepting connections */
		volatile boolean ready = false;
		
		/**
		 * The enclosing server is captured so the loop reads the live stopRequested flag and
		 * listener.
		 */
		private HostModeWebServer owner = HostModeWebServer.this;
		
		/**
		 * Constructor
		 */
		HttpServerThread()
		{
			super();
			setName("DCMHTTPServer");
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		@Override
		public final void run()
		{
			Socket socket = null;
			
			UveLog.logDebug("uveWebServer","Starting up the HTTP Server");
			
			ready = false;
			try {
				// The port found is stored in the static field, so the next start begins its
				// search from that port.
				httpPort = IpAddrAndPortHelper.findFreePort(httpPort);
				UveLog.logDebug("uveWebServer","HTTP Server port: "+httpPort);
				serverSocket = new ServerSocket(httpPort);
				// A stop() that came before the bind found no socket to close; it is closed here.
				synchronized (owner) {
					if (owner.httpThread != this)
						serverSocket.close();
				}
				// The timeout makes accept() return every socketTimeout milliseconds, 2500 by
				// default, so the loop can recheck stopRequested.
				serverSocket.setSoTimeout(socketTimeout);		
				// ready becomes true only after the socket is bound; checkRunning() depends on
				// this flag.
				ready = true;
			} catch (UnknownHostException e) {
				UveLog.logErrorWithTrace("uveWebServer","Caught UnknownHostException while creating HTTP Server socket: ", e);
			} catch (IOException e) {
				UveLog.logErrorWithTrace("uveWebServer","Caught IO Exception while creating HTTP Server socket: ", e);
			} finally {
				if (ready) {
					UveLog.logDebug("uveWebServer","HostMode HTTP server initialization succeeded, listening on port "+httpPort);
				}
			}
			// Without a socket there is nothing to accept on, and the thread ends.
			while (serverSocket != null && !owner.stopRequested) {
				socket = null;
				
				//
				// Wait for a connection
				//
				
				try {
					// This blocks for at most socketTimeout; the timeout shows up as an
					// InterruptedIOException, which is caught below.
					socket = serverSocket.accept();
					
					// Each connection is handled on its own thread, so a slow client does not hold
					// up accept().
					HttpRequestHandler httpRequestHandler = new HttpRequestHandler(socket,owner.listener);
					httpRequestHandler.start();
				} catch (InterruptedIOException e) {
					/* OK, expected timeout */
				} catch (SocketException e) {
					// Closing the server socket in stop() lands here and ends the thread.
					UveLog.logError("uveWebServer","Caught Socket Exception while waiting for HTTP server connections, exiting");
					return;
				} catch (IOException e) {
					UveLog.logErrorWithTrace("uveWebServer","Caught IO Exception while waiting for HTTP server connections: ", e);
				}
			}
			
			UveLog.logDebug("uveWebServer","Server shutdown requested, shutting down HTTP server");	
			ready = false;
		}
	}
	
	/**
	 * This class implements the thread the implements the HTTPS side of the
	 * host-mode web server.
	 *
	 */
	final class HttpsServerThread extends java.lang.Thread
	{
		/** Reference to server socket */
		SSLServerSocket sslServerSocket = null;
		/** Flag indicating server is accepting connections */
		volatile boolean ready = false;
		
		private HostModeWebServer owner = HostModeWebServer.this;
		
		/**
		 * Constructor
		 */
		HttpsServerThread()
		{
			super();
			setName("DCMHTTPSServer");
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		@Override
		public final void run()
		{
			
			SSLSocket socket = null;
			
			UveLog.logDebug("uveWebServer","Starting up the HTTPS Server");
			
			/*
			 * Creating SSL socket
			 */
			ready = false;
			try {
				// The port found is kept in the static field, as it is for HTTP.
				httpsPort = IpAddrAndPortHelper.findFreePort(httpsPort);
				UveLog.logDebug("uveWebServer","HTTPS Server port: "+httpsPort);
				sslServerSocket = (SSLServerSocket) CertificateHandler.serverSocketFactory.createServerSocket(httpsPort);
				synchronized (owner) {
					if (owner.httpsThread != this)
						sslServerSocket.close();
				}
				sslServerSocket.setSoTimeout(socketTimeout);
				ready = true;
			} catch (UnknownHostException e) {
				UveLog.logErrorWithTrace("uveWebServer","Caught UnknownHostException while creating HTTPS Server socket: ", e);
			} catch (IOException e) {
				UveLog.logErrorWithTrace("uveWebServer","Caught IO Exception while creating HTTP Server socket: ", e);
			} finally {
				if (ready) {
					UveLog.logDebug("uveWebServer","HostMode HTTPS server initialization succeeded, listening on port "+httpsPort);
				}
			}
			while (sslServerSocket != null && !owner.stopRequested) {
				socket = null;
				
				//
				// Wait for a connection
				//
				
				try {
					// The timeout and shutdown rules are the same as for the HTTP accept loop.
					socket = (SSLSocket) sslServerSocket.accept();
					
					HttpRequestHandler httpRequestHandler = new HttpRequestHandler(socket,owner.listener);
					httpRequestHandler.start();
				} catch (InterruptedIOException e) {
					/* OK, expected timeout */
				} catch (SocketException e) {
					UveLog.logError("uveWebServer","Caught SocketException while waiting for HTTPS server connections, exiting");
					return;
				} catch (IOException e) {
					UveLog.logErrorWithTrace("uveWebServer","Caught IOException while waiting for HTTPS server connections: ", e);
				}
			}
			
			UveLog.logDebug("uveWebServer","Server shutdown requested, shutting down HTTPS server");
			ready = false;
		}
	}
	
	/** Reference to HTTP listener */
	HostModeListener listener;
	/** Reference to HTTP server thread */
	private HttpServerThread httpThread = null;
	/** Reference to HTTPS server thread */
	private HttpsServerThread httpsThread = null;
	/** Flag to indicate if a stop is being requested */
	private volatile boolean stopRequested = false;
	/** Socket timeout in milliseconds */
	private static int socketTimeout = 2500;
	/** HTTP Server port*/
	static protected int httpPort = 0;
	/** HTTPS Serverport */
	static protected int httpsPort = 0;
	
	
	/** 
	 * Constructor
	 * @param newlistener This is the Listener class that will be handling the web server requests.
	 */
	HostModeWebServer(HostModeListener newlistener)
	{
		listener = newlistener;
	}
	
	/**
	 * This method requests that the web server be started.  Note that this does
	 * not necessarily occur instantaneously, and a stop() call may be bypassed
	 * if this method is quickly invoked again.
	 * <p>
	 * A call to this method will create and start the HTTP and HTTPS servers.
	 * Unless a stop is subsequently requested, the servers will not terminate
	 * until an error occurs.
	 * @throws uveException Exception thrown by this application
	 */
	final synchronized void start() throws uveException
	{
		// This is cleared first because checkRunning() reports false while a stop is pending.
		stopRequested = false;
		try {
			UveLog.logDebug("uveWebServer","Calling uveWebServer.start");
			// ready is set on the server threads themselves, so a call made soon after an earlier
			// start can still pass this check and create new threads.
			if (checkRunning()) {
				UveLog.logDebug("uveWebServer","Server is already started");
				return;
			}
			httpThread = new HttpServerThread();
			// Daemon threads do not keep the JVM alive on their own.
			httpThread.setDaemon(true);
			httpThread.start();

			httpsThread = new HttpsServerThread();
			httpsThread.setDaemon(true);
			httpsThread.start();			
		} catch (Exception e) {
			UveLog.logErrorWithTrace("uveWebServer", ErrorMessage.restartApp, e);
			// Any failure while starting either thread is reported as uveAppServerFailedToStart.
			throw new uveException(ErrorMessage.restartApp,uveException.uveErrorCodes.uveAppServerFailedToStart);
		}	
	}
	
	/**
	 * This method attempts to terminate the HTTP and HTTPS servers.  It may
	 * see the termination attempt is delayed, due to timeouts on various
	 * polling loops.
	 */
	final synchronized void stop()
	{
		
		UveLog.logDebug("uveWebServer","Calling uveWebServer.stop");
		// Whatever was started is closed, even a server that has not reported ready.
		if (httpThread == null && httpsThread == null) {
			UveLog.logDebug("uveWebServer","Server is already stopped");
			return;
		}

		// This is set before the sockets close, so a loop that wakes on timeout exits normally.
		stopRequested = true;
	
		if (httpThread !=null && httpThread.isAlive()) {
			UveLog.logDebug("uveWebServer","closing HTTP Server");
			// An interrupt does not unblock a blocking accept() on a java.net socket; closing the
			// socket is what makes accept() throw SocketException.
			httpThread.interrupt();
			try {
				if (httpThread.serverSocket != null)
					httpThread.serverSocket.close();
			} catch (IOException e) {
				UveLog.logDebugWithTrace("uveWebServer","IOException while closing HTTPServer: ",e);
			}
		}
		
		httpThread = null;
		
		if (httpsThread != null && httpsThread.isAlive()) {
			UveLog.logDebug("uveWebServer","closing HTTPS Server");
			httpsThread.interrupt();
			try {
				if (httpsThread.sslServerSocket != null)
					httpsThread.sslServerSocket.close();
			} catch (IOException e) {
				UveLog.logDebugWithTrace("uveWebServer","IOException while closing HTTPServer: ", e);
			}
		}
		
		httpsThread = null;
		// This is cleared while the old threads may still be running; those threads end through
		// the SocketException from their closed sockets, not through this flag.
		stopRequested = false;
	}
	
	/**
	 * Check if no stop is pending and both the HTTP and HTTPS server
	 * threads are ready to accept connections.
	 * @return true if server is started
	 */
	private boolean checkRunning()
	{
		// The server counts as running only when no stop is pending and both threads have bound
		// their sockets.
		if (!stopRequested && httpThread != null && httpThread!=null && httpThread.ready && httpsThread!=null && httpsThread.ready) {
			return true;
		}
		return false;
	} 
	
	/**
	 * Check if the HostModeWebServer is running.  Return true if not
	 * stop or pending stop is in effect, and true if the server is
	 * running.
	 * @return true if server is running
	 */
	final boolean isRunning()
	{
		return checkRunning();
	}	
}
