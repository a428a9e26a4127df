/*
 * Shows the van sales of the current user's team members, one summary card per van sale with call
 * counts, van stock totals, revenue against target and a status badge. LoadData runs a single
 * aggregate SQL query and copies each result row into mRecordsList as an OEDataRow, and
 * CreateListItemView renders those rows. onCreateView loads the data before the base fragment
 * builds its view. The Sync menu button and the sync-finish callback both go through RefreshPage,
 * which reloads the rows and hands them to the adapter. Tapping a row opens VanSaleEOD, unless the
 * van sale is in another state and scheduled after today.
 */
package com.renroza.salesdiary.vansale;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseListFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.utils.OEDate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public class VansaleList extends BaseListFragment {
    LayoutInflater layoutinflater;

    @Override
    public Boolean isMainModule() {
        return true;
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new VanSaleDB(context);
    }

    /**
     * Read once in onCreateView and used by every card to decide whether the green-call count is
     * shown; it stays false until then.
     */
    private boolean feature_greencall = false;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            // Runs before super.onCreateView so mRecordsList is filled before the base view
            // exists. If it throws, the next two assignments are skipped, so green calls stay
            // hidden.
            LoadData();
            this.layoutinflater = inflater;
            feature_greencall = ModulesConfig.IsInstalled("feature_greencall",mContext);
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(mContext, "Failed to load vansales !!!", Toast.LENGTH_SHORT).show();
        }
        // The extra menu button is registered before the base view is built.
        setHasOptionsMenu(true);
        SetAdditionalMenuButton();
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        return view;
    }

    @Override
    protected String setFragmentTitle() {
        return "Vansales";
    }

    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        // Every sync finish reloads the whole list from the database, whatever was synced.
        RefreshPage();
    }

    private void RefreshPage() {
        try {
            LoadData();
            // The adapter can be null before the list exists; the rebuilt mRecordsList is then
            // only stored.
            if (expandableListAdapter != null) {
                expandableListAdapter.setData(mRecordsList);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(mContext, "Failed to reload vansales !!!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public LinearLayout CreateListItemView(Context context, OEDataRow row, View convertView) throws Exception {

        // A recycled convertView is reused, so every field below must be set on every call to
        // overwrite the values of the previous row.
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.vansales_summary_listitem, null);
        }

        TextView user = view.findViewById(R.id.vanbeat_user);
        TextView status = view.findViewById(R.id.vanbeat_status);
        LinearLayout statusLayout = view.findViewById(R.id.vanbeat_status_bg);
        TextView tc = view.findViewById(R.id.vanbeat_tc);
        TextView vc = view.findViewById(R.id.vanbeat_vc);
        TextView pc = view.findViewById(R.id.vanbeat_pc);
        TextView gc = view.findViewById(R.id.vanbeat_gc);
        TextView nv = view.findViewById(R.id.vanbeat_nv);
        TextView carryOver = view.findViewById(R.id.carryOverText);
        TextView loadin = view.findViewById(R.id.vanbeat_loadin);
        TextView opening = view.findViewById(R.id.vanbeat_opening);
        TextView sale = view.findViewById(R.id.vanbeat_sale);
        TextView damaged = view.findViewById(R.id.vanbeat_damaged);
        TextView closing = view.findViewById(R.id.vanbeat_closing);
        TextView achieved = view.findViewById(R.id.vanbeat_achieved);
        TextView target = view.findViewById(R.id.vanbeat_target);

        LinearLayout vansale_layout = view.findViewById(R.id.vanbeat_layout);

        // Background priority: an error status wins, then unsynced rows (green for a negative id,
        // yellow otherwise), then white for synced rows.
        if (row.getString("error_status").contains("error")) {
            vansale_layout.setBackgroundColor(mContext.getResources().getColor(R.color.colorPink));
        } else if (row.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
            if (row.getInt("id") < 0) {
                vansale_layout.setBackgroundColor(mContext.getResources().getColor(R.color.textColorGreen));
            } else {
                vansale_layout.setBackgroundColor(mContext.getResources().getColor(R.color.colorYellow));
            }
        } else {
            vansale_layout.setBackgroundColor(mContext.getResources().getColor(R.color.colorWhite));
        }
        ProgressBar progressbar = view.findViewById(R.id.vansale_beatlist_progress);
        tc.setText(row.getString("tc"));
        vc.setText(row.getString("vc"));
        pc.setText(row.getString("pc"));
        carryOver.setText(LabelConfigModel.VansaleCarryOver);
        // nv is the query's retailer count minus visited count, which can go negative. For example
        // tc 5 and vc 7 give -2, and the card shows "0".
        if (row.hasField("nv") && row.getInt("nv") > 0) {
            nv.setText(row.getString("nv"));
        } else {
            nv.setText("0");
        }
        // When the feature is off, the whole parent container of the count is hidden, not just the
        // text.
        if(feature_greencall) {
            gc.setVisibility(View.VISIBLE);
            gc.setText(row.getString("gc"));
        } else {
            ((View) gc.getParent()).setVisibility(View.GONE);
        }

        // Stock columns come from a LEFT JOIN, so each defaults to 0 when the row lacks the field.
        int vansale_loadin = 0;
        int vansale_opening = 0;
        int vansale_sale = 0;
        int vansale_damaged = 0;
        int vansale_closing = 0;

        if (row.hasField("loadin")) {
            vansale_loadin = row.getInt("loadin");
        }
        if (row.hasField("opening")) {
            vansale_opening = row.getInt("opening");
        }
        if (row.hasField("sales")) {
            vansale_sale = row.getInt("sales");
        }
        if (row.hasField("damage")) {
            vansale_damaged = row.getInt("damage");
        }
        if (row.hasField("closing")) {
            vansale_closing = row.getInt("closing");
        }

        loadin.setText(vansale_loadin + "");
        opening.setText(vansale_opening + "");
        sale.setText(vansale_sale + "");
        damaged.setText(vansale_damaged + "");
        closing.setText(vansale_closing + "");
        user.setText(row.getString("user_name"));

        // With no state field the empty string falls to the default branch. The labels are not the
        // raw states: draft shows "Starting", started shows "Mark EOD", complete shows "Pending",
        // settled shows "Settled", and anything else shows "Started".
        String vsale_status = "";
        if (row.hasField("state")) {
            vsale_status = row.getString("state");
        }
        switch (vsale_status) {
            case "draft":
                status.setText("Starting");
                statusLayout.setBackgroundResource(R.drawable.rounded_corner_gray);
                break;
            case "started":
                status.setText("Mark EOD");
                statusLayout.setBackgroundResource(R.drawable.rounded_pink_button);
                break;
            case "complete":
                status.setText("Pending");
                statusLayout.setBackgroundResource(R.drawable.rounded_corner_yellow);
                break;
            case "settled":
                status.setText("Settled");
                statusLayout.setBackgroundResource(R.drawable.rounded_corner_green);
                break;
            default:
                status.setText("Started");
                statusLayout.setBackgroundResource(R.drawable.rounded_pink_button);
                break;
        }

        double target_vbeat = 0.0;
        double revenue_vbeat = 0.0;
        int progressstatus = 0;
        if (row.hasField("target")) {
            target_vbeat = row.getDouble("target");
        }
        if (row.hasField("revenue")) {
            revenue_vbeat = row.getDouble("revenue");
        }
        achieved.setText(revenue_vbeat + "");
        target.setText(target_vbeat + "");
        // Progress is the revenue percentage of target, passed through MathHelper.round and
        // truncated to an int. Revenue 750 on target 1000 gives 75. Revenue 1500 on target 1000
        // gives 150, capped to 100. With no target, any revenue gives a full bar, and zero revenue
        // leaves it at 0.
        if (target_vbeat > 0.0) {
            progressstatus = MathHelper.round((revenue_vbeat / target_vbeat) * 100, 2).intValue();
            if (progressstatus > 100) {
                progressstatus = 100;
            }
        } else {
            if (revenue_vbeat > 0.0) {
                progressstatus = 100;
            }
        }
        progressbar.setProgress(progressstatus);
        // The inflated layout's root must be a LinearLayout for this cast to succeed.
        return (LinearLayout) view;
    }

    private void SetAdditionalMenuButton() {
        // The menu fragment is initialised before a button is added to it.
        initMenuFragment();
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                // Two callables are handed over: the first runs the van sales sync, and the second
                // reloads the page from the database.
                BaseFragment.PerformAsyncTask(getActivity(), "Syncing  vansales . . .", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        VanSaleDB.performVansalesSync(mContext, null);
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() {
                        RefreshPage();
                        return null;
                    }
                });
                // The menu closes right after the task is started, without waiting for the sync to
                // end.
                closeMenuFragment();
            }
        });
    }

    @Override
    public void OnChildItemClickedEvent(OEDataRow childData) throws ParseException {
        // A row without a state field counts as not started and goes through the date check below.
        String vsale_state = "not_started";
        if (childData.hasField("state")) {
            vsale_state = childData.getString("state");
        }
        //check whether vansale has started or not
        if (vsale_state.equalsIgnoreCase("started") || vsale_state.equalsIgnoreCase("settled") || vsale_state.equalsIgnoreCase("complete")) {
            Bundle bundle = new Bundle();
            bundle.putString("vansale_mid", childData.getString("mid"));
            AppScope scope = new AppScope(mContext);
            scope.main().startChildFragment(new VanSaleEOD(), bundle, true);
        } else {
            //check whether vansale date is before or after today date
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
            // The schedule date and today are both parsed with the same day pattern, so the
            // comparison is by day only. A schedule_date that does not match the pattern throws
            // ParseException to the caller.
            simpleDateFormat.applyPattern(OEDate.androidDayFormat);

            Date convertedSchedualDate = simpleDateFormat.parse(childData.getString("schedule_date"));
            Date convertedTodayDate = simpleDateFormat.parse(OEDate.getDay());

            // after() is strict, so a van sale scheduled for today or earlier opens VanSaleEOD.
            // Only a future date shows the toast.
            if(convertedSchedualDate.after(convertedTodayDate)){
                Toast.makeText(mContext, "This vansale has not been started", Toast.LENGTH_SHORT).show();
            }else{
                Bundle bundle = new Bundle();
                bundle.putString("vansale_mid", childData.getString("mid"));
                AppScope scope = new AppScope(mContext);
                scope.main().startChildFragment(new VanSaleEOD(), bundle, true);
            }
        }
    }


    private void LoadData() throws Exception {
        // A new list object replaces the old one rather than clearing it, so an existing adapter
        // only sees it through setData.
        mRecordsList = new ArrayList<>();
        ResUsersDB mRes_Users = new ResUsersDB(mContext);
        VanSaleDB mDTable = new VanSaleDB(mContext);

        // The model's columns, followed by the defaults and the query aliases added below, fix
        // which fields each row copies from the cursor, read by column name.
        List<OEColumn> listCols = mDTable.getModelColumns();
        // The query gives one row per van sale, grouped by vs.id and vs.user_id, with
        // beat_schedule figures summed across its schedules. Van stock is summed per vansale_id in
        // a subquery first, so each van sale joins at most one stock row. That keeps the stock
        // totals from being multiplied by the number of schedules, and lets vt1 columns appear
        // ungrouped. Green calls count non-cancelled sale orders flagged 'true' per schedule. The
        // member id list's toString, such as "[3, 7]", has its brackets stripped to give "3, 7"
        // for the IN clause. Newest schedule dates come first.
        String beat_query = "select ru.user_name, " +
                " sum(coalesce(bs.retailer_count,0)) as tc, " +
                " sum(coalesce(bs.visited_count,0)) as vc, " +
                " sum(coalesce(bs.productive_calls,0)) as pc, " +
                " coalesce(sum(coalesce(bs.retailer_count,0))-sum(coalesce(bs.visited_count,0)),0) as nv, " +
                " sum(coalesce(bs.schedule_target,0)) as target, " +
                " sum(coalesce(bs.beat_revenue,0)) as revenue, " +
                " sum(coalesce(gc1.gc_count,0)) as gc, " +
                " vt1.loadin, " +
                " vt1.opening, " +
                " vt1.sales, " +
                " vt1.damage, " +
                " vt1.closing, " +
                " vs.* from vansale vs " +
                "  left join beat_schedule bs on vs.id = bs.vansale_id " +
                " left join (select sum(coalesce(vt.loadin,0)) as loadin, " +
                " sum(coalesce(vt.opening,0)) as opening, " +
                " sum(coalesce(vt.sales,0)) as sales, " +
                " sum(coalesce(vt.damage,0)) as damage, " +
                " sum(coalesce(vt.closing,0)) as closing, vansale_id from van_stock vt group by vansale_id) vt1 ON vt1.vansale_id = " +
                " vs.id " +
                " left join res_users ru on vs.user_id = ru.id " +
                "  left join (select count (so.id) as gc_count , schedule_id from sale_order so where so.state != 'cancel' and so.green_call ='true' group by schedule_id) gc1 ON gc1.schedule_id = " +
                " bs.id " +
                " where vs.user_id in ( "+mRes_Users.getMembersList().toString().replace("[", "").replace("]", "")+" ) group by vs.id,vs.user_id order by vs.schedule_date desc";

        Cursor cursor = mDTable.RawQuery(beat_query);

        // The default columns and the computed aliases must match the query's column names.
        // Otherwise createRowData cannot find them in the cursor.
        listCols.addAll(mDTable.getDefaultCols());
        listCols.add(new OEColumn("tc", "", BaseFields.integer()));
        listCols.add(new OEColumn("vc", "", BaseFields.integer()));
        listCols.add(new OEColumn("pc", "", BaseFields.integer()));
        listCols.add(new OEColumn("nv", "", BaseFields.integer()));
        listCols.add(new OEColumn("gc", "", BaseFields.integer()));
        listCols.add(new OEColumn("user_name", "", BaseFields.varchar(70)));
        listCols.add(new OEColumn("target", "", BaseFields.numeric()));
        listCols.add(new OEColumn("revenue", "", BaseFields.numeric()));
        listCols.add(new OEColumn("loadin", "", BaseFields.integer()));
        listCols.add(new OEColumn("opening", "", BaseFields.integer()));
        listCols.add(new OEColumn("sales", "", BaseFields.integer()));
        listCols.add(new OEColumn("damage", "", BaseFields.integer()));
        listCols.add(new OEColumn("closing", "", BaseFields.integer()));


        // An empty result leaves mRecordsList empty, and the fragment shows no cards.
        if (cursor.moveToFirst()) {
            do {
                OEDataRow row = new OEDataRow();

                for (OEColumn col : listCols) {
                    row.put(col.getName(), mDTable.createRowData(col, cursor));
                }
                mRecordsList.add(row);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }
}
