package com.renroza.salesdiary.asset;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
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
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.LogHandledExecption;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.io.File;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import org.json.JSONObject;
import android.view.WindowManager;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.projects.ProjectsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.servicemanagement.ServiceRequestsDB;
import com.renroza.salesdiary.servicemanagement.ServiceTypesDB;
import android.view.ViewGroup;
import android.app.Activity;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.beatplan.BeatPlanTypeDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ProductCatagoryDB;
import com.renroza.salesdiary.products.ProductBrandDB;
import com.renroza.salesdiary.products.ProductTemplateDB;
import com.renroza.salesdiary.products.ProductsDB;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import org.json.JSONArray;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.master.CompetitorDB;
import com.renroza.salesdiary.products.CompetitorProductDB;
import java.text.DateFormat;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import java.util.Arrays;
import org.json.JSONException;
import android.widget.ListView;
import androidx.activity.OnBackPressedCallback;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import com.renroza.salesdiary.distributor.ConfigurableDistributorActionDialog;
import com.renroza.salesdiary.projects.ProjectDetails;
import com.renroza.salesdiary.retailer.ConfigurableRetailerActionsFragment;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.support.BaseFields;
import in.renroza.base.utils.DrawerItem;
import androidx.core.content.ContextCompat;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.servicemanagement.ServiceTicketDetails;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.profiling.SurveyQuestionList;
import com.google.zxing.integration.android.IntentIntegrator;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

/**
 * Static popups for raising a decommission or service request against a partner asset row. Both
 * expect a row carrying id, asset_name, name and asset_code, and show an alert instead when given
 * null.
 */
/**
 * Fragment listing partner assets. The static deploy popup works through the static fields below,
 * so only one deploy popup should be open at a time.
 */
/**
 * Fragment listing a partner's assets, with the static helpers that configure the asset request or
 * deploy form from each asset's config_json.
 */
/**
 * Fragment listing a partner's assets, one card per row. Each card shows either an asset request,
 * a deployed asset, a decommission stage, an activity or a service ticket, chosen by the row's
 * "status".
 */
public class PartnerAssetList extends BaseTabLayoutFragment {
    public static final String TAG = "PartnerAssetList";
    int target = 0, rental = 0;
    private boolean unscheduled_visit;
    /**
    * Second gate for the activity button; the button shows only when this is true and at least one
    * action flag is set.
    */
    private boolean allowActivity;
    int beatplanid, beatscheduleid;
    /**
     * Must be non-null whenever a row binds: equalsIgnoreCase is called on it below, and a null
     * would end in the generic error dialog.
     */
    private String partner_type;
    private boolean newAssetRedirection;

    OEDataRow partnerRow;
    int partner_id;
    String partner_mid;
    public static int UpdatedRecords = 0;
    /**
     * Passed unchanged to clickAction from the activity button; stays 0 unless assigned.
     */
    private int visitID = 0;
    LinearLayout taggingLyt, variantsLyt, customLyt, product_lyt, vertical_lyt, renewal_lyt, rental_lyt,
            spn_renewal_lyt, rental_heading_lyt, productCategLyt, template_lyt, serial_no_lyt;
    /**
     * Holds the barcode field of the most recently built popup. It is reassigned each time
     * showDeployAssetPopup runs.
     */
    /**
     * Static, so it is shared by all instances. setQrData writes to it and must find it already
     * assigned.
     */
    static TextView tvBarCode;
    TextView txvAssetTemplate, txvAssetVertical, txvAssetProduct, txvAssetCategory, txvQuantity, txvVariant, tvQuantity;

    Spinner spnRenewal;
    ModifiedSearchableSpinner spnVariant;
    /**
     * This static path is not used by the popup, which keeps the photo name in its own one-element
     * array of the same name.
     */
    /**
     * Set elsewhere from a scan. It is written into config_json as "format_name" only when it is
     * not empty.
     */
    /**
     * Shared by instances. The popup uses its own local path array instead.
     */
    //endregion

    //region Scan asset code
    static String local_file_path = "", formatName = "";
    Bitmap btm_image;
    Bundle bundle;
    /**
     * These statics are shared by every popup shown from this class. formatName is reset on open,
     * local_file_path is reset on dismiss, and tvBarCode is re-bound to each new popup.
     */
    /**
     * Static, so one list is shared by every instance of this fragment. It holds the label and
     * typed value of each custom attribute. Each variant selection replaces it, and the text
     * watchers below write into it by index.
     */
    static List<OEDataRow> attributeRows;

    /**
     * This opens a date picker that starts on today and writes the chosen day into date_txv.
     */
    public static void showDayPicker(final Context context, final TextView date_txv) {
        // Process to get Current Date
        final Calendar mcurrentDate = Calendar.getInstance();
        int mYear = mcurrentDate.get(Calendar.YEAR);
        int mMonth = mcurrentDate.get(Calendar.MONTH);
        int mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);
        // Date Select Listener.
        DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                String[] strMonthNames = new DateFormatSymbols(Locale.ENGLISH).getMonths();

                // The month index is zero-based, matching the getMonths() array, and the day is
                // not zero-padded. Day 5 with month index 2 gives "5 Mar" followed by the year, in
                // English month names.
                date_txv.setText(day + " " + strMonthNames[month].substring(0, 3) + " " + year);

            }
        };

        DatePickerDialog datePickerDialog = new DatePickerDialog(context, dateListener, mYear, mMonth, mDay);

        DatePicker d = datePickerDialog.getDatePicker();
        // No dates after today
        d.setMaxDate(mcurrentDate.getTimeInMillis());

        datePickerDialog.show();
    }

    /**
     * This opens a popup to approve or reject a partner asset request and records the outcome as a
     * beat activity. A null row shows an alert asking for a master data sync, and nothing else
     * happens.
     */
    public static void showAssetApprovePopup(final Context context, final OEDataRow row, int position, final int beatplanid,
                                             final int beatscheduleid, final boolean unscheduled_visit, final int visitID) throws Exception {
        if (row == null) {
            BaseFragment.ShowAlertDialog(context, LabelConfigModel.Asset + " Unavailable", "This " + LabelConfigModel.Asset + " is No Longer Available, Please Do Master Data Sync And Try Again");
            return;
        }
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.asset_approve_reject_popup, null);
        final PopupWindow popup = new PopupWindow(popupView,
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        Button btnApprove = (Button) popupView.findViewById(R.id.btnApprove);
        Button btnReject = (Button) popupView.findViewById(R.id.btnReject);

        TextView assetName = (TextView) popupView.findViewById(R.id.asset_name);
        TextView assetType = (TextView) popupView.findViewById(R.id.tvAssetType);
        TextView assetCode = (TextView) popupView.findViewById(R.id.tvAssetCode);

        TextView txvAssetType = (TextView) popupView.findViewById(R.id.txvAssetType);
        TextView txvAssetCode = (TextView) popupView.findViewById(R.id.txvAssetCode);
        txvAssetCode.setText(LabelConfigModel.Asset + " Code : ");

        TextView requestedBy = (TextView) popupView.findViewById(R.id.tvRequestedBy);
        TextView requestedOn = (TextView) popupView.findViewById(R.id.tvRequestedOn);

        LinearLayout requestedQtyLyt = (LinearLayout) popupView.findViewById(R.id.requestedQtyLyt);
        TextView txvRequestedQty = (TextView) popupView.findViewById(R.id.txvRequestedQty);
        final TextView tvRequestedQty = (TextView) popupView.findViewById(R.id.tvRequestedQty);

        LinearLayout approveQtyLyt = (LinearLayout) popupView.findViewById(R.id.approveQtyLyt);
        TextView txvQuantity = (TextView) popupView.findViewById(R.id.txvQuantity);
        final EditText tvQuantity = (EditText) popupView.findViewById(R.id.tvQuantity);
        TextView txvAttribute = (TextView) popupView.findViewById(R.id.txvAttribute);
        // Each attribute goes on its own line as name:value after the heading. The order follows
        // JSONObject.keys() iteration.
        if (row.hasField("config_json") && row.getJSON("config_json").has("attribute")) {
            JSONObject attributeJO = row.getJSON("config_json").getJSONObject("attribute");
            Iterator<String> fieldIterator = attributeJO.keys();
            Spanned headingTitleTxt = Html.fromHtml("<b>Attribute</b>");
            StringBuilder attributeMessage = new StringBuilder(headingTitleTxt);
            while (fieldIterator.hasNext()) {
                String name = fieldIterator.next();
                String message = attributeJO.getString(name);
                attributeMessage.append("\n");
                attributeMessage.append(Html.fromHtml("<b>" + name + "</b>"));
                attributeMessage.append(":");
                attributeMessage.append(message);
            }
            txvAttribute.setText(attributeMessage);
        }

        // A positive requested qty shows both quantity rows, and the approve field is prefilled
        // with the requested amount. Otherwise both rows are hidden.
        if (row.hasField("qty") && row.getInt("qty") > 0) {
            requestedQtyLyt.setVisibility(View.VISIBLE);
            approveQtyLyt.setVisibility(View.VISIBLE);
            tvQuantity.setText(row.getString("qty"));
            tvRequestedQty.setText(row.getString("qty"));
        } else {
            requestedQtyLyt.setVisibility(View.GONE);
            approveQtyLyt.setVisibility(View.GONE);
        }

        ImageView assetImage = (ImageView) popupView.findViewById(R.id.image);

        TextView cancelNumButton = (TextView) popupView.findViewById(R.id.cancelNumButton);
        TextView okButton = (TextView) popupView.findViewById(R.id.okNumButton);
        final ModifiedSearchableSpinner spnReason = (ModifiedSearchableSpinner) popupView.findViewById(R.id.spnReason);
        final TextView tvComment = (TextView) popupView.findViewById(R.id.tvComment);
        final LinearLayout stage1_lyt = (LinearLayout) popupView.findViewById(R.id.stage1_lyt);
        final LinearLayout stage2_lyt = (LinearLayout) popupView.findViewById(R.id.stage2_lyt);
        final LinearLayout stage2_submit_lyt = (LinearLayout) popupView.findViewById(R.id.stage2_submit_lyt);
        final LinearLayout stage1_cancel_lyt = (LinearLayout) popupView.findViewById(R.id.stage1_cancel_lyt);
        LinearLayout back_lyt = (LinearLayout) popupView.findViewById(R.id.back_lyt);
        TextView cancelButton = (TextView) popupView.findViewById(R.id.cancelButton);

        // The status update and the partner_id for the beat activity and the sync both come from
        // this row, fetched again by "mid". They do not come from the passed-in row.
        final OEDataRow partnerAssetRow = new PartnerAssetDB(context).select(row.getString("mid"));

        List<SpinnerObject> reasons = new ArrayList<SpinnerObject>();
        try {
            // A failed reason lookup is only logged. The list stays empty and the spinner shows no
            // choices.
            Iterator<OEDataRow> attributeItr = new AssetMasterDB(context).selectRaw("type = 'reason'").iterator();
            while (attributeItr.hasNext()) {
                OEDataRow attributeRow = attributeItr.next();
                Integer id = attributeRow.getInt("id");
                String attribute = attributeRow.getString("name");
                reasons.add(new SpinnerObject(id, attribute));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ArrayAdapter<SpinnerObject> adapterArray = new ArrayAdapter<SpinnerObject>(context,R.layout.spinner_item_newui,reasons);
        spnReason.setAdapter(adapterArray);
        assetName.setText(row.getString("asset_name"));
        assetType.setText(row.getString("name"));
        assetCode.setText(row.getString("asset_code"));
        if (row.hasField("salesman_id"))
            requestedBy.setText(row.getM2ORecord("salesman_id").browse().getString("user_name"));
        // create_date is used when present, and create_time only when it is absent. Both are
        // parsed with the same day format.
        if (row.hasField("create_date"))
            requestedOn.setText(OEDate.convertToDisplayDate(row.getString("create_date"),
                    OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
        else if (row.hasField("create_time"))
            requestedOn.setText(OEDate.convertToDisplayDate(row.getString("create_time"),
                    OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
        try {
            final String finalImagepath = row.getString("asset_local_path");
            final PartnerAssetDB partnerAssetDB = new PartnerAssetDB(context);
            // Image lookup order: first an existing local path under the "salesdiary" external
            // files dir, then "<asset_store_fname>.png" already on disk, then a background
            // download. A missing file or any exception falls back to the upload placeholder.
            if (row.hasField("asset_local_path")
                    || row.hasField("asset_store_fname")) {
                if (row.hasField("asset_local_path")) {
                    String photo_path;
                    photo_path = context.getExternalFilesDir("salesdiary") + "/"
                            + row.getString("asset_local_path");
                    File img_file = new File(photo_path);
                    if (img_file.exists()) {
                        Bitmap bitmap = BitmapFactory
                                .decodeFile(img_file.getAbsolutePath());
                        assetImage.setImageBitmap(bitmap);
                        final Bitmap finalBitmap = bitmap;
                        assetImage.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View v) throws Exception {
                                FileHelper.showFullImage(context, finalBitmap);
                            }
                        });
                    } else
                        assetImage.setImageResource(R.drawable.ic_upload_photo);
                } else if (row.hasField("asset_store_fname")) {
                    String downloadFileName;
                    downloadFileName = row
                            .getString("asset_store_fname")
                            + ".png";
                    File f = new File(
                            context.getExternalFilesDir("salesdiary")
                                    + "/" + downloadFileName);
                    if (f.exists()) {
                        OEValues values = new OEValues();
                        values.put("asset_local_path", downloadFileName);
                        // The file is already on disk, so only its name is recorded. The write is
                        // flagged SYNCED, unlike the approve and reject updates, which use the
                        // default status.
                        partnerAssetDB.update(values, row.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                        Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                        assetImage.setImageBitmap(bitmap);
                        final Bitmap finalBitmap = bitmap;
                        assetImage.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View v) throws Exception {
                                FileHelper.showFullImage(context, finalBitmap);
                            }
                        });
                    } else {
                        // The first task downloads the image and saves its file name on the
                        // record. The second reloads the record and shows the image only if that
                        // file now exists.
                        BaseFragment.PerformBackGroundTask(context, "Fetching Asset Image",

                                new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        String downloadFileName = FileHelper.downloadFile(context, partnerAssetDB, row.getString("asset_store_fname"), "png");
                                        OEValues values = new OEValues();
                                        values.put("asset_local_path", downloadFileName);
                                        partnerAssetDB.update(values, row.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                                        return null;
                                    }
                                },
                                new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        // The row is read again by id because the passed-in row
                                        // still holds the asset_local_path from before the
                                        // download.
                                        OEDataRow latestRow = partnerAssetDB.select(row.getInt("id"));
                                        if (latestRow.hasField("asset_local_path")) {
                                            File imageFile = new File(context
                                                    .getExternalFilesDir("salesdiary")
                                                    + "/"
                                                    + latestRow
                                                    .getString("asset_local_path"));
                                            if (imageFile.exists()) {
                                                if (finalImagepath.equalsIgnoreCase(row.getString("asset_local_path"))) {
                                                    Bitmap bitmap = BitmapFactory
                                                            .decodeFile(imageFile.getAbsolutePath());
                                                    assetImage.setImageBitmap(bitmap);
                                                    final Bitmap finalBitmap = bitmap;
                                                    assetImage.setOnClickListener(new SingleClickListener() {
                                                        @Override
                                                        public void onClicked(View v) throws Exception {
                                                            FileHelper.showFullImage(context, finalBitmap);
                                                        }
                                                    });
                                                }
                                            } else
                                                assetImage.setImageResource(R.drawable.ic_upload_photo);
                                        } else
                                            assetImage.setImageResource(R.drawable.ic_upload_photo);
                                        return null;
                                    }
                                });

                    }
                }
            } else {
                assetImage.setImageResource(R.drawable.ic_upload_photo);
            }
        } catch (Exception e) {
            assetImage.setImageResource(R.drawable.ic_upload_photo);
        }
        // Each createFromAsset call loads the font file again. The bold face is used once, and the
        // other two are shared across several views.
        Typeface openSansSemiBold = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-SemiBold.ttf");
        Typeface openSansRegular = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
        assetName.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Bold.ttf"));
        txvAssetType.setTypeface(openSansSemiBold);
        assetType.setTypeface(openSansSemiBold);
        txvAssetCode.setTypeface(openSansSemiBold);
        txvRequestedQty.setTypeface(openSansSemiBold);
        txvQuantity.setTypeface(openSansSemiBold);

        assetCode.setTypeface(openSansRegular);
        tvComment.setTypeface(openSansRegular);
        tvRequestedQty.setTypeface(openSansRegular);
        tvQuantity.setTypeface(openSansRegular);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    OEValues values = new OEValues();
                    // When no reasons were loaded, nothing is selected. The cast then fails, and
                    // control drops to the catch with the same toast before anything is recorded.
                    values.put("reason_id", ((SpinnerObject) spnReason.getSelectedItem()).getId());
                    values.put("approved_comments", tvComment.getText().toString());
                    values.put("status", "rejected");
                    values.put("approved_by", OEUser.current(context).getUserId());
                    values.put("approved_on", OEDate.getDate());
                    // The beat activity is recorded before the status change. If it throws, the
                    // record is left untouched and only the toast appears.
                    new BeatOrdersDB(context).CreateBeatActivity("Reject", partnerAssetRow.getM2ORecord("partner_id").getID(),
                            beatplanid, beatscheduleid, "Asset", unscheduled_visit,visitID);
                    new PartnerAssetDB(context).update(values, partnerAssetRow.getInt("id"));
                    // The dim is cleared here before the popup is dismissed and the sync starts.
                    new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                    popup.dismiss();
                    BaseFragment.PerformBackGroundTask(context, "Syncing Partner Asset",
                            new Callable<String>() {
                                @Override
                                public String call() throws Exception {

                                    try {
                                        List<Object> partner_ids = new ArrayList<Object>();
                                        partner_ids.add(partnerAssetRow.getM2ORecord("partner_id").getID());
                                        // Any failure during the sync is replaced by a
                                        // LogHandledExecption that carries a user-facing message.
                                        AssetService.performPartnerAssetSync(context, partner_ids);

                                    } catch (Exception e) {
                                        throw new LogHandledExecption("Error Occured While Accessing Server, Please Contact Support team.");
                                    }

                                    return null;
                                }
                            },
                            new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    // setPackage limits the SYNC_FINISH broadcast to receivers
                                    // inside this app.
                                    Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                    intent.setPackage(context.getPackageName());
                                    intent.putExtra("status", "done");

                                    context.sendBroadcast(intent);
                                    return null;
                                }
                            });

                } catch (Exception e) {
                    e.printStackTrace();
                    // Every failure above, whatever its cause, ends with this one toast.
                    Toast.makeText(context, "Enter valid Target", Toast.LENGTH_LONG).show();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AppScope(context).main()
                        .mainframe.getForeground().setAlpha(0);
                popup.dismiss();

            }
        });
        cancelNumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AppScope(context).main()
                        .mainframe.getForeground().setAlpha(0);
                popup.dismiss();

            }
        });
        btnApprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The quantity check applies only when the request carries a qty above 0. An
                    // empty field, "0" or "-2" shows the warning. Non-numeric text makes parseInt
                    // throw, which lands in the catch below. When qty is absent or 0, approval
                    // goes ahead without any check.
                    if (row.hasField("qty") && row.getInt("qty") > 0
                            && (tvQuantity.getText().toString().equalsIgnoreCase("")
                            || (!tvQuantity.getText().toString().equalsIgnoreCase("") && Integer.parseInt(tvQuantity.getText().toString()) <= 0)))
                    {
                        BaseFragment.ShowAlertDialog(context, "Warning", "Kindly enter the Quantity to Approve");
                    }
                    else
                    {
                    new BeatOrdersDB(context).CreateBeatActivity("Approve", partnerAssetRow.getM2ORecord("partner_id").getID(),
                            beatplanid, beatscheduleid, "Asset", unscheduled_visit,visitID);
                    OEValues values = new OEValues();
                    values.put("status", "approved");
                    values.put("approved_by", OEUser.current(context).getUserId());
                    values.put("approved_on", OEDate.getDate());
                    // The quantity is stored as the raw field text, which was prefilled with the
                    // requested qty and may have been edited.
                    values.put("approved_qty", tvQuantity.getText().toString());
                    values.put("approved_comments", tvComment.getText().toString());
                    new PartnerAssetDB(context).update(values, partnerAssetRow.getInt("id"));
                    new AppScope(context).main()
                            .mainframe.getForeground().setAlpha(0);
                    popup.dismiss();
                    BaseFragment.PerformBackGroundTask(context, "Syncing Partner Asset",
                            new Callable<String>() {
                                @Override
                                public String call() throws Exception {

                                    try {
                                        List<Object> partner_ids = new ArrayList<Object>();
                                        partner_ids.add(partnerAssetRow.getM2ORecord("partner_id").getID());
                                        AssetService.performPartnerAssetSync(context, partner_ids);

                                    } catch (Exception e) {
                                        throw new LogHandledExecption("Error Occurred While Accessing Server, Please Contact Support team.");
                                    }

                                    return null;
                                }
                            },
                            new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                    intent.putExtra("status", "done");
                                    intent.setPackage(context.getPackageName());
                                    context.sendBroadcast(intent);
                                    return null;
                                }
                            });
                }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Enter valid Target", Toast.LENGTH_LONG).show();
                }
            }
        });
        // Back returns from the reject stage to stage 1 and keeps whatever reason and comment were
        // already entered.
        back_lyt.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                stage2_lyt.setVisibility(View.GONE);
                stage1_lyt.setVisibility(View.VISIBLE);
                stage2_submit_lyt.setVisibility(View.GONE);
                stage1_cancel_lyt.setVisibility(View.VISIBLE);
            }
        });
        // Reject does not save anything by itself. It switches to stage 2, where the reason and
        // comment are entered and submitted through the OK button.
        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stage2_lyt.setVisibility(View.VISIBLE);
                stage1_lyt.setVisibility(View.GONE);
                stage2_submit_lyt.setVisibility(View.VISIBLE);
                stage1_cancel_lyt.setVisibility(View.GONE);
            }
        });
        // The popup must be focusable for its quantity and comment fields to take keyboard input.
        popup.setFocusable(true);
        // This listener clears the dim on any dismissal, including the back key, so closing the
        // popup some other way never leaves the screen darkened.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(context).main()
                        .mainframe.getForeground().setAlpha(0);

            }
        });
        // The main frame's foreground is dimmed to alpha 220 of 255 while the popup is open. Every
        // close path resets it to 0: OK, approve, both cancel buttons and the dismiss listener.
        new AppScope(context).main()
                .mainframe.getForeground().setAlpha(220);


        // The popup is shown from a posted runnable rather than directly, so that showAtLocation
        // runs after the drawer layout is attached and laid out and has a window token to anchor
        // to.
        new AppScope(context).main().mDrawerLayout.post(new Runnable() {
            public void run() {

                popup.showAtLocation(new AppScope(context).main().mDrawerLayout,
                        Gravity.CENTER_VERTICAL, 0, 0);
            }
        });

    }

    /**
     * Shows the decommission popup for one partner asset. On submit it marks the asset
     * decommission_request locally, then syncs that asset's partner in the background.
     */
    public static void showDecommissionRequestPopup( final Context context, final OEDataRow row) throws Exception {
        if (row == null) {
            BaseFragment.ShowAlertDialog(context, "Asset Unavailable", "This Asset is No Longer Available, Please Do Master Data Sync And Try Again");
            return;
        }
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = layoutInflater.inflate(R.layout.asset_raise_decommission_popup, null);
        final PopupWindow popupWindow = new PopupWindow(customView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        Button cancelButton = (Button) customView.findViewById(R.id.cancelButton);
        TextView asset_name = (TextView) customView.findViewById(R.id.asset_name);

        final TextView tvAssetType = (TextView) customView.findViewById(R.id.tvAssetType);
        final TextView tvAssetCode = (TextView) customView.findViewById(R.id.tvAssetCode);
        final TextView txvAssetType = (TextView) customView.findViewById(R.id.txvAssetType);
        final TextView txvAssetCode = (TextView) customView.findViewById(R.id.txvAssetCode);
        final TextView tvRetailerName = (TextView) customView.findViewById(R.id.tvRetailerName);
        final TextView tvInstalledDate = (TextView) customView.findViewById(R.id.tvInstalledDate);
        final ImageView image = (ImageView) customView.findViewById(R.id.image);

        Button btnDecommission = (Button) customView.findViewById(R.id.btnDecommission);
        final EditText edt_comments = (EditText) customView.findViewById(R.id.edt_comments);

        final LinearLayout stage1_lyt = (LinearLayout) customView.findViewById(R.id.stage1_lyt);

        // The asset is read again from PartnerAssetDB by id. The passed row supplies the display
        // fields, and this fresh row supplies partner_id for the sync after submit.
        final OEDataRow partnerAssetRow = new PartnerAssetDB(context).select(row.getInt("id"));

        asset_name.setText(row.getString("asset_name"));
        tvAssetType.setText(row.getString("name"));
        tvAssetCode.setText(row.getString("asset_code"));
        txvAssetCode.setText(LabelConfigModel.Asset + " Code");

        // partner_id may point at a retailer, a distributor or a project. They are tried in that
        // order and the first hit wins. If none matches, the partner name stays blank.
        if (row.hasField("partner_id")) {
            OEDataRow retailer = new RetailerDB(context).select(row.getM2ORecord("partner_id").getID());
            if (retailer == null) {
                retailer = new DistributorDB(context).select(row.getM2ORecord("partner_id").getID());
            }
            if (retailer == null) {
                retailer = new ProjectsDB(context).select(row.getM2ORecord("partner_id").getID());
            }
            if (retailer != null) {
                tvRetailerName.setText(retailer.getString("name"));
            }
        }
        // Keeps only the first six characters of the display-formatted start date. A shorter
        // result throws StringIndexOutOfBoundsException, and start_date is not checked for
        // presence here.
        tvInstalledDate.setText(OEDate.convertToDisplayDate(row.getString("start_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat).substring(0, 6));

        // Three image sources are tried in turn: a recorded local path, a file already on disk
        // under the store name, then a download. Any exception in this block shows the upload
        // placeholder.
        try {
            final String finalImagepath = row.getString("asset_local_path");
            final PartnerAssetDB partnerAssetDB = new PartnerAssetDB(context);
            if (row.hasField("asset_local_path")) {
                // asset_local_path holds a file name relative to the app's external "salesdiary"
                // directory, not an absolute path.
                File img_file = new File(context.getExternalFilesDir("salesdiary") + "/" + row.getString("asset_local_path"));
                if (img_file.exists()) {
                    final Bitmap myBitmap = BitmapFactory.decodeFile(img_file.getAbsolutePath());
                    image.setImageBitmap(myBitmap);
                    image.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View arg0) throws Exception {
                            FileHelper.showFullImage(context, myBitmap);
                        }
                    });
                } else {
                    image.setImageResource(R.drawable.ic_upload_photo);
                }
            } else {
                // The image file may already be on disk under the store name plus ".png" without
                // the path being recorded on the row. In that case the path is written back so
                // later opens take the first branch.
                if (row.hasField("asset_store_fname")) {
                    String pt_fname = row.getString("asset_store_fname") + ".png";
                    String pt_path = context.getExternalFilesDir("salesdiary") + "/" + pt_fname;
                    File img_file = new File(pt_path);
                    if (img_file.exists()) {
                        OEValues values = new OEValues();
                        values.put("asset_local_path", pt_fname);
                        // This local path update passes SYNCED as its sync status, unlike the
                        // decommission update, which uses the default.
                        partnerAssetDB.update(values, row.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                        final Bitmap myBitmap = BitmapFactory.decodeFile(img_file.getAbsolutePath());
                        image.setImageBitmap(myBitmap);
                        image.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View arg0) throws Exception {
                                FileHelper.showFullImage(context, myBitmap);
                            }
                        });
                    } else {
                        // The download and the path update run as the background step. after_fetch
                        // runs afterwards to show the result.
                        Callable<String> fetch_customer = new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                String pt_local_path = FileHelper.downloadFile(context, partnerAssetDB, row.getString("asset_store_fname"), "png");
                                OEValues values = new OEValues();
                                values.put("asset_local_path", pt_local_path);
                                partnerAssetDB.update(values, row.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);

                                return null;
                            }
                        };
                        Callable<String> after_fetch;
                        after_fetch = new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                // The row is read again because the captured row still holds the
                                // values from before the download.
                                OEDataRow latestRow = partnerAssetDB.select(row.getInt("id"));
                                if (latestRow.hasField("asset_local_path")) {
                                    File img_file = new File(context.getExternalFilesDir("salesdiary") + "/" + latestRow.getString("asset_local_path"));
                                    if (img_file.exists()) {
                                        if (finalImagepath.equalsIgnoreCase(row.getString("asset_local_path"))) {
                                            final Bitmap myBitmap = BitmapFactory.decodeFile(img_file.getAbsolutePath());
                                            image.setImageBitmap(myBitmap);
                                            image.setOnClickListener(new SingleClickListener() {
                                                @Override
                                                public void onClicked(View arg0) throws Exception {
                                                    FileHelper.showFullImage(context, myBitmap);
                                                }
                                            });
                                        }
                                    } else {
                                        image.setImageResource(R.drawable.ic_upload_photo);
                                    }
                                } else {
                                    image.setImageResource(R.drawable.ic_upload_photo);
                                }
                                return  null;
                            }
                        };
                        // The message is shown while the task runs. fetch_customer completes
                        // before after_fetch reads what it stored.
                        BaseFragment.PerformBackGroundTask(context, "Fetching Asset Image", fetch_customer, after_fetch);
                    }
                } else {
                    image.setImageResource(R.drawable.ic_upload_photo);
                }
            }
        } catch (Exception ex) {
            image.setImageResource(R.drawable.ic_upload_photo);
        }

        // Fonts are loaded from assets on every call. Bold is used for the name, semi-bold for
        // labels and type, and regular for the code.
        Typeface typefaceSemiBold = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-SemiBold.ttf");
        Typeface typefaceRegular = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");

        asset_name.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Bold.ttf"));
        txvAssetType.setTypeface(typefaceSemiBold);
        tvAssetType.setTypeface(typefaceSemiBold);
        txvAssetCode.setTypeface(typefaceSemiBold);
        tvAssetCode.setTypeface(typefaceRegular);

        // The local row is updated first, the popup is closed, and only then is the partner synced
        // in the background. A sync failure therefore leaves the decommission request stored
        // locally.
        btnDecommission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try{
                    OEValues values = new OEValues();
                    values.put("decommission_comments", edt_comments.getText().toString());
                    values.put("status", "decommission_request");
                    // The request records the current user's id and OEDate.getDate() as who raised
                    // it and when.
                    values.put("decommission_raised_by", OEUser.current(context).getUserId());
                    values.put("decommission_raised_on", OEDate.getDate());
                    new PartnerAssetDB(context).update(values, row.getInt("id"));

                    AppScope appScope = new AppScope(context);
                    // The dim applied when the popup opened is cleared before dismissing, so the
                    // main frame does not stay darkened.
                    appScope.main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();

                    Callable<String> perform_action = new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            try {
                                List<Object> ids = new ArrayList<>();
                                // The sync is limited to the single partner that owns this asset,
                                // taken from the re-read asset row.
                                ids.add(partnerAssetRow.getM2ORecord("partner_id").getID());
                                AssetService.performPartnerAssetSync(context, ids);
                            } catch (Exception ex) {
                                // The original exception is dropped. Only this user-facing text
                                // reaches the caller of the background task.
                                throw new LogHandledExecption("Error Occured While Accessing Server, Please Contact Support team.");
                            }
                            return null;
                        }
                    };
                    Callable<String> after_fetch = new Callable<String>() {

                        @Override
                        public String call() throws Exception {

                            // setPackage limits SYNC_FINISH to receivers inside this app, with
                            // status "done" as the only extra.
                            Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                            intent.setPackage(context.getPackageName());
                            intent.putExtra("status", "done");
                            context.sendBroadcast(intent);
                            return null;
                        }
                    };
                    BaseFragment.PerformBackGroundTask(context, "Syncing Partner Asset", perform_action, after_fetch);
                }catch (Exception ex){
                    ex.printStackTrace();
                    Toast.makeText(context, "Enter valid Target", Toast.LENGTH_LONG).show();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppScope appScope = new AppScope(context);
                appScope.main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        // Set a dismiss listener for popup.
        popupWindow.setFocusable(true);
        // The popup is focusable, so back presses and outside touches can close it without either
        // button. This listener clears the dim in those cases too.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

                AppScope appScope = new AppScope(context);
                appScope.main().mainframe.getForeground().setAlpha(0);
            }
        });

        AppScope appScope = new AppScope(context);
        // Darkens the main frame (alpha 220 of 255) behind the popup. Every exit path resets it to
        // 0.
        appScope.main().mainframe.getForeground().setAlpha(220);
        // Posting to the drawer layout delays showAtLocation until that view can supply a window
        // token. Showing a PopupWindow against a view that is not yet attached fails with a
        // BadTokenException.
        appScope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {

                // Centered vertically on the drawer layout with no offset. The width is already
                // MATCH_PARENT.
                popupWindow.showAtLocation(new AppScope(context).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Shows the service request popup for one partner asset. Unlike the decommission popup,
     * start_date is optional, and the request type comes from a spinner.
     */
    public static void showServiceRequestPopup(final Context context, final OEDataRow row) throws Exception {

        if(row == null){
            BaseFragment.ShowAlertDialog(context, "Asset Unavailable", "This Asset is No Longer Available, Please Do Master Data Sync And Try Again");
            return;
        }
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = layoutInflater.inflate(R.layout.asset_raise_service_popup, null);
        final PopupWindow popupWindow = new PopupWindow(customView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        Button cancelButton = (Button) customView.findViewById(R.id.cancelButton);
        TextView asset_name = (TextView) customView.findViewById(R.id.asset_name);

        final TextView tvAssetType = (TextView) customView.findViewById(R.id.tvAssetType);
        final TextView tvAssetCode = (TextView) customView.findViewById(R.id.tvAssetCode);
        final TextView txvAssetType = (TextView) customView.findViewById(R.id.txvAssetType);
        final TextView txvAssetCode = (TextView) customView.findViewById(R.id.txvAssetCode);
        final TextView tvRetailerName = (TextView) customView.findViewById(R.id.tvRetailerName);
        final TextView tvInstalledDate = (TextView) customView.findViewById(R.id.tvInstalledDate);
        final LinearLayout installedDateLyt = (LinearLayout) customView.findViewById(R.id.installedDateLyt);
        final ImageView image = (ImageView) customView.findViewById(R.id.image);

        Button btnRequestService = (Button) customView.findViewById(R.id.btnRequestService);
        final EditText edt_comments = (EditText) customView.findViewById(R.id.edt_comments);
        final ModifiedSearchableSpinner spnType = (ModifiedSearchableSpinner) customView.findViewById(R.id.spnType);
        final TextView requestType = (TextView) customView.findViewById(R.id.requestType);

        final LinearLayout spnTypeLyt = (LinearLayout) customView.findViewById(R.id.spnTypeLyt);

        final LinearLayout stage1_lyt = (LinearLayout) customView.findViewById(R.id.stage1_lyt);

        final OEDataRow partnerAssetRow = new PartnerAssetDB(context).select(row.getInt("id"));

        txvAssetCode.setText(LabelConfigModel.Asset + " Code");
        asset_name.setText(row.getString("asset_name"));
        tvAssetType.setText(row.getString("name"));
        tvAssetCode.setText(row.getString("asset_code"));

        OEDataRow retailer = null;
        if (row.hasField("partner_id")) {
            retailer = new RetailerDB(context).select(row.getM2ORecord("partner_id").getID());
            if (retailer == null) {
                retailer = new DistributorDB(context).select(row.getM2ORecord("partner_id").getID());
            }
            if (retailer == null) {
                retailer = new ProjectsDB(context).select(row.getM2ORecord("partner_id").getID());
            }
            if(retailer != null) {
                tvRetailerName.setText(retailer.getString("name"));
            }
        }

        // A final copy, so the background callable can capture the partner row that was found,
        // which may be null.
        final OEDataRow finalRetailerRow = retailer;

        // Only service types linked through asset_master_service_types_rel to this asset's master
        // (asset_id) and to its current status are offered. A change of status changes which types
        // appear.
        List<OEDataRow> serviceTypes = new ServiceTypesDB(context).selectRaw("id in (select service_type_id from asset_master_service_types_rel where status = '"+row.getString("status")+"' and asset_id = "+ row.getInt("asset_id") +")");
        final List[] spinnerlist = new List[]{new ArrayList<SpinnerObject>()};
        for (OEDataRow type : serviceTypes) {
            spinnerlist[0].add(new SpinnerObject(type.getInt("id"), type.getString("name")));
        }
        // With no matching types, the spinner gets no adapter, and the spinner and its label are
        // hidden together.
        if (spinnerlist[0].size() > 0) {
            spnType.setAdapter(new ArrayAdapter<SpinnerObject>(context, R.layout.spinner_item_newui, spinnerlist[0]));
        }
        else{
            spnTypeLyt.setVisibility(View.GONE);
            requestType.setVisibility(View.GONE);
        }

        // Here start_date is optional. Without it, the whole installed-date row is hidden rather
        // than left empty.
        if (row.hasField("start_date")) {
            tvInstalledDate.setText(OEDate.convertToDisplayDate(row.getString("start_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat).substring(0, 6));
        } else {
            installedDateLyt.setVisibility(View.GONE);
        }

        try {
            final String finalImagepath = row.getString("asset_local_path");
            final PartnerAssetDB partnerAssetDB = new PartnerAssetDB(context);
            if (row.hasField("asset_local_path")) {
                File img_file = new File(context.getExternalFilesDir("salesdiary") + "/" + row.getString("asset_local_path"));
                if (img_file.exists()) {
                    final Bitmap myBitmap = BitmapFactory.decodeFile(img_file.getAbsolutePath());
                    image.setImageBitmap(myBitmap);
                    image.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View arg0) throws Exception {
                            FileHelper.showFullImage(context, myBitmap);
                        }
                    });
                } else {
                    image.setImageResource(R.drawable.ic_upload_photo);
                }
            } else {
                if (row.hasField("asset_store_fname")) {
                    String pt_fname = row.getString("asset_store_fname") + ".png";
                    String pt_path = context.getExternalFilesDir("salesdiary") + "/" + pt_fname;
                    File img_file = new File(pt_path);
                    if (img_file.exists()) {
                        OEValues values = new OEValues();
                        values.put("asset_local_path", pt_fname);
                        partnerAssetDB.update(values, row.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                        final Bitmap myBitmap = BitmapFactory.decodeFile(img_file.getAbsolutePath());
                        image.setImageBitmap(myBitmap);
                        image.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View arg0) throws Exception {
                                FileHelper.showFullImage(context, myBitmap);
                            }
                        });
                    } else {
                        Callable<String> fetch_customer = new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                String pt_local_path = FileHelper.downloadFile(context, partnerAssetDB, row.getString("asset_store_fname"), "png");
                                OEValues values = new OEValues();
                                values.put("asset_local_path", pt_local_path);
                                partnerAssetDB.update(values, row.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);

                                return null;
                            }
                        };
                        Callable<String> after_fetch;
                        after_fetch = new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                OEDataRow latestRow = partnerAssetDB.select(row.getInt("id"));
                                if (latestRow.hasField("asset_local_path")) {
                                    File img_file = new File(context.getExternalFilesDir("salesdiary") + "/" + latestRow.getString("asset_local_path"));
                                    if (img_file.exists()) {
                                        if (finalImagepath.equalsIgnoreCase(row.getString("asset_local_path"))) {
                                            final Bitmap myBitmap = BitmapFactory.decodeFile(img_file.getAbsolutePath());
                                            image.setImageBitmap(myBitmap);
                                            image.setOnClickListener(new SingleClickListener() {
                                                @Override
                                                public void onClicked(View arg0) throws Exception {
                                                    FileHelper.showFullImage(context, myBitmap);
                                                }
                                            });
                                        }
                                    } else {
                                        image.setImageResource(R.drawable.ic_upload_photo);
                                    }
                                } else {
                                    image.setImageResource(R.drawable.ic_upload_photo);
                                }
                                return  null;
                            }
                        };
                        BaseFragment.PerformBackGroundTask(context, "Fetching Asset Image", fetch_customer, after_fetch);
                    }
                } else {
                    image.setImageResource(R.drawable.ic_upload_photo);
                }
            }
        } catch (Exception ex) {
            image.setImageResource(R.drawable.ic_upload_photo);
        }

        Typeface typefaceSemiBold = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-SemiBold.ttf");
        Typeface typefaceRegular = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");

        asset_name.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Bold.ttf"));
        txvAssetType.setTypeface(typefaceSemiBold);
        tvAssetType.setTypeface(typefaceSemiBold);
        txvAssetCode.setTypeface(typefaceSemiBold);
        tvAssetCode.setTypeface(typefaceRegular);

        btnRequestService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try{
                    // Nothing is written before dismissing. Creating the record and both syncs all
                    // happen inside the background callable.
                    AppScope appScope = new AppScope(context);
                    appScope.main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();

                    Callable<String> perform_action = new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            try {
                                // The type id is read when the background callable runs, not when
                                // the button is pressed. It comes from the spinner's current
                                // selection and is unboxed from the SpinnerObject id as an
                                // Integer.
                                int type_id = (Integer) ((SpinnerObject) spnType.getSelectedItem()).getId();
                                OEDataRow serviceTypeRow = new ServiceTypesDB(context).select(type_id);
                                // The service record is created before either sync runs. The
                                // new_customer flag comes from the selected service type row, not
                                // from the partner.
                                ServiceRequestsDB.createServiceRecord(type_id, finalRetailerRow, partnerAssetRow.getInt("id"), 0, edt_comments.getText().toString(), context, serviceTypeRow.getBoolean("new_customer"));

                                List<Object> ids = new ArrayList<>();
                                ids.add(partnerAssetRow.getM2ORecord("partner_id").getID());
                                // Both syncs run after the record is created: the asset sync
                                // first, then the service sync. A failure in any of the three
                                // steps surfaces as the same single message.
                                AssetService.performPartnerAssetSync(context, ids);
                                ServiceRequestsDB.performServiceSync(context);
                            } catch (Exception ex) {
                                // The original exception is dropped. Only this user-facing text
                                // reaches the caller of the background task.
                                throw new LogHandledExecption("Error Occurred While Accessing Server, Please Contact Support team.");
                            }
                            return null;
                        }
                    };
                    Callable<String> after_fetch = new Callable<String>() {

                        @Override
                        public String call() throws Exception {
                            Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                            intent.setPackage(context.getPackageName());
                            intent.putExtra("status", "done");
                            context.sendBroadcast(intent);
                            return null;
                        }
                    };
                    BaseFragment.PerformBackGroundTask(context, "Syncing Partner Asset", perform_action, after_fetch);
                }catch (Exception ex){
                    ex.printStackTrace();
                    Toast.makeText(context, "Enter valid Target", Toast.LENGTH_LONG).show();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppScope appScope = new AppScope(context);
                appScope.main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        // Set a dismiss listener for popup.
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

                AppScope appScope = new AppScope(context);
                appScope.main().mainframe.getForeground().setAlpha(0);
            }
        });

        AppScope appScope = new AppScope(context);
        appScope.main().mainframe.getForeground().setAlpha(220);
        appScope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {

                popupWindow.showAtLocation(new AppScope(context).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Shows the approval popup for an asset whose decommission is awaiting a decision. Approve
     * sets the status to decommission_approved and Reject sets it to deployed. Both record the
     * current user and date, close the popup and start a partner asset sync.
     */
    public static void showDecommissionApprovePopup(final Context context, final OEDataRow row) throws Exception {
        // A null row means the asset is gone from local data. The user is told to run a master
        // data sync, and no popup or overlay is shown.
        if(row == null){
            BaseFragment.ShowAlertDialog(context, "Asset Unavailable", "This Asset is No Longer Available, Please Do Master Data Sync And Try Again");
            return;
        }

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.asset_decommission_approve_popup, null);
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        LinearLayout decommissionClose = (LinearLayout)popupView.findViewById(R.id.cancelButton);
        TextView asset_name = (TextView) popupView.findViewById(R.id.asset_name);
        TextView tvAssetType = (TextView) popupView.findViewById(R.id.tvAssetType);
        TextView tvAssetCode = (TextView) popupView.findViewById(R.id.tvAssetCode);
        TextView txv_AssetType = (TextView) popupView.findViewById(R.id.txvAssetType);
        TextView txv_AssetCode = (TextView) popupView.findViewById(R.id.txvAssetCode);
        txv_AssetCode.setText(LabelConfigModel.Asset + " Code");
        TextView tvPartnerName = (TextView) popupView.findViewById(R.id.tvRetailerName);
        TextView tvInstalled_Date = (TextView) popupView.findViewById(R.id.tvInstalledDate);
        ImageView image = (ImageView) popupView.findViewById(R.id.image);
        Button btnApprove = (Button) popupView.findViewById(R.id.btnApprove);
        Button btnReject = (Button) popupView.findViewById(R.id.btnReject);

        // The asset is read again by id so that the sync tasks below take the partner id from the
        // stored record. That read happens when the popup opens, not when a button is pressed.
        final OEDataRow partnerAssetRow = new PartnerAssetDB(context).select(row.getInt("id"));


        asset_name.setText(row.getString("asset_name"));
        tvAssetType.setText(row.getString("name"));
        tvAssetCode.setText(row.getString("asset_code"));
        // A partner id may point at a retailer, a distributor or a project. The tables are tried
        // in that order and the first match supplies the name. If none matches, the layout's
        // default text stays.
        if(row.hasField("partner_id")){
            OEDataRow partnerRow = new RetailerDB(context).select(row.getM2ORecord("partner_id").getID());
            if(partnerRow == null){
                partnerRow = new DistributorDB(context).select(row.getM2ORecord("partner_id").getID());
            }
            if(partnerRow == null){
                partnerRow = new ProjectsDB(context).select(row.getM2ORecord("partner_id").getID());
            }
            if(partnerRow != null) {
                tvPartnerName.setText(partnerRow.getString("name"));
            }
        }
        // The display date is cut to its first six characters. If the converted string is shorter
        // than six characters, substring throws, and the exception leaves this method before any
        // popup is shown.
        tvInstalled_Date.setText(OEDate.convertToDisplayDate(row.getString("start_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat).substring(0, 6));
        // The image is looked up in order: the saved local path, then the store file name with
        // ".png" under the app's external "salesdiary" folder, then a background download. If none
        // gives a file, the upload placeholder is shown.
        try {

            final String finalImagepath = row.getString("asset_local_path");
            final PartnerAssetDB partnerAssetDB = new PartnerAssetDB(context);
            if (row.hasField("asset_local_path")) {

                // Local paths are stored relative to the app's external "salesdiary" files
                // directory.
                File imgFile = new File(context.getExternalFilesDir("salesdiary") + "/" + row.getString("asset_local_path"));
                if (imgFile.exists()) {
                    final Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    image.setImageBitmap(myBitmap);
                    image.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View v) throws Exception {
                            FileHelper.showFullImage(context, myBitmap);
                        }
                    });
                } else {
                    image.setImageResource(R.drawable.ic_upload_photo);
                }
            } else if (row.hasField("asset_store_fname")) {
                final String imagepath = row.getString("asset_store_fname") + ".png";
                String path = context.getExternalFilesDir("salesdiary") + "/" +
                        imagepath;

                File imgFile = new File(path);
                // The image already exists under the store file name, so that name is saved as the
                // local path and later calls take the faster branch above. The update passes
                // SYNCED, unlike the button updates below, which call update without a sync
                // status.
                if (imgFile.exists()) {
                    OEValues oeV = new OEValues();
                    oeV.put("asset_local_path", imagepath);
                    partnerAssetDB.update(oeV, row.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);

                    final Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    image.setImageBitmap(myBitmap);
                    image.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View v) throws Exception {
                            FileHelper.showFullImage(context, myBitmap);
                        }
                    });
                } else {
                    // The file is not on the device, so it is downloaded off the UI path. Its
                    // returned relative path is stored as asset_local_path, again with SYNCED
                    // status.
                    Callable<String> downloadImage = new Callable<String>() {

                        @Override
                        public String call() throws Exception {
                            String new_image_path = FileHelper.downloadFile(context, partnerAssetDB, row.getString("asset_store_fname"), "png");
                            OEValues oeV = new OEValues();
                            oeV.put("asset_local_path", new_image_path);
                            partnerAssetDB.update(oeV, row.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                            return null;
                        }
                    };
                    Callable<String> afterDownload = new Callable<String>() {

                        @Override
                        public String call() throws Exception {
                            // The row is read again from PartnerAssetDB because the download task
                            // updated the stored record, not the row object this method received.
                            OEDataRow partnerAssetDB_row = partnerAssetDB.select(row.getInt("id"));
                            // If the download left no local path, or the file it points to is
                            // missing, the placeholder is shown instead of an empty image.
                            if (partnerAssetDB_row.hasField("asset_local_path")) {
                                File imgFile = new File(context.getExternalFilesDir("salesdiary") + "/" + partnerAssetDB_row.getString("asset_local_path"));
                                if (imgFile.exists()) {
                                    if (finalImagepath.equalsIgnoreCase(row.getString("asset_local_path"))) {

                                        final Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                                        image.setImageBitmap(myBitmap);
                                        image.setOnClickListener(new SingleClickListener() {
                                            @Override
                                            public void onClicked(View v) throws Exception {
                                                FileHelper.showFullImage(context, myBitmap);
                                            }
                                        });


                                    }
                                } else {
                                    image.setImageResource(R.drawable.ic_upload_photo);
                                }
                            } else {
                                image.setImageResource(R.drawable.ic_upload_photo);
                            }
                            return null;
                        }
                    };
                    BaseFragment.PerformBackGroundTask(context, "Fetching Asset Image", downloadImage, afterDownload);

                }
            } else {
                image.setImageResource(R.drawable.ic_upload_photo);
            }
        } catch (Exception ex) {
            image.setImageResource(R.drawable.ic_upload_photo);
        }

        // Typefaces are loaded from assets each time a popup opens. They are not cached between
        // calls.
        Typeface openSansBold, openSansRegular, openSansSemiBold;

        openSansSemiBold = Typeface.createFromAsset(context.getAssets(),"fonts/OpenSans-SemiBold.ttf");
        openSansRegular = Typeface.createFromAsset(context.getAssets(),"fonts/OpenSans-Regular.ttf");
        openSansBold = Typeface.createFromAsset(context.getAssets(),"fonts/OpenSans-Bold.ttf");

        asset_name.setTypeface(openSansBold);
        txv_AssetType.setTypeface(openSansSemiBold);
        tvAssetType.setTypeface(openSansSemiBold);
        txv_AssetCode.setTypeface(openSansSemiBold);
        tvAssetCode.setTypeface(openSansRegular);

        btnApprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    OEValues oeValues = new OEValues();
                    oeValues.put("status", "decommission_approved");
                    oeValues.put("decommission_approved_by", OEUser.current(context).getUserId());
                    oeValues.put("decommission_approved_on", OEDate.getDate());
                    // The local record changes before the sync starts, so the new status is stored
                    // even if the server call later fails.
                    new PartnerAssetDB(context).update(oeValues, row.getInt("id"));

                    // The dim overlay is cleared before dismissing. The dismiss listener clears it
                    // again, so every way of closing ends with alpha 0.
                    new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();

                    // Only the assets of this asset's partner are synced. Any failure is rethrown
                    // as LogHandledExecption with a fixed message, so the underlying cause is not
                    // passed on.
                    BaseFragment.PerformBackGroundTask(context, "Syncing Partner Asset", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            try {
                                List<Object> criteria = new ArrayList<>();
                                criteria.add(partnerAssetRow.getM2ORecord("partner_id").getID());
                                AssetService.performPartnerAssetSync(context, criteria);
                                return null;
                            }
                            catch (Exception ex){
                                throw new LogHandledExecption("Error Occurred While Accessing Server, Please Contact Support team.");
                            }
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // setPackage limits this broadcast to receivers inside this app. The
                            // "done" status is sent only after the partner asset sync callable
                            // finishes.
                            Intent sync_complete = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                            sync_complete.setPackage(context.getPackageName());
                            sync_complete.putExtra("status", "done");
                            context.sendBroadcast(sync_complete);
                            return null;
                        }
                    });
                }
                catch (Exception ex){
                    ex.printStackTrace();
                    Toast.makeText(context, "Enter valid Target", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Rejecting sets the status back to deployed. It still stamps the decommission_approved_by
        // and decommission_approved_on fields with the current user and date, the same as
        // approving.
        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    OEValues oeValues = new OEValues();
                    oeValues.put("status", "deployed");
                    oeValues.put("decommission_approved_by", OEUser.current(context).getUserId());
                    oeValues.put("decommission_approved_on", OEDate.getDate());
                    new PartnerAssetDB(context).update(oeValues, row.getInt("id"));

                    new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();

                    BaseFragment.PerformBackGroundTask(context, "Syncing Partner Asset", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            try {
                                List<Object> criteria = new ArrayList<>();
                                criteria.add(partnerAssetRow.getM2ORecord("partner_id").getID());
                                AssetService.performPartnerAssetSync(context, criteria);
                                return null;
                            }
                            catch (Exception ex){
                                throw new LogHandledExecption("Error Occured While Accessing Server, Please Contact Support team.");
                            }
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            Intent sync_complete = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                            sync_complete.setPackage(context.getPackageName());
                            sync_complete.putExtra("status", "done");
                            context.sendBroadcast(sync_complete);
                            return null;
                        }
                    });
                }
                catch (Exception ex){
                    ex.printStackTrace();
                    Toast.makeText(context, "Enter valid Target", Toast.LENGTH_LONG).show();
                }
            }
        });

        decommissionClose.setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View v) {
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        // Focusable lets the popup take key events such as Back, which dismisses it and runs the
        // listener below.
        popupWindow.setFocusable(true);
        // Dismissal by any route, including Back, runs this listener, so the overlay never stays
        // dimmed after the popup closes.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
            }
        });
        // The main frame's foreground is dimmed to 220 out of 255 while the popup is open. Every
        // close path and the dismiss listener restore it to 0.
        new AppScope(context).main().mainframe.getForeground().setAlpha(220);
        // The show call is posted to the drawer layout, so it runs after the current message, once
        // that view can anchor a popup window. Calling showAtLocation directly on an unattached
        // anchor can fail.
        new AppScope(context).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(new AppScope(context).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });

    }

    /**
     * Shows the popup for decommissioning a deployed asset. Confirming marks the asset
     * decommissioned and inactive, records the current user and date, then syncs that partner's
     * assets. The null check, image lookup and overlay handling match
     * showDecommissionApprovePopup.
     */
    public static void showDecommissionPopup(final Context context, final OEDataRow row) throws Exception {
        if(row == null){
            BaseFragment.ShowAlertDialog(context, "Asset Unavailable", "This Asset is No Longer Available, Please Do Master Data Sync And Try Again");
            return;
        }

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.asset_decommission_popup, null);
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        TextView asset_name = (TextView) popupView.findViewById(R.id.asset_name);
        TextView tvAssetType = (TextView) popupView.findViewById(R.id.tvAssetType);
        TextView tvAssetCode = (TextView) popupView.findViewById(R.id.tvAssetCode);
        TextView txv_AssetType = (TextView) popupView.findViewById(R.id.txvAssetType);
        TextView txv_AssetCode = (TextView) popupView.findViewById(R.id.txvAssetCode);
        TextView tvPartnerName = (TextView) popupView.findViewById(R.id.tvRetailerName);
        TextView tvInstalled_Date = (TextView) popupView.findViewById(R.id.tvInstalledDate);
        TextView title = (TextView) popupView.findViewById(R.id.title);
        // The title and the code label use the configurable asset label, so both follow
        // LabelConfigModel.Asset.
        title.setText("Decommission " + LabelConfigModel.Asset);
        txv_AssetCode.setText(LabelConfigModel.Asset + " Code");
        ImageView image = (ImageView) popupView.findViewById(R.id.image);
        Button btnDecommission = (Button) popupView.findViewById(R.id.btnDecommission);
        Button btnCancel = (Button) popupView.findViewById(R.id.btnCancel);

        final OEDataRow partnerAssetRow = new PartnerAssetDB(context).select(row.getInt("id"));


        asset_name.setText(row.getString("asset_name"));
        tvAssetType.setText(row.getString("name"));
        tvAssetCode.setText(row.getString("asset_code"));
        if(row.hasField("partner_id")){
            OEDataRow partnerRow = new RetailerDB(context).select(row.getM2ORecord("partner_id").getID());
            if(partnerRow == null){
                partnerRow = new DistributorDB(context).select(row.getM2ORecord("partner_id").getID());
            }
            if(partnerRow == null){
                partnerRow = new ProjectsDB(context).select(row.getM2ORecord("partner_id").getID());
            }
            if(partnerRow != null) {
                tvPartnerName.setText(partnerRow.getString("name"));
            }
        }
        // The same six-character cut as in the approval popup applies here, and it throws on a
        // shorter display date.
        tvInstalled_Date.setText(OEDate.convertToDisplayDate(row.getString("start_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat).substring(0, 6));
        try {

            final String finalImagepath = row.getString("asset_local_path");
            final PartnerAssetDB partnerAssetDB = new PartnerAssetDB(context);
            if (row.hasField("asset_local_path")) {

                File imgFile = new File(context.getExternalFilesDir("salesdiary") + "/" + row.getString("asset_local_path"));
                if (imgFile.exists()) {
                    final Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    image.setImageBitmap(myBitmap);
                    image.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View v) throws Exception {
                            FileHelper.showFullImage(context, myBitmap);
                        }
                    });
                } else {
                    image.setImageResource(R.drawable.ic_upload_photo);
                }
            } else if (row.hasField("asset_store_fname")) {
                final String imagepath = row.getString("asset_store_fname") + ".png";
                String path = context.getExternalFilesDir("salesdiary") + "/" +
                        imagepath;

                File imgFile = new File(path);
                if (imgFile.exists()) {
                    OEValues oeV = new OEValues();
                    oeV.put("asset_local_path", imagepath);
                    partnerAssetDB.update(oeV, row.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);

                    final Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    image.setImageBitmap(myBitmap);
                    image.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View v) throws Exception {
                            FileHelper.showFullImage(context, myBitmap);
                        }
                    });
                } else {
                    // The file is not on the device, so it is fetched in the background.
                    // afterDownload then re-reads the stored row to find the saved path.
                    Callable<String> downloadImage = new Callable<String>() {

                        @Override
                        public String call() throws Exception {
                            String new_image_path = FileHelper.downloadFile(context, partnerAssetDB, row.getString("asset_store_fname"), "png");
                            OEValues oeV = new OEValues();
                            oeV.put("asset_local_path", new_image_path);
                            partnerAssetDB.update(oeV, row.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                            return null;
                        }
                    };
                    Callable<String> afterDownload = new Callable<String>() {

                        @Override
                        public String call() throws Exception {
                            OEDataRow partnerAssetDB_row = partnerAssetDB.select(row.getInt("id"));
                            if (partnerAssetDB_row.hasField("asset_local_path")) {
                                File imgFile = new File(context.getExternalFilesDir("salesdiary") + "/" + partnerAssetDB_row.getString("asset_local_path"));
                                if (imgFile.exists()) {
                                    if (finalImagepath.equalsIgnoreCase(row.getString("asset_local_path"))) {

                                        final Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                                        image.setImageBitmap(myBitmap);
                                        image.setOnClickListener(new SingleClickListener() {
                                            @Override
                                            public void onClicked(View v) throws Exception {
                                                FileHelper.showFullImage(context, myBitmap);
                                            }
                                        });


                                    }
                                } else {
                                    image.setImageResource(R.drawable.ic_upload_photo);
                                }
                            } else {
                                image.setImageResource(R.drawable.ic_upload_photo);
                            }
                            return null;
                        }
                    };
                    BaseFragment.PerformBackGroundTask(context, "Fetching Asset Image", downloadImage, afterDownload);

                }
            } else {
                image.setImageResource(R.drawable.ic_upload_photo);
            }
        } catch (Exception ex) {
            image.setImageResource(R.drawable.ic_upload_photo);
        }

        Typeface openSansBold, openSansRegular, openSansSemiBold;

        openSansSemiBold = Typeface.createFromAsset(context.getAssets(),"fonts/OpenSans-SemiBold.ttf");
        openSansRegular = Typeface.createFromAsset(context.getAssets(),"fonts/OpenSans-Regular.ttf");
        openSansBold = Typeface.createFromAsset(context.getAssets(),"fonts/OpenSans-Bold.ttf");

        asset_name.setTypeface(openSansBold);
        txv_AssetType.setTypeface(openSansSemiBold);
        tvAssetType.setTypeface(openSansSemiBold);
        txv_AssetCode.setTypeface(openSansSemiBold);
        tvAssetCode.setTypeface(openSansRegular);

        btnDecommission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    OEValues oeValues = new OEValues();
                    oeValues.put("status", "decommissioned");
                    oeValues.put("decommissioned_by", OEUser.current(context).getUserId());
                    oeValues.put("decommissioned_on", OEDate.getDate());
                    // Besides the status, the asset is flagged inactive. The approval popup's
                    // buttons never change this flag.
                    oeValues.put("active", false);
                    // The update is stored locally before the popup closes and before the sync
                    // starts.
                    new PartnerAssetDB(context).update(oeValues, row.getInt("id"));

                    new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();

                    // The sync uses the partner id read when the popup opened, not a value read at
                    // click time.
                    BaseFragment.PerformBackGroundTask(context, "Syncing Partner Asset", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            try {
                                List<Object> criteria = new ArrayList<>();
                                criteria.add(partnerAssetRow.getM2ORecord("partner_id").getID());
                                AssetService.performPartnerAssetSync(context, criteria);
                                return null;
                            }
                            catch (Exception ex){
                                throw new LogHandledExecption("Error Occurred While Accessing Server, Please Contact Support team.");
                            }
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // setPackage limits the finish broadcast to receivers inside this app.
                            Intent sync_complete = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                            sync_complete.setPackage(context.getPackageName());
                            sync_complete.putExtra("status", "done");
                            context.sendBroadcast(sync_complete);
                            return null;
                        }
                    });
                }
                catch (Exception ex){
                    ex.printStackTrace();
                    Toast.makeText(context, "Enter valid Target", Toast.LENGTH_LONG).show();
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View v) {
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
            }
        });
        // The main frame is dimmed before the popup is posted. The cancel button and the dismiss
        // listener restore it to 0.
        new AppScope(context).main().mainframe.getForeground().setAlpha(220);
        new AppScope(context).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(new AppScope(context).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });

    }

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
                        calendar.add(Calendar.DAY_OF_MONTH, 90);
                    else if (selectedRenewal.equalsIgnoreCase("yearly"))
                        calendar.add(Calendar.DAY_OF_MONTH, 365);

                    Date next_activity_date = calendar.getTime();
                    SimpleDateFormat dateFormat = new SimpleDateFormat();
                    dateFormat.applyPattern(OEDate.androidDayFormat);
                    // The date is formatted in the device's zone, the same zone the start date
                    // was parsed in.
                    dateFormat.setTimeZone(TimeZone.getDefault());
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
                    if (requestCode == Crop.REQUEST_PICK) {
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
                    } else if (requestCode == UCrop.REQUEST_CROP) {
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
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER, 0, 0);
            }
        });
    }

    /**
     * This builds and shows the asset popup for one or more partners. newAsset true raises a new
     * request. False tags an asset that is already deployed, which requires an install date and
     * may require a barcode. The beat ids and visitID are passed through to the beat activity
     * created for each saved record.
     */
    public static void showRequestAssetPopup(final Context mContext, final boolean newAsset, final List<OEDataRow> requestRetailerList, final int beatplanid, final int beatScheduleid, final boolean unscheduledvisit, final int visitID) throws Exception {

        final Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
        final Typeface tfRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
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
                    if (requestCode == Crop.REQUEST_PICK) {
                        Uri selectedImageUri = data.getData();
                        CameraHelper.beginCrop(mContext, selectedImageUri, 2);
                    } else if (requestCode == 1) {
                        File f = FileHelper.getLocalFile(mContext, "temp.jpg");
                        if (f.exists()) {
                            CameraHelper.beginCrop(mContext, Uri.fromFile(f), 2);
                        } else {
                            Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                        }
                    } else if (requestCode == UCrop.REQUEST_CROP) {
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
        String competitorQuery = "id in (select competitor_id from competitor_product)";
        List<OEDataRow> competitorRows = competitorDB.selectRaw(competitorQuery);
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
        edt_comments.setTypeface(tfRegular);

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
                    final boolean[] barcodeCheckPending = {false};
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
                                        if (((SpinnerObject) spnVariant.getSelectedItem()).getValue().equalsIgnoreCase("Select Type")) {
                                            error = "Kindly Select Type to Request asset";
                                        } else {
                                            // variant ids start at 1, the values array at 0
                                            jsonObject.put("attribute", asset.getJSON("config_json").getJSONArray("variants").getJSONObject(0).getJSONArray("values").get((Integer) ((SpinnerObject) spnVariant.getSelectedItem()).getId() - 1));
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
                                        // The periods are 30 days for monthly, 90 days for
                                        // quaterly and 365 days for yearly. Any other value leaves
                                        // the date unchanged, so the next activity falls on the
                                        // start date.
                                        if (renewal_.equalsIgnoreCase("monthly")) {
                                            c.add(Calendar.DATE, 30);
                                        } else if (renewal_.equalsIgnoreCase("quaterly")) {
                                            c.add(Calendar.DATE, 30 * 3);
                                        } else if (renewal_.equalsIgnoreCase("yearly")) {
                                            c.add(Calendar.DATE, 365);
                                        }
                                        Date newDate = c.getTime();
                                        final SimpleDateFormat sdf = new SimpleDateFormat();
                                        sdf.applyPattern(OEDate.androidDayFormat);
                                        // This date is formatted in the device's default zone,
                                        // like start_date above.
                                        sdf.setTimeZone(TimeZone.getDefault());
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
                                    barcodeCheckPending[0] = true;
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
                                                try {
                                                    AssetService.performPartnerAssetSync(mContext, partner_ids);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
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
                            // quantity fails in Integer.parseInt and ends up here. The popup then
                            // stays open and the remaining partners are skipped.
                            ex.printStackTrace();
                            Toast.makeText(mContext, "Enter valid values", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    // While a background barcode check is pending, its completion closes the
                    // popup and broadcasts instead.
                    if (barcodeCheckPending[0]) {
                        return;
                    }
                    // This runs for every partner loop that did not return early.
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
                popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);
            }
        });
    }

    /**
     * Returns the distinct active competitor brands as spinner items. Ids are row positions from
     * 0, not database ids. A competitor_id of zero or less means every competitor. An empty result
     * gives an empty list.
     */
    private static List<SpinnerObject> getCompetitorProductBrand(Context ctx, int competitor_id) throws Exception {
        List<SpinnerObject>
                brandArray = new ArrayList<>();

        Cursor cursor;
        // Rows where brand is SQL null and rows holding the literal text 'null' are both left out.
        String query = "select distinct(brand) from competitor_product where brand is not null and brand !='null' and active = 'true' ";
        if (competitor_id > 0)
            query += "  and  competitor_id = " + competitor_id;
        cursor = new CompetitorProductDB(ctx).RawQuery(query);

        if (cursor.moveToFirst()) {
            int i = 0;
            do {

                brandArray.add(new SpinnerObject(i, cursor.getString(0)));
                i++;
            }
            while (cursor.moveToNext());

        }
        cursor.close();

        return brandArray;
    }

    /**
     * Same shape as the brand lookup, but for family. This query has no null filter, so a null
     * family can come back as one entry.
     */
    private static List<SpinnerObject> getCompetitorProductFamily(Context ctx, int competitor_id) throws Exception {
        List<SpinnerObject>
                brandArray = new ArrayList<>();

        Cursor cursor;
        String query = "select distinct(family) from competitor_product where active = 'true' ";
        if (competitor_id > 0)
            query += "  and  competitor_id = " + competitor_id;

        cursor = new CompetitorProductDB(ctx).RawQuery(query);
        if (cursor.moveToFirst()) {
            int i = 0;
            do {

                brandArray.add(new SpinnerObject(i, cursor.getString(0)));
                i++;
            }
            while (cursor.moveToNext());

        }
        cursor.close();

        return brandArray;
    }

    /**
     * Category names come through a left join. A competitor product whose categ_id matches no
     * category row gives a null name entry.
     */
    private static List<SpinnerObject> getCompetitorProductCategory(Context ctx, int competitor_id) throws Exception {
        List<SpinnerObject>
                brandArray = new ArrayList<>();

        Cursor cursor;
        String query = "select distinct(pc.name) from competitor_product cp  left join product_category pc on cp.categ_id = pc.id where active = 'true' ";
        if (competitor_id > 0)
            query += "  and  competitor_id = " + competitor_id;

        cursor = new CompetitorProductDB(ctx).RawQuery(query);
        if (cursor.moveToFirst()) {
            int i = 0;
            do {

                brandArray.add(new SpinnerObject(i, cursor.getString(0)));
                i++;
            }
            while (cursor.moveToNext());

        }
        cursor.close();

        return brandArray;
    }

    /**
     * Resets the form for the selected asset, then shows the sections its config_json asks for.
     * With isAssetRequest true, request_tagging_type drives the tagging spinners; otherwise
     * deploy_tagging_type does. Throws if the config JSON is not in the expected shape.
     */
    private static void setSpinner(boolean isAssetRequest, final Context ctx, Spinner spnBrand, Spinner spnAsset, LinearLayout lytBrand, LinearLayout lyt_line_vertical, TextView txv_brand, ModifiedSearchableSpinner spnCategory, ModifiedSearchableSpinner spnTemplate, ModifiedSearchableSpinner spnVertical, ModifiedSearchableSpinner spnProduct, LinearLayout lytVertical, LinearLayout lytCategory, LinearLayout lytProduct, LinearLayout lytTemplate, LinearLayout lytTagging, TextView txvAttribute, LinearLayout lytSerialno, LinearLayout lytCustomAttribute, ModifiedSearchableSpinner spnVariant, TextView txvTemplate, TextView txvProduct, TextView txvCategory, TextView txvVertical, LinearLayout lytVariant, TextView txv_quantity, TextView edt_quantity, LinearLayout line_asset_renewal_period, Spinner spn_asset_renewal_period, LinearLayout line_asset_tenure_start, LinearLayout line_asset_tenure_end, LinearLayout line_asset_renewal_start_date) throws Exception {
        // The asset spinner's selected item id is the sale asset id. A selection must exist before
        // this is called.
        OEDataRow assetRow = new SaleAssetDB(ctx).select(((int) ((SpinnerObject) spnAsset.getSelectedItem()).getId()));
        // Hide every tagging section first, so only the types listed in the config become visible
        // below.
        lytVertical.setVisibility(View.GONE);
        lytCategory.setVisibility(View.GONE);
        lytProduct.setVisibility(View.GONE);
        lytTemplate.setVisibility(View.GONE);
        lytBrand.setVisibility(View.GONE);
        lytTagging.setVisibility(View.GONE);

        if (ModulesConfig.IsInstalled("feature_disable_manual_entry_asset_name", ctx)) {
            lyt_line_vertical.setVisibility(View.GONE);
        } else
            lyt_line_vertical.setVisibility(View.VISIBLE);

        txvAttribute.setText("Attribute");
        if (assetRow.hasField("allow_serial_no") && assetRow.getBoolean("allow_serial_no")) {
            lytSerialno.setVisibility(View.VISIBLE);
        } else {
            lytSerialno.setVisibility(View.GONE);
        }
        // Only the first entry of "variants" is used for the label and the choices. An empty
        // variants array makes getJSONObject(0) throw, and the exception leaves this method.
        if (assetRow.hasField("config_json") && assetRow.getJSON("config_json").has("variants")) {

            JSONArray varJs = assetRow.getJSON("config_json").getJSONArray("variants");
            txvAttribute.setText(assetRow.getJSON("config_json").getJSONArray("variants").getJSONObject(0).getString("label"));
            JSONArray varsJs = varJs.getJSONObject(0).getJSONArray("values");
            List<String> sArray = new ArrayList<>();
            // Position 0 is a prompt, so position i (i >= 1) maps to values[i - 1].
            sArray.add("Select Type");
            for (int i = 0; i < varsJs.length(); i++) {

                // Each values object becomes one entry of " key:value" pairs in key order. For
                // example, {"size":"L","color":"red"} gives " size:L color:red", with a leading
                // space.
                Iterator<String> arrValues = varsJs.getJSONObject(i).keys();
                StringBuilder builder = new StringBuilder();
                while (arrValues.hasNext()) {
                    String key = arrValues.next();
                    String Value = varsJs.getJSONObject(i).getString(key);
                    builder.append(" " + key + ":" + Value);
                }
                sArray.add(String.valueOf(builder));
            }
            // Ids equal list positions, counting from the prompt at 0.
            final List<SpinnerObject> variantsObj = new ArrayList<>();
            int varCount = 0;
            for (int j = 0; j < sArray.size(); j++) {
                SpinnerObject var = new SpinnerObject(varCount, sArray.get(j));
                variantsObj.add(var);
                varCount = varCount + 1;
            }

            boolean disable_custom = false;
            if (assetRow.getJSON("config_json").has("disable_custom")) {
                if (assetRow.getJSON("config_json").getBoolean("disable_custom")) {
                    disable_custom = true;
                }
            }
            if (assetRow.hasField("config_json")) {
                if (assetRow.getJSON("config_json").has("attributes") && !disable_custom) {
                    // The Custom entry's id is sArray.size(), which is also its position. For
                    // example, two values give ids 0 to 2, and Custom gets 3.
                    SpinnerObject so = new SpinnerObject(sArray.size(), "Custom");
                    variantsObj.add(so);
                }
            }

            ArrayAdapter<SpinnerObject> variantsSpinner = new ArrayAdapter<>(ctx, R.layout.spinner_item_newui, variantsObj);
            spnVariant.setAdapter(variantsSpinner);
            spnVariant.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {


                    // Custom is recognised by its display text. Built variant entries start with a
                    // space, so they never equal it.
                    if (variantsObj.get(pos).getValue().equalsIgnoreCase("Custom")) {
                        if (assetRow.hasField("config_json") && assetRow.getJSON("config_json").has("attributes")) {
                            try {
                                JSONArray jsonArray = assetRow.getJSON("config_json").getJSONArray("attributes");
                                // Each attribute entry is used as a label, with an empty value
                                // until the user types.
                                attributeRows = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    OEDataRow oeDataRow = new OEDataRow();
                                    oeDataRow.put("label", jsonArray.get(i));
                                    oeDataRow.put("value", "");
                                    attributeRows.add(oeDataRow);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            attributeRows = new ArrayList<>();
                        }
                    } else {
                        // Choosing the prompt or a fixed variant clears any custom attributes, so
                        // none are carried over.
                        attributeRows = new ArrayList<>();
                    }

                    // Old attribute rows are removed before re-inflating, so that switching
                    // selections does not stack duplicate fields.
                    lytCustomAttribute.removeAllViews();

                    for (int i = 0; i < attributeRows.size(); i++) {
                        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View headerView = inflater.inflate(R.layout.asset_attribute_listitem, null);
                        TextView attType = (TextView) headerView.findViewById(R.id.txvLabel);
                        EditText attValue = (EditText) headerView.findViewById(R.id.value);
                        // An empty label keeps the layout's default label text.
                        if (attributeRows.size() > 0 && attributeRows.get(i).hasField("label") && !attributeRows.get(i).getString("label").equalsIgnoreCase("")) {
                            attType.setText(attributeRows.get(i).getString("label"));
                        }
                        // Each watcher writes only to the row at the position captured here, so
                        // the field order must match attributeRows.
                        int finalI1 = i;
                        attValue.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                            }

                            @Override
                            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                // The whole current text replaces the stored value on every
                                // change.
                                attributeRows.get(finalI1).put("value", attValue.getText().toString());
                            }

                            @Override
                            public void afterTextChanged(Editable editable) {

                            }
                        });
                        lytCustomAttribute.addView(headerView);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            lytVariant.setVisibility(View.VISIBLE);
            // A variant-based asset always shows the tagging area, even if no tagging type is
            // configured.
            lytTagging.setVisibility(View.VISIBLE);
        } else {
            lytVariant.setVisibility(View.GONE);
        }


        if (isAssetRequest) {
            if (assetRow.hasField("config_json") && assetRow.getJSON("config_json").has("request_tagging_type")) {
                lytTagging.setVisibility(View.VISIBLE);
                JSONArray jsonArray = assetRow.getJSON("config_json").getJSONArray("request_tagging_type");
                // Entries with an unknown type are ignored. If a type appears twice, the later
                // entry's label and adapter replace the earlier ones.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject type = jsonArray.getJSONObject(i);
                    String label = type.getString("label");
                    String tag_type = type.getString("type");
                    if (tag_type.equalsIgnoreCase("brand")) {
                        List<OEDataRow> ssoIDArray = new ProductBrandDB(ctx).select();
                        txv_brand.setText(label);
                        // The section stays hidden when its master table has no rows, even though
                        // the config lists it.
                        if (ssoIDArray.size() > 0) {
                            List<SpinnerObject>
                                    so = new ArrayList<>();
                            for (OEDataRow row : ssoIDArray) {
                                so.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
                            }
                            ArrayAdapter<SpinnerObject>
                                    sadsa = new ArrayAdapter<>(ctx, R.layout.spinner_item_newui, so);
                            spnBrand.setAdapter(sadsa);

                            lytBrand.setVisibility(View.VISIBLE);
                        } else
                            lytBrand.setVisibility(View.GONE);

                    } else if (tag_type.equalsIgnoreCase("template")) {
                        List<OEDataRow> ssoIDArray = new ProductTemplateDB(ctx).select();
                        txvTemplate.setText(label);
                        if (ssoIDArray.size() > 0) {
                            List<SpinnerObject>
                                    so = new ArrayList<>();
                            for (OEDataRow row : ssoIDArray) {
                                so.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
                            }
                            ArrayAdapter<SpinnerObject>
                                    sadsa = new ArrayAdapter<>(ctx, R.layout.spinner_item_newui, so);
                            spnTemplate.setAdapter(sadsa);

                            lytTemplate.setVisibility(View.VISIBLE);
                        } else
                            lytTemplate.setVisibility(View.GONE);

                    } else if (tag_type.equalsIgnoreCase("product")) {
                        List<OEDataRow> ssoIDArray = new ProductsDB(ctx).select();
                        txvProduct.setText(label);
                        if (ssoIDArray.size() > 0) {
                            List<SpinnerObject>
                                    so = new ArrayList<>();
                            for (OEDataRow row : ssoIDArray) {
                                so.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
                            }
                            ArrayAdapter<SpinnerObject>
                                    sadsa = new ArrayAdapter<>(ctx, R.layout.spinner_item_newui, so);
                            spnProduct.setAdapter(sadsa);

                            lytProduct.setVisibility(View.VISIBLE);
                        } else
                            lytProduct.setVisibility(View.GONE);

                    } else if (tag_type.equalsIgnoreCase("category")) {
                        List<OEDataRow> ssoIDArray = new ProductCatagoryDB(ctx).select();
                        txvCategory.setText(label);
                        if (ssoIDArray.size() > 0) {
                            List<SpinnerObject>
                                    so = new ArrayList<>();
                            for (OEDataRow row : ssoIDArray) {
                                so.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
                            }
                            ArrayAdapter<SpinnerObject>
                                    sadsa = new ArrayAdapter<>(ctx, R.layout.spinner_item_newui, so);
                            spnCategory.setAdapter(sadsa);

                            lytCategory.setVisibility(View.VISIBLE);
                        } else
                            lytCategory.setVisibility(View.GONE);

                    } else if (tag_type.equalsIgnoreCase("vertical")) {
                        List<OEDataRow> ssoIDArray = new BeatPlanTypeDB(ctx).select();
                        txvVertical.setText(label);
                        if (ssoIDArray.size() > 0) {
                            List<SpinnerObject>
                                    so = new ArrayList<>();
                            for (OEDataRow row : ssoIDArray) {
                                so.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
                            }
                            ArrayAdapter<SpinnerObject>
                                    sadsa = new ArrayAdapter<>(ctx, R.layout.spinner_item_newui, so);
                            spnVertical.setAdapter(sadsa);

                            lytVertical.setVisibility(View.VISIBLE);
                        } else
                            lytVertical.setVisibility(View.GONE);

                    }


                }
            } else {
                // No request tagging config leaves all tagging sections hidden. lytTagging keeps
                // whatever the variant block set.
                lytVertical.setVisibility(View.GONE);
                lytCategory.setVisibility(View.GONE);
                lytProduct.setVisibility(View.GONE);
                lytTemplate.setVisibility(View.GONE);
                lytBrand.setVisibility(View.GONE);
            }
        } else {
            if (assetRow.hasField("config_json") && assetRow.getJSON("config_json").has("deploy_tagging_type")) {
                lytTagging.setVisibility(View.VISIBLE);
                // In deploy mode this row is hidden whenever tagging types exist, overriding the
                // feature flag check above.
                lyt_line_vertical.setVisibility(View.GONE);
                JSONArray jsonArray = assetRow.getJSON("config_json").getJSONArray("deploy_tagging_type");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject type = jsonArray.getJSONObject(i);
                    String label = type.getString("label");
                    String tag_type = type.getString("type");
                    if (tag_type.equalsIgnoreCase("brand")) {
                        List<OEDataRow> ssoIDArray = new ProductBrandDB(ctx).select();
                        txv_brand.setText(label);
                        if (ssoIDArray.size() > 0) {
                            List<SpinnerObject>
                                    so = new ArrayList<>();
                            for (OEDataRow row : ssoIDArray) {
                                so.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
                            }
                            ArrayAdapter<SpinnerObject>
                                    sadsa = new ArrayAdapter<>(ctx, R.layout.spinner_item_newui, so);
                            spnBrand.setAdapter(sadsa);

                            lytBrand.setVisibility(View.VISIBLE);
                        } else
                            lytBrand.setVisibility(View.GONE);

                    } else if (tag_type.equalsIgnoreCase("template")) {
                        List<OEDataRow> ssoIDArray = new ProductTemplateDB(ctx).select();
                        txvTemplate.setText(label);
                        if (ssoIDArray.size() > 0) {
                            List<SpinnerObject>
                                    so = new ArrayList<>();
                            for (OEDataRow row : ssoIDArray) {
                                so.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
                            }
                            ArrayAdapter<SpinnerObject>
                                    sadsa = new ArrayAdapter<>(ctx, R.layout.spinner_item_newui, so);
                            spnTemplate.setAdapter(sadsa);

                            lytTemplate.setVisibility(View.VISIBLE);
                        } else
                            lytTemplate.setVisibility(View.GONE);

                    } else if (tag_type.equalsIgnoreCase("product")) {
                        List<OEDataRow> ssoIDArray = new ProductsDB(ctx).select();
                        txvProduct.setText(label);
                        if (ssoIDArray.size() > 0) {
                            List<SpinnerObject>
                                    so = new ArrayList<>();
                            for (OEDataRow row : ssoIDArray) {
                                so.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
                            }
                            ArrayAdapter<SpinnerObject>
                                    sadsa = new ArrayAdapter<>(ctx, R.layout.spinner_item_newui, so);
                            spnProduct.setAdapter(sadsa);

                            lytProduct.setVisibility(View.VISIBLE);
                        } else
                            lytProduct.setVisibility(View.GONE);

                    } else if (tag_type.equalsIgnoreCase("category")) {
                        List<OEDataRow> ssoIDArray = new ProductCatagoryDB(ctx).select();
                        txvCategory.setText(label);
                        if (ssoIDArray.size() > 0) {
                            List<SpinnerObject>
                                    so = new ArrayList<>();
                            for (OEDataRow row : ssoIDArray) {
                                so.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
                            }
                            ArrayAdapter<SpinnerObject>
                                    sadsa = new ArrayAdapter<>(ctx, R.layout.spinner_item_newui, so);
                            spnCategory.setAdapter(sadsa);

                            lytCategory.setVisibility(View.VISIBLE);
                        } else
                            lytCategory.setVisibility(View.GONE);

                    } else if (tag_type.equalsIgnoreCase("vertical")) {
                        List<OEDataRow> ssoIDArray = new BeatPlanTypeDB(ctx).select();
                        txvVertical.setText(label);
                        if (ssoIDArray.size() > 0) {
                            List<SpinnerObject>
                                    so = new ArrayList<>();
                            for (OEDataRow row : ssoIDArray) {
                                so.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
                            }
                            ArrayAdapter<SpinnerObject>
                                    sadsa = new ArrayAdapter<>(ctx, R.layout.spinner_item_newui, so);
                            spnVertical.setAdapter(sadsa);

                            lytVertical.setVisibility(View.VISIBLE);
                        } else
                            lytVertical.setVisibility(View.GONE);

                    }


                }
            } else {
                lytVertical.setVisibility(View.GONE);
                lytCategory.setVisibility(View.GONE);
                lytProduct.setVisibility(View.GONE);
                lytTemplate.setVisibility(View.GONE);
                lytBrand.setVisibility(View.GONE);
            }
        }
        // Unlike allow_serial_no, allow_qty and allow_renewal are read without a hasField check.
        if (assetRow.getBoolean("allow_qty")) {
            txv_quantity.setVisibility(View.VISIBLE);
            edt_quantity.setVisibility(View.VISIBLE);
        } else {
            txv_quantity.setVisibility(View.GONE);
            edt_quantity.setVisibility(View.GONE);
        }

        line_asset_renewal_period.setVisibility(View.GONE);
        if (assetRow.getBoolean("allow_renewal")) {
            // Spinner ids are string codes and the labels are display text. Stored selections
            // match on the id string exactly as written.
            List<SpinnerObject> so = new ArrayList<>();
            so.add(new SpinnerObject("monthly", "Monthly"));
            so.add(new SpinnerObject("quaterly", "Quaterly"));
            so.add(new SpinnerObject("yearly", "Yearly"));
            ArrayAdapter<SpinnerObject>
                    sadsa = new ArrayAdapter<>(ctx, R.layout.spinner_item_newui, so);
            spn_asset_renewal_period.setAdapter(sadsa);
            line_asset_tenure_start.setVisibility(View.VISIBLE);
            line_asset_tenure_end.setVisibility(View.VISIBLE);
            line_asset_renewal_start_date.setVisibility(View.VISIBLE);
            line_asset_renewal_period.setVisibility(View.VISIBLE);
            spn_asset_renewal_period.setVisibility(View.VISIBLE);

        } else {
            line_asset_tenure_start.setVisibility(View.GONE);
            line_asset_tenure_end.setVisibility(View.GONE);
            line_asset_renewal_start_date.setVisibility(View.GONE);
            line_asset_renewal_period.setVisibility(View.GONE);
            spn_asset_renewal_period.setVisibility(View.GONE);
        }
    }

    /**
     * Tags the partner row with its type and fills the shared bundle before opening the asset
     * popup. Beat ids are added only when positive. Any exception is logged and not rethrown.
     */
    public void addAsset(boolean called_from_retailer_action, boolean new_asset) {
        try {


            // This changes partnerRow itself, not a copy, so the type stays on the field
            // afterwards.
            partnerRow.put("type", partner_type);
            bundle.putString("retailer_mid", partner_mid);
            if (beatplanid > 0)
                bundle.putInt("beat_plan_id", beatplanid);
            if (beatscheduleid > 0)
                bundle.putInt("beat_schedule_id", beatscheduleid);
            // Exactly one of the two origin flags is set on each call, as the string "true".
            if (called_from_retailer_action) {
                bundle.putString("called_from_retailer_action", "true");
            } else
                bundle.putString("called_from_partner_asset_list", "true");
            List<OEDataRow> data = new ArrayList<>();
            data.add(partnerRow);
            showRequestAssetPopup(mContext, new_asset, data, beatplanid, beatscheduleid, unscheduled_visit, visitID);

        } catch (Exception e) {
            e.printStackTrace();
            aLog.error(e);

        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_base_tab_fragment_search, menu);
        MenuItem item = menu.findItem(R.id.menu_base_tab_fragment_search);
        View view = item.getActionView();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The offscreen search matches on these two fields only.
                final List<String> indexes = Arrays.asList("name", "code");
                String hint = "Search by name or code";
                showOffscreenSearchLayout(hint, indexes);
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            // The default is "Retailer", and any other type not matched below gets the generic
            // feature flags and the retailer actions screen on back press.
            partner_type = "Retailer";
            bundle = getArguments();
            if (bundle != null){

                if (bundle.containsKey("retailer_mid")){
                    partner_mid = bundle.getString("retailer_mid") ;
                }
                if (bundle.containsKey("beatplanid")) {
                    beatplanid = bundle.getInt("beatplanid");
                }
                if (bundle.containsKey("beatscheduleid")) {
                    beatscheduleid = bundle.getInt("beatscheduleid");
                }
                if (bundle.containsKey("allowActivity")) {
                    allowActivity = bundle.getBoolean("allowActivity");
                }

                if (bundle.containsKey("unscheduled_visit")) {
                    unscheduled_visit = bundle.getBoolean("unscheduled_visit");
                }

                if (bundle.containsKey("visit_id")){
                    visitID  = bundle.getInt("visit_id");
                }
                if (bundle.containsKey("unscheduled_visit")){
                    unscheduled_visit  = bundle.getBoolean("unscheduled_visit");
                }
                // Only the key's presence matters, and its value is never read.
                if (bundle.containsKey("new_clicked")){
                    newAssetRedirection = true;
                }
                if (bundle.containsKey("partner_type")){
                    partner_type = bundle.getString("partner_type");
                }
            }

	        // These two are set before super.onCreateView, which creates mView.
	        ShowAlldataInSeperateTab(false);
	        EnableAsyncPageLoad(false);
            mView = super.onCreateView(inflater, container, savedInstanceState);
	        setHasOptionsMenu(true);
            CardView summaryCard = (CardView) mView.findViewById(R.id.summary_card);
            summaryCard.setVisibility(View.VISIBLE);
            final LinearLayout add_assets_layout = (LinearLayout) mView.findViewById(R.id.add_asset_lyt);
            final LinearLayout tag_assets_layout = (LinearLayout) mView.findViewById(R.id.tag_asset_lyt);

            // This decides the card's final visibility and overrides the VISIBLE set just above.
            if (allowActivity){
                summaryCard.setVisibility(View.VISIBLE);
            }
            else {
                summaryCard.setVisibility(View.GONE);
            }

            // Each partner type reads its own pair of "disable" flags. An installed flag hides the
            // matching layout, and the absence of the flag shows it.
            if (partner_type.equalsIgnoreCase("Project")){
                if (ModulesConfig.IsInstalled("feature_project_disable_asset_tag_existing" , mContext)){
                    tag_assets_layout.setVisibility(View.GONE);
                }
                else{
                    tag_assets_layout.setVisibility(View.VISIBLE);
                }

                if (ModulesConfig.IsInstalled("feature_project_disable_asset_new_request" , mContext)){
                    add_assets_layout.setVisibility(View.GONE);
                }
                else{
                    add_assets_layout.setVisibility(View.VISIBLE);
                }
            }
            else if (partner_type.equalsIgnoreCase("Supplier")){
                if (ModulesConfig.IsInstalled("feature_distributor_disable_asset_tag_existing" , mContext)){
                    tag_assets_layout.setVisibility(View.GONE);
                }
                else{
                    tag_assets_layout.setVisibility(View.VISIBLE);
                }

                if (ModulesConfig.IsInstalled("feature_distributor_disable_asset_new_request" , mContext)){
                    add_assets_layout.setVisibility(View.GONE);
                }
                else{
                    add_assets_layout.setVisibility(View.VISIBLE);
                }
            }
            else{
                if (ModulesConfig.IsInstalled("feature_disable_asset_tag_existing" , mContext)){
                    tag_assets_layout.setVisibility(View.GONE);
                }
                else{
                    tag_assets_layout.setVisibility(View.VISIBLE);
                }

                if (ModulesConfig.IsInstalled("feature_disable_asset_new_request" , mContext)){
                    add_assets_layout.setVisibility(View.GONE);
                }
                else{
                    add_assets_layout.setVisibility(View.VISIBLE);
                }
            }


            add_assets_layout.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                        addAsset(false , true);
                }
            });

            tag_assets_layout.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    addAsset(false ,false);
                }
            });

            // The list view is looked up only if the base has not already set it.
            if (mSearcListView == null)
                mSearcListView = (ListView) mView.findViewById(R.id.search_Listview);

            mSearcListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    try {
                        // position is used as an index into mFilteredDataList, so the list's
                        // adapter must show that list in the same order.
                        onListViewItemClicked(mFilteredDataList.get(position));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            });

	        // handle back button
	        scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
		        @Override
		        public void handleOnBackPressed() {
			        // The first back press while the search layout is shown only closes it, and
			        // the page stays open.
			        if (IsSearchVisible() != View.GONE) {
				        hideOffScreenSearchLayout();
			        } else {
                        // The callback is cleared before the whole back stack is popped. The
                        // partner's action screen then starts again with the same bundle, so it
                        // gets back the arguments this page received.
                        scope.main().setOnBackPressed(null, null);
                        scope.main().getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				        if(partner_type.equalsIgnoreCase("Project")) {
                            scope.main().startChildFragment(new ProjectDetails(), bundle, false);
                        }
                        else if(partner_type.equalsIgnoreCase("Supplier")) {
                            scope.main().startChildFragment(new ConfigurableDistributorActionDialog(), bundle, false);
                        }
                        else{
                            scope.main().startChildFragment(new ConfigurableRetailerActionsFragment() , bundle , false);
                        }
			        }

		        }
	        }, requireActivity());
            SetAditionalMenuButton();
        } catch (Exception e) {
            e.printStackTrace();

            // mView is still returned after this alert and may be null if the failure came before
            // super.onCreateView set it.
            BaseFragment.ShowAlertDialog(getActivity(), "Oops!", "Something went wrong . . .contact support team !");
        }
        return mView;
    }

    @Override
    public void RefreshPage() throws Exception {
        // The whole tab data is reloaded, and this is also the completion step after a sync.
        LoadDataAndSetupTabs();
    }

    public void SetAditionalMenuButton(){

        initMenuFragment();

        AddMenuButton("Search", R.drawable.ic_search_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // The search covers only the "name" and "code" fields.
                    showOffscreenSearchLayout("Search by name or code", Arrays.asList("name","code"));
                    closeMenuFragment(); // will close the menu dialog
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {

                    // The sync runs as an async task, and RefreshPage runs as the second callable
                    // after it. The menu is closed right away and does not wait for the sync to
                    // finish.
                    BaseFragment.PerformAsyncTask(getActivity(), "Syncing Assets", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            AssetService.performAssetSync(getActivity(),false);
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            RefreshPage();
                            return null;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    BaseFragment.aLog.error(e);
                }

                closeMenuFragment(); // will close the menu dialog
            }
        });

    }

    /**
     * @see BaseTabLayoutFragment#AsyncPageLoadCompleteCallback()
     * As soon as async page load is completed, selects the last tab when opened for a new asset.
     */
    @Override
    protected void AsyncPageLoadCompleteCallback() {
        super.AsyncPageLoadCompleteCallback();
        if (newAssetRedirection){
            // The tab count minus one is the last tab. With four tabs, getTabAt(3) is selected.
            tabLayout.selectTab(tabLayout.getTabAt(tabLayout.getTabCount()-1));
        }
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new PartnerAssetDB(context);
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return new ArrayList<DrawerItem>();
    }

    private List<OEDataRow> selectpartnerAssets() {
        List<OEDataRow> data = new ArrayList<>();
        try {

            // Each partner asset is built as one row from this query, and the later activity and
            // service passes append more rows after it. Any exception in any pass is caught below,
            // so the result keeps whatever rows were gathered up to that point.
            String query = "select pa.*, sa.allow_serial_no, sa.allow_verification, sa.id as asset_id, sa.name as asset_name, sa.type as type,sa.code as asset_code, sa.active as asset_active, sa.rental_value as rental_value, sa.next_activity_days as next_activity_days  from partner_asset pa LEFT OUTER JOIN sale_asset sa on sa.id= pa.asset_id   WHERE  pa.active = 'true' and pa.partner_id= "+partner_id+" order by create_date desc";

            Cursor cursor = new PartnerAssetDB(getActivity()).RawQuery(query);

            List<OEColumn> mCol = new PartnerAssetDB(getActivity()).getModelColumns();
            mCol.addAll(new PartnerAssetDB(getActivity()).getDefaultCols());
            mCol.add(new OEColumn("asset_id", "Asset Id",BaseFields.integer()));
            mCol.add(new OEColumn("asset_name", "Asset Name",BaseFields.varchar(50)));
            mCol.add(new OEColumn("type", "Asset Type",BaseFields.varchar(50)));
            mCol.add(new OEColumn("asset_code", "Asset Code",BaseFields.varchar(50)));
            mCol.add(new OEColumn("asset_active", "Asset Active", BaseFields.bool()));
            mCol.add(new OEColumn("allow_serial_no", "allow_serial_no", BaseFields.bool()));
            mCol.add(new OEColumn("allow_verification", "allow_verification", BaseFields.bool()));
            mCol.add(new OEColumn("rental_value", "Rental Value", BaseFields.varchar(50)));
            mCol.add(new OEColumn("next_activity_days", "next_activity_days", BaseFields.integer()));


            try {
            if (cursor.moveToFirst()) {
                do {
                    OEDataRow mRow = new OEDataRow();
                    for (OEColumn col : mCol) {
                        mRow.put(col.getName(), db(getActivity()).createRowData(col, cursor));
                    }

                    // A competitor flag takes precedence, so the renewal relabelling below is
                    // skipped for competitor rows.
                    if (mRow.hasField("is_competitor") && mRow.getBoolean("is_competitor")){
                        mRow.put("status", "competitor");
                    }
                    else{
                        if (mRow.hasField("end_date")) {
                            String date_today = OEDate.getDay();
                            // diff_days runs from today to end_date and is negative once end_date
                            // has passed. Example: with end_date ten days ahead, 10 < 15 relabels
                            // a deployed row as "upcoming renewal"; five days ago gives -5 and
                            // "pending renewal".
                            int diff_days = OEDate.getCountOfDays(date_today, mRow.getString("end_date"));

                            if (mRow.getString("status").equalsIgnoreCase("deployed") && diff_days < 0) {
                                mRow.put("status", "pending renewal");
                            } else if (mRow.getString("status").equalsIgnoreCase("deployed") && diff_days < 15) {
                                mRow.put("status", "upcoming renewal");
                            }
                        }
                    }

                    // This runs after the renewal check, so only rows still "deployed" become
                    // "Unverified"; a row already relabelled for renewal keeps that status.
                    if (mRow.hasField("allow_verification") && mRow.getBoolean("allow_verification") && mRow.hasField("status") && mRow.getString("status").equalsIgnoreCase("deployed")){
                        mRow.put("status", "Unverified");
                    }

                    target = target+ mRow.getInt("target");
                    rental = rental+ mRow.getInt("rental");


                    AssetActivityDB activityDB = new AssetActivityDB(getActivity());
                    // The activities are ordered newest first, so index 0 supplies the latest
                    // activity for this asset.
                    List<OEDataRow> activities = activityDB.selectRaw("partner_asset_id = "+mRow.getInt("id") ," ORDER BY activity_date desc");
                    if (activities.size() >0){
                        mRow.put("activity_id" , activities.get(0).getInt("id"));
                        mRow.put("activity_local_path" , activities.get(0).getString("local_path"));
                        mRow.put("activity_store_fname" , activities.get(0).getString("store_fname"));
                        mRow.put("activity_comments" , activities.get(0).getString("comments"));
                        mRow.put("activity_date" , activities.get(0).getString("activity_date"));
                        AssetMasterDB masterDB = new AssetMasterDB(getActivity());
                        // condition_id holds the condition's name, not its id, which matches the
                        // am.name alias used in the activity query below.
                        mRow.put("condition_id",  masterDB.select(activities.get(0).getM2ORecord("condition_id").getID()).getString("name"));
                    }

                    data.add(mRow);
                } while (cursor.moveToNext());
            }
            } finally {
                cursor.close();
            }

            // The WHERE clause on pa columns drops any activity with no matching active partner
            // asset, so these LEFT joins keep only activities of this partner's active assets.
            String query_activity = "select aa.id as activity_id, aa.local_path as activity_local_path, aa.store_fname as activity_store_fname, aa.comments as activity_comments, aa.activity_date, am.name as condition_id ,pa.*, sa.id as asset_id, sa.name as asset_name, sa.type as type,sa.code as asset_code, sa.active as asset_active, sa.rental_value as rental_value, sa.next_activity_days as next_activity_days, sa.allow_serial_no, sa.allow_verification  from asset_activity aa  LEFT OUTER JOIN  partner_asset pa on pa.id= aa.partner_asset_id   LEFT OUTER JOIN  asset_master am on am.id= aa.condition_id   LEFT OUTER JOIN sale_asset sa on sa.id= pa.asset_id   WHERE  pa.active = 'true' and pa.partner_id= "+partner_id+" ORDER BY aa.activity_date desc";

            Cursor cursor_activity = new PartnerAssetDB(getActivity()).RawQuery(query_activity);


            if (cursor_activity.moveToFirst()) {
                do {
                    OEDataRow mRow = new OEDataRow();
                    // mCol is reused here, so this query must alias its sale_asset columns to the
                    // same names as the first query (asset_id, asset_name, asset_code and the
                    // rest).
                    for (OEColumn col : mCol) {
                        mRow.put(col.getName(), db(getActivity()).createRowData(col, cursor_activity));
                    }

                    mRow.put("status", "Activity");
                    // Columns 0 to 5 are read by position and follow the order of the select list.
                    // Reordering that list would put the wrong values under these keys.
                    mRow.put("activity_id", cursor_activity.getInt(0));
                    mRow.put("activity_local_path", cursor_activity.getString(1));
                    mRow.put("activity_store_fname", cursor_activity.getString(2));
                    mRow.put("activity_comments", cursor_activity.getString(3));
                    mRow.put("activity_date", cursor_activity.getString(4));
                    mRow.put("condition_id", cursor_activity.getString(5));


                    data.add(mRow);
                } while (cursor_activity.moveToNext());
            }
            cursor_activity.close();

	        // Service rows are added only when this feature is installed; otherwise the list has
	        // asset and activity rows only.
	        if (ModulesConfig.IsInstalled("feature_raise_asset_service_request", mContext)) {
		        String query_service = "select sr.id as service_id, sr.comments as service_comments, sr.req_date, st.name as service_type, sr.status as service_status ,pa.*, sa.id as asset_id, sa.name as asset_name, sa.type as type,sa.code as asset_code, sa.active as asset_active, sa.rental_value as rental_value, sa.next_activity_days as next_activity_days, sa.allow_serial_no, sa.allow_verification  from service_requests sr  LEFT OUTER JOIN  partner_asset pa on pa.id= sr.partner_asset_id   LEFT OUTER JOIN  service_types st on st.id= sr.type_id   LEFT OUTER JOIN sale_asset sa on sa.id= pa.asset_id   WHERE  pa.active = 'true' and pa.partner_id= " + partner_id + " ORDER BY sr.req_date desc";

		        Cursor cursor_service = new PartnerAssetDB(getActivity()).RawQuery(query_service);


		        if (cursor_service.moveToFirst()) {
			        do {
				        OEDataRow mRow = new OEDataRow();
				        for (OEColumn col : mCol) {
					        mRow.put(col.getName(), db(getActivity()).createRowData(col, cursor_service));
				        }

				        mRow.put("status", "Service");
				        // Columns 0 to 4 follow the select order of query_service, and the service
				        // comments are stored under "comments", not "service_comments".
				        mRow.put("service_id", cursor_service.getInt(0));
				        mRow.put("comments", cursor_service.getString(1));
				        mRow.put("req_date", cursor_service.getString(2));
				        mRow.put("service_type", cursor_service.getString(3));
				        mRow.put("service_status", cursor_service.getString(4));


				        data.add(mRow);
			        } while (cursor_service.moveToNext());
		        }
		        cursor_service.close();
	        }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Shows the action menu for one asset row over a dimmed screen. Each can* flag decides whether
     * its action row is shown and wired; a hidden row gets no click listener. The flag is kept in
     * a one-element array so the anonymous listeners can change it.
     */
    public static void showActionPopup(final Context context, final OEDataRow row, boolean canPerformActivity, boolean canApproveAsset, boolean canDeployAsset, boolean canRequestDecommission, boolean canApproveDecommission, boolean canMarkDecommission, boolean canRaiseServiceRequest, final int beatplanid, final int beatscheduleid, final boolean unscheduled_visit,final int visitID, boolean canVerifyDeploy) throws Exception {
        // Whether dismissing the popup should also clear the dimmed background
        final boolean[] dismissBackground = {true};
        // A missing row returns before anything is inflated or dimmed, so nothing needs to be
        // undone.
        if (row == null) {
            BaseFragment.ShowAlertDialog(context, "Asset Unavailable", "This Asset is No Longer Available, Please Do Master Data Sync And Try Again");
            return;
        }

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent because the PopupWindow hosts the view.
        final View customView = layoutInflater.inflate(R.layout.asset_action_popup, null);
        final PopupWindow popWindow;

        // Fills the screen width; the height wraps whichever action rows stay visible.
        popWindow = new PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout requestDecommission = (LinearLayout) customView.findViewById(R.id.requestDecommission);
        LinearLayout markDecommission = (LinearLayout) customView.findViewById(R.id.markDecommission);
        LinearLayout approveDecommission = (LinearLayout) customView.findViewById(R.id.approveDecommission);
        LinearLayout approveAssetBtn = (LinearLayout) customView.findViewById(R.id.approveAsset);
        LinearLayout deployAssetBtn = (LinearLayout) customView.findViewById(R.id.deployAsset);
        LinearLayout performActivityBtn = (LinearLayout) customView.findViewById(R.id.performActivity);
        LinearLayout raiseServiceRequest = (LinearLayout) customView.findViewById(R.id.raiseServiceRequest);
        LinearLayout viewActivities = (LinearLayout) customView.findViewById(R.id.viewActivities);
        LinearLayout verifyDeployedAsset = (LinearLayout) customView.findViewById(R.id.verifyDeployedAsset);
        Button cancelButton = (Button) customView.findViewById(R.id.cancelButton);
        TextView assetName = (TextView) customView.findViewById(R.id.asset_name);

        assetName.setText(row.getString("name"));
        TextView actionTxv = (TextView) customView.findViewById(R.id.actionTxv);
        TextView deployAssetLabel = (TextView) customView.findViewById(R.id.deployAssetLabel);
        TextView approveAssetLabel = (TextView) customView.findViewById(R.id.approveAssetLabel);
        approveAssetLabel.setText("Approve " + LabelConfigModel.Asset);

        // The header shows only when all seven flags are true; canVerifyDeploy is not part of this
        // check.
        if (canPerformActivity && canApproveAsset && canDeployAsset && canRequestDecommission && canApproveDecommission && canMarkDecommission && canRaiseServiceRequest)
            actionTxv.setVisibility(View.VISIBLE);
        else
            actionTxv.setVisibility(View.GONE);
        cancelButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                // Cancel opens nothing else, so the dim must be cleared.
                dismissBackground[0] = true;
                popWindow.dismiss();
            }
        });
        viewActivities.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                // This path never changes the flag, so it relies on its initial true value to
                // clear the dim before the child fragment opens.
                popWindow.dismiss();
                Bundle bundle = new Bundle();
                // The child list reads the asset by the key "partner_asset_mid", while the
                // verification screen expects "mid".
                bundle.putString("partner_asset_mid", row.getString("mid"));
                new AppScope(context).main().startChildFragment(new AssetActivityList(), bundle, true);
            }
        });

        if (canVerifyDeploy) {
            verifyDeployedAsset.setVisibility(View.VISIBLE);
            verifyDeployedAsset.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    dismissBackground[0] = true;
                    popWindow.dismiss();
                    Bundle bundle = new Bundle();
                    bundle.putString("mid", row.getString("mid"));
                    bundle.putInt("partner_asset_id", row.getInt("id"));
                    bundle.putInt("visit_id", visitID);
                    bundle.putBoolean("unscheduled_visit",unscheduled_visit);
                    new AppScope(context).main().startChildFragment(new AssetDeploymentVerification(), bundle, true);                }
            });
        } else {
            verifyDeployedAsset.setVisibility(View.GONE);
        }
        if (canRequestDecommission) {
            requestDecommission.setVisibility(View.VISIBLE);
            requestDecommission.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    // The flag must be set before dismiss(), because dismiss() runs the dismiss
                    // listener, which reads it right away.
                    dismissBackground[0] = false;
                    popWindow.dismiss();
                    showDecommissionRequestPopup(context, row);
                }
            });
        } else {
            requestDecommission.setVisibility(View.GONE);
        }
        if (canMarkDecommission) {
            markDecommission.setVisibility(View.VISIBLE);
            markDecommission.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    dismissBackground[0] = false;
                    popWindow.dismiss();
                    showDecommissionPopup(context, row);
                }
            });
        } else {
            markDecommission.setVisibility(View.GONE);
        }
        if (canApproveDecommission) {
            approveDecommission.setVisibility(View.VISIBLE);
            approveDecommission.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    dismissBackground[0] = false;
                    popWindow.dismiss();
                    showDecommissionApprovePopup(context, row);
                }
            });
        } else {
            approveDecommission.setVisibility(View.GONE);
        }
        if (canApproveAsset) {
            approveAssetBtn.setVisibility(View.VISIBLE);
            approveAssetBtn.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    dismissBackground[0] = false;
                    popWindow.dismiss();
                    // The row id is passed on its own, next to the visit context that the approval
                    // records against.
                    showAssetApprovePopup(context, row, row.getInt("id"), beatplanid, beatscheduleid, unscheduled_visit,visitID);
                }
            });
        } else {
            approveAssetBtn.setVisibility(View.GONE);
        }
        if (canDeployAsset) {
            deployAssetBtn.setVisibility(View.VISIBLE);
            deployAssetBtn.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    dismissBackground[0] = false;
                    popWindow.dismiss();
                    showDeployAssetPopup(context, row);
                }
            });
        } else {
            deployAssetBtn.setVisibility(View.GONE);
        }

        if (canPerformActivity) {
            performActivityBtn.setVisibility(View.VISIBLE);
            performActivityBtn.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    dismissBackground[0] = false;
                    popWindow.dismiss();
                    showAssetActivityPopup(context, row, beatplanid, beatscheduleid, unscheduled_visit,visitID);
                }
            });
        } else {
            performActivityBtn.setVisibility(View.GONE);
        }

        if (canRaiseServiceRequest) {
            raiseServiceRequest.setVisibility(View.VISIBLE);
            raiseServiceRequest.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    dismissBackground[0] = false;
                    popWindow.dismiss();
                    showServiceRequestPopup(context, row);
                }
            });
        } else {
            raiseServiceRequest.setVisibility(View.GONE);
        }
        // A focusable popup takes key events, so Back dismisses it and runs the same dismiss
        // listener.
        popWindow.setFocusable(true);
        popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Actions that open a follow-up popup set the flag to false first, so the dim
                // stays for that popup instead of flickering off and on.
                if (dismissBackground[0]) {
                    new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                }
            }
        });
        // Dims the main frame before showing the popup. Only the dismiss listener clears this dim,
        // and only when the flag is still true.
        new AppScope(context).main().mainframe.getForeground().setAlpha(220);
        // Showing is posted to the drawer layout's queue so it runs after the current pass, once
        // the anchor view is attached and has a window to show in.
        new AppScope(context).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popWindow.showAtLocation(new AppScope(context).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    @Override
    public View CreateListItemView(View v, OEDataRow row) {
       try {


           ViewHolder holder;
           // A recycled view carries its ViewHolder in the tag, so the findViewById lookups and
           // font setup below run only when a view is first inflated.
           if (v != null) {
               holder = (ViewHolder) v.getTag();
           } else {
               LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
               // Inflated with no parent; the list that receives the returned view attaches it.
               v = vi.inflate(R.layout.partner_asset_list_item, null);

               holder = new ViewHolder();
               holder.container_view = (CardView) v.findViewById(R.id.retailer_card_view);
               holder.image = (ImageView) v.findViewById(R.id.listitem_circularimage_selector);
               holder.pending_lyt = (LinearLayout) v.findViewById(R.id.pending_lyt);
               holder.activity_lyt = (LinearLayout) v.findViewById(R.id.activity_lyt);
               holder.tvAssetName = (TextView) v.findViewById(R.id.tvAssetName);
               holder.tvName = (TextView) v.findViewById(R.id.tvName);
               holder.tvTarget = (TextView) v.findViewById(R.id.tvTarget);
               holder.tvRental = (TextView) v.findViewById(R.id.tvRental);
               holder.tvAssetCode = (TextView) v.findViewById(R.id.tvAssetCode);
               holder.txvStartDate = (TextView) v.findViewById(R.id.txvStartDate);
               holder.txvRenewal = (TextView) v.findViewById(R.id.txvRenewal);
               holder.txvLastActivity = (TextView) v.findViewById(R.id.txvLastActivity);
               holder.txvCondition = (TextView) v.findViewById(R.id.txvCondition);
               holder.txvActivity = (TextView) v.findViewById(R.id.txvActivity);
               holder.txvInspection = (TextView) v.findViewById(R.id.txvInspection);
               holder.txvdue = (TextView) v.findViewById(R.id.txvdue);
               holder.tvdueDate = (TextView) v.findViewById(R.id.tvdueDate);
               holder.tvPending = (TextView) v.findViewById(R.id.tvPending);
               holder.tvRenewal = (TextView) v.findViewById(R.id.tvRenewal);
               holder.tvLastActivity = (TextView) v.findViewById(R.id.tvLastActivity);
               holder.tvCondition = (TextView) v.findViewById(R.id.tvCondition);
               holder.tvNewAssetComment = (TextView) v.findViewById(R.id.tvNewAssetComment);
               holder.newReqCommentLabel = (TextView) v.findViewById(R.id.newReqCommentLabel);
               holder.new_request_comment_lyt = (LinearLayout) v.findViewById(R.id.new_request_comment_lyt);
               holder.brand_lyt = (LinearLayout) v.findViewById(R.id.brand_lyt);

               holder.decommission_main_lyt = (LinearLayout) v.findViewById(R.id.decommission_main_lyt);
               holder.tvDecommissionRaised = (TextView) v.findViewById(R.id.tvDecommissionRaised);
               holder.tvDecommissionRaisedOn = (TextView) v.findViewById(R.id.tvDecommissionRaisedOn);

               holder.conditionLabel = (TextView) v.findViewById(R.id.conditionLabel);


               holder.create_date = (TextView) v.findViewById(R.id.create_date);
               holder.activity_date = (TextView) v.findViewById(R.id.activity_date);
               holder.activity_date_lyt = (LinearLayout) v.findViewById(R.id.activity_date_lyt);
               holder.activity_main_lyt = (LinearLayout) v.findViewById(R.id.activity_main_lyt);
               holder.viewMoreImgLyt = (LinearLayout) v.findViewById(R.id.viewMoreImgLyt);


               holder.serviceStatusLyt = (LinearLayout) v.findViewById(R.id.serviceStatusLyt);
               holder.tvServiceStatus = (TextView) v.findViewById(R.id.tvServiceStatus);




               holder.btnViewImage = (Button) v.findViewById(R.id.btnViewImage);
               holder.tvCondition_activity = (TextView) v.findViewById(R.id.tvCondition_activity);
               holder.tvcomments_activity = (TextView) v.findViewById(R.id.tvcomments_activity);
               holder.txvTarget = (TextView) v.findViewById(R.id.txvTarget);
               holder.txvRental = (TextView) v.findViewById(R.id.txvRental);
               holder.txvAssetCode = (TextView) v.findViewById(R.id.txvAssetCode);
               holder.perform_activity_lyt = (LinearLayout) v.findViewById(R.id.perform_activity_lyt);
               holder.last_activity_lyt = (LinearLayout) v.findViewById(R.id.last_activity_lyt);
               holder.next_activity_lyt = (LinearLayout) v.findViewById(R.id.next_activity_lyt);
               holder.parent_lyt = (LinearLayout) v.findViewById(R.id.parent_lyt);
               holder.edit_lyt = (LinearLayout) v.findViewById(R.id.edit_lyt);
               holder.btnActivity = (Button) v.findViewById(R.id.btnActivity);
                holder.txvEndDate=(TextView) v.findViewById(R.id.txvEndDate);
                holder.tvEndDate = (TextView) v.findViewById(R.id.tvEndDate);

               holder.edit = (ImageView) v.findViewById(R.id.edit);
               holder.redirectionImg = (ImageView) v.findViewById(R.id.redirectionImg);



               // Fonts are loaded once per inflated view, not once per bind. The variable names do
               // not match the files: RobotoLight holds OpenSans SemiBold, RobotoReg holds Regular
               // and RobotoMedium holds Bold.
               Typeface RobotoLight = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
               Typeface RobotoReg = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
               Typeface RobotoMedium = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");

               holder.tvAssetCode.setTypeface(RobotoReg);
               holder.tvAssetName.setTypeface(RobotoLight);

               holder.tvName.setTypeface(RobotoLight);
               holder.txvEndDate.setTypeface(RobotoReg);

               holder.txvActivity.setTypeface(RobotoLight);
               holder.txvInspection.setTypeface(RobotoReg);
               holder.txvdue.setTypeface(RobotoReg);
               holder.tvdueDate.setTypeface(RobotoReg);
               holder.tvPending.setTypeface(RobotoMedium);
               holder.tvRenewal.setTypeface(RobotoReg);
               holder.tvLastActivity.setTypeface(RobotoLight);
               holder.tvCondition.setTypeface(RobotoLight);
               holder.tvEndDate.setTypeface(RobotoReg);


               holder.txvStartDate.setTypeface(RobotoReg);
               holder.txvRenewal.setTypeface(RobotoReg);
               holder.txvLastActivity.setTypeface(RobotoReg);
               holder.txvCondition.setTypeface(RobotoReg);
               holder.defaultInspectionColors = holder.txvInspection.getTextColors();
               holder.defaultDueColors = holder.txvdue.getTextColors();
               holder.defaultDueDateColors = holder.tvdueDate.getTextColors();
               holder.defaultActivityBackground = holder.btnActivity.getBackground();
               holder.defaultCardBackground = holder.container_view.getBackground();
               // Stored here so the next reuse of this view takes the branch at the top.
               v.setTag(holder);
           }


           // Reset on every bind because service rows change this label to "Type : ", and a
           // recycled view would otherwise keep it.
           holder.conditionLabel.setText("Condition    : ");
           holder.btnViewImage.setVisibility(View.INVISIBLE);

           CardView container_view = holder.container_view;
           // Replaced on every bind so the listener reads the row now shown. Service rows open the
           // ticket by service_id. Other rows with a status other than "activity" open
           // AssetDetails with the local id and mid. Activity rows and rows without a status do
           // nothing.
           container_view.setOnClickListener(new SingleClickListener() {
               @Override
               public void onClicked(View v) throws Exception {

                   if (row.hasField("status") && row.getString("status").equalsIgnoreCase("service")) {
                       Bundle bundle = new Bundle();
                       bundle.putInt("service_id", row.getInt("service_id"));
                       scope.main().startChildFragment(new ServiceTicketDetails(), bundle, true);
                   } else if (row.hasField("status") && !row.getString("status").equalsIgnoreCase("activity")) {
                       Bundle bundle = new Bundle();
                       bundle.putInt("partner_asset_id", row.getInt("id"));
                       bundle.putString("partner_asset_mid", row.getString("mid"));

                       scope.main().startChildFragment(new AssetDetails(), bundle, true);
                   }
               }
           });


           // The asset master record is read here only for its allow_renewal flag.
           SaleAssetDB saleAssetDB = new SaleAssetDB(mContext);
           OEDataRow assetRow = saleAssetDB.select(row.getInt("asset_id"));
           // The title grows by parts joined with "  |  ". For example, asset_name "Cooler", brand
           // "Acme", no dates and qty 2 give "Cooler  |  Acme  |  \nReq Qty :2".
           String assetTitle = row.getString("asset_name");
           if (row.hasField("brand") && !row.getString("brand").equalsIgnoreCase("")) {
               assetTitle = assetTitle + "  |  " + row.getString("brand");
           }
           // req_date wins over start_date when both exist, so request rows show "Req On" and
           // others show "Added On".
           if (row.hasField("req_date") || row.hasField("start_date")) {
               if (row.hasField("req_date")) {
                   // Only the first six characters of the display date are kept. A shorter string
                   // makes substring throw, which lands in the outer catch.
                   assetTitle = assetTitle + "  |  Req On :" + OEDate.convertToDisplayDate(row.getString("req_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat).substring(0, 6);

               } else {
                   assetTitle = assetTitle + "  |  Added On :" + OEDate.convertToDisplayDate(row.getString("start_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat).substring(0, 6);
               }
           }
           if (row.hasField("qty") && row.getInt("qty") > 0) {
               // The newline starts a second title line for the quantity, approval, vendor and
               // attribute parts.
               assetTitle = assetTitle + "  |  \nReq Qty :" + row.getInt("qty");
           }
           if (row.hasField("approved_qty") && row.getInt("approved_qty") > 0) {
               assetTitle = assetTitle + "  |  App Qty :" + row.getInt("approved_qty");
           }
           // A vendor is shown only when the many2one holds a real id above 0.
           if (row.hasField("vendor_id") && row.getM2ORecord("vendor_id").getID() > 0) {
               assetTitle = assetTitle + "  |  Vendor :" + row.getM2ORecordValue("vendor_id", "user_name");
           }

           if (row.hasField("config_json")) {

               // Each entry of the "attribute" object is added as its own "key:value" line under
               // an "Attribute" heading. For example, {"size":"10"} appends "  |
               // \nAttribute\nsize:10" as plain text.
               if (row.getJSON("config_json").has("attribute")) {
                   JSONObject json = row.getJSON("config_json").getJSONObject("attribute");
                   Iterator<String> keys = json.keys();
                   StringBuilder stringBuilder = new StringBuilder(Html.fromHtml("<b>Attribute</b>"));

                   while (keys.hasNext()) {
                       String key = keys.next();
                       String value = json.getString(key);
                       stringBuilder.append("\n");
                       stringBuilder.append(Html.fromHtml("<b>" + key + "</b>"));
                       stringBuilder.append(":");
                       stringBuilder.append(value);
                   }
                   assetTitle = assetTitle + "  |  \n" + stringBuilder;
               }
           }
           // The renewal part needs all three: the asset master allows renewal, the row is
           // deployed, and renewal is non-empty.
           if (assetRow.getBoolean("allow_renewal")) {
               if (row.getString("status").equalsIgnoreCase("deployed") && row.hasField("renewal") && !row.getString("renewal").equalsIgnoreCase("")) {
                   assetTitle = assetTitle + "  |  Renewal :" + row.getString("renewal");
               }
           }



           if (row.hasField("rental") && row.getInt("rental") > 0) {
               assetTitle = assetTitle + "  |  Rental Amount:" + row.getInt("rental");
           }

           holder.tvAssetName.setText(assetTitle);
           holder.tvName.setText(row.getString("name"));
           holder.tvAssetCode.setVisibility(View.GONE);
           // Activity rows have no detail screen (the click handler ignores them), so the
           // redirection arrow is hidden for them.
           if (row.getString("status").equalsIgnoreCase("activity")){
               holder.redirectionImg.setVisibility(View.GONE);
           }else {
               holder.redirectionImg.setVisibility(View.VISIBLE);
           }

           // Asset rows take their picture from the asset_local_path or asset_store_fname fields
           // through PartnerAssetDB. Activity rows, in the else branch, use the activity_* fields
           // and the local_path column of AssetActivityDB.
           if (!row.getString("status").equalsIgnoreCase("activity")) {
               try {
                   if (ModulesConfig.IsInstalled("feature_asset_gallery", getActivity())) {
                       holder.btnViewImage.setVisibility(View.INVISIBLE);
                   } else {
                       holder.btnViewImage.setVisibility(View.INVISIBLE);
                   }
                   PartnerAssetDB assetDB = new PartnerAssetDB(mContext);
                   PartnerAssetDB finalAssetDB = assetDB;
                   ImageView image = holder.image;
                   image.setTag(row);
                   if (row.hasField("asset_local_path")) {
                       // Local paths are relative to the "salesdiary" folder in the app's external
                       // files directory. A missing file shows the upload placeholder.
                       File file = new File(mContext.getExternalFilesDir("salesdiary") + "/" + row.getString("asset_local_path"));
                       if (file.exists()) {
                           Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                           holder.image.setImageBitmap(myBitmap);
                           holder.image.setOnClickListener(new SingleClickListener() {
                               @Override
                               public void onClicked(View v) throws Exception {
                                   FileHelper.showFullImage(mContext, myBitmap);
                               }
                           });
                       } else {
                           holder.image.setImageResource(R.drawable.ic_upload_photo);
                       }
                   } else if (row.hasField("asset_store_fname")) {
                       // With no local path recorded, the stored name plus ".png" is where a
                       // previous download would have written the file.
                       String fileName = row.getString("asset_store_fname") + ".png";
                       String path = mContext.getExternalFilesDir("salesdiary") + "/" + fileName;

                       File file = new File(path);

                       if (file.exists()) {
                           // The file is already on disk, so its name is written to
                           // asset_local_path with SYNCED status. Later binds then take the
                           // local-path branch without a download.
                           OEValues vals = new OEValues();
                           vals.put("asset_local_path", fileName);
                           assetDB.update(vals, row.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                           Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                           holder.image.setImageBitmap(myBitmap);
                           holder.image.setOnClickListener(new SingleClickListener() {
                               @Override
                               public void onClicked(View v) throws Exception {
                                   FileHelper.showFullImage(mContext, myBitmap);
                               }
                           });
                       } else {

                           // The file is fetched in two steps. The first callable downloads the
                           // file and stores the returned path on the record. The second
                           // re-selects the record so it sees the path written by the first, then
                           // shows the image or the placeholder.
                           BaseFragment.PerformBackGroundTask(mContext, "Fetching Asset Image", new Callable<String>() {

                               @Override
                               public String call() throws Exception {
                                   String localpath = FileHelper.downloadFile(mContext, assetDB, row.getString("asset_store_fname"), "png");
                                   OEValues vals = new OEValues();
                                   vals.put("asset_local_path", localpath);
                                   assetDB.update(vals, row.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                                   return null;
                               }
                           }, new Callable<String>() {
                               @Override
                               public String call() throws Exception {
                                   OEDataRow latestRow = finalAssetDB.select(row.getInt("id"));
                                   if (latestRow.hasField("asset_local_path")) {
                                       File file = new File(mContext.getExternalFilesDir("salesdiary") + "/" + latestRow.getString("asset_local_path"));
                                       if (file.exists()) {
                                           if (image.getTag() == row) {
                                               Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                               image.setImageBitmap(myBitmap);
                                               holder.image.setOnClickListener(new SingleClickListener() {
                                                   @Override
                                                   public void onClicked(View v) throws Exception {
                                                       FileHelper.showFullImage(mContext, myBitmap);
                                                   }
                                               });
                                           }
                                       } else {
                                           image.setImageResource(R.drawable.ic_upload_photo);
                                       }
                                   } else {
                                       image.setImageResource(R.drawable.ic_upload_photo);
                                   }

                                   return null;
                               }
                           });
                       }
                   } else {
                       image.setImageResource(R.drawable.ic_upload_photo);
                   }
               } catch (Exception e) {
                   holder.image.setImageResource(R.drawable.ic_upload_photo);
               }
           } else {

               try {
                   holder.btnViewImage.setVisibility(View.INVISIBLE);
                   AssetActivityDB assetActivityDB = new AssetActivityDB(mContext);
                   ImageView image = holder.image;
                   image.setTag(row);
                   if (row.hasField("activity_local_path")) {

                       File file = new File(mContext.getExternalFilesDir("salesdiary") + "/" + row.getString("activity_local_path"));
                       if (file.exists()) {
                           Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                           holder.image.setImageBitmap(myBitmap);

                           holder.image.setOnClickListener(new SingleClickListener() {
                               @Override
                               public void onClicked(View v) throws Exception {
                                   FileHelper.showFullImage(mContext, myBitmap);
                               }
                           });
                       } else {
                           holder.image.setImageResource(R.drawable.ic_upload_photo);
                       }
                   } else if (row.hasField("activity_store_fname")) {
                       // Activity pictures follow the same rules as asset pictures, but the record
                       // key is activity_id rather than the row's own id.
                       String fileName = row.getString("activity_store_fname") + ".png";
                       String path = mContext.getExternalFilesDir("salesdiary") + "/" + fileName;

                       File file = new File(path);
                       if (file.exists()) {
                           OEValues vals = new OEValues();
                           // On the activity record the path column is "local_path", not
                           // "activity_local_path".
                           vals.put("local_path", fileName);
                           assetActivityDB.update(vals, row.getInt("activity_id"), OEDatabase.SYNC_STATUS.SYNCED);

                           Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                           holder.image.setImageBitmap(myBitmap);
                           holder.image.setOnClickListener(new SingleClickListener() {
                               @Override
                               public void onClicked(View v) throws Exception {
                                   FileHelper.showFullImage(mContext, myBitmap);
                               }
                           });
                       } else {

                           BaseFragment.PerformBackGroundTask(mContext, "Fetching Asset Activity Image", new Callable<String>() {

                               @Override
                               public String call() throws Exception {
                                   String localpath = FileHelper.downloadFile(mContext, assetActivityDB, row.getString("activity_store_fname"), "png");
                                   OEValues vals = new OEValues();
                                   vals.put("local_path", localpath);
                                   assetActivityDB.update(vals, row.getInt("activity_id"), OEDatabase.SYNC_STATUS.SYNCED);
                                   return null;
                               }
                           }, new Callable<String>() {
                               @Override
                               public String call() throws Exception {
                                   OEDataRow act_sample = assetActivityDB.select(row.getInt("activity_id"));
                                   if (act_sample.hasField("local_path")) {
                                       File file = new File(mContext.getExternalFilesDir("salesdiary") + "/" + act_sample.getString("local_path"));
                                       if (file.exists()) {
                                           if (image.getTag() == row) {
                                               Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                               image.setImageBitmap(myBitmap);
                                               holder.image.setOnClickListener(new SingleClickListener() {
                                                   @Override
                                                   public void onClicked(View v) throws Exception {
                                                       FileHelper.showFullImage(mContext, myBitmap);
                                                   }
                                               });
                                           }
                                       } else {
                                           image.setImageResource(R.drawable.ic_upload_photo);
                                       }
                                   } else {
                                       image.setImageResource(R.drawable.ic_upload_photo);
                                   }

                                   return null;
                               }
                           });

                       }
                   } else {
                       image.setImageResource(R.drawable.ic_upload_photo);
                   }

               } catch (Exception e) {
                   // Activity rows fall back to the "noimage" drawable on failure, unlike asset
                   // rows.
                   e.printStackTrace();
                   holder.image.setImageResource(R.drawable.noimage);
               }

           }

           if (row.hasField("end_date")) {
               holder.tvEndDate.setText(OEDate.convertToDisplayDate(row.getString("end_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat).substring(0, 6));
           }

           holder.tvRenewal.setText(row.getString("renewal"));

           holder.perform_activity_lyt.setVisibility(View.VISIBLE);
           // The click passes this fragment's beat plan, schedule and visit context. It also
           // passes the row's own partner_type, not the fragment's partner_type field.
           holder.btnActivity.setOnClickListener(new SingleClickListener() {
               @Override
               public void onClicked(View v) throws Exception {
                   PartnerAssetList.clickAction(mContext, row, beatplanid, beatscheduleid, unscheduled_visit, visitID,
                           row.getString("partner_type"));

               }
           });
           holder.pending_lyt.setVisibility(View.GONE);

           // The last-activity section appears only for rows linked to an activity.
           if (row.hasField("activity_id")) {
               holder.activity_lyt.setVisibility(View.VISIBLE);
               holder.last_activity_lyt.setVisibility(View.VISIBLE);
               if (row.hasField("activity_date")) {
                   holder.tvLastActivity.setVisibility(View.VISIBLE);
                   // Unlike the activity date at 503, this value is first converted to local time
                   // before it is formatted.
                   holder.tvLastActivity.setText(OEDate.convertToDisplayDate(OEDate.convertToLocalDate(row.getString("activity_date")),
                           OEDate.androidDayFormat, OEDate.androidDisplayDayFormat).substring(0, 6));

               } else {
                   holder.tvLastActivity.setVisibility(View.GONE);
               }
               holder.tvCondition.setText(row.getString("condition_id"));
           } else {
               holder.activity_lyt.setVisibility(View.GONE);
               holder.last_activity_lyt.setVisibility(View.GONE);
           }

           holder.txvInspection.setTextColor(holder.defaultInspectionColors);
           holder.txvdue.setTextColor(holder.defaultDueColors);
           holder.tvdueDate.setTextColor(holder.defaultDueDateColors);
           holder.btnActivity.setBackground(holder.defaultActivityBackground);
           // The due section is considered only for deployed or unverified rows that have a
           // next_activity_date.
           if (row.hasField("next_activity_date") && row.hasField("status") && (row.getString("status").equalsIgnoreCase("deployed") || row.getString("status").equalsIgnoreCase("Unverified"))) {
               SimpleDateFormat dateFormat = new SimpleDateFormat();
               dateFormat.applyPattern(OEDate.androidDayFormat);
               // Both dates are parsed with the same day pattern, so each is midnight of its day
               // and only whole days are compared.
               Date startDate = dateFormat.parse(row.getString("next_activity_date"));
               Date endDate = dateFormat.parse(OEDate.getDay());
               holder.tvdueDate.setText(OEDate.convertToDisplayDate(row.getString("next_activity_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat).substring(0, 6));
               holder.next_activity_lyt.setVisibility(View.VISIBLE);
               // A due date after today hides the section. A due date of today or earlier keeps it
               // visible, turns it pink and hides the last-activity block. For example, due
               // tomorrow is hidden, while due today shows in pink.
               if (startDate.getTime() > endDate.getTime()) {
                   holder.next_activity_lyt.setVisibility(View.GONE);
               } else {
                   //If asset due date has passed from next activity
                   holder.txvInspection.setTextColor(getActivity().getResources().getColor(R.color.colorPink));
                   holder.txvdue.setTextColor(getActivity().getResources().getColor(R.color.colorPink));
                   holder.tvdueDate.setTextColor(getActivity().getResources().getColor(R.color.colorPink));
                   holder.btnActivity.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_pink_button));
                   holder.activity_lyt.setVisibility(View.GONE);
               }

           } else {
               holder.next_activity_lyt.setVisibility(View.GONE);
           }

           if (row.hasField("reviewed") &&
                   row.getString("reviewed").equalsIgnoreCase("not_reviewed")) {
               holder.pending_lyt.setVisibility(View.VISIBLE);
           } else {
               holder.pending_lyt.setVisibility(View.GONE);
           }

           holder.pending_lyt.setVisibility(View.GONE);

           // These sections start hidden on every bind; only the status branches below turn one
           // back on.
           holder.decommission_main_lyt.setVisibility(View.GONE);
           holder.new_request_comment_lyt.setVisibility(View.GONE);

           holder.serviceStatusLyt.setVisibility(View.GONE);
           // The branches are activity, service, the request stages (draft to rejected), deployed
           // or unverified, and the three decommission stages. Any other status keeps only the
           // defaults set above.
           if (row.getString("status").equalsIgnoreCase("activity")) {
               holder.perform_activity_lyt.setVisibility(View.GONE);
               holder.viewMoreImgLyt.setVisibility(View.GONE);
               holder.new_request_comment_lyt.setVisibility(View.GONE);
               holder.tvNewAssetComment.setText(row.getString("comments"));
               holder.tvCondition_activity.setText(row.getString("condition_id"));
               holder.tvcomments_activity.setText(row.getString("activity_comments"));
               holder.activity_main_lyt.setVisibility(View.VISIBLE);
               holder.tvAssetCode.setVisibility(View.GONE);
               holder.brand_lyt.setVisibility(View.VISIBLE);
               holder.tvAssetName.setVisibility(View.VISIBLE);
               if (row.hasField("activity_date")) {
                   // The date layout is made visible whether or not an activity date exists.
                   holder.activity_date.setText(OEDate.convertToDisplayDate(row.getString("activity_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat).substring(0, 6));
                   holder.activity_date_lyt.setVisibility(View.VISIBLE);
               } else {
                   holder.activity_date_lyt.setVisibility(View.VISIBLE);
               }

           } else if (row.getString("status").equalsIgnoreCase("service")) {
               holder.perform_activity_lyt.setVisibility(View.GONE);
               holder.viewMoreImgLyt.setVisibility(View.GONE);
               holder.new_request_comment_lyt.setVisibility(View.GONE);
               holder.tvNewAssetComment.setText(row.getString("service_comments"));

               // Service rows reuse the activity layout, with the condition slot showing the
               // service type.
               holder.conditionLabel.setText("Type : ");
               holder.tvCondition_activity.setText(row.getString("service_type"));
               holder.tvcomments_activity.setText(row.getString("service_comments"));
               holder.tvServiceStatus.setText(row.getString("service_status"));
               holder.tvServiceStatus.setAllCaps(true);
               holder.serviceStatusLyt.setVisibility(View.VISIBLE);
               holder.activity_main_lyt.setVisibility(View.VISIBLE);
               holder.tvAssetCode.setVisibility(View.GONE);
               holder.brand_lyt.setVisibility(View.VISIBLE);
               holder.tvAssetName.setVisibility(View.VISIBLE);
               holder.activity_date_lyt.setVisibility(View.GONE);
           } else if (row.getString("status").equalsIgnoreCase("draft") || row.getString("status").equalsIgnoreCase("pending") || row.getString("status").equalsIgnoreCase("approved") ||
                   row.getString("status").equalsIgnoreCase("confirmed") || row.getString("status").equalsIgnoreCase("installation") || row.getString("status").equalsIgnoreCase(
                   "rejected")) {
               // Request-stage rows show the whole title in tvAssetCode and hide the name and
               // brand rows.
               holder.tvAssetCode.setText(assetTitle);
               holder.tvAssetName.setVisibility(View.GONE);
               holder.brand_lyt.setVisibility(View.GONE);
               holder.perform_activity_lyt.setVisibility(View.GONE);
               holder.new_request_comment_lyt.setVisibility(View.VISIBLE);
               holder.activity_date_lyt.setVisibility(View.GONE);
               holder.tvNewAssetComment.setText(row.getString("comments"));
               // The comment label and text are shown only for a non-empty comment.
               if (row.hasField("comments") && !row.getString("comments").equalsIgnoreCase("")) {
                   holder.newReqCommentLabel.setVisibility(View.VISIBLE);
                   holder.tvNewAssetComment.setVisibility(View.VISIBLE);
               } else {
                   holder.newReqCommentLabel.setVisibility(View.GONE);
                   holder.tvNewAssetComment.setVisibility(View.GONE);
               }
               holder.tvAssetCode.setVisibility(View.VISIBLE);
               holder.activity_main_lyt.setVisibility(View.GONE);


               // create_date wins over create_time. The empty text in the last branch keeps a
               // recycled card from showing another row's date.
               if (row.hasField("create_date")) {
                   holder.create_date.setText(OEDate.convertToDisplayDate(row.getString("create_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat).substring(0, 6));
               } else if (row.hasField("create_time")) {
                   holder.create_date.setText(OEDate.convertToDisplayDate(row.getString("create_time"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat).substring(0, 6));
               } else {
                   holder.create_date.setText("");
               }
           } else if (row.getString("status").equalsIgnoreCase("deployed") || row.getString("status").equalsIgnoreCase("unverified")) {
               holder.tvAssetName.setVisibility(View.VISIBLE);
               holder.brand_lyt.setVisibility(View.VISIBLE);
               holder.new_request_comment_lyt.setVisibility(View.GONE);
               holder.activity_date_lyt.setVisibility(View.GONE);
               holder.tvAssetCode.setVisibility(View.VISIBLE);
               holder.activity_main_lyt.setVisibility(View.GONE);
           } else if (row.getString("status").equalsIgnoreCase("decommission_request")) {
               holder.tvAssetName.setVisibility(View.VISIBLE);
               holder.brand_lyt.setVisibility(View.VISIBLE);

               holder.decommission_main_lyt.setVisibility(View.VISIBLE);

               holder.new_request_comment_lyt.setVisibility(View.GONE);
               holder.activity_date_lyt.setVisibility(View.GONE);
               holder.tvAssetCode.setVisibility(View.VISIBLE);
               holder.activity_main_lyt.setVisibility(View.GONE);
               holder.perform_activity_lyt.setVisibility(View.GONE);
               // decommission_raised_on must be present and format to at least six characters, or
               // the outer catch takes over.
               holder.tvDecommissionRaised.setText(OEDate.convertToDisplayDate(row.getString("decommission_raised_on"),
                       OEDate.androidDayFormat, OEDate.androidDisplayDayFormat).substring(0, 6));

               // The raiser's name comes from ResUsersDB by the many2one id.
               if (row.hasField("decommission_raised_by")) {
                   ResUsersDB resUsersDB = new ResUsersDB(mContext);
                   OEDataRow decommissionRaisedOnRow = resUsersDB.select(row.getM2ORecord("decommission_raised_by").getID());
                   holder.tvDecommissionRaisedOn.setText(decommissionRaisedOnRow.getString("user_name"));
               }

           } else if (row.getString("status").equalsIgnoreCase("decommission_approved")) {
               holder.tvAssetName.setVisibility(View.VISIBLE);
               holder.brand_lyt.setVisibility(View.VISIBLE);

               holder.decommission_main_lyt.setVisibility(View.VISIBLE);

               holder.new_request_comment_lyt.setVisibility(View.GONE);
               holder.activity_date_lyt.setVisibility(View.GONE);
               holder.tvAssetCode.setVisibility(View.VISIBLE);
               holder.activity_main_lyt.setVisibility(View.GONE);
               holder.perform_activity_lyt.setVisibility(View.GONE);

               holder.tvDecommissionRaised.setText(OEDate.convertToDisplayDate(row.getString("decommission_raised_on"),
                       OEDate.androidDayFormat, OEDate.androidDisplayDayFormat).substring(0, 6));

               if (row.hasField("decommission_raised_by")) {
                   ResUsersDB resUsersDB = new ResUsersDB(mContext);
                   OEDataRow decommissionRaisedOnRow = resUsersDB.select(row.getM2ORecord("decommission_raised_by").getID());
                   holder.tvDecommissionRaisedOn.setText(decommissionRaisedOnRow.getString("user_name"));
               }

           } else if (row.getString("status").equalsIgnoreCase("decommissioned")) {
               holder.tvAssetName.setVisibility(View.VISIBLE);
               holder.brand_lyt.setVisibility(View.VISIBLE);

               holder.decommission_main_lyt.setVisibility(View.VISIBLE);

               holder.new_request_comment_lyt.setVisibility(View.GONE);
               holder.activity_date_lyt.setVisibility(View.GONE);
               holder.tvAssetCode.setVisibility(View.VISIBLE);
               holder.activity_main_lyt.setVisibility(View.GONE);
               holder.perform_activity_lyt.setVisibility(View.GONE);


               holder.tvDecommissionRaised.setText(OEDate.convertToDisplayDate(row.getString("decommission_raised_on"),
                       OEDate.androidDayFormat, OEDate.androidDisplayDayFormat).substring(0, 6));

               if (row.hasField("decommission_raised_by")) {
                   ResUsersDB resUsersDB = new ResUsersDB(mContext);
                   OEDataRow decommissionRaisedOnRow = resUsersDB.select(row.getM2ORecord("decommission_raised_by").getID());
                   holder.tvDecommissionRaisedOn.setText(decommissionRaisedOnRow.getString("user_name"));
               }

           }


           // Inactive assets get the "inactive" card background.
           if (!row.getBoolean("asset_active")) {
               container_view.setBackgroundColor(getResources().getColor(R.color.inactive));
           } else {
               container_view.setBackground(holder.defaultCardBackground);
           }

           boolean showEditbtn = false, showDeployButton = false, showVerifyButton = false
                   , showRaiseDecommission = false, showApproveDecommission = false, showDecommissionAsset = false,
                   showServiceRequestButton = false;
           // Editing is offered for every status except these five. The match ignores case, so
           // "Unverified" also matches "unverified".
           if (!row.getString("status").equalsIgnoreCase("pending") && !row.getString("status").equalsIgnoreCase("decommissioned")
                   && !row.getString("status").equalsIgnoreCase("rejected") && !row.getString("status").equalsIgnoreCase("approved")
                   &&
                   !row.getString("status").equalsIgnoreCase("Unverified")) {
               showEditbtn = true;
           }

           // partner_type picks the family of feature keys: "Project" uses feature_project_*,
           // "Supplier" uses feature_distributor_*, and any other value uses the unprefixed keys.
           // Within each family only the first matching branch sets a flag.
           if (partner_type.equalsIgnoreCase("Project")) {
               if (row.getString("status").equalsIgnoreCase("pending") && ModulesConfig.IsInstalled("feature_project_approve_asset", this.mContext)) {


                   // Pending rows with the approve feature also set showApproveDecommission; no
                   // separate approval flag exists.
                   showApproveDecommission = true;
               } else if (ModulesConfig.IsInstalled("feature_project_deploy_asset", this.mContext) &&
                       row.getString("status").equalsIgnoreCase("approved")) {
                   showDeployButton = true;
               } else if (ModulesConfig.IsInstalled("feature_project_asset_verify", this.mContext) && row.hasField("allow_verification")
                       && row.getBoolean("allow_verification") &&
                       row.hasField("status") && row.getString("status").equalsIgnoreCase("Unverified")) {
                   showVerifyButton = true;
               } else if (ModulesConfig.IsInstalled("feature_project_raise_decommission", this.mContext) &&
                       row.getString("status").equalsIgnoreCase("deployed")) {
                   showRaiseDecommission = true;
               } else if (ModulesConfig.IsInstalled("feature_project_approve_decommission", this.mContext) &&
                       row.getString("status").equalsIgnoreCase("decommission_request")) {
                   showApproveDecommission = true;
               } else if (ModulesConfig.IsInstalled("feature_project_decommission_asset", this.mContext) &&
                       row.getString("status").equalsIgnoreCase("decommission_approved")) {
                   showDecommissionAsset = true;
               }
           } else if (partner_type.equalsIgnoreCase("Supplier")) {
               if (row.getString("status").equalsIgnoreCase("pending") && ModulesConfig.IsInstalled("feature_distributor_approve_asset", this.mContext)) {
                   showApproveDecommission = true;
               } else if (ModulesConfig.IsInstalled("feature_distributor_deploy_asset", this.mContext) &&
                       row.getString("status").equalsIgnoreCase("approved")) {
                   showDeployButton = true;
               } else if (ModulesConfig.IsInstalled("feature_distributor_asset_verify", this.mContext) && row.hasField("allow_verification")
                       && row.getBoolean("allow_verification") &&
                       row.hasField("status") && row.getString("status").equalsIgnoreCase("Unverified")) {
                   showVerifyButton = true;
               } else if (ModulesConfig.IsInstalled("feature_distributor_raise_decommission", this.mContext) &&
                       row.getString("status").equalsIgnoreCase("deployed")) {
                   showRaiseDecommission = true;
               } else if (ModulesConfig.IsInstalled("feature_distributor_approve_decommission", this.mContext) &&
                       row.getString("status").equalsIgnoreCase("decommission_request")) {
                   showApproveDecommission = true;
               } else if (ModulesConfig.IsInstalled("feature_distributor_decommission_asset", this.mContext) &&
                       row.getString("status").equalsIgnoreCase("decommission_approved")) {
                   showDecommissionAsset = true;
               }
           } else {
               if (row.getString("status").equalsIgnoreCase("pending") && ModulesConfig.IsInstalled("feature_approve_asset", this.mContext)) {


                   showApproveDecommission = true;
               } else if (ModulesConfig.IsInstalled("feature_deploy_asset", this.mContext) &&
                       row.getString("status").equalsIgnoreCase("approved")) {
                   showDeployButton = true;
               } else if (ModulesConfig.IsInstalled("feature_asset_verify", this.mContext) && row.hasField("allow_verification")
                       && row.getBoolean("allow_verification") &&
                       row.hasField("status") && row.getString("status").equalsIgnoreCase("Unverified")) {
                   showVerifyButton = true;
               } else if (ModulesConfig.IsInstalled("feature_raise_decommission", this.mContext) &&
                       row.getString("status").equalsIgnoreCase("deployed")) {
                   showRaiseDecommission = true;
               } else if (ModulesConfig.IsInstalled("feature_approve_decommission", this.mContext) &&
                       row.getString("status").equalsIgnoreCase("decommission_request")) {
                   showApproveDecommission = true;
               } else if (ModulesConfig.IsInstalled("feature_decommission_asset", this.mContext) &&
                       row.getString("status").equalsIgnoreCase("decommission_approved")) {
                   showDecommissionAsset = true;
               }
           }
           // Quotes in the status are doubled so the value stays inside the SQL string literal
           if (ModulesConfig.IsInstalled("feature_raise_asset_service_request", this.mContext) &&
                   new ServiceTypesDB(mContext).selectRaw("id in (select service_type_id from asset_master_service_types_rel where status = '" +
                           row.getString("status").replace("'", "''") + "' and asset_id = " + row.getInt("asset_id") + ")").size() > 0) {
               // Set only when at least one service type is linked to this asset for the row's
               // current status.
               showServiceRequestButton = true;
           }



           // Any single available action is enough to offer the activity button.
           boolean showActBtnn = showEditbtn || showDeployButton || showVerifyButton || showRaiseDecommission || showDecommissionAsset || showApproveDecommission || showServiceRequestButton;

           if (allowActivity && showActBtnn) {
               holder.btnActivity.setVisibility(View.VISIBLE);
           } else {
               holder.btnActivity.setVisibility(View.GONE);
           }

           // Competitor assets get no activity actions at all. This runs last so it overrides
           // every visibility set above.
           if (row.hasField("is_competitor") && row.getBoolean("is_competitor")) {
               holder.activity_lyt.setVisibility(View.GONE);
               holder.btnActivity.setVisibility(View.GONE);
               holder.activity_main_lyt.setVisibility(View.GONE);
               holder.perform_activity_lyt.setVisibility(View.GONE);
           }



       } catch (Exception ex) {
           // Every row that fails to bind opens its own alert, so several bad rows give several
           // dialogs.
           ex.printStackTrace();
           BaseFragment.ShowAlertDialog(mContext, "Oops!", "Something went wrong . . .contact support team !");

       }
       // After a failure the view is returned partly bound, with whatever was set before the
       // exception.
       return v;
   }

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
                    if (requestCode == Crop.REQUEST_PICK) {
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
                    } else if (requestCode == UCrop.REQUEST_CROP) {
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
        ModifiedSearchableSpinner spnAssetCondition = spnCondition;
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
        Typeface tfFont, tfFontRegular, tfFontBold;
        tfFont = Typeface.createFromAsset(context.getAssets(),
                "fonts/OpenSans-SemiBold.ttf");
        tfFontRegular = Typeface.createFromAsset(context.getAssets(),
                "fonts/OpenSans-Regular.ttf");
        tfFontBold = Typeface.createFromAsset(context.getAssets(),
                "fonts/OpenSans-Bold.ttf");
        assetName.setTypeface(tfFontBold);
        retailerName.setTypeface(tfFontBold);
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
                        // (matched with that spelling) adds 90, yearly adds 365. Any other
                        // renewal value leaves the date at today. The result is formatted in the
                        // device's zone, the zone the day was parsed in,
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
                                calendar.add(Calendar.DATE, 90);
                            } else if (renewal.equalsIgnoreCase("yearly")) {
                                calendar.add(Calendar.DATE, 365);
                            }
                            Date nextActivityDate = calendar.getTime();
                            SimpleDateFormat format = new SimpleDateFormat();
                            format.applyPattern(OEDate.androidDayFormat);
                            format.setTimeZone(TimeZone.getDefault());
                            String strDate = format.format(nextActivityDate);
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

    //region get Action
    public static void clickAction(final Context ctx, final OEDataRow row, final int position, final int prevStatus, boolean showActivity, final int viewPagerPosition, final String label) throws Exception {
        boolean showCancelTaskButton = false;
        boolean showApprove = false;
        boolean showVerify = false;
        boolean showDeploy = false;
        boolean showRaiseDecommission = false;
        boolean showApproveDecommission = false;
        boolean showDecommission = false;
        boolean showService = false;
        // Cancel is offered for every status except these six, compared without regard to case.
        // Statuses such as "deployed" or "decommission_request" therefore show it.
        if (!row.getString("status").equalsIgnoreCase("pending") && !row.getString("status").equalsIgnoreCase("decommissioned") && !row.getString("status").equalsIgnoreCase("rejected") && !row.getString("status").equalsIgnoreCase("approved") && !row.getString("status").equalsIgnoreCase("confirmed")&& !row.getString("status").equalsIgnoreCase("Unverified")) {
            showCancelTaskButton = true;
        }
        // The label picks the set of feature keys: "Project" uses feature_project_*, "Supplier"
        // uses feature_distributor_*, and any other label uses the unprefixed keys. Each branch is
        // an else-if chain, so at most one workflow button is set, and the first match wins. For
        // example, a "deployed" row that allows verification, with verify installed, gets Verify
        // and not Raise Decommission.
        if (label.equalsIgnoreCase("Project")) {
            if (row.getString("status").equalsIgnoreCase("pending") && ModulesConfig.IsInstalled("feature_project_approve_asset", ctx)) {
                showApprove = true;
            } else if (ModulesConfig.IsInstalled("feature_project_deploy_asset", ctx) && row.getString("status").equalsIgnoreCase("approved")) {
                showDeploy = true;
            } else if (ModulesConfig.IsInstalled("feature_project_asset_verify", ctx) && row.hasField("allow_verification") && row.getBoolean("allow_verification") == true && row.hasField("status") && (row.getString("status").equalsIgnoreCase("deployed") || row.getString("status").equalsIgnoreCase("Unverified"))) {
                showVerify = true;
            } else if (ModulesConfig.IsInstalled("feature_project_raise_decommission", ctx) && row.getString("status").equalsIgnoreCase("deployed")) {
                showRaiseDecommission = true;
            } else if (ModulesConfig.IsInstalled("feature_project_approve_decommission", ctx) && row.getString("status").equalsIgnoreCase("decommission_request")) {
                showApproveDecommission = true;
            } else if (ModulesConfig.IsInstalled("feature_project_decommission_asset", ctx) && row.getString("status").equalsIgnoreCase("decommission_approved")) {
                showDecommission = true;
            }

        } else if (label.equalsIgnoreCase("Supplier")) {
            if (row.getString("status").equalsIgnoreCase("pending") && ModulesConfig.IsInstalled("feature_distributor_approve_asset", ctx)) {
                showApprove = true;
            } else if (ModulesConfig.IsInstalled("feature_distributor_deploy_asset", ctx) && row.getString("status").equalsIgnoreCase("approved")) {
                showDeploy = true;
            } else if (ModulesConfig.IsInstalled("feature_distributor_asset_verify", ctx) && row.hasField("allow_verification") && row.getBoolean("allow_verification") == true && row.hasField("status") && (row.getString("status").equalsIgnoreCase("deployed") || row.getString("status").equalsIgnoreCase("Unverified"))) {
                showVerify = true;
            } else if (ModulesConfig.IsInstalled("feature_distributor_raise_decommission", ctx) && row.getString("status").equalsIgnoreCase("deployed")) {
                showRaiseDecommission = true;
            } else if (ModulesConfig.IsInstalled("feature_distributor_approve_decommission", ctx) && row.getString("status").equalsIgnoreCase("decommission_request")) {
                showApproveDecommission = true;
            } else if (ModulesConfig.IsInstalled("feature_distributor_decommission_asset", ctx) && row.getString("status").equalsIgnoreCase("decommission_approved")) {
                showDecommission = true;
            }

        } else {

            if (row.getString("status").equalsIgnoreCase("pending") && ModulesConfig.IsInstalled("feature_approve_asset", ctx)) {
                showApprove = true;
            } else if (ModulesConfig.IsInstalled("feature_deploy_asset", ctx) && row.getString("status").equalsIgnoreCase("approved")) {
                showDeploy = true;
            } else if (ModulesConfig.IsInstalled("feature_asset_verify", ctx) && (row.getString("status").equalsIgnoreCase("deployed") || row.getString("status").equalsIgnoreCase("Unverified")) && row.hasField("allow_verification") && row.getBoolean("allow_verification") == true) {
                showVerify = true;
            } else if (ModulesConfig.IsInstalled("feature_raise_decommission", ctx) && (row.getString("status").equalsIgnoreCase("deployed") || row.getString("status").equalsIgnoreCase("deployment_verified"))) {
                showRaiseDecommission = true;
            } else if (ModulesConfig.IsInstalled("feature_approve_decommission", ctx) && row.getString("status").equalsIgnoreCase("decommission_request")) {
                showApproveDecommission = true;
            } else if (ModulesConfig.IsInstalled("feature_decommission_asset", ctx) && row.getString("status").equalsIgnoreCase("decommission_approved")) {
                showDecommission = true;
            }

        }
        // The service button appears only when at least one service type is linked to this asset
        // for its current status in asset_master_service_types_rel.
        if (ModulesConfig.IsInstalled("feature_raise_asset_service_request", ctx)) {
            ServiceTypesDB stDB = new ServiceTypesDB(ctx);

            // status is quoted into the SQL, so its single quotes are escaped
            if (stDB.selectRaw("id in (select service_type_id from asset_master_service_types_rel where status = '" + row.getString("status").replace("'", "''") + "' and asset_id = " + row.getInt("asset_id") + ")").size() > 0) {
                showService = true;
            }
        }

        // showVerify is passed last, after viewPagerPosition, not next to the other button flags.
        showActionPopup(ctx, row, showCancelTaskButton, showApprove, showDeploy, showRaiseDecommission, showApproveDecommission, showDecommission, showService, position, prevStatus, showActivity, viewPagerPosition, showVerify);

    }

    public static void startScan(AppScope scope) {
        // The scanner is started from the main activity, so the scan result goes to that activity
        // rather than to this fragment.
        IntentIntegrator scanIntegrator = new IntentIntegrator(scope.main());
        scanIntegrator.setPrompt("Scan a barcode or QR Code");
        scanIntegrator.setOrientationLocked(true);
        scanIntegrator.initiateScan();
    }

    /**
     * Acts only when the intent carries a "fragment" extra. The field is disabled so the scanned
     * code cannot be edited. Any exception, including one from an unset tvBarCode, is caught and
     * only printed.
     */
    public static void setQrData(Intent intent) {
        try{
            if(intent.getExtras()!=null)
            {
                if (intent.hasExtra("fragment") && intent.getExtras().containsKey("fragment")) {
                    tvBarCode.setEnabled(false);
                    tvBarCode.setText(intent.getExtras().getString("content"));
                    formatName = intent.getExtras().getString("format_name");
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

    //endregion
    @Override
    public String setFragmentTitle() {
        // Plural title is formed by appending "s", so a label of "Asset" gives "Assets".
        return LabelConfigModel.Asset + "s";
    }

    public class ViewHolder {
        TextView tvAssetCode;
        TextView tvAssetName;
        TextView tvEndDate;
        TextView tvNewAssetComment;
        TextView tvRenewal;
        TextView txvRenewal;
        LinearLayout layoutRenewal;
        ImageView image;
        LinearLayout decommission_main_lyt;
        TextView tvDecommissionRaised;
        TextView tvDecommissionRaisedOn;
        TextView tvCondition;
        LinearLayout parent_lyt;
        TextView tvLastActivity;
        TextView txvLastActivity;
        TextView txvAssetCode;
        TextView txvCondition;
        TextView txvEndDate;
        TextView create_date;
        LinearLayout target_rental_lyt;
        LinearLayout rental_lyt;
        LinearLayout edit_lyt;

        LinearLayout target_lyt;
        TextView tvTarget;
        TextView tvRental;
        TextView txvStartDate;
        TextView txvInspection;
        TextView txvTarget;
        TextView txvRental;
        ImageView edit;
        CardView container_view;


        TextView tvcomments_activity;
        TextView tvCondition_activity;


        LinearLayout pending_lyt;
        LinearLayout activity_lyt;
        LinearLayout perform_activity_lyt;
        LinearLayout next_activity_lyt;
        LinearLayout last_activity_lyt;
        TextView tvdueDate;
        TextView tvName;
        TextView txvdue;
        LinearLayout activity_main_lyt;
        LinearLayout activity_date_lyt;
        TextView activity_date;
        TextView txvActivity;
        TextView tvPending;
        Button btnActivity;
        TextView tvServiceStatus;
        TextView conditionLabel;
        TextView newReqCommentLabel;
        LinearLayout serviceStatusLyt;

        LinearLayout brand_lyt;
        Button btnViewImage;
        LinearLayout new_request_comment_lyt;
        ImageView redirectionImg;
        LinearLayout viewMoreImgLyt;
        ColorStateList defaultInspectionColors;
        ColorStateList defaultDueColors;
        ColorStateList defaultDueDateColors;
        Drawable defaultActivityBackground;
        Drawable defaultCardBackground;



    }

    //Opens the service ticket or the asset details of the tapped row
    @Override
    public void onListViewItemClicked(final OEDataRow row) throws Exception {
        // Service rows open their ticket. Rows with status "activity", or with no status field, do
        // nothing on tap.
        if (row.hasField("status") && row.getString("status").equalsIgnoreCase("service")) {
            Bundle bundle = new Bundle();
            bundle.putInt("service_id", row.getInt("service_id"));
            scope.main().startChildFragment(new ServiceTicketDetails(), bundle, true);
        } else if (row.hasField("status") && !row.getString("status").equalsIgnoreCase("activity")) {
            Bundle bundle = new Bundle();
            // "id" and "partner_asset_id" carry the same value.
            bundle.putInt("id", row.getInt("partner_asset_id"));
            bundle.putInt("partner_asset_id", row.getInt("partner_asset_id"));
            bundle.putString("partner_asset_mid", row.getString("mid"));
            scope.main().startChildFragment(new AssetDetails(), bundle, true);
        }
    }

    @Override
    public boolean onListViewItemLongClicked(final OEDataRow row) {
        return super.onListViewItemLongClicked(row);
    }

    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        try {
            // Reloads the list once a sync ends. A failure shows a toast instead of propagating.
            RefreshPage();
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(getActivity(), "Failed to refresh Assets list !!", Toast.LENGTH_SHORT).show();
        }
    }

}
