/*
 * Keyed stream cipher that changes a buffer in place in 4-byte big-endian words. The constructor
 * shuffles a 256-entry permutation with the key, then expandKeyStream draws 132 bytes from it to
 * seed counter and 32 key words. process starts from the saved indices and counter and stores them
 * back, so successive calls continue one keystream. The mask XORed into each word never depends on
 * the data, so running the same calls with the same key undoes the change.
 */
package com.att.uve;

final class StreamCipher
{
	private static int STATE_SIZE = 256;
	private static int WORD_COUNT = 32;
	private short[] state;
	private short indexI;
	private short indexJ;
	private long counter;
	private long[] keyWords;

	public StreamCipher (byte[] key)
	{
		int j = 0;
		state = new short[STATE_SIZE];
		keyWords = new long[WORD_COUNT];
		short[] local = state;
		indexI = 0;
		indexJ = 0;
		for (int i = 0; i < STATE_SIZE; i++)
		{
			local[i] = (short) i;
		}

		int f = 0;

		for (int i = 0; i < STATE_SIZE; i++)
		{
			// The key is reused cyclically: a 3-byte key supplies bytes 0,1,2,0,1,... An empty key
			// throws ArrayIndexOutOfBoundsException.
			j = j + (local[i] & 0xff) + (key[f] & 0xff) & STATE_SIZE - 1;
			short temp = local[i];
			local[i] = local[j];
			local[j] = temp;
			f++;
			if (f == key.length)
			{
				f = 0;
			}
		}

		expandKeyStream ();
	}

	protected final void process (int byteCount, byte[] buffer)
	{
		int i = indexI;
		int j = indexJ;
		short[] local = state;
		long[] keys = keyWords;
		long roll = counter;
		// Only whole words are processed, so a trailing 1 to 3 bytes are left unchanged.
		int words = byteCount >> 2;
		int bufIndex = 0;

		while (words-- > 0)
		{
			i = (i & 0xff) + 1 & STATE_SIZE - 1;
			short temp = local[i];

			j = (j & 0xff) + (temp & 0xff) & STATE_SIZE - 1;
			local[i] = local[j];
			local[j] = (short) (temp & 0xff);

			short k = (short) ((local[i] & 0xff) + (local[j] & 0xff));
			long word = readBigEndianLong (buffer, bufIndex << 2);
			// The counter's low 32 bits times one permutation byte; writeBigEndianLong keeps only
			// the low 32 bits of the XOR.
			long result = ((int) roll) * (local[k & 0xff & STATE_SIZE - 1] & 0xff);
			writeBigEndianLong ((int) (word ^ result), buffer, bufIndex++ << 2);
			roll += keys[k & 0xff & WORD_COUNT - 1];
			// Keeps the counter within the unsigned 32-bit range after each addition.
			if (roll > 0xffffffffL)
				roll -= 0x100000000L;
			local[k & 0xff] = (short) ( (int) (local[k & 0xff] + keys[k & 0xff & WORD_COUNT
				- 1]));
		}

		// Stored as a byte, which can come back negative; this is why process masks i and j with
		// 0xff when it reads them.
		indexI = (byte) i;
		indexJ = (byte) j;
		counter = roll;
	}

	private void expandKeyStream ()
	{
		int i = indexI;
		int j = indexJ;
		short[] local = state;
		// (1 + 32) << 2 = 132 bytes: the first 4 seed counter and the next 128 fill the 32 key
		// words.
		byte[] buffer = new byte[(1 + WORD_COUNT) << 2];

		for (int f = 0; f < buffer.length; f++)
		{
			i = i + 1 & STATE_SIZE - 1;
			short temp = local[i];
			j = j + (temp & 0xff) & STATE_SIZE - 1;
			local[i] = local[j];
			local[j] = temp;
			int k = (local[i] & 0xff) + (temp & 0xff) & STATE_SIZE - 1;
			buffer[f] = (byte) local[k];
		}

		indexI = (short) i;
		indexJ = (short) j;
		counter = readBigEndianLong (buffer, 0);
		for (int f = 0; f < keyWords.length; f++)
		{
			// Parsed as (1 + f) << 2, so f = 0 reads offset 4.
			keyWords[f] = readBigEndianLong (buffer, 1 + f << 2);
		}
	}

	/**
	 * Writes only the low 32 bits, most significant first: 0x12345678 becomes 12 34 56 78.
	 */
	private static void writeBigEndianLong (long value, byte[] buffer, int offset)
	{
		buffer[offset + 3] = (byte) (value & 255);
		buffer[offset + 2] = (byte) (value >> 8 & 255);
		buffer[offset + 1] = (byte) (value >> 16 & 255);
		buffer[offset] = (byte) (value >> 24 & 255);
	}

	private static long readBigEndianLong (byte[] buffer, int offset)
	{
		return (long) (buffer[offset++] & 0xff) << 24 | (long) (buffer[offset++] & 0xff) << 16 | (long) (buffer[offset++] & 0xff) << 8
			| (long) (buffer[offset] & 0xff);
	}
}
