/*
 * Exercises uveManager's life cycle against dcm and the box. It covers discovery to LibraryReady,
 * the discovery cache, refresh and multicast listening. It also covers the ways the library is
 * reset: a shutdown or garbled keep-alive, an expired session, background time and a changed
 * BSSID. Most tests set dcm's behavior, run discover() from LibraryTestBase, then wait on the
 * shared listener for an error code or LibraryNotReady. The last two tests read support logs back
 * through SupportLogTest.read and SessionCipherStream.
 */
package com.att.uve;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class UveManagerTest extends LibraryTestBase {

	static void assertCode(uveException.uveErrorCodes expected, uveException error) {
		assertEquals(expected.getErrorCode(), error.getErrorCode());
	}

	/**
	 * Polls up to 300 times at 100 ms, about 30 seconds, then checks once more. The condition may
	 * run more than 300 times, so it must bear repeating, as stopListening does in the listening
	 * test.
	 */
	static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}

	@Test
	public void discoveryReachesLibraryReadyWithTheBox() throws Exception {
		// Rounded down to the whole second because dcm's lastModified format carries seconds only.
		// A start of 10:00:00.700 becomes 10:00:00.000, so a time dcm wrote in that same second
		// still counts.
		long start = System.currentTimeMillis() / 1000 * 1000;
		SetTopBox stb = discover();
		// the box heard by SSDP takes DCM's record of it
		assertTrue(stb.getLastModified().getTime() >= start);
		assertEquals("Living Room", stb.getFriendlyName());
		assertEquals(String.valueOf(boxPort), stb.getPort());
		assertEquals(uveManager.DiscoveryState.LibraryReady, library.getDiscoveryState());
		assertEquals(stb, library.getSetTopBoxes().next());
	}

	@Test
	public void aSecondDiscoveryIsServedFromTheCache() throws Exception {
		dcm.setSetting("dcmFastCacheDiscoveryMinutes", "5");
		discover();
		// The first discovery must be over before the box stops.
		waitFor(() -> !DiscoveryManager.getInstance().isStarterAlive());
		box.stop();

		// no box answers SSDP now: only the cached box lets DCMHello run
		SetTopBox cached = discover();
		assertEquals(String.valueOf(boxPort), cached.getPort());
		// A running box is put back in the field, which stopHomeNetwork then stops.
		box = new SetTopBoxStandIn("Living Room", BOX_ID);
		box.start(0);
		box.announceTo("127.0.0.1", 1900);
	}

	@Test
	public void refreshBringsTheBoxesDcmKnows() throws Exception {
		// before discovery there is no box to ask DCM with
		library.refresh(handler, listener);
		assertCode(uveException.uveErrorCodes.uveNetworkError, listener.nextError());
		discover();
		// dcm keeps boxes in insertion order, so box-2 comes after BOX_ID, at index 1.
		dcm.addSetTopBox("box-2", "127.0.0.1", "8080", "Bedroom");
		library.refresh(handler, listener);
		List<SetTopBox> boxes = listener.nextList();
		assertEquals(2, boxes.size());
		assertEquals("Bedroom", boxes.get(1).getFriendlyName());
	}

	@Test
	public void aDcmBoxWithoutADateCountsAsTheOldest() throws Exception {
		DCMResponse response = new DCMResponse("<dcmHelloResponse><setTopBoxes><setTopBox><id>box-2</id>"
				+ "<ip>127.0.0.1</ip><port>8080</port></setTopBox></setTopBoxes></dcmHelloResponse>", "dcmHelloResponse");
		response.parseResponse();
		// A box with no lastModified is still expected to carry a date, one before now.
		assertTrue(response.setTopBoxes.get(0).getLastModified().before(new Date()));
	}

	@Test
	public void listeningStopsAndStartsOnlyAfterTheMinimumListen() throws Exception {
		discover();
		assertTrue(library.isListeningToMulticast());
		// Within the first minute stopListening returns false and reports uveDiscoveryInProgress.
		assertFalse(library.stopListening(handler, listener));
		assertCode(uveException.uveErrorCodes.uveDiscoveryInProgress, listener.nextError());

		// the minute runs from just after LibraryReady reaches the app: allow a loaded machine its lag
		Thread.sleep(60000);
		// Called again and again until it returns true; the listening state changes afterwards,
		// hence the next wait.
		waitFor(() -> library.stopListening(handler, listener));
		waitFor(() -> !library.isListeningToMulticast());
		assertTrue(library.startListening(handler, listener, null));
		waitFor(() -> library.isListeningToMulticast());
	}

	@Test
	public void aShutdownAnswerToTheKeepAliveResetsTheLibrary() throws Exception {
		dcm.setKeepAliveSeconds(1);
		// The hello reply asks for a keep-alive every second, and dcm answers the next one with a
		// shutdown command.
		dcm.shutdownOnNextKeepAlive();
		discover();
		listener.await(uveManager.DiscoveryState.LibraryNotReady);
		assertFalse(library.getSetTopBoxes().hasNext());
	}

	@Test
	public void aKeepAliveAnswerThatDoesNotParseFailsAndResetsTheLibrary() throws Exception {
		discover();
		dcm.garbleNextKeepAlive();
		// keepAliveIfNeeded runs on the test thread here; dcm's reply leaves <command> open, so it
		// cannot parse.
		assertEquals(Outcome.Failure, new DcmKeepAliveThread(new CallbackDispatcher(handler, listener)).keepAliveIfNeeded());
		assertCode(uveException.uveErrorCodes.uveInternalError, listener.nextError());
		listener.await(uveManager.DiscoveryState.LibraryNotReady);
	}

	@Test
	public void anExpiredSessionIsReportedAndResetsTheLibrary() throws Exception {
		dcm.setKeepAliveSeconds(1);
		discover();
		// With its session gone, dcm answers the next keep-alive, due a second later, with
		// SESSION_EXPIRED.
		dcm.expireSessions();
		assertCode(uveException.uveErrorCodes.uveLibrarySessionExpired, listener.nextError());
		listener.await(uveManager.DiscoveryState.LibraryNotReady);
	}

	@Test
	public void aBackgroundedAppIsResetWhenDcmAllowsNoBackgroundTime() throws Exception {
		// No background seconds are allowed, so stopping the activity after discovery is expected
		// to reset the library.
		dcm.setSetting("dcmMaximumBackgroundProcessingSeconds", "0");
		library.activityStarted();
		discover();
		library.activityStopped();
		listener.await(uveManager.DiscoveryState.LibraryNotReady);
	}

	@Test
	public void anotherWifiNetworkResetsTheLibrary() throws Exception {
		discover();
		// A first broadcast goes out with the BSSID unchanged; idling the main looper delivers
		// each broadcast to its receivers.
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi.getConnectionInfo()).setBSSID("66:77:88:99:aa:bb");
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertCode(uveException.uveErrorCodes.uveNetworkHasChanged, listener.nextError());
		listener.await(uveManager.DiscoveryState.LibraryNotReady);
	}

	@Test
	public void discoveryNeedsWifi() throws Exception {
		setWifi(false);
		library.discover(handler, listener, null);
		assertCode(uveException.uveErrorCodes.uveNotOnWiFiNetwork, listener.nextError());
	}

	@Test
	public void aWrongPasswordFailsAuthentication() throws Exception {
		// The returned object is not kept: the test expects library.discover to use the wrong
		// password given here.
		uveManager.start(context, dcm.getUrl(), "test", "app", "1.0", HASH, USER, "wrong");
		library.discover(handler, listener, null);
		assertCode(uveException.uveErrorCodes.uveFailedToAuthenticateToServer, listener.nextError());
	}

	@Test
	public void theSupportLogArrivesAtDcm() throws Exception {
		// the upload's session element is built as a string: the app id's markup is escaped there
		uveManager.start(context, dcm.getUrl(), "test", "R&D <app>", "1.0", HASH, USER, PASSWORD);
		// reset() makes the log anew in the folder now set, and a flush before then does nothing
		SupportLogger.setLogFolder(context.getCacheDir());
		SupportLogger.reset();
		UveLog.flushLog();
		UveLog.logInfo("UveManagerTest", "logged to the new log before discovery");
		discover();
		library.uploadLog();
		waitFor(() -> !dcm.getUploadedLogs().isEmpty());
		assertTrue(dcm.getUploadedLogs().get(0).length > 0);
		assertTrue(SupportLogTest.read(dcm.getUploadedLogs().get(0)).contains("logged to the new log before discovery"));

		// entries written after the upload's flush read back whole, time stamp and all
		UveLog.logInfo("UveManagerTest", "logged between the uploads, and more words for the cipher to hold");
		library.uploadLog();
		waitFor(() -> dcm.getUploadedLogs().size() == 2);
		String log = SupportLogTest.read(dcm.getUploadedLogs().get(1));
		assertTrue(log.contains("logged between the uploads"));
		java.util.regex.Matcher entry = java.util.regex.Pattern.compile(
				"(\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d:\\d+ \\S+)?: (VERBOSE|DEBUG|INFO|WARN|ERROR)/").matcher(log);
		while (entry.find()) {
			assertTrue(entry.group(), entry.group(1) != null);
		}
	}

	@Test
	public void theLogKeyIsReadBackThroughShortReads() throws Exception {
		SessionCipherStream written = new SessionCipherStream();
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		log.write(written.finish());
		log.write(written.rekey());
		// Hands out at most 8 bytes per read, so reading the key back must loop over short reads.
		InputStream eightAtATime = new FilterInputStream(new ByteArrayInputStream(log.toByteArray())) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 8));
			}
		};
		// The stream built from the read bytes must finish with the same bytes as the original.
		assertArrayEquals(written.finish(), new SessionCipherStream(new DataInputStream(eightAtATime)).finish());
	}
}
