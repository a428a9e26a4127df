/*
 * Runs a four-page wizard that either creates a new distributor or edits an existing one, chosen
 * by the "edit" flag and "id" in the fragment arguments. A non-swipeable pager holds the details,
 * contacts, location and info pages. The Back and Next buttons step between them, and Next checks
 * the fields of each of the first three pages as it is left. On the last page Next gathers the
 * fields of every page into one set of values, finds or creates the matching zone and area rows,
 * and writes the distributor locally by update or create. A background task then syncs zones,
 * areas and the distributor to the server and returns to the distributor list.
 */
package com.renroza.salesdiary.distributor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.viewpager.widget.ViewPager;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResAreaDB;
import com.renroza.salesdiary.Regions.ResZoneDB;
import com.renroza.salesdiary.base.NonSwipeableViewPager;
import com.renroza.salesdiary.base.ValidationHelper;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.CustomPagerAdapter;
import com.renroza.salesdiary.base.widgets.LocationPicker;
import com.google.android.gms.maps.model.LatLng;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.utils.DrawerItem;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the location picker listener so that a point picked on the map reaches the location
 * page through onLocationSelected.
 */
public class DistributorEditMain extends BaseFragment implements LocationPicker.LocationPickerListener {

    /**
     * Root view inflated in onCreateView; onDestroyView looks up its back button to decide whether
     * the shared static buttons belong to this instance.
     */
    View mView = null;

    /**
     * Static, so every instance of this fragment shares these two buttons; onDestroyView clears
     * them only while they still point at this view's buttons.
     */
    public static Button backbtn;
    public static Button nextbtn;
    /**
     * Must equal the number of pages added to the adapter in onCreateView, which is four; the last
     * index, num_pages - 1 = 3, is the page where Next saves instead of advancing.
     */
    public static Integer num_pages = 4;

    /**
     * Static record id: read from the arguments in edit mode and passed to update, or set from the
     * id returned by the local create.
     */
    public static int dist_id;
    /**
     * Static mode flag set from the arguments; it picks the titles, the last Next label, and
     * update versus create when saving.
     */
    public static Boolean edit= false;
    Bundle bundle;
    NonSwipeableViewPager mViewPager;
    /**
     * Reset to true on every Next click and set to false by any failed check, so the pager
     * advances only when all checks of the current page pass.
     */
    Boolean valid=true;

    /**
     * Filled by the zone and area lookup-or-create step during a save, just before both are
     * written into the distributor values.
     */
    private Integer zone_id;
    private Integer area_id;

    Context mContext = null;
    /**
     * Pages are read back through getItem by fixed index and cast: 0 details, 1 contacts, 2
     * location, 3 info. Changing the order in which fragments are added breaks every one of those
     * casts.
     */
    CustomPagerAdapter mViewPageradapter;

    Boolean syncresult = true;
    public OdooResult result;

    /**
     * Created during a save and kept in a field so that the background sync callable uses the same
     * instance for SelectForUpload and getOEInstance.
     */
    DistributorDB distributorDB = null;
    /**
     * Kept apart from the adapter list so onLocationSelected can forward map picks straight to the
     * location page.
     */
    DistributorEditLocation location_fragment;

    @Override
    public Object databaseHelper(Context context) {
        // Supplies no database helper; record access goes through DistributorDB, ResZoneDB and
        // ResAreaDB created during a save.
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        return "Distributor Edit";
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // Supplies no drawer entries.
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.distributor_edit_main, container, false);

        // The mode comes from the arguments; a missing "edit" key reads as false under Bundle
        // rules, which means create mode.
        bundle = this.getArguments();

        edit = bundle.getBoolean("edit");

        if(edit){
            // The id is read only in edit mode; in create mode dist_id is assigned later from the
            // local create.
            dist_id = bundle.getInt("id");
            scope.main().setTitle("Distributor Edit");
        }
        else
        {
            scope.main().setTitle("Distributor Create");
        }

        // Kept for the validation helpers, the toasts and the sync callback, which all run after
        // this method returns.
        mContext = getContext();

        backbtn = (Button) mView.findViewById(R.id.distributor_edit_backbtn);
        nextbtn = (Button) mView.findViewById(R.id.distributor_edit_nextbtn);

        mViewPager = (NonSwipeableViewPager) mView.findViewById(R.id.distributor_edit_viewpager);
        // The add order below fixes the page indexes that the Next handler casts by, and the count
        // must match num_pages.
        ArrayList<Object> fragments = new ArrayList<Object>();
        fragments.add(new DistributorEditDetails());
        fragments.add(new DistributorEditContacts());

        // The location page gets this fragment as its parent; the same object is added to the
        // pager and stored in location_fragment.
        location_fragment = new DistributorEditLocation();

        //Setting Parent Fragment
        location_fragment.setParentFragment(this);
        fragments.add(location_fragment);
        fragments.add(new DistributorEditInfo());

        mViewPageradapter = new CustomPagerAdapter(getChildFragmentManager(), fragments);

        mViewPager.setAdapter(mViewPageradapter);

        // With four pages, a limit of two keeps the pages within two positions of the current one
        // built, so neighbouring pages are not rebuilt on every step.
        mViewPager.setOffscreenPageLimit(2);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Each selected page sets its own title; any position from 3 up falls to the info
                // title.
                if (position == 0) {
                    scope.main().setTitle("Distributor Details");
                } else if (position == 1) {
                    scope.main().setTitle("Distributor Contacts");
                } else if (position == 2) {
                    scope.main().setTitle("Distributor Location");
                } else {
                    scope.main().setTitle("Distributor Info");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

                // Labels follow getCurrentItem rather than the scroll position. Index 0 gives
                // "Cancel" and "Next"; index 3 gives "Back" and, by mode, "Update Distributor" or
                // "Create Distributor".
                Integer pageindex = mViewPager.getCurrentItem();

                if(pageindex != 0){
                    backbtn.setText("Back");
                }
                else{
                    backbtn.setText("Cancel");
                }

                if(pageindex != num_pages - 1){
                    nextbtn.setText("Next");
                }
                else{
                    if(edit){
                        nextbtn.setText("Update Distributor");
                    }
                    else{
                        nextbtn.setText("Create Distributor");
                    }
                }
            }
        });

        // Takes over the system back key for as long as the activity is alive and asks before
        // leaving, so an unsaved wizard is never dropped silently.
        scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                ShowCustomAlertDialog(getActivity(), "Leave without saving ?", "Are you sure you want to go back?", false, "Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "Yes" opens the distributor list in place of this fragment; nothing from
                        // the wizard is saved.
                        scope.main().startChildFragment(new DistributorList(), null, false);
                    }
                }, "No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        }, requireActivity());

        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // From index 1 or higher this steps back one page. On index 0 it shows the same
                // leave dialog as the system back key.
                if(mViewPager.getCurrentItem()-1 >= 0){
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
                }
                else{
                    ShowCustomAlertDialog(getActivity(), "Leave without saving ?", "Are you sure you want to go back?", false, "Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            scope.main().startChildFragment(new DistributorList(), null, false);
                        }
                    }, "No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }

            }
        });


        nextbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cleared before the page checks, so a failure from an earlier click does not
                // block this one.
                valid = true;

                // Indexes 0 to 2 (current + 1 < 4) validate and then advance; only index 3 falls
                // through to the save branch.
                if(mViewPager.getCurrentItem() + 1 < num_pages) {

                    // Details page: each check runs even after an earlier one fails, so every
                    // helper is called for its field on each click. Name and code are checked with
                    // true as the last argument, the numeric fields with false.
                    if(mViewPager.getCurrentItem() == 0) {
                        if(!ValidationHelper.validateName(mContext,((DistributorEditDetails)mViewPageradapter.getItem(0)).name,true)) {
                            valid = false;
                        }

                        if(!ValidationHelper.validateCode(mContext,((DistributorEditDetails)mViewPageradapter.getItem(0)).code,true)) {
                            valid = false;
                        }

                        if(!ValidationHelper.validateFloatNumber(mContext,((DistributorEditDetails)mViewPageradapter.getItem(0)).turnover,false)) {
                            valid = false;
                        }

                        if(!ValidationHelper.validateNumber(mContext, ((DistributorEditDetails) mViewPageradapter.getItem(0)).storagearea, false)) {
                            valid = false;
                        }

                        if(!ValidationHelper.validateNumber(mContext, ((DistributorEditDetails) mViewPageradapter.getItem(0)).shopspace, false)) {
                            valid = false;
                        }

                        if(!ValidationHelper.validateNumber(mContext, ((DistributorEditDetails) mViewPageradapter.getItem(0)).numsalesmen, false)) {
                            valid = false;
                        }

                    }
                    else if(mViewPager.getCurrentItem() == 1){
                        // Contacts page: only the mobile number is checked; email and phone pass
                        // unchecked.
                        if(!ValidationHelper.validatePhone(mContext, ((DistributorEditContacts) mViewPageradapter.getItem(1)).mobile,true)){
                            valid = false;
                        }
                    }
                    else if(mViewPager.getCurrentItem() == 2){
                        // Location page: street, zone and area must not be empty, and zip goes
                        // through validateAddress.
                        if (ValidationHelper.isEmpty(mContext, ((DistributorEditLocation) mViewPageradapter.getItem(2)).street)) {
                            valid = false;
                        }

                        if(!ValidationHelper.validateAddress(mContext, ((DistributorEditLocation) mViewPageradapter.getItem(2)).zip,false)){
                            valid = false;
                        }

                        if (ValidationHelper.isEmpty(mContext, ((DistributorEditLocation) mViewPageradapter.getItem(2)).zone)) {
                            valid = false;
                        }

                        if (ValidationHelper.isEmpty(mContext, ((DistributorEditLocation) mViewPageradapter.getItem(2)).area)) {
                            valid = false;
                        }
                    }

                    // Only a fully passing page moves the pager on; otherwise it stays where it
                    // is.
                    if(valid){
                        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                    }
                }
                else{
                    // Reached on index 3, the last page, which has no checks of its own.
                    if(mViewPager.getCurrentItem() + 1 == num_pages) {

                        if(valid){

                            // Most fields go into the values only when non-empty, so an edit
                            // leaves a blank field's stored value untouched rather than
                            // overwriting it.
                            OEValues values = new OEValues();

                            // The picked image is compressed to JPEG at quality 80 and stored as
                            // Base64 text under "image"; with no picked image the key is left out.
                            if(((DistributorEditDetails)mViewPageradapter.getItem(0)).btm_image != null){
                                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                                ((DistributorEditDetails)mViewPageradapter.getItem(0)).btm_image.compress(Bitmap.CompressFormat.JPEG, 80, bs);

                                values.put("image", Base64.encodeToString(bs.toByteArray(), Base64.DEFAULT));
                            }

                            if(!ValidationHelper.isEmpty(mContext, ((DistributorEditDetails) mViewPageradapter.getItem(0)).name)) {
                                values.put("name", ((DistributorEditDetails) mViewPageradapter.getItem(0)).name.getText().toString());
                            }

                            if(!ValidationHelper.isEmpty(mContext, ((DistributorEditDetails) mViewPageradapter.getItem(0)).code)) {
                                // The code is upper-cased, then trimmed: " ab12 " becomes "AB12".
                                // The name is stored as typed.
                                values.put("code", ((DistributorEditDetails) mViewPageradapter.getItem(0)).code.getText().toString().toUpperCase().trim());
                            }

                            if(!ValidationHelper.isEmpty(mContext, ((DistributorEditDetails) mViewPageradapter.getItem(0)).turnover)) {
                                // These parses rely on the page 0 checks that ran when that page
                                // was left; turnover becomes a Float, while storage area, shop
                                // space and salesman count become Integers.
                                values.put("turnover", Float.parseFloat(((DistributorEditDetails) mViewPageradapter.getItem(0)).turnover.getText().toString()));
                            }

                            if(!ValidationHelper.isEmpty(mContext, ((DistributorEditDetails) mViewPageradapter.getItem(0)).storagearea)) {
                                values.put("storage_area", Integer.parseInt(((DistributorEditDetails) mViewPageradapter.getItem(0)).storagearea.getText().toString()));
                            }

                            if(!ValidationHelper.isEmpty(mContext, ((DistributorEditDetails) mViewPageradapter.getItem(0)).shopspace)) {
                                values.put("shop_space", Integer.parseInt(((DistributorEditDetails) mViewPageradapter.getItem(0)).shopspace.getText().toString()));
                            }

                            if(!ValidationHelper.isEmpty(mContext, ((DistributorEditDetails) mViewPageradapter.getItem(0)).numsalesmen)) {
                                values.put("no_of_salesman", Integer.parseInt(((DistributorEditDetails) mViewPageradapter.getItem(0)).numsalesmen.getText().toString()));
                            }

                            if(!ValidationHelper.isEmpty(mContext, ((DistributorEditDetails) mViewPageradapter.getItem(0)).gstid)) {
                                values.put("gst_id", ((DistributorEditDetails) mViewPageradapter.getItem(0)).gstid.getText().toString());
                            }

                            // Email is always written, even when empty, unlike the other contact
                            // fields.
                            values.put("email", ((DistributorEditContacts) mViewPageradapter.getItem(1)).email.getText().toString());

                            if(!ValidationHelper.isEmpty(mContext, ((DistributorEditContacts) mViewPageradapter.getItem(1)).mobile)) {
                                values.put("mobile", ((DistributorEditContacts) mViewPageradapter.getItem(1)).mobile.getText().toString());
                            }

                            if(!ValidationHelper.isEmpty(mContext, ((DistributorEditContacts) mViewPageradapter.getItem(1)).phone)) {
                                values.put("phone", ((DistributorEditContacts) mViewPageradapter.getItem(1)).phone.getText().toString());
                            }

                            if(!ValidationHelper.isEmpty(mContext, ((DistributorEditLocation) mViewPageradapter.getItem(2)).street)) {
                                values.put("street", ((DistributorEditLocation) mViewPageradapter.getItem(2)).street.getText().toString());
                            }

                            if(!ValidationHelper.isEmpty(mContext, ((DistributorEditLocation) mViewPageradapter.getItem(2)).street2)) {
                                values.put("street2", ((DistributorEditLocation) mViewPageradapter.getItem(2)).street2.getText().toString());
                            }

                            // Zip is written only when validateNumber accepts it with true as the
                            // last argument; otherwise the key is left out.
                            if(ValidationHelper.validateNumber(mContext, ((DistributorEditLocation) mViewPageradapter.getItem(2)).zip,true)) {
                                values.put("zip", ((DistributorEditLocation) mViewPageradapter.getItem(2)).zip.getText().toString());
                            }

                            // Coordinates are written only when above 0.0, so a value of 0.0 or
                            // below leaves the stored latitude or longitude unchanged.
                            if(((DistributorEditLocation) mViewPageradapter.getItem(2)).partner_lat > 0.0){
                                values.put("partner_latitude", ((DistributorEditLocation) mViewPageradapter.getItem(2)).partner_lat);
                            }

                            if(((DistributorEditLocation) mViewPageradapter.getItem(2)).partner_long > 0.0){
                                values.put("partner_longitude", ((DistributorEditLocation) mViewPageradapter.getItem(2)).partner_long);
                            }

                            // A failure here is printed and reported, and the save stops so that
                            // no stale zone_id or area_id is written below.
                            try{

                                // Zones are matched by exact name. The first matching row's id is
                                // reused, so duplicates are never created while a match exists.
                                ResZoneDB rzonedb = new ResZoneDB(getContext());

                                List<OEDataRow> zone_rows = rzonedb.select("name = ? ", new String[]{""+((DistributorEditLocation) mViewPageradapter.getItem(2)).st_zone});
                                if(zone_rows.size() > 0){
                                    zone_id = zone_rows.get(0).getInt("id");
                                }
                                else{
                                    // No match: a new zone row is built with an id from getNewId,
                                    // marked active, and given the state and country from the
                                    // location page; its id from create becomes zone_id.
                                    OEValues zone_values = new OEValues();
                                    zone_values.put("id",rzonedb.getNewId());
                                    zone_values.put("name",((DistributorEditLocation) mViewPageradapter.getItem(2)).st_zone);
                                    zone_values.put("active",true);
                                    zone_values.put("state",((DistributorEditLocation) mViewPageradapter.getItem(2)).st_state);
                                    zone_values.put("country",((DistributorEditLocation) mViewPageradapter.getItem(2)).st_country);
                                    zone_id = (int)rzonedb.create(zone_values);
                                }

                                ResAreaDB rareadb = new ResAreaDB(getContext());

                                // Areas are matched by exact name within the resolved zone. The
                                // first match is reused.
                                List<OEDataRow> area_rows = rareadb.select("name = ? and zone_id = ? ", new String[]{""+((DistributorEditLocation) mViewPageradapter.getItem(2)).st_area, ""+zone_id});
                                if(area_rows.size() > 0){
                                    area_id = area_rows.get(0).getInt("id");
                                }
                                else{
                                    // No match: a new area is created under the resolved zone,
                                    // with the city as locality and the zip text as postal code.
                                    OEValues area_values = new OEValues();
                                    area_values.put("id",rareadb.getNewId());
                                    area_values.put("name",((DistributorEditLocation) mViewPageradapter.getItem(2)).st_area);
                                    area_values.put("locality",((DistributorEditLocation) mViewPageradapter.getItem(2)).st_city);
                                    area_values.put("postalcode",((DistributorEditLocation) mViewPageradapter.getItem(2)).zip.getText().toString());
                                    area_values.put("zone_id",zone_id);
                                    area_values.put("active",true);
                                    area_id = (int)rareadb.create(area_values);
                                }

                            }
                            catch (Exception e){
                                e.printStackTrace();
                                Toast.makeText(mContext,"Unable to save zone and area",Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // City, zone_id and area_id are written on every save, from the
                            // lookup above.
                            values.put("city", ((DistributorEditLocation) mViewPageradapter.getItem(2)).st_city);
                            values.put("zone_id",zone_id);
                            values.put("area_id",area_id);

                            // The three flags from the info page are written on every save,
                            // whatever their values.
                            values.put("smart_phone", ((DistributorEditInfo) mViewPageradapter.getItem(3)).has_smartphone);
                            values.put("printer", ((DistributorEditInfo) mViewPageradapter.getItem(3)).has_printer);
                            values.put("internet", ((DistributorEditInfo) mViewPageradapter.getItem(3)).has_internet);

                            // The info page's text fields are stored as plain strings with no
                            // number or date parsing, each only when non-empty.
                            if(!ValidationHelper.isEmpty(mContext, ((DistributorEditInfo) mViewPageradapter.getItem(3)).txt_license)) {
                                values.put("license", ((DistributorEditInfo) mViewPageradapter.getItem(3)).txt_license.getText().toString());
                            }

                            if(!ValidationHelper.isEmpty(mContext, ((DistributorEditInfo) mViewPageradapter.getItem(3)).txt_reasons_for_joining)) {
                                values.put("reasons_for_joining", ((DistributorEditInfo) mViewPageradapter.getItem(3)).txt_reasons_for_joining.getText().toString());
                            }

                            if(!ValidationHelper.isEmpty(mContext, ((DistributorEditInfo) mViewPageradapter.getItem(3)).txt_experience)) {
                                values.put("experience", ((DistributorEditInfo) mViewPageradapter.getItem(3)).txt_experience.getText().toString());
                            }

                            if(!ValidationHelper.isEmpty(mContext, ((DistributorEditInfo) mViewPageradapter.getItem(3)).txt_investment_capacity)) {
                                values.put("investment_capacity", ((DistributorEditInfo) mViewPageradapter.getItem(3)).txt_investment_capacity.getText().toString());
                            }

                            if(!ValidationHelper.isEmpty(mContext, ((DistributorEditInfo) mViewPageradapter.getItem(3)).txt_self_investment)) {
                                values.put("self_investment", ((DistributorEditInfo) mViewPageradapter.getItem(3)).txt_self_investment.getText().toString());
                            }

                            if(!ValidationHelper.isEmpty(mContext, ((DistributorEditInfo) mViewPageradapter.getItem(3)).txt_borrowed_investment)) {
                                values.put("borrowed_investment", ((DistributorEditInfo) mViewPageradapter.getItem(3)).txt_borrowed_investment.getText().toString());
                            }

                            if(!ValidationHelper.isEmpty(mContext, ((DistributorEditInfo) mViewPageradapter.getItem(3)).txt_expected_roi)) {
                                values.put("expected_roi", ((DistributorEditInfo) mViewPageradapter.getItem(3)).txt_expected_roi.getText().toString());
                            }

                            if(!ValidationHelper.isEmpty(mContext, ((DistributorEditInfo) mViewPageradapter.getItem(3)).txt_no_of_smartphones)) {
                                values.put("no_of_smartphones", ((DistributorEditInfo) mViewPageradapter.getItem(3)).txt_no_of_smartphones.getText().toString());
                            }

                            if(!ValidationHelper.isEmpty(mContext, ((DistributorEditInfo) mViewPageradapter.getItem(3)).txt_no_of_computers)) {
                                values.put("no_of_computers", ((DistributorEditInfo) mViewPageradapter.getItem(3)).txt_no_of_computers.getText().toString());
                            }

                            if(!ValidationHelper.isEmpty(mContext, ((DistributorEditInfo) mViewPageradapter.getItem(3)).txt_marriage_date)) {
                                values.put("marriage_date", ((DistributorEditInfo) mViewPageradapter.getItem(3)).txt_marriage_date.getText().toString());
                            }

                            if(!ValidationHelper.isEmpty(mContext, ((DistributorEditInfo) mViewPageradapter.getItem(3)).txt_name_of_spouse)) {
                                values.put("name_of_spouse", ((DistributorEditInfo) mViewPageradapter.getItem(3)).txt_name_of_spouse.getText().toString());
                            }

                            if(!ValidationHelper.isEmpty(mContext, ((DistributorEditInfo) mViewPageradapter.getItem(3)).txt_no_of_male_children)) {
                                values.put("no_of_male_children", ((DistributorEditInfo) mViewPageradapter.getItem(3)).txt_no_of_male_children.getText().toString());
                            }

                            if(!ValidationHelper.isEmpty(mContext, ((DistributorEditInfo) mViewPageradapter.getItem(3)).txt_no_of_female_children)) {
                                values.put("no_of_female_children", ((DistributorEditInfo) mViewPageradapter.getItem(3)).txt_no_of_female_children.getText().toString());
                            }

                            if(!ValidationHelper.isEmpty(mContext, ((DistributorEditInfo) mViewPageradapter.getItem(3)).txt_main_business)) {
                                values.put("main_business", ((DistributorEditInfo) mViewPageradapter.getItem(3)).txt_main_business.getText().toString());
                            }

                            // Active, supplier and class_type are set to these fixed values on
                            // every save, in both create and edit mode.
                            values.put("active", true);
                            values.put("supplier", true);
                            values.put("class_type", "b");

                            if(values.size() > 0){

                                // The local write has to succeed before any sync is started; on
                                // failure a toast is shown, the method returns, and the wizard
                                // stays open.
                                try{
                                    distributorDB = new DistributorDB(mContext);

                                    if(edit){
                                        distributorDB.update(values,dist_id);
                                    }
                                    else {
                                        // In create mode the id returned by the local create
                                        // becomes dist_id.
                                        dist_id = (int)distributorDB.create(values);
                                    }

                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                    Toast.makeText(mContext,"Unable to fetch distributor record",Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                // Two callables go to PerformBackGroundTask with the "Updating
                                // ..." message: the first does the server sync, the second returns
                                // to the distributor list.
                                PerformBackGroundTask(mContext, "Updating ...", new Callable<String>() {
                                    @Override
                                    public String call() {

                                        try{

                                            // Zones and areas, which this save may have just
                                            // created locally, are synced ahead of the distributor
                                            // upload that refers to them through zone_id and
                                            // area_id.
                                            ResZoneDB.PerformSyncData(getActivity());
                                            ResAreaDB.PerformSyncData(getActivity());

                                            // The upload takes the records chosen by
                                            // SelectForUpload, not just the values written above,
                                            // and the callback below handles the server's reply.
                                            JSONObject syncvalues = distributorDB.SelectForUpload();
                                            distributorDB.getOEInstance().PushToServer(syncvalues, new BaseSyncHandleCallBack() {
                                                @Override
                                                public boolean SyncHandleCallBack(OdooResult result) throws Exception {

                                                    JSONArray syncArray = result.getSyncRecordsJSONArray();
                                                    // Each synced record in the reply is handled in
                                                    // turn; an empty array does nothing and sends no
                                                    // broadcast.
                                                    for (int index = 0; index < syncArray.length(); index++) {
                                                        JSONObject jsonObject = syncArray.getJSONObject(index);

                                                        // A negative old_id is replaced by its new_id in
                                                        // dependent rows through
                                                        // UpdateDistributorDependencies; for example old_id
                                                        // -3 with new_id 57 moves links from -3 to 57.
                                                        // Non-negative ids are left alone.
                                                        if(jsonObject.getInt("old_id") < 0){
                                                            DistributorDB.UpdateDistributorDependencies(mContext, jsonObject.getInt("old_id"), jsonObject.getInt("new_id"));
                                                        }

                                                        // The broadcast is sent once per synced record, so a
                                                        // reply with two records sends it twice.
                                                        Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                                        intent.putExtra("status", "Distributor Sync Completed");

                                                        getActivity().sendBroadcast(intent);
                                                    }

                                                    return true;
                                                }
                                            });

                                        }
                                        catch (Exception e){
                                            // A sync failure is only printed; the local record
                                            // written above stays in place.
                                            e.printStackTrace();
                                        }

                                        return null;
                                    }
                                }, new Callable<String>() {
                                    @Override
                                    public String call() {

                                        // Runs as the second callable and leaves the wizard for
                                        // the distributor list.
                                        scope.main().startChildFragment(new DistributorList(), null, false);

                                        return null;
                                    }
                                });
                            }
                        }

                    }

                }

            }
        });

        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Another instance may have replaced the shared static buttons; they are cleared only when
        // backbtn is still this view's button, so a newer wizard keeps its own.
        if (mView != null && backbtn == mView.findViewById(R.id.distributor_edit_backbtn)) {
            backbtn = null;
            nextbtn = null;
        }
    }

    @Override
    public void onLocationSelected(LatLng location) throws Exception {
        // Hands the picked point to the location page, whose fields the save reads through
        // partner_lat and partner_long.
        location_fragment.onDistributorLocationSelected(location);
    }

}
