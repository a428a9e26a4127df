/*
 * Drives a screen for recording an asset demonstration at a retailer, moving one local demo record
 * through the statuses "In Progress", "Ended" and "Completed" and attaching photos to it.
 * onCreateView reads the visit context from the fragment arguments and, if a demo mid is given,
 * restores that record and sets the layout to match its status; otherwise the user picks an asset
 * and starts a new demo. The start, end and complete handlers write to DemoAssetDB, and the
 * complete handler then uploads demos and gallery images in the background. Photos arrive through
 * the activity's response listener and are stored in AssetGalleryDB against the demo's id.
 * LoadGalleryData, RefreshPage and the inner ImageAdapter share the fields rows, demoAssetMid,
 * updateMid and addImage, so the grid always reflects the current demo record.
 */
package com.renroza.salesdiary.salesmanasset;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

public class DemoAssetCreate extends BaseFragment {
    Bundle bundle;
    private GridView gallery;
    private ImageAdapter galleryadapter;
    /**
     * Mid of the gallery row that the next crop result overwrites; when it is empty, the crop
     * result creates a new gallery row instead.
     */
    String updateMid = "";
    /**
     * Gallery entries shown by ImageAdapter; LoadGalleryData replaces this list each time it runs,
     * and may append a placeholder entry whose id is 0.
     */
    List<OEDataRow> rows;
    /**
     * The retailer, beat plan and beat schedule ids stay 0 unless the arguments carry a positive
     * value, and a new demo record stores them as they are.
     */
    int retailer_id = 0;
    int beatplanid = 0;
    int beatscheduleid = 0;
    /**
     * Mid of the current demo record, empty until one is restored or started; most handlers
     * re-select the record by this mid instead of trusting demoAssetRow.
     */
    String demoAssetMid = "";
    OEDataRow demoAssetRow;
    /**
     * Set only when Start Demo is pressed, so images added to a restored demo are saved without
     * asset_id or asset_master_id.
     */
    OEDataRow assetMasterLineRow = null;
    /**
     * When true, LoadGalleryData appends the add-photo placeholder and image taps open the picker;
     * it is true only while a demo is in progress.
     */
    boolean addImage = true;
    /**
     * The unscheduled flag and visit id come from the arguments and are passed only to
     * CreateBeatActivity.
     */
    boolean unscheduled_visit;
    int visitID = 0;

    @Override
    protected String setFragmentTitle() {
        return "Demo Asset";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.demo_asset_create, container, false);

        try {

            rows = new ArrayList<>();

            // All views are final locals so the anonymous click handlers below can capture them.
            final ModifiedSearchableSpinner spn_asset = (ModifiedSearchableSpinner) view.findViewById(R.id.spn_asset);
            final ModifiedSearchableSpinner spn_demo_outcome = (ModifiedSearchableSpinner) view.findViewById(R.id.spn_demo_outcome);

            final Button btnStartDemo = (Button) view.findViewById(R.id.btnStartDemo);
            final TextView txvDemoStartTime = (TextView) view.findViewById(R.id.txvDemoStartTime);
            final TextView txvDemoEndTime = (TextView) view.findViewById(R.id.txvDemoEndTime);
            final TextView status = (TextView) view.findViewById(R.id.status);
            final EditText edtComment = (EditText) view.findViewById(R.id.edtComment);

            final Button btnEndDemo = (Button) view.findViewById(R.id.btnEndDemo);

            final LinearLayout assetSuggestionLyt = (LinearLayout) view.findViewById(R.id.assetSuggestionLyt);
            final LinearLayout demoStartLyt = (LinearLayout) view.findViewById(R.id.demoStartLyt);
            final LinearLayout outcomeLyt = (LinearLayout) view.findViewById(R.id.outcomeLyt);

            final LinearLayout completeLyt = (LinearLayout) view.findViewById(R.id.complete);
            final LinearLayout cancelLyt = (LinearLayout) view.findViewById(R.id.cancel);
            gallery = (GridView) view.findViewById(R.id.btlgallery);

            // The Complete button appears only once a demo has reached "Ended", either on restore
            // or after End Demo.
            completeLyt.setVisibility(View.GONE);

            // Both spinner lists are kept as locals because a restored record selects its entries
            // by indexOf on these same lists.
            final List assetQuotationMasterLineList = new SalesmanAssetMasterLineDB(mContext).SelectAssetLineforRetailer();
            final List demoOutcome = new BeatActivityTypeDB(mContext).SelectSpinnerData("id", "name", "action_type = ?", new String[]{"Demo Asset Outcome"}, null);

            spn_demo_outcome.setAdapter(new ArrayAdapter(mContext, R.layout.spinner_item_newui, demoOutcome));

            spn_asset.setAdapter(new ArrayAdapter(getActivity(), R.layout.spinner_item_newui, assetQuotationMasterLineList));


            this.bundle = getArguments();
            if (bundle != null) {
                if (bundle.containsKey("retailer_id")) {
                    if (bundle.getInt("retailer_id") > 0)
                        retailer_id = bundle.getInt("retailer_id");
                }
                if (bundle.containsKey("beatplanid")) {
                    if (bundle.getInt("beatplanid") > 0)
                        beatplanid = bundle.getInt("beatplanid");
                }
                if (bundle.containsKey("beatscheduleid")) {
                    if (bundle.getInt("beatscheduleid") > 0)
                        beatscheduleid = bundle.getInt("beatscheduleid");
                }

                // A missing key and a false value both count as a scheduled visit.
                if (bundle.containsKey("unscheduled_visit") && bundle.getBoolean("unscheduled_visit")) {
                    unscheduled_visit = true;
                } else {
                    unscheduled_visit = false;
                }
                if (bundle.containsKey("visit_id")) {
                    visitID = bundle.getInt("visit_id");
                }
                if (bundle.containsKey("demo_asset_mid")) {
                    // An empty demo_asset_mid is treated like a missing one, leaving the screen in
                    // new-demo mode.
                    if (!bundle.getString("demo_asset_mid").equalsIgnoreCase("")) {
                        demoAssetMid = bundle.getString("demo_asset_mid");

                        demoAssetRow = new DemoAssetDB(mContext).select(demoAssetMid);


                        // Each spinner entry whose id equals the record's many2one asset id is
                        // selected; if nothing matches, the spinner keeps its first entry.
                        if (demoAssetRow.hasField("asset_id")) {
                            for (Object assetRow : assetQuotationMasterLineList) {
                                final SpinnerObject spinnerObject = (SpinnerObject) assetRow;
                                if (spinnerObject.getId().equals(demoAssetRow.getM2ORecord("asset_id").getID())) {
                                    spn_asset.setSelection(assetQuotationMasterLineList.indexOf(spinnerObject));
                                }
                            }
                        }

                        if (demoAssetRow.hasField("outcome")) {
                            for (Object demoActivityrow : demoOutcome) {
                                final SpinnerObject demoActivityObj = (SpinnerObject) demoActivityrow;
                                if (demoActivityObj.getId().equals(demoAssetRow.getM2ORecord("outcome").getID())) {
                                    spn_demo_outcome.setSelection(demoOutcome.indexOf(demoActivityObj));
                                }
                            }
                        }


                        // A restored record starts read-only for the asset, with the outcome and
                        // comment editable; the status branches below then adjust this.
                        btnStartDemo.setVisibility(View.GONE);
                        assetSuggestionLyt.setVisibility(View.GONE);
                        spn_asset.setEnabled(false);
                        outcomeLyt.setVisibility(View.GONE);
                        demoStartLyt.setVisibility(View.VISIBLE);
                        outcomeLyt.setVisibility(View.VISIBLE);
                        edtComment.setEnabled(true);
                        spn_demo_outcome.setEnabled(true);
                        addImage = false;
                        btnEndDemo.setVisibility(View.GONE);

                        // In Progress: the outcome is hidden, End Demo is shown and images may be
                        // added. Ended: the outcome and Complete are shown and images are locked.
                        // Any other status keeps the defaults above.
                        if (demoAssetRow.getString("status").equalsIgnoreCase("In Progress")) {
                            spn_asset.setEnabled(false);
                            btnStartDemo.setVisibility(View.GONE);
                            assetSuggestionLyt.setVisibility(View.GONE);
                            outcomeLyt.setVisibility(View.GONE);
                            demoStartLyt.setVisibility(View.VISIBLE);
                            addImage = true;
                            btnEndDemo.setVisibility(View.VISIBLE);

                            status.setText("In Progress");
                            status.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_bg_yellow));
                        } else if (demoAssetRow.getString("status").equalsIgnoreCase("Ended")) {
                            btnEndDemo.setVisibility(View.GONE);
                            outcomeLyt.setVisibility(View.VISIBLE);
                            spn_asset.setEnabled(false);
                            addImage = false;
                            edtComment.setEnabled(true);
                            completeLyt.setVisibility(View.VISIBLE);

                            status.setText("Ended");
                            status.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_bg_green));
                        }


                        txvDemoStartTime.setText(OEDate.convertToLocalDateTime(demoAssetRow.getString("start_time")));
                        // End time is shown only when the record has that field; the start time is
                        // read unconditionally.
                        if (demoAssetRow.hasField("end_time")) {
                            txvDemoEndTime.setText(OEDate.convertToLocalDateTime(demoAssetRow.getString("end_time")));
                        }
                        edtComment.setText(demoAssetRow.getString("comments"));

                        rows = LoadGalleryData(demoAssetRow.getInt("id"));

                        // No local images: an empty list (image adding locked) or only the id-0
                        // placeholder (demo in progress) triggers a gallery download, then a page
                        // refresh to show the downloaded rows.
                        if (rows.size() == 0 || (rows.size() == 1 && rows.get(0).getInt("id") == 0)) {
                            PerformBackGroundTask(mContext, "Downloading Images", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    AssetService.downloadAssetDemoGallery(mContext, demoAssetRow.getInt("id"));
                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    RefreshPage();
                                    return null;
                                }
                            });
                        }

                    }
                }

            }//if bundle

            // Cancel leaves the screen without writing anything.
            cancelLyt.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    scope.main().onBackPressed();
                }
            });




            completeLyt.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    // Requires an outcome entry to be selected; the selected SpinnerObject id is
                    // cast straight to Integer.
                    SpinnerObject spinnerObject = (SpinnerObject) spn_demo_outcome.getSelectedItem();
                    Integer demoOutcome = (Integer) spinnerObject.getId();
                    OEValues values = new OEValues();
                    values.put("outcome", demoOutcome);
                    values.put("comments", edtComment.getText().toString());
                    values.put("status", "Completed");

                    // The record is re-read by mid to get its current local id before the update.
                    // The local write happens before the background upload, so the upload picks up
                    // the "Completed" status.
                    demoAssetRow = new DemoAssetDB(mContext).select(demoAssetMid);
                    new DemoAssetDB(mContext).update(values, demoAssetRow.getInt("id"));

                    scope.main().onBackPressed();

                    // The fragment is popped before the upload starts, so the upload runs with the
                    // screen already closed.
                    PerformBackGroundTask(mContext, "Uploading Demos", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            DemoAssetDB.uploadDemoAsset(mContext);
                            AssetService.uploadAssetGallery(mContext);
                            return null;
                        }
                    });


                }
            });

            // Hides the asset picker at once, then builds the new record from the chosen asset
            // line, the current user's sales record and the visit ids taken from the arguments.
            btnStartDemo.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    spn_asset.setEnabled(false);
                    btnStartDemo.setVisibility(View.GONE);
                    assetSuggestionLyt.setVisibility(View.GONE);
                    outcomeLyt.setVisibility(View.GONE);
                    demoStartLyt.setVisibility(View.VISIBLE);

                    SpinnerObject spinnerObject = (SpinnerObject) spn_asset.getSelectedItem();
                    Integer asset_id = (Integer) spinnerObject.getId();

                    assetMasterLineRow = new SalesmanAssetMasterLineDB(mContext).select(asset_id);

                    OEDataRow salesUserMasterRow = new ResUsersDB(mContext).select(OEUser.current(mContext).getUserId());

                    OEValues values = new OEValues();
                    values.put("salesman_id", salesUserMasterRow.getInt("id"));
                    values.put("asset_id", asset_id);
                    values.put("asset_master_id", assetMasterLineRow.getM2ORecord("asset_master_id").getID());
                    values.put("start_time", OEDate.getDate());
                    // The state and team ids are copied only when the user's record has those
                    // fields; note that sale_team_id is stored under team_id.
                    if (salesUserMasterRow.hasField("state_id")) {
                        values.put("state_id", salesUserMasterRow.getInt("state_id"));
                    }
                    if (salesUserMasterRow.hasField("sale_team_id")) {
                        values.put("team_id", salesUserMasterRow.getInt("sale_team_id"));
                    }
                    values.put("beat_plan_id", beatplanid);
                    values.put("beat_schedule_id", beatscheduleid);
                    values.put("partner_id", retailer_id);
                    values.put("status", "In Progress");

                    //create beat activity
                    int activityID = new BeatOrdersDB(getActivity()).CreateBeatActivity("Demo Asset", retailer_id,
                            beatplanid, beatscheduleid, "Demo Asset", unscheduled_visit, visitID);
                    values.put("activity_id", activityID);

                    long id = new DemoAssetDB(mContext).create(values);
                    // The record is re-read by its new local id to get the mid. demoAssetMid must
                    // be set before RefreshPage, because RefreshPage selects by mid.
                    demoAssetRow = new DemoAssetDB(mContext).select((int) id);
                    demoAssetMid = demoAssetRow.getString("mid");

                    txvDemoStartTime.setText(OEDate.convertToLocalDateTime(demoAssetRow.getString("start_time")));

                    status.setText("In Progress");
                    status.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_bg_yellow));

                    RefreshPage();
                }
            });

            // Marks the stored demo "Ended" with the current time, then re-reads it so that the
            // displayed end time is the value actually stored.
            btnEndDemo.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    OEValues values = new OEValues();
                    values.put("status", "Ended");
                    values.put("end_time", OEDate.getDate());

                    demoAssetRow = new DemoAssetDB(mContext).select(demoAssetMid);

                    new DemoAssetDB(mContext).update(values, demoAssetRow.getInt("id"));

                    demoAssetRow = new DemoAssetDB(mContext).select(demoAssetMid);

                    btnEndDemo.setVisibility(View.GONE);
                    outcomeLyt.setVisibility(View.VISIBLE);
                    spn_asset.setEnabled(false);
                    // Clearing addImage before RefreshPage removes the add-photo placeholder and
                    // makes image taps do nothing.
                    addImage = false;
                    completeLyt.setVisibility(View.VISIBLE);

                    txvDemoEndTime.setText(OEDate.convertToLocalDateTime(demoAssetRow.getString("end_time")));

                    status.setText("Ended");
                    status.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_bg_green));

                    RefreshPage();
                }
            });

            // For a restored demo this reloads the gallery after the status branches have set
            // addImage, so the placeholder matches the final status.
            if (!demoAssetMid.equalsIgnoreCase("")) {
                demoAssetRow = new DemoAssetDB(mContext).select(demoAssetMid);
                rows = LoadGalleryData(demoAssetRow.getInt("id"));
            }

            // With more than one entry, the first row's mid becomes the default target, so a crop
            // result that arrives before any tap updates that row. For example, one real image
            // plus the placeholder gives a size of 2, so the real image is the target.
            if (rows.size() > 1) {
                updateMid = rows.get(0).getString("mid");
            }

            this.scope.main().setResponseListener(new ResponseListener() {
                public void ResultResponse(int request_code, int result_code, Intent data) throws IOException {
                    /*
                    request_code:
                      9162 = Select image from gallery
                         1 = Captured image result
                        69 = Photo crop library result
                        404 = Photo crop library crop failed
                     */

                    if (result_code == -1) {
                        if (request_code == Crop.REQUEST_PICK) {
                            CameraHelper.beginCrop(getActivity(), data.getData(), 2);
                        } else if (request_code == 1) {
                            // The camera result is read from temp.jpg in the app's local files,
                            // which is where the capture flow is expected to write it. A picked or
                            // captured image is then sent to cropping, and the crop comes back as
                            // UCrop.REQUEST_CROP.
                            File path = FileHelper.getLocalFile(mContext, "temp.jpg");
                            if (path.exists()) {
                                CameraHelper.beginCrop(getActivity(), Uri.fromFile(path), 2);
                            } else {
                                Toast.makeText(getActivity(), "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                            }
                        } else if (request_code == UCrop.REQUEST_CROP) {
                            Bitmap selectedBitmap = CameraHelper.handleCrop(data, 360);
                            if (selectedBitmap != null) {
                                // The file name uses the current time in milliseconds, giving each
                                // cropped image its own name.
                                String fileName = "pc_" + new Date().getTime() + ".jpg";
                                FileHelper.StoreImage(mContext, selectedBitmap, fileName);

                                try {
                                    final AssetGalleryDB assetGalleryDb = new AssetGalleryDB(mContext);

                                    long id = 0;
                                    OEValues values = new OEValues();
                                    // If updateMid is set, only local_path of that gallery row
                                    // changes. Otherwise a new "Demo Asset" row is created and
                                    // linked to the current demo by its local id.
                                    if (!updateMid.equalsIgnoreCase("")) {
                                        values.put("local_path", fileName);
                                        OEDataRow assetGalleryDbrow = assetGalleryDb.select(updateMid);
                                        assetGalleryDb.update(values, assetGalleryDbrow.getInt("id"));
                                        id = assetGalleryDbrow.getInt("id");

                                    } else {
                                        values.put("local_path", fileName);
                                        values.put("type", "Demo Asset");
                                        if (assetMasterLineRow != null) {
                                            values.put("asset_id", assetMasterLineRow.getInt("id"));
                                            values.put("asset_master_id", assetMasterLineRow.getM2ORecord("asset_master_id").getID());
                                        }
                                        demoAssetRow = new DemoAssetDB(mContext).select(demoAssetMid);

                                        values.put("demo_asset_id", demoAssetRow.getInt("id"));
                                        id = assetGalleryDb.create(values);
                                    }

                                    // updateMid then points at the row just written, so a further
                                    // crop without a tap replaces that image instead of adding
                                    // one.
                                    RefreshPage();
                                    OEDataRow assetRow = assetGalleryDb.select((int) id);
                                    updateMid = assetRow.getString("mid");

                                    // Each stored image starts an upload of the asset gallery; the
                                    // completion callable does nothing.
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

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } else {
                                Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                            }
                        } else if (request_code == 404) {
                            Toast.makeText(getActivity(), "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            // The adapter is assigned here, after the handlers; RefreshPage calls
            // notifyDataSetChanged on it.
            galleryadapter = new ImageAdapter(getActivity());
            gallery.setAdapter(galleryadapter);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Gives the base fragment a DemoAssetDB as this screen's database helper.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new DemoAssetDB(context);
    }

    /**
     * No drawer items are supplied for this screen.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    /**
     * Loads every gallery row whose demo_asset_id matches, stores the list in rows and also
     * returns it. While images may be added and fewer than 3 rows exist, an id-0 placeholder is
     * appended: 2 images give 3 entries, while 3 images give 3 entries and no placeholder.
     */
    private List<OEDataRow> LoadGalleryData(int demoAssetID) throws Exception {
        rows = new AssetGalleryDB(mContext).select("demo_asset_id = ?", new String[]{demoAssetID + ""});

        if (rows.size() < 3) {
            if (addImage) {
                OEDataRow row = new OEDataRow();
                row.put("id", 0);
                rows.add(row);
            }

        }
        return rows;
    }

    /**
     * Re-reads the demo by demoAssetMid, so it must not run before a record exists. The adapter's
     * notifyDataSetChanged reloads the rows again before redrawing.
     */
    private void RefreshPage() throws Exception {

        demoAssetRow = new DemoAssetDB(mContext).select(demoAssetMid);

        rows = LoadGalleryData(demoAssetRow.getInt("id"));
        galleryadapter.notifyDataSetChanged();

    }

    /**
     * Reads the outer fragment's rows directly, so any change made to rows through LoadGalleryData
     * shows up on the next redraw.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context context;

        public ImageAdapter(Context localContext) {
            context = localContext;
            TypedArray attributes = context.obtainStyledAttributes(R.styleable.MyGallery);
            attributes.recycle();
        }

        /**
         * Reloads rows from the database before notifying, so every notification reflects the
         * stored data. It then selects the position equal to the child count, moving the grid
         * toward its end.
         */
        @Override
        public void notifyDataSetChanged() {
            try {
                demoAssetRow = new DemoAssetDB(mContext).select(demoAssetMid);
                rows = LoadGalleryData( demoAssetRow.getInt("id"));

            } catch (Exception e) {
                e.printStackTrace();
            }
            super.notifyDataSetChanged();
            gallery.setSelection(gallery.getChildCount());

        }
        public int getCount() {
            // A null rows list gives an empty grid instead of an exception.
            return rows == null ? 0 : rows.size();
        }

        public Object getItem(int position) {
            return rows.get(position);
        }

        public long getItemId(int position) {
            // Entries have no stable id, so the position is used as the id.
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            // Builds a fresh 200 by 200 pixel ImageView on every call rather than reusing
            // convertView. The id-0 placeholder shows the upload icon, and real rows load their
            // image through AssetGalleryDB.
            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(new Gallery.LayoutParams(200, 200));
            if (rows.get(position).getInt("id") == 0) {
                Drawable plusIcon = getResources().getDrawable(R.drawable.ic_upload_photo);
                imageView.setImageDrawable(plusIcon);
            } else {
                AssetGalleryDB.DisplayImage(context, imageView, rows.get(position));
            }
            imageView.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    // The id-0 placeholder clears updateMid so the crop result creates a new
                    // gallery row. A real image puts its mid in updateMid, so the crop result
                    // replaces that row's local_path. When image adding is locked, taps do nothing.
                    if (!addImage) {
                        return;
                    }
                    if (rows.get(position).getInt("id") == 0) {
                        updateMid = "";
                    } else {
                        updateMid = rows.get(position).getString("mid");
                    }
                    CameraHelper.selectImage(getActivity());
                }
            });
            return imageView;
        }
    }


}
