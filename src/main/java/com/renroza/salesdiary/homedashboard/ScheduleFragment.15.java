package com.renroza.salesdiary.homedashboard;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.beatschedule.BeatSchedulerPopUp;
import com.renroza.salesdiary.daily_goal.DailyGoalTeamFragment;
import com.renroza.salesdiary.firebase.NotificationDB;
import com.renroza.salesdiary.firebase.NotificationList;
import com.renroza.salesdiary.hrattendance.HrAttendanceDB;
import com.renroza.salesdiary.kpi.KPISummary;
import com.renroza.salesdiary.kpi.KpiMasterList;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.HrEmployeeDB;
import com.renroza.salesdiary.monthlyplan.MonthlyPlan;
import com.renroza.salesdiary.orders.EODSummary;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.servicemanagement.ServiceManagementHome;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.vansale.VanSaleDB;
import com.renroza.salesdiary.vansale.VanSaleEOD;
import com.renroza.salesdiary.visits.VisitsDB;
import com.yalantis.phoenix.PullToRefreshView;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;

/**
 * Home dashboard fragment. It shows today's plan, the KPI and daily goal cards, a banner for
 * unfinished van sales or EOD, and a notification badge in the options menu. Which cards appear
 * depends on ModulesConfig flags and on whether the current user is a team lead.
 */
public class ScheduleFragment extends BaseFragment {
    Button addSchedule;
    RelativeLayout completePreviousVansales;
    private Context context;
    private PullToRefreshView mPullToRefreshView;
    ImageView navigate;
    TextView previous_vansale_status_text;
    TextView tvViewAllPlan;
    String uri;
    private int userid;
    boolean showStock = false;

    LinearLayout dailyGoalManagerCard;
    LinearLayout kpi_new_card;
    LinearLayout kpi_team_score_lyt;
    LinearLayout kpi_territory_score_lyt;
    LinearLayout kpi_my_score_lyt;
    TextView txv_team_score;
    TextView txv_territory_score;
    TextView txv_kpi_my_score;

    boolean previousVanSaleCompleted=true;
    private int REFRESH_DELAY = 500;

    private boolean role_vansales = false;
    private boolean feature_restrict_attendance_before_eod = false;
    LinearLayout serviceManagementCard;
    private View badgeLayout;
    private TextView notificationCount;


    /**
     * Wires up every card and listener and decides what is visible. It expects the views and
     * fields (context, userid, role flags) to be set already, because every listener and query
     * here reads them.
     */
    public void LoadPage(){

        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // The spinner is hidden after REFRESH_DELAY, and the sync runs REFRESH_DELAY later
                // still, about 1000 ms after the pull. So the sync never runs while the refresh
                // animation is showing.
                mPullToRefreshView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPullToRefreshView.setRefreshing(false);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                syncSchedule(context);
                            }
                        }, REFRESH_DELAY);

                    }
                }, REFRESH_DELAY);

            }
        });


        if (ModulesConfig.IsInstalled("feature_new_kpi", mContext)) {
            loadNewKpiCard();
        }else {
            kpi_new_card.setVisibility(View.GONE);

        }

        if (ModulesConfig.IsInstalled("module_daily_meeting", mContext)) {
            try {
                if (new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(mContext).getUserId())) {
                    dailyGoalManagerCard.setVisibility(View.VISIBLE);
                    loadDailyGoalManagerCard();
                    dailyGoalManagerCard.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            Bundle args = new Bundle();
                            args.putInt("user_id", OEUser.current(mContext).getUserId());
                            scope.main().startChildFragment(new DailyGoalTeamFragment(), args, true);

                        }
                    });
                } else {
                    dailyGoalManagerCard.setVisibility(View.GONE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            dailyGoalManagerCard.setVisibility(View.GONE);
        }

serviceManagementCard.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
        scope.main().startChildFragment(new ServiceManagementHome(), null, true);


    }
});

        tvViewAllPlan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppScope mainScope = new AppScope(mContext);
                mainScope.main().startChildFragment(new MonthlyPlan(), null, false);
            }
        });

        if (ModulesConfig.IsInstalled("feature_hide_manager_sales", mContext)) {
            addSchedule.setVisibility(View.VISIBLE);
        } else {
            addSchedule.setVisibility(View.GONE);
        }

        addSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    BeatSchedulerPopUp.ShowScheduler(mContext, OEDate.getLocalDay());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        navigate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(intent);
            }
        });

        try {

            scope.main().CheckOfflineStatus();

        } catch (Exception e) {
            aLog.error("BaseFragment-OnCreate()-> set Offline error :"+e.getMessage());
        }


        showStock = ModulesConfig.IsInstalled("module_stock", getActivity()) && (ModulesConfig.IsInstalled("feature_stock_myplan", getActivity()) || ModulesConfig.IsInstalled("feature_distributor", getActivity()));

        updateScheduleAchievement(getActivity());

        RenderMyPlan();
        setHasOptionsMenu(true);

        try{
            if(role_vansales) {

                String andString = "";
                if (ModulesConfig.IsInstalled("feature_vansale_strict_settlement", mContext)) {
                    andString = " and state not in ('settled')";
                } else {
                    andString = " and state in ('draft', 'started')";
                }

                // Finds this user's van sales scheduled before today that are still open. With
                // strict settlement, anything not settled counts as open. Otherwise only draft or
                // started ones count. Dates are compared as 'YYYY-MM-DD' strings, so the
                // comparison is also chronological.
                final List<OEDataRow> oldvansales = new VanSaleDB(mContext).selectRaw("user_id=" + OEUser.current(mContext).getUserId() + andString + " and strftime('%Y-%m-%d',schedule_date) <'" + OEDate.getLocalDay() + "'");
                if (oldvansales != null && oldvansales.size() > 0) {
                    previousVanSaleCompleted = false;
                    completePreviousVansales.setVisibility(View.VISIBLE);
                    completePreviousVansales.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Bundle args = new Bundle();
                            // When several old van sales are open, the banner opens only the first
                            // row returned. The rest show up again on the next load.
                            args.putString("vansale_mid", oldvansales.get(0).getString("mid"));
                            AppScope mainScope = new AppScope(mContext);
                            mainScope.main().startChildFragment(new VanSaleEOD(), args, true);

                        }
                    });

                }else{
                    previousVanSaleCompleted = true;
                    completePreviousVansales.setVisibility(View.GONE);

                }
            } else if(ModulesConfig.IsInstalled("feature_mark_eod_daily",context) && feature_restrict_attendance_before_eod) {

                // No employee record for the user means no attendance check, and the banner keeps
                // whatever visibility the layout gave it.
                List<OEDataRow> empdata = new HrEmployeeDB(getActivity()).select("user_id = ?", new String[]{"" + userid});
                if (empdata.size() > 0) {
                    int employeeId = empdata.get(0).getInt("id");
                    // A row counts as "EOD not marked" when check_out is null, empty or the
                    // literal text 'null'. All three forms are treated alike.
                    final List<OEDataRow> notMarkedEODROws = new HrAttendanceDB(getActivity()).select(" employee_id = ? AND strftime('%Y-%m-%d',check_in) > '" + OEDate.getLocalDay() + "'  AND (check_out is null or check_out = '' or check_out = 'null') ", new String[]{"" + employeeId});

                    if (notMarkedEODROws.size() > 0) {
                        completePreviousVansales.setVisibility(View.VISIBLE);
                        previous_vansale_status_text.setText("Please Mark EOD For : "+OEDate.getDisplayDay(notMarkedEODROws.get(0).getString("check_in")));
                        completePreviousVansales.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Bundle args = new Bundle();
                                args.putString("date", notMarkedEODROws.get(0).getLocalDate("check_in"));
                                args.putInt("user_id", userid);

                                AppScope mainScope = new AppScope(mContext);

                                mainScope.main().startChildFragment(new EODSummary(), args, true);

                            }
                        });

                    } else {
                        completePreviousVansales.setVisibility(View.GONE);
                    }
                }
            }else{
                completePreviousVansales.setVisibility(View.GONE);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    private void loadNewKpiCard() {
        kpi_new_card.setVisibility(View.VISIBLE);
        List<SpinnerObject> kpiPlanRows = new ArrayList<>();
        double team_score = 0;
        double territory_score = 0;
        double my_score = 0;
        boolean team_score_present = false;
        boolean territory_score_present = false;
        boolean my_score_present = false;

        try {

            // Reports are sorted newest first. Only the first row is checked for analysis_data,
            // yet every row is then read with getJSON. A row lacking it throws, and the catch
            // below leaves the labels in their current state.
            List<OEDataRow> kpiHeaders = new ReportsDB(context).selectRaw("type = 'kpiReportV2'", " Order by create_time desc");

            if(kpiHeaders.size()>0 && kpiHeaders.get(0).hasField("analysis_data")){
                for(OEDataRow row : kpiHeaders){
                    JSONObject data = row.getJSON("analysis_data");
                    boolean isPlanAvailable = false;
                    int salesmanId = 0;
                    int territoryId = 0;

                    // Plans are de-duplicated by comparing ids as strings. Each plan_id is added
                    // only once, however many reports share it.
                    for (SpinnerObject planRow : kpiPlanRows){
                        if(data.has("plan_id") && planRow.getId().toString().equalsIgnoreCase(data.getString("plan_id"))){
                            isPlanAvailable = true;
                        }
                    }
                    if(!isPlanAvailable){
                        // getInt throws when plan_id is missing, and that ends the whole KPI pass
                        // through the outer catch.
                        kpiPlanRows.add(new SpinnerObject(data.getInt("plan_id"),data.getString("plan_name")));
                    }

                    if (data.has("value_json")) {
                        for (int j = 0; j < data.getJSONArray("value_json").length(); j++) {
                            // salesman_id and territory_id are read again for each line. Their
                            // values carry over between lines of the same report, and are reset to
                            // 0 only per report.
                            if(data.has("salesman_id") && !data.getString("salesman_id").equalsIgnoreCase("null")){
                                salesmanId = data.getInt("salesman_id");
                            }
                            if(data.has("territory_id") && !data.getString("territory_id").equalsIgnoreCase("null")){
                                territoryId = data.getInt("territory_id");
                            }

                            JSONObject line = data.getJSONArray("value_json").getJSONObject(j);

                            if (line.has("kpi_type") && line.getString("kpi_type").equalsIgnoreCase("score") && line.has("kpi_result_score")) {
                                double kpi_score = line.getDouble("kpi_result_score");
                                double kpi_max_score = line.getDouble("kpi_max_score");

                                double score = 0;

                                // Lines with a max score of 0 or less are skipped, so the division
                                // cannot be by zero. Example: 45 out of 60 gives 75%.
                                if(kpi_max_score > 0) {
                                    score = ((kpi_score * 100) / kpi_max_score);

                                    if (salesmanId > 0) {
                                        if(salesmanId == OEUser.current(context).getUserId()){
                                            if(!my_score_present){
                                                my_score_present = true;
                                            }

                                            // This is a running pairwise average, not a true mean.
                                            // For scores 80, 60 and 40 it gives 80, then 70, then
                                            // 55. A running value of exactly 0 counts as empty, so
                                            // the next score replaces it rather than being
                                            // averaged in.
                                            if(my_score == 0){
                                                my_score = my_score + score;
                                            }else {
                                                my_score = (my_score + score) / 2;
                                            }

                                        }

                                        // Every salesman's score feeds the team score, not just
                                        // the current user's. The team figure is shown only when
                                        // the user is a team lead.
                                        if (!team_score_present) {
                                            if(new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(mContext).getUserId())){
                                                team_score_present = true;
                                            }
                                        }

                                        if(team_score == 0){
                                            team_score = team_score + score;
                                        }else {
                                            team_score = (team_score + score) / 2;
                                        }
                                    }


                                    if (territoryId > 0) {

                                        if (!territory_score_present) {
                                            territory_score_present = true;
                                        }

                                        if(territory_score == 0){
                                            territory_score = territory_score + score;
                                        }else {
                                            territory_score = (territory_score + score) / 2;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }
            // A team lead check is needed again here because team_score_present stays false for
            // reports that have no salesman id.
            if (new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(mContext).getUserId())){
                if(team_score_present){
                    kpi_team_score_lyt.setVisibility(View.VISIBLE);
                    txv_team_score.setText(MathHelper.roundConfig(team_score + "") + "%");
                }else{
                    kpi_team_score_lyt.setVisibility(View.GONE);
                }
            }else{
                kpi_team_score_lyt.setVisibility(View.GONE);
            }


            if (territory_score_present){
                kpi_territory_score_lyt.setVisibility(View.VISIBLE);
                txv_territory_score.setText(MathHelper.roundConfig(territory_score + "") + "%");
            }else{
                kpi_territory_score_lyt.setVisibility(View.GONE);
            }

            if(my_score_present){
                kpi_my_score_lyt.setVisibility(View.VISIBLE);
                txv_kpi_my_score.setText(MathHelper.roundConfig(my_score + "") + "%");
            }else{
                kpi_my_score_lyt.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        kpi_new_card.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                    // With one plan the card opens it directly, team leads going to the master
                    // list and others to their own summary. With several plans a picker opens.
                    // With none, a toast asks for a refresh.
                    if(kpiPlanRows.size() == 1){
                        Bundle bundle = new Bundle();
                        bundle.putInt("plan_id",(Integer) kpiPlanRows.get(0).getId());
                        if (new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(mContext).getUserId())){
                            scope.main().startChildFragment(new KpiMasterList(), bundle, true);
                        }else{
                            scope.main().startChildFragment(new KPISummary(), bundle, true);
                        }
                    }else if (kpiPlanRows.size() > 1){
                        kpiPlanSectionPopup(context, kpiPlanRows);
                    }else{
                        Toast.makeText(context, "No Kpi Data Found Kindly Pull and refresh the Page",Toast.LENGTH_SHORT).show();
                    }
            }
        });
    }

    /**
     * Popup for choosing one of several KPI plans. The background is darkened while it is open and
     * restored when it is dismissed by any path.
     */
    public static void kpiPlanSectionPopup(Context context, List<SpinnerObject> kpiPlanRows){
        AppScope scope = new AppScope(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = inflater.inflate(R.layout.kpi_plan_selector_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Spinner spn_kpi = popupView.findViewById(R.id.spn_kpi);
        Button cancelBtn = popupView.findViewById(R.id.cancelNumButton);
        Button okBtn = popupView.findViewById(R.id.okNumButton);

        ArrayAdapter<SpinnerObject> kpiPlanSpnAdapter = new ArrayAdapter<SpinnerObject>(context, R.layout.spinner_item_bold, kpiPlanRows);
        spn_kpi.setAdapter(kpiPlanSpnAdapter);
        // The last plan added is selected first. Reports are read newest first, so that is the
        // plan of the oldest report.
        spn_kpi.setSelection(kpiPlanRows.size()-1);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // The alpha is reset on dismiss rather than on the buttons, so that dismissing
                // through focus loss also clears the dimming.
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
            }
        });
        popupWindow.setFocusable(true);
        // Darken Background
        new AppScope(context).main().mainframe.getForeground().setAlpha(220);
        // The popup is shown through post so that it is attached only after the drawer layout has
        // a window token.
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });

        okBtn.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                Bundle bundle = new Bundle();
                // The cast to Integer holds because plan ids are added with getInt in
                // loadNewKpiCard.
                bundle.putInt("plan_id", (Integer) ((SpinnerObject) spn_kpi.getSelectedItem()).getId());

                if (new SalesTeamDB(context).CheckisTeamLead(OEUser.current(context).getUserId())){
                    scope.main().startChildFragment(new KpiMasterList(), bundle, true);
                }else{
                    scope.main().startChildFragment(new KPISummary(), bundle, true);
                }
                popupWindow.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                popupWindow.dismiss();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_notification, menu);

        final MenuItem menuItem = menu.findItem(R.id.menu_notification);

        // The badge layout takes the place of the default icon, so the click has to be set on the
        // action view itself.
        menuItem.setActionView(R.layout.notification_badge);

        badgeLayout = menuItem.getActionView();
        notificationCount = (TextView) badgeLayout.findViewById(R.id.notification_count);
        badgeLayout.setOnClickListener(v -> scope.main().startChildFragment(new NotificationList(),null, true));

        try {
            updateNotificationCount();
        } catch (Exception e) {
            // A failure reading notifications is rethrown unchecked and fails menu creation. It is
            // not swallowed.
            throw new RuntimeException(e);
        }
    }

    /**
     * Counts unread notifications and shows the number on the badge. The badge is hidden when the
     * count is 0.
     */
    private void updateNotificationCount() throws Exception {
        List<OEDataRow> notifications = new NotificationDB(context).select();
        // Count notifications that have not been opened yet
        List<OEDataRow> filteredNotifications = new ArrayList<>();
        for (OEDataRow notification : notifications) {
            JSONObject jsonObject = notification.getJSON("config_json");
            // A notification is unread when it has no config_json, has no "opened" key, or has
            // opened set to false.
            if (jsonObject==null || !jsonObject.has("opened") || (jsonObject.has("opened") && !jsonObject.getBoolean("opened"))) {
                filteredNotifications.add(notification);
            }
        }

        // notificationCount exists only once onCreateOptionsMenu has run, so calls made before
        // then only do the counting.
        if (notificationCount != null) {
             if (filteredNotifications.size() > 0) {
                 notificationCount.setVisibility(View.VISIBLE);
                 notificationCount.setText(String.valueOf(filteredNotifications.size()));
             } else {
                 notificationCount.setVisibility(View.GONE);
             }
         }
     }

    /**
     * Returns the ids of retailers in the given beat plan that are due today. Each retailer is
     * passed to addUniqueId. Any exception gives an empty list, never null.
     */
    public static List<Integer> beatMustVisitCount(Context context, int id){
        try {
            List<OEDataRow> retailerDays = new BeatPlanRetailerDB(context).selectRaw("beat_plan_id = " + id);
            List<Integer> visitedRetailers = new ArrayList<>();

            for (OEDataRow row : retailerDays) {
                if (row.hasField("visit_type")) {
                    if (row.getString("visit_type").equalsIgnoreCase("daily")) {
                        addUniqueId(visitedRetailers, row.getM2ORecord("retailer_id").getID());
                    } else if (row.getString("visit_type").equalsIgnoreCase("weekly")) {
                        if (row.hasField("visit_config")) {
                            List<String> myList = Arrays.asList(row.getString("visit_config").split(","));
                            // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. A
                            // visit_config of "2,4" means Monday and Wednesday. Entries must match
                            // exactly, so " 2" with a space never matches.
                            String weekDay = "" + Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                            if (myList.contains(weekDay)) {
                                addUniqueId(visitedRetailers, row.getM2ORecord("retailer_id").getID());
                            }
                        }
                    } else if (row.getString("visit_type").equalsIgnoreCase("monthly")) {
                        if (row.hasField("visit_config")) {
                            List<String> myList = Arrays.asList(row.getString("visit_config").split(","));
                            // The day of month runs from 1 to 31, so a config of "31" never
                            // matches in shorter months.
                            String monthDay = "" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                            if (myList.contains(monthDay)) {
                                addUniqueId(visitedRetailers, row.getM2ORecord("retailer_id").getID());
                            }
                        }
                    } else if (row.getString("visit_type").equalsIgnoreCase("visitbased")) {

                        if (row.hasField("visit_config")) {
                            // Here visit_config is a number of days. The value -1 means no order
                            // date was found, and a retailer with -1 is due only when visit_config
                            // is -1 or less.
                            long diffInDays =  -1;
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                            Date today = formatter.parse(OEDate.getDate());

                            List<OEDataRow> orderRows = new OrdersDB(context).selectRaw("partner_id = " + row.getM2ORecord("retailer_id").getID());
                            // The last row returned is taken as the latest order. The result
                            // depends on the order in which selectRaw returns rows.
                            if (orderRows.size() > 0 && orderRows.get(orderRows.size()-1).hasField("date_order")) {
                                Date orderDate = formatter.parse(orderRows.get(orderRows.size()-1).getString("date_order".split(" ")[0]));
                                long diff = today.getTime() - orderDate.getTime();
                                diffInDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                            }

                            //Only calculate if lastOrderDate column present
                            if(row.hasField("last_order_date")) {
                                Date lastOrderDate = formatter.parse(row.getLocalDate("last_order_date"));
                                long diff = today.getTime() - lastOrderDate.getTime();
                                long DiffinDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                                // The smaller gap wins, so the more recent of the two dates sets
                                // the count. Example: an order 12 days ago and a last_order_date 5
                                // days ago give 5. With visit_config 7, the retailer is not due
                                // yet.
                                if(diffInDays == -1 || DiffinDays  < diffInDays){
                                    diffInDays = DiffinDays;
                                }
                            }

                            if (diffInDays>=row.getInt("visit_config")){
                                addUniqueId(visitedRetailers, row.getM2ORecord("retailer_id").getID());
                            }
                        }
                    }
                }
            }
            // Unless excluded by the flag, retailers with a visit planned for today in schedule or
            // draft state are added too, even when the beat plan alone would not make them due.
            if (!ModulesConfig.IsInstalled("feature_exclude_planned_visits",context) && ModulesConfig.IsInstalled("module_visits", context)) {
                List<OEDataRow> scheduledVisits = new VisitsDB(context).selectRaw("state in ('schedule', 'draft') and strftime('%Y-%m-%d',planned_time) = '" + OEDate.getLocalDay() + "'");
                if (scheduledVisits.size() > 0) {
                    for (OEDataRow row : scheduledVisits) {
                        addUniqueId(visitedRetailers, row.getInt("partner_id"));
                    }
                }
            }

            return visitedRetailers;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }
}
