package com.renroza.salesdiary.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.bixolon.BixolonPrinter;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.homepage.HomePage;
import com.renroza.salesdiary.invoice.InvoiceDetails;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.orders.AccountInvoiceLinesDB;
import com.renroza.salesdiary.orders.AccountInvoicesDB;
import com.renroza.salesdiary.orders.OrderDetails;
import com.renroza.salesdiary.orders.OrderItemDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.payment.PaymentHistory;
import com.renroza.salesdiary.payment.SaleOrderPaymentDB;

import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.posprinter.service.PosprinterService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

/**
 * An invoice's print preview. The Printer tile pairs a Bluetooth receipt printer.
 * A secondary order's thermal print through the POS printer SDK. A purchase order's thermal
 * and network prints. Through a Bixolon template.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class PrintJobsTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
        // the printer connection outlives a screen
        ThermalPrint.isConnect = false;
        ThermalBluetooth.binder = null;
    }

    @After
    public void tearDown() {
        app.stop();
    }

    static void synced(OEDatabase db, Object[]... rows) throws Exception {
        for (Object[] row : rows) {
            OEValues v = new OEValues();
            for (int i = 0; i < row.length; i += 2) v.put((String) row[i], row[i + 1]);
            db.create(v, OEDatabase.SYNC_STATUS.SYNCED);
        }
    }

    static String today() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
    }

    /**
     * The phone's Bluetooth: on, a receipt printer and a headset paired; the POS printer service
     * bound as Android binds the manifest's service.
     */
    private void pairedPrinter() {
        shadowOf(app.main.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("POS-58");
        bonded.add(printer);
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(headset).setName("Headset");
        bonded.add(headset);
        shadowOf(adapter).setBondedDevices(bonded);
        shadowOf(app.main.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app.main, PosprinterService.class), Robolectric.setupService(PosprinterService.class).onBind(null));
    }

    /** What the POS printer stand-in was sent. */
    private static String printed() throws Exception {
        Field f = ThermalBluetooth.binder.getClass().getDeclaredField("mPrinted");
        f.setAccessible(true);
        return new String(((ByteArrayOutputStream) f.get(ThermalBluetooth.binder)).toByteArray(), StandardCharsets.UTF_8);
    }

    /** A secondary order of two lines as the order sync stores it, opened as the order list opens it. */
    private void openOrderDetails() throws Exception {
        // the order's distributor bills it
        synced(new DistributorDB(app.main), new Object[]{"id", 30, "name", "North Distributors", "active", true, "territory_id", 1});
        synced(new OrdersDB(app.main),
                new Object[]{"id", 541, "mid", "so-541", "name", "SO541", "partner_id", 11, "distributor_id", 30, "inv_supplier_id", 30, "user_id", 7,
                        "state", "sale", "order_type", "sale", "d_status", "pending", "date_order", today(), "amount_total", 58.0});
        synced(new OrderItemDB(app.main),
                new Object[]{"id", 5411, "order_id", 541, "product_id", 101, "product_uom", 1, "product_uom_qty", 2.0, "price_unit", 20.0, "price_subtotal", 40.0, "price_total", 40.0},
                new Object[]{"id", 5412, "order_id", 541, "product_id", 102, "product_uom", 1, "product_uom_qty", 1.0, "price_unit", 18.0, "price_subtotal", 18.0, "price_total", 18.0});
        Bundle args = new Bundle();
        args.putString("order_mid", "so-541");
        app.main.startChildFragment(new OrderDetails(), args, true);
        app.idleFor(1000);
    }

    /**
     * Android restoring MainActivity from its saved state (a rotation, a process restore): the
     * screens it held are re-created by class name and given their arguments. Returns the restored
     * screen of this class once its view is made (MainActivity then starts home, as on every create).
     */
    private <T extends Fragment> T restore(Class<T> screen) {
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(app.main, state);
        ActivityController<MainActivity> restored = Robolectric.buildActivity(MainActivity.class, app.main.getIntent());
        List<Fragment> made = new ArrayList<>();
        restored.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle saved) {
                made.add(f);
            }
        }, false);
        app.main = restored.setup(state).get();
        app.idle();
        for (Fragment f : made) if (screen.isInstance(f)) return screen.cast(f);
        throw new AssertionError("no " + screen.getSimpleName() + " restored: " + made);
    }

    /** Print Receipts on a retailer's payments: the receipt preview is re-created after a rotation. */
    @Test
    public void bulkReceiptPreviewSurvivesARotation() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory");
        app.loginToHome();
        synced(new OrdersDB(app.main), new Object[]{"id", 541, "name", "SO541", "invoice_no", "INV541", "partner_id", 11, "user_id", 7,
                "state", "sale", "order_type", "sale", "date_order", today(), "amount_total", 58.0});
        synced(new SaleOrderPaymentDB(app.main), new Object[]{"id", 93, "partner_id", 11, "order_id", 541, "user_id", 7, "amount", 58.0,
                "payment_type", "cash", "state", "approved", "cd", "Cr", "payment_date", today()});
        // as the retailer's payments card opens it
        Bundle args = new Bundle();
        args.putString("type", "S");
        args.putInt("retailer_id", 11);
        app.main.startChildFragment(new PaymentHistory(), args, true);
        app.idle();
        app.click(R.id.printReceipts);
        app.idle();
        assertTrue(app.current() instanceof BulkReceiptPrintWebView);
        restore(BulkReceiptPrintWebView.class);
    }

    /** Share on a completed meet: its expense claim form is re-created after a rotation. */
    @Test
    public void meetClaimFormSurvivesARotation() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_meets");
        app.server.application().getAsJsonObject("config_json").add("meet_config",
                com.google.gson.JsonParser.parseString("[{\"type\":\"dealer\",\"terms\":\"Bills within a week\"}]"));
        JsonObject completed = com.google.gson.JsonParser.parseString("{name:'Dealer Meet',type:'dealer',status:'completed',user_id:7,config_json:{},"
                + "start_time:'2026-12-10 10:00:00',end_time:'2026-12-10 12:00:00',planned_date:'2026-12-10 10:00:00'}").getAsJsonObject();
        int meet = app.server.put("partner_meets", completed).get("id").getAsInt();
        JsonObject host = com.google.gson.JsonParser.parseString("{role:'host',partner_id:11,partner_type:'retailer'}").getAsJsonObject();
        host.addProperty("meeting_id", meet);
        app.server.put("meet_attendees", host);
        app.loginToHome();
        com.renroza.salesdiary.AppSteps.tapRow(app, com.renroza.salesdiary.AppSteps.list(app.openFromHomeGrid("Meets").getView()), 0);
        app.click(R.id.share);
        assertTrue(app.current() instanceof MeetDetailsPrintWebView);
        restore(MeetDetailsPrintWebView.class);
    }

    /** The van sale EOD's supplier-wise share: the distributor's order summary is re-created after a rotation. */
    @Test
    public void vanSaleOrderSummarySurvivesARotation() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_vansales", "role_vansales");
        app.loginToHome();
        synced(new DistributorDB(app.main), new Object[]{"id", 30, "name", "North Distributors", "active", true, "territory_id", 1});
        synced(new OrdersDB(app.main), new Object[]{"id", 541, "mid", "so-541", "name", "SO541", "partner_id", 11, "distributor_id", 30, "user_id", 7,
                "state", "sale", "order_type", "sale", "date_order", "2024-01-02 10:00:00", "amount_total", 40.0});
        synced(new OrderItemDB(app.main), new Object[]{"id", 5411, "order_id", 541, "product_id", 101, "product_uom", 1, "product_uom_qty", 2.0,
                "price_unit", 20.0, "price_subtotal", 40.0, "price_total", 40.0});
        com.renroza.salesdiary.vansale.VanSaleDB vanSales = new com.renroza.salesdiary.vansale.VanSaleDB(app.main);
        synced(vanSales, new Object[]{"id", 81, "name", "VS81", "user_id", 7, "schedule_date", "2024-01-02", "start_date", "2024-01-02 00:00:00",
                "state", "started", "active", true});
        Bundle args = new Bundle();
        args.putString("vansale_mid", vanSales.select(81).getString("mid"));
        app.main.startChildFragment(new com.renroza.salesdiary.vansale.VanSaleEOD(), args, true);
        app.idle();
        app.click(R.id.eodShare);
        shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.supplier_wise).performClick();
        app.idle();
        View popup = shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        // the distributor picked, the list's only one
        android.widget.Spinner distributors = popup.findViewById(R.id.supplierSpinner);
        distributors.getOnItemSelectedListener().onItemSelected(distributors, null, 0, 0);
        popup.findViewById(R.id.btnSubmit).performClick();
        app.idle();
        assertTrue(app.current() instanceof OrdersPrintWebView);
        restore(OrdersPrintWebView.class);
    }

    /** Share receipt on an order with one payment: the receipt preview is re-created after a rotation. */
    @Test
    public void orderReceiptPreviewSurvivesARotation() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_orders", "module_printer");
        app.loginToHome();
        synced(new SaleOrderPaymentDB(app.main), new Object[]{"id", 94, "partner_id", 11, "order_id", 541, "user_id", 7, "amount", 58.0,
                "payment_type", "cash", "state", "approved", "cd", "Cr", "payment_date", today()});
        openOrderDetails();
        app.click(R.id.share);
        shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.share_receipt).performClick();
        app.idle();
        assertTrue(app.current() instanceof ReceiptPrintWebView);
        restore(ReceiptPrintWebView.class);
    }

    /** Share on a resolved service ticket: its report is re-created after a rotation. */
    @Test
    public void serviceTicketReportSurvivesARotation() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_service_request");
        app.loginToHome();
        synced(new com.renroza.salesdiary.servicemanagement.ServiceRequestsDB(app.main), new Object[]{"id", 61, "name", "SR/061", "status", "resolved",
                "req_date", "2026-12-10 05:00:00", "service_closed", "2026-12-14 05:00:00", "se_id", 7, "customer_id", 11, "customer_name", "Sri Ganesh Stores", "priority", "1"});
        // as the service list opens a ticket
        Bundle args = new Bundle();
        args.putInt("service_id", 61);
        args.putString("called_from_service_list", "id");
        app.main.startDetailFragment(new com.renroza.salesdiary.servicemanagement.ServiceTicketDetails(), args);
        app.idleFor(1000);
        app.click(R.id.shareDetails);
        assertTrue(app.current() instanceof ServiceTicketPrintWebView);
        restore(ServiceTicketPrintWebView.class);
    }

    /** The van sale EOD's load-in print: the load-in sheet is re-created after a rotation. */
    @Test
    public void vanSaleLoadInSheetSurvivesARotation() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_vansales", "role_vansales", "feature_share_loadin_print");
        app.loginToHome();
        // the van's stock, the territory product the user's partner (the van) holds; the user's employee record
        synced(new com.renroza.salesdiary.Regions.TerritoryProductDB(app.main), new Object[]{"id", 9, "territory_id", 1, "distributor_id", 20, "product_id", 101,
                "total_quantity", 12, "active", true, "sequence", 1});
        synced(new com.renroza.salesdiary.master.HrEmployeeDB(app.main), new Object[]{"id", 1, "name", "Sam Salesman", "user_id", 7});
        com.renroza.salesdiary.vansale.VanSaleDB vanSales = new com.renroza.salesdiary.vansale.VanSaleDB(app.main);
        synced(vanSales, new Object[]{"id", 81, "name", "VS81", "user_id", 7, "schedule_date", "2024-01-02", "start_date", "2024-01-02 00:00:00",
                "state", "started", "active", true});
        Bundle args = new Bundle();
        args.putString("vansale_mid", vanSales.select(81).getString("mid"));
        app.main.startChildFragment(new com.renroza.salesdiary.vansale.VanSaleEOD(), args, true);
        app.idle();
        app.click(R.id.eodShare);
        shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.loadin_share).performClick();
        app.idle();
        assertTrue(app.current() instanceof LoadInPrintWebView);
        restore(LoadInPrintWebView.class);
    }

    /** A tertiary order's print action: its preview is re-created after a rotation. */
    @Test
    public void tertiaryOrderPreviewSurvivesARotation() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_tertiary_order", "module_printer");
        app.loginToHome();
        synced(new com.renroza.salesdiary.tertiaryorder.TertiaryOrdersDB(app.main),
                new Object[]{"id", 701, "name", "TO701", "type", "T", "partner_id", 11, "distributor_id", 30, "user_id", 7, "state", "sale", "date_order", today(), "amount_total", 50.0});
        synced(new com.renroza.salesdiary.tertiaryorder.TertiaryOrderItemsDB(app.main),
                new Object[]{"id", 7011, "order_id", 701, "product_id", 101, "product_uom", 1, "product_uom_qty", 5, "price_unit", 10.0, "price_total", 50.0, "type", "normal"});
        com.renroza.salesdiary.AppSteps.openModule(app, "module_tertiary_order");
        android.widget.ExpandableListView days = (android.widget.ExpandableListView) com.renroza.salesdiary.AppSteps.list(app.current().getView());
        days.getExpandableListAdapter().getChildView(0, 0, false, null, days).findViewById(R.id.view_detail).performClick();
        app.idleFor(1000);
        app.click(R.id.share);
        assertTrue(app.current() instanceof TertiaryPrintPreview);
        restore(TertiaryPrintPreview.class);
    }

    /** A primary order's print preview: it is re-created after a rotation, for the same order. */
    @Test
    public void primaryOrderPreviewSurvivesARotation() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_printer");
        app.loginToHome();
        synced(new DistributorDB(app.main), new Object[]{"id", 30, "name", "North Distributors", "active", true, "territory_id", 1});
        synced(new com.renroza.salesdiary.primaryorder.PrimaryOrdersDB(app.main), new Object[]{"id", 881, "name", "PO881", "partner_id", 30, "distributor_id", 30,
                "user_id", 7, "state", "sale", "date_order", today(), "amount_total", 50.0});
        app.main.startChildFragment(new PrimaryPrintPreview(new ArrayList<>(), "Sam Salesman", "North Distributors", new java.util.Date(), 881, 0, app.main,
                "print", "50.0", "50.0", new java.util.TreeMap<>(), "", "", 30, "PO881", "", "1 Main Road, Pune", new java.util.TreeMap<>(), 0), null, true);
        app.idle();
        assertTrue(app.current() instanceof PrimaryPrintPreview);
        assertEquals("PO881", restore(PrimaryPrintPreview.class).orderObj.getString("name"));
    }

    /** The invoice's print action, Print: the HTML preview holds the invoice's lines. */
    @Test
    public void invoicePrintPreviewShowsTheLines() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_beatplan", "module_printer");
        app.loginToHome();
        String day = today().substring(0, 10);
        synced(new AccountInvoicesDB(app.main),
                new Object[]{"id", 311, "name", "INV311", "partner_id", 11, "supplier_id", 30, "state", "open", "d_status", "pending",
                        "p_status", "unpaid", "order_type", "sale", "date_invoice", day, "amount_total", 76.0});
        synced(new AccountInvoiceLinesDB(app.main),
                new Object[]{"id", 3111, "invoice_id", 311, "product_id", 101, "uom_id", 1, "quantity", 2.0, "price_unit", 20.0, "price_subtotal", 40.0, "price_total", 40.0},
                new Object[]{"id", 3112, "invoice_id", 311, "product_id", 102, "uom_id", 1, "quantity", 2.0, "price_unit", 18.0, "price_subtotal", 36.0, "price_total", 36.0});
        // as the retailer visit's invoices card opens it
        Bundle args = new Bundle();
        args.putString("order_mid", "311");
        app.main.startChildFragment(new InvoiceDetails(), args, true);
        app.idleFor(1000);
        app.click(R.id.share);
        shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.print_android).performClick();
        app.idle();
        assertTrue(app.current() instanceof InvoicePrintWebView);
        app.waitUntil("the preview", () -> shadowOf((WebView) app.view(R.id.webview)).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf((WebView) app.view(R.id.webview)).getLastLoadDataWithBaseURL().data;
        // one row per line: code, HSN, quantity, unit, rate, subtotal, total; then the total in words
        assertTrue(html, html.contains("MD200</TD>\n\t<TD class=\"tr12 td10\">2202</TD>\n\t<TD class=\"tr12 td10\">2</TD>"));
        assertTrue(html, html.contains("LS300</TD>"));
        assertTrue(html, html.contains("Seventy Six Rupees Only"));
    }

    /** The Printer tile lists the paired devices; the printer picked is connected and kept as the printer. */
    @Test
    public void printerTileConnectsThePairedPrinter() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_printer");
        app.loginToHome();
        pairedPrinter();
        // HomePage has no opener in the tree (the dashboard took its place): opened as a main screen
        app.open(new HomePage());
        GridView tiles = (GridView) app.view(R.id.homepage_gridlayout);
        for (int i = 0; i < tiles.getAdapter().getCount(); i++) {
            View tile = tiles.getAdapter().getView(i, null, tiles);
            if ("Printer".contentEquals(((TextView) tile.findViewById(R.id.homepage_modulename)).getText())) {
                app.idleFor(1600);
                tile.performClick();
            }
        }
        app.idle();
        assertTrue(app.current() instanceof ThermalBluetooth);
        ListView devices = (ListView) app.view(R.id.listView1);
        assertEquals(2, devices.getAdapter().getCount());
        assertEquals("POS-58\n00:11:22:33:44:55", devices.getAdapter().getItem(0));
        devices.performItemClick(null, 0, 0);
        app.idle();
        assertEquals("success", ShadowToast.getTextOfLatestToast());
        assertEquals("THERMAL POS", PreferenceManager.getDefaultSharedPreferences(app.main).getString("printer", ""));
        assertTrue(ThermalPrint.isConnect);
        assertTrue(app.current() instanceof HomePage);
    }

    /**
     * A secondary order's print action, Thermal, with no printer connected: the printer popup
     * lists the paired devices; the one picked is connected and prints the order's receipt.
     */
    @Test
    public void orderThermalReceiptGoesToThePickedPrinter() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_orders", "module_printer");
        app.loginToHome();
        pairedPrinter();
        openOrderDetails();
        app.click(R.id.share);
        shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.print_thermal).performClick();
        app.idle();
        RecyclerView printers = shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.printer_list);
        AppHarness.layOut(printers);
        assertEquals(2, printers.getAdapter().getItemCount());
        app.idleFor(1600);
        printers.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cardLyt).performClick();
        app.idle();
        String receipt = printed();
        // initialise, the receipt text, line feed
        assertTrue(receipt, receipt.startsWith("\u001B@\n----") && receipt.endsWith("Powered by SalesDiary\n\n\n"));
        assertTrue(receipt, receipt.contains("Company name : NORTH DISTRIBUTORS\n"));
        assertTrue(receipt, receipt.contains("\n[MD200]\n2Unit  @ 20.0\nPrice : 40.0\nHSN : 2202\n"));
        assertTrue(receipt, receipt.contains("\n[LS300]\n1Unit  @ 18.0\nPrice : 18.0\n"));
        assertTrue(receipt, receipt.contains("Total :          58.0\n"));
        assertEquals("Order Printed Successfully", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A purchase order's print actions Thermal and TCP (entries the screen hides, their listeners
     * set): the order is read as the purchase order it is; Thermal goes on to the choice of Bluetooth
     * printer, TCP sends the template's receipt to the address typed in.
     */
    @Test
    public void purchaseOrderPrintsOverBluetoothAndTcp() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_orders", "module_printer", "feature_purchase_order");
        for (String name : new String[]{"Network receipt", "Other receipt"}) {
            JsonObject template = new JsonObject();
            template.addProperty("name", name);
            template.addProperty("type", "Secondary POS Print");
            template.addProperty("printer", "ESCPOS");
            template.addProperty("app_id", 1);
            template.addProperty("template", "[L]Purchase order");
            template.add("config_json", new JsonObject());
            app.server.put("share_templates", template);
        }
        app.loginToHome();
        pairedPrinter();
        synced(new com.renroza.salesdiary.productionorder.ProductionOrdersDB(app.main),
                new Object[]{"id", 551, "mid", "po-551", "name", "PO551", "partner_id", 11, "territory_id", 1, "pricelist_id", 1, "user_id", 7,
                        "state", "sale", "order_type", "sale", "type", "M", "date_order", today(), "amount_total", 40.0});
        synced(new com.renroza.salesdiary.productionorder.ProductionOrderItemsDB(app.main),
                new Object[]{"id", 5511, "order_id", 551, "product_id", 101, "product_uom", 1, "product_uom_qty", 2.0, "price_unit", 20.0, "price_subtotal", 40.0, "price_total", 40.0});
        Bundle args = new Bundle();
        args.putString("order_mid", "po-551");
        app.main.startChildFragment(new com.renroza.salesdiary.productionorder.ProductionOrderDetails(), args, true);
        app.idleFor(1000);
        app.click(R.id.share);
        shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.print_thermal).performClick();
        app.idle();
        assertTrue(app.dialogText(), app.dialogText().contains("Bluetooth printer selection"));

        // TCP (hidden too): the printer's address typed in; the template's receipt reaches the network printer
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        java.net.ServerSocket printer = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        java.util.concurrent.Future<String> received = java.util.concurrent.Executors.newSingleThreadExecutor().submit(() -> {
            try (java.net.Socket socket = printer.accept()) {
                return new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
            }
        });
        app.click(R.id.share);
        View popup = shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        ((TextView) popup.findViewById(R.id.edittext_tcp_ip)).setText("127.0.0.1");
        ((TextView) popup.findViewById(R.id.edittext_tcp_port)).setText("" + printer.getLocalPort());
        popup.findViewById(R.id.print_tcp).performClick();
        app.idle();
        shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_share_ok).performClick();
        String sent = received.get(10, java.util.concurrent.TimeUnit.SECONDS);
        printer.close();
        assertTrue(sent, sent.startsWith("\u001B@") && sent.contains("Purchase order"));
    }

    /**
     * With the company's POS print template set to the Bixolon printer, the order's Thermal
     * print lists the paired devices; the one picked opens and prints the order through the template.
     */
    @Test
    public void orderPrintsThroughTheBixolonTemplate() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_orders", "module_printer");
        JsonObject template = new JsonObject();
        template.addProperty("name", "POS receipt");
        template.addProperty("type", "Secondary POS Print");
        template.addProperty("printer", "Bixolon");
        template.addProperty("app_id", 1);
        template.addProperty("template", "$$customer.name\\n$$product_list--\\nTotal $$order.amount_total");
        JsonObject rows = new JsonObject();
        // one row per line: the name in 20 columns, then the quantity (the row template is stored URL-encoded)
        rows.addProperty("data", "%24%24product.name**length20%24%24product.qty%0A");
        JsonObject config = new JsonObject();
        config.add("products_list", rows);
        template.add("config_json", config);
        app.server.put("share_templates", template);
        app.loginToHome();
        pairedPrinter();
        openOrderDetails();
        app.click(R.id.share);
        shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.print_thermal).performClick();
        app.idle();
        View popup = shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        RecyclerView printers = popup.findViewById(R.id.printer_list);
        // the popup opens WRAP_CONTENT and gets 300 dp at least
        AppHarness.assertAtLeast300dpWide(popup);
        AppHarness.layOut(printers);
        assertEquals(2, printers.getAdapter().getItemCount());
        app.idleFor(1600);
        printers.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cardLyt).performClick();
        app.waitUntil("printed", () -> !app.dialogText().contains("Print In Progress"));
        Field f = BixolonPrinter.class.getDeclaredField("device");
        f.setAccessible(true);
        String sent = new String(((ByteArrayOutputStream) f.get(BixolonPrinter.getPrinterInstance())).toByteArray(), "IBM864");
        // left aligned, the header, a 20-column row per line, the total
        assertTrue(sent, sent.startsWith("\u001Ba\u0000Sri Ganesh Stores\nMango Drink 200ml   2\nLemon Soda 300ml    1\n--\nTotal 58.0\n"));
    }

    /** Confirm on a draft order's details: once confirmed the page is drawn again without the Confirm button. */
    @Test
    public void confirmingAnOrderRedrawsItsDetails() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_orders", "feature_confirm_order");
        app.loginToHome();
        synced(new OrdersDB(app.main), new Object[]{"id", 542, "mid", "so-542", "name", "SO542", "partner_id", 11, "user_id", 7,
                "state", "draft", "order_type", "sale", "d_status", "pending", "date_order", today(), "amount_total", 40.0});
        Bundle args = new Bundle();
        args.putString("order_mid", "so-542");
        app.main.startChildFragment(new OrderDetails(), args, true);
        app.idleFor(1000);
        app.click(R.id.confirm_order);
        app.waitUntil("the confirm", () -> !AppHarness.backgroundWorkRunning() && !app.dialogText().contains("Confirming"));
        assertEquals(View.GONE, app.view(R.id.confirm_order).getVisibility());
    }
}
