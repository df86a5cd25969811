/*
 * Encrypts and decrypts byte arrays whose length is a multiple of eight. It combines a
 * StreamCipher keyed from the last eight bytes, BlockMixer, and the keyed checksum in
 * ChecksumState. processWords seeds the shared checksum state through initState and returns a data
 * hash XORed with the chain value. encryptBlock and decryptBlock use the constants it set, which
 * are zero before it runs. decryptWords is static and never touches the checksum state.
 */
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
  private ChecksumState checksum = new ChecksumState();

  protected final void encryptBlock(
       byte[] key,
       short[] sbox,
       byte[] data,
       int dataLen) {
    // With a dataLen of 24, 24 & 7 is 0 and the check passes; with 20, 20 & 7 is 4 and the
    // assertion fails when assertions are enabled.
    assert (dataLen & (blockSize - 1)) == 0;

    byte[] tail = new byte[2 * halfBlock];
    // The last eight bytes key the stream cipher that processes every byte before them; with
    // dataLen 24 the tail is bytes 16 to 23 and bytes 0 to 15 are processed.
    System.arraycopy(data, dataLen - (2 * halfBlock), tail, 0, 2 * halfBlock);
    StreamCipher stream = new StreamCipher(tail);
    stream.process(dataLen - (2 * halfBlock), data);
    // The stream is created and run before tail is passed to BlockMixer.encryptBlock.
    BlockMixer.encryptBlock(key, sbox, tail);
    // BigInteger reads the eight mixed bytes as a big-endian signed number, so longValue returns
    // exactly those 64 bits.
    long mixedTail = new BigInteger(tail).longValue();
    // hashWithKey returns two words that, once stored as the last eight bytes, make
    // ChecksumState.hashBlock over the whole data yield mixedTail; decryptBlock recovers the tail
    // through that.
    long keyedHash = checksum.hashWithKey(data, dataLen, mixedTail);
    int i = dataLen - (2 * halfBlock);
  
    // Stored most significant byte first, the order in which ChecksumState reads words.
    data[i++] = (byte) (keyedHash >> 8 * 7);
    data[i++] = (byte) (keyedHash >> 8 * 6);
    data[i++] = (byte) (keyedHash >> 8 * 5);
    data[i++] = (byte) (keyedHash >> 8 * 4);
    data[i++] = (byte) (keyedHash >> 8 * 3);
    data[i++] = (byte) (keyedHash >> 8 * 2);
    data[i++] = (byte) (keyedHash >> 8 * 1);
    data[i++] = (byte) (keyedHash);
  }

  protected final void decryptBlock(
       byte[] key,
       short[] sbox,
       byte[] data,
       int dataLen) {
    assert (dataLen & (blockSize - 1)) == 0;
    assert sbox.length >= shortTableSize;

    // dataLen / halfBlock is the word count, for example 6 words for 24 bytes, and hashBlock reads
    // them in pairs.
    long hash = checksum.hashBlock(data, dataLen / halfBlock);
    byte[] tail = new byte[2 * halfBlock];
    Codec.writeLong(hash, tail, 0);
    // The steps of encryptBlock run in reverse: recover the tail, put it back as the last eight
    // bytes, then run the stream cipher it keys over the rest.
    BlockMixer.decryptBlock(key, sbox, tail);
    System.arraycopy(tail, 0, data, dataLen - (2 * halfBlock), 2 * halfBlock);
    StreamCipher stream = new StreamCipher(tail);
    stream.process(dataLen - (2 * halfBlock), data);
  }

  protected final long processWords(
      byte[] key,
      short[] sbox,
      long salt0,
      long salt1,
      long salt2,
      byte[] data,
      int dataLen) {

    // The full chained value seeds the checksum constants, and its low 64 bits become the chain
    // value.
    BigInteger sourceInt = BlockMixer.chainedEncrypt(key, sbox, data, dataLen);
    long chainValue = sourceInt.longValue();

    checksum.initState(sourceInt, salt0, salt1, salt2);
    // 32 >> 3 is four bytes per word, the same word count decryptBlock uses.
    long hash = checksum.hashBlock(data, dataLen / (32 >> 3));

    return hash ^ chainValue;
  }

  protected static long decryptWords(
       byte[] key,
       short[] sbox,
       long salt0,
       long salt1,
       long salt2,
       byte[] data,
       int totalLen) {
    assert (totalLen & (blockSize - 1)) == 0;
    assert sbox.length >= shortTableSize;

    // Each hash is chained into the next by XOR: first the block hash, then the primary and
    // secondary byte hashes.
    BigInteger sourceInt = BlockMixer.chainedEncrypt(key, sbox, data, totalLen);
    long value = sourceInt.longValue();
    long blockHash = BlockMixer.hashBlocks(data, totalLen, sourceInt, salt0, salt1,salt2);
    value ^= blockHash;

    long primaryHash = ByteHasher.hashPrimary(data, totalLen, value);
    long afterPrimary = primaryHash ^ value;

    long secondaryHash = ByteHasher.hashSecondary(data, totalLen, afterPrimary);

    return secondaryHash ^ afterPrimary;
  }

  /**
   * The assertions require sbox to hold at least this many entries.
   */
  private static final int shortTableSize = 256;
  private static final int blockSize = 8;
  /**
   * Two halves make up the eight-byte tail that carries the keyed checksum.
   */
  private static final int halfBlock = 4;
}
