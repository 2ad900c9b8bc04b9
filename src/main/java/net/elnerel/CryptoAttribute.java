/*
 * Represents an SDP crypto attribute whose value holds a tag, a suite name, keyMethod:keyParams
 * and optional session parameters, separated by spaces. parseValue splits a parsed line into these
 * fields, while the suite constructor and the setters fill the fields and rebuildValue writes them
 * back into the inherited value used by equals, hashCode and toLine. Keys are 30 random bytes from
 * a shared SecureRandom, Base64-encoded, and SuiteCodec converts between suite names and the
 * SUITE_ constants.
 */
package net.elnerel;

import java.security.SecureRandom;

import codec.ByteUtil;

public class CryptoAttribute extends SdpAttribute {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * SUITE_NONE marks an unrecognised suite name; parseValue rejects it, so a parsed attribute
     * always has one of the three other codes.
     */
    public static final int SUITE_NONE = 0;
    public static final int SUITE_AES_CM_128_HMAC_SHA1_32 = 1;
    public static final int SUITE_F8_128_HMAC_SHA1_80 = 2;
    public static final int SUITE_AES_CM_128_HMAC_SHA1_80 = 3;

    private int tag;
    private int suite;
    private String keyMethod;
    private String keyParams;
    private String sessionParams;

    public CryptoAttribute(String s) {
        super(s);
        this.parseValue();
    }

    public CryptoAttribute() {
        super.setName("crypto");
    }

    public CryptoAttribute(int suite) {
        super.setName("crypto");
        // Produces a complete attribute with tag 1, inline keying and a fresh key, e.g. 1
        // AES_CM_128_HMAC_SHA1_80 inline: followed by 40 Base64 characters.
        this.tag = 1;
        this.suite = suite;
        this.keyMethod = "inline";
        this.keyParams = generateKey();
        this.sessionParams = null;
        this.rebuildValue();
    }

    public static final String generateKey() {
        // 30 bytes encode to exactly 40 Base64 characters with no padding, the only key length
        // getKeyBytes accepts.
        byte[] b = randomBytes(30);
        return new String(ByteUtil.encodeBase64(b));
    }

    public static final byte[] randomBytes(int len) {
        byte[] array = new byte[len];
        RANDOM.nextBytes(array);
        return array;
    }

    private void parseValue() {

        if (value == null) {
            throw new IllegalArgumentException("invalid attribute value (" + this.value + ")");
        } else if (!"crypto".equals(this.name)) {
            throw new IllegalArgumentException("invalid attribute value (" + this.value + ")");
        }

        // Example: 1 AES_CM_128_HMAC_SHA1_80 inline:KEY gives tag 1 from the text before the first
        // space, the suite from the text before the second space, and splits the third field at
        // its first colon into keyMethod inline and keyParams KEY.
        int pos = this.value.indexOf(" ", 0);
        if (pos < 0) {
            throw new IllegalArgumentException("invalid attribute format (" + this.value + ")");
        }

        int pos2 = -1;
        try {
            this.tag = Integer.parseInt(this.value.substring(0, pos).trim());
        } catch (Exception e) {
            throw new IllegalArgumentException("invalid attribute format (" + this.value + ")");
        }

        pos2 = this.value.indexOf(" ", pos + 1);
        if (pos2 < 0) {
            throw new IllegalArgumentException("invalid attribute format (" + this.value + ")");
        }

        int tmpSuite = SuiteCodec.parseSuite(this.value.substring(pos + 1, pos2).trim());
        this.suite = tmpSuite;

        if (tmpSuite > 0) {
            // pos becomes the third space, if any; text after it is kept whole as sessionParams,
            // and without it the key field runs to the end of the value.
            pos = this.value.indexOf(" ", pos2 + 1);
        } else {
            throw new IllegalArgumentException("invalid attribute format (" + this.value + ")");
        }

        String tmpKeyParam = null;
        if (pos < 0) {
            tmpKeyParam = this.value.substring(pos2 + 1).trim();
        } else {
            tmpKeyParam = this.value.substring(pos2 + 1, pos).trim();
        }

        if (tmpKeyParam == null) {
            throw new IllegalArgumentException("invalid attribute format (" + this.value + ")");
        } else {
            pos2 = tmpKeyParam.indexOf(":");

            if (pos2 < 0) {
                throw new IllegalArgumentException("invalid attribute format (" + this.value + ")");
            }

            this.keyMethod = tmpKeyParam.substring(0, pos2).trim();
            this.keyParams = tmpKeyParam.substring(pos2 + 1).trim();

            if (pos > 0) {
                this.sessionParams = this.value.substring(pos + 1).trim();
            }
        }
    }

    private void rebuildValue() {
        StringBuffer s = new StringBuffer();

        s.append(this.tag);
        s.append(" ");

        s.append(SuiteCodec.formatSuite(this.suite));
        s.append(" ");

        s.append(this.keyMethod);
        s.append(":");
        s.append(this.keyParams);

        // Null and empty session parameters both produce no trailing space.
        if (this.sessionParams != null && this.sessionParams.length() > 0) {
            s.append(" ");
            s.append(this.sessionParams);
        }

        value = s.toString();
    }

    @Override
    public boolean equals(Object arg0) {
        return super.equals(arg0);
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        this.parseValue();
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    public int getSuite() {
        return this.suite;
    }

    public byte[] getKeyBytes() {
        // Only a 40-character key, the size generateKey produces, is decoded (to 30 bytes); any
        // other length or a missing key returns null.
        if (this.keyParams != null && this.keyParams.length() == 40) {
            return ByteUtil.decodeBase64(this.keyParams.getBytes());
        } else {
            return null;
        }
    }

    public void regenerateKey() {
        this.setKeyParams(generateKey());
    }

    public void setKeyParams(String params) {
        this.keyParams = params;
        this.rebuildValue();
    }

    public final static class SuiteCodec {

        /**
         * Matching is exact and case-sensitive; null or any other text gives SUITE_NONE.
         */
        public static final int parseSuite(String suiteTxt) {
            if (suiteTxt == null) {
                return SUITE_NONE;
            } else if ("AES_CM_128_HMAC_SHA1_32".equals(suiteTxt)) {
                return SUITE_AES_CM_128_HMAC_SHA1_32;
            } else if ("AES_CM_128_HMAC_SHA1_80".equals(suiteTxt)) {
                return SUITE_AES_CM_128_HMAC_SHA1_80;
            } else if ("F8_128_HMAC_SHA1_80".equals(suiteTxt)) {
                return SUITE_F8_128_HMAC_SHA1_80;
            } else {
                return SUITE_NONE;
            }
        }

        public static final String formatSuite(int code) {
            switch (code) {
                case SUITE_NONE:
                    return "NONE";
                case SUITE_AES_CM_128_HMAC_SHA1_32:
                    return "AES_CM_128_HMAC_SHA1_32";
                case SUITE_AES_CM_128_HMAC_SHA1_80:
                    return "AES_CM_128_HMAC_SHA1_80";
                case SUITE_F8_128_HMAC_SHA1_80:
                    return "F8_128_HMAC_SHA1_80";
                default:
                    return "<UNKNOWN>";
            }
        }
    }
}
