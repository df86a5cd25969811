/*
 * Discovers set-top boxes from SSDP NOTIFY announcements on UDP port 1900 and batches them into
 * sniff update requests. run opens a MulticastSocket, joins the group named by
 * uveManager.ssdpAddress while holding a Wi-Fi multicast lock, and loops on receive with a
 * 5-second timeout until shutdown sets the flag. Matching packets become SetTopBox objects that
 * are added to or edited in the home environment and queued in sniffCandidates. runSniffUpdate
 * throttles and sends that queue; it is called after every receive failure and, when the discovery
 * starter is not alive, after each processed packet. shutdown and run's finally block share the
 * teardown through stopMulticast and closing the socket.
 */
package com.att.uve;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParserException;

final class SsdpThread extends Thread implements PermitGracePeriod {
	private int port = 1900;
	/**
	 * Set to true only by shutdown and never cleared afterwards, so a stopped instance cannot
	 * re-enter its receive loop.
	 */
	private boolean shouldShutdown = false;
	private MulticastSocket socket = null;
	private InetAddress group = null;
	/**
	 * Created on the first rejoinMulticast call and not reference counted, so a single release
	 * undoes any number of acquires.
	 */
	private WifiManager.MulticastLock multicastLock = null;
	private DiscoveryManager discoveryManager = null;
	boolean sniffing = false;
	/**
	 * When false, matching packets are still received but ignored; both cancel and shutdown clear
	 * it.
	 */
	boolean processReplies = true;
	boolean listening = false;
	/**
	 * Boxes seen through SSDP that are waiting for a sniff update. Duplicates are kept out by
	 * contains, which compares with SetTopBox.equals; the copy-on-write list lets the loop and
	 * runSniffUpdate read and change it without a lock.
	 */
	CopyOnWriteArrayList<SetTopBox> sniffCandidates = new CopyOnWriteArrayList<SetTopBox>();
	private CallbackDispatcher callbacks = null;
	/**
	 * When set, runSniffUpdate removes the candidate with the same device id and then clears this
	 * field.
	 */
	SetTopBox lastBox = null;
	/**
	 * retryCount and nextSniffTime throttle runSniffUpdate; nextSniffTime is a System.nanoTime
	 * deadline, and 0 means no deadline has been set yet.
	 */
	private int retryCount = 0;
	private long nextSniffTime = 0;
	String threadName = null;
	String bssid = null;
	
	/**
	 * PortNumber is not read. The name gets a random suffix from 0 to 9999, for example
	 * SSDPThread-1900-4821, so instances can be told apart in logs.
	 */
	SsdpThread(final String bssid, final int PortNumber, final CallbackDispatcher Callbacks) {
		// SSDP always listens on the standard port
		port = 1900;
		callbacks = Callbacks;
		threadName = "SSDPThread-" + port + "-" + (int)(Math.random() *10000);
		shouldShutdown = false;
		discoveryManager = DiscoveryManager.getInstance();
		this.bssid = bssid;
		this.setName(threadName);
	}
	
	/* reports whether a shutdown has been requested */
	final boolean isShutdownRequested() {
		return shouldShutdown;
	}
	
	final void setProcessReplies(final boolean ToggleSetting) {
		UveLog.logVerbose("uveManager.SSDPThread", "Setting processReplies=" + ToggleSetting);
		processReplies = ToggleSetting;
	}

	final void setCallbacks(final Handler updateHandler, final uveListener callbackListener) {
		// Replacing handler and listener under the dispatcher's lock lets code that locks the same
		// object see both values change together.
		synchronized(callbacks) {
			callbacks.handler = updateHandler;
			callbacks.listener = callbackListener;
		}
	}
	/**
	 *	Sets the shutdown flag so the thread exits its receive loop
	 */
    @Override
	public final void shutdown() {
		// Flags are cleared first so no further packet is processed. Closing the socket makes a
		// blocked receive throw, and the interrupt lets run's outer catches skip reportError for
		// failures caused by this teardown.
		UveLog.logDebug("uveManager.SSDPThread", "Setting shutdown flag for " + threadName);
		listening = false;
		setProcessReplies(false);
		shouldShutdown = true;
		stopMulticast();
		if (socket != null) {
			socket.close();			
		}
		this.interrupt();
	}
	
    /**
     * Unlike shutdown, this stops acting on replies and forgets lastBox but leaves the socket open
     * and the loop running.
     */
    @Override
	public final void cancel() {
		sniffing = false;
		setProcessReplies(false);
		lastBox = null;
	}
	
	/**
	 *	Grace period of 60 seconds, in milliseconds.
	  */
    @Override
	public final long getTimeout() {
		return 60000L;
	}
	
	/**
	 * Refreshes lock and membership: the lock is created once, later calls release it first and
	 * ignore any failure, then it is acquired again. Leaving and rejoining happen only when socket
	 * and group both exist, which run ensures before its first call. Failures to leave or join are
	 * logged, not thrown, so the thread keeps running even without membership.
	 */
	final void rejoinMulticast() {
		UveLog.logDebug("uveManager.SSDPThread", "Refreshing multicast lock and rejoining multicast group");
		final StringBuilder logMsg = new StringBuilder();

		if (multicastLock == null) {
			logMsg.append("mcLock is null");
			final WifiManager mgr = (WifiManager) uveManager.instance.context.getSystemService(Context.WIFI_SERVICE);
			// On Android, the Wi-Fi stack drops multicast datagrams unless a multicast lock is
			// held, so receive would see no announcements without it.
			multicastLock = mgr.createMulticastLock("SSDPThreadLock");
			multicastLock.setReferenceCounted(false);
			
		}
		else {
			logMsg.append("mcLock is not null");
			try {
				multicastLock.release();
				logMsg.append(", released");
			}
			catch (Exception ex) {
				logMsg.append(", ignoring exception when releasing multicast lock");
			}
		}
		
		logMsg.append(", acquiring multicastlock");
		multicastLock.acquire();
		
		if ((socket != null) && (group != null)) {
			try {
				socket.leaveGroup(group);
				logMsg.append(", left group");
			} catch (IOException e) {
				logMsg.append(", ignoring exception when leaving group");
			}
			try {
				socket.joinGroup(group);
				logMsg.append(", joined group");
			} catch (IOException e) {
				logMsg.append(", ignoring exception when joining group");
				UveLog.logDebug("uveManager.SSDPThread", "Failed to join multicast group");
			}
		}
		UveLog.logVerbose("uveManager.SSDPThread", logMsg.toString());
	}
	
	/**
	 * Leaves the group if one was joined and releases the lock in finally, so the lock is released
	 * even when leaving fails.
	 */
	private void stopMulticast() {
		UveLog.logDebug("uveManager.SSDPThread", "Stopping multicast by leaving group and releasing lock");

		try {
			if ((socket != null) && (group != null)) {
				socket.leaveGroup(group);
			}
		} catch (IOException e) {
			UveLog.logDebug("uveManager.SSDPThread", "Ignoring IOException from stopMulticast");
		}
		finally {
			if (multicastLock != null) {
				multicastLock.release();
			}
		}
	}
	
    @Override
	public final void run() {
		try {
			// Binds to port 1900 before the group is resolved and joined inside rejoinMulticast.
			socket = new MulticastSocket(port);
			
			// The SSDP address, by default the standard multicast group. The socket is bound to the port before the group is
			// joined.
			group = InetAddress.getByName(uveManager.ssdpAddress);
			rejoinMulticast();
			
			try {
				// The 5-second timeout makes receive throw on a quiet network; the loop turns each
				// timeout into a runSniffUpdate call, so pending candidates are still sent when no
				// packets arrive.
				socket.setSoTimeout(5000);
			} catch (SocketException e) {
				// This return skips the loop, but the finally block still leaves the group,
				// releases the lock and closes the socket.
				return;
			}
			UveLog.logDebug("uveManager.SSDPThread", "SSDPThread.run " + this.threadName + ", shouldShutdown=" + this.shouldShutdown);
			while (!shouldShutdown) {
				byte[] buffer = null;
				DatagramPacket packet = null;
				
				try {
					// A datagram longer than 256 bytes is cut to 256, so its later header lines
					// can be lost, and parseSetTopBox then returns null.
					buffer = new byte[256];
					packet = new DatagramPacket(buffer, buffer.length);
					
					listening = true;
					socket.receive(packet);
				}
				catch (IOException ex){
					// Any receive failure, the timeout included, runs runSniffUpdate and then
					// rechecks shouldShutdown; after shutdown closes the socket, this path ends
					// the loop.
					runSniffUpdate();
					continue;
				}
				
				final String data = new String(packet.getData());
				UveLog.logDebug("uveManager.SSDPThread", threadName + " response: " + data);
				
				// Tokenize the packet
				final StringTokenizer tokenizer = new StringTokenizer(data, "\r\n");
				
				// parse NOTIFY or M-SEARCH
				String temp = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
				
				// Only NOTIFY announcements are handled, and header order is assumed: request
				// line, then host, then NT; M-SEARCH and other packets are received and dropped.
				if(temp.startsWith("NOTIFY")) {
		
					// parse host
					if (tokenizer.hasMoreTokens()) {
						// The second line is skipped without checking that it is really the host
						// header.
						tokenizer.nextToken();
					}
					
					// parse NT or ST
					temp = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
					// The match is an exact prefix with no space after the colon, so a line such
					// as "NT: urn:..." is ignored.
					if (temp.startsWith("NT:urn:microsoft:mediaroom:client:")) {
						
						// If a shutdown was requested, don't process the packet.  Proceed to loop, receive and ignore.
						if (!shouldShutdown && processReplies) {
							
							UveLog.logDebug("uveManager.SSDPThread", "Processing STB packet: " + new String(packet.getData()));
							try {
									// parseSetTopBox reparses the same packet from the start and
									// returns null when any line or field it needs is missing.
									final SetTopBox stb = parseSetTopBox(packet);
									if (stb != null) {
										// editBox() returning false means the box was not yet
										// known, so it is added instead.
										if (uveManager.instance.homeEnvironment.editBox(HomeEnvironment.BoxSource.SSDP, stb)) {
											UveLog.logVerbose("uveManager.SSDPThread", "Updated STB in DiscoveredBoxes - DeviceID: " + stb.getDeviceId());
										}
										else {
											UveLog.logVerbose("uveManager.SSDPThread", "Adding STB to DiscoveredBoxes - DeviceID: " + stb.getDeviceId());
											uveManager.instance.homeEnvironment.addBox(HomeEnvironment.BoxSource.SSDP, stb);
										}
										
										if (sniffCandidates != null)
										{
											if (!sniffCandidates.contains(stb)) {
												UveLog.logVerbose("uveManager.SSDPThread", "Adding sniff update candidate - " + stb.getDeviceId());
												sniffCandidates.add(stb);
											}
										}
									}
							} catch(ArrayIndexOutOfBoundsException e) {
								// While replies are enabled, the exception is rethrown; the outer
								// catches don't handle it, so run ends after its finally block. If
								// cancel or shutdown cleared processReplies during the packet, it
								// is logged and dropped instead.
								if (processReplies) {
									throw e;
								}
								else {
									UveLog.logVerbose("uveManager.SSDPThread", "Ignoring ArrayIndexOutOfBoundsException due to reset during an SSDP:alive response");
								}
							}
							// While the discovery starter is alive, the thread is passed to
							// discoveryManager.processFirstStb; otherwise runSniffUpdate may send
							// the queue at once, subject to its throttle.
							if (discoveryManager.isStarterAlive())
								discoveryManager.processFirstStb(this);
							else
								runSniffUpdate();
						}
					}
				}
			}
		} catch (SocketException e) {
			UveLog.logErrorWithTrace("uveManager.SSDPThread", "SocketException from  " + this.threadName , e);
			// When the thread is interrupted, as shutdown does, the error is only logged and not
			// reported to callbacks.
			if (!this.isInterrupted()) {
				uveManager.reportError(new uveException(ErrorMessage.appIssue, uveException.uveErrorCodes.uveNetworkError), callbacks);
			}
		} catch (IOException e) {
			UveLog.logErrorWithTrace("uveManager.SSDPThread", "IOException from  " + this.threadName, e);
			if (!this.isInterrupted()) {
				uveManager.reportError(new uveException(ErrorMessage.appIssue, uveException.uveErrorCodes.uveNetworkError), callbacks);
			}
		} catch (uveException e) {
			UveLog.logErrorWithTrace("uveManager.SSDPThread", "uveException from " + this.threadName, e);
			if (!this.isInterrupted()) {
				uveManager.reportError(new uveException("Error: " + e.getMessage(), e.getErrorCodeObj()), callbacks);
			}
		}
		finally {
			UveLog.logDebug("uveManager.SSDPThread", "SSDP Thread " + this.threadName + ", doing socket cleanup");
			// Runs on every exit, including shutdown, the early return and uncaught runtime
			// exceptions; pending candidates are dropped with the socket.
			stopMulticast();
			if (socket != null) {
				socket.close();			
			}

			listening = false;
			if (sniffCandidates != null) 
				sniffCandidates.clear();
		}
	}
	/**
	 * Parses an SSDP packet to look to see if a setTopBox can be formed
	 * @param p							the packet to parse
	 * @return							a parsed setTopBox, or null
	 */
	private static SetTopBox parseSetTopBox(final DatagramPacket p) {
		// Expects lines in this order: NOTIFY, host, NT, an optional NTS line, USN, location and
		// one more line, each split on colons. For example, a USN line "USN:abc:def" gives
		// identifier abc and serviceId def.
		SetTopBox stb = null;

		try {
			final String data = new String(p.getData());
			final StringTokenizer tokenizer = new StringTokenizer(data, "\r\n");
			
			String temp = tokenizer.nextToken();
			
			if(temp.startsWith("NOTIFY")) {
				// parse host
				tokenizer.nextToken();
				
				// parse NT or ST
				temp = tokenizer.nextToken();
				if (temp.startsWith("NT:urn:microsoft:mediaroom:client:"))
					{
					// Only a line starting with exactly NTS:ssdp is skipped; any other line here
					// is read as the USN.
					String usn = tokenizer.nextToken();
					Scanner scanner;
					
					// skip the NTS line if present
					if (usn.startsWith("NTS:ssdp"))
						usn = tokenizer.nextToken();
					
					scanner = new Scanner(usn).useDelimiter(":"); 
					scanner.next();
					final String identifier = scanner.next();
					final String serviceId = scanner.next();
					
					// ip is the second colon-separated field of the line after the USN line; text
					// after a further colon is not read.
					final String locationURL = tokenizer.nextToken();
					scanner = new Scanner(locationURL).useDelimiter(":");
					scanner.next();
					String ip = scanner.next();
					
					temp = tokenizer.nextToken();
					scanner = new Scanner(temp).useDelimiter(":");
					scanner.next();
					temp = scanner.next();
					// The name is the second colon-separated field of the next line with %20
					// decoded, so "X:Living%20Room" gives "Living Room".
					temp = temp.replace("%20", " ");
					stb = new SetTopBox(temp, ip, serviceId, identifier);
					stb.setPowerMode(SetTopBox.UverseSTBPowerMode.UverseSTBPowerModeOnOrStandby);
				}
			} else {
				UveLog.logDebug("uveManager.SSDPThread", "Non SSDP Packet received");
			}
		}
		catch (NoSuchElementException ex) {
			// StringTokenizer and Scanner both throw NoSuchElementException when a line or field
			// is missing, so a short packet yields null rather than a partial box.
			UveLog.logError("uveManager.SSDPThread", "Missing STB info from the packet");
		}

		return stb;
	}
	
	final void runSniffUpdate() throws uveException 
	{
		// Only the first candidate with lastBox's device id is removed, and lastBox is cleared
		// only when a match is found; breaking right after remove avoids skipping items shifted by
		// the removal.
		if ((lastBox != null) && (sniffCandidates.size() > 0)) {
			for (int i=0; i < sniffCandidates.size(); i++) {
				final SetTopBox box = sniffCandidates.get(i);
				if (box.getDeviceId().equals(lastBox.getDeviceId())) {
					sniffCandidates.remove(i);
					lastBox = null;
					break;
				}
			}
		}
		
		// Nothing more happens unless discovery is LibraryReady and the cache is not in use; calls
		// made in other states don't advance the throttle.
		if ((DiscoveryManager.getDiscoveryState() == uveManager.DiscoveryState.LibraryReady) && !discoveryManager.isUsingCache()) {
			retryCount++;
			// The first send happens on the sixth qualifying call, when retryCount reaches 6.
			// After that, a send happens on the sixth call since the last one or on the first call
			// after the 30-second deadline, whichever comes first. Both counters reset even when
			// no candidates are pending.
			if ((retryCount > 5) || ((nextSniffTime != 0) && (System.nanoTime() > nextSniffTime))) {
				retryCount = 0;
				nextSniffTime = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
			
			// Do we still have boxes that need to be updated?
			if (sniffCandidates.size() > 0)
			{
				try {
					// prepare request
					DcmSniffUpdateRequest request = new DcmSniffUpdateRequest(sniffCandidates);
		
					// Thread.interrupted checks and clears the calling thread's interrupt flag; if
					// it was set, the method returns before sending and keeps the candidates.
					if (interrupted()) {
						return;
					}
					// send request
					request.send();
					DCMResponse dcmResponse;
		
					// parse response
					try {
						// A response that fails to parse as XML is logged and still ends with the
						// candidates cleared.
						dcmResponse = new DCMResponse(request.response, "dcmSniffUpdateResponse");
						if (dcmResponse.parseResponse()) {
							if (dcmResponse.hasStbInfo) {
								// if we have direct url information from stb response, initialize thread to check if directly talking to stb works
								CompanionInitThread pathUpdateThread = new CompanionInitThread(dcmResponse);
								// As a daemon thread, the companion check never keeps the process
								// alive on its own.
								pathUpdateThread.setDaemon(true);
								pathUpdateThread.start();
							}
							// Boxes from the response are merged only when the list is non-empty.
							if (dcmResponse.setTopBoxes != null && dcmResponse.setTopBoxes.size() > 0) {
								// Update the boxes
								DiscoveryManager.mergeDiscoveredBoxes(false, dcmResponse.setTopBoxes);
							}
							
							// publish the discovered boxes
							if (!this.discoveryManager.isStarterAlive())
								uveManager.instance.homeEnvironment.saveCache(false, callbacks);
						}
						else {
							UveLog.logInfo("uveManager.SSDPThread", "Sniff update returned an error, ignoring the result");
						}
					} 
					catch (XmlPullParserException e) {
						UveLog.logDebug("uveManager.SSDPThread", "SniffUpdate got XmlPullParseException " + e);
						// ignore
					}
					// clear list on success (we try again if we got an exception ...)
					sniffCandidates.clear();
				} catch (uveException ex) {
					// A network error is logged and swallowed with the candidates kept for the
					// next send. Any other code propagates to run, which reports it and ends the
					// loop.
					if (ex.getErrorCode() == uveException.uveErrorCodes.uveNetworkError.getErrorCode())
						UveLog.logError("uveManager.SSDPThread", "SniffUpdate failed due to a network error, continuing");
					else
						throw ex;
				}
				catch (IOException e) {
						// An IOException also leaves the candidates in place so they are retried
						// on a later call.
						UveLog.logDebug("uveManager.SSDPThread", "Ignoring IOException in SniffUpdate");
						// ignore
				}
			}
		}
		}
	}
}
