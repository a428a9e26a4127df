/*
 * Collects a project's name, reference, mobile, email, street and type in the partner form layout
 * and packs them into a Bundle. If the chosen type's row has a questionnaire, the bundle moves on
 * with questionnaire_id and editMode. Otherwise createProject or updateProject writes it to
 * ProjectsDB through projectValues. Both save paths then upload the projects in a background task
 * and, once it ends, clear the back stack and open the list or the detail screen. In edit mode the
 * fields and the spinner are filled from the stored row before the user acts.
 */
package com.renroza.salesdiary.projects;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.master.PartnerTypeDB;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Create / edit form of a project, on the lines of lead.LeadCreateStage1: name, contact, mobile,
 * email and type. A type with a questionnaire goes on to ProjectCreateQuestionaire, otherwise the
 * project is saved here. A "project_id" argument opens the form in edit mode.
 */
public class ProjectsCreateStage1 extends BaseFragment {

    View mView;
    Bundle bundle;
    boolean editFlow = false;
    /**
     * Zero means "none" for each of them: no project (create mode), no type picked, no
     * questionnaire.
     */
    int projectID = 0, selectedTypeID = 0, selectedSurveyID = 0;
    EditText name, ref, mobile, email, addressLine;
    TextView title, nextButton;
    CheckBox samePhoneNumber;
    ModifiedSearchableSpinner entityTypeSpinner;
    /**
     * Position 0 holds a placeholder with id 0, so real types start at position 1 and spinner
     * positions equal list indexes.
     */
    final List<SpinnerObject> projectTypes = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.partner_create_stage_1, container, false);
        bundle = getArguments();
        // Falling back to an empty bundle lets the later containsKey check and the copy in the
        // click handler work when the fragment has no arguments.
        if (bundle == null) { bundle = new Bundle(); }
        title = mView.findViewById(R.id.title);
        name = mView.findViewById(R.id.name);
        ref = mView.findViewById(R.id.ref);
        mobile = mView.findViewById(R.id.mobile);
        email = mView.findViewById(R.id.email);
        addressLine = mView.findViewById(R.id.addressLine);
        nextButton = mView.findViewById(R.id.nextButton);
        entityTypeSpinner = mView.findViewById(R.id.entityTypeSpinner);
        samePhoneNumber = mView.findViewById(R.id.samePhoneNumber);
        // As in LeadCreateStage1, the same-number box starts checked and then sends the mobile as phone.
        samePhoneNumber.setChecked(true);
        // Only the street is saved: the rest of the address block is hidden.
        for (int id : new int[]{R.id.area, R.id.areaZone, R.id.zone, R.id.state, R.id.pinCode}) mView.findViewById(id).setVisibility(View.GONE);
        // The map is the lead form's location picker: nothing here reads it.
        mView.findViewById(R.id.map).setVisibility(View.GONE);
        title.setText("Project");

        // A failure while loading the types or the stored row is only printed. The form still
        // opens, possibly with just the placeholder type or with empty fields.
        try {
            projectTypes.add(new SpinnerObject(0, "Select a Type."));
            // Only partner types of kind "project" are offered.
            for (OEDataRow row : new PartnerTypeDB(mContext).getPartnerTypes("project")) {
                projectTypes.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
            }
            entityTypeSpinner.setAdapter(new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, projectTypes));
            entityTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectedTypeID = (Integer) projectTypes.get(position).getId();
                    // A type with a questionnaire makes the button read NEXT, as in LeadCreateStage1.
                    selectedSurveyID = 0;
                    try {
                        // The placeholder at position 0 has no row to look up. A failed lookup
                        // leaves the survey id at 0, so the button reads SUBMIT.
                        OEDataRow typeRow = position > 0 ? new PartnerTypeDB(mContext).select(selectedTypeID) : null;
                        if (typeRow != null && typeRow.hasField("questionnaire_id")) {
                            selectedSurveyID = typeRow.getM2ORecord("questionnaire_id").getID();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    nextButton.setText(selectedSurveyID > 0 ? "NEXT" : "SUBMIT");
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Edit mode: the stored row fills the form, and projectID is later passed to
            // updateProject or carried to the questionnaire in the copied bundle.
            if (bundle.containsKey("project_id")) {
                editFlow = true;
                projectID = bundle.getInt("project_id");
                OEDataRow row = new ProjectsDB(mContext).select(projectID);
                if (row != null) {
                    name.setText(row.getString("name"));
                    if (row.hasField("ref")) ref.setText(row.getString("ref"));
                    if (row.hasField("mobile")) mobile.setText(row.getString("mobile"));
                    if (row.hasField("email")) email.setText(row.getString("email"));
                    if (row.hasField("street")) addressLine.setText(row.getString("street"));
                    // Starts at 1 to skip the placeholder and compares each id with the stored
                    // retailer_type. For example, a stored type 7 held at position 3 selects
                    // position 3. If nothing matches, the spinner stays on the placeholder and the
                    // type must be chosen again.
                    for (int i = 1; i < projectTypes.size(); i++) {
                        if (projectTypes.get(i).getId().equals(row.getInt("retailer_type"))) {
                            entityTypeSpinner.setSelection(i);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and stop at the first failure. First an empty name, then a
                // mobile that is not exactly ten digits (for example "98765 43210" fails because
                // trim keeps the inner space), then a missing type, which is required only when at
                // least one real type exists.
                String mandatory_checker = "";
                if (name.getText().toString().trim().equalsIgnoreCase("")) {
                    mandatory_checker = "Kindly enter the Name.";
                } else if (!mobile.getText().toString().trim().matches("\\d{10}")) {
                    mandatory_checker = "Kindly enter a valid 10 digit Mobile Number.";
                } else if (projectTypes.size() > 1 && selectedTypeID == 0) {
                    mandatory_checker = "Kindly select the Project Type.";
                }
                if (!mandatory_checker.equalsIgnoreCase("")) {
                    Toast.makeText(mContext, mandatory_checker, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Starts from a copy of the arguments, so project_id and any other incoming keys
                // travel on to the questionnaire screen.
                Bundle data = new Bundle(bundle);
                data.putString("name", name.getText().toString().trim());
                data.putString("ref", ref.getText().toString().trim());
                data.putString("mobile", mobile.getText().toString().trim());
                // When the box is unchecked no phone key is put, so projectValues produces no
                // phone value.
                if (samePhoneNumber.isChecked()) {
                    data.putString("phone", mobile.getText().toString().trim());
                }
                data.putString("email", email.getText().toString().trim());
                data.putString("street", addressLine.getText().toString().trim());
                if (selectedTypeID > 0) {
                    data.putInt("partner_type_id", selectedTypeID);
                }
                // A type with a questionnaire defers saving to the questionnaire screen; the type
                // id and the edit flag go along with the data.
                if (selectedSurveyID > 0) {
                    data.putInt("questionnaire_id", selectedSurveyID);
                    data.putBoolean("editMode", editFlow);
                    scope.main().startChildFragment(new ProjectCreateQuestionaire(), data, false);
                } else if (editFlow) {
                    updateProject(mContext, data, projectID);
                } else {
                    createProject(mContext, data);
                }
            }
        });
        return mView;
    }

    /**
     * The bundle keys of the form (and param_json from the questionnaire) as ProjectsDB values.
     */
    private static OEValues projectValues(Bundle args) throws Exception {
        OEValues values = new OEValues();
        // Each string key is copied only when present, so a bundle without "phone" produces values
        // without phone.
        String[] keys = {"name", "ref", "mobile", "phone", "email", "street"};
        for (String key : keys) {
            if (args.containsKey(key)) {
                values.put(key, args.getString(key));
            }
        }
        // The form's partner_type_id is stored in the retailer_type column, the same column edit
        // mode reads back to select the spinner.
        if (args.containsKey("partner_type_id")) {
            values.put("retailer_type", args.getInt("partner_type_id"));
        }
        // param_json arrives as the text of a JSON array and is stored wrapped as {"params":
        // [...]}. Text that is not a JSON array throws, and the caller shows its error toast.
        if (args.containsKey("param_json")) {
            JSONObject params = new JSONObject();
            params.put("params", new org.json.JSONArray(args.getString("param_json")));
            values.put("param_json", params);
        }
        return values;
    }

    /**
     * Adds what a new project needs beyond the form: kind "project", the current user, active and
     * not verified. Upload and navigation happen only if the local create does not throw.
     */
    public static void createProject(final Context context, Bundle bundle) {
        try {
            OEValues values = projectValues(bundle);
            values.put("partner_type", "project");
            values.put("user_id", OEUser.current(context).getUserId());
            values.put("active", true);
            values.put("is_verified", false);
            new ProjectsDB(context).create(values);
            syncAndOpen(context, new ProjectsList(), null);
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(context, "Error while creating Project.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes only the form's values over the row with projectID, leaving the create-only fields
     * alone, then opens that project's details with its id under "id".
     */
    public static void updateProject(final Context context, Bundle bundle, int projectID) {
        try {
            new ProjectsDB(context).update(projectValues(bundle), projectID);
            Bundle args = new Bundle();
            args.putInt("id", projectID);
            syncAndOpen(context, new ProjectDetails(), args);
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(context, "Error while updating Project.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uploads the projects, then clears the back stack and opens the given screen.
     */
    private static void syncAndOpen(final Context context, final BaseFragment fragment, final Bundle args) {
        BaseFragment.PerformAsyncTask(context, "Syncing Project", new Callable<String>() {
            @Override
            public String call() throws Exception {
                new ProjectsDB(context).PerformUpload();
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                // 1 = POP_BACK_STACK_INCLUSIVE
                new AppScope(context).main().getSupportFragmentManager().popBackStackImmediate(null, 1);
                // A fresh AppScope is built from the context because this static method has no
                // fragment scope to use.
                new AppScope(context).main().startChildFragment(fragment, args, false);
                return null;
            }
        });
    }

    /**
     * Returns null, as the form works through ProjectsDB and PartnerTypeDB directly.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        return "Project";
    }
}
