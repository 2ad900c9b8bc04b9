/*
 * Base for header values; clone is a shallow field copy, or null if unsupported.
 */
package sip;

public abstract class Header2 implements HeaderValue {

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
