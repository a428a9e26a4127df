/*
 * Shows active products as a searchable list in which each row has an image, name, list price and
 * unit, and opens a detail screen when tapped. The view is built only once and then reused.
 * LoadData calls fetchData, which reads the current scheme ids from SaleSchemeDB and runs a raw
 * SQL query over product_product and scheme_product_mapping. Each cursor row becomes an OEDataRow
 * with a derived scheme_count, which CreateListItemView then renders. Menu buttons create a
 * product, open search, or run a product and beat target sync followed by RefreshPage. A
 * sync-finish broadcast also refreshes the list. While the fragment is shown, it takes over back
 * handling.
 */
package com.renroza.salesdiary.products;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.cardview.widget.CardView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.CircleImageView.CircularImageView;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatproduct.BeatProductTargetDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.manageterritory.ResTerritoryList;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

public class ProductListNew extends BaseTabLayoutFragment {

    public final static String TAG = "ProductListNew";
    public static int UpdatedRecords;
    /**
     * Holds the fragment arguments, or an empty Bundle when there are none; LoadData passes it to
     * fetchData so the list can be narrowed to one template_id.
     */
    Bundle bundle;
    ProductsFavoriteDB productsFavoriteDB;
    List<Object> updated_territory_ids;
    int categ_id = 0;
    boolean okButton = false;

    /**
     * Builds the layout only when mView is null, so later calls return the cached view and
     * listeners and the back callback are not registered again. Any exception shows a generic
     * alert and returns mView as it stands, which can still be null if the first build failed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            bundle = getArguments();
            // An empty bundle lets fetchData call containsKey without a null check.
            if (bundle == null) {
                bundle = new Bundle();
            }
            if (mView == null) {
                productsFavoriteDB = new ProductsFavoriteDB(mContext);

                ProductTemplateDB productTemplateDB = new ProductTemplateDB(getActivity());
                // A count of zero templates means master data has not been synced yet, so a hint
                // toast is shown but the screen still loads.
                int productTemplateIds = productTemplateDB.select().size();
                if (productTemplateIds < 1)
                    Toast.makeText(getActivity(), " No products found, try performing master sync!", Toast.LENGTH_SHORT).show();

                ShowAlldataInSeperateTab(true);
                EnableAsyncPageLoad(true);
                // The layout comes from the base tab fragment; everything below looks up views
                // inside it, so this call must come first.
                mView = super.onCreateView(inflater, container, savedInstanceState);
                setHasOptionsMenu(true);
                setFragmentTitle();
                CardView button_layout_cardview = (CardView) mView.findViewById(R.id.button_layout_cardview);

                // The territory button card is shown only when the "advancedsetup" preference is
                // true; if it was never stored, MainActivity.AdvancedSetup is the default.
                if (scope.main().pref.getBoolean("advancedsetup", MainActivity.AdvancedSetup))
                    button_layout_cardview.setVisibility(View.VISIBLE);

                else
                    button_layout_cardview.setVisibility(View.GONE);

                // The base class may already have bound the search list; it is looked up here only
                // when it is still null.
                if (mSearcListView == null)
                    mSearcListView = (ListView) mView.findViewById(R.id.search_Listview);
                mSearcListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position indexes mFilteredDataList, so a tap while filtering opens
                        // the filtered row and not the row at the same index in the full list.
                        onListViewItemClicked(mFilteredDataList.get(position));
                    }
                });
                // Back first closes a visible search overlay. Otherwise it clears this callback,
                // so it cannot catch the next press, and then leaves the screen.
                scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        if ((IsSearchVisible() != View.GONE)) {
                            hideOffScreenSearchLayout();
                        } else {
                            // Reads getArguments directly because the bundle field is never null.
                            // Without arguments the screen was opened at top level and returns
                            // home; with arguments it pops back to its caller.
                            if (getArguments() == null) {
                                scope.main().setOnBackPressed(null, null);
                                scope.main().startHomeFragment();
                            } else {
                                scope.main().setOnBackPressed(null, null);
                                scope.main().onBackPressed();
                            }
                        }
                    }
                }, requireActivity());
                SetAditionalMenuButton();

                button_layout_cardview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The territory list opens as a child fragment of this screen.
                        scope.main().startChildFragment(new ResTerritoryList(), null, true);
                    }
                });
            }
        } catch (Exception e) {
            BaseFragment.ShowAlertDialog(getActivity(), "Oops!", "Something went wrong . . .contact support team !");
        }
        return mView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The toolbar search action opens the same off-screen search as the menu Search button,
     * matching against name and default_code.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_base_tab_fragment_search, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_base_tab_fragment_search);
        searchItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOffscreenSearchLayout("Search by name or code", Arrays.asList("name", "default_code"));
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public String setFragmentTitle() {
        return "Products";
    }

    /**
     * Fills the floating menu. initMenuFragment must run before any AddMenuButton. "Add Product"
     * appears only when the role_it_admin or feature_product_create module is installed; Search
     * and Sync are always added. Each handler closes the menu after acting.
     */
    public void SetAditionalMenuButton() {
        initMenuFragment();
        if (ModulesConfig.IsInstalled("role_it_admin", getActivity()) || ModulesConfig.IsInstalled("feature_product_create", getActivity())) {
            AddMenuButton("Add Product", R.drawable.ic_add_white, new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    try {
                        scope.main().startDetailFragment(new CreateProductMain(), null);
                    } catch (Exception e) {
                        BaseFragment.aLog.error(e);
                    }
                    closeMenuFragment();
                }
            });
        }
        AddMenuButton("Search", R.drawable.ic_search_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    showOffscreenSearchLayout("Search by name or code", Arrays.asList("name", "default_code"));
                    closeMenuFragment();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // Sync needs confirmation; Cancel passes a null listener and does nothing. On
                    // confirm, the first callable runs the full product sync and then the beat
                    // product target sync behind a progress message. The second callable calls
                    // RefreshPage so the list shows the new data.
                    BaseFragment.ShowCustomAlertDialog(getActivity(), "Product Sync", "Product sync may take over 10 mins depending on assigned territories, are you sure you want to proceed?", true, "Sync", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BaseFragment.PerformAsyncTask(getActivity(), "Fetching territory products . . .", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    ProductsDB.PerformFullSync(getActivity(), false);
                                    BeatProductTargetDB.PerformSyncData(getActivity());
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
                    }, "Cancel", null);

                } catch (Exception e) {
                    BaseFragment.aLog.error(e);
                }
                // Runs even when showing the dialog throws, so the menu never stays open.
                closeMenuFragment();
            }
        });
    }

    /**
     * Supplies ProductsDB as the helper that db(...) returns, which fetchData uses for the raw
     * query and the column definitions.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new ProductsDB(context);
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return new ArrayList<>();
    }

    /**
     * Exceptions from fetchData are not caught here and reach the base fragment's loader.
     */
    @Override
    public void LoadData() throws Exception {
        setDataList(fetchData(bundle));

    }

    /**
     * Reuses convertView through a ViewHolder tag, but looks the child views up again on every
     * bind. Price shows lst_price as stored, and the unit is the uom_id record's name after " /";
     * for example "120.0" and " /Box". Any failure shows an alert and returns the partly filled
     * view.
     */
    @Override
    public View CreateListItemView(View convertView, OEDataRow row) {
        ViewHolder holder = null;
        try {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.product_list_item_new, null);
                holder = new ViewHolder();
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            holder.productImage = (CircularImageView) convertView.findViewById(R.id.productImage);
            holder.productName = (TextView) convertView.findViewById(R.id.productName);
            holder.productPrice = (TextView) convertView.findViewById(R.id.productPrice);
            holder.productUOMName = (TextView) convertView.findViewById(R.id.productUOMName);
            holder.productName.setText(row.getString("name"));
            holder.productPrice.setText(row.getString("lst_price"));
            holder.productUOMName.setText(" /" + row.getM2ORecord("uom_id").browse().getString("name"));
            ProductsDB.DisplayImage(mContext, holder.productImage, row);
        } catch (Exception e) {
            e.printStackTrace();
            BaseFragment.ShowAlertDialog(mContext, "Oops!", "Something went wrong . . .contact support team !");
        }
        return convertView;
    }

    @Override
    public void onListViewItemClicked(OEDataRow row) {
        // This local bundle hides the field, so the list's own arguments are left unchanged. The
        // detail screen receives the product id, its category id and its template id.
        Bundle bundle = new Bundle();
        bundle.putInt("id", row.getInt("id"));
        bundle.putInt("categ_id", row.getM2ORecord("categ_id").getID());
        bundle.putInt("template_id", row.getM2ORecord("product_tmpl_id").getID());
        scope.main().startDetailFragment(new ProductDetailsNew(), bundle);
    }

    /**
     * A failed refresh after sync only shows a toast, so the screen keeps its old list.
     */
    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        try {
            RefreshPage();
        } catch (Exception ae) {
            Toast.makeText(getActivity(),
                    "Failed to refresh products list !!",
                    Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Builds the list rows straight from SQL instead of the ORM so that each product can carry
     * counts of the schemes that cover it.
     */
    private List<OEDataRow> fetchData(Bundle bundle) throws Exception {
        SaleSchemeDB saleSchemeDB = new SaleSchemeDB(mContext);
        HashMap<String, List<OEDataRow>> mHashDataList = saleSchemeDB.FetchHomeSchemes(0, 0);
        String sch_ids = "";
        // Only the first row under the "schemeIds" key is used; its scheme_id string is pasted
        // into both IN clauses below. If the key or its rows are missing, sch_ids keeps its
        // initial value.
        if (mHashDataList.containsKey("schemeIds")) {
            if (mHashDataList.get("schemeIds").size() > 0) {
                OEDataRow row = mHashDataList.get("schemeIds").get(0);
                sch_ids = row.getString("scheme_id");
            }
        }


        String where = "";
        // A template_id argument adds one more AND condition, so the list shows only the variants
        // of that template.
        if (bundle.containsKey("template_id"))
            where += " and p.product_tmpl_id = " + bundle.getInt("template_id");
        // Each LEFT JOIN counts mapping rows for the selected schemes, one per product id and one
        // per template id. COALESCE turns "no match" into 0, and GROUP BY p.id keeps one output
        // row per product.
        String sql = "select p.*, " +
                " coalesce( S.product_scheme, 0) as product_scheme, " +
                " coalesce(V.template_scheme,0) as template_scheme  from product_product p  " +
                " LEFT JOIN product_uom as uom on uom.id = p.uom_id   " +
                " Left join (select product_id, count(id) as product_scheme from scheme_product_mapping where scheme_id in (" + sch_ids + ") group by product_id) S on S.product_id = p.id " +
                " Left join (select template_id, count(id) as template_scheme from scheme_product_mapping where scheme_id in (" + sch_ids + ")  group by template_id) V on V.template_id = p.product_tmpl_id " +
                " WHERE  p.active = 'true' " + where +
                " group by p.id ";

        Cursor cursor = db(mContext).RawQuery(sql);
        List<OEDataRow> mList = new ArrayList<>();
        // The columns read from the cursor are the model columns plus the default columns plus the
        // two computed counts. Without the last two additions, the aliased count columns would not
        // be copied into the rows.
        List<OEColumn> mColumns = db(getActivity()).getModelColumns();
        mColumns.addAll(db(getActivity()).getDefaultCols());
        mColumns.add(new OEColumn("product_scheme", "Product Scheme", BaseFields.integer()));
        mColumns.add(new OEColumn("template_scheme", "Template Scheme", BaseFields.integer()));

        if (cursor.moveToFirst()) {
            do {
                OEDataRow dataRow = new OEDataRow();
                for (OEColumn col : mColumns) {
                    dataRow.put(col.getName(), db(getActivity()).createRowData(col, cursor));
                }
                mList.add(dataRow);
            } while (cursor.moveToNext());
        }
        cursor.close();

        /*Resolve the grouping column*/
        if (GroupColumn == null)
            GroupColumn = new ProductsDB(mContext).getModelColumn(GetGroupKey());

        List<OEDataRow> mSortedList = new ArrayList<>();
        for (OEDataRow mRow : mList) {
            // A row's scheme count is its product-level count plus its template-level count. For
            // example, a product mapped directly in 2 schemes whose template appears in 1 gets
            // scheme_count 3.
            mRow.put("scheme_count", 0 + mRow.getInt("product_scheme") + mRow.getInt("template_scheme"));
            mSortedList.add(mRow);
        }

        return mSortedList;

    }

    /****
     * This class is used for Holding view objects of product list items.
     **/
    public class ViewHolder {

        public CircularImageView productImage;
        public TextView productName;
        public TextView productPrice;
        public TextView productUOMName;

    }

}
