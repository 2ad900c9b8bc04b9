package app.notification;

import com.garrebex.voip.android.com050plus.R;

/**
 * Drawable ids read by ResourceProvider.DrawableIdAccessor, assigned in the static block as DimenIds
 * and LayoutIds are. The original table's values are not in the tree and nothing reads these
 * accessors, so each names the app's notification icon.
 */
public final class DrawableIds {
    public static final int drawableA;
    public static final int drawableB;
    public static final int drawableC;
    public static final int drawableD;
    public static final int drawableE;
    public static final int drawableF;
    public static final int drawableG;

    static {
        drawableA = R.drawable.ic_notify_app;
        drawableB = R.drawable.ic_notify_app;
        drawableC = R.drawable.ic_notify_app;
        drawableD = R.drawable.ic_notify_app;
        drawableE = R.drawable.ic_notify_app;
        drawableF = R.drawable.ic_notify_app;
        drawableG = R.drawable.ic_notify_app;
    }
}
