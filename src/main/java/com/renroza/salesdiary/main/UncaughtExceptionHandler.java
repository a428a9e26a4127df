/*
 * Uncaught-exception handler that writes the thread name and message to the error log. It then
 * hands the exception to the default handler that existed when it was built, so the usual crash
 * handling still runs.
 */
package com.renroza.salesdiary.main;

import android.util.Log;

import in.renroza.base.errorlog.BaseLogger;

public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    //region Variables
    public final static BaseLogger aLog=BaseLogger.getLogger("UncaughtExceptionHandler");
    MainActivity mainActivity;
    private final Thread.UncaughtExceptionHandler previousHandler;
    //endregion

    //region Constructor
    public UncaughtExceptionHandler(MainActivity activity){
        mainActivity=activity;
        // The previous handler is read here, so this object must be installed as the default only
        // after construction for the original handler to stay in the chain.
        previousHandler=Thread.getDefaultUncaughtExceptionHandler();
    }
    //endregion

    //region Overridden Methods
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        //region Write To Exception Log
        try{
            // Logs the exception; the previous default handler is called afterwards.
            aLog.error(
                    "UncaughtExceptionHandler: uncaught exception " +
                            "in thread " + t.getName() + " - error :" + e.getMessage());
            e.printStackTrace();
        }
        catch (Exception ex){
            // If building the first message fails, a shorter entry is tried, and logcat is the
            // last resort.
            try {
                aLog.error("UncaughtExceptionHandler: Cannot Resolve thread or exception");

            }
            catch (Exception exc){
                Log.e("UncaughtException",
                        "UncaughtException in aLog");
            }
        }
        //endregion
        if (previousHandler != null && previousHandler != this) {
            previousHandler.uncaughtException(t, e);
        }
    }
    //endregion
}
