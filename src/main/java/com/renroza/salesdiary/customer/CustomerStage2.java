/*
 * Handles the address step of customer creation. It reads a latitude/longitude pair from the
 * fragment arguments, shows it as a marker on a Google map, and reverse-geocodes it in
 * FetchLocation to fill the street, zone, area and zip fields. The map callback and the background
 * task finish asynchronously in either order, and each ends by calling onMapViewLoaded when the
 * map exists; that method adds the marker once and moves it afterwards. FetchLocation's
 * onPostExecute copies the shown values into the fragment's string fields. The next button writes
 * those strings into the same argument Bundle and passes it to CustomerPreview.
 */
package com.renroza.salesdiary.customer;

import android.content.Context;
import android.graphics.Color;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.renroza.salesdiary.Regions.ResAreaDB;
import com.renroza.salesdiary.Regions.ResZoneDB;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.support.OEDialog;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.base.widgets.LocationPicker;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.leads.LeadsMain;
import com.renroza.salesdiary.main.MainActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.List;

public class CustomerStage2 extends BaseFragment implements  LocationPicker.LocationPickerListener {
    /**
     * Holds the fragment arguments, including the incoming coordinates. The next button adds the
     * address strings to this same object before handing it on.
     */
    Bundle bundle;

    TextView txt_street, txt_street2;
    TextView txt_zipcode;
    EditText txt_zone;
    TextView txt_area;
    Spinner spn_area;
    ImageView img_location_map;
    LinearLayout btn_next, btn_cancel;

    View mView;
    /**
     * These start empty and are filled at the end of FetchLocation.onPostExecute. city, state and
     * country change only when geocoding returns an address, and state or country may become null
     * because they are assigned straight from the Address.
     */
    String street = "", street2 = "", city = "", zipcode = "", state = "", country = "";
    String area = "", zone = "";
    SupportMapFragment mapFragment = null;
    /**
     * A value of 0.0 in either coordinate means "no position" to onMapViewLoaded.
     */
    double latitude = 0.0, longitude = 0.0;

    /**
     * map stays null until onMapReady runs. marker stays null until the first onMapViewLoaded call
     * with usable coordinates.
     */
    private GoogleMap map = null;
    private Marker marker = null;

    private ResAreaDB areaDB;
    private ResZoneDB zoneDB;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bundle = getArguments();
        if (bundle != null) {
            // A missing value stays 0.0, and onMapViewLoaded treats that as no position.
            if (bundle.containsKey("latitude")) {
                latitude = bundle.getDouble("latitude");
            }
            if (bundle.containsKey("longitude")) {
                longitude = bundle.getDouble("longitude");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.customer_stage2, container, false);
        txt_street = mView.findViewById(R.id.customer_stage2_street);
        txt_street2 = mView.findViewById(R.id.customer_stage2_street2);
        txt_zipcode = mView.findViewById(R.id.customer_stage2_zipcode);
        txt_area = mView.findViewById(R.id.customer_stage2_area);
        spn_area = mView.findViewById(R.id.customer_stage2_spn_area);
        txt_zone = mView.findViewById(R.id.customer_stage2_zone);
        btn_next = mView.findViewById(R.id.customer_stage2_next);
        btn_cancel = mView.findViewById(R.id.customer_stage2_back);

        // The zone field can't be typed into from the keyboard but still accepts clicks.
        txt_zone.setFocusable(false);
        txt_zone.setClickable(true);

        // A failure in the database setup, the location checks or the map lookup is only printed.
        // The button listeners below are still attached.
        try {
            areaDB = new ResAreaDB(getActivity());
            zoneDB = new ResZoneDB(getActivity());

            // With GPS off, the tracker is asked to check the location settings. With the network
            // off, only a toast is shown. Loading continues in both cases.
            if (!MainActivity.getLocationTracker().isGpsEnabled()) {
                MainActivity.getLocationTracker().checkLocationSettings();
            }
            if (!MainActivity.getLocationTracker().isNetworkEnabled()) {
                Toast.makeText(getActivity(), "Please Enable your data conection for accurate positioning of map.", Toast.LENGTH_SHORT).show();
            }

            mapFragment = (SupportMapFragment) this.getChildFragmentManager().findFragmentById(R.id.customer_stage2_map);
            final GoogleMapOptions options = new GoogleMapOptions();
            options.mapType(GoogleMap.MAP_TYPE_NORMAL)
                    .compassEnabled(false)
                    .rotateGesturesEnabled(false)
                    .tiltGesturesEnabled(false);

            SupportMapFragment.newInstance(options);
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // The map settings are applied directly to the ready map instance. The marker
                    // is cleared so onMapViewLoaded adds a new one to this map.
                    map = googleMap;
                    marker = null;
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    map.getUiSettings().setCompassEnabled(false);
                    map.getUiSettings().setRotateGesturesEnabled(false);
                    map.getUiSettings().setTiltGesturesEnabled(false);

                    try {
                        onMapViewLoaded(map);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            // Starts the reverse geocode at the argument coordinates while the map is still
            // loading. Whichever of the two finishes last leaves the marker and camera at the same
            // point.
            new FetchLocation(getActivity(), latitude, longitude, true).execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // These values are the strings captured at the end of FetchLocation.onPostExecute.
                // They are not re-read from the text fields here.
                bundle.putString("street", street);
                bundle.putString("street2", street2);
                bundle.putString("zip", zipcode);
                bundle.putString("city", city);
                bundle.putString("state", state);
                bundle.putString("country", country);
                // The spinner overrides the area only when it is showing and has a selection. For
                // example, if the geocoder found a zone but no locality, the chosen area's
                // toString() is stored.
                if (spn_area.getVisibility() == View.VISIBLE && spn_area.getSelectedItem() != null) {
                    area = spn_area.getSelectedItem().toString();
                }
                bundle.putString("area", area);
                bundle.putString("zone", zone);
                new AppScope(mContext).main().startChildFragment(new CustomerPreview(), bundle, false);
            }
        });

        btn_cancel.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                // Goes back to LeadsMain without passing on the bundle.
                scope.main().startMainFragment(new LeadsMain(), false);
            }
        });

        return mView;
    }

    /**
     * Places or moves the single marker at the fragment's latitude/longitude and zooms to level
     * 17. It does nothing when the map is null or either coordinate is exactly 0.0.
     */
    private void onMapViewLoaded(GoogleMap googleMap) {
        if (googleMap != null) {
            if (latitude != 0.0 && longitude != 0.0) {
                try {
                    // The first call adds the marker and later calls reposition it. This keeps
                    // calls from onMapReady and onPostExecute from stacking markers.
                    if (marker == null) {
                        marker = googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)));
                        marker.showInfoWindow();
                    } else {
                        marker.setPosition(new LatLng(latitude, longitude));
                    }
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 17f));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    protected String setFragmentTitle() {
        return "Customer Create";
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // Supplies no drawer entries for this screen.
        return null;
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // Supplies no database helper for this screen.
        return null;
    }

    @Override
    public void onLocationSelected(LatLng location) throws Exception {
    }

    /**
     * Shows a dialog in onPreExecute, resolves an Address off the main thread, and then updates
     * the views and fragment fields in onPostExecute on the main thread. Its latitude/longitude
     * fields shadow the fragment's. onMapViewLoaded reads the fragment's own values.
     */
    public class FetchLocation extends AsyncTask<String, String, String> {
        OEDialog pdialog = null;

        Context context;
        double latitude;
        double longitude;
        boolean getAddress;
        private Address address;

        public FetchLocation(Context context, double latitude, double longitude, boolean getAddress) {
            this.context = context;
            this.latitude = latitude;
            this.longitude = longitude;
            this.getAddress = getAddress;
            this.address = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The user can cancel this dialog. It is dismissed at the end of onPostExecute.
            pdialog = new OEDialog(scope.context(), false, "Fetching Location Details from Google");
            pdialog.setCancelable(true);
            pdialog.show();
        }

        @Override
        protected String doInBackground(String... arg0) {
            // Returns "success" or the exception's message. onPostExecute ignores this result and
            // decides only on whether address is null.
            try {
                address = LocationTracker.getLocationAddress(getActivity(), latitude, longitude);
                return "success";
            } catch (Exception ex) {
                address = null;
                return ex.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {

            if (address != null) {
                try {
                    // These are cleared first, so a part the geocoder leaves out ends up as an
                    // empty string.
                    city = "";
                    zipcode = "";
                    area = "";
                    state = address.getAdminArea();
                    country = address.getCountryCode();
                    city = address.getLocality() != null ? address.getLocality() : "";

                    boolean isValid = false;
                    txt_zone.setError(null);
                    // The zone comes from the sub-admin area. isValid records whether one was
                    // found, and only then can the area spinner fallback run.
                    if (address.getSubAdminArea() != null && !address.getSubAdminArea().equalsIgnoreCase("")) {
                        txt_zone.setText(address.getSubAdminArea());
                        isValid = true;
                    } else {
                        txt_zone.setText("");
                        txt_zone.setError("Invalid Zone");
                    }
                    txt_area.setError(null);
                    // Area is chosen in this order: sub-locality, then locality, then a spinner of
                    // locally stored areas for the zone. For example, with sub-locality null and
                    // locality "Springfield", the area text becomes "Springfield".
                    if (address.getSubLocality() != null && !address.getSubLocality().equalsIgnoreCase("")) {
                        txt_area.setText(address.getSubLocality());
                    } else if (address.getLocality() != null && !address.getLocality().equalsIgnoreCase("")) {
                        txt_area.setText(address.getLocality());
                    } else {
                        txt_area.setText("");

                        // No area from the geocoder: offer the known areas of the zone instead
                        if (isValid) {
                            ArrayList<SpinnerObject> list = new ArrayList<>();
                            try {
                                // Finds the zone row by its displayed name, takes the first
                                // match's id, and loads the areas with that zone_id. On no match
                                // or an exception the list stays empty, but the empty spinner is
                                // still shown.
                                List<OEDataRow> zoneRecords = new ResZoneDB(mContext).select("name = ? ", new String[]{"" + txt_zone.getText().toString()});
                                if (zoneRecords.size() > 0) {
                                    List<OEDataRow> records = new ResAreaDB(mContext).select("zone_id = ? ", new String[]{"" + zoneRecords.get(0).getInt("id")});
                                    if (records != null && records.size() > 0) {
                                        SpinnerObject object = null;
                                        for (OEDataRow record : records) {
                                            object = new SpinnerObject(record.getInt("id"), record.getString("name"));
                                            list.add(object);
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            ArrayAdapter<SpinnerObject> adapter = new ArrayAdapter<SpinnerObject>(getActivity(), R.layout.spinner_item_newui, list);
                            spn_area.setAdapter(adapter);

                            txt_area.setVisibility(View.GONE);
                            spn_area.setVisibility(View.VISIBLE);
                        }
                    }

                    // Black means the area name exists in the local area table; green means it
                    // came only from the geocoder. In the spinner case the text is empty, so no
                    // colour is set.
                    area = txt_area.getText().toString();
                    if (!area.equalsIgnoreCase("")) {
                        if (areaDB.select("name = ? ", new String[]{area}).size() > 0) {
                            // Odoo Area;
                            txt_area.setTextColor(Color.BLACK);
                        } else {
                            // Fetched Area;
                            txt_area.setTextColor(Color.GREEN);
                        }
                    }

                    // The zipcode field keeps the code alone, while the visible text puts the city
                    // before it. For example, city "Springfield" and code "12345" display as
                    // "Springfield 12345".
                    if (address.getPostalCode() != null && !address.getPostalCode().equalsIgnoreCase("")) {
                        zipcode = address.getPostalCode();
                        txt_zipcode.setText(city + " " + address.getPostalCode());
                    } else {
                        txt_zipcode.setText("");
                    }
                    // Same colour rule as the area: black if the zone name is in the local zone
                    // table, green otherwise.
                    String zoneName = txt_zone.getText().toString();
                    if (!zoneName.equalsIgnoreCase("")) {
                        if (zoneDB.select("name = ? ", new String[]{zoneName}).size() > 0) {
                            // Odoo Zone;
                            txt_zone.setTextColor(Color.BLACK);
                        } else {
                            // Fetched Zone;
                            txt_zone.setTextColor(Color.GREEN);
                        }
                    }

                    Bundle extras = address.getExtras();
                    if (extras != null && extras.containsKey("webapi") && extras.getBoolean("webapi")) {
                        if (address.getAddressLine(0) != null) {
                            txt_street.setText(address.getAddressLine(0));
                        } else {
                            txt_street.setText("");
                        }
                        if (address.getAddressLine(1) != null && !address.getAddressLine(1).equalsIgnoreCase("")) {
                            txt_street2.setText(address.getAddressLine(1));
                        } else if (address.getAddressLine(2) != null && !address.getAddressLine(2).equalsIgnoreCase("")) {
                            txt_street2.setText(address.getAddressLine(2));
                        } else {
                            txt_street2.setText("");
                        }

                    } else {
                        String street1 = address.getAddressLine(0);
                        if (address.getCountryName() != null) {
                            street1 = street1.replace(address.getCountryName(), "").replaceAll("  ", "");
                            street1 = street1.replaceAll(", ,", "").replaceAll(",,", "");
                            street1 = street1.replaceAll(", $", "").replaceAll(",$", "");
                        }
                        if (address.getPostalCode() != null) {
                            street1 = street1.replace(address.getPostalCode(), "").replaceAll("  ", "");
                            street1 = street1.replaceAll(", ,", "").replaceAll(",,", "");
                            street1 = street1.replaceAll(", $", "").replaceAll(",$", "");
                        }
                        if (address.getAdminArea() != null) {
                            street1 = street1.replace(address.getAdminArea(), "").replaceAll("  ", "");
                            street1 = street1.replaceAll(", ,", "").replaceAll(",,", "");
                            street1 = street1.replaceAll(", $", "").replaceAll(",$", "");
                        }
                        if (address.getSubAdminArea() != null) {
                            street1 = street1.replace(address.getSubAdminArea(), "").replaceAll("  ", "");
                            street1 = street1.replaceAll(", ,", "").replaceAll(",,", "");
                            street1 = street1.replaceAll(", $", "").replaceAll(",$", "");
                        }
                        if (address.getLocality() != null) {
                            street1 = street1.replace(address.getLocality(), "").replaceAll("  ", "");
                            street1 = street1.replaceAll(", ,", "").replaceAll(",,", "");
                            street1 = street1.replaceAll(", $", "").replaceAll(",$", "");
                        }
                        if (address.getSubLocality() != null) {
                            street1 = street1.replace(address.getSubLocality(), "").replaceAll("  ", "");
                            street1 = street1.replaceAll(", ,", "").replaceAll(",,", "");
                            street1 = street1.replaceAll(", $", "").replaceAll(",$", "");
                            // In this branch street2 is set only when a sub-locality exists;
                            // otherwise it keeps its current text.
                            txt_street2.setText(address.getSubLocality());
                        }
                        txt_street.setText(street1);
                    }

                    // Moves the marker only if the map is already ready. Otherwise onMapReady
                    // places it later.
                    if (map != null) {
                        onMapViewLoaded(map);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // No address was found. The fields are cleared and the area input switches to the
                // spinner, while the street text is left as it was.
                txt_street2.setText("");
                txt_zone.setText("");
                txt_area.setText("");
                txt_area.setVisibility(View.GONE);
                spn_area.setVisibility(View.VISIBLE);
                txt_zipcode.setText("");
            }
            // Captures the shown values for the next button. area is read from the text view here,
            // so a spinner choice is picked up only at click time.
            street = txt_street.getText().toString();
            street2 = txt_street2.getText().toString();
            area = txt_area.getText().toString();
            zone = txt_zone.getText().toString();
            // Runs after every view update on both branches, because exceptions in the success
            // branch are caught above.
            pdialog.dismiss();
            super.onPostExecute(result);
        }
    }

}
