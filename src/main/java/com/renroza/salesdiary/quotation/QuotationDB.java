/*
 * Stores quotations in the local "partner_quotation" table, mapped to the server model
 * "partner.quotations", and syncs them with the server. A full sync uploads first and then
 * downloads. The upload pushes pending beat orders before pushing the pending quotation rows. The
 * download builds a filter from the user or the user's team, the last update time and the partners
 * and leads already synced on the device. It then pulls matching records and trims old local data.
 * A single quotation can also be pulled by its id.
 */
package com.renroza.salesdiary.quotation;

import android.content.Context;

import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.influencer.InfluencersDB;
import com.renroza.salesdiary.leads.LeadsDB;
import com.renroza.salesdiary.master.JcPeriodDB;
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

public class QuotationDB extends OEDatabase {


    Context mContext;

    public QuotationDB(Context context) throws Exception {
        super(context);
        mContext = context;
    }

    /**
     * Upload runs before download, so local changes are sent before server records are pulled in.
     */
    public static void PerformSyncData(Context mContext) throws Exception {
        PerformUpload(mContext);
        PerformDownload(mContext);
    }

    public static void PerformUpload(Context mContext) throws Exception {
        // Beat orders are pushed first, before the quotation rows are collected.
        BeatOrdersService.PerformUpload(mContext);
        QuotationDB quotationDB = new QuotationDB(mContext);
        JSONObject pushJSON = quotationDB.SelectForUpload();
        // A null result means there is nothing to upload, so no server call is made.
        if (pushJSON != null) {
            quotationDB.getOEInstance().PushToServer(pushJSON);
        }
    }

    /**
     * Builds one domain that ANDs the user filter, the write_date filter and the partner/lead
     * filter.
     */
    public static void PerformDownload(Context mContext) throws Exception {
        QuotationDB quotationDB = new QuotationDB(mContext);
        ODomain domain = new ODomain();

        SalesTeamDB teamDB = new SalesTeamDB(mContext);

        // A team lead with members downloads quotations for all of those users; a lead with an
        // empty or null member list, or anyone else, downloads only their own.
        if (teamDB.CheckisTeamLead(OEUser.current(mContext).getUserId())) {
            ResUsersDB resUsersDB = new ResUsersDB(mContext);
            List<Integer> userId = resUsersDB.getMembersList();
            if (userId != null && userId.size() > 0) {
                domain.add("user_id", "in", userId);
            } else {
                domain.add("user_id", "=", OEUser.current(mContext).getUserId());
            }
        } else {
            domain.add("user_id", "=", OEUser.current(mContext).getUserId());
        }

        // With no earlier sync, marked by an empty value or the Android starting date, only
        // records written in the last 60 days are requested instead of the full history.
        String last_update = quotationDB.getLastUpdatedTime();
        if (last_update.equalsIgnoreCase("") || last_update.equalsIgnoreCase(OEDate.androidStartingDate)) {
            last_update = OEDate.getDateBefore(60);
        }

        // After the fallback above the value is normally non-empty; an empty string would just
        // drop the date condition.
        if (last_update.length() > 0) {
            domain.add("write_date", ">", last_update);
        }

        // Collects the partner and lead conditions separately so they can be ORed together and
        // then joined to the main domain.
        ODomain partnerDomain = new ODomain();
        RetailerDB retailerDB = new RetailerDB(mContext);
        InfluencersDB influencersDB = new InfluencersDB(mContext);
        ProjectsDB projectsDB = new ProjectsDB(mContext);
        DistributorDB distributorDB = new DistributorDB(mContext);

        // Synced ids from retailers, influencers, projects and distributors all go into one
        // partner_id list, since a quotation's partner may be any of these.
        List<Object> partnerIds = new ArrayList<>();
        partnerIds.addAll(retailerDB.getSyncedIds());
        partnerIds.addAll(influencersDB.getSyncedIds());
        partnerIds.addAll(projectsDB.getSyncedIds());
        partnerIds.addAll(distributorDB.getSyncedIds());
        if (partnerIds.size() > 0) {
            partnerDomain.add("partner_id", "in", partnerIds);
        }

        LeadsDB leadsDB = new LeadsDB(mContext);
        List<Object> lead_ids = leadsDB.getSyncedIds();
        if (lead_ids.size() > 0) {
            partnerDomain.add("lead_id", "in", lead_ids);
        }

        // With both conditions present the domain asks for partner_id in the list OR lead_id in
        // the list. With only one, that clause is added as a plain condition; for example partner
        // ids [3, 7] and no leads give user_id, write_date and partner_id in [3, 7].
        if (partnerDomain.getObject().size() > 1) {
            domain.add("", "or", partnerDomain);
        } else if (partnerDomain.getObject().size() > 0) {
            domain.add(partnerDomain.getObject().get(0));
        }

        // When the device has no synced partners and no synced leads, nothing is pulled and old
        // data is not removed, so quotations for unknown partners are never downloaded.
        if (partnerDomain.getObject().size() > 0) {
            quotationDB.getOEInstance().PullFromServer(domain,false);
            // Old data is trimmed right after the pull, using the same 60-day window as the
            // first-sync fallback.
            quotationDB.RemoveOldData(60);
        }
    }

    /**
     * Pulls just one quotation by id, without the user, date or partner filters used by the
     * periodic download.
     */
    public static void PerformSingleQuotationDownload(final Context context, int quotationID) throws Exception {
        QuotationDB quotationDB = new QuotationDB(context);
        ODomain domain = new ODomain();
        domain.add("id", "=", quotationID);
        quotationDB.getOEInstance().PullFromServer(domain);
    }


    /**
     * Rebuilds the column list on each call, creating new helper database objects for the
     * many-to-one links.
     */
    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("name", "name", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("ref", "ref", BaseFields.varchar(50),64));
        mColumns.add(new OEColumn("date", "date order", BaseFields.datetime()));
        mColumns.add(new OEColumn("valid_from", "date order", BaseFields.date()));
        mColumns.add(new OEColumn("valid_to", "Validity date", BaseFields.date()));
        mColumns.add(new OEColumn("user_id", "Sales Person", BaseFields.manyToOne(new ResUsersDB(mContext)),512));
        mColumns.add(new OEColumn("activity_id", "Activity ID", BaseFields.manyToOne(new BeatOrdersDB(mContext)),512));
        mColumns.add(new OEColumn("territory_id", "Territory ID", BaseFields.manyToOne(new ResTerritoryDB(mContext)),512));
        mColumns.add(new OEColumn("supplier_id", "Dist ID", BaseFields.manyToOne(new DistributorDB(mContext)),512));
        mColumns.add(new OEColumn("customer_id", "partner id", BaseFields.integer()));
        mColumns.add(new OEColumn("lead_id", "Lead id", BaseFields.integer()));
        mColumns.add(new OEColumn("partner_type", "partner type", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("amount_total", "quotation value", BaseFields.varchar(50)));

        List<SpinnerObject> stateList = new ArrayList<>();
        stateList.add(new SpinnerObject("draft", "Draft"));
        stateList.add(new SpinnerObject("rejected", "Rejected"));
        stateList.add(new SpinnerObject("approved", "Approved"));
        stateList.add(new SpinnerObject("cancelled", "Cancelled"));
        // Allowed states are draft, rejected, approved and cancelled; the separate status column
        // below records only won or lost.
        mColumns.add(new OEColumn("state", "State", BaseFields.Selection(stateList),8));

        List<SpinnerObject> statusList = new ArrayList<>();
        statusList.add(new SpinnerObject("won", "Won"));
        statusList.add(new SpinnerObject("lost", "Lost"));
        mColumns.add(new OEColumn("status", "status", BaseFields.Selection(statusList),8));

        mColumns.add(new OEColumn("reason_id", "Reason id", BaseFields.integer()));
        mColumns.add(new OEColumn("comments", "Comments", BaseFields.varchar(256),8));

        mColumns.add(new OEColumn("note", "Comments", BaseFields.Selection(stateList),8));


        mColumns.add(new OEColumn("line_json", "Line Json", BaseFields.jsonarray()));
        mColumns.add(new OEColumn("config_json", "config json", BaseFields.json()));
        mColumns.add(new OEColumn("activity_json", "activity_json", BaseFields.jsonarray(),64));
        mColumns.add(new OEColumn("period_id", "period_id", BaseFields.manyToOne(new JcPeriodDB(mContext))));

        return mColumns;
    }

    /**
     * Name of the model on the server side, used for pushes and pulls; getTableName below gives
     * the local SQLite table.
     */
    @Override
    public String getModelName() {
        return "partner.quotations";
    }

    @Override
    public String getTableName() {
        return "partner_quotation";
    }

    /**
     * Records are grouped by partner_type by default, so quotations for retailers, distributors
     * and other partner kinds form separate groups.
     */
    @Override
    public String DefaultGroupKey() {
        return "partner_type";
    }

}
