/*
 * Defines the single-row master table that holds application settings received from the server,
 * and decides whether the installed app must be updated. The settings cover the version, APK data,
 * location, distance and timing limits, currency, terms, JSON config blobs, and measure, volume
 * and weight labels and factors. `CheckSoftwareUpdate` reads the first stored row, the last
 * verified version from shared preferences, and the installed version code. From these it returns
 * one of the three update codes.
 */
package com.renroza.salesdiary.device;

import android.content.Context;
import android.content.SharedPreferences;

import com.renroza.salesdiary.main.MainActivity;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class ApplicationDB extends OEDatabase {

	/**
	 * Return codes of `CheckSoftwareUpdate`; the method writes the literals 1 and 0 for
	 * `UPDATE_REQUIRED` and `NO_UPDATE_REQUIRED`.
	 */
	public final static int NO_UPDATE_REQUIRED = 0;
	public final static int UPDATE_REQUIRED = 1;
	public final static int MAJOR_UPDATE_REQUIRED = 2;
	/**
	 * Static, so each new instance overwrites it for every instance.
	 */
	private static Context mContext;

    public ApplicationDB(Context context) throws Exception {
        super(context);
		mContext = context;
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // Assigns the inherited `mColumns` field and rebuilds it on every call rather than
        // appending to an earlier list.
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("name", "Name",
                BaseFields.varchar(50)));
        mColumns.add(new OEColumn("version_code", "Version Code",
                BaseFields.integer()));
        mColumns.add(new OEColumn("version_name", "Android Version",
                BaseFields.varchar(120)));
		mColumns.add(new OEColumn("map_key", "Map API Key",
				BaseFields.varchar(120)));
		mColumns.add(new OEColumn("release_date", "Release Date",
                BaseFields.datetime()));
        mColumns.add(new OEColumn("store_fname", "Android Version",
                BaseFields.varchar(120)));
        mColumns.add(new OEColumn("file_size", "File Size",
                BaseFields.integer()));
        mColumns.add(new OEColumn("support_contact", "Support Contact",
                BaseFields.varchar(20)));
		mColumns.add(new OEColumn("datas", "Apk Data",
				BaseFields.blob(),
				1));
        mColumns.add(new OEColumn<>("min_version_to_upgrade",
                "min version to upgrade", BaseFields.integer()));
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
		mColumns.add(new OEColumn<>("jc_freeze_date",
                "Release Date", BaseFields.datetime()));
        mColumns.add(new OEColumn<>("currency_id", "Currency",
                BaseFields.integer()));

        mColumns.add(new OEColumn<>("currency_symbol", "Currency Symbol",
                BaseFields.varchar(3)));

        mColumns.add(new OEColumn<>("terms_conditions", "Terms & Conditions",
                BaseFields.varchar(100000)));

        mColumns.add(new OEColumn<>("tnc_version", "Terms & Conditions Version",
                BaseFields.varchar(10)));

        mColumns.add(new OEColumn<>("activity_deviation", "Activity Distance",
                BaseFields.varchar(10)));

        mColumns.add(new OEColumn<>("order_distance", "Order Distance",
                BaseFields.integer(), 64));

        mColumns.add(new OEColumn<>("delivery_distance", "Delivery Distance",
                BaseFields.integer(), 64));

        mColumns.add(new OEColumn<>("greencall_increment", "Delivery Distance",
                BaseFields.numeric(), 64));

		mColumns.add(new OEColumn<>("new_days", "New Days",
                BaseFields.integer(), 64));

		mColumns.add(new OEColumn<>("overwrite_days", "Overwrite Days",
                BaseFields.integer(), 64));

		mColumns.add(new OEColumn<>("minutes_before_eod", "Minutes Before EOD",
                BaseFields.integer(), 64));


		mColumns.add(new OEColumn<>("min_eod_time",
                "Minimum EOD Time", BaseFields.varchar(120)));

		mColumns.add(new OEColumn<>("attendance_time",
				"Max Attendance Time", BaseFields.varchar(120)));

		mColumns.add(new OEColumn<>("zero_sale_days", "Zero Sale Days",
				BaseFields.integer(), 64));

		mColumns.add(new OEColumn<>("future_order_days", "Future Order Days",
				BaseFields.integer(), 64));

        mColumns.add(new OEColumn<>("overdue_limit",
                "Overdue Limit", BaseFields.integer(), 64));

        mColumns.add(new OEColumn<>("decimal_policy",
                "Decimal Policy", BaseFields.integer(), 64));

        mColumns.add(new OEColumn<>("rounding_policy",
                "DEcimal Policy", BaseFields.varchar(20), 64));

        mColumns.add(new OEColumn<>("allowed_actions",
                "Allowed Actions", BaseFields.varchar(128), 64));

		mColumns.add(new OEColumn<>("checkin_distance",
                "Checkin Distance", BaseFields.integer(), 64));

		mColumns.add(new OEColumn<>("default_payment_mode",
                "default payment mode", BaseFields.varchar(128), 64));

		mColumns.add(new OEColumn<>("default_credit_limit",
                "default credit limit", BaseFields.integer(), 64));

		mColumns.add(new OEColumn<>("outlet_cash_limit",
				"outlet_cash_limit", BaseFields.integer(), 64));

		mColumns.add(new OEColumn<>("cr_config",
				"Change request config", BaseFields.text(), 64));
        mColumns.add(new OEColumn<>("virtual_config",
                "Virtual config", BaseFields.text(), 64));

		mColumns.add(new OEColumn<>("lod_json",
				"LOD JSON", BaseFields.text(), 64));

        mColumns.add(new OEColumn<>("config_json",
                "Config JSON", BaseFields.json(), 64));
        mColumns.add(new OEColumn<>("lead_config",
                "Lead JSON", BaseFields.text(), 64));

        mColumns.add(new OEColumn<>("measure_label",
                "Measure Label", BaseFields.varchar(256), 64));

        mColumns.add(new OEColumn<>("measure_factor",
                "Measure factor", BaseFields.numeric()));

        mColumns.add(new OEColumn<>("volume_label",
                "volume Label", BaseFields.varchar(256), 64));

        mColumns.add(new OEColumn<>("volume_factor",
                "volume factor", BaseFields.numeric()));

        mColumns.add(new OEColumn<>("weight_label",
                "weight Label", BaseFields.varchar(256), 64));

        mColumns.add(new OEColumn<>("weight_factor",
                "weight factor", BaseFields.numeric()));

        mColumns.add(new OEColumn<>("currency",
                "Currency", BaseFields.varchar(256), 64));


        return mColumns;
    }



    @Override
    public boolean IsMaster() {
        return true;
    }

    @Override
    public String getModelName() {
        return "device.applications";
    }

    @Override
    public String getTableName() {
        return "device_application";
    }

	/**
	 * Starts at `MAJOR_UPDATE_REQUIRED` and keeps it if anything throws. That includes an empty
	 * table, since `get(0)` then fails. So a missing settings row reports a major update.
	 */
	public static int CheckSoftwareUpdate(Context context) {
		int UpdateCode = MAJOR_UPDATE_REQUIRED;
		try {

			ApplicationDB app = new ApplicationDB(context);
			OEDataRow o = app.select().get(0);
			SharedPreferences pref = context.getSharedPreferences("com.renroza.salesdiary", Context.MODE_PRIVATE);
			int VersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            // 0 when no version has been verified yet, which the check below treats as "not
            // behind".
            int CurrentVersion = pref.getInt("verified_version", 0);
            // The effective minimum is the larger of the server's `min_version_to_upgrade` and
            // `MainActivity.Min_Version_For_Silent_Upgrade`.
            int minversion = o.getInt("min_version_to_upgrade") < MainActivity.Min_Version_For_Silent_Upgrade ? MainActivity.Min_Version_For_Silent_Upgrade : o.getInt("min_version_to_upgrade");
            int CheckVersion = o.getInt("version_code");
            // If the verified version is 0 or above the minimum, the result is 1 when the server's
            // `version_code` exceeds the installed one, and 0 otherwise; any other case gives 2.
            // For example, with a minimum of 20, a verified version of 25, a server version of 30
            // and an installed version of 28, the result is 1. A verified version of 20 or 15
            // gives 2, because the test is strictly greater than.
            UpdateCode = CurrentVersion == 0 || CurrentVersion > minversion ? (CheckVersion > VersionCode) ? 1:0 :MAJOR_UPDATE_REQUIRED;
		} catch (Exception e) {
			aLog.error("Checkforupdate -> CheckSoftwareVersion()", e);
		}
		return UpdateCode;
	}

}
