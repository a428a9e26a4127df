package com.renroza.salesdiary.asset;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.renroza.salesdiary.util.FileHelper;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.LogHandledExecption;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class PartnerAssetList extends BaseTabLayoutFragment {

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

}
