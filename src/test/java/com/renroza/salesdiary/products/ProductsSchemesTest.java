/*
 * Robolectric tests that drive the app's product screens (lists, details, catalogue, schemes,
 * pricelists, the add-product wizard and stock totals) through an AppHarness backed by a fake
 * server. Each test gets a fresh harness from setUp and has it stopped in tearDown. A test first
 * seeds records, either on the fake server (before login, so the login download brings them in) or
 * straight into the phone's tables through the DB classes (after login). It then opens a screen
 * and checks adapters, rendered rows, view state or the records the server received. Rendered
 * views are turned into text by DeliveryVanPaymentsTest.describe, and the assertions search that
 * text for bracketed labels.
 */
package com.renroza.salesdiary.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AbsListView;

import com.google.gson.JsonObject;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.AppSteps;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The products module and home cell, pricelists and the schemes module. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class ProductsSchemesTest {
    /**
     * Replaced before every test and stopped after it, so no test sees another test's server
     * records, tables or open screens.
     */
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test starts with a new app and a new fake server.
        app = AppHarness.start();
    }

    @After
    public void tearDown() {
        // JUnit runs this even when the test fails, so a failing test still stops its harness.
        app.stop();
    }

    @Test
    public void productsListOpensAProductsDetails() throws Exception {
        // The module list is set before loginToHome, as in every test here that sets one, since
        // the app reads it at login.
        app.server.setModules("module_retailer", "module_user_territory", "module_products", "feature_product_inactivate", "feature_product_create", "module_territory_product");
        // Maps products 101, 102 and 103 to territory 1 with distributor 30; the later counts of
        // three rows depend on these three mappings.
        for (int product : new int[]{101, 102, 103}) {
            app.server.put("territory_products", com.google.gson.JsonParser.parseString("{territory_id:1,product_id:" + product + ",distributor_id:30,active:true}").getAsJsonObject());
        }
        app.loginToHome();
        AppSteps.openModule(app, "module_products");
        AbsListView list = AppSteps.list(app.current().getView());
        // One list row for each of the three mapped products.
        assertEquals(3, list.getAdapter().getCount());
        // The name is read from the row's data, not hard-coded, so the rendered-row and details
        // checks follow whatever product sits at index 1.
        String name = ((in.renroza.base.orm.OEDataRow) list.getAdapter().getItem(1)).getString("name");
        String row = com.renroza.salesdiary.deliveryplan.DeliveryVanPaymentsTest.describe(list.getAdapter().getView(1, null, list));
        assertTrue(row, row.contains(name));
        // The id is kept before the tap so the server records can be matched after the
        // deactivation sync.
        int id = ((in.renroza.base.orm.OEDataRow) list.getAdapter().getItem(1)).getInt("id");
        AppSteps.tapRow(app, list, 1);
        assertTrue(String.valueOf(app.current()), app.current() instanceof ProductsDetails);
        String details = com.renroza.salesdiary.deliveryplan.DeliveryVanPaymentsTest.describe(app.current().getView());
        // The details page must show the product's name and its category label, Beverages.
        assertTrue(details, details.contains("[" + name + "]") && details.contains("[Category][Beverages]"));
        // its Territories tab lists the territories the product is sold in
        ((android.widget.TabHost) app.view(com.renroza.salesdiary.R.id.product_details_tabhost)).setCurrentTabByTag("Territories");
        // The view is described again after the tab switch, because the earlier text was taken
        // with the default tab showing.
        details = com.renroza.salesdiary.deliveryplan.DeliveryVanPaymentsTest.describe(app.current().getView());
        assertTrue(details, details.contains("[Bengaluru North]"));

        // Deactivated on the phone, the product goes inactive on the server with the products sync.
        AppSteps.menu(app, "Deactivate");
        // Runs the products sync so the phone's deactivation reaches the server before the server
        // records are read.
        app.runSync("com.renroza.salesdiary.products");
        for (JsonObject p : app.server.records("product_products"))
            if (p.get("id").getAsInt() == id) assertEquals(false, p.get("active").getAsBoolean());
        // The list's long press on it activates it again and downloads the products: still one row per product.
        ((ProductsList) AppSteps.openModule(app, "module_products")).onListViewItemLongClicked(new ProductsDB(app.main).select(id));
        // Confirms the long press's dialog; the download starts only after Yes.
        app.clickInDialog("Yes");
        // The download is taken as finished once the dialog no longer shows "Syncing Products".
        app.waitUntil("the products download", () -> !app.dialogText().contains("Syncing Products"));
        // Still three rows after the re-download, so reactivating did not add a second copy of the
        // product.
        assertEquals(3, new ProductsDB(app.main).select().size());
    }

    @Test
    public void catalogueListsTheProductsAttachments() throws Exception {
        // No module list is set here; the catalogue is opened directly, not from a menu.
        app.loginToHome();
        com.renroza.salesdiary.ProductCatelog.ProductCatelogDB catalogue = new com.renroza.salesdiary.ProductCatelog.ProductCatelogDB(app.main);
        // Two attachments belong to product 101 and one to 102, so a list filtered to 101 should
        // hold exactly two rows.
        Object[][] rows = {{"Mango brochure", "pdf", 101}, {"Mango shelf photo", "img", 101}, {"Soda brochure", "pdf", 102}};
        for (Object[] r : rows) {
            in.renroza.base.orm.OEValues v = new in.renroza.base.orm.OEValues();
            v.put("name", r[0]);
            v.put("type", r[1]);
            v.put("product_id", r[2]);
            v.put("datas", "false");
            v.put("active", true);
            catalogue.create(v, in.renroza.base.orm.OEDatabase.SYNC_STATUS.SYNCED);
        }
        android.os.Bundle args = new android.os.Bundle();
        args.putInt("product_id", 101);
        // The product_id argument is what narrows the catalogue to product 101.
        app.main.startDetailFragment(new com.renroza.salesdiary.ProductCatelog.ProductCateLogList(), args);
        app.idle();
        AbsListView list = AppSteps.list(app.current().getView());
        // only the product's attachments, each row built from the list item layout
        assertEquals(2, list.getAdapter().getCount());
        // Both rows' text is joined so one assertion can check that each attachment name shows.
        String shown = "";
        for (int i = 0; i < 2; i++)
            shown += com.renroza.salesdiary.deliveryplan.DeliveryVanPaymentsTest.describe(list.getAdapter().getView(i, null, list));
        assertTrue(shown, shown.contains("[Mango brochure]") && shown.contains("[Mango shelf photo]"));
    }

    /** A catalogue video whose content cannot be written still lists, with the placeholder image. */
    @Test
    public void catalogueVideoWithoutContentStillLists() throws Exception {
        // One video row whose datas is "false" is the only attachment for product 101 here.
        app.loginToHome();
        in.renroza.base.orm.OEValues v = new in.renroza.base.orm.OEValues();
        v.put("name", "Mango advert");
        v.put("type", "video");
        v.put("product_id", 101);
        v.put("datas", "false");
        v.put("active", true);
        new com.renroza.salesdiary.ProductCatelog.ProductCatelogDB(app.main).create(v, in.renroza.base.orm.OEDatabase.SYNC_STATUS.SYNCED);
        android.os.Bundle args = new android.os.Bundle();
        args.putInt("product_id", 101);
        app.main.startDetailFragment(new com.renroza.salesdiary.ProductCatelog.ProductCateLogList(), args);
        app.idle();
        AbsListView list = AppSteps.list(app.current().getView());
        // Building the row must succeed without content, and the row must still carry the
        // attachment's name.
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertTrue(com.renroza.salesdiary.deliveryplan.DeliveryVanPaymentsTest.describe(row).contains("[Mango advert]"));
    }

    @Test
    public void schemesSyncFromTheSchemesModule() throws Exception {
        // Only the schemes module is enabled beside the retailer and territory modules it runs
        // with.
        app.server.setModules("module_retailer", "module_user_territory", "module_sale_scheme");
        for (String[] s : new String[][]{{"Diwali Offer", "DW1"}, {"Summer Bonanza", "SB2"}}) {
            JsonObject scheme = new JsonObject();
            scheme.addProperty("name", s[0]);
            scheme.addProperty("code", s[1]);
            scheme.addProperty("reward_type", "discount");
            scheme.addProperty("margin", 5);
            scheme.addProperty("active", true);
            scheme.addProperty("state", "approved");
            // Ending 30 days from today keeps each scheme current when the sync runs.
            scheme.addProperty("end_date", java.time.LocalDate.now().plusDays(30).toString());
            // The server's put returns the stored record, so its assigned id can be used to build
            // the territory mapping.
            int id = app.server.put("sale_schemes", scheme).get("id").getAsInt();
            JsonObject mapping = new JsonObject();
            mapping.addProperty("scheme_id", id);
            // Both schemes are mapped to territory 1, the territory the schemes reach the phone
            // through.
            mapping.addProperty("territory_id", 1);
            mapping.addProperty("active", true);
            app.server.put("scheme_mappings", mapping);
        }
        app.loginToHome();
        AppSteps.openModule(app, "module_sale_scheme");
        // the schemes come through the user's territory mappings
        AppSteps.menu(app, "Sync");
        // The sync is taken as finished once the dialog text no longer contains "Syncing".
        app.waitUntil("scheme sync", () -> !app.dialogText().contains("Syncing"));
        android.widget.ExpandableListView list = (android.widget.ExpandableListView) AppSteps.list(app.current().getView());
        // The group is expanded and the looper idled before the children are counted.
        list.expandGroup(0);
        app.idle();
        // Both schemes land under the first group.
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
        // a discount scheme (no promo product) still shows its row
        String row = com.renroza.salesdiary.deliveryplan.DeliveryVanPaymentsTest.describe(list.getExpandableListAdapter().getChildView(0, 0, false, null, list));
        // Either name is accepted because the order of the two children is not asserted.
        assertTrue(row, row.contains("Diwali Offer") || row.contains("Summer Bonanza"));
    }

    @Test
    public void comboSchemeWithoutItsCriteriaStillShowsItsReward() throws Exception {
        app.loginToHome();
        // an and_combo scheme whose criteria rows are not on the phone
        in.renroza.base.orm.OEDataRow scheme = new in.renroza.base.orm.OEDataRow();
        scheme.put("id", 999);
        scheme.put("name", "Combo Deal");
        scheme.put("criteria_mode", "and_combo");
        scheme.put("margin", 5);
        // With margin 5 and no criteria found, the text is only the reward part: " & GET 5%
        // Discount", leading " & " included.
        assertEquals(" & GET 5% Discount", com.renroza.salesdiary.SaleScheme.SaleSchemeDB.GenerateAdvanceSchemeDetails(app.main, scheme, "product", 101, "popup"));
    }

    @Test
    public void productsCellShowsTheCatalogueByCategory() throws Exception {
        // The products' template (family) on the server.
        JsonObject template = new JsonObject();
        // categ_id 1 and an empty image path are stored with the template; the server assigns its
        // id.
        template.addProperty("name", "Fruit Drinks");
        template.addProperty("categ_id", 1);
        template.addProperty("default_code", "FD");
        template.addProperty("description", "Fruit drinks");
        template.addProperty("image_small_path", "");
        int templateId = app.server.put("product_templates", template).get("id").getAsInt();
        // All three products point at the one template, so any product tapped later shows "Fruit
        // Drinks".
        for (int product : new int[]{101, 102, 103}) {
            JsonObject p = new JsonObject();
            p.addProperty("id", product);
            p.addProperty("product_tmpl_id", templateId);
            app.server.put("product_products", p);
        }
        app.loginToHome();
        app.openFromHomeGrid("Products");
        assertTrue(String.valueOf(app.current()), app.current() instanceof ProductListNew);
        // ALL counts three, which equals Beverages (2) plus Snacks (1).
        assertEquals("[ALL (3), Beverages (2), Snacks (1)]", com.renroza.salesdiary.distributor.DistributorsTerritoryTest.tabs(app));
        // Right after login a product's page shows its template (family).
        AppSteps.tapRow(app, AppSteps.list(app.current().getView()), 0);
        assertTrue(String.valueOf(app.current()), app.current() instanceof ProductDetailsNew);
        // Passing right after login means the login download already brought the template into the
        // phone's tables.
        assertEquals("Fruit Drinks", ((android.widget.TextView) app.view(com.renroza.salesdiary.R.id.templateName)).getText().toString());
    }

    /** A template's own scheme counts once on the families list, however many variants the template has. */
    @Test
    public void templateSchemeCountsOnceForItsVariants() throws Exception {
        app.loginToHome();
        // product 102 becomes a second variant of template 101
        in.renroza.base.orm.OEValues variant = new in.renroza.base.orm.OEValues();
        // Product 102 now shares template 101, giving that template two variants.
        variant.put("product_tmpl_id", 101);
        new ProductsDB(app.main).update(variant, 102, in.renroza.base.orm.OEDatabase.SYNC_STATUS.SYNCED);
        // One pattern formats both dates; 86400000 ms is one day, so the scheme runs from
        // yesterday to 30 days ahead.
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        in.renroza.base.orm.OEValues scheme = new in.renroza.base.orm.OEValues();
        scheme.put("id", 901);
        scheme.put("name", "Mango Family Offer");
        scheme.put("start_date", day.format(new java.util.Date(System.currentTimeMillis() - 86400000L)));
        scheme.put("end_date", day.format(new java.util.Date(System.currentTimeMillis() + 30 * 86400000L)));
        scheme.put("active", true);
        new com.renroza.salesdiary.SaleScheme.SaleSchemeDB(app.main).create(scheme, in.renroza.base.orm.OEDatabase.SYNC_STATUS.SYNCED);
        in.renroza.base.orm.OEValues mapping = new in.renroza.base.orm.OEValues();
        mapping.put("id", 902);
        mapping.put("scheme_id", 901);
        // The mapping names the template, not a product, so both variants of template 101 are
        // covered by the same scheme.
        mapping.put("template_id", 101);
        new com.renroza.salesdiary.SaleScheme.SchemeProductMappingDB(app.main).create(mapping, in.renroza.base.orm.OEDatabase.SYNC_STATUS.SYNCED);
        app.main.startChildFragment(new TemplateList(), null, true);
        app.idle();
        AbsListView list = AppSteps.list(app.current().getView());
        String shown = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            shown += com.renroza.salesdiary.deliveryplan.DeliveryVanPaymentsTest.describe(list.getAdapter().getView(i, null, list));
        // Two variants with one mapped scheme must still read "1 Scheme Available", not 2.
        assertTrue(shown, shown.contains("[1 Scheme Available]"));
    }

    /** With only primary focus installed, a product's primary target shows on its row in place of Set Focus. */
    @Test
    public void primaryFocusTargetShowsOnTheProductsRow() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_products", "feature_primary_focus_product");
        app.loginToHome();
        // Start and end are both set to now.
        String now = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
        in.renroza.base.orm.OEValues target = new in.renroza.base.orm.OEValues();
        // A target row of 10 with 8.0 achieved for product 101, of t_type "P".
        for (Object[] f : new Object[][]{{"id", 801}, {"beat_id", 1}, {"product_id", 101}, {"start_date", now}, {"end_date", now},
                {"target", 10}, {"achieved", 8.0}, {"salesman_id", 7}, {"active", true}, {"t_type", "P"}})
            target.put((String) f[0], f[1]);
        new com.renroza.salesdiary.beatproduct.BeatProductTargetDB(app.main).create(target, in.renroza.base.orm.OEDatabase.SYNC_STATUS.SYNCED);
        // The focus status is refreshed before the products list is opened, so the row is built
        // from the new target.
        ProductsDB.UpdateFocusProductStatus(app.main);
        AbsListView list = AppSteps.list(AppSteps.openModule(app, "module_products").getView());
        // Rows are searched by id because the position of product 101 in the list is not fixed.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((in.renroza.base.orm.OEDataRow) list.getAdapter().getItem(i)).getInt("id") != 101) continue;
            android.view.View row = list.getAdapter().getView(i, null, list);
            // The add-to-cart button is hidden on this row while the primary focus target block
            // shows.
            assertEquals(android.view.View.GONE, row.findViewById(com.renroza.salesdiary.R.id.cart_itemaddbtn).getVisibility());
            assertEquals(android.view.View.VISIBLE, row.findViewById(com.renroza.salesdiary.R.id.layout_primary_focustarget).getVisibility());
            // Returns after checking product 101, so the AssertionError below is reached only if
            // no row carries that id.
            return;
        }
        throw new AssertionError("product 101 is not listed");
    }

    @Test
    public void pricelistCellListsTheSalePricelists() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_products", "module_pricelist");
        app.loginToHome();
        // Two pricelists have p_type "S" and one has "P"; the tabs should count only the two "S"
        // ones.
        for (Object[] r : new Object[][]{{51, "Standard", "S"}, {52, "Wholesale", "S"}, {53, "Purchase", "P"}}) {
            in.renroza.base.orm.OEValues v = new in.renroza.base.orm.OEValues();
            v.put("id", r[0]);
            v.put("name", r[1]);
            v.put("p_type", r[2]);
            v.put("active", true);
            new com.renroza.salesdiary.pricelist.PricelistDB(app.main).create(v, in.renroza.base.orm.OEDatabase.SYNC_STATUS.SYNCED);
        }
        app.openFromHomeGrid("Pricelist");
        // the purchase pricelist stays out of the sale pricelists
        assertTrue(String.valueOf(app.current()), app.current() instanceof com.renroza.salesdiary.pricelist.PricelistListNew);
        assertEquals("[ALL (2), S (2)]", com.renroza.salesdiary.distributor.DistributorsTerritoryTest.tabs(app));
        AbsListView pricelists = AppSteps.list(app.current().getView());
        // The click goes to pricelistParent inside a row built by getView, not through the list's
        // item click.
        pricelists.getAdapter().getView(0, null, pricelists).findViewById(com.renroza.salesdiary.R.id.pricelistParent).performClick();
        app.idle();
        assertTrue(String.valueOf(app.current()), app.current() instanceof com.renroza.salesdiary.pricelist.PricelistProductSelector);
    }

    /** The carts' favourite combo form (ProductsDB.showFavoriteCreatePopup): its fields carry their hints, and its buttons stand after them. */
    @Test
    public void favoriteComboFormShowsItsFieldsBeforeItsButtons() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_products");
        app.loginToHome();
        // The popup is shown with every product from the products table and "S".
        ProductsDB.showFavoriteCreatePopup(app.main, 11, new ProductsDB(app.main).select(), "S");
        app.idle();
        // The form is taken from the latest popup window Robolectric recorded for the application.
        android.view.ViewGroup form = (android.view.ViewGroup) org.robolectric.Shadows.shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        android.view.ViewGroup rows = form.findViewById(com.renroza.salesdiary.R.id.productsLayout);
        assertEquals("Quantity", String.valueOf(((android.widget.EditText) rows.getChildAt(0).findViewById(com.renroza.salesdiary.R.id.quantity)).getHint()));
        assertEquals("Combo Name", String.valueOf(((android.widget.EditText) form.findViewById(com.renroza.salesdiary.R.id.name)).getHint()));
        // Both positions are indexes in the form's direct children; a Cancel button nested deeper
        // gives -1 and fails this check.
        assertTrue("Cancel stands after the product rows", form.indexOfChild(form.findViewById(com.renroza.salesdiary.R.id.cancel)) > form.indexOfChild(rows));
    }

    @Test
    public void addProductWizardChecksTheFirstPage() throws Exception {
        // role_it_admin is enabled along with the products module for this test.
        app.server.setModules("module_retailer", "module_user_territory", "module_products", "role_it_admin");
        app.loginToHome();
        AppSteps.openModule(app, "module_products");
        AppSteps.menu(app, "Add Product");
        assertTrue(String.valueOf(app.current()), app.current() instanceof CreateProductMain);
        androidx.viewpager.widget.ViewPager pages = (androidx.viewpager.widget.ViewPager) app.view(com.renroza.salesdiary.R.id.new_product_viewpager);
        // Next with every field empty leaves an error on the product name.
        app.click(com.renroza.salesdiary.R.id.new_product_nextbtn);
        assertEquals("Product name is required.", String.valueOf(((android.widget.EditText) app.view(com.renroza.salesdiary.R.id.new_product_name)).getError()));
        app.type(com.renroza.salesdiary.R.id.new_product_name, "Orange Drink 200ml");
        app.type(com.renroza.salesdiary.R.id.new_product_code, "OD200");
        app.type(com.renroza.salesdiary.R.id.new_product_price, "20");
        app.click(com.renroza.salesdiary.R.id.new_product_nextbtn);
        // With the distributor price still empty, the pager stays on page 0 and the error moves to
        // that field.
        assertEquals(0, pages.getCurrentItem());
        assertEquals("Distributor Product price is required.", String.valueOf(((android.widget.EditText) app.view(com.renroza.salesdiary.R.id.dist_product_price)).getError()));
        app.type(com.renroza.salesdiary.R.id.dist_product_price, "17");
        app.click(com.renroza.salesdiary.R.id.new_product_nextbtn);
        // Once the distributor price is filled, Next moves the pager to page 1.
        assertEquals(1, pages.getCurrentItem());
        // The last page's button adds the product and maps it to the territory on the server.
        app.click(com.renroza.salesdiary.R.id.new_product_nextbtn);
        // The last of these clicks submits, and the dialog text is the sign that creation and
        // mapping finished.
        app.click(com.renroza.salesdiary.R.id.new_product_nextbtn);
        app.waitUntil("product added", () -> app.dialogText().contains("New product has been created and mapped."));
        // Index 3 counts on three product records already being on the server, with the new
        // product appended after them.
        JsonObject product = app.server.records("product_products").get(3);
        assertEquals("OD200", product.get("default_code").getAsString());
        // made in its unit, which is also its primary and report unit, as a synced product has them
        assertEquals(product.get("uom_id"), product.get("primary_uom_id"));
        assertEquals(product.get("uom_id"), product.get("report_uom_id"));
        // The fourth territory_products record maps the new product's id, as the three earlier
        // mappings come first.
        assertEquals(product.get("id").getAsInt(), app.server.records("territory_products").get(3).get("product_id").getAsInt());
        // The created product is also stored in the phone's products table under the server's id.
        assertEquals("Orange Drink 200ml", new ProductsDB(app.main).select(product.get("id").getAsInt()).getString("name"));
    }

    /** A distributor's product stock is the sum of that distributor's own stock logs. */
    @Test
    public void distributorStockCountsOnlyItsOwnLogs() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_products", "module_territory_product");
        app.loginToHome();
        com.renroza.salesdiary.stocks.TerritoryProductStockDB logs = new com.renroza.salesdiary.stocks.TerritoryProductStockDB(app.main);
        // Two stock logs for product 101: one carrying 5 and distributor 30, the other carrying 7
        // and distributor 31.
        logs.CreateStockLog(5, 101, 1, 30, "l", 0, "", null);
        logs.CreateStockLog(7, 101, 1, 31, "l", 0, "", null);
        // Recomputed for distributor 30, the log carrying 5 counts and the one carrying 7 does
        // not, giving 5 rather than 12.
        ProductsDB.UpdateDistributorProductStockStatus(app.main, 30);
        assertEquals(5, new ProductsDB(app.main).select(101).getInt("stock_qty").intValue());
    }

    /** The wizard's new category goes up under the parent picked in its popup. */
    @Test
    public void newCategoryGoesUpWithTheParentPickedInItsPopup() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_products", "role_it_admin");
        app.loginToHome();
        AppSteps.openModule(app, "module_products");
        AppSteps.menu(app, "Add Product");
        // All of the first page's fields are filled so Next can move on to the page holding the
        // add-category link.
        app.type(com.renroza.salesdiary.R.id.new_product_name, "Orange Drink 200ml");
        app.type(com.renroza.salesdiary.R.id.new_product_code, "OD200");
        app.type(com.renroza.salesdiary.R.id.new_product_price, "20");
        app.type(com.renroza.salesdiary.R.id.dist_product_price, "17");
        app.click(com.renroza.salesdiary.R.id.new_product_nextbtn);
        app.click(com.renroza.salesdiary.R.id.txt_addnew_categ);
        // The category form opens in a popup, read from the latest popup window Robolectric
        // recorded.
        android.view.View popup = org.robolectric.Shadows.shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        ((android.widget.Spinner) popup.findViewById(com.renroza.salesdiary.R.id.spn_categories)).setSelection(1); // Snacks
        ((android.widget.EditText) popup.findViewById(com.renroza.salesdiary.R.id.name)).setText("Chips");
        // Adding "Chips" with the spinner on index 1 sends the new category up to the server.
        popup.findViewById(com.renroza.salesdiary.R.id.btn_categ_add).performClick();
        // The upload is taken as done once the server holds a third category.
        app.waitUntil("category created", () -> app.server.records("product_categories").size() == 3);
        // The third category's parent is id 2, the category behind spinner index 1.
        assertEquals(2, app.server.records("product_categories").get(2).get("parent_id").getAsInt());
    }
}
