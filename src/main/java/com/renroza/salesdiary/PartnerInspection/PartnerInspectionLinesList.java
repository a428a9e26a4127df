/*
 * Shows the answer lines of one partner inspection and lets the user start a new inspection from a
 * popup. The inspection id comes from the fragment arguments. onCreate, onCreateView and
 * raiseSyncFinish each reload the lines with a raw inspection_id filter. Each row is drawn by
 * looking up the question and answer names in their own tables. The popup creates an inspection
 * for the current retailer, requests a sync through PartnerInspectionProvider, records the newest
 * inspection id and opens the question list, while the main frame stays dimmed until the popup is
 * dismissed.
 */
package com.renroza.salesdiary.PartnerInspection;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseListFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;

import java.util.List;

public class PartnerInspectionLinesList extends BaseListFragment {

    public static final String TAG = "PartnerInspectionLinesList";
    public static final BaseLogger aLog = BaseLogger.getLogger(PartnerInspectionLinesList.class);

    public static int UpdatedRecords = 0;
    Bundle bundle;

    /**
     * partnerInspectionID stays 0 when the arguments carry no "id", and every query below then
     * filters on inspection_id = 0. retailer_id is that inspection's partner, 0 without one.
     */
    int retailer_id, partnerInspectionID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // scope must be set here, because onCreateView and the popup use it for the title, sync
        // requests and navigation.
        scope = new AppScope(getActivity());

        bundle = getArguments();
        if (bundle != null && bundle.containsKey("id")){
            partnerInspectionID = bundle.getInt("id");
            try {
                // The filter text is built from the int id, so an inspection without lines gives
                // an empty list.
                mRecordsList = db(mContext).selectRaw("inspection_id = "+ partnerInspectionID);
                // Reads the parent inspection to find its retailer; any exception here is only
                // printed, and retailer_id stays 0.
                retailer_id = new PartnerInspectionDB(mContext).select(partnerInspectionID).getM2ORecord("partner_id").getID();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Sync is switched off during creation and switched back on in onCreateView once the view
        // exists.
        setSyncFalse();
        setHasOptionsMenu(false);
    }


    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new PartnerInspectionLinesDB(context);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        scope.main().setTitle(setFragmentTitle());
        try {
            // Reloads the lines each time the view is built, so returning to this screen shows
            // rows written since onCreate; a failed query keeps the previous list.
            mRecordsList = db(getActivity()).selectRaw("inspection_id = "+ partnerInspectionID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        View v = super.onCreateView(inflater, container, savedInstanceState);
        setSync(true, PartnerInspectionProvider.AUTHORITY, "Syncing Inspections...");
        setHasOptionsMenu(false);
        return v;
    }


    @Override
    public LinearLayout CreateListItemView(Context mContext, OEDataRow record, View v) {
        try {
            v = super.CreateListItemView(mContext, record, v);

            //------------------getting questions data from here------------------------------------
            String question =  null;
            // Each row resolves its question and answer from the many-to-one ids stored on the
            // line, with one database read per table per row. For example, a line with question_id
            // 4 and answer_id 9 shows question 4's name as the title and answer 9's name, in
            // green, below the fixed "Answer" label.
            OEDataRow questi= new SaleInspectionQuestionDB(getActivity()).select(record.getM2ORecord("question_id").getID());
            question=(String) questi.get("name");

            String answer =  null;
            OEDataRow answers= new SaleInspectionAnswerDB(getActivity()).select(record.getM2ORecord("answer_id").getID());
            answer=(String) answers.get("name");

            RenderNameField(v, question);
            RenderDetailsField(v, "Answer");

            TextView answ =  RenderDescriptionField(v, answer);
            answ.setTextColor(Color.parseColor("#00b200"));

            ShowMainImage(false, v);
            ShowContextImages(false, v);
        } catch (Exception e) {
            // A lookup failure is only logged, and the row still returns whatever view was built
            // up to that point.
            aLog.error(e);
        }
        return (LinearLayout) v;
    }

    @Override
    public void OnChildItemClickedEvent(OEDataRow rec) {
        try {
            // A sync_status of 0 only prepares a bundle holding the id; any other value shows the
            // unsynced alert. A missing or non-numeric id falls into the catch and shows a toast.
            if (rec.getInt("sync_status") == 0) {
                int id = Integer.parseInt(rec.getString("id"));
                Bundle bundle = new Bundle();
                bundle.putInt("id", id);
            }else {
                BaseFragment.ShowCustomAlertDialogInfo(getActivity(), "Unsynced!", "Kindly Sync the beat plan before opening. . .", "OK");
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Error Opening Sales Team details", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public Boolean isMainModule() {
        return false;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }


    @Override
    public String setFragmentTitle() {
        return "Partner Inspection";
    }


    //here for poping up the remarks window
    public void showRemarksPopUp(Context mContext) {
        // Builds the popup from sale_inspection_popup. OK saves a new inspection, while cancel and
        // an outside dismissal only close the popup.
        final PopupWindow popupWindow;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.sale_inspection_popup, null);

        final Button okButton = layout.findViewById(R.id.okNumButton);
        final Button cancelButton = layout.findViewById(R.id.cancelNumButton);
        final EditText inspection_name = layout.findViewById(R.id.inspection_name);
        final EditText inspection_desc = layout.findViewById(R.id.inspection_desc);

        popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        okButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {

                PartnerInspectionDB inspectionDB = new PartnerInspectionDB(getActivity());
                try {


                    // An empty name leaves the database untouched and shows a toast, but the popup
                    // is still closed below.
                    if (!inspection_name.getText().toString().equals("")) {
                        OEValues ov = new OEValues();
                        ov.put("name", inspection_name.getText().toString());
                        ov.put("description", inspection_desc.getText().toString());
                        // retailer_id comes from the inspection loaded in onCreate, so the new
                        // inspection is filed under the same retailer.
                        ov.put("partner_id", retailer_id);
                        ov.put("user_id", OEUser.current(getActivity()).getUserId());
                        inspectionDB.create(ov);
                        scope.main().requestSync(PartnerInspectionProvider.AUTHORITY);
                        // Finds the new row's id by sorting all inspections by create_time, newest
                        // first, and taking the first one. The id is stored in partnerInspectionID
                        // so that later reloads filter on it.
                        OEDataRow lastRecord = inspectionDB.select(null, null, null, null, "create_time DESC").get(0);
                        partnerInspectionID = lastRecord.getInt("id");
                        Bundle bundle = new Bundle();
                        bundle.putInt("retailer_id", retailer_id);
                        scope.main().startChildFragment(new SaleInspectionQuestionList(), bundle, true);
                    } else {

                        Toast.makeText(getActivity(), "Please Enter the Name Of Inspection", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    aLog.error(e);
                }

                // Runs after both a save and a caught failure, clearing the dim overlay and
                // closing the popup.
                AppScope s = new AppScope(getActivity());
                s.main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        cancelButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                AppScope s = new AppScope(getActivity());
                s.main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // A dismissal by any route, such as a touch outside the focusable popup, also
                // clears the overlay so the screen is not left dimmed.
                AppScope s = new AppScope(getActivity());
                s.main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
        popupWindow.setBackgroundDrawable(new ColorDrawable());

        AppScope s = new AppScope(getActivity());
        // An alpha of 220 out of 255 darkens the main frame behind the popup; onDismiss resets it
        // to 0 on each dismissal.
        s.main().mainframe.getForeground().setAlpha(220);

        // Showing the popup is posted to the drawer layout's queue, so it runs on the UI thread
        // after that view's pending work.
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER, 0, 50);
            }
        });
    }

    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        // After a sync broadcast, the lines are reread for the current partnerInspectionID, which
        // the popup may have changed, and passed to the adapter.
        mRecordsList = db(getActivity()).selectRaw("inspection_id = "+ partnerInspectionID);
        expandableListAdapter.setData(mRecordsList);
    }
}
