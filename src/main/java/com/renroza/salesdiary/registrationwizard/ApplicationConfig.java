/*
 * Lets the user confirm a set of packages and asks the server to create roles for them. The one
 * state both modes share is PackageSelect.selectedpackages, a static list. In the wizard it
 * arrives already filled and is read unchanged. In the admin console it is reset to the base
 * package and toggled by taps on the grid. Pressing complete with a non-empty selection runs
 * createCustomRoles, which turns the selection into an id tuple, calls the server and, on success,
 * either logs the wizard user in or shows a message to the admin.
 */
package com.renroza.salesdiary.registrationwizard;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.login.Login;
import com.renroza.salesdiary.strongloop.StrongloopWrapper;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.sync.ORecordValues;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom setup: shows the packages and creates the roles for the selected ones with setup type
 * "custom". In the registration wizard (after SetupType) it shows the packages chosen in
 * PackageSelect, talks to the server with the wizard's url, token and company key, and logs the
 * user in on success. Opened from the admin console with "loggedin" true, it shows the packages
 * stored on the device, lets the admin toggle them, and only reports the result.
 */
public class ApplicationConfig extends BaseFragment {

    View rootView = null;
    Context context = null;
    Bundle bundle;
    /**
     * Fixes the mode for the whole screen: where the packages come from, whether taps toggle them,
     * and where the server call takes its user and connection.
     */
    boolean loggedIn = false;
    GridView packageGridView;
    TextView complete;
    PackageSelectAdapter packageSelectAdapter;
    List<OEDataRow> packagesList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(false);
        context = getActivity();
        scope = new AppScope(this);
        bundle = getArguments();
        // A missing bundle counts as the wizard; the wizard path later reads user_id, url, token,
        // database and the login keys from this same bundle.
        loggedIn = bundle != null && bundle.getBoolean("loggedin", false);
        // The wizard runs without an action bar; the admin console keeps it.
        if (!loggedIn)
            scope.main().getSupportActionBar().hide();
        else
            scope.main().setTitle(getTitle());
        rootView = inflater.inflate(R.layout.application_config, container, false);
        packageGridView = rootView.findViewById(R.id.application_config_gridview);
        complete = rootView.findViewById(R.id.application_config_complete);

        try {
            if (loggedIn) {
                // The console lists every stored package and replaces whatever selection an
                // earlier visit left in the shared list.
                packagesList = new DevicePackageDB(context).select();
                // Nothing is preselected for the admin; the "base" package always goes with the
                // selection.
                PackageSelect.selectedpackages = new ArrayList<>();
                for (OEDataRow row : packagesList) {
                    if (row.getString("name").equalsIgnoreCase("base"))
                        PackageSelect.selectedpackages.add(row);
                }
            } else {
                // A copy of the wizard's choice, so the grid shows exactly those packages and
                // later changes to the shared list add or remove no grid rows.
                packagesList = new ArrayList<>(PackageSelect.selectedpackages);
            }
        } catch (Exception e) {
            // If reading fails, the grid shows the list assigned before the throw, which may be
            // the initial empty list.
            e.printStackTrace();
        }
        packageSelectAdapter = new PackageSelectAdapter(context, packagesList);
        packageGridView.setAdapter(packageSelectAdapter);

        packageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the admin console toggles packages; the wizard's choice was made in
                // PackageSelect. "base" cannot be toggled, as there.
                if (loggedIn && !packagesList.get(position).getString("name").equalsIgnoreCase("base")) {
                    // Matching is by id rather than by object identity, so a row read separately
                    // from the database still toggles off.
                    int index = CheckAlreadySelected(packagesList.get(position));
                    if (index >= 0)
                        PackageSelect.selectedpackages.remove(index);
                    else
                        PackageSelect.selectedpackages.add(packagesList.get(position));
                    packageSelectAdapter.notifyDataSetChanged();
                }
            }
        });

        complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The task needs at least one package: with none, the tuple would start as "(" and
                // cutting its last character would leave just ")".
                if (PackageSelect.selectedpackages.size() > 0) {
                    new createCustomRoles().execute();
                } else {
                    SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(context, 3);
                    sweetAlertDialog.setTitleText("Oops...")
                            .setContentText("Please select at least one package")
                            .show();
                }
            }
        });
        return rootView;
    }

    /**
     * Index in PackageSelect.selectedpackages of the row with the same id, or -1.
     */
    private int CheckAlreadySelected(OEDataRow selectedItem) {
        // Returns the first match only, so each tap removes at most one entry.
        for (int i = 0; i < PackageSelect.selectedpackages.size(); i++) {
            if (PackageSelect.selectedpackages.get(i).getInt("id").equals(selectedItem.getInt("id"))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sends the user id, the selected package ids and setup type "custom" to create_roles on
     * res.roles. The result is "success", the server's error text or "failed".
     */
    public class createCustomRoles extends AsyncTask<Void, Void, String> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute; because it is cancelable, the
         * user can close it while the request keeps running.
         */
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(getContext());
            pd.setTitle("Please Wait");
            pd.setMessage("Completing Setup . . .");
            pd.setCancelable(true);
            pd.show();
        }

        @Override
        protected String doInBackground(Void... Void) {

            try {
                // Selected package ids as a tuple, e.g. "(1,2,3)"
                String packageIds = "(";
                for (int i = 0; i < PackageSelect.selectedpackages.size(); i++) {
                    packageIds = packageIds.concat(PackageSelect.selectedpackages.get(i).getInt("id") + ",");
                }
                // Drops the trailing comma before closing the tuple: with ids 4 and 9 the loop
                // builds "(4,9," and this line gives "(4,9)".
                packageIds = packageIds.substring(0, packageIds.length() - 1) + ")";

                ORecordValues values = new ORecordValues();
                StrongloopWrapper strongloopMethod = new StrongloopWrapper(context);
                // The console uses the logged-in user and the wrapper as built from the context.
                // The wizard user is not logged in yet, so the id, server url, token and company
                // key all come from the wizard bundle.
                if (loggedIn) {
                    values.put("userid", OEUser.current(context).getUserId() + "");
                } else {
                    values.put("userid", bundle.getString("user_id"));
                    strongloopMethod.setCompanyUrl(bundle.getString("url"));
                    strongloopMethod.setAccess_token(bundle.getString("token"));
                    strongloopMethod.setCompanyKey(bundle.getString("database"));
                }
                values.put("packageids", packageIds);
                values.put("setup_type", "custom");
                JSONObject jsonObject = new JSONObject(values);
                OdooSyncResponse response = strongloopMethod.callCustomMethod("res.roles", "create_roles", jsonObject
                        , null, null, null, new OdooSyncResponse());

                // Any missing level of the response counts as "failed". A result with neither a
                // success nor an error key is taken as success, so only an explicit error fails a
                // reply that arrived.
                if (response != null && response.get() != null && response.get().result != null) {
                    OdooResult odooResult = response.get().result;
                    if (odooResult.has("success")) {
                        return "success";
                    } else if (odooResult.has("error")) {
                        return odooResult.getString("error");
                    } else {
                        return "success";
                    }
                } else {
                    return "failed";
                }

            } catch (JSONException e) {
                // Only JSON errors are caught here, and their message becomes the text shown in
                // the failure dialog.
                e.printStackTrace();
                return e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            pd.dismiss();

            // The returned string serves as both status and message: anything other than "success"
            // is shown as it is.
            if (s.equalsIgnoreCase("success")) {
                if (loggedIn) {
                    new SweetAlertDialog(context, SweetAlertDialog.SUCCESS_TYPE)
                            .setTitleText("Success")
                            .setContentText("Application configured successfully")
                            .show();
                } else if (bundle.getString("otp") != null && !bundle.getString("otp").equalsIgnoreCase("")) {
                    // As in SetupType: a non-empty otp logs in by phone number and OTP.
                    new Login.LoginUser(bundle.getString("phonenumber"), bundle.getString("otp"), bundle.getString("database"), getContext()).execute();
                } else {
                    // Otherwise the username and password from the wizard bundle log in, against
                    // the same database the roles were created on.
                    new Login.LoginUser(getContext(), bundle.getString("username"), bundle.getString("password"), bundle.getString("database"), "user_credentials","").execute();
                }
            } else {
                // Not cancelable, so the user must press Ok; the screen stays open and complete
                // can be pressed again.
                SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(context, 3);
                sweetAlertDialog.setTitleText("Failed");
                sweetAlertDialog.setContentText(s + "");
                sweetAlertDialog.setConfirmText("Ok");
                sweetAlertDialog.setCancelable(false);
                sweetAlertDialog.show();
            }
        }
    }

    @Override
    protected String setFragmentTitle() {
        return "Application Config";
    }

    /**
     * Returns null, as the screen reads DevicePackageDB directly.
     */
    @Override
    public Object databaseHelper(Context context) {
        return null;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }
}
