/*
 * Shows one bitmap that the user can pinch to zoom and, once it is zoomed larger than the view,
 * drag with one finger. onTouch records the gesture start in savedMatrix and startPoint; each
 * later move rebuilds matrix from savedMatrix plus the whole gesture's offset or scale instead of
 * adding steps. Zooming sets moved, which gates dragging, and dragImage clamps at the image edges
 * using sizes from onSizeChanged and setBitmap, so both must have run first.
 */
package jp.co.obbetec.mb050chatmodule.chat.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class CustomImageView extends ImageView implements View.OnTouchListener {
    private Matrix matrix       = new Matrix();
    private Matrix savedMatrix  = new Matrix();
    /**
     * Holds NONE, DRAG or ZOOM and picks which handler ACTION_MOVE calls.
     */
    private int    touchMode    = 0;
    private int    NONE         = 0;
    private int    DRAG         = 1;
    private int    ZOOM         = 2;
    private PointF startPoint   = new PointF();
    private PointF midPoint     = new PointF();
    private Point  offset       = new Point();
    /**
     * Finger spacing when the zoom began; the divisor for the zoom ratio.
     */
    private float  oldDist      = 1.0f;
    private float  zoomScale;

    /**
     * Scratch copy of matrix: index 0 is the x scale, and indexes 2 and 5 are the x and y
     * translation.
     */
    private float[] matrixValues = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Last touch position accepted by dragImage, paired with startX and startY; both pairs are
     * restored when a move would pass an edge.
     */
    private float   dragX        = 0;
    private float   dragY        = 0;
    private float   startX       = 0;
    private float   startY       = 0;

    private int     viewWidth    = -1;
    private int     viewHeight   = -1;
    private int     bitmapWidth  = -1;
    private int     bitmapHeight = -1;

    /**
     * Set only by zoomImage, when the image at its scale before that step overflows the view;
     * dragging does nothing while it is false.
     */
    private boolean moved        = false;

    public CustomImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnTouchListener(this);
    }

    private void calcMidPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    public void dragImage(MotionEvent event) {
        int dragXFlag = 1;
        int dragYFlag = 1;

        matrix.getValues(matrixValues);
        float tranX        = matrixValues[2];
        float tranY        = matrixValues[5];

        // Overhang of the scaled image past the bottom and right view edges; the x scale is used
        // for both axes.
        float tranMaxY     = tranY + (matrixValues[0] * bitmapHeight) - viewHeight;
        float tranMaxX     = tranX + (matrixValues[0] * bitmapWidth) - viewWidth;

        float curTouchPosX = event.getX();
        float curTouchPosY = event.getY();

        float deltaX       = curTouchPosX - startPoint.x;
        float deltaY       = curTouchPosY - startPoint.y;

        float absX         = tranX < 0 ? deltaX : deltaX * -1;
        float absY         = tranY < 0 ? deltaY : deltaY * -1;

        absX += tranX;
        tranMaxX += deltaX;
        absY += tranY;
        tranMaxY += deltaY;

        // When the image would pass an edge, keep the last accepted drag position on that axis
        if (tranMaxX < 0 && absX > 0) {
            dragXFlag = 0;
        } else if (tranMaxX < 0 || absX > 0) {
            curTouchPosX = dragX;
            startPoint.x = startX;
        }

        if (tranMaxY < 0 && absY > 0) {
            dragYFlag = 0;
        } else if (tranMaxY < 0 || absY > 0) {
            curTouchPosY = dragY;
            startPoint.y = startY;
        }

        if (moved) {
            matrix.set(savedMatrix);
            // The offset is measured from startPoint against savedMatrix, so the total drag since
            // touch-down is applied in one step.
            matrix.postTranslate(dragXFlag == 1 ? curTouchPosX - startPoint.x : 0,
                                 dragYFlag == 1 ? curTouchPosY - startPoint.y : 0);
            setImageMatrix(matrix);

            dragX = dragXFlag == 1 ? curTouchPosX : dragX;
            dragY = dragYFlag == 1 ? curTouchPosY : dragY;

            startX = dragXFlag == 1 ? startPoint.x : startX;
            startY = dragYFlag == 1 ? startPoint.y : startY;
        }
    }

    /**
     * E.g. fingers 100 px apart at the start and 150 now scale savedMatrix by 1.5.
     */
    public void zoomImage(MotionEvent event) {
        matrix.getValues(matrixValues);

        float newDist = spacing(event);
        float zoomedBitmapWidth = (matrixValues[0] * bitmapWidth);
        float zoomedBitmapHeight = (matrixValues[0] * bitmapHeight);

        // Pinching in is applied only while the current scale is at least 1, so it stops once the
        // scale drops below 1.
        if (newDist > oldDist || matrixValues[0] >= 1f) {
            moved = zoomedBitmapWidth > viewWidth || zoomedBitmapHeight > viewHeight;

            // Integer division: a view 301 px wide pivots at 150.
            float originX = viewWidth / 2;
            float originY = viewHeight / 2;
            matrix.set(savedMatrix);
            // Pivots at the finger midpoint on an axis where the image already overflows the view,
            // otherwise at the view centre.
            matrix.postScale(zoomScale = (newDist / oldDist),
                             zoomScale,
                             zoomedBitmapWidth > viewWidth ? midPoint.x : originX,
                             zoomedBitmapHeight > viewHeight ? midPoint.y : originY);
            this.setImageMatrix(matrix);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Masking strips the pointer index so multi-touch actions match these cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(matrix);
                startPoint.set(event.getX(), event.getY());
                dragX = startX = event.getX();
                dragY = startY = event.getY();
                touchMode = DRAG;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = spacing(event);
                // A spacing of 10 or less keeps the mode, so zoomImage never divides by a
                // near-zero oldDist.
                if (oldDist > 10f) {
                    savedMatrix.set(matrix);
                    calcMidPoint(midPoint, event);
                    touchMode = ZOOM;
                }
                break;

            // Lifting any finger ends the gesture; the remaining finger is ignored until the next
            // ACTION_DOWN.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = NONE;
                break;

            case MotionEvent.ACTION_MOVE:
                if (touchMode == DRAG)
                    dragImage(event);
                else if (touchMode == ZOOM)
                    zoomImage(event);
        }

        return true;
    }

    public void setBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            setImageBitmap(bitmap);
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
            // Centres the bitmap: a 300×400 view and a 100×200 bitmap give an offset of (100,
            // 100). The translation is added to the current matrix, so another call shifts the
            // image further.
            offset.x = viewWidth / 2 - bitmapWidth / 2;
            offset.y = viewHeight / 2 - bitmapHeight / 2;
            matrix.postTranslate(offset.x, offset.y);
            this.setImageMatrix(matrix);
        }
    }
}
