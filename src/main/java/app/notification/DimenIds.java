/*
 * Holds one dimension resource id, which the static initializer assigns once, the first time the
 * class is used.
 */
package app.notification;

public final class DimenIds {
    public static final int dimenPadding;

    static {
        dimenPadding = 2131623936;
    }
}
