package com.renroza.salesdiary.asset;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.CompetitorDB;
import com.renroza.salesdiary.products.CompetitorProductDB;
import com.renroza.salesdiary.projects.ProjectsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class PartnerAssetList extends BaseTabLayoutFragment {
    /**
     * These statics are shared by every popup shown from this class. formatName is reset on open,
     * local_file_path is reset on dismiss, and tvBarCode is re-bound to each new popup.
     */
    static List<OEDataRow> attributeRows;
    static String formatName = "";
    static String local_file_path = "";
    static TextView tvBarCode;
    LinearLayout customLyt;
    LinearLayout productCategLyt;
    LinearLayout product_lyt;
    LinearLayout renewal_lyt;
    LinearLayout rental_heading_lyt;
    LinearLayout rental_lyt;
    LinearLayout serial_no_lyt;
    Spinner spnRenewal;
    ModifiedSearchableSpinner spnVariant;
    LinearLayout spn_renewal_lyt;
    LinearLayout taggingLyt;
    LinearLayout template_lyt;
    TextView tvQuantity;
    TextView txvAssetCategory;
    TextView txvAssetProduct;
    TextView txvAssetTemplate;
    TextView txvAssetVertical;
    TextView txvQuantity;
    TextView txvVariant;
    LinearLayout variantsLyt;
    LinearLayout vertical_lyt;

    /**
     * This builds and shows the asset popup for one or more partners. newAsset true raises a new
     * request. False tags an asset that is already deployed, which requires an install date and
     * may require a barcode. The beat ids and visitID are passed through to the beat activity
     * created for each saved record.
     */
    public static void showRequestAssetPopup(final Context mContext, final boolean newAsset, final List<OEDataRow> requestRetailerList, final int beatplanid, final int beatScheduleid, final boolean unscheduledvisit, final int visitID) throws Exception {

        final Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
        final Typeface tf1 = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
        final Typeface tf_bold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // This is cleared so a format chosen in an earlier popup is not sent with this one.
        formatName = "";
        View popupView = layoutInflater.inflate(R.layout.asset_request_popup, null);

        final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final TextView retailer_name = (TextView) popupView.findViewById(R.id.retailer_name);
        final TextView txvStartDate = (TextView) popupView.findViewById(R.id.txvStartDate);
        final TextView txvUploadPhoto = (TextView) popupView.findViewById(R.id.txvUploadPhoto);
        final TextView tvStartDate = (TextView) popupView.findViewById(R.id.tvStartDate);
        final TextView txvRental = (TextView) popupView.findViewById(R.id.txvRental);
        final EditText tvRental = (EditText) popupView.findViewById(R.id.tvRental);
        final TextView txvTarget = (TextView) popupView.findViewById(R.id.txvTarget);
        final EditText tvTarget = (EditText) popupView.findViewById(R.id.tvTarget);
        final LinearLayout renewal_lyt = (LinearLayout) popupView.findViewById(R.id.renewal_lyt);
        final LinearLayout spn_renewal_lyt = (LinearLayout) popupView.findViewById(R.id.spn_renewal_lyt);
        final TextView txvRenewal = (TextView) popupView.findViewById(R.id.txvRenewal);
        final Spinner spnRenewal = (Spinner) popupView.findViewById(R.id.spnRenewal);
        final Spinner spnAssetType = (Spinner) popupView.findViewById(R.id.spnAssetType);
        final Spinner spnCompetitor = (Spinner) popupView.findViewById(R.id.spnCompetitor);
        final Spinner spnCompetitorBrand = (Spinner) popupView.findViewById(R.id.spnCompetitorBrand);
        final Spinner spnCompetitorFamily = (Spinner) popupView.findViewById(R.id.spnCompetitorFamily);
        final Spinner spnCompetitorCategory = (Spinner) popupView.findViewById(R.id.spnCompetitorCategory);
        final Spinner spnCompetitorProduct = (Spinner) popupView.findViewById(R.id.spnCompetitorProduct);
        final TextView txvComment = (TextView) popupView.findViewById(R.id.txvComments);
        final EditText edt_comments = (EditText) popupView.findViewById(R.id.edt_comments);
        final TextView txvBarCode = (TextView) popupView.findViewById(R.id.txvBarCode);
        final TextView txvBrand = (TextView) popupView.findViewById(R.id.txvBrand);
        tvBarCode = (TextView) popupView.findViewById(R.id.tvBarCode);
        final EditText edtName = (EditText) popupView.findViewById(R.id.edtName);
        final Button btnApprove = (Button) popupView.findViewById(R.id.btnApprove);
        Button btnReject = (Button) popupView.findViewById(R.id.btnReject);
        final ImageView activity_image = (ImageView) popupView.findViewById(R.id.activity_image);

        final LinearLayout image_lyt = (LinearLayout) popupView.findViewById(R.id.image_lyt);
        final LinearLayout competitor_layout = (LinearLayout) popupView.findViewById(R.id.competitor_layout);
        final LinearLayout asset_name_lyt = (LinearLayout) popupView.findViewById(R.id.asset_name_lyt);
        final CheckBox isCompetitor = (CheckBox) popupView.findViewById(R.id.isCompetitor);
        final LinearLayout serial_no_lyt = (LinearLayout) popupView.findViewById(R.id.serial_no_lyt);

        //asset Brand/Category/Tagging Related items
        final Spinner spnRequestBrand = (Spinner) popupView.findViewById(R.id.spnRequestBrand);
        final ModifiedSearchableSpinner spnAssetCategory = (ModifiedSearchableSpinner) popupView.findViewById(R.id.spnAssetCategory);
        final LinearLayout productBrandLyt = (LinearLayout) popupView.findViewById(R.id.productBrandLyt);
        final LinearLayout productCategLyt = (LinearLayout) popupView.findViewById(R.id.productCategLyt);
        final LinearLayout template_lyt = (LinearLayout) popupView.findViewById(R.id.template_lyt);
        final LinearLayout vertical_lyt = (LinearLayout) popupView.findViewById(R.id.vertical_lyt);
        final LinearLayout product_lyt = (LinearLayout) popupView.findViewById(R.id.product_lyt);
        final LinearLayout taggingLyt = (LinearLayout) popupView.findViewById(R.id.taggingLyt);
        final ModifiedSearchableSpinner spnTemplate = (ModifiedSearchableSpinner) popupView.findViewById(R.id.spnTemplate);
        final ModifiedSearchableSpinner spnVertical = (ModifiedSearchableSpinner) popupView.findViewById(R.id.spnVertical);
        final ModifiedSearchableSpinner spnProduct = (ModifiedSearchableSpinner) popupView.findViewById(R.id.spnProduct);
        final TextView txvAssetTemplate = (TextView) popupView.findViewById(R.id.txvAssetTemplate);
        final TextView txvAssetVertical = (TextView) popupView.findViewById(R.id.txvAssetVertical);
        final TextView txvAssetProduct = (TextView) popupView.findViewById(R.id.txvAssetProduct);
        final TextView txvAssetCategory = (TextView) popupView.findViewById(R.id.txvAssetCategory);
        final TextView txvQuantity = (TextView) popupView.findViewById(R.id.txvQuantity);
        final TextView tvQuantity = (TextView) popupView.findViewById(R.id.tvQuantity);
        final LinearLayout rental_lyt = (LinearLayout) popupView.findViewById(R.id.rental_lyt);
        final LinearLayout rental_heading_lyt = (LinearLayout) popupView.findViewById(R.id.rental_heading_lyt);
        final ImageView barCodeScanner = (ImageView) popupView.findViewById(R.id.barCodeScanner);
        final LinearLayout barCodeLyt = (LinearLayout) popupView.findViewById(R.id.barCodeLyt);
        final TextView txvVariant = (TextView) popupView.findViewById(R.id.txvVariant);
        final ModifiedSearchableSpinner spnVariant = (ModifiedSearchableSpinner) popupView.findViewById(R.id.spnVariant);
        final LinearLayout variantsLyt = (LinearLayout) popupView.findViewById(R.id.variantsLyt);
        final LinearLayout customLyt = (LinearLayout) popupView.findViewById(R.id.customLyt);
        final LinearLayout competitorBrandLyt = (LinearLayout) popupView.findViewById(R.id.competitorBrandLyt);
        final LinearLayout competitorCategoryLyt = (LinearLayout) popupView.findViewById(R.id.competitorCategoryLyt);
        final LinearLayout competitorFamilyLyt = (LinearLayout) popupView.findViewById(R.id.competitorFamilyLyt);
        final LinearLayout competitorProductLyt = (LinearLayout) popupView.findViewById(R.id.competitorProductLyt);


        competitorBrandLyt.setVisibility(View.GONE);
        competitorCategoryLyt.setVisibility(View.GONE);
        competitorFamilyLyt.setVisibility(View.GONE);
        competitorProductLyt.setVisibility(View.GONE);
        variantsLyt.setVisibility(View.GONE);


        // Image upload is offered only for a single partner. An empty list also shows the layout,
        // but then no record is saved.
        if (requestRetailerList.size() > 1) {
            image_lyt.setVisibility(View.GONE);
        } else {
            image_lyt.setVisibility(View.VISIBLE);
        }


        // When manual entry is disabled, the barcode field takes no keyboard focus, so only the
        // scanner can fill it.
        if (ModulesConfig.IsInstalled("feature_disable_manual_barcode_entry", mContext)) {
            tvBarCode.setFocusable(false);
            tvBarCode.setClickable(true);
        }


        barCodeScanner.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                startScan(new AppScope(mContext));
            }
        });

        image_lyt.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                CameraHelper.selectImage(mContext);
            }
        });
        // Each result code leads to a different step. 9162 crops the Uri that comes back in data.
        // 1 crops the captured temp.jpg file, if it exists. 69 takes the cropped bitmap. 404
        // reports a crop failure. Results other than RESULT_OK are ignored.
        new AppScope(mContext).main().setResponseListener(new ResponseListener() {
            @Override
            public void ResultResponse(int requestCode, int resultCode, Intent data) throws IOException {
                if (resultCode == Activity.RESULT_OK) {
                    if (requestCode == 9162) {
                        Uri selectedImageUri = data.getData();
                        CameraHelper.beginCrop(mContext, selectedImageUri, 2);
                    } else if (requestCode == 1) {
                        File f = FileHelper.getLocalFile(mContext, "temp.jpg");
                        if (f.exists()) {
                            CameraHelper.beginCrop(mContext, Uri.fromFile(f), 2);
                        } else {
                            Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                        }
                    } else if (requestCode == 69) {
                        Bitmap bitmap = CameraHelper.handleCrop(data, 360);
                        if (bitmap != null) {
                            // The timestamp in milliseconds keeps file names distinct between
                            // captures. Only the file name is kept in local_file_path, not a full
                            // path.
                            String unique_filename = "pc_" + new Date().getTime() + ".jpg";
                            FileHelper.StoreImage(mContext, bitmap, unique_filename);
                            local_file_path = unique_filename;
                            activity_image.setImageBitmap(bitmap);
                            activity_image.setVisibility(View.VISIBLE);
                            // The picker layout is hidden once an image is set, so the image
                            // cannot be replaced in the same popup.
                            image_lyt.setVisibility(View.GONE);
                        } else {
                            Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                        }

                    } else if (requestCode == 404) {
                        Toast.makeText(mContext, "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        tvStartDate.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                showDayPicker(mContext, tvStartDate);
            }
        });
        competitor_layout.setVisibility(View.GONE);
        // New requests have no install date or barcode. Those fields are used only when tagging an
        // existing asset.
        if (newAsset) {
            txvStartDate.setVisibility(View.GONE);
            tvStartDate.setVisibility(View.GONE);
            txvBarCode.setVisibility(View.GONE);
            tvBarCode.setVisibility(View.GONE);
            barCodeLyt.setVisibility(View.GONE);
            if (ModulesConfig.IsInstalled("feature_disable_manual_entry_asset_name", mContext)) {
                asset_name_lyt.setVisibility(View.GONE);
            } else {
                asset_name_lyt.setVisibility(View.VISIBLE);
            }
            btnApprove.setText("Request");
            txvUploadPhoto.setText("Upload Image of space available");
        } else {
            txvUploadPhoto.setText("Upload Image of asset");
        }

        SaleAssetDB saleAssetDB = new SaleAssetDB(mContext);
        // The position of this list drives spnAssetType, and the selected item's id is what gets
        // stored as asset_id.
        final List<OEDataRow> assetRows = saleAssetDB.selectRaw("active = 'true'");
        List<SpinnerObject> spiraList = new ArrayList<SpinnerObject>();
        for (OEDataRow assetRow : assetRows) {
            spiraList.add(new SpinnerObject(assetRow.getInt("id"), assetRow.getString("name")));
        }
        ArrayAdapter<SpinnerObject> genericObjectSpinnerArrayAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_item_newui, spiraList);
        spnAssetType.setAdapter(genericObjectSpinnerArrayAdapter);

        CompetitorDB competitorDB = new CompetitorDB(mContext);
        String competitorQuery1 = "id in (select competitor_id from competitor_product)";
        List<OEDataRow> competitorRows = competitorDB.selectRaw(competitorQuery1);
        // The competitor option is offered only when tagging existing assets, only when some
        // competitor has products, and only when the feature is not disabled. setSpinner runs once
        // here so the own-asset fields are filled before the checkbox is touched.
        if ((competitorRows.size() > 0) && ((!newAsset)) && !ModulesConfig.IsInstalled("feature_disable_competitor_asset", mContext)) {
            isCompetitor.setVisibility(View.VISIBLE);
            setSpinner(newAsset, mContext, spnRequestBrand, spnAssetType, productBrandLyt, asset_name_lyt, txvBrand, spnAssetCategory, spnTemplate, spnVertical, spnProduct, vertical_lyt, productCategLyt, product_lyt, template_lyt, taggingLyt, txvVariant, serial_no_lyt, customLyt, spnVariant, txvAssetTemplate, txvAssetProduct, txvAssetCategory, txvAssetVertical, variantsLyt, txvQuantity, tvQuantity, spn_renewal_lyt, spnRenewal, rental_lyt, rental_heading_lyt, renewal_lyt);
            isCompetitor.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        competitor_layout.setVisibility(View.VISIBLE);
                        productBrandLyt.setVisibility(View.GONE);
                        taggingLyt.setVisibility(View.GONE);
                        asset_name_lyt.setVisibility(View.GONE);
                        try {
                            SaleAssetDB saleAssetDB = new SaleAssetDB(mContext);
                            // Competitor sub-layouts are shown according to the selected asset
                            // type's competitor_tagging_type. If the asset has no such config, the
                            // exception is swallowed and the sub-layouts stay hidden.
                            OEDataRow asset = saleAssetDB.select((Integer) ((SpinnerObject) spnAssetType.getSelectedItem()).getId());
                            JSONObject ConfigJSON = asset.getJSON("config_json");
                            JSONArray tagTypeArr = ConfigJSON.getJSONArray("competitor_tagging_type");
                            for (int i = 0; i < tagTypeArr.length(); i++) {
                                String name = tagTypeArr.getJSONObject(i).getString("type");
                                if (name.equalsIgnoreCase("brand")) {
                                    competitorBrandLyt.setVisibility(View.VISIBLE);
                                } else if (name.equalsIgnoreCase("template")) {
                                    competitorFamilyLyt.setVisibility(View.VISIBLE);
                                } else if (name.equalsIgnoreCase("product")) {
                                    competitorProductLyt.setVisibility(View.VISIBLE);
                                } else if (name.equalsIgnoreCase("category")) {
                                    competitorCategoryLyt.setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        // Unchecking restores the own-asset fields and rebuilds their spinners for
                        // the current asset type.
                        competitor_layout.setVisibility(View.GONE);
                        productBrandLyt.setVisibility(View.VISIBLE);
                        taggingLyt.setVisibility(View.VISIBLE);
                        if (ModulesConfig.IsInstalled("feature_disable_manual_entry_asset_name", mContext)) {
                            asset_name_lyt.setVisibility(View.GONE);
                        } else {
                            asset_name_lyt.setVisibility(View.VISIBLE);
                        }
                        try {
                            setSpinner(newAsset, mContext, spnRequestBrand, spnAssetType, productBrandLyt, asset_name_lyt, txvBrand, spnAssetCategory, spnTemplate, spnVertical, spnProduct, vertical_lyt, productCategLyt, product_lyt, template_lyt, taggingLyt, txvVariant, serial_no_lyt, customLyt, spnVariant, txvAssetTemplate, txvAssetProduct, txvAssetCategory, txvAssetVertical, variantsLyt, txvQuantity, tvQuantity, spn_renewal_lyt, spnRenewal, rental_lyt, rental_heading_lyt, renewal_lyt);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
            spiraList = new ArrayList<SpinnerObject>();
            for (OEDataRow competitor : competitorRows) {
                spiraList.add(new SpinnerObject(competitor.getInt("id"), competitor.getString("name")));
            }
            genericObjectSpinnerArrayAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_item_newui, spiraList);
            spnCompetitor.setAdapter(genericObjectSpinnerArrayAdapter);
            // Choosing a competitor refills its product, brand, family and category lists, each
            // filtered by that competitor's id.
            spnCompetitor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        CompetitorProductDB competitorProductDB = new CompetitorProductDB(mContext);
                        int competitor = (Integer) ((SpinnerObject) spnCompetitor.getSelectedItem()).getId();
                        String competitorProductQuery = "competitor_id = " + competitor;
                        List<OEDataRow> productRows = competitorProductDB.selectRaw(competitorProductQuery);
                        List<SpinnerObject> spiraList = new ArrayList<SpinnerObject>();
                        for (OEDataRow product : productRows) {
                            spiraList.add(new SpinnerObject(product.getInt("id"), product.getString("name")));
                        }
                        ArrayAdapter<SpinnerObject> genericObjectSpinnerArrayAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_item_newui, spiraList);
                        spnCompetitorProduct.setAdapter(genericObjectSpinnerArrayAdapter);
                        spiraList = PartnerAssetList.getCompetitorProductBrand(mContext, (Integer) ((SpinnerObject) spnCompetitor.getSelectedItem()).getId());
                        genericObjectSpinnerArrayAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_item_newui, spiraList);
                        spnCompetitorBrand.setAdapter(genericObjectSpinnerArrayAdapter);
                        spiraList = PartnerAssetList.getCompetitorProductFamily(mContext, (Integer) ((SpinnerObject) spnCompetitor.getSelectedItem()).getId());
                        genericObjectSpinnerArrayAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_item_newui, spiraList);
                        spnCompetitorFamily.setAdapter(genericObjectSpinnerArrayAdapter);
                        spiraList = PartnerAssetList.getCompetitorProductCategory(mContext, (Integer) ((SpinnerObject) spnCompetitor.getSelectedItem()).getId());
                        genericObjectSpinnerArrayAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_item_newui, spiraList);
                        spnCompetitorCategory.setAdapter(genericObjectSpinnerArrayAdapter);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // These lists are filled with id 0 before any selection has been made.
            spiraList = getCompetitorProductCategory(mContext, 0);
            genericObjectSpinnerArrayAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_item_newui, spiraList);
            spnCompetitorCategory.setAdapter(genericObjectSpinnerArrayAdapter);
            spiraList = getCompetitorProductFamily(mContext, 0);
            genericObjectSpinnerArrayAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_item_newui, spiraList);
            spnCompetitorFamily.setAdapter(genericObjectSpinnerArrayAdapter);
            spiraList = getCompetitorProductBrand(mContext, 0);
            genericObjectSpinnerArrayAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_item_newui, spiraList);
            spnCompetitorBrand.setAdapter(genericObjectSpinnerArrayAdapter);
            CompetitorProductDB competitorProductDB = new CompetitorProductDB(mContext);
            // competitorRows is non-empty on this path, so the spinner has a selected item to
            // read.
            String competitorProductQuery = "competitor_id = " + (Integer) ((SpinnerObject) spnCompetitor.getSelectedItem()).getId();
            List<OEDataRow> productRows = competitorProductDB.selectRaw(competitorProductQuery);
            spiraList = new ArrayList<SpinnerObject>();
            for (OEDataRow product : productRows) {
                spiraList.add(new SpinnerObject(product.getInt("id"), product.getString("name")));
            }
            genericObjectSpinnerArrayAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_item_newui, spiraList);
            spnCompetitorProduct.setAdapter(genericObjectSpinnerArrayAdapter);
        } else {
            competitor_layout.setVisibility(View.GONE);
            isCompetitor.setVisibility(View.GONE);
        }

        spnAssetType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // While the competitor box is checked, changing the asset type only hides the
                    // brand layout, and the competitor fields are kept.
                    if (!isCompetitor.isChecked()) {
                        setSpinner(newAsset, mContext, spnRequestBrand, spnAssetType, productBrandLyt, asset_name_lyt, txvBrand, spnAssetCategory, spnTemplate, spnVertical, spnProduct, vertical_lyt, productCategLyt, product_lyt, template_lyt, taggingLyt, txvVariant, serial_no_lyt, customLyt, spnVariant, txvAssetTemplate, txvAssetProduct, txvAssetCategory, txvAssetVertical, variantsLyt, txvQuantity, tvQuantity, spn_renewal_lyt, spnRenewal, rental_lyt, rental_heading_lyt, renewal_lyt);
                    } else {
                        productBrandLyt.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Partner names are joined with ", ", so "A" and "B" give "A, B". The ids are collected in
        // the same order for the duplicate check.
        final StringBuilder partnerNames = new StringBuilder();
        final List<Object> partner_ids = new ArrayList<>();
        for (OEDataRow requestRetailer : requestRetailerList) {
            if (!partnerNames.toString().equalsIgnoreCase("")) {
                partnerNames.append(", ");
                partnerNames.append(requestRetailer.getString("name"));
            } else {
                partnerNames.append(requestRetailer.getString("name"));
            }
            partner_ids.add(requestRetailer.getInt("id"));
        }


        retailer_name.setText(partnerNames.toString());
        retailer_name.setTypeface(tf_bold);
        txvStartDate.setTypeface(tf);
        tvStartDate.setTypeface(tf);
        txvRental.setTypeface(tf);
        txvTarget.setTypeface(tf);
        tvTarget.setTypeface(tf);
        txvRenewal.setTypeface(tf);
        txvVariant.setTypeface(tf);
        tvRental.setTypeface(tf);
        txvComment.setTypeface(tf);
        edt_comments.setTypeface(tf1);

        txvBarCode.setTypeface(tf);
        btnApprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final SaleAssetDB saleAssetDB = new SaleAssetDB(mContext);
                    final OEDataRow asset = saleAssetDB.select((Integer) ((SpinnerObject) spnAssetType.getSelectedItem()).getId());
                    List<OEDataRow> applicationRows = new ApplicationDB(mContext).select();
                    // The application-wide min_request_days wins whenever it is present. In that
                    // case the per-asset rule below is never checked, and the block covers every
                    // asset type for these partners, not just the chosen one. Decommissioned and
                    // rejected records never count towards the block.
                    if (applicationRows.size() > 0 && (applicationRows.get(0).hasField("config_json") && applicationRows.get(0).getJSON("config_json").has("min_request_days"))) {
                        int day_before = applicationRows.get(0).getJSON("config_json").getInt("min_request_days");
                        // The partner_ids list prints as "[12, 15]", and stripping the brackets
                        // leaves "12, 15" for the IN clause. The ids come from getInt, so the
                        // clause holds only digits, commas and spaces. The date test compares
                        // strings, so it orders correctly only while getDayBefore returns the same
                        // zero-padded yyyy-MM-dd form that strftime produces.
                        List<OEDataRow> assetExistRows = new PartnerAssetDB(mContext).selectRaw(" partner_id in (" + partner_ids.toString().replace("[", "").replace("]", "") + ") AND strftime('%Y-%m-%d',create_date) > '" + OEDate.getDayBefore(day_before) + "' AND status not in ('decommissioned', 'rejected')");
                        if (assetExistRows.size() > 0) {
                            BaseFragment.ShowAlertDialog(mContext, "Request Blocked", "You Cannot raise a new request as " + LabelConfigModel.Asset + " was done within the last " + day_before + " Days .For visibility issues, please raise a decommission request and inform manager");
                            return;
                        }
                    } else if ((asset != null && (asset.hasField("config_json") && asset.getJSON("config_json").has("min_request_days")))) {
                        int day_before = asset.getJSON("config_json").getInt("min_request_days");
                        // The per-asset rule applies only when no application-wide value exists.
                        // It limits the match to the same asset_id, so a partner may still request
                        // a different asset type within the window.
                        List<OEDataRow> assetExistRows = new PartnerAssetDB(mContext).selectRaw("asset_id = " + asset.getInt("id") + " AND partner_id in (" + partner_ids.toString().replace("[", "").replace("]", "") + ") AND strftime('%Y-%m-%d',create_date) > '" + OEDate.getDayBefore(day_before) + "' AND status not in ('decommissioned', 'rejected')");
                        if (assetExistRows.size() > 0) {
                            BaseFragment.ShowAlertDialog(mContext, "Request Blocked", "You Cannot raise a new request as " + LabelConfigModel.Asset + " was done within the last" + day_before + " Days .For visibility issues, please raise a decommission request and inform manager");
                            return;
                        }
                    }

                    // One record is built and saved per selected partner, using the same form
                    // values. Each validation step below overwrites error, so when several checks
                    // fail only the last failing message is shown. Their order therefore decides
                    // which hint the user sees.
                    for (final OEDataRow requestRetailer : requestRetailerList) {
                        try {
                            String error = "";
                            OEDataRow retailer;
                            OEValues values = new OEValues();
                            JSONObject jsonObject = new JSONObject();

                            // The partner type decides which table the partner record is loaded
                            // from. Any type other than supplier or project is treated as a
                            // retailer.
                            if (requestRetailer.getString("type").equalsIgnoreCase("supplier")) {
                                retailer = new DistributorDB(mContext).select(requestRetailer.getInt("id"));
                                values.put("partner_type", "Supplier");
                            } else if (requestRetailer.getString("type").equalsIgnoreCase("project")) {
                                retailer = new ProjectsDB(mContext).select(requestRetailer.getInt("id"));
                                values.put("partner_type", "Project");
                            } else {
                                retailer = new RetailerDB(mContext).select(requestRetailer.getInt("id"));
                                values.put("partner_type", "Retailer");
                            }

                            boolean allow_serial_no = asset.hasField("allow_serial_no") && asset.getBoolean("allow_serial_no");
                            boolean serial_no_not_mandatory = false;
                            if (asset.hasField("config_json")) {
                                if (asset.getJSON("config_json").has("serial_no_not_mandatory")) {
                                    try {
                                        // config_json is parsed again from its string form to read
                                        // the flag. A parse failure leaves the serial number
                                        // mandatory.
                                        JSONObject configObject = new JSONObject(asset.getString("config_json"));
                                        if (configObject.has("serial_no_not_mandatory")) {
                                            serial_no_not_mandatory = configObject.getBoolean("serial_no_not_mandatory");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            if (newAsset) {
                                if (asset.hasField("config_json") && asset.getJSON("config_json").has("variants")) {
                                    // Variants are read only for new requests. "Custom" takes its
                                    // label/value pairs from attributeRows. Any other choice looks
                                    // up the first variant's values array by the spinner id.
                                    if (!((SpinnerObject) spnVariant.getSelectedItem()).getValue().equalsIgnoreCase("Custom")) {
                                        // variant ids start at 1, the values array at 0
                                        jsonObject.put("attribute", asset.getJSON("config_json").getJSONArray("variants").getJSONObject(0).getJSONArray("values").get((Integer) ((SpinnerObject) spnVariant.getSelectedItem()).getId() - 1));
                                        if (((SpinnerObject) spnVariant.getSelectedItem()).getValue().equalsIgnoreCase("Select Type")) {
                                            error = "Kindly Select Type to Request asset";
                                        }
                                    } else {
                                        JSONObject variantsObject = new JSONObject();
                                        // attributeRows is static and is read here without a null
                                        // check. It must already hold the custom attribute rows
                                        // whenever "Custom" is selected.
                                        if (attributeRows.size() > 0) {
                                            for (OEDataRow attributeRow : attributeRows) {
                                                variantsObject.put(attributeRow.getString("label"), attributeRow.getString("value"));
                                            }
                                        }
                                        jsonObject.put("attribute", variantsObject);
                                    }
                                }
                            }

                            // An image is required only when exactly one partner is selected. With
                            // several partners the image layout is hidden, so the check is
                            // skipped.
                            if (requestRetailerList.size() == 1) {
                                if (local_file_path.equalsIgnoreCase("")) {
                                    error = newAsset ? "Kindly Upload Image to Complete Asset Request" : "Kindly Upload Image to Complete Asset Tagging";
                                }
                            }
                            // The barcode is required only for tagging, only when the asset allows
                            // a serial number, and only when the config does not mark it optional.
                            // String.matches tests the whole text, so a regex of [0-9]{8} accepts
                            // "12345678" but rejects "A12345678".
                            if (!newAsset && !serial_no_not_mandatory && allow_serial_no) {
                                if (tvBarCode.getText().toString().equalsIgnoreCase("")) {
                                    error = "Kindly Enter Reference/Barcode to Complete " + LabelConfigModel.Asset + " Tagging ";
                                } else {
                                    JSONObject json_obj = asset.getJSON("config_json");
                                    if (json_obj != null && (json_obj.has("regex") && !json_obj.get("regex").equals(""))) {
                                        final String regex = json_obj.get("regex").toString();
                                        if (!tvBarCode.getText().toString().matches(regex)) {
                                            error = "Scan or Enter a valid Serial No/barcode.";
                                        }
                                    }
                                }
                            }
                            // The name is required only while its layout is shown. That layout is
                            // hidden for competitor tagging and when manual name entry is
                            // disabled.
                            if (asset_name_lyt.getVisibility() == View.VISIBLE) {
                                if (edtName.getText().toString().equalsIgnoreCase("")) {
                                    error = "Kindly Enter the " + LabelConfigModel.Asset + " Name";
                                }
                            }
                            if (!newAsset) {
                                if (tvStartDate.getText().toString().equalsIgnoreCase("")) {
                                    error = "Kindly Enter the Installed Date";
                                }
                            }

                            values.put("is_competitor", false);
                            String assetName = asset.getString("name");
                            // The record name starts with the asset name, and each configured tag
                            // is appended with "-" in config order. For example, asset "Cooler"
                            // with brand "X" and category "Y" gives "Cooler-X-Y".
                            StringBuilder assetBrandProductCategory = new StringBuilder(assetName);
                            if (!isCompetitor.isChecked()) {
                                if (newAsset) {
                                    // Request tags are stored under plain keys, deploy tags under
                                    // "deploy_" keys, and competitor tags under "competitor_"
                                    // keys. Only the request and deploy lists recognise
                                    // "vertical". Unknown type names are skipped.
                                    if (asset.hasField("config_json") && asset.getJSON("config_json").has("request_tagging_type")) {
                                        JSONArray tagTypeArr = asset.getJSON("config_json").getJSONArray("request_tagging_type");
                                        for (int i = 0; i < tagTypeArr.length(); i++) {
                                            String name = tagTypeArr.getJSONObject(i).getString("type");
                                            if (name.equalsIgnoreCase("brand")) {
                                                String brand = ((SpinnerObject) spnRequestBrand.getSelectedItem()).getValue();
                                                jsonObject.put("brand", brand);
                                                assetBrandProductCategory.append("-");
                                                assetBrandProductCategory.append(brand);
                                            } else if (name.equalsIgnoreCase("template")) {
                                                String template = ((SpinnerObject) spnTemplate.getSelectedItem()).getValue();
                                                jsonObject.put("template", template);
                                                assetBrandProductCategory.append("-");
                                                assetBrandProductCategory.append(template);
                                            } else if (name.equalsIgnoreCase("product")) {
                                                String product = ((SpinnerObject) spnProduct.getSelectedItem()).getValue();
                                                jsonObject.put("product", product);
                                                assetBrandProductCategory.append("-");
                                                assetBrandProductCategory.append(product);
                                            } else if (name.equalsIgnoreCase("category")) {
                                                String category = ((SpinnerObject) spnAssetCategory.getSelectedItem()).getValue();
                                                jsonObject.put("category", category);
                                                assetBrandProductCategory.append("-");
                                                assetBrandProductCategory.append(category);
                                            } else if (name.equalsIgnoreCase("vertical")) {
                                                String vertical = ((SpinnerObject) spnVertical.getSelectedItem()).getValue();
                                                jsonObject.put("vertical", vertical);
                                                assetBrandProductCategory.append("-");
                                                assetBrandProductCategory.append(vertical);
                                            }
                                        }
                                    }
                                } else {
                                    if (asset.hasField("config_json") && asset.getJSON("config_json").has("deploy_tagging_type")) {
                                        JSONArray tagTypeArr = asset.getJSON("config_json").getJSONArray("deploy_tagging_type");
                                        // formatName is static and is reset to "" each time the
                                        // popup opens, so it is only sent when something has set
                                        // it during this popup.
                                        if (!formatName.equalsIgnoreCase("")) {
                                            jsonObject.put("format_name", formatName);
                                        }
                                        for (int i = 0; i < tagTypeArr.length(); i++) {
                                            String name = tagTypeArr.getJSONObject(i).getString("type");
                                            if (name.equalsIgnoreCase("brand")) {
                                                String brand = ((SpinnerObject) spnRequestBrand.getSelectedItem()).getValue();
                                                jsonObject.put("deploy_brand", brand);
                                                assetBrandProductCategory.append("-");
                                                assetBrandProductCategory.append(brand);
                                            } else if (name.equalsIgnoreCase("template")) {
                                                String template = ((SpinnerObject) spnTemplate.getSelectedItem()).getValue();
                                                jsonObject.put("deploy_template", template);
                                                assetBrandProductCategory.append("-");
                                                assetBrandProductCategory.append(template);
                                            } else if (name.equalsIgnoreCase("product")) {
                                                String product = ((SpinnerObject) spnProduct.getSelectedItem()).getValue();
                                                jsonObject.put("deploy_product", product);
                                                assetBrandProductCategory.append("-");
                                                assetBrandProductCategory.append(product);
                                            } else if (name.equalsIgnoreCase("category")) {
                                                String category = ((SpinnerObject) spnAssetCategory.getSelectedItem()).getValue();
                                                jsonObject.put("deploy_category", category);
                                                assetBrandProductCategory.append("-");
                                                assetBrandProductCategory.append(category);
                                            } else if (name.equalsIgnoreCase("vertical")) {
                                                String vertical = ((SpinnerObject) spnVertical.getSelectedItem()).getValue();
                                                jsonObject.put("deploy_vertical", vertical);
                                                assetBrandProductCategory.append("-");
                                                assetBrandProductCategory.append(vertical);
                                            }
                                        }
                                    }
                                }
                            } else {
                                // competitor asset tagging
                                String competitor = ((SpinnerObject) spnCompetitor.getSelectedItem()).getValue();
                                JSONObject ConfigJSON = asset.getJSON("config_json");
                                // Competitor tags are read from the selected own-asset type's
                                // config, not from the competitor. is_competitor is switched to
                                // true only on this path.
                                if (ConfigJSON.has("competitor_tagging_type")) {
                                    JSONArray tagTypeArr = asset.getJSON("config_json").getJSONArray("competitor_tagging_type");
                                    for (int i = 0; i < tagTypeArr.length(); i++) {
                                        String name = tagTypeArr.getJSONObject(i).getString("type");
                                        if (name.equalsIgnoreCase("brand")) {
                                            String brand = ((SpinnerObject) spnCompetitorBrand.getSelectedItem()).getValue();
                                            jsonObject.put("competitor_brand", brand);
                                            assetBrandProductCategory.append("-");
                                            assetBrandProductCategory.append(brand);
                                        } else if (name.equalsIgnoreCase("template")) {
                                            String template = ((SpinnerObject) spnCompetitorFamily.getSelectedItem()).getValue();
                                            jsonObject.put("competitor_template", template);
                                            assetBrandProductCategory.append("-");
                                            assetBrandProductCategory.append(template);
                                        } else if (name.equalsIgnoreCase("product")) {
                                            String product = ((SpinnerObject) spnCompetitorProduct.getSelectedItem()).getValue();
                                            jsonObject.put("competitor_product", product);
                                            assetBrandProductCategory.append("-");
                                            assetBrandProductCategory.append(product);
                                        } else if (name.equalsIgnoreCase("category")) {
                                            String category = ((SpinnerObject) spnCompetitorCategory.getSelectedItem()).getValue();
                                            jsonObject.put("competitor_category", category);
                                            assetBrandProductCategory.append("-");
                                            assetBrandProductCategory.append(category);
                                        }
                                    }
                                }
                                jsonObject.put("competitor", competitor);
                                values.put("is_competitor", true);
                            }

                            if (asset_name_lyt.getVisibility() == View.VISIBLE) {
                                if (!edtName.getText().toString().equalsIgnoreCase("")) {
                                    if (!assetBrandProductCategory.toString().equalsIgnoreCase("")) {
                                        // A typed name goes in front of the built name, for
                                        // example "Shop1-Cooler-X". The else branch is reached
                                        // only when the asset name itself is empty.
                                        assetBrandProductCategory.insert(0, edtName.getText().toString() + "-");
                                    } else {
                                        assetBrandProductCategory = new StringBuilder(edtName.getText().toString());
                                    }
                                }
                            }

                            jsonObject.put("TAT", "0 Hours");
                            values.put("config_json", jsonObject);
                            values.put("asset_id", ((SpinnerObject) spnAssetType.getSelectedItem()).getId());
                            values.put("asset_local_path", local_file_path);
                            // The date is converted from display format to storage format.
                            // Locale.ENGLISH keeps month names parseable whatever the device
                            // language. The start date is only set for tagging, because the field
                            // is hidden for new requests.
                            if (!tvStartDate.getText().toString().equalsIgnoreCase("")) {
                                String dateString = tvStartDate.getText().toString();
                                DateFormat inputformat = new SimpleDateFormat(
                                        OEDate.androidDisplayDayFormat, Locale.ENGLISH);
                                Date date = inputformat.parse(dateString);
                                DateFormat outputformat = new SimpleDateFormat(OEDate.androidDayFormat, Locale.ENGLISH);
                                String start_date = outputformat.format(date);
                                values.put("start_date", start_date);
                                // next_activity_days plus one is passed, so 7 becomes 8. When the
                                // asset allows renewal, this value is overwritten below by the
                                // renewal date.
                                if ((!newAsset) && (asset.hasField("next_activity_days") && asset.getInt("next_activity_days") > 0)) {
                                    String next_activity_date = OEDate.getDayAfterFromDate(start_date, asset.getInt("next_activity_days") + 1);
                                    values.put("next_activity_date", next_activity_date);
                                }
                                if (!newAsset) {
                                    if (!asset.getBoolean("allow_renewal")) {
                                        values.put("renewal", "");
                                    } else {
                                        // Rental must parse as an integer greater than zero. For
                                        // example, "0" sets the error, and "12.5" throws and
                                        // reaches the catch below.
                                        if (!tvRental.getText().toString().equalsIgnoreCase("") && Integer.parseInt(tvRental.getText().toString()) > 0) {
                                            values.put("rental", tvRental.getText().toString());
                                        } else {
                                            error = "Kindly Enter Rental Amount to Complete " + LabelConfigModel.Asset + " Tagging";
                                        }
                                        String renewal_ = ((SpinnerObject) spnRenewal.getSelectedItem()).getValue();
                                        values.put("renewal", renewal_);
                                        Calendar c = new GregorianCalendar();
                                        c.setTime(date);
                                        // The match is on the spinner text, spelled "quaterly".
                                        // The periods are 30 days for monthly, 120 days for
                                        // quaterly and 365 days for yearly. Any other value leaves
                                        // the date unchanged, so the next activity falls on the
                                        // start date.
                                        if (renewal_.equalsIgnoreCase("monthly")) {
                                            c.add(Calendar.DATE, 30);
                                        } else if (renewal_.equalsIgnoreCase("quaterly")) {
                                            c.add(Calendar.DATE, 30 * 4);
                                        } else if (renewal_.equalsIgnoreCase("yearly")) {
                                            c.add(Calendar.DATE, 365);
                                        }
                                        Date newDate = c.getTime();
                                        final SimpleDateFormat sdf = new SimpleDateFormat();
                                        sdf.applyPattern(OEDate.androidDayFormat);
                                        // This date is formatted in UTC, while start_date above
                                        // uses the device's default zone.
                                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                        String oe_date = sdf.format(newDate);
                                        values.put("next_activity_date", oe_date);
                                    }
                                }
                            }
                            // Quantity must be a positive integer when the asset allows quantity.
                            // For tagging, approved_qty is set equal to qty because nothing is
                            // waiting for approval.
                            if (newAsset) {
                                if (asset.getBoolean("allow_qty")) {
                                    if (!tvQuantity.getText().toString().equalsIgnoreCase("") && Integer.parseInt(tvQuantity.getText().toString()) > 0) {
                                        values.put("qty", tvQuantity.getText().toString());
                                    } else {
                                        error = "Kindly Enter Quantity to Complete " + LabelConfigModel.Asset + " Tagging";
                                    }
                                }
                            } else {
                                if (asset.getBoolean("allow_qty")) {
                                    if (!tvQuantity.getText().toString().equalsIgnoreCase("") && Integer.parseInt(tvQuantity.getText().toString()) > 0) {
                                        values.put("qty", tvQuantity.getText().toString());
                                        values.put("approved_qty", tvQuantity.getText().toString());
                                    } else {
                                        error = "Kindly Enter Quantity to Complete " + LabelConfigModel.Asset + " Tagging";
                                    }
                                }
                            }

                            // Tagging records go straight to "deployed", stamped with the current
                            // user and date. Requests start as "draft" when bulk requests are
                            // enabled, and otherwise as "pending".
                            values.put("reviewed", "not_reviewed");
                            if (!newAsset) {
                                values.put("status", "deployed");
                                values.put("deployed_on", OEDate.getDate());
                                values.put("deployed_by", OEUser.current(mContext).getUserId());

                            } else {
                                if (ModulesConfig.IsInstalled("feature_bulk_asset_request", mContext)) {
                                    values.put("status", "draft");
                                } else {
                                    values.put("status", "pending");
                                }
                            }

                            // The record is saved only when no validation step set an error. Empty
                            // rental and target are stored as 0. Non-empty target text is stored
                            // as typed.
                            if (error.equalsIgnoreCase("")) {
                                values.put("partner_id", retailer.getInt("id"));
                                values.put("name", assetBrandProductCategory.toString());
                                if (tvRental.getText().toString().equalsIgnoreCase("")) {
                                    values.put("rental", 0);
                                } else {
                                    values.put("rental", tvRental.getText().toString());
                                }
                                if (tvTarget.getText().toString().equalsIgnoreCase("")) {
                                    values.put("target", 0);
                                } else {
                                    values.put("target", tvTarget.getText().toString());
                                }
                                values.put("active", true);
                                values.put("salesman_id", OEUser.current(mContext).getUserId());
                                values.put("comments", edt_comments.getText().toString());
                                values.put("barcode", tvBarCode.getText().toString());

                                // Zone, the zone's state and area are copied from the partner
                                // record only when they are set there.
                                if (retailer.getM2ORecord("zone_id").getValue() != null) {
                                    values.put("zone_id", retailer.getM2ORecord("zone_id").getID());
                                    if (retailer.getM2ORecord("zone_id").browse().getM2ORecord("state_id").getValue() != null) {
                                        values.put("state_id", retailer.getM2ORecord("zone_id").browse().getM2ORecord("state_id").getID());
                                    }
                                }
                                if (retailer.getM2ORecord("area_id").getValue() != null) {
                                    values.put("area_id", retailer.getM2ORecord("area_id").getID());
                                }

                                // A record is written locally at once unless all three conditions
                                // hold: this is tagging, unique barcodes are enforced, and the
                                // asset allows a serial number. In that case the write waits for a
                                // server-side duplicate check.
                                if (newAsset || !ModulesConfig.IsInstalled("feature_asset_barcode_unique", mContext) || allow_serial_no == false) {
                                    final PartnerAssetDB partnerAssetDB = new PartnerAssetDB(mContext);
                                    partnerAssetDB.create(values);
                                    new BeatOrdersDB(mContext).CreateBeatActivity("Request", retailer.getInt("id"), beatplanid, beatScheduleid, "Asset", unscheduledvisit, visitID);
                                } else {
                                    final boolean finalAllow_serial_no = allow_serial_no;
                                    final OEValues finalValues = values;
                                    final OEDataRow finalRetailer = retailer;
                                    // The message defaults to the connectivity text. It is cleared
                                    // only by a 200 status, and it is replaced by the server
                                    // message only on a 203 status. A null result or any other
                                    // status keeps the connectivity message, and no record is
                                    // created.
                                    final String[] errorMsg = {"Cannot Connect to server, Kindly Check Your Internet Connectivity"};
                                    BaseFragment.PerformAsyncTask(mContext, "Checking For Serial No Duplicate", new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            // This repeats the condition that led into this
                                            // branch, so the else below is not expected to run
                                            // from here.
                                            if (!newAsset && ModulesConfig.IsInstalled("feature_asset_barcode_unique", mContext) && finalAllow_serial_no) {
                                                OdooSyncResponse controller = new OdooSyncResponse();
                                                JSONObject obj = new JSONObject();
                                                obj.put("barcode", finalValues.getString("barcode"));
                                                obj.put("asset_master_id", asset.getInt("id"));
                                                OdooResult result = new AppScope(mContext).getServerInstance().callCustomMethod("partner_asset", "check_barcode_unique", obj, null, null, null, controller).get().result;
                                                if (result != null) {
                                                    if (result.getJSONObject("results").has("status") && result.getJSONObject("results").getInt("status") == 200) {
                                                        errorMsg[0] = "";
                                                    } else if (result.getJSONObject("results").has("status") && result.getJSONObject("results").getInt("status") == 203) {
                                                        if (result.getJSONObject("results").has("msg")) {
                                                            errorMsg[0] = result.getJSONObject("results").getString("msg");
                                                        } else {
                                                            errorMsg[0] = "Error while checking for duplicate barcode";
                                                        }
                                                    }
                                                }
                                            } else {
                                                errorMsg[0] = "";
                                            }
                                            // The record and its beat activity are created on the
                                            // background thread, and only after the check has
                                            // passed.
                                            if (errorMsg[0].equalsIgnoreCase("")) {
                                                final PartnerAssetDB partnerAssetDB = new PartnerAssetDB(mContext);
                                                partnerAssetDB.create(finalValues);
                                                new BeatOrdersDB(mContext).CreateBeatActivity("Request", finalRetailer.getInt("id"), beatplanid, beatScheduleid, "Asset", unscheduledvisit, visitID);
                                            }
                                            return null;
                                        }
                                    }, new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            // The success path closes the popup and broadcasts. On
                                            // failure the popup stays open with the server's
                                            // message.
                                            if (errorMsg[0].equalsIgnoreCase("")) {
                                                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                                                popupWindow.dismiss();
                                                Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                                intent.setPackage(mContext.getPackageName());
                                                intent.putExtra("status", "Asset Requested");
                                                mContext.sendBroadcast(intent);
                                            } else {
                                                BaseFragment.ShowAlertDialog(mContext, "Error", errorMsg[0]);
                                            }
                                            return null;
                                        }
                                    });
                                }

                            } else {
                                BaseFragment.ShowAlertDialog(mContext, "Warning", error);
                                // Returning here leaves the popup open and skips the remaining
                                // partners. Records already created for earlier partners in this
                                // loop are kept.
                                return;
                            }
                        } catch (Exception ex) {
                            // Every exception thrown in this block lands here and shows the same
                            // toast, not only a bad target. For example, a non-numeric rental or
                            // quantity fails in Integer.parseInt and ends up here. The loop then
                            // moves on to the next partner.
                            ex.printStackTrace();
                            Toast.makeText(mContext, "Enter valid Target", Toast.LENGTH_LONG).show();
                        }
                    }
                    // This runs for every partner loop that did not return early. It does not wait
                    // for the background barcode check started above, so the popup can close and
                    // sync can begin while that check is still pending.
                    new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                    // setPackage limits the broadcast to this app's own receivers.
                    Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                    intent.setPackage(mContext.getPackageName());
                    intent.putExtra("status", "Asset Requested");
                    mContext.sendBroadcast(intent);

                    BaseFragment.PerformBackGroundTask(mContext, "Uploading Asset", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // Sync covers only the partners in this request.
                            List<Object> partner_id = new ArrayList<>();
                            for (OEDataRow requestRetailer : requestRetailerList) {
                                partner_id.add(requestRetailer.getInt("id"));
                            }
                            AssetService.performPartnerAssetSync(mContext, partner_id);
                            return null;
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });
        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
        // A focusable popup lets its EditTexts receive keyboard input.
        popupWindow.setFocusable(true);
        // Every close path resets the dim. Clearing local_file_path here stops the next popup from
        // reusing this image.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                local_file_path = "";
            }
        });
        // The main frame is dimmed to alpha 220 out of 255 while the popup is open. Each close
        // path sets it back to 0.
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        // Posting this to the drawer layout defers the show until that view can provide a window
        // token.
        new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

}
