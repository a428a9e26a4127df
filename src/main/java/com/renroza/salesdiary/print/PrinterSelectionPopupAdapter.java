/*
 * Lists paired Bluetooth devices in a popup and, when one is tapped, connects the POS printer
 * service to it and prints. Each entry is a device name and address string; a tap clears the main
 * frame's dim, stops discovery, closes the popup and hands the address to the binder. On a
 * successful connection it prints either the document chosen by shareId or the default print,
 * starts listening for printer data and saves THERMAL POS under the printer preference. setData
 * swaps in a new list and binder once the service is bound.
 */
package com.renroza.salesdiary.print;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.widgets.SingleClickListener;

import java.util.List;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.posprinterface.UiExecute;

public class PrinterSelectionPopupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<String> printerList;
    /**
     * The printer service binder; it may be null until the service connects, and taps are refused
     * with a toast while it is.
     */
    IMyBinder binder;
    private Context mContext;
    BluetoothAdapter blueadapter;
    ThermalPrint thermalPrint;
    PopupWindow popupWindow;
    /**
     * A positive value selects printCustom for that id; zero or less falls back to print.
     */
    int shareId;

    public PrinterSelectionPopupAdapter(List<String> copyPrinters,
                                        Context context,
                                        IMyBinder binder,
                                        BluetoothAdapter blueadapter,
                                        PopupWindow popupWindow, ThermalPrint thermalPrint,
                                        int shareId) {
        this.printerList = copyPrinters;
        this.mContext = context;
        this.binder = binder;
        this.blueadapter = blueadapter;
        this.popupWindow = popupWindow;
        this.thermalPrint = thermalPrint;
        this.shareId = shareId;
    }

    public class PrinterItem extends RecyclerView.ViewHolder {
        TextView printer_name;
        LinearLayout cardLyt;

        PrinterItem(View view) {
            super(view);
            printer_name = (TextView) view.findViewById(R.id.printer_name);
            cardLyt = (LinearLayout) view.findViewById(R.id.cardLyt);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.printer_listitem, parent, false);
        return new PrinterItem(view);
    }

    public List<String> getRetailerStocks() {
        return printerList;
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty rather than throwing.
        return (printerList != null) ? printerList.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        try {
            // The position is captured per bind because the click runs later; the listener is
            // replaced each time the holder is rebound.
            final int item_position = pos;
            ((PrinterItem) holder).printer_name.setText(printerList.get(item_position));

            ((PrinterItem) holder).cardLyt.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    try {
                        if (binder == null) {
                            Toast.makeText(mContext, "printer service not ready",
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Clears the dim overlay that was raised on the main frame while the popup
                        // is showing.
                        new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                        // Discovery is cancelled before connecting, since an ongoing scan slows
                        // Bluetooth connections.
                        if (blueadapter != null && blueadapter.isDiscovering()) {
                            blueadapter.cancelDiscovery();
                        }
                        // Entries are built as name, newline, address, so for an entry like
                        // Printer followed by 00:11:22:33:44:55 the last 17 characters are six
                        // two-digit hex pairs and five colons.
                        String str = printerList.get(item_position);
                        // the MAC address is the last 17 characters of the list entry
                        String macaddress = str.substring(str.length() - 17);
                        popupWindow.dismiss();

                        // connectBtPort reports back through UiExecute; everything in onsucess
                        // runs only after the connect attempt succeeds.
                        binder.connectBtPort(macaddress, new UiExecute() {
                            @Override
                            public void onsucess() {
                                ThermalPrint.isConnect = true;
                                Toast.makeText(mContext, "success", Toast.LENGTH_LONG).show();
                                // Printing starts right after the connection succeeds; a failure
                                // in printCustom is caught here so the listener and saved
                                // preference below still get set up.
                                if (shareId > 0) {
                                    try {
                                        thermalPrint.printCustom(shareId);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(mContext, "print failed",
                                                Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    thermalPrint.print();
                                }
                                // Keeps reading from the printer after the print; its failure
                                // callback is how a later disconnect shows up to the user.
                                binder.acceptdatafromprinter(new UiExecute() {
                                    @Override
                                    public void onsucess() {
                                        ThermalPrint.isConnect = true;
                                    }

                                    @Override
                                    public void onfailed() {
                                        Toast.makeText(mContext, "disconnected",
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                                // Saving the printer type lets the choice persist across launches
                                // through default shared preferences.
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                                editor.putString("printer", "THERMAL POS");
                                editor.apply();
                                ThermalPrint.isConnect = true;
                            }

                            @Override
                            public void onfailed() {
                                Toast.makeText(mContext, "connection failed",
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Called when the service binds, so a binder that was null at construction is replaced and the
     * list redrawn.
     */
    public void setData(List<String> deviceList_bonded, IMyBinder binder) {
        this.printerList = deviceList_bonded;
        this.binder = binder;
        notifyDataSetChanged();
    }
}
