/*
 * Declares the local schema for partner assets, mirrored from the server model partner.assets into
 * the partner_asset table. Many-to-one columns link each row to its sales asset, partner, reason
 * and several users through other OEDatabase classes, and further columns record the lifecycle
 * status plus the dates and comments of request, approval, deployment and decommissioning.
 * AssetService pulls and pushes rows of this table, sends the attached file through
 * asset_local_path, and rewrites partner_asset_id in dependent tables when an uploaded row
 * receives a server id.
 */
package com.renroza.salesdiary.asset;

import android.content.Context;

import com.renroza.salesdiary.Regions.ResAreaDB;
import com.renroza.salesdiary.Regions.ResCountryStateDB;
import com.renroza.salesdiary.Regions.ResZoneDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;

import java.util.ArrayList;
import java.util.List;

public class PartnerAssetDB extends OEDatabase {
    public PartnerAssetDB(Context context) throws Exception {
        super(context);
    }

    /**
     * Builds the column list afresh on each call; every many-to-one column constructs a new
     * instance of the referenced OEDatabase with the same context, and the trailing integers are
     * passed to OEColumn as written.
     */
    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols=new ArrayList<>();
        cols.add(new OEColumn("asset_id","Asset",BaseFields.manyToOne(new SaleAssetDB(mContext)),1026));
        // AssetService batches partner asset pulls by ids on this partner_id column.
        cols.add(new OEColumn("partner_id","Retailer",BaseFields.manyToOne(new RetailerDB(mContext)),1026));
        cols.add(new OEColumn("barcode","Barcode",BaseFields.varchar(50),1026));
        cols.add(new OEColumn("reason_id","Reason",BaseFields.manyToOne(new AssetMasterDB(mContext)),1026));
        cols.add(new OEColumn("approved_by","Sales Man",BaseFields.manyToOne(new ResUsersDB(mContext)),1026));
        cols.add(new OEColumn("approved_on","Approved On",BaseFields.datetime(),2));
        cols.add(new OEColumn("start_date","Start Time",BaseFields.datetime(),2));
        // comments and approved_comments share the label "Add Comments", so only the column names
        // tell them apart.
        cols.add(new OEColumn("comments","Add Comments",BaseFields.text()));
        cols.add(new OEColumn("approved_comments","Add Comments",BaseFields.text()));
        cols.add(new OEColumn("deployer_comments","Deployer Comments",BaseFields.text()));
        cols.add(new OEColumn("decommission_comments","decommission_comments",BaseFields.text()));
        cols.add(new OEColumn("rental","Rental Value",BaseFields.numeric()));
        cols.add(new OEColumn("target","Target",BaseFields.numeric()));
        cols.add(new OEColumn("end_date","End Time",BaseFields.datetime(),2));
        cols.add(new OEColumn("next_activity_date","Next Activity Date",BaseFields.datetime(),2));
        cols.add(new OEColumn("deployed_by","Deployed By",BaseFields.manyToOne(new ResUsersDB(mContext)),1026));
        cols.add(new OEColumn("deployed_on","Deployed On",BaseFields.datetime(),2));
        cols.add(new OEColumn("deployed","Deployed",BaseFields.bool(),2));
        cols.add(new OEColumn("salesman_id","Salesman",BaseFields.manyToOne(new ResUsersDB(mContext)),1026));
        // State, zone and area point to the region tables with a different flag value from the
        // user columns above.
        cols.add(new OEColumn("state_id","State",BaseFields.manyToOne(new ResCountryStateDB(mContext)),1024));
        cols.add(new OEColumn("zone_id","Zone",BaseFields.manyToOne(new ResZoneDB(mContext)),1024));
        cols.add(new OEColumn("area_id","Area",BaseFields.manyToOne(new ResAreaDB(mContext)),1024));
        cols.add(new OEColumn("name", "Name", BaseFields.text()));
        cols.add(new OEColumn("config_json","config json",BaseFields.json()));

        // Renewal codes are kept exactly as written, including quaterly, next to their display
        // labels.
        List<SpinnerObject> renewalOptions = new ArrayList<>();
        renewalOptions.add(new SpinnerObject("monthly", "Monthly"));
        renewalOptions.add(new SpinnerObject("quaterly", "Quaterly"));
        renewalOptions.add(new SpinnerObject("yearly", "Yearly"));
        cols.add(new OEColumn("renewal","Renewal",BaseFields.Selection(renewalOptions)));

        List<SpinnerObject> options = new ArrayList<>();
        options.add(new SpinnerObject("Retailer", "Retailer"));
        options.add(new SpinnerObject("Supplier", "Supplier"));
        options.add(new SpinnerObject("Project", "Project"));
        cols.add(new OEColumn("partner_type","Partner Type",BaseFields.Selection(options)));

        // Status codes are listed through the request, approval, deployment and decommission
        // stages in that order, ending with ended; DefaultGroupKey groups rows by this field.
        List<SpinnerObject> partnerAssetStatus = new ArrayList<>();
        partnerAssetStatus.add(new SpinnerObject("draft", "Draft"));
        partnerAssetStatus.add(new SpinnerObject("pending", "New Request"));
        partnerAssetStatus.add(new SpinnerObject("approved", "Approved"));
        partnerAssetStatus.add(new SpinnerObject("confirmed", "Confirmed"));
        partnerAssetStatus.add(new SpinnerObject("installation", "Installation"));
        partnerAssetStatus.add(new SpinnerObject("deployed", "Deployed"));
        partnerAssetStatus.add(new SpinnerObject("deployment_verified", "Deployment Verified"));
        partnerAssetStatus.add(new SpinnerObject("rejected", "Rejected"));
        partnerAssetStatus.add(new SpinnerObject("decommission_request", "Decommission Request"));
        partnerAssetStatus.add(new SpinnerObject("decommission_approved", "Decommission Approved"));
        partnerAssetStatus.add(new SpinnerObject("decommissioned", "Decommissioned"));
        partnerAssetStatus.add(new SpinnerObject("ended", "Ended"));
        cols.add(new OEColumn("status", "Status", BaseFields.Selection(partnerAssetStatus)));
        cols.add(new OEColumn("active", "Active", BaseFields.bool(), 2));
        cols.add(new OEColumn("is_competitor", "Is Competitor", BaseFields.bool(), 2));
        cols.add(new OEColumn("reviewed", "reviewed", BaseFields.varchar(256), 2));
        cols.add(new OEColumn("asset_store_fname", "Stored file name", BaseFields.text()));
        // uploadPartnerAsset passes this column name to FileHelper when adding file data for
        // upload.
        cols.add(new OEColumn("asset_local_path","Local File Path", BaseFields.file(), 1));
        cols.add(new OEColumn("create_date", "Create Date", BaseFields.datetime(), 64));
        // Requested and approved quantities are held apart, so an approval can grant a different
        // number than was asked.
        cols.add(new OEColumn("qty", "Requested Qty", BaseFields.integer()));
        cols.add(new OEColumn("approved_qty", "Approved Qty", BaseFields.integer()));
        // Each decommission step records its user and timestamp as a pair, matching the
        // decommission_request, decommission_approved and decommissioned statuses.
        cols.add(new OEColumn("decommission_raised_by","decommission_raised_by",BaseFields.manyToOne(new ResUsersDB(mContext)),1026));
        cols.add(new OEColumn("decommission_raised_on","decommission_raised_on",BaseFields.datetime(),2));
        cols.add(new OEColumn("decommission_approved_by","decommission_approved_by",BaseFields.manyToOne(new ResUsersDB(mContext)),1026));
        cols.add(new OEColumn("decommission_approved_on","decommission_approved_on",BaseFields.datetime(),2));
        cols.add(new OEColumn("decommissioned_by","decommissioned_by",BaseFields.manyToOne(new ResUsersDB(mContext)),1026));
        cols.add(new OEColumn("decommissioned_on","decommissioned_on",BaseFields.datetime(),2));
        // DownloadVendorAsset filters on this column with the current user's id.
        cols.add(new OEColumn("vendor_id","vendor_id",BaseFields.manyToOne(new ResUsersDB(mContext)),1026));

        return cols;
    }

    /**
     * Grouping by status matches the status selection defined in getModelColumns.
     */
    @Override
    public String DefaultGroupKey() {
        return "status";
    }

    /**
     * Server model name, kept apart from the local table name returned below.
     */
    @Override
    public String getModelName() {
        return "partner.assets";
    }

    @Override
    public String getTableName() {
        return "partner_asset";
    }
}
