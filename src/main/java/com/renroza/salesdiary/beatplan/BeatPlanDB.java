/*
 * Describes the local beat_plan table for the beat.plans model, and builds lists of active beat
 * plans either as spinner entries or as data rows. getModelColumns declares the fields, which
 * include many-to-one links to the company, zone, salesman, travel type, territory and beat type
 * tables, and one-to-many links to the retailer and route point tables through beat_plan_id. The
 * selection methods check installed features in ModulesConfig to choose a filter: distributor
 * territories, the current user's territories, or salesman ids. They can also require a positive
 * retailer count. The Context given to the constructor is reused for every related table object
 * and every feature check.
 */
package com.renroza.salesdiary.beatplan;

import android.content.Context;
import android.database.Cursor;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.Regions.ResZoneDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResCompanyDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;

import java.util.ArrayList;
import java.util.List;

public class BeatPlanDB extends OEDatabase {

    /**
     * Shared by the related table objects built in getModelColumns, by the feature checks and by
     * the user lookups, so one context serves the whole beat-plan query path.
     */
    Context mContext;

    public BeatPlanDB(Context context) throws Exception {
        super(context);
        mContext = context;
    }

    @Override
    public String getTableName() {
        return "beat_plan";
    }

    @Override
    public String getModelName() {
        return "beat.plans";
    }

    @Override
    public String DefaultGroupKey() {
        // Rows are grouped by territory_id, which is the same many-to-one territory column that
        // the territory-based queries below filter on.
        return "territory_id";
    }


    /**
     * Builds a new column list, with new related table objects, on each call, so the list reflects
     * the context held at that moment.
     */
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<OEColumn>();

        cols.add(new OEColumn("name", "Name",
                BaseFields.varchar(40), 4));
        cols.add(new OEColumn("beat_plan_active", "Active",
                BaseFields.bool(), 64));
        cols.add(new OEColumn("beat_target", "Target",
                BaseFields.integer()));

        cols.add(new OEColumn("create_date", "Date",
                BaseFields.datetime(), 2));
        cols.add(new OEColumn("write_date", "Last Update Time",
                BaseFields.datetime(), 2));


        cols.add(new OEColumn("company_id", "Company",
                BaseFields.manyToOne(new ResCompanyDB(mContext)), 6));

        cols.add(new OEColumn("zone_id", "Zone",
                BaseFields.manyToOne(new ResZoneDB(mContext)), 12));
        cols.add(new OEColumn("salesman_id", "Salesman",
                BaseFields.manyToOne(new ResUsersDB(mContext)), 580));
        cols.add(new OEColumn("travel_type_id", "Travel Type ID",
                BaseFields.manyToOne(new BeatTravelTypeDB(mContext)), 576));
        cols.add(new OEColumn("territory_id", "Territory",
                BaseFields.manyToOne(new ResTerritoryDB(mContext)), 588));

        cols.add(new OEColumn("distributor_names", "Distributor",
                BaseFields.varchar(200), 66));
        // Each one-to-many column points at a child table whose beat_plan_id column refers back to
        // this table's id.
        cols.add(new OEColumn("retailer_ids", "Beat Plan Retailers",
                BaseFields.oneToMany(new BeatPlanRetailerDB(mContext), "beat_plan_id"), 3));
        cols.add(new OEColumn("beat_plan_route_ids", "Beat Plan Route",
                BaseFields.oneToMany(new BeatRoutePointDB(mContext), "beat_plan_id"), 3));


            cols.add(new OEColumn("distance", "Route Distance",
                    BaseFields.numeric(), 66));
            cols.add(new OEColumn("travel_time", "Avg Route Time",
                    BaseFields.numeric(), 66));
            cols.add(new OEColumn("retailer_count", "Retailer Count",
                    BaseFields.integer(), 66));

            cols.add(new OEColumn("the_line", "Route",
                    BaseFields.text(), 66));
            cols.add(new OEColumn("total_route_points", "Route Points",
                    BaseFields.text(), 66));



        // For schedule_type, each option uses the same text as key and label.
        List<SpinnerObject> list = new ArrayList<>();
        list.add(new SpinnerObject("daily","daily"));
        list.add(new SpinnerObject("recurring","recurring"));
        list.add(new SpinnerObject("sequential","sequential"));
        list.add(new SpinnerObject("manual","manual"));
        cols.add(new OEColumn("schedule_type", "schedule_type",
                BaseFields.Selection(list)));
        cols.add(new OEColumn("schedule_config", "schedule config",
                BaseFields.varchar(50)));

        // For class_type, each option pairs a one-letter lowercase key with a "Class" label, for
        // example "a" with "Class A".
        List<SpinnerObject> list1 = new ArrayList<>();
        list1.add(new SpinnerObject("a","Class A"));
        list1.add(new SpinnerObject("b","Class B"));
        list1.add(new SpinnerObject("c","Class C"));
        list1.add(new SpinnerObject("d","Class D"));
        cols.add(new OEColumn("class_type", "Class",
                BaseFields.Selection(list1)));

        cols.add(new OEColumn("abv", "Avg Bill Value",
                BaseFields.numeric(), 1));
        cols.add(new OEColumn("als", "Avg Lines Sold",
                BaseFields.numeric(), 1));
        cols.add(new OEColumn("auto_compute", "Active",
                BaseFields.bool(), 1));

        cols.add(new OEColumn("type_id", "Beat Type",
                BaseFields.manyToOne(new BeatPlanTypeDB(mContext)), 1536));
        cols.add(new OEColumn("vansales", "Van Sales",
                BaseFields.bool(), 2));
        cols.add(new OEColumn("sa", "sa",
                BaseFields.numeric()));
        cols.add(new OEColumn("ta", "ta",
                BaseFields.numeric()));
        cols.add(new OEColumn("da", "da",
                BaseFields.numeric()));
        cols.add(new OEColumn("visit_frequency", "visit_frequency",
                BaseFields.numeric()));

        return cols;
    }

    /**
     * Picks one of three queries, in this order: distributor or delivery-executive territories,
     * then the user's own territories when both territory features are installed, and only
     * otherwise the salesman ID. Each active row becomes a SpinnerObject keyed by the beat id,
     * with a multi-line label.
     */
    public List<SpinnerObject> SelectBeatPlanforSalesman(int ID) throws Exception {


        List<SpinnerObject> objects = new ArrayList<SpinnerObject>();
        String retailerCount = "";
        if(ModulesConfig.IsInstalled("feature_no_sales",mContext)){
            // Keeps only rows whose retailer_count is not the text 'null' and whose count, with
            // SQL null read as 0, is above zero.
            retailerCount = " and retailer_count != 'null' "+"and "+"coalesce(retailer_count,0) "+" > 0 ";
        }

        Cursor curDBType ;
        if (ModulesConfig.IsInstalled("feature_distributor", mContext) || ModulesConfig.IsInstalled("feature_delivery_executive", mContext)) {
            // The list's toString gives text like "[3, 7]". Stripping the brackets leaves "3, 7",
            // which fits directly inside the SQL IN clause.
            curDBType = RawQuery("Select id, name,"+"coalesce(retailer_count,0) "+",distributor_names from beat_plan where beat_plan_active = 'true' " +retailerCount+" AND territory_id in ("+ new ResUsersDB(mContext).GetDistributorTerritoryIds().toString().replace("[", "").replace("]", "")+")" );

        }
        else {

            if(ModulesConfig.IsInstalled("module_user_territory", mContext)&& ModulesConfig.IsInstalled("feature_download_territory_beat", mContext))
            {
                curDBType = RawQuery("Select id, name,"+"coalesce(retailer_count,0) "+",distributor_names from beat_plan where beat_plan_active = 'true' " +retailerCount+" AND territory_id in ("+ OEUser.current(mContext).getTerritoriesList().toString().replace("[", "").replace("]", "")+")" );
            }
            else {
                curDBType = RawQuery("Select id, name,"+"coalesce(retailer_count,0) "+",distributor_names from beat_plan where beat_plan_active = 'true' " +retailerCount+" and salesman_id = " + ID);
            }
        }

        if (curDBType.moveToFirst()) {
            do {
                int retailer_cnt = 0;
                // If reading the count fails, the label shows 0 instead of ending the loop.
                try {
                    retailer_cnt = curDBType.getInt(2);
                }catch (Exception e){
                }
                String distributor = "";

                // A SQL null and the literal text "null" both count as no distributor. A longer
                // value is cut to 99 characters plus "...", so a 150-character list becomes 102
                // characters.
                if (curDBType.getString(3) != null && !curDBType.getString(3).equalsIgnoreCase("null")) {
                    distributor = curDBType.getString(3);
                    if (distributor.length() > 100)
                        distributor = distributor.substring(0, 99) + "...";
                }
                String name = "";
                // The id prefix is only used when the beat name is not empty, because an empty
                // name resets the whole label at the next step.
                if(!curDBType.getString(0).equalsIgnoreCase("") && !ModulesConfig.IsInstalled("feature_scheduler_remove_beat_id",mContext))
                {
                    name = curDBType.getString(0) + " - ";
                }

                if (!curDBType.getString(1).equalsIgnoreCase("")) {
                    // For example, id 12 with name North gives "Beat - 12 - North". With
                    // feature_scheduler_remove_beat_id installed, it gives "Beat - North".
                    name = "Beat" + " - " + name + curDBType.getString(1);
                } else {
                    name = "";
                }


                if (!distributor.equalsIgnoreCase("")) {
                    name = name + "\n" + "Dist" + " - " + distributor;
                }
                // The retailer count line is always added, and the word comes from
                // LabelConfigModel, so a full label reads like "Beat - 12 - North\nDist -
                // ABC\nRetailer Count - 5".
                name = name + "\n" +  LabelConfigModel.Retailer  + " Count" + " - " + retailer_cnt;

                // The spinner key is the numeric beat id, not the label text.
                objects.add(new SpinnerObject(curDBType.getInt(0), name));

            } while (curDBType.moveToNext());
        }
        // The cursor is closed once all rows have been read into the list.
        curDBType.close();
        return objects;
    }

    /**
     * Works like SelectBeatPlanforSalesman but for several salesmen at once, and it has no
     * territory-feature branch. When neither distributor feature is installed, it filters by the
     * whole id list.
     */
    public List<SpinnerObject> SelectBeatsSalesmans(List<Integer> ID) throws Exception {
        String ids = "";
        for(int Id : ID)
        {
            try{
                // Each id is added with a leading comma, so [4, 9] builds ",4,9".
                ids = ids+","+Id;

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Removing the first comma turns ",4,9" into "4,9" for the IN clause. With no ids the
        // string stays empty.
        ids = ids.replaceFirst(",", "");
        List<SpinnerObject> objects = new ArrayList<SpinnerObject>();
        Cursor curDBType = null;
        String retailerCount = "";
        if(ModulesConfig.IsInstalled("feature_no_sales",mContext)){
            // This version only checks that the coalesced count is above zero. It has no text
            // 'null' check.
            retailerCount = " and "+"coalesce(retailer_count,0) "+" > 0 ";
        }
        if(ModulesConfig.IsInstalled("feature_distributor", mContext) || ModulesConfig.IsInstalled("feature_delivery_executive", mContext)) {
            curDBType = RawQuery("Select id, name, "+"coalesce(retailer_count,0) "+" ,distributor_names from beat_plan where beat_plan_active = 'true' " +retailerCount+" AND territory_id in ("+ new ResUsersDB(mContext).GetDistributorTerritoryIds().toString().replace("[", "").replace("]", "")+")" );

        }
        else {

            curDBType = RawQuery("Select id, name, "+"coalesce(retailer_count,0) "+",distributor_names from beat_plan where beat_plan_active = 'true' " +retailerCount+" and salesman_id in (" + ids + ")" );
        }

        if (curDBType.moveToFirst()) {
            do {
                int retailer_cnt = 0;
                try {
                    retailer_cnt = curDBType.getInt(2);
                }catch (Exception e){
                }
                String distributor = "";

                // Distributor and label formatting are the same as in SelectBeatPlanforSalesman,
                // including the cut to 99 characters plus "...".
                if (curDBType.getString(3) != null && !curDBType.getString(3).equalsIgnoreCase("null")) {
                    distributor = curDBType.getString(3);
                    if (distributor.length() > 100)
                        distributor = distributor.substring(0, 99) + "...";
                }
                String name = "";
                if(!curDBType.getString(0).equalsIgnoreCase("") && !ModulesConfig.IsInstalled("feature_scheduler_remove_beat_id",mContext))
                {
                    name = curDBType.getString(0) + " - ";
                }

                if (!curDBType.getString(1).equalsIgnoreCase("")) {
                    name = "Beat" + " - " + name + curDBType.getString(1);
                } else {
                    name = "";
                }

                if (!distributor.equalsIgnoreCase("")) {
                    name = name + "\n" + "Dist" + " - " + distributor;
                }

                name = name + "\n" +  LabelConfigModel.Retailer  + " Count" + " - " + retailer_cnt;
                objects.add(new SpinnerObject(curDBType.getInt(0), name));

            } while (curDBType.moveToNext());
        }
        curDBType.close();
        return objects;
    }


    /**
     * Looks up the beats whose ids are in the list and collects the territory id from each beat's
     * many-to-one territory record.
     */
    public List<Object> getTerritoryforBeat(List<Object> selectionBeatId) {
        List<Object> res = new ArrayList<Object>();
        // The list text with brackets removed, for example "5, 8", becomes the id IN clause.
        List<OEDataRow> BeatList = selectRaw(("id" + " in(" + selectionBeatId.toString().replace("[", "").replace("]", "") + ")"));
        for (OEDataRow Beat : BeatList) {
            try {
                // A territory value that does not parse as an integer is logged and skipped, so
                // the result can be shorter than the input and is not aligned with it by position.
                res.add(Integer.parseInt(Beat.getM2ORecord("territory_id").getValue()));
            } catch (NumberFormatException e) {
                aLog.error(e.getMessage());
            }

		}
		return res;
	}

    /**
     * Returns the active beat plans for the user's territories when both territory features are
     * installed. Otherwise it returns those of the user's sales team members. Any exception is
     * printed, and whatever list was already assigned is returned, which is empty if the failure
     * came first.
     */
    public List<OEDataRow> getMyTeamBeatPlans() {
        List<OEDataRow> salesmanList = new ArrayList<>();
        try {
            String retailerCount = "";
            if(ModulesConfig.IsInstalled("module_user_territory", mContext) && ModulesConfig.IsInstalled("feature_download_territory_beat", mContext)){
                salesmanList =   selectRaw("beat_plan_active = 'true'"+" AND territory_id in ("+OEUser.current(mContext).getTerritoriesList().toString().replace("[", "").replace("]", "")+")");
            }
            else {
                if (ModulesConfig.IsInstalled("feature_no_sales", mContext)) {
                    // This retailer filter is only added in the team-member branch. The territory
                    // branch returns active plans whatever their retailer count.
                    retailerCount = " and retailer_count != 'null' "+"and "+"coalesce(retailer_count,0) "+" > 0 ";
                }
                List<OEDataRow> Salesmen = new SalesTeamDB(mContext).getMyTeamMembers();
                List<Object> resColumn = new ArrayList<Object>();

                for (OEDataRow memberObj : Salesmen) {
                    // Collects each team member's id so the salesman_id IN clause can be built
                    // from the list text.
                    resColumn.add(memberObj.getInt("id"));
                }
                salesmanList =   selectRaw("beat_plan_active = 'true' AND salesman_id in (" + resColumn.toString().replace("[", "").replace("]", "") + ") "+retailerCount);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return salesmanList;
    }

    /**
     * Returns active beat plans for the salesmen in ResUsersDB.getMembersList, with no feature
     * checks. On any exception it prints the error and returns an empty list.
     */
    public List<OEDataRow> getTeamBeatPlans() {
        List<OEDataRow> salesmanList = new ArrayList<>();
        try {
            List<Object> resColumn = new ArrayList<Object>();
            ResUsersDB userObj = new ResUsersDB(mContext);
            resColumn.addAll(userObj.getMembersList());
            // The member list's toString, with brackets stripped, becomes the salesman_id IN
            // clause.
            salesmanList = selectRaw(("beat_plan_active = 'true' AND salesman_id in (" + resColumn.toString().replace("[", "").replace("]", "") + ")"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return salesmanList;
    }
}
