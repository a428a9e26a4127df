/*
 * Shows one service request while it is being worked on and lets the engineer finish it: view the
 * product lines and action timeline, evaluate lines, pick or request spare parts, attach bill and
 * service photos, put the request on hold, verify a customer OTP and close the ticket. onCreate
 * loads serviceRow from the "service_id" argument. onCreateView binds the views and loads the
 * request lines and spare-part requests, then calls loadData, which builds the whole screen and
 * its listeners from that state. The popups edit in-memory state only: config_json,
 * requestSparePartsRows, and each line's config_json with its "updated" flag. That state reaches
 * the local database when the ticket is closed or put on hold, and a background upload follows.
 * Photo results come back through the response listener that loadData registers, which relies on
 * updateMid and type set by whichever tap started the picker.
 */
package com.renroza.salesdiary.servicemanagement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.asset.AssetGalleryDB;
import com.renroza.salesdiary.asset.AssetService;
import com.renroza.salesdiary.asset.PartnerAssetDB;
import com.renroza.salesdiary.asset.SaleAssetDB;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.expensetracker.AddNewExpense;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.profiling.ProfilingService;
import com.renroza.salesdiary.profiling.QuestionnaireDB;
import com.renroza.salesdiary.profiling.ResultDB;
import com.renroza.salesdiary.profiling.SurveyQuestionList;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

public class PerformService extends BaseFragment {

    /**
     * Returns service_name. It holds the default title until loadData rewrites it as the request
     * name followed by " Service In Progress".
     */
    @Override
    protected String setFragmentTitle() {
        return service_name;
    }

    /**
     * Stays 0 when the arguments carry no "service_id". In that case serviceRow stays null, and
     * loadData reads serviceRow without a null check, so this screen needs that argument.
     */
    int serviceID = 0;

    /**
     * Local record of the request being serviced. It is read throughout loadData. The OTP flow
     * also writes "otp" and "otp_verified" into it in memory, so later checks see fresh values
     * without a reload.
     */
    private OEDataRow serviceRow = null;
    /**
     * Grid adapter for the "Service Request" photos. Created in loadData and refreshed by
     * RefreshPopup after a new photo has been stored.
     */
    private ImageAdapter imagePopupAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the "service_id" key is read from the arguments. Any other bundle content is
        // ignored.
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("service_id")) {
            serviceID = bundle.getInt("service_id");

            try {
                // Reads the request by id from the local table. Any failure is rethrown unchecked,
                // so the fragment stops here instead of carrying on with a null row.
                serviceRow = new ServiceRequestsDB(mContext).select(serviceID);

            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflates the layout without attaching it. The fragment machinery attaches the returned
        // view to the container.
        View view = inflater.inflate(R.layout.start_service_popup, container, false);
        ticketNumberValue = (TextView) view.findViewById(R.id.ticketNumberValue);
        typeText = (TextView) view.findViewById(R.id.typeText);
        status = (TextView) view.findViewById(R.id.status);
        customerName = (TextView) view.findViewById(R.id.customerName);
        customerPhoneNumber = (TextView) view.findViewById(R.id.customerPhoneNumber);
        productDetailsItemsLayout = (LinearLayout) view.findViewById(R.id.productDetailsItemsLayout);
        closePopUp = (ImageView) view.findViewById(R.id.closePopUp);
        popUpImage = (ImageView) view.findViewById(R.id.uploadedImage);
        closeTicket = (Button) view.findViewById(R.id.closeTicket);
        invoiceAmount = (EditText) view.findViewById(R.id.invoiceAmount);
        serviceEngineerComments = (EditText) view.findViewById(R.id.serviceEngineerComments);
        uploadDocument = (RelativeLayout) view.findViewById(R.id.uploadDocument);
        txvRCA = (TextView) view.findViewById(R.id.txvRCA);
        spnRCA = (ModifiedSearchableSpinner) view.findViewById(R.id.spnRCA);
        rcaLyt = (LinearLayout) view.findViewById(R.id.rcaLyt);
        rcaMainLyt = (LinearLayout) view.findViewById(R.id.rcaMainLyt);
        preventionMainLyt = (LinearLayout) view.findViewById(R.id.preventionMainLyt);
        correctionMainLyt = (LinearLayout) view.findViewById(R.id.correctionMainLyt);
        txvPrecention = (TextView) view.findViewById(R.id.txvPrecention);
        spnPrevention = (ModifiedSearchableSpinner) view.findViewById(R.id.spnPrevention);
        preventionLyt = (LinearLayout) view.findViewById(R.id.preventionLyt);
        txvCorrection = (TextView) view.findViewById(R.id.txvCorrection);
        spnCorrection = (ModifiedSearchableSpinner) view.findViewById(R.id.spnCorrection);
        correctionLyt = (LinearLayout) view.findViewById(R.id.correctionLyt);
        rcaComments = (EditText) view.findViewById(R.id.rcaComments);
        preventionComments = (EditText) view.findViewById(R.id.preventionComments);
        correctionComments = (EditText) view.findViewById(R.id.correctionComments);
        popupGallery = (GridView) view.findViewById(R.id.btlgallery);
        txvProducts = (TextView) view.findViewById(R.id.txvProducts);
        requestOTP = (Button) view.findViewById(R.id.requestOTP);
        onHold = (Button) view.findViewById(R.id.onHold);
        assetLyt = (LinearLayout) view.findViewById(R.id.assetLyt);
        assetMasterName = (TextView) view.findViewById(R.id.assetMasterName);
        assetName = (TextView) view.findViewById(R.id.assetName);
        selectSpares = (Button) view.findViewById(R.id.selectSpares);
        requestSpares = (Button) view.findViewById(R.id.requestSpares);
        sparePartsDetails = (LinearLayout) view.findViewById(R.id.sparePartsDetails);
        productDetailsLayout = (LinearLayout) view.findViewById(R.id.productDetailsLayout);
        rvSpareProductList = (RecyclerView) view.findViewById(R.id.rvSpareProductList);
        rvRequestSpareProductList = (RecyclerView) view.findViewById(R.id.rvRequestSpareProductList);
        mainActionsLyt = (LinearLayout) view.findViewById(R.id.mainActionsLyt);
        actionsLyt = (LinearLayout) view.findViewById(R.id.actionsLyt);
        requestSpareDetails = (LinearLayout) view.findViewById(R.id.requestSpareDetails);
        billLyt = (LinearLayout) view.findViewById(R.id.billLyt);

        try {
            // Lines of this request, selected with a bound "service_id = ?" argument. The list is
            // kept in a field because the evaluation popup edits its rows in place, and the close
            // and hold handlers later walk the same objects to persist those edits.
            serviceRequestLines = new ServiceRequestLineDB(mContext).select("service_id = ?", new String[]{serviceID + ""});

            // Raw where-clause built by concatenating the integer id. These are the spare-part
            // requests already stored for this service.
            List<OEDataRow> serviceSparePartsList = new ServiceSparePartsDB(mContext).selectRaw("service_id = " + serviceID);
            requestSparePartsRows = new ArrayList<>();
            // Turns each stored spare request into a flat row with plain product_id, product_name,
            // qty, type, app_qty and del_qty keys. RequestSparePartsAdapter and showHoldPopup can
            // then read these values without resolving relations.
            for (OEDataRow row : serviceSparePartsList) {
                OEDataRow serviceSPareRow = new OEDataRow();
                if (row.hasField("id")) {
                    serviceSPareRow.put("id", row.getInt("id"));
                }
                if (row.hasField("product_id")) {
                    // Resolves the product relation to its row to get the display name. When
                    // browse returns null, product_name and product_id are left off the flat row.
                    OEDataRow resProductRow = (row.getM2ORecord("product_id")).browse();
                    if (resProductRow != null) {
                        serviceSPareRow.put("product_name", resProductRow.getString("name"));
                        serviceSPareRow.put("product_id", resProductRow.getInt("id"));
                    }
                }
                if (row.hasField("qty")) {
                    serviceSPareRow.put("qty", row.getInt("qty"));
                }
                if (row.hasField("type")) {
                    serviceSPareRow.put("type", row.getString("type"));
                }
                if (row.hasField("app_qty")) {
                    serviceSPareRow.put("app_qty", row.getInt("app_qty"));
                }
                if (row.hasField("del_qty")) {
                    serviceSPareRow.put("del_qty", row.getInt("del_qty"));
                }
                requestSparePartsRows.add(serviceSPareRow);
            }
            // If any spare requests are already stored, the request button is hidden so only the
            // existing list is shown. loadData may also hide it when the request feature is off.
            if (requestSparePartsRows.size() > 0) {
                requestSpares.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Any load failure is rethrown unchecked, which stops the view from being created.
            throw new RuntimeException(e);
        }


        // Must run after every view above is bound and both lists are loaded, because loadData
        // reads these fields directly.
        loadData();
        return view;

    }

    /**
     * Rebuilds the whole screen from serviceRow and the in-memory lists, and registers every click
     * handler again. It runs once at creation and again after each product evaluation is saved.
     * Dynamic containers are cleared before they are refilled, so a rerun replaces views instead
     * of adding duplicates.
     */
    public void loadData() {

        OEDataRow serviceTypeRow = null;
        Boolean hasRca = false;
        Boolean hasPrevention = false;
        Boolean hasCorrection = false;
        // Starts true and turns false at the first pending action. It never turns back to true.
        // Later actions use it to skip their details, and the close-ticket button uses it to
        // decide whether to appear.
        Boolean completedAllServiceActions = true;
        // Set when the request has at least one action. The hold button is hidden in that case.
        Boolean hasServiceActions = false;
        // Raw lists of SpinnerObject built from the asset's service config. An empty list keeps
        // the matching section hidden even when the service type enables it.
        List rcaObj = new ArrayList();
        List preventionObj = new ArrayList();
        List correctionObj = new ArrayList();

        try {
            // Active service products. A non-empty result, together with the "feature_asset_spare"
            // module, is what shows the select-spares button further down.
            serviceProducts = new ProductsDB(mContext).selectRaw("active = 'true' and service = 'true'");
            selectSpares.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    ShowSparePartsPickerPopup(mContext);
                }
            });


            // Looks up the service type. Its upload_bill flag controls whether the bill upload
            // section is visible.
            if (serviceRow.hasField("type_id")) {
                serviceTypeRow = new ServiceTypesDB(mContext).select((serviceRow.getM2ORecord("type_id")).getID());
            }
            if (serviceTypeRow != null && serviceTypeRow.hasField("upload_bill") && serviceTypeRow.getBoolean("upload_bill")) {
                billLyt.setVisibility(View.VISIBLE);
            } else {
                billLyt.setVisibility(View.GONE);
            }

            try {
                // When the spare-request feature is installed, the list shows
                // requestSparePartsRows through an adapter that holds that list. Without the
                // feature, both the list and its request button are hidden.
                if (ModulesConfig.IsInstalled("feature_service_request_spare", mContext)) {
                    requestSparePartsAdapter = new RequestSparePartsAdapter(mContext, requestSparePartsRows);
                    rvRequestSpareProductList.setAdapter(requestSparePartsAdapter);
                    rvRequestSpareProductList.setNestedScrollingEnabled(false);
                    requestSparePartsAdapter.notifyDataSetChanged();
                    LinearLayoutManager layoutManagerNearByCheckin = new LinearLayoutManager(mContext);
                    rvRequestSpareProductList.setLayoutManager(layoutManagerNearByCheckin);

                    if (requestSparePartsRows.size() > 0) {
                        requestSpareDetails.setVisibility(View.VISIBLE);
                    } else {
                        requestSpareDetails.setVisibility(View.GONE);
                    }
                } else {
                    requestSpareDetails.setVisibility(View.GONE);
                    requestSpares.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            // Handlers are set on every loadData run. Each call replaces the previous listener
            // instead of stacking a new one.
            requestSpares.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    RequestSparePartsPickerPopup(mContext);
                }
            });
            onHold.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    showHoldPopup(mContext, serviceRow);
                }
            });

            // Cleared first so that calling loadData again after an evaluation does not append a
            // second copy of every product card.
            productDetailsItemsLayout.removeAllViews();
            if (serviceRequestLines.size() != 0) {
                productDetailsLayout.setVisibility(View.VISIBLE);
            } else {
                productDetailsLayout.setVisibility(View.GONE);
            }

            // Action timeline. It is built only when config_json has a non-empty "actions" array,
            // and each action becomes one row in mainActionsLyt. An action counts as done when a
            // completed or approved survey result exists, or when it carries a user_name.
            if (serviceRow.hasField("config_json") && serviceRow.getJSON("config_json").has("actions") && (serviceRow.getJSON("config_json").getJSONArray("actions")).length() > 0) {
                actionsLyt.setVisibility(View.VISIBLE);
                mainActionsLyt.removeAllViews();
                hasServiceActions = true;
                for (int i = 0; i < (serviceRow.getJSON("config_json").getJSONArray("actions")).length(); i++) {
                    JSONObject actionJson = (serviceRow.getJSON("config_json").getJSONArray("actions")).getJSONObject(i);
                    View actionView = LayoutInflater.from(mContext).inflate(R.layout.service_actions_item, null, false);
                    LinearLayout labelLayout = (LinearLayout) actionView.findViewById(R.id.labelLayout);
                    TextView labelValue = (TextView) actionView.findViewById(R.id.labelValue);
                    Button viewSurvey = (Button) actionView.findViewById(R.id.viewSurvey);
                    Button startSurvey = (Button) actionView.findViewById(R.id.startSurvey);
                    ImageView statusIcon = (ImageView) actionView.findViewById(R.id.statusIcon);
                    LinearLayout buttonLyt = (LinearLayout) actionView.findViewById(R.id.buttonLyt);
                    TextView awaitingAction = (TextView) actionView.findViewById(R.id.awaitingAction);
                    // Every row starts with all status details hidden. The branches below reveal
                    // only what applies to that action.
                    awaitingAction.setVisibility(View.GONE);
                    if (actionJson.has("label") && !actionJson.getString("label").equalsIgnoreCase("")) {
                        labelLayout.setVisibility(View.VISIBLE);
                        labelValue.setText(actionJson.getString("label"));
                    } else {
                        labelLayout.setVisibility(View.GONE);
                    }

                    LinearLayout modeLayout = (LinearLayout) actionView.findViewById(R.id.modeLayout);
                    TextView modeName = (TextView) actionView.findViewById(R.id.modeName);
                    modeLayout.setVisibility(View.GONE);
                    // "mode" is read with getString, so an action without it throws. The outer
                    // catch then skips the rest of the block, including the product cards and the
                    // asset section.
                    String mode = actionJson.getString("mode");


                    LinearLayout completedByLayout = (LinearLayout) actionView.findViewById(R.id.completedByLayout);
                    TextView completedBy = (TextView) actionView.findViewById(R.id.completed_by);
                    LinearLayout completedOnLayout = (LinearLayout) actionView.findViewById(R.id.completedOnLayout);
                    TextView completedOn = (TextView) actionView.findViewById(R.id.completedOn);
                    View verticalLine = actionView.findViewById(R.id.vertical_line);
                    completedByLayout.setVisibility(View.GONE);
                    completedOnLayout.setVisibility(View.GONE);
                    startSurvey.setVisibility(View.GONE);
                    viewSurvey.setVisibility(View.GONE);
                    buttonLyt.setVisibility(View.GONE);
                    // Once an earlier action is pending, every later action only gets the blue
                    // dot. No result lookup runs for it and no buttons are shown. Example with
                    // actions [done, pending, pending]: a green tick, then a blue dot with the
                    // awaiting label, then a blue dot alone.
                    if (!completedAllServiceActions) {
                        statusIcon.setImageResource(R.drawable.blue_dot_visit);
                    } else {
                        statusIcon.setVisibility(View.VISIBLE);
                        if (actionJson.has("survey_id")) {
                            // Finds a completed or approved questionnaire result for this service
                            // and this survey. Only the first match is used.
                            List<OEDataRow> questionnaireResultFromServer = new ResultDB(mContext).selectRaw("status in ('completed', 'approved') and service_id = " + serviceID + " and questionnaire_id = " + actionJson.getInt("survey_id"));
                            if (questionnaireResultFromServer.size() > 0) {
                                OEDataRow resultRow = questionnaireResultFromServer.get(0);
                                if (resultRow != null) {
                                    // Looks up the user who completed the survey. If that user is
                                    // not stored locally, the completed-by row stays hidden.
                                    OEDataRow userRow = new ResUsersDB(mContext).select(resultRow.getM2ORecord("user_id").getID());
                                    if (userRow != null) {
                                        completedBy.setText(userRow.getString("user_name"));
                                        completedByLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        completedBy.setText("---");
                                        completedByLayout.setVisibility(View.GONE);
                                    }
                                    if (resultRow.hasField("completion_date") && !resultRow.getString("completion_date").equalsIgnoreCase("")) {
                                        completedOnLayout.setVisibility(View.VISIBLE);
                                        completedOn.setText(resultRow.getString("completion_date"));
                                    } else {
                                        completedOnLayout.setVisibility(View.GONE);
                                    }

                                    viewSurvey.setVisibility(View.VISIBLE);
                                    statusIcon.setImageResource(R.drawable.rounded_green_tick);
                                    buttonLyt.setVisibility(View.VISIBLE);

                                    // Opens the survey screen on the existing result, identified
                                    // by result_mid, so the submitted answers can be viewed.
                                    viewSurvey.setOnClickListener(new SingleClickListener() {
                                        @Override
                                        public void onClicked(View v) throws Exception {
                                            Bundle args = new Bundle();
                                            args.putInt("questionnaire_id", actionJson.getInt("survey_id"));
                                            args.putString("type", "service");
                                            args.putInt("service_id", serviceID);
                                            args.putString("result_mid", resultRow.getString("mid"));
                                            scope.main().startChildFragment(new SurveyQuestionList(), args, false);
                                        }
                                    });
                                } else {
                                    viewSurvey.setVisibility(View.GONE);
                                }
                            } else if (actionJson.has("survey_id") && actionJson.getInt("survey_id") > 0) {
                                completedAllServiceActions = false;
                                // The start button is offered only for mode "app", and only when
                                // the questionnaire exists locally. Other modes just show the
                                // pending dot.
                                if (mode.equalsIgnoreCase("app")) {
                                    statusIcon.setImageResource(R.drawable.blue_dot_visit);
                                    if (new QuestionnaireDB(mContext).select(actionJson.getInt("survey_id")) != null) {
                                        buttonLyt.setVisibility(View.VISIBLE);
                                        startSurvey.setVisibility(View.VISIBLE);

                                        startSurvey.setOnClickListener(new SingleClickListener() {
                                            @Override
                                            public void onClicked(View v) throws Exception {
                                                Bundle args = new Bundle();
                                                args.putInt("questionnaire_id", actionJson.getInt("survey_id"));
                                                args.putString("type", "service");
                                                args.putInt("service_id", serviceID);
                                                // disable_draft asks the survey screen for a fresh
                                                // submission tied to this service id.
                                                args.putBoolean("disable_draft", true);
                                                scope.main().startChildFragment(new SurveyQuestionList(), args, false);
                                            }
                                        });
                                    } else {
                                        startSurvey.setVisibility(View.GONE);
                                    }
                                }
                            }
                        } else if (actionJson.has("user_name")) {
                            statusIcon.setImageResource(R.drawable.rounded_green_tick);
                            completedByLayout.setVisibility(View.VISIBLE);
                            completedBy.setText(actionJson.getString("user_name"));
                            if (actionJson.has("date") && !actionJson.getString("date").equalsIgnoreCase("")) {
                                completedOnLayout.setVisibility(View.VISIBLE);
                                completedOn.setText(actionJson.getString("date"));
                            } else {
                                completedOnLayout.setVisibility(View.GONE);
                            }
                        } else {
                            // An action with neither a survey nor a user_name is pending.
                            statusIcon.setImageResource(R.drawable.blue_dot_visit);
                            completedByLayout.setVisibility(View.GONE);
                            completedAllServiceActions = false;
                        }
                        // Reached only by the first pending action, because later ones take the
                        // early branch above. The awaiting label therefore appears on exactly one
                        // row.
                        if (!completedAllServiceActions) {
                            awaitingAction.setVisibility(View.VISIBLE);
                        }
                    }
                    // The last action hides its connector line. INVISIBLE keeps the row's width
                    // and alignment, where GONE would not.
                    if ((serviceRow.getJSON("config_json").getJSONArray("actions")).length() == (i + 1)) {
                        verticalLine.setVisibility(View.INVISIBLE);
                    } else {
                        verticalLine.setVisibility(View.VISIBLE);
                    }
                    if (!completedAllServiceActions) {
                        statusIcon.setImageResource(R.drawable.blue_dot_visit);
                    }
                    mainActionsLyt.addView(actionView);
                }
            } else {
                actionsLyt.setVisibility(View.GONE);
            }
            // Builds one card per request line. Its own actionsLyt and rvSpareProductList are
            // locals that shadow the fields with the same names.
            for (OEDataRow serviceRequestLine : serviceRequestLines) {
                View productView = LayoutInflater.from(mContext).inflate(R.layout.service_product_item, null, false);
                RecyclerView rvDefectivePartsList = (RecyclerView) productView.findViewById(R.id.rvDefectivePartsList);
                RecyclerView rvSpareProductList = (RecyclerView) productView.findViewById(R.id.rvSpareProductList);
                TextView categoryValue = (TextView) productView.findViewById(R.id.categoryValue);
                TextView productName = (TextView) productView.findViewById(R.id.productName);
                TextView warranty = (TextView) productView.findViewById(R.id.warranty);
                TextView invoiceNumber = (TextView) productView.findViewById(R.id.invoiceNumber);
                TextView poNumber = (TextView) productView.findViewById(R.id.poNumber);
                Button attachmentLyt = (Button) productView.findViewById(R.id.attachment_lyt);
                TextView qty = (TextView) productView.findViewById(R.id.qty);
                LinearLayout qtyLayout = (LinearLayout) productView.findViewById(R.id.qtyLayout);
                LinearLayout actionsLyt = (LinearLayout) productView.findViewById(R.id.actionsLyt);
                Button evaluate = (Button) productView.findViewById(R.id.evaluate);
                LinearLayout defectiveProductDetails = (LinearLayout) productView.findViewById(R.id.defectiveProductDetails);
                LinearLayout repairSparePartsDetails = (LinearLayout) productView.findViewById(R.id.repairSparePartsDetails);
                LinearLayout evalCommentsLayout = (LinearLayout) productView.findViewById(R.id.evalCommentsLayout);
                TextView evalComments = (TextView) productView.findViewById(R.id.evalComments);
                actionsLyt.setVisibility(View.VISIBLE);
                // The evaluate button appears only when the "feature_service_spare" module is
                // installed.
                if (ModulesConfig.IsInstalled("feature_service_spare", mContext)) {
                    evaluate.setVisibility(View.VISIBLE);
                } else {
                    evaluate.setVisibility(View.GONE);
                }

                // A line's config_json holds its evaluation as written by ShowReplaceRepairPopup.
                // It contains either "reason", when no spares were used, or a "defective_spares"
                // array.
                JSONObject evaluatedProductJson = null;
                if (serviceRequestLine.hasField("config_json")) {
                    evaluatedProductJson = serviceRequestLine.getJSON("config_json");
                }
                if (evaluatedProductJson != null && evaluatedProductJson.has("reason")) {
                    evalCommentsLayout.setVisibility(View.VISIBLE);
                    evalComments.setText(evaluatedProductJson.getString("reason"));
                } else {
                    evalCommentsLayout.setVisibility(View.GONE);
                }

                List<OEDataRow> defectiveSpareRows = new ArrayList<>();
                List<OEDataRow> repairSpareRows = new ArrayList<>();
                // Flattens the evaluation. Each defective spare becomes one row, and the
                // spares_json entries of every defective spare are collected into one repair list.
                // Example: two defective spares with one and two replacement parts give two
                // defective rows and three repair rows.
                if (evaluatedProductJson != null && evaluatedProductJson.has("defective_spares") && evaluatedProductJson.getJSONArray("defective_spares").length() > 0) {
                    for (int j = 0; j < evaluatedProductJson.getJSONArray("defective_spares").length(); j++) {
                        OEDataRow defectiveSpare = new OEDataRow();
                        JSONObject defectiveSparePart = evaluatedProductJson.getJSONArray("defective_spares").getJSONObject(j);
                        if (defectiveSparePart.has("serial_no")) {
                            defectiveSpare.put("serial_no", defectiveSparePart.getString("serial_no"));
                        }
                        if (defectiveSparePart.has("qty")) {
                            defectiveSpare.put("qty", defectiveSparePart.getString("qty"));
                        }

                        // Warranty is stored only when true. A false or missing flag leaves the
                        // key out of the row.
                        if (defectiveSparePart.has("warranty") && defectiveSparePart.getBoolean("warranty")) {
                            defectiveSpare.put("warranty", defectiveSparePart.getBoolean("warranty"));
                        }

                        if (defectiveSparePart.has("batch_no")) {
                            defectiveSpare.put("batch_no", defectiveSparePart.getString("batch_no"));
                        }

                        if (defectiveSparePart.has("replace_batch_no")) {
                            defectiveSpare.put("replace_batch_no", defectiveSparePart.getString("replace_batch_no"));
                        }

                        if (defectiveSparePart.has("type")) {
                            defectiveSpare.put("type", defectiveSparePart.getString("type"));
                        }

                        if (defectiveSparePart.has("replace_serial_no")) {
                            defectiveSpare.put("replace_serial_no", defectiveSparePart.getString("replace_serial_no"));
                        }
                        if (defectiveSparePart.has("spares_json") && defectiveSparePart.getJSONArray("spares_json").length() > 0) {
                            defectiveSpare.put("spares_json", defectiveSparePart.getJSONArray("spares_json"));
                            for (int k = 0; k < defectiveSparePart.getJSONArray("spares_json").length(); k++) {
                                OEDataRow sparePart = new OEDataRow();
                                JSONObject serviceSparePart = defectiveSparePart.getJSONArray("spares_json").getJSONObject(k);
                                if (serviceSparePart.has("product_name")) {
                                    sparePart.put("product_name", serviceSparePart.getString("product_name"));
                                }
                                if (serviceSparePart.has("product_id")) {
                                    sparePart.put("product_id", serviceSparePart.getInt("product_id"));
                                }
                                if (serviceSparePart.has("type")) {
                                    sparePart.put("type", serviceSparePart.getString("type"));
                                }
                                if (serviceSparePart.has("serial_no")) {
                                    sparePart.put("serial_no", serviceSparePart.getString("serial_no"));
                                }
                                if (serviceSparePart.has("batch_no")) {
                                    sparePart.put("batch_no", serviceSparePart.getString("batch_no"));
                                }
                                if (serviceSparePart.has("qty")) {
                                    sparePart.put("qty", serviceSparePart.getString("qty"));
                                }
                                repairSpareRows.add(sparePart);
                            }
                        }
                        defectiveSpareRows.add(defectiveSpare);
                    }
                }

                // Each section is shown only when it has rows. An adapter is attached either way,
                // so the card layout stays consistent.
                if (defectiveSpareRows.size() > 0) {
                    defectiveProductDetails.setVisibility(View.VISIBLE);
                } else {
                    defectiveProductDetails.setVisibility(View.GONE);
                }
                RepairProductsAdapter repairProductsAdapter = new RepairProductsAdapter(mContext, defectiveSpareRows);
                rvDefectivePartsList.setAdapter(repairProductsAdapter);
                rvDefectivePartsList.setNestedScrollingEnabled(false);
                repairProductsAdapter.notifyDataSetChanged();
                LinearLayoutManager layoutManagerproductList = new LinearLayoutManager(mContext);
                rvDefectivePartsList.setLayoutManager(layoutManagerproductList);

                if (repairSpareRows.size() > 0) {
                    repairSparePartsDetails.setVisibility(View.VISIBLE);
                } else {
                    repairSparePartsDetails.setVisibility(View.GONE);
                }
                SparePartsAdapter sparePartsAdapter = new SparePartsAdapter(mContext, repairSpareRows, true, true);
                rvSpareProductList.setAdapter(sparePartsAdapter);
                rvSpareProductList.setNestedScrollingEnabled(false);
                sparePartsAdapter.notifyDataSetChanged();
                LinearLayoutManager layoutManagerSpareProductList = new LinearLayoutManager(mContext);
                rvSpareProductList.setLayoutManager(layoutManagerSpareProductList);

                // Category and product names come from the related records. "Not Set" is shown
                // when the relation field is absent.
                if (serviceRequestLine.hasField("product_categ_id")) {
                    categoryValue.setText((serviceRequestLine.getM2ORecord("product_categ_id")).browse().getString("name"));
                } else {
                    categoryValue.setText("Not Set");
                }
                if (serviceRequestLine.hasField("product_id")) {
                    productName.setText((serviceRequestLine.getM2ORecord("product_id")).browse().getString("name"));
                } else {
                    productName.setText("Not Set");
                }
                // A missing warranty field and a false one both display "NO".
                if (serviceRequestLine.hasField("warranty")) {
                    if ((serviceRequestLine.getBoolean("warranty"))) {
                        warranty.setText("YES");
                    } else {
                        warranty.setText("NO");
                    }
                } else {
                    warranty.setText("NO");
                }
                if (serviceRequestLine.hasField("invoice_no")) {
                    invoiceNumber.setText(serviceRequestLine.getString("invoice_no"));
                } else {
                    invoiceNumber.setText("Not Set");
                }
                if (serviceRequestLine.hasField("qty")) {
                    qty.setText(serviceRequestLine.getString("qty"));
                    qtyLayout.setVisibility(View.VISIBLE);
                } else {
                    qtyLayout.setVisibility(View.GONE);
                }
                if (serviceRequestLine.hasField("po_no")) {
                    poNumber.setText(serviceRequestLine.getString("po_no"));

                } else {
                    poNumber.setText("Not Set");
                }
                // Opens the evaluation popup for this line. The listener captures the same row
                // object held in serviceRequestLines, so the popup's edits land in the list the
                // close and hold handlers persist.
                evaluate.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View view) throws Exception {
                        ShowReplaceRepairPopup(mContext, serviceRequestLine);
                    }
                });
                // A store_fname value marks an invoice attachment. The first callable downloads
                // it, and the second opens the row's local_path in the full-screen viewer.
                if (serviceRequestLine.hasField("store_fname")) {
                    attachmentLyt.setVisibility(View.VISIBLE);
                    attachmentLyt.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View view) throws Exception {
                            PerformAsyncTask(mContext, "Fetching Invoice Image", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    //DOWNLOAD IMAGE
                                    ServiceRequestLineDB.DownloadImage(mContext, serviceRequestLine);
                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    //VIEW
                                    AddNewExpense.showFullImagePopup(mContext, serviceRequestLine.getString("local_path"));
                                    return null;
                                }
                            });
                        }
                    });
                } else {
                    attachmentLyt.setVisibility(View.GONE);
                }
                productDetailsItemsLayout.addView(productView);
            }

            // Copies the request's config into the shared field. Its "defective_spares" entry is
            // edited by the spare picker and written back whole when the ticket is closed or put
            // on hold.
            if (serviceRow.hasField("config_json")) {
                config_json = serviceRow.getJSON("config_json");
            }
            // Spares already selected for the service itself
            sparesList = new ArrayList<>();
            // Rebuilds the service-level spare rows from the stored "defective_spares" entries.
            // Only keys present in each entry are copied.
            if (config_json != null && config_json.has("defective_spares") && config_json.getJSONArray("defective_spares").length() > 0) {
                for (int i = 0; i < config_json.getJSONArray("defective_spares").length(); i++) {
                    OEDataRow spareRow = new OEDataRow();
                    JSONObject defectiveSpareOBJ = config_json.getJSONArray("defective_spares").getJSONObject(i);
                    if (defectiveSpareOBJ.has("product_name")) {
                        spareRow.put("product_name", defectiveSpareOBJ.getString("product_name"));
                    }
                    if (defectiveSpareOBJ.has("product_id")) {
                        spareRow.put("product_id", defectiveSpareOBJ.getInt("product_id"));
                    }
                    if (defectiveSpareOBJ.has("batch_no")) {
                        spareRow.put("batch_no", defectiveSpareOBJ.getString("batch_no"));
                    }
                    if (defectiveSpareOBJ.has("type")) {
                        spareRow.put("type", defectiveSpareOBJ.getString("type"));
                    }
                    if (defectiveSpareOBJ.has("qty")) {
                        spareRow.put("qty", defectiveSpareOBJ.getString("qty"));
                    }
                    if (defectiveSpareOBJ.has("serial_no")) {
                        spareRow.put("serial_no", defectiveSpareOBJ.getString("serial_no"));
                    }
                    sparesList.add(spareRow);
                }
            }

            // Shows the customer asset name and the name of its master asset. The section is
            // hidden when the request has no asset or the asset is not stored locally.
            if (serviceRow.hasField("partner_asset_id")) {
                OEDataRow partnerAssetRow = new PartnerAssetDB(mContext).select((serviceRow.getM2ORecord("partner_asset_id")).getID());
                if (partnerAssetRow != null) {
                    assetName.setText(partnerAssetRow.getString("name"));
                    OEDataRow assetRow = new SaleAssetDB(mContext).select((partnerAssetRow.getM2ORecord("asset_id")).getID());
                    assetMasterName.setText(assetRow.getString("name"));
                } else {
                    assetLyt.setVisibility(View.GONE);
                }
            } else {
                assetLyt.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            assetLyt.setVisibility(View.GONE);
        }
        // Sets the title text that setFragmentTitle returns.
        service_name = serviceRow.getString("name") + " Service In Progress";
        setFragmentTitle();

        if (hasServiceActions) {
            onHold.setVisibility(View.GONE);
        }

        // With OTP already verified, only the OTP button is hidden here and the close button keeps
        // its current visibility. Otherwise the close button needs status "inprogress" and every
        // action done, and the OTP button sends a code and then opens the verification popup.
        if ((serviceRow.getBoolean("otp_verified"))) {
            requestOTP.setVisibility(View.GONE);
        } else {
            if (serviceRow.hasField("status") && serviceRow.getString("status").equalsIgnoreCase("inprogress") && completedAllServiceActions) {
                closeTicket.setVisibility(View.VISIBLE);
            } else {
                closeTicket.setVisibility(View.GONE);
            }

            requestOTP.setVisibility(View.VISIBLE);
            requestOTP.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    SentCustomSmsOTP(new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            //SUCCESS
                            showRequestOTPPopup(requestOTP, closeTicket);
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            //FAILED
                            Toast.makeText(mContext, "Failed to sent OTP !!", Toast.LENGTH_SHORT).show();
                            return null;
                        }
                    });
                }
            });
        }
        requestOTP.setVisibility(View.GONE);
        // Receives the picker, camera and crop results that CameraHelper starts. Results that are
        // not RESULT_OK are ignored. A picked image and the camera's temp.jpg both go to cropping,
        // and a finished crop is stored and recorded in AssetGalleryDB. Request code 404 reports a
        // crop failure.
        scope.main().setResponseListener(new ResponseListener() {
            @Override
            public void ResultResponse(int requestCode, int resultCode, Intent data) throws IOException {
                if (resultCode == Activity.RESULT_OK) {
                    if (requestCode == Crop.REQUEST_PICK) {
                        CameraHelper.beginCrop(getActivity(), data.getData(), 2);
                    } else if (requestCode == 1) {
                        // The camera result is read from the local file temp.jpg rather than from
                        // the intent. If the file is missing, the user sees a failure toast.
                        File imgFile = FileHelper.getLocalFile(mContext, "temp.jpg");
                        if (imgFile.exists()) {
                            Uri uri = Uri.fromFile(imgFile);
                            CameraHelper.beginCrop(getActivity(), uri, 2);
                        } else {
                            Toast.makeText(getActivity(), "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                        }
                    } else if (requestCode == UCrop.REQUEST_CROP) {
                        Bitmap bitmap = CameraHelper.handleCrop(data, 360);
                        if (bitmap != null) {
                            // The file name is "pc_" plus the current epoch milliseconds, so every
                            // stored image gets a new name.
                            String name = "pc_" + (new Date()).getTime() + ".jpg";
                            FileHelper.StoreImage(mContext, bitmap, name);
                            try {
                                AssetGalleryDB assetGalleryDB = new AssetGalleryDB(mContext);
                                OEValues values = new OEValues();
                                if (serviceRow.hasField("partner_asset_id")) {
                                    values.put("partner_asset_id", (serviceRow.getM2ORecord("partner_asset_id")).getID());
                                }
                                if (serviceRow.hasField("customer_id")) {
                                    values.put("partner_id", (serviceRow.getM2ORecord("customer_id")).getID());
                                }
                                long id;
                                // A non-empty updateMid swaps the image of that existing gallery
                                // row, keeping its type and service link. An empty one creates a
                                // new row with the current type and this service id.
                                if (!updateMid.equalsIgnoreCase("")) {
                                    values.put("local_path", name);
                                    OEDataRow selected = assetGalleryDB.select(updateMid);
                                    assetGalleryDB.update(values, selected.getInt("id"));
                                    id = selected.getInt("id");
                                } else {
                                    values.put("local_path", name);
                                    values.put("type", type);
                                    values.put("service_request_id", serviceID);
                                    id = assetGalleryDB.create(values);
                                }
                                // The type picks what to refresh. "Defective Spares", the bill,
                                // shows the bitmap in the preview, and any other type reloads the
                                // photo grid.
                                if (type.equalsIgnoreCase("Defective Spares")) {
                                    popUpImage.setImageBitmap(bitmap);
                                    popUpImage.setVisibility(View.VISIBLE);
                                } else {
                                    RefreshPopup();
                                }

                                OEDataRow row = assetGalleryDB.select((int) id);
                                // Remembers the mid of the row just written. A later crop result
                                // without a new tap in between then replaces this row instead of
                                // adding another.
                                updateMid = row.getString("mid");
                                // Uploads the gallery table in the background. The completion
                                // callable does nothing.
                                PerformBackGroundTask(mContext, "Uploading Asset Image", new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        AssetService.uploadAssetGallery(mContext);
                                        return null;
                                    }
                                }, new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        return null;
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                        }
                    } else if (requestCode == 404) {
                        Toast.makeText(getActivity(), "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        List<OEDataRow> rows;
        try {
            // Always at least one item, because LoadPopupGalleryData adds an upload tile when
            // there are fewer than three photos.
            rows = LoadPopupGalleryData(serviceID);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // With two or more items, the first row's mid becomes the default target to replace.
        // Example: one photo plus the tile gives two items, so the photo's mid is used. A lone
        // tile leaves updateMid empty.
        if (rows.size() > 1) {
            updateMid = rows.get(0).getString("mid");
        }
        imagePopupAdapter = new ImageAdapter(getActivity(), rows, true);
        popupGallery.setAdapter(imagePopupAdapter);
        // Reads the RCA, prevention and correction option names from the master asset's
        // config_json under "service". Each option becomes SpinnerObject(index, name). A malformed
        // entry is rethrown unchecked.
        if (serviceRow.hasField("partner_asset_id") && (serviceRow.getM2ORecord("partner_asset_id")).browse() != null) {
            JSONObject config_json;
            JSONArray jArray;
            String rcaTitle;
            String preventionTitle;
            String correctionTitle;
            // Follows the customer asset to its master asset. That master asset's config supplies
            // the option lists.
            OEDataRow AssetRow = (serviceRow.getM2ORecord("partner_asset_id")).browse().getM2ORecord("asset_id").browse();
            if (AssetRow.hasField("config_json")) {
                config_json = AssetRow.getJSON("config_json");
                try {
                    if (config_json.has("service") && config_json.getJSONObject("service").length() > 0 && config_json.getJSONObject("service").has("rca") && (config_json.getJSONObject("service").getJSONArray("rca")).length() > 0) {

                        jArray = config_json.getJSONObject("service").getJSONArray("rca");
                        for (int i = 0; i < jArray.length(); i++) {
                            rcaTitle = jArray.getJSONObject(i).getString("name");
                            OEDataRow row = new OEDataRow();
                            row.put("name", rcaTitle);
                            rcaObj.add(new SpinnerObject(i, rcaTitle));
                        }

                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }

                try {
                    if (config_json.has("service") && config_json.getJSONObject("service").length() > 0 && config_json.getJSONObject("service").has("prevention") && (config_json.getJSONObject("service").getJSONArray("prevention")).length() > 0) {

                        jArray = config_json.getJSONObject("service").getJSONArray("prevention");
                        for (int i = 0; i < jArray.length(); i++) {
                            preventionTitle = jArray.getJSONObject(i).getString("name");
                            OEDataRow row = new OEDataRow();
                            row.put("name", preventionTitle);
                            preventionObj.add(new SpinnerObject(i, preventionTitle));
                        }

                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }

                try {
                    if (config_json.has("service") && config_json.getJSONObject("service").length() > 0 && config_json.getJSONObject("service").has("correction") && (config_json.getJSONObject("service").getJSONArray("correction")).length() > 0) {

                        jArray = config_json.getJSONObject("service").getJSONArray("correction");
                        for (int i = 0; i < jArray.length(); i++) {
                            correctionTitle = jArray.getJSONObject(i).getString("name");
                            OEDataRow row = new OEDataRow();
                            row.put("name", correctionTitle);
                            correctionObj.add(new SpinnerObject(i, correctionTitle));
                        }

                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // Resolves the type again to show its name and read its rca, prevention and correction
        // flags. The assignment inside the condition reuses serviceTypeRow.
        if (serviceRow.hasField("type_id") && (serviceTypeRow = (serviceRow.getM2ORecord("type_id")).browse()) != null) {
            typeText.setText(serviceTypeRow.getString("name"));
            if (serviceTypeRow.hasField("rca") && serviceTypeRow.getBoolean("rca")) {
                hasRca = true;
            }
            if (serviceTypeRow.hasField("prevention") && serviceTypeRow.getBoolean("prevention")) {
                hasPrevention = true;
            }
            if (serviceTypeRow.hasField("correction") && serviceTypeRow.getBoolean("correction")) {
                hasCorrection = true;
            }

        }
        // Each spinner section appears only when the type enables it and the asset supplied at
        // least one option. Otherwise the layout, label and container are all hidden.
        if (hasRca && rcaObj.size() > 0) {
            ArrayAdapter<ArrayList> rcaSpinnerList = new ArrayAdapter(mContext, R.layout.spinner_item_newui, rcaObj);
            spnRCA.setAdapter(rcaSpinnerList);
        } else {
            rcaLyt.setVisibility(View.GONE);
            txvRCA.setVisibility(View.GONE);
            rcaMainLyt.setVisibility(View.GONE);
        }
        if (hasPrevention && preventionObj.size() > 0) {
            ArrayAdapter<ArrayList> preventionSpinnerList = new ArrayAdapter(mContext, R.layout.spinner_item_newui, preventionObj);
            spnPrevention.setAdapter(preventionSpinnerList);
        } else {
            preventionLyt.setVisibility(View.GONE);
            txvPrecention.setVisibility(View.GONE);
            preventionMainLyt.setVisibility(View.GONE);
        }
        if (hasCorrection && correctionObj.size() > 0) {
            ArrayAdapter<ArrayList> correctionSpinnerList = new ArrayAdapter(mContext, R.layout.spinner_item_newui, correctionObj);
            spnCorrection.setAdapter(correctionSpinnerList);
        } else {
            correctionLyt.setVisibility(View.GONE);
            txvCorrection.setVisibility(View.GONE);
            correctionMainLyt.setVisibility(View.GONE);
        }
        if (serviceRow.hasField("name")) {
            ticketNumberValue.setText("#" + serviceRow.getString("name"));
        } else {
            ticketNumberValue.setText("Not Set");
        }
        if (serviceRow.hasField("status")) {
            status.setText((serviceRow.getString("status")).toUpperCase());
        } else {
            status.setText("Not Set");
        }

        if (serviceRow.hasField("customer_name")) {
            customerName.setText(serviceRow.getString("customer_name"));
        } else {
            customerName.setText("Not Set");
        }
        // Shows the mobile and the alternate number joined by ", ". Example: mobile "A" and
        // alternate "B" display "A, B". Either one alone is shown by itself.
        if (serviceRow.hasField("customer_mobile")) {
            String customer_contact_numbers = serviceRow.getString("customer_mobile");
            if (serviceRow.hasField("customer_alt_number")) {
                customer_contact_numbers = customer_contact_numbers + ", " + serviceRow.getString("customer_alt_number");
            }
            customerPhoneNumber.setText(customer_contact_numbers);
        } else if (serviceRow.hasField("customer_alt_number")) {
            customerPhoneNumber.setText(serviceRow.getString("customer_alt_number"));
        } else {
            customerPhoneNumber.setText("Not Set");
        }

        // Clears any custom back handler first, so the back press really leaves this screen.
        closePopUp.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                scope.main().setOnBackPressed(null, null);
                scope.main().onBackPressed();
            }
        });
        // Effectively final copies for the anonymous listener. The one-element array lets the
        // listener reassign the type row.
        OEDataRow[] finalServiceTypeRow = {serviceTypeRow};
        Boolean finalHasRca = hasRca;
        Boolean finalHasPrevention = hasPrevention;
        Boolean finalHasCorrection = hasCorrection;
        // Closing runs three checks in a fixed order: bill uploaded, every line evaluated, service
        // photos uploaded. The first failure shows its alert and nothing is saved. When all pass,
        // a confirmation dialog appears, and "Yes" writes the lines, the optional asset
        // deployment, a beat activity and the request.
        closeTicket.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                Boolean isBillMandatoryUploaded = true;
                Boolean isImageMandatoryUploaded = true;

                // A mandatory bill counts as uploaded once any "Defective Spares" gallery row
                // exists for this service. The bill upload below saves under that same type.
                if (finalServiceTypeRow[0] != null && finalServiceTypeRow[0].hasField("upload_bill_mandatory") && finalServiceTypeRow[0].getBoolean("upload_bill_mandatory")) {
                    List<OEDataRow> gallertList = new AssetGalleryDB(mContext).selectRaw("type = 'Defective Spares' and service_request_id = " + serviceID);
                    if (gallertList.size() == 0) {
                        isBillMandatoryUploaded = false;
                    }
                }

                // Mandatory photos need at least one "Service Request" gallery row, which is the
                // type the photo grid saves.
                if (finalServiceTypeRow[0] != null && finalServiceTypeRow[0].hasField("image_mandatory") && finalServiceTypeRow[0].getBoolean("image_mandatory")) {
                    List<OEDataRow> gallertList = new AssetGalleryDB(mContext).selectRaw("type = 'Service Request' and service_request_id = " + serviceID);
                    if (gallertList.size() == 0) {
                        isImageMandatoryUploaded = false;
                    }
                }
                Boolean isAllProductEvaluated = true;
                String productsEvaluationNotCompleted = "";
                // Stops at the first line not flagged "updated". That flag is set in memory by
                // ShowReplaceRepairPopup. The message names the product by default_code and name
                // when the product can be resolved.
                if (serviceRequestLines.size() > 0) {
                    for (OEDataRow requestLine : serviceRequestLines) {
                        if (requestLine.hasField("updated") && requestLine.getBoolean("updated")) {
                            continue;
                        }
                        if (requestLine.hasField("product_id") && (requestLine.getM2ORecord("product_id")).browse() != null) {
                            OEDataRow productRow = (requestLine.getM2ORecord("product_id")).browse();
                            productsEvaluationNotCompleted = "Kindly evaluate Product: [" + productRow.getString("default_code") + "] " + productRow.getString("name") + " to Close Service Ticket ";
                        } else {
                            productsEvaluationNotCompleted = "Kindly Evaluate all products to close the service ticket";
                        }
                        isAllProductEvaluated = false;
                        break;
                    }
                }
                if (!isBillMandatoryUploaded) {
                    ShowAlertDialog(mContext, "Bill Mandatory", "Kindly Upload Bill to Close Ticket");
                } else if (!isAllProductEvaluated) {
                    ShowAlertDialog(mContext, "Evaluation Pending", productsEvaluationNotCompleted);
                } else if (!isImageMandatoryUploaded) {
                    ShowAlertDialog(mContext, "Service Image", "Kindly Upload Service Images to close the service ticket");
                } else {

                    String alertMessage = "Do you want to close the ticket?";
                    Boolean deployAsset = false;
                    // Auto deployment applies only with the "feature_auto_deploy_asset" module, a
                    // linked asset, a type named "Installation", and an asset status of approved,
                    // confirmed or installation. The dialog text then also mentions marking the
                    // asset deployed.
                    if (ModulesConfig.IsInstalled("feature_auto_deploy_asset", mContext) && serviceRow.hasField("type_id") && serviceRow.hasField("partner_asset_id")) {
                        finalServiceTypeRow[0] = (serviceRow.getM2ORecord("type_id")).browse();
                        if (serviceRow != null && finalServiceTypeRow[0].hasField("name") && finalServiceTypeRow[0].getString("name").equalsIgnoreCase("Installation")) {
                            PartnerAssetDB partnerAssetDB = new PartnerAssetDB(mContext);
                            OEDataRow partnerAssetRow = partnerAssetDB.select((serviceRow.getM2ORecord("partner_asset_id")).getID());
                            if (partnerAssetRow.hasField("status") && (partnerAssetRow.getString("status").equalsIgnoreCase("approved") || partnerAssetRow.getString("status").equalsIgnoreCase("confirmed") || partnerAssetRow.getString("status").equalsIgnoreCase("installation"))) {
                                alertMessage = "Do you want to close the service ticket and mark the " + LabelConfigModel.Asset + " as Deployed?";
                                deployAsset = true;
                            }
                        }
                    }
                    Boolean finalDeployAsset = deployAsset;
                    ShowAlertDialog(mContext, "Are you sure?", alertMessage, "Yes", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            try {
                                sweetAlertDialog.dismissWithAnimation();
                                // Persists the evaluations made in this session. Each flagged
                                // line's config_json is written and marked unsynced so the upload
                                // picks it up.
                                if (serviceRequestLines.size() > 0) {
                                    for (OEDataRow requestLine : serviceRequestLines) {
                                        if (requestLine.hasField("updated") && requestLine.getBoolean("updated")) {
                                            OEValues values = new OEValues();
                                            values.put("config_json", requestLine.getJSON("config_json"));
                                            new ServiceRequestLineDB(mContext).update(values, requestLine.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
                                        }
                                    }
                                }
                                OEValues values = new OEValues();
                                values.put("local_file_path", local_file_path);
                                values.put("service_closed", OEDate.getDate());
                                values.put("service_amt", invoiceAmount.getText().toString());
                                values.put("se_comments", serviceEngineerComments.getText().toString());
                                values.put("status", "resolved");
                                // A spinner value is saved only when its section was shown, which
                                // needs both the type flag and at least one option.
                                if (finalHasRca && rcaObj.size() > 0) {
                                    values.put("root_cause_analysis", ((SpinnerObject) spnRCA.getSelectedItem()).getValue());
                                }
                                if (finalHasPrevention && preventionObj.size() > 0) {
                                    values.put("prevention", ((SpinnerObject) spnPrevention.getSelectedItem()).getValue());
                                }
                                if (finalHasCorrection && correctionObj.size() > 0) {
                                    values.put("correction", ((SpinnerObject) spnCorrection.getSelectedItem()).getValue());
                                }
                                // Saves the shared config, including any spare list edited in the
                                // picker popup, together with the three free-text analysis fields.
                                values.put("config_json", config_json);
                                values.put("rca", rcaComments.getText().toString());
                                values.put("preventive_action", preventionComments.getText().toString());
                                values.put("corrective_action", correctionComments.getText().toString());
                                values.put("status", "resolved");
                                values.put("local_file_path", local_file_path);
                                values.put("service_closed", OEDate.getDate());
                                values.put("service_amt", invoiceAmount.getText().toString());
                                values.put("se_comments", serviceEngineerComments.getText().toString());
                                int customer_id = 0;
                                if (serviceRow.hasField("customer_id")) {
                                    customer_id = (serviceRow.getM2ORecord("customer_id")).getID();
                                }
                                // Time spent is the interval from the stored service_start to now,
                                // used in the beat activity note.
                                String timeSpent = OEDate.getInterval(serviceRow.getString("service_start"), OEDate.getDate(), OEDate.androidFormat);
                                // Marks the customer asset deployed by the current user, with the
                                // current date.
                                if (finalDeployAsset) {
                                    OEValues oeValues = new OEValues();
                                    oeValues.put("status", "deployed");
                                    oeValues.put("deployed_on", OEDate.getDate());
                                    oeValues.put("deployed_by", OEUser.current(mContext).getUserId());
                                    new PartnerAssetDB(mContext).update(oeValues, (serviceRow.getM2ORecord("partner_asset_id")).getID());
                                }
                                // Logs the visit as a "Service" beat activity for the customer,
                                // running from service_start to now.
                                new BeatOrdersDB(mContext).CreateBeatActivity("Service", customer_id, 0, 0, "Service", 0, serviceRow.getString("service_start"), OEDate.getDate(), "Time Spent " + timeSpent, false, 0);
                                // The request itself is written last, with status "resolved", and
                                // marked unsynced.
                                new ServiceRequestsDB(mContext).update(values, serviceID, OEDatabase.SYNC_STATUS.UN_SYNCED);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(mContext, "Failed to close ticket, please try again", Toast.LENGTH_LONG).show();
                                return;
                            }
                            Toast.makeText(mContext, "Ticket Closed!", Toast.LENGTH_SHORT).show();
                            scope.main().setOnBackPressed(null, null);
                            scope.main().onBackPressed();
                            // Uploads run in the background after leaving the screen: service
                            // requests first, then partner assets, then profiling data.
                            PerformBackGroundTask(mContext, "uploading . . .", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    ServiceRequestsDB.uploadServiceRequests(mContext);
                                    AssetService.uploadPartnerAsset(mContext);
                                    ProfilingService.PerformUpload(mContext);
                                    return null;
                                }
                            });

                        }
                    }, "No", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                        }
                    });
                }
            }
        });

        // Bill rows are read once per loadData run. The upload tap and the preview both use this
        // snapshot.
        List<OEDataRow> finalDefectiveSparesRow;
        try {
            finalDefectiveSparesRow = new AssetGalleryDB(mContext).selectRaw("type = 'Defective Spares' and service_request_id = " + serviceID);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        uploadDocument.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An existing bill is replaced by updating its first row. With no bill yet, the
                // next crop result creates one.
                if (finalDefectiveSparesRow.size() > 0) {
                    updateMid = finalDefectiveSparesRow.get(0).getString("mid");
                } else {
                    updateMid = "";
                }
                type = "Defective Spares";
                // The "feature_disable_service_gallery" module only changes the last argument
                // passed to the picker.
                if (ModulesConfig.IsInstalled("feature_disable_service_gallery", mContext)) {
                    CameraHelper.selectImage(mContext, true, false);
                } else {
                    CameraHelper.selectImage(mContext, true, true);
                }
            }
        });
        if (finalDefectiveSparesRow.size() > 0) {
            AssetGalleryDB.DisplayImage(mContext, popUpImage, finalDefectiveSparesRow.get(0));
            popUpImage.setVisibility(View.VISIBLE);
        } else {
            popUpImage.setVisibility(View.GONE);
        }
        if (serviceProducts.size() > 0 && ModulesConfig.IsInstalled("feature_asset_spare", mContext)) {
            selectSpares.setVisibility(View.VISIBLE);
        } else {
            selectSpares.setVisibility(View.GONE);
        }

        // Service-level spares come from config_json and are refreshed in place by the picker
        // popup through setSparePartsData.
        sparePartsAdapter = new SparePartsAdapter(mContext, sparesList, false, true);
        rvSpareProductList.setAdapter(sparePartsAdapter);
        rvSpareProductList.setNestedScrollingEnabled(false);
        sparePartsAdapter.notifyDataSetChanged();
        LinearLayoutManager layoutManagerSpareProduct = new LinearLayoutManager(mContext);
        rvSpareProductList.setLayoutManager(layoutManagerSpareProduct);
        if (sparesList.size() > 0) {
            sparePartsDetails.setVisibility(View.VISIBLE);
        } else {
            sparePartsDetails.setVisibility(View.GONE);
        }

        if (serviceProducts.size() > 0 && ModulesConfig.IsInstalled("feature_asset_spare", mContext)) {
            selectSpares.setVisibility(View.VISIBLE);
        } else {
            selectSpares.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the request on hold with a required reason. The first hold also stores the pending
     * spare requests, and the request is then uploaded before leaving the screen.
     */
    private void showHoldPopup(Context mContext, OEDataRow serviceRow) {
        LayoutInflater Loader = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = Loader.inflate(R.layout.service_onhold_popup, null);
        final PopupWindow taskInputPopup = new PopupWindow(layout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        EditText tvReason = (EditText) layout.findViewById(R.id.tvReason);
        Button cancelNumButton = (Button) layout.findViewById(R.id.cancelNumButton);
        Button btnOK = (Button) layout.findViewById(R.id.okNumButton);
        btnOK.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                // Evaluated lines are saved before the reason is checked. An empty reason still
                // persists them, even though the hold itself is refused.
                if (serviceRequestLines.size() > 0) {
                    for (OEDataRow requestLine : serviceRequestLines) {
                        if (requestLine.hasField("updated") && requestLine.getBoolean("updated")) {
                            OEValues values = new OEValues();
                            values.put("config_json", requestLine.getJSON("config_json"));
                            new ServiceRequestLineDB(mContext).update(values, requestLine.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
                        }
                    }
                }
                if (tvReason.getText().toString().equalsIgnoreCase("")) {
                    Toast.makeText(mContext, "Kindly enter Reason for Delaying the Service", Toast.LENGTH_SHORT).show();
                } else {
                    OEValues values = new OEValues();
                    values.put("delayed_on", OEDate.getLocalDateTime());
                    values.put("delayed_reason", tvReason.getText().toString());
                    // Spare-part records are created only when d_status is missing or empty.
                    // d_status is set to "new" only inside the loop, so it stays unset when there
                    // are no request rows. Example: two request rows create two
                    // ServiceSparePartsDB records.
                    if (!serviceRow.hasField("d_status") || serviceRow.getString("d_status").equalsIgnoreCase("")) {
                        for (OEDataRow row : requestSparePartsRows) {
                            OEValues oeValues = new OEValues();
                            oeValues.put("service_id", serviceID);
                            oeValues.put("product_id", row.getInt("product_id"));
                            oeValues.put("qty", row.getInt("qty"));
                            oeValues.put("type", row.getString("type"));
                            new ServiceSparePartsDB(mContext).create(oeValues);
                            values.put("d_status", "new");
                        }
                    }
                    // The shared config goes out with the hold, so spares picked before holding
                    // are kept.
                    values.put("config_json", config_json);
                    new ServiceRequestsDB(mContext).update(values, serviceRow.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
                    taskInputPopup.dismiss();
                    PerformBackGroundTask(mContext, "Uploading Delay Service Details", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            ServiceRequestsDB.uploadServiceRequests(mContext);
                            return null;
                        }
                    });
                    scope.main().setOnBackPressed(null, null);
                    scope.main().onBackPressed();
                }
            }
        });
        cancelNumButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                taskInputPopup.dismiss();
            }
        });
        // Focusable, so the reason field can take input. The main frame is dimmed with a
        // foreground alpha of 220 out of 255 while the popup is open, and the dismiss listener
        // restores it to 0.
        taskInputPopup.setFocusable(true);
        scope.main().mainframe.getForeground().setAlpha(220);
        // Showing is posted to the drawer layout so it runs once that view can take a popup
        // window.
        scope.main().mDrawerLayout.post(new Runnable() {

            public void run() {

                taskInputPopup.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }

        });
        taskInputPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                scope.main().mainframe.getForeground().setAlpha(0);
            }
        });
    }

    /**
     * Grid adapter for service photos. A row with id 0 is the upload tile. With addnew set, a tap
     * sets updateMid and type and starts the picker; without it, a tap shows the full image.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context context;
        List<OEDataRow> galleryRows;
        boolean addnew;

        public ImageAdapter(Context c, List<OEDataRow> rows, boolean addnew) {
            context = c;
            this.galleryRows = rows;
            this.addnew = addnew;
            TypedArray a = c.obtainStyledAttributes(R.styleable.MyGallery);
            // The styled attributes are read and released immediately. No value from them is used.
            a.recycle();
        }

        /**
         * Exceptions thrown while notifying are printed and swallowed.
         */
        @Override
        public void notifyDataSetChanged() {
            try {
                super.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * A null list counts as empty, so the grid shows nothing.
         */
        public int getCount() {
            if (galleryRows == null) {
                return 0;
            }
            return galleryRows.size();
        }

        public Object getItem(int position) {
            return galleryRows.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A fresh 200 by 200 ImageView is built for every call. convertView is not reused.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            ImageView i = new ImageView(context);
            i.setLayoutParams(new Gallery.LayoutParams(200, 200));
            // id 0 marks the placeholder that LoadPopupGalleryData appends. It shows the upload
            // icon.
            if (galleryRows.get(position).getInt("id") == 0) {
                i.setImageDrawable(getResources().getDrawable(R.drawable.ic_upload_image));
            } else {
                AssetGalleryDB.DisplayImage(context, i, galleryRows.get(position));
            }
            i.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    if (addnew) {
                        // The tile clears updateMid so the crop result creates a row. A real photo
                        // sets its mid so the crop result replaces that photo.
                        if (galleryRows.get(position).getInt("id") == 0) {
                            updateMid = "";
                            type = "Service Request";
                        } else {
                            updateMid = galleryRows.get(position).getString("mid");
                            type = "Service Request";
                        }
                        if (ModulesConfig.IsInstalled("feature_disable_service_gallery", mContext)) {
                            CameraHelper.selectImage(mContext, true, false);
                        } else {
                            CameraHelper.selectImage(mContext, true, true);
                        }
                    } else {
                        AddNewExpense.showFullImagePopup(mContext, galleryRows.get(position).getString("local_path"));
                    }
                }
            });

            return i;
        }

        /**
         * Swaps the list only. The caller must notify afterwards, as RefreshPopup does.
         */
        public void setData(List<OEDataRow> rows) {
            this.galleryRows = rows;
        }
    }

    ImageView closePopUp;
    EditText invoiceAmount;
    TextView ticketNumberValue, typeText, status, customerName, customerPhoneNumber;
    LinearLayout productDetailsItemsLayout;
    Button closeTicket, requestOTP, onHold;
    RelativeLayout uploadDocument;
    EditText serviceEngineerComments;
    ImageView popUpImage;
    EditText rcaComments, preventionComments, correctionComments;
    TextView txvPrecention, txvCorrection, txvProducts, txvRCA;
    LinearLayout assetLyt, rcaMainLyt, preventionMainLyt, correctionMainLyt;
    TextView assetMasterName, assetName;
    List<OEDataRow> serviceProducts = new ArrayList<>();
    LinearLayout billLyt;
    /**
     * Shared copy of the request's config. The spare picker writes its "defective_spares" entry,
     * and the close and hold handlers save it whole.
     */
    JSONObject config_json = new JSONObject();
    List<OEDataRow> sparesList = new ArrayList<>();
    /**
     * Mid of the gallery row that the next crop result overwrites. An empty string makes the next
     * result create a new row.
     */
    String updateMid = "";
    /**
     * Written by the OTP background callable and read by its completion callable to pick the
     * success or failure callback.
     */
    boolean otp_sent = false;
    Button selectSpares;
    Button requestSpares;
    LinearLayout sparePartsDetails;
    LinearLayout productDetailsLayout;
    RecyclerView rvSpareProductList;
    RecyclerView rvRequestSpareProductList;
    SparePartsAdapter sparePartsAdapter;
    RequestSparePartsAdapter requestSparePartsAdapter;
    LinearLayout mainActionsLyt, actionsLyt, requestSpareDetails;
    /**
     * Gallery type for the next captured image, either "Defective Spares" or "Service Request". It
     * is set by the tap that started the picker.
     */
    String type = "";
    private List<OEDataRow> serviceRequestLines;
    String local_file_path = "";
    String service_name = "Service In Progress";
    /**
     * Gets one entry per saved evaluation, holding the line id. Saving the same line twice adds
     * two entries.
     */
    List<OEDataRow> serviceLineJsonConfig = new ArrayList<>();
    LinearLayout rcaLyt, preventionLyt, correctionLyt;
    ModifiedSearchableSpinner spnPrevention, spnRCA, spnCorrection;
    GridView popupGallery;

    /**
     * Edits the service-level defective spares. Rows are prefilled from config_json, with one
     * blank row when there are none. OK validates every row, rebuilds the "defective_spares" array
     * in config_json and refreshes the list on screen. Nothing reaches the database until the
     * ticket is closed or put on hold.
     */
    public void ShowSparePartsPickerPopup(Context mContext) throws Exception {
        LayoutInflater Loader = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = Loader.inflate(R.layout.service_spare_parts_selection_popup, null);
        final PopupWindow taskInputPopup = new PopupWindow(layout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView add_more_txv = (TextView) layout.findViewById(R.id.add_more_txv);

        List<OEDataRow> sparePartsList = new ArrayList<>();
        JSONObject defectiveSpareOBJ;
        if (config_json != null && config_json.has("defective_spares") && config_json.getJSONArray("defective_spares").length() > 0) {
            for (int i = 0; i < config_json.getJSONArray("defective_spares").length(); i++) {
                OEDataRow row = new OEDataRow();
                defectiveSpareOBJ = config_json.getJSONArray("defective_spares").getJSONObject(i);
                if (defectiveSpareOBJ.has("product_name")) {
                    row.put("product_name", defectiveSpareOBJ.getString("product_name"));
                }
                if (defectiveSpareOBJ.has("product_id")) {
                    row.put("product_id", defectiveSpareOBJ.getInt("product_id"));
                }
                if (defectiveSpareOBJ.has("batch_no")) {
                    row.put("batch_no", defectiveSpareOBJ.getString("batch_no"));
                }
                if (defectiveSpareOBJ.has("qty")) {
                    row.put("qty", defectiveSpareOBJ.getString("qty"));
                }
                if (defectiveSpareOBJ.has("type")) {
                    row.put("type", defectiveSpareOBJ.getString("type"));
                }
                if (defectiveSpareOBJ.has("serial_no")) {
                    row.put("serial_no", defectiveSpareOBJ.getString("serial_no"));
                }
                sparePartsList.add(row);
            }
        }
        // Guarantees one editable row, so the list is never empty when it opens.
        if (sparePartsList.size() == 0) {
            sparePartsList.add(new OEDataRow());
        }

        RecyclerView batchesList = (RecyclerView) layout.findViewById(R.id.batches_list);
        final SparesBatchPopupAdapter sparesBatchPopupAdapter = new SparesBatchPopupAdapter(sparePartsList, mContext, false, false);
        batchesList.setAdapter(sparesBatchPopupAdapter);
        batchesList.setHasFixedSize(true);
        batchesList.setNestedScrollingEnabled(false);
        sparesBatchPopupAdapter.notifyDataSetChanged();
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        batchesList.setLayoutManager(layoutManager);
        add_more_txv.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                List<OEDataRow> sparesList = sparesBatchPopupAdapter.getSparesList();
                // The adapter keeps the latest typed serial, qty and batch in its own fields. They
                // are copied into the row only when the last edited row is also the final row.
                if (sparesBatchPopupAdapter.lastSelectedItem == (sparesList.size() - 1)) {
                    if (!sparesBatchPopupAdapter.lastEnteredSerialNo.equalsIgnoreCase("")) {
                        sparesList.get(sparesBatchPopupAdapter.lastSelectedItem).put("serial_no", sparesBatchPopupAdapter.lastEnteredSerialNo);
                    }
                    if (!sparesBatchPopupAdapter.lastEnteredQty.equalsIgnoreCase("")) {
                        sparesList.get(sparesBatchPopupAdapter.lastSelectedItem).put("qty", sparesBatchPopupAdapter.lastEnteredQty);
                    }
                    if (!sparesBatchPopupAdapter.lastEnteredBatchNo.equalsIgnoreCase("")) {
                        sparesList.get(sparesBatchPopupAdapter.lastSelectedItem).put("batch_no", sparesBatchPopupAdapter.lastEnteredBatchNo);
                    }
                }
                // A new row is added only when the final row has a product and a qty. When both
                // are missing, the qty message wins because it is assigned last; for example, a
                // blank row shows "Please Enter a Valid Quantity".
                if (sparesList.size() > 0) {
                    OEDataRow prevRow = sparesList.get(sparesList.size() - 1);
                    String message = "";
                    if (!(prevRow.hasField("product_id") && prevRow.getInt("product_id") > 0)) {
                        message = "Please Select a Valid Product";
                    }
                    if (!(prevRow.hasField("qty") && !prevRow.getString("qty").equalsIgnoreCase(""))) {
                        message = "Please Enter a Valid Quantity";
                    }
                    if (message.equalsIgnoreCase("")) {
                        OEDataRow row = new OEDataRow();
                        sparesList.add(sparesList.size(), row);
                        sparesBatchPopupAdapter.setData(sparesList);
                    } else {
                        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    OEDataRow row = new OEDataRow();
                    sparesList.add(sparesList.size(), row);
                    sparesBatchPopupAdapter.setData(sparesList);
                }
            }
        });
        //OK BUTTON
        Button btnOK = (Button) layout.findViewById(R.id.okNumButton);
        btnOK.setOnClickListener(new SingleClickListener() {
            public void onClicked(View v) {
                try {
                    List<OEDataRow> sparesList = sparesBatchPopupAdapter.getSparesList();
                    // On OK, the pending typed values go into whichever row was edited last, not
                    // only the final row.
                    if (sparesBatchPopupAdapter.lastSelectedItem <= (sparesList.size() - 1)) {
                        if (!sparesBatchPopupAdapter.lastEnteredSerialNo.equalsIgnoreCase("")) {
                            sparesList.get(sparesBatchPopupAdapter.lastSelectedItem).put("serial_no", sparesBatchPopupAdapter.lastEnteredSerialNo);
                        }
                        if (!sparesBatchPopupAdapter.lastEnteredQty.equalsIgnoreCase("")) {
                            sparesList.get(sparesBatchPopupAdapter.lastSelectedItem).put("qty", sparesBatchPopupAdapter.lastEnteredQty);
                        }
                        if (!sparesBatchPopupAdapter.lastEnteredBatchNo.equalsIgnoreCase("")) {
                            sparesList.get(sparesBatchPopupAdapter.lastSelectedItem).put("batch_no", sparesBatchPopupAdapter.lastEnteredBatchNo);
                        }
                    }
                    // Same list object, not a copy. The rows shown on screen become the saved
                    // list.
                    List<OEDataRow> selectedSparesList = sparesList;

                    JSONArray defectiveSpareArray = new JSONArray();
                    String message = "";
                    if (selectedSparesList.size() > 0) {
                        // Stops at the first invalid row. Product is checked before qty, so a
                        // blank row reports the product.
                        for (OEDataRow row : selectedSparesList) {
                            if (!(row.hasField("product_id") && row.getInt("product_id") > 0)) {
                                message = "Please Select a Valid Product";
                                break;
                            }
                            if (!(row.hasField("qty") && !row.getString("qty").equalsIgnoreCase(""))) {
                                message = "Please Enter a Valid Quantity";
                                break;
                            }
                            JSONObject spareObj = new JSONObject();
                            spareObj.put("product_id", row.getInt("product_id"));
                            spareObj.put("product_name", row.getString("product_name"));
                            spareObj.put("type", row.getString("type"));
                            spareObj.put("qty", row.getString("qty"));
                            spareObj.put("serial_no", row.getString("serial_no"));
                            spareObj.put("batch_no", row.getString("batch_no"));
                            defectiveSpareArray.put(spareObj);
                        }
                    }

                    // The early return skips the dismiss below, so the popup stays open for
                    // correction.
                    if (!message.equalsIgnoreCase("")) {
                        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        if (config_json == null) {
                            config_json = new JSONObject();
                        }
                        config_json.put("defective_spares", defectiveSpareArray);
                        sparePartsAdapter.setSparePartsData(selectedSparesList);
                        if (selectedSparesList.size() > 0) {
                            sparePartsDetails.setVisibility(View.VISIBLE);
                        } else {
                            sparePartsDetails.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, "Error while adding spare parts to service, contact admin", Toast.LENGTH_LONG).show();
                }
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                taskInputPopup.dismiss();
            }
        });
        taskInputPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                new AppScope(PerformService.this.mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });

        Button cancelNumButton = (Button) layout.findViewById(R.id.cancelNumButton);
        cancelNumButton.setOnClickListener(new SingleClickListener() {
            public void onClicked(View v) {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                taskInputPopup.dismiss();

            }
        });
        taskInputPopup.setFocusable(true);

        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        scope.main().mDrawerLayout.post(new Runnable() {

            public void run() {

                taskInputPopup.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }

        });
    }

    /**
     * Edits the spare-part request list. It starts from a shallow copy of requestSparePartsRows,
     * which shares the row objects. OK replaces requestSparePartsRows with fresh rows and updates
     * the on-screen list. The rows become stored records only through the hold handler.
     */
    public void RequestSparePartsPickerPopup(Context mContext) throws Exception {
        LayoutInflater Loader = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = Loader.inflate(R.layout.service_spare_parts_selection_popup, null);
        final PopupWindow taskInputPopup = new PopupWindow(layout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView add_more_txv = (TextView) layout.findViewById(R.id.add_more_txv);

        List<OEDataRow> requestList = new ArrayList<>(requestSparePartsRows);
        if (requestList.size() == 0) {
            requestList.add(new OEDataRow());
        }

        RecyclerView batchesList = (RecyclerView) layout.findViewById(R.id.batches_list);
        final SparesBatchPopupAdapter sparesBatchPopupAdapter = new SparesBatchPopupAdapter(requestList, mContext, true, true);
        batchesList.setAdapter(sparesBatchPopupAdapter);
        batchesList.setHasFixedSize(true);
        batchesList.setNestedScrollingEnabled(false);
        sparesBatchPopupAdapter.notifyDataSetChanged();
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        batchesList.setLayoutManager(layoutManager);
        add_more_txv.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                List<OEDataRow> sparesList = sparesBatchPopupAdapter.getSparesList();
                // Only qty and batch are copied from the adapter here. A serial number is not kept
                // for requests.
                if (sparesBatchPopupAdapter.lastSelectedItem == (sparesList.size() - 1)) {
                    if (!sparesBatchPopupAdapter.lastEnteredQty.equalsIgnoreCase("")) {
                        sparesList.get(sparesBatchPopupAdapter.lastSelectedItem).put("qty", sparesBatchPopupAdapter.lastEnteredQty);
                    }
                    if (!sparesBatchPopupAdapter.lastEnteredBatchNo.equalsIgnoreCase("")) {
                        sparesList.get(sparesBatchPopupAdapter.lastSelectedItem).put("batch_no", sparesBatchPopupAdapter.lastEnteredBatchNo);
                    }
                }
                if (sparesList.size() > 0) {
                    OEDataRow prevRow = sparesList.get(sparesList.size() - 1);
                    String message = "";
                    if (!(prevRow.hasField("product_id") && prevRow.getInt("product_id") > 0)) {
                        message = "Please Select a Valid Product";
                    }
                    if (!(prevRow.hasField("qty") && !prevRow.getString("qty").equalsIgnoreCase(""))) {
                        message = "Please Enter a Valid Quantity";
                    }
                    if (message.equalsIgnoreCase("")) {
                        OEDataRow row = new OEDataRow();
                        sparesList.add(sparesList.size(), row);
                        sparesBatchPopupAdapter.setData(sparesList);
                    } else {
                        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    OEDataRow row = new OEDataRow();
                    sparesList.add(sparesList.size(), row);
                    sparesBatchPopupAdapter.setData(sparesList);
                }
            }
        });
        //OK BUTTON
        Button btnOK = (Button) layout.findViewById(R.id.okNumButton);
        btnOK.setOnClickListener(new SingleClickListener() {
            public void onClicked(View v) {

                try {
                    List<OEDataRow> sparesList = sparesBatchPopupAdapter.getSparesList();
                    // On OK, only the pending qty is copied into the last edited row.
                    if (sparesBatchPopupAdapter.lastSelectedItem <= (sparesList.size() - 1)) {
                        if (!sparesBatchPopupAdapter.lastEnteredQty.equalsIgnoreCase("")) {
                            sparesList.get(sparesBatchPopupAdapter.lastSelectedItem).put("qty", sparesBatchPopupAdapter.lastEnteredQty);
                        }
                    }
                    List<OEDataRow> selectedSparesList = sparesList;
                    List<OEDataRow> requestSpareArray = new ArrayList<>();
                    String message = "";
                    if (selectedSparesList.size() > 0) {
                        for (OEDataRow row : selectedSparesList) {
                            if (!(row.hasField("product_id") && row.getInt("product_id") > 0)) {
                                message = "Please Select a Valid Product";
                                break;
                            }
                            if (!(row.hasField("qty") && !row.getString("qty").equalsIgnoreCase(""))) {
                                message = "Please Enter a Valid Quantity";
                                break;
                            }
                            // New rows keep only product_id, product_name, type and qty. id,
                            // app_qty and del_qty from stored rows are not carried over.
                            OEDataRow requestSpareRow = new OEDataRow();
                            requestSpareRow.put("product_id", row.getInt("product_id"));
                            requestSpareRow.put("product_name", row.getString("product_name"));
                            requestSpareRow.put("type", row.getString("type"));
                            requestSpareRow.put("qty", row.getString("qty"));
                            requestSpareArray.add(requestSpareRow);
                        }
                    }

                    if (!message.equalsIgnoreCase("")) {
                        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        requestSparePartsRows = requestSpareArray;
                        requestSparePartsAdapter.setSparePartsData(requestSparePartsRows);
                        requestSparePartsAdapter.notifyDataSetChanged();
                        // Requesting spares hides the close button on screen, and the button label
                        // switches to "Update Spare Parts". An empty list restores the original
                        // label.
                        if (requestSparePartsRows.size() > 0) {
                            requestSpareDetails.setVisibility(View.VISIBLE);
                            requestSpares.setText("Update Spare Parts");
                            closeTicket.setVisibility(View.GONE);
                        } else {
                            requestSpareDetails.setVisibility(View.GONE);
                            requestSpares.setText("Request Spare Parts");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, "Error while adding spare parts to service, contact admin", Toast.LENGTH_LONG).show();
                }
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                taskInputPopup.dismiss();
            }
        });
        taskInputPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                new AppScope(PerformService.this.mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });


        Button cancelNumButton = (Button) layout.findViewById(R.id.cancelNumButton);
        cancelNumButton.setOnClickListener(new SingleClickListener() {
            public void onClicked(View v) {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                taskInputPopup.dismiss();

            }
        });
        taskInputPopup.setFocusable(true);

        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        scope.main().mDrawerLayout.post(new Runnable() {

            public void run() {

                taskInputPopup.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }

        });
    }

    /**
     * Spare requests for this service. Loaded in onCreateView, replaced by
     * RequestSparePartsPickerPopup, shown by the request adapter, and turned into records by
     * showHoldPopup.
     */
    List<OEDataRow> requestSparePartsRows = new ArrayList<>();

    /**
     * Evaluates one request line. Checking "spares required" shows the spare rows; unchecking
     * shows a reason field instead. OK writes a new config_json onto the line, flags it "updated"
     * and rebuilds the screen with loadData. The line object is the one held in
     * serviceRequestLines, so close and hold persist it later.
     */
    public void ShowReplaceRepairPopup(Context mContext, OEDataRow requestLine) throws Exception {
        LayoutInflater Loader = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = Loader.inflate(R.layout.service_spare_parts_selection_popup, null);
        final PopupWindow taskInputPopup = new PopupWindow(layout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView add_more_txv = (TextView) layout.findViewById(R.id.add_more_txv);
        EditText reason = (EditText) layout.findViewById(R.id.reason);
        TextView txvReason = (TextView) layout.findViewById(R.id.txvReason);
        CheckBox sparesRequired = (CheckBox) layout.findViewById(R.id.sparesRequired);
        LinearLayout sparesPartsLyt = (LinearLayout) layout.findViewById(R.id.sparesPartsLyt);
        sparesRequired.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (sparesRequired.isChecked()) {
                    sparesPartsLyt.setVisibility(View.VISIBLE);
                    reason.setVisibility(View.GONE);
                    txvReason.setVisibility(View.GONE);
                } else {
                    sparesPartsLyt.setVisibility(View.GONE);
                    reason.setVisibility(View.VISIBLE);
                    txvReason.setVisibility(View.VISIBLE);
                }
            }
        });
        // One-element holder for the line's config. It stays null when the line has none.
        JSONObject[] configresjson = null;
        if (requestLine.hasField("config_json")) {
            configresjson = new JSONObject[]{requestLine.getJSON("config_json")};
        }
        List<OEDataRow> sparePartsList = new ArrayList<>();
        JSONObject defectiveSpareOBJ;
        // Stored defective spares prefill the list and check the box. Otherwise a stored reason
        // fills the text box and unchecks it. With neither, the checkbox and sections keep their
        // layout defaults.
        if (configresjson != null && configresjson[0] != null && configresjson[0].has("defective_spares") && configresjson[0].getJSONArray("defective_spares").length() > 0) {
            for (int i = 0; i < configresjson[0].getJSONArray("defective_spares").length(); i++) {
                OEDataRow row = new OEDataRow();
                defectiveSpareOBJ = configresjson[0].getJSONArray("defective_spares").getJSONObject(i);
                if (defectiveSpareOBJ.has("serial_no")) {
                    row.put("serial_no", defectiveSpareOBJ.getString("serial_no"));
                }
                if (defectiveSpareOBJ.has("qty")) {
                    row.put("qty", defectiveSpareOBJ.getString("qty"));
                }
                if (defectiveSpareOBJ.has("batch_no")) {
                    row.put("batch_no", defectiveSpareOBJ.getString("batch_no"));
                }
                if (defectiveSpareOBJ.has("replace_batch_no")) {
                    row.put("replace_batch_no", defectiveSpareOBJ.getString("replace_batch_no"));
                }
                if (defectiveSpareOBJ.has("type")) {
                    row.put("type", defectiveSpareOBJ.getString("type"));
                }
                if (defectiveSpareOBJ.has("replace_serial_no")) {
                    row.put("replace_serial_no", defectiveSpareOBJ.getString("replace_serial_no"));
                }
                // Warranty is always set on each prefilled row, normalised to true or false.
                if (defectiveSpareOBJ.has("warranty") && defectiveSpareOBJ.getBoolean("warranty")) {
                    row.put("warranty", true);
                } else {
                    row.put("warranty", false);
                }
                if (defectiveSpareOBJ.has("spares_json")) {
                    row.put("spares_json", defectiveSpareOBJ.getJSONArray("spares_json"));
                }

                sparePartsList.add(row);
            }
            reason.setVisibility(View.GONE);
            txvReason.setVisibility(View.GONE);
            sparesRequired.setChecked(true);
        } else {
            if (configresjson != null && configresjson[0] != null && configresjson[0].has("reason")) {
                reason.setText(configresjson[0].getString("reason"));
                sparesRequired.setChecked(false);
                sparesPartsLyt.setVisibility(View.GONE);
            }
        }

        if (sparePartsList.size() == 0) {
            sparePartsList.add(new OEDataRow());
        }

        RecyclerView batchesList = (RecyclerView) layout.findViewById(R.id.batches_list);
        final ReplaceRepairPopupAdapter replaceRepairPopupAdapter = new ReplaceRepairPopupAdapter(sparePartsList, mContext);
        batchesList.setAdapter(replaceRepairPopupAdapter);
        batchesList.setHasFixedSize(true);
        batchesList.setNestedScrollingEnabled(false);
        replaceRepairPopupAdapter.notifyDataSetChanged();
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        batchesList.setLayoutManager(layoutManager);
        add_more_txv.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                List<OEDataRow> sparesList = replaceRepairPopupAdapter.getReplaceReturnList();
                // Copies all five pending adapter values into the last edited row. Only the final
                // row's qty is then validated before a blank row is appended.
                if (replaceRepairPopupAdapter.lastSelectedItem <= (sparesList.size() - 1)) {
                    if (!replaceRepairPopupAdapter.lastSelectedBatchNo.equalsIgnoreCase("")) {
                        sparesList.get(replaceRepairPopupAdapter.lastSelectedItem).put("batch_no", replaceRepairPopupAdapter.lastSelectedBatchNo);
                    }
                    if (!replaceRepairPopupAdapter.lastEnteredQty.equalsIgnoreCase("")) {
                        sparesList.get(replaceRepairPopupAdapter.lastSelectedItem).put("qty", replaceRepairPopupAdapter.lastEnteredQty);
                    }
                    if (!replaceRepairPopupAdapter.lastEnteredSerialNo.equalsIgnoreCase("")) {
                        sparesList.get(replaceRepairPopupAdapter.lastSelectedItem).put("serial_no", replaceRepairPopupAdapter.lastEnteredSerialNo);
                    }
                    if (!replaceRepairPopupAdapter.lastSelectedReplaceBatchNo.equalsIgnoreCase("")) {
                        sparesList.get(replaceRepairPopupAdapter.lastSelectedItem).put("replace_batch_no", replaceRepairPopupAdapter.lastSelectedReplaceBatchNo);
                    }
                    if (!replaceRepairPopupAdapter.lastEnteredReplaceSerialNo.equalsIgnoreCase("")) {
                        sparesList.get(replaceRepairPopupAdapter.lastSelectedItem).put("replace_serial_no", replaceRepairPopupAdapter.lastEnteredReplaceSerialNo);
                    }
                }
                if (sparesList.size() > 0) {
                    OEDataRow prevRow = sparesList.get(sparesList.size() - 1);
                    String message = "";
                    if (!(prevRow.hasField("qty") && !prevRow.getString("qty").equalsIgnoreCase(""))) {
                        message = "Please Enter a Valid Quantity";
                    }
                    if (message.equalsIgnoreCase("")) {
                        OEDataRow row = new OEDataRow();
                        sparesList.add(sparesList.size(), row);
                        replaceRepairPopupAdapter.setData(sparesList);
                    } else {
                        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    OEDataRow row = new OEDataRow();
                    sparesList.add(sparesList.size(), row);
                    replaceRepairPopupAdapter.setData(sparesList);
                }
            }
        });
        //OK BUTTON
        Button btnOK = (Button) layout.findViewById(R.id.okNumButton);
        btnOK.setOnClickListener(new SingleClickListener() {
            public void onClicked(View v) {

                try {
                    // A local object that shadows the field. Each save replaces the line's whole
                    // config, so choosing spares drops an earlier reason, and the reverse.
                    JSONObject config_json = new JSONObject();
                    JSONArray defectiveSpareArray = new JSONArray();
                    List<OEDataRow> selectedSparesList = replaceRepairPopupAdapter.getReplaceReturnList();
                    String message = "", reasonString = "";
                    if (sparesRequired.isChecked()) {
                        // Pending values are written into sparePartsList, the list the adapter was
                        // built with.
                        if (replaceRepairPopupAdapter.lastSelectedItem <= (sparePartsList.size() - 1)) {
                            if (!replaceRepairPopupAdapter.lastSelectedBatchNo.equalsIgnoreCase("")) {
                                sparePartsList.get(replaceRepairPopupAdapter.lastSelectedItem).put("batch_no", replaceRepairPopupAdapter.lastSelectedBatchNo);
                            }
                            if (!replaceRepairPopupAdapter.lastEnteredSerialNo.equalsIgnoreCase("")) {
                                sparePartsList.get(replaceRepairPopupAdapter.lastSelectedItem).put("serial_no", replaceRepairPopupAdapter.lastEnteredSerialNo);
                            }
                            if (!replaceRepairPopupAdapter.lastEnteredQty.equalsIgnoreCase("")) {
                                sparePartsList.get(replaceRepairPopupAdapter.lastSelectedItem).put("qty", replaceRepairPopupAdapter.lastEnteredQty);
                            }
                            if (!replaceRepairPopupAdapter.lastSelectedReplaceBatchNo.equalsIgnoreCase("")) {
                                sparePartsList.get(replaceRepairPopupAdapter.lastSelectedItem).put("replace_batch_no", replaceRepairPopupAdapter.lastSelectedReplaceBatchNo);
                            }
                            if (!replaceRepairPopupAdapter.lastEnteredReplaceSerialNo.equalsIgnoreCase("")) {
                                sparePartsList.get(replaceRepairPopupAdapter.lastSelectedItem).put("replace_serial_no", replaceRepairPopupAdapter.lastEnteredReplaceSerialNo);
                            }
                        }

                        // A row without qty sets the message, but the loop keeps building. The
                        // message check below still blocks the save.
                        if (selectedSparesList.size() > 0) {
                            for (OEDataRow row : selectedSparesList) {
                                if (!(row.hasField("qty") && !row.getString("qty").equalsIgnoreCase(""))) {
                                    message = "Please Enter a Valid Quantity";
                                }
                                JSONObject spareObj = new JSONObject();
                                spareObj.put("qty", row.getString("qty"));
                                spareObj.put("batch_no", row.getString("batch_no"));
                                spareObj.put("serial_no", row.getString("serial_no"));
                                spareObj.put("type", row.getString("type"));
                                spareObj.put("replace_batch_no", row.getString("replace_batch_no"));
                                spareObj.put("replace_serial_no", row.getString("replace_serial_no"));
                                spareObj.put("warranty", row.getBoolean("warranty"));
                                spareObj.put("spares_json", row.getJSONArray("spares_json"));
                                defectiveSpareArray.put(spareObj);
                            }
                        }
                    } else {
                        // When no spares are used, a non-empty reason is required.
                        if (reason.getText().toString().equalsIgnoreCase("")) {
                            message = "Enter Reason for no spares used for repair service";
                        }
                        reasonString = reason.getText().toString();
                    }

                    if (!message.equalsIgnoreCase("")) {
                        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        if (sparesRequired.isChecked()) {
                            config_json.put("defective_spares", defectiveSpareArray);
                            requestLine.put("config_json", config_json);
                        } else {
                            config_json.put("reason", reasonString);
                            requestLine.put("config_json", config_json);
                        }
                        requestLine.put("updated", true);
                        OEDataRow row = new OEDataRow();
                        row.put("id", requestLine.getInt("id"));
                        serviceLineJsonConfig.add(row);
                        replaceRepairPopupAdapter.setData(selectedSparesList);
                        // Reloads the screen so the card shows the new evaluation and the close
                        // checks see the "updated" flag.
                        loadData();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, "Error while adding spare parts to service line, contact admin", Toast.LENGTH_LONG).show();
                }
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                taskInputPopup.dismiss();
            }
        });
        taskInputPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                new AppScope(PerformService.this.mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });


        Button cancelNumButton = (Button) layout.findViewById(R.id.cancelNumButton);
        cancelNumButton.setOnClickListener(new SingleClickListener() {
            public void onClicked(View v) {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                taskInputPopup.dismiss();
            }
        });
        taskInputPopup.setFocusable(true);

        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        scope.main().mDrawerLayout.post(new Runnable() {

            public void run() {

                taskInputPopup.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }

        });
    }

    /**
     * OTP check popup. Six one-character boxes move focus forward as they are filled. Submit joins
     * them and compares the result, ignoring case, with the "otp" that SentCustomSmsOTP stored on
     * serviceRow. A match marks the request verified and shows the close button; a mismatch keeps
     * the popup open.
     */
    private void showRequestOTPPopup(Button requestOTP, Button closeTicket) {
        LayoutInflater Loader = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = Loader.inflate(R.layout.service_verify_otp_popup, null);
        final PopupWindow taskInputPopup = new PopupWindow(layout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView customerContactNumber = (TextView) layout.findViewById(R.id.customerContactNumber);
        TextView resendOTP = (TextView) layout.findViewById(R.id.resendOTP);
        Button submitOTP = (Button) layout.findViewById(R.id.submitOTP);
        EditText verification_first = (EditText) layout.findViewById(R.id.verification_first);
        EditText verification_second = (EditText) layout.findViewById(R.id.verification_second);
        EditText verification_third = (EditText) layout.findViewById(R.id.verification_third);
        EditText verification_fourth = (EditText) layout.findViewById(R.id.verification_fourth);
        EditText verification_fifth = (EditText) layout.findViewById(R.id.verification_fifth);
        EditText verification_sixth = (EditText) layout.findViewById(R.id.verification_sixth);
        ImageView closePopUp = (ImageView) layout.findViewById(R.id.closePopUp);
        verification_first.requestFocus();

        verification_first.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Focus moves forward only when a box has text. Deleting does not move focus back.
                if (verification_first.getText().length() > 0) {
                    verification_second.requestFocus();
                }
            }
        });
        verification_second.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (verification_second.getText().length() > 0) {
                    verification_third.requestFocus();
                }
            }
        });
        verification_third.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (verification_third.getText().length() > 0) {
                    verification_fourth.requestFocus();
                }
            }
        });
        verification_fourth.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (verification_fourth.getText().length() > 0) {
                    verification_fifth.requestFocus();
                }
            }
        });
        verification_fifth.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (verification_fifth.getText().length() > 0) {
                    verification_sixth.requestFocus();
                }
            }
        });

        if (serviceRow.hasField("customer_mobile")) {
            customerContactNumber.setText(serviceRow.getString("customer_mobile"));
        } else {
            customerContactNumber.setText("Not Set");
        }

        resendOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resending replaces the stored otp, so only the latest code is accepted.
                SentCustomSmsOTP(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        //SUCCESS
                        Toast.makeText(mContext, "New OTP Sent!!", Toast.LENGTH_SHORT).show();
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        //FAILED
                        Toast.makeText(mContext, "Failed to sent OTP !!", Toast.LENGTH_SHORT).show();
                        return null;
                    }
                });
            }
        });
        submitOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: boxes "1", "2", "3", "4", "5" and "6" give "123456".
                String entered_otp = verification_first.getText().toString() + verification_second.getText().toString() + verification_third.getText().toString() + verification_fourth.getText().toString() + verification_fifth.getText().toString() + verification_sixth.getText().toString();
                OEValues values = new OEValues();
                if (entered_otp.equalsIgnoreCase(serviceRow.getString("otp"))) {
                    Toast.makeText(mContext, "OTP Verification Successful.", Toast.LENGTH_SHORT).show();
                    values.put("otp_verified", true);
                    serviceRow.put("otp_verified", true);
                    requestOTP.setVisibility(View.GONE);
                    closeTicket.setVisibility(View.VISIBLE);
                    taskInputPopup.dismiss();
                } else {
                    values.put("otp_verified", false);
                    serviceRow.put("otp_verified", false);
                    requestOTP.setVisibility(View.VISIBLE);
                    closeTicket.setVisibility(View.GONE);
                    Toast.makeText(mContext, "OTP Verification failed.", Toast.LENGTH_SHORT).show();
                }
                try {
                    // The flag is saved on every submit, whether or not the code matched. This
                    // update passes no sync status argument.
                    new ServiceRequestsDB(mContext).update(values, serviceID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        closePopUp.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                taskInputPopup.dismiss();
            }
        });

        taskInputPopup.setFocusable(true);

        scope.main().mainframe.getForeground().setAlpha(220);
        scope.main().mDrawerLayout.post(new Runnable() {

            public void run() {

                taskInputPopup.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }

        });
        taskInputPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                scope.main().mainframe.getForeground().setAlpha(0);
            }
        });

    }

    /**
     * Returns the "Service Request" photos for the service. While there are fewer than three, an
     * id-0 upload tile is appended. Example: two photos give three items including the tile, while
     * three photos give three items and no tile.
     */
    private List<OEDataRow> LoadPopupGalleryData(int serviceID) throws Exception {
        AssetGalleryDB gallertDB = new AssetGalleryDB(mContext);
        List<OEDataRow> gallertList = gallertDB.select("type = 'Service Request' and service_request_id = ?", new String[]{serviceID + ""});
        if (gallertList.size() < 3) {
            OEDataRow row = new OEDataRow();
            row.put("id", 0);
            gallertList.add(row);
        }
        return gallertList;
    }

    /**
     * Reloads the photo list into the existing adapter and redraws the grid.
     */
    private void RefreshPopup() throws Exception {
        imagePopupAdapter.setData(LoadPopupGalleryData(serviceID));
        imagePopupAdapter.notifyDataSetChanged();
    }

    /**
     * Requests a new OTP in the background and then calls success or failed on completion,
     * depending on otp_sent.
     */
    private void SentCustomSmsOTP(Callable<String> success, Callable<String> failed) {
        PerformAsyncTask(mContext, "Sending OTP", new Callable<String>() {
            @Override
            public String call() throws Exception {
                // Reset first, so a failure anywhere below reports as failed.
                otp_sent = false;
                try {
                    RetailerDB retailerDB = new RetailerDB(mContext);
                    OdooSyncResponse response = new OdooSyncResponse();
                    JSONObject obj = new JSONObject();
                    // Spaces are removed from the mobile number. Example: "12 34" is sent as
                    // "1234".
                    obj.put("mobile", serviceRow.getString("customer_mobile").replace(" ", ""));
                    obj.put("type", "Service Request OTP");
                    // Calls the server method "generateCustomOTP" and blocks on get() for its
                    // result. The returned otp is stored both on serviceRow and in the local
                    // table.
                    JSONObject result = retailerDB.callMethod("generateCustomOTP", obj, response).get().result;
                    String otp = result.getString("otp");
                    // Set only after the server returns an otp, so an exception before this point
                    // leaves the send marked as failed.
                    otp_sent = true;
                    OEValues values = new OEValues();
                    values.put("otp", otp);
                    serviceRow.put("otp", otp);
                    new ServiceRequestsDB(mContext).update(values, serviceID);
                } catch (Exception e) {
                    e.printStackTrace();
                    otp_sent = false;
                }
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                if (otp_sent) {
                    success.call();
                } else {
                    failed.call();
                }
                return null;
            }
        });
    }

    /**
     * This screen adds no drawer menu items.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        //Menu Items
        return null;
    }

    /**
     * The database object for this fragment is the service request table.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        //Create Database Object
        return new ServiceRequestsDB(context);
    }
}
