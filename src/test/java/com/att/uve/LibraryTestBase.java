package com.att.uve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The home network of the tests: Wi-Fi on this machine, the DCM and set-top box stand-ins, and the
 * library started against them. Callbacks arrive on an app thread of their own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LibraryTestBase {
	/**
	 * dcm is built with the same USER and PASSWORD that start gives the library, so authentication
	 * succeeds unless a test passes another password.
	 */
	static final String USER = "user";
	static final String PASSWORD = "pencil";
	static final String HASH = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
	static final String BOX_ID = "box-1";

	Application context;
	DcmStandIn dcm;
	SetTopBoxStandIn box;
	int boxPort;
	uveManager library;
	HandlerThread appThread;
	Handler handler;
	final AppListener listener = new AppListener();

	@Before
	public void startHomeNetwork() throws Exception {
		context = RuntimeEnvironment.getApplication();
		setWifi(true);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		// UveManagerTest changes this BSSID after discovery so the library sees another network.
		shadowOf(wifi).setBSSID("00:11:22:33:44:55");
		shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

		dcm = new DcmStandIn(USER, PASSWORD);
		// Port 0 binds any free port; getUrl reads the bound port, so it is only used after start.
		dcm.start(0);
		box = new SetTopBoxStandIn("Living Room", BOX_ID);
		boxPort = box.start(0);
		box.announceTo("127.0.0.1", 1900);
		uveManager.ssdpAddress = "127.0.0.1";
		library = uveManager.start(context, dcm.getUrl(), "test", "app", "1.0", HASH, USER, PASSWORD);
		// Callbacks go to this looper because the test thread sits blocked in the queue's poll
		// while it waits for them.
		appThread = new HandlerThread("app");
		appThread.start();
		handler = new Handler(appThread.getLooper());
	}

	@After
	public void stopHomeNetwork() throws Exception {
		// There is no time limit: teardown keeps sleeping 50 ms for as long as isStarterAlive is
		// true.
		while (DiscoveryManager.getInstance().isStarterAlive()) {
			Thread.sleep(50);
		}
		library.reset();
		box.stop();
		dcm.stop();
		appThread.quitSafely();
	}

	void setWifi(boolean connected) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The detailed state and the state both come from the flag, so either reading agrees;
		// discoveryNeedsWifi calls this with false.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/**
	 * Discovers and waits for the library to be ready with the box stand-in in its list.
	 */
	SetTopBox discover() throws Exception {
		library.discover(handler, listener, null);
		// await drops every event before LibraryReady, so nextList takes the first list queued
		// after it.
		listener.await(uveManager.DiscoveryState.LibraryReady);
		List<SetTopBox> boxes = listener.nextList();
		assertEquals(BOX_ID, boxes.get(0).getDeviceId());
		return boxes.get(0);
	}

	/**
	 * What the library tells the app, in order.
	 */
	static final class AppListener implements uveListener {
		final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

		@Override
		public void onLibraryError(uveException error) {
			events.add(error);
		}

		@Override
		public void onSTBListReady(Iterator<SetTopBox> setTopBoxes) {
			List<SetTopBox> list = new ArrayList<SetTopBox>();
			while (setTopBoxes.hasNext()) {
				list.add(setTopBoxes.next());
			}
			events.add(list);
		}

		@Override
		public void onDiscoveryStateChanged(uveManager.DiscoveryState state) {
			events.add(state);
		}

		<T> T next(Class<T> type) throws InterruptedException {
			// The 60 seconds cover the whole call, and each poll waits only for what remains.
			// Events of other types are dropped for good: next(uveException.class) on a queue of
			// [LibraryReady, error] discards LibraryReady and returns the error. On timeout poll
			// gives null, which isInstance rejects, and next then returns null.
			long end = System.currentTimeMillis() + 60000;
			while (System.currentTimeMillis() < end) {
				Object event = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
				if (type.isInstance(event)) {
					return type.cast(event);
				}
			}
			return null;
		}

		void await(uveManager.DiscoveryState state) throws InterruptedException {
			long end = System.currentTimeMillis() + 60000;
			while (System.currentTimeMillis() < end) {
				Object event = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
				// States are enum constants, so identity is enough. Unlike next, an error met
				// first ends the wait with an AssertionError that carries its code.
				if (event == state) {
					return;
				}
				if (event instanceof uveException) {
					throw new AssertionError("library error " + ((uveException) event).getErrorCode(), (uveException) event);
				}
			}
			throw new AssertionError("no " + state);
		}

		@SuppressWarnings("unchecked")
		List<SetTopBox> nextList() throws InterruptedException {
			List<SetTopBox> list = next(List.class);
			assertNotNull("no box list", list);
			return list;
		}

		uveException nextError() throws InterruptedException {
			uveException error = next(uveException.class);
			assertNotNull("no error", error);
			return error;
		}
	}
}
