package com.renroza.salesdiary.userrating;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RatingBar;

import com.google.gson.JsonObject;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The rating popup asks a user with no rating; a rating below five keeps the comment and is
 * uploaded, and a rating within 90 days keeps the popup away.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class RatingPopupTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private PopupWindow latestPopup() {
        return shadowOf(app.main.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void ratingIsUploadedAndSuppressesThePopup() {
        app.loginToHome();
        PopupWindow before = latestPopup();
        // Nothing in the tree calls it: called as its logout caller would, without the logout confirmation.
        UserRatingPopup.ShowRatingPopup(app.main, false);
        app.waitUntil("the rating popup", () -> latestPopup() != before);
        PopupWindow popup = latestPopup();
        View v = popup.getContentView();
        // Submit stands below the rating and comment it sends.
        AppHarness.assertBelow(v.findViewById(R.id.ratingBar), v.findViewById(R.id.btn_yes));
        ((RatingBar) v.findViewById(R.id.ratingBar)).setRating(3);
        ((EditText) v.findViewById(R.id.edt_comment)).setText("Slow sync");
        v.findViewById(R.id.btn_yes).performClick();
        app.waitUntil("the rating upload", () -> !app.server.records("user_ratings").isEmpty() && !popup.isShowing());
        JsonObject uploaded = app.server.records("user_ratings").get(0);
        assertEquals(3, uploaded.get("rating").getAsInt());
        assertEquals("Slow sync", uploaded.get("comment").getAsString());

        UserRatingPopup.ShowRatingPopup(app.main, false);
        app.idleFor(1000);
        assertEquals(popup, latestPopup());
    }
}
