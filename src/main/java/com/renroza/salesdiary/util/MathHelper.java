package com.renroza.salesdiary.util;

import com.renroza.salesdiary.main.MainActivity;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class MathHelper {

    /**
     * Goes through Double.toString so the decimal digits as printed are rounded, not the binary
     * expansion. For example round(2.675, 2) gives 2.68, while new BigDecimal(2.675) would start
     * from 2.67499… and give 2.67. Halves round up. Callers use the result both as a double and
     * as a Number, so it comes boxed.
     */
    public static Double round(double d,
                               int decimalPlace) {
        BigDecimal bd = new BigDecimal(Double.toString(d));
        bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }

    /**
     * The same through Float.toString, kept as a BigDecimal so the places show: 1234.5f with 2
     * places gives 1234.50.
     */
    public static BigDecimal round(float d,
                                   int decimalPlace) {
        BigDecimal bd = new BigDecimal(Float.toString(d));
        bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
        return bd;
    }

    /**
     * A numeric text rounded to 2 places the same way: "12.345" gives 12.35. Text that is not a
     * number throws.
     */
    public static Double round(String d) {
        return round(Double.parseDouble(d), 2);
    }

    /**
     * Rounds to 2 places the same way and returns a float. Price comparisons (productInCart) rely
     * on this so that prices differing only beyond the second decimal compare equal: 10.004 and
     * 10.0 both become 10.0.
     */
    public static Float roundFloat(float d) {
        BigDecimal bd = new BigDecimal(Float.toString(d));
        bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
        return bd.floatValue();
    }

    /**
     * Whole units, the fraction dropped toward the lower number: 25 / 12 gives 2.
     */
    public static int roundDown(double d) {
        return (int) Math.floor(d);
    }

    /**
     * A numeric text raised to the next whole number: "2.4" gives 3, "-0.4" gives 0.
     */
    public static int roundUP(String d) {
        return (int) Math.ceil(Double.parseDouble(d));
    }

    /**
     * Parses a configured amount and rounds it to two decimals by MainActivity.ROUNDING_POLICY.
     * Empty text or "null" gives 0. A null value makes the first check throw, and that also ends
     * in 0.
     */
    public static BigDecimal roundConfig(String val) {
        try {
            if (!(val.equalsIgnoreCase("") || val == null || val.equalsIgnoreCase("null"))) {
                BigDecimal value = new BigDecimal(val);

                // unknown policies round up
                int setval = BigDecimal.ROUND_UP;
                // Take "12.345" as an example. DOWN gives 12.34, while UP and DEFAULT give 12.35.
                // UP rounds away from zero, so -1.231 becomes -1.24.
                switch (MainActivity.ROUNDING_POLICY.toUpperCase()) {
                    case "DOWN":
                        setval = BigDecimal.ROUND_DOWN;
                        break;
                    case "UP":
                        setval = BigDecimal.ROUND_UP;
                        break;
                    case "DEFAULT":
                        setval = BigDecimal.ROUND_HALF_UP;
                        break;
                    default:
                        break;
                }

                BigDecimal totalround = value.setScale(2, setval);
                DecimalFormat df = new DecimalFormat(MainActivity.DECIMAL_FORMAT);
                // The rounded value is formatted with MainActivity.DECIMAL_FORMAT and parsed back.
                // If that text is not a plain number, such as one with grouping or a decimal
                // comma, parsing throws and 0 is returned.
                totalround = new BigDecimal(df.format(totalround));
                return totalround;
            }
            return new BigDecimal("0");
        } catch (Exception e) {
            return new BigDecimal("0");
        }
    }
}
