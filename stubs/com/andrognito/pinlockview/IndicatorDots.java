// Stand-in for com.andrognito.pinlockview.IndicatorDots (PinLockView library, not served here):
// four dots drawn in the theme's primary text colour, filled for the digits entered.
package com.andrognito.pinlockview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class IndicatorDots extends View {

    private static final int DOT_COUNT = 4;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDiameter;
    private int mFilled;

    /**
     * Four fixed dots, with attrs passed only to View; the library's IndicatorDots reads dot size
     * and spacing from XML attributes and follows PinLockView's PIN length.
     */
    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDiameter = 14 * getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        mPaint.setColor(a.getColor(0, Color.GRAY));
        a.recycle();
        mPaint.setStrokeWidth(mDiameter / 8);
    }

    void updateDot(int filled) {
        mFilled = filled;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // dots one diameter apart
        int width = (int) (mDiameter * (2 * DOT_COUNT - 1) + mPaint.getStrokeWidth());
        int height = (int) (mDiameter + mPaint.getStrokeWidth());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = mDiameter / 2;
        float left = (getWidth() - mDiameter * (2 * DOT_COUNT - 1)) / 2;
        for (int i = 0; i < DOT_COUNT; i++) {
            mPaint.setStyle(i < mFilled ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
            canvas.drawCircle(left + radius + i * 2 * mDiameter, getHeight() / 2f, radius, mPaint);
        }
    }
}
