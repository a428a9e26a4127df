/*
 * Second step of a retailer create-or-edit form: it collects target, contact name, phone numbers,
 * type, class, program type, payment mode and credit limit, checks them, and hands them on to
 * RetailerStage3. onCreate decides between edit and create from the "id" argument, loads the
 * record being edited, and reads the default payment mode from the first application row.
 * onCreateView binds the widgets and shows or hides sections according to installed feature
 * modules and the pharma, doctor and landmark flags. It then fills the spinners and wires the
 * buttons and the payment radio group, and calls LoadData last, because LoadData finds spinner
 * positions in the row lists that rendering produced. The payment fields paymentCash and
 * paymentMode are shared by the stored-record setup, the radio listener and the Next button, which
 * writes everything into the static bundle.
 */
package com.renroza.salesdiary.retailer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEManyToOne;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.List;

public class RetailerStage2 extends BaseFragment {
    /**
     * Root view inflated in onCreateView; the widget lookups there are made on it.
     */
    public View mView;
    /**
     * Static, so every instance of this fragment shares one object; it starts as the fragment
     * arguments, and Next writes the form values into it before passing it to stage 3.
     */
    public static Bundle bundle;
    Button btn_next, btn_cancel;
    EditText txt_target, txt_mobile, txt_phone, txt_contact_name, creditLimit;
    ModifiedSearchableSpinner spn_type, spn_class, prgm_spn_type;
    /**
     * Backing lists for the spinner adapters, in adapter order; the setter helpers turn a list
     * index into a spinner position. program_type_rows is filled only in the non-pharma landmark
     * branch and is otherwise null.
     */
    private List<SpinnerObject> retailer_type_rows, class_type_rows, program_type_rows;
    LinearLayout program_type_lyt, phoneNumberLayout, paymentTypeLyt, creditLayout;
    protected OEDataRow _FixedField = new OEDataRow();
    /**
     * paymentCash is true only while the cash mode is chosen, and it decides whether Next sends a
     * credit limit or -1.
     */
    Boolean paymentCash = true, editDataLoaded = false;
    /**
     * Value sent as payment_mode. It starts as "cash" and may be replaced by the application
     * default, then by the stored record's mode, then by the radio listener.
     */
    String paymentMode = "cash";
    RadioGroup paymentType;
    /**
     * Default read from the application row; a stored default of zero leaves it at 0.00.
     */
    double credit_limit = 0.00;
    /**
     * Zero means a new retailer; any other value is the id of the record being edited and turns on
     * prefilling in LoadData.
     */
    int retailer_id;
    /**
     * Created on the first Next that passes the checks and reused on later taps.
     */
    RetailerStage3 nextFragment;
    protected OEValues EditData = new OEValues();
    /**
     * The row being edited. It stays the empty initial row for a new retailer or when select
     * throws, so the payment_mode and flag lookups in onCreateView read from that empty row.
     */
    protected OEDataRow _ObjectData = new OEDataRow();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bundle = this.getArguments();
        // A missing id, or an id of 0, means create mode; otherwise the row is loaded, and a
        // failed load is printed and leaves the empty row in place.
        if (bundle != null && bundle.containsKey("id") && bundle.getInt("id") != 0) {
            retailer_id = bundle.getInt("id");
            try {
                _ObjectData = db(getActivity()).select(retailer_id);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            retailer_id = 0;
        }
        try {
            // Only the first application row is read. An empty default_payment_mode keeps "cash",
            // and a zero default_credit_limit keeps 0.00.
            List<OEDataRow> applicationDataRows = new ApplicationDB(mContext).select();
            if (applicationDataRows.size() > 0) {
                OEDataRow applicationDataRow = applicationDataRows.get(0);
                if (applicationDataRow.hasField("default_payment_mode")) {
                    if (!applicationDataRow.getString("default_payment_mode").equalsIgnoreCase("")) {
                        paymentMode = applicationDataRow.getString("default_payment_mode");
                    }
                }
                if (applicationDataRow.hasField("default_credit_limit")) {
                    if (applicationDataRow.getDouble("default_credit_limit") != 0.00) {
                        credit_limit = applicationDataRow.getDouble("default_credit_limit");
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Both the back press and the cancel button clear the handler with setOnBackPressed(null,
        // null) before calling onBackPressed on the main activity.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                scope.main().setOnBackPressed(null, null);
                scope.main().onBackPressed();
            }
        };
        scope.main().setOnBackPressed(callback, requireActivity());
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // Each call builds a new RetailerDB for the given context.
        return new RetailerDB(context);
    }

    /**
     * Prefills the fields in edit mode only. A stored string equal to "null" in any letter case
     * leaves its field blank, and a credit_limit of "-1" (the value Next writes for cash) is also
     * left blank.
     */
    private void LoadData() {

        if (retailer_id != 0 && !editDataLoaded) {
            if (_ObjectData != null) {
                if (!_ObjectData.getString("target").equalsIgnoreCase("null")) {
                    txt_target.setText(_ObjectData.getString("target"));
                }
                if (!_ObjectData.getString("mobile").equalsIgnoreCase("null")) {
                    txt_mobile.setText(_ObjectData.getString("mobile"));
                }
                if (!_ObjectData.getString("ref").equalsIgnoreCase("null")) {
                    txt_contact_name.setText(_ObjectData.getString("ref"));
                }
                if (!_ObjectData.getString("phone").equalsIgnoreCase("null")) {
                    txt_phone.setText(_ObjectData.getString("phone"));
                }
                if (!_ObjectData.getString("credit_limit").equalsIgnoreCase("null") && !_ObjectData.getString("credit_limit").equalsIgnoreCase("-1")) {
                    creditLimit.setText(_ObjectData.getString("credit_limit"));
                }
                // The class is matched by its selection key (id), while the retailer type is
                // matched by display name and the program type by display name, then by id.
                SetSelectionSpinnerValue(spn_class, class_type_rows, _ObjectData.getString("class_type"));
                // Program type is set twice: first by its display name, then by id; when the id
                // matches, that second selection is the one that stays. With a null row list, the
                // helpers catch and log the error.
                SetSpinnerValue(spn_type, retailer_type_rows, _ObjectData.getM2ORecordValue("retailer_type", "name"));
                SetSpinnerValue(prgm_spn_type, program_type_rows, _ObjectData.getM2ORecordValue("program_type", "name"));
                try {
                    // Kept in its own try because getM2ORecord can fail when no program type is
                    // linked; the error is logged and the name-based selection stays.
                    SetSelectionSpinnerValue(prgm_spn_type, program_type_rows, _ObjectData.getM2ORecord("program_type").getValue());
                } catch (Exception ex) {
                    aLog.error(ex);
                }
            }
        }
        // The title becomes the passed name followed by " Details"; without a name, the title set
        // elsewhere is left as it is.
        if (bundle != null && bundle.containsKey("name")) {
            getActivity().setTitle(bundle.getString("name") + " Details");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout is not attached here.
        mView = inflater.inflate(R.layout.retailer_ce_stg_2nd, null);
        try {
            btn_next = mView.findViewById(R.id.btn_retailer_stg2_next);
            btn_cancel = mView.findViewById(R.id.btn_retailer_stg2_back);
            txt_target = mView.findViewById(R.id.txt_retailer_target);
            txt_mobile = mView.findViewById(R.id.txt_retailer_mobile);
            txt_contact_name = mView.findViewById(R.id.txt_retailer_contact_name);
            txt_phone = mView.findViewById(R.id.txt_retailer_creation_phone);
            spn_type = mView.findViewById(R.id.spn_type);
            spn_class = mView.findViewById(R.id.spn_class);
            program_type_lyt = mView.findViewById(R.id.program_type_lyt);
            prgm_spn_type = mView.findViewById(R.id.spn_programtype);
            phoneNumberLayout = mView.findViewById(R.id.phoneNumberLayout);
            TextView specialityTextView = mView.findViewById(R.id.lbl_speciality);
            TextView retailerClassTextView = mView.findViewById(R.id.retailerClassTv);

            // Both captions are built from the configurable retailer label, giving "<label> Type"
            // and "<label> Class".
            specialityTextView.setText(LabelConfigModel.Retailer + " Type");
            retailerClassTextView.setText(LabelConfigModel.Retailer + " Class");
            creditLayout = mView.findViewById(R.id.creditLayout);
            // The credit section starts hidden and appears only when a non-cash mode is chosen.
            creditLayout.setVisibility(View.GONE);
            RadioButton cashCreditPayment = mView.findViewById(R.id.cashcredit);
            creditLimit = mView.findViewById(R.id.credit_limit);
            paymentTypeLyt = mView.findViewById(R.id.payment_type_lyt);
            paymentType = mView.findViewById(R.id.paymentTypeGroup);
            // In the simple UI the cash-and-credit option is hidden, leaving cash and credit.
            if (ModulesConfig.IsInstalled("feature_retailer_simple_ui", mContext)) {
                cashCreditPayment.setVisibility(View.GONE);
            }

            // Restores the radio choice and the payment state from the stored record. This runs
            // before the listener is attached, so each branch sets the state itself. A value not
            // in these three leaves the group unchecked and the earlier defaults in place.
            if (_ObjectData.getString("payment_mode").equalsIgnoreCase("cash")) {
                paymentType.check(R.id.cash);
                creditLayout.setVisibility(View.GONE);
                paymentCash = true;
                paymentMode = "cash";
            } else if (_ObjectData.getString("payment_mode").equalsIgnoreCase("credit")) {
                paymentType.check(R.id.credit);
                creditLayout.setVisibility(View.VISIBLE);
                paymentMode = "credit";
                paymentCash = false;
            } else if (_ObjectData.getString("payment_mode").equalsIgnoreCase("cash_and_credit")) {
                paymentType.check(R.id.cashcredit);
                creditLayout.setVisibility(View.VISIBLE);
                paymentMode = "cash_and_credit";
                paymentCash = false;
            }

            if (ModulesConfig.IsInstalled("feature_hide_retailer_phone_number", mContext)) {
                phoneNumberLayout.setVisibility(View.GONE);
            } else {
                phoneNumberLayout.setVisibility(View.VISIBLE);
            }

            // Keeps the credit section, paymentCash and paymentMode in step with the checked
            // button, mapping cash, credit and cashcredit to "cash", "credit" and
            // "cash_and_credit".
            paymentType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    if (radioGroup.getCheckedRadioButtonId() == R.id.cash) {
                        creditLayout.setVisibility(View.GONE);
                        paymentCash = true;
                        paymentMode = "cash";
                    } else if (radioGroup.getCheckedRadioButtonId() == R.id.credit) {
                        creditLayout.setVisibility(View.VISIBLE);
                        paymentCash = false;
                        paymentMode = "credit";
                    } else if (radioGroup.getCheckedRadioButtonId() == R.id.cashcredit) {
                        creditLayout.setVisibility(View.VISIBLE);
                        paymentCash = false;
                        paymentMode = "cash_and_credit";
                    }
                }
            });

            // Simple UI hides the target row and presets "0", which is then what Next sends. With
            // target_optional the field stays visible but starts at "0".
            if (ModulesConfig.IsInstalled("feature_retailer_simple_ui", mContext)) {
                txt_target.setText("0");
                txt_target.setVisibility(View.GONE);
                LinearLayout targetLlt =
                        mView.findViewById(R.id.ll_target);
                targetLlt.setVisibility(View.GONE);
            } else if (ModulesConfig.IsInstalled("feature_retailer_target_optional", mContext)) {
                txt_target.setText("0");
            }
            if (MainActivity.isPharma) {
                // A record or argument is treated as a doctor when either source has a non-null
                // true is_doctor flag.
                if ((_ObjectData.Contains("is_doctor") && _ObjectData.get("is_doctor") != null && _ObjectData.getBoolean("is_doctor")) || (bundle != null && bundle.containsKey("is_doctor") && bundle.get("is_doctor") != null && bundle.getBoolean("is_doctor"))) {
                    TextView specialityLt = mView.findViewById(R.id.lbl_speciality);
                    LinearLayout classLl =
                            mView.findViewById(R.id.ll_class);
                    LinearLayout targetLlt =
                            mView.findViewById(R.id.ll_target);
                    // For doctors the class and target rows are hidden, the type caption becomes
                    // "Speciality", the target is fixed at "0", and only active doctor-category
                    // types are listed.
                    targetLlt.setVisibility(View.GONE);
                    classLl.setVisibility(View.GONE);
                    specialityLt.setText("Speciality");
                    txt_target.setText("0");
                    String[] categories = {"doctor"};
                    retailer_type_rows = RenderSpinner(spn_type, db(getActivity()).getModelColumn("retailer_type"), "category = ? and active='true'", categories, "sequence");
                } else {
                    String[] categories = {"doctor", "landmark"};
                    // Non-doctor pharma retailers list active types outside the doctor and
                    // landmark categories, and the program type row is hidden.
                    retailer_type_rows = RenderSpinner(spn_type, db(getActivity()).getModelColumn("retailer_type"), "category != ? and category != ? and active='true'", categories, "sequence");
                    String[] categoriesPgm = {"doctor", "landmark"};
                    program_type_lyt.setVisibility(View.GONE);
                }
            } else {
                // Outside pharma, only the stored record's is_landmark flag is checked. Landmarks
                // get landmark-category types and the program type spinner; all others get fmcg
                // types with program type hidden.
                if (_ObjectData.get("is_landmark") != null && _ObjectData.getBoolean("is_landmark")) {
                    String[] categories = {"landmark"};
                    retailer_type_rows = RenderSpinner(spn_type, db(getActivity()).getModelColumn("retailer_type"), "category = ? and active='true'", categories, "sequence");
                    program_type_rows = RenderSpinner(prgm_spn_type, db(getActivity()).getModelColumn("program_type"), "active='true'", null, null);
                    scope.main().setTitle("Landmark Basic Details");
                } else {
                    String[] categories = {"fmcg"};
                    retailer_type_rows = RenderSpinner(spn_type, db(getActivity()).getModelColumn("retailer_type"), "category = ? and active='true'", categories, "sequence");
                    program_type_lyt.setVisibility(View.GONE);
                }
            }
            // With feature_credit_limit, the payment group is shown and enabled only when
            // feature_show_payment_mode is also installed. paymentMode is then overwritten by the
            // record's mode, or by "cash" when that is empty, replacing the application default.
            if (ModulesConfig.IsInstalled("feature_credit_limit", mContext)) {
                if (ModulesConfig.IsInstalled("feature_show_payment_mode", mContext)) {
                    paymentTypeLyt.setVisibility(View.VISIBLE);
                    paymentType.setEnabled(true);
                } else {
                    paymentTypeLyt.setVisibility(View.GONE);
                    paymentType.setEnabled(false);
                }
                if (_ObjectData.getString("payment_mode").equalsIgnoreCase("")) {
                    paymentMode = "cash";
                } else {
                    paymentMode = _ObjectData.getString("payment_mode");
                }
            } else {
                // Without feature_credit_limit the payment group is hidden and paymentMode keeps
                // whatever was set earlier.
                paymentTypeLyt.setVisibility(View.GONE);
            }
            // Class choices come from the column's default value, a fixed selection list, rather
            // than a database query.
            class_type_rows = RenderSelection(spn_class, db(getActivity()).getModelColumn("class_type"));
            btn_cancel.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) {
                    scope.main().setOnBackPressed(null, null);
                    scope.main().onBackPressed();
                }
            });
            btn_next.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) {
                    // The checks run in this order: target, contact name, mobile. The first
                    // failure shows a warning and nothing is sent. The target is required unless
                    // simple UI or target_optional is installed, and both empty text and 0 fail.
                    // The name and mobile checks are both gated by
                    // feature_mandatory_retailer_mobile.
                    if (!ModulesConfig.IsInstalled("feature_retailer_simple_ui", mContext) && !ModulesConfig.IsInstalled("feature_retailer_target_optional", mContext) && (!(txt_target.getText().length() != 0) || Integer.parseInt(txt_target.getText().toString()) == 0)) {
                        new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                                .setTitleText("Oops...")
                                .setContentText("Please enter over all monthly target for this outlet.")
                                .show();
                    } else if (ModulesConfig.IsInstalled("feature_mandatory_retailer_mobile", getActivity()) && txt_contact_name.getText().length() == 0) {
                        new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                                .setTitleText("Oops...")
                                .setContentText("Please enter Owner/Contact Name for this outlet.")
                                .show();
                    } else if (ModulesConfig.IsInstalled("feature_mandatory_retailer_mobile", getActivity()) && txt_mobile.getText().length() == 0) {
                        new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                                .setTitleText("Oops...")
                                .setContentText("Please enter Mobile Number for this outlet.")
                                .show();
                    } else {
                        if (nextFragment == null) {
                            nextFragment = new RetailerStage3();
                        }
                        if (bundle == null) {
                            bundle = new Bundle();
                        }
                        // Class is stored as a String id, and retailer type and program type as
                        // int ids; a missing selection leaves any earlier value in the shared
                        // bundle.
                        if (spn_class != null) {
                            SpinnerObject selectedObject = (SpinnerObject) spn_class.getSelectedItem();
                            if (selectedObject != null) {
                                bundle.putString("class_type", (String) selectedObject.getId());
                            }
                        }
                        if (spn_type != null) {
                            SpinnerObject selectedObject = (SpinnerObject) spn_type.getSelectedItem();
                            if (selectedObject != null) {
                                bundle.putInt("retailer_type", (int) selectedObject.getId());
                            }
                        }

                        if (prgm_spn_type != null) {
                            SpinnerObject selectedObject = (SpinnerObject) prgm_spn_type.getSelectedItem();
                            if (selectedObject != null) {
                                // A selection whose id equals the string "0" puts no program_type
                                // key.
                                if (selectedObject.getId().equals("0")) {

                                } else {
                                    bundle.putInt("program_type", (int) selectedObject.getId());
                                }

                            }
                        }

                        bundle.putString("phone", txt_phone.getText().toString());
                        // The contact name is recased by convertPascal before sending.
                        bundle.putString("ref", convertPascal(txt_contact_name.getText().toString()));
                        bundle.putString("target", txt_target.getText().toString());
                        bundle.putString("mobile", txt_mobile.getText().toString());
                        // The credit_limit key encodes payment state. It is -1 for cash, or
                        // whenever feature_credit_limit is off. When the payment mode is shown,
                        // empty text gives 0 and other typed text is parsed directly. When the
                        // mode is hidden, unparsable
                        // or empty text falls back to 0.
                        if (!paymentCash) {
                            if (ModulesConfig.IsInstalled("feature_credit_limit", mContext)) {
                                if (ModulesConfig.IsInstalled("feature_show_payment_mode", mContext)) {
                                    bundle.putDouble("credit_limit", creditLimit.getText().length() == 0 ? 0 : Double.parseDouble(creditLimit.getText().toString()));
                                } else {
                                    double credit_limit = 0;
                                    if (creditLimit != null) {
                                        try {
                                            credit_limit = Double.parseDouble(creditLimit.getText().toString());
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                    bundle.putDouble("credit_limit", credit_limit);
                                }
                            } else {
                                bundle.putDouble("credit_limit", -1);
                            }

                        } else {
                            bundle.putDouble("credit_limit", -1);
                        }
                        // payment_mode is written last, and the same shared bundle then goes to
                        // the stage 3 fragment.
                        bundle.putString("payment_mode", paymentMode);
                        scope.main().startChildFragment(nextFragment, bundle, false);
                    }
                }
            });
            // Runs after every spinner is rendered so the position lookups find their rows.
            LoadData();

        } catch (Exception ex) {
            // Any failure during setup is logged, and the view is still returned, possibly only
            // partly wired.
            aLog.error(ex);
        }
        return mView;
    }

    @Override
    protected String setFragmentTitle() {
        // Uses the same configurable retailer label as the captions.
        return LabelConfigModel.Retailer + " Basic Details";
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // Returning null gives this fragment no drawer entries.
        return null;
    }

    /**
     * Asks the many-to-one column's helper for id and name pairs matching the where clause, binds
     * them to the spinner and stretches the spinner to full width at weight 1. If the query
     * throws, the empty list built on the first line is returned.
     */
    private List<SpinnerObject> RenderSpinner(Spinner spinner, OEColumn column, String whereClause, String[] whereArgs, String orderBy) {
        List<SpinnerObject> spinnerObject = new ArrayList<>();
        try {
            spinnerObject = ((OEManyToOne) column.getType()).getDBHelper().SelectSpinnerData("id", "name", whereClause, whereArgs, orderBy);
            ArrayAdapter<SpinnerObject> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_new, spinnerObject);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.weight = 1.0f;
            spinner.setAdapter(adapter);
            spinner.setPadding(0, 0, 0, 0);
            spinner.setLayoutParams(params);
            LinearLayout holder = RenderHolderLinearLayout();
            holder.setOrientation(LinearLayout.HORIZONTAL);
        } catch (Exception ex) {
            aLog.error(ex);
        }
        return spinnerObject;
    }

    @SuppressWarnings("unchecked")
    protected List<SpinnerObject> RenderSelection(Spinner spinner, OEColumn column) {
        List<SpinnerObject> spinnerObject = null;
        try {
            spinnerObject = (List<SpinnerObject>) column.getFieldDefaultValue();
            ArrayAdapter<SpinnerObject> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_new, spinnerObject);
            spinner.setAdapter(adapter);
            getControls().put(column.getName(), spinner);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return spinnerObject;
    }

    /**
     * Selects the first row whose display value equals the given value, ignoring case. With no
     * match the selection is left unchanged, and errors such as a null list are logged.
     */
    private void SetSpinnerValue(Spinner spinner, List<SpinnerObject> objects, String value) {
        try {
            for (SpinnerObject object : objects) {
                if (object.getValue().equalsIgnoreCase(value)) {
                    int spinnerPostion = objects.indexOf(object);
                    spinner.setSelection(spinnerPostion);
                    return;
                }
            }
        } catch (Exception ex) {
            aLog.error(ex);
        }
    }

    /**
     * Compares each id's string form with the value, ignoring case; for example an id of 5 matches
     * "5". The first match wins, and with none the selection is left as it is.
     */
    private void SetSelectionSpinnerValue(Spinner spinner, List<SpinnerObject> objects, String value) {
        try {
            for (SpinnerObject object : objects) {
                if (object.getId().toString().equalsIgnoreCase(value)) {
                    int spinnerPostion = objects.indexOf(object);
                    spinner.setSelection(spinnerPostion);
                    return;
                }
            }
        } catch (Exception ex) {
            aLog.error(ex);
        }
    }


    /**
     * Splits on single spaces and skips empty pieces, then capitalizes the first letter of each
     * word and lowercases the rest. Each word is followed by a space, so "jOHN  smith" gives "John
     * Smith " with a trailing space; null or blank input gives "".
     */
    private String convertPascal(String str) {
        StringBuilder ret = new StringBuilder();
        if (str != null) {
            for (String word : str.split(" ")) {
                if (word != null && !word.equalsIgnoreCase("")) {
                    ret.append(word.substring(0, 1).toUpperCase()).append(word.substring(1).toLowerCase()).append(" ");
                }
            }
        }
        return ret.toString();
    }
}
