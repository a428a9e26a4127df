/*
 * Moves the print framework's layout and write steps off the calling thread. onLayout and onWrite
 * ask the subclass for a LayoutJob or WriteJob built from the callback's arguments, then submit it
 * to a single-thread executor. Jobs therefore run one at a time, in the order they were submitted.
 * The jobs are plain Runnables that only hold those arguments, so a subclass's run method does the
 * work and must report through the stored callback, because the adapter itself never calls it.
 * onFinish shuts the executor down, after which it refuses any further job.
 */
package com.renroza.salesdiary.print;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Print adapter whose layout and write steps run as jobs on a background thread, so that reading
 * or rendering the document never blocks the main thread. Subclasses build the jobs.
 */
public abstract class ThreadedPrintDocumentAdapter extends PrintDocumentAdapter {

    /**
     * Kept only for write jobs: onWrite hands it to buildWriteJob, while layout jobs never receive
     * it.
     */
    private Context ctxt;
    /**
     * A single thread means a layout and the write that follows it cannot overlap; while one job
     * runs, later ones wait in submission order.
     */
    private ExecutorService threadPool = Executors.newFixedThreadPool(1);

    /**
     * Package-private, so only subclasses in this package can extend the adapter.
     */
    ThreadedPrintDocumentAdapter(Context ctxt) {
        this.ctxt = ctxt;
    }

    /**
     * Called on the thread that invoked onLayout, but the returned job runs later on the pool
     * thread, so it must keep everything it needs from these arguments.
     */
    abstract LayoutJob buildLayoutJob(PrintAttributes oldAttributes,
                                      PrintAttributes newAttributes,
                                      CancellationSignal cancellationSignal,
                                      PrintDocumentAdapter.LayoutResultCallback callback,
                                      Bundle extras);

    abstract WriteJob buildWriteJob(PageRange[] pages,
                                    ParcelFileDescriptor destination,
                                    CancellationSignal cancellationSignal,
                                    PrintDocumentAdapter.WriteResultCallback callback,
                                    Context ctxt);

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal,
                         PrintDocumentAdapter.LayoutResultCallback callback, Bundle extras) {
        // Returns at once; the job itself tells the framework the outcome through the callback it
        // holds.
        threadPool.submit(buildLayoutJob(oldAttributes, newAttributes, cancellationSignal, callback, extras));
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal,
                        PrintDocumentAdapter.WriteResultCallback callback) {
        // Unlike layout, the write job also gets the adapter's context alongside the framework's
        // arguments.
        threadPool.submit(buildWriteJob(pages, destination, cancellationSignal, callback, ctxt));
    }

    @Override
    public void onFinish() {
        // shutdown lets queued and running jobs finish but rejects new submissions, and it does
        // not wait, so a job may still be running when onFinish returns.
        threadPool.shutdown();
        super.onFinish();
    }

    /**
     * Carries onLayout's arguments to the pool thread; subclasses supply run().
     */
    protected abstract static class LayoutJob implements Runnable {
        PrintAttributes oldAttributes;
        PrintAttributes newAttributes;
        CancellationSignal cancellationSignal;
        PrintDocumentAdapter.LayoutResultCallback callback;
        Bundle extras;

        LayoutJob(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                  CancellationSignal cancellationSignal,
                  PrintDocumentAdapter.LayoutResultCallback callback, Bundle extras) {
            this.oldAttributes = oldAttributes;
            this.newAttributes = newAttributes;
            this.cancellationSignal = cancellationSignal;
            this.callback = callback;
            this.extras = extras;
        }
    }

    /**
     * Carries onWrite's arguments to the pool thread; destination is the descriptor the job writes
     * the document into.
     */
    protected abstract static class WriteJob implements Runnable {
        PageRange[] pages;
        ParcelFileDescriptor destination;
        CancellationSignal cancellationSignal;
        PrintDocumentAdapter.WriteResultCallback callback;
        Context ctxt;

        WriteJob(PageRange[] pages, ParcelFileDescriptor destination,
                 CancellationSignal cancellationSignal,
                 PrintDocumentAdapter.WriteResultCallback callback, Context ctxt) {
            this.pages = pages;
            this.destination = destination;
            this.cancellationSignal = cancellationSignal;
            this.callback = callback;
            this.ctxt = ctxt;
        }
    }
}
