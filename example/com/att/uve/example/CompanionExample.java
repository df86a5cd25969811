/*
 * Runs the library end to end against a local DCM server and a local set-top box: it puts the
 * phone on Wi-Fi at loopback, starts both servers, then discovers the box, engages it, sends two
 * commands, serves a host-mode page, uploads a log and tears everything down. Listener callbacks
 * arrive on the app thread and push their objects onto one blocking queue. run() moves forward
 * only by taking the next object through next(), so each call waits for the library's answer
 * before the following step.
 */
package com.att.uve.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.att.uve.DcmStandIn;
import com.att.uve.HostModeListener;
import com.att.uve.SetTopBox;
import com.att.uve.SetTopBoxListener;
import com.att.uve.SetTopBoxStandIn;
import com.att.uve.uveBaseCommand;
import com.att.uve.uveCurrentChannelCommand;
import com.att.uve.uveException;
import com.att.uve.uveLabel;
import com.att.uve.uveListener;
import com.att.uve.uveManager;
import com.att.uve.uvePage;
import com.att.uve.uveTuneToChannelNumberCommand;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * How an app uses the library, against the DCM and set-top box stand-ins of stubs/. Robolectric
 * stands in for the phone. Run with: mvn -q test -Dtest=CompanionExample
 */
@RunWith(RobolectricTestRunner.class)
public class CompanionExample implements uveListener, SetTopBoxListener, HostModeListener {

	/** Every callback lands here, on the app's thread, and main() takes them in turn. */
	private final BlockingQueue<Object> callbacks = new LinkedBlockingQueue<Object>();

	@Test
	public void run() throws Exception {
		// The phone: on Wi-Fi, at this machine's loopback address.
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Discovery checks that the TYPE_WIFI network is connected and waits about 20 s before
		// failing, so this must be in place before discover().
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setBSSID("02:00:00:00:00:01");
		// Discovery records this BSSID to key its cache and tag the SSDP listener.
		shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		// The SSDP hello is sent to this address, so the local box hears it without a real
		// multicast group.
		uveManager.ssdpAddress = "127.0.0.1";

		// The operator's server and a box on the home network.
		DcmStandIn dcm = new DcmStandIn("example-user", "example-password");
		dcm.start(0);
		SetTopBoxStandIn box = new SetTopBoxStandIn("Den", "den-box");
		box.start(0);
		// 1900 is the port the library's SSDP listener is created on.
		box.announceTo("127.0.0.1", 1900);
		print("DCM stand-in at " + dcm.getUrl());

		HandlerThread appThread = new HandlerThread("app");
		appThread.start();
		// Callbacks run on this looper's thread while the test thread blocks in next().
		Handler handler = new Handler(appThread.getLooper());
		try {
			uveManager library = uveManager.start(context, dcm.getUrl(), "example", "com.example.companion", "1.0",
					"5f1893aded1da9bf3466648c67cf2893826644dcaf5c8a8d877d4ea65a029ea4", "example-user", "example-password");
			library.activityStarted();

			// A null stop time leaves SSDP listening after discovery succeeds.
			library.discover(handler, this, null);
			SetTopBox stb = null;
			// Only a SetTopBox ends the loop; a queued error makes next() throw instead.
			while (stb == null) {
				Object event = next();
				if (event instanceof SetTopBox) {
					stb = (SetTopBox) event;
				}
			}

			stb.engage(handler, this);
			// Waits for the box state reported after engage.
			next();
			stb.sendCommand(new uveTuneToChannelNumberCommand(7));
			next();
			stb.sendCommand(new uveCurrentChannelCommand());
			// The answer is the command object itself, now holding the current channel.
			uveCurrentChannelCommand current = (uveCurrentChannelCommand) next();
			print("The box is on channel " + current.getUverseChannel().getNumber() + " ("
					+ current.getUverseChannel().getCallLetters() + ")");

			library.startHostMode(handler, this);
			next();
			stb.displayPage("welcome");
			next();
			// Polls up to 50 × 100 ms = 5 s for the box to fetch the page.
			for (int i = 0; i < 50 && box.getPageStatus() == 0; i++) {
				Thread.sleep(100);
			}
			print("The box fetched the page: HTTP " + box.getPageStatus() + "\n" + box.getPageBody());

			library.uploadLog();
			for (int i = 0; i < 50 && dcm.getUploadedLogs().isEmpty(); i++) {
				Thread.sleep(100);
			}
			// get(0) throws if no log arrived within the 5 s wait.
			print("DCM received the support log: " + dcm.getUploadedLogs().get(0).length + " bytes");

			library.stopHostMode();
			stb.disengage();
			// Only the disengage state is awaited; stopHostMode is not.
			next();
		} finally {
			// Stopping in finally means a failed step still shuts down both servers and the app
			// thread.
			box.stop();
			dcm.stop();
			appThread.quitSafely();
		}
	}

	private Object next() throws InterruptedException {
		// Waits 60 s; a null result means nothing was queued in that time.
		Object event = callbacks.poll(60, TimeUnit.SECONDS);
		if (event == null || event instanceof uveException) {
			// A uveException becomes the assertion's cause; on a timeout the cause is null.
			throw new AssertionError("the library did not answer", (uveException) event);
		}
		return event;
	}

	private static void print(String line) {
		System.out.println("[example] " + line);
	}

	@Override
	public void onDiscoveryStateChanged(uveManager.DiscoveryState discoveryState) {
		print("Discovery: " + discoveryState);
	}

	@Override
	public void onSTBListReady(Iterator<SetTopBox> setTopBoxes) {
		// Only the first box is used; an empty iterator throws NoSuchElementException here.
		SetTopBox first = setTopBoxes.next();
		print("Found " + first.getFriendlyName() + " at " + first.getIpAddress() + ":" + first.getPort());
		callbacks.add(first);
	}

	@Override
	public void onLibraryError(uveException errorValues) {
		print("Library error " + errorValues.getErrorCode() + ": " + errorValues.getMessage());
		callbacks.add(errorValues);
	}

	@Override
	public void onSTBStateChanged(SetTopBox.STBState newState) {
		print("Box: " + newState);
		callbacks.add(newState);
	}

	@Override
	public void onCommandResponse(uveBaseCommand cmd) {
		print("Box answered: " + (cmd.isSuccessful ? "done" : "failed"));
		callbacks.add(cmd);
	}

	@Override
	public void onSetTopBoxError(uveException e) {
		print("Box error " + e.getErrorCode() + ": " + e.getMessage());
		callbacks.add(e);
	}

	@Override
	public void OnHostModeStateChange(HostModeState state, uveException error) {
		print("Host mode: " + state);
		// An error is queued in place of the state so the waiting next() fails.
		callbacks.add(error != null ? error : state);
	}

	@Override
	public uvePage OnSetTopBoxGadgetRequest(String name, Map<String, String> parameters, Rect windowSize) {
		print("The box asks for page '" + name + "' in a " + windowSize.width() + "x" + windowSize.height() + " window");
		uvePage page = new uvePage(name);
		// Rect takes left, top, right and bottom, so this label is 600 × 60.
		page.addGadget(new uveLabel("greeting", "Welcome to the den", new Rect(100, 100, 700, 160)));
		return page;
	}

	@Override
	public InputStream OnSetTopBoxResourceRequest(String name, Map<String, String> parameters) {
		return null;
	}

	@Override
	public void OnSetTopBoxCustomEventRequest(String txt) {
		print("Box event: " + txt);
	}

	@Override
	public void OnHostModeError(uveException error) {
		// Host-mode errors are only printed, so a step waiting on host mode runs into next()'s 60
		// s timeout.
		print("Host mode error: " + error.getMessage());
	}
}
