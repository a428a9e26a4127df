package com.renroza.salesdiary.vansale;

import android.content.Context;
import android.location.Location;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.tracking.AddressSD;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.expensetracker.SaleExpenseDB;
import com.renroza.salesdiary.homepage.ServerStatusCheck;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.stocks.StockChangeRequestDB;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.google.android.gms.maps.model.LatLng;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * End-of-day screen for a van sale session. It raises stock disputes, picks a beat for allowances,
 * records expenses and checks whether EOD may be marked.
 */
public class VanSaleEOD extends BaseFragment {
    Context context;
    List<OEDataRow> products_list;
    private Integer supplier_territory_id;
    OEDataRow vansaleRow;
    private int userid;
    private String user1ID, user2ID;
    private int selectedProductID;
    private String selectedProductName;
    private int selectedReasonID;
    private String selectedReasonName;
    private OEDataRow selectedProductRowDispute;
    int supplier_id;
    List<OEDataRow> beatActivityType;
    double daValue, taValue, saValue;
    String serverStartTime,endTime;
    String serverEndTime,expPolicyID,startTime;
    private int daExpID,stayExpID,taExpID;
    boolean feature_eod_type;



    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new TerritoryProductDB(context);
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        return "EOD Summary";
    }

    /**
     * Popup for raising a closing-stock dispute. It creates a draft change request against the
     * supplier and starts a sync.
     */
    private void showStockDisputePopup()
    {
        // Reset so a selection from an earlier popup does not carry into this one.
        selectedProductID = 0;
        selectedReasonID = 0;
        selectedProductName = "";
        selectedReasonName = "";
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popUpView = inflater.inflate(R.layout.stock_dispute_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popUpView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        ImageView btnClose = (ImageView) popUpView.findViewById(R.id.closePopUp);
        final TextView disputeQty = (TextView) popUpView.findViewById(R.id.disputeQty);
        Button btnSubmit = (Button) popUpView.findViewById(R.id.submitStockDispute);
        final EditText correctQty = (EditText) popUpView.findViewById(R.id.correctQty);
        final EditText comments = (EditText) popUpView.findViewById(R.id.comments);
        final ModifiedSearchableSpinner productSpinner = (ModifiedSearchableSpinner) popUpView.findViewById(R.id.product_spinner);
        final ModifiedSearchableSpinner reasonSpinner = (ModifiedSearchableSpinner) popUpView.findViewById(R.id.reason_spinner);
        List<SpinnerObject> spn_obj_products = new ArrayList<>();
        List<SpinnerObject> spn_obj_reasons = new ArrayList<>();
        for (OEDataRow row : products_list) {
            if (!row.hasField("product_id") || !row.hasField("product_name")) continue;
            spn_obj_products.add(new SpinnerObject(row.getInt("product_id"), row.getString("product_name")));

        }
        // The defaults follow the first product, so submit works without touching the spinner.
        // products_list must be non-empty, or get(0) throws.
        selectedProductRowDispute = products_list.get(0);
        disputeQty.setText(products_list.get(0).getString("closing"));
        selectedProductID = products_list.get(0).getInt("product_id");
        selectedProductName = products_list.get(0).getString("product_name");
        productSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                selectedProductID = products_list.get(position).getInt("product_id");
                selectedProductName = products_list.get(position).getString("product_name");
                disputeQty.setText(products_list.get(position).getString("closing"));
                selectedProductRowDispute = products_list.get(position);

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        try {

            beatActivityType = new BeatActivityTypeDB(mContext).selectRaw("action_type IN ('Stock Deviation')");

            for (OEDataRow row : beatActivityType) {
                if (!row.hasField("id") || !row.hasField("name")) continue;
                spn_obj_reasons.add(new SpinnerObject(row.getInt("id"), row.getString("name")));

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        ArrayAdapter<SpinnerObject> adapterProduct = new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, spn_obj_products);
        productSpinner.setAdapter(adapterProduct);

        // With no Stock Deviation reasons, the spinner is hidden and selectedReasonID stays 0 from
        // the reset above.
        if (spn_obj_reasons.size() > 0) {
            ArrayAdapter<SpinnerObject> adapterReason = new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, spn_obj_reasons);
            reasonSpinner.setAdapter(adapterReason);
            selectedReasonName = beatActivityType.get(0).getString("name");
            selectedReasonID = beatActivityType.get(0).getInt("id");
        } else {
            reasonSpinner.setVisibility(View.GONE);
        }
        reasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                selectedReasonName = beatActivityType.get(position).getString("name");
                selectedReasonID = beatActivityType.get(position).getInt("id");

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        btnClose.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    OEValues vals = new OEValues();
                    List<Object> territoryIds=new ResTerritoryDB(context).getMyTerritoryIDs();
                    vals.put("product_id", selectedProductID);
                    vals.put("val1", selectedProductRowDispute.getInt("closing"));
                    vals.put("val2", correctQty.getText().toString());
                    // Deviation is the entered quantity minus the recorded closing stock. For
                    // example, closing 10 and entered 7 gives "-3". parseInt throws on empty or
                    // non-numeric input before create() runs, so no row is stored and the failure
                    // toast is shown.
                    vals.put("deviation", "" + (Integer.parseInt(correctQty.getText().toString()) - selectedProductRowDispute.getInt("closing")));
                    vals.put("req_date", OEDate.getDate());
                    vals.put("status", "draft");
                    vals.put("origin", "closing");
                    vals.put("type","closing");
                    vals.put("reason_id",selectedReasonID);
                    vals.put("comments",comments.getText().toString());
                    vals.put("customer_id",OEUser.current(mContext).getPartnerId());
                    // The first territory is used. get(0) throws when the user has none, which
                    // ends in the failure toast.
                    vals.put("cust_territory_id",territoryIds.get(0).toString());
                    vals.put("supplier_id",supplier_id);
                    vals.put("supp_territory_id",supplier_territory_id);
                    // The row is stored locally before the background sync is started.
                    new StockChangeRequestDB(mContext).create(vals);
                    BaseFragment.PerformAsyncTask(mContext, "Syncing dispute", new Callable<String>() {

                        @Override
                        public String call() throws Exception {

                            StockChangeRequestDB.PerformSyncData(mContext);
                            return null;
                        }
                    });
                    Toast.makeText(mContext,"Raised Stock Dispute.",Toast.LENGTH_SHORT).show();
                    popupWindow.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(mContext,"Failed to raise stock Dispute.",Toast.LENGTH_SHORT).show();
                    popupWindow.dismiss();
                }

            }
        });
        popupWindow.setFocusable(true);
        // Alpha 220 dims the main frame behind the popup. It is reset to 0 on close and in the
        // dismiss listener.
        scope.main().mainframe.getForeground().setAlpha(220);

        // Showing is posted to the drawer layout's queue so that showAtLocation runs once that
        // view is ready to anchor a window.
        scope.main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });

        // Every dismissal, including the submit and failure paths, clears the dimming.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
            }
        });
    }

    /**
     * The amount comes from taValue, which is set by the beat picker. Approval starts as pending
     * for both approvers.
     */
    private boolean makeTravelExpenseEntry() throws Exception
    {
        OEValues vals = new OEValues();
        double lat = 0, lng = 0;
        String area = "",zone="";
        // Without a location, lat/long stay 0 and area/zone stay empty in the stored expense.
        Location myLocation = MainActivity.getLocationTracker().getBestLocation();
        if (myLocation != null) {
            AddressSD addressSD = LocationTracker.fetchAddressUsingGoogleMap(myLocation.getLatitude(), myLocation.getLongitude());
            lat = myLocation.getLatitude();
            lng = myLocation.getLongitude();
            if (addressSD != null) {
                area = addressSD.area;
                zone = addressSD.zone;
            }
        }
        vals.put("name", "Daily Travel Expense");
        vals.put("submitted_date", OEDate.getDate());
        vals.put("expense_date", OEDate.getDate());
        vals.put("amount",taValue);
        vals.put("salesman_id", userid);
        vals.put("team_id", OEUser.current(mContext).getDefaultTeam());
        vals.put("expense_line_id", taExpID);
        vals.put("expense_policy_id", expPolicyID);
        vals.put("travel_type", "others");
        vals.put("exp_type","");
        vals.put("lat",lat);
        vals.put("long",lng);
        vals.put("area",area);
        vals.put("zone",zone);
        // Start and end are recorded at the same point, and distance is stored as "0".
        vals.put("end_lat",lat);
        vals.put("end_long",lng);
        vals.put("end_area",area);
        vals.put("end_zone",zone);
        vals.put("state", "new");
        vals.put("note", "Travel Allowance");
        vals.put("distance", "0");
        vals.put("app1_id",user1ID);
        vals.put("app2_id",user2ID);
        vals.put("app1_state",  "pending");
        vals.put("app2_state",  "pending");
        new SaleExpenseDB(mContext).create(vals);
        return true;
    }

    /**
     * The amount comes from saValue. start, expense and end dates are all today.
     */
    private boolean makeStayExpenseEntry() throws Exception
    {
        OEValues vals = new OEValues();
        double lat = 0, lng = 0;
        String area = "",zone="";
        Location myLocation = MainActivity.getLocationTracker().getBestLocation();
        if (myLocation != null) {
            AddressSD addressSD = LocationTracker.fetchAddressUsingGoogleMap(myLocation.getLatitude(), myLocation.getLongitude());
            lat = myLocation.getLatitude();
            lng = myLocation.getLongitude();
            if (addressSD != null) {
                area = addressSD.area;
                zone = addressSD.zone;
            }
        }

        vals.put("name", "Stay Allowance");
        vals.put("submitted_date", OEDate.getDate());
        vals.put("expense_date", OEDate.getDate());
        vals.put("end_date",OEDate.getDate());
        vals.put("amount",saValue);
        vals.put("salesman_id", userid);
        vals.put("team_id", OEUser.current(mContext).getDefaultTeam());
        vals.put("expense_line_id", stayExpID);
        vals.put("expense_policy_id", expPolicyID);
        vals.put("stay_type","Comapany Stay");
        vals.put("exp_type","");
        vals.put("lat",lat);
        vals.put("long",lng);
        vals.put("area",area);
        vals.put("zone",zone);
        vals.put("state", "new");
        vals.put("note", "Daily Stay Allowance");
        vals.put("stay_name","");
        vals.put("app1_id",user1ID);
        vals.put("app2_id",user2ID);
        vals.put("app1_state",  "pending");
        vals.put("app2_state",  "pending");
        new SaleExpenseDB(mContext).create(vals);
        return true;
    }

    /**
     * The daily allowance carries no location fields, unlike the travel and stay entries.
     */
    private boolean makeDAExpenseEntry() throws Exception
    {
        OEValues vals = new OEValues();

        vals.put("name", "Daily Expense Allowance");
        vals.put("submitted_date", OEDate.getDate());
        vals.put("expense_date", OEDate.getDate());
        vals.put("amount",daValue);
        vals.put("salesman_id", userid);
        vals.put("team_id", OEUser.current(mContext).getDefaultTeam());
        vals.put("expense_line_id", daExpID);
        vals.put("expense_policy_id", expPolicyID);
        vals.put("da_type","Beat");
        vals.put("exp_type","");
        vals.put("state", "new");
        vals.put("note", "Daily Allowance");
        vals.put("app1_id",user1ID);
        vals.put("app2_id",user2ID);
        vals.put("app1_state",  "pending");
        vals.put("app2_state",  "pending");
        new SaleExpenseDB(mContext).create(vals);
        return true;
    }
    /**
     * Lists the given beats and lets one be picked, which sets taValue, daValue and saValue.
     * Confirm then runs the EOD checks.
     */
    private void showBeatPickerPopup(final List<OEDataRow> beatList) {

        List<SpinnerObject> spnBeatplan= new ArrayList<>();
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        OEDataRow selectedBeat=new OEDataRow();
         View view = inflater.inflate(R.layout.eod_beat_selection_popup,
                                null);
        final Spinner spnBeats =(Spinner)view.findViewById(R.id.spn_beatplan);
        final PopupWindow popupWindow = new PopupWindow(
                view,

                WindowManager.LayoutParams.WRAP_CONTENT,

                WindowManager.LayoutParams.WRAP_CONTENT);
        try {
            for (OEDataRow row : beatList) {
                String date="";
                if(row.hasField("beat_plan_id"))
                {
                    // The spinner label is the beat plan's name, or empty when the row has no
                    // beat_plan_id. An exception stops the loop, so only the rows added before it
                    // are listed.
                    date=row.getM2ORecord("beat_plan_id").browse().getString("name");
                }
                spnBeatplan.add(new SpinnerObject(row.getInt("id"),date));
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        ArrayAdapter<SpinnerObject> adapter = new ArrayAdapter<SpinnerObject>(context, R.layout.spinner_item_newui, spnBeatplan);
        spnBeats.setAdapter(adapter);

        Button btnConfirm=(Button)view.findViewById(R.id.confirm);

        spnBeats.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View arg1,
                                       int posInt, long arg3)
            {
                OEDataRow selectedBeat1 = beatList.get(posInt);
                // ta, da and sa are only overwritten when the selected beat has that field. A
                // missing field keeps the value from an earlier selection.
                if(selectedBeat1.hasField("ta")){
                    taValue=selectedBeat1.getDouble("ta");
                }
                if(selectedBeat1.hasField("da")){
                    daValue=selectedBeat1.getDouble("da");
                }
                if(selectedBeat1.hasField("sa")){
                    saValue=selectedBeat1.getDouble("sa");
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {

            }
        });
        btnConfirm.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
               // eodClick runs with the allowance values from the beat last selected in the
               // spinner.
               eodClick();
                popupWindow.dismiss();
            }
        });
        Button btnCancel=(Button)view.findViewById(R.id.btn_add_distributor_to_report_cancel);
        btnCancel.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view){
                popupWindow.dismiss();
            }
        });
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
            }
        });
        // The same main activity is used to dim the frame and to anchor the popup.
        final MainActivity main=new AppScope(context).main();
        main.mainframe.getForeground().setAlpha(220);

        main.mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(main.mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });


    }

    /**
     * Works out the three EOD conditions and passes them to the mark-EOD popup. It does not block
     * on its own.
     */
    private void checkBeforeEOD()
    {
        try
        {
            // Only activities from this salesman between serverStartTime and serverEndTime, both
            // ends inclusive, are counted. Both sides are "yyyy-MM-dd HH:mm:ss" strings, which
            // sort in time order when compared as text. Share, CRUD, manager, EOD and attendance
            // types are not counted as work.
            List<OEDataRow> beat_orders = new BeatOrdersDB(mContext).selectRaw("salesman_id =" + (userid) + " and strftime('%Y-%m-%d %H:%M:%S',device_time)  >= \'" + serverStartTime + "\' and strftime('%Y-%m-%d %H:%M:%S',device_time)  <= \'" + serverEndTime + "\' and type_id not in ( select id from beat_activity_type where action_type in ('Share','CRUD','Manager','Mark EOD', 'Attendance', 'Manager Attendance') )");
            boolean check_activity = ModulesConfig.IsInstalled("feature_eod_restrict_activity", context);
            // When the activity restriction is not installed, this passes without any activity.
            // Otherwise at least one counted activity is needed.
            boolean check = !check_activity || beat_orders.size() != 0;
            List<OEDataRow> application_setqng = new ApplicationDB(context).select();
            // min_ince starts true, so it only blocks when a min_eod_time is configured.
            // min_minute starts false and is set true in the else branch when no
            // minutes_before_eod is set.
            boolean min_ince=true,min_minute = false;

            if( application_setqng.size()>0 && application_setqng.get(0).hasField("min_eod_time") && !application_setqng.get(0).getString("min_eod_time").equalsIgnoreCase("")) {
                // Equal start and end times are treated as no working time, so EOD is blocked.
                if (!startTime.equalsIgnoreCase(endTime)) {
                    // endTime.substring(11, 16) takes the HH:mm part of a "yyyy-MM-dd HH:mm:ss"
                    // value (characters 11 to 15), so endTime must be at least 16 characters long.
                    // When compareTime returns true, EOD is blocked and the configured minimum
                    // time is shown.
                    if (OEDate.compareTime(endTime.substring(11, 16), application_setqng.get(0).getString("min_eod_time"))) {
                        min_ince = false;
                        Toast.makeText(context, "Marking EOD Time is " + application_setqng.get(0).getString("min_eod_time"), Toast.LENGTH_SHORT).show();
                    } else if (beat_orders.size() != 0) {
                        min_ince = true;
                    } else {
                        min_ince = false;
                    }
                } else {
                    min_ince = false;
                }
            }
            if(application_setqng.size()>0 && application_setqng.get(0).hasField("minutes_before_eod")
                    && application_setqng.get(0).getInt("minutes_before_eod") > 0) {
                if (!startTime.equalsIgnoreCase(endTime)) {
                    // The time between startTime and endTime must reach the configured minutes,
                    // and there must be at least one counted activity. For example, with 480
                    // required and 300 elapsed, EOD is blocked.
                    if (OEDate.getIntervalInMinutes(startTime, endTime) < application_setqng.get(0).getInt("minutes_before_eod")) {
                        Toast.makeText(context, "Working Minutes for a day is " + (application_setqng.get(0).getString("minutes_before_eod")), Toast.LENGTH_SHORT).show();
                    } else if (beat_orders.size() != 0) {
                        min_minute = true;
                    }
                }
            } else {
                min_minute = true;
            }
            boolean feature_eod_type=this.feature_eod_type;
            showMarkEodPopup(getActivity(), check, min_ince, min_minute, feature_eod_type);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void eodClick() {
        try {
            // The device date check is skipped when date change is allowed. Otherwise the device
            // time must be confirmed correct.
            if(ModulesConfig.IsInstalled("feature_allow_date_change",mContext) || ServerStatusCheck.checkDateTimeIsCorrect(mContext)) {
                // Only the owner of a started or draft session reaches the EOD checks. A completed
                // session goes to approval only when feature_approve_eod is installed. Any other
                // state does nothing.
                if ((vansaleRow.getString("state").equalsIgnoreCase("started") || vansaleRow.getString("state").equalsIgnoreCase("draft")) && OEUser.current(context).getUserId().intValue() == vansaleRow.getM2ORecord("user_id").getID()) {
                    checkBeforeEOD();
                } else if (vansaleRow.getString("state").equalsIgnoreCase("complete") && ModulesConfig.IsInstalled("feature_approve_eod", context)) {
                    showApproveEodPopup(getActivity());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the route length over the day's activities, either as a chain of straight lines or
     * from the map service with waypoints.
     */
    private double getDistanceWithWayPoints() throws Exception
    {
        List<OEDataRow> beatList = new BeatOrdersDB(context).selectRaw("salesman_id = "+ OEUser.current(context).getUserId()+" and strftime('%Y-%m-%d %H:%M:%S',device_time)  >= \'" + serverStartTime + "\' and strftime('%Y-%m-%d %H:%M:%S',device_time)  <= \'" + serverEndTime + "\'  and type_id not in ( select id from beat_activity_type where action_type in ('Share'))"," ORDER BY device_time asc");
        // At least one activity is required, since get(0) throws on an empty list. With a single
        // row, the start and end are the same point.
        OEDataRow startLatLng=beatList.get(0);
        OEDataRow endLatLng=beatList.get(beatList.size()-1);
        JSONArray waypoints=new JSONArray();

        // The first and last activities are the start and end points, so only the rows between
        // them become waypoints. Five activities give three waypoints.
        for(int i=1;i<beatList.size()-1;i++)
        {
            JSONObject wayPointObj=new JSONObject();
            wayPointObj.put("lat",beatList.get(i).getDouble("latitude"));
            wayPointObj.put("long",beatList.get(i).getDouble("longitude"));
            waypoints.put(wayPointObj);
        }
        LatLng sLatLng=new LatLng(startLatLng.getDouble("latitude"),startLatLng.getDouble("longitude"));
        LatLng eLatLng=new LatLng(endLatLng.getDouble("latitude"),endLatLng.getDouble("longitude"));
        double distance=0;
        // Without a map key, sum straight-line distances through the waypoints
        if(MainActivity.MAP_KEY.equalsIgnoreCase(""))
        {
            if(waypoints.length()<1)
            {
                LocationTracker.distance_between(sLatLng, eLatLng);
            }
            double distanceForWayPoints = 0;
            // The straight-line path runs start → each waypoint in time order → end. Three
            // waypoints therefore sum four legs, because sLatLng moves forward after each one.
            for (int i = 0; i < waypoints.length(); i++) {
                distanceForWayPoints += LocationTracker.distance_between(sLatLng, new LatLng(waypoints.getJSONObject(i).getDouble("lat"), waypoints.getJSONObject(i).getDouble("long")));
                sLatLng = new LatLng(waypoints.getJSONObject(i).getDouble("lat"), waypoints.getJSONObject(i).getDouble("long"));
            }
            distanceForWayPoints += LocationTracker.distance_between(sLatLng, eLatLng);
            distance = distanceForWayPoints;
        }
        else {
            // parseDouble throws if the returned distance is not numeric, and the exception goes
            // to the caller.
            distance = Double.parseDouble(LocationTracker.fetchDistanceUsingGoogleMap(sLatLng,eLatLng,waypoints));
        }
        return distance;
    }
}
