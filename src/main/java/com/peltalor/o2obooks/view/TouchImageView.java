/*
 * Shows an image fitted and centred in the view, then lets pinch, double tap and drag change one
 * Matrix that setImageMatrix applies. fit rebuilds the matrix and resets mScale to 1; zoom and
 * drags post changes onto it, and each of these ends in keepInside, which re-centres or pins the
 * image edges and then tells the listener. A resize refits and drops any zoom.
 */
package com.peltalor.o2obooks.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fits its image and zooms it by pinch (1x to 4x) and double tap, and drags the
 * zoomed image, keeping it on screen.
 */
public class TouchImageView extends ImageView {

    /** Told whenever the zoom or the shown part of the image changes. */
    public interface OnTouchImageViewListener {
        void onZoom();
    }

    private static final float MAX_SCALE = 4f;

    private final Matrix mMatrix = new Matrix();
    /**
     * Zoom relative to the fitted image, held between 1 and MAX_SCALE by zoom.
     */
    private float mScale = 1f;
    private OnTouchImageViewListener mListener;
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ImageView applies the image matrix only in MATRIX scale type.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(mScale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Any zoom above fitted goes back to fitted; at fitted it goes to 2x about the
                // tapped point.
                zoom(mScale > 1f ? 1f : 2f, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // A pinch also produces scrolls; skipping them stops a pinch from dragging the
                // image too.
                if (mScaleDetector.isInProgress()) return false;
                mMatrix.postTranslate(-distanceX, -distanceY);
                keepInside();
                return true;
            }
        });
    }

    public void setOnTouchImageViewListener(OnTouchImageViewListener listener) {
        mListener = listener;
    }

    /** Fits the image to the view, then zooms it to scale (1 = fitted) about the centre. */
    public void setScale(float scale) {
        // Fitting first makes the ratio in zoom start from a fresh scale of 1.
        fit();
        zoom(scale, getWidth() / 2f, getHeight() / 2f);
    }

    private void fit() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || getWidth() == 0 || getHeight() == 0) return;
        // Example: a 1000x500 view and a 400x400 image give s = min(2.5, 1.25) = 1.25, a 500x500
        // image moved 250 right and 0 down.
        float s = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
        mMatrix.setScale(s, s);
        mMatrix.postTranslate((getWidth() - s * d.getIntrinsicWidth()) / 2, (getHeight() - s * d.getIntrinsicHeight()) / 2);
        mScale = 1f;
        setImageMatrix(mMatrix);
    }

    private void zoom(float scale, float px, float py) {
        // Only the ratio to the old scale is posted: from 2x, a request for 5 is clamped to 4 and
        // the matrix is scaled by 2 about (px, py).
        scale = Math.max(1f, Math.min(scale, MAX_SCALE));
        float f = scale / mScale;
        mScale = scale;
        mMatrix.postScale(f, f, px, py);
        keepInside();
    }

    // Centres an image smaller than the view and leaves no gap at the edges of a larger one.
    private void keepInside() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return;
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // r now holds the image's bounds in view coordinates.
        mMatrix.mapRect(r);
        mMatrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
        setImageMatrix(mMatrix);
        if (mListener != null) {
            mListener.onZoom();
        }
    }

    private static float shift(float start, float end, int size) {
        // Example: start 10, end 50, size 100 gives 20, moving the image to 30..70. A larger image
        // at 20..220 in 100 gets -20, so its left edge meets the view's.
        if (end - start <= size) return (size - end - start) / 2;
        if (start > 0) return -start;
        if (end < size) return size - end;
        return 0;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector runs first so isInProgress is current when onScroll runs; returning
        // true keeps the rest of the gesture coming.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }
}
