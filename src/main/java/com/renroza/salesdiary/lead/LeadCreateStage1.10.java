package com.renroza.salesdiary.lead;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.ImageView;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.support.OEDialog;
import com.renroza.salesdiary.base.tracking.AddressSD;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.base.widgets.LocationPicker;
import com.google.android.gms.maps.GoogleMap;
import in.renroza.base.utils.DrawerItem;
import java.util.List;

public class LeadCreateStage1 extends BaseFragment implements LocationPicker.LocationPickerListener {
    private GoogleMap map = null;

    EditText addressLine, pinCode, state, area, areaZone, zone;
    String cityValue = "", zipcodeValue = "", stateValue = "", countryValue = "", zoneValue = "", areaValue = "", streetValue = "", street2Value = "";
    double latVal = 0.0,longVal = 0.0;

    /**
     * Capitalises the first letter of each word and lower-cases the rest;
     * every word is followed by a space.
     */
    private static String convertPascal(String phrase) {
        // Example: "new  DELHI" gives "New Delhi ". Empty parts from repeated spaces are skipped,
        // and null gives "".
        StringBuilder conphrase = new StringBuilder();

        if (phrase != null) {
            String[] parts = phrase.split(" ");
            for (String part : parts) {
                if (part != null && !part.equalsIgnoreCase("")) {
                    // Empty parts were skipped, so substring(0, 1) always has a character.
                    String convpart = part.substring(0, 1).toUpperCase()
                            + part.substring(1).toLowerCase();
                    conphrase.append(convpart + " ");
                }
            }
        }
        return conphrase.toString();
    }

    private void disableEditText(EditText editText){
        editText.setFocusable(false);
        editText.setEnabled(false);
        editText.setCursorVisible(false);
        // Clearing the key listener also blocks typing, on top of removing focus and disabling the
        // field.
        editText.setKeyListener(null);
        editText.setTextColor(mContext.getResources().getColor(R.color.colorHeading));
        editText.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }



    /**
     * Reverse-geocodes one coordinate off the UI thread, then copies the result into the outer
     * address fields and the edit texts.
     */
    public class FetchLocation extends AsyncTask<String, String, String> {
        double latitude, longitude;
        Context context;
        private AddressSD address;

        private final ImageView locationimage;
        OEDialog pdialog = null;
        boolean getAddress;
        public FetchLocation(Context context, double latitude, double longitude, ImageView locationimage, boolean getAddress){
            this.context = context;
            this.latitude = latitude;
            this.longitude = longitude;
            // The outer coordinates change when the task is built, before any address arrives, so
            // they keep the new point even if the lookup fails.
            latVal = latitude;
            longVal = longitude;
            this.locationimage = locationimage;
            this.getAddress = getAddress;
            address = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdialog = new OEDialog(scope.context(), false, "Fetching Location Details from Google");
            pdialog.setCancelable(true);
            pdialog.show();
        }

        @Override protected String doInBackground(String... params) {
            try {
                address = LocationTracker.fetchAddressUsingGoogleMap(latitude, longitude);
                return "success";
            }catch (Exception e){
                address = null;
                // onPostExecute never reads this message; success or failure is judged only by
                // whether address is null.
                return e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String s) {
            if(address != null){
                // If an exception is thrown here, fields already assigned keep their new values,
                // and only zone, area and state fall back to "unassigned".
                try{
                    cityValue = address.city;
                    zipcodeValue = address.pincode;
                    stateValue = address.state;
                    countryValue = address.country;
                    zoneValue = address.zone;
                    areaValue = address.area;
                    streetValue = address.street1;
                    street2Value = address.street2;
                    if(map!=null)
                        onMapViewLoaded(map);
                }catch (Exception e){
                    e.printStackTrace();
                    zoneValue = "unassigned";
                    areaValue = "unassigned";
                    stateValue = "unassigned";
                }
            }
            else{
                // City, pincode, country and street keep whatever an earlier lookup left in them.
                street2Value = "";
                zoneValue = "unassigned";
                areaValue = "unassigned";
                stateValue = "unassigned";
            }
            // (0,0) is treated as no location. The alert is shown, but the fields below are still
            // filled.
            if(latitude==0 && longitude==0) BaseFragment.ShowAlertDialog(context, "Invalid Location", "Failed to fetch address. Try moving the marker around!");

            // These views must be bound before the task finishes, or setText throws.
            addressLine.setText(streetValue);
            areaZone.setText(street2Value);
            area.setText(areaValue);
            zone.setText(zoneValue);
            state.setText(stateValue);
            pinCode.setText(zipcodeValue);
            pdialog.dismiss();

            super.onPostExecute(s);
        }
    }
}
