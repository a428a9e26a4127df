/*
 * UPC-A barcode: passes 0x41 as the type value to BarcodeNumber and reports a fixed length of 12,
 * whatever the code string holds.
 */
package com.renroza.salesdiary.escposprinter.barcode;

import com.renroza.salesdiary.escposprinter.EscPosPrinterSize;
import com.renroza.salesdiary.escposprinter.exceptions.EscPosBarcodeException;

public class BarcodeUPCA extends BarcodeNumber
{
    public BarcodeUPCA(EscPosPrinterSize printerSize, String code, float widthMM, float heightMM, int textPosition) throws EscPosBarcodeException, EscPosBarcodeException
    {
        super(printerSize, 0x41, code, widthMM, heightMM, textPosition);
    }

    @Override
    public int getCodeLength()
    {
        return 12;
    }
}
