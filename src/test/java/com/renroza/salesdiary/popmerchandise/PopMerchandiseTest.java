/*
 * Runs the PoP merchandise flow. Two merchandise records are put on the fake server before login,
 * the module is opened and its list must hold both. Tapping the second row opens a quantity popup.
 * OK with no quantity only shows a toast, while OK with 3 stores one draft request, which is read
 * back from PopRequestDB.
 */
package com.renroza.salesdiary.popmerchandise;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.AbsListView;
import android.widget.PopupWindow;

import com.google.gson.JsonObject;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.AppSteps;
import com.renroza.salesdiary.R;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The PoP module lists the merchandise; the quantity picker stores a draft request. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class PopMerchandiseTest {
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
    public void pickerCreatesDraftRequest() throws Exception {
        app.server.setModules("module_retailer", "module_products", "module_user_territory", "module_pop");
        for (String name : new String[]{"Shelf Strip", "Dangler"}) {
            JsonObject m = new JsonObject();
            m.addProperty("name", name);
            // The code is the name's first three letters in upper case: Shelf Strip gives SHE and
            // Dangler gives DAN.
            m.addProperty("merchandise_code", name.substring(0, 3).toUpperCase());
            m.addProperty("active", true);
            app.server.put("pop_merchandises", m);
        }
        app.loginToHome();

        PopMerchandiseList screen = (PopMerchandiseList) AppSteps.openModule(app, "module_pop");
        AbsListView list = AppSteps.list(screen.getView());
        assertEquals(2, list.getAdapter().getCount());

        // Row 1 is the second merchandise in the list's order.
        AppSteps.tapRow(app, list, 1);
        PopupWindow picker = shadowOf(app.main.getApplication()).getLatestPopupWindow();
        EditText quantity = picker.getContentView().findViewById(R.id.quantity);
        picker.getContentView().findViewById(R.id.okNumButton).performClick();
        assertEquals("Enter valid quantity", ShadowToast.getTextOfLatestToast());

        quantity.setText("3");
        app.idleFor(1600); // the button takes one tap per 1.5 s
        picker.getContentView().findViewById(R.id.okNumButton).performClick();
        app.idle();
        List<OEDataRow> requests = new PopRequestDB(app.main).select();
        // Exactly one request must exist: the refused first tap stored nothing, and the second
        // stored one row with state draft and quantity 3.
        assertEquals(1, requests.size());
        assertEquals("draft", requests.get(0).getString("state"));
        assertEquals(3, requests.get(0).getInt("quantity").intValue());
    }
}
