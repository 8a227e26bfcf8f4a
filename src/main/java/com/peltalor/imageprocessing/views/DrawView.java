package com.peltalor.imageprocessing.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Transparent overlay above the camera preview that shows the tap-to-focus square.
 */
public class DrawView extends View {

    private boolean haveTouch = false;
    private Rect touchArea = new Rect(0, 0, 0, 0);
    private Paint paint = new Paint();

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /**
     * Whether to show the square, and where in view pixels; the caller invalidates.
     */
    public void setHaveTouch(boolean haveTouch, Rect touchArea) {
        this.haveTouch = haveTouch;
        this.touchArea = touchArea;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (haveTouch) {
            canvas.drawRect(touchArea, paint);
        }
    }
}
