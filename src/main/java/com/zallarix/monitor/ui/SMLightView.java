/*
 * Draws a single filled circle that starts red; drawRed, drawYellow and drawGreen switch its
 * color. Position and size come from XML attributes read once in the constructor.
 */
package com.zallarix.monitor.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zallarix.buglysdk.R;

/**
 * The round light of the float panel: a filled circle at (centerX, centerY) as fractions of the
 * view's size, of the given radius, in red, yellow or green.
 */
public class SMLightView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mCenterX = 0.5f;
    private float mCenterY = 0.5f;
    private float mRadius;

    public SMLightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Unset attributes keep the centre in the middle and the radius at 0, which onDraw turns
        // into a fitted circle.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SMLightView);
        mCenterX = a.getFloat(R.styleable.SMLightView_centerX, 0.5f);
        mCenterY = a.getFloat(R.styleable.SMLightView_centerY, 0.5f);
        mRadius = a.getDimension(R.styleable.SMLightView_radius, 0);
        // The TypedArray must be recycled after reading.
        a.recycle();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.RED);
    }

    public void drawRed() {
        setLight(Color.RED);
    }

    public void drawGreen() {
        setLight(Color.GREEN);
    }

    public void drawYellow() {
        setLight(Color.YELLOW);
    }

    private void setLight(int color) {
        mPaint.setColor(color);
        // Unlike invalidate, postInvalidate may be called from any thread; the redraw runs on the
        // UI thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A radius of 0 or less means half the shorter side, so a 100x60 view gets radius 30,
        // centred at (50, 30) by default.
        float radius = mRadius > 0 ? mRadius : Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() * mCenterX, getHeight() * mCenterY, radius, mPaint);
    }
}
