package com.bixolon.pdflib;

import android.os.AsyncTask;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Singleton around the native PDF library. certifyLicense and sendResult block the calling thread
 * for up to 5 seconds while waiting for the server.
 */
public class License {

    private static final String TAG = License.class.getName();

    static {
        // Load failures are only logged, so the class still initializes. The first native call
        // then throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("bxlpdf");
            System.loadLibrary("bxlpdf-jni");

            LogService.d(TAG, "--> Load libraries complete(License)");
        } catch (UnsatisfiedLinkError e) {
            LogService.e(TAG, "Native libraries failed to load - " + e);
        }
    }

    private native boolean nativeIsLicenseKey();

    private static native void nativeIsDebug(boolean isDebug);

    private native void nativeSetIsLicenseKey(boolean isLicenseKey);

    private native int nativeSetResult(String result);

    private static LinkedBlockingQueue<String> responsQueue = null;

    private volatile static License license = null;

    /**
     * Double-checked locking. It depends on license being volatile so that other threads never see
     * a partly built instance.
     */
    public static License getInstance() {
        if (license == null) {
            synchronized (License.class) {
                if (license == null) {
                    license = new License();
                    LogService.d(TAG, "Starting Acme PDF Library " + BXLPdfConst.LIB_VERSION);
                }
            }
        }

        if (responsQueue == null) {
            responsQueue = new LinkedBlockingQueue<String>();
        }
        return license;
    }

    private LicenseSeverTask licenseSeverTask;
    public int nSetp;

    /**
     * Debug option
     *
     * @param isDebug ture : positive false : negative
     */
    public static void InitDebug(boolean isDebug) {
        LogService.isDebug = isDebug;
        nativeIsDebug(isDebug);
    }

    /**
     * Set the necessity of license usage
     *
     * @param isLicenseKey (ture : positive false : negative)
     */
    public void setIsLicenseKey(boolean isLicenseKey) {
        nativeSetIsLicenseKey(isLicenseKey);
    }

    /**
     * Get whether the license use is needed
     * <p>
     *
     * @return The necessity from Get of license use (ture : positive false : negative)
     */
    public boolean isLicenseKey() {
        return nativeIsLicenseKey();
    }

    /**
     * @param key The license key
     * @return The result of the library operation
     */
    public int certifyLicense(String key) {
        if (LogService.isDebug) {
            LogService.d(TAG, "++ certifyLicense() ++");
        }
        int nRet = BXLPdfConst.FAIL;
        // nSetp must be set before sendData, which hands it to the new task to choose the
        // endpoint.
        nSetp = BXLPdfConst.VALIDATION_LICENSE;
        String revData = sendData(key, false);

        // null means there was no response within 5 seconds, the wait was interrupted, or the
        // request failed, because the task queues nothing on an exception. An empty body also
        // leaves nRet at FAIL.
        if (revData == null) {
            return BXLPdfConst.FAIL;
        }

        if (revData != null && revData.length() > 0) {
            nRet = nativeSetResult(revData);
        }

        if (LogService.isDebug) {
            LogService.d(TAG, "++ certifyLicense() nRet: " + nRet + " ++");
        }
        licenseSeverTask.onCancelled();
        return nRet;
    }

    /**
     * @param key    The license key
     * @param result Result of sending
     * @return The result of the library operation
     */
    public int sendResult(String key, boolean result) {
        if (LogService.isDebug) {
            LogService.d(TAG, "++ sendResult(result" + result + ") ++");
        }
        int nRet = BXLPdfConst.FAIL;
        nSetp = BXLPdfConst.SEND_RESULT_SERVER;
        String revData = sendData(key, result);

        if (revData == null) {
            return BXLPdfConst.FAIL;
        }

        if (revData.length() > 0) {
            nRet = nativeSetResult(revData);
        }
        if (LogService.isDebug) {
            LogService.d(TAG, "++ certifyLicense() nRet: " + nRet + " ++");
        }
        licenseSeverTask.onCancelled();
        return nRet;
    }

    /**
     * The thread is performing a one communication request.
     *
     * @param key    License key
     * @param result Send a result of request communication
     * @return Request communication response data
     */
    private String sendData(String key, boolean result) {
        if (LogService.isDebug) {
            LogService.d(TAG, "++ sendData(result : " + result + ") ++");
        }
        String revData = null;

        if (licenseSeverTask != null) {
            if (LogService.isDebug) {
                LogService.d(TAG, "--> licenseSeverTask.getStatus(): " + licenseSeverTask.getStatus());
            }
            if (licenseSeverTask.getStatus() != AsyncTask.Status.FINISHED) {
                licenseSeverTask.onCancelled();
            }

            licenseSeverTask = null;
        }
        licenseSeverTask = new LicenseSeverTask(responsQueue, key, nSetp, result);
        // Runs on the thread pool so the request does not wait behind other AsyncTasks on the
        // default serial executor.
        licenseSeverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        try {
            revData = responsQueue.poll(5000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (LogService.isDebug) {
            LogService.d(TAG, "--> revData : " + revData);
        }
        return revData;
    }
}
