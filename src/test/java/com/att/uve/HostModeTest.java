/*
 * Integration tests of host mode, in which the library obtains a certificate from DCM and then
 * runs a local web server that the box queries over HTTP and HTTPS for MRML pages and resources.
 * Host plays the app's side: it answers page and resource requests from its maps, records the
 * name, parameters and window of the last page request, and queues state changes and errors in
 * events, which the tests poll with timeouts. startHostMode has to see HostModeReady before a test
 * sends requests. stopHostMode runs after every test and waits until the HTTP port refuses
 * connections, so the next test starts the server anew.
 */
package com.att.uve;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Rect;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.After;
import org.junit.Test;

public class HostModeTest extends LibraryTestBase {

	/**
	 * JUnit makes a new test instance for each test, so each test gets an empty Host.
	 */
	final Host host = new Host();

	/** The app's side of host mode: pages and resources by name, and what it was asked. */
	static final class Host implements HostModeListener {
		/**
		 * Holds HostModeState values, uveException objects and custom-event texts in arrival
		 * order; the tests tell them apart with instanceof.
		 */
		final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
		final Map<String, uveGadget> pages = new HashMap<String, uveGadget>();
		final Map<String, byte[]> resources = new HashMap<String, byte[]>();
		/**
		 * Volatile so the test thread sees values written by whichever thread calls the listener.
		 */
		volatile String askedName;
		volatile Map<String, String> askedArgs;
		volatile Rect askedWindow;

		@Override
		public uveGadget OnSetTopBoxGadgetRequest(String name, Map<String, String> parameters, Rect windowSize) {
			askedName = name;
			askedArgs = parameters;
			askedWindow = windowSize;
			return pages.get(name);
		}

		@Override
		public InputStream OnSetTopBoxResourceRequest(String name, Map<String, String> parameters) {
			// A null stream for an unknown name is what the server turns into the 404 checked in
			// resourcesAreServedAndMissingOnesAre404.
			byte[] bytes = resources.get(name);
			return bytes == null ? null : new ByteArrayInputStream(bytes);
		}

		@Override
		public void OnSetTopBoxCustomEventRequest(String txt) {
			events.add(txt);
		}

		@Override
		public void OnHostModeStateChange(HostModeState state, uveException error) {
			// A change that carries an error queues the error instead of the state, so startFails
			// sees a single uveException.
			events.add(error == null ? state : error);
		}

		@Override
		public void OnHostModeError(uveException error) {
			events.add(error);
		}
	}

	/** Signs in, starts host mode through uveManager and waits for HostModeReady; returns the box found. */
	SetTopBox startHostMode() throws Exception {
		SetTopBox stb = discover();
		library.startHostMode(handler, host);
		// poll returns null after 60 seconds, and null fails the HostModeReady check below.
		Object state = host.events.poll(60, TimeUnit.SECONDS);
		// Rethrown with the error's code so a failed start reports its cause instead of a bare
		// mismatch.
		if (state instanceof uveException) {
			throw new AssertionError("host mode error " + ((uveException) state).getErrorCode(), (uveException) state);
		}
		assertEquals(HostModeListener.HostModeState.HostModeReady, state);
		return stb;
	}

	/** Stops the server, so that each test starts it anew through DCM. */
	@After
	public void stopHostMode() throws Exception {
		library.stopHostMode();
		// Up to 100 probes 50 ms apart, about five seconds: a connection that succeeds means the
		// port is still open, and the first refusal ends the wait.
		for (int i = 0; i < 100; i++) {
			try (Socket probe = new Socket("127.0.0.1", HostModeWebServer.httpPort)) {
				Thread.sleep(50);
			} catch (IOException stopped) {
				return;
			}
		}
		fail("host mode still serving");
	}

	static uvePage page() {
		uvePage page = new uvePage("home");
		page.addGadget(new uveLabel("lbl", "Hello", new Rect(10, 20, 210, 60)));
		uveButton button = new uveButton("btn", "Go", new Rect(10, 80, 110, 120));
		button.setOnClick(new uveActionShow("showLbl", "lbl"));
		button.setInAnimations("fadeIn");
		page.addGadget(button);
		uveAnimationContainer fadeIn = new uveAnimationContainer("fadeIn");
		fadeIn.addAnimationStep(new uveAnimationFade(0, 1, 0.5f));
		page.addAnimationContainer(fadeIn);
		page.addMediaProfile(new uveMediaProfile("mp", true, false, false, false, false, false, false, false, false, (short) 1, 500));
		return page;
	}

	/** A box's GET of the host-mode server: status and body. */
	static String[] get(HttpURLConnection connection) throws IOException {
		// The box sends its screen size this way; "640x480" must arrive at the listener as Rect(0,
		// 0, 640, 480).
		connection.setRequestProperty("UA-WindowPixels", "640x480");
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(10000);
		int status = connection.getResponseCode();
		// From status 400 up the body is on the error stream, which may be null, and then the body
		// is "".
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		// ISO-8859-1 maps each byte to one char, so a binary body can be turned back into the same
		// bytes, as the PNG test does.
		return new String[] { String.valueOf(status), in == null ? "" : new String(in.readAllBytes(), StandardCharsets.ISO_8859_1) };
	}

	static String[] get(String path) throws IOException {
		return get((HttpURLConnection) new URL("http://127.0.0.1:" + HostModeWebServer.httpPort + "/" + path).openConnection());
	}

	@Test
	public void startsThroughDcmAndServesAPageAsMrml() throws Exception {
		startHostMode();
		host.pages.put("home", page());
		// Query parameters reach the listener as a map: channel=7&mode=full gives {channel=7,
		// mode=full}.
		String[] reply = get("home?channel=7&mode=full");
		assertEquals("200", reply[0]);
		String mrml = reply[1];
		assertTrue(mrml, mrml.startsWith("<MrmlPage id=\"home\""));
		assertTrue(mrml, mrml.contains("pagelayout=\"ntsc\""));
		assertTrue(mrml, mrml.contains("<MediaProfiles><MediaProfile Name=\"mp\" useapplicationpriority=\"false\" ><LiveHD>1</LiveHD>"));
		assertTrue(mrml, mrml.contains("<Animations><Animation name=\"fadeIn\"><Fade "));
		assertTrue(mrml, mrml.matches(".*<Text id=\"lbl\"[^>]*>Hello</Text>.*"));
		assertTrue(mrml, mrml.contains("<Actions><Event type=\"onclick\" action=\"showLbl\" /><Action "));
		assertTrue(mrml, mrml.endsWith("</MrmlPage>"));

		assertEquals("home", host.askedName);
		assertEquals(Map.of("channel", "7", "mode", "full"), host.askedArgs);
		assertEquals(new Rect(0, 0, 640, 480), host.askedWindow);

		// Percent escapes are decoded after the split on & and =, so title=Tom%26Jerry%3D1 yields
		// the single value "Tom&Jerry=1".
		assertEquals("200", get("home?title=Tom%26Jerry%3D1")[0]);
		assertEquals(Map.of("title", "Tom&Jerry=1"), host.askedArgs);
	}

	/** Writes a request to the HTTP server in the given pieces, a pause apart; returns the whole reply. */
	static String post(String... pieces) throws Exception {
		// Each piece is flushed and followed by a 300 ms pause, which makes the server see it as a
		// separate read; the reply is read until the server closes the connection.
		try (Socket socket = new Socket("127.0.0.1", HostModeWebServer.httpPort)) {
			socket.setSoTimeout(10000);
			OutputStream out = socket.getOutputStream();
			for (String piece : pieces) {
				out.write(piece.getBytes(StandardCharsets.UTF_8));
				out.flush();
				Thread.sleep(300);
			}
			return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void aMultipartPostIsAnsweredHoweverItArrives() throws Exception {
		startHostMode();
		host.pages.put("home", page());
		// All ASCII, so body.length() equals the byte count that Content-Length must give.
		String body = "--XyZ\r\nContent-Disposition: form-data; name=\"channel\"\r\n\r\n7\r\n--XyZ--\r\n";
		String type = "Content-Type: multipart/form-data; boundary=XyZ\r\n";
		String length = "Content-Length: " + body.length() + "\r\n";

		// the length before the type, the body with the head
		String reply = post("POST /home HTTP/1.0\r\n" + length + type + "\r\n" + body);
		assertTrue(reply, reply.startsWith("HTTP/1.0 200 OK\r\n") && reply.contains("<MrmlPage id=\"home\""));
		assertEquals(Map.of("channel", "7"), host.askedArgs);

		// the head in two packets, the body in a third
		host.askedArgs = null;
		// The split falls inside the header name UA-WindowPixels, so the server has to join the
		// head across reads before parsing it.
		reply = post("POST /home HTTP/1.0\r\nUA-Window", "Pixels: 640x480\r\n" + type + length + "\r\n", body);
		assertTrue(reply, reply.startsWith("HTTP/1.0 200 OK\r\n") && reply.contains("<MrmlPage id=\"home\""));
		assertEquals(Map.of("channel", "7"), host.askedArgs);
		assertEquals(new Rect(0, 0, 640, 480), host.askedWindow);
	}

	/** Starts host mode against a DCM that fails it: exactly one error is reported; returns its code. */
	int startFails() throws Exception {
		library.startHostMode(handler, host);
		Object error = host.events.poll(60, TimeUnit.SECONDS);
		assertTrue(String.valueOf(error), error instanceof uveException);
		// Three quiet seconds after the first error show that no second error follows.
		assertNull(host.events.poll(3, TimeUnit.SECONDS));
		return ((uveException) error).getErrorCode();
	}

	@Test
	public void aFailedCertificateRequestIsReportedOnce() throws Exception {
		discover();
		// Binds a free port and closes it at once, so DCM requests to that port are refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			uveManager.baseUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/";
		}
		// no DCM to send the request to
		assertEquals(uveException.uveErrorCodes.uveAppServerCertificateRequestFailure.getErrorCode(), startFails());

		final String[] reply = { "" };
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		failing.createContext("/", exchange -> {
			byte[] bytes = reply[0].getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer to send no body, which gives the empty-reply case.
			exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		failing.start();
		uveManager.baseUrl = "http://127.0.0.1:" + failing.getAddress().getPort() + "/";
		try {
			// a reply with no body
			assertEquals(uveException.uveErrorCodes.uveNetworkError.getErrorCode(), startFails());
			// a certificate that is not Base64
			reply[0] = "<dcmGetHostModeCertResponse><status><code>0.0.0</code><description>Success</description></status>"
					+ "<nonce>n</nonce><cert>12345</cert><key>hostmode</key></dcmGetHostModeCertResponse>";
			assertEquals(uveException.uveErrorCodes.uveAppServerFailedToStart.getErrorCode(), startFails());
		} finally {
			// Puts back the working DCM URL so the following tests can get certificates.
			failing.stop(0);
			uveManager.baseUrl = dcm.getUrl();
		}
	}

	@Test
	public void aStopRightAfterStartClosesTheServer() throws Exception {
		startHostMode(); // the DCM certificate gives the HTTPS side its socket factory
		// httpPort is static; the new server overwrites it, so the test saves the port in use and
		// puts it back for stopHostMode.
		int served = HostModeWebServer.httpPort;
		HostModeWebServer quick = new HostModeWebServer(host);
		quick.start();
		quick.stop();
		// Gives the stop a second to take effect before the probe.
		Thread.sleep(1000);
		int port = HostModeWebServer.httpPort;
		HostModeWebServer.httpPort = served;
		// The first server still holds the served port, so a different value shows the quick
		// server bound one of its own.
		assertNotEquals(served, port);
		try (Socket probe = new Socket("127.0.0.1", port)) {
			fail("still serving on " + port);
		} catch (ConnectException stopped) {
		}
	}

	@Test
	public void aSecondStartServesThroughTheNewListener() throws Exception {
		startHostMode();
		// After the restart, requests must reach this new listener rather than host.
		Host second = new Host();
		second.pages.put("home", page());
		library.startHostMode(handler, second);
		assertEquals(HostModeListener.HostModeState.HostModeReady, second.events.poll(30, TimeUnit.SECONDS));
		assertEquals("200", get("home")[0]);
		assertEquals("home", second.askedName);
	}

	@Test
	public void aJsonContainerIsServedAsMrml() throws Exception {
		startHostMode();
		host.pages.put("json", new uveJSONContainer("{\"type\":\"UVEPage\",\"name\":\"home\",\"gadgets\":"
				+ "[{\"type\":\"UVELabel\",\"name\":\"lbl\",\"text\":\"Hello\",\"frame\":\"10,20,200,40\"}]}"));
		String[] reply = get("json");
		assertEquals("200", reply[0]);
		assertTrue(reply[1], reply[1].startsWith("<MrmlPage id=\"home\""));
		assertTrue(reply[1], reply[1].matches(".*<Text id=\"lbl\"[^>]*>Hello</Text>.*"));
	}

	@Test
	public void resourcesAreServedAndMissingOnesAre404() throws Exception {
		startHostMode();
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff, 13, 10 };
		host.resources.put("logo.png", png);
		String[] reply = get("logo.png");
		assertEquals("200", reply[0]);
		assertArrayEquals(png, reply[1].getBytes(StandardCharsets.ISO_8859_1));
		assertEquals("404", get("missing.png")[0]);
	}

	@Test
	public void servesOverHttpsWithTheDcmCertificate() throws Exception {
		startHostMode();
		host.pages.put("home", page());
		final X509Certificate[] served = new X509Certificate[1];
		SSLContext tls = SSLContext.getInstance("TLS");
		// Accepts any chain and keeps the leaf certificate, so the test can check afterwards which
		// certificate the server presented.
		tls.init(null, new TrustManager[] { new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
				served[0] = chain[0];
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:" + HostModeWebServer.httpsPort + "/home").openConnection();
		connection.setSSLSocketFactory(tls.getSocketFactory());
		// Host names are not checked; the test inspects the captured certificate instead.
		connection.setHostnameVerifier((name, session) -> true);
		String[] reply = get(connection);
		assertEquals("200", reply[0]);
		assertTrue(reply[1], reply[1].startsWith("<MrmlPage id=\"home\""));
		// the self-signed certificate DcmStandIn put in the keystore
		assertEquals("CN=127.0.0.1", served[0].getSubjectX500Principal().getName());
		// Subject and issuer are equal, so the certificate is self-signed.
		assertEquals(served[0].getSubjectX500Principal(), served[0].getIssuerX500Principal());
	}

	@Test
	public void displayPageMakesTheBoxFetchThePage() throws Exception {
		SetTopBox stb = startHostMode();
		host.pages.put("home", page());
		SetTopBoxTest.BoxListener boxListener = new SetTopBoxTest.BoxListener();
		// The box must be engaged before displayPage can reach it.
		stb.engage(handler, boxListener);
		assertEquals(SetTopBox.STBState.STBEngaged, boxListener.next());

		stb.displayPage("home?from=phone");
		assertTrue(((uveBaseCommand) boxListener.next()).isSuccessful);
		// The box is told to open the page on the host-mode HTTP port with its query kept.
		assertEquals("http://127.0.0.1:" + HostModeWebServer.httpPort + "/home?from=phone", box.getOpenedUrls().get(0));
		// The box fetches the page on its own; this waits up to ten seconds in 100 ms steps for a
		// status.
		for (int i = 0; i < 100 && box.getPageStatus() == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(200, box.getPageStatus());
		assertTrue(box.getPageBody(), box.getPageBody().startsWith("<MrmlPage id=\"home\""));
		assertEquals(Map.of("from", "phone"), host.askedArgs);
	}
}
