/*
 * Holds one receipt line: the product name, sale price and MRP as strings exactly as given, and
 * the quantity, with getters and setters for the name, sale price and quantity, plus a static
 * padding helper for fixed-width text.
 */
package com.renroza.salesdiary.evoluteprinter;

import java.util.Arrays;

public class Products {

    private String name;
    private String salePrice;
    /**
     * The constructor does not set subTotal, so it stays null.
     */
    private Double subTotal;
    private int qty;
    private String mrpPrice;

    public Products(String name, String price, int qty, String mrp) {
        this.name = name;
        this.salePrice = price;
        this.mrpPrice = mrp;
        this.qty = qty;
    }

    // Pads str with c up to leng characters; isRight puts the padding in front
    public static String paddingString(String str, int leng, char c, boolean isRight) {

        // Same logic as PrinterAPI.paddingString: paddingString("7", 3, ' ', true) gives "  7",
        // and a null str gives leng copies of c.
        if (str == null) {
            StringBuffer sb = new StringBuffer();
            char[] chs = new char[leng];
            Arrays.fill(chs, c);
            if (isRight) {
                sb.insert(0, chs);
            } else {
                sb.append(chs);
            }
            return sb.toString();
        }
        int padLen = leng - str.length();
        if (padLen <= 0) {
            return str;
        }
        StringBuffer sb = new StringBuffer(str);
        char[] chs = new char[padLen];
        Arrays.fill(chs, c);
        if (isRight) {
            sb.insert(0, chs);
        } else {
            sb.append(chs);
        }
        return sb.toString();

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSalePrice() {
        return salePrice;
    }

    public void setSalePrice(String salePrice) {
        this.salePrice = salePrice;
    }

    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

}
