/*
 * EAN-8 barcode: passes 0x44 as the type value to BarcodeNumber and reports a fixed length of 8,
 * whatever the code string holds.
 */
package com.renroza.salesdiary.escposprinter.barcode;

import com.renroza.salesdiary.escposprinter.EscPosPrinterSize;
import com.renroza.salesdiary.escposprinter.exceptions.EscPosBarcodeException;

public class BarcodeEAN8 extends BarcodeNumber
{
    public BarcodeEAN8(EscPosPrinterSize printerSize, String code, float widthMM, float heightMM, int textPosition) throws EscPosBarcodeException, EscPosBarcodeException
    {
        super(printerSize, 0x44, code, widthMM, heightMM, textPosition);
    }

    @Override
    public int getCodeLength()
    {
        return 8;
    }
}
