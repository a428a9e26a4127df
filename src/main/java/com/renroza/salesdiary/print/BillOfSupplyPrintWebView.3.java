package com.renroza.salesdiary.print;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import java.text.DateFormat;
import java.util.Date;

public class BillOfSupplyPrintWebView extends BaseFragment {

    String qrCodeForPrint = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mP8/wUAAvgB9ao4KKIAAAAASUVORK5CYII=";
    WebView browser;

    String htmltext;
    Double subtotal = 0.0, total_items_qty = 0.0;
    Boolean containsPerUnitPrice = false;
    DateFormat df;
    Date time;
    private OEDataRow orderObj;

    boolean cgstPresent = false, sgstPresent = false, igstPresent = false, vatPresent = false, cessPresent = false, taxPresent = false, mrpPresent = false;
    int partnerShippingID = 0, partnerInvID = 0;
    String retailerCode = "", poNumber = "", grnNumber = "", eSignedText = "", supplierImage = "", companylogo = "", printText = "";

    String retailerDetails = "", shippingDetails = "", supplierDetails = "";
    String salesman, invoicenumber, orderno, routename;
    double vps_discount;
    Context context;

    private static String htmlText(String value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }


    private void constructHTMLNew() {

        if (companylogo.equalsIgnoreCase("") && !supplierImage.equalsIgnoreCase(""))
            companylogo = "data:image/png; base64," + supplierImage;

        String customerDetailHeader = "", customerDetailHTML = "";

        if (partnerInvID != partnerShippingID) {
            customerDetailHTML = "	<td class=\"tr4 tdaddress\"><p class=\"p2 ft4\">" + shippingDetails + "</p></td>\n";
            customerDetailHeader = "	<td class=\"trb td4\"><p class=\"ps ft2\">Shipping</p></td>\n";
        }

        // the rounded total is computed but not shown on this print
        if (orderObj.hasField("tax_source"))
            MathHelper.roundConfig( (orderObj.getDouble("amount_total") + orderObj.getDouble("tax_source")) + "");
        else MathHelper.roundConfig( orderObj.getDouble("amount_total") + "");

        String taxHeading;
        String mrpRowHead = "";
        String netRate = "";

        int tableColspan = 7;

        if (ModulesConfig.IsInstalled("feature_display_mrp", context)) {
            taxHeading = "	<td class=\"tr10 td10\"></td>\n";
        } else
            taxHeading =
                    "";

        if (ModulesConfig.IsInstalled("feature_display_per_unit_price", context)) {
            containsPerUnitPrice = true;
            netRate = "	<td class=\"tr10 td10\">Net Unit Price</td>\n";
            taxHeading += "	<td class=\"tr10 td10\"></td>\n";
        } else
            taxHeading += "";

        if (cgstPresent)
            tableColspan += 2;
        if (sgstPresent)
            tableColspan += 2;
        if (igstPresent)
            tableColspan += 2;
        if (cessPresent)
            tableColspan += 2;
        if (vatPresent)
            tableColspan += 2;
        if (taxPresent)
            tableColspan += 2;
        if (ModulesConfig.IsInstalled("feature_display_mrp", context)) {
            tableColspan++;
            mrpPresent = true;
            mrpRowHead = "	<td class=\"tr10 td10\">MRP</td>\n";
        }
        // the rounded discount is computed but not shown on this print
        MathHelper.roundConfig( vps_discount + "");

        htmltext = "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\n" +
                "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n" +
                "<style type=\"text/css\">\n" +
                "\n" +
                "body {margin-top: 0px;margin-left: 0px;}\n" +
                "\n" +
                "#page_1 {position:relative; overflow: hidden;margin: 16px 0px 0px 16px;padding: 0px;border: none;width: 804px;}\n" +
                "#page_1 #id1_1 {border:none;margin: 0px 0px 0px 0px;padding: 0px;border: 1px solid black;height: 200px;width: 802px;overflow: hidden;}\n" +
                "#page_1 #id1_2 {border:none;margin: 17px 0px 0px 0px;padding: 0px;border:none;width: 804px;overflow: hidden;}\n" +
                "#page_1 #id1_2 #id1_2_1 {float:left;border:none;margin: 0px 0px 0px 0px;padding: 0px;border:none;width: 298px;overflow: hidden;}\n" +
                "#page_1 #id1_2 #id1_2_2 {float:left;border:none;margin: 0px 0px 0px 0px;padding: 0px;border:none;width: 255px;overflow: hidden;}\n" +
                "#page_1 #id1_2 #id1_2_3 {float:left;border:none;margin: 0px 0px 0px 0px;padding: 0px;border:none;width: 448px;overflow: hidden;}\n" +
                "#page_1 #id1_3 {border:none;margin: 0px 0px 0px 0px;padding: 0px;border:none;width: 804px;overflow: hidden;}\n" +
                "#page_1 #id1_3 #id1_3_1 {float:left;border:none;margin: 0px 0px 0px 0px;padding: 0px;border:none;width: 804px;overflow: hidden;}\n" +
                "#page_1 #id1_3 #id1_3_2 {float:left;border:none;margin: 3px 0px 0px 0px;padding: 0px;border:none;width: 450px;overflow: hidden;}\n" +
                "#page_1 #id1_4 { margin: 0px 0px 0px 0px;padding: 0px;width: 802px;overflow: hidden;}\n" +
                "#page_1 #id1_5 {border:none;margin: 1px 0px 0px 0px;padding: 0px;border:none;width: 698px;overflow: hidden;}\n" +
                "\n" +
                "#page_1 #p1dimg1 {border-left: #000000 1px solid;position:absolute;top:0px;left:600px;z-index:-1;width:200px;height:200px;}\n" +
                "#page_1 #p1dimg1 #p1img1 {width:200px;height:200px;}\n" +
                "#page_1 #p1dimg2 {position:absolute;top:103px;left:100px;z-index:-1;width:100px;height:100px;}\n" +
                "#page_1 #p1dimg2  {width:100px;height:100px;} #p1img2 {position:absolute;left:2px;top:2px;}\t\n" +
                "#p1img2 {padding:2px,2px,2px,2px; width:auto; height:60px;max-width : 250px}\n" +
                "\n" +
                ".plainLine{width : 802px;border : #000000 1px solid;}\n" +
                ".bottomLogo{ width:auto; max-width : 100px;height:20px;position: relative;top: 5px;}\n" +
                ".bottomFloat{float : right}\n" +
                ".surroundBorder {border : #000000 1px solid;}\n" +
                "\n" +
                ".ft1{font: bold 25px 'Arial';line-height: 30px;}\n" +
                ".ft2{font: bold 12px 'Arial';line-height: 15px;}\n" +
                ".ftdisclaimer{font: 12px 'Arial';}\n" +
                ".ft4{font: 12px 'Arial';line-height: 15px;}\n" +
                ".ft7{font: 1px 'Arial';line-height: 4px;}\n" +
                ".ft8{font: 12px 'Arial';line-height: 14px;}\n" +
                "\n" +
                ".p1{text-align: center;width: 100%;margin-top: 91px;margin-bottom: 0px;}\n" +
                ".p2{text-align: left;margin-left: 4px; margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n" +
                ".ps{text-align: center;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n" +
                ".pIRN{text-align: left;vertical-align: bottom; padding-left:2px}\n" +
                ".p10{text-align: left;margin-top: 1px;margin-bottom: 0px;}\n" +
                ".p12{text-align: left;padding-left: 5px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n" +
                ".p24{text-align: right;padding-right: 5px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n" +
                ".pBottomText{text-align: left;margin-top: 19px;margin-bottom: 0px;margin-left: 4px;}\n" +
                ".pDisclaimerText{vertical-align: center;}\n" +
                "\n" +
                ".td0{padding: 0px;margin: 0px;width: 225px;vertical-align: bottom;}\n" +
                ".td1{padding: 0px;margin: 0px;width: 82px;vertical-align: bottom;}\n" +
                ".td2{padding: 0px;margin: 0px;width: 172px;vertical-align: bottom;}\n" +
                ".td3{padding: 0px;margin: 0px;width: 76px;vertical-align: bottom;}\n" +
                ".td4{padding: 0px;margin: 0px;width: 204px;vertical-align:center;background: #f9f9f9;}\n" +
                ".tdaddress{border-left: #000000 1px solid;border-right: #000000 1px solid;border-bottom: #000000 1px solid;margin: 2px,0px,2px,2px;width: 204px;vertical-align:top;background: #f9f9f9;}\n" +
                ".tdOCode{padding: 0px;margin: 0px;width: 204px;vertical-align:top;}\n" +
                ".td5{padding: 0px;margin: 0px;width: 30px;vertical-align: bottom;}\n" +
                ".td6{padding: 0px;margin: 0px;width: 1px;vertical-align: bottom;}\n" +
                ".td7{padding: 0px;margin: 0px;width: 195px;vertical-align: bottom;}\n" +
                ".td8{padding: 0px;margin: 0px;width: 1px;vertical-align: bottom;background: #f9f9f9;}\n" +
                ".td9{padding: 0px;margin: 0px;width: 142px;vertical-align: bottom;}\n" +
                ".tdProdName{padding-left: 4px;margin: 0px;" + "width : 20%; vertical-align: center;}\n" +
                ".td10{padding: 2px;text-align: center;margin: 0px;" + "width : calc(80%/" + (tableColspan - 1) + ");" + " vertical-align: center;}\n" +
                ".td11{padding: 0px;margin: 0px;width: 93px;vertical-align: bottom;}\n" +
                ".td12{padding: 0px;margin: 0px;width: 41px;vertical-align: bottom;}\n" +
                ".td13{padding: 0px;margin: 0px;width: 37px;vertical-align: bottom;}\n" +
                ".td14{padding: 0px;margin: 0px;width: 47px;vertical-align: bottom;}\n" +
                ".td15{padding: 0px;margin: 0px;width: 74px;vertical-align: bottom;}\n" +
                ".td16{padding: 0px;margin: 0px;width: 50px;vertical-align: bottom;}\n" +
                ".td17{padding: 0px;margin: 0px;width: 62px;vertical-align: bottom;}\n" +
                ".td18{padding: 0px;margin: 0px;width: 56px;vertical-align: bottom;}\n" +
                ".td19{padding: 0px;margin: 0px;width: 46px;vertical-align: bottom;}\n" +
                ".td20{padding: 0px;margin: 0px;width: 66px;vertical-align: bottom;}\n" +
                ".td21{border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 142px;vertical-align: bottom;}\n" +
                ".td22{border-bottom: #aaa 1px solid;padding: 0px;margin: 0px;width: 40px;vertical-align: bottom;}\n" +
                ".td23{border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 93px;vertical-align: bottom;}\n" +
                ".td24{border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 41px;vertical-align: bottom;}\n" +
                ".td25{border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 37px;vertical-align: bottom;}\n" +
                ".td26{border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 47px;vertical-align: bottom;}\n" +
                ".td27{border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 74px;vertical-align: bottom;}\n" +
                ".td28{border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 50px;vertical-align: bottom;}\n" +
                ".td29{border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 62px;vertical-align: bottom;}\n" +
                ".td30{border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 56px;vertical-align: bottom;}\n" +
                ".td31{border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 46px;vertical-align: bottom;}\n" +
                ".td32{border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 66px;vertical-align: bottom;}\n" +
                ".td33{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 142px;vertical-align: bottom;}\n" +
                ".td34{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 40px;vertical-align: bottom;}\n" +
                ".td35{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 93px;vertical-align: bottom;}\n" +
                ".td36{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 41px;vertical-align: bottom;}\n" +
                ".td37{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 37px;vertical-align: bottom;}\n" +
                ".td38{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 47px;vertical-align: bottom;}\n" +
                ".td39{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 74px;vertical-align: bottom;}\n" +
                ".td40{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 50px;vertical-align: bottom;}\n" +
                ".td41{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 62px;vertical-align: bottom;}\n" +
                ".td42{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 56px;vertical-align: bottom;}\n" +
                ".td43{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 46px;vertical-align: bottom;}\n" +
                ".td44{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 17px;vertical-align: bottom;}\n" +
                ".td45{padding: 0px;margin: 0px;width: 49px;vertical-align: bottom;}\n" +
                ".td46{padding: 0px;margin: 0px;width: 17px;vertical-align: bottom;}\n" +
                ".td47{padding: 0px;margin: 0px;width: 97px;vertical-align: bottom;}\n" +
                ".td48{padding: 0px;margin: 0px;width: 65px;vertical-align: bottom;}\n" +
                ".td49{border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 97px;vertical-align: bottom;}\n" +
                ".td50{border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 65px;vertical-align: bottom;}\n" +
                "\n" +
                ".tr0{height: 22px;border-right : 1px solid black;}\n" +
                ".trtax{height: 22px}\n" +
                ".trsubtotal{height: 22px;border-top : 1px solid black;}\n" +
                ".tr1{height: 17px; border-bottom : 1px solid black;border-right : 1px solid black;}\n" +
                ".tr2{height: 20px;}\n" +
                ".tr3{height: 18px;}\n" +
                ".tr4{height: 19px;}\n" +
                ".trb{height: 19px; border: 1px solid black;}\n" +
                ".tr5{height: 16px;}\n" +
                ".tr6{height: 29px;}\n" +
                ".tr7{height: 31px;}\n" +
                ".tr8{height: 15px;}\n" +
                ".tr9{height: 2px;}\n" +
                ".tr10{height: 23px;font: bold 12px 'Arial';}\n" +
                ".tr11{height: 4px;}\n" +
                ".tr12{height: 14px;font: 12px 'Arial';}}\n" +
                ".tr13{height: 6px;}\n" +
                ".tr14{height: 7px;}\n" +
                ".tr15{height: 8px;}\n" +
                ".tr16{height: 9px;}\n" +
                "\n" +
                ".t0{width: 600px;margin-top: 48px;font: bold 12px 'Arial';border-top : 1px solid black; border-bottom : 1px solid black;}\n" +
                ".t1{width: 100%;font: 12px 'Arial';}\n" +
                ".t2{width: 804px;font: 12px 'Arial';}\n" +
                ".t3{width: 162px;align: right; margin-top: 7px;font: 12px 'Arial';float: right;}\n" +
                "\n" +
                "</style>\n" +
                "</head>\n" +
                "\n" +
                "<body>\n" +
                "<div id=\"page_1\">\n" +
                "<div id=\"p1dimg1\">\n" +
                "<img src=\"data:image/jpg;base64,"
                + qrCodeForPrint + "\" id=\"p1img1\"></div>\n" +
                "<div id=\"p1img2\">\n" +
                "<img src=\"" + companylogo + "\"   id=\"p1img2\"></div>\n" +
                "\n" +
                "<div id=\"id1_1\">\n" +
                "<table>\n" +
                "<tbody><tr>\n" +
                "<td></td>\n" +
                "<td class=\"p1 ft1\">BILL OF SUPPLY</td>\n" +
                "<td></td>\n" +
                "</tr>\n" +
                "</tbody></table>\n" +
                "<table cellpadding=\"0\" cellspacing=\"0\" class=\"t0\">\n" +
                "<tbody><tr>\n" +
                "	<td class=\"tr0 td2\"><p class=\"p2 ft2\">Invoice No:</p></td>\n" +
                "	<td class=\"tr0 td2\"><p class=\"p2 ft2\">Order Date:</p></td>\n" +
                "	<td class=\"tr0 td2\"><p class=\"p2 ft2\">Salesperson:</p></td>\n" +

                "</tr>\n" +
                "<tr>\n" +
                "	<td class=\"tr1 td2\"><p class=\"p2 ft4\">" + htmlText(invoicenumber) + "</p></td>\n" +
                "	<td class=\"tr1 td2\"><p class=\"p2 ft4\">" + df.format(time) + "</p></td>\n" +
                "	<td class=\"tr1 td2\"><p class=\"p2 ft4\">" + htmlText(salesman) + "</p></td>\n" +
                "</tr>\n" +
                "<tr>\n" +
                "	<td class=\"tr0 td2\"><p class=\"p2 ft2\">Order reference:</p></td>\n" +
                "	<td class=\"tr0 td2\"><p class=\"p2 ft2\">Beat:</p></td>\n" +
                "	<td class=\"tr0 td2\"><p class=\"p2 ft2\"></p></td>\n" +
                "</tr>\n" +
                "<tr>\n" +
                "	<td class=\"tr1 td2\"><p class=\"p2 ft4\">" + htmlText(orderno) + "</p></td>\n" +
                "	<td class=\"tr1 td2\"><p class=\"p2 ft4\">" + htmlText(routename) + "</p></td>\n" +
                "	<td class=\"tr1 td2\"><p class=\"p2 ft4\"></p></td>\n" +
                "</tr>\n" +
                "</tbody></table>\n" +
                "</div>\n" +
                "<div id=\"id1_3\">\n" +
                "<div id=\"id1_3_1\">\n" +
                "<table cellpadding=\"0\" cellspacing=\"0\" class=\"t1\">\n" +
                "<tbody><tr>\n" +
                "	<td class=\"trb td4\"><p class=\"ps ft2\">Customer</p></td>\n" +
                customerDetailHeader +
                "	<td class=\"trb td4\"><p class=\"ps ft2\">" + LabelConfigModel.SupplierLabel + "</p></td>\n" +
                "</tr>\n" +
                "<tr>\n" +
                "	<td class=\"tr4 tdaddress\"><p class=\"p2 ft4\">" + retailerDetails + "</p></td>\n" +
                customerDetailHTML +
                "	<td class=\"tr4 tdaddress\"><p class=\"p2 ft4\">" + supplierDetails + "</p></td>\n" +
                "</tr>\n" +
                "</tbody></table>\n" +
                "</div>\n" +
                "</div>\n" +/* outlet code, PO and GRN table */
                "<div class=\"surroundBorder\">\n<br>\n" +
                "<table cellpadding=\"0\" cellspacing=\"0\" class=\"t1\">\n" +
                "<tbody><tr>\n" +
                "	<td class=\"tr4 tdOCode\"><p class=\"p2 ft2\">Outlet Code</p></td>\n" +
                "	<td class=\"tr4 tdOCode\"><p class=\"p2 ft2\">PO</p></td>\n" +
                "	<td class=\"tr4 tdOCode\"><p class=\"p2 ft2\">GRN</p></td>\n" +
                "</tr>\n" +
                "<tr>\n" +
                "	<td class=\"tr4 tdOCode\"><p class=\"p2 ft4\">" + htmlText(retailerCode) + "</p></td>\n" +
                "	<td class=\"tr4 tdOCode\"><p class=\"p2 ft4\">" + htmlText(poNumber) + "</p></td>\n" +
                "	<td class=\"tr4 tdOCode\"><p class=\"p2 ft4\">" + htmlText(grnNumber) + "</p></td>\n" +
                "</tr>\n" +
                "</tbody></table>\n" +
                "<br>\n" +
                "</div>\n" +
                
                "<div id=\"id1_4\" class=\"surroundBorder\">\n" +
                "<table cellpadding=\"0\" cellspacing=\"0\" class=\"t2\">\n" +
                "<tbody><tr>\n" +
                "	<td class=\"tr10 tdProdName\"></td>\n" +
                "	<td class=\"tr10 td10\"></td>\n" +
                "	<td class=\"tr10 td10\"></td>\n" +
                "	<td class=\"tr10 td10\"></td>\n" +
                "	<td class=\"tr10 td10\"></td>\n" +
                "	<td class=\"tr10 td10\"></td>\n" +
                taxHeading +
                "	<td class=\"tr10 td10\"></td>\n" +
                "</tr>\n" +
                "<tr>\n" +
                "	<td class=\"tr10 tdProdName\">Product</td>\n" +
                mrpRowHead +
                "	<td class=\"tr10 td10\">HSN</td>\n" +
                "	<td class=\"tr10 td10\">Qty</td>\n" +
                "	<td class=\"tr10 td10\">UOM</td>\n" +
                "	<td class=\"tr10 td10\">Price</td>\n" +
                netRate +
                "	<td class=\"tr10 td10\">Total</td>\n" +
                "</tr>\n" +
                "<tr>\n" +
                "	<td class=\"tr11 td21\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td21\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td23\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td24\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td25\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td26\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td27\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td28\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td29\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td30\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td28\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td31\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td32\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td31\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td32\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "</tr>\n" +

                fetchProducts() +

                "<tr>\n" +
                "	<td class=\"tr11 td21\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td21\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td23\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td24\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td25\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td26\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td27\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td28\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td29\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td30\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td28\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td31\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td28\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td31\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td32\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "</tr>\n" +

                "</tbody></table>\n" +
                "\n" +
                "<br>\n" +
                "\n" +
                "<table cellpadding=\"0\" cellspacing=\"0\" class=\"t3\">\n" +
                "<tbody>\n" +
                "<tr>\n" +
                "	<td class=\"trsubtotal td47\"><p class=\"p2 ft4\">Total</p></td>\n" +
                "	<td class=\"trsubtotal td48\"><p class=\"p24 ft4\">" + MathHelper.roundConfig( subtotal + "") + "</p></td>\n" +
                "</tr>\n" +
                "</tbody></table>\n" +

                "<p class=\"pBottomText ft2\">Total Qty: <span class=\"ft4\">" + Math.abs(total_items_qty.doubleValue()) + "</span></p>\n" +
                "<p class=\"pBottomText ft4\"><span class=\"ft2\">Amount In Words: </span>" + PrintHelper.convertToIndianCurrency("" + MathHelper.roundConfig( subtotal + "")) + "</p>\n" +
                "\n" +
                "</div>\n" +
                "\n" +
                "<div class = \"plainLine\">\n" +
                "<p class=\"pDisclaimerText ftdisclaimer\">" + printText + "</p>\n" +
                "<div>\n" +
                "\n" +
                "\n" +
                "<p class=\"ftdisclaimer\">This is computer generated, No signature is required.</p>" +

                "<div class = \"plainLine\" style = \"height : 80px;\">\n" +
                "<p style = \"display : inline\"> created by </p>\n" +
                "<img class = \"bottomLogo\" src = \"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAALMAAAAmCAYAAACPv6oDAAAACXBIWXMAAAsSAAALEgHS3X78AAAKi0lEQVR4nO1dzXXbuBb+kpMCMBU8oILIbCB0BWNXMNQCa0sVWKpA0hoL0RVYqcBMAzKnAjIVBB3MW+BCAimAv7L98obfOTqWSBC4BC7uP+lP6ACmFAPwCCAGMKPDGkAO4DuAg5ay7NLXhAlvhU9tDZhSdwD2AFhL0xTAemLqCR+FRmZmSs0AvPboTwNYainTETRNmDAIn1vOb3r2xwDsmVL7gfRMmDAYbcwcD+w3YUr13QgTJoxCGzOPwYLs7QkT3gVtNvM/I/vXAISWUo/s510gIj7DpaNbFsey/AByPgTkJzEtZfbRtPTFl5bzGYabGoBhjAWAVdcLRMQ5AA4TAmQ4hwB1cSzzEbR0wQaX97tGD/p/Z5BpuKDvmZby9oNJ6oU2Zl5jHDMDwAM6MIOI+ILa8oY2GmaDPRXH8jCSrt8WPTVmTp8fHaJMrlkY96Pq49FoM5Oq2Y4cgzXZziLiMxHxVxipyNv6gpnwZxHxQkQ8GUnbvwEzAAlMlOkXU2rR0LZ8F4reCK0OoJZyifEMPfMdFBFnAF5C51vAAezJLJnQDQzAhin1QlndOpYwmi8DcP+OdF0FbWYGAMPQTKnvMJlAPmCcb4HjG7RnFpuQ/ZucswBuQ84aOXMzAH+hajbEAF6YUreuc66lzAH8Vnayi07MDJxMDsGUSnA5Ob1BUjkJnN7C1HwAZvN8o/F4rd16DA3/7yDmzAGkTKkYVWE0g9GKNx9C3BugMzNbkBPhm5y+CJkW2+JYLmvHUgAQEY9xLnjKimOZ+ToQEb+D2QAzos+lMYNZ4N0YqU6b8Q7AnzhHX0B9lwB+AEiLYxkMS9L9WMHg0nhy2opjmQ6l0YWWMmNK3aBq1s2YUist5QoAaE1jOlf6HEamFPfQa2nO6mFYptTK+Zna2h3q5w5GM6eoCrYDbcRG1OjVX5wTDOYm8y5x4cDkvCmIeTNiggqIuRYwzMEbuonpsxAR922cVpDjGTKRrGq/A/AoIr6sMyTR+oywdrN9JCLiG5iNt+pLZx1aSs2UugVQOLQ/MKW2tOYxjLAAzKY/0U0a+QHNa62ZUmstpetjPTrfM6aUhpm7xD0OIxRs31/RzWbfONekn4nQDYBfMIz5q2sqmiZg3qVtDyQkWYMojqVPKj/Sh/cYa0HM0hki4nt0qyIEtdl7oi4v6G6mMQAPtAFGg9bM3cBWw/gHV4ozpV5g7rlNaFkHMzSn1uFPPOd2zvc7ktzhgcx5l57dZ9px9XDNoh7CYUolFNr5hylV0HXWLkubBoZRuXWE1AjDOfS26BGt2LU38WJBmb9WUCw8GTDG3moTYuy+mmzXZK70BZkPbn9/NrQtcWkCLWEcRfvZ1vpbkAlQxyOq957B+D0lgEOtjyR4AwYPLk1ayvwzjFpubOypaeYwcUtLsI9ZXVwwLi1O2nANh1EjhYj4q4j4pomxyf51+0thtIad8DnM5PkQmoMTaOxHz6kSwH1xLD8Vx/ITjeXbqPbar55za+f6P2q0aowPjfrgJp3aNtcc5p5utZQ3WsqtljJzPpa5XWb0zakd5wDgDy3lrZZypaUsSWOkLde7cLXJDmh2ADlTKqYoRhPDZ2gPtmeB40uc7cMm2DYLEfEMZvF9fT4B+AnjRPokWSoi7lPxXSRlgkvTQgO4cccqjmUmIn4LUwfOnbYxbQjfWO71dlFT0hj8mlLZwU/nO29qSDzQGPXQUuZMqQPOEjXUZ6qlDJmmO5ytBJf/KiDhavvXoI35GWF1D5wnPmSvdbHjDiGHkhbpFu1miosYwIuI+MrTX1Ycy1XL4j/1GMuFTxUvfWPRMd84MfzzvRERfxYRT1zbuDiW+W+Wtv+75XyJqr1eAZk07v2GhKi7Fif++gJjItRtZgurEn/A77C4seAQvjecsws/FxFfw0h6d9c14VFEvPRECmJUPeM6hjpSvv6+NZg+//Ec4wgv+B199iLiB9CzlW8klQehISxn4btnF0HB5uAJZxMiYUot3Wso6pY47U++0hct5YHCJb5FTphSaxibrc4gOUy8mcFvSwKOCmgD2bxLAEtSrzHMzmwyATY4x6Dbwl1vgaRn+6/FsVyJiLclnSxjb0TE528knV3GK5saUibRV1HYF22+FYgfS5w3TIKqz+Dayrkbj7a1GWlD/880yA1M7G8N4J5+AybUwv2XIh1Sy0zqdVscyxsAooE+JiIeOzUecd+x3hlWYNyjm1NnIzvJG9DiMkUWJMAw8rXmtisvuJGph9q5h0C7kwPoGt51zAC8krg/gCQtheba4rqN4TKqlps31SmTxJ6LiP+EXwNwVDNwFtaR+htVyWOlzDWQo/sCASSZyHRYiojvYJiqVQOJiF/N5KCwq6uJmySmmxwqYYRZRSI6/cYwjD8WKc5rdHIEa7HlC63/BTCGN1MqRVhtcgDPTCnA3BDvQlDTawcoMTID8Coivu6Q4crgZ2YGfyGTVz2PSD7kuGS4vDiWg5NGtFG3ALZke9/BX9PNaOxs6FinjgxDuPPoTVs7bWPn0G3LqyT4GNosKFOZ4syPf8HcuyuVL+xvtwR0iW5ShnehBw1eK8El7NFJkoSYra5uLHL47f3QvbTGlAPIPMeC2UoRcSYifpH9ExHnFDeP3ePFsSzJtBJojjANBjHnM6rz1bRO3P3R4Z0ooerIIXC1ekK+2UVs2cWJmYnLr1WFtmuylWkh49phDqNafomIv1CSZEV/C/hTrhphVV9JAVvmCvTTBSGT6ZmYNqZxYsoUvoKK4msMbbNgL3SfSZ1OjCuL9YLMwldUtUtKpmMIlXltSjFT/8lgAusDnyv+LJ5x3lxeM6eSNNFSbplSbfZbG3JbhdWAuMP5tjYApXlFxH/gkknvYBIVVnKPuScUx7IUEd/C71skMFI6dPmezmWoLnhMnz09ElYG6NShCkGYyrfQuNYE84U7c7RoT0qElM61z0ypuctIxOAPCPtcY7CDyTwDVX7wChZfBnCOfm8xqqO1Co3CUxpGSg22YR07Ow30xXDFCEdxLJctddghWA3SpBWaNlyTxhzizG4pBd0FO2cMGwwocfaduNM2FOIdBC1lSkVLbp/BcO/FY1O064aaG9uuj6gXx3ILE3Zbo19EADBO0+mJCCeT2NaPxsg6B3L4+sxPBpPyzume79HvWbslXXcNZDBOXOeyVyrnrI/PcZk8yVCtoIz7k+dFXQoHEy/e2gwt5YopZZ/u6Iq8zyQBJyZckfq+Q/iJEoCKvxEoqi+OZS4ifoNz8b7bRwmzm3fwS8C89teFb6yViHiKc3F+HKD1qR52pAjLoZapDF0feoAg8xwLQcOE3rq8qbV0+j7R7Tw2V3+QIKdrnijZ4Yu4uL+HhBYzVKMvwXBv8CUw5D26RdxN0ABupjeATrg26EkVy8y5k6y7QPDpbBLlXR9uvJ8YecK1QQI1mPGro+29GTnanySZ/46vcprwvwWmFGNK7W34j/6+4GwZBB0/iy7vzUgRZuj59C7mCVfCAiZKVNAbmwrUHotqq/NpfXO+BQXF3fcuT4w84SogKVw0NDloKVsfcO38SltHQmeYGHnCFUH+1hyXkSMN869FOr1dqbNknjDhPUBSmgPQXd6d4eK/WCNyLJ+xmy4AAAAASUVORK5CYII=\"></img>\n" +

                eSignedText +
                "\n" +
                "</div>\n" +
                "\n" +
                "\n" +
                "</body></html>";

        browser.loadDataWithBaseURL(null, htmltext, "text/html", "UTF-8", null);

    }

}
