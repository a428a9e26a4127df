/*
 * Stores change requests raised against outlets, leads and users in a local table, syncs them with
 * the server, and builds the popup forms that create them. RequestCategoryPicker groups the
 * configured request types into category cards, and showRequestPopupNew turns one configured type
 * into a form. On submit the form writes a draft row whose val1 holds the old values and whose
 * val2 holds the requested new values, usually as JSON text. createRequestRecord saves that row,
 * attaches any photo as a gallery record, runs a sync and can auto-approve the request. The static
 * fields carry the photo, the image reference and the vertical rows from the open popup to the
 * submit and save steps, so only one popup's state is held at a time.
 */
package com.renroza.salesdiary.requests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResAreaDB;
import com.renroza.salesdiary.asset.PartnerAssetDB;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.tracking.AddressSD;
import com.renroza.salesdiary.base.tracking.LocationFetchCallBack;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.base.widgets.LocationPicker;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.beatplan.BeatPlanTypeDB;
import com.renroza.salesdiary.chains.ResPartnerChainDB;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.distributor.DistributorRetailerRelDB;
import com.renroza.salesdiary.influencer.InfluencersDB;
import com.renroza.salesdiary.leads.LeadsDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.PartnerTypeDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.partnercreate.PartnerVerticalMapAdapter;
import com.renroza.salesdiary.partnercreate.PartnerVerticalMapRemoveAdapter;
import com.renroza.salesdiary.pricelist.PricelistDB;
import com.renroza.salesdiary.pricelist.PricelistProductSelector;
import com.renroza.salesdiary.projects.ProjectsDB;
import com.renroza.salesdiary.retailer.PartnerSequenceDB;
import com.renroza.salesdiary.retailer.ProgramTypeDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.retailer.RetailerService;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.shelfanalysis.ShelfAnalysisDB;
import com.renroza.salesdiary.shelfanalysis.ShelfAnalysisService;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.util.controls.ExpandableHeightGridView;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;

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
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

/**
 * Local ORM table for change requests. Each row names its target through outlet_id, lead_id or
 * user_id. The static fields below are shared by every popup, and each new popup resets them.
 */
public class OutletChangeRequestDB extends OEDatabase {

    /**
     * File name of the cropped photo stored on the device. The crop handler sets it, and opening a
     * popup clears it to null.
     */
    private static String local_file_path;
    /**
     * Rows shown by the vertical-mapping adapters. Each vertical request type replaces this list
     * with a fresh one before filling it, and the submit handler reads it back. Submit also reads
     * keys such as remove and salesman_id, which are never written here, so they must arrive on
     * these rows from elsewhere before submit.
     */
    static List<OEDataRow> verticalMappingList = new ArrayList<>();
    /**
     * Reference text tied to a tax-exemption request. Opening a popup clears it, the tax_exemption
     * submit sets it, uploadRetailerGallery writes it into the gallery comment, and it is cleared
     * again after that upload.
     */
    static String imageRef = "";
    /**
     * Cropped photo for the open request. Null means no image is attached, which fails the
     * image_mandatory check. When it is non-null, createRequestRecord uploads it.
     */
    private static Bitmap attachedimage = null;

    /**
     * Any exception from the base constructor reaches the caller unchanged.
     */
    public OutletChangeRequestDB(Context context) throws Exception {
        super(context);
    }

    /**
     * Server model name used when this table is pulled from and pushed to the server.
     */
    @Override
    public String getModelName() {
        return "outlet.change.request";
    }

    /**
     * Local table name. The purge in performSyncData and the rel_model value written by
     * uploadRetailerGallery use this same name.
     */
    @Override
    public String getTableName() {
        return "outlet_change_request";
    }

    /**
     * Returning false means no generic add-new entry point is offered. Rows are created only by
     * the request popup, through createRequestRecord.
     */
    @Override
    public boolean AllowAddNew() {
        return false;
    }

    /**
     * Rows are grouped by partner_type by default. That column holds strings such as retailer,
     * leads or user, as written by the submit handler.
     */
    @Override
    public String DefaultGroupKey() {
        return "partner_type";
    }


    /**
     * Rebuilds the column list on every call. Only the target id columns, the val1/val2 payloads
     * and the status and type metadata are declared. The submit handler may also write keys that
     * are not declared here, such as create_uid and request_label, and the extra numeric arguments
     * are passed through as given.
     */
    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList<OEColumn>();
        // Only one of these three id columns is filled per request, chosen by partner_type in the
        // submit handler. The sync filters test each one for a positive value.
        mColumns.add(new OEColumn("outlet_id", "Outlet ID", BaseFields.integer()));
        mColumns.add(new OEColumn("lead_id", "Lead ID", BaseFields.integer()));
        mColumns.add(new OEColumn("user_id", "User ID", BaseFields.integer()));
        // val1 and val2 are free text. Most request types store JSON strings in them, some store
        // empty strings, and a few pass a JSONObject or JSONArray directly.
        mColumns.add(new OEColumn("val1", "OldValue", BaseFields.text()));
        mColumns.add(new OEColumn("val2", "NewValue", BaseFields.text()));
        // req_date is set from OEDate.getDate() at submit. app_by and app_date are not written
        // anywhere in the shown code.
        mColumns.add(new OEColumn("req_date", "RequestDate", BaseFields.datetime()));
        mColumns.add(new OEColumn("app_by", "Approved By", BaseFields.manyToOne(new ResUsersDB(mContext)), 1032));
        mColumns.add(new OEColumn("app_date", "ApprovedDate", BaseFields.datetime()));
        mColumns.add(new OEColumn("comments", "Comments", BaseFields.varchar(250)));
        mColumns.add(new OEColumn("approver_comments", "approver_comments", BaseFields.varchar(250)));
        // Submit always writes draft. performSyncData deletes local rows that are not draft once
        // they pass its age limit, so drafts are never purged.
        mColumns.add(new OEColumn("status", "Status", BaseFields.varchar(50)));
        // Partner types offered as selection values. The submit handler stores whatever
        // partner_type string the caller passed, so values such as leads also appear in this
        // column.
        List<SpinnerObject> typeObjects = new ArrayList<>();
        typeObjects.add(new SpinnerObject("user","User"));
        typeObjects.add(new SpinnerObject("lead","Leads"));
        typeObjects.add(new SpinnerObject("retailer","Retailer"));
        typeObjects.add(new SpinnerObject("influencer","Influencer"));
        typeObjects.add(new SpinnerObject("project","Project"));
        typeObjects.add(new SpinnerObject("supplier","Supplier"));
        mColumns.add(new OEColumn("partner_type", "Partner Type", BaseFields.Selection(typeObjects), 8));
        mColumns.add(new OEColumn("create_uid", "Created by", BaseFields.manyToOne(new ResUsersDB(mContext)), 72));
        // Selection values for request_type. The popup also stores many other type strings in this
        // column, such as change_beat, classification or asset_transfer, taken straight from the
        // request config.
        List<SpinnerObject> selection = new ArrayList<>();
        selection.add(new SpinnerObject("credit_to_cash","Credit to Cash"));
        selection.add(new SpinnerObject("cash_to_credit","Cash to Credit"));
        selection.add(new SpinnerObject("credit_limit","Credit Limit"));
        selection.add(new SpinnerObject("outlet_edit","Outlet Edit"));
        selection.add(new SpinnerObject("location_with_address","Location With Address"));
        selection.add(new SpinnerObject("location_without_address","Location With Out Address"));
        mColumns.add(new OEColumn("request_type", "Request Type", BaseFields.Selection(selection)));
        // request_label holds the display label chosen in the popup. group_type and field_categ
        // are copied from the request config only when the config has those keys.
        mColumns.add(new OEColumn("request_label", "Request Type", BaseFields.varchar(250), 8));
        mColumns.add(new OEColumn("group_type", "Type", BaseFields.varchar(250), 8));
        mColumns.add(new OEColumn("field_categ", "Categ", BaseFields.varchar(250), 8));
        return mColumns;
    }


    /* Synchronization */

    public static String performDownload(Context context, boolean forceFullDownload) throws Exception {
        // Pulls change requests changed since the last sync that belong to entities already synced
        // on this device. Errors inside the pull are caught and returned as a message rather than
        // thrown. When there is no server connection helper, nothing is pulled and the success
        // text is returned.
        OutletChangeRequestDB requestDB = new OutletChangeRequestDB(context);
        if (requestDB.getOEInstance() != null) {
            try {
                ODomain domain = new ODomain();
                String lastSyncDate = requestDB.getLastUpdatedTime();
                // Cut-off date for write_date. A forced sync, an empty last-sync value or the
                // Android starting-date marker all fall back to 60 days back. Otherwise the stored
                // last-sync time is used, so a sync done yesterday only pulls rows written since
                // then.
                domain.add("write_date", ">", (forceFullDownload || lastSyncDate.equalsIgnoreCase("") || lastSyncDate.equalsIgnoreCase(OEDate.androidStartingDate)) ? OEDate.getDateBefore(60) : lastSyncDate);
                // Collects the id filters that are later joined with OR. A request matches when
                // its outlet, lead or user is one the device already holds.
                ODomain mdomain = new ODomain();
                // Outlet ids are pooled from retailers, influencers, projects and distributors,
                // because the outlet_id column can point at any of these partner kinds.
                List<Object> oids = new ArrayList<>();
                oids.addAll(new RetailerDB(context).getSyncedIds());
                oids.addAll(new InfluencersDB(context).getSyncedIds());
                oids.addAll(new ProjectsDB(context).getSyncedIds());
                oids.addAll(new DistributorDB(context).getSyncedIds());
                // An empty id list is skipped rather than sent as an empty in-clause.
                if (oids.size() > 0) {
                    mdomain.add("outlet_id", "in", oids);
                }
                List<Object> leadids = new LeadsDB(context).getSyncedIds();
                if (leadids.size() > 0) {
                    mdomain.add("lead_id", "in", leadids);
                }
                List<Integer> uids = new ResUsersDB(context).getMembersList();
                if(uids.size() > 0){
                    mdomain.add("user_id", "in", uids);
                }
                // With two or three filters they are joined by OR. A single filter is added as it
                // stands. With none there is nothing this device could own, so the method returns
                // the success text without pulling.
                if (mdomain.getObject().size() > 1) {
                    domain.add("", "or", mdomain);
                } else if (mdomain.getObject().size() == 1) {
                    domain.add(mdomain.getObject().get(0));
                } else {
                    return "Change Request Sync Complete";
                }
                // The true argument is passed through to PullFromServer unchanged.
                requestDB.getOEInstance().PullFromServer(domain, true);
            } catch (Exception ex) {
                ex.printStackTrace();
                return "Error syncing data with server!";
            }
        }
        return "Change Request Sync Complete";
    }

    public static String performUpload(Context context) throws Exception {
        // Pushes local request rows to the server, then uploads pending gallery records. The
        // gallery upload runs even when there is no connection helper or the push fails. The
        // returned text reports only the change-request push.
        OutletChangeRequestDB requestDB = new OutletChangeRequestDB(context);
        OEHelper OE = requestDB.getOEInstance();
        String result = "Change Request Sync Complete";
        if (OE != null) {
            try {
                // Only rows that point at an outlet, lead or user with a positive id are uploaded.
                // For example, a row whose outlet_id is still a negative local id, and whose other
                // ids are not positive, is held back until it has a positive id.
                JSONObject data = requestDB.SelectForUpload("(outlet_id > ? or lead_id > ? or user_id > ?)",  new String[]{"0","0","0"});
                if (data != null) {
                    OE.PushToServer(data, new BaseSyncHandleCallBack() {
                        @Override
                        public boolean SyncHandleCallBack(OdooResult syncRequestJSON) throws Exception {
                            // The callback receives one record per pushed row, carrying the id it
                            // had locally (old_id) and the id the server gave it (new_id).
                            JSONArray jsonArray = syncRequestJSON.getSyncRecordsJSONArray();
                            for (int i=0;i<jsonArray.length();i++){
                                JSONObject object = jsonArray.getJSONObject(i);
                                // Only a negative old_id marks a row created on this device that
                                // just received a server id. Gallery rows that were linked through
                                // that old id are moved to the new id, for example rel_id -3
                                // becomes 812.
                                if(object.getInt("old_id") < 0){
                                    UpdateRequestDependencies(context,object.getInt("old_id"),object.getInt("new_id"));
                                }
                            }
                            // Returning true accepts the sync result for every record.
                            return true;
                        }
                    });
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                result = "Error syncing data with server!";
            }
        }
        // Gallery upload runs after the change-request push, so rel_id values rewritten in the
        // callback can already carry the server id.
        ShelfAnalysisService.PerformUpload(context);
        return result;
    }

    /**
     * Moves gallery records from a request's temporary id to its server id. The rows are marked
     * UN_SYNCED so the next gallery upload sends the corrected link. Failures are only printed, so
     * the request push itself is never undone.
     */
    private static void UpdateRequestDependencies(Context context, int oldId, int newID) {
        try {
            ShelfAnalysisDB shelfAnalysisDB = new ShelfAnalysisDB(context);
            OEValues vals = new OEValues();
            vals.put("rel_id",newID);
            // Matches on rel_id only. Every gallery row that held the old id is relinked, whatever
            // its rel_model.
            shelfAnalysisDB.update(vals, "rel_id = ?",new String[]{oldId+""}, OEDatabase.SYNC_STATUS.UN_SYNCED);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }




    /* Static Helper Functions */
    public static String performSyncData(Context context, boolean forcefulSync) throws Exception {
        // The whole sync is gated by the feature flag. When the module is not installed the method
        // returns null instead of a status text, which lets callers tell "skipped" apart from
        // "done" or "failed".
        if (ModulesConfig.IsInstalled("feature_retailer_requests",context)) {
            OutletChangeRequestDB requestDB = new OutletChangeRequestDB(context);
            if (requestDB.getOEInstance() != null) {
                try {
                    // Upload runs before download, so new drafts reach the server and get real ids
                    // before the pull brings back server copies. The return values of both calls
                    // are ignored here, so only exceptions lead to the error text.
                    performUpload(context);
                    performDownload(context, forcefulSync);
                    // Purges local rows created more than 35 days ago, except drafts. A request
                    // approved 40 days ago is removed, while a 40-day-old draft is kept.
                    requestDB.RemoveDataRaw("create_time < '"+OEDate.getDateBefore(35)+"' and status!='draft' ");
                } catch (Exception ex) {
                    aLog.error("performSync",ex);
                    return "Error syncing data with server!";
                }
            }
            return "Change Request Sync Complete";
        }
        return null;
    }

   /**
    * Builds and shows the form for one configured request type. selectedConfig supplies type,
    * label, actions, image_config and the other keys read below. row is the target entity's local
    * record, args carries retailer_id, beatplanid and pricelist selections, and partner_type
    * decides which id column receives args' retailer_id. The method first fills the pickers for
    * the type, then hides every optional section and reveals the ones the type needs. It finally
    * shows the popup and wires the submit and location-picker handlers.
    */
   public static void showRequestPopupNew(final Context context, final String partner_type, final Bundle args, final OEDataRow row, JSONObject selectedConfig) throws JSONException {

       // Clears any reference left by an earlier popup, because imageRef is static and is only set
       // again for tax_exemption.
       imageRef = "";
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.retailer_request_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);


       ModifiedSearchableSpinner requestTypeSpinner = popupView.findViewById(R.id.requestTypeSpinner);
       Button btnSubmit = popupView.findViewById(R.id.btnSubmit);
       TextView headerTv = popupView.findViewById(R.id.requestTypeHeading);
       String labelHeading = "";
       // The heading uses the label unless the key is absent or holds the text "null". Otherwise
       // it uses the type with underscores turned into spaces, so update_payment_mode becomes
       // "update payment mode" before each word is capitalised.
       if(selectedConfig.has("label") && !selectedConfig.getString("label").equalsIgnoreCase("null") && selectedConfig.getString("label") != null){
           labelHeading = selectedConfig.getString("label");
       }else{
           labelHeading = selectedConfig.getString("type").replace("_"," ");
       }
       headerTv.setText(OEDataRow.capitalizeEveryWord(labelHeading));
       Button cancelBtn = popupView.findViewById(R.id.btnCancel);
       // One-element arrays let the anonymous listeners below record choices that the submit
       // handler reads later. Ids stay null or 0 and texts stay empty until a picker or field
       // reports a value.
       final JSONObject[] selectedRequest = {selectedConfig};
       // createRequest and errorMessage are reset or overwritten by each submit click.
       // createRequest false means errorMessage is shown instead of saving.
       final boolean[] createRequest = {true};
       final String[] errorMessage = {"Something went wrong. Please contact support team."};
       final String[] selectedRequestType = {""};
       final String[] selectedRequestTypeLabel = {""};
       final JSONObject[] selectedRequestConfig = {selectedConfig};
       // Coordinates stay null until the location picker returns a position. The location request
       // types treat null as "no location chosen".
       final Double[] lat = {null};
       final Double[] longi = {null};
       final AddressSD[] fetchedAddress = {null};
       final String[] beatID = {null};
       final String[] programTypeID = {null};
       final String[] parentID = {null};
       final String[] userID = {null};
       final String[] classType = {null};
       final String[] retailerType = {null};
       final String[] othersValue = {null};
       final String[] assetName = {null};
       // An id of 0 means nothing has been picked, because position 0 of the asset and outlet
       // lists is a placeholder with id 0.
       final int[] assetID = {0};
       final String[] toOutletName = {null};
       final int[] toOutletID = {0};
       // returnType and replaceType hold spinner positions: 0 means no change, 1 means enable and
       // 2 means disable.
       final int[] returnType = {0};
       final int[] replaceType = {0};
       final int[] newClassTypeID = {0};
       final String[] newBeatName = {null};
       final String[] newProgTypeName = {null};
       final String[] newParentName = {null};
       final String[] newUserName = {null};
       final String[] newRetailerTypeName = {null};
       final String[] emailValue = {""};
       final String[] contactNameValue = {""};
       final String[] phoneValue = {""};
       final String[] mobileValue = {""};
       final String[] retailerNameValue = {""};
       final String[] chosenAddressState = {null};
       final String[] chosenAddressCountry = {null};
       final String[] chosenAddressArea = {null};
       final String[] chosenAddressZone = {null};
       final String[] chosenAddressCity = {null};
       final String[] chosenAddressPincode = {null};

       // Cancel also clears the dimming that is applied to the main frame when the popup opens.
       cancelBtn.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               popupWindow.dismiss();
               new AppScope(context).main().mainframe.getForeground().setAlpha(0);
           }
       });
       final EditText creditLimit = popupView.findViewById(R.id.creditLimit);
       EditText comments = popupView.findViewById(R.id.comments);
       Button createPriceList = popupView.findViewById(R.id.createPriceList);
       EditText pricelistName = popupView.findViewById(R.id.pricelistName);
       EditText oldLimit = popupView.findViewById(R.id.oldCreditLimit);
       EditText emailIDField = popupView.findViewById(R.id.emailID);
       TextView emailLabelField = popupView.findViewById(R.id.emailLabel);
       EditText contactNumberField = popupView.findViewById(R.id.contactNumber);
       EditText mobileNumberField = popupView.findViewById(R.id.mobileNumber);
       TextView contactLabelField = popupView.findViewById(R.id.contactNumberLabel);
       TextView mobileLabelField = popupView.findViewById(R.id.mobileNumberLabel);
       EditText contactNameField = popupView.findViewById(R.id.contactName);
       TextView contactNameLabelField = popupView.findViewById(R.id.contactNameLabel);
       EditText outletNameField = popupView.findViewById(R.id.outletName);
       TextView outletNameLabelField = popupView.findViewById(R.id.outletNameLabel);
       EditText gstIDField = popupView.findViewById(R.id.gstID);
       EditText panIDField = popupView.findViewById(R.id.panNumber);
       TextView taxLabelField = popupView.findViewById(R.id.taxLabel);
       TextView panLabelField = popupView.findViewById(R.id.panLabel);
       EditText taxCodeField = popupView.findViewById(R.id.taxCode);
       EditText othersValueField = popupView.findViewById(R.id.othersValue);
       ModifiedSearchableSpinner returnSpinner = popupView.findViewById(R.id.returnSpinner);
       ModifiedSearchableSpinner replaceSpinner = popupView.findViewById(R.id.replaceSpinner);
       TextView replaceLabelField = popupView.findViewById(R.id.replaceTv);
       TextView returnLabelField = popupView.findViewById(R.id.returnTv);
       TextView takePhotoTv = popupView.findViewById(R.id.take_photo);
       TextView einvoiceLabelField = popupView.findViewById(R.id.einvoiceText);

       // Alias of the popup window that the submit handler dismisses.
       final PopupWindow finalPopupWindow = popupWindow;
       ImageView selfie_image = popupView.findViewById(R.id.selfie_image);
       LinearLayout take_photo_lyt = popupView.findViewById(R.id.take_photo_lyt);
       LinearLayout taxExemption = popupView.findViewById(R.id.tax_exemption);
       RadioGroup taxExemptionRadioGroup = popupView.findViewById(R.id.tax_exemption_radio_group);
       RadioButton yes = popupView.findViewById(R.id.yes);
       RadioButton no = popupView.findViewById(R.id.no);
       LinearLayout verticalMappingParent = popupView.findViewById(R.id.verticalMappingParentLayout);
       RecyclerView verticalsList = popupView.findViewById(R.id.verticals_list);
       TextView noVerticals = popupView.findViewById(R.id.noVerticalsMapped);
       LinearLayout paymentModeParent = popupView.findViewById(R.id.payment_mode_layout);
       LinearLayout creditParentLayout = popupView.findViewById(R.id.creditParentLayout);
       LinearLayout creditLimitLayout = popupView.findViewById(R.id.creditLimitLayout);
       LinearLayout creditDaysLayout = popupView.findViewById(R.id.creditDaysLayout);
       CheckBox enableCreditDays = popupView.findViewById(R.id.enableCreditDays);
       LinearLayout updateChainLayout = popupView.findViewById(R.id.updateChainLayout);
       LinearLayout updateUserMappingParent = popupView.findViewById(R.id.updateUserMapping);
       TextView existingDaysField = popupView.findViewById(R.id.existingCreditDays);
       TextView paymentModeLabel = popupView.findViewById(R.id.paymentModeTitle);
       EditText newCreditDays = popupView.findViewById(R.id.newCreditDays);
       TextView existingLimitField = popupView.findViewById(R.id.existingCreditLimit);
       EditText newCreditLimit = popupView.findViewById(R.id.newCreditLimit);
       ModifiedSearchableSpinner paymentModeSpinner = popupView.findViewById(R.id.paymentModeSpinner);
       ModifiedSearchableSpinner transferAssetSpinner = popupView.findViewById(R.id.assetSpinner);
       ModifiedSearchableSpinner transferToOutletSpinner = popupView.findViewById(R.id.toOutletSpinner);
       LinearLayout assetTransferParent = popupView.findViewById(R.id.assetTransferLayout);
       TextView currentOutletField = popupView.findViewById(R.id.currentOutletName);

       JSONObject finalSelectedConfig = selectedConfig;

      // The main activity has one response listener. Opening this popup replaces whatever listener
      // was set before, so camera and crop results now land here.
      MainActivity mainActivity = new AppScope(context).main();
        takePhotoTv.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                // Launches the camera. Its result comes back through the response listener below
                // with request code 1 and is read from temp.jpg.
                FileHelper.selfieCaptureIntent(context);
            }
        });
        mainActivity.setResponseListener(new ResponseListener() {
            @Override
            public void ResultResponse(int requestCode, int resultCode, Intent data) throws IOException {
                // A result other than RESULT_OK shows a toast and leaves the current image
                // unchanged.
                if (resultCode == Activity.RESULT_OK) {
                    // A picked gallery image and a captured camera image both go through the crop
                    // step before they are accepted.
                    if (requestCode == Crop.REQUEST_PICK) {
                        Uri uri = data.getData();
                        CameraHelper.beginCrop(context, uri, 2);
                    } else if (requestCode == 1) {
                        File path = FileHelper.getLocalFile(context, "temp.jpg");
                        if (path.exists()) {
                            CameraHelper.beginCrop(context, Uri.fromFile(path), 2);
                        } else {
                            Toast.makeText(context, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                        }
                    } else if (requestCode == UCrop.REQUEST_CROP) {
                        // A non-null bitmap replaces the photo prompt with a preview and becomes
                        // the image that createRequestRecord will upload.
                        Bitmap bitmap = CameraHelper.handleCrop(data, 360);
                        if (bitmap != null) {
                            selfie_image.setVisibility(View.VISIBLE);
                            take_photo_lyt.setVisibility(View.GONE);
                            selfie_image.setImageBitmap(bitmap);
                            attachedimage = bitmap;
                            // The stored copy gets a unique name of the form pc_ followed by the
                            // current epoch milliseconds and .jpg.
                            String filename = "pc_" + new Date().getTime() + ".jpg";
                            FileHelper.StoreImage(context, bitmap, filename);
                            local_file_path = filename;
                        } else {
                            Toast.makeText(context, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                        }
                    } else if (requestCode == 404) {
                        Toast.makeText(context, "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, "Invalid Response recieved . . . ", Toast.LENGTH_SHORT).show();
                }
            }
        });



       // The pricelist button does not create a request row. It copies the name, comments, chosen
       // pricelist and request type into args and opens the pricelist product screen, dismissing
       // this popup.
       createPriceList.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                try{
                    if(selectedRequestType[0].equalsIgnoreCase("new_pricelist")){
                        // A new pricelist needs a non-empty name. An edited one needs a recorded
                        // selection above 0, so the "No Pricelist selected" entry with id 0 is
                        // rejected.
                        if(pricelistName.getText().toString().equals("")){
                            Toast.makeText(context, "Enter a valid Pricelist name", Toast.LENGTH_SHORT).show();
                        }else{
                            args.putString("new_pricelist_name",pricelistName.getText().toString());
                            args.putString("request_comments",comments.getText().toString());
                            args.putInt("selected_pricelist_id",args.getInt("newPriceListID"));
                            args.putString("request_type","new_pricelist");
                            showPricelistCreatePopup(context,args);
                            popupWindow.dismiss();
                        }
                    }else if(selectedRequestType[0].equalsIgnoreCase("edit_pricelist")){
                        if(args.containsKey("newPriceListID") && args.getInt("newPriceListID") <= 0){
                            Toast.makeText(context, "Select a Pricelist", Toast.LENGTH_SHORT).show();
                        }else{
                            args.putString("new_pricelist_name",pricelistName.getText().toString());
                            args.putString("request_comments",comments.getText().toString());
                            args.putInt("selected_pricelist_id",args.getInt("newPriceListID"));
                            args.putString("request_type","edit_pricelist");
                            showPricelistCreatePopup(context,args);
                            popupWindow.dismiss();
                        }
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
              }
          });
       /*Location Picker*/
       EditText updateLocationPicker = popupView.findViewById(R.id.updateLocationPicker);
       // The location text is read-only. Only the picker callback fills it, with an address or
       // with trimmed coordinates.
       updateLocationPicker.setEnabled(false);
       ImageView locationPickerButton = popupView.findViewById(R.id.locationPicker);
       EditText txt_street = popupView.findViewById(R.id.street1Address);
       EditText txt_street2 = popupView.findViewById(R.id.street2Address);
       EditText txt_zipcode = popupView.findViewById(R.id.pincode);
       // City and pincode are hidden and disabled, but the geocoding callback still writes into
       // them.
       txt_zipcode.setEnabled(false);
       txt_zipcode.setVisibility(View.GONE);
       EditText txt_city = popupView.findViewById(R.id.city);
       txt_city.setEnabled(false);
       txt_city.setVisibility(View.GONE);
       LinearLayout addressLayout = popupView.findViewById(R.id.address_lyt);
       LinearLayout contactLayout = popupView.findViewById(R.id.contact_lyt);
       LinearLayout taxLayout = popupView.findViewById(R.id.tax_lyt);
       LinearLayout panlLayout = popupView.findViewById(R.id.pan_lyt);
       LinearLayout classificationLayout = popupView.findViewById(R.id.classification_lyt);
       LinearLayout allowedActionsLayout = popupView.findViewById(R.id.allowedActionsLayout);
       LinearLayout addressTypeLayout = popupView.findViewById(R.id.addressTypeLayout);

        ModifiedSearchableSpinner priceListSpinner = popupView.findViewById(R.id.priceListSpinner);
       ModifiedSearchableSpinner beatSpinner = popupView.findViewById(R.id.beatSpinner);
       ModifiedSearchableSpinner addressTypeSpinner = popupView.findViewById(R.id.addressTypeSpinner);
       ModifiedSearchableSpinner retailerTypeSpinner = popupView.findViewById(R.id.outletTypeSpinner);
       ModifiedSearchableSpinner classTypeSpinner = popupView.findViewById(R.id.classType);
       ModifiedSearchableSpinner parentTypeSpinner = popupView.findViewById(R.id.programTypeSpinner);
       ModifiedSearchableSpinner parentOutletSpinner = popupView.findViewById(R.id.parentOutletSpinner);
       ModifiedSearchableSpinner updateUserMappingSpinner = popupView.findViewById(R.id.userSelectionSpinner);
       TextView currentParentOutlet = popupView.findViewById(R.id.currentParentOutlet);
       TextView currentUserTV = popupView.findViewById(R.id.currentUser);
       TextView retailerTypeField = popupView.findViewById(R.id.retailerType);
       LinearLayout retailerTypeParent = popupView.findViewById(R.id.retailerTypeLayout);
       ModifiedSearchableSpinner othersValueSpinner = popupView.findViewById(R.id.othersSpinner);

        // Payment modes are Cash with id 0 and Credit with id 1. The update_payment_mode listener
        // matches on the text "cash", not on the id.
        List<SpinnerObject> paymentModeList = new ArrayList<>();
        paymentModeList.add(new SpinnerObject(0,"Cash"));
        paymentModeList.add(new SpinnerObject(1,"Credit"));
        paymentModeSpinner.setAdapter(new ArrayAdapter<>(context, R.layout.spinner_item_newui, paymentModeList));

       // Each branch of this chain fills the pickers for one request type only. Visibility is
       // decided afterwards by the switch on the type, so data is never loaded for a section that
       // stays hidden.
       JSONObject selectedObject = selectedRequest[0];
       // Lists active pricelists of p_type S with id above 1, after a placeholder with id 0. If
       // the query fails, only the placeholder is offered.
       if (selectedObject.has("type") && selectedObject.getString("type").equalsIgnoreCase("new_pricelist")) {
           List<SpinnerObject> pricelistNames = new ArrayList<>();
           try {
           List<OEDataRow> pricelists = new PricelistDB(context).selectRaw("p_type = 'S' and active = 'true' and id > 1");
               pricelistNames.add(new SpinnerObject(0,"No Pricelist selected"));
           for (OEDataRow pricelist : pricelists) {
               if (pricelist.hasField("id") && pricelist.hasField("name")) {
                   Integer id = pricelist.getInt("id");
                   String value = pricelist.getString("name");
                   pricelistNames.add(new SpinnerObject(id, value));
               }
           }
       }catch (Exception ex){
               ex.printStackTrace();
           }
           priceListSpinner.setAdapter(new ArrayAdapter<>(context, R.layout.spinner_item_newui, pricelistNames));
           // The selection is written into args rather than a local holder. The pricelist button
           // and the pricelist submit branch both read newPriceListID and newPriceListName from
           // args.
           priceListSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
               @Override
               public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                   args.putInt("newPriceListID",(Integer) pricelistNames.get(position).getId());
                   args.putString("newPriceListName",pricelistNames.get(position).getValue());
               }
               @Override
               public void onNothingSelected(AdapterView<?> parent) {

               }
           });
       }else if(selectedObject.has("type") && selectedObject.getString("type").equalsIgnoreCase("edit_pricelist")){
           // The same pricelist list as for a new pricelist, used here to choose which existing
           // one to edit.
           List<SpinnerObject> pricelistNames = new ArrayList<>();
           try {
               List<OEDataRow> pricelists = new PricelistDB(context).selectRaw("p_type = 'S' and active = 'true' and id > 1");
               pricelistNames.add(new SpinnerObject(0,"No Pricelist selected"));
               for (OEDataRow pricelist : pricelists) {
                   if (pricelist.hasField("id") && pricelist.hasField("name")) {
                       Integer id = pricelist.getInt("id");
                       String value = pricelist.getString("name");
                       pricelistNames.add(new SpinnerObject(id, value));
                   }
               }
           }catch (Exception ex){
               ex.printStackTrace();
           }
           priceListSpinner.setAdapter(new ArrayAdapter<>(context, R.layout.spinner_item_newui, pricelistNames));
           priceListSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
               @Override
               public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                   args.putInt("newPriceListID",(Integer) pricelistNames.get(position).getId());
                   args.putString("newPriceListName",pricelistNames.get(position).getValue());
               }
               @Override
               public void onNothingSelected(AdapterView<?> parent) {

               }
           });
       }
       else if (selectedObject.has("type") && selectedObject.getString("type").equalsIgnoreCase("update_chain")){
           // Shows the current parent chain name, or NA when the row has no parent_id or the chain
           // is not stored locally. A lookup failure is rethrown and ends building the popup.
           currentParentOutlet.setText("NA");
         if(row.hasField("parent_id")){
             try {
                 OEDataRow chainRow = new ResPartnerChainDB(context).select(row.getM2ORecord("parent_id").getID());
                 if(chainRow != null){
                     currentParentOutlet.setText(chainRow.getString("name"));
                 }
             } catch (Exception e) {
                 throw new RuntimeException(e);
             }
         }
           List<SpinnerObject> resPartnerChainList = new ArrayList<>();
           try {
               String dbCondition = "";
               // Leads of type sale look up sale chains, and other leads look up lead chains.
               // Every other partner type looks up chains of its own type.
               if(partner_type.equalsIgnoreCase("leads")){
                   if(row.hasField("type") && row.getString("type").equalsIgnoreCase("sale")){
                       dbCondition = "active = 'true' and partner_type = 'sale'";
                   }else{
                       dbCondition = "active = 'true' and partner_type = 'leads'";
                   }
               }else{
                   dbCondition = "active = 'true' and partner_type = '"+partner_type+"'";
               }
               // Chains of the outlet's own retailer type and untyped chains are both offered. For
               // a row with retailer_type 5 the filter adds "(retailer_type = 5 or retailer_type =
               // 0 or retailer_type is null)".
               if (row.hasField("retailer_type")) {
                   dbCondition += " and (retailer_type = " + row.getM2ORecord("retailer_type").getID() + " or retailer_type = 0 or retailer_type is null)";
               }else{
                   dbCondition += " and (retailer_type = 0 or retailer_type is null)";
               }
               List<OEDataRow> ResPartnerChainList = new ResPartnerChainDB(context).selectRaw(dbCondition);
               // Position 0 has id 0. The update_chain submit rejects a parentID of "0", so a
               // parent must actually be picked.
               resPartnerChainList.add(new SpinnerObject(0,"Select Parent Outlet."));
               for (OEDataRow resPartnerChain : ResPartnerChainList) {
                   if (resPartnerChain.hasField("id") && resPartnerChain.hasField("name")) {
                       Integer id = resPartnerChain.getInt("id");
                       String value = resPartnerChain.getString("name");
                       resPartnerChainList.add(new SpinnerObject(id, value));
                   }
               }
           } catch (Exception ex) {
               ex.printStackTrace();
           }
           parentOutletSpinner.setAdapter(new ArrayAdapter<>(context, R.layout.spinner_item_newui, resPartnerChainList));
           parentOutletSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
               @Override
               public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                   // The id is stored as a string, so the submit check compares it with "0".
                   parentID[0] = resPartnerChainList.get(position).getId().toString();
                   newParentName[0] = resPartnerChainList.get(position).getValue().toString();
               }
               @Override
               public void onNothingSelected(AdapterView<?> parent) {

               }
           });
       }
       else if (selectedObject.has("type") && selectedObject.getString("type").equalsIgnoreCase("reassign_lead")){

           // Shows the lead's current owner and remembers that owner's id, so the owner is not
           // offered again as a new owner.
           currentUserTV.setText("NA");
           int currentUserID = 0;
           if(row.hasField("user_id")){
               try {
                   OEDataRow user = new ResUsersDB(context).select(row.getM2ORecord("user_id").getID());
                   if(user != null){
                       currentUserTV.setText(user.getString("user_name"));
                       currentUserID = user.getInt("id");
                   }
               } catch (Exception e) {
                   throw new RuntimeException(e);
               }
           }
           List<SpinnerObject> userList = new ArrayList<>();
           userList.add(new SpinnerObject(0,"Select User"));
           int finalCurrentUserID = currentUserID;
           try {

                   // Only active team members with an id and a user name are listed, after a
                   // placeholder with id 0.
                   List<OEDataRow> users = new SalesTeamDB(context).getMyTeamMembers();
                   for (OEDataRow user : users) {
                       if (user.hasField("active") && user.getBoolean("active") && user.hasField("id") && user.hasField("user_name") && user.getInt("id") != finalCurrentUserID) {
                           Integer id = user.getInt("id");
                           String value = user.getString("user_name");
                           userList.add(new SpinnerObject(id, value));
                       }
                   }
               } catch(Exception ex){
                   ex.printStackTrace();
           }
           updateUserMappingSpinner.setAdapter(new ArrayAdapter<>(context, R.layout.spinner_item_newui, userList));
           updateUserMappingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
               @Override
               public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                   userID[0] = userList.get(position).getId().toString();
                   newUserName[0] = userList.get(position).getValue().toString();
               }
               @Override
               public void onNothingSelected(AdapterView<?> parent) {

               }
           });
       }
       else if (selectedObject.has("type") && selectedObject.getString("type").equalsIgnoreCase("add_additional_address")){
           // Each action entry with a shipping or a billing key adds that address type, using the
           // entry's index as id. The submit handler reads the chosen label text, not the id.
           List<SpinnerObject> addTypeList = new ArrayList<>();
           try {
               if(selectedObject.has("actions") && selectedObject.getJSONArray("actions").length() > 0){
                   JSONArray jsonActions = selectedObject.getJSONArray("actions");
                   for(int i = 0; i<jsonActions.length();i++){
                       JSONObject jsonObject = jsonActions.getJSONObject(i);
                       if(jsonObject.has("shipping")){
                           addTypeList.add(new SpinnerObject(i,"Shipping Address"));
                       }
                       if(jsonObject.has("billing")){
                           addTypeList.add(new SpinnerObject(i,"Billing Address"));
                       }
                   }
               }else{
                   // With no configured actions only a placeholder is offered. Its label matches
                   // neither address type, so add_type is left out of the request.
                   addTypeList.add(new SpinnerObject(0,"Select Address Type."));
               }
               addressTypeSpinner.setAdapter(new ArrayAdapter<>(context, R.layout.spinner_item_newui, addTypeList));
           } catch (Exception ex) {
               ex.printStackTrace();
           }
       }
       else if (selectedObject.has("type") && selectedObject.getString("type").equalsIgnoreCase("pricelist")){
           List<SpinnerObject> pricelistNames = new ArrayList<>();
           try {
               List<OEDataRow> pricelists = new PricelistDB(context).selectRaw("p_type = 'S' and active = 'true' and id > 1");
               pricelistNames.add(new SpinnerObject(0,"No Pricelist selected"));
               for (OEDataRow pricelist : pricelists) {
                   if (pricelist.hasField("id") && pricelist.hasField("name")) {
                       Integer id = pricelist.getInt("id");
                       String value = pricelist.getString("name");
                       pricelistNames.add(new SpinnerObject(id, value));
                   }
               }
           }catch (Exception ex){
               ex.printStackTrace();
           }
           priceListSpinner.setAdapter(new ArrayAdapter<>(context, R.layout.spinner_item_newui, pricelistNames));
           priceListSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
               @Override
               public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                   args.putInt("newPriceListID",(Integer) pricelistNames.get(position).getId());
                   args.putString("newPriceListName",pricelistNames.get(position).getValue());
               }
               @Override
               public void onNothingSelected(AdapterView<?> parent) {

               }
           });
       }
       else if (selectedObject.has("type") && selectedObject.getString("type").equalsIgnoreCase("change_beat")){
           // The first beat entry has id 0 and shows the configured label, or a prompt. The submit
           // handler rejects id 0, so that entry only serves as a header.
           List<SpinnerObject> beatListName = new ArrayList<>();
           try {
                   if(selectedObject.has("actions") && selectedObject.getJSONArray("actions").length() > 0){
                       JSONObject actionData = selectedObject.getJSONArray("actions").getJSONObject(0);
                       if(actionData.has("beat") && !actionData.getString("beat").equalsIgnoreCase("null")){
                           beatListName.add(new SpinnerObject(0,actionData.getString("beat")));
                       }else{
                           beatListName.add(new SpinnerObject(0,"Select Beat."));
                       }
                   }else{
                       beatListName.add(new SpinnerObject(0,"Select Beat."));
                   }
                   // Lists every beat except the one in args' beatplanid, joined with its
                   // salesman's user name. Cursor columns are read by position: 0 is id, 1 is
                   // name, 2 is retailer_count and 3 is user_name.
                   String strBeatPlan = "SELECT bp.id,bp.name,bp.retailer_count,ru.user_name from beat_plan bp    left join res_users ru on ru.id=bp.salesman_id   where bp.id != "+args.getInt("beatplanid");
                   Cursor c =  new BeatPlanDB(context).RawQuery(strBeatPlan);
                   try {
                   if(c.moveToFirst()){
                       do{
                           // A beat North with 12 retailers owned by salesman Ravi is listed as
                           // "Beat : North (12)" with "Salesman : Ravi" on the next line. Rows
                           // with id 0 or below are skipped.
                           if(c.getInt(0) > 0){
                               String fcontent ="Beat : "+c.getString(1)+ " ("+c.getInt(2)+") \nSalesman : "+c.getString(3);
                               beatListName.add(new SpinnerObject(c.getInt(0),fcontent));
                           }
                       }while (c.moveToNext());
                   }
                   } finally {
                       c.close();
                   }
           } catch (Exception ex) {
               ex.printStackTrace();
           }
           beatSpinner.setAdapter(new ArrayAdapter<>(context, R.layout.spinner_item_newui, beatListName));
           beatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
               @Override
               public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                   beatID[0] = beatListName.get(position).getId().toString();
                   newBeatName[0] = beatListName.get(position).getValue();
               }
               @Override
               public void onNothingSelected(AdapterView<?> parent) {

               }
           });
       }
       else if (selectedObject.has("type") && selectedObject.getString("type").equalsIgnoreCase("classification")){
           // Builds two lists for classification: outlet types, and class letters or names. Each
           // configured action adds a header with id 0, shown first, using its label or a prompt.
           List<SpinnerObject> classTypeList = new ArrayList<>();
           List<SpinnerObject> outletTypeList = new ArrayList<>();
           try {
                   // Outlet types come from active partner types in the fmcg category and keep
                   // their database ids. Those ids become the retailerType value compared with "0"
                   // at submit.
                   List<OEDataRow> retailerTypeList = new PartnerTypeDB(context).selectRaw("active = 'true' and category = 'fmcg'");
                   if(selectedObject.has("actions") && selectedObject.getJSONArray("actions").length() > 0){

                       for(int i = 0;i<selectedObject.getJSONArray("actions").length();i++){
                           JSONObject newObj = selectedObject.getJSONArray("actions").getJSONObject(i);
                           if(newObj.has("outlet_type")){
                               if(!newObj.getString("outlet_type").equalsIgnoreCase("null")){
                                   outletTypeList.add(new SpinnerObject(0,newObj.getString("outlet_type")));
                               }else{
                                   outletTypeList.add(new SpinnerObject(0,"Select Outlet Type."));
                               }
                           }else if(newObj.has("class_type")){
                               if(!newObj.getString("class_type").equalsIgnoreCase("null")){
                                   classTypeList.add(new SpinnerObject(0,newObj.getString("class_type")));
                               }else{
                                   classTypeList.add(new SpinnerObject(0,"Select Class Type."));
                               }
                           }
                       }
                   }else{
                       outletTypeList.add(new SpinnerObject(0,"Select Outlet Type."));
                       classTypeList.add(new SpinnerObject(0,"Select Class Type."));
                   }

                   for (OEDataRow resPartnerRetailerType : retailerTypeList) {
                       if (resPartnerRetailerType.hasField("id") && resPartnerRetailerType.hasField("name")) {
                           Integer id = resPartnerRetailerType.getInt("id");
                           String value = resPartnerRetailerType.getString("name");
                           outletTypeList.add(new SpinnerObject(id, value));
                       }
                   }
           } catch (Exception ex) {
               ex.printStackTrace();
           }
           retailerTypeSpinner.setAdapter(new ArrayAdapter<>(context, R.layout.spinner_item_newui, outletTypeList));
           retailerTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
               @Override
               public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                   retailerType[0] = outletTypeList.get(position).getId().toString();
                   newRetailerTypeName[0] = outletTypeList.get(position).getValue();
               }
               @Override
               public void onNothingSelected(AdapterView<?> parent) {

               }
           });
         try{
             // The class names come from the first application row's config_json "class" array,
             // with ids starting at 1. For ["Gold","Silver"] the entries are Gold with id 1 and
             // Silver with id 2. Any failure, including having no application row, is caught and
             // leaves only the header entries.
             OEDataRow oeDataRow = new ApplicationDB(context).select().get(0);
             boolean hasNewConfig = false;
             if(oeDataRow.hasField("config_json")){
                 JSONObject config_json = oeDataRow.getJSON("config_json");
                 if(config_json.has("class")){
                     JSONArray class_array = config_json.getJSONArray("class");
                     if(class_array.length() > 0){
                         hasNewConfig = true;
                         for(int i=0; i<class_array.length();i++){
                             classTypeList.add(new SpinnerObject(i + 1,class_array.getString(i)));
                         }
                     }
                 }
             }
             // Without a configured class array, the letters A to D are offered with ids 1 to 4.
             if(!hasNewConfig){
                 classTypeList.add(new SpinnerObject(1,"A"));
                 classTypeList.add(new SpinnerObject(2,"B"));
                 classTypeList.add(new SpinnerObject(3,"C"));
                 classTypeList.add(new SpinnerObject(4,"D"));
             }
         }catch (Exception ex){
             ex.printStackTrace();
         }
           classTypeSpinner.setAdapter(new ArrayAdapter<>(context, R.layout.spinner_item_newui, classTypeList));
           classTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
               @Override
               public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                   // The class is stored by its text for the request payload and by its id for the
                   // "was anything chosen" test. A header entry gives id 0, which counts as no
                   // class chosen.
                   classType[0] = classTypeList.get(position).getValue().toString();
                   newClassTypeID[0] = Integer.parseInt(classTypeList.get(position).getId()+"");
               }
               @Override
               public void onNothingSelected(AdapterView<?> parent) {

               }
           });
       }
       else if (selectedObject.has("type") && selectedObject.getString("type").equalsIgnoreCase("program_type")){
           // Program types are all active rows of the program type table, after an id-0 header
           // that shows the configured label or a prompt.
           List<SpinnerObject> progTypeList = new ArrayList<>();
           try {
                   List<OEDataRow> progTypeRaw = new ProgramTypeDB(context).selectRaw("active = 'true'");
                   if(selectedObject.has("actions") && selectedObject.getJSONArray("actions").length() > 0){
                       if(selectedObject.getJSONArray("actions").getJSONObject(0).has("program_type") && !selectedObject.getJSONArray("actions").getJSONObject(0).getString("program_type").equalsIgnoreCase("null")){
                           progTypeList.add(new SpinnerObject(0,selectedObject.getJSONArray("actions").getJSONObject(0).getString("program_type")));
                       }else{
                           progTypeList.add(new SpinnerObject(0,"Select Program Type."));
                       }
                   }else{
                       progTypeList.add(new SpinnerObject(0,"Select Program Type."));
                   }

                   for (OEDataRow resPartnerRetailerType : progTypeRaw) {
                       if (resPartnerRetailerType.hasField("id") && resPartnerRetailerType.hasField("name")) {
                           Integer id = resPartnerRetailerType.getInt("id");
                           String value = resPartnerRetailerType.getString("name");
                           progTypeList.add(new SpinnerObject(id, value));
                       }
                   }
           } catch (Exception ex) {
               ex.printStackTrace();
           }
           parentTypeSpinner.setAdapter(new ArrayAdapter<>(context, R.layout.spinner_item_newui, progTypeList));
           parentTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
               @Override
               public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                   // The id is kept as a string. The program_type submit rejects "0", which is the
                   // header entry.
                   programTypeID[0] = progTypeList.get(position).getId().toString();
                   newProgTypeName[0] = progTypeList.get(position).getValue();
               }
               @Override
               public void onNothingSelected(AdapterView<?> parent) {

               }
           });
       }

       // Shows the outlet's current retailer type name. The section is hidden again a few steps
       // later and revealed only for program_type. A lookup failure is rethrown and stops building
       // the popup.
       if(row.hasField("retailer_type")){
           try {
               retailerTypeField.setText(row.getM2ORecord("retailer_type").browse().getString("name"));
           } catch (Exception e) {
               throw new RuntimeException(e);
           }
       }else{
           retailerTypeParent.setVisibility(View.GONE);
       }

       // The request type is fixed by the config passed in, so the type spinner is never shown.
       requestTypeSpinner.setVisibility(View.GONE);
       String requestType = "";
       String requestTypeLabel = "";
       // For the others type a non-empty field_name is used as the label. Otherwise the label is
       // used unless it holds the text "null", and failing that the type is prettified, so
       // change_beat becomes "Change Beat". The others branch of the switch later compares
       // field_name with this label to accept its config.
       if(selectedObject.getString("type").equalsIgnoreCase("others") && selectedObject.has("field_name") && !selectedObject.getString("field_name").equalsIgnoreCase("")){
           requestTypeLabel = selectedObject.getString("field_name");
       } else if (selectedObject.has("label") && !selectedObject.getString("label").equalsIgnoreCase("null")){
           requestTypeLabel = selectedObject.getString("label");
       }else{
           requestTypeLabel = selectedObject.getString("type");
           requestTypeLabel = requestTypeLabel.replace("_"," ");
           requestTypeLabel = OEDataRow.capitalizeEveryWord(requestTypeLabel);
       }
       requestType = selectedObject.getString("type");
       selectedRequestType[0] = requestType;
       selectedRequestTypeLabel[0] = requestTypeLabel;
       selectedRequestConfig[0] = selectedObject;

       // Every optional section is hidden first so that the switch below only has to reveal what
       // one type needs. Comments and submit start visible, and only the default case hides
       // comments again.
       creditLimit.setVisibility(View.GONE);
       createPriceList.setVisibility(View.GONE);
       pricelistName.setVisibility(View.GONE);
       oldLimit.setVisibility(View.GONE);
       locationPickerButton.setVisibility(View.GONE);
       updateLocationPicker.setVisibility(View.GONE);
       taxExemption.setVisibility(View.GONE);
       addressLayout.setVisibility(View.GONE);
       priceListSpinner.setVisibility(View.GONE);
       paymentModeParent.setVisibility(View.GONE);
       contactLayout.setVisibility(View.GONE);
       taxLayout.setVisibility(View.GONE);
       panlLayout.setVisibility(View.GONE);
       beatSpinner.setVisibility(View.GONE);
       classificationLayout.setVisibility(View.GONE);
       allowedActionsLayout.setVisibility(View.GONE);
       addressTypeLayout.setVisibility(View.GONE);
       parentTypeSpinner.setVisibility(View.GONE);
       retailerTypeParent.setVisibility(View.GONE);
       comments.setVisibility(View.VISIBLE);
       btnSubmit.setVisibility(View.VISIBLE);
       othersValueSpinner.setVisibility(View.GONE);
       othersValueField.setVisibility(View.GONE);
       einvoiceLabelField.setVisibility(View.GONE);
       verticalMappingParent.setVisibility(View.GONE);
       updateChainLayout.setVisibility(View.GONE);
       updateUserMappingParent.setVisibility(View.GONE);
       assetTransferParent.setVisibility(View.GONE);

       // Any earlier photo is always discarded, because the image fields are static. The photo
       // prompt appears only for allow_image or image_mandatory. A JSON read failure is rethrown.
       if(selectedRequestConfig[0].has("image_config")){
           try {
               String image_config = selectedRequestConfig[0].getString("image_config");
               if(image_config.equalsIgnoreCase("allow_image") || image_config.equalsIgnoreCase("image_mandatory")){
                   take_photo_lyt.setVisibility(View.VISIBLE);
                   selfie_image.setVisibility(View.GONE);
                   attachedimage = null;
                   local_file_path = null;
               }else{
                   take_photo_lyt.setVisibility(View.GONE);
                   selfie_image.setVisibility(View.GONE);
                   attachedimage = null;
                   local_file_path = null;
               }
           } catch (JSONException e) {
               throw new RuntimeException(e);
           }
       }else{
           take_photo_lyt.setVisibility(View.GONE);
           selfie_image.setVisibility(View.GONE);
           attachedimage = null;
           local_file_path = null;
       }

       // The watchers copy each field's text into a holder. An empty holder means "not edited",
       // and the contact_details and add_additional_address submits use that to decide which
       // values to send.
       emailIDField.addTextChangedListener(new TextWatcher() {
           @Override
           public void beforeTextChanged(CharSequence s, int start, int count, int after) {

           }

           @Override
           public void onTextChanged(CharSequence s, int start, int before, int count) {
               emailValue[0] = s.toString();
           }

           @Override
           public void afterTextChanged(Editable s) {

           }
       });
       contactNumberField.addTextChangedListener(new TextWatcher() {
           @Override
           public void beforeTextChanged(CharSequence s, int start, int count, int after) {

           }

           @Override
           public void onTextChanged(CharSequence s, int start, int before, int count) {
               phoneValue[0] = s.toString();
           }

           @Override
           public void afterTextChanged(Editable s) {

           }
       });
       mobileNumberField.addTextChangedListener(new TextWatcher() {
           @Override
           public void beforeTextChanged(CharSequence s, int start, int count, int after) {

           }

           @Override
           public void onTextChanged(CharSequence s, int start, int before, int count) {
               mobileValue[0] = s.toString();
           }

           @Override
           public void afterTextChanged(Editable s) {

           }
       });
       contactNameField.addTextChangedListener(new TextWatcher() {
           @Override
           public void beforeTextChanged(CharSequence s, int start, int count, int after) {

           }

           @Override
           public void onTextChanged(CharSequence s, int start, int before, int count) {
           contactNameValue[0] = s.toString();
           }

           @Override
           public void afterTextChanged(Editable s) {

           }
       });
       // Reveals the sections for the chosen type and pre-fills them from row or the config's
       // actions. Types without a case fall to the default, which hides everything except submit.
       switch (selectedRequestType[0]) {
           // Every field starts hidden. Each action entry reveals one field and relabels it when
           // its value is not the text "null". Because the checks form an else-if chain, an entry
           // holding both email and phone only reveals email.
           case "contact_details":
               contactLayout.setVisibility(View.VISIBLE);
               JSONObject jsonObject = finalSelectedConfig;
               try {
                   JSONArray jsonArray = jsonObject.getJSONArray("actions");
                   emailIDField.setVisibility(View.GONE);
                   emailLabelField.setVisibility(View.GONE);
                   contactNameField.setVisibility(View.GONE);
                   contactNameLabelField.setVisibility(View.GONE);
                   contactNumberField.setVisibility(View.GONE);
                   contactLabelField.setVisibility(View.GONE);
                   mobileNumberField.setVisibility(View.GONE);
                   mobileLabelField.setVisibility(View.GONE);
                   outletNameField.setVisibility(View.GONE);
                   outletNameLabelField.setVisibility(View.GONE);
                   for(int i = 0;i<jsonArray.length();i++){
                     JSONObject newObj = jsonArray.getJSONObject(i);
                     if(newObj.has("email")){
                         emailIDField.setVisibility(View.VISIBLE);
                         emailLabelField.setVisibility(View.VISIBLE);
                       if(!newObj.getString("email").equals("null")){
                         emailLabelField.setText(newObj.getString("email"));
                     }
                     }
                     else if(newObj.has("phone")){
                         contactNumberField.setVisibility(View.VISIBLE);
                         contactLabelField.setVisibility(View.VISIBLE);
                       if(!newObj.getString("phone").equals("null")){
                         contactLabelField.setText(newObj.getString("phone"));
                     }
                     }
                     else if(newObj.has("mobile")){
                         mobileNumberField.setVisibility(View.VISIBLE);
                         mobileLabelField.setVisibility(View.VISIBLE);
                       if(!newObj.getString("mobile").equals("null")){
                        mobileLabelField.setText(newObj.getString("mobile"));
                     }
                     }
                     else if(newObj.has("contact_name")){
                         contactNameField.setVisibility(View.VISIBLE);
                         contactNameLabelField.setVisibility(View.VISIBLE);
                       if(!newObj.getString("contact_name").equals("null")){
                     contactNameLabelField.setText(newObj.getString("contact_name"));
                     }
                     }
                     else if(newObj.has("outlet_name")){
                         outletNameField.setVisibility(View.VISIBLE);
                         outletNameLabelField.setVisibility(View.VISIBLE);
                       if(!newObj.getString("outlet_name").equals("null")){
                        outletNameLabelField.setText(newObj.getString("outlet_name"));
                     }
                     // The outlet-name watcher is attached only when that field is configured, so
                     // retailerNameValue stays empty and the outlet name is never sent otherwise.
                     final String[] fRetailerNameHolder = retailerNameValue;
                         outletNameField.addTextChangedListener(new TextWatcher() {
                           @Override
                           public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                           }

                           @Override
                           public void onTextChanged(CharSequence s, int start, int before, int count) {
                           fRetailerNameHolder[0] = s.toString();
                           }

                           @Override
                           public void afterTextChanged(Editable s) {

                           }
                       });
                     }
                 }
               } catch (JSONException e) {
                   e.printStackTrace();
               }
               break;
           // Same per-entry reveal as the contact fields. gst and pan open their own layouts with
           // labels, and tax_code only shows its field. A visible field is later sent even if left
           // blank.
           case "tax_details":
               JSONObject taxDataObject = finalSelectedConfig;
               try {
                   JSONArray taxJson = taxDataObject.getJSONArray("actions");
                   gstIDField.setVisibility(View.GONE);
                   taxLabelField.setVisibility(View.GONE);
                   taxCodeField.setVisibility(View.GONE);
                   panLabelField.setVisibility(View.GONE);
                   panlLayout.setVisibility(View.GONE);
                   panIDField.setVisibility(View.GONE);
                   for(int i = 0;i<taxJson.length();i++){
                     JSONObject newObj = taxJson.getJSONObject(i);
                     if(newObj.has("gst")){
                         taxLayout.setVisibility(View.VISIBLE);
                         gstIDField.setVisibility(View.VISIBLE);
                         taxLabelField.setVisibility(View.VISIBLE);
                       if(!newObj.getString("gst").equalsIgnoreCase("null")){
                     taxLabelField.setText(newObj.getString("gst"));
                     }
                     }else if(newObj.has("pan")){
                         panlLayout.setVisibility(View.VISIBLE);
                         panIDField.setVisibility(View.VISIBLE);
                         panLabelField.setVisibility(View.VISIBLE);
                       if(!newObj.getString("pan").equalsIgnoreCase("null")){
                     panLabelField.setText(newObj.getString("pan"));
                     }
                     }
                     else if(newObj.has("tax_code")){
                         taxCodeField.setVisibility(View.VISIBLE);
                     }
                 }
               } catch (JSONException e) {
                   e.printStackTrace();
               }
               break;
           // Address change: the picker fills the area/zone text, and the street fields can be
           // edited before submit.
           case "location_with_address":
               updateLocationPicker.setVisibility(View.VISIBLE);
               updateLocationPicker.setHint("Area, Zone");
               locationPickerButton.setVisibility(View.VISIBLE);
               addressLayout.setVisibility(View.VISIBLE);
               break;
           // An additional address shows every contact and tax field except outlet name and tax
           // code. At submit all of them become required, in a fixed order.
           case "add_additional_address":
               updateLocationPicker.setVisibility(View.VISIBLE);
               addressTypeLayout.setVisibility(View.VISIBLE);
               updateLocationPicker.setHint("Area, Zone");
               locationPickerButton.setVisibility(View.VISIBLE);
               addressLayout.setVisibility(View.VISIBLE);
               taxCodeField.setVisibility(View.GONE);
               emailIDField.setVisibility(View.VISIBLE);
               emailLabelField.setVisibility(View.VISIBLE);
               contactLayout.setVisibility(View.VISIBLE);
               contactNameField.setVisibility(View.VISIBLE);
               contactNameLabelField.setVisibility(View.VISIBLE);
               contactNumberField.setVisibility(View.VISIBLE);
               contactLabelField.setVisibility(View.VISIBLE);
               mobileNumberField.setVisibility(View.VISIBLE);
               mobileLabelField.setVisibility(View.VISIBLE);
               taxLayout.setVisibility(View.VISIBLE);
               gstIDField.setVisibility(View.VISIBLE);
               taxLabelField.setVisibility(View.VISIBLE);
               panlLayout.setVisibility(View.VISIBLE);
               panIDField.setVisibility(View.VISIBLE);
               panLabelField.setVisibility(View.VISIBLE);
               outletNameField.setVisibility(View.GONE);
               outletNameLabelField.setVisibility(View.GONE);
               break;
           // Hint text comes from the first action entry when it is not the text "null". The
           // current credit limit is pre-filled only when it is above 0, so the user can resubmit
           // it unchanged.
           case "cash_to_credit":
               JSONObject jo = finalSelectedConfig;
               try {
                   JSONArray limits = jo.getJSONArray("actions");
                   if(limits.length() > 0){
                     if(limits.getJSONObject(0).has("cash_to_credit") && !limits.getJSONObject(0).getString("cash_to_credit").equalsIgnoreCase("null")){
                         creditLimit.setHint(limits.getJSONObject(0).getString("cash_to_credit"));
                     }
                 }
                   if(row.hasField("credit_limit")){
                       if(row.getDouble("credit_limit") > 0){
                           creditLimit.setText(row.getString("credit_limit"));
                       }
                   }
               } catch (JSONException e) {
                   e.printStackTrace();
               }
               creditLimit.setVisibility(View.VISIBLE);
               break;
           case "tax_exemption":
               taxExemption.setVisibility(View.VISIBLE);
               break;
           // Lists the outlet's existing supplier mappings. Each row gets supplier and vertical
           // names, "Not Set" with id 0 when a link is missing, a potential taken from config_json
           // (0 when absent), and the mapping's own id as rel_id.
           case "vertical_mapping":
               verticalMappingParent.setVisibility(View.VISIBLE);
               verticalMappingList = new ArrayList<>();
               try {
                   new PartnerTypeDB(context).getVerticalTypes();
                   List<OEDataRow> retVert = new DistributorRetailerRelDB(context).selectRaw("customer_id = " + row.getInt("id"));

                   for (OEDataRow retRow : retVert) {
                       OEDataRow vertRow = new OEDataRow();
                       if (retRow.hasField("supplier_id")) {
                           vertRow.put("supplier_id", retRow.getInt("supplier_id"));
                           OEDataRow supplier = new DistributorDB(context).select(retRow.getInt("supplier_id").intValue());
                           if (supplier != null && supplier.hasField("name")) {
                               vertRow.put("supplier", supplier.getString("name"));
                           }
                       } else {
                           vertRow.put("supplier_id", 0);
                           vertRow.put("supplier", "Not Set");
                       }

                       if (retRow.hasField("bg_id")) {
                           vertRow.put("vertical_id", retRow.getInt("bg_id"));
                           OEDataRow typeRow = new BeatPlanTypeDB(context).select(retRow.getInt("bg_id").intValue());
                           if (typeRow != null && typeRow.hasField("name")) {
                               vertRow.put("vertical", typeRow.getString("name"));
                           }
                       } else {
                           vertRow.put("vertical_id", 0);
                           vertRow.put("vertical", "Not Set");
                       }
                       if (retRow.hasField("config_json")) {
                           String configJSON = retRow.getString("config_json");
                           JSONObject configObj = new JSONObject(configJSON);
                           if (configObj.has("potential")) {
                               vertRow.put("potential", configObj.getInt("potential"));
                           } else {
                               vertRow.put("potential", 0);
                           }
                       } else {
                           vertRow.put("potential", 0);
                       }
                       vertRow.put("rel_id", retRow.getInt("id"));
                       verticalMappingList.add(vertRow);
                   }
                   // The adapter receives the same list object that the submit handler later
                   // reads, so entries changed through the list are seen at submit.
                   PartnerVerticalMapAdapter partnerVerticalMapAdapter = new PartnerVerticalMapAdapter(verticalMappingList, context, false);
                   verticalsList.setAdapter(partnerVerticalMapAdapter);
                   verticalsList.setHasFixedSize(true);
                   verticalsList.setNestedScrollingEnabled(false);
                   partnerVerticalMapAdapter.notifyDataSetChanged();
                   verticalsList.setLayoutManager(new LinearLayoutManager(context));

                   // An empty list, meaning the outlet has no mappings, shows the empty-state text
                   // instead of rows.
                   if (verticalMappingList.size() == 0) {
                       noVerticals.setVisibility(View.VISIBLE);
                   } else {
                       noVerticals.setVisibility(View.GONE);
                   }
               } catch (Exception ex) {
                   ex.printStackTrace();
               }
               break;
           // Offers new mappings with no supplier, id 0 and potential 0. A supplier must be set on
           // a row before it counts at submit.
           case "add_vertical_mapping":
               verticalMappingParent.setVisibility(View.VISIBLE);
               verticalMappingList = new ArrayList<>();
               try {
                   List<OEDataRow> allVerticals = new PartnerTypeDB(context).getVerticalTypes();
                   List<OEDataRow> ret = new DistributorRetailerRelDB(context).selectRaw("customer_id = " + row.getInt("id"));

                   if (ret.size() > 0) {
                       // Only verticals that the outlet is not yet mapped to are offered
                       for (OEDataRow vertical : allVerticals) {
                           OEDataRow vertRow = new OEDataRow();
                           // found marks a vertical that already appears as a mapping's bg_id.
                           // With verticals 1, 2 and 3 and one mapping for vertical 2, rows for 1
                           // and 3 are offered.
                           int found = 0;
                           for (OEDataRow ven : ret) {
                               vertRow.put("supplier_id", 0);
                               vertRow.put("supplier", "Not Set");
                               vertRow.put("vertical_id", vertical.getInt("id"));
                               vertRow.put("vertical", vertical.getString("name"));
                               vertRow.put("potential", 0);

                               if (vertical.getInt("id").equals(ven.getInt("bg_id"))) {
                                   found = 1;
                                   break;
                               }
                           }
                           if (found == 0) {
                               verticalMappingList.add(vertRow);
                           }
                       }
                   } else {
                       // With no mappings at all, every vertical type is offered.
                       for (OEDataRow vertical : allVerticals) {
                           OEDataRow vertRow = new OEDataRow();
                           vertRow.put("supplier_id", 0);
                           vertRow.put("supplier", "Not Set");
                           vertRow.put("vertical_id", vertical.getInt("id"));
                           vertRow.put("vertical", vertical.getString("name"));
                           vertRow.put("potential", 0);
                           verticalMappingList.add(vertRow);
                       }
                   }

                   PartnerVerticalMapAdapter partnerVerticalMapAdapter = new PartnerVerticalMapAdapter(verticalMappingList, context, false);
                   verticalsList.setAdapter(partnerVerticalMapAdapter);
                   verticalsList.setHasFixedSize(true);
                   verticalsList.setNestedScrollingEnabled(false);
                   partnerVerticalMapAdapter.notifyDataSetChanged();
                   verticalsList.setLayoutManager(new LinearLayoutManager(context));

                   if (verticalMappingList.size() == 0) {
                       noVerticals.setVisibility(View.VISIBLE);
                   } else {
                       noVerticals.setVisibility(View.GONE);
                   }
               } catch (Exception ex) {
                   ex.printStackTrace();
               }
               break;
           // Same rows as vertical_mapping, but shown by the removal adapter. At submit only rows
           // carrying a true remove key are requested for removal.
           case "remove_vertical_mapping":
               verticalMappingParent.setVisibility(View.VISIBLE);
               verticalMappingList = new ArrayList<>();
               try {
                   new PartnerTypeDB(context).getVerticalTypes();
                   List<OEDataRow> retVert = new DistributorRetailerRelDB(context).selectRaw("customer_id = " + row.getInt("id"));

                   for (OEDataRow retRow : retVert) {
                       OEDataRow vertRow = new OEDataRow();
                       if (retRow.hasField("supplier_id")) {
                           vertRow.put("supplier_id", retRow.getInt("supplier_id"));
                           OEDataRow supplier = new DistributorDB(context).select(retRow.getInt("supplier_id").intValue());
                           if (supplier != null && supplier.hasField("name")) {
                               vertRow.put("supplier", supplier.getString("name"));
                           }
                       } else {
                           vertRow.put("supplier_id", 0);
                           vertRow.put("supplier", "Not Set");
                       }

                       if (retRow.hasField("bg_id")) {
                           vertRow.put("vertical_id", retRow.getInt("bg_id"));
                           OEDataRow typeRow = new BeatPlanTypeDB(context).select(retRow.getInt("bg_id").intValue());
                           if (typeRow != null && typeRow.hasField("name")) {
                               vertRow.put("vertical", typeRow.getString("name"));
                           }
                       } else {
                           vertRow.put("vertical_id", 0);
                           vertRow.put("vertical", "Not Set");
                       }
                       if (retRow.hasField("config_json")) {
                           String configJSON = retRow.getString("config_json");
                           JSONObject configObj = new JSONObject(configJSON);
                           if (configObj.has("potential")) {
                               vertRow.put("potential", configObj.getInt("potential"));
                           } else {
                               vertRow.put("potential", 0);
                           }
                       } else {
                           vertRow.put("potential", 0);
                       }
                       vertRow.put("rel_id", retRow.getInt("id"));
                       verticalMappingList.add(vertRow);
                   }
                   PartnerVerticalMapRemoveAdapter partnerVerticalMapAdapter = new PartnerVerticalMapRemoveAdapter(verticalMappingList, context);
                   verticalsList.setAdapter(partnerVerticalMapAdapter);
                   verticalsList.setHasFixedSize(true);
                   verticalsList.setNestedScrollingEnabled(false);
                   partnerVerticalMapAdapter.notifyDataSetChanged();
                   verticalsList.setLayoutManager(new LinearLayoutManager(context));

                   if (verticalMappingList.size() == 0) {
                       noVerticals.setVisibility(View.VISIBLE);
                   } else {
                       noVerticals.setVisibility(View.GONE);
                   }
               } catch (Exception ex) {
                   ex.printStackTrace();
               }
               break;
           // A new pricelist shows the name field, the base pricelist picker and the button that
           // opens the product screen.
           case "new_pricelist":
               createPriceList.setVisibility(View.VISIBLE);
               pricelistName.setVisibility(View.VISIBLE);
               priceListSpinner.setVisibility(View.VISIBLE);
               break;
           // Editing reuses the same button with a different caption and hides the name field,
           // because the existing pricelist is picked from the spinner.
           case "edit_pricelist":
               createPriceList.setText("Edit Pricelist");
               createPriceList.setVisibility(View.VISIBLE);
               pricelistName.setVisibility(View.GONE);
               priceListSpinner.setVisibility(View.VISIBLE);
               break;
           // The hint defaults to "New Credit Limit" and is replaced by the first action's
           // credit_limit text when it is not "null". The old limit is shown read-only only when
           // the row has one, and is sent as val1.
           case "credit_limit":
               creditLimit.setVisibility(View.VISIBLE);
               creditLimit.setHint("New Credit Limit");
               JSONObject limitJson = finalSelectedConfig;
               try {
                   JSONArray limitsArray = limitJson.getJSONArray("actions");
                   if(limitsArray.length() > 0){
                     if(limitsArray.getJSONObject(0).has("credit_limit") && !limitsArray.getJSONObject(0).getString("credit_limit").equalsIgnoreCase("null")){
                         creditLimit.setHint(limitsArray.getJSONObject(0).getString("credit_limit"));
                     }
                 }
               } catch (JSONException e) {
                   e.printStackTrace();
               }
               oldLimit.setVisibility(View.VISIBLE);
               if(row.hasField("credit_limit")){
                   oldLimit.setText(row.getString("credit_limit"));
                   oldLimit.setEnabled(false);
               }
               break;
           // Coordinate-only change: no address section, and the picker result is shown as trimmed
           // latitude and longitude.
           case "location_without_address":
               updateLocationPicker.setVisibility(View.VISIBLE);
               updateLocationPicker.setHint("Lat, Long");
               locationPickerButton.setVisibility(View.VISIBLE);
               break;
           case "pricelist":
               priceListSpinner.setVisibility(View.VISIBLE);
               break;
           case "change_beat":
               beatSpinner.setVisibility(View.VISIBLE);
               break;
           // Each classification picker is shown only if some action entry names it. The submit
           // handler then uses the pickers' visibility to decide which old and new values to
           // include.
           case "classification":
               JSONObject curJson = finalSelectedConfig;
               try {
                   JSONArray classJson = curJson.getJSONArray("actions");
                   retailerTypeSpinner.setVisibility(View.GONE);
                   classTypeSpinner.setVisibility(View.GONE);
                   for(int i = 0;i<classJson.length();i++){
                       JSONObject newObj = classJson.getJSONObject(i);
                       if(newObj.has("outlet_type")){
                           retailerTypeSpinner.setVisibility(View.VISIBLE);
                       }else{
                           if(newObj.has("class_type")){
                               classTypeSpinner.setVisibility(View.VISIBLE);
                           }
                       }
                   }
               } catch (JSONException e) {
                   e.printStackTrace();
               }
               classificationLayout.setVisibility(View.VISIBLE);
               break;
           // An entry with a return key wires the return picker, and one with only a replace key
           // wires the replace picker. The options are No Change, Enable and Disable, and the
           // chosen position is kept as 0, 1 or 2.
           case "allowed_actions":
               JSONObject acJson = finalSelectedConfig;
               try {
                   JSONArray acJsonArray = acJson.getJSONArray("actions");
                   returnSpinner.setVisibility(View.GONE);
                   replaceSpinner.setVisibility(View.GONE);
                   returnLabelField.setVisibility(View.GONE);
                   replaceLabelField.setVisibility(View.GONE);

                   for(int i = 0;i<acJsonArray.length();i++){
                       JSONObject newObj = acJsonArray.getJSONObject(i);
                       List<SpinnerObject> spinObjects = new ArrayList<>();
                       spinObjects.add(new SpinnerObject(0,"No Change"));
                       spinObjects.add(new SpinnerObject(1,"Enable"));
                       spinObjects.add(new SpinnerObject(2,"Disable"));
                       if(newObj.has("return")){
                           returnSpinner.setAdapter(new ArrayAdapter<>(context, R.layout.spinner_item_newui, spinObjects));
                           final int[] fReturnTypeHolder = returnType;
                           returnSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                               @Override
                               public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                   fReturnTypeHolder[0] = position;
                               }
                               @Override
                               public void onNothingSelected(AdapterView<?> parent) {

                               }
                           });
                           returnSpinner.setVisibility(View.VISIBLE);
                           returnLabelField.setVisibility(View.VISIBLE);
                           if(!newObj.getString("return").equalsIgnoreCase("null")){
                         returnLabelField.setText(newObj.getString("return"));
                     }
                       }else{
                           if(newObj.has("replace")){
                               replaceSpinner.setVisibility(View.VISIBLE);
                               replaceLabelField.setVisibility(View.VISIBLE);
                               if(!newObj.getString("replace").equalsIgnoreCase("null")){
                             replaceLabelField.setText(newObj.getString("replace"));
                         }
                               replaceSpinner.setAdapter(new ArrayAdapter<>(context, R.layout.spinner_item_newui, spinObjects));
                               final int[] fReplaceTypeHolder = replaceType;
                               replaceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                   @Override
                                   public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                       fReplaceTypeHolder[0] = position;
                                   }
                                   @Override
                                   public void onNothingSelected(AdapterView<?> parent) {

                                   }
                               });
                           }
                       }
                   }
               } catch (JSONException e) {
                   e.printStackTrace();
               }
               allowedActionsLayout.setVisibility(View.VISIBLE);
               comments.setVisibility(View.VISIBLE);
               break;
           // These types need no input beyond comments. Their submit branches store empty val1 and
           // val2.
           case "credit_to_cash":
               break;
           case "closure":
               break;
           // The prompt offers to flip the current e-invoice flag. A row without has_einvoice
           // counts as disabled, and submit sends the opposite of that flag as the new value.
           case "einvoice":
               comments.setVisibility(View.VISIBLE);
               einvoiceLabelField.setVisibility(View.VISIBLE);
               boolean einvoiceStatus = false;
               if(row.hasField("has_einvoice")){
                   einvoiceStatus = row.getBoolean("has_einvoice");
               }
               if(einvoiceStatus){
                   einvoiceLabelField.setText("Do you want to disable E-Invoice for this outlet?");
               }else{
                   einvoiceLabelField.setText("Do you want to Enable E-Invoice for this outlet?");
               }
               break;
           // Same toggle pattern as e-invoice, using has_purchase_order.
           case "preorder":
               comments.setVisibility(View.VISIBLE);
               einvoiceLabelField.setVisibility(View.VISIBLE);
               boolean preorderStatus = false;
               if(row.hasField("has_purchase_order")){
                   preorderStatus = row.getBoolean("has_purchase_order");
               }
               if(preorderStatus){
                   einvoiceLabelField.setText("Do you want to disable Purchase order for this outlet?");
               }else{
                   einvoiceLabelField.setText("Do you want to Enable Purchase Order for this outlet?");
               }
               break;
           // The config is accepted only when its field_name equals the label picked earlier. If
           // field_name is missing, the read throws, selectedRequest stays null, and submit
           // reports a configuration issue.
           case "others":
               try {
                   selectedRequest[0] = null;
                   if(finalSelectedConfig.getString("field_name").equalsIgnoreCase(requestTypeLabel)) {
                       selectedRequest[0] = finalSelectedConfig;
                   }
                   if(selectedRequest[0] != null && selectedRequest[0].has("field_type")){
                         // A json field type offers the choices in field_value, which is a JSON
                         // array stored as text. For example "[\"Yes\",\"No\"]" becomes the
                         // options Yes and No. The chosen text goes into othersValue.
                         if(selectedRequest[0].getString("field_type").equalsIgnoreCase("json")){
                             othersValueSpinner.setVisibility(View.VISIBLE);
                             othersValueField.setVisibility(View.GONE);
                             if(selectedRequest[0].has("field_value")){
                                 String field_values = selectedRequest[0].getString("field_value");
                                 JSONArray jsonArray = new JSONArray(field_values);
                                 List<SpinnerObject> spinObjects = new ArrayList<>();
                                 try {
                                     for(int i = 0;i < jsonArray.length();i++){
                                         spinObjects.add(new SpinnerObject(i,jsonArray.getString(i)));
                                     }
                                 } catch (Exception e) {
                                     e.printStackTrace();
                                 }
                                 final String[] fOtherValue = othersValue;
                                 othersValueSpinner.setAdapter(new ArrayAdapter<>(context, R.layout.spinner_item_newui, spinObjects));
                                 othersValueSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                     @Override
                                     public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                         fOtherValue[0] = spinObjects.get(position).getValue().toString();
                                     }

                                     @Override
                                     public void onNothingSelected(AdapterView<?> parent) {
                                     }
                                 });
                             }
                         }else{
                             // A numeric field type gets a number keyboard, and every other type
                             // gets plain text. The field_name becomes the hint.
                             String type = selectedRequest[0].getString("field_type");
                             if(type.equalsIgnoreCase("numeric")){
                                 othersValueField.setInputType(InputType.TYPE_CLASS_NUMBER);
                             }else{
                                 othersValueField.setInputType(InputType.TYPE_CLASS_TEXT);
                             }
                             othersValueSpinner.setVisibility(View.GONE);
                             othersValueField.setVisibility(View.VISIBLE);
                             othersValueField.setHint(selectedRequest[0].getString("field_name"));
                         }
                 }else{
                     Toast.makeText(context, "Configuration Issue. Kindly check with support team.", Toast.LENGTH_SHORT).show();
                 }
               } catch (JSONException e) {
                   e.printStackTrace();
               }
               break;
           // Lists assets deployed at this outlet and active retailers other than this one, each
           // after an id-0 placeholder. An asset label adds its barcode in brackets when one
           // exists, for example "Cooler (AB12)". Any failure is rethrown.
           case "asset_transfer":
               assetTransferParent.setVisibility(View.VISIBLE);
               currentOutletField.setText(row != null && row.hasField("name") ?row.getString("name") : "Not Available");
               try{
                   List<OEDataRow> retailerAssets = new PartnerAssetDB(context).selectRaw("status = 'deployed' and partner_id = "+row.getInt("id"));
                   List<OEDataRow> outletsToTransfer = new RetailerDB(context).selectRaw("active = 'true' and id not in ("+row.getInt("id")+")");

               List<SpinnerObject> assetsList = new ArrayList<>();
               List<SpinnerObject> outletsList = new ArrayList<>();
               outletsList.add(new SpinnerObject(0,"Select "+LabelConfigModel.Retailer));
               for(OEDataRow item : outletsToTransfer){
                 if(item.hasField("name") && item.hasField("id") && item.getInt("id") != row.getInt("id")){
                     outletsList.add(new SpinnerObject(item.getInt("id"),item.getString("name")));
                 }
               }

               transferToOutletSpinner.setAdapter(new ArrayAdapter<>(context, R.layout.spinner_item_newui, outletsList));
               transferToOutletSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                   @Override
                   public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                       toOutletName[0] = outletsList.get(position).getValue();
                       toOutletID[0] = (Integer) outletsList.get(position).getId();
                   }
                   @Override
                   public void onNothingSelected(AdapterView<?> parent) {
                   }
               });

               assetsList.add(new SpinnerObject(0,"Select "+LabelConfigModel.Asset));
               for(OEDataRow item : retailerAssets){
                   if(item.hasField("name") && item.hasField("id")){
                       String assetValue = item.getString("name");
                       if(item.hasField("barcode") && !item.getString("barcode").equalsIgnoreCase("")){
                           assetValue +=" ("+item.getString("barcode")+")";
                       }
                       assetsList.add(new SpinnerObject(item.getInt("id"),assetValue));
                   }
               }
               transferAssetSpinner.setAdapter(new ArrayAdapter<>(context, R.layout.spinner_item_newui, assetsList));
               transferAssetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                   @Override
                   public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                       assetName[0] = assetsList.get(position).getValue();
                       assetID[0] = (Integer) assetsList.get(position).getId();
                   }
                   @Override
                   public void onNothingSelected(AdapterView<?> parent) {
                   }
               });
           }catch(Exception ex){
                   throw new RuntimeException(ex);
               }
               break;
           case "program_type":
               parentTypeSpinner.setVisibility(View.VISIBLE);
               retailerTypeParent.setVisibility(View.VISIBLE);
               break;
           // Starts with only the payment mode picker. Picking Cash hides the credit sections.
           // Picking Credit shows the credit section, plus the days or limit layout for each
           // action entry that names them. Those visibilities decide which old and new values
           // submit sends.
           case "update_payment_mode":
               try {
                   JSONArray paymentModeArray = finalSelectedConfig.getJSONArray("actions");
                   paymentModeParent.setVisibility(View.VISIBLE);
                   creditParentLayout.setVisibility(View.GONE);
                   paymentModeSpinner.setVisibility(View.VISIBLE);
                   creditDaysLayout.setVisibility(View.GONE);
                   creditLimitLayout.setVisibility(View.GONE);
                   if (row.hasField("cl_days")) {
                       existingDaysField.setText("Old Credit Days : " + row.getInt("cl_days"));
                   } else {
                       existingDaysField.setText("Old Credit Days : 0");
                   }
                   // The current limit is shown as the old value and, when above 0, pre-filled as
                   // the new one.
                   if(row.hasField("credit_limit")){
                       existingLimitField.setText("Old Credit Limit : "+row.getDouble("credit_limit"));
                       if(row.getDouble("credit_limit") > 0){
                           newCreditLimit.setText(""+row.getDouble("credit_limit"));
                       }
                   }
                   paymentModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                       @Override
                       public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                          if(paymentModeList.get(position).getValue().equalsIgnoreCase("cash")){
                              creditParentLayout.setVisibility(View.GONE);
                              creditDaysLayout.setVisibility(View.GONE);
                              creditLimitLayout.setVisibility(View.GONE);
                          }else{
                              creditParentLayout.setVisibility(View.VISIBLE);
                              creditDaysLayout.setVisibility(View.GONE);
                              creditLimitLayout.setVisibility(View.GONE);
                              for(int i=0;i<paymentModeArray.length();i++){
                                  try {
                                      JSONObject pmJSONObject = paymentModeArray.getJSONObject(i);
                                      if (pmJSONObject.has("payment_mode")) {
                                          paymentModeSpinner.setVisibility(View.VISIBLE);
                                      } else {
                                          if (pmJSONObject.has("credit_days")) {
                                              creditDaysLayout.setVisibility(View.VISIBLE);
                                          } else {
                                              if (pmJSONObject.has("credit_limit")) {
                                                  creditLimitLayout.setVisibility(View.VISIBLE);
                                              }
                                          }
                                      }
                                  }catch (JSONException ex){
                                      ex.printStackTrace();
                                  }
                              }
                          }
                       }

                       @Override
                       public void onNothingSelected(AdapterView<?> parent) {

                       }
                   });
               }catch (Exception ex){
                   ex.printStackTrace();
               }
               break;
           // Credit days only: the checkbox turns the new-days field on and off. Unchecking also
           // sets the field to 0, and submit then sends cl_days "0".
           case "update_cl_days":
               try {
                   paymentModeParent.setVisibility(View.VISIBLE);
                   creditParentLayout.setVisibility(View.VISIBLE);
                   creditDaysLayout.setVisibility(View.VISIBLE);
                   enableCreditDays.setVisibility(View.VISIBLE);
                   paymentModeSpinner.setVisibility(View.GONE);
                   creditLimitLayout.setVisibility(View.GONE);
                   paymentModeLabel.setVisibility(View.GONE);
                   if (row.hasField("cl_days")) {
                       existingDaysField.setText("Old Credit Days : " + row.getInt("cl_days"));
                   } else {
                       existingDaysField.setText("Old Credit Days : 0");
                   }
                   enableCreditDays.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                       @Override
                       public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                           if(isChecked){
                            newCreditDays.setEnabled(true);
                           }else{
                            newCreditDays.setEnabled(false);
                            newCreditDays.setText("0");
                           }
                       }
                   });
               }catch(Exception ex){
                   ex.printStackTrace();
               }
               break;
           // Unknown types hide all sections, including comments. Only submit stays visible, and
           // its handler rejects a type without a branch.
           default:
               creditLimit.setVisibility(View.GONE);
               oldLimit.setVisibility(View.GONE);
               updateLocationPicker.setVisibility(View.GONE);
               locationPickerButton.setVisibility(View.GONE);
               taxExemption.setVisibility(View.GONE);
               addressLayout.setVisibility(View.GONE);
               priceListSpinner.setVisibility(View.GONE);
               contactLayout.setVisibility(View.GONE);
               taxLayout.setVisibility(View.GONE);
               beatSpinner.setVisibility(View.GONE);
               classificationLayout.setVisibility(View.GONE);
               allowedActionsLayout.setVisibility(View.GONE);
               parentTypeSpinner.setVisibility(View.GONE);
               retailerTypeParent.setVisibility(View.GONE);
               comments.setVisibility(View.GONE);
               einvoiceLabelField.setVisibility(View.GONE);
               assetTransferParent.setVisibility(View.GONE);
               break;
       }

        // Focusable lets the popup take keyboard input and close on outside touches. The dimming
        // is cleared again in the dismiss listener.
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
            }
        });
        new AppScope(context).main().mainframe.getForeground().setAlpha(220);
        // Showing is posted to the drawer layout, so the popup is anchored once that view has been
        // laid out.
        new AppScope(context).main().mDrawerLayout.post(new Runnable()
        {
            public void run()
            {
                popupWindow.showAtLocation(new AppScope(context).main().mDrawerLayout, Gravity.CENTER_VERTICAL,0,0);
            }});
        // Builds one request row from the popup state. The common keys come first, then one branch
        // per type adds val1 and val2 and may veto the save. Finally the image rule is checked and
        // the row is saved, either directly or after a server-side tax check.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OEValues vals = new OEValues();
                // Reset on every click, so a failed attempt does not block the next one. Only the
                // type branches and the image rule set it to false.
                createRequest[0] = true;
                vals.put("req_date", OEDate.getDate());
                vals.put("comments",comments.getText().toString() );
                vals.put("status","draft");
                vals.put("request_type", selectedRequestType[0]);
                vals.put("request_label", selectedRequestTypeLabel[0]);
                // The target id always comes from args' retailer_id. The column is lead_id for
                // leads, user_id for user, and outlet_id for any other partner type.
                if(partner_type.equalsIgnoreCase("leads")){
                    vals.put("lead_id", args.getInt("retailer_id"));
                }else{
                    if(partner_type.equalsIgnoreCase("user")){
                        vals.put("user_id", args.getInt("retailer_id"));
                    }else{
                        vals.put("outlet_id", args.getInt("retailer_id"));
                    }
                }
                vals.put("partner_type", partner_type);
                vals.put("create_uid", OEUser.current(context).getUserId());
                // group_type and field_categ are copied only when the config has them, so the
                // columns stay unset otherwise.
                if(selectedRequestConfig[0].has("group_type")){
                    try {
                        vals.put("group_type",selectedRequestConfig[0].getString("group_type"));
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
                if(selectedRequestConfig[0].has("field_categ")){
                    try {
                        vals.put("field_categ",selectedRequestConfig[0].getString("field_categ"));
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
                if(selectedRequestType[0].equalsIgnoreCase("credit_to_cash")){
                    vals.put("val1","");
                    vals.put("val2","");
                }else if(selectedRequestType[0].equalsIgnoreCase("cash_to_credit")){
                    vals.put("val1","");
                    if(!creditLimit.getText().toString().equalsIgnoreCase("")){
                        vals.put("val2",creditLimit.getText().toString());
                        createRequest[0] = true;
                    }else{
                        errorMessage[0] = "Enter credit limit.";
                        createRequest[0] = false;
                    }
                }else if(selectedRequestType[0].equalsIgnoreCase("tax_exemption")) {
                    vals.put("val1","");
                    try {
                        // The reference joins user id, outlet id, request type and local time, for
                        // example 7_345_tax_exemption_ followed by the local date-time. The same
                        // reference is written into the gallery comment so the photo can be
                        // matched to this request.
                        imageRef = OEUser.current(context).getUserId() + "_" + row.getInt("id") + "_" + selectedRequestType[0] + "_" + OEDate.getLocalDateTime();
                        JSONObject imageJSon = new JSONObject();
                        // Yes stores enable true and No stores enable false. With neither chosen
                        // the request is refused, but val2 still receives the reference.
                        if(taxExemptionRadioGroup.getCheckedRadioButtonId() == R.id.yes){
                            imageJSon.put("enable",true);
                        }else if(taxExemptionRadioGroup.getCheckedRadioButtonId() == R.id.no){
                            imageJSon.put("enable",false);
                        }
                        else{
                            errorMessage[0] = "Invalid Selection";
                            createRequest[0] = false;
                        }
                        imageJSon.put("image_ref",imageRef);
                        vals.put("val2",imageJSon );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else if(selectedRequestType[0].equalsIgnoreCase("credit_limit")){
                    vals.put("val1",oldLimit.getText().toString());
                    if(!creditLimit.getText().toString().equalsIgnoreCase("")){
                        vals.put("val2",creditLimit.getText().toString());
                        createRequest[0] = true;
                    }else{
                        errorMessage[0] = "Enter credit limit.";
                        createRequest[0] = false;
                    }
                }else if(selectedRequestType[0].equalsIgnoreCase("update_payment_mode")){
                    try{
                     // Old values always include payment_mode. credit_limit and cl_days are added
                     // only when their layouts are visible, defaulting to 0 when the row lacks
                     // them.
                     JSONObject oldPayJson = new JSONObject();
                     oldPayJson.put("payment_mode",row.getString("payment_mode"));
                     if(creditLimitLayout.getVisibility() == View.VISIBLE){
                         if(row.hasField("credit_limit")){
                             oldPayJson.put("credit_limit",row.getDouble("credit_limit"));
                         }else{
                             oldPayJson.put("credit_limit",0);
                         }
                     }
                     if(creditDaysLayout.getVisibility() == View.VISIBLE){
                         if(row.hasField("cl_days")){
                             oldPayJson.put("cl_days",row.getDouble("cl_days"));
                         }else{
                             oldPayJson.put("cl_days",0);
                         }
                     }
                     vals.put("val1",oldPayJson.toString());
                     JSONObject newPayJson = new JSONObject();
                     // The selected spinner object is stored as the new payment mode. The limit is
                     // checked first, and days are checked only if the limit check passed, so the
                     // first missing value decides the message.
                     newPayJson.put("payment_mode",paymentModeSpinner.getSelectedItem());
                     if(creditLimitLayout.getVisibility() == View.VISIBLE) {
                         if (!newCreditLimit.getText().toString().equalsIgnoreCase("")) {
                             newPayJson.put("credit_limit",newCreditLimit.getText().toString());
                             createRequest[0] = true;
                         } else {
                             errorMessage[0] = "Enter credit limit.";
                             createRequest[0] = false;
                         }
                     }
                     if(createRequest[0] && creditDaysLayout.getVisibility() == View.VISIBLE){
                         if(!newCreditDays.getText().toString().equalsIgnoreCase("")){
                             newPayJson.put("cl_days",newCreditDays.getText().toString());
                             createRequest[0] = true;
                         }else{
                             errorMessage[0] = "Enter credit days.";
                             createRequest[0] = false;
                         }
                     }
                     vals.put("val2",newPayJson.toString());
                    }catch(Exception ex){
                        Toast.makeText(context, "Something went wrong while creating the request.", Toast.LENGTH_SHORT).show();
                        ex.printStackTrace();
                    }

                }else if(selectedRequestType[0].equalsIgnoreCase("update_cl_days")){
                    try{
                        // Old days are recorded only while the days layout is shown, and this type
                        // always shows it. createRequest is still true from the reset at the start
                        // of the click, so the new value depends only on the checkbox and the
                        // text.
                        JSONObject oldPayJson = new JSONObject();
                        if(creditDaysLayout.getVisibility() == View.VISIBLE){
                            if(row.hasField("cl_days")){
                                oldPayJson.put("cl_days",row.getDouble("cl_days"));
                            }else{
                                oldPayJson.put("cl_days",0);
                            }
                        }
                        vals.put("val1",oldPayJson.toString());
                        JSONObject newPayJson = new JSONObject();
                            if(createRequest[0] && creditDaysLayout.getVisibility() == View.VISIBLE){
                                if(enableCreditDays.isChecked()){
                                    if(!newCreditDays.getText().toString().equalsIgnoreCase("")){
                                        newPayJson.put("cl_days",newCreditDays.getText().toString());
                                        createRequest[0] = true;
                                    }else{
                                        errorMessage[0] = "Enter credit days.";
                                        createRequest[0] = false;
                                    }
                                }else{
                                    newPayJson.put("cl_days","0");
                                    createRequest[0] = true;
                                }
                            }
                        vals.put("val2",newPayJson.toString());
                    }catch(Exception ex){
                        Toast.makeText(context, "Something went wrong while creating the request.", Toast.LENGTH_SHORT).show();
                        ex.printStackTrace();
                    }

                }else if(selectedRequestType[0].equalsIgnoreCase("location_without_address")){
                    // For leads the old position comes from lat/lng, and for other partners from
                    // partner_latitude/partner_longitude. It is left empty when either key is
                    // missing.
                    JSONObject oldJson = new JSONObject();
                    try {
                        if(partner_type.equalsIgnoreCase("leads")){
                            if(row.hasField("lat") && row.hasField("lng")){
                                oldJson.put("latitude",row.getString("lat"));
                                oldJson.put("longitude",row.getString("lng"));
                            }
                        }else{
                            if(row.hasField("partner_latitude") && row.hasField("partner_longitude")){
                                oldJson.put("latitude",row.getString("partner_latitude"));
                                oldJson.put("longitude",row.getString("partner_longitude"));
                            }
                        }
                        } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    vals.put("val1",oldJson.toString());
                    JSONObject jo = new JSONObject();
                    try {
                        if(lat[0] != null && longi[0] != null){
                        String strLat = "";
                        // Each coordinate is cut to its first 7 characters, so 12.9715981 becomes
                        // "12.9715" and -77.036871 becomes "-77.036". A value of 7 characters or
                        // fewer gives an empty string, and the request is refused only when both
                        // come out empty.
                        if(lat[0].toString().length() > 7){
                            strLat = lat[0].toString().substring(0,7);
                        }
                        String strLong = "";
                        if(longi[0].toString().length() > 7){
                            strLong = longi[0].toString().substring(0,7);
                        }
                        if(strLat.equalsIgnoreCase("") && strLong.equalsIgnoreCase("")){
                            errorMessage[0] = "Invalid Location.";
                            createRequest[0] = false;
                        }else{
                            jo.put("latitude",strLat);
                            jo.put("longitude",strLong);
                            createRequest[0] = true;
                        }
                        }else{
                            errorMessage[0] = "Please select the location.";
                            createRequest[0] = false;

                        }
                        } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    vals.put("val2",jo.toString());
                }else if(selectedRequestType[0].equalsIgnoreCase("location_with_address")){
                    // Old address details come from the partner coordinate fields when present,
                    // otherwise from lat/lng for leads. Area, zone and state names are looked up
                    // through their linked records.
                    JSONObject oldJson = new JSONObject();
                    try {
                        if(row.hasField("partner_latitude") && row.hasField("partner_longitude")){
                            oldJson.put("latitude",row.getString("partner_latitude"));
                            oldJson.put("longitude",row.getString("partner_longitude"));
                            oldJson.put("city",row.getString("city"));
                            oldJson.put("zip",row.getString("zip"));
                            oldJson.put("street1",row.getString("street"));
                            oldJson.put("street2",row.getString("street2"));
                            if(row.hasField("area_id")){
                                OEDataRow resAreaRow = new ResAreaDB(context).select(row.getM2ORecord("area_id").getID());
                                if(resAreaRow != null){
                                    oldJson.put("area",resAreaRow.getString("name"));
                                }
                            }
                            if(row.hasField("zone_id")){
                                OEDataRow zoneRow = row.getM2ORecord("zone_id").browse();
                                if(zoneRow != null){
                                    oldJson.put("zone",zoneRow.getString("name"));
                                }
                            }
                            if(row.hasField("state_id")){
                                OEDataRow stateRow = row.getM2ORecord("state_id").browse();
                                if(stateRow != null){
                                    oldJson.put("state",stateRow.getString("name"));
                                }
                            }
                        }else if(partner_type.equalsIgnoreCase("leads")){
                            oldJson.put("latitude",row.getString("lat"));
                            oldJson.put("longitude",row.getString("lng"));
                            oldJson.put("city",row.getString("city"));
                            oldJson.put("zip",row.getString("zip"));
                            oldJson.put("street1",row.getString("street"));
                            oldJson.put("street2",row.getString("street2"));
                            if(row.hasField("area_id")){

                                OEDataRow resAreaRow = new ResAreaDB(context).select(row.getM2ORecord("area_id").getID());
                                if(resAreaRow != null){
                                    oldJson.put("area",resAreaRow.getString("name"));
                                }
                            }
                            if(row.hasField("zone_id")){
                                OEDataRow zoneRow = row.getM2ORecord("zone_id").browse();
                                if(zoneRow != null){
                                    oldJson.put("zone",zoneRow.getString("name"));
                                }
                            }
                            if(row.hasField("state_id")){
                                OEDataRow stateRow = row.getM2ORecord("state_id").browse();
                                if(stateRow != null){
                                    oldJson.put("state",stateRow.getString("name"));
                                }
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    vals.put("val1",oldJson.toString());
                    JSONObject jo = new JSONObject();
                    try {
                        // Both coordinates and a geocoded address are needed. Area, zone, state,
                        // city and zip come from the geocoded result, while the street lines come
                        // from the editable fields so manual edits are kept.
                        if(lat[0] != null && longi[0] != null){
                          if(fetchedAddress[0] != null){
                              jo.put("latitude",lat[0]);
                              jo.put("longitude",longi[0]);
                              jo.put("area",chosenAddressArea[0]);
                              jo.put("zone",chosenAddressZone[0]);
                              jo.put("state",chosenAddressState[0]);
                              jo.put("city",chosenAddressCity[0]);
                              jo.put("zip",chosenAddressPincode[0]);
                              jo.put("street1",txt_street.getText());
                              jo.put("street2",txt_street2.getText());
                              createRequest[0] = true;
                          }else{
                            errorMessage[0] = "Please select the location.";
                            createRequest[0] = false;
                          }
                        }else{
                            errorMessage[0] = "Please select the location.";
                            createRequest[0] = false;
                        }
                        } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    vals.put("val2",jo.toString());
                }else if(selectedRequestType[0].equalsIgnoreCase("add_additional_address")){
                    // A new address has no old value, so val1 is an empty JSON object. The
                    // location is required, then PAN, GST, email, phone, mobile and contact name,
                    // checked in that order. The first missing one sets the message.
                    vals.put("val1",new JSONObject().toString());
                    JSONObject jo = new JSONObject();
                    try {
                        if(lat[0] != null && longi[0] != null){
                            jo.put("latitude",lat[0]);
                            jo.put("longitude",longi[0]);
                            jo.put("area",chosenAddressArea[0]);
                            jo.put("zone",chosenAddressZone[0]);
                            jo.put("state",chosenAddressState[0]);
                            jo.put("country",chosenAddressCountry[0]);
                            jo.put("city",chosenAddressCity[0]);
                            jo.put("zip",chosenAddressPincode[0]);
                            jo.put("street1",txt_street.getText());
                            jo.put("street2",txt_street2.getText());
                            createRequest[0] = true;
                        }else{
                            errorMessage[0] = "Please select the location.";
                            createRequest[0] = false;
                        }
                        if(createRequest[0]){
                            if(!panIDField.getText().toString().equalsIgnoreCase("")){
                                jo.put("pan",panIDField.getText().toString());
                                createRequest[0] = true;
                            }else{
                                createRequest[0] = false;
                                errorMessage[0] = "Enter Pan Number.";
                            }
                        }
                        if(createRequest[0]){
                            if(!gstIDField.getText().toString().equalsIgnoreCase("")){
                                jo.put("gst",gstIDField.getText().toString());
                                createRequest[0] = true;
                            }else{
                                createRequest[0] = false;
                                errorMessage[0] = "Enter GST ID.";
                            }
                        }
                        if(createRequest[0]){
                            if(!emailValue[0].equalsIgnoreCase("")){
                                jo.put("email",emailIDField.getText().toString());
                                createRequest[0] = true;
                            }else{
                                createRequest[0] = false;
                                errorMessage[0] = "Enter Email ID.";
                            }
                        }
                        if(createRequest[0]){
                            if(!phoneValue[0].equalsIgnoreCase("")){
                                jo.put("phone",contactNumberField.getText().toString());
                                createRequest[0] = true;
                            }else{
                                errorMessage[0] = "Enter Phone Number.";
                                createRequest[0] = false;
                            }
                        } if(createRequest[0]){
                            if(!mobileValue[0].equalsIgnoreCase("")){
                                jo.put("mobile",mobileNumberField.getText().toString());
                                createRequest[0] = true;
                            }else{
                                errorMessage[0] = "Enter Mobile Number.";
                                createRequest[0] = false;
                            }
                        }
                        if(createRequest[0]){
                            if(!contactNameValue[0].equalsIgnoreCase("")){
                                jo.put("contact_name",contactNameField.getText().toString());
                                createRequest[0] = true;
                            }else{
                                errorMessage[0] = "Enter Contact Name.";
                                createRequest[0] = false;
                            }
                        }

                        // The address type is matched on the spinner text. The placeholder label
                        // matches neither, which leaves add_type out.
                        String selectedType = addressTypeSpinner.getSelectedItem().toString();

                        if(selectedType.equalsIgnoreCase("Shipping Address")){
                            jo.put("add_type","shipping");
                        }else if(selectedType.equalsIgnoreCase("Billing Address")){
                            jo.put("add_type","billing");
                        }
                        } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    vals.put("val2",jo.toString());
                }else if(selectedRequestType[0].equalsIgnoreCase("pricelist")){
                    try{
                        JSONObject oldJson = new JSONObject();
                        try {
                            // Old pricelist id and name come from the row. The new pair comes from
                            // args, and a missing or 0 id refuses the request.
                            if(row.hasField("pricelist_id")) {
                                oldJson.put("id",row.getM2ORecord("pricelist_id").getID());
                                oldJson.put("value",row.getM2ORecord("pricelist_id").browse().getString("name"));
                            }
                            } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        vals.put("val1",oldJson.toString());
                        if(args.containsKey("newPriceListID") && args.getInt("newPriceListID") != 0){
                           JSONObject newJson = new JSONObject();
                            try {
                                newJson.put("id",args.getInt("newPriceListID"));
                                newJson.put("value",args.getString("newPriceListName"));
                                } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                            vals.put("val1",oldJson.toString());
                            vals.put("val2",newJson);
                            createRequest[0] = true;
                        }else{
                            createRequest[0] = false;
                            errorMessage[0] = "Select a Pricelist.";
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }else if(selectedRequestType[0].equalsIgnoreCase("update_chain")){
                    try{
                        JSONObject oldJson = new JSONObject();
                        try {
                            // Old parent chain comes from the row. A parentID of "0" is the
                            // placeholder and refuses the request.
                            if(row.hasField("parent_id")) {
                                oldJson.put("id",row.getM2ORecord("parent_id").getID());
                                oldJson.put("value",row.getM2ORecord("parent_id").browse().getString("name"));
                            }
                            } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        vals.put("val1",oldJson.toString());
                        if(!parentID[0].equalsIgnoreCase("0")){
                            JSONObject newJson = new JSONObject();
                            try {
                                newJson.put("id",parentID[0]);
                                newJson.put("value",newParentName[0]);
                                } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                            vals.put("val1",oldJson.toString());
                            vals.put("val2",newJson);
                            createRequest[0] = true;
                        }else{
                            createRequest[0] = false;
                            errorMessage[0] = "Select a Parent Outlet.";
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }else if(selectedRequestType[0].equalsIgnoreCase("reassign_lead")){
                    try{
                        JSONObject oldJson = new JSONObject();
                        try {
                            // The new owner's sale_team_id is sent as team_id alongside the user,
                            // so the lead moves with its team link.
                            if(row.hasField("user_id")) {
                                oldJson.put("user_id",row.getM2ORecord("user_id").getID());
                                oldJson.put("value",row.getM2ORecord("user_id").browse().getString("user_name"));
                            }
                            } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        vals.put("val1",oldJson.toString());
                        if(!userID[0].equalsIgnoreCase("0")){
                            JSONObject newJson = new JSONObject();
                            try {
                                OEDataRow userRow = new ResUsersDB(context).select(Integer.parseInt(userID[0]));
                                newJson.put("user_id",userID[0]);
                                newJson.put("team_id",userRow.getString("sale_team_id"));
                                newJson.put("value",newUserName[0]);
                                } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                            vals.put("val1",oldJson.toString());
                            vals.put("val2",newJson);
                            createRequest[0] = true;
                        }else{
                            createRequest[0] = false;
                            errorMessage[0] = "Select a User.";
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }else if(selectedRequestType[0].equalsIgnoreCase("contact_details")){
                    // Old values are recorded only for fields whose holder text is non-empty. The
                    // contact name's old value is read from the row's ref field. For example,
                    // typing only a mobile gives val1 {"mobile": old} and val2 {"mobile": new}.
                    JSONObject oldJson = new JSONObject();
                    try {
                        if(!emailValue[0].equalsIgnoreCase("")){
                            if(row.hasField("email")){
                                oldJson.put("email",row.getString("email"));
                            }
                        }
                        if(!phoneValue[0].equalsIgnoreCase("")){
                            if(row.hasField("phone")){
                                oldJson.put("phone",row.getString("phone"));
                            }
                        }if(!mobileValue[0].equalsIgnoreCase("")){
                            if(row.hasField("mobile")){
                                oldJson.put("mobile",row.getString("mobile"));
                            }
                        }if(!contactNameValue[0].equalsIgnoreCase("")){
                            if(row.hasField("ref")){
                                oldJson.put("contact_name",row.getString("ref"));
                            }
                        }if(!retailerNameValue[0].equalsIgnoreCase("")){
                            if(row.hasField("name")){
                                oldJson.put("outlet_name",row.getString("name"));
                            }
                        }
                        } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The request is refused unless at least one field was typed into, and each
                    // typed field sets it back to true.
                    createRequest[0] = false;
                    errorMessage[0] = "Update atleast one of the values.";
                    vals.put("val1",oldJson);
                    JSONObject jo = new JSONObject();
                    try {
                        if(!emailValue[0].equalsIgnoreCase("")){
                            jo.put("email",emailIDField.getText().toString());
                            createRequest[0] = true;
                        }
                        if(!phoneValue[0].equalsIgnoreCase("")){
                            jo.put("phone",contactNumberField.getText().toString());
                            createRequest[0] = true;
                        }if(!mobileValue[0].equalsIgnoreCase("")){
                            jo.put("mobile",mobileNumberField.getText().toString());
                            createRequest[0] = true;
                        }if(!contactNameValue[0].equalsIgnoreCase("")){
                            jo.put("contact_name",contactNameField.getText().toString());
                            createRequest[0] = true;
                        }if(!retailerNameValue[0].equalsIgnoreCase("")) {
                            jo.put("outlet_name",outletNameField.getText().toString());
                            createRequest[0] = true;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    vals.put("val2",jo.toString());
                }else if(selectedRequestType[0].equalsIgnoreCase("tax_details")){

                    JSONObject jo = new JSONObject();
                    JSONObject oldTaxJson = new JSONObject();
                    try {
                        // Old and new values are included only for fields that are visible.
                        // Nothing here checks for blank input. The duplicate and tax verification
                        // steps at save time run only when their feature flags are installed.
                        if(gstIDField.getVisibility() == View.VISIBLE){
                            if(row.hasField("gst_id")){
                                oldTaxJson.put("gst",row.getString("gst_id"));
                            }

                        }if(panIDField.getVisibility() == View.VISIBLE){
                            if(row.hasField("pan")){
                                oldTaxJson.put("pan",row.getString("pan"));
                            }
                        }
                        vals.put("val1",oldTaxJson);
                        if(gstIDField.getVisibility() == View.VISIBLE){
                            jo.put("gst",gstIDField.getText().toString());
                        }if(panIDField.getVisibility() == View.VISIBLE){
                            jo.put("pan",panIDField.getText().toString());
                        }if(taxCodeField.getVisibility() == View.VISIBLE){
                            jo.put("tax_code",taxCodeField.getText().toString());
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                    vals.put("val2",jo.toString());
                } else if(selectedRequestType[0].equalsIgnoreCase("change_beat")){

                    // A beatID of "0" is the header entry and is refused. The old beat is the one
                    // in args' beatplanid, with its name looked up locally.
                    if(!beatID[0].equalsIgnoreCase("0")){
                        createRequest[0] = true;
                        JSONObject oldBeat = new JSONObject();
                        try {
                            OEDataRow beatRow = new BeatPlanDB(context).select(args.getInt("beatplanid"));
                            String beatName = "";
                            if(beatRow != null){
                                beatName = beatRow.getString("name");
                            }
                            oldBeat.put("id",args.getInt("beatplanid"));
                            oldBeat.put("value",beatName);
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                        vals.put("val1",oldBeat.toString());
                        JSONObject newBeat = new JSONObject();
                        try {
                            newBeat.put("id",beatID[0]);
                            newBeat.put("value",newBeatName[0]);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        vals.put("val2",newBeat.toString());
                    }else{
                        createRequest[0] = false;
                        errorMessage[0] = "Select a Beat.";
                    }
                }else if(selectedRequestType[0].equalsIgnoreCase("einvoice")){

                        // val1 holds the current flag and val2 its opposite. An outlet without
                        // has_einvoice gives {"einvoice":false} then {"einvoice":true}.
                        boolean einvoiceStatus = false;
                        if(row.hasField("has_einvoice")){
                            einvoiceStatus = row.getBoolean("has_einvoice");
                        }
                        JSONObject json = new JSONObject();
                        try{
                            json.put("einvoice",einvoiceStatus);
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                        vals.put("val1",json.toString());


                        json = new JSONObject();
                    try {
                        json.put("einvoice",!einvoiceStatus);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    vals.put("val2",json.toString());
                }else if(selectedRequestType[0].equalsIgnoreCase("allowed_actions")){
                    JSONObject oldActions = new JSONObject();
                    try{
                        // Current actions come from this retailer's sequence row when exactly one
                        // exists, otherwise from the first application row. The actions are a
                        // comma list, so "return,disable_replace" gives return true and replace
                        // false. A missing word also counts as false.
                        List<OEDataRow> known_queries = new PartnerSequenceDB(context).selectRaw("partner_id = "+args.getInt("retailer_id"));
                        if(known_queries.size() == 1 && known_queries.get(0).hasField("allowed_actions")){
                            String actions = known_queries.get(0).getString("allowed_actions");
                            if(actions != null && actions.length() > 0){
                                List<String> myActions = Arrays.asList(actions.split(","));
                                if(myActions.contains("return")){
                                    oldActions.put("return",true);
                                }else if(myActions.contains("disable_return")){
                                    oldActions.put("return",false);
                                }else{
                                    oldActions.put("return",false);
                                }
                                if(myActions.contains("replace")){
                                    oldActions.put("replace",true);
                                }else if(myActions.contains("disable_replace")){
                                    oldActions.put("replace",false);
                                }else{
                                    oldActions.put("replace",false);
                                }
                            }
                        }else {
                            List<OEDataRow> application = new ApplicationDB(context).select();
                            if(application.size() > 0){
                                OEDataRow appRow = application.get(0);
                                if(appRow.hasField("allowed_actions")) {
                                    String actions = appRow.getString("allowed_actions");
                                    if(actions == null || actions.length() <= 0){
                                        oldActions.put("return",false);
                                        oldActions.put("replace",false);
                                    }else{
                                        List<String> myActions = Arrays.asList(actions.split(","));
                                        if (myActions.contains("return")) {
                                            oldActions.put("return", true);
                                        } else if (myActions.contains("disable_return")) {
                                            oldActions.put("return", false);
                                        } else {
                                            oldActions.put("return", false);
                                        }
                                        if (myActions.contains("replace")) {
                                            oldActions.put("replace", true);
                                        } else if (myActions.contains("disable_replace")) {
                                            oldActions.put("replace", false);
                                        } else {
                                            oldActions.put("replace", false);
                                        }
                                    }
                                }else {
                                    oldActions.put("return", false);
                                    oldActions.put("replace", false);
                                }
                            }else{
                                oldActions.put("return", false);
                                oldActions.put("replace", false);
                            }
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                    vals.put("val1",oldActions.toString());
                    JSONObject newActions = new JSONObject();
                    // Only changed options are sent. Position 1 sends true, 2 sends false, and 0
                    // sends nothing. Leaving both at No Change refuses the request.
                    try {
                        if(returnType[0] == 1){
                            newActions.put("return",true);
                        }else if(returnType[0] == 2){
                            newActions.put("return",false);
                        }
                        if(replaceType[0] == 1){
                            newActions.put("replace",true);
                        }else if(replaceType[0] == 2){
                            newActions.put("replace",false);
                        }
                        if(returnType[0] == 0 && replaceType[0] == 0){
                            errorMessage[0] = "Select atleast one option.";
                            createRequest[0] = false;
                        }else{
                            createRequest[0] = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    vals.put("val2",newActions.toString());
                }else if(selectedRequestType[0].equalsIgnoreCase("preorder")){

                    // Same toggle as e-invoice, using the purchase order flag.
                    boolean preorderStatus = false;
                    if(row.hasField("has_purchase_order")){
                        preorderStatus = row.getBoolean("has_purchase_order");
                    }
                    JSONObject json = new JSONObject();
                    try{
                        json.put("preorder",preorderStatus);
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                    vals.put("val1",json.toString());

                    json = new JSONObject();
                    try {
                        json.put("preorder",!preorderStatus);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    vals.put("val2",json.toString());
                }else if(selectedRequestType[0].equalsIgnoreCase("closure")){
                   vals.put("val1","");
                   vals.put("val2","");
                }else if(selectedRequestType[0].equalsIgnoreCase("suspend")){
                    // Records the retailer and its beat-plan retailer row for the current beat,
                    // with bpr_id 0 when no such row exists. val2 is empty.
                    JSONObject suspendJSON = new JSONObject();
                    try{
                        suspendJSON.put("retailer_id",args.getInt("retailer_id"));
                        int bpr_id = 0;
                        if(args.getInt("retailer_id") > 0 && args.getInt("retailer_id") > 0){
                            List<OEDataRow> resultRow = new BeatPlanRetailerDB(context).selectRaw("retailer_id = "+args.getInt("retailer_id")+" and beat_plan_id = "+args.getInt("beatplanid"));
                            if(resultRow.size() > 0){
                                bpr_id = resultRow.get(0).getInt("id");
                            }
                        }
                        suspendJSON.put("bpr_id",bpr_id);
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                    vals.put("val1",suspendJSON);
                    vals.put("val2","");
                }else if(selectedRequestType[0].equalsIgnoreCase("others")){
                    // val2 maps the configured field_name to the picked option (json type) or the
                    // typed text (other types). For example, field_name Shop Size with text 200
                    // gives {"Shop Size":"200"}.
                    vals.put("val1",new JSONObject());
                    JSONObject jo = new JSONObject();
                    try {
                         if(selectedRequest[0] != null && selectedRequest[0].getString("field_type").equalsIgnoreCase("json")){
                            jo.put(selectedRequest[0].getString("field_name"),othersValue[0]);
                        }else if(selectedRequest[0] != null){
                            jo.put(selectedRequest[0].getString("field_name"),othersValueField.getText().toString());
                        }else{
                            createRequest[0] = false;
                            errorMessage[0] = "Configuration Issue. Kindly check with support team.";
                        }
                        vals.put("val2",jo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }else if(selectedRequestType[0].equalsIgnoreCase("program_type")){
                    try{

                        // The header entry gives "0", which is refused. The old program type is
                        // read from the row when present.
                        if(!programTypeID[0].equalsIgnoreCase("0")){
                            JSONObject oldJson = new JSONObject();
                            try {
                                if(row.hasField("program_type")) {
                                    oldJson.put("id",row.getM2ORecord("program_type").getID());
                                    oldJson.put("value",row.getM2ORecord("program_type").browse().getString("name"));
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            vals.put("val1",oldJson.toString());
                            JSONObject newJson = new JSONObject();
                            try {
                                newJson.put("id",programTypeID[0]);
                                newJson.put("value",newProgTypeName[0]);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            vals.put("val2",newJson.toString());
                        }else{
                            errorMessage[0] = "Invalid Selection of program type.";
                            createRequest[0] = false;
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }else if(selectedRequestType[0].equalsIgnoreCase("classification")){
                    JSONObject oldClass = new JSONObject();
                    try{
                        JSONObject oJson = new JSONObject();
                        if(retailerTypeSpinner.getVisibility() == View.VISIBLE){
                            if(row.hasField("retailer_type")){
                                oJson.put("id",row.getM2ORecord("retailer_type").getID());
                                oJson.put("value",row.getM2ORecord("retailer_type").browse().getString("name"));
                            }
                        }
                        // outlet_type is always written to val1, as an empty object when its
                        // picker is hidden or the row has none. class_type is written only when
                        // its picker is visible and the row has a value.
                        oldClass.put("outlet_type",oJson);
                        if(classTypeSpinner.getVisibility() == View.VISIBLE){
                            if(row.hasField("class_type")){
                                oldClass.put("class_type",row.getString("class_type"));
                            }
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                    vals.put("val1",oldClass.toString());
                    JSONObject newClass = new JSONObject();
                    try {
                        JSONObject fJson = new JSONObject();
                        if(retailerTypeSpinner.getVisibility() == View.VISIBLE){
                            if(!retailerType[0].equalsIgnoreCase("0")){
                                fJson.put("id",retailerType[0]);
                                fJson.put("value",newRetailerTypeName[0]);
                                newClass.put("outlet_type",fJson);
                                createRequest[0] = true;
                            }
                        }
                        if(classTypeSpinner.getVisibility() == View.VISIBLE){
                            if(newClassTypeID[0] > 0){
                                newClass.put("class_type",classType[0]);
                            }
                        }
                        // The request passes when a class with an id above 0 or an outlet type
                        // other than "0" is chosen. Picking only class B (id 2) passes, and
                        // leaving both on their headers is refused.
                        if(newClassTypeID[0] <= 0 && (retailerType[0] == null || retailerType[0].equalsIgnoreCase("0"))){
                            createRequest[0] = false;
                            errorMessage[0] = "Update atleast one value to submit request.";
                        }else{
                            createRequest[0] = true;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    vals.put("val2",newClass.toString());
                }else if(selectedRequestType[0].equalsIgnoreCase("vertical_mapping")){

                    try {
                        JSONArray oldVerticals = new JSONArray();
                        // val1 lists every current mapping, re-read from the table, with potential
                        // defaulting to 0.
                        List<OEDataRow> verticals = new DistributorRetailerRelDB(context).selectRaw("customer_id = " + row.getInt("id"));
                        for (OEDataRow vertical : verticals) {
                            JSONObject oldVertical = new JSONObject();
                            if (vertical.hasField("supplier_id")) {
                                oldVertical.put("supplier_id",vertical.getInt("supplier_id"));
                            }
                            if (vertical.hasField("bg_id")) {
                                oldVertical.put("bg_id",vertical.getInt("bg_id"));
                            }
                            if (vertical.hasField("config_json")) {
                                JSONObject configData = new JSONObject(vertical.getString("config_json"));
                                if (configData.has("potential")) {
                                    oldVertical.put("potential",configData.getInt("potential"));
                                }else{
                                    oldVertical.put("potential",0);
                                }
                            }else{
                                oldVertical.put("potential",0);
                            }
                            oldVerticals.put(oldVertical);
                        }
                        vals.put("val1",oldVerticals);
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                    JSONArray newVerticals = new JSONArray();
                    for (OEDataRow vertical:verticalMappingList
                    ) {
                        // Only rows with a supplier id above 0 are sent. Their rel_id ties them to
                        // the existing mapping being changed, and salesman_id is added when a row
                        // carries it.
                        if(vertical.hasField("potential") && vertical.hasField("supplier_id") && vertical.getInt("supplier_id") > 0){
                            JSONObject newVertical = new JSONObject();
                        try {
                                newVertical.put("supplier_id",vertical.getInt("supplier_id"));
                                newVertical.put("potential",vertical.getInt("potential"));
                                newVertical.put("bg_id",vertical.getInt("vertical_id"));
                                if(vertical.hasField("salesman_id")){
                                    newVertical.put("salesman_id",vertical.getInt("salesman_id"));
                                }
                                newVertical.put("rel_id",vertical.getInt("rel_id"));
                            newVerticals.put(newVertical);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                        }
                    }
                    if(newVerticals.length() > 0){
                        vals.put("val2",newVerticals);
                        createRequest[0] = true;
                    }else{
                        createRequest[0] = false;
                        errorMessage[0] = "Suppier is not mapped for any vertical. Please map supplier for atleast one vertical.";
                    }
                }
                else if(selectedRequestType[0].equalsIgnoreCase("add_vertical_mapping")){
                    // Same filter as vertical_mapping, but without rel_id because these mappings
                    // do not exist yet. val1 is not written for this type.
                    JSONArray newVerticals = new JSONArray();
                    for (OEDataRow vertical:verticalMappingList
                    ) {
                        if(vertical.hasField("potential") && vertical.hasField("supplier_id") && vertical.getInt("supplier_id") > 0){
                            JSONObject newVertical = new JSONObject();
                            try {
                                newVertical.put("supplier_id",vertical.getInt("supplier_id"));
                                newVertical.put("potential",vertical.getInt("potential"));
                                if(vertical.hasField("salesman_id")){
                                    newVertical.put("salesman_id",vertical.getInt("salesman_id"));
                                }
                                newVertical.put("bg_id",vertical.getInt("vertical_id"));
                                newVerticals.put(newVertical);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    if(newVerticals.length() > 0){
                        vals.put("val2",newVerticals);
                        createRequest[0] = true;
                    }else{
                        createRequest[0] = false;
                        errorMessage[0] = "Suppier is not mapped for any vertical. Please map supplier for atleast one vertical.";
                    }
                }
                else if(selectedRequestType[0].equalsIgnoreCase("remove_vertical_mapping")){
                    JSONArray newVerticals = new JSONArray();
                    JSONArray oldVeticalMapping = new JSONArray();
                    for (OEDataRow vertical:verticalMappingList
                    ) {
                        // Rows with a supplier all go into the old list. Those flagged remove also
                        // go into val2, and at least one must be flagged.
                        if(vertical.hasField("potential") && vertical.hasField("supplier_id") && vertical.getInt("supplier_id") > 0){
                            JSONObject newVertical = new JSONObject();
                            try {
                                newVertical.put("supplier_id",vertical.getInt("supplier_id"));
                                newVertical.put("potential",vertical.getInt("potential"));
                                newVertical.put("bg_id",vertical.getInt("vertical_id"));
                                newVertical.put("rel_id",vertical.getInt("rel_id"));
                                if(vertical.hasField("remove") && vertical.getBoolean("remove")){
                                    newVerticals.put(newVertical);
                                    oldVeticalMapping.put(newVertical);
                                }else{
                                    oldVeticalMapping.put(newVertical);
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    if(newVerticals.length() > 0){
                        vals.put("val2",newVerticals);
                        createRequest[0] = true;
                        if(oldVeticalMapping.length() > 0){
                            vals.put("val1",oldVeticalMapping);
                        }
                    }else{
                        createRequest[0] = false;
                        errorMessage[0] = "No Vertical mapping records are selected. Select atleast one record to raise request.";
                    }
                } else if(selectedRequestType[0].equalsIgnoreCase("asset_transfer")){

                    try {
                        JSONObject oldJson = new JSONObject();
                        try {
                            if(row.hasField("id")) {
                                oldJson.put("partner_id",row.getInt("id"));
                                oldJson.put("value",row.getString("name"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        vals.put("val1",oldJson.toString());
                        // Both an asset and a target outlet are required. When both are missing,
                        // the asset message wins.
                        if(assetID[0] != 0 && toOutletID[0] != 0){
                            JSONObject newJson = new JSONObject();
                            try {
                                newJson.put("asset_id",assetID[0]);
                                newJson.put("asset_name",assetName[0]);
                                newJson.put("partner_id",toOutletID[0]);
                                newJson.put("partner_name",toOutletName[0]);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                            vals.put("val1",oldJson.toString());
                            vals.put("val2",newJson);
                            createRequest[0] = true;
                        }else{
                            if(assetID[0] == 0){
                                errorMessage[0] = "Select a "+LabelConfigModel.Asset+".";
                            } else if(toOutletID[0] == 0){
                                errorMessage[0] = "Select a "+LabelConfigModel.Retailer+".";
                            }
                            createRequest[0] = false;
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }else{
                    Toast.makeText(context, "Error in this...", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Checked after the type branch, so a missing mandatory photo overrides any
                // earlier success. It is checked only when the config asks for it.
                if(finalSelectedConfig.has("image_config")){
                    try {
                        String image_config = finalSelectedConfig.getString("image_config");
                        if(image_config.equalsIgnoreCase("image_mandatory") && attachedimage == null){
                            createRequest[0] = false;
                            errorMessage[0] = "Upload image to crete the change request.";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                try {
                  if(createRequest[0]) {
                      // Tax changes may go through server checks first. With the duplicate-check
                      // feature, checkEntityDuplicate runs, and that may chain to verification.
                      // Without it, verification runs when its own feature is enabled, and
                      // otherwise the row is saved directly. In every path the popup closes before
                      // any asynchronous check has reported.
                      if(selectedRequestType[0].equalsIgnoreCase("tax_details")){
                          if(ModulesConfig.IsInstalled("feature_check_entity_duplicate",context)){
                              checkEntityDuplicate(context,gstIDField.getText().toString(),panIDField.getText().toString(),partner_type, vals, selectedRequestConfig, args);
                              finalPopupWindow.dismiss();
                          }else{
                              if(ModulesConfig.IsInstalled("feature_verify_tax_details_request",context)){
                                  verifyTaxDetailsAndRaiseRequest(context, vals, selectedRequestConfig, args);
                                  finalPopupWindow.dismiss();
                              }else{
                                  createRequestRecord(context,vals,selectedRequestConfig[0],args);
                                  finalPopupWindow.dismiss();
                              }
                          }
                      }else{
                          createRequestRecord(context,vals,selectedRequestConfig[0],args);
                          finalPopupWindow.dismiss();
                      }
                    }else{
                        Toast.makeText(context, errorMessage[0], Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception ex){
                    Toast.makeText(context, "Request Failed!", Toast.LENGTH_SHORT).show();
                    ex.printStackTrace();
                }
            }
        });

        // The picker opens at the row's partner coordinates. If either is 0 or missing, it opens
        // at the tracker's best fix instead.
        locationPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    double partnerLat = 0;
                    double partnerLong = 0;
                    if(row.hasField("partner_latitude") && row.hasField("partner_longitude")){
                        partnerLat = row.getDouble("partner_latitude");
                        partnerLong = row.getDouble("partner_longitude");
                    }
                    if(partnerLat == 0 || partnerLong == 0){
                        Location bestLocation = MainActivity.getLocationTracker().getBestLocation();
                        partnerLat = bestLocation.getLatitude();
                        partnerLong = bestLocation.getLongitude();
                    }
                    LocationPicker locPicker = new LocationPicker(partnerLat,partnerLong,true);
                    locPicker.setCallback(new LocationFetchCallBack() {
                        @Override
                        public void onFetched(Location location) {
                            lat[0] = location.getLatitude();
                            longi[0] = location.getLongitude();
                          // Address-based types geocode the picked point. The first task fetches
                          // the address and clears it on failure, and the second fills the fields
                          // or shows the failure text and an alert.
                          if(selectedRequestType[0].equalsIgnoreCase("location_with_address") || selectedRequestType[0].equalsIgnoreCase("add_additional_address")){
                              BaseFragment.PerformAsyncTask(context, "Fetching address . . .", new Callable<String>() {
                                  @Override
                                  public String call() throws Exception {
                                      try{
                                          fetchedAddress[0] = LocationTracker.fetchAddressUsingGoogleMap(location.getLatitude(),location.getLongitude());
                                      }catch(Exception ex){
                                          fetchedAddress[0] = null;
                                          return ex.getMessage();
                                      }
                                      return null;
                                  }
                              }, new Callable<String>() {
                                  @Override
                                  public String call() throws Exception {
                                      if(fetchedAddress[0] != null){
                                          try{
                                              chosenAddressArea[0] = fetchedAddress[0].area;
                                              chosenAddressZone[0] = fetchedAddress[0].zone;
                                              chosenAddressPincode[0] = fetchedAddress[0].pincode;
                                              chosenAddressState[0] = fetchedAddress[0].state;
                                              chosenAddressCountry[0] = fetchedAddress[0].country;
                                              chosenAddressCity[0] = fetchedAddress[0].city;
                                              updateLocationPicker.setText(fetchedAddress[0].getDisplayAddress());
                                              txt_city.setText(chosenAddressCity[0]);
                                              txt_zipcode.setText(chosenAddressPincode[0]);
                                              txt_street.setText(fetchedAddress[0].street1);
                                              txt_street2.setText(fetchedAddress[0].street2);
                                          }catch (Exception ex){
                                              ex.printStackTrace();
                                              updateLocationPicker.setText("Location Unavailable");
                                          }
                                      }else{
                                          txt_street2.setText("");
                                          updateLocationPicker.setText("Location Fetch Failed");
                                          txt_zipcode.setText("");
                                      }

                                      if(fetchedAddress[0] == null){
                                          BaseFragment.ShowAlertDialog(context,"Invalid Location","Failed to fetch address. Try moving the marker around!");
                                      }
                                      return null;
                                  }
                              });
                          }else if(selectedRequestType[0].equalsIgnoreCase("location_without_address")){
                              // Coordinate-only display uses the same 7-character cut as the
                              // submit handler, so what is shown matches what will be sent.
                              String strLat = "";
                              if(lat[0].toString().length() > 7){
                                  strLat = lat[0].toString().substring(0,7);
                              }
                              String strLong = "";
                              if(longi[0].toString().length() > 7){
                                  strLong = longi[0].toString().substring(0,7);
                              }
                              updateLocationPicker.setText("Latitude :"+strLat+", Longitude : "+strLong);
                          }
                        }
                    });
                    locPicker.show(new AppScope(context).main().getSupportFragmentManager(),"LocationPicker");
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Checks the new GST, or PAN when no GST is given, through a server method before saving. The
     * response is treated as a failure when its text contains "error" anywhere. When val2 has
     * neither key, nothing is checked and nothing is saved.
     */
    private static void verifyTaxDetailsAndRaiseRequest(Context mContext, OEValues vals, JSONObject[] selectedRequestConfig, Bundle pBundle) throws JSONException {
        JSONObject newVals = new JSONObject(vals.getString("val2"));
        if(newVals.has("gst")){
            String[] jsonResponse = {""};
            BaseFragment.PerformAsyncTask(mContext,"Verifying GST..", new Callable<String>() {
                @Override
                public String call() throws Exception {
                    // The server method name and argument key differ for GST and PAN:
                    // get_gstin_details with gst_id, and get_pan_details with pan.
                    JSONObject jsonArgs = new JSONObject();
                    jsonArgs.put("gst_id",newVals.getString("gst"));
                    OdooSyncResponse reply = new OdooSyncResponse();
                    reply = new RetailerDB(mContext).callMethod("get_gstin_details",jsonArgs,reply);
                    jsonResponse[0] = reply.get().result.toString();
                    return null;
                }
            }, new Callable<String>() {
                @Override
                public String call() throws Exception {
                    if(jsonResponse[0].contains("error")){
                        BaseFragment.ShowAlertDialog(mContext,"Invalid GST ID","Please check the GST number entered.");
                    }else{
                        createRequestRecord(mContext,vals,selectedRequestConfig[0],pBundle);
                    }
                    return null;
                }
            });
        }else if(newVals.has("pan")){
            String[] jsonResponse = {""};
            BaseFragment.PerformAsyncTask(mContext,"Verifying PAN..", new Callable<String>() {
                @Override
                public String call() throws Exception {
                    JSONObject jsonArgs = new JSONObject();
                    jsonArgs.put("pan",newVals.getString("pan"));
                    OdooSyncResponse reply = new OdooSyncResponse();
                    reply = new RetailerDB(mContext).callMethod("get_pan_details",jsonArgs,reply);
                    jsonResponse[0] = reply.get().result.toString();
                    return null;
                }
            }, new Callable<String>() {
                @Override
                public String call() throws Exception {
                    if(jsonResponse[0].contains("error")){
                        BaseFragment.ShowAlertDialog(mContext,"Invalid PAN Number","Please check the PAN number entered.");
                    }else{
                        createRequestRecord(mContext,vals,selectedRequestConfig[0],pBundle);
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Asks the server whether another entity already has this GST or PAN. Only code 201 lets the
     * save continue, and it then goes through tax verification when that feature is enabled. Any
     * other code, a missing code or a thrown error leads to the "Entity Exists" alert path, or to
     * no save at all.
     */
    private static void checkEntityDuplicate(Context mContext, String gst, String pan, String partnerType, OEValues vals, JSONObject[] selectedRequestConfig, Bundle pBundle) {
        final boolean[] proceed = {false};
        final String[] responseText = {""};
        BaseFragment.PerformAsyncTask(mContext, "Checking for Duplicate", new Callable<String>() {
            @Override
            public String call() throws Exception {
                JSONObject jsonParams = new JSONObject();
                jsonParams.put("type",partnerType);
                jsonParams.put("gst_id",gst);
                jsonParams.put("pan",pan);
                jsonParams.put("mobile","");
                jsonParams.put("license","");
                // The non_vertical flag is added only when the mobile duplicate feature is
                // installed. Mobile and license are always sent empty.
                if(ModulesConfig.IsInstalled("feature_mobile_duplicate_check",mContext)){
                    jsonParams.put("non_vertical",true);
                }
                OdooSyncResponse reply = new OdooSyncResponse();
                reply = new RetailerDB(mContext).callMethod("partner_duplicate_check_v2",jsonParams,reply);
                JSONObject jsonObject = new JSONObject(reply.get().result.toString());
                jsonObject.getInt("code");
                if(jsonObject.has("code")){
                    int code = jsonObject.getInt("code");
                    if(code == 201){
                        proceed[0] = true;
                    }else{
                        proceed[0] = false;
                    }
                }else{
                    proceed[0] = false;
                }
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                if(proceed[0]){
                   if(ModulesConfig.IsInstalled("feature_verify_tax_details_request",mContext)){
                       verifyTaxDetailsAndRaiseRequest(mContext,vals,selectedRequestConfig,pBundle);
                   }else{
                       createRequestRecord(mContext,vals,selectedRequestConfig[0],pBundle);
                   }
                }else{
                    BaseFragment.ShowAlertDialog(mContext,"Entity Exists!", responseText[0] + "\n There is an entity with this details. Cannot raise change request.");
                }
                return null;
            }
        });
    }

    /**
     * Saves the draft locally, then reads back the new row's mid to find it again after sync. The
     * photo is uploaded, other screens are told the request finished, and a sync is started. When
     * the config has self_approve true, the request is then approved on the server and the
     * affected entity is re-synced.
     */
    public static void createRequestRecord(Context context, OEValues vals, JSONObject selectedConfig, Bundle args) throws Exception {
        // create returns the new local id. The same id is used as the gallery record's rel_id,
        // which performUpload remaps once the server assigns a real id.
        long response = new OutletChangeRequestDB(context).create(vals);
        String name = new OutletChangeRequestDB(context).select((int) response).getString("mid");
        Toast.makeText(context, "Request Confirmed!", Toast.LENGTH_SHORT).show();
        if(attachedimage != null){
            String attachedImage64String = getEncoded64ImageStringFromBitmap(attachedimage);
            uploadRetailerGallery(context, attachedImage64String, vals.getString("request_type"), args.getInt("retailer_id"),"cr",response);
        }
        new AppScope(context).main().mainframe.getForeground().setAlpha(0);
        // The broadcast is limited to this app's package.
        Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
        intent.setPackage(context.getPackageName());
        intent.putExtra("status", "request_finished");
        context.sendBroadcast(intent);
        BaseFragment.PerformAsyncTask(context, "Syncing Requests", new Callable<String>() {
            @Override
            public String call() throws Exception {
                try {
                    new OutletChangeRequestDB(context);
                    OutletChangeRequestDB.performSyncData(context, false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                // The lookup by mid after sync finds the row the server sent back. Only a row with
                // a positive id is approved, because a local id cannot be sent to the server.
                if(selectedConfig != null && selectedConfig.has("self_approve") && selectedConfig.getBoolean("self_approve")){
                        OutletChangeRequestDB requestDB = new OutletChangeRequestDB(context);
                        OEDataRow requestRow = requestDB.select(name);
                        if(requestRow != null){
                            if(requestRow.getInt("id") > 0){
                            BaseFragment.PerformAsyncTask(context, "Approving Request", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    // Approval sends the request id, the state approved and a
                                    // fixed comment. Only a success value of "Update Success"
                                    // counts as success, and an error message is read when
                                    // present.
                                    JSONObject jsonParams = new JSONObject();
                                    jsonParams.put("id",requestRow.getInt("id"));
                                    jsonParams.put("state","approved");
                                    jsonParams.put("approver_comments","Auto Approved");
                                    OdooSyncResponse reply = new OdooSyncResponse();
                                    reply = requestDB.callMethod("updateChangeRequestV2",jsonParams,reply);
                                    String errorMessage = "";
                                    if(reply != null && reply.get() != null && reply.get().result != null){
                                        OdooResult res = reply.get().result;
                                        if(res != null && res.has("success") && res.get("success").equals("Update Success")){
                                            errorMessage = "";
                                        }else if(res != null && res.has("error")){
                                            if(res.getJSONObject("error").has("message") && !res.getJSONObject("error").getString("message").equalsIgnoreCase("")){
                                                errorMessage = res.getJSONObject("error").getString("message");
                                            }else{
                                                errorMessage = "Error while Updating Outlet Request";
                                            }
                                        }
                                    }else{
                                        // With no server reply the task stops without re-syncing
                                        // the entity.
                                        errorMessage = "No Response from server";
                                        return null;
                                    }
                                    // The partner_type picks which single-entity sync refreshes
                                    // the changed record. Retailer, or a missing partner_type,
                                    // uses the retailer sync. Project and influencer use their
                                    // own. Supplier uses the distributor sync. Leads and users get
                                    // no entity sync, only the request sync below.
                                    if(requestRow.hasField("partner_type") && !requestRow.getString("partner_type").equalsIgnoreCase("retailer")){
                                        if(requestRow.hasField("partner_type") && !requestRow.getString("partner_type").equalsIgnoreCase("project")){
                                            if(requestRow.hasField("partner_type") && !requestRow.getString("partner_type").equalsIgnoreCase("influencer")){
                                                if(!requestRow.hasField("partner_type") || requestRow.getString("partner_type").equalsIgnoreCase("supplier")){
                                                    //Supplier Sync
                                                    new DistributorDB(context);
                                                    DistributorDB.performSingleDistributorSync(context,requestRow.getInt("outlet_id"));
                                                }
                                            }else{
                                                //Influencer Sync
                                                new InfluencersDB(context).performSingleEntityDownload(context,requestRow.getInt("outlet_id"));
                                            }
                                        }else{
                                            //Project Sync
                                          new ProjectsDB(context).performSingleEntityDownload(context,requestRow.getInt("outlet_id"));
                                        }
                                    }else{
                                        //Retailer/Dealer Sync
                                        RetailerService.PerformSingleRetailerSync(context,requestRow.getInt("outlet_id"),true);
                                    }
                                    // Pulls the approved state back so the local row leaves draft.
                                    performSyncData(context, false);
                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    Intent update = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                    update.setPackage(context.getPackageName());
                                    update.putExtra("status", "change_request_updated");
                                    context.sendBroadcast(update);
                                    return null;
                                }
                            });
                            }
                        }
                }else{
                    Intent update = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                    update.setPackage(context.getPackageName());
                    update.putExtra("status", "change_request_updated");
                    context.sendBroadcast(update);
                }

                return null;
            }
        });
    }

    /**
     * Stores the photo as a gallery record linked to the request by rel_model, rel_field and
     * rel_id. The name is the request type plus the date, for example credit_limit- followed by
     * the current date. The comment carries imageRef, which is empty for every type except
     * tax_exemption. imageRef is cleared afterwards so the next request cannot reuse it.
     */
    private static void uploadRetailerGallery(Context context, String attachedImage64String, String request_type, long retailerID, String rel_field, long rel_id) throws Exception {
        OEValues values = new OEValues();
        values.put("partner_id",retailerID);
        values.put("datas",attachedImage64String);
        values.put("name",request_type+"-"+OEDate.getDate());
        values.put("create_date",OEDate.getDate());
        values.put("visibility","");
        values.put("categ_id",0);
        values.put("image_type",request_type);
        values.put("rel_field",rel_field);
        values.put("rel_id",rel_id);
        values.put("rel_model","outlet_change_request");
        values.put("rel_field",rel_field);
        values.put("comment","CR Reference - "+imageRef);
        new ShelfAnalysisDB(context).create(values);
        imageRef = "";
    }

    /**
     * Compresses as JPEG at quality 70 and encodes without line breaks, so the string can be
     * stored as a single value.
     */
    public static String getEncoded64ImageStringFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
        byte[] byteFormat = stream.toByteArray();
        return Base64.encodeToString(byteFormat, Base64.NO_WRAP);
    }

    /**
     * Shows a full-screen list of request types grouped into cards. Only entries with allow_change
     * true are listed. They are grouped by field_categ, and entries with no category or the text
     * "null" go under Others. For example, two Contact entries and one without a category give a
     * Contact card with two items and an Others card with one. HashMap iteration sets the card
     * order, so it is not fixed.
     */
    public static void RequestCategoryPicker(Context context, String partner_type, Bundle args, OEDataRow row, JSONArray selection) throws JSONException {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.cr_category_picker_popup, null);
        PopupWindow window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        ImageView closeButton = view.findViewById(R.id.close);
        LinearLayout contentLayout = view.findViewById(R.id.contentLayout);
        Map<String, JSONArray> categoryMap = new HashMap<>();

        for (int i=0;i<selection.length();i++){
            JSONObject object = selection.getJSONObject(i);
            if(object.has("allow_change") && object.getBoolean("allow_change")){
                if(object.has("field_categ") && object.getString("field_categ") != null && !object.getString("field_categ").equalsIgnoreCase("null")){
                    String key = object.getString("field_categ");
                    if(categoryMap.containsKey(key)){
                        JSONArray value = categoryMap.get(key);
                        value.put(object);
                        categoryMap.put(key,value);
                    }else{
                        JSONArray value = new JSONArray();
                        value.put(object);
                        categoryMap.put(object.getString("field_categ"),value);
                    }
                }else{
                    if(categoryMap.containsKey("Others")){
                        JSONArray value = categoryMap.get("Others");
                        value.put(object);
                        categoryMap.put("Others",value);
                    }else{
                        JSONArray value = new JSONArray();
                        value.put(object);
                        categoryMap.put("Others",value);
                    }
                }
            }
        }

        for (Map.Entry<String, JSONArray> entry : categoryMap.entrySet()) {
            LinearLayout itemView = (LinearLayout) ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cr_category_card_item, null);
            TextView tvCategoryName = itemView.findViewById(R.id.categoryHeading);
            ExpandableHeightGridView gridView = itemView.findViewById(R.id.reasonsGridView);
            tvCategoryName.setText(entry.getKey());
            // Each card gets the popup window, so a tapped item can close the picker.
            RequestItemAdapter categoryItemAdapter = new RequestItemAdapter(context,entry.getValue(),partner_type,args,row,window);
            gridView.setAdapter(categoryItemAdapter);
            gridView.setExpanded(true);
            contentLayout.addView(itemView);
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
            }
        });
        window.setFocusable(true);
        // Showing is posted to the drawer layout, the same way as the request popup.
        new AppScope(context).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                window.showAtLocation(new AppScope(context).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }
    /**
     * Opens the pricelist product screen as a detail fragment, passing args with the pricelist
     * name, the id and the request type.
     */
    public static void showPricelistCreatePopup(Context context, Bundle args) throws Exception {
        new AppScope(context).main().startDetailFragment(new PricelistProductSelector(),args);
    }

    /**
     * Sets a grid's height from its first item so the grid does not scroll inside its parent.
     * Every row is assumed to be as tall as the first item.
     */
    public static void setGridViewHeightBasedOnChildren(GridView gridView, int columns) {
        ListAdapter listAdapter = gridView.getAdapter();
        // No adapter, or no items, means no change to the height.
        if (listAdapter == null)
            return;
        int totalRows = listAdapter.getCount();
        if (totalRows == 0)
            return;
        View listItem = listAdapter.getView(0, null, gridView);
        // Measuring with 0, 0 uses unspecified specs, so the item reports the height it wants.
        listItem.measure(0, 0);
        int totalHeight = listItem.getMeasuredHeight();
        // Seven items in three columns give (7 + 2)/3 = 3 rows. With no more items than columns, the
        // height of one row is used.
        if (totalRows > columns) {
            totalRows = (totalRows + columns - 1)/columns;
            totalHeight *= totalRows;
        }
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        // A fixed 150 pixels is added on top of the measured rows.
        totalHeight += 150;
        params.height = totalHeight;
        gridView.setLayoutParams(params);
    }
}
