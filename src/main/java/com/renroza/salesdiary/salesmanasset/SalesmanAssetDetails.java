/*
 * Displays one salesman asset request as a read-only detail screen, filled from the request row,
 * its linked asset master and serial line, and the user and condition records it points to.
 * onCreateView does all the work when the view is created. It shows sections by status, loads the
 * asset master's picture and the request's gallery rows from local storage, and starts background
 * downloads when they are missing. The request row and the gallery row list are fields shared by
 * onCreateView, the task callbacks and the inner ImageAdapter. The adapter therefore always reads
 * whichever list LoadGalleryData stored last.
 */
package com.renroza.salesdiary.salesmanasset;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.asset.AssetGalleryDB;
import com.renroza.salesdiary.asset.AssetService;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.util.FileHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The request id comes from the fragment arguments. When that id is absent or 0, the views are
 * bound but left unfilled.
 */
public class SalesmanAssetDetails  extends BaseFragment {

    /**
     * Fragment arguments, read once in onCreateView; the int key "asset_request_id" selects the
     * request to show.
     */
    Bundle bundle;
    /**
     * Set in onCreateView and later read by the download callbacks and by
     * ImageAdapter.notifyDataSetChanged for the request id, so it must be loaded before either of
     * them runs.
     */
    OEDataRow assetRequestRow;
    TextView tvAssetName, tvSerialNo, txvRequestedBy, txvRequestedDate, txvRequesterComment, txvAssignedBy, txvAssignedDate, txvAssignerComment, txvSentBy, txvSentDate,txvSentCondition, txvSenderComment, txvReceivedDate, txvReceivedCondition, txvReceiverComment;
    /**
     * Section containers toggled by status; serial_no_lyt is hidden with INVISIBLE, which keeps
     * its space, while the others use GONE, which collapses them.
     */
    LinearLayout assigned_lyt, send_lyt, received_lyt,cancel, serial_no_lyt, image_lyt;
    /**
     * Thumbnail grid backed by ImageAdapter, which reads the rows field.
     */
    private GridView gallery;
    /**
     * Main picture: the asset master's image at first, replaced by a gallery image when a
     * thumbnail is tapped.
     */
    ImageView image;
    TextView courier_name, tracking_ref;
    /**
     * Gallery rows for the current request, replaced as a whole by every LoadGalleryData call and
     * read by each ImageAdapter method; while it is null the adapter reports zero items.
     */
    List<OEDataRow> rows ;
    @Override
    protected String setFragmentTitle() {
        return "Asset Details";
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootview = inflater.inflate(R.layout.salesman_asset_details, container, false);
        tvAssetName = (TextView) rootview.findViewById(R.id.tvAssetName);
        tvSerialNo = (TextView) rootview.findViewById(R.id.tvSerialNo);
        txvRequestedBy = (TextView) rootview.findViewById(R.id.txvRequestedBy);
        txvRequestedDate = (TextView) rootview.findViewById(R.id.txvRequestedDate);
        txvRequesterComment = (TextView) rootview.findViewById(R.id.txvRequesterComment);
        txvAssignedBy = (TextView) rootview.findViewById(R.id.txvAssignedBy);
        txvAssignedDate = (TextView) rootview.findViewById(R.id.txvAssignedDate);
        txvAssignerComment = (TextView) rootview.findViewById(R.id.txvAssignerComment);
        txvSentBy = (TextView) rootview.findViewById(R.id.txvSentBy);
        txvSentDate = (TextView) rootview.findViewById(R.id.txvSentDate);
        txvSentCondition = (TextView) rootview.findViewById(R.id.txvSentCondition);
        txvSenderComment = (TextView) rootview.findViewById(R.id.txvSenderComment);
        courier_name = (TextView) rootview.findViewById(R.id.courier_name);
        tracking_ref = (TextView) rootview.findViewById(R.id.tracking_ref);
        txvReceivedDate = (TextView) rootview.findViewById(R.id.txvReceivedDate);
        txvReceivedCondition = (TextView) rootview.findViewById(R.id.txvReceivedCondition);
        txvReceiverComment = (TextView) rootview.findViewById(R.id.txvReceiverComment);
        gallery = (GridView) rootview.findViewById(R.id.btlgallery);
        serial_no_lyt = (LinearLayout) rootview.findViewById(R.id.serial_no_lyt);
        assigned_lyt = (LinearLayout) rootview.findViewById(R.id.assigned_lyt);
        send_lyt = (LinearLayout) rootview.findViewById(R.id.send_lyt);
        received_lyt = (LinearLayout) rootview.findViewById(R.id.received_lyt);
        image_lyt = (LinearLayout) rootview.findViewById(R.id.image_lyt);
        cancel = (LinearLayout) rootview.findViewById(R.id.cancel);
        image = (ImageView) rootview.findViewById(R.id.listitem_circularimage_selector);

        bundle = getArguments();
        try {
            if (bundle != null){
                // A missing key and an id of 0 are handled alike, and the screen stays blank apart
                // from its static layout.
                if (bundle.containsKey("asset_request_id") && bundle.getInt("asset_request_id") != 0) {
                    assetRequestRow = new SalesmanAssetRequestDB(mContext).select(bundle.getInt("asset_request_id"));

                    // The asset name comes from the master record reached through the request's
                    // asset_master_id many-to-one link; this row is reused below for the picture.
                    OEDataRow assetMaster = new SalesmanAssetMasterDB(mContext).select(assetRequestRow.getM2ORecord("asset_master_id").getID());
                    tvAssetName.setText(assetMaster.getString("name"));
                    // Each stored date is first passed through convertToLocalDate, then
                    // reformatted from androidDayFormat to androidDisplayDayFormat; every date on
                    // this screen uses the same pair of calls.
                    txvRequestedDate.setText(OEDate.convertToDisplayDate(OEDate.convertToLocalDate(assetRequestRow.getString("requested_date")),OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
                    txvRequestedBy.setText(assetRequestRow.getM2ORecord("salesman_id").browse().getString("user_name"));
                    txvRequesterComment.setText(assetRequestRow.getString("requester_comments"));

                    // Start from the minimal state, with only the request section visible. A
                    // status other than the three handled below, or a row with no status field,
                    // keeps this state.
                    serial_no_lyt.setVisibility(View.INVISIBLE);
                    assigned_lyt.setVisibility(View.GONE);
                    send_lyt.setVisibility(View.GONE);
                    received_lyt.setVisibility(View.GONE);

                    // The sections add up by status, and the status text is matched ignoring case.
                    // Assigned reveals serial number and assignment. In Transit adds the sending
                    // details, and Received adds the receipt details on top of both.
                    if(assetRequestRow.hasField("status") && assetRequestRow.getString("status").equalsIgnoreCase("Assigned")) {
                        serial_no_lyt.setVisibility(View.VISIBLE);
                        assigned_lyt.setVisibility(View.VISIBLE);

                        // The serial number is the name of the asset line linked through asset_id,
                        // not of the master record.
                        OEDataRow assetMasterLine = new SalesmanAssetMasterLineDB(mContext).select(assetRequestRow.getM2ORecord("asset_id").getID());
                        tvSerialNo.setText(assetMasterLine.getString("name"));
                        txvAssignedBy.setText(assetRequestRow.getM2ORecord("assigned_by").browse().getString("user_name"));
                        txvAssignedDate.setText(OEDate.convertToDisplayDate(OEDate.convertToLocalDate(assetRequestRow.getString("assigned_date")),OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
                        txvAssignerComment.setText(assetRequestRow.getString("assigner_comments"));
                    }

                    else if (assetRequestRow.hasField("status") && assetRequestRow.getString("status").equalsIgnoreCase("In Transit")) {
                        serial_no_lyt.setVisibility(View.VISIBLE);
                        assigned_lyt.setVisibility(View.VISIBLE);

                        OEDataRow assetMasterLine = new SalesmanAssetMasterLineDB(mContext).select(assetRequestRow.getM2ORecord("asset_id").getID());
                        tvSerialNo.setText(assetMasterLine.getString("name"));
                        txvAssignedBy.setText(assetRequestRow.getM2ORecord("assigned_by").browse().getString("user_name"));
                        txvAssignedDate.setText(OEDate.convertToDisplayDate(OEDate.convertToLocalDate(assetRequestRow.getString("assigned_date")),OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
                        txvAssignerComment.setText(assetRequestRow.getString("assigner_comments"));

                        // Sending needs the sent_by and send_condition_id links; the condition's
                        // display name is looked up in the condition table by that id, along with
                        // courier name and tracking reference from the request itself.
                        send_lyt.setVisibility(View.VISIBLE);
                        txvSentBy.setText(assetRequestRow.getM2ORecord("sent_by").browse().getString("user_name"));
                        txvSentDate.setText(OEDate.convertToDisplayDate(OEDate.convertToLocalDate(assetRequestRow.getString("sent_date")),OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
                        txvSentCondition.setText(new SalesmanAssetConditionDB(mContext).select(assetRequestRow.getM2ORecord("send_condition_id").getID()).getString("name"));
                        txvSenderComment.setText(assetRequestRow.getString("sender_comments"));
                        courier_name.setText(assetRequestRow.getString("courier_name"));
                        tracking_ref.setText(assetRequestRow.getString("tracking_ref"));
                    }
                    else if (assetRequestRow.hasField("status") && assetRequestRow.getString("status").equalsIgnoreCase("Received")) {
                        serial_no_lyt.setVisibility(View.VISIBLE);
                        assigned_lyt.setVisibility(View.VISIBLE);

                        OEDataRow assetMasterLine = new SalesmanAssetMasterLineDB(mContext).select(assetRequestRow.getM2ORecord("asset_id").getID());
                        tvSerialNo.setText(assetMasterLine.getString("name"));
                        txvAssignedBy.setText(assetRequestRow.getM2ORecord("assigned_by").browse().getString("user_name"));
                        txvAssignedDate.setText(OEDate.convertToDisplayDate(OEDate.convertToLocalDate(assetRequestRow.getString("assigned_date")),OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
                        txvAssignerComment.setText(assetRequestRow.getString("assigner_comments"));

                        send_lyt.setVisibility(View.VISIBLE);
                        txvSentBy.setText(assetRequestRow.getM2ORecord("sent_by").browse().getString("user_name"));
                        txvSentDate.setText(OEDate.convertToDisplayDate(OEDate.convertToLocalDate(assetRequestRow.getString("sent_date")),OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
                        txvSentCondition.setText(new SalesmanAssetConditionDB(mContext).select(assetRequestRow.getM2ORecord("send_condition_id").getID()).getString("name"));
                        txvSenderComment.setText(assetRequestRow.getString("sender_comments"));
                        courier_name.setText(assetRequestRow.getString("courier_name"));
                        tracking_ref.setText(assetRequestRow.getString("tracking_ref"));

                        // Receipt uses its own receive_condition_id link, resolved in the same
                        // condition table as the send condition.
                        received_lyt.setVisibility(View.VISIBLE);
                        txvReceivedDate.setText(OEDate.convertToDisplayDate(OEDate.convertToLocalDate(assetRequestRow.getString("received_date")), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
                        txvReceivedCondition.setText(new SalesmanAssetConditionDB(mContext).select(assetRequestRow.getM2ORecord("receive_condition_id").getID()).getString("name"));
                        txvReceiverComment.setText(assetRequestRow.getString("receiver_comments"));
                    }

                    // Cancel only returns to the previous screen through the host activity.
                    cancel.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View view) throws Exception {
                            scope.main().onBackPressed();
                        }
                    });

                    // Initial local load; besides returning the list it also sets the rows field
                    // that the adapter attached below reads.
                    rows = LoadGalleryData(assetRequestRow.getInt("id"));

                    // The gallery section is shown only when at least one gallery row is stored
                    // locally for this request. Otherwise it stays hidden, and images are fetched
                    // only for In Transit or Received requests.
                    if (rows.size() > 0) {
                        image_lyt.setVisibility(View.VISIBLE);
                    } else {
                        image_lyt.setVisibility(View.GONE);

                        // Gallery images are only available once the asset has been sent
                        if (assetRequestRow.getInt("id") > 0 && assetRequestRow.hasField("status") && (assetRequestRow.getString("status").equalsIgnoreCase("In Transit") || assetRequestRow.getString("status").equalsIgnoreCase("Received"))) {

                            // The first callable downloads the gallery. The second re-queries the
                            // local table and applies the same at-least-one rule. The attached
                            // adapter is then notified so the grid shows the reloaded list.
                            PerformAsyncTask(mContext, "Downloading Asset Images", new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            AssetService.downloadAssetRequestGallery(mContext, assetRequestRow.getInt("id"));
                                            return null;
                                        }
                                    }
                                    , new Callable<String>() {

                                        @Override
                                        public String call() throws Exception {

                                            // After the download, the rows field is replaced with
                                            // a fresh query of the local gallery table.
                                            rows = LoadGalleryData(assetRequestRow.getInt("id"));
                                            if (rows.size() > 0) {
                                                image_lyt.setVisibility(View.VISIBLE);
                                            } else {
                                                image_lyt.setVisibility(View.GONE);
                                            }
                                            // The notify call runs only when an adapter is
                                            // attached, and the adapter's override reloads the
                                            // rows yet again before refreshing the grid.
                                            if (gallery.getAdapter() instanceof BaseAdapter) {
                                                ((BaseAdapter) gallery.getAdapter()).notifyDataSetChanged();
                                            }
                                            return null;
                                        }
                                    }
                            );

                        }
                    }

                    // The picture is chosen in this order: a recorded asset_master_local_path,
                    // then the store_fname with ".png" appended, otherwise the placeholder
                    // drawable. Files resolve under the app's external "salesdiary" files
                    // directory. For example, store_fname "abc" maps to that directory plus
                    // "/abc.png".
                    final SalesmanAssetMasterDB salesmanAssetMasterDB = new SalesmanAssetMasterDB(mContext);
                    final OEDataRow assetMasterRow = assetMaster;
                    // Read before any download starts; the download callback compares it with the
                    // row's path before it shows the image.
                    final String finalImagepath = assetMasterRow.getString("asset_master_local_path");
                    if (assetMasterRow.hasField("asset_master_local_path")) {
                        // Decoded only when the file exists; a recorded path whose file has gone
                        // falls back to the placeholder without downloading again.
                        final File file = new File(mContext.getExternalFilesDir("salesdiary") + "/" + assetMaster.getString("asset_master_local_path"));
                        if (file.exists()) {
                            final Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                            image.setImageBitmap(myBitmap);
                            image.setOnClickListener(new SingleClickListener() {
                                @Override
                                public void onClicked(View view) throws Exception {
                                    FileHelper.showFullImage(mContext, myBitmap);
                                }
                            });
                        } else
                            image.setImageResource(R.drawable.ic_upload_photo);

                    } else if (assetMasterRow.hasField("store_fname")) {
                        // If the store_fname file is already on disk, its name is written back as
                        // asset_master_local_path with SYNCED status, so the next opening takes
                        // the first branch directly.
                        String fileName = assetMasterRow.getString("store_fname") + ".png";
                        String Path = mContext.getExternalFilesDir("salesdiary") + "/" + fileName;
                        File file = new File(Path);
                        if (file.exists()) {
                            OEValues fileValues = new OEValues();
                            fileValues.put("asset_master_local_path", fileName);
                            salesmanAssetMasterDB.update(fileValues, assetMasterRow.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);

                            final Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                            image.setImageBitmap(myBitmap);
                            image.setOnClickListener(new SingleClickListener() {
                                @Override
                                public void onClicked(View view) throws Exception {
                                    FileHelper.showFullImage(mContext, myBitmap);
                                }
                            });
                        } else {
                            // The first callable downloads the file with FileHelper.downloadFile
                            // and stores the returned path on the master row. The second reads the
                            // row back and decodes the file if it exists, else shows the
                            // placeholder.
                            PerformBackGroundTask(mContext,
                                    "Fetching Asset Image",
                                    new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            String imagePath = FileHelper.downloadFile(mContext, salesmanAssetMasterDB,
                                                    assetMasterRow.getString("store_fname"), "png");
                                            OEValues values = new OEValues();
                                            values.put("asset_master_local_path", imagePath);
                                            salesmanAssetMasterDB.update(values, assetMasterRow.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                                            return null;
                                        }
                                    },
                                    new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            // Re-selected from the database because assetMasterRow
                                            // is the in-memory copy taken before the download
                                            // wrote the new path.
                                            OEDataRow row = salesmanAssetMasterDB.select(assetMasterRow.getInt("id"));
                                            if (row.hasField("asset_master_local_path")) {
                                                final File file = new File(mContext.getExternalFilesDir("salesdiary") + "/" + row.getString("asset_master_local_path"));
                                                if (file.exists()) {
                                                    if (finalImagepath.equalsIgnoreCase(assetMasterRow.getString("asset_master_local_path"))) {
                                                        final Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                                        image.setImageBitmap(myBitmap);
                                                        image.setOnClickListener(new SingleClickListener() {
                                                            @Override
                                                            public void onClicked(View view) throws Exception {
                                                                FileHelper.showFullImage(mContext, myBitmap);
                                                            }
                                                        });
                                                    }
                                                } else
                                                    image.setImageResource(R.drawable.ic_upload_photo);

                                            } else
                                                image.setImageResource(R.drawable.ic_upload_photo);
                                            return null;
                                        }

                                    });
                        }

                    } else
                        image.setImageResource(R.drawable.ic_upload_photo);

                    // The adapter is attached last, after the rows field has been loaded above.
                    ImageAdapter imageAdapter = new ImageAdapter(getActivity());
                    gallery.setAdapter(imageAdapter);

                }
            }
        } catch (Exception e) {
            // Any failure while filling the screen is only printed; the view is still returned.
            e.printStackTrace();
        }

        return rootview;
    }
    @Override
    public Object databaseHelper(Context context) throws Exception {
        // The database helper handed to BaseFragment is the request table, the same one
        // onCreateView selects from.
        return new SalesmanAssetRequestDB(context);
    }

    /**
     * Selects every gallery row whose salesman_asset_request_id equals requestId, passed as a
     * string argument. The result is also stored in the rows field, so the adapter sees the new
     * list even when a caller ignores the return value.
     */
    private List<OEDataRow> LoadGalleryData(int requestId) throws Exception {
        AssetGalleryDB assetGalleryDB = new AssetGalleryDB(mContext);
        rows = assetGalleryDB.select("salesman_asset_request_id = ?",new String[]{""+requestId});
        return rows;
    }
    /**
     * Keeps no list of its own and reads the outer rows field, so every reload of that field
     * changes what the grid reports.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;

        /**
         * The MyGallery styled attributes are obtained and recycled at once; no attribute value is
         * read from them.
         */
        public ImageAdapter(Context c) {
            mContext = c;
            TypedArray attr = mContext.obtainStyledAttributes(R.styleable.MyGallery);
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

        /**
         * A null list, before any load has succeeded, counts as empty instead of throwing.
         */
        public int getCount() {
            if (rows == null)
                return 0;
            return rows.size();
        }

        public Object getItem(int position) {
            return rows.get(position);
        }

        /**
         * The position doubles as the id, so ids refer to list order and change when the list is
         * reloaded.
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * A new 200 by 200 pixel view is built on every call and convertView is ignored. Tapping a
         * thumbnail shows the same row in the main picture and reveals the gallery section. The
         * click handler reads rows at tap time, so after a reload the position indexes the new
         * list.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {

            ImageView imageView = new ImageView(mContext);
            imageView.setLayoutParams(new Gallery.LayoutParams(200, 200));
            AssetGalleryDB.DisplayImage(mContext, imageView, rows.get(position));

            imageView.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    image_lyt.setVisibility(View.VISIBLE);
                    // The outer fragment's mContext is named explicitly because the adapter's own
                    // mContext field shadows it.
                    AssetGalleryDB.DisplayImage(SalesmanAssetDetails.this.mContext, image, rows.get(position));
                }
            });

            return imageView;

        }


    }
    /**
     * This screen contributes no drawer entries and returns null instead of a list.
     */
    @Override
    public List<in.renroza.base.utils.DrawerItem> drawerMenus(Context context) {
        return null;
    }


}
