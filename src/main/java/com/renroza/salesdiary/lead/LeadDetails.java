/*
 * Fills the lead detail screen from the local lead table and keeps it current. onCreateView reads
 * the arguments, binds the views and wires the edit button. LoadData then looks the lead up by
 * leadID, writes each field (or "NA") and rebuilds the visits strip through fetchVisits. leadRow
 * is shared state: each load replaces it, and the edit click and text read it afterwards. The Sync
 * menu button and a finished background sync both end in LoadData, so the screen shows the rows as
 * they stand after the upload and the single-lead download.
 */
package com.renroza.salesdiary.lead;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.leads.LeadsDB;
import com.renroza.salesdiary.visits.VisitsAdapter;
import com.renroza.salesdiary.visits.VisitsDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Detail screen of one lead, chosen by the "id" argument ("lead_type" is "sale" for sales leads),
 * on the lines of InfluencerDetails: the lead's details, its visits (check-in and scheduling
 * through VisitsAdapter as partner type "leads") and an edit button to LeadCreateStage1.
 */
public class LeadDetails extends BaseFragment {
    View mView;
    Bundle bundle;
    /**
     * Stays 0 until onCreateView reads the "id" argument; every lookup on this screen, for the
     * lead and for its visits, uses it.
     */
    int leadID = 0;
    /**
     * Keeps this initial value when the caller passes no "lead_type"; the edit click then falls
     * back to the type stored on the loaded row.
     */
    String lead_type = "";
    /**
     * Null before the first load and whenever the id has no local row, which is why the edit click
     * checks it before reading the type.
     */
    OEDataRow leadRow;
    TextView entityName, entityType, stage, contactName, mobile, emailID, potential, assignedTo, description;
    RecyclerView visitsRV;
    FloatingActionButton fabEntityEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.lead_entity_details, container, false);
        bundle = getArguments();
        leadID = bundle.getInt("id");
        // The key is optional; without it lead_type keeps its initial value.
        if (bundle.containsKey("lead_type")) {
            lead_type = bundle.getString("lead_type");
        }
        entityName = mView.findViewById(R.id.entityName);
        entityType = mView.findViewById(R.id.entityType);
        stage = mView.findViewById(R.id.stage);
        contactName = mView.findViewById(R.id.contactName);
        mobile = mView.findViewById(R.id.mobileNumber);
        emailID = mView.findViewById(R.id.emailID);
        potential = mView.findViewById(R.id.potential);
        assignedTo = mView.findViewById(R.id.assignedTo);
        description = mView.findViewById(R.id.description);
        visitsRV = mView.findViewById(R.id.visitsRV);
        fabEntityEdit = mView.findViewById(R.id.fabEntityEdit);

        // The edit form is opened in edit mode with the lead's id and type.
        fabEntityEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putInt("lead_id", leadID);
                // Either source marks a sales lead: the caller's argument, or the stored row's
                // type once loaded. So a screen opened without "lead_type" still passes "sale" on
                // to the form.
                if (lead_type.equalsIgnoreCase("sale") || (leadRow != null && "sale".equalsIgnoreCase(leadRow.getString("type")))) {
                    args.putString("lead_type", "sale");
                }
                // The form is opened without adding it to the back stack.
                scope.main().startChildFragment(new LeadCreateStage1(), args, false);
            }
        });
        // Runs before the view is returned, so every view bound above must already be set when
        // LoadData writes to it.
        LoadData();
        setHasOptionsMenu(true);
        // Called after setHasOptionsMenu; the Sync button is added to the menu fragment that
        // initMenuFragment prepares.
        SetAdditionalMenuButton();
        return mView;
    }

    private void SetAdditionalMenuButton() {
        initMenuFragment();
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                // The first callable is the background work and the second the follow-up. Pending
                // lead changes are uploaded before this lead is downloaded by id, then pending
                // visits go up. Afterwards LoadData redraws the screen from the updated tables.
                PerformAsyncTask(mContext, "Syncing Lead..", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        LeadsDB.performUpload(mContext);
                        LeadsDB.singleLeadDownload(mContext, leadID);
                        VisitsDB.PerformUpload(mContext);
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        LoadData();
                        return null;
                    }
                });
                // The menu closes as soon as the task is started; the sync itself goes on in the
                // task.
                closeMenuFragment();
            }
        });
    }

    private void LoadData() {
        try {
            // Read from the local table on every call, so edits saved by the form or rows written
            // by a sync show on the next load.
            leadRow = new LeadsDB(mContext).select(leadID);
            // An id with no local row: only the name view gets a message and the edit button is
            // hidden. The other views are left as they are and no visits are loaded.
            if (leadRow == null) {
                entityName.setText("Lead not available");
                fabEntityEdit.setVisibility(View.GONE);
                return;
            }
            entityName.setText(leadRow.getString("name"));
            // Any type other than "sale", including an empty one, shows as a plain lead.
            entityType.setText("sale".equalsIgnoreCase(leadRow.getString("type")) ? "Sales Lead" : "Lead");
            // For this many-to-one field an id of 0 or less counts as unset and shows "NA".
            // Otherwise the linked stage record is browsed and its name shown.
            stage.setText(leadRow.hasField("stage_id") && leadRow.getM2ORecord("stage_id").getID() > 0
                    ? leadRow.getM2ORecord("stage_id").browse().getString("name") : "NA");
            contactName.setText(text("contact_name"));
            mobile.setText(text("mobile"));
            emailID.setText(text("email_from"));
            potential.setText(text("planned_revenue"));
            description.setText(text("description"));
            // Same rule as the stage: an unset user shows "NA", otherwise the linked user's
            // user_name.
            assignedTo.setText(leadRow.hasField("user_id") && leadRow.getM2ORecord("user_id").getID() > 0
                    ? leadRow.getM2ORecord("user_id").browse().getString("user_name") : "NA");
            // Visits load last, after every lead field is written, so a failure in them leaves the
            // fields already shown.
            fetchVisits();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String text(String field) {
        // An empty field reads as "NA", the same placeholder the stage and assignee lines use.
        return leadRow.IsFieldEmpty(field) ? "NA" : leadRow.getString(field);
    }

    /**
     * Same list shape as InfluencerDetails: two blank rows (schedule and start cards), the lead's
     * visits newest first, then one blank row (view all).
     */
    private void fetchVisits() throws Exception {
        // Worked case: a lead with 3 visits gives 6 rows: 2 blank, the 3 visits, then 1 blank. A
        // lead with none still gives the adapter its 3 blank rows for the cards.
        List<OEDataRow> visitsList = new ArrayList<>();
        visitsList.add(new OEDataRow());
        visitsList.add(new OEDataRow());
        // Newest planned time first; visits with the same planned time are ordered by start time,
        // newest first.
        visitsList.addAll(new VisitsDB(mContext).selectRaw("lead_id = " + leadID, "order by planned_time desc, start_time desc"));
        visitsList.add(new OEDataRow());
        // Only the current user's visits to this lead that are in the started state; a non-empty
        // result tells the adapter a visit here is under way.
        List<OEDataRow> startedVisits = new VisitsDB(mContext).selectRaw("user_id = " + OEUser.current(mContext).getUserId() + " and lead_id = " + leadID + " and state = 'started'");

        // Both boolean arguments carry the same under-way flag, and "leads" is the partner type
        // passed for this screen.
        VisitsAdapter visitsAdapter = new VisitsAdapter(getActivity(), leadID, visitsList, startedVisits.size() > 0, "leads", null, null, startedVisits.size() > 0, "");
        visitsRV.setAdapter(visitsAdapter);
        visitsRV.setNestedScrollingEnabled(false);
        // A horizontal list, so the two leading blank rows and the trailing one sit at the ends of
        // the strip.
        visitsRV.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
    }

    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        super.raiseSyncFinish(context, intent);
        LoadData();
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // The lead table serves as this screen's database helper.
        return new LeadsDB(context);
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // This screen adds no drawer entries of its own.
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        return "Lead Details";
    }
}
