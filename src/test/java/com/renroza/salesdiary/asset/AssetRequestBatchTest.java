/*
 * Exercises the batch asset request flow from the home screen. Draft partner assets seeded on the
 * fake server are listed in a request popup, the ones left checked are sent as one batch, and the
 * batch's detail screen then approves it. The checks read both sides, the server's request_masters
 * record and the local RequestMasterDB and PartnerAssetDB rows, so a step that updates only one
 * side fails. The second test reuses AssetActivitiesTest's helper to check the partner name on a
 * project draft.
 */
package com.renroza.salesdiary.asset;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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

/** The home asset card's batch requests; the draft assets left checked go for approval. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class AssetRequestBatchTest {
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
    public void checkedDraftAssetsAreSentForApproval() throws Exception {
        // Both the bulk-request and the batch-approval features are on, so the same user sends the
        // batch and approves it.
        app.server.setModules("module_retailer", "module_user_territory", "module_asset_management", "feature_bulk_asset_request", "feature_asset_approve_batch");
        JsonObject cooler = new JsonObject();
        cooler.addProperty("name", "Visi Cooler");
        cooler.addProperty("active", true);
        int assetId = app.server.put("sale_assets", cooler).get("id").getAsInt();
        // Two asset requests the salesman saved as drafts at retailers 11 and 12, synced to the server.
        int[] drafts = new int[2];
        for (int i = 0; i < 2; i++) {
            JsonObject draft = new JsonObject();
            draft.addProperty("name", "Cooler " + (i + 1));
            draft.addProperty("asset_id", assetId);
            draft.addProperty("partner_id", 11 + i);
            draft.addProperty("salesman_id", 7);
            draft.addProperty("status", "draft");
            draft.addProperty("active", true);
            // The create dates differ by one day, which makes the second draft the newer one and
            // puts it in row 0.
            draft.addProperty("create_date", "2026-12-1" + i + " 10:00:00");
            drafts[i] = app.server.put("partner_assets", draft).get("id").getAsInt();
        }
        app.loginToHome();

        app.click(R.id.batch_asset_lyt);
        app.click(R.id.request_card);
        PopupWindow popup = shadowOf(app.main.getApplication()).getLatestPopupWindow();
        RecyclerView assets = popup.getContentView().findViewById(R.id.batches_list);
        // Measured and laid out by hand so that getChildAt has views to return, because a
        // RecyclerView creates its child views only during layout.
        assets.measure(0, 0);
        assets.layout(0, 0, 1000, 2000);
        assertEquals(2, assets.getAdapter().getItemCount());
        // Newest first: row 0 is the second draft; unchecking it leaves the first.
        ((CheckBox) assets.getChildAt(0).findViewById(R.id.chkAsset)).setChecked(false);
        // Only the draft still checked, the first one, is expected in the batch.
        popup.getContentView().findViewById(R.id.okNumButton).performClick();
        // The server keeps the batch, Requested, and its asset pending; the app downloads both.
        app.waitUntil("the request sent", () -> ((TextView) app.view(R.id.sub_details)).getText().toString().startsWith("1 "));
        assertEquals(1, new RequestMasterDB(app.main).select().size());
        // The server's config_json holds the batch's asset ids as a JSON array, and only the first
        // draft's id may be in it.
        assertEquals("[" + drafts[0] + "]", app.server.records("request_masters").get(0).getAsJsonObject("config_json").get("asset_ids").toString());
        // The sent draft turns pending and the unchecked one stays a draft, which shows the
        // unchecked row was left out.
        assertEquals("pending", new PartnerAssetDB(app.main).select(drafts[0]).getString("status"));
        assertEquals("draft", new PartnerAssetDB(app.main).select(drafts[1]).getString("status"));

        // The batch's details approve its asset.
        AppSteps.tapRow(app, AppSteps.list(app.current().getView()), 0);
        assertEquals("Requested", ((TextView) app.view(R.id.tvStatus)).getText().toString());
        app.click(R.id.approveLyt);
        View approve = shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        // String.valueOf turns a null hint into the text null, so a missing hint fails the
        // assertion instead of throwing.
        assertEquals("Comment", String.valueOf(((android.widget.EditText) approve.findViewById(R.id.edtComment)).getHint()));
        approve.findViewById(R.id.okNumButton).performClick();
        // Polled rather than read once, so the check waits until the status text has changed.
        app.waitUntil("the approval", () -> "approved".equals(((TextView) app.view(R.id.tvStatus)).getText().toString()));
        assertEquals("approved", new PartnerAssetDB(app.main).select(drafts[0]).getString("status"));
    }

    /** A project's draft request names its project, also where a retailer has the project's id in its own table. */
    @Test
    public void projectDraftNamesItsProjectBesideARetailerOfTheSameId() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_asset_management", "feature_bulk_asset_request", "feature_asset_approve_batch");
        // The helper seeds a Project-type draft for partner 11, logs in, and stores project 11
        // locally.
        AssetActivitiesTest.assetOfPartner11BesideProject11(app, "Cooler 1", "Project", "draft");

        app.click(R.id.batch_asset_lyt);
        app.click(R.id.request_card);
        RecyclerView assets = shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.batches_list);
        assets.measure(0, 0);
        assets.layout(0, 0, 1000, 2000);
        // The row must show the project's name, Metro Tower, and not the name of the retailer with
        // id 11.
        assertEquals("Metro Tower", ((TextView) assets.getChildAt(0).findViewById(R.id.txvPartner)).getText().toString());
    }
}
