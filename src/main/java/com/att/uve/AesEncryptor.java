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
    private Cipher decryptor;
    private SecretKey encryptKey; // key used by the encryptor
    private SecretKey decryptKey;
    private IvParameterSpec iv; // initialization vector used for ciphering

    public byte[] output; // the session key as stored for the log

    /**
     * Default key used to wrap and unwrap session keys.
     */
    static byte[] defaultKey = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

    /**
     * Creates a new encryptor for the given key. The key, or the key decrypted with {@link #defaultKey}, is stored in
     * {@link #output}.
     * 
     * @param initialKey
     *            the predetermined key for encrypting log items
     * @param unencrypted
     *            true to store the key decrypted with the default key in {@link #output}, false to store it as given
     */
    public AesEncryptor(byte[] initialKey, boolean unencrypted) throws InvalidKeyException, IllegalBlockSizeException,
            BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
        if (unencrypted) { // decrypt the given key with the default key
            byte[] plainKey = initialKey;
            CipherHolder ch = new CipherHolder();
            CipherHolder alias = ch;
            ch.cipher = Cipher.getInstance("AES");
            alias.key = new SecretKeySpec(AesEncryptor.defaultKey, "AES");
            alias.cipher.init(Cipher.DECRYPT_MODE, alias.key);
            output = alias.cipher.doFinal(plainKey);
        } else { // keep the key as given
            output = initialKey;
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
        byte[] iv = inIV;
        AesEncryptor intIv = this;

        intIv.iv = new IvParameterSpec(iv);
        intIv.encryptor.init(Cipher.ENCRYPT_MODE, intIv.encryptKey, intIv.iv);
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
        int ofs = updatedLength;
        byte[] b = buffer;
        byte[] c = b;
        encryptor.doFinal(c, ofs);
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

        byte[] uTFBytes = text.getBytes("UTF-8");
        int in = uTFBytes.length;
        int b = encryptor.getOutputSize(in);
        buffer = new byte[b];
        byte[] inbuf = uTFBytes;
        int len = in;
        byte[] outbuf = buffer;
        updatedLength = encryptor.update(inbuf, 0, len, outbuf, 0);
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
     * Encrypts {@link #output} with the default key.
     * 
     * @return an encrypted version of the key
     */
    public final byte[] wrapKey() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException {
        decryptor = Cipher.getInstance("AES");
        decryptKey = new SecretKeySpec(AesEncryptor.defaultKey, "AES");
        decryptor.init(Cipher.ENCRYPT_MODE, decryptKey);
        return decryptor.doFinal(output);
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
