package com.renroza.salesdiary.asset;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.profiling.SurveyQuestionList;
import com.renroza.salesdiary.projects.ProjectsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.servicemanagement.ServiceRequestsDB;
import com.renroza.salesdiary.servicemanagement.ServiceTypesDB;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.LogHandledExecption;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import org.json.JSONObject;

public class PartnerAssetList extends BaseTabLayoutFragment {
    Bundle bundle;
    private String partner_type;
    OEDataRow partnerRow;
    int partner_id;
    String partner_mid;
    /**
     * Shared by instances. The popup uses its own local path array instead.
     */
    static String local_file_path = "";
    int target = 0;
    int rental = 0;
    LinearLayout serial_no_lyt;
    static TextView tvBarCode;

    /**
     * Builds and shows the asset activity popup for one partner asset. On save it records an asset
     * activity, updates the asset's next activity date, optionally raises a service request, and
     * then starts a survey or a sync.
     */
    private static void showAssetActivityPopup(final Context context,
                                               final OEDataRow row, final int beatplanid,
                                               final int beatscheduleid, final boolean unscheduled_visit,
                                               final int visitID) throws Exception {
        // popup-local image path, shadows the static field
        final String[] local_file_path = {""};
        // Held in an array so the anonymous listeners can share one final reference.
        final AppScope[] scope = {new AppScope(context)};
        // A null row means the partner asset is gone locally. The user is told to resync and no
        // popup is built.
        if (row == null) {
            BaseFragment.ShowAlertDialog(context, "Asset Unavailable", "This Asset is No Longer Available, Please Do Master Data Sync And Try Again");
            return;
        }

        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.asset_activity_popup,
                null);
        final PopupWindow popupWindow = new PopupWindow(popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        final Button cancelButton = (Button) popupView
                .findViewById(R.id.cancelNumButton);
        final Button okButton = (Button) popupView
                .findViewById(R.id.okNumButton);
        final ImageView activity_image = (ImageView) popupView.findViewById(R.id.activity_image);
        final TextView retailerName = (TextView) popupView.findViewById(R.id.retailer_name);
        final TextView assetName = (TextView) popupView.findViewById(R.id.asset_name);
        final LinearLayout image_lyt = (LinearLayout) popupView.findViewById(R.id.image_lyt);
        final LinearLayout serviceLyt = (LinearLayout) popupView.findViewById(R.id.serviceLyt);
        final ModifiedSearchableSpinner spnService = (ModifiedSearchableSpinner) popupView.findViewById(R.id.spnService);
        final LinearLayout serial_no_lyt = (LinearLayout) popupView.findViewById(R.id.serial_no_lyt);
        final LinearLayout activityMainLyt = (LinearLayout) popupView.findViewById(R.id.activityMainLyt);
        // Static so the static popup code can reach it. Each popup opening rebinds it to the
        // newest popup's view.
        tvBarCode = (TextView) popupView.findViewById(R.id.tvBarCode);

        // With this feature installed, the barcode cannot be typed. Tapping the field starts the
        // scanner, the same as the scanner icon.
        if (ModulesConfig.IsInstalled("feature_disable_manual_barcode_entry", context)) {
            tvBarCode.setFocusable(false);
            tvBarCode.setClickable(true);
            tvBarCode.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View ev) throws Exception {
                    startScan(new AppScope(context));
                }
            });
        }

        ImageView barCodeScanner = (ImageView) popupView.findViewById(R.id.barCodeScanner);
        barCodeScanner.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View ev) throws Exception {
                startScan(new AppScope(context));
            }
        });

        int surveyId = 0;
        boolean qr_code_verification = false;
        OEDataRow saleAsset = new SaleAssetDB(context).select(row.getInt("asset_id"));
        // Both keys are optional. Without them there is no survey (id 0) and no barcode check.
        if (saleAsset.hasField("config_json") && saleAsset.getJSON("config_json").has("activity")) {
            JSONObject act = saleAsset.getJSON("config_json").getJSONObject("activity");

            if (act.has("survey_id"))
                surveyId = act.getInt("survey_id");
            if (act.has("qr_code_verification"))
                qr_code_verification = act.getBoolean("qr_code_verification");
        }

        if (surveyId > 0) {
            okButton.setText("Start Survey");
        }

        // With QR verification, the form and save button stay hidden until the barcode matches.
        // Without it, the form shows at once.
        if (qr_code_verification) {
            serial_no_lyt.setVisibility(View.VISIBLE);
            activityMainLyt.setVisibility(View.GONE);
            okButton.setVisibility(View.GONE);
        } else {
            serial_no_lyt.setVisibility(View.GONE);
            activityMainLyt.setVisibility(View.VISIBLE);
        }
        final Button saveTxv = okButton;

        // This watcher reveals the activity form and save button only when the text equals the
        // partner asset's barcode, ignoring case. Any other text hides them again.
        // afterTextChanged ignores empty text, so clearing the field keeps whatever onTextChanged
        // decided.
        tvBarCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (row.hasField("barcode") && row.getString("barcode").equalsIgnoreCase(s.toString())) {
                    activityMainLyt.setVisibility(View.VISIBLE);
                    saveTxv.setVisibility(View.VISIBLE);
                } else {
                    activityMainLyt.setVisibility(View.GONE);
                    saveTxv.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().equalsIgnoreCase("")) {
                    if (row.hasField("barcode") && row.getString("barcode").equalsIgnoreCase(s.toString())) {
                        activityMainLyt.setVisibility(View.VISIBLE);
                        saveTxv.setVisibility(View.VISIBLE);
                    } else {
                        activityMainLyt.setVisibility(View.GONE);
                        saveTxv.setVisibility(View.GONE);
                    }
                }
            }
        });

        image_lyt.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View ev) throws Exception {
                CameraHelper.selectImage(context);
            }
        });

        scope[0].main().setResponseListener(new ResponseListener() {
            @Override
            public void ResultResponse(int requestCode, int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    // 9162: gallery pick, 1: camera capture, 69: crop result, 404: crop error
                    if (requestCode == 9162) {
                        Uri imgURL = data.getData();
                        CameraHelper.beginCrop(context, imgURL, 2);
                    } else if (requestCode == 1) {
                        // The camera is expected to write temp.jpg. A missing file is treated as a
                        // failed capture rather than cropped.
                        File file = FileHelper.getLocalFile(context, "temp.jpg");
                        if (file.exists()) {
                            CameraHelper.beginCrop(context, Uri.fromFile(file), 2);
                        } else {
                            Toast.makeText(context, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                        }
                    } else if (requestCode == 69) {
                        Bitmap bitmap = CameraHelper.handleCrop(data, 360);
                        // Only the file name ("pc_" plus epoch milliseconds) is kept, not a full
                        // path. Each crop gets a new name, and the last crop wins.
                        String fileName = "pc_" + new Date().getTime() + ".jpg";
                        FileHelper.StoreImage(context, bitmap, fileName);
                        local_file_path[0] = fileName;

                        activity_image.setImageBitmap(bitmap);
                        activity_image.setVisibility(View.VISIBLE);
                        image_lyt.setVisibility(View.GONE);
                    } else if (requestCode == 404) {
                        Toast.makeText(context, "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        final TextView type = (TextView) popupView.findViewById(R.id.txvType);
        final TextView condition = (TextView) popupView.findViewById(R.id.txvCondition);
        final TextView nxt_act_date = (TextView) popupView.findViewById(R.id.txvNextActivityDate);
        final ModifiedSearchableSpinner spnCondition = (ModifiedSearchableSpinner) popupView.findViewById(R.id.spnCondition);
        final TextView targetL = (TextView) popupView.findViewById(R.id.txvTarget);
        final EditText comment = (EditText) popupView.findViewById(R.id.tvComment);
        List<OEDataRow> rows = new BeatActivityTypeDB(context).selectRaw("action_type ='Asset' and name not in ('Request', 'Renewal', 'Approve', 'Reject')");
        List<SpinnerObject> beat_types = new ArrayList<>();
        for (OEDataRow b : rows) {
            SpinnerObject spnobly = new SpinnerObject(b.getInt("id"), b.getString("name"));
            beat_types.add(spnobly);
        }
        List<OEDataRow> assetConditions = new AssetMasterDB(context).selectRaw("type ='condition'");
        List<SpinnerObject> conditions = new ArrayList<>();
        for (OEDataRow a : assetConditions) {
            SpinnerObject spnobly = new SpinnerObject(a.getInt("id"), a.getString("name"));
            conditions.add(spnobly);
        }

        final int finalSurveyId = surveyId;
        ArrayAdapter<SpinnerObject> assetAdapter = new ArrayAdapter<>(context, R.layout.spinner_item_newui, conditions);
        ModifiedSearchableSpinner spnAssetCondition = (ModifiedSearchableSpinner) spnCondition;
        spnAssetCondition.setAdapter(assetAdapter);
        // Choosing a condition whose state is "bad" shows service types linked to this asset and
        // its status, when the service request feature is installed. Otherwise the service section
        // is hidden. Checked exceptions are rethrown unchecked on the UI thread.
        spnAssetCondition.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                OEDataRow assetCondition = null;
                try {
                    Integer _Id = (Integer) ((SpinnerObject) spnCondition.getSelectedItem()).getId();
                    assetCondition = new AssetMasterDB(context).select(_Id);

                    if (assetCondition.hasField("state") && assetCondition.getString("state").equalsIgnoreCase("bad")
                            && ModulesConfig.IsInstalled("feature_raise_asset_service_request", context)) {
                        serviceLyt.setVisibility(View.VISIBLE);
                        List<OEDataRow> serviceTypes = new ServiceTypesDB(context).selectRaw("new_customer = 'false' and id in (select service_type_id from asset_master_service_types_rel where status = '" + row.getString("status") + "' and asset_id = " + row.getInt("asset_id") + ")");
                        List<SpinnerObject> serviceTypeList = new ArrayList<>();
                        for (OEDataRow sr : serviceTypes) {
                            serviceTypeList.add(new SpinnerObject(sr.getInt("id"), sr.getString("name")));
                        }
                        ArrayAdapter<SpinnerObject> serviceAdapter = new ArrayAdapter<>(context, R.layout.spinner_item_newui, serviceTypeList);
                        spnService.setAdapter(serviceAdapter);
                    } else {
                        serviceLyt.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        assetName.setText(row.getString("asset_name") + "[" + row.getString("asset_code") + "]");
        OEDataRow oeRow = null;
        // The partner table is chosen by partner_type. Any value other than Project or Supplier,
        // or a missing field, falls back to retailers.
        if (row.hasField("partner_type").booleanValue() &&
                row.getString("partner_type").equalsIgnoreCase("Project")) {
            oeRow = new ProjectsDB(context).select(row.getM2ORecord("partner_id").getID());
        } else if (row.hasField("partner_type").booleanValue() && row.getString("partner_type").equalsIgnoreCase("Supplier")) {
            oeRow = new DistributorDB(context).select(row.getM2ORecord("partner_id").getID());
        } else {
            oeRow = new RetailerDB(context).select(row.getM2ORecord("partner_id").getID());
        }
        retailerName.setText(oeRow.getString("name"));
        Typeface tfFont, tfFont2, tfFont3;
        tfFont = Typeface.createFromAsset(context.getAssets(),
                "fonts/OpenSans-SemiBold.ttf");
        tfFont2 = Typeface.createFromAsset(context.getAssets(),
                "fonts/OpenSans-Regular.ttf");
        tfFont3 = Typeface.createFromAsset(context.getAssets(),
                "fonts/OpenSans-Bold.ttf");
        assetName.setTypeface(tfFont3);
        retailerName.setTypeface(tfFont3);
        type.setTypeface(tfFont);
        condition.setTypeface(tfFont);
        comment.setTypeface(tfFont);
        targetL.setTypeface(tfFont);
        nxt_act_date.setTypeface(tfFont);
        final PopupWindow dialogWindow = popupWindow;
        final OEDataRow partnerRow = oeRow;
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    OEValues values = new OEValues();
                    // A photo is required only when this feature is installed. Otherwise an empty
                    // path just omits local_path.
                    if (ModulesConfig.IsInstalled("feature_asset_activity_image_mandatory", context) && local_file_path[0].equalsIgnoreCase("")) {
                        BaseFragment.ShowAlertDialog(context, "Upload Photo", "Kindly Upload Photo to complete the activity");
                    } else {

                        if (!local_file_path[0].equalsIgnoreCase("")) {
                            values.put("local_path", local_file_path[0]);
                        }
                        // The beat activity is created first because its id is stored on the asset
                        // activity. The asset activity id (master_id) is then needed by the
                        // service request and the survey.
                        int actvity_id = new BeatOrdersDB(context).CreateBeatActivity("Asset", partnerRow.getInt("id"), beatplanid, beatscheduleid, "Asset", unscheduled_visit, visitID);
                        values.put("partner_id", partnerRow.getInt("id"));
                        values.put("partner_asset_id", row.getInt("id"));
                        values.put("activity_id", actvity_id);
                        values.put("activity_date", OEDate.getDate());
                        values.put("condition_id", ((SpinnerObject) spnCondition.getSelectedItem()).getId());
                        // type_id always takes the first Asset action type, not a choice from the
                        // popup. An empty result throws into the catch below.
                        values.put("type_id", new BeatActivityTypeDB(context).selectRaw("action_type = 'Asset'").get(0).getInt("id"));
                        values.put("comments", comment.getText().toString());
                        values.put("asset_id", row.getInt("asset_id"));
                        values.put("salesman_id", OEUser.current(context).getUserId());
                        // state_id is set only when the partner has a zone and that zone has a
                        // state. area_id is independent of zone.
                        if (partnerRow.getM2ORecord("zone_id").getValue() != null) {
                            if (partnerRow.getM2ORecord("zone_id").browse().getM2ORecord("state_id").getValue() != null)
                                values.put("state_id", partnerRow.getM2ORecord("zone_id").browse().getM2ORecord("state_id").getID());
                            values.put("zone_id", partnerRow.getM2ORecord("zone_id").getID());
                        }
                        if (partnerRow.getM2ORecord("area_id").getValue() != null)
                            values.put("area_id", partnerRow.getM2ORecord("area_id").getID());
                        values.put("beat_id", beatplanid);

                        long master_id = new AssetActivityDB(context).create(values);
                        // Values are reset so the partner asset update carries only
                        // next_activity_date. If neither renewal branch applies, the update still
                        // runs, with empty values.
                        values = new OEValues();
                        // Renewal intervals are fixed day counts: monthly adds 30, "quaterly"
                        // (matched with that spelling) adds 120, yearly adds 365. Any other
                        // renewal value leaves the date at today. The result is formatted in UTC
                        // with the app's day pattern, so a start day plus 30 gives a date 30
                        // calendar days later.
                        if (new SaleAssetDB(context).select(row.getInt("asset_id")).getBoolean("allow_renewal") && !row.getString("renewal").equalsIgnoreCase("")) {
                            String renewal = row.getString("renewal");
                            Calendar calendar = new GregorianCalendar();
                            Date date = OEDate.convertToDate(OEDate.getDay());
                            calendar.setTime(date);
                            if (renewal.equalsIgnoreCase("monthly")) {
                                calendar.add(Calendar.DATE, 30);
                            } else if (renewal.equalsIgnoreCase("quaterly")) {
                                calendar.add(Calendar.DATE, 120);
                            } else if (renewal.equalsIgnoreCase("yearly")) {
                                calendar.add(Calendar.DATE, 365);
                            }
                            Date date2 = calendar.getTime();
                            SimpleDateFormat format = new SimpleDateFormat();
                            format.applyPattern(OEDate.androidDayFormat);
                            format.setTimeZone(TimeZone.getTimeZone("UTC"));
                            String strDate = format.format(date2);
                            values.put("next_activity_date", strDate);
                        } else if (row.hasField("next_activity_days") && row.getInt("next_activity_days") > 0) {
                            String personDats = OEDate.getDayAfter(row.getInt("next_activity_days"));
                            values.put("next_activity_date", personDats);
                        }
                        new PartnerAssetDB(context).update(values, row.getInt("id"));
                        // service Request
                        Integer _Id = (Integer) ((SpinnerObject) spnCondition.getSelectedItem()).getId();
                        OEDataRow assetCondition = new AssetMasterDB(context).select(_Id);

                        // The condition is read again at save time, so a service request is
                        // created only if the chosen condition's state is "bad" and the feature is
                        // installed. That matches when the service spinner was shown.
                        if (assetCondition.hasField("state") && assetCondition.getString("state").equalsIgnoreCase("bad") && ModulesConfig.IsInstalled("feature_raise_asset_service_request", context)) {
                            Integer service_type_id = (Integer) ((SpinnerObject) spnService.getSelectedItem()).getId();
                            ServiceRequestsDB.createServiceRecord(service_type_id, partnerRow, row.getInt("id"), (int) master_id, comment.getText().toString(), context, false);
                        }

                        // Clears the dimming set before the popup was shown. It is done before
                        // dismiss so it also holds if the survey screen opens next.
                        new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                        dialogWindow.dismiss();
                        // With a survey, the sync is skipped here and the survey screen gets the
                        // activity ids. Drafts are disabled for it.
                        if (finalSurveyId > 0) {
                            Bundle surveyData = new Bundle();
                            surveyData.putInt("questionnaire_id", finalSurveyId);
                            surveyData.putString("type", "asset");
                            surveyData.putInt("partner_asset_id", row.getInt("id"));
                            surveyData.putInt("asset_activity_id", (int) master_id);
                            surveyData.putBoolean("disable_draft", true);
                            surveyData.putBoolean("unscheduled_visit", unscheduled_visit);
                            surveyData.putInt("visit_id", visitID);
                            surveyData.putInt("retailer_id", row.getM2ORecord("partner_id").getID());
                            new AppScope(context).main().startChildFragment(new SurveyQuestionList(), surveyData, false);
                        } else {
                            // Without a survey, the sync-finish broadcast goes out first. Then
                            // beat orders, asset activities and service requests sync in that
                            // order. Any sync error is replaced by one generic message.
                            Intent syncFinishIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                            syncFinishIntent.putExtra("status", "done");
                            context.sendBroadcast(syncFinishIntent);
                            BaseFragment.PerformBackGroundTask(context, "Syncing Asset Activity", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    try {
                                        BeatOrdersService.performSyncData(context);
                                        AssetService.performAssetActivitySync(context);
                                        ServiceRequestsDB.performServiceSync(context);
                                    } catch (Exception ex) {
                                        throw new LogHandledExecption("Error Occured While Accessing Server, Please Contact Support team.");
                                    }
                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    return null;
                                }
                            });
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(context, "Enter valid Target", Toast.LENGTH_LONG).show();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                scope[0].main().mainframe.getForeground().setAlpha(0);
                dialogWindow.dismiss();
            }
        });
        // Focusable so the comment and barcode fields can receive keyboard input inside the popup.
        popupWindow.setFocusable(true);
        // Covers dismissal by any route, such as back, so the dim never stays after the popup
        // closes.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                scope[0].main().mainframe.getForeground().setAlpha(0);
            }
        });
        // Dims the main frame (220 of the 0–255 alpha range) while the popup is open. Cancel, save
        // and dismiss each reset it to 0.
        scope[0].main().mainframe.getForeground().setAlpha(220);
        // Posting defers showing to a later main-thread message, so the drawer layout is attached
        // and can anchor the popup.
        scope[0].main().mDrawerLayout.post(new Runnable() {
            public void run() {
                dialogWindow.showAtLocation(scope[0].main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Resets the counters and resolves the partner by partner_type and partner_mid before loading
     * its assets. Any failure, including an unset partner_type, is only printed, and the list is
     * not refreshed.
     */
    @Override
    public void LoadData() {
        try {
            target = 0;
            rental = 0;
            if (partner_type.equalsIgnoreCase("Project")) {
                partnerRow = new ProjectsDB(mContext).select(partner_mid);
            } else if (partner_type.equalsIgnoreCase("Supplier")) {
                partnerRow = new DistributorDB(mContext).select(partner_mid);
            } else {
                partnerRow = new RetailerDB(mContext).select(partner_mid);
            }
            partner_id = partnerRow.getInt("id");
            setDataList(selectpartnerAssets());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
