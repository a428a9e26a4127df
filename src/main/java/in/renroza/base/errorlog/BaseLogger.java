package in.renroza.base.errorlog;

import android.util.Log;

import in.renroza.base.helpers.BaseMainActivity;
import in.renroza.base.orm.OEValues;
import in.renroza.base.utils.OEDate;

import java.util.logging.Level;

/**
 * Logs to logcat under a tag. Once EnableDatabaseLogging has been called, errors are also kept
 * in ErrorLogDB for upload.
 */
public class BaseLogger {
	private static int device_id = 0;
	private String mTag;

	private BaseLogger(String tag) {
		mTag = tag;
	}

	public static BaseLogger getLogger(String tag) {
		return new BaseLogger(tag);
	}

	public static BaseLogger getLogger(Class cls) {
		return new BaseLogger(cls.getSimpleName());
	}

	public static boolean isDebugEnabled() {
		return Log.isLoggable("SalesDiary", Log.DEBUG);
	}

	public static int getDevice_id() {
		return device_id;
	}

	/**
	 * Errors logged from now on are also stored against the given device.
	 */
	public static void EnableDatabaseLogging(int deviceId) {
		device_id = deviceId;
	}

	public void debug(String message) {
		Log.d(mTag, "" + message);
	}

	public void info(String message) {
		Log.i(mTag, "" + message);
	}

	public void warn(String message) {
		Log.w(mTag, "" + message);
	}

	public void error(String message) {
		performLogging(mTag, message, Level.SEVERE);
	}

	public void error(Throwable e) {
		performLogging(mTag, Log.getStackTraceString(e), Level.SEVERE);
	}

	public void error(String message, Throwable e) {
		performLogging(mTag, message + " : " + Log.getStackTraceString(e), Level.SEVERE);
	}

	/**
	 * Writes to logcat, and SEVERE entries also to ErrorLogDB while database logging is on. A
	 * failure to store is only written to logcat.
	 */
	public void performLogging(String title, String message, Level level) {
		if (level == Level.SEVERE) {
			Log.e(mTag, title + " : " + message);
		} else {
			Log.i(mTag, title + " : " + message);
		}
		if (device_id > 0 && level == Level.SEVERE && BaseMainActivity.activityInstance != null) {
			try {
				OEValues values = new OEValues();
				values.put("device_id", device_id);
				values.put("name", title);
				values.put("message", message);
				values.put("log_time", OEDate.getDate());
				new ErrorLogDB(BaseMainActivity.activityInstance).create(values);
			} catch (Exception e) {
				Log.e(mTag, "Error log not stored : " + e.getMessage());
			}
		}
	}
}
