package com.renroza.salesdiary.projects;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResAreaDB;
import com.renroza.salesdiary.Regions.ResZoneDB;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.tracking.AddressSD;
import com.renroza.salesdiary.base.tracking.LocationFetchCallBack;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.base.widgets.LocationPicker;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.contact.ContactDB;
import com.renroza.salesdiary.contact.ContactService;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.requests.OutletChangeRequestDB;
import com.renroza.salesdiary.requests.RequestAdapter;
import com.renroza.salesdiary.retailer.ActivityAdapter;
import com.renroza.salesdiary.shelfanalysis.ShelfAnalysisDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.utils.DrawerItem;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Fragment for one project. It lists the project's BTL activities and outlet change requests, and
 * offers a full-screen popup to create or update a contact under the project.
 */
public class ProjectDetails extends BaseFragment {
    int projectID = 0;
    String starting_date = "";
    OEDataRow projectRow;
    private ActivityAdapter mActivityAdapter;
    private RequestAdapter mRequestAdapter;
    TextView address;
    TextView panNumber;
    TextView emailID;
    TextView lastActivityTime;
    @Override
    public String setFragmentTitle() {
        return "Project Details";
    }
    
    @Override
    public List<DrawerItem> drawerMenus(Context context){
        return null;
    }

    /**
     * Loads the BTL activities recorded for projectID on or after starting_date. Each row gets the
     * image data of the first matching shelf analysis, when one exists.
     */
    public class LoadBTL extends AsyncTask<String, Void, Cursor> {
        Context context;
        List<OEDataRow> itemlist;

        public LoadBTL(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            itemlist = new ArrayList<>();
        }

        @Override
        protected Cursor doInBackground(String... string) {
            Cursor cur = null;

            try {
                // Collects the ids of every activity type whose action_type is BTL. These feed the
                // IN clause below.
                List<Integer> activity_type_ids = new ArrayList<>();
                List<OEDataRow> activityrow = new BeatActivityTypeDB(context).selectRaw(
                        "action_type = 'BTL'");
                for (OEDataRow row : activityrow) {
                    activity_type_ids.add(row.getInt("id"));
                }
                // The type_id list comes from the BTL activity types collected above. The List's
                // toString gives "[3, 7]", and stripping the brackets leaves "3, 7" for the IN
                // clause. Results are newest first.
                String query = "select bat.name as type, bat.action_type, bo.comments, " +
                        "bo.device_time, bo.type_id, bo.id as activity_id, bo.mid from beat_orders " +
                        "as bo left join beat_activity_type as bat on bo.type_id = bat.id where " +
                        "bo.retailer_id = " + projectID + " AND " +
                        "bo.device_time >= '" + starting_date + "' and bo" +
                        ".type_id  in (" +
                        activity_type_ids.toString().replace("[", "").replace("]", "") +
                        ") order by bo.device_time desc";
                cur = new BeatOrdersDB(context).RawQuery(query);

                // These column names match the aliases in the query, and each row is built by
                // reading exactly these columns from the cursor.
                List<OEColumn> cols = new ArrayList<>();
                OEColumn typeid = new OEColumn("type", "Activity Type", BaseFields.varchar(50));
                cols.add(typeid);
                typeid = new OEColumn("action_type", "Action Type", BaseFields.varchar(50));
                cols.add(typeid);
                typeid = new OEColumn("comments", "Activity Comments", BaseFields.varchar(256));
                cols.add(typeid);
                typeid = new OEColumn("device_time", "Activity Date", BaseFields.datetime());
                cols.add(typeid);
                typeid = new OEColumn("type_id", "Activity Type", BaseFields.integer());
                cols.add(typeid);
                typeid = new OEColumn("activity_id", "Activity ID", BaseFields.integer());
                cols.add(typeid);
                typeid = new OEColumn("mid", "Activity MID", BaseFields.varchar(50));
                cols.add(typeid);


                // empty first row serves as the list header
                OEDataRow header = new OEDataRow();
                itemlist.add(header);


                cur.getCount();
                if (cur.moveToFirst()) {

                    do {
                        // Index 5 is activity_id only because it is the sixth column in the SELECT
                        // above; reordering the selected columns changes which value is used to
                        // look up the shelf analysis rows.
                        List<OEDataRow> shelf = new ShelfAnalysisDB(context).selectRaw("activity_id = " + cur.getInt(5));

                        OEDataRow row = new OEDataRow();
                        for (OEColumn col : cols) {
                            row.put(col.getName(), new BeatOrdersDB(context).createRowData(col, cur));
                        }
                        // Only the first shelf analysis row is used, and only when it has a datas
                        // field. Rows without one get no image key.
                        if (shelf.size() > 0) {
                            if (shelf.get(0).hasField("datas")) {
                                row.put("image", shelf.get(0).getString("datas"));
                            }
                        }
                        itemlist.add(row);
                    } while (cur.moveToNext());
                }
                // The cursor is closed before it is returned, so onPostExecute must read only
                // itemlist and never the cursor. If the query threw, cur is null and itemlist
                // holds just the header row.
                if (cur != null)
                    cur.close();
            } catch (Exception e) {
                e.printStackTrace();
            }


            // The returned cursor is either already closed or null. It is passed on only to
            // satisfy the AsyncTask result type.
            return cur;
        }

        @Override
        protected void onPostExecute(Cursor cur) {
            super.onPostExecute(cur);
            try {
                mActivityAdapter.setData(context, itemlist, projectID,0,0);
                // itemlist always starts with the header row, so a size of 1 or less means no
                // activity was found. The last-activity label is then hidden.
                if(itemlist.size() <= 1){
                    lastActivityTime.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("RetailerDialog->BTL", e.getMessage());
            }
        }
    }

    /**
     * Loads the outlet change requests whose outlet_id is projectID, newest request date first.
     */
    private class LoadRequests extends AsyncTask<String, Void, List<OEDataRow>> {
        Context context;

        public LoadRequests(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<OEDataRow> doInBackground(String... sqlstring) {
            List<OEDataRow> itemlist = new ArrayList<>();

            // empty first row serves as the list header
            OEDataRow header = new OEDataRow();
            itemlist.add(header);
            try {
                // A failed query is only logged, so the adapter still receives a list holding just
                // the header row.
                itemlist.addAll(new OutletChangeRequestDB(context).selectRaw(
                                "outlet_id = " + projectID, "order by req_date desc"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            return itemlist;
        }

        @Override
        protected void onPostExecute(List<OEDataRow> list) {
            super.onPostExecute(list);
            try {
                mRequestAdapter.setData(context, list, projectID);
                mRequestAdapter.notifyDataSetChanged();

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("RetailerDialog->Comp", e.getMessage());
            }

        }
    }

    /**
     * mode "update", in any letter case, prefills the form from contact_id and saves with update.
     * Any other mode creates a new contact. type is stored unchanged in the contact's type field.
     */
    private void showAddAddressPopup(final Context mContext, final int contact_id, final String type, final String mode) {

        final LayoutInflater layoutInflater
                = (LayoutInflater) mContext.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);
        final View popupView;
        popupView = layoutInflater.inflate(R.layout.create_address_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup
                .LayoutParams
                .MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        final OEValues changeData = new OEValues();

        final ImageView locationPicker = (ImageView) popupView.findViewById(R.id.locationPicker);
        final EditText updateLocationPicker = (EditText) popupView.findViewById(R.id.updateLocationPicker);
        updateLocationPicker.setClickable(false);
        updateLocationPicker.setEnabled(false);
        final EditText street1 = (EditText) popupView.findViewById(R.id.street1Address);
        final EditText street2 = (EditText) popupView.findViewById(R.id.street2Address);
        final EditText zipCode = (EditText) popupView.findViewById(R.id.pincode);
        final EditText city = (EditText) popupView.findViewById(R.id.city);

        final Button btn_ok = (Button) popupView.findViewById(R.id.okNumButton);
        if (mode.equalsIgnoreCase("update"))
            btn_ok.setText("Update");
        final Button btn_cancel = (Button) popupView.findViewById(R.id.cancelNumButton);

        final EditText emailID = (EditText) popupView.findViewById(R.id.emailID);
        final EditText mobileNumber = (EditText) popupView.findViewById(R.id.mobileNumber);
        final EditText contactName = (EditText) popupView.findViewById(R.id.contactName);
        final EditText gstID = (EditText) popupView.findViewById(R.id.gstID);
        final EditText panNumber = (EditText) popupView.findViewById(R.id.panNumber);

        // One-element arrays let the anonymous listeners and callables below write values back,
        // because Java only allows them to capture effectively final locals. A null here means no
        // coordinates are known yet.
        final  Double[] latitudeData = {null};
        final  Double[] longitudeData = {null};

        final AddressSD[] addressHolder = new AddressSD[1];
        addressHolder[0] = null;
        final String[] stateRef = {""};
        final String[] countryRef = {""};
        final String[] areaRef = {""};
        final String[] zoneRef = {""};
        final String[] cityRef = {""};
        final String[] zipRef = {""};
        final String[] street1Ref = {""};
        final String[] street2Ref = {""};
        final String[] emailRef = {""};
        final String[] nameRef = {""};
        final String[] mobileRef = {""};

        // in update mode, prefill the form with the stored contact
        if(mode.equalsIgnoreCase("update")){
            try {
                OEDataRow address = new ContactDB(mContext).select(contact_id);

                if(address.hasField("name")){
                    contactName.setText(address.getString("name"));
                }
                if(address.hasField("email")){
                    emailID.setText(address.getString("email"));
                }
                if(address.hasField("mobile")){
                    mobileNumber.setText(address.getString("mobile"));
                }
                if(address.hasField("gst_id")){
                    gstID.setText(address.getString("gst_id"));
                }
                if(address.hasField("pan")){
                    panNumber.setText(address.getString("pan"));
                }

                if(address.hasField("street")){
                    String streetData = address.getString("street");
                    street1.setText(streetData);
                }
                if(address.hasField("street2")){
                    String streetData = address.getString("street2");
                    street2.setText(streetData);
                }
                if(address.hasField("city")){
                    city.setText(address.getString("city"));
                }
                if(address.hasField("zip")){
                    zipCode.setText(address.getString("zip"));
                }


                // Builds the label from the linked area and zone names: "Area, Zone" when both
                // exist, one name alone when only one exists, otherwise empty.
                String areaName = "";
                String zoneName = "";
                if (address.hasField("area_id"))
                {
                    int area_id =  address.getM2ORecord("area_id").getID();
                    OEDataRow areaRow = new ResAreaDB(mContext).select(area_id);
                    if(areaRow != null)
                        areaName = areaRow.getString("name");
                }

                if (address.hasField("zone_id")) {
                    int zone_id =  address.getM2ORecord("zone_id").getID();
                    OEDataRow zoneRow = new ResZoneDB(mContext).select(zone_id);
                    if (zoneRow != null)
                        zoneName = zoneRow.getString("name");
                }
                String locationString ;
                if (!areaName.equalsIgnoreCase("")) {
                    if (!zoneName.equalsIgnoreCase(""))
                        locationString = areaName + ", " + zoneName;
                    else
                        locationString = areaName;
                } else
                {
                    if (zoneName.equalsIgnoreCase(""))
                        locationString = "";
                    else
                        locationString = zoneName;
                }
                updateLocationPicker.setText(locationString);


                // In update mode the stored coordinates are prefilled, so saving passes the
                // location check without reopening the picker. The area, zone, state and other
                // picker refs stay empty until a lookup succeeds, so such a save writes them empty
                // and sets no area or zone ids.
                if(address.hasField("partner_latitude")){
                    latitudeData[0] = address.getDouble("partner_latitude");
                }

                if(address.hasField("partner_longitude")){
                    longitudeData[0] = address.getDouble("partner_longitude");
                }

            }catch (Exception e){
                // Any failure while loading the stored contact is rethrown unchecked, so the popup
                // is not shown.
                throw new RuntimeException(e);
            }
        }

        // opens the map picker and fills the address fields from the chosen point
        locationPicker.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try
                        {
                            // The picker opens centred on the tracker's best location. If that
                            // location or the picker throws, the error is only logged and no
                            // picker appears.
                            Location loc = MainActivity.getLocationTracker().getBestLocation();
                            double lat = loc.getLatitude();
                            double lng = loc.getLongitude();
                            LocationPicker dialog = new LocationPicker(lat, lng, false);
                            dialog.setCallback(
                                    new LocationFetchCallBack() {
                                        @Override
                                        public void onFetched(Location loc) {

                                            // The coordinates are stored before the address
                                            // lookup, so a failed lookup still keeps the chosen
                                            // point for saving.
                                            latitudeData[0] = loc.getLatitude();
                                            longitudeData[0] = loc.getLongitude();
                                            BaseFragment.PerformAsyncTask(
                                                    mContext,
                                                    "Fetching address . . .",
                                                    new Callable<String>() {
                                                        @Override
                                                        public String call()
                                                                throws Exception
                                                        {
                                                            try
                                                            {
                                                                // The first callable only fills addressHolder. Views
                                                                // are touched only in the second callable, which
                                                                // reads the result. On failure the holder is reset
                                                                // to null and the message is returned.
                                                                addressHolder[0] = LocationTracker.fetchAddressUsingGoogleMap(loc.getLatitude(), loc.getLongitude());
                                                            }
                                                            catch (Exception e)
                                                            {
                                                                addressHolder[0] = null;
                                                                return e.getMessage();
                                                            }
                                                            return null;
                                                        }
                                                    },
                                                    new Callable<String>() {
                                                        @Override
                                                        public String call()
                                                                throws Exception
                                                        {
                                                            if (addressHolder[0] != null) {
                                                                try
                                                                {
                                                                    stateRef[0] = addressHolder[0].state;
                                                                    countryRef[0] = addressHolder[0].country;
                                                                    cityRef[0] = addressHolder[0].city;
                                                                    zoneRef[0] = addressHolder[0].zone;
                                                                    areaRef[0] = addressHolder[0].area;
                                                                    zipRef[0] = addressHolder[0].pincode;
                                                                    street1.setText(addressHolder[0].street1);
                                                                    street2.setText(addressHolder[0].street2);
                                                                    updateLocationPicker.setText(addressHolder[0].getDisplayAddress());
                                                                    city.setText(cityRef[0]);
                                                                    zipCode.setText(zipRef[0]);

                                                                }
                                                                catch (Exception ex)
                                                                {
                                                                    ex.printStackTrace();
                                                                    updateLocationPicker.setText("Location Unavailable");

                                                                }
                                                            }
                                                            else
                                                            {
                                                                // After a failed lookup, street1, city and the refs
                                                                // filled by any earlier lookup keep their values.
                                                                // Only street2, the zip and the location label are
                                                                // reset.
                                                                street2.setText("");
                                                                updateLocationPicker.setText("Location Fetch Failed");
                                                                zipCode.setText("");

                                                            }

                                                            // latitudeData was set in onFetched, so it is
                                                            // non-null here. A point at exactly 0,0 is treated
                                                            // as no usable fix and only triggers an alert;
                                                            // nothing is cleared.
                                                            if (latitudeData[0].doubleValue() == 0.0
                                                                    && longitudeData[0].doubleValue() == 0.0)
                                                            {
                                                                BaseFragment.ShowAlertDialog(mContext, "Invalid Location", "Failed to fetch address. Try moving the marker around!");
                                                            }
                                                            return null;
                                                        }
                                                    }
                                            );
                                        }
                                    }
                            );
                            dialog.show(new AppScope(mContext).main().getSupportFragmentManager(), "LocationPicker");
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
        );


        btn_ok.setOnClickListener(
                new SingleClickListener() {
                    @Override
                    public void onClicked(View v)
                            throws Exception
                    {
                        // Arrays carry the outcome from the saving callable to the completion
                        // callable. createRequest decides between syncing and showing errorString
                        // as a toast.
                        final String[] errorString = {""};
                        final boolean[] createRequest = {true};

                        BaseFragment.PerformAsyncTask(mContext,
                                "Creating Contact",
                                new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        try {
                                            ResAreaDB openARE = new ResAreaDB(mContext);
                                            ResZoneDB openZNE = new ResZoneDB(mContext);
                                            int area_id = 0;
                                            int zone_id = 0;

                                            // Coordinates are required. Without them errorString
                                            // is set and createRequest starts false, and the
                                            // address fields are not copied into changeData.
                                            if ((latitudeData[0] != null) && (longitudeData[0] != null)) {
                                                changeData.put("partner_latitude", latitudeData[0]);
                                                changeData.put("partner_longitude", longitudeData[0]);
                                                //address part
                                                changeData.put("area", areaRef[0]);
                                                changeData.put("zone", zoneRef[0]);
                                                changeData.put("state", stateRef[0]);
                                                changeData.put("country", countryRef[0]);
                                                changeData.put("city", cityRef[0]);
                                                changeData.put("zip", zipRef[0]);
                                                changeData.put("street", street1.getText());
                                                changeData.put("street2", street2.getText());

                                                createRequest[0] = true;
                                            } else {
                                                errorString[0] = "Please select the location.";
                                                createRequest[0] = false;
                                            }

                                            // find or create the zone, then the area inside it
                                            if (!zoneRef[0].equalsIgnoreCase("")) {
                                                List<OEDataRow> zone = openZNE.select(
                                                        "name = ?", new String[]{zoneRef[0]});
                                                if (zone.size() > 0) {
                                                    OEDataRow zoneRow = zone.get(0);
                                                    zone_id = zoneRow.getInt("id");
                                                } else {
                                                    OEValues zoneData = new OEValues();
                                                    zoneData.put("id", openZNE.getNewId());
                                                    zoneData.put("name", zoneRef[0]);
                                                    zoneData.put("active", "true");
                                                    zoneData.put("state", stateRef[0]);
                                                    zoneData.put("country", countryRef[0]);
                                                    zone_id = (int) openZNE.create(zoneData);

                                                }
                                                // The area is matched by name within the chosen
                                                // zone, so the same area name under another zone
                                                // yields a separate area row.
                                                if (!areaRef[0].equalsIgnoreCase("")&& zone_id != 0) {
                                                    List<OEDataRow> areaList = openARE.select(
                                                            "name = ? and zone_id = ? ",
                                                            new String[]{
                                                                    areaRef[0],
                                                                    "" + zone_id});
                                                    if (areaList.size() > 0) {
                                                        OEDataRow areaRow = areaList.get(0);
                                                        area_id = areaRow.getInt("id");
                                                    } else {
                                                        //CREATE NEW AREA ID;
                                                        OEValues areaData = new OEValues();
                                                        areaData.put("id", openARE.getNewId());
                                                        areaData.put("name", areaRef[0]);
                                                        areaData.put("locality", cityRef[0]);
                                                        areaData.put("postalcode", zipRef[0]);
                                                        areaData.put("zone_id", zone_id);
                                                        areaData.put("active", "true");
                                                        area_id = (int) openARE.create(areaData);
                                                    }
                                                }
                                            }
                                            // Both ids must be non-zero to link the contact. When
                                            // no zone name is known, for example without a
                                            // successful lookup, the contact is marked offline
                                            // instead.
                                            if (area_id != 0 && zone_id != 0) {
                                            changeData.put("area_id", area_id);
                                            changeData.put("zone_id", zone_id);
                                            } else {
                                            changeData.put("offline", true);
                                            }


                                            // A non-empty PAN, GST ID or email is added to
                                            // changeData and sets createRequest to true.
                                            if(!panNumber.getText().toString().equalsIgnoreCase("")){
                                                changeData.put("pan", panNumber.getText().toString());
                                                createRequest[0] = true;
                                            }

                                            if(!gstID.getText().toString().equalsIgnoreCase("")){
                                                changeData.put("gst_id", gstID.getText().toString());
                                                createRequest[0] = true;
                                            }

                                            if(!emailID.getText().toString().equalsIgnoreCase("")){
                                                changeData.put("email", emailID.getText().toString());
                                                createRequest[0] = true;
                                            }

                                            // Mobile is checked before name, so when both are
                                            // missing the toast names the mobile number. The name
                                            // check runs only if the mobile check passed.
                                            if(createRequest[0]){
                                                if(!mobileNumber.getText().toString()
                                                        .equalsIgnoreCase("")){
                                                    changeData.put("mobile", mobileNumber
                                                            .getText().toString());
                                                    createRequest[0] = true;
                                                }
                                                else{
                                                    errorString[0] = "Enter Mobile Number.";
                                                    createRequest[0] = false;
                                                }
                                            }

                                            if(createRequest[0]){
                                                if(!contactName.getText().toString()
                                                        .equalsIgnoreCase("")){
                                                    changeData.put("name", contactName
                                                            .getText().toString());
                                                    createRequest[0] = true;
                                                }
                                                else{
                                                    errorString[0] = "Enter Contact Name.";
                                                    createRequest[0] = false;
                                                }
                                            }


                                            // These fields are written on every save, in create
                                            // and in update mode alike.
                                            changeData.put("supplier", false);
                                            changeData.put("customer", false);
                                            changeData.put("type", type);
                                            // The contact is attached to the project row as its
                                            // parent. projectRow must be loaded before OK is
                                            // pressed, or this throws and the generic error is
                                            // shown.
                                            changeData.put("parent_id", projectRow.getInt("id"));
                                            changeData.getString("type");

                                            if (createRequest[0]) {
                                                try {
                                                    if (mode.equalsIgnoreCase("update")) {
                                                        new ContactDB(mContext).update(changeData, contact_id);
                                                    } else {
                                                        new ContactDB(mContext).create(changeData);
                                                    }
                                                } catch (Exception e) {
                                                    // The rethrow lands in the outer catch, which
                                                    // replaces any specific message with the generic
                                                    // error and blocks the sync.
                                                    throw new RuntimeException(e);
                                                }
                                            }

                                        } catch (Exception e) {
                                            errorString[0] = "Error creating the Address.";
                                            createRequest[0] = false;
                                        }
                                        return null;
                                    }
                                },
                                new Callable<String>() {
                                    @Override
                                    public String call()
                                            throws Exception
                                    {
                                        // This runs after the saving callable. On success a sync
                                        // starts and the popup stays open until it finishes. On
                                        // failure only the toast is shown and the form keeps its
                                        // input.
                                        if (createRequest[0]) {

                                            BaseFragment.PerformBackGroundTask(
                                                    getActivity(),
                                                    "Syncing Contacts . . .",
                                                    new Callable<String>() {
                                                        @Override
                                                        public String call()
                                                                throws Exception
                                                        {
                                                            List<Integer> contact = new ArrayList<>();
                                                            // The sync is given the project's id, not the id of
                                                            // the contact just written.
                                                            contact.add(projectRow.getInt("id"));
                                                            ContactService.performSyncData(getActivity(), contact);

                                                            return null;
                                                        }
                                                    },
                                                    new Callable<String>() {
                                                        @Override
                                                        public String call()
                                                        {
                                                            Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                                            intent.putExtra("status", "change_request_updated");
                                                            // setPackage limits the broadcast to this app's own
                                                            // receivers.
                                                            intent.setPackage(mContext.getPackageName());
                                                            getActivity().sendBroadcast(intent);
                                                            raiseSyncFinish(getActivity(),intent);
                                                            // The popup is dismissed only after the sync
                                                            // completes, which also clears the dimming through
                                                            // the dismiss listener.
                                                            popupWindow.dismiss();
                                                            return null;
                                                        }
                                                    });

                                        } else {
                                            Toast.makeText(mContext, errorString[0], Toast
                                                    .LENGTH_SHORT)
                                                    .show();
                                        }

                                        return null;

                                    }
                                }

                        );

                    }
                });

        btn_cancel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                    }
                }
        );

        // Focusable lets the EditTexts in the popup receive keyboard input and lets back or
        // outside touches dismiss it.
        popupWindow.setFocusable(true);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
            }
        });
        // The main frame's foreground alpha dims the screen behind the popup (220 of 255) while it
        // is shown. The dismiss listener above resets it to 0.
        new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(220);
        // Posting to the drawer layout delays showAtLocation until that view has been laid out and
        // attached, because a popup needs the anchor's window to be shown.
        scope.main().mDrawerLayout.post(
                new Runnable() {
                    @Override
                    public void run() {
                        popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER, 0, 50);
                    }});

    }



}
