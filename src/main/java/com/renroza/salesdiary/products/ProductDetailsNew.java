/*
 * Shows one product's details as a tabbed fragment with four visible tabs: basic fields, sale
 * schemes, price lists and a grid of catalogue files. onCreate reads ids from the argument bundle,
 * and onCreateView loads the product and template rows once, binds every view and attaches the tab
 * listeners. Each tab click first calls refreshTabs to highlight that tab. It then runs a render
 * method that shows one of three containers (detailsContentLayout, fakeListView, images_gridview),
 * hides the others and fills the visible one. The catalogue tab refills the shared catalogs_list
 * that ProdCatGridAdapter reads; the adapter downloads files that have no local copy, writes the
 * local file name back to the catalog table, and opens files through startViewIntent.
 */
package com.renroza.salesdiary.products;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.renroza.salesdiary.ProductCatelog.ProductCatelogDB;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.base.BaseDetailFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.CircleImageView.CircularImageView;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.pricelist.PricelistDB;
import com.renroza.salesdiary.pricelist.PricelistProductSelector;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.FileHelper;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.utils.OEDate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Every tab's views live in one inflated layout. Whichever render method ran last decides which of
 * the three content containers is visible.
 */
public class ProductDetailsNew extends BaseDetailFragment {

    /**
     * All of these views are bound in onCreateView, so the render methods and refreshTabs can only
     * run after it has bound them.
     */
    TextView templateName, productName, listPrice, uomName, description, taxID, mrpPrice, hsnCode;
    /**
     * Filled by ProductsDB.DisplayImage from product_row. Tapping it opens a full-size popup.
     */
    CircularImageView productImage;

    // cards Initialize
    LinearLayout aboutProduct, products, schemes, pricelist, catalogue, taxLayout, hsnLayout;
    /**
     * Tab labels that refreshTabs recolours. The active tab gets one colour and every other tab
     * gets another.
     */
    TextView aboutProductText, productsText, schemesText, pricelistText, catalogueText;
    /**
     * Underline views for the tabs. After refreshTabs runs, exactly one of them is visible.
     */
    View aboutProductIndicator, productsIndicator, schemesIndicator, pricelistIndicator, catalogueIndicator;
    /**
     * detailsContentLayout holds the about-tab fields. fakeListView is a plain LinearLayout that
     * the scheme and price-list render methods clear and then fill row by row.
     */
    LinearLayout detailsContentLayout, fakeListView;
    /**
     * Catalogue grid. After each fill, setGridViewHeightBasedOnChildren sets its height
     * explicitly.
     */
    GridView images_gridview;

    /**
     * Ids from the fragment arguments. Each stays 0 when onCreate does not overwrite it.
     */
    int product_id = 0, template_id = 0, partner_id = 0, beatscheduleid = 0;

    /**
     * The argument bundle, kept after onCreate reads it.
     */
    Bundle bundle;
    /**
     * Both rows start empty and are replaced in onCreateView. renderAbout reads these cached
     * copies and never reloads them.
     */
    OEDataRow template_row = new OEDataRow();
    OEDataRow product_row = new OEDataRow();
    /**
     * Shared between the catalogue click handler, which clears and refills it, and
     * ProdCatGridAdapter, which reads it directly on every call rather than keeping its own copy.
     */
    ArrayList<OEDataRow> catalogs_list = new ArrayList<>();

    public static final int SELECT_IMAGE = 1;

    /**
     * Fixed title that this fragment reports to its base class.
     */
    @Override
    public String setFragmentTitle() {
        return "Template Details";
    }

    /**
     * Returns a new ProductTemplateDB on each call. The base class uses it as this fragment's
     * database helper.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new ProductTemplateDB(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments may be null when the fragment was created without them. Each read below checks
        // for that first.
        bundle = getArguments();
        if (bundle != null && bundle.containsKey("id")) {
            // "id" is taken whenever the key exists, so an explicit 0 or a negative value is kept
            // as given.
            product_id = bundle.getInt("id");
        }
        // Bundle.getInt returns 0 for a missing key, so this > 0 test covers both a missing key
        // and a non-positive value. For example, template_id = -3 in the bundle leaves the field
        // at 0. The next two reads follow the same rule.
        if (bundle != null && bundle.getInt("template_id") > 0) {
            template_id = bundle.getInt("template_id");
        }
        if (bundle != null && bundle.getInt("partner_id") > 0) {
            partner_id = bundle.getInt("partner_id");
        }
        if (bundle != null && bundle.getInt("beatscheduleid") > 0) {
            beatscheduleid = bundle.getInt("beatscheduleid");
        }
    }

    /**
     * Builds the whole screen in one try block. If any step throws, the exception is printed, the
     * remaining steps are skipped, and mView is returned as far as it got. Listeners attached
     * after the failing step are then never set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            mView = inflater.inflate(R.layout.product_template_details, container, false);
            // The title comes from the base class's getTitle().
            scope.main().setTitle(getTitle());

            // Image
            productImage = (CircularImageView) mView.findViewById(R.id.productImage);

            // cards
            aboutProduct = (LinearLayout) mView.findViewById(R.id.aboutProduct);
            products = (LinearLayout) mView.findViewById(R.id.products);
            schemes = (LinearLayout) mView.findViewById(R.id.schemes);
            pricelist = (LinearLayout) mView.findViewById(R.id.pricelist);
            catalogue = (LinearLayout) mView.findViewById(R.id.catalogue);
            detailsContentLayout = (LinearLayout) mView.findViewById(R.id.detailsContentLayout);
            fakeListView = (LinearLayout) mView.findViewById(R.id.fakeListView);
            images_gridview = (GridView) mView.findViewById(R.id.images_gridview);
            taxLayout = (LinearLayout) mView.findViewById(R.id.taxLayout);
            hsnLayout = (LinearLayout) mView.findViewById(R.id.hsnLayout);

            aboutProductText = (TextView) mView.findViewById(R.id.aboutProductText);
            productsText = (TextView) mView.findViewById(R.id.productsText);
            schemesText = (TextView) mView.findViewById(R.id.schemesText);
            pricelistText = (TextView) mView.findViewById(R.id.pricelistText);
            catalogueText = (TextView) mView.findViewById(R.id.catalogueText);

            aboutProductIndicator = mView.findViewById(R.id.aboutProductIndicator);
            productsIndicator = mView.findViewById(R.id.productsIndicator);
            schemesIndicator = mView.findViewById(R.id.schemesIndicator);
            pricelistIndicator = mView.findViewById(R.id.pricelistIndicator);
            catalogueIndicator = mView.findViewById(R.id.catalogueIndicator);


            // about
            productName = (TextView) mView.findViewById(R.id.productName);
            templateName = (TextView) mView.findViewById(R.id.templateName);
            listPrice = (TextView) mView.findViewById(R.id.listPrice);
            mrpPrice = (TextView) mView.findViewById(R.id.mrpPrice);
            uomName = (TextView) mView.findViewById(R.id.uomName);
            description = (TextView) mView.findViewById(R.id.description);
            taxID = (TextView) mView.findViewById(R.id.taxID);
            hsnCode = (TextView) mView.findViewById(R.id.hsnCode);

            // Starts in the about-tab state: only the details container is visible.
            detailsContentLayout.setVisibility(View.VISIBLE);
            fakeListView.setVisibility(View.GONE);
            images_gridview.setVisibility(View.GONE);

            // Both rows are read once here by their ids. Later tab switches reuse these copies, so
            // changes made elsewhere appear only when the view is created again.
            template_row = new ProductTemplateDB(mContext).select(template_id);
            product_row = new ProductsDB(mContext).select(product_id);
            // refreshTabs runs before renderAbout here and in every tab handler, so the highlight
            // changes even if the render step then fails.
            refreshTabs("about");
            renderAbout();

            // Re-renders the about tab from the cached rows without another database read.
            aboutProduct.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshTabs("about");
                    renderAbout();
                }
            });
            // The products tab is hidden, although refreshTabs still has a case for it.
            products.setVisibility(View.GONE);
            // A failure while loading schemes is printed and shown to the user as a short toast.
            schemes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshTabs("schemes");
                    try {
                        renderSchemes();
                    } catch (Exception e) {
                        Toast.makeText(mContext, "Error loading schemes.", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            });

            // A failure in renderPricelists is only printed. fakeListView has already been cleared
            // by then, so it stays empty or partly filled and no message appears.
            pricelist.setVisibility(View.VISIBLE);
            pricelist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshTabs("pricelist");
                    try {
                        renderPricelists();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Reloads catalog rows from ProductCatelogDB on every click, keeping only rows whose
            // active column is the text 'true' and whose product_id matches this product.
            catalogue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshTabs("catalogue");
                    List<OEDataRow> catalogResult = null;

                    // Cleared before the query, so a failed or empty query leaves the list empty
                    // instead of showing rows from an earlier load.
                    catalogs_list.clear();
                    try{
                        // The filter is a raw where-clause with product_id appended as text.
                        catalogResult = new ProductCatelogDB(getActivity()).selectRaw("active = 'true' and product_id = " + product_id);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    // A null result (query threw) and an empty result both leave catalogs_list
                    // empty, and renderCatalogue then shows its no-catalog toast.
                    if(catalogResult != null && catalogResult.size()>0){
                        catalogs_list.addAll(catalogResult);
                    }

                    renderCatalogue();
                }
            });

            // Draws the product image from product_row. The tap handler passes image_local_path
            // from the same row to the full-image popup.
            ProductsDB.DisplayImage(mContext, productImage, product_row);
            productImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductsDB.showFullImagePopup(mContext, product_row.getString("image_local_path"));
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mView;
    }

    /**
     * Shows the catalogue grid and hides the other containers. With rows present it gets a new
     * adapter and its height is recomputed for 3 columns; with none, the grid is shown but only a
     * toast is added.
     */
    private void renderCatalogue() {
        fakeListView.setVisibility(View.GONE);
        detailsContentLayout.setVisibility(View.GONE);
        images_gridview.setVisibility(View.VISIBLE);
        if(catalogs_list.size() > 0){
            ProdCatGridAdapter prodCatGridAdapter = new ProdCatGridAdapter();
            images_gridview.setAdapter(prodCatGridAdapter);
            // Must come after setAdapter. setGridViewHeightBasedOnChildren reads the adapter,
            // returns early when it is null, and measures item 0, which exists only because this
            // branch requires a non-empty list.
            setGridViewHeightBasedOnChildren(images_gridview, 3);
        }else{
            Toast.makeText(mContext, "No Catalog Found", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the details container with the tax and HSN rows, then copies fields from the cached
     * product and template rows into the text views.
     */
    private void renderAbout() {
        fakeListView.setVisibility(View.GONE);
        detailsContentLayout.setVisibility(View.VISIBLE);
        taxLayout.setVisibility(View.VISIBLE);
        hsnLayout.setVisibility(View.VISIBLE);
        images_gridview.setVisibility(View.GONE);
        productName.setText(product_row.getString("name"));
        templateName.setText(template_row.getString("name"));
        listPrice.setText(product_row.getString("lst_price"));
        // Each optional field below shows "Not Set" when hasField reports it absent from the row.
        if(product_row.hasField("mrp")){
            mrpPrice.setText(product_row.getString("mrp"));
        } else mrpPrice.setText("Not Set");

        // The unit name is reached by following the uom_id many-to-one link with browse() and
        // reading that record's name.
        uomName.setText(product_row.getM2ORecord("uom_id").browse().getString("name"));

        if(product_row.hasField("tax_master_id")){
            // The tax text is the name of the linked tax_master_id record, not a stored string on
            // the product.
            taxID.setText(product_row.getM2ORecord("tax_master_id").browse().getString("name"));
        } else taxID.setText("Not Set");

        if(product_row.hasField("hsn")){
            hsnCode.setText(product_row.getString("hsn"));
        } else hsnCode.setText("Not Set");

        if(product_row.hasField("description")){
            description.setText(product_row.getString("description"));
        } else description.setText("Not Set");
    }

    /**
     * Schemes come from FetchHomeSchemes(0, 0) under the "schemeData" key. This method does not
     * filter them by product_id. If the fetch throws, the error is rethrown to the click handler,
     * which shows the error toast.
     */
    private void renderSchemes() throws Exception {
        // Switches to the list container that scheme rows are added to.
        fakeListView.setVisibility(View.VISIBLE);
        detailsContentLayout.setVisibility(View.GONE);
        images_gridview.setVisibility(View.GONE);

        // Clears earlier rows so repeated clicks on this tab, or switching from the price-list
        // tab, do not stack rows.
        fakeListView.removeAllViews();

        // FetchHomeSchemes is called with (0, 0), and the list stored under "schemeData" is used
        // as returned.
        List<OEDataRow> schemes_list = new SaleSchemeDB(mContext).FetchHomeSchemes(0, 0).get("schemeData");

        for (final OEDataRow row : schemes_list) {

            // Each row is inflated with a null parent, so Android ignores the layout parameters
            // declared on the XML root and addView later applies the container's defaults.
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final LinearLayout schemeLayout = (LinearLayout) inflater.inflate(R.layout.scheme_list_item_new, null);

            TextView schemeName = (TextView) schemeLayout.findViewById(R.id.schemeName);
            TextView schemeType = (TextView) schemeLayout.findViewById(R.id.schemeType);
            TextView schemeDesc = (TextView) schemeLayout.findViewById(R.id.schemeDesc);
            TextView expiryDate = (TextView) schemeLayout.findViewById(R.id.expiryDate);

            schemeName.setText(row.getString("name"));
            // Shown upper-cased. For example, a scheme_type of "discount" is displayed as
            // "DISCOUNT".
            schemeType.setText(row.getString("scheme_type").toUpperCase());

            // Scheme description
            OEDataRow schemeRow = new SaleSchemeDB(mContext).select(row.getInt("scheme_id"));
            // The description is built from the full scheme record, loaded by scheme_id, together
            // with the criteria type and criteria product from the listed row. The last argument
            // is an empty string. Each row costs one extra database select.
            schemeDesc.setText(SaleSchemeDB.GenerateAdvanceSchemeDetails(
                    mContext, schemeRow, row.getString("criteria_type"), row.getInt("criteria_product_id"), ""));
            // end_date is converted to a display string by OEDate.getDisplayDay.
            expiryDate.setText(OEDate.getDisplayDay(row.getString("end_date")));

            fakeListView.addView(schemeLayout);
        }
    }

    /**
     * Lists the price lists that contain this product, with counts of linked retailers and
     * territories. Tapping a row opens PricelistProductSelector for that list. Exceptions from the
     * query propagate to the click handler.
     */
    private void renderPricelists() throws Exception {
        fakeListView.setVisibility(View.VISIBLE);
        detailsContentLayout.setVisibility(View.GONE);
        images_gridview.setVisibility(View.GONE);
        fakeListView.removeAllViews();

        // Starts from the price-list items for this product and left-joins the list plus the
        // retailers and territories that point at it. The counts use distinct ids because joining
        // both sides multiplies rows: a list with 2 retailers and 3 territories yields 6 joined
        // rows per item, yet counts 2 and 3. Grouping by name and id gives one result row per
        // list, even if the product appears in several of its items.
        String qry = "select count(distinct rr.id) as retailerMap, count(distinct rt.id) as territoryMap, pp.name, pp.id from product_pricelist_item ppi " +
                "  left join product_pricelist pp on pp.id = ppi.pricelist_id " +
                "  left join res_retailer rr ON rr.pricelist_id = pp.id " +
                "  left join res_territory rt ON rt.pricelist_id = pp.id " +
                "  where ppi.product_id = " + product_id +
                " group by pp.name, pp.id";

        // Cursor rows are copied into OEDataRow objects so the view loop below can use hasField
        // and getString as other tabs do.
        List<OEDataRow> productSelectorList = new ArrayList<>();
        Cursor pricelist_data = new PricelistDB(mContext).RawQuery(qry);
        // The column list tells createRowData which cursor column to read. Each name must match an
        // alias in the query above (retailerMap, territoryMap, name, id).
        List<OEColumn> productSelectorTableColumns = new ArrayList<>();
        productSelectorTableColumns.add(new OEColumn("retailerMap", "Retailer Count", BaseFields.integer()));
        productSelectorTableColumns.add(new OEColumn("territoryMap", "Territory Count", BaseFields.integer()));
        productSelectorTableColumns.add(new OEColumn("name", "Pricelist Name", BaseFields.integer()));
        productSelectorTableColumns.add(new OEColumn("id", "Pricelist ID", BaseFields.integer()));
        // moveToFirst returns false on an empty result, so a product in no price list adds no rows
        // and the tab stays blank.
        if (pricelist_data.moveToFirst()) {
            do {
                OEDataRow r = new OEDataRow();
                for (OEColumn column : productSelectorTableColumns) {
                    // Each value is converted according to the field type declared for its column.
                    r.put(column.getName(), db(getActivity()).createRowData(column, pricelist_data));
                }
                productSelectorList.add(r);
            } while (pricelist_data.moveToNext());
        }
        // The cursor is closed after all rows are copied and before any view is built.
        pricelist_data.close();

        for (final OEDataRow pricelistRow : productSelectorList) {

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final LinearLayout pricelistLayout = (LinearLayout) inflater.inflate(R.layout.pricelist_in_product_list_item_new, null);

            TextView pricelistName = (TextView) pricelistLayout.findViewById(R.id.pricelistName);
            TextView territoryCount = (TextView) pricelistLayout.findViewById(R.id.territoryCount);
            TextView retailerCount = (TextView) pricelistLayout.findViewById(R.id.retailerCount);
            RelativeLayout pricelistParent = (RelativeLayout) pricelistLayout.findViewById(R.id.pricelistParent);

            // The list name is shown upper-cased.
            pricelistName.setText(pricelistRow.getString("name").toUpperCase());

            // A count missing from the row is shown as "0".
            if(pricelistRow.hasField("retailerMap")){
                retailerCount.setText(pricelistRow.getString("retailerMap"));
            } else retailerCount.setText("0");

            if(pricelistRow.hasField("territoryMap")){
                territoryCount.setText(pricelistRow.getString("territoryMap"));
            } else territoryCount.setText("0");

            // Each row's click opens the product selector for that list in "details" mode, through
            // a new AppScope built from mContext.
            pricelistParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This local Bundle shadows the fragment's bundle field. The fragment's own
                    // arguments are not touched.
                    Bundle bundle = new Bundle();
                    bundle.putInt("selected_pricelist_id", pricelistRow.getInt("id"));
                    bundle.putString("mode", "details");
                    new AppScope(mContext).main().startDetailFragment(new PricelistProductSelector(), bundle);
                }
            });

            fakeListView.addView(pricelistLayout);
        }
    }

    /**
     * Resets all five indicators to invisible and all five labels to the inactive colour, then
     * highlights the tab named by from. Because every call resets everything, only one tab is ever
     * highlighted.
     */
    private void refreshTabs(String from){
        aboutProductIndicator.setVisibility(View.INVISIBLE);
        productsIndicator.setVisibility(View.INVISIBLE);
        schemesIndicator.setVisibility(View.INVISIBLE);
        pricelistIndicator.setVisibility(View.INVISIBLE);
        catalogueIndicator.setVisibility(View.INVISIBLE);

        aboutProductText.setTextColor(Color.parseColor("#9d9d9d"));
        productsText.setTextColor(Color.parseColor("#9d9d9d"));
        schemesText.setTextColor(Color.parseColor("#9d9d9d"));
        pricelistText.setTextColor(Color.parseColor("#9d9d9d"));
        catalogueText.setTextColor(Color.parseColor("#9d9d9d"));

        // Any key not listed falls back to highlighting the about tab. For example, "products"
        // (plural) reaches default, not the "product" case.
        switch(from){
            case "about":
                aboutProductIndicator.setVisibility(View.VISIBLE);
                aboutProductText.setTextColor(Color.parseColor("#3a6c87"));
                break;
            case "product":
                productsIndicator.setVisibility(View.VISIBLE);
                productsText.setTextColor(Color.parseColor("#3a6c87"));
                break;
            case "schemes":
                schemesIndicator.setVisibility(View.VISIBLE);
                schemesText.setTextColor(Color.parseColor("#3a6c87"));
                break;
            case "pricelist":
                pricelistIndicator.setVisibility(View.VISIBLE);
                pricelistText.setTextColor(Color.parseColor("#3a6c87"));
                break;
            case "catalogue":
                catalogueIndicator.setVisibility(View.VISIBLE);
                catalogueText.setTextColor(Color.parseColor("#3a6c87"));
                break;
            default:
                aboutProductIndicator.setVisibility(View.VISIBLE);
                aboutProductText.setTextColor(Color.parseColor("#3a6c87"));
                break;
        }
    }

    /**
     * Sets up the menu fragment and, only when the feature_product_catelog module is installed,
     * adds a "Sync Catalog" button. The button's handler closes the menu fragment and prints any
     * error.
     */
    private void setAdditionalMenuButton() {
        initMenuFragment();
        if(ModulesConfig.IsInstalled("feature_product_catelog", getActivity())){
            AddMenuButton("Sync Catalog", R.drawable.ic_cached_white, new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    try {

                        closeMenuFragment();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * Grid adapter over the enclosing fragment's catalogs_list. Each cell is chosen by row type:
     * img, video or pdf, plus the special id "999999". Background callbacks compare view tags with
     * the row id before touching a cell, because the cell may have been recycled for another row
     * by the time a download ends.
     */
    private class ProdCatGridAdapter extends BaseAdapter {

        /**
         * Created lazily from getContext() on the first getView call, then reused.
         */
        LayoutInflater inflater;

        @Override
        public int getCount() {
            return catalogs_list.size();
        }

        @Override
        public Object getItem(int position) {
            return catalogs_list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row's id field, read as an int, serves as the stable item id.
            return catalogs_list.get(position).getInt("id");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused as is. A new one is inflated only when convertView is
            // null.
            View view = convertView;
            try {

                if (inflater == null) inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (convertView == null) view = inflater.inflate(R.layout.prodcat_gridview_listitem,parent, false);
            }catch(Exception e){
                // If inflation fails, the error is logged and convertView is returned unchanged.
                aLog.error(e);
                return view;
            }
            try {
                final OEDataRow row = catalogs_list.get(position);
                final ImageView gridImageView = (ImageView) view.findViewById(R.id.prodcat_gridview_imageview);
                // The row id is stored as a tag on the image and, below, on the loading panel.
                // Every later tag check compares against it to confirm the cell still shows this
                // row.
                gridImageView.setTag(row.getString("id"));

                final ImageView overlayImage = (ImageView) view.findViewById(R.id.prodcat_gridview_overlay);
                final RelativeLayout loadingPanel = (RelativeLayout) view.findViewById(R.id.loadingPanel);
                final RelativeLayout image_parent_layout = (RelativeLayout) view.findViewById(R.id.parentView);

                loadingPanel.setTag(row.getString("id"));

                // A row whose id text is exactly "999999" shows the add_new_file drawable with a
                // multiply tint, no overlay and no loading panel, and later gets no click handler.
                if (row.getString("id").equals("999999")) {
                    overlayImage.setVisibility(View.GONE);
                    if (gridImageView.getTag().equals(row.getString("id")))
                        gridImageView.setImageResource(R.drawable.add_new_file);
                    if (loadingPanel.getTag().equals(row.getString("id")))
                        loadingPanel.setVisibility(View.GONE);
                    gridImageView.setColorFilter(Color.parseColor("#50C9C5C9"), PorterDuff.Mode.MULTIPLY);
                } else if (row.getString("type").equals("img")) {
                    try {
                        final ProductCatelogDB productCatelogDB = new ProductCatelogDB(getActivity());
                        // The tint is cleared because a recycled cell may still carry it from a
                        // video row or the "999999" row.
                        gridImageView.setColorFilter(null);
                        overlayImage.setVisibility(View.GONE);
                        if (loadingPanel.getTag().equals(row.getString("id")))
                            loadingPanel.setVisibility(View.VISIBLE);

                        // An empty datas_fname counts the same as a missing one, so both go to the
                        // download branch.
                        if (row.hasField("datas_fname") && !row.getString("datas_fname").equalsIgnoreCase("")) {
                            // Local catalog files live under the app's external files directory
                            // "salesdiary", by the stored file name. The video and pdf branches
                            // and the click handler build paths the same way.
                            File file = new File(mContext.getExternalFilesDir("salesdiary") + "/" + row.getString("datas_fname"));
                            gridImageView.setImageURI(Uri.parse(file.toString()));
                            loadingPanel.setVisibility(View.GONE);
                        } else {
                            loadingPanel.setVisibility(View.VISIBLE);
                            // Two Callables are passed. The first downloads store_fname and
                            // records the local name. The second re-reads the catalog row by id to
                            // update the cell, since the bound row still has no datas_fname.
                            BaseFragment.PerformBackGroundTask(mContext, "Fetching Template Image", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    String localFname = FileHelper.downloadFile(mContext, productCatelogDB, row.getString("store_fname"), row.getString("type"));
                                    OEValues values = new OEValues();
                                    values.put("datas_fname", localFname);
                                    // Only the database row gets the new name; the in-memory row
                                    // in catalogs_list keeps its old value. The catalogue tab
                                    // click reloads catalogs_list from the database.
                                    productCatelogDB.update(values, row.getInt("id"));
                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    OEDataRow prodCatRow = productCatelogDB.select(row.getInt("id"));
                                    if (prodCatRow.hasField("datas_fname")) {
                                        File file = new File(mContext.getExternalFilesDir("salesdiary") + "/" + prodCatRow.getString("datas_fname"));
                                        if (file.exists()) {
                                            // Updates the cell only if its tag still equals this
                                            // row's id.
                                            if (gridImageView.getTag().equals(row.getString("id"))) {
                                                loadingPanel.setVisibility(View.GONE);
                                                gridImageView.setVisibility(View.VISIBLE);
                                                // The whole file is decoded with default options.
                                                Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                                gridImageView.setImageBitmap(myBitmap);
                                            }
                                        } else if (gridImageView.getTag().equals(row.getString("id"))) {
                                            loadingPanel.setVisibility(View.GONE);
                                            gridImageView.setVisibility(View.VISIBLE);
                                            gridImageView.setImageResource(R.drawable.ic_product_placeholder);
                                        }
                                    } else {
                                        // If the re-read row has no datas_fname, a toast is shown
                                        // and the cell gets the placeholder without a tag check.
                                        Toast.makeText(mContext, "Failed to fetch Product Image", Toast.LENGTH_SHORT).show();
                                        loadingPanel.setVisibility(View.GONE);
                                        gridImageView.setVisibility(View.VISIBLE);
                                        gridImageView.setImageResource(R.drawable.ic_product_placeholder);
                                    }
                                    return null;
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (row.getString("type").equals("video")) {
                    try {
                        // Net result of these calls when the row already has a local file: the
                        // tint and overlay are set again a few lines below. Without a local file,
                        // the cell starts untinted with the overlay hidden.
                        gridImageView.setColorFilter(Color.parseColor("#50C9C5C9"), PorterDuff.Mode.MULTIPLY);
                        final ProductCatelogDB productCatelogDB = new ProductCatelogDB(getActivity());
                        gridImageView.setColorFilter(null);
                        overlayImage.setVisibility(View.GONE);
                        if (row.hasField("datas_fname") && !row.getString("datas_fname").equalsIgnoreCase("")) {
                            gridImageView.setColorFilter(Color.parseColor("#50C9C5C9"), PorterDuff.Mode.MULTIPLY);
                            overlayImage.setVisibility(View.VISIBLE);
                            if (loadingPanel.getTag().equals(row.getString("id")))
                                loadingPanel.setVisibility(View.GONE);
                            // The text values "null", "" and "false" in image_small all mean no
                            // thumbnail, and the noimage drawable is shown instead.
                            if (row.getString("image_small").equals("null") || (row.getString("image_small").equals("")) || (row.getString("image_small").equals("false"))) {
                                if (gridImageView.getTag().equals(row.getString("id"))) {
                                    gridImageView.setImageResource(R.drawable.noimage);
                                    if (loadingPanel.getTag().equals(row.getString("id")))
                                        loadingPanel.setVisibility(View.GONE);
                                }
                            } else {
                                // If decoding returns null, the cell falls back to noimage.
                                Bitmap thumbBitmap = Base64Helper.getBitmapImage(getContext(), row.getString("image_small"));
                                if (gridImageView.getTag().equals(row.getString("id"))) {
                                    if (thumbBitmap != null) {
                                        gridImageView.setImageBitmap(thumbBitmap);
                                    } else
                                        gridImageView.setImageResource(R.drawable.noimage);

                                    if (loadingPanel.getTag().equals(row.getString("id")))
                                        loadingPanel.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            // Downloads the video like the image branch. Once the file exists, the
                            // callback applies the same tint, overlay and thumbnail steps as the
                            // branch above.
                            loadingPanel.setVisibility(View.VISIBLE);
                            BaseFragment.PerformBackGroundTask(mContext, "Fetching Template Image", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    String localFname = FileHelper.downloadFile(mContext, productCatelogDB, row.getString("store_fname"), row.getString("type"));
                                    OEValues values = new OEValues();
                                    values.put("datas_fname", localFname);
                                    productCatelogDB.update(values, row.getInt("id"));
                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    OEDataRow prodCatRow = productCatelogDB.select(row.getInt("id"));
                                    if (prodCatRow.hasField("datas_fname")) {
                                        File file = new File(mContext.getExternalFilesDir("salesdiary") + "/" + prodCatRow.getString("datas_fname"));
                                        if (file.exists()) {
                                            gridImageView.setColorFilter(Color.parseColor("#50C9C5C9"), PorterDuff.Mode.MULTIPLY);
                                            overlayImage.setVisibility(View.VISIBLE);
                                            if (loadingPanel.getTag().equals(row.getString("id")))
                                                loadingPanel.setVisibility(View.GONE);
                                            if (row.getString("image_small").equals("null") || (row.getString("image_small").equals("")) || (row.getString("image_small").equals("false"))) {
                                                if (gridImageView.getTag().equals(row.getString("id"))) {
                                                    gridImageView.setImageResource(R.drawable.noimage);
                                                    if (loadingPanel.getTag().equals(row.getString("id")))
                                                        loadingPanel.setVisibility(View.GONE);
                                                }
                                            } else {
                                                Bitmap thumbBitmap = Base64Helper.getBitmapImage(getContext(), row.getString("image_small"));
                                                if (gridImageView.getTag().equals(row.getString("id"))) {
                                                    if (thumbBitmap != null) {
                                                        gridImageView.setImageBitmap(thumbBitmap);
                                                    } else
                                                        gridImageView.setImageResource(R.drawable.noimage);

                                                    if (loadingPanel.getTag().equals(row.getString("id")))
                                                        loadingPanel.setVisibility(View.GONE);
                                                }
                                            }
                                        } else if (gridImageView.getTag().equals(row.getString("id"))) {
                                            loadingPanel.setVisibility(View.GONE);
                                            gridImageView.setVisibility(View.VISIBLE);
                                            gridImageView.setImageResource(R.drawable.ic_product_placeholder);
                                        }
                                    } else {
                                        loadingPanel.setVisibility(View.GONE);
                                        gridImageView.setVisibility(View.VISIBLE);
                                        gridImageView.setImageResource(R.drawable.ic_product_placeholder);
                                        Toast.makeText(mContext, "Failed to fetch Product Image", Toast.LENGTH_SHORT).show();
                                    }
                                    return null;
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (row.getString("type").equals("pdf")) {
                    try {
                        final ProductCatelogDB productCatelogDB = new ProductCatelogDB(getActivity());
                        gridImageView.setColorFilter(null);
                        overlayImage.setVisibility(View.GONE);
                        if (loadingPanel.getTag().equals(row.getString("id")))
                            loadingPanel.setVisibility(View.VISIBLE);
                        if (row.hasField("datas_fname") && !row.getString("datas_fname").equalsIgnoreCase("")) {
                            if (gridImageView.getTag().equals(row.getString("id"))) {
                                gridImageView.setImageResource(R.drawable.pdf_icon);
                                if (loadingPanel.getTag().equals(row.getString("id")))
                                    loadingPanel.setVisibility(View.GONE);
                            }
                        } else {
                            loadingPanel.setVisibility(View.VISIBLE);
                            BaseFragment.PerformBackGroundTask(mContext, "Fetching Template Image", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    String localFname = FileHelper.downloadFile(mContext, productCatelogDB, row.getString("store_fname"), row.getString("type"));
                                    OEValues values = new OEValues();
                                    values.put("datas_fname", localFname);
                                    productCatelogDB.update(values, row.getInt("id"));
                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    OEDataRow prodCatRow = productCatelogDB.select(row.getInt("id"));
                                    if (prodCatRow.hasField("datas_fname")) {
                                        File file = new File(mContext.getExternalFilesDir("salesdiary") + "/" + prodCatRow.getString("datas_fname"));
                                        if (file.exists()) {
                                            if (gridImageView.getTag().equals(row.getString("id"))) {
                                                gridImageView.setImageResource(R.drawable.pdf_icon);
                                                if (loadingPanel.getTag().equals(row.getString("id")))
                                                    loadingPanel.setVisibility(View.GONE);
                                            }
                                        } else if (gridImageView.getTag().equals(row.getString("id"))) {
                                            loadingPanel.setVisibility(View.GONE);
                                            gridImageView.setVisibility(View.VISIBLE);
                                            gridImageView.setImageResource(R.drawable.ic_product_placeholder);
                                        }
                                    } else {
                                        loadingPanel.setVisibility(View.GONE);
                                        gridImageView.setVisibility(View.VISIBLE);
                                        gridImageView.setImageResource(R.drawable.ic_product_placeholder);
                                        Toast.makeText(mContext, "Failed to fetch Product Image", Toast.LENGTH_SHORT).show();
                                    }
                                    return null;
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Every row except "999999" gets a click handler that opens its file. The "999999"
                // row has its handler removed, because a recycled cell could still hold one from
                // an earlier row.
                if (!row.getString("id").equals("999999")) {
                    try {
                        image_parent_layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // fname is read from the database, which holds a name stored after the cell was bound.
                                String fname;
                                try {
                                    // If the lookup throws, the error is logged and the click does
                                    // nothing.
                                    fname = new ProductCatelogDB(mContext).select(row.getInt("id")).getString("datas_fname");
                                } catch (Exception e) {
                                    aLog.error(e);
                                    return;
                                }
                                if (row.getString("type").equals("img")) {
                                    File file = null;
                                    try {
                                        file = new File(mContext.getExternalFilesDir("salesdiary") + "/" + fname);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    startViewIntent(file, "image/*");
                                } else if (row.getString("type").equals("video")) {
                                    try {
                                        File file = new File(mContext.getExternalFilesDir("salesdiary") + "/" + fname);
                                        // A video that has not been downloaded yet only produces a
                                        // toast.
                                        if (file.exists()) {
                                            startViewIntent(file, "video/*");
                                        } else {
                                            Toast.makeText(mContext, "Failed to load video", Toast.LENGTH_SHORT).show();
                                        }

                                    } catch (Exception e) {
                                        aLog.error(e);
                                        BaseFragment.ShowAlertDialog(mContext, "Opps!", "Failed to open file...contact support team.");
                                    }
                                } else if (row.getString("type").equals("pdf")) {
                                    try {
                                        File file = new File(mContext.getExternalFilesDir("salesdiary") + "/" + fname);
                                        startViewIntent(file, "application/pdf");
                                    } catch (ActivityNotFoundException e) {
                                        aLog.error(e);
                                        BaseFragment.ShowAlertDialog(mContext, "PDF viewer not found.", "Kindly install a PDF viewer and try again.");
                                    } catch (Exception e) {
                                        aLog.error(e);
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    image_parent_layout.setOnClickListener(null);
                }
            }catch(Exception e){
                aLog.error(e);
            }
            return view;
        }
    }

    /**
     * Opens a local file in another app. It wraps the file in a content Uri from FileProvider
     * under the authority packageName + ".provider" and sends an ACTION_VIEW intent with the given
     * MIME type. Any failure is logged and reported in an alert dialog, including a file outside
     * the provider's configured paths or no app to handle the type.
     */
    private void startViewIntent(File file, String mime) {
        try {
            Intent showIntent = new Intent(Intent.ACTION_VIEW);
            Uri photoURI = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".provider", file);
            showIntent.setDataAndType(photoURI, mime);
            showIntent.setAction(Intent.ACTION_VIEW);
            // The receiving app reads the file through the content Uri, so it needs this temporary
            // read grant.
            showIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mContext.startActivity(showIntent);
        } catch (Exception e) {
            aLog.error(e);
            BaseFragment.ShowAlertDialog(mContext, "Opps!", "Failed to open file... Contact support team.");
        }
    }

    /**
     * Gives the grid an explicit height so every row is laid out. It measures one cell, multiplies
     * by the number of rows and adds a fixed margin, which assumes every cell has the same height.
     */
    private void setGridViewHeightBasedOnChildren(GridView gridView, int columns) {
        ListAdapter listAdapter = gridView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int elements = listAdapter.getCount();
        int availableColumns = columns;
        // Requires at least one item. The only caller runs this when catalogs_list is non-empty.
        View listItem = listAdapter.getView(0, null, gridView);
        // measure(0, 0) passes UNSPECIFIED specs, so the cell reports its natural size with no
        // parent limit.
        listItem.measure(0, 0);
        int totalHeight = listItem.getMeasuredHeight();
        // only grow beyond a single row when the items overflow the columns
        if (elements > availableColumns) {
            // Rows are rounded up. 7 items in 3 columns give 3 rows, and 6 items give 2 rows. With
            // 3 items or fewer, the single measured row height is kept.
            int rowCount = (elements + availableColumns - 1) / availableColumns;
            totalHeight *= rowCount;
        }
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        // The 75 is added in pixels, since LayoutParams heights are pixels. For example, a 200 px
        // cell with 7 items in 3 columns gives 3 rows: 600 + 75 = 675.
        params.height = totalHeight + 75;
        gridView.setLayoutParams(params);
    }
}
