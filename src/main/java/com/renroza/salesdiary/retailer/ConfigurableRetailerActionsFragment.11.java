package com.renroza.salesdiary.retailer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;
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
import com.renroza.salesdiary.contact.ContactDB;
import com.renroza.salesdiary.contact.ContactService;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.distributor.DistributorSupplierRelDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.payment.NewCollectPayment;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class ConfigurableRetailerActionsFragment extends BaseFragment {

    private OEDataRow retailerRow;
    private TextView contactName;
    private TextView gstID;
    private TextView panNumber;
    private TextView emailID;

    /**
     * Exactly one mapping opens the payment screen directly, with only supplier_id set; bg_id is
     * added only on the picker path. Several mappings go to the picker, and none shows an error.
     */
    private void ValidateInvoiceSupplier(final Bundle args) {
        try {
            List<OEDataRow> rows = new DistributorSupplierRelDB(mContext)
                    .selectRaw("customer_id = " + OEUser.current(mContext).getPartnerId());
            if (rows.size() > 0) {
                if (rows.size() == 1) {
                    args.putInt("supplier_id", rows.get(0).getInt("supplier_id"));
                    scope.main().startChildFragment(new NewCollectPayment(), args, true);
                } else {
                    // Several suppliers mapped: let the user pick one
                    SelectInvoiceSupplier(args);
                }
            } else {
                ShowAlertDialog(mContext, "Error", "No Supplier Mapping Found For Van");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext,"Error Whiile Fetching Customer Supplier Map for Van",Toast.LENGTH_SHORT).show();
        }
    }

    private void SelectInvoiceSupplier(final Bundle args) {

        final List<SpinnerObject> distributorList = new ArrayList<>();

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        /*
        Inflate Popup xml from distributor_selector_popup
        */
        View popupLayout = inflater.inflate(R.layout.distributor_selector_popup, null);
        final Spinner spn_distributor = (Spinner) popupLayout.findViewById(R.id.spn_distributor);
        TextView txt_popup_title = (TextView) popupLayout.findViewById(R.id.popup_title);
        txt_popup_title.setText("Select Invoice Supplier");

        // Creating the PopupWindow
        final PopupWindow popupWindow = new PopupWindow(popupLayout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        try {
            List<OEDataRow> customerSupplierRows = new ArrayList<>();

            // Only active distributors are listed. Because the WHERE clause tests rd.active,
            // mapped suppliers with no active distributor row drop out, so this can be empty even
            // after ValidateInvoiceSupplier found mappings.
            Cursor cursor = new DistributorDB(mContext).RawQuery("select csr.supplier_id, rd.name,csr.bg_id from customer_supplier_rel csr  left join res_distributor rd on rd.id = csr.supplier_id where rd.active='true' and  csr.customer_id = " + OEUser.current(mContext).getPartnerId());
            if (cursor.moveToFirst()) {
                int counter = 0;
                do {
                    final OEDataRow dataRow = new OEDataRow();
                    dataRow.put("supplier_id", cursor.getInt(0));
                    dataRow.put("name", cursor.getString(1));
                    dataRow.put("bg_id", cursor.getInt(2));
                    customerSupplierRows.add(dataRow);
                    // The counter starts at 0 and rises once per row, so this id equals the index
                    // of dataRow in customerSupplierRows.
                    distributorList.add(new SpinnerObject(counter++, cursor.getString(1)));
                } while (cursor.moveToNext());
            } else {
                new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Oops!!")
                        .setContentText("Failed to find distributors. Contact support team !!")
                        .show();
                // Returning here skips showing the popup and the dimming, so nothing needs to be
                // reset.
                return;
            }

            spn_distributor.setAdapter(new ArrayAdapter(mContext, R.layout.spinner_item_newui, distributorList));

            Button btnAddToReport = (Button) popupLayout.findViewById(R.id.btn_add_distributor_to_report);
            btnAddToReport.setText("SET SUPPLIER");

            ImageView supplier_icon =
                    (ImageView) popupLayout.findViewById(R.id.spn_distributor_image);
            supplier_icon.setImageDrawable(mContext.getResources()
                    .getDrawable(R.drawable.icon_distributor));

            supplier_icon.setPadding(5, 5, 5, 5);
            btnAddToReport.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) {
                    try {
                        // The spinner item's id is the counter value given at build time, which is
                        // the row's position in customerSupplierRows, since both lists are filled
                        // in the same loop. If either list is filled or reordered on its own, this
                        // lookup picks the wrong supplier or throws.
                        int id = customerSupplierRows.get((int) ((SpinnerObject) spn_distributor.getSelectedItem()).getId()).getInt("supplier_id");
                        int bg_id = customerSupplierRows.get((int) ((SpinnerObject) spn_distributor.getSelectedItem()).getId()).getInt("bg_id");
                        args.putInt("supplier_id", id);
                        args.putInt("bg_id", bg_id);
                        scope.main().startChildFragment(new NewCollectPayment(), args, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(mContext, "Some Error Occured", Toast.LENGTH_LONG).show();
                    }
                    // The popup is dismissed even when navigation failed, which also clears the
                    // dim through the dismiss listener.
                    popupWindow.dismiss();
                }
            });
            Button btnCancel = (Button) popupLayout.findViewById(R.id.btn_add_distributor_to_report_cancel);
            btnCancel.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) {
                    popupWindow.dismiss();
                }
            });

            popupWindow.setOutsideTouchable(true);
            // Focusable lets the spinner open its dropdown and lets back dismiss the popup.
            // Outside touches dismiss it too, and the dismiss listener resets the dim.
            popupWindow.setFocusable(true);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                }
            });
            final MainActivity mainActivity = new AppScope(mContext).main();
            // Foreground alpha 220 out of 255 dims the main frame behind the popup. The dismiss
            // listener sets it back to 0.
            mainActivity.mainframe.getForeground().setAlpha(220);
            // Posting to the drawer layout delays showAtLocation until the view can be used as the
            // popup's anchor.
            mainActivity.mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    popupWindow.showAtLocation(mainActivity.mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showAddAddressPopup(final Context context, final int contact_id, final String type, final String mode) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupLayout = inflater.inflate(R.layout.create_address_popup, null);
        // MATCH_PARENT makes this popup cover the whole window.
        final PopupWindow popupWindow = new PopupWindow(popupLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        final OEValues changeData = new OEValues();
        ImageView imgLocation =
                (ImageView) popupLayout.findViewById(R.id.locationPicker);
        final EditText locEditText = (EditText) popupLayout.findViewById(R.id.updateLocationPicker);
        // The location field cannot be typed into; only the picker callback or the update-mode
        // load writes it.
        locEditText.setClickable(false);
        locEditText.setEnabled(false);
        final EditText street1 = (EditText) popupLayout.findViewById(R.id.street1Address);
        final EditText street2 = (EditText) popupLayout.findViewById(R.id.street2Address);
        final EditText pinCode = (EditText) popupLayout.findViewById(R.id.pincode);
        final EditText cityEditText = (EditText) popupLayout.findViewById(R.id.city);
        Button OkNumButton = (Button) popupLayout.findViewById(R.id.okNumButton);
        // Mode is matched case-insensitively. Any value other than "update" creates a new contact
        // on OK.
        if(mode.equalsIgnoreCase("update")){
            OkNumButton.setText("Update");
        }
        Button CancelNumButton = (Button) popupLayout.findViewById(R.id.cancelNumButton);

        final EditText emailIDNumber = (EditText) popupLayout.findViewById(R.id.emailID);
        final EditText mobileNumber = (EditText) popupLayout.findViewById(R.id.mobileNumber);
        final EditText contactName = (EditText) popupLayout.findViewById(R.id.contactName);
        final EditText gstID = (EditText) popupLayout.findViewById(R.id.gstID);
        final EditText panNumber = (EditText) popupLayout.findViewById(R.id.panNumber);

        // One-element arrays let the anonymous callbacks write values back, because captured
        // locals must be effectively final. A null coordinate means no location has been chosen
        // yet.
        final Double [] latitudeData = new Double[1];
        latitudeData[0] =null;
        final Double [] longitudeData = new Double[1];
        longitudeData[0] =null;
        final AddressSD [] addressHolder = new AddressSD[1];
        addressHolder[0] =null;
        // The address parts start as empty strings so equalsIgnoreCase("") checks never meet a
        // null before a pick.
        final String [] state = {""};
        final String [] country = {""};
        final String [] area = {""};
        final String [] zone = {""};
        final String [] city = {""};
        final String [] pincode = {""};
        imgLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // If no location is available this returns null, the next lines throw, and the
                    // catch below swallows it, so the picker does not open.
                    Location currentLocation = MainActivity.getLocationTracker().getBestLocation();
                    double lat = 0.0;
                    double lng = 0.0;

                    lat = currentLocation.getLatitude();
                    lng = currentLocation.getLongitude();
                    LocationPicker locationPicker = new LocationPicker(lat, lng, false);
                    locationPicker.setCallback(new LocationFetchCallBack() {
                        @Override
                        public void onFetched(final Location loc) {
                            latitudeData[0] = loc.getLatitude();
                            longitudeData[0] = loc.getLongitude();
                            // The first callable only fills addressHolder. All view updates happen
                            // in the second, which reads that holder.
                            PerformAsyncTask(context, "Fetching address . . .", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    try {
                                        addressHolder[0] = LocationTracker.fetchAddressUsingGoogleMap(loc.getLatitude(), loc.getLongitude());
                                    } catch (Exception e) {
                                        // Clearing the holder makes the second callable take its
                                        // else branch and show "Location Fetch Failed".
                                        addressHolder[0] = null;
                                        return e.getMessage();
                                    }
                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() throws Exception {


                                    if (addressHolder[0] != null) {
                                        try {
                                            state[0] = addressHolder[0].state;
                                            country[0] = addressHolder[0].country;
                                            city[0] = addressHolder[0].city;
                                            zone[0] = addressHolder[0].zone;
                                            area[0] = addressHolder[0].area;
                                            pincode[0] = addressHolder[0].pincode;
                                            street1.setText(addressHolder[0].street1);
                                            street2.setText(addressHolder[0].street2);
                                            locEditText.setText(addressHolder[0].getDisplayAddress());
                                            cityEditText.setText(city[0]);
                                            pinCode.setText(pincode[0]);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            locEditText.setText("Location Unavailable");
                                        }

                                    } else {
                                        street2.setText("");
                                        locEditText.setText("Location Fetch Failed");
                                        pinCode.setText("");
                                    }
                                    // Both values are non-null here because onFetched set them. A
                                    // marker placed exactly at 0,0 is treated as a failed fetch.
                                    if (latitudeData[0] == 0.0 && longitudeData[0] == 0.0) {
                                        ShowAlertDialog(context, "Invalid Location",
                                                "Failed to fetch address. Try moving the marker around!");
                                    }
                                    return null;
                                }
                            });
                        }
                    });
                    locationPicker.show(new AppScope(context).main().getSupportFragmentManager(), "LocationPicker");
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });
        if(mode.equalsIgnoreCase("update")){
            try {
                OEDataRow DbRow = new ContactDB(context).select(contact_id);
                if (DbRow.hasField("name")) {
                    contactName.setText(DbRow.getString("name"));
                }
                if (DbRow.hasField("email")) {
                    emailIDNumber.setText(DbRow.getString("email"));
                }
                if (DbRow.hasField("mobile")) {
                    mobileNumber.setText(DbRow.getString("mobile"));
                }
                if (DbRow.hasField("gst_id")) {
                    gstID.setText(DbRow.getString("gst_id"));
                }
                if (DbRow.hasField("pan")) {
                    panNumber.setText(DbRow.getString("pan"));
                }
                if(DbRow.hasField("street")){
                    street1.setText(DbRow.getString("street"));
                }
                if(DbRow.hasField("street2")){
                    street2.setText(DbRow.getString("street2"));
                }
                if(DbRow.hasField("city")){
                    cityEditText.setText(DbRow.getString("city"));
                }
                if(DbRow.hasField("zip")){
                    pinCode.setText(DbRow.getString("zip"));
                }
                String areaName = "";
                String zoneName = "";

                if (DbRow.hasField("area_id")) {
                    // area_id is a many-to-one field; only its id is used, and the name comes from
                    // the local area table.
                    int area_id = DbRow.getM2ORecord("area_id").getID();
                    OEDataRow areaRow = new ResAreaDB(context).select(area_id);
                    if (areaRow != null) {
                        areaName = areaRow.getString("name");
                    }
                }
                if (DbRow.hasField("zone_id")) {
                    int zone_id = DbRow.getM2ORecord("zone_id").getID();
                    OEDataRow zoneRow = new ResZoneDB(context).select(zone_id);
                    if (zoneRow != null) {
                        zoneName = zoneRow.getString("name");
                    }
                }

                // Builds the label from area and zone. Area "A" with zone "Z" gives "A, Z"; only
                // zone "Z" gives "Z"; neither gives "".
                if (!areaName.equalsIgnoreCase("")) {
                    areaName += (!zoneName.equalsIgnoreCase("") ? ", " + zoneName : "");
                } else if (!zoneName.equalsIgnoreCase("")) {
                    areaName = zoneName;
                }

                locEditText.setText(areaName);

                if(DbRow.hasField("partner_latitude")){
                    latitudeData[0] = DbRow.getDouble("partner_latitude");
                }
                if(DbRow.hasField("partner_longitude")){
                    longitudeData[0] = DbRow.getDouble("partner_longitude");
                }

            }catch (Exception e){
                // In update mode any failure while loading the contact escapes this method, so the
                // popup is never shown.
                throw new RuntimeException(e);
            }
        }
            OkNumButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                final String [] errorMsg = {""};
                final String [] createdAc = {"true"};
                PerformAsyncTask(context, "Creating Contact", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        try {
                            ResAreaDB resAreaDB =
                                    new ResAreaDB(context);
                            ResZoneDB resZoneDB = new ResZoneDB(context);
                            int zone_id = 0;
                            int area_id = 0;
                            // A location counts as chosen once both coordinates are non-null. That
                            // happens after a pick, or in update mode when the stored row has
                            // partner_latitude and partner_longitude. The address strings put
                            // below come only from a pick; without one they are still empty
                            // strings.
                            if (latitudeData[0] != null && longitudeData[0]!=null) {
                                changeData.put("partner_latitude", latitudeData[0]);
                                changeData.put("partner_longitude", longitudeData[0]);
                                changeData.put("area",area[0]);
                                changeData.put("zone",zone[0]);
                                changeData.put("state",state[0]);
                                changeData.put("country",country[0]);
                                changeData.put("city",city[0]);
                                changeData.put("zip",pincode[0]);
                                changeData.put("street",street1.getText());
                                changeData.put("street2",street2.getText());
                                createdAc[0] = "true";

                            } else {
                                errorMsg[0] = "Please select the location.";
                                createdAc[0] = "false";

                            }
                            // The zone is matched by exact name. When no row matches, a zone is
                            // created locally with a fresh id, so the next contact in the same
                            // zone reuses it.
                            if (!zone[0].equalsIgnoreCase("")) {
                                // quotes in the zone name are escaped for the raw query
                                List<OEDataRow> zoneRows = resZoneDB.selectRaw("name='" + zone[0].replace("'", "''") + "'");
                                if (zoneRows.size() > 0) {
                                    zone_id = zoneRows.get(0).getInt("id");
                                } else {
                                    OEValues resZoneValues = new OEValues();
                                    resZoneValues.put("id", resZoneDB.getNewId());
                                    resZoneValues.put("name", zone[0]);
                                    resZoneValues.put("active", "true");
                                    resZoneValues.put("state", state[0]);
                                    resZoneValues.put("country", country[0]);
                                    // create returns a long id, which is narrowed to int here. A
                                    // returned 0 leaves zone_id at 0, and the area step is
                                    // skipped.
                                    zone_id = Integer.valueOf((int) resZoneDB.create(resZoneValues));
                                }

                                // The area is looked up by name within the resolved zone, so two
                                // areas with the same name in different zones stay separate rows.
                                if (!area[0].equalsIgnoreCase("") && zone_id != 0) {
                                    List<OEDataRow> areaRows = resAreaDB.select("name = ? and zone_id = ? ",
                                            new String[]{area[0], zone_id + ""});
                                    if (areaRows.size() > 0) {
                                        area_id = areaRows.get(0).getInt("id");
                                    } else {
                                        OEValues resAreaValues = new OEValues();
                                        resAreaValues.put("id", resAreaDB.getNewId());
                                        resAreaValues.put("name", area[0]);
                                        resAreaValues.put("locality", city[0]);
                                        resAreaValues.put("postalcode", pincode[0]);
                                        resAreaValues.put("zone_id", zone_id);
                                        resAreaValues.put("active", "true");
                                        area_id = Integer.valueOf((int) resAreaDB.create(resAreaValues));
                                    }
                                }
                            }
                            // area_id and zone_id are written only when both were resolved.
                            // Otherwise the record is flagged offline, for example when the pick
                            // gave no zone, or an area came with no zone.
                            if (area_id != 0 && zone_id != 0) {
                                changeData.put("area_id", area_id);
                                changeData.put("zone_id", zone_id);
                            } else {
                                // The offline flag marks a contact without resolved area and zone
                                // ids.
                                changeData.put("offline", true);
                            }
                            if(!panNumber.getText().toString().equalsIgnoreCase("")){
                                changeData.put("pan",panNumber.getText().toString());
                                createdAc[0] = "true";
                            }
                            if(!gstID.getText().toString().equalsIgnoreCase("")){
                                changeData.put("gst_id",gstID.getText().toString());
                                createdAc[0] = "true";
                            }
                            if(!emailIDNumber.getText().toString().equalsIgnoreCase("")){
                                changeData.put("email",emailIDNumber.getText().toString());
                                createdAc[0] = "true";
                            }
                            // Mobile and name are checked only while the flag is still true. Each
                            // check can set it false and replace errorMsg, so the toast shows the
                            // last failing check.
                            if(createdAc[0].equalsIgnoreCase("true")){
                                if(!mobileNumber.getText().toString().equalsIgnoreCase("")){
                                    changeData.put("mobile",mobileNumber.getText().toString());
                                    createdAc[0] = "true";
                                }else {
                                    errorMsg[0] = "Enter Mobile Number.";
                                    createdAc[0] = "false";
                                }
                            }
                            if(createdAc[0].equalsIgnoreCase("true")){
                                if(!contactName.getText().toString().equalsIgnoreCase("")){
                                    changeData.put("name",contactName.getText().toString());
                                    createdAc[0] = "true";
                                }else {
                                    errorMsg[0] = "Enter Contact Name.";
                                    createdAc[0] = "false";
                                }
                            }
                            // The contact is stored as neither supplier nor customer. The type
                            // argument and the retailer's id as parent_id describe it.
                            changeData.put("supplier", false);
                            changeData.put("customer", false);
                            changeData.put("type", type);
                            // retailerRow must be non-null here. A null throws, the catch below
                            // takes it, and the user sees "Error creating the Address.".
                            changeData.put("parent_id", retailerRow.getInt("id"));
                            changeData.getString("type");
                            if(createdAc[0].equalsIgnoreCase("true")){
                                try {
                                    if(mode.equalsIgnoreCase("update")){
                                        ContactDB contactDB = new ContactDB(context);
                                        contactDB.update(changeData,contact_id);
                                    }else {
                                        ContactDB contactDB = new ContactDB(context);
                                        contactDB.create(changeData);
                                    }
                                }catch (Exception e){
                                    // This RuntimeException is caught by the outer catch of the
                                    // same callable, so a database failure also ends as the
                                    // generic error toast rather than a crash.
                                    throw new RuntimeException(e);
                                }
                            }

                        }catch (Exception e){
                            errorMsg[0] = "Error creating the Address.";
                            createdAc[0] = "false";
                        }
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        if(createdAc[0].equalsIgnoreCase("true")){
                            PerformBackGroundTask(getActivity(), "Syncing Contacts . . .", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    List<Integer> createdContactIDArr = new ArrayList<>();
                                    // The sync list holds the retailer's id, not the id of the
                                    // contact just written.
                                    createdContactIDArr.add(retailerRow.getInt("id"));
                                    ContactService.performSyncData(getActivity(), createdContactIDArr);
                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() {
                                    Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                    intent.putExtra("status","change_request_updated");
                                    // setPackage limits the broadcast to receivers in this app's
                                    // own package.
                                    intent.setPackage(context.getPackageName());
                                    getActivity().sendBroadcast(intent);
                                    raiseSyncFinish(getActivity(),intent);
                                    // The popup closes only after the sync finishes. On validation
                                    // failure it stays open, so the user can correct the fields.
                                    popupWindow.dismiss();
                                    return null;
                                }
                            });
                        }else {
                            Toast.makeText(context,errorMsg[0],Toast.LENGTH_SHORT).show();
                        }
                        return null;
                    }
                });

            }
        });
        CancelNumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                popupWindow.dismiss();

            }
        });

        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
            }
        });
        // Same dimming as the supplier picker: 220 while open, back to 0 on dismiss.
        new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(220);
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER, 0, 50);
            }
        });
    }

}
