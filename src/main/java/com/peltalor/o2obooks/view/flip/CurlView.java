package com.peltalor.o2obooks.view.flip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Page view of the reader. It draws the provider's page at the current index fitted inside the
 * margins (in view mode 2 the previous page on the left and the current one on the right) and
 * turns one page on a horizontal swipe, telling the provider through onSwitchPage.
 */
public class CurlView extends View {

    /** Supplies the pages and hears about page changes. */
    public interface BitmapProvider {
        Bitmap getBitmap(int width, int height, int index);

        int getBitmapCount();

        void onSwitchPage(int index);

        void onChangeView();
    }

    /** Told the new size whenever the view is resized. */
    public interface SizeChangedObserver {
        void onSizeChanged(int w, int h);
    }

    private BitmapProvider mBitmapProvider;
    private SizeChangedObserver mSizeChangedObserver;
    private int mCurrentIndex;
    private int mViewMode = 1;
    private final RectF mMargins = new RectF();
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF mRect = new RectF();
    // Slot 0 holds the left page of view mode 2, slot 1 the current page.
    private final Bitmap[] mPages = new Bitmap[2];
    private final int[] mPageIndex = {-1, -1};
    private float mDownX;

    public CurlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBitmapProvider(BitmapProvider bitmapProvider) {
        mBitmapProvider = bitmapProvider;
        clearPages();
    }

    public void setSizeChangedObserver(SizeChangedObserver observer) {
        mSizeChangedObserver = observer;
    }

    /** Shows the page at index, kept inside the pages, and reports it through onSwitchPage. */
    public void setCurrentIndex(int index) {
        int count = mBitmapProvider == null ? 0 : mBitmapProvider.getBitmapCount();
        mCurrentIndex = Math.max(0, Math.min(index, count - 1));
        clearPages();
        if (count > 0) {
            mBitmapProvider.onSwitchPage(mCurrentIndex);
        }
    }

    /** 1 shows one page, 2 shows two pages side by side. */
    public void setViewMode(int viewMode) {
        if (viewMode != mViewMode) {
            mViewMode = viewMode;
            clearPages();
            if (mBitmapProvider != null) {
                mBitmapProvider.onChangeView();
            }
        }
    }

    /** Margins as fractions of the view width (left, right) and height (top, bottom). */
    public void setMargins(float left, float top, float right, float bottom) {
        mMargins.set(left, top, right, bottom);
        invalidate();
    }

    /** Drops the cached pages; they are asked for again when drawn. */
    public void onPause() {
        clearPages();
    }

    public void onResume() {
        invalidate();
    }

    private void clearPages() {
        mPages[0] = null;
        mPages[1] = null;
        mPageIndex[0] = -1;
        mPageIndex[1] = -1;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clearPages();
        if (mSizeChangedObserver != null) {
            mSizeChangedObserver.onSizeChanged(w, h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmapProvider == null) return;
        int count = mBitmapProvider.getBitmapCount();
        float w = getWidth(), h = getHeight();
        float left = w * mMargins.left, top = h * mMargins.top;
        float right = w * (1 - mMargins.right), bottom = h * (1 - mMargins.bottom);
        if (mViewMode == 2) {
            float mid = (left + right) / 2;
            drawPage(canvas, 0, mCurrentIndex - 1, count, left, top, mid, bottom);
            drawPage(canvas, 1, mCurrentIndex, count, mid, top, right, bottom);
        } else {
            drawPage(canvas, 1, mCurrentIndex, count, left, top, right, bottom);
        }
    }

    private void drawPage(Canvas canvas, int slot, int index, int count, float left, float top, float right, float bottom) {
        if (index < 0 || index >= count || right <= left || bottom <= top) return;
        if (mPageIndex[slot] != index) {
            mPages[slot] = mBitmapProvider.getBitmap((int) (right - left), (int) (bottom - top), index);
            mPageIndex[slot] = index;
        }
        Bitmap page = mPages[slot];
        if (page == null) return;
        float scale = Math.min((right - left) / page.getWidth(), (bottom - top) / page.getHeight());
        float pw = page.getWidth() * scale / 2, ph = page.getHeight() * scale / 2;
        float cx = (left + right) / 2, cy = (top + bottom) / 2;
        mRect.set(cx - pw, cy - ph, cx + pw, cy + ph);
        canvas.drawBitmap(page, null, mRect, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mBitmapProvider == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                // A swipe of an eighth of the width turns: leftwards to the next page, rightwards back.
                float dx = event.getX() - mDownX;
                if (Math.abs(dx) > getWidth() / 8f) {
                    int index = dx < 0 ? mCurrentIndex + 1 : mCurrentIndex - 1;
                    if (index >= 0 && index < mBitmapProvider.getBitmapCount()) {
                        setCurrentIndex(index);
                    }
                }
                break;
        }
        return true;
    }
}
