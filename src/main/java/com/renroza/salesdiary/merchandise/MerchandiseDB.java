/*
 * Stores retailer merchandise visits and moves them to and from the server together with their
 * competitor figures and shelf analysis rows. syncRetailerData first downloads partner planogram
 * links, then pulls the retailers' recent visits, and uses the visit IDs the pull reports to fetch
 * the matching competitor and shelf rows. performUpload pushes visits before their dependents, so
 * rows still pointing at a local negative ID can be rewritten to the server ID. LazyLoad fetches
 * one image field of a shelf analysis row on demand and shows it in an ImageView behind a progress
 * dialog.
 */
package com.renroza.salesdiary.merchandise;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.shelfanalysis.ShelfAnalysisDB;
import com.renroza.salesdiary.util.Base64Helper;

import in.renroza.base.callbacks.BaseSyncCompleteCallBack;
import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MerchandiseDB extends OEDatabase {

    public MerchandiseDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("period_id", "Period ID", BaseFields.manyToOne(new JcPeriodDB(mContext))));
        mColumns.add(new OEColumn("activity_id", "Sequence", BaseFields.manyToOne(new BeatOrdersDB(mContext)), 1024));
        mColumns.add(new OEColumn("planogram_id", "Sequence", BaseFields.manyToOne(new PlanogramDB(mContext))));
        // MerchandiseMasterDB's upload rewrites this column from a local negative ID to the
        // server's ID.
        mColumns.add(new OEColumn("master_id", "Master", BaseFields.manyToOne(new MerchandiseMasterDB(mContext))));
        mColumns.add(new OEColumn("partner_id", "Retailer ID", BaseFields.manyToOne(new RetailerDB(mContext))));
        mColumns.add(new OEColumn("salesman_id", "Salesman ID", BaseFields.manyToOne(new ResUsersDB(mContext))));
        mColumns.add(new OEColumn("adherence", "Sequence", BaseFields.bool()));
        mColumns.add(new OEColumn("reason_id", "Retailer ID", BaseFields.manyToOne(new MerchandiseReasonsDB(mContext)), 1024));
        mColumns.add(new OEColumn("comments", "Sequence", BaseFields.text()));
        mColumns.add(new OEColumn("action_time", "Sequence", BaseFields.datetime()));
        mColumns.add(new OEColumn("active", "Sequence", BaseFields.bool()));
        mColumns.add(new OEColumn("config_json", "Config JSON", BaseFields.json()));
        return mColumns;
    }

    @Override
    public String getModelName() {
        return "retail.merchandises";
    }

    @Override
    public String getTableName() {
        return "retail_merchandise";
    }

    /**
     * ids are retailer IDs; they filter both the planogram link download and the visit pull.
     */
    public static void syncRetailerData(final Context context, List<Object> ids) throws Exception {
        PartnerPlanogramRelDB.PerformDownload(context, ids);
        // Filled by the pull callback with the server IDs of the visits received; the competitor
        // and shelf pulls below filter on whatever it holds when they run.
        final List synced_ids = new ArrayList();
        ODomain domain = new ODomain();
        domain.add("partner_id", "in", ids);
        // Only visits whose action_time is later than 30 days before now are pulled.
        domain.add("action_time", ">", OEDate.getDateBefore(30));
        new MerchandiseDB(context).getOEInstance().PullFromServer(domain, true, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult syncData) throws Exception {
                try {
                    JSONArray sync_recs = syncData.getSyncRecordsJSONArray();
                    if (sync_recs.length() > 0) {
                        for (int j = 0; j < sync_recs.length(); j++) {
                            // Each synced record's id is collected; a failure while reading the
                            // batch is printed and the callback still returns true.
                            JSONObject content = (JSONObject) syncData.getSyncRecordsJSONArray().get(j);
                            synced_ids.add(content.get("id"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        ODomain compe_domain = new ODomain();
        compe_domain.add("merchandise_id", "in", synced_ids);
        new CompetitorMerchandiseDB(context).getOEInstance().PullFromServer(compe_domain, true);

        ODomain shelf_domain = new ODomain();
        shelf_domain.add("rel_id", "in", synced_ids);
        // Shelf analysis rows point at their owner through rel_model and rel_id, so both are
        // matched.
        shelf_domain.add("rel_model", "=", "retail_merchandise");
        new ShelfAnalysisDB(context).getOEInstance().PullFromServer(shelf_domain, true);
    }

    /**
     * Visits are pushed first, and competitor and shelf rows are selected only after that push
     * returns, so they carry any references its callback has rewritten by then.
     */
    public static void performUpload(final Context context) throws Exception {

        MerchandiseDB merchandiseDB = new MerchandiseDB(context);
        JSONObject merchandise_data = merchandiseDB.SelectForUpload();
        if (merchandise_data != null && merchandise_data.length() > 0) {
            merchandiseDB.getOEInstance().PushToServer(merchandise_data, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult syncData) throws Exception {
                    JSONArray sync_recs = syncData.getSyncRecordsJSONArray();
                    for (int i = 0; i < sync_recs.length(); i++) {
                        JSONObject data = sync_recs.getJSONObject(i);
                        String new_id = data.getString("new_id");
                        // A record is remapped only when new_id does not contain "error" and
                        // old_id is negative, which marks a row created on the device. Example:
                        // old_id -4 with new_id 112 moves competitor and shelf rows that still
                        // reference -4 to 112.
                        if (!new_id.contains("error") && data.getInt("old_id") < 0) {
                            UpdateMerchandiseDependencies(context, data.getInt("old_id"), data.getInt("new_id"));
                        }
                    }
                    return true;
                }
            });
        }
        CompetitorMerchandiseDB competitorMerchandiseDB = new CompetitorMerchandiseDB(context);
        JSONObject competitor_data = competitorMerchandiseDB.SelectForUpload();
        if (competitor_data != null && competitor_data.length() > 0)
            competitorMerchandiseDB.getOEInstance().PushToServer(competitor_data);

        ShelfAnalysisDB shelfAnalysisDB = new ShelfAnalysisDB(context);
        shelfAnalysisDB.getOEInstance().PushToServer(shelfAnalysisDB.SelectForUpload());
    }

    /**
     * Rewrites references in dependent rows from old_id to new_id and flags the changed rows
     * UN_SYNCED; equal IDs change nothing.
     */
    private static void UpdateMerchandiseDependencies(Context context, int old_id, int new_id) throws Exception {
        if (old_id != new_id) {
            OEValues values = new OEValues();
            values.put("merchandise_id", new_id);
            new CompetitorMerchandiseDB(context).update(values, "merchandise_id = ?", new String[]{old_id + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);
            values = new OEValues();
            values.put("rel_id", new_id);
            // Only shelf rows whose rel_model is retail_merchandise are rewritten, since rel_id
            // alone may refer to another model's row.
            new ShelfAnalysisDB(context).update(values, "rel_model = 'retail_merchandise' and rel_id = ?", new String[]{old_id + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);
        }
    }

    /**
     * Construct with the target ImageView, an optional holder layout to hide on failure, the
     * layout params to resize, the shelf analysis row and the field name, then execute; the dialog
     * opens in onPreExecute and is cancelled in onPostExecute.
     */
    public static class LazyLoad extends AsyncTask<String, String, Boolean> {

        ImageView iv;
        /**
         * Written by the sync callback during doInBackground and returned from it; stays false
         * when the lazy load throws or delivers no records.
         */
        boolean result = false;
        String field;
        LinearLayout.LayoutParams Params;
        private Context mContext;
        private LinearLayout holder;
        private OEDataRow shelfdata;
        BaseSyncCompleteCallBack callback;
        ProgressDialog pd;
        /**
         * The reloaded shelf row, set by the callback and read in onPostExecute only when result
         * is true.
         */
        OEDataRow data;

        public LazyLoad(final Context context, ImageView iv, LinearLayout holder, LinearLayout.LayoutParams params, OEDataRow row, String field) {
            this.field = field;
            this.iv = iv;
            this.Params = params;
            mContext = context;
            shelfdata = row;
            this.holder = holder;
            callback = new BaseSyncCompleteCallBack() {
                @Override
                public boolean onSyncCompleteCallBack(int syncCount) throws Exception {
                    // After a non-empty sync the row is re-read locally; result is true only if
                    // the field holds something other than "false", an empty string or "null".
                    if (syncCount > 0) {
                        data = new ShelfAnalysisDB(context).select(shelfdata.getInt("id"));
                        if (data.getString(field).equals("false") || data.getString(field).equals("") || data.getString(field).equals("null"))
                            result = false;
                        else
                            result = true;
                    } else
                        result = false;
                    return true;
                }
            };


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(mContext);
            pd.setTitle("Loading Details");
            pd.setMessage("Fetching " + field + " from server . . .");
            pd.show();
        }


        @Override
        protected Boolean doInBackground(String... urls) {
            ODomain domain = new ODomain();
            domain.add("id", "=", shelfdata.getInt("id"));
            OEHelper op = null;
            try {
                op = new ShelfAnalysisDB(mContext).getOEInstance();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            try {
                op.LazyLoadFromServer(domain, callback);
            } catch (Exception e) {
                result = false;
                e.printStackTrace();
            }
            // Returns the value set by the callback, or false if the lazy load threw.
            return result;
        }


        @Override
        protected void onPostExecute(Boolean result) {

            if (result) {
                Bitmap myBitmap = null;
                try {
                    // Base64Helper turns the field text into a bitmap; a decoding failure is
                    // logged and leaves myBitmap null, which leads to the no-image branch.
                    myBitmap = Base64Helper.getBitmapImage(mContext, data.getString(field));
                } catch (Exception e) {
                    aLog.warn("Invalid Image");
                }
                if (myBitmap != null) {
                    iv.setImageBitmap(myBitmap);
                    // Images narrower than 400 pixels are widened by a whole-number factor.
                    // Example: a 150 by 300 bitmap gives factor 400 / 150 = 2, so the params
                    // become 400 wide and 600 high, and FIT_XY stretches the image into them.
                    if (myBitmap.getWidth() < 400) {
                        int factor = 400 / myBitmap.getWidth();
                        Params.height = myBitmap.getHeight() * factor;
                        Params.width = 400;
                        iv.setScaleType(ImageView.ScaleType.FIT_XY);
                    }
                } else {
                    // Without a bitmap, the placeholder is shown and the optional holder is
                    // hidden.
                    iv.setBackgroundResource(R.drawable.noimage);
                    if (holder != null)
                        holder.setVisibility(View.GONE);
                }
            } else {
                iv.setBackgroundResource(R.drawable.noimage);
                if (holder != null)
                    holder.setVisibility(View.GONE);
            }
            pd.cancel();
            super.onPostExecute(result);
        }
    }
}
