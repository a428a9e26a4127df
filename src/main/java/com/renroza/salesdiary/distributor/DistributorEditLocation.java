/*
 * Edits a distributor's address and map position as one page of DistributorEditMain. In edit mode
 * it loads the stored record by the id that DistributorEditMain holds statically. It fills the
 * street, zip, zone and area views and fetches a static map image around the stored coordinates.
 * Tapping the pick-location button opens a LocationPicker whose result goes to the parent
 * fragment. onDistributorLocationSelected then stores the new coordinates and runs FetchLocation,
 * which reverse-geocodes them and refreshes the map and address fields. The st_* fields and
 * partner_lat/partner_long hold the current selection between these steps.
 */
package com.renroza.salesdiary.distributor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.support.OEDialog;
import com.renroza.salesdiary.base.tracking.AddressSD;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.base.widgets.LocationPicker;
import com.renroza.salesdiary.main.MainActivity;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import in.renroza.base.orm.OEDataRow;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;

public class DistributorEditLocation extends Fragment {

    EditText street, street2;
    TextView zip, zone, area;
    Button next, back;
    OEDataRow distrow;
    int dist_id;
    Button picklocation;
    ImageView mapimage;
    Bitmap image;
    /**
     * Address parts from the stored record or from the last geocoding result; st_city, st_state
     * and st_country are set only by FetchLocation.
     */
    String st_zipcode, st_city, st_state, st_country, st_zone, st_area;
    /**
     * Selected coordinates. They stay 0.0 until they are read from the record or picked, so with
     * no stored point the picker opens at 0,0.
     */
    Double partner_lat = 0.0, partner_long = 0.0;
    View mView = null;
    /**
     * Receives the picker's result, so it has to be set through setParentFragment before the
     * picker is opened.
     */
    private DistributorEditMain parentFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.distributor_edit_location, container, false);

        street = mView.findViewById(R.id.distributor_edit_location_street);
        street2 = mView.findViewById(R.id.distributor_edit_location_street2);

        zip = mView.findViewById(R.id.distributor_edit_location_zip);
        zone = mView.findViewById(R.id.distributor_edit_location_zone);
        area = mView.findViewById(R.id.distributor_edit_location_area);


        next = (Button) mView.findViewById(R.id.distributor_edit2_next);
        back = (Button) mView.findViewById(R.id.distributor_edit2_back);
        picklocation = mView.findViewById(R.id.distributor_edit_location_picklocation);
        mapimage = mView.findViewById(R.id.distributor_edit_location_mapimage);

        // These location checks only warn; the form still opens when GPS or network is off, and
        // checkLocationSettings is requested only when GPS is off.
        if (!MainActivity.getLocationTracker().isGpsEnabled())
            MainActivity.getLocationTracker().checkLocationSettings();
        if (!MainActivity.getLocationTracker().isNetworkEnabled()) {
            Toast.makeText(getActivity(), "Please Enable your data conection for accurate positioning of map.", Toast.LENGTH_SHORT).show();
        }

        // The record is loaded only when DistributorEditMain flags edit mode; for a new
        // distributor the fields stay empty and no map is fetched.
        if (DistributorEditMain.edit) {
            dist_id = DistributorEditMain.dist_id;
            // A failed select leaves distrow null, so the field copying below is skipped and only
            // the toast reports it.
            try {
                distrow = new DistributorDB(getContext()).select(dist_id);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), "Failed to get distributor record", Toast.LENGTH_SHORT).show();
            }
            if (distrow != null) {
            if (distrow.hasField("street")) {
                // An empty text field comes back as the text "null", which is skipped so that the
                // view stays empty instead of showing that word.
                if (!distrow.getString("street").equalsIgnoreCase("null")) {
                    street.setText(distrow.getString("street"));
                }
            }
            if (distrow.hasField("street2")) {
                if (!distrow.getString("street2").equalsIgnoreCase("null")) {
                    street2.setText(distrow.getString("street2"));
                }
            }
            if (distrow.hasField("zip")) {
                if (!distrow.getString("zip").equalsIgnoreCase("null")) {
                    zip.setText(distrow.getString("zip"));
                }
            }
            // Many-to-one fields are shown by their name, and the same names are kept in st_area
            // and st_zone.
            if (distrow.hasField("area_id")) {
                if (distrow.getM2ORecord("area_id").getValue() != null) {
                    area.setText(distrow.getM2ORecordValue("area_id", "name"));
                    st_area = distrow.getM2ORecordValue("area_id", "name");
                }
            }
            if (distrow.hasField("zone_id")) {
                if (distrow.getM2ORecord("zone_id").getValue() != null) {
                    zone.setText(distrow.getM2ORecordValue("zone_id", "name"));
                    st_zone = distrow.getM2ORecordValue("zone_id", "name");
                }
            }
            if (distrow.hasField("partner_latitude")) {
                // A coordinate stored as "false" counts as unset and leaves the 0.0 default.
                if (!distrow.getString("partner_latitude").equalsIgnoreCase("false"))
                    partner_lat = distrow.getDouble("partner_latitude");
            }
            if (distrow.hasField("partner_longitude")) {
                if (!distrow.getString("partner_longitude").equalsIgnoreCase("false"))
                    partner_long = distrow.getDouble("partner_longitude");
            }
            }

            // Static map request sized to the ImageView, with one red marker at the stored point.
            // %7C is the URL-encoded "|" between marker style and location. It is posted so the
            // ImageView is laid out and has its size, and downloaded off the main thread. On
            // failure the error is printed and the image is left unchanged.
            mapimage.post(new Runnable() {
                @Override
                public void run() {
                    // The one-element array lets the background callable hand the decoded bitmap
                    // to the second callable, which sets it on the view.
                    final Bitmap[] bitmap = {null};
                    BaseFragment.PerformBackGroundTask(getActivity(), "Fetching map image", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            try {
                                URL url;
                                String Url = "https://maps.googleapis.com/maps/api/staticmap?" +
                                        "size=" + mapimage.getWidth() + "x" + mapimage.getHeight() + "&language=en&" +
                                        "key=" + MainActivity.MAP_KEY + "&" +
                                        "maptype=roadmap&markers=color:red%7Clabel:%7C" + partner_lat + "," + partner_long;
                                url = new URL(Url);
                                try (InputStream in = ((URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection())).getInputStream()) {
                                    bitmap[0] = BitmapFactory.decodeStream(in);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // A failed download or decode leaves the slot null, so the current
                            // image is kept.
                            if (bitmap[0] != null) {
                                mapimage.setImageBitmap(null);
                                mapimage.setImageBitmap(bitmap[0]);
                            }
                            return null;
                        }
                    });
                }
            });
        }

        picklocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLocationPickerDialog(partner_lat, partner_long);

            }
        });
        return mView;
    }

    /**
     * The picker starts at the given point. Its result goes to parentFragment with request code
     * 498, not to this fragment.
     */
    public void showLocationPickerDialog(double lat, double lng) {
        LocationPicker picker = new LocationPicker(lat, lng, false);
        picker.setTargetFragment(parentFragment, 498);
        picker.show(getActivity().getSupportFragmentManager(), "LocationPicker");
    }

    /**
     * The picked point is stored at once, so a later tap on the picker reopens there even if the
     * address lookup fails.
     */
    public void onDistributorLocationSelected(LatLng latLng) {
        partner_lat = latLng.latitude;
        partner_long = latLng.longitude;

        new FetchLocation(latLng.latitude, latLng.longitude).execute();
    }

    public void setParentFragment(DistributorEditMain parentFragment) {
        this.parentFragment = parentFragment;
    }

    /**
     * Reverse-geocodes one point and downloads its static map in the background. It keeps the
     * address in its own field and the bitmap in the fragment's image field for onPostExecute.
     */
    public class FetchLocation extends AsyncTask<String, String, String> {
        OEDialog pdialog = null;
        double latitude, longitude;
        boolean getAddress;
        private AddressSD address;

        public FetchLocation(double lati, double longi) {
            latitude = lati;
            longitude = longi;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pdialog = new OEDialog(getContext(), false, "Fetching Location Details from Google");
            // The user can dismiss the progress dialog, but the task keeps running and still
            // updates the views when it finishes.
            pdialog.setCancelable(true);
            pdialog.show();
        }

        @Override
        protected String doInBackground(String... arg0) {
            try {
                // A geocoding exception ends the task at once with the exception message as its
                // result, so no map is fetched and onPostExecute only closes the dialog.
                address = LocationTracker.fetchAddressUsingGoogleMap(latitude, longitude);
            } catch (Exception e) {
                address = null;
                return e.getMessage();
            }

            // Map failures are swallowed: image becomes null, the result stays "success", and the
            // address can still be applied.
            try {
                URL url;
                String Url = "https://maps.googleapis.com/maps/api/staticmap?" +
                        "size=" + mapimage.getWidth() + "x" + mapimage.getHeight() + "&language=en&" +
                        "key=" + MainActivity.MAP_KEY + "&" +
                        "maptype=roadmap&markers=color:red%7Clabel:%7C" + latitude + "," + longitude;

                url = new URL(Url);
                try (InputStream in = ((URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection())).getInputStream()) {
                    image = BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                image = null;
            }
            return "success";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pdialog.dismiss();
            // Only a "success" result changes the map or the address fields.
            if ("success".equalsIgnoreCase(result)) {

                if (image != null) {
                    mapimage.setImageBitmap(null);
                    mapimage.setImageBitmap(image);
                }
                // st_zipcode is cleared before anything is applied, so a lookup with no address
                // leaves it empty while the zip view keeps its old text.
                st_zipcode = "";
                // Street lines, zip, zone and area go into the views; city, state and country are
                // only kept in fields.
                if (address != null) {
                    street2.setText(address.street2);
                    street.setText(address.street1);
                    st_zipcode = address.pincode;
                    st_city = address.city;
                    zip.setText(st_zipcode);
                    st_zone = address.zone;
                    st_area = address.area;
                    st_state = address.state;
                    st_country = address.country;
                    zone.setText(st_zone);
                    area.setText(st_area);
                } else {
                    if (result.equalsIgnoreCase("location_internet_failed")) {
                        BaseFragment.ShowAlertDialog(getActivity(), "Oops!", "Failed to fetch address, Kindly check your internet connectivity !!");
                    } else {
                        BaseFragment.ShowAlertDialog(getActivity(), "Oops!", "Failed to fetch address, Try moving the marker around!");
                    }
                }
            }
        }
    }
}
