/*
 * Shows a full-screen popup listing the expense categories the user may claim for one day, and
 * turns a tap on a category into a draft expense line. A caller gets the single shared picker with
 * getInstance, can register a one-shot callback with setCartDismissAction, then calls show with
 * the user bundle, the list of pending expense lines and the day's travel type, class and date.
 * show builds the popup and calls LoadData, which filters the policy's lines into eight category
 * lists and binds each non-empty list to its own grid. A tap runs a duplicate check and then
 * makeExpenseEntry, which appends a new row to the caller's pending list before the popup is
 * dismissed and the callback runs.
 */
package com.renroza.salesdiary.expensetracker;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatplan.BeatTravelTypeDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Has a private constructor, so getInstance is the only way in. Every field lives on that one
 * object, so values from an earlier show stay in place until the next show or LoadData replaces
 * them.
 */
public class ExpenseCategoryPicker {

    /**
     * Public, and replaced by a new PopupWindow on every show, so a reference kept from an earlier
     * call points at a popup that is no longer used.
     */
    public PopupWindow expenseCategoryPopupWindow;


    /**
     * Set by the constructor and replaced again at the start of each show. It is the context for
     * every database helper, inflater and toast in this class.
     */
    Context mContext;
    View mView;

    MainActivity main;

    /**
     * One collapsible body per category. The matching expand icon toggles it between VISIBLE and
     * GONE, and its card is hidden when the category has no rows.
     */
    LinearLayout headerLayout, travelDetailLayout, stayDetailLayout, dailyAllowanceDetailLayout, OthersDetailLayout,
    DamagesDetailLayout,SchemesDetailLayout,VenueDetailLayout,GiftDetailLayout;
    TextView classSelectedTV, travelTypeSelectedTV;
    ImageView expandTravel, expandStay, expandDailyAllowance, expandOthers,expandDamages,expandSchemes,expandVenue,expandGift;

    /**
     * Each grid gets its own ExpenseTypeItemAdapter in LoadData. Its height is then fixed by
     * setGridViewHeightBasedOnChildren so that all rows are laid out together.
     */
    GridView travelsGridView, stayGridView, daGridView, othersGridView, schemesGridView, damagesGridView, venueGridView, giftGridView;

    /**
     * Holds only the adapter that was built last. Each grid keeps a reference to its own adapter,
     * so replacing this field does not affect grids that were already bound.
     */
    ExpenseTypeItemAdapter expenseTypeItemAdapter;

    /**
     * Rebuilt from empty on each LoadData. The click listeners read these fields when a tap
     * happens, so a position is always resolved against the list that fed the tapped grid's
     * adapter.
     */
    List<OEDataRow> travelRows, stayRows, daRows, otherRows, schemeRows, damageRows, venueRows, giftRows;
    /**
     * Refers to the same list object the caller passed to show. makeExpenseEntry appends to it,
     * and the caller sees the new row. The click handlers also scan it for lines already picked in
     * this session.
     */
    List<OEDataRow> expenseLines;

    CardView travel_card_view, stay_card_view, daily_allowance_card_view, others_card_view,scheme_card_view,damages_card_view,venue_card_view,gift_card_view;

    /**
     * Starts as an empty Bundle but is replaced by show's argument, which may be null. Every read
     * of it below checks for null first.
     */
    Bundle bundle = new Bundle();

    /**
     * Compared with the id of each policy line's beat_type_id record. A line tied to another
     * travel type is left out.
     */
    int selectedTravelTypeID;
    /**
     * Only its first ten characters, the yyyy-MM-dd part, are put into the SQL filters. Any value
     * shorter than ten characters makes substring throw.
     */
    String selectedDate, selectedClass;

    /**
     * Read from the bundle key "userid" in show. The click handlers forward it under "user_id" to
     * makeExpenseEntry, which stores it as the salesman of the new line.
     */
    int userID;
    /**
     * Read as a string from the bundle and joined as-is into the policy line filter. If show had
     * no bundle it stays at its previous value, which is null on the first run.
     */
    String policyID;
    /**
     * Created lazily by getInstance and never reset in this class, so it lives for as long as the
     * class stays loaded.
     */
    static ExpenseCategoryPicker singleInstance;

    /**
     * Stores only the context and the three day-specific values. No views exist until show
     * inflates the layout.
     */
    private ExpenseCategoryPicker(Context context, String date, int travelTypeID, String selectedClass) {
        mContext = context;
        selectedDate = date;
        selectedTravelTypeID = travelTypeID;
        this.selectedClass = selectedClass;
    }

    /**
     * Only the first call's arguments reach the constructor. Later calls return the existing
     * object unchanged, which is why show takes the date, travel type and class again and writes
     * them onto the instance.
     */
    public static ExpenseCategoryPicker getInstance(Context context, String date, int travelTypeID, String selectedClass) {

        if(singleInstance == null) {
            singleInstance = new ExpenseCategoryPicker(context, date, travelTypeID, selectedClass);
        }
        return singleInstance;
    }


    /**
     * Cleared after it runs once in the dismiss listener, so a caller must set it again before
     * each show for which it wants a callback.
     */
    private Callable<String> onDismissAction = null;
    /**
     * The callable's return value is ignored. Only the call is made, when the popup is dismissed.
     */
    public void setCartDismissAction(Callable<String> cartDismissAction)
    {
        onDismissAction = cartDismissAction;
    }


    /**
     * Must run on the UI thread because it inflates views and attaches listeners. It wires the
     * views, loads the data synchronously, and only then queues the popup to be shown. The
     * declared Exception is not thrown by LoadData, which catches its own errors.
     */
    public void show(Context context, Bundle b, List<OEDataRow> expenseLines, int travelTypeID, String selectedClass, String date) throws Exception {
        mContext = context;

        // Written through singleInstance and not this. The click handlers and makeExpenseEntry
        // also read expenseLines through singleInstance, so both paths see the same list.
        singleInstance.expenseLines = expenseLines;
        singleInstance.selectedTravelTypeID = travelTypeID;
        singleInstance.selectedClass = selectedClass;
        singleInstance.selectedDate = date;


        // Inflated with no parent, so the root's own layout params are not applied. Its size comes
        // entirely from the width and height given to the PopupWindow below.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.expense_category_picker, null);

        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;

        // MATCH_PARENT in both directions makes the popup cover the whole window. The final true
        // makes it focusable, so it receives key events such as Back.
        expenseCategoryPopupWindow = new PopupWindow(mView, width, height, true);

        // Provides the MainActivity whose drawer layout anchors the popup and whose message queue
        // is used to post the show call.
        AppScope appScope = new AppScope(mContext);
        main = appScope.main();

        // A null b is allowed. userID and policyID then keep whatever values they already held,
        // and the Meet-mode checks in LoadData are skipped.
        bundle = b;

        // With outside touches enabled and focus set, the popup can be closed by Back or an
        // outside tap. Any of these routes goes through the dismiss listener below.
        expenseCategoryPopupWindow.setOutsideTouchable(true);
        expenseCategoryPopupWindow.setFocusable(true);

        // All lookups must happen before LoadData, because LoadData writes labels, adapters and
        // card visibility through these fields.
        headerLayout = (LinearLayout) mView.findViewById(R.id.headerLayout);
        travelsGridView = (GridView) mView.findViewById(R.id.travelsGridView);
        stayGridView = (GridView) mView.findViewById(R.id.stayGridView);
        daGridView = (GridView) mView.findViewById(R.id.daGridView);
        othersGridView = (GridView) mView.findViewById(R.id.othersGridView);
        schemesGridView = (GridView) mView.findViewById(R.id.schemesGridView);
        damagesGridView = (GridView) mView.findViewById(R.id.damagesGridView);
        venueGridView = (GridView) mView.findViewById(R.id.venueGridView);
        giftGridView = (GridView) mView.findViewById(R.id.giftGridView);
        classSelectedTV = (TextView) mView.findViewById(R.id.classSelected);
        travelTypeSelectedTV = (TextView) mView.findViewById(R.id.travelTypeSelected);

        travel_card_view = (CardView) mView.findViewById(R.id.travel_card_view);
        stay_card_view = (CardView) mView.findViewById(R.id.stay_card_view);
        daily_allowance_card_view = (CardView) mView.findViewById(R.id.daily_allowance_card_view);
        others_card_view = (CardView) mView.findViewById(R.id.others_card_view);
        scheme_card_view = (CardView) mView.findViewById(R.id.schemes_card_view);
        damages_card_view = (CardView) mView.findViewById(R.id.damages_card_view);
        venue_card_view = (CardView) mView.findViewById(R.id.venue_card_view);
        gift_card_view = (CardView) mView.findViewById(R.id.gift_card_view);

        expandTravel = (ImageView) mView.findViewById(R.id.expandTravel);
        expandStay = (ImageView) mView.findViewById(R.id.expandStay);
        expandDailyAllowance = (ImageView) mView.findViewById(R.id.expandDailyAllowance);
        expandOthers = (ImageView) mView.findViewById(R.id.expandOthers);
        expandDamages = (ImageView) mView.findViewById(R.id.expandDamages);
        expandSchemes = (ImageView) mView.findViewById(R.id.expandSchemes);
        expandGift = (ImageView) mView.findViewById(R.id.expandGift);
        expandVenue = (ImageView) mView.findViewById(R.id.expandVenue);

        travelDetailLayout = (LinearLayout) mView.findViewById(R.id.travelDetailLayout);
        stayDetailLayout = (LinearLayout) mView.findViewById(R.id.stayDetailLayout);
        dailyAllowanceDetailLayout = (LinearLayout) mView.findViewById(R.id.dailyAllowanceDetailLayout);
        OthersDetailLayout = (LinearLayout) mView.findViewById(R.id.OthersDetailLayout);
        DamagesDetailLayout = (LinearLayout) mView.findViewById(R.id.DamagesDetailLayout);
        SchemesDetailLayout = (LinearLayout) mView.findViewById(R.id.SchemesDetailLayout);
        GiftDetailLayout = (LinearLayout) mView.findViewById(R.id.GiftDetailLayout);
        VenueDetailLayout = (LinearLayout) mView.findViewById(R.id.VenueDetailLayout);

        // getInt returns 0 when "userid" is missing, and getString returns null when "policy_id"
        // is missing.
        if(bundle != null) {
            userID = bundle.getInt("userid");
            policyID = bundle.getString("policy_id");
        }

        // Each expand icon follows the same toggle. VISIBLE becomes GONE, and any other state,
        // including INVISIBLE, becomes VISIBLE. Opening one section does not close the others.
        expandTravel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            if (travelDetailLayout.getVisibility() == View.VISIBLE) {
              travelDetailLayout.setVisibility(View.GONE);
            } else {
              travelDetailLayout.setVisibility(View.VISIBLE);
             }
            }
            });

        expandStay.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (stayDetailLayout.getVisibility() == View.VISIBLE) {
          stayDetailLayout.setVisibility(View.GONE);
          } else {
          stayDetailLayout.setVisibility(View.VISIBLE);
           }
           }
        });

        expandDailyAllowance.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (dailyAllowanceDetailLayout.getVisibility() == View.VISIBLE) {
                dailyAllowanceDetailLayout.setVisibility(View.GONE);
            } else {
                dailyAllowanceDetailLayout.setVisibility(View.VISIBLE);
            }
            }
        });

        expandOthers.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        if (OthersDetailLayout.getVisibility() == View.VISIBLE) {
          OthersDetailLayout.setVisibility(View.GONE);
        } else {
           OthersDetailLayout.setVisibility(View.VISIBLE);
            }
            }
        });

        expandDamages.setOnClickListener(new View.OnClickListener() {
        @Override
         public void onClick(View view) {
        if (DamagesDetailLayout.getVisibility() == View.VISIBLE) {
        DamagesDetailLayout.setVisibility(View.GONE);
         } else {
        DamagesDetailLayout.setVisibility(View.VISIBLE);
         }
        }
        });

        expandGift.setOnClickListener(new View.OnClickListener() {
        @Override
         public void onClick(View view) {
        if (GiftDetailLayout.getVisibility() == View.VISIBLE) {
        GiftDetailLayout.setVisibility(View.GONE);
         } else {
        GiftDetailLayout.setVisibility(View.VISIBLE);
         }
        }
        });

        expandSchemes.setOnClickListener(new View.OnClickListener() {
        @Override
         public void onClick(View view) {
        if (SchemesDetailLayout.getVisibility() == View.VISIBLE) {
        SchemesDetailLayout.setVisibility(View.GONE);
         } else {
        SchemesDetailLayout.setVisibility(View.VISIBLE);
        }
        }
        });

        expandVenue.setOnClickListener(new View.OnClickListener() {
        @Override
         public void onClick(View view) {
        if (VenueDetailLayout.getVisibility() == View.VISIBLE) {
        VenueDetailLayout.setVisibility(View.GONE);
         } else {
        VenueDetailLayout.setVisibility(View.VISIBLE);
         }
        }
        });

        // Runs before the popup is shown, so the cards and grids are already filled, or hidden,
        // when it first appears.
        LoadData();

        // Fires however the popup closes: a successful pick, Back or an outside tap. The pending
        // callback therefore runs in all three cases.
        expenseCategoryPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

                expenseCategoryPopupWindow.dismiss();

                // The callback runs at most once per registration. An exception it throws is
                // printed and not passed on, and the field is still cleared afterwards.
                if(onDismissAction != null)
                {
                    try {
                        onDismissAction.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    onDismissAction = null;
                }

            }
        });

        // Posting to the drawer layout defers showAtLocation until after show returns. The popup
        // is then placed at the center of that layout with no offset.
        main.mDrawerLayout.post(new Runnable() {
            public void run() {
                expenseCategoryPopupWindow.showAtLocation(main.mDrawerLayout, Gravity.CENTER, 0, 0);
            }
        });

    }

    /**
     * Assumes every cell is as tall as the first one. The grid is sized to all of its rows so that
     * it never scrolls inside the popup. With 3 items in 3 columns the height is one item height
     * plus 75, and with 7 items it is (6 / 3) + 1 = 3 item heights plus 75.
     */
    public void setGridViewHeightBasedOnChildren(GridView gridView, int columns) {
        ListAdapter listAdapter = gridView.getAdapter();
        // Leaves the grid's layout height unchanged when no adapter has been set.
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        View view = null;
        int listSize = listAdapter.getCount();

        // measure(0, 0) passes UNSPECIFIED for both dimensions, so the cell reports the height it
        // wants at its natural size and not the height the grid would give it.
        view = listAdapter.getView(0, null, gridView);
        view.measure(0, 0);

        totalHeight = view.getMeasuredHeight();

        int rows = 0;

        // Up to `columns` items keep a single row's height. With 5 items in 3 columns, 4 / 3 = 1
        // and rows = 2, so the height is two item heights.
        if (listSize > columns) {
            int x = (listSize - 1) / columns;
            rows = x + 1;
            totalHeight *= rows;
        }

        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        // The extra 75 pixels are added once, whatever the number of rows.
        params.height = totalHeight + 75;
        gridView.setLayoutParams(params);

    }

    /**
     * Builds every category card for the selected day and hides each card that ends up empty. A
     * policy line that throws is skipped. Any other exception stops the rest and shows a short
     * message, leaving the cards already handled as they are.
     */
    private void LoadData() {
        // Every category list is reset and rebuilt inside this block, so a failure midway leaves
        // any list not yet built as it was before.
        try {

            boolean activityEmpty = true;
            int activityCount = 0;
            // Matches beat activity rows whose device_time, taken to epoch seconds and back to a
            // local calendar date, falls on the selected day. Types whose action_type is in the
            // excluded list are left out. The only use of this result is to decide whether the day
            // had any activity at all.
            List<OEDataRow> activityRows = new BeatOrdersDB(mContext).selectRaw("date(strftime('%s',device_time), 'unixepoch', 'localtime') = '" + selectedDate.substring(0, 10) + "' and type_id not in ( select id from beat_activity_type where action_type in ('Mark EOD', 'CRUD','Share','Attendance', 'Manager Attendance'))");
            // activityEmpty gates every policy line that needs activity without giving a minimum
            // count. It also gates the "other" lines, whose rule differs.
            if(activityRows.size() == 0){
                activityEmpty = true;
            }else{
                activityEmpty = false;
            }

            // Grouping by retailer_id makes the size the number of distinct retailers, among rows
            // whose uv column is 'false'. Five rows for two retailers add 2 to activityCount.
            activityRows = new BeatOrdersDB(mContext).selectRaw("date(strftime('%s',device_time), 'unixepoch', 'localtime') = '" + selectedDate.substring(0, 10) + "' and type_id not in ( select id from beat_activity_type where action_type in ('Mark EOD', 'CRUD','Share','Attendance', 'Manager Attendance')) and uv='false' group by retailer_id");
            if(activityRows.size() > 0){
                activityCount = activityCount + activityRows.size();
            }

            // With the feature installed, distinct retailers having a primary order, primary no
            // order or distributor check-in that day are added as well. The two counts are simply
            // summed, so 3 retailers from the query above plus 2 here gives 5.
            if(ModulesConfig.IsInstalled("feature_expense_include_distributor_actions", mContext)) {

                activityRows = new BeatOrdersDB(mContext).selectRaw("date(strftime('%s',device_time), 'unixepoch', 'localtime') = '" + selectedDate.substring(0, 10) + "' and type_id in ( select id from beat_activity_type where action_type in ('Primary Order', 'Primary No Order','Distributor Check In'))  group by retailer_id");
                if (activityRows.size() > 0) {
                    activityCount = activityCount + activityRows.size();
                }
            }


            // toUpperCase throws if selectedClass is null. The outer catch then stops the whole
            // load.
            classSelectedTV.setText(selectedClass.toUpperCase());

            // Shows the travel type's name, or "Not Set" when no record has the selected id or the
            // record has no name field.
            OEDataRow travelTypeRecord = new BeatTravelTypeDB(mContext).select(selectedTravelTypeID);
            if(travelTypeRecord != null) {
                if(travelTypeRecord.hasField("name")) {
                    travelTypeSelectedTV.setText(travelTypeRecord.getString("name"));
                }
                else {
                    travelTypeSelectedTV.setText("Not Set");
                }
            } else {
                travelTypeSelectedTV.setText("Not Set");
            }


            // Fresh lists on each load ensure that rows from an earlier show never reach the new
            // grids.
            travelRows = new ArrayList<>();
            stayRows = new ArrayList<>();
            daRows = new ArrayList<>();
            otherRows = new ArrayList<>();
            schemeRows = new ArrayList<>();
            damageRows = new ArrayList<>();
            venueRows = new ArrayList<>();
            giftRows = new ArrayList<>();

            // In the default user mode, lines whose mode is 'User', empty, SQL NULL or the literal
            // text 'null' all qualify.
            String condition = " and (mode = 'User' or mode = '' or mode is null or mode is 'null')";

            // Meet mode hides the header with the class and travel type labels. It also narrows
            // the policy lines to mode 'Meet'.
            if (bundle != null && bundle.containsKey("mode") && bundle.getString("mode").equalsIgnoreCase("meet")) {
                headerLayout.setVisibility(View.GONE);
                condition = " and mode = 'Meet'";
                if (bundle.containsKey("allowed_expenses_config")) {
                    // Each comma-separated entry is lowercased and quoted. A config of
                    // "Travel,Gift" becomes exp_type in ('travel','gift'). Spaces are kept, so "
                    // Gift" becomes ' gift'.
                    String[] expenseTypes = bundle.getString("allowed_expenses_config").split(",");
                    StringBuilder expTypes = new StringBuilder();
                    for (String s : expenseTypes) {
                        // quotes are doubled so the value stays inside its SQL literal
                        expTypes.append("'").append(s.toLowerCase().replace("'", "''")).append("'").append(",");
                    }
                    if(expTypes.length() > 0) {
                        condition = " and mode = 'Meet' and exp_type in (" + expTypes.substring(0, expTypes.length() - 1) + ")";
                    }
                }
            }

            // The policy filter plus the mode condition from above. For policy 12 in user mode the
            // clause reads policy_id = 12 and (mode = 'User' or ...).
            List<OEDataRow> policyLines = new ExpensePolicyLinesDB(mContext).selectRaw("policy_id = " + policyID + condition);

            // Each line goes to exactly one category, chosen by a case-insensitive match on
            // exp_type. Any exp_type not listed falls into the "other" branch at the end.
            for (OEDataRow policyLine : policyLines) {
                try {
                // Travel lines must pass four checks in order: travel type, class, day restriction
                // and activity. A check runs only while the line is still allowed.
                if (policyLine.getString("exp_type").equalsIgnoreCase("travel")) {
                    boolean lineAllowed = true;
                    // A line with a beat_type_id counts only for that travel type. A line without
                    // the field counts for every travel type.
                    if (policyLine.hasField("beat_type_id")) {
                        if (policyLine.getM2ORecord("beat_type_id").getID() != selectedTravelTypeID) {
                            lineAllowed = false;
                        }
                    }
                    // A class_type of "any", in any letter case, matches every class. Otherwise it
                    // must equal the selected class while ignoring case, so "Sleeper" matches
                    // "SLEEPER".
                    if (lineAllowed && policyLine.hasField("class_type")) {
                        if (!policyLine.getString("class_type").equalsIgnoreCase(selectedClass) && !policyLine.getString("class_type").equalsIgnoreCase("any")) {
                            lineAllowed = false;
                        }
                    }
                    if (lineAllowed && policyLine.hasField("config")) {
                        // A config that is not valid JSON throws here. The exception skips this
                        // policy line, and the remaining lines are still sorted.
                        JSONObject config = new JSONObject(policyLine.getString("config"));
                        // A restriction_days of 0 or less turns the check off. With 7, the line is
                        // hidden once OEDate.getIntervalFromDateTime reports more than 7 for the
                        // selected date, and shown at exactly 7.
                        if (config.has("restriction_days")) {
                            if (config.getInt("restriction_days") > 0) {
                                if (OEDate.getIntervalFromDateTime(selectedDate) > config.getInt("restriction_days")) {
                                    lineAllowed = false;
                                }
                            }
                        }
                    }
                    // A line whose activity_required is absent or false is added with no activity
                    // check.
                    if (lineAllowed) {
                        if (policyLine.hasField("activity_required") && policyLine.getBoolean("activity_required")) {
                            if(policyLine.hasField("config")) {
                                JSONObject config = new JSONObject(policyLine.getString("config"));
                                if(config.has("activity_count")) {
                                    // A positive activity_count is compared with the
                                    // distinct-retailer total. With activity_count 3, an
                                    // activityCount of 2 hides the line and 3 shows it. A count of
                                    // 0 or less falls back to requiring any activity for the day.
                                    if(config.getInt("activity_count") > 0) {
                                        if(activityCount >= config.getInt("activity_count")) {
                                            travelRows.add(policyLine);
                                        }
                                    } else {
                                        if(!activityEmpty) {
                                            travelRows.add(policyLine);
                                        }
                                    }
                                } else {
                                    if(!activityEmpty) {
                                        travelRows.add(policyLine);
                                    }
                                }
                            } else {
                                if(!activityEmpty) {
                                    travelRows.add(policyLine);
                                }
                            }
                        } else {
                            travelRows.add(policyLine);
                        }
                    }
                } else if (policyLine.getString("exp_type").equalsIgnoreCase("stay")) {
                    boolean lineAllowed = true;
                    if (policyLine.hasField("beat_type_id")) {
                        if (policyLine.getM2ORecord("beat_type_id").getID() != selectedTravelTypeID) {
                            lineAllowed = false;
                        }
                    }
                    if (lineAllowed && policyLine.hasField("class_type")) {
                        if (!policyLine.getString("class_type").equalsIgnoreCase(selectedClass) && !policyLine.getString("class_type").equalsIgnoreCase("any")) {
                            lineAllowed = false;
                        }
                    }
                    if (lineAllowed && policyLine.hasField("config")) {
                        JSONObject config = new JSONObject(policyLine.getString("config"));
                        if (config.has("restriction_days")) {
                            if (config.getInt("restriction_days") > 0) {
                                if (OEDate.getIntervalFromDateTime(selectedDate) > config.getInt("restriction_days")) {
                                    lineAllowed = false;
                                }
                            }
                        }
                    }
                    if (lineAllowed) {
                        if (policyLine.hasField("activity_required") && policyLine.getBoolean("activity_required")) {
                            if(policyLine.hasField("config")) {
                                JSONObject config = new JSONObject(policyLine.getString("config"));
                                if(config.has("activity_count")) {
                                    if(config.getInt("activity_count") > 0) {
                                        if(activityCount >= config.getInt("activity_count")) {
                                            stayRows.add(policyLine);
                                        }
                                    } else {
                                        if(!activityEmpty) {
                                            stayRows.add(policyLine);
                                        }
                                    }
                                } else {
                                    if(!activityEmpty) {
                                        stayRows.add(policyLine);
                                    }
                                }
                            } else {
                                if(!activityEmpty) {
                                    stayRows.add(policyLine);
                                }
                            }
                        } else {
                            stayRows.add(policyLine);
                        }
                    }
                } else if (policyLine.getString("exp_type").equalsIgnoreCase("allowance")) {
                    boolean lineAllowed = true;
                    if (policyLine.hasField("beat_type_id")) {
                        if (policyLine.getM2ORecord("beat_type_id").getID() != selectedTravelTypeID) {
                            lineAllowed = false;
                        }
                    }
                    if (lineAllowed && policyLine.hasField("class_type")) {
                        if (!policyLine.getString("class_type").equalsIgnoreCase(selectedClass) && !policyLine.getString("class_type").equalsIgnoreCase("any")) {
                            lineAllowed = false;
                        }
                    }
                    if (lineAllowed && policyLine.hasField("config")) {
                        JSONObject config = new JSONObject(policyLine.getString("config"));
                        if (config.has("restriction_days")) {
                            if (config.getInt("restriction_days") > 0) {
                                if (OEDate.getIntervalFromDateTime(selectedDate) > config.getInt("restriction_days")) {
                                    lineAllowed = false;
                                }
                            }
                        }
                    }
                    if (lineAllowed) {
                        if (policyLine.hasField("activity_required") && policyLine.getBoolean("activity_required")) {
                            if(policyLine.hasField("config")) {
                                JSONObject config = new JSONObject(policyLine.getString("config"));
                                if(config.has("activity_count")) {
                                    if(config.getInt("activity_count") > 0) {
                                        if(activityCount >= config.getInt("activity_count")) {
                                            daRows.add(policyLine);
                                        }
                                    } else {
                                        if(!activityEmpty) {
                                            daRows.add(policyLine);
                                        }
                                    }
                                } else {
                                    if(!activityEmpty) {
                                        daRows.add(policyLine);
                                    }
                                }
                            } else {
                                if(!activityEmpty) {
                                    daRows.add(policyLine);
                                }
                            }
                        } else {
                            daRows.add(policyLine);
                        }
                    }
                } else if (policyLine.getString("exp_type").equalsIgnoreCase("scheme")) {
                    boolean lineAllowed = true;
                    if (policyLine.hasField("beat_type_id")) {
                        if (policyLine.getM2ORecord("beat_type_id").getID() != selectedTravelTypeID) {
                            lineAllowed = false;
                        }
                    }
                    if (lineAllowed && policyLine.hasField("class_type")) {
                        if (!policyLine.getString("class_type").equalsIgnoreCase(selectedClass) && !policyLine.getString("class_type").equalsIgnoreCase("any")) {
                            lineAllowed = false;
                        }
                    }
                    if (lineAllowed && policyLine.hasField("config")) {
                        JSONObject config = new JSONObject(policyLine.getString("config"));
                        if (config.has("restriction_days")) {
                            if (config.getInt("restriction_days") > 0) {
                                if (OEDate.getIntervalFromDateTime(selectedDate) > config.getInt("restriction_days")) {
                                    lineAllowed = false;
                                }
                            }
                        }
                    }
                    if (lineAllowed) {
                        if (policyLine.hasField("activity_required") && policyLine.getBoolean("activity_required")) {
                            if(policyLine.hasField("config")) {
                                JSONObject config = new JSONObject(policyLine.getString("config"));
                                if(config.has("activity_count")) {
                                    if(config.getInt("activity_count") > 0) {
                                        if(activityCount >= config.getInt("activity_count")) {
                                            schemeRows.add(policyLine);
                                        }
                                    } else {
                                        if(!activityEmpty) {
                                            schemeRows.add(policyLine);
                                        }
                                    }
                                } else {
                                    if(!activityEmpty) {
                                        schemeRows.add(policyLine);
                                    }
                                }
                            } else {
                                if(!activityEmpty) {
                                    schemeRows.add(policyLine);
                                }
                            }
                        } else {
                            schemeRows.add(policyLine);
                        }
                    }
                }
                else if (policyLine.getString("exp_type").equalsIgnoreCase("damage")) {
                    boolean lineAllowed = true;
                    if (policyLine.hasField("beat_type_id")) {
                        if (policyLine.getM2ORecord("beat_type_id").getID() != selectedTravelTypeID) {
                            lineAllowed = false;
                        }
                    }
                    if (lineAllowed && policyLine.hasField("class_type")) {
                        if (!policyLine.getString("class_type").equalsIgnoreCase(selectedClass) && !policyLine.getString("class_type").equalsIgnoreCase("any")) {
                            lineAllowed = false;
                        }
                    }
                    if (lineAllowed && policyLine.hasField("config")) {
                        JSONObject config = new JSONObject(policyLine.getString("config"));
                        if (config.has("restriction_days")) {
                            if (config.getInt("restriction_days") > 0) {
                                if (OEDate.getIntervalFromDateTime(selectedDate) > config.getInt("restriction_days")) {
                                    lineAllowed = false;
                                }
                            }
                        }
                    }
                    if (lineAllowed) {
                        if (policyLine.hasField("activity_required") && policyLine.getBoolean("activity_required")) {
                            if(policyLine.hasField("config")) {
                                JSONObject config = new JSONObject(policyLine.getString("config"));
                                if(config.has("activity_count")) {
                                    if(config.getInt("activity_count") > 0) {
                                        if(activityCount >= config.getInt("activity_count")) {
                                            damageRows.add(policyLine);
                                        }
                                    } else {
                                        if(!activityEmpty) {
                                            damageRows.add(policyLine);
                                        }
                                    }
                                } else {
                                    if(!activityEmpty) {
                                        damageRows.add(policyLine);
                                    }
                                }
                            } else {
                                if(!activityEmpty) {
                                    damageRows.add(policyLine);
                                }
                            }
                        } else {
                            damageRows.add(policyLine);
                        }
                    }
                }
                else if (policyLine.getString("exp_type").equalsIgnoreCase("venue")) {
                    boolean lineAllowed = true;
                    if (policyLine.hasField("beat_type_id")) {
                        if (policyLine.getM2ORecord("beat_type_id").getID() != selectedTravelTypeID) {
                            lineAllowed = false;
                        }
                    }
                    if (lineAllowed && policyLine.hasField("class_type")) {
                        if (!policyLine.getString("class_type").equalsIgnoreCase(selectedClass) && !policyLine.getString("class_type").equalsIgnoreCase("any")) {
                            lineAllowed = false;
                        }
                    }
                    if (lineAllowed && policyLine.hasField("config")) {
                        JSONObject config = new JSONObject(policyLine.getString("config"));
                        if (config.has("restriction_days")) {
                            if (config.getInt("restriction_days") > 0) {
                                if (OEDate.getIntervalFromDateTime(selectedDate) > config.getInt("restriction_days")) {
                                    lineAllowed = false;
                                }
                            }
                        }
                    }
                    if (lineAllowed) {
                        if (policyLine.hasField("activity_required") && policyLine.getBoolean("activity_required")) {
                            if(policyLine.hasField("config")) {
                                JSONObject config = new JSONObject(policyLine.getString("config"));
                                if(config.has("activity_count")) {
                                    if(config.getInt("activity_count") > 0) {
                                        if(activityCount >= config.getInt("activity_count")) {
                                            venueRows.add(policyLine);
                                        }
                                    } else {
                                        if(!activityEmpty) {
                                            venueRows.add(policyLine);
                                        }
                                    }
                                } else {
                                    if(!activityEmpty) {
                                        venueRows.add(policyLine);
                                    }
                                }
                            } else {
                                if(!activityEmpty) {
                                    venueRows.add(policyLine);
                                }
                            }
                        } else {
                            venueRows.add(policyLine);
                        }
                    }
                }
                else if (policyLine.getString("exp_type").equalsIgnoreCase("gift")) {
                    boolean lineAllowed = true;
                    if (policyLine.hasField("beat_type_id")) {
                        if (policyLine.getM2ORecord("beat_type_id").getID() != selectedTravelTypeID) {
                            lineAllowed = false;
                        }
                    }
                    if (lineAllowed && policyLine.hasField("class_type")) {
                        if (!policyLine.getString("class_type").equalsIgnoreCase(selectedClass) && !policyLine.getString("class_type").equalsIgnoreCase("any")) {
                            lineAllowed = false;
                        }
                    }
                    if (lineAllowed && policyLine.hasField("config")) {
                        JSONObject config = new JSONObject(policyLine.getString("config"));
                        if (config.has("restriction_days")) {
                            if (config.getInt("restriction_days") > 0) {
                                if (OEDate.getIntervalFromDateTime(selectedDate) > config.getInt("restriction_days")) {
                                    lineAllowed = false;
                                }
                            }
                        }
                    }
                    if (lineAllowed) {
                        if (policyLine.hasField("activity_required") && policyLine.getBoolean("activity_required")) {
                            if(policyLine.hasField("config")) {
                                JSONObject config = new JSONObject(policyLine.getString("config"));
                                if(config.has("activity_count")) {
                                    if(config.getInt("activity_count") > 0) {
                                        if(activityCount >= config.getInt("activity_count")) {
                                            giftRows.add(policyLine);
                                        }
                                    } else {
                                        if(!activityEmpty) {
                                            giftRows.add(policyLine);
                                        }
                                    }
                                } else {
                                    if(!activityEmpty) {
                                        giftRows.add(policyLine);
                                    }
                                }
                            } else {
                                if(!activityEmpty) {
                                    giftRows.add(policyLine);
                                }
                            }
                        } else {
                            giftRows.add(policyLine);
                        }
                    }
                }
                else {
                    boolean lineAllowed = true;
                    if (policyLine.hasField("beat_type_id")) {
                        if (policyLine.getM2ORecord("beat_type_id").getID() != selectedTravelTypeID) {
                            lineAllowed = false;
                        }
                    }
                    if (lineAllowed && policyLine.hasField("class_type")) {
                        if (!policyLine.getString("class_type").equalsIgnoreCase(selectedClass) && !policyLine.getString("class_type").equalsIgnoreCase("any")) {
                            lineAllowed = false;
                        }
                    }
                    if (lineAllowed && policyLine.hasField("config")) {
                        JSONObject config = new JSONObject(policyLine.getString("config"));
                        if (config.has("restriction_days")) {
                            if (config.getInt("restriction_days") > 0) {
                                if (OEDate.getIntervalFromDateTime(selectedDate) > config.getInt("restriction_days")) {
                                    lineAllowed = false;
                                }
                            }
                        }
                    }
                    if (lineAllowed) {
                        // On a day with activity, every "other" line passes. On a day without
                        // activity, only lines whose activity_required is false pass. Unlike the
                        // named branches, this reads activity_required without first checking
                        // hasField.
                        if(activityEmpty) {
                            if(!policyLine.getBoolean("activity_required")) {
                                otherRows.add(policyLine);
                            }
                        } else {
                            otherRows.add(policyLine);
                        }
                    }
                }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A category with at least one row gets an adapter, a sized grid and a click handler.
            // An empty category has its whole card hidden instead.
            if (travelRows.size() > 0) {

                expenseTypeItemAdapter = new ExpenseTypeItemAdapter(mContext, travelRows);
                travelsGridView.setAdapter(expenseTypeItemAdapter);
                // Sized for three columns, which must match the column count the layout gives this
                // grid.
                setGridViewHeightBasedOnChildren(travelsGridView, 3);

                // Tapping a cell either adds one pending expense and closes the popup, or shows a
                // toast and leaves the popup open.
                travelsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        boolean condition = true;
                        // allow_multiple_expense set to true skips both duplicate checks, so the
                        // same line can be picked any number of times in a day.
                        if(travelRows.get(position).hasField("allow_multiple_expense") && travelRows.get(position).getBoolean("allow_multiple_expense")) {
                            condition = true;
                        } else {
                            try {

                                // Looks for an existing saved expense from this policy line for
                                // the current user on the selected date, leaving out rejected and
                                // cancelled ones. One match is enough to block the pick.
                                String req = "expense_line_id = " + travelRows.get(position).getString("id") + " and salesman_id = " + OEUser.current(mContext).getUserId() + " and not (state is 'rejected' or state is 'cancelled') and strftime('%Y-%m-%d',expense_date) = '" + selectedDate.substring(0, 10) + "'";
                                List<OEDataRow> existingExpenses = new SaleExpenseDB(mContext).selectRaw(req);

                                if (existingExpenses.size() > 0) {
                                    condition = false;
                                } else {
                                    try {
                                        // Also blocks a line that was already picked in this
                                        // session but not yet saved, by matching expense_line_id
                                        // against the policy line's id.
                                        for (OEDataRow expenseLine : singleInstance.expenseLines) {
                                            if (expenseLine.getInt("expense_line_id") == travelRows.get(position).getInt("id")) {
                                                condition = false;
                                                break;
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                            } catch (Exception e) {
                                condition = false;
                                e.printStackTrace();
                            }
                        }

                        if(condition) {

                            // Carries the policy line id as a string and the user id from show's
                            // bundle, the two values makeExpenseEntry reads.
                            Bundle entryBundle = new Bundle();
                            entryBundle.putString("policyLineID", travelRows.get(position).getString("id"));
                            entryBundle.putInt("user_id", userID);

                            try {
                                makeExpenseEntry(entryBundle);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(mContext, "The expense could not be added.", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // The popup closes only after makeExpenseEntry added the line.
                            expenseCategoryPopupWindow.dismiss();
                        } else {
                            // Shown both for a real duplicate and when the saved-expense lookup
                            // threw.
                            Toast.makeText(mContext, "Only one expense can be created in the Policy.", Toast.LENGTH_SHORT).show();
                        }


                    }
                });

            } else {
                // Hiding the card removes the header, expand icon and grid of a category that has
                // nothing to claim.
                travel_card_view.setVisibility(View.GONE);
            }

            // Stay grid: the same bind, size and click flow as travel, run against stayRows.
            if (stayRows.size() > 0) {

                expenseTypeItemAdapter = new ExpenseTypeItemAdapter(mContext, stayRows);
                stayGridView.setAdapter(expenseTypeItemAdapter);
                setGridViewHeightBasedOnChildren(stayGridView, 3);

                stayGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        boolean condition = true;
                        if(stayRows.get(position).hasField("allow_multiple_expense") && stayRows.get(position).getBoolean("allow_multiple_expense")) {
                            condition = true;
                        } else {
                            try {

                                String req = "expense_line_id = " + stayRows.get(position).getString("id") + " and salesman_id = " + OEUser.current(mContext).getUserId() + " and not (state is 'rejected' or state is 'cancelled') and strftime('%Y-%m-%d',expense_date) = '" + selectedDate.substring(0, 10) + "'";
                                List<OEDataRow> existingExpenses = new SaleExpenseDB(mContext).selectRaw(req);

                                if (existingExpenses.size() > 0) {
                                    condition = false;
                                } else {
                                    try {
                                        for (OEDataRow expenseLine : singleInstance.expenseLines) {
                                            if (expenseLine.getInt("expense_line_id") == stayRows.get(position).getInt("id")) {
                                                condition = false;
                                                break;
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                            } catch (Exception e) {
                                condition = false;
                                e.printStackTrace();
                            }
                        }

                        if(condition) {

                            Bundle entryBundle = new Bundle();
                            entryBundle.putString("policyLineID", stayRows.get(position).getString("id"));
                            entryBundle.putInt("user_id", userID);

                            try {
                                makeExpenseEntry(entryBundle);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(mContext, "The expense could not be added.", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            expenseCategoryPopupWindow.dismiss();
                        } else {
                            Toast.makeText(mContext, "Only one expense can be created in the Policy.", Toast.LENGTH_SHORT).show();
                        }


                    }
                });

            } else {
                stay_card_view.setVisibility(View.GONE);
            }

            // Daily allowance grid: the same flow, indexed into daRows.
            if (daRows.size() > 0) {

                expenseTypeItemAdapter = new ExpenseTypeItemAdapter(mContext, daRows);
                daGridView.setAdapter(expenseTypeItemAdapter);
                setGridViewHeightBasedOnChildren(daGridView, 3);

                daGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        boolean condition = true;
                        if(daRows.get(position).hasField("allow_multiple_expense") && daRows.get(position).getBoolean("allow_multiple_expense")) {
                            condition = true;
                        } else {
                            try {

                                String req = "expense_line_id = " + daRows.get(position).getString("id") + " and salesman_id = " + OEUser.current(mContext).getUserId() + " and not (state is 'rejected' or state is 'cancelled') and strftime('%Y-%m-%d',expense_date) = '" + selectedDate.substring(0, 10) + "'";
                                List<OEDataRow> existingExpenses = new SaleExpenseDB(mContext).selectRaw(req);

                                if (existingExpenses.size() > 0) {
                                    condition = false;
                                } else {
                                    try {
                                        for (OEDataRow expenseLine : singleInstance.expenseLines) {
                                            if (expenseLine.getInt("expense_line_id") == daRows.get(position).getInt("id")) {
                                                condition = false;
                                                break;
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                            } catch (Exception e) {
                                condition = false;
                                e.printStackTrace();
                            }
                        }

                        if(condition) {

                            Bundle entryBundle = new Bundle();
                            entryBundle.putString("policyLineID", daRows.get(position).getString("id"));
                            entryBundle.putInt("user_id", userID);

                            try {
                                makeExpenseEntry(entryBundle);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(mContext, "The expense could not be added.", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            expenseCategoryPopupWindow.dismiss();
                        } else {
                            Toast.makeText(mContext, "Only one expense can be created in the Policy.", Toast.LENGTH_SHORT).show();
                        }


                    }
                });

            } else {
                daily_allowance_card_view.setVisibility(View.GONE);
            }

            // Grid for every unmatched exp_type. Its rows may have come through the looser
            // activity rule above.
            if (otherRows.size() > 0) {

                expenseTypeItemAdapter = new ExpenseTypeItemAdapter(mContext, otherRows);
                othersGridView.setAdapter(expenseTypeItemAdapter);
                setGridViewHeightBasedOnChildren(othersGridView, 3);

                othersGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        boolean condition = true;
                        if(otherRows.get(position).hasField("allow_multiple_expense") && otherRows.get(position).getBoolean("allow_multiple_expense")) {
                            condition = true;
                        } else {
                            try {

                                String req = "expense_line_id = " + otherRows.get(position).getString("id") + " and salesman_id = " + OEUser.current(mContext).getUserId() + " and not (state is 'rejected' or state is 'cancelled') and strftime('%Y-%m-%d',expense_date) = '" + selectedDate.substring(0, 10) + "'";
                                List<OEDataRow> existingExpenses = new SaleExpenseDB(mContext).selectRaw(req);

                                if (existingExpenses.size() > 0) {
                                    condition = false;
                                } else {
                                    try {
                                        for (OEDataRow expenseLine : singleInstance.expenseLines) {
                                            if (expenseLine.getInt("expense_line_id") == otherRows.get(position).getInt("id")) {
                                                condition = false;
                                                break;
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                            } catch (Exception e) {
                                condition = false;
                                e.printStackTrace();
                            }
                        }

                        if(condition) {

                            Bundle entryBundle = new Bundle();
                            entryBundle.putString("policyLineID", otherRows.get(position).getString("id"));
                            entryBundle.putInt("user_id", userID);

                            try {
                                makeExpenseEntry(entryBundle);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(mContext, "The expense could not be added.", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            expenseCategoryPopupWindow.dismiss();
                        } else {
                            Toast.makeText(mContext, "Only one expense can be created in the Policy.", Toast.LENGTH_SHORT).show();
                        }


                    }
                });

            } else {
                others_card_view.setVisibility(View.GONE);
            }

            // Scheme grid: duplicate checks and entry creation use schemeRows.
            if (schemeRows.size() > 0) {

                expenseTypeItemAdapter = new ExpenseTypeItemAdapter(mContext, schemeRows);
                schemesGridView.setAdapter(expenseTypeItemAdapter);
                setGridViewHeightBasedOnChildren(schemesGridView, 3);

                schemesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        boolean condition = true;
                        if(schemeRows.get(position).hasField("allow_multiple_expense") && schemeRows.get(position).getBoolean("allow_multiple_expense")) {
                            condition = true;
                        } else {
                            try {

                                String req = "expense_line_id = " + schemeRows.get(position).getString("id") + " and salesman_id = " + OEUser.current(mContext).getUserId() + " and not (state is 'rejected' or state is 'cancelled') and strftime('%Y-%m-%d',expense_date) = '" + selectedDate.substring(0, 10) + "'";
                                List<OEDataRow> existingExpenses = new SaleExpenseDB(mContext).selectRaw(req);

                                if (existingExpenses.size() > 0) {
                                    condition = false;
                                } else {
                                    try {
                                        for (OEDataRow expenseLine : singleInstance.expenseLines) {
                                            if (expenseLine.getInt("expense_line_id") == schemeRows.get(position).getInt("id")) {
                                                condition = false;
                                                break;
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                            } catch (Exception e) {
                                condition = false;
                                e.printStackTrace();
                            }
                        }

                        if(condition) {

                            Bundle entryBundle = new Bundle();
                            entryBundle.putString("policyLineID", schemeRows.get(position).getString("id"));
                            entryBundle.putInt("user_id", userID);

                            try {
                                makeExpenseEntry(entryBundle);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(mContext, "The expense could not be added.", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            expenseCategoryPopupWindow.dismiss();
                        } else {
                            Toast.makeText(mContext, "Only one expense can be created in the Policy.", Toast.LENGTH_SHORT).show();
                        }


                    }
                });

            } else {
                scheme_card_view.setVisibility(View.GONE);
            }

            // Damage grid: duplicate checks and entry creation use damageRows.
            if (damageRows.size() > 0) {

                expenseTypeItemAdapter = new ExpenseTypeItemAdapter(mContext, damageRows);
                damagesGridView.setAdapter(expenseTypeItemAdapter);
                setGridViewHeightBasedOnChildren(damagesGridView, 3);

                damagesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        boolean condition = true;
                        if(damageRows.get(position).hasField("allow_multiple_expense") && damageRows.get(position).getBoolean("allow_multiple_expense")) {
                            condition = true;
                        } else {
                            try {

                                String req = "expense_line_id = " + damageRows.get(position).getString("id") + " and salesman_id = " + OEUser.current(mContext).getUserId() + " and not (state is 'rejected' or state is 'cancelled') and strftime('%Y-%m-%d',expense_date) = '" + selectedDate.substring(0, 10) + "'";
                                List<OEDataRow> existingExpenses = new SaleExpenseDB(mContext).selectRaw(req);

                                if (existingExpenses.size() > 0) {
                                    condition = false;
                                } else {
                                    try {
                                        for (OEDataRow expenseLine : singleInstance.expenseLines) {
                                            if (expenseLine.getInt("expense_line_id") == damageRows.get(position).getInt("id")) {
                                                condition = false;
                                                break;
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                            } catch (Exception e) {
                                condition = false;
                                e.printStackTrace();
                            }
                        }

                        if(condition) {

                            Bundle entryBundle = new Bundle();
                            entryBundle.putString("policyLineID", damageRows.get(position).getString("id"));
                            entryBundle.putInt("user_id", userID);

                            try {
                                makeExpenseEntry(entryBundle);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(mContext, "The expense could not be added.", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            expenseCategoryPopupWindow.dismiss();
                        } else {
                            Toast.makeText(mContext, "Only one expense can be created in the Policy.", Toast.LENGTH_SHORT).show();
                        }


                    }
                });

            } else {
                damages_card_view.setVisibility(View.GONE);
            }

            // Venue grid: duplicate checks and entry creation use venueRows.
            if (venueRows.size() > 0) {

                expenseTypeItemAdapter = new ExpenseTypeItemAdapter(mContext, venueRows);
                venueGridView.setAdapter(expenseTypeItemAdapter);
                setGridViewHeightBasedOnChildren(venueGridView, 3);

                venueGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        boolean condition = true;
                        if(venueRows.get(position).hasField("allow_multiple_expense") && venueRows.get(position).getBoolean("allow_multiple_expense")) {
                            condition = true;
                        } else {
                            try {

                                String req = "expense_line_id = " + venueRows.get(position).getString("id") + " and salesman_id = " + OEUser.current(mContext).getUserId() + " and not (state is 'rejected' or state is 'cancelled') and strftime('%Y-%m-%d',expense_date) = '" + selectedDate.substring(0, 10) + "'";
                                List<OEDataRow> existingExpenses = new SaleExpenseDB(mContext).selectRaw(req);

                                if (existingExpenses.size() > 0) {
                                    condition = false;
                                } else {
                                    try {
                                        for (OEDataRow expenseLine : singleInstance.expenseLines) {
                                            if (expenseLine.getInt("expense_line_id") == venueRows.get(position).getInt("id")) {
                                                condition = false;
                                                break;
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                            } catch (Exception e) {
                                condition = false;
                                e.printStackTrace();
                            }
                        }

                        if(condition) {

                            Bundle entryBundle = new Bundle();
                            entryBundle.putString("policyLineID", venueRows.get(position).getString("id"));
                            entryBundle.putInt("user_id", userID);

                            try {
                                makeExpenseEntry(entryBundle);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(mContext, "The expense could not be added.", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            expenseCategoryPopupWindow.dismiss();
                        } else {
                            Toast.makeText(mContext, "Only one expense can be created in the Policy.", Toast.LENGTH_SHORT).show();
                        }


                    }
                });

            } else {
                venue_card_view.setVisibility(View.GONE);
            }

            // Gift grid: the last category. After it, every card has either a bound grid or is
            // hidden.
            if (giftRows.size() > 0) {

                expenseTypeItemAdapter = new ExpenseTypeItemAdapter(mContext, giftRows);
                giftGridView.setAdapter(expenseTypeItemAdapter);
                setGridViewHeightBasedOnChildren(giftGridView, 3);

                giftGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        boolean condition = true;
                        if(giftRows.get(position).hasField("allow_multiple_expense") && giftRows.get(position).getBoolean("allow_multiple_expense")) {
                            condition = true;
                        } else {
                            try {

                                String req = "expense_line_id = " + giftRows.get(position).getString("id") + " and salesman_id = " + OEUser.current(mContext).getUserId() + " and not (state is 'rejected' or state is 'cancelled') and strftime('%Y-%m-%d',expense_date) = '" + selectedDate.substring(0, 10) + "'";
                                List<OEDataRow> existingExpenses = new SaleExpenseDB(mContext).selectRaw(req);

                                if (existingExpenses.size() > 0) {
                                    condition = false;
                                } else {
                                    try {
                                        for (OEDataRow expenseLine : singleInstance.expenseLines) {
                                            if (expenseLine.getInt("expense_line_id") == giftRows.get(position).getInt("id")) {
                                                condition = false;
                                                break;
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                            } catch (Exception e) {
                                condition = false;
                                e.printStackTrace();
                            }
                        }

                        if(condition) {

                            Bundle entryBundle = new Bundle();
                            entryBundle.putString("policyLineID", giftRows.get(position).getString("id"));
                            entryBundle.putInt("user_id", userID);

                            try {
                                makeExpenseEntry(entryBundle);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(mContext, "The expense could not be added.", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            expenseCategoryPopupWindow.dismiss();
                        } else {
                            Toast.makeText(mContext, "Only one expense can be created in the Policy.", Toast.LENGTH_SHORT).show();
                        }


                    }
                });

            } else {
                gift_card_view.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            // Reached when something outside the per-line loop fails, such as a query, the class
            // label or the travel type lookup. Cards handled before the failure keep their state.
            e.printStackTrace();
            Toast.makeText(mContext, "Some expense categories could not be loaded.", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Builds one draft expense row from the chosen policy line and appends it to the shared
     * pending list. Nothing here writes to a database. Any exception escapes to the click handler,
     * which shows a toast and keeps the popup open.
     */
    private void makeExpenseEntry(Bundle b) throws Exception {

        // Overwrites the field with the value the click handler copied from it, so the stored user
        // id does not change.
        userID = b.getInt("user_id");

        // Takes the first mapping row for the user. Its two related users become the approvers of
        // the new line.
        List<OEDataRow> userMappings = new ExpenseUserMappingDB(mContext).selectRaw("user_id = " + userID);
        OEDataRow userMapping = userMappings.get(0);

        // The id travels as a string in the bundle and is parsed back here. A non-numeric value
        // throws NumberFormatException before anything is built.
        int policyLineID = Integer.parseInt(b.getString("policyLineID"));
        OEDataRow policyLine = new ExpensePolicyLinesDB(mContext).select(policyLineID);
        // getID of each related record supplies the approver ids that are written to app1_id and
        // app2_id further down.
        int temp1ID = userMapping.getM2ORecord("user_id1").getID();
        int temp2ID = userMapping.getM2ORecord("user_id2").getID();

        // Loads the same policy line a second time just to read its policy_id. That id is used
        // both for the policy record and for expense_policy_id on the new row.
        int policyID = new ExpensePolicyLinesDB(mContext).select(policyLineID).getM2ORecord("policy_id").getID();
        String expenseType = policyLine.getString("exp_type");

        // Read only for company_tax_id, which is copied to the new row when the policy has it.
        OEDataRow policyRecord = new ExpensePolicyDB(mContext).select(policyID);

        // The row is built field by field and added to the list only at the very end. A failure at
        // any step therefore leaves the pending list unchanged.
        OEDataRow expenseLine = new OEDataRow();

        if(policyLine.hasField("name")) {
            expenseLine.put("name", policyLine.getString("name"));
        }
        // Starts with an amount of 0. The submitted date is taken from OEDate at the moment of the
        // pick, not from the selected day.
        expenseLine.put("submitted_date", OEDate.getDate());
        expenseLine.put("amount", 0);
        expenseLine.put("salesman_id", userID);
        expenseLine.put("team_id", OEUser.current(mContext).getDefaultTeam());
        expenseLine.put("expense_line_id", policyLine.getInt("id"));

        // has_gst is false when the line has no tax_type or its tax_type is "no_tax" in any case.
        // Any other tax_type makes it true.
        if(policyLine.hasField("tax_type")) {
            expenseLine.put("tax_type", policyLine.getString("tax_type"));
            if(policyLine.getString("tax_type").equalsIgnoreCase("no_tax")) {
                expenseLine.put("has_gst", false);
            } else {
                expenseLine.put("has_gst", true);
            }
        } else {
            expenseLine.put("has_gst", false);
        }

        // Read without a hasField check, unlike the optional fields around it, so the policy line
        // is expected to always carry bill_mandatory.
        expenseLine.put("bill_mandatory", policyLine.getBoolean("bill_mandatory"));
        expenseLine.put("expense_policy_id", policyID);
        // travel_type, stay_type and allowance_type are lowercased and copied for every category,
        // even when the line's exp_type is a different one.
        expenseLine.put("travel_type", policyLine.getString("travel_type").toLowerCase());
        expenseLine.put("stay_type", policyLine.getString("stay_type").toLowerCase());
        expenseLine.put("allowance_type", policyLine.getString("allowance_type").toLowerCase());

        // claim_amount and max_claim_amount are copied as strings only when present, so rows from
        // lines without them lack those keys entirely.
        if(policyLine.hasField("claim_amount")) {
            expenseLine.put("claim_amount", policyLine.getString("claim_amount"));
        }
        // At most one rate is copied. When a config has both perkm and pernight, only perkm is
        // kept.
        if(policyLine.hasField("config")) {
            JSONObject config = new JSONObject(policyLine.getString("config"));
            if(config.has("perkm")) {
                expenseLine.put("perkm", config.getString("perkm"));
            } else if (config.has("pernight")){
                expenseLine.put("pernight", config.getString("pernight"));
            }
        }
        // Copied as given. No comparison with claim_amount is made here.
        if(policyLine.hasField("max_claim_amount")) {
            expenseLine.put("max_claim_amount", policyLine.getString("max_claim_amount"));
        }

        expenseLine.put("exp_type", expenseType);
        // Taken from the policy record and not the line, so every line under one policy shares the
        // same company_tax_id.
        if (policyRecord.hasField("company_tax_id")) {
            expenseLine.put("company_tax_id", policyRecord.getString("company_tax_id"));
        }
        // Start and end location fields start as empty strings and are filled later in the expense
        // flow.
        expenseLine.put("lat", "");
        expenseLine.put("long", "");
        expenseLine.put("area", "");
        expenseLine.put("zone", "");
        expenseLine.put("end_lat", "");
        expenseLine.put("end_long", "");
        expenseLine.put("end_area", "");
        expenseLine.put("end_zone", "");
        // Each new row starts in state "new". The duplicate query above treats that state as
        // active, so once saved it blocks a second pick of a single-use line.
        expenseLine.put("state", "new");
        expenseLine.put("note", "");
        expenseLine.put("distance", "");
        // Both approver ids from the user mapping are stored with every line, whatever its
        // category.
        expenseLine.put("app1_id", temp1ID);
        expenseLine.put("app2_id", temp2ID);
        // A fresh, empty list, so attachments are never shared between draft rows.
        expenseLine.put("image_paths", new ArrayList<String>());

        // Appends through singleInstance to the caller's list. The popup is dismissed only after
        // this returns without an exception.
        singleInstance.expenseLines.add(expenseLine);

    }

}
