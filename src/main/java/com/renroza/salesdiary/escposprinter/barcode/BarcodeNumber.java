package com.renroza.salesdiary.escposprinter.barcode;

import com.renroza.salesdiary.escposprinter.EscPosPrinterSize;
import com.renroza.salesdiary.escposprinter.exceptions.EscPosBarcodeException;

/**
 * A numeric barcode of fixed length (EAN8, EAN13, UPC-A). A code one digit short gets its check
 * digit computed; a code of the full length must carry the right one.
 */
public abstract class BarcodeNumber extends Barcode
{
    public BarcodeNumber(EscPosPrinterSize printerSize, int barcodeType, String code, float widthMM, float heightMM, int textPosition) throws EscPosBarcodeException
    {
        super(printerSize, barcodeType, code, widthMM, heightMM, textPosition);
        this.checkCode();
    }

    /**
     * Start, middle and end guards plus 7 columns per encoded digit (the first EAN13 digit only
     * sets the parity of the others): 95 for EAN13, 67 for EAN8.
     */
    @Override
    public int getColsCount()
    {
        return Math.min(this.getCodeLength(), 12) * 7 + 11;
    }

    private void checkCode() throws EscPosBarcodeException
    {
        int codeLength = this.getCodeLength() - 1;

        if (this.code.length() < codeLength) {
            throw new EscPosBarcodeException("Code is too short for the barcode type.");
        }
        if (!this.code.matches("[0-9]+")) {
            throw new EscPosBarcodeException("Invalid barcode number");
        }

        String stringCode = this.code.substring(0, codeLength);
        // Weights 1 and 3 alternate from the right: 400638133393 gives a check digit of 1.
        int totalBarcodeKey = 0;
        for (int i = 0; i < codeLength; i++) {
            int pos = codeLength - 1 - i;
            int intCode = Character.getNumericValue(stringCode.charAt(pos));
            if (i % 2 == 0) {
                intCode = 3 * intCode;
            }
            totalBarcodeKey += intCode;
        }

        String barcodeKey = String.valueOf((10 - (totalBarcodeKey % 10)) % 10);
        if (this.code.length() == this.getCodeLength() && !this.code.substring(codeLength).equals(barcodeKey)) {
            throw new EscPosBarcodeException("Invalid barcode check digit");
        }
        if (this.code.length() > this.getCodeLength()) {
            throw new EscPosBarcodeException("Code is too long for the barcode type.");
        }

        this.code = stringCode + barcodeKey;
    }
}
