package sip.core2;

/**
 * Names of the framework states.
 */
public final class StateNames {

    private StateNames() {
    }

    public static String nameOf(int state) {
        switch (state) {
        case -1:
            return "UNDEFINED";
        case 0:
            return "STOPPED";
        case 1:
            return "STARTING_CORE";
        case 2:
            return "STARTING_ENABLERS";
        case 3:
            return "RUNNING";
        case 4:
            return "STOPPING_ENABLERS";
        case 5:
            return "STOPPING";
        case 6:
            return "RECOVERING_CORE";
        case 7:
            return "RECOVERING_ENABLERS";
        }
        return "<UNKNOWN(" + state + ")>";
    }
}
