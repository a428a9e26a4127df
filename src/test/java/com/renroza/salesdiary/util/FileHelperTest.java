package com.renroza.salesdiary.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.util.Base64;

import com.google.gson.JsonObject;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.expensetracker.ExpenseGalleryDB;
import com.renroza.salesdiary.expensetracker.SaleExpenseService;

import in.renroza.base.orm.OEValues;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * The attachment data an upload carries (FileHelper.addAttachmentData, as the expense gallery sync
 * calls it): the file named by a row's local path, a column that is itself never uploaded, reaches
 * the server base64 encoded under "datas"; a row whose file is gone is sent without one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class FileHelperTest {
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

    @Test
    public void gallerySyncUploadsEachRowsLocalFile() throws Exception {
        byte[] image = {1, 2, 3, 4};
        FileOutputStream out = new FileOutputStream(FileHelper.getLocalFile(app.main, "pc_1.jpg"));
        out.write(image);
        out.close();
        ExpenseGalleryDB gallery = new ExpenseGalleryDB(app.main);
        // expense_id is required for a gallery row to be uploaded
        OEValues stored = new OEValues();
        stored.put("name", "bill");
        stored.put("local_path", "pc_1.jpg");
        stored.put("expense_id", 7);
        gallery.create(stored);
        OEValues lost = new OEValues();
        lost.put("name", "lost");
        lost.put("local_path", "pc_2.jpg");
        lost.put("expense_id", 7);
        gallery.create(lost);

        SaleExpenseService.performExpenseGallerySyncData(app.main, new ArrayList<Object>());

        int seen = 0;
        for (JsonObject record : app.server.records("expense_galleries")) {
            assertFalse(record.has("local_path"));
            String name = record.get("name").getAsString();
            if (name.equals("bill")) {
                assertEquals(Base64.encodeToString(image, Base64.DEFAULT), record.get("datas").getAsString());
                seen++;
            } else if (name.equals("lost")) {
                assertFalse(record.has("datas"));
                seen++;
            }
        }
        assertEquals(2, seen);
    }
}
