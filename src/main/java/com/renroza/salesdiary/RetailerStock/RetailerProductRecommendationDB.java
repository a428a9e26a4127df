/*
 * Stores per-retailer product and template recommendations and fills them from the server in two
 * ways. FetchProductTemplateReccomendation calls a server method for one retailer and replaces
 * only that retailer's template-linked rows. DownloadRetailerProductRecommendation splits a
 * retailer id list into batches, pulls each batch through the ORM helper and replaces every row of
 * those retailers. Both paths end in HandleProductsArray, which writes the JSON records with
 * hand-built multi-row INSERT statements inside one transaction and marks them as synced.
 */
package com.renroza.salesdiary.RetailerStock;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.products.ProductTemplateDB;
import com.renroza.salesdiary.products.ProductsDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RetailerProductRecommendationDB extends OEDatabase {
    public RetailerProductRecommendationDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String DefaultGroupKey() {
        return "name";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<>();
        // retailer_id is a plain integer column, so the delete filters below compare it directly
        // with numbers.
        cols.add(new OEColumn("retailer_id","Retailer", BaseFields.integer()));
        cols.add(new OEColumn("product_id","Product", BaseFields.manyToOne(new ProductsDB(mContext))));
        cols.add(new OEColumn("template_id","Product", BaseFields.manyToOne(new ProductTemplateDB(mContext))));
        cols.add(new OEColumn("mbq","MBQ", BaseFields.numeric()));
        cols.add(new OEColumn("type","Type", BaseFields.varchar(200)));
        cols.add(new OEColumn("name","name", BaseFields.varchar(100)));
        cols.add(new OEColumn("config","Configuration", BaseFields.text()));
        cols.add(new OEColumn("sync_time","sync_time", BaseFields.datetime(), 1));

        return cols;
    }

    @Override
    public String getModelName() {
        return "retailer.product.recommendations";
    }

    @Override
    public String getTableName() {
        return "retailer_product_recommendation";
    }



    /**
     * Expects the call to return a response; when the result lacks a records key, nothing is
     * deleted or inserted and existing rows stay.
     */
    public static void FetchProductTemplateReccomendation(final Context context, int retailer_id) throws Exception {


         OdooSyncResponse syncRes = null;
         OdooSyncResponse response = null;

         JSONObject jsonObject = new JSONObject();
         jsonObject.put("retailer_id",retailer_id);

         syncRes = new OdooSyncResponse();
         RetailerProductRecommendationDB helper = new RetailerProductRecommendationDB(context);
         response =  new RetailerProductRecommendationDB(context).callMethod("getRetailerRecommendation", jsonObject, syncRes);



         final RetailerProductRecommendationDB finalHelper = helper;

         Log.d("TemplateReccomendation","FetchProductTemplateReccomendation: "+response.get().result);

         if(response.get().result != null && response.get().result.has("records")) {

                         JSONArray jsonArray;
                         jsonArray = response.get().result.getSyncRecordsJSONArray();

                         // Only this retailer's rows with a non-null template_id are removed, so
                         // rows with a null template_id survive this refresh.
                         finalHelper.RemoveDataRaw("template_id is not null and retailer_id = "+ retailer_id);
                         HandleProductsArray(jsonArray,context);

         }

    }

    // Inserts the records with multi-row inserts of up to 100 rows each
    private static void HandleProductsArray(JSONArray jArray, Context context) throws Exception {
        String final_query_str ="";
        RetailerProductRecommendationDB retailerProductRecommendationDB =  new RetailerProductRecommendationDB(context);
        JSONObject jsonObject ;
        // An empty array opens no transaction and inserts nothing.
        if(jArray.length() > 0) {


            SQLiteDatabase sqLiteDatabase = retailerProductRecommendationDB.sqlHelper.getWritableDatabase();
            // All batches share this transaction: if any JSON read or execSQL throws,
            // endTransaction runs without setTransactionSuccessful, every batch already executed
            // is rolled back and the exception reaches the caller. Any delete the caller ran
            // earlier happened before this transaction began.
            sqLiteDatabase.beginTransaction();
            try {

            // The column order here must match the order in which values are appended for each
            // record below, ending with sync_status.
            String insert_query = " Insert into " + retailerProductRecommendationDB.getTableName() +
                    "  ( id,retailer_id,product_id,template_id,mbq,type,name,config,sync_time,sync_status) VALUES ";


            int result_count =  0;
            int current = 0;
            String query_str = "";
            do
            {


                        jsonObject = jArray.getJSONObject(current);

                        // id and retailer_id are read with getInt, which throws if either key is
                        // missing or not numeric.
                        query_str +=  "(" + jsonObject.getInt("id") + ",";
                        query_str +=  jsonObject.getInt("retailer_id")  +",";


                        if(jsonObject.has("product_id"))
                        {
                            // getString returns the text null for a JSON null, so a JSON null, the
                            // literal string null and a missing key all become SQL NULL.
                            if(!jsonObject.getString("product_id").equalsIgnoreCase("null"))
                                query_str +=  jsonObject.getInt("product_id") + ",";
                            else
                                query_str +=  "null,";
                        }
                        else
                        {

                            query_str +=  "null,";
                        }

                if(jsonObject.has("template_id"))
                {
                    if(!jsonObject.getString("template_id").equalsIgnoreCase("null"))
                        query_str +=  jsonObject.getInt("template_id") + ",";
                    else
                        query_str +=  "null,";
                }
                else
                {
                    query_str +=  "null,";
                }



                        if(jsonObject.has("mbq"))
                        {
                            if(!jsonObject.getString("mbq").equalsIgnoreCase("null"))
                                query_str +=  jsonObject.getInt("mbq") + ",";
                            else
                                query_str +=  "null,";
                        }
                        else
                        {
                            query_str +=  "null,";
                        }



                        if(jsonObject.has("type"))
                        {
                            // Text values are wrapped in single quotes with each embedded quote
                            // doubled, so it's is written as 'it''s'.
                            if(!jsonObject.getString("type").equalsIgnoreCase("null"))
                                query_str +=  "'"+jsonObject.getString("type").replace("'", "''") + "',";
                            else
                                query_str +=  "null,";
                        }
                        else
                        {
                            query_str +=  "null,";
                        }



                if(jsonObject.has("name"))
                {
                    if(!jsonObject.getString("name").equalsIgnoreCase("null"))
                        query_str +=  "'"+jsonObject.getString("name").replace("'", "''") + "',";
                    else
                        query_str +=  "null,";
                }
                else
                {
                    query_str +=  "null,";
                }


                if(jsonObject.has("config"))
                {
                    if(!jsonObject.getString("config").equalsIgnoreCase("null"))
                        query_str +=  "'"+jsonObject.getString("config").replace("'", "''") + "',";
                    else
                        query_str +=  "null,";
                }
                else
                {
                    query_str +=  "null,";
                }

                        if(jsonObject.has("sync_time"))
                        {
                            // A missing or null sync_time falls back to OEDate.getDate(), so every
                            // inserted row gets a time.
                            if(!jsonObject.getString("sync_time").equalsIgnoreCase("null"))
                                query_str +=  "'"+jsonObject.getString("sync_time").replace("'", "''") + "',";
                            else
                                query_str +=  "'"+ OEDate.getDate() + "',";
                        }
                        else
                        {
                            query_str +=  "'"+ OEDate.getDate() + "',";
                        }

                        // Stores the ordinal of SYNC_STATUS.SYNCED, so the column holds that enum
                        // constant's position number.
                        query_str +=  in.renroza.base.orm.OEDatabase.SYNC_STATUS.SYNCED.ordinal() + ")";

                        // Every tuple is followed by a comma and a space; the flush below cuts
                        // those two characters from the last one and adds a semicolon.
                        final_query_str += query_str + ", ";
                        query_str = "";



                        result_count ++;
                        current ++;

                        // A flush happens after 100 tuples or at the last record; for 250 records
                        // this runs inserts of 100, 100 and 50 rows.
                        if (result_count >= 100 || jArray.length() == current) {
                            final_query_str = final_query_str.substring(0, final_query_str.length() - 2) + ";";
                            sqLiteDatabase.execSQL(insert_query + final_query_str);
                            final_query_str = "";
                            result_count = 0;
                        }

                    }while( jArray.length() > current);

                sqLiteDatabase.setTransactionSuccessful();
            } finally {
                sqLiteDatabase.endTransaction();
            }
            }


    }

    public static void DownloadRetailerProductRecommendation(final Context context, List<Object> retailerIds) throws Exception {

        // Returns without doing anything unless at least one of the three recommendation features
        // is installed.
        if(!ModulesConfig.IsInstalled("feature_brand_recommendation",context) && !ModulesConfig.IsInstalled("feature_retailer_mbq",context) && !ModulesConfig.IsInstalled("feature_secondary_suggested_order",context)) return;

        try {
            if (retailerIds.size() > 0) {
                List<Object> idList = new ArrayList<>();
                for (int i = 0; i < retailerIds.size(); i++) {
                    idList.add(retailerIds.get(i));
                    // The first flush comes at index 50, so the first batch holds 51 ids and later
                    // batches hold 50; with 120 ids the batches are indices 0 to 50, 51 to 100 and
                    // 101 to 119. A single id is flushed by the last-element branch.
                    if (i != 0 && i % 50 == 0) {

                        DownloadRecommendationInBatch(context, idList);
                        idList = new ArrayList<>();

                    } else if (retailerIds.size() == i + 1) {

                        DownloadRecommendationInBatch(context, idList);
                        idList = new ArrayList<>();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Any failure ends the loop, so later batches are skipped and the exception is only
            // printed.
            ex.printStackTrace();

        }

    }
    private static void DownloadRecommendationInBatch(final Context context, final List<Object> Ids) throws Exception {
        // injecting retailerIds in where clause
        // according to retailerIds we download products
        final RetailerProductRecommendationDB recommendationDB = new RetailerProductRecommendationDB(context);
        ODomain domain = new ODomain();

        domain.add("retailer_id","in",Ids);

        OEHelper oe = recommendationDB.getOEInstance();
        oe.PullFromServer(domain, false, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult odoo_result) throws Exception {

                // Deletes every stored row for the batch's retailers, template-linked or not,
                // before inserting. Ids.toString gives text like [3, 7], and stripping the
                // brackets leaves 3, 7 for the IN list.
                recommendationDB.RemoveDataRaw("retailer_id in ("+Ids.toString().replace("[","").replace("]","")+")");
                JSONArray jsonArray;
                jsonArray = odoo_result.getSyncRecordsJSONArray();

                HandleProductsArray(jsonArray,context);
                return true;
            }
        });
    }
}
