/*
 * Shows the details of one record held in the inherited _ObjectData and offers Edit and Verify
 * actions on it. onCreate copies beat-plan ids from the fragment arguments into default shared
 * preferences. onCreateView fills the text and image views and fetches a missing photo in the
 * background. It then builds three tabs and requests the map, and onMapViewLoaded places the
 * marker once the map is ready. Verifying runs through checkUserForVerification, then
 * showVerificationAlert (feature and distance checks plus a confirmation), then verifyRetailer.
 * verifyRetailer updates the local row, syncs it and leaves the screen.
 */
package com.renroza.salesdiary.retailer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseDetailFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.util.Base64Helper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.sync.ODomain;
import in.renroza.base.user.OEUser;

import java.util.concurrent.Callable;

public class RetailerView extends BaseDetailFragment {

    /**
     * View references bound in onCreateView; they stay null until that method has run.
     */
    TextView txt_retailer_name, txt_retailer_adress,txt_retailer_area, txt_retailer_type, txt_target,
            txt_contact_name, txt_contact_mobile, txt_contact_email, txt_contact_phone, txt_gst, txt_upi, txt_beat_count;
    ImageView img_retailer_photo, img_retailer_class;
    /**
     * Set only inside the onMapReady callback, so it is null until the map has finished loading.
     */
    private GoogleMap map;
    /**
     * The fragment arguments; the Edit action passes this same bundle on to RetailerStage1, adding
     * a landmark flag first when needed.
     */
    private Bundle bundle;
    LinearLayout tax_lyt,upi_lyt;
    TextView lbl_retailer_type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bundle = this.getArguments();
        if (bundle != null) {
            // Preferences are written only when a non-zero beat_plan_id is present. For example,
            // arguments {beat_plan_id=7, area_id=12} store 7, 12 and zone_id 0, because
            // Bundle.getInt returns 0 for a missing key.
            if (bundle.containsKey("beat_plan_id") && bundle.getInt("beat_plan_id") != 0) {

                SharedPreferences todayInfos = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editDailyInfo = todayInfos.edit();

                editDailyInfo.putInt("beat_plan_id", bundle.getInt("beat_plan_id"));
                editDailyInfo.putInt("zone_id", bundle.getInt("zone_id"));
                editDailyInfo.putInt("area_id", bundle.getInt("area_id"));
                editDailyInfo.apply();
                editDailyInfo.commit();
            }
        }
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new RetailerDB(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is inflated once and reused when the view is recreated, which is why the tab
        // setup further down checks the existing tab count.
        if (mView == null) {
            mView = inflater.inflate(R.layout.retailer_view, container, false);
        }

        // Passes nulls to the main activity's back-press hook before the screen is filled. The Yes
        // handler in showBackPressedAlert does the same right before it calls onBackPressed.
        scope.main().setOnBackPressed(null, null);

        try {

            txt_gst = (TextView) mView.findViewById(R.id.retailer_gst);
            txt_upi= (TextView) mView.findViewById(R.id.retailer_upi);
            txt_beat_count= (TextView) mView.findViewById(R.id.beat_count);
            txt_retailer_name = (TextView) mView.findViewById(R.id.retailer_name);
            txt_retailer_adress = (TextView) mView.findViewById(R.id.retailer_address);
            txt_retailer_type = (TextView) mView.findViewById(R.id.retailer_type);
            lbl_retailer_type = (TextView) mView.findViewById(R.id.lbl_retailer_type);
            LinearLayout lltarget = (LinearLayout) mView.findViewById(R.id.ll_target);
            txt_target = (TextView) mView.findViewById(R.id.target);
            txt_retailer_area = (TextView) mView.findViewById(R.id.retailer_area);
            txt_contact_name = (TextView) mView.findViewById(R.id.txt_contact_name);
            txt_contact_mobile = (TextView) mView.findViewById(R.id.txt_contact_mobile);
            txt_contact_email = (TextView) mView.findViewById(R.id.txt_contact_email);
            txt_contact_phone = (TextView) mView.findViewById(R.id.txt_contact_phone);
            img_retailer_photo = (ImageView) mView.findViewById(R.id.retailer_view_photo);
            img_retailer_class = (ImageView) mView.findViewById(R.id.retailer_class_image);
            tax_lyt=(LinearLayout) mView.findViewById(R.id.tax_lyt);
            upi_lyt=(LinearLayout) mView.findViewById(R.id.upi_lyt);

            // Any exception from the doctor, tax, menu or icon steps below is only logged, so the
            // rest of the view is still filled.
            try {
                // hide retailer-only fields for doctors
                if (MainActivity.isPharma) {
                    // The doctor layout is applied only when is_doctor is present, non-null and
                    // true. It hides the target, area and class icon, shows a generic photo and
                    // relabels the type as "Speciality".
                    if (_ObjectData.hasField("is_doctor") && _ObjectData.get("is_doctor") != null && _ObjectData.getBoolean("is_doctor")) {
                        lltarget.setVisibility(View.GONE);
                        txt_retailer_area.setVisibility(View.GONE);
                        img_retailer_class.setVisibility(View.GONE);
                        img_retailer_photo.setImageResource(R.drawable.doctors);
                        img_retailer_photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        lbl_retailer_type.setText("Speciality");
                    }
                }

                // A missing field shows "Not Set", while a present field shows whatever getString
                // returns.
                if (_ObjectData.hasField("gst_id")){
                    txt_gst.setText(_ObjectData.getString("gst_id"));
                }else
                    txt_gst.setText("Not Set");

                if (_ObjectData.hasField("upi_id")){
                    txt_upi.setText(_ObjectData.getString("upi_id"));
                }else
                    txt_upi.setText("Not Set");

                // A record without beat_count shows "0".
                if (_ObjectData.hasField("beat_count")){
                    txt_beat_count.setText(_ObjectData.getString("beat_count"));
                }else
                    txt_beat_count.setText("0");

                setupMenuButton();

                // For landmarks, the many-to-one type name picks the icon, and any name not listed
                // keeps the layout's default image. A null name makes the string switch throw, and
                // the catch below logs it.
                if (_ObjectData.hasField("is_landmark") && _ObjectData.getBoolean("is_landmark")) {
                    lbl_retailer_type.setText("Landmark Type");
                    lltarget.setVisibility(View.GONE);
                    scope.main().setTitle("Landmark Details");
                    switch (_ObjectData.getM2ORecordValue("retailer_type", "name")) {
                        case "Hospital":
                            img_retailer_class.setImageResource(R.drawable.hospital);
                            break;
                        case "School":
                            img_retailer_class.setImageResource(R.drawable.school);
                            break;
                        case "College":
                            img_retailer_class.setImageResource(R.drawable.college);
                            break;
                        case "Theatre":
                            img_retailer_class.setImageResource(R.drawable.theatre);
                            break;
                        case "Temple":
                            img_retailer_class.setImageResource(R.drawable.temple1);
                            break;
                        case "Bus Stand":
                            img_retailer_class.setImageResource(R.drawable.busstand);
                            break;
                        case "Shopping Mall":
                            img_retailer_class.setImageResource(R.drawable.shopping_mall);
                            break;

                    }
                } else {
                    // Only the lowercase letters a to d match, so a value such as "A" leaves the
                    // class icon unchanged.
                    if (_ObjectData.hasField("class_type")) {
                        switch (_ObjectData.getString("class_type")) {
                            case "a":
                                img_retailer_class.setImageResource(R.drawable.icon_classa);
                                break;
                            case "b":
                                img_retailer_class.setImageResource(R.drawable.icon_classb);
                                break;
                            case "c":
                                img_retailer_class.setImageResource(R.drawable.icon_classc);
                                break;
                            case "d":
                                img_retailer_class.setImageResource(R.drawable.icon_classd);
                                break;
                        }
                    }
                }
            } catch (Exception ex) {
                aLog.error(ex);
            }

            // Values whose text is "null" are skipped, so the layout's own text stays.
            if (_ObjectData.hasField("name") && !_ObjectData.get("name").toString().equalsIgnoreCase("null")) {
                txt_retailer_name.setText(_ObjectData.getString("name"));
            }

            // The address is street followed by street2 on a new line. "12 Main" and "Block B"
            // give "12 Main\nBlock B". Only street2 gives "\nBlock B", and neither field gives
            // "Address not set".
            String street = "";
            if (_ObjectData.hasField("street"))
                street += _ObjectData.getString("street");
            if (_ObjectData.hasField("street2"))
                street += "\n" + _ObjectData.getString("street2");
            if (street.equalsIgnoreCase(""))
                txt_retailer_adress.setText("Address not set");
            else
                txt_retailer_adress.setText(street);

            if (_ObjectData.hasField("retailer_type")) {
                // The type text is set only when the many-to-one field holds a value.
                if (_ObjectData.getM2ORecord("retailer_type").getValue() != null) {
                    txt_retailer_type.setText(_ObjectData.getM2ORecordValue("retailer_type", "name"));
                }
            }
            if (_ObjectData.hasField("target") && !_ObjectData.get("target").toString().equalsIgnoreCase("null")) {
                txt_target.setText(_ObjectData.getInt("target").toString());
            }

            // Area and zone are joined into one line. Area "North" with zone "Central" gives
            // "North, Central". With no area field and zone "Central" the result is "Area : N/A,
            // Central". A failed lookup leaves "Area :" or appends ", Zone :".
            String area = "", zone = "";

            if (!_ObjectData.hasField("area_id")) {
                area = "Area : N/A";
            } else {
                area = "Area :";
                try {
                    area = _ObjectData.getM2ORecord("area_id").browse().getString("name");
                } catch (Exception e) {

                }
            }

            if (_ObjectData.hasField("zone_id")) {
                try {
                    zone += ", " + _ObjectData.getM2ORecord("zone_id").browse().getString("name");
                } catch (Exception ex) {
                    zone += ", Zone :";
                }
            } else {
                zone += ", Zone : N/A";
            }

            // Feature flags can hide the tax and UPI sections completely.
            if (ModulesConfig.IsInstalled("feature_hide_tax",mContext))
                tax_lyt.setVisibility(View.GONE);

            if (ModulesConfig.IsInstalled("feature_hide_upi",mContext))
                upi_lyt.setVisibility(View.GONE);

            area += zone;

            txt_retailer_area.setText(area);

            if (_ObjectData.hasField("ref") && !_ObjectData.get("ref").toString().equalsIgnoreCase("null")) {
                txt_contact_name.setText(_ObjectData.getString("ref"));
            }

            if (_ObjectData.hasField("mobile") && !_ObjectData.get("mobile").toString().equalsIgnoreCase("null")) {
                txt_contact_mobile.setText(_ObjectData.getString("mobile"));
            }
            if (_ObjectData.hasField("email")) {
                txt_contact_email.setText(_ObjectData.getString("email"));
            }

            if (_ObjectData.hasField("phone") && !_ObjectData.get("phone").toString().equalsIgnoreCase("null")) {
                txt_contact_phone.setText(_ObjectData.getString("phone"));
            }

            // An image string of 100 characters or fewer is treated as no image. In that case the
            // record is fetched from the server instead of being decoded from base64 here.
            if (_ObjectData.getString("image") != null && _ObjectData.getString("image").length() > 100) {
                Bitmap bmp = Base64Helper.getBitmapImage(getActivity(), _ObjectData.getString("image"));
                img_retailer_photo.setImageBitmap(bmp);
            } else {

                // Runs in the background: it asks the server for the single record with this id
                // and prints any failure. It returns null in every case.
                final Callable<String> loadImage = new Callable<String>() {
                    @Override
                    public String call() {

                        ODomain domain = new ODomain();
                        domain.add("id", "=", _ObjectData.getInt("id"));
                        OEHelper superDM = db(getActivity()).getOEInstance();
                        try {
                            superDM.LazyLoadFromServer(domain, null);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                };

                // Runs after the fetch. It replaces _ObjectData with the row reselected from the
                // local database, so later reads such as the menu and verification checks see the
                // reloaded record, and then shows the photo if it is now long enough.
                final Callable<String> afterImageLoaded = new Callable<String>() {
                    @Override
                    public String call() {
                        _ObjectData = db(getActivity()).select(_ObjectData.getInt("id").intValue());
                        if (_ObjectData.getString("image") != null && _ObjectData.getString("image").length() > 100) {
                            Bitmap bmp = Base64Helper.getBitmapImage(getActivity(), _ObjectData.getString("image"));
                            img_retailer_photo.setImageBitmap(bmp);
                        }
                        return null;
                    }
                };
                // The fetch runs only for ids above zero, so a record with id 0 never contacts the
                // server.
                if (_ObjectData.getInt("id").intValue() > 0) {
                    BaseFragment.PerformAsyncTask(getActivity(), "Loading image . . .", true, loadImage, afterImageLoaded);
                }
            }

            TabHost tab = (TabHost) mView.findViewById(R.id.tabHost);
            // A TabHost found through findViewById must have setup called before tabs are added.
            tab.setup();

            // When the view is reused, the three tabs already exist, so they are not added a
            // second time.
            if (tab.getTabWidget().getTabCount() <= 1) {
                TabHost.TabSpec spec1 = tab.newTabSpec("Details");
                spec1.setContent(R.id.tabdetails);
                spec1.setIndicator("Details");
                tab.addTab(spec1);

                TabHost.TabSpec spec2 = tab.newTabSpec("Location");
                spec2.setContent(R.id.tablocation);
                spec2.setIndicator("Location");
                tab.addTab(spec2);


                TabHost.TabSpec spec3 = tab.newTabSpec("Contacts");
                spec3.setContent(R.id.tabcontacts);
                spec3.setIndicator("Contacts");
                tab.addTab(spec3);
            }

            SupportMapFragment supportMapFragment = (SupportMapFragment)
                    getChildFragmentManager().findFragmentById(R.id.retailer_view_map);

            // The map arrives later through this callback. Compass, rotation and tilt are turned
            // off, and a failure while placing the marker is only printed.
            supportMapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;
                    map.getUiSettings().setCompassEnabled(false);
                    map.getUiSettings().setRotateGesturesEnabled(false);
                    map.getUiSettings().setTiltGesturesEnabled(false);

                    try {
                        onMapViewLoaded(map);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            aLog.error(ex);
        }

        return mView;
    }

    /**
     * Unverified records always get Edit, and they also get Verify when feature_verify_retailer is
     * installed. Verified records get Edit only when feature_edit_retailer is installed; otherwise
     * the options menu is turned off.
     */
    private void setupMenuButton(){
        // setting menu
        setHasOptionsMenu(true);
        initMenuFragment();

        if (!_ObjectData.getBoolean("is_verified")) {
            AddEditButton();

            if (ModulesConfig.IsInstalled("feature_verify_retailer", getActivity())) {
                AddVerifyButton();
            }

        } else {
            if (ModulesConfig.IsInstalled("feature_edit_retailer", mContext)) {
                AddEditButton();
            } else
                setHasOptionsMenu(false);

        }
    }
    private void AddVerifyButton(){

        // The menu fragment is closed after the click whether or not the verification check threw.
        AddMenuButton("Verify", R.drawable.ic_checkmark,new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                OEUser currentUser = OEUser.current(getActivity());
                try {
                    checkUserForVerification();

                } catch (Exception e) {
                    MainActivity.aLog.error("Retailer Verify Failed", e);
                }
                closeMenuFragment();
            }
        });
    }
    private void AddEditButton(){
        // Opens RetailerStage1 through a fresh AppScope, passing the same argument bundle. A
        // landmark record adds landmark=true first. Failures are logged, and the menu closes in
        // every case.
        AddMenuButton("Edit", R.drawable.ic_edit_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                OEUser currentUser = OEUser.current(getActivity());
                try {

                    RetailerStage1 starting = new RetailerStage1();

                    if (_ObjectData.hasField("is_landmark") && _ObjectData.getBoolean("is_landmark"))
                        bundle.putBoolean("landmark", true);

                    AppScope scope = new AppScope(getActivity());
                    scope.main().startDetailFragment(starting, bundle);

                } catch (Exception e) {
                    MainActivity.aLog.error("Retailer Edit Failed ", e);
                }
                closeMenuFragment();
            }
        });
    }
    /**
     * The coordinate keys come from the database helper, and a stored value of "false" counts as
     * 0. A marker and a zoom-12 camera move happen only if either coordinate is non-zero, so (0,
     * 0) draws nothing while (12.9, 0) draws a marker.
     */
    private void onMapViewLoaded(GoogleMap map) {
        if (map != null) {
            String lat_key = db(getActivity()).getLatitudeKey();
            String lng_key = db(getActivity()).getLongitudeKey();
            double target_lat = 0, target_long = 0;

            if (_ObjectData.hasField(lat_key) && !_ObjectData.getString(lat_key).equalsIgnoreCase("false"))
                target_lat = _ObjectData.getDouble(lat_key);
            if (_ObjectData.hasField(lng_key) && !_ObjectData.getString(lng_key).equalsIgnoreCase("false"))
                target_long = _ObjectData.getDouble(lng_key);

            if (target_lat != 0 || target_long != 0) {
                try {
                    map.addMarker(new MarkerOptions()
                            .position(new LatLng(target_lat, target_long))
                            .title(_ObjectData.getString("name"))
                            .snippet("Click to navigate"));
                    map.animateCamera(CameraUpdateFactory
                            .newLatLngZoom(new LatLng(target_lat,
                                    target_long), 12.0f));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

    }

    @Override
    public void showBackPressedAlert() {
        // Yes clears the back-press hook and then goes back. No only dismisses the dialog.
        BaseFragment.ShowCustomAlertDialog(getActivity(),
                "Leave without saving ?",
                "Unsaved data will be lost if u go back without saving. Are you sure you want to go back?",
                false, "Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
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
     * The feature is checked again here even though the Verify button already depends on it. Both
     * partner coordinates must exist, and each must differ from the exact text "0". Otherwise a
     * warning appears instead of the confirmation.
     */
    void checkUserForVerification() {
        if (ModulesConfig.IsInstalled("feature_verify_retailer", getActivity())) {

            if (_ObjectData.Contains("partner_latitude") && _ObjectData.Contains("partner_longitude")
                    && !_ObjectData.getString("partner_latitude").equalsIgnoreCase(("0"))
                    && !_ObjectData.getString("partner_longitude").equalsIgnoreCase(("0"))) {

                showVerificationAlert();

            } else {
                new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Location not set")
                        .setContentText("Kindly update retailer location before verifying!!")
                        .show();
            }

        } else {
            new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Oops...")
                    .setContentText("You Are Not Authorized To Verify Retailer...")
                    .show();
        }
    }

    void verifyRetailer() {
        // Runs in the background. It only changes anything if the record has an id that still
        // exists locally. It then marks the row verified and starts a single-record sync with the
        // flag set to false.
        Callable<String> verifyCallable = new Callable<String>() {
            @Override
            public String call() throws Exception {
                if (_ObjectData.hasField("id")) {
                    RetailerDB db = new RetailerDB(getActivity());
                    if (db.select(_ObjectData.getInt("id").intValue()) != null) {
                        OEValues update = new OEValues();
                        update.put("is_verified", true);
                        db(getActivity()).update(update, _ObjectData.getInt("id").intValue());
                        RetailerService.PerformSingleRetailerSync(getActivity(), _ObjectData.getInt("id"), false);
                    }
                }

                return null;
            }
        };

        // After verification it clears the back-press hook and goes back, so the user leaves this
        // screen instead of seeing stale data.
        final Callable<String> showReload = new Callable<String>() {

            @Override
            public String call() {
                scope.main().setOnBackPressed(null, null);
                scope.main().onBackPressed();
                return null;
            }
        };
        BaseFragment.PerformAsyncTask(getActivity(), "Verifying . . .", verifyCallable, showReload);

    }

    public void showVerificationAlert() {

        // Unless feature_verify_without_visit is installed, the device must be near the stored
        // position, with missing coordinates counting as 0.0. A negative distance means the
        // current location could not be read. A distance of 320 passes, while 501 is refused.
        if(!ModulesConfig.IsInstalled("feature_verify_without_visit",getActivity())) {
            String lat_key = db(getActivity()).getLatitudeKey();
            String lng_key = db(getActivity()).getLongitudeKey();

            double retailerLatitude = 0.0;
            double retailerLongitude = 0.0;

            if (_ObjectData.hasField(lat_key) && !_ObjectData.getString(lat_key).equalsIgnoreCase("false")) {
                retailerLatitude = _ObjectData.getDouble(lat_key);
            }
            if (_ObjectData.hasField(lng_key) && !_ObjectData.getString(lng_key).equalsIgnoreCase("false")) {
                retailerLongitude = _ObjectData.getDouble(lng_key);
            }

            int distanceTo = MainActivity.getLocationTracker().getDistanceTo(retailerLongitude, retailerLatitude);
            if (distanceTo < 0) {
                ShowAlertDialog(mContext, "Cannot Verify", "Cannot verify retailer, failed to fetch your current location, Check if GPS location is turned on.");
                return;
            }

            if (distanceTo > 500) {
                ShowAlertDialog(mContext, "Cannot Verify", "Cannot verify retailer,you are too far from the retailer location");
                return;
            }
        }

        // The confirmation cannot be cancelled by tapping outside it. Only Yes starts
        // verifyRetailer.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle("Retailer Verification");
        alertDialogBuilder.setMessage("Are you sure you want to verify the Retailer?");
        alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                verifyRetailer();
                arg0.dismiss();
            }
        });
        alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * Title shown for this screen; landmark records change the main title to "Landmark Details" in
     * onCreateView.
     */
    @Override
    public String setFragmentTitle() {
        return "Retailer Details";
    }
}
