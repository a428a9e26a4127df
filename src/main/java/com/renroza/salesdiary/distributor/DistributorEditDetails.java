/*
 * A Fragment that shows and edits a distributor's basic details (name, code, turnover, storage
 * area, shop space, salesmen count, tax ID) and picture. It inflates the form and binds the
 * widgets, then hides the tax ID row when the "feature_hide_tax" module is installed. In edit mode
 * it loads the row for the static DistributorEditMain.dist_id through DistributorDB and copies
 * each present field into its widget, so DistributorEditMain.edit and dist_id must be set before
 * this view is created. Tapping the picture starts CameraHelper.selectImage, and the result
 * listener registered on AppScope carries the pick or capture through a crop into btm_image.
 */
package com.renroza.salesdiary.distributor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.util.FileHelper;

import in.renroza.base.orm.OEDataRow;

import java.io.File;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

public class DistributorEditDetails extends Fragment {

    /**
     * Root view inflated in onCreateView; every widget below is looked up inside it.
     */
    View mView = null;
    ImageView distImage;
    EditText name, code, turnover, storagearea, shopspace, numsalesmen, gstid;
    /**
     * Rows that wrap each input; in the shown code only gstid_layout has its visibility changed.
     */
    LinearLayout name_layout, code_layout, turnover_layout, storagearea_layout, shopspace_layout, numsalesmen_layout, gstid_layout;
    Button next, back;


    /**
     * Row loaded in edit mode; stays null when select throws, and then every field is left empty.
     */
    OEDataRow distrow;
    int dist_id;
    /**
     * Cropped picture from the camera or gallery flow; null until a crop result arrives, and
     * unchanged when a row's Base64 image is shown instead.
     */
    Bitmap btm_image;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.distributor_edit_details, container, false);

        distImage = mView.findViewById(R.id.distributor_edit1_image);
        name = mView.findViewById(R.id.distributor_edit1_name);
        code = (EditText) mView.findViewById(R.id.distributor_edit1_code);
        turnover = (EditText) mView.findViewById(R.id.distributor_edit1_turnover);
        storagearea = (EditText) mView.findViewById(R.id.distributor_edit1_storagearea);
        shopspace = (EditText) mView.findViewById(R.id.distributor_edit1_shopspace);
        numsalesmen = (EditText) mView.findViewById(R.id.distributor_edit1_numsalesmen);
        gstid = (EditText) mView.findViewById(R.id.distributor_edit1_gstid);
        name_layout = (LinearLayout) mView.findViewById(R.id.distributor_edit1_name_layout);
        code_layout = (LinearLayout) mView.findViewById(R.id.distributor_edit1_code_layout);
        turnover_layout = (LinearLayout) mView.findViewById(R.id.distributor_edit1_turnover_layout);
        storagearea_layout = (LinearLayout) mView.findViewById(R.id.distributor_edit1_storagearea_layout);
        shopspace_layout = (LinearLayout) mView.findViewById(R.id.distributor_edit1_shopspace_layout);
        numsalesmen_layout = (LinearLayout) mView.findViewById(R.id.distributor_edit1_numsalesmen_layout);
        gstid_layout = (LinearLayout) mView.findViewById(R.id.distributor_edit1_gstid_layout);

        next = (Button) mView.findViewById(R.id.distributor_edit1_next);
        back = (Button) mView.findViewById(R.id.distributor_edit1_back);

        // Hidden with GONE rather than INVISIBLE, so the tax row takes no space when the module is
        // installed.
        if (ModulesConfig.IsInstalled("feature_hide_tax", getActivity())) {
            gstid_layout.setVisibility(View.GONE);
        } else {
            gstid_layout.setVisibility(View.VISIBLE);
        }

        // Only edit mode pre-fills the form; in create mode all fields start blank.
        if (DistributorEditMain.edit) {

            dist_id = DistributorEditMain.dist_id;
            try {
                distrow = new DistributorDB(getContext()).select(dist_id);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), "Failed to get Distributor", Toast.LENGTH_SHORT).show();
            }
            if (distrow != null) {
            // The literal text "null" (in any letter case) is treated as absent, so the field
            // stays empty instead of showing that word.
            if (distrow.hasField("name") && !distrow.getString("name").equalsIgnoreCase("null"))
                name.setText(distrow.getString("name"));
            if (distrow.hasField("code") && !distrow.getString("code").equalsIgnoreCase("null"))
                code.setText(distrow.getString("code").toUpperCase().trim());
            // Numbers are shown through Float or Integer toString, so a turnover of 1500 appears
            // as "1500.0" while integer fields such as shop space appear without a decimal part.
            if (distrow.hasField("turnover") && distrow.getFloat("turnover") != null)
                turnover.setText(distrow.getFloat("turnover").toString());
            if (distrow.hasField("shop_space") && distrow.getInt("shop_space") != null)
                shopspace.setText(distrow.getInt("shop_space").toString());
            if (distrow.hasField("storage_area") && distrow.getInt("storage_area") != null)
                storagearea.setText(distrow.getInt("storage_area").toString());
            if (distrow.hasField("no_of_salesman") && distrow.getInt("no_of_salesman") != null)
                numsalesmen.setText(distrow.getInt("no_of_salesman").toString());
            // The image is stored as Base64 text; it is decoded to bytes and then to a Bitmap for
            // display.
            if (distrow.hasField("image")) {
                byte[] decodedString = Base64.decode(distrow.getString("image"), Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                distImage.setImageBitmap(decodedByte);
            }
            if (distrow.hasField("gst_id")) {
                gstid.setText(distrow.getString("gst_id"));
            }
            }


        }

        // Returning false lets the keyboard still run its default handling after the custom
        // action.
        gstid.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Pressing Done on the last field clicks the static next button of
                    // DistributorEditMain, so finishing the keyboard acts like tapping Next.
                    DistributorEditMain.nextbtn.performClick();
                }
                return false;
            }
        });

        distImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection runs on the host activity, so its result reaches the AppScope listener
                // below rather than this fragment.
                CameraHelper.selectImage(getActivity());
            }
        });

        AppScope appScope = new AppScope(getActivity());
        // Every branch here acts only on RESULT_OK; a cancelled pick, capture or crop is ignored
        // without a message.
        appScope.main().setResponseListener(new ResponseListener() {
            @Override
            public void ResultResponse(int request, int response, Intent data) {
                // Request codes: 9162 gallery pick, 1 camera capture, 69 crop result, 404 crop error
                if (response == Activity.RESULT_OK) {
                    if (request == Crop.REQUEST_PICK) {
                        // A gallery pick goes straight to cropping with the returned Uri.
                        CameraHelper.beginCrop(getActivity(), data.getData(), 1);
                    } else if (request == 1) {
                        // A camera capture is read back from "temp.jpg" in local storage; if the
                        // file is missing no crop is started and only a toast is shown.
                        File file = FileHelper.getLocalFile(getActivity(), "temp.jpg");
                        if (file.exists()) {
                            CameraHelper.beginCrop(getActivity(), Uri.fromFile(file), 1);
                        } else {
                            Toast.makeText(getActivity(), "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                        }
                    } else if (request == UCrop.REQUEST_CROP) {
                        // The cropped output is turned into a Bitmap by CameraHelper.handleCrop,
                        // with 360 passed as its second argument.
                        Bitmap bitmap = CameraHelper.handleCrop(data, 360);
                        btm_image = bitmap;
                        distImage.setImageBitmap(btm_image);
                    } else if (request == 404) {
                        Toast.makeText(getActivity(), "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });


        return mView;
    }
}
