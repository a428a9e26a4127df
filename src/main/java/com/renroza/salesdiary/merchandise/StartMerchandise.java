/*
 * Shows a retailer's assigned planograms and lets the user close a merchandising session.
 * onCreateView reads the arguments, loads the territory and retailer rows and takes a session id
 * from the arguments or from createMerchSession. LoadData must then fill planograms before
 * refreshUI binds the views and the adapter. Closing needs one session line per planogram. The
 * popup then stores the end time, duration, comments and adherence score in the session's
 * config_json, records a beat activity, uploads and leaves the screen. A sync broadcast with
 * status "merch_created" reloads the data and the UI.
 */
package com.renroza.salesdiary.merchandise;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.RetailerAudit.AuditMasterDB;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class StartMerchandise extends BaseFragment {
    View mView;
    TextView territory_name, partner_name, submit;
    OEDataRow territoryRow, retailerRow;
    List<OEDataRow> planograms;
    RecyclerView planogramsRV;
    /**
     * Controls whether the submit view is shown at all; false when the argument is absent.
     */
    boolean allow_activity;
    Bundle bundle;
    int visit_id = 0;
    int territory_id = 0;
    int retailer_id = 0;
    /**
     * Id of the merchandise master row for this visit; 0 means no session exists, including when
     * creation failed.
     */
    long merchMasterID = 0;
    int beatPlanID = 0;
    int beatScheduleID = 0;
    boolean unscheduled_visit;

    @Override
    protected String setFragmentTitle() {
        return "Retailer Merchandise";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.start_merchandise, container, false);

        try {
            bundle = getArguments();

            if (bundle.containsKey("allow_activity"))
                allow_activity = bundle.getBoolean("allow_activity");

            // The flag is passed on to the beat activity created when the session ends.
            if (bundle.containsKey("unscheduled_visit") && bundle.getBoolean("unscheduled_visit"))
                unscheduled_visit = true;
            else
                unscheduled_visit = false;

            // A missing or zero visit_id leaves the default 0.
            if (bundle.containsKey("visit_id") && bundle.getInt("visit_id") != 0)
                visit_id = bundle.getInt("visit_id");

            // Without a non-zero territory_id, territoryRow stays null and refreshUI's
            // territoryRow.getString throws into its catch, which shows the load-failure toast.
            if (bundle.containsKey("territory_id") && bundle.getInt("territory_id") != 0) {
                territory_id = bundle.getInt("territory_id");
                territoryRow = new ResTerritoryDB(mContext).select(territory_id);
            }


            // Likewise retailerRow stays null without a non-zero retailer_id, and retailer_id
            // stays 0 for the session query.
            if (bundle.containsKey("retailer_id") && bundle.getInt("retailer_id") != 0) {
                retailer_id = bundle.getInt("retailer_id");
                retailerRow = new RetailerDB(mContext).select(retailer_id);
            }

            // A passed merc_master_id reuses an existing session; otherwise today's session is
            // reused or created here. createMerchSession returns 0 if creation fails.
            if (bundle.containsKey("merc_master_id"))
                merchMasterID = bundle.getInt("merc_master_id");
            else merchMasterID = createMerchSession();

            // Both beat ids stay 0 when absent and are handed unchanged to CreateBeatActivity.
            if (bundle.containsKey("beat_schedule_id"))
                beatScheduleID = bundle.getInt("beat_schedule_id");
            if (bundle.containsKey("beat_plan_id"))
                beatPlanID = bundle.getInt("beat_plan_id");

            // Must precede refreshUI, which hands planograms to the adapter and compares its size
            // on submit.
            LoadData();

            refreshUI();

        } catch (Exception e) {
            // Any setup failure, including a missing arguments bundle, is rethrown unchecked
            // instead of showing a partial screen.
            throw new RuntimeException(e);
        }

        return mView;
    }

    public void SetAditionalMenuButton() {
        setHasOptionsMenu(true);
        initMenuFragment();
        // The Sync entry's listener only closes the menu fragment.
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                closeMenuFragment();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void LoadData() throws Exception {

        List<Integer> planogram_ids = new ArrayList<>();
        // Uses the "partner_id" argument, not retailer_id; Bundle.getInt gives 0 when the key is
        // absent. Relation rows without a planogram_id are skipped.
        for (OEDataRow rec : new PartnerPlanogramRelDB(mContext).selectRaw("partner_id = " + bundle.getInt("partner_id"))) {
            if (rec.hasField("planogram_id")) {
                planogram_ids.add(rec.getM2ORecord("planogram_id").getID());
            }
        }
        // The id list's toString is stripped of brackets to form the SQL list: ids [3, 7] become
        // "id in (3, 7)".
        planograms = new PlanogramDB(mContext).selectRaw("id in (" + planogram_ids.toString().replace("[", "").replace("]", "") + ")");

    }


    private void refreshUI() {
        try {

            territory_name = mView.findViewById(R.id.territory_name);
            partner_name = mView.findViewById(R.id.partner_name);
            submit = mView.findViewById(R.id.submit);
            LinearLayout commentsLayout = mView.findViewById(R.id.commentsLayout);
            TextView commentsValue = mView.findViewById(R.id.commentsValue);
            if (allow_activity) {
                submit.setVisibility(View.VISIBLE);
            } else {
                submit.setVisibility(View.GONE);
            }

            // The session id is narrowed to int for select; a null result or a missing config_json
            // hides the comments block.
            OEDataRow masterTable = new MerchandiseMasterDB(mContext).select((int) merchMasterID);
            if (masterTable != null && masterTable.hasField("config_json")) {
                JSONObject js = masterTable.getJSON("config_json");
                if (js != null && js.has("comments")) {
                    commentsLayout.setVisibility(View.VISIBLE);
                    commentsValue.setText(js.getString("comments"));
                } else {
                    commentsLayout.setVisibility(View.GONE);
                }
            } else {
                commentsLayout.setVisibility(View.GONE);
            }

            // Submit is hidden whenever a positive session id exists; the click listener is
            // attached only when merchMasterID is 0 or less.
            if (merchMasterID > 0) {
                submit.setVisibility(View.GONE);
            } else {
                submit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            List<OEDataRow> merchSessionLines = new MerchandiseDB(mContext).selectRaw("master_id = " + (int) merchMasterID);
                            // Completion rule: the session must have exactly as many lines as
                            // there are planograms, so 4 planograms need 4 lines before the end
                            // popup opens.
                            if (merchSessionLines.size() == planograms.size()) {
                                showEndMerchPopup(mContext, merchSessionLines);
                            } else {
                                Toast.makeText(mContext, "Complete all the check points before completing.", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }

                });
            }


            partner_name.setText(retailerRow.getString("name"));

            territory_name.setText(territoryRow.getString("name"));

            planogramsRV = mView.findViewById(R.id.planogramsRV);
            // The adapter receives the retailer and session ids along with the planogram rows.
            PlanogramAdapter adapter = new PlanogramAdapter(mContext, planograms, retailer_id, merchMasterID);
            planogramsRV.setAdapter(adapter);
            planogramsRV.setHasFixedSize(true);
            planogramsRV.setNestedScrollingEnabled(false);
            adapter.notifyDataSetChanged();
            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
            planogramsRV.setLayoutManager(layoutManager);


        } catch (Exception e) {
            // Any binding failure leaves the screen as it is and shows a toast instead of
            // crashing.
            e.printStackTrace();
            Toast.makeText(mContext, "Unable to load merchandise details.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        // requireNonNull throws if the broadcast carries no extras; a missing "status" key
        // short-circuits before getString.
        if (Objects.requireNonNull(intent.getExtras()).containsKey("status") && intent.getExtras().getString("status").equals("merch_created")) {
            try {
                LoadData();
                refreshUI();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the id of today's session for this user and retailer, creating it when there is
     * none, or 0 on any failure.
     */
    private long createMerchSession() {
        long merchandiseMasterID = 0;
        try {
            // Matches this user, retailer and local day; if several rows match, the first one's id
            // is returned.
            List<OEDataRow> todaysSessions = new MerchandiseMasterDB(mContext).selectRaw("salesman_id = " + OEUser.current(mContext).getUserId() + " and partner_id = " + retailer_id + " and date = '" + OEDate.getLocalDay() + "'");
            if (todaysSessions.size() > 0)
                return todaysSessions.get(0).getInt("id");

            OEValues values = new OEValues();
            // The name joins user id, retailer id and local day with underscores, for example user
            // 5 and retailer 12 give "5_12_" followed by the day.
            values.put("name", OEUser.current(mContext).getUserId() + "_" + retailer_id + "_" + OEDate.getLocalDay());
            values.put("partner_id", retailer_id);
            values.put("territory_id", territory_id);
            values.put("salesman_id", OEUser.current(mContext).getUserId());
            values.put("date", OEDate.getLocalDay());
            values.put("comments", "");

            JSONObject config = new JSONObject();
            // start_time is what the end popup later subtracts from end_time to get the duration.
            config.put("start_time", OEDate.getLocalDateTime());
            values.put("config_json", config);
            values.put("period_id", JcPeriodDB.getMonthPeriodId(mContext));
            // create returns the new row id; an exception anywhere above leaves the returned value
            // at 0.
            merchandiseMasterID = new MerchandiseMasterDB(mContext).create(values);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return merchandiseMasterID;
    }


    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new AuditMasterDB(context);
    }


    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // No drawer entries are contributed by this screen.
        return null;
    }

    /**
     * Opens a full-screen popup that collects closing remarks and then finalises, records and
     * uploads the session.
     */
    private void showEndMerchPopup(final Context mContext, final List<OEDataRow> merchSessionLines) throws Exception {
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.end_merchendising_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        Button submit = popupView.findViewById(R.id.submit);
        Button cancel = popupView.findViewById(R.id.cancel);
        final EditText merchEndDetails = popupView.findViewById(R.id.merchEndDetails);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // Runs two callables: the first saves, records and uploads the session, the
                    // second dismisses the popup and leaves the screen.
                    PerformAsyncTask(mContext, "Uploading Merchandise..", new Callable<String>() {
                        @Override
                        public String call() throws Exception {

                            OEDataRow masterTable = new MerchandiseMasterDB(mContext).select((int) merchMasterID);
                            int duration = 0;
                            int adherance_count = 0;

                            for (OEDataRow rec : merchSessionLines) {
                                if (rec.hasField("adherence") && rec.getBoolean("adherence"))
                                    adherance_count += 1;
                            }
                            // The division is done in double, so 2 adherent lines out of 3
                            // give about 66.67.
                            double score = (adherance_count * 100.0 / merchSessionLines.size());

                            if (masterTable != null) {
                                JSONObject config = new JSONObject();
                                // Without a stored config_json, the config starts empty, has no
                                // start_time, and the duration stays 0.
                                if (masterTable.hasField("config_json"))
                                    config = masterTable.getJSON("config_json");

                                // end_time is written before the check, so only start_time decides
                                // whether a duration is computed.
                                config.put("end_time", OEDate.getLocalDateTime());
                                if (config.has("start_time") && config.has("end_time")) {
                                    // The duration is the interval in seconds between the stored
                                    // start_time and the new end_time, both parsed to milliseconds
                                    // first.
                                    duration = 0 + OEDate.getIntervalinSecs(OEDate.getDateTimeInMilis(config.getString("start_time")), OEDate.getDateTimeInMilis(config.getString("end_time")));
                                }
                                config.put("duration", duration);
                                config.put("comments", merchEndDetails.getText().toString());
                                // The score is passed to MathHelper.roundConfig as a string, so
                                // 66.666… is rounded before storing.
                                config.put("score", MathHelper.roundConfig("" + score));
                                OEValues values = new OEValues();
                                values.put("config_json", config);
                                new MerchandiseMasterDB(mContext).update(values, merchMasterID);
                            }

                            // Read again after the update so the beat activity gets the session's
                            // stored name; this throws if the row does not exist.
                            OEDataRow mastertable = new MerchandiseMasterDB(mContext).select((int) merchMasterID);

                            BeatOrdersDB orderDB = new BeatOrdersDB(mContext);
                            orderDB.CreateBeatActivity(mastertable.getString("name"), retailer_id, beatPlanID, beatScheduleID, "Merchandise", unscheduled_visit, visit_id);

                            // Upload Merchandise
                            MerchandiseMasterDB.performUpload(mContext);

                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {

                            popupWindow.dismiss();
                            // Pops this fragment, clears the custom back handler, then triggers a
                            // back press on the main activity.
                            scope.main().getSupportFragmentManager().popBackStack();
                            scope.main().setOnBackPressed(null, null);
                            scope.main().onBackPressed();

                            return null;
                        }
                    });

                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });

        // Focusable lets the EditText take keyboard input inside the popup.
        popupWindow.setFocusable(true);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Dismissing by either button clears the dimming applied below.
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });

        // Dims the main frame's foreground while the popup is open.
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        // Posting to the drawer layout defers showAtLocation until that view is attached and laid
        // out.
        new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });

    }
}
