/*
 * Feeds a ListView with one row per payment record, showing its date, linked order, payment mode
 * and signed amount. The fragment passes the first rows through the constructor and later swaps in
 * new rows through setDataRows, which triggers a redraw.
 */
package com.renroza.salesdiary.payment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.OEDate;

import java.util.List;

public class PaymentHistoryAdapter extends BaseAdapter {


    List<OEDataRow> dataRows;
    Context mContext;

    public PaymentHistoryAdapter(Context mContext, List<OEDataRow> dataRows) {
        this.mContext = mContext;
        this.dataRows = dataRows;
    }

    /**
     * Replaces the list reference and tells the ListView to redraw; getCount turns a null list
     * into an empty display.
     */
    public void setDataRows(List<OEDataRow> dataRows) {
        this.dataRows = dataRows;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataRows == null ? 0 : dataRows.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row view is inflated on every call and the recycled view argument is not reused,
        // so each row starts from the layout defaults.
        View rowView = LayoutInflater.from(mContext).inflate(R.layout.payment_history_list_item, null);

        TextView orderID = (TextView) rowView.findViewById(R.id.orderID);
        TextView dateOfPayment = (TextView) rowView.findViewById(R.id.dateOfPayment);
        TextView paymentMode = (TextView) rowView.findViewById(R.id.paymentMode);
        TextView paymentAmount = (TextView) rowView.findViewById(R.id.paymentAmount);

        dateOfPayment.setText(OEDate.getDisplayDay(dataRows.get(i).getString("payment_date")));

        // The order label appears only when the row has an order_id and that order can be read
        // locally; otherwise the row shows "---".
        if (dataRows.get(i).hasField("order_id") && dataRows.get(i).getM2ORecord("order_id").browse() != null ) {
            if (dataRows.get(i).hasField("order_id")) {
                orderID.setText(LabelConfigModel.SecondaryNewOrder + " No : " + dataRows.get(i).getM2ORecord("order_id").browse().getString("name"));
            } else {
                orderID.setText("Tally Payment");
            }
        } else {
            orderID.setText("---");
        }

        // Upper-cases only the first letter, so "cash" becomes "Cash"; payment_type must be
        // non-empty for the substring calls.
        paymentMode.setText(dataRows.get(i).getString("payment_type").substring(0, 1).toUpperCase() + dataRows.get(i).getString("payment_type").substring(1));

        // Only "Dr" is shown in red; any other cd value, such as "Cr", is shown in green, and the
        // cd value also prefixes the amount text.
        String cd = dataRows.get(i).getString("cd");
        if (cd.equals("Dr")) {
            paymentAmount.setTextColor(mContext.getResources().getColor(R.color.red_btn_bg_color));
        } else {
            paymentAmount.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
        }
        paymentAmount.setText(cd + " " + MathHelper.round(dataRows.get(i).getDouble("amount"),2));

        return rowView;
    }

}
