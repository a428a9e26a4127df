/*
 * Collects the app's connectivity, login, device-authorisation, clock and app-update checks, along
 * with data-wipe and diagnostic-upload helpers, as static methods on one class. The Checklogin
 * task drives the main check. On a background thread it pings a public site and re-runs the stored
 * login. On the UI thread it then starts a track and error-log sync, validates the device clock
 * and opens a dialog with GPS, network and server icons plus per-table counts of pending and
 * failed rows. Clock validation is split in two: checkDateTime compares device time against a
 * server time and records the result in MainActivity.pref, and checkDateTimeIsCorrect reads those
 * values and the automatic-time settings, then blocks the user with a dialog when needed.
 * UploadtoFtpServer copies the database and a table summary into ExternalDirectory and sends files
 * to an FTP server.
 */
package com.renroza.salesdiary.homepage;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.auth.SalesDiaryAccountManager;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.support.OEDialog;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.device.DeviceDB;
import com.renroza.salesdiary.logging.ErrorLogService;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.orders.OrderItemDB;
import com.renroza.salesdiary.payment.SaleOrderPaymentDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackService;
import com.renroza.salesdiary.stocks.TerritoryProductStockDB;
import com.renroza.salesdiary.strongloop.StrongloopWrapper;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.HttpMetric;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OESQLiteHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.orm.SyncDB;
import in.renroza.base.sync.ODomain;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.logging.Level;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jibble.simpleftp.SimpleFTP;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Keeps no instance state: every member is static, and shared state lives in the two fields below
 * and in static fields and preferences on MainActivity.
 */
public class ServerStatusCheck {

    /**
     * Records failures that the methods below catch and swallow instead of rethrowing.
     */
    public static final BaseLogger aLog = BaseLogger.getLogger("ServerStatusCheck");
    /**
     * Prefix for local file paths used by writeToFile, the copy destination in UploadtoFtpServer
     * and the upload source paths. File names are appended by plain string concatenation, so it
     * must hold a directory path ending in a separator before export or upload runs.
     */
    public static String ExternalDirectory = "";

    /**
     * Starts a fresh Checklogin task each call, because an AsyncTask instance can run only once.
     * AsyncTask.execute must be called from the UI thread. Any exception from creating or starting
     * the task is logged and not rethrown, so callers get no failure signal.
     */
    public static void CheckServerStatus(Context context, ImageView moduleIcon, TextView moduleName) {
        try {
            new Checklogin(context, moduleIcon, moduleName).execute();
        } catch (Exception e) {
            aLog.error("Check Server Status Error :" + e.getMessage());
        }
    }

    /**
     * Blocking HTTP GET to the root of the current user's host, so it must run off the main
     * thread. It returns true only when the body parses as a JSON object containing a "started"
     * key. Network errors, non-JSON bodies and a missing user all end in the catch and return
     * false.
     */
    public static Boolean PingSalesdiaryServerStatus(Context context) {
        try {
            final OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
            String url = OEUser.current(context).getHost().replace("/api/", "/");
            final Request request = new Request.Builder()
                    .url(url)
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .build();

            // FORCE_NETWORK on the request above skips any HTTP cache, so the answer reflects the
            // live server.
            final Response response_main = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request));
            // nextValue returns whatever JSON type the body starts with. An array or plain string
            // fails the cast, and that failure is treated as the server being down.
            JSONObject respJSON = (JSONObject) new JSONTokener(response_main.body().string()).nextValue();
            if (respJSON.has("started"))
                return true;
            else
                return false;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Blocking reachability probe used to tell "no internet" apart from "server down". It returns
     * true for any 2xx response and false for other status codes or any exception, such as no
     * route or a DNS failure.
     */
    public static Boolean PingGoogleServerStatus() {

        try {
            final OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
            String url = "https://www.google.com";
            final Request request = new Request.Builder()
                    .url(url)
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .build();

            Response resp = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request));
            boolean successful = resp.isSuccessful();
            // Closes the response so its connection is released. Only the status code is needed,
            // and the body is never read.
            resp.close();
            return successful;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Builds and shows the status popup on the calling (UI) thread. The boolean arguments set the
     * network and server icons. Per-table counts are read synchronously from the local database,
     * so a large table delays the popup. Cursor and view failures in the count section propagate
     * to the caller, whose catch in Checklogin logs them.
     */
    private static void ShowServerCheckResult(final Context context, boolean network_status, Boolean server_Status) throws Exception {

        final Dialog serverchkresultdialog = new Dialog(context,
                R.style.Dialog_Custom);
        serverchkresultdialog
                .setContentView(R.layout.popup_servercheckresult);
        ImageView gps = (ImageView) serverchkresultdialog
                .findViewById(R.id.img_gpsstatus);
        ImageView network = (ImageView) serverchkresultdialog
                .findViewById(R.id.img_networkstatus);
        ImageView server = (ImageView) serverchkresultdialog
                .findViewById(R.id.img_serverstatus);

        TextView beat_new = (TextView) serverchkresultdialog.findViewById(R.id.status_beatretailer_new);
        TextView beat_error = (TextView) serverchkresultdialog.findViewById(R.id.status_beatretailer_error);

        TextView orderitem_new = (TextView) serverchkresultdialog.findViewById(R.id.status_orderitem_new);
        TextView orderitem_error = (TextView) serverchkresultdialog.findViewById(R.id.status_orderitem_error);

        TextView payment_new = (TextView) serverchkresultdialog.findViewById(R.id.status_payment_new);
        TextView payment_error = (TextView) serverchkresultdialog.findViewById(R.id.status_payment_error);
        LinearLayout payment_layout = (LinearLayout) serverchkresultdialog.findViewById(R.id.status_payment_layout);

        TextView stock_new = (TextView) serverchkresultdialog.findViewById(R.id.status_stock_new);
        TextView stock_error = (TextView) serverchkresultdialog.findViewById(R.id.status_stock_error);
        LinearLayout stock_layout = (LinearLayout) serverchkresultdialog.findViewById(R.id.status_stock_layout);

        // One HomeDB instance runs every count query below. The other DB objects are created only
        // to supply table names.
        HomeDB mhomedb = new HomeDB(context);

        OrderItemDB orderitemdb = new OrderItemDB(context);

        // The two scalar subqueries are cross-joined, so the result is exactly one row with two
        // columns: rows with sync_status=1, shown as "New", and rows with sync_status=0 that carry
        // a non-empty error_status, shown as "Error". For example, 3 pending and 1 failed gives
        // "New : 3" in green and "Error : 1" in red. Zero leaves the layout's default colour.
        Cursor c = mhomedb.RawQuery("SELECT * FROM (SELECT COUNT(id) FROM " + orderitemdb.getTableName() + " WHERE sync_status=1),(SELECT COUNT(*) FROM " + orderitemdb.getTableName() + " WHERE sync_status=0 and error_status!='')");
        if (c.moveToFirst()) {
            if (c.getInt(0) > 0)
                orderitem_new.setTextColor(Color.GREEN);
            if (c.getInt(1) > 0)
                orderitem_error.setTextColor(Color.RED);

            orderitem_new.setText("New : " + c.getInt(0));
            orderitem_error.setText("Error : " + c.getInt(1));
        }
        if (c != null)
            c.close();

        BeatPlanRetailerDB beatPlanRetailerDB = new BeatPlanRetailerDB(context);
        // Same two-count query against the beat-plan retailer table, filling the beat row of the
        // popup.
        c = mhomedb.RawQuery("SELECT * FROM (SELECT COUNT(id) FROM " + beatPlanRetailerDB.getTableName() + " WHERE sync_status=1),(SELECT COUNT(*) FROM " + beatPlanRetailerDB.getTableName() + " WHERE sync_status=0 and error_status!='')");
        if (c.moveToFirst()) {
            if (c.getInt(0) > 0)
                beat_new.setTextColor(Color.GREEN);
            if (c.getInt(1) > 0)
                beat_error.setTextColor(Color.RED);

            beat_new.setText("New : " + c.getInt(0));
            beat_error.setText("Error : " + c.getInt(1));
        }
        if (c != null)
            c.close();

        // The payment row is shown only when the sale-payment feature module is installed.
        // Otherwise it is hidden and its table is never queried.
        if (ModulesConfig.IsInstalled("feature_sale_payment", context)) {
            payment_layout.setVisibility(View.VISIBLE);
            SaleOrderPaymentDB salePaymentDB = new SaleOrderPaymentDB(context);
            c = mhomedb.RawQuery("SELECT * FROM (SELECT COUNT(id) FROM " + salePaymentDB.getTableName() + " WHERE sync_status=1),(SELECT COUNT(*) FROM " + salePaymentDB.getTableName() + " WHERE sync_status=0 and error_status!='')");
            if (c.moveToFirst()) {
                if (c.getInt(0) > 0)
                    payment_new.setTextColor(Color.GREEN);
                if (c.getInt(1) > 0)
                    payment_error.setTextColor(Color.RED);

                payment_new.setText("New : " + c.getInt(0));
                payment_error.setText("Error : " + c.getInt(1));
            }
            if (c != null)
                c.close();
        } else {
            payment_layout.setVisibility(View.GONE);
        }

        // The stock row appears if either stock-related module is installed, and uses the
        // territory product stock table for its counts.
        if (ModulesConfig.IsInstalled("feature_live_stock", context) || ModulesConfig.IsInstalled("module_stock", context)) {
            stock_layout.setVisibility(View.VISIBLE);
            TerritoryProductStockDB territoryProductStockDB = new TerritoryProductStockDB(context);
            c = mhomedb.RawQuery("SELECT * FROM (SELECT COUNT(id) FROM " + territoryProductStockDB.getTableName() + " WHERE sync_status=1),(SELECT COUNT(*) FROM " + territoryProductStockDB.getTableName() + " WHERE sync_status=0 and error_status!='')");
            if (c.moveToFirst()) {
                if (c.getInt(0) > 0)
                    stock_new.setTextColor(Color.GREEN);
                if (c.getInt(1) > 0)
                    stock_error.setTextColor(Color.RED);

                stock_new.setText("New : " + c.getInt(0));
                stock_error.setText("Error : " + c.getInt(1));
            }
            if (c != null)
                c.close();
        } else {
            stock_layout.setVisibility(View.GONE);
        }


        Button serverchk_close = (Button) serverchkresultdialog.findViewById(R.id.serverchk_close);

        // Failures from here on are logged and swallowed. An exception before show() means the
        // popup silently never appears.
        try {
            // server_Status is a Boolean, so a null value would throw on unboxing and be caught
            // below. Checklogin always passes the non-null result of ServerLoginStatus.
            if (server_Status)
                server.setImageResource(R.drawable.ic_server);
            else
                server.setImageResource(R.drawable.ic_no_server);

            // When MainActivity has no location tracker, both the GPS and network icons keep their
            // layout defaults, and network_status is ignored.
            if (MainActivity.getLocationTracker() != null) {
                if (MainActivity.getLocationTracker().isGpsEnabled()) {
                    gps.setImageResource(R.drawable.icon_gps_on);
                } else {
                    gps.setImageResource(R.drawable.icon_no_gps);
                }
                if (network_status) {
                    network.setImageResource(R.drawable.icon_network_on);

                } else {
                    network.setImageResource(R.drawable.icon_no_internet);
                }
            }
            // SingleClickListener guards the close button. The dialog is cancelled on click.
            serverchk_close.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    serverchkresultdialog.cancel();
                }
            });
            serverchkresultdialog.show();

        } catch (Exception e) {
            ServerStatusCheck.aLog.error(e);
        }
    }

    /**
     * Uncancellable prompt for a non-destructive update. "Yes" opens the store page for this
     * package, and "Close" either exits or just dismisses depending on the force-update module.
     */
    public static void showUpgradeDialog(final Context context) {
        BaseFragment.ShowUncancellableAlertDialog(context,
                "APP UPDATE",
                "Update available, unsynced data will NOT be removed for this update. Do you wish to update now?", "Yes",
                new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        final String appPackageName = context.getPackageName();
                        try {
                            // Tries the store app's market: URI first. If no activity can handle
                            // it, the catch falls back to the web listing URL in a browser.
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                }, "Close", new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        // With the force-update module installed, declining closes the main
                        // activity, so the user cannot keep working on the old version.
                        if (ModulesConfig.IsInstalled("feature_force_update", context)) {
                            new AppScope(context).main().finish();
                        } else {
                            sweetAlertDialog.dismissWithAnimation();
                        }
                    }
                });
    }

    /**
     * Like showUpgradeDialog, but "Yes" also wipes all local data and finishes the main activity
     * after launching the store, matching the warning that unsynced data is lost.
     */
    public static void showReinstallDialog(final Context context) {
        BaseFragment.ShowUncancellableAlertDialog(context,
                "MAJOR UPDATE",
                "Critical Update available, you will lose all unsynced data after this update. Do you wish to update now?", "Yes",
                new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        final String appPackageName = context.getPackageName();
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                        // Passing true makes DeleteAllData end with clearApplicationUserData,
                        // which wipes app storage and terminates the process. The finish call on
                        // the next line may therefore never run.
                        ServerStatusCheck.DeleteAllData(context, true);
                        new AppScope(context).main().finish();
                    }
                }, "Close", new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        if (ModulesConfig.IsInstalled("feature_force_update", context)) {
                            new AppScope(context).main().finish();
                        } else {
                            sweetAlertDialog.dismissWithAnimation();
                        }
                    }
                });
    }

    /**
     * Informational dialog shown only when ProcessUpdateStatus is asked to report the no-update
     * case.
     */
    public static void showNoUpdateDialog(final Context context) {
        BaseFragment.ShowCustomAlertDialogInfo(context,
                "NO UPDATE",
                "You have the latest version installed !!", "CLOSE");
    }

    /**
     * The parent of the cache directory is the app's private data directory. Every entry there
     * except "lib" is deleted recursively, which covers databases, shared preferences and files.
     */
    public static void clearApplicationData(Context context) {
        File cache = context.getCacheDir();
        File appDir = new File(cache.getParent());
        if (appDir.exists()) {
            String[] children = appDir.list();
            for (String s : children) {
                if (!s.equals("lib")) {
                    deleteDir(new File(appDir, s));
                }
            }
        }
    }

    /**
     * Depth-first recursive delete. A directory is removed only after all its children are. It
     * stops at the first child that fails and returns false, leaving later siblings and the parent
     * in place. A plain file goes straight to delete().
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Resets the app to a logged-out, empty state. Each step has its own try so one failure does
     * not stop the rest. The order matters: location tracking and the sync scheduler stop first so
     * nothing writes while files are removed.
     */
    public static void DeleteAllData(final Context context, final boolean restartApp) {
        LocationTracker.stopUsingLocation();
        AppScope scope = new AppScope(context);
        if (scope.main().syncDataScheduler != null) {
            scope.main().syncDataScheduler.cancel();
        }
        // Clearing this flag makes MainActivity treat the device as not yet authenticated.
        MainActivity.AuthentionCheckPerformed = false;
        try {
            SalesDiaryAccountManager.removeAllAccounts(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            clearApplicationData(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Closes the shared SQLite helper before deleting the database file, so no open
            // connection keeps using the deleted file.
            OESQLiteHelper.getInstance(context).close();
            context.deleteDatabase("DERP.db");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            LabelConfigModel.ReinitializeLabel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Clears both the default preferences and the named package preference file with
            // synchronous commit, so the values are gone before a possible restart below.
            PreferenceManager.getDefaultSharedPreferences(new AppScope(context).context()).edit().clear().commit();
            context.getSharedPreferences("com.renroza.salesdiary", Context.MODE_PRIVATE).edit().clear().commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (restartApp) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Wipes all app user data and kills the process, so nothing after this call should be
            // relied on when restartApp is true.
            am.clearApplicationUserData();
        }
    }

    /**
     * Returns "success" only when the device record says authentication is enabled and the last
     * server update lies within the allowed offline window. Otherwise it returns a user-facing
     * message. MainActivity.AuthentionCheckPerformed is set true only on the full success path and
     * false on every failure.
     */
    public static String DeviceAuthentication(Context context) throws Exception {
        DeviceDB deviceDB = new DeviceDB(context);
        String msg = "success";
        try {
            DeviceDB.Device_Info info = deviceDB.GetDeviceInfo();
            ODomain domain = new ODomain();
            domain.add("name", "=", info.getName());
            // Refreshes the local device record from the server, filtered by device name. A
            // failure here, for example when offline, is only printed, and the checks below then
            // use the locally stored record.
            deviceDB.getOEInstance().PullFromServer(domain);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            DeviceDB.Device_Info info = deviceDB.GetDeviceInfo();
            // Turns on database error logging once. It needs a real device id and the server-side
            // flag, and is skipped if BaseLogger already has a device id.
            if ((info.getDevice_id() > 0) && info.isEnable_error_log() && (BaseLogger.getDevice_id() == 0)) {
                BaseLogger.EnableDatabaseLogging(info.getDevice_id());
            }
            if (!info.isAuthentication()) {
                MainActivity.AuthentionCheckPerformed = false;
                aLog.warn("DeviceAuthentication : " + "Device Authentication Disabled! ");
                // Marker exception, caught by this method's own catch below and turned into the
                // "denied" message.
                throw new Exception("device_disabled");
            } else {
                MainActivity.AuthentionCheckPerformed = true;
                long current_timestamp = OEDate.getDateTimeInMilis(OEDate.getDate());
                // Server-formatted last-update time converted to epoch milliseconds. A missing or
                // unparsable value throws, which falls into the generic failure message.
                long last_updated = OEDate.convertToDate(deviceDB.getLastUpdatedTime(), OEDate.serverFilterFormat).getTime();

                // Default of 2 days is used when the device row or its max_offline_days column
                // cannot be read.
                Integer max_offline_days = 2;
                try {
                    OEDataRow dataRow = deviceDB.select().get(0);
                    max_offline_days = dataRow.getInt("max_offline_days");
                } catch (Exception e) {
                    aLog.error(e);
                }

                // Offline window in milliseconds. With 2 days the limit is 2*24*60*60*1000 =
                // 172,800,000. A last update 49 hours ago gives 176,400,000, which is at or above
                // the limit, so the device is rejected as offline.
                if (((current_timestamp - last_updated) >= (max_offline_days * 24L * 60 * 60 * 1000))) {
                    MainActivity.AuthentionCheckPerformed = false;
                    aLog.warn("DeviceAuthentication : " + "Device has been offline for too long, Please connect to internet to proceed");
                    throw new Exception("device_offline");
                }
            }
        } catch (Exception e) {
            aLog.error(e);
            MainActivity.AuthentionCheckPerformed = false;
            // The message text of the two marker exceptions selects the specific user message. Any
            // other exception, such as a parse error or a missing row, gets the generic
            // admin-contact text.
            if ("device_disabled".equalsIgnoreCase(e.getMessage()))
                msg = "Device authentication denied, Please contact your administrator.";
            else if ("device_offline".equalsIgnoreCase(e.getMessage()))
                msg = "Device has been offline for too long, Please connect to internet to proceed";
            else
                msg = "Failed to authenticate account. Kindly contact IT Admin";
        }
        return msg;
    }

    /**
     * Reassigns every sales-officer track row stored under the old device id to the new one, and
     * marks the updated rows UN_SYNCED so the change is sent on the next sync. Errors are logged
     * only.
     */
    public static void UpdateDeviceDependencies(Context context, int olddevice, Integer new_device_id) {
        try {
            OEValues mValues = new OEValues();
            mValues.put("device_id", new_device_id);

            SalesOfficerTrackDB salesOfficerTrackDB = new SalesOfficerTrackDB(context);
            String where = "device_id = ?";
            salesOfficerTrackDB.update(mValues, where, new String[]{olddevice + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);
        } catch (Exception e) {
            aLog.error(e);
        }
    }


    /**
     * Overwrites the table-summary file under ExternalDirectory with data, using the platform
     * default charset. Any failure, including a bad directory, only shows a short toast, so this
     * must be called on a thread with a Looper.
     */
    private static void writeToFile(Context context, String data) {
        try {
            File myFile = new File(ExternalDirectory + "renroza_tables.txt");
            FileOutputStream fOut = new FileOutputStream(myFile);
            try {
                OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                myOutWriter.write(data);
                myOutWriter.close();
            } finally {
                fOut.close();
            }
        } catch (Exception e) {
            Toast.makeText(context, "File write failed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the text summary uploaded with the database. There is one line per row, with fields
     * separated by two spaces: kind, name, count, negative, sync. The kind is "Type" for a header
     * row; otherwise "M" when ismaster parses as true and "T" for anything else. A row of ismaster
     * "true", name "orders", count 5, negative 0, sync 2 becomes "M  orders  5  0  2  ".
     */
    public static void ExportTable(Context context, List<Object> details) {

        try {
            String str = "";
            for (Object item : details) {
                OEDataRow mRow = (OEDataRow) item;
                // A row whose ismaster value is the literal "Type" is treated as a column header.
                // A null ismaster throws here and aborts the whole export, which is then only
                // logged.
                if (mRow.get("ismaster").toString().equalsIgnoreCase("Type"))
                    str = str + "Type  ";
                else {
                    boolean ismaster = Boolean.parseBoolean(mRow.getString("ismaster"));
                    str = str + (ismaster ? "M" : "T") + "  ";
                }

                str = str + mRow.getString("name") + "  ";
                str = str + mRow.getString("count") + "  ";
                str = str + mRow.getString("negative") + "  ";
                str = str + mRow.getString("sync") + "  ";
                str = str + System.getProperty("line.separator");
            }
            writeToFile(context, str);
        } catch (Exception e) {
            aLog.error(e);
        }
    }

    /**
     * Copies the file at inputPath to outputPath + inputFile in 1 KB chunks, creating outputPath
     * first if it is missing. The destination name is a plain concatenation, so outputPath must
     * end with a separator. Failures are only logged, and the finally block closes both streams
     * again, ignoring errors.
     */
    public static void copyFile(String inputPath, String inputFile, String outputPath) {

        InputStream in = null;
        OutputStream out = null;

        try {

            //create output directory if it doesn't exist
            File dir = new File(outputPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            in = new FileInputStream(inputPath);
            out = new FileOutputStream(outputPath + inputFile);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();

            // write the output file
            out.flush();
            out.close();

        } catch (FileNotFoundException fnfe) {
            Log.e("tag", fnfe.getMessage());
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (Exception ignored) {
            }
            try {
                if (out != null)
                    out.close();
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Acts on the server's update status code: 2 asks for a destructive reinstall and 1 for a
     * normal upgrade. Any other value means up to date, so the installed versionCode is recorded
     * as verified and the no-update dialog is shown only if requested.
     */
    public static void ProcessUpdateStatus(Context context, int status, boolean showNoUpdate) {
        if (status == 2) {
            ServerStatusCheck.showReinstallDialog(context);
        } else if (status == 1) {
            ServerStatusCheck.showUpgradeDialog(context);
        } else {
            SharedPreferences pref = context.getSharedPreferences("com.renroza.salesdiary", Context.MODE_PRIVATE);
            try {
                PackageManager manager = context.getPackageManager();
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                int version_code = info.versionCode;
                int stored_version = pref.getInt("verified_version", 0);
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("verified_version", version_code);
                // On a version change, the previous verified version and the time are saved. For
                // example, stored 0 and installed 5 store prev_version 0, verified_version 5 and
                // upgrade_time now. Re-running with 5 changes only verified_version, to the same
                // value.
                if (version_code != stored_version) {
                    editor.putInt("prev_version", stored_version);
                    editor.putString("upgrade_time", OEDate.getDate());
                }
                editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (showNoUpdate)
                ServerStatusCheck.showNoUpdateDialog(context);
        }
    }


    /**
     * Returns true when the clock is acceptable or the allow-date-change module is installed.
     * Otherwise it shows a blocking warning dialog and returns false. It only reads the
     * DateTimeChanged flag; checkDateTime is what sets it from a server comparison. It builds a
     * dialog, so it must run on the UI thread with an activity context.
     */
    public static boolean checkDateTimeIsCorrect(final Context mContext) {
        boolean autoTimeUpdated = false;
        boolean autoTimeZoneUpdated = false;
        try {
            // A value of 0 means automatic network time is turned off. The error text saved to
            // preferences is the one the warning dialog shows later.
            int autoTime = Settings.System.getInt(mContext.getContentResolver(), Settings.Global.AUTO_TIME);
            if (autoTime == 0) {
                autoTimeUpdated = true;
            }
            if (autoTimeUpdated) {
                SharedPreferences.Editor mPrefsEditor = MainActivity.pref.edit();
                mPrefsEditor.putString("DateTimeError", "Your mobiles date/time is not set to automatic, Kindly correct it and start the app with internet connection!");
                mPrefsEditor.apply();
            }
        } catch (Exception e) {
            Bundle params = new Bundle();
            params.putString("model_name",Build.MANUFACTURER + " - " + Build.MODEL);
            int currentapiVersion = 0;
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                currentapiVersion = pInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
            }
            params.putString("app_version",currentapiVersion + "");
            FirebaseAnalytics.getInstance(mContext).logEvent("auto_time_error", params);
            aLog.performLogging("AUTO TIME ERROR", Build.MANUFACTURER + " - " + Build.MODEL + " - App : " + currentapiVersion + ", Err : " + e.getMessage(), Level.SEVERE);
            autoTimeUpdated = false;
        }
        try {
            // Same check for the automatic time-zone setting. Its message, if set, overwrites the
            // automatic-time message above, so only one of the two is shown.
            int autoTimeZone = Settings.System.getInt(mContext.getContentResolver(), Settings.Global.AUTO_TIME_ZONE);
            if (autoTimeZone == 0) {
                autoTimeZoneUpdated = true;
            }
            if (autoTimeZoneUpdated) {
                SharedPreferences.Editor mPrefsEditor = MainActivity.pref.edit();
                mPrefsEditor.putString("DateTimeError", "Your mobiles time zone is not set to automatic, Kindly correct it and start the app with internet connection!");
                mPrefsEditor.apply();
            }
        } catch (Exception e) {
            int currentapiVersion = 0;
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                currentapiVersion = pInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
            }
            aLog.performLogging("AUTO TZ ERROR", Build.MANUFACTURER + " - " + Build.MODEL + " - App : " + currentapiVersion + ", Err : " + e.getMessage(), Level.SEVERE);
            autoTimeZoneUpdated = false;
        }

        // DateTimeChanged defaults to true, so until checkDateTime has once stored false, the
        // dialog appears even with automatic time on. Any of the three conditions triggers it
        // unless date changes are allowed by module.
        if (!ModulesConfig.IsInstalled("feature_allow_date_change", mContext) &&
                (MainActivity.pref.getBoolean("DateTimeChanged", true)
                        || autoTimeUpdated
                        || autoTimeZoneUpdated)) {
            final SweetAlertDialog pDialog = new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE);
            pDialog.setTitleText("Date/Time Mismatch");
            // Uses the most recent saved error text when present and non-empty, otherwise a
            // generic mismatch message.
            if (MainActivity.pref.contains("DateTimeError") && !(Objects.requireNonNull(MainActivity.pref.getString("DateTimeError", "")).equalsIgnoreCase(""))) {
                pDialog.setContentText(MainActivity.pref.getString("DateTimeError", ""));
            } else {
                pDialog.setContentText("Your mobiles date/time is incorrect or not set to automatic, Kindly correct it and start the app with internet connection!");
            }

            pDialog.setCancelable(false);
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.setCancelText("Retry");
            // Retry runs checkDateTime in the background, then dismisses this dialog and re-runs
            // this method. That shows a new dialog if the clock is still wrong, so retries can
            // repeat without limit.
            pDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    BaseFragment.PerformAsyncTask(mContext, "Checking Date Time", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            ServerStatusCheck.checkDateTime(mContext);
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            pDialog.dismissWithAnimation();
                            checkDateTimeIsCorrect(mContext);
                            return null;
                        }
                    });
                }
            });

            // Update opens the system date settings through MainActivity, which is why mContext
            // must be a MainActivity here, and then stops the application.
            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    ((MainActivity) mContext).startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), 0);
                    new AppScope(mContext).main().StopApplication();
                }
            });
            pDialog.setConfirmText("Update");
            pDialog.show();
            // False tells callers the clock is unverified while the dialog is up. The user's
            // choice arrives later through the listeners above.
            return false;
        }
        return true;
    }

    /**
     * Fallback time source. It returns the public world-time API's "unixtime" field in seconds, or
     * 0 on any failure. A Firebase HTTP metric tagged with the company key records the call: the
     * real status code when a body exists, 500 when not, and 400 when an exception occurs. These
     * are metric values only and are not returned.
     */
    public static long GetWorldtimeapiUTCTime(Context mContext) {

        final String time_api = "https://worldtimeapi.org/api/timezone/Etc/UTC";
        HttpMetric networkMetric =
                FirebasePerformance.getInstance().newHttpMetric(time_api, "GET");

        try {
            networkMetric.putAttribute("ckey", OEUser.current(mContext).getCompanyKey());
        } catch (Exception e) {
            e.printStackTrace();
        }

        networkMetric.start();

        long datetime = 0;
        try {
            final OkHttpClient okHttpClient = new OkHttpClient.Builder().retryOnConnectionFailure(true).build();
            final Request request = new Request.Builder()
                    .url(time_api)
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .build();


            // A GET request has no body, so the request payload size is normally left unset.
            if (request != null && request.body() != null)
                networkMetric.setRequestPayloadSize(request.body().contentLength());


            Response resp = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request));

            if (resp != null && resp.body() != null) {
                networkMetric.setHttpResponseCode(resp.code());
                networkMetric.setResponsePayloadSize(resp.body().contentLength());
                if (resp.isSuccessful()) {
                    // Only a 2xx response is parsed. A non-2xx response leaves datetime at 0 while
                    // the metric still records its code.
                    JSONObject respJSON = (JSONObject) new JSONTokener(resp.body().string()).nextValue();
                    datetime = respJSON.getLong("unixtime");
                }
                networkMetric.stop();
            } else {
                networkMetric.setHttpResponseCode(500);
                networkMetric.stop();
            }

        } catch (Exception e) {
            e.printStackTrace();
            networkMetric.setHttpResponseCode(400);
            networkMetric.stop();
        }
        return datetime;
    }

    /**
     * Primary time source. It expects a JSON body of the form {"result":{"datetime":seconds}} from
     * the login server's check endpoint. It returns 0 on a non-2xx response, a parse error or a
     * network error. Blocking call.
     */
    public static long GetLoginServerUTCTime() {
        long datetime = 0;
        try {
            final OkHttpClient okHttpClient = new OkHttpClient.Builder().retryOnConnectionFailure(true).build();
            final Request request = new Request.Builder()
                    .url(MainActivity.loginServerURL + "/sd_connects/checkdatetime")
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .build();

            Response resp = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request));
            if (resp.isSuccessful()) {
                JSONObject respJSON = (JSONObject) new JSONTokener(resp.body().string()).nextValue();
                datetime = respJSON.getJSONObject("result").getLong("datetime");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return datetime;
    }

    /**
     * Compares device time with server time and stores the result for checkDateTimeIsCorrect. It
     * tries the login server first and the public time API only when that returns 0. It always
     * returns "Success", so callers must read MainActivity.pref rather than the return value. It
     * does network I/O and must run off the main thread.
     */
    public static String checkDateTime(Context mContext) {
        if (!ModulesConfig.IsInstalled("feature_allow_date_change", mContext)) {
            try {
                long renroza_epoch_time = GetLoginServerUTCTime();
                if (renroza_epoch_time == 0)
                    renroza_epoch_time = GetWorldtimeapiUTCTime(mContext);

                if (renroza_epoch_time != 0) {
                    // Device time is converted to seconds to match the server's epoch-seconds
                    // values.
                    long mEpoch = Calendar.getInstance().getTimeInMillis() / 1000;

                    long mStatus = mEpoch - renroza_epoch_time;
                    // Tolerance is strictly under 10 minutes in either direction. For example, a
                    // device 700 seconds ahead gives mStatus 700 and is flagged, while 599 seconds
                    // behind gives -599 and passes.
                    if (mStatus < 600 && mStatus > -600) {
                        SharedPreferences.Editor mPrefsEditor = MainActivity.pref.edit();
                        mPrefsEditor.putBoolean("DateTimeChanged", false);
                        mPrefsEditor.apply();
                    } else {
                        SharedPreferences.Editor mPrefsEditor = MainActivity.pref.edit();
                        mPrefsEditor.putBoolean("DateTimeChanged", true);
                        mPrefsEditor.putString("DateTimeError", "Your mobiles date/time is incorrect, Kindly correct it and start the app with internet connection!");
                        mPrefsEditor.apply();
                    }
                } else {
                    // When neither source answers, only the error text is updated. DateTimeChanged
                    // keeps its previous value, so an earlier pass or failure still decides
                    // whether the dialog shows.
                    SharedPreferences.Editor mPrefsEditor = MainActivity.pref.edit();
                    mPrefsEditor.putString("DateTimeError", "Validation Failed Unable to get response from Server, Kindly retry with better internet connection!");
                    mPrefsEditor.apply();
                    mPrefsEditor.commit();
                }
            } catch (Exception mError) {
                mError.printStackTrace();
                SharedPreferences.Editor mPrefsEditor = MainActivity.pref.edit();
                mPrefsEditor.putString("DateTimeError", "Validation Failed Unable to get response from Server, Kindly retry with better internet connection!");
                mPrefsEditor.apply();
                mPrefsEditor.commit();
            }
        }
        return "Success";
    }


    /**
     * Re-runs the mobile login with the stored credentials and auth settings of the current user,
     * and returns true only if the server returns a user object. A missing local user or any
     * exception yields false. Blocking network call.
     */
    public static Boolean ServerLoginStatus(final Context mContext) {
        Boolean status = false;
        final OEUser mUser = OEUser.current(mContext);
        if (mUser != null) {
            StrongloopWrapper service = new StrongloopWrapper(mContext);
            try {
                OEUser sUser = (OEUser) service.mobile_login(mUser.getUsername(), mUser.getPassword(), mUser.getPhone(),
                        mUser.getOTP(), mUser.getCompanyKey(), false, mUser.getAuthType(), mUser.getAuthToken(), mUser.getSSOName());
                // The clock check runs only when the login call returns without throwing, so an
                // unreachable server leaves the stored clock flags unchanged.
                checkDateTime(mContext);
                if (sUser != null) {
                    status = true;
                }
            } catch (Exception e) {
                aLog.error(e);
                status = false;
            }
        }

        return status;
    }

    /**
     * Background task that uploads diagnostics: the local database file and a table summary,
     * stored under a remote directory with names built from company key, username, device key and
     * date. The result is shown as a toast and, on failure, as an alert listing every collected
     * error.
     */
    public static class UploadtoFtpServer extends AsyncTask<String, Boolean, Boolean> {

        /**
         * Accumulates messages from every failed step, including steps that do not abort the
         * upload, so the failure alert can show them all.
         */
        String error_msg = "";
        OEUser mUser = null;
        Context mContext = null;
        OEDialog dialog = null;
        String currentDBPath = null;
        String currentlogPath = null;
        String currenttablePath = null;
        String serverDBPath = null;
        String serverlogPath = null;
        String servertablePath = null;
        SimpleFTP ftp = null;
        boolean showDialog = true;

        public UploadtoFtpServer(Context context, boolean showDialog) {
            mContext = context;
            mUser = OEUser.current(mContext);
            this.showDialog = showDialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Falls back to "unknown" when the device key cannot be read, so the remote names can
            // still be built.
            String Unique_Key = "unknown";
            try {
                Unique_Key = MainActivity.Get_Unique_Key();
            } catch (Exception e) {
                e.printStackTrace();
            }
            OEUser mUser = OEUser.current(mContext);
            currentDBPath = mContext.getDatabasePath("DERP.db").getPath();
            currentlogPath = ExternalDirectory + "renroza.log";
            currenttablePath = ExternalDirectory + "renroza_tables.txt";

            // Remote names are built from company key, username, device key and the current date,
            // for example key_user_device_date_db.sqlite. A second upload on the same day by the
            // same user on the same device uses the same names.
            serverDBPath = mUser.getCompanyKey() + "_" + mUser.getUsername() + "_" + Unique_Key + "_" + OEDate.getDate() + "_db.sqlite";
            serverlogPath = mUser.getCompanyKey() + "_" + mUser.getUsername() + "_" + Unique_Key + "_" + OEDate.getDate() + "_error.log";
            servertablePath = mUser.getCompanyKey() + "_" + mUser.getUsername() + "_" + Unique_Key + "_" + OEDate.getDate() + "_table.txt";

            if (showDialog) {
                dialog = new OEDialog(mContext, false, "Uploading Data to ftp Server Status");
                dialog.show();
            } else
                dialog = null;
        }

        /**
         * Steps run in order: copy the database into ExternalDirectory, write the table summary,
         * connect to FTP in binary mode, upload the summary, then upload the database. The copy
         * and export failures, and the summary upload failure, are recorded but do not stop the
         * task. Connect, directory change and database upload failures go to the outer catch and
         * return false.
         */
        @Override
        protected Boolean doInBackground(final String... params) {
            try {
                SyncDB syncDB = new SyncDB(mContext);
                try {
                    // The copy is placed in ExternalDirectory, but the database upload below reads
                    // currentDBPath, the database's own path, not this copy.
                    ServerStatusCheck.copyFile(mContext.getDatabasePath("DERP.db").getPath(), "DERP.db", ExternalDirectory);

                } catch (Exception e) {
                    e.printStackTrace();
                    error_msg += e.getMessage() + " \n ";
                }

                try {
                    ServerStatusCheck.ExportTable(mContext, syncDB.FetchTableDetails());
                } catch (Exception e) {
                    e.printStackTrace();
                    error_msg += e.getMessage() + " \n ";
                }

                ftp = new SimpleFTP();
                // Connection details come from static fields on MainActivity, on the standard FTP
                // port 21.
                ftp.connect(MainActivity.renrozaFTP_URL, 21, MainActivity.renrozaFTP_User, MainActivity.renrozaFTP_password);
                // Binary mode keeps the SQLite file byte-for-byte intact during transfer.
                ftp.bin();
                ftp.cwd("DERP.db_mobilelogs");

                try {
                    ftp.stor(new FileInputStream(new File(currenttablePath)), servertablePath);
                } catch (Exception e) {
                    e.printStackTrace();
                    error_msg += e.getMessage() + " \n ";
                }

                // The database upload is the step that decides success. A failure here skips the
                // disconnect below and is handled in the catch.
                ftp.stor(new FileInputStream(new File(currentDBPath)), serverDBPath);
                ftp.disconnect();
                return true;
            } catch (Exception e) {
                aLog.error(e);
                error_msg += e.getMessage() + " \n ";
                if (ftp != null) {
                    try {
                        ftp.disconnect();
                    } catch (Exception ignored) {
                    }
                }
            }
            return false;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (dialog != null)
                dialog.cancel();
        }

        /**
         * Runs on the UI thread. The progress dialog is closed after the user-facing result. A
         * failure in these UI calls is only logged.
         */
        @Override
        protected void onPostExecute(Boolean values) {
            try {
                if (values) {
                    Toast.makeText(mContext, "Uploaded to FTP", Toast.LENGTH_LONG).show();
                } else {
                    BaseFragment.ShowAlertDialog(mContext, "Failed to upload to FTP", "Kindly share the error details to admin :- " + error_msg);
                    Toast.makeText(mContext, "Failed to upload to FTP", Toast.LENGTH_LONG).show();
                }
                if (dialog != null)
                    dialog.cancel();
            } catch (Exception e) {
                aLog.error("UploadtoFtpServer() ->" + e.getMessage());
            }
            super.onPostExecute(values);
        }
    }

    /**
     * Background task behind CheckServerStatus: it probes internet reachability and server login,
     * then updates the module tile, starts sync work, checks the clock and shows the status popup.
     */
    public static class Checklogin extends AsyncTask<String, Boolean, Boolean> {

        /**
         * moduleIcon and moduleName may be null. The tile is only updated when moduleName is set.
         */
        Context mContext = null;
        OEDialog dialog = null;
        boolean networkStatus = false;
        TextView moduleName = null;
        ImageView moduleIcon = null;

        public Checklogin(Context context, ImageView moduleIcon, TextView moduleName) {
            mContext = context;
            this.moduleName = moduleName;
            this.moduleIcon = moduleIcon;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new OEDialog(mContext, false, "Checking Server Status");
            dialog.show();
        }

        /**
         * networkStatus is written here on the worker thread and read in onPostExecute. AsyncTask
         * publishes the background result to the UI thread before onPostExecute runs.
         */
        @Override
        protected Boolean doInBackground(final String... params) {
            // The public-site ping runs only when the location tracker exists and reports network
            // enabled. Otherwise the network is reported as off without a request.
            if (MainActivity.getLocationTracker() != null && MainActivity.getLocationTracker().isNetworkEnabled()) {
                networkStatus = PingGoogleServerStatus();
            } else {
                networkStatus = false;
            }
            // The login result alone decides the task's result and the server icon. Login also
            // triggers checkDateTime on success.
            return ServerLoginStatus(mContext);
        }


        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (dialog != null)
                dialog.cancel();
        }

        /**
         * Runs on the UI thread. The broadcast at the end is sent even when the work inside the
         * try fails, so listeners always learn that the check finished.
         */
        @Override
        protected void onPostExecute(Boolean values) {
            try {
                if (dialog != null)
                    dialog.cancel();

                if (values) {
                    if (moduleName != null) {
                        moduleName.setText(moduleName.getText().toString());
                        moduleIcon.setImageResource(R.drawable.ic_menu_sync);
                    }

                    Toast.makeText(mContext, "Track Sync Initiated", Toast.LENGTH_SHORT).show();
                    // Track sync and error-log upload run as background work only after a
                    // successful login, so an offline device does not try to sync.
                    BaseFragment.PerformBackGroundTask(mContext, "sync stuff", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            SalesOfficerTrackService.performSync(mContext);
                            ErrorLogService.PerformUpload(mContext);
                            return null;
                        }
                    });
                } else {
                    if (moduleName != null) {
                        moduleName.setText("Offline");
                        moduleIcon.setImageResource(R.drawable.serveroffline);
                    }
                }
                /**for Auto time and auto time zone **/
                checkDateTimeIsCorrect(mContext);
                ShowServerCheckResult(mContext, networkStatus, values);
            } catch (Exception e) {
                aLog.error("Checklogin() ->" + e.getMessage());
            }
            Intent mainintent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
            // Limiting the broadcast to this package keeps other apps from receiving it.
            mainintent.setPackage(mContext.getPackageName());
            mainintent.putExtra("status", "Status Check Complete");
            mainintent.putExtra("module_updated", "module_updated");
            mContext.sendBroadcast(mainintent);
            super.onPostExecute(values);
        }
    }
}
