package com.renroza.salesdiary.lead;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.RetailerAudit.RetailAuditAddImageFragment;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.LocationPicker;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.shelfanalysis.ShelfAnalysisDB;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.FileHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.utils.OEDate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import org.json.JSONObject;

public class LeadCreateStage1 extends BaseFragment implements LocationPicker.LocationPickerListener {

    private static Bitmap lead_file_path, proof_file_path, proof_file_path2, proof_file_path3, gst_file_path, pan_file_path;
    static boolean mobileOTPVerified = true;
    static String otpVerify = "";
    ImageView leadImage, proofImage, proof2Image, proof3Image, gstImage, panImage;
    EditText name;

    double latVal = 0.0, longVal = 0.0;

    String otpForVerification = "";

    private boolean mapsSupported = true;
    private Marker marker = null;
    TextView title, otpTextView;

    private String lead_image_path = "";

    private void uploadDocument(final String type) {
        FileHelper.imageCaptureIntent(mContext);
        new AppScope(mContext).main().setResponseListener(new ResponseListener() {
            @Override
            public void ResultResponse(int requestCode, int resultCode, Intent data) throws IOException {
                if (resultCode == Activity.RESULT_OK) {
                    Bitmap bitmap = null;
                    if (requestCode == 9162) {
                        CameraHelper.beginCrop(mContext, data.getData(), 2);
                    } else if (requestCode == 1) {
                        File croppedPhotoFile = FileHelper.getLocalFile(mContext, "temp.jpg");
                        if (croppedPhotoFile.exists()) {
                            CameraHelper.beginCrop(mContext, Uri.fromFile(croppedPhotoFile), 1);
                        } else {
                            Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                        }
                    } else if (requestCode == 69) {
                        bitmap = CameraHelper.handleCrop(data, 360);
                        if (bitmap != null) {
                            String file_name = "pc" + "_" + new Date().getTime() + ".jpg";
                            FileHelper.StoreImage(mContext, bitmap, file_name);
                            if (type.equalsIgnoreCase("entity_image")) {
                                lead_image_path = file_name;
                                lead_file_path = bitmap;

                                leadImage.setImageBitmap(lead_file_path);
                                leadImage.setVisibility(View.VISIBLE);
                            } else if (type.equalsIgnoreCase("proof_image")) {
                                proof_file_path = bitmap;

                                proofImage.setImageBitmap(proof_file_path);
                                proofImage.setVisibility(View.VISIBLE);
                            } else if (type.equalsIgnoreCase("proof2_image")) {
                                proof_file_path2 = bitmap;

                                proof2Image.setImageBitmap(proof_file_path2);
                                proof2Image.setVisibility(View.VISIBLE);
                            } else if (type.equalsIgnoreCase("proof3_image")) {
                                proof_file_path3 = bitmap;

                                proof3Image.setImageBitmap(proof_file_path3);
                                proof3Image.setVisibility(View.VISIBLE);
                            } else if (type.equalsIgnoreCase("gst")) {
                                gst_file_path = bitmap;

                                gstImage.setImageBitmap(gst_file_path);
                                gstImage.setVisibility(View.VISIBLE);
                            } else if (type.equalsIgnoreCase("pan")) {
                                pan_file_path = bitmap;

                                panImage.setImageBitmap(pan_file_path);
                                panImage.setVisibility(View.VISIBLE);
                            }
                        } else {
                            Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                        }
                    } else if (requestCode == 404) {
                        Toast.makeText(mContext, "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mContext, "Invalid Response recieved . . . ", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void onMapViewLoaded(GoogleMap googleMap) {
        if (googleMap != null && mapsSupported) {
            final double finalLatitude = latVal;
            final double finalLongitude = longVal;

            if (finalLatitude != 0.0 && finalLongitude != 0.0) {
                try {
                    if (marker == null) {
                        marker = googleMap.addMarker(new MarkerOptions()
                                .position(new LatLng(finalLatitude, finalLongitude))
                                .title(name.getText().toString())
                                .snippet("Click on the map to edit Location."));
                        marker.showInfoWindow();
                    } else {
                        marker.setPosition(new LatLng(finalLatitude, finalLongitude));
                        marker.setTitle(name.getText().toString());
                    }
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(finalLatitude, finalLongitude), 17f));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    showLocationPickerDialog(finalLatitude, finalLongitude);
                }
            });

        }
    }

    @Override
    public void onLocationSelected(LatLng latLng) {
        new FetchLocation(getActivity(), latLng.latitude, latLng.longitude, (ImageView)
                getControls().get(db(getActivity()).getLatitudeKey() + "_image"), true).execute();
    }

    public void showLocationPickerDialog(double latitude, double longitude) {
        LocationPicker picker = new LocationPicker(latitude, longitude, false);
        picker.setTargetFragment(this, 498);
        picker.show(getActivity().getSupportFragmentManager(), "LocationPicker");
    }

    private void startOTPVerification(final Context context, final String mobileNumber) {
        if (mobileNumber != null && !mobileNumber.equalsIgnoreCase("")) {
            otpAsyncCall(context, mobileNumber);
        } else {
            Toast.makeText(context, "Kindly Update the Retailer with Valid Mobile Number", Toast.LENGTH_SHORT).show();
        }
    }

    public void otpAsyncCall(Context mContext, final String mobileNumber) {
        final Context ctx = mContext;
        PerformAsyncTask(mContext, "Generating OTP . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                try {
                    RetailerDB retailerDB = new RetailerDB(ctx);
                    OdooSyncResponse response = new OdooSyncResponse();
                    JSONObject params = new JSONObject();
                    params.put("mobile", mobileNumber);
                    params.put("type", "Lead Verify OTP");
                    response = retailerDB.callMethod("generateCustomOTP", params, response);
                    otpForVerification = response.get().result.getString("otp");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                showVerificationPopup(ctx, mobileNumber);
                return null;
            }
        });
    }


    private void showVerificationPopup(final Context ctx, final String mObile) {
        LayoutInflater layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.otp_verfication_popup, null);
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        final EditText first = (EditText) popupView.findViewById(R.id.verification_first);
        final EditText second = (EditText) popupView.findViewById(R.id.verification_second);
        final EditText third = (EditText) popupView.findViewById(R.id.verification_third);
        final EditText fourth = (EditText) popupView.findViewById(R.id.verification_fourth);
        final EditText fifth = (EditText) popupView.findViewById(R.id.verification_fifth);
        final EditText sixth = (EditText) popupView.findViewById(R.id.verification_sixth);

        final TextView mobileTxv = (TextView) popupView.findViewById(R.id.mobile_txv);

        final Button submitButton = (Button) popupView.findViewById(R.id.btn_verification);
        Button resendSMS = (Button) popupView.findViewById(R.id.btn_resend_sms);
        TextView cancelNumPopup = (TextView) popupView.findViewById(R.id.cancelNumButton);


        resendSMS.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                PerformAsyncTask(ctx, "Generating OTP . . .", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        try {
                            RetailerDB retailerDB = new RetailerDB(mContext);
                            OdooSyncResponse response = new OdooSyncResponse();
                            JSONObject params = new JSONObject();
                            params.put("mobile", mObile);
                            params.put("type", "Lead Verify OTP");
                            response = retailerDB.callMethod("generateCustomOTP", params, response);
                            otpForVerification = response.get().result.getString("otp");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        Toast.makeText(ctx, "OTP Sent", Toast.LENGTH_SHORT).show();
                        return null;
                    }
                });
            }
        });
        if (!mObile.equalsIgnoreCase("")) {
            mobileTxv.setText(mObile);
        } else {
            mobileTxv.setText("Mobile number not found.");
        }

        first.requestFocus();

        first.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (first.getText().length() > 0) {
                    second.requestFocus();
                }
            }
        });
        second.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (second.getText().length() > 0) {
                    third.requestFocus();
                }
            }
        });
        third.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (third.getText().length() > 0) {
                    fourth.requestFocus();
                }
            }
        });
        fourth.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (fourth.getText().length() > 0) {
                    fifth.requestFocus();
                }
            }
        });
        fifth.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (fifth.getText().length() > 0) {
                    sixth.requestFocus();
                }
            }
        });


        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String otp1 = first.getText().toString() + second.getText().toString() + third.getText().toString()
                        + fourth.getText().toString() + fifth.getText().toString() + sixth.getText().toString();
                try {
                    if (otpForVerification.equalsIgnoreCase(otp1)) {
                        try {
                            otpTextView.setText("OTP Verified");
                            otpTextView.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                            mobileOTPVerified = true;

                            otpVerify = "update";
                            new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                            popupWindow.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        mobileOTPVerified = false;
                        otpTextView.setText("OTP Unverified");
                        otpVerify = "update";
                        otpTextView.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                        Toast.makeText(ctx, "Wrong OTP, Kindly check again", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        submitButton.setOnClickListener(onClickListener);

        cancelNumPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });


        popupWindow.setFocusable(true);
        first.setFocusable(true);
        first.requestFocus();
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);

            }
        });

        new AppScope(ctx).main().mainframe.getForeground().setAlpha(220);
        new AppScope(ctx).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(new AppScope(ctx).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    public static String getEncoded64ImageStringFromBitmap(Bitmap bitmap) {
        String encodedImage = "";
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
        byte[] byteFormat = stream.toByteArray();
        encodedImage = Base64.encodeToString(byteFormat, Base64.NO_WRAP);
        return encodedImage;
    }

    private static void uploadLeadsGallery(Context mContext, Bundle data, String base64,
                                           String image_type, long lead_id, String rel_field) throws Exception {
        OEValues values = new OEValues();
        values.put("lead_id", lead_id);
        values.put("datas", base64);
        values.put("name", image_type + "-" + data.getString("name"));
        values.put("create_date", OEDate.getDate());
        values.put("visibility", "");
        values.put("after_datas", "");
        values.put("after_visibility", "");
        values.put("categ_id", 0);
        values.put("image_type", image_type);
        values.put("rel_field", rel_field);
        values.put("comment", data.getString(rel_field));

        List<OEDataRow> rows = new ShelfAnalysisDB(mContext).selectRaw("rel_field"
                + " = '" + rel_field + "' and lead_id = " + lead_id);
        if (rows.size() > 0) {
            new ShelfAnalysisDB(mContext).update(values, rows.get(0).getInt("id"));
        } else {
            new ShelfAnalysisDB(mContext).create(values);
        }
    }

    private void renderImage(ImageView imageView, OEDataRow revisitRow) {
        if (revisitRow != null) {
            imageView.setVisibility(View.VISIBLE);
            if (revisitRow.hasField("datas") && revisitRow.getString("datas") != null
                    && !"".equals(revisitRow.getString("datas"))) {
                String datas = revisitRow.getString("datas");
                imageView.setImageBitmap(Base64Helper.getBitmapImage(mContext, datas));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(0, 0, 0, 0);
            } else if (revisitRow.hasField("id") && revisitRow.getInt("id") > 0) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1,
                        -2);
                params.setMargins(6, 0, 6, 6);
                params.gravity = 17;
                new RetailAuditAddImageFragment.LazyLoad(getActivity(), imageView, params,
                        revisitRow, "datas").execute();
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(0, 0, 0, 0);
            } else {
                imageView.setBackgroundResource(R.drawable.ic_shelf);
                imageView.setPadding(150, 150, 150, 150);
            }
        } else {
            imageView.setVisibility(View.GONE);
        }
    }
}
