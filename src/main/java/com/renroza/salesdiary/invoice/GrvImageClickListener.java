/*
 * Handles a tap on the GRV image by passing a download step and a check step, both built on this
 * listener, to BaseFragment.PerformAsyncTask with a progress message.
 */
package com.renroza.salesdiary.invoice;

import android.view.View;

import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.orders.OrdersDB;

class GrvImageClickListener extends SingleClickListener {
    /**
     * The two step classes read both fields directly through the listener they hold.
     */
    final InvoiceDetails invoiceDetails;
    final OrdersDB ordersDB;

    GrvImageClickListener(final InvoiceDetails invoiceDetails,
            final OrdersDB ordersDB) {
        this.invoiceDetails = invoiceDetails;
        this.ordersDB = ordersDB;
    }

    @Override
    public void onClicked(final View arg0) throws Exception {
        BaseFragment.PerformAsyncTask(this.invoiceDetails.mContext, "Checking For GRV Image",
                new DownloadReturnImageCallable(this),
                new CheckReturnImageCallable(this));

    }
}
