/*
 * Exercises the expense module through the app harness. Each test seeds a user's expense days,
 * their lines and an expense policy on the harness server, then logs in and opens the Expense cell
 * of the home grid. It then works the resulting screens by clicks and checks toasts, popup
 * contents and stored server records. The helper expenseDays does all of this seeding and
 * navigation, with every put placed before loginToHome. A fresh harness is started before each
 * test and stopped after it, so no state carries from one test to the next.
 */
package com.renroza.salesdiary.expensetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.homedashboard.DashboardFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The home grid's Expense cell opens the user's expense days; a day opens its details, whose
 * add button offers the lines of the user's expense policy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class ExpenseHomeTest {
    /**
     * Created in setUp and stopped in tearDown; it holds the server, the main activity and the
     * navigation helpers that every test uses.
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

    /** Two days of the user's expenses, one sent line each, and a policy offering Lunch; returns the list of days. */
    private ListView expenseDays() {
        app.server.setModules("module_retailer", "module_user_territory", "module_expensetracker");
        // Each day gets a master record plus one Taxi line of 150, tied to the master by the id
        // the server returns. Both days therefore list with one line already on the server in
        // state new.
        for (String day : new String[]{"2026-12-14", "2026-12-15"}) {
            JsonObject master = new JsonObject();
            master.addProperty("name", "Expense " + day);
            master.addProperty("user_id", 7);
            master.addProperty("expense_date", day + " 10:00:00");
            master.addProperty("state", "new");
            master.addProperty("total_claim", 150);
            int masterId = app.server.put("expense_masters", master).get("id").getAsInt();
            JsonObject line = new JsonObject();
            line.addProperty("name", "Taxi");
            line.addProperty("master_id", masterId);
            line.addProperty("salesman_id", 7);
            line.addProperty("user_id", 7);
            line.addProperty("expense_date", day + " 10:00:00");
            line.addProperty("amount", 150);
            line.addProperty("exp_type", "travel");
            line.addProperty("state", "new");
            app.server.put("sales_expenses", line);
        }
        // The user's expense policy and its one line.
        app.server.put("exp_user_mappings", JsonParser.parseString("{exp_policy_id:5,user_id:7,user_id1:7,user_id2:7}").getAsJsonObject());
        app.server.put("expense_policies", JsonParser.parseString("{id:5,name:'Field Staff'}").getAsJsonObject());
        app.server.put("expense_policy_lines", JsonParser.parseString("{id:51,name:'Lunch',exp_type:'others',mode:'User',policy_id:5,activity_required:false,class_type:'any',config:'{}'}").getAsJsonObject());
        // Login comes after all seeding, so the records put above exist when the app loads the
        // user's data.
        app.loginToHome();

        app.openFromHomeGrid("Expense");
        // The cast fails the test if the Expense cell opened any other screen.
        ExpenseManagementHome home = (ExpenseManagementHome) app.current();
        return home.getView().findViewById(R.id.expenseTeamItemListView);
    }

    @Test
    public void expenseDaysOpenTheirDetails() {
        ListView days = expenseDays();
        // One row per seeded master, so two.
        assertEquals(2, days.getAdapter().getCount());

        // Clicks the first day's row, rendered fresh from the adapter, as a user tap would.
        days.performItemClick(days.getAdapter().getView(0, null, days), 0, 0);
        app.idle();
        assertTrue(app.current() instanceof ExpenseDayObjectDetails);
        // The day's expense card: each field says what goes in it.
        RecyclerView cards = app.current().getView().findViewById(R.id.expenseItemsRV);
        AppHarness.layOut(cards);
        // Position 0 is the day's existing Taxi line, since nothing has been added yet.
        View card = cards.findViewHolderForAdapterPosition(0).itemView;
        for (int id : new int[]{R.id.expAmount, R.id.expComments, R.id.invoiceNumber, R.id.invoiceDate})
            assertNotNull(card.getResources().getResourceEntryName(id), ((EditText) card.findViewById(id)).getHint());
        // Nothing new added for the day: submit is refused.
        app.click(R.id.submitExpenses);
        assertEquals("No new expenses to raise. Kindly add atleast one expense to submit.", ShadowToast.getTextOfLatestToast());
        // Add expense offers the policy's line.
        app.click(R.id.addExpenseLayout);
        GridView others = shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.othersGridView);
        // Exactly one offered line, matching the single expense_policy_lines record mapped to the
        // user through policy 5.
        assertEquals(1, others.getAdapter().getCount());
        assertEquals("Lunch", ((TextView) others.getAdapter().getView(0, null, others).findViewById(R.id.itemName)).getText().toString());
        // Picking it adds a line to submit: the day's Submit stands below its lines.
        others.performItemClick(others.getAdapter().getView(0, null, others), 0, 0);
        app.idle();
        View lines = app.current().getView().findViewById(R.id.expenseItemsRV);
        AppHarness.assertBelow(lines, app.current().getView().findViewById(R.id.bottomCard));
        // The day's own line, on the server and still new, is cancelled there, with the server's message.
        AppHarness.layOut(cards);
        // Position 1 rather than 0, because the Lunch line just added now sits first and pushes
        // the day's server line down.
        cards.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.cancelExpense).performClick();
        // The cancel goes through the server, so the test polls for the toast instead of asserting
        // right away.
        app.waitUntil("the cancel", () -> "Expense cancelled".equals(ShadowToast.getTextOfLatestToast()));
        // Joins both stored lines' states into one string: exactly one of the two seeded lines is
        // cancelled and the other is untouched.
        assertEquals("new cancelled", app.server.records("sales_expenses").get(0).get("state").getAsString() + " " + app.server.records("sales_expenses").get(1).get("state").getAsString());
        // Cancel leaves the day for a screen of the app; so does Submit of a new line.
        app.idle();
        // The activity must still be alive, because leaving the day means returning to the home
        // dashboard, not closing the app.
        assertFalse(app.main.isFinishing());
        assertTrue(String.valueOf(app.current()), app.current() instanceof DashboardFragment);
        // Re-enters through the grid because the details screen was left; the day list is read
        // from the fragment the grid returns.
        days = ((ExpenseManagementHome) app.openFromHomeGrid("Expense")).getView().findViewById(R.id.expenseTeamItemListView);
        days.performItemClick(days.getAdapter().getView(0, null, days), 0, 0);
        app.idle();
        app.click(R.id.addExpenseLayout);
        others = shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.othersGridView);
        others.performItemClick(others.getAdapter().getView(0, null, others), 0, 0);
        app.idle();
        cards = app.current().getView().findViewById(R.id.expenseItemsRV);
        AppHarness.layOut(cards);
        ((EditText) cards.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.expAmount)).setText("80");
        app.click(R.id.submitExpenses);
        app.idle();
        assertFalse(app.main.isFinishing());
        assertTrue(String.valueOf(app.current()), app.current() instanceof DashboardFragment);
    }

    @Test
    public void aPolicyLineWithABadConfigLeavesTheOthersListed() {
        // Put before expenseDays, so this second policy line, whose config is not JSON, is on the
        // server when the app logs in.
        app.server.put("expense_policy_lines", JsonParser.parseString("{id:50,name:'Bus',exp_type:'travel',mode:'User',policy_id:5,activity_required:false,class_type:'any',config:'per km 8'}").getAsJsonObject());
        ListView days = expenseDays();
        days.performItemClick(days.getAdapter().getView(0, null, days), 0, 0);
        app.idle();
        app.click(R.id.addExpenseLayout);
        GridView others = shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.othersGridView);
        // The first offered line is Lunch, so the malformed Bus line neither took its place nor
        // emptied the list.
        assertEquals("Lunch", ((TextView) others.getAdapter().getView(0, null, others).findViewById(R.id.itemName)).getText().toString());
    }
}
