/*
 * Builds a form to create or edit a beat plan and submits it to the server's create_beat_plan
 * method. onCreateView reads beat, territory and user ids from the fragment arguments, fills the
 * territory, salesman, class and beat group spinners, and preselects values from the stored beat
 * row when editing. The OK button checks the name and target, then a background step builds the
 * JSON arguments and calls createEditBeat, which writes the shared message and beat_id fields that
 * the follow-up step reads to pick a dialog and navigate. In territory mode a new territory is
 * created and synced before the beat is saved, and leaving skips the confirmation prompt.
 */
package com.renroza.salesdiary.beatplan;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.manageterritory.ResTerritoryList;
import com.renroza.salesdiary.manageterritory.TerritoryService;
import com.renroza.salesdiary.master.PartnerTypeDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class BeatPlanDetails extends BaseFragment{
    View mView;
    /**
     * Outcome text of createEditBeat: "success", the server's error text, or "failed"; the
     * follow-up step after saving matches on it with contains.
     */
    String message;
    /**
     * Id of the beat being edited, 0 for a new one; createEditBeat replaces it with the id the
     * server returns on success.
     */
    int beat_id = 0;
    /**
     * Fixed territory from the arguments; below 1 the spinner lists every territory. Saving
     * overwrites it with the chosen or newly created territory id.
     */
    int territory_id = 0;
    /**
     * Fixed salesman from the arguments; below 1 the spinner lists all team members.
     */
    int user_id = 0;
    Bundle bundle;
    /**
     * True when the arguments carry territory=true: the territory spinner holds only the territory
     * being created, saving creates it first, and back leaves without asking.
     */
    private boolean territory;
    /**
     * Set when saving with id 0, so the success dialog says the beat was created rather than
     * updated.
     */
    boolean createBeat = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        mView = inflater.inflate(R.layout.beat_plan_detail, container, false);
        final TextView beatPlanText = (TextView) mView.findViewById(R.id.beat_plan_text);
        final ModifiedSearchableSpinner territorySpin = (ModifiedSearchableSpinner) mView.findViewById(R.id.territory_spinner);
        final ModifiedSearchableSpinner salesmanSpin = (ModifiedSearchableSpinner) mView.findViewById(R.id.beat_plan_salesman);
        final ModifiedSearchableSpinner beatSpin = (ModifiedSearchableSpinner) mView.findViewById(R.id.beat_group_spinner);
        final TextView beatTargetText = (TextView)mView.findViewById(R.id.beat_target_text);
        TextView beatGroupHeading = (TextView)mView.findViewById(R.id.beatGroupHeading);
        LinearLayout beatGroupSelection = (LinearLayout)mView.findViewById(R.id.beatGroupSelection);
        ModifiedSearchableSpinner classSpn = (ModifiedSearchableSpinner) mView.findViewById(R.id.class_spinner);
        final List<SpinnerObject> territoryItems = new ArrayList<>();

        // A null bundle makes the first containsKey below throw; the outer catch only logs it and
        // the inflated view is returned without spinner data.
        bundle = getArguments();

        try {
            if (bundle.containsKey("beat_id"))
                beat_id = bundle.getInt("beat_id");
            if (bundle.containsKey("territory_id"))
                territory_id = bundle.getInt("territory_id");
            if (bundle.containsKey("user_id"))
                user_id = bundle.getInt("user_id");

            BeatPlanDB beatPlanDB = new BeatPlanDB(getActivity());

            // Read even for a new beat with beat_id 0; its fields are only consulted below when
            // beat_id is positive.
            OEDataRow beatRow = beatPlanDB.select(beat_id);
            List<OEDataRow> templist;
            // With the distributor or delivery executive feature every local territory row is
            // offered; otherwise the list comes from getTerritories.
            if(ModulesConfig.IsInstalled("feature_distributor", getActivity()) || ModulesConfig.IsInstalled("feature_delivery_executive", getActivity())){
                templist = new ResTerritoryDB(getActivity()).select();
            }else{
                templist = new ResTerritoryDB(getActivity()).getTerritories();
            }
            // The form is set up only if some territory exists locally or a territory is being
            // created in this flow; otherwise the else branch at the end shows an alert and
            // leaves.
            if (templist.size() > 0 || (bundle.containsKey("territory") && bundle.getBoolean("territory"))) {

                if (bundle.containsKey("territory") && bundle.getBoolean("territory")) {
                    territorySpin.setEnabled(false);
                    territory = true;
                    // Territory mode gets one entry with a fresh local id and the name from the
                    // arguments, and the spinner is disabled so it cannot change.
                    territoryItems.add(new SpinnerObject(new ResTerritoryDB(getActivity()).getNewId(), bundle.getString("name")));
                    ArrayAdapter<SpinnerObject> territory = new ArrayAdapter(getActivity(), R.layout.spinner_item_newui, territoryItems);
                    territorySpin.setAdapter(territory);

                } else {
                    if (territory_id < 1) {

                        for (OEDataRow row : templist) {
                            territoryItems.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
                        }
                        ArrayAdapter<SpinnerObject> territory = new ArrayAdapter(getActivity(), R.layout.spinner_item_newui, territoryItems);
                        territorySpin.setAdapter(territory);
                        // When editing, selects the entry whose id matches the beat's territory;
                        // with no match the spinner keeps its default first entry.
                        if (beat_id > 0 && beatRow.hasField("territory_id")) {

                            for (SpinnerObject object : territoryItems) {

                                if (object.getId().equals(beatRow.getM2ORecord("territory_id").getID())) {
                                    territorySpin.setSelection(territoryItems.indexOf(object));
                                    break;
                                }
                            }
                        }
                    } else {
                        // A fixed territory_id shows only that one territory, so the user cannot
                        // pick another.
                        OEDataRow tempRow = new ResTerritoryDB(getActivity()).select(territory_id);
                        territoryItems.add(0, new SpinnerObject(tempRow.getInt("id"), tempRow.getString("name")));
                        ArrayAdapter<SpinnerObject> territory = new ArrayAdapter(getActivity(), R.layout.spinner_item_newui, territoryItems);
                        territorySpin.setAdapter(territory);
                    }

                }

                List<SpinnerObject> salesmanItems = new ArrayList<>();
                // Without a fixed user_id the choices are the current user's team members, matched
                // to the beat's salesman when editing; a fixed user_id shows only that user, read
                // from ResUsersDB.
                List<OEDataRow> salesmanList = new SalesTeamDB(mContext).getMyTeamMembers();
                if (user_id < 1) {
                    for (OEDataRow row : salesmanList) {
                        salesmanItems.add(new SpinnerObject(row.getInt("id"), row.getString("user_name")));
                    }
                    ArrayAdapter<SpinnerObject> salesman = new ArrayAdapter(getActivity(), R.layout.spinner_item_newui, salesmanItems);
                    salesmanSpin.setAdapter(salesman);
                    if (beat_id > 0 && beatRow.hasField("salesman_id")) {

                        for (SpinnerObject object : salesmanItems) {

                            if (object.getId().equals(beatRow.getM2ORecord("salesman_id").getID())) {
                                salesmanSpin.setSelection(salesmanItems.indexOf(object));
                                break;
                            }
                        }
                    }
                } else {
                    OEDataRow salesmanRow = new ResUsersDB(getActivity()).select(user_id);
                    salesmanItems.add(0, new SpinnerObject(salesmanRow.getInt("id"), salesmanRow.getString("user_name")));
                    ArrayAdapter<SpinnerObject> salesman = new ArrayAdapter(getActivity(), R.layout.spinner_item_newui, salesmanItems);
                    salesmanSpin.setAdapter(salesman);

                }

                List<SpinnerObject> classItems = new ArrayList<>();
                if (classItems.size() == 0) {

                    // Fixed class choices; the lowercase id is sent as classtype and matched
                    // against the beat's class_type when editing.
                    classItems.add(new SpinnerObject("a", "A"));
                    classItems.add(new SpinnerObject("b", "B"));
                    classItems.add(new SpinnerObject("c", "C"));
                    classItems.add(new SpinnerObject("d", "D"));
                }
                ArrayAdapter<SpinnerObject> classes = new ArrayAdapter(getActivity(), R.layout.spinner_item_newui, classItems);
                classSpn.setAdapter(classes);

                List<SpinnerObject> beatGroupItems = new ArrayList<>();

                // Beat groups come from vertical partner types, but the spinner is filled and
                // shown only with the business groups feature; otherwise the heading and selection
                // are hidden and no beat_group_id is sent on save.
                List<OEDataRow> partnerTypeList = new PartnerTypeDB(mContext).getVerticalTypes();

                for(OEDataRow row: partnerTypeList){
                    beatGroupItems.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
                }

                if (ModulesConfig.IsInstalled("feature_business_groups", mContext)) {

                    ArrayAdapter<SpinnerObject> beatGroup = new ArrayAdapter(getActivity(), R.layout.spinner_item_newui, beatGroupItems);
                    beatSpin.setAdapter(beatGroup);

                    if (beat_id > 0 && beatRow.hasField("type_id")) {

                        for (SpinnerObject object : beatGroupItems) {

                            if (object.getId().equals(beatRow.getM2ORecord("type_id").getID())) {
                                beatSpin.setSelection(beatGroupItems.indexOf(object));
                                break;
                            }
                        }
                    }

                }else{
                    beatGroupHeading.setVisibility(View.GONE);
                    beatGroupSelection.setVisibility(View.GONE);
                }

                // Edit mode fills the name and target. A missing beat_target shows "0", which the
                // OK check rejects (parseInt gives 0, and 0 <= 0) until a positive number is
                // typed.
                if (beat_id > 0) {
                    beatPlanText.setText(beatRow.getString("name"));
                    if(beatRow.hasField("beat_target")) {
                        beatTargetText.setText(beatRow.get("beat_target").toString());
                    }else{
                        beatTargetText.setText("0");
                    }
                    if (beatRow.hasField("class_type")) {

                        for (SpinnerObject object : classItems) {

                            if (object.getId().equals(beatRow.getString("class_type"))) {
                                classSpn.setSelection(classItems.indexOf(object));
                                break;
                            }
                        }
                    }
                }

                // Final aliases so the click listener can read these fields.
                final TextView beatPlanName = beatPlanText;
                final TextView beatTarget = beatTargetText;

                Button okButton = (Button) mView.findViewById(R.id.okNumButton);
                okButton.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        try {
                            // Name must be non-empty and target a positive integer. A non-numeric
                            // target makes parseInt throw; the catch below shows a message and nothing
                            // is submitted.
                            if (beatPlanName.getText().toString().equalsIgnoreCase("")
                                    || beatTarget.getText().toString().equalsIgnoreCase("") || Integer.parseInt(beatTarget.getText().toString())<=0) {

                                Toast.makeText(getActivity(), "Beat Plan Name and Target Cannot Be Empty", Toast.LENGTH_SHORT).show();

                            } else {
                                // The first Callable does the saving work; the second reads
                                // message, so it depends on the first having run.
                                PerformAsyncTask(getActivity(), "Creating Beat Plan", new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        int zone_id = 0;
                                        // Territory flow: create the row, sync, then re-read it
                                        // by its mid to get the id the sync gave it.
                                        if (territory) {
                                            ResTerritoryDB territoryDB = new ResTerritoryDB(getActivity());
                                            OEValues values = new OEValues();
                                            // The new territory takes a local id and the name,
                                            // code and zone_id passed in the arguments.
                                            values.put("id", territoryDB.getNewId());
                                            values.put("name", bundle.getString("name"));
                                            values.put("code", bundle.getString("code"));
                                            values.put("zone_id", bundle.getInt("zone_id"));
                                            values.put("active", true);
                                            territoryDB.create(values);
                                            TerritoryService.performSync(mContext);
                                            List<OEDataRow> newTerritoryRowList = territoryDB.select("mid = ?", new String[]{values.getString("mid")});
                                            // Takes the first row found for that mid; its id
                                            // replaces the placeholder id shown in the spinner.
                                            territory_id = newTerritoryRowList.get(0).getInt("id");
                                        } else {
                                            // The selected item's id is parsed through its string
                                            // form into the territory the beat is saved under.
                                            territory_id = Integer.parseInt(((SpinnerObject) territorySpin.getSelectedItem()).getId().toString());
                                        }
                                        // Salesman and class come from the current spinner
                                        // selections, parsed the same way.
                                        int salesman_id = Integer.parseInt(((SpinnerObject) salesmanSpin.getSelectedItem()).getId().toString());
                                        String class_type = ((SpinnerObject) classSpn.getSelectedItem()).getId().toString();
                                        OEDataRow territoryRow;
                                        // zone_id stays 0 unless the territory id is positive and
                                        // its stored row has a zone_id.
                                        if(territory_id>0) {
                                            territoryRow = new ResTerritoryDB(getActivity()).select(territory_id);
                                            if(territoryRow.hasField("zone_id"))
                                                zone_id = territoryRow.getM2ORecord("zone_id").getID();
                                        }
                                        JSONObject args = new JSONObject();

                                        args.put("name", beatPlanName.getText().toString());
                                        // An id of 0 asks create_beat_plan for a new beat;
                                        // createBeat records that for the dialog.
                                        if (beat_id > 0)
                                            args.put("id", beat_id);
                                        else{
                                            args.put("id", 0);
                                            createBeat = true;
                                        }
                                        args.put("territory_id", territory_id);
                                        args.put("zone_id", zone_id);
                                        args.put("classtype", class_type);
                                        args.put("salesman_id", salesman_id);
                                        if(ModulesConfig.IsInstalled("feature_business_groups", mContext))
                                            args.put("beat_group_id", Integer.parseInt(((SpinnerObject) beatSpin.getSelectedItem()).getId().toString()));
                                        args.put("vansales", false);
                                        args.put("company_id", OEUser.current(getActivity()).getCompanyId());
                                        // The target is sent as the raw text already checked to be
                                        // a positive integer.
                                        args.put("beat_target",beatTarget.getText().toString());

                                        // On success createEditBeat sets beat_id to the server id,
                                        // so a new beat also passes the check below. For example
                                        // beat_id 0 is sent, the server answers beat_id 57, and
                                        // the pull then fetches the row with id 57.
                                        message = createEditBeat(args, getActivity());

                                        if (message.contains("success")) {
                                            if (beat_id > 0) {
                                                //Fetch the latest beat plan data from server
                                                BeatPlanDB beatPlanDB = new BeatPlanDB(getActivity());
                                                ODomain domain = new ODomain();
                                                domain.add("id", "=", beat_id);
                                                // Refreshes the local beat plan row with the
                                                // server's copy so lists show the saved values.
                                                beatPlanDB.getOEInstance().PullFromServer(domain, false);
                                            }
                                        }
                                        return null;
                                    }
                                }, new Callable<String>() {
                                    @Override
                                    public String call() {

                                        // Dialogs depend on substrings of message: "success" with
                                        // a positive beat_id shows created or updated, text
                                        // containing "Error" is shown as is, and "failed" asks to
                                        // check connectivity. Any other text shows no dialog.
                                        if (message.contains("success")) {

                                            if (beat_id > 0) {
                                                if(createBeat)
                                                    new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE)
                                                            .setTitleText("Beat Created")
                                                            .setContentText("New Beat Created Successfully")
                                                            .show();
                                                else
                                                    new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE)
                                                            .setTitleText("Beat Updated")
                                                            .setContentText("Beat Plan Updated Successfully")
                                                            .show();
                                            }
                                        } else if (message.contains("Error")) {
                                            new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                                    .setTitleText("Error")
                                                    .setContentText(message)
                                                    .show();
                                        } else if (message.contains("failed")) {
                                            new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                                    .setTitleText("Failed")
                                                    .setContentText("Please Check Your Internet Connectivity")
                                                    .show();
                                        }
                                        // Runs whatever the outcome, returning to the territory
                                        // list in territory mode and to the beat plan list
                                        // otherwise.
                                        if(territory)
                                            scope.main().startMainFragment(new ResTerritoryList(), false);
                                        else
                                            scope.main().startMainFragment(new BeatPlanList(), false);
                                        return null;
                                    }
                                });

                            }
                        }catch (NumberFormatException e){
                            Toast.makeText(getActivity(), "Enter A Valid Beat Target", Toast.LENGTH_SHORT).show();
                        }catch (Exception e){e.printStackTrace();}
                    }
                });

                // Cancel and the system back button share backpressed.
                Button cancelButton = (Button) mView.findViewById(R.id.cancelNumButton);
                cancelButton.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        backpressed();

                    }
                });

                // Registers a back handler tied to this activity so back presses go through
                // backpressed instead of popping directly.
                scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        backpressed();
                    }
                }, requireActivity());
            }else{
                // No territories and not in territory mode means a beat cannot be created, so the
                // alert shows, the custom back handler is cleared and this screen is popped.
                ShowCustomAlertDialogInfo(getActivity(), "Territory Not Found", "Cannot Create Beat Without Territory", "OK");
                scope.main().setOnBackPressed(null, null);
                scope.main().getSupportFragmentManager().popBackStack();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return mView;
    }
    /**
     * Leaves the screen. In territory mode it pops at once; otherwise it asks for confirmation and
     * pops only on Yes. Each path clears the back handler set in onCreateView before popping.
     */
    public void backpressed(){
        if(territory) {
            scope.main().setOnBackPressed(null, null);
            scope.main().getSupportFragmentManager().popBackStack();
        }else{
            ShowCustomAlertDialog(getActivity(),"Leave without saving ?","Are you sure you want to go back?",false,"Yes", new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    scope.main().setOnBackPressed(null, null);
                    scope.main().getSupportFragmentManager().popBackStack();
                }
            },"No",new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
    }
    @Override
    protected String setFragmentTitle() {
        return "Beat Plan Detail";
    }
    /**
     * No drawer entries for this screen.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context){
        return null;

    }

    /**
     * Gives the base fragment BeatPlanDB as this screen's data helper.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new BeatPlanDB(getActivity());
    }

    /**
     * Calls create_beat_plan. On a "success" key it stores the returned beat_id and sets
     * "success". On an "error" key it sets the nested error.error text; otherwise it sets
     * "failed". On an exception it sets "failed".
     */
    public String createEditBeat(JSONObject args, Context mContext) {

        // Starts as "failed" so a thrown exception, which is only logged, still returns "failed".
        message = "failed";
        try {

            BeatPlanDB beatPlanDb = new BeatPlanDB(mContext);
            // Calls the server method with the args built in onClicked and a fresh response
            // holder.
            OdooSyncResponse response = beatPlanDb.callMethod("create_beat_plan", args, new OdooSyncResponse());
            if (response != null && response.get() != null && response.get().result != null) {
                OdooResult result = response.get().result;
                if (result != null && result.has("success")) {
                    // Writes the shared beat_id field, which the save step then uses to pull the
                    // saved beat.
                    beat_id = result.getInt("beat_id");
                    message = "success";
                } else if (result.has("error"))
                    message = ((JSONObject) result.get("error")).get("error").toString();
                else
                    message = "failed";
            } else
                message = "failed";

        } catch (JSONException je) {
            je.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return message;
    }

}
