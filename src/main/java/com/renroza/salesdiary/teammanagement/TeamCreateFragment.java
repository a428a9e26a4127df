/*
 * Builds the screen for creating a sales team and sends the new team to the server. onCreateView
 * fills three pickers from local tables: the existing teams, offered as the parent and preselected
 * to the team passed in the arguments; the active users who lead no team and are not IT admins;
 * and the team levels. The create button checks the name against existing rows and then starts
 * createTeam, which calls the server method add_team in the background. On success the new team id
 * is stored in team_id, that team's members are synced and the screen closes. Otherwise the
 * returned message is shown in a dialog.
 */
package com.renroza.salesdiary.teammanagement;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.salesteam.TeamLevelDB;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OESQLiteHelper;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class TeamCreateFragment extends BaseFragment {
    Bundle bundle;
    View mView;
    /**
     * Starts as the id of the team given in the arguments. createTeam later overwrites it with the
     * id the server returns for the new team, and the member sync uses that id.
     */
    int team_id;
    /**
     * Index of the argument team in the parent-team picker. As an int field it starts at 0, so the
     * first team is selected when no id matches.
     */
    int team_position;
    String message;
    Boolean isteamlead = false;


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.team_create_layout, container, false);
        final ModifiedSearchableSpinner spn_users = mView.findViewById(R.id.team_create_name_spn_users);
        final EditText et_name = mView.findViewById(R.id.team_create_name);
        final ModifiedSearchableSpinner spn_teams = mView.findViewById(R.id.team_create_spn_teams);
        final ModifiedSearchableSpinner spn_level = mView.findViewById(R.id.level_spn);
        Button btnTeamUpsert = mView.findViewById(R.id.team_create_create);
        // Reset on every view creation so that a missing "team_id" argument means id 0, not a
        // value left over from an earlier team creation.
        team_id = 0;
        bundle = getArguments();

        try {
            if (bundle != null) {
                if (bundle.containsKey("team_id")) {
                    team_id = bundle.getInt("team_id");
                }
            }

            // Row of the team passed in. It is used only to find that team's position in the
            // parent picker below.
            OEDataRow rowSelectedTeam = new SalesTeamDB(getContext()).select(team_id);
            List<Object> spTeamList = new ArrayList<>();
            List<OEDataRow> teamsList = new SalesTeamDB(getActivity()).select();

            for (OEDataRow rowTeam : teamsList) {
                spTeamList.add(new SpinnerObject(rowTeam.getInt("id"), rowTeam.getString("name")));
                // Example: teams with ids 3, 7 and 9 and an argument id of 7 give team_position 1,
                // the index of the entry just added.
                if (rowTeam.getInt("id") == rowSelectedTeam.getInt("id")) {
                    team_position = spTeamList.size() - 1;
                }
            }
            List<Object> userlist = new ArrayList<>();
            // Active users who lead no team yet, excluding IT admins
            String getuser = "select id,user_name from res_users a where a.active='true' and a.id not in (select user_id from crm_team b where b.user_id=a.id) and a.role_id not in (select id from res_role where lower(name) = 'it admin')";
            SQLiteDatabase db = OESQLiteHelper.getInstance(getContext()).getReadableDatabase();
            // The query takes no arguments. Columns are read by index, 0 for id and 1 for
            // user_name, matching the select order.
            Cursor cursor = db.rawQuery(getuser, null);

            if (cursor.moveToFirst()) {
                do {
                    userlist.add(new SpinnerObject(cursor.getInt(0), cursor.getString(1)));
                } while (cursor.moveToNext());
            }
            // Closed before the adapters are built. The database itself comes from the shared
            // helper instance and is not closed here.
            cursor.close();

            ArrayAdapter<Object> userarrayAdapter = new ArrayAdapter<Object>(getActivity(), R.layout.spinner_item_newui, userlist);
            spn_users.setAdapter(userarrayAdapter);
            ArrayAdapter<Object> spTeamAdapter = new ArrayAdapter<Object>(getActivity(), R.layout.spinner_item_newui, spTeamList);

            // When there is at least one free user, the first is preselected. When there are none,
            // a warning asks for a team lead to be created first, and its confirm button leaves
            // the screen.
            if (userlist.size() > 0) {
                spn_users.setSelection(0);
            } else {
                SweetAlertDialog pDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Oops")
                        .setContentText("There are no free Team Leads available.Please create a Team Lead first")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();
                                scope.main().onBackPressed();
                            }
                        });
                pDialog.show();
            }
            spn_teams.setAdapter(spTeamAdapter);
            // Preselects the argument team as the parent of the new team.
            spn_teams.setSelection(team_position);
            List<OEDataRow> levelList = new ArrayList<OEDataRow>();
            List<Object> level_list = new ArrayList<>();
            levelList = new TeamLevelDB(getActivity()).select();

            for (OEDataRow levelRow : levelList  ) {
                level_list.add(new SpinnerObject(levelRow.getInt("id"), levelRow.getString("name")));
            }
            ArrayAdapter<Object> lvlArrayAdapter = new ArrayAdapter<Object>(getActivity(), R.layout.spinner_item_newui, level_list);
            spn_level.setAdapter(lvlArrayAdapter);

            btnTeamUpsert.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) {
                    try {
                        // Rejects a name that exactly matches an existing row. Single quotes are
                        // doubled, so O'Neil becomes O''Neil inside the SQL literal. This lookup
                        // runs before the empty-name check, so an empty name reaches that message
                        // only if no row has an empty name.
                        if (db(getActivity()).selectRaw("name = '" + et_name.getText().toString().replace("'", "''") + "'").size() == 0) {
                            if (spn_level.getSelectedItem() != null) {
                                if (!(et_name.getText().toString().equalsIgnoreCase(""))) {

                                    // All three ids are read from the selected spinner objects.
                                    // Any exception in this click handler, including one here, is
                                    // caught below and shown as the generic name message.
                                    int user_id = (int) ((SpinnerObject) spn_users.getSelectedItem()).getId();
                                    // This local shadows the field. It holds the parent team
                                    // chosen in the picker, which is sent as parent_id; it is not
                                    // the argument team.
                                    int team_id = (int) ((SpinnerObject) spn_teams.getSelectedItem()).getId();
                                    int team_level_id = (int) ((SpinnerObject) spn_level.getSelectedItem()).getId();
                                    String name = et_name.getText().toString();

                                    new createTeam(name, user_id, team_id, team_level_id).execute();
                                } else {
                                    Toast.makeText(getActivity(), "Please enter valid team name", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getActivity(), "Please select valid team level", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), "Team Already Exists", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Enter valid Name", Toast.LENGTH_LONG).show();
                    }
                }

            });

            Button btnCancel = mView.findViewById(R.id.team_create_cancel);
            btnCancel.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) {
                    scope.main().onBackPressed();
                }
            });

        } catch (Exception e) {
            // Any failure while filling the pickers is only logged. The view is still returned,
            // possibly with some pickers or buttons not yet set up.
            e.printStackTrace();
        }

        return mView;
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // Returns a new SalesTeamDB on each call, built from getActivity() rather than the context
        // argument.
        return new SalesTeamDB(getActivity());
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        return "Create Team";
    }

    /**
     * Background task that asks the server to create one team. Its four values are fixed at
     * construction. A progress dialog is shown before the call and cancelled after it, and the
     * result string decides between syncing and an error dialog.
     */
    public class createTeam extends AsyncTask<Void, Void, String> {
        ProgressDialog pd;
        String name;
        int user_id; int parent_id; int level_id;
        public createTeam(String name, int user_id,int parent_id,int level_id ) {
            this.name = name;
            this.user_id = user_id;
            this.parent_id = parent_id;
            this.level_id = level_id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(getContext());
            pd.setTitle("Please Wait");
            pd.setMessage("Creating Team . . .");
            // Cancelable, so the user can dismiss the dialog while the request is still running.
            pd.setCancelable(true);
            pd.show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                JSONObject args = new JSONObject();
                args.put("name", name);
                args.put("user_id", user_id);
                args.put("parent_id", parent_id);
                args.put("level_id", level_id);
                // Calls the server-side add_team with a JSON object holding name, user_id,
                // parent_id and level_id.
                OdooSyncResponse result = new SalesTeamDB(getActivity()).callMethod("add_team", args, new OdooSyncResponse());
                if (result != null)
                    if (result.get() != null && result.get().result != null) {
                        OdooResult odooResult = result.get().result;
                        // A result with "success" must also carry "team_id". That id is written to
                        // the fragment's field, because this inner class declares none of its own,
                        // so onPostExecute can sync the new team. A result with "error" returns
                        // its text. A result with neither key falls through to "failed".
                        if (odooResult != null && odooResult.has("success")) {
                            team_id = odooResult.getInt("team_id");
                            return "success";
                        } else if (odooResult.has("error")) {
                            return odooResult.getString("error");
                        }
                    }
            } catch (Exception e) {
                e.printStackTrace();
                // The exception message becomes the text of the failure dialog, and it can be
                // null.
                return e.getMessage();
            }

            return "failed";
        }

        @Override
        protected void onPostExecute(String str) {
            super.onPostExecute(str);
            pd.cancel();
            // Only the word "success", in any case, counts as success. An error text from the
            // server, an exception message or "failed" all go to the dialog.
            if ("success".equalsIgnoreCase(str)) {
                // PerformAsyncTask receives two callables. The first syncs the members of the team
                // id stored by doInBackground, passing false. The second closes the screen.
                PerformAsyncTask(getActivity(), "Syncing Team . . .", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        new SalesTeamDB(getContext()).SyncSalesTeamMembers(team_id, false);
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() {
                        scope.main().onBackPressed();
                        return null;
                    }
                });
            } else {
                SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
                sweetAlertDialog.setTitleText("Failed");
                // Concatenating with an empty string turns a null message into the text "null"
                // instead of passing null.
                sweetAlertDialog.setContentText("" + str);
                sweetAlertDialog.setConfirmText("Ok");
                // Not cancelable, so the dialog stays open until Ok is pressed. The user then
                // remains on the form.
                sweetAlertDialog.setCancelable(false);
                sweetAlertDialog.show();
            }
        }
    }
}
