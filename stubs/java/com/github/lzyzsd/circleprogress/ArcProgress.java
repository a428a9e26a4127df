/*
 * Unlike the library's ArcProgress, this stub reads none of its XML attributes: the maximum stays
 * 100, the stroke is 4 dp and the text is 18 dp white unless set in code.
 */
package com.github.lzyzsd.circleprogress;

/*
 * Stand-in for com.github.lzyzsd.circleprogress.ArcProgress (lzyzsd CircleProgress). The served
 * 1.1.0 lacks DonutProgress's setDonut_progress/setText, so both views of the package are written
 * here: an open ring (270 degrees) filled to progress out of 100, with the percentage inside.
 */

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ArcProgress extends View {
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private int mProgress;
    private int mFinishedStrokeColor = Color.WHITE;

    public ArcProgress(Context context) {
        this(context, null);
    }

    public ArcProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        mStrokePaint.setStrokeWidth(4 * density);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(18 * density);
        mTextPaint.setColor(Color.WHITE);
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    public void setTextColor(int textColor) {
        mTextPaint.setColor(textColor);
        invalidate();
    }

    public void setFinishedStrokeColor(int finishedStrokeColor) {
        mFinishedStrokeColor = finishedStrokeColor;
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
        // The unfinished arc is always this fixed blue, and no setter changes it.
        mStrokePaint.setColor(Color.rgb(72, 106, 176));
        canvas.drawArc(mBounds, 135, 270, false, mStrokePaint);
        mStrokePaint.setColor(mFinishedStrokeColor);
        canvas.drawArc(mBounds, 135, 270 * Math.max(0, Math.min(mProgress, 100)) / 100f, false, mStrokePaint);
        canvas.drawText(mProgress + "%", size / 2, size / 2 - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
    }
}
