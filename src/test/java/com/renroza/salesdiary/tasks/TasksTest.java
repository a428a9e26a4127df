/*
 * Exercises the task screens and the task line download. setUp logs in before each test, and
 * synced() writes rows straight into local tables with SYNCED status. The first test opens two
 * user tasks from UserTaskList: the one with mandatory_image is refused, and the other is
 * completed and uploaded. The second skips a retailer task from TasksHome and checks the beat
 * order it leaves. The third runs TasksDB.downloadTaskLines on its own thread and checks which
 * server lines are kept.
 */
package com.renroza.salesdiary.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.utils.OEDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The user's task list opens a task; a task needing a photo is refused without one, another is completed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class TasksTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
        app.loginToHome();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Fields come as name, value pairs, so ("id", 1, "name", "x") becomes id=1 and name=x. An odd
     * count reads past the array and throws ArrayIndexOutOfBoundsException, and a name that is not
     * a String throws ClassCastException.
     */
    private static void synced(OEDatabase db, Object... fields) throws Exception {
        OEValues v = new OEValues();
        for (int i = 0; i < fields.length; i += 2) v.put((String) fields[i], fields[i + 1]);
        db.create(v, OEDatabase.SYNC_STATUS.SYNCED);
    }

    /**
     * Finds the line by task_line_id in the list's loaded data, builds its view with the list's
     * own CreateListItemView and clicks taskItemLayout; an id not in the data fails the test.
     */
    private void openTask(UserTaskList list, int taskLineId) {
        for (OEDataRow row : list.getDataList())
            if (row.getInt("task_line_id") == taskLineId) {
                // the row's own click, as the list binds it
                list.CreateListItemView(null, row).findViewById(R.id.taskItemLayout).performClick();
                app.idle();
                return;
            }
        throw new AssertionError("no task line " + taskLineId);
    }

    @Test
    public void userTasksAreListedAndCompleted() throws Exception {
        // The user's published tasks, as the task sync stores them.
        synced(new TaskTypeDB(app.main), "id", 1, "name", "Merchandising");
        // One end date, taken from OEDate.getDayAfter(5), is shared by both tasks.
        String end = OEDate.getDayAfter(5);
        // Task 81 needs an image and task 82 does not; both are single-frequency tasks of type 1.
        synced(new TasksDB(app.main), "id", 81, "name", "Poster check", "type_id", 1, "end_date", end, "config_json", "{\"frequency\":\"single\",\"mandatory_image\":true}");
        synced(new TasksDB(app.main), "id", 82, "name", "Shelf count", "type_id", 1, "end_date", end, "config_json", "{\"frequency\":\"single\",\"mandatory_image\":false}");
        // Each task gets one published line for user 7, one line per task, so the list should hold
        // two rows.
        synced(new TaskLinesDB(app.main), "id", 801, "task_id", 81, "partner_type", "user", "user_id", 7, "status", "published");
        synced(new TaskLinesDB(app.main), "id", 802, "task_id", 82, "partner_type", "user", "user_id", 7, "status", "published");

        UserTaskList list = app.open(new UserTaskList());
        // Both lines must be loaded before any row is opened.
        app.waitUntil("the task list", () -> list.getDataList().size() == 2);

        openTask(list, 801);
        assertTrue(app.current() instanceof TaskDetails);
        // Confirming task 81 with no image must bring up the refusal dialog.
        app.view(R.id.confirm).performClick();
        app.idle();
        assertTrue(app.dialogText(), app.dialogText().contains("Cannot complete the task without image."));
        // The dialog is dismissed directly, and a new list instance is opened and awaited before
        // the second task is picked.
        ShadowDialog.getLatestDialog().dismiss();

        UserTaskList again = app.open(new UserTaskList());
        app.waitUntil("the task list", () -> again.getDataList().size() == 2);
        openTask(again, 802);
        app.view(R.id.confirm).performClick();
        app.idle();
        assertTrue(app.dialogText(), app.dialogText().contains("Are you sure you want to complete this task?"));
        app.clickInDialog("OK");
        app.waitUntil("the task upload", () -> !app.server.records("task_activities").isEmpty());
        assertEquals("completed", new TaskLinesDB(app.main).select(802).getString("status"));
        assertEquals("published", new TaskLinesDB(app.main).select(801).getString("status"));
    }

    @Test
    public void skippingARetailersTaskRecordsTheActivityOnThatRetailer() throws Exception {
        // Task 83 has one published line on retailer 11, and the same partner_id 11 is passed to
        // TasksHome as its argument.
        synced(new TasksDB(app.main), "id", 83, "name", "Display check", "end_date", OEDate.getDayAfter(5));
        synced(new TaskLinesDB(app.main), "id", 803, "task_id", 83, "partner_type", "retailer", "partner_id", 11, "status", "published");
        // as the retailer's task history opens it
        android.os.Bundle args = new android.os.Bundle();
        args.putInt("partner_id", 11);
        TasksHome home = new TasksHome();
        app.main.startChildFragment(home, args, true);
        app.idle();
        app.waitUntil("the task list", () -> home.getDataList().size() == 1);
        // The skip button of the only row is clicked through the view the list builds for that
        // row.
        home.CreateListItemView(null, home.getDataList().get(0)).findViewById(R.id.layoutSkip).performClick();
        app.idle();
        // The skip is recorded as one beat order on retailer 11, whose comment is the task name
        // followed by Skipped.
        assertEquals(1, new com.renroza.salesdiary.beatorders.BeatOrdersDB(app.main).select("retailer_id = ? and comments = ?", new String[]{"11", "Display check Skipped"}).size());
    }

    @Test
    public void taskSyncPullsOnlyLinesOfTheUsersRetailersAndUsers() throws Exception {
        com.google.gson.JsonObject task = new com.google.gson.JsonObject();
        task.addProperty("id", 81);
        task.addProperty("name", "Poster check");
        task.addProperty("active", true);
        task.addProperty("end_date", OEDate.getDayAfter(5));
        app.server.put("tasks", task);
        // Completed lines on the server: one on the user's retailer, one on a retailer he does not have.
        for (int[] line : new int[][]{{901, 11}, {902, 999}}) {
            com.google.gson.JsonObject rec = new com.google.gson.JsonObject();
            rec.addProperty("id", line[0]);
            rec.addProperty("task_id", 81);
            rec.addProperty("partner_type", "retailer");
            rec.addProperty("partner_id", line[1]);
            rec.addProperty("status", "completed");
            rec.addProperty("active", true);
            rec.addProperty("date", OEDate.getDate());
            app.server.put("task_lines", rec);
        }
        // The download runs on its own thread. Checked exceptions are rethrown as
        // RuntimeException, which ends that thread without failing the test by itself.
        Thread sync = new Thread(() -> {
            try {
                TasksDB.downloadTaskLines(app.main, null, false);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        sync.start();
        // Polls until the thread has ended, whether it finished or threw.
        app.waitUntil("the task sync", () -> !sync.isAlive());
        assertTrue(new TaskLinesDB(app.main).select(901) != null);
        assertTrue(new TaskLinesDB(app.main).select(902) == null);
    }
}
