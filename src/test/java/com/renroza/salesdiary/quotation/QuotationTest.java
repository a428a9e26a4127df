/*
 * Exercises quotations raised from a project's page. placeQuotation seeds a project, three
 * territory products and the quotation label, logs in, and places a two-line quotation from the
 * project's first quotation card, ending back on the project. openQuotationDetails then opens the
 * placed quotation from the second card. One test checks the saved row, the details, the upload
 * and the print preview; the other adds to and returns from the reloaded cart. RecyclerViews are
 * measured and laid out by hand throughout, because view holders exist only for positions that
 * have been laid out.
 */
package com.renroza.salesdiary.quotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.AppSteps;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.projects.ProjectDetails;
import com.renroza.salesdiary.projects.ProjectsList;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackService;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** A project's quotation card opens the quotation selector; two products are quoted, shown and uploaded. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class QuotationTest {
    /**
     * The running app and its server, recreated before and stopped after each test.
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
     * Logs in with a project and its territory's products, opens the project from the project list,
     * raises a quotation from its quotation card: an empty cart is refused, then two products are
     * quoted and placed. Ends back on the project.
     */
    private void placeQuotation() throws Exception {
        // The module list this flow runs under: the project modules plus quotation, product and
        // distributor modules.
        app.server.setModules("module_retailer", "module_user_territory", "module_projects", "module_quotation", "module_territory_product", "module_products", "module_distributor");
        JsonObject project = new JsonObject();
        project.addProperty("name", "Green Towers");
        project.addProperty("partner_type", "project");
        project.addProperty("active", true);
        project.addProperty("user_id", 7);
        // The project sits in territory 1, the same territory as the three territory products
        // seeded below.
        project.addProperty("territory_id", 1);
        app.server.put("res_projects", project);
        // the attribute products are grouped by on a quotation, and each product's value of it
        app.server.application().getAsJsonObject("config_json").addProperty("quotation_label", "Model");
        // models[id - 101] maps ids 101, 102 and 103 to Mango 200, Lemon 300 and Chips 50 in turn.
        String[] models = {"Mango 200", "Lemon 300", "Chips 50"};
        for (int id = 101; id <= 103; id++) {
            JsonObject p = new JsonObject();
            p.addProperty("id", id);
            JsonObject attr = new JsonObject();
            attr.addProperty("Model", models[id - 101]);
            p.add("attribute_json", attr);
            app.server.put("product_products", p);
        }
        for (int id = 101; id <= 103; id++) {
            JsonObject tp = new JsonObject();
            tp.addProperty("territory_id", 1);
            tp.addProperty("product_id", id);
            tp.addProperty("distributor_id", 30);
            tp.addProperty("active", true);
            // Prices are 10.0 times (id - 100), giving 10, 20 and 30, each with 50 units in total.
            tp.addProperty("price", 10.0 * (id - 100));
            tp.addProperty("total_quantity", 50);
            app.server.put("territory_products", tp);
        }
        app.loginToHome();

        ProjectsList list = (ProjectsList) app.openFromHomeGrid("Projects");
        AppSteps.list(list.getView()).performItemClick(null, 0, 0);
        app.idle();
        assertTrue(app.current() instanceof ProjectDetails);
        RecyclerView cards = (RecyclerView) app.view(R.id.rvQuotation);
        // An exact 1080 by 1000 measure followed by a layout gives the RecyclerView its children;
        // without them findViewHolderForAdapterPosition(0) returns null.
        cards.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        cards.layout(0, 0, 1080, 1000);
        cards.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btl_card_view).performClick();
        app.idle();
        // The selector counts as ready only when it is current, no dialog says Fetching, and its
        // product list exists.
        app.waitUntil("selector", () -> app.current() instanceof QuotationProductSelector && !app.dialogText().contains("Fetching")
                && app.current().getView().findViewById(R.id.tablayout_recycler_listview) != null);
        RecyclerView rv = rows(app.current().getView());
        assertEquals(3, rv.getAdapter().getItemCount());

        app.click(R.id.product_selector_cart_layout);
        // Opening the cart before any amount is entered is refused with this toast.
        assertEquals("Cart is empty !!", ShadowToast.getTextOfLatestToast());

        // The rows are laid out again before their view holders are read.
        rv = rows(app.current().getView());
        for (int i = 0; i < 2; i++)
            ((EditText) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.amountValue)).setText(i == 0 ? "1500" : "2500.50");
        app.click(R.id.product_selector_cart_layout);
        app.idleFor(1600);
        View cart = shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        cart.findViewById(R.id.cart_confirmorder).performClick();
        // Saving is done once the dialog no longer shows Placing or Syncing.
        app.waitUntil("quotation saved", () -> !app.dialogText().contains("Placing") && !app.dialogText().contains("Syncing"));
        app.idleFor(1000);
    }

    /** The project's quotation cards now hold the quotation; its card opens the details. */
    private void openQuotationDetails() {
        RecyclerView cards = (RecyclerView) app.view(R.id.rvQuotation);
        // Position 1 is scrolled to and laid out so its view holder exists. Position 0 holds the
        // btl_card_view that raised the quotation, and position 1 holds the po_card_view of the
        // placed quotation.
        cards.scrollToPosition(1);
        cards.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        cards.layout(0, 0, 1080, 1000);
        assertEquals(2, cards.getAdapter().getItemCount());
        cards.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.po_card_view).performClick();
        app.idle();
        assertTrue(app.current() instanceof QuotationOrderDetails);
        // The details are complete when both quotation lines have been added as children of the
        // product list.
        app.waitUntil("the lines", () -> ((ViewGroup) app.view(R.id.orderitems_productslist)).getChildCount() == 2);
    }

    @Test
    public void quotationFromTheProjectIsPlaced() throws Exception {
        placeQuotation();
        assertTrue(app.current() instanceof ProjectDetails);
        // Reads the quotation table straight from the device database, outside the screens.
        List<OEDataRow> quotes = new QuotationDB(app.main).select();
        assertEquals(1, quotes.size());
        // amount_total is read as a float, so it is compared with a 0.001 tolerance.
        assertEquals(4000.5, quotes.get(0).getFloat("amount_total"), 0.001);
        assertEquals(2, quotes.get(0).getJSONArray("line_json").length());

        // the details show both lines
        openQuotationDetails();
        TextView first = ((ViewGroup) app.view(R.id.orderitems_productslist)).getChildAt(0).findViewById(R.id.product_name);
        // The first line in the details is Lemon 300, product 102.
        assertEquals("Lemon 300", first.getText().toString());

        // the background track sync uploads the day's track the quotation's activity points at;
        // the details' Sync then uploads the activity and the quotation
        SalesOfficerTrackService.performSync(app.main);
        AppSteps.menu(app, "Sync");
        app.waitUntil("uploaded", () -> !app.dialogText().contains("Syncing"));
        // Exactly one quotation reached the server, with the same total as the local row.
        List<JsonObject> uploaded = app.server.records("partner_quotations");
        assertEquals(1, uploaded.size());
        assertEquals(4000.5, uploaded.get(0).get("amount_total").getAsDouble(), 0.001);

        // The details' print, Android: the quotation's print preview
        app.click(R.id.share);
        shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.print_android).performClick();
        app.idle();
        assertTrue(String.valueOf(app.current()), app.current() instanceof com.renroza.salesdiary.print.QuotationPrintWebView);
        // The preview is ready once the WebView has had HTML loaded with a base URL; that call's
        // data holds the printed page.
        app.waitUntil("the preview", () -> shadowOf((android.webkit.WebView) app.view(R.id.webview)).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf((android.webkit.WebView) app.view(R.id.webview)).getLastLoadDataWithBaseURL().data;
        // The subtotal cell of the printed HTML must carry 4000.5; the HTML itself is the failure
        // message.
        assertTrue(html, html.contains("Subtotal</P></TD><TD class=\"trsubtotal\"><P class=\"p24 ft4\">4000.5"));
    }

    /**
     * The saved quotation reloaded in its details, with the MRP discount feature: a product added
     * to it counts in the total, and a product returned counts in the return total.
     */
    @Test
    public void reloadedQuotationCountsAnAddedAndAReturnedProduct() throws Exception {
        placeQuotation();
        openQuotationDetails();
        in.renroza.base.orm.OEValues feature = new in.renroza.base.orm.OEValues();
        feature.put("name", "feature_mrp_discount");
        feature.put("is_feature", true);
        // A module row named feature_mrp_discount with is_feature true is written to the local
        // database and the store is reloaded, turning the feature on only after the quotation was
        // placed.
        new com.renroza.salesdiary.device.ModulesDB(app.main).create(feature);
        com.renroza.salesdiary.main.ModulesFeaturesStore.reload(app.main);
        // The shared cart instance, which the size assert below expects to already hold the two
        // reloaded lines.
        QuotationCartObject cart = QuotationCartObject.getInstance();
        OEDataRow product = new com.renroza.salesdiary.products.ProductsDB(app.main).select(103);
        int uom = product.getM2ORecord("uom_id").getID();
        // Product 103 goes in twice: once as normal with 30 and once as return with 12.
        cart.AddProduct(product, 30f, uom, 1, false, 0, 30, "normal", 0f, 0, 0, "Units", 0f);
        cart.AddProduct(product, 12f, uom, 1, false, 0, 30, "return", 0f, 0, 0, "Units", 0f);
        cart.RecomputePricing(false);
        // The two reloaded lines plus the two added ones make four.
        assertEquals(4, cart.cartItemList.size());
        // The normal line adds its 30 to the untaxed total, 4000.5 + 30 = 4030.5, while the
        // return's 12 counts only in the return total, as -12.
        assertEquals(4030.5, cart.UntaxedAmount, 0.001);
        assertEquals(-12, cart.returnTotalAmount, 0.001);
    }

    /**
     * Lays out the selector's list 5000 pixels tall, so every row (three here) gets a view holder
     * before it is read; returns the same RecyclerView it found.
     */
    public static RecyclerView rows(View root) {
        RecyclerView rv = root.findViewById(R.id.tablayout_recycler_listview);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 5000);
        return rv;
    }
}
