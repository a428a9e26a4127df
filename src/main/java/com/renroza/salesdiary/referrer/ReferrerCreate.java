/*
 * Shows a form that creates a new referrer, with an optional photo taken from a pick or the camera
 * and then cropped, and sends the record to the server. When the view is built, the type spinner
 * is filled from local ReferrerTypeDB rows. Activity results reach the fragment through a response
 * listener set on the main activity. A pick or a capture starts a crop, and the crop result
 * becomes btm_image and the preview. Create checks name and phone, then runs uploadReferrerData,
 * which calls upload_referrer with the fields and any Base64 photo, pulls referrers back and
 * closes the form on success.
 */
package com.renroza.salesdiary.referrer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.utils.DrawerItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

public class ReferrerCreate extends BaseFragment {

    /**
     * These view references are assigned in onCreateView, then read later by the click handlers
     * and by the background upload.
     */
    View mView;
    Context mContext;
    ImageView img_photo;
    EditText txt_name, txt_phone, txt_email;
    ModifiedSearchableSpinner spn_type;
    LinearLayout btn_cancel, btn_create;

    /**
     * referrerTypeRows holds the raw type rows; referrerTypeSpinnerRows holds the id and name
     * pairs shown in spn_type, in the same order.
     */
    List<OEDataRow> referrerTypeRows;
    List<SpinnerObject> referrerTypeSpinnerRows;

    /**
     * No database helper is supplied here; the fragment opens ReferrerDB and ReferrerTypeDB
     * directly wherever it needs them.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mContext is the host activity and scope wraps it; both must exist before onCreateView
        // registers listeners through scope.main().
        mContext = getActivity();
        scope = new AppScope(mContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.referrer_create, container, false);

        img_photo = mView.findViewById(R.id.referrer_photo);
        txt_name = mView.findViewById(R.id.referrer_name);
        txt_phone = mView.findViewById(R.id.referrer_phone);
        txt_email = mView.findViewById(R.id.referrer_email);
        spn_type = mView.findViewById(R.id.referrer_type);
        btn_cancel = mView.findViewById(R.id.referrer_cancel);
        btn_create = mView.findViewById(R.id.referrer_create);

        img_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraHelper.selectImage(getActivity());
            }
        });

        // The listener is registered on the main activity, so the results of the pick, camera and
        // crop activities started from this form come back here, keyed by request code.
        scope.main().setResponseListener(new ResponseListener() {
            @Override
            public void ResultResponse(int rq, int rs, Intent data) {
                // A result that is not RESULT_OK is ignored, whatever its request code.
                if (rs == getActivity().RESULT_OK) {
                    if (rq == Crop.REQUEST_PICK) {

                        // A picked image goes straight to cropping, using the URI returned in the
                        // result.
                        CameraHelper.beginCrop(getActivity(), data.getData(), 1);

                    } else if (rq == 1) {

                        // Request code 1 is the camera path. The capture is expected in the local
                        // file temp.jpg, which is then cropped; if the file is missing, a toast is
                        // shown instead.
                        File file = FileHelper.getLocalFile(mContext, "temp.jpg");
                        if (file.exists()) {
                            Uri uri = Uri.fromFile(file);
                            CameraHelper.beginCrop(getActivity(), uri, 1);
                        } else {
                            Toast.makeText(getActivity(), "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT)
                                    .show();
                        }

                    } else if (rq == UCrop.REQUEST_CROP) {
                        // The cropped bitmap is kept in btm_image, which the upload encodes later,
                        // and it also replaces the preview image.
                        Bitmap btm = CameraHelper.handleCrop(data, 360);
                        btm_image = btm;
                        img_photo.setImageBitmap(btm_image);
                    } else if (rq == 404) {
                        Toast.makeText(getActivity(), "Failed to crop image . . . ", Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }
        });

        try {

            referrerTypeRows = new ReferrerTypeDB(mContext).select();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each type row becomes a SpinnerObject of its id and name. For example, a row with id 3
        // and name Doctor gives SpinnerObject(3, "Doctor"), and its id 3 is sent as type_id on
        // upload.
        referrerTypeSpinnerRows = new ArrayList<>();
        for (OEDataRow row : referrerTypeRows) {
            referrerTypeSpinnerRows.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
        }
        RenderSpinner(spn_type, referrerTypeSpinnerRows);

        //OnClicks
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBackPressedAlert();
            }
        });
        btn_create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only name and phone are checked on the UI thread; email may stay empty, and a
                // missing type is caught inside the background task.
                if (txt_name.getText().length() == 0) {
                    new SweetAlertDialog(getActivity(), 3)
                            .setTitleText("Oops...")
                            .setContentText("Please enter the name to proceed.")
                            .show();
                } else if (txt_phone.getText().length() == 0) {
                    new SweetAlertDialog(getActivity(), 3)
                            .setTitleText("Oops...")
                            .setContentText("Please enter the phone number to proceed.")
                            .show();
                } else {
                    // A new task instance is created on every tap, because an AsyncTask can be
                    // executed only once.
                    new uploadReferrerData().execute();
                }
            }
        });

        return mView;
    }

    /**
     * This is a second upload path. It stores the values in the local ReferrerDB, pushes the rows
     * waiting for upload, then pulls. Unlike uploadReferrerData, it puts email and mobile only
     * when they are non-empty, sends no photo and reports no result to the user. Errors are
     * printed and call returns null.
     */
    private void uploadReferrerDataaaa() {
        PerformBackGroundTask(mContext, "Creating Referrer...", new Callable<String>() {
            @Override
            public String call() throws Exception {

                OEValues values = new OEValues();
                values.put("name", txt_name.getText().toString());
                if (txt_email.getText().length() > 0) {
                    values.put("email", txt_email.getText().toString());
                }
                if (txt_phone.getText().length() > 0) {
                    values.put("mobile", txt_phone.getText().toString());
                }

                values.put("type_id", ((SpinnerObject) spn_type.getSelectedItem()).getId());

                try {
                    ReferrerDB db = new ReferrerDB(mContext);

                    db.create(values);
                    OEHelper os = db.getOEInstance();
                    // The push callback walks the returned rows and returns true; it does nothing
                    // else with them.
                    os.PushToServer(db.SelectForUpload(), new BaseSyncHandleCallBack() {
                        @Override
                        public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                            JSONArray rows = result.getSyncRecordsJSONArray();
                            for (int i = 0; i < rows.length(); i++) {
                                rows.getJSONObject(i);
                            }
                            return true;
                        }
                    });
                    os.PullFromServer();

                } catch (Exception e) {
                    e.printStackTrace();
                }


                return null;
            }
        });
    }

    /**
     * Yes clears the back-press handler on the main activity and then navigates back. No only
     * dismisses the dialog and leaves the form and its input in place.
     */
    public void showBackPressedAlert() {
        ShowCustomAlertDialog(getActivity(), "Leave without saving ?", "Unsaved data will be lost if u go back without saving. Are you sure you want to go back?", false, "Yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        scope.main().setOnBackPressed(null, null);
                        scope.main().onBackPressed();
                    }
                }, "No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Binds the list to the spinner using the spinner_item_new layout, makes the spinner fill its
     * parent with weight 1, sets the base fragment's holder layout to horizontal and returns the
     * same list.
     */
    private List<SpinnerObject> RenderSpinner(Spinner spn, List<SpinnerObject> data) {
        ArrayAdapter<SpinnerObject> adapter = new ArrayAdapter<>(mContext, R.layout.spinner_item_new, data);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        params.weight = 1.0f;
        spn.setAdapter(adapter);
        spn.setPadding(0, 0, 0, 0);
        spn.setLayoutParams(params);
        RenderHolderLinearLayout().setOrientation(LinearLayout.HORIZONTAL);
        return data;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    /**
     * Compresses to JPEG at quality 70 and Base64-encodes with NO_WRAP, so the result is a single
     * string with no line breaks that fits into one JSON field.
     */
    public String getEncoded64ImageStringFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
        byte[] byteFormat = stream.toByteArray();
        return Base64.encodeToString(byteFormat, Base64.NO_WRAP);
    }

    /**
     * Set only by a successful crop. It stays null when no photo was chosen, and in that case no
     * image key is sent.
     */
    Bitmap btm_image;

    /**
     * Builds and sends the referrer off the UI thread. doInBackground returns a message string,
     * and onPostExecute uses it to decide whether the form closes.
     */
    public class uploadReferrerData extends AsyncTask<Void, Void, String> {

        /**
         * The fields default to empty text and 0, so a blank email field is sent as an empty
         * string rather than left out.
         */
        String name = "";
        String email = "";
        String mobile = "";
        int type_id = 0;

        @Override
        protected String doInBackground(Void... voids) {

            name = txt_name.getText().toString();
            mobile = txt_phone.getText().toString();
            if (txt_email.getText().length() > 0) {
                email = txt_email.getText().toString();
            }
            // With no type selected, the task stops before any network call, and this message is
            // then shown as a toast.
            if (spn_type.getSelectedItem() == null) {
                return "Please select a referrer type";
            }
            // The id is cast to Integer; the ids come from row.getInt in onCreateView.
            type_id = (Integer) ((SpinnerObject) spn_type.getSelectedItem()).getId();
            try {
                JSONObject obj = new JSONObject();
                obj.put("name", name);
                obj.put("email", email);
                obj.put("mobile", mobile);
                obj.put("type_id", type_id);
                if (btm_image != null) {
                    obj.put("image", getEncoded64ImageStringFromBitmap(btm_image));
                }
                ReferrerDB db = new ReferrerDB(mContext);
                // get() waits for the server call, which blocks this worker thread. Any result
                // that carries an error key is reported as a duplicate, whatever the actual error
                // was.
                if (db.callMethod("upload_referrer", obj, new OdooSyncResponse()).get().result.has("error")) {
                    return "Referrer already exists";
                }
                try {
                    // If the pull fails after a successful upload, the referrer still exists on the
                    // server, so the task still reports it as created.
                    db.getOEInstance().PullFromServer();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return "Referrer created";
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached when building the JSON, opening ReferrerDB or the server call throws.
            return "Failed to create referrer";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Only success closes the form. A duplicate or a failure shows its message here.
            if ("Referrer created".equalsIgnoreCase(s)) {
                Toast.makeText(mContext, "Referrer Created", Toast.LENGTH_LONG).show();
                scope.main().onBackPressed();
            } else if (s != null) {
                Toast.makeText(mContext, s, Toast.LENGTH_LONG).show();
            }

        }
    }

}
