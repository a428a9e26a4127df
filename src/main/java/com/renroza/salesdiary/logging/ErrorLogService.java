package com.renroza.salesdiary.logging;

import android.content.Context;

import in.renroza.base.errorlog.ErrorLogDB;

import org.json.JSONObject;

/**
 * Uploads the error log rows that BaseLogger writes to ErrorLogDB once database logging is on.
 */
public class ErrorLogService {

    /**
     * Nothing is pushed when SelectForUpload returns null.
     */
    public static void PerformUpload(Context context) throws Exception {
        ErrorLogDB db = new ErrorLogDB(context);
        JSONObject args = db.SelectForUpload();
        if (args != null) {
            db.getOEInstance().PushToServer(args);
        }
    }
}
