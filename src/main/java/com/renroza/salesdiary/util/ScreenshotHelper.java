package com.renroza.salesdiary.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.ViewGroup;

public class ScreenshotHelper {

    /**
     * Draws the whole content of a scrolling container, not only its visible part, on a white
     * bitmap of the given size.
     */
    public static Bitmap getBitmapFromScrollView(ViewGroup view, int height, int width) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }
}
