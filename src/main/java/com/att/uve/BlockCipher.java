package com.att.uve;

import java.math.BigInteger;

/**
 * Performs stream-keyed block encryption.
 * 
 * 
 */
class BlockCipher {

  /**
   * State object to compute/verify streaming data checksums.
   */
  private ChecksumState km = new ChecksumState();

  protected final void encryptBlock(
       byte[] block,
       short[] chainedKey,
       byte[] data,
       int dataLen) {
    // dataLen must be a multiple of 8, which the mask test relies on.
    assert (dataLen & (blockSize - 1)) == 0;

    byte[] block2 = new byte[2 * halfBlock];
    // The last 8 bytes seed the stream pass over the bytes before them; for dataLen 32, bytes
    // 24..31 seed and 0..23 are processed.
    System.arraycopy(data, dataLen - (2 * halfBlock), block2, 0, 2 * halfBlock);
    StreamCipher sd = new StreamCipher(block2);
    sd.process(dataLen - (2 * halfBlock), data);
    // Mixing happens only after the stream pass has used the tail.
    BlockMixer.encryptBlock(block, chainedKey, block2);
    BigInteger bigInt = new BigInteger(block2);
    long bigInt2 = bigInt.longValue();
    long bigInt3 = km.hashWithKey(data, dataLen, bigInt2);
    int i = dataLen - (2 * halfBlock);
    byte[] dest = data;
  
    // The keyed hash overwrites the last 8 bytes in big-endian order.
    dest[i++] = (byte) (bigInt3 >> 8 * 7);
    dest[i++] = (byte) (bigInt3 >> 8 * 6);
    dest[i++] = (byte) (bigInt3 >> 8 * 5);
    dest[i++] = (byte) (bigInt3 >> 8 * 4);
    dest[i++] = (byte) (bigInt3 >> 8 * 3);
    dest[i++] = (byte) (bigInt3 >> 8 * 2);
    dest[i++] = (byte) (bigInt3 >> 8 * 1);
    dest[i++] = (byte) (bigInt3);
  }

  protected final void decryptBlock(
       byte[] block,
       short[] chainedKey,
       byte[] data,
       int dataLen) {
    assert (dataLen & (blockSize - 1)) == 0;
    assert chainedKey.length >= shortTableSize;

    // Hashing all dataLen/4 ints rebuilds the tail, which is unmixed and written back before the
    // stream pass, the reverse of encryptBlock.
    long bigInt4 = km.hashBlock(data, dataLen / halfBlock);
    byte[] block2 = new byte[2 * halfBlock];
    Codec.writeLong(bigInt4, block2, 0);
    BlockMixer.decryptBlock(block, chainedKey, block2);
    System.arraycopy(block2, 0, data, dataLen - (2 * halfBlock), 2 * halfBlock);
    StreamCipher sd = new StreamCipher(block2);
    sd.process(dataLen - (2 * halfBlock), data);
  }

  protected final long processWords(
      byte[] block,
      short[] chainedKey,
      long salt0,
      long salt1,
      long salt2,
      byte[] data,
      int dataLen) {

    BigInteger sourceInt = BlockMixer.chainedEncrypt(block, chainedKey, data, dataLen);
    long bigInt5 = sourceInt.longValue();

    km.initState(sourceInt, salt0, salt1, salt2);
    // 32 >> 3 is 4 bytes per int, so the hash covers dataLen/4 ints.
    long bigInt6 = km.hashBlock(data, dataLen / (32 >> 3));
    long bigInt7 = bigInt6 ^ bigInt5;

    return bigInt7;
  }

  protected static long decryptWords(
       byte[] block,
       short[] chainedKey,
       long salt0,
       long salt1,
       long salt2,
       byte[] data,
       int totalLen) {
    assert (totalLen & (blockSize - 1)) == 0;
    assert chainedKey.length >= shortTableSize;

    BigInteger sourceInt = BlockMixer.chainedEncrypt(block, chainedKey, data, totalLen);
    long bigInt7 = sourceInt.longValue();
    long bigInt8 = BlockMixer.hashBlocks(data, totalLen, sourceInt, salt0, salt1,salt2);
    // Each later stage hashes with the running value and XORs its result back in.
    bigInt7 ^= bigInt8;

    long bigInt9 = ByteHasher.hashPrimary(data, totalLen, bigInt7);
    long bigInt10 = bigInt9 ^ bigInt7;

    long bigInt11 = ByteHasher.hashSecondary(data, totalLen, bigInt10);
    long bigInt12 = bigInt11 ^ bigInt10;

    return bigInt12;
  }

  private static final int shortTableSize = 256;
  /**
   * Must stay a power of two for the dataLen mask assertions.
   */
  private static final int blockSize = 8;
  private static final int halfBlock = 4;
}
