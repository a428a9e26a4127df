/*
 * Collects a new territory's name and code under the zone passed in as zone_id, then hands them on
 * to the beat-plan screen. onCreateView looks up that zone by id to show its name, or warns and
 * leaves when no zone matches. Save packs a new id, the typed fields, the zone and two flags into
 * a Bundle for BeatPlanDetails. Cancel asks for confirmation before popping back.
 */
package com.renroza.salesdiary.manageterritory;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.Regions.ResZoneDB;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatplan.BeatPlanDetails;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.DrawerItem;

import java.util.List;

public class ResTerritoryDetail extends BaseFragment {
    View mView;
    Button saveButton;
    Button cancelButton;
    EditText territoryName;
    EditText territoryCode;
    TextView zoneName;
    /**
     * Arguments from the caller; zone_id is read once to load the zone and again when save builds
     * its Bundle.
     */
    Bundle bundle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.territory_detail, container, false);
        bundle = getArguments();
        territoryName = (EditText) mView.findViewById(R.id.edt_territory_name);
        territoryCode = (EditText) mView.findViewById(R.id.edt_code);
        zoneName = (TextView) mView.findViewById(R.id.txt_zone_name);
        saveButton = (Button) mView.findViewById(R.id.nextNumButton);
        cancelButton = (Button) mView.findViewById(R.id.cancelNumButton);
        try {
            // Selects the zone whose id equals the zone_id argument, passed as a string parameter.
            // If the arguments are null, getInt throws, the catch shows a toast, and the save
            // button gets no listener, since it is registered inside this try.
            List<OEDataRow> zones = new ResZoneDB(getActivity()).select("id = ? ", new String[]{bundle.getInt("zone_id") + ""});
            if (zones.size() > 0) {
                zoneName.setText(zones.get(0).getString("name"));

            } else {
                // No matching zone: the user is warned and this fragment is popped off the back
                // stack. The save listener below is still attached.
                ShowAlertDialog(getActivity(), "Unable to Fetch Zone", "Kindly Contact Administrator for Creating Territory");
                // Called with nulls before popping, the same way the territory list's own back
                // handler does before it leaves.
                scope.main().setOnBackPressed(null,null);
                scope.main().getSupportFragmentManager().popBackStack();
            }
            saveButton.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    // Both fields must be non-empty. The check compares with the empty string, so
                    // text made only of spaces passes.
                    if (!territoryName.getText().toString().equalsIgnoreCase("") && !territoryCode.getText().toString().equalsIgnoreCase("")) {
                        // This Bundle is all BeatPlanDetails receives about the territory: a new
                        // id from getNewId, the typed name and code, the same zone_id, and active
                        // and territory both true.
                        Bundle b = new Bundle();
                        b.putInt("id", db(getActivity()).getNewId());
                        b.putString("name", territoryName.getText().toString());
                        b.putString("code", territoryCode.getText().toString());
                        b.putInt("zone_id", bundle.getInt("zone_id"));
                        b.putBoolean("active", true);
                        b.putBoolean("territory", true);
                        scope.main().startChildFragment(new BeatPlanDetails(), b, false);
                    }else{
                        ShowCustomAlertDialogInfo(getActivity(),"Required Field", "Name and Code are Required Field", "OK");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Unable to Fetch Zone", Toast.LENGTH_SHORT).show();
        }
        cancelButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                // Confirm before discarding. Yes clears the back-press handler and pops back; No
                // only dismisses the dialog.
                ShowCustomAlertDialog(getActivity(), "Leave without saving ?",
                        "Are you sure you want to go back?", false, "Yes",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                scope.main().setOnBackPressed(null,null);
                                scope.main().getSupportFragmentManager().popBackStack();
                            }
                        }, "No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }
        });
        return mView;
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // The helper is the territory table, built from the host activity rather than the given
        // context.
        return new ResTerritoryDB(getActivity());
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        return "Territory Details";
    }
}
