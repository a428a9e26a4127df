/*
 * Maps the local res_territory table to the res.territories server model and answers territory
 * queries over it and the related local tables beat_plan, territory_product, res_distributor and
 * res_retailer. getMyTerritoryIDs builds the set of territory ids the current user may see, based
 * on which modules are installed. getTerritories and selectDistinctDistributorsDetails feed that
 * set into SQL IN clauses. Other helpers total stock per distributor and territory, list a
 * distributor's territories for spinners, and pull from the server any territory that
 * territory_product references but the local table lacks. Most helpers catch exceptions and return
 * whatever list they had built so far.
 */
package com.renroza.salesdiary.Regions;

import android.content.Context;
import android.database.Cursor;

import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.pricelist.PricelistDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.ODomain;
import in.renroza.base.user.OEUser;

import java.util.ArrayList;
import java.util.List;

public class ResTerritoryDB extends OEDatabase {

    public ResTerritoryDB(Context context) throws Exception {
        super(context);
    }

    /**
     * Returns the res_users rows of every salesman who has a beat_plan entry in the given
     * territory. It first gathers the distinct salesman ids into a comma-separated string, then
     * runs a second query through ResUsersDB with an id IN filter. For salesmen 3 and 9 the filter
     * is "id in (3,9)".
     */
    public static List<OEDataRow> getTerritoryUsers(int territoryId, Context mContext) {
        List<OEDataRow> users = new ArrayList<>();
        try {
            ResTerritoryDB db = new ResTerritoryDB(mContext);
            Cursor cursor = db.RawQuery("select distinct(salesman_id) from beat_plan where territory_id = " + territoryId);

            // Stays null until the first row is read, so the first id is written without a leading
            // comma. With no beat_plan rows it is still null after the loop, and string
            // concatenation turns the filter into "id in (null)".
            StringBuilder ids = null;
            if (cursor.moveToFirst()) {
                do {
                    if (ids == null) {
                        ids = new StringBuilder(cursor.getInt(cursor.getColumnIndex("salesman_id")) + "");
                    } else {
                        ids.append(",").append(cursor.getInt(cursor.getColumnIndex("salesman_id")));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            users = new ResUsersDB(mContext).selectRaw("id in (" + ids + ")");
        } catch (Exception e) {
            // Any failure here, whether in a constructor or a query, leaves users as the empty
            // list created above.
            e.printStackTrace();
        }

        return users;
    }

    @Override
    public String getModelName() {
        return "res.territories";
    }

    @Override
    public String DefaultGroupKey() {
        return "zone_id";
    }

    /**
     * Declares the synced columns: scalar fields, plus relations built on fresh helpers over
     * mContext. Territory products are one-to-many through their territory_id. Zone, state and
     * pricelist are many-to-one. Areas are many-to-many through area_territory_rel, joining
     * territory_id to area_id. Any of those helper constructors can throw, which propagates out of
     * this method.
     */
    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<>();
        cols.add(new OEColumn("name", "name", BaseFields.varchar(64)));
        cols.add(new OEColumn("code", "code", BaseFields.varchar(64)));
        cols.add(new OEColumn("active", "Active", BaseFields.bool(true)));
        cols.add(new OEColumn("territory_product_ids", "Territory Products", BaseFields.oneToMany(new TerritoryProductDB(mContext),
                "territory_id")));
        cols.add(new OEColumn("zone_id", "Zone", BaseFields.manyToOne(new ResZoneDB(mContext)),
                1024));
        cols.add(new OEColumn("write_date", "Last Update Time", BaseFields.datetime()));
        cols.add(new OEColumn("area_ids", "Areas", BaseFields.manyToMany(new ResAreaDB(mContext),
                "area_territory_rel", "territory_id", "area_id"), 64));
        cols.add(new OEColumn("no_users", "Users", BaseFields.integer(), 1));
        cols.add(new OEColumn("no_beats", "Beats", BaseFields.integer(), 1));
        cols.add(new OEColumn("no_products", "Products", BaseFields.integer(), 1));
        cols.add(new OEColumn("state_id", "State", BaseFields.manyToOne(new ResCountryStateDB(mContext)),
                1024));
        cols.add(new OEColumn("pricelist_id", "State", BaseFields.manyToOne(new PricelistDB(mContext)),
                1024));
        cols.add(new OEColumn("attribute_json", "Attribute JSON", BaseFields.json()));

        return cols;
    }

    @Override
    public boolean IsMaster() {
        return true;
    }

    @Override
    public String getTableName() {
        return "res_territory";
    }

    /**
     * Lists each distinct zone id referenced by a local territory. A failing query leaves whatever
     * ids were collected before the failure.
     */
    public List<Integer> getDistinctZoneIds() {
        List<Integer> zoneIds = new ArrayList<>();
        try {
            Cursor cursor = RawQuery("Select Distinct zone_id from res_territory");
            if (cursor.moveToFirst()) {
                do {
                    zoneIds.add(cursor.getInt(cursor.getColumnIndex("zone_id")));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return zoneIds;
    }

    /**
     * Summarises stock per distributor and territory for every territory the user can see. The id
     * list comes from getMyTerritoryIDs and is extended with super-stockist territories when that
     * feature module is installed. Duplicate ids do no harm inside the IN clause.
     */
    public List<OEDataRow> selectDistinctDistributorsDetails() {
        List<OEDataRow> recordsList = new ArrayList<>();
        try {
            ResTerritoryDB territoryDB = new ResTerritoryDB(mContext);
            List<Object> territoryIds = territoryDB.getMyTerritoryIDs();

            if (ModulesConfig.IsInstalled("feature_fetch_super_stockist", mContext))
                territoryIds.addAll(territoryDB.getMySuperStockistTerritoryIDs());

            // Each (distributor, territory) group reports these values. item_count counts active
            // territory_product rows. out_of_stock counts rows whose total_quantity is the text
            // 'null' or at most zero. stock_value sums ptd times quantity, and total_stock sums
            // quantity cast to int. last_updated is the latest stock check; 'null' text is turned
            // into SQL NULL so MAX skips it. For quantities 5, 0 and 'null', item_count is 3 and
            // out_of_stock is 2.
            String mQuery = "SELECT t.name as t_name,d.name as d_name,tp.distributor_id,tp.territory_id ," +
                    "   COUNT(tp.id) as item_count," +
                    "  SUM(CASE WHEN tp.total_quantity='null' THEN 1 ELSE (CASE WHEN tp.total_quantity<=0 THEN 1 ELSE 0 END) END ) as out_of_stock," +
                    "  SUM(p.ptd * tp.total_quantity) as stock_value," +
                    "  SUM(cast((tp.total_quantity) as int)) as total_stock," +
                    "   MAX( CASE WHEN tp.last_stock_check='null' THEN NULL ELSE tp.last_stock_check END) as last_updated " +
                    " from territory_product tp " +
                    " left join res_territory t on tp.territory_id = t.id " +
                    " left join res_distributor d on tp.distributor_id = d.id " +
                    " left join product_product p on tp.product_id = p.id " +
                    " left join product_uom u on p.uom_id = u.id " +
                    " where tp.active='true' and tp.territory_id IN ( " + territoryIds.toString().replace("[", "").replace("]", "") + " ) " +
                    " group by tp.distributor_id,tp.territory_id " +
                    " order by last_updated desc";

            ResTerritoryDB db = new ResTerritoryDB(mContext);
            Cursor cr = db.RawQuery(mQuery);
            // Columns are read by position, so the SELECT list must keep this order: territory
            // name, distributor name, both ids, the four aggregates, then last_updated.
            if (cr.moveToFirst()) {
                do {
                    OEDataRow row = new OEDataRow();
                    row.put("territory_name", cr.getString(0));
                    row.put("distributor_name", cr.getString(1));
                    row.put("distributor_id", cr.getInt(2));
                    row.put("territory_id", cr.getInt(3));
                    row.put("item_count", cr.getInt(4));
                    row.put("out_of_stock", cr.getInt(5));
                    row.put("stock_value", cr.getDouble(6));
                    row.put("total_stock", cr.getInt(7));
                    row.put("last_updated", cr.getString(8));
                    recordsList.add(row);
                } while (cr.moveToNext());
            }
            cr.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return recordsList;
    }

    /**
     * Uses the same aggregates as selectDistinctDistributorsDetails, but filters on one
     * distributor instead of the user's territory set. The result has one row per territory where
     * that distributor has active territory_product rows, newest stock check first.
     */
    public List<OEDataRow> getDistributorsStockDetails(int distributorId) {
        List<OEDataRow> recordsList = new ArrayList<>();
        try {
            ResTerritoryDB territoryDB = new ResTerritoryDB(mContext);

            String mQuery = "SELECT t.name as t_name,d.name as d_name,tp.distributor_id,tp.territory_id ," +
                    "   COUNT(tp.id) as item_count," +
                    "  SUM(CASE WHEN tp.total_quantity='null' THEN 1 ELSE (CASE WHEN tp.total_quantity<=0 THEN 1 ELSE 0 END) END ) as out_of_stock," +
                    "  SUM((p.ptd * tp.total_quantity)) as stock_value," +
                    "  SUM(cast((tp.total_quantity) as int)) as total_stock," +
                    "   MAX( CASE WHEN tp.last_stock_check='null' THEN NULL ELSE tp.last_stock_check END) as last_updated " +
                    " from territory_product tp " +
                    " left join res_territory t on tp.territory_id = t.id " +
                    " left join res_distributor d on tp.distributor_id = d.id " +
                    " left join product_product p on tp.product_id = p.id " +
                    " left join product_uom u on p.uom_id = u.id " +
                    " where tp.active='true' and tp.distributor_id =  " + distributorId +
                    " group by tp.distributor_id,tp.territory_id " +
                    " order by last_updated desc";

            ResTerritoryDB db = new ResTerritoryDB(mContext);
            Cursor cr = db.RawQuery(mQuery);
            // The positional reads below follow the same SELECT column order as the query above.
            if (cr.moveToFirst()) {
                do {
                    OEDataRow row = new OEDataRow();
                    row.put("territory_name", cr.getString(0));
                    row.put("distributor_name", cr.getString(1));
                    row.put("distributor_id", cr.getInt(2));
                    row.put("territory_id", cr.getInt(3));
                    row.put("item_count", cr.getInt(4));
                    row.put("out_of_stock", cr.getInt(5));
                    row.put("stock_value", cr.getDouble(6));
                    row.put("total_stock", cr.getInt(7));
                    row.put("last_updated", cr.getString(8));
                    recordsList.add(row);
                } while (cr.moveToNext());
            }
            cr.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return recordsList;
    }

    /**
     * Finds territory ids that territory_product rows point to but res_territory lacks locally. It
     * then asks the server helper to pull exactly those records through an id-in domain. No
     * request is made when every referenced territory is already present. Exceptions are not
     * caught here and reach the caller.
     */
    public static void DownloadTerritoriesforDistributor(Context context) throws Exception {
        ResTerritoryDB db = new ResTerritoryDB(context);
        ArrayList<Integer> new_territory_ids = new ArrayList<>();
        Cursor cursor = db.RawQuery("Select distinct territory_id from territory_product where territory_id not in (Select id from res_territory)");
        if (cursor.moveToFirst()) {
            do {
                new_territory_ids.add(cursor.getInt(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (new_territory_ids.size() > 0) {
            ODomain domain = new ODomain();
            domain.add("id", "in", new_territory_ids);
            db.getOEInstance().PullFromServer(domain, false);
        }
    }

    /**
     * Builds spinner entries of id and name for the territories where the distributor has
     * territory_product rows. Columns are looked up by name, so their order in the SELECT does not
     * matter. Errors are printed and the entries gathered so far are returned.
     */
    public static List<SpinnerObject> getDistributorTerritories(Context context, int distributorId) {
        List<SpinnerObject> territoryList = new ArrayList<>();
        try {
            Cursor cr = new ResTerritoryDB(context).RawQuery("select name, id from res_territory where id in (select distinct(territory_id) from territory_product where distributor_id =  " + distributorId + " )");
            if (cr.moveToFirst()) {
                do {
                    int territory_id = cr.getInt(cr.getColumnIndex("id"));
                    String territory_name = cr.getString(cr.getColumnIndex("name"));
                    territoryList.add(new SpinnerObject(territory_id, territory_name));
                } while (cr.moveToNext());
            }
            cr.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return territoryList;
    }

    /**
     * Loads full territory rows for the ids from getMyTerritoryIDs. The id list is turned into the
     * IN clause with the same bracket stripping used in the stock summary.
     */
    public List<OEDataRow> getTerritories() {
        List<OEDataRow> recordsList = new ArrayList<>();
        try {
            ResTerritoryDB territoryDB = new ResTerritoryDB(mContext);
            List<Object> Ids = getMyTerritoryIDs();
            recordsList = territoryDB.selectRaw(" id in (" + Ids.toString().replace("[", "").replace("]", "") + ")");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return recordsList;
    }

    /**
     * Collects the territories served by distributors linked to the current team's users. That
     * covers distributors whose user_id is a member, and the suppliers of such distributors.
     * getMembersList is called once for each IN list. Errors go to aLog and leave the partial
     * list.
     */
    public List<Object> getMySuperStockistTerritoryIDs() {
        List<Object> TerritoryIds = new ArrayList<>();
        try {
            Cursor cr = RawQuery("SELECT distinct territory_id FROM territory_product where distributor_id in (select id from res_distributor where user_id in ( " + new ResUsersDB(mContext).getMembersList().toString().replace("[", "").replace("]", "") + " )) or distributor_id in (select supplier_id from res_distributor where user_id in ( "
                    + new ResUsersDB(mContext).getMembersList().toString().replace("[", "").replace("]", "") + " ))");
            if (cr.moveToFirst()) {
                do {
                    TerritoryIds.add(cr.getInt(cr.getColumnIndex("territory_id")));
                } while (cr.moveToNext());
            }
            cr.close();
        } catch (Exception e) {
            aLog.error(e);
        }

        return TerritoryIds;
    }

    /**
     * Builds the territory ids visible to the current user. With module_user_territory installed,
     * only the user's assigned territories are used. Otherwise ids from several sources are
     * appended in turn, and duplicates are not removed. The sources are retailer territories for
     * promoters, the distributor's territories, every territory in territory_product when that
     * feature is on, territories in team members' beat plans, and territories of distributors
     * owned by member users.
     */
    public List<Object> getMyTerritoryIDs() {
        List<Object> TerritoryIds = new ArrayList<>();
        try {
            if (ModulesConfig.IsInstalled("module_user_territory", mContext)) {
                List<Integer> userTerritories = OEUser.current(mContext).getTerritoriesList();
                if (userTerritories.size() > 0)
                    TerritoryIds.addAll(userTerritories);

            } else {
                if (ModulesConfig.IsInstalled("role_promoter", mContext)) {
                    // Each optional source has its own try block, so a failing query only drops
                    // that source. The beat-plan and distributor queries further down sit only in
                    // the outer try, so a failure there returns what was collected up to that
                    // point.
                    try {
                        Cursor cr = RawQuery("SELECT distinct territory_id FROM res_retailer");
                        if (cr.moveToFirst()) {
                            do {
                                TerritoryIds.add(cr.getInt(cr.getColumnIndex("territory_id")));
                            } while (cr.moveToNext());
                        }
                        cr.close();
                    } catch (Exception e) {
                        aLog.error(e);
                        e.printStackTrace();
                    }
                }

                if (ModulesConfig.IsInstalled("feature_distributor", mContext) ||
                        ModulesConfig.IsInstalled("feature_delivery_executive", mContext)) {
                    // The returned value is added as one element, not merged into the list.
                    // Callers strip every bracket from the list text, so a bracketed toString of
                    // this element still ends up as plain ids in their IN clauses.
                    TerritoryIds.add(new ResUsersDB(mContext).GetDistributorTerritoryIds());
                }

                if (ModulesConfig.IsInstalled("feature_fetch_users_distributor", mContext)) {
                    try {
                        Cursor cr = RawQuery("SELECT distinct territory_id FROM territory_product");

                        if (cr.moveToFirst()) {
                            do {
                                TerritoryIds.add(cr.getInt(cr.getColumnIndex("territory_id")));
                            } while (cr.moveToNext());
                        }
                        cr.close();

                    } catch (Exception e) {
                        aLog.error(e);
                        e.printStackTrace();
                    }
                }

                // Member ids come from SalesTeamDB.getMyTeamMembers. For members 5 and 8 the
                // beat_plan filter reads "salesman_id in (5, 8)".
                List<Integer> SalesMembers = new ArrayList<>();
                SalesTeamDB salesTeamDB = new SalesTeamDB(mContext);
                List<OEDataRow> recordsList = salesTeamDB.getMyTeamMembers();
                if (recordsList.size() > 0)
                    for (OEDataRow row : recordsList)
                        SalesMembers.add(row.getInt("id"));

                Cursor cr = RawQuery("select distinct territory_id from beat_plan where salesman_id in (" + SalesMembers.toString().replace("[", "").replace("]", "") + ")");
                if (cr.moveToFirst()) {
                    do {
                        TerritoryIds.add(cr.getInt(cr.getColumnIndex("territory_id")));
                    } while (cr.moveToNext());
                }
                cr.close();

                // Limits territory_product to distributors whose user_id appears in the team
                // member list, in the same way as the first half of
                // getMySuperStockistTerritoryIDs.
                Cursor distributorCr = RawQuery("SELECT distinct territory_id FROM territory_product" +
                        " WHERE distributor_id in ( select id from res_distributor where user_id in ( " +
                        new ResUsersDB(mContext).getMembersList().toString().replace("[", "").replace("]", "") + " ))");

                if (distributorCr.moveToFirst()) {
                    do {
                        TerritoryIds.add(distributorCr.getInt(distributorCr.getColumnIndex("territory_id")));
                    } while (distributorCr.moveToNext());
                }
                distributorCr.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return TerritoryIds;
    }
}
