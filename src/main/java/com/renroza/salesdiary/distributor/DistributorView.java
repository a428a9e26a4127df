/*
 * Shows one distributor record held in the inherited _ObjectData and lets the user act on it.
 * onCreateView inflates the layout once and fills the Details and Contacts widgets from the
 * record. It starts two helper tasks: one loads a missing photo, and one asks the server method
 * fetchDistributorData for extra details when distributor_id is null. Each task re-reads the
 * record afterwards, and the second fills the Info widgets through loadinfo. It also sets up four
 * tabs with slide animations that depend on the previous tab index, places a map marker once the
 * map is ready, and adds Edit, Deactivate and Verify menu buttons according to which ModulesConfig
 * flags are installed. Several callbacks replace _ObjectData, so later reads see the re-read row.
 */
package com.renroza.salesdiary.distributor;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseDetailFragment;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.retailer.RetailerService;
import com.renroza.salesdiary.util.Base64Helper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Detail fragment for a distributor. The record, the view, scope and the menu helpers come from
 * BaseDetailFragment.
 */
public class DistributorView extends BaseDetailFragment {
    /**
     * Last result object returned by fetchDistributorData. It is set inside the fetch callable
     * only when the response chain is non-null.
     */
    OdooResult result = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the same Bundle object returned by getArguments, so the Edit button's putBoolean
        // writes into this fragment's own arguments before passing them on.
        bundle = this.getArguments();
    }

    ImageView img_distributor_photo, img_distributor_class, img_edit;
    TextView txt_distributor_name, txt_distributor_code, txt_distributor_adress,
            txt_distributor_turnover, txt_distributor_storage_area,
            txt_distributor_shop_space, txt_distributor_no_salesmen,txt_has_smartphone, txt_has_printer, txt_has_internet, txt_license, txt_reasons_for_joining, txt_experience, txt_investment_capacity, txt_self_investment, txt_borrowed_investment, txt_expected_roi, txt_no_of_smartphones,
            txt_no_of_computers, txt_marriage_date, txt_no_of_male_children, txt_no_of_female_children, txt_name_of_spouse, txt_main_business,txt_distributor_no_of_vehicles,txt_distributor_no_delivery_boys,txt_distributor_zone;
    TabHost host;
    private Bundle bundle;
    private GoogleMap map;
    /**
     * Index of the tab shown before the latest change. onTabChanged compares the new index with it
     * to pick the slide direction.
     */
    int selectedtab = 0;
    /**
     * previousView is the content leaving during a tab change and currentView the one arriving.
     * Both are reassigned on every change.
     */
    private View currentView, previousView;
    LinearLayout distributor_info_layout;
    TextView txt_contact_mail, txt_contact_mobile, txt_contact_phone,txt_upi_id,txt_gstid;
    LinearLayout payment_id_lyt;
    CardView add_info;
    /**
     * Set by the fetch callable: true when the server answered with "success", false when it
     * answered without it. It stays false when no response arrives.
     */
    Boolean hasdistributor=false;
    @Override
    public Object databaseHelper(Context context) throws Exception {
        // Returns a new DistributorDB for the given context on each call.
        return new DistributorDB(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates only on the first call. Later calls reuse mView, so widgets, tabs and listeners
        // bound earlier are still attached when the code below runs again.
        if (mView == null) {
            mView = inflater.inflate(R.layout.distributor_view, container,
                    false);
        }
        scope.main().setTitle(getTitle());
        scope.main().setOnBackPressed(null,null);
        try {
            // Enables the options menu before setAdditionalMenuButton adds its buttons.
            setHasOptionsMenu(true);
            setAdditionalMenuButton();
            img_distributor_photo = (ImageView) mView
                    .findViewById(R.id.distributor_view_photo);
            img_distributor_class = (ImageView) mView
                    .findViewById(R.id.distributor_class_image);
            txt_distributor_name = (TextView) mView
                    .findViewById(R.id.distributor_name);
            txt_distributor_code = (TextView) mView
                    .findViewById(R.id.distributor_code);
            txt_distributor_adress = (TextView) mView
                    .findViewById(R.id.retailer_address);
            txt_distributor_turnover = (TextView) mView
                    .findViewById(R.id.distributor_turnover);
            txt_distributor_storage_area = (TextView) mView
                    .findViewById(R.id.distributor_storage_area);
            txt_distributor_shop_space = (TextView) mView
                    .findViewById(R.id.distributor_shop_space);
            txt_distributor_no_salesmen = (TextView) mView
                    .findViewById(R.id.distributor_no_salesmen);
            txt_distributor_no_delivery_boys = (TextView) mView
                    .findViewById(R.id.distributor_no_of_delivery_boys);
            txt_distributor_no_of_vehicles = (TextView) mView
                    .findViewById(R.id.distributor_no_of_vehicles);
            txt_distributor_zone = (TextView) mView
                    .findViewById(R.id.distributor_zone);
            txt_gstid = (TextView) mView
                    .findViewById(R.id.distributor_gst_id);
            txt_upi_id = (TextView) mView
                    .findViewById(R.id.distributor_upi_id);
            payment_id_lyt = (LinearLayout) mView
                    .findViewById(R.id.payment_id_lyt);
            txt_contact_mail = (TextView) mView.findViewById(R.id.txt_contact_mail);
            txt_contact_mobile = (TextView) mView.findViewById(R.id.txt_contact_mobile);
            txt_contact_phone = (TextView) mView.findViewById(R.id.txt_contact_phone);
            add_info=(CardView) mView.findViewById(R.id.distributor_add_info);
            txt_has_smartphone=(TextView) mView.findViewById(R.id.distributor_smart_phone);
            txt_has_printer=(TextView) mView.findViewById(R.id.distributor_printer);
            txt_has_internet=(TextView) mView.findViewById(R.id.distributor_internet);
            txt_license=(TextView) mView.findViewById(R.id.distributor_license);
            txt_reasons_for_joining=(TextView) mView.findViewById(R.id.distributor_reasons_for_joining);
            txt_experience=(TextView) mView.findViewById(R.id.distributor_experience);
            txt_investment_capacity=(TextView) mView.findViewById(R.id.distributor_investment_capacity);
            txt_self_investment=(TextView) mView.findViewById(R.id.distributor_self_investment);
            txt_borrowed_investment=(TextView) mView.findViewById(R.id.distributor_borrowed_investment);
            txt_expected_roi=(TextView) mView.findViewById(R.id.distributor_expected_roi);
            txt_no_of_smartphones=(TextView) mView.findViewById(R.id.distributor_no_of_smartphones);
            txt_no_of_computers=(TextView) mView.findViewById(R.id.distributor_no_of_computers);
            txt_marriage_date=(TextView) mView.findViewById(R.id.distributor_marriage_date);
            txt_no_of_male_children=(TextView) mView.findViewById(R.id.distributor_no_of_male_children);
            txt_no_of_female_children=(TextView) mView.findViewById(R.id.distributor_no_of_female_children);
            txt_name_of_spouse=(TextView) mView.findViewById(R.id.distributor_name_of_spouse);
            txt_main_business=(TextView) mView.findViewById(R.id.distributor_main_business);
            // The class image is always the fixed distributor drawable, whatever the record holds.
            img_distributor_class.setImageResource(R.drawable.distributor_150);
            // Text fields can hold the literal text "null". For example, name = "null" is skipped,
            // so the widget keeps its layout text instead of showing the word.
            if (_ObjectData.hasField("name")&&(!_ObjectData.getString("name").equalsIgnoreCase("null"))) {
                txt_distributor_name.setText(_ObjectData.getString("name"));
            }
            if (_ObjectData.hasField("code")&&(!_ObjectData.getString("code").equalsIgnoreCase("null"))) {
                txt_distributor_code.setText(_ObjectData.getString("code"));
            }
            // Numeric fields are shown only when the getter returns non-null. The value is shown
            // through toString, so a float turnover of 2500 displays as "2500.0".
            if (_ObjectData.hasField("turnover")&&(_ObjectData.getFloat("turnover")!=null)) {
                txt_distributor_turnover.setText(_ObjectData.getFloat("turnover").toString());
            }
            if (_ObjectData.hasField("shop_space")&&(_ObjectData.getInt("shop_space")!=null)) {
                txt_distributor_shop_space.setText(_ObjectData.getInt("shop_space").toString());
            }
            if (_ObjectData.hasField("storage_area")&&(_ObjectData.getInt("storage_area")!=null)) {
                txt_distributor_storage_area.setText(_ObjectData.getInt("storage_area").toString());
            }
            if (_ObjectData.hasField("no_of_salesman")) {
                txt_distributor_no_salesmen.setText(_ObjectData.getInt("no_of_salesman").toString());
            }
            if (_ObjectData.hasField("no_of_delivery_boys")) {
                txt_distributor_no_delivery_boys.setText(_ObjectData.getInt("no_of_delivery_boys").toString());
            }
            if (_ObjectData.hasField("no_of_vehicles")) {
                txt_distributor_no_of_vehicles.setText(_ObjectData.getInt("no_of_vehicles").toString());
            }
            // "Not Set" is used only when the field is absent. A present field is shown as-is,
            // including the text "null".
            if (_ObjectData.hasField("gst_id")) {
                txt_gstid.setText(_ObjectData.getString("gst_id"));
            } else {
                txt_gstid.setText("Not Set");
            }
            // The UPI row is shown unless the feature_hide_upi module is installed. When it is
            // installed, the whole payment row is hidden.
            if (!ModulesConfig.IsInstalled("feature_hide_upi", mContext)){

                payment_id_lyt.setVisibility(View.VISIBLE);
            if (_ObjectData.hasField("upi_id")) {
                txt_upi_id.setText(_ObjectData.getString("upi_id"));
            } else {
                txt_upi_id.setText("Not Set");
            }
            }
            else {
                payment_id_lyt.setVisibility(View.GONE);
            }
            // The address is street, then a newline, then street2. For example, "12 Main Rd" and
            // "Block B" give two lines, while street2 alone gives "\nBlock B". When neither part
            // is usable, the text is "Address not set".
            String street = "";
            if (_ObjectData.hasField("street") && !_ObjectData.getString("street").equalsIgnoreCase("null")) {
                street=_ObjectData.getString("street");
            }
            if (_ObjectData.hasField("street2") && !_ObjectData.getString("street2").equalsIgnoreCase("null")) {
                street=street+"\n"+_ObjectData.getString("street2");
            }
            if ((street.equalsIgnoreCase(""))){
                street="Address not set";
                txt_distributor_adress.setText(street);
            }
            else{
                txt_distributor_adress.setText(street);
            }
            String zone="";
            // Any exception while reading the zone_id link is treated as an empty zone rather than
            // failing the whole screen.
            try {
                zone=_ObjectData.getM2ORecord("zone_id").getValue();
            }catch (Exception e){
                zone="";
            }
            // The values "false", "null", "0" and the empty string all mean no zone. Otherwise the
            // linked record is browsed and its name is displayed.
            if (zone!=null && !zone.equalsIgnoreCase("false") && !zone.equalsIgnoreCase("null") && !zone.equalsIgnoreCase("0") && !zone.equalsIgnoreCase("")) {
                zone = _ObjectData.getM2ORecord("zone_id").browse().getString("name");} else {
                zone="Zone not set";
            }
            txt_distributor_zone.setText(zone);
            if (_ObjectData.hasField("email")) {
                txt_contact_mail.setText(_ObjectData.getString("email"));
            }
            if (_ObjectData.hasField("mobile")&&(!_ObjectData.getString("mobile").equalsIgnoreCase("null"))) {
                txt_contact_mobile.setText(_ObjectData.getString("mobile"));
            }
            if (_ObjectData.hasField("phone")&&!(_ObjectData.getString("phone").equalsIgnoreCase("null"))) {
                txt_contact_phone.setText(_ObjectData.getString("phone"));
            }
            // A stored image string longer than 100 characters is treated as real Base64 data and
            // decoded directly. A shorter or absent one, on a record with a positive id, triggers
            // a server load instead.
            if (_ObjectData.getString("image") != null && _ObjectData.getString("image").length() > 100) {
                img_distributor_photo.setImageBitmap(Base64Helper.getBitmapImage(getActivity(), _ObjectData.getString("image")));
            } else if (_ObjectData.getInt("id") > 0) {
                // Given two callables. The first loads this id from the server and returns null
                // even on failure. The second re-reads the row and redraws the photo only if a
                // long enough image string now exists.
                BaseFragment.PerformAsyncTask(getActivity(), "Loading image . . .", new Callable<String>() {
                    @Override
                    public String call() {
                        ODomain domain = new ODomain();
                        // The domain limits the server load to the single record whose id equals
                        // this distributor's id.
                        domain.add("id", "=", _ObjectData.getInt("id"));
                        OEHelper db = db(getActivity()).getOEInstance();
                        try {
                            db.LazyLoadFromServer(domain, null);
                            return null;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() {
                        // Replaces _ObjectData with the freshly selected row, so anything that
                        // reads the record afterwards, such as the map, sees the reloaded data.
                        _ObjectData = db(getActivity()).select(_ObjectData.getInt("id"));
                        if (_ObjectData.getString("image") != null && _ObjectData.getString("image").length() > 100) {
                            img_distributor_photo.setImageBitmap(Base64Helper.getBitmapImage(getActivity(), _ObjectData.getString("image")));
                        }
                        return null;
                    }
                });
            }
            // A null distributor_id means the extra details were never fetched. The fetch writes
            // either the server id or the string "false" into it, so the record then holds a
            // value.
            if (_ObjectData.get("distributor_id")==null) {
                BaseFragment.PerformBackGroundTask(getContext(), "Fetching..", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        JSONObject fetchargs = new JSONObject();
                        // The server method receives the local record id as partner_id.
                        fetchargs.put("partner_id", _ObjectData.getInt("id"));
                        DistributorDB db = new DistributorDB(getContext());
                        OdooSyncResponse response = db.callMethod("fetchDistributorData", fetchargs, new OdooSyncResponse());
                        // A null response, a null inner response or a null result returns the
                        // message "No internet connection !!" and skips every local write.
                        if (response != null && response.get() != null && response.get().result != null) {
                            result = response.get().result;
                            if (result.has("success")) {
                                // Each key is read with JSONObject.getString or getInt. If any key
                                // is missing, a JSONException is thrown and the callable exits
                                // before db.update runs.
                                JSONObject data=result.getJSONObject("success");
                                OEValues values = new OEValues();
                                values.put("distributor_id", data.getInt("id"));
                                values.put("smart_phone", data.getString("smart_phone"));
                                values.put("printer", data.getString("printer"));
                                values.put("internet", data.getString("internet"));
                                values.put("license", data.getString("license"));
                                values.put("reasons_for_joining", data.getString("reasons_for_joining"));
                                values.put("experience", data.getString("experience"));
                                values.put("investment_capacity", data.getString("investment_capacity"));
                                values.put("self_investment", data.getString("self_investment"));
                                values.put("borrowed_investment", data.getString("borrowed_investment"));
                                values.put("expected_roi", data.getString("expected_roi"));
                                values.put("no_of_smartphones", data.getString("no_of_smartphones"));
                                values.put("no_of_computers", data.getString("no_of_computers"));
                                values.put("marriage_date", data.getString("marriage_date"));
                                values.put("no_of_male_children", data.getString("no_of_male_children"));
                                values.put("no_of_female_children", data.getString("no_of_female_children"));
                                values.put("name_of_spouse", data.getString("name_of_spouse"));
                                values.put("main_business", data.getString("main_business"));
                                // The fetched details are written onto the same local row, keyed
                                // by the record id.
                                db.update(values, _ObjectData.getInt("id"));
                                hasdistributor=true;
                            }else {
                                OEValues values = new OEValues();
                                // The string "false" is stored when the server gives no "success"
                                // key, recording the answer without any details.
                                values.put("distributor_id", "false");
                                db.update(values, _ObjectData.getInt("id"));
                                hasdistributor=false;
                            }
                            // Re-selects the row so that loadinfo, run by the second callable,
                            // reads the values just written.
                            _ObjectData = db.select(_ObjectData.getInt("id"));
                            return null;
                        } else {
                            return "No internet connection !!";
                        }
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() {
                        loadinfo();
                        return null;
                    }
                });
            }
            else{
                // The details already exist locally, so the Info tab is filled straight away
                // without a server call.
                loadinfo();
            }
            host = (TabHost) mView.findViewById(R.id.tabHost);
            // setup() must run before addTab when the TabHost is not hosted by a TabActivity.
            host.setup();
            // the tabs are added only once
            if (host.getTabWidget().getTabCount() <= 1) {
                // The order in which tabs are added fixes their indices: Details 0, Location 1,
                // Contacts 2, Info 3. The slide direction in onTabChanged compares these indices.
                TabHost.TabSpec spec1 = host.newTabSpec("Details");
                spec1.setContent(R.id.tabdetails);
                spec1.setIndicator("Details");
                host.addTab(spec1);

                TabHost.TabSpec spec2 = host.newTabSpec("Location");
                spec2.setContent(R.id.tablocation);
                spec2.setIndicator("Location");
                host.addTab(spec2);
                TabHost.TabSpec spec5 = host.newTabSpec("Contacts");
                spec5.setContent(R.id.tabcontacts);
                spec5.setIndicator("Contacts");
                host.addTab(spec5);
                TabHost.TabSpec spec3 = host.newTabSpec("Info");
                spec3.setContent(R.id.tabinfo);
                spec3.setIndicator("Info");
                host.addTab(spec3);
            }
            // The map fragment is declared inside this fragment's layout, so it is looked up
            // through the child fragment manager.
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.retailer_view_map);
            GoogleMapOptions options = new GoogleMapOptions();
            options.mapType(GoogleMap.MAP_TYPE_NORMAL)
                    .compassEnabled(false).rotateGesturesEnabled(false)
                    .tiltGesturesEnabled(false);
            SupportMapFragment
                    .newInstance(options);
            // When the map is ready, it is stored in the map field and the marker is drawn. Any
            // failure is printed and reported with a short toast instead of crashing.
            mapFragment.getMapAsync(new OnMapReadyCallback() {

                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;
                    try {
                        onMapViewLoaded(map);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "Unable to Load Map",
                                Toast.LENGTH_SHORT).show();
                    }

                }
            });
            // Seeds previousView with the content shown at setup, so the first tab change has an
            // outgoing view to animate.
            previousView = host.getCurrentView();


            host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String tabId) {
                    currentView = host.getCurrentView();

                    // A higher index slides left. For example, going from Details (0) to Contacts
                    // (2) moves the old view out to the left and brings the new one in from the
                    // right. Going back from 2 to 1 takes the else branch and mirrors the motion.
                    if (host.getCurrentTab() > selectedtab) {
                        previousView.setAnimation(outToLeftAnimation());
                        currentView.setAnimation(inFromRightAnimation());
                    } else {
                        previousView.setAnimation(outToRightAnimation());
                        currentView.setAnimation(inFromLeftAnimation());
                    }

                    // Updated after both animations are set, so the next change animates the view
                    // shown now.
                    previousView = currentView;
                    selectedtab = host.getCurrentTab();
                }
            });

        } catch (Exception e) {
            // Any exception while binding is only logged. The partly filled view is still
            // returned.
            aLog.error(e);
        }
        return mView;
    }

    /**
     * Fills the Info tab from the extra details fields. Booleans appear as "true" or "false"
     * through toString, integers and floats through their own toString. Absent fields leave the
     * layout text unchanged.
     */
    private void loadinfo(){
        if (_ObjectData.hasField("smart_phone")) {
            txt_has_smartphone.setText(_ObjectData.getBoolean("smart_phone").toString());
        }
        if (_ObjectData.hasField("printer")) {
            txt_has_printer.setText(_ObjectData.getBoolean("printer").toString());
        }
        if (_ObjectData.hasField("internet")) {
            txt_has_internet.setText(_ObjectData.getBoolean("internet").toString());
        }
        if (_ObjectData.hasField("license")) {
            txt_license.setText(_ObjectData.getString("license"));
        }
        if (_ObjectData.hasField("reasons_for_joining")) {
            txt_reasons_for_joining.setText(_ObjectData.getString("reasons_for_joining"));
        }
        if (_ObjectData.hasField("experience")) {
            txt_experience.setText(_ObjectData.getInt("experience").toString());
        }
        if (_ObjectData.hasField("investment_capacity")) {
            txt_investment_capacity.setText(_ObjectData.getFloat("investment_capacity").toString());
        }
        if (_ObjectData.hasField("self_investment")) {
            txt_self_investment.setText(_ObjectData.getFloat("self_investment").toString());
        }
        if (_ObjectData.hasField("borrowed_investment")) {
            txt_borrowed_investment.setText(_ObjectData.getFloat("borrowed_investment").toString());
        }
        if (_ObjectData.hasField("expected_roi")) {
            txt_expected_roi.setText(_ObjectData.getFloat("expected_roi").toString());
        }
        if (_ObjectData.hasField("no_of_smartphones")) {
            txt_no_of_smartphones.setText(_ObjectData.getInt("no_of_smartphones").toString());
        }
        if (_ObjectData.hasField("no_of_computers")) {
            txt_no_of_computers.setText(_ObjectData.getInt("no_of_computers").toString());
        }
        if (_ObjectData.hasField("marriage_date")) {
            txt_marriage_date.setText(_ObjectData.getString("marriage_date"));
        }
        if (_ObjectData.hasField("no_of_male_children")) {
            txt_no_of_male_children.setText(_ObjectData.getInt("no_of_male_children").toString());
        }
        if (_ObjectData.hasField("no_of_female_children")) {
            txt_no_of_female_children.setText(_ObjectData.getInt("no_of_female_children").toString());
        }
        if (_ObjectData.hasField("name_of_spouse")) {
            txt_name_of_spouse.setText(_ObjectData.getString("name_of_spouse"));
        }
        if (_ObjectData.hasField("main_business")) {
            txt_main_business.setText(_ObjectData.getString("main_business"));
        }
    }
    // Animations
    // Methods for Right to left
    private Animation inFromRightAnimation() {

        // Moves horizontally from one full parent width to the right (+1.0) to its resting place
        // (0.0), with no vertical change.
        Animation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, +1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        inFromRight = setProperties(inFromRight);
        return inFromRight;
    }

    private Animation outToRightAnimation() {
        // Moves from the resting place out to one parent width to the right, for the view leaving
        // when a lower-index tab is chosen.
        Animation outToRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, +1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        outToRight = setProperties(outToRight);
        return outToRight;
    }

    // Methods for Left to Right
    private Animation inFromLeftAnimation() {
        // Starts one parent width to the left (-1.0) and ends at rest, for the view arriving when
        // a lower-index tab is chosen.
        Animation inFromLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        inFromLeft = setProperties(inFromLeft);
        return inFromLeft;
    }

    private Animation outToLeftAnimation() {
        // Moves from rest to one parent width to the left, for the view leaving when a
        // higher-index tab is chosen.
        Animation outtoLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        outtoLeft = setProperties(outtoLeft);
        return outtoLeft;
    }

    /**
     * Duration in milliseconds shared by all four slide animations.
     */
    private static final int ANIMATION_TIME = 240;

    // Set the properties to animation
    private Animation setProperties(Animation animation) {
        animation.setDuration(ANIMATION_TIME);
        // An accelerating curve, so each slide starts slowly and speeds up toward its end.
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    // MapCode
    private void onMapViewLoaded(GoogleMap map) {
        // Coordinates default to 0. A stored value of "false" leaves the default. A marker is
        // placed only when both coordinates are non-zero, so a record at latitude 0 or longitude 0
        // also gets no marker.
        if (map != null) {
            Double retailer_loc_lat = 0d;
            Double retailer_loc_lon = 0d;
            // The latitude and longitude field names come from the database helper rather than
            // fixed strings.
            String field_partner_location_latitude = db(getActivity()).getLatitudeKey();
            String field_partner_location_longitude = db(getActivity()).getLongitudeKey();
            if (_ObjectData.Contains(field_partner_location_latitude) && !_ObjectData.getString(field_partner_location_latitude).equalsIgnoreCase("false")) {
                retailer_loc_lat = _ObjectData.getDouble(field_partner_location_latitude);
            }
            if (_ObjectData.Contains(field_partner_location_longitude) && !_ObjectData.getString(field_partner_location_longitude).equalsIgnoreCase("false")) {
                retailer_loc_lon = _ObjectData.getDouble(field_partner_location_longitude);
            }

            if ((retailer_loc_lat != 0) && (retailer_loc_lon != 0)) {
                try {
                    map.addMarker(new MarkerOptions()
                            .position(new LatLng(retailer_loc_lat, retailer_loc_lon))
                            .title(_ObjectData.getString("name"))
                            .snippet("Click to navigate"));
                    // For example, latitude 12.97 and longitude 77.59 put the marker there and
                    // animate the camera to that point at zoom level 12.
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(retailer_loc_lat, retailer_loc_lon), 12));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void setAdditionalMenuButton() {
        // The menu fragment is initialised before any AddMenuButton call. Edit is always added.
        // Deactivate and Verify depend on module flags.
        initMenuFragment();
        AddMenuButton("Edit", R.drawable.ic_edit_white,
                new SingleClickListener() {

                    @Override
                    public void onClicked(View v) {
                        OEUser activeUser = OEUser.current(getActivity());
                        try {
                            // Adds "edit" = true to the shared arguments bundle and opens
                            // DistributorEditMain with it as a child fragment.
                            bundle.putBoolean("edit", true);
                            scope.main().startChildFragment(
                                    new DistributorEditMain(), bundle, true);
                        } catch (Exception e) {
                            // A failure to open the editor is logged together with the current
                            // user's name.
                            MainActivity.aLog.error("Distributor Edit Failed :" + activeUser.getUsername(), e);
                        }
                        // The menu closes after the attempt, whether or not the editor opened.
                        closeMenuFragment();

                    }
                });
        // Deactivate needs either the role_it_admin or the feature_distributor_inactivate module,
        // and a record with a non-zero id.
        if (ModulesConfig.IsInstalled("role_it_admin", getActivity()) || ModulesConfig.IsInstalled("feature_distributor_inactivate", getActivity())) {
            if (_ObjectData.hasField("id") && _ObjectData.getInt("id") != 0) {
                AddMenuButton("Deactivate", R.drawable.ic_deactivate,
                        new SingleClickListener() {

                            @Override
                            public void onClicked(View v) {
                                OEUser activeUser = OEUser.current(getActivity());
                                try {
                                    inactivateDistributor();
                                } catch (Exception e) {
                                    MainActivity.aLog.error("Retailer Edit Failed :" + activeUser.getUsername(), e);
                                }
                                closeMenuFragment();
                            }
                        });
            }
        }
        if (ModulesConfig.IsInstalled("feature_verify_distributor", getActivity())) {
            AddMenuButton("Verify", R.drawable.ic_checkmark,
                    new SingleClickListener() {

                        @Override
                        public void onClicked(View v) {
                            OEUser activeUser = OEUser.current(getActivity());
                            try {
                                checkUserForVerification();
                            } catch (Exception e) {
                                MainActivity.aLog.error("Retailer Edit Failed :" + activeUser.getUsername(), e);
                            }
                            closeMenuFragment();
                        }
                    });
        }
    }

    /**
     * Writes only to the local row: active becomes false and sync_status becomes the ordinal of
     * UN_SYNCED. A record without an id, or with id 0, is left untouched.
     */
    void inactivateDistributor() throws Exception {
        if (_ObjectData.hasField("id") && _ObjectData.getInt("id") != 0) {
            OEValues values = new OEValues();
            values.put("active", false);
            values.put("sync_status", OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal());
            db(getActivity()).update(values, _ObjectData.getInt("id"));
        }
    }

    @Override
    public String setFragmentTitle() {
        return "Distributor Details";
    }

    @Override
    public void showBackPressedAlert() {
        // Yes clears the back-press handler and then calls onBackPressed, so the press goes
        // through. No only dismisses the dialog.
        BaseFragment.ShowCustomAlertDialog(getActivity(), "Distributor Set Location",
                "Are Sure You Want to Set Distributor Location?", false, "Yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        scope.main().setOnBackPressed(null,null);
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
     * Rechecks the same feature_verify_distributor flag that decides whether the Verify button
     * exists. When the flag is not installed, a warning dialog is shown instead of the
     * confirmation.
     */
    void checkUserForVerification() {
        if (ModulesConfig.IsInstalled("feature_verify_distributor", getActivity())) {
            showVerificationAlert();
        } else {
            new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Oops...")
                    .setContentText("You Are Not Authorized To Verify Distributor...").show();
        }
    }

    /**
     * Given two callables. The first marks the row verified and runs a single-record sync. The
     * second clears the back-press handler and leaves this screen.
     */
    void verifyRetailer() {
        BaseFragment.PerformAsyncTask(getActivity(), "Verifying . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                // The id is checked in RetailerDB, while the is_verified update goes through this
                // fragment's own db helper. Nothing is written when RetailerDB has no such row.
                if (_ObjectData.hasField("id")
                        && new RetailerDB(getActivity()).select(_ObjectData.getInt("id")) != null) {
                    OEValues values = new OEValues();
                    values.put("is_verified", true);
                    db(getActivity()).update(values, _ObjectData.getInt("id"));
                    // Syncs just this id through RetailerService, passing false as the third
                    // argument.
                    RetailerService.PerformSingleRetailerSync(getActivity(), _ObjectData.getInt("id"), false);
                }
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() {
                scope.main().setOnBackPressed(null,null);
                scope.main().onBackPressed();
                return null;
            }
        });
    }

    /**
     * Asks for confirmation first. Only Yes starts verifyRetailer, and No just closes the dialog.
     */
    public void showVerificationAlert() {
        BaseFragment.ShowCustomAlertDialog(getActivity(), "Distributor Verification",
                "Are you sure you want to verify the Distributor?", false, "Yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        verifyRetailer();
                    }
                }, "No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }
}
