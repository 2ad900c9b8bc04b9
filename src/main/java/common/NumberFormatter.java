package common;

/**
 * Numbers written in a radix with leading zeros, e.g. the nonce count nc=00000001.
 */
public class NumberFormatter {

    private NumberFormatter() {
    }

    /**
     * Lower-case digits, padded with zeros to at least width digits.
     */
    public static String toPaddedHex(long value, int radix, int width) {
        StringBuilder sb = new StringBuilder(Long.toString(value, radix));
        while (sb.length() < width) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }
}
