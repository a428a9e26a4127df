/*
 * Declares the local table for pick list lines and its server model. Each line has a delivery
 * date, salesman, product code, quantity and picked quantity, and links back to a delivery plan
 * through `dp_id`. `PickListService` uses that link to limit which records are pulled.
 */
package com.renroza.salesdiary.deliveryplan;

import android.content.Context;

import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class PickListDB extends OEDatabase {
	Context mContext;
	public PickListDB(Context context) throws Exception {
		super(context);
		this.mContext = context;
	}

	@Override
	public List<OEColumn> getModelColumns() throws Exception {
		// The list is built anew on each call, and it builds a new `ResUsersDB` and
		// `DeliveryplanDB` for the two many-to-one links.
		List<OEColumn> cols = new ArrayList<OEColumn>();
		cols.add(new OEColumn("date", "Delivery Date", BaseFields.datetime()));
		cols.add(new OEColumn("executive_id", "Salesman", BaseFields.manyToOne(new ResUsersDB(mContext))));
		cols.add(new OEColumn("product_code", "Product Code", BaseFields.varchar(50)));
		cols.add(new OEColumn("qty", "Quantity", BaseFields.integer()));
		cols.add(new OEColumn("picked_qty", "Picked Quantity", BaseFields.integer()));
		// `PickListService` filters its pull on this column against the ids of synced delivery
		// plans.
		cols.add(new OEColumn("dp_id", "Delivery Plan ID", BaseFields.manyToOne(new DeliveryplanDB(mContext))));
		return cols;
	}

	@Override
	public String getModelName() {
		return "delivery.plan.picklists";
	}
	
	@Override
	public String DefaultGroupKey() {
		return "date";
	}

	@Override
	public String getTableName() {
		return "delivery_plan_picklist";
	}

}
