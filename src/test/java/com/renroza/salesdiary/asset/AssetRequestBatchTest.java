package com.renroza.salesdiary.asset;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;

import in.renroza.base.orm.OEValues;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** T02: the home asset card's batch requests; the draft assets left checked go for approval. */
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
        app.server.setModules("module_retailer", "module_user_territory", "module_asset_management", "feature_bulk_asset_request");
        app.server.setReply("request_masters/CreateRequestMaster", JsonParser.parseString("{\"results\":{\"status\":200}}"));
        app.loginToHome();
        // Two asset requests the salesman saved as drafts at retailers 11 and 12.
        int[] drafts = new int[2];
        for (int i = 0; i < 2; i++) {
            OEValues draft = new OEValues();
            draft.put("name", "Cooler " + (i + 1));
            draft.put("partner_id", 11 + i);
            draft.put("salesman_id", 7);
            draft.put("status", "draft");
            draft.put("active", true);
            draft.put("create_date", "2026-12-1" + i + " 10:00:00");
            drafts[i] = (int) new PartnerAssetDB(app.main).create(draft);
        }
        app.main.startHomeFragment();
        app.idle();

        app.click(R.id.batch_asset_lyt);
        app.click(R.id.request_card);
        PopupWindow popup = shadowOf(app.main.getApplication()).getLatestPopupWindow();
        RecyclerView assets = popup.getContentView().findViewById(R.id.batches_list);
        assets.measure(0, 0);
        assets.layout(0, 0, 1000, 2000);
        assertEquals(2, assets.getAdapter().getItemCount());
        // Newest first: row 0 is the second draft; unchecking it leaves the first.
        ((CheckBox) assets.getChildAt(0).findViewById(R.id.chkAsset)).setChecked(false);
        popup.getContentView().findViewById(R.id.okNumButton).performClick();
        app.waitUntil("the request upload", () -> app.server.lastBody("request_masters/CreateRequestMaster") != null);

        JsonObject sent = app.server.lastBody("request_masters/CreateRequestMaster").getAsJsonObject();
        assertEquals("[" + drafts[0] + "]", sent.toString().replaceAll(".*\"asset_ids\":(\\[[^]]*]).*", "$1"));
    }
}
