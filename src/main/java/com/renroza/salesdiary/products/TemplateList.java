/*
 * Shows active products grouped into one list row per template, with price, code, unit, name, a
 * count of available schemes and a thumbnail. LoadData calls fetchData, which reads each active
 * variant joined to its template and its scheme-mapping counts, then collapses the variants of
 * each template into a single row. CreateListItemView binds those rows and either shows a cached
 * image or downloads it in the background. The view is built once and cached in mView; the item
 * click, back handler, floating menu and territory button are wired at that point. Both the menu
 * sync and the sync-finish callback reload the list through RefreshPage.
 */
package com.renroza.salesdiary.products;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.cardview.widget.CardView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatproduct.BeatProductTargetDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.manageterritory.ResTerritoryList;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.utils.DrawerItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class TemplateList extends BaseTabLayoutFragment {

    public static final String TAG = "TemplateList";
    public static int UpdatedRecords = 0;
    int categ_id = 0;
    List<Object> updated_territory_ids;
    /**
     * Holds the fragment arguments; the back handler treats null as opened from the top level and
     * sends the user home.
     */
    Bundle bundle;
    boolean okButton = false;
    ProductsFavoriteDB productsFavoriteDB;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            // The arguments are read on every call, but the view below is only built when no
            // cached view exists, so a returning fragment reuses its earlier list and listeners.
            bundle = getArguments();

            if (mView == null) {
                productsFavoriteDB = new ProductsFavoriteDB(mContext);
                ProductTemplateDB default_db = new ProductTemplateDB(getActivity());
                List<OEDataRow> run = default_db.select();


                // An empty template table only raises a toast; the screen is still built so the
                // user can start a sync from it.
                if (run.size() < 1) {
                    Toast.makeText(getActivity(), " No product categories found, try performing master sync!", Toast.LENGTH_SHORT).show();
                }

                ShowAlldataInSeperateTab(true);
                EnableAsyncPageLoad(true);
                mView = super.onCreateView(inflater, container,
                        savedInstanceState);
                setHasOptionsMenu(true);
                setFragmentTitle();
                CardView button_layout = (CardView) mView.findViewById(R.id.button_layout_cardview);

                // The territory button shows only when the stored "advancedsetup" preference is
                // true; without a stored value, the activity's AdvancedSetup flag is used as the
                // default.
                if (scope.main().pref.getBoolean("advancedsetup", scope.main().AdvancedSetup)) {
                    button_layout.setVisibility(View.VISIBLE);
                } else {
                    button_layout.setVisibility(View.GONE);
                }

                if (mSearcListView == null)
                    mSearcListView = mView.findViewById(R.id.search_Listview);
                mSearcListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position is looked up in the filtered list, so a click during a
                        // search opens the row actually shown, not the one at that index in the
                        // full data.
                        onListViewItemClicked(mFilteredDataList.get(position));
                    }
                });

                scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {

                        // Back first closes an open search; otherwise it clears this handler and
                        // either goes to the home fragment or passes the press to the activity.
                        if (TemplateList.this.IsSearchVisible() != View.GONE) {
                            TemplateList.this.hideOffScreenSearchLayout();
                        } else if (bundle == null) {
                            scope.main().setOnBackPressed(null, null);
                            scope.main().startHomeFragment();
                        } else {
                            scope.main().setOnBackPressed(null, null);
                            scope.main().onBackPressed();
                        }

                    }
                }, requireActivity());

                SetAditionalMenuButton();

                button_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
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

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_base_tab_fragment_search, menu);
        // The search action opens the off-screen search over the template name and default_code
        // fields.
        menu.findItem(R.id.menu_base_tab_fragment_search)
                .getActionView()
                .setOnClickListener(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                showOffscreenSearchLayout(
                                        "Search by name or code",
                                        Arrays.asList("name", "default_code"));
                            }
                        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void SetAditionalMenuButton() {
        initMenuFragment();
        // The Add Product entry appears only when the admin role or the product-create feature
        // module is installed; Search and Sync are always added.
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
            public void onClicked(View view) {
                try {
                    showOffscreenSearchLayout(
                            "Search by name or code",
                            Arrays.asList("name", "default_code"));
                    closeMenuFragment();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View view) {

                try {
                    // A full product sync can run long, so it starts only after the user confirms;
                    // Cancel passes no listener and does nothing.
                    BaseFragment.ShowCustomAlertDialog(getActivity(), "Product Sync", "Product sync may take over 10 mins depending on assigned territories, are you sure you want to proceed?", true, "Sync", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The first callable runs the product full sync and then the beat
                            // product target sync, in that order; the second refreshes the page
                            // once they are done.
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
                closeMenuFragment();
            }
        });
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new ProductTemplateDB(context);
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return new ArrayList<DrawerItem>();
    }

    @Override
    public void LoadData() throws Exception {
        // The list shown is exactly what fetchData returns: one row per template, already carrying
        // scheme_count.
        setDataList(fetchData(bundle));
    }

    @Override
    public View CreateListItemView(View convertview, final OEDataRow templateRow) {
        try {
            ViewHolder holder;
            // A new row view gets a fresh holder stored as its tag; a recycled view reuses its
            // holder, and its fields are looked up again below.
            if (convertview == null) {
                LayoutInflater vi = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertview = vi.inflate(R.layout.category_list_item, null);

                holder = new ViewHolder();

                convertview.setTag(holder);
            } else {
                holder = (ViewHolder) convertview.getTag();
            }

            holder.template_name = (TextView) convertview.findViewById(R.id.template_name);
            holder.schemeName = (TextView) convertview.findViewById(R.id.schemeName);
            holder.template_code = (TextView) convertview.findViewById(R.id.template_code);
            holder.template_price = (TextView) convertview.findViewById(R.id.template_price);
            holder.template_uom = (TextView) convertview.findViewById(R.id.template_uom);

            holder.add_variant = (TextView) convertview.findViewById(R.id.add_variant);
            holder.variant_cart_image = (ImageView) convertview.findViewById(R.id.variant_cart_image);
            // Tagging the image view with the bound row lets the background download later check
            // whether this view still shows the same row.
            holder.variant_cart_image.setTag(templateRow);

            if (templateRow.hasField("list_price")) {
                // The price is rounded by MathHelper.roundConfig and prefixed with the activity's
                // currency symbol and a space.
                holder.template_price.setText(MainActivity.currency_symbol + " " + MathHelper.roundConfig(templateRow.getString("list_price")));
            }
            if (templateRow.hasField("default_code")) {
                holder.template_code.setText(templateRow.getString("default_code"));
            }
            if (templateRow.hasField("uom_id")) {
                String uom = templateRow.getM2ORecordValue("uom_id", "name");
                holder.template_uom.setText(uom);
            }
            if (templateRow.hasField("name")) {
                holder.template_name.setText(templateRow.getString("name"));
            }
            // scheme_count is produced by fetchData; 1 gives "1 Scheme Available", 3 gives "3
            // Schemes Available", and 0 or a missing field hides the label.
            if (templateRow.hasField("scheme_count") && templateRow.getInt("scheme_count") > 0) {
                holder.schemeName.setVisibility(View.VISIBLE);
                if (templateRow.getInt("scheme_count") == 1) {
                    holder.schemeName.setText("1 Scheme Available");
                } else {
                    holder.schemeName.setText(templateRow.getInt("scheme_count") + " Schemes Available");
                }
            } else {
                holder.schemeName.setVisibility(View.GONE);
            }

            try {
                // Rows with an image path use a local file cached under the app's external
                // "salesdiary" directory. Rows without a local path show the placeholder until a
                // download finishes, and rows with no path fall back to a Base64 "image" field or
                // the placeholder.
                if (templateRow.hasField("image_small_path")) {
                    if (templateRow.hasField("image_small_local")) {
                        File file = new File(getActivity().getExternalFilesDir("salesdiary") + "/" + templateRow.getString("image_small_local"));
                        if (file.exists()) {
                            Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                            holder.variant_cart_image.setImageBitmap(myBitmap);
                        } else {
                            holder.variant_cart_image.setImageResource(R.drawable.ic_product_placeholder);
                        }
                    } else {
                        holder.variant_cart_image.setImageResource(R.drawable.ic_product_placeholder);
                        // The holder is copied to a final local so the background callbacks can
                        // reach it.
                        ViewHolder finalHolder = holder;
                        // download the image in background, cache its local path, then show it
                        BaseFragment.PerformBackGroundTask(mContext, "Fetch Image", new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        // The downloaded file's path is written both to the
                                        // template table and to the in-memory row, so later binds
                                        // and reloads use the cached file instead of downloading
                                        // again.
                                        String path = FileHelper.downloadFile(mContext, new ProductTemplateDB(mContext), templateRow.getString("image_small_path"), "png");
                                        OEValues updateVal = new OEValues();
                                        updateVal.put("image_small_local", path);
                                        new ProductTemplateDB(mContext).update(updateVal, templateRow.getInt("id"));
                                        templateRow.put("image_small_local", path);

                                        return null;
                                    }
                                }, new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        // If the view has since been recycled for another row, its
                                        // tag no longer matches, and the result is dropped so it
                                        // cannot overwrite that row's image.
                                        if (finalHolder.variant_cart_image.getTag() != templateRow) {
                                            return null;
                                        }
                                        if (templateRow.hasField("image_small_local")) {
                                            File file = new File(getActivity().getExternalFilesDir("salesdiary") + "/" + templateRow.getString("image_small_local"));
                                            if (file.exists()) {
                                                Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                                finalHolder.variant_cart_image.setImageBitmap(myBitmap);
                                            } else {
                                                finalHolder.variant_cart_image.setImageResource(R.drawable.ic_product_placeholder);
                                            }
                                        } else {
                                            finalHolder.variant_cart_image.setImageResource(R.drawable.ic_product_placeholder);
                                        }
                                        return null;
                                    }
                                }

                        );
                    }
                } else {
                    if (templateRow.hasField("image")) {
                        Bitmap bmp = Base64Helper.getBitmapImage(mContext, templateRow.getString("image"));
                        holder.variant_cart_image.setImageBitmap(bmp);
                    } else {
                        holder.variant_cart_image.setImageResource(R.drawable.ic_product_placeholder);
                    }
                }

            } catch (Exception e) {
                // Any failure while loading the image leaves the placeholder in place instead of
                // failing the whole row.
                holder.variant_cart_image.setImageResource(R.drawable.ic_product_placeholder);
            }
            holder.add_variant.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("categ_id", templateRow.getM2ORecord("categ_id").getID());
                    bundle.putInt("categ_id", templateRow.getM2ORecord("categ_id").getID());
                    // The row's "id" is passed as template_id to the variant list screen, together
                    // with the template's category.
                    bundle.putInt("template_id", templateRow.getInt("id"));
                    scope.main().startDetailFragment(new ProductListNew(), bundle);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            BaseFragment.ShowAlertDialog(mContext, "Oops!", "Something went wrong . . .contact support team !");
        }
        return convertview;
    }

    @Override
    public void onListViewItemClicked(OEDataRow record) {
        Bundle bundle = new Bundle();
        // The detail screen gets the row id, its category id and product_tmpl_id, the template key
        // read from the variant in the query.
        bundle.putInt("id", record.getInt("id"));
        bundle.putInt("categ_id", record.getM2ORecord("categ_id").getID());
        bundle.putInt("template_id", record.getInt("product_tmpl_id"));

        scope.main().startDetailFragment(new TemplateDetails(), bundle);

    }

    /**
     * Holds the views of one list row so a recycled row view can be rebound.
     */
    public class ViewHolder {
        public TextView template_name;
        public TextView schemeName;
        public TextView template_code;
        public TextView template_price;
        public TextView template_uom;

        public TextView add_variant;


        public ImageView variant_cart_image;
    }

    @Override
    public String setFragmentTitle() {
        return "Product Templates";
    }
    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        try {
            RefreshPage();

        } catch (Exception e) {
            Toast.makeText(getActivity(), "Failed to refresh products list !!", Toast.LENGTH_SHORT).show();
        }
    }

    private List<OEDataRow> fetchData(Bundle bundle) throws Exception {
        String schemeIds = "";

        SaleSchemeDB schemeDB = new SaleSchemeDB(mContext);
        // Only the first row under "schemeIds" is used, and its scheme_id value is pasted straight
        // into both IN lists of the query. With no such row, the lists are empty, no mapping
        // matches, and both counts become 0.
        HashMap<String, List<OEDataRow>> response = schemeDB.FetchHomeSchemes(0, 0);

        if (response.containsKey("schemeIds") && response.get("schemeIds").size() > 0) {
            schemeIds = response.get("schemeIds").get(0).getString("scheme_id");
        }

        // The query returns one row per active variant, holding its template's columns, the number
        // of mappings of that variant among those schemes, and the number of mappings of its
        // template among them. Missing counts are turned into 0 by coalesce.
        Cursor cursor = db(mContext).RawQuery("select pt.*, coalesce( S.product_scheme, 0) as product_scheme,  coalesce(V.template_scheme,0) as template_scheme, p.product_tmpl_id from product_product p " +
                " LEFT JOIN product_uom as uom on uom.id = p.uom_id " +
                "  Left join (select product_id, count(id) as product_scheme from scheme_product_mapping where scheme_id in (" + schemeIds + ") group by product_id) S on S.product_id = p.id " +
                " Left join (select template_id, count(id) as template_scheme from scheme_product_mapping where scheme_id in (" + schemeIds + ")  group by template_id) V on V.template_id = p.product_tmpl_id " +
                " left join product_template pt on pt.id =  p.product_tmpl_id " +
                " WHERE  p.active = 'true' " +
                " group by p.id ");

        List<OEDataRow> records = new ArrayList<OEDataRow>();
        // Each cursor row is read through the model columns, the default columns and three extra
        // integer columns; any column missing from this list is not copied into the row.
        List<OEColumn> column_options = db(getActivity()).getModelColumns();
        column_options.addAll(db(getActivity()).getDefaultCols());
        column_options.add(new OEColumn("product_scheme", "Product Scheme", BaseFields.integer()));
        column_options.add(new OEColumn("template_scheme", "Template Scheme", BaseFields.integer()));
        column_options.add(new OEColumn("product_tmpl_id", "Product Template ID", BaseFields.integer()));
        if (cursor.moveToFirst()) {
            do {
                OEDataRow row = new OEDataRow();

                for (OEColumn col : column_options) {
                    row.put(col.getName(),
                            db(getActivity()).createRowData(col, cursor));
                }
                records.add(row);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // The group column is looked up once from the products model, using the fragment's group
        // key, and kept afterwards.
        if (GroupColumn == null) {
            GroupColumn = new ProductsDB(mContext).getModelColumn(GetGroupKey());
        }


        // group variants by template and keep one row per template with the summed scheme count
        HashMap<Integer, List<OEDataRow>> template_map = new HashMap<>();
        // Variants are bucketed by product_tmpl_id, keeping query order within each bucket.
        for (OEDataRow row : records) {
            if (template_map.containsKey(row.getInt("product_tmpl_id"))) {
                List<OEDataRow> templates = template_map.get(row.getInt("product_tmpl_id"));
                templates.add(row);
                template_map.put(row.getInt("product_tmpl_id"), templates);
            } else {
                List<OEDataRow> templates = new ArrayList<>();
                templates.add(row);
                template_map.put(row.getInt("product_tmpl_id"), templates);
            }
        }
        List<OEDataRow> rows = new ArrayList<>();
        // Rows come out in HashMap iteration order, not in query order.
        for (Map.Entry<Integer, List<OEDataRow>> entry : template_map.entrySet()) {
            List<OEDataRow> templates = entry.getValue();
            // The template count is taken once, from the first variant, because every variant of
            // that template carries the same value.
            int scheme_count = templates.get(0).getInt("template_scheme");
            for (OEDataRow row : templates) {
                // Example: two variants of one template with product_scheme 1 and 0 and
                // template_scheme 2 each give scheme_count 2+1+0 = 3.
                scheme_count = scheme_count + row.getInt("product_scheme");
            }

            templates.get(0).put("scheme_count", scheme_count);
            // The first variant's row stands for the whole template, so its fields are the ones
            // shown in the list.
            rows.add(templates.get(0));
        }
        return rows;
    }


}
