/*
 * Robolectric tests of the audits reached from a retailer visit. Most tests seed an audit master,
 * its territory link, master lines and products on the test server, log in and visit the first
 * beat retailer. They then tap the new audit on the visit's audit card and check the screen it
 * opens and the draft session or lines it stores. startAudit holds that path for the availability
 * audit and takes the line priority, while the tertiary test repeats the path inline with both
 * products on one template. Two more tests drive the shelf photo adapter and the add-image
 * fragment directly.
 */
package com.renroza.salesdiary.RetailerAudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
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

/** On the retailer visit: the retailer audit card offers the territory's availability audit, which opens its lines and their summary. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class RetailerVisitAuditTest {
    /**
     * Set anew in setUp for every test and stopped in tearDown.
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
    public void auditCardStartsAvailabilityAudit() throws Exception {
        startAudit(0);
        // a tap on a product's availability cell of the new session marks it available
        RecyclerView products = com.renroza.salesdiary.quotation.QuotationTest.rows(app.current().getView());
        // The click goes to the value cell of the first product row only.
        products.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.value).performClick();
        app.idle();
        // auditCompletedList is read through the class, so it is a static field; one tap on one
        // cell leaves one entry in it.
        assertEquals(1, RetailerStockAvailabilityList.auditCompletedList.size());
        app.click(R.id.submit); // View Summary of the draft session (no completion date yet)
        android.widget.PopupWindow summary = org.robolectric.Shadows.shadowOf(app.main.getApplication()).getLatestPopupWindow();
        assertTrue(summary != null && summary.isShowing());
        // The summary of this draft session shows its confirm_lyt section.
        assertEquals(View.VISIBLE, summary.getContentView().findViewById(R.id.confirm_lyt).getVisibility());
    }

    /** Taps cycle a cell available, not available, blank: a cell tapped back to blank is no longer counted done. */
    @Test
    public void blankedCellIsNotCountedDone() throws Exception {
        // Unlike the first test, both master lines here carry priority 5.
        startAudit(5);
        // Each pass reads the product list again from the current screen, clicks the first row's
        // value cell and idles, so three passes run the cell through its whole cycle.
        for (int tap = 0; tap < 3; tap++) {
            RecyclerView products = com.renroza.salesdiary.quotation.QuotationTest.rows(app.current().getView());
            products.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.value).performClick();
            app.idle();
        }
        // After the third tap the cell is blank again, so neither of the two lines counts, which
        // gives 0 of 2.
        assertEquals("0/2 Completed.", ((TextView) app.view(R.id.countTv)).getText().toString());
    }

    /** Opens the territory's availability audit from the visit's audit card and starts it; priority 0 leaves the lines without one. */
    private void startAudit(int priority) throws Exception {
        // The beat plan and beat schedule modules are listed along with the retail audit feature,
        // because the visit is reached through the first beat retailer.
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
        // Two master lines, for products 101 and 102; each product is its own template and points
        // at variant attribute 1.
        for (int product : new int[]{101, 102}) {
            JsonObject line = new JsonObject();
            line.addProperty("audit_id", 1);
            line.addProperty("product_id", product);
            // The priority field is only sent when it is positive, so a priority of 0 leaves it
            // out instead of sending zero.
            if (priority > 0) line.addProperty("priority", priority);
            app.server.put("audit_master_lines", line);
            JsonObject template = new JsonObject(); // the seed products get their templates
            template.addProperty("id", product);
            template.addProperty("product_tmpl_id", product);
            template.addProperty("variant_attr_id", 1);
            app.server.put("product_products", template);
        }
        app.loginToHome();
        // the variants' size (attribute values have no download of their own)
        in.renroza.base.orm.OEValues size = new in.renroza.base.orm.OEValues();
        size.put("id", 1);
        size.put("name", "500 ml");
        size.put("sequence", 1);
        // The value's id 1 is the variant_attr_id that both seeded products use; it is stored
        // locally after login as an already synced row.
        new com.renroza.salesdiary.products.ProductAttributeValuesDB(app.main).create(size, in.renroza.base.orm.OEDatabase.SYNC_STATUS.SYNCED);
        AppSteps.visitFirstBeatRetailer(app);

        // The audit card is the parent of the step-count view; clicking it and idling fills the
        // rvStockAudit list inside the card.
        View card = (View) app.view(R.id.stockAvailStepCount).getParent();
        card.performClick();
        app.idle();
        RecyclerView audits = ((ViewGroup) card).findViewById(R.id.rvStockAudit);
        RecyclerView.Adapter rows = audits.getAdapter();
        assertEquals(3, rows.getItemCount()); // header, the new audit, view all
        // Position 1 is the new audit, whose holder is created and bound through the adapter
        // directly so that its auditCard can be clicked.
        RecyclerView.ViewHolder audit = rows.createViewHolder(audits, rows.getItemViewType(1));
        rows.bindViewHolder(audit, 1);
        audit.itemView.findViewById(R.id.auditCard).performClick();
        app.idle();
        assertTrue(app.current() instanceof StartRetailerAvailabilityAudit);
        // The start screen names the retailer that the beat seed places first.
        assertEquals("Sri Ganesh Stores", ((TextView) app.view(R.id.distributor_name)).getText().toString());

        // Starting must open the availability line list, and the message reports the screen and
        // any dialog text if it does not.
        app.click(R.id.btn_start_audit);
        assertTrue("screen " + app.current() + " dialogs " + app.dialogText(), app.current() instanceof RetailerStockAvailabilityList);
        // Exactly one draft availability session must exist once the audit has started.
        assertEquals(1, new RetailAuditSessionDB(app.main).select("type = ? and status = ?", new String[]{"availability", "draft"}).size());
    }

    /** A tertiary audit gives each product of a template its own line, also when the products share a sequence. */
    @Test
    public void tertiaryAuditHasALineForEachVariant() throws Exception {
        app.server.setModules("module_retailer", "module_beatplan", "module_beatschedule", "module_products", "module_orders",
                "module_user_territory", "feature_retail_audit");
        JsonObject master = new JsonObject();
        master.addProperty("id", 1);
        master.addProperty("name", "Shelf stock");
        master.addProperty("type", "tertiary");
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
            JsonObject variant = new JsonObject(); // both variants of one template, neither with a sequence
            variant.addProperty("id", product);
            // Both product rows name template 101 and carry no sequence, so product 102 is a
            // second variant of the same template.
            variant.addProperty("product_tmpl_id", 101);
            app.server.put("product_products", variant);
        }
        app.loginToHome();
        AppSteps.visitFirstBeatRetailer(app);

        View card = (View) app.view(R.id.stockAvailStepCount).getParent();
        card.performClick();
        app.idle();
        RecyclerView audits = ((ViewGroup) card).findViewById(R.id.rvStockAudit);
        RecyclerView.Adapter rows = audits.getAdapter();
        RecyclerView.ViewHolder audit = rows.createViewHolder(audits, rows.getItemViewType(1));
        rows.bindViewHolder(audit, 1);
        audit.itemView.findViewById(R.id.auditCard).performClick();
        app.idle();
        assertTrue(app.current() instanceof StartRetailerAvailabilityAudit);
        app.click(R.id.startAudit); // the outlet's row
        assertTrue("screen " + app.current() + " dialogs " + app.dialogText(), app.current() instanceof RetailerTertiaryStockAuditList);
        // Two lines under template 101, one for each variant, show that sharing a template with no
        // sequence did not merge them.
        assertEquals(2, new RetailAuditLineDB(app.main).select("template_id = ?", new String[]{"101"}).size());
    }

    /** The audit's shelf photo strip: a card reused for a photo with a visibility shows that visibility and date. */
    @Test
    public void shelfPhotoCardShowsItsVisibility() throws Exception {
        // The app is launched without a login, because the adapter only needs this context.
        android.content.Context context = app.launch();
        java.util.List<in.renroza.base.orm.OEDataRow> photos = new java.util.ArrayList<>();
        // Two photos with the same creation time; the first has an empty visibility and the second
        // has high.
        for (String visibility : new String[]{"", "high"}) {
            in.renroza.base.orm.OEDataRow photo = new in.renroza.base.orm.OEDataRow();
            photo.put("create_date", "2026-12-01 10:00:00");
            photo.put("visibility", visibility);
            photos.add(photo);
        }
        RetailAuditImagesAdapter adapter = new RetailAuditImagesAdapter(context, photos, 11, 0, 0, 0, 1, "retailer", true, 1, new android.os.Bundle());
        RecyclerView strip = new RecyclerView(context);
        strip.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(context));
        // One holder is created for position 0 and then bound twice, first to the photo with an
        // empty visibility and then to the high one, as a recycled card would be.
        RecyclerView.ViewHolder card = adapter.createViewHolder(strip, adapter.getItemViewType(0));
        adapter.bindViewHolder(card, 0);
        adapter.bindViewHolder(card, 1); // the card scrolled off is reused
        TextView visibility = card.itemView.findViewById(R.id.tvBeforeVisibility);
        assertEquals(View.VISIBLE, visibility.getVisibility());
        // The second binding must show its visibility as High and keep the date visible, so
        // nothing from the first binding stays on the card.
        assertEquals("High", visibility.getText().toString());
        assertEquals(View.VISIBLE, card.itemView.findViewById(R.id.tvBeforeDate).getVisibility());
    }

    /** A stored shelf photo with both images opens with neither slot asking for an upload. */
    @Test
    public void storedShelfPhotoHidesUploadHints() throws Exception {
        app.server.setModules("module_retailer", "module_products", "feature_retail_audit");
        app.loginToHome();
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        // A 40 by 30 bitmap is compressed to JPEG at quality 90 and Base64-encoded without line
        // wraps, giving an image string for both slots of the photo.
        android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
        String image = android.util.Base64.encodeToString(jpeg.toByteArray(), android.util.Base64.NO_WRAP);
        in.renroza.base.orm.OEValues photo = new in.renroza.base.orm.OEValues();
        photo.put("datas", image);
        photo.put("after_datas", image);
        photo.put("visibility", "high");
        com.renroza.salesdiary.shelfanalysis.ShelfAnalysisDB shelf = new com.renroza.salesdiary.shelfanalysis.ShelfAnalysisDB(app.main);
        // The photo is created without a sync status argument; its generated mid is read back
        // below.
        shelf.create(photo);
        android.os.Bundle args = new android.os.Bundle();
        // The fragment is given the stored photo's mid, and its config turns on the after slot and
        // the visibility field.
        args.putString("shelf_mid", shelf.select().get(0).getString("mid"));
        args.putString("shelf_config", "{\"after\": true, \"visibility\": true}");
        RetailAuditAddImageFragment form = new RetailAuditAddImageFragment();
        form.setArguments(args);
        app.open(form);
        // Both slots already hold an image, so both upload hints must be gone.
        assertEquals(View.GONE, app.view(R.id.tvBeforeUploadImage).getVisibility());
        assertEquals(View.GONE, app.view(R.id.tvAfterUploadImage).getVisibility());
    }
}
