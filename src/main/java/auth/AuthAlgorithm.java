package auth;

/**
 * Base class of authentication parameters.<br>
 */
public abstract class AuthAlgorithm {

    /** parameter type */
    protected final int type;

    /**
     * Types in use are 0 for AuthIdentity, and 1 and 2 for AkaParams.
     */
    AuthAlgorithm(int algorithm) {
        this.type = algorithm;
    }

    /**
     * @return parameter type
     */
    public int getType() {
        return type;
    }
}
