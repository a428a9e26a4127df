/*
 * Defines the local "asset_gallery" table for the "asset.galleries" model, whose rows link one
 * stored image to a partner asset, a salesman asset request or line, a demo asset or a service
 * request, and are grouped by partner_asset_id. The static DisplayImage resolves a row to a bitmap
 * in three tiers. First it uses a recorded local_path under the app's external "salesdiary"
 * directory. Next it uses an already downloaded "<store_fname>.png" file and records that name.
 * Otherwise it runs a background download that writes local_path, then re-reads the row when the
 * download completes. A tag on the ImageView lets that late completion step skip views that have
 * since been bound to another image.
 */
package com.renroza.salesdiary.asset;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.salesmanasset.DemoAssetDB;
import com.renroza.salesdiary.salesmanasset.SalesmanAssetMasterLineDB;
import com.renroza.salesdiary.salesmanasset.SalesmanAssetRequestDB;
import com.renroza.salesdiary.servicemanagement.ServiceRequestsDB;
import com.renroza.salesdiary.util.FileHelper;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class AssetGalleryDB extends OEDatabase {

	public AssetGalleryDB(Context context) throws Exception {
		super(context);
	}

	@Override
	public List<OEColumn> getModelColumns() throws Exception {
		// The list is kept in the inherited mColumns field as well as being returned.
		mColumns = new ArrayList<OEColumn>();

		mColumns.add(new OEColumn("store_fname", "Image path", BaseFields.varchar(75)));
		mColumns.add(new OEColumn("create_date", "Date", BaseFields.datetime(), 8));
		mColumns.add(new OEColumn("partner_id", "Partner ID", BaseFields.integer()));
		mColumns.add(new OEColumn("partner_asset_id", "Partner Asset", BaseFields.manyToOne(new PartnerAssetDB(mContext)),1026));
 		// local_path holds a name relative to the external "salesdiary" directory, because
 		// DisplayImage always rebuilds the full path by prefixing that directory.
 		mColumns.add(new OEColumn("local_path", "Local File Path", BaseFields.file(),1));
		mColumns.add(new OEColumn("salesman_asset_request_id", "salesman asset request", BaseFields.manyToOne(new SalesmanAssetRequestDB(mContext)),1026));
		mColumns.add(new OEColumn("salesman_asset_line_id", "salesman asset line", BaseFields.manyToOne(new SalesmanAssetMasterLineDB(mContext)),1026));
		mColumns.add(new OEColumn("salesman_asset_activity_id", "salesman asset activity", BaseFields.manyToOne(new SalesmanAssetMasterLineDB(mContext)),1026));
		mColumns.add(new OEColumn("demo_asset_id", "Demo Asset", BaseFields.manyToOne(new DemoAssetDB(mContext)),1026));
		mColumns.add(new OEColumn("service_request_id", "service_request_id", BaseFields.manyToOne(new ServiceRequestsDB(mContext)),1026));
		mColumns.add(new OEColumn("type", "type", BaseFields.varchar(64)));

		return mColumns;
	}

	/**
	 * Rows are grouped by their partner asset by default, matching how AssetGalleryView queries
	 * the gallery for one asset.
	 */
	@Override
	public String DefaultGroupKey() {return "partner_asset_id";}

	@Override
	public String getModelName() {
		return "asset.galleries";
	}

	@Override
	public String getTableName() {
		return "asset_gallery";
	}

	// Shows the local image if present, otherwise downloads it in the background and stores its local path
	public static void DisplayImage(Context context, ImageView image, OEDataRow row) {
		try {
			AssetGalleryDB assetGalleryDB = new AssetGalleryDB(context);
			// Captured as a final local so the completion callback can compare it with whatever
			// tag the view carries when the download finishes.
			final String finalImagepath = row.getString("store_fname");
			// The tag is keyed by the placeholder resource id and records which image this view
			// currently wants, so a reused view bound to another row gets a different tag.
			image.setTag(R.drawable.ic_product_placeholder, finalImagepath);

			// A row that already has local_path is served only from disk; if that file is gone it
			// shows the placeholder and does not download again.
			if (row.hasField("local_path")) {
				File file = new File(context.getExternalFilesDir("salesdiary")+"/"+row.getString("local_path"));
				if(file.exists()){
					image.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
				}else {
					image.setImageResource(R.drawable.ic_product_placeholder);
				}
            } else if (row.hasField("store_fname")) {
				// For example, store_fname "abc" gives "abc.png" in the external directory, and
				// only the bare file name is saved as local_path.
				String fileName =  "" + row.getString("store_fname") + ".png";
				String path = context.getExternalFilesDir("salesdiary") + "/" + fileName;
				File imageFile = new File(path);
				if (imageFile.exists()) {
					OEValues values = new OEValues();
					values.put("local_path", fileName);
					// Recording the found file means the next call for this row takes the
					// local_path branch and skips this existence check.
					assetGalleryDB.update(values, row.getInt("id"),SYNC_STATUS.SYNCED);
                    image.setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
				} else {
					BaseFragment.PerformBackGroundTask(context, "Fetching Product Image",new Callable<String>() {
								@Override
								public String call() throws Exception {
									// Runs off the UI thread; the worker and completion callables
									// share no variables, so the completion step learns the result
									// only by re-reading the row.
									String path = FileHelper.downloadFile(context, assetGalleryDB, row.getString("store_fname"), "png");
									OEValues values = new OEValues();
									values.put("local_path",path);
									assetGalleryDB.update(values, row.getInt("id"), SYNC_STATUS.SYNCED);
									return null;
								}
							},
							new Callable<String>() {
								@Override
								public String call() throws Exception {
									// Re-selects by id to see the local_path written by the worker
									// step.
									OEDataRow updatedRow = assetGalleryDB.select(row.getInt("id"));
									if(updatedRow.hasField("local_path")){
										File file = new File(context.getExternalFilesDir("salesdiary")+"/"+updatedRow.getString("local_path"));
										if(file.exists()){
											// The view is painted only if its tag still equals
											// this row's store_fname, ignoring case; on a mismatch
											// nothing is set, leaving the newer binding's image in
											// place.
											if(finalImagepath.equalsIgnoreCase((String) image.getTag(R.drawable.ic_product_placeholder))){
												Bitmap thumbnail = BitmapFactory.decodeFile(file.getAbsolutePath());
												image.setImageBitmap(thumbnail);
											}
										}else {
											image.setImageResource(R.drawable.ic_product_placeholder);
										}
									}else {
										image.setImageResource(R.drawable.ic_product_placeholder);
									}
									return null;
								}
							});
				}
			} else image.setImageResource(R.drawable.ic_product_placeholder);
		} catch (Exception e) {
			// Any exception, such as failing to build the database helper or read a field, shows
			// the noimage drawable rather than the placeholder used for missing files.
			image.setImageResource(R.drawable.noimage);
			e.printStackTrace();
		}
	}



}
