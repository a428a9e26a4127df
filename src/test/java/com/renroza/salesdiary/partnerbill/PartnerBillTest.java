/*
 * Drives an influencer's page end to end under Robolectric. The fake server gets the modules and
 * one influencer, and the app logs in. Then an application action and three bills are written
 * straight into the local tables as already synced. The test opens the influencer from the home
 * grid, expands the partner bill card and checks that its list holds only that influencer's bills.
 * It then taps the first bill and reads the details popup. A fresh AppHarness is started before
 * each test and stopped after it, so nothing carries over between tests.
 */
package com.renroza.salesdiary.partnerbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.AppSteps;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.deliveryplan.DeliveryVanPaymentsTest;
import com.renroza.salesdiary.influencer.InfluencerDetails;
import com.renroza.salesdiary.influencer.InfluencerList;

import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The partner bills card on an influencer's page and a bill's details popup. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class PartnerBillTest {
    /**
     * Made anew in setUp and stopped in tearDown; its server, main activity and view helpers serve
     * every step of the test.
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

    /**
     * Reads each row as alternating key and value entries, so {"id", 71, "sequence", 1} becomes
     * id=71 and sequence=1. A row of odd length fails on row[i + 1], and a key that is not a
     * String fails the cast. Rows are created with SYNCED status, so they sit in the local table
     * as if pulled from the server.
     */
    static void synced(OEDatabase db, Object[]... rows) throws Exception {
        for (Object[] row : rows) {
            OEValues v = new OEValues();
            for (int i = 0; i < row.length; i += 2) v.put((String) row[i], row[i + 1]);
            db.create(v, OEDatabase.SYNC_STATUS.SYNCED);
        }
    }

    @Test
    public void influencerPageListsItsBillsAndShowsOne() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_influencer", "module_partner_bill");
        JsonObject influencer = new JsonObject();
        influencer.addProperty("name", "asha architect");
        influencer.addProperty("partner_type", "influencer");
        influencer.addProperty("active", true);
        influencer.addProperty("user_id", 7);
        // The id the server gives the new influencer is what links the bills below to it through
        // partner_id.
        int id = app.server.put("res_influencers", influencer).get("id").getAsInt();
        app.loginToHome();
        // Every bill is dated now, formatted as yyyy-MM-dd HH:mm:ss in the default time zone.
        String now = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
        synced(new com.renroza.salesdiary.master.ApplicationActionDB(app.main),
                new Object[]{"id", 71, "partner_type", "influencer", "action_type", "partner bill", "sequence", 1});
        // Bills 601 and 602 belong to the influencer, while 603 points at id + 1, another partner,
        // so the card must leave it out. Only 601 carries a customer name and mobile, which the
        // popup check reads.
        synced(new PartnerBillDB(app.main),
                new Object[]{"id", 601, "name", "PB601", "bill_no", "B-17", "date", now, "partner_id", id, "user_id", 7,
                        "status", "approved", "amount", "1250", "cust_name", "ravi kumar", "cust_mobile", "9876500001", "url", ""},
                new Object[]{"id", 602, "name", "PB602", "bill_no", "B-18", "date", now, "partner_id", id, "user_id", 7,
                        "status", "draft", "amount", "300", "url", ""},
                new Object[]{"id", 603, "name", "PB603", "bill_no", "B-19", "date", now, "partner_id", id + 1, "user_id", 7,
                        "status", "draft", "amount", "90", "url", ""});

        InfluencerList list = (InfluencerList) app.openFromHomeGrid("Influencer");
        AppSteps.tapRow(app, AppSteps.list(list.getView()), 0);
        assertTrue(String.valueOf(app.current()), app.current() instanceof InfluencerDetails);
        RecyclerView bills = (RecyclerView) app.view(R.id.rvPartnerBill);
        ((View) bills.getParent().getParent()).performClick();   // the partner bill card opens its list
        app.idle();
        AppHarness.layOut(bills);
        // only this influencer's two bills
        assertEquals(2, bills.getAdapter().getItemCount());
        String cards = DeliveryVanPaymentsTest.describe(bills);
        // The amount 1250 is shown in short form: 1250 / 1000 = 1.25, hence Rs1.25 K. The stored
        // status approved must appear in upper case.
        assertTrue(cards, cards.contains("[PB601][Rs1.25 K]") && cards.contains("[APPROVED]"));

        View first = bills.getChildAt(0);
        assertEquals("PB601", ((android.widget.TextView) first.findViewById(R.id.orderRef)).getText().toString());
        first.findViewById(R.id.retailer_card_view).performClick();
        app.idle();
        View popup = shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        String details = DeliveryVanPaymentsTest.describe(popup);
        // The influencer and customer names are stored in lower case; the popup must show each
        // word capitalised.
        assertTrue(details, details.contains("[B-17]") && details.contains("[Asha Architect]") && details.contains("[Ravi Kumar]"));
        assertEquals(View.GONE, popup.findViewById(R.id.viewBill).getVisibility());   // no url: no View Bill button
    }
}
