/*
 * Shows one BTL activity, chosen by the btl_mid argument, with its retailer, type, saved comments
 * and a gallery of images attached to it. Picked images and images saved to temp.jpg are cropped
 * through the host's response listener. Each cropped image is then stored as a JPEG,
 * Base64-encoded, in the table behind db(mContext), keyed by the activity's beat_orders id, and
 * the adapter reloads the rows. Back, OK and cancel all save the feedback text as comments. OK and
 * cancel also hand an upload and a partner shelf-analysis sync to PerformAsyncTask and pop the
 * back stack, and cancel also stamps end_time. The adapter and onCreateView share the rows field,
 * and raiseSyncFinish rebuilds the whole view.
 */
package com.renroza.salesdiary.beatorders;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.shelfanalysis.ShelfAnalysisDB;
import com.renroza.salesdiary.shelfanalysis.ShelfAnalysisService;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.FileHelper;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

/*
 * Detail screen of a BTL activity: feedback, captured images and finishing the activity
 */
public class BTLActivityDetail extends BaseFragment {
    /**
     * Only the setup catch in onCreateView writes to this logger.
     */
    public static final BaseLogger aLog = BaseLogger.getLogger("BTLActivityDetail");
    private View mView;
    /**
     * rows holds the image records of this activity; LoadBTLData fills it and the gallery adapter
     * reads it.
     */
    List<OEDataRow> rows, btl_activity_row;
    private Gallery gallery;
    TextView retailerName, activityType, btlActivityTypeTV;
    /**
     * Holds the most recent cropped bitmap; onActivityResult reads it again.
     */
    Bitmap btm_image;
    OEValues shelfanalysis;
    private ImageAdapter galleryadapter;
    Button cancel_button, ok_button, attachment;
    EditText feedback;
    ImageView img_photo;
    private String btl_mid = "";
    Bundle shelfbundle;
    /**
     * Only whether calling_from is present matters: when it is non-null, the end_time check
     * decides which buttons are shown.
     */
    private String calling_from = null,activity_type;
    /**
     * Retailer id read from the first query; it stays 0 when no beat_orders row matches btl_mid.
     */
    private int partner_id = 0;
    /**
     * Copied from the retailer onto every image record this screen creates.
     */
    private int zone_id =0, area_id =0;

    public BTLActivityDetail() {

    }

    /**
     * Reads the arguments, fills the header from the database, installs every listener and then
     * builds the gallery. Any exception ends the setup early but still returns the view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        scope = new AppScope(getActivity());
        // Clears any back handler left by an earlier screen; a new one is installed further down.
        scope.main().setOnBackPressed(null, null);
        scope.main().setTitle(getTitle());
        mView = inflater.inflate(R.layout.btl_activity_detail, container, false);

        feedback = (EditText) mView.findViewById(R.id.feedback_txt);
        ok_button = (Button) mView.findViewById(R.id.okNumButton);
        retailerName = (TextView) mView.findViewById(R.id.retailer_name);
        activityType = (TextView) mView.findViewById(R.id.activity_type);
        cancel_button = (Button) mView.findViewById(R.id.cancelNumButton);
        attachment = (Button) mView.findViewById(R.id.take_photo);
        btlActivityTypeTV = (TextView) mView.findViewById(R.id.btlActivityTypeTV);
        btlActivityTypeTV.setText(LabelConfigModel.BTLActivity+" Type");

        // to hide action menu
        setHasOptionsMenu(false);

        try {
            // If there are no arguments, containsKey throws a NullPointerException, the catch
            // below handles it, and the error toast is shown.
            shelfbundle = getArguments();
            if (shelfbundle.containsKey("calling_from")) {
                calling_from = shelfbundle.getString("calling_from");
            }
            if (shelfbundle.containsKey("btl_mid")) {
                btl_mid = shelfbundle.getString("btl_mid");
            }


            BeatOrdersDB beatOrdersDB = new BeatOrdersDB(getActivity());
            // Columns are read by position: 0 retailer id, 1 retailer name, 2 activity type name,
            // 3 zone, 4 area, 5 comments.
            Cursor cr = beatOrdersDB.RawQuery("Select r.id, r.name, bat.name, r.zone_id, r.area_id, bo.comments from beat_orders bo INNER JOIN res_retailer r ON bo.retailer_id = r.id INNER JOIN beat_activity_type bat ON bo.type_id = bat.id  WHERE bo.mid = '" + btl_mid + "'");
            if (cr.moveToFirst()) {
                partner_id = cr.getInt(0);
                retailerName.setText(cr.getString(1));
                activityType.setText(cr.getString(2));
                zone_id = cr.getInt(3);
                area_id = cr.getInt(4);


                // A comment equal to the type name, ignoring case, counts as no feedback: type
                // "Sampling" with comments "sampling" leaves the box empty.
                if(!cr.getString(2).equalsIgnoreCase(cr.getString(5)))
                    feedback.setText(cr.getString(5));
                else
                    feedback.setText("");
            }


            cr.close();
            // Loaded before the adapter exists, so the gallery's first getCount already sees the
            // stored images.
            rows = LoadBTLData(getActivityID(btl_mid));



            // click on take photo button
            attachment.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    // The result comes back through the response listener installed below.
                    CameraHelper.selectImage(getActivity(),true, false);
                }
            });

            scope.main().setResponseListener(new ResponseListener() {
                @Override
                public void ResultResponse(int requestId, int resultCode, Intent data) throws Exception {
                    // Results that are not RESULT_OK are ignored. Picked images and request code 1
                    // go on to cropping. Only the crop result is stored.
                    if (resultCode == Activity.RESULT_OK) {
                        if (requestId == Crop.REQUEST_PICK) {
                            CameraHelper.beginCrop(getActivity(), data.getData(), 2);
                        } else if (requestId == 1) {
                            // Request code 1 expects the image at temp.jpg in the app's local
                            // files; if the file is missing, the user gets a toast and nothing is
                            // cropped.
                            File file = FileHelper.getLocalFile(mContext,"temp.jpg");
                            if(file.exists()){
                                CameraHelper.beginCrop(getActivity(), Uri.fromFile(file), 2);
                            }
                            else{
                                Toast.makeText(getActivity(),"Failed to fetch captured image . . . " , Toast.LENGTH_SHORT).show();
                            }
                        } else if (requestId == UCrop.REQUEST_CROP) {
                            Bitmap bmp = CameraHelper.handleCrop(data, 360);
                            btm_image = bmp;
                            if (btm_image != null) {

                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                // JPEG quality is 80 on the 0–100 scale, which keeps the Base64
                                // text that is stored smaller.
                                btm_image.compress(Bitmap.CompressFormat.JPEG, 80, stream);

                                shelfanalysis = new OEValues();
                                // The id comes from the same database that create() writes to
                                // below.
                                shelfanalysis.put("id", db(mContext).getNewId());
                                shelfanalysis.put("name", "BTL Activity");
                                shelfanalysis.put("create_date", OEDate.getDate());
                                shelfanalysis.put("partner_id", partner_id);
                                shelfanalysis.put("zone_id",zone_id);
                                shelfanalysis.put("area_id",area_id);
                                // This looks up the activity id again from btl_mid. If it is not
                                // found, this shows an alert and links the image to id 0.
                                shelfanalysis.put("activity_id", getActivityID(btl_mid));
                                shelfanalysis.put("datas", Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT));
                                db(mContext).create(shelfanalysis);

                                // The adapter's override reloads rows from the database before it
                                // notifies, so the new image shows and becomes the selected item.
                                galleryadapter.notifyDataSetChanged();
                            }
                        } else if (requestId == 404) {
                            Toast.makeText(getActivity(),"Failed to crop image . . . " , Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            // Back saves the feedback as comments but leaves end_time as it is.
            scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    OEValues values = new OEValues();
                    values.put("comments", feedback.getText().toString());
                    try {
                        BeatOrdersDB db=new BeatOrdersDB(getActivity());
                        db.update(values, getActivityID(btl_mid));
                    } catch (Exception e) {
                        // handleOnBackPressed cannot throw checked exceptions, so a failed update
                        // is wrapped and thrown unchecked.
                        throw new RuntimeException(e);
                    }
                    // The handler is cleared before the pop so it does not catch the next back
                    // press. With an empty back stack the comments are still saved, but the
                    // handler stays installed.
                    if(scope.main().getSupportFragmentManager().getBackStackEntryCount()>0){
                        scope.main().setOnBackPressed(null,null);
                        scope.main().getSupportFragmentManager().popBackStack();
                    }
                }
            },this.requireActivity());

            // OK saves the comments, hands the sync to PerformAsyncTask and leaves the screen,
            // without setting end_time.
            ok_button.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    OEValues values = new OEValues();
                    values.put("comments", feedback.getText().toString());
                    BeatOrdersDB db=new BeatOrdersDB(getActivity());
                    db.update(values, getActivityID(btl_mid));
                    // The activity is captured here so the callable does not call getActivity()
                    // after the fragment has been popped.
                    final Activity hostActivity = getActivity();
                    BaseFragment.PerformAsyncTask(hostActivity, "Syncing Activities", new Callable<String>() {
                        @Override
                        public String call() {
                            // Beat orders are uploaded first, then this retailer's shelf-analysis
                            // records are synced, then SYNC_FINISH is broadcast.
                            BeatOrdersService.PerformUpload(hostActivity);
                            ShelfAnalysisService.PerformSyncForPartner(hostActivity, partner_id);

                            Intent mIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                            mIntent.putExtra("status", "Activity Sync Complete");
                            // setPackage limits the broadcast to receivers inside this app.
                            mIntent.setPackage(hostActivity.getPackageName());
                            hostActivity.sendBroadcast(mIntent);
                            return null;
                        }

                    });
                    if(scope.main().getSupportFragmentManager().getBackStackEntryCount()>0){
                        scope.main().setOnBackPressed(null,null);
                        scope.main().getSupportFragmentManager().popBackStack();
                    }
                }
            });

            // When calling_from is set and the activity already has a non-empty end_time, cancel
            // and attachment are hidden, so no more photos can be added and the activity cannot be
            // ended again.
            if(calling_from!=null){
                BeatOrdersDB db = new BeatOrdersDB(getActivity());
                List<OEDataRow> rows = db.selectRaw("mid = '"+btl_mid+"'");
                if(rows.size()>0 && rows.get(0).getString("end_time")!=null && !rows.get(0).getString("end_time").isEmpty()) {
                    cancel_button.setVisibility(View.GONE);
                    attachment.setVisibility(View.GONE);
                } else {
                    cancel_button.setVisibility(View.VISIBLE);
                    attachment.setVisibility(View.VISIBLE);
                }
            } else {
                cancel_button.setVisibility(View.VISIBLE);
                attachment.setVisibility(View.VISIBLE);
            }

            // Unlike OK, this also stamps end_time with the current date, and the calling_from
            // check above then treats the activity as finished.
            cancel_button.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    OEValues values = new OEValues();
                    values.put("comments", feedback.getText().toString());
                    values.put("end_time", OEDate.getDate());
                    BeatOrdersDB db=new BeatOrdersDB(getActivity());
                    db.update(values, getActivityID(btl_mid));
                    final Activity hostActivity = getActivity();
                    BaseFragment.PerformAsyncTask(hostActivity, "Syncing Activities", new Callable<String>() {
                        @Override
                        public String call() {
                            BeatOrdersService.PerformUpload(hostActivity);
                            ShelfAnalysisService.PerformSyncForPartner(hostActivity, partner_id);

                            Intent mIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                            mIntent.setPackage(hostActivity.getPackageName());
                            mIntent.putExtra("status", "Activity Sync Complete");
                            hostActivity.sendBroadcast(mIntent);
                            return null;
                        }

                    });
                    if(scope.main().getSupportFragmentManager().getBackStackEntryCount()>0){
                        scope.main().setOnBackPressed(null,null);
                        scope.main().getSupportFragmentManager().popBackStack();
                    }
                }
            });



            // for displaying uploaded images
            gallery = (Gallery) mView.findViewById(R.id.btlgallery);
            // An exception earlier in the try block skips the gallery setup.
            galleryadapter = new ImageAdapter(getActivity());
            gallery.setAdapter(galleryadapter);

        } catch (Exception e) {
            aLog.error(e);
            // Every setup failure shows the same generic toast; the details go only to the log.
            Toast.makeText(getActivity(),"Invalid condition occured...contact Administrator",Toast.LENGTH_SHORT).show();
        }
        return mView;
    }

    /**
     * Queries beat_orders by mid and returns the id of the first matching row. If there is none,
     * it shows an "Activity ID not found" dialog and returns 0. Each call runs a new query.
     */
    private int getActivityID(String btl_mid) throws Exception {
        int id=0;
        BeatOrdersDB db=new BeatOrdersDB(mContext);
        String where="mid = '"+btl_mid+"'";
        List<OEDataRow> data=db.selectRaw(where);
        if(data.size()>0)
            id=data.get(0).getInt("id");
        else
            BaseFragment.ShowAlertDialog(getActivity(),"Error","Activity ID not found");
        return id;
    }

    /**
     * Returns a new ShelfAnalysisDB for the host activity as this fragment's database helper.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new ShelfAnalysisDB(getActivity());
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    /**
     * Uses the same configured label that appears in the "Type" caption.
     */
    @Override
    public String setFragmentTitle() {
        return LabelConfigModel.BTLActivity;
    }

    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        /*
         * Refresh Fragment
         */
        RefreshPage();
    }

    /**
     * commitNow runs each transaction right away. The detach destroys the view and the attach runs
     * onCreateView again, which reloads the data and reinstalls every listener.
     */
    private void RefreshPage(){
        getActivity().getSupportFragmentManager().beginTransaction().detach(this).commitNow();
        getActivity().getSupportFragmentManager().beginTransaction().attach(this).commitNow();
    }

    /**
     * The activity id is passed as a bound parameter: activity 17 becomes the argument "17". An id
     * of 0 from a failed lookup selects the rows with activity_id 0.
     */
    private List<OEDataRow> LoadBTLData(int activity_id) {
        String where = "activity_id = ?";
        String paramsw[] = {""+activity_id};
        return db(mContext).select(where, paramsw);
    }

    /*
     * Save the captured image on Activity Result
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode==Activity.RESULT_OK){
            try {
                if (btm_image != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    btm_image.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                    BeatOrdersDB beatOrdersDB = new BeatOrdersDB(getActivity());
                    beatOrdersDB.selectRaw("retailer_id = " + partner_id + " and device_time LIKE '%" + OEDate.getDayBefore(0) + "%'");
                    shelfanalysis = new OEValues();
                    shelfanalysis.put("id", db(mContext).getNewId());
                    shelfanalysis.put("name", "BTL Activity");
                    shelfanalysis.put("create_date", OEDate.getDate());
                    shelfanalysis.put("partner_id", partner_id);
                    shelfanalysis.put("zone_id",zone_id);
                    shelfanalysis.put("area_id",area_id);
                    shelfanalysis.put("activity_id", getActivityID(btl_mid));
                    shelfanalysis.put("datas", Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT));
                    db(mContext).create(shelfanalysis);
                    galleryadapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                // A failure is printed and shown as a toast; it is not passed on to the caller.
                e.printStackTrace();
                Toast.makeText(getActivity(), "Failed to save image . . . ", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // for image gallery
    // user defined ImageAdapter class to show uploaded images under gallery in this fragment
    public class ImageAdapter extends BaseAdapter {
        private Context context;

        public ImageAdapter(Context context) {
            this.context = context;
            TypedArray typedArray = context.obtainStyledAttributes(R.styleable.MyGallery);
            typedArray.recycle();
        }

        /**
         * Reloads rows from the database before notifying, then selects the last image. Math.max
         * turns the empty-list index -1 into 0.
         */
        @Override
        public void notifyDataSetChanged() {
            try {
                rows = LoadBTLData(getActivityID(btl_mid));
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.notifyDataSetChanged();
            gallery.setSelection(Math.max(getCount() - 1, 0));
        }


        @Override
        public int getCount() {
             // rows is null before the first load, and then the gallery shows nothing.
             if (rows == null)
                return 0;
            return rows.size();
        }

        @Override
        public Object getItem(int id) {
            return rows.get(id);
        }

        @Override
        public long getItemId(int id) {
            // The position doubles as the item id.
            return id;
        }

        @Override
        public View getView(int id, View convertView, ViewGroup parent) {
            // Each call creates a new ImageView and does not reuse convertView.
            ImageView imageView = new ImageView(context);
            Bitmap btm_image;
            // A "datas" value of "false" (any case) or an empty value shows the noimage
            // placeholder; any other value is decoded from Base64.
            if (rows.get(id).getString("datas").equalsIgnoreCase("false") || rows.get(id).getString("datas").isEmpty()) {
                btm_image = BitmapFactory.decodeResource(getResources(), R.drawable.noimage);
            } else {
                btm_image = Base64Helper.getBitmapImage(getActivity(), rows.get(id).getString("datas"));
            }
            imageView.setImageBitmap(btm_image);
            // Gallery.LayoutParams takes pixels, so every item is 450 by 600 px whatever the
            // screen density.
            imageView.setLayoutParams(new Gallery.LayoutParams(450, 600));
            return imageView;
        }

    }


    /**
     * Shows a progress dialog, syncs the retailer's shelf-analysis records in doInBackground off
     * the UI thread, and reloads the gallery when the sync succeeds.
     */
    class BTLActivitylazyload extends AsyncTask<String, String, Boolean> {
        ProgressDialog pd;
        private Context mContext;
        OEDataRow data;

        public BTLActivitylazyload(
                Context mContext) {
            this.mContext = mContext;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(mContext);
            pd.setTitle("Loading Details");
            pd.setMessage("Syncing with server . . .");
            // A cancelable dialog can be dismissed with back, but the sync keeps running.
            pd.setCancelable(true);
            pd.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Stays false when the sync throws, so the toast reports a failure.
            boolean result = false;
            try {
                result = ShelfAnalysisService.PerformSyncForPartner(getActivity(), partner_id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The gallery is reloaded only after a successful sync; the dialog closes and the
            // toast appears in either case.
            if (result)
                galleryadapter.notifyDataSetChanged();
            pd.cancel();
            Toast.makeText(mContext, "Shelf Analysis Sync " + (result ? "Completed" : "Failed"), Toast.LENGTH_LONG).show();
            super.onPostExecute(result);
        }

    }

}
