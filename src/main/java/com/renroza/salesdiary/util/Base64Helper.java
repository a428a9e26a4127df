/*
 * Converts images and files to and from Base64 text and draws small square bitmaps. Files are read
 * through a ContentResolver, and Bitmaps are JPEG-compressed before encoding, while decoding goes
 * back through BitmapFactory. Letter tiles are 128-pixel squares showing the key's first letter in
 * white. Their background is a given color, or one chosen by getStringColor from the
 * letter_tile_colors array.
 */
package com.renroza.salesdiary.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextPaint;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.renroza.salesdiary.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class Base64Helper {
    /**
     * Returns an empty string instead of throwing when reading the file fails.
     */
    public static String fileUriToBase64(Uri fileUri, ContentResolver contentResolver) {
        String result = "";
        try {
            result = Base64.encodeToString(readBytes(fileUri, contentResolver), Base64.DEFAULT);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null when the resource yields no drawable; otherwise renders it at its intrinsic
     * size into an ARGB bitmap. A drawable with no intrinsic size reports -1, which createBitmap
     * rejects.
     */
    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);

        Bitmap bitmap = null;
        if (drawable != null) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

    /**
     * JPEG has no alpha channel, so transparent pixels, such as the corners made by
     * getRoundedCornerBitmap, do not survive the round trip.
     */
    public static String Base64Encode(Bitmap rounded) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        rounded.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        byte[] b = baos.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    public static byte[] Base64Decode(String image) {
        return Base64.decode(image, Base64.DEFAULT);
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, and the finally block closes it
     * even if a read throws.
     */
    public static byte[] readBytes(Uri uri, ContentResolver contentResolver) throws IOException {
        InputStream inputStream = contentResolver.openInputStream(uri);
        try {
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];

            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
            return byteBuffer.toByteArray();
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    public static Bitmap getBitmapImage(Context context, String image) {
        // Returns whatever BitmapFactory yields, which is null when the decoded bytes are not a
        // supported image.
        byte[] decodedBytes = Base64.decode(image.getBytes(), Base64.NO_PADDING | Base64.CRLF);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    /**
     * Draws an opaque rounded rectangle with 12 px corners, then the source with SRC_IN, which
     * keeps source pixels only where that rectangle is, so the area outside the corners stays
     * transparent.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap mBitmap) {
        Bitmap output = Bitmap.createBitmap(mBitmap
                .getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Only this color's full alpha matters; SRC_IN replaces its RGB with the source pixels.
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, mBitmap.getWidth(), mBitmap
                .getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = 12;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(mBitmap, rect, rect, paint);


        return output;
    }

    public static Bitmap getAlphabetImage(Context context, String key) {
        return getAlphabetImage(context, key, 0);
    }

    /**
     * A color of 0 means none was given, and the color is derived from the key instead; 0 is also
     * fully transparent black, so that color can't be requested.
     */
    public static Bitmap getAlphabetImage(Context context, String key, int color) {
        context.getResources();

        TextPaint textPaint = new TextPaint();
        textPaint.setTypeface(boldFont());
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);

        int width = 128;
        int height = 128;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        Rect textRect = new Rect();

        canvas.setBitmap(bitmap);

        // Null or blank keys become "?", so charAt(0) below and in getStringColor always has a
        // character.
        if (key == null || key.trim().length() == 0)
            key = "?";
        if (color == 0) {
            canvas.drawColor(Base64Helper.getStringColor(context, key));
        } else {
            canvas.drawColor(color);

        }
        key = key.trim();
        char[] firstChar = new char[]{Character.toUpperCase(key.charAt(0))};
        textPaint.setTextSize(70);
        textPaint.getTextBounds(firstChar, 0, 1, textRect);
        // Align.CENTER centers the glyph horizontally on x = 64. The baseline sits half the glyph
        // height below center, e.g. bounds top -50 and bottom 0 give y = 64 + 25 = 89.
        canvas.drawText(firstChar, 0, 1, width / 2, (height / 2) + (textRect.bottom - textRect.top) / 2, textPaint);
        return bitmap;
    }

    public static Typeface boldFont() {
        return Typeface.create("sans-serif-condensed", Typeface.NORMAL);
    }

    public static Typeface lightFont() {
        return Typeface.create("sans-serif-light", Typeface.NORMAL);
    }

    /**
     * Picks a color by the first uppercase character's code modulo the array length, e.g. 'A' (65)
     * with 8 colors gives index 1. An empty key or an empty array makes it throw.
     */
    public static int getStringColor(Context context, String key) {
        Resources res = context.getResources();

        // determine the index from the array
        TypedArray colorRes = res.obtainTypedArray(R.array.letter_tile_colors);
        int rsize = colorRes.length();
        int selected = key.toUpperCase(Locale.ENGLISH).charAt(0) % rsize;
        if (selected > rsize - 1)
            selected = selected / 2;

        int result = colorRes.getColor(selected, Color.WHITE);
        colorRes.recycle(); // don't forget to recycle the TypedArray
        return result;
    }
}
