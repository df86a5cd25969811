package com.att.uve;

/**
 * A Hex Dump utility class to dump the contents of a Byte Array.
 */
final class HexDump
{
	private static final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
	private static int BYTES_PER_LINE = 16;

	/**
	 * Dump the contents of the byte array to a String with 16 bytes per Line
	 * @param b Byte array to Dump
	 * @return String describing the Bytes in Hex
	 */
	public static String dump (byte[] b)
	{
		return appendDump (new StringBuilder (), b, 0, b.length, true).toString ();
	}
	
	public static String dump (String s)
	{
		return dump(s.getBytes());
	}

	private static StringBuilder appendDump (StringBuilder buffer, byte[] b, int offset, int length, boolean endWithNewline)
	{
		int bytesPerLine = BYTES_PER_LINE;
		int baseIndex = 0;
		int max = 0;

		while (baseIndex < length)
		{
			if (baseIndex + bytesPerLine < length)
				max = baseIndex + bytesPerLine;
			else
				max = length;

			int lineEnd = baseIndex + bytesPerLine;

			for (int i = baseIndex; i < max; i++)
			{
				int value = b[i + offset] & 0xff;

				buffer.append (HEX_DIGITS[value / 16]);
				buffer.append (HEX_DIGITS[value % 16]);
			}

			for (int i = max; i < lineEnd; i++)
			{
				buffer.append ("  ");
			}
			buffer.append ("  ");

			for (int i = baseIndex; i < max; i++)
			{
				int value = b[i + offset] & 0xff;
				if (value >= 0x20 && value < 0x7f)
				{
					buffer.append ((char) b[i + offset]);
				}
				else
				{
					buffer.append ('.');
				}
			}

			if (max < length)
			{
				buffer.append ('\n');
			}

			baseIndex += bytesPerLine;
		}

		if (endWithNewline && length % bytesPerLine != 0)
		{
			buffer.append ('\n');
		}

		return buffer;
	}
}
