/*
 * Shows one partner asset, found by the mid string passed in the fragment arguments, as a details
 * screen. onCreate stores the identifiers; onCreateView then loads the record and turns each
 * section (status, purchase order, vendor, attributes, serial, install date, request, approval,
 * deployment, verification, photos, survey) on or off depending on which fields the record
 * carries. It also wires links that open child screens for activities, service requests, the
 * gallery and a survey result. The list of gallery rows is held in a field shared by the view
 * code, LoadGalleryData and the inner ImageAdapter. When no photos are stored yet, the screen
 * downloads them and then redraws the photo grid.
 */
package com.renroza.salesdiary.asset;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.profiling.QuestionnaireDB;
import com.renroza.salesdiary.profiling.ResultDB;
import com.renroza.salesdiary.profiling.SurveyQuestionList;
import com.renroza.salesdiary.servicemanagement.ServiceManagementHome;
import com.renroza.salesdiary.servicemanagement.ServiceRequestsDB;
import com.renroza.salesdiary.util.FileHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Fragment whose fields are all bound in onCreateView, so none of them may be used before that
 * method has run.
 */
public class AssetDetails extends BaseFragment {
    LinearLayout goBackLyt;
    LinearLayout serial_no_lyt;
    LinearLayout attributeLyt;
    LinearLayout vendor_lyt;

    //Asset Name
    TextView tvAssetName;


    //Serial No
    TextView tvSerialNo,
            tvVendor,tvStatus,
            txvAttribute,txvPoNo,txvPODate,txvPoAmount;

    //Requester
    LinearLayout requestedLyt;
    TextView txvRequestedBy;
    TextView txvRequestedDate;
    TextView txvRequesterComment;

    //Approval
    LinearLayout approved_lyt;
    TextView txvApprovedBy;
    TextView txvApprovedDate;
    TextView txvApprovedComment;


    //Deployer
    LinearLayout deployed_lyt;
    LinearLayout dp_verification_lyt;
    LinearLayout image_lyt;
    TextView txvVerifiedBy;
    TextView txvDeployedBy;
    TextView txvDeployedDate;
    TextView txvDeployedComment;
    TextView txvVerifiedDate;
    private GridView gallery;
    /**
     * Gallery rows shared with ImageAdapter and the download callback. LoadGalleryData replaces
     * the whole list rather than adding to it, and the adapter reads this field by position each
     * time it is asked, so it always sees the latest list.
     */
    List<OEDataRow> rows;

    //Approved & Requested Qty
    LinearLayout approvedQtyLyt;
    TextView txvApprovedQty;

    LinearLayout reqQtyLyt;
    TextView txvReqQty;

    /**
     * Stays 0 when the arguments have no "partner_asset_id" key, since it is a plain int.
     */
    int partner_asset_id;

    //Installed Date
    LinearLayout  installed_date_lyt;
    TextView tvInstalledDate;

    //Status
    LinearLayout status_lyt;

    //Po
    LinearLayout poLyt;

    //Btn
    Button btnSurvey;

    //View Activities
    LinearLayout viewActivitiesLyt,viewServicesLyt,viewGalleryLyt;

    @Override
    protected String setFragmentTitle() {
        return "Asset Details";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Both keys are optional. Without "partner_asset_mid" the mid stays null, and that null is
        // what the record lookups in this class receive.
        if (bundle != null && bundle.containsKey("partner_asset_mid")) {
            partner_asset_mid = bundle.getString("partner_asset_mid");
        }
        if (bundle != null && bundle.containsKey("partner_asset_id")) {
            partner_asset_id = bundle.getInt("partner_asset_id");
        }
    }
    /**
     * Key for every PartnerAssetDB lookup in this class: the main load in onCreateView,
     * LoadGalleryData and startSurvey.
     */
    String partner_asset_mid;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.asset_details, container, false);
        //Asset Name
        tvAssetName = v.findViewById(R.id.tvAssetName);


        //Serial No
        serial_no_lyt = v.findViewById(R.id.serial_no_lyt);
        goBackLyt = v.findViewById(R.id.goBackLyt);
        tvSerialNo = v.findViewById(R.id.tvSerialNo);
        txvAttribute = v.findViewById(R.id.txvAttribute);
        attributeLyt = v.findViewById(R.id.attributeLyt);

        //Requester
        requestedLyt = v.findViewById(R.id.requestedLyt);
        txvRequestedBy = v.findViewById(R.id.txvRequestedBy);
        txvRequesterComment = v.findViewById(R.id.txvRequesterComment);
        txvRequestedDate = v.findViewById(R.id.txvRequestedDate);

        //Approval
        approved_lyt = v.findViewById(R.id.approved_lyt);
        txvApprovedBy = v.findViewById(R.id.txvApprovedBy);
        txvApprovedDate = v.findViewById(R.id.txvApprovedDate);
        txvApprovedComment = v.findViewById(R.id.txvApprovedComment);

        //Approved Qty
        approvedQtyLyt = v.findViewById(R.id.approvedQtyLyt);
        txvApprovedQty = v.findViewById(R.id.txvApprovedQty);

        //Requested Qty
        reqQtyLyt = v.findViewById(R.id.reqQtyLyt);
        txvReqQty = v.findViewById(R.id.txvReqQty);

        //Deployer
        txvDeployedBy = v.findViewById(R.id.txvDeployedBy);
        txvDeployedComment = v.findViewById(R.id.txvDeployedComment);
        txvDeployedDate = v.findViewById(R.id.txvDeployedDate);

        dp_verification_lyt = v.findViewById(R.id.dp_verification_lyt);
        txvVerifiedBy = v.findViewById(R.id.txvVerifiedBy);
        txvVerifiedDate = v.findViewById(R.id.txvVerifiedDate);
        gallery = v.findViewById(R.id.btlgallery);

        //Deployer
        deployed_lyt = v.findViewById(R.id.deployed_lyt);

        //Images
        image_lyt = v.findViewById(R.id.image_lyt);


        //Installed Date
        installed_date_lyt = v.findViewById(R.id.installed_date_lyt);
        tvInstalledDate = v.findViewById(R.id.tvInstalledDate);

        //Button
        btnSurvey = v.findViewById(R.id.btnSurvey);

        //Status
        status_lyt = v.findViewById(R.id.status_lyt);
        tvStatus = v.findViewById(R.id.tvStatus);

        //vendor
        vendor_lyt = v.findViewById(R.id.vendor_lyt);
        tvVendor = v.findViewById(R.id.tvVendor);
        poLyt = v.findViewById(R.id.poLyt);
        txvPoNo = v.findViewById(R.id.txvPoNo);
        txvPODate = v.findViewById(R.id.txvPODate);
        txvPoAmount = v.findViewById(R.id.txvPoAmount);

        //View Activities
        viewActivitiesLyt = v.findViewById(R.id.viewActivitiesLyt);
        viewServicesLyt = v.findViewById(R.id.viewServicesLyt);

        //View Gallery
        viewGalleryLyt = v.findViewById(R.id.viewGalleryLyt);


        // One try block covers all the binding. Any exception, such as a JSON type error, is
        // printed and the view is still returned, and sections not yet reached keep the visibility
        // the layout gives them.
        try {
            goBackLyt.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    scope.main().setOnBackPressed(null, null);
                    scope.main().onBackPressed();
                }
            });
            // Both links start hidden and are shown only after a record is found, so a failed
            // lookup leaves no way into screens that need the record's mid.
            viewActivitiesLyt.setVisibility(View.GONE);
            viewServicesLyt.setVisibility(View.GONE);
            // Visibility here depends only on the module flag, but the click listener is attached
            // further down only when the record exists.
            if(ModulesConfig.IsInstalled("feature_asset_gallery",getActivity())){
                viewGalleryLyt.setVisibility(View.VISIBLE);
            }else {
                viewGalleryLyt.setVisibility(View.GONE);
            }
            // Every section below is filled from this one row. When it is null, the whole block is
            // skipped and only the survey check further down can run, and that check also needs a
            // record.
            OEDataRow record = new PartnerAssetDB(mContext).select(partner_asset_mid);
            if (record != null) {

                viewActivitiesLyt.setVisibility(View.VISIBLE);
                viewActivitiesLyt.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View view) throws Exception {
                        Bundle bundle = new Bundle();
                        bundle.putString("partner_asset_mid", record.getString("mid"));
                        new AppScope(mContext).main().startChildFragment(new AssetActivityList(), bundle, true);
                    }
                });

                // getInt returns an int, so only digits are joined into the raw where clause. The
                // services link needs at least one service request for this asset and the service
                // module to be installed.
                List<OEDataRow> service = new ServiceRequestsDB(mContext).selectRaw("partner_asset_id = " + record.getInt("id"));
                if(service.size() > 0 && ModulesConfig.IsInstalled("module_service_request", mContext)){
                    viewServicesLyt.setVisibility(View.VISIBLE);
                    viewServicesLyt.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View view) throws Exception {
                            Bundle bundle = new Bundle();
                            bundle.putString("partner_asset_mid", record.getString("mid"));
                            new AppScope(mContext).main().startChildFragment(new ServiceManagementHome(), bundle,false);
                        }
                    });
                }else {
                    viewServicesLyt.setVisibility(View.GONE);
                }

                viewGalleryLyt.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View view) throws Exception {
                        Bundle bundle = new Bundle();
                        bundle.putString("partner_asset_mid", record.getString("mid"));
                        // The gallery screen receives both the asset mid and the id of the partner
                        // on the record's many2one partner_id.
                        bundle.putInt("partner_id", record.getM2ORecord("partner_id").getID());
                        scope.main().startChildFragment(new AssetGalleryView(), bundle, true);
                    }
                });

                //Asset Name
                tvAssetName.setText(record.getString("name"));

                //Status
                if (record.hasField("status")) {
                    status_lyt.setVisibility(View.VISIBLE);
                    // Underscores become spaces before upper-casing, so a status like "in_use" is
                    // shown as "IN USE".
                    tvStatus.setText(record.getString("status").replace("_"," ").toUpperCase());
                } else {
                    status_lyt.setVisibility(View.GONE);
                }

                // The purchase order block opens only when config_json has "po_no", so the inner
                // check for po_no always passes. Date and amount may each be absent and then show
                // as empty text.
                if (record.hasField("config_json") && record.getJSON("config_json").has("po_no")) {
                    poLyt.setVisibility(View.VISIBLE);
                    JSONObject config = record.getJSON("config_json");
                    if (config.has("po_no")) {
                        txvPoNo.setText(config.getString("po_no"));
                    } else {
                        txvPoNo.setText("");
                    }
                    if (config.has("po_date")) {
                        txvPODate.setText(config.getString("po_date"));
                    } else {
                        txvPODate.setText("");
                    }
                    if (config.has("po_amount")) {
                        txvPoAmount.setText(config.getString("po_amount"));
                    } else {
                        txvPoAmount.setText("");
                    }

                } else {
                    poLyt.setVisibility(View.GONE);
                }


                //Vendor
                if (record.hasField("vendor_id") && record.getM2ORecord("vendor_id").getValue() != null) {
                    vendor_lyt.setVisibility(View.VISIBLE);
                    OEDataRow vendor = new ResUsersDB(mContext).select(record.getM2ORecord("vendor_id").getID());
                    if (vendor != null) {
                        tvVendor.setText(vendor.getString("user_name"));
                    } else {
                        vendor_lyt.setVisibility(View.GONE);
                    }
                } else {
                    vendor_lyt.setVisibility(View.GONE);

                }

                // Builds one text block with each key on its own line after a heading. For
                // example, {"color":"red","size":"L"} gives "Attribute\ncolor:red\nsize:L". If
                // "attribute" is not a JSON object, getJSONObject throws and control jumps to the
                // outer catch.
                if (record.hasField("config_json") && record.getJSON("config_json").has("attribute")) {
                    attributeLyt.setVisibility(View.VISIBLE);
                    JSONObject attributejson = record.getJSON("config_json").getJSONObject("attribute");
                    Iterator<String> iter = attributejson.keys();
                    StringBuilder attributeString = new StringBuilder(Html.fromHtml("<b>Attribute</b>"));
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = attributejson.getString(key);
                        attributeString.append("\n");
                        attributeString.append(Html.fromHtml("<b>" + key + "</b>"));
                        attributeString.append(":");
                        attributeString.append(value);
                    }
                    txvAttribute.setText(attributeString);
                } else {
                    attributeLyt.setVisibility(View.GONE);
                }

                // A blank barcode hides the serial row just as a missing field does.
                if (record.hasField("barcode") && !record.getString("barcode").equalsIgnoreCase("")) {
                    serial_no_lyt.setVisibility(View.VISIBLE);
                    tvSerialNo.setText(record.getString("barcode"));
                } else {
                    serial_no_lyt.setVisibility(View.GONE);
                }

                // The install date goes through getLocalDate, which shows a date only. The
                // request, approval and deployment stamps below use getLocalDateTime.
                if (record.hasField("start_date") && !record.getString("start_date").equalsIgnoreCase("")) {
                    installed_date_lyt.setVisibility(View.VISIBLE);
                    tvInstalledDate.setText(record.getLocalDate("start_date"));
                } else {
                    installed_date_lyt.setVisibility(View.GONE);
                }

                //Requester
                if (record.hasField("salesman_id")) {
                    requestedLyt.setVisibility(View.VISIBLE);
                    if (record.getM2ORecord("salesman_id").getValue() != null) {
                        OEDataRow p = new ResUsersDB(mContext).select(record.getM2ORecord("salesman_id").getID());
                        if (p != null) {
                            txvRequestedBy.setText(p.getString("user_name"));
                        } else {
                            txvRequestedBy.setText("");
                        }
                    }else {
                        txvRequestedBy.setText("");
                    }
                    if (record.hasField("comments") && !record.getString("comments").equalsIgnoreCase("")) {
                        txvRequesterComment.setText(record.getString("comments"));
                    } else {
                        txvRequesterComment.setText("");
                    }
                    if (record.hasField("create_date") && !record.getString("create_date").equalsIgnoreCase("")) {
                        txvRequestedDate.setText(record.getLocalDateTime("create_date"));
                    } else {
                        txvRequestedDate.setText("");
                    }
                    if (record.hasField("qty") && !record.getString("qty").equalsIgnoreCase("")) {
                        reqQtyLyt.setVisibility(View.VISIBLE);
                        txvReqQty.setText(record.getString("qty"));
                    } else {
                        reqQtyLyt.setVisibility(View.GONE);
                        txvReqQty.setText("");
                    }
                } else {
                    requestedLyt.setVisibility(View.GONE);

                }

                //Approved
                if (record.hasField("approved_by")) {
                    approved_lyt.setVisibility(View.VISIBLE);
                    OEDataRow p = new ResUsersDB(mContext).select(record.getM2ORecord("approved_by").getID());
                    if (p != null) {
                        txvApprovedBy.setText(p.getString("user_name"));
                    } else {
                        txvApprovedBy.setText("");
                    }
                    if (record.hasField("approved_comments") && !record.getString("approved_comments").equalsIgnoreCase("")) {
                        txvApprovedComment.setText(record.getString("approved_comments"));
                    } else {
                        txvApprovedComment.setText("");
                    }
                    if (record.hasField("approved_on") && !record.getString("approved_on").equalsIgnoreCase("")) {
                        txvApprovedDate.setText(record.getLocalDateTime("approved_on"));
                    } else {
                        txvApprovedDate.setText("");
                    }
                    if (record.hasField("approved_qty") && !record.getString("approved_qty").equalsIgnoreCase("")) {
                        approvedQtyLyt.setVisibility(View.VISIBLE);
                        txvApprovedQty.setText(record.getString("approved_qty"));
                    } else {
                        approvedQtyLyt.setVisibility(View.GONE);
                        txvApprovedQty.setText("");
                    }
                } else {
                    approved_lyt.setVisibility(View.GONE);

                }

                //Deployer
                if (record.hasField("deployed_by")) {
                    deployed_lyt.setVisibility(View.VISIBLE);
                    OEDataRow p = new ResUsersDB(mContext).select(record.getM2ORecord("deployed_by").getID());
                    if (p != null) {
                        txvDeployedBy.setText(p.getString("user_name"));
                    } else {
                        txvDeployedBy.setText("");
                    }
                    if (record.hasField("deployer_comments") && !record.getString("deployer_comments").equalsIgnoreCase("")) {
                        txvDeployedComment.setText(record.getString("deployer_comments"));
                    } else {
                        txvDeployedComment.setText("");
                    }
                    if (record.hasField("deployed_on") && !record.getString("deployed_on").equalsIgnoreCase("")) {
                        txvDeployedDate.setText(record.getLocalDateTime("deployed_on"));
                    } else {
                        txvDeployedDate.setText("");
                    }
                } else {
                    deployed_lyt.setVisibility(View.GONE);
                }
                // The verifier name comes from "dv_name" when present; otherwise "dv_by" is looked
                // up as a user id. "dv_on" is shown exactly as stored, with no local date
                // conversion.
                if (record.hasField("config_json") && record.getJSON("config_json").has("dv_by")) {
                    dp_verification_lyt.setVisibility(View.VISIBLE);
                    JSONObject config = record.getJSON("config_json");
                    if (config.has("dv_name")) {
                        txvVerifiedBy.setText(config.getString("dv_name"));
                    } else {
                        OEDataRow p = new ResUsersDB(mContext).select(config.getInt("dv_by"));
                        if (p != null) {
                            txvVerifiedBy.setText(p.getString("user_name"));
                        } else {
                            txvVerifiedBy.setText("");
                        }
                    }
                    if (config.has("dv_on")) {
                        txvVerifiedDate.setText( config.getString("dv_on"));
                    } else {
                        txvVerifiedDate.setText("");
                    }
                } else {
                    dp_verification_lyt.setVisibility(View.GONE);
                }


                // The image strip is shown when there is at least one gallery row. With none it
                // stays hidden and the download branch below runs.
                rows=LoadGalleryData() ;
                if (rows.size()>0)
                {
                    image_lyt.setVisibility(View.VISIBLE);
                    // The adapter is built after rows has been loaded, so its first count is the
                    // number of rows just checked.
                    ImageAdapter adapter = new ImageAdapter(getActivity());
                    gallery.setAdapter(adapter);
                    // Inside the scroll view the grid lays out only what its height holds: one row
                    // of the adapter's 200 px photos for every 3 of them.
                    gallery.getLayoutParams().height = 200 * ((rows.size() + 2) / 3);
                } else {
                    image_lyt.setVisibility(View.GONE);
                    // Only records with a positive id trigger a download. Otherwise the photo
                    // strip simply stays hidden.
                    if(record.getInt("id") > 0) {
                        // PerformAsyncTask receives two callables. The first fetches this asset's
                        // gallery, and the second reloads rows from the database and redraws the
                        // photo strip from the result.
                        PerformAsyncTask(mContext, "Downloading Asset Images", new Callable<String>() {
                            @Override
                            public String call() throws Exception {

                                AssetService.downloadAssetGallery(mContext, record.getInt("id"));
                                return null;
                            }
                        }, new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                rows = LoadGalleryData();
                                if (rows.size() > 0) {
                                    image_lyt.setVisibility(View.VISIBLE);
                                    gallery.setAdapter(new ImageAdapter(mContext));
                                    // Example: 4 photos give (4 + 2) / 3 = 2 rows, so the height
                                    // is 400 px, and 3 photos give 1 row at 200 px. requestLayout
                                    // is needed because changing the LayoutParams height alone
                                    // does not remeasure a grid that is already laid out.
                                    gallery.getLayoutParams().height = 200 * ((rows.size() + 2) / 3);
                                    gallery.requestLayout();
                                } else {
                                    image_lyt.setVisibility(View.GONE);
                                }
                                return null;
                            }
                        });
                    }
                }
            }

            // The survey id comes from the asset template's config_json under
            // deployment_verification.survey_id, and 0 means there is no survey. When record is
            // null, the button keeps whatever visibility the layout gives it.
            if (record != null && record.hasField("asset_id")) {
                List<OEDataRow> resultRows = new ArrayList<>();
                OEDataRow asset = new SaleAssetDB(mContext).select(record.getM2ORecord("asset_id").getID());
                int surveyID  = 0;
                if (asset != null && asset.hasField("config_json") && asset.getJSON("config_json").has("deployment_verification")  && asset.getJSON("config_json").getJSONObject("deployment_verification").has("survey_id")) {
                    surveyID = asset.getJSON("config_json").getJSONObject("deployment_verification").getInt("survey_id");
                }
                // The button stays visible only when the questionnaire exists and at least one
                // result is already stored for this asset. So it only ever opens an existing
                // result, labelled "View Details".
                if(surveyID != 0) {
                    btnSurvey.setVisibility(View.VISIBLE);
                    OEDataRow questionnaire = new QuestionnaireDB(mContext).select(surveyID);
                    if(questionnaire != null){
                        // Both values joined into this raw where clause are ints, so only digits
                        // are added to the SQL.
                        resultRows = new ResultDB(mContext).selectRaw("partner_asset_id = " + record.getInt("id") + " and questionnaire_id = " + surveyID);
                        if(resultRows.size() > 0){
                            btnSurvey.setText("View Details");
                            // Final copies are needed because surveyID and resultRows are
                            // reassigned above, so the anonymous listener cannot capture them
                            // directly.
                            final int finalSurveyID = surveyID;
                            final List<OEDataRow> finalResultRows = resultRows;
                            btnSurvey.setOnClickListener(new SingleClickListener() {
                                @Override
                                public void onClicked(View v) throws Exception {
                                    // When several results match, the first row returned is the
                                    // one that is opened.
                                    startSurvey(finalSurveyID, finalResultRows.get(0).getString("mid"));
                                }
                            });
                        }else {
                            btnSurvey.setVisibility(View.GONE);
                        }
                    }else {
                        btnSurvey.setVisibility(View.GONE);
                    }
                }else {
                    btnSurvey.setVisibility(View.GONE);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return v;
    }
    /**
     * Adapter backed by the outer rows field rather than its own copy. getView creates a fresh 200
     * x 200 ImageView for each call and does not reuse the view it is passed.
     */
    public  class ImageAdapter extends BaseAdapter {
        private Context context;
        public  ImageAdapter(Context c) {
            context = c;
            c.obtainStyledAttributes(R.styleable.MyGallery).recycle();
        }

        @Override
        public void notifyDataSetChanged() {
            try {
                rows = LoadGalleryData();
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.notifyDataSetChanged();
            gallery.setSelection(gallery.getChildCount());
        }
        @Override
        public int getCount() {
            // Returns 0 when rows is null. getItem and getView assume the position is inside the
            // current list.
            if (rows == null) {
                return 0;
            }
            return rows.size();
        }

        @Override
        public Object getItem(int i) {
            return rows.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The item id is just the position, so ids change when rows are reloaded in a
            // different order.
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup arg2) {
            final ImageView img = new ImageView(context);
            img.setLayoutParams(new Gallery.LayoutParams(200,200));
            AssetGalleryDB.DisplayImage(context,img,rows.get(position));
            img.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    // rows is read when the image is clicked, not when the view was built, so
                    // after a reload the click opens whatever row now sits at this position.
                    FileHelper.showLocalPathFullImagePopup(context, rows.get(position).getString("local_path"));
                }
            });
            return img;
        }

    }
    /**
     * Looks the partner asset up again by mid and, when found, replaces rows with its gallery
     * rows, passing the id as a string argument. When not found, it returns rows unchanged. In
     * onCreateView it is reached only after the same lookup has already succeeded.
     */
    private List<OEDataRow> LoadGalleryData() throws Exception {
        OEDataRow asset = new PartnerAssetDB(mContext).select(partner_asset_mid);
        if(asset != null) {
            rows = new AssetGalleryDB(mContext).select("partner_asset_id = ?", new String[]{"" + asset.getInt("id")});
        }
        return rows;
    }

    /**
     * Opens the survey screen for this asset. result_mid is added only for a non-blank mid, which
     * opens an existing result. The partner asset must still exist, because its id is read without
     * a null check.
     */
    private void startSurvey(int surveyID, String mID) throws Exception{
        Bundle bundle = new Bundle();
        bundle.putInt("questionnaire_id", surveyID);
        bundle.putString("type", "asset");
        OEDataRow partnerAsset = new PartnerAssetDB(mContext).select(partner_asset_mid);
        bundle.putInt("partner_asset_id", partnerAsset.getInt("id"));
        if(mID != null && !mID.equalsIgnoreCase("")){
            bundle.putString("result_mid", mID);
        }
        new AppScope(mContext).main().startChildFragment(new SurveyQuestionList(), bundle, false);
    }


    /**
     * Returns null, so this screen adds no drawer menu entries.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    /**
     * Returns null, so no database helper is tied to this fragment.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

}
