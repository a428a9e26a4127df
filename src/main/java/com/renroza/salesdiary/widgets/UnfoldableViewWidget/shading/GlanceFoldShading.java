package com.renroza.salesdiary.widgets.UnfoldableViewWidget.shading;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * A glance (light reflection) image laid over a fold: fully visible when folded, fading out as
 * the fold opens.
 */
public class GlanceFoldShading {

    private final Bitmap glance;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public GlanceFoldShading(Bitmap glance) {
        this.glance = glance;
    }

    /**
     * progress runs from 0 (folded) to 1 (unfolded).
     */
    public void draw(Canvas canvas, Rect bounds, float progress) {
        if (glance == null) return;
        paint.setAlpha((int) (255 * (1 - progress)));
        canvas.drawBitmap(glance, null, bounds, paint);
    }
}
