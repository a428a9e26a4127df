/*
 * Shows three AlertDialogs over the local beat-schedule table: a beat picker that creates a
 * schedule for a day, a beat picker that moves an existing schedule to another beat, and a reason
 * picker that deactivates one. Each writes through BeatScheduleDB and then calls uploadSchedules,
 * which runs the upload in PerformAsyncTask and sends an app-local broadcast. Beat and reason
 * lists are SpinnerObjects turned into labels by labels(), whose order lets a tapped index map
 * straight back to its object. beatValues supplies the beat-derived fields that create and edit
 * share.
 */
package com.renroza.salesdiary.beatschedule;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Dialogs that plan, change and cancel a beat schedule. Each change is stored un-synced, uploaded
 * with UploadSchedulePerformSync and announced with a SYNC_FINISH broadcast ("beat_schedule_created"),
 * so the open screens reload.
 */
public class BeatSchedulerPopUp {

    /**
     * Lets the user pick one of their beats and schedules it on the given day ("yyyy-MM-dd", any
     * time part is dropped). A beat already scheduled that day is refused.
     */
    public static void ShowScheduler(final Context context, String day) throws Exception {
        // Keeps the text before the first space, so a value with a time part loses it and a value
        // without a space is used whole. This is the date the duplicate check compares and the one
        // stored as schedule_date.
        final String scheduleDay = day.split(" ")[0];
        final int user_id = OEUser.current(context).getUserId();
        final List<SpinnerObject> beats = new BeatPlanDB(context).SelectBeatPlanforSalesman(user_id);
        // With no beats the dialog would have no items, so an alert is shown instead and nothing
        // is written.
        if (beats.size() == 0) {
            BaseFragment.ShowAlertDialog(context, "No Beats", "No beats are assigned to you. Please sync your beats and try again.");
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle("Schedule Beat for " + scheduleDay)
                .setItems(labels(beats), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // which indexes labels(beats), built in the same order as beats, so it
                            // picks the tapped beat. A non-numeric id throws and ends in the
                            // failure alert below.
                            int beat_plan_id = Integer.parseInt(beats.get(which).getId().toString());
                            BeatScheduleDB beatScheduleDB = new BeatScheduleDB(context);
                            // Only active schedules of this salesman and beat count, compared on
                            // the date part of schedule_date via strftime, so a cancelled schedule
                            // for the same day does not block a new one.
                            if (beatScheduleDB.select(" salesman_id = ? and beat_plan_id = ? and schedule_active = 'true' and strftime('%Y-%m-%d',schedule_date) = ? ",
                                    new String[]{"" + user_id, "" + beat_plan_id, scheduleDay}).size() > 0) {
                                BaseFragment.ShowAlertDialog(context, "Already Scheduled", "This beat is already scheduled for " + scheduleDay + ".");
                                return;
                            }
                            // beatValues fills the beat, target and outlet fields; the lines below
                            // add the owner, the day and the starting values, with every counter
                            // at zero.
                            OEValues values = beatValues(context, beat_plan_id);
                            values.put("salesman_id", user_id);
                            values.put("schedule_date", scheduleDay);
                            values.put("schedule_active", true);
                            values.put("reason", "none");
                            // The team comes from the current user's sale_team_id in ResUsersDB.
                            values.put("team_id", new ResUsersDB(context).select(user_id).getInt("sale_team_id"));
                            values.put("visited_count", 0);
                            values.put("productive_calls", 0);
                            values.put("beat_revenue", 0);
                            values.put("achieved", 0);
                            beatScheduleDB.create(values);
                            uploadSchedules(context);
                        } catch (Exception e) {
                            e.printStackTrace();
                            BaseFragment.ShowAlertDialog(context, "Oops!", "Failed to schedule the beat.");
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Moves the schedule to another beat of its salesman; the day stays the same.
     */
    public static void ShowEditSchedulePopUp(final Context context, final OEDataRow schedule) throws Exception {
        // Beats are listed for the schedule's own salesman, read from its salesman_id record, not
        // for the signed-in user.
        final List<SpinnerObject> beats = new BeatPlanDB(context).SelectBeatPlanforSalesman(schedule.getM2ORecord("salesman_id").getID());
        if (beats.size() == 0) {
            BaseFragment.ShowAlertDialog(context, "No Beats", "No beats are available to change this schedule to.");
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle("Edit Schedule")
                .setItems(labels(beats), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            int beat_plan_id = Integer.parseInt(beats.get(which).getId().toString());
                            // Only the beatValues fields are written, and the row is marked
                            // UN_SYNCED for the upload that follows.
                            new BeatScheduleDB(context).update(beatValues(context, beat_plan_id), schedule.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
                            uploadSchedules(context);
                        } catch (Exception e) {
                            e.printStackTrace();
                            BaseFragment.ShowAlertDialog(context, "Oops!", "Failed to edit the schedule.");
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Asks for a reason (the schedule's reason selection) and an optional comment, then
     * deactivates the schedule. With closeScreen the current screen is closed afterwards.
     */
    public static void ShowCancelSchedulePopUp(final Context context, final OEDataRow schedule, final boolean closeScreen) throws Exception {
        final List<SpinnerObject> reasons = new ArrayList<>();
        // The reason choices are the default value of the model's reason column, cast unchecked to
        // a SpinnerObject list; without that column the list stays empty.
        for (OEColumn col : new BeatScheduleDB(context).getModelColumns()) {
            if (col.getName().equals("reason"))
                reasons.addAll((List<SpinnerObject>) col.getFieldDefaultValue());
        }
        final EditText comments = new EditText(context);
        comments.setHint("Comments");
        // A one-element array lets the anonymous listener change the choice; it starts at 0 to
        // match the item preselected below.
        final int[] selected = {0};
        new AlertDialog.Builder(context)
                .setTitle("Cancel Schedule")
                .setSingleChoiceItems(labels(reasons), 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selected[0] = which;
                    }
                })
                .setView(comments)
                .setPositiveButton("Cancel Schedule", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            OEValues values = new OEValues();
                            values.put("schedule_active", false);
                            // The stored reason is the chosen SpinnerObject's id as text. With an
                            // empty reasons list, get(0) throws and the failure alert is shown.
                            values.put("reason", reasons.get(selected[0]).getId().toString());
                            values.put("comments", comments.getText().toString());
                            new BeatScheduleDB(context).update(values, schedule.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
                            uploadSchedules(context);
                            // The screen is closed as a Back press on the main activity obtained
                            // from AppScope.
                            if (closeScreen)
                                new AppScope(context).main().onBackPressed();
                        } catch (Exception e) {
                            e.printStackTrace();
                            BaseFragment.ShowAlertDialog(context, "Oops!", "Failed to cancel the schedule.");
                        }
                    }
                })
                .setNegativeButton("Back", null)
                .show();
    }

    /**
     * Labels keep the list order index for index, which the click handlers rely on to map which
     * back to a SpinnerObject.
     */
    private static String[] labels(List<SpinnerObject> objects) {
        String[] labels = new String[objects.size()];
        for (int i = 0; i < objects.size(); i++)
            labels[i] = objects.get(i).getValue();
        return labels;
    }

    /**
     * The beat's target and outlet count, as the schedule carries them.
     */
    private static OEValues beatValues(Context context, int beat_plan_id) throws Exception {
        OEDataRow plan = new BeatPlanDB(context).select(beat_plan_id);
        OEValues values = new OEValues();
        values.put("beat_plan_id", beat_plan_id);
        // A plan without beat_target or without retailer_count gets 0 for that value.
        values.put("schedule_target", plan.hasField("beat_target") ? plan.getDouble("beat_target") : 0);
        int retailer_count = plan.hasField("retailer_count") ? plan.getInt("retailer_count") : 0;
        values.put("retailer_count", retailer_count);
        // The plan's retailer count seeds both retailer_count and total_outlets; a plan with 12
        // retailers gives 12 in each.
        values.put("total_outlets", retailer_count);
        return values;
    }

    private static void uploadSchedules(final Context context) {
        BaseFragment.PerformAsyncTask(context, "Updating . . . ", new Callable<String>() {
            @Override
            public String call() throws Exception {
                BeatScheduleDB.UploadSchedulePerformSync(context);
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() {
                // setPackage keeps the broadcast inside this app, and receivers tell this event
                // apart by the status beat_schedule_created.
                Intent syncFinishedIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                syncFinishedIntent.setPackage(context.getPackageName());
                syncFinishedIntent.putExtra("status", "beat_schedule_created");
                context.sendBroadcast(syncFinishedIntent);
                return null;
            }
        });
    }
}
