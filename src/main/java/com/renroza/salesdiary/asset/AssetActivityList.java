/*
 * Shows the activities of one partner asset. loadData looks up the asset from the fragment
 * arguments and queries AssetActivityDB for rows with its id, sorted newest first. It fills the
 * activities field that ActivityAdapter reads, and it runs when the view is created and again
 * after every finished sync. Each row's photo is read from a file, or fetched in the background
 * once and written back to that row.
 */
package com.renroza.salesdiary.asset;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.util.FileHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Activities recorded on one partner asset ("partner_asset_mid" argument), newest first: date,
 * condition, comments and the photo taken.
 */
public class AssetActivityList extends BaseFragment {

    View mView;
    TextView partnerAssetName, noActivity;
    ListView activityListView;
    /**
     * Starts as an empty list so the adapter reports a size before loadData runs. loadData swaps
     * in a new list object; the adapter reads this field on each call, so it sees the swap.
     */
    List<OEDataRow> activities = new ArrayList<>();
    ActivityAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.asset_activity_list, container, false);
        partnerAssetName = mView.findViewById(R.id.partnerAssetName);
        noActivity = mView.findViewById(R.id.noActivity);
        activityListView = mView.findViewById(R.id.activityListView);
        adapter = new ActivityAdapter();
        activityListView.setAdapter(adapter);
        loadData();
        return mView;
    }

    /**
     * activities is reset first, so any exception during the lookups leaves it empty. The catch
     * then refreshes the list and shows a toast.
     */
    private void loadData() {
        try {
            activities = new ArrayList<>();
            // The arguments must carry "partner_asset_mid". A null result means no such asset, and
            // the list stays empty.
            OEDataRow partnerAsset = new PartnerAssetDB(mContext).select(getArguments().getString("partner_asset_mid"));
            if (partnerAsset != null) {
                partnerAssetName.setText(partnerAsset.getString("name"));
                // The id is joined into the where text as a number; for example, id 42 gives
                // "partner_asset_id = 42". The second argument carries the sort by activity_date,
                // latest first.
                activities = new AssetActivityDB(mContext).selectRaw("partner_asset_id = " + partnerAsset.getInt("id"), " ORDER BY activity_date desc");
            }
        } catch (Exception e) {
            e.printStackTrace();
            noActivity.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
            Toast.makeText(mContext, "Could not load asset activities", Toast.LENGTH_SHORT).show();
            return;
        }
        // The empty-state text shows only when no rows came back.
        noActivity.setVisibility(activities.size() > 0 ? View.GONE : View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    class ActivityAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return activities.size();
        }

        @Override
        public Object getItem(int position) {
            return activities.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; nothing here looks rows up by id.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            view = LayoutInflater.from(mContext).inflate(R.layout.asset_activity_list_item, parent, false);
            OEDataRow row = activities.get(position);
            ((TextView) view.findViewById(R.id.activityDate)).setText(row.IsFieldEmpty("activity_date") ? "" : OEDate.getDisplayDateTime(row.getString("activity_date")));
            String condition = "";
            try {
                // A condition_id of 0 or less means no condition. Otherwise the name comes from
                // browsing the linked record, and a failed lookup leaves the text empty.
                if (row.getInt("condition_id") > 0) {
                    condition = row.getM2ORecord("condition_id").browse().getString("name");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            ((TextView) view.findViewById(R.id.condition)).setText(condition);
            ((TextView) view.findViewById(R.id.comments)).setText(row.IsFieldEmpty("comments") ? "" : row.getString("comments"));
            displayImage((ImageView) view.findViewById(R.id.activityImage), row);
            return view;
        }
    }

    /**
     * The photo from local_path, else downloaded once from store_fname and kept in local_path.
     */
    private void displayImage(ImageView image, final OEDataRow row) {
        // The placeholder stays when local_path names a file that does not exist, or when the row
        // has neither path.
        image.setImageResource(R.drawable.ic_upload_photo);
        // When local_path is set but its file is missing, no download is tried, because the
        // else-if branch runs only when local_path is empty.
        if (!row.IsFieldEmpty("local_path")) {
            File file = new File(mContext.getExternalFilesDir("salesdiary") + "/" + row.getString("local_path"));
            if (file.exists()) {
                image.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
            }
        } else if (!row.IsFieldEmpty("store_fname")) {
            PerformBackGroundTask(mContext, "Fetching Image", new Callable<String>() {
                @Override
                public String call() throws Exception {
                    AssetActivityDB db = new AssetActivityDB(mContext);
                    // Downloads the store_fname file as a png and takes back the path it was saved
                    // to.
                    String path = FileHelper.downloadFile(mContext, db, row.getString("store_fname"), "png");
                    OEValues values = new OEValues();
                    values.put("local_path", path);
                    // The row is written with SYNCED status, so saving the local path keeps it in
                    // the synced state.
                    db.update(values, row.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                    // The in-memory row is updated too. The next getView then finds local_path and
                    // reads the file instead of downloading again.
                    row.put("local_path", path);
                    return null;
                }
            }, new Callable<String>() {
                @Override
                public String call() throws Exception {
                    // The list is redrawn only when a path was stored; otherwise the placeholder
                    // remains.
                    if (!row.IsFieldEmpty("local_path")) {
                        adapter.notifyDataSetChanged();
                    }
                    return null;
                }
            });
        }
    }

    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        // A sync may bring new or changed activities, so the list is queried again.
        super.raiseSyncFinish(context, intent);
        loadData();
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        return "Asset Activities";
    }
}
