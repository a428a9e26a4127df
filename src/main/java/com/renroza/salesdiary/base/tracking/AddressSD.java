/*
 * Builds a structured postal address from a reverse-geocoding JSON response in the Google Maps
 * Geocoding format, and turns it back into readable strings. loadFromGoogleMapsAPI collects
 * component names across all results and maps them onto the public fields. It then calls
 * evaluateAddressValidity to set hasAddress. The string getters and the hasZone and hasArea checks
 * read those same fields afterwards, and treat an empty string or the text "undefined" (in any
 * case) as absent for area, zone, state and country.
 */
package com.renroza.salesdiary.base.tracking;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressSD {

    public String street1 ="";
    public String street2 ="";
    public String area ="";
    public String zone ="";
    public String pincode  ="";
    public String city ="";
    public String state  ="";
    public String country ="";
    /**
     * Latitude and longitude default to 0.0, and no method in this class writes them.
     */
    public Double lat = 0.0;
    public Double lng = 0.0;
    public String source ="";
    /**
     * Set only by evaluateAddressValidity; true when area, zone and state all hold real values.
     */
    public Boolean hasAddress = false;

    public AddressSD(){

    }
    /**
     * Each field is taken from the first result that supplies it, because a value found in an
     * earlier result blocks that type in later ones. For example, if results[0] gives route "Main
     * Road" and results[1] gives route "Ring Road", route ends as "Main Road". A null array throws
     * at results.length().
     */
    public void loadFromGoogleMapsAPI(JSONArray results){
        // Accumulators that persist across results; each stays empty until some result provides
        // that component type.
        String streetNumber = "";
        String route = "";
        String street1_neighborhood = "";
        String street1_premise = "";

        String street2_sub3 = "";
        String street2_sub2 = "";
        String street2_sub1 = "";
        String street2_locality = "";
        String street2_lvl3 = "";
        String street2_lvl2 = "";
        String street2_lvl1 = "";
        String street3_lvl5 ="";
        String street3_lvl4 ="";
        String zoneString = "";
        String postalCode = "";
        String countryString = "";
        for(int i = 0 ; i < results.length() ; i++) {
            try {
                JSONObject result = results.getJSONObject(i);
                if (!result.has("address_components")) continue;
                JSONArray addresComponentsArray = result.getJSONArray("address_components");
                // Per-result buffers, copied into the accumulators only after all of this result's
                // components have been read.
                String street1_premise_tmp = "";
                String street1_neighborhood_tmp = "";
                String street2_sub3_tmp = "";
                String street2_sub2_tmp = "";
                String street2_sub1_tmp = "";
                String street2_locality_tmp = "";
                String street2_lvl3_tmp = "";
                String street2_lvl2_tmp = "";
                String street2_lvl1_tmp = "";
                String street3_lvl5_tmp = "";
                String street3_lvl4_tmp = "";
                String countryString_tmp = "";
                String postalCode_tmp = "";
                String streetNumber_tmp = "";
                String route_tmp = "";

                for (int j = 0; j < addresComponentsArray.length(); j++) {
                    JSONObject addressElement = addresComponentsArray.getJSONObject(j);
                    // The types array is tested as its JSON text, so each check is a substring
                    // match and the first matching branch wins. A component whose field is already
                    // set falls through to the later branches instead of stopping here.
                    if(addressElement.get("types").toString().contains("premise") && street1_premise.equals("") ){
                        // Premise, street number and route join several matches within one result
                        // with ", ", so "Block A" and "Tower 2" give "Block A, Tower 2". The
                        // remaining types keep only the last match in the result.
                        street1_premise_tmp += (street1_premise_tmp.length() > 0 ? ", " : "") + addressElement.getString("long_name");
                    }else if(addressElement.get("types").toString().contains("street_number") && streetNumber.equals("") ){
                        streetNumber_tmp += (streetNumber_tmp.length() > 0 ? ", " : "") + addressElement.getString("long_name");
                    }else if(addressElement.get("types").toString().contains("route") && route.equals("")){
                        route_tmp += (route_tmp.length() > 0 ? ", " : "") + addressElement.getString("long_name");
                    }else if(addressElement.get("types").toString().contains("neighborhood") && street1_neighborhood.equals("")){
                        street1_neighborhood_tmp = addressElement.getString("long_name");
                    }else if(addressElement.get("types").toString().contains("sublocality_level_2") && street2_sub2.equals("") ){
                        street2_sub2_tmp = addressElement.getString("long_name");
                    }else if(addressElement.get("types").toString().contains("sublocality_level_3") && street2_sub3.equals("") ){
                        street2_sub3_tmp = addressElement.getString("long_name");
                    }else if(addressElement.get("types").toString().contains("sublocality_level_1") && street2_sub1.equals("") ){
                        street2_sub1_tmp = addressElement.getString("long_name");
                    }else if(addressElement.get("types").toString().contains("locality") && !addressElement.get("types").toString().contains("sublocality") && street2_locality.equals("") ){
                        street2_locality_tmp = addressElement.getString("long_name");
                    }else if(addressElement.get("types").toString().contains("administrative_area_level_2") && street2_lvl2.equals("") ){
                        street2_lvl2_tmp = addressElement.getString("long_name");
                    }else if(addressElement.get("types").toString().contains("administrative_area_level_3") && street2_lvl3.equals("") ){
                        street2_lvl3_tmp = addressElement.getString("long_name");
                    }
                    else if(addressElement.get("types").toString().contains("administrative_area_level_1") && street2_lvl1.equals("") ){
                        street2_lvl1_tmp = addressElement.getString("long_name");
                    }else if(addressElement.get("types").toString().contains("country") && countryString.equals("")){
                        countryString_tmp = addressElement.getString("long_name");
                    }else if(addressElement.get("types").toString().contains("postal_code") && postalCode.equals("")){
                        postalCode_tmp = addressElement.getString("long_name");
                    }else if(addressElement.get("types").toString().contains("administrative_area_level_5") && street3_lvl5.equals("")  ){
                        street3_lvl5_tmp = addressElement.getString("long_name") ;
                    }else if(addressElement.get("types").toString().contains("administrative_area_level_4") && street3_lvl4.equals("") ){
                        street3_lvl4_tmp =addressElement.getString("long_name");
                    }
                }
                // A non-empty buffer replaces the accumulator; an empty one keeps what earlier
                // results found.
                street1_premise = street1_premise_tmp.length() > 0 ? street1_premise_tmp : street1_premise;
                streetNumber = streetNumber_tmp.length() > 0 ? streetNumber_tmp : streetNumber;
                route = route_tmp.length() > 0 ? route_tmp : route;
                street1_neighborhood = street1_neighborhood_tmp.length() > 0 ? street1_neighborhood_tmp : street1_neighborhood;
                street2_sub2 = street2_sub2_tmp.length() > 0 ? street2_sub2_tmp : street2_sub2;
                street2_sub3 = street2_sub3_tmp.length() > 0 ? street2_sub3_tmp : street2_sub3;
                street2_sub1 = street2_sub1_tmp.length() > 0 ? street2_sub1_tmp : street2_sub1;
                street2_locality = street2_locality_tmp.length() > 0 ? street2_locality_tmp : street2_locality;
                street2_lvl3 = street2_lvl3_tmp.length() > 0 ? street2_lvl3_tmp : street2_lvl3;
                street2_lvl2 = street2_lvl2_tmp.length() > 0 ? street2_lvl2_tmp : street2_lvl2;
                street2_lvl1 = street2_lvl1_tmp.length() > 0 ? street2_lvl1_tmp : street2_lvl1;
                street3_lvl5 = street3_lvl5_tmp.length() >0 ? street3_lvl5_tmp : street3_lvl5;
                street3_lvl4 = street3_lvl4_tmp.length()>0 ? street3_lvl4_tmp : street3_lvl4;
                countryString = countryString_tmp.length() > 0 ? countryString_tmp : countryString;
                postalCode = postalCode_tmp.length() > 0 ? postalCode_tmp : postalCode;
            }catch (Exception e) {
                // A failure on any component drops that whole result's buffers, because the merge
                // above is skipped. The loop then carries on with the next result.
                e.printStackTrace();
            }

        }

        this.source = "google_map";

        // Zone prefers administrative_area_level_3, then level_2, then locality, then level_1, and
        // falls back to "undefined". With only locality "Springfield" and level_1 "State X", zone
        // becomes "Springfield".
        if(street2_lvl3.length() >0){
            zoneString = street2_lvl3;
        }else if(street2_lvl2.length() >0){
            zoneString = street2_lvl2;
        }else if(street2_locality.length() >0){
            zoneString = street2_locality;
        }else if(street2_lvl1.length() >0){
            zoneString = street2_lvl1;
        }else{
            zoneString = "undefined";
        }

        // Area prefers sublocality_level_1, then locality, then administrative_area_level_5, then
        // level_4, else "undefined".
        if(street2_sub1.length() > 0){
            this.area = street2_sub1;
        }else if(street2_locality.length() > 0){
            this.area = street2_locality;
        }else if(street3_lvl5.length() > 0){
            this.area = street3_lvl5;
        }else if(street3_lvl4.length() > 0){
            this.area = street3_lvl4;
        }else{
            this.area = "undefined";
        }
        if(street2_lvl1.length() > 0){
            this.state = street2_lvl1;
        }else {
            this.state = "undefined";
        }
        if(countryString.length() > 0){
            this.country = countryString;
        }else{
            this.country = "undefined";
        }
        // Pincode and city are written only when found, so otherwise they keep their current
        // values instead of becoming "undefined".
        if(postalCode.length() > 0){
            this.pincode = postalCode;
        }
        if(street2_locality.length() >0){
            this.city = street2_locality;
        }
        this.zone = zoneString;
        // street1 joins premise, street number and route in that order, so "Tower A", "12" and
        // "Main Road" give "Tower A, 12, Main Road". Without a premise, the number and route are
        // appended to whatever street1 already holds.
        if(street1_premise.length() >0){
            street1 = street1_premise;
        }
        if(streetNumber.length() >0){
            street1 += (street1.length() > 0 ? ", " : "") + streetNumber;
        }
        if(route.length() >0){
            street1 += (street1.length() > 0 ? ", " : "") + route;
        }
        // street2 joins neighborhood, sublocality_level_3 and sublocality_level_2 in the same way.
        if(street1_neighborhood.length() >0){
            street2 = street1_neighborhood;
        }
        if(street2_sub3.length() >0){
            street2 += (street2.length() > 0 ? ", " : "") + street2_sub3;
        }
        if(street2_sub2.length() >0){
            street2 += (street2.length() > 0 ? ", " : "") + street2_sub2;
        }
        // Runs last so that hasAddress reflects the area, zone and state just assigned.
        evaluateAddressValidity();

    }
    /**
     * The check ignores case, so "Undefined" also counts as missing. Call it again after editing
     * area, zone or state directly, because hasAddress is not recomputed on its own.
     */
    public void evaluateAddressValidity(){
        //validate address
        hasAddress = this.area.length() > 0 && ! this.area.equalsIgnoreCase("undefined") && this.zone.length() >0 && !this.zone.equalsIgnoreCase("undefined") && this.state.length() > 0 && !this.state.equalsIgnoreCase("undefined");

    }
    /**
     * Returns area, city and zone joined with ", " and skips missing parts; the result is empty
     * when all three are missing.
     */
    public String getShortAddress(){
        String ret = "";
        if(this.area.length() > 0 && !this.area.equalsIgnoreCase("undefined")){
            ret = this.area;
        }
        // City is added only after a valid area, and only when it differs from the area ignoring
        // case. Area "Westfield" with city "westfield" and zone "North" gives "Westfield, North".
        if(this.area.length() > 0 && !this.area.equalsIgnoreCase("undefined") && this.city.length() > 0 && !this.area.equalsIgnoreCase(this.city)){
            ret += (ret.length() > 0 ? ", " : "") + this.city ;
        }
        if(this.zone.length() > 0 && !this.zone.equalsIgnoreCase("undefined")){
            ret += (ret.length() > 0 ? ", " : "") + this.zone;
        }
        return ret;
    }
    /**
     * Joins street1, street2, area, zone, city, pincode, state and country in that order. City and
     * pincode are only checked for emptiness, while area, zone, state and country also skip
     * "undefined".
     */
    public String getDisplayAddress(){
        String ret = "";
        if(this.street1.length() > 0){
            ret = this.street1;
        }
        if(this.street2.length() > 0){
            ret += (ret.length() > 0 ? ", " : "") + this.street2;
        }
        if(this.area.length() > 0 && !this.area.equalsIgnoreCase("undefined")){
            ret += (ret.length() > 0 ? ", " : "") + this.area;
        }
        if(this.zone.length() > 0 && !this.zone.equalsIgnoreCase("undefined")){
            ret += (ret.length() > 0 ? ", " : "") + this.zone;
        }
        if(this.city.length() > 0){
            ret += (ret.length() > 0 ? ", " : "") + this.city;
        }
        if(this.pincode.length() > 0){
            ret += (ret.length() > 0 ? ", " : "") + this.pincode;
        }
        if(this.state.length() > 0 && !this.state.equalsIgnoreCase("undefined")){
            ret += (ret.length() > 0 ? ", " : "") + this.state;
        }
        if(this.country.length() > 0  && !this.country.equalsIgnoreCase("undefined")){
            ret += (ret.length() > 0 ? ", " : "") + this.country;
        }
        return ret;
    }

    /**
     * The same test evaluateAddressValidity applies to zone; hasArea below applies it to area.
     */
    public boolean hasZone() {
        return this.zone.length() > 0 && ! this.zone.equalsIgnoreCase("undefined");
    }
    public boolean hasArea() {
        return  this.area.length() > 0 && !this.area.equalsIgnoreCase("undefined") ;
    }
}
