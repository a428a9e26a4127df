/*
 * Reads and writes the app's settings and sync or check-in state in the default SharedPreferences,
 * using fixed string keys. Each setter opens an editor, puts one value and calls commit(), which
 * writes synchronously, so a getter called afterwards sees the new value. Each getter returns its
 * default (false, "", 20 or a date constant) until the matching key has been written. Several
 * setters take no argument and store the current day or date from OEDate instead.
 */
package com.renroza.salesdiary.util;

import android.content.Context;
import android.content.SharedPreferences;

import in.renroza.base.utils.OEDate;

public class PreferenceManager {
    /**
     * Set once in the constructor; every getter and setter goes through this one SharedPreferences
     * instance.
     */
    SharedPreferences mPref = null;
    public PreferenceManager(Context context) {
        // The default preferences for the context's package are shared with any other code that
        // reads default preferences, so a key written here is visible there too.
        mPref = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }
    /**
     * Generic read for any int key, unlike the fixed-key methods below.
     */
    public int getInt(String key,int defaultvalue)
    {
        return mPref.getInt(key,defaultvalue);
    }
    public boolean getPhoneCallLogging(){
        return mPref.getBoolean("pref_phonecall_logging", false);
    }

    public String getPrinter(){
        return mPref.getString("printer", "");
    }

    public void setPhoneCallLogging(Boolean isLoggingEnable){
        SharedPreferences.Editor editor = mPref.edit();
        editor.putBoolean("pref_phonecall_logging", isLoggingEnable);
        editor.commit();

    }
    public int getLogoutTime(){
        // Returns 20 when setLogoutTime has never been called.
        return mPref.getInt("logout_time", 20);

    }
    public void setLogoutTime(int time){
        SharedPreferences.Editor editor = mPref.edit();
        editor.putInt("logout_time", time);
        editor.commit();
    }
    public void setRatingDate()
    {
        SharedPreferences.Editor editor = mPref.edit();
        // Stores OEDate.getDay(), whereas setTerritoryRetailerSyncTime and setProductSyncTime
        // store OEDate.getDate(), so the two kinds of key may hold different formats.
        editor.putString("rating_date", OEDate.getDay());
        editor.commit();
    }
    public String getLastRatingDate(){
        // Empty string means no rating date has been recorded yet.
        return mPref.getString("rating_date", "");
    }
    public boolean getAdminMode() {
        return mPref.getBoolean("pref_admin_mode", false);
    }

    public String getManagedCompanyKey() {
     return mPref.getString("pref_company_key","");
    }

    public void setManagedCompanyKey(String companyKey){
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString("pref_company_key", companyKey);
        editor.commit();

    }
    public boolean getSimpleBeatRetailerMode() {
        return mPref.getBoolean("pref_simple_beat_retailer", false);
    }
    public void setAdminMode(Boolean value){
        SharedPreferences.Editor editor = mPref.edit();
        editor.putBoolean("pref_admin_mode", value);
        editor.commit();
    }

    public String getLastTeamStatusUpdateDay()
    {
        // Falls back to OEDate.androidStartingDay rather than "", so callers always receive a day
        // value to compare against.
        return mPref.getString("team_status_update",OEDate.androidStartingDay);
    }
    public void setLastTeamStatusUpdateDay()
    {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString("team_status_update",OEDate.getDay());
        editor.commit();
    }
    public String getLastBeatUpdateTime() {
        return mPref.getString("beat_sync_time","");
    }
    public void setLastBeatUpdateTime(String time)
    {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString("beat_sync_time",time);
        editor.commit();
    }
    /**
     * The outlet and its check-in time are stored under separate keys and are written by separate
     * calls; both read "" until set.
     */
    public String getCheckedInOutlet()
    {
        return mPref.getString("checked_in_outlet","");
    }
    public void setCheckedInOutlet(String outlet)
    {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString("checked_in_outlet",outlet);
        editor.commit();
    }
    public String getCheckedInTime() {
        return mPref.getString("checked_in_time","");
    }
    public void setCheckedInTime(String time)
    {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString("checked_in_time",time);
        editor.commit();
    }
    public boolean getIsVirtualCall(){
        return mPref.getBoolean("isVirtualCall",false);
    }
    public void setIsVirtualCall(boolean value)
    {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putBoolean("isVirtualCall",value);
        editor.commit();
    }

    public void setTerritoryRetailerSyncTime(){
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString("territory_retailer_sync",OEDate.getDate());
        editor.commit();
    }
    public String getTerritoryRetailerSyncTime(){
        return mPref.getString("territory_retailer_sync","");
    }

    public void setVisitsSyncTime(){
        // Stores the local time minus 600000 ms (1000*60*10, ten minutes), formatted with
        // OEDate.androidFormat: if the local time is 14:30, the stored mark is 14:20. Anything
        // compared against this mark that changed in the last ten minutes therefore still falls
        // after it.
        String currentTime = OEDate.getDateFromMilis(OEDate.getDateTimeInMilis(OEDate.getLocalDateTime()) - (1000*60*10),OEDate.androidFormat);
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString("visit_sync",currentTime);
        editor.commit();
    }
    public String getVisitsSyncTime(){
        return mPref.getString("visit_sync","");
    }

    public String getProductSyncTime() {
        return mPref.getString("full_product_sync","");
    }

    public void setProductSyncTime(){
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString("full_product_sync",OEDate.getDate());
        editor.commit();
    }
}
