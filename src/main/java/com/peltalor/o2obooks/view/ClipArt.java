package com.peltalor.o2obooks.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Picture placed on the page editor's draw area, size pixels wide. A touch selects it (drawn with
 * a border) and dragging moves it.
 */
public class ClipArt extends ImageView {

    private final Paint mBorder = new Paint();
    private float mLastX, mLastY;

    public ClipArt(Context context, Bitmap bitmap, int size) {
        super(context);
        setImageBitmap(bitmap);
        setScaleType(ScaleType.FIT_XY);
        setLayoutParams(new RelativeLayout.LayoutParams(size, size * bitmap.getHeight() / bitmap.getWidth()));
        mBorder.setStyle(Paint.Style.STROKE);
        mBorder.setColor(Color.BLUE);
        mBorder.setStrokeWidth(4);
    }

    /** Deselects every ClipArt in the parent (this one included), so no border is drawn. */
    public void disableAll() {
        setSelected(false);
        ViewGroup parent = (ViewGroup) getParent();
        if (parent == null) return;
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof ClipArt) {
                parent.getChildAt(i).setSelected(false);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The click listener runs first; then this one becomes the only selected ClipArt.
                performClick();
                disableAll();
                setSelected(true);
                bringToFront();
                mLastX = event.getRawX();
                mLastY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                setTranslationX(getTranslationX() + event.getRawX() - mLastX);
                setTranslationY(getTranslationY() + event.getRawY() - mLastY);
                mLastX = event.getRawX();
                mLastY = event.getRawY();
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isSelected()) {
            canvas.drawRect(2, 2, getWidth() - 2, getHeight() - 2, mBorder);
        }
    }
}
