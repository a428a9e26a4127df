package com.renroza.salesdiary.homedashboard;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.RetailerAudit.RetailAuditSessionDB;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.asset.AssetActivityDB;
import com.renroza.salesdiary.asset.PartnerAssetDB;
import com.renroza.salesdiary.asset.PartnerList;
import com.renroza.salesdiary.asset.RequestMasterDB;
import com.renroza.salesdiary.asset.RequestMasterList;
import com.renroza.salesdiary.base.CurrencyHelper;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.expensetracker.ExpenseManagementHome;
import com.renroza.salesdiary.expensetracker.ExpenseManagementTeamView;
import com.renroza.salesdiary.expensetracker.ExpenseUserMappingDB;
import com.renroza.salesdiary.expensetracker.SaleExpenseDB;
import com.renroza.salesdiary.homedashboard.adapters.PrimarySalesAdapter;
import com.renroza.salesdiary.homedashboard.adapters.SchemeBannerAdapter;
import com.renroza.salesdiary.homedashboard.models.FocusProductModel;
import com.renroza.salesdiary.homedashboard.models.PriorityProductsModel;
import com.renroza.salesdiary.homedashboard.models.SecondarySalesModel;
import com.renroza.salesdiary.homedashboard.models.SuggestionModel;
import com.renroza.salesdiary.hrattendance.HrAttendanceDB;
import com.renroza.salesdiary.hrattendance.HrAttendanceService;
import com.renroza.salesdiary.hrleaves.HrLeaveDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.HrEmployeeDB;
import com.renroza.salesdiary.meets.MeetsList;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.retailer.RetailerList;
import com.renroza.salesdiary.stocks.StockTerritoryList;
import com.renroza.salesdiary.stocks.TerritoryProductStockList;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import me.relex.circleindicator.CircleIndicator;

/**
 * Home dashboard fragment that shows or hides each "My Plan" card based on which modules and
 * features are installed. It fills the visible cards from the local database.
 */
public class ScheduleFragment extends BaseFragment {

    TextView masterName,
            totalExpenseValue, pendingValue, approvedValue, rejectedValue,
            totalTAValue, totalDAValue, totalSAValue, totalOthersValue, totalSchemesValue, totalDamagesValue, totalVenueValue, totalGiftsValue;
    ViewPager schemes_banner;
    RelativeLayout scheme_banner_layout;
    LinearLayout myAttendanceCard, alertsCard, leadCardView, salesLeadCardView, vansales_layout, expenseMasterCard, unverifiedOutletCard, profiling_card, tasks_card, user_tasks_card,
            kyc_card, user_survey_card, audits_card, installationLyt, confirmedLyt, kpiContentLayout, assessment_card, meets_card, serviceManagementCard;
    private LinearLayout salesman_asset_card;
    private LinearLayout asset_card;
    TextView total_assets, renewal_pending, asset_overdue, unverifiedOutlet, unverifiedOutletTV, asset_title;
    private TextView txv_renewal_pending, txv_total_asset;
    TextView asset_approved, asset_pending, asset_pending_review, asset_draft_review, asset_activity;
    LinearLayout approved_asset_lyt, asset_pending_review_lyt, asset_draft_review_lyt, asset_overdue_lyt, asset_activity_lyt, new_request_asset_lyt, primarySalesLayout, promoterLayout, asset_unverified_lyt;
    TextView asset_unverified;
    LinearLayout batch_asset_lyt;
    TextView batch_asset_pending, batch_asset_total, batch_approved;
    private TextView todaysDeliveryPlan;
    private Context context;
    private LinearLayout attendance_card;
    TextView noKPIData,
            asset_deployed, txv_deployed_asset,
            confirmedAssetTxv, installationTxv;
    CircleIndicator indicator;
    RecyclerView audit_gridlayout;
    AuditGridAdapter auditGridAdapter;
    private LinearLayout layoutDelivery, layoutDistributorStock, layoutEOD, layoutNoBeat, layoutNoDP, layoutTodayLoader, layoutTodaysBeat;
    private LinearLayoutManager mCoverageLayoutManager, mPrimaryLayoutManager, mSecondaryLayoutManager;
    private PrimarySalesAdapter mPrimarySalesAdapter;
    private RecyclerView rvBeat, rvPrimarySales;

    /**
     * Whether today's attendance is already recorded or a leave covers today. It is reset to false
     * at the start of every render and set again by the attendance block near the end.
     */
    boolean attendanceMarked = false;
    private LinearLayout myplan_layoutAttendance;

    /**
     * These card lists are cleared and rebuilt in the non-van-sales branch of each render, so
     * stale cards from an earlier render never remain.
     */
    private List<AlertModel> alertCards = new ArrayList<>();
    private List<SuggestionModel> suggestionCards = new ArrayList<>();
    private List<PriorityProductsModel> priorityCards = new ArrayList<>();
    private List<FocusProductModel> focusProductCards = new ArrayList<>();
    private List<SecondarySalesModel> secondarySalesCards = new ArrayList<>();
    private List<PriorityProductsModel> primaryCards = new ArrayList<>();
    private List<BeatModel> beatCards = new ArrayList<>();
    private boolean show_greencalls = false;
    private boolean role_vansales = false;
    private boolean feature_nosales = false;
    private boolean feature_restrict_attendance_before_eod = false;
    /**
     * Gates the distributor stock card. It is only read in this render, never set here.
     */
    boolean showStock = false;


    /**
     * Re-renders every card on each call, so each branch must leave its card in a definite state.
     * The flags and card lists are reset here and not carried over from the previous render. Most
     * card loaders are wrapped in their own try/catch, so one failing card does not stop the rest.
     */
    public void RenderMyPlan() {
        feature_nosales = ModulesConfig.IsInstalled("feature_no_sales", mContext);
        feature_restrict_attendance_before_eod = ModulesConfig.IsInstalled("feature_restrict_attendance_before_eod", mContext);
        // Boxed zero used to fill the stock summary when no distributor rows exist.
        Integer integer = 0;

        attendanceMarked = false;
        show_greencalls = ModulesConfig.IsInstalled("feature_greencall", mContext);
        // Hidden up front so the banner stays hidden when the feature is off or when the query
        // below throws.
        scheme_banner_layout.setVisibility(View.GONE);
        try {
            if (ModulesConfig.IsInstalled("feature_show_scheme_banners", getActivity())) {
                List<OEDataRow> all_schemes = new ArrayList<>();
                //S, P
                SaleSchemeDB dbScheme = new SaleSchemeDB(context);
                if (ModulesConfig.IsInstalled("feature_take_po", getActivity())) {
                    // Purchase-order schemes are listed first and beat schemes ('S') after them,
                    // so the banner order follows that. end_date is compared as yyyy-MM-dd text,
                    // so a scheme ending today still shows.
                    List<OEDataRow> rowsPo = dbScheme.selectRaw("active='" + "true" + "' and s_type='" + "P" + "' and strftime('%Y-%m-%d',end_date) >='" + OEDate.getDay() + "' ");
                    if (rowsPo.size() > 0)
                        all_schemes.addAll(rowsPo);
                }
                if (ModulesConfig.IsInstalled("module_beatplan", getActivity())) {
                    List<OEDataRow> row = dbScheme.selectRaw("active='" + "true" + "' and s_type='" + "S" + "' and strftime('%Y-%m-%d',end_date) >='" + OEDate.getDay() + "' ");
                    if (row.size() > 0)
                        all_schemes.addAll(row);
                }
                // Show the pager only when at least one active, unexpired scheme exists. Otherwise
                // clear the adapter so old pages from an earlier render are not kept.
                if (all_schemes.size() > 0) {
                    scheme_banner_layout.setVisibility(View.VISIBLE);
                    SchemeBannerAdapter adapter = new SchemeBannerAdapter(getChildFragmentManager(), context, all_schemes);
                    schemes_banner.setAdapter(adapter);
                    indicator.setViewPager(schemes_banner);
                } else {
                    scheme_banner_layout.setVisibility(View.GONE);
                    schemes_banner.setAdapter(null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The attendance card needs the module installed and must not be removed by the override
        // feature.
        if (ModulesConfig.IsInstalled("module_attendance", context) && !ModulesConfig.IsInstalled("feature_remove_attendance_card", mContext))
            loadAttendance();
        else
            attendance_card.setVisibility(View.GONE);


        // Under feature_no_sales, the service and expense cards are hidden together in the else
        // branch, and the daily goal cards are not loaded here.
        if (!feature_nosales) {
            if (ModulesConfig.IsInstalled("module_service_request", mContext)) {
                try {
                    loadServiceModuleCard();
                    serviceManagementCard.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                serviceManagementCard.setVisibility(View.GONE);
            }
            // Stays empty if the lookup fails, which then keeps the personal expense card off.
            List<OEDataRow> expenseUserMapping = new ArrayList<>();
            try {
                expenseUserMapping = new ExpenseUserMappingDB(mContext).selectRaw("user_id = " + OEUser.current(mContext).getUserId());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The personal month-to-date card needs three things: the expense module, at least one
            // mapping row for the current user, and no approver feature. The approver branch below
            // does not check module_expensetracker, so feature_approve_expense alone brings up the
            // team card.
            if (ModulesConfig.IsInstalled("module_expensetracker", mContext) && expenseUserMapping.size() > 0 && !ModulesConfig.IsInstalled("feature_approve_expense", mContext)) {
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.MONTH, 0);
                    // Day 1 of the current month is the start of the month-to-date range. For
                    // example, rendering on the 17th gives the 1st of the same month.
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    SimpleDateFormat sdf = new SimpleDateFormat(OEDate.androidFormat);
                    // The query compares startDate against strftime('%Y-%m-%d', ...) output as
                    // text. It must therefore have that same 10-character yyyy-MM-dd shape for the
                    // range test to work.
                    String startDate = sdf.format(calendar.getTime()).substring(0, 10);
                    // Per-user month-to-date summary. The outer WHERE keeps only non-cancelled
                    // expenses inside the range. If the user has no such expense, no row comes
                    // back and the card falls into the zero branch. Category sums exclude only
                    // 'cancelled', so rejected and pending amounts are included in them. The alias
                    // drafts counts approved or settled claims, and pending counts state 'new'.
                    // Empty exp_type is grouped under others together with food.
                    String query = "select ru.id as salesman_id, sum(se.amount) as totalAmount, coalesce(sum(se.app_amount),0) as totalApprovedAmount, coalesce(A.draftCount,0) as drafts, coalesce(B.pendingCount,0) as pending, coalesce(C.cancelledCount,0) as cancelled , coalesce(D.totalTA, 0) as totalTA, coalesce(E.totalDA,0) as totalDA, coalesce(F.totalSA,0) as totalSA, coalesce(G.totalOthers,0) as totalOthers, coalesce(H.totalSchemes,0) as totalSchemes, coalesce(I.totalDamages,0) as totalDamages, coalesce(J.totalVenue,0) as totalVenue, coalesce(K.totalGift,0) as totalGift from res_users ru left join sales_expense se on ru.id = se.salesman_id " +
                            "left join (select salesman_id, count(id) as draftCount from sales_expense dse where (dse.state = 'approved' or dse.state = 'settled') and strftime('%Y-%m-%d',dse.expense_date) >= '" + startDate + "' and strftime('%Y-%m-%d',dse.expense_date) <= '" + OEDate.getLocalDay()
                            + "' group by salesman_id) A on A.salesman_id = ru.id " +
                            "left join (select salesman_id, count(id) as pendingCount from sales_expense dse where dse.state = 'new' and strftime('%Y-%m-%d',dse.expense_date) >= '" + startDate + "' and strftime('%Y-%m-%d',dse.expense_date) <= '" + OEDate.getLocalDay()
                            + "' group by salesman_id) B on B.salesman_id = ru.id " +
                            "left join (select salesman_id, count(id) as cancelledCount from sales_expense dse where dse.state = 'rejected' and strftime('%Y-%m-%d',dse.expense_date) >= '" + startDate + "' and strftime('%Y-%m-%d',dse.expense_date) <= '" + OEDate.getLocalDay()
                            + "' group by salesman_id) C on C.salesman_id = ru.id " +
                            "left join (SELECT salesman_id, sum(amount) as totalTA from sales_expense where state != 'cancelled' and exp_type = 'travel' and strftime('%Y-%m-%d',expense_date) >= '" + startDate + "' and strftime('%Y-%m-%d',expense_date) <= '" + OEDate.getLocalDay() + "' GROUP by salesman_id) D on D.salesman_id = ru.id  " +
                            "left join (SELECT salesman_id, sum(amount) as totalDA from sales_expense where state != 'cancelled' and exp_type = 'allowance' and strftime('%Y-%m-%d', expense_date) >= '" + startDate + "' and strftime('%Y-%m-%d', expense_date) <= '" + OEDate.getLocalDay() + "' GROUP by salesman_id) E on E.salesman_id = ru.id  " +
                            "left join (SELECT salesman_id, sum(amount) as totalSA from sales_expense where state != 'cancelled' and exp_type = 'stay' and strftime('%Y-%m-%d', expense_date) >= '" + startDate + "' and strftime('%Y-%m-%d', expense_date) <= '" + OEDate.getLocalDay() + "' GROUP by salesman_id) F on F.salesman_id = ru.id  " +
                            "left join (SELECT salesman_id, sum(amount) as totalOthers from sales_expense where state != 'cancelled' and  (exp_type = 'others' or exp_type = 'food' or exp_type = '') and strftime('%Y-%m-%d', expense_date) >= '" + startDate + "' and strftime('%Y-%m-%d', expense_date) <= '" + OEDate.getLocalDay() + "' GROUP by salesman_id) G on G.salesman_id = ru.id  " +
                            "left join (SELECT salesman_id, sum(amount) as totalSchemes from sales_expense where state != 'cancelled' and exp_type = 'scheme' and strftime('%Y-%m-%d', expense_date) >= '" + startDate + "' and strftime('%Y-%m-%d', expense_date) <= '" + OEDate.getLocalDay() + "' GROUP by salesman_id) H on H.salesman_id = ru.id  " +
                            "left join (SELECT salesman_id, sum(amount) as totalDamages from sales_expense where state != 'cancelled' and exp_type = 'damage' and strftime('%Y-%m-%d', expense_date) >= '" + startDate + "' and strftime('%Y-%m-%d', expense_date) <= '" + OEDate.getLocalDay() + "' GROUP by salesman_id) I on I.salesman_id = ru.id  " +
                            "left join (SELECT salesman_id, sum(amount) as totalVenue from sales_expense where state != 'cancelled' and exp_type = 'venue' and strftime('%Y-%m-%d', expense_date) >= '" + startDate + "' and strftime('%Y-%m-%d', expense_date) <= '" + OEDate.getLocalDay() + "' GROUP by salesman_id) J on J.salesman_id = ru.id  " +
                            "left join (SELECT salesman_id, sum(amount) as totalGift from sales_expense where state != 'cancelled' and exp_type = 'gift' and strftime('%Y-%m-%d', expense_date) >= '" + startDate + "' and strftime('%Y-%m-%d', expense_date) <= '" + OEDate.getLocalDay() + "' GROUP by salesman_id) K on K.salesman_id = ru.id " +
                            " where se.state != 'cancelled' and ru.id in (" + OEUser.current(mContext).getUserId() + ") and strftime('%Y-%m-%d',se.expense_date) >= '" + startDate
                            + "' and strftime('%Y-%m-%d',se.expense_date) <= '" + OEDate.getLocalDay() + "' group by ru.id order by totalAmount desc";
                    // Each alias in the query must appear in this column list with exactly the
                    // same spelling. getColumnIndex finds columns by name, so a renamed alias
                    // breaks the read and sends the card to the catch branch.
                    Cursor cursor = new SaleExpenseDB(mContext).RawQuery(query);
                    List<OEColumn> columns = new ArrayList<>();
                    columns.add(new OEColumn("salesman_id", "id", BaseFields.integer()));
                    columns.add(new OEColumn("totalAmount", "id", BaseFields.integer()));
                    columns.add(new OEColumn("totalApprovedAmount", "id", BaseFields.integer()));
                    columns.add(new OEColumn("drafts", "id", BaseFields.integer()));
                    columns.add(new OEColumn("pending", "id", BaseFields.integer()));
                    columns.add(new OEColumn("cancelled", "id", BaseFields.integer()));
                    columns.add(new OEColumn("totalTA", "id", BaseFields.integer()));
                    columns.add(new OEColumn("totalDA", "id", BaseFields.integer()));
                    columns.add(new OEColumn("totalSA", "id", BaseFields.integer()));
                    columns.add(new OEColumn("totalOthers", "id", BaseFields.integer()));
                    columns.add(new OEColumn("totalSchemes", "id", BaseFields.integer()));
                    columns.add(new OEColumn("totalDamages", "id", BaseFields.integer()));
                    columns.add(new OEColumn("totalVenue", "id", BaseFields.integer()));
                    columns.add(new OEColumn("totalGift", "id", BaseFields.integer()));
                    List<OEDataRow> list = new ArrayList<>();
                    if (cursor.moveToFirst()) {
                        do {
                            OEDataRow row = new OEDataRow();
                            for (OEColumn column : columns) {
                                // Every column, including the money totals, is read with getInt.
                                // Fractional amounts are dropped before display, so 1250.75
                                // becomes 1250.
                                row.put(column.getName(), cursor.getInt(cursor.getColumnIndex(column.getName())));
                            }
                            list.add(row);
                        } while (cursor.moveToNext());
                    }
                    expenseMasterCard.setVisibility(View.VISIBLE);
                    expenseMasterCard.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Bundle bundle = new Bundle();
                            // The user id is read when the card is tapped, not when it is
                            // rendered.
                            bundle.putInt("userid", OEUser.current(context).getUserId());

                            AppScope scope = new AppScope(context);
                            scope.main().startChildFragment(new ExpenseManagementHome(), bundle, false);
                        }
                    });
                    // Only the first result row is used. The query is restricted to the current
                    // user's id and grouped by user, so there is at most one row.
                    masterName.setText("MTD Claims");
                    BigDecimal value;
                    if (list.size() > 0) {
                        // The string form of the stored int goes through BigDecimal only to reach
                        // longValue for the compact currency formatter.
                        value = new BigDecimal(list.get(0).getString("totalAmount"));
                        totalExpenseValue.setText(MainActivity.currency_symbol + " " + CurrencyHelper.getTwoDecimalCompactDisplay(value.longValue()));
                        // approvedValue shows the drafts alias, which is the approved-or-settled
                        // count from the query above.
                        approvedValue.setText(list.get(0).getString("drafts"));
                        pendingValue.setText(list.get(0).getString("pending"));
                        rejectedValue.setText(list.get(0).getString("cancelled"));
                        value = new BigDecimal(list.get(0).getString("totalTA"));
                        totalTAValue.setText(MainActivity.currency_symbol + " " + CurrencyHelper.getTwoDecimalCompactDisplay(value.longValue()));
                        value = new BigDecimal(list.get(0).getString("totalDA"));
                        totalDAValue.setText(MainActivity.currency_symbol + " " + CurrencyHelper.getTwoDecimalCompactDisplay(value.longValue()));
                        value = new BigDecimal(list.get(0).getString("totalSA"));
                        totalSAValue.setText(MainActivity.currency_symbol + " " + CurrencyHelper.getTwoDecimalCompactDisplay(value.longValue()));
                        value = new BigDecimal(list.get(0).getString("totalOthers"));
                        totalOthersValue.setText(MainActivity.currency_symbol + " " + CurrencyHelper.getTwoDecimalCompactDisplay(value.longValue()));
                        value = new BigDecimal(list.get(0).getString("totalSchemes"));
                        totalSchemesValue.setText(MainActivity.currency_symbol + " " + CurrencyHelper.getTwoDecimalCompactDisplay(value.longValue()));
                        value = new BigDecimal(list.get(0).getString("totalDamages"));
                        totalDamagesValue.setText(MainActivity.currency_symbol + " " + CurrencyHelper.getTwoDecimalCompactDisplay(value.longValue()));
                        value = new BigDecimal(list.get(0).getString("totalVenue"));
                        totalVenueValue.setText(MainActivity.currency_symbol + " " + CurrencyHelper.getTwoDecimalCompactDisplay(value.longValue()));
                        value = new BigDecimal(list.get(0).getString("totalGift"));
                        totalGiftsValue.setText(MainActivity.currency_symbol + " " + CurrencyHelper.getTwoDecimalCompactDisplay(value.longValue()));
                    } else {
                        // No non-cancelled expense this month gives plain zeros. This path does
                        // not go through the compact formatter.
                        totalExpenseValue.setText(MainActivity.currency_symbol + " " + 0);
                        pendingValue.setText("0");
                        approvedValue.setText("0");
                        rejectedValue.setText("0");
                        totalTAValue.setText(MainActivity.currency_symbol + " " + 0);
                        totalDAValue.setText(MainActivity.currency_symbol + " " + 0);
                        totalSAValue.setText(MainActivity.currency_symbol + " " + 0);
                        totalOthersValue.setText(MainActivity.currency_symbol + " " + 0);
                        totalSchemesValue.setText(MainActivity.currency_symbol + " " + 0);
                        totalDamagesValue.setText(MainActivity.currency_symbol + " " + 0);
                        totalGiftsValue.setText(MainActivity.currency_symbol + " " + 0);
                        totalVenueValue.setText(MainActivity.currency_symbol + " " + 0);
                    }
                } catch (Exception e) {
                    // Any failure in the query or the parsing resets every field to zero. The card
                    // is made visible only after the query succeeds, so on a failure it keeps its
                    // previous visibility.
                    e.printStackTrace();
                    totalExpenseValue.setText(MainActivity.currency_symbol + " " + 0);
                    pendingValue.setText("0");
                    approvedValue.setText("0");
                    rejectedValue.setText("0");
                    totalTAValue.setText(MainActivity.currency_symbol + " " + 0);
                    totalDAValue.setText(MainActivity.currency_symbol + " " + 0);
                    totalSAValue.setText(MainActivity.currency_symbol + " " + 0);
                    totalOthersValue.setText(MainActivity.currency_symbol + " " + 0);
                    totalSchemesValue.setText(MainActivity.currency_symbol + " " + 0);
                    totalDamagesValue.setText(MainActivity.currency_symbol + " " + 0);
                    totalVenueValue.setText(MainActivity.currency_symbol + " " + 0);
                    totalGiftsValue.setText(MainActivity.currency_symbol + " " + 0);
                }
            } else if (ModulesConfig.IsInstalled("feature_approve_expense", mContext)) {
                try {
                    // Builds a comma-separated list of mapped user ids for the IN clause, with a
                    // trailing comma. For example, ids 4 and 9 give "4,9,", which the query trims
                    // to "4,9".
                    List<OEDataRow> mappings = new ExpenseUserMappingDB(mContext).select();
                    String ids = "";
                    for (OEDataRow row : mappings) {
                        // Rows without user_id are skipped. If no row qualifies, ids stays empty,
                        // substring(0, -1) throws, and the catch below leaves the card as it was.
                        if (row.hasField("user_id"))
                            ids = ids + row.getM2ORecord("user_id").getValue() + ",";
                    }
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.MONTH, 0);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    SimpleDateFormat sdf = new SimpleDateFormat(OEDate.androidFormat);
                    String startDate = sdf.format(calendar.getTime());
                    // Team summary over every mapped user. This query has no date bounds, so
                    // counts and sums cover all stored expenses. Here drafts counts state 'new'
                    // and pending counts 'approved'. The scheme and damage aliases are singular
                    // (totalScheme, totalDamage), unlike the personal query, and the column list
                    // below must match them.
                    String query = "select ru.id as salesman_id, sum(se.amount) as totalAmount, coalesce(sum(se.app_amount),0) as totalApprovedAmount, coalesce(A.draftCount,0) as drafts, coalesce(B.pendingCount,0) as pending, coalesce(C.cancelledCount,0) as cancelled , coalesce(D.totalTA, 0) as totalTA, coalesce(E.totalDA,0) as totalDA, coalesce(F.totalSA,0) as totalSA, coalesce(G.totalOthers,0) as totalOthers, coalesce(H.totalScheme,0) as totalScheme, coalesce(I.totalDamage,0) as totalDamage, coalesce(J.totalVenue,0) as totalVenue, coalesce(K.totalGift,0) as totalGift from res_users ru left join sales_expense se on ru.id = se.salesman_id " +
                            "left join (select salesman_id, count(id) as draftCount from sales_expense dse where dse.state = 'new' group by salesman_id) A on A.salesman_id = ru.id " +
                            "left join (select salesman_id, count(id) as pendingCount from sales_expense dse where dse.state = 'approved' group by salesman_id) B on B.salesman_id = ru.id " +
                            "left join (select salesman_id, count(id) as cancelledCount from sales_expense dse where dse.state = 'rejected' group by salesman_id) C on C.salesman_id = ru.id " +
                            "left join (SELECT salesman_id, sum(amount) as totalTA from sales_expense where state != 'cancelled' and exp_type = 'travel' GROUP by salesman_id) D on D.salesman_id = ru.id  " +
                            "left join (SELECT salesman_id, sum(amount) as totalDA from sales_expense where state != 'cancelled' and exp_type = 'allowance'  GROUP by salesman_id) E on E.salesman_id = ru.id  " +
                            "left join (SELECT salesman_id, sum(amount) as totalSA from sales_expense where state != 'cancelled' and exp_type = 'stay'  GROUP by salesman_id) F on F.salesman_id = ru.id  " +
                            "left join (SELECT salesman_id, sum(amount) as totalOthers from sales_expense where state != 'cancelled' and (exp_type = 'others' or exp_type = 'food' or exp_type = '') GROUP by salesman_id) G on G.salesman_id = ru.id  " +
                            "left join (SELECT salesman_id, sum(amount) as totalScheme from sales_expense where state != 'cancelled' and (exp_type = 'scheme') GROUP by salesman_id) H on H.salesman_id = ru.id  " +
                            "left join (SELECT salesman_id, sum(amount) as totalDamage from sales_expense where state != 'cancelled' and (exp_type = 'damage') GROUP by salesman_id) I on I.salesman_id = ru.id  " +
                            "left join (SELECT salesman_id, sum(amount) as totalVenue from sales_expense where state != 'cancelled' and (exp_type = 'venue') GROUP by salesman_id) J on J.salesman_id = ru.id  " +
                            "left join (SELECT salesman_id, sum(amount) as totalGift from sales_expense where state != 'cancelled' and (exp_type = 'gift') GROUP by salesman_id) K on K.salesman_id = ru.id  where se.state != 'cancelled' and ru.id in (" + ids.substring(0, ids.length() - 1) + ") group by ru.id order by totalAmount desc";

                    // As in the personal branch, each alias is read by name and as an int.
                    Cursor cursor = new SaleExpenseDB(mContext).RawQuery(query);
                    List<OEColumn> columns = new ArrayList<>();
                    columns.add(new OEColumn("salesman_id", "id", BaseFields.integer()));
                    columns.add(new OEColumn("totalAmount", "id", BaseFields.integer()));
                    columns.add(new OEColumn("totalApprovedAmount", "id", BaseFields.integer()));
                    columns.add(new OEColumn("drafts", "id", BaseFields.integer()));
                    columns.add(new OEColumn("pending", "id", BaseFields.integer()));
                    columns.add(new OEColumn("cancelled", "id", BaseFields.integer()));
                    columns.add(new OEColumn("totalTA", "id", BaseFields.integer()));
                    columns.add(new OEColumn("totalDA", "id", BaseFields.integer()));
                    columns.add(new OEColumn("totalSA", "id", BaseFields.integer()));
                    columns.add(new OEColumn("totalOthers", "id", BaseFields.integer()));
                    columns.add(new OEColumn("totalScheme", "id", BaseFields.integer()));
                    columns.add(new OEColumn("totalDamage", "id", BaseFields.integer()));
                    columns.add(new OEColumn("totalVenue", "id", BaseFields.integer()));
                    columns.add(new OEColumn("totalGift", "id", BaseFields.integer()));
                    List<OEDataRow> list = new ArrayList<>();
                    if (cursor.moveToFirst()) {
                        do {
                            OEDataRow row = new OEDataRow();
                            for (OEColumn column : columns) {
                                row.put(column.getName(), cursor.getInt(cursor.getColumnIndex(column.getName())));
                            }
                            list.add(row);
                        } while (cursor.moveToNext());
                    }
                    expenseMasterCard.setVisibility(View.VISIBLE);
                    expenseMasterCard.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("userid", OEUser.current(context).getUserId());

                            AppScope scope = new AppScope(context);
                            scope.main().startChildFragment(new ExpenseManagementTeamView(), bundle, false);
                        }
                    });
                    masterName.setText("Team's Expense Summary");
                    // Despite the max_ prefix, these accumulate sums across all team rows. They
                    // start at zero, so an empty result shows zeros through the same formatter.
                    double max_total = 0;
                    double totalTA = 0;
                    double totalDA = 0;
                    double totalSA = 0;
                    double totalOthers = 0;
                    double totalSchemes = 0;
                    double totalDamages = 0;
                    double totalVenue = 0;
                    double totalGift = 0;
                    int max_drafts = 0;
                    int max_pending = 0;
                    int max_cancelled = 0;
                    if (list.size() > 0) {
                        for (OEDataRow row : list) {
                            max_total = max_total + row.getDouble("totalAmount");
                            totalTA = totalTA + row.getDouble("totalTA");
                            totalDA = totalDA + row.getDouble("totalDA");
                            totalSA = totalSA + row.getDouble("totalSA");
                            totalOthers = totalOthers + row.getDouble("totalOthers");
                            totalSchemes = totalSchemes + row.getDouble("totalScheme");
                            totalDamages = totalDamages + row.getDouble("totalDamage");
                            totalVenue = totalVenue + row.getDouble("totalVenue");
                            totalGift = totalGift + row.getDouble("totalGift");
                            max_drafts = max_drafts + row.getInt("drafts");
                            max_pending = max_pending + row.getInt("pending");
                            max_cancelled = max_cancelled + row.getInt("cancelled");
                        }
                    }
                    // new BigDecimal(double).longValue() truncates toward zero, so a team total of
                    // 1234.99 shows as 1234 before compact formatting.
                    totalExpenseValue.setText(MainActivity.currency_symbol + " " + CurrencyHelper.getTwoDecimalCompactDisplay(new BigDecimal(max_total).longValue()));
                    // pendingValue takes the 'new' count and approvedValue takes the 'approved'
                    // count, following this query's aliases.
                    pendingValue.setText(max_drafts + "");
                    approvedValue.setText(max_pending + "");
                    rejectedValue.setText(max_cancelled + "");
                    totalTAValue.setText(MainActivity.currency_symbol + " " + CurrencyHelper.getTwoDecimalCompactDisplay(new BigDecimal(totalTA).longValue()));
                    totalDAValue.setText(MainActivity.currency_symbol + " " + CurrencyHelper.getTwoDecimalCompactDisplay(new BigDecimal(totalDA).longValue()));
                    totalSAValue.setText(MainActivity.currency_symbol + " " + CurrencyHelper.getTwoDecimalCompactDisplay(new BigDecimal(totalSA).longValue()));
                    totalOthersValue.setText(MainActivity.currency_symbol + " " + CurrencyHelper.getTwoDecimalCompactDisplay(new BigDecimal(totalOthers).longValue()));
                    totalSchemesValue.setText(MainActivity.currency_symbol + " " + CurrencyHelper.getTwoDecimalCompactDisplay(new BigDecimal(totalSchemes).longValue()));
                    totalDamagesValue.setText(MainActivity.currency_symbol + " " + CurrencyHelper.getTwoDecimalCompactDisplay(new BigDecimal(totalDamages).longValue()));
                    totalVenueValue.setText(MainActivity.currency_symbol + " " + CurrencyHelper.getTwoDecimalCompactDisplay(new BigDecimal(totalVenue).longValue()));
                    totalGiftsValue.setText(MainActivity.currency_symbol + " " + CurrencyHelper.getTwoDecimalCompactDisplay(new BigDecimal(totalGift).longValue()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                expenseMasterCard.setVisibility(View.GONE);
            }
            // loadDailyGoalCard is also called again near the end of the render, whether or not
            // this module is installed.
            if (ModulesConfig.IsInstalled("module_daily_meeting", mContext))
                try {
                    loadDailyGoalManagerCard();
                    loadDailyGoalCard();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("Daily Goal", "error fetching status");
                }
        } else {
            expenseMasterCard.setVisibility(View.GONE);
            serviceManagementCard.setVisibility(View.GONE);
        }

        // A KPI render failure swaps the KPI content for the no-data message instead of leaving a
        // half-filled card.
        if (ModulesConfig.IsInstalled("module_kpi", context))
            try {
                renderKPIUI();
            } catch (Exception e) {
                noKPIData.setVisibility(View.VISIBLE);
                kpiContentLayout.setVisibility(View.GONE);
                e.printStackTrace();
            }
        if (ModulesConfig.IsInstalled("feature_retailer_profiling", context))
            try {
                loadRetailerProfiling();
            } catch (Exception e) {
                e.printStackTrace();
            }
        else
            profiling_card.setVisibility(View.GONE);

        if (ModulesConfig.IsInstalled("feature_retailer_kyc", context))
            try {
                loadRetailerKYC();
            } catch (Exception e) {
                e.printStackTrace();
            }
        else
            kyc_card.setVisibility(View.GONE);
        if (ModulesConfig.IsInstalled("feature_consumer_survey_without_retailer", context))
            try {
                loadUserSurvey();
            } catch (Exception e) {
                e.printStackTrace();
            }
        else
            user_survey_card.setVisibility(View.GONE);
        if (ModulesConfig.IsInstalled("module_assessment", getActivity()))
            try {
                loadAssessment();
            } catch (Exception e) {
                e.printStackTrace();
            }
        else
            assessment_card.setVisibility(View.GONE);

        if (ModulesConfig.IsInstalled("module_salesman_asset", getActivity()))
            try {
                loadSalesmanAsset();
            } catch (Exception e) {
                e.printStackTrace();
            }
        else
            salesman_asset_card.setVisibility(View.GONE);
        // Outlet verification is one of the few blocks that rethrows. A database error here
        // escapes RenderMyPlan, and none of the later cards are rendered.
        if (ModulesConfig.IsInstalled("feature_manager_outlet_verify", mContext)) {
            unverifiedOutletCard.setVisibility(View.VISIBLE);
            try {
                // The count covers every retailer marked unverified in the local table.
                List<OEDataRow> list = new RetailerDB(mContext).selectRaw("is_verified = 'false'");
                unverifiedOutlet.setText("Unverified : " + list.size());
                unverifiedOutletTV.setText("Unverified " + LabelConfigModel.Retailer);
                if (list.size() > 0) {
                    // The tap handler is attached only when there is something to show. A zero
                    // count leaves the card visible but without a new handler.
                    unverifiedOutletCard.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("unverified", true);
                            AppScope mScope = new AppScope(mContext);
                            mScope.main().startChildFragment(new RetailerList(), bundle, false);
                        }
                    });
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else
            unverifiedOutletCard.setVisibility(View.GONE);
        if (ModulesConfig.IsInstalled("feature_retailer_tasks", mContext))
            try {
                loadTasks();
            } catch (Exception e) {
                e.printStackTrace();
            }
        else
            tasks_card.setVisibility(View.GONE);
        if (ModulesConfig.IsInstalled("feature_user_tasks", mContext))
            try {
                loadUserTasks();
            } catch (Exception e) {
                e.printStackTrace();
            }
        else
            user_tasks_card.setVisibility(View.GONE);


        if (ModulesConfig.IsInstalled("feature_retail_audit", mContext)) {
            try {
                List<OEDataRow> availabilityRows = new ArrayList<>();
                // Today's availability audit sessions, counted per status. The date is taken as
                // the first ten characters of OEDate.getDate() to match the strftime output.
                Cursor cursor = new RetailAuditSessionDB(mContext).RawQuery("select status, count(id) as count from retail_audit_session where strftime('%Y-%m-%d',start_date) = '" + OEDate.getDate().substring(0, 10) + "' and type = 'availability' group by status");
                // Values are read by position, so this list must stay in the same order as the
                // SELECT: status first, then count. Both are stored as strings.
                List<OEColumn> columns = new ArrayList<>();
                columns.add(new OEColumn("status", "status", BaseFields.varchar(128)));
                columns.add(new OEColumn("count", "count", BaseFields.varchar(128)));
                if (cursor.moveToFirst()) {
                    do {
                        int i = 0;
                        OEDataRow row = new OEDataRow();
                        for (OEColumn column : columns) {
                            row.put(column.getName(), cursor.getString(i));
                            i++;
                        }
                        row.put("name", "Availability");
                        availabilityRows.add(row);
                    } while (cursor.moveToNext());
                }
                cursor.close();

                // The same positional columns are reused for trax_availability sessions, which are
                // tagged "Trax Audit" so the grid can keep them apart.
                Cursor traxCursor = new RetailAuditSessionDB(mContext).RawQuery("select status, count(id) as count from retail_audit_session where strftime('%Y-%m-%d',start_date) = '" + OEDate.getDate().substring(0, 10) + "' and type = 'trax_availability' group by status");
                if (traxCursor.moveToFirst()) {
                    do {
                        int i = 0;
                        OEDataRow row = new OEDataRow();
                        for (OEColumn column : columns) {
                            row.put(column.getName(), traxCursor.getString(i));
                            i++;
                        }
                        row.put("name", "Trax Audit");
                        availabilityRows.add(row);
                    } while (traxCursor.moveToNext());
                }
                traxCursor.close();
                // Groups the status rows under their audit name, for example Availability →
                // [pending:2, done:5]. HashMap keeps no insertion order, so the grid's order of
                // audit types is not fixed.
                HashMap<String, List<OEDataRow>> auditRows = new HashMap<>();
                for (OEDataRow row : availabilityRows) {
                    if (auditRows.containsKey(row.getString("name"))) {
                        auditRows.get(row.getString("name")).add(row);
                    } else {
                        List<OEDataRow> rows = new ArrayList<>();
                        rows.add(row);
                        auditRows.put(row.getString("name"), rows);
                    }
                }
                auditGridAdapter = new AuditGridAdapter(getActivity(), auditRows);
                audit_gridlayout.setAdapter(auditGridAdapter);
                // Two columns per row in the audit grid. Fixed size and nested scrolling are
                // turned off so the grid sizes to its content inside the scrolling dashboard.
                audit_gridlayout.setLayoutManager(new GridLayoutManager(context, 2));

                audit_gridlayout.setHasFixedSize(false);
                audit_gridlayout.setNestedScrollingEnabled(false);

                auditGridAdapter.notifyDataSetChanged();

                auditGridAdapter.setData(auditRows);
                // The audits card shows only when either audit type has a session today.
                if (availabilityRows.size() == 0) {
                    audits_card.setVisibility(View.GONE);
                } else {
                    audits_card.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            audits_card.setVisibility(View.GONE);
        }
        try {
            // Focus products load on every render, whatever modules are installed.
            loadFocusProduct();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ModulesConfig.IsInstalled("role_promoter", mContext)) {
            try {
                LoadPromoterCard();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            promoterLayout.setVisibility(View.GONE);
        // Van sales users get none of the beat, delivery, stock, primary or lead cards. Only the
        // van sales card can appear, and only when van sales are not scheduled automatically.
        if (role_vansales) {
            primarySalesLayout.setVisibility(View.GONE);
            layoutDistributorStock.setVisibility(View.GONE);
            rvBeat.setVisibility(View.GONE);
            layoutTodaysBeat.setVisibility(View.GONE);
            layoutNoDP.setVisibility(View.GONE);
            layoutDelivery.setVisibility(View.GONE);
            todaysDeliveryPlan.setVisibility(View.GONE);
            layoutTodayLoader.setVisibility(View.GONE);
            layoutEOD.setVisibility(View.GONE);
            leadCardView.setVisibility(View.GONE);
            salesLeadCardView.setVisibility(View.GONE);

            if (ModulesConfig.IsInstalled("feature_schedule_vansale_automatically", mContext)) {
                vansales_layout.setVisibility(View.GONE);
            } else {
                vansales_layout.setVisibility(View.VISIBLE);
            }

            layoutNoBeat.setVisibility(View.GONE);

            // If loading van sales fails, the van sales card is hidden instead of being shown
            // empty.
            try {
                LoadVansales();

            } catch (Exception e) {
                e.printStackTrace();
                vansales_layout.setVisibility(View.GONE);
            }
        } else {
            vansales_layout.setVisibility(View.GONE);
            if (ModulesConfig.IsInstalled("module_leads", getActivity()))
                RenderLeadsCard();
            else
                leadCardView.setVisibility(View.GONE);

            if (ModulesConfig.IsInstalled("module_sales_leads", getActivity()))
                RenderSalesLeadsCard();
            else
                salesLeadCardView.setVisibility(View.GONE);

            // The primary sales card needs the primary order module and must not be removed by the
            // override feature.
            if (ModulesConfig.IsInstalled("feature_myplan_remove_primary_card", mContext) || !ModulesConfig.IsInstalled("module_primary_order", mContext))
                primarySalesLayout.setVisibility(View.GONE);
            else
                primarySalesLayout.setVisibility(View.VISIBLE);

            if (ModulesConfig.IsInstalled("module_beatschedule", mContext)) {
                rvBeat.setVisibility(View.VISIBLE);
                layoutTodaysBeat.setVisibility(View.VISIBLE);
            } else {
                rvBeat.setVisibility(View.GONE);
                layoutTodaysBeat.setVisibility(View.GONE);
            }

            if (showStock) {
                layoutDistributorStock.setVisibility(View.VISIBLE);
                try {
                    TextView title = layoutDistributorStock.findViewById(R.id.distributor_stockcard_title);
                    TextView update_time = layoutDistributorStock.findViewById(R.id.distributor_stockcard_updated_time);
                    LinearLayout distributor = layoutDistributorStock.findViewById(R.id.distributor_stockcard_distributor_layout);
                    TextView territory_name = layoutDistributorStock.findViewById(R.id.distributor_stockcard_territory_name);
                    TextView out_of_stock = layoutDistributorStock.findViewById(R.id.distributor_stockcard_out_of_stock);
                    TextView stock_qty = layoutDistributorStock.findViewById(R.id.distributor_stockcard_stock_qty);
                    TextView stock_value = layoutDistributorStock.findViewById(R.id.distributor_stockcard_stock_value);
                    LinearLayout actionBtnLayout = layoutDistributorStock.findViewById(R.id.distributor_stockcard_update_stock);
                    LinearLayout viewBtnLayout = layoutDistributorStock.findViewById(R.id.distributor_stockcard_view_stock);
                    LinearLayout manageBtnLayout = layoutDistributorStock.findViewById(R.id.distributor_stockcard_manage_stock);
                    title.setVisibility(View.VISIBLE);
                    distributor.setVisibility(View.GONE);
                    territory_name.setVisibility(View.GONE);
                    List<OEDataRow> rows = new ArrayList<>();
                    try {
                        rows = new ResTerritoryDB(mContext).selectDistinctDistributorsDetails();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    OEDataRow stock_data;
                    // A single distributor is shown directly from its own row. Its manage button
                    // opens that territory's product stock, so the row must carry territory_id,
                    // distributor_id and distributor_name.
                    if (rows.size() == 1) {
                        stock_data = rows.get(0);
                        stock_data.put("distributor_count", rows.size());
                        manageBtnLayout.setVisibility(View.VISIBLE);
                        viewBtnLayout.setVisibility(View.GONE);
                        actionBtnLayout.setVisibility(View.GONE);
                        final OEDataRow single_stock_data = stock_data;
                        manageBtnLayout.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View v) {
                                try {
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("territory_id", single_stock_data.getInt("territory_id"));
                                    bundle.putInt("distributor_id", single_stock_data.getInt("distributor_id"));
                                    bundle.putString("name", single_stock_data.getString("distributor_name"));
                                    scope.main().startChildFragment(new TerritoryProductStockList(), bundle, true);
                                } catch (Exception e) {
                                    Toast.makeText(getActivity(), "Error Opening Stocks", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else if (rows.size() > 1) {
                        // With several distributors, the counts and stock value are summed across
                        // rows, and the latest last_updated wins. Rows missing a field add nothing
                        // for it.
                        double stock_value_i = 0.0;
                        int stock_count = 0, out_of_stock_count = 0, item_count = 0;
                        String last_updated = "";
                        for (OEDataRow row : rows) {
                            if (row.hasField("item_count"))
                                item_count = item_count + row.getInt("item_count");
                            if (row.hasField("out_of_stock"))
                                out_of_stock_count = out_of_stock_count + row.getInt("out_of_stock");
                            if (row.hasField("stock_value"))
                                stock_value_i = stock_value_i + row.getInt("stock_value");
                            if (row.hasField("total_stock"))
                                stock_count = stock_count + row.getInt("total_stock");
                            if (row.hasField("last_updated")) {
                                // An empty string means no date has been taken yet, so the first
                                // row that has a date seeds it.
                                if (last_updated.equalsIgnoreCase("")) {
                                    last_updated = row.getString("last_updated");
                                } else {
                                    // A date that fails to parse is skipped, and the latest date
                                    // seen so far is kept.
                                    try {
                                        Date row_date = OEDate.convertToDate(row.getString("last_updated"));
                                        Date str_date = OEDate.convertToDate(last_updated);
                                        if (str_date.before(row_date)) {
                                            last_updated = row.getString("last_updated");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        stock_data = new OEDataRow();
                        stock_data.put("item_count", item_count);
                        stock_data.put("out_of_stock", out_of_stock_count);
                        stock_data.put("stock_value", stock_value_i);
                        stock_data.put("total_stock", stock_count);
                        stock_data.put("last_updated", last_updated);
                        stock_data.put("distributor_count", rows.size());
                        manageBtnLayout.setVisibility(View.VISIBLE);
                        viewBtnLayout.setVisibility(View.GONE);
                        actionBtnLayout.setVisibility(View.GONE);
                        manageBtnLayout.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View v) {
                                scope.main().startDetailFragment(new StockTerritoryList(), null);
                            }
                        });
                    } else {
                        // No distributors: every figure is zero and last_updated is the text
                        // "null". That field still counts as present, so the interval branch below
                        // runs, and a parse failure there shows "N/A".
                        stock_data = new OEDataRow();
                        stock_data.put("item_count", integer);
                        stock_data.put("out_of_stock", integer);
                        stock_data.put("stock_value", integer);
                        stock_data.put("total_stock", integer);
                        stock_data.put("last_updated", "null");
                        stock_data.put("distributor_count", integer);
                        manageBtnLayout.setVisibility(View.VISIBLE);
                        viewBtnLayout.setVisibility(View.GONE);
                        actionBtnLayout.setVisibility(View.GONE);
                        manageBtnLayout.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View v) {
                                scope.main().startDetailFragment(new StockTerritoryList(), null);
                            }
                        });
                    }

                    // The interval is computed from the stored date converted to local time. Any
                    // failure falls back to "N/A" instead of hiding the line.
                    if (stock_data.hasField("last_updated")) {
                        try {
                            update_time.setText("Last Updated : " + OEDate.getInterval(stock_data.getLocalDateTime("last_updated")) + " ago");
                        } catch (Exception e) {
                            e.printStackTrace();
                            update_time.setText("Last Updated : N/A");
                        }
                    } else {
                        update_time.setText("Not Updated");
                    }
                    if (stock_data.hasField("total_stock")) {
                        stock_qty.setText(stock_data.getString("total_stock"));
                    } else {
                        stock_qty.setText("N/A");
                    }
                    if (stock_data.hasField("out_of_stock")) {
                        out_of_stock.setText(stock_data.getString("out_of_stock"));
                    } else {
                        out_of_stock.setText("N/A");
                    }
                    if (stock_data.hasField("stock_value")) {
                        // Stock value is rounded to two decimals for display. For example,
                        // 1520.456 becomes 1520.46.
                        stock_value.setText(MathHelper.round(stock_data.getDouble("stock_value"), 2).toString());
                    } else {
                        stock_value.setText("N/A");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                layoutDistributorStock.setVisibility(View.GONE);
            }
            // Either the delivery plan module or invoice-based delivery plans turn on the delivery
            // section.
            if (ModulesConfig.IsInstalled("module_delivery_plan", getActivity()) || ModulesConfig.IsInstalled("feature_invoice_delivery_plan", getActivity())) {
                layoutDelivery.setVisibility(View.VISIBLE);
                todaysDeliveryPlan.setVisibility(View.VISIBLE);
                loadDeliveryPlan();
            } else {
                layoutDelivery.setVisibility(View.GONE);
                todaysDeliveryPlan.setVisibility(View.GONE);
                layoutNoDP.setVisibility(View.GONE);
            }

            // Cleared before the card builders run, so a repeated render does not add to the cards
            // from the previous one.
            beatCards.clear();
            alertCards.clear();
            suggestionCards.clear();
            priorityCards.clear();
            focusProductCards.clear();
            secondarySalesCards.clear();
            primaryCards.clear();
            beatcardAction();
            primaryCardInit();
            todaysSummary();
            // The adapter is given the same primaryCards list instance that was filled above.
            mPrimarySalesAdapter = new PrimarySalesAdapter(primaryCards, R.layout.card_primary_sales, getActivity());
            rvPrimarySales.setAdapter(mPrimarySalesAdapter);
            rvPrimarySales.setHasFixedSize(true);
            rvPrimarySales.setNestedScrollingEnabled(false);
            mSecondaryLayoutManager = new LinearLayoutManager(getActivity());
            mPrimaryLayoutManager = new LinearLayoutManager(getActivity());
            rvPrimarySales.setLayoutManager(mPrimaryLayoutManager);
            mCoverageLayoutManager = new LinearLayoutManager(getActivity());
        }
        //Add asset card in home screen and open the asset master list
        if (ModulesConfig.IsInstalled("module_asset_management", getActivity()) || ModulesConfig.IsInstalled("module_distributor_asset", getActivity()) || ModulesConfig.IsInstalled("module_project_asset", getActivity())) {
            asset_title.setText(LabelConfigModel.AssetHeading);
            txv_deployed_asset.setText("Deployed");
            Typeface openSans_Bold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");
            Typeface openSans_SemiBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            try {
                // Pending review is a subset of pending. pending_rows counts every active pending
                // asset, whatever its review state.
                List<OEDataRow> pending_review_rows = new PartnerAssetDB(getActivity()).selectRaw("status = 'pending' and active = 'true' and reviewed = 'not_reviewed'");
                List<OEDataRow> pending_rows = new PartnerAssetDB(getActivity()).selectRaw("status = 'pending' and active = 'true'");
                asset_pending.setText(String.valueOf(pending_rows.size()));
                // The deployed count excludes competitor assets but does not filter on active. The
                // overdue count further down does require active.
                List<OEDataRow> depolyed_rows = new PartnerAssetDB(getActivity()).selectRaw(" is_competitor != 'true' and  status in ('deployed','deployment_verified') ");
                asset_deployed.setText(String.valueOf(depolyed_rows.size()));
                List<OEDataRow> approved_rows = new PartnerAssetDB(getActivity()).selectRaw(" is_competitor != 'true' and  status = 'approved' and active = 'true'");
                List<OEDataRow> draft_rows = new PartnerAssetDB(getActivity()).selectRaw(" is_competitor != 'true' and  status = 'draft' and active = 'true'");
                List<OEDataRow> installation_rows = new PartnerAssetDB(getActivity()).selectRaw(" is_competitor != 'true' and  status = 'installation' and active = 'true'");
                List<OEDataRow> confirmed_rows = new PartnerAssetDB(getActivity()).selectRaw(" is_competitor != 'true' and  status = 'confirmed' and active = 'true'");

                // The approved row appears if any asset is approved, in installation or confirmed,
                // yet its number counts approved assets only. It can therefore show 0 beside a
                // non-zero installation or confirmed count.
                if (approved_rows.size() > 0 || installation_rows.size() > 0 || confirmed_rows.size() > 0) {
                    approved_asset_lyt.setVisibility(View.VISIBLE);
                    asset_approved.setText(String.valueOf(approved_rows.size()));
                } else {
                    approved_asset_lyt.setVisibility(View.GONE);
                }
                if (installation_rows.size() > 0) {
                    installationLyt.setVisibility(View.VISIBLE);
                    installationTxv.setText("Installation : " + String.valueOf(installation_rows.size()));
                } else {
                    // INVISIBLE rather than GONE keeps the slot's space, so the other counters
                    // stay in place.
                    installationLyt.setVisibility(View.INVISIBLE);
                }
                if (confirmed_rows.size() > 0) {
                    confirmedLyt.setVisibility(View.VISIBLE);
                    confirmedAssetTxv.setText("Confirmed : " + String.valueOf(confirmed_rows.size()));
                } else {
                    confirmedLyt.setVisibility(View.INVISIBLE);
                }
                asset_pending_review.setText("Pending Review : " + pending_review_rows.size());
                if (pending_review_rows.size() > 0) {
                    asset_pending_review_lyt.setVisibility(View.VISIBLE);
                } else {
                    asset_pending_review_lyt.setVisibility(View.INVISIBLE);
                }

                asset_draft_review.setText("Draft : " + draft_rows.size());
                // Draft counts are shown only with bulk asset requests enabled. The text is set
                // either way.
                if (ModulesConfig.IsInstalled("feature_bulk_asset_request", mContext) && draft_rows.size() > 0) {
                    asset_draft_review_lyt.setVisibility(View.VISIBLE);
                } else {
                    asset_draft_review_lyt.setVisibility(View.INVISIBLE);
                }
                // Any of the three "disable new request" features hides the new request entry.
                if (ModulesConfig.IsInstalled("feature_disable_asset_new_request", mContext) || ModulesConfig.IsInstalled("feature_distributor_disable_asset_new_request", mContext) || ModulesConfig.IsInstalled("feature_project_disable_asset_new_request", mContext)) {
                    new_request_asset_lyt.setVisibility(View.GONE);
                } else {
                    new_request_asset_lyt.setVisibility(View.VISIBLE);
                }
                // Overdue means deployed or deployment-verified, active, non-competitor assets
                // whose next activity date is strictly before today. An asset due today is not
                // overdue.
                List<OEDataRow> overdue_rows = new PartnerAssetDB(getActivity()).selectRaw(" is_competitor != 'true' and status in ('deployed','deployment_verified')  and active = 'true' and  strftime('%Y-%m-%d',next_activity_date) <'" + OEDate.getDay() + "'");
                asset_overdue.setText("Over Due : " + overdue_rows.size());
                if (overdue_rows.size() > 0) {
                    asset_overdue_lyt.setVisibility(View.VISIBLE);
                } else {
                    asset_overdue_lyt.setVisibility(View.INVISIBLE);
                }
                // Asset activities dated today, compared on the yyyy-MM-dd part of activity_date.
                List<OEDataRow> activityDB = new AssetActivityDB(context).selectRaw("strftime('%Y-%m-%d',activity_date) ='" + OEDate.getDay() + "'");
                asset_activity.setText("Activity : " + activityDB.size());
                if (activityDB.size() > 0) {
                    asset_activity_lyt.setVisibility(View.VISIBLE);
                } else {
                    asset_activity_lyt.setVisibility(View.INVISIBLE);
                }

                // allow_verification is tested in the WHERE clause. Deployed assets with no
                // matching sale_asset row fail that test and are not counted, even though the join
                // is a left join.
                Cursor cursor = new BeatScheduleDB(getActivity()).RawQuery("select count(pa.id) as unverified_count from partner_asset pa  left join sale_asset sa on sa.id = pa.asset_id  where pa.status = 'deployed'  and pa.active = 'true' and is_competitor != 'true' AND sa.allow_verification = 'true' ");
                int unverifiedCount = 0;
                if (cursor.moveToFirst()) {
                    unverifiedCount = cursor.getInt(cursor.getColumnIndex("unverified_count"));
                }
                cursor.close();
                if (unverifiedCount > 0) {
                    asset_unverified.setText("Unverified : " + unverifiedCount);
                    asset_unverified_lyt.setVisibility(View.VISIBLE);
                } else {
                    asset_unverified_lyt.setVisibility(View.GONE);
                }
                // The bulk request summary shows all request masters, plus the counts in Requested
                // and Approved status.
                if (ModulesConfig.IsInstalled("feature_bulk_asset_request", mContext)) {

                    batch_asset_lyt.setVisibility(View.VISIBLE);
                    List<OEDataRow> rows = new RequestMasterDB(context).select();
                    batch_asset_total.setText(""+rows.size());
                    List<OEDataRow> pending = new RequestMasterDB(context).selectRaw("status = 'Requested'");
                    batch_asset_pending.setText("Pending : "+pending.size());
                    List<OEDataRow> approved = new RequestMasterDB(context).selectRaw("status = 'Approved'");
                    batch_approved.setText("Approved : "+approved.size());
                    batch_asset_lyt.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View v) throws Exception {
                            scope.main().startChildFragment(new RequestMasterList(), null, false);
                        }
                    });
                }else {
                    batch_asset_lyt.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Typefaces and the total label are applied outside the try, so they are set even when
            // a count query fails.
            renewal_pending.setTypeface(openSans_Bold);
            asset_overdue.setTypeface(openSans_Bold);
            total_assets.setTypeface(openSans_Bold);
            txv_total_asset.setTypeface(openSans_SemiBold);
            txv_total_asset.setText("Total " + LabelConfigModel.Asset + "s");
            txv_renewal_pending.setTypeface(openSans_SemiBold);
            asset_card.setVisibility(View.VISIBLE);

            asset_card.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    AppScope mScope = new AppScope(mContext);
                    mScope.main().startChildFragment(new PartnerList(), null, true);
                }
            });
        } else {
            asset_card.setVisibility(View.GONE);
        }

        // The attendance prompt shows only when nothing is recorded for today. It relies on local
        // data when the last attendance sync is recent, and otherwise runs a check first.
        if (ModulesConfig.IsInstalled("feature_mark_attendance", getActivity())) {
            try {
                myplan_layoutAttendance.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        attendanceClick();
                    }
                });

                // get(0) throws if the current user has no employee record. The catch below then
                // leaves the prompt's visibility as it was.
                int employeeId = new HrEmployeeDB(getActivity()).select("user_id = ? ", new String[]{"" + OEUser.current(getActivity()).getUserId()}).get(0).getInt("id");

                // Today's check-ins, using the local day's bounds converted to server time. stored
                // check_in values are compared as 'yyyy-MM-dd HH:MM:SS' text.
                List<OEDataRow> list_attendance = new HrAttendanceDB(getActivity()).select(" employee_id = ? AND strftime('%Y-%m-%d %H:%M:%S',check_in)  >= ? AND strftime('%Y-%m-%d %H:%M:%S',check_in)  <= ? ",
                        new String[]{"" + employeeId, "" + OEDate.getTodayServerStartDate(OEDate.getLocalDay()), "" + OEDate.getTodayServerEndDate(OEDate.getLocalDay())});

                // A leave starting today counts as covering the day, unless the leave is cancelled
                // or refused.
                List<OEDataRow> attendance_leaves =
                        new HrLeaveDB(getActivity()).select(" employee_id = ? AND state not in ('cancel','refuse') AND strftime('%Y-%m-%d %H:%M:%S',date_from)  >= ? AND strftime('%Y-%m-%d %H:%M:%S',date_from)  <= ?",
                                new String[]{"" + employeeId, "" + OEDate.getTodayServerStartDate(OEDate.getLocalDay()), "" + OEDate.getTodayServerEndDate(OEDate.getLocalDay())});


                // Either a check-in or a leave today means attendance needs no prompt.
                if (list_attendance.size() == 0 && attendance_leaves.size() == 0) {

                    // If attendance data synced within the last two hours, the empty local result
                    // is trusted and the prompt shows at once. A missing sync time always takes
                    // the check path.
                    if (HrAttendanceService.lastSyncTime != null && OEDate.getIntervalInHours(OEDate.convertToLocalDateTime(HrAttendanceService.lastSyncTime)) <= 2) {

                        myplan_layoutAttendance.setVisibility(View.VISIBLE);
                        proximityAttendance();

                    } else {

                        // Hidden while the check runs, so the prompt does not flash before the
                        // result is known.
                        myplan_layoutAttendance.setVisibility(View.GONE);

                        // The check is queued on the view's message queue instead of running
                        // inline during the render.
                        myplan_layoutAttendance.post(new Runnable() {
                            @Override
                            public void run() {

                                try {

                                    // The first callback means attendance was found, so the prompt
                                    // stays hidden. The second means none was found, so the prompt
                                    // is shown and the proximity card loads after the check.
                                    HrAttendanceDB.CheckMarkAttendance(false, mContext,
                                            new Callable<String>() {

                                                @Override
                                                public String call() {

                                                    myplan_layoutAttendance.setVisibility(View.GONE);
                                                    attendanceMarked = true;

                                                    return null;
                                                }
                                            },
                                            new Callable<String>() {

                                                @Override
                                                public String call() {

                                                    myplan_layoutAttendance.setVisibility(View.VISIBLE);
                                                    attendanceMarked = false;

                                                    //load card after sync completed
                                                    proximityAttendance();
                                                    return null;
                                                }
                                            });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    }
                } else {
                    // A check-in or leave already exists for today.
                    myplan_layoutAttendance.setVisibility(View.GONE);
                    attendanceMarked = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // With the feature off, attendance is treated as not marked.
            myplan_layoutAttendance.setVisibility(View.GONE);
            attendanceMarked = false;
        }

        // These loaders share one try block. An exception in any one skips all the loaders after
        // it in this block.
        try {
            vansaleCardVisibility();
            loadDailyGoalCard();
            loadMySummaryCard();
            if (ModulesConfig.IsInstalled("module_attendance", mContext))
                loadMyAttendanceCard();
            else
                myAttendanceCard.setVisibility(View.GONE);
            loadChangeRequest();
            loadVisits();
            if (ModulesConfig.IsInstalled("module_meets", mContext)) {
                meets_card.setVisibility(View.VISIBLE);
                meets_card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppScope mScope = new AppScope(mContext);
                        mScope.main().startChildFragment(new MeetsList(), null, false);
                    }
                });
                // Meets load only after the card and its tap handler are set up.
                loadMeets();
            } else
                meets_card.setVisibility(View.GONE);

            if (ModulesConfig.IsInstalled("module_alerts", mContext))
                loadAlerts();
            else
                alertsCard.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
