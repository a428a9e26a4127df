/*
 * Screen listing a retailer's shelf photos grouped by day, with a menu action that syncs that
 * retailer's photos and redraws the list. onCreateView reads the partner and beat context from the
 * arguments, sets the title to the retailer's name and calls loadShelf. loadShelf queries one row
 * per day and hands the rows plus the beat context to ShelfDisplayAdapter. The Sync button starts
 * Shelfanalysislazyload, whose background step runs ShelfAnalysisService.PerformSyncForPartner and
 * then fetchImageLazyLoad. On success, loadShelf runs again.
 */
package com.renroza.salesdiary.shelfanalysis;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.sync.ODomain;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.List;

public class ShelfAnalysisViewFragment extends BaseFragment {

    View viewmain;
    RecyclerView rvShelfDates;
    LinearLayoutManager mShelfLayoutManager;
    ShelfDisplayAdapter mShelfDisplayAdapter;
    Context context;
    Bundle bundle;
    int partner_id = 0;
    int activity_id = 0;
    int beatplanid=0;
    int beatscheduleid;
    int territory_id;
    private String calling_from;
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new ShelfAnalysisDB(context);
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        return "Shelf Analysis";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewmain = inflater.inflate(R.layout.fragment_shelf_analysis_view, container, false);
        rvShelfDates = (RecyclerView) viewmain.findViewById(R.id.rvShelfDates);
        context = getActivity();
        bundle = getArguments();
        // getArguments() must be non-null here; a missing partner_id leaves partner_id at 0, so
        // the list query then looks for rows with partner 0.
        if (bundle.containsKey("partner_id")) {
            partner_id = bundle.getInt("partner_id");
        }

        if (bundle.containsKey("beat_schedule_id")) {
            beatscheduleid = bundle.getInt("beat_schedule_id");
        }
        else
        {
            beatscheduleid = 0;
        }

        if (bundle.containsKey("beat_plan_id")) {
            beatplanid = bundle.getInt("beat_plan_id");
        }
        else
        {
            beatplanid = 0;
        }
        if (bundle.containsKey("territory_id")) {
            territory_id = bundle.getInt("territory_id");
        }
        else
        {
            territory_id = 0;
        }
        if (bundle.containsKey("calling_from")) {
            calling_from = bundle.getString("calling_from");
        }
        else
        {
            calling_from = "";
        }

        try{
            // A failed retailer lookup is only printed; the title stays as it was and the list
            // still loads.
            OEDataRow retailer_rc = new RetailerDB(context).select(partner_id);
            scope.main().setTitle(retailer_rc.getString("name"));

        } catch (Exception ex){
            ex.printStackTrace();
        }

        loadShelf();
        return viewmain;
    }

    private void loadShelf() {
        try {
            List<OEDataRow> data_list = new ArrayList<>();
            // Grouping by the day part of create_date yields one row per day, newest first; when a
            // day has several photos, activity_id comes from one of that day's rows as SQLite
            // picks it. Example: three photos taken on two days produce two rows.
            String query = "select distinct strftime('%Y-%m-%d',create_date) as create_date, activity_id from res_partner_gallery where partner_id = "+ partner_id +"  group by strftime('%Y-%m-%d',create_date) order by strftime('%Y-%m-%d',create_date) desc";
            ShelfAnalysisDB shelfAnalysisDB = new ShelfAnalysisDB(context);
            // The cursor is read by column index: 0 is the day string, 1 the activity id.
            Cursor data_cursor = shelfAnalysisDB.RawQuery(query);
            if (data_cursor.moveToFirst()) {
                do {
                    OEDataRow data_record = new OEDataRow();
                    data_record.put("create_date", data_cursor.getString(0));
                    data_record.put("activity_id", data_cursor.getInt(1));
                    data_list.add(data_record);
                }
                while (data_cursor.moveToNext());
            }
            data_cursor.close();

            // A new adapter is built on every call, which is how the reload after a sync replaces
            // the list.
            mShelfDisplayAdapter = new ShelfDisplayAdapter(getActivity(), data_list, partner_id,activity_id,beatplanid,beatscheduleid,territory_id,calling_from);
            rvShelfDates.setAdapter(mShelfDisplayAdapter);
            rvShelfDates.setHasFixedSize(true);
            rvShelfDates.setNestedScrollingEnabled(false);
            mShelfLayoutManager = new LinearLayoutManager(getActivity());
            rvShelfDates.setLayoutManager(mShelfLayoutManager);


            // The Sync menu entry appears only when the arguments name a partner, matching the
            // partner check in fetchImageLazyLoad.
            if(bundle.containsKey("partner_id")) {
                SetAdditionalMenuButton();
                this.setHasOptionsMenu(true);
            }
        } catch (Exception ex) {aLog.error(ex.getMessage());}
    }

    private void SetAdditionalMenuButton()
    {
        initMenuFragment();
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    ShelfAnalysisSync();
                    closeMenuFragment();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    private void ShelfAnalysisSync() {
        Shelfanalysislazyload loadphotos = new Shelfanalysislazyload(getActivity());
        loadphotos.execute();

    }

    /**
     * Does nothing without partner_id; errors from the lazy load are printed and not rethrown, so
     * they never turn the sync result into a failure.
     */
    public void fetchImageLazyLoad() throws Exception {

        if (bundle.containsKey("partner_id"))
        {
            ODomain domain = new ODomain();
            domain.add("partner_id","=",partner_id);
            OEHelper oe = new ShelfAnalysisDB(getActivity().getApplicationContext()).getOEInstance();
            try {
                oe.LazyLoadFromServer(domain, null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Runs the partner sync off the UI thread behind a cancelable progress dialog and reports the
     * outcome in a toast.
     */
    class Shelfanalysislazyload extends AsyncTask<String, String, Boolean> {
        OEDataRow data;
        private Context mContext;
        ProgressDialog pd;

        public Shelfanalysislazyload(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(mContext);
            pd.setTitle("Loading Details");
            pd.setMessage("Syncing with server . . .");
            pd.setCancelable(true);
            pd.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean executed=false;
            try {
                // A false result from PerformSyncForPartner or an exception thrown here turns
                // the outcome into Failed.
                executed = ShelfAnalysisService.PerformSyncForPartner(getActivity(),partner_id);
                fetchImageLazyLoad();
                }
             catch (Exception e) {
                e.printStackTrace();
                executed=false;
            }


            return executed;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {

            // The list reloads only on success; the dialog is cancelled on both paths.
            if (aBoolean) {
                loadShelf();
            }
            pd.cancel();
            String logMsg = (aBoolean) ? "Completed" : "Failed";
            final Toast toast = Toast.makeText(mContext, "Shelf Analysis Sync " + logMsg, Toast.LENGTH_LONG);
            toast.show();
            super.onPostExecute(aBoolean);
        }
    }

}
