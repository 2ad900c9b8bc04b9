package codec;

import java.util.Base64;

/**
 * Hex and Base64 text of byte arrays, the text itself given as ASCII bytes.
 */
public class ByteUtil {

    private ByteUtil() {
    }

    /**
     * Lower-case hex digits, two per byte.
     */
    public static byte[] encodeHex(byte[] data) {
        byte[] out = new byte[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[2 * i] = (byte) Character.forDigit((data[i] >> 4) & 0xf, 16);
            out[2 * i + 1] = (byte) Character.forDigit(data[i] & 0xf, 16);
        }
        return out;
    }

    /**
     * Reads pairs of hex digits of either case; a trailing odd digit is ignored.
     *
     * @throws IllegalArgumentException on a character that is not a hex digit
     */
    public static byte[] decodeHex(byte[] hex) {
        byte[] out = new byte[hex.length / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex[2 * i], 16);
            int lo = Character.digit(hex[2 * i + 1], 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not a hex digit at " + (2 * i));
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    public static byte[] encodeBase64(byte[] data) {
        return Base64.getEncoder().encode(data);
    }

    /**
     * @throws IllegalArgumentException when the text is not Base64
     */
    public static byte[] decodeBase64(byte[] text) {
        return Base64.getDecoder().decode(text);
    }
}
