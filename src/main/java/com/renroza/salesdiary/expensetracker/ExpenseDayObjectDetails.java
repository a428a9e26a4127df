/*
 * Screen for one day's expenses. It shows the chosen date and lets the user pick a journey-plan
 * schedule, a travel type and a class. New expense lines are collected in memory and listed
 * together with lines already stored for the day's expense master. Picking a schedule or closing
 * the category picker reruns LoadData, which rebuilds the header and list from the database plus
 * the pending lines. Submitting validates every pending line, finds or creates the master for the
 * date and user, and stores the lines and their bill images through createExpenseLines; it then
 * starts a background sync and closes the screen. The selection fields are shared state: the
 * spinner listeners and LoadData write them, and the picker and the submit handler read them.
 */
package com.renroza.salesdiary.expensetracker;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.LocationPicker;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatplan.BeatTravelTypeDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.util.MathHelper;
import com.google.android.gms.maps.model.LatLng;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Implements LocationPicker.LocationPickerListener only to pass picked coordinates on to the list
 * adapter, as done in onLocationSelected.
 */
@SuppressWarnings("ALL")
public class ExpenseDayObjectDetails extends BaseFragment implements LocationPicker.LocationPickerListener {
    View mView;
    /**
     * Taken from the "selected_date" argument. The code reads its first ten characters, or its
     * first space-separated token, as a yyyy-MM-dd day, so the string must start in that form.
     */
    String selectedDate;
    TextView dayText, monthYearText, dayOfWeekText,totalExpenseToBeRaised, totalMasterClaim;
    double totalExpenseValue = 0;
    RelativeLayout addExpenseLayout;
    ExpenseDayListAdapter expenseActivityAdapter;
    /**
     * dataRows holds the stored lines of the current master after each LoadData. addExpenseLines
     * holds lines the user added but has not saved yet, and these lack an "id" field. The same
     * list instance is handed to the category picker and read back by LoadData and the submit
     * handler.
     */
    List<OEDataRow> dataRows, addExpenseLines = new ArrayList<>();
    /**
     * Fragment arguments. Besides selected_date, "userid" filters the day's schedules and
     * "master_id" picks the expense master that LoadData shows.
     */
    Bundle bundle;
    Button submitExpenses;
    /**
     * Id of the master that new lines are attached to. It stays 0 until the submit handler finds
     * or creates the master for the date, and that must happen before createExpenseLines runs.
     */
    long expense_master_id = 0;
    Spinner beat_spinner,beat_type_spinner,class_spinner;
    /**
     * Bottom card that LoadData shows only while at least one listed line has no id.
     */
    CardView bottomCard;
    /**
     * Read-only labels that replace the spinners once a schedule or an existing master fixes the
     * selection.
     */
    TextView travelTypeSelected,classSelectedTV,beatSelected;
    RelativeLayout daExpenses,taExpenses,saExpenses;
    LinearLayout beatExpenses,beatSelectionParentLayout;
    TextView daValue,taValue,saValue;
    /**
     * Shown, together with beatExpenses, only when a beat allowance is positive and the
     * auto-expense module is installed.
     */
    RelativeLayout beatAllowanceInfo;
    /**
     * selectedBeatScheduleID is the chosen schedule row, 0 for the no-plan entry, and
     * selectedBeatID is the beat plan behind it. selectedtravelTypeID is the chosen travel type.
     * The spinner listeners and LoadData overwrite all three.
     */
    int selectedBeatID =0, selectedBeatScheduleID = 0,selectedtravelTypeID=0;
    /**
     * Class letter as shown in the class spinner, such as "A". It is stored lower-cased on a new
     * master.
     */
    String classSelected = "";
    /**
     * Index 0 is always a synthetic "Expense without Journey plan" row with id 0, followed by the
     * day's active schedules. Beat spinner position i is read as row i of this list.
     */
    List<OEDataRow> mBeatList = new ArrayList<>();
    RecyclerView expenseItemsRV;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // Built from mContext; the context parameter is not used.
        return new BeatScheduleDB(mContext);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // All views are looked up once here. LoadData and the listeners later change only their
        // text and visibility.
        mView = inflater.inflate(R.layout.expense_day_details, container, false);

        addExpenseLayout = (RelativeLayout) mView.findViewById(R.id.addExpenseLayout);
        dayText = (TextView) mView.findViewById(R.id.dayText);
        monthYearText = (TextView) mView.findViewById(R.id.monthYearText);
        dayOfWeekText = (TextView) mView.findViewById(R.id.dayOfWeekText);
        submitExpenses = (Button) mView.findViewById(R.id.submitExpenses);
        beat_spinner = (Spinner) mView.findViewById(R.id.beat_spinner);
        beat_type_spinner = (Spinner) mView.findViewById(R.id.beat_type_spinner);
        class_spinner = (Spinner) mView.findViewById(R.id.class_spinner);
        totalExpenseToBeRaised = (TextView) mView.findViewById(R.id.totalExpenseToBeRaised);
        totalMasterClaim = (TextView) mView.findViewById(R.id.totalMasterClaim);
        beatSelectionParentLayout = (LinearLayout) mView.findViewById(R.id.beatSelectionParentLayout);
        bottomCard = (CardView) mView.findViewById(R.id.bottomCard);
        travelTypeSelected = (TextView) mView.findViewById(R.id.travelTypeSelected);
        classSelectedTV = (TextView) mView.findViewById(R.id.classSelected);
        beatSelected = (TextView) mView.findViewById(R.id.beatSelected);
        daExpenses = (RelativeLayout) mView.findViewById(R.id.daExpenses);
        taExpenses = (RelativeLayout) mView.findViewById(R.id.taExpenses);
        saExpenses = (RelativeLayout) mView.findViewById(R.id.saExpenses);
        beatExpenses = (LinearLayout) mView.findViewById(R.id.beatExpenses);
        beatAllowanceInfo = (RelativeLayout) mView.findViewById(R.id.beatAllowanceInfo);
        daValue = (TextView) mView.findViewById(R.id.daValue);
        taValue = (TextView) mView.findViewById(R.id.taValue);
        saValue = (TextView) mView.findViewById(R.id.saValue);
        expenseItemsRV = (RecyclerView) mView.findViewById(R.id.expenseItemsRV);
        bundle = getArguments();
        try {
            // The day is the part before the first space, parsed as yyyy-MM-dd and reformatted as
            // "dd MMM yyyy EEEE". That gives four space-separated tokens: day number, month
            // abbreviation, year and weekday name. Token 0 fills dayText, tokens 1 and 2 fill
            // monthYearText, and token 3 fills dayOfWeekText.
            selectedDate = bundle.getString("selected_date");
            SimpleDateFormat inputFormatter = new SimpleDateFormat("yyyy-MM-dd");
            Date date = inputFormatter.parse(selectedDate.split(" ")[0]);
            // Locale.ENGLISH keeps month and weekday names in English whatever the device locale,
            // so the output keeps the four-token shape the splits below rely on.
            SimpleDateFormat outPutFormatter = new SimpleDateFormat("dd MMM yyyy EEEE", Locale.ENGLISH);
            String outPutDate = outPutFormatter.format(date);
            dayText.setText(outPutDate.split(" ")[0]);
            monthYearText.setText(outPutDate.split(" ")[1] + " " + outPutDate.split(" ")[2]);
            dayOfWeekText.setText(outPutDate.split(" ")[3]);

        } catch (Exception e) {
            // A missing argument or a date that fails to parse is only logged, and this block
            // leaves the three date labels unset.
            e.printStackTrace();
        }

        addExpenseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker gets the date, travel type and class as they stand at the moment of
                // the click. These are passed as values, so later spinner changes do not reach a
                // picker that is already open.
                ExpenseCategoryPicker menuObject = ExpenseCategoryPicker.getInstance(mContext, selectedDate,selectedtravelTypeID,classSelected);
                // When the picker is dismissed, LoadData reruns so the list reflects whatever
                // addExpenseLines now holds.
                menuObject.setCartDismissAction(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        LoadData();
                        return null;
                    }
                });
                try {
                    // addExpenseLines is passed by reference, so rows added to it are seen later
                    // by LoadData and by the submit handler.
                    menuObject.show(mContext, bundle,addExpenseLines,selectedtravelTypeID,classSelected,selectedDate);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        submitExpenses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Pending lines are checked in order and checking stops at the first failure.
                    // Each check sets message and breaks, so each submit reports one error, and an
                    // empty message means every line passed.
                    if (addExpenseLines.size() > 0) {
                        String message = "";
                        for (OEDataRow adderLinte : addExpenseLines) {

                            // The field must be present and true. Any such line has its amount
                            // replaced by suggested_amount before any check runs, and the replaced
                            // amount is what gets validated and saved.
                            if(adderLinte.hasField("use_suggested_distance") && adderLinte.getBoolean("use_suggested_distance")){
                                adderLinte.put("amount", adderLinte.getDouble("suggested_amount"));
                            }
                            // getDouble is compared with equals(0.0), so a zero amount is
                            // rejected. Example: a line named Fuel with amount 0 stops the loop
                            // with "Fuel Amount cannot be empty."
                            if (adderLinte.getDouble("amount").equals(0.0)) {
                                message = adderLinte.getString("name") + " Amount cannot be empty.";
                                break;
                            }
                            // Per-km travel lines and stay lines are not limited by the plain maximum claim amount
                            if (!(adderLinte.getString("exp_type").equalsIgnoreCase("travel") && adderLinte.hasField("perkm") && adderLinte.getDouble("perkm") > 0)
                                    && !adderLinte.getString("exp_type").equalsIgnoreCase("stay")
                                    && adderLinte.hasField("max_claim_amount") && adderLinte.getDouble("max_claim_amount") > 0 && adderLinte.getDouble("amount") > adderLinte.getDouble("max_claim_amount")) {
                                // Example: a line of another type with max_claim_amount 500 and
                                // amount 650 fails here. A travel line with perkm 8, or any stay
                                // line, skips this check. A missing max_claim_amount, or one of 0,
                                // means no limit applies.
                                message = adderLinte.getString("name") + " Amount cannot be more than Maximum claim amount (" + MainActivity.currency_symbol + adderLinte.getDouble("max_claim_amount") + ").";
                                break;
                            }
                            // Stay lines need both expense_date and end_date and are capped per
                            // day instead. The limit is max_claim_amount times the day count from
                            // OEDate.getDiffernceDays. Example: with a count of 3 and
                            // max_claim_amount 1000, an amount of 3200 fails and 3000 passes.
                            if (adderLinte.getString("exp_type").equalsIgnoreCase("stay")) {
                                if (!adderLinte.hasField("expense_date")) {
                                    message = adderLinte.getString("name") + " - "  + "Start Date cant be empty.";
                                    break;
                                } else {
                                    long startDate =OEDate.convertToDate( adderLinte.getString("expense_date")).getTime();
                                    if (!adderLinte.hasField("end_date")) {
                                        message = adderLinte.getString("name") + " - "  + "End Date cant be empty.";
                                        break;
                                    } else {
                                        long endDate =OEDate.convertToDate( adderLinte.getString("end_date")).getTime();
                                        // The order check runs only when both parsed times are
                                        // positive; equal start and end dates pass.
                                        if (startDate > 0 && endDate > 0 && startDate > endDate) {
                                            message = adderLinte.getString("name") + " - "  + "End date cant be before state date.";
                                            break;
                                        } else {
                                            if (adderLinte.hasField("max_claim_amount") && adderLinte.getDouble("max_claim_amount") > 0) {
                                                double differnceDays = OEDate.getDiffernceDays(adderLinte.getString("expense_date"), adderLinte.getString("end_date"));
                                                if (adderLinte.getDouble("amount") > (adderLinte.getDouble("max_claim_amount") * differnceDays)) {
                                                    message = adderLinte.getString("name") + " Amount cannot be more than Maximum claim amount (" + MainActivity.currency_symbol + (adderLinte.getDouble("max_claim_amount") * differnceDays) + ").";
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // When bill_mandatory is true, image_paths must exist and hold at
                            // least one row. The value is cast to ArrayList, so anything that is
                            // not an ArrayList throws and lands in the outer catch.
                            if (adderLinte.hasField("bill_mandatory") && adderLinte.getBoolean("bill_mandatory")) {

                                if (!adderLinte.hasField("image_paths")) {
                                    message = "Kindly Upload Bills for " + adderLinte.getString("name") + ".";
                                    break;
                                } else {
                                    if (( (ArrayList<OEDataRow>) adderLinte.get("image_paths")).size() == 0) {
                                        message = "Kindly Upload Bills for " + adderLinte.getString("name") + ".";
                                        break;
                                    }
                                }
                            }
                            // GST details are required only when has_gst is true and tax_type is
                            // strict_tax. In that case inv_tax_id, inv_date and inv_no must all be
                            // present and non-empty, and any missing or empty one fails the line.
                            if(adderLinte.hasField("has_gst") && adderLinte.getBoolean("has_gst") && adderLinte.hasField("tax_type")
                                    && adderLinte.getString("tax_type").equalsIgnoreCase("strict_tax") &&
                                    (!adderLinte.hasField("inv_tax_id") || adderLinte.getString("inv_tax_id").equalsIgnoreCase("")
                                            || !adderLinte.hasField("inv_date") || adderLinte.getString("inv_date").equalsIgnoreCase("")
                                            ||!adderLinte.hasField("inv_no") || adderLinte.getString("inv_no").equalsIgnoreCase(""))){
                                message = adderLinte.getString("name") + " GST Details cannot be empty.";
                                break;
                            }
                        }

                        // The master is looked up only after every line passes. The key is the
                        // first ten characters of selectedDate and the current user id, matched
                        // against expense_date as formatted by SQLite strftime to yyyy-MM-dd.
                        if (message.equalsIgnoreCase("")) {
                            List<OEDataRow> oeDataRowList = new ExpenseMasterDB(mContext).selectRaw("strftime('%Y-%m-%d',expense_date) ='" + selectedDate.substring(0,10) + "' and user_id = " + OEUser.current(mContext).getUserId());
                            if(oeDataRowList.size()==0){
                                // The beat id is read again from the chosen schedule because
                                // LoadData may have replaced selectedBeatID with the argument
                                // master's beat_id. The new master must carry the beat that
                                // belongs to the selected schedule.
                                if(selectedBeatScheduleID >0 ){
                                    OEDataRow scheduleObject = new BeatScheduleDB(mContext).select(selectedBeatScheduleID);
                                    selectedBeatID= scheduleObject.getM2ORecord("beat_plan_id").getID();
                                }else{
                                    selectedBeatID=0;
                                }
                                // On a new master both totals start at 0, and createExpenseLines
                                // later adds the saved amounts to total_claim. class_type is
                                // stored lower-case, so "A" becomes "a", and LoadData upper-cases
                                // it again for display.
                                OEValues values = new OEValues();
                                values.put("name", OEUser.current(mContext).getName()+"'s Expense for " + OEDate.getDisplayDay(selectedDate));
                                values.put("user_id", OEUser.current(mContext).getUserId());
                                values.put("schedule_id", selectedBeatScheduleID);
                                values.put("beat_id", selectedBeatID);
                                values.put("travel_type_id", selectedtravelTypeID);
                                values.put("class_type", classSelected.toLowerCase());
                                values.put("total_claim", 0);
                                values.put("total_approved", 0);
                                values.put("expense_date", selectedDate.substring(0,10));
                                values.put("state", "new");
                                values.put("code", "code");
                                expense_master_id = new ExpenseMasterDB(mContext).create(values);
                            }else{
                                // When masters already exist for that date and user, the first
                                // returned row is reused, so the new lines join the existing
                                // claim.
                                OEDataRow expenseMasterObject = oeDataRowList.get(0);
                                expense_master_id = expenseMasterObject.getInt("id");
                            }

                        }

                        if (message.equalsIgnoreCase("")) {
                            // Lines are written locally first. The task that follows runs
                            // SaleExpenseService.performSyncData, and any error from it is only
                            // logged. scope.main().onBackPressed() then leaves this screen.
                            createExpenseLines(addExpenseLines);
                            PerformBackGroundTask(mContext, "Syncing Expense", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    try {
                                        SaleExpenseService.performSyncData(mContext, false);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    return null;
                                }
                            });
                            scope.main().onBackPressed();
                        } else {
                            // On a failed check nothing is written: both the master lookup and
                            // line saving are skipped, and only the first failing line's message
                            // is shown.
                            ShowAlertDialog(mContext, "Can not raise Expense!!", message);
                        }
                    } else {
                        // Shown when there are no pending lines at all, before any check or
                        // database access.
                        Toast.makeText(mContext, "No new expenses to raise. Kindly add atleast one expense to submit.", Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e){
                    // Any exception during validation or saving is only logged, and the screen
                    // then stays open with its pending lines.
                    e.printStackTrace();
                }
            }
        });
        // Loads the active schedules for the selected day that have a beat plan, newest id first.
        // The salesman filter comes from the "userid" argument, while the submit handler uses the
        // logged-in user.
        List<OEDataRow> beatScheduleObjects = db(getActivity()).selectRaw("id>0 and beat_plan_id >0 and salesman_id=" + bundle.getInt("userid") + " and strftime('%Y-%m-%d',schedule_date) ='" + selectedDate.split(" ")[0]
                + "'" + " and schedule_active = 'true' order by schedule_active asc,id desc");
        // The synthetic no-plan row has id 0 and no beat_plan_id, so the loop below skips it; that
        // is why its spinner entry is added separately. Selecting it gives selectedBeatScheduleID
        // 0.
        OEDataRow defaultRow = new OEDataRow();
        defaultRow.put("id", 0);
        defaultRow.put("name", "Expense without Journey plan");
        mBeatList.add(defaultRow);
        mBeatList.addAll(beatScheduleObjects);
        List<SpinnerObject> beatListObject = new ArrayList<>();
        beatListObject.add(new SpinnerObject(0, "Expense without Journey plan"));

        // This check always passes because the default row was just added.
        if (mBeatList.size() > 0) {
            for (OEDataRow obj : mBeatList) {
                try {
                    if(obj.hasField("beat_plan_id")) {
                        // Each schedule entry shows the name of its beat plan but uses the
                        // schedule id as its spinner id. If the lookup fails, the error is logged
                        // and that schedule gets no entry.
                        OEDataRow beatObject = new BeatPlanDB(mContext).select(obj.getM2ORecord("beat_plan_id").getID());
                        beatListObject.add(new SpinnerObject(obj.getInt("id"), beatObject.getString("name")));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The initial selection is row 0, the no-plan entry, so the schedule id starts at 0.
            // The travel type is not changed here because that row has no travel_type_id.
            selectedBeatScheduleID= mBeatList.get(0).getInt("id");
            if(mBeatList.get(0).hasField("travel_type_id")) {
                selectedtravelTypeID = mBeatList.get(0).getM2ORecord("travel_type_id").getID();
            }
        }
        ArrayAdapter<SpinnerObject> beatArrayAdapter = new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item, beatListObject);
        beat_spinner.setAdapter(beatArrayAdapter);


        final List<SpinnerObject> beatTypeObject = new ArrayList<>();
        try {
            // Only active travel types are offered. The first one becomes the default
            // selectedtravelTypeID.
            List<OEDataRow> beatTravelTypeObjects = new BeatTravelTypeDB(mContext).selectRaw("active = 'true'");
            for (OEDataRow obj : beatTravelTypeObjects) {
                beatTypeObject.add(new SpinnerObject(obj.getInt("id"), obj.getString("name")));
            }
            ArrayAdapter<SpinnerObject> beatTypeArrayAdapter = new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item, beatTypeObject);
            beat_type_spinner.setAdapter(beatTypeArrayAdapter);
            if (beatTravelTypeObjects.size() > 0) {
                selectedtravelTypeID = (int) beatTypeObject.get(0).getId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The whole selection area is hidden when no active travel type exists.
        if (beatTypeObject.size() > 0) {
            beatSelectionParentLayout.setVisibility(View.VISIBLE);
        } else {
            beatSelectionParentLayout.setVisibility(View.GONE);
        }

        beat_type_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes beatTypeObject, the same list the adapter shows.
                selectedtravelTypeID = (int) beatTypeObject.get(i).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        final List<SpinnerObject> classObject = new ArrayList<>();
        // Fixed class options A to D. The letter from the chosen entry is what goes into
        // classSelected.
        classObject.add(new SpinnerObject(1, "A"));
        classObject.add(new SpinnerObject(2, "B"));
        classObject.add(new SpinnerObject(3, "C"));
        classObject.add(new SpinnerObject(4, "D"));
        ArrayAdapter<SpinnerObject> classArrayAdapter = new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item, classObject);
        class_spinner.setAdapter(classArrayAdapter);
        // Defaults to the first class before any selection event.
        classSelected = classObject.get(0).getValue();
        class_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                classSelected = classObject.get(i).getValue();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        beat_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Picking a schedule first resets the class to the first option. When a beat is
                // found, the class is replaced with the beat plan's class_type, upper-cased, or
                // with "A" if the plan has none.
                classSelected = classObject.get(0).getValue();
                if(mBeatList.size()>0) {
                    // For the no-plan row this yields schedule id 0, travel type 0 and beat 0.
                    selectedBeatScheduleID = mBeatList.get(i).getInt("id");
                    if(mBeatList.get(i).hasField("travel_type_id")) {
                        selectedtravelTypeID = mBeatList.get(i).getM2ORecord("travel_type_id").getID();
                    }else{
                        selectedtravelTypeID = 0;
                    }
                    if(selectedBeatScheduleID >0){
                        try{
                            // The beat plan id comes from the stored schedule record rather than
                            // from mBeatList. A failed lookup is logged and selectedBeatID keeps
                            // its previous value.
                            OEDataRow scheduleObject = new BeatScheduleDB(mContext).select(selectedBeatScheduleID);
                            selectedBeatID= scheduleObject.getM2ORecord("beat_plan_id").getID();
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }else{
                        selectedBeatID=0;
                    }
                }
                if (selectedBeatID > 0) {
                    try {
                        OEDataRow beatObject = new BeatPlanDB(mContext).select(selectedBeatID );
                        if(beatObject.hasField("class_type")){
                            classSelected = beatObject.getString("class_type").toUpperCase();
                        }else{
                            classSelected = "A";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // If the selection left the travel type at 0 and travel type rows exist, the
                    // first entry of the travel type list is used, so the picker and a new master
                    // get a non-zero travel type.
                    if (new BeatTravelTypeDB(mContext).select().size() > 0 && selectedtravelTypeID == 0) {
                        selectedtravelTypeID = (int) beatTypeObject.get(0).getId();
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
                // Refreshes the header and the list for the new selection.
                LoadData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Initial fill of the header and list.
        LoadData();

        return mView;
    }

    /**
     * Persists only lines without an "id", since rows with an id are already stored. Each line is
     * saved independently: an exception is logged and shown, and the loop moves on to the next line.
     * Afterwards the sum of the saved amounts is added to the master's total_claim.
     */
    private void createExpenseLines(List<OEDataRow> addLines) {

    // Sum of the amounts of lines saved in this call. It is added to the master's total_claim at
    // the end.
    double cumTotal = 0;
        for (OEDataRow lineObj : addLines) {

            if (lineObj.hasField("id")) {

            } else {
                try {
                    // Fields are copied only when present in the line's map, so absent optional
                    // fields are left out of the insert. Most keys keep their name, but
                    // destJsonArray is stored as travel_path_locations.
                    HashMap<String, Object> hashMap = lineObj.getmap();
                    OEValues values = new OEValues();
                    if(hashMap.containsKey("name")) {
                        values.put("name", hashMap.get("name"));
                    }
                    // submitted_date is always the current date from OEDate.getDate. expense_date
                    // falls back to the screen's selectedDate when the line has none.
                    values.put("submitted_date", OEDate.getDate());
                    values.put("master_id", expense_master_id);
                    if(hashMap.containsKey("expense_date")) {
                        values.put("expense_date", hashMap.get("expense_date"));
                    }else{
                        values.put("expense_date", selectedDate);
                    }
                    if(hashMap.containsKey("company_tax_id")) {
                        values.put("company_tax_id", hashMap.get("company_tax_id"));
                    }
                    if(hashMap.containsKey("destJsonArray")) {
                        values.put("travel_path_locations", hashMap.get("destJsonArray"));
                    }
                    if(hashMap.containsKey("end_date")) {
                        values.put("end_date", hashMap.get("end_date"));
                    }
                    if(hashMap.containsKey("amount")) {
                        values.put("amount", hashMap.get("amount"));
                    }
                    if(hashMap.containsKey("salesman_id")) {
                        values.put("salesman_id", hashMap.get("salesman_id"));
                    }
                    // team_id comes from the current user's default team, not from the line.
                    values.put("team_id", OEUser.current(mContext).getDefaultTeam());
                    if(hashMap.containsKey("expense_line_id")) {
                        values.put("expense_line_id", hashMap.get("expense_line_id"));
                    }
                    if(hashMap.containsKey("expense_policy_id")) {
                        values.put("expense_policy_id", hashMap.get("expense_policy_id"));
                    }
                    if(hashMap.containsKey("travel_type")) {
                        values.put("travel_type", hashMap.get("travel_type"));
                    }
                    if(hashMap.containsKey("stay_type")) {
                        values.put("stay_type", hashMap.get("stay_type"));
                    }
                    if(hashMap.containsKey("allowance_type")) {
                        values.put("allowance_type", hashMap.get("allowance_type"));
                    }
                    if(hashMap.containsKey("exp_type")) {
                        values.put("exp_type", hashMap.get("exp_type"));
                    }
                    if(hashMap.containsKey("state_name")) {
                        values.put("state_name", hashMap.get("state_name"));
                    }
                    if(hashMap.containsKey("city")) {
                        values.put("city", hashMap.get("city"));
                    }
                    if(hashMap.containsKey("zip")) {
                        values.put("zip", hashMap.get("zip"));
                    }
                    if(hashMap.containsKey("end_state_name")) {
                        values.put("end_state_name", hashMap.get("end_state_name"));
                    }
                    if(hashMap.containsKey("end_city")) {
                        values.put("end_city", hashMap.get("end_city"));
                    }
                    if(hashMap.containsKey("end_zip")) {
                        values.put("end_zip", hashMap.get("end_zip"));
                    }
                    if(hashMap.containsKey("lat")) {
                        values.put("lat", hashMap.get("lat"));
                    }
                    if(hashMap.containsKey("long")) {
                        values.put("long", hashMap.get("long"));
                    }
                    if(hashMap.containsKey("area")) {
                        values.put("area", hashMap.get("area"));
                    }
                    if(hashMap.containsKey("zone")) {
                        values.put("zone", hashMap.get("zone"));
                    }
                    if(hashMap.containsKey("end_lat")) {
                        values.put("end_lat", hashMap.get("end_lat"));
                    }
                    if(hashMap.containsKey("end_long")) {
                        values.put("end_long", hashMap.get("end_long"));
                    }
                    if(hashMap.containsKey("end_area")) {
                        values.put("end_area", hashMap.get("end_area"));
                    }
                    if(hashMap.containsKey("end_zone")) {
                        values.put("end_zone", hashMap.get("end_zone"));
                    }
                    // Every new line starts in state new with both approval states pending.
                    values.put("state", "new");
                    values.put("app1_state", "pending");
                    values.put("app2_state", "pending");

                    if(hashMap.containsKey("note")) {
                        values.put("note", hashMap.get("note"));
                    }
                    // As in the submit check, this branch needs the flag to be true. The tracked
                    // distance is stored multiplied by 1000, so 12.5 becomes 12500. distance_from
                    // records where the distance came from, falling back to "Track".
                    if (lineObj.hasField("use_suggested_distance") && lineObj.getBoolean("use_suggested_distance")){
                        if(hashMap.containsKey("track_distance")) {
                            values.put("distance", lineObj.getDouble("track_distance") * 1000);
                        }
                        JSONObject configJson = new JSONObject();
                        if(lineObj.hasField("track_type")) {
                            configJson.put("distance_from", lineObj.getString("track_type"));
                        }else{
                            configJson.put("distance_from", "Track");
                        }
                        if(lineObj.hasField("perkm")){
                            // perkm is stored as a string inside config_json; the other branch
                            // does the same.
                            configJson.put("perkm",  lineObj.getString("perkm"));
                        }
                        values.put("config_json", configJson);
                    }else {
                        // Without the suggested flag, the line's own distance is kept as given and
                        // distance_from is recorded as "computed".
                        if(hashMap.containsKey("distance")) {
                            values.put("distance", hashMap.get("distance"));
                        }
                        JSONObject configJson = new JSONObject();
                        configJson.put("distance_from", "computed");
                        if(lineObj.hasField("perkm")){
                            configJson.put("perkm",  lineObj.getString("perkm"));
                        }
                        values.put("config_json", configJson);

                    }
                    if(hashMap.containsKey("app1_id")) {
                        values.put("app1_id", hashMap.get("app1_id"));
                    }
                    if(hashMap.containsKey("app2_id")) {
                        values.put("app2_id", hashMap.get("app2_id"));
                    }
                    if(hashMap.containsKey("inv_tax_id")) {
                        values.put("inv_tax_id", hashMap.get("inv_tax_id"));
                    }
                    if(hashMap.containsKey("has_gst")) {
                        values.put("has_gst", hashMap.get("has_gst"));
                    }
                    if(hashMap.containsKey("inv_no")) {
                        values.put("inv_no", hashMap.get("inv_no"));
                    }
                    if(hashMap.containsKey("inv_date")) {
                        values.put("inv_date", hashMap.get("inv_date"));
                    }

                    // Image rows are copied into a local list. bill_uploaded is true when at least
                    // one image row exists, whether or not it already has an id.
                    List<OEDataRow> imageObjects = new ArrayList<>();
                    if (lineObj.hasField("image_paths")) {
                        for (OEDataRow oeDataRow : (ArrayList<OEDataRow>) lineObj.get("image_paths")) {
                            imageObjects.add(oeDataRow);
                        }
                    }
                    if (imageObjects.size() > 0) {
                        values.put("bill_uploaded", true);
                    } else {
                        values.put("bill_uploaded", false);
                    }
                    // The line is inserted first because its new row id links the gallery rows
                    // below. cumTotal grows only after a successful insert, so a failed insert
                    // adds nothing to the master total.
                    long expense_line_id = new SaleExpenseDB(mContext).create(values);
                    cumTotal = cumTotal + lineObj.getDouble("amount");
                    if (imageObjects.size() > 0) {
                        for (int i = 0; i < imageObjects.size(); i++) {
                            OEDataRow obj = imageObjects.get(i);
                            // Images that already carry an id are not inserted again. Each name
                            // combines the current date and the image's position in the list;
                            // position 2, for example, ends in "_2".
                            if (!obj.hasField("id")) {
                                values = new OEValues();
                                values.put("name", "Expense_image_" + OEDate.getDate() + "_" + i);
                                values.put("local_path", obj.getString("local_path"));
                                values.put("expense_id", expense_line_id);
                                if(obj.hasField("type")){
                                    values.put("type", obj.getString("type"));
                                }
                                new ExpenseGalleryDB(mContext).create(values);
                            }
                        }
                    }
                } catch (Exception e) {
                    // The toast appears once per failing line. If a gallery insert fails after the
                    // line insert, that line stays saved and its amount stays counted in cumTotal.
                    e.printStackTrace();
                    Toast.makeText(mContext, "Some expenses could not be saved.", Toast.LENGTH_LONG).show();
                }
            }
        }

        // total_claim is read back and increased, not recomputed from all lines. For example, a
        // stored 1200 plus 300 saved now gives 1500. The update also runs when cumTotal is 0.
        OEValues values = new OEValues();
        try {
            // expense_master_id is a long turned into an int through its decimal string. A value
            // outside int range makes parseInt throw, and the total is then not updated.
            OEDataRow masterObj = new ExpenseMasterDB(mContext).select(Integer.parseInt(expense_master_id + ""));
            if (masterObj.hasField("total_claim")) {
                values.put("total_claim", masterObj.getDouble("total_claim") + cumTotal);
            } else {
                values.put("total_claim", cumTotal);
            }
            new ExpenseMasterDB(mContext).update(values, expense_master_id);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Rebuilds the screen from the database and the pending lines: the master total and state, the
     * beat allowance panel, the header mode and the expense list. It is called again after every
     * selection or picker dismissal, and any failure inside is only logged.
     */
    private void LoadData() {
        try {
            int exp_master_id = 0;
            List<OEDataRow> totalDataRows = new ArrayList<>();
            // The master comes from the "master_id" argument, not from expense_master_id. When no
            // row matches, the total shows zero and exp_master_id stays 0.
            List<OEDataRow> expenseMasterList = new ExpenseMasterDB(mContext).selectRaw("id = " + bundle.getInt("master_id"));
            if (expenseMasterList.size() > 0) {
                // total_claim is rounded by MathHelper.roundConfig and prefixed with the currency
                // symbol.
                totalMasterClaim.setText(   MainActivity.currency_symbol+""+MathHelper.roundConfig(expenseMasterList.get(0).getString("total_claim")));
                exp_master_id = expenseMasterList.get(0).getInt("id");
                // An existing master's beat_id overrides selectedBeatID, which the allowance panel
                // below matches against.
                if(expenseMasterList.get(0).hasField("beat_id")){
                    selectedBeatID = expenseMasterList.get(0).getM2ORecord("beat_id").getID();
                }
                // A settled master accepts no more lines, so the add button is hidden. This method
                // never shows it again.
                if(expenseMasterList.get(0).getString("state").equalsIgnoreCase("settled")){
                    addExpenseLayout.setVisibility(View.GONE);
                }

            }else{
                totalMasterClaim.setText(MainActivity.currency_symbol+"0");
            }

            boolean hasAutoExpenseLines = false;
            // The panel uses schedule rows whose beat plan equals selectedBeatID, and each of sa,
            // ta and da is shown only when positive. When several rows match, the last one
            // decides. When none match, the three rows keep their previous visibility.
            for (OEDataRow beatObject : mBeatList) {
                if(beatObject.hasField("beat_plan_id")
                        && (beatObject.getM2ORecord("beat_plan_id").getID() ==  selectedBeatID)){

                    if (beatObject.hasField("sa") && beatObject.getDouble("sa") > 0) {
                       saExpenses.setVisibility(View.VISIBLE);
                       saValue.setText(""+beatObject.getDouble("sa"));
                        hasAutoExpenseLines = true;
                    } else {
                       saExpenses.setVisibility(View.GONE);
                    }
                    if (beatObject.hasField("ta") && beatObject.getDouble("ta") > 0) {
                       taExpenses.setVisibility(View.VISIBLE);
                       taValue.setText(""+beatObject.getDouble("ta"));
                        hasAutoExpenseLines = true;
                    } else {
                       taExpenses.setVisibility(View.GONE);
                    }
                    if (beatObject.hasField("da") && beatObject.getDouble("da") > 0) {
                       daExpenses.setVisibility(View.VISIBLE);
                       daValue.setText(""+beatObject.getDouble("da"));
                        hasAutoExpenseLines = true;
                    } else {
                        daExpenses.setVisibility(View.GONE);
                    }

                }
            }
            // The panel needs both a positive allowance and the feature_auto_generate_expense
            // module.
            if(hasAutoExpenseLines && ModulesConfig.IsInstalled("feature_auto_generate_expense", mContext)) {
                beatAllowanceInfo.setVisibility(View.VISIBLE);
                beatExpenses.setVisibility(View.VISIBLE);
            }else{
                beatAllowanceInfo.setVisibility(View.GONE);
                beatExpenses.setVisibility(View.GONE);
            }

            // Pending lines go first in totalDataRows and the master's stored lines follow. With
            // exp_master_id 0, the query asks for master_id = 0.
            dataRows = new ArrayList<>();
            for (OEDataRow oeDataRow : addExpenseLines) {
                totalDataRows.add(oeDataRow);
            }

            dataRows = new SaleExpenseDB(mContext).selectRaw("master_id = " + exp_master_id);

            // When a schedule is chosen, the spinners give way to read-only labels showing the
            // schedule's travel type and the beat plan's class.
            if(selectedBeatScheduleID >0 ) {
                class_spinner.setVisibility(View.GONE);
                beat_type_spinner.setVisibility(View.GONE);
                classSelectedTV.setVisibility(View.VISIBLE);
                travelTypeSelected.setVisibility(View.VISIBLE);
                OEDataRow scheduleObject = new BeatScheduleDB(mContext).select(selectedBeatScheduleID);
                if(scheduleObject.hasField("travel_type_id")) {
                    travelTypeSelected.setText(scheduleObject.getM2ORecord("travel_type_id").browse().getString("name"));
                }else{
                    travelTypeSelected.setText("Not Set");
                }
                OEDataRow beatObject = new BeatPlanDB(mContext).select(selectedBeatID);
                if (beatObject.hasField("class_type")  ) {
                    classSelectedTV.setText(beatObject.getString("class_type").toUpperCase());
                }else{
                    classSelectedTV.setText("Not Set");
                }
            }else {
                // With no schedule but an existing master, all three spinners are hidden and the
                // master's class, beat and travel type are shown. Class and travel type are also
                // copied into the selection, so the picker receives the master's values.
                if (exp_master_id > 0) {
                    class_spinner.setVisibility(View.GONE);
                    beat_type_spinner.setVisibility(View.GONE);
                    beat_spinner.setVisibility(View.GONE);
                    classSelectedTV.setVisibility(View.VISIBLE);
                    travelTypeSelected.setVisibility(View.VISIBLE);
                    beatSelected.setVisibility(View.VISIBLE);
                    if (expenseMasterList.get(0).hasField("class_type")) {
                        classSelectedTV.setText(expenseMasterList.get(0).getString("class_type").toUpperCase());
                        classSelected = expenseMasterList.get(0).getString("class_type").toUpperCase();
                    } else {
                        classSelectedTV.setText("Not Set");
                    }
                    if (expenseMasterList.get(0).hasField("beat_id")) {
                        OEDataRow beatObject = new BeatPlanDB(mContext).select(expenseMasterList.get(0).getM2ORecord("beat_id").getID());
                        beatSelected.setText(beatObject.getString("name"));
                    } else {
                        beatSelected.setText("No Beat Selected");
                    }
                    if (expenseMasterList.get(0).hasField("travel_type_id")) {
                        OEDataRow travelObject = new BeatTravelTypeDB(mContext).select(expenseMasterList.get(0).getM2ORecord("travel_type_id").getID());
                        if (travelObject.hasField("name")) {
                            travelTypeSelected.setText(travelObject.getString("name"));
                            selectedtravelTypeID = expenseMasterList.get(0).getM2ORecord("travel_type_id").getID();
                        } else {
                            travelTypeSelected.setText("Not Set");
                            selectedtravelTypeID = 0;
                        }
                    } else {
                        travelTypeSelected.setText("Not Set");
                        selectedtravelTypeID = 0;
                    }
                } else {
                    // With neither a schedule nor a master, the class and travel type spinners are
                    // shown so the user can choose them for a new claim.
                    class_spinner.setVisibility(View.VISIBLE);
                    beat_type_spinner.setVisibility(View.VISIBLE);
                    classSelectedTV.setVisibility(View.GONE);
                    travelTypeSelected.setVisibility(View.GONE);
                }
            }
            for (OEDataRow transactionObject :dataRows) {
                if(transactionObject.hasField("amount")) {
                    double amount = transactionObject.getDouble("amount");
                    if (transactionObject.getString("state").equalsIgnoreCase("processing") || transactionObject.getString("state").equalsIgnoreCase("new")) {
                       double pending_amount = transactionObject.getDouble("amount");
                    } else if (transactionObject.getString("state").equalsIgnoreCase("rejected")) {
                        double rejected_amount = transactionObject.getDouble("amount");
                    }
                }
                if(transactionObject.hasField("app_amount")) {
                    double approved_amount = transactionObject.getDouble("app_amount");

                }
                // Each stored row is appended after the pending ones.
                totalDataRows.add(transactionObject);
            }

            // A row without an id has not been saved yet. The submit card appears only when at
            // least one such row is listed.
            boolean anyLinesToSubmit = false;
            for (OEDataRow obj : totalDataRows) {
                if(!obj.hasField("id")) {
                    anyLinesToSubmit = true;
                }
            }
            if (totalDataRows.size() > 0) {

                // A new adapter is built on each call over the combined list. It also receives the
                // totalExpenseToBeRaised label and the first ten characters of the date.
                expenseActivityAdapter = new ExpenseDayListAdapter(mContext, expenseItemsRV, totalDataRows, totalExpenseToBeRaised, "", false, selectedDate.substring(0,10));
                expenseItemsRV.setAdapter(expenseActivityAdapter);
                expenseItemsRV.setVisibility(View.VISIBLE);
                LinearLayoutManager recyclerViewLayoutManager = new LinearLayoutManager(mContext);
                expenseItemsRV.setLayoutManager(recyclerViewLayoutManager);
                if(anyLinesToSubmit){
                    bottomCard.setVisibility(View.VISIBLE);
                }else{
                    bottomCard.setVisibility(View.GONE);
                }
            }else{
                // With nothing to list, both the list and the submit card are hidden.
                expenseItemsRV.setVisibility(View.GONE);
                bottomCard.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override public void onLocationSelected(LatLng mLatLng) throws Exception {
        // expenseActivityAdapter is assigned only when LoadData listed at least one row; until
        // then the field is null.
        expenseActivityAdapter.onLocationSelected( mLatLng);
    }

    @Override
    protected String setFragmentTitle() {
        return "Expenses";
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // No drawer items are provided; null is returned rather than an empty list.
        return null;
    }
}
