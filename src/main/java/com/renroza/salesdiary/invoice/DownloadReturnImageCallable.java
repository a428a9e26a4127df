/*
 * Fetches the return image for the first invoice row when that row has no local path yet, and
 * records where the image was saved. The path is written only to the orders table, flagged SYNCED,
 * not to the in-memory row; CheckReturnImageCallable later copies it from there.
 */
package com.renroza.salesdiary.invoice;

import com.renroza.salesdiary.util.FileHelper;

import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;

import java.util.concurrent.Callable;

class DownloadReturnImageCallable implements Callable<String> {
    final GrvImageClickListener listener;

    DownloadReturnImageCallable(final GrvImageClickListener listener) {
        this.listener = listener;
    }

    public String call() throws Exception {

        // Runs when return_local_path is absent or empty; a row with any non-empty path skips the
        // download.
        if (!this.listener.invoiceDetails.invoiceRow.get(0).hasField("return_local_path") || this.listener.invoiceDetails.invoiceRow.get(0).getString("return_local_path").equalsIgnoreCase("")) {
            String return_local_path = FileHelper.downloadFile(
                    this.listener.invoiceDetails.mContext, this.listener.ordersDB,
                    this.listener.invoiceDetails.invoiceRow.get(0).getString(
                            "return_store_fname"), "png");
            OEValues values = new OEValues();
            values.put("return_local_path", return_local_path);
            this.listener.ordersDB.update(values, this.listener.invoiceDetails.invoiceRow
                    .get(0).getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
        }

        return null;

    }
}
