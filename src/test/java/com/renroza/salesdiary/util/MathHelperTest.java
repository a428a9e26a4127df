/*
 * Plain JUnit tests of MathHelper's static rounding helpers, run without Robolectric. roundConfig
 * follows the MainActivity static fields ROUNDING_POLICY and DECIMAL_FORMAT, which the tests set
 * directly. The @After method restores "DEFAULT" and "0.00", so a changed policy or format does
 * not leak into later tests in the same JVM.
 */
package com.renroza.salesdiary.util;

import static org.junit.Assert.assertEquals;

import com.renroza.salesdiary.main.MainActivity;

import org.junit.After;
import org.junit.Test;

import java.math.BigDecimal;

/**
 * MathHelper's rounding under each rounding policy the application row can set
 * (MainActivity.ROUNDING_POLICY), and the fixed rules of the other helpers.
 */
public class MathHelperTest {

    @After
    public void restoreDefaults() {
        MainActivity.ROUNDING_POLICY = "DEFAULT";
        MainActivity.DECIMAL_FORMAT = "0.00";
    }

    /**
     * Sets the policy, then rounds. toPlainString gives the exact digits to compare, without
     * exponent notation.
     */
    private String config(String policy, String value) {
        MainActivity.ROUNDING_POLICY = policy;
        return MathHelper.roundConfig(value).toPlainString();
    }

    @Test
    public void roundConfigFollowsThePolicy() {
        assertEquals("12.34", config("DOWN", "12.345"));
        // Lowercase "down" acts like DOWN. It truncates toward zero: -1.239 becomes -1.23.
        assertEquals("-1.23", config("down", "-1.239"));
        assertEquals("12.35", config("UP", "12.341"));
        // UP rounds away from zero: -1.231 becomes -1.24.
        assertEquals("-1.24", config("UP", "-1.231"));
        assertEquals("12.35", config("DEFAULT", "12.345"));
        assertEquals("12.34", config("DEFAULT", "12.344"));
        // a policy the switch does not know rounds up
        assertEquals("12.35", config("HALF_EVEN", "12.341"));
    }

    @Test
    public void roundConfigFormatAndEmptyValues() {
        assertEquals("0", MathHelper.roundConfig("").toPlainString());
        assertEquals("0", MathHelper.roundConfig("null").toPlainString());
        assertEquals("0", MathHelper.roundConfig(null).toPlainString());
        MainActivity.DECIMAL_FORMAT = "#.##";
        // "#.##" drops trailing zeros, so 118.0 comes back as "118".
        assertEquals("118", MathHelper.roundConfig("" + (100.0 + 18.0)).toPlainString());
        // a format with grouping cannot be parsed back, which gives 0
        MainActivity.DECIMAL_FORMAT = "#,##0.00";
        assertEquals(BigDecimal.ZERO, MathHelper.roundConfig("1234.5"));
    }

    @Test
    public void fixedRoundings() {
        // The double 2.675 lies slightly below 2.675, yet 2.68 is expected. So round must work
        // from the decimal form of the value.
        assertEquals(2.68, MathHelper.round(2.675, 2), 0);
        assertEquals("1234.50", MathHelper.round(1234.5f, 2).toPlainString());
        assertEquals(12.35, MathHelper.round("12.345"), 0);
        assertEquals(MathHelper.roundFloat(10.0f), MathHelper.roundFloat(10.004f));
        // 25 / 12.0 is about 2.083, which rounds down to 2.
        assertEquals(2, MathHelper.roundDown(25 / 12.0));
        assertEquals(3, MathHelper.roundUP("2.4"));
        // -0.4 goes up to 0 and 2.4 up to 3: roundUP rounds toward positive infinity.
        assertEquals(0, MathHelper.roundUP("-0.4"));
    }
}
