/*
 * Adapts a replaceable list of customer rows to customer_select_listitem views that show the name
 * and a salesman-and-phone line. Each row keeps a ViewHolder in its tag, so a recycled view skips
 * the findViewById calls. The userRow and userdesc fields are shared scratch space that getView
 * resets for every row.
 */
package com.renroza.salesdiary.customer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class CustomerListAdapter extends BaseAdapter
{

	Context context;
	List<OEDataRow> customerlist;
	/**
	 * These fields hold only the values for the last row drawn.
	 */
	OEDataRow userRow;
	String userdesc = "";

	public CustomerListAdapter(Context context, List<OEDataRow> customerlist) {
		this.context = context;
		this.customerlist = customerlist;
	}

	/**
	 * Swaps the list and tells the view to redraw.
	 */
	public void setData(List<OEDataRow> customerlist) {
		this.customerlist =customerlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return customerlist.size();
	}

	@Override
	public Object getItem(int position) {
		return customerlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is only the position, not the record id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.customer_select_listitem, null);
			holder.name = (TextView) convertView.findViewById(R.id.customer_list_name);
			holder.salesman = (TextView) convertView.findViewById(R.id.customer_list_salesman);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.name.setText(customerlist.get(position).getString("name"));
		// Start each row fresh so values from the previous row don't carry over
		userRow = null;
		userdesc = "";
		// If the user lookup fails, userRow stays null and the line shows just the phone.
		try {
			if (customerlist.get(position).hasField("user_id")) {
				userRow = new ResUsersDB(context).select(customerlist.get(position).getM2ORecord("user_id").getID());
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
		if (userRow != null) {
			userdesc = userRow.getString("user_name");
		}
		// The phone is added after a space. For example, user_name "A" and phone "98" give "A 98",
		// while a row with no user gives " 98".
		if(customerlist.get(position).hasField("phone")
				&& customerlist.get(position).get("phone") != null) {
			userdesc = userdesc + " "
					+ customerlist.get(position).getString("phone");
		}
		holder.salesman.setText(userdesc);

		return convertView;
	}


	class ViewHolder {
		TextView name;
		TextView salesman;
	}
}
