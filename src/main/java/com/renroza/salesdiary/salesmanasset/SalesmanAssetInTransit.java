/*
 * Screen where a salesman marks an assigned asset as sent ("In Transit"), attaches photos of it
 * and records courier details. onCreateView loads the request named by the "asset_request_id"
 * argument and fills the views. It registers a result listener on the main activity that turns
 * picked, captured and cropped images into AssetGalleryDB rows. The grid adapter's tile taps set
 * updateMid before image selection starts, so each crop result either replaces the chosen photo or
 * adds a new one. The fields rows and updateMid are shared by the adapter, the result listener and
 * LoadGalleryData. Confirm writes the request and the asset line, logs a beat activity, uploads in
 * the background and then returns to the request list.
 */
package com.renroza.salesdiary.salesmanasset;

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
import java.util.List;
import java.util.concurrent.Callable;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

public class SalesmanAssetInTransit extends BaseFragment {
    /**
     * Request being shown; it stays null when no usable argument is passed, and the adapter and
     * confirm handler read it later.
     */
    OEDataRow assetRequestRow;
    Bundle bundle;
    /**
     * Gallery tiles for this request, with a trailing id-0 placeholder while fewer than three
     * images exist; LoadGalleryData replaces the list and the adapter reads it.
     */
    List<OEDataRow> rows;
    /**
     * The mid of the gallery row the next cropped image overwrites; empty means the crop creates a
     * new row instead.
     */
    String updateMid = "";
    private GridView gallery;
    private ImageAdapter galleryadapter;

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // The request table is the database this fragment reports to BaseFragment.
        return new SalesmanAssetRequestDB(context);
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // Returning null means this fragment adds no drawer entries of its own.
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        return "In Transit Asset";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.salesman_asset_intransit, container, false);
        try {
            final ModifiedSearchableSpinner spn_asset_condition = (ModifiedSearchableSpinner) view.findViewById(R.id.spn_asset_condition);
            final EditText edtComment = (EditText) view.findViewById(R.id.edtComment);
            final EditText courier_name = (EditText) view.findViewById(R.id.courier_name);
            final EditText tracking_ref = (EditText) view.findViewById(R.id.tracking_ref);
            LinearLayout confirm = (LinearLayout) view.findViewById(R.id.confirm);
            LinearLayout cancel = (LinearLayout) view.findViewById(R.id.cancel);
            TextView txtAssetMasterName = (TextView) view.findViewById(R.id.assetMasterName);
            TextView txtAssetName = (TextView) view.findViewById(R.id.tvAssetName);
            TextView txtassigndBy = (TextView) view.findViewById(R.id.tvAssignedBy);
            TextView txtRequestedDate = (TextView) view.findViewById(R.id.tvRequestedDate);
            TextView txtAssignedDate = (TextView) view.findViewById(R.id.tvAssignedDate);

            final ImageView image = (ImageView) view.findViewById(R.id.listitem_circularimage_selector);
            gallery = (GridView) view.findViewById(R.id.btlgallery);

            bundle = getArguments();
            // Everything below runs only for a non-zero request id, so without one the layout
            // shows blank fields and confirm and cancel have no listeners.
            if (bundle != null && bundle.containsKey("asset_request_id") && bundle.getInt("asset_request_id") != 0) {
                assetRequestRow = new SalesmanAssetRequestDB(mContext).select(bundle.getInt("asset_request_id"));
                // Both the master and the line are looked up through the request's many-to-one
                // ids, so a request missing either link throws and is caught at the end of the
                // method.
                final OEDataRow assetMasterRow = new SalesmanAssetMasterDB(mContext).select(assetRequestRow.getM2ORecord("asset_master_id").getID());
                final OEDataRow assetMasterLineRow = new SalesmanAssetMasterLineDB(mContext).select(assetRequestRow.getM2ORecord("asset_id").getID());
                // Only active conditions belonging to this asset master fill the spinner, keyed by
                // id and labelled by name.
                String where = "asset_master_id = ? and active = 'true'";
                String arg[] = new String[]{"" + assetMasterRow.getInt("id")};


                SalesmanAssetConditionDB condb = new SalesmanAssetConditionDB(getActivity());
                List CondArrayList = condb.SelectSpinnerData("id", "name", where, arg, null);
                ArrayAdapter condadapter = new ArrayAdapter(getActivity(), R.layout.spinner_item_newui, CondArrayList);
                spn_asset_condition.setAdapter(condadapter);
                txtAssetMasterName.setText(assetMasterRow.getString("name"));
                txtAssetName.setText(assetMasterLineRow.getString("name"));
                txtassigndBy.setText(assetRequestRow.getM2ORecord("assigned_by").browse().getString("user_name"));
                // Dates are converted to local time first, then reformatted from the stored day
                // format to the display format; assigned_date goes through the same steps below.
                String dt = OEDate.convertToDisplayDate(OEDate.convertToLocalDate(assetRequestRow.getString("requested_date")), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat);
                txtRequestedDate.setText(dt);
                dt = OEDate.convertToDisplayDate(OEDate.convertToLocalDate(assetRequestRow.getString("assigned_date")), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat);
                txtAssignedDate.setText(dt);
                // Cancel discards the form and opens the request list again without saving
                // anything.
                cancel.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View view) throws Exception {
                        AppScope appscope = new AppScope(mContext);
                        appscope.main().startChildFragment(new SalesmanAssetRequestList(), null, false);
                    }
                });

                // The placeholder is appended after stored rows, so row 0 is a stored image
                // whenever size exceeds one. Examples: no images gives size 1, placeholder only,
                // and updateMid stays empty; one image gives size 2, so updateMid becomes that
                // image's mid and the next crop replaces it.
                rows = LoadGalleryData(assetRequestRow.getInt("id"));
                if (rows.size() > 1)
                    updateMid = rows.get(0).getString("mid");
                // One listener handles all three steps of the image flow: a pick or capture result
                // starts a crop, and the crop result saves the image. Results other than RESULT_OK
                // are ignored.
                scope.main().setResponseListener(new ResponseListener() {
                    @Override
                    public void ResultResponse(int requestCode, int resultCode, Intent data) throws IOException {
                        if (resultCode == getActivity().RESULT_OK) {
                            if (requestCode == Crop.REQUEST_PICK) {
                                CameraHelper.beginCrop(getActivity(), data.getData(), 2);
                            } else if (requestCode == 1) {
                                File testFile = FileHelper.getLocalFile(mContext, "temp.jpg");
                                if (testFile.exists()) {
                                    CameraHelper.beginCrop(getActivity(), Uri.fromFile(testFile), 2);
                                } else {
                                    Toast.makeText(getActivity(), "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                                }
                            } else if (requestCode == UCrop.REQUEST_CROP) {
                                Bitmap bitmap = CameraHelper.handleCrop(data, 360);
                                if (bitmap != null) {
                                    // The file name is "pc_" followed by the current epoch
                                    // milliseconds, so each crop gets its own file and a replaced
                                    // row simply points to the new name.
                                    String fname = "pc_" + new java.util.Date().getTime() + ".jpg";
                                    FileHelper.StoreImage(mContext, bitmap, fname);
                                    try {
                                        AssetGalleryDB assetgallerydb = new AssetGalleryDB(mContext);
                                        OEValues values = new OEValues();
                                        long lastid = 0;
                                        // A non-empty updateMid only repoints the local_path of
                                        // that row. Otherwise a new row is linked to this request
                                        // and asset line with type "In Transit", which is the
                                        // filter LoadGalleryData uses.
                                        if (!updateMid.equalsIgnoreCase("")) {
                                            values.put("local_path", fname);
                                            OEDataRow assetRow = assetgallerydb.select(updateMid);
                                            assetgallerydb.update(values, assetRow.getInt("id"));
                                            lastid = assetRow.getInt("id");
                                        } else {
                                            values.put("local_path", fname);
                                            values.put("type", "In Transit");
                                            values.put("salesman_asset_line_id", assetMasterLineRow.getInt("id"));
                                            values.put("salesman_asset_request_id", assetRequestRow.getInt("id"));
                                            lastid = assetgallerydb.create(values);
                                        }
                                        // The refresh reloads rows from the database, so the new
                                        // or changed row shows at once.
                                        RefreshPage();
                                        // The row is read back by id to get its mid. Storing it in
                                        // updateMid means a later crop without a tile tap
                                        // overwrites this same image rather than adding another.
                                        OEDataRow mLastInsertRedx = assetgallerydb.select((int) lastid);
                                        updateMid = mLastInsertRedx.getString("mid");
                                        // The upload pushes the gallery table through AssetService
                                        // off the UI thread; the second callable does nothing once
                                        // it finishes.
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
                                        e.printStackTrace();
                                    }

                                } else {
                                    Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                                }
                            } else if (requestCode == 404)
                                Toast.makeText(getActivity(), "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // The adapter reads the shared rows field, which is already filled above, so the
                // grid shows existing images and the placeholder at once.
                galleryadapter = new ImageAdapter(getActivity());
                gallery.setAdapter(galleryadapter);
                final SalesmanAssetMasterDB salesmanassetmasterdb = new SalesmanAssetMasterDB(mContext);
                final String finalImagepath = assetMasterRow.getString("asset_master_local_path");
                // The master photo comes from three places in turn: a recorded local path, then a
                // cached "<store_fname>.png" file, then a background download. Missing files fall
                // back to the upload icon.
                if (assetMasterRow.hasField("asset_master_local_path")) {
                    File file = new File(mContext.getExternalFilesDir("salesdiary") + "/" + assetMasterRow.getString("asset_master_local_path"));
                    if (file.exists()) {
                        final Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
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
                } else {
                    final ImageView finalImage1 = image;
                    // The cached file name is store_fname plus ".png", the same extension the
                    // download below asks for.
                    if (assetMasterRow.hasField("store_fname")) {
                        final String fname = assetMasterRow.getString("store_fname") + ".png";
                        String path = mContext.getExternalFilesDir("salesdiary") + "/" + fname;
                        File file = new File(path);
                        if (file.exists()) {
                            OEValues values = new OEValues();
                            values.put("asset_master_local_path", fname);
                            // Recording the found file name with SYNCED status saves the local
                            // path so later visits take the first branch.
                            salesmanassetmasterdb.update(values, assetMasterRow.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                            final Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                            finalImage1.setImageBitmap(myBitmap);
                            image.setOnClickListener(new SingleClickListener() {
                                @Override
                                public void onClicked(View view) throws Exception {
                                    FileHelper.showFullImage(mContext, myBitmap);
                                }
                            });
                        } else {
                            // The first callable downloads the file in the background and stores
                            // its local name. The second callable then re-reads the master row and
                            // shows the image if the file now exists.
                            BaseFragment.PerformBackGroundTask(mContext, "Fetching Asset Image", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    String fname1 = FileHelper.downloadFile(mContext, salesmanassetmasterdb, assetMasterRow.getString("store_fname"), "png");
                                    OEValues values = new OEValues();
                                    values.put("asset_master_local_path", fname1);
                                    salesmanassetmasterdb.update(values, assetMasterRow.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    OEDataRow row = salesmanassetmasterdb.select(assetMasterRow.getInt("id"));
                                    if (row.hasField("asset_master_local_path")) {
                                        File file = new File(mContext.getExternalFilesDir("salesdiary") + "/" + row.getString("asset_master_local_path"));
                                        if (file.exists()) {
                                            // The image is set only when finalImagepath, read
                                            // before the download, equals the path read from
                                            // assetMasterRow; a path written during the download
                                            // is seen only through the re-read row.
                                            if (finalImagepath.equalsIgnoreCase(assetMasterRow.getString("asset_master_local_path"))) {
                                                final Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                                finalImage1.setImageBitmap(myBitmap);
                                                image.setOnClickListener(new SingleClickListener() {
                                                    @Override
                                                    public void onClicked(View view) throws Exception {
                                                        FileHelper.showFullImage(mContext, myBitmap);
                                                    }
                                                });
                                            }
                                        } else {
                                            finalImage1.setImageResource(R.drawable.ic_upload_photo);


                                        }
                                    } else {
                                        finalImage1.setImageResource(R.drawable.ic_upload_photo);

                                    }
                                    return null;
                                }
                            });
                        }

                    } else {
                        finalImage1.setImageResource(R.drawable.ic_upload_photo);

                    }

                }
                // Confirm needs a selected condition; a null selection or one that is not a
                // SpinnerObject throws inside onClicked.
                confirm.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View view) throws Exception {
                        final SalesmanAssetMasterLineDB salesmanassetmasterlinedb = new SalesmanAssetMasterLineDB(mContext);

                        int condId = (int) ((SpinnerObject) spn_asset_condition.getSelectedItem()).getId();
                        // The asset line is read fresh here so the salesman who holds it now is
                        // current when it is moved to previous_salesman_id.
                        OEDataRow assetrecord = salesmanassetmasterlinedb.select(assetRequestRow.getM2ORecord("asset_id").getID());
                        OEValues values = new OEValues();
                        // The request records send condition, status, today's date as sent date,
                        // and the free-text comment, courier name and tracking reference exactly
                        // as typed, empty strings included.
                        values.put("send_condition_id", condId);
                        values.put("status", "In Transit");
                        values.put("sent_date", OEDate.getDate());
                        values.put("sender_comments", edtComment.getText().toString());
                        values.put("courier_name", courier_name.getText().toString());
                        values.put("tracking_ref", tracking_ref.getText().toString());
                        SalesmanAssetRequestDB salesmanAssetRequestDB = new SalesmanAssetRequestDB(mContext);
                        salesmanAssetRequestDB.update(values, assetRequestRow.getInt("id"));
                        // A new values object is needed so the request fields above are not also
                        // written to the asset line. The line moves to the request's salesman and
                        // remembers its previous holder.
                        values = new OEValues();
                        values.put("status", "In Transit");
                        values.put("previous_salesman_id", assetrecord.getM2ORecord("salesman_id").getID());
                        values.put("salesman_id", assetRequestRow.getM2ORecord("salesman_id").getID());
                        salesmanassetmasterlinedb.update(values, assetrecord.getInt("id"));
                        BeatOrdersDB db = new BeatOrdersDB(getActivity());
                        // A beat activity is logged locally so the action appears in the
                        // salesman's beat record; the zeros and false are passed as fixed values.
                        db.CreateBeatActivity("Salesman Asset In Transit", 0, 0, 0, "Salesman Asset", false, 0);
                        // Uploads run in order: beat orders, then asset requests, then asset
                        // lines. Only after they finish does the second callable return to the
                        // request list.
                        BaseFragment.PerformBackGroundTask(mContext, "Uploading In Transit Asset", new Callable<String>() {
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
                                AppScope appscope = new AppScope(mContext);
                                appscope.main().startChildFragment(new SalesmanAssetRequestList(), null, false);
                                return null;
                            }
                        });
                    }
                });
            }
        } catch (Exception e) {
            // Any lookup or binding failure is only printed, so the partly filled view is still
            // returned.
            e.printStackTrace();
        }
        return view;
    }

    private void RefreshPage() {
        // The adapter's override reloads rows from the database before notifying the grid.
        galleryadapter.notifyDataSetChanged();
    }

    /**
     * Both assigns the rows field and returns it, so callers that store the result keep the same
     * list.
     */
    private List<OEDataRow> LoadGalleryData(int assetRequestId) throws Exception {
        AssetGalleryDB assetgallerydb = new AssetGalleryDB(mContext);
        rows = assetgallerydb.select("type = 'In Transit' and salesman_asset_request_id = ?", new String[]{assetRequestId + ""});
        // Placeholder tile (id 0) for adding a new image while fewer than three exist
        if (rows.size() < 3) {
            OEDataRow oeDataRow = new OEDataRow();
            oeDataRow.put("id", 0);
            rows.add(oeDataRow);
        }
        return rows;
    }

    /**
     * Inner class so it shares rows, updateMid, assetRequestRow and gallery with the fragment.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context context;

        public ImageAdapter(Context context) {
            this.context = context;
            TypedArray a = context.obtainStyledAttributes(R.styleable.MyGallery);
            a.recycle();
        }

        /**
         * Reloading happens before super is called, so the grid redraws from current database
         * rows. If loading fails, the old list is kept. Selecting the child count moves the grid
         * toward its last item.
         */
        public void notifyDataSetChanged() {
            try {
                rows = LoadGalleryData(assetRequestRow.getInt("id"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.notifyDataSetChanged();
            gallery.setSelection(gallery.getChildCount());
        }

        /**
         * A null rows gives an empty grid rather than an exception.
         */
        public int getCount() {
            if (rows == null)
                return 0;
            return rows.size();
        }

        public Object getItem(int position) {
            return rows.get(position);
        }

        public long getItemId(int position) {
            // Position doubles as the id; no stable ids are used.
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new 200x200 ImageView is built on every call, and convertView is not reused.
            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(new Gallery.LayoutParams(200, 200));
            // The id-0 row is the placeholder created in LoadGalleryData, so it shows the upload
            // icon instead of a stored image.
            if (rows.get(position).getInt("id") == 0) {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_upload_image));
            } else {
                AssetGalleryDB.DisplayImage(context, imageView, rows.get(position));
            }
            imageView.setOnClickListener(new SingleClickListener() {

                @Override
                public void onClicked(View view) throws Exception {
                    // Tapping the placeholder clears updateMid so the next crop creates a row.
                    // Tapping an image stores its mid so the crop replaces that image. updateMid
                    // must be set before selectImage starts, because the result listener reads it
                    // later.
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
}
