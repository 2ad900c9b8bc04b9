package jp.co.obbetec.mb050chatmodule.chat.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;

import com.garrebex.voip.android.com050plus.R;

/**
 * Inflates the chat layouts. The skinnable parts are named by theme attributes (ChatAttrs): the
 * screen's theme may point them at other layouts, else the default chat skin applies.
 */
public class LayoutInflaterHelper {
    private final Context context;

    private LayoutInflaterHelper(Context context) {
        this.context = context;
    }

    public static LayoutInflaterHelper getInstance(Context context) {
        return new LayoutInflaterHelper(context);
    }

    public static LayoutInflaterHelper from(Context context) {
        return new LayoutInflaterHelper(context);
    }

    /**
     * @param attr a ChatAttrs attribute
     * @return the layout the attribute names
     */
    public int resolveLayout(int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true) && value.resourceId != 0) {
            return value.resourceId;
        }
        TypedArray skin = context.obtainStyledAttributes(R.style.chat_skin, new int[] { attr });
        try {
            return skin.getResourceId(0, 0);
        } finally {
            skin.recycle();
        }
    }

    /**
     * @param ratio screen height divided by width, in whole numbers
     * @return the background for that screen shape: tall screens (2 and more) get their own
     */
    public int getBackgroundResource(int ratio) {
        return ratio >= 2 ? R.drawable.chat_bg_tall : R.drawable.chat_bg;
    }

    public View inflate(int layoutId) {
        return LayoutInflater.from(context).inflate(layoutId, null);
    }

    /**
     * The inflated screen layout.
     */
    public View getLayout(int layoutId) {
        return inflate(layoutId);
    }
}
