package sip;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import sip.core.SipRequest;

/**
 * Via branch values, starting with the RFC 3261 magic cookie "z9hG4bK".
 */
public class BranchGenerator {

    private static final SecureRandom RANDOM = new SecureRandom();

    private BranchGenerator() {
    }

    /**
     * A random branch, or with stateless set a branch derived from the request's Call-ID, CSeq
     * and Request-URI, so the same request always gets the same branch.
     */
    public static String generate(SipRequest request, boolean stateless) {
        byte[] b;
        if (stateless) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                String text = request.getCallId() + "|" + request.getCseq() + "|" + request.getRequestUri();
                b = md.digest(text.getBytes("UTF-8"));
            } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        } else {
            b = new byte[12];
            RANDOM.nextBytes(b);
        }
        StringBuilder sb = new StringBuilder("z9hG4bK");
        for (byte x : b) {
            sb.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
        }
        return sb.toString();
    }
}
