/*
 * Captures or shows a shelf photo pair for a retailer audit: optional before and after images, a
 * low, medium or high visibility rating for each, a product category and a comment, all stored as
 * one ShelfAnalysisDB row. onCreate reads the arguments and the shelf_config JSON into flags, and
 * onCreateView builds the screen from those flags. With shelf_mid set, onCreateView loads the
 * existing row through LoadImages; otherwise taps on the empty images start a new pick. Picks come
 * back through the main activity's response listener, where camera and gallery results go to
 * cropping and the cropped bitmap lands in the slot marked by ivBeforeClicked or ivAfterClicked.
 * Save validates, Base64-encodes the shown bitmaps and hands saveShelfAnalysis to
 * PerformAsyncTask, which updates the row found by shelf_mid or creates a new one; rows with an id
 * but no local image data are filled by LazyLoad.
 */
package com.renroza.salesdiary.RetailerAudit;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.base.widgets.TouchImageView;
import com.renroza.salesdiary.master.ProductCatagoryDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.shelfanalysis.ShelfAnalysisDB;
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

import org.json.JSONObject;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

public class RetailAuditAddImageFragment extends BaseFragment {
    @Override
    protected String setFragmentTitle() {
        return "Shelf Analysis";
    }

    /**
     * Rasterises a drawable resource, typically a vector, into a new ARGB_8888 bitmap at the
     * drawable's intrinsic width and height. Save and LoadImages both use it on ic_shelf, so the
     * placeholder icon can be encoded in the stored format and compared with a stored after image
     * string.
     */
    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);

        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888
        );

        Canvas canvas = new Canvas(bitmap);
        // Setting the bounds to the full canvas makes the drawable fill the bitmap exactly;
        // without it, draw would use whatever bounds the drawable already had, which for a freshly
        // loaded drawable are empty.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // System.gc only requests a collection and the VM may ignore it, so no bitmap memory is
        // guaranteed to be freed here.
        System.gc();
    }

    /**
     * Static, set from getActivity in onCreate and used by the click handlers, the save path and
     * LoadImages for resources and database helpers; each new instance's onCreate overwrites it.
     */
    static Context context;
    Bundle bundle;
    int beatplanid;
    int beatscheduleid;
    int territory_id;
    /**
     * before_error is 1 while the save checks pass and is set to 0 when one fails;
     * saveShelfAnalysis writes only when it is 1.
     */
    int id, checkpoint_id, before_error = 1;
    EditText comments;
    /**
     * The clicked flags mark which slot the next crop result belongs to, and both are cleared once
     * a result is applied. The uploaded flags mean a slot holds an image, picked or loaded, and
     * they drive save validation and decide which strings get encoded.
     */
    private boolean ivBeforeClicked = false, ivAfterClicked = false, ivBeforeUploaded = false, ivAfterUploaded = false;

    /**
     * Each main image view holds either a picked or a loaded bitmap, and save reads its bitmap
     * back from that view's drawing cache.
     */
    private ImageView render_mainimage, render_editicon, render_aftermainimage, render_afterediticon;

    private Button btnBeforeLow, btnBeforeMedium, btnBeforeHigh, btnAfterLow, btnAfterMedium, btnAfterHigh, btnSave;
    private FloatingActionButton fabBefore, fabAfter;
    TextView selectedCategoryTV;
    View viewmain;
    public static final int REQUEST_CAMERA = 1;
    public static final int SELECT_FILE = 2;
    /**
     * Chosen before-shelf rating: "low", "medium", "high", or "" when none is chosen. Save rejects
     * "" only when showVisibility is on and a before image exists.
     */
    String before_viisibility = "";
    String after_visibility = "";
    String after_tempfile = "";
    String before_tempfile = "";
    /**
     * Base64 JPEG of the before image produced on save. It stays "" when no before image was
     * uploaded, and that "" is what gets stored.
     */
    String before_image_string = "";
    int activity_id = 0, partner_id = 0;
    public static final int PIC_CROP = 7;
    ModifiedSearchableSpinner productCategorySpinner;
    /**
     * The two visibility layouts hold the rating buttons. layoutAfter wraps the whole after slot
     * and is hidden when after images are off.
     */
    private LinearLayout layout_before_visibility, layout_after_visibility, layoutBeforeEdit, layoutAfterEdit, productCategorylayout, layoutAfter;
    private TextView tvBeforeUploadImage, tvBefore, tvAfter, tvAfterUploadImage;
    String after_image_string = "";
    /**
     * A non-empty shelf_mid means an existing shelf row is viewed or edited, and an empty one
     * means a new row. retailer_name is looked up from partner_id and stored as the row name on
     * create.
     */
    String shelf_mid = "", retailer_name = "";
    int audit_session_id = 0;
    /**
     * Id of the category picked in the spinner. It is 0 for the prompt entry or when nothing is
     * picked, and is written as categ_id only when a new row is created.
     */
    int selectedCategId = 0;
    /**
     * The three show flags default to false and come from shelf_config; a key that is missing or
     * JSON null leaves its flag false.
     */
    boolean showProdCategory = false;
    boolean showAfterImage = false;
    boolean showVisibility = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        bundle = getArguments();
        // Every argument is read inside one try, so an exception stops the remaining reads. A null
        // arguments bundle fails on the first containsKey. A failing session lookup leaves
        // checkpoint_id and the shelf_config flags at their defaults. shelf_config is read last,
        // so a malformed one costs only the three flags.
        try {
            if (bundle.containsKey("id")) {
                id = bundle.getInt("id");
            }
            if (bundle.containsKey("activity_id")) {
                activity_id = bundle.getInt("activity_id");
            }
            if (bundle.containsKey("partner_id")) {
                // The retailer name is fetched only when partner_id is given; a missing retailer
                // row leaves retailer_name as "".
                partner_id = bundle.getInt("partner_id");

                RetailerDB retailerDB = new RetailerDB(getActivity());
                OEDataRow retailer = retailerDB.select(partner_id);
                if (retailer != null) {
                    retailer_name = retailer.getString("name");
                }
            }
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
                // auditSessionStatus decides in onCreateView and LoadImages whether the screen is
                // read-only. It stays "" when no session id is passed, and "" counts as not
                // completed.
                audit_session_id = bundle.getInt("audit_session_id");
                OEDataRow sessionRow = new RetailAuditSessionDB(mContext).select(audit_session_id);
                if (sessionRow.hasField("status")) {
                    auditSessionStatus = sessionRow.getString("status");
                }
            }
            if (bundle.containsKey("checkpoint_id")) {
                checkpoint_id = bundle.getInt("checkpoint_id");

            }
            if (bundle.containsKey("shelf_config")) {
                JSONObject shelfConfig = new JSONObject(bundle.getString("shelf_config"));
                // org.json turns a JSON null into an object whose toString is "null", so this
                // check skips nulls before getBoolean, which would throw on them. Example:
                // {"prod_categ":true,"after":null} sets showProdCategory to true and leaves
                // showAfterImage false; getBoolean also accepts the strings "true" and "false".
                if (shelfConfig.has("prod_categ") && !shelfConfig.get("prod_categ").toString().equalsIgnoreCase("null")) {
                    showProdCategory = shelfConfig.getBoolean("prod_categ");
                }
                if (shelfConfig.has("after") && !shelfConfig.get("after").toString().equalsIgnoreCase("null")) {
                    showAfterImage = shelfConfig.getBoolean("after");
                }
                if (shelfConfig.has("visibility") && !shelfConfig.get("visibility").toString().equalsIgnoreCase("null")) {
                    showVisibility = shelfConfig.getBoolean("visibility");
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        viewmain = inflater.inflate(R.layout.fragment_shelfanalysis, container, false);
        render_mainimage = (ImageView) viewmain.findViewById(R.id.render_mainimage);
        render_editicon = (ImageView) viewmain.findViewById(R.id.render_editicon);
        render_aftermainimage = (ImageView) viewmain.findViewById(R.id.render_aftermainimage);

        render_afterediticon = (ImageView) viewmain.findViewById(R.id.render_afterediticon);
        productCategorySpinner = (ModifiedSearchableSpinner) viewmain.findViewById(R.id.productCategorySpinner);
        selectedCategoryTV = (TextView) viewmain.findViewById(R.id.selectedCategoryTV);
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
        layoutBeforeEdit = (LinearLayout) viewmain.findViewById(R.id.layoutBeforeEdit);
        layoutAfterEdit = (LinearLayout) viewmain.findViewById(R.id.layoutAfterEdit);
        tvBeforeUploadImage = (TextView) viewmain.findViewById(R.id.tvBeforeUploadImage);
        tvBefore = (TextView) viewmain.findViewById(R.id.tvBefore);
        tvAfter = (TextView) viewmain.findViewById(R.id.tvAfter);
        tvAfterUploadImage = (TextView) viewmain.findViewById(R.id.tvAfterUploadImage);
        layoutAfter = (LinearLayout) viewmain.findViewById(R.id.layoutAfter);
        productCategorylayout = (LinearLayout) viewmain.findViewById(R.id.productCategorylayout);

        fabAfter = (FloatingActionButton) viewmain.findViewById(R.id.fabAfter);
        fabBefore = (FloatingActionButton) viewmain.findViewById(R.id.fabBefore);

        // Turning off showAfterImage hides the whole after section and also the tvBefore label, so
        // a single-image screen shows no before heading.
        if (showAfterImage) {

            layoutAfter.setVisibility(View.VISIBLE);
            tvBefore.setVisibility(View.VISIBLE);
        } else {

            layoutAfter.setVisibility(View.GONE);
            tvBefore.setVisibility(View.GONE);

        }

        // In edit mode, LoadImages fills the screen from the stored row and sets its own image
        // click handlers, and the edit layouts are shown. In new mode, tapping either empty image
        // starts a pick and marks which slot the result is for.
        if (!shelf_mid.equals("")) {
            LoadImages(shelf_mid);
            layoutBeforeEdit.setVisibility(View.VISIBLE);
            layoutAfterEdit.setVisibility(View.VISIBLE);

        } else {

            render_mainimage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CameraHelper.selectImage(getActivity(), true, false);
                    // The flags are set after selectImage returns. This is enough because the
                    // picked image only comes back later through the response listener below.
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

        if (showProdCategory) {
            productCategorylayout.setVisibility(View.VISIBLE);
        } else {
            productCategorylayout.setVisibility(View.GONE);
        }

        // Results of picking, capturing and cropping arrive here through the main activity's
        // listener. Gallery and camera results both go on to cropping with the same request
        // argument, and only the crop result changes the screen. Any result that is not RESULT_OK,
        // including a cancelled pick, gives the invalid-response toast.
        scope.main().setResponseListener(new ResponseListener() {
            @Override
            public void ResultResponse(int requestCode, int resultCode, final Intent data) {

                File file = new File("");

                if (resultCode == Activity.RESULT_OK) {
                    // image picked from the gallery
                    if (requestCode == Crop.REQUEST_PICK) {
                        // A gallery pick goes straight to cropping with the Uri from the result
                        // intent.
                        CameraHelper.beginCrop(getActivity(), data.getData(), 1);
                    } else if (requestCode == REQUEST_CAMERA) {
                        // The camera result is read from temp.jpg in local storage rather than
                        // from the intent data. If that file is missing, a toast is shown and no
                        // crop starts.
                        File beforefile = FileHelper.getLocalFile(mContext, "temp.jpg");
                        if (beforefile.exists()) {
                            CameraHelper.beginCrop(getActivity(), Uri.fromFile(beforefile), 1);
                        } else {
                            Toast.makeText(getActivity(), "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                        }
                    } else if (requestCode == UCrop.REQUEST_CROP) {
                        // cropped image is ready
                        Bitmap bitmap = CameraHelper.handleCrop(data, 360);
                        // The crop bitmap, produced by handleCrop with 360, goes to the before
                        // slot or the after slot by flag. Clearing both flags after use means a
                        // later crop result with no new tap updates neither view.
                        if (ivBeforeClicked) {
                            render_mainimage.setImageBitmap(bitmap);
                            // CENTER_CROP fills the view with the photo, and the padding is
                            // cleared so the photo reaches the view edges.
                            render_mainimage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            layout_before_visibility.setVisibility(View.VISIBLE);
                            render_mainimage.setPadding(0, 0, 0, 0);
                            tvBeforeUploadImage.setVisibility(View.GONE);
                            tvBefore.setTextColor(context.getResources().getColor(R.color.colorWhite));
                            ivBeforeClicked = false;
                            ivAfterClicked = false;
                            ivBeforeUploaded = true;
                        }
                        if (ivAfterClicked) {
                            render_aftermainimage.setImageBitmap(bitmap);
                            render_aftermainimage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            layout_after_visibility.setVisibility(View.VISIBLE);
                            render_aftermainimage.setPadding(0, 0, 0, 0);
                            tvAfterUploadImage.setVisibility(View.GONE);
                            tvAfter.setTextColor(context.getResources().getColor(R.color.colorWhite));
                            ivBeforeClicked = false;
                            ivAfterClicked = false;
                            ivAfterUploaded = true;

                        }
                        // The visibility rows were just shown for the new image, so they are
                        // hidden again here when the config turns ratings off.
                        if (!showVisibility) {
                            layout_before_visibility.setVisibility(View.GONE);
                            layout_after_visibility.setVisibility(View.GONE);
                        }
                    } else if (requestCode == 404) {
                        // cropping failed
                        Toast.makeText(getActivity(), "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "Invalid Response recieved . . . ", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Rating buttons are wired only for sessions that are not completed. In a completed
        // session they keep whatever highlight LoadImages gave them, and taps change nothing.
        if (!auditSessionStatus.equalsIgnoreCase("completed")) {
            btnBeforeLow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each rating button stores its value and moves the rounded_corner_blueshed
                    // highlight to itself, while the other two get the transparent background; the
                    // text stays white on all three. The after buttons below follow the same
                    // pattern for after_visibility.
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
        }

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // before_error is reset on each click, so an earlier failed attempt does not block
                // this one.
                before_error = 1;
                // The bitmaps come from the views' drawing caches, so what is encoded is the image
                // as rendered in the view. In edit mode this re-encodes the loaded images too,
                // because LoadImages marks them uploaded.
                render_mainimage.buildDrawingCache();
                Bitmap btm_beforeimage = render_mainimage.getDrawingCache();

                render_aftermainimage.buildDrawingCache();
                Bitmap btm_aftermainimage = render_aftermainimage.getDrawingCache();

                // Only an uploaded before image is encoded; otherwise before_image_string keeps
                // its previous value, which is "" unless an earlier click set it. This runs before
                // the checks below, so a rejected save can still leave a fresh before string.
                if (ivBeforeUploaded) {
                    before_image_string = getEncoded64ImageStringFromBitmap(btm_beforeimage);
                }
                Bitmap beforeBitmap = getBitmapFromVectorDrawable(context, R.drawable.ic_shelf);
                getEncoded64ImageStringFromBitmap(beforeBitmap);

                // The checks run in order, and the first failure shows one warning and stops. They
                // require at least one image, then a before rating if a before image exists, then
                // an after rating if an after image exists; the ratings are checked only when
                // showVisibility is on. Example: with showVisibility on, only an after image
                // picked and no rating chosen, the first two checks pass and the third warns about
                // the after visibility.
                if (!ivBeforeUploaded && !ivAfterUploaded) {
                    BaseFragment.ShowAlertDialog(context, "Warning", "Please upload or select the image.");
                    before_error = 0;
                    return;
                }

                if (showVisibility && ivBeforeUploaded && (before_viisibility == null || before_viisibility.equals(""))) {
                    BaseFragment.ShowAlertDialog(context, "Warning", "Please select the shelf before visibility");
                    before_error = 0;
                    return;
                }
                if (showVisibility && ivAfterUploaded && (after_visibility == null || after_visibility.equals(""))) {
                    BaseFragment.ShowAlertDialog(context, "Warning", "Please select the shelf after visibility");
                    before_error = 0;
                    return;
                }


                // With after images turned off, the after string and rating are cleared, so the
                // row stores "" for both even if the after slot held something.
                if (showAfterImage) {
                    if (ivAfterUploaded) {
                        after_image_string = getEncoded64ImageStringFromBitmap(btm_aftermainimage);
                    }
                } else {
                    after_image_string = "";
                    after_visibility = "";
                }

                // PerformAsyncTask is given the save as its first callable and, as the second, a
                // step that clears the back-press handler and pops this fragment off the back
                // stack.
                PerformAsyncTask(context, "Updating Shelf Analysis . . .", new Callable<String>() {
                    @Override
                    public String call() {
                        saveShelfAnalysis();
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

        // Categories come from ProductCatagoryDB rows with id above 0, ordered by sequence, behind
        // a leading "0" prompt entry. With no rows, the list gets a single "0" placeholder
        // instead, so the spinner is never empty and any selection parses to an integer.
        List<SpinnerObject> productCategory = new ArrayList<>();
        try {
            ProductCatagoryDB categoryDB = new ProductCatagoryDB(mContext);
            List<OEDataRow> categoryList = categoryDB.selectRaw("id > 0", "order by sequence asc");
            if (categoryList.size() > 0) {
                productCategory.add(new SpinnerObject("0", "Select a Category."));
                for (OEDataRow data : categoryList) {
                    productCategory.add(new SpinnerObject(data.getInt("id"), data.getString("name")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (productCategory.size() > 0) {
            ArrayAdapter<SpinnerObject> productCategoryAdapter = new ArrayAdapter<>(context, R.layout.spinner_item_newui, productCategory);
            productCategorySpinner.setAdapter(productCategoryAdapter);
        } else {
            productCategory.add(new SpinnerObject("0", "No Change Request Configured."));
            ArrayAdapter<SpinnerObject> productCategoryAdapter = new ArrayAdapter<>(context, R.layout.spinner_item_newui, productCategory);
            productCategorySpinner.setAdapter(productCategoryAdapter);
        }
        productCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The SpinnerObject id is read through toString and parsed, so both the "0" string
                // entries and the int ids from the database become ints. Choosing the prompt sets
                // selectedCategId back to 0.
                selectedCategId = Integer.parseInt(productCategory.get(position).getId().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // LoadImages shows the after rating row whenever it finds an after image, whatever the
        // config says, so both rows are hidden here again when ratings are off.
        if (!showVisibility) {
            layout_before_visibility.setVisibility(View.GONE);
            layout_after_visibility.setVisibility(View.GONE);
        }

        return viewmain;

    }


    /**
     * Writes the collected fields as one ShelfAnalysisDB row, and is skipped unless before_error
     * is still 1. With shelf_mid set, it looks up the row and updates its images, ratings and
     * comment by local id. Otherwise it creates a row that also carries the partner, retailer
     * name, date, category, and the session and checkpoint ids from the arguments. Exceptions are
     * only printed, so the caller sees no failure.
     */
    private void saveShelfAnalysis() {
        try {
            if (before_error == 1) {
                try {

                    ShelfAnalysisDB shelfAnalysisDB = new ShelfAnalysisDB(context);
                    if (!shelf_mid.equalsIgnoreCase("")) {
                        OEDataRow shelfDataRow = shelfAnalysisDB.select(shelf_mid);
                        // A row without an id field means the mid did not resolve to a stored row;
                        // nothing is written and a toast is shown.
                        if (shelfDataRow.hasField("id")) {
                            int shelf_id = shelfDataRow.getInt("id");
                            OEValues row = new OEValues();
                            row.put("datas", before_image_string);
                            row.put("visibility", before_viisibility);
                            row.put("after_datas", after_image_string);
                            row.put("after_visibility", after_visibility);
                            row.put("comment", comments.getText().toString());
                            // The category, partner and name are left unchanged on update; only
                            // images, ratings and the comment are rewritten.
                            shelfAnalysisDB.update(row, shelf_id);
                        } else {
                            Toast.makeText(mContext, "Something went wrong finding this Shelf.", Toast.LENGTH_SHORT).show();
                        }
                    } else {

                        OEValues row = new OEValues();
                        row.put("partner_id", partner_id);
                        row.put("datas", before_image_string);
                        row.put("name", retailer_name);
                        // The create date is taken at save time, not when the screen opened.
                        row.put("create_date", OEDate.getDate());
                        row.put("visibility", before_viisibility);
                        row.put("after_datas", after_image_string);
                        row.put("after_visibility", after_visibility);
                        row.put("categ_id", selectedCategId);
                        // session_id and checkpoint_id are read straight from the arguments, so
                        // they are written only when the screen was opened with those keys.
                        if (bundle.containsKey("audit_session_id")) {
                            row.put("session_id", bundle.getInt("audit_session_id"));
                        }
                        if (bundle.containsKey("checkpoint_id")) {
                            row.put("checkpoint_id", bundle.getInt("checkpoint_id"));
                        }

                        row.put("comment", comments.getText().toString());
                        shelfAnalysisDB.create(row);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new ShelfAnalysisDB(context);
    }


    /**
     * Encodes a bitmap as lossless PNG Base64 with the DEFAULT flag, which inserts line breaks.
     * Its output therefore differs in format from getEncoded64ImageStringFromBitmap for the same
     * bitmap.
     */
    public String BitMapToString(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    /**
     * Encodes a bitmap as JPEG at quality 70 and as Base64 with NO_WRAP, giving one unbroken
     * string. This is the format written to datas and after_datas, and the one LoadImages compares
     * stored after images against. A null bitmap throws NullPointerException at compress.
     */
    public String getEncoded64ImageStringFromBitmap(Bitmap bitmap) {

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
        byte[] byteFormat = stream.toByteArray();

        return Base64.encodeToString(byteFormat, Base64.NO_WRAP);

    }

    /**
     * Writes the bitmap as PNG to temp.png in local storage, replacing the previous one, and asks
     * any app that handles ACTION_VIEW for image/png to show it. Errors are only printed, so
     * nothing opens. This includes a null bitmap, which LoadImages passes when the image was
     * fetched by LazyLoad.
     */
    private void loadImageViewer(Bitmap bitmap) {
        // Temporary file handed to the external image viewer
        File imagefile = FileHelper.getLocalFile(mContext, "temp" + ".png");

        OutputStream stream = null;

        try {
            stream = new FileOutputStream(imagefile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.flush();
            stream.close();

            Uri imageUri = Uri.fromFile(imagefile);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(imageUri, "image/png");
            startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This close covers the case where compress or flush throws before the close inside
            // the try runs.
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * auditSessionStatus is set in onCreate and read in onCreateView and LoadImages. beforeimage
     * and afterImage hold only images decoded locally from stored data, and the completed-session
     * popup uses them.
     */
    String auditSessionStatus = "";
    Bitmap beforeimage = null;
    Bitmap afterImage = null;

    /**
     * Fills the screen from the stored row for shelf_mid_temp and switches it to edit mode: the
     * category becomes read-only text, a stored comment is locked, and the save button reads
     * UPDATE. Each image is decoded from the row's data when present, fetched by LazyLoad when the
     * field is empty but the row id is above 0, or otherwise left as the padded shelf icon. Stored
     * ratings are highlighted and copied into the rating fields, so a re-save keeps them. Any
     * exception is logged and ends loading at that point.
     */
    private void LoadImages(String shelf_mid_temp) {
        try {
            int shelf_id = checkpoint_id;
            ShelfAnalysisDB shelfAnalysisDB = new ShelfAnalysisDB(mContext);
            OEDataRow shelfDataRow = shelfAnalysisDB.select(shelf_mid_temp);
            if (shelfDataRow != null) {
                if (showProdCategory) {
                    // The category is shown only as text, since saveShelfAnalysis never changes an
                    // existing row's category.
                    if (shelfDataRow.hasField("categ_id")) {
                        ProductCatagoryDB catagoryDB = new ProductCatagoryDB(mContext);
                        OEDataRow categoryRow = catagoryDB
                                .select(shelfDataRow.getM2ORecord("categ_id").getID());

                        productCategorySpinner.setVisibility(View.GONE);
                        selectedCategoryTV.setVisibility(View.VISIBLE);
                        if (categoryRow != null && categoryRow.hasField("name")) {
                            selectedCategoryTV.setText(categoryRow.getString("name"));
                        } else {
                            selectedCategoryTV.setText("No Category Selected");
                        }
                    } else {
                        productCategorySpinner.setVisibility(View.GONE);
                        selectedCategoryTV.setVisibility(View.VISIBLE);
                        selectedCategoryTV.setText("No Category Selected");
                    }
                } else {
                    productCategorySpinner.setVisibility(View.GONE);
                    selectedCategoryTV.setVisibility(View.GONE);
                }
                // When the row has a comment, the field is filled and disabled, yet its text is
                // still written back on update.
                if (shelfDataRow.hasField("comment")) {
                    comments.setEnabled(false);
                    comments.setText(shelfDataRow.getString("comment"));
                }
                btnSave.setText("UPDATE");

                Bitmap btm_beforeimage = null;
                // These params are handed to LazyLoad, which resizes them for narrow images; the
                // margins are 6 pixels on the left, right and bottom.
                LinearLayout.LayoutParams Params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                Params.setMargins(6, 0, 6, 6);
                Params.gravity = Gravity.CENTER;
                // A before image counts as present only when datas is non-null and non-empty.
                if (shelfDataRow.hasField("datas") && shelfDataRow.getString("datas") != null
                        && !shelfDataRow.getString("datas").equals("")) {
                    String img = shelfDataRow.getString("datas");
                    // The decoded bitmap is also kept in beforeimage for the completed-session
                    // popup.
                    btm_beforeimage = Base64Helper.getBitmapImage(context, img);
                    render_mainimage.setImageBitmap(btm_beforeimage);
                    render_mainimage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    beforeimage = btm_beforeimage;
                    if (showVisibility) {
                        layout_before_visibility.setVisibility(View.VISIBLE);
                    }
                    render_mainimage.setPadding(0, 0, 0, 0);
                    tvBeforeUploadImage.setVisibility(View.GONE);

                    ivBeforeUploaded = true;
                    tvBefore.setTextColor(context.getResources().getColor(R.color.colorWhite));
                } else if (shelfDataRow.hasField("id") && shelfDataRow.getInt("id") > 0) {
                    final LazyLoad lazyLoad = new LazyLoad(getActivity(), render_mainimage, Params, shelfDataRow,
                            "datas");
                    lazyLoad.execute();
                    render_mainimage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    if (showVisibility) {
                        layout_before_visibility.setVisibility(View.VISIBLE);
                    }
                    render_mainimage.setPadding(0, 0, 0, 0);
                    tvBeforeUploadImage.setVisibility(View.GONE);

                    ivBeforeUploaded = true;
                    tvBefore.setTextColor(context.getResources().getColor(R.color.colorWhite));
                } else {
                    // With no image and no id, the slot keeps the icon as its background with 150
                    // pixels of padding, and ivBeforeUploaded stays false.
                    render_mainimage.setBackgroundResource(R.drawable.ic_shelf);
                    render_mainimage.setPadding(150, 150, 150, 150);
                }
                // In edit mode the before fab picks a replacement image into the before slot,
                // while a tap on the image itself opens the viewer.
                fabBefore.setVisibility(View.VISIBLE);
                // The captured bitmap is null when the image came from LazyLoad, so tapping that
                // image hands loadImageViewer null.
                final Bitmap finalBtm_beforeimage = btm_beforeimage;
                fabBefore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CameraHelper.selectImage(getActivity(), true, false);
                        ivBeforeClicked = true;
                        ivAfterClicked = false;
                    }
                });
                render_mainimage.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        loadImageViewer(finalBtm_beforeimage);
                    }
                });
                if (showVisibility) {
                    layout_before_visibility.setVisibility(View.VISIBLE);
                    // The stored rating must equal "low", "medium" or "high" exactly; any other
                    // value leaves before_viisibility as "", and save then asks for a rating.
                    if (shelfDataRow.getString("visibility").equals("low")) {
                        before_viisibility = shelfDataRow.getString("visibility");
                        btnBeforeLow.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                        btnBeforeLow.setTextColor(context.getResources().getColor(R.color.colorWhite));
                        btnBeforeMedium.setBackground(context.getResources().getDrawable(R.drawable.android_rounded_transparent));
                        btnBeforeMedium.setTextColor(context.getResources().getColor(R.color.colorWhite));
                        btnBeforeHigh.setBackground(context.getResources().getDrawable(R.drawable.android_rounded_transparent));
                        btnBeforeHigh.setTextColor(context.getResources().getColor(R.color.colorWhite));
                    } else if (shelfDataRow.getString("visibility").equals("medium")) {
                        before_viisibility = shelfDataRow.getString("visibility");
                        btnBeforeLow.setBackground(context.getResources().getDrawable(R.drawable.android_rounded_transparent));
                        btnBeforeLow.setTextColor(context.getResources().getColor(R.color.colorWhite));
                        btnBeforeMedium.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                        btnBeforeMedium.setTextColor(context.getResources().getColor(R.color.colorWhite));
                        btnBeforeHigh.setBackground(context.getResources().getDrawable(R.drawable.android_rounded_transparent));
                        btnBeforeHigh.setTextColor(context.getResources().getColor(R.color.colorWhite));
                    } else if (shelfDataRow.getString("visibility").equals("high")) {
                        before_viisibility = shelfDataRow.getString("visibility");
                        btnBeforeLow.setBackground(context.getResources().getDrawable(R.drawable.android_rounded_transparent));
                        btnBeforeLow.setTextColor(context.getResources().getColor(R.color.colorWhite));
                        btnBeforeMedium.setBackground(context.getResources().getDrawable(R.drawable.android_rounded_transparent));
                        btnBeforeMedium.setTextColor(context.getResources().getColor(R.color.colorWhite));
                        btnBeforeHigh.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                        btnBeforeHigh.setTextColor(context.getResources().getColor(R.color.colorWhite));
                    }
                }
                Bitmap btm_afterimage = null;
                if (shelfDataRow.hasField("after_datas") && shelfDataRow.getString("after_datas") != null
                        && !shelfDataRow.getString("after_datas").equals("")) {
                    String img = shelfDataRow.getString("after_datas");
                    // A fresh JPEG Base64 encoding of ic_shelf, made with the same encoder used on
                    // save, is the reference for the check below. When they match, afterImage
                    // stays null, so a completed session shows the no-image toast for this slot.
                    Bitmap afterBitmap = getBitmapFromVectorDrawable(context, R.drawable.ic_shelf);
                    // the stored image is only the placeholder shelf icon
                    if (img.equals(getEncoded64ImageStringFromBitmap(afterBitmap))) {
                        render_aftermainimage.setImageBitmap(afterBitmap);

                    } else {
                        btm_afterimage = Base64Helper.getBitmapImage(context, img);
                        if (btm_afterimage != null && !btm_afterimage.isRecycled()) {
                            btm_afterimage.recycle();
                            btm_afterimage = Base64Helper.getBitmapImage(context, img);
                        } else {
                            btm_afterimage = Base64Helper.getBitmapImage(context, img);
                        }
                        render_aftermainimage.setImageBitmap(btm_afterimage);
                        afterImage = btm_afterimage;
                    }
                    render_aftermainimage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // Unlike the before slot, the after rating row is shown here whatever
                    // showVisibility says. Later code hides it again when ratings or after images
                    // are off.
                    layout_after_visibility.setVisibility(View.VISIBLE);
                    render_aftermainimage.setPadding(0, 0, 0, 0);
                    // The after hint is hidden once a stored after image is shown. The before hint
                    // stays hidden only when a before image is present.
                    tvAfterUploadImage.setVisibility(View.GONE);
                    tvBeforeUploadImage.setVisibility(ivBeforeUploaded ? View.GONE : View.VISIBLE);

                    ivAfterUploaded = true;
                    tvAfter.setTextColor(context.getResources().getColor(R.color.colorWhite));
                } else if (shelfDataRow.hasField("id") && shelfDataRow.getInt("id") > 0) {
                    // As with the before slot, the after slot is marked uploaded as soon as the
                    // fetch starts.
                    final LazyLoad lazyLoad = new LazyLoad(getActivity(), render_aftermainimage, Params, shelfDataRow,
                            "after_datas");
                    lazyLoad.execute();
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

                // Save is made visible when either stored image is missing; nothing in this method
                // hides it otherwise.
                if (shelfDataRow.getString("datas") == null || shelfDataRow.getString("datas").equals("")) {

                    btnSave.setVisibility(View.VISIBLE);
                }
                if (shelfDataRow.getString("after_datas") == null || shelfDataRow.getString("after_datas").equals("")) {

                    btnSave.setVisibility(View.VISIBLE);
                    // When showAfterImage is on, the listener set below replaces this one.
                    fabAfter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CameraHelper.selectImage(getActivity(), true, false);
                        }
                    });

                }
                // With after images on, the fab picks into the after slot and a tap on the image
                // opens it in the viewer. btm_afterimage is null when the stored value was the
                // icon or came from LazyLoad.
                if (showAfterImage) {
                    fabAfter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CameraHelper.selectImage(getActivity(), true, false);
                            ivBeforeClicked = false;
                            ivAfterClicked = true;
                        }
                    });
                    final Bitmap finalBtm_image = btm_afterimage;
                    render_aftermainimage.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View v) {
                            loadImageViewer(finalBtm_image);
                        }
                    });

                    if (showVisibility) {
                        layout_after_visibility.setVisibility(View.VISIBLE);
                        // The same exact-match rule as for the before rating applies; an unmatched
                        // value leaves after_visibility as "".
                        if (shelfDataRow.getString("after_visibility").equals("low")) {
                            after_visibility = shelfDataRow.getString("after_visibility");
                            btnAfterLow.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                            btnAfterLow.setTextColor(context.getResources().getColor(R.color.colorWhite));
                            btnAfterMedium.setBackground(context.getResources().getDrawable(R.drawable.android_rounded_transparent));
                            btnAfterMedium.setTextColor(context.getResources().getColor(R.color.colorWhite));
                            btnAfterHigh.setBackground(context.getResources().getDrawable(R.drawable.android_rounded_transparent));
                            btnAfterHigh.setTextColor(context.getResources().getColor(R.color.colorWhite));
                        } else if (shelfDataRow.getString("after_visibility").equals("medium")) {
                            after_visibility = shelfDataRow.getString("after_visibility");
                            btnAfterLow.setBackground(context.getResources().getDrawable(R.drawable.android_rounded_transparent));
                            btnAfterLow.setTextColor(context.getResources().getColor(R.color.colorWhite));
                            btnAfterMedium.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                            btnAfterMedium.setTextColor(context.getResources().getColor(R.color.colorWhite));
                            btnAfterHigh.setBackground(context.getResources().getDrawable(R.drawable.android_rounded_transparent));
                            btnAfterHigh.setTextColor(context.getResources().getColor(R.color.colorWhite));
                        } else if (shelfDataRow.getString("after_visibility").equals("high")) {
                            after_visibility = shelfDataRow.getString("after_visibility");
                            btnAfterLow.setBackground(context.getResources().getDrawable(R.drawable.android_rounded_transparent));
                            btnAfterLow.setTextColor(context.getResources().getColor(R.color.colorWhite));
                            btnAfterMedium.setBackground(context.getResources().getDrawable(R.drawable.android_rounded_transparent));
                            btnAfterMedium.setTextColor(context.getResources().getColor(R.color.colorWhite));
                            btnAfterHigh.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                            btnAfterHigh.setTextColor(context.getResources().getColor(R.color.colorWhite));
                        }
                    } else {
                        layout_after_visibility.setVisibility(View.GONE);
                    }
                } else {
                    // With after images off, the after slot is marked not uploaded, so save
                    // validation and encoding ignore it even if an after image was loaded above.
                    layout_after_visibility.setVisibility(View.GONE);
                    ivAfterUploaded = false;
                }
            } else {

                ShowAlertDialog(getActivity(), "Error", "Activity ID not found");

            }
            // A completed session makes the screen read-only: save and both fabs are hidden, and
            // image taps open the in-app popup instead of the external viewer, using the locally
            // decoded bitmaps.
            if (auditSessionStatus.equalsIgnoreCase("completed")) {
                btnSave.setVisibility(View.GONE);
                fabAfter.setVisibility(View.GONE);
                fabBefore.setVisibility(View.GONE);

                render_mainimage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (beforeimage != null) {
                            // Only locally decoded bitmaps are kept in these fields, so a lazily
                            // fetched or placeholder image gives the toast instead of the popup.
                            showFullImagePopup(mContext, beforeimage);
                        } else {
                            Toast.makeText(mContext, "No Image to render", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                render_aftermainimage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (afterImage != null) {
                            showFullImagePopup(mContext, afterImage);
                        } else {
                            Toast.makeText(mContext, "No Image to render", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        } catch (Exception e) {

            aLog.error(e.getMessage());
        }

    }

    /**
     * Shows the bitmap full screen in a focusable PopupWindow holding a TouchImageView. While it
     * is open, the main frame's foreground is dimmed to alpha 220 of 255 (about 86 percent), and
     * it returns to 0 on dismiss. Being focusable lets the popup take key events, so back
     * dismisses it. The show call is posted to the drawer layout's queue, so it runs on a later
     * main-thread pass instead of immediately.
     */
    private void showFullImagePopup(Context ctx, Bitmap bitmap) {
        View pop_viewmain;
        final PopupWindow popup;
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        pop_viewmain = inflater.inflate(R.layout.notification_detail, null);
        popup = new PopupWindow(pop_viewmain, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        TouchImageView imageView = (TouchImageView) pop_viewmain.findViewById(R.id.notification_img);
        imageView.setImageBitmap(bitmap);
        popup.setFocusable(true);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppScope scopes = new AppScope(ctx);
                scopes.main().mainframe.getForeground().setAlpha(0);

            }
        });
        AppScope scopes = new AppScope(ctx);
        scopes.main().mainframe.getForeground().setAlpha(220);
        scopes = new AppScope(ctx);
        scopes.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                AppScope scopes1 = new AppScope(ctx);
                popup.showAtLocation(scopes1.main().mDrawerLayout,
                        Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Loads one image field of a shelf row from the server in the background while a progress
     * dialog shows, then decodes it into the given ImageView. The sync callback fills data and
     * result. onPostExecute decodes only when result was true and otherwise shows the noimage
     * background.
     */
    public static class LazyLoad extends AsyncTask<String, String, Boolean> {
        ProgressDialog pd;
        boolean result = false;
        OEDataRow data;
        private LinearLayout.LayoutParams Params;
        private Context mContext;
        private OEDataRow shelfdata;
        ImageView iv;
        String field;
        BaseSyncCompleteCallBack callback;

        public LazyLoad(final Context context, final ImageView iv, final LinearLayout.LayoutParams param,
                        final OEDataRow shelfdata, final String field) {
            this.field = field;
            this.iv = iv;
            this.Params = param;
            this.mContext = context;
            this.shelfdata = shelfdata;
            // The callback re-reads the row locally when the sync reports at least one change. It
            // treats the field as present only when it is not "false", "" or "null"; for example,
            // a field reading "false" gives result false and the view shows noimage. It returns
            // true in both branches.
            callback = new BaseSyncCompleteCallBack() {

                @Override
                public boolean onSyncCompleteCallBack(int changeCount) throws Exception {
                    if (changeCount > 0) {
                        data = new ShelfAnalysisDB(context)
                                .select(shelfdata.getInt("id").intValue());
                        result = !data.getString(field).equals("false") && !data.getString(field).equals("")
                                && !data.getString(field).equals("null");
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
            // A ProgressDialog needs an Activity context to show, and LoadImages passes
            // getActivity.
            pd = new ProgressDialog(mContext);
            pd.setTitle("Loading Details");
            pd.setMessage("Fetching " + field + " from server . . .");
            pd.show();
        }

        protected Boolean doInBackground(final String... args) {

            // The domain filters on the row's id, so only this row is requested.
            ODomain dom = new ODomain();
            dom.add("id", "=", shelfdata.getInt("id"));
            // If getOEInstance throws, dbhelper stays null, and the following call throws too;
            // that is caught and gives false.
            OEHelper dbhelper = null;
            try {
                dbhelper = new ShelfAnalysisDB(mContext)
                        .getOEInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                dbhelper.LazyLoadFromServer(dom, callback);
            } catch (Exception e) {
                result = false;
                e.printStackTrace();
            }
            // The returned value is whatever result held when LazyLoadFromServer returned. It
            // stays false if the callback was not run with a positive change count.
            return result;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if (success) {
                Bitmap bitmap = null;
                try {
                    // Decoding errors are logged as a warning and leave bitmap null, which falls
                    // through to noimage below.
                    bitmap = Base64Helper.getBitmapImage(mContext, data.getString(field));
                } catch (Exception e) {
                    aLog.warn("Invalid Image");
                }
                if (bitmap != null) {
                    iv.setImageBitmap(bitmap);
                    // For images narrower than 400 pixels, the params get width 400 and a height
                    // scaled by 400 / width in integer division. A 100 by 80 image gives factor 4
                    // and height 320, while a 300-wide image gives factor 1 and keeps its height.
                    if (bitmap.getWidth() < 400) {
                        Params.height = bitmap.getHeight() * (400 / bitmap.getWidth());
                        Params.width = 400;
                        iv.setScaleType(ImageView.ScaleType.FIT_XY);
                    }
                } else {
                    iv.setBackgroundResource(R.drawable.noimage);
                }
            } else {
                iv.setBackgroundResource(R.drawable.noimage);
            }
            // The dialog is cancelled on every path, success or not.
            pd.cancel();
            super.onPostExecute(success);
        }
    }
}
