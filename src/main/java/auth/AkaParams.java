/*
 * Carries the AKA result in one of two shapes: fromKeys builds a type 1 value with CK, IK and
 * RAND, and fromAuts builds a type 2 value with only AUTS set. Accessors return the stored arrays,
 * and fields of the other shape stay null.
 */
package auth;

/**
 * AKA authentication parameters: keys and random challenge on success (type 1),
 * AUTS on resynchronisation (type 2).
 */
public class AkaParams extends AuthAlgorithm {
    private byte[] sessionKey;
    private byte[] integrityKey;
    private byte[] randomChallenge;
    /**
     * Set only by fromAuts; null in type 1 values.
     */
    private byte[] auts;

    public AkaParams(int type) {
        super(type);
    }

    public static AkaParams fromKeys(byte[] ck, byte[] ik, byte[] rand) {
        AkaParams params = new AkaParams(1);
        params.sessionKey = ck;
        params.integrityKey = ik;
        params.randomChallenge = rand;
        return params;
    }

    public static AkaParams fromAuts(byte[] auts) {
        AkaParams params = new AkaParams(2);
        params.auts = auts;
        return params;
    }

    /** AUTS */
    public byte[] getAuts() {
        return auts;
    }

    /** IK */
    public byte[] getIntegrityKey() {
        return integrityKey;
    }

    /** RAND */
    public byte[] getRandomChallenge() {
        return randomChallenge;
    }

    /** CK */
    public byte[] getSessionKey() {
        return sessionKey;
    }

}
