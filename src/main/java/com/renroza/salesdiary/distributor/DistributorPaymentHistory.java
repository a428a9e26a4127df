/*
 * Shows a list of payments, either for the single retailer given in the fragment arguments or for
 * all retailers, together with the outstanding balance passed in as a string. The arguments are
 * kept in a field because both the local read and the later server download depend on whether
 * "retailer_id" is present. The page is first drawn from rows already stored locally, and a
 * download is then queued. When that download finishes, renderPage runs again, so the list is
 * rebuilt from the refreshed local table.
 */
package com.renroza.salesdiary.distributor;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.payment.PaymentHistoryAdapter;
import com.renroza.salesdiary.payment.SaleOrderPaymentDB;
import com.renroza.salesdiary.payment.SalePaymentDB;
import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class DistributorPaymentHistory extends BaseFragment {
    ListView paymentsListView;
    View mView;
    public List<OEDataRow> mRecordsList = null;
    TextView outstandingAmountValue;
    TextView tcbString;
    Bundle bundle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        mView = inflater.inflate(R.layout.fragment_payment_history, container, false);
        // Reads getArguments() rather than the saved-state parameter of the same name, and stores
        // it before renderPage, which reads this field through LoadData.
        this.bundle = getArguments();
        String outstanding_balance = this.bundle.getString("outstanding_balance");
        outstandingAmountValue = mView.findViewById(R.id.outstandingAmountValue);
        tcbString = mView.findViewById(R.id.tcbString);
        outstandingAmountValue.setText(outstanding_balance+"");
        renderPage();
        // Posting defers the download until after this method returns, so the locally cached list
        // is drawn before any network work starts.
        mView.post(new Runnable() {
            public void run() {
                SyncData(DistributorPaymentHistory.this.bundle);
            }
        });
        return mView;
    }

    private void renderPage() {
        List<OEDataRow> paymentHistory = LoadData(bundle);
        // The third-party closing balance label is shown only when that feature module is
        // installed, and it is re-evaluated on every render.
        if(ModulesConfig.IsInstalled("feature_third_party_closing_balance",mContext)){
            tcbString.setVisibility(View.VISIBLE);
        }else{
            tcbString.setVisibility(View.GONE);
        }
        paymentsListView = mView.findViewById(R.id.paymentHistoryListView);
        // A new adapter is built on each render, which replaces whatever rows the list showed
        // before.
        PaymentHistoryAdapter paymentHistoryAdapter = new PaymentHistoryAdapter(mContext, paymentHistory);
        paymentsListView.setAdapter(paymentHistoryAdapter);
    }

    private void SyncData(final Bundle bundle) {
        // The first callable downloads payments. The second runs renderPage so the list reflects
        // what the download stored.
        PerformAsyncTask(mContext, "Syncing . . . ", new Callable<String>() {
            @Override
            public String call() throws Exception {
                List<Object> ids = new ArrayList<>();
                // With no retailer the page lists all payments, so the download covers every
                // synced retailer.
                if (bundle.containsKey("retailer_id"))
                    ids.add(bundle.getInt("retailer_id"));
                else
                    ids.addAll(new RetailerDB(mContext).getSyncedIds());
                SalePaymentDB.DownloadPartnerPayment(mContext, ids);
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                renderPage();
                return null;
            }
        });
    }

    private List<OEDataRow> LoadData(Bundle bundle) {
        try {
            if (bundle.containsKey("retailer_id")) {
                // For example, a retailer_id of 42 gives the filter "partner_id = 42".
                mRecordsList = new SaleOrderPaymentDB(getActivity()).selectRaw("partner_id = " + bundle.getInt("retailer_id"));
            } else {
                mRecordsList = new SaleOrderPaymentDB(getActivity()).select();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Failed to get Payment Data", Toast.LENGTH_SHORT).show();
        }
        return mRecordsList;
    }

    @Override
    protected String setFragmentTitle() {
        // The title stays the same even when the list is filtered to one retailer.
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


}
