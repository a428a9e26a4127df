/*
 * Finds paired Bluetooth devices and connects the POS printer service to the one the user picks,
 * either on a full-screen fragment or in a popup over the main activity. Both paths bind
 * PosprinterService through bindKeepingOne, which releases the previous binding on the application
 * context and leaves the binder in a static field that the fragment and the popup adapter share.
 * Device entries are built as a name, a newline and the address, which the click handlers rely on
 * to cut out the MAC. A successful connect sets ThermalPrint.isConnect and saves THERMAL POS as
 * the printer preference.
 */
package com.renroza.salesdiary.print;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;

import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.posprinterface.UiExecute;
import net.posprinter.service.PosprinterService;

public class ThermalBluetooth extends BaseFragment {

    View mView;
    Context context;
    private ListView lv1;
    BluetoothAdapter blueadapter;
    /**
     * Static so that the popup, which has no fragment instance, reuses the binder this screen
     * obtained; the latest connection to bind overwrites it.
     */
    public static IMyBinder binder;
    /**
     * The connection currently bound on the application context, tracked so the next bind can
     * release it.
     */
    private static ServiceConnection boundConn;
    /**
     * Backing list of the ArrayAdapter; entries are mutated in place and the adapter notified.
     */
    private ArrayList<String> deviceList_bonded = new ArrayList<>();
    private ArrayAdapter<String> bondedAdapter;
    private Button btn_scan;


    ServiceConnection conn = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName name) {
        }

        public void onServiceConnected(ComponentName name, IBinder iservice) {
            binder = (IMyBinder) iservice;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        // Binding is asynchronous; binder is set only when onServiceConnected runs.
        bindKeepingOne(context, conn);

        mView = inflater.inflate(R.layout.printer_list, container, false);

        bondedAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, deviceList_bonded);
        lv1 = (ListView) mView.findViewById(R.id.listView1);
        btn_scan = (Button) mView.findViewById(R.id.btn_scan);
        lv1.setAdapter(bondedAdapter);
        // Opens the system Bluetooth settings screen by explicit component so the user can pair a
        // new printer; pairing is not done in-app.
        btn_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.bluetooth.BluetoothSettings");
                intent.setComponent(cn);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            }
        });

        // Runs after the views exist because setlistener and findAvailableDevice touch lv1 and
        // bondedAdapter.
        setbluetooth();
        return mView;
    }

    @Override
    protected String setFragmentTitle() {
        return "Bluetooth Discovery";
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    /**
     * When Bluetooth is off it only asks the user to enable it, with request code 1, and leaves
     * the list empty; the click listener and device list are set up only when it is already on.
     */
    protected void setbluetooth() {
        blueadapter = BluetoothAdapter.getDefaultAdapter();
        if (!blueadapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, 1);
        } else {
            setlistener();
            findAvailableDevice();
        }
    }


    private void setlistener() {
        lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    if (blueadapter != null && blueadapter.isDiscovering()) {
                        blueadapter.cancelDiscovery();
                    }
                    // i indexes deviceList_bonded directly, which stays in step with the
                    // ArrayAdapter because the adapter wraps the same list.
                    String str = deviceList_bonded.get(i);
                    // the MAC address is the last 17 characters of the list entry
                    String macaddress = str.substring(str.length() - 17);

                    binder.connectBtPort(macaddress, new UiExecute() {
                        @Override
                        public void onsucess() {
                            Toast.makeText(context, "success", Toast.LENGTH_LONG).show();
                            binder.acceptdatafromprinter(new UiExecute() {
                                @Override
                                public void onsucess() {
                                }

                                @Override
                                public void onfailed() {
                                    Toast.makeText(context, "disconnected",
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                            editor.putString("printer", "THERMAL POS");
                            editor.apply();
                            ThermalPrint.isConnect = true;
                            // On success the fragment closes itself by going back through the main
                            // activity.
                            scope.main().onBackPressed();
                        }

                        @Override
                        public void onfailed() {
                            Toast.makeText(context, "connection failed",
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }


    private void findAvailableDevice() {
        // Without BLUETOOTH_CONNECT, getBondedDevices would throw a SecurityException on Android
        // 12 and later, so the method returns and the list keeps whatever it held.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Set<BluetoothDevice> device = blueadapter.getBondedDevices();
        // The list is cleared before refilling so repeat calls do not duplicate entries.
        deviceList_bonded.clear();
        if (blueadapter != null && blueadapter.isDiscovering()) {
            bondedAdapter.notifyDataSetChanged();
        }
        if (device.size() > 0) { // existing paired devices
            for (Iterator<BluetoothDevice> it = device.iterator(); it.hasNext(); ) {
                BluetoothDevice bluetoothDevice = it.next();
                // The newline puts the name and address on separate lines in the list item and
                // leaves the address as the last 17 characters.
                deviceList_bonded.add(bluetoothDevice.getName() + "\n" + bluetoothDevice.getAddress());
                bondedAdapter.notifyDataSetChanged();
            }
        } else {
            // With no paired devices a single placeholder line is shown instead.
            deviceList_bonded.add("No available devices ");
            bondedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Binds the POS printer service through the application context, so the printer connection
     * outlives a screen, and releases the connection bound before it.
     */
    private static void bindKeepingOne(Context context, ServiceConnection conn) {
        Context appContext = context.getApplicationContext();
        // The new connection is bound before the old one is released, so the service never loses
        // its last client in between; with BIND_AUTO_CREATE a bound-only service is torn down when
        // its last client unbinds.
        appContext.bindService(new Intent(context, PosprinterService.class), conn, Context.BIND_AUTO_CREATE);
        // Passing the already-bound connection again skips the unbind, so a connection is never
        // released by its own rebind.
        if (boundConn != null && boundConn != conn) {
            appContext.unbindService(boundConn);
        }
        boundConn = conn;
    }

    /**
     * Builds the popup, fills it with paired devices, binds the service and shows the popup
     * centered over the drawer layout with the main frame dimmed. thermalPrint and shareId are
     * passed through to the adapter, which decides what to print after connecting.
     */
    public static void showPrinterSelectionPopup(Context context,
                                                 ThermalPrint thermalPrint,
                                                 int shareId) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.printer_selection_popup, null);

        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        RecyclerView printer_list = (RecyclerView) popupView.findViewById(R.id.printer_list);
        Button btn_scan = (Button) popupView.findViewById(R.id.btn_scan);
        ArrayList<String> deviceList_bonded = new ArrayList<>();


        btn_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.bluetooth.BluetoothSettings");
                intent.setComponent(cn);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

        BluetoothAdapter blueadapter = BluetoothAdapter.getDefaultAdapter();
        // On Android 12 and later, without BLUETOOTH_CONNECT the method returns before anything is
        // shown, so no popup appears.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Set<BluetoothDevice> device = blueadapter.getBondedDevices();
        // The adapter starts with the current static binder, which may be null; the connection
        // below supplies a fresh one through setData.
        PrinterSelectionPopupAdapter printerSelectionPopupAdapter = new PrinterSelectionPopupAdapter(deviceList_bonded,
                context, binder, blueadapter, popupWindow,thermalPrint,shareId);

        // If Bluetooth is off, enabling is requested from the main activity with request code 1,
        // but the popup is still built and shown with the bonded set read above.
        if (!blueadapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            new AppScope(context).main().startActivityForResult(intent, 1);
        } else {
            device = blueadapter.getBondedDevices();
            deviceList_bonded.clear();
            if (blueadapter != null && blueadapter.isDiscovering()) {
                printerSelectionPopupAdapter.notifyDataSetChanged();
            }
            if (device.size() > 0) { // existing paired devices
                for (Iterator<BluetoothDevice> it = device.iterator(); it.hasNext(); ) {
                    BluetoothDevice bluetoothDevice = it.next();
                    deviceList_bonded.add(bluetoothDevice.getName() + "\n" + bluetoothDevice.getAddress());
                    printerSelectionPopupAdapter.notifyDataSetChanged();
                }
            } else {
                deviceList_bonded.add("No available devices ");
                printerSelectionPopupAdapter.notifyDataSetChanged();
            }
        }
        // Clearing and refilling here yields one entry per bonded device whichever branch ran
        // above; with two paired devices the list ends with two entries, not four.
        deviceList_bonded.clear();
        if (blueadapter != null && blueadapter.isDiscovering()) {
            printerSelectionPopupAdapter.notifyDataSetChanged();
        }
        if (device.size() > 0) { // existing paired devices
            for (Iterator<BluetoothDevice> it = device.iterator(); it.hasNext(); ) {
                BluetoothDevice bluetoothDevice = it.next();
                deviceList_bonded.add(bluetoothDevice.getName() + "\n" + bluetoothDevice.getAddress());
                printerSelectionPopupAdapter.notifyDataSetChanged();
            }
        } else {
            deviceList_bonded.add("No available devices ");
            printerSelectionPopupAdapter.notifyDataSetChanged();
        }

        // The adapter is attached to the view only after the list is full.
        printer_list.setAdapter(printerSelectionPopupAdapter);
        printer_list.setHasFixedSize(true);
        printer_list.setNestedScrollingEnabled(false);


        printerSelectionPopupAdapter.notifyDataSetChanged();

        printer_list.setLayoutManager(new LinearLayoutManager(context));

        // When the service connects, the static binder is updated and pushed into this popup's
        // adapter, which enables taps.
        ServiceConnection conn = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder iservice) {
                binder = (IMyBinder) iservice;
                printerSelectionPopupAdapter.setData(deviceList_bonded, binder);
            }
        };
        // Binding here releases whatever connection was bound before, such as the fragment's,
        // keeping one binding alive.
        bindKeepingOne(context, conn);

        // Dismissing the popup by any route removes the dim set below.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
            }
        });
        // A focusable popup takes key input, so the back key dismisses it.
        popupWindow.setFocusable(true);

        // Sets the main frame's foreground to 220 out of 255 alpha to dim the screen behind the
        // popup.
        new AppScope(context).main().mainframe.getForeground().setAlpha(220);
        // Showing is posted to the drawer layout so it runs on a later pass of the UI thread,
        // after the current work finishes.
        new AppScope(context).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(new AppScope(context).main().mDrawerLayout, Gravity.CENTER, 0, 0);
            }
        });
    }
}
