/*
 * Records a shelf analysis for one retailer visit: a before photo and an optional after photo,
 * each rated low, medium or high for visibility, plus a product category and a comment. onCreate
 * copies ids from the argument bundle, and onCreateView builds the form. With a non-empty
 * shelf_mid the form loads the stored record through LoadImages; otherwise tapping an image opens
 * the picker. Picked photos come back through the main activity's response listener, are cropped,
 * and land in whichever slot the ivBeforeClicked/ivAfterClicked flags name. Save checks the form
 * and base64-encodes the shown bitmaps, then PerformAsyncTask runs saveShelfAnalysis and two syncs
 * before popping the fragment.
 */
package com.renroza.salesdiary.shelfanalysis;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ProductCatagoryDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import in.renroza.base.callbacks.BaseSyncCompleteCallBack;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.ODomain;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

/**
 * Both the before and after slots share the same picker and crop result path, so the slot flags
 * below must be set before each picker call.
 */
public class ShelfAnalysisAddFragment extends BaseFragment {

    private ImageView render_mainimage;
    private ImageView render_editicon;
    private ImageView render_aftermainimage;
    private ImageView render_afterediticon;
    private Button btnSave;
    private FloatingActionButton fabBefore,fabAfter;
    private Button btnBeforeLow;
    private Button btnBeforeMedium;
    private Button btnBeforeHigh;
    private Button btnAfterLow;
    private Button btnAfterMedium;
    private Button btnAfterHigh;
    private TextView tvBeforeUploadImage, tvBefore,tvAfter,tvAfterUploadImage;
    private LinearLayout layoutBeforeEdit;
    private LinearLayout layoutAfterEdit;
    private LinearLayout layout_before_visibility;
    private LinearLayout layout_after_visibility, layoutAfter;
    Bundle bundle;
    int beatscheduleid;
    /**
     * Holds "low", "medium" or "high" once a before button is tapped or a stored record is loaded,
     * and "" until then; Save refuses a before image while this is empty.
     */
    String before_viisibility = "";
    /**
     * Same three values as the before rating; Save clears it when the after feature is not
     * installed.
     */
    String after_visibility = "";
    String after_tempfile = "";
    String before_tempfile = "";
    /**
     * Base64 JPEG of the before view, filled by Save only when ivBeforeUploaded is true; otherwise
     * the "" is what gets written to the datas column.
     */
    String before_image_string = "";
    /**
     * Read from the bundle in onCreate; saveShelfAnalysis declares a local String of the same
     * name, which shadows this field inside that method.
     */
    int activity_id = 0;
    /**
     * Retailer id; used to look up the name, to create the activity, to fill the new record and to
     * scope the partner sync after saving.
     */
    int partner_id = 0;
    int beatplanid = 0;
    int territory_id = 0;
    int id = 0;
    String after_image_string = "";
    /**
     * mid of an existing beat activity; a non-empty value puts the form into edit mode in
     * onCreateView.
     */
    String shelf_mid = "";
    String retailer_name = "";
    int audit_session_id = 0;
    /**
     * Save sets this to 1 before checking and to 0 on each failed check; saveShelfAnalysis does
     * nothing unless it is still 1.
     */
    int before_error = 1;

    //---------------------before after image
    private boolean ivBeforeClicked = false;
    private boolean ivAfterClicked = false;
    /**
     * True when a slot holds an image to save, either picked here or loaded from a stored record;
     * Save encodes only slots marked true.
     */
    private boolean ivBeforeUploaded = false;
    private boolean ivAfterUploaded = false;

    EditText comments;

    View viewmain ;
    /**
     * Category id from the spinner; the placeholder entry parses to 0, so 0 means no category was
     * picked.
     */
    int selectedCategId = 0;


    public static final int PIC_CROP = 7;
    public static final int REQUEST_CAMERA = 1;
    public static final int SELECT_FILE = 2;
    /**
     * Set to the host activity in onCreate and used by every listener in this fragment for
     * resources and dialogs.
     */
    static Context context;

    ModifiedSearchableSpinner productCategorySpinner;
    TextView selectedCategoryTV;

    /**
     * Passed to CreateBTL; a missing bundle key makes the visit count as unscheduled.
     */
    boolean unscheduled_visit;

    int visitID =0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads every id from the argument bundle before the view is built, because onCreateView
        // and saveShelfAnalysis depend on them.
        super.onCreate(savedInstanceState);
        context = getActivity();
        bundle = getArguments();


        // If getArguments returns null, the first containsKey call throws and the catch below
        // leaves every field at its initial value, with unscheduled_visit staying false.
        try {


            if (bundle.containsKey("id")) {
                id = bundle.getInt("id");
            }

            if (bundle.containsKey("activity_id")) {
                activity_id = bundle.getInt("activity_id");
            }

            if (bundle.containsKey("partner_id")) {
                partner_id = bundle.getInt("partner_id");

                // The retailer name is read from the local database so a newly created record can
                // store it in its name column.
                OEDataRow row = new RetailerDB(getActivity()).select(partner_id);
                if (row != null) {
                    retailer_name = row.getString("name");
                }
            }
            // Missing schedule, plan and territory ids fall back to 0.
            if (bundle.containsKey("beat_schedule_id")) {
                beatscheduleid = bundle.getInt("beat_schedule_id");
            } else {
                beatscheduleid = 0;
            }
            if (bundle.containsKey("beatplanid")) {
                beatplanid = bundle.getInt("beatplanid");
            } else {
                beatplanid = 0;
            }
            if (bundle.containsKey("territory_id")) {
                territory_id = bundle.getInt("territory_id");
            } else {
                territory_id = 0;
            }
            if (bundle.containsKey("shelf_mid")) {
                shelf_mid = bundle.getString("shelf_mid");
            }
            if (bundle.containsKey("audit_session_id")) {
                audit_session_id = bundle.getInt("audit_session_id");
            }

            // Only a present key can make the visit scheduled; without it the visit is treated as
            // unscheduled.
            if (bundle != null && bundle.containsKey("unscheduled_visit")) {
                unscheduled_visit = bundle.getBoolean("unscheduled_visit");
            } else {
                unscheduled_visit = true;
            }

            if (bundle != null && bundle.containsKey("visit_id")) {
                visitID = bundle.getInt("visit_id");
            } else {
                visitID = 0;
            }




        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Every view lookup must run before the feature check and LoadImages below, which use
        // these references.
        viewmain =inflater.inflate(R.layout.fragment_shelfanalysis, container, false);
        render_mainimage = (ImageView) viewmain.findViewById(R.id.render_mainimage);
        render_editicon = (ImageView) viewmain.findViewById(R.id.render_editicon);
        render_aftermainimage = (ImageView) viewmain.findViewById(R.id.render_aftermainimage);
        render_afterediticon = (ImageView) viewmain.findViewById(R.id.render_afterediticon);



        productCategorySpinner = viewmain.findViewById(R.id.productCategorySpinner);
        selectedCategoryTV = viewmain.findViewById(R.id.selectedCategoryTV);
        comments = (EditText) viewmain.findViewById(R.id.comments);
        btnBeforeLow = (Button) viewmain.findViewById(R.id.btnBeforeLow);
        btnBeforeMedium = (Button) viewmain.findViewById(R.id.btnBeforeMedium);
        btnBeforeHigh = (Button) viewmain.findViewById(R.id.btnBeforeHigh);
        btnAfterLow = (Button) viewmain.findViewById(R.id.btnAfterLow);
        btnAfterMedium = (Button) viewmain.findViewById(R.id.btnAfterMedium);
        btnAfterHigh = (Button) viewmain.findViewById(R.id.btnAfterHigh);
        btnSave = (Button) viewmain.findViewById(R.id.btnSave);
        layout_before_visibility = (LinearLayout) viewmain.findViewById(R.id.layout_before_visibility);
        layout_after_visibility = (LinearLayout) viewmain.findViewById(R.id.layout_after_visibility);
        layoutBeforeEdit = viewmain.findViewById(R.id.layoutBeforeEdit);
        layoutAfterEdit = viewmain.findViewById(R.id.layoutAfterEdit);
        tvBeforeUploadImage = viewmain.findViewById(R.id.tvBeforeUploadImage);
        tvBefore = viewmain.findViewById(R.id.tvBefore);
        tvAfter = viewmain.findViewById(R.id.tvAfter);
        tvAfterUploadImage = viewmain.findViewById(R.id.tvAfterUploadImage);
        layoutAfter = viewmain.findViewById(R.id.layoutAfter);
        fabAfter = viewmain.findViewById(R.id.fabAfter);
        fabBefore = viewmain.findViewById(R.id.fabBefore);

        // The feature module decides whether the whole after section and the before label are
        // shown; Save and LoadImages check the same module again.
        if(ModulesConfig.IsInstalled("feature_shelf_analysis_after",context))
        {
            layoutAfter.setVisibility(View.VISIBLE);
            tvBefore.setVisibility(View.VISIBLE);

        }
        else {
            layoutAfter.setVisibility(View.GONE);
            tvBefore.setVisibility(View.GONE);
        }



        // Edit mode: LoadImages fills the form and sets its own click handlers. New entry: tapping
        // either image opens the picker and marks its slot.
        if (!shelf_mid.equals("")) {

            LoadImages(shelf_mid);
            layoutBeforeEdit.setVisibility(View.VISIBLE);
            layoutAfterEdit.setVisibility(View.VISIBLE);


        } else {

            render_mainimage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The slot flags are set right after the picker opens; the result arrives
                    // later through the response listener, so they are in place by then.
                    CameraHelper.selectImage(getActivity(), true, false);
                    ivBeforeClicked = true;
                    ivAfterClicked = false;
                }
            });

            render_aftermainimage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CameraHelper.selectImage(getActivity(), true, false);
                    ivBeforeClicked = false;
                    ivAfterClicked = true;
                }
            });

        }

        // Registered on the main activity, so every activity result, for either slot, arrives
        // here; the request code decides the step: gallery pick or camera shot goes to cropping,
        // and a crop result goes to a slot.
        scope.main().setResponseListener(new ResponseListener() {
            @Override
            public void ResultResponse(int request_code, int result_code, Intent intent) {

                File destination = new File("");

                // Any result other than RESULT_OK, including a cancelled pick, only shows a toast
                // and leaves both slot flags as they were.
                if (result_code == Activity.RESULT_OK) {

                    // image picked from the gallery
                    if (request_code == Crop.REQUEST_PICK) {

                        {
                            // The gallery result carries the chosen image's Uri, which is handed
                            // straight to the crop step.
                            Uri selectedImage = intent.getData();

                            //---Crop Image
                            CameraHelper.beginCrop(getActivity(), selectedImage, 1);


                        }
                    } else if (request_code == REQUEST_CAMERA) {

                        // The camera step is read back from temp.jpg in the app's local files; if
                        // that file is absent the capture is treated as failed.
                        File sf = FileHelper.getLocalFile(mContext, "temp.jpg");

                        if (sf.exists()) {
                            CameraHelper.beginCrop(getActivity(), Uri.fromFile(sf), 1);
                        } else {
                            Toast.makeText(getActivity(), "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                        }
                    } else if (request_code == UCrop.REQUEST_CROP) {
                        // cropped image ready

                        Bitmap aadharimage = CameraHelper.handleCrop(intent, 360);


                        // The before branch clears ivAfterClicked too, so at most one of these two
                        // branches runs for a single crop result.
                        if (ivBeforeClicked) {
                            render_mainimage.setImageBitmap(aadharimage);
                            render_mainimage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            // Showing the rating row is what lets the user pick a before
                            // visibility, which Save requires for an uploaded before image.
                            layout_before_visibility.setVisibility(View.VISIBLE);
                            // Clearing padding removes the inset used around the placeholder icon,
                            // so the photo fills the view.
                            render_mainimage.setPadding(0, 0, 0, 0);
                            tvBeforeUploadImage.setVisibility(View.GONE);
                            tvBefore.setTextColor(context.getResources().getColor(R.color.colorWhite));
                            ivBeforeClicked = false;
                            ivAfterClicked = false;
                            // Marks the slot for encoding when Save is pressed.
                            ivBeforeUploaded = true;
                        }

                        // Reached only when the after image was the one tapped, since the before
                        // branch would have cleared this flag.
                        if (ivAfterClicked) {
                            render_aftermainimage.setImageBitmap(aadharimage);
                            render_aftermainimage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            layout_after_visibility.setVisibility(View.VISIBLE);
                            render_aftermainimage.setPadding(0, 0, 0, 0);
                            tvAfterUploadImage.setVisibility(View.GONE);
                            tvAfter.setTextColor(context.getResources().getColor(R.color.colorWhite));
                            ivBeforeClicked = false;
                            ivAfterClicked = false;
                            // Marks the after slot for encoding; Save still drops it when the
                            // after feature is not installed.
                            ivAfterUploaded = true;
                        }


                    } else if (request_code == 404) {
                        //Fail Response from crop . . .
                        Toast.makeText(getActivity(), "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    //Alert -> Invalid Result
                    Toast.makeText(getActivity(), "Invalid Response recieved . . . ", Toast.LENGTH_SHORT).show();
                }
            }
        });


        // Each rating button stores its value and gives itself the highlighted background while
        // the other two get the transparent one; text stays white in every state.
        btnBeforeLow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                before_viisibility = "low";
                btnBeforeLow.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                btnBeforeLow.setTextColor(context.getResources().getColor(R.color.colorWhite));
                btnBeforeMedium.setBackground(context.getResources().getDrawable(R.drawable.android_rounded_transparent));
                btnBeforeMedium.setTextColor(context.getResources().getColor(R.color.colorWhite));
                btnBeforeHigh.setBackground(context.getResources().getDrawable(R.drawable.android_rounded_transparent));
                btnBeforeHigh.setTextColor(context.getResources().getColor(R.color.colorWhite));

            }
        });
        btnBeforeMedium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                before_viisibility = "medium";
                btnBeforeLow.setBackground(context.getResources().getDrawable(R.drawable.android_rounded_transparent));
                btnBeforeLow.setTextColor(context.getResources().getColor(R.color.colorWhite));
                btnBeforeMedium.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                btnBeforeMedium.setTextColor(context.getResources().getColor(R.color.colorWhite));
                btnBeforeHigh.setBackground(context.getResources().getDrawable(R.drawable.android_rounded_transparent));
                btnBeforeHigh.setTextColor(context.getResources().getColor(R.color.colorWhite));
            }
        });
        btnBeforeHigh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                before_viisibility = "high";
                btnBeforeLow.setBackground(context.getResources().getDrawable(R.drawable.android_rounded_transparent));
                btnBeforeLow.setTextColor(context.getResources().getColor(R.color.colorWhite));
                btnBeforeMedium.setBackground(context.getResources().getDrawable(R.drawable.android_rounded_transparent));
                btnBeforeMedium.setTextColor(context.getResources().getColor(R.color.colorWhite));
                btnBeforeHigh.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                btnBeforeHigh.setTextColor(context.getResources().getColor(R.color.colorWhite));
            }
        });
        // Same pattern as the before buttons, writing after_visibility.
        btnAfterLow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                after_visibility = "low";
                btnAfterLow.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                btnAfterLow.setTextColor(context.getResources().getColor(R.color.colorWhite));
                btnAfterMedium.setBackground(context.getResources().getDrawable(R.drawable.android_rounded_transparent));
                btnAfterMedium.setTextColor(context.getResources().getColor(R.color.colorWhite));
                btnAfterHigh.setBackground(context.getResources().getDrawable(R.drawable.android_rounded_transparent));
                btnAfterHigh.setTextColor(context.getResources().getColor(R.color.colorWhite));

            }
        });
        btnAfterMedium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                after_visibility = "medium";
                btnAfterLow.setBackground(context.getResources().getDrawable(R.drawable.android_rounded_transparent));
                btnAfterLow.setTextColor(context.getResources().getColor(R.color.colorWhite));
                btnAfterMedium.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                btnAfterMedium.setTextColor(context.getResources().getColor(R.color.colorWhite));
                btnAfterHigh.setBackground(context.getResources().getDrawable(R.drawable.android_rounded_transparent));
                btnAfterHigh.setTextColor(context.getResources().getColor(R.color.colorWhite));
            }
        });
        btnAfterHigh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                after_visibility = "high";
                btnAfterLow.setBackground(context.getResources().getDrawable(R.drawable.android_rounded_transparent));
                btnAfterLow.setTextColor(context.getResources().getColor(R.color.colorWhite));
                btnAfterMedium.setBackground(context.getResources().getDrawable(R.drawable.android_rounded_transparent));
                btnAfterMedium.setTextColor(context.getResources().getColor(R.color.colorWhite));
                btnAfterHigh.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                btnAfterHigh.setTextColor(context.getResources().getColor(R.color.colorWhite));
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Reset so a failed check from an earlier tap does not block this save.
                before_error = 1;

                // The drawing cache is built first so getDrawingCache returns the view as
                // displayed; the saved image is therefore the rendered, center-cropped view, not
                // the cropped source bitmap.
                render_mainimage.buildDrawingCache();
                Bitmap bitmap = render_mainimage.getDrawingCache();

                render_aftermainimage.buildDrawingCache();
                Bitmap afterBitmap = render_aftermainimage.getDrawingCache();

                // Only a slot marked uploaded is encoded; an untouched slot keeps its previous
                // string, "" for a new entry.
                if (ivBeforeUploaded) {
                    before_image_string = getEncoded64ImageStringFromBitmap(bitmap);
                }




                Bitmap dummybitmap = getBitmapFromVectorDrawable(context, R.drawable.ic_shelf);
                String dummystr = getEncoded64ImageStringFromBitmap(dummybitmap);


                // At least one of the two images must be present; either one alone is accepted.
                if (!ivBeforeUploaded && !ivAfterUploaded) {

                    ShowAlertDialog(context, "Warning", "Please upload or select the image.");
                    before_error = 0;
                    return;

                } else {


                    // Each uploaded image needs its own rating; for example a before photo with no
                    // rating button tapped stops here with a warning.
                    if (ivBeforeUploaded) {
                        if (before_viisibility == null || before_viisibility.equals("")) {
                            ShowAlertDialog(context, "Warning", "Please select the shelf before visibility");
                            before_error = 0;
                            return;
                        }
                    }

                    if (ivAfterUploaded) {
                        if (after_visibility == null || after_visibility.equals("")) {
                            ShowAlertDialog(context, "Warning", "Please select the shelf after visibility");
                            before_error = 0;
                            return;
                        }
                    }


                    // The after image is kept only when the after feature is installed; otherwise
                    // both after fields are blanked so nothing after-related is stored.
                    if (ModulesConfig.IsInstalled("feature_shelf_analysis_after", context)) {
                        if (ivAfterUploaded) {
                            after_image_string = getEncoded64ImageStringFromBitmap(afterBitmap);
                        }

                    } else {
                        after_image_string = "";
                        after_visibility = "";
                    }

                }


                // The first callable saves and then syncs beat orders and this partner's shelf
                // analyses, in that order, so the new activity and record exist locally before
                // syncing; the second callable removes the back handler and pops this fragment.
                PerformAsyncTask(context, "Updating Shelf Analysis . . .", new Callable<String>() {
                    @Override
                    public String call() {
                        saveShelfAnalysis();
                        BeatOrdersService.performSyncData(context);
                        ShelfAnalysisService.PerformSyncForPartner(getActivity(), partner_id);
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() {

                        scope.main().setOnBackPressed(null, null);
                        scope.main().getSupportFragmentManager().popBackStack();
                        return null;
                    }
                });


            }
        });

        // Spinner positions match this list's indices, which is why onItemSelected can index the
        // list directly.
        List<SpinnerObject> productCategory = new ArrayList<>();

        try{
            // Categories with id above 0 are read in sequence order; a placeholder entry with id
            // "0" goes first only when at least one category exists.
            List<OEDataRow> productCatagoriList = new ProductCatagoryDB(mContext).selectRaw(" id > 0 ", " order by sequence asc");
            if(productCatagoriList.size() > 0){

                productCategory.add(new SpinnerObject("0", "Select a Category."));
                for (OEDataRow productCata : productCatagoriList) {

                    SpinnerObject object = new SpinnerObject(productCata.getInt("id") ,productCata.getString("name") );
                    productCategory.add(object);
                }
            }
        }catch (Exception ex){
            // A failed query leaves the list empty, which leads to the fallback entry below.
            ex.printStackTrace();
        }

        if (productCategory.size() > 0) {


            productCategorySpinner.setAdapter(new ArrayAdapter<SpinnerObject>(context,R.layout.spinner_item_newui, productCategory));


        } else {

            // With no categories the spinner shows one entry whose id is "0", so selectedCategId
            // stays 0.
            productCategory.add(new SpinnerObject("0", "No Change Request Configured."));

            productCategorySpinner.setAdapter(new ArrayAdapter<SpinnerObject>(context,R.layout.spinner_item_newui, productCategory));

        }

        productCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The SpinnerObject id is parsed as an int; position 0 gives 0, and position 2
                // gives the id of the second category row.
                selectedCategId = Integer.parseInt(productCategory.get(position).getId().toString());


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        return viewmain;
    }

    /**
     * Runs from the first callable of PerformAsyncTask, after Save's checks; it reads the form
     * fields set there.
     */
    private void saveShelfAnalysis() {

        // Any value other than 1 means Save's validation failed, so nothing is written.
        if (before_error != 1)
            return;

        try {
            //--------existing shelf analysis for this activity
            ShelfAnalysisDB adb = new ShelfAnalysisDB(context);

            // With an empty shelf_mid, getActivityID returns 0, so for a new entry this lookup
            // only matches rows whose activity_id is 0. Those are not this entry's, so with an
            // activity id of 0 a new activity and record are created.
            List<OEDataRow> beatchecks = adb.selectRaw(" activity_id = " + getActivityID(shelf_mid));

            // Update path: an existing record for this activity is found and the activity id is
            // nonzero. The update writes images, ratings and comment only, so category, partner
            // and name keep their stored values.
            if (beatchecks.size() > 0 && getActivityID(shelf_mid) != 0) {

                // When several records share the activity id, only the first one returned is
                // updated.
                int recordId = beatchecks.get(0).getInt("id");

                OEValues values = new OEValues();
                values.put("activity_id", getActivityID(shelf_mid));
                values.put("datas", before_image_string);
                values.put("visibility", before_viisibility);
                values.put("after_datas", after_image_string);
                values.put("after_visibility", after_visibility);
                values.put("comment",comments.getText().toString());

                adb.update(values, recordId);


            } else {

                //--------create the activity, then the shelf analysis
                BeatOrdersDB gb = new BeatOrdersDB(context);
                // CreateBTL returns a string that is looked up as a mid below, turning it into the
                // local numeric activity id for the new record.
                String activity_id = gb.CreateBTL("Shelf Analysis", partner_id, beatplanid, beatscheduleid, "Shelf", unscheduled_visit,visitID);
                OEValues values = new OEValues();
                values.put("activity_id", getActivityID(activity_id));
                values.put("partner_id", partner_id);
                values.put("datas", before_image_string);
                values.put("name", retailer_name);
                // create_date takes the value of OEDate.getDate at the moment of saving.
                values.put("create_date", OEDate.getDate());
                values.put("visibility", before_viisibility);
                values.put("after_datas", after_image_string);
                values.put("after_visibility", after_visibility);
                values.put("categ_id",selectedCategId);


                // Session and checkpoint ids are stored only when the caller supplied them in the
                // bundle.
                if (bundle.containsKey("session_id")) {
                    values.put("session_id", bundle.getInt("session_id"));
                }
                if (bundle.containsKey("checkpoint_id")) {
                    values.put("checkpoint_id", bundle.getInt("checkpoint_id"));
                }

                values.put("comment",comments.getText().toString());

                // A new record is created with the category, partner and name that the update path
                // leaves out.
                adb.create(values);



            }
        } catch (Exception ex) {
            // Errors are only printed, so the syncs and the back-stack pop in the async chain
            // still run after a failed save.
            ex.printStackTrace();
        }

    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // Gives the base fragment this screen's table helper.
        return new ShelfAnalysisDB(context);
    }

    /**
     * Lossless PNG at quality 100, encoded with Base64.DEFAULT, which breaks the output into
     * lines; this differs from getEncoded64ImageStringFromBitmap, whose output Save stores.
     */
    public String BitMapToString(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        String temp = Base64.encodeToString(b, Base64.DEFAULT);

        return temp;
    }

    /**
     * Draws a drawable into a new ARGB_8888 bitmap of the drawable's intrinsic size; a drawable
     * whose intrinsic width or height is not positive makes createBitmap throw.
     */
    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        // Bounds are set to the full canvas so the drawable fills the whole bitmap when drawn.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public String getEncoded64ImageStringFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG at quality 70 trades size for detail; this is the format written to the datas and
        // after_datas columns.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
        byte[] byteFormat = stream.toByteArray();
        // Get the Base64 string
        return Base64.encodeToString(byteFormat, Base64.NO_WRAP);
    }


    /**
     * Writes the bitmap to temp.png, replacing any earlier file, and opens it with whatever app
     * handles ACTION_VIEW for image/png.
     */
    private void loadImageViewer(Bitmap bitmap) {

        File imageFile = FileHelper.getLocalFile(mContext, "temp.png");
        // A null bitmap, as passed when the image was lazy-loaded or is a placeholder, throws
        // inside this block and is only printed, so no viewer opens.
        try (OutputStream fout = new FileOutputStream(imageFile)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
            fout.flush();

            //--default open with implicit intent
            Uri uriFile = Uri.fromFile(imageFile);
            Intent zoomIt = new Intent();
            zoomIt.setAction(android.content.Intent.ACTION_VIEW);
            zoomIt.setDataAndType(uriFile, "image/png");
            startActivity(zoomIt);

        } catch (Exception ex) {
            ex.printStackTrace();

        }


    }


    /**
     * Fills the form from the stored record for this mid: category label, read-only comment, both
     * images, ratings and click handlers. It also sets the uploaded flags that Save relies on.
     */
    private void LoadImages(final String shelf_activity_id) {

        try {

            ShelfAnalysisDB adb = new ShelfAnalysisDB(context);

            // The mid is first turned into the local activity id; an unknown mid gives 0 and so
            // only matches records whose activity_id is 0.
            List<OEDataRow> imgForDetail = adb.selectRaw(" activity_id = '" + getActivityID(shelf_activity_id)+ "'");

            if (imgForDetail.size() > 0) {

                // In edit mode the category cannot be changed: the spinner is hidden and the
                // stored category name, or a fixed text, is shown instead.
                if(imgForDetail.get(0).hasField("categ_id")){
                    OEDataRow row = new ProductCatagoryDB(mContext).select(imgForDetail.get(0).getM2ORecord("categ_id").getID());
                    productCategorySpinner.setVisibility(View.GONE);
                    selectedCategoryTV.setVisibility(View.VISIBLE);
                    if (row != null && row.hasField("name")) {
                        selectedCategoryTV.setText(row.getString("name"));
                    }else{
                        selectedCategoryTV.setText("No Category Selected");
                    }
                }else{
                    productCategorySpinner.setVisibility(View.GONE);
                    selectedCategoryTV.setVisibility(View.VISIBLE);
                    selectedCategoryTV.setText("No Category Selected");
                }

                // A stored comment is shown but locked, so updates write it back unchanged.
                if(imgForDetail.get(0).hasField("comment")){
                    comments.setEnabled(false);
                    comments.setText(imgForDetail.get(0).getString("comment"));
                }

                // The button only changes its label; saveShelfAnalysis decides between update and
                // create on its own.
                btnSave.setText("UPDATE");
                // Shared by both LazyLoad tasks below, each of which may change its height and
                // width for small images.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(6, 0, 6, 6);
                layoutParams.gravity = Gravity.CENTER;

                Bitmap bitmap = null;
                // Three cases for the before image: decode stored data at once; else fetch it from
                // the server when the record has a server id above 0; else show the placeholder
                // icon inset by 150 pixels of padding.
                if (imgForDetail.get(0).hasField("datas") && imgForDetail.get(0).getString("datas") != null && !imgForDetail.get(0).getString("datas").equals("")) {

                    String beforeImg = imgForDetail.get(0).getString("datas");

                    bitmap = Base64Helper.getBitmapImage(context, beforeImg);
                    render_mainimage.setImageBitmap(bitmap);
                    render_mainimage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    layout_before_visibility.setVisibility(View.VISIBLE);
                    render_mainimage.setPadding(0, 0, 0, 0);
                    tvBeforeUploadImage.setVisibility(View.GONE);
                    // Marking it uploaded means Save re-encodes whatever this view shows,
                    // including an image that arrives later from LazyLoad.
                    ivBeforeUploaded = true;
                    tvBefore.setTextColor(context.getResources().getColor(R.color.colorWhite));

                } else if (imgForDetail.get(0).hasField("id") && imgForDetail.get(0).getInt("id") > 0) { //LAZY LOADING

                    // The fetch runs in the background; the image view is filled in onPostExecute,
                    // so the view may still be empty when this method returns.
                    LazyLoad loadCheckin = new LazyLoad(getActivity(), render_mainimage, layoutParams, imgForDetail.get(0), "datas");
                    loadCheckin.execute();
                    render_mainimage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    layout_before_visibility.setVisibility(View.VISIBLE);
                    render_mainimage.setPadding(0, 0, 0, 0);
                    tvBeforeUploadImage.setVisibility(View.GONE);
                    ivBeforeUploaded = true;
                    tvBefore.setTextColor(context.getResources().getColor(R.color.colorWhite));

                } else {

                    render_mainimage.setBackgroundResource(R.drawable.ic_shelf);
                    render_mainimage.setPadding(150, 150, 150, 150);
                }



                // Stays null for lazy-loaded and placeholder images, so the viewer opened below
                // gets nothing to show in those cases.
                final Bitmap finalBitmap = bitmap;

                // Lets the user replace the before image; the flags route the crop result to the
                // before slot.
                fabBefore.setVisibility(View.VISIBLE);
                fabBefore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CameraHelper.selectImage(getActivity(), true, false);
                        ivBeforeClicked = true;
                        ivAfterClicked = false;
                    }
                });

                // In edit mode, tapping the image opens the full-size viewer instead of the
                // picker.
                render_mainimage.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View view) {
                        loadImageViewer(finalBitmap);
                    }
                });
                layout_before_visibility.setVisibility(View.VISIBLE);
                // The stored rating is copied into before_viisibility and its button highlighted;
                // any value other than the three leaves the field "" and no button highlighted.
                if (imgForDetail.get(0).getString("visibility").equals("low")) {
                    before_viisibility = imgForDetail.get(0).getString("visibility");
                    btnBeforeLow.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                    btnBeforeLow.setTextColor(context.getResources().getColor(R.color.colorWhite));
                    btnBeforeMedium.setBackground(context.getResources().getDrawable(R.drawable.android_rounded_transparent));
                    btnBeforeMedium.setTextColor(context.getResources().getColor(R.color.colorWhite));
                    btnBeforeHigh.setBackground(context.getResources().getDrawable(R.drawable.android_rounded_transparent));
                    btnBeforeHigh.setTextColor(context.getResources().getColor(R.color.colorWhite));

                } else if (imgForDetail.get(0).getString("visibility").equals("medium")) {
                    before_viisibility = imgForDetail.get(0).getString("visibility");
                    btnBeforeLow.setBackground(context.getResources().getDrawable(R.drawable.android_rounded_transparent));
                    btnBeforeLow.setTextColor(context.getResources().getColor(R.color.colorWhite));
                    btnBeforeMedium.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                    btnBeforeMedium.setTextColor(context.getResources().getColor(R.color.colorWhite));
                    btnBeforeHigh.setBackground(context.getResources().getDrawable(R.drawable.android_rounded_transparent));
                    btnBeforeHigh.setTextColor(context.getResources().getColor(R.color.colorWhite));

                } else if (imgForDetail.get(0).getString("visibility").equals("high")) {
                    before_viisibility = imgForDetail.get(0).getString("visibility");
                    btnBeforeLow.setBackground(context.getResources().getDrawable(R.drawable.android_rounded_transparent));
                    btnBeforeLow.setTextColor(context.getResources().getColor(R.color.colorWhite));
                    btnBeforeMedium.setBackground(context.getResources().getDrawable(R.drawable.android_rounded_transparent));
                    btnBeforeMedium.setTextColor(context.getResources().getColor(R.color.colorWhite));
                    btnBeforeHigh.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                    btnBeforeHigh.setTextColor(context.getResources().getColor(R.color.colorWhite));

                }


                // Kept for the after viewer; stays null unless real after data is decoded below.
                Bitmap finalAfterBitmap = null;
                if (imgForDetail.get(0).hasField("after_datas") && imgForDetail.get(0).getString("after_datas") != null && !imgForDetail.get(0).getString("after_datas").equals("")) {

                    String afterImg = imgForDetail.get(0).getString("after_datas");

                    // The placeholder icon is encoded the same way Save encodes images, so a
                    // stored after image equal to that string is shown from the icon bitmap
                    // without decoding.
                    Bitmap dummybitmap = getBitmapFromVectorDrawable(context, R.drawable.ic_shelf);
                    String dummystr = getEncoded64ImageStringFromBitmap(dummybitmap);

                    if(afterImg.equals(dummystr)) {
                        render_aftermainimage.setImageBitmap(dummybitmap);
                    }else {
                        Bitmap bitmapget = Base64Helper.getBitmapImage(context, afterImg);
                        // A decoded bitmap is recycled and the string decoded a second time; the
                        // second decode is the one shown and kept for the viewer.
                        if (bitmapget != null && !bitmapget.isRecycled()) {
                            bitmapget.recycle();
                            bitmapget = Base64Helper.getBitmapImage(context, afterImg);
                        }else{
                            bitmapget = Base64Helper.getBitmapImage(context, afterImg);
                        }
                        finalAfterBitmap = bitmapget;
                        render_aftermainimage.setImageBitmap(bitmapget);

                    }

                    render_aftermainimage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    layout_after_visibility.setVisibility(View.VISIBLE);
                    render_aftermainimage.setPadding(0, 0, 0, 0);
                    tvAfterUploadImage.setVisibility(View.GONE);
                    // The before upload hint reappears only when no before image was loaded above.
                    tvBeforeUploadImage.setVisibility(ivBeforeUploaded ? View.GONE : View.VISIBLE);
                    ivAfterUploaded = true;
                    tvAfter.setTextColor(context.getResources().getColor(R.color.colorWhite));

                } else if (imgForDetail.get(0).hasField("id") && imgForDetail.get(0).getInt("id") > 0) { //LAZY LOADING

                    LazyLoad loadCheckin = new LazyLoad(getActivity(), render_aftermainimage, layoutParams, imgForDetail.get(0), "after_datas");
                    loadCheckin.execute();
                    render_aftermainimage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    layout_after_visibility.setVisibility(View.VISIBLE);
                    render_aftermainimage.setPadding(0, 0, 0, 0);
                    tvAfterUploadImage.setVisibility(View.GONE);
                    tvBeforeUploadImage.setVisibility(ivBeforeUploaded ? View.GONE : View.VISIBLE);
                    ivAfterUploaded = true;
                    tvAfter.setTextColor(context.getResources().getColor(R.color.colorWhite));

                } else {

                    render_aftermainimage.setBackgroundResource(R.drawable.ic_shelf);
                    render_aftermainimage.setPadding(150, 150, 150, 150);
                }

                fabAfter.setVisibility(View.VISIBLE);
                // The save button is made visible only here, when either stored image field is
                // null or empty; with both filled it keeps the layout's own visibility.
                if (imgForDetail.get(0).getString("datas") == null || imgForDetail.get(0).getString("datas").equals("")) {
                    btnSave.setVisibility(View.VISIBLE);
                }

                if (imgForDetail.get(0).getString("after_datas") == null || imgForDetail.get(0).getString("after_datas").equals("")) {

                    btnSave.setVisibility(View.VISIBLE);
                    // This listener sets no slot flag, so a crop that follows it changes neither
                    // image; when the after feature is installed, the listener set below replaces
                    // it.
                    fabAfter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CameraHelper.selectImage(getActivity(), true, false);
                        }
                    });
                }

                // With the after feature off, the after rating row is hidden and the slot
                // unmarked, so Save does not encode an after image.
                if (!ModulesConfig.IsInstalled("feature_shelf_analysis_after", context)) {

                    layout_after_visibility.setVisibility(View.GONE);
                    ivAfterUploaded = false;

                } else {

                    // Replaces any earlier after listener so picked images are routed to the after
                    // slot.
                    fabAfter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CameraHelper.selectImage(getActivity(), true, false);
                            ivBeforeClicked = false;
                            ivAfterClicked = true;
                        }
                    });

                    final Bitmap finalAfterBitmap1 = finalAfterBitmap;
                    render_aftermainimage.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View view) {
                            loadImageViewer(finalAfterBitmap1);
                        }
                    });
                    layout_after_visibility.setVisibility(View.VISIBLE);
                    // Restores the stored after rating the same way the before rating is restored
                    // above.
                    if (imgForDetail.get(0).getString("after_visibility").equals("low")) {
                        after_visibility = imgForDetail.get(0).getString("after_visibility");
                        btnAfterLow.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                        btnAfterLow.setTextColor(context.getResources().getColor(R.color.colorWhite));
                        btnAfterMedium.setBackground(context.getResources().getDrawable(R.drawable.android_rounded_transparent));
                        btnAfterMedium.setTextColor(context.getResources().getColor(R.color.colorWhite));
                        btnAfterHigh.setBackground(context.getResources().getDrawable(R.drawable.android_rounded_transparent));
                        btnAfterHigh.setTextColor(context.getResources().getColor(R.color.colorWhite));

                    } else if (imgForDetail.get(0).getString("after_visibility").equals("medium")) {
                        after_visibility = imgForDetail.get(0).getString("after_visibility");
                        btnAfterLow.setBackground(context.getResources().getDrawable(R.drawable.android_rounded_transparent));
                        btnAfterLow.setTextColor(context.getResources().getColor(R.color.colorWhite));
                        btnAfterMedium.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                        btnAfterMedium.setTextColor(context.getResources().getColor(R.color.colorWhite));
                        btnAfterHigh.setBackground(context.getResources().getDrawable(R.drawable.android_rounded_transparent));
                        btnAfterHigh.setTextColor(context.getResources().getColor(R.color.colorWhite));

                    } else if (imgForDetail.get(0).getString("after_visibility").equals("high")) {
                        after_visibility = imgForDetail.get(0).getString("after_visibility");
                        btnAfterLow.setBackground(context.getResources().getDrawable(R.drawable.android_rounded_transparent));
                        btnAfterLow.setTextColor(context.getResources().getColor(R.color.colorWhite));
                        btnAfterMedium.setBackground(context.getResources().getDrawable(R.drawable.android_rounded_transparent));
                        btnAfterMedium.setTextColor(context.getResources().getColor(R.color.colorWhite));
                        btnAfterHigh.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                        btnAfterHigh.setTextColor(context.getResources().getColor(R.color.colorWhite));

                    }

                }


            } else {

                // No record exists for this activity, so the form stays empty apart from this
                // alert.
                ShowAlertDialog(getActivity(), "Error", "Activity ID not found");

            }

        }catch (Exception ex) {
            // Any failure while filling the form is logged, and the fields it had not reached keep
            // their defaults.
            aLog.error(ex.getMessage());
        }
    }

    /**
     * Fetches one image field of a shelf analysis record from the server when it is not stored
     * locally, and shows the result in the given ImageView, with the noimage drawable used when
     * nothing usable arrives.
     */
    public static class LazyLoad  extends AsyncTask<String, String, Boolean> {

        private Context mContext;
        private OEDataRow shelfdata;
        OEDataRow data;
        ImageView iv;
        LinearLayout.LayoutParams Params;
        String field;
        ProgressDialog pd;
        boolean result = false;
        /**
         * Runs when the server fetch completes; it reloads the row from the local table and
         * decides whether the requested field now holds usable data.
         */
        BaseSyncCompleteCallBack callback;

        public LazyLoad(Context context, ImageView iv ,LinearLayout.LayoutParams Params, OEDataRow shelfdata, String field) {
            this.field = field;
            this.iv=iv;
            this.Params = Params;
            mContext = context;
            this.shelfdata = shelfdata;
            callback = new BaseSyncCompleteCallBack() {
                @Override
                public boolean onSyncCompleteCallBack(int response) throws Exception {

                    // A positive response means the fetch succeeded; the field counts as usable
                    // only if it is not "false", "" or "null".
                    if (response > 0) {
                        // data is set here and read in onPostExecute, which decodes the field only
                        // when result is true.
                        data = new ShelfAnalysisDB(context).select(shelfdata.getInt("id"));
                        result = !data.getString(field).equals("false") && !data.getString(field).equals("") && !data.getString(field).equals("null");

                    } else {
                        result = false;
                    }

                    return true;
                }
            };
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The progress dialog names the field being fetched and is cancelled in onPostExecute
            // whatever the outcome.
            pd = new ProgressDialog(mContext);
            pd.setTitle("Loading Details");
            pd.setMessage("Fetching " + field + " from server . . .");
            pd.show();


        }

        @Override
        protected Boolean doInBackground(String... params) {

            ODomain domain = new ODomain();
            // The server query is limited to this record's id.
            domain.add("id", "=", shelfdata.getInt("id"));

            OEHelper operator = null;
            try {
                // If getting the helper throws, operator stays null, the next call throws, and the
                // catch below sets result to false.
                operator = new ShelfAnalysisDB(mContext).getOEInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                operator.LazyLoadFromServer(domain, callback);
            } catch (Exception ex) {
                result = false;
                ex.printStackTrace();
            }
            // Returns the value result holds when LazyLoadFromServer returns, false unless the
            // callback marked the field usable.
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (result) {
                Bitmap bitmap = null;
                try {
                    String body = data.getString(field);
                    // A string that fails to decode is logged as a warning and leaves bitmap null,
                    // which shows the noimage drawable.
                    bitmap = Base64Helper.getBitmapImage(mContext, body);

                } catch (Exception ex) {
                    aLog.warn("Invalid Image");
                }
                if (bitmap != null) {

                    iv.setImageBitmap(bitmap);
                    // Small images get a 400-pixel width with height scaled by an integer factor:
                    // width 150 gives factor 400/150 = 2, so height doubles; width 250 gives
                    // factor 1, height unchanged.
                    if (bitmap.getWidth() < 400) {
                        Params.height = bitmap.getHeight() * (400 / bitmap.getWidth());
                        Params.width = 400;
                        iv.setScaleType(ImageView.ScaleType.FIT_XY);
                    }

                } else {
                    iv.setBackgroundResource(R.drawable.noimage);
                }
            } else {
                // Failed or empty fetches show the noimage drawable as the view background.
                iv.setBackgroundResource(R.drawable.noimage);
            }
            // The dialog is closed on every path before the base callback runs.
            pd.cancel();

            super.onPostExecute(result);
        }
    }

    /**
     * Looks up the local beat order row whose mid matches and returns its local id, or 0 when no
     * row matches; for example a mid found in a row with id 12 returns 12.
     */
    private int getActivityID(String mid) throws Exception {

        BeatOrdersDB btl = new BeatOrdersDB(mContext);


        // The mid is placed directly inside quotes in the query string.
        List<OEDataRow> btlList = btl.selectRaw("mid = '" + mid + "'");

        if (btlList.size() > 0) {
            // When more than one row shares the mid, the first row returned wins.
            return btlList.get(0).getInt("id");

        }
        return 0;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Requests a garbage collection after the fragment's bitmaps and views are released.
        System.gc();
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {

        // This screen adds no drawer menu entries.
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        // Fixed title shown for this screen.
        return "Shelf Analysis";
    }

}
