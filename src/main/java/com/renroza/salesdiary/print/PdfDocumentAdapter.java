/*
 * Feeds an existing PDF file to the Android print framework. The two factory overrides turn each
 * layout request into a PdfLayoutJob and each write request into a PdfWriteJob, which carry the
 * framework's callbacks and cancellation signal. The layout job reports a document of unknown page
 * count, and the write job then streams the file's bytes into the descriptor the framework
 * supplies, checking for cancellation between chunks.
 */
package com.renroza.salesdiary.print;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PdfDocumentAdapter extends ThreadedPrintDocumentAdapter {

    PdfDocumentAdapter(Context context) {
        super(context);
    }

    @Override
    LayoutJob buildLayoutJob(PrintAttributes oldAttributes,
                             PrintAttributes newAttributes,
                             CancellationSignal cancellationSignal,
                             PrintDocumentAdapter.LayoutResultCallback callback,
                             Bundle metadata) {
        return new PdfLayoutJob(oldAttributes, newAttributes,
                cancellationSignal, callback, metadata);
    }

    @Override
    WriteJob buildWriteJob(PageRange[] pageRanges,
                           ParcelFileDescriptor destination,
                           CancellationSignal cancellationSignal,
                           PrintDocumentAdapter.WriteResultCallback callback, Context context) {
        return new PdfWriteJob(pageRanges, destination, cancellationSignal,
                callback,context);
    }

    /**
     * Copies a PDF byte for byte rather than rendering pages; run does not read pageRanges, so the
     * whole file is written whatever range was asked for.
     */
    private static class PdfWriteJob extends WriteJob {

        PdfWriteJob(PageRange[] pageRanges, ParcelFileDescriptor destination,CancellationSignal cancellationSignal,
                PrintDocumentAdapter.WriteResultCallback callback,Context context) {
            super(pageRanges, destination, cancellationSignal,
                    callback,context);

        }


        @Override
        public void run() {
            InputStream in=null;
            OutputStream out=null;

            try {

                // The source is a fixed file path on external storage; if it is absent the
                // FileInputStream constructor throws, which lands in the catch below and reports a
                // write failure.
                in=new FileInputStream("/sdcard/test.pdf");
                out=new FileOutputStream(destination.getFileDescriptor());
                byte[] buf=new byte[16384];
                int size;
                // read returns -1 only at end of file, so the loop copies chunks of up to 16384
                // bytes; a 40000-byte file goes out as 16384, 16384 and 7232. A cancel between
                // chunks stops the copy with the output partly written.
                while ((size=in.read(buf)) >= 0
                        && !cancellationSignal.isCanceled()) {
                    out.write(buf, 0, size);
                }
                // Cancellation is checked again so an interrupted copy reports onWriteCancelled
                // instead of claiming a finished write.
                if (cancellationSignal.isCanceled()) {
                    callback.onWriteCancelled();
                }
                else {
                    // Reporting ALL_PAGES matches the whole-file copy, since the page count was
                    // given as unknown.
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                }
            }
            catch (Exception e) {
                callback.onWriteFailed(e.getMessage());
                Log.e(getClass().getSimpleName(),
                        "Exception printing PDF", e);
            }
            finally {
                // Both streams are closed here on every path; a close failure is only logged,
                // because the callback has already been told the outcome.
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                }
                catch (IOException e) {
                    Log.e(getClass().getSimpleName(),
                            "Exception cleaning up from printing PDF", e);
                }
            }
        }
    }

    private static class PdfLayoutJob extends LayoutJob {

        PdfLayoutJob(PrintAttributes oldAttributes,
                     PrintAttributes newAttributes,
                     CancellationSignal cancellationSignal,
                     PrintDocumentAdapter.LayoutResultCallback callback, Bundle metadata) {
            super(oldAttributes, newAttributes, cancellationSignal,
                    callback, metadata);
        }

        @Override
        public void run() {
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
            }
            else {
                PrintDocumentInfo.Builder builder;
                builder=new PrintDocumentInfo.Builder("CHANGE ME PLEASE");
                builder.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                        .build();
                // The second argument tells the framework whether the layout changed; it is true
                // whenever the new print attributes differ from the old ones, so a change of paper
                // size or margins lets the framework ask for a fresh write.
                callback.onLayoutFinished(builder.build(),
                        !newAttributes.equals(oldAttributes));
            }
        }
    }
}
