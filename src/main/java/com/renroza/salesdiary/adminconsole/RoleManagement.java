/*
 * Fragment that shows roles in a grid, opens feature selection for a tapped role, and creates
 * custom roles. On creation it runs FetchRoles, which syncs roles from the server in the
 * background and then reads them from the local ResRoleDB into the grid. Tapping the add icon runs
 * FetchProfiles, which loads the company's profiles for a spinner and then opens the create
 * dialog; confirming that dialog runs CreateCustomRole, which calls the server and on success runs
 * FetchRoles again. The tasks share the result, rolesList, profilesList and profileid fields, and
 * their onPostExecute steps run on the UI thread to update views and show alerts.
 */
package com.renroza.salesdiary.adminconsole;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.master.ResProfileDB;
import com.renroza.salesdiary.registrationwizard.ResRoleDB;
import com.renroza.salesdiary.registrationwizard.RoleAdapter;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoleManagement extends BaseFragment {

    View rootView = null;
    GridView roleGridView;
    Context context = null;
    /**
     * One bundle is reused for every grid tap, so the roleid key is overwritten before each
     * FeatureSelect start.
     */
    Bundle bundle = new Bundle();
    List<OEDataRow> rolesList = new ArrayList<>();
    List<SpinnerObject> profilesList = new ArrayList<>();
    ImageView add_new_role;
    RoleAdapter roleAdapter;
    LinearLayout progressLayout;
    Dialog roleDialog;
    /**
     * Holds the last server reply, written from the background threads of CreateCustomRole and
     * FetchProfiles.
     */
    OdooResult result = null;
    /**
     * Profile sent when a custom role is created; it starts at 2 and is replaced whenever the
     * dialog's spinner reports a selection.
     */
    int profileid = 2;
    TextView next;

    @Override
    public Object databaseHelper(Context context) {
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        return "Role Setup";
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        scope.main().setTitle(getTitle());
        setHasOptionsMenu(false);
        // Context must be set before FetchRoles starts, because its background sync, database
        // reads and alerts all use this field.
        context = getActivity();
        scope = new AppScope(this);
        rootView = inflater.inflate(R.layout.role_management, container, false);
        roleGridView = (GridView) rootView.findViewById(R.id.role_select_gridview);
        add_new_role = (ImageView) rootView.findViewById(R.id.role_select_custom_role);
        progressLayout = (LinearLayout) rootView.findViewById(R.id.role_management_loading);
        next = (TextView) rootView.findViewById(R.id.role_set_up_next);
        // Starts the first load; the grid gets an adapter only after this task finishes with a
        // non-empty list.
        new FetchRoles().execute();
        roleGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes rolesList, the same list handed to the RoleAdapter that
                // FetchRoles last built.
                bundle.putInt("roleid", rolesList.get(i).getInt("id"));
                scope.main().startChildFragment(new FeatureSelect(), bundle, true);
            }
        });

        add_new_role.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Profiles are fetched on every tap, and the dialog opens only once they have
                // loaded.
                new FetchProfiles().execute();
            }
        });
        return rootView;
    }

    /**
     * Sends a custom_role_create call with the typed name and chosen profile, returning "success",
     * the server's error text, "failed", or a no-connection message. The constructor values are
     * kept so the Try again button can resend the same request.
     */
    class CreateCustomRole extends AsyncTask<String, String, String> {

        String name;
        long profileid;

        public CreateCustomRole(String name, long profileid) {
            this.name = name;
            this.profileid = profileid;
        }

        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new ProgressDialog(getContext());
            pd.setTitle("Please Wait");
            pd.setMessage("Creating Custom Role . . .");
            // The user may dismiss the dialog while the task keeps running; onPostExecute cancels
            // it either way.
            pd.setCancelable(true);
            pd.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                JSONObject input = new JSONObject();
                input.put("profileid", profileid);
                input.put("userid", OEUser.current(context).getUserId());
                input.put("name", name);
                ResRoleDB resRoleDB = new ResRoleDB(context);
                OdooSyncResponse odooSyncResponse;
                odooSyncResponse = resRoleDB.callMethod("custom_role_create", input, new OdooSyncResponse());
                // A null response, a null get() or a null result are all reported as no internet
                // connection.
                if (odooSyncResponse != null && odooSyncResponse.get() != null && odooSyncResponse.get().result != null) {
                    result = odooSyncResponse.get().result;
                    // A success key is checked first, so a reply holding both success and error
                    // counts as success.
                    if (odooSyncResponse.get().result != null && result.has("success")) {
                        return "success";
                    } else if (result.has("error")) {
                        return result.getString("error");
                    } else {
                        return "failed";
                    }
                } else {
                    return "No internet connection !!";
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Falls back to toString when the message is null, so every path hands
                // onPostExecute a non-null string and equalsIgnoreCase cannot fail there.
                return e.getMessage() != null ? e.getMessage() : e.toString();
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            pd.cancel();
            // On success the grid is refreshed by a full role sync instead of adding the new role
            // locally.
            if (s.equalsIgnoreCase("success")) {
                new FetchRoles().execute();
            } else {
                new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Oops...")
                        .setContentText("Failed to create custom role : " + s)
                        .setCancelText("Cancel!")
                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();
                            }
                        })
                        .setConfirmText("Try again!")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();
                                // Retries with the name and profile stored in this task, not the
                                // fragment's current profileid.
                                new CreateCustomRole(name, profileid).execute();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Syncs roles in the background, then reads them from the local table on the UI thread and
     * builds a new grid adapter. The loading layout is shown from onPreExecute until
     * onPostExecute, on both success and failure.
     */
    class FetchRoles extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                ResRoleDB.performSync(context);
                return "success";
            } catch (Exception e) {
                e.printStackTrace();
                return e.getMessage() != null ? e.getMessage() : e.toString();
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progressLayout.setVisibility(View.GONE);
            if (s.equalsIgnoreCase("success")) {
                try {
                    ResRoleDB resRoleDB = new ResRoleDB(context);
                    // If the local read throws, rolesList keeps its earlier contents and the new
                    // adapter is built over those.
                    rolesList = resRoleDB.select();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                roleAdapter = new RoleAdapter(context, rolesList);
                // With an empty list the grid keeps any adapter it already had, so previously
                // shown roles stay on screen.
                if (rolesList.size() > 0) {
                    roleGridView.setAdapter(roleAdapter);
                }
            } else {
                SweetAlertDialog pDialog = new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE);
                pDialog.setTitleText("Failed");
                pDialog.setContentText("" + s);
                pDialog.setConfirmText("Ok");
                // Not cancelable, so the user must press Ok to close the failure message.
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }
    }

    /**
     * Calls fetch_profiles for the current user's company and turns the success array into
     * SpinnerObject id and name pairs for the dialog spinner. No progress indicator is shown while
     * it runs.
     */
    class FetchProfiles extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            try {
                JSONObject input = new JSONObject();
                input.put("cid", OEUser.current(context).getCID());
                ResProfileDB resProfileDB = new ResProfileDB(context);
                OdooSyncResponse odooSyncResponse;
                odooSyncResponse = resProfileDB.callMethod("fetch_profiles", input, new OdooSyncResponse());
                if (odooSyncResponse != null && odooSyncResponse.get() != null && odooSyncResponse.get().result != null) {
                    result = odooSyncResponse.get().result;
                    if (odooSyncResponse.get().result != null && result.has("success")) {
                        JSONArray profiles = result.getJSONArray("success");
                        // A fresh list per call keeps profiles from an earlier fetch from
                        // repeating; for example [{"id":3,"name":"Sales"}] yields one
                        // SpinnerObject built from 3 and "Sales". If an element lacks id or name,
                        // the exception ends the task with its message and the list stays partly
                        // filled.
                        profilesList = new ArrayList<>();
                        for (int i = 0; i < profiles.length(); i++) {
                            profilesList.add(new SpinnerObject(profiles.getJSONObject(i).getInt("id"), profiles.getJSONObject(i).getString("name")));
                        }
                        return "success";
                    } else if (result.has("error")) {
                        return result.getString("error");
                    } else {
                        return "failed";
                    }
                } else {
                    return "No internet connection !!";
                }
            } catch (Exception e) {
                e.printStackTrace();
                return e.getMessage() != null ? e.getMessage() : e.toString();
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s.equalsIgnoreCase("success")) {
                rolecreatepopup();
            } else {
                SweetAlertDialog pDialog = new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE);
                pDialog.setTitleText("Failed");
                pDialog.setContentText("" + s);
                pDialog.setConfirmText("Ok");
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }
    }

    /**
     * Builds a new create dialog on each call, with a name field and a spinner over profilesList,
     * so it must run after FetchProfiles has filled that list.
     */
    private void rolecreatepopup() {
        roleDialog = new Dialog(context);
        roleDialog.setContentView(R.layout.custom_role_create);
        final EditText name = (EditText) roleDialog.findViewById(R.id.custom_role_create_name);
        final Spinner spn_member = (Spinner) roleDialog.findViewById(R.id.custom_role_create_spn_member);
        Button okButton = (Button) roleDialog.findViewById(R.id.custom_role_create_okButton);
        Button cancelButton = (Button) roleDialog.findViewById(R.id.custom_role_create_cancelButton);
        spn_member.setAdapter(new ArrayAdapter<SpinnerObject>(getActivity(),
                R.layout.spinner_item_new, profilesList));
        spn_member.setSelection(0);
        spn_member.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                SpinnerObject spinnerObject = (SpinnerObject) adapterView.getSelectedItem();
                // Writes the fragment field that the OK button later reads, so the most recent
                // selection is the one sent.
                profileid = (Integer) spinnerObject.getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only an exactly empty name is rejected, and the create dialog stays open behind
                // the alert so the user can type one.
                if (name.getText().toString().equalsIgnoreCase("")) {
                    SweetAlertDialog pDialog = new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE);
                    pDialog.setTitleText("Oops...");
                    pDialog.setContentText("Please enter a name for your custom role!");
                    pDialog.show();
                } else {
                    // The dialog closes before the task starts; a failed request offers a retry
                    // through CreateCustomRole's alert instead of reopening this dialog.
                    roleDialog.dismiss();
                    new CreateCustomRole(name.getText().toString(), profileid).execute();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                roleDialog.dismiss();
            }
        });

        roleDialog.show();
    }
}
