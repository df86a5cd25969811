/*
 * Computes a multiply-add chain over big-endian 32-bit words, using five odd constants that
 * initState derives from a chained key and three salts. hashBlock runs the chain forward.
 * hashWithKey inverts its last step with modular inverses from reciprocal, finding the final two
 * words that make the chain end at a chosen value. initState has to run first, because the
 * constants start at zero and reciprocal needs odd input.
 */
package com.att.uve;

import java.math.BigInteger;

/**
 * Checksum computing class.
 * 
 * 
 */
class ChecksumState {
  /**
   * Set only by initState, and each is forced odd so it has an inverse modulo 2^32.
   */
  private long mulA, addB, mulC, addD, mulE;
  private long invA, invC, invE;
  /**
   * Scratch value for reciprocal, overwritten on every call.
   */
  private int inverseState;
  
  protected final long hashBlock(byte[] block, int len) {
    int wordIndex = 0;
    // len counts words: two are read here and two per pass, so len 6 reads 24 bytes, an odd len
    // leaves its last word unread, and a len below 2 still reads two words.
    int z = (int)(mulE * readBigEndianInt(block, wordIndex++ << 2));
    int h = (int)(mulA * (z & 0xffffffffl) + addB);
    int o = (int)(mulC * (h + readBigEndianInt(block, wordIndex++ << 2)) + addD);
    int sum = (int)(h + (o & 0xffffffffl));

    for (int m = 1; m < len / 2; ++m) {
      int t = (int)(mulE * readBigEndianInt(block, wordIndex++ << 2));
      int s = (int)(mulA * (o + (t & 0xffffffffl)) + addB);
      int p = (int)(sum + (s & 0xffffffffl));
      o = (int)(mulC * (s + readBigEndianInt(block, wordIndex++ << 2)) + addD);
      sum = (int)(p + (o & 0xffffffffl));
    }

    // o fills the high 32 bits and sum the low 32 bits.
    return (sum & 0xffffffffl) + ((long)o << 32);
  }

  protected final long hashWithKey(byte[] block, int len, long id) {
    // Words before the final pair are hashed normally; with ulen 6, words 0 to 3 go through
    // hashBlock, and its result gives the running sum (low half) and o (high half).
    int ulen = len / 4;
    long idLow = lowWord(id) & 0xffffffffl;
    long idHigh = (id >> 32) & 0xffffffffl;
    long hashHigh = 0L;
    long hashLow = 0L;

    // With two words or fewer nothing precedes the final pair, and zero for both running values
    // gives the same equations as hashBlock's first step.
    if (ulen > 2) {
      long hash = hashBlock(block, ulen - 2);
      hashLow = lowWord(hash) & 0xffffffffl;
      hashHigh = (hash >> 32) & 0xffffffffl;
    }

    invA = reciprocal((int)mulA);
    invC = reciprocal((int)mulC);
    invE = reciprocal((int)mulE);
    long I = idLow - hashLow - idHigh;
    long h = invC * (idHigh - addD) - I;
    long o = invE * (invA * (I - addB) - hashHigh);

    // Only the low 32 bits of each half matter, because hashBlock truncates to int.
    return o << 32 | (h & 0xffffffffl);
  }

  private static long lowWord(final long value) {
    return value & 0xffffffffl;
  }

  private int reciprocal(int value) {
    // Input must be odd; the inverse modulo 2^32 by Newton's steps, each doubling the correct low bits.
    assert (value & 0x1) != 0;
    if (1 == value) {
      return 1;
    }
    inverseState = value;
    // An odd value is its own inverse to 3 bits, so four steps reach 48 correct bits, more than
    // 32; for example, 3 gives 0xAAAAAAAB, since 3 × 0xAAAAAAAB = 2^33 + 1.
    for (int i = 0; i < 4; i++) {
      inverseState *= 2 - value * inverseState;
    }

    return inverseState;
  }

  // Reads four bytes at the given offset as a big-endian int
  private static int readBigEndianInt(byte[] buf, int off) {
    return (buf[off++] & 0xff) << 24 | (buf[off++] & 0xff) << 16 | (buf[off++] & 0xff) << 8 | buf[off] & 0xff;
  }
  
  protected final void initState(BigInteger chainedKey, long salt0, long salt1, long salt2) {
    // Only the key's low 64 bits are used: high takes bits 32 to 63 and low takes bits 0 to 31,
    // both unsigned.
    long keyValue = chainedKey.longValue();
    long high = keyValue >> 32;
    high &= 0xffffffffl;
    long low = chainedKey.intValue();
    low &= 0xffffffffl;
    // OR with 1 makes every constant odd, which reciprocal requires.
    mulA = 1 | low;
    addB = 1 | high;
    mulC = 1 | (salt0 ^ low);
    addD = 1 | (salt1 ^ high);
    mulE = 1 | (salt2 ^ low);
  }
}
