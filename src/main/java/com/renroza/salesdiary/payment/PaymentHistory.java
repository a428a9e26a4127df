/*
 * Shows a partner's payment history with its outstanding balance, either for a retailer (type "S")
 * or for a distributor (any other type argument, stored as "P"). onCreateView picks the type from
 * the arguments. LoadData then fetches the payment rows and writes the summed balance into the
 * header before the list adapter receives the rows. The fragment also looks up today's credit
 * payments for the retailer and offers a bulk receipt print only when some exist. After a sync,
 * raiseSyncFinish reloads through LoadData and, for distributors, replaces the header with a
 * balance taken from the distributor record.
 */
package com.renroza.salesdiary.payment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.print.BulkReceiptPrintWebView;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.List;

public class PaymentHistory extends BaseFragment {

    /**
     * Holds the rows from the last LoadData call, which raiseSyncFinish hands to the adapter; a
     * failed load keeps the previous value, which is null on the first load.
     */
    public List<OEDataRow> mRecordsList = null;

    String type;
    /**
     * Kept from onCreateView so raiseSyncFinish can repeat the same partner queries.
     */
    Bundle bundle;
    PaymentHistoryAdapter paymentHistoryAdapter;
    /**
     * Must be bound before LoadData runs, because LoadData writes the balance into it.
     */
    private TextView outstandingAmountValue;
    boolean paymentSync = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(
                R.layout.fragment_payment_history, container, false);

        // With no arguments the screen defaults to retailer mode; with arguments, only a type of
        // "S" in any letter case selects it, and anything else, including a missing type, selects
        // "P".
        bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("type") && bundle.getString("type").equalsIgnoreCase("S")) {
                this.type = "S";
            } else {
                this.type = "P";
            }
        } else {
            this.type = "S";
        }

        ListView listView = (ListView) view.findViewById(R.id.paymentHistoryListView);

        outstandingAmountValue = (TextView) view.findViewById(R.id.outstandingAmountValue);
        TextView tcbString = (TextView) view.findViewById(R.id.tcbString);
        Button collectOutstanding = (Button) view.findViewById(R.id.collect_outstanding);
        Button printReceipts = (Button) view.findViewById(R.id.printReceipts);
        // LoadData runs after the header view is found because it sets the outstanding amount text
        // as a side effect.
        List<OEDataRow> dataRowList = LoadData(bundle);
        collectOutstanding.setVisibility(View.GONE);

        paymentHistoryAdapter = new PaymentHistoryAdapter(mContext, dataRowList);
        listView.setAdapter(paymentHistoryAdapter);

        // Collects only today's rows (the day part of payment_date compared with the local day)
        // that are credits for the retailer in the arguments, in either mode; the list is fixed
        // when the view is built, so payments recorded later are not printed until the view is
        // recreated.
        List<OEDataRow> finalRecordList = null;
        try {
            finalRecordList = new SaleOrderPaymentDB(mContext).selectRaw("strftime('%Y-%m-%d',payment_date) ='"+OEDate.getLocalDay()+"'" + " and cd = 'Cr' and partner_id = " + bundle.getInt("retailer_id"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The print button stays visible only if the query succeeded and returned at least one
        // row; a failed query leaves the list null, which hides the button.
        if (finalRecordList != null && finalRecordList.size() > 0) {
            final List<OEDataRow> finalRecordList1 = finalRecordList;
            printReceipts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(finalRecordList1.size()>0) {
                        try {
                            // Opens the receipt print screen as a child fragment with today's
                            // credit rows and the retailer id.
                            BulkReceiptPrintWebView bulkReceiptPrintWebView = new BulkReceiptPrintWebView(mContext, finalRecordList1, bundle.getInt("retailer_id"));
                            AppScope appScope = new AppScope(mContext);
                            appScope.main().startChildFragment(bulkReceiptPrintWebView, null, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else{
                        Toast.makeText(mContext,"No Payment Records found for today.",Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }else{
            printReceipts.setVisibility(View.GONE);
        }
        return view;
    }


    @Override
    protected String setFragmentTitle() {
        return "All Payments";
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    public void raiseSyncFinish(Context context, Intent data) {

        try {
            double balance = 0.0;

            // Reloading replaces the adapter's rows, so the list shows payments written by the
            // sync.
            mRecordsList = LoadData(bundle);
            paymentHistoryAdapter.setDataRows(mRecordsList);

            if (type.equalsIgnoreCase("S")) {
                // LoadData has already shown the retailer's outstanding amount from the balance rows.
                return;
            } else {
                // For distributors the header shows a value from the distributor record instead of
                // the summed balance rows: "tcb" when the third-party closing balance module is
                // installed, otherwise calculated_out_balance when it is present and non-empty,
                // otherwise 0; a non-numeric value throws and ends in the failure toast, leaving
                // the header as LoadData set it.
                OEDataRow supplier = new DistributorDB(context).select(bundle.getInt("distributor_id"));
                if (ModulesConfig.IsInstalled("feature_third_party_closing_balance", context)) {
                    balance = Double.parseDouble(supplier.getString("tcb"));
                } else if(supplier.hasField("calculated_out_balance") && !supplier.getString("calculated_out_balance").equalsIgnoreCase("")) {
                    balance = Double.parseDouble(supplier.getString("calculated_out_balance"));
                }
            }
            outstandingAmountValue.setText(MathHelper.round(balance, 2) + "");
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Failed to get Payment Data", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Loads the payment rows for the partner id of the current type with the newest payment_date
     * first, or every payment row when that id is missing from the arguments. The header balance
     * adds only the positive balance values of that partner's balance rows: balances of 150.5, -20
     * and 30 give 180.5, and a partner with no rows shows 0. A missing id makes Bundle.getInt
     * return 0, so the balance query then uses partner_id 0.
     */
    private List<OEDataRow> LoadData(Bundle bundle) {
        try {
            Double balance, credit;
            balance = credit = 0.0;
            if (type.equalsIgnoreCase("S")) {
                if (bundle.containsKey("retailer_id")) {
                     mRecordsList = new SaleOrderPaymentDB(getActivity()).selectRaw("partner_id = " + bundle.getInt("retailer_id")," ORDER BY payment_date desc");
                } else {
                     mRecordsList = new SaleOrderPaymentDB(getActivity()).select();
                }
                List<OEDataRow> customerSupplierList = new CustomerSupplierBalanceDB(mContext).selectRaw("partner_id = " + bundle.getInt("retailer_id"));
                for (OEDataRow dataRow : customerSupplierList) {
                    if(dataRow.hasField("balance")) {
                        if (dataRow.getDouble("balance") > 0) {
                            balance += dataRow.getDouble("balance");
                        }
                    }
                    if(dataRow.hasField("credit")) {
                        if (dataRow.getDouble("credit") > 0) {
                            credit += dataRow.getDouble("credit");
                        }
                    }
                }
            } else {
                if (bundle.containsKey("distributor_id")) {
                     mRecordsList = new SaleOrderPaymentDB(getActivity()).selectRaw("partner_id = " + bundle.getInt("distributor_id")," ORDER BY payment_date desc");
                } else {
                     mRecordsList = new SaleOrderPaymentDB(getActivity()).select();
                }
                List<OEDataRow> customerSupplierList = new CustomerSupplierBalanceDB(mContext).selectRaw("partner_id = " + bundle.getInt("distributor_id"));
                for (OEDataRow dataRow : customerSupplierList) {

                    if(dataRow.hasField("balance")) {
                        if(dataRow.getDouble("balance")>0) {
                            balance += dataRow.getDouble("balance");
                        }
                    }
                    if(dataRow.hasField("credit")) {
                        if(dataRow.getDouble("credit")>0) {
                            credit += dataRow.getDouble("credit");
                        }
                    }
                }
            }
            outstandingAmountValue.setText(MathHelper.round(balance,2) + "");
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Failed to get Payment Data", Toast.LENGTH_SHORT).show();
        }
        return mRecordsList;
    }
}
