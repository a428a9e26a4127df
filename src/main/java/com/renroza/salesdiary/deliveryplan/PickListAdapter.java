/*
 * Shows a pick list, one product line per row, and also computes each row's picked and pending
 * quantities, writing them back into the row. `getView` reads the row's stock and demand, derives
 * `picked_qty` and `pending_stock`, and puts both into the shared `OEDataRow` objects that the
 * caller passed in. Because rows are changed in place, the caller sees those values after the list
 * has been drawn. A per-row cache remembers whether `picked_qty` was present before the first
 * write.
 */
package com.renroza.salesdiary.deliveryplan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renroza.salesdiary.R;

import in.renroza.base.orm.OEDataRow;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class PickListAdapter extends BaseAdapter {
	Context mContext;
	private LayoutInflater inflater = null;
	private List<OEDataRow> picklist_data;
	/**
	 * Keyed by row identity, not by `equals`, so two rows with the same content still get separate
	 * entries. Each row's first-seen answer is kept for the life of the adapter.
	 */
	private final Map<OEDataRow, Boolean> had_picked_qty = new IdentityHashMap<OEDataRow, Boolean>();


	public PickListAdapter(Context context,List<OEDataRow> products) {
		this.mContext = context;
		this.picklist_data = products;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return picklist_data.size();
	}

	@Override
	public Object getItem(int position) {
		return picklist_data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("ViewHolder")
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Every call builds a new view and a new holder; the holder only groups the three text
		// views found here.
		final View  vi = inflater.inflate(R.layout.card_picklist, null);
		ViewHolder holder = new ViewHolder();
		holder.tvProductCode = (TextView) vi.findViewById(R.id.tvProductCode);
		holder.tvQty = (TextView) vi.findViewById(R.id.tvQty);
		holder.tvUOM = (TextView) vi.findViewById(R.id.tvUOM);

		Typeface font_regular = Typeface.createFromAsset(mContext.getAssets(),
				"fonts/OpenSans-SemiBold.ttf");

		holder.tvProductCode.setTypeface(font_regular);
		holder.tvQty.setTypeface(font_regular);
		holder.tvUOM.setTypeface(font_regular);

		holder.tvProductCode.setText(picklist_data.get(position).getString("default_code"));

		int stock = 0;
		if (picklist_data.get(position).hasField("distributor_stock")) {
			stock = picklist_data.get(position).getInt("distributor_stock");
		}

		int demand = 0;
		if (picklist_data.get(position).hasField("product_uom_qty")) {
			demand = picklist_data.get(position).getInt("product_uom_qty");
		}

		// Picked is demand minus stock, falling back to the full demand when stock exceeds demand.
		// For example, demand 10 and stock 4 give 6, while demand 3 and stock 5 give -2, which
		// becomes 3.
		int picked_qty = demand - stock;
		// to handle negative picked quantity
		if(picked_qty < 0) {
			picked_qty = demand;
		}

		holder.tvQty.setText(Integer.toString(demand));
		holder.tvUOM.setText(picklist_data.get(position).getString("name"));

		// Starts from the stock only when the row has the field; without it, stock is still 0, so
		// the result is the same.
		int pending_stock = 0;
		if (picklist_data.get(position).hasField("distributor_stock")) {
			pending_stock += stock;
		}

		// This sees the row's picked_qty as it was before it was first overwritten below.
		Boolean had_picked = had_picked_qty.get(picklist_data.get(position));
		if (had_picked == null) {
			had_picked = picklist_data.get(position).hasField("picked_qty");
			had_picked_qty.put(picklist_data.get(position), had_picked);
		}
		// With stock 4 and picked 6, the row gets `pending_stock` 10 if it originally had
		// `picked_qty`, or 4 if it did not.
		if (had_picked) {
			pending_stock += picked_qty;
		}

		picklist_data.get(position).put("pending_stock", pending_stock);

		picklist_data.get(position).put("picked_qty", picked_qty);

		return vi;
	}
	static class ViewHolder {
		TextView tvProductCode;
		TextView tvQty;
		TextView tvUOM;

	}
}
