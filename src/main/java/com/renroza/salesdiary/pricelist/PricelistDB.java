/*
 * Downloads product pricelists from the server and the items that belong to them, for retailers,
 * projects, distributors and territories. Each Download method reads pricelist ids from the local
 * rows of another table, asks the server for those pricelist records through an id "in" domain,
 * and then passes ids to PricelistItemDB.DownloadPricelistItems, which replaces the local items of
 * each pricelist. DownloadAllPricelist runs the retailer, distributor and territory passes one
 * after another. The other methods also work on their own, for example to refresh a single
 * retailer. Errors inside each pass are printed and swallowed, so only a failure to construct the
 * database reaches the caller.
 */
package com.renroza.salesdiary.pricelist;

import android.content.Context;

import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.projects.ProjectsDB;
import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class PricelistDB extends OEDatabase {
    /**
     * Set by the constructor to the context the database was opened with.
     */
    Context mContext = null;

    public PricelistDB(Context context) throws Exception {
        super(context);
        mContext = context;
    }

    @Override
    public String getModelName() {
        return "product.pricelist";
    }

    @Override
    public List<OEColumn> getModelColumns() {
        List<OEColumn> cols = new ArrayList<OEColumn>();
        // The shared sync layer maps these columns onto the fields of the server model named
        // above.
        cols.add(new OEColumn("name", "Name", BaseFields.varchar(20)));
        cols.add(new OEColumn("p_mode", "Price list mode", BaseFields.varchar(50)));
        cols.add(new OEColumn("p_type", "Price list type", BaseFields.varchar(50)));
        // A true/false flag for cash discount, with its amount held separately in
        // cash_discount_amt.
        cols.add(new OEColumn("cash_discount", "Name", BaseFields.bool()));
        cols.add(new OEColumn("cash_discount_amt", "Name", BaseFields.numeric()));
        cols.add(new OEColumn("active", "Name", BaseFields.bool()));
        cols.add(new OEColumn("hide_products", "hide_products", BaseFields.bool()));

        return cols;
    }

    /**
     * Refreshes the pricelist of one retailer; only its primary pricelist_id is read, not a
     * secondary one.
     */
    public static void DownloadSingleRetailerPricelist(final Context context,int retailer_id) throws Exception {
        // Created outside the try, so a failure here is thrown to the caller instead of being
        // printed.
        PricelistDB plistDb = new PricelistDB(context);
        try {
            List<Object> ids = new ArrayList<>();
            RetailerDB retailerDB = new RetailerDB(context);
            // The raw filter is built from the int argument; for example, retailer_id 12 gives
            // "pricelist_id >0 and id = 12".
            for (OEDataRow row : retailerDB.selectRaw("pricelist_id >0 and id = " + retailer_id)) {
                if (row.hasField("pricelist_id") && row.getM2ORecord("pricelist_id").getID() > 0)
                    ids.add(row.getM2ORecord("pricelist_id").getID());
            }

            // With no pricelist found, neither the pricelist pull nor the item download runs.
            if(ids.size()>0) {
                ODomain domain = new ODomain();
                domain.add("id", "in", ids);
                domain.add("active", "=", true);
                plistDb.getOEInstance().PullFromServer(domain, false, new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                        return true;
                    }
                });
                // Items are fetched for every collected id, whether or not the active filter let
                // that pricelist through.
                PricelistItemDB.DownloadPricelistItems(context, ids);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null retailers_id makes the retailer pass cover all retailers with a pricelist.
     */
    public static void DownloadAllPricelist(final Context context,List<Object> retailers_id) throws Exception {
        DownloadRetailerPricelist(context,retailers_id);
        DownloadDistributorPricelist(context);
        DownloadTerritoryPricelist(context);
    }

    public static void DownloadRetailerPricelist(final Context context,List<Object> syn_retailers_id ) throws Exception {
        PricelistDB plistDb = new PricelistDB(context);
        try {
            // Retailer Pricelist
            final List<Object> ids = new ArrayList();
            final List<Object> synced_pricelist_ids= new ArrayList();
            List<OEDataRow> retailerRows;
            // A null list selects every retailer that has a pricelist, not a subset.
            if(syn_retailers_id==null){
                retailerRows = new RetailerDB(context).selectRaw("pricelist_id >0");
            } else {
                // The list's toString is stripped of its brackets, so [3, 7] becomes the filter
                // "id in (3, 7 )".
                retailerRows = new RetailerDB(context).selectRaw("pricelist_id >0 and id in (" + syn_retailers_id.toString().replace("[","").replace("]","")+" ) ");
            }
            if(ModulesConfig.IsInstalled("module_projects",context)){
                // Projects with a pricelist are added to the same rows, so their pricelist ids are
                // collected by the loop below.
                retailerRows.addAll(new ProjectsDB(context).selectRaw("pricelist_id >0"));
            }
            for (OEDataRow row : retailerRows) {
                if (row.hasField("pricelist_id") && row.getM2ORecord("pricelist_id").getID() > 0) {
                    ids.add(row.getM2ORecord("pricelist_id").getID());
                }
                // Both the primary and the secondary pricelist of each row are collected.
                if (row.hasField("sec_pricelist_id") && row.getM2ORecord("sec_pricelist_id").getID() > 0) {
                    ids.add(row.getM2ORecord("sec_pricelist_id").getID());
                }
            }
            if(ids.size()>0) {
                ODomain domain = new ODomain();
                domain.add("id", "in", ids);
                // Unlike the other passes, this domain has no active filter.
                plistDb.getOEInstance().PullFromServer(domain,false, new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                        try {
                            JSONArray records = result.getSyncRecordsJSONArray();
                            if (records.length() > 0) {
                                for (int i = 0; i < records.length(); i++) {
                                    try {
                                        // Each returned record id is recorded, and a record whose
                                        // id cannot be parsed is printed and skipped.
                                        Integer id = Integer.parseInt(result.getSyncRecordsJSONArray().getJSONObject(i).getString("id"));
                                        synced_pricelist_ids.add(id);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                });
                // Items are downloaded only for the pricelists the server actually returned, as
                // gathered by the callback above.
                PricelistItemDB.DownloadPricelistItems(context, synced_pricelist_ids);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void DownloadDistributorPricelist(final Context context) throws Exception {
        PricelistDB plistDb = new PricelistDB(context);
        try {
            // Distributor Pricelist
            final List<Object> ids = new ArrayList<>();
            DistributorDB distributorDB = new DistributorDB(context);
            // Only distributors whose local active column holds the text 'true' are read.
            for (OEDataRow row : distributorDB.selectRaw("pricelist_id >0 and active='true'")) {
                // The contains checks keep each pricelist id once, even when several distributors
                // share it.
                if (row.hasField("pricelist_id") && row.getM2ORecord("pricelist_id").getID() > 0 && !ids.contains(row.getM2ORecord("pricelist_id").getID())) {
                    ids.add(row.getM2ORecord("pricelist_id").getID());
                }
                if (row.hasField("sec_pricelist_id") && row.getM2ORecord("sec_pricelist_id").getID() > 0 && !ids.contains(row.getM2ORecord("sec_pricelist_id").getID())) {
                    ids.add(row.getM2ORecord("sec_pricelist_id").getID());
                }
            }
            if(ids.size()>0) {
                ODomain domain = new ODomain();
                domain.add("id", "in", ids);
                domain.add("active", "=", true);
                plistDb.getOEInstance().PullFromServer(domain, false, new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                        return true;
                    }
                });
                PricelistItemDB.DownloadPricelistItems(context, ids);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void DownloadTerritoryPricelist(final Context context) throws Exception {
        PricelistDB plistDb = new PricelistDB(context);
        try {
            final List<Object> ids = new ArrayList<>();
            // Territory Pricelist
            ResTerritoryDB territoryDB = new ResTerritoryDB(context);
            for (OEDataRow plist : territoryDB.selectRaw("pricelist_id >0 and active='true'")) {
                // Territories contribute only their primary pricelist.
                if (plist.hasField("pricelist_id") && plist.getM2ORecord("pricelist_id").getID() > 0 && !ids.contains(plist.getM2ORecord("pricelist_id").getID()))
                    ids.add(plist.getM2ORecord("pricelist_id").getID());
            }
            // With either of these features installed, distributor primary pricelists join the
            // territory pass, and ids already collected are skipped.
            if (ModulesConfig.IsInstalled("feature_take_po", context) || ModulesConfig.IsInstalled("feature_vansale_preorder", context)) {
                DistributorDB distributorDB = new DistributorDB(context);
                for (OEDataRow row : distributorDB.selectRaw("pricelist_id >0 and active='true'")) {
                    if (row.hasField("pricelist_id") && row.getM2ORecord("pricelist_id").getID() > 0 && !ids.contains(row.getM2ORecord("pricelist_id").getID()))
                        ids.add(row.getM2ORecord("pricelist_id").getID());
                }
            }
            if(ids.size()>0) {
                ODomain domain = new ODomain();
                domain.add("id", "in", ids);
                domain.add("active", "=", true);
                // Uses the pull overload without a callback, unlike the other passes.
                plistDb.getOEInstance().PullFromServer(domain);
                PricelistItemDB.DownloadPricelistItems(context, ids);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public String DefaultGroupKey() {
        // Pricelists are grouped by their type column.
        return "p_type";
    }
}
