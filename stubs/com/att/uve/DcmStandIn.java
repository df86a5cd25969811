// A stand-in for the operator's DCM server, for tests and the example app. It answers the library's
// DCM requests (XML posted to baseUrl + request name) on 127.0.0.1, working from what the library
// sends. Alone: java com.att.uve.DcmStandIn <port> <user> <password>
package com.att.uve;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class DcmStandIn {
	// Status codes, by what DCMResponse.mapException makes of them.
	private static final String SUCCESS = "0.0.0";
	private static final String SASL_CONTINUE = "2.0.71";
	private static final String AUTH_FAILED = "5.0.70";		// uveFailedToAuthenticateToServer
	private static final String SESSION_EXPIRED = "5.1.16";	// uveLibrarySessionExpired
	private static final String BOX_IN_USE = "4.2.23";		// uveAllSetTopBoxInUse
	private static final String INTERNAL_ERROR = "4.4.15";	// uveInternalError
	private static final int ITERATIONS = 4096;
	private static final String KEY_ALIAS = "hostmode";

	/** One DcmReport as received. */
	public static final class Report {
		public final String code;
		public final String description;
		public final Map<String, String> info;

		Report(String code, String description, Map<String, String> info) {
			this.code = code;
			this.description = description;
			this.info = Collections.unmodifiableMap(info);
		}
	}

	/** One SCRAM exchange, found again by the nonce sent with each round. */
	private static final class Scram {
		String gs2Header;
		String clientFirstBare;
		String serverFirst;
		String nonce;
		byte[] saltedPassword;
		boolean proofChecked;
	}

	private final String userName;
	private final String password;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Scram> exchanges = new HashMap<String, Scram>();
	private final Set<String> sessions = new HashSet<String>();
	private final Map<String, String[]> boxes = new LinkedHashMap<String, String[]>();
	private final Map<String, String> boxUsers = new HashMap<String, String>();
	private final Map<String, String> settings = new LinkedHashMap<String, String>();
	private final List<byte[]> uploads = new ArrayList<byte[]>();
	private final List<Report> reports = new ArrayList<Report>();
	private String urlAccessXml = "";
	private String appAccessXml = "";
	private String companionXml = "";
	private int keepAliveSeconds = 300;
	private boolean shutdownNext;
	private boolean garbleNext;
	private HttpServer server;

	public DcmStandIn(String userName, String password) {
		// Only NFKC normalization is applied to the stored name and password. SCRAM calls for full
		// SASLprep, which also maps some characters (non-ASCII spaces to space, some to nothing)
		// and rejects others, so names or passwords that need those steps can hash differently
		// here than under a full implementation.
		this.userName = Normalizer.normalize(userName, Normalizer.Form.NFKC);
		this.password = Normalizer.normalize(password, Normalizer.Form.NFKC);
	}

	/** Starts serving on 127.0.0.1; port 0 takes any free port. Returns the bound port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	/** The library's baseUrl: it appends the request name with no separator. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void setKeepAliveSeconds(int seconds) {
		keepAliveSeconds = seconds;
	}

	/** The next keep-alive is answered with command/shutdown. */
	public synchronized void shutdownOnNextKeepAlive() {
		shutdownNext = true;
	}

	/** The next keep-alive is answered with an element left open, so the reply does not parse. */
	public synchronized void garbleNextKeepAlive() {
		garbleNext = true;
	}

	public synchronized void expireSessions() {
		sessions.clear();
	}

	public synchronized void addSetTopBox(String id, String ip, String port, String friendlyName) {
		learnBox(id, ip, port, friendlyName);
	}

	/** Names a box for the companion check in hello and sniff replies; a null stbId names none. */
	public synchronized void setCompanion(String stbId, String ip, String port, String pairingSet,
			String clientVersion, String altClientVersion, String url) {
		companionXml = stbId == null ? "" : "<servicePathCheckRequired>" + element("stbId", stbId) + element("ip", ip)
				+ element("port", port) + element("pairingSet", pairingSet) + element("clientVersion", clientVersion)
				+ element("altClientVersion", altClientVersion) + element("url", url) + "</servicePathCheckRequired>";
	}

	/** A single-valued setting of the hello reply, e.g. dcmReportLevel or MPFListenerURL; null drops it. */
	public synchronized void setSetting(String elementName, String value) {
		if (value == null) {
			settings.remove(elementName);
		}
		else {
			settings.put(elementName, value);
		}
	}

	public synchronized void setBlackListedUrls(String... urls) {
		StringBuilder xml = new StringBuilder("<urlAccessControl><blackListedUrls>");
		for (String url : urls) {
			xml.append(element("url", url));
		}
		urlAccessXml = xml.append("</blackListedUrls></urlAccessControl>").toString();
	}

	/** defaultAccess is "accept" or "deny". */
	public synchronized void setAppAccess(String defaultAccess, List<String> blackListedOperations, List<String> whiteListedOperations) {
		appAccessXml = "<appAccessControl>" + element("default", defaultAccess)
				+ operations("blackListedOperations", blackListedOperations)
				+ operations("whiteListedOperations", whiteListedOperations) + "</appAccessControl>";
	}

	/** The decoded data of each DcmUploadLog that carried any, oldest first. */
	public synchronized List<byte[]> getUploadedLogs() {
		return new ArrayList<byte[]>(uploads);
	}

	public synchronized List<Report> getReports() {
		return new ArrayList<Report>(reports);
	}

	/** The daisDeviceId that uses the box, or null. */
	public synchronized String getSetTopBoxUser(String boxId) {
		return boxUsers.get(boxId);
	}

	public static void main(String[] args) throws IOException {
		DcmStandIn dcm = new DcmStandIn(args[1], args[2]);
		dcm.start(Integer.parseInt(args[0]));
		System.out.println(dcm.getUrl());
	}

	private void handle(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(1);
		if (!name.matches("Dcm(Hello|KeepAlive|SniffUpdate|UploadLog|Report|UseStb|StopUsingStb|GetHostModeCert)")) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		String body;
		try {
			Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes())).getDocumentElement();
			body = answer(name, request, exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		catch (Exception e) {
			body = status(INTERNAL_ERROR, "Internal error") + "<error><internalError/></error>";
		}
		String root = Character.toLowerCase(name.charAt(0)) + name.substring(1) + "Response";
		byte[] reply = ("<" + root + ">" + body + "</" + root + ">").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, reply.length);
		exchange.getResponseBody().write(reply);
		exchange.close();
	}

	private synchronized String answer(String name, Element request, String remoteIp) throws Exception {
		Element session = first(request, "session");
		String sessionId = session == null ? null : text(session, "id");
		String deviceId = session == null ? null : text(session, "daisDeviceId");
		if ("DcmHello".equals(name) && session == null) {
			return hello(request);
		}
		// An upload without a session carries the application element instead.
		if (sessionId == null ? !"DcmUploadLog".equals(name) : !sessions.contains(sessionId)) {
			return status(SESSION_EXPIRED, "Session expired") + "<error><sessionExpired/></error>";
		}
		switch (name) {
		case "DcmHello":
			return helloReply(sessionId);
		case "DcmKeepAlive":
			if (shutdownNext) {
				shutdownNext = false;
				return status(SUCCESS, "Success") + "<command><shutdown/></command>";
			}
			if (garbleNext) {
				garbleNext = false;
				return status(SUCCESS, "Success") + "<command>";
			}
			return status(SUCCESS, "Success");
		case "DcmSniffUpdate":
			learnBoxes(request);
			return status(SUCCESS, "Success") + boxesXml() + companionXml;
		case "DcmUploadLog":
			Element data = first(request, "data");
			String encoded = data == null ? "" : data.getTextContent().trim();
			if (!encoded.isEmpty()) {
				uploads.add("text".equals(data.getAttribute("format")) ? encoded.getBytes(StandardCharsets.UTF_8)
						: Base64.getMimeDecoder().decode(encoded));
			}
			return status(SUCCESS, "Success");
		case "DcmReport":
			Element reported = first(request, "status");
			Map<String, String> info = new LinkedHashMap<String, String>();
			Element infoElement = first(reported, "info");
			if (infoElement != null) {
				for (Node child = infoElement.getFirstChild(); child != null; child = child.getNextSibling()) {
					if (child instanceof Element) {
						info.put(child.getNodeName(), child.getTextContent());
					}
				}
			}
			reports.add(new Report(text(reported, "code"), text(reported, "description"), info));
			return status(SUCCESS, "Success");
		case "DcmUseStb":
		case "DcmStopUsingStb":
			String boxId = text(first(request, "setTopBox"), "id");
			String user = boxUsers.get(boxId);
			if ("DcmStopUsingStb".equals(name)) {
				if (deviceId != null && deviceId.equals(user)) {
					boxUsers.remove(boxId);
				}
			}
			else if (user != null && !user.equals(deviceId)) {
				return status(BOX_IN_USE, "Set-top box in use by another device");
			}
			else {
				boxUsers.put(boxId, deviceId);
			}
			return status(SUCCESS, "Success");
		case "DcmGetHostModeCert":
			String replyNonce = UUID.randomUUID().toString();
			byte[] keyStore = makeKeyStore(text(request, "nonce") + replyNonce + remoteIp + sessionId);
			return status(SUCCESS, "Success") + element("nonce", replyNonce)
					+ element("cert", Base64.getEncoder().encodeToString(keyStore)) + element("key", KEY_ALIAS);
		default:
			throw new IllegalArgumentException(name);
		}
	}

	/** The server side of SCRAM-SHA-256 (RFC 5802, 7677): client-first, client-final, then the session. */
	private String hello(Element request) throws Exception {
		Element auth = first(request, "auth");
		if (auth == null) {
			return status(AUTH_FAILED, "Authentication required");
		}
		try {
			String payload = new String(Base64.getMimeDecoder().decode(text(auth, "payload")), StandardCharsets.UTF_8);
			String exchangeId = text(auth, "nonce");
			if (exchangeId == null) {
				Scram scram = new Scram();
				int headerEnd = payload.indexOf(',', payload.indexOf(',') + 1) + 1;
				scram.gs2Header = payload.substring(0, headerEnd);
				scram.clientFirstBare = payload.substring(headerEnd);
				Map<String, String> first = attributes(scram.clientFirstBare);
				String user = first.get("n").replace("=2C", ",").replace("=3D", "=");
				if (!"SCRAM-SHA-256".equals(auth.getAttribute("method")) || !scram.gs2Header.matches("[ny],.*")
						|| !userName.equals(user) || first.get("r") == null) {
					return status(AUTH_FAILED, "Authentication failed");
				}
				byte[] salt = new byte[16];
				random.nextBytes(salt);
				byte[] serverNonce = new byte[18];
				random.nextBytes(serverNonce);
				scram.nonce = first.get("r") + Base64.getEncoder().encodeToString(serverNonce);
				scram.serverFirst = "r=" + scram.nonce + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=" + ITERATIONS;
				scram.saltedPassword = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
						.generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)).getEncoded();
				exchangeId = UUID.randomUUID().toString();
				exchanges.put(exchangeId, scram);
				return saslContinue(scram.serverFirst, exchangeId);
			}
			Scram scram = exchanges.remove(exchangeId);
			if (scram == null) {
				return status(AUTH_FAILED, "Authentication failed");
			}
			if (!scram.proofChecked) {
				int proofStart = payload.lastIndexOf(",p=");
				String withoutProof = payload.substring(0, proofStart);
				Map<String, String> last = attributes(withoutProof);
				String authMessage = scram.clientFirstBare + "," + scram.serverFirst + "," + withoutProof;
				if (!Base64.getEncoder().encodeToString(scram.gs2Header.getBytes(StandardCharsets.UTF_8)).equals(last.get("c"))
						|| !scram.nonce.equals(last.get("r"))
						|| !MessageDigest.isEqual(clientProof(scram.saltedPassword, authMessage),
								Base64.getMimeDecoder().decode(payload.substring(proofStart + 3)))) {
					return status(AUTH_FAILED, "Authentication failed");
				}
				scram.proofChecked = true;
				exchanges.put(exchangeId, scram);
				return saslContinue("v=" + Base64.getEncoder().encodeToString(serverSignature(scram.saltedPassword, authMessage)), exchangeId);
			}
		}
		catch (RuntimeException e) {
			return status(AUTH_FAILED, "Authentication failed");
		}
		String sessionId = UUID.randomUUID().toString();
		sessions.add(sessionId);
		learnBoxes(request);
		return helloReply(sessionId);
	}

	private String helloReply(String sessionId) {
		StringBuilder xml = new StringBuilder(status(SUCCESS, "Success"));
		xml.append("<session>").append(element("id", sessionId)).append("</session>");
		xml.append(element("keepAlive", Integer.toString(keepAliveSeconds)));
		for (Map.Entry<String, String> setting : settings.entrySet()) {
			xml.append(element(setting.getKey(), setting.getValue()));
		}
		return xml.append(urlAccessXml).append(appAccessXml).append(boxesXml()).append(companionXml).toString();
	}

	private static String saslContinue(String payload, String exchangeId) {
		return "<status><code>" + SASL_CONTINUE + "</code><description>Continue authentication</description><auth>"
				+ element("payload", Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8)))
				+ element("nonce", exchangeId) + "</auth></status>";
	}

	/** SCRAM's ClientProof: ClientKey XOR HMAC(H(ClientKey), AuthMessage). */
	static byte[] clientProof(byte[] saltedPassword, String authMessage) throws Exception {
		byte[] clientKey = hmac(saltedPassword, "Client Key");
		byte[] signature = hmac(MessageDigest.getInstance("SHA-256").digest(clientKey), authMessage);
		for (int i = 0; i < clientKey.length; i++) {
			clientKey[i] ^= signature[i];
		}
		return clientKey;
	}

	/** SCRAM's ServerSignature: HMAC(ServerKey, AuthMessage). */
	static byte[] serverSignature(byte[] saltedPassword, String authMessage) throws Exception {
		return hmac(hmac(saltedPassword, "Server Key"), authMessage);
	}

	private static byte[] hmac(byte[] key, String message) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
	}

	/** SCRAM attributes "k=v,k=v"; values may hold '=' but not ','. */
	private static Map<String, String> attributes(String message) {
		Map<String, String> result = new HashMap<String, String>();
		for (String part : message.split(",")) {
			int equals = part.indexOf('=');
			if (equals > 0) {
				result.put(part.substring(0, equals), part.substring(equals + 1));
			}
		}
		return result;
	}

	/** A PKCS12 keystore with a private key and a self-signed certificate, made by the JDK's keytool. */
	private static byte[] makeKeyStore(String storePassword) throws Exception {
		Path dir = Files.createTempDirectory("dcmstandin");
		Path file = dir.resolve("hostmode.p12");
		try {
			Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-alias", KEY_ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
					"-dname", "CN=127.0.0.1", "-storetype", "PKCS12", "-keystore", file.toString(),
					"-storepass", storePassword, "-keypass", storePassword)
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
			return Files.readAllBytes(file);
		}
		finally {
			Files.deleteIfExists(file);
			Files.delete(dir);
		}
	}

	private void learnBoxes(Element request) {
		NodeList list = request.getElementsByTagName("setTopBox");
		for (int i = 0; i < list.getLength(); i++) {
			Element box = (Element) list.item(i);
			learnBox(text(box, "id"), text(box, "ip"), text(box, "port"), text(box, "friendlyName"));
		}
	}

	private void learnBox(String id, String ip, String port, String friendlyName) {
		if (id == null || id.isEmpty()) {
			return;
		}
		String[] known = boxes.get(id);
		// the fourth value is when the record last changed, in the form DCMResponse reads
		String[] fresh = { ip, port, friendlyName, new SimpleDateFormat("yyyy-M-dd.H.mm. ss", Locale.getDefault()).format(new Date()) };
		for (int i = 0; known != null && i < 3; i++) {
			if (fresh[i] == null || fresh[i].isEmpty()) {
				fresh[i] = known[i];
			}
		}
		if (known == null || !Arrays.equals(known, 0, 3, fresh, 0, 3)) {
			boxes.put(id, fresh);
		}
	}

	private String boxesXml() {
		StringBuilder xml = new StringBuilder("<setTopBoxes>");
		for (Map.Entry<String, String[]> box : boxes.entrySet()) {
			String[] values = box.getValue();
			xml.append("<setTopBox>").append(element("id", box.getKey())).append(element("ip", values[0]))
					.append(element("port", values[1])).append(element("friendlyName", values[2])).append(element("lastModified", values[3])).append("</setTopBox>");
		}
		return xml.append("</setTopBoxes>").toString();
	}

	private static String operations(String listName, List<String> operations) {
		StringBuilder xml = new StringBuilder("<").append(listName).append(">");
		for (String operation : operations) {
			xml.append(element("operation", operation));
		}
		return xml.append("</").append(listName).append(">").toString();
	}

	private static String status(String code, String description) {
		return "<status>" + element("code", code) + element("description", description) + "</status>";
	}

	private static String element(String name, String text) {
		String escaped = text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + name + ">" + escaped + "</" + name + ">";
	}

	private static Element first(Element parent, String tag) {
		NodeList list = parent.getElementsByTagName(tag);
		return list.getLength() == 0 ? null : (Element) list.item(0);
	}

	private static String text(Element parent, String tag) {
		Element found = first(parent, tag);
		return found == null ? null : found.getTextContent();
	}
}
