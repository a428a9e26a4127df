/*
 * Runs the first step of a multi-step form that creates or edits a retailer, or a landmark when
 * the "landmark" argument is true. onCreate loads the existing record when a non-zero id is
 * passed. onCreateView binds the fields and shows or hides them by mode and installed feature
 * modules. It also wires photo capture and crop results, back-press confirmation and the Next
 * button, then fills the fields through LoadData. Next checks the input, writes it into the same
 * argument Bundle and opens RetailerStage2 or RetailerStage3 with it. The remaining helpers build
 * spinners for many-to-one and selection columns, register them in getControls() and refresh child
 * spinners when a parent's selection changes.
 */
package com.renroza.salesdiary.retailer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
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

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.GenericDetailFragment;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEManyToOne;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.utils.DrawerItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

/**
 * Uses RetailerDB as its database helper and keeps the form state in the fields below between
 * lifecycle callbacks and button clicks.
 */
public class RetailerStage1 extends BaseFragment {

    /**
     * Holds the column names whose spinners are rendered disabled; RenderSpinner and
     * RenderSelection check it with Contains.
     */
    protected OEDataRow _FixedField = new OEDataRow();
    /**
     * Set once LoadData has copied the stored record into the fields; after that, LoadData only
     * redisplays the image.
     */
    Boolean editDataLoaded = false;
    public View mView;
    protected OEValues EditData = new OEValues();
    /**
     * The record being edited. It stays an empty row for a new entry (id 0) or when the select in
     * onCreate throws, so later reads find no fields rather than a null.
     */
    protected OEDataRow _ObjectData = new OEDataRow();
    TextView name;
    ImageView img_photo;
    TextView gstLabel;
    LinearLayout gstLayout, tanLayout, upiLayout;
    ModifiedSearchableSpinner landmarkType;
    LinearLayout landmarkTypeLayout;
    EditText txt_name, txt_email, txt_gst, txt_tan, txt_upi;
    Button btn_next, btn_cancel;
    /**
     * Holds only the file name passed to FileHelper.StoreImage, not a full path. It is set only
     * after a crop succeeds and is forwarded as image_local_path.
     */
    String local_file_path;
    /**
     * retailer_type_rows holds the landmark type options loaded in landmark mode; LoadData uses it
     * to preselect the stored type and it stays null otherwise.
     */
    private List<SpinnerObject> retailer_type_rows, landmark_type_rows;
    /**
     * The fragment's own arguments. Next writes the form values into this same object and passes
     * it on, so values from every stage build up in one Bundle.
     */
    private Bundle bundle;
    /**
     * Created on the first valid Next click and reused afterwards, so returning and pressing Next
     * again reopens the same instance.
     */
    RetailerStage2 nextFragment;
    RetailerStage3 landmarkNextFragment;
    /**
     * Zero means a new record; any other value is the id loaded in onCreate.
     */
    int retailer_id;

    /**
     * Reads the MediaStore DATA column for the given content Uri and returns the value from the
     * first row. It assumes the query returns at least one row.
     */
    public static String getPath(Uri uri, Activity activity) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bundle = getArguments();
        // A record is loaded only when "id" is present and non-zero; a missing or zero id is
        // treated as creating a new entry.
        if (bundle != null && bundle.containsKey("id") && bundle.getInt("id") != 0) {
            retailer_id = bundle.getInt("id");
            try {
                // Any failure is only printed, leaving _ObjectData as the empty default row, so
                // the view code still runs in create mode.
                _ObjectData = db(getActivity()).select(retailer_id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            retailer_id = 0;
        }
        // When GPS is off, this asks the location tracker to raise the location settings prompt;
        // onCreateView repeats the check after the view is built.
        if (!MainActivity.getLocationTracker().isGpsEnabled()) {
            MainActivity.getLocationTracker().checkLocationSettings();
        }
    }

    /**
     * Asks the user to confirm leaving with unsaved data. It is used by both the Cancel button and
     * the registered back-press callback.
     */
    public void showBackPressedAlert() {
        BaseFragment.ShowCustomAlertDialog(
                getActivity(),
                "Leave without saving ?",
                "Unsaved data will be lost if u go back without saving. Are you sure you want to go back?",
                false, "Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Clears the registered back-press callback first, so that the
                        // onBackPressed call on the next line really navigates back instead of
                        // reopening this dialog.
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

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new RetailerDB(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Inflated without a parent, so the layout's root layout parameters are not resolved
            // against the container.
            this.mView = inflater.inflate(R.layout.retailer_ce_stg_first, null);
            btn_next = mView.findViewById(R.id.btn_retailer_stg1_next);
            btn_cancel = mView.findViewById(R.id.btn_retailer_stg1_back);
            img_photo = mView.findViewById(R.id.retailer_ce_photo);
            gstLabel = mView.findViewById(R.id.gstLabel);
            txt_name = mView.findViewById(R.id.txt_retailer_name);
            txt_email = mView.findViewById(R.id.txt_retailer_email);


            name = mView.findViewById(R.id.txt_name);
            landmarkType = mView.findViewById(R.id.spn_landmark_type);
            landmarkTypeLayout = mView.findViewById(R.id.layout_landmark_type);
            gstLayout = mView.findViewById(R.id.layout_gst);
            tanLayout = mView.findViewById(R.id.layout_tan);
            upiLayout = mView.findViewById(R.id.layout_upi);
            txt_gst = mView.findViewById(R.id.txt_gst);
            txt_tan = mView.findViewById(R.id.txt_tan);
            txt_upi = mView.findViewById(R.id.txt_upi);
            // In pharma mode, the placeholder photo switches to the doctor image when either the
            // stored record or the arguments carry a true is_doctor flag.
            if (MainActivity.isPharma) {
                if (
                        (_ObjectData.Contains("is_doctor") && _ObjectData.get("is_doctor") != null && _ObjectData.getBoolean("is_doctor"))
                                || (bundle.containsKey("is_doctor") && bundle.get("is_doctor") != null && bundle.getBoolean("is_doctor"))
                ) {
                    img_photo.setImageResource(R.drawable.add_photo_doctor);
                    img_photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
            }
            // Opens the image source chooser; whatever it returns comes back through the response
            // listener registered below.
            img_photo.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) {
                    CameraHelper.selectImage(getActivity());
                }
            });
            gstLabel.setText(LabelConfigModel.TaxLabel);
            // Photo pipeline: a gallery pick (Crop.REQUEST_PICK) or a camera capture (request 1)
            // goes to cropping, and a finished crop (UCrop.REQUEST_CROP) is scaled, stored and
            // shown. Results other than RESULT_OK are ignored.
            scope.main().setResponseListener(new ResponseListener() {
                @Override
                public void ResultResponse(int requestCode, int resultCode, Intent data) {
                    if (resultCode == Activity.RESULT_OK) {

                        if (requestCode == Crop.REQUEST_PICK) {
                            CameraHelper.beginCrop(getActivity(), data.getData(), 1);
                        } else if (requestCode == 1) {
                            // A camera result carries no image data here; the capture is expected
                            // in the local file temp.jpg, and a missing file only shows a toast.
                            File photo = FileHelper.getLocalFile(mContext, "temp.jpg");
                            if (photo.exists()) {
                                CameraHelper.beginCrop(getActivity(), Uri.fromFile(photo), 1);
                            } else {
                                Toast.makeText(getActivity(), "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                            }

                        } else if (requestCode == UCrop.REQUEST_CROP) {
                            // The cropped result is decoded with 360 passed as the size argument;
                            // a null bitmap leaves local_file_path and the preview unchanged.
                            Bitmap bitmap = CameraHelper.handleCrop(data, 360);
                            if (bitmap != null) {
                                Date now = new Date();
                                // The millisecond timestamp keeps names distinct between crops,
                                // for example a time of 1234 gives "pc_1234.jpg".
                                String StringFilePath = "pc_" + now.getTime() + ".jpg";
                                FileHelper.StoreImage(mContext, bitmap, StringFilePath);
                                local_file_path = StringFilePath;
                                img_photo.setImageBitmap(bitmap);
                            } else {
                                Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                            }

                        } else if (requestCode == 404) {
                            Toast.makeText(getActivity(), "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();

                        }
                    }
                }
            });
            btn_cancel.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    showBackPressedAlert();
                }
            });
            // Landmark mode shows the type spinner and hides GST, TAN and UPI. It loads
            // retailer_type options with category "landmark" and active 'true', ordered by
            // sequence, and Next then goes to RetailerStage3.
            if (bundle.getBoolean("landmark")) {
                scope.main().setTitle("Landmark Basic Details");
                landmarkTypeLayout.setVisibility(View.VISIBLE);
                gstLayout.setVisibility(View.GONE);
                tanLayout.setVisibility(View.GONE);
                upiLayout.setVisibility(View.GONE);
                String[] fields = {"landmark"};
                retailer_type_rows = RenderSpinner(landmarkType, db(getActivity()).getModelColumn("retailer_type"), "category = ? and active='true'", fields, "sequence");
                landmarkNextFragment = new RetailerStage3();
            } else {
                // In retailer mode UPI is the last visible field, so its keyboard action becomes
                // Done.
                txt_upi.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }

            // The feature checks run after the mode setup, so they can override it.
            // feature_add_tan runs after the hiding steps, so TAN is shown whenever it is
            // installed, even with feature_hide_tax or in landmark mode.
            if (ModulesConfig.IsInstalled("feature_hide_tax", mContext)) {
                gstLayout.setVisibility(View.GONE);
                tanLayout.setVisibility(View.GONE);
            }
            if (ModulesConfig.IsInstalled("feature_add_tan", mContext)) {
                tanLayout.setVisibility(View.VISIBLE);
            }
            if (ModulesConfig.IsInstalled("feature_hide_upi", mContext)) {
                upiLayout.setVisibility(View.GONE);
                // With UPI hidden, GST becomes the last field, so it takes the Done action.
                txt_gst.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
            // Routes the system back action to the same confirmation dialog as the Cancel button.
            OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
                @Override
                public void handleOnBackPressed() {
                    showBackPressedAlert();
                }
            };
            scope.main().setOnBackPressed(callback, requireActivity());

            btn_next.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {

                    // Checks run in order and only the first failure is shown. The name is
                    // required. A non-empty UPI must contain "@", so "shop" is rejected and
                    // "shop@bank" passes. Email is required only when
                    // feature_retailer_email_strict is installed.
                    if (txt_name.getText().length() == 0) {
                        new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE).setTitleText("Oops...").setContentText("Please enter the name to proceed.").show();
                    } else if (txt_upi.getText().length() > 0 && !txt_upi.getText().toString().contains("@")) {
                        new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE).setTitleText("Oops...").setContentText("Please enter valid Payment Address.").show();
                    } else if (txt_email.getText().length() < 1 && ModulesConfig.IsInstalled("feature_retailer_email_strict", mContext)) {
                        new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE).setTitleText("Oops...").setContentText("Please enter Email ID").show();
                    } else {
                        if (nextFragment == null)
                            nextFragment = new RetailerStage2();
                        // The name is trimmed and title-cased by convertPascal, for example "  aBC
                        // store" becomes "Abc Store " with a trailing space; email is lowercased,
                        // and the other fields are stored as typed.
                        bundle.putString("name", convertPascal(txt_name.getText().toString().trim()));
                        bundle.putString("email", txt_email.getText().toString().toLowerCase());
                        bundle.putString("upi_id", txt_upi.getText().toString());
                        bundle.putString("gst_id", txt_gst.getText().toString());
                        bundle.putString("tan", txt_tan.getText().toString());


                        // image_local_path is written only after a crop in this session, so a
                        // value already in the Bundle is kept otherwise.
                        if (local_file_path != null && !local_file_path.equalsIgnoreCase("")) {
                            bundle.putString("image_local_path", local_file_path);
                        }
                        if (bundle.getBoolean("landmark")) {
                            name.setText("Landmark Name");
                            if (landmarkType != null) {
                                SpinnerObject type = (SpinnerObject) landmarkType.getSelectedItem();
                                if (type != null) {
                                    // The selected landmark type id is stored as retailer_type
                                    // together with class_type "a"; with no selection, neither key
                                    // is written.
                                    bundle.putInt("retailer_type", (int) type.getId());
                                    bundle.putString("class_type", "a");
                                }
                            }
                            scope.main().startDetailFragment(landmarkNextFragment, bundle);
                        } else {
                            if (ModulesConfig.IsInstalled("feature_mandatory_retailer_image", mContext)) {
                                // With the image made mandatory, a retailer proceeds only if the
                                // stored record already has a non-empty image_local_path or the
                                // Bundle now carries one.
                                if (!(_ObjectData.hasField("image_local_path") && !Objects.requireNonNull(_ObjectData.getString("image_local_path")).equalsIgnoreCase("")) && !(bundle.containsKey("image_local_path") && !Objects.requireNonNull(bundle.getString("image_local_path")).equalsIgnoreCase(""))) {
                                    BaseFragment.ShowCustomAlertDialogInfo(getActivity(), "Warning!", "Please Add Retailer Image to Proceed", "OK");
                                } else {
                                    scope.main().startDetailFragment(nextFragment, bundle);
                                }
                            } else {
                                scope.main().startDetailFragment(nextFragment, bundle);
                            }

                        }
                    }
                }
            });
            // Runs after the spinner is loaded in landmark mode, so the stored type can be
            // preselected.
            LoadData();
            if (!MainActivity.getLocationTracker().isGpsEnabled()) {
                MainActivity.getLocationTracker().checkLocationSettings();
            }
        } catch (Exception e) {
            // Any failure during setup is only logged, and the possibly partly configured view is
            // still returned.
            aLog.error(e);
        }
        return mView;
    }

    /**
     * Selects the first option whose value matches the given text, ignoring case. A null or empty
     * list, a null value or no match leaves the current selection unchanged.
     */
    private void SetSpinnerValue(Spinner spinner, List<SpinnerObject> objectList, String value) {
        try {
            if (objectList != null && objectList.size() > 0) {
                for (SpinnerObject ID : objectList) {
                    if (ID.getValue().equalsIgnoreCase(value)) {
                        spinner.setSelection(objectList.indexOf(ID));
                        return;
                    }
                }
            }
        } catch (Exception e) {
            aLog.error(e);
        }
    }

    /**
     * In edit mode, and only once, copies name, GST, TAN, UPI and email from the record, shows its
     * image, preselects the landmark type and sets the screen title. In create mode, or on later
     * calls, it only redisplays the image from _ObjectData.
     */
    private void LoadData() {
        if (retailer_id != 0 && !editDataLoaded) {
            if (_ObjectData != null) {
                txt_name.setText(_ObjectData.getString("name"));
                if (_ObjectData.hasField("gst_id"))
                    txt_gst.setText(_ObjectData.getString("gst_id"));

                if (_ObjectData.hasField("attribute_json")) {
                    // TAN is not a column of its own; it is read from the "tan" key of the
                    // attribute_json object.
                    JSONObject attrs = _ObjectData.getJSON("attribute_json");
                    if (attrs != null && attrs.has("tan")) {
                        try {
                            txt_tan.setText(attrs.getString("tan"));
                        } catch (JSONException e) {
                            // A JSON error is rethrown unchecked and reaches onCreateView's catch,
                            // which logs it; the fields after TAN then stay empty and
                            // editDataLoaded stays false.
                            throw new RuntimeException(e);
                        }
                    }
                }

                if (_ObjectData.hasField("upi_id"))
                    txt_upi.setText(_ObjectData.getString("upi_id"));
                if (_ObjectData.hasField("email"))
                    txt_email.setText(_ObjectData.getString("email"));

                RetailerDB.DisplayImage(mContext, img_photo, _ObjectData);

               // Matches on the linked retailer_type's name, not its id; outside landmark mode the
               // option list is null, so nothing is selected.
               SetSpinnerValue(landmarkType, retailer_type_rows,_ObjectData.getM2ORecordValue("retailer_type","name"));
                editDataLoaded = true;
                if (_ObjectData.hasField("name"))
                    getActivity().setTitle(_ObjectData.getString("name") + " Details");
            }
        } else {
            RetailerDB.DisplayImage(mContext, img_photo, _ObjectData);
        }
    }

    @Override
    protected String setFragmentTitle() {
        // The title combines the configurable retailer label with " Basic Details".
        return LabelConfigModel.Retailer + " Basic Details";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to the superclass; photo results in this fragment are handled by the
        // ResponseListener set in onCreateView.
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Fills an existing spinner with id/name pairs from the many-to-one target's helper, using the
     * given filter, parameters and ordering, and gives it full-size weighted layout. It returns
     * the loaded options, or an empty list if anything throws.
     */
    private List<SpinnerObject> RenderSpinner(Spinner spinner, OEColumn column, String domain, String[] domainParams, String orderBy) {
        List<SpinnerObject> objectList = new ArrayList<>();
        try {
            OEManyToOne manyToOne = (OEManyToOne) column.getType();
            objectList = manyToOne.getDBHelper().SelectSpinnerData("id", "name", domain, domainParams, orderBy);

            ArrayAdapter<SpinnerObject> shipTo_adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_new, objectList);

            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            lparams.weight = 1;


            spinner.setAdapter(shipTo_adapter);


            spinner.setPadding(0, 0, 0, 0);
            spinner.setLayoutParams(lparams);

            LinearLayout holderlayout = RenderHolderLinearLayout();
            holderlayout.setOrientation(LinearLayout.HORIZONTAL);
        } catch (Exception ex) {
            aLog.error(ex);
        }
        return objectList;
    }

    /**
     * Uses the column's own name and title for the generic overload below.
     */
    protected void RenderSpinner(LinearLayout layout, OEColumn column) {
        RenderSpinner(layout, column.getName(), column.getTitle(), column);
    }

    /**
     * Builds a spinner for a many-to-one column and adds it, with a hidden error icon, to the
     * given layout. Its options are filtered by the parent spinner's selection and the column's
     * own domain. It is registered in getControls(), preselected from the record and given a
     * change listener.
     */
    protected void RenderSpinner(LinearLayout layout, String columnName, String titleLabel, OEColumn column) {

        try {
            Spinner spinner;

            String parentColumnName = ((OEManyToOne) column.getType()).getParentColumnName();

            String pdomain = null;
            String[] pdomainParams = null;
            // The parent filter applies only when a spinner for the parent column is already
            // registered and has a selection, for example a selected id of 5 gives "parent = ?"
            // with ["5"].
            if (parentColumnName != null && parentColumnName.length() > 0) {
                spinner = (Spinner) getControls().get(parentColumnName);
                if (spinner != null) {
                    SpinnerObject selectedparent = (SpinnerObject) spinner.getSelectedItem();
                    if (selectedparent != null) {
                        pdomain = parentColumnName + " = ?";
                        pdomainParams = new String[]{"" + selectedparent.getId()};
                    }
                }
            }

            // The column domain is appended with AND. Parent id 5 plus a domain of active = true
            // gives "parent = ? AND active = ? " with params ["5","true"].
            if (column.getColumnDomain() != null) {
                if (pdomain == null) {
                    pdomain = column.getColumnDomain().getKey() + " " + column.getColumnDomain().getOperator() + " ? ";
                    pdomainParams = new String[]{column.getColumnDomain().getValue()};

                } else {
                    pdomain = pdomain + " AND " + column.getColumnDomain().getKey() + " " + column.getColumnDomain().getOperator() + " ? ";

                    List<String> listedParams = new ArrayList<>();
                    listedParams.addAll(Arrays.asList(pdomainParams));
                    listedParams.add(column.getColumnDomain().getValue());
                    pdomainParams = listedParams.toArray(new String[listedParams.size()]);
                }

            }

            Spinner spinnerDynamic;

            OEManyToOne manyToOne = (OEManyToOne) column.getType();
            List<SpinnerObject> objectList = manyToOne.getDBHelper().SelectSpinnerData("id", "name", pdomain, pdomainParams, null);
            // When adding is allowed, an empty list first gets a blank placeholder (-9999), and
            // the list always ends with an "Add New ..." entry (-9998) that the listener turns
            // into a create screen.
            if (((OEManyToOne) column.getType()).getDBHelper().AllowAddNew()) {
                if (objectList.size() == 0) {
                    objectList.add(new SpinnerObject(-9999, " "));

                }
                objectList.add(new SpinnerObject(-9998, "Add New ..."));
            }

            ArrayAdapter<SpinnerObject> shipTo_adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_new, objectList);

            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            lparams.weight = 1;

            LinearLayout contLayout = RenderLinearLayout();
            spinnerDynamic = new Spinner(getActivity());
            spinnerDynamic.setAdapter(shipTo_adapter);

            spinnerDynamic.setPadding(0, 0, 0, 0);
            spinnerDynamic.setLayoutParams(lparams);

            LinearLayout holderlayout = RenderHolderLinearLayout();
            holderlayout.setOrientation(LinearLayout.HORIZONTAL);

            ImageView imgerror = new ImageView(getActivity());
            imgerror.setImageResource(R.drawable.ic_error);
            imgerror.setPadding(5, 0, 0, 10);
            imgerror.setVisibility(View.GONE);

            holderlayout.addView(spinnerDynamic);

            holderlayout.addView(imgerror);

            contLayout.addView(holderlayout);

            layout.addView(contLayout);


            // The spinner and its error icon are stored under columnName and columnName +
            // "_error"; the listener and ReBindSpinner look them up by these keys.
            getControls().put(columnName, spinnerDynamic);
            getControls().put(columnName + "_error", imgerror);


            try {
                // The preselected id comes from the browsed many-to-one record. If that throws,
                // the raw integer column value is used instead, and an id with no matching option
                // selects nothing.
                int rowid = 0;

                try {
                    OEDataRow m2odata = _ObjectData.getM2ORecord(columnName).browse();
                    if (m2odata != null) {
                        rowid = Integer.parseInt(m2odata.getString("id"));
                    }

                } catch (Exception ex) {
                    rowid = _ObjectData.getInt(columnName);
                }


                for (SpinnerObject ID : objectList) {
                    if ((int) ID.getId() == rowid) {
                        int index = objectList.indexOf(ID);
                        spinnerDynamic.setSelection(index);
                        break;
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Columns listed in _FixedField show their value but cannot be changed.
            spinnerDynamic.setEnabled(_FixedField.Contains(columnName) ? false : true);
            spinnerDynamic.setOnItemSelectedListener(new RetailerStage1.SpinnerchangedListener(columnName, column, spinnerDynamic));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Reloads a child column's spinner after its parent changes. It returns early when the child
     * has no parent column in the model. It filters on Rowname equal to the id selected in the
     * spinner registered under Rowname, adds the same placeholder and "Add New ..." entries, and
     * reselects the option whose id equals selectedObject's id.
     */
    private void ReBindSpinner(String Rowname, OEColumn curcolumn, SpinnerObject selectedObject) {
        try {
            if (curcolumn.getType() instanceof OEManyToOne) {
                OEColumn PcCol = db(getActivity()).getModelColumn(((OEManyToOne) curcolumn.getType()).getParentColumnName());
                if (PcCol == null)
                    return;

                Spinner spinner;
                String pdomain = null;
                String[] pdomainParams = null;
                if (PcCol != null) {
                    spinner = (Spinner) getControls().get(Rowname);
                    if (spinner != null) {
                        SpinnerObject selectedparent = (SpinnerObject) spinner.getSelectedItem();
                        if (selectedparent != null) {
                            pdomain = Rowname + " = ?";
                            pdomainParams = new String[]{"" + selectedparent.getId()};
                        }
                    }
                }

                OEManyToOne manyToOne = (OEManyToOne) curcolumn.getType();
                List<SpinnerObject> objectList = manyToOne.getDBHelper().SelectSpinnerData("id", "name", pdomain, pdomainParams, null);
                if (((OEManyToOne) curcolumn.getType()).getDBHelper().AllowAddNew()) {
                    if (objectList.size() == 0) {
                        objectList.add(new SpinnerObject(-9999, " "));
                    }
                    objectList.add(new SpinnerObject(-9998, "Add New ..."));
                }

                ArrayAdapter<SpinnerObject> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, objectList);

                // The child spinner must already be registered under its column name, because the
                // new adapter is set on that instance.
                Spinner spinnerRef = (Spinner) getControls().get(curcolumn.getName());
                ((Spinner) getControls().get(curcolumn.getName())).setAdapter(adapter);

                for (SpinnerObject ID : objectList) {
                    if (Objects.equals(ID.getId(), selectedObject.getId())) {
                        int index = objectList.indexOf(ID);
                        spinnerRef.setSelection(index);
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a spinner for a selection column whose options come from the column's default value
     * as a list of SpinnerObject. It is registered with its error icon the same way as the
     * many-to-one spinners.
     */
    protected void RenderSelection(LinearLayout layout, OEColumn column) {
        try {
            List<SpinnerObject> selectionArray = (List<SpinnerObject>) column.getFieldDefaultValue();
            ArrayAdapter<SpinnerObject> adapterSelection = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_new, selectionArray);

            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            lparams.weight = 1;
            lparams.setMargins(0, 0, 0, 0);
            LinearLayout contLayout = RenderLinearLayout();
            Spinner spinnerSelection = new Spinner(getActivity());
            spinnerSelection.setAdapter(adapterSelection);

            spinnerSelection.setPadding(0, 0, 0, 0);
            spinnerSelection.setLayoutParams(lparams);


            LinearLayout holderlayout = RenderHolderLinearLayout();
            holderlayout.setOrientation(LinearLayout.HORIZONTAL);

            ImageView imgerror = new ImageView(getActivity());
            imgerror.setImageResource(R.drawable.ic_error);
            imgerror.setPadding(5, 0, 0, 10);
            imgerror.setVisibility(View.GONE);

            holderlayout.addView(spinnerSelection);

            holderlayout.addView(imgerror);

            contLayout.addView(holderlayout);
            layout.addView(contLayout);

            getControls().put(column.getName(), spinnerSelection);
            getControls().put(column.getName() + "_error", imgerror);

            try {
                Object value = null;
                try {
                    // If reading the stored value throws, the value stays null and no option is
                    // preselected.
                    value = _ObjectData.get(column.getName());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                for (SpinnerObject ID : selectionArray) {
                    // Uses object equality, so the stored value must equal the option id as an
                    // object; a null stored value matches nothing.
                    if (ID.getId().equals(value)) {
                        int index = selectionArray.indexOf(ID);
                        spinnerSelection.setSelection(index);
                        break;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            spinnerSelection.setEnabled(!_FixedField.Contains(column.getName()));

            spinnerSelection.setOnItemSelectedListener(new RetailerStage1.SpinnerchangedListener(column.getName(), column, spinnerSelection));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Splits on single spaces and skips the empty pieces that repeated spaces produce. Each word
     * is uppercased on its first character and lowercased in the rest, and is followed by a space.
     * For example "jOHN  smith" gives "John Smith ", and null or empty input gives "".
     */
    private String convertPascal(String input) {
        StringBuilder output = new StringBuilder();
        if (input != null) {
            String[] arr = input.split(" ");
            for (String obj : arr) {
                if (obj != null && !obj.equalsIgnoreCase("")) {
                    String firstLetter = obj.substring(0, 1).toUpperCase();
                    String restLetters = obj.substring(1).toLowerCase();
                    output.append(firstLetter + restLetters + " ");
                }
            }
        }
        return output.toString();
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    /**
     * Reacts to a user's choice in a rendered spinner by hiding its error icon, opening a create
     * screen for "Add New ...", and reloading any dependent child spinner.
     */
    public class SpinnerchangedListener implements AdapterView.OnItemSelectedListener {
        OEColumn currentColumn;
        public String Rowname;
        public Spinner thisspinner;
        boolean firstTrigger = true;//the first selection event is ignored


        public SpinnerchangedListener(String Rowname, OEColumn curcolumn, Spinner sender) {
            this.Rowname = Rowname;
            this.currentColumn = curcolumn;
            this.thisspinner = sender;

        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View arg1, int position, long itemid) {
            // The initial callback reflects the selection the spinner was given while it was set
            // up, not a user choice, so it must not open screens or rebind children.
            if (firstTrigger == true) {
                firstTrigger = false;
                return;
            }

            ((ImageView) getControls().get(currentColumn.getName() + "_error")).setVisibility(View.GONE);

            // The error icon must have been registered under the column name plus "_error" before
            // this runs, which both render methods do.
            SpinnerObject selectedValue = (SpinnerObject) adapterView.getItemAtPosition(position);
            // Compares the exact class, so only columns typed exactly as OEManyToOne open the
            // create screen or cascade to children; selection columns stop here.
            if (currentColumn.getType().getClass().equals(OEManyToOne.class)) {
                // The -9998 sentinel is the "Add New ..." entry, which opens a generic detail
                // screen for a new record of the target model.
                if (selectedValue != null && (int) selectedValue.getId() == -9998) {

                    OEManyToOne o2m = (OEManyToOne) currentColumn.getType();
                    GenericDetailFragment genericDetailFragment = new GenericDetailFragment("New " + currentColumn.getTitle(), (OEDatabase) o2m.getDBHelper());
                    AppScope scopeT = new AppScope(getActivity());
                    scopeT.main().startDetailFragment(genericDetailFragment, 0);

                }
                //Rebind Dependent Spinners;
                String childColumnName = ((OEManyToOne) currentColumn.getType()).getChildColumnName();
                // A child is rebound only when the column names a non-empty child column; the
                // rebind runs for any selection, including the "Add New ..." entry.
                if (childColumnName != null && !childColumnName.equalsIgnoreCase("")) {
                    OEColumn ChildCol = null;
                    try {
                        ChildCol = db(getActivity()).getModelColumn(childColumnName);
                    } catch (Exception ec) {
                        ec.printStackTrace();
                    }
                    ReBindSpinner(Rowname, ChildCol, selectedValue);

                }
            }


        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            // Clearing the selection needs no action, so dependent spinners keep their current
            // options.
            return;

        }

    }
}
