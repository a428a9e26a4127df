/*
 * Implements the last step of a product complaint form. It takes the complainer and product
 * details passed in as arguments and collects quantities, a product reference, comments, a
 * complaint type and an optional cropped photo. On submit it validates these fields, saves a
 * record in the local complaint table, and then runs a background sync before moving to the next
 * screen. The static sync helpers first push pending records, each with its photo encoded as
 * Base64. They then pull the complaints of the current user or team that changed since the last
 * update, downloading each record's photo into local storage. A photo is tied to its record only
 * by its local file name: attachment_path becomes datas_fname, which both push and pull use to
 * find the file.
 */
package com.renroza.salesdiary.productcomplaint;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentManager;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseDetailFragment;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.distributor.ConfigurableDistributorActionDialog;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.retailer.ConfigurableRetailerActionsFragment;
import com.renroza.salesdiary.util.FileHelper;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

public class ProductComplaintStage3 extends BaseDetailFragment {

    /**
     * Copied from the fragment arguments in onCreate and written unchanged into the new record by
     * createRecord.
     */
    public String city, complainer_type;
    public String name, contact;
    public String product_code;
    public int product_id;
    /**
     * Set true when the complaint type spinner reports a selection and false when it reports none.
     */
    public Boolean isSelected = false;
    /**
     * Holds -121 when the arguments carry no partner_id; createRecord then leaves partner_id out
     * of the record.
     */
    public int partner_id;
    /**
     * Bare file name of the attached photo inside FileHelper's local storage, or null when there
     * is none; createRecord stores it as datas_fname.
     */
    public String attachment_path = null;
    /**
     * Set to the camera capture name by the response listener; onActivityResult copies it into
     * attachment_path.
     */
    public String attachment_path_temp = null;
    /**
     * Decides whether createRecord writes datas_fname and whether a back press deletes the photo
     * file.
     */
    public Boolean isAttached =false;
    public EditText et_quantity, et_comments,et_pc3_igtm,et_rejected_quantity,et_approved_quantity,et_striking_quantity;
    public ImageView iv_pc3_product_photo;
    public Spinner complaintTypeSpinner;
    public Context mContext;
    public View mmView = null;
    LinearLayout quatity_lyt;
    int TAKE_PHOTO_CODE = 0;
    /**
     * Arguments captured in onCreateView; the submit and back handlers pass this same bundle,
     * sometimes modified, to the next fragment.
     */
    private Bundle bundle;

    /**
     * Pushes local records before pulling remote ones, so the upload runs ahead of the download
     * for the same table. It is called from a background task after submit. Every exception is
     * logged and swallowed, so callers never see a failure.
     */
    public static void performSync(Context mContext) {
        try {

            ProductComplaintDB db = new ProductComplaintDB(mContext);

            JSONObject jData;

            jData = db.SelectForUpload();

            // The record list under "data" is swapped for a copy whose entries also carry their
            // photo content under "datas".
            if (jData != null ) {
                // add the image data to each record
                jData.put("data", addImageData((JSONArray) jData.get("data"), mContext));
            }
            db.getOEInstance().PushToServer(jData);

            ODomain domain = new ODomain();

            ODomain filterDomain = new ODomain();

            List<Integer> userList = new ResUsersDB(mContext).getMembersList();
            // With the team feature installed, complaints of every member returned by
            // getMembersList are pulled; otherwise only the current user's are.
            if (ModulesConfig.IsInstalled("feature_team_product_complaints",mContext)) {
                filterDomain.add("user_id", "in", userList);
            } else {
                filterDomain.add("user_id", "=", OEUser.current(mContext).getUserId());
            }

            String lastUpdatedTime = new ProductComplaintDB(mContext)
                    .getLastUpdatedTime();

            // An empty last-updated time means nothing has been synced yet, so no write_date
            // filter is added and every matching record is requested; otherwise only records
            // written after that time are requested.
            if (lastUpdatedTime.length() > 0) {
                filterDomain.add("write_date", ">", lastUpdatedTime);
            }
            // The filters collected in filterDomain are nested into the outer domain as one "and"
            // group.
            domain.add("", "and", filterDomain);
            // The callback runs with the pulled records and downloads the photo of each one
            // separately, keyed by its store_fname.
            db.getOEInstance().PullFromServer(domain, false, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult result) {
                    try {
                        JSONArray recordArray = result.getJSONArray("records");
                        for (int i = 0; i < recordArray.length(); i++) {
                            try {
                                JSONObject imageObject = recordArray.getJSONObject(i);

                                // Lower-casing matches addImageData, which lower-cases the same
                                // field, so both directions resolve the same local file.
                                String data_fname = imageObject.getString("datas_fname").toLowerCase();
                                if (data_fname.equals("") || data_fname == null || data_fname.length() == 0) {
                                    aLog.error("ProductComplaintStage3.java:No value for datas_fname.");
                                    continue;
                                }
                                // Names containing a path separator, or equal to "." or "..", are
                                // skipped, so only a bare file name reaches
                                // FileHelper.getLocalFile.
                                if (!isPlainFileName(data_fname)) {
                                    aLog.error("ProductComplaintStage3.java:Invalid value for datas_fname.");
                                    continue;
                                }
                                String store_fname = imageObject.getString("store_fname");
                                // Makes one blocking server call per record; a null result means
                                // the fetch failed.
                                String encoded_data = fetchEncodedString(mContext, store_fname);

                                if (encoded_data != null) {
                                    // base64ToImage returns true without writing when the file
                                    // already exists, so photos downloaded earlier are not written
                                    // again.
                                    File imageLocation = FileHelper.getLocalFile(mContext, data_fname);
                                    if (!base64ToImage(encoded_data, imageLocation.toString())) {
                                        aLog.error("ProductComplaintDB.java-->File decoding failed. Error in base64ToImage");
                                    }
                                } else {
                                    aLog.error("Sync failed. Could not connect to server");
                                }
                            } catch (Exception e) {
                                // The catch sits inside the loop, so one bad record is logged and
                                // the remaining records are still processed.
                                aLog.error(e);
                            }

                        }
                    } catch (Exception e) {
                        aLog.error(e);
                    }
                    return true;
                }
            });


        } catch (Exception e) {
            aLog.error(e);
        }
    }

    /**
     * Builds a new array holding the same record objects and adds "datas" to those whose photo
     * could be encoded. A record is put into the result even when reading or encoding its photo
     * fails, so it still uploads without photo content.
     */
    public static JSONArray addImageData(JSONArray arr, Context mContext) {
        JSONArray ArrImagePusher = new JSONArray();
        JSONObject nObj = null;
        for (int i = 0; i < arr.length(); i++) {
            try {
                nObj = arr.getJSONObject(i);

                String image = nObj.getString("datas_fname").toLowerCase();
                // An empty or non-plain file name leaves the record without a "datas" entry.
                if (!image.equals("") && isPlainFileName(image)) {
                    String baseValue = ImageToBase64(image, mContext);
                    if (baseValue != null) {
                        nObj.put("datas", baseValue);
                    }
                }
            } catch (Exception e) {
                aLog.error(e);
            }
            ArrImagePusher.put(nObj);
        }
        return ArrImagePusher;
    }

    /**
     * Accepts only a bare name: "x.jpg" passes, because new File("x.jpg").getName() returns
     * "x.jpg" again. "a/b.jpg", "a\\b.jpg", "." and ".." are rejected. The final getName
     * comparison also catches any separator the platform treats specially.
     */
    private static boolean isPlainFileName(String name) {
        return !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && new File(name).getName().equals(name);
    }

    /**
     * Writes Base64 image data to fileUri as a JPEG at quality 100, whatever the source format
     * was. It returns true when the file already existed or was written. It returns false for null
     * input, bytes that do not decode to an image, or a failed write.
     */
    public static boolean base64ToImage(String encodedStr, String fileUri) {
        if (encodedStr != null) {
            try {
                File imgFile = new File(fileUri);
                if (imgFile.exists()) {
                    return true;
                }
                else {
                    try {
                        byte[] imageAsBytes = Base64.decode(encodedStr, Base64.DEFAULT);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
                        // Returning before createNewFile means an undecodable payload leaves no
                        // empty file behind.
                        if (bitmap == null) {
                            return false;
                        }
                        imgFile.createNewFile();
                        FileOutputStream ostream = new FileOutputStream(imgFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                        ostream.flush();
                        ostream.close();
                        return true;
                    } catch (Exception e) {
                        // Removes a partly written file; otherwise the exists check above would
                        // report success on the next sync and the download would never be retried.
                        imgFile.delete();
                        aLog.error(e);

                    }
                }
            } catch (Exception e) {
                aLog.error(e);
            }
        }
        return false;
    }

    /**
     * Decodes the named local photo, re-compresses it as JPEG at quality 100 and returns it Base64
     * encoded with Base64.DEFAULT line wrapping. When the full decode runs out of memory, it
     * retries with inSampleSize 2, which halves each side: a 4000x3000 photo decodes as 2000x1500,
     * a quarter of the pixels.
     */
    public static String ImageToBase64(String fileName, Context mContext) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                File file = FileHelper.getLocalFile(mContext, fileName);
                Bitmap bm;
                bm = BitmapFactory.decodeFile(file.toString());
                // When the file is missing or unreadable, decodeFile returns null, so compress
                // throws; the outer catch then returns null, which addImageData treats as no
                // photo.
                bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);

            } catch (OutOfMemoryError e) {
                // retry at half resolution
                try {
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inSampleSize = 2;
                    Bitmap bp;
                    File file = FileHelper.getLocalFile(mContext, fileName);
                    bp = BitmapFactory.decodeFile(file.toString(), opt);
                    bp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                } catch (Exception e1) {
                    aLog.error(e1);
                }
            }
            byte[] b = null;
            String encodeImage = "";

            try {
                b = baos.toByteArray();
                encodeImage = Base64.encodeToString(b, Base64.DEFAULT);
            } catch (Exception e) {
                aLog.error(e);
            }
            return encodeImage;
        } catch (Exception e) {
            aLog.error(e);
        }
        return null;
    }

    /**
     * Asks the server method fetch_image for the Base64 content of one stored file and returns the
     * "datas" string of the result. Any exception, including a missing result, is logged and
     * turned into null.
     */
    public static String fetchEncodedString(Context mContext, String store_fname) throws JSONException {

        // Builds the request shape {"data":[{"store_fname": <name>}]}, a one-element list.
        JSONArray store_fnames_arr = new JSONArray().put(new JSONObject().put("store_fname",store_fname));

        JSONObject params = new JSONObject();
        params.put("data",store_fnames_arr);

        OdooSyncResponse baseResult = new OdooSyncResponse();

        try {
            ProductComplaintDB db = new ProductComplaintDB(mContext);

            // get() blocks until the server call completes, so the pull callback waits for each
            // photo in turn.
            return db.callMethod("fetch_image", params, baseResult).get().result.getString("datas");

        } catch (NullPointerException e) {
            aLog.error(e);
        }catch (Exception e) {
            aLog.error(e);
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
        if (getArguments() != null) {
            name = getArguments().getString("name");
            contact = getArguments().getString("contact");
            city = getArguments().getString("city");
            complainer_type = getArguments().getString("complainer_type");
            product_id = getArguments().getInt("product_id");
            product_code = getArguments().getString("product_code");
            if (getArguments().containsKey("partner_id")) {
                partner_id = getArguments().getInt("partner_id");
            } else {
                // Sentinel checked in createRecord to mean the complaint has no partner.
                partner_id = -121;
            }

        } else {
            Toast.makeText(getContext(), "Something went wrong. Please try again.", Toast.LENGTH_LONG).show();
            // Popping with a null name and POP_BACK_STACK_INCLUSIVE clears the whole back stack,
            // so stage 1 starts fresh with nothing to return to.
            this.scope.main().getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            this.scope.main().startChildFragment(new ProductComplaintStage1(), getArguments(), false);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.product_complaint_stage3, container,
                false);
        bundle = getArguments();
        mmView = v;
        mContext = getContext();
        et_quantity = (EditText) v.findViewById(R.id.et_pc3_quantity);
        et_comments = (EditText) v.findViewById(R.id.et_pc3_comments);
        et_pc3_igtm = (EditText) v.findViewById(R.id.et_pc3_igtm);
        quatity_lyt = (LinearLayout) v.findViewById(R.id.quatity_lyt);
        et_rejected_quantity = (EditText) v.findViewById(R.id.et_rejected_quantity);
        et_approved_quantity = (EditText) v.findViewById(R.id.et_approved_quantity);
        et_striking_quantity = (EditText) v.findViewById(R.id.et_striking_quantity);
        iv_pc3_product_photo = (ImageView) v.findViewById(R.id.iv_pc3_product_photo);
        Button btn_previous = (Button) v.findViewById(R.id.btn_pc3_previous);
        Button btn_submit = (Button) v.findViewById(R.id.btn_pc3_submit);

        // With the quantity feature installed, the total field becomes read-only and is filled
        // from the rejected, accepted and striking quantities.
        if (ModulesConfig.IsInstalled("feature_complaint_quantity",getActivity())) {
            quatity_lyt.setVisibility(View.VISIBLE);
            et_quantity.setEnabled(false);
            et_rejected_quantity.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // An empty field counts as zero: rejected 2, accepted 3 and striking empty
                    // give a total of 5. When all three are zero, the total field shows the text
                    // "Total Quantity" instead of a number.
                    int rejected_qty = (et_rejected_quantity.length() > 0 ? Integer.parseInt(et_rejected_quantity.getText().toString()) : 0);
                    int approved_qty = (et_approved_quantity.length() > 0 ? Integer.parseInt(et_approved_quantity.getText().toString()) : 0);
                    int striking_qty = (et_striking_quantity.length() > 0 ? Integer.parseInt(et_striking_quantity.getText().toString()) : 0);
                    int igtm_qty = rejected_qty + approved_qty + striking_qty;
                    if (igtm_qty == 0) {
                        et_quantity.setText("Total Quantity");
                    } else {
                        et_quantity.setText(Integer.toString(igtm_qty));
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            // Uses the same sum as the rejected watcher, so editing any of the three fields
            // refreshes the total.
            et_approved_quantity.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    int rejected_qty = (et_rejected_quantity.length() > 0 ? Integer.parseInt(et_rejected_quantity.getText().toString()) : 0);
                    int approved_qty = (et_approved_quantity.length() > 0 ? Integer.parseInt(et_approved_quantity.getText().toString()) : 0);
                    int striking_qty = (et_striking_quantity.length() > 0 ? Integer.parseInt(et_striking_quantity.getText().toString()) : 0);
                    int igtm_qty = rejected_qty + approved_qty + striking_qty;
                    if (igtm_qty == 0) {
                        et_quantity.setText("Total Quantity");
                    } else {
                        et_quantity.setText(Integer.toString(igtm_qty));
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            et_striking_quantity.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    int rejected_qty = (et_rejected_quantity.length() > 0 ? Integer.parseInt(et_rejected_quantity.getText().toString()) : 0);
                    int approved_qty = (et_approved_quantity.length() > 0 ? Integer.parseInt(et_approved_quantity.getText().toString()) : 0);
                    int striking_qty = (et_striking_quantity.length() > 0 ? Integer.parseInt(et_striking_quantity.getText().toString()) : 0);
                    int igtm_qty = rejected_qty + approved_qty + striking_qty;
                    if (igtm_qty == 0) {
                        et_quantity.setText("Total Quantity");
                    } else {
                        et_quantity.setText(Integer.toString(igtm_qty));
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        } else {
            // Without the feature, the user types the total quantity directly.
            et_quantity.setEnabled(true);
            quatity_lyt.setVisibility(View.GONE);
        }
        List<String> values;
        complaintTypeSpinner = (Spinner) v.findViewById(R.id.spinner_data_complaintype);

        try {
            // Complaint type names come from the local type table, in the order select returns
            // them.
            values = fetchComplaintTypeValues();
        } catch (Exception e) {
            e.printStackTrace();
            values = null;
        }

        ArrayAdapter<String> mAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_custom_layout, values);
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        complaintTypeSpinner.setAdapter(mAdapter);

        complaintTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                isSelected = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                isSelected = false;
            }
        });

        TextView add_photo = (TextView) v.findViewById(R.id.tv_detail_add_photo);
        add_photo.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                // The chosen or captured image comes back through the response listener registered
                // below, not through a return value.
                CameraHelper.selectImage(mContext, true,false);
            }
        });
        // The main activity forwards activity results here. A gallery pick (Crop.REQUEST_PICK) or
        // a camera capture (request code 1) is sent to cropping, and a crop result
        // (UCrop.REQUEST_CROP) is saved as the attachment. Request code 404 clears the attachment
        // and reports that cropping failed.
        scope.main().setResponseListener(new ResponseListener() {
            @Override
            public void ResultResponse(int requestCode, int resultCode,
                                       Intent data) {
                try {
                    File imgFile = new File("");

                    if (resultCode == Activity.RESULT_OK) {
                        if (requestCode == Crop.REQUEST_PICK) {
                            CameraHelper.beginCrop(getActivity(), data.getData(), 2);
                        }
                        else if (requestCode == 1) {
                            File imageFromPath = FileHelper.getLocalFile(mContext, "temp.jpg");
                            // The camera writes to temp.jpg, which is only the crop input; the
                            // crop result is saved under its own file name.
                            attachment_path_temp = "temp.jpg";
                            if (imageFromPath.exists()) {
                                CameraHelper.beginCrop(getActivity(), Uri.fromFile(imageFromPath), 2);
                            } else {
                                Toast.makeText(getActivity(), "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                            }

                        }
                        else if (requestCode == UCrop.REQUEST_CROP) {
                            // Each crop is saved under a new name of the form complaint_<current
                            // millis>.jpg, so successive crops do not reuse a file name.
                            Bitmap photo = CameraHelper.handleCrop(data, 360);

                            isAttached = true;
                            iv_pc3_product_photo.setImageBitmap(photo);
                            attachment_path = "complaint_" + System.currentTimeMillis() + ".jpg";
                            // The JPEG at quality 95 is written only when the crop produced a
                            // bitmap.
                            if (photo != null) {
                                File file = FileHelper.getLocalFile(mContext, attachment_path);
                                FileOutputStream out = new FileOutputStream(file);
                                photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
                                out.flush();
                                out.close();
                                isAttached = true;
                            }
                        }
                        else if (requestCode == 404) {
                            isAttached = false;
                            attachment_path = null;
                            iv_pc3_product_photo.setImageResource(R.drawable.noimage);
                            Toast.makeText(getActivity(), "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        iv_pc3_product_photo.setImageResource(R.drawable.noimage);
                        Toast.makeText(getActivity(), "Invalid Response recieved . . . ", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    aLog.error(e);
                    iv_pc3_product_photo.setImageResource(R.drawable.noimage);
                }

            }
        });

        btn_previous.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {// go to previous screen
                // Pops a single back stack entry, returning to the previous step with its state.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        btn_submit.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                // Checks run in order and the first failure sets an error and stops, so nothing is
                // saved until every check passes. The "Others, please specify" type also requires
                // comments.
                if ("Others, please specify".equals(String.valueOf(complaintTypeSpinner.getSelectedItem())) && et_comments.length() == 0) {
                    et_comments.setError("Kindly specify the nature of the complaint");
                } else if (et_pc3_igtm.getText().length() == 0) {
                    et_pc3_igtm.setError("Kindly enter the Product Reference");
                } else if (ModulesConfig.IsInstalled("feature_complaint_quantity",getActivity()) && et_rejected_quantity.getText().length() == 0) {
                     et_rejected_quantity.setError("Kindly enter the Rejected Quantity");
                }  else if (ModulesConfig.IsInstalled("feature_complaint_quantity",getActivity()) && et_approved_quantity.getText().length() == 0) {
                    et_approved_quantity.setError("Kindly enter the Accepted Quantity");
                }  else if (ModulesConfig.IsInstalled("feature_complaint_quantity",getActivity()) && et_striking_quantity.getText().length() == 0) {
                    et_striking_quantity.setError("Kindly enter the Striking Quantity");
                }
                else if (!ModulesConfig.IsInstalled("feature_complaint_quantity",getActivity()) && (et_quantity.getText().length() == 0 || et_quantity.getText().toString().equals("0"))) {
                    et_quantity.setError("Please enter valid Quantity");
                }
                else {
                    // The sync starts only after the local save succeeds; a failed save shows an
                    // error and stays on this screen.
                    Boolean state = createRecord();
                    if (state) {
                        Toast.makeText(getContext(), "Complaint submitted.", Toast.LENGTH_SHORT).show();
                        // The first callable runs the sync and the second picks the next screen
                        // from the arguments.
                        BaseFragment.PerformAsyncTask(getActivity(), "Syncing Complaint . . .",
                                new Callable<String>() {
                                    @Override
                                    public String call() {
                                        performSync(mContext);
                                        return null;
                                    }
                                },
                                new Callable<String>() {
                                    @Override
                                    public String call() {
                                        // Coming from a retailer action with a positive
                                        // distributor_id, that id is copied into "id" and the
                                        // distributor action dialog opens on a cleared back stack.
                                        // Otherwise a positive retailer_id opens the retailer
                                        // actions, and any other case opens the complaint list
                                        // with called_from set to "details".
                                        if (bundle.containsKey("called_from_retailer_action") && bundle.containsKey("distributor_id") && bundle.getInt("distributor_id") > 0) {
                                            bundle.putInt("id", bundle.getInt("distributor_id"));
                                            scope.main().getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                            scope.main().startChildFragment(new ConfigurableDistributorActionDialog(), bundle, false);
                                        } else if (bundle.containsKey("called_from_retailer_action") && bundle.containsKey("retailer_id") && bundle.getInt("retailer_id") > 0) {
                                            scope.main().getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                            scope.main().startChildFragment(new ConfigurableRetailerActionsFragment(), bundle, false);
                                        } else {
                                            bundle.putString("called_from", "details");
                                            scope.main().startChildFragment(new ProductComplaintList(), bundle, false);
                                        }
                                        return null;
                                    }
                                });

                    } else {
                        Toast.makeText(getContext(), "Something went wrong. Please try again.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        // A back press deletes any photo saved in this session, since no record refers to it yet,
        // and restarts stage 1 with the same arguments instead of popping the back stack.
        scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (isAttached) {
                    File file = FileHelper.getLocalFile(mContext, attachment_path);
                    if (file.exists()) {
                        file.delete();
                        isAttached = false;
                        attachment_path = null;
                    }
                }
                scope.main().startChildFragment(new ProductComplaintStage1(), bundle, false);
            }

        }, requireActivity());
        complaintTypeSpinner.getId();

        return v;
    }


    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        try {
            if (requestCode == 1 && responseCode == Activity.RESULT_OK) {

                isAttached = true;
                attachment_path = attachment_path_temp;
                File imgFile = FileHelper.getLocalFile(mContext, attachment_path);
                if (imgFile.exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap myBitmap = BitmapFactory.decodeFile(FileHelper.getLocalFile(mContext, attachment_path).toString(), options);
                    if (myBitmap != null) {
                        // The bitmap is already in memory, so the old file is deleted and
                        // rewritten under the same name with the re-compressed data.
                        imgFile.delete();
                        File file = FileHelper.getLocalFile(mContext, attachment_path);
                        FileOutputStream out = new FileOutputStream(file);
                        myBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                        out.flush();
                        out.close();
                        isAttached = true;
                    }
                    iv_pc3_product_photo.setImageURI(Uri.parse(FileHelper.getLocalFile(mContext, attachment_path).toString()));
                } else {
                    iv_pc3_product_photo.setImageResource(R.drawable.noimage);
                }
            } else {
                this.isAttached = false;
                this.attachment_path = null;

                Toast.makeText(getContext(), "Something went wrong. Please try again.", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            aLog.error(e);
            iv_pc3_product_photo.setImageResource(R.drawable.noimage);
        }
    }

    /**
     * Returns the name of every row in the complaint type table, or an empty list when the table
     * has none.
     */
    public List<String> fetchComplaintTypeValues() throws Exception {
        ProductComplaintTypeDB db = new ProductComplaintTypeDB(mContext);
        List<OEDataRow> data = db.select();

        List<String> values = new ArrayList<>();

        for (OEDataRow row : data) {
            values.add(row.getString("name"));
        }
        return values;
    }

    /**
     * Builds one new complaint row from the arguments and the form, and returns true once
     * db.create finishes. Any exception is logged and returns false, which submit turns into an
     * error message.
     */
    public boolean createRecord() {
        try {
            ProductComplaintDB db = new ProductComplaintDB(getContext());
            OEValues values = new OEValues();
            values.put("user_id", OEUser.current(getContext()).getUserId().intValue());
            values.put("name", name);
            values.put("contact", contact);
            values.put("city", city);
            values.put("complainer_type", complainer_type);
            values.put("product_id", product_id);
            values.put("product_code", product_code);
            // Every locally created complaint starts with status "new".
            values.put("status", "new");
            values.put("quantity", et_quantity.getText());
            if (ModulesConfig.IsInstalled("feature_complaint_quantity",getActivity())) {
                values.put("accepted_qty", et_approved_quantity.getText());
                values.put("rejected_qty", et_rejected_quantity.getText());
                values.put("striking_qty", et_striking_quantity.getText());
                int total_qty = (Integer.parseInt((et_approved_quantity.getText()).toString()) + Integer.parseInt((et_rejected_quantity.getText()).toString()) + Integer.parseInt((et_striking_quantity.getText()).toString()));
                // With the feature on, the typed total is replaced by the parsed sum: accepted 3,
                // rejected 2 and striking 0 store a quantity of 5.
                values.put("quantity", total_qty);
            }
            values.put("comments", et_comments.getText());
            values.put("igtm_number", et_pc3_igtm.getText());
            values.put("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

            // The selected spinner text is mapped back to a type id by name. The first matching
            // row wins, and when no row matches, "type" is left out.
            String complaintType = String.valueOf(complaintTypeSpinner.getSelectedItem());

            ProductComplaintTypeDB typeDB = new ProductComplaintTypeDB(mContext);

            List<OEDataRow> typeData = typeDB.select("name=?", new String[]{complaintType});

            if (typeData.size() > 0) {
                values.put("type", typeData.get(0).getString("id"));
            }
            // -121 marks a complaint without a partner
            if (partner_id != -121) {
                values.put("partner_id", partner_id);
            }
            // datas_fname is the only link between the record and its photo file; performSync
            // reads it to attach the Base64 content on upload.
            if (this.isAttached) {
                values.put("datas_fname", this.attachment_path);
            }

            // Each record is tagged with the current user's default team.
            values.put("team_id",OEUser.current(mContext).getDefaultTeam());

            db.create(values);
            mContext = getContext();
            return true;
        } catch (Exception e) {
            aLog.error(e);
            return false;
        }

    }

    /**
     * Encodes a bitmap as JPEG at quality 70 with Base64.NO_WRAP, so the string has no line
     * breaks, unlike ImageToBase64, which uses DEFAULT.
     */
    public String getEncoded64ImageStringFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
        byte[] byteFormat = stream.toByteArray();
        // get the base 64 string
        return Base64.encodeToString(byteFormat, Base64.NO_WRAP);
    }

    @Override
    public String setFragmentTitle() {
        return "Product Details";
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }


    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new ProductComplaintDB(context);
    }


}
