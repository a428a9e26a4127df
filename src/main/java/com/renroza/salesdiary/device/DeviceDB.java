/*
 * Defines the local device table and helpers that describe the current phone.
 * `GetCurrentDeviceInfo` builds a JSON object of package, build, preference, messaging-token and
 * telephony details. It takes the device name from the stored device row when there is one.
 * `GetDeviceInfo` finds the stored row whose name matches that device name and copies it into a
 * `Device_Info` value object. Both static helpers build their own `DeviceDB` to query.
 */
package com.renroza.salesdiary.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.renroza.salesdiary.main.App;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.support.BaseFields;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DeviceDB extends OEDatabase {
	protected Context mContext;
	String serial_no= null;
	String android_version = null;
	String model_name = null;

	public DeviceDB(Context context) throws Exception {
		super(context);
		this.mContext = context;
	}
	/**
	 * Throws if the package info cannot be read. Preference and telephony failures are caught, and
	 * the affected values are left at defaults or placeholders.
	 */
	public static JSONObject GetCurrentDeviceInfo(Context context) throws Exception {
		JSONObject deviceInfo = new JSONObject();

		int app_version = 0;
		int db_version = 0;
		String upgrade_time="";
		try {
			SharedPreferences pref = context.getSharedPreferences("com.renroza.salesdiary", Context.MODE_PRIVATE);
			// The preference `prev_version` is read into `app_version` and later emitted under the
			// key `prev_version`; `verified_version` is emitted as `db_version`.
			db_version = pref.getInt("verified_version",0);
			app_version = pref.getInt("prev_version",0);
			upgrade_time = pref.getString("upgrade_time","");

		} catch (Exception e) {
			e.printStackTrace();
		}


		// `lastUpdateTime` of the package, formatted by `OEDate`, becomes `installed_date`.
		Long installed_date = context.getPackageManager().getPackageInfo(
				context.getPackageName(), 0).lastUpdateTime;
		deviceInfo.put("installed_date", OEDate.getDateFromMilis(installed_date));
		deviceInfo.put("model_name", Build.MANUFACTURER + " - " + Build.MODEL);
		deviceInfo.put("version", context.getPackageManager().getPackageInfo(
				context.getPackageName(), 0).versionName);
		deviceInfo.put("app_version", context.getPackageManager().getPackageInfo(
				context.getPackageName(), 0).versionCode);
		deviceInfo.put("os_version", Build.VERSION.SDK_INT + " - "
				+ Build.VERSION.RELEASE+ " - "
				+ Build.VERSION.CODENAME);
		deviceInfo.put("upgrade_time", upgrade_time);
		deviceInfo.put("prev_version", app_version);
		deviceInfo.put("db_version", db_version);
		// The in-memory token is preferred; the default preferences' `current_token` is used only
		// when that is null or empty.
		String token = App.current_firebase_token;
		if((token == null) || token.equalsIgnoreCase("")){
			try {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
				token = sharedPref.getString("current_token","");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The `firebase_token` key is always written, as an empty string when no token was found.
		if(!token.equalsIgnoreCase("")){
			deviceInfo.put("firebase_token", token);
		}else {
			deviceInfo.put("firebase_token", "");
		}


        try {
            // A `SecurityException` writes placeholder phone and carrier values. Any other
            // exception is only logged, keeping whichever of `name`, `sim_id`, `phone_num` and
            // `carrier` were already written.
            TelephonyManager tman = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceInfo.put("name", GetDeviceName(context));
            // `sim_id` is always this fixed placeholder; no SIM value is read.
            deviceInfo.put("sim_id", "Unknown SIM ID");

            if (tman.getLine1Number() != null)
                deviceInfo.put("phone_num", tman.getLine1Number());
            else
                deviceInfo.put("phone_num", "Unknown Phone Num");

            if (tman.getNetworkOperatorName() != null)
                deviceInfo.put("carrier", tman.getNetworkOperatorName());
            else
                deviceInfo.put("carrier", "Unknown Carrier");
        } catch (SecurityException e) {
			e.printStackTrace();
			deviceInfo.put("phone_num", "Unknown Phone Num");
			deviceInfo.put("carrier", "Unknown Carrier");

		} catch (Exception e) {
            aLog.error("Error populating current device info()->"+e.getMessage());
        }



		return deviceInfo;
	}

	/**
	 * Returns the first stored device row's `name`, or `OEHelper`'s device name when the table is
	 * empty, or an empty string if the query throws.
	 */
	public static String GetDeviceName(Context context) {
		String device_name = "";
		try {
			DeviceDB db = new DeviceDB(context);
			List<OEDataRow> devices = db.select();
			if(devices.size() > 0){
				device_name = devices.get(0).getString("name");
			}else{
				device_name = OEHelper.GetDeviceName(context);
			}
		} catch (Exception e) {
			aLog.error("Get Device Name Error()->" + e.getMessage());
		}
		return device_name;
	}
	@Override
	public List<OEColumn> getModelColumns() {
		mColumns = new ArrayList<>();
		mColumns.add(new OEColumn("name", "IMEI Number",
				BaseFields.varchar(50)));
		mColumns.add(new OEColumn("model_name", "Model Name",
				BaseFields.varchar(30)));
		mColumns.add(new OEColumn("version", "App Version Name",
				BaseFields.varchar(30)));
		mColumns.add(new OEColumn("app_version", "Version",
				BaseFields.integer()));
		mColumns.add(new OEColumn("os_version", "Android Version",
				BaseFields.varchar(50)));
		mColumns.add(new OEColumn("carrier", "Network Carrier",
				BaseFields.varchar(50)));
		mColumns.add(new OEColumn("sim_id", "SIM ID",
				BaseFields.varchar(50)));
		mColumns.add(new OEColumn("phone_num", "Phone Number",
				BaseFields.varchar(50)));
		mColumns.add(new OEColumn("installed_date", "Installed Date",
				BaseFields.datetime()));
		mColumns.add(new OEColumn<>("authentication",
				"Authentication",
				BaseFields.bool(true), 64));
		mColumns.add(new OEColumn<>("enable_error_log",
				"Enable Error Log",
				BaseFields.bool(true), 64));
		mColumns.add(new OEColumn<>("enable_track_log",
				"Enable Tracking",
				BaseFields.bool(true), 64));
		mColumns.add(new OEColumn<>("override",
				"override",
				BaseFields.bool(false), 64));

		mColumns.add(new OEColumn<>("max_offline_days",
				"Offline Days", BaseFields.integer(), 64));

		mColumns.add(new OEColumn<>("gps_priority",
				"GPS Priority",
				BaseFields.varchar(64), 64));

		mColumns.add(new OEColumn<>("min_duration", "Min Duration",
				BaseFields.integer(), 64));

		mColumns.add(new OEColumn<>("min_distance", "Min Distance",
				BaseFields.integer(), 64));

		mColumns.add(new OEColumn<>("distance", "Retailer Distance",
				BaseFields.integer(), 64));

		mColumns.add(new OEColumn<>("developer_device",
				"Developer device",
				BaseFields.bool(false), 64));

		return mColumns;
	}

	/**
	 * The `mContext` parameter is not read; the result is the first row's `id`, or 0 when no row
	 * exists.
	 */
	public int GetDeviceID(Context mContext) throws Exception {
		int device_id = 0;
		List<OEDataRow> DeviceRows = select();
		if (DeviceRows.size() > 0) {
			device_id = DeviceRows.get(0).getInt("id");
		}
		return device_id;
	}
    /**
     * Returns null when no row matches. When rows exist, `GetDeviceName` returns the first row's
     * name, so this normally matches that row and copies the first match.
     */
    public Device_Info GetDeviceInfo() throws Exception {
        Device_Info device_info = null;
        List<OEDataRow> DeviceRows = select(" name = ? ", new String[]{
				GetDeviceName(mContext)});
        if (DeviceRows.size() > 0) {
            device_info = new Device_Info();
            device_info.setDevice_id(DeviceRows.get(0).getInt("id"));
            device_info.setName(DeviceRows.get(0).getString("name"));
            device_info.setModel_name(DeviceRows.get(0).getString("model_name"));
            device_info.setVersion(DeviceRows.get(0).getString("version"));
            device_info.setApp_version(DeviceRows.get(0)
                    .getString("app_version"));
            device_info.setOs_version(DeviceRows.get(0).getString("os_version"));
            device_info.setSimID(DeviceRows.get(0).getString("sim_id"));
            device_info.setPhone(DeviceRows.get(0).getString("phone_num"));
            device_info.setCarrier(DeviceRows.get(0).getString("carrier"));
            device_info.setAuthentication(DeviceRows.get(0).getBoolean("authentication"));
            device_info.setEnable_error_log(DeviceRows.get(0).getBoolean("enable_error_log"));
            device_info.setEnable_track_log(DeviceRows.get(0).getBoolean("enable_track_log"));
            device_info.setDeveloper_device(DeviceRows.get(0).getBoolean("developer_device"));
        }
        return device_info;
    }

    @Override
    public boolean IsMaster() {
        return true;
    }

    @Override
    public String getModelName() {
        return "tracking.devices";
    }

    @Override
    public String getTableName() {
        return "tracking_device";
    }

    /**
     * Inner, non-static class, so each instance is tied to a `DeviceDB`. It only carries the
     * values copied in `GetDeviceInfo`; several fields have setters but no getters.
     */
    public class Device_Info {
        private int device_id;
        private String name;
        private String model_name;
        private String version;
        private String app_version;
        private String os_version;
        private String carrier;
        private String sim_id;
        private String phone_num;
        private boolean authentication;
		private boolean enable_error_log;
		private boolean enable_track_log;
		private boolean developer_device;
		public int getDevice_id() {
			return device_id;
		}

		public void setDevice_id(int device_id) {
			this.device_id = device_id;
		}

		public String getName() {
			return name;
		}

		public void setName(String device_name) {
			this.name = device_name;
		}
		public void setModel_name(String model_name) {
			this.model_name = model_name;
		}
		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
		}

		/**
		 * Keeps the digits before the first dot, so "12.3" gives 12 and "15" gives 15. It throws
		 * `NumberFormatException` for non-numeric text and `NullPointerException` if the value was
		 * never set.
		 */
		public int getApp_version() {
			if (this.app_version.contains("."))
				return Integer.parseInt(app_version.substring(0, app_version
						.indexOf('.')));
			else
				return Integer.parseInt(app_version);
		}

		public void setApp_version(String app_version) {
			this.app_version = app_version;
		}

		public void setOs_version(String os_version) {
			this.os_version = os_version;
		}
		public void setSimID(String sim_id) {
			this.sim_id = sim_id;
		}
		public void setPhone(String phone_num) {
			this.phone_num = phone_num;
		}
		public void setCarrier(String carrier) {
			this.carrier = carrier;
		}
		public boolean isAuthentication() {
			return authentication;
		}

		public void setAuthentication(boolean authentication) {
			this.authentication = authentication;
		}

		public boolean isEnable_error_log() {
			return enable_error_log;
		}

		public void setEnable_error_log(boolean enable_error_log) {
			this.enable_error_log = enable_error_log;
		}

		public boolean isDeveloper_device() {
			return developer_device;
		}

		public void setDeveloper_device(boolean developer_device) {
			this.developer_device = developer_device;
		}

		public boolean isEnable_track_log() {
			return enable_track_log;
		}

		public void setEnable_track_log(boolean enable_track_log) {
			this.enable_track_log = enable_track_log;
		}

	}

}
