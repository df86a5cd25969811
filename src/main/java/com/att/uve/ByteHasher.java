package com.att.uve;

/**
 * Computes 64-bit hash values over the big-endian 32-bit words of a byte array.
 */
final class ByteHasher {

	/*
	 * The number of bytes in each word.
	 */
	private static int wordBytes = 4;

	/**
	 * Hashes the words of the buffer using the first set of round constants.
	 *
	 * @param buffer the byte array.
	 * @param length the length of the data.
	 * @param key seed value.
	 * @return the 64-bit hash value.
	 */
	protected static long hashPrimary(byte[] buffer, int length, long key) {
		// Only whole 4-byte words are hashed; 1 to 3 trailing bytes are ignored. length must not
		// exceed buffer.length.
		int count = length / wordBytes;
		// Both key halves are forced odd. For key 0x0000000200000004, a=5 and b=3.
		long a = (lowWord(key) & 0xFFFFFFFFl) | 0x1;
		long b = ((key >> 32) & 0xFFFFFFFFl) | 0x1;
		HashState state = new HashState();

		// Words are consumed in pairs, the first mixed with a and the second with b.
		for (; count > 1; count -= 2) {
			roundA(a, 817042533, 957654963, 2008139383, -1584789045, buffer,
					state);
			roundA(b, 1488610021, 1525158095, 224458411, -530701063, buffer,
					state);
		}

		// With an odd word count, the last word uses a, then one extra step mixes in b without
		// reading data.
		if (count == 1) {
			roundA(a, 817042533, 957654963, 2008139383, -1584789045, buffer,
					state);

			// final round with the upper seed, without consuming more data
			state.word = state.mixed;
			state.word = (int) (state.word * b
					+ rotate16(state.word & 0xFFFFFFFFl) * 1488610021L);
			state.mixed = (int) (rotate16(state.word & 0xFFFFFFFFl)
					* 1525158095L + state.word * 224458411L);

			long mixed = ((state.mixed & 0xFFFFFFFFl)
					+ (int) (rotate16(state.word & 0xFFFFFFFFl) * -530701063L))
					& 0xFFFFFFFFl;

			state.sum = (state.sum + mixed) & 0xFFFFFFFFl;
			state.mixed = mixed;
		}

		// High 32 bits are the running sum; low 32 bits are the last mixed value.
		return (state.sum << 32) | state.mixed;
	}

	/**
	 * Hashes the words of the buffer using the second set of round constants.
	 *
	 * @param buffer the byte array.
	 * @param length the length of the data.
	 * @param key seed value.
	 * @return the 64-bit hash value.
	 */
	protected static long hashSecondary(byte[] buffer, int length, long key) {
		// Same word count, seeds and trailing-byte rule as hashPrimary.
		int count = length / wordBytes;
		long a = (lowWord(key) & 0xFFFFFFFFl) | 0x1;
		long b = ((key >> 32) & 0xFFFFFFFFl) | 0x1;
		HashState state = new HashState();

		for (; count > 1; count -= 2) {
			roundB(a, -1396992403, -1651782415, 2032963901, -1328225133, 0,
					buffer, state);
			roundB(b, 1708849391, 413217561, 1824744093, 1082356119, 0,
					buffer, state);
		}

		if (count == 1) {
			roundB(a, -1396992403, -1651782415, 2032963901, -1328225133, 0,
					buffer, state);

			// final round with the upper seed, without consuming more data
			state.word *= b;
			state.mixed = rotate16(state.word & 0xFFFFFFFFl);
			state.word = (int) (state.mixed * 1708849391L);
			state.word = (int) (rotate16(state.word & 0xFFFFFFFFl)
					* 413217561L) & 0xFFFFFFFFl;
			state.word = (int) (rotate16(state.word & 0xFFFFFFFFl)
					* 1824744093L) & 0xFFFFFFFFl;
			state.word = (int) (rotate16(state.word & 0xFFFFFFFFl)
					* 1082356119L) & 0xFFFFFFFFl;

			state.sum += state.word;
			state.sum &= 0xFFFFFFFFl;
		}

		// Unlike hashPrimary, the low half is the word.
		return (state.sum << 32) | state.word;
	}

	/**
	 * Mixes the next word of the buffer into the state.
	 *
	 * @param a the mix value.
	 * @param k0 function parameter.
	 * @param k1 function parameter.
	 * @param k2 function parameter.
	 * @param k3 function parameter.
	 * @param buffer the byte array.
	 * @param state the internal state.
	 */
	private static void roundA(long a, int k0, int k1, int k2, int k3,
			byte[] buffer, HashState state) {
		state.word = state.mixed;
		// Shifting the word index by 2 turns it into a byte offset, e.g. word 3 starts at byte 12.
		state.word += readBigEndianInt(buffer, state.wordIndex++ << 2);
		state.word = (int) (state.word * a
				+ rotate16(state.word & 0xFFFFFFFFl) * k0);
		state.mixed = (int) (rotate16(state.word & 0xFFFFFFFFl) * k1
				+ state.word * k2);

		long mixed = ((state.mixed & 0xFFFFFFFFl)
				+ (int) (rotate16(state.word & 0xFFFFFFFFl) * k3))
				& 0xFFFFFFFFl;

		state.sum = (state.sum + mixed) & 0xFFFFFFFFl;
		state.mixed = mixed;
	}

	/**
	 * Mixes the next word of the buffer into the state, treating the
	 * parameters as unsigned.
	 *
	 * @param a the mix value.
	 * @param k0 function parameter.
	 * @param k1 function parameter.
	 * @param k2 function parameter.
	 * @param k3 function parameter.
	 * @param k4 function parameter, not used.
	 * @param buffer the byte array.
	 * @param state the internal state.
	 */
	private static void roundB(long a, int k0, int k1, int k2, int k3, int k4,
			byte[] buffer, HashState state) {
		state.word += readBigEndianInt(buffer, state.wordIndex++ << 2);
		state.word *= a;
		state.mixed = rotate16(state.word & 0xFFFFFFFFl);
		// Constants are masked to unsigned so negative ints multiply as 32-bit unsigned values.
		state.word = (int) (state.mixed * (k0 & 0xFFFFFFFFl));
		state.word = (int) (rotate16(state.word & 0xFFFFFFFFl)
				* (k1 & 0xFFFFFFFFl)) & 0xFFFFFFFFl;
		state.word = (int) (rotate16(state.word & 0xFFFFFFFFl)
				* (k2 & 0xFFFFFFFFl)) & 0xFFFFFFFFl;
		state.word = (int) (rotate16(state.word & 0xFFFFFFFFl)
				* (k3 & 0xFFFFFFFFl)) & 0xFFFFFFFFl;

		state.sum += state.word;
		state.sum &= 0xFFFFFFFFl;
	}

	/**
	 * Returns the low 32 bits of the value as an unsigned number.
	 *
	 * @param x the value.
	 * @return the unsigned low word.
	 */
	private static long lowWord(long x) {
		// Truncating to int before masking yields the unsigned low word.
		return (int) x & 0xFFFFFFFFl;
	}

	/**
	 * Reads the 32-bit integer from the byte array.
	 *
	 * @param buffer includes the four bytes that make up the value.
	 * @param offset the offset at which to start reading the bytes.
	 * @return the 32-bit integer value.
	 */
	private static int readBigEndianInt(byte[] buffer, int offset) {
		// Needs offset+3 inside the buffer. Bytes 01 02 03 04 give 0x01020304.
		return (((buffer[offset++] & 0xFF) << 24)
				| ((buffer[offset++] & 0xFF) << 16)
				| ((buffer[offset++] & 0xFF) << 8)
				| (buffer[offset] & 0xFF));
	}

	/**
	 * Swaps the 16-bit halves of a 32-bit value.
	 *
	 * @param x the value to rotate.
	 * @return the rotated value.
	 */
	private static long rotate16(long x) {
		// Input must be within 0..0xFFFFFFFF, so callers mask first. 0x12345678 becomes
		// 0x56781234.
		return (x >> 16) | ((int) (x << 16) & 0xFFFFFFFFl);
	}
}
