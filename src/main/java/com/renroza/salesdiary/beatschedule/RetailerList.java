/*
 * Builds the All tab: an empty RetailerAdapter in all mode whose rows, filled later through the
 * static fields, can be dragged up or down. Each drag step swaps rows in the adapter's
 * retailer_list and raises a single SAVE snackbar. SAVE copies the list, writes it on a background
 * task as the beat plan's sequence, then has the parent NewBeatScheduleRetailersList refresh.
 * Saving is refused while the RetailerSequenceOrder preference is not ascending, and btnReverse
 * hands reversal to the parent.
 */
package com.renroza.salesdiary.beatschedule;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * All tab of the beat retailer list: every outlet of the beat in sequence. Rows can be dragged to
 * a new place and the new sequence saved to the beat plan; btnReverse flips the sequence order.
 */
public class RetailerList extends BaseFragment {
    View viewmain;
    /**
     * Static, so NewBeatScheduleRetailersList fills the views of the most recently created instance.
     */
    static LinearLayout layoutNoRetialer, layoutLoader;
    static RetailerAdapter mRetailerAdapter;
    static TextView tvNoRetailer;
    static RecyclerView rvRetailer;
    /**
     * The drag card and the reverse button are bound here and shared statically, like the list
     * views.
     */
    static RelativeLayout reldragCard;
    static Button btnReverse;
    Bundle bundle;
    int beatplanid = 0, territory_id = 0, beatscheduleid = 0;
    /**
     * Holds the current save prompt, so repeated drag steps reuse one snackbar instead of stacking
     * new ones.
     */
    Snackbar snackbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        viewmain = inflater.inflate(R.layout.fragment_retailerlist, container, false);
        bundle = getArguments();
        if (bundle != null) {
            beatscheduleid = bundle.getInt("beat_schedule_id");
            beatplanid = bundle.getInt("beat_plan_id");
            territory_id = bundle.getInt("territory_id");
        }

        rvRetailer = (RecyclerView) viewmain.findViewById(R.id.rvRetailer);
        layoutNoRetialer = (LinearLayout) viewmain.findViewById(R.id.layoutNoRetialer);
        layoutLoader = (LinearLayout) viewmain.findViewById(R.id.layoutLoader);
        tvNoRetailer = (TextView) viewmain.findViewById(R.id.tvNoRetailer);
        reldragCard = (RelativeLayout) viewmain.findViewById(R.id.reldragCard);
        btnReverse = (Button) viewmain.findViewById(R.id.btnReverse);
        tvNoRetailer.setText("No outlets in this beat");

        // Starts empty; LoadBeatRetailersOnUiThread fills it through the static adapter.
        mRetailerAdapter = new RetailerAdapter(getActivity(), new ArrayList<OEDataRow>(), beatplanid, beatscheduleid, territory_id, "all");
        rvRetailer.setAdapter(mRetailerAdapter);
        rvRetailer.setHasFixedSize(true);
        rvRetailer.setNestedScrollingEnabled(true);
        rvRetailer.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Up and down only, no swipe. A move from 1 to 4 swaps (1,2), (2,3), (3,4).
        ItemTouchHelper.SimpleCallback dragCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // These are the adapter positions at the moment of this step; onMove runs once for
                // each row the dragged row passes.
                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();
                if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; i++) {
                        Collections.swap(mRetailerAdapter.retailer_list, i, i + 1);
                    }
                } else {
                    // Moving up swaps one step at a time: a move from 3 to 0 swaps (3,2), (2,1),
                    // (1,0), so the row reaches the top and rows 0 to 2 each shift down one.
                    for (int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(mRetailerAdapter.retailer_list, i, i - 1);
                    }
                }
                // The notify must match the list change, or the rows RecyclerView shows fall out
                // of step with retailer_list.
                mRetailerAdapter.notifyItemMoved(fromPosition, toPosition);
                // This runs on every step of a drag; the snackbar guard keeps it to one prompt.
                onSequenceChanged(getActivity());
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }
        };
        // Attaching the helper makes a long press start a drag on the list's rows.
        new ItemTouchHelper(dragCallback).attachToRecyclerView(rvRetailer);

        btnReverse.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                ((NewBeatScheduleRetailersList) getParentFragment()).ToggleRetailerSequence();
            }
        });
        return viewmain;
    }

    /**
     * Only the SAVE action of the snackbar writes the sequence; dismissing it keeps the new order
     * on screen only.
     */
    private void onSequenceChanged(final Context context) {
        // A prompt already on screen covers this change too, because SAVE reads the list as it is
        // when tapped.
        if (snackbar != null && snackbar.isShown()) {
            return;
        }
        // LENGTH_INDEFINITE keeps the prompt up until SAVE is tapped or it is dismissed.
        snackbar = Snackbar.make(viewmain, "Save new sequence?", Snackbar.LENGTH_INDEFINITE)
                .setActionTextColor(Color.RED)
                .setAction("SAVE", new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        saveSequence(context);
                        // The prompt is dismissed after the save starts, so the next drag raises a
                        // fresh one.
                        snackbar.dismiss();
                    }
                });
        if (!snackbar.isShown()) {
            snackbar.show();
        }
    }

    /**
     * Refused while the list is shown reversed, as the sequence would be saved back to front.
     */
    private void saveSequence(final Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // An unset preference defaults to ASC and counts as in order; any value without ASC counts
        // as reversed.
        if (!settings.getString("RetailerSequenceOrder", " ASC ").contains("ASC")) {
            ShowAlertDialog(context, "Cannot Save Sequence", "Cannot save sequence if list is reversed");
            return;
        }
        // The list is copied, so drags made while the background save runs don't change the list
        // being written.
        final List<OEDataRow> newSequence = new ArrayList<>(mRetailerAdapter.retailer_list);
        // The parent is looked up now, on the click, and reused when the task completes.
        final NewBeatScheduleRetailersList parent = (NewBeatScheduleRetailersList) getParentFragment();
        BaseFragment.PerformAsyncTask(context, "Updating Sequence", new Callable<String>() {
            @Override
            public String call() throws Exception {
                // Writes the order of newSequence as the retailer sequence of this beat plan.
                new BeatPlanRetailerDB(context).PerformBeatRetailerSequencing(context, beatplanid, newSequence);
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                // Reloads the page through the parent after the sequencing call.
                parent.RefreshPage(context);
                return null;
            }
        });
    }

    @Override
    protected String setFragmentTitle() {
        return "";
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }
}
