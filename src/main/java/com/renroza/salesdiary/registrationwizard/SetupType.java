/*
 * Lets the user choose express or custom setup after picking packages. Custom passes the arguments
 * bundle to ApplicationConfig. Express runs createRoleRecords, which sends the package ids from
 * PackageSelect's static selection and the setup type to the server's res.roles create_roles
 * method, then logs the user in with details from the bundle. The two radio buttons' listeners
 * record the choice in setupType. The bundle supplies the server url, token, database, user id and
 * login details.
 */
package com.renroza.salesdiary.registrationwizard;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.login.Login;
import com.renroza.salesdiary.strongloop.StrongloopWrapper;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.sync.ORecordValues;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.utils.DrawerItem;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SetupType extends BaseFragment {

    View rootView = null;
    Context context = null;
    Bundle bundle;
    /**
     * Holds "express" or "custom" once a button has been checked; it is null before that.
     */
    String setupType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(false);
        scope.main().getSupportActionBar().hide();
        context = getActivity();
        scope = new AppScope(this);
        rootView = inflater.inflate(R.layout.setup_type, container, false);
        final RadioButton express = rootView.findViewById(R.id.setup_express);
        final RadioButton custom = rootView.findViewById(R.id.setup_custom);
        TextView next = rootView.findViewById(R.id.setup_type_next);

        express.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only a newly checked state is recorded; unchecking leaves the value the other
                // button set.
                if (b)
                    setupType = "express";
            }
        });

        custom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b)
                    setupType = "custom";
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requiring a checked button means a listener has already set setupType before it
                // is compared.
                if (express.isChecked() || custom.isChecked()) {
                    if (setupType.equalsIgnoreCase("express"))
                        new createRoleRecords().execute();
                    else
                        scope.main().startChildFragment(new ApplicationConfig(), bundle,true);
                } else {
                    SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(context, 3);
                    sweetAlertDialog.setTitleText("Oops...")
                            .setContentText("Please select your preferred type")
                            .show();
                }
            }
        });

        // Assigned before the view is returned, so it is in place before any click can read it.
        bundle = getArguments();
        return rootView;
    }

    /**
     * Asks the server to create role records for the chosen packages. On success it starts a login
     * using credentials carried in the bundle.
     */
    public class createRoleRecords extends AsyncTask<Void, Void, String> {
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
                // Appends each selected id followed by a comma.
                for (int i = 0; i < PackageSelect.selectedpackages.size(); i++) {
                    packageIds = packageIds.concat(PackageSelect.selectedpackages.get(i).getInt("id") + ",");
                }
                // Drops the trailing comma and closes the tuple, e.g. "(1,2," becomes "(1,2)".
                packageIds = packageIds.substring(0, packageIds.length() - 1) + ")";

                ORecordValues values = new ORecordValues();
                values.put("userid", bundle.getString("user_id"));
                values.put("packageids", packageIds);
                values.put("setup_type", setupType);
                JSONObject jsonObject = new JSONObject(values);
                OdooSyncResponse response = new OdooSyncResponse();
                StrongloopWrapper strongloopMethod = new StrongloopWrapper(context);
                strongloopMethod.setCompanyUrl(bundle.getString("url"));
                strongloopMethod.setAccess_token(bundle.getString("token"));
                strongloopMethod.setCompanyKey(bundle.getString("database"));
                response = strongloopMethod.callCustomMethod("res.roles", "create_roles", jsonObject
                        , null, null, null, response);

                // A missing response, wrapper or result counts as "failed".
                if (response != null && response.get() != null && response.get().result != null) {

                    OdooResult odooResult = response.get().result;
                    // A "success" key, or neither key, counts as success; only an "error" key
                    // returns its text as the failure message.
                    if (odooResult != null && odooResult.has("success")) {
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
                e.printStackTrace();
                // A JSON error returns its message, which onPostExecute shows in the failure
                // alert.
                return e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            pd.dismiss();

            if (s.equalsIgnoreCase("success")) {
                // A non-empty otp selects login by phone number and OTP; otherwise login uses
                // username and password with "user_credentials".
                if (bundle.getString("otp") != null && !bundle.getString("otp").equalsIgnoreCase("")) {
                    new Login.LoginUser(bundle.getString("phonenumber"), bundle.getString("otp"), bundle.getString("database"), getContext()).execute();
                } else {
                    new Login.LoginUser(getContext(), bundle.getString("username"), bundle.getString("password"), bundle.getString("database"), "user_credentials","").execute();
                }
            } else {
                // Shows the failure text returned by doInBackground in a dialog that cannot be
                // cancelled.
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
        return "Package Type";
    }

    @Override
    public Object databaseHelper(Context context) {
        return null;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }
}
