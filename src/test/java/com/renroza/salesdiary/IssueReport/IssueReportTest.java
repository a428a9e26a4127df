/*
 * Checks the issue report screens against the harness's fake server. One test seeds a server issue
 * with a null state, tries the form empty and then filled, waits until server and local table both
 * hold two issues, then checks each list row's state label and that tapping a row opens the
 * details. The other writes a local issue with an empty state, checks the details screen's label,
 * and checks that the submit form shows an attachment preview only when given attachment
 * arguments.
 */
package com.renroza.salesdiary.IssueReport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AbsListView;

import com.google.gson.JsonObject;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.AppSteps;
import com.renroza.salesdiary.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** An issue is submitted (title and description required), uploaded, listed with the others and opened. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class IssueReportTest {
    /**
     * Created in setUp and stopped in tearDown for each test.
     */
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void submitListAndOpen() throws Exception {
        // Put on the server before login; with the submitted issue this gives the two records both
        // the server and the local table must reach.
        JsonObject old = new JsonObject();
        old.addProperty("title", "Printer offline");
        old.addProperty("description", "Bluetooth printer not found");
        old.addProperty("user_id", 7);
        old.addProperty("attachment_type", "None");
        old.add("state", com.google.gson.JsonNull.INSTANCE);
        app.server.put("issue_reports", old);
        app.loginToHome();

        app.open(new IssueReportFragmentSubmit());
        // Submitting with both fields empty stops at the title check, which shows a toast.
        app.click(R.id.btn_submit);
        assertEquals("Enter Title", ShadowToast.getTextOfLatestToast());
        app.type(R.id.titleInput, "App freezes");
        app.type(R.id.descInput, "On the order screen");
        app.click(R.id.btn_submit);
        // Submitting opens a confirmation dialog; "yes" sends the issue.
        app.clickInDialog("yes");
        // Two records on both sides means the new issue went up and both issues are in the local
        // table.
        app.waitUntil("upload and download", () -> app.server.records("issue_reports").size() == 2
                && new IssueReportDB(app.main).select().size() == 2);

        // The drawer item "Issues" opens the list.
        IssueReportList list = app.open(new IssueReportList());
        // AppSteps.list returns the first list that has rows, so a null here means no rows loaded.
        AbsListView rows = AppSteps.list(list.getView());
        assertEquals(2, rows.getAdapter().getCount());
        // the server's null state shows as NEW, not as the text "null"
        for (int i = 0; i < 2; i++)
            assertEquals("NEW", ((android.widget.TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.lv_custom_atv_state)).getText().toString());
        AppSteps.tapRow(app, rows, 0);
        assertTrue(app.current() instanceof IssueReportDetails);
    }

    /** An issue without a state opens showing "New"; a form opened without an attachment shows no earlier preview. */
    @Test
    public void detailsAndFormShowOnlyWhatTheIssueHas() throws Exception {
        app.loginToHome();
        in.renroza.base.orm.OEValues v = new in.renroza.base.orm.OEValues();
        v.put("title", "Scanner slow");
        v.put("description", "Takes a minute");
        v.put("attachment_type", "None");
        // An empty state string must show as "New" on the details screen.
        v.put("state", "");
        // create returns the local row id, which startDetailFragment opens.
        int id = (int) new IssueReportDB(app.main).create(v);
        app.main.startDetailFragment(new IssueReportDetails(), id);
        app.idle();
        assertEquals("New", ((android.widget.TextView) app.view(R.id.tv_detail_state)).getText().toString());

        android.os.Bundle args = new android.os.Bundle();
        args.putString("attachment_name", "shot.jpg");
        // Path and file name go as separate arguments, with a trailing slash on the directory.
        args.putString("attachment_path", app.main.getCacheDir().getPath() + "/");
        args.putString("attachment_type", "Image");
        IssueReportFragmentSubmit withImage = new IssueReportFragmentSubmit();
        withImage.setArguments(args);
        app.open(withImage);
        assertEquals(android.view.View.VISIBLE, app.view(R.id.frame_layout_videoView).getVisibility());
        // A fresh form without arguments must hide the preview even though the form opened just
        // before showed one.
        app.open(new IssueReportFragmentSubmit());
        assertEquals(android.view.View.GONE, app.view(R.id.frame_layout_videoView).getVisibility());
    }
}
