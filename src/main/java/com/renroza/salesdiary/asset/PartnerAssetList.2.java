package com.renroza.salesdiary.asset;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.projects.ProjectsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.servicemanagement.ServiceRequestsDB;
import com.renroza.salesdiary.servicemanagement.ServiceTypesDB;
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Static popups for raising a decommission or service request against a partner asset row. Both
 * expect a row carrying id, asset_name, name and asset_code, and show an alert instead when given
 * null.
 */
public class PartnerAssetList extends BaseTabLayoutFragment {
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
                                OEDataRow row2 = partnerAssetDB.select(row.getInt("id"));
                                if (row2.hasField("asset_local_path")) {
                                    File img_file = new File(context.getExternalFilesDir("salesdiary") + "/" + row2.getString("asset_local_path"));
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
                                OEDataRow row2 = partnerAssetDB.select(row.getInt("id"));
                                if (row2.hasField("asset_local_path")) {
                                    File img_file = new File(context.getExternalFilesDir("salesdiary") + "/" + row2.getString("asset_local_path"));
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
}
