/*
 * Shows one service ticket, picked by the "service_id" fragment argument, and lets the field
 * engineer start, reject or close it and verify a customer OTP. onCreateView binds every view,
 * loads the ticket row into serviceRow and calls loadData, which reads the local database tables
 * and shows or hides each section. The start, reject, close and OTP handlers write changes to the
 * local ServiceRequestsDB row and mirror them into serviceRow. Most then call loadData again, so
 * it must be safe to re-run on views that are already filled. The OTP flow shares the otp_sent
 * flag between a background task and its completion callback.
 */
package com.renroza.salesdiary.servicemanagement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.asset.AssetGalleryDB;
import com.renroza.salesdiary.asset.PartnerAssetDB;
import com.renroza.salesdiary.asset.SaleAssetDB;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.expensetracker.AddNewExpense;
import com.renroza.salesdiary.hrleaves.HrCompanyHolidaysDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.print.ServiceTicketPrintWebView;
import com.renroza.salesdiary.profiling.ResultDB;
import com.renroza.salesdiary.profiling.SurveyQuestionList;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

/**
 * Fragment holding the ticket detail screen. serviceID and serviceRow are set in onCreateView
 * before any handler can fire, and every popup and action reads them. The popups dim the main
 * frame's foreground to alpha 220 while they are open and set it back to 0 when they close.
 */
public class ServiceTicketDetails extends BaseFragment {


    TextView ticketNumberValue, requestedDate, statusValue, commentValue, customerNameValue, contactNumberValue, customerAddressValue, startDate, endDate,
            assetMaster, assetName,
            assignedByValue, assignedToValue, assignedOnValue, contactAltNumberValue,
            delComments, delOn, appComments, appOn, dStatusValue, txvTat, requestedTime;
    LinearLayout typeLayout, startDateLayout, endDateLayout, assetMasterLayout, assetNameLayout, assignDetailsLayout, assignedByLayout, assignedToLayout,
            assignedOnLayout, sparePartsDetails, requestSpareDetails, productDetailsItemsLayout, defectiveLayout, rejectReasonLyt, actionsLyt, mainActionsLyt, delStatusLayout,
            appOnLayout, appCommentsLayout, delOnLayout, delCommentsLayout;

    TextView typeValue, rcaValue, rcaComments, preventionValue, preventionComments, correctionValue, correctionComments, assetSerialNo;

    LinearLayout rcaLayout, preventionLayout, correctionLayout, assetSerialNoLayout;
    Button startService, rejectTicket, closeTicket, shareDetails, requestOTP;

    LinearLayout buttonLayout, SECommentsLayout,
            contactAltNumberLayout, tatLayout, delayLyt, serviceGalleryLyt;

    TextView seComment;
    Bundle bundle;
    GridView serviceGallery;
    /**
     * Local id of the ticket. It is read once from the "service_id" argument and used for every
     * database lookup and update in the class. It stays 0 when the fragment has no arguments.
     */
    int serviceID;
    /**
     * Rows from ServiceRequestLineDB for this ticket. loadData refills this list and draws one
     * product card per row.
     */
    List<OEDataRow> serviceRequestLines;
    private List<OEDataRow> serviceGalleryRows;

    RecyclerView rvSpareProductList, rvRequestSpareProductList;
    LinearLayout billLyt;
    LinearLayout rejectCommentLayout, closedReasonLayout;
    ImageView popUpImage, billImage, uploadedImage;
    TextView rejectedReason, rejectedComment, closedReason;
    /**
     * imageAdapter backs the read-only photo grid built in loadData. imagePopupAdapter is only
     * reloaded through RefreshPopup.
     */
    private ImageAdapter imageAdapter, imagePopupAdapter;
    LinearLayout customerCommentLayout;
    TextView customerComment;
    CheckBox defectiveSparesRecieved;
    /**
     * Name of the last cropped image, such as "pc_<millis>.jpg", relative to the app's image
     * folder. The crop handler in uploadDocument sets it.
     */
    String local_file_path;
    /**
     * Id of the beat activity type named 'Service'. It stays 0 when no such row exists or the
     * lookup throws.
     */
    int activityID = 0;
    /**
     * Set by ImageAdapter taps in add mode before the image picker opens. updateMid is empty for a
     * new photo and holds the gallery row's mid when an existing photo is replaced.
     */
    String updateMid = "", type = "";

    TextView txvDelayFrom, txvDelayReason;

    LinearLayout getDirection;
    TextView directionText;
    /**
     * Current ticket row. loadData reloads it from the database. Handlers also put edited values
     * into it directly, so the popups see changes before the next reload.
     */
    OEDataRow serviceRow;
    LinearLayout productDetailsLayout;
    /**
     * Ticket-level config JSON. loadData copies it from serviceRow when the row has one, and the
     * defective-spares list is built from it. It starts as an empty object, so the checks below
     * work even when the row has none.
     */
    JSONObject config_json = new JSONObject();
    /**
     * Written by the background part of SentCustomSmsOTP and read by its completion part. It is
     * true only when an OTP came back from the server and was saved locally.
     */
    boolean otp_sent = false;

    /**
     * Inflates the layout and binds all views. It loads the ticket, renders it with loadData, then
     * wires the action buttons and the back-press handler. Exceptions from loadData are only
     * printed, so a failure leaves the screen partly filled instead of crashing.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_service_ticket_details, container, false);

        ticketNumberValue = rootView.findViewById(R.id.ticketNumberValue);
        requestedDate = rootView.findViewById(R.id.requestedDate);
        requestedTime = rootView.findViewById(R.id.requestedTime);
        statusValue = rootView.findViewById(R.id.statusValue);
        commentValue = rootView.findViewById(R.id.commentValue);
        customerNameValue = rootView.findViewById(R.id.customerNameValue);
        contactNumberValue = rootView.findViewById(R.id.contactNumberValue);
        customerAddressValue = rootView.findViewById(R.id.customerAddressValue);
        productDetailsItemsLayout = rootView.findViewById(R.id.productDetailsItemsLayout);
        getDirection = rootView.findViewById(R.id.getDirection);
        startService = rootView.findViewById(R.id.startService);
        rejectTicket = rootView.findViewById(R.id.rejectTicket);
        closeTicket = rootView.findViewById(R.id.closeTicket);
        shareDetails = rootView.findViewById(R.id.shareDetails);
        requestOTP = rootView.findViewById(R.id.requestOTP);
        SECommentsLayout = rootView.findViewById(R.id.SECommentsLayout);
        seComment = rootView.findViewById(R.id.seComment);
        buttonLayout = rootView.findViewById(R.id.buttonLayout);
        billImage = rootView.findViewById(R.id.billImage);
        directionText = rootView.findViewById(R.id.directionText);
        serviceGallery = rootView.findViewById(R.id.serviceGallery);
        productDetailsLayout = rootView.findViewById(R.id.productDetailsLayout);

        typeLayout = rootView.findViewById(R.id.typeLayout);
        typeValue = rootView.findViewById(R.id.typeValue);
        rcaValue = rootView.findViewById(R.id.rcaValue);
        rcaComments = rootView.findViewById(R.id.rcaComments);
        preventionValue = rootView.findViewById(R.id.preventionValue);
        preventionComments = rootView.findViewById(R.id.preventionComments);
        correctionValue = rootView.findViewById(R.id.correctionValue);
        correctionComments = rootView.findViewById(R.id.correctionComments);
        rcaLayout = rootView.findViewById(R.id.rcaLayout);
        preventionLayout = rootView.findViewById(R.id.preventionLayout);
        correctionLayout = rootView.findViewById(R.id.correctionLayout);

        assetMasterLayout = rootView.findViewById(R.id.assetMasterLayout);
        assetNameLayout = rootView.findViewById(R.id.assetNameLayout);
        serviceGalleryLyt = rootView.findViewById(R.id.serviceGalleryLyt);
        assetMaster = rootView.findViewById(R.id.assetMaster);
        assetName = rootView.findViewById(R.id.assetName);

        assignDetailsLayout = rootView.findViewById(R.id.assignDetailsLayout);
        assignedToValue = rootView.findViewById(R.id.assignedToValue);
        assignedByValue = rootView.findViewById(R.id.assignedByValue);
        assignedOnValue = rootView.findViewById(R.id.assignedOnValue);
        assignedByLayout = rootView.findViewById(R.id.assignedByLayout);
        assignedToLayout = rootView.findViewById(R.id.assignedToLayout);
        assignedOnLayout = rootView.findViewById(R.id.assignedOnLayout);

        rejectCommentLayout = rootView.findViewById(R.id.rejectCommentLayout);
        rejectReasonLyt = rootView.findViewById(R.id.rejectReasonLyt);
        rejectedReason = rootView.findViewById(R.id.rejectedReason);
        rejectedComment = rootView.findViewById(R.id.rejectedComment);

        closedReasonLayout = rootView.findViewById(R.id.closedReasonLayout);
        startDateLayout = rootView.findViewById(R.id.startDateLayout);
        endDateLayout = rootView.findViewById(R.id.endDateLayout);

        closedReason = rootView.findViewById(R.id.closedReason);
        startDate = rootView.findViewById(R.id.startDate);
        endDate = rootView.findViewById(R.id.endDate);

        customerCommentLayout = rootView.findViewById(R.id.customerCommentLayout);
        customerComment = rootView.findViewById(R.id.customerComment);

        defectiveSparesRecieved = rootView.findViewById(R.id.defectiveSparesRecieved);
        defectiveLayout = rootView.findViewById(R.id.defectiveLayout);
        uploadedImage = rootView.findViewById(R.id.uploadedImage);
        assetSerialNoLayout = rootView.findViewById(R.id.assetSerialNoLayout);
        assetSerialNo = rootView.findViewById(R.id.assetSerialNo);
        contactAltNumberLayout = rootView.findViewById(R.id.contactAltNumberLayout);
        contactAltNumberValue = rootView.findViewById(R.id.contactAltNumberValue);
        tatLayout = rootView.findViewById(R.id.tatLayout);
        txvTat = rootView.findViewById(R.id.txvTat);
        delayLyt = rootView.findViewById(R.id.delayLyt);
        txvDelayFrom = rootView.findViewById(R.id.txvDelayFrom);
        txvDelayReason = rootView.findViewById(R.id.txvDelayReason);
        rvSpareProductList = rootView.findViewById(R.id.rvSpareProductList);
        sparePartsDetails = rootView.findViewById(R.id.sparePartsDetails);
        billLyt = rootView.findViewById(R.id.billLyt);
        actionsLyt = rootView.findViewById(R.id.actionsLyt);
        mainActionsLyt = rootView.findViewById(R.id.mainActionsLyt);
        requestSpareDetails = rootView.findViewById(R.id.requestSpareDetails);
        rvRequestSpareProductList = rootView.findViewById(R.id.rvRequestSpareProductList);
        delStatusLayout = rootView.findViewById(R.id.delStatusLayout);
        appOnLayout = rootView.findViewById(R.id.appOnLayout);
        appCommentsLayout = rootView.findViewById(R.id.appCommentsLayout);
        delOnLayout = rootView.findViewById(R.id.delOnLayout);
        delCommentsLayout = rootView.findViewById(R.id.delCommentsLayout);
        delComments = rootView.findViewById(R.id.delComments);
        delOn = rootView.findViewById(R.id.delOn);
        appComments = rootView.findViewById(R.id.appComments);
        appOn = rootView.findViewById(R.id.appOn);
        dStatusValue = rootView.findViewById(R.id.dStatusValue);

        // Without arguments serviceID stays 0, and the select below then looks up id 0.
        bundle = getArguments();
        if (bundle != null) {
            serviceID = bundle.getInt("service_id");
        }

        // Finds the id of the activity type named 'Service'. A missing table row or a query error
        // leaves activityID at 0.
        try {
            BeatActivityTypeDB activitydb = new BeatActivityTypeDB(mContext);
            List<OEDataRow> actRowns = activitydb.selectRaw("name = 'Service'");
            if (actRowns.size() > 0) {
                activityID = actRowns.get(0).getInt("id");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The ticket row must be loaded before loadData and before any click handler, because all
        // of them read serviceRow.
        serviceRow = db(mContext).select(serviceID);
        try {
            loadData();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // SingleClickListener is used here, unlike the plain OnClickListener on rejectTicket. It
        // lets the close popup open through that listener class on each tap.
        closeTicket.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View clickView) throws Exception {
                showCloseServicePopup();
            }
        });
        // Starting is allowed only when the location check passes, and it is checked only if the
        // strict-location module is installed. A ticket not yet in progress is moved to
        // "inprogress" with a start timestamp. The service form then opens as a child fragment.
        startService.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View clickView) throws Exception {
                boolean location_satisfied = true;
                if (ModulesConfig.IsInstalled("feature_service_location_strict", mContext))
                    location_satisfied = checkLocationStrict();
                if (location_satisfied) {
                    // A ticket that is already in progress keeps its original service_start.
                    // Tapping "Continue Service" only reopens the form.
                    if (!serviceRow.getString("status").equalsIgnoreCase("inprogress")) {
                        OEValues values = new OEValues();
                        values.put("status", "inprogress");
                        values.put("service_start", OEDate.getDate());
                        // Only status is mirrored into serviceRow here. service_start reaches the
                        // row the next time loadData reloads it from the database.
                        serviceRow.put("status", "inprogress");

                        new ServiceRequestsDB(mContext).update(values, serviceID);
                    }

                    Bundle bundle = new Bundle();
                    bundle.putInt("service_id", serviceID);
                    scope.main().startChildFragment(new PerformService(), bundle, true);
                } else {
                    // This toast appears together with the alert dialog that checkLocationStrict
                    // shows for the same failure.
                    Toast.makeText(mContext, "Too Far from Location", Toast.LENGTH_SHORT).show();
                }
            }
        });
        rejectTicket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRejectServicePopup();
            }
        });
        // Sends an OTP to the customer's mobile and opens the verification popup. Without a
        // customer_mobile field it only shows an alert.
        requestOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (serviceRow.hasField("customer_mobile")) {
                    SentCustomSmsOTP(new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // Both buttons are null because this popup is not opened from the
                            // close dialog. This tells the OTP popup there are no close-dialog
                            // buttons to toggle, and that it must clear the screen dim itself when
                            // dismissed.
                            showRequestOTPPopup(null, null);
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            Toast.makeText(mContext, "Failed to sent OTP !!", Toast.LENGTH_SHORT).show();
                            return null;
                        }
                    });
                } else {
                    ShowAlertDialog(mContext, "Mobile Number not set!", "Customer Mobile number not set. Can not verify OTP");
                }
            }
        });

        // Arguments are read again so the back handler below sees the same bundle that came with
        // the fragment.
        bundle = getArguments();

        //back button from search icon
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                // The search click listener and the back handler are cleared before navigating, so
                // this callback does not stay attached after the screen is gone.
                scope.main().searchView.setOnSearchClickListener(null);
                scope.main().setOnBackPressed(null, null);

                // When the caller passed "called_from_service_list", back goes to a fresh
                // ServiceManagementHome. Otherwise it falls through to the activity's normal back
                // handling.
                if (bundle.containsKey("called_from_service_list"))
                    scope.main().startMainFragment(new ServiceManagementHome(), false);
                else
                    scope.main().onBackPressed();
            }
        };

        // Registers the callback with the main activity so the back key runs the logic above while
        // this fragment is showing.
        scope.main().setOnBackPressed(callback, requireActivity());
        return rootView;
    }


    /**
     * Gives the base fragment its database helper, a ServiceRequestsDB. onCreateView reads the
     * ticket through db(mContext).
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new ServiceRequestsDB(mContext);
    }

    /**
     * Returns true only when a target location is known, the device location is available, and the
     * distance to the target is within LocationTracker._CheckinDistance. In every other case,
     * including an exception, it returns false. For each known failure it shows an alert whose
     * button opens navigation to the target when coordinates exist.
     */
    private boolean checkLocationStrict() {
        try {
            double latitude = 0, longitude = 0;
            // The ticket's own coordinates win when both are non-zero. Otherwise the customer
            // partner's coordinates are used, again only when both are non-zero. If neither source
            // qualifies, latitude and longitude stay 0.
            if (serviceRow.hasField("latitude") && serviceRow.hasField("longitude") && serviceRow.getDouble("latitude") != 0 && serviceRow.getDouble("longitude") != 0) {
                latitude = serviceRow.getDouble("latitude");
                longitude = serviceRow.getDouble("longitude");
            } else if (serviceRow.hasField("customer_id")) {
                RetailerDB partnersDB = new RetailerDB(mContext);
                OEDataRow partnerRecord = partnersDB.select(serviceRow.getM2ORecord("customer_id").getID());
                if (partnerRecord != null && partnerRecord.hasField("partner_latitude") && partnerRecord.hasField("partner_longitude")
                        && partnerRecord.getDouble("partner_latitude") != 0
                        && partnerRecord.getDouble("partner_longitude") != 0) {
                    latitude = partnerRecord.getDouble("partner_latitude");
                    longitude = partnerRecord.getDouble("partner_longitude");
                }
            }

            String error_message = "";
            // Both values at 0 means no usable target was found. That case is reported before any
            // distance is measured.
            if (latitude == 0 && longitude == 0) {
                error_message = "Service Location not Found Contact Admin";
            } else {
                // getDistanceTo is called with longitude first, then latitude.
                int distance = MainActivity.getLocationTracker().getDistanceTo(longitude, latitude);
                // The tracker reports a negative distance when it has no device fix. This is
                // reported apart from being too far away.
                if (distance < 0) {
                    error_message = "Your Location not available, kindly check GPS!!!";
                } else {
                    // Example: with a measured distance of 350 and a smaller _CheckinDistance, the
                    // error is set and the method returns false. At or under the threshold the
                    // error stays empty and the method returns true.
                    if (distance > LocationTracker._CheckinDistance) {
                        error_message = "Too far from service location, Navigate to Service Location";
                    }
                }
            }
            if (!error_message.equalsIgnoreCase("")) {
                // Copies into final locals so the anonymous dialog listener can capture them.
                double finalLatitude = latitude;
                double finalLongitude = longitude;
                ShowAlertDialog(mContext, "Error", error_message, new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        // Navigation is offered only when a real target exists. For "Service
                        // Location not Found" the button just closes the dialog.
                        if (finalLatitude != 0 && finalLongitude != 0) {
                            navigateToPartner(finalLatitude, finalLongitude);
                        }
                        sDialog.dismissWithAnimation();
                    }
                });
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Renders the whole ticket from the database into the views. It runs from onCreateView and
     * again after reject, close and OTP submission. For that reason each list container is cleared
     * before rows are added, and each section sets its visibility both ways. Several blocks catch
     * and print their own exceptions, so one failing section does not stop the ones in other
     * blocks.
     */
    private void loadData() throws Exception {

        List<OEDataRow> serviceGaleryRow;
        try {

            AssetGalleryDB assetdb = new AssetGalleryDB(mContext);

            // The photo query uses the id of the row currently held in serviceRow, which is read
            // before the reload below.
            serviceGaleryRow = assetdb.select("type = 'Service Request' and service_request_id = ?",
                    new String[]{"" + serviceRow.getInt("id")});
            serviceRow = new ServiceRequestsDB(mContext).select(serviceID);  // refresh serviceRow so each section below shows the latest values

        } catch (Exception e) {
            // A failure to read photos or the ticket aborts the whole render. The exception is
            // wrapped so it propagates out of loadData.
            throw new RuntimeException(e);
        }
        // The false flag makes the grid read-only: tapping a photo opens it full size instead of
        // starting a capture.
        imageAdapter = new ImageAdapter(getActivity(), serviceGaleryRow, false);
        serviceGallery.setAdapter(imageAdapter);
        // Inside the scroll view the grid lays out only what its height holds: one row of the
        // adapter's 200 px photos for every 3 of them.
        serviceGallery.getLayoutParams().height = 200 * ((serviceGaleryRow.size() + 2) / 3);
        // With 4 photos the height is 200 * ((4 + 2) / 3) = 400 px. With none it is 0, and the
        // whole gallery section is hidden.
        if (serviceGaleryRow.size() == 0) {
            serviceGalleryLyt.setVisibility(View.GONE);

        }



        //Service Request Items Details-------------------------------------------------------
        try {
            // Requested spare parts are shown only when the spare-request module is installed.
            // Otherwise the section is hidden without reading the table.
            if (ModulesConfig.IsInstalled("feature_service_request_spare", mContext)) {
                List<OEDataRow> requestParts = new ArrayList<>();

                ServiceSparePartsDB serviceSpareDb = new ServiceSparePartsDB(mContext);
                // Copies each spare-part row into a plain OEDataRow with only the fields that are
                // present. product_name is resolved from the linked product when that record can
                // be browsed.
                List<OEDataRow> rows = serviceSpareDb.selectRaw("service_id = " + serviceID);
                for (OEDataRow record : rows) {
                    OEDataRow dataRow = new OEDataRow();
                    if (record.hasField("id")) {
                        dataRow.put("id", record.getInt("id"));
                    }
                    if (record.hasField("product_id")) {
                        dataRow.put("product_id", record.getM2ORecord("product_id"));
                        OEDataRow productOEDataRow = record.getM2ORecord("product_id").browse();
                        if (productOEDataRow != null)
                            dataRow.put("product_name", productOEDataRow.getString("name"));
                    }
                    if (record.hasField("qty")) {
                        dataRow.put("qty", record.getInt("qty"));
                    }
                    if (record.hasField("type")) {
                        dataRow.put("type", record.getString("type"));
                    }
                    if (record.hasField("app_qty")) {
                        dataRow.put("app_qty", record.getInt("app_qty"));
                    }
                    if (record.hasField("del_qty")) {
                        dataRow.put("del_qty", record.getInt("del_qty"));
                    }

                    requestParts.add(dataRow);
                }

                // The RecyclerView gets a fresh adapter on every loadData, so rows from an earlier
                // render are replaced.
                RequestSparePartsAdapter requestAdapter = new RequestSparePartsAdapter(mContext, requestParts);
                rvRequestSpareProductList.setAdapter(requestAdapter);
                // Nested scrolling is turned off so the list scrolls with the page.
                rvRequestSpareProductList.setNestedScrollingEnabled(false);
                requestAdapter.notifyDataSetChanged();
                LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
                rvRequestSpareProductList.setLayoutManager(layoutManager);
                // The delivery and approval details are shown only when at least one spare was
                // requested. Each of the five lines appears only if its field exists on the
                // ticket.
                if (requestParts.size() > 0) {
                    requestSpareDetails.setVisibility(View.VISIBLE);
                    if (serviceRow.hasField("d_status")) {
                        delStatusLayout.setVisibility(View.VISIBLE);
                        // The delivery status is shown in upper case whatever case the stored
                        // value uses.
                        dStatusValue.setText(serviceRow.getString("d_status").toUpperCase());
                    } else {
                        delStatusLayout.setVisibility(View.GONE);
                    }
                    if (serviceRow.hasField("sp_app_on")) {
                        appOnLayout.setVisibility(View.VISIBLE);
                        appOn.setText(serviceRow.getLocalDate("sp_app_on"));
                    } else {
                        appOnLayout.setVisibility(View.GONE);
                    }
                    if (serviceRow.hasField("sp_app_comments")) {
                        appCommentsLayout.setVisibility(View.VISIBLE);
                        appComments.setText(serviceRow.getString("sp_app_comments"));
                    } else {
                        appCommentsLayout.setVisibility(View.GONE);
                    }
                    if (serviceRow.hasField("sp_del_on")) {
                        delOnLayout.setVisibility(View.VISIBLE);
                        delOn.setText(serviceRow.getLocalDate("sp_del_on"));
                    } else {
                        delOnLayout.setVisibility(View.GONE);
                    }
                    if (serviceRow.hasField("sp_del_comments")) {
                        delCommentsLayout.setVisibility(View.VISIBLE);
                        delComments.setText(serviceRow.getString("sp_del_comments"));
                    } else {
                        delCommentsLayout.setVisibility(View.GONE);
                    }
                } else {
                    requestSpareDetails.setVisibility(View.GONE);
                }
            } else {
                requestSpareDetails.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //-------------------------------------------------------------------------------------------

        if (serviceRow.hasField("name")) {
            // The ticket's name is shown with a leading "#". Without one the header reads "Not
            // Set".
            ticketNumberValue.setText("#" + serviceRow.getString("name"));
        } else {
            ticketNumberValue.setText("Not Set");
        }

        // The alternate number row is tappable and opens the dialer pre-filled with that number.
        if (serviceRow.hasField("customer_alt_number")) {
            contactAltNumberLayout.setVisibility(View.VISIBLE);
            contactAltNumberValue.setText(serviceRow.getString("customer_alt_number"));
            contactAltNumberLayout.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View clickView) throws Exception {
                    // The field is checked again at tap time because serviceRow may have been
                    // replaced by a later reload.
                    if (serviceRow.hasField("customer_alt_number")) {
                        Intent call = new Intent(Intent.ACTION_DIAL);
                        call.setData(Uri.parse("tel:" + serviceRow.getString("customer_alt_number")));
                        mContext.startActivity(call);
                    } else
                        ShowAlertDialog(mContext, "Oops!", "Invalid Phone Number");
                }
            });
        } else {
            contactAltNumberLayout.setVisibility(View.GONE);
        }

        // code for service request action -----------

        boolean isPending = false;
        try {
            // Action steps come from config_json.actions on the ticket. The step list is built
            // only when that array exists and is non-empty. Otherwise the whole block is hidden.
            if (serviceRow.hasField("config_json") && serviceRow.getJSON("config_json").has("actions") && serviceRow.getJSON("config_json").getJSONArray("actions").length() > 0) {
                actionsLyt.setVisibility(View.VISIBLE);
                // Old step views are removed so that re-running loadData does not duplicate the
                // list.
                mainActionsLyt.removeAllViews();
                // Stays true while every step so far is done. The first step that is not done
                // turns it false. After that, no later step is checked and each one shows a blue
                // dot. Example: steps [done by user_name, survey without a result, anything]
                // render as green tick, blue dot marked awaiting, and plain blue dot, and
                // isPending ends up true.
                boolean lastCompleted = true;
                // while an action is still pending, the OTP/reject/close buttons stay hidden

                for (int tm = 0; tm < serviceRow.getJSON("config_json").getJSONArray("actions").length(); tm++) {
                    JSONObject tagObj = serviceRow.getJSON("config_json").getJSONArray("actions").getJSONObject(tm);

                    View view = LayoutInflater.from(mContext).inflate(R.layout.service_actions_item, null, false);
                    LinearLayout labelLayout = view.findViewById(R.id.labelLayout);
                    TextView labelValue = view.findViewById(R.id.labelValue);
                    Button viewSurvey = view.findViewById(R.id.viewSurvey);
                    Button startSurvey = view.findViewById(R.id.startSurvey);
                    ImageView statusIcon = view.findViewById(R.id.statusIcon);
                    LinearLayout buttonLyt = view.findViewById(R.id.buttonLyt);

                    TextView awaitingAction = view.findViewById(R.id.awaitingAction);
                    awaitingAction.setVisibility(View.GONE);

                    //label
                    if (tagObj.has("label") && !tagObj.getString("label").equalsIgnoreCase("")) {
                        labelLayout.setVisibility(View.VISIBLE);
                        labelValue.setText(tagObj.getString("label"));
                    } else {
                        labelLayout.setVisibility(View.GONE);
                    }

                    //mode
                    LinearLayout modeLayout = view.findViewById(R.id.modeLayout);
                    TextView modeName = view.findViewById(R.id.modeName);
                    modeLayout.setVisibility(View.GONE);

                    // getString throws when a step has no "mode" key. The outer catch then stops
                    // building the remaining steps and skips the defective-spares block.
                    String mode = tagObj.getString("mode");
                    LinearLayout ce = view.findViewById(R.id.completedByLayout);
                    TextView ceValue = view.findViewById(R.id.completed_by);
                    LinearLayout co = view.findViewById(R.id.completedOnLayout);
                    TextView coValue = view.findViewById(R.id.completedOn);
                    View vLine = view.findViewById(R.id.vertical_line);
                    // Each step view starts with its completed-by, completed-on and survey buttons
                    // hidden. The branches below show only what applies.
                    ce.setVisibility(View.GONE);
                    co.setVisibility(View.GONE);
                    startSurvey.setVisibility(View.GONE);
                    viewSurvey.setVisibility(View.GONE);
                    buttonLyt.setVisibility(View.GONE);

                    // Only steps reached while everything before them is done are evaluated. Later
                    // ones skip straight to the blue dot.
                    if (lastCompleted) {
                        statusIcon.setVisibility(View.VISIBLE);
                        if (tagObj.has("survey_id")) {
                            //survey mode
                            ResultDB resultDB = new ResultDB(mContext);
                            // A survey step counts as done when a result with status completed or
                            // approved exists for this ticket and questionnaire. The first such
                            // result supplies who completed it and when.
                            List<OEDataRow> resultRows = resultDB.selectRaw("status in ('completed', 'approved') " +
                                    "and service_id = " + serviceID +
                                    " and questionnaire_id = " + tagObj.getInt("survey_id"));
                            if (resultRows.size() > 0) {
                                OEDataRow resultRow = resultRows.get(0);
                                if (resultRow != null) {
                                    ResUsersDB usersDB = new ResUsersDB(mContext);
                                    // The user is looked up locally. When the user is missing, the
                                    // completed-by line stays hidden.
                                    OEDataRow userRow = usersDB.select(resultRow.getM2ORecord("user_id").getID());
                                    if (userRow != null) {
                                        ceValue.setText(userRow.getString("user_name"));
                                        ce.setVisibility(View.VISIBLE);
                                    } else {
                                        ceValue.setText("---");
                                        ce.setVisibility(View.GONE);
                                    }

                                    // completion_date is shown as stored, without date conversion.
                                    if (resultRow.hasField("completion_date") && !resultRow.getString("completion_date").equalsIgnoreCase("")) {
                                        co.setVisibility(View.VISIBLE);
                                        coValue.setText(resultRow.getString("completion_date"));
                                    } else {
                                        co.setVisibility(View.GONE);
                                    }

                                    viewSurvey.setVisibility(View.VISIBLE);
                                    statusIcon.setImageResource(R.drawable.rounded_green_tick);
                                    buttonLyt.setVisibility(View.VISIBLE);
                                    // Opens the survey answers for this result, read by its mid,
                                    // as a child fragment.
                                    viewSurvey.setOnClickListener(new SingleClickListener() {
                                        @Override
                                        public void onClicked(View clickView) throws Exception {
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("questionnaire_id", tagObj.getInt("survey_id"));
                                            bundle.putString("type", "service");
                                            bundle.putInt("service_id", serviceID);
                                            bundle.putString("result_mid", resultRow.getString("mid"));
                                            scope.main().startChildFragment(new SurveyQuestionList(), bundle, false);

                                        }
                                    });
                                } else {
                                    viewSurvey.setVisibility(View.GONE);
                                }
                            } else {
                                // With no result and a positive survey_id, the step is pending. A
                                // survey_id of 0 or less with no result leaves lastCompleted true,
                                // so the step neither blocks nor shows an awaiting label.
                                if (tagObj.has("survey_id") && tagObj.getInt("survey_id") > 0) {

                                    // For "app" mode the pending survey shows a blue dot, and the
                                    // start-survey button stays hidden.
                                    if (mode.equalsIgnoreCase("app")) {
                                        statusIcon.setImageResource(R.drawable.blue_dot_visit);
                                        startSurvey.setVisibility(View.GONE);
                                    }

                                    lastCompleted = false;
                                }
                            }

                        } else if (tagObj.has("user_name")) {
                            // A step without a survey that carries user_name counts as done. The
                            // name and optional date come straight from the JSON.
                            statusIcon.setImageResource(R.drawable.rounded_green_tick);
                            //normal mode
                            ce.setVisibility(View.VISIBLE);
                            ceValue.setText(tagObj.getString("user_name"));
                            if (tagObj.has("date") && !tagObj.getString("date").equalsIgnoreCase("")) {
                                co.setVisibility(View.VISIBLE);
                                coValue.setText(tagObj.getString("date"));
                            } else {
                                co.setVisibility(View.GONE);
                            }

                        } else {
                            // A step with neither a survey nor user_name is the first pending one.
                            statusIcon.setImageResource(R.drawable.blue_dot_visit);
                            ce.setVisibility(View.GONE);
                            lastCompleted = false;
                        }

                        // The "awaiting action" label is shown only on the first pending step,
                        // because later steps never enter this branch.
                        if (!lastCompleted) {
                            awaitingAction.setVisibility(View.VISIBLE);
                        }

                    } else {
                        statusIcon.setImageResource(R.drawable.blue_dot_visit);
                    }

                    // The connector line under the last step is made invisible, not gone, so the
                    // row keeps its width.
                    if ((serviceRow.getJSON("config_json").getJSONArray("actions").length() == tm + 1)) {
                        vLine.setVisibility(View.INVISIBLE);
                    } else {
                        vLine.setVisibility(View.VISIBLE);
                    }

                    // Repeats the blue dot for a step that just turned pending, replacing any icon
                    // set in the branches above.
                    if (!lastCompleted) {
                        statusIcon.setImageResource(R.drawable.blue_dot_visit);
                    }
                    mainActionsLyt.addView(view);
                }
                // Any pending step marks the ticket as pending. Further down this hides the OTP,
                // reject and close buttons.
                isPending = !lastCompleted;
            } else {
                actionsLyt.setVisibility(View.GONE);
            }

            //defective spare parts

            if (serviceRow.hasField("config_json")) {
                // Only overwritten when the ticket has config JSON. Otherwise the field keeps its
                // earlier value from the first render or a previous reload.
                config_json = serviceRow.getJSON("config_json");
            }

            List<OEDataRow> defectiveData = new ArrayList<>();
            // Each defective_spares entry becomes a row holding only the keys it has. qty is read
            // as a string here.
            if (config_json != null && config_json.has("defective_spares") && config_json.getJSONArray("defective_spares").length() > 0) {

                for (int i = 0; i < config_json.getJSONArray("defective_spares").length(); i++) {
                    OEDataRow dataRow = new OEDataRow();
                    JSONObject defectiveObject = config_json.getJSONArray("defective_spares").getJSONObject(i);

                    if (defectiveObject.has("product_name")) {
                        dataRow.put("product_name", defectiveObject.getString("product_name"));
                    }
                    if (defectiveObject.has("product_id")) {
                        dataRow.put("product_id", defectiveObject.getInt("product_id"));
                    }
                    if (defectiveObject.has("batch_no")) {
                        dataRow.put("batch_no", defectiveObject.getString("batch_no"));
                    }
                    if (defectiveObject.has("type")) {
                        dataRow.put("type", defectiveObject.getString("type"));
                    }
                    if (defectiveObject.has("qty")) {
                        dataRow.put("qty", defectiveObject.getString("qty"));
                    }
                    if (defectiveObject.has("serial_no")) {
                        dataRow.put("serial_no", defectiveObject.getString("serial_no"));
                    }


                    defectiveData.add(dataRow);
                }
            }

            if (defectiveData.size() > 0) {

                // The adapter is built with the flags (false, true). Per product line further
                // down, the same adapter class is built with (true, false).
                SparePartsAdapter adapter = new SparePartsAdapter(mContext, defectiveData, false, true);
                rvSpareProductList.setAdapter(adapter);
                rvSpareProductList.setNestedScrollingEnabled(false);
                adapter.notifyDataSetChanged();
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
                rvSpareProductList.setLayoutManager(linearLayoutManager);

            } else {
                // No defective spares at ticket level hides both the spare-parts list and the
                // defective checkbox block.
                sparePartsDetails.setVisibility(View.GONE);
                defectiveLayout.setVisibility(View.GONE);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The delay block shows the delay time in local time and its reason, and only when
        // delayed_on is non-empty.
        if (serviceRow.hasField("delayed_on") && !serviceRow.getString("delayed_on").equalsIgnoreCase("")) {
            delayLyt.setVisibility(View.VISIBLE);
            txvDelayFrom.setText(serviceRow.getLocalDateTime("delayed_on"));
            txvDelayReason.setText(serviceRow.getString("delayed_reason"));
        } else {
            delayLyt.setVisibility(View.GONE);
        }

        if (serviceRow.hasField("req_date")) {
            // The local date-time text is split on its first space. Index 0 fills the date view
            // and index 1 fills the time view.
            requestedDate.setText(serviceRow.getLocalDateTime("req_date").split(" ")[0]);
            requestedTime.setText(serviceRow.getLocalDateTime("req_date").split(" ")[1]);

            try {
                // Turnaround time in days runs from req_date to service_closed, or to today while
                // the ticket is open. Sundays and company holidays in that span are taken off.
                int tat = 0;
                List<OEDataRow> rows;
                int holidays = 0;
                // A closed ticket measures TAT to its close time. Holidays are read from
                // HrCompanyHolidaysDB with a SQL date-range comparison on the stored strings.
                if (serviceRow.hasField("service_closed")) {
                    rows = new HrCompanyHolidaysDB(mContext)
                            .selectRaw("strftime('%Y-%m-%d',date) >= '" + serviceRow.getString("req_date") + "' AND strftime('%Y-%m-%d',date) <= '" + serviceRow.getString("service_closed") + "'");

                    tat = OEDate.getDifferenceInDays(serviceRow.getString("req_date"), serviceRow.getString("service_closed"));

                    // Only the first 10 characters of each timestamp, the date part, are passed to
                    // the Sunday count.
                    holidays = (int) OEDate.countSundaysBetweenDates(serviceRow.getString("req_date").substring(0, 10), serviceRow.getString("service_closed").substring(0, 10));

                } else {
                    rows = new HrCompanyHolidaysDB(mContext).
                            selectRaw("strftime('%Y-%m-%d',date) >= '" + serviceRow.getString("req_date") + "' AND strftime('%Y-%m-%d',date) <= '" + OEDate.getLocalDay() + "'");

                    tat = OEDate.getDifferenceInDays(serviceRow.getString("req_date"), OEDate.getLocalDay());

                    holidays = (int) OEDate.countSundaysBetweenDates(serviceRow.getString("req_date").substring(0, 10), OEDate.getLocalDay());

                }
                // Example: 10 days between the dates, one Sunday and one company holiday row in
                // range give 10 - 1 - 1 = 8, shown as "8 Days".
                tat = tat - holidays - rows.size();
                txvTat.setText(tat + " Days");
            } catch (Exception e) {
                // A TAT failure is rethrown, which ends loadData at this point.
                throw new RuntimeException(e);
            }
        } else {
            requestedDate.setText("Not Set");
            requestedTime.setText("Not Set");
        }

        // Status is compared without case, so the lowercase values written by this class
        // ("inprogress", "resolved", "rejected") match the labels tested here.
        if (serviceRow.hasField("status")) {
            statusValue.setText(serviceRow.getString("status").toUpperCase());

            if (serviceRow.getString("status").equalsIgnoreCase("unassigned")) {
                buttonLayout.setVisibility(View.GONE);

            } else if (serviceRow.getString("status").equalsIgnoreCase("inprogress")) {
                // An in-progress ticket offers only "Continue Service". Reject and close are
                // hidden.
                startService.setText("Continue Service");
                startService.setVisibility(View.VISIBLE);
                closeTicket.setVisibility(View.GONE);
                rejectTicket.setVisibility(View.GONE);

            } else if (serviceRow.getString("status").equalsIgnoreCase("Resolved")) {
                // A resolved ticket hides the action buttons and shows sharing, comments, the
                // close reason and the service start and end times when they are set.
                buttonLayout.setVisibility(View.GONE);
                shareDetails.setVisibility(View.VISIBLE);
                SECommentsLayout.setVisibility(View.VISIBLE);
                if (serviceRow.hasField("closing_reason") && !serviceRow.getString("closing_reason").equalsIgnoreCase("")) {
                    closedReason.setText(serviceRow.getString("closing_reason"));
                    closedReasonLayout.setVisibility(View.VISIBLE);
                }

                if (serviceRow.hasField("service_start") && !serviceRow.getString("service_start").equalsIgnoreCase("")) {
                    startDate.setText(serviceRow.getLocalDateTime("service_start"));
                    startDateLayout.setVisibility(View.VISIBLE);

                }
                if (serviceRow.hasField("service_closed") && !serviceRow.getString("service_closed").equalsIgnoreCase("")) {
                    endDate.setText(serviceRow.getLocalDateTime("service_closed"));
                    endDateLayout.setVisibility(View.VISIBLE);

                }


                // Share opens the print web view for the current row as a child fragment.
                shareDetails.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ServiceTicketPrintWebView printWebView = new ServiceTicketPrintWebView(mContext, serviceRow);
                        new AppScope(mContext).main().startChildFragment(printWebView, null, true);
                    }
                });
            } else if (serviceRow.getString("status").equalsIgnoreCase("Rejected")) {
                // A rejected ticket shows its reason when non-empty and its comments when the
                // field exists.
                buttonLayout.setVisibility(View.GONE);
                SECommentsLayout.setVisibility(View.GONE);
                if (serviceRow.hasField("reject_reason") && !serviceRow.getString("reject_reason").equalsIgnoreCase("")) {
                    rejectReasonLyt.setVisibility(View.VISIBLE);
                    rejectedReason.setText(serviceRow.getString("reject_reason"));
                }
                if (serviceRow.hasField("reject_comments")) {
                    rejectedComment.setText(serviceRow.getString("reject_comments"));
                    rejectCommentLayout.setVisibility(View.VISIBLE);

                }

            }
        } else {
            statusValue.setText("Not Set");
        }


        // The share-disabling module overrides the resolved branch and hides sharing for every
        // status.
        if (ModulesConfig.IsInstalled("feature_disable_service_share", mContext)) {
            shareDetails.setVisibility(View.GONE);
        }


        // While an action step is pending, OTP, reject and close stay hidden whatever the status
        // branch chose.
        if (isPending) {
            requestOTP.setVisibility(View.GONE);
            rejectTicket.setVisibility(View.GONE);
            closeTicket.setVisibility(View.GONE);
        }
        // The ticket's service type is read here so the bill section below can check its
        // upload_bill flag.
        OEDataRow typeRow = null;
        if (serviceRow.hasField("type_id")) {
            ServiceTypesDB db = new ServiceTypesDB(mContext);
            typeRow = db.select(serviceRow.getM2ORecord("type_id").getID());
        }
        // A resolved ticket with no pending step shows only the OTP button, and only if OTP is not
        // yet verified and the service type has verify_otp set. The button bar is turned back on
        // for that case.
        if (serviceRow.getString("status").equalsIgnoreCase("Resolved")) {
            if (isPending) {
                buttonLayout.setVisibility(View.GONE);
            } else {

                if (serviceRow.hasField("otp_verified") && serviceRow.getBoolean("otp_verified"))
                    requestOTP.setVisibility(View.GONE);
                else {
                    if (serviceRow.hasField("type_id")) {
                        ServiceTypesDB db = new ServiceTypesDB(mContext);
                        OEDataRow serviceTypeRow = db.select(serviceRow.getM2ORecord("type_id").getID());
                        // With no type_id, the OTP button keeps whatever visibility it already
                        // had, while the other three buttons are still hidden.
                        if (serviceTypeRow.hasField("verify_otp") && serviceTypeRow.getBoolean("verify_otp"))
                            requestOTP.setVisibility(View.VISIBLE);
                        else
                            requestOTP.setVisibility(View.GONE);
                    }
                    rejectTicket.setVisibility(View.GONE);
                    closeTicket.setVisibility(View.GONE);
                    startService.setVisibility(View.GONE);
                    buttonLayout.setVisibility(View.VISIBLE);

                }

            }

        }

        // Assignment details are hidden for unassigned tickets or tickets without a status. Each
        // of the three lines hides on its own when its value is missing.
        if (!serviceRow.hasField("status") || serviceRow.getString("status").equalsIgnoreCase("unassigned")) {
            assignDetailsLayout.setVisibility(View.GONE);
        } else {
            if (serviceRow.hasField("assigned_by")) {
                OEDataRow user = serviceRow.getM2ORecord("assigned_by").browse();
                if (user != null) {
                    assignedByValue.setText(user.getString("user_name"));
                } else {
                    assignedByLayout.setVisibility(View.GONE);
                }
            } else {
                assignedByLayout.setVisibility(View.GONE);

            }
            // se_id is browsed without a field check. A null result hides the assigned-to line.
            OEDataRow userRow = serviceRow.getM2ORecord("se_id").browse();
            if (userRow != null) {
                assignedToValue.setText(userRow.getString("user_name"));
            } else {
                assignedToLayout.setVisibility(View.GONE);
            }

            if (serviceRow.hasField("assigned_on")) {
                // assigned_on is reformatted from the stored day format to the display day format.
                assignedOnValue.setText(OEDate.convertToDisplayDate(serviceRow.getString("assigned_on"),
                        OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
            } else {
                assignedOnLayout.setVisibility(View.GONE);
            }
        }

        // The checkbox is reset on each render, then ticked only if a defective-spares photo
        // exists.
        defectiveSparesRecieved.setChecked(false);

        List<OEDataRow> finalDefectiveSparesRow;
        try {

            AssetGalleryDB db = new AssetGalleryDB(mContext);
            // Photos of type 'Defective Spares' for this ticket. Only the first one is shown, and
            // tapping it opens its local file full size.
            finalDefectiveSparesRow = db.selectRaw("type = 'Defective Spares' and service_request_id = " + serviceID);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        if (finalDefectiveSparesRow.size() > 0) {
            AssetGalleryDB.DisplayImage(mContext, uploadedImage, finalDefectiveSparesRow.get(0));
            defectiveSparesRecieved.setChecked(true);
            uploadedImage.setVisibility(View.VISIBLE);
            uploadedImage.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View clickView) throws Exception {
                    FileHelper.showLocalPathFullImagePopup(mContext, finalDefectiveSparesRow.get(0).getString("local_path"));
                }
            });
        }

        // The bill section shows when there is a defective-spares photo or the service type
        // requires a bill upload.
        if (finalDefectiveSparesRow.size() > 0 || (typeRow != null && typeRow.hasField("upload_bill") && typeRow.getBoolean("upload_bill"))) {
            billLyt.setVisibility(View.VISIBLE);
        } else {
            billLyt.setVisibility(View.GONE);
        }

        // The literal text "False" is treated as no comment and shown as "Not Set".
        if (serviceRow.hasField("comments") && !serviceRow.getString("comments").equalsIgnoreCase("False"))
            commentValue.setText(serviceRow.getString("comments"));
        else
            commentValue.setText("Not Set");

        if (serviceRow.hasField("customer_name"))
            customerNameValue.setText(serviceRow.getString("customer_name"));
        else
            customerNameValue.setText("Not Set");

        if (serviceRow.hasField("customer_mobile"))
            contactNumberValue.setText(serviceRow.getString("customer_mobile"));
        else
            contactNumberValue.setText("Not Set");

        // The bill image path is relative to the app's external "salesdiary" folder. A missing
        // file leaves the view visible but empty.
        if (serviceRow.hasField("local_file_path")) {
            billImage.setVisibility(View.VISIBLE);
            File service_file = new File(mContext.getExternalFilesDir("salesdiary") + "/" + serviceRow.getString("local_file_path"));
            if (service_file.exists()) {
                Bitmap image = BitmapFactory.decodeFile(service_file.getAbsolutePath());
                billImage.setImageBitmap(image);
            }

        } else {
            billImage.setVisibility(View.GONE);
        }

        // The address parts are joined without separators, and only zip gets " - ". Example:
        // street "A", street2 "B", city "C" and zip "Z" give "ABC - Z". With no parts it shows
        // "Not Set".
        String contact = "";
        if (serviceRow.hasField("street"))
            contact += serviceRow.getString("street");
        if (serviceRow.hasField("street2"))
            contact += serviceRow.getString("street2");
        if (serviceRow.hasField("city"))
            contact += serviceRow.getString("city");
        if (serviceRow.hasField("zip"))
            contact += " - " + serviceRow.getString("zip");
        if (!contact.equalsIgnoreCase("")) {
            customerAddressValue.setText(contact);
        } else {
            customerAddressValue.setText("Not Set");

        }

        try {

            // The type name comes from the linked service type. If the type or its name is
            // missing, the whole row is hidden.
            if (serviceRow.hasField("type_id")) {
                ServiceTypesDB db = new ServiceTypesDB(mContext);
                OEDataRow row = db.select(serviceRow.getM2ORecord("type_id").getID());

                if (row != null && row.hasField("name")) {
                    typeValue.setText(row.getString("name"));
                } else {
                    typeLayout.setVisibility(View.GONE);
                }
            } else {
                typeLayout.setVisibility(View.GONE);
            }
            // Root-cause, correction and prevention each show only when their main value is
            // non-empty. The comment line under each is filled only if its own field exists.
            if (serviceRow.hasField("root_cause_analysis") && !serviceRow.getString("root_cause_analysis").equalsIgnoreCase("")) {
                rcaLayout.setVisibility(View.VISIBLE);
                rcaValue.setText(serviceRow.getString("root_cause_analysis"));
                if (serviceRow.hasField("rca"))
                    rcaComments.setText(serviceRow.getString("rca"));
            } else {
                rcaLayout.setVisibility(View.GONE);
            }
            if (serviceRow.hasField("correction") && !serviceRow.getString("correction").equalsIgnoreCase("")) {
                correctionLayout.setVisibility(View.VISIBLE);
                correctionValue.setText(serviceRow.getString("correction"));
                if (serviceRow.hasField("corrective_action"))
                    correctionComments.setText(serviceRow.getString("corrective_action"));
            } else {
                correctionLayout.setVisibility(View.GONE);
            }

            assetSerialNoLayout.setVisibility(View.GONE);
            // The asset row shows the partner asset's name and, as the master, the name of the
            // sale asset it links to. The serial-number row stays hidden in every case.
            if (serviceRow.hasField("partner_asset_id")) {
                PartnerAssetDB partnerAssetDB = new PartnerAssetDB(mContext);
                OEDataRow partnerAssetRow = partnerAssetDB.select(serviceRow.getM2ORecord("partner_asset_id").getID());
                if (partnerAssetRow != null) {
                    assetName.setText(partnerAssetRow.getString("name"));
                    SaleAssetDB saleAssetDB = new SaleAssetDB(mContext);
                    OEDataRow assetRow = saleAssetDB.select(partnerAssetRow.getM2ORecord("asset_id").getID());
                    assetMaster.setText(assetRow.getString("name"));
                    assetSerialNoLayout.setVisibility(View.GONE);
                } else {
                    assetMasterLayout.setVisibility(View.GONE);
                    assetNameLayout.setVisibility(View.GONE);
                }

            } else {
                assetMasterLayout.setVisibility(View.GONE);
                assetNameLayout.setVisibility(View.GONE);
            }

            if (serviceRow.hasField("prevention") && !serviceRow.getString("prevention").equalsIgnoreCase("")) {
                preventionLayout.setVisibility(View.VISIBLE);
                preventionValue.setText(serviceRow.getString("prevention"));
                if (serviceRow.hasField("preventive_action"))
                    preventionComments.setText(serviceRow.getString("preventive_action"));
            } else {
                preventionLayout.setVisibility(View.GONE);

            }

            // A landmark takes priority for navigation. Otherwise the customer partner's saved
            // position is used, and without either the button reads "Location not set" and gets no
            // handler.
            if (serviceRow.hasField("landmark")) {
                directionText.setText("Navigate to Landmark");
                getDirection.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View clickView) throws Exception {
                        navigateToAddress();
                    }
                });

            } else {
                if (serviceRow.hasField("customer_id")) {
                    RetailerDB partnersDB = new RetailerDB(mContext);
                    OEDataRow partnerRecord = partnersDB.select(serviceRow.getM2ORecord("customer_id").getID());


                    // Here only strictly positive latitude and longitude count as set. The strict
                    // location check accepts any non-zero values.
                    if (partnerRecord != null && partnerRecord.hasField("partner_latitude") &&

                            partnerRecord.hasField("partner_longitude") && partnerRecord.getDouble("partner_latitude") > 0.0
                            && partnerRecord.getDouble("partner_longitude") > 0.0) {
                        directionText.setText("Navigate to Partner");
                        getDirection.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View clickView) throws Exception {
                                navigateToPartner(partnerRecord.getDouble("partner_latitude"), partnerRecord.getDouble("partner_longitude"));
                            }
                        });
                    } else {
                        directionText.setText("Location not set");
                    }
                } else {
                    directionText.setText("Location not set");
                }
            }

            // Engineer and customer comment blocks are shown only when non-empty. This can
            // override the visibility set in the status branch above.
            if (serviceRow.hasField("se_comments") && !serviceRow.getString("se_comments").equalsIgnoreCase("")) {
                seComment.setText(serviceRow.getString("se_comments"));
                SECommentsLayout.setVisibility(View.VISIBLE);
            } else {
                SECommentsLayout.setVisibility(View.GONE);
            }

            if (serviceRow.hasField("customer_comments") && !serviceRow.getString("customer_comments").equalsIgnoreCase("")) {
                customerComment.setText(serviceRow.getString("customer_comments"));
                customerCommentLayout.setVisibility(View.VISIBLE);
            } else {
                customerCommentLayout.setVisibility(View.GONE);
            }


            // The main contact number opens the dialer. The field is checked again at tap time, as
            // for the alternate number.
            contactNumberValue.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View clickView) throws Exception {
                    if (serviceRow.hasField("customer_mobile")) {
                        Intent call = new Intent(Intent.ACTION_DIAL);
                        call.setData(Uri.parse("tel:" + serviceRow.getString("customer_mobile")));
                        mContext.startActivity(call);
                    } else
                        ShowAlertDialog(mContext, "Oops!", "Invalid Phone Number");
                }
            });

            //product details

            serviceRequestLines = new ServiceRequestLineDB(mContext).select("service_id = ?", new String[]{"" + serviceID});
            // Product cards from an earlier render are removed before new ones are added.
            productDetailsItemsLayout.removeAllViews();

            // The product section is hidden when the ticket has no request lines. The loop below
            // then adds nothing.
            if (serviceRequestLines.size() == 0) {
                productDetailsLayout.setVisibility(View.GONE);
            }


            // Each request line becomes one card. It holds category, product, warranty, invoice,
            // PO, quantity, evaluation reason, defective items, the spares used to repair them,
            // and an invoice attachment button.
            for (OEDataRow requestLine : serviceRequestLines) {

                View view = LayoutInflater.from(mContext).inflate(R.layout.service_product_item, null, false);
                RecyclerView rvDefectivePartsList = view.findViewById(R.id.rvDefectivePartsList);
                // This local list view belongs to the card and hides the fragment's field of the
                // same name inside the loop.
                RecyclerView rvSpareProductList = view.findViewById(R.id.rvSpareProductList);

                TextView categoryValue, productName, warrantyValue, invoiceNumber, poNumber;
                Button attachmentButton;
                TextView qtyValue;

                categoryValue = view.findViewById(R.id.categoryValue);
                productName = view.findViewById(R.id.productName);

                warrantyValue = view.findViewById(R.id.warranty);
                invoiceNumber = view.findViewById(R.id.invoiceNumber);
                poNumber = view.findViewById(R.id.poNumber);
                attachmentButton = view.findViewById(R.id.attachment_lyt);

                qtyValue = view.findViewById(R.id.qty);
                LinearLayout qtyLayout = view.findViewById(R.id.qtyLayout);


                LinearLayout actionsLyt, defectiveDetails, repairSpareDetails;
                Button evaluate;

                actionsLyt = view.findViewById(R.id.actionsLyt);
                evaluate = view.findViewById(R.id.evaluate);
                defectiveDetails = view.findViewById(R.id.defectiveProductDetails);
                repairSpareDetails = view.findViewById(R.id.repairSparePartsDetails);
                LinearLayout evalCommentsLayout = view.findViewById(R.id.evalCommentsLayout);
                TextView evalComments = view.findViewById(R.id.evalComments);

                actionsLyt.setVisibility(View.VISIBLE);

                // The line's own config JSON. It hides the ticket-level config_json field inside
                // the loop and stays null when the line has none.
                JSONObject config_json = null;

                if (requestLine.hasField("config_json")) {
                    config_json = requestLine.getJSON("config_json");
                }


                List<OEDataRow> defectiveData = new ArrayList<>();
                List<OEDataRow> spareData = new ArrayList<>();
                // The evaluation reason appears only when the line's config has a "reason" key.
                if (config_json != null && config_json.has("reason")) {
                    evalCommentsLayout.setVisibility(View.VISIBLE);
                    evalComments.setText(config_json.getString("reason"));
                } else {
                    evalCommentsLayout.setVisibility(View.GONE);
                }
                if (config_json != null && config_json.has("defective_spares") && config_json.getJSONArray("defective_spares").length() > 0) {

                    for (int i = 0; i < config_json.getJSONArray("defective_spares").length(); i++) {
                        OEDataRow dataRow = new OEDataRow();
                        JSONObject defectiveObject = config_json.getJSONArray("defective_spares").getJSONObject(i);
                        if (defectiveObject.has("serial_no")) {
                            dataRow.put("serial_no", defectiveObject.getString("serial_no"));
                        }
                        if (defectiveObject.has("qty")) {
                            dataRow.put("qty", defectiveObject.getString("qty"));
                        }

                        // Warranty is true only when present and true. Both a missing key and
                        // false store false.
                        if (defectiveObject.has("warranty") && defectiveObject.getBoolean("warranty")) {
                            dataRow.put("warranty", defectiveObject.getBoolean("warranty"));
                        } else {
                            dataRow.put("warranty", false);
                        }
                        if (defectiveObject.has("batch_no")) {
                            dataRow.put("batch_no", defectiveObject.getString("batch_no"));
                        }
                        if (defectiveObject.has("replace_batch_no")) {
                            dataRow.put("replace_batch_no", defectiveObject.getString("replace_batch_no"));
                        }
                        if (defectiveObject.has("type")) {
                            dataRow.put("type", defectiveObject.getString("type"));
                        }
                        if (defectiveObject.has("replace_serial_no")) {
                            dataRow.put("replace_serial_no", defectiveObject.getString("replace_serial_no"));
                        }

                        // Spares from every defective entry of the line go into one flat list.
                        // Example: two defective items with 2 and 1 spares give 3 rows in the
                        // repair-spares list.
                        if (defectiveObject.has("spares_json") && defectiveObject.getJSONArray("spares_json").length() > 0) {
                            dataRow.put("spares_json", defectiveObject.getJSONArray("spares_json"));

                            for (int k = 0; k < defectiveObject.getJSONArray("spares_json").length(); k++) {
                                OEDataRow spareRow = new OEDataRow();
                                JSONObject spareObject = defectiveObject.getJSONArray("spares_json").getJSONObject(k);
                                if (spareObject.has("product_name")) {
                                    spareRow.put("product_name", spareObject.getString("product_name"));
                                }
                                if (spareObject.has("product_id")) {
                                    spareRow.put("product_id", spareObject.getInt("product_id"));
                                }
                                if (spareObject.has("type")) {
                                    spareRow.put("type", spareObject.getString("type"));
                                }
                                if (spareObject.has("serial_no")) {
                                    spareRow.put("serial_no", spareObject.getString("serial_no"));
                                }
                                if (spareObject.has("batch_no")) {
                                    spareRow.put("batch_no", spareObject.getString("batch_no"));
                                }
                                if (spareObject.has("qty")) {
                                    spareRow.put("qty", spareObject.getString("qty"));
                                }
                                spareData.add(spareRow);
                            }
                        }


                        defectiveData.add(dataRow);
                    }
                }
                // Both lists get an adapter even when empty. The matching section is then hidden,
                // not left blank.
                if (defectiveData.size() > 0)
                    defectiveDetails.setVisibility(View.VISIBLE);
                else
                    defectiveDetails.setVisibility(View.GONE);

                RepairProductsAdapter repairAdapter = new RepairProductsAdapter(mContext, defectiveData);
                rvDefectivePartsList.setAdapter(repairAdapter);
                rvDefectivePartsList.setNestedScrollingEnabled(false);
                repairAdapter.notifyDataSetChanged();
                rvDefectivePartsList.setLayoutManager(new LinearLayoutManager(mContext));

//                For Repairable Products:-----------------------------------------
                if (spareData.size() > 0)
                    repairSpareDetails.setVisibility(View.VISIBLE);
                else
                    repairSpareDetails.setVisibility(View.GONE);

                SparePartsAdapter adapter = new SparePartsAdapter(mContext, spareData, true, false);
                rvSpareProductList.setAdapter(adapter);
                rvSpareProductList.setNestedScrollingEnabled(false);
                adapter.notifyDataSetChanged();
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
                rvSpareProductList.setLayoutManager(linearLayoutManager);

//---------------------------------------------------------------------------------------------------------------------------
                if (requestLine.hasField("product_categ_id")) {
                    // Category and product names come from browsing the linked records. Without
                    // the link the text reads "Not Set".
                    OEDataRow categoryRow = requestLine.getM2ORecord("product_categ_id").browse();
                    categoryValue.setText(categoryRow.getString("name"));
                } else {
                    categoryValue.setText("Not Set");
                }
                if (requestLine.hasField("product_id")) {
                    OEDataRow productRow = requestLine.getM2ORecord("product_id").browse();
                    productName.setText(productRow.getString("name"));
                } else {
                    productName.setText("Not Set");
                }
                // Warranty shows YES only when the field exists and is true. Otherwise it shows
                // NO.
                if (requestLine.hasField("warranty")) {
                    if (requestLine.getBoolean("warranty")) {
                        warrantyValue.setText("YES");

                    } else {
                        warrantyValue.setText("NO");

                    }
                } else {
                    warrantyValue.setText("NO");
                }

                if (requestLine.hasField("invoice_no"))
                    invoiceNumber.setText(requestLine.getString("invoice_no"));
                else invoiceNumber.setText("Not Set");

                if (requestLine.hasField("qty")) {
                    qtyValue.setText(requestLine.getString("qty"));
                    qtyLayout.setVisibility(View.VISIBLE);
                } else {
                    qtyLayout.setVisibility(View.GONE);
                }

                if (requestLine.hasField("po_no"))
                    poNumber.setText(requestLine.getString("po_no"));
                else poNumber.setText("Not Set");

                // The evaluate button is always hidden on this screen.
                evaluate.setVisibility(View.GONE);

                // Lines with a stored invoice file show an attachment button. It first downloads
                // the image in an async task, then shows it full screen.
                if (requestLine.hasField("store_fname")) {
                    attachmentButton.setVisibility(View.VISIBLE);

                    attachmentButton.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View clickView) throws Exception {
                            PerformAsyncTask(mContext, "Fetching Invoice Image", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    ServiceRequestLineDB.DownloadImage(mContext, requestLine);

                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    showFullImagePopup(mContext, requestLine);

                                    return null;
                                }
                            });
                        }
                    });
                } else {
                    attachmentButton.setVisibility(View.GONE);
                }

                // The finished card is appended to the product list in line order.
                productDetailsItemsLayout.addView(view);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows a line's invoice image in a full-screen popup. It dims the main frame while open and
     * clears the dim on dismiss. Showing is posted to the drawer layout, so it runs on a later
     * pass of the UI thread and not inside the current call.
     */
    public static void showFullImagePopup(Context context, OEDataRow row) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.notification_detail, null);

        final PopupWindow popup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        ImageView notificationImage = popupView.findViewById(R.id.notification_img);

        // ServiceRequestLineDB draws the image for the given row into the popup's image view.
        ServiceRequestLineDB.DisplayImage(context, notificationImage, row);

        popup.setFocusable(true);


        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
            }
        });
        // The dim is set before the popup appears. The dismiss listener above is what clears it.
        new AppScope(context).main().mainframe.getForeground().setAlpha(220);

        new AppScope(context).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popup.showAtLocation(new AppScope(context).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });


    }

    /**
     * Opens the reject dialog. Rejecting needs a confirmation and a non-empty engineer comment,
     * and a reason from the spinner when reasons are configured. It then writes status "rejected"
     * to the database and to serviceRow, starts a background upload, and re-renders. Any setup
     * error is caught and shown as a toast.
     */
    private void showRejectServicePopup() {
        try {
            TextView ticketNumber;
            Button closeTicketButton;
            EditText serviceEngineerComments;

            LayoutInflater inflater = (LayoutInflater)
                    mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View popupView = inflater.inflate(R.layout.reject_service_popup, null);

            final PopupWindow popup = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            ticketNumber = (TextView) popupView.findViewById(R.id.ticketNumberValue);
            closeTicketButton = (Button) popupView.findViewById(R.id.closeTicket);
            ImageView closePopUp = popupView.findViewById(R.id.closePopUp);

            serviceEngineerComments = popupView.findViewById(R.id.serviceEngineerComments);
            ModifiedSearchableSpinner spnReason = popupView.findViewById(R.id.spnReason);
            LinearLayout reasonLyt = popupView.findViewById(R.id.reasonLyt);
            TextView txvReason = popupView.findViewById(R.id.txvReason);

            List<SpinnerObject> typeObj = new ArrayList<>();

            // Reject reasons come from the first ApplicationDB row, under
            // config_json.service.reject_reason. Each entry's "name" becomes a spinner item whose
            // id is its index.
            ApplicationDB appdb = new ApplicationDB(mContext);
            List<OEDataRow> appValues = appdb.select();

            if (appValues.size() > 0) {
                if (appValues.get(0).hasField("config_json")) {
                    JSONObject config_json = appValues.get(0).getJSON("config_json");

                    if (config_json.has("service") && config_json.getJSONObject("service").length() > 0
                            && config_json.getJSONObject("service").has("reject_reason")
                            && config_json.getJSONObject("service").getJSONArray("reject_reason").length() > 0) {

                        JSONArray typesArr = config_json.getJSONObject("service").getJSONArray("reject_reason");
                        for (int tmp = 0; tmp < typesArr.length(); tmp++) {
                            String name = typesArr.getJSONObject(tmp).getString("name");
                            OEDataRow row = new OEDataRow();
                            row.put("name", name);
                            typeObj.add(new SpinnerObject(tmp, name));
                        }
                    }
                }
            }
            // With no configured reasons, the reason row and its label are hidden. The reject then
            // saves no reject_reason.
            if (typeObj.size() > 0) {
                ArrayAdapter<SpinnerObject> reasonAdapter = new ArrayAdapter(mContext, R.layout.spinner_item_newui, typeObj);
                spnReason.setAdapter(reasonAdapter);
            } else {
                reasonLyt.setVisibility(View.GONE);
                txvReason.setVisibility(View.GONE);
            }


            if (serviceRow.hasField("name")) {
                ticketNumber.setText("#" + serviceRow.getString("name"));
            } else {
                ticketNumber.setText("Not Set");
            }

            closeTicketButton.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View clickView) throws Exception {

                    // The confirmation comes before the comment check. A blank comment is reported
                    // only after the user taps Yes.
                    ShowAlertDialog(mContext, "Are you sure?", "Do you want to reject the ticket?", "Yes", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {

                            sweetAlertDialog.dismissWithAnimation();
                            try {

                                // Whitespace-only comments are refused. The comment saved is the
                                // untrimmed text.
                                if (serviceEngineerComments.getText().toString().trim().length() > 0) {

                                    OEValues values = new OEValues();
                                    values.put("reject_comments", serviceEngineerComments.getText().toString());
                                    values.put("status", "rejected");

                                    // The spinner's selected item supplies the reason value that
                                    // is stored.
                                    if (typeObj.size() > 0) {
                                        values.put("reject_reason", ((SpinnerObject) spnReason.getSelectedItem()).getValue());
                                        serviceRow.put("reject_reason", ((SpinnerObject) spnReason.getSelectedItem()).getValue());
                                    }
                                    serviceRow.put("reject_comments", serviceEngineerComments.getText().toString());
                                    serviceRow.put("status", "rejected");

                                    // The local row is written before the upload starts, so the
                                    // background upload reads the rejected state.
                                    new ServiceRequestsDB(mContext).update(values, serviceID);

                                    Toast.makeText(mContext, "Ticket Rejected!", Toast.LENGTH_SHORT).show();

                                    // Dismissing fires the dismiss listener set below, which
                                    // clears the screen dim.
                                    popup.dismiss();

                                    PerformBackGroundTask(mContext, "uploading . . .", new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            ServiceRequestsDB.uploadServiceRequests(mContext);
                                            return null;
                                        }
                                    });

                                    // The re-render runs right after the upload is started and
                                    // does not wait for it. It reads the updated local row and
                                    // switches the screen to the rejected layout.
                                    loadData();

                                } else
                                    Toast.makeText(mContext, "Comments are mandatory.", Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, "No", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                        }
                    });

                }
            });

            // The close icon clears the dim itself and then dismisses. The dismiss listener clears
            // it again, which has no further effect.
            closePopUp.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View clickView) throws Exception {
                    new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                    popup.dismiss();
                }
            });
            popup.setFocusable(true);

            // Dims the screen behind the popup. Both the close icon and the dismiss listener reset
            // it to 0.
            scope.main().mainframe.getForeground().setAlpha(220);

            scope.main().mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    popup.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
                }
            });

            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, "Error Occurred in service rejection, kindly contact admin", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the close ticket dialog, which resolves the ticket without using the service form. The
     * dialog can require a verified OTP depending on the chosen closure reason. On confirmation
     * with a non-empty engineer comment, it writes status "resolved" plus reason, timestamps and
     * comments, uploads in the background and re-renders.
     */
    private void showCloseServicePopup() {
        try {
            TextView ticketNumber;
            Button closeTicketButton;
            EditText serviceEngineerComments, customerComments;


            LayoutInflater inflater = (LayoutInflater)
                    mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View popupView = inflater.inflate(R.layout.close_service_popup, null);

            final PopupWindow popup = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            ticketNumber = (TextView) popupView.findViewById(R.id.ticketNumberValue);
            closeTicketButton = (Button) popupView.findViewById(R.id.closeTicket);
            ImageView closePopUp = popupView.findViewById(R.id.closePopUp);
            serviceEngineerComments = popupView.findViewById(R.id.serviceEngineerComments);
            customerComments = popupView.findViewById(R.id.customerComments);
            ModifiedSearchableSpinner spnReason = popupView.findViewById(R.id.spnReason);
            LinearLayout reasonLyt = popupView.findViewById(R.id.reasonLyt);
            TextView txvReason = popupView.findViewById(R.id.txvReason);
            Button closingRequestOTP = popupView.findViewById(R.id.requestOTP);

            // The OTP button shows only while the ticket is unverified. The reason spinner below
            // can hide or show it again.
            if (serviceRow.hasField("otp_verified") && serviceRow.getBoolean("otp_verified")) {
                closingRequestOTP.setVisibility(View.GONE);
            } else {
                closingRequestOTP.setVisibility(View.VISIBLE);
                closingRequestOTP.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View clickView) throws Exception {
                        SentCustomSmsOTP(new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                // The close dialog's two buttons are passed so that a successful
                                // OTP check can swap the OTP button for the close button.
                                showRequestOTPPopup(closingRequestOTP, closeTicketButton);
                                return null;
                            }
                        }, new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                Toast.makeText(mContext, "Failed to sent OTP !!", Toast.LENGTH_SHORT).show();
                                return null;
                            }
                        });
                    }
                });
            }

            // typeRows and typeObj are filled in the same order, and each SpinnerObject's id is
            // its index. A selected item's id therefore finds its row in typeRows.
            List<SpinnerObject> typeObj = new ArrayList<>();
            List<OEDataRow> typeRows = new ArrayList<>();

            ApplicationDB appdb = new ApplicationDB(mContext);
            List<OEDataRow> appValues = appdb.select();

            if (appValues.size() > 0) {
                if (appValues.get(0).hasField("config_json")) {
                    JSONObject config_json = appValues.get(0).getJSON("config_json");

                    if (config_json.has("service") && config_json.getJSONObject("service").length() > 0
                            && config_json.getJSONObject("service").has("closure_reason")
                            && config_json.getJSONObject("service").getJSONArray("closure_reason").length() > 0) {

                        JSONArray typesArr = config_json.getJSONObject("service").getJSONArray("closure_reason");
                        for (int tmp = 0; tmp < typesArr.length(); tmp++) {
                            JSONObject tmpObj = typesArr.getJSONObject(tmp);
                            String name = tmpObj.getString("name");

                            // Each closure reason must carry an "otp_required" boolean. If it is
                            // missing, getBoolean throws and the dialog fails with the error
                            // toast.
                            boolean otpVerify = tmpObj.getBoolean("otp_required");
                            OEDataRow row = new OEDataRow();
                            row.put("name", name);
                            row.put("otp_required", otpVerify);

                            typeRows.add(row);
                            typeObj.add(new SpinnerObject(tmp, name));
                        }
                    }
                }
            }
            if (typeObj.size() > 0) {
                ArrayAdapter<SpinnerObject> reasonAdapter = new ArrayAdapter(mContext, R.layout.spinner_item_newui, typeObj);
                spnReason.setAdapter(reasonAdapter);

                spnReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {

                        SpinnerObject s = (SpinnerObject) spnReason.getSelectedItem();
                        // Example: choosing the second reason gives id 1, which reads typeRows[1].
                        // If that row requires OTP, only the OTP button shows. Otherwise only the
                        // close button shows.
                        int position = (int) s.getId();
                        OEDataRow row = typeRows.get(position);
                        if (row.hasField("otp_required") && row.getBoolean("otp_required")) {
                            closingRequestOTP.setVisibility(View.VISIBLE);
                            closeTicketButton.setVisibility(View.GONE);

                        } else {
                            closingRequestOTP.setVisibility(View.GONE);
                            closeTicketButton.setVisibility(View.VISIBLE);

                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });

            } else {
                reasonLyt.setVisibility(View.GONE);
                txvReason.setVisibility(View.GONE);
            }

            if (serviceRow.hasField("name")) {
                ticketNumber.setText("#" + serviceRow.getString("name"));
            } else {
                ticketNumber.setText("Not Set");
            }

            closeTicketButton.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View clickView) throws Exception {
                    String reason = "";
                    // The reason is the spinner's current value, or empty when no reasons are
                    // configured. It is copied to a final local for the dialog listener.
                    if (typeObj.size() > 0) {
                        reason = ((SpinnerObject) spnReason.getSelectedItem()).getValue();
                    }
                    String finalReason = reason;
                    ShowAlertDialog(mContext, "Are you sure?", "Do you want to Close the Ticket with reason " + reason + "?", "Yes", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {

                            sweetAlertDialog.dismissWithAnimation();
                            try {

                                // As with rejecting, a blank engineer comment is reported after
                                // confirmation, and nothing is saved.
                                if (serviceEngineerComments.getText().toString().trim().length() > 0) {

                                    OEValues values = new OEValues();
                                    values.put("closing_reason", finalReason);
                                    // service_start and service_closed are both set to the current
                                    // time, because the ticket is closed without a separate start.
                                    values.put("service_start", OEDate.getDate());
                                    values.put("service_closed", OEDate.getDate());
                                    values.put("se_comments", serviceEngineerComments.getText().toString());
                                    if (!customerComments.getText().toString().equals(""))
                                        values.put("customer_comments", customerComments.getText().toString());
                                    values.put("status", "resolved");

                                    serviceRow.put("closing_reason", finalReason);
                                    // serviceRow gets every saved field except service_start. The
                                    // reload at the end reads the full row from the database.
                                    serviceRow.put("service_closed", OEDate.getDate());
                                    serviceRow.put("se_comments", serviceEngineerComments.getText().toString());
                                    if (!customerComments.getText().toString().equals(""))
                                        serviceRow.put("customer_comments", customerComments.getText().toString());
                                    serviceRow.put("status", "resolved");
                                    // The local update comes before the background upload so the
                                    // upload includes the resolved state.
                                    new ServiceRequestsDB(mContext).update(values, serviceID);

                                    Toast.makeText(mContext, "Ticket Resolved Without Starting!", Toast.LENGTH_SHORT).show();

                                    popup.dismiss();

                                    PerformBackGroundTask(mContext, "uploading . . .", new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            ServiceRequestsDB.uploadServiceRequests(mContext);
                                            return null;
                                        }
                                    });

                                    // Re-rendering shows the resolved layout. With OTP still
                                    // needed, it offers the OTP button per the service type.
                                    loadData();

                                } else
                                    Toast.makeText(mContext, "Comments are mandatory.", Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, "No", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                        }
                    });

                }
            });

            closePopUp.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View clickView) throws Exception {
                    new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                    popup.dismiss();
                }
            });
            popup.setFocusable(true);

            scope.main().mainframe.getForeground().setAlpha(220);

            scope.main().mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    popup.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
                }
            });

            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, "Error Occurred in service rejection, kindly contact admin", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a six-box OTP entry popup and checks the typed digits against the OTP saved on
     * serviceRow by SentCustomSmsOTP. The verified flag is stored either way and the screen is
     * re-rendered. When the close dialog's buttons are passed in, the result also toggles those
     * buttons.
     */
    private void showRequestOTPPopup(Button closingRequestOTP, Button closeTicketButton) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.service_verify_otp_popup, null);

        final PopupWindow popup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView customerMobileValue, resendOTP;
        Button submitOTP;
        EditText verification_first, verification_second, verification_third, verification_fourth, verification_fifth, verification_sixth;
        ImageView closePopUp;

        customerMobileValue = popupView.findViewById(R.id.customerContactNumber);
        resendOTP = popupView.findViewById(R.id.resendOTP);
        submitOTP = popupView.findViewById(R.id.submitOTP);
        verification_first = popupView.findViewById(R.id.verification_first);
        verification_second = popupView.findViewById(R.id.verification_second);
        verification_third = popupView.findViewById(R.id.verification_third);
        verification_fourth = popupView.findViewById(R.id.verification_fourth);
        verification_fifth = popupView.findViewById(R.id.verification_fifth);
        verification_sixth = popupView.findViewById(R.id.verification_sixth);

        closePopUp = popupView.findViewById(R.id.closePopUp);


        // Focus starts in the first box. Each box moves focus to the next once it holds a
        // character.
        verification_first.requestFocus();

        verification_first.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (verification_first.getText().length() > 0) {
                    verification_second.requestFocus();
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
        });
        verification_second.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (verification_second.getText().length() > 0) {
                    verification_third.requestFocus();
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
        });
        verification_third.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (verification_third.getText().length() > 0) {
                    verification_fourth.requestFocus();
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
        });
        verification_fourth.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (verification_fourth.getText().length() > 0) {
                    verification_fifth.requestFocus();
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
        });
        // The chain ends at the sixth box, which moves focus nowhere.
        verification_fifth.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (verification_fifth.getText().length() > 0) {
                    verification_sixth.requestFocus();
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
        });
        // Shows the number the OTP was sent to, or "Not Set" when the ticket has none.
        if (serviceRow.hasField("customer_mobile")) {
            customerMobileValue.setText(serviceRow.getString("customer_mobile"));
        } else {
            customerMobileValue.setText("Not Set");
        }


        // Resend asks for a new OTP. On success the newly saved value replaces the one checked on
        // submit.
        resendOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View focus) {
                SentCustomSmsOTP(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        Toast.makeText(mContext, "New OTP Sent!!", Toast.LENGTH_SHORT).show();
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        Toast.makeText(mContext, "Failed to sent OTP !!", Toast.LENGTH_SHORT).show();
                        return null;
                    }
                });

            }
        });
        submitOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The six boxes are joined in order. Example: 1, 2, 3, 4, 5 and 6 give "123456".
                // Empty boxes add nothing, so the string is shorter.
                String otp = verification_first.getText().toString() + verification_second.getText().toString() + verification_third.getText().toString() + verification_fourth.getText().toString() + verification_fifth.getText().toString() + verification_sixth.getText().toString();
                OEValues values = new OEValues();

                // Compared without case against the OTP held on serviceRow.
                if (otp.equalsIgnoreCase(serviceRow.getString("otp"))) {
                    Toast.makeText(mContext, "OTP Verification Successful.", Toast.LENGTH_SHORT).show();
                    values.put("otp_verified", true);
                    serviceRow.put("otp_verified", true);
                    // The close dialog's buttons are toggled only when this popup was opened from
                    // that dialog.
                    if (closingRequestOTP != null) {
                        closingRequestOTP.setVisibility(View.GONE);
                        closeTicketButton.setVisibility(View.VISIBLE);

                    }
                    // The popup closes only on success. A failed check leaves it open for another
                    // try.
                    popup.dismiss();
                } else {
                    // A failed attempt explicitly saves otp_verified as false.
                    values.put("otp_verified", false);
                    serviceRow.put("otp_verified", false);
                    if (closingRequestOTP != null) {
                        closingRequestOTP.setVisibility(View.VISIBLE);
                        closeTicketButton.setVisibility(View.GONE);
                    }

                    Toast.makeText(mContext, "OTP Verification failed.", Toast.LENGTH_SHORT).show();
                }
                try {

                    // The verified flag is saved and the screen re-rendered whether the check
                    // passed or failed.
                    new ServiceRequestsDB(mContext).update(values, serviceID);
                    loadData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        closePopUp.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View clickView) throws Exception {
                popup.dismiss();
            }
        });
        popup.setFocusable(true);

        // The screen is dimmed again even when opened from the close dialog, which had already
        // dimmed it.
        scope.main().mainframe.getForeground().setAlpha(220);

        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popup.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });

        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // The dim is cleared only when opened from the detail screen. When opened from the
                // close dialog, the dialog underneath still needs it.
                if (closingRequestOTP == null && closeTicketButton == null)
                    new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);

            }
        });
    }

    /**
     * Asks the server for a custom OTP for the customer's mobile in an async task, then runs
     * success_callback or failure_callback on completion. The choice depends on otp_sent, which
     * the task sets. The returned OTP is saved to the ticket row and to serviceRow so the OTP
     * popup can compare against it.
     */
    private void SentCustomSmsOTP(Callable<String> success_callback, Callable<String> failure_callback) {
        PerformAsyncTask(mContext, "Sending OTP", new Callable<String>() {
            @Override
            public String call() throws Exception {
                // The flag is cleared first, so an earlier success cannot make a failed request
                // look successful.
                otp_sent = false;
                try {
                    RetailerDB partnerdb = new RetailerDB(mContext);
                    OdooSyncResponse response = new OdooSyncResponse();
                    JSONObject args = new JSONObject();
                    // Spaces are stripped from the number before sending. Example: "12 34" is sent
                    // as "1234".
                    args.put("mobile", serviceRow.getString("customer_mobile").replace(" ", ""));
                    args.put("type", "Service Request OTP");
                    // Calls the server method "generateCustomOTP" through RetailerDB.callMethod,
                    // waits on the result with get(), and reads its "otp" field.
                    String otp = partnerdb.callMethod("generateCustomOTP", args, response).get().result.getString("otp");

                    // Set before the local save. If that save throws, the catch below turns it
                    // back to false, so success means the OTP was both received and stored.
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
                // Runs after the task finishes, so it reads the flag's final value.
                if (otp_sent) {
                    success_callback.call();
                } else {
                    failure_callback.call();
                }
                return null;
            }
        });
    }

    /**
     * Opens navigation from the device's best known location to the coordinates stored in the
     * ticket's landmark field.
     */
    private void navigateToAddress() {
        LocationTracker locationTracker = MainActivity.getLocationTracker();
        Location userLoc = locationTracker.getBestLocation();

        double startLat = userLoc.getLatitude();
        double startLong = userLoc.getLongitude();

        if (serviceRow.hasField("landmark")) {
            String partner_location = serviceRow.getString("landmark");
            // The landmark text is split on "$$". The second part is read as "lat,lng". Example:
            // "Gate$$12.5,77.6" gives destination 12.5, 77.6.
            String[] temp = partner_location.split("\\$\\$");
            String geo_location = temp[1];
            String[] dest_locations = geo_location.split(",");
            // The maps URL carries the current position as the start and the landmark as the
            // destination.
            String uri = "http://maps.google.com/maps?saddr=" + startLat + "," + startLong + "&daddr=" + dest_locations[0] + "," + dest_locations[1];
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
            startActivity(intent);
        } else {
            ShowAlertDialog(mContext, "Oops!", "Location Not Set!!");
        }
    }

    /**
     * Opens navigation to the given coordinates with no start point, so the maps app picks the
     * start.
     */
    private void navigateToPartner(double lat, double lng) {
        String uri = "http://maps.google.com/maps?daddr=" + lat + "," + lng;
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
        startActivity(intent);
    }

    /**
     * Starts image capture and installs a result listener on the main activity. Picked or captured
     * images go through cropping. A cropped image is saved as "pc_<millis>.jpg", recorded in
     * local_file_path and shown in popUpImage.
     */
    private void uploadDocument() {
        FileHelper.imageCaptureIntent(mContext);
        AppScope scope = new AppScope(mContext);
        ResponseListener responseListener = new ResponseListener() {
            @Override
            public void ResultResponse(int requestCode, int resultCode, Intent intent) throws IOException {
                if (resultCode == Activity.RESULT_OK) {
                    // A picked image goes to cropping with request code 2. A camera result with
                    // request code 1 is cropped from "temp.jpg" with code 1.
                    if (requestCode == Crop.REQUEST_PICK) {
                        // picked image
                        CameraHelper.beginCrop(mContext, intent.getData(), 2);
                    } else if (requestCode == 1) {
                        // The camera writes to "temp.jpg" in the app's file folder. If that file
                        // is missing, capture is treated as failed.
                        File file = new File(FileHelper.getLocalFile(mContext, "temp.jpg").toString());

                        if (file.exists()) {
                            //image capture was successful
                            CameraHelper.beginCrop(mContext, Uri.fromFile(file), 1);
                        } else
                            //image capture failed or was canceled
                            Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();

                    } else if (requestCode == UCrop.REQUEST_CROP) {
                        // The crop result is read at size 360. A null bitmap reports failure, and
                        // nothing is stored.
                        Bitmap croppedImage = CameraHelper.handleCrop(intent, 360);
                        //image cropping done
                        if (croppedImage != null) {
                            // The file name uses the current time in milliseconds so repeated
                            // uploads do not overwrite each other.
                            String filename = "pc_" + new Date().getTime() + ".jpg";
                            FileHelper.StoreImage(mContext, croppedImage, filename);
                            local_file_path = filename;
                            popUpImage.setImageBitmap(croppedImage);
                            popUpImage.setVisibility(View.VISIBLE);
                        } else {
                            //image capture failed or was canceled
                            Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                        }
                    } else if (requestCode == 404) {
                        // Result code 404 shows a crop-failure toast.
                        Toast.makeText(mContext, "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Any result other than RESULT_OK shows the invalid-response toast, whatever
                    // the request code.
                    Toast.makeText(mContext, "Invalid Response recieved . . . ", Toast.LENGTH_SHORT).show();
                }
            }
        };
        scope.main().setResponseListener(responseListener);
    }

    /**
     * Loads this ticket's service photos. When fewer than 3 exist, it appends a placeholder row
     * with id 0, which ImageAdapter draws as an upload tile. Example: 2 photos give 3 entries, and
     * 3 or more get no placeholder.
     */
    private List<OEDataRow> LoadPopupGalleryData(int id) throws Exception {
        AssetGalleryDB assetdb = new AssetGalleryDB(mContext);
        List<OEDataRow> imr = assetdb.select("type = 'Service Request' and service_request_id = ?",
                new String[]{"" + id});

        if (imr.size() < 3) {
            OEDataRow or = new OEDataRow();
            or.put("id", 0);
            imr.add(or);
        }
        return imr;
    }

    /**
     * Reloads the popup gallery, including its placeholder tile, and redraws it.
     */
    private void RefreshPopup() throws Exception {
        imagePopupAdapter.setData(LoadPopupGalleryData(serviceID));
        imagePopupAdapter.notifyDataSetChanged();
    }

    /**
     * The screen adds no drawer menu items.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        return "Ticket Details";
    }

    /**
     * Grid adapter for gallery rows with a fixed 200 by 200 cell. With addnew set, tapping a cell
     * starts image selection for a new or replacement photo. Without it, tapping shows the photo
     * full size.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context context;
        List<OEDataRow> galleryRows;
        boolean addnew;

        public ImageAdapter(Context c, List<OEDataRow> galleryRows, boolean addnew) {
            context = c;
            this.galleryRows = galleryRows;
            this.addnew = addnew;

            // The styled attributes are obtained and released at once. Nothing from them is kept.
            TypedArray attr = c.obtainStyledAttributes(R.styleable.MyGallery);
            attr.recycle();
        }

        /**
         * Exceptions from the base notify are printed and swallowed, so a refresh error does not
         * escape to the caller.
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
         * A null list counts as empty, so the grid shows no cells.
         */
        public int getCount() {
            if (galleryRows == null) return 0;
            else return galleryRows.size();
        }

        public Object getItem(int position) {
            return galleryRows.get(position);
        }

        /**
         * Positions double as ids, since rows with id 0 are placeholders and ids are not unique.
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * A new ImageView is made for every call, and convertView is not reused.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            imageView = new ImageView(context);

            // The 200 px size matches the 200 px per row used when loadData sets the grid height.
            imageView.setLayoutParams(new Gallery.LayoutParams(200, 200));

            // A row with id 0 is the upload placeholder and draws the upload icon, not a stored
            // image.
            if (galleryRows.get(position).getInt("id") == 0) {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_upload_image));
            } else {
                AssetGalleryDB.DisplayImage(context, imageView, galleryRows.get(position));
            }

            imageView.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View clickView) throws Exception {

                    if (addnew) {
                        if (galleryRows.get(position).getInt("id") == 0) {
                            // A placeholder tap clears updateMid to mark a new photo. A real
                            // photo's tap records its mid so it can be replaced. Both set type to
                            // "Service Request".
                            updateMid = "";
                            type = "Service Request";
                        } else {
                            updateMid = galleryRows.get(position).getString("mid");
                            type = "Service Request";
                        }
                        // The image picker starts from the hosting activity, which receives the
                        // result.
                        CameraHelper.selectImage(getActivity());

                    } else {
                        // In read-only mode the photo opens full size from its local path.
                        AddNewExpense.showFullImagePopup(mContext, galleryRows.get(position).getString("local_path"));
                    }
                }
            });
            return imageView;
        }

        /**
         * Replaces the list only. Callers must call notifyDataSetChanged afterwards, as
         * RefreshPopup does.
         */
        public void setData(List<OEDataRow> list) {
            galleryRows = list;
        }

    }
}
