/*
 * Keeps a local table of asset masters that is synced with the server, fixes the order of a full
 * asset sync, and shows the image for an asset row. downloadAssetMasterData first pushes pending
 * local changes for lines, requests, activities and demo assets. It then pulls masters, lines,
 * conditions, requests, activities and demo assets. Masters must be pulled before lines, because
 * the line download filters on the synced master ids. DisplayImage looks for an image in three
 * places in turn: a cached local path, a server stored-file name already saved on disk, or a
 * background download. When it finds a file, it writes the relative path back onto the master
 * record referenced by the row.
 */
package com.renroza.salesdiary.salesmanasset;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.util.FileHelper;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class SalesmanAssetMasterDB extends OEDatabase {
    public SalesmanAssetMasterDB(Context context) throws Exception {
        super(context);
    }

    /**
     * Pulls only masters whose active field is true; the local table is emptied from inside the
     * sync callback through RemoveAllData.
     */
    public static void downloadAssetMaster(final Context mContext) throws Exception {
        final SalesmanAssetMasterDB salesmanAssetMasterDB = new SalesmanAssetMasterDB(mContext);
        OEHelper db = salesmanAssetMasterDB.getOEInstance();
        ODomain domain = new ODomain();
        domain.add("active", "=", "true");

        db.PullFromServer(domain, false, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                // Returning true after the wipe is the value handed back to PullFromServer for
                // this result.
                salesmanAssetMasterDB.RemoveAllData();
                return true;
            }
        });
    }

    /**
     * Uploads come before downloads, so local edits to lines, requests, activities and demo assets
     * reach the server before the matching tables are refreshed from it.
     */
    public static void downloadAssetMasterData(Context context) throws Exception {
        SalesmanAssetMasterLineDB.uploadSalesmanAssetMasterLine(context);
        SalesmanAssetRequestDB.uploadSalesmanAsset(context);
        SalesmanAssetActivityDB.uploadSalesmanAssetActivity(context);
        DemoAssetDB.uploadDemoAsset(context);
        // Must run before downloadAssetMasterLines, whose domain is built from this table's synced
        // ids; pulling lines first would filter on the previous set of masters.
        downloadAssetMaster(context);
        SalesmanAssetMasterLineDB.downloadAssetMasterLines(context);
        SalesmanAssetConditionDB.downloadAssetCondition(context);
        SalesmanAssetRequestDB.downloadSalesmanAsset(context);
        SalesmanAssetActivityDB.downloadSalesmanAssetActivity(context);
        DemoAssetDB.downloadDemoAsset(context);
    }

    /**
     * store_fname holds the server file name, which becomes "<store_fname>.png" on disk;
     * asset_master_local_path holds a path relative to the app's "salesdiary" external files
     * directory.
     */
    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> databaseCols = new ArrayList<>();

        databaseCols.add(new OEColumn("name", "Name", BaseFields.varchar(64)));
        databaseCols.add(new OEColumn("code", "code", BaseFields.varchar(64)));
        databaseCols.add(new OEColumn("description", "description", BaseFields.varchar(64)));
        databaseCols.add(new OEColumn("store_fname", "Stored file name", BaseFields.varchar(120)));
        databaseCols.add(new OEColumn("asset_master_local_path", "Local File Path", BaseFields.file(), 1));
        databaseCols.add(new OEColumn("active", "Active", BaseFields.bool(), 2));
        databaseCols.add(new OEColumn("next_activity_days", "next_activity_days", BaseFields.integer()));
        databaseCols.add(new OEColumn("type", "type", BaseFields.varchar(256)));
        return databaseCols;
    }

    /**
     * Any exception on any branch ends in the catch, which shows the upload-photo placeholder
     * instead of leaving the view in an unknown state.
     */
    public static void DisplayImage(final Context mContext, final ImageView image, final OEDataRow row) {
        try {

            // The row is stored as the view's tag so the background callback can later check, by
            // reference, that the same view still shows this row before it sets a bitmap.
            image.setTag(row);

            final SalesmanAssetMasterDB salesmanAssetMasterDB = new SalesmanAssetMasterDB(mContext);


            if (row.hasField("asset_master_local_path")) {
                // The absolute path is the external "salesdiary" directory plus "/" plus the
                // stored relative path.
                File imgFile = new File(mContext.getExternalFilesDir("salesdiary") + "/" + row.getString("asset_master_local_path"));
                if (imgFile.exists()) {
                    final Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    image.setImageBitmap(myBitmap);
                    image.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View view) throws Exception {

                            FileHelper.showFullImage(mContext, myBitmap);
                        }
                    });
                } else {
                    image.setImageResource(R.drawable.ic_upload_photo);
                }
            } else if (row.hasField("store_fname")) {
                String imageFileName = row.getString("store_fname") + ".png";
                String finalPath = mContext.getExternalFilesDir("salesdiary") + "/" + imageFileName;

                File imgFile = new File(finalPath);

                if (imgFile.exists()) {
                    OEValues values = new OEValues();
                    values.put("asset_master_local_path", imageFileName);
                    // The cached name is written to the master id taken from the row's
                    // asset_master_id. It is written with SYNCED status rather than as a pending
                    // local edit.
                    salesmanAssetMasterDB.update(values, row.getM2ORecord("asset_master_id").getID(), SYNC_STATUS.SYNCED);
                    final Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    image.setImageBitmap(myBitmap);
                    image.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View view) throws Exception {

                            FileHelper.showFullImage(mContext, myBitmap);
                        }
                    });
                } else {
                    // Download the image in the background, then show it once stored locally
                    BaseFragment.PerformBackGroundTask(mContext, "Fetching Product Image", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // downloadFile returns the local path, which is stored on the master
                            // record in the same way as the on-disk branch above.
                            String localImagePath = FileHelper.downloadFile(mContext, salesmanAssetMasterDB, row.getString("store_fname"), "png");
                            OEValues downloadImageDetail = new OEValues();
                            downloadImageDetail.put("asset_master_local_path", localImagePath);
                            salesmanAssetMasterDB.update(downloadImageDetail, row.getM2ORecord("asset_master_id").getID(), SYNC_STATUS.SYNCED);
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // Re-reads the master record, because the row captured in the closure
                            // does not contain the path just written by the background task.
                            final OEDataRow refreshRow = salesmanAssetMasterDB.select(row.getM2ORecord("asset_master_id").getID());
                            if (refreshRow.hasField("asset_master_local_path")) {
                                File imgFile = new File(mContext.getExternalFilesDir("salesdiary")
                                        + "/" + refreshRow.getString("asset_master_local_path"));
                                if (imgFile.exists()) {
                                    // If the view has been given another row while the download
                                    // ran, the bitmap is not set, so this row's image never
                                    // appears on another row's view.
                                    if (image.getTag() == row) {
                                        final Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                                        image.setImageBitmap(myBitmap);
                                        image.setOnClickListener(new SingleClickListener() {
                                            @Override
                                            public void onClicked(View view) throws Exception {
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
            image.setImageResource(R.drawable.ic_upload_photo);
            e.printStackTrace();
        }
    }

    /**
     * Rows are grouped by name by default.
     */
    @Override
    public String DefaultGroupKey() {
        return "name";
    }

    @Override
    public String getModelName() {
        return "salesman.asset.masters";
    }

    @Override
    public String getTableName() {
        return "salesman_asset_master";
    }
}
