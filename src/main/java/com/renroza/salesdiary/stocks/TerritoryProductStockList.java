/*
 * Shows the stock of each active product for one territory and distributor pair, read from the
 * local database and refreshed from the server. selectTerritoryProductInSequence builds each list
 * row from a joined query and adds the display_name that quick search filters on.
 * notifyDataChanged reloads those rows and saves them in originallist, which each search starts
 * from. If the list is empty when the view is created, beat territories and territory products are
 * downloaded in the background and the page is then reloaded. The edit popup converts an entered
 * quantity to a stock difference, writes a stock log, then downloads territory products again.
 */
package com.renroza.salesdiary.stocks;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.base.BaseO2MListFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.DraggableListView.DynamicListView;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.manageterritory.TerritoryService;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("deprecation")
public class TerritoryProductStockList extends BaseO2MListFragment {

    /**
     * Used as the key of the single navigation drawer entry built in drawerMenus.
     */
    public final static String TAG = TerritoryProductStockList.class.getSimpleName();
    Bundle bundle;
    TextView productTitleTextView;
    EditText quantity;
    /**
     * Passed as the count of the drawer entry; nothing in this class changes it.
     */
    public static int UpdatedRecords = 0;
    /**
     * Holds only territory_id, the argument list for the first download in onCreateView.
     */
    List<Object> t_id;
    /**
     * Both ids stay 0 when the fragment arguments lack them, for example for the instance created
     * in drawerMenus, and both go into the list query.
     */
    int territory_id, distributor_id;

    public TerritoryProductStockList() {
        // The options menu is turned back on at the end of onCreateView, after the Sync button has
        // been added.
        setHasOptionsMenu(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scope = new AppScope(getActivity());
        // Registers sync under the stock provider's authority, with a message for when it
        // completes.
        setSync(true, TerritoryProductStockProvider.AUTHORITY, "Stock Sync Complete");
        // The quick search below turns dragging on the DynamicListView on and off only when
        // allowRearrange is set.
        AllowRearrange();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Arguments are optional, so each key is checked before it is read.
        bundle = getArguments();
        if (bundle != null && bundle.containsKey("territory_id")) {
            territory_id = bundle.getInt("territory_id");
        }
        if (bundle != null && bundle.containsKey("distributor_id")) {
            distributor_id = bundle.getInt("distributor_id");
        }
        // Built only after territory_id is read, so the download below uses this screen's
        // territory.
        t_id = new ArrayList<>();
        t_id.add(territory_id);

        // Loaded here so an empty result can start a download.
        mRecordsList = selectTerritoryProductInSequence();

        if (bundle != null && bundle.containsKey("name")) {
            // The title uses the lower-cased name argument, for example "Stocks - north".
            scope.main().setTitle("Stocks - " + bundle.getString("name").toLowerCase());
        }

        // Load Product  when records are empty
        if (mRecordsList.size() == 0) {
            // Downloads only when the feature_too_many_products module is not installed; otherwise
            // an alert asks for a master sync instead.
            if (!ModulesConfig.IsInstalled("feature_too_many_products", mContext)) {
                BaseFragment.PerformBackGroundTask(getActivity(), "Fetching Territory Product . . .", new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                // Beat territories are downloaded before territory products, both
                                // in the first callable, which PerformBackGroundTask is given
                                // first.
                                TerritoryService.DownloadBeatTerritories(getActivity());
                                TerritoryProductDB.DownloadTerritoryProducts(getActivity(), t_id);
                                return null;
                            }
                        },
                        new Callable<String>() {
                            @Override
                            public String call() {
                                // Runs after the download and reloads rows from the database; this
                                // also resets originallist for search.
                                RefreshPage();
                                return null;
                            }
                        });
            } else {
                BaseFragment.ShowAlertDialog(mContext, "Oops!!", "Too many products. Please do Master sync or contact Support Team!!");
            }
        }

        setHasOptionsMenu(true);
        SetAdditionalMenuButton();

        // Filters on display_name, which selectTerritoryProductInSequence adds to every row.
        AllowQuickSearch(true, "Search Code", "display_name");

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void SetAdditionalMenuButton() {
        initMenuFragment();

        // Adds a Sync button to the menu fragment that repeats the same two downloads as
        // onCreateView, under the same module check.
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                if (!ModulesConfig.IsInstalled("feature_too_many_products", mContext)) {
                    BaseFragment.PerformAsyncTask(getActivity(), "Syncing  Distributor Stocks . . .", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    // A local list is built at click time from the current
                                    // territory_id; it hides the field of the same name.
                                    List<Object> t_id = new ArrayList<Object>();
                                    t_id.add(territory_id);
                                    TerritoryService.DownloadBeatTerritories(getActivity());
                                    TerritoryProductDB.DownloadTerritoryProducts(getActivity(), t_id);
                                    return null;
                                }
                            },
                            new Callable<String>() {
                                @Override
                                public String call() {
                                    // Reuses the sync-finished handler with a null intent to
                                    // reload the list.
                                    raiseSyncFinish(getActivity(), null);
                                    return null;
                                }
                            });
                } else {
                    BaseFragment.ShowAlertDialog(mContext, "Oops!!", "Too many products. Please do Master sync or contact Support Team!!");
                }
                // The menu closes on both branches, including when the alert is shown.
                closeMenuFragment();
            }
        });

    }

    /**
     * Adding Navigation Drawer Menus
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        List<DrawerItem> drawerItems = new ArrayList<DrawerItem>();
        // The new fragment gets no arguments, so until arguments are set its territory_id and
        // distributor_id stay 0.
        TerritoryProductStockList fragment = new TerritoryProductStockList();
        drawerItems.add(new DrawerItem(TAG, "Distributor Stock", UpdatedRecords, fragment));
        return drawerItems;
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new TerritoryProductDB(context);
    }

    /**
     * Requesting for a view layout for single Territory Product List row
     */
    @Override
    public LinearLayout CreateListItemView(final Context context, final OEDataRow row, View convertView) {

        try {
            // A recycled row view is reused; only a null one is inflated.
            if (convertView == null) {
                LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.distributor_stock_listitem, null);
            }

            TextView name = (TextView) convertView.findViewById(R.id.stocklistitem_name);
            TextView quantity = (TextView) convertView.findViewById(R.id.current_stock);
            TextView time = (TextView) convertView.findViewById(R.id.stock_listitem_time);
            LinearLayout stock_edit = (LinearLayout) convertView.findViewById(R.id.stock_edit);
            ImageView indicator = (ImageView) convertView.findViewById(R.id.picklistitem_idicator);

            // The edit control shows only with the feature_edit_stock module; INVISIBLE rather
            // than GONE keeps its space in the row.
            if (ModulesConfig.IsInstalled("feature_edit_stock",getActivity())) {
                stock_edit.setVisibility(View.VISIBLE);
                stock_edit.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        ShowStockPickerPopup(getActivity(),row);
                    }
                });
            } else {
                stock_edit.setVisibility(View.INVISIBLE);
            }

            if(row.hasField("total_quantity")) {
                // total_quantity is divided by the UOM's factor_inv from the join; for example, 24
                // with factor_inv 12 shows "2" and the uom_name.
                double stock = row.getDouble("total_quantity") / row.getDouble("factor_inv");
                quantity.setText(new StringBuilder().append(MathHelper.roundFloat((float) stock)).append(" ")
                        .append(row.getString("uom_name")).toString());
            }else {
                // Rows without total_quantity show zero in the product's UOM.
                quantity.setText("0 "+row.getString("uom_name"));
            }

            if (row.hasField("last_stock_check")) {
                // Shows the last stock check time after the quantity, or clears text left by a
                // recycled view.
                time.setText(" - " + OEDate.getDisplayDateTime(row.getLocalDateTime("last_stock_check")));
            } else {
                time.setText("") ;
            }

            indicator.setVisibility(View.VISIBLE);
            // A non-empty error takes priority and shows the pink indicator.
            if (row.hasField("error") && !row.getString("error").equalsIgnoreCase("")) {
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.picklist_indicator_pink));
            } else {
                // Unsynced rows show green when their id is negative and yellow otherwise; synced
                // rows hide the indicator.
                if(row.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                    if(row.getInt("id") < 0) {
                        indicator.setImageDrawable(getResources().getDrawable(R.drawable.picklist_indicator_green));
                    }else {
                        indicator.setImageDrawable(getResources().getDrawable(R.drawable.picklist_indicator_yellow));
                    }
                }else{
                    // The indicator is made visible again above whenever the row view is reused.
                    indicator.setVisibility(View.GONE);
                }
            }
            name.setText(row.getString("default_code") + " " + row.getString("name"));
        } catch (Exception e) {
            // On failure the error is logged and the partly filled view is still returned.
            aLog.error(e);
        }

        return (LinearLayout) convertView;
    }

    @Override
    public void raiseSyncFinish(Context context, Intent intent) {

        try {
            // Reloads rows and hands them to the adapter; RefreshPage then reloads again and also
            // resets originallist.
            mRecordsList = selectTerritoryProductInSequence();
            listAdapter.setData(mRecordsList);
            RefreshPage();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void OnChildItemClickedEvent(OEDataRow row) {
        try {
            Bundle selection = new Bundle();
            // The three many-to-one ids become the arguments of StockLogList; a missing record
            // throws and shows the toast below.
            selection.putInt("distributor_id", row.getM2ORecord("distributor_id").getID());
            selection.putInt("product_id", row.getM2ORecord("product_id").getID());
            selection.putInt("territory_id", row.getM2ORecord("territory_id").getID());
             /*
              * Navigate to Distributor Stock Details List Screen
              */
            scope.main().startChildFragment(new StockLogList(), selection, false);

        } catch (Exception e) {
            Toast.makeText(getActivity(), "Error Opening  Product Stock details", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hides the soft keyboard shown for the given view's window.
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Builds and shows the edit popup for one row: a reason spinner, a UOM spinner defaulting to
     * the product's own UOM, and a quantity field whose OK button writes a stock log.
     */
    public void ShowStockPickerPopup(final Context context, final OEDataRow row) throws Exception {
        ProductsDB productsDB = new ProductsDB(getActivity());
        // The product is read again from the products table; null means it was removed locally,
        // and no popup is shown.
        final OEDataRow product_row = productsDB.select(row.getM2ORecord("product_id").getID());

        if(product_row == null){
            BaseFragment.ShowAlertDialog(context,"Product Unavailable","This product is no longer available");
            return;
        }

        final ProductUomDB productUomDB = new ProductUomDB(getActivity());
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.distributor_stock_picker, null);
        // The popup is created focusable so the quantity field can take keyboard input.
        final PopupWindow popup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        productTitleTextView = (TextView) layout.findViewById(R.id.productname);
        final TextView currentStockBalance = (TextView) layout.findViewById(R.id.current_stock);
        productTitleTextView.setText(row.getM2ORecordValue("product_id","name")+" ("+row.getM2ORecordValue("product_id","default_code")+")");
        final Spinner uomSpinner = (Spinner) layout.findViewById(R.id.product_uom_spn);
        final Spinner reasonSpn = (Spinner) layout.findViewById(R.id.reason_spn);
        final EditText comment = (EditText) layout.findViewById(R.id.edt_comment);
        LinearLayout reasonLinearLayout = (LinearLayout) layout.findViewById(R.id.reason_lyt);
        LinearLayout commentLinearLayout = (LinearLayout) layout.findViewById(R.id.comments_lyt);

        reasonLinearLayout.setVisibility(View.VISIBLE);
        commentLinearLayout.setVisibility(View.VISIBLE);
        List<SpinnerObject> spinnerlist = new ArrayList<>();
        // A blank entry with id 0 comes first, so no reason is chosen by default.
        spinnerlist.add(new SpinnerObject(0, ""));

        //Bind the data to the reasons spinner
        try{
            // Reasons are beat activity types whose action_type is "Stock Deviation"; if the
            // lookup fails, the spinner keeps only the blank entry.
            String sel = "action_type = ?";
            String[] args = {"Stock Deviation"};
            List<SpinnerObject> reasons = null;
            BeatActivityTypeDB beatActivityTypeDB = new BeatActivityTypeDB(getActivity());
            reasons = beatActivityTypeDB.SelectSpinnerData("id","name",sel,args,null);
            spinnerlist.addAll(reasons);
        }catch (Exception e){
            e.printStackTrace();
        }

        ArrayAdapter<SpinnerObject> spinnerArrayAdapter = new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, spinnerlist);
        reasonSpn.setAdapter(spinnerArrayAdapter);
        //Set default value as empty value at 0th place of the reasons spinner
        for (SpinnerObject spinnerObject : spinnerlist) {
            // Selects the id 0 entry, which is the blank one added first at index 0.
            if (String.valueOf(spinnerObject.getId()).equalsIgnoreCase("0")) {
                reasonSpn.setSelection(spinnerlist.indexOf(spinnerObject));
                break;
            }
        }

        //Bind the data to the Product UOM spinner
        String selection="";
        // Other UOMs must be active, not hidden in stock and in the same category as the product's
        // UOM.
        selection += "category_id = ? and active = 'true' and hide_in_stock = 'false'";
        // The product's own UOM is excluded here because it is added to the end of the list below.
        selection += " and id not in (" + productUomDB.select(product_row.getM2ORecord("uom_id").getID()).get("id") + ")";
        String uomCategory = "";
        OEDataRow currentUomRow = productUomDB.select(product_row.getM2ORecord("uom_id").getID());
        // The category id is passed as the single selection argument for the "category_id = ?"
        // placeholder.
        uomCategory = "" + currentUomRow.getM2ORecord("category_id").getID();
        String[] selectionArgs = {uomCategory};
        List<SpinnerObject> uoms = null;
        uoms = new ProductUomDB(context).SelectSpinnerData("id", "name", selection, selectionArgs, null);

        // Add default uom to End of List
        uoms.add(new SpinnerObject(currentUomRow.getInt("id"),currentUomRow.getString("name")));

        ArrayAdapter<SpinnerObject> adapter = new ArrayAdapter<SpinnerObject>(getActivity(), R.layout.spinner_item_bold, uoms);
        uomSpinner.setAdapter(adapter);
        // Selects the last entry, the product's own UOM added just above.
        uomSpinner.setSelection(uoms.size()-1);


        quantity = (EditText) layout.findViewById(R.id.quantity);
        quantity.setFocusable(true);

        // Show the current Stock Balance
        if (row.hasField("total_quantity")) {
            // Shows the current balance rounded to two decimals in the product's UOM.
            currentStockBalance.setText(MathHelper.round(row.getInt("total_quantity") / row.getDouble("factor_inv"), 2).toString() + " " + row.getString("uom_name"));
        } else {
            currentStockBalance.setText("0 "+row.getString("uom_name"));
        }

        Button okButton = (Button) layout.findViewById(R.id.okNumButton);
        okButton.setOnClickListener(new SingleClickListener() {
            public void onClicked(View v) {
                try {
                    // Empty input only shows a toast; nothing is written.
                    if (!quantity.getText().toString().equalsIgnoreCase("")) {
                        TerritoryProductStockDB territoryProductStockDB= new TerritoryProductStockDB(getActivity());
                        Integer uom_id = (Integer) ((SpinnerObject) uomSpinner.getSelectedItem()).getId();
                        Integer rs_id = (Integer) ((SpinnerObject) reasonSpn.getSelectedItem()).getId();
                        OEDataRow uomRow = productUomDB.select(uom_id);
                        // The entered count is multiplied by the chosen UOM's factor_inv and
                        // rounded; for example, 3 with factor_inv 12 gives 36. Text that is not a
                        // whole number makes Integer.valueOf throw, and the catch below shows a
                        // toast.
                        Integer calculatedStock = MathHelper.round(Integer.valueOf(quantity.getText().toString()) * uomRow.getDouble("factor_inv"), 0).intValue();
                        // Without a current total, the whole converted amount is logged.
                        Integer metaStock = calculatedStock;
                        if (row.hasField("total_quantity")) {
                            // The log holds the difference from the current total; for example, 36
                            // entered against 24 logs 12, and 20 logs -4.
                            metaStock = MathHelper.round(calculatedStock - row.getDouble("total_quantity"), 0).intValue();
                        }

                        // Writes the stock log with type "d", the chosen reason id (0 when blank)
                        // and the comment prefixed with "Stock Edit : ".
                        territoryProductStockDB.CreateStockLog(metaStock, product_row.getInt("id"), row.getM2ORecord("territory_id").getID(), row.getM2ORecord("distributor_id").getID(), "d", rs_id,"Stock Edit : " + comment.getText().toString(),null);

                        // Hide Soft Keyboard
                        hideKeyboard(getActivity(), quantity);
                        popup.dismiss();
                        // The list is reloaded from local data at once, before the background
                        // download refreshes it again.
                        mRecordsList = selectTerritoryProductInSequence();
                        listAdapter.setData(mRecordsList);
                        listAdapter.notifyDataSetChanged();

                        PerformBackGroundTask(getActivity(), "Syncing Territory Product Stock . . .", new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        List<Object> t_id = new ArrayList<Object>();
                                        t_id.add(territory_id);
                                        // Downloads territory products again for this territory,
                                        // then RefreshPage reloads the list and resets
                                        // originallist.
                                        TerritoryProductDB.DownloadTerritoryProducts(mContext, t_id);
                                        return null;
                                    }
                                },
                                new Callable<String>() {
                                    @Override
                                    public String call() {
                                        RefreshPage();
                                        return null;
                                    }
                                });
                    } else {
                        Toast.makeText(getActivity(), "Enter valid quantity", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Kindly check Qty AND UoM", Toast.LENGTH_LONG).show();
                }
            }
        });

        Button cancelbutton = (Button) layout.findViewById(R.id.cancelNumButton);
        cancelbutton.setOnClickListener(new SingleClickListener() {
            public void onClicked(View v) {
                hideKeyboard(getActivity(), quantity);
                popup.dismiss();
            }
        });

        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                // Clears the dimmed foreground set when the popup opens, on any dismissal.
                AppScope scope = new AppScope(getActivity());
                scope.main().mainframe.getForeground().setAlpha(0);
            }
        });
        popup.setFocusable(true);

        // Dims the main frame behind the popup with foreground alpha 220.
        new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(220);
        // Posted to the drawer layout so the popup is shown from the main thread's queue, then
        // focus goes to the quantity field.
        scope.main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popup.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
                quantity.requestFocus();
            }
        });
    }



    @Override
    public Boolean isMainModule() {
        return true;
    }

    /**
     * List the Territory Products in sequence by satisfying the join for Products
     */
    private List<OEDataRow> selectTerritoryProductInSequence() {
        // Rows come only from active territory_product records for this territory and distributor,
        // sorted by priority descending and then by sequence.
        List<OEDataRow> data = new ArrayList<OEDataRow>();
        try {
            // Left outer joins keep stock rows whose product, UOM or distributor is not stored
            // locally, with null joined columns.
            String query = "select tp.*,p.name,p.default_code,p.is_new, p.active as product_active, d.name as distributor_names,uom.name as uom_name, uom.factor_inv as factor_inv from territory_product tp LEFT OUTER JOIN product_product p on tp.product_id = p.id  LEFT OUTER JOIN product_uom as uom on uom.id = p.uom_id   LEFT OUTER JOIN res_distributor d on tp.distributor_id = d.id  WHERE tp.active='true' and  tp.territory_id = "+territory_id+" and tp.distributor_id = "+distributor_id+" order by tp.priority DESC,tp.sequence";
            Cursor cursor = db(getActivity()).RawQuery(query);
            // Column list is the model's columns plus the default columns plus the joined aliases;
            // each is read from the cursor by name through createRowData.
            List<OEColumn> cols = db(getActivity()).getModelColumns();
            cols.addAll(db(getActivity()).getDefaultCols());
            cols.add(new OEColumn("name", "Name", BaseFields.varchar(50)));
            cols.add(new OEColumn("is_new", "Is New", BaseFields.bool(false)));
            cols.add(new OEColumn("product_active", "Product Active", BaseFields.bool()));
            cols.add(new OEColumn("default_code", "default_code", BaseFields.varchar(10)));
            cols.add(new OEColumn("distributor_names", "distributor_names", BaseFields.varchar(70)));
            cols.add(new OEColumn("uom_name", "uom_name",BaseFields.integer()));
            cols.add(new OEColumn("factor_inv", "uom_name",BaseFields.integer()));
            if (cursor.moveToFirst()) {
                do {
                    OEDataRow row = new OEDataRow();
                    for (OEColumn col : cols) {
                        row.put(col.getName(), db(getActivity()).createRowData(col, cursor));
                    }
                    // display_name is the text the quick search matches, for example "A12 Soap".
                    row.put("display_name",row.getString("default_code") + " " + row.getString("name"));
                    data.add(row);
                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception e) {
            // On failure the toast is shown and the rows added before it are returned, possibly
            // none.
            Toast.makeText(getActivity(), "Failed to load product sequence", Toast.LENGTH_SHORT).show();
        }
        return data;
    }

    //Quick Search
    @Override
    public void AllowQuickSearch(boolean visible, String hint, final String filterkey) {
        // Filters on submit and restores the full list on short text; originallist is the full
        // list in both cases.
        SearchView.OnQueryTextListener listener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                List<OEDataRow> filteredRows = new ArrayList<OEDataRow>();
                // Each search starts from originallist, so a new query does not narrow the last
                // result.
                mRecordsList = originallist;
                // Queries under three characters restore the full list and turn dragging back on.
                if (query != null && query.length() >= 3) {
                    // Dragging is turned off while a filtered list is shown.
                    if (allowRearrange) {
                        ((DynamicListView) listView).AllowDrag(false);
                    }
                    for (int i = 0; i < mRecordsList.size(); i++) {
                        OEDataRow row = mRecordsList.get(i);
                        if (row.get(filterkey) != null) {
                            if (row.get(filterkey).getClass().equals(OEM2ORecord.class)) {
                                // Many-to-one values are lower-cased and compared with the query
                                // as typed; the string branch below lower-cases both.
                                if (row.getM2ORecord(filterkey).getValue().toLowerCase().contains(query)) {
                                    filteredRows.add(row);
                                }
                            } else {
                                if(row.get(filterkey).getClass().equals(String.class) && !String.valueOf(filterkey).equalsIgnoreCase("")) {
                                    if (row.getString(filterkey).toLowerCase().contains(query.toLowerCase())) {
                                        filteredRows.add(row);
                                    }
                                }else{
                                    // Values that are neither many-to-one records nor strings are
                                    // kept without matching.
                                    filteredRows.add(row);
                                }
                            }
                        } else {
                            // Rows without the filter key are dropped and logged by id.
                            if (row.get("id") != null) {
                                Log.d("Debugging", "Missing ID:" + row.get("id").toString());
                            }
                        }

                    }
                    mRecordsList = filteredRows;

                    listAdapter.setData(mRecordsList);
                } else {
                    listAdapter.setData(originallist);
                    if (allowRearrange) {
                        ((DynamicListView) listView).AllowDrag(true);
                    }
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Only short text resets the list here; filtering itself waits for submit.
                if (query == null || query.length() < 3) {
                    listAdapter.setData(originallist);
                    mRecordsList = originallist;
                    if (allowRearrange) {
                        ((DynamicListView) listView).AllowDrag(true);
                    }
                }
                return true;
            }
        };
        scope.main().AllowQuickSearch(visible, hint, listener);
    }

    private void RefreshPage() {
        notifyDataChanged();
    }

    @Override
    public void notifyDataChanged() {
        // Reloads rows and saves them as originallist, the baseline for quick search.
        mRecordsList = selectTerritoryProductInSequence();
        originallist  = mRecordsList;
        listAdapter.setData(mRecordsList);
    }

    @Override
    public String setFragmentTitle() {
        return "Distributor Stock";
    }
}
