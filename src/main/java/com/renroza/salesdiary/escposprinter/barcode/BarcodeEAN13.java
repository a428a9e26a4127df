/*
 * EAN-13 barcode: passes 0x43 as the type value to BarcodeNumber and reports a fixed length of 13,
 * whatever the code string holds.
 */
package com.renroza.salesdiary.escposprinter.barcode;

import com.renroza.salesdiary.escposprinter.EscPosPrinterSize;
import com.renroza.salesdiary.escposprinter.exceptions.EscPosBarcodeException;

public class BarcodeEAN13 extends BarcodeNumber
{
    public BarcodeEAN13(EscPosPrinterSize printerSize, String code, float widthMM, float heightMM, int textPosition) throws EscPosBarcodeException, EscPosBarcodeException
    {
        super(printerSize, 0x43, code, widthMM, heightMM, textPosition);
    }

    @Override
    public int getCodeLength()
    {
        return 13;
    }
}
