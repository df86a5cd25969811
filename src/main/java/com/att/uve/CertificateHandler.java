package com.att.uve;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * TLS factories for DCM and host mode, the SCRAM helpers and the MRML writer for host-mode pages.
 */
final class CertificateHandler {

	/** SASL password for DCM. */
	static String appPassword;

	static SSLSocketFactory clientSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();

	/** Set by loadHostModeKeyStore; used by the HTTPS thread of HostModeWebServer. */
	static SSLServerSocketFactory serverSocketFactory;

	private CertificateHandler() {}

	/**
	 * Opens the PKCS12 keystore of the DCM host-mode certificate reply with the given password and
	 * makes the server socket factory from it.
	 */
	static void loadHostModeKeyStore(final InputStream keyStore, final Context context, final String password) throws uveException {
		try {
			final char[] pw = password.toCharArray();
			final KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(keyStore, pw);
			final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(store, pw);
			final SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);
			serverSocketFactory = tls.getServerSocketFactory();
		} catch (final Exception e) {
			throw new uveException("Host mode keystore could not be opened", e, uveException.uveErrorCodes.uveAppServerCertificateUnavailable);
		}
	}

	/*************************************
	 * SASL (RFC 5802, RFC 4013)
	 ************************************/

	/** RFC 3454 B.1, commonly mapped to nothing. */
	private static final Pattern MAPPED_TO_NOTHING = Pattern.compile("[\\u00AD\\u034F\\u1806\\u180B-\\u180D\\u200B-\\u200D\\u2060\\uFE00-\\uFE0F\\uFEFF]");
	/** RFC 3454 C.1.2, non-ASCII spaces, mapped to SPACE. */
	private static final Pattern NON_ASCII_SPACE = Pattern.compile("[\\u00A0\\u1680\\u2000-\\u200A\\u202F\\u205F\\u3000]");

	static byte[] concatBytes(final String... parts) {
		final StringBuilder sb = new StringBuilder();
		for (final String part : parts)
			sb.append(part);
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * SASLprep mappings and NFKC. With replacements (a SCRAM username), '=' and ',' become "=3D" and "=2C".
	 */
	static String normalize(final String value, final NormalizationType type) {
		String out = NON_ASCII_SPACE.matcher(MAPPED_TO_NOTHING.matcher(value).replaceAll("")).replaceAll(" ");
		out = Normalizer.normalize(out, Normalizer.Form.NFKC);
		if (type == NormalizationType.NORMALIZE_WITH_REPLACEMENTS)
			out = out.replace("=", "=3D").replace(",", "=2C");
		return out;
	}

	/**
	 * SCRAM's Hi(): PBKDF2 with the HMAC's own length as the key length (one block).
	 */
	static byte[] pbkdf2(final String hmac, final String hash, final byte[] pw, final byte[] salt, final int iterations) throws NoSuchAlgorithmException, InvalidKeyException {
		final Mac mac = createMac(hmac, pw, hash);
		mac.update(salt);
		byte[] u = mac.doFinal(new byte[] { 0, 0, 0, 1 });
		final byte[] result = u.clone();
		for (int i = 1; i < iterations; i++) {
			u = mac.doFinal(u);
			for (int j = 0; j < result.length; j++)
				result[j] ^= u[j];
		}
		return result;
	}

	static Mac createMac(final String hmac, final byte[] key, final String hash) throws NoSuchAlgorithmException, InvalidKeyException {
		final Mac mac = Mac.getInstance(hmac);
		mac.init(new SecretKeySpec(key, hmac));
		return mac;
	}

	/**
	 * Splits data from offset at separator, then each part at its first equals sign. Parts without a
	 * key are skipped; a later key overwrites an earlier one.
	 */
	static HashMap<String, String> parseKeyValues(final byte[] data, final int offset, final char separator, final char equals) {
		final HashMap<String, String> map = new HashMap<String, String>();
		final String text = new String(data, offset, data.length - offset, StandardCharsets.UTF_8);
		for (final String part : text.split(Pattern.quote(String.valueOf(separator)))) {
			final int at = part.indexOf(equals);
			if (at > 0)
				map.put(part.substring(0, at), part.substring(at + 1));
		}
		return map;
	}

	static void writeString(final ByteArrayOutputStream out, final String value) {
		final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		out.write(bytes, 0, bytes.length);
	}

	static byte[] xorBytes(final byte[] a, final byte[] b) {
		final byte[] out = new byte[a.length];
		for (int i = 0; i < out.length; i++)
			out[i] = (byte) (a[i] ^ b[i]);
		return out;
	}

	/** Constant-time compare. */
	static boolean bytesEqual(final byte[] a, final byte[] b) {
		return MessageDigest.isEqual(a, b);
	}

	/*************************************
	 * MRML
	 ************************************/

	/**
	 * The MRML page for a host-mode request. JSON containers go through UveMrmlConverter; any other
	 * gadget is prepared once and written from its node tree.
	 */
	static String gadgetToXml(final uveGadget gadget) {
		final StringBuilder sb = new StringBuilder();
		writeNode(gadget, sb);
		return sb.toString();
	}

	/**
	 * Writes text, media profiles, actions and events, animations, child nodes, in the order the
	 * converter writes them. Gadgets carry their name as id, and wrap their actions and events in
	 * Actions; pages add their scaffolding there and after the children.
	 */
	private static void writeNode(XmlNode node, final StringBuilder sb) {
		if (node instanceof uveJSONContainer) {
			final JsonObject json = new Gson().fromJson(((uveJSONContainer) node).getJSONString(), JsonObject.class);
			new UveMrmlConverter().writeElement(json, sb, false, false);
			return;
		}
		if (node instanceof uveSimpleBoundList) {
			final uveSimpleBoundList list = (uveSimpleBoundList) node;
			node = list.buildBoundList();
			writeNode(list.getLocalDataSource(), sb);
		}
		if (!node.isPrepared())
			node.prepareNode();

		sb.append('<').append(node.nodeType);
		if (node.isGadget() && node.name != null)
			sb.append(" id=\"").append(node.name).append('"');
		for (final Map.Entry<String, String> attribute : node.attributes.entrySet())
			sb.append(' ').append(attribute.getKey()).append("=\"").append(attribute.getValue()).append('"');

		final int start = sb.length();
		sb.append('>');
		if (node.innerText != null)
			sb.append(node.innerText);
		if (!node.mediaProfiles.isEmpty()) {
			sb.append("<MediaProfiles>");
			for (final uveMediaProfile profile : node.mediaProfiles)
				writeMediaProfile(profile, sb);
			sb.append("</MediaProfiles>");
		}
		final String pageActions = node.getContentTag() + node.getOpeningTag();
		final boolean actionsBlock = node.isGadget() && (!node.actionsEvents.isEmpty() || pageActions.length() > 0);
		if (actionsBlock)
			sb.append("<Actions>");
		for (final XmlNode action : node.actionsEvents)
			writeNode(action, sb);
		if (actionsBlock)
			sb.append(pageActions).append("</Actions>");
		if (!node.animations.isEmpty()) {
			sb.append("<Animations>");
			for (final XmlNode animation : node.animations)
				writeNode(animation, sb);
			sb.append("</Animations>");
		}
		for (final XmlNode child : node.childNodes)
			writeNode(child, sb);
		sb.append(node.getClosingTag());

		if (sb.length() == start + 1)
			sb.replace(start, start + 1, " />");
		else
			sb.append("</").append(node.nodeType).append('>');
	}

	/** Same elements as UveMrmlConverter writes for a JSON media profile. */
	private static void writeMediaProfile(final uveMediaProfile profile, final StringBuilder sb) {
		sb.append("<MediaProfile ");
		if (profile.getName() != null)
			sb.append("Name=\"").append(XmlNode.escapeEncode(profile.getName())).append("\" ");
		sb.append("useapplicationpriority=\"").append(profile.getUseApplicationPriority()).append("\" >");
		sb.append("<LiveHD>").append(profile.getLiveHD() ? 1 : 0).append("</LiveHD>");
		sb.append("<LiveSD>").append(profile.getLiveSD() ? 1 : 0).append("</LiveSD>");
		sb.append("<VODHD>").append(profile.getVodHD() ? 1 : 0).append("</VODHD>");
		sb.append("<VODSD>").append(profile.getVodSD() ? 1 : 0).append("</VODSD>");
		sb.append("<DVRPlaybackHD>").append(profile.getDvrPlaybackHD() ? 1 : 0).append("</DVRPlaybackHD>");
		sb.append("<DVRPlaybackSD>").append(profile.getDvrPlaybackSD() ? 1 : 0).append("</DVRPlaybackSD>");
		sb.append("<DVRRecordHD>").append(profile.getDvrRecordHD() ? 1 : 0).append("</DVRRecordHD>");
		sb.append("<DVRRecordSD>").append(profile.getDvrRecordSD() ? 1 : 0).append("</DVRRecordSD>");
		if (profile.getNumberOfPIPs() >= 0)
			sb.append("<PIP>").append(Math.min(profile.getNumberOfPIPs(), 6)).append("</PIP>");
		if (profile.getWmBitrate() >= 0 && profile.getWmBitrate() < 1000)
			sb.append("<WMBitrate>").append(profile.getWmBitrate()).append("</WMBitrate>");
		sb.append("</MediaProfile>");
	}
}
