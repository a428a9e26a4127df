/*
 * Keeps one shared printer object that collects ESC/POS output in memory, and lets the user pick a
 * paired Bluetooth printer. printerOpen must succeed first, because it creates the byte buffer
 * that printText and printImage append to. Each of those writes begins with a three-byte alignment
 * command, and a failed open clears the buffer so later prints return false. The character set
 * chosen with setCharacterSet stays on the shared instance and decides how text is encoded. The
 * popup hands the bonded devices, the order data and the template to PrinterItemsAdapter.
 */
package com.renroza.salesdiary.bixolon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.escposprinter.EscPosPrinterSize;
import com.renroza.salesdiary.escposprinter.textparser.PrinterTextParserImg;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Set;

/**
 * The one Bixolon receipt printer of the app and its printer picker. Stand-in for the vendor SDK
 * and the device: opening checks the Bluetooth address, and the commands (alignment, text in the
 * chosen code page, raster images) are kept in memory instead of going over the radio.
 */
public class BixolonPrinter {

    /**
     * Callers pass these as alignment, and align turns them into the ESC/POS value, so
     * ALIGNMENT_RIGHT, whose value is 4, is sent as 2.
     */
    public static final int ALIGNMENT_LEFT = 1;
    public static final int ALIGNMENT_CENTER = 2;
    public static final int ALIGNMENT_RIGHT = 4;
    public static final int CS_437_USA = 437;
    public static final int CS_864_ARABIC = 864;

    private static BixolonPrinter printerInstance = null;

    private ByteArrayOutputStream device = null;
    private int characterSet = CS_437_USA;

    /**
     * Creation is lazy and synchronized, so concurrent first calls still share one instance, and
     * its buffer and character set carry over between callers.
     */
    public static synchronized BixolonPrinter getPrinterInstance() {
        if (printerInstance == null) {
            printerInstance = new BixolonPrinter();
        }
        return printerInstance;
    }

    /**
     * Opens the printer at a Bluetooth address; false when the address is not a valid one.
     */
    public boolean printerOpen(int portType, String logicalName, String address, boolean isAsyncMode) {
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            device = null;
            return false;
        }
        // Every successful open makes a fresh buffer, so reopening drops all bytes written before.
        device = new ByteArrayOutputStream();
        return true;
    }

    public void setCharacterSet(int characterSet) {
        this.characterSet = characterSet;
    }

    public int getCharacterSet() {
        return characterSet;
    }

    public boolean printText(String data, int alignment, int attribute, int textSize) {
        if (device == null) {
            return false;
        }
        // Text is encoded with the IBM code page named by the current character set, for example
        // 864 gives IBM864, and falls back to ISO-8859-1 when the runtime lacks that charset.
        Charset charset = Charset.isSupported("IBM" + characterSet) ? Charset.forName("IBM" + characterSet) : Charset.forName("ISO-8859-1");
        device.write(align(alignment), 0, 3);
        byte[] text = data.getBytes(charset);
        device.write(text, 0, text.length);
        return true;
    }

    /**
     * Scales the bitmap to width dots and sends it as a raster image.
     */
    public boolean printImage(Bitmap bitmap, int width, int alignment, int brightness, int dither, int compress) {
        if (device == null || bitmap == null) {
            return false;
        }
        // The aspect ratio is kept in integer maths: a 400 by 200 bitmap at width 384 gets height
        // 200*384/400 = 192, and the floor of 1 keeps a very wide bitmap from getting height 0.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, Math.max(1, bitmap.getHeight() * width / bitmap.getWidth()), true);
        byte[] image = PrinterTextParserImg.bitmapToBytes(new EscPosPrinterSize(203, 104f, 69), scaled);
        device.write(align(alignment), 0, 3);
        device.write(image, 0, image.length);
        return true;
    }

    private static byte[] align(int alignment) {
        // ESC a n, where n is 1 for centre, 2 for right and 0 for any other value, including
        // ALIGNMENT_LEFT.
        return new byte[]{0x1B, 0x61, (byte) (alignment == ALIGNMENT_CENTER ? 1 : alignment == ALIGNMENT_RIGHT ? 2 : 0)};
    }

    /**
     * Lists the paired devices as "name (address)"; tapping one opens it and prints the order
     * with the template.
     */
    public static void showPrinterSelectionPopup(Context context, PrintBixolonData printBixolonData, int templateId) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.printer_selection_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        RecyclerView printerList = popupView.findViewById(R.id.printer_list);

        ArrayList<CharSequence> printers = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            if (bonded != null) {
                for (BluetoothDevice bluetoothDevice : bonded) {
                    // A device without a name gives a label starting with "null", since string
                    // concatenation writes a null name that way.
                    printers.add(bluetoothDevice.getName() + " (" + bluetoothDevice.getAddress() + ")");
                }
            }
        }
        printerList.setLayoutManager(new LinearLayoutManager(context));
        printerList.setAdapter(new PrinterItemsAdapter(printers, context, popupWindow, printBixolonData, templateId));

        // Focusable, so the popup takes key input such as Back while it is shown.
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
            }
        });
        // Dims the main frame behind the popup, and the dismiss listener above sets the foreground
        // alpha back to 0.
        new AppScope(context).main().mainframe.getForeground().setAlpha(220);
        popupWindow.showAtLocation(new AppScope(context).main().mDrawerLayout, Gravity.CENTER, 0, 0);
    }
}
