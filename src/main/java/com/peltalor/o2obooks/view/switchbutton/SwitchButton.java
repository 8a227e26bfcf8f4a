/*
 * Two-state CompoundButton drawn entirely in onDraw, sized 48 by 28 dp unless the layout asks
 * otherwise; setChecked redraws so the look follows the state.
 */
package com.peltalor.o2obooks.view.switchbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * On/off switch: a rounded track (green when on, grey when off) with a white thumb at the right
 * or left end. A click toggles it. Drawn faded when disabled.
 */
public class SwitchButton extends CompoundButton {

    private static final int COLOR_ON = 0xFF4CAF50;
    private static final int COLOR_OFF = 0xFFBDBDBD;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // resolveSize keeps these defaults only where the measure spec allows them.
        setMeasuredDimension(resolveSize((int) (48 * density), widthMeasureSpec),
                resolveSize((int) (28 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int alpha = isEnabled() ? 255 : 110;
        // Track height is capped at half the width so the pill is at least twice as long as tall;
        // 48x28 at density 1 gives h = 24 and top = 2.
        float h = Math.min(getHeight(), getWidth() / 2f);
        float top = (getHeight() - h) / 2;
        mRect.set(0, top, getWidth(), top + h);
        mPaint.setColor(isChecked() ? COLOR_ON : COLOR_OFF);
        // setColor also sets alpha, so the fade is applied after each colour.
        mPaint.setAlpha(alpha);
        canvas.drawRoundRect(mRect, h / 2, h / 2, mPaint);
        mPaint.setColor(0xFFFFFFFF);
        mPaint.setAlpha(alpha);
        // The thumb centre sits h/2 from the end; radius 0.4h leaves a 0.1h rim of track around
        // it.
        canvas.drawCircle(isChecked() ? getWidth() - h / 2 : h / 2, top + h / 2, h * 0.4f, mPaint);
    }
}
