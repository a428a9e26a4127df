/*
 * A Fragment that shows and edits a distributor's extra profile: licence, reasons for joining,
 * experience, investment figures, device counts, family details, and three yes/no questions about
 * smartphone, printer and internet. Each yes/no radio group has a checked-change listener that
 * mirrors the choice into a Boolean field, so has_smartphone, has_printer and has_internet always
 * follow the buttons. In edit mode the row for DistributorEditMain.dist_id is loaded through
 * DistributorDB and each present field is copied into its widget. The marriage date is not typed
 * but picked through showDayPicker, which caps the date at today.
 */
package com.renroza.salesdiary.distributor;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.renroza.salesdiary.R;

import in.renroza.base.orm.OEDataRow;

import java.util.Calendar;

public class DistributorEditInfo extends Fragment {


    /**
     * Root view inflated in onCreateView; all widgets are found inside it.
     */
    View mView = null;

    RadioGroup rg_smartphone, rg_printer, rg_internet;
    RadioButton rb_has_smartphone_yes, rb_has_smartphone_no, rb_has_printer_yes, rb_has_printer_no,
            rb_has_internet_yes, rb_has_internet_no;
    /**
     * Free-text and numeric inputs; the marriage date is a TextView because it is filled only by
     * the date picker.
     */
    EditText txt_license, txt_reasons_for_joining, txt_experience, txt_investment_capacity, txt_self_investment,
            txt_borrowed_investment, txt_expected_roi, txt_no_of_smartphones, txt_no_of_computers, txt_no_of_male_children,
            txt_no_of_female_children, txt_name_of_spouse, txt_main_business;
    TextView txt_marriage_date;
    Button update, back;
    /**
     * Row loaded in edit mode; stays null if select throws, and then all widgets keep their
     * defaults.
     */
    OEDataRow distrow;
    int dist_id;
    /**
     * Mirrors of the three radio groups; they start false, so with no row and no tap each reads as
     * "no".
     */
    Boolean has_smartphone = false, has_internet = false, has_printer = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.distributor_edit_info, container, false);

        txt_license = mView.findViewById(R.id.distributor_license);
        txt_reasons_for_joining = mView.findViewById(R.id.distributor_reasons_for_joining);
        txt_experience = mView.findViewById(R.id.distributor_experience);
        txt_investment_capacity = mView.findViewById(R.id.distributor_investment_capacity);
        txt_self_investment = mView.findViewById(R.id.distributor_self_investment);
        txt_borrowed_investment = mView.findViewById(R.id.distributor_borrowed_investment);
        txt_expected_roi = mView.findViewById(R.id.distributor_expected_roi);
        txt_no_of_smartphones = mView.findViewById(R.id.distributor_no_of_smartphones);
        txt_no_of_computers = mView.findViewById(R.id.distributor_no_of_computers);
        txt_marriage_date = mView.findViewById(R.id.distributor_marriage_date);
        txt_no_of_male_children = mView.findViewById(R.id.distributor_no_of_male_children);
        txt_no_of_female_children = mView.findViewById(R.id.distributor_no_of_female_children);
        txt_name_of_spouse = mView.findViewById(R.id.distributor_name_of_spouse);
        txt_main_business = mView.findViewById(R.id.distributor_main_business);
        rg_smartphone = (RadioGroup) mView.findViewById(R.id.distributor_smart_phone);
        rb_has_smartphone_yes = (RadioButton) mView.findViewById(R.id.distributor_smart_phone_yes);
        rb_has_smartphone_no = (RadioButton) mView.findViewById(R.id.distributor_smart_phone_no);
        rg_printer = (RadioGroup) mView.findViewById(R.id.distributor_printer);
        rb_has_printer_yes = (RadioButton) mView.findViewById(R.id.distributor_printer_yes);
        rb_has_printer_no = (RadioButton) mView.findViewById(R.id.distributor_printer_no);
        rg_internet = (RadioGroup) mView.findViewById(R.id.distributor_internet);
        rb_has_internet_yes = (RadioButton) mView.findViewById(R.id.distributor_internet_yes);
        rb_has_internet_no = (RadioButton) mView.findViewById(R.id.distributor_internet_no);


        // Any checked id other than the yes button, including -1 when the group is cleared, maps
        // to "no" and checks the no button.
        rg_smartphone.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup rg, int checkedId) {
                if (rb_has_smartphone_yes.getId() == checkedId) {
                    // Checking the button that is already checked causes no new change event, so
                    // this does not loop back into the listener.
                    rb_has_smartphone_yes.setChecked(true);
                    has_smartphone = true;
                } else {
                    rb_has_smartphone_no.setChecked(true);
                    has_smartphone = false;
                }

            }
        });

        // Same yes/no mapping as the smartphone group, for the printer flag.
        rg_printer.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup rg, int checkedId) {
                if (rb_has_printer_yes.getId() == checkedId) {
                    rb_has_printer_yes.setChecked(true);
                    has_printer = true;
                } else {
                    rb_has_printer_no.setChecked(true);
                    has_printer = false;
                }

            }
        });

        // Same yes/no mapping, for the internet flag.
        rg_internet.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup rg, int checkedId) {
                if (rb_has_internet_yes.getId() == checkedId) {
                    rb_has_internet_yes.setChecked(true);
                    has_internet = true;
                } else {
                    rb_has_internet_no.setChecked(true);
                    has_internet = false;
                }

            }
        });

        // Only edit mode pre-fills the form; otherwise everything starts empty and all three flags
        // read false.
        if (DistributorEditMain.edit) {

            dist_id = DistributorEditMain.dist_id;
            try {
                distrow = new DistributorDB(getContext()).select(dist_id);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), "Unable to get distributor", Toast.LENGTH_SHORT).show();
            }

            if (distrow != null) {

            // Both buttons and the flag are set directly. setChecked also fires the group
            // listener, which writes the same flag value, so the result does not depend on that
            // order.
            if (distrow.hasField("smart_phone")) {
                if (distrow.getBoolean("smart_phone")) {
                    rb_has_smartphone_yes.setChecked(true);
                    rb_has_smartphone_no.setChecked(false);
                    has_smartphone = true;
                } else {
                    rb_has_smartphone_yes.setChecked(false);
                    rb_has_smartphone_no.setChecked(true);
                    has_smartphone = false;
                }
            }
            // Printer is loaded the same way: a missing field leaves the group unchecked and the
            // flag false.
            if (distrow.hasField("printer")) {
                if (distrow.getBoolean("printer")) {
                    rb_has_printer_yes.setChecked(true);
                    rb_has_printer_no.setChecked(false);
                    has_printer = true;
                } else {
                    rb_has_printer_yes.setChecked(false);
                    rb_has_printer_no.setChecked(true);
                    has_printer = false;
                }
            }
            if (distrow.hasField("internet")) {
                if (distrow.getBoolean("internet")) {
                    rb_has_internet_yes.setChecked(true);
                    rb_has_internet_no.setChecked(false);
                    has_internet = true;
                } else {
                    rb_has_internet_yes.setChecked(false);
                    rb_has_internet_no.setChecked(true);
                    has_internet = false;
                }
            }
            // Text fields are shown as stored, without the "null"-string check that the details
            // screen uses.
            if (distrow.hasField("license"))
                txt_license.setText(distrow.getString("license"));
            if (distrow.hasField("reasons_for_joining"))
                txt_reasons_for_joining.setText(distrow.getString("reasons_for_joining"));

            // Integer fields are shown through Integer toString, so an experience of 3 shows as
            // "3".
            if (distrow.hasField("experience"))
                txt_experience.setText(distrow.getInt("experience").toString());
            // Money and rate fields are Floats, so an investment capacity of 50000 shows as
            // "50000.0" and an expected ROI of 12.5 as "12.5".
            if (distrow.hasField("investment_capacity"))
                txt_investment_capacity.setText(distrow.getFloat("investment_capacity").toString());
            if (distrow.hasField("self_investment"))
                txt_self_investment.setText(distrow.getFloat("self_investment").toString());
            if (distrow.hasField("borrowed_investment"))
                txt_borrowed_investment.setText(distrow.getFloat("borrowed_investment").toString());
            if (distrow.hasField("expected_roi"))
                txt_expected_roi.setText(distrow.getFloat("expected_roi").toString());
            if (distrow.hasField("no_of_smartphones"))
                txt_no_of_smartphones.setText(distrow.getInt("no_of_smartphones").toString());

            if (distrow.hasField("no_of_computers"))
                txt_no_of_computers.setText(distrow.getInt("no_of_computers").toString());
            // The stored date string is shown as is; a later pick overwrites it in the picker's
            // own format.
            if (distrow.hasField("marriage_date"))
                txt_marriage_date.setText(distrow.getString("marriage_date"));
            if (distrow.hasField("no_of_male_children"))
                txt_no_of_male_children.setText(distrow.getInt("no_of_male_children").toString());
            if (distrow.hasField("no_of_female_children"))
                txt_no_of_female_children.setText(distrow.getInt("no_of_female_children").toString());

            if (distrow.hasField("name_of_spouse"))
                txt_name_of_spouse.setText(distrow.getString("name_of_spouse"));
            if (distrow.hasField("main_business"))
                txt_main_business.setText(distrow.getString("main_business"));
            }
        }

        txt_marriage_date.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // getContext() supplies the dialog's context, and the picker opens at today's date
                // whatever is already in the field.
                showDayPicker(getContext());

            }
        });


        return mView;
    }

    /**
     * Builds and shows a DatePickerDialog preset to the current date; the chosen date is written
     * straight into txt_marriage_date and nothing is stored elsewhere.
     */
    private void showDayPicker(Context context) {

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month,
                                  int day) {
                // Calendar months are zero-based, so month index 2 is written as 3. Month and day
                // get no leading zero, giving text such as year-3-5.
                txt_marriage_date.setText(year + "-" + (month + 1) + "-" + day);
            }
        };

        DatePickerDialog alert = new DatePickerDialog(context,
                dateListener, year, month, day);
        // Marriage date cannot be in the future
        DatePicker dp = alert.getDatePicker();
        // The limit is the current moment from the same Calendar instance used to preset the
        // dialog, so today is the latest selectable day.
        dp.setMaxDate(calendar.getTimeInMillis());
        alert.show();
    }

}
