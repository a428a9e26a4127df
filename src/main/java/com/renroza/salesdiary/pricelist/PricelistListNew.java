/*
 * Lists sale pricelists (rows with p_type 'S') on a tabbed list screen and shows how many
 * retailers and territories use each one. The view is built once; onCreateView wires item taps, a
 * back-button handler and the floating menu. LoadData runs fetchData's raw SQL, turns each cursor
 * row into an OEDataRow, and hands the list to the base class. CreateListItemView binds each row,
 * and a tap opens that pricelist's details. The Sync menu entry and raiseSyncFinish both end in
 * RefreshPage, so the list reloads after a sync.
 */
package com.renroza.salesdiary.pricelist;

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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.cardview.widget.CardView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatproduct.BeatProductTargetDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.products.CreateProductMain;
import com.renroza.salesdiary.products.ProductsDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public class PricelistListNew extends BaseTabLayoutFragment {
    public static final String TAG = "PricelistListNew";
    public static int UpdatedRecords = 0;
    int categ_id = 0;
    boolean okButton = false;

    List<Object> updated_territory_ids;

    /**
     * Holds the fragment arguments read in onCreateView; the back handler uses whether it is null
     * to choose between going home and a normal back step.
     */
    Bundle bundle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            bundle = getArguments();
            // Builds the view only on the first call; later calls return the cached mView, so
            // listeners and menu buttons are not registered twice.
            if (mView == null) {
                // Both flags are set before super.onCreateView, which builds the base view.
                ShowAlldataInSeperateTab(true);
                EnableAsyncPageLoad(true);
                mView = super.onCreateView(inflater, container, savedInstanceState);
                setHasOptionsMenu(true);
                setFragmentTitle();
                CardView btnCardView = (CardView) mView.findViewById(R.id.button_layout_cardview);
                // Shows the button card only when the "advancedsetup" preference is true; when
                // nothing is stored, MainActivity.AdvancedSetup is the default.
                if (scope.main().pref.getBoolean("advancedsetup", MainActivity.AdvancedSetup))
                    btnCardView.setVisibility(View.VISIBLE);
                else
                    btnCardView.setVisibility(View.GONE);


                // Reuses the search list view if it is already set and looks it up in the layout
                // otherwise.
                if (mSearcListView == null)
                    mSearcListView = (ListView) mView.findViewById(R.id.search_Listview);

                mSearcListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position indexes mFilteredDataList, the current search results, so a
                        // tap resolves to the row shown and not to the unfiltered list.
                        onListViewItemClicked(mFilteredDataList.get(position));
                    }
                });

                // The first back press closes an open search overlay. Otherwise the handler
                // removes itself before navigating, so the next back event does not come back
                // here.
                scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        if (IsSearchVisible() != View.GONE) {
                            hideOffScreenSearchLayout();
                        } else {
                            // Without arguments the screen goes to the home fragment; when it was
                            // opened with arguments it takes a normal back step.
                            if (bundle == null) {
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
            }
        } catch (Exception e) {
            // Any failure during setup is shown as a generic alert, and the method still returns
            // whatever mView holds.
            ShowAlertDialog(getActivity(), "Oops!", "Something went wrong . . .contact support team !");
        }

        return mView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_base_tab_fragment_search, menu);
        MenuItem searchIcon = menu.findItem(R.id.menu_base_tab_fragment_search);
        View selectView = searchIcon.getActionView();
        selectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay search matches on the pricelist's name and default_code fields.
                showOffscreenSearchLayout("Search by name or code", Arrays.asList("name", "default_code"));
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Adds menu entries in order: Add Product first, shown only if either the IT-admin role or the
     * product-create feature module is installed, then Search, then Sync.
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
                        aLog.error(e);
                    }
                    // The menu closes even if opening the product form threw.
                    closeMenuFragment();
                }
            });
        }

        AddMenuButton("Search", R.drawable.ic_search_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    showOffscreenSearchLayout("Search by name or code", Arrays.asList("name", "default_code"));
                    // The menu closes only if the search overlay opened without an exception.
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

                    // Asks for confirmation first because the sync can be long; Cancel passes a
                    // null listener and only dismisses.
                    ShowCustomAlertDialog(getActivity(),
                            "Product Sync",
                            "Product sync may take over 10 mins depending on assigned territories, are you sure you want to proceed?",
                            true,
                            "Sync", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The first callable does the work: a full product sync, then
                                    // the beat-product target sync, in that order. The second
                                    // callable reloads the list with the new data.
                                    PerformAsyncTask(getActivity(), "Fetching territory products . . .", new Callable<String>() {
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
                            },
                            "Cancel", null);

                } catch (Exception e) {
                    aLog.error(e);
                }
                closeMenuFragment();
            }
        });
    }


    public Object databaseHelper(Context context) throws Exception {
        return new PricelistDB(context);
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // Returns an empty list, so this screen adds no drawer entries.
        return new ArrayList<DrawerItem>();
    }

    @Override
    public void LoadData() throws Exception {
        // Passes the fragment arguments to fetchData and gives the resulting rows to the base
        // list.
        setDataList(fetchData(bundle));
    }

    @Override
    public View CreateListItemView(View convertView, final OEDataRow row) {
        ViewHolder vHolder;
        try {
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.pricelist_in_product_list_item_new, null);

                vHolder = new ViewHolder();
                convertView.setTag(vHolder);
            } else
                vHolder = (ViewHolder) convertView.getTag();

            vHolder.pricelistName = (TextView) convertView.findViewById(R.id.pricelistName);
            vHolder.territoryCount = (TextView) convertView.findViewById(R.id.territoryCount);
            vHolder.retailerCount = (TextView) convertView.findViewById(R.id.retailerCount);
            vHolder.pricelistParent = (RelativeLayout) convertView.findViewById(R.id.pricelistParent);

            vHolder.pricelistName.setText(row.getString("name").toUpperCase());
            if (row.hasField("retailerMap")) {
                vHolder.retailerCount.setText(row.getString("retailerMap"));
            } else {
                vHolder.retailerCount.setText("0");
            }
            if (row.hasField("territoryMap")) {
                vHolder.territoryCount.setText(row.getString("territoryMap"));
            } else {
                vHolder.territoryCount.setText("0");
            }

            // The whole card is clickable and gives the same navigation as a list item tap.
            vHolder.pricelistParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onListViewItemClicked(row);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            // A bind failure is logged and shown as an alert; convertView is returned as it
            // stands.
            ShowAlertDialog(mContext, "Oops!", "Something went wrong . . .contact support team !");
        }

        return convertView;
    }

    @Override
    public void onListViewItemClicked(OEDataRow row) {
        // Opens PricelistProductSelector for the tapped pricelist in "details" mode; its card does the same.
        Bundle bundle = new Bundle();
        bundle.putInt("selected_pricelist_id", row.getInt("id"));
        bundle.putString("mode", "details");

        scope.main().startDetailFragment(new PricelistProductSelector(), bundle);
    }


    /**
     * Widget references stored in the item view's tag so a recycled view can find its holder.
     */
    public class ViewHolder {
        public TextView pricelistName;
        public TextView territoryCount;
        public TextView retailerCount;
        public RelativeLayout pricelistParent;
    }

    @Override
    public void raiseSyncFinish(Context ctx, Intent response) {
        try {
            RefreshPage();
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Failed to refresh products list !!", Toast.LENGTH_SHORT).show();
        }
    }

    private List<OEDataRow> fetchData(Bundle selection_args) throws Exception {
        Cursor cursor = null;
        List<OEDataRow> DataList = new ArrayList<OEDataRow>();
        // Left joins keep pricelists that have no retailers, territories or items, with counts of
        // 0. The distinct counts undo the row fan-out of the three joins: 2 retailers, 3
        // territories and 4 items give 2×3×4 = 24 joined rows, yet counts of 2, 3 and 4.
        cursor = db(mContext).RawQuery("select pp.*, count(distinct rr.id) as retailerMap, count(distinct rt.id) as territoryMap, count(distinct ppi.id) as prod_count from product_pricelist pp" +
                "   left join res_retailer rr on rr.pricelist_id = pp.id" +
                "  left join res_territory rt on rt.pricelist_id = pp.id" +
                "  left join product_pricelist_item ppi on ppi.pricelist_id = pp.id" +
                "  where p_type = 'S'" +
                "  group by pp.id ");

        // The column list is the model columns, then the default columns, then the three computed
        // ones. The names retailerMap, territoryMap and prod_count must match the SQL aliases
        // exactly, or createRowData cannot read them from the cursor.
        List<OEColumn> columns = db(getActivity()).getModelColumns();
        columns.addAll(db(getActivity()).getDefaultCols());
        columns.add(new OEColumn("retailerMap", "Retailer Mapping", BaseFields.integer()));
        columns.add(new OEColumn("territoryMap", "Territory Mapping", BaseFields.integer()));
        columns.add(new OEColumn("prod_count", "Product Count", BaseFields.integer()));

        // An empty result skips the loop, and an empty list is returned.
        if (cursor.moveToFirst()) {
            do {
                OEDataRow data = new OEDataRow();
                for (OEColumn column : columns) {
                    data.put(column.getName(), db(getActivity()).createRowData(column, cursor));
                }

                DataList.add(data);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Looks up the grouping column from GetGroupKey only the first time, using a new
        // PricelistDB.
        if (GroupColumn == null) {
            GroupColumn = new PricelistDB(mContext).getModelColumn(GetGroupKey());
        }

        return DataList;
    }

    @Override
    public String setFragmentTitle() {
        return "Products";
    }
}
