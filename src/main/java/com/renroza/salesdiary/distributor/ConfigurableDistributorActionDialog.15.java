package com.renroza.salesdiary.distributor;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.renroza.salesdiary.Regions.ResAreaDB;
import com.renroza.salesdiary.Regions.ResZoneDB;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.base.BaseRecyclerQuestionnaireFragment;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.support.OEDialog;
import com.renroza.salesdiary.base.tracking.AddressSD;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.base.widgets.LocationPicker;
import com.renroza.salesdiary.profiling.QuestionnaireDB;
import com.renroza.salesdiary.requests.OutletChangeRequestDB;
import com.renroza.salesdiary.requests.RequestAdapter;
import com.renroza.salesdiary.retailer.MarketAssessmentAdapter;
import com.renroza.salesdiary.retailer.MultiSchemesAdapter;
import com.renroza.salesdiary.retailer.SchemesAdapter;
import com.renroza.salesdiary.util.ConnectivityHelper;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

/**
 * Fragment for a single distributor that loads its questionnaires, schemes, multi-bill schemes and
 * change requests through background tasks, and updates its location. The tasks read
 * distributorRow and distributorID, so both must be set before any task starts.
 */
public class ConfigurableDistributorActionDialog extends BaseFragment
        implements LocationPicker.LocationPickerListener{

    Context context;
    OEDataRow distributorRow;
    LinearLayout layoutIntelligence;
    LinearLayout layoutMultiScheme;
    LinearLayout layoutNoMultiSchemes;
    LinearLayout layoutNoSchemes;
    LinearLayout layoutScheme;
    MarketAssessmentAdapter mIntelligenceAdapter;
    private MultiSchemesAdapter mMultiSchemesAdapter;
    private LinearLayoutManager mMultiSchmesLayoutManager;
    private RequestAdapter mRequestAdapter;
    private SchemesAdapter mSchemesAdapter;
    private LinearLayoutManager mSchmesLayoutManager;
    int partner_id;
    double partner_latitude;
    double partner_longitude;
    RecyclerView rvMultiBillSchemes;
    RecyclerView rvSchemes;
    boolean schemeCompleted;
    /**
     * Zero means no zone or area has been resolved yet. UpdateLocation sets both and they keep
     * their values across later runs.
     */
    int zone_id = 0;
    int area_id = 0;
    private int distributorID = 0;


    /**
     * Builds one display row per active distributor questionnaire whose end date is today or
     * later, together with its answer count, score and result mid.
     */
    public class LoadIntelligence extends AsyncTask<String, Void, List<OEDataRow>> {
        Context context;

        public LoadIntelligence(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<OEDataRow> doInBackground(String... params) {

            List<OEDataRow> itemlist = new ArrayList<>();

            try {

                QuestionnaireDB QUdb = new QuestionnaireDB(context);

                itemlist = QUdb.selectRaw(" active = 'true' AND type = 'distributor' and strftime('%Y-%m-%d',end_date) >= '" + OEDate.getDay() + "'");

            } catch (Exception e) {
                e.printStackTrace();
            }
            return itemlist;

        }

        @Override
        protected void onPostExecute(List<OEDataRow> result) {
            super.onPostExecute(result);
            try {

                List<OEDataRow> items = new ArrayList<>();

                int ans_count = 0;
                int score = 0;
                String result_mid = "";

                for (OEDataRow row : result) {

                    // Rows whose period is "recurring", or that have no period field, run no
                    // answer-count query; only the other periods are counted against this
                    // distributor.
                    if (row.hasField("period") && !row.getString("period").equalsIgnoreCase("recurring")) {

                        String date_query = "";
                        // The period picks the completion window: daily matches today only, weekly
                        // the last 7 days, monthly the last 30 and yearly the last 365. Any other
                        // period value adds no date filter, so answers of any age are counted.
                        if (row.hasField("period")) {

                            if (row.getString("period").equalsIgnoreCase("daily")) {

                                date_query = " and strftime('%Y-%m-%d',r.completion_date) = '" + OEDate.getDay() + "'";

                            } else if (!row.getString("period").equalsIgnoreCase("weekly")) {

                                if (row.getString("period").equalsIgnoreCase("monthly")) {

                                    date_query = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(30) + "'";

                                } else if (row.getString("period").equalsIgnoreCase("yearly")) {

                                    // Example: with a yearly period, a result completed 200 days
                                    // ago still counts, while one completed 400 days ago does not.
                                    date_query = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(365) + "'";

                                }

                            } else {
                                date_query = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(7) + "'";
                            }
                        }

                        // Without a GROUP BY this aggregate yields one row even when nothing
                        // matches: ans_count is then 0, and coalesce turns a missing score into 0
                        // and a missing mid into an empty string.
                        String query = "select count(distinct pa.question_id) ans_count," +
                                "coalesce(r.score,0) as score," +
                                "coalesce(r.mid,'') as result_mid "
                                + "from partner_profiling_answers pa "
                                + " inner join crm_profiling_result r ON pa.result_id = r.id"
                                + " inner join res_distributor rp ON r.partner_id = rp.id"
                                + " where questionnaire_id = " + row.getInt("id") + date_query+" and rp.id ="+distributorRow.getInt("id");

                        Cursor cur = db(getActivity()).RawQuery(query);

                        // If the cursor holds several rows, the values from the last one are kept.
                        if (cur.moveToFirst()) {
                            do {

                                if (!cur.getString(cur.getColumnIndex("ans_count")).equalsIgnoreCase("null")) {
                                    ans_count = cur.getInt(cur.getColumnIndex("ans_count"));
                                    score = cur.getInt(cur.getColumnIndex("score"));
                                    result_mid = cur.getString(cur.getColumnIndex("result_mid"));
                                }

                            } while (cur.moveToNext());
                        }

                    }

                    // The question total is looked up from the result mid and the questionnaire
                    // row, so it is computed even when no answers were found.
                    int intQtnCount = BaseRecyclerQuestionnaireFragment.getQuestionsCount(result_mid,mContext,row);

                    OEDataRow it = new OEDataRow();
                    it.put("answerCount", ans_count);
                    it.put("score", score);
                    it.put("questionsCount", intQtnCount);
                    it.put("result_mid", result_mid);

                    it.put("name", row.getString("name"));
                    // The end date is converted from the stored day format to the display format.
                    it.put("end_date", OEDate.convertToDisplayDate(row.getString("end_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
                    it.put("retailer_id", partner_id);
                    it.put("beat_plan_id", 0);
                    it.put("beat_schedule_id", 0);
                    it.put("questionnaire_id", row.getInt("id"));
                    it.put("type", row.getString("type"));
                    it.put("period", row.getString("period"));

                    items.add(it);
                }

                mIntelligenceAdapter.setData(context, items);

                // The section is hidden only when no questionnaire rows were built.
                if (items.size() <= 0)
                    layoutIntelligence.setVisibility(View.GONE);

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("RetailerDialog->MI", e.getMessage());
            }

        }
    }

    public class LoadSchemes extends AsyncTask<String, Void, String> {
        Context context;
        List<OEDataRow> itemlist;

        public LoadSchemes(Context context) {
            this.context = context;
            itemlist = new ArrayList<>();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // A distributor without a territory_id field is queried with territory 0.
                int territory_id = distributorRow.hasField("territory_id").booleanValue()
                        ? distributorRow.getM2ORecord("territory_id").getID()
                        : 0;
                itemlist = (List<OEDataRow>) new SaleSchemeDB(context)
                        .FetchAdvancedSchemes(distributorID, "P", "all", territory_id)
                        .get("schemeData");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // An empty row is appended after the fetched schemes, so the adapter always
                // receives it as the last item.
                itemlist.add(new OEDataRow());
                if (itemlist.size() > 0) {
                    mSchemesAdapter.setData(getActivity(), itemlist);
                    rvSchemes.setAdapter(mSchemesAdapter);
                    rvSchemes.setHasFixedSize(true);
                    rvSchemes.setNestedScrollingEnabled(false);
                    mSchmesLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
                    rvSchemes.setLayoutManager(mSchmesLayoutManager);
                } else {
                    layoutNoSchemes.setVisibility(View.VISIBLE);
                    layoutScheme.setVisibility(View.GONE);
                }
                // Set once the scheme result has been applied to the views, whether schemes were
                // found or not; both scheme tasks set the same flag.
                schemeCompleted = true;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("RetailerDialog->Scheme", e.getMessage());
            }
        }
    }

    public class LoadMultiBillSchemes extends AsyncTask<String, Void, String> {
        Context context;
        List<OEDataRow> itemlist;

        public LoadMultiBillSchemes(Context context) {
            this.context = context;
            itemlist = new ArrayList<>();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                itemlist = new SaleSchemeDB(context).FetchMultiBillSchemes(distributorID, "S");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // With no multi-bill schemes, the list is hidden and the empty-state layout is
                // shown instead.
                if (itemlist.size() > 0) {
                    mMultiSchemesAdapter.setData(context, itemlist);
                    rvMultiBillSchemes.setAdapter(mMultiSchemesAdapter);
                    rvMultiBillSchemes.setHasFixedSize(true);
                    rvMultiBillSchemes.setNestedScrollingEnabled(false);
                    mMultiSchmesLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
                    rvMultiBillSchemes.setLayoutManager(mMultiSchmesLayoutManager);
                } else {
                    layoutNoMultiSchemes.setVisibility(View.VISIBLE);
                    layoutMultiScheme.setVisibility(View.GONE);
                }
                // Shares the flag with LoadSchemes, so it does not show which of the two tasks
                // finished.
                schemeCompleted = true;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("RetailerDialog->Scheme", e.getMessage());
            }
        }
    }

    /**
     * Resolves the address for the given coordinates, creates a zone and an area when none match
     * by name, updates the distributor locally and then pushes it to the server.
     */
    public class UpdateLocation extends AsyncTask<String, String, String> {

        OEDialog pdialog = null;
        private AddressSD address;
        double latitude, longitude;
        boolean getAddress;

        public UpdateLocation(double lati, double longi) {
            this.latitude = lati;
            this.longitude = longi;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pdialog = new OEDialog(getContext(), false, "Updating Location");
            // The progress dialog can be cancelled, but cancelling does not stop the task; the
            // dialog is dismissed again in onPostExecute.
            pdialog.setCancelable(true);
            pdialog.show();

        }

        @Override
        protected String doInBackground(String... params) {

            try {

                // When offline, nothing is looked up or written and the task reports "failed".
                if (ConnectivityHelper.isConnected(getContext(), false)) {

                    address = LocationTracker.fetchAddressUsingGoogleMap(latitude, longitude);

                    ResZoneDB zoneDB = new ResZoneDB(getContext());
                    // The zone is matched by name only; when no row has that name, one is created
                    // locally with a fresh id and the returned id is used.
                    List<OEDataRow> zones = zoneDB.select("name = ? ", new String[]{address.zone + ""});

                    if (zones.size() > 0) {
                        zone_id = zones.get(0).getInt("id");
                    } else {
                        OEValues zone = new OEValues();
                        zone.put("id", zoneDB.getNewId());
                        zone.put("name", address.zone);
                        zone.put("active", true);
                        zone.put("state", address.state);
                        zone.put("country", address.country);

                        zone_id = (int) zoneDB.create(zone);
                    }

                    // The area is resolved after the zone because a newly created area stores the
                    // zone_id found or created just above.
                    ResAreaDB areaDB = new ResAreaDB(getContext());
                    List<OEDataRow> areas = areaDB.select("name = ? ", new String[]{address.area + ""});

                    if (areas.size() > 0) {
                        area_id = areas.get(0).getInt("id");
                    } else {
                        OEValues area = new OEValues();
                        area.put("id", areaDB.getNewId());
                        area.put("name", address.area);
                        area.put("locality", address.city);
                        area.put("postalcode", address.pincode);
                        area.put("zone_id", zone_id);
                        area.put("active", true);
                        area_id = (int) areaDB.create(area);
                    }

                    // Coordinates and address parts are always written, but zone_id and area_id
                    // only when non-zero, so a zero id never overwrites the stored link.
                    OEValues vals = new OEValues();
                    vals.put("partner_latitude", latitude);
                    vals.put("partner_longitude", longitude);
                    if (zone_id != 0)
                        vals.put("zone_id", zone_id);
                    if (area_id != 0)
                        vals.put("area_id", area_id);
                    vals.put("street2", address.street2);
                    vals.put("street", address.street1);
                    vals.put("zip", address.pincode);
                    vals.put("city", address.city);
                    db(mContext).update(vals, distributorRow.getInt("id").intValue());

                    DistributorDB DDb = new DistributorDB(getContext());

                    // Zones and areas are synced before the distributor upload that carries their
                    // ids. Any exception here makes the whole task report "failed", even though
                    // the local update has already been written.
                    try {
                        ResZoneDB.PerformSyncData(getActivity());
                        ResAreaDB.PerformSyncData(getActivity());
                        JSONObject params1 = DDb.SelectForUpload();
                        DDb.getOEInstance().PushToServer(params1);
                        return "success";
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "failed";
                    }

                } else {
                    return "failed";
                }

            } catch (Exception e) {
                BaseFragment.ShowAlertDialog(getContext(), "Set Location", "Failed to Set Location. Check if internet access is available.");
                address = null;
                return "failed";
            }
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            pdialog.dismiss();

            // The background step only ever returns "success" or "failed"; any other string falls
            // into the failure alert.
            if (result.equalsIgnoreCase("success")) {
                try {
                    // The row is read back from the database so that the coordinates shown and the
                    // re-rendered page reflect what was stored. If the reload fails, the previous
                    // row is used.
                    distributorRow = db(mContext).select(distributorRow.getInt("id").intValue());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                partner_latitude = distributorRow.getDouble("partner_latitude");
                partner_longitude = distributorRow.getDouble("partner_longitude");
                renderPage(new Bundle());

                Toast.makeText(getActivity(), distributorRow.getString("name") + " location updated", Toast.LENGTH_LONG).show();

            } else {
                new SweetAlertDialog(getActivity(), 3)
                        .setTitleText("Oops!")
                        .setContentText("Failed to Set Location. Check if internet access is available.")
                        .show();
            }
        }
    }

    /**
     * Loads the change requests for this outlet, with an empty first row in front of them.
     */
    public class LoadRequests extends AsyncTask<String, Void, List<OEDataRow>> {
        Context context;

        public LoadRequests(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<OEDataRow> doInBackground(String... params) {
            List<OEDataRow> itemlist = new ArrayList<>();
            // An empty row is placed at index 0, ahead of the requests; the requests follow,
            // newest request date first.
            itemlist.add(new OEDataRow());
            try {
                itemlist.addAll(new OutletChangeRequestDB(context)
                        .selectRaw("outlet_id = " + distributorID, "order by req_date desc"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return itemlist;
        }

        @Override
        protected void onPostExecute(List<OEDataRow> result) {
            super.onPostExecute(result);
            try {
                // The adapter is given the distributor id along with the list.
                mRequestAdapter.setData(context, result, distributorID);
                mRequestAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("RetailerDialog->Comp", e.getMessage());
            }
        }
    }
}
