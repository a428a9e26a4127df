package com.renroza.salesdiary.print;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The "amount in words" line of invoices and receipts: Indian grouping (crore, lakh, thousand) with
 * paise, and the Arabic line of Arabic templates.
 */
public class PrintHelperTest {

    @Test
    public void amountsInWords() {
        assertEquals("Twelve Lakh Thirty Four Thousand Five Hundred Sixty Seven Rupees and Fifty Paise Only",
                PrintHelper.convertToIndianCurrency("1234567.50"));
        assertEquals("Two Hundred Fifty One Crore Rupees Only", PrintHelper.convertToIndianCurrency("2510000000"));
        assertEquals("One Hundred Five Rupees and Five Paise Only", PrintHelper.convertToIndianCurrency("-105.049"));
        assertEquals("Zero Rupees Only", PrintHelper.convertToIndianCurrency("0.0"));
        assertEquals("فقط ألف ومائتان وخمسون و 50/100 لا غير", PrintHelper.convertToArabicCurrency("1250.50"));
        assertEquals("فقط ثلاثة آلاف لا غير", PrintHelper.convertToArabicCurrency("3000"));
    }
}
