/*
 * Holds two layout resource ids, which the static initializer assigns once, the first time the
 * class is used.
 */
package app.notification;

public final class LayoutIds {
    public static final int layoutItem;
    public static final int layoutMain;

    static {
        layoutItem = 2131492903;
        layoutMain = 2131492892;
    }
}
