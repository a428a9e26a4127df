package com.renroza.salesdiary.escposprinter.exceptions;

/**
 * Thrown when a barcode cannot be printed: a code of the wrong length or with non-digit
 * characters, or a barcode wider than the paper.
 */
public class EscPosBarcodeException extends Exception
{
    public EscPosBarcodeException(String errorMessage)
    {
        super(errorMessage);
    }
}
