/*
 * Keeps the local copy of sale schemes and turns it into sync work, display text and lists of the
 * schemes that apply to an outlet. SyncSchemes pulls the requested scheme records from the server
 * and prunes old ones. It then starts the downloads of their product mappings, criteria and
 * campaigns, and on a full sync it deletes scheme_mapping and retailer_sale_scheme rows that no
 * longer have a scheme. GenerateSchemeDetails and GenerateAdvanceSchemeDetails read one scheme
 * row, plus its scheme_product_mapping rows, and build "BUY … GET …" sentences with the shared
 * MainActivity.currency_symbol. Each Fetch method queries sale_scheme, often joined with mapping
 * tables, and keeps only active schemes whose start_date and end_date enclose OEDate.getDate().
 * FetchAdvancedSchemes also drops schemes whose criteria rows reject the given outlet.
 */
package com.renroza.salesdiary.SaleScheme;

import android.content.Context;
import android.database.Cursor;

import com.renroza.salesdiary.Regions.ResZoneDB;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.master.PartnerTypeDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.FieldsEnum;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Table model for the sale_scheme table, synced with the server model "sale.schemes". Its columns
 * are declared in getModelColumns, and the raw SQL in this class names the same table and columns
 * directly.
 */
public class SaleSchemeDB extends OEDatabase {
    public SaleSchemeDB(Context context) throws Exception {
        super(context);
    }


    /**
     * The server filter asks for the given ids that are active and whose end_date is later than
     * OEDate.getDateBefore(5). fullsync is passed on to the mapping and criteria downloads, and
     * when true it also adds the orphan cleanup at the end.
     */
    public static void SyncSchemes(Context context, List<Object> schemeids, boolean fullsync) throws Exception {


        // An empty id list does nothing at all: no server call, no pruning and no cleanup of the
        // mapping tables.
        if (schemeids.size() > 0 ) {
            // The callback fills this list, so it must be a final local for the anonymous class to
            // capture it. It collects the Integer ids of the records the server actually returned.
            final List downloadedscheme = new ArrayList();
            final SaleSchemeDB schemes = new SaleSchemeDB(context);
            ODomain domain = new ODomain();
            domain.add("id", "in", schemeids);
            domain.add("active","=",true);
            domain.add("end_date",">", OEDate.getDateBefore(5));
            // Each record id in the pulled result is collected, so that only schemes the server
            // sent get their follow-up downloads.
            schemes.getOEInstance().PullFromServer(domain,false, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult result) {
                    try {
                        JSONArray jsonArray = result.getSyncRecordsJSONArray();
                        if (jsonArray.length()>0){
                            for(int i = 0; i < jsonArray.length(); i ++) {
                                try {

                                    // The id is read as a string and parsed. A record with a
                                    // non-numeric id is skipped with a stack trace, and the loop
                                    // goes on with the next record.
                                    Integer integer = Integer.parseInt(result.getSyncRecordsJSONArray().getJSONObject(i).getString("id"));
                                    downloadedscheme.add(integer);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                        }

                    } catch (Exception ex) {
                        // A failure while reading the result array is only logged, and the
                        // callback still returns true.
                        ex.printStackTrace();
                    }

                    return true;
                }
            });
            // Pruning runs whether or not anything was downloaded. It removes every local scheme
            // whose end_date sorts before the string from OEDate.getDateBefore(15), and the
            // comparison is done on text inside SQL.
            schemes.RemoveDataRaw("end_date < '"+OEDate.getDateBefore(15)+"'");
                // The list is read right after PullFromServer returns. The follow-up downloads run
                // only if it holds at least one id at that point, and they get only these returned
                // ids, not every requested id.
                if(downloadedscheme.size()>0) {
                    SchemeProductMappingDB.DownloadSchemeProductMappings(context, downloadedscheme, fullsync);
                    SchemeCriteriaDB.DownloadSchemeCriteriaMappings(context, downloadedscheme, fullsync);
                    // Campaigns are fetched with only the context, whatever scheme ids came back.
                    SchemeCampaignDB.DownloadSchemeCampaigns(context);
                }


            // These deletes run after the pruning above, so mapping rows of schemes just removed
            // as old are dropped too. If scheme 12 was pruned, every scheme_mapping and
            // retailer_sale_scheme row with scheme_id 12 goes away here.
            if(fullsync){
                schemes.ExecuteQuery("delete from scheme_mapping where scheme_id not in (select id from sale_scheme)");
                schemes.ExecuteQuery("delete from retailer_sale_scheme where scheme_id not in (select id from sale_scheme)");
            }
        }

    }

    /**
     * Returns exactly four strings in the order name, buy message, reward message, heading, and
     * callers read them by position. Each optional field is read only when the row has it, with an
     * empty string or 0 as fallback, so a row without qps fields still yields four entries.
     */
    public static List<String> GenerateSchemeDetails(OEDataRow rows){
        List<String> details = new ArrayList<String>();
        String  reward_message = "";
        String name = "",scheme_message = "", heading = "";
        try {
            String code = rows.hasField("code")? rows.getString("code"):"";
            // Without an end_date the heading shows the text "T&C Applied" where the date would
            // be.
            String enddate = rows.hasField("end_date")? rows.getLocalDate("end_date"):"T&C Applied";
            String margin = rows.hasField("margin")? rows.getString("margin"):"";
            String vps_amount = rows.hasField("vps_amount")? rows.getString("vps_amount"):"";
            String reward_amount = rows.hasField("reward_amount")? rows.getString("reward_amount"):"";
            // Many-to-one fields are turned into the linked record's name through browse(), so
            // each of these four lookups reads the related table.
            String promo_product_id = rows.hasField("promo_product_id")? rows.getM2ORecord("promo_product_id").browse().getString("name"):"";
            String promo_uom_id = rows.hasField("promo_uom_id")? rows.getM2ORecord("promo_uom_id").browse().getString("name"):"";
            int promo_uom_qty = rows.hasField("promo_uom_qty")? rows.getInt("promo_uom_qty"):0;
            int qps_uom_qty = rows.hasField("qps_uom_qty")? rows.getInt("qps_uom_qty"):0;
            String scheme_type = rows.hasField("scheme_type")? rows.getString("scheme_type"):"";
            String qps_uom_id = rows.hasField("qps_uom_id")? rows.getM2ORecord("qps_uom_id").browse().getString("name"):"";
            String qps_product = rows.hasField("qps_product_id")? rows.getM2ORecord("qps_product_id").browse().getString("name"):"";

            // Name "Summer" with code "SM" gives "Summer(SM)"; with no code it becomes "Summer()".
            name = rows.getString("name")+"("+code+")";
            // scheme_type "qps" gives "QPS - " followed by the local end date.
            heading = scheme_type.toUpperCase()+" - "+enddate;
            boolean flag = scheme_type.equalsIgnoreCase("vps");
            // Only vps and qps produce a buy message. vps with amount 500 gives "BUY worth " +
            // symbol + "500". qps with qty 10, unit "Box" and product "Soap" gives "BUY 10 Box of
            // Soap". scratchcard, prd or an empty type leave it empty.
            scheme_message = flag?"BUY worth "+ MainActivity.currency_symbol+vps_amount:scheme_type.equalsIgnoreCase("qps")?"BUY "+ qps_uom_qty+" "+qps_uom_id+" of "+qps_product:"";
            // reward_type chooses the text. discount with margin 5 gives "GET 5% Discount", and
            // product gives "GET <qty> <uom> of <product> FREE". amount adds the scheme code after
            // "Discount". "points" or any other value leaves the reward message empty.
            if(rows.getString("reward_type").equals("discount"))reward_message = "GET "+ margin +"% Discount";
            else if(rows.getString("reward_type").equals("product"))reward_message = "GET "+ promo_uom_qty+" "+promo_uom_id+" of "+promo_product_id+" FREE";
            else if(rows.getString("reward_type").equals("amount"))reward_message = "GET "+ MainActivity.currency_symbol+reward_amount+" Discount "+code;
        }catch (Exception ex){
            // A failure keeps whatever was assigned before it, so the list can hold a name with
            // empty messages. The four entries are still added below.
            ex.printStackTrace();
        }
        details.add(name);
        details.add(scheme_message);
        details.add(reward_message);
        details.add(heading);
        return details;
    }

    /**
     * Builds one display sentence for a scheme row: the buy rule from its scheme_product_mapping
     * rows, then the rewards, then an optional minimum suffix. type and id name the mapped entity
     * being shown (product, brand, category, template, bill_value or attribute). menu "selector"
     * replaces the and_combo rule with a fixed label. A criteria_mode other than no_combo or
     * and_combo, such as or_combo, produces no rule or reward text.
     */
    public static String GenerateAdvanceSchemeDetails(Context context, OEDataRow rows,String type,int id,String menu){
        String details = "";
        String appname = "";
        try{
            // appname is the first application row's volume_label when it is non-empty, and it
            // serves as the unit word in volume rules. A failure here, such as get(0) on an empty
            // application table, is rethrown unchecked, so the method returns nothing.
            ApplicationDB applicationDB = new ApplicationDB(context);
            List<OEDataRow >applinks = applicationDB.select();
            appname = applinks.get(0).hasField("volume_label")&&!applinks.get(0).getString("volume_label").equalsIgnoreCase("")?applinks.get(0).getString("volume_label"):"";
        }catch (Exception ex){
            throw new RuntimeException(ex);
        }
        try {
            if(!rows.equals(null)) {

                // no_combo builds the description from the single mapping row that links this
                // scheme to the given entity id. If the query returns zero or several rows, the
                // rule stays empty and no reward text is added.
                if(rows.hasField("criteria_mode")&&rows.getString("criteria_mode").equalsIgnoreCase("no_combo")) {

                    String rule_description = "";
                    List<OEDataRow> schemes = new ArrayList<OEDataRow>();
                    if(type.equalsIgnoreCase("product")) {
                        SchemeProductMappingDB db = new SchemeProductMappingDB(context);
                        // Product rules branch on measure_type. qty and any unlisted type both
                        // read "BUY <value> <uom> of <product>", so value 10, uom "Box" and
                        // product "Soap" give "BUY 10 Box of Soap".
                        schemes = db.selectRaw("scheme_id = "+rows.getInt("id")+" and product_id = "+id);
                        if(schemes.size() == 1 && schemes.get(0).hasField("product_id")) {

                            if(schemes.get(0).hasField("measure_type")&&schemes.get(0).getString("measure_type").equalsIgnoreCase("qty")){

                                rule_description = "BUY " + schemes.get(0).getString("value")+ " " + schemes.get(0).getM2ORecord("uom_id").browse().getString("name") + " of "+schemes.get(0).getM2ORecord("product_id").browse().getString("name");
                            }
                            else if(schemes.get(0).hasField("measure_type")&&schemes.get(0).getString("measure_type").equalsIgnoreCase("saleprice")) {
                                // saleprice puts the currency symbol after the value with spaces
                                // on both sides, so value 500 gives "BUY 500 " + symbol + " worth
                                // of Soap".
                                rule_description = "BUY " + schemes.get(0).getString("value") + " "+MainActivity.currency_symbol+" worth of " + schemes.get(0).getM2ORecord("product_id").browse().getString("name") ;
                            }
                            else if(schemes.get(0).hasField("measure_type")&&schemes.get(0).getString("measure_type").equalsIgnoreCase("volume")) {
                                // volume uses the application volume_label read above as the unit
                                // word.
                                rule_description = "BUY " + schemes.get(0).getString("value") + " "+appname+" worth of " + schemes.get(0).getM2ORecord("product_id").browse().getString("name") ;
                            }
                            else if(schemes.get(0).hasField("measure_type")&&schemes.get(0).getString("measure_type").equalsIgnoreCase("mrp")) {
                                rule_description = "BUY " + schemes.get(0).getString("value") + " "+MainActivity.currency_symbol+"(MRP) worth of " + schemes.get(0).getM2ORecord("product_id").browse().getString("name") ;
                            }
                            else if(schemes.get(0).hasField("measure_type")&&schemes.get(0).getString("measure_type").equalsIgnoreCase("percentage")) {
                                // percentage text starts with a space, so value 20 gives " BUY 20%
                                // of Soap".
                                rule_description = " BUY " + schemes.get(0).getString("value") + "% of " + schemes.get(0).getM2ORecord("product_id").browse().getString("name") ;
                            }
                            else rule_description = "BUY " + schemes.get(0).getString("value")+ " " + schemes.get(0).getM2ORecord("uom_id").browse().getString("name") + " of "+schemes.get(0).getM2ORecord("product_id").browse().getString("name");
                        }
                    } else if(type.equalsIgnoreCase("brand")){
                        SchemeProductMappingDB db = new SchemeProductMappingDB(context);
                        // Brand rules have no fallback branch. A measure_type outside saleprice,
                        // volume, qty, skucnt and mrp leaves the rule empty, but the reward is
                        // still added. No space is put between value and unit here, so the text
                        // reads "BUY 500" + symbol + " worth of <brand>".
                        schemes = db.selectRaw("scheme_id = "+rows.getInt("id")+" and brand_id = "+id);
                        if(schemes.size() == 1 && schemes.get(0).hasField("brand_id")) {

                            if(schemes.get(0).hasField("measure_type")&&schemes.get(0).getString("measure_type").equalsIgnoreCase("saleprice")){
                                rule_description = "BUY " + schemes.get(0).getString("value")+MainActivity.currency_symbol+" worth of " + schemes.get(0).getM2ORecord("brand_id").browse().getString("name");
                            }
                            else if(schemes.get(0).hasField("measure_type")&&schemes.get(0).getString("measure_type").equalsIgnoreCase("volume")){
                                rule_description = "BUY " + schemes.get(0).getString("value")+appname+" worth of " + schemes.get(0).getM2ORecord("brand_id").browse().getString("name");
                            }
                            else if(schemes.get(0).hasField("measure_type")&&schemes.get(0).getString("measure_type").equalsIgnoreCase("qty")){
                                // For brands, qty counts items rather than units, so value 12
                                // gives "BUY 12 items of <brand>".
                                rule_description = "BUY " + schemes.get(0).getString("value")+ " items of "  + schemes.get(0).getM2ORecord("brand_id").browse().getString("name");
                            }
                            else if(schemes.get(0).hasField("measure_type")&&schemes.get(0).getString("measure_type").equalsIgnoreCase("skucnt")){
                                // skucnt counts distinct products, so value 3 gives "BUY 3 unique
                                // products of <brand>".
                                rule_description = "BUY " + schemes.get(0).getString("value")+ " unique products of " + schemes.get(0).getM2ORecord("brand_id").browse().getString("name");
                            }
                            else if(schemes.get(0).hasField("measure_type")&&schemes.get(0).getString("measure_type").equalsIgnoreCase("mrp")){
                                rule_description = "BUY " + schemes.get(0).getString("value")+MainActivity.currency_symbol+"(MRP) worth of " + schemes.get(0).getM2ORecord("brand_id").browse().getString("name");
                            }
                        }
                    }else if(type.equalsIgnoreCase("category")){
                        SchemeProductMappingDB db = new SchemeProductMappingDB(context);
                        // Category rules use the same wording as brand rules plus a percentage
                        // case, and a measure_type they don't list leaves the rule empty.
                        schemes = db.selectRaw("scheme_id = "+rows.getInt("id")+" and category_id = "+id);
                        if(schemes.size() == 1 && schemes.get(0).hasField("category_id")) {

                            if(schemes.get(0).hasField("measure_type")&&schemes.get(0).getString("measure_type").equalsIgnoreCase("saleprice")){
                                rule_description = "BUY " + schemes.get(0).getString("value")+MainActivity.currency_symbol+" worth of " + schemes.get(0).getM2ORecord("category_id").browse().getString("name");
                            }
                            else if(schemes.get(0).hasField("measure_type")&&schemes.get(0).getString("measure_type").equalsIgnoreCase("volume")){
                                rule_description = "BUY " + schemes.get(0).getString("value")+appname+" worth of " + schemes.get(0).getM2ORecord("category_id").browse().getString("name");
                            }
                            else if(schemes.get(0).hasField("measure_type")&&schemes.get(0).getString("measure_type").equalsIgnoreCase("qty")){
                                rule_description = "BUY " + schemes.get(0).getString("value")+ " items of "  + schemes.get(0).getM2ORecord("category_id").browse().getString("name");
                            }
                            else if(schemes.get(0).hasField("measure_type")&&schemes.get(0).getString("measure_type").equalsIgnoreCase("skucnt")){
                                rule_description = "BUY " + schemes.get(0).getString("value")+ " unique products of " + schemes.get(0).getM2ORecord("category_id").browse().getString("name");
                            }
                            else if(schemes.get(0).hasField("measure_type")&&schemes.get(0).getString("measure_type").equalsIgnoreCase("mrp")){
                                rule_description = "BUY " + schemes.get(0).getString("value")+MainActivity.currency_symbol+"(MRP) worth of " + schemes.get(0).getM2ORecord("category_id").browse().getString("name");
                            }
                            else if(schemes.get(0).hasField("measure_type")&&schemes.get(0).getString("measure_type").equalsIgnoreCase("percentage")) {
                                rule_description = " BUY " + schemes.get(0).getString("value") + "% of " + schemes.get(0).getM2ORecord("category_id").browse().getString("name") ;
                            }
                        }
                    } else if(type.equalsIgnoreCase("template")){
                        SchemeProductMappingDB db = new SchemeProductMappingDB(context);
                        // Template rules use the brand wording, with no percentage case.
                        schemes = db.selectRaw("scheme_id = "+rows.getInt("id")+" and template_id = "+id);
                        if(schemes.size() == 1 && schemes.get(0).hasField("template_id")) {

                            if(schemes.get(0).hasField("measure_type")&&schemes.get(0).getString("measure_type").equalsIgnoreCase("saleprice")){
                                rule_description = "BUY " + schemes.get(0).getString("value")+MainActivity.currency_symbol+" worth of " + schemes.get(0).getM2ORecord("template_id").browse().getString("name");
                            }
                            else if(schemes.get(0).hasField("measure_type")&&schemes.get(0).getString("measure_type").equalsIgnoreCase("volume")){
                                rule_description = "BUY " + schemes.get(0).getString("value")+appname+" worth of " + schemes.get(0).getM2ORecord("template_id").browse().getString("name");
                            }
                            else if(schemes.get(0).hasField("measure_type")&&schemes.get(0).getString("measure_type").equalsIgnoreCase("qty")){
                                rule_description = "BUY " + schemes.get(0).getString("value")+ " items of "  + schemes.get(0).getM2ORecord("template_id").browse().getString("name");
                            }
                            else if(schemes.get(0).hasField("measure_type")&&schemes.get(0).getString("measure_type").equalsIgnoreCase("skucnt")){
                                rule_description = "BUY " + schemes.get(0).getString("value")+ " unique products of " + schemes.get(0).getM2ORecord("template_id").browse().getString("name");
                            }
                            else if(schemes.get(0).hasField("measure_type")&&schemes.get(0).getString("measure_type").equalsIgnoreCase("mrp")){
                                rule_description = "BUY " + schemes.get(0).getString("value")+MainActivity.currency_symbol+"(MRP) worth of " + schemes.get(0).getM2ORecord("template_id").browse().getString("name");
                            }
                        }
                    } else if(type.equalsIgnoreCase("bill_value")){
                        SchemeProductMappingDB db = new SchemeProductMappingDB(context);
                        // bill_value ignores id and takes every mapping of the scheme. Only a
                        // scheme with exactly one mapping gets " BUY above " + symbol + value + "
                        // worth of products ".
                        schemes = db.selectRaw("scheme_id = "+rows.getInt("id"));
                        if(schemes.size() == 1 && schemes.get(0).hasField("value")) {
                            rule_description = " BUY above "+MainActivity.currency_symbol+schemes.get(0).getString("value")+" worth of products "  ;
                        }
                    }
                    else if(type.equalsIgnoreCase("attribute")) {
                        SchemeProductMappingDB db = new SchemeProductMappingDB(context);
                        // attribute also ignores id and needs exactly one mapping. Its config_json
                        // must hold an "attribute" object, because getJSONObject throws when the
                        // key is missing, which sends control to the catch and the
                        // configuration-issue text.
                        schemes = db.selectRaw("scheme_id = " + rows.getInt("id"));
                        if (schemes.size() == 1 && schemes.get(0).hasField("config_json")){
                            JSONObject jsonObject = schemes.get(0).getJSON("config_json");
                            JSONObject json = jsonObject.getJSONObject("attribute");
                            String key = "";
                            String value = "";
                            if(json != null){
                                // the last attribute key is the one described
                                Iterator<String> keys = json.keys();
                                while (keys.hasNext()) {
                                    key = keys.next();
                                }
                                // With an empty attribute object, key stays empty and so does
                                // value, which gives text like "of product with  is ".
                                value = !key.equalsIgnoreCase("")?json.getString(key):"";
                            }
                          // Uses the same measure_type wording as product rules, with "product
                          // with <key> is <value>" in place of a product name. Key "size", value
                          // "L" and qty 2 Box give "BUY 2 Box of product with size is L".
                          if (schemes.get(0).hasField("measure_type") && schemes.get(0).getString("measure_type").equalsIgnoreCase("qty")) {
                            rule_description = "BUY " + schemes.get(0).getString("value") + " " + schemes.get(0).getM2ORecord("uom_id").browse().getString("name") + " of product with "+ key+" is "+value ;
                            } else if (schemes.get(0).hasField("measure_type") && schemes.get(0).getString("measure_type").equalsIgnoreCase("saleprice")) {
                            rule_description = "BUY " + schemes.get(0).getString("value") + " " + MainActivity.currency_symbol + " worth of product with "+ key+" is "+value ;
                            }
                            else if (schemes.get(0).hasField("measure_type") && schemes.get(0).getString("measure_type").equalsIgnoreCase("mrp")) {
                            rule_description = "BUY " + schemes.get(0).getString("value") + " " + MainActivity.currency_symbol + "(MRP) worth of product with "+ key+" is "+value ;
                            }
                            else if (schemes.get(0).hasField("measure_type") && schemes.get(0).getString("measure_type").equalsIgnoreCase("percentage")) {
                                rule_description = " BUY " + schemes.get(0).getString("value") + "% of product with "+ key+" is "+value ;
                            }
                            else rule_description = "BUY " + schemes.get(0).getString("value") + " " + schemes.get(0).getM2ORecord("uom_id").browse().getString("name") + " of product with "+ key+" is "+value ;

                        }
                    }

                    // The scheme's own config_json may add one more condition, and this runs even
                    // when the mapping lookup found nothing. Only the first positive entry counts,
                    // in the order bill_value, total_volume, total_weight.
                    // {"criteria":{"bill_value":1000,"total_weight":5}} adds " & Bill value more
                    // than 1000.0", because getDouble turns the number into a double.
                    if(rows.hasField("config_json")){
                        JSONObject jsonObject = rows.getJSON("config_json");
                        if (jsonObject.has("criteria")) {
                            JSONObject json = jsonObject.getJSONObject("criteria");
                            if(json!=null){
                                if(json.has("bill_value")&&json.getDouble("bill_value")>0){
                                    rule_description = rule_description+ " & Bill value more than "+json.getDouble("bill_value");
                                } else if(json.has("total_volume")&&json.getDouble("total_volume")>0){
                                    rule_description = rule_description+ " & Volume more than "+json.getDouble("total_volume");
                                } else if(json.has("total_weight")&&json.getDouble("total_weight")>0){
                                    rule_description = rule_description+ " & Weight more than "+json.getDouble("total_weight");
                                }
                            }


                        }
                    }
                    // Rewards are described only when exactly one mapping matched, so a lookup
                    // with zero or several rows shows no reward text.
                    if(schemes.size() == 1) {

                        String reward = "";

                        // Percentage and amount rewards don't depend on each other. A scheme with
                        // margin 5 and reward_amount 50 shows both " & GET 5% Discount" and " &
                        // GET " + symbol + "50 Discount ".
                        if(rows.hasField("margin")&&rows.getFloat("margin")>0)reward = reward + " & GET " + rows.getString("margin") + "% Discount";
                        if(rows.hasField("reward_amount")&&rows.getFloat("reward_amount")>0)reward = reward + " & GET " + MainActivity.currency_symbol+rows.getString("reward_amount") + " Discount ";

                        // and_combo rewards come from rewards_json, an array whose objects carry
                        // prod_id, uom_id, uom_qty and promo_price, and each entry's names are
                        // looked up in the product and unit tables.
                        // [{"prod_id":7,"uom_id":2,"uom_qty":"1","promo_price":0}] gives " & GET 1
                        // <unit> of <product> FREE ".
                        if(rows.hasField("reward_mode")&&rows.getString("reward_mode").equalsIgnoreCase("and_combo")){
                            if(rows.hasField("rewards_json")){
                                JSONArray jsonArray = new JSONArray(rows.getString("rewards_json"));
                                for(int i = 0; i< jsonArray.length();i++){
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);OEDataRow product = new ProductsDB(context).select(jsonObject.getInt("prod_id"));
                                    OEDataRow uom = new ProductUomDB(context).select(jsonObject.getInt("uom_id"));
                                    reward = reward + " & GET "+jsonObject.getString("uom_qty")+" "+uom.getString("name")+" of "+product.getString("name");
                                    // A positive promo_price makes the item a priced offer rather
                                    // than a free one, so 25 gives " @ " + symbol + " 25.0".
                                    if(jsonObject.getDouble("promo_price")>0){
                                        reward = reward +" @ "+MainActivity.currency_symbol+" "+jsonObject.getDouble("promo_price");
                                    }else reward = reward + " FREE ";
                                }

                            }
                        }else{

                            // For single-mode product rewards, "same" gives the criteria product
                            // itself, taken from the mapping row, and "different" uses
                            // promo_product_id. Both take quantity and unit from promo_uom_qty and
                            // promo_uom_id.
                            if(rows.getString("product_reward_type").equals("same")) {
                                if(schemes.get(0).hasField("product_id"))reward = reward + " & GET " + rows.getString("promo_uom_qty") + " " + rows.getM2ORecord("promo_uom_id").browse().getString("name") + " of " + schemes.get(0).getM2ORecord("product_id").browse().getString("name");
                            } else if (rows.getString("product_reward_type").equals("different")) {
                                if(rows.hasField("promo_product_id"))reward = reward + " & GET " + rows.getString("promo_uom_qty") + " " + rows.getM2ORecord("promo_uom_id").browse().getString("name") + " of " + rows.getM2ORecord("promo_product_id").browse().getString("name");
                            }
                            // The price-or-FREE suffix follows whichever branch ran above, and it
                            // is also added when product_reward_type matched neither value.
                            if(rows.hasField("promo_product_price")&&rows.getFloat("promo_product_price")>0) reward = reward + " @ " + MainActivity.currency_symbol+" " + rows.getString("promo_product_price");
                            else  reward = reward + " FREE ";
                        }

                        rule_description = rule_description+reward;
                    }
                    details = rule_description;

                } else if(rows.hasField("criteria_mode")&&rows.getString("criteria_mode").equalsIgnoreCase("and_combo")){
                    String rule_description = "";
                    if (!menu.equalsIgnoreCase("selector")) {
                        SchemeProductMappingDB db = new SchemeProductMappingDB(context);
                        List<OEDataRow> schemes = db.selectRaw("scheme_id = " + rows.getInt("id"));
                        for (OEDataRow row : schemes) {
                            // Here the criteria_type of each mapping row decides the wording, not
                            // the type argument.
                            String criteriaType = row.getString("criteria_type");
                            if (criteriaType.equalsIgnoreCase("product")) {
                                if (row.hasField("product_id")) {
                                    if (row.hasField("measure_type") && row.getString("measure_type").equalsIgnoreCase("qty")) {
                                        // Product clauses use the same measure_type wording as
                                        // no_combo, each starting with a space and ending with "
                                        // and".
                                        rule_description = rule_description + " BUY " + row.getString("value") + " " + row.getM2ORecord("uom_id").browse().getString("name") + " of " + row.getM2ORecord("product_id").browse().getString("name") + " and";
                                    } else if (row.hasField("measure_type") && row.getString("measure_type").equalsIgnoreCase("saleprice")) {
                                        rule_description = rule_description + " BUY " + row.getString("value") + " " + MainActivity.currency_symbol + " worth of " + row.getM2ORecord("product_id").browse().getString("name") + " and";
                                    } else if (row.hasField("measure_type") && row.getString("measure_type").equalsIgnoreCase("mrp")) {
                                        rule_description = rule_description + " BUY " + row.getString("value") + " " + MainActivity.currency_symbol + "(MRP) worth of " + row.getM2ORecord("product_id").browse().getString("name") + " and";
                                    } else if (row.hasField("measure_type") && row.getString("measure_type").equalsIgnoreCase("percentage")) {
                                        rule_description = rule_description + " BUY " + row.getString("value") + "% of " + row.getM2ORecord("product_id").browse().getString("name") + " and";
                                    } else
                                        rule_description = rule_description + " BUY " + row.getString("value") + " " + row.getM2ORecord("uom_id").browse().getString("name") + " of " + row.getM2ORecord("product_id").browse().getString("name") + " and";
                                }
                            } else if (criteriaType.equalsIgnoreCase("brand")) {
                                if (row.hasField("brand_id")) {
                                    // Brand and template clauses always use the unit wording,
                                    // whatever their measure_type. Value 6, unit "Box" and brand
                                    // "X" give " BUY 6 Box of X and".
                                    rule_description = rule_description + " BUY " + row.getString("value") + " " + row.getM2ORecord("uom_id").browse().getString("name") + " of " + row.getM2ORecord("brand_id").browse().getString("name") + " and";
                                }
                            } else if (criteriaType.equalsIgnoreCase("category")) {
                                if (row.hasField("category_id")) {
                                    // Category clauses cover saleprice, skucnt, mrp and
                                    // percentage. Any other measure_type adds no clause for that
                                    // row.
                                    if (row.hasField("measure_type") && row.getString("measure_type").equalsIgnoreCase("saleprice")) {
                                        rule_description = rule_description + " BUY " + row.getString("value") + MainActivity.currency_symbol + " worth of " + row.getM2ORecord("category_id").browse().getString("name") + " and";
                                    } else if (row.hasField("measure_type") && row.getString("measure_type").equalsIgnoreCase("skucnt")) {
                                        rule_description = rule_description + " BUY " + row.getString("value") + " unique products of " + row.getM2ORecord("category_id").browse().getString("name") + " and";
                                    } else if (row.hasField("measure_type") && row.getString("measure_type").equalsIgnoreCase("mrp")) {
                                        rule_description = rule_description + " BUY " + row.getString("value") + MainActivity.currency_symbol + "(MRP) worth of " + row.getM2ORecord("category_id").browse().getString("name") + " and";
                                    } else if (row.hasField("measure_type") && row.getString("measure_type").equalsIgnoreCase("percentage")) {
                                        rule_description = rule_description + " BUY " + row.getString("value") + "% of " + row.getM2ORecord("category_id").browse().getString("name") + " and";
                                    }
                                }
                            } else if (criteriaType.equalsIgnoreCase("template")) {
                                if (row.hasField("template_id")) {
                                    rule_description = rule_description + " BUY " + row.getString("value") + " " + row.getM2ORecord("uom_id").browse().getString("name") + " of " + row.getM2ORecord("template_id").browse().getString("name") + " and";
                                }
                            } else if (criteriaType.equalsIgnoreCase("bill_value")) {
                                if (row.hasField("value")) {
                                    // The bill_value clause ends in "  and" with two spaces, so
                                    // after the cut the text ends with "worth of products ".
                                    rule_description = rule_description + " BUY above " + MainActivity.currency_symbol + row.getString("value") + " worth of products  and";
                                }
                            }

                        }
                        // drop the trailing " and"
                        if (rule_description.length() > 0) rule_description = rule_description.substring(0,rule_description.length()-4);
                    } else rule_description = "Buy Combo pack";

                    // Rewards for and_combo schemes handle margin, reward_amount and rewards_json
                    // the same way as the no_combo branch.
                    String reward = "";
                    if(rows.hasField("margin")&&rows.getFloat("margin")>0)reward = reward + " & GET " + rows.getString("margin") + "% Discount";
                    if(rows.hasField("reward_amount")&&rows.getFloat("reward_amount")>0)reward = reward + " & GET " + MainActivity.currency_symbol+rows.getString("reward_amount") + " Discount ";

                    if(rows.hasField("reward_mode")&&rows.getString("reward_mode").equalsIgnoreCase("and_combo")){
                        if(rows.hasField("rewards_json")){
                            JSONArray jsonArray = new JSONArray(rows.getString("rewards_json"));
                            for(int i = 0; i< jsonArray.length();i++){
                                JSONObject jsonObject = jsonArray.getJSONObject(i);OEDataRow product = new ProductsDB(context).select(jsonObject.getInt("prod_id"));
                                OEDataRow uom = new ProductUomDB(context).select(jsonObject.getInt("uom_id"));
                                reward = reward + " & GET "+jsonObject.getString("uom_qty")+" "+uom.getString("name")+" of "+product.getString("name");
                                if(jsonObject.getDouble("promo_price")>0){
                                    reward = reward +" @ "+MainActivity.currency_symbol+" "+jsonObject.getDouble("promo_price");
                                }else reward = reward + " FREE ";
                            }

                        }
                    }else{
                        // When reward_mode is not and_combo, only a "different" promo product is
                        // described here. "same" adds no product text in combo schemes, and the
                        // price-or-FREE suffix is added only inside this branch.
                        if (rows.getString("product_reward_type").equals("different") && rows.hasField("promo_product_id")) {
                            reward = reward + " & GET " + rows.getString("promo_uom_qty") + " " + rows.getM2ORecord("promo_uom_id").browse().getString("name") + " of " + rows.getM2ORecord("promo_product_id").browse().getString("name");
                            if(rows.hasField("promo_product_price")&&rows.getFloat("promo_product_price")>0) reward = reward + " @ " + MainActivity.currency_symbol+" " + rows.getString("promo_product_price");
                            else  reward = reward + " FREE ";
                        }
                    }

                    // There is no exactly-one-mapping check here. Rule and reward are joined even
                    // when the scheme has no mappings, which gives just the reward text.
                    details = rule_description+reward;

                }


            }

        }catch(Exception ex){
            // Any failure above, including a JSON parse error in rewards_json or config_json,
            // replaces the whole text with "<name> - Scheme Configuration Issue.".
            ex.printStackTrace();
            details = rows.getString("name")+" - Scheme Configuration Issue.";
        }
        // The minimum suffix is added on every path, even after the configuration-issue text.
        // config_json {"min_value":3} adds " (Min : 3)", while 0 or a missing key adds nothing,
        // and JSON errors here are only logged.
        try {
            if(rows.hasField("config_json")){
                JSONObject jsonObject = rows.getJSON("config_json");
                if(jsonObject!=null&&jsonObject.has("min_value")&&jsonObject.getInt("min_value")>0)
                    details = details+" (Min : "+jsonObject.getString("min_value")+")";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return details;
    }

    /**
     * Groups by bill_type, the selection column declared below with the values single and multi.
     */
    @Override
    public String DefaultGroupKey() {
        return "bill_type";
    }

    /**
     * Builds a fresh list on every call and stores it in mColumns before returning it, so a caller
     * that adds to the returned list, as FetchSchemes does, is adding to that field. Queries in
     * this class compare selection columns against the first SpinnerObject argument, such as
     * s_type 'P' or scheme_type 'qps'.
     */
    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList<OEColumn>();
        mColumns.add(new OEColumn("name", "name", BaseFields.varchar(64)));
        mColumns.add(new OEColumn("code", "code", BaseFields.varchar(4)));
        mColumns.add(new OEColumn("start_date", "Start Date", BaseFields.datetime()));
        mColumns.add(new OEColumn("end_date", "End Date", BaseFields.datetime()));
        mColumns.add(new OEColumn("active", "Active", BaseFields.bool(true)));

        mColumns.add(new OEColumn("scheme_store_fname", "code", BaseFields.text()));
        mColumns.add(new OEColumn("datas", "code", BaseFields.blob()));

        List<SpinnerObject> listvpstype = new ArrayList<SpinnerObject>();
        listvpstype.add(new SpinnerObject("singlebill", "Single Bill"));
        listvpstype.add(new SpinnerObject("weekly", "Weekly"));
        listvpstype.add(new SpinnerObject("monthly", "Monthly"));
        listvpstype.add(new SpinnerObject("halfyearly", "Half Yearly"));
        listvpstype.add(new SpinnerObject("yearly", "Yearly"));
        mColumns.add(new OEColumn("vps_type", "VPS Type", BaseFields.Selection(listvpstype)));

        List<SpinnerObject> listrewardtype = new ArrayList<SpinnerObject>();
        listrewardtype.add(new SpinnerObject("discount", "Discount"));
        listrewardtype.add(new SpinnerObject("product", "Product"));
        listrewardtype.add(new SpinnerObject("amount", "Amount"));
        listrewardtype.add(new SpinnerObject("points", "Points"));
        mColumns.add(new OEColumn("reward_type", "Reward Type", BaseFields.Selection(listrewardtype)));
        mColumns.add(new OEColumn("is_fixed_points", "Is Fixed Points", BaseFields.bool(true)));

        List<SpinnerObject> listschemetype = new ArrayList<SpinnerObject>();
        listschemetype.add(new SpinnerObject("qps" ,"QPS"));
        listschemetype.add(new SpinnerObject("vps" ,"VPS"));
        listschemetype.add(new SpinnerObject("scratchcard" ,"Scratchcard"));
        listschemetype.add(new SpinnerObject("prd" ,"Product Rewards"));
        mColumns.add(new OEColumn("scheme_type", "Scheme Type" ,BaseFields.Selection(listschemetype)));
        mColumns.add(new OEColumn("all_products", "All Products", BaseFields.bool(true)));
        mColumns.add(new OEColumn("is_fixed_qty", "Is Fixed Qty", BaseFields.bool(true)));

        List<SpinnerObject> listType = new ArrayList<SpinnerObject>();
        listType.add(new SpinnerObject("program" , "Program"));
        listType.add(new SpinnerObject("scheme" , "Scheme"));
        mColumns.add(new OEColumn("type" , "Type" , BaseFields.Selection(listType)));
        // Each many-to-one column gets a new instance of the related table class every time this
        // list is built.
        mColumns.add(new OEColumn("qps_product_id", "QPS Product", BaseFields.manyToOne(new ProductsDB(mContext))));
        mColumns.add(new OEColumn("qps_uom_id", "QPS UOM", BaseFields.manyToOne(new ProductUomDB(mContext))));
        mColumns.add(new OEColumn("qps_uom_qty", "QPS UOM Qty", BaseFields.integer()));
        mColumns.add(new OEColumn("reward_points", "Reward Points", BaseFields.integer()));
        mColumns.add(new OEColumn("promo_product_id", "Promo Product", BaseFields.manyToOne(new ProductsDB(mContext))));
        mColumns.add(new OEColumn("promo_uom_id", "Promo UOM", BaseFields.manyToOne(new ProductUomDB(mContext))));
        mColumns.add(new OEColumn("promo_uom_qty", "Promo UOM Qty", BaseFields.integer()));
        mColumns.add(new OEColumn("vps_amount", "VPS Amount", BaseFields.numeric()));
        mColumns.add(new OEColumn("reward_amount", "Reward Amount", BaseFields.numeric()));
        mColumns.add(new OEColumn("margin", "Margin", BaseFields.numeric()));

        mColumns.add(new OEColumn("criteria", "Criteria", BaseFields.varchar(500)));
        mColumns.add(new OEColumn("benefit", "Benefit", BaseFields.varchar(500)));
        mColumns.add(new OEColumn("description", "Description", BaseFields.text()));

        mColumns.add(new OEColumn("zone_id", "Zone", BaseFields.manyToOne(new ResZoneDB(mContext))));

        List<SpinnerObject> listClassType = new ArrayList<SpinnerObject>();
        listClassType.add(new SpinnerObject("a", "Class A"));
        listClassType.add(new SpinnerObject("b", "Class B"));
        listClassType.add(new SpinnerObject("c", "Class C"));
        listClassType.add(new SpinnerObject("d", "Class D"));
        mColumns.add(new OEColumn("class_type", "Class", BaseFields.Selection(listClassType)));
        mColumns.add(new OEColumn("retailer_type", "Retailer Type", BaseFields.manyToOne(new PartnerTypeDB(mContext))));

        List<SpinnerObject> listSType = new ArrayList<SpinnerObject>();
        listSType.add(new SpinnerObject("S", "Secondary"));
        listSType.add(new SpinnerObject("P", "Primary"));

        // s_type holds "S" or "P", and FetchSchemes and FetchAdvancedSchemes filter on these
        // codes.
        mColumns.add(new OEColumn("s_type", "Primary or Seconday scheme", BaseFields.Selection(listSType)));

        List<SpinnerObject> listCriteriaMode = new ArrayList<SpinnerObject>();
        listCriteriaMode.add(new SpinnerObject("no_combo", "no combo"));
        listCriteriaMode.add(new SpinnerObject("or_combo", "or combo"));
        listCriteriaMode.add(new SpinnerObject("and_combo", "and combo"));
        // criteria_mode drives GenerateAdvanceSchemeDetails: no_combo and and_combo get rule text
        // there, and or_combo does not.
        mColumns.add(new OEColumn("criteria_mode", "Class", BaseFields.Selection(listCriteriaMode)));

        List<SpinnerObject> listProductRewardType = new ArrayList<SpinnerObject>();
        listProductRewardType.add(new SpinnerObject("same", "Same"));
        listProductRewardType.add(new SpinnerObject("different", "Different"));
        mColumns.add(new OEColumn("product_reward_type", "Class", BaseFields.Selection(listProductRewardType)));

        List<SpinnerObject> listRewardMode = new ArrayList<SpinnerObject>();
        listRewardMode.add(new SpinnerObject("no_combo", "Single"));
        listRewardMode.add(new SpinnerObject("and_combo", "Multi prod"));
        // reward_mode and_combo makes the reward text come from the rewards_json list.
        mColumns.add(new OEColumn("reward_mode", "Reward Mode", BaseFields.Selection(listRewardMode)));

        // Stored as text, and parsed as a JSON array of reward items when the scheme is described.
        mColumns.add(new OEColumn("rewards_json", "Rewards JSON", BaseFields.text()));
        mColumns.add(new OEColumn("promo_product_price", "promo product price ", BaseFields.numeric()));
        mColumns.add(new OEColumn("enrollment", "enrollment", BaseFields.bool()));

        List<SpinnerObject> listBillType = new ArrayList<SpinnerObject>();
        listBillType.add(new SpinnerObject("single", "Single Bill"));
        listBillType.add(new SpinnerObject("multi", "Multi Bill"));
        mColumns.add(new OEColumn("bill_type", "bill_type", BaseFields.Selection(listBillType)));

        List<SpinnerObject> prioritytype = new ArrayList<SpinnerObject>();
        prioritytype.add(new SpinnerObject("1", "1"));
        prioritytype.add(new SpinnerObject("2", "2"));
        prioritytype.add(new SpinnerObject("3", "3"));
        prioritytype.add(new SpinnerObject("4", "4"));
        prioritytype.add(new SpinnerObject("5", "5"));
        mColumns.add(new OEColumn("priority", "priority", BaseFields.Selection(prioritytype)));
        mColumns.add(new OEColumn("cash_limit", "Cash Limit",BaseFields.numeric()));
        mColumns.add(new OEColumn("product_limit", "Product Limit",BaseFields.numeric()));
        mColumns.add(new OEColumn("reward_limit", "Reward Limit",BaseFields.numeric()));
        mColumns.add(new OEColumn("taxable", "Taxable" ,BaseFields.bool(false)));
        // Read for "criteria" (bill_value, total_volume, total_weight) and for "min_value" when a
        // scheme is described.
        mColumns.add(new OEColumn("config_json", "Config JSON", BaseFields.json()));
        mColumns.add(new OEColumn("full_reward", "Full Reward", BaseFields.bool()));
        mColumns.add(new OEColumn("campaign_type", "campaign type", BaseFields.varchar(500)));
        // A positive campaign_id links a scheme to the SchemeCampaignDB row that
        // FetchMultiBillSchemes returns.
        mColumns.add(new OEColumn("campaign_id", "campaign ID", BaseFields.integer()));

        return mColumns;
    }

    @Override
    public boolean IsMaster() {
        return true;
    }

    @Override
    public String getModelName() {
        return "sale.schemes";
    }

    /**
     * The same table name is also written into the raw SQL in this class and in the SyncSchemes
     * cleanup, so a rename must change all of them.
     */
    @Override
    public String getTableName() {
        return "sale_scheme";
    }

    /**
     * prod_id 0 turns off the product filter.
     */
    public List<OEDataRow> FetchSchemes(String type, String schemetype, long territory_id, boolean withImages) throws Exception {
        return FetchSchemes(0, type,schemetype,territory_id,withImages);
    }
    /**
     * type "p" or "s" limits s_type, and any other value leaves it open. schemeType accepts only
     * "qps", "vps" or "qps,prd", ignoring case, and "qps,prd" becomes scheme_type in
     * ('qps','prd'). Any other schemeType applies no type filter.
     */
    public List<OEDataRow> FetchSchemes(int prod_id,String type,String schemeType, long territory_id, boolean withImages) throws Exception {
        List<OEDataRow> data = new ArrayList<OEDataRow>();

        String extra_condition= "", schemeTypeCondition ="";
        if (type.equalsIgnoreCase("p"))extra_condition = " and s.s_type='P' ";
        else if(type.equalsIgnoreCase("s"))extra_condition = " and s.s_type='S' ";
        schemeTypeCondition = schemeType.equalsIgnoreCase("qps") ? " and s.scheme_type = 'qps' " :  schemeType.equalsIgnoreCase("vps") ? " and s.scheme_type = 'vps' " :
                schemeType.equalsIgnoreCase("qps,prd") ? " and s.scheme_type in ('qps','prd') " : "";



        // The WHERE clause requires sm.active = 'true', so only schemes with an active
        // scheme_mapping row pass, and with territory_id > 0 that mapping must belong to the
        // territory. The left joins give one row per matching pair of mapping and user mapping. A
        // positive prod_id keeps schemes whose qps_product_id matches or whose all_products is
        // true. Dates are compared as text against OEDate.getDate().
        Cursor cursor = RawQuery("select s.*,um.scheme_id, um.user_id, um.limit_points,um.used, um.claimed from sale_scheme as s left join scheme_mapping as sm on sm.scheme_id = s.id " + (territory_id > 0 ? " and sm.territory_id = " + territory_id : "")  + (" left join scheme_user_mapping as um on um.scheme_id = s.id where sm.active='true' and s.active='true' ") + (prod_id>0?" and (qps_product_id = "+prod_id+" or all_products = 'true')":"") + schemeTypeCondition + extra_condition + " and s.end_date >='" + OEDate.getDate() + "'and s.start_date <='" + OEDate.getDate()+"'");
        // Rows are read through a list of column names: the model columns, the base default
        // columns and five columns from scheme_user_mapping, each read with createRowData.
        List<OEColumn> cols = getModelColumns();
        cols.addAll(getDefaultCols());
        cols.add(new OEColumn("scheme_id", "Scheme ID", BaseFields.manyToOne(new SaleSchemeDB(mContext))));
        cols.add(new OEColumn("user_id", "User ID", BaseFields.manyToOne(new ResUsersDB(mContext))));
        cols.add(new OEColumn("limit_points", "limit_points", BaseFields.integer()));
        cols.add(new OEColumn("claimed", "claimed", BaseFields.integer()));
        cols.add(new OEColumn("used", "used", BaseFields.integer()));
        if (cursor.moveToFirst()) {
            do {
                OEDataRow row = new OEDataRow();
                for (OEColumn col : cols) {

                    // Image-type columns are read only when withImages is true; otherwise they are
                    // left out of the row.
                    if (col.getType() == FieldsEnum.IMAGE) {
                        if (withImages) row.put(col.getName(), createRowData(col, cursor));

                    } else {
                        row.put(col.getName(), createRowData(col, cursor));
                    }
                }
                data.add(row);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return data;
    }
    /**
     * Returns campaign rows, not schemes. It takes the retailer's assigned schemes that are
     * scheme_type 'multi', of the given s_type, active and in date, and looks up each distinct
     * positive campaign_id once. Two schemes that share campaign 2 give a single campaign row.
     */
    public List<OEDataRow> FetchMultiBillSchemes(int retailerid,String stype) throws Exception {
        List<OEDataRow> data = new ArrayList<OEDataRow>();
        List scheme_ids = new ArrayList();
        List campaign_ids = new ArrayList();
        String senddata = "";
        RetailerSaleSchemeDB retailerSaleSchemeDB = new RetailerSaleSchemeDB(mContext);
        List<OEDataRow> ret_scheme = retailerSaleSchemeDB.selectRaw("retailer_id = "+retailerid);
        for (OEDataRow row : ret_scheme){
            // Scheme ids are deduplicated as they are collected, and senddata gets the same ids in
            // the same order.
            if(row.hasField("scheme_id")&&!scheme_ids.contains(row.getM2ORecord("scheme_id").getID())){
                scheme_ids.add(row.getM2ORecord("scheme_id").getID());
                senddata = senddata + row.getM2ORecord("scheme_id").getID()+",";
            }
        }
        // Drops the trailing comma, so "4,9," becomes "4,9". If the retailer has no assigned
        // schemes, an empty list is returned without a query.
        senddata = senddata.length()>0? senddata.substring(0,senddata.length()-1):"";
        if(senddata.length()>0){

            SaleSchemeDB saleSchemeDB = new SaleSchemeDB(mContext);
            // stype is compared exactly as given, so its case must match the stored code, such as
            // "S" or "P".
            List<OEDataRow> schemes = saleSchemeDB.selectRaw("scheme_type = 'multi' and s_type = '"+stype+"' and end_date >='" + OEDate.getDate() + "'and start_date <='" + OEDate.getDate()+"' and active = 'true' and id in ("+senddata+")");
            for (OEDataRow row : schemes){

                if(row.hasField("campaign_id")&&row.getInt("campaign_id")>0){
                    SchemeCampaignDB schemeCampaignDB = new SchemeCampaignDB(mContext);
                    OEDataRow campaign = schemeCampaignDB.select(row.getInt("campaign_id"));
                    // A campaign that isn't stored locally is skipped and its id is not recorded,
                    // so a later scheme with the same campaign looks it up again.
                    if(campaign!=null&&!campaign_ids.contains(row.getInt("campaign_id"))){
                        campaign_ids.add(row.getInt("campaign_id"));
                        data.add(campaign);
                    }
                }
            }

        }

        return data;
    }
    /**
     * Returns a map with two keys. "schemeData" holds one row per pair of scheme and product
     * mapping, read by column position. "schemeIds" holds at most one row, whose scheme_id is the
     * comma list of those rows' scheme ids. Candidates are the retailer's assigned schemes plus
     * the territory's mapped schemes. Each is kept only if its criteria accept the outlet, as
     * described by the retailer or distributor record, the beat plan and the application settings.
     */
    public HashMap<String, List<OEDataRow>> FetchAdvancedSchemes(int retailer_id,String stype,String schemeType, long territory_id) throws Exception {
        HashMap<String, List<OEDataRow> > map = new HashMap<String, List<OEDataRow>>();
        List<OEDataRow> object_id_list = new ArrayList<OEDataRow>();
        List<Integer> scheme_ids = new ArrayList<Integer>();
        List send_ids = new ArrayList();
        String senddata = "";
        List<OEDataRow> details = new ArrayList<OEDataRow>();
        int programtype = 0;
        boolean key_outlet = false;
        String class_type = "";
        int outlet_type = 0;
        int parent_id = 0;
        // "S" and "T" look the outlet up as a retailer and "p" as a distributor, all ignoring
        // case. If no record is found, the outlet attributes below keep their defaults of 0, ""
        // and false.
        if(stype.equalsIgnoreCase("S")||stype.equalsIgnoreCase("T")) {
            RetailerDB retailerDB = new RetailerDB(mContext);
            OEDataRow retailer = retailerDB.select(retailer_id);
            if(retailer!=null) details.add(retailer);
        }
        else if(stype.equalsIgnoreCase("p")) {
            DistributorDB distributorDB = new DistributorDB(mContext);
            OEDataRow distributor = distributorDB.select(retailer_id);
            if(distributor!=null) details.add(distributor);
        }


        if(details.size()>0){
            // Only the first record found is read, and missing fields get defaults, so an outlet
            // without retailer_type has outlet_type 0.
            outlet_type = details.get(0).hasField("retailer_type")?details.get(0).getM2ORecord("retailer_type").getID():0;
            parent_id = details.get(0).hasField("parent_id")?details.get(0).getM2ORecord("parent_id").getID():0;
            programtype = details.get(0).hasField("program_type")?details.get(0).getM2ORecord("program_type").getID():0;
            class_type = details.get(0).hasField("class_type")?details.get(0).getString("class_type"):"";
            key_outlet = details.get(0).hasField("key_outlet")?details.get(0).getBoolean("key_outlet"):false;
        }
        BeatPlanRetailerDB beatPlanRetailerDB = new BeatPlanRetailerDB(mContext);
        List<OEDataRow> beatplanb = beatPlanRetailerDB.selectRaw("retailer_id = "+retailer_id);

        double abv = 0.0;
        double abl = 0.0;
        boolean zero_sales = false;
        // Beat plan figures are used only when the retailer has exactly one beat plan row, and abl
        // comes from the field "als". Otherwise abv and abl stay 0.0 and zero_sales stays false.
        if(beatplanb.size()==1){
            abv = beatplanb.get(0).hasField("abv")?beatplanb.get(0).getDouble("abv"):0.0;
            abl = beatplanb.get(0).hasField("als")?beatplanb.get(0).getDouble("als"):0.0;
            zero_sales = beatplanb.get(0).hasField("zero_sales")?beatplanb.get(0).getBoolean("zero_sales"):false;

        }
        ApplicationDB applicationDB = new ApplicationDB(mContext);
        List<OEDataRow >applinks = applicationDB.select();
        // The threshold is the first application row's zero_sale_days when positive, else 30, and
        // it decides new_outlet below.
        int zeroSaleDays = applinks.size()>0 && applinks.get(0).hasField("zero_sale_days")&&applinks.get(0).getInt("zero_sale_days")>0?applinks.get(0).getInt("zero_sale_days"):30;
        boolean new_outlet = false;
        // Both dates are parsed as yyyy-MM-dd, so only the leading date part of create_date
        // counts. The age in whole days must not exceed the threshold: with threshold 30, an
        // outlet created 20 days ago is new and one created 31 days ago is not.
        if(details.size()>0 && details.get(0).hasField("create_date")){
            String cdate = details.get(0).getString("create_date");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date outletdate = sdf.parse(cdate);
            Date sysdate = sdf.parse(OEDate.getDate());
            // age of the outlet in days
            new_outlet = (sysdate.getTime() - outletdate.getTime()) / (24L * 60 * 60 * 1000)<=zeroSaleDays?true:false;
        }
        RetailerSaleSchemeDB retailerSaleSchemeDB = new RetailerSaleSchemeDB(mContext);
        // Candidate ids come first from the retailer's own assignments and then from the
        // territory's scheme_mapping rows. Ids already seen are skipped, so each scheme is checked
        // once.
        List<OEDataRow> ret_scheme = retailerSaleSchemeDB.selectRaw("retailer_id = "+retailer_id);

        for (OEDataRow row : ret_scheme){
            if(row.hasField("scheme_id")&&!scheme_ids.contains(row.getM2ORecord("scheme_id").getID())){
                scheme_ids.add(row.getM2ORecord("scheme_id").getID());
                senddata = senddata + row.getM2ORecord("scheme_id").getID()+",";
            }
        }


        SchemeMappingDB schemeMappingDB = new SchemeMappingDB(mContext);
        List<OEDataRow> schemes = schemeMappingDB.selectRaw("territory_id = "+territory_id);
        for (OEDataRow mapping : schemes){
            if(mapping.hasField("scheme_id")&&!scheme_ids.contains(mapping.getM2ORecord("scheme_id").getID())){
                scheme_ids.add(mapping.getM2ORecord("scheme_id").getID());
                senddata = senddata + mapping.getM2ORecord("scheme_id").getID()+",";
            }
        }
        List<OEDataRow> criteriaList = new ArrayList<>();
        // The criteria for all candidates are fetched in one query, after the trailing comma is
        // dropped. With no candidates the list stays empty and nothing is queried.
        if(scheme_ids.size()>0) {
            senddata = senddata.substring(0, senddata.length() - 1);
            SchemeCriteriaDB schemeCriteriaDB = new SchemeCriteriaDB(mContext);
            criteriaList = schemeCriteriaDB.selectRaw("scheme_id in ("+senddata+")");
        }
        // a scheme is offered only if none of its criteria excludes this outlet
        for (int ex : scheme_ids){
            // flag starts true, so a scheme with no criteria rows is kept.
            boolean flag = true;
            for (OEDataRow criteria : criteriaList){
                if(criteria.hasField("scheme_id")&&criteria.getM2ORecord("scheme_id").getID()==ex){
                    boolean excluded = false;
                    if(criteria.hasField("type")){
                        String criteriaType = criteria.getString("type");
                        if(criteriaType.equalsIgnoreCase("outlet type")){
                            // Outlet type matches when outlet_type_id equals the outlet's
                            // retailer_type id, and expression "!=" inverts the test. With
                            // outlet_type_id 3 and an outlet of type 3, "=" keeps the scheme and
                            // "!=" drops it.
                            excluded = !(criteria.hasField("outlet_type_id")&&criteria.getM2ORecord("outlet_type_id").getID()==outlet_type);
                            if(criteria.hasField("expression")&&criteria.getString("expression").equalsIgnoreCase("!=")) excluded = !excluded;
                        } else if(criteriaType.equalsIgnoreCase("program type")){
                            // This also requires a positive programtype, so an outlet without a
                            // program type fails an equality criterion and passes a "!=" one.
                            excluded = !(criteria.hasField("program_type_id")&&programtype>0&&criteria.getM2ORecord("program_type_id").getID()==programtype);
                            if(criteria.hasField("expression")&&criteria.getString("expression").equalsIgnoreCase("!=")) excluded = !excluded;
                        } else if(criteriaType.equalsIgnoreCase("class")){
                            // value is a comma list of class codes matched ignoring case, so "a,b"
                            // accepts class_type "A" or "b". This criterion ignores expression,
                            // and a missing value excludes the scheme.
                            if(criteria.hasField("value")){
                                boolean found = false;
                                for (String classValue : criteria.getString("value").split(",")){
                                    if(classValue.equalsIgnoreCase(class_type)) found = true;
                                }
                                excluded = !found;
                            } else excluded = true;
                        } else if(criteriaType.equalsIgnoreCase("key_outlet")){
                            // Tests boolean equality with the key_outlet flag, inverted by "!=".
                            excluded = criteria.getBoolean("value")!=key_outlet;
                            if(criteria.hasField("expression")&&criteria.getString("expression").equalsIgnoreCase("!=")) excluded = !excluded;
                        } else if(criteriaType.equalsIgnoreCase("abv")){
                            // The average bill value is tested with ">=" or "<=" against value, so
                            // abv 1200 against ">=" 1000 keeps the scheme. A missing expression
                            // excludes it, and any other expression text leaves it included.
                            if(!criteria.hasField("expression")) excluded = true;
                            else if(criteria.getString("expression").equalsIgnoreCase(">=")) excluded = !(abv>=criteria.getDouble("value"));
                            else if(criteria.getString("expression").equalsIgnoreCase("<=")) excluded = !(abv<=criteria.getDouble("value"));
                        } else if(criteriaType.equalsIgnoreCase("abl")){
                            if(!criteria.hasField("expression")) excluded = true;
                            else if(criteria.getString("expression").equalsIgnoreCase(">=")) excluded = !(abl>=criteria.getDouble("value"));
                            else if(criteria.getString("expression").equalsIgnoreCase("<=")) excluded = !(abl<=criteria.getDouble("value"));
                        } else if(criteriaType.equalsIgnoreCase("zero_sales")){
                            // zero_sales, and new_outlet just below, work like key_outlet: a match
                            // with value keeps the scheme, and "!=" flips the result.
                            excluded = criteria.getBoolean("value")!=zero_sales;
                            if(criteria.hasField("expression")&&criteria.getString("expression").equalsIgnoreCase("!=")) excluded = !excluded;
                        } else if(criteriaType.equalsIgnoreCase("new_outlet")){
                            excluded = criteria.getBoolean("value")!=new_outlet;
                            if(criteria.hasField("expression")&&criteria.getString("expression").equalsIgnoreCase("!=")) excluded = !excluded;
                        } else if(criteriaType.equalsIgnoreCase("chain_outlet")){
                            // value is compared with the outlet's parent id, so a chain criterion
                            // of 0 matches outlets without a parent.
                            excluded = criteria.getInt("value")!=parent_id;
                            if(criteria.hasField("expression")&&criteria.getString("expression").equalsIgnoreCase("!=")) excluded = !excluded;
                        } else if(details.size()>0&&criteria.hasField("key")&&criteriaType.equalsIgnoreCase("retail_attribute")){
                            String key = criteria.getString("key");
                            excluded = details.get(0).hasField("attribute_json")&&details.get(0).getJSON("attribute_json").has(key)?
                                    !details.get(0).getJSON("attribute_json").get(key).toString().equalsIgnoreCase(criteria.getString("value")):true;
                            if(criteria.hasField("expression")&&criteria.getString("expression").equalsIgnoreCase("!=")) excluded = !excluded;
                        }
                    }
                    // The first criterion that excludes decides, and the rest of that scheme's
                    // criteria are skipped.
                    if(excluded){
                        flag = false;
                        break;
                    }
                }
            }
            // send_ids keeps the accepted ids in candidate order, without repeats.
            if(flag){
                if(!send_ids.contains(ex))send_ids.add(ex);
            }else if(send_ids.contains(ex))send_ids.remove((Object)ex);
        }

        List<OEDataRow> schemeData = new ArrayList<>();

        String send_ids_text = "";
        for (Object val : send_ids){
            send_ids_text = send_ids_text + ((int)val)+",";
        }
        String schemeTypeCondition;

        // stype is replaced with an SQL fragment. "T" keeps its own code, and any value other than
        // p, s or T falls back to s_type 'S'.
        if(stype.equalsIgnoreCase("p")) stype = " and ss.s_type='P' ";
        else if(stype.equalsIgnoreCase("s")) stype = " and ss.s_type='S' ";
        else if(stype.equalsIgnoreCase("T")) stype = " and ss.s_type='T' ";
        else stype = " and ss.s_type='S'";
        // schemeType is pasted into an IN list, so callers pass quoted codes such as
        // "'qps','vps'". An empty value or "all" instead excludes only 'multi' schemes.
        if(!schemeType.equalsIgnoreCase("")&&!schemeType.equalsIgnoreCase("all")){
            schemeTypeCondition = stype.equalsIgnoreCase("S") ?" and ss.scheme_type in ("+schemeType+") ":" and ss.scheme_type in ("+schemeType+") ";
        }else schemeTypeCondition = " and ss.scheme_type not in ('multi') ";
        String schemeids = "";
        if (send_ids_text.length()>0)send_ids_text = send_ids_text.substring(0,send_ids_text.length()-1);
        if(send_ids_text.length()>0){
            // Even with the left join, spm.scheme_id > 0 keeps only schemes that have product
            // mappings, and rows come out ordered by priority. The getters below read select
            // positions 0 to 30 by index, so adding or moving a selected column means renumbering
            // every getter.
            Cursor cursor = RawQuery("select  ss.id as scheme_id, spm.id as criteria_id, ss.name, ss.scheme_type, promo_product_id, promo_product_price, spm.product_id as criteria_product_id, spm.value as scheme_criteria, spm.uom_id as criteria_uom_id, promo_uom_id, promo_uom_qty,product_reward_type, criteria_mode, reward_amount, margin, reward_points,spm.category_id as criteria_category_id,spm.brand_id as criteria_brand_id,spm.template_id as criteria_template_id,spm.criteria_type as criteria_type,cash_limit,product_limit,reward_limit,spm.measure_type,ss.end_date,ss.start_date,ss.reward_mode,ss.rewards_json, ss.config_json, ss.full_reward, spm.config_json as criteria_config_json from sale_scheme ss left join scheme_product_mapping spm on ss.id = spm.scheme_id where spm.scheme_id > 0 and ss.id in ("+send_ids_text+") and ss.end_date >='" + OEDate.getDate() + "'and ss.start_date <='" + OEDate.getDate()+"' and ss.active = 'true' " + stype + schemeTypeCondition + " order by priority");

            if (cursor.moveToFirst()) {

                    do {
                        OEDataRow schemeRow = new OEDataRow();
                        schemeRow.put("scheme_id", cursor.getInt(0));
                        schemeRow.put("criteria_id", cursor.getInt(1));
                        schemeRow.put("name", cursor.getString(2));
                        schemeRow.put("scheme_type", cursor.getString(3));
                        schemeRow.put("promo_product_id", cursor.getInt(4));
                        schemeRow.put("promo_product_price", cursor.getDouble(5));
                        schemeRow.put("criteria_product_id", cursor.getInt(6));
                        // The mapping value is read as an integer and stored under
                        // scheme_criteria.
                        schemeRow.put("scheme_criteria", cursor.getInt(7));
                        schemeRow.put("criteria_uom_id", cursor.getInt(8));
                        schemeRow.put("promo_uom_id", cursor.getInt(9));
                        schemeRow.put("promo_uom_qty", cursor.getInt(10));
                        schemeRow.put("product_reward_type", cursor.getString(11));
                        schemeRow.put("criteria_mode", cursor.getString(12));
                        schemeRow.put("reward_amount", cursor.getDouble(13));
                        schemeRow.put("margin", cursor.getDouble(14));
                        schemeRow.put("reward_points", cursor.getDouble(15));
                        schemeRow.put("criteria_category_id", cursor.getInt(16));
                        schemeRow.put("criteria_brand_id", cursor.getInt(17));
                        schemeRow.put("criteria_template_id", cursor.getInt(18));
                        schemeRow.put("criteria_type", cursor.getString(19));
                        // The three limits are copied as strings, not numbers.
                        schemeRow.put("cash_limit", cursor.getString(20));
                        schemeRow.put("product_limit", cursor.getString(21));
                        schemeRow.put("reward_limit", cursor.getString(22));
                        schemeRow.put("measure_type", cursor.getString(23));
                        schemeRow.put("end_date", cursor.getString(24));
                        schemeRow.put("start_date", cursor.getString(25));
                        schemeRow.put("reward_mode", cursor.getString(26));
                        schemeRow.put("rewards_json", cursor.getString(27));
                        schemeRow.put("config_json", cursor.getString(28));
                        schemeRow.put("full_reward", cursor.getString(29));//full_reward
                        schemeRow.put("criteria_config_json", cursor.getString(30));//criteria_config_json
                        schemeData.add(schemeRow);
                        // One id is added per row, so a scheme with three mappings adds three
                        // entries, as in "5,5,5,8".
                        schemeids = schemeids + cursor.getInt(0)+",";
                    } while (cursor.moveToNext());




            }
            cursor.close();
        }


       OEDataRow schemeIdRow = new OEDataRow();
        // With no rows, "schemeIds" maps to an empty list rather than a row holding an empty
        // string.
        if(schemeids.length()>0){
            schemeIdRow.put("scheme_id", schemeids.substring(0,schemeids.length()-1));
            object_id_list.add(schemeIdRow);
        }
        map.put("schemeIds", object_id_list);
        map.put("schemeData", schemeData);


        return map;
    }
    /**
     * Unlike FetchAdvancedSchemes, this applies no outlet, territory or s_type filter. The
     * candidates are all ids reported by getSyncedIds, and every active, in-date scheme with
     * product mappings is returned in the same two-key map. Its query reads bill_type at position
     * 29, where FetchAdvancedSchemes reads full_reward and criteria_config_json.
     */
    public HashMap<String, List<OEDataRow>> FetchHomeSchemes(int retailer_id,int distributor_id) throws Exception {
        HashMap<String, List<OEDataRow> > map = new HashMap<String, List<OEDataRow>>();
        List<OEDataRow> schemeData = new ArrayList<>();
        List scheme_ids = new ArrayList();
        String schemeids = "";

        SaleSchemeDB saleSchemeDB = new SaleSchemeDB(mContext);
        List<Object> data = saleSchemeDB.getSyncedIds();
        String senddata = "";
        for (Object val : data){
            // Casting an Object to int unboxes it, so each synced id must be an Integer.
            senddata = senddata + ((int)val)+",";
        }
                if (senddata.length()>0)senddata = senddata.substring(0,senddata.length()-1);
        if(senddata.length()>0){
            Cursor cursor = RawQuery("select  ss.id as scheme_id, spm.id as criteria_id, ss.name, ss.scheme_type, promo_product_id, promo_product_price, spm.product_id as criteria_product_id, spm.value as scheme_criteria, spm.uom_id as criteria_uom_id, promo_uom_id, promo_uom_qty,product_reward_type, criteria_mode, reward_amount, margin, reward_points,spm.category_id as criteria_category_id,spm.brand_id as criteria_brand_id,spm.template_id as criteria_template_id,spm.criteria_type as criteria_type,cash_limit,product_limit,reward_limit,spm.measure_type,ss.end_date,ss.start_date,ss.reward_mode,ss.rewards_json, ss.config_json, ss.bill_type from sale_scheme ss left join scheme_product_mapping spm on ss.id = spm.scheme_id where spm.scheme_id > 0 and ss.id in ("+senddata+") and ss.end_date >='" + OEDate.getDate()+"'and ss.start_date <='" + OEDate.getDate()+"' and ss.active = 'true'  order by priority");

            if (cursor.moveToFirst()) {

                do {
                    OEDataRow schemeRow = new OEDataRow();
                    schemeRow.put("scheme_id", cursor.getInt(0));
                    schemeRow.put("criteria_id", cursor.getInt(1));
                    schemeRow.put("name", cursor.getString(2));
                    schemeRow.put("scheme_type", cursor.getString(3));
                    schemeRow.put("promo_product_id", cursor.getInt(4));
                    schemeRow.put("promo_product_price", cursor.getDouble(5));
                    schemeRow.put("criteria_product_id", cursor.getInt(6));
                    schemeRow.put("scheme_criteria", cursor.getInt(7));
                    schemeRow.put("criteria_uom_id", cursor.getInt(8));
                    schemeRow.put("promo_uom_id", cursor.getInt(9));
                    schemeRow.put("promo_uom_qty", cursor.getInt(10));
                    schemeRow.put("product_reward_type", cursor.getString(11));
                    schemeRow.put("criteria_mode", cursor.getString(12));
                    schemeRow.put("reward_amount", cursor.getDouble(13));
                    schemeRow.put("margin", cursor.getDouble(14));
                    schemeRow.put("reward_points", cursor.getDouble(15));
                    schemeRow.put("criteria_category_id", cursor.getInt(16));
                    schemeRow.put("criteria_brand_id", cursor.getInt(17));
                    schemeRow.put("criteria_template_id", cursor.getInt(18));
                    schemeRow.put("criteria_type", cursor.getString(19));
                    schemeRow.put("cash_limit", cursor.getString(20));
                    schemeRow.put("product_limit", cursor.getString(21));
                    schemeRow.put("reward_limit", cursor.getString(22));
                    schemeRow.put("measure_type", cursor.getString(23));
                    schemeRow.put("end_date", cursor.getString(24));
                    schemeRow.put("start_date", cursor.getString(25));
                    schemeRow.put("reward_mode", cursor.getString(26));
                    schemeRow.put("rewards_json", cursor.getString(27));
                    schemeRow.put("config_json", cursor.getString(28));
                    // bill_type is the last selected column, at position 29.
                    schemeRow.put("bill_type", cursor.getString(29));
                    schemeData.add(schemeRow);
                    // A scheme with several mappings repeats here once per row, as in
                    // FetchAdvancedSchemes.
                    schemeids = schemeids + cursor.getInt(0)+",";
                } while (cursor.moveToNext());


            }
            cursor.close();
        }

        OEDataRow schemeIdRow = new OEDataRow();
        // With no rows, "schemeIds" maps to an empty list.
        if(schemeids.length()>0){
            schemeIdRow.put("scheme_id", schemeids.substring(0,schemeids.length()-1));
            scheme_ids.add(schemeIdRow);
        }
        map.put("schemeIds", scheme_ids);
        map.put("schemeData", schemeData);


        return map;
    }
}
