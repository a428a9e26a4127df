/*
 * A fragment page of a distributor edit flow that shows email, mobile and phone fields. It reads
 * static state from DistributorEditMain: when edit is set, the row with dist_id is loaded through
 * DistributorDB and its values fill the fields. Pressing Done on the phone keyboard runs
 * DistributorEditMain.nextbtn's click handler.
 */
package com.renroza.salesdiary.distributor;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renroza.salesdiary.R;

import in.renroza.base.orm.OEDataRow;

public class DistributorEditContacts extends Fragment {
    View mView = null;
    LinearLayout email_layout, mobile_layout, phone_layout;
    EditText email, mobile, phone;
    Button back, next;
    OEDataRow distrow;
    int dist_id;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.distributor_edit_contacts, container, false);
        email = (EditText) mView.findViewById(R.id.distributor_edit3_email);
        mobile = (EditText) mView.findViewById(R.id.distributor_edit3_mobile);
        phone = (EditText) mView.findViewById(R.id.distributor_edit3_phone);

        email_layout = (LinearLayout) mView.findViewById(R.id.distributor_edit3_email_layout);
        mobile_layout = (LinearLayout) mView.findViewById(R.id.distributor_edit3_mobile_layout);
        phone_layout = (LinearLayout) mView.findViewById(R.id.distributor_edit3_phone_layout);

        back = (Button)mView.findViewById(R.id.distributor_edit_back);
        next = (Button)mView.findViewById(R.id.distributor_edit_next);

        // edit and dist_id are static fields of DistributorEditMain, so they must be set before
        // this view is created.
        if(DistributorEditMain.edit){
            dist_id = DistributorEditMain.dist_id;
            try {
                DistributorDB distDB = new DistributorDB(getContext());
                // If loading fails, the error is only printed and distrow keeps its earlier value.
                // On first creation that value is null, so the fields stay empty.
                distrow = distDB.select(dist_id);} catch (Exception e) { e.printStackTrace(); }
            if (distrow != null && distrow.hasField("email")) {
                // A stored text "null" in any letter case counts as no value and leaves the field
                // blank.
                if(!distrow.getString("email").equalsIgnoreCase("null"))
                    email.setText(distrow.getString("email"));
            }
            if (distrow != null && distrow.hasField("mobile")) {
                if(!distrow.getString("mobile").equalsIgnoreCase("null"))
                    mobile.setText(distrow.getString("mobile"));
            }
            if (distrow != null && distrow.hasField("phone")) {
                if(!distrow.getString("phone").equalsIgnoreCase("null"))
                    phone.setText(distrow.getString("phone"));
            }
        }

        phone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    DistributorEditMain.nextbtn.performClick();
                }
                // Returning false does not consume the action, so the keyboard's own Done handling
                // still runs after the click.
                return false;
            }
        });

        return mView;
    }
}
