/*
 * Collects a retailer's name, contact, address and partner type. When the chosen type has a
 * questionnaire, the filled bundle goes to PartnerCreateQuestionaire; otherwise this page saves.
 * The fragment's arguments bundle carries the form values, editMode and context such as
 * retailer_id, beat_plan_id, beat_schedule_id, landmark and location. The static createRetailer
 * and updateRetailer read it back through readValues, then syncAndReturn syncs the single retailer
 * in the background and opens the beat's retailer list or the retailer list.
 */
package com.renroza.salesdiary.partnercreate;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.beatschedule.NewBeatScheduleRetailersList;
import com.renroza.salesdiary.master.PartnerTypeDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.retailer.RetailerList;
import com.renroza.salesdiary.retailer.RetailerService;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * First page of the new retailer form (feature_create_retailer_new): name, contact, address and
 * partner type. A partner type with a questionnaire leads to PartnerCreateQuestionaire, which
 * saves; otherwise this page saves. With retailer_id in the arguments the retailer is edited.
 */
public class PartnerCreateStage1 extends BaseFragment {
    View mView;
    /**
     * The fragment's arguments. NextClick writes the form into this same bundle, so it is also
     * what the next page or the save reads.
     */
    Bundle bundle;
    EditText partner_name, partner_contact, partner_mobile, partner_email, partner_street, partner_street2, partner_city, partner_zip;
    Spinner spn_partner_type;
    Button btn_next;
    /**
     * Spinner position i maps to partnerTypes.get(i); the edit preset and NextClick rely on this.
     */
    List<SpinnerObject> partnerTypes = new ArrayList<>();
    OEDataRow retailerRow;
    boolean editMode = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.partner_create_stage1, container, false);
        bundle = getArguments();
        partner_name = mView.findViewById(R.id.partner_name);
        partner_contact = mView.findViewById(R.id.partner_contact);
        partner_mobile = mView.findViewById(R.id.partner_mobile);
        partner_email = mView.findViewById(R.id.partner_email);
        partner_street = mView.findViewById(R.id.partner_street);
        partner_street2 = mView.findViewById(R.id.partner_street2);
        partner_city = mView.findViewById(R.id.partner_city);
        partner_zip = mView.findViewById(R.id.partner_zip);
        spn_partner_type = mView.findViewById(R.id.spn_partner_type);
        btn_next = mView.findViewById(R.id.btn_next);

        try {
            // Landmarks pick among landmark types, outlets among the others.
            boolean landmark = bundle.getBoolean("landmark");
            for (OEDataRow type : new PartnerTypeDB(mContext).getPartnerTypes("retailer")) {
                // A type without is_landmark counts as not a landmark.
                if ((type.hasField("is_landmark") && type.getBoolean("is_landmark")) == landmark)
                    partnerTypes.add(new SpinnerObject(type.getInt("id"), type.getString("name")));
            }
            spn_partner_type.setAdapter(new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, partnerTypes));

            // An absent retailer_id reads as 0 and means a new retailer; an id not found locally
            // also stays in create mode.
            if (bundle.getInt("retailer_id") > 0) {
                retailerRow = new RetailerDB(mContext).select(bundle.getInt("retailer_id"));
                editMode = retailerRow != null;
            }
            if (editMode) {
                partner_name.setText(retailerRow.getString("name"));
                partner_contact.setText(text(retailerRow, "ref"));
                partner_mobile.setText(text(retailerRow, "mobile"));
                partner_email.setText(text(retailerRow, "email"));
                partner_street.setText(text(retailerRow, "street"));
                partner_street2.setText(text(retailerRow, "street2"));
                partner_city.setText(text(retailerRow, "city"));
                partner_zip.setText(text(retailerRow, "zip"));
                // If the retailer's type is not among the listed types, the spinner keeps its
                // first entry.
                int type_id = retailerRow.getM2ORecord("retailer_type").getID();
                for (int i = 0; i < partnerTypes.size(); i++) {
                    if ((int) partnerTypes.get(i).getId() == type_id)
                        spn_partner_type.setSelection(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        btn_next.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                NextClick();
            }
        });
        return mView;
    }

    private static String text(OEDataRow row, String key) {
        // Returns an empty string when the field is missing or holds the text false; for example,
        // an email of false shows "".
        return row.hasField(key) && !row.getString(key).equalsIgnoreCase("false") ? row.getString(key) : "";
    }

    /**
     * The name is required; a mobile number, when given, must have 10 digits.
     */
    private void NextClick() throws Exception {
        String name = partner_name.getText().toString().trim();
        String mobile = partner_mobile.getText().toString().trim();
        // Fields are trimmed first, so a name of only spaces counts as empty.
        if (name.equalsIgnoreCase("")) {
            partner_name.setError("Required field");
            return;
        }
        // A mobile number must be exactly ten digits: "" passes, while "98765 43210" or a number
        // with a leading + fails.
        if (!mobile.equalsIgnoreCase("") && !mobile.matches("[0-9]{10}")) {
            partner_mobile.setError("Enter a valid 10 digit mobile number");
            return;
        }
        bundle.putString("name", name);
        bundle.putString("ref", partner_contact.getText().toString().trim());
        bundle.putString("mobile", mobile);
        // The email is lowercased before it is stored.
        bundle.putString("email", partner_email.getText().toString().trim().toLowerCase());
        bundle.putString("street", partner_street.getText().toString().trim());
        bundle.putString("street2", partner_street2.getText().toString().trim());
        bundle.putString("city", partner_city.getText().toString().trim());
        bundle.putString("zip", partner_zip.getText().toString().trim());
        bundle.putBoolean("editMode", editMode);

        int questionnaire_id = 0;
        SpinnerObject type = (SpinnerObject) spn_partner_type.getSelectedItem();
        // With no type selected, retailer_type is not written here and no questionnaire is looked
        // up.
        if (type != null) {
            bundle.putInt("retailer_type", (int) type.getId());
            OEDataRow typeRow = new PartnerTypeDB(mContext).select((int) type.getId());
            if (typeRow != null && typeRow.hasField("questionnaire_id"))
                questionnaire_id = typeRow.getM2ORecord("questionnaire_id").getID();
        }
        if (questionnaire_id > 0) {
            bundle.putInt("questionnaire_id", questionnaire_id);
            // Only in edit mode does the stored param_json go along; readValues later parses it
            // and adds the mandatory counts.
            if (editMode && retailerRow.hasField("param_json"))
                bundle.putString("param_json", retailerRow.getString("param_json"));
            scope.main().startChildFragment(new PartnerCreateQuestionaire(), bundle, false);
        } else if (editMode) {
            updateRetailer(mContext, bundle, bundle.getInt("retailer_id"));
        } else {
            createRetailer(mContext, bundle);
        }
    }

    private static OEValues readValues(Bundle bundle) throws Exception {
        OEValues values = new OEValues();
        String[] keys = {"name", "ref", "mobile", "email", "street", "street2", "city", "zip"};
        for (String key : keys) {
            if (bundle.containsKey(key))
                values.put(key, bundle.getString(key));
        }
        // Only keys present in the bundle are written, so an update leaves the other columns as
        // they are.
        if (bundle.containsKey("retailer_type"))
            values.put("retailer_type", bundle.getInt("retailer_type"));
        if (bundle.containsKey("param_json")) {
            // Invalid JSON throws here, and the caller shows its failure dialog.
            JSONObject param = new JSONObject(bundle.getString("param_json"));
            if (bundle.containsKey("total_mandatory_items"))
                param.put("total_mandatory_items", bundle.getInt("total_mandatory_items"));
            if (bundle.containsKey("mandatory_filled"))
                param.put("mandatory_filled", bundle.getInt("mandatory_filled"));
            values.put("param_json", param);
        }
        return values;
    }

    /**
     * Stores the retailer under a new negative id at the picked location, adds it to the beat
     * (next sequence, with a Create activity) when a beat_plan_id is given, then syncs it.
     */
    public static void createRetailer(Context context, Bundle bundle) {
        try {
            RetailerDB retailerDB = new RetailerDB(context);
            OEValues values = readValues(bundle);
            // The new id is one less than the smallest id in the table; for example, -4 gives -5.
            int retailer_id = retailerDB.smallestId().intValue() - 1;
            values.put("id", retailer_id);
            values.put("status", "New");
            values.put("active", true);
            values.put("partner_type", "retailer");
            values.put("is_verified", false);
            values.put("is_landmark", bundle.getBoolean("landmark"));
            values.put("is_doctor", bundle.getBoolean("is_doctor"));
            values.put("user_id", OEUser.current(context).getUserId());
            // The location is stored only when the bundle has a latitude; the longitude is read
            // alongside it.
            if (bundle.containsKey("partner_latitude")) {
                values.put("partner_latitude", bundle.getDouble("partner_latitude"));
                values.put("partner_longitude", bundle.getDouble("partner_longitude"));
            }
            int beat_plan_id = bundle.getInt("beat_plan_id");
            if (beat_plan_id > 0) {
                OEDataRow beatplan = new BeatPlanDB(context).select(beat_plan_id);
                // The retailer takes the beat plan's territory when the plan has one.
                if (beatplan != null && beatplan.hasField("territory_id"))
                    values.put("territory_id", beatplan.getM2ORecord("territory_id").getID());
            }
            retailerDB.create(values);

            if (beat_plan_id > 0) {
                BeatPlanRetailerDB beatRetailer = new BeatPlanRetailerDB(context);
                int next_sequence = 0;
                // A beat with no retailers keeps next_sequence 0, so the retailer gets sequence 1.
                // Otherwise it gets the value getBiggest returns for sequence, plus one.
                if (beatRetailer.select("beat_plan_id = ?", new String[]{"" + beat_plan_id}).size() > 0)
                    next_sequence = beatRetailer.getBiggest("sequence", "beat_plan_id=" + beat_plan_id);
                OEValues beat_ret = new OEValues();
                beat_ret.put("beat_plan_id", beat_plan_id);
                beat_ret.put("retailer_id", retailer_id);
                beat_ret.put("partner_type", "retailer");
                beat_ret.put("sequence", next_sequence + 1);
                beatRetailer.create(beat_ret);
                new BeatOrdersDB(context).CreateBeatActivity("Create", retailer_id, beat_plan_id, 0, "CRUD", false, 0);
            }
            Toast.makeText(context, LabelConfigModel.Retailer + " Saved", Toast.LENGTH_SHORT).show();
            // The saved toast shows before the sync; syncAndReturn does the sync and the
            // navigation.
            syncAndReturn(context, bundle, retailer_id);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure shows this dialog, including one in the beat step after the retailer row
            // was already stored.
            BaseFragment.ShowAlertDialog(context, "Oops!", "Failed to create the " + LabelConfigModel.Retailer + ".");
        }
    }

    /**
     * Writes only the values present in the bundle to retailer_id, then syncs and navigates as
     * createRetailer does.
     */
    public static void updateRetailer(Context context, Bundle bundle, int retailer_id) {
        try {
            new RetailerDB(context).update(readValues(bundle), retailer_id);
            Toast.makeText(context, LabelConfigModel.Retailer + " Updated", Toast.LENGTH_SHORT).show();
            syncAndReturn(context, bundle, retailer_id);
        } catch (Exception e) {
            e.printStackTrace();
            BaseFragment.ShowAlertDialog(context, "Oops!", "Failed to update the " + LabelConfigModel.Retailer + ".");
        }
    }

    /**
     * After the sync, a beat run goes back to its beat retailer list, anything else to the
     * retailer list.
     */
    private static void syncAndReturn(final Context context, final Bundle bundle, final int retailer_id) {
        BaseFragment.PerformAsyncTask(context, "Syncing " + LabelConfigModel.Retailer, new Callable<String>() {
            @Override
            public String call() throws Exception {
                RetailerService.PerformSingleRetailerSync(context, retailer_id, false);
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                AppScope scope = new AppScope(context);
                // An absent beat_schedule_id reads as 0 and leads to the retailer list. For a
                // schedule, the beat's list is rebuilt from the stored schedule: its plan, id,
                // date and the plan's territory.
                if (bundle.getInt("beat_schedule_id") > 0) {
                    OEDataRow beatSchedule = new BeatScheduleDB(context).select(bundle.getInt("beat_schedule_id"));
                    Bundle args = new Bundle();
                    args.putInt("beat_plan_id", beatSchedule.getM2ORecord("beat_plan_id").getID());
                    args.putInt("beat_schedule_id", beatSchedule.getInt("id"));
                    args.putString("beat_date", beatSchedule.getString("schedule_date"));
                    args.putInt("territory_id", beatSchedule.getM2ORecord("beat_plan_id").browse().getM2ORecord("territory_id").getID());
                    NewBeatScheduleRetailersList retailersFragment = new NewBeatScheduleRetailersList();
                    retailersFragment.setArguments(args);
                    scope.main().startMainFragment(retailersFragment, true);
                } else {
                    scope.main().startMainFragment(new RetailerList(), false);
                }
                return null;
            }
        });
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new RetailerDB(context);
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        return (editMode ? "Edit " : "New ") + LabelConfigModel.Retailer;
    }
}
