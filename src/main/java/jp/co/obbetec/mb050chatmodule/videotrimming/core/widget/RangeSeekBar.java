package jp.co.obbetec.mb050chatmodule.videotrimming.core.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs choosing a range in percent (0 to 100) of a video.
 */
public class RangeSeekBar extends View {
    public interface OnRangeSeekBarChangeListener {
        void onValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue);
    }

    /** Length of the video in milliseconds, for the range shown. */
    public long imageMaxValue;

    private long minValue = 0;
    private long maxValue = 100;
    private boolean notifyWhileDragging;
    private OnRangeSeekBarChangeListener listener;
    private boolean draggingMin;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNotifyWhileDragging(boolean notify) {
        notifyWhileDragging = notify;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public Number getSelectedMinValue() {
        return minValue;
    }

    public Number getSelectedMaxValue() {
        return maxValue;
    }

    private long toPercent(float x) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width <= 0) {
            return 0;
        }
        long percent = Math.round((x - getPaddingLeft()) * 100.0 / width);
        return Math.max(0, Math.min(100, percent));
    }

    private float toX(long percent) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        return getPaddingLeft() + width * percent / 100f;
    }

    /**
     * Moves the thumb nearest to the touch, keeping min at or below max.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        long value = toPercent(event.getX());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                draggingMin = Math.abs(value - minValue) <= Math.abs(value - maxValue);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (draggingMin) {
                    minValue = Math.min(value, maxValue);
                } else {
                    maxValue = Math.max(value, minValue);
                }
                invalidate();
                if (listener != null && (notifyWhileDragging || event.getAction() == MotionEvent.ACTION_UP)) {
                    listener.onValuesChanged(this, minValue, maxValue);
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() / 2f;
        paint.setStrokeWidth(8);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(toX(0), y, toX(100), y, paint);
        paint.setColor(isEnabled() ? Color.rgb(0x1E, 0x88, 0xE5) : Color.GRAY);
        canvas.drawLine(toX(minValue), y, toX(maxValue), y, paint);
        canvas.drawCircle(toX(minValue), y, 16, paint);
        canvas.drawCircle(toX(maxValue), y, 16, paint);
    }
}
