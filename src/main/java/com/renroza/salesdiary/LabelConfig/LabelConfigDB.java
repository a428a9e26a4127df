/*
 * Keeps configurable screen label texts in the label_config table as label/display pairs and
 * copies them into the static fields of LabelConfigModel. UpdateLabelConfig reads the rows and
 * matches each label against a fixed set of keys. When the row has a display field, it overwrites
 * the matching static string, and it ignores labels it does not know. Because the targets are
 * shared statics, code that reads LabelConfigModel after the call sees the new text. Fields with
 * no row in the table keep whatever value they held before.
 */
package com.renroza.salesdiary.LabelConfig;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

/**
 * Table definition for OEDatabase: the two varchar(150) columns from getModelColumns, plus the
 * model and table names returned below.
 */
public class LabelConfigDB extends OEDatabase {

    /**
     * Passes the context straight to OEDatabase; any exception it throws goes to the caller.
     */
    public LabelConfigDB(Context context) throws Exception {
        super(context);
    }

    /**
     * Static, so callers need no helper of their own: it builds one, and any exception from
     * construction, select or row access goes to the caller, leaving labels copied before the
     * failure in place.
     */
    public static void UpdateLabelConfig(Context context) throws Exception {

        LabelConfigDB dbhelper = new LabelConfigDB(context);
        // Rows are applied in the order select returns them, so when two rows share a label the
        // later one decides the text.
        List<OEDataRow> list_setting = dbhelper.select();
        for (OEDataRow row : list_setting) {

            // A String switch compares with equals, so keys are case-sensitive and must match
            // exactly; a row labelled 'retailer' changes nothing. There is no default branch, so
            // unknown labels are skipped silently.
            switch (row.getString("label")) {
                case "DriverName":
                    // hasField guards rows with no display value. For every key except the two
                    // currency keys, such a row leaves the current text (the default or an earlier
                    // value) untouched.
                    if (row.hasField("display")) {
                        LabelConfigModel.DriverName = row.getString("display");
                    }
                    break;
                case "CheckIN":
                    if (row.hasField("display")) {
                        LabelConfigModel.CheckIN = row.getString("display");
                    }
                    break;
                case "Retailer":
                    if (row.hasField("display")) {
                        LabelConfigModel.Retailer = row.getString("display");
                    }
                    break;
                case "Visits":
                    if (row.hasField("display")) {
                        LabelConfigModel.Visits = row.getString("display");
                    }
                    break;
                // The key is 'Frontfacing' with a lower-case f while the field is FrontFacing; a
                // row must use the key's spelling to take effect.
                case "Frontfacing":
                    if (row.hasField("display")) {
                        LabelConfigModel.FrontFacing = row.getString("display");
                    }
                    break;
                case "LineOfDisplay":
                    if (row.hasField("display")) {
                        LabelConfigModel.LineOfDisplay = row.getString("display");
                    }
                    break;
                case "BTLActivity":
                    if (row.hasField("display")) {
                        LabelConfigModel.BTLActivity = row.getString("display");
                    }
                    break;
                case "Leads":
                    if (row.hasField("display")) {
                        LabelConfigModel.Leads = row.getString("display");
                    }
                    break;
                case "Tasks":
                    if (row.hasField("display")) {
                        LabelConfigModel.Tasks = row.getString("display");
                    }
                    break;
                case "Assessment":
                    if (row.hasField("display")) {
                        LabelConfigModel.Assessment = row.getString("display");
                    }
                    break;
                case "UserSurvey":
                    if (row.hasField("display")) {
                        LabelConfigModel.UserSurvey = row.getString("display");
                    }
                    break;
                // AssetHeading and Asset are separate keys, so the heading and the item label can
                // be set independently.
                case "AssetHeading":
                    if (row.hasField("display")) {
                        LabelConfigModel.AssetHeading = row.getString("display");
                    }
                    break;
                case "MarketIntelligence":
                    if (row.hasField("display")) {
                        LabelConfigModel.MarketIntelligence = row.getString("display");
                    }
                    break;
                case "Asset":
                    if (row.hasField("display")) {
                        LabelConfigModel.Asset = row.getString("display");
                    }
                    break;
                case "Price":
                    if (row.hasField("display")) {
                        LabelConfigModel.Price = row.getString("display");
                    }
                    break;
                case "SecondaryOrderHeading":
                    if (row.hasField("display")) {
                        LabelConfigModel.SecondaryOrderHeading = row.getString("display");
                    }
                    break;
                case "SecondaryPlaceOrder":
                    if (row.hasField("display")) {
                        LabelConfigModel.SecondaryPlaceOrder = row.getString("display");
                    }
                    break;
                case "TertiaryNewOrder":
                    if (row.hasField("display")) {
                        LabelConfigModel.TertiaryNewOrder = row.getString("display");
                    }
                    break;
                case "SecondaryNoOrder":
                    if (row.hasField("display")) {
                        LabelConfigModel.SecondaryNoOrder = row.getString("display");
                    }
                    break;
                // Each key sets exactly one field; VansaleCarryOver here has no link to the
                // Secondary keys around it.
                case "VansaleCarryOver":
                    if (row.hasField("display")) {
                        LabelConfigModel.VansaleCarryOver = row.getString("display");
                    }
                    break;
                case "SecondaryLastOrder":
                    if (row.hasField("display")) {
                        LabelConfigModel.SecondaryLastOrder = row.getString("display");
                    }
                    break;
                case "SecondaryZeroOrder":
                    if (row.hasField("display")) {
                        LabelConfigModel.SecondaryZeroOrder = row.getString("display");
                    }
                    break;
                case "SecondaryOrderFrequency":
                    if (row.hasField("display")) {
                        LabelConfigModel.SecondaryOrderFrequency = row.getString("display");
                    }
                    break;
                case "SecondaryOrderNumber":
                    if (row.hasField("display")) {
                        LabelConfigModel.SecondaryOrderNumber = row.getString("display");
                    }
                    break;
                case "SecondaryOrderDate":
                    if (row.hasField("display")) {
                        LabelConfigModel.SecondaryOrderDate = row.getString("display");
                    }
                    break;
                case "SecondaryNewOrder":
                    if (row.hasField("display")) {
                        LabelConfigModel.SecondaryNewOrder = row.getString("display");
                    }
                    break;
                case "PrimaryNoOrder":
                    if (row.hasField("display")) {
                        LabelConfigModel.PrimaryNoOrder = row.getString("display");
                    }
                    break;
                case "PrimaryPlaceOrder":
                    if (row.hasField("display")) {
                        LabelConfigModel.PrimaryPlaceOrder = row.getString("display");
                    }
                    break;
                case "SecondaryUnscheduledOrder":
                    if (row.hasField("display")) {
                        LabelConfigModel.SecondaryUnscheduledOrder = row.getString("display");
                    }
                    break;
                case "SecondaryNotVisited":
                    if (row.hasField("display")) {
                        LabelConfigModel.SecondaryNotVisited = row.getString("display");
                    }
                    break;
                case "KeyOutlet":
                    if (row.hasField("display")) {
                        LabelConfigModel.KeyOutlet = row.getString("display");
                    }
                    break;
                case "RetailerKyc":
                    if (row.hasField("display")) {
                        LabelConfigModel.RetailerKyc = row.getString("display");
                    }
                    break;
                // The key matched here is 'SecondaryConfirmOder', and it feeds the
                // SecondaryConfirmOrder field; a row labelled 'SecondaryConfirmOrder' matches no
                // case and is skipped.
                case "SecondaryConfirmOder":
                    if (row.hasField("display")) {
                        LabelConfigModel.SecondaryConfirmOrder = row.getString("display");
                    }
                    break;
                // The key is the singular 'DailyGoal', but it sets the plural DailyGoals field.
                case "DailyGoal":
                    if (row.hasField("display")) {
                        LabelConfigModel.DailyGoals = row.getString("display");
                    }
                    break;
                case "SupplierLabel":
                    if (row.hasField("display")) {
                        LabelConfigModel.SupplierLabel = row.getString("display");
                    }
                    break;
                // Unlike every other key, a currency row without a display field clears the label
                // to an empty string instead of keeping the old value; a PrimaryCurrency row
                // lacking display turns 'X' into ''.
                case "PrimaryCurrency":
                    if (row.hasField("display")) {
                        LabelConfigModel.PrimaryCurrency = row.getString("display");
                    } else LabelConfigModel.PrimaryCurrency = "";
                    break;
                // Same clearing rule as PrimaryCurrency: a missing display empties
                // SecondaryCurrency.
                case "SecondaryCurrency":
                    if (row.hasField("display")) {
                        LabelConfigModel.SecondaryCurrency = row.getString("display");
                    } else LabelConfigModel.SecondaryCurrency = "";
                    break;
                case "RetailAudit":
                    if (row.hasField("display")) {
                        LabelConfigModel.RetailAudit = row.getString("display");
                    }
                    break;
                // The keys p1 to p5 map one to one onto the fields of the same name.
                case "p1":
                    if (row.hasField("display")) {
                        LabelConfigModel.p1 = row.getString("display");
                    }
                    break;
                case "p2":
                    if (row.hasField("display")) {
                        LabelConfigModel.p2 = row.getString("display");
                    }
                    break;
                case "p3":
                    if (row.hasField("display")) {
                        LabelConfigModel.p3 = row.getString("display");
                    }
                    break;
                case "p4":
                    if (row.hasField("display")) {
                        LabelConfigModel.p4 = row.getString("display");
                    }
                    break;
                case "p5":
                    if (row.hasField("display")) {
                        LabelConfigModel.p5 = row.getString("display");
                    }
                    break;
                // TaxLabel replaces the tax id caption, which starts as 'GSTIN' in
                // LabelConfigModel.
                case "TaxLabel":
                    if (row.hasField("display")) {
                        LabelConfigModel.TaxLabel = row.getString("display");
                    }
                    break;
                case "DraftTaxInvoice":
                    if (row.hasField("display")) {
                        LabelConfigModel.DraftTaxInvoice = row.getString("display");
                    }
                    break;
                // CashAndCredit, Credit and Cash are three separate keys, so each of the three
                // fields changes only when its own row is present.
                case "CashAndCredit":
                    if (row.hasField("display")) {
                        LabelConfigModel.CashAndCredit = row.getString("display");
                    }
                    break;
                case "Credit":
                    if (row.hasField("display")) {
                        LabelConfigModel.Credit = row.getString("display");
                    }
                    break;
                case "Cash":
                    if (row.hasField("display")) {
                        LabelConfigModel.Cash = row.getString("display");
                    }
                    break;
                case "Quote":
                    if (row.hasField("display")) {
                        LabelConfigModel.Quote = row.getString("display");
                    }
                    break;
                case "CreditNote":
                    if (row.hasField("display")) {
                        LabelConfigModel.CreditNote = row.getString("display");
                    }
                    break;
                case "TaxInvoice":
                    if (row.hasField("display")) {
                        LabelConfigModel.TaxInvoice = row.getString("display");
                    }
                    break;
                case "GoodsReplaceNote":
                    if (row.hasField("display")) {
                        LabelConfigModel.GoodsReplaceNote = row.getString("display");
                    }
                    break;
                case "ReturnDeliver":
                    if (row.hasField("display")) {
                        LabelConfigModel.ReturnDeliver = row.getString("display");
                    }
                    break;
            }

        }

    }

    /**
     * Rebuilds mColumns on each call, replacing any earlier list. label holds the key matched in
     * UpdateLabelConfig, and display holds the text copied into LabelConfigModel.
     */
    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("label", "label", BaseFields.varchar(150)));
        mColumns.add(new OEColumn("display", "display", BaseFields.varchar(150)));
        return mColumns;
    }

    @Override
    public String getModelName() {
        // Model name reported to the OEDatabase base class for this table.
        return "label.config";
    }

    @Override
    public String getTableName() {
        // Name of the local table that UpdateLabelConfig's select reads from.
        return "label_config";
    }

}
