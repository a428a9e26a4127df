/*
 * Opens an external tax-status page through a view intent when the fragment is created. Otherwise
 * it gives the base fragment a fixed title, no drawer items and a sale-order payment database
 * helper.
 */
package com.renroza.salesdiary.paygst;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.payment.SaleOrderPaymentDB;

import in.renroza.base.utils.DrawerItem;

import java.util.List;

public class PaygstDashboard extends BaseFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starting the intent from onCreate fires it each time this fragment is created, before
        // any view exists.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.paygst.in/tax/taxstatus"));
        startActivity(i);

    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        return "PayGST";
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new SaleOrderPaymentDB(context);
    }
}
