/*
 * Turns an amount into a short Indian-style string: Cr means divided by 10,000,000, L by 100,000
 * and K by 1,000. The suffix depends on how many digits the integer part has, not counting a minus
 * sign. The two-decimal form divides with BigDecimal and rounds through String.format. The
 * one-decimal and no-decimal forms cut the digit string instead, so they truncate rather than
 * round.
 */
package com.renroza.salesdiary.base;

import com.renroza.salesdiary.util.MathHelper;

import java.math.BigDecimal;

public class CurrencyHelper {


    public static String getTwoDecimalCompactDisplay(String number) {

        // Trace for "1234567.89": the integer part has 7 digits, so it is divided by 100000 to
        // give 12.3456789, which formats as "12.35 L". Integer parts of up to 3 digits go to
        // MathHelper.roundConfig instead.
        BigDecimal bi = new BigDecimal(number);
        String integralPart = String.valueOf(number).split("\\.")[0].replace("-", "");
        double rpl = 0;
        int len = integralPart.length();

        if (len >= 8) {
            bi = bi.divide(new BigDecimal(10000000));
            rpl = bi.doubleValue();
            return String.format("%.2f Cr", rpl);

        } else if (len == 7 || len == 6) {
            bi = bi.divide(new BigDecimal(100000));
            rpl = bi.doubleValue();
            return String.format("%.2f L", rpl);

        } else if (len == 5 || len == 4) {
            bi = bi.divide(new BigDecimal(1000));
            rpl = bi.doubleValue();
            return String.format("%.2f K", rpl);

        } else return "" + MathHelper.roundConfig(number);
    }

    /**
     * The long is turned into its decimal string and passed to the String overload.
     */
    public static String getTwoDecimalCompactDisplay(long number) {
        return getTwoDecimalCompactDisplay("" + number);
    }

    public static String getOneDecimalCompactDisplay(long num) {
        // The sign is stripped so that it does not count as a digit, and it is put back at the
        // end. For 1234567 the length is 7, which gives "12" + "." + "3" + " L" = "12.3 L".
        // Numbers with fewer than 4 digits are returned unchanged.
        String result = String.valueOf(num).replace("-", "");

        int len = result.length();
        if (len >= 8) {
            // crore
            result = result.substring(0, len - 7) + "." + result.charAt(len - 7) + " Cr";
        } else if (len == 7 || len == 6) {
            // lakh
            result = result.substring(0, len - 5) + "." + result.charAt(len - 5) + " L";
        } else if (len == 5 || len == 4) {
            // thousand i.e. K
            result = result.substring(0, len - 3) + "." + result.charAt(len - 3) + " K";
        }
        return (num < 0 ? "-" : "") + result;
    }

    public static String getNoDecimalCompactDisplay(long num) {
        // Digits past the unit are dropped without rounding, so 98765 becomes "98 K" and 1999999
        // becomes "19 L".
        String result = String.valueOf(num).replace("-", "");

        int len = result.length();
        if (len >= 8) {
            // crore
            result = result.substring(0, len - 7) + " Cr";
        } else if (len == 7) {
            // lakh
            result = result.substring(0, len - 5) + " L";
        } else if (len == 6) {
            // lakh
            result = result.substring(0, len - 5) + " L";
        } else if (len == 5) {
            // thousand i.e. K
            result = result.substring(0, len - 3) + " K";
        } else if (len == 4) {
            // thousand i.e. K
            result = result.substring(0, len - 3) + " K";
        }
        return (num < 0 ? "-" : "") + result;
    }
}
