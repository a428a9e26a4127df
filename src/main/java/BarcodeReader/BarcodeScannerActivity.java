/*
 * Starts a ZXing scan from the app's main activity using the custom capture screen. Before the
 * scan opens, it records the caller tag and the wanted code count on MainActivity's static fields.
 * Scanned codes are kept in the shared static barcodeList, which CaptureCustomActivity reads to
 * show progress and hands back. The singleton accessor keeps only the first context it receives.
 */
package BarcodeReader;

import android.app.Activity;
import android.content.Context;

import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.main.MainActivity;
import com.google.zxing.integration.android.IntentIntegrator;

import java.util.ArrayList;

public class BarcodeScannerActivity {

    public static ArrayList<String> barcodeList = new ArrayList<>();
    Context mContext;
    static BarcodeScannerActivity singleInstance;

    private BarcodeScannerActivity(Context context) {
        mContext = context;
    }

    public static BarcodeScannerActivity getInstance(Context context) {
        if (singleInstance == null) {
            singleInstance = new BarcodeScannerActivity(context);
        }
        return singleInstance;
    }

    public static void scanBarcode(Context mContext,String calledFrom, int codeCount) throws Exception {

        // These must be set before initiateScan, since the capture screen reads BarcodeCodeCount
        // in its onCreate to show the target.
        MainActivity.BarcodeCalledFrom = calledFrom;
        MainActivity.BarcodeCodeCount = codeCount;
        Activity appActivity = new AppScope(mContext).main();
        final IntentIntegrator integrator = new IntentIntegrator(appActivity);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        integrator.setPrompt("Scan a barcode");
        integrator.setCameraId(0);
        integrator.setBeepEnabled(true);
        integrator.setBarcodeImageEnabled(false);
        integrator.addExtra("called_from", "serial");
        // Replaces the library's default capture screen, so the stop button and the count label
        // are available.
        integrator.setCaptureActivity(CaptureCustomActivity.class);
        integrator.initiateScan();

    }

}
