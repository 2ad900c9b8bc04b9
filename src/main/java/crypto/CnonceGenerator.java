package crypto;

import java.security.SecureRandom;

/**
 * Client nonces and other one-time random strings: 32 hex digits.
 */
public class CnonceGenerator {

    private static final SecureRandom RANDOM = new SecureRandom();

    private CnonceGenerator() {
    }

    public static String generate() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder(32);
        for (byte x : b) {
            sb.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
        }
        return sb.toString();
    }
}
