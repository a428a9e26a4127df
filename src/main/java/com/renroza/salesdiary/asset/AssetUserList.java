/*
 * Shows one card per user with the count, rental total and target total of that user's approved
 * partner assets, plus the summed sales of the retailers linked to the user through partner_asset.
 * It also shows header totals and an overall progress bar. onCreateView binds and styles the
 * views, then either runs an asset sync in the background before loading or loads at once.
 * loadData calls selectpartnerAssets, which builds the rows and also writes the header totals and
 * progress. The header views must therefore already be bound before it runs. The rows are then
 * handed to AssetUserListAdapter.
 */
package com.renroza.salesdiary.asset;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Fragment listing salesmen with their asset figures; the header views below are filled as a side
 * effect of selectpartnerAssets, not in onCreateView.
 */
public class AssetUserList extends BaseFragment {
    View mView;
    TextView target_txv,total_sales,rent,users_progress_txv;
    RecyclerView userList;

    RoundCornerProgressBar progressUserSales;

    /**
     * Inflates and styles the layout, then loads the list either directly or after an asset sync,
     * depending on how old the local asset data is.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.asset_users_list, container, false);

        target_txv = mView.findViewById(R.id.target_txv);
        total_sales = mView.findViewById(R.id.total_sales);
        rent = mView.findViewById(R.id.rent);
        userList = mView.findViewById(R.id.salesman_list);
        progressUserSales = mView.findViewById(R.id.progressUserSales);
        users_progress_txv = mView.findViewById(R.id.users_progress_txv);
        TextView target_tv = mView.findViewById(R.id.target_tv);
        TextView sales_txv = mView.findViewById(R.id.sales_txv);
        TextView rent_txv = mView.findViewById(R.id.rent_txv);

        Typeface semibold = Typeface.createFromAsset(mContext.getAssets(),"fonts/OpenSans-SemiBold.ttf");
        Typeface.createFromAsset(mContext.getAssets(),"fonts/OpenSans-Regular.ttf");
        Typeface bold = Typeface.createFromAsset(mContext.getAssets(),"fonts/OpenSans-Bold.ttf");

        target_tv.setTypeface(semibold);
        sales_txv.setTypeface(semibold);
        rent_txv.setTypeface(semibold);
        users_progress_txv.setTypeface(semibold);
        target_txv.setTypeface(bold);
        total_sales.setTypeface(bold);
        rent.setTypeface(bold);

        try {

            // Sync assets first if the local data is older than today
            if(db(getActivity()).getLastUpdatedTime(OEDate.androidFormat).before(OEDate.convertToDate(OEDate.getDay()))){

                // The first callable syncs assets for the retailer ids already synced locally; the
                // second runs loadData afterwards so the list and totals reflect the freshly
                // synced rows.
                PerformAsyncTask(getActivity(), "Syncing Assets . . . ", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        AssetService.performPartnerAssetSync(getActivity(), new RetailerDB(getActivity()).getSyncedIds());
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        loadData();
                        return null;
                    }
                });
            }else{
                loadData();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return mView;
    }

    /**
     * Builds the adapter from the freshly queried rows; calling it again replaces the adapter and
     * recomputes the header totals.
     */
    private void loadData(){
        List<OEDataRow> data = selectpartnerAssets();

        AssetUserListAdapter userListAdapter = new AssetUserListAdapter(data, getActivity());
        userList.setAdapter(userListAdapter);
        userList.setNestedScrollingEnabled(false);
        userListAdapter.notifyDataSetChanged();

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        userList.setLayoutManager(llm);
    }

    /**
     * Returns one row per user and, while iterating, sums target, rental and achievement into the
     * header totals and derives the overall progress percentage and colour band.
     */
    private List<OEDataRow> selectpartnerAssets(){
        List<OEDataRow> parterList = new ArrayList<OEDataRow>();
        int targetTotal = 0;
        int rentTotal = 0;
        int salesTotal = 0;
        int totalProgressPercentage = 0;

        // The status filter sits in the join condition rather than a where clause, so a user with
        // no approved assets still appears, with asset_count 0.
        String sql = "select ru.id as id, user_name, " +
                "user_datas, " +
                "count(pa.id) as asset_count, " +
                "sum(pa.rental) as rental, " +
                "sum(target) as target " +
                "from res_users ru " +
                "left join partner_asset pa on pa.salesman_id = ru.id and pa.status = 'approved' " +
                " group by ru.id";

        try{

            Cursor cr = new ResUsersDB(getActivity()).RawQuery(sql);
            List<OEColumn> valuescols = new ArrayList<OEColumn>();

            // Declares the type of each selected column so createRowData can read it from the
            // cursor into the row under the same name.
            valuescols.add(new OEColumn("id", "id", BaseFields.integer()));
            valuescols.add(new OEColumn("user_name", "user_name", BaseFields.varchar(50)));
            valuescols.add(new OEColumn("user_datas", "user_datas", BaseFields.blob()));
            valuescols.add(new OEColumn("asset_count", "asset_count", BaseFields.integer()));
            valuescols.add(new OEColumn("rental", "rental", BaseFields.numeric()));
            valuescols.add(new OEColumn("target", "target", BaseFields.numeric()));

            if(cr.moveToFirst()){
                do{
                    OEDataRow row = new OEDataRow();

                    for(OEColumn col:valuescols){
                        row.put(col.getName(), db(getActivity()).createRowData(col,cr));
                    }
                    // Per-user query over every retailer that appears in partner_asset for this
                    // salesman; coalesce turns an empty match into 0 instead of null.
                    String sql_sale = "select coalesce(sum(lmsales),0), coalesce(sum(sales),0) from res_retailer  " +
                                        "where id in " +
                                        "(select " +
                                        "distinct(partner_id) from partner_asset" +
                                        " where salesman_id = "+row.getInt("id")+" )";
                    Cursor saleCursor = new PartnerAssetDB(getActivity()).RawQuery(sql_sale);
                    if(saleCursor.moveToFirst()){
                        row.put("last_sales",saleCursor.getDouble(0));
                        row.put("achievement",saleCursor.getDouble(1));
                    }
                    saleCursor.close();
                    // Totals are accumulated as ints through getInt, so fractional rental, target
                    // or sales values do not carry into the header.
                    targetTotal = targetTotal + row.getInt("target");
                    rentTotal = rentTotal + row.getInt("rental");
                    salesTotal = salesTotal + row.getInt("achievement");
                    parterList.add(row);

                }while(cr.moveToNext());
            }
            cr.close();
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(getActivity(),"Failed to load partner assets", Toast.LENGTH_SHORT).show();
        }

        total_sales.setText(Integer.toString(salesTotal));
        target_txv.setText(Integer.toString(targetTotal));
        rent.setText(Integer.toString(rentTotal));

        // Example: sales 450 against target 600 gives 0.75 × 100 = 75, which lands in the yellow
        // band; values above 100 are capped at 100.
        if (targetTotal > 0){
            totalProgressPercentage = MathHelper.round((Math.floor(salesTotal) / Math.floor(targetTotal)) * 100, 2).intValue();
            if (totalProgressPercentage > 100){
                totalProgressPercentage = 100;
            }
        } else if (salesTotal > 0){
            totalProgressPercentage = 100;
        }

        // Bands: above 80 is green, above 50 up to 80 is yellow, 50 or below is red; the same
        // bands are used for each card in the adapter.
        if (totalProgressPercentage > 80){
            users_progress_txv.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
            progressUserSales.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
            total_sales.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
        } else if (totalProgressPercentage > 50){
            users_progress_txv.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
            progressUserSales.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
            total_sales.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
        }else{
            users_progress_txv.setTextColor(mContext.getResources().getColor(R.color.colorRed));
            progressUserSales.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
            total_sales.setTextColor(mContext.getResources().getColor(R.color.colorRed));
        }

        progressUserSales.setProgress(totalProgressPercentage);
        users_progress_txv.setText(String.valueOf(totalProgressPercentage+"%"));
        return parterList;
    }

    @Override
    protected String setFragmentTitle() {
        return "User Assets";
    }


    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    /**
     * Supplies PartnerAssetDB as this fragment's database helper.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new PartnerAssetDB(context);
    }
}
