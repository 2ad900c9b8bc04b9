package sip;

/**
 * One value of a header field. Values are cloned when a message is copied.
 */
public interface HeaderValue extends Cloneable {

    Object clone();
}
