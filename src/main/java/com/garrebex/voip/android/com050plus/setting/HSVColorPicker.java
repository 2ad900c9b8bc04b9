/*
 * Draws an HSV picker made of a hue ring around an equilateral triangle whose corners are full
 * hue, black and white, and turns touches into a colour. onSizeChanged derives the radius,
 * triangle path and both gradients from the view width. onDraw draws everything relative to the
 * centre, with the triangle rotated by the hue. onTouchEvent passes each touch to handleTouch,
 * which locks a gesture to the ring or the triangle, updates the shared hsv array through
 * updateHue or computeSaturationValue, and then notifies the listener.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 *
 * HSV color picker with a hue ring and a saturation/value triangle.
 *
 *
 */
public class HSVColorPicker extends View {

    /**
     * Seven fully saturated colours at hues 0, 60 … 360 degrees, filled in the static block; the
     * last repeats red, so the sweep gradient closes without a seam.
     */
    private static final int[] HUE_COLORS = new int[7];

    private Paint huePaint;
    private Paint saturationPaint;
    private Paint valuePaint;
    private Paint centerFillPaint;
    private Paint selectorStrokePaint;

    private int centerX;
    private int centerY;
    private float radius;
    /**
     * Thumb size in pixels; it is also the stroke width of the hue ring, so the ring band is
     * exactly this wide.
     */
    private final int thumbRadius;
    private RectF ringBounds;
    private final RectF thumbRect;
    private final RectF thumbInnerRect;
    /**
     * Largest of the four paddings, subtracted from the radius so the ring stays inside every
     * side.
     */
    private final int maxPadding;

    private Path trianglePath;

    private static final int REGION_RING = 1;
    private static final int REGION_TRIANGLE = 2;

    /**
     * 0 while no gesture is locked, otherwise REGION_RING or REGION_TRIANGLE until ACTION_UP or
     * ACTION_CANCEL resets it.
     */
    private int dragMode = 0;
    private float[] hsv = { 0, 1, 1 };
    /**
     * Scratch array whose saturation and value stay 1, so only the hue is swapped in to get the
     * pure colour for the saturation gradient.
     */
    private float[] tmpHsv = { 0, 1, 1 };
    private LinearGradient saturationShader;
    private LinearGradient valueShader;
    private ColorChangeListener colorChangeListener;

    public interface ColorChangeListener {
        void onColorChanged(HSVColorPicker colorPicker, int color);
    }

    public void setColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        setColor(hsv);
    }

    /**
     * Arrays shorter than three are ignored; saturation is clamped to at most value, the same
     * range computeSaturationValue produces; the listener is not notified.
     */
    public void setColor(float[] hsv) {
        if (hsv.length < 3)
            return;
        this.hsv[0] = hsv[0];
        this.hsv[1] = Math.min(hsv[1], hsv[2]);
        this.hsv[2] = hsv[2];
        tmpHsv[0] = this.hsv[0];
        // Pure hue at full saturation and value, faded to the same RGB with alpha zero; the
        // gradient runs from the tip vertex at x = r to the opposite edge at x = r·cos(120°) =
        // -r/2.
        int colorWithoutSaturation = Color.HSVToColor(tmpHsv);
        float trianglePortion = radius - huePaint.getStrokeWidth() * 0.5f;
        float scaledRadius = trianglePortion;
        saturationShader = new LinearGradient(scaledRadius, 0, (float) (scaledRadius * Math
                .cos((float) (Math.PI * 2 / 3))), 0, colorWithoutSaturation,
                colorWithoutSaturation & 0x00FFFFFF, Shader.TileMode.CLAMP);
        invalidate();
    }

    public HSVColorPicker(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        final Resources res = context.getResources();
        // 32 dp converted to pixels with integer arithmetic, for example densityDpi 480 gives
        // 32·480/160 = 96 px.
        this.thumbRadius = 32 * res.getDisplayMetrics().densityDpi / 160;

        huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        huePaint.setStyle(Paint.Style.STROKE);
        huePaint.setStrokeWidth(thumbRadius);
        // Centred at the origin because onDraw translates the canvas to the view centre before
        // drawing.
        SweepGradient hueGradient = new SweepGradient(0, 0, HUE_COLORS, null);
        huePaint.setShader(hueGradient);

        saturationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        saturationPaint.setStyle(Paint.Style.FILL);

        valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        valuePaint.setStyle(Paint.Style.FILL);

        centerFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerFillPaint.setStyle(Paint.Style.FILL);

        selectorStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectorStrokePaint.setStyle(Paint.Style.STROKE);
        selectorStrokePaint.setStrokeWidth(2f);

        // Integer division happens before the float conversion, so a thumb radius of 96 gives 32
        // and one of 100 gives 33.
        final float thumbRectRadius = thumbRadius / 3;
        thumbRect = new RectF(-thumbRectRadius, thumbRectRadius, thumbRectRadius,
                -thumbRectRadius);
        thumbInnerRect = new RectF(-thumbRectRadius+1, thumbRectRadius+1, thumbRectRadius+1,
                -thumbRectRadius+1);

        this.maxPadding = Math.max(
                Math.max(
                        Math.max(this.getPaddingTop(), this.getPaddingRight()),
                        this.getPaddingBottom()), this.getPaddingLeft());
    }

    /**
     * Stops an enclosing scroll container from taking over the gesture while the user drags on the
     * ring or triangle.
     */
    private void disallowParentIntercept() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Builds the triangle inscribed in the ring's inner edge, with vertices at 0, 120 and -120
     * degrees around the origin; the terms multiplied by 0 vanish, leaving r·cos and r·sin of each
     * angle.
     */
    private Path createTrianglePath() {
        float trianglePortion = radius - huePaint.getStrokeWidth() * 0.5f;
        float scaledRadius = trianglePortion;

        Path path = new Path();
        path.moveTo(scaledRadius, 0);

        path.lineTo(
                (float) (scaledRadius * Math.cos((float) (Math.PI * 2 / 3)) - 0
                        * Math.sin((float) (Math.PI * 2 / 3))),
                (float) (scaledRadius * Math.sin((float) (Math.PI * 2 / 3)) + 0
                        * Math.cos((float) (Math.PI * 2 / 3))));

        path.lineTo((float) (scaledRadius * Math.cos((float) (-Math.PI * 2 / 3)) - 0
                * Math.sin((float) (-Math.PI * 2 / 3))),
                (float) (scaledRadius * Math.sin((float) (-Math.PI * 2 / 3)) + 0
                        * Math.cos((float) (-Math.PI * 2 / 3))));

        path.close();
        return path;
    }

    /**
     * Screen y grows downward, so angles run clockwise, matching canvas.rotate in onDraw. Touches
     * at or above the centre line (y ≤ 0) get 360 added; for example a touch straight up at (0,
     * -10) gives atan2 = -90, stored as 270.
     */
    private float updateHue(MotionEvent event) {
        final float x = event.getX() - centerX;
        final float y = event.getY() - centerY;
        float angle = (float) Math.toDegrees(Math.atan2(y, x));
        if (!(y > 0))
            angle += 360f;
        tmpHsv[0] = angle;
        int colorWithoutSaturation = Color.HSVToColor(tmpHsv);
        float trianglePortion = radius - huePaint.getStrokeWidth() * 0.5f;
        float scaledRadius = trianglePortion;
        saturationShader = new LinearGradient(scaledRadius, 0, (float) (scaledRadius * Math
                .cos((float) (Math.PI * 2 / 3))), 0, colorWithoutSaturation,
                colorWithoutSaturation & 0x00FFFFFF, Shader.TileMode.CLAMP);
        return angle;
    }

    /**
     * Strictly between the ring's inner and outer edges is the ring, and strictly inside the inner
     * edge is the triangle region (the whole inner disc); anything else returns 0. For radius 200
     * and stroke 96, inner is 152 and outer is 248.
     */
    private int getTouchRegion(MotionEvent event) {
        final float x = event.getX() - centerX;
        final float y = event.getY() - centerY;
        final float inner = radius - huePaint.getStrokeWidth() * 0.5f;
        final float outer = inner + thumbRadius;
        final float dist = (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
        if (inner < dist && dist < outer)
        {
            return REGION_RING;
        }
        else if (inner > dist)
        {
            return REGION_TRIANGLE;
        }
        return 0;
    }

    /**
     * The region is chosen on the first event of a gesture and kept, so a drag that starts on the
     * ring keeps changing hue after crossing into the triangle; a gesture that starts outside both
     * regions is retested on every move.
     */
    private void handleTouch(MotionEvent event)
    {
        // Determine the region the drag begins in (if not currently dragging)
        if (dragMode == 0)
        {
            dragMode = getTouchRegion(event);
        }

        // Handle the event
        switch (dragMode)
        {
            case REGION_RING:
                disallowParentIntercept();
            hsv[0] = updateHue(event);
            if (colorChangeListener != null)
            {
                // The listener receives an opaque colour, since hsv holds no alpha.
                final int newColor = Color.HSVToColor(hsv);
                colorChangeListener.onColorChanged(this, newColor);
            }
            break;

            case REGION_TRIANGLE:
                disallowParentIntercept();
                computeSaturationValue(event, hsv);
                if (colorChangeListener != null)
                {
                    final int newColor = Color.HSVToColor(hsv);
                    colorChangeListener.onColorChanged(this, newColor);
                }
                break;
        }

        invalidate();
    }

    /**
     * Rotates the touch by minus the hue into the triangle's own frame, tip on +x. Saturation is
     * the clamped distance from the back edge (x = -r/2) divided by the width 1.5r. v is the
     * clamped vertical position over the half-edge r·√3/2, mapped to 0..1 from the black corner to
     * the white one. Value is s + (1 - s)·v, so it never falls below s.
     */
    private void computeSaturationValue(MotionEvent event, float[] hsv) {
        final float x = event.getX() - centerX;
        final float y = event.getY() - centerY;

        float trianglePortion = radius - huePaint.getStrokeWidth() * 0.5f;
        float scaledRadius = trianglePortion;
        float scaledWidth = scaledRadius * 3 / 2;
        float scaledHeight = (float) (scaledWidth / Math.sqrt(3));

        float angle = (float) Math.toRadians(hsv[0]);

        double x1 = x * Math.cos(-angle) - y * Math.sin(-angle);
        double y1 = x * Math.sin(-angle) + y * Math.cos(-angle);

        // Clip the rotated point to the triangle
        hsv[1] = Math.min(scaledWidth, Math.max(0, (float) x1 + scaledWidth / 3)) / scaledWidth;
        // Example with r = 152: width 228, height about 131.6; a rotated point (0, 0) gives s =
        // 76/228 ≈ 0.333 and v = 0.5, so value ≈ 0.333 + 0.667·0.5 ≈ 0.667. Each axis is clamped
        // separately, so points outside the triangle still give values in range.
        float v = Math.min(1, Math.max(-1, (float) y1 / scaledHeight)) / 2 + 0.5f;

        float s = hsv[1];
        hsv[2] = s + (1 - s) * v;
    }

    public int getColor() {
        return Color.HSVToColor(hsv);
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.translate(centerX, centerY);
        canvas.drawOval(ringBounds, huePaint);

        // Draw the triangle
        canvas.rotate(hsv[0]);
        // Rotating by the hue turns the triangle's tip toward the selected hue on the ring.
        canvas.save();
        saturationPaint.setShader(saturationShader);
        valuePaint.setShader(valueShader);
        // The black-to-white value layer goes first and the hue-to-transparent saturation layer
        // over it, so the tip shows the pure hue and the back edge blends black to white.
        canvas.drawPath(trianglePath, valuePaint);
        canvas.drawPath(trianglePath, saturationPaint);

        centerFillPaint.setColor(Color.HSVToColor(hsv));
        // Black border on light colours and white on dark ones, so the thumb stays visible.
        final int thumbBorderColor = (hsv[2] > 0.5) ? 0xFF000000 : 0xFFFFFFFF;
        selectorStrokePaint.setColor(thumbBorderColor);
        float trianglePortion = radius - huePaint.getStrokeWidth() * 0.5f;
        float scaledWidth = 3 * trianglePortion / 2;
        float scaledHeight = (float) (scaledWidth / Math.sqrt(3));
        float s = hsv[1], v = hsv[2];
        // The vertical offset is scaled by (1 - s), so the thumb's range narrows toward the tip; s
        // == 1 puts it at the tip and avoids dividing by zero. For s ≈ 0.333 and value ≈ 0.667, (v
        // - 1)/(1 - s) = -0.5, so y = 0, and x = 228·0.333 - 76 ≈ 0 for r = 152.
        float y = ((s == 1) ? 0 : (2 * ((v - 1) / (1 - s) + .5f))) * scaledHeight * (1 - s);
        canvas.translate(scaledWidth * s - (trianglePortion / 2), y);
        canvas.save();

        // A disabled picker still draws the ring and triangle, but no thumb.
        if (isEnabled())
        {
            canvas.drawOval(thumbRect, centerFillPaint);	// center color
            canvas.drawOval(thumbInnerRect, selectorStrokePaint);		// border
        }
        canvas.restore();

        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Forces a square from the width spec; the height spec is ignored.
        int size = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Both centre coordinates come from the width, relying on the square from onMeasure.
        centerX = getWidth() / 2;
        centerY = getWidth() / 2;

        // Example: width 600, stroke 96 and largest padding 16 give 300 - 48 - 16 = 236, so the
        // ring's outer edge lands at 284, 16 px inside the view edge.
        radius = Math.min(centerX, centerY);
        radius -= huePaint.getStrokeWidth() * 0.5f;
        radius -= maxPadding;

        // Path, ring bounds and both gradients depend on the radius, so they are rebuilt here;
        // onDraw uses them as built.
        trianglePath = createTrianglePath();
        ringBounds = new RectF(-radius, -radius, radius, radius);

        tmpHsv[0] = hsv[0];
        int colorWithoutSaturation = Color.HSVToColor(tmpHsv);
        float trianglePortion = radius - huePaint.getStrokeWidth() * 0.5f;
        float scaledRadius = trianglePortion;
        saturationShader = new LinearGradient(scaledRadius, 0, (float) (scaledRadius * Math
                .cos((float) (Math.PI * 2 / 3))), 0, colorWithoutSaturation,
                colorWithoutSaturation & 0x00FFFFFF, Shader.TileMode.CLAMP);

        float x0 = (float) (scaledRadius * Math.cos((float) (-Math.PI * 2 / 3)));
        float y0 = (float) (scaledRadius * Math.sin((float) (-Math.PI * 2 / 3)));
        int blackColor = 0xFF000000;
        int whiteColor = 0xFFFFFFFF;
        // Runs vertically between the vertices at -120 degrees (black) and 120 degrees (white); it
        // does not depend on the hue, so it is built only here.
        valueShader = new LinearGradient(x0, y0, x0, -y0, blackColor, whiteColor, Shader.TileMode.CLAMP);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // A disabled picker does not consume the event.
        if (!isEnabled())
            return false;
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                handleTouch(event);
                break;

            case MotionEvent.ACTION_MOVE:
                handleTouch(event);
                break;

            case MotionEvent.ACTION_UP:
                // Ending the gesture clears the locked region, so the next ACTION_DOWN picks it
                // again.
                dragMode = 0;
                setPressed(false);
                break;

            case MotionEvent.ACTION_CANCEL:
                dragMode = 0;
                setPressed(false);
                break;
        }

        return true;
    }

    /*
	 * Listeners
	 */
    public void setOnColorChangeListener(ColorChangeListener listener)
    {
        // Holds one listener; a new call replaces it, and null turns notifications off.
        this.colorChangeListener = listener;
    }

    static {
        for (int i = 0; i < HUE_COLORS.length; i++) {
            // Hue i·60 at full saturation and value for i = 0..6.
            HUE_COLORS[i] = Color.HSVToColor(new float[] { i * 60, 1, 1 });
        }
    }
}
