package com.att.uve;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/**
 * The Codec provides the encrypting and decrypting mechanisms. It gets initialized with the Key Variant, which selects
 * the cipher seeds.
 */
class Codec {
    private static short[] sbox = new short[256];
    private byte[] key;
    private byte[] uuid;
    private byte[] ipAddress;
    private BlockCipher cipher;

    private long checksum;

    private static int blockSize = 8;

    // seed values for the cipher, chosen by the key variant
    private long seed1, seed2, seed3;

    static {
        // Substitution table used by the block cipher.
        sbox[0] = 48;
        sbox[1] = 179;
        sbox[2] = 102;
        sbox[3] = 100;
        sbox[5] = 1;
        sbox[8] = 18;
        sbox[9] = 112;
        sbox[10] = 89;
        sbox[11] = 255;
        sbox[12] = 158;
        sbox[13] = 237;
        sbox[14] = 151;
        sbox[15] = 7;
        sbox[16] = 201;
        sbox[17] = 249;
        sbox[18] = 254;
        sbox[19] = 152;
        sbox[20] = 232;
        sbox[21] = 21;
        sbox[22] = 90;
        sbox[23] = 96;
        sbox[24] = 183;
        sbox[25] = 210;
        sbox[26] = 187;
        sbox[27] = 12;
        sbox[28] = 165;
        sbox[29] = 236;
        sbox[30] = 200;
        sbox[31] = 135;
        sbox[32] = 8;
        sbox[33] = 226;
        sbox[34] = 155;
        sbox[35] = 239;
        sbox[36] = 93;
        sbox[37] = 110;
        sbox[38] = 121;
        sbox[39] = 35;
        sbox[40] = 135;
        sbox[41] = 95;
        sbox[42] = 239;
        sbox[43] = 165;
        sbox[44] = 170;
        sbox[45] = 47;
        sbox[46] = 156;
        sbox[47] = 99;
        sbox[48] = 135;
        sbox[49] = 43;
        sbox[50] = 119;
        sbox[51] = 196;
        sbox[52] = 126;
        sbox[53] = 199;
        sbox[54] = 226;
        sbox[55] = 134;
        sbox[56] = 160;
        sbox[57] = 190;
        sbox[58] = 53;
        sbox[59] = 136;
        sbox[60] = 23;
        sbox[61] = 49;
        sbox[62] = 195;
        sbox[63] = 211;
        sbox[64] = 186;
        sbox[65] = 140;
        sbox[66] = 88;
        sbox[67] = 146;
        sbox[68] = 104;
        sbox[69] = 218;
        sbox[70] = 249;
        sbox[71] = 178;
        sbox[72] = 149;
        sbox[73] = 135;
        sbox[74] = 211;
        sbox[75] = 11;
        sbox[76] = 107;
        sbox[77] = 131;
        sbox[78] = 155;
        sbox[79] = 175;
        sbox[80] = 143;
        sbox[81] = 125;
        sbox[82] = 17;
        sbox[83] = 111;
        sbox[84] = 201;
        sbox[85] = 149;
        sbox[86] = 13;
        sbox[87] = 177;
        sbox[88] = 91;
        sbox[89] = 125;
        sbox[90] = 187;
        sbox[91] = 104;
        sbox[92] = 239;
        sbox[93] = 94;
        sbox[94] = 243;
        sbox[95] = 124;
        sbox[96] = 33;
        sbox[97] = 46;
        sbox[98] = 36;
        sbox[99] = 214;
        sbox[101] = 130;
        sbox[102] = 55;
        sbox[103] = 72;
        sbox[104] = 45;
        sbox[105] = 55;
        sbox[106] = 4;
        sbox[107] = 183;
        sbox[108] = 39;
        sbox[109] = 250;
        sbox[110] = 120;
        sbox[111] = 97;
        sbox[112] = 225;
        sbox[113] = 13;
        sbox[114] = 214;
        sbox[115] = 113;
        sbox[116] = 216;
        sbox[117] = 229;
        sbox[118] = 12;
        sbox[119] = 3;
        sbox[120] = 52;
        sbox[121] = 251;
        sbox[122] = 164;
        sbox[123] = 33;
        sbox[124] = 113;
        sbox[125] = 117;
        sbox[126] = 57;
        sbox[127] = 67;
        sbox[128] = 85;
        sbox[129] = 249;
        sbox[130] = 41;
        sbox[131] = 10;
        sbox[132] = 4;
        sbox[133] = 173;
        sbox[134] = 70;
        sbox[135] = 31;
        sbox[136] = 20;
        sbox[137] = 159;
        sbox[138] = 110;
        sbox[139] = 84;
        sbox[140] = 199;
        sbox[141] = 141;
        sbox[142] = 16;
        sbox[143] = 224;
        sbox[144] = 176;
        sbox[145] = 250;
        sbox[146] = 136;
        sbox[148] = 72;
        sbox[149] = 35;
        sbox[150] = 85;
        sbox[151] = 210;
        sbox[152] = 117;
        sbox[153] = 15;
        sbox[154] = 121;
        sbox[155] = 36;
        sbox[156] = 129;
        sbox[157] = 131;
        sbox[158] = 86;
        sbox[159] = 76;
        sbox[160] = 46;
        sbox[161] = 243;
        sbox[162] = 53;
        sbox[163] = 161;
        sbox[164] = 133;
        sbox[165] = 204;
        sbox[166] = 3;
        sbox[167] = 164;
        sbox[168] = 118;
        sbox[169] = 42;
        sbox[170] = 235;
        sbox[171] = 222;
        sbox[172] = 70;
        sbox[173] = 250;
        sbox[174] = 25;
        sbox[175] = 153;
        sbox[176] = 81;
        sbox[177] = 162;
        sbox[178] = 180;
        sbox[179] = 158;
        sbox[180] = 162;
        sbox[181] = 32;
        sbox[182] = 41;
        sbox[183] = 158;
        sbox[184] = 173;
        sbox[185] = 210;
        sbox[186] = 106;
        sbox[187] = 32;
        sbox[188] = 40;
        sbox[189] = 71;
        sbox[190] = 109;
        sbox[191] = 112;
        sbox[192] = 4;
        sbox[193] = 104;
        sbox[194] = 187;
        sbox[195] = 200;
        sbox[196] = 136;
        sbox[197] = 41;
        sbox[198] = 81;
        sbox[199] = 210;
        sbox[200] = 82;
        sbox[201] = 139;
        sbox[202] = 197;
        sbox[203] = 64;
        sbox[204] = 115;
        sbox[205] = 222;
        sbox[206] = 216;
        sbox[207] = 87;
        sbox[208] = 191;
        sbox[209] = 174;
        sbox[210] = 174;
        sbox[211] = 150;
        sbox[212] = 238;
        sbox[213] = 10;
        sbox[214] = 40;
        sbox[215] = 119;
        sbox[216] = 13;
        sbox[217] = 118;
        sbox[218] = 244;
        sbox[219] = 82;
        sbox[220] = 250;
        sbox[221] = 152;
        sbox[222] = 68;
        sbox[223] = 112;
        sbox[224] = 250;
        sbox[225] = 17;
        sbox[226] = 50;
        sbox[227] = 198;
        sbox[228] = 77;
        sbox[229] = 254;
        sbox[230] = 252;
        sbox[231] = 59;
        sbox[232] = 69;
        sbox[233] = 120;
        sbox[234] = 89;
        sbox[235] = 28;
        sbox[236] = 109;
        sbox[237] = 58;
        sbox[238] = 136;
        sbox[239] = 82;
        sbox[240] = 26;
        sbox[241] = 66;
        sbox[242] = 129;
        sbox[243] = 13;
        sbox[244] = 232;
        sbox[245] = 103;
        sbox[246] = 175;
        sbox[247] = 5;
        sbox[248] = 20;
        sbox[249] = 192;
        sbox[250] = 7;
        sbox[251] = 194;
        sbox[252] = 233;
        sbox[253] = 128;
        sbox[254] = 173;
        sbox[255] = 33;
    }

    /**
     * Initialize keys in the Codec.
     *
     * @param theUuid UUID string, parsed into the UUID bytes.
     * @param accountNumber hex string, parsed into the key bytes.
     * @param ip IP address of the set-top box in dotted form.
     * @param variant the key variant that selects the cipher seeds. Unknown variants use the base seeds.
     */
    public Codec(final String theUuid, final String accountNumber, final String ip,
            final SetTopBox.KeyVariant variant) {
        uuid = parseUuid(theUuid);
        key = hexToBytes(accountNumber);
        ipAddress = parseAddress(ip);

        cipher = new BlockCipher();


        UveLog.logDebug("Codec", "Using Key: " + variant.toString());
        switch (variant) {
            case Base:
                seed1 = 1206402005L;
                seed2 = 2418584567L;
                seed3 = 3864493069L;
                break;
            case Custom:
                seed1 = 1921797534L;
                seed2 = 4268796276L;
                seed3 = 2888807159L;
                break;
            case Custom_2:
                seed1 = 4243373821L;
                seed2 = 1905050058L;
                seed3 = 4011175815L;
                break;
            case Custom_3:
                seed1 = 363825052L;
                seed2 = 3244224858L;
                seed3 = 3557216127L;
                break;
            case Custom_4:
                seed1 = 3033619617L;
                seed2 = 3071341017L;
                seed3 = 3787255725L;
                break;
            default:
                seed1 = 1206402005L;
                seed2 = 2418584567L;
                seed3 = 3864493069L;
                break;
        }
        checksum =
                cipher.processWords(key, sbox, (seed1 | 0x0001L), (seed2 | 0x0001L), (seed3 | 0x0001L), uuid,
                        uuid.length);
    }

    private static int parseHexInto(final byte[] into, int outIdx, final String hex) {
        for (int i = 0; i < hex.length(); i += 2) {
            into[outIdx++] =
                    (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return outIdx;
    }

    private static int parseHexReversed(final byte[] into, int outIdx, final String hex) {
        for (int i = hex.length() - 1; i > 0; i -= 2) {
            into[outIdx++] =
                    (byte) ((Character.digit(hex.charAt(i - 1), 16) << 4) + Character.digit(hex.charAt(i), 16));
        }
        return outIdx;
    }

    private static byte[] hexToBytes(final String str) {
        char[] hexChars = str.toCharArray();
        byte[] bytes = new byte[hexChars.length / 2];
        for (int i = 0; i < bytes.length; i++) {
            int val = Character.digit(hexChars[i << 1], 16) << 4 | Character.digit(hexChars[(i << 1) + 1], 16);
            bytes[i] = val > 0x7F ? (byte) (val - 0x100) : (byte) val;
        }
        return bytes;
    }

    private static String padHex(final String hex) {
        String s;
        if (hex.length() < 8) {
            StringBuilder sb = new StringBuilder(hex);
            for (int i = 0; i < (8 - hex.length()); i++) {
                sb.insert(i, 0);
            }
            s = sb.toString();
        } else {
            s = hex;
        }
        return s;
    }

    private static void writeInt(final int value, final byte[] out, final int offset) {
        out[offset + 3] = (byte) value;
        out[offset + 2] = (byte) (value >> 8);
        out[offset + 1] = (byte) (value >> 16);
        out[offset + 0] = (byte) (value >> 24);
    }

    protected static void writeLong(final long value, final byte[] out, int offset) {
        out[offset++] = (byte) (value >> 56);
        out[offset++] = (byte) (value >> 48);
        out[offset++] = (byte) (value >> 40);
        out[offset++] = (byte) (value >> 32);
        out[offset++] = (byte) (value >> 24);
        out[offset++] = (byte) (value >> 16);
        out[offset++] = (byte) (value >> 8);
        out[offset] = (byte) value;
    }

    /**
     * Decrypt the given buffer in place.
     *
     * @param buffer The encrypted buffer.
     * @return Decrypted UTF-8 string, or null if the buffer length is not a multiple of 8 or is less than 12.
     * @throws uveException if the buffer length is not valid for the cipher.
     * @throws UnsupportedEncodingException if UTF-8 is not supported.
     */
    public final String decrypt(final byte[] buffer) throws uveException, UnsupportedEncodingException {
        if ((buffer.length & (blockSize - 1)) != 0) {
            return null;
        }
        if (buffer.length < 12) {
            return null;
        }

        int len = buffer.length;

        if (((len <= 0) || (len > buffer.length) || ((len & (blockSize - 1)) != 0))) {
            throw (new uveException(ErrorMessage.appIssue, uveException.uveErrorCodes.uveInternalError));
        }

        assert ((len & (blockSize - 1)) == 0);
        cipher.encryptBlock(key, sbox, buffer, len);


        return new String(buffer, "UTF-8");
    }

    /**
     * Encrypt the given payload. The buffer holds the payload length, followed by the UTF-8 payload, padded to a
     * multiple of 8, with the checksum in the last 8 bytes.
     *
     * @param payload the string to encrypt.
     * @return the encrypted byte array, or null if the payload is null.
     * @throws UnsupportedEncodingException if UTF-8 is not supported.
     * @throws uveException if the buffer length is not valid for the cipher.
     */
    public final byte[] encrypt(final String payload) throws UnsupportedEncodingException, uveException {
        if (payload == null) {
            return null;
        }
        int idx = payload.getBytes("UTF8").length + 4 + 8;
        int len = (idx + 7) & (~(8 - 1));
        byte[] buffer = new byte[len];
        writeInt(payload.getBytes("UTF8").length, buffer, 0);
        writeLong(checksum, buffer, (buffer.length - 8));

        byte[] utf8Payload = payload.getBytes("UTF8");
        System.arraycopy(utf8Payload, 0, buffer, 4, utf8Payload.length);


        if (((len <= 0) || (len > buffer.length) || ((len & (blockSize - 1)) != 0))) {
            throw (new uveException(ErrorMessage.appIssue, uveException.uveErrorCodes.uveInternalError));
        }
        assert ((len & (blockSize - 1)) == 0);
        cipher.decryptBlock(key, sbox, buffer, len);
        return buffer;
    }

    /**
     * Create a token from the given time values, the IP address and the UUID.
     *
     * @param second The seconds value of the token.
     * @param millisecond The milliseconds value of the token.
     * @return upper-case hex token: the padded seconds, the padded milliseconds and the padded 64-bit cipher value.
     */
    public final String generateId(final int second, final int millisecond) {
        byte[] encryptedId = new byte[16];
        writeInt(second, encryptedId, 0);
        writeInt(millisecond, encryptedId, 4);
        System.arraycopy(ipAddress, 0, encryptedId, 8, 4);
        System.arraycopy(uuid, 0, encryptedId, 12, 4);

        long mac = BlockCipher.decryptWords(key, sbox, (seed1 | 0x0001L), (seed2 | 0x0001L), (seed3 | 0x0001L),
                encryptedId, encryptedId.length);

        String secondHex = Integer.toHexString(second);
        String msHex = Integer.toHexString(millisecond);
        String longMacHex = Long.toHexString(mac);

        secondHex = padHex(secondHex);
        msHex = padHex(msHex);

        if (longMacHex.length() < 16) {
            StringBuilder sb = new StringBuilder(longMacHex);
            for (int i = 0; i < (16 - longMacHex.length()); i++) {
                sb.insert(i, 0);
            }
            longMacHex = sb.toString();
        }
        return (secondHex + msHex + longMacHex).toUpperCase();
    }

    /**
     * Parse the IP address into an array from dotted octet in string format to byte array.
     *
     * @param s IP address in string format xxx.xxx.xxx.xxx.
     * @return byte array of the IP address, null if error encountered.
     */
    private static byte[] parseAddress(final String s) {
        byte[] result = new byte[4];
        StringTokenizer st = new StringTokenizer(s, ".");
        if (st.countTokens() != 4) {
            return null;
        }
        int i = 0;
        try {
            while (i < 4) {
                result[i++] = (byte) Integer.parseInt(st.nextToken());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return result;
    }

    /**
     * Parse the UUID into an array.
     *
     * @param theUuid UUID in string format to be transformed into a byte array.
     * @return UUID the byte array representation of the parsed string form.
     */
    private static byte[] parseUuid(final String theUuid) {

        byte[] result = new byte[16];
        int inOff = 0;
        int outOff = 0;
        String substr = theUuid.substring(inOff, inOff + 18);
        StringTokenizer firstGroups = new StringTokenizer(substr, "-");
        while (firstGroups.hasMoreTokens()) {
            String substring = firstGroups.nextToken();
            outOff = parseHexReversed(result, outOff, substring);
        }
        substr = theUuid.substring(inOff + 19);
        StringTokenizer lastGroups = new StringTokenizer(substr, "-");
        while (lastGroups.hasMoreTokens()) {
            String substring = lastGroups.nextToken();
            outOff = parseHexInto(result, outOff, substring);
        }
        return result;
    }

}
