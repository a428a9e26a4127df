/*
 * Shows the image gallery for one partner asset. It reads partner_asset_mid and partner_id from
 * the fragment arguments, shows the retailer and asset names, and lists that asset's
 * AssetGalleryDB rows in a grid through the inner ImageAdapter. The shared rows list is reloaded
 * by LoadGalleryData whenever the adapter is notified, and a row with id 0 serves as the upload
 * tile. Tapping the upload tile or the large preview starts image selection. The activity result
 * then flows through pick or capture, crop and storage. The stored image either updates the row
 * named by updateMid or creates a new one, and an upload starts in the background.
 */
package com.renroza.salesdiary.asset;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.util.FileHelper;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.utils.DrawerItem;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

public class  AssetGalleryView extends BaseFragment {

	public static final BaseLogger aLog = BaseLogger.getLogger("AssetGalleryView");

	private View mView;
	private String partner_asset_mid = "";
	private int partner_id = 0;
	private int zone_id = 0;
	private int area_id = 0;
	private GridView gallery;
	ImageView assetImage;

	TextView retailerName; TextView partnerAssetName;
	RelativeLayout image_lyt ; Bundle bundle;
	/**
	 * updateMid is the mid of the row whose image a new crop will replace; an empty value means
	 * the crop creates a new row instead.
	 */
	List<OEDataRow> rows; private ImageAdapter galleryadapter; String updateMid = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		scope = new AppScope(getActivity());
		scope.main().setOnBackPressed(null, null);
		scope.main().setTitle(getTitle());  mView = inflater.inflate(R.layout.asset_gallery, container,false);
		retailerName = mView.findViewById(R.id.retailer_name);
		partnerAssetName = mView.findViewById(R.id.asset_name);
		gallery = (GridView) mView.findViewById(R.id.btlgallery);
		assetImage = (ImageView) mView.findViewById(R.id.assetImage);
		image_lyt = (RelativeLayout) mView.findViewById(R.id.image_lyt); setHasOptionsMenu(false);

		try {
			bundle = getArguments();
			if (bundle != null && bundle.containsKey("partner_asset_mid")) partner_asset_mid = bundle.getString("partner_asset_mid");
			if (bundle != null && bundle.containsKey("partner_id")) partner_id = bundle.getInt("partner_id");

			retailerName.setText(new RetailerDB(mContext).select(partner_id).getString("name"));
			OEDataRow partnerAssetRow = new PartnerAssetDB(mContext).select(partner_asset_mid);
			partnerAssetName.setText(partnerAssetRow.getString("name"));

			// Because LoadGalleryData appends the tile last, rows.size() > 1 means at least one
			// real image exists, and rows.get(0) is then a real row; an asset with no images
			// yields just the tile, size 1.
			rows = LoadGalleryData(getPartnerAssetID());
			if (rows.size() > 1) {
				AssetGalleryDB.DisplayImage(mContext, assetImage, rows.get(0)); image_lyt.setVisibility(View.VISIBLE); updateMid = rows.get(0).getString("mid");
			} else {
				image_lyt.setVisibility(View.GONE);
				// The gallery is fetched from the server only when the partner asset has a
				// positive id, and the page is refreshed once the download finishes.
				if (partnerAssetRow.getInt("id") > 0) {
					PerformAsyncTask(mContext, "Downloading Asset Images", new Callable<String>() {
						@Override
						public String call() throws Exception {
							AssetService.downloadAssetGallery(mContext,partnerAssetRow.getInt("id"));
							return null;
						}
					}, new Callable<String>() {
						@Override
						public String call() throws Exception {
							// RefreshPage re-queries rows through the adapter's
							// notifyDataSetChanged override, so the size check just after it sees
							// the downloaded rows.
							RefreshPage();
							if (rows.size() > 1) {
								AssetGalleryDB.DisplayImage(mContext, assetImage, rows.get(0)); image_lyt.setVisibility(View.VISIBLE);
								updateMid = rows.get(0).getString("mid");
							}
							return null;
						}

					});
				}
			}

			image_lyt.setOnClickListener(new SingleClickListener() {
				@Override
				public void onClicked(View v) throws Exception {
					// updateMid is left unchanged here, so an image chosen from the preview
					// replaces the row currently shown in it.
					CameraHelper.selectImage(getActivity());
				}
			});

			scope.main().setResponseListener(new ResponseListener() {
				@Override
				public void ResultResponse(int requestCode, int resultCode, Intent data) throws IOException {
					if (resultCode == Activity.RESULT_OK) {
						// A gallery pick and a camera capture (request code 1, read back from
						// temp.jpg) both lead to a crop, and the crop result then arrives as
						// UCrop.REQUEST_CROP.
						if (requestCode == Crop.REQUEST_PICK) {
							CameraHelper.beginCrop(getActivity(),data.getData(), 2);
						} else if (requestCode == 1) {
							File imageFile = FileHelper.getLocalFile(mContext,"temp.jpg");
							if (imageFile.exists()) {CameraHelper.beginCrop(getActivity(), Uri.fromFile(imageFile), 2);
							} else Toast.makeText(getActivity(), "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
						} else if (requestCode == UCrop.REQUEST_CROP) {
							Bitmap thumbnail = CameraHelper.handleCrop(data,360);
							if (thumbnail != null) {
								// The name embeds the current time in milliseconds, so each stored
								// crop gets its own file instead of overwriting an earlier one.
								String filename = "pc_" + new Date().getTime() + ".jpg";
								FileHelper.StoreImage(mContext, thumbnail, filename);

								try {
									AssetGalleryDB db = new AssetGalleryDB(mContext);
									OEValues values = new OEValues();
									long id;
									// A non-empty updateMid replaces that row's local_path; an
									// empty one creates a new row linked to the partner and the
									// asset.
									if (!updateMid.equalsIgnoreCase("") ) {
										values.put("local_path", filename);
										OEDataRow row = db.select(updateMid); db.update(values, row.getInt("id"));
										id = row.getInt("id");
									} else {
										values.put("local_path", filename);
										values.put("partner_id", partner_id); values.put("partner_asset_id", getPartnerAssetID());
										id = db.create(values);
									}

									RefreshPage(); assetImage.setImageBitmap(thumbnail); image_lyt.setVisibility(View.VISIBLE);
									// The saved row's mid is re-read so that a further crop
									// replaces this same image rather than adding another row.
									updateMid = db.select((int) id).getString("mid");

									PerformBackGroundTask(mContext, "Uploading Asset Image", new Callable<String>() {
														@Override
														public String call() throws Exception {
															// The upload call receives no row id, and its
															// completion callable does nothing.
															AssetService.uploadAssetGallery(mContext);
															return null;
														}
													},
													new Callable<String>() {
														@Override
														public String call() throws Exception {
															return null;
														}
													});
								}catch (Exception e){
									e.printStackTrace();
								}
							} else Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
						} else if (requestCode == 404) {
							Toast.makeText(getActivity(), "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();
						}
					}
			}

			});

			OnBackPressedCallback callback = new OnBackPressedCallback(true) {
				@Override
				public void handleOnBackPressed() {
					// Back pops the fragment back stack only when it has entries, clearing the
					// custom back handler first.
					if (scope.main().getSupportFragmentManager().getBackStackEntryCount() > 0) {
						scope.main().setOnBackPressed(null, null);
						scope.main().getSupportFragmentManager().popBackStack();
					}
				}
			};
			 scope.main().setOnBackPressed(callback,requireActivity());

			// The adapter is created last, and RefreshPage dereferences galleryadapter, so a
			// refresh can only work once this line has run.
			galleryadapter = new ImageAdapter(getActivity()); gallery.setAdapter(galleryadapter);


		} catch (Exception e) {
			aLog.error(e);
			Toast.makeText(getActivity(), "Invalid condition occured...contact Administrator",Toast.LENGTH_SHORT).show();
		}

		return mView;
	}

	@Override
	public void raiseSyncFinish(Context context, Intent intent) {
		RefreshPage();
	}

	@Override
	public Object databaseHelper(Context context) throws Exception {
		return new AssetGalleryDB(getActivity());
	}


	@Override
	public String setFragmentTitle() {
		return "Asset Gallery";
	}

	@Override
	public List<DrawerItem> drawerMenus(Context context) {
		return null;
	}



	private void RefreshPage() {galleryadapter.notifyDataSetChanged();  }

	public class ImageAdapter extends BaseAdapter {
		private Context context;

		public ImageAdapter(Context c) {
			this.context = c;
			TypedArray attr = context.obtainStyledAttributes(R.styleable.MyGallery);
			attr.recycle();

		}

		@Override
		public void notifyDataSetChanged() {
			try{
				// Every refresh re-queries the database before notifying, so sync finish, a
				// download and a crop all pick up new rows; afterwards the grid selection moves to
				// the position given by the visible child count.
				rows = LoadGalleryData(getPartnerAssetID());
			}catch (Exception e){
				e.printStackTrace();
			}
			super.notifyDataSetChanged();
			gallery.setSelection(gallery.getChildCount());
		}

		@Override public int getCount() {return rows == null ? 0 : rows.size(); }
		@Override public Object getItem(int position) {return rows.get(position);}
		@Override public long getItemId(int position) { return position; }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored and a new 200 by 200 view is built each time; the tag set by
			// DisplayImage guards against late downloads.
			ImageView imageView = new ImageView(context);
			imageView.setLayoutParams(new Gallery.LayoutParams(200, 200));
			if(rows.get(position).getInt("id")==0)  imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_upload_image));
			else AssetGalleryDB.DisplayImage(context,imageView,rows.get(position));

			imageView.setOnClickListener(new SingleClickListener() {
				@Override
				public void onClicked(View v) throws Exception {
					// Clearing updateMid on the upload tile makes the crop result create a new row
					// instead of replacing an image.
					if(rows.get(position).getInt("id")==0) { updateMid = ""; CameraHelper.selectImage(getActivity());
					} else {image_lyt.setVisibility(View.VISIBLE); updateMid = rows.get(position).getString("mid");
						AssetGalleryDB.DisplayImage(mContext,assetImage,rows.get(position));
					}
				}});

			return imageView;
		}
	}

	// Adds a placeholder row (id 0) as the upload tile while fewer than three rows exist
	private List<OEDataRow> LoadGalleryData(int Partner_asset_id) {
		// The rows field is assigned here as well as returned.
		rows = db(mContext).select("partner_asset_id = ?", new String[] { "" + Partner_asset_id });
		// For example, two saved images give three entries with the tile last, while three or more
		// saved images give no tile, so uploads stop at three images.
		if(rows.size()<3) { OEDataRow addrow = new OEDataRow(); addrow.put("id", 0); rows.add(addrow);}
		return rows;
	}

	private int getPartnerAssetID() throws Exception {
		OEDataRow row = new PartnerAssetDB(mContext).select(partner_asset_mid);
		// When no partner asset matches the mid, an alert is shown and 0 is returned, so the
		// gallery query then asks for partner_asset_id "0".
		if(row!=null){ return row.getInt("id");
		} else  {ShowAlertDialog(getActivity(), "Error", "Partner Asset ID not found");
		} return 0;
	}




}
