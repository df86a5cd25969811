/*
 * Unit tests, run under Robolectric, cover three areas: a SCRAM-SHA-256 client mechanism, MRML
 * generation, and loading a host-mode PKCS12 keystore. The SCRAM test checks the mechanism against
 * a server side computed here with PBKDF2 and DcmStandIn. The MRML tests compare a uvePage built
 * in code with the same page given as a uveJSONContainer, both through canonical, so attribute and
 * sibling order do not count. The keystore test makes a real store with the JDK's keytool and
 * clears CertificateHandler.serverSocketFactory first, so its check sees only what this load sets.
 */
package com.att.uve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Rect;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

@RunWith(RobolectricTestRunner.class)
public class CertificateHandlerTest {

	// RFC 7677 section 3: user "user", password "pencil".
	private static final String SERVER_PART = "%hvYDpWUa2RaTCAfuxFIlj)hNlF$k0";
	/**
	 * Kept in Base64: the server-first messages send it as the s= field unchanged, and server()
	 * decodes it to raw bytes for PBKDF2.
	 */
	private static final String SALT = "W22ZaJ0SNY7soEsUEjb6gQ==";

	/**
	 * The first two asserts check server() itself against fixed expected values for a fixed nonce,
	 * so it can then be trusted to judge the mechanism's output.
	 */
	@Test
	public void scramSha256AgainstRfc7677() throws Exception {
		// The server side below reproduces the RFC's own exchange first.
		final String rfcNonce = "rOprNGfwEbeRWgbNEkqO";
		// The server nonce must begin with the client's nonce, hence rfcNonce + SERVER_PART;
		// i=4096 has to match the iteration count server() passes to PBKDF2.
		final String rfcServerFirst = "r=" + rfcNonce + SERVER_PART + ",s=" + SALT + ",i=4096";
		final String rfcFinal = "c=biws,r=" + rfcNonce + SERVER_PART;
		assertEquals("dHzbZapWIk4jUhN+Ute9ytag9zjfMHgsqmmiz7AndVQ=", server("n=user,r=" + rfcNonce, rfcServerFirst, rfcFinal, "Client Key"));
		assertEquals("6rriTRBi23WpRR/wtup+mMhUZUn/dB5nLTJRsjl95G4=", server("n=user,r=" + rfcNonce, rfcServerFirst, rfcFinal, "Server Key"));

		// The mechanism makes its own nonce, so the server side answers it.
		for (final boolean goodSignature : new boolean[] { true, false }) {
			final SaslClientMechanismFramework.SaslScram scram = (SaslClientMechanismFramework.SaslScram)
					SaslClientMechanismFramework.getSaslMechanism("SCRAM-SHA-256", "user", "pencil");
			final String first = new String(scram.getInitialString(SaslClientMechanismFramework.WhoIsFirst.CLIENT_FIRST), StandardCharsets.UTF_8);
			// Fixes the client-first format; the nonce being letters only and last is what lets
			// the next line cut it out after the final '='.
			assertTrue(first, first.matches("n,,n=user,r=[A-Za-z]{20}"));
			final String nonce = first.substring(first.lastIndexOf('=') + 1);
			final String serverFirst = "r=" + nonce + SERVER_PART + ",s=" + SALT + ",i=4096";
			final String finalWithoutProof = "c=biws,r=" + nonce + SERVER_PART;
			final String clientFinal = new String(scram.getNextString(serverFirst.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
			// first.substring(3) drops the three-character header "n,," to give the
			// client-first-bare part; the expected reply is the proof-less message plus ",p=" and
			// the proof over the same auth message.
			assertEquals(finalWithoutProof + ",p=" + server(first.substring(3), serverFirst, finalWithoutProof, "Client Key"), clientFinal);

			final String signature = goodSignature ? server(first.substring(3), serverFirst, finalWithoutProof, "Server Key")
					: "6rriTRBi23WpRR/wtup+mMhUZUn/dB5nLTJRsjl95G4=";
			// A good signature must give null with no exception; a bad one must throw
			// ServerNotValidated, and assertTrue(goodSignature) fails the test if a bad signature
			// is accepted.
			try {
				assertNull(scram.getNextString(("v=" + signature).getBytes(StandardCharsets.UTF_8)));
				assertTrue(goodSignature);
			} catch (final SaslMechanismFramework.ServerNotValidated e) {
				assertFalse(goodSignature);
			}
			// Both outcomes end the exchange; only serverHasBeenValidated tells them apart.
			assertTrue(scram.isDone());
			assertEquals(goodSignature, scram.serverHasBeenValidated());
		}
	}

	/** The client proof ("Client Key") or the server signature ("Server Key"), as the DCM stand-in checks and signs. */
	private static String server(final String clientFirstBare, final String serverFirst, final String finalWithoutProof, final String which) throws Exception {
		// Salted password: PBKDF2 with HMAC-SHA256 over "pencil" and the decoded salt, 4096
		// rounds, 256 bits, so 32 bytes.
		final byte[] salted = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
				.generateSecret(new PBEKeySpec("pencil".toCharArray(), Base64.getDecoder().decode(SALT), 4096, 256)).getEncoded();
		// Both sides must build this string identically: client-first-bare, server-first and
		// client-final without proof, joined by commas in that order.
		final String authMessage = clientFirstBare + "," + serverFirst + "," + finalWithoutProof;
		// Any value starting with "Server" selects the signature; every other value gives the
		// client proof.
		return Base64.getEncoder().encodeToString(which.startsWith("Server") ? DcmStandIn.serverSignature(salted, authMessage)
				: DcmStandIn.clientProof(salted, authMessage));
	}

	/**
	 * Germany's locale writes decimals with a comma, so 0.5 would come out wrong if the generators
	 * used the default locale; the finally puts the old default back even when the check fails.
	 */
	@Test
	public void pageInCodeAndAsJsonGiveTheSameMrml() throws Exception {
		// Numbers go out with a decimal point whatever the device's locale.
		final Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			pageInCodeAndAsJson();
		} finally {
			Locale.setDefault(locale);
		}
	}

	/**
	 * Each Rect here becomes a JSON frame of x,y,width,height: Rect(10, 20, 210, 60) gives
	 * '10,20,200,40', since 210 - 10 = 200 and 60 - 20 = 40.
	 */
	private void pageInCodeAndAsJson() throws Exception {
		final uvePage page = new uvePage("home");
		page.setFrame(new Rect(0, 0, 1280, 720));
		page.setPageDimensions(uvePage.uvePageDimensionsType.WIDESCREEN);
		final uveLabel label = new uveLabel("lbl", "Hi & bye", new Rect(10, 20, 210, 60));
		label.setInAnimations("fadeIn");
		label.setAlpha(0.5f);
		page.addGadget(label);
		final uveButton button = new uveButton("btn", "Go", new Rect(10, 80, 110, 120));
		button.setOnClick(new uveActionShow("showLbl", "lbl"));
		page.addGadget(button);
		final uveAnimationContainer fadeIn = new uveAnimationContainer("fadeIn");
		fadeIn.addAnimationStep(new uveAnimationFade(0.5f, 1, 0.5f));
		fadeIn.addAnimationStep(new uveAnimationPan(0.5f, 1.5f, -2.5f, 1));
		fadeIn.addAnimationStep(new uveAnimationZoom(1, 1, 1.5f, 1.5f, 2));
		page.addAnimationContainer(fadeIn);
		// A video and a list item set to a channel and then detuned, and a video given a tune: URI.
		final uveVideo video = new uveVideo("vid", 5, new Rect(300, 20, 620, 200));
		video.setDetune(true);
		page.addGadget(video);
		page.addGadget(new uveVideo("vid2", URI.create("tune:7"), new Rect(300, 220, 620, 400)));
		final uveVideoListItem item = new uveVideoListItem("item", 5, new Rect(300, 420, 620, 500));
		item.setDetune(true);
		page.addGadget(item);
		page.addAction(new uveActionAnimation("play", "lbl", "Fade & zoom"));
		// The event is added and removed again; the JSON has no Play event but still lists showTxt
		// under the page actions, so removing the event must leave its action in place.
		page.addCustomEventWithName("Play", new uveActionShow("showTxt", "txt"));
		page.removeCustomEventWithName("Play");
		final uveTextBox textBox = new uveTextBox("txt", "Text", new Rect(10, 140, 210, 180));
		textBox.setFocusGlowColor(0xFF00FF00);
		page.addGadget(textBox);
		page.setOnLeave(new uveActionShow("showBtn", "btn"));
		// Both profiles are named "mp"; the JSON holds one profile matching the second (liveHD
		// YES, one pip, 500), so the later one must win.
		page.addMediaProfile(new uveMediaProfile("mp", false, true, false, false, false, false, false, false, false, (short) 0, 100));
		page.addMediaProfile(new uveMediaProfile("mp", true, false, false, false, false, false, false, false, false, (short) 1, 500));

		// Generated once and compared with a second call on the same page, which must give the
		// same text.
		final String xml = CertificateHandler.gadgetToXml(page);
		assertTrue(xml, xml.startsWith("<MrmlPage id=\"home\""));
		assertTrue(xml, xml.contains("<MediaProfiles><MediaProfile Name=\"mp\" useapplicationpriority=\"false\" ><LiveHD>1</LiveHD><LiveSD>0</LiveSD>"));
		assertTrue(xml, xml.contains("<Animations><Animation name=\"fadeIn\"><Fade "));
		assertTrue(xml, xml.contains("<Text id=\"lbl\""));
		assertTrue(xml, xml.contains("<Actions><Event type=\"onclick\" action=\"showLbl\" /><Action "));
		// The page must end with the keep-alive data source even though the test never adds one.
		assertTrue(xml, xml.endsWith("<DataSource id=\"KeepAliveDS06072012\" autoload=\"false\" /></MrmlPage>"));
		assertEquals("prepared once", xml, CertificateHandler.gadgetToXml(page));

		// With the timeout left on, the page's onenter runs the keep-alive timeout action.
		assertTrue(xml, xml.contains("<Event type=\"onenter\" action=\"KeepAliveTimeout06072012\" />"));
		// Written with single quotes and turned into double quotes before parsing, so no text here
		// may hold an apostrophe. focusGlowColor 0xFF00FF00 appears as its four bytes in decimal:
		// FF, 00, FF, 00 give '255,0,255,0'.
		final String json = "{'type':'UVEPage','name':'home','pageDimensions':'WIDESCREEN','detuneVideo':'YES','screenWidth':1280,'screenHeight':720,"
				+ "'events':[{'type':'onLeave','actions':['showBtn']}],'actions':[{'type':'UVEActionShow','name':'showBtn','targets':['btn']},"
				+ "{'type':'UVEActionAnimation','name':'play','targets':['lbl'],'containerName':'Fade & zoom'},"
				+ "{'type':'UVEActionShow','name':'showTxt','targets':['txt']}],"
				+ "'mediaProfiles':[{'name':'mp','liveHD':'YES','liveSD':'NO','vodHD':'NO','vodSD':'NO','dvrPlaybackHD':'NO','dvrPlaybackSD':'NO',"
				+ "'dvrRecordHD':'NO','dvrRecordSD':'NO','useApplicationPriority':'NO','numberOfPips':1,'wmBitrate':500}],"
				+ "'animationContainers':[{'type':'UVEAnimationContainer','name':'fadeIn','animationSteps':"
				+ "[{'type':'UVEAnimationFade','startAlphaMultiplier':0.5,'endAlphaMultiplier':1,'duration':0.5},"
				+ "{'type':'UVEAnimationPan','from':0.5,'deltaX':1.5,'deltaY':-2.5,'duration':1},"
				+ "{'type':'UVEAnimationZoom','startWidthMultiplier':1,'startHeightMultiplier':1,'endWidthMultiplier':1.5,"
				+ "'endHeightMultiplier':1.5,'centerPositionX':0,'centerPositionY':0,'duration':2}]}],"
				+ "'gadgets':[{'type':'UVELabel','name':'lbl','text':'Hi & bye','frame':'10,20,200,40','inAnimations':['fadeIn'],'alpha':0.5},"
				+ "{'type':'UVEButton','name':'btn','text':'Go','frame':'10,80,100,40','events':[{'type':'onClick','actions':['showLbl']}],"
				+ "'actions':[{'type':'UVEActionShow','name':'showLbl','targets':['lbl']}]},"
				+ "{'type':'UVETextBox','name':'txt','text':'Text','frame':'10,140,200,40','focusGlowColor':'255,0,255,0'},"
				+ "{'type':'UVEVideo','name':'vid','frame':'300,20,320,180','detune':'YES','showBusyIndicator':'YES'},"
				+ "{'type':'UVEVideo','name':'vid2','frame':'300,220,320,180','tuneURL':'tune:7','showBusyIndicator':'YES'},"
				+ "{'type':'UVEVideoListItem','name':'item','frame':'300,420,320,80','detune':'YES'}]}";
		// The JSON page goes through the same gadgetToXml entry point as the page built in code.
		final String fromJson = CertificateHandler.gadgetToXml(new uveJSONContainer(json.replace('\'', '"')));
		// The converter's exit panel names its first label LblConnectionStatusA06072012, uvePage's without the A.
		assertEquals(canonical(xml), canonical(fromJson.replace("LblConnectionStatusA06072012", "LblConnectionStatus06072012")));
	}

	@Test
	public void pageWithoutTimeoutAndPageHandlersAsJson() throws Exception {
		// Timeout off, screensaver kept awake, no actions or events: one Actions block whose onenter starts the reset.
		final uvePage page = new uvePage("quiet");
		page.setFrame(new Rect(0, 0, 1280, 720));
		page.setPageDimensions(uvePage.uvePageDimensionsType.WIDESCREEN);
		page.setUseTimeout(false);
		page.setDisableScreensaver(true);
		page.addGadget(new uveLabel("lbl", "Hi", new Rect(10, 20, 210, 60)));
		final String xml = CertificateHandler.gadgetToXml(page);
		// With no timeout and no other handlers, the single onenter event starts the screensaver
		// reset.
		assertTrue(xml, xml.contains("<Actions><Event type=\"onenter\" action=\"ScreensaverResetAction09272012\" />"));
		final String fromJson = CertificateHandler.gadgetToXml(new uveJSONContainer(("{'type':'UVEPage','name':'quiet','pageDimensions':'WIDESCREEN','detuneVideo':'YES',"
				+ "'useTimeout':'NO','disableScreensaver':'YES','gadgets':[{'type':'UVELabel','name':'lbl','text':'Hi','frame':'10,20,200,40'}]}")
				.replace('\'', '"')));
		assertEquals(canonical(xml), canonical(fromJson));

		// A page's own onReady and onError keep the keep-alive handlers; a navigate to a channel at a time has one data.
		final String handlers = CertificateHandler.gadgetToXml(new uveJSONContainer(("{'type':'UVEPage','name':'home','screenWidth':1280,"
				+ "'events':[{'type':'onReady','actions':['go']},{'type':'onError','actions':['go']}],'actions':[{'type':'UVEActionNavigate',"
				+ "'name':'go','channel':7,'localTimeWithDate':'2024-05-06*07:08:09'}]}").replace('\'', '"')));
		// The canonical form is used as a readable string: attributes print as a sorted map, so
		// the asserts below match "Event{action=..., target=..., type=...}".
		final String events = canonical(handlers);
		assertTrue(events, events.contains("Event{action=CompoundAction106072012 go, target=KeepAliveDS06072012, type=onerror}"));
		assertTrue(events, events.contains("Event{action=KeepAliveTimeout06072012 go, target=KeepAliveDS06072012, type=onready}"));
		// The '*' between date and time in localTimeWithDate becomes 'T' in the navigate action's
		// data.
		assertTrue(events, events.contains("Action{data=info:channel=7&time=2024-05-06T07:08:09, name=go, type=navigate}"));
	}

	/** Tag, sorted attributes, text and sorted children, so attribute and sibling order do not count. */
	private static String canonical(final String xml) throws Exception {
		// Parses with a default DocumentBuilderFactory, so the text must be well-formed XML and
		// its & signs escaped.
		return canonical(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
	}

	/**
	 * Recursive: the tag, the attributes as a sorted map, the trimmed text, then the sorted list
	 * of child forms. For example, <a y="1" x="2">t<b/></a> gives "a{x=2, y=1}t[b{}[]]".
	 */
	private static String canonical(final Element element) {
		final Map<String, String> attributes = new TreeMap<String, String>();
		final NamedNodeMap map = element.getAttributes();
		for (int i = 0; i < map.getLength(); i++)
			attributes.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
		final List<String> children = new ArrayList<String>();
		final StringBuilder text = new StringBuilder();
		// Only elements and text nodes count; text is trimmed and concatenated, so whitespace
		// between tags is ignored, and any other node kind is dropped.
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element)
				children.add(canonical((Element) child));
			else if (child.getNodeType() == Node.TEXT_NODE)
				text.append(child.getNodeValue().trim());
		}
		// Sorting the children's strings makes sibling order irrelevant, while repeated children
		// still count once each.
		Collections.sort(children);
		return element.getTagName() + attributes + text + children;
	}

	@Test
	public void hostModeKeyStoreOpensOnlyWithItsPassword() throws Exception {
		final File dir = Files.createTempDirectory("hostmode").toFile();
		final File store = new File(dir, "host.p12");
		// Runs keytool from the running JDK, with one password for both store and key, so a single
		// string opens the store.
		final Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
				"-alias", "host", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "1",
				"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "nonce1nonce2", "-keypass", "nonce1nonce2")
				.redirectErrorStream(true).start();
		// A nonzero exit means no store was written, and the loads below would test nothing.
		assertEquals(0, keytool.waitFor());

		// Cleared first, so the assertNotNull below proves that this load set the factory.
		CertificateHandler.serverSocketFactory = null;
		try (InputStream in = new FileInputStream(store)) {
			CertificateHandler.loadHostModeKeyStore(in, null, "nonce1nonce2");
		}
		assertNotNull(CertificateHandler.serverSocketFactory);

		// A wrong password must surface as a uveException with the certificate-unavailable code,
		// not as a raw keystore exception.
		try (InputStream in = new FileInputStream(store)) {
			CertificateHandler.loadHostModeKeyStore(in, null, "wrong");
			fail("opened with a wrong password");
		} catch (final uveException e) {
			assertEquals(uveException.uveErrorCodes.uveAppServerCertificateUnavailable, e.getErrorCodeObj());
		}
		// The file goes first because a directory can only be deleted once empty.
		store.delete();
		dir.delete();
	}
}
