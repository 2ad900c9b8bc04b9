package sip.core2;

/**
 * The role of the local user agent in a dialog or a session refresh: 1 the client (UAC), 2 the
 * server (UAS), 0 not decided yet.
 */
public final class UaMode {

    private UaMode() {
    }

    public static String describe(int mode) {
        switch (mode) {
        case 0:
            return "NONE";
        case 1:
            return "UAC";
        case 2:
            return "UAS";
        }
        return "<UNKNOWN(" + mode + ")>";
    }
}
