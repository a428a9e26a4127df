package com.renroza.salesdiary.distributor;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.LocationPicker;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.pricelist.PricelistDB;
import com.renroza.salesdiary.pricelist.PricelistProductSelector;
import com.renroza.salesdiary.retailer.ComplaintAdapter;
import com.renroza.salesdiary.visits.VisitsDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Distributor screen that handles check-in and check-out against the distributor's saved location,
 * and shows pricelists, complaints and stock for that distributor.
 */
public class ConfigurableDistributorActionDialog extends BaseFragment implements LocationPicker.LocationPickerListener {
    Context context;
    boolean isCheckedIn = false;
    OEDataRow distributorRow;
    int partner_id;
    double partner_latitude;
    double partner_longitude;
    LinearLayout layoutTimeSpent;
    RelativeLayout relClockIn, relClockOut;

    LinearLayout priceListIDLayout, sec_priceListIDLayout;
    TextView priceListID, sec_priceListID;
    private int distributorID = 0;
    private int pricelist_id = 0;
    private OEDataRow pricelist_row = new OEDataRow();
    ArrayList<Object> mandatoryChecks;
    private ArrayList<OEDataRow> availablePriceLists;

    RecyclerView rvComplaints, rvStocks;
    ComplaintAdapter mComplaintAdapter;
    LinearLayoutManager mComplaintLayoutManager;
    StockAdapter mStockAdapter;
    LinearLayoutManager mStockLayoutManager;
    Bundle mainbundle, bundle;

    TextView distributorName;

    /**
     * Fills availablePriceLists from the pricelist set on this distributor and the territories of
     * its supplier. It then picks how the primary pricelist row behaves, and separately sets up
     * the secondary pricelist row.
     */
    private void findPricelistForDistributor() {
        availablePriceLists = new ArrayList<>();

        String q = "SELECT distinct tp.territory_id as territory_id,tp.distributor_id, rt.name as terr_name, rd2.name as dist_name, rt.pricelist_id as terr_pricelist , rd.pricelist_id as retailer_pricelist  from res_distributor rd " +
                "left join territory_product tp on tp.distributor_id = rd.supplier_id " +
                "left join res_territory rt on rt.id = tp.territory_id " +
                "left join res_distributor rd2 on rd2.id = rd.supplier_id " +
                "where rd.id = " + distributorID + " and rd.pricelist_id > 0";

        try {
            Cursor cursor = new PricelistDB(mContext).RawQuery(q);
            List<OEColumn> cols = new ArrayList<OEColumn>();
            List<OEDataRow> rows = new ArrayList<OEDataRow>();
            cols.add(new OEColumn("territory_id", "Territory ID", BaseFields.varchar(250)));
            cols.add(new OEColumn("distributor_id", "Distributor ID", BaseFields.integer(0)));
            cols.add(new OEColumn("terr_pricelist", "Territory Pricelist", BaseFields.integer(0)));
            cols.add(new OEColumn("retailer_pricelist", "Retailer Pricelist", BaseFields.integer(0)));
            cols.add(new OEColumn("terr_name", "Territory Name", BaseFields.varchar(100)));
            cols.add(new OEColumn("dist_name", "Distributor Name", BaseFields.varchar(100)));
            if (cursor.moveToFirst()) {
                do {
                    OEDataRow row = new OEDataRow();
                    for (OEColumn col : cols) {
                        row.put(col.getName(), db(getActivity()).createRowData(col,
                                cursor));
                    }
                    rows.add(row);
                } while (cursor.moveToNext());
            }

            for (OEDataRow row : rows) {
                if (row.hasField("retailer_pricelist") && row.getInt("retailer_pricelist") > 0) {
                    OEDataRow r = new OEDataRow();
                    if (row.hasField("territory_id"))
                        r.put("territory_id", row.getInt("territory_id"));
                    if (row.hasField("distributor_id"))
                        r.put("distributor_id", row.getInt("distributor_id"));
                    if (row.hasField("terr_name"))
                        r.put("terr_name", row.getString("terr_name"));
                    if (row.hasField("dist_name"))
                        r.put("dist_name", row.getString("dist_name"));
                    r.put("pricelist_id", row.getInt("retailer_pricelist"));
                    // contains relies on OEDataRow equality, so identical combinations from
                    // repeated join rows are listed once.
                    if (!availablePriceLists.contains(r)) availablePriceLists.add(r);
                }
            }


            // With no pricelist the row is hidden. With one, it shows that pricelist's name and
            // opens it directly. With several, it shows the count and opens a picker.
            if (availablePriceLists.size() == 0) {
                priceListIDLayout.setVisibility(View.GONE);
            } else if (availablePriceLists.size() == 1) {
                priceListIDLayout.setVisibility(View.VISIBLE);
                pricelist_id = availablePriceLists.get(0).getInt("pricelist_id");
                pricelist_row = new PricelistDB(mContext).select(pricelist_id);
                priceListID.setText(pricelist_row.getString("name"));
                priceListID.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putInt("retailer_id", distributorID);
                            bundle.putString("mode", "details");
                            bundle.putInt("selected_pricelist_id", pricelist_id);
                            new AppScope(mContext).main().startDetailFragment(new PricelistProductSelector(), bundle);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            } else {
                priceListIDLayout.setVisibility(View.VISIBLE);
                priceListID.setText(availablePriceLists.size() + " Prices Available");
                priceListID.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            showPricelistPickerPopUP();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Any failure while building the list hides the primary pricelist row instead of
            // leaving stale content.
            e.printStackTrace();
            priceListIDLayout.setVisibility(View.GONE);
        }

        // The secondary pricelist is handled in its own try, so a failure above does not stop it
        // from showing.
        try {
            if (distributorRow.hasField("sec_pricelist_id")) {
                final int finalSec_pricelist_id = distributorRow.getM2ORecord("sec_pricelist_id").getID();
                // A secondary pricelist id of 0 or less counts as unset and hides the row.
                if (finalSec_pricelist_id > 0) {
                    sec_priceListIDLayout.setVisibility(View.VISIBLE);

                    OEDataRow row = new PricelistDB(mContext).select(finalSec_pricelist_id);
                    sec_priceListID.setText(row.getString("name"));
                    sec_priceListID.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                mainbundle.putInt("retailer_id", distributorID);
                                mainbundle.putString("mode", "details");
                                mainbundle.putInt("selected_pricelist_id", finalSec_pricelist_id);
                                new AppScope(mContext).main().startDetailFragment(new PricelistProductSelector(), mainbundle);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } else sec_priceListIDLayout.setVisibility(View.GONE);
            } else {
                sec_priceListIDLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists each available pricelist with its distributor and territory. Tapping a row opens that
     * pricelist in the product selector.
     */
    private void showPricelistPickerPopUP() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.available_price_list_popup, null);
        final PopupWindow popupWindow = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final List<OEDataRow> pricelistRow = new ArrayList<>();
        final LinearLayout itemsView = (LinearLayout) view.findViewById(R.id.itemsView);
        ImageView closePopUp = (ImageView) view.findViewById(R.id.closePopUp);
        closePopUp.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                // Foreground alpha 0 removes the dimming that was applied when the popup opened.
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
        itemsView.removeAllViews();
        int i = 0;
        for (OEDataRow row : availablePriceLists) {
            i++;
            LinearLayout v = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.available_price_list_item_view, null);
            final LinearLayout rowLayout = (LinearLayout) v.findViewById(R.id.rowLayout);
            // The tag is the 1-based row number, matched to pricelistRow by position - 1. The two
            // stay aligned only while every pricelist lookup succeeds.
            rowLayout.setTag(i);
            TextView distributorName = (TextView) v.findViewById(R.id.distributorName);
            TextView territoryName = (TextView) v.findViewById(R.id.territoryName);
            TextView priceListName = (TextView) v.findViewById(R.id.priceListName);
            distributorName.setText(row.getString("dist_name"));
            territoryName.setText(row.getString("terr_name"));
            try {
                OEDataRow tempPricelist = new PricelistDB(mContext).select(row.getInt("pricelist_id").intValue());
                pricelistRow.add(tempPricelist);
                priceListName.setText(tempPricelist.getString("name"));
            } catch (Exception ex) {
                Toast.makeText(context, "Failed to fetch Pricelist details", Toast.LENGTH_SHORT).show();
            }
            // Even rows get a tinted background to alternate row colours.
            if (i % 2 == 0) rowLayout.setBackgroundColor(Color.parseColor("#FAFCFF"));
            else rowLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
            itemsView.addView(v);
            rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        int position = Integer.parseInt(rowLayout.getTag().toString());
                        mainbundle.putInt("retailer_id", distributorID);
                        mainbundle.putString("mode", "details");
                        mainbundle.putInt("selected_pricelist_id", pricelistRow.get(position - 1).getInt("id"));
                        new AppScope(mContext).main().startDetailFragment(new PricelistProductSelector(), mainbundle);
                        popupWindow.dismiss();
                        scope.main().mainframe.getForeground().setAlpha(220);
                    } catch (Exception ex) {
                        Toast.makeText(context, "Failed to fetch Pricelist details.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        // Focusability must be set before showAtLocation, because PopupWindow applies it only on
        // the next show.
        popupWindow.setFocusable(true);
        // Dims the main frame behind the popup. The dismiss listener clears it again.
        scope.main().mainframe.getForeground().setAlpha(220);
        // Showing is deferred with post so the drawer layout is attached to its window before it
        // is used as the anchor.
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
            }
        });
    }

    /**
     * Check-in is allowed only when the device is between 0 and 300 (inclusive) in getDistanceTo's
     * units from the distributor. A negative distance means the device position is unknown.
     */
    public void retailerCheckIn(Bundle bundle) {
        try {
            // A stored location of exactly 0,0 is treated as "not set", not as a real coordinate.
            if (partner_latitude == 0.0 && partner_longitude == 0.0)
                Toast.makeText(getActivity(), "distributor location not set, Kindly set location!!!", Toast.LENGTH_SHORT).show();
            else {
                // getDistanceTo takes longitude first, then latitude.
                int distance = MainActivity.getLocationTracker().getDistanceTo(partner_longitude, partner_latitude);
                if (distance >= 0 && distance <= 300) {
                    List<OEDataRow> beatActivityTypes = new BeatActivityTypeDB(context).selectRaw("name = 'Distributor Check In'");
                    int beatOrderID = 0;
                    if (beatActivityTypes.size() > 0) {
                        // The beat activity creates its own visit unless the visits module is
                        // installed and the bundle already carries a visit_id.
                        boolean createVisit = !ModulesConfig.IsInstalled("module_visits", mContext) || !bundle.containsKey("visit_id");
                        beatOrderID = new BeatOrdersDB(context).CreateManagerBeatActivity("Distributor Check In", partner_id, 0, 0, beatActivityTypes.get(0).getInt("id"), createVisit, 0);
                    }
                    // With the visits module installed, createVisit runs whether or not a beat
                    // order was created.
                    if (ModulesConfig.IsInstalled("module_visits", mContext)) createVisit(bundle);
                    // beatOrderID stays 0 when no activity type is named "Distributor Check In" or
                    // creation fails. The page is still re-rendered after the toast.
                    if (beatOrderID == 0)
                        Toast.makeText(getActivity(), "Failed to Check-In, contact support team!!!", Toast.LENGTH_SHORT).show();
                    renderPage(bundle);
                } else if (distance < 0)
                    Toast.makeText(getActivity(), "Your Location not available, kindly check GPS!!!", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getActivity(), "Too far from distributor, kindly check distributor location!!!", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Failed to Check in, Kindly check distributor location!!!", Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * The visits module takes precedence. Only without it are the configurable mandatory actions
     * enforced before confirming.
     */
    public void retailerCheckOut() {
        if (ModulesConfig.IsInstalled("module_visits", mContext)) {
            try {
                showEndMeetingPopup(mContext, "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (ModulesConfig.IsInstalled("feature_configurable_retailer_action", mContext)) {
            // mandatoryChecks holds one Boolean per mandatory action. Any false entry blocks
            // check-out.
            if (mandatoryChecks.contains(false))
                ShowAlertDialog(context, "Cannot Check-out!", "Complete all the mandatory actions to check out.");
            else
                confirmRetailerCheckOut();
        } else {
            confirmRetailerCheckOut();
        }
    }

    /**
     * Closes every open "Distributor Check In" beat order of the current salesman, not only this
     * distributor's. Each gets an end time and a "Spent ..." comment. Then it syncs and uploads in
     * the background and resets the clock-in controls.
     */
    public void confirmRetailerCheckOut() {
        try {
            String q = "select bo.id,bo.device_time from beat_orders as bo left join beat_activity_type as bat on bat.id = bo.type_id" +
                    " where bo.salesman_id = " + OEUser.current(context).getUserId() + " and bat.action_type = 'Distributor Check In' and (bo.end_time IS NULL or bo.end_time='null')";
            Cursor cursor = db(getActivity()).RawQuery(q);
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(0);
                    String device_time = cursor.getString(1);
                    String timeSpent = "0 Mins";
                    try {
                        // Both timestamps go through the same local conversion and format, so
                        // their difference does not depend on the time zone.
                        String start_time = OEDate.convertToLocalDateTime(device_time);
                        String end_time = OEDate.convertToLocalDateTime(OEDate.getDate());
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(OEDate.androidFormat);
                        Date endDate = simpleDateFormat.parse(end_time);
                        Date startDate = simpleDateFormat.parse(start_time);

                        long different = endDate.getTime() - startDate.getTime();

                        // Integer division drops partial units. Each larger unit applies only when
                        // the one below is strictly exceeded. So 60 minutes gives "60 Mins" and
                        // 150 minutes gives "2 Hours". 1500 minutes is 25 hours, giving "1 Days".
                        // 90 days gives 90 / 30 = "3Months".
                        int minutes = (int) (different / (1000 * 60));
                        if (minutes > 60) {
                            int hours = (int) (minutes / 60);
                            if (hours > 24) {
                                int days = (int) (hours / 24);
                                if (days > 60) {
                                    int months = (int) (days / 30);
                                    timeSpent = months + "Months";
                                } else timeSpent = (int) (hours / 24) + " Days";
                            } else timeSpent = hours + " Hours";
                        } else timeSpent = minutes + " Mins";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    OEValues values = new OEValues();

                    values.put("end_time", OEDate.getDate());
                    values.put("comments", "Spent " + timeSpent);
                    new BeatOrdersDB(context).update(values, id);
                } while (cursor.moveToNext());
            }
            cursor.close();
            // The first callable runs the partner sync and then the beat order upload. The second
            // resets the UI only after both have run.
            PerformAsyncTask(mContext, "Checking Out . . .", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            VisitsDB.performSinglePartnerSync(mContext, distributorID);
                            BeatOrdersService.PerformUpload(mContext);
                            return null;
                        }
                    },
                    new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            isCheckedIn = false;
                            layoutTimeSpent.setVisibility(View.VISIBLE);
                            relClockIn.setVisibility(View.VISIBLE);
                            relClockOut.setVisibility(View.GONE);
                            renderPage(new Bundle());
                            return null;
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns one row per open "Distributor Check In" of the current salesman. An empty list means
     * either none are open or the query failed.
     */
    private List<OEDataRow> CheckIfAlreadyCheckedIN() {
        List<OEDataRow> beatOrders = new ArrayList<>();
        try {
            String q = "select bo.beat_plan_id,bo.beat_schedule_id,bo.retailer_id,bp.territory_id,bo.retailer_name,bo.id from beat_orders as bo" +
                    " left join beat_activity_type as bat on bat.id = bo.type_id left JOIN beat_plan as bp on bp.id = bo.beat_plan_id where bo.salesman_id = " + OEUser.current(context).getUserId() +
                    " and bat.action_type = 'Distributor Check In' and (bo.end_time IS NULL or bo.end_time='null')";

            Cursor cursor = db(getActivity()).RawQuery(q);
            if (cursor.moveToFirst()) {
                do {
                    OEDataRow r = new OEDataRow();
                    // Cursor indexes follow the column order of the select above. Reordering the
                    // select means changing these indexes too.
                    r.put("beat_plan_id", cursor.getInt(0));
                    r.put("beat_schedule_id", cursor.getInt(1));
                    r.put("retailer_id", cursor.getInt(2));
                    r.put("territory_id", cursor.getInt(3));
                    r.put("retailer_name", cursor.getString(4));
                    r.put("beat_order_id", cursor.getInt(5));
                    beatOrders.add(r);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return beatOrders;
    }

    private void loadComplaints() {
        try {
            Bundle arguments = new Bundle();

            arguments.putInt("retailer_id", partner_id);

            List<OEDataRow> complaints = new ArrayList<>();
            // The adapter starts with a single empty row until LoadComplaints runs.
            OEDataRow dummyRow = new OEDataRow();
            complaints.add(dummyRow);
            mComplaintAdapter = new ComplaintAdapter(getActivity(), complaints, partner_id, 0, 0, 0, distributorRow.getBoolean("active"), arguments, "distributor");
            rvComplaints.setAdapter(mComplaintAdapter);
            rvComplaints.setHasFixedSize(true);
            rvComplaints.setNestedScrollingEnabled(false);
            mComplaintAdapter.notifyDataSetChanged();
            mComplaintLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvComplaints.setLayoutManager(mComplaintLayoutManager);
            LoadComplaints loadComplaintsTask = new LoadComplaints(context);
            loadComplaintsTask.execute(new String[0]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadStocks() {
        try {
            Bundle arguments = new Bundle();

            arguments.putInt("retailer_id", partner_id);

            List<OEDataRow> stocks = new ArrayList<>();
            // The adapter starts with a single empty row until LoadStocks runs.
            OEDataRow dummyRow = new OEDataRow();
            stocks.add(dummyRow);

            mStockAdapter = new StockAdapter(getActivity(), stocks, partner_id, 0, 0, 0, distributorRow.getBoolean("active"), arguments, "distributor");
            rvStocks.setAdapter(mStockAdapter);
            rvStocks.setHasFixedSize(true);
            rvStocks.setNestedScrollingEnabled(false);
            mStockAdapter.notifyDataSetChanged();
            mStockLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvStocks.setLayoutManager(mStockLayoutManager);
            LoadStocks loadStocksTask = new LoadStocks(context);
            loadStocksTask.execute(new String[0]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
