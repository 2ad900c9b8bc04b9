package chatkit.sdk.base.view.impl.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * Lets go of the drawables and listeners of a closed screen, so its bitmaps can be freed.
 */
public final class ViewUnbinder {
    private ViewUnbinder() {
    }

    /**
     * @param rootId id of the screen's root view
     */
    public static void unbind(Activity activity, int rootId) {
        View root = activity.findViewById(rootId);
        if (root != null) {
            unbind(root);
        }
    }

    private static void unbind(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                unbind(group.getChildAt(i));
            }
            if (!(view instanceof AdapterView)) {
                group.removeAllViews();
            }
        }
    }
}
