/*
 * Shows issue report rows as a list and lets the user sync, open and inspect them. onCreate fixes
 * the private thumbnail directory. onCreateView loads rows through db(...).select() into
 * mRecordsList and adds a Sync Issues menu button. CreateListItemView turns each row into a view
 * whose thumbnail, texts and background colour come from that row's fields. The sync button runs
 * upload and then download, and broadcasts a finish intent only if both succeed; tapping a row
 * opens its details by id, and long-pressing shows its stored error text.
 */
package com.renroza.salesdiary.IssueReport;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseListFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.utils.DrawerItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class IssueReportList extends BaseListFragment {

    public static final String TAG = IssueReportList.class.getSimpleName();
    public static final BaseLogger aLog = BaseLogger.getLogger(IssueReportList.class);
    /**
     * Absolute path of the app's private Thumbnails directory with a trailing slash, so a stored
     * file name can be appended directly: thumbnail_file_name 'x.jpg' gives '<dir>/x.jpg'.
     */
    public String thumbnail_path = null;
    Bundle bundle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for OnChildItemClickedEvent, which reaches the main activity through scope.main().
        scope = new AppScope(getActivity());
        bundle = getArguments();

        // Set only while still null; getDir creates the directory if it does not exist yet.
        if (thumbnail_path == null) {
            thumbnail_path = (getActivity().getDir("Thumbnails", Context.MODE_PRIVATE).getPath() + "/");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            // Rows are loaded before the superclass builds the view. If the query throws, a toast
            // is shown and mRecordsList keeps its previous value.
            mRecordsList = db(getActivity()).select();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Failed to Fetch Issue Report Data", Toast.LENGTH_SHORT).show();
        }

        View view = super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        SetAditionalMenuButton();

        return view;
    }


    /**
     * Adds one 'Sync Issues' entry to the menu that initMenuFragment prepares.
     */
    private void SetAditionalMenuButton() {
        initMenuFragment();
        AddMenuButton("Sync Issues", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                // Upload runs before download inside the task. If either step throws, the error is
                // logged and the task returns without the SYNC_FINISH broadcast, so that broadcast
                // means both steps finished.
                BaseFragment.PerformAsyncTask(getActivity(), "Syncing Issues", new Callable<String>() {
                    @Override
                    public String call() {
                        try {
                            IssueReportDB.performIssuesUpload(getActivity());
                            IssueReportDB.performIssuesDownload(getActivity());
                        } catch (Exception e) {
                            aLog.error(e);
                            return null;
                        }
                        Intent syncfinishintent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                        syncfinishintent.putExtra("status", "Issues Sync Complete");
                        getActivity().sendBroadcast(syncfinishintent);
                        return null;
                    }
                });
                // The menu closes as soon as the task is handed off, not when syncing ends.
                closeMenuFragment();
            }
        });
    }

    @Override
    public LinearLayout CreateListItemView(Context context, OEDataRow row, View parentrowView) {
        // A recycled row view is reused as it is; only a null one is inflated, with no parent.
        if (parentrowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            parentrowView = inflater.inflate(R.layout.listitem_custom, null);
        }

        AppCompatImageView thumbnail = parentrowView.findViewById(R.id.listitem_circularimage_selector_custom);
        // The type is lowercased before comparing, so 'None' or 'DOCUMENT' also get the
        // placeholder. Other types show the thumbnail file only if it exists on disk.
        if (row.getString("attachment_type").toLowerCase().equals("none") ||
                row.getString("attachment_type").toLowerCase().equals("document")) {
            thumbnail.setImageResource(R.drawable.noimage);
        } else {
            File imgFile = new File(thumbnail_path + row.getString("thumbnail_file_name"));
            if (imgFile.exists()) {
                thumbnail.setImageURI(Uri.parse(imgFile.toString()));
            } else {
                thumbnail.setImageResource(R.drawable.noimage);
            }
        }

        RenderIssueTitleField(parentrowView, row.getString("title"));
        RenderIssueDescriptionField(parentrowView, row.getString("description"));
        RenderIssueDetailsField(parentrowView, row.getString("attachment_type"));

        // An empty state is shown as NEW; any other value is shown upper-cased, so 'open' becomes
        // 'OPEN'.
        if (row.getString("state").equals("") || row.get("state") == null) {
            RenderIssueState(parentrowView, "NEW");
        } else
            RenderIssueState(parentrowView, row.getString("state").toUpperCase());

        LinearLayout tagsLayout = parentrowView.findViewById(R.id.listitem_bottomtagslayout_custom);
        tagsLayout.setVisibility(View.VISIBLE);

        LinearLayout listview_item = parentrowView.findViewById(R.id.lv_custom_parent_container);

        // Colours are checked in order. An error_status containing 'error' gives orange even for
        // an unsynced row. Otherwise an unsynced row is light green when its id is negative and
        // yellow when it is not, and a synced row is white.
        if (row.getString("error_status").contains("error")) {
            listview_item.setBackgroundColor(getResources().getColor(R.color.android_orange_dark));
        } else if (row.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
            if (row.getInt("id") < 0) {
                listview_item.setBackgroundColor(getResources().getColor(R.color.android_green_light));
            } else {
                listview_item.setBackgroundColor(getResources().getColor(R.color.android_yellow));
            }
        } else {
            listview_item.setBackgroundColor(getResources().getColor(R.color.white));
        }

        // The cast requires the root of listitem_custom to be a LinearLayout.
        return (LinearLayout) parentrowView;
    }

    @Override
    protected String setFragmentTitle() {
        return "Issues";
    }

    @Override
    public void OnChildItemClickedEvent(OEDataRow row) {
        // Opens IssueReportDetails for the tapped row's id.
        scope.main().startDetailFragment(new IssueReportDetails(), row.getInt("id"));
    }

    @Override
    public void OnChildItemLongClickedEvent(OEDataRow row) {
        // An empty error_status shows 'No Error!'; any other value is shown as stored.
        if (row.getString("error_status").equals("")) {
            BaseFragment.ShowAlertDialog(getContext(), "Error Message", "No Error!");
        } else
            BaseFragment.ShowAlertDialog(getContext(), "Error Message", row.getString("error_status"));
    }

    @Override
    public Boolean isMainModule() {
        return true;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        List<DrawerItem> menu = new ArrayList<>();
        // Each call builds a fresh fragment instance for the single Issues drawer entry.
        IssueReportList fragment = new IssueReportList();
        menu.add(new DrawerItem(TAG, "Issues", 0, fragment));
        return menu;
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new IssueReportDB(context);
    }
}
