package com.att.uve;

import java.math.BigInteger;

class BlockMixer {   
    private static int rounds;
    private static int keySize;
    private static int blockSize;
    private static int wordsPerBlock;
    private static int sboxSize;
    private static int modulus;
   
    // Initialize block mixer settings
    static {
      sboxSize = 256;
      blockSize = 8;
      keySize = 8;
      rounds = 8;
      
      wordsPerBlock = 4;
      modulus = Integer.MAX_VALUE;
    }
    
    // Translate byte array to hex string
    private static String toHex(byte[] buf) {
      StringBuffer strbuf = new StringBuffer(buf.length << 1);
      for (int i = 0; i < buf.length; i++) {
          if ((buf[i] & 0xff) < 0x10) {
              strbuf.append("0");
          }
          strbuf.append(Long.toString(buf[i] & 0xff, 16));
      }
      return strbuf.toString();
    }
    
    // The main hash function
    // Hashes data with the key words and returns a 64-bit hash
    protected static long hashBlocks (byte[] data, int length, BigInteger key, long k0, long h3, long k1) {
        int rounds = length/wordsPerBlock; // 16 rounds for 64 byte input
        assert(rounds >= 2); // Input must be at least 1 block (8 bytes)
        assert((rounds & 1) == 0); // Input must be multiple of block size (8 bytes / 64 bits)
        
        // Take the two low 4-byte words of the key
        long k2 = reduce(lowWord(key.intValue()));
        long k3 = reduce(lowWord(key.longValue() >> 32));
        
        int indexPos = 0;
        
        // First round of input words
        // Mix first input block with key
        long kS0 = reduce(k2 * (reduce((k1&0xFFFFFFFFL) * (readWord( data, (indexPos++ << 2))&0xFFFFFFFFL))&0xFFFFFFFFL) + k3) & 0xFFFFFFFFL;
        
        // Add multiply/mod result to first round checksum
        long h0 = kS0; 
        
        // Mix second input block with key and first round multiply result
        long kS1 = reduce(k0 * (reduce(kS0 + (readWord( data, (indexPos++ << 2))&0xFFFFFFFFL))&0xFFFFFFFFL) + h3) & 0xFFFFFFFFL;
        
        // Add multiply/mod result to first round checksum
        long h1 = h0 + kS1;
   
        for (int i = 1; i < rounds>>1; i++) {
            // Mix current input block with key and previous round multiply result
            long kS2 = reduce(k2 * (reduce((k1 * (readWord( data, (indexPos++ << 2))&0xFFFFFFFFL)) + kS1)&0xFFFFFFFFL) + k3) & 0xFFFFFFFFL;
            
            h1 = h1 + kS2; // Add multiply/mod result to next round checksum
            
            // Mix next input block with key and the multiply result just computed
            long kS3 = reduce(k0 * (reduce(kS2 + (readWord( data, (indexPos++ << 2))&0xFFFFFFFFL))&0xFFFFFFFFL) + h3) & 0xFFFFFFFFL;
            
            h1 = h1 + kS3; // Add multiply/mod result to next round checksum
                    
            kS1 = kS3; // This iteration's last multiply result feeds the next
        }
        
        h1 = h1 + h3;
        h1 = reduce(h1)&0xFFFFFFFFL;
        h1 = lowWord(h1) << 32;
        
        h1 = h1 | lowWord(reduce(kS1 + k3)&0xFFFFFFFFL);
        
        return h1;
    }
    
    // Modulo function
    private static long reduce(long value) {
        long valueBkp = value;
        value = (value >> 32);
        value = value << 1;
        if (value >= modulus) {
            value = value - modulus;
        }
        valueBkp = lowWord(valueBkp);
        if (valueBkp >= modulus) {
            valueBkp = valueBkp - modulus;
        }
        value = value + valueBkp;
        if (value >= modulus) {
            value = value - modulus;
        }
        return value;
    }
    
    // Translate raw byte integer to unsigned integer value
    private static long lowWord(long value) {
        value = (int)value;
        return value & 0xFFFFFFFFL;
    } 
    
    // Chained encrypt method
    protected static BigInteger chainedEncrypt(byte[] key, short[] sbox, byte[] input, int length) {
        assert(sbox.length >= sboxSize);
        assert(key.length >= keySize);
        assert(input.length >= length);
        
        int bytesRemaining = length;
        int position = 0;
        int element = 0;
        
        byte[] output = new byte[blockSize];
        
        
        while (bytesRemaining >= blockSize) { // While full blocks remaining
            for (element = 0; element < blockSize; element++) {   
                // XOR output with input
                output[element] = (byte)(output[element] ^ input[position + element]);
            }
            // Advance offset and decrement bytes remaining
            position = position + blockSize;
            bytesRemaining = bytesRemaining - blockSize;
            
            decryptBlock(key, sbox, output);  // Decrypt current output
        }   
        
        String hashProduct = toHex(output); // Translate output to hex string
        return new BigInteger(hashProduct, 16); // Get BigInteger
    }
    
    protected static void encryptBlock(byte[] key, short[] sbox, byte[] block) {
        int cycle = 0;
        int position = 0;
        int element = 0;
        
        short nibbleScramble  = 0;
        
        assert(sbox.length >= sboxSize);
        
        for (cycle = 1; cycle <= rounds; cycle++) { // While cycles remaining
            position = blockSize - 1; // Position is last index of key/input
            
            
            /*
             * Process input right-to-left (feed back 1st element until last element)
             */
            
            nibbleScramble = (short)(block[0] & 0xFF);            
            
            // Scramble first element with last element
            block[0] = (byte) ((byte) ((nibbleScramble >> 0x01) | (nibbleScramble << 0x07)) -
                    sbox[((key[position]&0xFF) + (block[position]&0xFF) + cycle) & 0xFF]);
            position--;
            
            for (element = position; element >= 0; element--) { // Go to first index and work backwards
                // Scramble current element with next
                nibbleScramble = (short)(block[element+1]&0xFF);
                block[element + 1] = (byte) (((byte)((nibbleScramble >> 0x01) | (nibbleScramble << 0x07)&0xFF) ) -
                        sbox[((key[element]&0xFF) +  (block[element]&0xFF) + cycle) & 0xFF ]);
            }
        }
        
    }
    
    // Decrypt 8 byte block
    protected static void decryptBlock(byte[] key, short[] sbox, byte[] block) {
        int cycle = 0;
        int position = 0;
        int element = 0;
        
        short lastIndex = 0;
        
        assert(sbox.length >= sboxSize);
        assert(block.length >= blockSize);
        
        for (cycle = rounds; cycle > 0; cycle--) { // While cycles remaining
            position = 0; // Position starts at first index of key/input
            
            lastIndex = (short)(blockSize - 1);
            
            /*
             * Process input left-to-right (feed back last element until 1st element)
             */ 
            for (; position < lastIndex; position++) { // Go to last index and work forward
                // Scramble current element with previous
                block[position + 1] = (byte) (((byte)((block[position+1]&0xFF) + sbox[  (byte)((key[position]&0xFF) + (block[position]&0xFF) + cycle) & 0xFF] ) & 0xFF) 
                        << 0x01 | ((byte)((block[position+1]&0xFF) + sbox[  (byte)((key[position]&0xFF) + (block[position]&0xFF) + cycle) & 0xFF] ) & 0xFF)
                        >> 0x07);
            }
            
            // Scramble 1st element with last element  
             block[0] = (byte) (((((byte)((block[0]&0xFF) + sbox[(  (byte)((key[position]&0xFF) + (block[position]&0xFF) + cycle)) & 0xFF ] ) ) &0xFF) 
                            << 0x01) | ((((byte)((block[0]&0xFF) + sbox[(  (byte)((key[position]&0xFF) + (block[position]&0xFF) + cycle)) & 0xFF ] ) ) &0xFF) 
                            >> 0x07));
                    
            
        }
        
    }
    
    // Get unsigned integer from byte array at index
    private static int readWord(byte[] source,int index)
    {
        return ((source[index++] & 0xFF) << 24) | ((source[index++] & 0xFF) << 16)
            | ((source[index++] & 0xFF) << 8) | (source[index] & 0xFF);
    }
}
