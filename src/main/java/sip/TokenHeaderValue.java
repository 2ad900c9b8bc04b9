package sip;

/**
 * A single token value, e.g. Privacy.
 */
public class TokenHeaderValue extends Header2 {

    private String token;

    public TokenHeaderValue(String token) {
        this.token = token.trim();
    }

    @Override
    public String toString() {
        return token;
    }
}
