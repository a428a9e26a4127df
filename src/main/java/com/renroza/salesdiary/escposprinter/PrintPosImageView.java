/*
 * Shows a receipt-style preview built from a stored share template and prints that preview to a
 * Bluetooth ESC/POS printer as images. onCreateView loads the template named by the "shareID"
 * argument, renders an optional QR code and the expanded template text into the layout, and adds a
 * Print menu button. Print runs printBluetooth, which asks for missing Bluetooth permissions and,
 * once all are held, starts an async job. getAsyncEscPosPrinter captures mainLyt as a bitmap, so
 * the layout must already be measured when Print is pressed.
 */
package com.renroza.salesdiary.escposprinter;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.combo_cart.ComboCartObject;
import com.renroza.salesdiary.escposprinter.connection.DeviceConnection;
import com.renroza.salesdiary.escposprinter.textparser.PrinterTextParserImg;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.orders.ShareTemplateDB;
import com.renroza.salesdiary.print.PrintWebView;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.DrawerItem;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class PrintPosImageView extends BaseFragment {
    /**
     * Shared between onCreateView, which finds it, and getAsyncEscPosPrinter, which captures it as
     * the printed image.
     */
    LinearLayout mainLyt;
    Bundle bundle;
    /**
     * Set from a non-empty "printerType" argument, otherwise "share".
     */
    String printerType;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.print_preview_pos, container, false);
        ImageView qrCode = v.findViewById(R.id.qrCode);
        TextView mainText = v.findViewById(R.id.mainText);
        mainLyt = v.findViewById(R.id.mainLyt);
        bundle = getArguments();

        try {
            // A positive "shareID" argument is required; without one only a toast is shown and the
            // views keep their layout defaults.
            if (bundle != null && bundle.containsKey("shareID") && bundle.getInt("shareID") > 0) {

                if (bundle.containsKey("printerType") && !bundle.getString("printerType").equalsIgnoreCase("")) {
                    printerType = bundle.getString("printerType");
                }else
                    printerType = "share";

                OEDataRow shareTemplate = new ShareTemplateDB(mContext).select(bundle.getInt("shareID"));

                if (shareTemplate != null && shareTemplate.hasField("config_json") && shareTemplate.getJSON("config_json").has("qr_code")) {
                    // The QR payload is stored URL-encoded in config_json.qr_code.data and is
                    // decoded as UTF-8 before use.
                    String qr_code = URLDecoder.decode(shareTemplate.getJSON("config_json").getJSONObject("qr_code").get("data").toString(), "UTF-8");
                    String encryption = shareTemplate.getJSON("config_json").getJSONObject("qr_code").get("encryption").toString();
                    // With encryption "Base64" in any letter case, the QR holds the Base64 text of
                    // the decoded payload, for example "abc" becomes "YWJj".
                    if (encryption.equalsIgnoreCase("Base64")) {
                        byte[] data = qr_code.getBytes(StandardCharsets.UTF_8);
                        // Base64.NO_WRAP keeps the output on one line with no trailing newline, so
                        // no line breaks become part of the QR payload.
                        String base64 = Base64.encodeToString(data, Base64.NO_WRAP);
                        qr_code = base64;
                    }
                    qrCode.setImageBitmap(PrintWebView.GenerateQRCode(qr_code));
                } else {
                    // Without a qr_code config the image is removed from the layout, so it leaves
                    // no blank space in the captured bitmap.
                    qrCode.setVisibility(View.GONE);
                }

                String shareData = ComboCartObject.printThermalData.getShareDataFromTemplate(shareTemplate.getString("template")) + "\n";

                // The product list is also URL-encoded; its expanded text replaces every
                // "$$product_list" placeholder, and without this config the placeholder text
                // stays.
                if (shareTemplate.hasField("config_json") && shareTemplate.getJSON("config_json").has("products_list")) {
                    String products_list = URLDecoder.decode(shareTemplate.getJSON("config_json").getJSONObject("products_list").get("data").toString(), "UTF-8");
                    String customProducts = ComboCartObject.printThermalData.getCustomProduct(mContext,products_list) + "\n";
                    if (shareData.contains("$$product_list")) {
                        shareData = shareData.replace("$$product_list", customProducts);
                    }
                }
                // The QR code is shown as a separate image, so its placeholder is simply removed
                // from the text.
                shareData = shareData.replace("$$qr_code", "");
                mainText.setText(addNewLine(shareData));
            } else {
                Toast.makeText(mContext, "Share Template Configuration Error, Kindly Contact Support Team", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(mContext, "Share Template Configuration Error, Kindly Contact Support Team", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        // The menu is set up even when the template failed to load.
        setHasOptionsMenu(true);
        SetAdditionalMenuButton();
        return v;
    }

    /**
     * The regex matches a literal backslash followed by "n", the two-character sequence stored in
     * template text, and ends each piece with a real newline. Example: text A\nB (backslash, n)
     * becomes "A", newline, "B", newline. split drops trailing empty pieces, so a trailing
     * backslash-n adds no extra line.
     */
    private String addNewLine(String text) {
        String[] splits = text.split("\\\\n");
        String textData = "";
        for (String data : splits) {
            textData = textData + data + "\n";
        }
        return textData;
    }

    /**
     * The fragment has no database helper of its own.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        return "Print Preview";
    }

    /**
     * The fragment adds no drawer entries.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    /**
     * Returns null while the view has not been measured, for example before its first layout pass.
     * Otherwise it makes an ARGB_8888 bitmap of the measured size and has the view draw itself
     * into it.
     */
    public static Bitmap screenshot(View view) {
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        if (width == 0 || height == 0) return null;
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();

        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();

        canvas.drawBitmap(bitmap, 0, bitmap.getHeight(), paint);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Permissions are checked in a fixed order: BLUETOOTH, BLUETOOTH_ADMIN, then on Android 12 and
     * later BLUETOOTH_CONNECT and BLUETOOTH_SCAN. Only the first missing one is requested, with
     * request code 1 to 4, and nothing is printed on that call.
     */
    public void printBluetooth(int width) throws Exception {
        AppScope appScope = new AppScope(mContext);
        MainActivity mainActivity = appScope.main();

        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mainActivity, new String[]{Manifest.permission.BLUETOOTH}, 1);
        } else if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mainActivity, new String[]{Manifest.permission.BLUETOOTH_ADMIN}, 2);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mainActivity, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 3);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mainActivity, new String[]{Manifest.permission.BLUETOOTH_SCAN}, 4);
        } else {
            // Printing runs asynchronously on the connection held in MainActivity.selectedDevice;
            // the callbacks only log success or failure.
            new AsyncBluetoothEscPosPrint(mContext, new AsyncEscPosPrint.OnPrintFinished() {
                @Override
                public void onError(AsyncEscPosPrinter asyncEscPosPrinter, int codeException) {
                    Log.e("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : An error occurred !");
                }

                @Override
                public void onSuccess(AsyncEscPosPrinter asyncEscPosPrinter) {
                    Log.d("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : Print is finished !");
                }
            }).execute(this.getAsyncEscPosPrinter(MainActivity.selectedDevice, width));
        }
    }

    /**
     * Returns null when mainLyt has not been measured. Otherwise it builds the printer text from
     * image tags cut from the layout bitmap.
     */
    public AsyncEscPosPrinter getAsyncEscPosPrinter(DeviceConnection printerConnection, int width) throws Exception {
        int basePartHeight = 256;
        AsyncEscPosPrinter printer = new AsyncEscPosPrinter(printerConnection, 203, 48f, 32);
        StringBuilder text = new StringBuilder();
        Bitmap fullBitmap = screenshot(mainLyt);
        if (fullBitmap != null) {
            // Split the bitmap into horizontal strips of at most 256 px height
            int bitmapWidth = fullBitmap.getWidth();
            int bitmapHeight = fullBitmap.getHeight();

            int offset = 0;
            while (offset < bitmapHeight) {
                // Each strip is 256 px high except the last, which takes the remainder. Example: a
                // 600 px bitmap gives offsets 0, 256 and 512 and heights 256, 256 and 88.
                int partHeight = (offset + basePartHeight >= bitmapHeight ? bitmapHeight - offset : basePartHeight);

                Bitmap part = Bitmap.createBitmap(fullBitmap, 0, offset, bitmapWidth, partHeight);
                // Each strip becomes one "[C]<img>" line holding the hex string produced by
                // PrinterTextParserImg for this printer.
                text.append("[C]<img>")
                        .append(PrinterTextParserImg.bitmapToHexadecimalString(printer, part))
                        .append("</img>\n");

                // The offset moves by a full 256 px even after the shorter last strip, which
                // pushes it past the height and ends the loop.
                offset += basePartHeight;
            }
        } else {
            return null;
        }
        return printer.setTextToPrint(text.toString());
    }

    /**
     * If printBluetooth throws, the stack trace is printed and closeMenuFragment is skipped, so
     * the menu stays open.
     */
    public void SetAdditionalMenuButton() {
        initMenuFragment();

        AddMenuButton("Print", R.drawable.ic_print_white_24dp, new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                try {
                    printBluetooth(0);
                    closeMenuFragment();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

}
