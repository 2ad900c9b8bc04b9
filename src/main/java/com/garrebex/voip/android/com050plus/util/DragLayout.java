/*
 * A frame layout the user drags with a finger. Its touch listener adds each move of the raw screen
 * coordinates to a stored position, may clamp it, and lays the view out there. onLayout keeps that
 * position when the parent places the view elsewhere, and onSizeChanged supplies the width and
 * height that both paths use.
 */
package com.garrebex.voip.android.com050plus.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class DragLayout extends FrameLayout {
    /**
     * The left and top edges the view was last placed at. Both start at 0 and change only on drag
     * moves.
     */
    private int positionX;
    private int positionY;
    private int width;
    private int height;
    private int lastRawX;
    private int lastRawY;
    private int minX;
    private int minY;
    private int maxX;
    private int maxY;
    private int limitMargin = 0;
    private boolean limitEnabled = false;

    /**
     * ACTION_DOWN only records the start point through the shared update at the end. Each
     * ACTION_MOVE shifts the view by the raw delta since the last event: raw (100,200) then
     * (130,190) moves it by (+30,-10). Other actions return early, leaving the last point as it
     * was.
     */
    private OnTouchListener dragTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int rawX = (int) event.getRawX();
            int rawY = (int) event.getRawY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    positionX += (rawX - lastRawX);
                    positionY += (rawY - lastRawY);
                    // The clamp keeps at least limitMargin pixels inside the minX..maxX and
                    // minY..maxY range. The right or bottom edge may not go below min plus margin,
                    // and the left or top edge may not pass max minus margin.
                    if (limitEnabled) {
                        if (positionX < minX + limitMargin - width) positionX = minX + limitMargin - width;
                        if (positionY < minY + limitMargin - height) positionY = minY + limitMargin - height;
                        if (positionX > maxX - limitMargin) positionX = maxX - limitMargin;
                        if (positionY > maxY - limitMargin) positionY = maxY - limitMargin;
                    }
                    layout(positionX, positionY, positionX + width, positionY + height);
                    break;
                default:
                    return true;
            }
            lastRawX = rawX;
            lastRawY = rawY;
            return true;
        }
    };

    public DragLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnTouchListener(dragTouchListener);
    }

    public int getPositionX() {
        return positionX;
    }

    public int getPositionY() {
        return positionY;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The layout() call re-enters onLayout with l and t equal to the stored position, so the
        // second pass reaches the superclass and lays out the children.
        if (l != positionX || t != positionY) {
            layout(positionX, positionY, positionX + width, positionY + height);
        } else super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.width = w;
        this.height = h;
    }

    public void setOnPreTouchListener(OnPreTouchListener listener) {
    }

    public void setLimitMargin(int margin) {
        this.limitMargin = margin;
    }

    public interface OnPreTouchListener {
    }
}
