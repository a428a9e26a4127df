package com.renroza.salesdiary.escposprinter;

/**
 * Geometry of a thermal printer: resolution, printable width and characters per line, with the
 * millimetre to dot conversion the images and barcodes need.
 */
public class EscPosPrinterSize {

    public static final float INCH_TO_MM = 25.4f;

    protected int printerDpi;
    protected float printerWidthMM;
    protected int printerNbrCharactersPerLine;
    protected int printerWidthPx;

    public EscPosPrinterSize(int printerDpi, float printerWidthMM, int printerNbrCharactersPerLine) {
        this.printerDpi = printerDpi;
        this.printerWidthMM = printerWidthMM;
        this.printerNbrCharactersPerLine = printerNbrCharactersPerLine;
        // 48 mm at 203 dpi gives 384 dots, a multiple of 8 as the raster command needs.
        int widthPx = this.mmToPx(this.printerWidthMM);
        this.printerWidthPx = widthPx - widthPx % 8;
    }

    public int getPrinterDpi() {
        return this.printerDpi;
    }

    public int getPrinterNbrCharactersPerLine() {
        return this.printerNbrCharactersPerLine;
    }

    public int getPrinterWidthPx() {
        return this.printerWidthPx;
    }

    public int mmToPx(float mmSize) {
        return Math.round(mmSize * ((float) this.printerDpi) / INCH_TO_MM);
    }
}
