/*
 * Draws a speed gauge centred in the square of the view's smaller side. An outer arc is filled in
 * proportion to the value, a thinner inner track is drawn whole and then filled to the same angle,
 * and the rounded value is written in the middle. Each setter stores its value or colour and calls
 * invalidate so onDraw repaints. onDraw reuses one Paint and one RectF, so every pass sets style,
 * width and colour again before each use.
 */
package com.renroza.salesdiary.widgets.velocimeter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A speedometer gauge for a value from 0 to 100: an outer arc filled up to the value in the
 * progress colour, an inner track with its own filled part, and the value written in the middle.
 */
public class VelocimeterView extends View {

    /**
     * Canvas angles run clockwise from 3 o'clock, so the arc runs from 150 degrees to 150 + 240 =
     * 390, which is 30 degrees, leaving a 120-degree gap at the bottom.
     */
    private static final float START_ANGLE = 150f;
    private static final float SWEEP = 240f;
    private static final float MAX = 100f;

    private float value = 0f;
    private int progressColor = Color.GREEN;
    private int internalProgressColor = Color.DKGRAY;
    private int internalVelocimeterColor = Color.LTGRAY;
    private int textColor = Color.BLACK;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public VelocimeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setValue(float value) {
        // The value is clamped to 0..MAX, so 130 is stored as 100 and -5 as 0; the filled sweep
        // never passes the full arc.
        this.value = Math.max(0f, Math.min(MAX, value));
        invalidate();
    }

    public void setProgressColor(int color) {
        progressColor = color;
        invalidate();
    }

    public void setInternalProgressColor(int color) {
        internalProgressColor = color;
        invalidate();
    }

    public void setInternalVelocimeterColor(int color) {
        internalVelocimeterColor = color;
        invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12f;
        // For example, a value of 50 gives a sweep of 240 * 50 / 100 = 120 degrees.
        float sweep = SWEEP * value / MAX;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);

        // A stroke is centred on its path, so insetting the oval by one stroke keeps the thick arc
        // inside the square. For size 240 the stroke is 20 and the oval spans 20..220.
        oval.set(stroke, stroke, size - stroke, size - stroke);
        // This shifts the square to the middle of the longer side of a non-square view.
        oval.offset((getWidth() - size) / 2f, (getHeight() - size) / 2f);
        paint.setColor(progressColor);
        canvas.drawArc(oval, START_ANGLE, sweep, false, paint);

        // The inner oval shrinks by 1.5 strokes on each side, so the 240 example becomes 50..190.
        oval.inset(stroke * 1.5f, stroke * 1.5f);
        paint.setStrokeWidth(stroke / 2f);
        paint.setColor(internalVelocimeterColor);
        // Only the track is faded, because the next setColor replaces this alpha with the colour's
        // own.
        paint.setAlpha(80);
        canvas.drawArc(oval, START_ANGLE, SWEEP, false, paint);
        paint.setColor(internalProgressColor);
        canvas.drawArc(oval, START_ANGLE, sweep, false, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        paint.setTextSize(size / 5f);
        paint.setTextAlign(Paint.Align.CENTER);
        // The text is centred horizontally, and its baseline is dropped by a third of the text
        // size to sit the digits near the vertical middle. For example, 72.5 is shown as 73.
        canvas.drawText(Math.round(value) + "", getWidth() / 2f, getHeight() / 2f + paint.getTextSize() / 3f, paint);
    }
}
