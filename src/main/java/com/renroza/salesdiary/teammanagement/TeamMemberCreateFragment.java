/*
 * Builds a team member form whose mode, team and user come from the fragment arguments, then saves
 * it through the server. onCreateView reads the arguments and, in edit mode, prefills the fields
 * and role. It fills the role spinner from ResRoleDB and wires Save and Cancel. Save checks name,
 * mobile and role, then saveMember runs the server call in PerformAsyncTask's first callable,
 * which leaves its outcome in the shared message field. The second callable reads that field and
 * either goes back or shows a warning dialog. After a successful call, edit mode writes the new
 * values to the local user row and create mode resyncs the team's members.
 */
package com.renroza.salesdiary.teammanagement;

import android.content.Context;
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
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.registrationwizard.ResRoleDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Form for a team member: name, mobile, email and role. With type "create" the member is added to
 * team_id on the server through "add_member" and the team's members are synced; with type "edit"
 * the user "id" is prefilled and sent through "user_update", then stored locally.
 */
public class TeamMemberCreateFragment extends BaseFragment {
    Bundle bundle;
    View mView;
    /**
     * Without arguments the form stays in create mode with team_id and user_id at 0.
     */
    int team_id = 0;
    int user_id = 0;
    String type = "create";
    /**
     * Written by the background callable and read by the completion callable, so that order is
     * needed for the dialog to show this save's result.
     */
    String message;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.team_member_create_layout, container, false);
        final EditText et_name = mView.findViewById(R.id.member_create_name);
        final EditText et_mobile = mView.findViewById(R.id.member_create_mobile);
        final EditText et_email = mView.findViewById(R.id.member_create_email);
        final ModifiedSearchableSpinner spn_role = mView.findViewById(R.id.member_create_spn_role);
        Button btnSave = mView.findViewById(R.id.member_create_save);
        Button btnCancel = mView.findViewById(R.id.member_create_cancel);
        bundle = getArguments();

        try {
            if (bundle != null) {
                // Bundle.getInt gives 0 for a missing team_id or id.
                type = bundle.getString("type", "create");
                team_id = bundle.getInt("team_id");
                user_id = bundle.getInt("id");
            }

            List<Object> roleList = new ArrayList<>();
            int role_position = 0;
            OEDataRow member = null;
            // Any exception in this block, including one from this lookup or the reads after it,
            // is caught below and leaves the rest of the setup undone, so the buttons get no
            // listeners.
            if (type.equals("edit")) {
                member = new ResUsersDB(getActivity()).select(user_id);
                et_name.setText(member.getString("user_name"));
                et_mobile.setText(member.getString("mobilenumber"));
                et_email.setText(member.getString("user_email"));
                btnSave.setText("Update");
            }
            // The preselected role is found while the list is built: with roles of ids 3, 5, 8 and
            // a member role of 5, role_position becomes 1; if none matches, the first role stays
            // selected.
            for (OEDataRow role : new ResRoleDB(getActivity()).select()) {
                roleList.add(new SpinnerObject(role.getInt("id"), role.getString("name")));
                if (member != null && member.hasField("role_id") && member.getM2ORecord("role_id").getID() == role.getInt("id")) {
                    role_position = roleList.size() - 1;
                }
            }
            spn_role.setAdapter(new ArrayAdapter<Object>(getActivity(), R.layout.spinner_item_newui, roleList));
            // An empty role list leaves the spinner without a selection, and Save then stops at
            // the role check.
            if (roleList.size() > 0)
                spn_role.setSelection(role_position);

            btnSave.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) {
                    final String name = et_name.getText().toString().trim();
                    final String mobile = et_mobile.getText().toString().trim();
                    final String email = et_email.getText().toString().trim();
                    // Checks run in order and stop at the first failure; email may be left empty.
                    if (name.equals("")) {
                        Toast.makeText(getActivity(), "Please enter valid name", Toast.LENGTH_LONG).show();
                    } else if (mobile.equals("")) {
                        Toast.makeText(getActivity(), "Please enter valid mobile number", Toast.LENGTH_LONG).show();
                    } else if (spn_role.getSelectedItem() == null) {
                        Toast.makeText(getActivity(), "Please select a role", Toast.LENGTH_LONG).show();
                    } else {
                        // The spinner holds the SpinnerObjects built above, so the cast holds; the
                        // long id is narrowed to int.
                        final int role_id = (int) ((SpinnerObject) spn_role.getSelectedItem()).getId();
                        saveMember(name, mobile, email, role_id);
                    }
                }
            });

            btnCancel.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) {
                    scope.main().onBackPressed();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mView;
    }

    /**
     * message holds "success", the server's error text, an exception message or "failed".
     */
    private void saveMember(final String name, final String mobile, final String email, final int role_id) {
        // The progress text follows the mode.
        PerformAsyncTask(getActivity(), type.equals("edit") ? "Updating Member . . ." : "Creating Member . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                // Reset on every save so an earlier outcome never carries into this one.
                message = "failed";
                try {
                    JSONObject args = new JSONObject();
                    OdooSyncResponse response;
                    // The two server methods take different argument names: edit sends user_id,
                    // user_name and user_email, while create sends name, email and team_id.
                    if (type.equals("edit")) {
                        args.put("user_id", user_id);
                        args.put("user_name", name);
                        args.put("user_email", email);
                        args.put("mobilenumber", mobile);
                        args.put("role_id", role_id);
                        response = new ResUsersDB(getActivity()).callMethod("user_update", args, new OdooSyncResponse());
                    } else {
                        args.put("name", name);
                        args.put("mobilenumber", mobile);
                        args.put("email", email);
                        args.put("role_id", role_id);
                        args.put("team_id", team_id);
                        response = new SalesTeamDB(getActivity()).callMethod("add_member", args, new OdooSyncResponse());
                    }
                    // An empty response or a missing result leaves message as "failed".
                    if (response != null && response.get() != null && response.get().result != null) {
                        OdooResult result = response.get().result;
                        // An "error" key wins over any success marker. Success means a "success"
                        // key or a "result" equal to success ignoring case; any other result
                        // leaves "failed".
                        if (result.has("error")) {
                            message = result.getString("error");
                        } else if (result.has("success") || (result.has("result") && result.getString("result").equalsIgnoreCase("success"))) {
                            message = "success";
                            if (type.equals("edit")) {
                                OEValues values = new OEValues();
                                values.put("user_name", name);
                                values.put("user_email", email);
                                values.put("mobilenumber", mobile);
                                values.put("role_id", role_id);
                                // The local row stores role_id as the plain id, matching what was
                                // sent.
                                new ResUsersDB(getActivity()).update(values, user_id, null);
                            } else {
                                // The team's members are pulled again so the new member appears
                                // locally.
                                new SalesTeamDB(getActivity()).SyncSalesTeamMembers(team_id, false);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // An exception without a message leaves message null, which the dialog shows
                    // as "null" through "" + message.
                    message = e.getMessage();
                }
                // The return value carries nothing; the outcome travels in message.
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() {
                // The literal goes first so a null message counts as a failure.
                if ("success".equals(message)) {
                    scope.main().onBackPressed();
                } else {
                    SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
                    sweetAlertDialog.setTitleText("Failed");
                    sweetAlertDialog.setContentText("" + message);
                    sweetAlertDialog.setConfirmText("Ok");
                    // The dialog cannot be dismissed by back or an outside tap; only Ok closes it.
                    sweetAlertDialog.setCancelable(false);
                    sweetAlertDialog.show();
                }
                return null;
            }
        });
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new ResUsersDB(getActivity());
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        // Reads type, so the title shows edit mode only after onCreateView has read the arguments.
        return type.equals("edit") ? "Edit Member" : "Add Member";
    }
}
