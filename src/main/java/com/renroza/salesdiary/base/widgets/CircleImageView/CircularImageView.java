/*
 * Clips the image to the largest circle centred in the view; each draw rebuilds one reused path
 * from the current size, clips the canvas to it, then lets the image view draw normally.
 */
package com.renroza.salesdiary.base.widgets.CircleImageView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView drawn inside the largest circle that fits its bounds.
 */
public class CircularImageView extends AppCompatImageView {

    private final Path circle = new Path();

    public CircularImageView(Context context) {
        super(context);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        circle.reset();
        // For a 200 by 120 view the circle is centred at (100, 60) with radius 60.
        circle.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.clipPath(circle);
        super.onDraw(canvas);
    }
}
