package com.renroza.salesdiary.RetailerAudit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.pricelist.PricelistItemDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.util.MathHelper;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Fragment for a retailer stock audit. It computes availability, share and stock scores from the
 * audit lines of a session and hands a session over to an external audit app. The p1Count..p5Count
 * fields hold the per-priority line counts from the most recent score call.
 */
public class StartRetailerAvailabilityAudit extends BaseFragment {
    Bundle bundle;
    /**
     * Both score builders reset these counters on entry, so they reflect only the last call.
     */
    int p5Count = 0;
    int p4Count = 0;
    int p3Count = 0;
    int p2Count = 0;
    int p1Count = 0;

    TextView button_txv;
    OEDataRow retailerRow;
    int visit_id = 0;
    boolean unscheduled_visit = false;

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new AuditMasterDB(context);
    }

    /**
     * Percentage of distinct products in the session that were found available, as a whole-number
     * percent before rounding.
     */
    private double fetchSessionScore(int session_id){
        double score = 0;

        try{
            HashMap<Integer,Boolean> hasProduct = new HashMap<>();
            HashMap<Integer,Boolean> isProductChecked = new HashMap<>();
            int available_count = 0;
            int total_products = 0;
            RetailAuditLineDB lineDB = new RetailAuditLineDB(mContext);
            // Lines without a product_id are skipped, so they count toward neither the available
            // nor the total figure.
            List<OEDataRow> lineDBs = lineDB.selectRaw("session_id = "+session_id);
            for(OEDataRow line : lineDBs){
                if(line.hasField("product_id")){
                    int product_id = line.getM2ORecord("product_id").getID();
                    if(hasProduct.containsKey(product_id) == false){
                        if(line.hasField("availability") && line.getInt("availability") == 1){
                            hasProduct.put(product_id,true);
                            available_count++;
                        }
                    }

                    if(isProductChecked.containsKey(product_id) == false){
                        isProductChecked.put(product_id,true);
                        total_products++;
                    }
                }
            }

            // Integer division truncates before the value becomes a double: 2 of 3 available gives
            // 66, not 66.67. With no product lines the division by zero throws and is caught, so
            // the score stays 0.
            score = (available_count * 100) / total_products;
        }catch (Exception e){
            e.printStackTrace();
        }

        // The score passes through its string form because roundConfig takes a string.
        String _formated = score+"";
        return MathHelper.roundConfig(_formated).doubleValue();
    }
    /**
     * Builds the full session score object. It holds the "stock", "sod", "lod" and "outofstock"
     * sub-objects plus weight and volume totals, and each score sub-object carries an overall
     * "score" and P1..P5 entries. If the session has no product lines, the first division throws
     * and the object comes back empty.
     */
    private JSONObject fetchScoreJSONObj(int session_id){
        JSONObject scoreObj = new JSONObject();
        JSONObject stockScoreObj = new JSONObject();
        JSONObject outOfStockObj = new JSONObject();
        JSONObject lodScoreObj = new JSONObject();
        JSONObject sodScoreObj = new JSONObject();

        // Reset so that counts from an earlier call do not leak into this one.
        p5Count = 0;
        p4Count = 0;
        p3Count = 0;
        p2Count = 0;
        p1Count = 0;

        try{
            double total_weight = 0.0,total_volume = 0.0,closing_weight = 0.0,closing_volume = 0.0;
            int sos_value = 0, lod_value = 0;

            HashMap<Integer,Boolean> hasProduct = new HashMap<>();
            HashMap<Integer,Boolean> isProductChecked = new HashMap<>();
            int total_score = 0, available_score = 0;
            int p5_available = 0;
            int p5_sos = 0, p5_stock = 0;
            int p4_available = 0;
            int p4_sos = 0, p4_stock = 0;
            int p3_available = 0;
            int p3_sos = 0, p3_stock = 0;
            int p2_available = 0;
            int p2_sos = 0, p2_stock = 0;
            int p1_available = 0;
            int p1_sos = 0, p1_stock = 0;

            RetailAuditLineDB lineDB = new RetailAuditLineDB(mContext);
            List<OEDataRow> lineDBs = lineDB.selectRaw("session_id = "+session_id);
            for(OEDataRow line : lineDBs){

                if(line.hasField("product_id")){
                    int product_id = line.getM2ORecord("product_id").getID();
                    // Same rule as in fetchSessionScore: a product is available if any of its
                    // lines has availability 1, and each product is counted once in total_score.
                    if(hasProduct.containsKey(product_id) == false){
                        if(line.hasField("availability") && line.getInt("availability") == 1){
                            hasProduct.put(product_id,true);
                            available_score++;
                        }
                    }

                    if(isProductChecked.containsKey(product_id) == false){
                        isProductChecked.put(product_id,true);
                        total_score++;
                    }

                    ProductsDB productDB = new ProductsDB(mContext);
                    OEDataRow productRow = productDB.select(product_id);

                    if(productRow != null){
                        if(productRow.hasField("weight")){
                            if(productRow.getDouble("weight") > 0){
                                // The line's "volume" field acts as the quantity here. For
                                // example, weight 0.5 with line volume 4 adds 2.0. Products whose
                                // weight or volume is 0 or negative add nothing.
                                total_weight += (productRow.getDouble("weight")*line.getInt("volume"));
                                if(line.hasField("closing_qty"))
                                    closing_weight += (productRow.getDouble("weight")*line.getInt("closing_qty"));
                            }
                        }
                        if(productRow.hasField("volume")){
                            if(productRow.getDouble("volume") > 0){
                                total_volume += (productRow.getDouble("volume")*line.getInt("volume"));
                                if(line.hasField("closing_qty"))
                                    closing_volume += (productRow.getDouble("volume")*line.getInt("closing_qty"));
                            }
                        }
                    }
                }

                // Only positive sos and lod_value entries are summed, but every line still counts
                // in the divisor below.
                if(line.hasField("sos") && line.getInt("sos") > 0){
                    sos_value += line.getInt("sos");
                }
                if(line.hasField("lod_value") && line.getInt("lod_value") > 0){
                    lod_value += line.getInt("lod_value");
                }

                // Priority buckets count lines, not distinct products. A product with two lines at
                // priority 5 adds 2 to p5Count. Priorities outside 1..5 fall into no bucket.
                if(line.hasField("priority")){
                    if(line.getInt("priority") == 5){
                        p5Count++;
                        if(line.hasField("availability") && line.getInt("availability") == 1){
                            p5_available++;
                        }
                        if(line.hasField("sos") && line.getInt("sos") > 0){
                            p5_sos += line.getInt("sos");
                        }
                        if(line.hasField("lod_value") && line.getInt("lod_value") > 0){
                            p5_stock += line.getInt("lod_value");
                        }
                    }else if(line.getInt("priority") == 4){
                        p4Count++;
                        if(line.hasField("availability") && line.getInt("availability") == 1){
                            p4_available++;
                        }
                        if(line.hasField("sos") && line.getInt("sos") > 0){
                            p4_sos += line.getInt("sos");
                        }
                        if(line.hasField("lod_value") && line.getInt("lod_value") > 0){
                            p4_stock += line.getInt("lod_value");
                        }
                    }else if(line.getInt("priority") == 3){
                        p3Count++;
                        if(line.hasField("availability") && line.getInt("availability") == 1){
                            p3_available++;
                        }
                        if(line.hasField("sos") && line.getInt("sos") > 0){
                            p3_sos += line.getInt("sos");
                        }
                        if(line.hasField("lod_value") && line.getInt("lod_value") > 0){
                            p3_stock += line.getInt("lod_value");
                        }
                    }else if(line.getInt("priority") == 2){
                        p2Count++;
                        if(line.hasField("availability") && line.getInt("availability") == 1){
                            p2_available++;
                        }
                        if(line.hasField("sos") && line.getInt("sos") > 0){
                            p2_sos += line.getInt("sos");
                        }
                        if(line.hasField("lod_value") && line.getInt("lod_value") > 0){
                            p2_stock += line.getInt("lod_value");
                        }
                    }else if(line.getInt("priority") == 1){
                        p1Count++;
                        if(line.hasField("availability") && line.getInt("availability") == 1){
                            p1_available++;
                        }
                        if(line.hasField("sos") && line.getInt("sos") > 0){
                            p1_sos += line.getInt("sos");
                        }
                        if(line.hasField("lod_value") && line.getInt("lod_value") > 0){
                            p1_stock += line.getInt("lod_value");
                        }
                    }
                }
            }

            // The overall stock score is per distinct product, while lod and sod below are
            // averaged over all lines. Example: 3 of 4 products available gives 75.
            stockScoreObj.put("score",((available_score * 100) / total_score));
            // Integer division: lod values totalling 10 over 3 lines give 3.
            lodScoreObj.put("score",lod_value / lineDBs.size());
            sodScoreObj.put("score",sos_value / lineDBs.size());
            // Number of distinct products with no available line.
            outOfStockObj.put("score",total_score - available_score);

            // A bucket's keys are written only when it has lines, which avoids dividing by zero.
            // Consumers must treat a missing P-key as "no lines at that priority".
            if(p5Count > 0){
                stockScoreObj.put("P5",((p5_available * 100) / p5Count));
                lodScoreObj.put("P5",(p5_stock / p5Count));
                sodScoreObj.put("P5",(p5_sos / p5Count));
            }
            if(p4Count > 0){
                stockScoreObj.put("P4",((p4_available * 100) / p4Count));
                lodScoreObj.put("P4",(p4_stock / p4Count));
                sodScoreObj.put("P4",(p4_sos / p4Count));
            }
            if(p3Count > 0){
                stockScoreObj.put("P3",((p3_available * 100) / p3Count));
                lodScoreObj.put("P3",(p3_stock / p3Count));
                sodScoreObj.put("P3",(p3_sos / p3Count));
            }
            if(p2Count > 0){
                stockScoreObj.put("P2",((p2_available * 100) / p2Count));
                lodScoreObj.put("P2",(p2_stock / p2Count));
                sodScoreObj.put("P2",(p2_sos / p2Count));
            }
            if(p1Count > 0){
                stockScoreObj.put("P1",((p1_available * 100) / p1Count));
                lodScoreObj.put("P1",(p1_stock / p1Count));
                sodScoreObj.put("P1",(p1_sos / p1Count));
            }

            scoreObj.put("stock",stockScoreObj);
            scoreObj.put("sod",sodScoreObj);
            scoreObj.put("lod",lodScoreObj);
            scoreObj.put("outofstock",outOfStockObj);
            scoreObj.put("total_weight",total_weight);
            scoreObj.put("total_volume",total_volume);
            scoreObj.put("total_closing_weight",closing_weight);
            scoreObj.put("total_closing_volume",closing_volume);
        }catch (Exception e){
            e.printStackTrace();
        }

        return scoreObj;
    }
    /**
     * Score object for one checkpoint of a session. Unlike fetchScoreJSONObj, every line counts
     * here, with or without a product. Duplicates are not collapsed, and there is no out-of-stock
     * or weight/volume data.
     */
    private JSONObject fetchPlanogramScoreJSONObj(int session_id,int checkpoint_id){
        JSONObject scoreObj = new JSONObject();
        JSONObject stockScoreObj = new JSONObject();
        JSONObject lodScoreObj = new JSONObject();
        JSONObject sodScoreObj = new JSONObject();

        p5Count = 0;
        p4Count = 0;
        p3Count = 0;
        p2Count = 0;
        p1Count = 0;

        try{
            int sos_value = 0, lod_value = 0;

            int available_score = 0;
            int p5_available = 0;
            int p5_sos = 0, p5_stock = 0;
            int p4_available = 0;
            int p4_sos = 0, p4_stock = 0;
            int p3_available = 0;
            int p3_sos = 0, p3_stock = 0;
            int p2_available = 0;
            int p2_sos = 0, p2_stock = 0;
            int p1_available = 0;
            int p1_sos = 0, p1_stock = 0;

            RetailAuditLineDB lineDB = new RetailAuditLineDB(mContext);
            // Only lines of this checkpoint are read, so the counters describe that checkpoint
            // alone.
            List<OEDataRow> lineDBs = lineDB.selectRaw("session_id = "+session_id +" and checkpoint_id = "+checkpoint_id);
            for(OEDataRow line : lineDBs){

                // Counted per line rather than per distinct product, so a product with two
                // available lines counts twice.
                if(line.hasField("availability") && line.getInt("availability") == 1){
                    available_score++;
                }

                if(line.hasField("sos") && line.getInt("sos") > 0){
                    sos_value += line.getInt("sos");
                }
                if(line.hasField("lod_value") && line.getInt("lod_value") > 0){
                    lod_value += line.getInt("lod_value");
                }

                if(line.hasField("priority")){
                    if(line.getInt("priority") == 5){
                        p5Count++;
                        if(line.hasField("availability") && line.getInt("availability") == 1){
                            p5_available++;
                        }
                        if(line.hasField("sos") && line.getInt("sos") > 0){
                            p5_sos += line.getInt("sos");
                        }
                        if(line.hasField("lod_value") && line.getInt("lod_value") > 0){
                            p5_stock += line.getInt("lod_value");
                        }
                    }else if(line.getInt("priority") == 4){
                        p4Count++;
                        if(line.hasField("availability") && line.getInt("availability") == 1){
                            p4_available++;
                        }
                        if(line.hasField("sos") && line.getInt("sos") > 0){
                            p4_sos += line.getInt("sos");
                        }
                        if(line.hasField("lod_value") && line.getInt("lod_value") > 0){
                            p4_stock += line.getInt("lod_value");
                        }
                    }else if(line.getInt("priority") == 3){
                        p3Count++;
                        if(line.hasField("availability") && line.getInt("availability") == 1){
                            p3_available++;
                        }
                        if(line.hasField("sos") && line.getInt("sos") > 0){
                            p3_sos += line.getInt("sos");
                        }
                        if(line.hasField("lod_value") && line.getInt("lod_value") > 0){
                            p3_stock += line.getInt("lod_value");
                        }
                    }else if(line.getInt("priority") == 2){
                        p2Count++;
                        if(line.hasField("availability") && line.getInt("availability") == 1){
                            p2_available++;
                        }
                        if(line.hasField("sos") && line.getInt("sos") > 0){
                            p2_sos += line.getInt("sos");
                        }
                        if(line.hasField("lod_value") && line.getInt("lod_value") > 0){
                            p2_stock += line.getInt("lod_value");
                        }
                    }else if(line.getInt("priority") == 1){
                        p1Count++;
                        if(line.hasField("availability") && line.getInt("availability") == 1){
                            p1_available++;
                        }
                        if(line.hasField("sos") && line.getInt("sos") > 0){
                            p1_sos += line.getInt("sos");
                        }
                        if(line.hasField("lod_value") && line.getInt("lod_value") > 0){
                            p1_stock += line.getInt("lod_value");
                        }
                    }
                }
            }

            // With no lines for this checkpoint the division throws and is caught, so the returned
            // object is empty.
            stockScoreObj.put("score",((available_score * 100) / lineDBs.size()));
            lodScoreObj.put("score",lod_value / lineDBs.size());
            sodScoreObj.put("score",sos_value / lineDBs.size());

            if(p5Count > 0){
                stockScoreObj.put("P5",((p5_available * 100) / p5Count));
                lodScoreObj.put("P5",(p5_stock / p5Count));
                sodScoreObj.put("P5",(p5_sos / p5Count));
            }
            if(p4Count > 0){
                stockScoreObj.put("P4",((p4_available * 100) / p4Count));
                lodScoreObj.put("P4",(p4_stock / p4Count));
                sodScoreObj.put("P4",(p4_sos / p4Count));
            }
            if(p3Count > 0){
                stockScoreObj.put("P3",((p3_available * 100) / p3Count));
                lodScoreObj.put("P3",(p3_stock / p3Count));
                sodScoreObj.put("P3",(p3_sos / p3Count));
            }
            if(p2Count > 0){
                stockScoreObj.put("P2",((p2_available * 100) / p2Count));
                lodScoreObj.put("P2",(p2_stock / p2Count));
                sodScoreObj.put("P2",(p2_sos / p2Count));
            }
            if(p1Count > 0){
                stockScoreObj.put("P1",((p1_available * 100) / p1Count));
                lodScoreObj.put("P1",(p1_stock / p1Count));
                sodScoreObj.put("P1",(p1_sos / p1Count));
            }

            scoreObj.put("stock",stockScoreObj);
            scoreObj.put("sod",sodScoreObj);
            scoreObj.put("lod",lodScoreObj);
        }catch (Exception e){
            e.printStackTrace();
        }

        return scoreObj;
    }

    /**
     * Copies pricing fields from the first pricelist item whose product matches onto productRow
     * and returns the same row. Any failure is caught and the row is returned with whatever was
     * copied so far.
     */
    private OEDataRow MergePricelistValues(OEDataRow productRow,OEDataRow priceListRow){
        try{
            if(priceListRow.hasField("p_mode")){
                priceListRow.getString("p_mode");
            }

            PricelistItemDB pricelistItemDB = new PricelistItemDB(mContext);
            List<OEDataRow> priceListItemRows = pricelistItemDB.selectRaw("pricelist_id = "+priceListRow.getInt("id"));

            boolean found_price = false;

            // An exception on one item is caught inside the loop, so the remaining items are still
            // checked.
            for(OEDataRow priceListItemRow : priceListItemRows){
                try{
                    if(priceListItemRow.hasField("product_id")){
                        if(priceListItemRow.getM2ORecord("product_id").getID() == productRow.getInt("product_id")){
                            // A matching item counts as found even if copying its values fails
                            found_price = true;

                            ProductsDB productsDB = new ProductsDB(mContext);
                            productsDB.select(productRow.getInt("product_id").intValue());

                            // old_lst_price keeps the row's lst_price, or 0 when it has none.
                            double old_list_price = 0;
                            if(productRow.hasField("lst_price"))
                                old_list_price = productRow.getDouble("lst_price");
                            productRow.put("old_lst_price",old_list_price);

                            productRow.put("percent_price", priceListItemRow.getDouble("percent_price"));
                            productRow.put("final_price", priceListItemRow.getDouble("final_price"));

                            productRow.put("margin_variable", priceListItemRow.getBoolean("margin_variable"));
                            productRow.put("price_min_margin", priceListItemRow.getDouble("price_min_margin"));
                            productRow.put("price_max_margin", priceListItemRow.getDouble("price_max_margin"));

                            productRow.put("hide", priceListItemRow.getBoolean("hide"));

                            if(priceListItemRow.hasField("extra_margin"))
                                productRow.put("extra_margin", priceListItemRow.getDouble("extra_margin"));
                            // fixed_cost is always present after a match, defaulting to 0.
                            if(priceListItemRow.hasField("fixed_cost"))
                                productRow.put("fixed_cost", priceListItemRow.getDouble("fixed_cost"));
                            else
                                productRow.put("fixed_cost", 0);

                            productRow.put("pricelist_name", priceListRow.getString("name"));
                            // Only the first matching item is applied.
                            break;
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            /**
             * When no pricelist item matched, apply the pricelist's
             * hide flag and fall back to the row's own price.
             */
            if(found_price == false){
                if(priceListRow.hasField("hide_products"))
                    if(priceListRow.getBoolean("hide_products"))
                        productRow.put("hide", true);

                if(productRow.hasField("price") && productRow.getDouble("price") > 0){
                    productRow.put("lst_price", productRow.getDouble("price"));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return productRow;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    /**
     * Starts an external audit session for the retailer in the bundle. Nothing happens unless
     * retailer_id is above 0 and audit_session_mid is non-empty.
     */
    public void launchTraxAudit(OEDataRow auditRow) throws Exception {
        try{
            if(bundle.containsKey("retailer_id") && bundle.containsKey("audit_session_mid")){
                if(bundle.getInt("retailer_id") > 0 && !bundle.getString("audit_session_mid").equalsIgnoreCase("")){

                    RetailAuditSessionDB auditSessionDB = new RetailAuditSessionDB(mContext);
                    OEDataRow sessionRow = auditSessionDB.select(bundle.getString("audit_session_mid"));

                    if(bundle.containsKey("audit_id") && bundle.getInt("audit_id") > 0){
                        // Sessions in draft, started or paused state can be launched, so a started
                        // session can be relaunched. Any other status only relabels the button.
                        if(sessionRow.hasField("status") && (sessionRow.getString("status").equalsIgnoreCase("draft") ||
                                sessionRow.getString("status").equalsIgnoreCase("started") || sessionRow.getString("status").equalsIgnoreCase("paused"))){

                            try{
                                String packageName=  "com.traxretail.traxretail";
                                String schemeURL= "://";
                                String method = "startSession";
                                String storeNumberKey = "storeNumber";
                                String callbackKey= "callbackUrl";
                                String clientSessionIDKey = "clientSessionID";
                                // For session id 12 and retailer code R1 the URI is
                                // <package>://startSession?clientSessionID=12&storeNumber=R1&callbackUrl=com.renroza.salesdiary.
                                String fetchURL  = packageName + schemeURL + method;
                                fetchURL += "?" + clientSessionIDKey + "="+sessionRow.getInt("id")+"&";
                                fetchURL += storeNumberKey + "="+retailerRow.getString("code")+"&";
                                fetchURL += callbackKey + "=com.renroza.salesdiary";

                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(fetchURL));
                                // If no app handles the URI, startActivity throws
                                // ActivityNotFoundException. The inner catch then shows the
                                // failure toast and the session is left unchanged, because the
                                // update below has not run yet.
                                startActivity(intent);

                                // A check-in activity is recorded only when that feature module is
                                // installed.
                                if(ModulesConfig.IsInstalled("feature_create_activity_trax_start",mContext)){
                                    BeatOrdersDB beatOrdersDB = new BeatOrdersDB(mContext);
                                    beatOrdersDB.CreateCheckIn("Trax Audit",bundle.getInt("retailer_id"),0,0,"Trax Audit",1,auditRow.getString("name"),"Trax Audit Started.","",unscheduled_visit,visit_id);
                                }

                                // The local update is written before the upload task starts, so
                                // the status written here is in place when the upload begins.
                                OEValues values = new OEValues();
                                values.put("status","started");
                                // territory_id and period_id are filled only when the session
                                // lacks them. user_id and date are always overwritten with the
                                // current user and date.
                                if(!sessionRow.hasField("territory_id") && retailerRow != null && retailerRow.hasField("territory_id"))
                                    values.put("territory_id",retailerRow.getM2ORecord("territory_id").getID());
                                if(!sessionRow.hasField("period_id"))
                                    values.put("period_id",JcPeriodDB.getMonthPeriodId(mContext));
                                values.put("user_id", OEUser.current(mContext).getUserId());
                                values.put("date",OEDate.getDate());

                                auditSessionDB.update(values,sessionRow.getInt("id").intValue());

                                /** Update Server */
                                PerformAsyncTask(mContext, "Updating this audit...", new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        RetailerAuditService.performUpload(mContext);
                                        return null;
                                    }
                                }, new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        // After the upload finishes, the main activity is finished
                                        // and the process exits, so nothing after this call runs.
                                        new AppScope(mContext).main().finish();
                                        System.exit(0);
                                        return null;
                                    }
                                });
                            }catch (Exception e){
                                e.printStackTrace();
                                Toast.makeText(mContext, "Failed to Launch TRAX App", Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            // Replaces the button's handler so further taps only show a notice and
                            // do not launch again.
                            button_txv.setText("TRAX SESSION STARTED");
                            button_txv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Toast.makeText(mContext,"Trax session has been started already..",Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }else{
                        ShowAlertDialog(mContext,"No Audit Master.","No Audit Master available. Check Configuration or contact support team.");
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(mContext, "Failed to Start TRAX Audit", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected String setFragmentTitle() {
        return "Retailer Stock Audit";
    }
}
