/*
 * Base for comma separated authentication headers. Parsing always builds a comma list, whatever
 * separator is requested. toString drops the first character, which is the comma that
 * sip.ParameterList writes before each parameter.
 */
package sip;

/**
 * Abstract class for authentication headers (Proxy-Authenticate,
 * Proxy-Authorization, WWW-Authenticate) with comma separated parameters.
 */
public abstract class AuthHeader extends ParameterizedHeader {
    @Override
    protected sip.core.ParameterList createParameters(String str, String sep) {
        return new sip.ParameterList(str);
    }

    @Override
    public Object clone() {
        return (AuthHeader) super.clone();
    }

    protected void parseAuthParameters(String paramStr) {
        super.parseParameters(paramStr, ",");
    }

    @Override
    public String toString() {
        String s = super.toString();
        return s.length() != 0 ? s.substring(1) : s;
    }
}
