package com.renroza.salesdiary.vansale;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.beatschedule.BeatScheduleService;
import com.renroza.salesdiary.hrattendance.HrAttendanceService;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackService;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import in.renroza.base.user.OEUser;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Callable;

public class VanSaleEOD extends BaseFragment {


    /**
     * Written by the work callable in closingVansale and read by its completion callable to choose
     * between loading data and showing the failure dialog.
     */
    boolean downloadDataBeforeEod;

    Context context;
   int vansale_id;
   private String vansaleScheduleDate;

    /**
     * Runs the end-of-day sync for the van sale. The steps run in a fixed order (tracks,
     * attendance, beat orders, van sale, beat schedule), and the first failing step ends the run
     * with downloadDataBeforeEod left false.
     */
    private void closingVansale(){


        // Reset so that a Resync starts from false and cannot reuse a success left over from an
        // earlier run.
        downloadDataBeforeEod = false;

        FirebasePerformance perf = FirebasePerformance.getInstance();
        // Each call, including every Resync, starts a new trace. The "downloadsuccess" attribute
        // starts as "false" and is overwritten with the real outcome when the run completes.
        final Trace myTrace = perf.newTrace("ClosingVansale");
        myTrace.putAttribute("ckey", OEUser.current(context).getCompanyKey());
        myTrace.putAttribute("downloadsuccess", "false");

        myTrace.start();

        PerformAsyncTask(context, "Closing Vansale",
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {

                        boolean sotrackuploadsuccess;
                        try {
                            sotrackuploadsuccess = SalesOfficerTrackService.uploadTracks(new SalesOfficerTrackDB(
                                    context), context);
                        } catch (Exception e) {
                            e.printStackTrace();
                            downloadDataBeforeEod = false;
                            return null;
                        }

                        try {
                            HrAttendanceService
                                    .UploadAttendance(context);
                        } catch (Exception e) {
                            downloadDataBeforeEod = false;
                            return null;
                        }

                        BeatOrdersDB beatOrdersDB = new BeatOrdersDB(
                                context);
                        // Rows with id < 0 trigger an upload. The check is repeated afterwards,
                        // and if any such row is still left, the close is aborted.
                        if (beatOrdersDB.selectRaw("id < 0 ")
                                .size() > 0) {

                            BeatOrdersService.PerformUpload(context);
                            if (new BeatOrdersDB(
                                    context)
                                    .selectRaw(
                                            "id < 0 ")
                                    .size() > 0) {

                                downloadDataBeforeEod = false;
                                return null;
                            }
                        }


// Upload van sale
                        ArrayList<Integer> vsi = new ArrayList<Integer>();
                        vsi.add(vansale_id);
                        try {
                            VanSaleDB.performUpload(context);

                        } catch (Exception e) {
                            e.printStackTrace();
                            downloadDataBeforeEod = false;
                            return null;
                        }



                        /*syncing data of beat schedule*/
                        String beatScheduleSync = BeatScheduleService.performSync(context, vansaleScheduleDate);
                        // Only this exact message counts as a failure. Any other returned text
                        // lets the close continue.
                        if(beatScheduleSync.equalsIgnoreCase("Error syncing beat Schedule data with server!")){
                            downloadDataBeforeEod = false;
                            return null;
                        }

                        // Only the track upload result decides success here. The other steps can
                        // only abort the run, through an exception, leftover rows or the error
                        // message.
                        downloadDataBeforeEod = (sotrackuploadsuccess ? true : false);

                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {


                        myTrace.putAttribute("downloadsuccess", String.valueOf(downloadDataBeforeEod));
                        myTrace.putAttribute("unsynceddata", String.valueOf(true));
                        Log.d("sync before eod compl",Calendar.getInstance().getTime().toString());
                        // A successful upload is not enough on its own. If VanSaleDB still reports
                        // unsynced data, the failure dialog is shown instead of loading data.
                        if (downloadDataBeforeEod == true) {
                            if (!VanSaleDB.unsynceddata(context)) {

                                LoadData();

                            } else {
                                ShowCustomAlertDialog(
                                        mContext,
                                        "EoD Sync Failed",
                                        "Try again with better Internet Connectivity",
                                        "Resync",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton) {

                                                try {

                                                    // Resync runs the whole sequence again from the
                                                    // start.
                                                    closingVansale();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                            }
                                        }, "Close",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Close loads the data even though the sync did not
                                                // complete.
                                                LoadData();
                                            }
                                        });
                            }

                        } else {

                            ShowCustomAlertDialog(
                                    mContext,
                                    "EoD Sync Failed",
                                    "Try again with better Internet Connectivity",
                                    "Resync",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {

                                            try {

                                                closingVansale();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        }


                                    }, "Close",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            LoadData();
                                        }
                                    });
                        }
                        // Stopped in every branch. The dialogs do not wait for a button press, so
                        // the trace ends before the user chooses.
                        myTrace.stop();
                        return null;
                    }
                });
    }

}
