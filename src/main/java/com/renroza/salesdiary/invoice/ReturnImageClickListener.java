/*
 * On tap, shows the return image from the in-memory invoice row if that row has a
 * return_local_path field. Otherwise it clears bill, sets grv and starts uploadImage.
 */
package com.renroza.salesdiary.invoice;

import android.view.View;

import com.renroza.salesdiary.base.widgets.SingleClickListener;

class ReturnImageClickListener extends SingleClickListener {
    final InvoiceDetails invoiceDetails;

    ReturnImageClickListener(final InvoiceDetails invoiceDetails) {
        this.invoiceDetails = invoiceDetails;
    }

    @Override
    public void onClicked(final View arg0) throws Exception {

        // Unlike CheckReturnImageCallable, this neither re-reads the database nor checks that the
        // path is non-empty.
        if (this.invoiceDetails.invoiceRow.get(0).hasField("return_local_path")) {
            InvoiceDetails.showFullImagePopup(this.invoiceDetails.mContext,
                    this.invoiceDetails.invoiceRow.get(0).getString(
                            "return_local_path"));
        } else {
            this.invoiceDetails.bill = false;
            this.invoiceDetails.grv = true;
            this.invoiceDetails.uploadImage();

        }

    }
}
