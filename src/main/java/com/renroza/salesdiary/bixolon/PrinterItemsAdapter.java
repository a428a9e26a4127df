/*
 * Shows each printer entry as a text row in a RecyclerView. Tapping a row cuts the address out of
 * that row's text and opens the shared printer instance with a fixed logical name. If the
 * connection opens, it prints the record given by shareId through the supplied print helper.
 * Either way it then closes the popup that holds the list.
 */
package com.renroza.salesdiary.bixolon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.widgets.SingleClickListener;

import java.util.ArrayList;

/**
 * Every row is bound to the same popup, print helper and shareId, so one adapter serves one print
 * request.
 */
public class PrinterItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context mContext;
    /**
     * Kept by reference, so the row count and texts follow whatever the caller's list holds at
     * bind time.
     */
    ArrayList<CharSequence> printerList;
    PopupWindow popupWindow;
    PrintBixolonData printBixolonData;
    /**
     * Handed unchanged to the print helper once a printer connects.
     */
    int shareId;

    public PrinterItemsAdapter(ArrayList<CharSequence> printerList, Context mContext, PopupWindow popupWindow, PrintBixolonData printBixolonData, int shareId) {
        this.printerList = printerList;
        this.mContext = mContext;
        this.popupWindow = popupWindow;
        this.printBixolonData = printBixolonData;
        this.shareId = shareId;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.printer_listitem, parent, false);
        // Every row uses the same layout, so viewType is ignored.
        return new PrinterItem(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // Only the binding itself is inside this try. The click body runs later, on a tap, after
        // this method has returned, so its exceptions are not caught here.
        try {

            ((PrinterItem) holder).printer_name.setText(printerList.get(position));
            ((PrinterItem) holder).cardLyt.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    // The row's text is read again at tap time from the holder, not from the
                    // position captured at bind time.
                    BixolonPrinter bixolonPrinter = BixolonPrinter.getPrinterInstance();
                    TextView printer_name = ((PrinterItem) holder).printer_name;
                    String logicalName = "SPP-R410";
                    // The address is shown in brackets after the printer name
                    String address = printer_name.getText().toString().substring(printer_name.getText().toString().lastIndexOf(" (") + 2, printer_name.getText().toString().lastIndexOf(")"));
                    boolean isFlowControlEnabled = false;
                    // The print helper is called only after the open call reports success.
                    if (bixolonPrinter.printerOpen(0, logicalName, address, isFlowControlEnabled)) {
                        Toast.makeText(mContext, "Connected", Toast.LENGTH_SHORT).show();
                        printBixolonData.print(shareId);

                    } else {
                        Toast.makeText(mContext,"Failed to Connect",Toast.LENGTH_SHORT).show();
                    }
                    // Reached after either branch, but only if neither the open call nor the print
                    // call throws.
                    popupWindow.dismiss();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return printerList.size();
    }


    /**
     * Caches the name text and the clickable card of one row, so binding doesn't look them up
     * again.
     */
    private class PrinterItem extends RecyclerView.ViewHolder {
        TextView printer_name;
        LinearLayout cardLyt;

        PrinterItem(View view) {
            super(view);
            printer_name = (TextView) view.findViewById(R.id.printer_name);
            cardLyt = (LinearLayout) view.findViewById(R.id.cardLyt);
        }
    }
}
