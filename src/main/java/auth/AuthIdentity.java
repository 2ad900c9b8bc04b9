package auth;

/**
 * Authentication parameters holding a single value.<br>
 */
public class AuthIdentity extends AuthAlgorithm {

    private String value;

    public AuthIdentity(String value) {
        // Type 0, which computeMd5HA1 does not handle.
        super(0);
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
