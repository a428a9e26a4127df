/*
 * Holds the first step of a product-creation form. It inflates the layout and fills the unit
 * spinner from ProductUomDB. Every edit and unit selection is mirrored into static fields of
 * CreateProductMain, so the entered values are read from there rather than from this fragment.
 * Tapping the image area starts CameraHelper's image selection. Results come back through a
 * listener registered on the main activity via AppScope, which sends gallery and camera images to
 * cropping and shows the cropped bitmap in iv_product.
 */
package com.renroza.salesdiary.products;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.util.FileHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

public class CreateProductFrag1 extends Fragment {
    public EditText et_name;
    public EditText et_code;
    public EditText et_price, distPrice;
    public EditText et_description;
    public Spinner uomSpinner;
    public ImageView iv_product;
    /**
     * Passed to CameraHelper.beginCrop with every image sent for cropping.
     */
    public static final int SELECT_FILE = 2;
    /**
     * Holds the last cropped bitmap. It is set only in the crop-result branch and is used to fill
     * iv_product.
     */
    Bitmap btm_image;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.new_product_step1, container, false);

        RelativeLayout rl_productimage = (RelativeLayout) rootView.findViewById(R.id.newproduct_productimage_rl);
        iv_product = (ImageView) rootView.findViewById(R.id.newproduct_productimage_iv);
        et_name = (EditText) rootView.findViewById(R.id.new_product_name);
        et_code = (EditText) rootView.findViewById(R.id.new_product_code);
        et_price = (EditText) rootView.findViewById(R.id.new_product_price);
        distPrice = (EditText) rootView.findViewById(R.id.dist_product_price);
        et_description = (EditText) rootView.findViewById(R.id.new_product_description);
        uomSpinner = (Spinner) rootView.findViewById(R.id.newproduct_uom_spinner);


        // If loading units fails, the error is logged and the spinner is left without an adapter.
        // The listener below is still attached, so the form still opens.
        try {
            List<SpinnerObject> ls = getUomValues();
            ArrayAdapter<SpinnerObject> uomadapter = new ArrayAdapter<SpinnerObject>(getActivity(), R.layout.spinner_custom_layout, ls);
            uomSpinner.setAdapter(uomadapter);

        } catch (Exception ex) {
            BaseFragment.aLog.error(ex);
        }


        uomSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
                                       long id) {
                // The cast to Integer holds for items built by getUomValues, whose ids come from
                // getInt. A different SpinnerObject id type would throw here.
                CreateProductMain.uom_id = (Integer) ((SpinnerObject) uomSpinner.getSelectedItem()).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });


        et_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // afterTextChanged runs after every edit, so product_name always equals the
                // field's current text. Clearing the field leaves an empty string.
                CreateProductMain.product_name = et_name.getText().toString();
            }
        });

        et_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only the stored value is upper-cased, using the default locale. Typing ab12
                // leaves ab12 in the field but sets product_code to AB12.
                CreateProductMain.product_code = et_code.getText().toString().toUpperCase();
            }
        });

        et_price.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The price is stored as raw text, not parsed. Empty or non-numeric input reaches
                // product_price unchanged.
                CreateProductMain.product_price = et_price.getText().toString();
            }
        });
        distPrice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same handling as the price field: the raw text goes to dist_product_price.
                CreateProductMain.dist_product_price = distPrice.getText().toString();
            }
        });
        et_description.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit overwrites product_description with the full current text.
                CreateProductMain.product_description = et_description.getText().toString();
            }
        });


        rl_productimage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CameraHelper.selectImage(getActivity());
            }
        });

        // Activity results for image picking reach this fragment through this listener on the main
        // activity, not through onActivityResult below.
        AppScope scope = new AppScope(getActivity());
        scope.main().setResponseListener(new ResponseListener() {
            @Override
            public void ResultResponse(int requestCode, int resultCode, Intent data) {
                // Any non-OK result, such as a cancelled pick, shows the invalid-response toast,
                // and none of the branches below run.
                if (resultCode == Activity.RESULT_OK) {
                    // 9162: picked from gallery, 1: taken with camera, 69: crop done, 404: crop failed
                    if (requestCode == Crop.REQUEST_PICK) {
                        // The picked gallery image's Uri goes straight to cropping.
                        CameraHelper.beginCrop(getActivity(), data.getData(), SELECT_FILE);
                    } else if (requestCode == 1) {
                        // A camera capture is read back from temp.jpg among the app's local files.
                        // If that file is missing, a toast is shown and nothing is cropped.
                        File imagePath = FileHelper.getLocalFile(MainActivity.mContext, "temp.jpg");
                        if (imagePath.exists()) {
                            Uri imageUri = Uri.fromFile(imagePath);
                            CameraHelper.beginCrop(getActivity(), imageUri, SELECT_FILE);
                        } else {
                            Toast.makeText(getActivity(), "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                        }
                    } else if (requestCode == UCrop.REQUEST_CROP) {
                        // The new cropped bitmap replaces any earlier one and is shown
                        // immediately.
                        Bitmap btm = CameraHelper.handleCrop(data, 360);
                        btm_image = btm;
                        iv_product.setImageBitmap(btm_image);
                    } else if (requestCode == 404) {
                        Toast.makeText(getActivity(), "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "Invalid Response recieved . . . ", Toast.LENGTH_SHORT).show();
                }
            }
        });
        return rootView;
    }

    /**
     * Reads every row of ProductUomDB and wraps each id and name into a SpinnerObject, keeping the
     * order select returns. An empty table gives an empty list and an empty spinner. Database
     * exceptions propagate to onCreateView, which logs them.
     */
    public List<SpinnerObject> getUomValues() throws Exception {
        ProductUomDB uomDB = new ProductUomDB(MainActivity.mContext);
        List<OEDataRow> uomvals = uomDB.select();
        List<SpinnerObject> ls = new ArrayList<>();
        for (OEDataRow uom : uomvals) {
            SpinnerObject uomobj = new SpinnerObject(uom.getInt("id"), uom.getString("name"));
            ls.add(uomobj);
        }
        return ls;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only delegates to the base class; image results are handled by the listener registered
        // in onCreateView.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public static boolean validateData() {
        return false;
    }

    public boolean setImage(Bitmap bitmap) {
        return false;
    }
}
