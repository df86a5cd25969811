package com.att.uve;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts log text with AES.
 */
final class AesEncryptor {
    private Cipher encryptor; // AES/CBC cipher used to encrypt log text
    private Cipher keyWrapper;
    private SecretKey encryptKey; // key used by the encryptor
    private SecretKey wrappingKey;
    private IvParameterSpec iv; // initialization vector used for ciphering

    public byte[] sessionKey; // the session key as stored for the log

    /**
     * Default key used to wrap and unwrap session keys.
     */
    static byte[] defaultKey = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

    /**
     * Creates a new encryptor for the given key. The key, or the key decrypted with {@link #defaultKey}, is stored in
     * {@link #sessionKey}.
     * 
     * @param initialKey
     *            the predetermined key for encrypting log items
     * @param wrapped
     *            true to store the key decrypted with the default key in {@link #sessionKey}, false to store it as given
     */
    public AesEncryptor(byte[] initialKey, boolean wrapped) throws InvalidKeyException, IllegalBlockSizeException,
            BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
        if (wrapped) { // decrypt the given key with the default key
            CipherHolder ch = new CipherHolder();
            ch.cipher = Cipher.getInstance("AES");
            ch.key = new SecretKeySpec(AesEncryptor.defaultKey, "AES");
            ch.cipher.init(Cipher.DECRYPT_MODE, ch.key);
            sessionKey = ch.cipher.doFinal(initialKey);
        } else { // keep the key as given
            sessionKey = initialKey;
        }
        // the given key itself drives the session stream
        encryptKey = new SecretKeySpec(initialKey, "AES");
        encryptor = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
    }

    /**
     * Creates an empty encryptor.
     */
    public AesEncryptor() {
    }

    /**
     * Encrypts an arbitrary block of text. Must be used when the IV has changed
     * 
     * @param text
     *            The text to encrypt
     * @param inIV
     *            the initialization vector
     * @throws IllegalStateException
     *             if {@link Cipher} is called in an improper manner
     */
    public final byte[] encryptWithIv(String text, byte[] inIV) throws UnsupportedEncodingException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException,
            ShortBufferException {
        iv = new IvParameterSpec(inIV);
        encryptor.init(Cipher.ENCRYPT_MODE, encryptKey, iv);
        return encryptText(text);
    }

    /**
     * Cipher.doFinal(). Finishes the encryption of the current buffer.
     * 
     * @return ciphered version of message
     * @throws IllegalStateException
     *             Cipher called in improper manner
     */
    public final byte[] doFinal() throws IllegalBlockSizeException, ShortBufferException, BadPaddingException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException {
        encryptor.doFinal(buffer, updatedLength);
        return buffer;
    }

    private byte[] buffer;
    private int updatedLength; // number of bytes stored by the last update
    private int padLength; // the number of trailing zero bytes in the buffer

    /**
     * Encrypts an arbitrary block of text when the IV has not changed
     * 
     * @param text
     *            text to encrypt
     * @throws IllegalStateException
     *             if {@link Cipher} is called in an improper manner
     */
    public final byte[] encryptText(final String text) throws UnsupportedEncodingException, ShortBufferException,
            InvalidKeyException, InvalidAlgorithmParameterException {

        byte[] utf8Bytes = text.getBytes("UTF-8");
        buffer = new byte[encryptor.getOutputSize(utf8Bytes.length)];
        updatedLength = encryptor.update(utf8Bytes, 0, utf8Bytes.length, buffer, 0);
        padLength = 0; // counts trailing zero bytes

        // count total number of trailing zero bytes
        if (buffer.length != 0) {
            int i = buffer.length - 1;
            while (i > 0) {
                if (buffer[i] == (byte) 0) {
                    padLength++;
                } else {
                    break;
                }
                i--;
            }
        }
        // clamp the pad length to 16 or 32 bytes
        if (padLength > 16 && padLength < 32) {
            padLength = 16;
        } else if (padLength > 32) {
            padLength = 32;
        }

        // publish the pad length
        SessionCipherStream.tagLength = padLength;
        return buffer;
    }

    /**
     * Encrypts {@link #sessionKey} with the default key.
     * 
     * @return an encrypted version of the key
     */
    public final byte[] wrapKey() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException {
        keyWrapper = Cipher.getInstance("AES");
        wrappingKey = new SecretKeySpec(AesEncryptor.defaultKey, "AES");
        keyWrapper.init(Cipher.ENCRYPT_MODE, wrappingKey);
        return keyWrapper.doFinal(sessionKey);
    }

    /**
     * Container for a {@link Cipher} and {@link SecretKey}
     */
    final class CipherHolder {
        /**
         * The {@link Cipher} for the holder
         */
        Cipher cipher;
        /**
         * The {@link SecretKey} for the holder
         */
        SecretKey key;
    }
}
