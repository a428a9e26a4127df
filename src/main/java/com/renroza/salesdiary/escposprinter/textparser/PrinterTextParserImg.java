package com.renroza.salesdiary.escposprinter.textparser;

import android.graphics.Bitmap;

import com.renroza.salesdiary.escposprinter.EscPosPrinterSize;

/**
 * Turns a bitmap into the hexadecimal text of an ESC/POS raster image command (GS v 0), which is
 * what goes between &lt;img&gt; and &lt;/img&gt; in the text sent to the printer.
 */
public class PrinterTextParserImg {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String bitmapToHexadecimalString(EscPosPrinterSize printerSize, Bitmap bitmap) {
        return bytesToHexadecimalString(bitmapToBytes(printerSize, bitmap));
    }

    /**
     * GS v 0 with the width in bytes and the height in dots, then one bit per dot, 1 for black.
     * A bitmap wider than the paper is scaled down to the printer's width first.
     */
    public static byte[] bitmapToBytes(EscPosPrinterSize printerSize, Bitmap bitmap) {
        if (bitmap.getWidth() > printerSize.getPrinterWidthPx()) {
            int height = Math.max(1, Math.round((float) bitmap.getHeight() * printerSize.getPrinterWidthPx() / bitmap.getWidth()));
            bitmap = Bitmap.createScaledBitmap(bitmap, printerSize.getPrinterWidthPx(), height, true);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int bytesByLine = (int) Math.ceil(((float) width) / 8f);
        byte[] imageBytes = new byte[8 + bytesByLine * height];
        imageBytes[0] = 0x1D;
        imageBytes[1] = 0x76;
        imageBytes[2] = 0x30;
        imageBytes[3] = 0x00;
        imageBytes[4] = (byte) (bytesByLine & 0xFF);
        imageBytes[5] = (byte) ((bytesByLine >> 8) & 0xFF);
        imageBytes[6] = (byte) (height & 0xFF);
        imageBytes[7] = (byte) ((height >> 8) & 0xFF);
        int i = 8;
        for (int posY = 0; posY < height; posY++) {
            for (int j = 0; j < bytesByLine; j++) {
                int b = 0;
                for (int k = 0; k < 8; k++) {
                    int posX = j * 8 + k;
                    b <<= 1;
                    if (posX < width) {
                        int color = bitmap.getPixel(posX, posY);
                        int alpha = (color >> 24) & 0xFF;
                        int luminance = (((color >> 16) & 0xFF) * 299 + ((color >> 8) & 0xFF) * 587 + (color & 0xFF) * 114) / 1000;
                        if (alpha > 127 && luminance < 160) {
                            b |= 1;
                        }
                    }
                }
                imageBytes[i++] = (byte) b;
            }
        }
        return imageBytes;
    }

    public static String bytesToHexadecimalString(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX[v >>> 4];
            hexChars[j * 2 + 1] = HEX[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static byte[] hexadecimalStringToBytes(String hexString) {
        hexString = hexString.trim();
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
