/*
 * Runs the first step of creating a customer. It collects a name, an optional phone and GST
 * number, an optional cropped photo, a salesman, a distributor and a customer type, then passes
 * them to CustomerLocationPicker. onCreate keeps the fragment's arguments Bundle. onCreateView
 * wires the views, fills the three spinners from SalesTeamDB, DistributorDB and CustomerTypeDB,
 * and registers an activity-result listener that carries image pick, capture and crop results into
 * btm_image and the photo view. The same Bundle object is written by Next, handed to the next
 * fragment, and passed back to CustomerSelect when the name is tapped, so keys written here
 * persist across those hops.
 */
package com.renroza.salesdiary.customer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.utils.DrawerItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;
import android.app.Activity;

public class CustomerStage1 extends BaseFragment {

    Context mContext;
    View mView;
    LinearLayout btn_next;
    LinearLayout btn_cancel;
    ImageView img_photo;
    TextView txt_name;
    EditText txt_phone;
    EditText txt_gst;
    ModifiedSearchableSpinner spn_salesman;
    ModifiedSearchableSpinner spn_distributor;
    ModifiedSearchableSpinner spn_type;
    /**
     * Raw database rows; each is turned into a SpinnerObject of its id and display text in the
     * matching list below.
     */
    List<OEDataRow>membersrows;
    List<OEDataRow>distributorrows;
    List<OEDataRow>typerows;
    List<SpinnerObject> members_spinnerrows;
    List<SpinnerObject>distributor_spinnerrows;
    List<SpinnerObject>type_spinnerrows;
    /**
     * Arguments Bundle from onCreate. It is read for a prefilled name and is the object that Next
     * fills and forwards.
     */
    Bundle bundle;
    int selected_user_id = 0;
    /**
     * Latest cropped photo. It stays null until a crop result arrives, and only a non-null value
     * is written to the Bundle as "image".
     */
    Bitmap btm_image;
    OEDataRow assigneerow;
    int user_id = 0;


    @Override
    protected String setFragmentTitle() {
        return "Create Customer";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // Assigns the scope that the result listener, name click and back dialog use to reach the
        // main activity.
        scope = new AppScope(mContext);
        bundle  = this.getArguments();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.customer_stage1, container, false);
        btn_next = mView.findViewById(R.id.customer_stage1_next);
        btn_cancel = mView.findViewById(R.id.customer_stage1_back);
        img_photo = mView.findViewById(R.id.customer_stage1_photo);
        txt_name = mView.findViewById(R.id.customer_stage1_name);
        txt_phone = mView.findViewById(R.id.customer_stage1_phone);
        txt_gst = mView.findViewById(R.id.customer_stage1_gst);
        spn_salesman= (ModifiedSearchableSpinner) mView.findViewById(R.id.customer_stage1_salesman);
        spn_distributor= (ModifiedSearchableSpinner) mView.findViewById(R.id.customer_stage1_distributor);
        spn_type= (ModifiedSearchableSpinner) mView.findViewById(R.id.customer_stage1_type);

        // Prefills the name only when arguments exist and carry the key; otherwise the field
        // starts empty.
        if(bundle!=null&&bundle.containsKey("name")){
            txt_name.setText(bundle.getString("name"));
        }


        img_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chosen or captured image comes back as an activity result, handled by the
                // listener registered below.
                CameraHelper.selectImage(getActivity());
            }
        });


        // The main activity forwards activity results here, and the request code picks the step. A
        // gallery pick (Crop.REQUEST_PICK) or a camera capture (code 1) starts a crop, a UCrop
        // result delivers the bitmap, and 404 reports a crop failure. Any result code other than
        // RESULT_OK is ignored.
        scope.main().setResponseListener(new ResponseListener() {
            @Override
            public void ResultResponse(int requestCode, int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {

                    if (requestCode == Crop.REQUEST_PICK) {

                        CameraHelper.beginCrop(getActivity(), data.getData(), 1);

                    } else if (requestCode == 1) {

                        // The camera path expects the capture at temp.jpg in the external storage
                        // root; if that file is absent, a toast is shown instead of cropping.
                        final File file = new File(Environment.getExternalStorageDirectory(), "temp.jpg");

                        if (file.exists()) {

                            CameraHelper.beginCrop(getActivity(), Uri.fromFile(file), 1);
                        } else {
                            Toast.makeText(getActivity(), "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                        }

                    } else if (requestCode == UCrop.REQUEST_CROP){

                        // Each crop result replaces the earlier bitmap, so only the last crop is
                        // sent on Next.
                        Bitmap bt = CameraHelper.handleCrop(data, 360);
                        btm_image = bt;
                        img_photo.setImageBitmap(btm_image);

                    } else if (requestCode == 404){
                        Toast.makeText(getActivity(), "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });


        try {
            membersrows = new SalesTeamDB(mContext).getMyTeamMembers();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Salesman entries show user_name, while distributor and type entries show name; the id in
        // each SpinnerObject is what Next writes to the Bundle.
        members_spinnerrows = new ArrayList<>();
        for (OEDataRow r:membersrows) {
            members_spinnerrows.add(new SpinnerObject(r.getInt("id"),r.getString("user_name")));
        }
        RenderSpinner(spn_salesman, members_spinnerrows);


        try {
            distributorrows = new DistributorDB(mContext).select();
        } catch (Exception e) {
            e.printStackTrace();
        }
        distributor_spinnerrows = new ArrayList<>();
        for (OEDataRow r:distributorrows) {
            distributor_spinnerrows.add(new SpinnerObject(r.getInt("id"),r.getString("name")));
        }
        RenderSpinner(spn_distributor, distributor_spinnerrows);

        try {
            typerows = new CustomerTypeDB(mContext).select();
        } catch (Exception e) {
            e.printStackTrace();
        }
        type_spinnerrows = new ArrayList<>();
        for (OEDataRow r:typerows) {
            type_spinnerrows.add(new SpinnerObject(r.getInt("id"),r.getString("name")));
        }
        RenderSpinner(spn_type, type_spinnerrows);


        // Cancel does not leave directly; it asks for confirmation first through
        // showBackPressedAlert.
        btn_cancel.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                showBackPressedAlert();
            }
        });


        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SpinnerObject salesman = (SpinnerObject) spn_salesman.getSelectedItem();
                SpinnerObject distributor = (SpinnerObject) spn_distributor.getSelectedItem();
                SpinnerObject type = (SpinnerObject) spn_type.getSelectedItem();

                // Checks run in order (name, then salesman, then distributor), and only the first
                // failure is shown. The customer type is not required.
                if ((txt_name.getText().length()==0)){

                    SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("Oops...").setContentText("Please enter the name to proceed.");
                    pDialog.show();
                } else if (salesman==null){


                    SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("Oops...").setContentText("Please select salesman to proceed.");
                    pDialog.show();
                } else if (distributor==null){


                    SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("Oops...").setContentText("Please select distributor to proceed.");
                    pDialog.show();
                } else {

                    // The fragment's own arguments bundle is filled and forwarded to
                    // CustomerLocationPicker. Phone and GST are removed when empty. Image is written
                    // only when present, so any value already in the bundle under that key stays.
                    bundle.putString("name", txt_name.getText().toString());
                    // An empty phone or GST field removes its key, so a value left by an earlier
                    // pass with the same Bundle is not sent again.
                    if (txt_phone.getText().length()>0){
                        bundle.putString("phone", txt_phone.getText().toString());
                    } else {
                        bundle.remove("phone");
                    }
                    if (txt_gst.getText().length()>0){
                        bundle.putString("gst_id", txt_gst.getText().toString());
                    } else {
                        bundle.remove("gst_id");
                    }
                    if (btm_image!=null){
                        String image = getEncoded64ImageStringFromBitmap(btm_image);
                        bundle.putString("image", image);
                    }
                    // Spinner ids are narrowed to int for user_id and supplier_id.
                    bundle.putInt("user_id", (int) salesman.getId());
                    bundle.putInt("supplier_id", (int) distributor.getId());
                    // With no type selected, customer_type is left as it was in the Bundle rather
                    // than removed.
                    if (type != null)
                        bundle.putInt("customer_type", (int) type.getId());

                    AppScope appScope = new AppScope(mContext);
                    // The next fragment receives this same Bundle instance, not a copy made here.
                    appScope.main().startChildFragment(new CustomerLocationPicker(), bundle, true);

                }
            }
        });


        txt_gst.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                String text = s.toString();
                // setText re-enters afterTextChanged, but the second pass finds the text already
                // uppercase, so the loop stops. For example, typing "27abc" becomes "27ABC" after
                // one rewrite.
                if(!text.equals(text.toUpperCase()))
                {
                    String str = text.toUpperCase();
                    txt_gst.setText(str);
                }
                // setText resets the cursor, so it is moved back to the end on every change to
                // keep typing in order.
                txt_gst.setSelection(txt_gst.getText().length());
            }
        });


        txt_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the name pops the current back-stack entry and opens CustomerSelect with
                // the current Bundle, including any keys a previous Next wrote.
                scope.main().getSupportFragmentManager().popBackStack();
                AppScope appScope = new AppScope(mContext);
                appScope.main().startChildFragment(new CustomerSelect(), bundle, false);
            }
        });



        return mView;
    }

    /**
     * Binds the list to the spinner with the spinner_item_new layout, stretches the spinner to
     * fill its parent with weight 1, and sets the inherited holder layout to horizontal. It
     * returns the same list it was given; the callers here ignore it.
     */
    private List<SpinnerObject> RenderSpinner(Spinner rSpinner, List<SpinnerObject> list) {

        ArrayAdapter<SpinnerObject> spinnerrowsAdapter =
                new ArrayAdapter<>(mContext,
                        R.layout.spinner_item_new,
                        list);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        params.weight = 1.0f;

        rSpinner.setAdapter(spinnerrowsAdapter);
        rSpinner.setPadding(0, 0, 0, 0);
        rSpinner.setLayoutParams(params);
        RenderHolderLinearLayout().setOrientation(LinearLayout.HORIZONTAL);

        return list;

    }

    /**
     * Returns no drawer menu entries for this screen.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    /**
     * Returns no database helper for this screen; the spinner queries create their own DB objects
     * instead.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    public String getEncoded64ImageStringFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG at quality 70 keeps the string placed in the Bundle smaller than lossless output
        // would.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
        byte[] byteFormat = stream.toByteArray();
        // get the base 64 string
        return Base64.encodeToString(byteFormat, Base64.NO_WRAP);
    }


    public void showBackPressedAlert(){
        // Yes clears the activity's back-press handler by passing null to setOnBackPressed and
        // then triggers back, so the press is not routed to a handler set earlier. No only closes
        // the dialog and keeps the entered data.
        ShowCustomAlertDialog(getActivity(), "Leave without saving ?", "Unsaved data will be lost if u go back without saving. Are you sure you want to go back?", false, "Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface pDialog, int which) {
                scope.main().setOnBackPressed(null);
                scope.main().onBackPressed();
            }
        }, "No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface pDialog, int which) {
                pDialog.dismiss();
            }
        });
    }

}
