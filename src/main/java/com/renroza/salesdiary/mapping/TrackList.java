/*
 * Lists sales officer tracks from SalesOfficerTrackDB, optionally limited to one officer, and
 * opens a chosen track on a map. A track whose log points are already stored opens directly in
 * TrackmapView; otherwise the user is offered a fetch through FetchAndShowTrack, which downloads
 * the data in the background and opens the map only if log rows then exist. The Sync menu button,
 * and an officer with no stored tracks, run syncTracks, which performs a track sync and broadcasts
 * its result as a SYNC_FINISH intent limited to this app's package.
 */
package com.renroza.salesdiary.mapping;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseListFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackLogDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackService;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class TrackList extends BaseListFragment {
    public static final String TAG = "TrackList";
    private Bundle bundleargs;
    int beat_plan_id = 0;
    /**
     * Written by the background step of syncTracks and read by its completion step.
     */
    String result = "";
    private int salesmanid = 0;

    /**
     * Static and shared between the background and completion steps of FetchAndShowTrack; each
     * call resets it.
     */
    static List<OEDataRow> tracks = new ArrayList<>();

    @Override
    public String setFragmentTitle() {
        return "Track List";
    }

    /**
     * A track_id of 0 shows an alert without fetching; otherwise the map opens as a child fragment
     * with id and beat_plan_id only if the fetch stored log rows for that track.
     */
    public static void FetchAndShowTrack(final Context mContext, final int track_id, final int beat_plan_id){
        tracks = new ArrayList<>();
        if(track_id == 0){
            BaseFragment.ShowAlertDialog(mContext, "No Track Data", "Error in track record");
        }else{
            BaseFragment.PerformAsyncTask(mContext, "Fetching Track . . .", new Callable<String>() {
                @Override
                public String call() throws Exception {
                    //fetch track data
                    SalesOfficerTrackService.FetchTrackData(mContext, track_id, beat_plan_id);
                    //check fetched track data is available
                    tracks = new SalesOfficerTrackLogDB(mContext).selectRaw("track_id = " + track_id);
                    return null;
                }
            }, new Callable<String>() {
                @Override
                public String call() {
                    if(tracks.size() > 0){
                        //if available then show track data
                        Bundle b = new Bundle();
                        b.putInt("id", track_id);
                        b.putInt("beat_plan_id", beat_plan_id);
                        new AppScope(mContext).main().startChildFragment(new TrackmapView(), b, true);
                    }else{
                        //if not available then show error
                        BaseFragment.ShowAlertDialog(mContext, "No Track", "No data for track");
                    }
                    return null;
                }
            });
        }
    }

    public void SetAdditionalMenuButton(){
        // The menu fragment must be set up before buttons are added; the button closes it before
        // syncing.
        initMenuFragment();
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                closeMenuFragment();
                syncTracks();
            }
        });
    }

    public void syncTracks(){
        // Reset first, so if performTrackSync throws the broadcast carries an empty status.
        result = "";
        final Context context = getActivity();
        BaseFragment.PerformAsyncTask(getActivity(), "Syncing Track . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                result = SalesOfficerTrackService.performTrackSync(context);
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() {
                Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                // Setting the package limits delivery to receivers inside this app.
                intent.setPackage(context.getPackageName());
                intent.putExtra("status", result);
                context.sendBroadcast(intent);
                return null;
            }
        });
    }

    @Override
    public Boolean isMainModule() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bundleargs = getArguments();
        try{
            // A salesmanid of 0 means the list is not filtered by officer.
            if(bundleargs != null && bundleargs.containsKey("salesman_id")){
                salesmanid = bundleargs.getInt("salesman_id");
            }else{
                salesmanid = 0;
            }
        }catch (Exception e){
            e.printStackTrace();
            salesmanid = 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRecordsList = null;
        if(salesmanid != 0){
            // The filter is added before super.onCreateView builds the list.
            addFilter("salesofficer_id", salesmanid);
            try{
                List<OEDataRow> tracks = new SalesOfficerTrackDB(mContext).select(" salesofficer_id = ?", new String[]{"" + salesmanid});
                // An officer with no stored tracks triggers a sync straight away.
                if (tracks.size() == 0) {
                    syncTracks();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        _AllowSearch = true;
        AllowQuickSearch(true, "Search name", "name");
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        SetAdditionalMenuButton();
        return view;
    }

    @Override
    public LinearLayout CreateListItemView(Context context, OEDataRow rec,
                                           View parentview) throws Exception {
        LinearLayout view = super.CreateListItemView(context, rec, parentview);
        String name = "";
        try{
            name = rec.getM2ORecordValue("salesofficer_id", "user_name");
        }catch (Exception e){
            e.printStackTrace();
            name = "Not Set";
        }
        RenderNameField(view, name);
        String details = "";
        details = details + OEDate.getDisplayDateTime(OEDate.convertToLocalDateTime(rec.getString("start_date")));
        // Gives "Start : <start>" alone, or with " - Last Active: <end>" appended when end_date is
        // neither empty nor the literal "null".
        details = "Start : " + details + (
                rec.getString("end_date").equalsIgnoreCase("") == false &&
                        rec.getString("end_date").equalsIgnoreCase("null") == false ?
                        " - Last Active: " + OEDate.getDisplayDateTime(OEDate.convertToLocalDateTime(rec.getString("end_date"))) : "");
        RenderDetailsField(view, details);

        String description = "Device : ";
        try{
            description += rec.getM2ORecord("device_id").browse().getString("model_name") +
                    " - ";
        }catch (Exception e){
            description += "N/A - ";
        }
        // Starts with a newline so distances sit on their own line; metres are divided by 1000 and
        // rounded to two places, e.g. 12340 becomes 12.34KM.
        String distance = "\n";
        if(rec.hasField("config_json") && rec.getJSON("config_json").has("distance_travelled")){
            distance += "Distance Travelled : " + MathHelper.round(rec.getJSON("config_json").getDouble("distance_travelled")/1000, 2) + "KM ";
        }
        if(rec.hasField("distance") && rec.getInt("distance") > 0){
            distance += "Distance : " + MathHelper.round(rec.getDouble("distance")/1000, 2) + "KM ";
        }
        // Shows the beat plan name, or "No Beat" when none is linked.
        description += "Beat : " + rec.getM2ORecordValueName("beat_plan_id", "No Beat") + distance;
        RenderDescriptionField(view, description);

        ShowContextImages(false, view);
        ShowMainImage(false, view);
        return view;
    }

    @Override
    public void OnChildItemClickedEvent(OEDataRow rec) throws Exception {
        // Stored log rows decide the path: present opens the map with only the id, absent asks the
        // user and then calls FetchAndShowTrack.
        final List<OEDataRow> tracks = new SalesOfficerTrackLogDB(getActivity()).selectRaw("track_id = " + rec.getInt("id"));
        if(tracks.size() > 0){
            final TrackmapView dialog = new TrackmapView();
            Bundle arg = new Bundle();
            arg.putInt("id", rec.getInt("id"));
            dialog.setArguments(arg);
            scope.main().startFragment(dialog, true);
        }else{
            final int track_id = rec.getInt("id");
            // Reset on each click and left at 0 when the track has no beat plan.
            beat_plan_id = 0;
            try{
                beat_plan_id = rec.getM2ORecord("beat_plan_id").getID();
            }catch (Exception e){
                e.printStackTrace();
            }
            BaseFragment.ShowCancellableAlertDialog(getActivity(), "No Track Data", "Do you wish to sync this data?", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Reads the beat_plan_id field as it stands when the dialog button is pressed.
                    FetchAndShowTrack(getActivity(), track_id, beat_plan_id);
                }
            });
        }
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new SalesOfficerTrackDB(context);
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

}
