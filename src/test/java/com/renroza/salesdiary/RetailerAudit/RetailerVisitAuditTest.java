package com.renroza.salesdiary.RetailerAudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleList;
import com.renroza.salesdiary.beatschedule.BeatSchedulerPopUp;
import com.renroza.salesdiary.beatschedule.NewBeatScheduleRetailersList;
import com.renroza.salesdiary.retailer.ConfigurableRetailerActionsFragment;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.utils.OEDate;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A01 on the retailer visit: the retailer audit card offers the territory's availability audit, which opens its lines. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class RetailerVisitAuditTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private List<OEDataRow> todaysSchedules() throws Exception {
        return new BeatScheduleDB(app.main).select("strftime('%Y-%m-%d',schedule_date) = ?", new String[]{OEDate.getLocalDay()});
    }

    /** Schedules today's beat, opens it and taps its first retailer (as the beat schedule does). */
    private void visitFirstBeatRetailer() throws Exception {
        BeatSchedulerPopUp.ShowScheduler(app.main, OEDate.getLocalDay());
        app.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        app.waitUntil("the schedule upload", () -> todaysSchedules().size() == 1 && todaysSchedules().get(0).getInt("id") > 0);
        // The visit history the server's get_beat_history gives each beat retailer (none yet).
        BeatPlanRetailerDB planRetailers = new BeatPlanRetailerDB(app.main);
        for (OEDataRow row : planRetailers.select()) {
            OEValues indicator = new OEValues();
            indicator.put("weekly_indicator", "");
            planRetailers.update(indicator, row.getInt("id"), null);
        }
        app.open(new BeatScheduleList()).OnChildItemClickedEvent(todaysSchedules().get(0));
        app.waitUntil("the beat retailers", () -> app.current() instanceof NewBeatScheduleRetailersList && retailers(app.current().getView()) != null);
        app.idleFor(500);
        RecyclerView rv = retailers(app.current().getView());
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.retailer_card_view).performClick();
        app.waitUntil("the retailer visit", () -> app.current() instanceof ConfigurableRetailerActionsFragment);
    }

    /** The beat's retailer list (the first list holding the beat's 3 retailers). */
    private static RecyclerView retailers(View v) {
        if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null && ((RecyclerView) v).getAdapter().getItemCount() == 3) return (RecyclerView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView r = retailers(((ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        return null;
    }

    @Test
    public void auditCardStartsAvailabilityAudit() throws Exception {
        app.server.setModules("module_retailer", "module_beatplan", "module_beatschedule", "module_products", "module_orders",
                "module_user_territory", "feature_retail_audit");
        JsonObject master = new JsonObject();
        master.addProperty("id", 1);
        master.addProperty("name", "Shelf availability");
        master.addProperty("type", "availability");
        master.addProperty("active", true);
        master.addProperty("visit_config", "{}");
        master.addProperty("custom_config", "{}");
        master.addProperty("config_json", "{}");
        app.server.put("audit_masters", master);
        JsonObject rel = new JsonObject();
        rel.addProperty("audit_id", 1);
        rel.addProperty("territory_id", 1);
        app.server.put("audit_territories", rel);
        for (int product : new int[]{101, 102}) {
            JsonObject line = new JsonObject();
            line.addProperty("audit_id", 1);
            line.addProperty("product_id", product);
            app.server.put("audit_master_lines", line);
            JsonObject template = new JsonObject(); // the seed products get their templates
            template.addProperty("id", product);
            template.addProperty("product_tmpl_id", product);
            app.server.put("product_products", template);
        }
        app.loginToHome();
        visitFirstBeatRetailer();

        View card = (View) app.view(R.id.stockAvailStepCount).getParent();
        card.performClick();
        app.idle();
        RecyclerView audits = ((ViewGroup) card).findViewById(R.id.rvStockAudit);
        RecyclerView.Adapter rows = audits.getAdapter();
        assertEquals(3, rows.getItemCount()); // header, the new audit, view all
        RecyclerView.ViewHolder audit = rows.createViewHolder(audits, rows.getItemViewType(1));
        rows.bindViewHolder(audit, 1);
        audit.itemView.findViewById(R.id.auditCard).performClick();
        app.idle();
        assertTrue(app.current() instanceof StartRetailerAvailabilityAudit);
        assertEquals("Sri Ganesh Stores", ((TextView) app.view(R.id.distributor_name)).getText().toString());

        app.click(R.id.btn_start_audit);
        assertTrue("screen " + app.current() + " dialogs " + app.dialogText(), app.current() instanceof RetailerStockAvailabilityList);
        assertEquals(1, new RetailAuditSessionDB(app.main).select("type = ? and status = ?", new String[]{"availability", "draft"}).size());
    }
}
