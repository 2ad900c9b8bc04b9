/*
 * Declares accessors for a label, a string value and an Integer count.
 */
package app.auth;

public interface AuthInfoProvider {
    String getLabel();

    String getValue();

    Integer getCount();
}
