package com.renroza.salesdiary.escposprinter.barcode;

import com.renroza.salesdiary.escposprinter.EscPosPrinterSize;
import com.renroza.salesdiary.escposprinter.exceptions.EscPosBarcodeException;

/**
 * A barcode of one ESC/POS symbology (the GS k type number), sized for the printer: the width in
 * millimetres is spread over the barcode's columns, so each column gets a whole number of dots.
 */
public abstract class Barcode
{
    protected int barcodeType;
    protected String code;
    protected int colWidth;
    protected int height;
    protected int textPosition;

    Barcode(EscPosPrinterSize printerSize, int barcodeType, String code, float widthMM, float heightMM, int textPosition) throws EscPosBarcodeException
    {
        this.barcodeType = barcodeType;
        this.code = code;
        this.height = printerSize.mmToPx(heightMM);
        this.textPosition = textPosition;

        if (widthMM == 0f) {
            widthMM = ((float) printerSize.getPrinterWidthPx()) * EscPosPrinterSize.INCH_TO_MM / printerSize.getPrinterDpi() * 0.7f;
        }

        // A 40 mm EAN13 (95 columns) at 203 dpi gives 320 dots, so 3 dots per column.
        int wantedPxWidth = Math.min(printerSize.mmToPx(widthMM), printerSize.getPrinterWidthPx());
        this.colWidth = Math.round(((float) wantedPxWidth) / ((float) this.getColsCount()));
        if (this.colWidth * this.getColsCount() > printerSize.getPrinterWidthPx()) {
            --this.colWidth;
        }
        if (this.colWidth == 0) {
            throw new EscPosBarcodeException("Barcode is too long for the paper size.");
        }
    }

    public abstract int getCodeLength();

    public abstract int getColsCount();
}
