/*
 * Shows the stock log entries from TerritoryProductStockDB for one product, territory and
 * distributor, which are read from the fragment arguments. Each row maps its type code s, p or d
 * to Secondary Order, Primary Order or Deviation, and shows reason and comments only for
 * deviations. Quantities are converted into the product's unit of measure, and an indicator marks
 * rows that have errors or are not yet synced.
 */
package com.renroza.salesdiary.stocks;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseListFragment;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.utils.OEDate;

public class StockLogList extends BaseListFragment {
    Bundle bundle;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        bundle = getArguments();
        // All three ids are required, and they are inlined as integers into the raw selection.
        if (bundle != null && bundle.containsKey("product_id") && bundle.containsKey("territory_id") && bundle.containsKey("distributor_id"))
            mRecordsList = db(getActivity()).selectRaw("product_id = " + bundle.getInt("product_id") + " and territory_id = " + bundle.getInt("territory_id") + " and distributor_id = " + bundle.getInt("distributor_id"));
        else {
            Toast.makeText(getActivity(), "Error loading stock Logs, Contact support team!!", Toast.LENGTH_LONG).show();
            // The base view is still created after backing out, and mRecordsList is left as it
            // was.
            scope.main().onBackPressed();
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected String setFragmentTitle() {
        return "Stock Log";
    }

    @Override
    public Boolean isMainModule() {
        return false;
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new TerritoryProductStockDB(context);
    }

    @Override
    public LinearLayout CreateListItemView(Context context, OEDataRow row, View convertView) throws Exception {
        try {
            // Views are recycled, so every type branch below must set the title, its colour and
            // both optional layouts itself to clear the previous row's state.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.stock_log_list_item, null);
            }
            TextView title = (TextView) convertView.findViewById(R.id.stocklistitem_name);
            TextView qty = (TextView) convertView.findViewById(R.id.current_stock);
            TextView date = (TextView) convertView.findViewById(R.id.stock_listitem_time);
            TextView product_name = (TextView) convertView.findViewById(R.id.product_name);
            TextView reason = (TextView) convertView.findViewById(R.id.tvReason);
            TextView comments = (TextView) convertView.findViewById(R.id.tvComments);
            ImageView indicator = (ImageView) convertView.findViewById(R.id.picklistitem_idicator);
            LinearLayout reason_lyt = (LinearLayout) convertView.findViewById(R.id.reason_lyt);
            LinearLayout comment_lyt = (LinearLayout) convertView.findViewById(R.id.comment_lyt);

            // Falls back to a dashed placeholder when the product cannot be browsed or has no
            // name.
            OEDataRow productDetail = row.getM2ORecord("product_id").browse();
            if (productDetail != null && productDetail.hasField("name"))
                product_name.setText(productDetail.getString("name"));
            else
                product_name.setText(" - - - ");
            if (row.hasField("type")) {
                if (row.getString("type").equalsIgnoreCase("s")) {
                    title.setText("Secondary Order");
                    title.setTextColor(getResources().getColor(R.color.colorPrimary));
                    reason_lyt.setVisibility(View.GONE);
                    comment_lyt.setVisibility(View.GONE);
                }

                if (row.getString("type").equalsIgnoreCase("p")) {
                    title.setText("Primary Order");
                    title.setTextColor(getResources().getColor(R.color.colorBlueShed));
                    reason_lyt.setVisibility(View.GONE);
                    comment_lyt.setVisibility(View.GONE);
                }

                if (row.getString("type").equalsIgnoreCase("d")) {
                    // The reason layout is shown only when the whole chain resolves: the field
                    // exists, is non-null, browses to a record, and that record has a name.
                    if (row.hasField("reason_id") && row.get("reason_id") != null && row.getM2ORecord("reason_id").browse() != null && row.getM2ORecord("reason_id").browse().hasField("name")) {
                        reason_lyt.setVisibility(View.VISIBLE);
                        reason.setText(row.getM2ORecord("reason_id").browse().getString("name"));
                    } else {
                        reason_lyt.setVisibility(View.GONE);
                    }
                    if (row.hasField("comments")) {
                        comment_lyt.setVisibility(View.VISIBLE);
                        comments.setText(row.getString("comments"));
                    } else {
                        comment_lyt.setVisibility(View.GONE);
                    }
                    title.setTextColor(getResources().getColor(R.color.colorPink));
                    title.setText("Deviation");
                }
            }
            // The unit comes from the product's uom_id and stays null when the product is missing,
            // in which case quantities are shown raw.
            OEDataRow uom = productDetail != null ? productDetail.getM2ORecord("uom_id").browse() : null;

            if (row.hasField("quantity")) {
                // The stored quantity is divided by the unit's factor_inv and rounded to two
                // places, so a quantity of 10 with a factor_inv of 3 shows 3.33 followed by the
                // unit name.
                qty.setText(uom != null ? MathHelper.round(row.getInt("quantity") / uom.getDouble("factor_inv"), 2).toString() + " " + uom.getString("name") : String.valueOf(row.getInt("quantity")));
                // A quantity of zero or below is shown in yellow, and anything positive in green.
                if (row.getInt("quantity") <= 0)
                    qty.setTextColor(getResources().getColor(R.color.colorYellow));
                else
                    qty.setTextColor(getResources().getColor(R.color.colorGreen));
            } else {
                // A row without a quantity is shown as zero, in yellow, with the unit name when
                // one is known.
                qty.setText("0" + (uom != null ? " " + uom.getString("name") : ""));
                qty.setTextColor(getResources().getColor(R.color.colorYellow));
            }
            if (row.hasField("stock_date"))
                date.setText(" - " + OEDate.getDisplayDateTime(row.getLocalDateTime("stock_date")));

            // Made visible first, because a recycled view may have been hidden by an earlier row.
            // An error takes priority and shows pink; otherwise an unsynced row shows green for a
            // negative id and yellow for any other id; a synced row with no error has the
            // indicator hidden.
            indicator.setVisibility(View.VISIBLE);
            if (row.hasField("error") && !row.getString("error").equalsIgnoreCase(""))
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.picklist_indicator_pink));
            else if (row.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()){
                if(row.getInt("id") < 0 )
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.picklist_indicator_green));
                else
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.picklist_indicator_yellow));
            }else
                indicator.setVisibility(View.GONE);
            return (LinearLayout) convertView;
        } catch (Exception e) {
            // On failure the error is logged and the view is returned as far as it was filled.
            aLog.error(e);
            return (LinearLayout) convertView;
        }
    }

    @Override
    public void raiseSyncFinish(Context mContext, Intent intent) {

    }
}
