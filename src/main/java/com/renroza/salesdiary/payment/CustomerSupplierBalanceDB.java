/*
 * Holds outstanding balance and credit figures for each customer and supplier pair, for the
 * customer.supplier.balances model in the customer_supplier_balance table. GetOutstandingBalance
 * refreshes rows for a set of partner ids from the server, but only after both order queues have
 * uploaded. updateOutstanding and updateCredit each change one local row by a signed delta.
 * Partner and supplier are plain integer columns, so a row is found by matching both ids.
 */
package com.renroza.salesdiary.payment;

import android.content.Context;

import com.renroza.salesdiary.orders.OrdersService;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersService;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;

import java.util.ArrayList;
import java.util.List;

public class CustomerSupplierBalanceDB extends OEDatabase {

    public CustomerSupplierBalanceDB(Context context) throws Exception {
        super(context);

    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList<OEColumn>();
        mColumns.add(new OEColumn("partner_id", "Customer", BaseFields.integer()));
        mColumns.add(new OEColumn("supplier_id", "Supplier", BaseFields.integer()));
        mColumns.add(new OEColumn("credit", "Credit", BaseFields
                .numeric()));
        mColumns.add(new OEColumn("balance", "Balance", BaseFields
                .numeric()));
        mColumns.add(new OEColumn("config_json", "Config Json", BaseFields
                .json()));

        return mColumns;
    }

    @Override
    public String getModelName() {
        return "customer.supplier.balances";
    }

    @Override
    public String getTableName() {
        return "customer_supplier_balance";
    }

    /**
     * Returns true only when both uploads report success and the pull starts without throwing.
     * Because of the && short-circuit, the OrdersService upload is skipped if the primary-order
     * upload fails. A failed upload or any exception gives false.
     */
    public static boolean GetOutstandingBalance(Context mContext, List<Object> ids) {
        try {
            // Pending orders are uploaded first so the server balances are up to date
            if (PrimaryOrdersService.UploadOrders(mContext) && OrdersService.UploadOrders(mContext)) {
                CustomerSupplierBalanceDB cus_balance = new CustomerSupplierBalanceDB(mContext);
                ODomain domain = new ODomain();
                // The 'in' domain on partner_id lets one pull cover every listed customer,
                // whatever the supplier.
                domain.add("partner_id", "in", ids);
                // The callback accepts every result as it comes and adds no handling of its own.
                cus_balance.getOEInstance().PullFromServer(domain, false, new BaseSyncHandleCallBack() {

                    @Override
                    public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                        return true;
                    }
                });


                    return true;


            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Adds changed_amount to the stored balance of the row that matches both ids, so a negative
     * value lowers it. For example, a stored 500.0 with -120.0 becomes 380.0. Only the first
     * matching row is written. When no row matches, nothing is saved. Exceptions are printed and
     * swallowed, so the caller gets no sign of failure.
     */
    public static void updateOutstanding(Context mContext, double changed_amount, int partner_id, int supplier_id) {
        try {
            double amount;
            OEValues values;

            CustomerSupplierBalanceDB csb = new CustomerSupplierBalanceDB(mContext);
            // The where clause is built by joining the two int ids into the string.
            List<OEDataRow> row = csb.selectRaw("partner_id = "+partner_id+" and supplier_id = "+supplier_id);
            if (row != null && row.size() > 0) {
                // A row with no balance field counts as zero, so the new value is just
                // changed_amount.
                if (row.get(0).hasField("balance")) {
                    double current_outstanding = row.get(0).getDouble("balance");
                    amount = current_outstanding + changed_amount;
                } else {
                    amount = changed_amount;
                }
            } else {
                amount = changed_amount;
            }

            if (row != null && row.size() > 0) {
                values = new OEValues();
                values.put("balance", amount);

                CustomerSupplierBalanceDB cp = new CustomerSupplierBalanceDB(mContext);
                cp.update(values, row.get(0).getInt("id"), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same read, add and write steps as updateOutstanding, applied to the credit
     * column. For example, a stored 200.0 with 50.0 becomes 250.0. When no matching row exists,
     * nothing is written.
     */
    public static void updateCredit(Context mContext, double changed_amount, int partner_id, int supplier_id) {
        try {
            double amount;
            OEValues values;

            CustomerSupplierBalanceDB csb = new CustomerSupplierBalanceDB(mContext);
            List<OEDataRow> row = csb.selectRaw("partner_id = "+partner_id+" and supplier_id = "+supplier_id);
            if (row != null && row.size() > 0) {
                if (row.get(0).hasField("credit")) {
                    double current_credit = row.get(0).getDouble("credit");
                    amount = current_credit + changed_amount;
                } else {
                    amount = changed_amount;
                }
            } else {
                amount = changed_amount;
            }

            if (row != null && row.size() > 0) {
                values = new OEValues();
                values.put("credit", amount);

                CustomerSupplierBalanceDB cp = new CustomerSupplierBalanceDB(mContext);
                cp.update(values, row.get(0).getInt("id"), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
