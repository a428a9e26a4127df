/*
 * Static helpers that round decimal strings, title-case text, and convert between comma-separated
 * id strings, integer lists and the "id" field of OEDataRow lists.
 */
package com.renroza.salesdiary.util;

import in.renroza.base.orm.OEDataRow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class StringHelper {

    /**
     * Rounds a decimal value (half up) to the given precision.
     */
    public static String round(String unrounded, int precision) {
        // new BigDecimal throws NumberFormatException on empty or non-numeric text. HALF_UP rounds
        // ties away from zero: "2.345" at precision 2 gives "2.35", and "-2.345" gives "-2.35".
        BigDecimal bd = new BigDecimal(unrounded);
        BigDecimal rounded = bd.setScale(precision, BigDecimal.ROUND_HALF_UP);
        return rounded.toString();
    }

    public static int roundtoInteger(String unrounded) {
        BigDecimal bd = new BigDecimal(unrounded);
        BigDecimal rounded = bd.setScale(0, BigDecimal.ROUND_HALF_UP);
        // "2.5" gives 3 and "-2.5" gives -3; intValue keeps only the low 32 bits of results
        // outside the int range.
        return rounded.toBigInteger().intValue();
    }

    public static String capitalizeString(String text) {
        // The whole string is lowercased first, then the first letter after the start, a space, a
        // period or an apostrophe is uppercased: "o'NEIL st." becomes "O'Neil St.".
        char[] chars = text.toLowerCase().toCharArray();
        boolean found = false;
        for (int i = 0; i < chars.length; i++) {
            if (!found && Character.isLetter(chars[i])) {
                chars[i] = Character.toUpperCase(chars[i]);
                found = true;
            } else if (Character.isWhitespace(chars[i]) || chars[i] == '.'
                    || chars[i] == '\'') {
                found = false;
            }
        }
        return String.valueOf(chars);
    }

    public static List<Object> ConvertStringIdstoList(String selectedIDs) {
        List<Object> result = new ArrayList<Object>();
        int value;
        // Removing the brackets lets "[3,5,8]" and "3,5,8" parse alike into [3,5,8]. Empty input
        // returns an empty list. parseInt rejects spaces, so "3, 5" throws.
        String text = selectedIDs.replace("[", "").replace("]", "");
        while (text.length() >= 1) {
            if (text.indexOf(",") > 0) {
                value = Integer.parseInt(text.substring(0, text.indexOf(",")));
                text = text.substring(text.indexOf(",") + 1);
                result.add(value);
            } else {
                value = Integer.parseInt(text);
                text = "";
                result.add(value);
            }

        }
        return result;
    }

    public static int CharOccurrence(String hello, char l, int n) {

        // Returns the index of occurrence n+1 (n counts from zero), or -1: for "a.b.c" and '.',
        // n=0 gives 1 and n=1 gives 3.
        int idx = hello.indexOf(l);
        while (n-- > 0 && idx != -1) {
            idx = hello.indexOf(l, idx + 1);
        }
        return idx;
    }

    public static List<Integer> getIDs(List<OEDataRow> rows) {
        List<Integer> ids = new ArrayList<>();
        for (OEDataRow row : rows) {
            try {
                // A row whose id cannot be read is skipped after its stack trace is printed, so
                // the result can be shorter than rows.
                ids.add(row.getInt("id").intValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ids;
    }

    public static String getStringIDs(List<Integer> ids) {
        // List.toString puts a space after each comma, so [1,2] becomes "1, 2", unlike the "1,2"
        // that getStringIDsFromDataRow produces.
        return ids.toString().replace("[","").replace("]","");
    }
    public static String getStringIDsFromDataRow(List<OEDataRow> rows) {
        String ids = "";
        for (OEDataRow item : rows) {
            try {
                // A comma goes before every id except the first, so rows with ids 4 and 7 give
                // "4,7"; failing rows are skipped.
                int id = item.getInt("id");
                if (!ids.equalsIgnoreCase(""))
                    ids += ",";
                ids += id;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ids;
    }
}
