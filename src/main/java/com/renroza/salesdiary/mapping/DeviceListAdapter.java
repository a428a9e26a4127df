/*
 * Binds a JSONArray of device records to list rows, each showing the model, the device name, the
 * last login time and a summary built from optional fields. Rows reuse inflated views through a
 * holder kept in the view tag, so every text, listener and visibility is reset before each bind.
 * Each row's buttons run a location lookup in DeviceLocator through BaseFragment.PerformAsyncTask,
 * which stores the result in the shared lastlocation field. A second callback then either opens a
 * TrackDeviceMap child fragment with the location and device data, or shows an alert when no
 * location came back.
 */
package com.renroza.salesdiary.mapping;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.MainActivity;

import in.renroza.base.utils.OEDate;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DeviceListAdapter extends BaseAdapter {
    /**
     * Decides, together with each record's is_mdm value, whether the MDM button is shown; the
     * constructor sets it to true.
     */
    boolean hasMDM = false;
    LayoutInflater mInflater;
    JSONArray devicelist;
    Context mContext;
    /**
     * Result of the most recent lookup, shared by the buttons of every row; the first callback
     * writes it and the second reads it.
     */
    JSONObject lastlocation;

    public DeviceListAdapter(Context context, JSONArray data) {
        devicelist = data;
        mContext = context;
        mInflater = LayoutInflater.from(context);
        hasMDM = true;
    }

    @Override
    public int getCount() {
        // One row per array element, so an empty array shows no rows.
        return devicelist.length();
    }

    @Override
    public Object getItem(int position) {
        try {
            // Returns the raw element; a JSONException, such as an out-of-range index, is logged
            // and null is returned.
            return devicelist.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow array order rather than the device records
        // themselves.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Viewholder holder;
        View rowView = null;
        try {
            // A recycled row already carries its Viewholder in the tag set below, so its child
            // views are not looked up again.
            if (convertView != null) {
                rowView = convertView;
                holder = (Viewholder) rowView.getTag();
            } else {
                holder = new Viewholder();
                rowView = mInflater.inflate(R.layout.devices_list_item, null);

                holder.name = (TextView) rowView.findViewById(R.id.device_name);
                holder.imei = (TextView) rowView.findViewById(R.id.device_imei);

                holder.lastseen = (TextView) rowView.findViewById(R.id.device_time);
                holder.salesdiary = (Button) rowView.findViewById(R.id.device_salesdiary);
                holder.mdm = (Button) rowView.findViewById(R.id.device_mdm);
                holder.details = (TextView) rowView.findViewById(R.id.device_details);
                rowView.setTag(holder);

            }
            // A recycled row still holds the previous device's texts, listeners and button states;
            // clearing them first means a record that is missing fields, or that fails to bind,
            // shows blanks instead of another device's data.
            holder.name.setText("");
            holder.imei.setText("");
            holder.lastseen.setText("");
            holder.details.setText("");
            holder.salesdiary.setOnClickListener(null);
            holder.mdm.setOnClickListener(null);
            holder.salesdiary.setVisibility(View.GONE);
            holder.mdm.setVisibility(View.GONE);
            // The cast assumes every element is a JSONObject; any other element throws, the outer
            // catch logs it and the row stays blank from the reset above.
            final JSONObject deviceInfo = (JSONObject) devicelist.get(position);

            // set name
            if (deviceInfo.has("model_name")) {
                holder.name.setText(deviceInfo.getString("model_name"));
            } else
                holder.name.setText("Unknown Model");

            // set time
            if (deviceInfo.has("write_date"))
                holder.lastseen.setText("Last login : " + OEDate.getDisplayDay(OEDate.convertToLocalDateTime(deviceInfo.getString("write_date"))) + " " + OEDate.getDisplayTime(OEDate.convertToLocalDateTime(deviceInfo.getString("write_date"))));
            else
                holder.lastseen.setText("Last login : Unknown");

            if (deviceInfo.has("name")) {
                // The name is compared case-insensitively with MainActivity.Get_Unique_Key(); a
                // match marks this row as the device in use, e.g. "ABC" becomes "ABC(Current)".
                if (deviceInfo.getString("name").equalsIgnoreCase(MainActivity.Get_Unique_Key()))
                    holder.imei.setText(deviceInfo.getString("name") + "(Current)");
                else
                    holder.imei.setText(deviceInfo.getString("name"));

                // check mdm
                if (hasMDM && deviceInfo.has("is_mdm") && deviceInfo.get("is_mdm") != null && !deviceInfo.getString("is_mdm").equalsIgnoreCase("null")) {
                    // is_mdm must be present and must not be a JSON null, which getString renders
                    // as the text "null".
                    holder.mdm.setVisibility(View.VISIBLE);
                } else {
                    holder.mdm.setVisibility(View.GONE);
                }
            } else {
                // Without a name there is nothing for the MDM lookup to key on, so its button
                // stays hidden.
                holder.mdm.setVisibility(View.GONE);
                holder.imei.setText("IMEI not found");
            }

            // more details
            String details = "";

            // Each field that is present and not "null" is appended with a ", " separator, except
            // App, which is added last without one; e.g. only a phone and an OS yield "Phone : X,
            // OS : 9, " with the trailing separator kept.
            if (deviceInfo.has("phone_num") && !deviceInfo.getString("phone_num").equalsIgnoreCase("null")) {
                details += "Phone : " + deviceInfo.getString("phone_num") + ", ";
            }
            if (deviceInfo.has("carrier") && !deviceInfo.getString("carrier").equalsIgnoreCase("null")) {
                details += "Carrier : " + deviceInfo.getString("carrier") + ", ";

            }
            if (deviceInfo.has("os_version") && !deviceInfo.getString("os_version").equalsIgnoreCase("null")) {
                details += "OS : " + deviceInfo.getString("os_version") + ", ";

            }
            if (deviceInfo.has("version") && !deviceInfo.getString("version").equalsIgnoreCase("null")) {
                details += "App : " + deviceInfo.getString("version");

            }
            // The string stays empty only when none of the four fields contributed, and the
            // placeholder is shown instead.
            if(details.equalsIgnoreCase(""))
                holder.details.setText("No further details available");
            else
                holder.details.setText(details);

            // The button becomes visible only when binding reaches this point; an earlier
            // exception leaves it GONE from the reset.
            holder.salesdiary.setVisibility(View.VISIBLE);
            holder.salesdiary.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    // Cleared before each lookup so that a failed lookup cannot open the map with
                    // a location left over from another device.
                    lastlocation = null;
                    BaseFragment.PerformAsyncTask(mContext, "Finding location . . .", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    // The lookup keys on the record's numeric id, which
                                    // DeviceLocator sends as device_id.
                                    lastlocation = DeviceLocator.FetchSalesDiaryLocation(mContext, deviceInfo.getInt("id"));
                                    return null;
                                }
                            },
                            new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    if (lastlocation != null) {
                                        // The bundle carries the location, the source type, the
                                        // device name and id, plus the full record as device_data.
                                        Bundle packet = new Bundle();
                                        packet.putString("location", lastlocation.toString());
                                        packet.putString("type", "salesdiary");
                                        packet.putString("imei", deviceInfo.getString("name"));
                                        packet.putInt("device_id", deviceInfo.getInt("id"));
                                        packet.putString("device_data", deviceInfo.toString());
                                        new AppScope(mContext).main().startChildFragment(new TrackDeviceMap(), packet, true);
                                    } else {
                                        BaseFragment.ShowAlertDialog(mContext, "Oops!", "Cannot find location of device, sorry try later :(");
                                    }
                                    return null;
                                }
                            });

                }
            });
            holder.mdm.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    lastlocation = null;
                    BaseFragment.PerformAsyncTask(mContext, "Finding location . . .", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    // Unlike the salesdiary lookup, this one keys on the device
                                    // name rather than the id.
                                    lastlocation = DeviceLocator.FetchMDMLocation(mContext, deviceInfo.getString("name"));
                                    return null;
                                }
                            },
                            new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    if (lastlocation != null) {
                                        Bundle packet = new Bundle();
                                        packet.putString("location", lastlocation.toString());
                                        // Same keys as the salesdiary bundle, except that the type
                                        // is "mdm" and device_data is not included.
                                        packet.putString("type", "mdm");
                                        packet.putString("imei", deviceInfo.getString("name"));
                                        packet.putInt("device_id", deviceInfo.getInt("id"));
                                        new AppScope(mContext).main().startChildFragment(new TrackDeviceMap(), packet, true);
                                    } else {
                                        BaseFragment.ShowAlertDialog(mContext, "Oops!", "Cannot find location of device, sorry try later :(");
                                    }
                                    return null;
                                }
                            });
                }
            });

        } catch (Exception e) {
            // A failure anywhere in binding is only logged; the row is returned with whatever had
            // been set before the failure.
            e.printStackTrace();
        }
        return rowView;
    }

    /**
     * Caches the child views found when a row is inflated and is stored as the row's tag, so
     * recycled rows skip findViewById.
     */
    class Viewholder {
        TextView name, imei;
        TextView lastseen;
        TextView details;
        Button salesdiary;
        Button mdm;
    }

}
