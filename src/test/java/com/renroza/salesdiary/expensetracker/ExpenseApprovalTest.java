/*
 * Robolectric tests that drive the app through AppHarness and its fake server. Each test enables
 * the expense and team modules, seeds expense records, logs in, opens the Expense cell from the
 * home grid and syncs, then checks the team screen, the day list, the reject and approve actions,
 * the date grouping, the header totals or a rotation of the report. The helper expense writes one
 * master and one line per call, and the first test uses the line ids it returns to find records on
 * the server.
 */
package com.renroza.salesdiary.expensetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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

/** With expense approval, the Expense cell opens the team's expenses; a member's day is approved from its row. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class ExpenseApprovalTest {
    /**
     * A fresh harness for each test, started in setUp and stopped in tearDown, so records and
     * modules never carry over between tests.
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

    /** A day's expense (one line) of a user; returns the line's id. */
    private int expense(int userId, String day, String type, int amount) {
        // The master's total_claim equals its single line's amount, and the date gets a fixed
        // 10:00:00 time, so a day holds exactly the amount passed in.
        JsonObject master = new JsonObject();
        master.addProperty("name", "Expense " + day);
        master.addProperty("user_id", userId);
        master.addProperty("expense_date", day + " 10:00:00");
        master.addProperty("state", "new");
        master.addProperty("total_claim", amount);
        // put returns the stored record with its assigned id, which the line below links to
        // through master_id.
        int masterId = app.server.put("expense_masters", master).get("id").getAsInt();
        JsonObject line = new JsonObject();
        line.addProperty("name", type);
        line.addProperty("master_id", masterId);
        line.addProperty("salesman_id", userId);
        line.addProperty("user_id", userId);
        // Team 1 is the team that the first test creates with user 7 as its leader.
        line.addProperty("team_id", 1);
        line.addProperty("expense_date", day + " 10:00:00");
        line.addProperty("amount", amount);
        line.addProperty("exp_type", type);
        line.addProperty("state", "new");
        // Returns the line's id, not the master's. The first test later reads the line back as
        // records(...).get(id - 1), so it relies on line ids starting at 1 in insertion order.
        return app.server.put("sales_expenses", line).get("id").getAsInt();
    }

    @Test
    public void teamMemberDayIsApproved() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_expensetracker", "feature_approve_expense", "module_manage_team");
        // The user leads team 1; Ravi's expenses come to him (user_id1 of Ravi's mapping).
        app.server.put("crm_teams", JsonParser.parseString("{id:1,name:'North Team',user_id:7,active:true}").getAsJsonObject());
        JsonObject member = new JsonObject();
        member.addProperty("id", 8);
        member.addProperty("name", "Ravi Rep");
        member.addProperty("user_name", "Ravi");
        member.addProperty("login", "ravi");
        member.addProperty("sale_team_id", 1);
        member.addProperty("active", true);
        app.server.put("res_users", member);
        // Both users get a mapping, but only user 8's sets user_id1 to 7, which makes user 7 the
        // approver of Ravi's expenses.
        for (int user : new int[]{7, 8}) {
            JsonObject mapping = new JsonObject();
            mapping.addProperty("user_id", user);
            if (user == 8) mapping.addProperty("user_id1", 7);
            app.server.put("exp_user_mappings", mapping);
        }
        // Line ids run 1, 2, 3: user 7's own day, then Ravi's older and newer days. The final loop
        // depends on this order.
        expense(7, "2026-12-10", "travel", 100);
        int older = expense(8, "2026-12-11", "stay", 300);
        int newest = expense(8, "2026-12-12", "travel", 200);
        app.loginToHome();

        app.openFromHomeGrid("Expense");
        ExpenseManagementTeamView team = (ExpenseManagementTeamView) app.current();
        AppSteps.menu(app, "Sync");
        ListView members = team.getView().findViewById(R.id.expenseTeamItemListView);
        // The sync fills the list asynchronously, so the test polls until both users' rows appear.
        app.waitUntil("the team's expenses", () -> members.getAdapter().getCount() == 2);
        // The user's own row comes first, although the member claimed more.
        assertEquals("Ravi", ((TextView) members.getAdapter().getView(1, null, members).findViewById(R.id.salesmanName)).getText().toString());

        // Clicking row 1, Ravi's row, replaces the current screen with that member's list of days.
        members.performItemClick(members.getAdapter().getView(1, null, members), 1, 1);
        app.idle();
        ExpenseMastersListView days = (ExpenseMastersListView) app.current();
        RecyclerView rv = days.getView().findViewById(R.id.expensesRV);
        // Turning on multi-select shows the per-day checkboxes. layOut then creates the view
        // holders, because findViewHolderForAdapterPosition returns only laid-out items.
        app.click(R.id.multiSelectForApproval);
        AppHarness.layOut(rv);
        // Ravi's two days are listed newest first, so position 1 is the older day.
        assertEquals(2, rv.getAdapter().getItemCount());
        // Reject selected (the older day): the comments say what goes in them, and Submit stands below them.
        ((CheckBox) rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.selectForApprovalCheckBox)).setChecked(true);
        days.rejectAllExpense.performClick(); // the screen's own (each card has one too)
        app.idle();
        // The reject form opens as a popup window rather than a fragment, so it is reached through
        // the application's latest popup.
        View reject = shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Comments", ((EditText) reject.findViewById(R.id.comments)).getHint().toString());
        AppHarness.assertBelow(reject.findViewById(R.id.comments), reject.findViewById(R.id.btnSubmit));
        ((Spinner) reject.findViewById(R.id.rejectReasonSpinner)).setSelection(1); // Expense Reject Reason (60)
        app.idle();
        ((EditText) reject.findViewById(R.id.comments)).setText("No bill");
        reject.findViewById(R.id.btnSubmit).performClick();
        app.waitUntil("the reject", () -> "Selected expenses are rejected.".equals(ShadowToast.getTextOfLatestToast()));
        // Line ids start at 1, so index older - 1 is the older line itself.
        JsonObject rejected = app.server.records("sales_expenses").get(older - 1);
        // All four fields are joined into one string so a single assertion shows every mismatch at
        // once.
        assertEquals("processing rejected 60 No bill", rejected.get("state").getAsString() + " " + rejected.get("app1_state").getAsString()
                + " " + rejected.get("reason_id").getAsInt() + " " + rejected.get("note").getAsString());
        // The sync after it brings the line's new state back.
        assertEquals("rejected", new SaleExpenseDB(app.main).select(older).getString("app1_state"));
        // Newest day first: its own approve button approves its new lines.
        AppHarness.layOut(rv);
        // Gives the harness 1600 ms of simulated time, so the post-reject sync finishes before the
        // card's button is clicked.
        app.idleFor(1600);
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.approveAllExpense).performClick();
        app.waitUntil("the approval", () -> app.dialogText().contains("Approved 1 Expenses."));

        for (JsonObject line : app.server.records("sales_expenses"))
            assertEquals(line.get("id").getAsInt() >= older ? "processing" : "new", line.get("state").getAsString());
    }

    @Test
    public void dayGroupingListsTheDays() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_expensetracker", "feature_approve_expense", "module_manage_team");
        // Only user 7 has a mapping and there is no team member, so the user view shows a single
        // row.
        app.server.put("exp_user_mappings", JsonParser.parseString("{user_id:7}").getAsJsonObject());
        expense(7, "2026-12-11", "travel", 100);
        expense(7, "2026-12-12", "travel", 200);
        expense(7, "2026-12-12", "gift", 50);
        app.loginToHome();

        app.openFromHomeGrid("Expense");
        ExpenseManagementTeamView team = (ExpenseManagementTeamView) app.current();
        AppSteps.menu(app, "Sync");
        ListView rows = team.getView().findViewById(R.id.expenseTeamItemListView);
        app.waitUntil("the team's expenses", () -> rows.getAdapter().getCount() == 1);
        // The menu toggles from one row per user to one row per day.
        AppSteps.menu(app, "Toggle User/Date");
        // One row a day, newest first, with the day's gift total.
        assertEquals(2, rows.getAdapter().getCount());
        View newest = rows.getAdapter().getView(0, null, rows);
        // The 12 Dec row sums only the gift line, 50. The 200 travel line on the same day does not
        // count toward the gift total.
        assertEquals("12 Dec 2026 Saturday 50.00", ((TextView) newest.findViewById(R.id.salesmanName)).getText()
                + " " + ((TextView) newest.findViewById(R.id.totalGift)).getText());
    }

    /** The header's totals follow a sync that brings a new expense. */
    @Test
    public void headerTotalsFollowTheSync() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_expensetracker", "feature_approve_expense", "module_manage_team");
        app.server.put("exp_user_mappings", JsonParser.parseString("{user_id:7}").getAsJsonObject());
        expense(7, "2026-12-11", "travel", 100);
        app.loginToHome();

        app.openFromHomeGrid("Expense");
        // This expense is written after the screen has opened, so only the sync can bring it into
        // the header.
        expense(7, "2026-12-12", "gift", 50);
        AppSteps.menu(app, "Sync");
        // The sync dialog's text disappearing marks the end of the sync. The totals are then 100
        // travel plus 50 gift, 150 requested.
        app.waitUntil("the sync", () -> !app.dialogText().contains("Syncing Expense"));
        assertEquals("150.00 100.00 50.00", ((TextView) app.view(R.id.requestedAmount)).getText() + " "
                + ((TextView) app.view(R.id.totalTACount)).getText() + " " + ((TextView) app.view(R.id.totalGiftCount)).getText());
    }

    /** A rotation while the team's month report (Export Team Data) shows rebuilds it, and the app goes on. */
    @Test
    public void expenseReportSurvivesARotation() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_expensetracker", "feature_approve_expense", "module_manage_team");
        app.server.put("exp_user_mappings", JsonParser.parseString("{user_id:7}").getAsJsonObject());
        // Dated on the first of the current month so the team's month report includes it.
        expense(7, java.time.LocalDate.now().withDayOfMonth(1).toString(), "travel", 100);
        app.loginToHome();

        app.openFromHomeGrid("Expense");
        AppSteps.menu(app, "Sync");
        AppSteps.menu(app, "Export Team Data");
        assertTrue(app.current() instanceof ExpenseReportPrint);
        // After the rotation rebuilds the report, the only check is that a current screen still
        // exists.
        app.rotate();
        assertTrue(app.current() != null);
    }
}
