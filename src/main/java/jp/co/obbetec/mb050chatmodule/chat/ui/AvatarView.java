/*
 * ImageView for a contact avatar that keeps a border background behind the image it shows and
 * falls back to a placeholder drawable when no bitmap is given.
 */
package jp.co.obbetec.mb050chatmodule.chat.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import chat.module.lib.core.ChatDrawables;

public final class AvatarView extends ImageView {
    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void applyBorder() {
        setBackgroundResource(ChatDrawables.anl_boder_avatar);
    }

    /**
     * Drops the cached drawing and the image shown.
     */
    public void clearAvatar() {
        destroyDrawingCache();
        setBackgroundDrawable(null);
        setImageBitmap(null);
        setImageDrawable(null);
    }

    /**
     * Goes through the overridden setImageResource, so the border is applied from construction.
     */
    private void setup() {
        setImageResource(ChatDrawables.anl_no_avatar);
        setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * A null bitmap shows the placeholder instead of an empty view.
     */
    public void setAvatar(Bitmap bitmap) {
        applyBorder();

        if (bitmap == null) {
            setImageDrawable(getResources().getDrawable(ChatDrawables.anl_no_avatar));
            return;
        }

        setImageBitmap(bitmap);
    }

    /**
     * Both setters re-apply the border after the image changes.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        applyBorder();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        applyBorder();
    }
}
