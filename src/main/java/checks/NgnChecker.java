package checks;

/**
 * Whether the NGN registration module is part of this build. The app registers through its SIP
 * and IMS settings only; no NGN module is built in, so the NGN settings path stays off.
 */
public final class NgnChecker {

    private NgnChecker() {
    }

    public static boolean isEnabled() {
        return false;
    }
}
