/*
 * Shows one salesman asset request for confirming receipt and records that receipt. onCreateView
 * reads the request id from the fragment arguments, loads the request, its asset master and its
 * asset line, fills the read-only fields and the condition spinner, and shows the master image,
 * fetching it in the background when no local copy exists. Photos of the received asset are shared
 * through the rows list and the updateMid field: a tile click picks a target row, the activity
 * result handler crops, stores and saves the photo against that row, and ImageAdapter reloads rows
 * to redraw the grid. Confirm marks the request and the line as Received, uploads them and returns
 * to the request list.
 */
package com.renroza.salesdiary.salesmanasset;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.asset.AssetGalleryDB;
import com.renroza.salesdiary.asset.AssetService;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

public class SalesmanAssetReceive extends BaseFragment {

    /* Gallery Image */
    private ImageAdapter galleryadapter;
    /**
     * Request being received, loaded in onCreateView; the crop handler and
     * ImageAdapter.notifyDataSetChanged both use its id, so the adapter can only refresh after it
     * is set.
     */
    OEDataRow assetRequestRow;
    /**
     * Mid of the gallery row that the next cropped photo overwrites; empty means the next photo
     * creates a new Received row. It is set from the first gallery row on load, by tile clicks,
     * and to the just-saved row after each crop.
     */
    String updateMid = "";
    Bundle bundle;
    /**
     * Received gallery rows for this request, plus one placeholder row with id 0 when there are
     * fewer than three; read by the adapter and by the tile click handlers.
     */
    List<OEDataRow> rows;
    private GridView gallery;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.salesman_asset_recieve, container, false);
        try {
            final ModifiedSearchableSpinner spn_asset_condition = (ModifiedSearchableSpinner) root.findViewById(R.id.spn_asset_condition);
            final EditText edtComment = (EditText) root.findViewById(R.id.edtComment);
            final LinearLayout confirm = (LinearLayout) root.findViewById(R.id.confirm);
            final LinearLayout cancel = (LinearLayout) root.findViewById(R.id.cancel);
            final TextView assetMasterName = (TextView) root.findViewById(R.id.assetMasterName);
            final TextView tvAssetName = (TextView) root.findViewById(R.id.tvAssetName);
            final TextView tvRequestedDate = (TextView) root.findViewById(R.id.tvRequestedDate);
            final TextView tvSentBy = (TextView) root.findViewById(R.id.tvSentBy);
            gallery = (GridView) root.findViewById(R.id.btlgallery);
            final ImageView circularimage = (ImageView) root.findViewById(R.id.listitem_circularimage_selector);
            final ImageView imageViewTransit = (ImageView) root.findViewById(R.id.assetSentImage);
            final TextView tvCourierName = (TextView) root.findViewById(R.id.tvCourierName);
            final TextView tvCourierRef = (TextView) root.findViewById(R.id.tvCourierRef);

            bundle = getArguments();
            if (bundle != null) {
                // Everything below, including every listener, is wired only when a non-zero
                // request id is passed; otherwise the layout is returned with its fields unfilled.
                if (bundle.containsKey("asset_request_id") && bundle.getInt("asset_request_id") != 0) {
                    assetRequestRow = new SalesmanAssetRequestDB(mContext).select(bundle.getInt("asset_request_id"));
                    // The master and the line are found through the request's many-to-one ids; if
                    // either lookup throws, the outer catch leaves the screen half filled.
                    final OEDataRow assetMasterRow = new SalesmanAssetMasterDB(mContext).select(assetRequestRow.getM2ORecord("asset_master_id").getID());
                    final OEDataRow assetMasterLineRow = new SalesmanAssetMasterLineDB(mContext).select(assetRequestRow.getM2ORecord("asset_id").getID());
                    final SalesmanAssetConditionDB salesmanAssetConditionDB = new SalesmanAssetConditionDB(getActivity());
                    // Only active conditions of this request's asset master are offered; the
                    // spinner holds their ids, with names as labels.
                    String selectionCondition = "asset_master_id = ? and active = 'true'";
                    String[] whereArgs = new String[]{"" + assetMasterRow.getInt("id")};

                    List<SpinnerObject> list = salesmanAssetConditionDB.SelectSpinnerData("id", "name", selectionCondition, whereArgs, null);
                    ArrayAdapter<SpinnerObject> Adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_newui, list);
                    spn_asset_condition.setAdapter(Adapter);

                    assetMasterName.setText(assetMasterRow.getString("name"));
                    tvAssetName.setText(assetMasterLineRow.getString("name"));
                    tvSentBy.setText(assetRequestRow.getM2ORecord("sent_by").browse().getString("user_name"));
                    tvCourierName.setText(assetRequestRow.getString("courier_name"));
                    tvCourierRef.setText(assetRequestRow.getString("tracking_ref"));
                    // The stored requested date is converted to local time, then reformatted from
                    // the day format to the display format.
                    tvRequestedDate.setText(OEDate.convertToDisplayDate(OEDate.convertToLocalDate(assetRequestRow.getString("requested_date")), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
                    cancel.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View v) throws Exception {
                            // Cancel only goes back; nothing is saved.
                            scope.main().onBackPressed();
                        }
                    });

                    rows = LoadGalleryData(assetRequestRow.getInt("id"));
                    // A size above one means at least one real photo exists, because the
                    // placeholder is added only below three. Example: one Received photo gives
                    // [photo, placeholder], size 2, so that photo's mid is taken and a new crop
                    // replaces it until the placeholder tile is tapped; no photos gives
                    // [placeholder], size 1, and updateMid stays empty.
                    if (rows.size() > 1) {
                        updateMid = rows.get(0).getString("mid");
                    }

                    // Only the first In Transit image for the request is shown, in the sent-image
                    // view.
                    List<OEDataRow> transistRows = new AssetGalleryDB(mContext).select("type = 'In Transit' and salesman_asset_request_id = ?", new String[]{"" + assetRequestRow.getInt("id")});
                    if (transistRows.size() > 0) {
                        AssetGalleryDB.DisplayImage(mContext, imageViewTransit, transistRows.get(0));
                    }

                    final SalesmanAssetMasterDB salesmanAssetMasterDB = new SalesmanAssetMasterDB(mContext);
                    final String finalImagepath = assetMasterRow.getString("asset_master_local_path");
                    // Three cases for the master image: a recorded local path is shown if its file
                    // exists, otherwise a stored file name is looked up on disk or downloaded as a
                    // png, and with neither field the upload placeholder is shown.
                    if (assetMasterRow.hasField("asset_master_local_path")) {
                        File file = new File(mContext.getExternalFilesDir("salesdiary") + "/" + assetMasterRow.getString("asset_master_local_path"));
                        if (file.exists()) {
                            final Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                            circularimage.setImageBitmap(myBitmap);
                            circularimage.setOnClickListener(new SingleClickListener() {
                                @Override
                                public void onClicked(View view) throws Exception {
                                    FileHelper.showFullImage(mContext, myBitmap);
                                }
                            });
                        } else
                            circularimage.setImageResource(R.drawable.ic_upload_photo);
                    } else {
                        final ImageView image = circularimage;
                        if (assetMasterRow.hasField("store_fname")) {
                            String fileName = assetMasterRow.getString("store_fname") + ".png";
                            String filePath = mContext.getExternalFilesDir("salesdiary") + "/" + fileName;
                            File file = new File(filePath);
                            // The png is already on disk under its stored name, so only the local
                            // path is written back, with the SYNCED status passed, and the file is
                            // shown.
                            if (file.exists()) {
                                OEValues values = new OEValues();
                                values.put("asset_master_local_path", fileName);
                                salesmanAssetMasterDB.update(values, assetMasterRow.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                                final Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                image.setImageBitmap(myBitmap);
                                image.setOnClickListener(new SingleClickListener() {
                                    @Override
                                    public void onClicked(View view) throws Exception {
                                        FileHelper.showFullImage(mContext, myBitmap);
                                    }
                                });
                            } else {
                                // No local copy yet: the first callable downloads the stored file
                                // as a png and records its local name; the second reads the master
                                // row again and shows the file if it is now on disk, or the
                                // placeholder otherwise.
                                PerformBackGroundTask(mContext, "Fetching Asset Image", new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        String fileName = FileHelper.downloadFile(mContext, salesmanAssetMasterDB, assetMasterRow.getString("store_fname"), "png");
                                        OEValues values = new OEValues();
                                        values.put("asset_master_local_path", fileName);
                                        salesmanAssetMasterDB.update(values, assetMasterRow.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                                        return null;
                                    }
                                }, new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        OEDataRow row = salesmanAssetMasterDB.select(assetMasterRow.getInt("id"));
                                        if (row.hasField("asset_master_local_path")) {
                                            File file = new File(mContext.getExternalFilesDir("salesdiary") + "/" + row.getString("asset_master_local_path"));
                                            if (file.exists()) {
                                                if (finalImagepath.equalsIgnoreCase(assetMasterRow.getString("asset_master_local_path"))) {
                                                    final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                                    image.setImageBitmap(bitmap);
                                                    image.setOnClickListener(new SingleClickListener() {
                                                        @Override
                                                        public void onClicked(View view) throws Exception {
                                                            FileHelper.showFullImage(mContext, bitmap);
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
                    }


                    // Handles the activity results of the pick, capture and crop steps started
                    // from a gallery tile; results other than RESULT_OK are ignored, so a
                    // cancelled pick or crop changes nothing.
                    scope.main().setResponseListener(new ResponseListener() {
                        @Override
                        public void ResultResponse(int requestCode, int resultCode, Intent data) throws IOException {
                            if (resultCode == Activity.RESULT_OK) {
                                // A picked gallery image is passed straight on to cropping.
                                if (requestCode == Crop.REQUEST_PICK) {
                                    Uri selectedImage = data.getData();
                                    CameraHelper.beginCrop(getActivity(), selectedImage, 2);
                                } else if (requestCode == 1) {
                                    File file = FileHelper.getLocalFile(mContext, "temp.jpg");
                                    if (file.exists()) {
                                        Uri outputFileUri = Uri.fromFile(file);
                                        CameraHelper.beginCrop(getActivity(), outputFileUri, 2);
                                    } else
                                        Toast.makeText(getActivity(), "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                                } else if (requestCode == UCrop.REQUEST_CROP) {
                                    Bitmap bitmap = CameraHelper.handleCrop(data, 360);
                                    // A null bitmap from the crop result is reported with a toast
                                    // and nothing is saved.
                                    if (bitmap != null) {
                                        // The millisecond timestamp gives each stored photo a new
                                        // file name, so a replacement is written to a new file and
                                        // the gallery row is pointed at it.
                                        String Picture_name = "pc_" + new Date().getTime() + ".jpg";
                                        FileHelper.StoreImage(mContext, bitmap, Picture_name);
                                        try {
                                            AssetGalleryDB assetGalleryDB = new AssetGalleryDB(mContext);
                                            OEValues values = new OEValues();
                                            long lastrecord_id;
                                            // With a target mid only local_path changes on that
                                            // row; otherwise a new Received row is linked to both
                                            // the asset line and the request so LoadGalleryData
                                            // finds it.
                                            if (!updateMid.equalsIgnoreCase("")) {
                                                values.put("local_path", Picture_name);
                                                OEDataRow row = assetGalleryDB.select(updateMid);
                                                assetGalleryDB.update(values, row.getInt("id"));
                                                lastrecord_id = row.getInt("id");
                                            } else {
                                                values.put("local_path", Picture_name);
                                                values.put("type", "Received");
                                                values.put("salesman_asset_line_id", assetMasterLineRow.getInt("id"));
                                                values.put("salesman_asset_request_id", assetRequestRow.getInt("id"));
                                                lastrecord_id = assetGalleryDB.create(values);
                                            }
                                            // RefreshPage reloads rows through the adapter's
                                            // notifyDataSetChanged, so the new or changed photo
                                            // appears before the upload starts.
                                            RefreshPage();
                                            OEDataRow row = assetGalleryDB.select((int) lastrecord_id);
                                            // The saved row becomes the replacement target, so
                                            // another crop without a tile click overwrites this
                                            // photo instead of adding one.
                                            updateMid = row.getString("mid");
                                            // Pending gallery images are uploaded in the
                                            // background; the completion callable does nothing, so
                                            // no result is shown here.
                                            BaseFragment.PerformBackGroundTask(mContext, "Uploading Asset Image", new Callable<String>() {
                                                @Override
                                                public String call() throws Exception {
                                                    AssetService.uploadAssetGallery(mContext);
                                                    return null;
                                                }
                                            }, new Callable<String>() {
                                                @Override
                                                public String call() throws Exception {
                                                    return null;
                                                }
                                            });

                                        } catch (Exception e) {
                                            // A failure while saving the gallery row is only
                                            // printed; the image file stored above is not removed.
                                            e.printStackTrace();
                                        }
                                    } else
                                        Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                                } else if (requestCode == 404) {
                                    Toast.makeText(getActivity(), "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                    // The adapter reads the shared rows field, so it is created after rows has
                    // first been loaded.
                    galleryadapter = new ImageAdapter(getActivity());
                    gallery.setAdapter(galleryadapter);

                    confirm.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View v) throws Exception {
                            SalesmanAssetMasterLineDB salesmanAssetMasterLineDB = new SalesmanAssetMasterLineDB(mContext);
                            // The condition id is the selected spinner item's id, cast to Integer
                            // to match the ids loaded from the condition table.
                            int condition_id = (Integer) ((SpinnerObject) spn_asset_condition.getSelectedItem()).getId();
                            OEDataRow assetMasterLineRow = salesmanAssetMasterLineDB.select(assetRequestRow.getM2ORecord("asset_id").getID());
                            OEValues values = new OEValues();
                            values.put("receive_condition_id", condition_id);
                            values.put("status", "Received");
                            values.put("received_date", OEDate.getDate());
                            values.put("receiver_comments", edtComment.getText().toString());
                            SalesmanAssetRequestDB salesmanAssetRequestDB = new SalesmanAssetRequestDB(mContext);
                            // The request gets status Received with the chosen condition, today's
                            // date and the comment text.
                            salesmanAssetRequestDB.update(values, assetRequestRow.getInt("id"));

                            values = new OEValues();
                            values.put("status", "Received");
                            // The line also becomes Received; a positive next_activity_days sets
                            // next_activity_date that many days after today, for example 30 gives
                            // today plus 30 days, while zero or a missing field leaves
                            // next_activity_date out of the update.
                            if (assetMasterRow.hasField("next_activity_days") && assetMasterRow.getInt("next_activity_days") > 0) {
                                values.put("next_activity_date", OEDate.getDayAfter(assetMasterRow.getInt("next_activity_days")));
                            }
                            salesmanAssetMasterLineDB.update(values, assetMasterLineRow.getInt("id"));
                            BeatOrdersDB beatOrdersDB = new BeatOrdersDB(getActivity());
                            // The receipt is logged locally as a beat activity before the
                            // background upload below.
                            beatOrdersDB.CreateBeatActivity("Salesman Asset Receive", 0, 0, 0, "Salesman Asset", false, 0);
                            // The first callable uploads beat orders, then salesman asset
                            // requests, then asset lines, in that order; the second opens the
                            // request list.
                            PerformBackGroundTask(mContext, "Uploading Salesman Request", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    BeatOrdersService.PerformUpload(mContext);
                                    SalesmanAssetRequestDB.uploadSalesmanAsset(mContext);
                                    SalesmanAssetMasterLineDB.uploadSalesmanAssetMasterLine(mContext);
                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    new AppScope(mContext).main().startChildFragment(new SalesmanAssetRequestList(), null, false);
                                    return null;
                                }
                            });
                        }
                    });
                }
            }
        } catch (
                Exception e) {
            // Any failure while loading rows or wiring views is only printed; the inflated layout
            // is still returned.
            e.printStackTrace();
        }
        return root;
    }

    /**
     * Returns the Received gallery rows of the request and appends a placeholder with id 0 when
     * there are fewer than three, so the grid shows an add tile until three photos exist. Example:
     * two photos give three entries, the last being the add tile; three or more give no add tile,
     * so photos can then only be replaced.
     */
    private List<OEDataRow> LoadGalleryData(int salesman_asset_request_id) throws Exception {
        AssetGalleryDB assetGalleryDB = new AssetGalleryDB(mContext);
        List<OEDataRow> assetGalleryRows = assetGalleryDB.select("type = 'Received' and salesman_asset_request_id = ?", new String[]{salesman_asset_request_id + ""});
        if (assetGalleryRows.size() < 3) {
            OEDataRow psdRow = new OEDataRow();
            psdRow.put("id", 0);
            assetGalleryRows.add(psdRow);
        }
        return assetGalleryRows;
    }


    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new SalesmanAssetRequestDB(context);
    }

    @Override
    protected String setFragmentTitle() {
        return "Receive Asset";
    }

    private void RefreshPage() {
        galleryadapter.notifyDataSetChanged();
    }

    /**
     * Grid adapter over the shared rows field; each tile shows a stored Received photo or, for the
     * placeholder row, an upload icon, and tapping a tile chooses which row the next photo is
     * saved to.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context context;

        public ImageAdapter(Context context) {
            this.context = context;
            TypedArray attr = context.obtainStyledAttributes(R.styleable.MyGallery);
            attr.recycle();
        }

        @Override
        public void notifyDataSetChanged() {
            try {
                rows = LoadGalleryData(assetRequestRow.getInt("id"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.notifyDataSetChanged();
            gallery.setSelection(gallery.getChildCount());
        }

        @Override
        public int getCount() {
            // A rows field that was never loaded gives an empty grid instead of an error.
            if (rows == null)
                return 0;
            else
                return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new 200 by 200 view is built on every call; convertView is not reused.
            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(new Gallery.LayoutParams(200, 200));
            if (rows.get(position).getInt("id") == 0)
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_upload_image));
            else
                AssetGalleryDB.DisplayImage(context, imageView, rows.get(position));
            imageView.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    // Tapping the add tile clears updateMid so the next crop creates a new row;
                    // tapping a photo sets its mid so the next crop replaces that photo. The
                    // result handler set in onCreateView then acts on this value once the chosen
                    // image comes back.
                    if (rows.get(position).getInt("id") == 0)
                        updateMid = "";
                    else
                        updateMid = rows.get(position).getString("mid");
                    CameraHelper.selectImage(getActivity());
                }
            });
            return imageView;
        }
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }
}
