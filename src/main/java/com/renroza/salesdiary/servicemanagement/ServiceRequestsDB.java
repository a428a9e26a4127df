/*
 * Keeps the local service_requests table in step with the server model service.requests, and
 * creates new requests on the device. A full sync pushes pending requests with their lines, spare
 * parts and attached files. It then resends requests marked with errors, and then pulls the
 * requests whose se_id is in the list from ResUsersDB.getMembersList. After each push, the server
 * ids of newly created requests are gathered in a list that the push callback fills, and those
 * requests are pulled back by id. Each pull fans out to request lines, spare parts, gallery
 * images, customers and, in the member-based pull, partner assets, all keyed on the ids collected
 * from the returned records.
 */
package com.renroza.salesdiary.servicemanagement;

import android.content.Context;

import com.renroza.salesdiary.Regions.ResCountryStateDB;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.asset.AssetActivityDB;
import com.renroza.salesdiary.asset.AssetGalleryDB;
import com.renroza.salesdiary.asset.AssetService;
import com.renroza.salesdiary.asset.PartnerAssetDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.profiling.ProfilingService;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.retailer.RetailerService;
import com.renroza.salesdiary.util.FileHelper;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceRequestsDB extends OEDatabase{


    public ServiceRequestsDB(Context context) throws Exception {
        super(context);
    }

    /**
     * The order matters: both uploads run before the download, so requests made on the device are
     * on the server before the pull. An exception from any step propagates and stops the steps
     * after it.
     */
    public static void performServiceSync(final Context mContext) throws Exception {
        uploadServiceRequests(mContext);
        uploadErrorServiceRequests(mContext);
        downloadServiceRequests(mContext);
    }

    /**
     * Pulls the requests assigned to members, then works in the callback. It reads the ids from
     * the returned records and uses them to pull dependent data. Service ids are gathered as
     * strings through getString("id"), while customer and asset ids are gathered as ints.
     */
    public static void downloadServiceRequests(final Context mContext) throws Exception {

        ServiceRequestsDB serviceRequestsDB = new ServiceRequestsDB(mContext);
        ODomain domain = new ODomain();
        domain.add("se_id", "in", new ResUsersDB(mContext).getMembersList());

        serviceRequestsDB.getOEInstance().PullFromServer(domain, false, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult mOdooResult) throws Exception {
                List<Object> service_ids = new ArrayList<>();
                List<Object> customer_ids = new ArrayList<>();
                List<Object> partner_asset_ids = new ArrayList<>();

                // With a null result, all three lists stay empty, yet the line, spare-part and
                // gallery pulls below still run, with an empty in-list.
                if(mOdooResult != null) {
                    for (int i = 0; i < mOdooResult.getJSONArray("records").length(); i++) {
                        JSONObject record = mOdooResult.getJSONArray("records").getJSONObject(i);
                        service_ids.add(record.getString("id"));
                        // The string test runs before getInt, so getInt is only reached for a
                        // value that is not JSON null. Only ids above zero are kept. Example:
                        // customer_id 42 adds 42, while 0 and null add nothing.
                        if (record.has("customer_id") && !record.getString("customer_id").equalsIgnoreCase("null") && record.getInt("customer_id") > 0) {
                            customer_ids.add(record.getInt("customer_id"));
                        }
                        if (record.has("partner_asset_id") && !record.getString("partner_asset_id").equalsIgnoreCase("null") && record.getInt("partner_asset_id") > 0) {
                            partner_asset_ids.add(record.getInt("partner_asset_id"));
                        }
                    }
                }
                // This domain shadows the outer one and filters child rows by their service_id
                // link, not by se_id.
                ODomain domain = new ODomain();
                domain.add("service_id", "in", service_ids);
                new ServiceRequestLineDB(mContext).getOEInstance().PullFromServer(domain);
                new ServiceSparePartsDB(mContext).getOEInstance().PullFromServer(domain);
                downloadAssetGallery(mContext,service_ids);
                // Local retailer changes are pushed before the retailers are pulled by id. The
                // pull callback accepts the result and does nothing else with it.
                if (customer_ids.size() > 0) {
                    RetailerService.PerformUpload(mContext);
                    ODomain domain_retailer = new ODomain();
                    domain_retailer.add("id", "in", customer_ids);
                    new RetailerDB(mContext).getOEInstance().PullFromServer(domain_retailer, false, new BaseSyncHandleCallBack() {
                        @Override
                        public boolean SyncHandleCallBack(OdooResult mOdooResult) {
                            return true;
                        }
                    });
                }
                // As with retailers, pending partner assets are uploaded before the asset download
                // runs. The download is given the customer id list gathered above.
                if (partner_asset_ids.size() > 0) {
                    AssetService.uploadPartnerAsset(mContext);
                    AssetService.DownloadPartnerAsset(mContext, customer_ids);
                }
                // Profiling results are fetched only after every dependent pull has run. Next,
                // RemoveAllData is called on this request table, and the callback then reports
                // success.
                ProfilingService.downloadServiceResult(mContext);
                serviceRequestsDB.RemoveAllData();
                return true;
            }
        });
    }

    /**
     * Pulls gallery rows whose service_request_id is in the given list. Any exception is printed
     * and turned into a false return rather than thrown, so a failed gallery pull does not abort
     * the request sync that calls it. True means the pull returned without an exception.
     */
    public static Boolean downloadAssetGallery(Context context, List<Object> service_ids) {
        try {
            OEHelper oe = new AssetGalleryDB(context).getOEInstance();
            ODomain domain = new ODomain();
            domain.add("service_request_id", "in", service_ids);
            oe.PullFromServer(domain);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Pulls only the requests with the given ids, and is used after uploads to fetch the server
     * copies of newly created requests. Unlike the member-based overload, it passes true as the
     * second pull argument and touches neither partner assets nor profiling results. It also hands
     * the customer ids to RetailerService.PerformMultipleRetailerSync.
     */
    public static void downloadServiceRequests(final Context mContext,List<Integer> service_ids) throws Exception {

        ServiceRequestsDB serviceRequestsDB = new ServiceRequestsDB(mContext);
        ODomain domain = new ODomain();
        domain.add("id", "in", service_ids);

        serviceRequestsDB.getOEInstance().PullFromServer(domain, true, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult mOdooResult) throws Exception {
                // This list shadows the service_ids parameter. It holds the ids read back from the
                // pulled records, as strings, and these feed the child-row pulls.
                List<Object> service_ids = new ArrayList<>();
                List<Object> customer_ids = new ArrayList<>();
                if(mOdooResult != null) {
                    for (int i = 0; i < mOdooResult.getJSONArray("records").length(); i++) {
                        JSONObject record = mOdooResult.getJSONArray("records").getJSONObject(i);
                        service_ids.add(record.getString("id"));
                        // Only positive customer ids are kept. A JSON null (read as the string
                        // "null") is skipped, as in the other overload.
                        if (record.has("customer_id") && !record.getString("customer_id").equalsIgnoreCase("null") && record.getInt("customer_id") > 0) {
                            customer_ids.add(record.getInt("customer_id"));
                        }
                    }
                }
                ODomain domain = new ODomain();
                domain.add("service_id", "in", service_ids);
                new ServiceRequestLineDB(mContext).getOEInstance().PullFromServer(domain);
                new ServiceSparePartsDB(mContext).getOEInstance().PullFromServer(domain);
                downloadAssetGallery(mContext,service_ids);
                // Local retailers are uploaded before the multi-retailer sync. That sync is called
                // even when customer_ids is empty.
                RetailerService.PerformUpload(mContext);
                RetailerService.PerformMultipleRetailerSync(mContext,customer_ids);
                return true;
            }
        });
    }

    /**
     * Resends requests that are already marked SYNCED but carry a non-empty error_status. Only
     * those whose asset_activity_id is null or above zero are included. The three boolean flags to
     * SelectErrorUpload are passed as they stand. Server ids of records the push created are then
     * pulled back through the id-based download.
     */
    public static void uploadErrorServiceRequests(final Context context) throws Exception {
        ServiceRequestsDB serviceRequestsDB = new ServiceRequestsDB(context);
        // The list is final so the anonymous callback can add to it. The size check below reads it
        // after PushToServer returns, so it relies on the callback having run by then.
        final List<Integer> service_ids = new ArrayList<>();
        String whereClause = " (asset_activity_id is null or asset_activity_id > ?) and sync_status=? and error_status!=''" ;
        // Selection arguments are strings, so the SYNCED ordinal is passed as text, to match the
        // number in sync_status.
        String whereArgs[] = {"0",SYNC_STATUS.SYNCED.ordinal()+""};

        JSONObject requestDomain =
                serviceRequestsDB.SelectErrorUpload(false, false, true, whereClause, whereArgs);


        // Files named in each row's local_file_path column are attached to the data array before
        // sending. When nothing was selected, requestDomain is null and this step is skipped.
        if (requestDomain != null) {
            requestDomain.put("data", FileHelper.addAttachmentData(context, (JSONArray) requestDomain.get("data"),
                    "local_file_path", "", serviceRequestsDB));
        }
         serviceRequestsDB.getOEInstance().PushToServer(requestDomain, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult mOdooResult) throws Exception {
                JSONArray pushResult = mOdooResult.getSyncRecordsJSONArray();

                for (int i = 0; i < pushResult.length(); i++) {
                    JSONObject localData = pushResult.getJSONObject(i);
                    // An id is collected only when old_id is negative and new_id does not contain
                    // "error". Example: {old_id:-3,new_id:"57"} adds 57, while
                    // {old_id:12,new_id:"12"} and {old_id:-4,new_id:"error"} add nothing. Because
                    // new_id is read with getInt, a collected new_id must parse as an integer.
                    if (!(localData.getString("new_id").contains("error")) && localData.getInt("old_id") < 0) {
                        service_ids.add(Integer.valueOf(localData.getInt("new_id")));
                    }
                }
                return true;
            }

        });


        // The requests just created on the server are pulled back through the id-based overload,
        // which also refreshes their lines, spare parts, gallery and customers.
        if (service_ids.size() > 0) {
            downloadServiceRequests(context,service_ids);
        }
    }

    /**
     * Pushes the pending requests whose asset_activity_id is null or above zero, then pending
     * request lines, then pending spare parts, and finally pulls back the requests the server
     * created. A request with an asset_activity_id of zero or below is left out of this push. That
     * includes one stored by createServiceRecord with a negative activity id.
     */
    public static void uploadServiceRequests(final Context context) throws Exception {
        final ServiceRequestsDB serviceRequestsDB = new ServiceRequestsDB(context);
        final List<Integer> service_ids = new ArrayList<>();
        String whereClause = "(asset_activity_id is null or asset_activity_id > ?) " ;
        String whereArgs[] = {"0"};

        JSONObject requestDomain =
                serviceRequestsDB.SelectForUpload(whereClause, whereArgs);


        if (requestDomain != null) {
            requestDomain.put("data", FileHelper.addAttachmentData(context, (JSONArray) requestDomain.get("data"),
                    "local_file_path", "", serviceRequestsDB));
        }
        // The ids gathered here come only from the request push. Line and spare-part results are
        // not collected.
        serviceRequestsDB.getOEInstance().PushToServer(requestDomain, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult mOdooResult) throws Exception {
                JSONArray pushResult = mOdooResult.getSyncRecordsJSONArray();

                for (int i = 0; i < pushResult.length(); i++) {
                    JSONObject localData = pushResult.getJSONObject(i);
                    if (!(localData.getString("new_id").contains("error")) && localData.getInt("old_id") < 0) {
                        service_ids.add(Integer.valueOf(localData.getInt("new_id")));
                    }
                }
                return true;
            }

        });

        // Lines and spare parts are pushed only after the requests, so the requests they reference
        // through service_id have already been sent. Each of these push callbacks accepts the
        // result without reading it.
        JSONObject service_request_line_data = new ServiceRequestLineDB(context).SelectForUpload();
        new ServiceRequestLineDB(context).getOEInstance().PushToServer(service_request_line_data, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult mOdooResult) throws Exception {

                return true;
            }

        });

        JSONObject service_spare_parts_data = new ServiceSparePartsDB(context).SelectForUpload();
        new ServiceSparePartsDB(context).getOEInstance().PushToServer(service_spare_parts_data, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult mOdooResult) throws Exception {
                return true;
            }

        });

        // Same pull-back as in uploadErrorServiceRequests, using the ids of requests this push
        // created.
        if (service_ids.size() > 0) {
            downloadServiceRequests(context,service_ids);
        }
    }



    /**
     * Builds a fresh column list on each call. Many-to-one columns name the local table they point
     * to, and Selection columns fix the allowed values. For example, status takes one of
     * unassigned, assigned, inprogress, resolved or rejected, and createServiceRecord sets it to
     * unassigned.
     */
    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("customer_id", "Customer ID", BaseFields.manyToOne(new RetailerDB(mContext)),1024));
        mColumns.add(new OEColumn("type_id", "Type", BaseFields.manyToOne(new ServiceTypesDB(mContext)),1024));
        mColumns.add(new OEColumn("customer_name", "Customer Name", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("customer_mobile", "Cusotmer Mobile", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("customer_alt_number", "Customer Alternate Mobile", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("customer_email", "Cusotmer EMail", BaseFields.varchar(100)));
        mColumns.add(new OEColumn("street", "street", BaseFields.varchar(250)));
        mColumns.add(new OEColumn("street2", "street2", BaseFields.varchar(250)));
        mColumns.add(new OEColumn("zip", "zip", BaseFields.varchar(20)));
        mColumns.add(new OEColumn("city", "city", BaseFields.varchar(100)));
        mColumns.add(new OEColumn("state_id", "State ID", BaseFields.manyToOne(new ResCountryStateDB(mContext)),1024));
        mColumns.add(new OEColumn("territory_id", "Territory ID", BaseFields.manyToOne(new ResTerritoryDB(mContext)),1024));
        mColumns.add(new OEColumn("partner_asset_id", "Asset", BaseFields.manyToOne(new PartnerAssetDB(mContext)),1024));
        mColumns.add(new OEColumn("asset_activity_id", "Asset Activity", BaseFields.manyToOne(new AssetActivityDB(mContext)),1024));
        mColumns.add(new OEColumn("req_date", "Request Date", BaseFields.datetime()));
        mColumns.add(new OEColumn("assigned_on", "Assigned On", BaseFields.datetime()));
        mColumns.add(new OEColumn("se_id", "Service Engineer ID", BaseFields.manyToOne(new ResUsersDB(mContext)),1024));
        mColumns.add(new OEColumn("assigned_by", "Assigned By", BaseFields.manyToOne(new ResUsersDB(mContext)),1024));

        List<SpinnerObject> auto = new ArrayList<>();
        auto.add(new SpinnerObject("unassigned", "unassigned"));
        auto.add(new SpinnerObject("assigned", "assigned"));
        auto.add(new SpinnerObject("inprogress", "inprogress"));
        auto.add(new SpinnerObject("resolved", "resolved"));
        auto.add(new SpinnerObject("rejected", "rejected"));
        mColumns.add(new OEColumn("status", "Status", BaseFields.Selection(auto)));

        ArrayList<SpinnerObject> ppf = new ArrayList<>();
        ppf.add(new SpinnerObject("dealer", "dealer"));
        ppf.add(new SpinnerObject("distributor", "distributor"));
        ppf.add(new SpinnerObject("company", "company"));
        mColumns.add(new OEColumn("ppf", "product purchased from", BaseFields.Selection(ppf)));

        List<SpinnerObject> rejectionStatuses = new ArrayList<>();
        rejectionStatuses.add(new SpinnerObject("callNotReturned", "Not Attending Call"));
        rejectionStatuses.add(new SpinnerObject("notAIssue", "Not a Issue"));
        rejectionStatuses.add(new SpinnerObject("unreachableLocation", "Unreachable Location"));

        mColumns.add(new OEColumn("rejection_status", "Rejection Status", BaseFields.Selection(rejectionStatuses),1));
        mColumns.add(new OEColumn("customer_comments", "customer comments", BaseFields.varchar(250)));
        mColumns.add(new OEColumn("se_comments", "se comments", BaseFields.varchar(250)));

        // Ratings are stored as the strings 0 to 5 and priorities as the strings 1 to 3, not as
        // numbers, so comparisons on them are text comparisons.
        List<SpinnerObject> ratings = new ArrayList<>();
        ratings.add(new SpinnerObject("0", "0"));
        ratings.add(new SpinnerObject("1", "1"));
        ratings.add(new SpinnerObject("2", "2"));
        ratings.add(new SpinnerObject("3", "3"));
        ratings.add(new SpinnerObject("4", "4"));
        ratings.add(new SpinnerObject("5", "5"));
        mColumns.add(new OEColumn("rating", "Rating",  BaseFields.Selection(ratings)));


        List<SpinnerObject> priorities = new ArrayList<>();
        priorities.add(new SpinnerObject("1", "1"));
        priorities.add(new SpinnerObject("2", "2"));
        priorities.add(new SpinnerObject("3", "3"));
        mColumns.add(new OEColumn("priority", "Priority",  BaseFields.Selection(priorities)));

        mColumns.add(new OEColumn("is_new_customer", "Is New Customer", BaseFields.bool(true)));

        mColumns.add(new OEColumn("service_closed", "Service Closed Date", BaseFields.datetime()));
        mColumns.add(new OEColumn("service_start", "Service Started Date", BaseFields.datetime()));

        mColumns.add(new OEColumn("landmark", "Landmark", BaseFields.varchar(250)));
        mColumns.add(new OEColumn("comments", "comments", BaseFields.varchar(250)));
        // This column is the one FileHelper.addAttachmentData reads when the upload methods attach
        // files to pushed requests.
        mColumns.add(new OEColumn("local_file_path", "Image Path", BaseFields.varchar(250),1));
        mColumns.add(new OEColumn("service_amt", "Invoice amount", BaseFields.varchar(250)));
        mColumns.add(new OEColumn("otp", "OTP", BaseFields.varchar(10),1));
        mColumns.add(new OEColumn("otp_verified", "OTP Verified", BaseFields.bool(false)));
        mColumns.add(new OEColumn("defective_spares_received", "defective_spares_received", BaseFields.bool(false)));

        List<SpinnerObject> source = new ArrayList<>();
        source.add(new SpinnerObject("call", "Call"));
        source.add(new SpinnerObject("email", "email"));
        source.add(new SpinnerObject("website", "website"));
        mColumns.add(new OEColumn("source", "Source",  BaseFields.Selection(source)));
        mColumns.add(new OEColumn("corrective_action", "corrective_action", BaseFields.text()));
        mColumns.add(new OEColumn("preventive_action", "preventive_action", BaseFields.text()));
        mColumns.add(new OEColumn("rca", "rca", BaseFields.text()));
        mColumns.add(new OEColumn("correction", "correction", BaseFields.varchar(264)));
        mColumns.add(new OEColumn("prevention", "prevention", BaseFields.varchar(264)));
        mColumns.add(new OEColumn("root_cause_analysis", "root_cause_analysis", BaseFields.varchar(264)));
        mColumns.add(new OEColumn("reject_reason", "reject_reason", BaseFields.varchar(264)));
        mColumns.add(new OEColumn("closing_reason", "closing_reason", BaseFields.varchar(264)));

        mColumns.add(new OEColumn("reject_comments", "reject_comments", BaseFields.varchar(250)));
        mColumns.add(new OEColumn("delayed_reason", "delayed_reason", BaseFields.varchar(250)));
        mColumns.add(new OEColumn("delayed_on", "delayed_on", BaseFields.datetime()));
        mColumns.add(new OEColumn("config_json","config_json",BaseFields.json()));

        mColumns.add(new OEColumn("referrer_type", "referrer type", BaseFields.varchar(100)));
        mColumns.add(new OEColumn("referrer_name", "ref name", BaseFields.varchar(100)));
        mColumns.add(new OEColumn("referrer_mobile", "ref mobile", BaseFields.varchar(100)));



        mColumns.add(new OEColumn("latitude", "Latitude", BaseFields.numeric()));
        mColumns.add(new OEColumn("longitude", "Longitude", BaseFields.numeric()));

        mColumns.add(new OEColumn("d_status", "ref mobile", BaseFields.varchar(100)));
        mColumns.add(new OEColumn("sp_app_comments", "ref mobile", BaseFields.text()));
        mColumns.add(new OEColumn("sp_app_on", "ref mobile", BaseFields.datetime()));
        mColumns.add(new OEColumn("sp_del_comments", "ref mobile", BaseFields.text()));
        mColumns.add(new OEColumn("sp_del_on", "ref mobile", BaseFields.datetime()));



        return mColumns;
    }


    /**
     * Returns false in every case. The table's rows are grouped by the status column, as
     * DefaultGroupKey below returns.
     */
    @Override
    public boolean AllowAddNew() {
        return false;
    }

    @Override
    public String getTableName() {
        return "service_requests";
    }
    @Override
    public String getModelName() {
        return "service.requests";
    }

    @Override
    public String DefaultGroupKey() {
        return "status";
    }

    /**
     * Stores a new request locally as UN_SYNCED, so the next uploadServiceRequests sends it if its
     * asset_activity_id is null or positive. type_id is written only when above zero, while
     * assetId and assetActivityId are written for any non-zero value, negatives included. The
     * serviceType text is stored in customer_comments. Example: typeId 0, assetId 0,
     * assetActivityId 9 and a null customer give a row with req_date, status unassigned, ppf
     * company, is_new_customer, customer_comments and asset_activity_id 9.
     */
    public static  void createServiceRecord(int typeId,OEDataRow customer,int assetId,int assetActivityId,String serviceType,Context mContext,boolean isNewCustomer) throws  Exception{

        OEValues record = new OEValues();
        if(typeId > 0)
            record.put("type_id",typeId);
        record.put("req_date", OEDate.getDate());
        record.put("status", "unassigned");
        record.put("ppf", "company");
        record.put("is_new_customer", isNewCustomer);
        record.put("customer_comments", serviceType);

        // With a null customer, every customer and address column is left unset. State and
        // territory are copied only when the customer row has those fields, and then by the id of
        // the linked record.
        if(customer != null) {
            record.put("customer_id", customer.getInt("id"));
            record.put("customer_name", customer.getString("name"));
            record.put("customer_mobile", customer.getString("mobile"));
            record.put("customer_email", customer.getString("email"));
            record.put("street", customer.getString("street"));
            record.put("street2", customer.getString("street2"));
            record.put("zip", customer.getString("zip"));
            record.put("city", customer.getString("city"));

            if(customer.hasField("state_id")){
                record.put("state_id", customer.getM2ORecord("state_id").getID());

            }
            if(customer.hasField("territory_id")) {
                record.put("territory_id", customer.getM2ORecord("territory_id").getID());
            }

        }


        if(assetId != 0){
            record.put("partner_asset_id",assetId);
        }
        if(assetActivityId != 0) {
            record.put("asset_activity_id", assetActivityId);
        }

         new ServiceRequestsDB(mContext).create(record, SYNC_STATUS.UN_SYNCED);

    }
}
