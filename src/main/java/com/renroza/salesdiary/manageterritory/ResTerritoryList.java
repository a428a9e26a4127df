/*
 * Lists territories, refreshes their user, beat and product counts, and lets the user sync them or
 * finish an advanced setup. onCreateView reads an optional distributor_id and loads rows through
 * loadRecords. That fills mRecordsList, then rewrites the counts in res_territory via
 * updateValues. It also wraps the base list view in a layout with a COMPLETE button, shown only
 * while the advancedsetup preference is true. The Sync menu button may log in again, runs
 * TerritoryService.performSync, broadcasts a finish event and reloads. UpdateRegistrationState
 * reports setup as done and clears that preference. Tapping a row opens ManageTerritoryView, but
 * only for synced rows.
 */
package com.renroza.salesdiary.manageterritory;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.cardview.widget.CardView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.base.BaseListFragment;
import com.renroza.salesdiary.base.auth.SalesDiaryAccountManager;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.App;
import com.renroza.salesdiary.main.DrawerLocker;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResCompanyDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.strongloop.StrongloopWrapper;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class ResTerritoryList extends BaseListFragment {
    public static final String TAG = ResTerritoryDB.class.getSimpleName();
    public static final BaseLogger aLog = BaseLogger.getLogger(ResTerritoryList.class);
    public static int UpdatedRecords = 0;
    Bundle bundle;
    /**
     * Zero means no distributor filter. It is set only from a positive distributor_id argument. It
     * limits the product counts and is forwarded to ManageTerritoryView.
     */
    int distributor_id = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // scope is created here so that onCreateView can use scope.main() for the title, the back
        // handling and child fragments.
        scope = new AppScope(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        bundle = getArguments();
        scope.main().setTitle(getTitle());
        if (bundle != null) {
            if (bundle.containsKey("distributor_id") && bundle.getInt("distributor_id") > 0)
                distributor_id = bundle.getInt("distributor_id");
        }
        try {
            // Any failure in the load or the counts only shows a toast.
            loadRecords();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Failed to Update Territory Data", Toast.LENGTH_SHORT).show();
        }

        View mView = inflater.inflate(R.layout.button_layout, container, false);
        LinearLayout layout = (LinearLayout) mView.findViewById(R.id.button_layout_linearlayout);
        CardView save = (CardView) mView.findViewById(R.id.button_layout_cardview);
        TextView next = (TextView) mView.findViewById(R.id.button_layout_next);
        // The base list view is nested inside the button layout, so the COMPLETE card and the list
        // come back to the host as one view.
        layout.addView(super.onCreateView(inflater, container, savedInstanceState));
        // advancedsetup falls back to MainActivity.AdvancedSetup when unset.
        // UpdateRegistrationState stores false on success, which hides the COMPLETE card on later
        // visits.
        boolean isSetUp = MainActivity.pref.getBoolean("advancedsetup", MainActivity.AdvancedSetup);
        if (isSetUp) {
            save.setVisibility(View.VISIBLE);
            next.setText("COMPLETE");
            // While setup is in progress, back opens the home fragment instead of the previous
            // screen. The callback first clears itself by passing nulls.
            scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    scope.main().setOnBackPressed(null,null);
                    scope.main().startHomeFragment();
                }
            }, requireActivity());
        } else {
            save.setVisibility(View.GONE);
        }
        setHasOptionsMenu(true);
        // Adds the Sync entry to the menu fragment once the options menu is enabled.
        SetAditionalMenuButton();

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new task is created on each tap, since an AsyncTask instance can be executed
                // only once.
                new ResTerritoryList.UpdateRegistrationState().execute();
            }
        });
        return mView;
    }

    /**
     * Rewrites no_users, no_beats and no_products with one UPDATE per loaded territory. Beats
     * count active beat_plan rows for the territory. Products count active territory_product rows,
     * further limited to distributor_id when one is set; that is the only difference between the
     * two branches. When no rows match, the grouped subquery returns no row and the column is set
     * to NULL.
     */
    private void updateValues() {
        if (distributor_id == 0) {
            for (OEDataRow row : mRecordsList) {
                int users_count = 0;
                // With either distributor feature installed, one is added to the territory's user
                // count. For example, 4 linked users store no_users = 5, and 4 otherwise.
                if (ModulesConfig.IsInstalled("feature_delivery_executive", getActivity())
                        || ModulesConfig.IsInstalled("feature_distributor", getActivity())) {
                    users_count = ResTerritoryDB.getTerritoryUsers(row.getInt("id"), getActivity()).size() + 1;
                } else {
                    users_count = ResTerritoryDB.getTerritoryUsers(row.getInt("id"), getActivity()).size();
                }
                // Ids and counts are ints concatenated into the SQL text, and active flags are
                // compared as the string 'true'.
                db(getActivity()).ExecuteQuery("UPDATE  res_territory SET no_users = " + users_count
                        + ",  no_beats = (select count(id) from beat_plan where territory_id = " + row.getInt("id") + " AND beat_plan_active = 'true' group by territory_id)," +
                        " no_products = (select count(id) from territory_product where territory_id = " + row.getInt("id") + " AND active =  'true' group by territory_id)  WHERE res_territory.id = " + row.getInt("id"));
            }
        } else {
            for (OEDataRow row : mRecordsList) {
                int users_count = 0;
                if (ModulesConfig.IsInstalled("feature_delivery_executive", getActivity())
                        || ModulesConfig.IsInstalled("feature_distributor", getActivity())) {
                    users_count = ResTerritoryDB.getTerritoryUsers(row.getInt("id"), getActivity()).size() + 1;
                } else {
                    users_count = ResTerritoryDB.getTerritoryUsers(row.getInt("id"), getActivity()).size();
                }
                db(getActivity()).ExecuteQuery("UPDATE  res_territory SET no_users = " + users_count
                        + ",  no_beats = (select count(id) from beat_plan where territory_id = " + row.getInt("id") + " AND beat_plan_active = 'true' group by territory_id)," +
                        " no_products = (select count(id) from territory_product where territory_id = " + row.getInt("id") + " AND distributor_id = " + distributor_id + " AND active =  'true' group by territory_id)  WHERE res_territory.id = " + row.getInt("id"));
            }
        }
    }

    /**
     * Loads the territories and writes their counts into res_territory. Without either
     * distributor feature, every territory is listed. With one of them, the list is limited to
     * GetDistributorTerritoryIds. Example: [3, 7] prints as "[3, 7]" and becomes " id in (3, 7)".
     * An empty list gives " id in ()".
     */
    private void loadRecords() throws Exception {
        if (!ModulesConfig.IsInstalled("feature_distributor", getActivity())
                && !ModulesConfig.IsInstalled("feature_delivery_executive", getActivity())) {
            mRecordsList = new ResTerritoryDB(getActivity()).getTerritories();
        } else {
            String where = " id in (" + new ResUsersDB(getActivity()).GetDistributorTerritoryIds().toString().replace("[", "").replace("]", "") + ")";
            mRecordsList = new ResTerritoryDB(mContext).selectRaw(where);
        }
        updateValues();
    }

    /**
     * Reloads with the same feature-based filter as onCreateView and recomputes counts.
     */
    public void notifyDataChanged() throws Exception {
        loadRecords();
        listAdapter.notifyDataSetChanged();
    }

    public void SetAditionalMenuButton() {
        // Sets up the menu fragment and registers the Sync button on it. An exception thrown while
        // starting the task is logged through aLog.
        initMenuFragment();
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {

                    BaseFragment.PerformAsyncTask(getActivity(), "Syncing Territory . . .", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // With module_user_territory installed and a current user present, the
                            // App's OE instance is cleared and mobile_login is repeated with the
                            // stored credentials. Only an OEUser result updates the account; any
                            // other result is ignored and the sync still runs.
                            if (ModulesConfig.IsInstalled("module_user_territory", mContext)) {

                                OEUser currentUser = OEUser.current(mContext);
                                if (currentUser != null) {
                                    StrongloopWrapper wrapper = new StrongloopWrapper(mContext);
                                    ((App) mContext.getApplicationContext()).setOEInstance(null);
                                    Object item = wrapper.mobile_login(currentUser.getUsername(),
                                            currentUser.getPassword(),
                                            currentUser.getPhone(),
                                            currentUser.getOTP(),
                                            currentUser.getCompanyKey(),
                                            false, currentUser.getAuthType(), currentUser.getAuthToken(), currentUser.getSSOName());
                                    if (item instanceof OEUser) {
                                        SalesDiaryAccountManager.updateAccountDetails(getActivity(), (OEUser) item);
                                    }
                                }
                            }
                            // Order: sync the territories, broadcast SYNC_FINISH with a status
                            // text, then reload the rows and counts through notifyDataChanged.
                            TerritoryService.performSync(getActivity());
                            Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                            intent.putExtra("status", "Territory Sync Completed");
                            getActivity().sendBroadcast(intent);
                            notifyDataChanged();
                            return null;
                        }
                    });
                } catch (Exception e) {
                    aLog.error(e);
                }
                closeMenuFragment();
            }
        });
    }

    @Override
    public LinearLayout CreateListItemView(final Context context, final OEDataRow row, View convertView) {
        final LinearLayout layout;
        try {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.territory_listitem, null);
            }
            LinearLayout content = (LinearLayout) convertView.findViewById(R.id.tr_contentlayout);
            if (row.getString("error_status").contains("error")) {
                content.setBackgroundColor(getResources().getColor(R.color.android_orange_dark));
            } else {
                if (row.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                    // Negative ids are the rows that OnChildItemClickedEvent refuses, with an
                    // alert asking the user to sync first.
                    if (row.getInt("id") < 0) {
                        content.setBackgroundColor(getResources().getColor(R.color.android_green_light));
                    } else {
                        content.setBackgroundColor(getResources().getColor(R.color.android_yellow));
                    }

                } else {
                    content.setBackgroundColor(getResources().getColor(R.color.white));
                }
            }
            TextView name = (TextView) convertView.findViewById(R.id.tr_content_name);
            name.setText(row.getString("name"));
            layout = (LinearLayout) convertView.findViewById(R.id.tr_contentlayout);
            TextView code = (TextView) layout.findViewById(R.id.listitem_description);
            TextView zone = (TextView) layout.findViewById(R.id.listitem_details);
            TextView beats = (TextView) layout.findViewById(R.id.listitem_tag_red_value);
            TextView users = (TextView) layout.findViewById(R.id.listitem_tag_blue_value);
            TextView products = (TextView) layout.findViewById(R.id.listitem_tag_green_value);

            // The zone text is the name of the record that the many-to-one zone_id points to.
            zone.setText(row.getM2ORecordValue("zone_id", "name"));
            if (row.hasField("code")) {
                code.setText(row.getString("code"));
            } else {
                code.setText("----");
            }
            // These counts are the ones written by updateValues; a row that lacks a field shows
            // 00.
            if (row.hasField("no_beats")) {
                beats.setText(row.getInt("no_beats").toString());
            } else {
                beats.setText("00");
            }
            if (row.hasField("no_users")) {
                users.setText(row.getInt("no_users").toString());
            } else {
                users.setText("00");
            }
            if (row.hasField("no_products")) {
                products.setText(row.getInt("no_products").toString());
            } else {
                products.setText("00");
            }


            // Each bind sets a new click listener, so a recycled view opens the row it currently
            // shows.
            convertView.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    OnChildItemClickedEvent(row);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (LinearLayout) convertView;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return new ArrayList<>();
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new ResTerritoryDB(context);
    }

    @Override
    public void OnChildItemClickedEvent(OEDataRow row) {

        try {
            // A row whose error_status holds an error shows that text instead of opening.
            if (!(row.hasField("error_status") && row.getString("error_status").contains("error"))) {
                if (row.getInt("id") > 0) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("territory_id", row.getInt("id"));
                    if (distributor_id > 0) {
                        bundle.putInt("distributor_id", distributor_id);
                    }
                    scope.main().startChildFragment(new ManageTerritoryView(), bundle, true);
                } else {
                    BaseFragment.ShowAlertDialog(getActivity(), "Uh-Oh!", "Kindly sync the territory before modifying it . . . ");
                }
            } else {
                BaseFragment.ShowAlertDialog(getActivity(), "Error !!!", row.getString("error_status"));
            }
        } catch (Exception e) {
            // Any failure reading the row is logged and reported as an invalid territory.
            aLog.error(e);
            Toast.makeText(getActivity(), "Invalid Territory !!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public Boolean isMainModule() {
        return false;
    }

    /**
     * Reports the company's registration setup as complete. onPreExecute shows a cancelable
     * progress dialog. doInBackground calls update_registration_state with the company id and
     * reduces the reply to a string, and onPostExecute acts on that string.
     */
    public class UpdateRegistrationState extends AsyncTask<Void, Void, String> {

        ProgressDialog pd;

        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(getContext());
            pd.setTitle("Please Wait");
            pd.setMessage("Completing Setup. . .");
            pd.setCancelable(true);
            pd.show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Result mapping: "success" when the result has "success" or has neither key. The
            // server text when it has "error". "failed" when the response or its result is null,
            // or any exception is thrown.
            String msg = "failed";
            try {
                JSONObject args = new JSONObject();
                // OEUser.current must return a user. Otherwise this line throws and the result is
                // failed.
                args.put("companyid", OEUser.current(getContext()).getCompanyId());
                OdooSyncResponse response = new ResCompanyDB(getContext()).callMethod("update_registration_state", args, new OdooSyncResponse());
                if (response != null && response.get() != null) {
                    if (response.get().result != null) {
                        OdooResult result = response.get().result;
                        if (result != null) {
                            if (result.has("success")) {
                                msg = "success";
                            } else if (result.has("error")) {
                                msg = result.getString("error");
                            } else {
                                msg = "success";
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                msg = "failed";
            }
            return msg;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The progress dialog is dismissed before either outcome is shown.
            pd.cancel();
            // On success, advancedsetup is stored as false, the drawer is unlocked through
            // DrawerLocker, and the home fragment opens. The host activity must implement
            // DrawerLocker, or the cast throws.
            if (s.equalsIgnoreCase("success")) {

                scope.main();
                SharedPreferences.Editor editor = MainActivity.pref.edit();
                editor.putBoolean("advancedsetup", false);
                editor.apply();
                editor.commit();
                ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                scope.main().startHomeFragment();
            } else {
                // Any other string, whether failed or the server's error text, appears in a
                // warning that can only be closed with Ok.
                SweetAlertDialog info = new SweetAlertDialog(getContext(),
                        SweetAlertDialog.WARNING_TYPE);
                info.setTitleText("Failed");
                info.setContentText("" + s);
                info.setConfirmText("Ok");
                info.setCancelable(false);
                info.show();
            }
        }
    }


    @Override
    public String setFragmentTitle() {
        return "Territory";
    }
}
