/*
 * Asks the server, through a DeviceDB remote method call, for a device's location and returns it
 * as a JSONObject. It returns null when the response carries an error, when the result has no
 * success entry, or when anything throws.
 */
package com.renroza.salesdiary.mapping;

import android.content.Context;

import com.renroza.salesdiary.device.DeviceDB;

import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;

import org.json.JSONObject;

public class DeviceLocator {
    public static JSONObject FetchSalesDiaryLocation(Context context, int imei) {
        try {
            JSONObject params = new JSONObject();
            params.put("device_id", imei);
            OdooSyncResponse response = new OdooSyncResponse();
            new DeviceDB(context).callMethod("getDeviceLocation", params, response);
            if (response.get().error != null) {
                return null;
            } else {
                OdooResult res = response.get().result;
                if (res != null && res.has("success")) {
                    // Only the first element of the success array is returned; an empty array
                    // throws, and the catch below turns that into null.
                    return res.getJSONArray("success").getJSONObject(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static JSONObject FetchMDMLocation(Context context, String imei) {
        return null;
    }

}
