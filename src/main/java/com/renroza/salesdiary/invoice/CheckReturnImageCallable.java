/*
 * Re-reads the order row for the first invoice row from the orders table and copies its
 * return_local_path into that in-memory row. It then shows the stored return image, or, if there
 * is none, clears bill, sets grv and starts uploadImage. It reads the same database row that
 * DownloadReturnImageCallable writes, which is how a freshly downloaded path reaches the screen.
 */
package com.renroza.salesdiary.invoice;

import android.text.TextUtils;

import in.renroza.base.orm.OEDataRow;

import java.util.concurrent.Callable;

class CheckReturnImageCallable implements Callable<String> {
    final GrvImageClickListener listener;

    CheckReturnImageCallable(final GrvImageClickListener listener) {
        this.listener = listener;
    }

    public String call() throws Exception {

        // The row is looked up by the "id" of invoiceRow element 0, so invoiceRow must be
        // non-empty.
        OEDataRow row = this.listener.ordersDB
                .select(this.listener.invoiceDetails.invoiceRow.get(
                        0).getInt("id"));

        this.listener.invoiceDetails.invoiceRow.get(0).put(
                "return_local_path",
                row.getString("return_local_path"));
        if (row.hasField("return_local_path")) {
            if (!TextUtils.isEmpty(this.listener.invoiceDetails.invoiceRow.get(0)
                    .getString("return_local_path"))) {
                InvoiceDetails.showFullImagePopup(this.listener.invoiceDetails.mContext,
                        this.listener.invoiceDetails.invoiceRow.get(0)
                                .getString("return_local_path"));
            } else {
                this.listener.invoiceDetails.bill = false;
                this.listener.invoiceDetails.grv = true;
                this.listener.invoiceDetails.uploadImage();
            }
        } else {
            this.listener.invoiceDetails.bill = false;
            this.listener.invoiceDetails.grv = true;
            this.listener.invoiceDetails.uploadImage();
        }

        return null;
    }
}
