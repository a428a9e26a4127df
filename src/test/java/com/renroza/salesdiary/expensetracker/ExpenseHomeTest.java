package com.renroza.salesdiary.expensetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.google.gson.JsonObject;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** E03: the home grid's Expense cell opens the user's expense days; a day opens its details. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class ExpenseHomeTest {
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
    public void expenseDaysOpenTheirDetails() {
        app.server.setModules("module_retailer", "module_user_territory", "module_expensetracker");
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
        app.loginToHome();

        app.openFromHomeGrid("Expense");
        ExpenseManagementHome home = (ExpenseManagementHome) app.current();
        ListView days = home.getView().findViewById(R.id.expenseTeamItemListView);
        assertEquals(2, days.getAdapter().getCount());

        days.performItemClick(days.getAdapter().getView(0, null, days), 0, 0);
        app.idle();
        assertTrue(app.current() instanceof ExpenseDayObjectDetails);
        // Nothing new added for the day: submit is refused.
        app.click(R.id.submitExpenses);
        assertEquals("No new expenses to raise. Kindly add atleast one expense to submit.", ShadowToast.getTextOfLatestToast());
    }
}
