package com.github.lzyzsd.circleprogress;

/*
 * Stand-in for com.github.lzyzsd.circleprogress.DonutProgress (lzyzsd CircleProgress 1.2.x API:
 * setDonut_progress(String) and setText(String), which the served 1.1.0 lacks): a full ring filled
 * to progress out of 100 in the finished colour, showing the text set or else the percentage.
 */

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

public class DonutProgress extends View {
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private float mProgress;
    private String mText;
    private int mFinishedColor = Color.rgb(66, 145, 241);

    public DonutProgress(Context context) {
        this(context, null);
    }

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(10 * density);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(18 * density);
        mTextPaint.setColor(Color.rgb(66, 145, 241));
    }

    public void setProgress(float progress) {
        mProgress = progress;
        invalidate();
    }

    public void setFinishedStrokeColor(int color) {
        mFinishedColor = color;
        invalidate();
    }

    public void setTextColor(int color) {
        mTextPaint.setColor(color);
        invalidate();
    }

    /**
     * percent is a number as text, such as "40"; an empty text leaves the progress as it was.
     */
    public void setDonut_progress(String percent) {
        if (!TextUtils.isEmpty(percent)) {
            mProgress = Float.parseFloat(percent);
            invalidate();
        }
    }

    public void setText(String text) {
        mText = text;
        invalidate();
    }

    /** A wrap_content side takes the ring's natural size, 100 dp square. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.round(100 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = mStrokePaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        mBounds.set(inset, inset, size - inset, size - inset);
        mStrokePaint.setColor(Color.rgb(204, 204, 204));
        canvas.drawArc(mBounds, 0, 360, false, mStrokePaint);
        mStrokePaint.setColor(mFinishedColor);
        canvas.drawArc(mBounds, -90, 360 * Math.max(0, Math.min(mProgress, 100)) / 100f, false, mStrokePaint);
        String text = mText != null ? mText : (int) mProgress + "%";
        canvas.drawText(text, size / 2, size / 2 - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
    }
}
