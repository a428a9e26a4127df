/*
 * Runs the DSR screen against the harness's fake server. A first reply without "dsrdata" must
 * bring up the no-data dialog. A reply with two salesmen is then set, and the dialog's Retry
 * button is clicked. The test waits for the table to fill, then checks the first salesman's cells
 * and the toast that a tapped cell raises. Helper methods walk the view tree depth-first to find
 * the TableLayout inside the TableView and a dialog button by its text. Each test starts its own
 * harness and stops it afterwards.
 */
package com.renroza.salesdiary.homedashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;
import com.evrencoskun.tableview.TableView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Mobile DSR table the productivity card opens. Without DSR data the screen offers a
 * retry; with it, one table row per salesman under the report's columns, and a tapped cell shows
 * its full text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class MobileDSRTest {
    /**
     * Numeric columns that each salesman row carries besides name and code.
     */
    private static final String[] FIELDS = {"month_target", "month_value", "balance", "month_percent", "mtd_target", "mtd_ach",
            "mtd_percent", "pri_target", "pri_ach", "sec_target", "sec_ach", "ter_target", "ter_ach", "unscheduled_order", "day_target",
            "tomorrow_target", "yst_target", "yst_value", "yst_percent", "tc", "vc", "coverage_percent", "pc", "pc_percent", "total_sku",
            "unique_sku", "working_mins", "avg_sku_per_order", "beat_count", "pc_per_beat", "tc_per_beat", "order_value_per_beat",
            "sku_per_beat", "avg_order_value", "unique_sku_per_beat"};
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private static JsonObject salesman(String name, String code) {
        JsonObject row = new JsonObject();
        row.addProperty("salesman_name", name);
        row.addProperty("employee_code", code);
        // Every field gets the same "12.5", so the two rows differ only in name and code, which
        // are all the test reads.
        for (String f : FIELDS) row.addProperty(f, "12.5");
        return row;
    }

    @Test
    public void retryAfterNoDataThenOneRowPerSalesman() {
        app.loginToHome();
        // A reply without DSR data, as when the request fails.
        app.server.setReply("mobile_reports/get_mobile_dsr", new JsonObject());
        // The activity is built while the empty reply is in place, so its first request gets no
        // DSR data.
        MobileDSRActivity dsr = Robolectric.buildActivity(MobileDSRActivity.class, new Intent(app.main, MobileDSRActivity.class)).setup().get();
        app.waitUntil("the no-data dialog", () -> app.dialogText().contains("Internet Unavailable"));

        JsonArray rows = new JsonArray();
        rows.add(salesman("Sam Salesman", "E7"));
        rows.add(salesman("Ria Rep", "E8"));
        JsonObject reply = new JsonObject();
        reply.add("dsrdata", rows);
        app.server.setReply("mobile_reports/get_mobile_dsr", reply);
        // The two-salesman reply is set before Retry is clicked, so the repeated request receives
        // it.
        clickButton("Retry");
        TableView table = dsr.findViewById(R.id.tableview);
        // Three rows are the header row plus one per salesman. tableRows gives 0 until a
        // TableLayout exists, so the wait keeps polling rather than failing.
        app.waitUntil("the DSR table", () -> tableRows(table) == 3);

        // Child 0 is the header, so child 1 is the first salesman, with the name in cell 0 and the
        // employee code in cell 1.
        TableRow first = (TableRow) table(table).getChildAt(1);
        assertEquals("Sam Salesman", ((TextView) first.getChildAt(0).findViewById(R.id.cell_data)).getText().toString());
        assertEquals("E7", ((TextView) first.getChildAt(1).findViewById(R.id.cell_data)).getText().toString());
        // Tapping the code cell should toast that cell's full text, here "E7".
        first.getChildAt(1).performClick();
        assertEquals("E7", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Depth-first search that returns the first TableLayout at or below v. It returns null when
     * none exists yet, and a leaf that is not a ViewGroup ends its branch.
     */
    private static TableLayout table(View v) {
        if (v instanceof TableLayout) return (TableLayout) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TableLayout t = table(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        return null;
    }

    /**
     * Counts the rows of the table, or 0 while the table is not built.
     */
    private static int tableRows(TableView v) {
        TableLayout t = table(v);
        return t == null ? 0 : t.getChildCount();
    }

    private void clickButton(String text) {
        // Looks through every dialog shown so far. The isShowing check skips dismissed ones, so
        // the click goes to a dialog still on screen.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Button b = button(d.getWindow().getDecorView(), text);
            if (d.isShowing() && b != null) {
                b.performClick();
                // Idling lets the retried request and its table update run before the caller
                // polls.
                app.idle();
                return;
            }
        }
        // The failure message carries the visible dialog text to show which dialog was up instead.
        throw new AssertionError("no button " + text + " in " + app.dialogText());
    }

    private static Button button(View v, String text) {
        // contentEquals compares the wanted String with the button's CharSequence text, so styled
        // text still matches. The first match in depth-first order wins.
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        return null;
    }
}
