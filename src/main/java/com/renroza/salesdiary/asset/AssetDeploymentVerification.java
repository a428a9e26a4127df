/*
 * Shows a deployment verification form for one partner asset. When the user's inputs pass its
 * checks, it marks the asset as deployment-verified in the local database and starts a sync.
 * onCreateView copies the navigation arguments into fields, binds the views and then calls
 * LoadData. LoadData fills the form from the partner asset row and its asset master row, and wires
 * the listeners. Whether the approve and survey controls show depends on three things: the
 * master's deployment_verification settings, any stored survey results and, when QR verification
 * is on, whether the entered barcode equals the asset's stored barcode. startSurvey writes the
 * form's current barcode, date and image name back into the same argument Bundle that LoadData
 * reads them from.
 */
package com.renroza.salesdiary.asset;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.profiling.QuestionnaireDB;
import com.renroza.salesdiary.profiling.ResultDB;
import com.renroza.salesdiary.profiling.SurveyQuestionList;
import com.renroza.salesdiary.util.FileHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.LogHandledExecption;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

public class AssetDeploymentVerification extends BaseFragment {

    /**
     * Partner asset row looked up by partner_asset_mid. The name, type, code, quantity, id,
     * partner_id, salesman and stored barcode shown or used below all come from this row.
     */
    OEDataRow row;
    TextView cancelButton,tvStartDate;
    TextView txvAssetType, tvAssetType, txvAssetCode, txvRequestedQty, tvRequestedQty, tvAssetCode, asset_name, tvRequestedBy, tvRequestedOn, txvAttribute;
    Button btnSurvey, btnApprove;
    ImageView barCodeScanner;
    Bundle bundle;
    /**
     * local_file_path holds a file name relative to the app's external "salesdiary" folder, not a
     * full path. It is set either from the arguments or after a successful crop, and approval
     * refuses to proceed while it is null or empty.
     */
    String partner_asset_mid,local_file_path;
    /**
     * Ids copied from the arguments. Any key that is absent leaves its field at 0. They are passed
     * on unchanged to the survey screen and to markSurveyCompleted.
     */
    int partner_asset_id,beat_plan_id,beat_schedule_id,visitID;
    LinearLayout verificationLyt, serial_no_lyt, requestByLyt, requestedQtyLyt,image_lyt;
    /**
     * qr_verification_required turns true only when serial numbers are allowed and the asset
     * master's config asks for QR code verification. unscheduled_visit stays null unless the
     * argument is present.
     */
    Boolean qr_verification_required = false,feature_asset_barcode_unique =false,unscheduled_visit;
    ImageView activity_image;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once per fragment creation. When true and serial numbers are allowed, approval
        // first asks the server whether the entered barcode is unique before saving anything.
        feature_asset_barcode_unique = ModulesConfig.IsInstalled("feature_asset_barcode_unique",mContext);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.bundle = getArguments();
        // Every argument is optional and checked separately. A missing key leaves the matching
        // field at its default (null for objects, 0 for ints).
        if (bundle != null && bundle.containsKey("mid")) {
            partner_asset_mid = bundle.getString("mid");
        }
        if (bundle != null && bundle.containsKey("partner_asset_id")) {
            partner_asset_id = bundle.getInt("partner_asset_id");
        }

        if (bundle != null && bundle.containsKey("beat_plan_id")) {
            beat_plan_id = bundle.getInt("beat_plan_id");
        }
        if (bundle != null && bundle.containsKey("beat_schedule_id")) {
            beat_schedule_id = bundle.getInt("beat_schedule_id");
        }

        if (bundle != null && bundle.containsKey("visit_id")) {
            visitID = bundle.getInt("visit_id");
        }
        if (bundle != null && bundle.containsKey("unscheduled_visit")) {
            unscheduled_visit = bundle.getBoolean("unscheduled_visit");
        }
        final View view = inflater.inflate(R.layout.asset_deployment_verification_popup, container, false);
        // The row is looked up before any view is bound. LoadData reads asset_id and other fields
        // from it directly, so it must resolve for the form to fill.
        row = PartnerList.getPartnerAssetRow(partner_asset_mid, mContext);
        btnApprove = (Button) view.findViewById(R.id.btnApprove);
        asset_name = (TextView) view.findViewById(R.id.asset_name);
        txvAssetType = (TextView) view.findViewById(R.id.txvAssetType);
        tvAssetType = (TextView) view.findViewById(R.id.tvAssetType);
        txvAssetCode = (TextView) view.findViewById(R.id.txvAssetCode);
        tvAssetCode = (TextView) view.findViewById(R.id.tvAssetCode);
        // The label text is prefixed with the configurable asset label from LabelConfigModel
        // rather than a fixed word.
        txvAssetCode.setText(LabelConfigModel.Asset+" Code : ");
        tvRequestedBy = (TextView) view.findViewById(R.id.tvRequestedBy);
        tvRequestedOn = (TextView) view.findViewById(R.id.tvRequestedOn);
        requestedQtyLyt = (LinearLayout) view.findViewById(R.id.requestedQtyLyt);
        txvRequestedQty = (TextView) view.findViewById(R.id.txvRequestedQty);
        tvRequestedQty = (TextView) view.findViewById(R.id.tvRequestedQty);
        txvAttribute = (TextView) view.findViewById(R.id.txvAttribute);
        // The barcode view is stored in PartnerAssetList's static field, not in this fragment.
        // Every read and write of the barcode in this class goes through that field, and it is
        // repointed to this form's view each time the view is created.
        PartnerAssetList.tvBarCode = (TextView) view.findViewById(R.id.tvBarCode);
        image_lyt = (LinearLayout) view.findViewById(R.id.image_lyt);
        activity_image = (ImageView) view.findViewById(R.id.activity_image);
        tvStartDate = (TextView) view.findViewById(R.id.tvStartDate);
        barCodeScanner = (ImageView) view.findViewById(R.id.barCodeScanner);
        serial_no_lyt = (LinearLayout) view.findViewById(R.id.serial_no_lyt);
        cancelButton = (TextView) view.findViewById(R.id.cancelButton);
        btnSurvey = (Button) view.findViewById(R.id.btnSurvey);
        verificationLyt = (LinearLayout) view.findViewById(R.id.verificationLyt);
        requestByLyt = (LinearLayout) view.findViewById(R.id.requestByLyt);
        // LoadData must run after every findViewById above, because it sets text, visibility and
        // listeners on all of these views.
        LoadData();
        return view;
    }

    /**
     * Fills the form and wires every listener inside a single try block. Any exception is printed,
     * and the rest of the setup is skipped, so later views keep their layout defaults and later
     * listeners are never attached.
     */
    private void LoadData() {

        try {
            // Restores a barcode passed in the arguments, for example one saved by startSurvey,
            // and disables the field so it cannot be edited. No text watcher exists yet at this
            // point, so this setText triggers no visibility logic.
            if (bundle != null && bundle.containsKey("barcode")) {
                String barcode = bundle.getString("barcode");
                PartnerAssetList.tvBarCode.setText(barcode);
                PartnerAssetList.tvBarCode.setEnabled(false);
            }
            if(bundle != null && bundle.containsKey("installed_date")){
                String installedDate = bundle.getString("installed_date");
                tvStartDate.setText(installedDate);
            }
            // The path is resolved under getExternalFilesDir("salesdiary"). If the file exists,
            // its preview replaces the capture prompt. If not, the prompt shows again, but
            // local_file_path still keeps the passed name either way.
            if (bundle != null && bundle.containsKey("deployed_file_path")) {
                local_file_path = bundle.getString("deployed_file_path");
                if (local_file_path != null && !local_file_path.equalsIgnoreCase("")) {
                    File f = new File(mContext.getExternalFilesDir("salesdiary") + "/" + local_file_path);
                    if (f.exists()) {
                        Bitmap myBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                        activity_image.setImageBitmap(myBitmap);
                        activity_image.setVisibility(View.VISIBLE);
                        image_lyt.setVisibility(View.GONE);
                    } else {
                        activity_image.setVisibility(View.GONE);
                        image_lyt.setVisibility(View.VISIBLE);
                    }
                }
            }
            // Held in a one-element array so the approval task can overwrite it with a fresh read
            // of the partner asset row just before updating it.
            final OEDataRow[] partner_asset_row = {new PartnerAssetDB(mContext).select(partner_asset_mid)};
            // The asset master row is looked up by the partner asset's asset_id. Its config_json
            // supplies deployment_verification (survey_id, qr_code_verification),
            // serial_no_not_mandatory and regex.
            final OEDataRow assetMasterRow = new SaleAssetDB(mContext).select(row.getInt("asset_id").intValue());
            tvStartDate.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    // The picked date shows in display format in tvStartDate. Approval parses it
                    // back from OEDate.androidDisplayDayFormat into OEDate.androidDayFormat before
                    // storing it.
                    PartnerAssetList.showDayPicker(mContext, tvStartDate);
                }
            });
            image_lyt.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    // Starts image selection. Its outcomes come back through the ResponseListener
                    // registered just below, not through this fragment's own result callback.
                    CameraHelper.selectImage(mContext);
                }
            });
            // Registers on the main activity a single listener for activity results. Request codes
            // decide the branch: gallery pick, camera capture (code 1), finished crop, or crop
            // failure (code 404).
            new AppScope(mContext).main().setResponseListener(new ResponseListener() {
                @Override
                public void ResultResponse(int requestCode, int resultCode, Intent data) throws IOException {
                    // Only RESULT_OK results are handled, so a cancelled pick, capture or crop
                    // changes nothing. The crop-failure branch with code 404 is also reached only
                    // when the result code is OK.
                    if (resultCode == Activity.RESULT_OK)
                        if (requestCode == Crop.REQUEST_PICK) {
                            // image picked from the gallery
                            CameraHelper.beginCrop(mContext, data.getData(), 2);
                        } else if (requestCode == 1) {
                            // image captured by the camera into temp.jpg
                            File output = FileHelper.getLocalFile(mContext,"temp.jpg");
                            // Camera results are read from temp.jpg in local storage rather than
                            // from the returned Intent. When that file is missing, only a toast is
                            // shown and no crop starts.
                            if (output.exists()) {
                                Uri uri = Uri.fromFile(output);
                                CameraHelper.beginCrop(mContext, uri, 2);
                            } else {
                                Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                            }
                        } else if (requestCode == UCrop.REQUEST_CROP) {
                            // cropped image returned
                            Bitmap bitmap = CameraHelper.handleCrop(data, 360);
                            if (bitmap != null) {
                                // The name is built from the current time in epoch milliseconds,
                                // so each new crop is stored under a new file name. The form then
                                // refers only to the latest one.
                                String fileName = "pc_" + new Date().getTime() + ".jpg";
                                FileHelper.StoreImage(mContext, bitmap, fileName);
                                // Setting this is what satisfies the image requirement checked on
                                // approval.
                                local_file_path = fileName;
                                activity_image.setImageBitmap(bitmap);
                                activity_image.setVisibility(View.VISIBLE);
                                image_lyt.setVisibility(View.GONE);
                            } else {
                                Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                            }
                        } else if (requestCode == 404) {
                            // cropping failed
                            Toast.makeText(mContext, "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();
                        }
                }
            });
            // Builds a bold "Attribute" heading, then one line per entry of config_json.attribute
            // with the key in bold. For example {"Color":"Red","Size":"L"} gives three lines:
            // Attribute, Color:Red, Size:L. Line order follows the JSONObject's key iterator.
            if (row.hasField("config_json") && row.getJSON("config_json").has("attribute")) {

                JSONObject attr = row.getJSON("config_json").getJSONObject("attribute");
                Iterator<String> keys = attr.keys();
                SpannableStringBuilder builder = new SpannableStringBuilder(Html.fromHtml("<b>" + "Attribute" + "</b>"));
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = attr.getString(key);
                    builder.append("\n");
                    String text = String.format("<b>%s</b>", key);
                    builder.append(Html.fromHtml(text));
                    builder.append(":");
                    builder.append(value);
                }
                txvAttribute.setText(builder);
            }
            // The requested quantity row appears only when qty is greater than zero. A missing
            // field or a qty of 0 hides it.
            if (row.hasField("qty") && row.getInt("qty") > 0) {
                requestedQtyLyt.setVisibility(View.VISIBLE);
                tvRequestedQty.setText(row.getString("qty"));
            } else {
                requestedQtyLyt.setVisibility(View.GONE);
            }

            // Serial numbers are allowed only when the row has allow_serial_no set to true. This
            // flag controls the barcode section, the QR check, barcode validation on approval and
            // the server uniqueness check.
            Boolean allow_serial_no = false;
            if (row.hasField("allow_serial_no") && row.getBoolean("allow_serial_no")) {
                allow_serial_no = true;
            }
            if(allow_serial_no){
                serial_no_lyt.setVisibility(View.VISIBLE);
                // QR verification is looked up only when serial numbers are allowed. Otherwise
                // qr_verification_required stays false, and the barcode never gates the buttons.
                if(assetMasterRow.hasField("config_json") && assetMasterRow.getJSON("config_json").has("deployment_verification") &&
                assetMasterRow.getJSON("config_json").getJSONObject("deployment_verification").has("qr_code_verification")){
                    qr_verification_required = assetMasterRow.getJSON("config_json").getJSONObject("deployment_verification").getBoolean("qr_code_verification");
                }
            }else{
                serial_no_lyt.setVisibility(View.GONE);
            }
            asset_name.setText(row.getString("asset_name"));
            tvAssetType.setText(row.getString("name"));
            tvAssetCode.setText(row.getString("asset_code"));
            // If salesman_id is present but browse() yields no row, the whole requested-by section
            // is hidden. If the field is absent, the section stays as the layout defines it, with
            // no name set.
            if (row.hasField("salesman_id")) {
                OEDataRow requested_by_row = row.getM2ORecord("salesman_id").browse();
                if(requested_by_row != null){
                    tvRequestedBy.setText(requested_by_row.getString("user_name"));
                }else{
                    requestByLyt.setVisibility(View.GONE);
                }
            }
            // create_date is preferred; create_time is used only when create_date is absent. Both
            // are converted from the storage day format to the display day format.
            if (row.hasField("create_date")) {
                tvRequestedOn.setText(OEDate.convertToDisplayDate(row.getString("create_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
            } else if (row.hasField("create_time")) {
                tvRequestedOn.setText(OEDate.convertToDisplayDate(row.getString("create_time"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
            }

            // Typefaces are loaded from the app's font assets on every LoadData call and applied
            // to the labels and values.
            Typeface bold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            Typeface regular = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
            Typeface heading = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");
            asset_name.setTypeface(heading);
            txvAssetType.setTypeface(bold);
            tvAssetType.setTypeface(bold);
            txvAssetCode.setTypeface(bold);
            txvRequestedQty.setTypeface(bold);
            tvAssetCode.setTypeface(regular);
            tvRequestedQty.setTypeface(regular);
            // A one-element array of lists, so the text watchers can replace the current result
            // list. The approve handler instead captures the list held at the end of setup, so
            // later watcher queries do not change what approval passes to markSurveyCompleted.
            final List<OEDataRow>[] result_rows = new List[]{new ArrayList<>()};
            // A survey_id of 0 means no verification survey is configured. Approval is then
            // offered directly, without a survey.
            int survey_id = 0;
            if (assetMasterRow.hasField("config_json") && assetMasterRow.getJSON("config_json").has("deployment_verification") &&
                    assetMasterRow.getJSON("config_json").getJSONObject("deployment_verification").has("survey_id")) {
                survey_id = assetMasterRow.getJSON("config_json").getJSONObject("deployment_verification").getInt("survey_id");
            }

            // Both controls start hidden; the branches below decide what becomes visible.
            verificationLyt.setVisibility(View.GONE);
            btnApprove.setVisibility(View.GONE);
            // Three cases when a survey is configured. If the questionnaire exists locally and has
            // a result for this asset, "View Survey" and approve show. If it exists with no
            // result, only "Start Survey" shows. If it is missing locally, an error dialog appears
            // and approve stays hidden.
            if (survey_id != 0) {
                btnSurvey.setVisibility(View.VISIBLE);
                if (new QuestionnaireDB(mContext).select(survey_id) != null) {
                    // Results are matched on both this partner asset's id and the questionnaire
                    // id. A result for another asset or another survey does not count.
                    result_rows[0] = new ResultDB(mContext).selectRaw("partner_asset_id = " + row.getInt("id") + " and questionnaire_id = " + survey_id);
                    if (result_rows[0].size() > 0) {
                        btnSurvey.setText("View Survey");
                        verificationLyt.setVisibility(View.VISIBLE);
                        btnApprove.setVisibility(View.VISIBLE);
                        final List<OEDataRow> finalResult_rows = result_rows[0];
                        final int finalSurvey_id1 = survey_id;
                        btnSurvey.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View v) throws Exception {
                                // Reopens the first matching result by its mid, so the survey
                                // screen shows the existing answers instead of starting new ones.
                                startSurvey(finalSurvey_id1, finalResult_rows.get(0).getString("mid"));
                            }
                        });
                    } else {
                        btnSurvey.setText("Start Survey");
                        verificationLyt.setVisibility(View.GONE);
                        btnApprove.setVisibility(View.GONE);
                        final int finalSurvey_id = survey_id;
                        btnSurvey.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View v) throws Exception {
                                startSurvey(finalSurvey_id, null);
                            }
                        });
                    }
                } else {
                    ShowAlertDialog(mContext, "Error", "Asset Verification Configuration Survey Error, Contact Admin");
                }
            } else {
                // With no survey configured, approve is offered directly and the survey button is
                // hidden.
                verificationLyt.setVisibility(View.VISIBLE);
                btnApprove.setVisibility(View.VISIBLE);
                btnSurvey.setVisibility(View.GONE);
            }
            // When QR verification is required, all controls are hidden up front, whatever was
            // decided above. The barcode watchers bring them back once the text matches the stored
            // barcode.
            if (qr_verification_required) {
                verificationLyt.setVisibility(View.GONE);
                btnApprove.setVisibility(View.GONE);
                btnSurvey.setVisibility(View.GONE);
            }
            // When manual barcode entry is turned off, the field cannot take focus. Tapping it
            // starts a scan instead of opening the keyboard.
            if(ModulesConfig.IsInstalled("feature_disable_manual_barcode_entry",mContext)){
                PartnerAssetList.tvBarCode.setFocusable(false);
                PartnerAssetList.tvBarCode.setClickable(true);
                PartnerAssetList.tvBarCode.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        PartnerAssetList.startScan(new AppScope(mContext));
                    }
                });
            }
            barCodeScanner.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    PartnerAssetList.startScan(scope);
                }
            });
            // A final copy of survey_id, so the anonymous watcher and click listeners below can
            // capture it.
            final int finalSurvey_id = survey_id;
            PartnerAssetList.tvBarCode.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        // hide actions while a required QR code does not match the asset barcode
                        boolean surveyVerified = qr_verification_required && (!row.hasField("barcode") || !row.getString("barcode").equalsIgnoreCase(s.toString()));
                        if (surveyVerified) {
                            verificationLyt.setVisibility(View.GONE);
                            btnApprove.setVisibility(View.GONE);
                            btnSurvey.setVisibility(View.GONE);
                        } else {
                            // Repeats the survey visibility logic from setup, re-querying the
                            // results table on every text change rather than using the earlier
                            // query.
                            if (finalSurvey_id != 0) {
                                btnSurvey.setVisibility(View.VISIBLE);
                                if (new QuestionnaireDB(mContext).select(finalSurvey_id) != null) {
                                    // Overwrites the shared result list. This affects later
                                    // watcher runs but not the list already captured by the
                                    // approve handler.
                                    result_rows[0] = new ResultDB(mContext).selectRaw("partner_asset_id = " + row.getInt("id") + " and questionnaire_id = " + finalSurvey_id);
                                    int finalSurvey_id1 = finalSurvey_id;
                                    if (result_rows[0].size() > 0) {
                                        btnSurvey.setText("View Survey");
                                        verificationLyt.setVisibility(View.VISIBLE);
                                        btnApprove.setVisibility(View.VISIBLE);
                                        final List<OEDataRow> finalResult_rows = result_rows[0];
                                        btnSurvey.setOnClickListener(new SingleClickListener() {
                                            @Override
                                            public void onClicked(View v) throws Exception {
                                                startSurvey(finalSurvey_id, finalResult_rows.get(0).getString("mid"));
                                            }
                                        });
                                    } else {
                                        btnSurvey.setText("Start Survey");
                                        verificationLyt.setVisibility(View.GONE);
                                        btnApprove.setVisibility(View.GONE);
                                        btnSurvey.setOnClickListener(new SingleClickListener() {
                                            @Override
                                            public void onClicked(View v) throws Exception {
                                                startSurvey(finalSurvey_id, null);
                                            }
                                        });
                                    }
                                } else {
                                    // A missing local questionnaire shows this dialog again on
                                    // every text change that passes the barcode condition.
                                    ShowAlertDialog(mContext, "Error", "Asset Verification Configuration Survey Error, Contact Admin");
                                }
                            } else {
                                verificationLyt.setVisibility(View.VISIBLE);
                                btnApprove.setVisibility(View.VISIBLE);
                                btnSurvey.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Runs only for non-empty text, and then repeats the same evaluation as
                    // onTextChanged. When the field is cleared, only onTextChanged reacts; with QR
                    // verification required, it hides all controls because empty text never equals
                    // a stored barcode.
                    if (!s.toString().equalsIgnoreCase("")) {
                        boolean surveyVerified = qr_verification_required && (!row.hasField("barcode") || !row.getString("barcode").equalsIgnoreCase(s.toString()));
                        if (surveyVerified) {
                            verificationLyt.setVisibility(View.GONE);
                            btnApprove.setVisibility(View.GONE);
                            btnSurvey.setVisibility(View.GONE);
                        } else {
                            try {
                                if (finalSurvey_id != 0) {
                                    btnSurvey.setVisibility(View.VISIBLE);
                                    if (new QuestionnaireDB(mContext).select(finalSurvey_id) != null) {
                                        result_rows[0] = new ResultDB(mContext).selectRaw("partner_asset_id = " + row.getInt("id") + " and questionnaire_id = " + finalSurvey_id);
                                        int finalSurvey_id1 = finalSurvey_id;
                                        if (result_rows[0].size() > 0) {
                                            btnSurvey.setText("View Survey");
                                            verificationLyt.setVisibility(View.VISIBLE);
                                            btnApprove.setVisibility(View.VISIBLE);
                                            final List<OEDataRow> finalResult_rows = result_rows[0];
                                            btnSurvey.setOnClickListener(new SingleClickListener() {
                                                @Override
                                                public void onClicked(View v) throws Exception {
                                                    startSurvey(finalSurvey_id1, finalResult_rows.get(0).getString("mid"));
                                                }
                                            });
                                        } else {
                                            btnSurvey.setText("Start Survey");
                                            verificationLyt.setVisibility(View.GONE);
                                            btnApprove.setVisibility(View.GONE);
                                            btnSurvey.setOnClickListener(new SingleClickListener() {
                                                @Override
                                                public void onClicked(View v) throws Exception {
                                                    startSurvey(finalSurvey_id, null);
                                                }
                                            });
                                        }
                                    } else {
                                        ShowAlertDialog(mContext, "Error", "Asset Verification Configuration Survey Error, Contact Admin");
                                    }
                                } else {
                                    verificationLyt.setVisibility(View.VISIBLE);
                                    btnApprove.setVisibility(View.VISIBLE);
                                    btnSurvey.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
            // Sets the barcode again now that the watcher is attached. This makes a restored
            // barcode run through the QR and survey visibility logic, which the earlier setText at
            // the top of LoadData could not trigger.
            if (bundle != null && bundle.containsKey("barcode")) {
                PartnerAssetList.tvBarCode.setText(bundle.getString("barcode"));
            }
            // Clears the activity's back-press handler before popping this fragment, so the main
            // activity no longer routes back presses to this screen.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scope.main().setOnBackPressed(null, null);
                    scope.main().getSupportFragmentManager().popBackStack();
                }
            });
            final List<OEDataRow> finalResult_rows = result_rows[0];
            // A final copy so the approve listener and its async task can read the serial number
            // flag.
            final boolean finalAllow_serial_no = allow_serial_no;
            btnApprove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Read again from a freshly parsed copy of the master's config_json
                        // string. A parse error is printed and leaves the flag false, meaning the
                        // serial number stays mandatory.
                        Boolean serial_no_not_mandatory=false;
                        if (assetMasterRow.hasField("config_json") && assetMasterRow.getJSON("config_json").has("serial_no_not_mandatory")) {
                            try {
                                JSONObject assetMasterJson = new JSONObject(assetMasterRow.getString("config_json"));
                                if(assetMasterJson.has("serial_no_not_mandatory")){
                                    serial_no_not_mandatory = assetMasterJson.getBoolean("serial_no_not_mandatory");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // The checks run in sequence and each failure overwrites temp_error, so
                        // only the last failing check's message is shown. A missing image replaces
                        // a missing barcode message, and a regex mismatch replaces a missing image
                        // message. The empty-barcode and regex checks cannot both fail at once.
                        String temp_error = "";
                        if (!serial_no_not_mandatory && finalAllow_serial_no && PartnerAssetList.tvBarCode.getText().toString().equalsIgnoreCase("")) {
                            temp_error = "Kindly Enter Reference/Barcode to Complete "+ LabelConfigModel.Asset+" Deployment Verification";
                        }
                        if(local_file_path == null || local_file_path.equalsIgnoreCase("")){
                            temp_error = "Kindly Capture Image to Complete "+ LabelConfigModel.Asset+" Deployment Verification";
                        }
                        if(!serial_no_not_mandatory && finalAllow_serial_no && !PartnerAssetList.tvBarCode.getText().toString().equalsIgnoreCase("")){
                            JSONObject master_config_json = assetMasterRow.getJSON("config_json");
                            // The regex applies only when the master config has a non-empty
                            // "regex". String.matches needs the whole barcode to match, so
                            // [A-Z]{3}\d{4} accepts ABC1234 but rejects ABC12345.
                            if (master_config_json != null && master_config_json.has("regex") && !master_config_json.get("regex").equals("")) {
                                String regex = master_config_json.get("regex").toString();
                                if (!PartnerAssetList.tvBarCode.getText().toString().matches(regex)) {
                                    temp_error = "Scan or Enter a valid Serial No/barcode.";
                                }
                            }
                        }
                        if(!temp_error.equalsIgnoreCase("")){
                            ShowAlertDialog(mContext, "Error", temp_error);
                        }else {
                            // One-element arrays, so the first Callable can change the config
                            // object and the error text, and the second Callable can then read the
                            // error.
                            final JSONObject[] asset_config_json = {row.getJSON("config_json")};
                            // The error starts as the connectivity message and is cleared only on
                            // status 200 or when no uniqueness check is needed. A null result, or
                            // any status other than 200 or 203, keeps this message, so nothing is
                            // saved and the dialog shows it.
                            final String[] error = new String[]{"Cannot Connect to server, Kindly Check Your Internet Connectivity"};
                            // The first Callable does the checks and database writes. The second
                            // runs afterwards and either reports error[0] or closes the screen.
                            PerformAsyncTask(mContext, "Verifying Asset", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    try {
                                        if(feature_asset_barcode_unique && finalAllow_serial_no) {
                                            OdooSyncResponse response=new OdooSyncResponse();
                                            JSONObject args_json=new JSONObject();
                                            args_json.put("barcode",PartnerAssetList.tvBarCode.getText().toString());
                                            // The server check sends the entered barcode together
                                            // with the asset master's id.
                                            args_json.put("asset_master_id",assetMasterRow.getInt("id"));

                                            OdooResult result = new AppScope(mContext).getServerInstance().callCustomMethod("partner_asset", "check_barcode_unique", args_json, null, null,null,response).get().result;
                                            if(result != null) {
                                                // Status 200 means the barcode is accepted. Status
                                                // 203 means it is rejected, with the server's msg
                                                // shown if one was sent, or a generic
                                                // duplicate-barcode message if not.
                                                if (result.getJSONObject("results").has("status") && result.getJSONObject("results").getInt("status")== 200) {
                                                    error[0] = "";
                                                } else if (result.getJSONObject("results").has("status") && result.getJSONObject("results").getInt("status")== 203) {
                                                    if (result.getJSONObject("results").has("msg")) {
                                                        error[0] = result.getJSONObject("results").getString("msg");
                                                    } else {
                                                        error[0] = "Error while checking for duplicate barcode";
                                                    }
                                                }
                                            }
                                        } else{
                                            error[0] = "";
                                        }
                                        // Local writes happen only when no error is set, so a
                                        // rejected or unanswered uniqueness check leaves the
                                        // database unchanged.
                                        if(error[0].equalsIgnoreCase("")) {
                                            AssetGalleryDB assetGalleryDB = new AssetGalleryDB(mContext);
                                            OEValues gallery_values = new OEValues();
                                            gallery_values.put("local_path", local_file_path);
                                            gallery_values.put("type", "Deployment Verification");
                                            gallery_values.put("partner_asset_id", row.getInt("id"));
                                            gallery_values.put("partner_id", row.getM2ORecord("partner_id").getID());
                                            // The image is recorded as a "Deployment Verification"
                                            // gallery entry for this partner asset and partner,
                                            // marked UN_SYNCED so a later sync can upload it.
                                            assetGalleryDB.create(gallery_values,OEDatabase.SYNC_STATUS.UN_SYNCED);

                                            // The partner asset row is re-read just before it is
                                            // updated, instead of reusing the row loaded at setup.
                                            partner_asset_row[0] = new PartnerAssetDB(mContext).select(partner_asset_mid);

                                            // The survey is marked completed only when it was
                                            // configured and a result existed when the form was
                                            // set up. This uses that result's mid and the freshly
                                            // read partner and asset ids.
                                            if (finalSurvey_id > 0 && finalResult_rows.size() > 0) {
                                                SurveyQuestionList.markSurveyCompleted(finalSurvey_id, mContext, finalResult_rows.get(0).getString("mid"), partner_asset_row[0].getM2ORecord("partner_id").getID(), 0,partner_asset_row[0].getInt("id"),0,0,0,0,beat_plan_id,beat_schedule_id,unscheduled_visit,visitID);
                                            }
                                            OEValues values = new OEValues();
                                            values.put("barcode", PartnerAssetList.tvBarCode.getText().toString());
                                            // The display date is stored in storage format. An
                                            // unparseable date throws here, after the gallery row
                                            // has already been created, and the catch below turns
                                            // that into the generic support message.
                                            if (!tvStartDate.getText().toString().equalsIgnoreCase("")) {
                                                String displayDate = tvStartDate.getText().toString();
                                                SimpleDateFormat inputFormat = new SimpleDateFormat(OEDate.androidDisplayDayFormat, Locale.ENGLISH);
                                                Date date = inputFormat.parse(displayDate);
                                                SimpleDateFormat outputFormat = new SimpleDateFormat(OEDate.androidDayFormat, Locale.ENGLISH);
                                                String outputDate = outputFormat.format(date);
                                                values.put("start_date", outputDate);
                                            }
                                            // Sets the partner asset's status to
                                            // "deployment_verified" along with the barcode.
                                            values.put("status","deployment_verified");
                                            if (asset_config_json[0] == null) {
                                                asset_config_json[0] = new JSONObject();
                                            }
                                            // The verifier's user id, name and local timestamp are
                                            // merged into the asset's existing config_json, or
                                            // into a new object if it had none. Other keys in that
                                            // object are kept.
                                            asset_config_json[0].put("dv_by", OEUser.current(mContext).getUserId());
                                            asset_config_json[0].put("dv_name", OEUser.current(mContext).getUsername());
                                            asset_config_json[0].put("dv_on", OEDate.getLocalDateTime());
                                            // The scan format name is stored only when
                                            // PartnerAssetList's static formatName is non-empty.
                                            if(!PartnerAssetList.formatName.equalsIgnoreCase("")){
                                                asset_config_json[0].put("format_name", PartnerAssetList.formatName);
                                            }
                                            values.put("config_json", asset_config_json[0]);
                                            PartnerAssetDB partnerAssetDB = new PartnerAssetDB(mContext);
                                            partnerAssetDB.update(values, partner_asset_row[0].getInt("id").intValue());
                                            List<Object> ids = new ArrayList<>();
                                            ids.add(partner_asset_row[0].getM2ORecord("partner_id").getID());
                                            // Starts a partner asset sync limited to this asset's
                                            // partner id.
                                            AssetService.performPartnerAssetSync(mContext, ids);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // Any failure, whether from the server call, date parsing
                                        // or the database, is replaced by one generic support
                                        // message. Writes made before the failure stay in place.
                                        throw new LogHandledExecption("Error Occurred While Accessing Server, Please Contact Support team.");
                                    }
                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    // A non-empty error leaves the form open with a dialog.
                                    // Success closes the screen and broadcasts SYNC_FINISH with
                                    // status "done".
                                    if(!error[0].equalsIgnoreCase("")){
                                        ShowAlertDialog(mContext, "Error", error[0]);
                                    }else{
                                        scope.main().setOnBackPressed(null, null);
                                        scope.main().getSupportFragmentManager().popBackStack();
                                        Intent syncStopIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                        syncStopIntent.putExtra("status", "done");
                                        // setPackage limits the broadcast to receivers inside this
                                        // app's own package.
                                        syncStopIntent.setPackage(mContext.getPackageName());
                                        mContext.sendBroadcast(syncStopIntent);
                                    }
                                    return null;
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // Gives the base fragment a PartnerAssetDB built on the supplied context.
        return new PartnerAssetDB(context);
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // Returns no drawer entries for this screen.
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        return "Deployment Verification";
    }
    /**
     * Writes the survey parameters and the form's current barcode, date and image name into this
     * fragment's own arguments Bundle, then opens SurveyQuestionList as a child fragment with that
     * Bundle. disable_complete is set to true. An existing result's mid is added only when it is
     * non-empty.
     */
    private void startSurvey(int final_survey_id, String result_mid) {
        bundle.putInt("questionnaire_id", final_survey_id);
        bundle.putString("type", "asset");
        bundle.putInt("partner_asset_id", row.getInt("id"));
        bundle.putBoolean("disable_complete", true);
        bundle.putBoolean("unscheduled_visit", unscheduled_visit);
        bundle.putInt("visit_id", visitID);
        bundle.putInt("retailer_id", row.getM2ORecord("partner_id").getID());
        bundle.putString("barcode", PartnerAssetList.tvBarCode.getText().toString());
        bundle.putString("installed_date", tvStartDate.getText().toString());
        bundle.putString("deployed_file_path", local_file_path);
        if (result_mid != null && !result_mid.equalsIgnoreCase("")) {
            bundle.putString("result_mid", result_mid);
        }
        new AppScope(mContext).main().startChildFragment(new SurveyQuestionList(), bundle,false);
        // Added only after startChildFragment has been called with the same Bundle object, so it
        // stays among this fragment's arguments alongside the values above.
        bundle.putString("asset_deployment_verification", "mid");
    }
}
