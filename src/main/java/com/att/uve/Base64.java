package com.att.uve;

import java.io.IOException;
import java.util.Arrays;

/**
 * Base64 encoding and decoding, handing on to java.util.Base64. Decoding skips line breaks, as
 * DCM payloads may carry them.
 */
final class Base64 {

	private Base64() {
	}

	/**
	 * Null stays null: the SCRAM mechanism has nothing more to send once it has checked the server.
	 */
	static String encode(byte[] data) {
		return data == null ? null : java.util.Base64.getEncoder().encodeToString(data);
	}

	static byte[] decode(String encoded) throws IOException {
		try {
			return java.util.Base64.getMimeDecoder().decode(encoded);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage());
		}
	}

	static byte[] decode(byte[] encoded) {
		return java.util.Base64.getMimeDecoder().decode(encoded);
	}

	/**
	 * Encodes len (1 to 3) bytes of in, from off, into the four characters at the start of out.
	 */
	static void encodeBlock(byte[] out, byte[] in, int len, int off) {
		byte[] block = java.util.Base64.getEncoder().encode(Arrays.copyOfRange(in, off, off + len));
		System.arraycopy(block, 0, out, 0, block.length);
	}
}
