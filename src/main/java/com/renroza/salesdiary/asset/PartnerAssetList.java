package com.renroza.salesdiary.asset;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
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

public class PartnerAssetList extends BaseTabLayoutFragment {
    public static final String TAG = "PartnerAssetList";
    int target = 0, rental = 0;
    private boolean unscheduled_visit;
    private boolean allowActivity;
    int beatplanid, beatscheduleid;
    private String partner_type;
    private boolean newAssetRedirection;

    OEDataRow partnerRow;
    int partner_id;
    String partner_mid;
    public static int UpdatedRecords = 0;
    private int visitID = 0;
    LinearLayout taggingLyt, variantsLyt, customLyt, product_lyt, vertical_lyt, renewal_lyt, rental_lyt,
            spn_renewal_lyt, rental_heading_lyt, productCategLyt, template_lyt, serial_no_lyt;
    static TextView tvBarCode;
    TextView txvAssetTemplate, txvAssetVertical, txvAssetProduct, txvAssetCategory, txvQuantity, txvVariant, tvQuantity;

    Spinner spnRenewal;
    ModifiedSearchableSpinner spnVariant;
    static String local_file_path = "", formatName = "";
    Bitmap btm_image;
    Bundle bundle;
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
                String[] strMonthNames = new DateFormatSymbols().getMonths();

                // The month index is zero-based, matching the getMonths() array, and the day is
                // not zero-padded. Day 5 with month index 2 gives "5 Mar" followed by the year, in
                // the default locale's month names.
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
                                        OEDataRow row1 = partnerAssetDB.select(row.getInt("id"));
                                        if (row1.hasField("asset_local_path")) {
                                            File f1 = new File(context
                                                    .getExternalFilesDir("salesdiary")
                                                    + "/"
                                                    + row1
                                                    .getString("asset_local_path"));
                                            if (f1.exists()) {
                                                if (finalImagepath.equalsIgnoreCase(row.getString("asset_local_path"))) {
                                                    Bitmap bitmap = BitmapFactory
                                                            .decodeFile(f1.getAbsolutePath());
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
                    // The beat activity is recorded before the status change. If it throws, the
                    // record is left untouched and only the toast appears.
                    new BeatOrdersDB(context).CreateBeatActivity("Reject", partnerAssetRow.getM2ORecord("partner_id").getID(),
                            beatplanid, beatscheduleid, "Asset", unscheduled_visit,visitID);

                    OEValues values = new OEValues();
                    // When no reasons were loaded, nothing is selected. The cast then fails, and
                    // control drops to the catch with the same toast.
                    values.put("reason_id", ((SpinnerObject) spnReason.getSelectedItem()).getId());
                    values.put("approved_comments", tvComment.getText().toString());
                    values.put("status", "rejected");
                    values.put("approved_by", OEUser.current(context).getUserId());
                    values.put("approved_on", OEDate.getDate());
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

}
