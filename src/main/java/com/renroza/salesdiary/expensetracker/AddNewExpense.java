/*
 * Screen for creating, viewing, editing, approving and rejecting one expense entry tied to one
 * expense policy line. onCreateView reads the arguments bundle and takes one of two paths: a
 * details path (detailsMode with expense_id and expense_line_id) or a new-entry path
 * (policyLineID). It loads rows from the expense databases, then calls renderUI, which shows the
 * fields for the line's exp_type and, in details mode, fills them read-only. Location taps open a
 * LocationPicker whose result returns through onLocationSelected, and bill images return through
 * the MainActivity response listener into imagePaths. The save button either switches details into
 * edit mode or dispatches to one make…ExpenseEntry method that writes SaleExpenseDB and
 * ExpenseGalleryDB rows before a background sync, while approve and reject update the same row and
 * reopen ExpenseManagementHome.
 */
package com.renroza.salesdiary.expensetracker;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.tracking.AddressSD;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.base.widgets.LocationPicker;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.base.widgets.TouchImageView;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.util.MathHelper;
import com.google.android.gms.maps.model.LatLng;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

/**
 * Implements LocationPicker.LocationPickerListener so the picker opened by
 * showLocationPickerDialog can deliver its point to onLocationSelected. Nearly all state lives in
 * package-private instance fields that the click handlers, the response listener and the save
 * methods read and write, so onCreateView must have bound the views and read the bundle before any
 * of those handlers run.
 */
public class AddNewExpense extends BaseFragment implements LocationPicker.LocationPickerListener{

    View mView;
    EditText fromLocation, toLocation, totalDistance, totalCost, startDate, endDate, expenseName, comments, areaLocation, zoneLocation,
    stayName,expenseSubCategory, approvedCost;
    TextView startDateTV,status, categoryName, maxAllowance, billImageTxt;
    LinearLayout totalDistanceLayout, locationLayout, stayNameLayout, endDateLayout, fromLocationLayout, categoryLayout, toLocationLayout,
    approveLayout, approvedCostLayout;
    Button saveExpense, approveExpense, rejectExpense;
    ImageView policyInfo;
    GridView billsGridView;
    /**
     * Records which location field opened the picker. onLocationSelected tests fromClicked, then
     * toClicked, then areaClicked, so the first true flag decides which fields receive the
     * address. The from and to handlers set both of their flags on each tap, while the area
     * handler only sets areaClicked.
     */
    boolean fromClicked = false;
    boolean toClicked = false;
    boolean areaClicked = false;
    /**
     * Coordinates stay 0.0 until a point is picked or loaded from a saved row, and
     * onLocationSelected treats any 0.0 as unset when deciding whether to compute distance.
     * distance holds meters as returned by distanceBetween; the Kms text divides it by 1000, while
     * the save stores the meter value.
     */
    double  fromLat, fromLong, toLat, toLong, distance = 0.0;
    /**
     * fromArea and fromZone also carry the single place picked for a stay through areaLocation.
     * expType is the policy line's exp_type and drives both renderUI and the save dispatch.
     */
    String fromArea, fromZone, toArea, toZone, expType;
    /**
     * Filled in onCreateView from the arguments bundle, the user mapping row and the policy line;
     * the approver ids and policyID are written into every created or updated expense row.
     */
    int userID, approver1ID,approver2ID, policyID, policyLineID;
    OEDataRow policyLineRow, expenseRow;
    /**
     * detailsMode shows a saved expense read-only. Pressing the EDIT button clears it and sets
     * editMode, which makes the next save update the row expenseID instead of creating a new one.
     */
    boolean detailsMode = false, editMode = false;
    /**
     * Written by the first Callable in onLocationSelected and read by the second, so it only holds
     * a usable value once the address fetch has finished.
     */
    AddressSD address = null;
    ExpenseGalleryAdapter galleryAdapter;
    /**
     * Bill image rows shown in the grid. Whenever images may be added, index 0 is an empty
     * placeholder row that opens image selection, so the save methods start at index 1. Rows
     * appended after cropping hold only local_path, while rows loaded from ExpenseGalleryDB come
     * from the database query.
     */
    List<OEDataRow> imagePaths = new ArrayList<>();
    /**
     * Stays 0 for a new expense. In details mode it is parsed from the bundle and then serves as
     * the update key for save, approve and reject, and as the image link whenever it is above 0.
     */
    int expenseID = 0;
    /**
     * Haversine great-circle distance on a sphere of radius 6371 km, returned as a whole number of
     * meters in a double. Example: two points one degree of latitude apart on one meridian give
     * dLat = 0.017453 rad, a ≈ 0.00007615, c ≈ 0.017453, d ≈ 111.195 km, so the method returns
     * 111195.0.
     */
    private static double distanceBetween(double lat1, double lng1, double lat2, double lng2) {
        int r = 6371; // average radius of the earth in km
        double dLat = Math.toRadians(lat2-lat1);
        double dLon = Math.toRadians(lng2-lng1);
        double a =
               Math.sin(dLat/2) * Math.sin(dLat/2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                Math.sin(dLon/2) * Math.sin(dLon/2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double d = r * c;
        d =  Math.round(d * 1000); // convert to meters
        return (d);
    }

    /**
     * Makes this fragment the picker's target, so the chosen point can come back to
     * onLocationSelected. The dialog is shown through the activity's support fragment manager and
     * centred on the given coordinates.
     */
    public void showLocationPickerDialog(double lati, double longi) {
        LocationPicker dialog = new LocationPicker(lati, longi, false);
        dialog.setTargetFragment(this,498);
        dialog.show(getActivity().getSupportFragmentManager(), "LocationPicker");
    }

    /**
     * Opens a date dialog preset to today and writes the chosen date into expDate as the day, a
     * three-letter English month and the year, separated by spaces. Example: day 5 with month
     * index 2 gives '5 Mar' followed by the year. The save methods later parse this text with
     * OEDate.androidDisplayDayFormat in Locale.ENGLISH, so the two formats must agree or parse
     * throws.
     */
    private static void showDayPicker(Context ctx, final EditText expDate) {
        // Process to get Current Date
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // Month names come from Locale.ENGLISH whatever the device locale, which keeps the
                // text parseable by the English-locale formatter used on save; month is
                // zero-based, matching the getMonths() index.
                expDate.setText(day+" "+new DateFormatSymbols(Locale.ENGLISH).getMonths()[month].substring(0, 3) +" "+year);
            }
        };

        // Launch Date Picker Dialog
        DatePickerDialog dpd = new DatePickerDialog(ctx, listener, mYear, mMonth, mDay);
        dpd.show();
    }

    /**
     * Shows one stored bill image full screen in a zoomable view inside a PopupWindow. imgPath is
     * joined to the 'salesdiary' directory returned by getExternalFilesDir, so it must be a path
     * relative to that directory, such as the pc_ names written after cropping.
     */
    public static void showFullImagePopup(final Context ctx, String imgPath) {
        View popupView = ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.notification_detail, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        TouchImageView complaintImage = (TouchImageView) popupView.findViewById(R.id.notification_img);
        File imgFile = new File(ctx.getExternalFilesDir("salesdiary")+"/"+imgPath);
        complaintImage.setImageURI(Uri.parse(imgFile.toString()));
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Clears the dim overlay set before showing, however the popup is closed.
                new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
            }
        });
        // Dims the main frame by raising its foreground alpha to 220 out of 255 while the popup is
        // open.
        new AppScope(ctx).main().mainframe.getForeground().setAlpha(220);
        // Showing is posted to the drawer layout's message queue, so showAtLocation runs on the UI
        // thread after the current pass, with the drawer layout as the anchor window.
        new AppScope(ctx).main().mDrawerLayout.post(new Runnable() {
            @Override public void run() {
                popupWindow.showAtLocation(new AppScope(ctx).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * The first Callable resolves the picked point to an address through LocationTracker and
     * stores it in the address field. The second Callable reads that field, so it must run after
     * the first one completes. It writes the coordinates, area and zone into the fields chosen by
     * the click flags, then recomputes distance once all four from and to coordinates are
     * non-zero.
     */
    @Override
    public void onLocationSelected(final LatLng loc) throws Exception {
        BaseFragment.PerformAsyncTask(mContext,"Fetching Address",new Callable<String>() {
            @Override
            public String call() throws Exception {
                address =  LocationTracker.fetchAddressUsingGoogleMap(loc.latitude, loc.longitude);
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                if(fromClicked){
                    fromLat = loc.latitude;
                    fromLong = loc.longitude;
                    fromArea = address.area;
                    fromZone = address.zone;
                    // The address may carry area as null or as the literal text 'null'; in both
                    // cases only the zone is shown, otherwise the text reads area, comma, zone.
                    if(fromArea != null && !fromArea.equalsIgnoreCase("null")){
                        fromLocation.setText(fromArea+", "+fromZone);
                    } else {
                        fromLocation.setText(fromZone);
                    }
                } else if(toClicked){
                    toLat = loc.latitude;
                    toLong = loc.longitude;
                    toArea = address.area;
                    toZone = address.zone;
                    if(toArea != null && !toArea.equalsIgnoreCase("null")){
                        toLocation.setText(toArea+", "+toZone);
                    } else {
                        toLocation.setText(toZone);
                    }
                } else if (areaClicked){
                    // For a stay the single picked place goes into the from fields, which
                    // makeStayExpenseEntry saves as lat, long, area and zone.
                    fromLat = loc.latitude;
                    fromLong = loc.longitude;
                    fromArea = address.area;
                    fromZone = address.zone;
                    // Area and zone go to separate fields here, and each is written only when not
                    // null and not empty, so an earlier value stays in place otherwise.
                    if(fromArea != null && !fromArea.equalsIgnoreCase("")){
                        areaLocation.setText(fromArea);
                    }
                    if(fromZone != null && !fromZone.equalsIgnoreCase("")){
                        zoneLocation.setText(fromZone);
                    }
                }
                // A zero coordinate counts as not yet picked, so distance is computed only after
                // both ends are set. A point exactly on the equator or the prime meridian also
                // reads as unset.
                if(fromLat != 0.0 && toLat != 0.0 && fromLong != 0.0 && toLong != 0.0){
                    distance = distanceBetween(fromLat, fromLong, toLat, toLong);
                    // Example: a result of 111195.0 m is shown as
                    // MathHelper.roundConfig('111.195') followed by ' Kms'.
                    totalDistance.setText(MathHelper.roundConfig(distance/1000+"")+" Kms");

                }
                return null;
            }
        });


    }

    /**
     * Inflates the form and binds every view, then reads the arguments bundle. All bundle and
     * database work sits in one try block. A failure there, such as a missing user mapping row,
     * skips the remaining listeners in that block and renderUI, while the image, cost, date and
     * save listeners below are still attached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_add_new_expense, container, false);
        final Bundle bundle = getArguments();
        categoryName = (TextView) mView.findViewById(R.id.categoryName);
        maxAllowance = (TextView) mView.findViewById(R.id.maxAllowance);
        expenseSubCategory = (EditText) mView.findViewById(R.id.expenseSubCategory);
        fromLocation = (EditText) mView.findViewById(R.id.fromLocation);
        toLocation = (EditText) mView.findViewById(R.id.toLocation);
        totalDistance = (EditText) mView.findViewById(R.id.totalDistance);
        approvedCost = (EditText) mView.findViewById(R.id.approvedCost);
        // TYPE_NULL keeps the keyboard away from the distance field, whose text is only set from
        // the computed or stored distance.
        totalDistance.setInputType(InputType.TYPE_NULL);
        totalCost = (EditText)mView.findViewById(R.id.totalCost);
        totalDistanceLayout = (LinearLayout) mView.findViewById(R.id.totalDistanceLayout);
        approveLayout = (LinearLayout) mView.findViewById(R.id.approveLayout);
        approvedCostLayout = (LinearLayout) mView.findViewById(R.id.approvedCostLayout);
        startDate = (EditText)mView.findViewById(R.id.startDate);
        startDateTV = (TextView) mView.findViewById(R.id.startDateTV);
        endDate = (EditText)mView.findViewById(R.id.endDate);
        status = (TextView) mView.findViewById(R.id.status);
        saveExpense = (Button) mView.findViewById(R.id.saveExpense);
        approveExpense = (Button) mView.findViewById(R.id.approveExpense);
        rejectExpense = (Button) mView.findViewById(R.id.rejectExpense);
        expenseName = (EditText)mView.findViewById(R.id.expenseName);
        comments = (EditText)mView.findViewById(R.id.comments);
        locationLayout = (LinearLayout)mView.findViewById(R.id.locationLayout);
        stayNameLayout = (LinearLayout)mView.findViewById(R.id.stayNameLayout);
        stayName = (EditText)mView.findViewById(R.id.stayName);
        endDateLayout = (LinearLayout)mView.findViewById(R.id.endDateLayout);
        fromLocationLayout = (LinearLayout)mView.findViewById(R.id.fromLayout);
        toLocationLayout = (LinearLayout)mView.findViewById(R.id.toLayout);
        areaLocation = (EditText) mView.findViewById(R.id.areaLocation);
        zoneLocation = (EditText) mView.findViewById(R.id.zoneLocation);
        categoryLayout = (LinearLayout) mView.findViewById(R.id.categoryLayout);
        policyInfo = (ImageView) mView.findViewById(R.id.policyInfo);
        billsGridView = (GridView) mView.findViewById(R.id.billsGridView);
        billImageTxt = (TextView) mView.findViewById(R.id.billImageTxt);
        if(bundle != null) {
            try {
                userID = bundle.getInt("user_id");
                // The first mapping row for this user supplies both approver ids. An empty result
                // makes get(0) throw into the catch below.
                OEDataRow thisUserRow = new ExpenseUserMappingDB(mContext).selectRaw("user_id = " + userID).get(0);
                if(bundle.containsKey("detailsMode") && bundle.getBoolean("detailsMode")) {
                    if(bundle.containsKey("expense_id") ){
                        // detailsMode is set only when expense_id is present, so a bundle with
                        // detailsMode but no expense_id shows the toast and leaves detailsMode
                        // false. policyLineRow is then never loaded on that path.
                        detailsMode = true;
                        userID = bundle.getInt("user_id");
                        // In details mode both ids arrive as Strings and are parsed, so a missing
                        // or non-numeric value throws into the outer catch before renderUI runs.
                        expenseID = Integer.parseInt(bundle.getString("expense_id"));
                        expenseRow = new SaleExpenseDB(mContext).select(expenseID);
                        policyLineID = Integer.parseInt(bundle.getString("expense_line_id"));
                        policyLineRow = new ExpensePolicyLinesDB(mContext).select(policyLineID);
                        approver1ID = thisUserRow.getM2ORecord("user_id1").getID();
                        approver2ID = thisUserRow.getM2ORecord("user_id2").getID();
                        // policyID is read from a second select of the same policy line, through
                        // its policy_id many-to-one record.
                        policyID = new ExpensePolicyLinesDB(mContext).select(policyLineID).getM2ORecord("policy_id").getID();
                        expType = policyLineRow.getString("exp_type");
                        status.setText(expenseRow.getString("state").toUpperCase());
                        // The state comparison ignores case, so 'NEW' and 'new' both match. A new
                        // expense shows EDIT to its owner, and shows the approve, reject and
                        // approved-cost controls to any other user. Any other state hides the save
                        // button.
                        if(expenseRow.getString("state").toUpperCase().equalsIgnoreCase("new")) {
                            if (userID == OEUser.current(mContext).getUserId()) {
                                saveExpense.setText("EDIT");
                            } else {
                                saveExpense.setVisibility(View.GONE);
                                approveLayout.setVisibility(View.VISIBLE);
                                approvedCostLayout.setVisibility(View.VISIBLE);
                            }
                        } else {
                            saveExpense.setVisibility(View.GONE);
                        }
                        // An approved expense shows its app_amount read-only, or 0 when the row
                        // lacks that field.
                        if(expenseRow.getString("state").toUpperCase().equalsIgnoreCase("approved")) {
                            approvedCostLayout.setVisibility(View.VISIBLE);
                            if(expenseRow.hasField("app_amount")) {
                                approvedCost.setText(expenseRow.getString("app_amount"));
                            } else{
                                approvedCost.setText("0");
                            }
                            approvedCost.setEnabled(false);
                        }
                        status.setVisibility(View.VISIBLE);
                    }
                    else{
                        Toast.makeText(mContext, "Something went wrong, Contact support team.", Toast.LENGTH_SHORT).show();
                    }
                }else {
                    // New-entry path: the policy line id is read from the 'policyLineID' key,
                    // while the details path reads it from 'expense_line_id'.
                    policyLineID = Integer.parseInt(bundle.getString("policyLineID"));
                    policyLineRow = new ExpensePolicyLinesDB(mContext).select(policyLineID);
                    approver1ID = thisUserRow.getM2ORecord("user_id1").getID();
                    approver2ID = thisUserRow.getM2ORecord("user_id2").getID();
                    policyID = new ExpensePolicyLinesDB(mContext).select(policyLineID).getM2ORecord("policy_id").getID();
                    expType = policyLineRow.getString("exp_type");
                }
                // The cost field always starts with the 'Rs. ' prefix and the cursor after it. The
                // TextWatcher below restores the prefix, and the save methods split on the space
                // to get the amount.
                totalCost.setText("Rs. ");
                Selection.setSelection(totalCost.getText(), totalCost.getText().length());
                // Capitalises only the first letter of exp_type, so 'travel' becomes 'Travel'. An
                // empty exp_type makes charAt(0) throw into the outer catch.
                categoryName.setText(Character.toString(policyLineRow.getString("exp_type").charAt(0)).toUpperCase()+ policyLineRow.getString("exp_type").substring(1));
                maxAllowance.setText("Maximum amount is Rs. "+policyLineRow.getString("max_claim_amount"));
                // The sub-category comes from the column for the type: travel_type, stay_type or
                // da_type, capitalised the same way. Other types leave it empty.
                if(policyLineRow.getString("exp_type").equalsIgnoreCase("travel")){
                    expenseSubCategory.setText(Character.toString(policyLineRow.getString("travel_type").charAt(0)).toUpperCase()+ policyLineRow.getString("travel_type").substring(1));
                }else if(policyLineRow.getString("exp_type").equalsIgnoreCase("stay")){
                     expenseSubCategory.setText(Character.toString(policyLineRow.getString("stay_type").charAt(0)).toUpperCase()+ policyLineRow.getString("stay_type").substring(1));
                }else if(policyLineRow.getString("exp_type").equalsIgnoreCase("da")){
                    expenseSubCategory.setText(Character.toString(policyLineRow.getString("da_type").charAt(0)).toUpperCase()+ policyLineRow.getString("da_type").substring(1));
                }
                // Not focusable but clickable, so a tap opens the location picker instead of the
                // keyboard. The picked address is written into the field by onLocationSelected.
                fromLocation.setFocusable(false);
                fromLocation.setClickable(true);
                fromLocation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fromClicked = true;
                        toClicked = false;
                        // The picker opens at the tracker's best current location instead of any
                        // earlier pick.
                        Location loc = MainActivity.getLocationTracker().getBestLocation();
                        showLocationPickerDialog(loc.getLatitude(),loc.getLongitude());
                    }
                });
                toLocation.setFocusable(false);
                toLocation.setClickable(true);
                toLocation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fromClicked = false;
                        toClicked = true;
                        Location loc = MainActivity.getLocationTracker().getBestLocation();
                        showLocationPickerDialog(loc.getLatitude(),loc.getLongitude());
                    }
                });

                // The typed amount must be non-empty and parse as an int above 0. For example,
                // '1500' is stored as app_amount 1500, '0' shows the toast, and '12.5' throws
                // NumberFormatException, which is only printed. On success both app1_state and
                // state become approved, one back-stack entry is popped, and ExpenseManagementHome
                // opens with the original arguments plus userid.
                approveExpense.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (!approvedCost.getText().toString().equalsIgnoreCase("") && Integer.parseInt(approvedCost.getText().toString()) > 0) {
                                OEValues expenseVals = new OEValues();
                                expenseVals.put("app1_state", "approved");
                                expenseVals.put("state", "approved");
                                if(expenseRow.hasField("note")){
                                    expenseRow.getString("note");
                                }
                                expenseVals.put("app_amount", Integer.parseInt(approvedCost.getText().toString()));
                                new SaleExpenseDB(mContext).update(expenseVals, expenseID);
                                Toast.makeText(mContext, "Expense is Approved!", Toast.LENGTH_SHORT).show();
                                scope.main().getSupportFragmentManager().popBackStack();
                                bundle.putInt("userid", userID);
                                new AppScope(mContext).main().startDetailFragment(new ExpenseManagementHome(), bundle);
                            } else {
                                Toast.makeText(mContext, "Enter a valid Approved cost", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });

                // The arguments bundle is passed on so the popup can reopen ExpenseManagementHome
                // after a rejection.
                rejectExpense.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            showRejectServicePopup(bundle);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });

                // Used by stay expenses, whose from and to layouts are hidden. The picked area and
                // zone fill areaLocation and zoneLocation.
                areaLocation.setFocusable(false);
                areaLocation.setClickable(true);
                areaLocation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        areaClicked = true;
                        Location loc = MainActivity.getLocationTracker().getBestLocation();
                        showLocationPickerDialog(loc.getLatitude(),loc.getLongitude());
                    }
                });
                // The zone field is neither focusable nor clickable; it is filled only from a
                // picked address or a saved row.
                zoneLocation.setFocusable(false);
                zoneLocation.setClickable(false);

                // Shows the policy line's policy_line_html in a popup when it holds text other
                // than empty or 'null', otherwise a toast. Any exception, such as a missing
                // column, is only printed.
                policyInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            String policyDesc = policyLineRow.getString("policy_line_html");
                            if (!policyDesc.equalsIgnoreCase("") && !policyDesc.equalsIgnoreCase("null") && !policyDesc.equals(null)) {
                                ShowPopPickerPopup(mContext, policyDesc);
                            } else {
                                Toast.makeText(mContext, "Policy Description not set.", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
                // Runs last in the block because it needs expType, expenseRow and detailsMode set
                // above. It also creates galleryAdapter, which the image result handler uses.
                renderUI(expType);

            } catch (Exception e){
                e.printStackTrace();
            }
        }

        // Position 0 is the add-image placeholder, except for a saved expense whose state is not
        // new. No placeholder is added there, so position 0 is a real image and opens full screen
        // like every other position.
        billsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if(position == 0){
                    if(detailsMode && !expenseRow.getString("state").equalsIgnoreCase("new")){
                        showFullImagePopup(mContext, imagePaths.get(position).getString("local_path"));
                    } else {
                        CameraHelper.selectImage(mContext, true, true);
                    }
                } else {
                    showFullImagePopup(mContext, imagePaths.get(position).getString("local_path"));
                }
            }
        });

        ((MainActivity) mContext).setResponseListener(new ResponseListener() {
            // Receives activity results that MainActivity routes to this fragment. A picked image,
            // or the temp.jpg file for request code 1, goes to CameraHelper.beginCrop. A finished
            // crop becomes a new bill image row appended to imagePaths.
            @Override
            public void ResultResponse(int requestCode, int resultCode, Intent data) throws IOException {

                // Any result other than RESULT_OK, including a cancelled pick or crop, only shows
                // the toast.
                if(resultCode == Activity.RESULT_OK) {
                    if (requestCode == Crop.REQUEST_PICK) {
                        Uri selectedImage = data.getData();
                        CameraHelper.beginCrop(mContext, selectedImage, 2);
                    } else if (requestCode == 1) {
                        // Request code 1 expects the image in the local file temp.jpg; if that
                        // file is absent nothing is cropped and a toast is shown.
                        File tempFile = FileHelper.getLocalFile(mContext, "temp.jpg");
                        if (tempFile.exists()) {
                            CameraHelper.beginCrop(mContext, Uri.fromFile(tempFile), 2);
                        } else {
                            Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                        }
                    } else if (requestCode == UCrop.REQUEST_CROP) {
                        Bitmap bitmap = CameraHelper.handleCrop(data, 360);
                        if (bitmap != null) {
                            // The file name is 'pc_' plus the current time in milliseconds plus
                            // '.jpg'. That relative name is what showFullImagePopup later resolves
                            // under the 'salesdiary' directory.
                            String localImg = "pc_"+(new Date().getTime())+".jpg";
                            FileHelper.StoreImage(mContext, bitmap, localImg);
                            OEDataRow rw = new OEDataRow();
                            rw.put("local_path", localImg);
                            // Appending keeps the placeholder at index 0. The new row has no id
                            // field, so the next successful save creates an ExpenseGalleryDB row
                            // for it.
                            imagePaths.add(rw);
                            galleryAdapter.setData(imagePaths);
                            galleryAdapter.notifyDataSetChanged();
                            // The grid height is recomputed because the item count may have passed
                            // a multiple of four, which adds a row.
                            setGridViewHeightBasedOnChildren(billsGridView, 4);
                        } else {
                            Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                        }
                    } else if (requestCode == 404) {
                        Toast.makeText(mContext, "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();
                    }
                }else {
                    Toast.makeText(mContext, "Invalid Response recieved . . . ", Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Keeps the 'Rs. ' prefix: any edit that breaks it resets the whole text to 'Rs. ' and
        // moves the cursor to the end. Example: deleting the space in 'Rs. 250' leaves 'Rs.250',
        // which is replaced by 'Rs. ', so the digits are lost. The reset fires the watcher again,
        // but the new text passes the check, so it stops there.
        totalCost.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().startsWith("Rs. ")) {
                    totalCost.setText("Rs. ");
                    Selection.setSelection(totalCost.getText(), totalCost.getText().length());
                }
            }
        });

        // Start and end dates are only picked through the date dialog, never typed, which keeps
        // their text in the form the save methods parse.
        startDate.setFocusable(false);
        startDate.setClickable(true);
        startDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDayPicker(mContext, startDate);
            }
        });

        endDate.setFocusable(false);
        endDate.setClickable(true);
        endDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDayPicker(mContext, endDate);
            }
        });

        // Outside details mode this saves through the method for expType, with 'others' and 'food'
        // sharing one. In details mode, where the button reads EDIT, it unlocks the fields
        // instead. Exceptions from date parsing, the cost split or the database are caught and
        // show the mandatory-values toast.
        saveExpense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!detailsMode) {
                    try {
                        boolean valuesCorrect = false;
                        if (expType.equalsIgnoreCase("travel")) {
                            valuesCorrect = makeTravelExpenseEntry();
                        } else if (expType.equalsIgnoreCase("stay")) {
                            valuesCorrect = makeStayExpenseEntry();
                        } else if (expType.equalsIgnoreCase("da")) {
                            valuesCorrect = makeDAExpenseEntry();
                        } else if (expType.equalsIgnoreCase("others") || expType.equalsIgnoreCase("food")) {
                            valuesCorrect = makeOthersExpenseEntry();
                        } else {
                            Toast.makeText(mContext, "Invalid Expense Type", Toast.LENGTH_SHORT).show();
                        }
                        // The background sync starts after every save attempt that gets this far,
                        // including ones where validation failed or the type was not recognised.
                        BaseFragment.PerformBackGroundTask(mContext,"Syncing Expense",new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                try {
                                    new SaleExpenseService();
                                    SaleExpenseService.performSyncData(mContext, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }
                        });
                        // Only a written row pops four back-stack entries and opens
                        // ExpenseManagementHome with the original arguments plus userid.
                        if(valuesCorrect) {
                            scope.main().getSupportFragmentManager().popBackStack();
                            scope.main().getSupportFragmentManager().popBackStack();
                            scope.main().getSupportFragmentManager().popBackStack();
                            scope.main().getSupportFragmentManager().popBackStack();
                            bundle.putInt("userid", userID);
                            new AppScope(mContext).main().startDetailFragment(new ExpenseManagementHome(), bundle);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(mContext, "Enter all mandatory values.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Switches to edit mode: the next click takes the save branch with editMode
                    // true, so the row expenseID is updated and its approval states are left as
                    // they were. The fields are re-enabled with the values renderUI loaded.
                    editMode = true;
                    detailsMode = false;
                    saveExpense.setText("Save");
                    expenseName.setEnabled(true);
                    startDate.setEnabled(true);
                    fromLocation.setEnabled(true);
                    toLocation.setEnabled(true);
                    totalDistance.setEnabled(true);
                    endDate.setEnabled(true);
                    areaLocation.setEnabled(true);
                    zoneLocation.setEnabled(true);
                    stayName.setEnabled(true);
                    totalCost.setEnabled(true);
                    comments.setEnabled(true);
                }
            }
        });
        return mView;
    }

    /**
     * Builds the travel values from the form, the policy line and the picked points. It creates a
     * row for a new expense, or updates expenseID in edit mode, only when from, to, start date and
     * cost are non-empty. Parsing runs first, so an empty or malformed start date throws
     * ParseException, and a cost of just 'Rs. ' throws at costSplit[1], before any check. Returns
     * whether the row was written; only then are new bill images stored.
     */
    private boolean makeTravelExpenseEntry() throws Exception{
        OEValues expenseVals = new OEValues();
        boolean valuesCorcrete = false;
        expenseVals.put("name", expenseName.getText().toString());
        expenseVals.put("submitted_date", OEDate.getDate());
        // Converts the displayed date into OEDate.androidDayFormat for storage. The display form
        // is parsed in English to match the month names written by showDayPicker.
        DateFormat fromFormat = new SimpleDateFormat(OEDate.androidDisplayDayFormat, Locale.ENGLISH);
        String  startDat = startDate.getText().toString();
        Date fromD = fromFormat.parse(startDat);
        SimpleDateFormat formatter = new SimpleDateFormat(OEDate.androidDayFormat);
        String newDate = formatter.format(fromD);
        expenseVals.put("expense_date", newDate);
        // Splitting 'Rs. 250' on spaces gives ['Rs.', '250'], so index 1 is the amount. 'Rs. '
        // alone splits to ['Rs.'] because trailing empty strings are dropped, so index 1 throws
        // ArrayIndexOutOfBoundsException.
        String [] costSplit = totalCost.getText().toString().split(" ");
        expenseVals.put("amount", costSplit[1]);
        expenseVals.put("salesman_id",userID);
        expenseVals.put("team_id", OEUser.current(mContext).getDefaultTeam());
        expenseVals.put("expense_line_id", policyLineRow.getInt("id"));
        expenseVals.put("expense_policy_id", policyID);
        expenseVals.put("travel_type", policyLineRow.getString("travel_type").toLowerCase());
        expenseVals.put("exp_type", expType);
        expenseVals.put("lat", fromLat);
        expenseVals.put("long", fromLong);
        expenseVals.put("area", fromArea);
        expenseVals.put("zone", fromZone);
        expenseVals.put("end_lat", toLat);
        expenseVals.put("end_long", toLong);
        expenseVals.put("end_area", toArea);
        expenseVals.put("end_zone", toZone);
        expenseVals.put("state", "new");
        expenseVals.put("note", comments.getText().toString());
        // distance is in meters here, so the stored value is not divided by 1000 the way the Kms
        // text is.
        expenseVals.put("distance",""+MathHelper.roundConfig(""+distance));
        expenseVals.put("app1_id", approver1ID);
        expenseVals.put("app2_id", approver2ID);
        long newExpenseID = 0;
        // Only a new expense sets both approval states to pending; an update leaves the stored
        // states unchanged.
        if(!editMode) {
            expenseVals.put("app1_state", "pending");
            expenseVals.put("app2_state", "pending");
            // totalCost keeps its 'Rs. ' prefix, so its length is at least 4 here; a missing
            // amount has already thrown at the split above.
            if (fromLocation.getText().length() > 0 && toLocation.getText().length() > 0 && startDate.getText().length() > 0 && totalCost.getText().length() > 0) {
                valuesCorcrete = true;
                // create returns the new row id, which the image rows below link to.
                newExpenseID = new SaleExpenseDB(mContext).create(expenseVals);

            } else {
                Toast.makeText(mContext, "Enter all mandatory values.", Toast.LENGTH_SHORT).show();
            }
        } else{
            if (fromLocation.getText().length() > 0 && toLocation.getText().length() > 0 && startDate.getText().length() > 0 && totalCost.getText().length() > 0) {
                valuesCorcrete = true;
                new SaleExpenseDB(mContext).update(expenseVals,expenseID);
            } else {
                Toast.makeText(mContext, "Enter all mandatory values.", Toast.LENGTH_SHORT).show();
            }
        }
        // Index 0 is the add-image placeholder, so there are images to store only when the list
        // has more than one row. Rows with an id field are skipped, so images already stored are
        // not created again on an edit.
        if(valuesCorcrete && imagePaths.size() > 1) {
            for (int i = 1; i < imagePaths.size(); i++) {
                OEDataRow row = imagePaths.get(i);
                if (!row.hasField("id")) {
                    OEValues expenseImgVals = new OEValues();
                    // The image name joins the current OEDate.getDate() value and the list index;
                    // the image at index 2 ends in '_2'.
                    expenseImgVals.put("name", "Expense_image_" + OEDate.getDate() + "_" + i);
                    expenseImgVals.put("local_path", row.getString("local_path"));
                    // expenseID is above 0 only when an existing expense was opened. Otherwise the
                    // image is linked to the id returned by create.
                    if(expenseID > 0) {
                        expenseImgVals.put("expense_id", expenseID);
                    }else {
                        expenseImgVals.put("expense_id", newExpenseID);
                    }
                    // type is copied only when the row carries it; rows appended after cropping
                    // have only local_path.
                    if(row.hasField("type")) {
                        expenseImgVals.put("type", row.getString("type"));
                    }
                    new ExpenseGalleryDB(mContext).create(expenseImgVals);
                }
            }
        }
        return valuesCorcrete;
    }

    /**
     * Follows the travel flow for a stay. It stores start and end dates, stay_type, the single
     * picked place as lat, long, area and zone, and stay_name. Stay name, both dates and cost are
     * required. Both dates are parsed before the check, so an empty end date throws instead of
     * showing the toast.
     */
    private boolean makeStayExpenseEntry() throws Exception{
        OEValues expenseVals = new OEValues();
        boolean valuesCorcrete = false;
        expenseVals.put("name", expenseName.getText().toString());
        expenseVals.put("submitted_date", OEDate.getDate());
        DateFormat fromFormat = new SimpleDateFormat(OEDate.androidDisplayDayFormat, Locale.ENGLISH);
        String  startDat = startDate.getText().toString();
        Date fromD = fromFormat.parse(startDat);
        SimpleDateFormat formatter = new SimpleDateFormat(OEDate.androidDayFormat);
        String newDate = formatter.format(fromD);
        expenseVals.put("expense_date", newDate);
        // The end date goes through the same conversion from display form to storage form as the
        // start date.
        DateFormat fromFormatEnd = new SimpleDateFormat(OEDate.androidDisplayDayFormat, Locale.ENGLISH);
        String  endDat = endDate.getText().toString();
        Date fromDEnd = fromFormatEnd.parse(endDat);
        SimpleDateFormat formatterEnd = new SimpleDateFormat(OEDate.androidDayFormat);
        String newDateEnd = formatterEnd.format(fromDEnd);
        expenseVals.put("end_date", newDateEnd);
        String [] costSplit = totalCost.getText().toString().split(" ");
        expenseVals.put("amount", costSplit[1]);
        expenseVals.put("salesman_id",userID);
        expenseVals.put("team_id", OEUser.current(mContext).getDefaultTeam());
        expenseVals.put("expense_line_id", policyLineRow.getInt("id"));
        expenseVals.put("expense_policy_id", policyID);
        expenseVals.put("stay_type", policyLineRow.getString("stay_type").toLowerCase());
        expenseVals.put("exp_type", expType);
        expenseVals.put("lat", fromLat);
        expenseVals.put("long", fromLong);
        expenseVals.put("area", fromArea);
        expenseVals.put("zone", fromZone);
        expenseVals.put("state", "new");
        expenseVals.put("note", comments.getText().toString());
        expenseVals.put("stay_name",stayName.getText().toString());
        expenseVals.put("app1_id", approver1ID);
        expenseVals.put("app2_id", approver2ID);
        long newExpenseID = 0;
        if(!editMode) {
            expenseVals.put("app1_state", "pending");
            expenseVals.put("app2_state", "pending");
            // The stay check tests stayName instead of the from and to fields; the place itself is
            // optional and is saved as whatever the from fields hold.
            if (stayName.getText().length() > 0 && startDate.getText().length() > 0 && endDate.getText().length() > 0 && totalCost.getText().length() > 0) {
                valuesCorcrete = true;
                newExpenseID = new SaleExpenseDB(mContext).create(expenseVals);
            } else {
                Toast.makeText(mContext, "Enter all mandatory values.", Toast.LENGTH_SHORT).show();
            }
        } else{
            if (stayName.getText().length() > 0 && startDate.getText().length() > 0 && endDate.getText().length() > 0 && totalCost.getText().length() > 0) {
                valuesCorcrete = true;
                new SaleExpenseDB(mContext).update(expenseVals,expenseID);
            } else {
                Toast.makeText(mContext, "Enter all mandatory values.", Toast.LENGTH_SHORT).show();
            }

        }
        // Image rows are stored as in makeTravelExpenseEntry: linked to expenseID after an edit,
        // or to the id returned by create.
        if(valuesCorcrete && imagePaths.size() > 1) {
            for (int i = 1; i < imagePaths.size(); i++) {
                OEDataRow row = imagePaths.get(i);
                if (!row.hasField("id")) {
                    OEValues expenseImgVals = new OEValues();
                    expenseImgVals.put("name", "Expense_image_" + OEDate.getDate() + "_" + i);
                    expenseImgVals.put("local_path", row.getString("local_path"));
                    if(expenseID > 0) {
                        expenseImgVals.put("expense_id", expenseID);
                    }else {
                        expenseImgVals.put("expense_id", newExpenseID);
                    }
                    if(row.hasField("type")) {
                        expenseImgVals.put("type", row.getString("type"));
                    }
                    new ExpenseGalleryDB(mContext).create(expenseImgVals);
                }
            }
        }
        return valuesCorcrete;
    }

    /**
     * Follows the same flow for a da expense: no locations and no end date, the policy line's
     * da_type in lower case, and only the start date and cost required.
     */
    private boolean makeDAExpenseEntry() throws Exception{
        OEValues expenseVals = new OEValues();
        boolean valuesCorcrete = false;
        expenseVals.put("name", expenseName.getText().toString());
        expenseVals.put("submitted_date", OEDate.getDate());
        DateFormat fromFormat = new SimpleDateFormat(OEDate.androidDisplayDayFormat, Locale.ENGLISH);
        String  startDat = startDate.getText().toString();
        Date fromD = fromFormat.parse(startDat);
        SimpleDateFormat formatter = new SimpleDateFormat(OEDate.androidDayFormat);
        String newDate = formatter.format(fromD);
        expenseVals.put("expense_date", newDate);
        String [] costSplit = totalCost.getText().toString().split(" ");
        expenseVals.put("amount", costSplit[1]);
        expenseVals.put("salesman_id",userID);
        expenseVals.put("team_id", OEUser.current(mContext).getDefaultTeam());
        expenseVals.put("expense_line_id", policyLineRow.getInt("id"));
        expenseVals.put("expense_policy_id", policyID);
        expenseVals.put("da_type", policyLineRow.getString("da_type").toLowerCase());
        expenseVals.put("exp_type", expType);
        expenseVals.put("state", "new");
        expenseVals.put("note", comments.getText().toString());
        expenseVals.put("app1_id", approver1ID);
        expenseVals.put("app2_id", approver2ID);
        long newExpenseID = 0;
        if(!editMode) {
            expenseVals.put("app1_state", "pending");
            expenseVals.put("app2_state", "pending");
            if (startDate.getText().length() > 0 && totalCost.getText().length() > 0) {
                valuesCorcrete = true;
                newExpenseID = new SaleExpenseDB(mContext).create(expenseVals);
            } else {
                Toast.makeText(mContext, "Enter all mandatory values.", Toast.LENGTH_SHORT).show();
            }
        } else{
            if (startDate.getText().length() > 0 && totalCost.getText().length() > 0) {
                valuesCorcrete = true;
                new SaleExpenseDB(mContext).update(expenseVals,expenseID);
            } else {
                Toast.makeText(mContext, "Enter all mandatory values.", Toast.LENGTH_SHORT).show();
            }
        }
        // Stores new bill images after the placeholder, as in the other entry methods.
        if(valuesCorcrete && imagePaths.size() > 1) {
            for (int i = 1; i < imagePaths.size(); i++) {
                OEDataRow row = imagePaths.get(i);
                if (!row.hasField("id")) {
                    OEValues expenseImgVals = new OEValues();
                    expenseImgVals.put("name", "Expense_image_" + OEDate.getDate() + "_" + i);
                    expenseImgVals.put("local_path", row.getString("local_path"));
                    if(expenseID > 0) {
                        expenseImgVals.put("expense_id", expenseID);
                    }else {
                        expenseImgVals.put("expense_id", newExpenseID);
                    }
                    if(row.hasField("type")) {
                        expenseImgVals.put("type", row.getString("type"));
                    }
                    new ExpenseGalleryDB(mContext).create(expenseImgVals);
                }
            }
        }
        return valuesCorcrete;
    }

    /**
     * Shared by the 'others' and 'food' types. It saves the name, dates, amount, policy links,
     * note and approvers, with no sub-type column, and requires only the start date and cost.
     */
    private boolean makeOthersExpenseEntry() throws Exception{
        OEValues expenseVals = new OEValues();
        boolean valuesCorcrete = false;
        expenseVals.put("name", expenseName.getText().toString());
        expenseVals.put("submitted_date", OEDate.getDate());
        DateFormat fromFormat = new SimpleDateFormat(OEDate.androidDisplayDayFormat, Locale.ENGLISH);
        String  startDat = startDate.getText().toString();
        Date fromD = fromFormat.parse(startDat);
        SimpleDateFormat formatter = new SimpleDateFormat(OEDate.androidDayFormat);
        String newDate = formatter.format(fromD);
        expenseVals.put("expense_date", newDate);
        String [] costSplit = totalCost.getText().toString().split(" ");
        expenseVals.put("amount", costSplit[1]);
        expenseVals.put("salesman_id",userID);
        expenseVals.put("team_id", OEUser.current(mContext).getDefaultTeam());
        expenseVals.put("expense_line_id", policyLineRow.getInt("id"));
        expenseVals.put("expense_policy_id", policyID);
        expenseVals.put("exp_type", expType);
        expenseVals.put("state", "new");
        expenseVals.put("note", comments.getText().toString());
        expenseVals.put("app1_id", approver1ID);
        expenseVals.put("app2_id", approver2ID);
        long newExpenseID = 0;
        if(!editMode) {
            expenseVals.put("app1_state", "pending");
            expenseVals.put("app2_state", "pending");
            if (startDate.getText().length() > 0 && totalCost.getText().length() > 0) {
                valuesCorcrete = true;
                newExpenseID = new SaleExpenseDB(mContext).create(expenseVals);
            } else {
                Toast.makeText(mContext, "Enter all mandatory values.", Toast.LENGTH_SHORT).show();
            }
        }else{
            if (startDate.getText().length() > 0 && totalCost.getText().length() > 0) {
                valuesCorcrete = true;
                new SaleExpenseDB(mContext).update(expenseVals,expenseID);
            } else {
                Toast.makeText(mContext, "Enter all mandatory values.", Toast.LENGTH_SHORT).show();
            }
        }
        // Stores new bill images after the placeholder, as in the other entry methods.
        if(valuesCorcrete && imagePaths.size() > 1) {
            for (int i = 1; i < imagePaths.size(); i++) {
                OEDataRow row = imagePaths.get(i);
                if (!row.hasField("id")) {
                    OEValues expenseImgVals = new OEValues();
                    expenseImgVals.put("name", "Expense_image_" + OEDate.getDate() + "_" + i);
                    expenseImgVals.put("local_path", row.getString("local_path"));
                    if(expenseID > 0) {
                        expenseImgVals.put("expense_id", expenseID);
                    }else {
                        expenseImgVals.put("expense_id", newExpenseID);
                    }
                    if(row.hasField("type")) {
                        expenseImgVals.put("type", row.getString("type"));
                    }
                    new ExpenseGalleryDB(mContext).create(expenseImgVals);
                }
            }
        }
        return valuesCorcrete;
    }

    /**
     * Shows policy HTML full screen in a WebView inside a PopupWindow and dims the main frame
     * while it is open. The string is loaded with loadData as text/html in UTF-8, with JavaScript
     * enabled and a WebChromeClient attached. The close icon dismisses the popup, and the dismiss
     * listener resets the foreground alpha to 0.
     */
    public void ShowPopPickerPopup(Context ctx, String policyDesc) throws Exception {
        final Context context = ctx;
        View popupView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.policy_popup_view, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        WebView webView = (WebView) popupView.findViewById(R.id.policyWebView);
        ImageView closeBtn = (ImageView) popupView.findViewById(R.id.policypopuo_close);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadData(policyDesc, "text/html", "UTF-8");
        webView.setWebChromeClient(new WebChromeClient());

        popupWindow.setFocusable(true);
        new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(220);

        closeBtn.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                popupWindow.dismiss();
            }
        });
        // Posted through the drawer layout's queue so showAtLocation runs with that layout as the
        // anchor, as in showFullImagePopup.
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER, 0, 0);
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Sizes the grid to show all of its rows without scrolling, taking the first item's measured
     * height as the height of every row. The adapter must hold at least one item because
     * getView(0) is called. renderUI only calls this when imagePaths is not empty, and the crop
     * handler calls it after appending a row.
     */
    public void setGridViewHeightBasedOnChildren(GridView gridView, int columns) {
        ListAdapter listAdapter = gridView.getAdapter();
        if (listAdapter == null)
            return;

        int listCount = listAdapter.getCount();
        // measure(0, 0) passes UNSPECIFIED specs, so the item reports its natural height.
        View listItem = listAdapter.getView(0, null, gridView);
        listItem.measure(0, 0);
        int listHeight = listItem.getMeasuredHeight();
        // a single row unless the items overflow the columns
        float noOfLines = listCount > columns ? (listCount + columns - 1) / columns : 1;
        // Examples: 4 items in 4 columns give 1 row; 5 items give (5 + 3) / 4 = 2 rows.
        int gridHeight = (int) (listHeight * noOfLines);

        // Example: items 200 px tall and 9 bills in 4 columns give (9 + 3) / 4 = 3 rows, so the
        // grid height becomes 600 px.
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.height = gridHeight;
        gridView.setLayoutParams(params);
    }

    /**
     * Shows the fields for one expense type and hides the rest. In details mode it copies each
     * field the saved row has into the form and disables that field. It then fills imagePaths,
     * adding the placeholder first for a new entry or for a saved expense in state new, and
     * attaches the gallery adapter. Types other than travel, stay and da fall into the last
     * branch, which also hides the category layout.
     */
    private void renderUI(String expType){
        if(expType.equalsIgnoreCase("travel")){
            expenseName.setVisibility(View.VISIBLE);
            expenseSubCategory.setVisibility(View.VISIBLE);
            fromLocationLayout.setVisibility(View.VISIBLE);
            toLocationLayout.setVisibility(View.VISIBLE);
            startDate.setVisibility(View.VISIBLE);
            endDateLayout.setVisibility(View.GONE);
            totalDistanceLayout.setVisibility(View.VISIBLE);
            totalCost.setVisibility(View.VISIBLE);
            comments.setVisibility(View.VISIBLE);
            locationLayout.setVisibility(View.GONE);
            stayNameLayout.setVisibility(View.GONE);
            if(detailsMode){
                if(expenseRow.hasField("name")){
                    expenseName.setText(expenseRow.getString("name"));
                    expenseName.setEnabled(false);
                }
                if(expenseRow.hasField("expense_date")){
                    startDate.setText(OEDate.convertToDisplayDate(expenseRow.getString("expense_date"),OEDate.androidDayFormat ,OEDate.androidDisplayDayFormat));
                    startDate.setEnabled(false);
                }
                if(expenseRow.hasField("end_date")){
                    endDate.setText(OEDate.convertToDisplayDate(expenseRow.getString("end_date"),OEDate.androidDayFormat ,OEDate.androidDisplayDayFormat));
                    endDate.setEnabled(false);
                }
                // Restoring the coordinates and names lets an edit keep the original points, and
                // lets onLocationSelected recompute distance when only one end is picked again.
                if(expenseRow.hasField("area")){
                    fromLocation.setText(expenseRow.getString("area")+", "+expenseRow.getString("zone"));
                    fromArea = expenseRow.getString("area");
                    fromZone = expenseRow.getString("zone");
                    fromLocation.setEnabled(false);
                    fromLat = expenseRow.getDouble("lat");
                    fromLong = expenseRow.getDouble("long");
                }
                if(expenseRow.hasField("end_area")){
                    toLocation.setText(expenseRow.getString("end_area")+", "+expenseRow.getString("end_zone"));
                    toArea = expenseRow.getString("end_area");
                    toZone = expenseRow.getString("end_zone");
                    toLocation.setEnabled(false);
                    toLat = expenseRow.getDouble("end_lat");
                    toLong = expenseRow.getDouble("end_long");
                }
                if(expenseRow.hasField("stay_name")){
                    stayName.setText(expenseRow.getString("stay_name"));
                    stayName.setEnabled(false);
                }
                // The stored distance is in meters, so it is divided by 1000 for display; 111195
                // becomes roundConfig('111.195') followed by ' Kms'.
                if(expenseRow.hasField("distance")){
                    distance = expenseRow.getDouble("distance");
                    totalDistance.setText(MathHelper.roundConfig(""+distance/1000)+" Kms");
                    totalDistance.setEnabled(false);
                }
                if(expenseRow.hasField("amount")){
                    // The prefix is added back because the save methods split the cost text on its
                    // first space.
                    totalCost.setText("Rs. "+expenseRow.getString("amount"));
                    totalCost.setEnabled(false);
                }
                if(expenseRow.hasField("note")){
                    comments.setText(expenseRow.getString("note"));
                    comments.setEnabled(false);
                }

            }
            }else if(expType.equalsIgnoreCase("stay")){
            expenseName.setVisibility(View.VISIBLE);
            expenseSubCategory.setVisibility(View.VISIBLE);
            fromLocationLayout.setVisibility(View.GONE);
            toLocationLayout.setVisibility(View.GONE);
            startDate.setVisibility(View.VISIBLE);
            endDateLayout.setVisibility(View.VISIBLE);
            totalDistanceLayout.setVisibility(View.GONE);
            totalCost.setVisibility(View.VISIBLE);
            comments.setVisibility(View.VISIBLE);
            locationLayout.setVisibility(View.VISIBLE);
            stayNameLayout.setVisibility(View.VISIBLE);
            if(detailsMode){
                if(expenseRow.hasField("name")){
                    expenseName.setText(expenseRow.getString("name"));
                    expenseName.setEnabled(false);
                }
                if(expenseRow.hasField("expense_date")){
                    startDate.setText(OEDate.convertToDisplayDate(expenseRow.getString("expense_date"),OEDate.androidDayFormat ,OEDate.androidDisplayDayFormat));
                    startDate.setEnabled(false);
                }
                if(expenseRow.hasField("end_date")){
                    endDate.setText(OEDate.convertToDisplayDate(expenseRow.getString("end_date"),OEDate.androidDayFormat ,OEDate.androidDisplayDayFormat));
                    endDate.setEnabled(false);
                }
                // A stay keeps its place in the from fields, split across areaLocation and
                // zoneLocation.
                if(expenseRow.hasField("area")){
                    areaLocation.setText(expenseRow.getString("area"));
                    fromArea = expenseRow.getString("area");
                    fromLat = expenseRow.getDouble("lat");
                    fromLong = expenseRow.getDouble("long");
                    areaLocation.setEnabled(false);
                }
                if(expenseRow.hasField("zone")){
                    zoneLocation.setText(expenseRow.getString("zone"));
                    fromZone = expenseRow.getString("zone");
                    zoneLocation.setEnabled(false);
                }
                if(expenseRow.hasField("stay_name")){
                    stayName.setText(expenseRow.getString("stay_name"));
                    stayName.setEnabled(false);
                }
                if(expenseRow.hasField("amount")){
                    totalCost.setText("Rs. "+expenseRow.getString("amount"));
                    totalCost.setEnabled(false);
                }
                if(expenseRow.hasField("note")){
                    comments.setText(expenseRow.getString("note"));
                    comments.setEnabled(false);
                }

            }

        }else if(expType.equalsIgnoreCase("da")){
            expenseName.setVisibility(View.VISIBLE);
            expenseSubCategory.setVisibility(View.VISIBLE);
            fromLocationLayout.setVisibility(View.GONE);
            toLocationLayout.setVisibility(View.GONE);
            startDate.setVisibility(View.VISIBLE);
            // da entries label the start date just 'Date' because they have no end date.
            startDateTV.setText("Date");
            endDateLayout.setVisibility(View.GONE);
            totalDistanceLayout.setVisibility(View.GONE);
            totalCost.setVisibility(View.VISIBLE);
            comments.setVisibility(View.VISIBLE);
            locationLayout.setVisibility(View.GONE);
            stayNameLayout.setVisibility(View.GONE);
            if(detailsMode){
                if(expenseRow.hasField("name")){
                    expenseName.setText(expenseRow.getString("name"));
                    expenseName.setEnabled(false);
                }
                if(expenseRow.hasField("expense_date")){
                    startDate.setText(OEDate.convertToDisplayDate(expenseRow.getString("expense_date"),OEDate.androidDayFormat ,OEDate.androidDisplayDayFormat));
                    startDate.setEnabled(false);
                }
                if(expenseRow.hasField("amount")){
                    totalCost.setText("Rs. "+expenseRow.getString("amount"));
                    totalCost.setEnabled(false);
                }
                if(expenseRow.hasField("note")){
                    comments.setText(expenseRow.getString("note"));
                    comments.setEnabled(false);
                }
            }
        }else{
            expenseName.setVisibility(View.VISIBLE);
            // The last branch covers others, food and any other type; it hides the category
            // layout, and the sub-category is left unfilled.
            categoryLayout.setVisibility(View.GONE);
            fromLocationLayout.setVisibility(View.GONE);
            toLocationLayout.setVisibility(View.GONE);
            startDate.setVisibility(View.VISIBLE);
            startDateTV.setText("Date");
            endDateLayout.setVisibility(View.GONE);
            totalDistanceLayout.setVisibility(View.GONE);
            totalCost.setVisibility(View.VISIBLE);
            comments.setVisibility(View.VISIBLE);
            locationLayout.setVisibility(View.GONE);
            stayNameLayout.setVisibility(View.GONE);
            if(detailsMode){
                if(expenseRow.hasField("name")){
                    expenseName.setText(expenseRow.getString("name"));
                    expenseName.setEnabled(false);
                }
                if(expenseRow.hasField("expense_date")){
                    startDate.setText(OEDate.convertToDisplayDate(expenseRow.getString("expense_date"),OEDate.androidDayFormat ,OEDate.androidDisplayDayFormat));
                    startDate.setEnabled(false);
                }
                if(expenseRow.hasField("amount")){
                    totalCost.setText("Rs. "+expenseRow.getString("amount"));
                    totalCost.setEnabled(false);
                }
                if(expenseRow.hasField("note")){
                    comments.setText(expenseRow.getString("note"));
                    comments.setEnabled(false);
                }
            }
        }
        // In details mode the placeholder is added only while the state is new, so only then can
        // images be added. Images linked by expense_id are appended after it. A failed gallery
        // query is printed and leaves only the placeholder, if there is one.
        if(detailsMode){
            if(expenseRow.getString("state").equalsIgnoreCase("new")){
                OEDataRow row = new OEDataRow();
                imagePaths.add(row);
            }
            try {
                // The query text is built by joining expenseID, an int parsed from the bundle.
                List<OEDataRow> expenseImages = new ExpenseGalleryDB(mContext).selectRaw("expense_id = "+expenseID);
                for (OEDataRow row : expenseImages){
                    imagePaths.add(row);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }else {
            // A new entry starts with the placeholder alone.
            OEDataRow row = new OEDataRow();
            imagePaths.add(row);
        }

            // The adapter receives detailsMode and the saved state, or 'new expense' when there is
            // no saved row or it lacks a state.
            if (imagePaths.size() > 0) {
                String expenseState = "new expense";
                if(expenseRow != null ){
                    if(expenseRow.hasField("state")){
                        expenseState = expenseRow.getString("state");
                }}
                galleryAdapter = new ExpenseGalleryAdapter(mContext, imagePaths, detailsMode, expenseState);
                billsGridView.setAdapter(galleryAdapter);
                setGridViewHeightBasedOnChildren(billsGridView, 4);
            } else {
                // Reached only for a saved expense that is not new and has no stored images; the
                // grid and its caption are hidden.
                billsGridView.setVisibility(View.GONE);
                billImageTxt.setVisibility(View.GONE);
            }
        }


    /**
     * Returns null; the fragment creates its own database objects, such as SaleExpenseDB and
     * ExpenseGalleryDB, each time it needs one.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    /**
     * Title shown for this fragment.
     */
    @Override
    protected String setFragmentTitle() {
        return "Expense";
    }

    /**
     * This fragment contributes no drawer menu entries.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    /**
     * Shows a popup asking for comments, followed by a confirmation dialog. On Yes with non-blank
     * comments it sets app1_state to rejected, state to processing, app_amount to '0' and note to
     * the comments, then updates expenseID and reopens ExpenseManagementHome with the bundle plus
     * userid. Blank comments only show a toast and leave the popup open. The close icon and the
     * dismiss listener both reset the dimmed foreground.
     */
    private void showRejectServicePopup(final Bundle bundle){
        View popupView = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.reject_expense_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Button closeCallButon = (Button)popupView.findViewById(R.id.closeTicket);
        ImageView closePopUp = (ImageView) popupView.findViewById(R.id.closePopUp);
        final EditText serviceEngineerComments = (EditText) popupView.findViewById(R.id.serviceEngineerComments);

        closeCallButon.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                ShowAlertDialog(mContext, "Are you sure?", "Do you want to reject the expense request?", "Yes"
                        , new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                                try {
                                    // trim() makes a comment of only spaces count as empty.
                                    if (serviceEngineerComments.getText().toString().trim().length() > 0) {
                                        OEValues expenseVals = new OEValues();
                                        expenseVals.put("app1_state", "rejected");
                                        expenseVals.put("state", "processing");
                                        expenseVals.put("app_amount", "0");
                                        expenseVals.put("note", serviceEngineerComments.getText().toString());
                                        new SaleExpenseDB(mContext).update(expenseVals, expenseID);
                                        Toast.makeText(mContext, "Expense is Rejected!", Toast.LENGTH_SHORT).show();
                                        scope.main().getSupportFragmentManager().popBackStack();
                                        bundle.putInt("userid", userID);
                                        new AppScope(mContext).main().startDetailFragment(new ExpenseManagementHome(), bundle);

                                        // The popup closes after the screen switch; its dismiss
                                        // listener also resets the alpha.
                                        popupWindow.dismiss();
                                        new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);

                                    } else {
                                        Toast.makeText(mContext, "Comments are mandatory.", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }, "No", new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                // No dismisses the dialog and, when the back stack is not empty,
                                // calls setOnBackPressed(null, null) on the main activity; the
                                // comment popup stays open.
                                sweetAlertDialog.dismissWithAnimation();
                                if (scope.main().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                                    scope.main().setOnBackPressed(null, null);
                                }
                            }
                        });
            }
        });
        closePopUp.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
        popupWindow.setFocusable(true);
        // Dims the main frame while the popup is shown; each close path resets the alpha to 0.
        scope.main().mainframe.getForeground().setAlpha(220);

        scope.main().mDrawerLayout.post(new Runnable() {
            @Override public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);

            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
            }
        });
    }



}
