/*
 * Holds the current text of each configurable screen label in public static strings that start at
 * built-in defaults. LabelConfigDB.UpdateLabelConfig overwrites them from stored configuration,
 * and ReinitializeLabel puts all but four of them back to its own defaults. Any reader sees
 * whichever of those two calls last wrote a field. Some initial values differ from the values
 * ReinitializeLabel sets, so the text before any reset can differ from the text after it.
 */
package com.renroza.salesdiary.LabelConfig;

/**
 * Never instantiated in this code; every member is static, so a change made anywhere in the
 * process is seen by all readers.
 */
public class LabelConfigModel {

    public static String FrontFacing = "Front Facing";

    public static String Asset = "Asset";
    public static String Assessment = "Assessment";
    /**
     * UserSurvey is not reset by ReinitializeLabel, so a configured value survives that call.
     */
    public static String UserSurvey = "User Survey";
    public static String Quote = "Quote";
    public static String CreditNote = "Credit Note";
    public static String Leads = "Leads";
    public static String Tasks = "Tasks";
    public static String RetailAudit = "Retail Audit";
    /**
     * DraftTaxInvoice and TaxInvoice start with the same text and differ only once configuration
     * sets one of them.
     */
    public static String DraftTaxInvoice = "Tax Invoice";
    public static String TaxInvoice = "Tax Invoice";
    public static String BTLActivity = "BTL Activity";
    public static String CheckIN = "Check-In";
    public static String LineOfDisplay = "Line of Display";
    public static String Retailer = "Retailer";
    public static String Visits = "Visit";
    public static String MarketIntelligence = "Market Intelligence";
    public static String RetailerKyc = "KYC";
    public static String GoodsReplaceNote = "Goods Replace Note";
    public static String ReturnDeliver = "Deliver";

    public static String AssetHeading = "Asset Management";
    public static String DailyGoals = "Daily Goals";

    public static String SecondaryPlaceOrder = "Place Order";
    public static String TertiaryNewOrder = "Offtake";
    public static String SecondaryLastOrder = "Last Order";
    public static String VansaleCarryOver = "Carry Over";
    public static String SecondaryNewOrder = "Order";
    public static String SecondaryConfirmOrder = "Confirm Order";
    public static String SecondaryNoOrder = "No Order";
    public static String SecondaryZeroOrder = "No Order";
    /**
     * Starts as 'Credit', the same as the Credit field. Like Cash and Credit, it is not reset by
     * ReinitializeLabel.
     */
    public static String CashAndCredit = "Credit";
    public static String SecondaryOrderNumber = "Order Number";
    public static String SecondaryOrderFrequency = "Order Frequency";
    public static String SecondaryOrderDate = "Order Date";
    public static String SecondaryNotVisited = "Not Visited";
    public static String PrimaryNoOrder = "No Order";
    public static String PrimaryPlaceOrder = "Order";
    public static String SecondaryOrderHeading = "Orders";
    public static String Price = "Price";
    public static String SecondaryUnscheduledOrder = "Unscheduled Order";

    public static String KeyOutlet = "Key Outlet";

    public static String SupplierLabel = "Supplier";
    /**
     * Both currency labels start empty. UpdateLabelConfig also empties them when their row has no
     * display value.
     */
    public static String SecondaryCurrency = "";
    public static String PrimaryCurrency = "";
    /**
     * The initial tax caption is 'GSTIN', but ReinitializeLabel sets 'GST ID'.
     */
    public static String TaxLabel = "GSTIN";

    /**
     * Starts empty, but ReinitializeLabel sets it to 'Driver Name'.
     */
    public static String DriverName = "";

    public static String Cash = "Cash";
    public static String Credit = "Credit";

    /**
     * p1 to p5 start empty and become 'Priority 1' to 'Priority 5' after ReinitializeLabel.
     */
    public static String p1 = "";
    public static String p2 = "";
    public static String p3 = "";
    public static String p4 = "";
    public static String p5 = "";

    //This method is to set variables to default
    public static void ReinitializeLabel() {
        // Resets every label field except UserSurvey, CashAndCredit, Cash and Credit, which keep
        // their last value. UpdateLabelConfig only overwrites fields whose key has a row, so a
        // reset before it drops stale text from earlier configuration.
        SecondaryOrderHeading = "Orders";
        SecondaryPlaceOrder = "Place Order";
        SecondaryConfirmOrder = "Confirm Order";
        SecondaryNewOrder = "Order";
        TertiaryNewOrder = "Offtake";
        SecondaryNoOrder = "No Order";
        VansaleCarryOver = "Carry Over";
        SecondaryLastOrder = "Last Order";
        SecondaryZeroOrder = "No Order";
        SecondaryOrderFrequency = "Order Frequency";
        // Resets to 'Order No', not the initial 'Order Number'.
        SecondaryOrderNumber = "Order No";
        SecondaryOrderDate = "Order Date";
        SecondaryUnscheduledOrder = "Unscheduled Order";
        SecondaryNotVisited = "Not Visited";

        KeyOutlet = "Key Outlet";

        PrimaryNoOrder = "No Order";
        PrimaryPlaceOrder = "Order";
        Price = "Price";
        TaxLabel = "GST ID";
        AssetHeading = "Asset Management";
        Asset = "Asset";
        Assessment = "Assessment";

        MarketIntelligence = "Market Intelligence";
        RetailerKyc = "KYC";
        DailyGoals = "Daily Goals";
        SupplierLabel = "Supplier";
        PrimaryCurrency = "";
        SecondaryCurrency = "";
        DriverName = "Driver Name";

        RetailAudit = "Retail Audit";

        p5 = "Priority 5";
        p4 = "Priority 4";
        p3 = "Priority 3";
        p2 = "Priority 2";
        p1 = "Priority 1";

        Tasks = "Tasks";
        DraftTaxInvoice = "Tax Invoice";
        Retailer = "Retailer";
        LineOfDisplay = "Line of Display";
        FrontFacing = "Front Facing";
        Visits = "Visit";
        BTLActivity = "BTL Activity";
        CheckIN = "Check-In";
        Leads = "Leads";
        Quote = "Quote";
        CreditNote = "Credit Note";
        TaxInvoice = "Tax Invoice";
        GoodsReplaceNote = "Goods Replace Note";
        ReturnDeliver = "Deliver";
    }
}
