/*
 * Hands a receipt job to a background task and tracks whether the Bluetooth printer link can be
 * reached. PrintRecipt copies its arguments into static fields and then starts a PerformBilling
 * AsyncTask. Every later step reads those fields: the task's onPostExecute uses the stored context
 * for its toast, and initializeperipheral uses it for shared preferences. The fields are static,
 * so all calls and all tasks share one copy. initializeperipheral therefore relies on PrintRecipt
 * having stored a context first.
 */
package com.renroza.salesdiary.evoluteprinter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

public class PrinterAPI {

    private static final String TAG = "PrinterAPI";
    private static final boolean D = true;
    private static final byte font_small_normal = 0x03;
    private static final byte font_small_bold = 0x04;
    /**
     * Set true by initializeperipheral once the Bluetooth service's streams can be read, and false
     * when that step throws.
     */
    public static boolean PrinterConnectionStatus;
    static List<Products> printprodlist = new ArrayList<Products>();
    static String salesman, Retailer, invoicenumber, orderno;
    static Double taxpercent;
    static Context context;
    static TreeMap<String, Double> taxes;
    /**
     * result is shared by every PerformBilling task; the value -1 makes onPostExecute show the
     * connection-failure toast. peripheral is only ever logged.
     */
    static int peripheral, result;
    static Date time;

    /**
     * A second call before an earlier task finishes replaces the shared fields, so both tasks then
     * see the newer values.
     */
    public static void PrintRecipt(ArrayList<Products> printprodlist, String salesman, String Retailer, Date time, String orderno, Double taxpercent, Context context, TreeMap<String, Double> taxes, String ordertype) {
        PrinterAPI.salesman = salesman;
        PrinterAPI.Retailer = Retailer;
        PrinterAPI.time = time;
        PrinterAPI.orderno = orderno;
        PrinterAPI.taxpercent = taxpercent;
        PrinterAPI.context = context;
        PrinterAPI.printprodlist = printprodlist;

        // The 0 reaches doInBackground as params, which never reads it; the outcome travels
        // through the static result field instead.
        new PerformBilling().execute(0);
    }

    public static void initializeperipheral() {
        try {
            // Reading the two streams serves as the connection check: if
            // BluetoothConnect.mBluetoothService is null, the NullPointerException lands in the
            // catch and the status becomes false.
            OutputStream mmOutStream = BluetoothConnect.mBluetoothService.mmOutStream;
            InputStream mmInStream = BluetoothConnect.mBluetoothService.mmInStream;
            PrinterConnectionStatus = true;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString("printer", "EVOLUTE");
            editor.apply();
            // Formats as eight upper-case hex digits, so a peripheral of 255 logs " 000000FF ".
            Log.d(TAG, "peripheral...... :" + String.format(" %08X ", peripheral));

        } catch (Exception e) {
            e.printStackTrace();
            PrinterConnectionStatus = false;
        }
    }

    public static void CreateBillString(List<Products> prd, String SalesMan, String Retailer, Date time, String orderno, Double taxpercent) {
        try {
            SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy h:mm a");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Pads str with c up to leng characters; isRight puts the padding in front
    public static String paddingString(String str, int leng, char c, boolean isRight) {

        // A null str yields leng copies of c, so isRight has no effect on the result here; leng
        // must not be negative, because new char[leng] would throw NegativeArraySizeException.
        if (str == null) {
            StringBuffer sb = new StringBuffer();
            char[] chs = new char[leng];
            Arrays.fill(chs, c);
            if (isRight) {
                sb.insert(0, chs);
            } else {
                sb.append(chs);
            }
            return sb.toString();
        }
        int padLen = leng - str.length();
        // Strings already at or above leng come back unchanged, never cut: paddingString("hello",
        // 3, ' ', false) returns "hello".
        if (padLen <= 0) {
            return str;
        }
        StringBuffer sb = new StringBuffer(str);
        char[] chs = new char[padLen];
        Arrays.fill(chs, c);
        // Example: paddingString("42", 5, '0', true) gives "00042"; with isRight false it gives
        // "42000".
        if (isRight) {
            sb.insert(0, chs);
        } else {
            sb.append(chs);
        }
        return sb.toString();
    }

    /**
     * doInBackground runs off the UI thread and only logs and returns the shared result;
     * onPostExecute then runs on the UI thread, where showing a Toast is allowed.
     */
    public static class PerformBilling extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                Log.d(TAG, "<<<<<<<Enter Text value.....>>>>>>>>>" + result);

            } catch (NullPointerException nue) {
                result = -1;
                return result;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {

            // Reads the static field rather than the parameter; the two agree because
            // doInBackground returns that same field.
            if (PrinterAPI.result == -1) {
                Toast.makeText(context, "Print Failed : Check Connection", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }
    }
}
