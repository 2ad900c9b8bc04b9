package auth;

/**
 * Constants of the digest computations (RFC 2617: the parts of A1 and A2 are joined by ':').
 */
public interface AuthConstants {

    /** The ':' byte joining the parts of a digest input. */
    byte COLON = (byte) ':';
}
