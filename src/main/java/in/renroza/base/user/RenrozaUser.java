/*
 * Holds a signed-in user's profile and turns it to and from other forms. parseUserObject fills an
 * existing instance from a server JSON object, getAsBundle flattens it into a Bundle under fixed
 * keys, and three helpers split the bracketed, comma-separated text of business groups, channels
 * and territories into integer lists. Numeric IDs are boxed Integers that stay null until set,
 * while the two flags start as false. getAndroidName is derived from username and the company key
 * rather than read from its own field.
 */
package in.renroza.base.user;

import android.os.Bundle;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RenrozaUser {
    /**
     * database is the value behind getCompanyKey/setCompanyKey and the "database" Bundle key.
     * android_name is written by setAndroidName, but getAndroidName does not read it.
     */
    private String username, name, timezone, database, android_name, host, phone, otp, avatar, password;
    public static final String TAG = "RenrozaUser";
    /**
     * These stay null until set. getAsBundle unboxes all five through putInt, so each must be set
     * first or it throws NullPointerException.
     */
    private Integer userId, partnerId, CID, companyId, defaultTeam;
    /**
     * Kept as raw text such as "[2, 5]" and parsed on each call by the list getters.
     */
    private String businessGroups, channels, territories;
    /**
     * Start false so isActive and isSingleDevice work on a fresh instance. Setting isSingleDevice
     * to null makes isSingleDevice throw on unboxing.
     */
    private Boolean isActive = false, isSingleDevice = false;
    private String authType,token, ssoName;
    /**
     * Writes into the passed user and returns that same object, or null on a JSONException; fields
     * set before the failure stay changed. Only name, avatar, timezone, the four IDs, the two
     * flags and the list fields come from the JSON. Username, password, userId, host, token and
     * the rest keep what user already had.
     */
    public static RenrozaUser parseUserObject(RenrozaUser user, JSONObject userObject) {
        try {
            user.setName(userObject.getString("name"));
            // A value whose text is "false" or "null" (JSONObject.NULL prints as "null") counts as
            // no image, so the avatar keeps its earlier value.
            if (userObject.has("image_small")
                    && !userObject.get("image_small").toString().equals("false") && !userObject.get("image_small").toString().equals("null") ) {
                try {
                    // image_small may come as a byte array under "data"; otherwise it is taken as a string
                    if (userObject.get("image_small") instanceof  JSONObject) {
                        if (((JSONObject) userObject.get("image_small")).has("data")) {
                            JSONArray array = (JSONArray) (((JSONObject) userObject.get("image_small")).get("data"));

                            // Each Integer is cut to its low eight bits by byteValue, so 255
                            // becomes -1, the same byte. The bytes then become Base64 text, which
                            // Base64.DEFAULT wraps into lines. A JSONObject without "data" leaves
                            // the avatar unchanged.
                            byte[] of = new byte[array.length()];
                            for (int i = 0; i < array.length(); i++) {
                                of[i] = ((Integer) array.get(i)).byteValue();
                            }
                            user.setAvatar(Base64.encodeToString(of, Base64.DEFAULT));
                        }
                    } else {
                        user.setAvatar(userObject.getString("image_small"));
                    }
                } catch (Exception e) {
                    // Reached when an element is not an Integer or the cast to JSONArray fails.
                    // The avatar then takes the raw text of image_small.
                    user.setAvatar(userObject.getString("image_small"));
                }


            }
            if (userObject.has("tz") && !userObject.get("tz").toString().equals("false") && !userObject.get("tz").toString().equals("null")) {
                user.setTimezone(userObject.getString("tz"));
            }
            // Each ID defaults to 0 when its key is missing or holds false or null. A value getInt
            // cannot turn into an int throws JSONException, which makes the whole method return
            // null.
            int sale_team_id = 0;
            if (userObject.has("sale_team_id") && !userObject.get("sale_team_id").toString().equals("false") && !userObject.get("sale_team_id").toString().equals("null")) {
                sale_team_id = userObject.getInt("sale_team_id");
            }
            int companyId = 0;
            if (userObject.has("company_id") && !userObject.get("company_id").toString().equals("false") && !userObject.get("company_id").toString().equals("null")) {
                companyId = userObject.getInt("company_id");
            }
            int partner_id = 0;
            if (userObject.has("partner_id") && !userObject.get("partner_id").toString().equals("false") && !userObject.get("partner_id").toString().equals("null")) {
                partner_id = userObject.getInt("partner_id");
            }
            int cid = 0;
            if (userObject.has("cid") && !userObject.get("cid").toString().equals("false") && !userObject.get("cid").toString().equals("null")) {
                cid = userObject.getInt("cid");
            }
            // Only a value reading "true" in any case turns the flag on; a missing key leaves it
            // false.
            boolean single_device = false;
            if(userObject.has("single_mobile") && userObject.getString("single_mobile").equalsIgnoreCase("true")) {
                single_device = true;
            }
            // active is required: getString throws JSONException when the key is missing, so the
            // method returns null. Any text other than "true" (any case) gives false.
            String active = userObject.getString("active");
            user.setPartnerId(partner_id);
            user.setCompanyId(companyId);
            user.setDefaultTeam(sale_team_id);
            user.setIsActive(Boolean.parseBoolean(active));
            user.setSingleDevice(single_device);
            user.setCID(cid);

            // The two lookups have separate try blocks, so a failure reading one still lets the
            // other run. If config_json is not an object, both fail, are logged and leave the
            // fields unchanged.
            if (userObject.has("config_json")) {
                try {
                    if (userObject.getJSONObject("config_json").has("businessgroups")) {
                        user.setBusinessGroups(userObject.getJSONObject("config_json").getString("businessgroups"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (userObject.getJSONObject("config_json").has("channels")){
                        user.setChannels(userObject.getJSONObject("config_json").getString("channels"));
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }

            }
            // The array is stored as its JSON text, e.g. [3,8] becomes "[3,8]", the form
            // getTerritoriesList splits. A value that is not an array is logged and leaves
            // territories unchanged.
            if (userObject.has("territory_ids") && !userObject.getString("territory_ids").equalsIgnoreCase("null")){
                try {
                    user.setUserTerritory(userObject.getJSONArray("territory_ids").toString());
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            return user;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getChannels() {
        return channels;
    }

    public void setChannels(String channels) {
        this.channels = channels;
    }

    /**
     * Expects bracketed, comma-separated numbers. For example "[4, 9]" gives [4, 9]; "[]", null
     * and the text "null" (a null after OEUser.getAsBundle) give an empty list, and a non-number
     * entry throws NumberFormatException.
     */
    public List<Integer> getChannelList(){
        if (channels == null || channels.equalsIgnoreCase("null"))
            return new ArrayList<>();
        String [] int_vals = channels.replace("[","").replace("]","").split(",");
        List<Integer> integerList = new ArrayList<>();
        for (String x : int_vals){
            if (!x.trim().isEmpty())
                integerList.add(Integer.parseInt(x.trim()));
        }
        return integerList;
    }

    public String getBusinessGroups() {
        return businessGroups;
    }

    public void setBusinessGroups(String businessGroups) {
        this.businessGroups = businessGroups;
    }

    /**
     * Same format as getChannelList: "[2, 5]" gives [2, 5], while null, "null" or "[]" give an
     * empty list. A non-number entry throws NumberFormatException.
     */
    public List<Integer> getBusinessGroupList(){
        List<Integer> int_groups = new ArrayList<>();
        if (businessGroups != null && !businessGroups.equalsIgnoreCase("null")) {
            String[] bgs = businessGroups.replace("[", "").replace("]", "").split(",");
            for (String s : bgs) {
                if (!s.trim().isEmpty()) {
                    int_groups.add(Integer.parseInt(s.trim()));
                }
            }
        }
        return int_groups;
    }
    public void setUserTerritory(String territory) {
        territories = territory;
    }

    public String getUserTerritories() {
        return territories;
    }
    /**
     * Unlike the other two list getters, entries that do not parse are skipped rather than thrown:
     * "[3, x, 8]" gives [3, 8]. "[]" gives an empty list because its single empty piece fails to
     * parse.
     */
    public List<Integer> getTerritoriesList(){
        List<Integer> int_territories = new ArrayList<>();
        try {
            if (territories != null && !territories.equalsIgnoreCase("null")) {
                String[] tt = territories.replace("[", "").replace("]", "").split(",");
                for (String t : tt) {
                    try {
                        int_territories.add(Integer.parseInt(t.trim()));
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return int_territories;
    }
    /**
     * Keys match the ones OEUser.fillFromAccount reads back. The company key goes under
     * "database", and android_name holds the derived getAndroidName value, not the stored field.
     */
    public Bundle getAsBundle() {
        Bundle x = new Bundle();
        x.putString("username", getUsername());
        x.putString("name", getName());
        x.putString("phone", getPhone());
        x.putString("otp", getOTP());
        x.putString("timezone", getTimezone());
        x.putString("avatar", getAvatar());
        x.putString("database", getCompanyKey());
        x.putString("host", getHost());
        x.putString("android_name", getAndroidName());
        x.putString("password", getPassword());
        x.putInt("sale_team_id",getDefaultTeam());
        x.putInt("user_id", getUserId());
        x.putInt("partner_id", getPartnerId());
        x.putInt("company_id", getCompanyId());
        x.putBoolean("active", isActive());
        x.putBoolean("single_device", isSingleDevice());
        x.putInt("cid", getCID());
        x.putString("authType", getAuthType());
        x.putString("ssoName", getSSOName());
        x.putString("token", getAuthToken());
        x.putString("businessgroups", getBusinessGroups());
        x.putString("userterritories", getUserTerritories());
        x.putString("channels", getChannels());
        return x;
    }

    public Boolean isActive() {
        return isActive;
    }

    public void setIsActive(Boolean isActive) {
        this.isActive = isActive;
    }

    public void setSingleDevice(Boolean isSingleDevice) {
        this.isSingleDevice = isSingleDevice;
    }

    public boolean isSingleDevice() {
        return isSingleDevice;
    }

    public Integer getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Integer company_id) {
        companyId = company_id;
    }

    public Integer getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(Integer partnerId) {
        this.partnerId = partnerId;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }


    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getCompanyKey() {
        return database;
    }

    public void setCompanyKey(String database) {
        this.database = database;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Built on each call from username and the company key, e.g. "u2" and "main" give "u2[main]";
     * unset values print as "null".
     */
    public String getAndroidName() {
        return username + "[" + database + "]";
    }

    public void setAndroidName(String android_name) {
        this.android_name = android_name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getOTP() {
        return otp;
    }

    public void setOTP(String otp) {
        this.otp = otp;
    }

    public Integer getCID() {
        return CID;
    }

    /**
     * Takes a primitive int, so the stored CID is never null after this call, though getCID
     * returns null before it.
     */
    public void setCID(int cid) {
        CID = cid;
    }

    @Override
    public String toString() {
        // Uses getAndroidName rather than the android_name field, so the printed name is the
        // derived one.
        return "RenrozaUser{" +
                "username='" + username + '\'' +
                ", name='" + name + "," +
                " phone='" + phone + "," +
                " otp='" + otp + '\'' +
                ", timezone='" + timezone + '\'' +
                ", avatar='" + avatar + '\'' +
                ", database='" + database + '\'' +
                ", host='" + host + '\'' +
                ", android_name='" + getAndroidName() + '\'' +
                ", password='" + password + "," +
                " userId=" + userId +
                ", partnerId=" + partnerId +
                ", companyId=" + companyId +
                ", isActive=" + isActive +
                ", isSingleDevice=" + isSingleDevice +
                ", cid=" + CID +
                ", authType=" + authType +
                ", token=" + token +
                ", ssoName=" + ssoName +
                ", businessgroups=" + businessGroups +
                ", channels=" + channels +
                ", userterritories=" + territories +
                '}';
    }

    public Integer getDefaultTeam() {
        return defaultTeam;
    }

    public void setDefaultTeam(Integer defaultTeam) {
        this.defaultTeam = defaultTeam;
    }

    public void setAuthType(String odoo) {
        authType = odoo;
    }

    public void setAuthToken(String token) {
        this.token = token;
    }

    public String getAuthToken() {
        return this.token;
    }

    public String getAuthType() {
        return authType;
    }

    public String getSSOName() {
        return ssoName;
    }
    public void setSSOName(String ssoName){
        this.ssoName = ssoName;
    }

}
