package util;

import java.security.SecureRandom;

/**
 * Random identifiers of SIP dialogs: Call-IDs and tags (RFC 3261 sections 8.1.1.4 and 19.3).
 */
public class HostUtils {

    private static final SecureRandom RANDOM = new SecureRandom();

    private HostUtils() {
    }

    /**
     * 32 random hex digits followed by "@host", or the digits alone when host is null.
     */
    public static String createCallId(String host) {
        String id = randomHex(16);
        return host == null ? id : id + "@" + host;
    }

    /**
     * The seed followed by 16 random hex digits.
     */
    public static String createTag(String seed) {
        return (seed == null ? "" : seed) + randomHex(8);
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder(bytes * 2);
        for (byte x : b) {
            sb.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
        }
        return sb.toString();
    }
}
