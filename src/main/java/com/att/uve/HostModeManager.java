package com.att.uve;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.format.Formatter;
import android.view.WindowManager.BadTokenException;

import com.att.uve.HostModeListener.HostModeState;
import com.att.uve.uveException.uveErrorCodes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

/**
 * This class manages the host mode webserver.
 */
final class HostModeManager
{
	/**
	 * Replaced by a new thread when the server asks for a retry. StopHostModeThread interrupts it
	 * and sets it to null.
	 */
	HostModeStarterThread	hostModeStarter		= null;
	HostModeWebServer		webServer			= null;
	/**
	 * sendStateChange writes this before it checks the listener, so it holds the last reported
	 * state even when no listener is set.
	 */
	HostModeState			hostModeState		= HostModeState.HostModeNotReady;
	HostModeCallbackHelper	callbackHelper		= null;
	
	/**
	 * Constructor for the HostModeManager.
	 */
	HostModeManager()
	{
		UveLog.logDebug("uveManager.HostModeManager", "Created a HostModeManager");
	}


	/**
	 * Helper class to send callback information to the application. Callback data is posted to the listener through the given handler.
	 */
	final class HostModeCallbackHelper
	{
		Handler					handler;
		HostModeListener		listener;
		/**
		 * All three send methods share this monitor. Each posted Runnable notifies it once the
		 * listener call returns.
		 */
		private final Object	lock	= new Object();


		HostModeCallbackHelper(Handler handler, HostModeListener listener)
		{
			this.handler = handler;
			this.listener = listener;
		}

		/**
		 * Sends the HostModeListener calls to notify about errors generated during host mode
		 */
		final void sendError(final uveException error)
		{
			if (listener == null)
			{
				UveLog.logDebug("uveManager.HostModeManager", "HostModeListener is null, cannot send error");
				return;
			}

			// The callback runs on the handler's thread. The calling thread then waits at most one
			// second for it, so the caller never blocks longer than that if the handler's thread
			// is busy.
			try
			{
				UveLog.logDebug("uveManager.HostModeManager", "HostMode State is " + hostModeState);
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						listener.OnHostModeError(error);
						synchronized (lock)
						{
							lock.notify();
						}
					}
				});
			}
			catch (BadTokenException ex)
			{
				UveLog.logDebugWithTrace("uveManager.HostModeManager", "Activity is closed, ", ex);
			}

			// The wait is capped at 1000 ms, and an interrupt is swallowed, so this method always
			// returns.
			synchronized (lock)
			{
				try
				{
					lock.wait(1000);
				}
				catch (InterruptedException e)
				{
				}
			}
		}

		/**
		 * Sends out host mode state change notifications to the listener
		 */
		final void sendStateChange(final HostModeState state, final uveException error)
		{
			// The state is recorded before the null-listener return, so hostModeState changes even
			// when nobody is notified.
			hostModeState = state;

			if (listener == null)
			{
				UveLog.logDebug("uveManager.HostModeManager", "HostModeListener is null, cannot send state change");
				return;
			}

			try
			{
				UveLog.logDebug("uveManager.HostModeManager", "HostMode State set to " + state);
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						listener.OnHostModeStateChange(state, error);
						synchronized (lock)
						{
							lock.notify();
						}
					}
				});
			}
			catch (BadTokenException ex)
			{
				UveLog.logDebugWithTrace("uveManager.HostModeManager", "Activity is closed, ", ex);
			}

			synchronized (lock)
			{
				try
				{
					lock.wait(1000);
				}
				catch (InterruptedException e)
				{
				}
			}
		}

		/**
		 * Sends custom event requests from the set-top box to the listener.
		 */
		final void sendCustomEvent(final String event)
		{
			if (listener == null)
			{
				UveLog.logDebug("uveManager.HostModeManager", "HostModeListener is null, cannot send state change");
				return;
			}

			try
			{
				UveLog.logDebug("uveManager.HostModeManager", "Custom event processed: " + event);
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						listener.OnSetTopBoxCustomEventRequest(event);
						synchronized (lock)
						{
							lock.notify();
						}
					}
				});
			}
			catch (BadTokenException ex)
			{
				UveLog.logDebugWithTrace("uveManager.HostModeManager", "Activity is closed, ", ex);
			}

			synchronized (lock)
			{
				try
				{
					lock.wait(1000);
				}
				catch (InterruptedException e)
				{
				}
			}
		}
	}

	/**
	 * An existing helper is reused rather than replaced, so code holding callbackHelper sees the
	 * new handler and listener.
	 */
	final void setCallbacks(Handler handler, HostModeListener listener)
	{
		synchronized (this)
		{
			if (callbackHelper == null)
			{
				callbackHelper = new HostModeCallbackHelper(handler, listener);
			}
			else
			{
				callbackHelper.listener = listener;
				callbackHelper.handler = handler;
			}
		}
	}
	
	/**
	 * Only the handler is swapped. Before setCallbacks has run, this just logs a warning.
	 */
	final void setHandler(Handler handler)
	{
		synchronized (this)
		{
			if (callbackHelper == null)
			{
				UveLog.logWarn("uveManager.HostModeManager", "Host Mode Callback Helper null, unexpected");
			}
			else
			{
				callbackHelper.handler = handler;
			}
		}
	}


	/**
	 * Thread class to start the host mode WebServer. Runs in a separate thread since the cert request goes over the network.
	 */
	final class HostModeStarterThread extends Thread
	{
		/**
		 * Set to null once a retry thread takes it over, so only one thread calls finish on a
		 * given timing.
		 */
		private Metrics.Timing timing = null;

		HostModeStarterThread(Metrics.Timing timing)
		{
			setName("HostModeStarterThread");
			this.timing = timing;
		}

		public final void run()
		{
			Metrics.Outcome returnStatus = Metrics.Outcome.failure;
			UveLog.logDebug("uveManager.HostModeManager", "starting up the HostModeStarter Thread");
			
			try
			{
				// A start request while the server already runs counts as success and reports
				// HostModeReady again.
				if ((webServer != null) && webServer.isRunning())
				{
					UveLog.logDebug("uveManager.HostModeManager", "WebServer is already running");
					webServer.listener = callbackHelper.listener;
					returnStatus = Metrics.Outcome.success;
					notifyResult(true);
					return;
				}
	
				DcmGetHostModeRequest getHostModeCert = new DcmGetHostModeRequest();
				DCMResponse certResponse = null;
	
				try
				{
					// Generate the request and send off to the server
					getHostModeCert.send();
				}
				catch (Exception e)
				{
					// Report a problem with application configuration
					uveException ex = new uveException(ErrorMessage.restartApp, uveErrorCodes.uveAppServerCertificateRequestFailure);
					callbackHelper.sendStateChange(HostModeState.HostModeNotReady, ex);
					return;
				}
	
				try
				{
					certResponse = new DCMResponse(getHostModeCert.response, "dcmGetHostModeCertResponse");
					certResponse.parseResponse();

					// A status code starting with "0." is accepted. A missing code or any other
					// prefix is checked further.
					if (certResponse.statusCode == null
						|| !certResponse.statusCode.startsWith("0."))
					{
						boolean isValidDCMResponse = uveManager.isValidDcmResponse(getHostModeCert, certResponse);

						if (!isValidDCMResponse)
						{
							// Handle DCM Retry
							if (certResponse.certRetry != null)
							{
								// Parse the seconds out of certRetry string, sleep for that amount of time, and start a new thread
								long waitWindow = Long.parseLong(certResponse.certRetry);
		
								try
								{
									UveLog.logDebug("uveManager.HostModeManager", "Got an invalid cert response from the server, sleeping for the required time, starting a new HostModeStarterThread and exiting");
									Thread.sleep(waitWindow * 1000);
									hostModeStarter = new HostModeStarterThread(timing);
									hostModeStarter.setDaemon(true);
									hostModeStarter.start();
									// The retry thread now owns the timing, so this thread's
									// finally block must skip it.
									timing = null;
									return;
								}
								catch (InterruptedException ex)
								{
									UveLog.logDebug("uveManager.HostModeManager", "InterruptedException in the HostModeStarterThread, returning");
									return;
								}
							}
							else
							{
								uveException ex = new uveException(ErrorMessage.restartApp, uveErrorCodes.uveAppServerCertificateRequestFailure);
								callbackHelper.sendStateChange(HostModeState.HostModeNotReady, ex);
								return;
							}
						}
						else if (certResponse.sessionExpired)
						{
							uveException ex = new uveException(ErrorMessage.sessionExpired, uveErrorCodes.uveLibrarySessionExpired);
							// On session expiry the manager is reset before HostModeNotReady is
							// reported.
							uveManager.instance.reset();
							callbackHelper.sendStateChange(HostModeState.HostModeNotReady, ex);
							return;
						}
					}
				}
				catch (XmlPullParserException e)
				{
					UveLog.logWarnWithTrace("uveManager.HostModeManager", "XmlPullParserException", e);
					uveException ex = new uveException(ErrorMessage.restartApp, uveErrorCodes.uveAppServerCertificateRequestFailure);
					callbackHelper.sendStateChange(HostModeState.HostModeNotReady, ex);
					return;
				}
				catch (IOException e)
				{
					UveLog.logWarnWithTrace("uveManager.HostModeManager", "IOException", e);
					uveException ex = new uveException(ErrorMessage.restartApp, uveErrorCodes.uveAppServerCertificateUnavailable);
					callbackHelper.sendStateChange(HostModeState.HostModeNotReady, ex);
					return;
				}
				catch (uveException e)
				{
					UveLog.logWarnWithTrace("uveManager.HostModeManager", "uveException ", e);
					callbackHelper.sendStateChange(HostModeState.HostModeNotReady, e);
					return;
				}
	
				String cert = null;
				String key = null;
				String requestNonce = null;
				String responseNonce = null;
	
				if (getHostModeCert.nonce != null)
				{
					requestNonce = getHostModeCert.nonce;
				}
	
				if (certResponse.cert != null)
				{
					cert = certResponse.cert;
				}
	
				if (certResponse.key != null)
				{
					key = certResponse.key;
				}
	
				if (certResponse.nonce != null)
				{
					responseNonce = certResponse.nonce;
				}
	
				// Get the ip address of this device
				WifiManager wm = (WifiManager) uveManager.instance.context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wi = wm.getConnectionInfo();
				String ipString = Formatter.formatIpAddress(wi.getIpAddress());
	
				// pass the encoded cert, encoded key, both nonce values and the device IP address
				if (importCertificate(cert, key, requestNonce, responseNonce, ipString))
				{
					// Certificate import completed, start the webServer
					if (webServer != null)
					{
						webServer.stop(); // Should not get here already running, but let's be safe
					}
					
					try
					{
						// The stop thread may null webServer meanwhile, so this thread polls its own reference.
						HostModeWebServer server = webServer = new HostModeWebServer(callbackHelper.listener);
						server.start();
	
						// Polls every 50 ms, up to 100 times, so the server gets about 5 seconds
						// to report that it is running.
						int timeInterval = 50, count = 0, limit = 100;
						while (!server.isRunning() && (count < limit))
						{
							try
							{
								Thread.sleep(timeInterval);
							}
							catch (InterruptedException e)
							{
								// Restore interrupt status
								Thread.currentThread().interrupt();
								// An interrupt, such as from StopHostModeThread, ends the thread
								// with no state callback. The finally block still finishes the
								// timing, with failure.
								return;
							}
							count++;
						}
	
						if (!server.isRunning())
						{
							throw new uveException(ErrorMessage.restartApp, uveErrorCodes.uveAppServerFailedToStart);
						}
	
						notifyResult(true);
					}
					catch (uveException e)
					{
						UveLog.logErrorWithTrace("uveManager.HostModeManager", "Error starting webServer", e);
						callbackHelper.sendStateChange(HostModeState.HostModeNotReady, e);
					}
					
					// Success is recorded once the certificate has imported, even if the server
					// failed to start just above.
					returnStatus = Metrics.Outcome.success;
				}
			}
			finally
			{
				// Null when no timing was passed in or when a retry thread took it over.
				if (timing != null)
				{
					timing.finish(returnStatus);
				}
			}
		}
		
		/**
		 * Validates inbound parameters and calls the certificate handler to put the certificates into the keystore.
		 * returns true if the import succeeded
		 */
		private boolean importCertificate(String encodedCert, String encodedKey, String requestNonce, String responseNonce, String deviceIP)
		{
			byte[] decodedCert = null;
			StringBuilder password = new StringBuilder();

			// Every input must be non-null and non-empty. The first failed check sends
			// HostModeNotReady itself, so a false return needs no further report.
			if ((encodedCert == null) || "".equals(encodedCert))
			{
				UveLog.logDebug("uveManager.HostModeManager", "No valid cert received");
				notifyResult(false);
				return (false);
			}
			if ((encodedKey == null) || "".equals(encodedKey))
			{
				UveLog.logDebug("uveManager.HostModeManager", "No valid key received");
				notifyResult(false);
				return (false);
			}
			if ((requestNonce == null) || "".equals(requestNonce))
			{
				UveLog.logDebug("uveManager.HostModeManager", "No valid inputNonce received");
				notifyResult(false);
				return (false);
			}
			if ((responseNonce == null) || "".equals(responseNonce))
			{
				UveLog.logDebug("uveManager.HostModeManager", "No valid outputNonce received");
				notifyResult(false);
				return (false);
			}
			if ((deviceIP == null) || "".equals(deviceIP))
			{
				UveLog.logDebug("uveManager.HostModeManager", "No valid deviceIP received");
				notifyResult(false);
				return (false);
			}

			// The session ID is checked as well because it is the last part of the password.
			if ((uveManager.instance.sessionState.getSessionId() == null) || "".equals(uveManager.instance.sessionState.getSessionId()))
			{
				UveLog.logDebug("uveManager.HostModeManager", "No valid SessionID received");
				notifyResult(false);
				return (false);
			}

			try
			{
				decodedCert = Base64.decode(encodedCert);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				notifyResult(false);
				return (false);
			}
			InputStream certStream = new ByteArrayInputStream(decodedCert);

			// Compose the password for the keystore entry with the requestNonce + response nonce + the IP Address of the device + the sessionID
			password.append(requestNonce);
			// The parts are joined with no separator in this order: request nonce, response nonce,
			// device IP, session ID. Changing the order changes the password.
			password.append(responseNonce);
			password.append(deviceIP);
			password.append(uveManager.instance.sessionState.getSessionId());

			try
			{
				CertificateHandler.loadHostModeKeyStore(certStream, uveManager.instance.context, password.toString());
				return (true);
			}
			catch (uveException e)
			{
				UveLog.logDebugWithTrace("uveManager.HostModeManager", "Error adding certificate to keystore: ", e);
				notifyResult(false);
				return (false);
			}
		}

		/**
		 * This method will place the appropriate message on the HostModeListener indicating whether host mode initialization was successful
		 * 
		 * @param success - a boolean indicating whether host mode initialization was successful
		 */
		private void notifyResult(boolean success)
		{
			// Failure is always reported with uveAppServerFailedToStart, whatever the cause.
			if (success)
			{
				callbackHelper.sendStateChange(HostModeState.HostModeReady, null);
			}
			else
			{
				callbackHelper.sendStateChange(HostModeState.HostModeNotReady, new uveException(ErrorMessage.restartApp, uveErrorCodes.uveAppServerFailedToStart));
			}
		}
	}

	/**
	 * Thread class to stop the host mode WebServer.
	 */
	final class StopHostModeThread extends Thread
	{

		StopHostModeThread()
		{
			setName("StopHostModeThread");
			setPriority(Thread.MAX_PRIORITY);
		}

		public final void run()
		{
			// Interrupt the starter thread if it is still running.
			if ((hostModeStarter != null) && (hostModeStarter.isAlive()))
			{
				hostModeStarter.interrupt();
				hostModeStarter = null;
			}

			// A server that has not reported ready, or only half started, is stopped as well.
			if (webServer != null)
			{
				webServer.stop();
				webServer = null;
			}
		}
	}

}
