/*
 * Records a condition check on one asset line held by the salesman, with optional photos, and
 * queues it for upload. onCreateView reads the asset line id from the arguments and loads the
 * line, its master and the master's active conditions. It wires photo picking through the host
 * activity's result listener: a picked or captured image is cropped, saved as a local file and
 * stored as a gallery row tied to an activity id reserved up front. The grid adapter and the
 * preview share the rows list and updateMid, which decides whether the next cropped photo replaces
 * a gallery row or adds one. Confirm writes the activity record and a beat activity, uploads in a
 * fixed order, then opens the asset list.
 */
package com.renroza.salesdiary.salesmanasset;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.RelativeLayout;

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
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

/**
 * View state is kept in fields so the crop result listener and the grid adapter, both created
 * inside onCreateView, can read and change it after that method returns.
 */
public class SalesmanAssetActivity extends BaseFragment {
    android.widget.ImageView assetImage;
    RelativeLayout image_lyt;
    private ImageAdapter galleryadapter;
    private GridView gallery;
    Bundle bundle;
    /**
     * Taken from SalesmanAssetActivityDB.getNewId() before any activity record exists; gallery
     * rows created here are linked to it through salesman_asset_activity_id, and the grid reloads
     * its rows by it.
     */
    int new_activity_id;
    /**
     * Gallery rows as returned by LoadGalleryData, so the list may end with a placeholder row
     * whose id is 0; the adapter reads it by position, and each refresh replaces the whole list.
     */
    List<OEDataRow> rows;
    /**
     * Mid of the gallery row that the next cropped photo overwrites; empty means the next photo
     * creates a new row. Tapping a stored image or saving a photo sets it, and tapping the
     * placeholder cell clears it.
     */
    String updateMid = "";

    /**
     * Builds the screen and attaches every listener in one pass; the result listener, adapter and
     * button handlers all capture the rows and views loaded here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Layout
        View view = inflater.inflate(R.layout.salesman_asset_activity,
                container, false);
        // Any exception while loading rows or wiring views is printed and swallowed, so the
        // inflated view is still returned, possibly with empty labels and no listeners.
        try {
            final ModifiedSearchableSpinner spn_asset_condition = (ModifiedSearchableSpinner) view
                    .findViewById(R.id.spn_asset_condition);
            final EditText edtComment = (EditText) view.findViewById(R.id.edtComment);

            LinearLayout btn_confirm = (LinearLayout) view.findViewById(R.id.confirm);
            LinearLayout btn_cancel = (LinearLayout) view.findViewById(R.id.cancel);
            android.widget.TextView assetMasterName = (android.widget.TextView) view.findViewById(R.id.assetMasterName);
            android.widget.TextView tvAssetName = (android.widget.TextView) view.findViewById(R.id.tvAssetName);
            android.widget.TextView tvRequestedDate = (android.widget.TextView) view.findViewById(R.id.tvRequestedDate);
            final ImageView imageView = (ImageView) view.findViewById(R.id.listitem_circularimage_selector);
            gallery = (GridView) view.findViewById(R.id.btlgallery);
            assetImage = (android.widget.ImageView) view.findViewById(R.id.assetImage);
            image_lyt = (android.widget.RelativeLayout) view.findViewById(R.id.image_lyt);
            SalesmanAssetActivityDB salesmanAssetActivityDB = new SalesmanAssetActivityDB(mContext);
            // The id is reserved here rather than on confirm because photos can be attached before
            // the activity is saved, and those gallery rows need an id to point at.
            new_activity_id = salesmanAssetActivityDB.getNewId();

            bundle = getArguments();
            // Everything below, including the confirm and cancel handlers, is wired only when a
            // nonzero asset_id argument is passed; otherwise the bare layout is shown and its
            // buttons do nothing.
            if (bundle != null && bundle.containsKey("asset_id") && bundle.getInt("asset_id") != 0) {
                SalesmanAssetMasterLineDB assetMasterLineDB = new SalesmanAssetMasterLineDB(mContext);
                // asset_id is the id of a SalesmanAssetMasterLineDB row; its asset_master_id
                // many-to-one leads to the master record loaded next.
                final OEDataRow assetMasterLineRow = assetMasterLineDB
                        .select(bundle.getInt("asset_id"));
                SalesmanAssetMasterDB salesmanAssetMasterDB = new SalesmanAssetMasterDB(mContext);
                final OEDataRow assetMasterRow = salesmanAssetMasterDB
                        .select(assetMasterLineRow.getM2ORecord(
                                "asset_master_id").getID());
                String[] args = new String[]{assetMasterRow.getInt("id") + ""};
                SalesmanAssetConditionDB conditionDB = new SalesmanAssetConditionDB(getActivity());
                // Only the active conditions of this master feed the spinner; the id of the
                // selected SpinnerObject becomes condition_id on confirm.
                List<SpinnerObject> lstCondition = conditionDB
                        .SelectSpinnerData("id", "name", "asset_master_id = ? and active = 'true'", args, null);
                spn_asset_condition.setAdapter(new ArrayAdapter<SpinnerObject>(
                        getActivity(), R.layout.spinner_item_newui, lstCondition));

                // The master name and the line name fill the header, so both records must have
                // loaded before this point.
                assetMasterName.setText(assetMasterRow.getString("name"));
                tvAssetName.setText(assetMasterLineRow.getString("name"));
                // received_date is first converted to local time, then reformatted from the stored
                // day format into the display format.
                tvRequestedDate
                        .setText(OEDate.convertToDisplayDate(OEDate
                                        .convertToLocalDate(assetMasterLineRow
                                                .getString("received_date")),
                                OEDate.androidDayFormat,
                                OEDate.androidDisplayDayFormat));

                // Cancel leaves without writing anything, although photos already cropped on this
                // screen stay stored as gallery rows.
                btn_cancel.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        // go back to the previous screen
                        scope.main().onBackPressed();
                    }
                });

                // With a freshly reserved id this usually finds no stored images; the call still
                // fills the shared rows field that the adapter reads.
                rows = LoadGalleryData(new_activity_id);
                // LoadGalleryData appends a placeholder when fewer than three rows exist, so a
                // size above one means at least one stored image and row 0 is a real one: 0 stored
                // gives 1 row, 1 stored gives 2, 3 stored gives 3 with no placeholder.
                if (rows.size() > 1) {
                    AssetGalleryDB.DisplayImage(mContext, assetImage, rows.get(0));
                    image_lyt.setVisibility(View.VISIBLE);
                    // Making the first image the replace target means a crop started from the
                    // preview overwrites it instead of adding a row.
                    updateMid = rows.get(0).getString("mid");
                } else {
                    image_lyt.setVisibility(View.GONE);
                }
                image_lyt.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        // Tapping the preview starts image selection without clearing updateMid,
                        // so the resulting photo replaces the image currently shown there.
                        CameraHelper.selectImage(getActivity());
                    }
                });
                // The host activity forwards its activity results here; only RESULT_OK results are
                // handled, so a cancelled pick, capture or crop does nothing.
                scope.main().setResponseListener(new ResponseListener() {
                    @Override
                    public void ResultResponse(int requestCode, int resultCode, Intent data) throws IOException {
                        if (resultCode == android.app.Activity.RESULT_OK) {
                            if (requestCode == Crop.REQUEST_PICK) {
                                // A picked image is not stored directly; it goes to the crop step
                                // first, whose result comes back under UCrop.REQUEST_CROP.
                                CameraHelper.beginCrop(getActivity(), data.getData(), 2);
                            } else if (requestCode == 1) {
                                // This branch reads the camera capture from the local file
                                // temp.jpg and shows a failure message if that file was never
                                // written.
                                java.io.File tempCameraPhoto = FileHelper.getLocalFile(mContext, "temp.jpg");
                                if (tempCameraPhoto.exists()) {
                                    CameraHelper.beginCrop(getActivity(), android.net.Uri.fromFile(tempCameraPhoto), 2);
                                } else {
                                    android.widget.Toast.makeText(getActivity(), "Failed to fetch captured image . . . ",
                                            android.widget.Toast.LENGTH_SHORT).show();
                                }
                            } else if (requestCode == UCrop.REQUEST_CROP) {
                                // handleCrop is called with 360 and returns null on failure, which
                                // leads to the toast below instead of saving anything.
                                android.graphics.Bitmap bitmap = CameraHelper
                                        .handleCrop(data, 360);
                                if (bitmap != null) {
                                    // The file name is pc_ plus the current time in milliseconds
                                    // plus .jpg; only this key, not the bitmap, is written to the
                                    // gallery row as local_path.
                                    String imgKey = "pc_" + new java.util.Date().getTime() + ".jpg";
                                    FileHelper.StoreImage(mContext, bitmap, imgKey);
                                    try {
                                        AssetGalleryDB assetGalleryDB = new AssetGalleryDB(mContext);
                                        long id;
                                        in.renroza.base.orm.OEValues values = new OEValues();
                                        // On the replace path only local_path changes on the row
                                        // found by updateMid, keeping its type and links; on the
                                        // create path the row is typed Activity and linked both to
                                        // the asset line and to the reserved activity id.
                                        if (!updateMid.equalsIgnoreCase("")) {
                                            values.put("local_path", imgKey);
                                            OEDataRow row = assetGalleryDB.select(updateMid);
                                            assetGalleryDB.update(values, row.getInt("id"));
                                            id = row.getInt("id");
                                        } else {
                                            values.put("local_path", imgKey);
                                            values.put("type", "Activity");
                                            values.put("salesman_asset_line_id", assetMasterLineRow.getInt("id"));
                                            values.put("salesman_asset_activity_id", new_activity_id);
                                            id = assetGalleryDB.create(values);
                                        }
                                        // RefreshPage reloads rows from the database through the
                                        // adapter's notifyDataSetChanged override, so the new or
                                        // changed row appears in the grid.
                                        RefreshPage();
                                        assetImage.setImageBitmap(bitmap);
                                        image_lyt.setVisibility(View.VISIBLE);
                                        // Re-reading the row by its id sets updateMid to that
                                        // row's mid, so a later crop started from the preview
                                        // overwrites this same photo; tapping the placeholder
                                        // clears it to add another.
                                        updateMid = assetGalleryDB.select((int) id).getString("mid");
                                        // The gallery upload runs in the background with an empty
                                        // completion step; UpdateAssetActivityDependencies later
                                        // rewrites these rows' activity link to the server id and
                                        // marks them unsynced, so they are sent again.
                                        PerformBackGroundTask(mContext, "Uploading Asset Image", new Callable<String>() {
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
                                        // A database or upload failure is only printed; by then
                                        // the image file has already been written by StoreImage.
                                        e.printStackTrace();
                                    }
                                } else {
                                    android.widget.Toast.makeText(mContext, "Failed to fetch captured image . . . ",
                                            android.widget.Toast.LENGTH_SHORT).show();
                                }
                            } else if (requestCode == 404) {
                                // Request code 404 is handled as a failed crop and only shows a
                                // message.
                                android.widget.Toast.makeText(getActivity(), "Failed to crop image . . . ",
                                        android.widget.Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });

                // The adapter reads the shared rows field, which LoadGalleryData has already
                // filled, so the grid has data as soon as it draws.
                galleryadapter = new ImageAdapter(getActivity());
                gallery.setAdapter(galleryadapter);

                // Declared in onCreateView so the background download callables below can capture
                // it.
                SalesmanAssetMasterDB assetMasterDB = new SalesmanAssetMasterDB(mContext);

                // Read from the row as loaded, before any background update; the completion step
                // below compares against it before drawing the downloaded image.
                String finalImagepath = assetMasterRow.getString("asset_master_local_path");
                // The master picture comes from one of three sources in turn: a recorded local
                // path, a local png named after store_fname, or a download by store_fname; a
                // missing file falls back to the upload-photo icon.
                if (assetMasterRow.hasField("asset_master_local_path")) {
                    // Image files live under the app's external files directory salesdiary, joined
                    // with the stored relative name.
                    java.io.File file = new java.io.File(mContext.getExternalFilesDir("salesdiary") + "/" + assetMasterRow.getString("asset_master_local_path"));
                    if (file.exists()) {
                        final android.graphics.Bitmap myBitmap = android.graphics.BitmapFactory.decodeFile(file.getAbsolutePath());
                        imageView.setImageBitmap(myBitmap);
                        // Tapping shows the same decoded bitmap full size; the bitmap is final so
                        // the listener can capture it.
                        imageView.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View v) throws Exception {
                                FileHelper.showFullImage(mContext, myBitmap);
                            }
                        });
                    } else {
                        // A recorded path whose file no longer exists just shows the icon; nothing
                        // is downloaded again in this branch.
                        imageView.setImageResource(R.drawable.ic_upload_photo);
                    }
                } else {
                    if (assetMasterRow.hasField("store_fname")) {
                        // The local file is expected at store_fname with a .png suffix in the
                        // salesdiary directory.
                        String fName = assetMasterRow.getString("store_fname") + ".png";
                        String filePath = mContext.getExternalFilesDir("salesdiary") + "/" + fName;
                        java.io.File file = new java.io.File(filePath);
                        if (file.exists()) {
                            // The found file name is saved on the master with SYNC_STATUS.SYNCED,
                            // so later loads take the first branch instead of checking store_fname
                            // again.
                            in.renroza.base.orm.OEValues values = new OEValues();
                            values.put("asset_master_local_path", fName);
                            assetMasterDB.update(values, assetMasterRow.getInt("id"), in.renroza.base.orm.OEDatabase.SYNC_STATUS.SYNCED);
                            final Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                            imageView.setImageBitmap(myBitmap);
                            imageView.setOnClickListener(new SingleClickListener() {
                                @Override
                                public void onClicked(View v) throws Exception {
                                    FileHelper.showFullImage(mContext, myBitmap);
                                }
                            });
                        } else {
                            // Otherwise the file is downloaded in the background and its name
                            // stored on the master; the second callable then redraws the image.
                            PerformBackGroundTask(mContext, "Fetching Asset Image", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    // downloadFile returns the stored file name, which becomes
                                    // asset_master_local_path, again saved as SYNCED.
                                    String fname = FileHelper.downloadFile(mContext, assetMasterDB, assetMasterRow.getString("store_fname"), "png");
                                    OEValues values = new OEValues();
                                    values.put("asset_master_local_path", fname);
                                    assetMasterDB.update(values, assetMasterRow.getInt("id"), in.renroza.base.orm.OEDatabase.SYNC_STATUS.SYNCED);
                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    // The master row is read again because the captured
                                    // assetMasterRow predates the download and lacks the new path.
                                    OEDataRow assetProductMasterRow = assetMasterDB.select(assetMasterRow.getInt("id"));
                                    if (assetProductMasterRow.hasField("asset_master_local_path")) {
                                        final java.io.File file = new java.io.File(mContext.getExternalFilesDir("salesdiary") + "/" + assetProductMasterRow.getString("asset_master_local_path"));
                                        if (file.exists()) {
                                            if (finalImagepath.equalsIgnoreCase(assetMasterRow.getString("asset_master_local_path"))) {
                                                final android.graphics.Bitmap myBitmap = android.graphics.BitmapFactory.decodeFile(file.getAbsolutePath());
                                                imageView.setImageBitmap(myBitmap);
                                                imageView.setOnClickListener(new SingleClickListener() {
                                                    @Override
                                                    public void onClicked(View v) throws Exception {
                                                        FileHelper.showFullImage(mContext, myBitmap);
                                                    }
                                                });
                                            }
                                        } else {
                                            // The download recorded a path but no file exists
                                            // there, so the icon is shown.
                                            imageView.setImageResource(R.drawable.ic_upload_photo);
                                        }
                                    } else {
                                        // The download left no local path on the row, so the icon
                                        // is shown.
                                        imageView.setImageResource(R.drawable.ic_upload_photo);
                                    }

                                    return null;
                                }
                            });
                        }
                    } else {
                        // A master with neither a local path nor a store_fname has no picture to
                        // show.
                        imageView.setImageResource(R.drawable.ic_upload_photo);
                    }
                }

                // Confirm builds the asset activity from the loaded line and master, the selected
                // condition and the comment, then creates it locally and starts the uploads.
                btn_confirm.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View view) throws Exception {
                        SalesmanAssetActivityDB assetActivityDB = new SalesmanAssetActivityDB(mContext);
                        ResUsersDB resUsersDB = new ResUsersDB(mContext);
                        // The current user's record supplies state_id and sale_team_id; each is
                        // copied into the activity only when the row has that field.
                        OEDataRow user_object = resUsersDB.select(in.renroza.base.user.OEUser.current(mContext).getUserId());
                        int condition_id = (int) ((SpinnerObject) spn_asset_condition
                                .getSelectedItem()).getId();
                        in.renroza.base.orm.OEValues assetvalue = new in.renroza.base.orm.OEValues();
                        assetvalue.put(
                                "salesman_id",
                                in.renroza.base.user.OEUser.current(mContext)
                                        .getUserId());
                        // asset_id holds the asset line id, while asset_master_id holds the master
                        // id.
                        assetvalue.put("asset_id", assetMasterLineRow.getInt("id"));
                        assetvalue.put("asset_master_id",
                                assetMasterRow.getInt("id"));
                        assetvalue.put("condition_id", condition_id);
                        assetvalue.put("comments", edtComment.getText()
                                .toString());
                        // activity_date is taken from OEDate.getDate() when confirm is pressed,
                        // not when the screen opened.
                        assetvalue.put("activity_date", OEDate.getDate());
                        if (user_object.hasField("state_id")) {
                            assetvalue.put("state_id",
                                    user_object.getInt("state_id"));
                        }
                        if (user_object.hasField("sale_team_id")) {
                            assetvalue.put("team_id",
                                    user_object.getInt("sale_team_id"));
                        }
                        // Schedules the next visit: when the master has a positive
                        // next_activity_days, the line's next_activity_date becomes
                        // OEDate.getDayAfter of that count; zero or a missing field leaves the
                        // line unchanged.
                        if (assetMasterRow.hasField("next_activity_days") && assetMasterRow.getInt("next_activity_days") > 0) {
                            in.renroza.base.orm.OEValues lineValues = new OEValues();
                            lineValues.put("next_activity_date", OEDate.getDayAfter(assetMasterRow.getInt("next_activity_days")));
                            SalesmanAssetMasterLineDB masterLineDB = new SalesmanAssetMasterLineDB(mContext);
                            masterLineDB.update(lineValues, assetMasterLineRow.getInt("id"));
                        }

                        BeatOrdersDB beatOrdersService = new BeatOrdersDB(
                                getActivity());
                        String Name = "Salesman Asset Activity";
                        String displayName = "Salesman Asset";
                        int customer_id = 0;
                        int beat_id = 0;
                        int task_id = 0;
                        boolean softdelete = false;
                        int log_id = 0;
                        // A generic beat activity is created first, with zero customer, beat, task
                        // and log ids, so that its id can be stored as activity_id on the asset
                        // activity.
                        int activity_id = beatOrdersService.CreateBeatActivity(
                                Name, customer_id, beat_id, task_id,
                                displayName, softdelete, log_id);
                        assetvalue.put("activity_id", activity_id);
                        assetActivityDB.create(assetvalue);

                        // Uploads run in sequence in one background task: beat orders, asset
                        // requests, master lines, asset activities, then the gallery. The gallery
                        // goes last because the activity upload rewrites gallery rows from the
                        // local activity id to the server id and marks them unsynced.
                        PerformBackGroundTask(mContext, "Uploading Salesman Request", new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                BeatOrdersService.PerformUpload(mContext);
                                SalesmanAssetRequestDB.uploadSalesmanAsset(mContext);
                                SalesmanAssetMasterLineDB.uploadSalesmanAssetMasterLine(mContext);
                                SalesmanAssetActivityDB.uploadSalesmanAssetActivity(mContext);
                                AssetService.uploadAssetGallery(mContext);
                                return null;
                            }
                        }, new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                // Only after the uploads finish does the screen switch to
                                // MyAssetList, through a new AppScope built from the context.
                                new AppScope(mContext).main().startChildFragment(new MyAssetList(), null, false);
                                return null;
                            }
                        });
                    }
                });
            }
        } catch (Exception e) {
            // Failures during setup are printed only; the screen is shown with whatever was wired
            // before the failure.
            e.printStackTrace();

        }
        return view;
    }

    /**
     * Reads the gallery rows linked to the given activity id and appends an unsaved placeholder
     * row with id 0 when fewer than three exist. The result is stored in the rows field as well as
     * returned.
     */
    private List<OEDataRow> LoadGalleryData(int activity_set_id) throws Exception {
        AssetGalleryDB assetGalleryDB = new AssetGalleryDB(mContext);
        String whereclause = "salesman_asset_activity_id = ?";
        String[] args = {"" + activity_set_id};
        rows = assetGalleryDB.select(whereclause, args);
        // For example, 0 stored photos give one add cell, 2 give three cells with the add cell
        // last, and 3 or more give no add cell, so photos can then only be replaced.
        if (rows.size() < 3) {
            OEDataRow row = new OEDataRow();
            row.put("id", 0);
            rows.add(row);
        }
        return rows;
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // The base fragment receives SalesmanAssetRequestDB as its helper; the records this screen
        // writes go through the DB objects created in onCreateView.
        return new SalesmanAssetRequestDB(context);
    }

    /**
     * Relies on the adapter's notifyDataSetChanged override to reload rows before the grid
     * redraws.
     */
    private void RefreshPage() {
        galleryadapter.notifyDataSetChanged();
    }

    /**
     * Grid adapter over the shared rows list: each cell is either a stored photo or the add
     * placeholder, and taps on cells steer updateMid.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context context;

        public ImageAdapter(Context c) {
            context = c;
            android.content.res.TypedArray a = c.obtainStyledAttributes(R.styleable.MyGallery);
            a.recycle();
        }

        /**
         * Reloads rows for the reserved activity id before notifying, so callers need only this
         * call; the selection then moves to the child count, toward the end of the grid.
         */
        @Override
        public void notifyDataSetChanged() {
            try {
                rows = LoadGalleryData(new_activity_id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.notifyDataSetChanged();
            gallery.setSelection(gallery.getChildCount());
        }

        @Override
        public int getCount() {
            // A null list gives an empty grid, covering the case where rows was never loaded.
            if (rows == null)
                return 0;
            return rows.size();
        }

        @Override
        public Object getItem(int i) {
            // Positions index straight into rows, including the placeholder row.
            return rows.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the item id; database ids are not exposed here.
            return i;
        }

        /**
         * A new 200 by 200 ImageView is built on every call; the recycled view argument is not
         * reused.
         */
        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // Create a ImageView.
            android.widget.ImageView imageView = new android.widget.ImageView(context);
            // size
            imageView.setLayoutParams(new Gallery.LayoutParams(200, 200));

            // Id 0 marks the placeholder added by LoadGalleryData, which shows the upload icon
            // instead of a stored image.
            if (rows.get(position).getInt("id") == 0) {
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_upload_photo));
            } else {
                // Stored photos are drawn through AssetGalleryDB.DisplayImage from their gallery
                // row.
                AssetGalleryDB.DisplayImage(context, imageView, rows.get(position));
            }
            imageView.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    // Tapping the placeholder clears updateMid and opens selection, so the next
                    // crop adds a new row; tapping a stored photo does not open selection but
                    // previews it and makes it the target that a crop started from the preview
                    // replaces.
                    if (rows.get(position).getInt("id") == 0) {
                        updateMid = "";
                        CameraHelper.selectImage(getActivity());
                    } else {
                        // The preview is shown here because it is hidden when no stored photo
                        // existed at load time.
                        image_lyt.setVisibility(View.VISIBLE);
                        updateMid = rows.get(position).getString("mid");
                        AssetGalleryDB.DisplayImage(mContext, assetImage, rows.get(position));
                    }
                }
            });
            return imageView;
        }

    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // No drawer items are supplied for this screen.
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        // Title shown for this fragment.
        return "Asset Activity";
    }

}
