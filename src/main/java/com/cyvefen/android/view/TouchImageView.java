/*
 * Controls how the image is shown through a single Matrix that every gesture edits and then hands
 * to setImageMatrix. fitImage resets that matrix and currentScale together whenever a bitmap is
 * set or the view size changes. Pinch and double tap go through zoomBy, and drags translate the
 * matrix directly; both then call keepInBounds. currentScale must stay in step with the matrix,
 * because the drag, double-tap and parent-interception decisions all read it.
 */
package com.cyvefen.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view of the item image pager that zooms: the image is fitted into the view, a pinch
 * zooms it between 1x and MAX_SCALE, a double tap zooms in at the tapped point (or back to the
 * fit), and a zoomed image can be dragged within its edges.
 */
public class TouchImageView extends ImageView
{
    /**
     * Upper limit of currentScale, so a fitted image can be enlarged to at most three times its
     * fitted size.
     */
    private static final float MAX_SCALE = 3f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    private final Matrix imageMatrix = new Matrix();
    // zoom relative to the fitted image
    private float currentScale = 1f;
    /**
     * Last touch position, from which each move event gets its drag distance.
     */
    private float lastX;
    private float lastY;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context)
    {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attributeSet, int defaultStyle)
    {
        super(context, attributeSet, defaultStyle);
        init(context);
    }

    private void init(Context context)
    {
        // The matrix only takes effect under the MATRIX scale type; under other types
        // setImageMatrix would not control the drawing.
        setScaleType(ScaleType.MATRIX);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                // The target scale is clamped first, and zoomBy then gets its ratio to the current
                // scale. For example, at 2.5 with a pinch factor of 1.5, the target 3.75 clamps to
                // 3 and zoomBy receives 1.2.
                float newScale = Math.max(1f, Math.min(MAX_SCALE, currentScale * detector.getScaleFactor()));
                zoomBy(newScale / currentScale, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                // Any zoom above the fit, whether from a pinch or an earlier double tap, goes back
                // to the fit; at the fit, the image doubles around the tapped point.
                if (currentScale > 1f)
                    fitImage();
                else
                    zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bitmap)
    {
        super.setImageBitmap(bitmap);
        // Refitting here also resets currentScale, so a new bitmap never keeps the previous one's
        // zoom.
        fitImage();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
    {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // This is where a bitmap set before layout first gets fitted, since fitImage does nothing
        // while the width or height is zero.
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Both detectors see the event before the drag logic runs, so isInProgress below already
        // reflects this event.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // There is no drag while a pinch is running, since the focus point moves the image
                // then, and none at the fit, where the image is already placed.
                if (!scaleDetector.isInProgress() && currentScale > 1f)
                {
                    imageMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    keepInBounds();
                    setImageMatrix(imageMatrix);
                }
                // Updated on every move, even without dragging, so a drag that follows a pinch
                // measures from the current finger position and the image does not jump.
                lastX = event.getX();
                lastY = event.getY();
                break;
        }

        // While zoomed in, drags move the image instead of turning the page.
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(currentScale > 1f);
        // Returning true keeps the rest of the gesture's events coming to this view.
        return true;
    }

    /**
     * Scales the image to fit inside the view and centres it.
     */
    private void fitImage()
    {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
            return;

        float imageWidth = drawable.getIntrinsicWidth();
        float imageHeight = drawable.getIntrinsicHeight();
        // The smaller ratio makes both sides fit. For a 1000x800 view and a 500x500 image, scale
        // is min(2, 1.6) = 1.6, giving an 800x800 image that is shifted by (100, 0) to centre it.
        float scale = Math.min(getWidth() / imageWidth, getHeight() / imageHeight);

        imageMatrix.setScale(scale, scale);
        imageMatrix.postTranslate((getWidth() - imageWidth * scale) / 2f, (getHeight() - imageHeight * scale) / 2f);
        currentScale = 1f;
        setImageMatrix(imageMatrix);
    }

    private void zoomBy(float factor, float focusX, float focusY)
    {
        // Multiplied by the same factor the matrix scales by, so the two stay in step.
        currentScale *= factor;
        imageMatrix.postScale(factor, factor, focusX, focusY);
        keepInBounds();
        setImageMatrix(imageMatrix);
    }

    /**
     * Centres the image along a side where it is smaller than the view, and otherwise keeps its
     * edges from moving inside the view.
     */
    private void keepInBounds()
    {
        Drawable drawable = getDrawable();
        if (drawable == null)
            return;

        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // Maps the drawable's own rectangle through the matrix to find where the image currently
        // lies in the view.
        imageMatrix.mapRect(bounds);

        imageMatrix.postTranslate(correction(bounds.left, bounds.right, getWidth()),
                correction(bounds.top, bounds.bottom, getHeight()));
    }

    private static float correction(float start, float end, float viewSize)
    {
        // Worked cases for a 1000-pixel side. Start -50, end 950 has a width of 1000, which is not
        // larger than the view, so it returns 50 and centres the image. Start 10, end 2010 returns
        // -10, pulling the left edge back to 0. Start -1500, end 500 returns 500, moving the right
        // edge out to the view's edge. Start -500, end 1500 needs no change and returns 0.
        if (end - start <= viewSize)
            return (viewSize - (end - start)) / 2f - start;
        if (start > 0)
            return -start;
        if (end < viewSize)
            return viewSize - end;
        return 0;
    }
}
