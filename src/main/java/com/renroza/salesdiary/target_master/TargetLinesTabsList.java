/*
 * Shows one period's sales target for a salesman, retailer or distributor. The screen has a
 * summary card with target, achievement, month projection, balance and a coloured progress bar,
 * plus a swipeable header of sub-target groups whose lines appear below. onCreateView reads the
 * arguments, resolves the subject row and period name, wires the previous and next buttons, then
 * calls loadData. loadData calls loadUIData, which queries the master record, groups its
 * target_lines into categoriesDataList and finalResultObj, and fills the views; loadData then
 * attaches the pager listener that reads those two structures. Period navigation syncs the
 * neighbouring period in the background, switches period_id and reloads.
 */
package com.renroza.salesdiary.target_master;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.CurrencyHelper;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.util.MathHelper;
import com.tmall.ultraviewpager.UltraViewPager;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * period_id is the period currently displayed. Every reload rebuilds categoriesDataList,
 * finalResultObj and master_id from it and from the subject ids.
 */
public class TargetLinesTabsList extends BaseFragment {
    ExpandableListView expandableListView;
    ListView categoryDetailListView;
    TextView categoryHeader;
    LinearLayout layoutPrevious, layoutNext, layoutFrequency;
    TextView tvPeriod, main_target_name, mainBalance, mainProgressValue, mainTarget, mainTargetAchievedValue, monthProjection, btgLabel;
    /**
     * A zero id means the argument was not supplied. salesman_id takes precedence, and partner_id
     * is used only when target_type is "retailer" or "distributor".
     */
    int salesman_id, period_id, partner_id;
    /**
     * Id of the neighbouring period being synced by a background task; reset to 0 before each
     * navigation attempt.
     */
    int temp_period_id = 0;
    /**
     * Compared case-insensitively with "retailer" and "distributor"; any other value takes the
     * salesman path. It is also put into the screen title and the master-record query.
     */
    String target_type;
    TargetLinesItemAdapter targetLinesItemAdapter;
    OEDataRow salesmanRow = null;
    OEDataRow retailerRow = null;
    OEDataRow distributorRow = null;
    UltraViewPager headerViewPager;
    ImageView mainTargetProgressIndicator;
    /**
     * One row per sub-target group with name, target_type, totalTarget, totalAchieved and ids; its
     * order matches the header pager's positions.
     */
    List<OEDataRow> categoriesDataList;
    LinearLayout secondaryTargetLayout;
    RoundCornerProgressBar mainTargetProgress;
    /**
     * Maps each group name in categoriesDataList to that group's full target line rows.
     */
    Map<String, List<OEDataRow>> finalResultObj;
    /**
     * Id of the master target record whose lines were grouped in the last load.
     */
    int master_id;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.target_lines_list, container, false);
        headerViewPager = (UltraViewPager) view.findViewById(R.id.headerList);
        categoryDetailListView = (ListView) view.findViewById(R.id.categoryDetailList);
        expandableListView = (ExpandableListView) view.findViewById(R.id.expandableListView);
        categoryHeader = (TextView) view.findViewById(R.id.categoryHeader);
        layoutNext = (LinearLayout) view.findViewById(R.id.layoutNext);
        layoutPrevious = (LinearLayout) view.findViewById(R.id.layoutPrevious);
        layoutFrequency = (LinearLayout) view.findViewById(R.id.layoutFrequency);
        tvPeriod = (TextView) view.findViewById(R.id.tvPeriod);
        main_target_name = (TextView) view.findViewById(R.id.main_target_name);
        monthProjection = (TextView) view.findViewById(R.id.monthProjection);
        mainTargetAchievedValue = (TextView) view.findViewById(R.id.mainAchievedValue);
        mainBalance = (TextView) view.findViewById(R.id.mainBalance);
        btgLabel = (TextView) view.findViewById(R.id.btgLabel);
        mainProgressValue = (TextView) view.findViewById(R.id.mainProgressValue);
        mainTarget = (TextView) view.findViewById(R.id.mainTarget);
        mainTargetProgress = (RoundCornerProgressBar) view.findViewById(R.id.mainProgress);
        secondaryTargetLayout = (LinearLayout) view.findViewById(R.id.secondaryTargetLayout);
        mainTargetProgressIndicator = (ImageView) view.findViewById(R.id.mainProgressIndicator);
        // With no arguments, or no period_id argument, the current month period from JcPeriodDB is
        // used.
        Bundle arg = getArguments();
        if (arg != null) {
            if (arg.containsKey("target_type")) {
                target_type = arg.getString("target_type");
            }
            if (arg.containsKey("salesman_id")) {
                salesman_id = arg.getInt("salesman_id");
            }
            if (arg.containsKey("partner_id")) {
                partner_id = arg.getInt("partner_id");
                // getInt yields 0 when the stored value is not an int, so a partner id passed as a
                // String is parsed instead; for example "42" becomes 42.
                if(partner_id == 0 && arg.get("partner_id") instanceof String){
                    partner_id = Integer.parseInt(arg.getString("partner_id"));
                }
            }
            if (arg.containsKey("period_id")) {
                period_id = arg.getInt("period_id");
            } else {
                period_id = JcPeriodDB.getMonthPeriodId(mContext);
            }
        } else {
            period_id = JcPeriodDB.getMonthPeriodId(mContext);
        }
        // Default title without a name; it is replaced below when the subject row and its name
        // field are found.
        String titleMessage = target_type + " Sub Target";
        try {
            if (salesman_id > 0) {
                salesmanRow = (new ResUsersDB(mContext)).select(salesman_id);
                if (salesmanRow != null) {

                    if (salesmanRow.hasField("user_name"))
                        titleMessage = salesmanRow.getString("user_name") + " " + target_type + " Sub Target";
                }
            } else if (partner_id > 0 && target_type.equalsIgnoreCase("retailer")) {
                retailerRow = (new RetailerDB(mContext)).select(partner_id);
                if (retailerRow != null) {
                    if (retailerRow.hasField("name")) {
                        titleMessage = retailerRow.getString("name") + " " + target_type + " Sub Target";
                    }
                }
            } else if (partner_id > 0 && target_type.equalsIgnoreCase("distributor")) {
                distributorRow = (new DistributorDB(mContext)).select(partner_id);
                if (distributorRow != null) {
                    if (distributorRow.hasField("name")) {
                        titleMessage = distributorRow.getString("name") + " " + target_type + " Sub Target";
                    }
                }
            }
            // The period name fills tvPeriod. Any exception from these lookups is printed, and the
            // title is still set afterwards with whatever name was resolved.
            OEDataRow periodRecord = (new JcPeriodDB(mContext).select(period_id));
            tvPeriod.setText(periodRecord.getString("name"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        scope.main().setTitle(titleMessage);
        // Navigation exceptions are printed rather than propagated out of the click handler.
        layoutNext.setOnClickListener(view1 -> {
            try {
                frequencyNext();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        layoutPrevious.setOnClickListener(view1 -> {
            try {
                frequencyPrevious();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Populates the screen for the period chosen above.
        loadData();
        return view;
    }


    /**
     * Reads the current period's prev_id many-to-one link. If it resolves to a record, the target
     * data for that period is synced under a "Downloading Data" task, and the completion callback
     * switches the screen to it. Otherwise an alert is shown and nothing changes.
     */
    private void frequencyPrevious() throws Exception {
        OEDataRow currentPeriodRecord = (new JcPeriodDB(mContext).select(period_id));
        temp_period_id = 0;
        if (currentPeriodRecord != null && currentPeriodRecord.hasField("prev_id") && currentPeriodRecord.getM2ORecord("prev_id").browse() != null) {
            PerformAsyncTask(mContext, "Downloading Data", new Callable<String>() {
                @Override
                public String call() throws Exception {
                    // In this method the id is assigned inside the background callable, just
                    // before the sync that uses it.
                    temp_period_id = currentPeriodRecord.getM2ORecord("prev_id").getID();
                    TargetMasterDB.performSyncForPeriod(mContext, temp_period_id);
                    return null;
                }
            }, () -> {
                // period_id changes only after the sync completes, so the old period stays on
                // screen while downloading.
                period_id = currentPeriodRecord.getM2ORecord("prev_id").getID();
                tvPeriod.setText(currentPeriodRecord.getM2ORecord("prev_id").browse().getString("name"));
                loadData();
                return null;
            });
        } else {
            ShowAlertDialog(mContext, "Period not Found", "Previous period not Found");

        }
    }

    /**
     * Same flow as frequencyPrevious but follows the next_id link of the current period.
     */
    private void frequencyNext() throws Exception {
        OEDataRow currentPeriodRecord = (new JcPeriodDB(mContext).select(period_id));
        temp_period_id = 0;
        if (currentPeriodRecord != null && currentPeriodRecord.hasField("next_id") && currentPeriodRecord.getM2ORecord("next_id").browse() != null) {
            // Assigned before the task starts so the background callable reads the target period
            // id.
            temp_period_id = currentPeriodRecord.getM2ORecord("next_id").getID();
            PerformAsyncTask(mContext, "Downloading Data", new Callable<String>() {
                @Override
                public String call() throws Exception {
                    TargetMasterDB.performSyncForPeriod(mContext, temp_period_id);
                    return null;
                }
            }, () -> {
                period_id = currentPeriodRecord.getM2ORecord("next_id").getID();
                tvPeriod.setText(currentPeriodRecord.getM2ORecord("next_id").browse().getString("name"));
                loadData();
                return null;
            });
        } else {
            ShowAlertDialog(mContext, "Period not Found", "Next period not Found");
        }
    }

    /**
     * loadUIData catches its own exceptions, so this catch only sees failures while attaching the
     * pager listener.
     */
    private void loadData() {
        try {
            loadUIData();

            // The listener is attached again on each load; it reads the fields at selection time,
            // so it always uses the latest categoriesDataList and finalResultObj.
            headerViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float v, int i1) {

                }

                @Override
                public void onPageSelected(int position) {
                    // In infinite-loop mode the pager can report positions past the list size, so
                    // the position is wrapped. With 5 groups, position 7 maps to group 2. The
                    // map's size equals the group count because its keys are group names from a
                    // GROUP BY.
                    int p = position % finalResultObj.size();
                    categoryHeader.setText(categoriesDataList.get(p).getString("name").toUpperCase());
                    String groupName = categoriesDataList.get(p).getString("name");
                    String targetType = categoriesDataList.get(p).getString("target_type");
                    List<OEDataRow> sublist = finalResultObj.get(groupName);
                    // "Focus Product" groups use the expandable list with TargetLineItemsAdapter,
                    // and every other group uses the flat list. Only one of the two lists is
                    // visible at a time.
                    if (targetType.equalsIgnoreCase("Focus Product")) {
                        try {
                            categoryDetailListView.setVisibility(View.GONE);
                            expandableListView.setVisibility(View.VISIBLE);
                            TargetLineItemsAdapter detailAdapter = new TargetLineItemsAdapter(mContext, sublist);
                            expandableListView.setAdapter(detailAdapter);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        categoryDetailListView.setVisibility(View.VISIBLE);
                        expandableListView.setVisibility(View.GONE);
                        targetLinesItemAdapter = new TargetLinesItemAdapter(mContext, sublist);
                        categoryDetailListView.setAdapter(targetLinesItemAdapter);
                        targetLinesItemAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        } catch (Exception ex) {
            ShowAlertDialog(mContext, "Target not set.", "Something wrong with Target data. Kindly check with support team.");
            ex.printStackTrace();
        }

    }

    /**
     * Resets both group structures and finds the master target record for the current period. It
     * fills the summary card, then groups that record's lines and shows the first group. When
     * there is no master record or no lines, an explanatory message is shown instead.
     */
    private void loadUIData() {
        try {
            finalResultObj = new HashMap<>();
            categoriesDataList = new ArrayList<>();
            List<OEDataRow> details;
            List<OEDataRow> mainTargetRecord;
            long monthProjectedValue;
            // Escape quotes before placing the value inside the SQL literal
            String safeTargetType = target_type.replace("'", "''");
            // Distributor and retailer targets are matched on partner_id, and others on
            // salesman_id. All are filtered by period and target_type.
            if (target_type.equalsIgnoreCase("distributor")) {
                mainTargetRecord = (new TargetMasterDB(mContext)).selectRaw("period_id = " + period_id + " and partner_id = " + partner_id + " and target_type = '" + safeTargetType + "'");

            } else if (target_type.equalsIgnoreCase("retailer")) {
                mainTargetRecord = (new TargetMasterDB(mContext)).selectRaw("period_id = " + period_id + " and partner_id = " + partner_id + " and target_type = '" + safeTargetType + "'");

            } else {
                mainTargetRecord = (new TargetMasterDB(mContext)).selectRaw("period_id = " + period_id + " and salesman_id = " + salesman_id + " and target_type = '" + safeTargetType + "'");

            }
            String titleMessage = "";
            // The card title uses the subject row loaded in onCreateView for the same target_type.
            if (mainTargetRecord.size() > 0) {
                secondaryTargetLayout.setVisibility(View.VISIBLE);
                if (target_type.equalsIgnoreCase("distributor")) {

                    titleMessage = distributorRow.getString("name");

                } else if (target_type.equalsIgnoreCase("retailer")) {

                    titleMessage = retailerRow.getString("name");

                } else {

                    titleMessage = salesmanRow.getString("user_name");
                }
            }
            if (mainTargetRecord.size() > 0) {
                main_target_name.setText(titleMessage);
                // Only the first matching master record is used. A missing or non-positive target
                // or achievement displays "0" and leaves its float at 0.
                float maintarget = 0;
                float mainAchievement = 0;
                if (mainTargetRecord.get(0).hasField("target") && mainTargetRecord.get(0).getDouble("target") > 0) {
                    mainTarget.setText("" + MathHelper.roundConfig(mainTargetRecord.get(0).getString("target")));
                    maintarget = mainTargetRecord.get(0).getFloat("target");
                } else {
                    mainTarget.setText("0");
                }
                if (mainTargetRecord.get(0).hasField("achievement") && mainTargetRecord.get(0).getDouble("achievement") > 0) {
                    mainTargetAchievedValue.setText("" + MathHelper.roundConfig(mainTargetRecord.get(0).getString("achievement")));
                    mainAchievement = mainTargetRecord.get(0).getFloat("achievement");
                } else {
                    mainTargetAchievedValue.setText("0");
                }
                float percentage = 0;
                // With a zero target, projection, balance and percentage are skipped. The
                // percentage stays 0, which avoids dividing by zero.
                if (maintarget > 0) {
                    int currentYear = 0;
                    int currentMonth = 0;
                    int totalDays = 0;
                    int daysPassed = 0;
                    // For the current month period, daysPassed is today's day of month and
                    // totalDays is the month length. For any other period, both come from the
                    // end_date day, so the whole period counts as elapsed. Dates are read by fixed
                    // positions: year 0–4, month 5–7 (made 0-based for Calendar), day 8–10. A
                    // start month of "03" gives 2.
                    if (JcPeriodDB.getMonthPeriodId(mContext) == period_id) {
                        Calendar calendar = Calendar.getInstance();
                        daysPassed = calendar.get(Calendar.DAY_OF_MONTH);
                        currentYear = calendar.get(Calendar.YEAR);
                        currentMonth = calendar.get(Calendar.MONTH);
                        totalDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                    } else {
                        OEDataRow periodRecord = (new JcPeriodDB(mContext).select(period_id));
                        currentYear = Integer.parseInt(periodRecord.getString("start_date").substring(0, 4));
                        currentMonth = Integer.parseInt(periodRecord.getString("start_date").substring(5, 7)) - 1;
                        totalDays = Integer.parseInt(periodRecord.getString("end_date").substring(8, 10));
                        daysPassed = Integer.parseInt(periodRecord.getString("end_date").substring(8, 10));
                    }
                    // Project the achievement to the end of the period from the days counted so far
                    int workingDaysPassed = (daysPassed) - OEDate.countDayOccurence(currentYear, currentMonth, 1, daysPassed);
                    // Working days passed and working days in the period are each reduced by
                    // OEDate.countDayOccurence with day value 1. For example, daysPassed 14 minus
                    // 2 gives 12, and totalDays 30 minus 4 gives 26. An achievement of 12000 then
                    // projects to 12000/12*26 = 26000. Zero working days gives a projection of 0.
                    monthProjectedValue = workingDaysPassed > 0 ? (long) ((mainAchievement / workingDaysPassed) * (totalDays - OEDate.countDayOccurence(currentYear, currentMonth, 1, totalDays))) : 0;
                    monthProjection.setText(CurrencyHelper.getTwoDecimalCompactDisplay(monthProjectedValue));
                    // For an achievement of 12000 against a target of 16000, the percentage is 75.
                    percentage = (100 * mainAchievement) / maintarget;
                    // The balance to go is truncated to a long, so 16000 - 12000 gives 4000. It
                    // and its label are hidden once achievement reaches or passes the target.
                    long bTg = (long) (maintarget - mainAchievement);
                    if (bTg > 0) {
                        mainBalance.setText(CurrencyHelper.getTwoDecimalCompactDisplay(bTg));
                        mainBalance.setVisibility(View.VISIBLE);
                        btgLabel.setVisibility(View.VISIBLE);
                    } else {
                        mainBalance.setVisibility(View.GONE);
                        btgLabel.setVisibility(View.GONE);
                    }
                }
                // The percentage can exceed 100 when the target is over-achieved. The label
                // truncates it, so 74.9 shows "74%" while the colour band is yellow.
                mainTargetProgress.setProgress(percentage);
                mainProgressValue.setText((int) percentage + "%");
                // Colour bands: 75 and above is green with a like icon, 50 up to 75 is yellow with
                // a like icon, and below 50 is pink with a dislike icon. A zero target lands in
                // pink.
                if (percentage >= 75) {
                    mainTargetProgress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                    mainTargetProgressIndicator.setImageResource(R.drawable.ic_like);
                    mainProgressValue.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                } else if (percentage < 75 && percentage >= 50) {
                    mainTargetProgress.setProgressColor(mContext.getResources().getColor(R.color.yellowProgress));
                    mainTargetProgressIndicator.setImageResource(R.drawable.ic_like);
                    mainProgressValue.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
                } else {
                    mainTargetProgress.setProgressColor(mContext.getResources().getColor(R.color.pinkProgress));
                    mainTargetProgressIndicator.setImageResource(R.drawable.ic_dislike);
                    mainProgressValue.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                }
                master_id = mainTargetRecord.get(0).getInt("id");
                categoriesDataList = new ArrayList<>();
                // Lines are grouped by group_name, falling back to target_type when group_name
                // holds the text 'null'. Target and achievement are summed per group, and line ids
                // are joined with commas for the follow-up query. Column order here matches the
                // cursor indexes read below.
                String groupQry = "select case when group_name = 'null' then target_type else group_name end as groups, target_type,  sum(target) as target," +
                        "sum(achievement) as achievement, group_concat(id, ',') as ids from target_lines  where master_id =  " + master_id + " group by groups ";
                Cursor groupCursor = (new DistributorDB(getActivity())).RawQuery(groupQry);
                if (groupCursor.moveToFirst()) {
                    do {
                        OEDataRow targetRecord = new OEDataRow();
                        targetRecord.put("name", groupCursor.getString(0));
                        targetRecord.put("target_type", groupCursor.getString(1));
                        targetRecord.put("totalTarget", groupCursor.getDouble(2));
                        targetRecord.put("totalAchieved", groupCursor.getDouble(3));
                        targetRecord.put("ids", groupCursor.getString(4));
                        categoriesDataList.add(targetRecord);
                        // Loads the full line rows for this group's ids and stores them under the
                        // group name, so each header entry has its detail list.
                        details = new TargetLinesDB(mContext).selectRaw("id in (" + targetRecord.getString("ids") + ")");
                        finalResultObj.put(targetRecord.getString("name"), details);
                    } while (groupCursor.moveToNext());
                }
                // Closed after the loop, including when the query returned no rows.
                groupCursor.close();
            } else {

                // Without a master record the card is hidden. categoriesDataList stays empty, so
                // the branch below shows the no-target message.
                secondaryTargetLayout.setVisibility(View.GONE);
            }
            headerViewPager.setScrollMode(UltraViewPager.ScrollMode.HORIZONTAL);
            TargetLinesCategoryHeaderAdapter headerAdapter = new TargetLinesCategoryHeaderAdapter(mContext, headerViewPager, categoriesDataList);
            headerViewPager.setAdapter(headerAdapter);
            // Infinite looping is enabled only with more than three groups; the wrapped positions
            // it produces are handled by the modulo in onPageSelected.
            if (categoriesDataList.size() > 3) {
                headerViewPager.setInfiniteLoop(true);
            } else {
                headerViewPager.setInfiniteLoop(false);
            }
            List<OEDataRow> dummy = new ArrayList<OEDataRow>();
            // The page listener is attached only after this method returns, so the first group's
            // header and detail list are set here directly, using the same branching as
            // onPageSelected.
            if (categoriesDataList.size() > 0) {
                categoryHeader.setText(categoriesDataList.get(0).getString("name").toUpperCase());
                String groupName = categoriesDataList.get(0).getString("name");
                String targetType = categoriesDataList.get(0).getString("target_type");
                List<OEDataRow> sublist = finalResultObj.get(groupName);
                if (targetType.equalsIgnoreCase("Focus Product")) {
                    try {
                        categoryDetailListView.setVisibility(View.GONE);
                        expandableListView.setVisibility(View.VISIBLE);
                        TargetLineItemsAdapter detailAdapter = new TargetLineItemsAdapter(mContext, sublist);
                        expandableListView.setAdapter(detailAdapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    categoryDetailListView.setVisibility(View.VISIBLE);
                    expandableListView.setVisibility(View.GONE);
                    targetLinesItemAdapter = new TargetLinesItemAdapter(mContext, sublist);
                    categoryDetailListView.setAdapter(targetLinesItemAdapter);
                }
            } else {
                // An empty adapter clears any previous period's lines. The message names the
                // subject when its row and name are available and is otherwise empty.
                categoryDetailListView.setVisibility(View.VISIBLE);
                expandableListView.setVisibility(View.GONE);
                targetLinesItemAdapter = new TargetLinesItemAdapter(mContext, dummy);
                categoryDetailListView.setAdapter(targetLinesItemAdapter);
                String message = "";
                if (salesman_id > 0 && salesmanRow != null && salesmanRow.hasField("user_name")) {
                    message = "Salesman " + salesmanRow.getString("user_name");
                } else if (partner_id > 0 && target_type.equalsIgnoreCase("retailer")
                        && retailerRow != null && retailerRow.hasField("name")) {
                    message = "Retailer " + retailerRow.getString("name");
                } else if (partner_id > 0 && target_type.equalsIgnoreCase("distributor")) {
                    if (distributorRow != null) {
                        if (distributorRow.hasField("name")) {
                            message = "Distributor " + distributorRow.getString("name");

                        }
                    }
                }
                // Distinguishes a missing master record from a master record that has no lines.
                if (mainTargetRecord.size() == 0) {
                    categoryHeader.setText("No Target and Sub Target Available For Period " + tvPeriod.getText().toString() + " For " + message);
                } else {
                    categoryHeader.setText("No Sub Target Available For Period " + tvPeriod.getText().toString() + " For " + message);

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null; this fragment creates its database objects directly where it needs them.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    /**
     * Returns null, so this fragment contributes no drawer items.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    /**
     * Fixed title for the fragment; onCreateView later sets the activity title with the subject
     * name.
     */
    @Override
    protected String setFragmentTitle() {
        return "Sub Targets";
    }
}
