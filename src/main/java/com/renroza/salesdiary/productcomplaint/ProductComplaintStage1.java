/*
 * Collects complainer details as the first step of raising a product complaint and passes them to
 * the next stage in a Bundle. When opened with a distributor_id or retailer_id argument, it fixes
 * the complainer type, prefills name, city and contact, and remembers that id as the partner;
 * without arguments it offers only the non-partner complainer types. Next validates the form,
 * writes the values into the shared bundle, may store a new mobile number on the retailer or
 * distributor, and starts ProductComplaintStage2. The fields isSelected, partner_id and bundle are
 * shared between onCreateView and the listeners it installs.
 */
package com.renroza.salesdiary.productcomplaint;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentManager;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.distributor.ConfigurableDistributorActionDialog;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.retailer.ConfigurableRetailerActionsFragment;
import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.orm.OEValues;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.List;

public class ProductComplaintStage1 extends BaseFragment {

    /**
     * Gate for the Next button: true only when a complainer type the current screen accepts is
     * chosen.
     */
    private Boolean isSelected = false;
    private Spinner spinner;
    /**
     * -121 marks that no partner id came in the arguments; only a different value is forwarded as
     * partner_id.
     */
    private int partner_id = -121;
    /**
     * Arguments bundle, reused and extended as the data passed to the next stage.
     */
    private Bundle bundle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.product_complaint_stage1, container, false);
        // Drops any back callback left by the previous screen; this fragment installs its own near
        // the end of onCreateView.
        scope.main().setOnBackPressed(null, null);

        Button btnCancel = view.findViewById(R.id.btn_pc1_cancel);
        Button btnNext = view.findViewById(R.id.btn_pc1_next);
        final EditText name = view.findViewById(R.id.et_pc1_name);
        final EditText contact = view.findViewById(R.id.et_pc1_contact);
        final EditText city = view.findViewById(R.id.et_pc1_city);
        spinner = view.findViewById(R.id.spinner_data_complainertype);
        List<String> complainerList = new ArrayList<>();
        complainerList.add("Consumer");
        complainerList.add("Distributor");
        complainerList.add("Retailer");
        complainerList.add("Sales Rep");
        complainerList.add("Depo");

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_custom_layout, complainerList);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        bundle = getArguments();
        //Logic for distributor/retailer case start
        if (bundle != null) {
            if (bundle.containsKey("distributor_id") || bundle.containsKey("retailer_id")) {
                // A distributor_id takes precedence over retailer_id; either one selects the
                // matching type without triggering the listener and disables clicking the spinner.
                if (bundle.containsKey("distributor_id")) {
                    partner_id = bundle.getInt("distributor_id");
                    isSelected = true;
                    spinner.setClickable(false);
                    spinner.setAdapter(spinnerArrayAdapter);
                    int spinnerPosition = spinnerArrayAdapter.getPosition("Distributor");
                    spinner.setSelection(spinnerPosition, false);
                } else if (bundle.containsKey("retailer_id")) {
                    partner_id = bundle.getInt("retailer_id");
                    isSelected = true;
                    spinner.setClickable(false);
                    spinner.setAdapter(spinnerArrayAdapter);
                    int spinnerPosition = spinnerArrayAdapter.getPosition("Retailer");
                    spinner.setSelection(spinnerPosition, false);
                }
                // Prefill values that are null, the literal text "null" or empty are ignored; name
                // and city are made read-only only for a retailer, so a distributor's details stay
                // editable.
                if (bundle.getString("name") != null && !bundle.getString("name").equals("null") && !bundle.getString("name").equals("")) {
                    name.setText(bundle.getString("name"));
                    if (bundle.containsKey("retailer_id")) {
                        name.setFocusable(false);
                        name.setFocusableInTouchMode(false);
                        name.setClickable(false);
                    }
                }
                if (bundle.getString("city") != null && !bundle.getString("city").equals("null") && !bundle.getString("city").equals("")) {
                    city.setText(bundle.getString("city"));
                    if (bundle.containsKey("retailer_id")) {
                        city.setFocusable(false);
                        city.setFocusableInTouchMode(false);
                        city.setClickable(false);
                    }
                }
                if (bundle.getString("contact") != null && !bundle.getString("contact").equals("null") && !bundle.getString("contact").equals("")) {
                    contact.setText(bundle.getString("contact"));
                }
            } else {
                spinner.setAdapter(spinnerArrayAdapter);
            }
        } else {
            // With no arguments a fresh bundle is created so later reads and writes do not need
            // null checks.
            bundle = new Bundle();
            // The adapter was built on this same list, so removing these two entries before
            // attaching it leaves only Consumer, Sales Rep and Depo to choose from.
            complainerList.remove("Distributor");
            complainerList.remove("Retailer");
            spinner.setAdapter(spinnerArrayAdapter);
        }
        //Logic for distributor/retailer case end

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                // Picking Distributor on a screen not opened for a distributor clears isSelected,
                // so Next stays blocked until another type is chosen.
                if (spinner.getSelectedItem().toString().equals("Distributor") && !bundle.containsKey("distributor_id")) {
                    isSelected = false;
                    ShowAlertDialog(getActivity(),"Warning","Please go to the DISTRIBUTOR PAGE for Distributor Complaints.");
                }else if (spinner.getSelectedItem().toString().equals("Retailer")) {
                    // Retailer and every other type other than Distributor make the form valid
                    // again, which is how a user recovers after the Distributor warning.
                    isSelected = true;
                } else
                    isSelected = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                isSelected = false;
            }
        });

        btnCancel.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                ShowCustomAlertDialog(getActivity(), "Cancel Complaint", "All the data will be lost. Are you sure you want to cancel?", false, "Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Confirming the cancel pops this fragment, discarding everything typed.
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                }, "No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });
            }
        });
        btnNext.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                // Checks run in order and stop at the first failure, so only one field shows an
                // error per press: type, then name, then city, then contact.
                if (!isSelected) {
                    TextView errorText = (TextView) spinner.getSelectedView();
                    errorText.setError("Select complainer type");
                } else if (name.getText().length() == 0) {
                    name.setError("Name required.");
                } else if (city.getText().length() == 0 || !isSelected) {
                    city.setError("City required.");
                } else if (!contact.getText().toString().matches("[0-9]{10}")) {
                    contact.setError("Please enter a valid 10 digit contact number.");
                } else {
                    // The contact from the arguments is read before it is overwritten below, so
                    // the comparison sees the partner's original number.
                    String storedContact = bundle.getString("contact");
                    bundle.putString("name", name.getText().toString());
                    bundle.putString("contact", contact.getText().toString());
                    bundle.putString("city", city.getText().toString());
                    bundle.putString("complainer_type", spinner.getSelectedItem().toString());
                    if (partner_id != -121) {
                        bundle.putInt("partner_id", partner_id);
                    }

                    if (bundle != null) {
                        if (bundle.containsKey("contact")) {
                            // The partner's mobile is only updated when no original contact
                            // existed or it had fewer than ten characters, so a complete stored
                            // number is never replaced.
                            if (storedContact == null || storedContact.length() < 10) {
                                update_contact(contact.getText().toString());
                            }
                        }
                        // Missing beat plan, beat schedule and territory ids default to 0 so later
                        // stages can read them unconditionally.
                        if (!bundle.containsKey("beatplanid")) {
                            bundle.putInt("beatplanid", 0);
                        }
                        if (!bundle.containsKey("beatscheduleid")) {
                            bundle.putInt("beatscheduleid", 0);
                        }
                        if (!bundle.containsKey("territory_id")) {
                            bundle.putInt("territory_id", 0);
                        }

                    }
                    scope.main().startChildFragment(new ProductComplaintStage2(), bundle, false);
                }
            }

        });
        scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

                // Back from a screen opened by the retailer action flow returns to the distributor
                // or retailer actions screen after clearing the back stack, with a positive id
                // required; the distributor case also copies its id into "id" for that screen. Any
                // other case goes home.
                if (bundle.containsKey("called_from_retailer_action") && bundle.containsKey("distributor_id") && bundle.getInt("distributor_id") > 0) {

                    bundle.putInt("id", bundle.getInt("distributor_id"));
                    scope.main().getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    scope.main().startChildFragment(new ConfigurableDistributorActionDialog(), bundle, false);
                } else if (bundle.containsKey("called_from_retailer_action") && bundle.containsKey("retailer_id") && bundle.getInt("retailer_id") > 0) {
                    scope.main().getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    scope.main().startChildFragment(new ConfigurableRetailerActionsFragment(), bundle, false);
                } else {
                    scope.main().startHomeFragment();
                }

            }
        }, requireActivity());
        return view;

    }

    @Override
    protected String setFragmentTitle() {
        return "Complainer Details";
    }

    /**
     * Writes contactNo as the mobile of the retailer, or else the distributor, named in the
     * bundle; the id is read as a generic value and parsed, so an int argument becomes a long.
     */
    protected Boolean update_contact(String contactNo) {
        OEValues newValues = new OEValues();
        newValues.put("mobile", contactNo);

        try {
            if (bundle.containsKey("retailer_id")) {
                new RetailerDB(getContext()).update(newValues, Long.parseLong(String.valueOf(bundle.get("retailer_id"))));

            } else if (bundle.containsKey("distributor_id")) {
                new DistributorDB(getContext()).update(newValues, Long.parseLong(String.valueOf(bundle.get("distributor_id"))));

            }
            // Returns true even when the bundle has neither id and nothing was written; false only
            // after an update throws and is logged.
            return true;
        } catch (Exception e) {
            aLog.error(e);
        }
        return false;

    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // Stage one shares the ProductComplaintDB data source with the rest of the complaint flow.
        return new ProductComplaintDB(context);
    }

}
