/*
 * Draws a text view as a white disc inside a thin ring of strokeColor, squared to its larger side,
 * with the text painted on top.
 */
package com.renroza.salesdiary.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.appcompat.widget.AppCompatTextView;

public class CircularTextView extends AppCompatTextView {

    /**
     * Stays 0, which is transparent, unless set through the two-argument constructor or
     * setStrokeColor.
     */
    int strokeColor;

    public CircularTextView(Context context) {
        super(context);
    }

    public CircularTextView(Context context, int color) {
        super(context);
        strokeColor = color;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }

    @Override
    public void draw(Canvas canvas) {
        Paint textColor = new Paint();
        textColor.setColor(Color.parseColor("#FFFFFF"));
        textColor.setFlags(Paint.ANTI_ALIAS_FLAG);

        // One density-independent pixel in screen pixels; the white disc is inset by this much,
        // leaving a 1dp ring of the stroke color.
        float strokeWidth = 1.0f* getContext().getResources().getDisplayMetrics().density;
        Paint strokePaint = new Paint();
        strokePaint.setColor(strokeColor);
        strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        int h = this.getHeight();
        int w = this.getWidth();

        int diameter = ((h > w) ? h : w);
        int radius = diameter / 2;

        // Forces a square of the larger side when the minimum sizes differ, so circles centered at
        // (radius, radius) fit the view. super.draw then paints the text over them.
        if (this.getMinHeight() != diameter || this.getMinWidth() != diameter) {
            this.setHeight(diameter);
            this.setWidth(diameter);
        }

        canvas.drawCircle(radius , radius, radius, strokePaint);
        canvas.drawCircle(radius , radius, radius-strokeWidth, textColor);

        super.draw(canvas);
    }
}
