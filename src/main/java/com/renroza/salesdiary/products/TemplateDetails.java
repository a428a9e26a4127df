/*
 * Shows one product template on a tabbed screen with five tabs: About, the template's products,
 * sale schemes, a hidden pricelist tab, and a catalogue grid of images, videos and PDFs. onCreate
 * copies ids from the fragment arguments. onCreateView binds the views, loads the template and
 * category rows, opens the About tab and wires each tab so that a click first calls refreshTabs to
 * highlight it and then calls a render method. The render methods share three containers and make
 * exactly one of them visible: detailsContentLayout for About, fakeListView for the row lists, and
 * images_gridview for the catalogue. The catalogue tab fills the shared catalogs_list field, which
 * the inner grid adapter reads; catalogue files not yet on disk are downloaded by a background
 * task, their file name is saved to the catalogue table, and the cell is then redrawn.
 */
package com.renroza.salesdiary.products;

import android.content.Context;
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

import com.renroza.salesdiary.ProductCatelog.ProductCatelogDB;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.base.BaseDetailFragment;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ProductCatagoryDB;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.FileHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.utils.OEDate;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Fields such as mView, mContext, scope and aLog are not declared here, so they are inherited
 * through BaseDetailFragment; every view field below is bound in onCreateView and is null before
 * it runs.
 */
public class TemplateDetails extends BaseDetailFragment {
    public static final int SELECT_IMAGE = 1;
    LinearLayout aboutProduct;
    View aboutProductIndicator;
    TextView aboutProductText;
    Bundle bundle;
    LinearLayout catalogue;
    View catalogueIndicator;
    TextView catalogueText;
    /**
     * Set from the arguments and used only to load category_row, whose name the About tab shows in
     * the templateName view.
     */
    int categ_id = 0;
    TextView description;
    LinearLayout detailsContentLayout;
    LinearLayout fakeListView;
    GridView images_gridview;
    // Attributes
    int template_id = 0;
    int partner_id = 0;
    int beatscheduleid = 0;
    TextView listPrice;
    LinearLayout pricelist;
    View pricelistIndicator;
    TextView pricelistText;
    TextView productName, templateName;
    LinearLayout products;
    View productsIndicator;
    TextView productsText;
    LinearLayout schemes;
    View schemesIndicator;
    TextView schemesText;
    LinearLayout mrpHeader;
    TextView mrpPrice;
    LinearLayout taxLayout;
    LinearLayout hsnLayout;
    TextView uomName;

    /**
     * Both rows start as empty objects, so the fields are never null, and onCreateView replaces
     * them with the loaded records. renderAbout reads name, list_price, description and uom_id
     * from template_row and only name from category_row.
     */
    OEDataRow template_row = new OEDataRow();
    OEDataRow category_row = new OEDataRow();

    public TemplateDetails() {

    }

    /**
     * Names ProductTemplateDB as this fragment's model; onCreateView also builds its own
     * ProductTemplateDB to load template_row.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new ProductTemplateDB(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments returns null when the fragment was created without arguments, which is why
        // every read below is guarded and the ids then keep their default of 0.
        bundle = this.getArguments();
        if (bundle != null) {
            // categ_id is taken whenever the key exists, even when it is 0 or negative. The other
            // ids are taken only when positive, and because Bundle.getInt returns 0 for a missing
            // key, a missing or non-positive id leaves its field at 0.
            if (bundle.containsKey("categ_id")) {
                categ_id = bundle.getInt("categ_id");
            }
        }
        if (bundle != null) {
            if (bundle.getInt("template_id") > 0) {
                template_id = bundle.getInt("template_id");
            }
        }

        if (bundle != null) {
            if (bundle.getInt("partner_id") > 0) {
                partner_id = bundle.getInt("partner_id");
            }
        }

        if (bundle != null) {
            if (bundle.getInt("beatscheduleid") > 0) {
                beatscheduleid = bundle.getInt("beatscheduleid");
            }
        }

    }

    @Override
    public String setFragmentTitle() {
        return "Template Details";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // attachToRoot is false because the fragment framework attaches the returned view
            // itself. The whole method body sits in one try, so any failure is printed and mView
            // is still returned, possibly only partly set up.
            mView = inflater.inflate(R.layout.product_template_details, container, false);
            scope.main().setTitle(getTitle());

            // Initialize Views
            aboutProduct = (LinearLayout) mView.findViewById(R.id.aboutProduct);
            products = (LinearLayout) mView.findViewById(R.id.products);
            schemes = (LinearLayout) mView.findViewById(R.id.schemes);
            pricelist = (LinearLayout) mView.findViewById(R.id.pricelist);
            catalogue = (LinearLayout) mView.findViewById(R.id.catalogue);

            mrpHeader = (LinearLayout) mView.findViewById(R.id.mrpHeader);
            mrpPrice = (TextView) mView.findViewById(R.id.mrpPrice);

            // The MRP header and value are hidden here, and none of the render methods below makes
            // them visible again.
            mrpHeader.setVisibility(View.GONE);
            mrpPrice.setVisibility(View.GONE);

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

            productName = (TextView) mView.findViewById(R.id.productName);
            templateName = (TextView) mView.findViewById(R.id.templateName);
            listPrice = (TextView) mView.findViewById(R.id.listPrice);
            uomName = (TextView) mView.findViewById(R.id.uomName);
            description = (TextView) mView.findViewById(R.id.description);

            // This initial state matches what renderAbout sets, so the About panel is showing
            // before the first render runs.
            detailsContentLayout.setVisibility(View.VISIBLE);
            fakeListView.setVisibility(View.GONE);
            images_gridview.setVisibility(View.GONE);


            // Both rows are loaded once and reused by every later About render; switching tabs
            // never reloads them. If either select throws, control jumps to the catch at the end,
            // every listener below is skipped, and the tabs do nothing when tapped.
            template_row = new ProductTemplateDB(mContext).select(this.template_id);
            category_row = new ProductCatagoryDB(mContext).select(this.categ_id);

            // refreshTabs runs before each render so that the highlighted tab always matches the
            // panel that is shown.
            refreshTabs("about");
            renderAbout();

            aboutProduct.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    refreshTabs("about");
                    renderAbout();
                }
            });

            products.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    refreshTabs("product");
                    // A failure while rendering products is only printed. Because renderProducts
                    // clears the list before it queries, the list may be left empty or only partly
                    // filled.
                    try {
                        renderProducts();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            schemes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    refreshTabs("schemes");

                    // Unlike the products tab, a scheme failure is reported to the user with a
                    // toast, which includes the null schemeData case described in renderSchemes.
                    try {
                        renderSchemes();
                    } catch (Exception e) {
                        Toast.makeText(mContext, "Error loading schemes.", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }

                }
            });
            // The pricelist tab is hidden, so its listener below cannot be reached through the UI
            // even though it is still set.
            pricelist.setVisibility(View.GONE);
            pricelist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    refreshTabs("pricelist");
                    renderPricelists();
                }
            });
            catalogue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    refreshTabs("catalogue");

                    // catalogs_list is cleared before the query, so a failed or empty query leaves
                    // it empty and renderCatalogue then shows the "No Catalog Found" toast. With a
                    // template_id of 42, the filter reads "active = 'true' and template_id = 42".
                    List<OEDataRow> catalog_list = null;
                    catalogs_list.clear();
                    try {
                        catalog_list = new ProductCatelogDB(getActivity()).selectRaw("active = 'true' and template_id = " + template_id);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (catalog_list != null && catalog_list.size() > 0) {
                        catalogs_list.addAll(catalog_list);
                    }
                    renderCatalogue();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mView;
    }

    /**
     * Switches to the grid container and builds a new adapter over catalogs_list each time it is
     * called. The grid is then given an explicit height for 3 columns so that all of its rows fit.
     * When the list is empty, no new adapter is set and only the toast is shown.
     */
    private void renderCatalogue() {
        fakeListView.setVisibility(View.GONE);
        detailsContentLayout.setVisibility(View.GONE);
        images_gridview.setVisibility(View.VISIBLE);

        if (catalogs_list.size() > 0) {
            ProdCatGridAdapter pcgadapter = new ProdCatGridAdapter();
            images_gridview.setAdapter(pcgadapter);
            setGridViewHeightBasedOnChildren(images_gridview, 3);
        } else {
            Toast.makeText(mContext, "No Catalog Found", Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Fills the About panel from the rows loaded in onCreateView. The tax and HSN sections are
     * hidden each time the panel is shown.
     */
    private void renderAbout() {
        fakeListView.setVisibility(View.GONE);
        detailsContentLayout.setVisibility(View.VISIBLE);

        // setting Tax
        taxLayout.setVisibility(View.GONE);
        hsnLayout.setVisibility(View.GONE);

        images_gridview.setVisibility(View.GONE);
        productName.setText(template_row.getString("name"));
        templateName.setText(category_row.getString("name"));
        listPrice.setText(template_row.getString("list_price"));
        // uom_id is a many-to-one link; browse loads the linked unit-of-measure record, and only
        // its name is shown.
        OEDataRow uom = template_row.getM2ORecord("uom_id").browse();
        uomName.setText(uom.getString("name"));
        description.setText(template_row.getString("description"));

    }

    /**
     * Lists every product variant of this template as an inflated row in fakeListView. A query
     * failure is thrown to the click handler, which prints it.
     */
    private void renderProducts() throws Exception {
        fakeListView.setVisibility(View.VISIBLE);
        detailsContentLayout.setVisibility(View.GONE);
        images_gridview.setVisibility(View.GONE);

        // Removing the old rows first stops repeated clicks on the tab from stacking duplicate
        // lists.
        fakeListView.removeAllViews();

        // The local list named products shadows the products tab field, and the TextView named
        // productName inside the loop shadows the field of the same name. As a result, the header
        // views of the About panel are not touched here.
        List<OEDataRow> products = new ProductsDB(mContext).selectRaw("product_tmpl_id = " + template_id);

        for (int i = 0; i < products.size(); i++) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout item = (LinearLayout) inflater.inflate(R.layout.product_list_item_new, null);

            TextView productName = (TextView) item.findViewById(R.id.productName);
            TextView productPrice = (TextView) item.findViewById(R.id.productPrice);
            TextView productUOMName = (TextView) item.findViewById(R.id.productUOMName);


            productName.setText(products.get(i).getString("name"));

            productPrice.setText(products.get(i).getString("lst_price"));

            OEDataRow uom = products.get(i).getM2ORecord("uom_id").browse();
            // The unit is written with a leading " /" so that it reads after the price: a
            // lst_price of "120" with a unit named "Box" shows as "120" and " /Box".
            productUOMName.setText(" /" + uom.getString("name"));

            fakeListView.addView(item);
        }
    }

    /**
     * Builds one row per scheme returned by SaleSchemeDB.FetchHomeSchemes(0, 0). Each row shows
     * the name, the upper-cased scheme type, a generated description and an expiry day.
     */
    private void renderSchemes() throws Exception {
        fakeListView.setVisibility(View.VISIBLE);
        detailsContentLayout.setVisibility(View.GONE);
        images_gridview.setVisibility(View.GONE);

        fakeListView.removeAllViews();

        // A failed fetch goes to the click handler, which shows the error toast. A result
        // without "schemeData" makes schemes null, and the loop below then throws to the click
        // handler, which shows the error toast.
        HashMap result = new SaleSchemeDB(mContext).FetchHomeSchemes(0,0);
        // The map is untyped, so this cast is unchecked; a "schemeData" value that is not a list
        // of OEDataRow would fail here or inside the loop.
        List<OEDataRow> schemes = (List<OEDataRow>) result.get("schemeData");

        for (OEDataRow row : schemes) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout item = (LinearLayout) inflater.inflate(R.layout.scheme_list_item_new, null);

            TextView schemeName = (TextView) item.findViewById(R.id.schemeName);
            TextView schemeType = (TextView) item.findViewById(R.id.schemeType);
            TextView schemeDesc = (TextView) item.findViewById(R.id.schemeDesc);
            TextView expiryDate = (TextView) item.findViewById(R.id.expiryDate);

            String scheme_type = "";
            String desc = "";
            schemeName.setText(row.getString("name"));
            scheme_type = row.getString("scheme_type");
            schemeType.setText(scheme_type.toUpperCase());

            // The listed row carries only summary fields, so the full scheme record is loaded by
            // scheme_id. That record, together with the row's criteria_type and
            // criteria_product_id, is what GenerateAdvanceSchemeDetails turns into the description
            // text.
            SaleSchemeDB saleSchemeDB = new SaleSchemeDB(mContext);
            OEDataRow scheme = saleSchemeDB.select(row.getInt("scheme_id"));

            desc = SaleSchemeDB.GenerateAdvanceSchemeDetails(mContext, scheme, row.getString("criteria_type"), row.getInt("criteria_product_id"), "");

            schemeDesc.setText(desc);

            // end_date is stored as a string, and OEDate.getDisplayDay formats it for display.
            expiryDate.setText(OEDate.getDisplayDay(row.getString("end_date")));

            fakeListView.addView(item);

        }

    }

    /**
     * Shows the list container and hides the others, following the same pattern as the products
     * and schemes tabs, and clears any earlier rows before adding its own.
     */
    private void renderPricelists() {
        fakeListView.setVisibility(View.VISIBLE);
        detailsContentLayout.setVisibility(View.GONE);
        images_gridview.setVisibility(View.GONE);

        fakeListView.removeAllViews();

        List<OEDataRow> pricelists = new ArrayList<OEDataRow>();

        for (int i = 0; i < 5; i++) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout item = (LinearLayout) inflater.inflate(R.layout.pricelist_in_product_list_item_new, null);

            fakeListView.addView(item);
        }

    }

    private void setAdditionalMenuButton() {
        initMenuFragment();

        if (ModulesConfig.IsInstalled("feature_product_catelog", getActivity()))
            AddMenuButton("Sync Catalog", R.drawable.ic_cached_white, new SingleClickListener() {
                @Override
                public void onClicked(View view) {
                    try {
                        closeMenuFragment();
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }
            });

    }

    /**
     * Resets all five tabs to the inactive look (hidden indicator, grey text) and then marks only
     * the chosen tab with a visible indicator and the accent colour. Doing the reset first means
     * that exactly one tab is ever highlighted.
     */
    private void refreshTabs(String selection) {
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

        // A Java switch on a null String throws NullPointerException, but every caller passes a
        // literal. The products tab uses the key "product" without the s. Any key that is not
        // recognised falls back to the About highlight.
        switch (selection) {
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
     * Shared by the catalogue click handler, which clears and refills it, and by
     * ProdCatGridAdapter, which reads it directly and keeps no copy of its own.
     */
    ArrayList<OEDataRow> catalogs_list = new ArrayList<OEDataRow>();

    /**
     * Turns each catalogue row into a grid cell according to its type: an image, a video thumbnail
     * with a play overlay, or a PDF icon. Files that are not yet stored locally are downloaded
     * first.
     */
    private class ProdCatGridAdapter extends BaseAdapter {
        LayoutInflater inflater;

        @Override
        public int getCount() {
            return catalogs_list.size();
        }

        @Override
        public Object getItem(int position) {
            return catalogs_list.get(position);
        }

        /**
         * The grid item id is the catalogue row's own id rather than its position.
         */
        @Override
        public long getItemId(int position) {
            return catalogs_list.get(position).getInt("id");
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                // The inflater is created on the first getView call and reused for every later
                // cell.
                if (inflater == null)
                    inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The grid recycles cells, so convertView may still show a different row. The tags
                // set below are what let the later checks and the background callbacks find out
                // whether a cell still belongs to this row.
                if (convertView == null)
                    convertView = inflater.inflate(R.layout.prodcat_gridview_listitem, parent, false);

                final OEDataRow row = catalogs_list.get(position);
                final ImageView image = (ImageView) convertView.findViewById(R.id.prodcat_gridview_imageview);
                // Both the image and the loading panel are tagged with this row's id as a string;
                // each check below compares the tag with row.getString("id").
                image.setTag(row.getString("id"));
                final ImageView play_overlay = (ImageView) convertView.findViewById(R.id.prodcat_gridview_overlay);
                final RelativeLayout loadingPanel = (RelativeLayout) convertView.findViewById(R.id.loadingPanel);
                loadingPanel.setTag(row.getString("id"));

                // A row whose id is "999999" gets the add_new_file drawable, a tint, and neither a
                // play overlay nor a spinner, whatever its type.
                if (row.getString("id").equals("999999")) {
                    play_overlay.setVisibility(View.GONE);

                    if (image.getTag().equals(row.getString("id")))
                        image.setImageResource(R.drawable.add_new_file);
                    if (loadingPanel.getTag().equals(row.getString("id")))
                        loadingPanel.setVisibility(View.GONE);
                    image.setColorFilter(Color.parseColor("#50C9C5C9"), PorterDuff.Mode.MULTIPLY);
                } else {
                    // Image rows clear any tint or overlay left on a recycled cell and show the
                    // spinner until the picture is set.
                    if (row.getString("type").equals("img")) {
                        try {
                            final ProductCatelogDB productCatelogDB = new ProductCatelogDB(getActivity());

                            image.setColorFilter(null);
                            play_overlay.setVisibility(View.GONE);
                            if (loadingPanel.getTag().equals(row.getString("id")))
                                loadingPanel.setVisibility(View.VISIBLE);
                            // A non-empty datas_fname means the file was already downloaded, so it
                            // is shown straight from disk. For example, a datas_fname of "p1.jpg"
                            // loads "<external files dir>/salesdiary/p1.jpg".
                            if (row.hasField("datas_fname") && !row.getString("datas_fname").equalsIgnoreCase("")) {
                                image.setImageURI(Uri.parse(new File(mContext.getExternalFilesDir("salesdiary") + "/" + row.getString("datas_fname")).toString()));
                                loadingPanel.setVisibility(View.GONE);
                            } else {

                                loadingPanel.setVisibility(View.VISIBLE);

                                // When no local file is recorded, the first callable downloads the
                                // file and writes its name to the database row. The second
                                // callable depends on the first having finished, because it
                                // re-reads the row to find the datas_fname that the first one
                                // stored.
                                BaseFragment.PerformBackGroundTask(
                                        mContext,
                                        "Fetching Template Image",
                                        new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                // store_fname and type identify the remote file for
                                                // FileHelper.downloadFile, and the file name it
                                                // returns is what later lookups join to the
                                                // salesdiary directory.
                                                String fileName = FileHelper.downloadFile(mContext, productCatelogDB, row.getString("store_fname"), row.getString("type"));
                                                OEValues values = new OEValues();
                                                values.put("datas_fname", fileName);
                                                productCatelogDB.update(values, row.getInt("id"));
                                                return null;
                                            }
                                        },
                                        new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                // This callable checks the database record rather
                                                // than the in-memory row, because only the database
                                                // record was updated by the download.
                                                OEDataRow prod_catalog = productCatelogDB.select(row.getInt("id"));
                                                if (prod_catalog.hasField("datas_fname")) {
                                                    File file = new File(mContext.getExternalFilesDir("salesdiary") + "/" + prod_catalog.getString("datas_fname"));
                                                    if (file.exists()) {
                                                        // The decoded bitmap is set only when the cell still
                                                        // carries this row's id; otherwise a recycled cell
                                                        // would show another row's picture.
                                                        if (image.getTag().equals(row.getString("id"))) {
                                                            loadingPanel.setVisibility(View.GONE);
                                                            image.setVisibility(View.VISIBLE);
                                                            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                                            image.setImageBitmap(bitmap);
                                                        }
                                                    } else if (image.getTag().equals(row.getString("id"))) {
                                                        // The placeholder is set only while the cell
                                                        // still holds this row.
                                                        loadingPanel.setVisibility(ImageView.GONE);
                                                        image.setVisibility(ImageView.VISIBLE);
                                                        image.setImageResource(R.drawable.ic_product_placeholder);
                                                    }
                                                } else {
                                                    // Reached when the stored record has no datas_fname
                                                    // field at all. The cell then shows the placeholder
                                                    // and a failure toast.
                                                    loadingPanel.setVisibility(ImageView.GONE);
                                                    image.setVisibility(ImageView.VISIBLE);
                                                    image.setImageResource(R.drawable.ic_product_placeholder);
                                                    Toast.makeText(mContext, "Failed to fetch Product Image", Toast.LENGTH_SHORT).show();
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
                            image.setColorFilter(Color.parseColor("#50C9C5C9"), PorterDuff.Mode.MULTIPLY);

                            final ProductCatelogDB productCatelogDB = new ProductCatelogDB(getActivity());

                            image.setColorFilter(null);
                            play_overlay.setVisibility(View.GONE);

                            // When the file is already local, the tinted thumbnail and the play
                            // overlay are shown at once, without a background task.
                            if (row.hasField("datas_fname") && !row.getString("datas_fname").equalsIgnoreCase("")) {

                                image.setColorFilter(Color.parseColor("#50C9C5C9"), PorterDuff.Mode.MULTIPLY);
                                play_overlay.setVisibility(View.VISIBLE);

                                if (loadingPanel.getTag().equals(row.getString("id")))
                                    loadingPanel.setVisibility(View.GONE);
                                // "null", "" and "false" all mean that no thumbnail is stored, and
                                // in each case the noimage drawable is shown instead.
                                if (row.getString("image_small").equals("null") || row.getString("image_small").equals("") || row.getString("image_small").equals("false")) {
                                    if (image.getTag().equals(row.getString("id")))
                                        image.setImageResource(R.drawable.noimage);
                                    if (loadingPanel.getTag().equals(row.getString("id")))
                                        loadingPanel.setVisibility(View.GONE);
                                } else {
                                    // Base64Helper decodes image_small into a bitmap; a null
                                    // result falls back to noimage, so the cell never keeps the
                                    // previous row's picture.
                                    Bitmap bitmap = Base64Helper.getBitmapImage(getContext(), row.getString("image_small"));
                                    if (image.getTag().equals(row.getString("id"))) {
                                        if (bitmap != null) {
                                            image.setImageBitmap(bitmap);
                                        } else {
                                            image.setImageResource(R.drawable.noimage);
                                        }

                                        if (loadingPanel.getTag().equals(row.getString("id")))
                                            loadingPanel.setVisibility(View.GONE);
                                    }
                                }
                            } else {

                                loadingPanel.setVisibility(View.VISIBLE);
                                // This is the same download-then-refresh pair as for images,
                                // except that the refresh step draws the thumbnail rather than the
                                // downloaded file.
                                BaseFragment.PerformBackGroundTask(
                                        mContext,
                                        "Fetching Template Image",
                                        new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                String fileName = FileHelper.downloadFile(mContext, productCatelogDB, row.getString("store_fname"), row.getString("type"));
                                                OEValues values = new OEValues();
                                                values.put("datas_fname", fileName);
                                                productCatelogDB.update(values, row.getInt("id"));
                                                return null;
                                            }
                                        },
                                        new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                OEDataRow prod_catalog = productCatelogDB.select(row.getInt("id"));
                                                if (prod_catalog.hasField("datas_fname")) {
                                                    File file = new File(mContext.getExternalFilesDir("salesdiary") + "/" + prod_catalog.getString("datas_fname"));
                                                    if (file.exists()) {

                                                        // Once the file exists, the cell is given the same
                                                        // tint, overlay and thumbnail as a video that was
                                                        // already local.
                                                        image.setColorFilter(Color.parseColor("#50C9C5C9"), PorterDuff.Mode.MULTIPLY);
                                                        play_overlay.setVisibility(View.VISIBLE);

                                                        if (loadingPanel.getTag().equals(row.getString("id")))
                                                            loadingPanel.setVisibility(View.GONE);
                                                        if (row.getString("image_small").equals("null") || row.getString("image_small").equals("") || row.getString("image_small").equals("false")) {
                                                            if (image.getTag().equals(row.getString("id")))
                                                                image.setImageResource(R.drawable.noimage);
                                                            if (loadingPanel.getTag().equals(row.getString("id")))
                                                                loadingPanel.setVisibility(View.GONE);
                                                        } else {
                                                            Bitmap bitmap = Base64Helper.getBitmapImage(getContext(), row.getString("image_small"));
                                                            if (image.getTag().equals(row.getString("id"))) {
                                                                if (bitmap != null) {
                                                                    image.setImageBitmap(bitmap);
                                                                } else {
                                                                    image.setImageResource(R.drawable.noimage);
                                                                }

                                                                if (loadingPanel.getTag().equals(row.getString("id")))
                                                                    loadingPanel.setVisibility(View.GONE);
                                                            }
                                                        }

                                                    } else {
                                                        // The download left a file name that is not on disk,
                                                        // so the placeholder is shown, but unlike the
                                                        // missing-field case below, no toast appears.
                                                        loadingPanel.setVisibility(ImageView.GONE);
                                                        image.setVisibility(ImageView.VISIBLE);
                                                        image.setImageResource(R.drawable.ic_product_placeholder);
                                                    }
                                                } else {
                                                    loadingPanel.setVisibility(ImageView.GONE);
                                                    image.setVisibility(ImageView.VISIBLE);
                                                    image.setImageResource(R.drawable.ic_product_placeholder);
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

                            image.setColorFilter(null);
                            play_overlay.setVisibility(View.GONE);

                            if (loadingPanel.getTag().equals(row.getString("id")))
                                loadingPanel.setVisibility(View.VISIBLE);

                            // When the file is already local, the icon is set and the spinner
                            // hidden, but only while the cell still holds this row.
                            if (row.hasField("datas_fname") && !row.getString("datas_fname").equalsIgnoreCase("")) {

                                if (image.getTag().equals(row.getString("id"))) {
                                    image.setImageResource(R.drawable.pdf_icon);

                                    if (loadingPanel.getTag().equals(row.getString("id")))
                                        loadingPanel.setVisibility(View.GONE);
                                }
                            } else {
                                loadingPanel.setVisibility(View.VISIBLE);
                                // This is the same download-then-refresh pair as for the other
                                // types; after a successful download the refresh step swaps the
                                // spinner for pdf_icon.
                                BaseFragment.PerformBackGroundTask(
                                        mContext,
                                        "Fetching Template Image",
                                        new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                String fileName = FileHelper.downloadFile(mContext, productCatelogDB, row.getString("store_fname"), row.getString("type"));
                                                OEValues values = new OEValues();
                                                values.put("datas_fname", fileName);
                                                productCatelogDB.update(values, row.getInt("id"));
                                                return null;
                                            }
                                        },
                                        new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                OEDataRow prod_catalog = productCatelogDB.select(row.getInt("id"));
                                                if (prod_catalog.hasField("datas_fname")) {
                                                    File file = new File(mContext.getExternalFilesDir("salesdiary") + "/" + prod_catalog.getString("datas_fname"));
                                                    if (file.exists()) {
                                                        if (image.getTag().equals(row.getString("id"))) {
                                                            image.setImageResource(R.drawable.pdf_icon);

                                                            if (loadingPanel.getTag().equals(row.getString("id")))
                                                                loadingPanel.setVisibility(View.GONE);
                                                        }
                                                    } else {
                                                        loadingPanel.setVisibility(ImageView.GONE);
                                                        image.setVisibility(ImageView.VISIBLE);
                                                        image.setImageResource(R.drawable.ic_product_placeholder);
                                                    }
                                                } else {
                                                    loadingPanel.setVisibility(ImageView.GONE);
                                                    image.setVisibility(ImageView.VISIBLE);
                                                    image.setImageResource(R.drawable.ic_product_placeholder);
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
                }
            } catch (Exception e) {
                // Any failure while binding a cell is logged, and the cell is returned as far as
                // it was filled.
                aLog.error(e);
            }
            // convertView is null only if inflation itself failed before the catch.
            return convertView;
        }
    }

    /**
     * Sets an explicit grid height from the height of one cell and the number of rows, so that the
     * grid takes room for every row instead of scrolling on its own. It returns early when no
     * adapter is set.
     */
    private void setGridViewHeightBasedOnChildren (GridView gridView, int columns) {
        ListAdapter listAdapter = gridView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        int items = listAdapter.getCount();
        int rows = 0;

        // Only cell 0 is measured, so every row is assumed to be as tall as the first one.
        // measure(0, 0) passes UNSPECIFIED specs for both dimensions, so the cell reports its
        // natural height. renderCatalogue calls this only when the list is not empty, so position
        // 0 always exists.
        View listItem = listAdapter.getView(0, null, gridView);
        listItem.measure(0, 0);
        totalHeight = listItem.getMeasuredHeight();

        float x = 1;
        // With no more items than columns, the height stays at one cell: 3 items in 3 columns give
        // one row, and no multiplication takes place.
        if (items > columns) {
            // Integer division of items - 1, plus one row: 7 items in 3 columns give 6 / 3 = 2,
            // then 3 rows, and a height of 3 × the item height + 75; 6 items give 2 rows.
            x = (items-1)/columns;
            rows = (int) (x + 1);
            totalHeight *= rows;
        }

        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        // 75 pixels are added to the computed rows; for a single row of cells 200 pixels tall, the
        // grid height is set to 275.
        params.height = totalHeight + 75;
        gridView.setLayoutParams(params);

    }
}
