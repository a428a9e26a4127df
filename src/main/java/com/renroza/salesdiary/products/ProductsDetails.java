/*
 * Shows one product's details and lets the user run a product demo and manage the product's
 * catalog files. The product row is loaded by the id from the fragment arguments and feeds the
 * name and code fields, the product image, the tab fields and the territory list, while module
 * flags decide which menu buttons, tabs and demo controls appear. The demo is a two-step flow: the
 * button records a start time, and the end popup later creates a beat activity and a shelf
 * analysis record and then starts a background sync. Catalog files live in catalogs_list, which
 * set_catalogs_list rebuilds in place with a trailing "add new" placeholder. The grid adapter, the
 * tap and long-press listeners, and the create, delete, edit and sync paths all read that shared
 * list, and each of those paths calls refreshGridAdapter when it finishes.
 */
package com.renroza.salesdiary.products;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.renroza.salesdiary.ProductCatelog.ProductCateLogList;
import com.renroza.salesdiary.ProductCatelog.ProductCatelogDB;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.base.BaseDetailFragment;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.CircleImageView.CircularImageView;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.shelfanalysis.ShelfAnalysisDB;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.LogHandledExecption;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

/**
 * Detail screen for a single product, configured by the arguments bundle that onCreate reads;
 * onCreateView then loads the product row and builds the screen around it.
 */
public class ProductsDetails  extends BaseDetailFragment {

    /**
     * Request codes passed to startActivityForResult. Codes 1 to 3 come from the add-catalogue
     * chooser and 4 to 6 from the edit path, and onActivityResult maps each one back to the
     * catalog type img, pdf or video.
     */
    public static final int SELECT_IMAGE = 1;
    public static final int SELECT_PDF = 2;
    public static final int SELECT_VIDEO = 3;
    public static final int EDIT_IMAGE = 4;
    public static final int EDIT_PDF = 5;
    public static final int EDIT_VIDEO = 6;
    /**
     * Cropped demo photo, held from the crop result until the save button is pressed; when it is
     * null the demo is saved without a datas field.
     */
    private Bitmap btm_image;
    /**
     * True from Start Demo until a demo is saved. It switches the demo button between starting a
     * demo and opening the end popup, and it makes the back handler ask before leaving the screen.
     */
    private boolean product_demo_Inprogress;
    /**
     * Fragment arguments, kept after onCreate so that the back handler can read the called_from_*
     * keys and the Edit button can pass the same bundle on.
     */
    Bundle bundle;
    /**
     * Retailer id from the arguments, taken only when above zero; while it stays zero the demo
     * button is hidden and no retailer is loaded for the popup.
     */
    private int partner_id;
    Button product_demo;
    /**
     * Catalog row chosen for editing, read by editProductCatalog when the picker result arrives;
     * while it is null that method does nothing.
     */
    public OEDataRow edit_catalog_row = null;
    /**
     * Adapter for the catalog grid, created in setupCatalogGridView. It stays null when the
     * Catalog tab is not set up, and refreshGridAdapter then only rebuilds the list.
     */
    public ProdCatGridAdapter mCatalogGridAdapter = null;
    /**
     * Category id copied from the arguments whenever the categ_id key is present.
     */
    int categ_id = 0;
    /**
     * Product id from the arguments; every load, sync and catalog query in this class filters on
     * it.
     */
    int product_id = 0;
    /**
     * Backing list for the catalog grid. set_catalogs_list clears and refills it rather than
     * replacing it, so the adapter and the listeners keep reading the same object, and its last
     * entry is always the placeholder row.
     */
    ArrayList<OEDataRow> catalogs_list = null;
    /**
     * Territories linked to this product, each held as an OEValues with id, name and code; the
     * list is built only when at least one territory link exists.
     */
    ArrayList<OEValues> territories_list = null;
    /**
     * Catalog table helper created in onCreateView and reused by the sync, create, delete and edit
     * paths.
     */
    ProductCatelogDB catalogDB = null;
    /**
     * The loaded product row. onCreateView reassigns it after an image download, and the demo
     * popup reads its name.
     */
    OEDataRow product_row;
    /**
     * Beat schedule id from the arguments, passed unchanged into the beat activity that a saved
     * demo creates.
     */
    int beatscheduleid = 0;
    /**
     * Demo start and end times from OEDate.getDate(). The start is taken on the first tap of the
     * demo button and the end when the popup is saved, and both go to CreateBeatActivity.
     */
    String demoStartTime = "";
    String demoEndTime = "";

    /**
     * Supplies the products table helper to the base fragment; the db(getActivity()) calls in this
     * class go through the base fragment's helper.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new ProductsDB(context);
    }

    /**
     * Reads the launch arguments before any view exists. Bundle.getInt returns 0 for a missing
     * key, and id, partner_id and beatscheduleid are copied only when above zero, so an absent or
     * zero value leaves the field at 0. categ_id is copied whenever its key exists, even when its
     * value is 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bundle = getArguments();
        if (bundle!=null && bundle.containsKey("categ_id")){
            categ_id = bundle.getInt("categ_id");
        }
        if (bundle!=null && bundle.getInt("id")>0){
            product_id = bundle.getInt("id");
        }
        if (bundle!=null && bundle.getInt("partner_id")>0){
            partner_id = bundle.getInt("partner_id");
        }
        if (bundle!=null && bundle.getInt("beatscheduleid")>0){
            beatscheduleid = bundle.getInt("beatscheduleid");
        }
    }
    /**
     * Inflates the shared tab header layout and sets its title, so every TabHost tab gets the same
     * custom indicator instead of the default one.
     */
    private View getTabIndicator(Context context, String title) {
        View view = LayoutInflater.from(context).inflate(R.layout.tabwidget_tablayout, null);
        TextView tv = view.findViewById(R.id.textView);
        tv.setText(title);

        return view;
    }

    /**
     * Builds the screen in a fixed order: menu, product row, name and code fields, demo button,
     * image, tab fields, territories, tabs and back handling. Any exception is only printed, so a
     * failure partway through leaves the later parts unbuilt while the inflated view is still
     * returned.
     */
    @
    Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            mView = inflater.inflate(R.layout.base_details_fragment1, container, false);
            // catalogDB has to exist before setupCatalogGridView and the menu's sync actions run,
            // because both use it.
            catalogDB = new ProductCatelogDB(getContext());
            scope.main().setTitle(getTitle());
            setHasOptionsMenu(true);

            // The menu buttons are added before the product row loads; their actions read
            // product_id and bundle only when tapped.
            setAdditionalMenuButton();

            LinearLayout lnrLayout = (LinearLayout) mView
                    .findViewById(R.id.ProductDetailsMainlayout);
            final ProductsDB productsDB = new ProductsDB(getActivity());
            // Every later step reads this row, which is loaded by the id taken from the arguments.
            product_row = productsDB.select(product_id);
            EditText edtProdName = (EditText) mView
                    .findViewById(R.id.name_field);
            edtProdName.setText(product_row.getString("name"));
            EditText edtProdCode = (EditText) mView
                    .findViewById(R.id.code_field);
            edtProdCode.setText(product_row.getString("default_code"));

            // Registers both fields in the base fragment's control map under their column names.
            getControls().put("name", edtProdName);
            getControls().put("default_code", edtProdCode);

            // In edit mode each field stays editable unless its column is listed in _FixedField;
            // outside edit mode both fields are read-only.
            if (editmode)
                edtProdName.setEnabled(!_FixedField.Contains("name"));
            else
                edtProdName.setEnabled(false);
            if (editmode)
                edtProdCode.setEnabled(!_FixedField.Contains("default_code"));
            else
                edtProdCode.setEnabled(false);

            // Containers for each tab's content. tab_details receives the unit, price and
            // description, and tab_details2 receives the category, brand and group.
            LinearLayout tab_details = (LinearLayout) lnrLayout.findViewById(R.id.tab_details);
            LinearLayout tab_details2 = (LinearLayout) lnrLayout.findViewById(R.id.tab_details2);
            LinearLayout tab_catalog = (LinearLayout) lnrLayout.findViewById(R.id.tab_catalog);
            LinearLayout tab_territory = (LinearLayout) lnrLayout.findViewById(R.id.tab_territory);


            final ImageView productimage = (ImageView) mView.findViewById(R.id.productimage);


            product_demo = mView.findViewById(R.id.product_demo);
            // The demo button appears only when the arguments name a retailer and the product demo
            // module is installed; otherwise it is removed from the layout with GONE.
            if (partner_id>0 && ModulesConfig.IsInstalled("feature_product_demo", getActivity()))
            {
                product_demo.setVisibility(View.VISIBLE);
            }
            else
            {
                product_demo.setVisibility(View.GONE);
            }

            // Each time the view is built the button is reset to its start state, and the
            // in-progress flag is cleared with it.
            product_demo_Inprogress = false;
            product_demo.setText("Start Demo");
            product_demo.setBackground(getActivity().getDrawable(R.drawable.rounded_corner_green));
            product_demo.setGravity(Gravity.CENTER);
            product_demo.setTextColor(getActivity().getResources().getColor(R.color.cpb_white));
            // The first tap starts a demo by recording the start time and turning the button grey
            // with End Demo. While a demo runs, a tap opens the end popup instead, and that
            // popup's save resets the button.
            product_demo.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    if (product_demo_Inprogress){
                        showEndDemoPopup(mContext);
                    }else{
                        product_demo.setText("End Demo");
                        product_demo.setBackground(getActivity().getDrawable(R.drawable.rounded_corner_grey));
                        product_demo_Inprogress = true;
                        demoStartTime = OEDate.getDate();
                    }
                }
            });



            // Image lookup order: a local file named in image_local_path, then a download from
            // image_path, then the noimage placeholder. If image_local_path is set but its file is
            // missing, the placeholder is shown and nothing is downloaded.
            try { // set image
                if (product_row.hasField("image_local_path")){
                    // Local images sit under the app's external files directory in the salesdiary
                    // folder, for example <external files>/salesdiary/<image_local_path>.
                    File file = new File (getActivity().getExternalFilesDir("salesdiary")+"/"+product_row.getString("image_local_path"));
                    if (file.exists()) {
                        Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());
                        productimage.setImageBitmap(b);
                    } else {
                        productimage.setImageResource(R.drawable.noimage);
                    }
                }else if (product_row.hasField("image_path")){

                    // The download runs as an async task with two steps. The first callable stores
                    // the downloaded file's name on the product row with SYNCED status, and the
                    // second reloads the row and shows the file, so later openings take the
                    // local-file branch above.
                    PerformAsyncTask(mContext, "Fetching Product Image", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            String file_name = FileHelper.downloadFile(mContext, productsDB, product_row.getString("image_path"), "png");
                            OEValues vals = new OEValues();
                            vals.put("image_local_path", file_name);
                            productsDB.update(vals, product_row.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // Reloads the row because the product_row held here was read before
                            // the download updated image_local_path.
                            product_row = productsDB.select(product_row.getInt("id"));
                            if (product_row.hasField("image_local_path")){
                                File file = new File (getActivity().getExternalFilesDir("salesdiary")+"/"+product_row.getString("image_local_path"));
                                if (file.exists()) {
                                    Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());
                                    productimage.setImageBitmap(b);
                                } else {
                                    productimage.setImageResource(R.drawable.noimage);
                                }
                            }else{
                                productimage.setImageResource(R.drawable.noimage);
                            }
                            return null;
                        }
                    });
                }else {
                    productimage.setImageResource(R.drawable.noimage);
                }

            } catch (Exception ex) {
                // Any exception in the lookup, such as a bad path or a decode problem, falls back
                // to the placeholder image.
                productimage.setImageResource(R.drawable.noimage);
            }

            // Tab fields
            RenderNewUISpinner(tab_details2, db(getActivity()).getModelColumn("categ_id"));
            // Each field is built by the base fragment from the products model's column
            // definitions and placed in the tab container named here.
            RenderNewUISpinner(tab_details, db(getActivity()).getModelColumn("uom_id"));
            RenderNewUISpinner(tab_details2, db(getActivity()).getModelColumn("brand_id"));
            RenderNewUISpinner(tab_details2, db(getActivity()).getModelColumn("group_id"));
            RenderNewUIField(tab_details, db(getActivity()).getModelColumn("lst_price"));
            RenderNewUIField(tab_details, db(getActivity()).getModelColumn("description"));


            // When the product has a template, its id is recorded as a fixed field in the base
            // fragment.
            if (product_row.getM2ORecord("product_tmpl_id").getValue() != null) {
                addFixedField("product_tmpl_id", product_row.getM2ORecord("product_tmpl_id").getID());
            }

            // loading territory text
            if (product_row!=null){
                TerritoryProductDB territoryProductDB = new TerritoryProductDB(getContext());
                // Selects the territory link rows for this product. Their territory ids are then
                // joined into one comma list so that a single IN query fetches all the names.
                List<OEDataRow> territory_product_row = territoryProductDB.select("product_id = ?", new String[]{product_row.getString("id")});
                if (territory_product_row.size()>0){
                    StringBuilder regionIDs = new StringBuilder();
                    for (OEDataRow row : territory_product_row) {
                        // A comma follows each id, so ids 3 and 7 build "3,7,", and the substring
                        // below drops the last character to give "3,7".
                        regionIDs.append(row.getM2ORecordValue("territory_id", "id")+",");
                    }
                    if (regionIDs.length() > 0) {
                        String ids = regionIDs.substring(0, regionIDs.length() - 1);
                        // With ids "3,7" the query becomes SELECT id, name, code FROM
                        // res_territory WHERE id in (3,7).
                        String query = " SELECT id, name, code FROM res_territory WHERE id in ("+ids+")";
                        Cursor cursor = db(getActivity()).RawQuery(query);
                        // A fresh OEValues is created after each add, so every list entry is its
                        // own object rather than one map overwritten for each row.
                        OEValues value = new OEValues();
                        territories_list = new ArrayList<>();
                        if (cursor.moveToFirst()) {
                            do {
                                value.put("id", cursor.getString(cursor.getColumnIndex("id")));
                                value.put("name", cursor.getString(cursor.getColumnIndex("name")));
                                value.put("code", cursor.getString(cursor.getColumnIndex("code")));
                                territories_list.add(value);
                                value = new OEValues();
                            } while (cursor.moveToNext());
                        }
                        // The cursor is closed once all rows have been copied into
                        // territories_list.
                        cursor.close();
                    }

                    // Each territory is added to the Territories tab as a row with a green dot
                    // followed by its name.
                    LinearLayout terr_parent =  tab_territory.findViewById(R.id.territory_parent);

                    for (OEValues obj : territories_list){
                        LinearLayout lyt = addTerritoryTextView(obj);
                        if (lyt!=null){
                            terr_parent.addView(lyt);
                        }

                    }
                }
            }

            // On a TabHost found by id, setup() has to run before any tab is added.
            TabHost tabHost = (TabHost) mView.findViewById(R.id.product_details_tabhost);
            tabHost.setup();
            // Tabs are added only while the tab widget holds at most one tab.
            if( tabHost.getTabWidget().getTabCount()<=1) {
                TabHost.TabSpec spec;

                spec = tabHost.newTabSpec("Details");
                spec.setContent(R.id.tab_details);
                spec.setIndicator(getTabIndicator(getContext(), "Details"));
                tabHost.addTab(spec);
                spec = tabHost.newTabSpec("Extra");
                spec.setContent(R.id.tab_details2);
                spec.setIndicator(getTabIndicator(getContext(), "Extra"));
                tabHost.addTab(spec);
                // The Catalog tab and its grid exist only when the product catalog module is
                // installed; without it mCatalogGridAdapter stays null.
                if (ModulesConfig.IsInstalled("feature_product_catelog", getContext())) {
                    spec = tabHost.newTabSpec("Catalog");
                    spec.setContent(R.id.tab_catalog);
                    spec.setIndicator(getTabIndicator(getContext(), "Catalog"));
                    tabHost.addTab(spec);
                    setupCatalogGridView();
                }
                // The Territories tab is always added, and it comes last.
                spec = tabHost.newTabSpec("Territories");
                spec.setContent(R.id.tab_territory);
                spec.setIndicator(getTabIndicator(getContext(), "Territories"));
                tabHost.addTab(spec);

            }

            // Back order: a launch from the focus product list goes home, a launch from the
            // product list reopens ProductsList, a running demo asks before it is discarded, and
            // any other case passes back to the activity. Each path that leaves clears this
            // handler first, so the handler is not left registered after the screen closes.
            scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    if(bundle.containsKey("called_from_focus_product_list")) {
                        scope.main().setOnBackPressed(null, null);
                        scope.main().startHomeFragment();
                    }else if(bundle.containsKey("called_from_prod_list")) {
                        scope.main().setOnBackPressed(null, null);
                        scope.main().startMainFragment(new ProductsList(), false);
                    }else if (product_demo_Inprogress){
                        // Yes discards the demo by clearing the handler and leaving, and nothing
                        // is saved; No keeps the demo running and the screen open.
                        ShowCustomAlertDialog(getActivity(), "Discard Demo", "Do You want to Discard Demo?", false, "yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                scope.main().setOnBackPressed(null, null);
                                scope.main().onBackPressed();
                            }
                        }, "No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                    }else {
                        scope.main().setOnBackPressed(null, null);
                        scope.main().onBackPressed();
                    }
                }
            },requireActivity());

        } catch (Exception ex) {
            // Errors anywhere in the build are only printed, so the partly built view is still
            // returned below.
            ex.printStackTrace();
        }

        return mView;
    }

    /**
     * Adds the overflow menu buttons, each gated by an installed module: Edit, Deactivate (for the
     * IT admin role or the inactivate feature) and Sync Catalog. Each button closes the menu after
     * its action.
     */
    private void setAdditionalMenuButton() {
        initMenuFragment();

        // set Edit button
        if (ModulesConfig.IsInstalled("feature_product_edit", getActivity())) {
            AddMenuButton("Edit", R.drawable.ic_edit_white, new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    OEUser user = OEUser.current(getActivity());
                    try {
                        // Reuses the arguments with edit set to true, so CreateProductMain
                        // receives the same product id and every other key.
                        bundle.putBoolean("edit", true);
                        scope.main().startChildFragment(new CreateProductMain(), bundle, true);
                    } catch (Exception e) {
                        // A failed launch is logged together with the current user's name, and the
                        // menu still closes.
                        MainActivity.aLog.error("Distributor Edit Failed :" + user.getUsername(), e);
                    }
                    closeMenuFragment();
                }
            });
        }

        // set Deactivate button
        if (ModulesConfig.IsInstalled("role_it_admin", getActivity()) || ModulesConfig.IsInstalled("feature_product_inactivate", getActivity())) {

            AddMenuButton("Deactivate", R.drawable.ic_deactivate, new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    OEUser user = OEUser.current(getActivity());
                    try {
                        // Deactivation writes locally and then closes the screen; see
                        // InactivateProduct.
                        InactivateProduct();
                    } catch (Exception e) {
                        MainActivity.aLog.error("Retailer Edit Failed :" + user.getUsername(), e);
                    }
                    closeMenuFragment();
                }
            });
        }

        if (ModulesConfig.IsInstalled("feature_product_catelog", getActivity())) {

            AddMenuButton("Sync Catalog", R.drawable.ic_cached_white, new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    try {
                        // The menu closes before the sync starts, so it is not left open behind
                        // the progress display.
                        closeMenuFragment();
                        performCatelogSync();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    }

    /**
     * Catalog sync run as a background task. Pending local attachments are uploaded first, then
     * the active catalog rows for this product are pulled from the server, limited to rows written
     * after the last pull when a time is known. The second callable rebuilds the grid with
     * whatever arrived.
     */
    private void performCatelogSync() {
        PerformBackGroundTask(getActivity(),
                "Syncing Product Catalog . . .",
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {

                        // Upload pending catalog attachments first
                        FileHelper.uploadDataWithAttachment(new ProductCatelogDB(getActivity()), "datas_fname", "type", getActivity());

                        // The domain limits the pull to this product's rows that are still active.
                        ODomain dm = new ODomain();
                        dm.add("product_id", "=", product_id);
                        dm.add("active", "=", true);
                        // An empty last-updated time means nothing has been pulled yet, so the
                        // write_date filter is left out and every active row for the product is
                        // fetched.
                        String lastTime = catalogDB.getLastUpdatedTime();
                        if (lastTime.length() > 0)
                            dm.add("write_date", ">", lastTime);

                        new ProductCatelogDB(getActivity()).getOEInstance().PullFromServer(dm, false);
                        return null;
                    }


                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        refreshGridAdapter();
                        return null;
                    }
                }
        );
    }

    /**
     * Shows the end-of-demo form as a popup over a dimmed main frame. The user can take a photo,
     * picks a Demo activity type and writes a comment. OK creates a beat activity and a shelf
     * analysis record, resets the demo state and starts a sync, while Cancel leaves the demo
     * running. The popup also registers itself as the main activity's result listener so that
     * camera and crop results come back here.
     */
    private void showEndDemoPopup(Context context) throws Exception {
        LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View customView = mLayoutInflater.inflate(R.layout.product_demo_popup, null);
        // The popup spans the screen width, and its height wraps its content.
        final PopupWindow popupWindow = new PopupWindow(customView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        TextView cancelNumButton =(TextView)customView.findViewById(R.id.cancelNumButton);
        TextView okNumButton =(TextView)customView.findViewById(R.id.okNumButton);
        CircularImageView activity_image = customView.findViewById(R.id.activity_image);
        TextView retailer_name =(TextView)customView.findViewById(R.id.retailer_name);
        TextView product_name =(TextView)customView.findViewById(R.id.product_name);
        Button take_photo =(Button)customView.findViewById(R.id.take_photo);
        LinearLayout image_lyt =(LinearLayout)customView.findViewById(R.id.image_lyt);
        // Opens the camera or gallery through CameraHelper, and the result arrives in the listener
        // registered below.
        take_photo.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                CameraHelper.selectImage(getActivity());
            }
        });
        // Results are routed through the main activity's listener. A gallery pick or a captured
        // temp.jpg is sent to cropping, and the crop result fills the preview. Only RESULT_OK
        // results are acted on; any other result code is ignored.
        scope.main().setResponseListener(new ResponseListener() {
            @Override
            public void ResultResponse(int requestCode, int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    // A gallery pick returns a content Uri, which goes straight to the crop step.
                    if (requestCode == Crop.REQUEST_PICK) {
                        CameraHelper.beginCrop(getActivity(), data.getData(), 2);
                    } else if (requestCode == 1) {
                        // A camera capture is read back from temp.jpg in the local files; if that
                        // file is missing the user is told and no crop starts.
                        File tmpFile = FileHelper.getLocalFile(mContext, "temp.jpg");
                        if (tmpFile.exists()) {
                            CameraHelper.beginCrop(getActivity(), Uri.fromFile(tmpFile), 2);
                        } else {
                            Toast.makeText(getActivity(), "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                        }
                    } else if (requestCode == UCrop.REQUEST_CROP) {
                        // The cropped bitmap is kept in btm_image and swaps the take-photo layout
                        // for the preview. btm_image is cleared once the demo is saved, so a later
                        // demo with no new photo does not reuse it.
                        Bitmap b = CameraHelper.handleCrop(data,360);
                        btm_image = b;
                        activity_image.setImageBitmap(btm_image);
                        image_lyt.setVisibility(View.GONE);
                        activity_image.setVisibility(View.VISIBLE);
                    }  else if (requestCode == 404) {
                        Toast.makeText(getActivity(), "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        final TextView txvType = (TextView)customView.findViewById(R.id.txvType);
        final ModifiedSearchableSpinner spnType = (ModifiedSearchableSpinner)customView.findViewById(R.id.spnType);
        final EditText tvComment = (EditText)customView.findViewById(R.id.tvComment);
        // Only activity types whose action_type is Demo are offered. Each becomes a SpinnerObject
        // of id and name, so the chosen id can be read back on save.
        final List<OEDataRow> datas =  new BeatActivityTypeDB(getActivity()).selectRaw("action_type ='Demo'");
       List< SpinnerObject> act_data = new ArrayList<>();
        for (OEDataRow row : datas) {
            act_data.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
        }
        spnType.setAdapter(new ArrayAdapter<SpinnerObject>(getActivity(), R.layout.spinner_item_newui, act_data));


        product_name.setText(product_row.getString("name"));
        // The retailer row is loaded by partner_id; its name labels the popup and its id goes into
        // the beat activity.
        final  OEDataRow retailerRow =  new RetailerDB(getActivity()).select(partner_id);
        retailer_name.setText(retailerRow.getString("name"));
        // The three OpenSans weights are loaded from the app's assets each time the popup opens.
        Typeface semiBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
        Typeface regular = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
        Typeface bold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");
        product_name.setTypeface(bold);
        retailer_name.setTypeface(bold);
        txvType.setTypeface(semiBold);
        tvComment.setTypeface(semiBold);
        // Save order: the beat activity is created first so its id can be stored on the shelf
        // analysis record, then the demo state is reset and the popup closed, and only then does
        // the background sync start. Any exception before the reset shows the Enter valid options
        // toast and leaves the demo in progress.
        okNumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Product Demo creation
                    final ShelfAnalysisDB shelfAnalysisDB = new ShelfAnalysisDB(context);
                    OEValues values = new OEValues();
                    // The photo is optional. When present it is stored in datas as base64 of a
                    // JPEG compressed at quality 80.
                    if (btm_image != null) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        btm_image.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                        values.put("datas", Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT));
                    }

                    // The end time is taken when the user saves, not when the popup opened.
                    demoEndTime = OEDate.getDate();

                    // If the type spinner has no selected item, getSelectedItem returns null and
                    // the call throws before anything is created, which leads to the Enter valid
                    // options toast.
                    values.put("activity_id",
                            new BeatOrdersDB(getActivity()).CreateBeatActivity(
                                    ((SpinnerObject) spnType.getSelectedItem()).getValue(),
                                    retailerRow.getInt("id"),
                                    beatplanid,
                                    beatscheduleid,
                                    "Demo",
                                    product_id,
                                    demoStartTime,
                                    demoEndTime,
                                    tvComment.getText().toString(),
                                    false,
                                    0));

                    // The shelf analysis record is tied to the retailer, and its name is the
                    // retailer name shown in the popup.
                    values.put("partner_id", partner_id);
                    values.put("name", retailer_name.getText().toString());
                    shelfAnalysisDB.create(values);
                    btm_image = null;
                    Toast.makeText(context, product_row.getString("name") +  "Demo Completed Successfully", Toast.LENGTH_SHORT).show();

                    // Returns the demo button to its start state so the next tap begins a new
                    // demo.
                    product_demo_Inprogress = false;
                    product_demo.setBackground(getActivity().getDrawable(R.drawable.rounded_corner_green));
                    product_demo.setText("Start Demo");
                    final AppScope appScope = new AppScope(getActivity());
                    // Sets the main frame's foreground alpha back to 0, removing the dimming
                    // applied when the popup opened.
                    appScope.main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                    RefreshPage();


                    // The sync runs after the local records already exist. If it fails, the user
                    // sees a support message and the saved records stay on the device.
                    PerformBackGroundTask(getActivity(),
                            "Syncing Asset Activity",
                            new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    try {
                                        BeatOrdersService.performSyncData(context);
                                    } catch (Exception ex) {
                                        // Any sync exception is replaced with a user-facing
                                        // message for the background task to show.
                                        throw new LogHandledExecption("Error Occured While Accessing Server, Please Contact Support team.");
                                    }
                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    RefreshPage();
                                    return null;
                                }
                            }
                    );



                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Enter valid options", Toast.LENGTH_LONG).show();
                }
            }
        });
        // Cancel only closes the popup; the demo stays in progress and can be ended later.
        cancelNumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AppScope appScope=new AppScope(getActivity());
                appScope.main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
        // Focusable, so the comment field can take keyboard input while the popup is shown.
        popupWindow.setFocusable(true);
        // Every dismissal, including back and outside touches, also clears the dimming.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                final AppScope appScope=new AppScope(mContext);
                appScope.main().mainframe.getForeground().setAlpha(0);
            }
        });
        final AppScope appScope=new AppScope(getActivity());
        // Dims the main frame to alpha 220 out of 255 while the popup is open.
        appScope.main().mainframe.getForeground().setAlpha(220);



        // Showing is posted to the drawer layout's queue, so it runs after the current pass with
        // the drawer layout as the anchor.
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }
    /**
     * Soft-deletes the product by setting active to false and marking the row UN_SYNCED as a
     * pending local change, then shows a confirmation and closes the screen. When product_id is 0
     * nothing happens.
     */
    void InactivateProduct() throws Exception {
        if (product_id > 0) {
            OEValues values = new OEValues();
            values.put("active", false);
            values.put("sync_status", OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal());
            db(getActivity()).update(values, product_id);
            ShowAlertDialog(getActivity(), " Inactivate Product ", "Inactivate Product Successful ");
            scope.main().onBackPressed();
        }
    }



    @Override
    public String setFragmentTitle() {
        return "Product Details";
    }

    /**
     * Handles file picks for the catalog. On RESULT_OK the chosen content is read fully into
     * memory as bytes; codes 1 to 3 create a new catalog entry and codes 4 to 6 replace the file
     * of edit_catalog_row. Other result codes are ignored, and any exception, such as a null data
     * intent, is only logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == Activity.RESULT_OK) {

                byte[] file_bytes = Base64Helper.readBytes(data.getData(), getContext().getContentResolver());

                if (requestCode == SELECT_IMAGE) {
                    create_product_catalog(file_bytes, "img");
                } else if (requestCode == SELECT_PDF) {
                    create_product_catalog(file_bytes, "pdf");
                } else if (requestCode == SELECT_VIDEO) {
                    create_product_catalog(file_bytes, "video");
                }else if(requestCode==EDIT_IMAGE){
                    editProductCatalog(file_bytes, "img");
                }else if(requestCode==EDIT_PDF){
                    editProductCatalog(file_bytes, "pdf");
                }else if(requestCode==EDIT_VIDEO){
                    editProductCatalog(file_bytes, "video");
                }
            }
        } catch (Exception e) {
            aLog.error(e);
        }

    }

    /**
     * Builds one territory row: a green dot 15 dp square followed by the territory name.
     */
    private LinearLayout addTerritoryTextView(OEValues val) {
        LinearLayout lyt = new LinearLayout(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(5,5,5,5);
        lyt.setLayoutParams(params);

        ImageView dot = new ImageView(getContext());
        int dimensionInDp = 15; //width in dp
        // Converts the 15 dp to pixels for the screen density, so a density of 2.0 gives 30 px and
        // 3.0 gives 45 px.
        int dimensionInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dimensionInDp,getResources().getDisplayMetrics());
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dimensionInPx,dimensionInPx);
        // The margins of 35 here are raw pixels, unlike the dot size.
        dotParams.setMargins(35,0,35,0);
        dotParams.gravity = Gravity.CENTER_VERTICAL;
        dot.setLayoutParams(dotParams);
        dot.setImageResource(R.drawable.green_dot);

        TextView name = new TextView(getContext());
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        nameParams.gravity = Gravity.CENTER_VERTICAL;
        name.setLayoutParams(nameParams);
        name.setText(val.getString("name"));
        // setTextSize with a single argument uses sp units, so the name scales with the user's
        // font size setting.
        name.setTextSize(20);
        name.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);

        lyt.addView(dot);
        lyt.addView(name);

        return lyt;
    }
    private OEDataRow replaceCatelogRow(OEDataRow catDB, Integer i) {
        catalogs_list.remove(i.intValue());
        catalogs_list.add(i, catDB);
        return catalogs_list.get(i);
    }


    /**
     * Rebuilds catalogs_list from the database and asks the grid to redraw. When the Catalog tab
     * was never set up, the adapter is null and only the list is rebuilt.
     */
    public void refreshGridAdapter() throws Exception {
        set_catalogs_list();
        if(mCatalogGridAdapter!=null)
            mCatalogGridAdapter.notifyDataSetChanged();
    }


    /**
     * Rebuilds catalogs_list in place: it is created on first use or cleared, filled with this
     * product's active catalog rows, and then given the placeholder. Because the placeholder is
     * always last, a product with no catalogs still shows the add tile, and each real row's grid
     * position equals its list index.
     */
    public void set_catalogs_list() throws Exception {
        if(catalogs_list!=null)
            catalogs_list.clear();
        else
            catalogs_list=new ArrayList<OEDataRow>();

        catalogs_list.clear();

        // product_id is an int joined into the where clause, so id 42 gives active = 'true' AND
        // product_id = 42.
        List<OEDataRow> cat = new ProductCatelogDB(getActivity()).selectRaw("active = 'true' AND product_id = "+product_id);
        if (cat != null && cat.size() > 0)
            catalogs_list.addAll(cat);

        // placeholder row for the "add new" tile
        OEDataRow add=new OEDataRow();
        // Id 999999 marks the placeholder. The tap, long-press and getView code compare each row's
        // id string against this value.
        add.put("id","999999");
        catalogs_list.add(add);
    }

    /**
     * Loads the list, attaches the adapter and wires the grid's touch handling. A tap on the
     * placeholder opens the add menu, a tap on a row with datas_fname opens that file, and any
     * other tap shows a failure toast; a long press on a real row opens its options.
     */
    private void setupCatalogGridView() throws Exception {
        set_catalogs_list();
        GridView catalog_gridview = (GridView) mView.findViewById(R.id.catalog_gridview);

        // The adapter is kept in a field so that refreshGridAdapter can notify it later.
        catalog_gridview.setAdapter(mCatalogGridAdapter = new ProdCatGridAdapter());

        catalog_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                OEDataRow row = catalogs_list.get(i);
                if (row.getString("id").equals("999999")) {
                    showAddCataloguePopup();
                } else if (row.hasField("datas_fname")){
                    FileHelper.LaunchFile(mContext,row.getString("datas_fname"));
                }else {
                    Toast.makeText(mContext, "Failed to fetch Product Details", Toast.LENGTH_SHORT).show();
                }
            }
        });

        catalog_gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (!catalogs_list.get(i).getString("id").equals("999999")) {
                    showCatalogOptionsPopup(catalogs_list.get(i));
                }
                // Returning true consumes the long press, so the same touch does not also count as
                // a tap.
                return true;
            }
        });
    }

    /**
     * Two-level menu: the first dialog confirms adding, and the second picks Image, Video or PDF.
     * Each choice opens a chooser with the request code that onActivityResult maps back to the
     * catalog type.
     */
    private void showAddCataloguePopup() {

        final CharSequence[] items = {"Add New Catalogue", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Options");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Add New Catalogue")) {
                    final CharSequence[] sequences = {"Image", "Video", "PDF", "Cancel"};
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Options");
                    builder.setItems(sequences, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog1, int which) {
                            // The intent starts as a pick from the image media store. Image and
                            // Video narrow it by MIME type, and the PDF branch switches the action
                            // to GET_CONTENT to open a general file picker.
                            Intent intent = new Intent(Intent.ACTION_PICK,
                                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            if (sequences[which].equals("Image")) {

                                intent.setType("image/*");
                                startActivityForResult(
                                        Intent.createChooser(intent, "Select File"),
                                        SELECT_IMAGE);
                            } else if (sequences[which].equals("Video")) {
                                intent.setType("video/*");
                                startActivityForResult(
                                        Intent.createChooser(intent, "Select File"),
                                        SELECT_VIDEO);
                            } else if (sequences[which].equals("PDF")) {
                                intent.setType("application/pdf");
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                startActivityForResult(
                                        Intent.createChooser(intent, "Select Pdf"),
                                        SELECT_PDF);
                            } else if (sequences[which].equals("Cancel")) {
                                dialog1.dismiss();
                            }
                        }
                    });
                    builder.show();
                } else if (items[item].equals("Cancel")) {

                    dialog.dismiss();
                }

            }
        });
        builder.show();
    }

    /**
     * Options for an existing catalog row, offered as Delete or Cancel. Delete, after
     * confirmation, marks the row inactive locally, then pushes pending catalog changes and pulls
     * fresh rows in an async task, and finally refreshes the grid.
     */
    private void showCatalogOptionsPopup(OEDataRow catalog_row) {
        final CharSequence[] items = {"Delete", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Options");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                if (items[item].equals("Delete")) {
                    ShowCustomAlertDialog(
                            getActivity(),
                            "Delete Catalog ?",
                            "Are you sure you want to delete?",
                            false,
                            "Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    // Deletion is soft: the row stays with active set to false,
                                    // and set_catalogs_list shows only active rows.
                                    OEValues value = new OEValues();
                                    value.put("active", false);
                                    try {
                                        // A failed local update is only printed, and the sync
                                        // below still runs.
                                        catalogDB.update(value, catalog_row.getInt("id"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    PerformAsyncTask(getContext(),
                                            "Deleting...",
                                            new Callable<String>() {
                                                public String call() {
                                                    try {
                                                        // Pending local catalog changes are selected and
                                                        // pushed first, then the table is pulled again so it
                                                        // matches the server.
                                                        JSONObject result = catalogDB.SelectForUpload();
                                                        catalogDB.getOEInstance().PushToServer(result);
                                                        catalogDB.getOEInstance().PullFromServer();
                                                    } catch (Exception e) {
                                                        // On any sync error the local change is kept and the
                                                        // user is asked to run a master sync.
                                                        ShowAlertDialog(
                                                                getContext(),
                                                                "Sync Failed",
                                                                "Kindly do a master sync to update the changes.");
                                                        aLog.error(e);
                                                    }
                                                    return null;
                                                }
                                            },
                                            new Callable<String>() {
                                                @Override
                                                public String call() throws Exception {
                                                    refreshGridAdapter();
                                                    return null;
                                                }
                                            });
                                }
                            }, "No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });
                } else if (items[item].equals("Edit")) {
                    edit_catalog_row = catalog_row;
                    Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    if (catalog_row.getString("type").equals("img")) {
                        intent.setType("image/*");
                        startActivityForResult(
                                Intent.createChooser(intent, "Select File"),
                                EDIT_IMAGE);
                    } else if (catalog_row.getString("type").equals("pdf")) {
                        intent.setType("application/pdf");
                        startActivityForResult(
                                Intent.createChooser(intent, "Select File"),
                                EDIT_PDF);
                    } else if (catalog_row.getString("type").equals("video")) {
                        intent.setType("video/*");
                        startActivityForResult(
                                Intent.createChooser(intent, "Select File"),
                                EDIT_VIDEO);
                    }
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Writes the picked bytes to a new local file and creates a catalog row for it, then refreshes
     * the grid and starts a catalog sync, which uploads the attachment. The file name carries a
     * type prefix and a timestamp down to the second, in the form pc_yyyy_MM_dd__HH__mm__ss.jpg.
     */
    private void create_product_catalog(final byte[] file_bytes, final String type) {

        PerformAsyncTask(getContext(), "Creating Catalog...", new Callable<String>() {
            @Override
            public String call() throws Exception {
                SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd__HH__mm__ss");
                Date currdate = new Date();
                final String img_name;

                // Any type other than video or img gets the pdf_ prefix and the .pdf extension.
                if (type.equalsIgnoreCase("video")) {
                    img_name = "vd_" + format.format(currdate) + ".mp4";
                } else if (type.equalsIgnoreCase("img"))
                    img_name = "pc_" + format.format(currdate) + ".jpg";
                else
                    img_name = "pdf_" + format.format(currdate) + ".pdf";

                // The file is written to the same salesdiary folder that the grid reads
                // datas_fname from.
                File file = new File(getActivity().getExternalFilesDir("salesdiary") +"/"+ img_name);
                file.createNewFile();
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    fos.write(file_bytes);
                } finally {
                    // The stream is closed in finally, so it is released even when the write
                    // throws.
                    fos.close();
                }

                OEValues val=new OEValues();
                val.put("type",type);
                val.put("datas_fname",img_name);
                // The row name is prodcat followed by the product id, so product 42 gives
                // prodcat42.
                val.put("name","prodcat" + product_id);
                val.put("product_id",product_id);
                val.put("active",true);
                // The row is created locally first; the sync started in the second callable is
                // what sends it to the server.
                catalogDB.create(val);
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                refreshGridAdapter();
                performCatelogSync();
                return null;
            }
        });

    }

    /**
     * Replaces a catalog row's file directly on the server. The new bytes are sent base64-encoded,
     * together with the type, row id and product id, to create_edit_product_catalog, and a
     * successful reply triggers a full catalog pull. No local file or row is written here, so the
     * grid changes only when that pull brings the row back.
     */
    private void editProductCatalog(final byte[] file_bytes,final String type) {
        // The field is copied into a final local, so the background callable uses the row that was
        // chosen when the picker opened.
        final OEDataRow catalog_row = edit_catalog_row;
        if (catalog_row != null) {
            PerformAsyncTask(getContext(), "Editing...", new Callable<String>() {
                @Override
                public String call() {
                    try {
                        JSONObject data_values = new JSONObject();
                        data_values.put("type", type);
                        data_values.put("datas", Base64.encodeToString(file_bytes, Base64.DEFAULT));
                        data_values.put("id", catalog_row.getInt("id"));
                        data_values.put("product_id", catalog_row.getM2ORecord("product_id").getID());
                        // The server method expects the values wrapped under a data key.
                        JSONObject jdata = new JSONObject().put("data", data_values);
                        OdooSyncResponse syncResponse = new OdooSyncResponse();
                        OdooResult resp=catalogDB.callMethod("create_edit_product_catalog", jdata, syncResponse).get().result;
                        // A null result is treated as a connection failure and a result with an
                        // error key as a server failure; only a clean result leads to the pull.
                        if (resp != null) {
                            if (resp.has("error")){
                                ShowAlertDialog(getContext(), "Error!", "Something went wrong.. contact support team.");
                            }
                            else {
                                catalogDB.getOEInstance().PullFromServer();
                            }
                        } else {
                            ShowAlertDialog(getContext(), "Could not connect to server..", "Check Internet connectivity.");
                        }
                    } catch (Exception e) {
                        // Any exception is logged and reported in a dialog, and the grid is still
                        // refreshed afterwards.
                        aLog.error(e);
                        ShowAlertDialog(
                                getContext(),
                                "Failed to update to server.",
                                "Product Catalog edit complete. Sync again to update to server.");
                    }
                    return null;
                }
            }, new Callable<String>() {
                @Override
                public String call() throws Exception {
                    refreshGridAdapter();
                    return null;
                }
            });
        }
    }




    /**
     * Grid adapter over catalogs_list. Each cell's image and loading panel are tagged with the row
     * id, and the download callbacks check these tags before changing the image, because a
     * recycled cell may be showing a different row by then.
     */
    private class ProdCatGridAdapter extends BaseAdapter {
        LayoutInflater inflater;
        @Override
        public int getCount() {
            return catalogs_list.size();
        }

        @Override
        public Object getItem(int i) {
            return catalogs_list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return catalogs_list.get(i).getInt("id");
        }

        @Override
        public View getView(int i, View view, ViewGroup viewgroup) {

            try {
                // The inflater is created once and reused, and a recycled view is bound again
                // instead of being inflated anew.
                if (inflater == null)
                    inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (view == null)
                    view = inflater.inflate(R.layout.prodcat_gridview_listitem, viewgroup, false);
            } catch (Exception e) {
                aLog.error(e);
                return view;
            }

            try {
                final OEDataRow row = catalogs_list.get(i);
                final ImageView image = (ImageView) view.findViewById(R.id.prodcat_gridview_imageview);
                // Tags both views with the id of the row now bound, overwriting whatever a
                // recycled cell carried before.
                image.setTag(row.getString("id"));
                final ImageView play_overlay = (ImageView) view.findViewById(R.id.prodcat_gridview_overlay);
                final RelativeLayout loadingPanel = (RelativeLayout) view.findViewById(R.id.loadingPanel);
                loadingPanel.setTag(row.getString("id"));

                // The placeholder shows the add-file icon under a multiply color filter, with no
                // play overlay and no loading panel.
                if (row.getString("id").equals("999999")) {
                    play_overlay.setVisibility(View.GONE);
                    if (image.getTag().equals(row.getString("id"))) {
                        image.setImageResource(R.drawable.add_new_file);
                    }
                    if (loadingPanel.getTag().equals(row.getString("id"))) {
                        loadingPanel.setVisibility(View.GONE);
                    }
                    image.setColorFilter(Color.parseColor("#50C9C5C9"), PorterDuff.Mode.MULTIPLY);

                    return view;
                } else if (row.getString("type").equals("img")) {

                    try {
                        final ProductCatelogDB productCatelogDB = new ProductCatelogDB(getActivity());
                        // Clears any tint left on a recycled cell by a placeholder or video row.
                        image.setColorFilter(null);
                        play_overlay.setVisibility(View.GONE);
                        if (loadingPanel.getTag().equals(row.getString("id"))) {
                            loadingPanel.setVisibility(View.VISIBLE);
                        }

                        // A stored local file name is shown directly from the salesdiary folder.
                        // Without one, the file named in store_fname is downloaded, its local name
                        // is saved on the row, and the second callable reloads the row and shows
                        // the file or a placeholder.
                        if (row.hasField("datas_fname") && !row.getString("datas_fname").equalsIgnoreCase("")) {
                            image.setImageURI(Uri.parse((new File(mContext.getExternalFilesDir("salesdiary") +"/"+ row.getString("datas_fname"))).toString()));
                            loadingPanel.setVisibility(View.GONE);
                            return view;
                        } else {

                            loadingPanel.setVisibility(View.VISIBLE);
                            PerformBackGroundTask(mContext,
                                    "Fetching Template Image",
                                    new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            String file_name = FileHelper.downloadFile(mContext, productCatelogDB, row.getString("store_fname"), row.getString("type"));
                                            OEValues vals = new OEValues();
                                            vals.put("datas_fname", file_name);
                                            productCatelogDB.update(vals, row.getInt("id"));
                                            return null;
                                        }
                                    }, new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            OEDataRow freshRow = productCatelogDB.select(row.getInt("id"));
                                            if (freshRow.hasField("datas_fname")) {
                                                File file = new File (mContext.getExternalFilesDir("salesdiary")+"/"+freshRow.getString("datas_fname"));
                                                if (file.exists()) {
                                                    // The bitmap is applied only if the cell still
                                                    // carries this row's id.
                                                    if (image.getTag().equals(row.getString("id"))) {
                                                        loadingPanel.setVisibility(View.GONE);
                                                        image.setVisibility(View.VISIBLE);
                                                        Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());
                                                        image.setImageBitmap(b);
                                                    }
                                                } else {
                                                    loadingPanel.setVisibility(View.GONE);
                                                    image.setVisibility(View.VISIBLE);
                                                    image.setImageResource(R.drawable.ic_product_placeholder);
                                                }
                                            } else {
                                                loadingPanel.setVisibility(View.GONE);
                                                image.setVisibility(View.VISIBLE);
                                                image.setImageResource(R.drawable.ic_product_placeholder);
                                                // A reloaded row with no datas_fname means the
                                                // download stored no name, so the placeholder is
                                                // shown and the user is told.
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

                        // Video cells show the row's image_small thumbnail under a tint with a
                        // play overlay. The literal strings null and false, as well as an empty
                        // string, count as no thumbnail and show noimage.
                        if (row.hasField("datas_fname") && !row.getString("datas_fname").equalsIgnoreCase("")) {
                            image.setColorFilter(Color.parseColor("#50C9C5C9"), PorterDuff.Mode.MULTIPLY);
                            play_overlay.setVisibility(View.VISIBLE);
                            if (loadingPanel.getTag().equals(row.getString("id"))) {
                                loadingPanel.setVisibility(View.GONE);
                            }
                            if (!row.getString("image_small").equals("null") && !row.getString("image_small").equals("") && !row.getString("image_small").equals("false")){
                                // The thumbnail is decoded from the base64 in image_small, and
                                // noimage is shown if decoding returns null.
                                Bitmap bitmap = Base64Helper.getBitmapImage(getContext(), row.getString("image_small"));
                                if (image.getTag().equals(row.getString("id"))) {
                                    if(bitmap!=null)
                                        image.setImageBitmap(bitmap);
                                    else {
                                        image.setImageResource(R.drawable.noimage);
                                    }
                                    if (loadingPanel.getTag().equals(row.getString("id"))) {
                                        loadingPanel.setVisibility(View.GONE);
                                    }
                                }
                            }else {
                                if (image.getTag().equals(row.getString("id"))) {
                                    image.setImageResource(R.drawable.noimage);
                                    if (loadingPanel.getTag().equals(row.getString("id"))) {
                                        loadingPanel.setVisibility(View.GONE);
                                    }
                                }
                            }
                            return view;

                        } else {

                            // Same download path as images. After the download, the thumbnail
                            // comes from the image_small of the row bound when the cell was drawn,
                            // not from the downloaded file.
                            loadingPanel.setVisibility(View.VISIBLE);
                            PerformBackGroundTask(mContext,
                                    "Fetching Template Image",
                                    new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            String file_name = FileHelper.downloadFile(mContext, productCatelogDB, row.getString("store_fname"), row.getString("type"));
                                            OEValues vals = new OEValues();
                                            vals.put("datas_fname", file_name);
                                            productCatelogDB.update(vals, row.getInt("id"));
                                            return null;
                                        }
                                    }, new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            OEDataRow freshRow = productCatelogDB.select(row.getInt("id"));
                                            if (freshRow.hasField("datas_fname")) {
                                                File file = new File (mContext.getExternalFilesDir("salesdiary")+"/"+freshRow.getString("datas_fname"));
                                                if (file.exists()) {
                                                    image.setColorFilter(Color.parseColor("#50C9C5C9"), PorterDuff.Mode.MULTIPLY);
                                                    play_overlay.setVisibility(View.VISIBLE);
                                                    if (loadingPanel.getTag().equals(row.getString("id"))) {
                                                        loadingPanel.setVisibility(View.GONE);
                                                    }
                                                    if (!row.getString("image_small").equals("null") && !row.getString("image_small").equals("") && !row.getString("image_small").equals("false")){
                                                        Bitmap bitmap = Base64Helper.getBitmapImage(getContext(), row.getString("image_small"));
                                                        if (image.getTag().equals(row.getString("id"))) {
                                                            if(bitmap!=null)
                                                                image.setImageBitmap(bitmap);
                                                            else {
                                                                image.setImageResource(R.drawable.noimage);
                                                            }
                                                            if (loadingPanel.getTag().equals(row.getString("id"))) {
                                                                loadingPanel.setVisibility(View.GONE);
                                                            }
                                                        }
                                                    }else {
                                                        if (image.getTag().equals(row.getString("id"))) {
                                                            image.setImageResource(R.drawable.noimage);
                                                            if (loadingPanel.getTag().equals(row.getString("id"))) {
                                                                loadingPanel.setVisibility(View.GONE);
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    loadingPanel.setVisibility(View.GONE);
                                                    image.setVisibility(View.VISIBLE);
                                                    image.setImageResource(R.drawable.ic_product_placeholder);
                                                }
                                            } else {
                                                loadingPanel.setVisibility(View.GONE);
                                                image.setVisibility(View.VISIBLE);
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
                        if (loadingPanel.getTag().equals(row.getString("id"))) {
                            loadingPanel.setVisibility(View.VISIBLE);
                        }

                        // PDF cells show a fixed pdf icon once a local file exists; the document
                        // itself is not rendered.
                        if (row.hasField("datas_fname") && !row.getString("datas_fname").equalsIgnoreCase("")) {
                            if (image.getTag().equals(row.getString("id"))) {
                                image.setImageResource(R.drawable.pdf_icon);
                                if (loadingPanel.getTag().equals(row.getString("id"))) {
                                    loadingPanel.setVisibility(View.GONE);
                                }
                            }

                            return view;

                        } else {

                            // Downloads the PDF in the background and switches the cell to the pdf
                            // icon once the file exists.
                            loadingPanel.setVisibility(View.VISIBLE);
                            PerformBackGroundTask(mContext,
                                    "Fetching Template Image",
                                    new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            String file_name = FileHelper.downloadFile(mContext, productCatelogDB, row.getString("store_fname"), row.getString("type"));
                                            OEValues vals = new OEValues();
                                            vals.put("datas_fname", file_name);
                                            productCatelogDB.update(vals, row.getInt("id"));
                                            return null;
                                        }
                                    }, new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            OEDataRow freshRow = productCatelogDB.select(row.getInt("id"));
                                            if (freshRow.hasField("datas_fname")) {
                                                File file = new File (mContext.getExternalFilesDir("salesdiary")+"/"+freshRow.getString("datas_fname"));
                                                if (file.exists()) {
                                                    if (image.getTag().equals(row.getString("id"))) {
                                                        image.setImageResource(R.drawable.pdf_icon);
                                                        if (loadingPanel.getTag().equals(row.getString("id"))) {
                                                            loadingPanel.setVisibility(View.GONE);
                                                        }
                                                    }
                                                } else {
                                                    loadingPanel.setVisibility(View.GONE);
                                                    image.setVisibility(View.VISIBLE);
                                                    image.setImageResource(R.drawable.ic_product_placeholder);
                                                }
                                            } else {
                                                loadingPanel.setVisibility(View.GONE);
                                                image.setVisibility(View.VISIBLE);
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
            } catch (Exception ex) {
                aLog.error(ex);
            }

            // A row whose type matches none of the branches reaches here with only its tags
            // changed.
            return view;
        }
    }


    private void updateRecord(OEDataRow ITEM) throws Exception {
        File file = null;
        try {
            file = ProductCateLogList.WriteDataToFile(ITEM.getString("name") + ".mp4", ITEM.getString("datas"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        Uri videoUri = Uri.fromFile(file);

        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoUri.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        String image_base64 = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
        OEValues values = new OEValues();
        values.put("image_small", image_base64);
        values.put("datas_fname", file.getAbsolutePath());
        catalogDB.update(values, ITEM.getInt("id"));
        OEDataRow row = catalogDB.select(ITEM.getInt("id"));
        replaceCatelogRow(row, catalogs_list.indexOf(ITEM));
        refreshGridAdapter();
    }

    private void RenderImageField(ImageView productimage) {

    }

    public void RefreshPage() throws Exception {
    }




}
