/*
 * Custom ZXing capture screen. It shows a running "n / target Barcodes Added." label built from
 * the shared barcodeList and MainActivity.BarcodeCodeCount. Its stop button passes the list to
 * MainActivity's callback and closes the screen. The base class calls initializeContent during
 * super.onCreate, so the layout is already inflated when the lookups after it run.
 */
package BarcodeReader;

import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.main.MainActivity;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class CaptureCustomActivity extends CaptureActivity {

    private DecoratedBarcodeView barcodeView;
    CaptureManager captureManager;
    /**
     * Static, so it always refers to the label of the most recently created capture screen.
     */
    public static TextView scannedListTV;
    CameraManager cameraManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        barcodeView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
        cameraManager = (CameraManager) getSystemService(getApplicationContext().CAMERA_SERVICE);

        Button stopButton = (Button) findViewById(R.id.stop_scan_button);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                returnResult();

            }
        });

        // The instruction text view is reused as the counter; with 2 codes stored and a target of
        // 5 it reads "2 / 5 Barcodes Added."
        scannedListTV = (TextView) findViewById(R.id.instruction_text);
        scannedListTV.setText(BarcodeScannerActivity.barcodeList.size() + " / " + MainActivity.BarcodeCodeCount +
                " Barcodes Added.");
    }


    // The base class builds its capture manager, applies the launch intent settings and starts
    // decoding on the view returned here.
    @Override
    protected DecoratedBarcodeView initializeContent() {
        setContentView(R.layout.custom_barcode_activity);
        barcodeView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
        return barcodeView;
    }

    private void returnResult() {
        // The shared list object itself is handed to the callback, not a copy.
        MainActivity.barCodeCallBack.onScanCompleted(BarcodeScannerActivity.barcodeList);
        scannedListTV.setText(BarcodeScannerActivity.barcodeList.size() + " / " + MainActivity.BarcodeCodeCount +
                " Barcodes Added.");
        // Closes the capture screen and returns to the launching activity.
        finish();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // barcodeView is already set by initializeContent during onCreate, so it is non-null here;
        // resume and pause keep the preview in step with the activity lifecycle.
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }


}
