/*
 * Mirrors the server's partner-bill records in a local table and holds the static routines that
 * sync them. An upload pushes pending beat orders and then pending local bill rows. A download
 * builds a server filter from three things: the user (or the team's members, for a team lead), a
 * write-date cut-off, and the partner or lead ids already synced locally. It then pulls the
 * matching bills and prunes old rows. The column list defines the bill fields that the bill card
 * and popup read: status and type selections, a many-to-one salesperson link and a JSON config.
 */
package com.renroza.salesdiary.partnerbill;

import android.content.Context;

import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.influencer.InfluencersDB;
import com.renroza.salesdiary.leads.LeadsDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.projects.ProjectsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.ODomain;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PartnerBillDB extends OEDatabase {

    /**
     * Set after super(context) returns; getModelColumns uses it to build the salesperson
     * reference.
     */
    Context mContext;
    public PartnerBillDB(Context context) throws Exception {
        super(context);
        mContext = context;
    }

    @Override
    public String getModelName() {
        return "partner.bills";
    }

    @Override
    public String getTableName() {
        return "partner_bill";
    }

    public static void PerformSyncData(Context context) throws Exception {
        // Local changes are pushed before anything is pulled, for both the full sync and the
        // single-partner sync.
        PerformUpload(context);
        PerformDownload(context);
    }

    public static void PerformSingleEntitySyncData(Context context, int partner_id) throws Exception {
        PerformUpload(context);
        PerformSingleEntityDownload(context, partner_id);
    }

    public static void PerformUpload(Context context) throws Exception {
        // Beat orders are uploaded first. A null result from SelectForUpload means there are no
        // bill rows to push, and the server call is skipped.
        BeatOrdersService.PerformUpload(context);
        PartnerBillDB db = new PartnerBillDB(context);
        JSONObject args = db.SelectForUpload();
        if (args != null) {
            db.getOEInstance().PushToServer(args);
        }
    }

    /**
     * Uses the same user and write-date filter as PerformDownload, but limits the pull to bills of
     * one partner_id instead of every synced partner and lead.
     */
    public static void PerformSingleEntityDownload(Context context, int partner_id) throws Exception {
        PartnerBillDB db = new PartnerBillDB(context);
        ODomain domain = new ODomain();
        SalesTeamDB salesTeamDB = new SalesTeamDB(context);
        // For a team lead whose members list is [7, 9], the filter becomes user_id in [7, 9]. A
        // non-lead, or a lead with no members, gets only their own user id.
        if(salesTeamDB.CheckisTeamLead(OEUser.current(context).getUserId())){
            ResUsersDB usersDB = new ResUsersDB(context);
            List<Integer> subordinateIds = usersDB.getMembersList();
            if(subordinateIds != null && subordinateIds.size() > 0)
                domain.add("user_id", "in", subordinateIds);
            else
                domain.add("user_id", "=", OEUser.current(context).getUserId());
        }
        else
            domain.add("user_id", "=", OEUser.current(context).getUserId());

        String last_updated_time = db.getLastUpdatedTime();

        // On a first sync, when the time is empty or still the Android starting date, the cut-off
        // becomes 60 days back. Only bills written in that window are requested.
        if (last_updated_time.equalsIgnoreCase("") || last_updated_time.equalsIgnoreCase(OEDate.androidStartingDate)) {
            last_updated_time = OEDate.getDateBefore(60);
        }

        if (last_updated_time.length() > 0) {
            domain.add("write_date", ">", last_updated_time);
        }
        // Only one condition is added here, so it is added straight into the AND domain instead of
        // an OR group.
        ODomain orDmn = new ODomain();
        orDmn.add("partner_id", "=", partner_id);

        if (orDmn.getObject().size() > 1) {
            domain.add("", "or", orDmn);
        } else if (orDmn.getObject().size() > 0) {
            domain.add(orDmn.getObject().get(0));
        }

        if (orDmn.getObject().size() > 0) {
            db.getOEInstance().PullFromServer(domain, false);
            // Pruning with 60 follows each pull and matches the 60-day lookback used for first
            // syncs.
            db.RemoveOldData(60);
        }
    }

    public static void PerformDownload(Context context) throws Exception {
        PartnerBillDB db = new PartnerBillDB(context);
        ODomain domain = new ODomain();
        SalesTeamDB salesTeamDB = new SalesTeamDB(context);
        if(salesTeamDB.CheckisTeamLead(OEUser.current(context).getUserId())){
            ResUsersDB usersDB = new ResUsersDB(context);
            List<Integer> subordinateIds = usersDB.getMembersList();
            if(subordinateIds != null && subordinateIds.size() > 0)
                domain.add("user_id", "in", subordinateIds);
            else
                domain.add("user_id", "=", OEUser.current(context).getUserId());
        }
        else
            domain.add("user_id", "=", OEUser.current(context).getUserId());

        String last_updated_time = db.getLastUpdatedTime();

        if (last_updated_time.equalsIgnoreCase("") || last_updated_time.equalsIgnoreCase(OEDate.androidStartingDate)) {
            last_updated_time = OEDate.getDateBefore(60);
        }

        if (last_updated_time.length() > 0) {
            domain.add("write_date", ">", last_updated_time);
        }
        ODomain orDmn = new ODomain();
        // Ids from retailers, influencers, projects and distributors all match against partner_id
        // on the server, so they are merged into one list.
        List client_ids = new ArrayList<>();
        client_ids.addAll(new RetailerDB(context).getSyncedIds());
        client_ids.addAll(new InfluencersDB(context).getSyncedIds());
        client_ids.addAll(new ProjectsDB(context).getSyncedIds());
        client_ids.addAll(new DistributorDB(context).getSyncedIds());

        if (client_ids.size() > 0)
            orDmn.add("partner_id", "in", client_ids);

        List<Object> lead_ids = new LeadsDB(context).getSyncedIds();
        if (lead_ids.size() > 0) {
            orDmn.add("lead_id", "in", lead_ids);
        }

        // With retailers [3], distributors [5] and leads [11], this yields partner_id in [3, 5] OR
        // lead_id in [11]. With only one of the two lists non-empty, that single condition is
        // added directly.
        if (orDmn.getObject().size() > 1) {
            domain.add("", "or", orDmn);
        } else if (orDmn.getObject().size() > 0) {
            domain.add(orDmn.getObject().get(0));
        }

        // With no synced partners or leads, nothing is pulled, so the query never falls back to
        // just the user and date filter.
        if (orDmn.getObject().size() > 0) {
            db.getOEInstance().PullFromServer(domain, false);
            db.RemoveOldData(60);
        }
    }

    public static void PerformSingleBillDownload(Context context, int bill_id) throws Exception {
        PartnerBillDB db = new PartnerBillDB(context);
        ODomain domain = new ODomain();
        domain.add("id", "=", bill_id);
        // Fetches one bill by server id, without any user or date restriction.
        db.getOEInstance().PullFromServer(domain);
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("name", "name", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("date", "date order", BaseFields.datetime()));
        mColumns.add(new OEColumn("bill_no", "Bill Number", BaseFields.varchar(256), 8));
        mColumns.add(new OEColumn("cust_name", "Customer Name", BaseFields.varchar(256)));
        mColumns.add(new OEColumn("cust_mobile", "Customer Mobile", BaseFields.varchar(256)));
        mColumns.add(new OEColumn("partner_id", "partner id", BaseFields.integer()));
        // Stored as a reference into the users table; the adapter reads it with getM2ORecord and
        // looks the user up by that ID.
        mColumns.add(new OEColumn("user_id", "Sales Person", BaseFields.manyToOne(new ResUsersDB(mContext)), 512));

        List<SpinnerObject> statuses = new ArrayList<>();
        statuses.add(new SpinnerObject("draft", "Draft"));
        statuses.add(new SpinnerObject("rejected", "Rejected"));
        statuses.add(new SpinnerObject("approved", "Approved"));
        statuses.add(new SpinnerObject("cancelled", "Cancelled"));
        // "cancelled" is one of these values, but the bill card has no colour for it and shows its
        // default background instead.
        mColumns.add(new OEColumn("status", "Status", BaseFields.Selection(statuses), 8));
        List<SpinnerObject> types = new ArrayList<>();
        types.add(new SpinnerObject("pdf", "PDF"));
        types.add(new SpinnerObject("png", "PNG"));
        types.add(new SpinnerObject("url", "URL"));
        mColumns.add(new OEColumn("type", "Type", BaseFields.Selection(types), 8));
        mColumns.add(new OEColumn("url", "URL", BaseFields.varchar(256)));
        // The amount is stored as text. The adapter passes the string to CurrencyHelper for
        // display.
        mColumns.add(new OEColumn("amount", "value", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("config_json", "config json", BaseFields.json()));
        mColumns.add(new OEColumn("store_fname", "Image path", BaseFields.varchar(75), 2));
        mColumns.add(new OEColumn("comments", "Add Comments", BaseFields.text()));


        return mColumns;
    }

    @Override
    public String DefaultGroupKey() {
        return "partner_type";
    }
}
