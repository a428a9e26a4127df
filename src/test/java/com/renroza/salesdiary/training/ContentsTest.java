/*
 * Tests of the training Contents list. content() seeds the fake server with training contents,
 * optionally assigned to user 7. Each test then logs in, opens Contents from the home grid and
 * runs its Sync menu. It waits either for the list to reach a row count or for background work to
 * end. Finally it checks the shown rows and details navigation, or runs FileDownloadService on a
 * stored row and checks the saved file name, the intent type, or that the list stays on screen
 * when the server is gone.
 */
package com.renroza.salesdiary.training;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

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

/** The home grid's Contents cell; its Sync pulls the contents assigned to the user; a described one opens its details. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class ContentsTest {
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
     * Puts one active content with empty link and image URLs and returns the id the server
     * assigns. When assigned is true, it also adds an active content_user_rels row tying that
     * content to user 7. Only contents tied that way are expected after Sync: of the three seeded
     * in the first test, two are listed.
     */
    private int content(String name, String description, int sequence, boolean assigned) {
        JsonObject c = new JsonObject();
        c.addProperty("name", name);
        c.addProperty("description", description);
        c.addProperty("sequence", sequence);
        c.addProperty("active", true);
        c.addProperty("content_url", "");
        c.addProperty("image_url", "");
        // The id is read from the object that put returns, so later puts and selects can refer to
        // the same content.
        int id = app.server.put("training_contents", c).get("id").getAsInt();
        if (assigned) {
            JsonObject rel = new JsonObject();
            rel.addProperty("content_id", id);
            rel.addProperty("user_id", 7);
            rel.addProperty("active", true);
            app.server.put("content_user_rels", rel);
        }
        return id;
    }

    @Test
    public void syncPullsTheUsersContents() {
        app.server.setModules("module_retailer", "module_user_territory", "module_training");
        content("Product basics", "<b>Read me</b>", 1, true);
        content("Selling skills", "", 2, true);
        content("Not for this user", "x", 3, false);
        app.loginToHome();

        ContentList list = (ContentList) app.openFromHomeGrid("Contents");
        AppSteps.menu(app, "Sync");
        // The list view may not exist yet right after Sync, so it is null-checked before its
        // adapter is counted.
        app.waitUntil("the contents", () -> AppSteps.list(list.getView()) != null && AppSteps.list(list.getView()).getAdapter().getCount() == 2);

        AbsListView rows = AppSteps.list(list.getView());
        // A null convertView makes the adapter build fresh rows for positions 0 and 1, independent
        // of anything on screen.
        View first = rows.getAdapter().getView(0, null, rows);
        View second = rows.getAdapter().getView(1, null, rows);
        assertEquals("Product basics", ((TextView) first.findViewById(R.id.listitem_namefield)).getText().toString());
        // Only a content with a description offers its details.
        assertEquals(View.GONE, second.findViewById(R.id.viewDetailButton).getVisibility());
        // Waits 1600 ms of idle time before the details button is clicked.
        app.idleFor(1600);
        first.findViewById(R.id.viewDetailButton).performClick();
        app.idle();
        assertTrue(app.current() instanceof ContentDetails);
    }

    @Test
    public void anImageWithoutALinkOffersNoLinkButton() {
        app.server.setModules("module_retailer", "module_user_territory", "module_training");
        int id = content("Shelf display", "", 1, true);
        JsonObject image = new JsonObject();
        // Putting an object with an existing id is expected to update that content, not add one:
        // the sync below waits for exactly one row.
        image.addProperty("id", id);
        image.addProperty("image_url", "http://127.0.0.1:1/shelf.png");
        app.server.put("training_contents", image);
        app.loginToHome();

        ContentList list = (ContentList) app.openFromHomeGrid("Contents");
        AppSteps.menu(app, "Sync");
        app.waitUntil("the content", () -> AppSteps.list(list.getView()) != null && AppSteps.list(list.getView()).getAdapter().getCount() == 1);

        AbsListView rows = AppSteps.list(list.getView());
        View row = rows.getAdapter().getView(0, null, rows);
        // An image URL alone gives no link to open, so the link button stays hidden.
        assertEquals(View.GONE, row.findViewById(R.id.viewContentButton).getVisibility());
    }

    /** A content of type pdf is saved and opened as a pdf. */
    @Test
    public void aDownloadedDocumentOpensAsItsOwnType() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_training");
        int id = content("Price list", "", 1, true);
        JsonObject file = new JsonObject();
        file.addProperty("id", id);
        file.addProperty("type", "pdf");
        // The stored file name has no extension. The download is expected to add ".pdf" from the
        // type field, giving "contents/price_list.pdf".
        file.addProperty("store_fname", "contents/price_list");
        file.addProperty("datas", android.util.Base64.encodeToString(new byte[]{1, 2, 3}, android.util.Base64.DEFAULT));
        app.server.put("training_contents", file);
        app.loginToHome();
        app.openFromHomeGrid("Contents");
        AppSteps.menu(app, "Sync");
        // This test waits for background work to end, not for a row count, since only the stored
        // row is used afterwards.
        app.waitUntil("the sync", () -> !AppHarness.backgroundWorkRunning());

        // The download runs directly on the locally stored row for this id, not through the list's
        // buttons.
        new FileDownloadService(app.main, new ContentDB(app.main).select(id)).execute();
        // datas_fname stays empty until the download has written the file, so a non-empty value
        // marks completion.
        app.waitUntil("the download", () -> !new ContentDB(app.main).select(id).getString("datas_fname").isEmpty());
        app.idle();
        assertEquals("contents/price_list.pdf", new ContentDB(app.main).select(id).getString("datas_fname"));
        // The file is expected to be opened with an intent typed application/pdf, matching the
        // saved extension.
        assertEquals("application/pdf", org.robolectric.Shadows.shadowOf(app.main).getNextStartedActivity().getType());
    }

    /** Offline, a content never downloaded before has no file to open: the list stays. */
    @Test
    public void aFailedDownloadOpensNothing() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_training");
        int id = content("Price list", "", 1, true);
        app.loginToHome();
        app.openFromHomeGrid("Contents");
        AppSteps.menu(app, "Sync");
        app.waitUntil("the sync", () -> !AppHarness.backgroundWorkRunning());

        // With the server stopped, the download of a never-fetched content can only fail.
        app.server.stop();
        new FileDownloadService(app.main, new ContentDB(app.main).select(id)).execute();
        app.waitUntil("the download", () -> !AppHarness.backgroundWorkRunning());
        app.idle();
        // After the failure, no viewer is opened and the Contents list remains the current screen.
        assertTrue(app.current() instanceof ContentList);
    }
}
