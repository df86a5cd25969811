/*
 * Encrypts a sequence of text messages into one byte stream and rotates the cipher once more than
 * 345000 encrypted bytes have been produced. The session key is either freshly generated or read
 * from a stream that ends it with the 32-byte separator. encryptMessage writes each message's
 * ciphertext and, when the budget is passed, appends the cipher's final output and a rekey frame.
 * The byte counter, IV and cipher are shared between encryptMessage and rekey.
 */
package com.att.uve;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

final class SessionCipherStream {
    /**
     * Counts encrypted bytes, tags included, since the last rekey; a value of zero also means the
     * next message starts with the current IV.
     */
    private int bytesSinceRekey = 0;
    private byte[] key;
    private byte[] iv;
    /**
     * Thirty-one asterisks and a newline, 32 bytes in all; its first 16 bytes form startMarker and
     * its last 16 form endMarker.
     */
    public static byte[] separator = {
        '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*',
        '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*',
        '\n'
    };
    private byte[] startMarker;
    private byte[] endMarker;
    private Random random;
    public static int tagLength = 16;
    private AesEncryptor cipher;

    /**
     * Fresh session with a random 32-byte key; iv is filled with random bytes only by rekey.
     */
    SessionCipherStream() throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
        this.startMarker = new byte[16];
        this.endMarker = new byte[16];
        System.arraycopy(separator, 0, startMarker, 0, 16);
        System.arraycopy(separator, 16, endMarker, 0, 16);
      
        this.key = new byte[32];
        new SecureRandom().nextBytes(key);
        this.iv = new byte[16];
        this.random = new SecureRandom();
        this.cipher = new AesEncryptor(key, false);
    }

    SessionCipherStream(DataInputStream keyStorage) throws IOException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
        this.startMarker = new byte[16];
        this.endMarker = new byte[16];
        System.arraycopy(separator, 0, startMarker, 0, 16);
        System.arraycopy(separator, 16, endMarker, 0, 16);
      
        this.iv = new byte[16];
        this.random = new SecureRandom();
        this.key = new byte[16 * 3];
        this.key = readKeyBlock(keyStorage);
        // Exactly 48 bytes must come before the separator; any other amount, including a stream
        // that ends early, is rejected.
        if (this.key.length != 16 * 3) {
            throw new InvalidKeyException("Invalid key size");
        }
        this.cipher = new AesEncryptor(key, true);
        // From here on key holds the cipher's session key, which rekey reuses for each new
        // AesEncryptor.
        this.key = cipher.sessionKey.clone();
    }
    
    
    public final byte[] encryptMessage(String message) throws IOException, IllegalBlockSizeException, ShortBufferException, BadPaddingException,
        InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException {
        byte[] encrypted;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        if (bytesSinceRekey == 0) {
            encrypted = cipher.encryptWithIv(message, iv);
        }
        else {
            encrypted = cipher.encryptText(message);
        }

        bytesSinceRekey += encrypted.length;
        // Messages longer than 32 encrypted bytes lose their last tagLength bytes in the output,
        // but the counter still counts them; for example 100 encrypted bytes write 84 and add 100.
        if (encrypted.length > 32) {
            stream.write(encrypted, 0, encrypted.length - tagLength);
        }
        else {
            stream.write(encrypted, 0, encrypted.length);
        }
        // The old cipher's final bytes are written before the rekey frame, so a reader sees the
        // end of the old session before the separator and new IV.
        if (bytesSinceRekey > 345000) {
            byte[] endSession = cipher.doFinal();
            stream.write(endSession, 0, endSession.length);

            stream.write(rekey());
            bytesSinceRekey = 0;
        }
        return stream.toByteArray();
    }
    
    private byte[] readKeyBlock(InputStream stream) throws IOException {
        byte[] buffer = new byte[16];
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        int length;

        // Reads 16-byte blocks; a start-marker block directly followed by an end-marker block ends
        // the key, so 48 key bytes plus the separator return exactly 48 bytes.
        while ((length = readBlock(stream, buffer)) > 0)   {
            if (Arrays.equals(buffer, startMarker)) {
                readBlock(stream, buffer);
                if (Arrays.equals(buffer, endMarker)) {
                    return key.toByteArray();
                }
            }
            key.write(buffer, 0, length);
        }
        return key.toByteArray();
    }

    // Fills the buffer unless the stream ends first, as one read may return fewer bytes; -1 when none are left.
    private static int readBlock(InputStream stream, byte[] buffer) throws IOException {
        int length = 0;
        int read;
        while (length < buffer.length && (read = stream.read(buffer, length, buffer.length - length)) > 0) {
            length += read;
        }
        return length > 0 ? length : -1;
    }
    
    public final byte[] rekey() throws IOException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
        // Builds a 48-byte frame, the separator then the new IV, and restarts the cipher with the
        // same key; the next encryptMessage uses this IV because the counter is zero.
        random.nextBytes(iv);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(separator);
        stream.write(iv);
        bytesSinceRekey = 0;
        this.cipher = new AesEncryptor(key, false);
        return stream.toByteArray();
    }
    
    /**
     * Returns the current cipher's wrapped key and leaves the counter and IV unchanged.
     */
    public final byte[] finish() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
        return cipher.wrapKey();
    }
    
    
        
}
