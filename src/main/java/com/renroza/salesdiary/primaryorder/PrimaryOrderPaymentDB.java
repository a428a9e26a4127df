/*
 * Stores payments made against primary orders in a local table that is mapped to a server model,
 * and syncs them for one distributor. PerformDistributorPaymentSync creates a database instance
 * and takes its server helper. It pushes the locally selected upload data first, then pulls
 * records filtered by partner. getModelColumns declares the columns: many-to-one links to the
 * distributor, order and user tables, text, date and amount fields, and two fixed selection lists.
 */
package com.renroza.salesdiary.primaryorder;

import android.content.Context;

import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.ODomain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public  class PrimaryOrderPaymentDB extends OEDatabase  {

	Context mContext = null;



	public PrimaryOrderPaymentDB(Context context) throws Exception {
		super(context);
		mContext = context;

	}

	/**
	 * Does nothing when no server helper is available. A failed push is caught on its own, so the
	 * pull still runs afterwards; a failed pull is only printed.
	 */
	public static void PerformDistributorPaymentSync(Context context,int distributor_id) throws Exception {
		PrimaryOrderPaymentDB db = new PrimaryOrderPaymentDB(context);
		OEHelper oe = db.getOEInstance();

        if (oe != null) {
            try {

                JSONObject data = db.SelectForUpload(true);
                // A null or empty upload set skips the push but never the pull.
                if (data != null) {
                    try {
                        if (data.length() > 0)
                            oe.PushToServer(data);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                ODomain domain =  new ODomain();
                // The pull is limited to payments whose partner_id equals the given distributor
                // id.
                domain.add("partner_id", "=", distributor_id);
                oe.PullFromServer(domain,true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

	}

	@Override
	public List<OEColumn> getModelColumns() throws Exception {
		// The list is rebuilt on every call, so repeated calls do not add the same columns twice.
		mColumns = new ArrayList<OEColumn>();

		mColumns.add(new OEColumn("partner_id", "Retailer", BaseFields.manyToOne(new DistributorDB(mContext))));
		mColumns.add(new OEColumn("order_id", "Order", BaseFields.manyToOne(new PrimaryOrdersDB(mContext))));
		mColumns.add(new OEColumn("user_id", "Salesman", BaseFields.manyToOne(new ResUsersDB(mContext)),512));
		mColumns.add(new OEColumn("ref_id", "Payment Reference", BaseFields
				.varchar(32)));
		mColumns.add(new OEColumn("payment_date", "Payment Date", BaseFields
				.datetime()));
		mColumns
				.add(new OEColumn("amount", "Amount", BaseFields.numeric()));

        List<SpinnerObject> listOfPaymentState = new ArrayList<SpinnerObject>();
        // The state column accepts only the values posted and draft.
        listOfPaymentState.add(new SpinnerObject("posted", "Posted"));
        listOfPaymentState.add(new SpinnerObject("draft", "Draft"));
		mColumns.add(new OEColumn("state", "State", BaseFields.Selection(listOfPaymentState)));
		mColumns.add(new OEColumn("comments", "State", BaseFields.text()));
		mColumns.add(new OEColumn("cheque_no", "State", BaseFields.varchar(64)));
		mColumns.add(new OEColumn("branch_name", "State", BaseFields.varchar(64)));

        mColumns.add(new OEColumn("datas", "State", BaseFields.blob(), 128));
        mColumns.add(new OEColumn("store_fname", "State", BaseFields.varchar(75), 128));

		mColumns.add(new OEColumn("cheque_date", "Cheque Date", BaseFields
				.datetime()));
		List<SpinnerObject> listOfPaymentType = new ArrayList<SpinnerObject>();
		// The payment type accepts only cash, cheque or upi.
		listOfPaymentType.add(new SpinnerObject("cash", "Cash"));
		listOfPaymentType.add(new SpinnerObject("cheque", "Cheque"));
		listOfPaymentType.add(new SpinnerObject("upi", "UPI"));
		mColumns.add(new OEColumn("payment_type", "State", BaseFields.Selection(listOfPaymentType)));
		mColumns.add(new OEColumn("type", "Type", BaseFields.text(), 2));
		mColumns.add(new OEColumn("cd", "CD", BaseFields.text()));


		return mColumns;
	}

	@Override
	public String DefaultGroupKey() {
		// Payment date is the default key used to group rows.
		return "payment_date";
	}

	@Override
	public String getModelName() {
		return "sale.order.payments";
	}


	@Override
	public String getTableName() {
		return "primary_order_payments";
	}


}
