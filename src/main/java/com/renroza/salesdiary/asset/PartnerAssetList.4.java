package com.renroza.salesdiary.asset;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import com.renroza.salesdiary.beatplan.BeatPlanTypeDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ProductCatagoryDB;
import com.renroza.salesdiary.products.ProductBrandDB;
import com.renroza.salesdiary.products.ProductTemplateDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.projects.ProjectsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.servicemanagement.ServiceRequestsDB;
import com.renroza.salesdiary.servicemanagement.ServiceTypesDB;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment listing partner assets. The static deploy popup works through the static fields below,
 * so only one deploy popup should be open at a time.
 */
public class PartnerAssetList extends BaseTabLayoutFragment {

    Spinner spnRenewal;

    /**
     * This static path is not used by the popup, which keeps the photo name in its own one-element
     * array of the same name.
     */
    static String local_file_path = "";
    /**
     * Set elsewhere from a scan. It is written into config_json as "format_name" only when it is
     * not empty.
     */
    static String formatName = "";
    /**
     * Holds the barcode field of the most recently built popup. It is reassigned each time
     * showDeployAssetPopup runs.
     */
    static TextView tvBarCode;
    LinearLayout vertical_lyt,taggingLyt, productCategLyt, product_lyt, template_lyt,spn_renewal_lyt;
    TextView txvAssetVertical, txvAssetCategory, txvAssetProduct, txvAssetTemplate,txvQuantity,tvQuantity;
    LinearLayout renewal_lyt,serial_no_lyt,rental_heading_lyt,rental_lyt;

    /**
     * Builds the popup that marks a partner asset as deployed. Deploy stays blocked until a photo
     * is cropped and the barcode, rental and regex checks pass. With the
     * feature_asset_barcode_unique module on, the server's duplicate-barcode check must also pass.
     * It throws if assetRow lacks the fields read directly here, such as partner_id, name or
     * allow_qty.
     */
    public static void showDeployAssetPopup(final Context ctx, final OEDataRow assetRow) throws Exception {

        Typeface semiTypeFace = Typeface.createFromAsset(ctx.getAssets(), "fonts/OpenSans-SemiBold.ttf");
        Typeface reguTypeFace = Typeface.createFromAsset(ctx.getAssets(), "fonts/OpenSans-Regular.ttf");
        Typeface boldTypeFace = Typeface.createFromAsset(ctx.getAssets(), "fonts/OpenSans-Bold.ttf");
        final LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // formatName is shared across popups. Clearing it here keeps a format name left from an
        // earlier popup out of this deployment's config_json.
        formatName = "";
        final AppScope scope = new AppScope(ctx);
        // These are one-element arrays so the click and result listeners below can change them.
        // local_file_path[0] stays empty until a crop succeeds.
        final String[] local_file_path = {""};
        final String[] display_message = {""};
        final View popupView = inflater.inflate(R.layout.asset_deploy_popup, null);
        final TextView startDateLabelTxv = popupView.findViewById(R.id.tvStartDate);
        tvBarCode = popupView.findViewById(R.id.tvBarCode);
        final LinearLayout asset_name_lyt = popupView.findViewById(R.id.asset_name_lyt);
        final TextView txvQuantity = popupView.findViewById(R.id.txvQuantity);
        final TextView tvQuantity = popupView.findViewById(R.id.tvQuantity);
        final TextView edtNameTxv = popupView.findViewById(R.id.edtName);
        final TextView retailerNameTxv = popupView.findViewById(R.id.retailer_name);
        final TextView txvStartDate = popupView.findViewById(R.id.txvStartDate);
        final TextView txvRental = popupView.findViewById(R.id.txvRental);
        final TextView txvTarget = popupView.findViewById(R.id.txvTarget);
        final TextView tvTarget = popupView.findViewById(R.id.tvTarget);
        final TextView txvRenewal = popupView.findViewById(R.id.txvRenewal);
        final TextView tvRental = popupView.findViewById(R.id.tvRental);
        final TextView txvComments = popupView.findViewById(R.id.txvComments);
        final TextView txvBarCode = popupView.findViewById(R.id.txvBarCode);
        final TextView assetNameTxv = popupView.findViewById(R.id.assetName);
        final EditText commentsEdt = popupView.findViewById(R.id.edt_comments);
        final LinearLayout spn_renewal_lyt = popupView.findViewById(R.id.spn_renewal_lyt);
        final ModifiedSearchableSpinner spnRenewal = popupView.findViewById(R.id.spnRenewal);
        final LinearLayout rental_lyt = popupView.findViewById(R.id.rental_lyt);
        final LinearLayout rental_heading_lyt = popupView.findViewById(R.id.rental_heading_lyt);
        final LinearLayout renewal_lyt = popupView.findViewById(R.id.renewal_lyt);
        final LinearLayout competitor_layout = popupView.findViewById(R.id.competitor_layout);
        final CheckBox isCompetitorBox = popupView.findViewById(R.id.isCompetitor);
        final Button btnCancel = popupView.findViewById(R.id.btnCancel);
        final Button btnDeployed = popupView.findViewById(R.id.btnDeployed);
        final LinearLayout imageLyt = popupView.findViewById(R.id.image_lyt);
        final ImageView activity_image = popupView.findViewById(R.id.activity_image);

        //Tagging LAyout
        final LinearLayout taggingLyt = popupView.findViewById(R.id.taggingLyt);
        final TextView txvBrand = popupView.findViewById(R.id.txvBrand);
        final ModifiedSearchableSpinner spnRequestBrand = popupView.findViewById(R.id.spnRequestBrand);
        final LinearLayout productBrandLyt = popupView.findViewById(R.id.productBrandLyt);
        final TextView txvAssetTemplate = popupView.findViewById(R.id.txvAssetTemplate);
        final ModifiedSearchableSpinner spnTemplate = popupView.findViewById(R.id.spnTemplate);
        final LinearLayout template_lyt = popupView.findViewById(R.id.template_lyt);
        final TextView txvAssetProduct = popupView.findViewById(R.id.txvAssetProduct);
        final ModifiedSearchableSpinner spnProduct = popupView.findViewById(R.id.spnProduct);
        final LinearLayout product_lyt = popupView.findViewById(R.id.product_lyt);
        final TextView txvAssetCategory = popupView.findViewById(R.id.txvAssetCategory);
        final ModifiedSearchableSpinner spnAssetCategory = popupView.findViewById(R.id.spnAssetCategory);
        final LinearLayout productCategLyt = popupView.findViewById(R.id.productCategLyt);
        final TextView txvAssetVertical = popupView.findViewById(R.id.txvAssetVertical);
        final ModifiedSearchableSpinner spnVertical = popupView.findViewById(R.id.spnVertical);
        final LinearLayout vertical_lyt = popupView.findViewById(R.id.vertical_lyt);
        final ImageView barCodeScanner = popupView.findViewById(R.id.barCodeScanner);

        final LinearLayout requestedQtyLyt = popupView.findViewById(R.id.requestedQtyLyt);
        final TextView tvRequestedQty = popupView.findViewById(R.id.tvRequestedQty);
        final TextView txvRequestedQty = popupView.findViewById(R.id.txvRequestedQty);

        final LinearLayout approvedQtyLyt = popupView.findViewById(R.id.approvedQtyLyt);
        final TextView tvApprovedQty = popupView.findViewById(R.id.tvApprovedQty);
        final TextView txvApprovedQty = popupView.findViewById(R.id.txvApprovedQty);

        final LinearLayout attributeLyt = popupView.findViewById(R.id.attributeLyt);
        final TextView txvAttribute = popupView.findViewById(R.id.txvAttribute);
        final LinearLayout serial_no_lyt = popupView.findViewById(R.id.serial_no_lyt);

        final TextView txvAssetType = popupView.findViewById(R.id.txvAssetType);
        txvAssetType.setText(LabelConfigModel.Asset);
        requestedQtyLyt.setVisibility(View.GONE);
        approvedQtyLyt.setVisibility(View.GONE);
        attributeLyt.setVisibility(View.GONE);
        // Each key of config_json.attribute becomes its own line under an "Attribute" heading. For
        // example, {"colour":"red","size":"L"} adds the lines "colour:red" and "size:L".
        if(assetRow.hasField("config_json") && assetRow.getJSON("config_json").has("attribute")){
            JSONObject jsonObject = assetRow.getJSON("config_json").getJSONObject("attribute");
            Iterator keys = jsonObject.keys();
            StringBuilder stringBuilder = new StringBuilder(Html.fromHtml("<b>Attribute</b>"));

            while(keys.hasNext()){
                String key = (String) keys.next();
                String value = jsonObject.getString(key);
                stringBuilder.append("\n");
                stringBuilder.append(Html.fromHtml("<b>" +key+ "</b>"));
                stringBuilder.append(":");
                stringBuilder.append(value);

            }

            txvAttribute.setText(stringBuilder);
            attributeLyt.setVisibility(View.VISIBLE);
        }

        //Show Approved Quantity
        if(assetRow.hasField("approved_qty") && assetRow.getInt("approved_qty") > 0){
            // The approved quantity row appears only for values above zero. A zero or missing
            // approved_qty leaves the row hidden.
            approvedQtyLyt.setVisibility(View.VISIBLE);
            tvApprovedQty.setText(assetRow.getString("approved_qty"));
        }

        //show serial number text box
        if(assetRow.hasField("allow_serial_no")&&assetRow.getBoolean("allow_serial_no")){
            serial_no_lyt.setVisibility(View.VISIBLE);
        }
        else{
            serial_no_lyt.setVisibility(View.GONE);
        }

        // With this module on, the barcode field cannot take focus, so it cannot be typed into. It
        // stays clickable.
        if(ModulesConfig.IsInstalled("feature_disable_manual_barcode_entry",ctx)){
            tvBarCode.setFocusable(false);
            tvBarCode.setClickable(true);
        }

        barCodeScanner.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                PartnerAssetList.startScan(scope);
            }
        });



        competitor_layout.setVisibility(View.GONE);
        isCompetitorBox.setVisibility(View.GONE);
        asset_name_lyt.setVisibility(View.VISIBLE);

        txvRequestedQty.setTypeface(semiTypeFace);
        tvRequestedQty.setTypeface(semiTypeFace);
        tvApprovedQty.setTypeface(semiTypeFace);
        txvApprovedQty.setTypeface(semiTypeFace);
        txvAttribute.setTypeface(semiTypeFace);
        retailerNameTxv.setTypeface(boldTypeFace);
        assetNameTxv.setTypeface(semiTypeFace);
        edtNameTxv.setTypeface(semiTypeFace);
        txvStartDate.setTypeface(semiTypeFace);
        startDateLabelTxv.setTypeface(semiTypeFace);
        txvRental.setTypeface(semiTypeFace);
        txvTarget.setTypeface(semiTypeFace);
        tvTarget.setTypeface(semiTypeFace);
        txvRenewal.setTypeface(semiTypeFace);
        tvRental.setTypeface(semiTypeFace);
        txvComments.setTypeface(semiTypeFace);
        commentsEdt.setTypeface(reguTypeFace);
        txvBarCode.setTypeface(semiTypeFace);

        final PopupWindow popupWindow = new PopupWindow(popupView, FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        OEDataRow partnerMasterRow;
        // partner_type is compared ignoring case. "Project" reads the partner from ProjectsDB and
        // "Supplier" from DistributorDB. Any other value, or no partner_type at all, falls back to
        // RetailerDB.
        if(assetRow.hasField("partner_type") && assetRow.getString("partner_type").equalsIgnoreCase("Project")){
            partnerMasterRow = new ProjectsDB(ctx).select(assetRow.getM2ORecord("partner_id").getID());

        }else if(assetRow.hasField("partner_type") && assetRow.getString("partner_type").equalsIgnoreCase("Supplier")){
            partnerMasterRow = new DistributorDB(ctx).select(assetRow.getM2ORecord("partner_id").getID());
        }
        else{
            partnerMasterRow = new RetailerDB(ctx).select(assetRow.getM2ORecord("partner_id").getID());
        }
        retailerNameTxv.setText(partnerMasterRow.getString("name"));
        OEDataRow assetMasterRow = assetRow.hasField("asset_id") ? (new SaleAssetDB(ctx).select(assetRow.getInt("asset_id"))) : null;
        assetNameTxv.setText(assetMasterRow.getString("name"));

        //Show TaggingLayout if required
        if(assetMasterRow.hasField("config_json") && assetMasterRow.getJSON("config_json").has("deploy_tagging_type")) {

            // Every tagging row starts hidden. Each entry in deploy_tagging_type then turns on
            // only its own row, so types that are not listed stay hidden.
            taggingLyt.setVisibility(View.VISIBLE);
            asset_name_lyt.setVisibility(View.GONE);
            productBrandLyt.setVisibility(View.GONE);
            template_lyt.setVisibility(View.GONE);
            product_lyt.setVisibility(View.GONE);
            productCategLyt.setVisibility(View.GONE);
            vertical_lyt.setVisibility(View.GONE);

            // Each entry must have "label" and "type" keys, or getString throws. The label
            // replaces the row's caption. Types other than brand, template, product, category and
            // vertical are ignored.
            JSONArray config_json_category = assetMasterRow.getJSON("config_json").getJSONArray("deploy_tagging_type");

            for(int k = 0; k < config_json_category.length(); k++) {
                JSONObject category = config_json_category.getJSONObject(k);
                String label = category.getString("label");
                String type = category.getString("type");

                // Each type is filled from its local table, using the row id and name. An empty
                // table hides that row even though it is configured.
                if(type.equalsIgnoreCase("brand")){
                    List<OEDataRow> productBrandSelectList = new ProductBrandDB(ctx).select();
                    txvBrand.setText(label);
                    if(productBrandSelectList.size() > 0){
                        List<SpinnerObject> productBrandValuesList = new ArrayList<>();

                        for (OEDataRow row : productBrandSelectList) {
                            productBrandValuesList.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
                        }
                        ArrayAdapter<SpinnerObject> productBrandSpinAdapter = new ArrayAdapter<>(ctx, R.layout.spinner_item_newui, productBrandValuesList);
                        spnRequestBrand.setAdapter(productBrandSpinAdapter);
                        productBrandLyt.setVisibility(View.VISIBLE);
                    } else productBrandLyt.setVisibility(View.GONE);

                } else if(type.equalsIgnoreCase("template")){
                    List<OEDataRow> productTempSelectList = new ProductTemplateDB(ctx).select();
                    txvAssetTemplate.setText(label);
                    if(productTempSelectList.size() > 0){
                        List<SpinnerObject> prodTempValuesList = new ArrayList<>();

                        for (OEDataRow row : productTempSelectList) {
                            prodTempValuesList.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
                        }
                        ArrayAdapter<SpinnerObject> prodTempSpinAdapter = new ArrayAdapter<>(ctx, R.layout.spinner_item_newui, prodTempValuesList);
                        spnTemplate.setAdapter(prodTempSpinAdapter);
                        template_lyt.setVisibility(View.VISIBLE);
                    } else template_lyt.setVisibility(View.GONE);

                } else if(type.equalsIgnoreCase("product")){
                    List<OEDataRow> productSelectList = new ProductsDB(ctx).select();
                    txvAssetProduct.setText(label);
                    if(productSelectList.size() > 0){
                        List<SpinnerObject> productValuesList = new ArrayList<>();

                        for (OEDataRow row : productSelectList) {
                            productValuesList.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
                        }
                        ArrayAdapter<SpinnerObject> productSpinAdapter = new ArrayAdapter<>(ctx, R.layout.spinner_item_newui, productValuesList);
                        spnProduct.setAdapter(productSpinAdapter);
                        product_lyt.setVisibility(View.VISIBLE);
                    } else product_lyt.setVisibility(View.GONE);

                } else if(type.equalsIgnoreCase("category")){
                    List<OEDataRow> assetCategorySelectList = new ProductCatagoryDB(ctx).select();
                    txvAssetCategory.setText(label);
                    if(assetCategorySelectList.size() > 0){
                        List<SpinnerObject> assetCategoryValuesList = new ArrayList<>();

                        for (OEDataRow row : assetCategorySelectList) {
                            assetCategoryValuesList.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
                        }
                        ArrayAdapter<SpinnerObject> assetCategorySpinAdapter = new ArrayAdapter<>(ctx, R.layout.spinner_item_newui, assetCategoryValuesList);
                        spnAssetCategory.setAdapter(assetCategorySpinAdapter);
                        productCategLyt.setVisibility(View.VISIBLE);
                    } else productCategLyt.setVisibility(View.GONE);

                } else if(type.equalsIgnoreCase("vertical")){
                    // The "vertical" options come from the beat plan types table.
                    List<OEDataRow> assetVerticalSelectList = new BeatPlanTypeDB(ctx).select();
                    txvAssetVertical.setText(label);
                    if(assetVerticalSelectList.size() > 0){
                        List<SpinnerObject> assetVerticalValuesList = new ArrayList<>();

                        for (OEDataRow row : assetVerticalSelectList) {
                            assetVerticalValuesList.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
                        }
                        ArrayAdapter<SpinnerObject> assetVerticalSpinAdapter = new ArrayAdapter<>(ctx, R.layout.spinner_item_newui, assetVerticalValuesList);
                        spnVertical.setAdapter(assetVerticalSpinAdapter);
                        vertical_lyt.setVisibility(View.VISIBLE);
                    } else vertical_lyt.setVisibility(View.GONE);
                }

            }

        } else{
            vertical_lyt.setVisibility(View.GONE);
            productCategLyt.setVisibility(View.GONE);
            product_lyt.setVisibility(View.GONE);
            template_lyt.setVisibility(View.GONE);
            productBrandLyt.setVisibility(View.GONE);
        }

        edtNameTxv.setText(assetRow.getString("name"));
        // Cancel only closes the popup. Nothing is saved, and the photo already cropped is not
        // recorded in the gallery table.
        btnCancel.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                popupWindow.dismiss();
            }
        });

        btnDeployed.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                // The message is cleared on every press. Each check below overwrites it, so only
                // the last failing check is shown. The priority runs regex, then missing barcode,
                // then missing photo, then rental.
                display_message[0] = "";
                final OEValues values = new OEValues();
                values.put("status", "deployed");
                values.put("barcode", tvBarCode.getText().toString());
                values.put("deployed_on", OEDate.getDate());
                values.put("deployed_by", OEUser.current(ctx).getUserId());
                values.put("deployer_comments", commentsEdt.getText().toString());

                // The label text must be in the display day format, or parse throws
                // ParseException. The result is stored in the storage day format.
                String selected_date = startDateLabelTxv.getText().toString();
                Date format_date = new SimpleDateFormat(OEDate.androidDisplayDayFormat, Locale.ENGLISH).parse(selected_date);
                final String startDate = new SimpleDateFormat(OEDate.androidDayFormat,Locale.ENGLISH).format(format_date);
                values.put("start_date",startDate);

                final JSONObject config_json = assetRow.getJSON("config_json");

                boolean allowSerialNo = false;
                boolean serialNoNotMandatory = false;
                if(assetRow.hasField("allow_serial_no") && assetRow.getBoolean("allow_serial_no")){
                    allowSerialNo = true;
                }
                // serial_no_not_mandatory is read again from the raw config_json string. If that
                // parse fails, the flag stays false and the barcode stays required.
                if(assetRow.hasField("config_json") && assetRow.getJSON("config_json").has("serial_no_not_mandatory")) {
                    try {
                        JSONObject abc = new JSONObject(assetRow.getString("config_json"));
                        if(abc.has("serial_no_not_mandatory")){
                            serialNoNotMandatory = abc.getBoolean("serial_no_not_mandatory");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }



                // This writes into the JSON taken from assetRow, and that same object is later
                // saved as config_json.
                if(!formatName.equalsIgnoreCase(""))
                    config_json.put("format_name",formatName);//Saving Format Name In Config JSon

                //Collect Data and store value in config_json according to configuration
                if (assetMasterRow.hasField("config_json") && assetMasterRow.getJSON("config_json").has("deploy_tagging_type")) {
                    // This walks deploy_tagging_type in the same order used to build the rows.
                    // Each type's selected value is saved under "deploy_" plus the type, for
                    // example deploy_brand.
                    JSONArray config_json_category = assetMasterRow.getJSON("config_json").getJSONArray("deploy_tagging_type");
                    String tagging = "";
                    for(int k = 0; k < config_json_category.length(); k++) {
                        JSONObject category = config_json_category.getJSONObject(k);
                        String type = category.getString("type");
                        if(type.equalsIgnoreCase("brand")){
                            String brandValue = ((SpinnerObject) spnRequestBrand.getSelectedItem()).getValue();
                            config_json.put("deploy_brand", brandValue);
                            tagging += "-" + brandValue;
                        } else if(type.equalsIgnoreCase("template")){
                            String templateValue = ((SpinnerObject) spnTemplate.getSelectedItem()).getValue();
                            config_json.put("deploy_template", templateValue);
                            tagging += "-" + templateValue;
                        } else if(type.equalsIgnoreCase("product")){
                            String productValue = ((SpinnerObject) spnProduct.getSelectedItem()).getValue();
                            config_json.put("deploy_product", productValue);
                            tagging += "-" + productValue;
                        } else if(type.equalsIgnoreCase("category")){
                            String categoryValue = ((SpinnerObject) spnAssetCategory.getSelectedItem()).getValue();
                            config_json.put("deploy_category", categoryValue);
                            tagging += "-" + categoryValue;
                        } else if(type.equalsIgnoreCase("vertical")){
                            String verticalValue = ((SpinnerObject) spnVertical.getSelectedItem()).getValue();
                            config_json.put("deploy_vertical", verticalValue);
                            tagging += "-" + verticalValue;
                        }
                    }
                }

                //Asset TAT
                if(assetRow.hasField("approved_on")){
                    // TAT is the interval from approved_on, taken as local time, to the value
                    // OEDate.getInterval uses. Without approved_on it is the fixed text "0 Days".
                    config_json.put("TAT",OEDate.getInterval(OEDate.convertToLocalDateTime(assetRow.getString("approved_on"))));
                }else{
                    config_json.put("TAT", "0 Days");
                }

                values.put("config_json",config_json);
                // Rental must parse as an integer above zero. An empty field sets the warning, and
                // text that is not a number makes parseInt throw NumberFormatException.
                if(assetMasterRow.getBoolean("allow_renewal")){
                    if (!tvRental.getText().toString().equalsIgnoreCase("")
                            && Integer.parseInt(tvRental.getText().toString()) > 0)
                        values.put("rental", tvRental.getText().toString());
                    else
                        display_message[0] = "Kindly Enter Rental Amount to Complete "+ LabelConfigModel.Asset+" Tagging";
                    String selectedRenewal = ((SpinnerObject) spnRenewal.getSelectedItem()).getValue();
                    values.put("renewal",selectedRenewal);
                      // adding next activity date

                    Calendar calendar = new GregorianCalendar();
                    // The renewal period is added as a fixed number of days to the chosen start
                    // date, not as calendar months. For example, "monthly" adds 30 days.
                    calendar.setTime(format_date);

                    if (selectedRenewal.equalsIgnoreCase("monthly"))
                        calendar.add(Calendar.DAY_OF_MONTH, 30);
                    else if (selectedRenewal.equalsIgnoreCase("quaterly"))
                        calendar.add(Calendar.DAY_OF_MONTH, 120);
                    else if (selectedRenewal.equalsIgnoreCase("yearly"))
                        calendar.add(Calendar.DAY_OF_MONTH, 365);

                    Date next_activity_date = calendar.getTime();
                    SimpleDateFormat dateFormat = new SimpleDateFormat();
                    dateFormat.applyPattern(OEDate.androidDayFormat);
                    // The date is formatted in UTC, so the stored day is the UTC day of the
                    // computed instant.
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String formatted_next_activity_date = dateFormat.format(next_activity_date);
                    values.put("next_activity_date", formatted_next_activity_date);

                }
                else{
                    values.put("renewal","");
                }

                // A positive next_activity_days replaces any date set from the renewal period
                // above. The offset passed is next_activity_days + 1, so 7 becomes 8.
                if(assetMasterRow.hasField("next_activity_days") && assetMasterRow.getInt("next_activity_days") > 0){
                    values.put("next_activity_date",OEDate.getDayAfterFromDate(startDate,assetMasterRow.getInt("next_activity_days") + 1));
                }

                // A photo is required for every deployment.
                if (local_file_path[0] == null || local_file_path[0].equalsIgnoreCase(""))
                    display_message[0] = "Upload Photo of Asset to Mark it as Deployed";

                // A barcode is required only when allow_serial_no is true and
                // serial_no_not_mandatory is not set.
                if (!serialNoNotMandatory&& allowSerialNo && tvBarCode.getText().toString().equalsIgnoreCase("")){
                    display_message[0] = "Kindly Enter Reference/Barcode to Complete "+LabelConfigModel.Asset+" Deployment ";
                }

                //reference regex validation
                if(!serialNoNotMandatory && allowSerialNo && !(tvBarCode.getText().toString().equalsIgnoreCase(""))){
                    // The regex comes from the asset master, not the partner asset. String.matches
                    // needs the whole barcode to match, not just part of it. An empty regex skips
                    // the check.
                    JSONObject configJson =  assetMasterRow.getJSON("config_json");
                    if(configJson != null && configJson.has("regex") && !(configJson.get("regex").equals(""))){
                        String regex = configJson.get("regex").toString();
                        if(!tvBarCode.getText().toString().matches(regex)){
                            display_message[0] = "Scan or Enter a valid Serial No/barcode.";
                        }
                    }
                }

                // Any message stops the save here, before any server call or local write.
                if (!display_message[0].equalsIgnoreCase("")) {
                    BaseFragment.ShowAlertDialog(ctx, "Warning", display_message[0]);
                    return;
                }

                // This starts as the connectivity message. It is cleared only on status 200 or
                // when the check is skipped. A null response or any other status keeps the save
                // blocked.
                final String[] error_msg = {"Cannot Connect to server, Kindly Check Your Internet Connectivity"};
                final boolean finalAllowSerialNo = allowSerialNo;
                BaseFragment.PerformAsyncTask(ctx, "Checking For Serial No Duplicate", new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                // The uniqueness check runs only when the
                                // feature_asset_barcode_unique module is installed and assetRow
                                // allows serial numbers. The barcode is checked against this asset
                                // master's id.
                                if(ModulesConfig.IsInstalled("feature_asset_barcode_unique",ctx) && finalAllowSerialNo){
                                    OdooSyncResponse syncResponse = new OdooSyncResponse();
                                    JSONObject barcode_obj = new JSONObject();

                                    barcode_obj.put("barcode" , values.getString("barcode"));
                                    barcode_obj.put("asset_master_id" , assetMasterRow.getInt("id"));

                                    OdooResult response = new AppScope(ctx).getServerInstance().callCustomMethod("partner_asset",
                                            "check_barcode_unique",
                                            barcode_obj, null,null,
                                            null,
                                            syncResponse).get().result;


                                    if(response != null){
                                        if(response.getJSONObject("results").has("status") && response.getJSONObject("results").getInt("status") ==200){
                                            error_msg[0]="";
                                        }
                                        else if (response.getJSONObject("results").has("status") && response.getJSONObject("results").getInt("status")==203){
                                            if(response.getJSONObject("results").has("msg"))
                                                error_msg[0]=response.getJSONObject("results").getString("msg");
                                            else
                                                error_msg[0]="Error while checking for duplicate barcode";
                                        }
                                    }

                                } else {
                                    error_msg[0]="";
                                }

                                // Local writes happen only after the barcode check passes. The
                                // order is gallery photo row, optional installation request, then
                                // the asset update, followed by uploads and service sync.
                                if(error_msg[0].equalsIgnoreCase("")){
                                    // The gallery row stores only the file name from the crop
                                    // step, marked unsynced, and is linked to this partner asset
                                    // and partner.
                                    if (!local_file_path[0].equalsIgnoreCase("")) {
                                        AssetGalleryDB assetGalleryDB = new AssetGalleryDB(ctx);
                                        final OEValues fileValues = new OEValues();
                                        fileValues.put("local_path", local_file_path[0]);
                                        fileValues.put("type", "Deploy Asset");
                                        fileValues.put("partner_asset_id", assetRow.getInt("id"));
                                        fileValues.put("partner_id", assetRow.getM2ORecord("partner_id").getID());
                                        assetGalleryDB.create(fileValues, OEDatabase.SYNC_STATUS.UN_SYNCED);
                                    }
                                    if(ModulesConfig.IsInstalled("feature_auto_request_installation",ctx)){
                                        ServiceTypesDB serviceTypesDB = new ServiceTypesDB(ctx);
                                        // This uses the "Installation" service type approved for
                                        // this asset master. If there is none, service type id 0
                                        // is passed.
                                        List<OEDataRow> serviceTypeRows = serviceTypesDB.selectRaw("name = 'Installation' and id in (select service_type_id from asset_master_service_types_rel where status = 'approved' and asset_id = "+assetRow.getInt("asset_id")+")");
                                        ServiceRequestsDB.createServiceRecord(serviceTypeRows.size()>0?serviceTypeRows.get(0).getInt("id"):0, partnerMasterRow, assetRow.getInt("id"), 0,commentsEdt.getText().toString(), ctx, true);
                                    }

                                    PartnerAssetDB partnerAssetDB = new PartnerAssetDB(ctx);
                                    // The status, dates, barcode and config_json are all written
                                    // as unsynced, so the uploads that follow pick them up.
                                    partnerAssetDB.update(values, assetRow.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
                                    AssetService.uploadPartnerAsset(ctx);
                                    AssetService.uploadAssetActivity(ctx);
                                    ServiceRequestsDB.performServiceSync(ctx);
                                }

                                return  null;
                            }
                        },
                        new Callable<String>() {
                            @Override
                            public String call() throws Exception {

                                if(error_msg[0].equalsIgnoreCase("")){
                                    popupWindow.dismiss();
                                    // setPackage limits this broadcast to receivers in this app.
                                    // It runs only on success, after the popup is closed.
                                    Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                    intent.setPackage(ctx.getPackageName());
                                    intent.putExtra("status", "done");
                                    ctx.sendBroadcast(intent);
                                } else{
                                    BaseFragment.ShowAlertDialog(ctx, "Error", error_msg[0]);
                                }
                                return null;
                            }
                        });
            }
        });

        startDateLabelTxv.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                PartnerAssetList.showDayPicker(ctx,startDateLabelTxv);
            }
        });

        imageLyt.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                CameraHelper.selectImage(ctx);
            }
        });

        // This replaces the main activity's result listener. Camera, gallery and crop results from
        // CameraHelper reach this popup while it is the latest one built.
        scope.main().setResponseListener(new ResponseListener() {
            @Override
            public void ResultResponse(int requestCode, int result, Intent data) throws IOException {
                if (result == Activity.RESULT_OK) {
                    // 9162: gallery pick, 1: camera capture, 69: crop result, 404: crop error
                    if (requestCode == 9162) {
                        // Gallery picks and camera captures both go through the same crop step.
                        // Only a crop result sets the photo.
                        CameraHelper.beginCrop(ctx, data.getData(), 2);

                    } else if (requestCode == 1) {

                        // The camera result is read from the fixed temp.jpg file, not from the
                        // intent data.
                        File destination = FileHelper.getLocalFile(ctx, "temp.jpg");
                        if (destination.exists()) {
                            Uri imageUri = Uri.fromFile(destination);
                            CameraHelper.beginCrop(ctx, imageUri, 2);
                        } else {
                            Toast.makeText(ctx, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                        }
                    } else if (requestCode == 69) {
                        // A failed crop leaves local_file_path[0] empty, so deploy stays blocked
                        // with the photo warning.
                        Bitmap cropped_img = CameraHelper.handleCrop(data, 360);
                        if (cropped_img != null) {
                            // The current millisecond count keeps each stored crop's file name
                            // distinct.
                            String local_file_name = "pc_" + new Date().getTime() + ".jpg";
                            FileHelper.StoreImage(ctx, cropped_img, local_file_name);
                            local_file_path[0] = local_file_name;
                            activity_image.setImageBitmap(cropped_img);
                            activity_image.setVisibility(View.VISIBLE);
                            // After a crop the picker area is hidden, so the photo cannot be
                            // picked again in this popup.
                            imageLyt.setVisibility(View.GONE);
                        } else {
                            Toast.makeText(ctx, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                        }
                    } else if (requestCode == 404) Toast.makeText(ctx, "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Quantity fields depend on allow_qty from assetRow and throw if the field is absent.
        if(assetRow.getBoolean("allow_qty")){
            txvQuantity.setVisibility(View.VISIBLE);
            tvQuantity.setVisibility(View.VISIBLE);
        } else{
            txvQuantity.setVisibility(View.GONE);
            tvQuantity.setVisibility(View.GONE);
        }
        spn_renewal_lyt.setVisibility(View.GONE);
        // The renewal options come from assetRow. Their values ("monthly", "quaterly", "yearly")
        // must match the strings compared when computing next_activity_date.
        if (assetRow.getBoolean("allow_renewal")) {
            List<SpinnerObject> renewal_list = new ArrayList<>();
            renewal_list.add(new SpinnerObject("monthly", "Monthly"));
            renewal_list.add(new SpinnerObject("quaterly", "Quaterly"));
            renewal_list.add(new SpinnerObject("yearly", "Yearly"));

            ArrayAdapter<SpinnerObject> renewal_adapter = new ArrayAdapter<>(ctx, R.layout.spinner_item_newui, renewal_list);
            spnRenewal.setAdapter(renewal_adapter);
            rental_lyt.setVisibility(View.VISIBLE);
            rental_heading_lyt.setVisibility(View.VISIBLE);
            renewal_lyt.setVisibility(View.VISIBLE);
            spn_renewal_lyt.setVisibility(View.VISIBLE);
            spnRenewal.setVisibility(View.VISIBLE);
        } else {
            rental_lyt.setVisibility(View.GONE);
            rental_heading_lyt.setVisibility(View.GONE);
            renewal_lyt.setVisibility(View.GONE);
            spn_renewal_lyt.setVisibility(View.GONE);
            spnRenewal.setVisibility(View.GONE);
        }

        // Focusable lets the comments and barcode fields take keyboard input and lets a touch
        // outside close the popup.
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // This clears the dimming set below, whichever way the popup closes.
                scope.main().mainframe.getForeground().setAlpha(0);
            }

        });

        // 220 of 255 alpha on the main frame's foreground darkens the screen behind the popup.
        new AppScope(ctx).main().mainframe.getForeground().setAlpha(220); // dim

        // Showing is posted to the drawer layout's queue, so it runs after the current pass on the
        // UI thread.
        scope.main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

}
