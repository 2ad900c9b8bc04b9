package sip.core2;

/**
 * Names of the terminal's registration state for logs; 1 is registered.
 */
public final class RegistrationState {

    private RegistrationState() {
    }

    public static String getName(int state) {
        switch (state) {
        case 1:
            return "REGISTERED";
        }
        return "<UNKNOWN(" + state + ")>";
    }
}
