/*
 * Lists stock transfer records in tabs and lets the user request a van-to-van transfer between two
 * distributors. When the request feature is installed, tapping the add layout opens a selector
 * popup with from and to spinners. A valid, distinct pair opens a second popup listing products
 * that the source holds in stock and that both distributors carry. Quantities entered there are
 * packed into JSON and sent by RequestStockTransfer, which resyncs transfers on success and
 * refreshes the page in every case. LoadData fills the tabs from a joined stock_transfer query,
 * and LoadDataAndSetupTabs then moves to the tab named draft.
 */
package com.renroza.salesdiary.stocks;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.vansale.VansaleReturnStockAdapter;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.OdooSyncResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The overrides below supply the list rows (LoadData), the row views (CreateListItemView), the
 * item click handling and the StockTransferDB helper.
 */
public class StockTransferList extends BaseTabLayoutFragment {

    public StockTransferList()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The base view is built first so that the summary card and its layouts can be found
        // inside it.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        // The options menu and its Sync entry are set up each time the view is created.
        SetAdditionalMenuButton();

        // The summary card and its add action appear only when the feature_request_stock_transfer
        // module is installed; otherwise those views are left as the layout defines them.
        if(ModulesConfig.IsInstalled("feature_request_stock_transfer",getActivity())) {
            CardView cardView = v.findViewById(R.id.summary_card);
            cardView.setVisibility(View.VISIBLE);

            LinearLayout linearLayout = v.findViewById(R.id.add_asset_lyt);
            final LinearLayout tagAssetLayout = v.findViewById(R.id.tag_asset_lyt);

            // The tag layout is hidden, so adding a transfer is the only action the card offers.
            tagAssetLayout.setVisibility(View.GONE);

            linearLayout.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    // The checked exception from showVanSelectorPopup can pass through here
                    // because onClicked declares throws Exception.
                    showVanSelectorPopup(mContext);
                }
            });

        }
        return v;

    }


    /**
     * Builds and shows the product popup for moving stock from distributor from_id to to_id; the
     * van selector only calls it with two nonzero, different ids. Only the first territory found
     * for each distributor is used, both in the product query and in the request that is sent.
     */
    private void showStockTransferPopup(Context c,int from_id,int to_id){
        List<OEDataRow> products_list = new ArrayList<>();
        List<OEDataRow> from_territory = new ArrayList<>();
        List<OEDataRow> to_territory = new ArrayList<>();
        final AppScope scope = new AppScope(c);
        // The layout is inflated without a parent, so the popup window becomes its only container.
        View inflated = ((LayoutInflater) c.getSystemService(c.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.stock_return_popup, null);
        // create the popup window
        final PopupWindow popupWindow = new PopupWindow(inflated, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ImageView closepopup = inflated.findViewById(R.id.closePopUp);
        RecyclerView productsView = inflated.findViewById(R.id.productsList);
        Button submitDispute = inflated.findViewById(R.id.submitStockDispute);

        closepopup.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                // The dim is cleared here directly, and the dismiss listener clears it again.
                new AppScope(c).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        try{
            ResTerritoryDB territoryDB = new ResTerritoryDB(c);

            // A distributor's territories are taken from its territory_product rows. If it has
            // none, get(0) further down throws, the catch shows a message, and the popup is
            // not opened.
            from_territory = territoryDB.selectRaw(" id in (select distinct(territory_id) from territory_product where distributor_id = "+from_id+")");

            // The destination territories are looked up the same way; an empty result also makes a
            // get(0) below throw.
            to_territory = territoryDB.selectRaw(" id in (select distinct(territory_id) from territory_product where distributor_id = "+to_id+")");

            // products in stock at the source that both distributors carry
            String queryStr = "select pp.id as product_id, pp.default_code, pp.hsn, pp.name as product_name, 0 as new_stock, pu.factor_inv as uom_factor_inv, tp.total_quantity as closing, pu.name as uom_name " +
                    "from territory_product tp " +
                    " left join product_product pp on pp.id = tp.product_id " +
                    " left join product_uom pu on pu.id = pp.uom_id " +
                    " where distributor_id = "+from_id+" and territory_id = "+from_territory.get(0).getInt("id")+" and tp.total_quantity > 0 and product_id in ( "+
                    " SELECT     product_id  FROM     territory_product where distributor_id = "+from_id+" and territory_id = "+from_territory.get(0).getInt("id")+
                    " INTERSECT "+
                    " SELECT     product_id  FROM     territory_product where distributor_id = "+to_id+" and territory_id = "+to_territory.get(0).getInt("id")+" )";
            // new_stock is selected as the constant 0, so every row starts with no transfer
            // quantity. The submit handler later reads new_stock back from these same row objects.
            Cursor productCursor = new StockTransferDB(c).RawQuery(queryStr);

            // Each column name must match an alias in the query above, because createRowData reads
            // the cursor column of that name; for example product_name comes from pp.name.
            List<OEColumn> columns = new ArrayList<>();
            columns.add(new OEColumn("uom_factor_inv", "uom_factor_inv",BaseFields.integer()));
            columns.add(new OEColumn("new_stock", "new_stock", BaseFields.integer()));
            columns.add(new OEColumn("uom_name", "uom_name", BaseFields.varchar(256)));
            columns.add(new OEColumn("closing", "closing", BaseFields.integer()));
            columns.add(new OEColumn("product_id", "product_id", BaseFields.integer()));
            columns.add(new OEColumn("product_name", "product name", BaseFields.varchar(256)));
            columns.add(new OEColumn("default_code", "product code", BaseFields.varchar(256)));
            columns.add(new OEColumn("hsn", "hsn", BaseFields.varchar(50)));

            if (productCursor.moveToFirst()){
                do {
                    OEDataRow stockData = new OEDataRow();
                    for (OEColumn column:columns
                            ) {
                        // Each value is stored under the column's name, which gives product_id,
                        // closing, new_stock and the other keys that the adapter and the submit
                        // handler read.
                        stockData.put(column.getName(), new StockTransferDB(c).createRowData(column, productCursor));
                    }
                    products_list.add(stockData);
                }while (productCursor.moveToNext());
            }
            productCursor.close();
        }
        catch (Exception e){
            e.printStackTrace();
            Toast.makeText(c, "Failed to Load Products for Stock Transfer", Toast.LENGTH_SHORT).show();
            // Returning here happens before the dim is set, so the screen is left undimmed and no
            // popup opens.
            return;
        }

        // The adapter gets products_list itself, the same list the submit handler walks later.
        VansaleReturnStockAdapter returnStockAdapter = new VansaleReturnStockAdapter(c, products_list, true);
        productsView.setAdapter(returnStockAdapter);
        productsView.setNestedScrollingEnabled(false);
        returnStockAdapter.notifyDataSetChanged();
        productsView.setLayoutManager(new LinearLayoutManager(c));

        // The anonymous listener can only capture effectively final locals, and the territory
        // lists were reassigned inside the try, so final copies are taken here.
        final List<OEDataRow> finalFrom_territory = from_territory;
        final List<OEDataRow> finalTo_territory = to_territory;

        submitDispute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    JSONArray stock_json = new JSONArray();

                    for (OEDataRow stocks:products_list
                         ) {
                        // Only rows with a positive quantity are sent. For example, rows with
                        // new_stock 0, 3 and 5 give a two-entry array with qty 3 and qty 5. If no
                        // row is positive, the array is empty and the request still goes out.
                        if (stocks.hasField("new_stock") && stocks.getInt("new_stock") > 0){
                            JSONObject stock_obj = new JSONObject();
                            stock_obj.put("product_id",stocks.getInt("product_id"));
                            stock_obj.put("qty",stocks.getInt("new_stock"));
                            stock_json.put(stock_obj);
                        }
                    }

                    // Dismissing fires the dismiss listener, which clears the dim before the
                    // request task starts.
                    popupWindow.dismiss();

                    // The territory ids sent are the first entries of each list, the same ones the
                    // product query used.
                    RequestStockTransfer(c,from_id,to_id,finalFrom_territory.get(0).getInt("id"),finalTo_territory.get(0).getInt("id"),stock_json);
                }
                catch (Exception e){
                    e.printStackTrace();
                }

            }
        });

        // A focusable popup can take input focus, which its quantity fields need.
        popupWindow.setFocusable(true);

        // dim the background and show the popup vertically centered
        scope.main().mainframe.getForeground().setAlpha(220);
        // Showing the popup is posted to the drawer layout's message queue, so it runs on the UI
        // thread after the work already queued there.
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });

        // set a listener on dismiss
        popupWindow.setOnDismissListener(
                new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        new AppScope(c).main().mainframe.getForeground().setAlpha(0);
                    }
                });
    }


    /**
     * Sends a create_stock_transfer call of type Van To Van carrying the chosen distributors,
     * territories and products, then reports the outcome. On an error, the alert's Resync button
     * calls this method again with the same arguments.
     */
    private void RequestStockTransfer(Context context,int from_id, int to_id, int from_territory_id, int to_territory_id, JSONArray stock_json){

        // A one-element array lets the anonymous callables write and read the message. An empty
        // string means success.
        final String[] error_msg = {""};

        PerformAsyncTask(context, "Requesting Stock Transfer", new Callable<String>() {
            @Override
            public String call() throws Exception {

                JSONObject jsonObj = new JSONObject();
                jsonObj.put("from_id",from_id);
                jsonObj.put("to_id",to_id);
                jsonObj.put("from_territory_id",from_territory_id);
                jsonObj.put("to_territory_id",to_territory_id);
                jsonObj.put("type","Van To Van");

                JSONObject value = new JSONObject();
                value.put("products",stock_json);

                jsonObj.put("config_json",value);

                OdooSyncResponse odooSyncResponse = new OdooSyncResponse();
                JSONObject jobj = new JSONObject();
                // The payload has this shape: data holds from_id, to_id, from_territory_id,
                // to_territory_id, type and config_json, and config_json.products holds the array
                // of product_id and qty entries.
                jobj.put("data",jsonObj);
                odooSyncResponse = new StockTransferDB(context).callMethod("create_stock_transfer", jobj, odooSyncResponse);
                // A null response, a null wrapper or a null result is each reported as no response
                // from the server.
                if (odooSyncResponse != null && odooSyncResponse.get() != null && odooSyncResponse.get().result != null) {
                    // A results.status of 203 is treated as a rejection, and its errmsg is shown.
                    // Any other result, including one with no status, counts as success and
                    // triggers a download of stock transfers.
                    if (odooSyncResponse.get().result.getJSONObject("results").has("status") && odooSyncResponse.get().result.getJSONObject("results").getInt("status") == 203){
                        error_msg[0] = odooSyncResponse.get().result.getJSONObject("results").getString("errmsg");
                    }
                    else {
                        StockTransferDB.syncStockTransfer(context);
                    }
                }
                else{
                    error_msg[0] = "No Response from server";
                }
                return null;
            }}, new Callable<String>() {
            @Override
            public String call() throws Exception {
                // An empty message shows the success toast; any other message opens the alert with
                // Resync and Close.
                if (error_msg[0].equalsIgnoreCase("")){
                    Toast.makeText(context, "Stock Transfer Requested Successfully", Toast.LENGTH_SHORT).show();
                }
                else {
                    ShowCustomAlertDialog(context, "Requesting Stock Transfer Error", error_msg[0], "Resync", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try{
                                RequestStockTransfer(context,from_id,to_id,from_territory_id,to_territory_id,stock_json);
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }, "Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                }
                // The page is refreshed after both success and error, so the list reflects
                // whatever the sync stored.
                RefreshPage();
                return null;
            }
        });
    }



    /**
     * Shows a popup whose from and to spinners are filled from the active distributors. Each list
     * is led by a placeholder with id 0, which the OK handler treats as no choice made.
     */
    public void showVanSelectorPopup(final Context ctx) throws Exception {
        View inflated = ((LayoutInflater) ctx.getSystemService(ctx.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.van_selector_popup, null);

        Spinner from_van = inflated.findViewById(R.id.from_van);
        Spinner to_van = inflated.findViewById(R.id.to_van);

        List<SpinnerObject> spinnerObjects = new ArrayList<>();
        List<SpinnerObject> toSpinnerObjects = new ArrayList<>();

        // The active flag is matched against the string 'true'.
        List<OEDataRow> distributorsList = new DistributorDB(ctx).selectRaw("active = 'true'");

        spinnerObjects.add(new SpinnerObject(0,"Select From"));
        for (OEDataRow distributor:distributorsList
             ) {
            spinnerObjects.add(new SpinnerObject(distributor.getInt("id"),distributor.getString("name")));
        }
        from_van.setAdapter( new ArrayAdapter(ctx,R.layout.spinner_item_newui,spinnerObjects));

        // The to spinner gets its own list and adapter, so its placeholder can read "Select To".
        toSpinnerObjects.add(new SpinnerObject(0,"Select To"));
        for (OEDataRow distributor:distributorsList
        ) {
            toSpinnerObjects.add(new SpinnerObject(distributor.getInt("id"),distributor.getString("name")));
        }
        to_van.setAdapter( new ArrayAdapter(ctx,R.layout.spinner_item_newui,toSpinnerObjects));


        final PopupWindow popupWindow = new PopupWindow(inflated, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        Button cancel = inflated.findViewById(R.id.cancelNumButton);
        Button ok = inflated.findViewById(R.id.okNumButton);

        cancel.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try{
                    // getId is cast to Integer; the ids stored above are distributor ids, or 0 for
                    // a placeholder.
                    int from_id = (Integer) ((SpinnerObject)from_van.getSelectedItem()).getId();
                    int to_id = (Integer) ((SpinnerObject)to_van.getSelectedItem()).getId();

                    // The popup closes before the choices are checked, so an invalid choice ends
                    // with a toast and the user has to reopen the selector.
                    new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();

                    // The checks run in order. A from id of 0 reports only the missing From. From
                    // 4 with To 0 reports the missing To. From 4 with To 4 reports that they are
                    // the same. From 4 with To 7 opens the product popup.
                    if (from_id == 0){
                        Toast.makeText(ctx,"Select From Distributor",Toast.LENGTH_SHORT).show();
                    }
                    else if(to_id == 0){
                        Toast.makeText(ctx,"Select To Distributor",Toast.LENGTH_SHORT).show();
                    }
                    else if(from_id == to_id){
                        Toast.makeText(ctx,"From and To Distributor cannot be same",Toast.LENGTH_SHORT).show();
                    }
                    else {
                        showStockTransferPopup(ctx, from_id, to_id);
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
        });

        popupWindow.setFocusable(true);

        // The background is dimmed while the selector is open; each way of closing it sets the
        // alpha back to 0.
        new AppScope(ctx).main().mainframe.getForeground().setAlpha(220);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
            }
        });

        new AppScope(ctx).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(new AppScope(ctx).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }


    /**
     * Adds a Sync menu entry that downloads stock transfers in a task and then reloads the list.
     */
    private void SetAdditionalMenuButton() {

        initMenuFragment();

        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {

                try {
                    PerformAsyncTask(mContext, "Downloading Stock Transfer", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            StockTransferDB.syncStockTransfer(mContext);
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            RefreshPage();
                            return null;
                        }
                    });
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                // The menu is closed after PerformAsyncTask has been called, and also when that
                // call threw.
                closeMenuFragment();
            }
        });

    }

    @Override
    public void LoadData() throws Exception {
        // position is reset to the first tab before the data is loaded.
        position = 0;
        setDataList(selectData());
    }

    @Override
    public void LoadDataAndSetupTabs() throws Exception {
        super.LoadDataAndSetupTabs();

        // Every tab is scanned and the last one named draft, in any letter case, is kept. If no
        // tab has that name, position keeps its prior value.
        for (int i = 0; i < mOriginalDataHashMap.size(); i++) {
            if (mOriginalDataHashMap.get(i).getName().equalsIgnoreCase("draft")) {
                position = i;
            }
        }
        mViewPager.setCurrentItem(position);
    }

    /**
     * Joins each transfer with its distributor and territory names, newest created first. The left
     * joins keep transfers whose referenced rows are missing, with those names left null.
     */
    private List<OEDataRow> selectData() {
        List<OEDataRow> mDataList = new ArrayList<>();

        try {
            Cursor cursor = db(getActivity()).RawQuery("select st.id, st.status, st.app_date, fd.name as from_dis, td.name as to_dis, ft.name as from_ter, tt.name as to_ter, st.create_date  from stock_transfer st\n" +
                    "left join res_distributor fd on fd.id = st.from_id left join res_distributor td on td.id = st.to_id left join res_territory ft on ft.id = st.from_territory_id left join res_territory tt on tt.id = st.to_territory_id order by st.create_date desc");
            List<OEColumn> columns = new ArrayList<>();
            columns.add(new OEColumn("id", "id",BaseFields.integer()));
            columns.add(new OEColumn("status", "status",BaseFields.varchar(256)));
            columns.add(new OEColumn("from_dis", "from_dis",BaseFields.varchar(256)));
            columns.add(new OEColumn("to_dis", "to_dis",BaseFields.varchar(256)));
            columns.add(new OEColumn("from_ter", "from_ter",BaseFields.varchar(256)));
            columns.add(new OEColumn("to_ter", "to_ter",BaseFields.varchar(256)));
            columns.add(new OEColumn("create_date", "create_date", BaseFields.varchar(256)));
            columns.add(new OEColumn("app_date", "app_date", BaseFields.varchar(256)));

            if (cursor.moveToFirst()) {
                do {
                    OEDataRow data = new OEDataRow();
                    for (OEColumn column:columns
                         ) {
                        data.put(column.getName(), db(getActivity()).createRowData(column, cursor));
                    }
                    mDataList.add(data);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            // If reading fails part way, the rows already collected are still returned after the
            // toast.
            Toast.makeText(getActivity(), "Failed to Load Stock Transfer", Toast.LENGTH_SHORT).show();
        }
        return mDataList;

    }

    @Override
    public View CreateListItemView(View convertView, OEDataRow data) {
        try {
            // A recycled row view is reused; a new one is inflated only when none is passed in.
            if (convertView == null)
                convertView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.stock_transfer_list_item, null);

            TextView from_dis = convertView.findViewById(R.id.from_dis);
            TextView from_ter = convertView.findViewById(R.id.from_ter);
            TextView to_dis = convertView.findViewById(R.id.to_dis);
            TextView to_ter = convertView.findViewById(R.id.to_ter);
            TextView req_date = convertView.findViewById(R.id.req_date);
            TextView app_date = convertView.findViewById(R.id.app_date);

            from_dis.setText("Distributor:"+data.getString("from_dis"));
            from_ter.setText("Territory:"+data.getString("from_ter"));

            to_dis.setText("Distributor:"+data.getString("to_dis"));
            to_ter.setText("Territory:"+data.getString("to_ter"));

            req_date.setText("Req Date:"+data.getLocalDateTime("create_date"));

            // The approval date is hidden when the row lacks it, so a recycled view does not keep
            // another row's date.
            if (data.hasField("app_date")){
                app_date.setVisibility(View.VISIBLE);
                app_date.setText("App Date:"+data.getLocalDateTime("app_date"));
            }
            else{
                app_date.setVisibility(View.GONE);
            }

        } catch (Exception exp) {
            // On an error the view is still returned, with whatever fields were set before the
            // failure.
            aLog.error(exp);
        }
        return convertView;
    }


    @Override
    public void onListViewItemClicked(OEDataRow row) throws Exception {
        Bundle bndl = new Bundle();
        // The details fragment receives the selected transfer's id under the key transfer_id.
        bndl.putInt("transfer_id",row.getInt("id"));
        scope.main().startChildFragment(new StockTransferDetails(),bndl,false);
    }


    @Override
    protected String setFragmentTitle() {
        return "Stock Transfer List";
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // StockTransferDB serves as the database helper for this list.
        return new StockTransferDB(context);
    }
}
