/*
 * ImageView that lays out as a square, sized to its own measured width.
 */
package jp.co.obbetec.mb050chatmodule.chat.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MblAutoResizeSquareImageView extends ImageView {
    public MblAutoResizeSquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MblAutoResizeSquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Replaces the measured height with the width, e.g. 200×120 becomes 200×200, whatever the
        // height spec.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
