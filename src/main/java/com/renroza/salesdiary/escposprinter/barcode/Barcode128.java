/*
 * Code 128 barcode: passes 0x49 as the type value to Barcode and bases its width on the real
 * length of the code. For example, "ABC" needs 11 * (3 + 5) = 88 columns.
 */
package com.renroza.salesdiary.escposprinter.barcode;

import com.renroza.salesdiary.escposprinter.EscPosPrinterSize;
import com.renroza.salesdiary.escposprinter.exceptions.EscPosBarcodeException;

public class Barcode128 extends Barcode
{
    public Barcode128(EscPosPrinterSize printerSize, String code, float widthMM, float heightMM, int textPosition) throws EscPosBarcodeException, EscPosBarcodeException
    {
        super(printerSize, 0x49, code, widthMM, heightMM, textPosition);
    }

    @Override
    public int getCodeLength()
    {
        // The length is the length of the code string itself, so the width grows with the content.
        return this.code.length();
    }

    @Override
    public int getColsCount()
    {
        // 11 columns per character, with 5 characters added to the code length
        return 11 * (this.getCodeLength() + 5);
    }
}
