/*
 * Robolectric tests for the retailer stock screens, each run against a harness that setUp starts
 * and logs in to home and tearDown stops. The stock and row helpers seed stock rows and read back
 * a list row as "name quantity". enterQuantity drives the quantity dialog: it clicks the first
 * row, types into the only EditText that find locates in the dialog, and presses the positive
 * button. The tests cover the latest-stock list and recommendation list, a failed bulk upload
 * through RetailerProductStockService, the scheme count on a recommended product, and the batch
 * date picker under a German default locale.
 */
package com.renroza.salesdiary.RetailerStock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;

import in.renroza.base.orm.OEValues;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.DatePickerDialog;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.gson.JsonParser;
import com.renroza.salesdiary.SaleScheme.RetailerSaleSchemeDB;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.SaleScheme.SchemeProductMappingDB;

import in.renroza.base.orm.OEDataRow;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

/** The retailer's stock list shows each product's latest stock, a new quantity is recorded; the recommendations. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class RetailerProductStockListTest {
    /**
     * A fresh harness per test, so no database or server state carries from one test to the next.
     */
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
        app.loginToHome();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Every row goes to retailer 11 with UOM 1; callers pass distinct ids and a "yyyy-MM-dd
     * HH:mm:ss" date, and the list is expected to show, per product, the quantity with the newest
     * date.
     */
    private void stock(int id, int product, double qty, String date) throws Exception {
        OEValues v = new OEValues();
        v.put("id", id);
        v.put("retailer_id", 11);
        v.put("product_id", product);
        v.put("uom_id", 1);
        v.put("quantity", qty);
        v.put("stock_date", date);
        new RetailerProductStockDB(app.main).create(v);
    }

    /**
     * Lays the list out first, because findViewHolderForAdapterPosition only finds holders for
     * laid-out positions. Callers match with startsWith, so any text after the quantity does not
     * matter.
     */
    private String row(RecyclerView rv, int position) {
        AppHarness.layOut(rv);
        View item = rv.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) item.findViewById(R.id.productName)).getText() + " " + ((TextView) item.findViewById(R.id.stockQty)).getText();
    }

    /**
     * Always clicks position 0, so it edits whichever product is listed first. The idle after the
     * click lets the dialog show; the idle after the positive button lets the save and list
     * refresh run before callers assert.
     */
    private void enterQuantity(RecyclerView rv, String qty) {
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        app.idle();
        // Relies on the row click having opened an AlertDialog as the most recent dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView())).setText(qty);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
    }

    /**
     * Depth-first search in child order that returns the first EditText under v, or null if there
     * is none. It lets the dialog be filled without knowing its layout ids.
     */
    private static View find(View v) {
        if (v instanceof EditText) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        return null;
    }

    /**
     * Product 101 has two entries, 5 on the 10th and 8 on the 14th; product 102 has one entry of
     * 3. The list should show one row per product, with 101 at 8.
     */
    @Test
    public void showsLatestStockPerProductAndRecordsANewQuantity() throws Exception {
        // The activity type a stock entry is recorded under, as the master data brings it.
        OEValues type = new OEValues();
        // The test expects the screen to record stock under this activity type, so it is created
        // before the screen opens.
        type.put("id", 1);
        type.put("name", "Retailer Stock");
        type.put("action_type", "Retailer Stock");
        new BeatActivityTypeDB(app.main).create(type);
        stock(1, 101, 5, "2026-12-10 10:00:00");
        stock(2, 101, 8, "2026-12-14 10:00:00");
        stock(3, 102, 3, "2026-12-12 10:00:00");

        // As OrdersAdapter.UpdateRetailerStock opens it.
        Bundle bundle = new Bundle();
        // These are the keys the fragment reads; retailer_id 11 matches the seeded stock rows.
        bundle.putInt("beat_plan_id", 1);
        bundle.putInt("retailer_id", 11);
        bundle.putInt("beat_schedule_id", 0);
        bundle.putInt("territory_id", 1);
        bundle.putBoolean("unscheduled_visit", false);
        app.main.startChildFragment(new RetailerProductStockList(), bundle, true);
        app.idle();

        RecyclerView rv = (RecyclerView) app.view(R.id.rvStock);
        // Three stock rows but two products, so two list rows.
        assertEquals(2, rv.getAdapter().getItemCount());
        assertTrue(row(rv, 0), row(rv, 0).startsWith("Mango Drink 200ml 8"));
        assertTrue(row(rv, 1), row(rv, 1).startsWith("Lemon Soda 300ml 3"));

        // An empty quantity must raise the toast and store nothing, so the count stays at the
        // three seeded rows.
        enterQuantity(rv, "");
        assertEquals("Enter the quantity", ShadowToast.getTextOfLatestToast());
        assertEquals(3, new RetailerProductStockDB(app.main).select().size());

        // A new quantity adds a fourth row rather than changing the old one, and the list then
        // shows 12 for product 101 as its newest entry.
        enterQuantity(rv, "12");
        assertEquals(4, new RetailerProductStockDB(app.main).select().size());
        // Looked up again so the assertion reads the list currently on screen.
        rv = (RecyclerView) app.view(R.id.rvStock);
        assertTrue(row(rv, 0), row(rv, 0).startsWith("Mango Drink 200ml 12"));

        // The outlet's recommended products, as OrdersAdapter opens them for an order.
        OEValues reco = new OEValues();
        // One recommendation for product 101 of retailer 11; the four add_sugg entries in config
        // are what the suggestions grid is expected to list.
        reco.put("retailer_id", 11);
        reco.put("product_id", 101);
        reco.put("name", "Must Sell");
        reco.put("mbq", 6);
        reco.put("config", "{\"add_sugg\":{\"Last Month\":\"4\",\"Average\":\"5\",\"Peak\":\"9\",\"Lowest\":\"1\"}}");
        new RetailerProductRecommendationDB(app.main).create(reco);
        // With allowOrder set, the Go to Orders button is expected to be visible.
        bundle.putBoolean("allowActivity", true);
        bundle.putBoolean("allowOrder", true);
        app.main.startChildFragment(new RetailerProductRecommendationList(), bundle, false);
        app.idle();
        assertEquals(View.VISIBLE, app.view(R.id.goToOrders).getVisibility());
        assertEquals("Must Sell", ((TextView) app.view(R.id.heading)).getText().toString());
        // the product's other suggestions: every cell of the grid is laid out
        android.widget.GridView others = (android.widget.GridView) app.view(R.id.prodOtherRecoGridView);
        assertEquals(4, others.getAdapter().getCount());
        // The child count checks that all four cells were laid out, not only that the adapter
        // reports four.
        assertEquals(4, others.getChildCount());
    }

    @Test
    public void failedUploadIsNotReportedAsComplete() throws Exception {
        // One pending stock row gives the sync something to upload.
        stock(1, 101, 5, "2026-12-14 10:00:00");
        // The bulk sync endpoint replies with an error object, and performSyncData must return the
        // error text instead of reporting success.
        app.server.setReply("retailer_product_stocks/bulksync", JsonParser.parseString("{error:{message:'down',data:{message:'down'}}}"));
        assertEquals("Error Occuered !!", RetailerProductStockService.performSyncData(app.main));
    }

    @Test
    public void recommendedProductShowsItsCategorySchemes() throws Exception {
        // An active scheme whose dates span from the start of 2026 to 2099. It is linked to
        // retailer 11 and mapped by category 1, and the test expects that mapping to reach
        // recommended product 101.
        OEValues scheme = new OEValues();
        scheme.put("id", 5);
        scheme.put("name", "Beverage Bonanza");
        scheme.put("scheme_type", "qps");
        scheme.put("s_type", "S");
        scheme.put("active", true);
        scheme.put("start_date", "2026-01-01 00:00:00");
        scheme.put("end_date", "2099-12-31 00:00:00");
        new SaleSchemeDB(app.main).create(scheme);
        OEValues link = new OEValues();
        link.put("scheme_id", 5);
        link.put("retailer_id", 11);
        link.put("active", true);
        new RetailerSaleSchemeDB(app.main).create(link);
        OEValues mapping = new OEValues();
        mapping.put("scheme_id", 5);
        mapping.put("criteria_type", "category");
        mapping.put("category_id", 1);
        new SchemeProductMappingDB(app.main).create(mapping);
        OEValues reco = new OEValues();
        reco.put("retailer_id", 11);
        reco.put("product_id", 101);
        reco.put("name", "Must Sell");
        new RetailerProductRecommendationDB(app.main).create(reco);

        Bundle bundle = new Bundle();
        bundle.putInt("retailer_id", 11);
        bundle.putInt("territory_id", 1);
        bundle.putBoolean("allowActivity", true);
        bundle.putBoolean("allowOrder", true);
        app.main.startChildFragment(new RetailerProductRecommendationList(), bundle, false);
        app.idle();
        assertEquals("1 scheme(s) available.", ((TextView) app.view(R.id.schemeName)).getText().toString());
        // Clicking the scheme row opens a popup whose itemsView holds one entry per available
        // scheme.
        app.click(R.id.schemeLayout);
        LinearLayout items = shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.itemsView);
        assertEquals(1, items.getChildCount());
    }

    @Test
    public void batchDatePickedInAnotherLanguageIsStored() throws Exception {
        // The default locale is saved and restored in finally, so later tests do not run in
        // German.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            List<OEDataRow> batches = new ArrayList<>();
            OEDataRow batch = new OEDataRow();
            batch.put("batch_date", "N/A"); // a new batch row, as the stock audit adds it
            batches.add(batch);
            // The adapter is built directly on a standalone RecyclerView and laid out, so that
            // position 0 has a view holder to click.
            RecyclerView rv = new RecyclerView(app.main);
            rv.setLayoutManager(new LinearLayoutManager(app.main));
            rv.setAdapter(new RetailerStockPopupAdapter(batches, app.main, 11, null, "s"));
            AppHarness.layOut(rv);
            app.idleFor(1600);
            rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.batch_date).performClick();
            app.idle();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // DatePicker months are zero-based, so 4 is May.
            picker.updateDate(2026, 4, 12); // "Mai"
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            app.idle();
            // The stored value is yyyy-MM-dd with month 4 + 1 = 05, whatever the locale's month
            // names.
            assertEquals("2026-05-12", batches.get(0).getString("batch_date"));
        } finally {
            Locale.setDefault(before);
        }
    }
}
