package com.renroza.salesdiary.retailer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.TextView;

import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** R04: a beat outlet's details open from its map marker. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class RetailerViewTest {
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
    public void showsTheOutletsDetails() {
        // As the beat map's info window opens an outlet of the beat.
        Bundle bundle = new Bundle();
        bundle.putInt("id", 12);
        bundle.putInt("beat_plan_id", 1);
        app.main.startChildFragment(new RetailerView(), bundle, true);
        app.idleFor(500);
        assertEquals("Lakshmi Provisions", ((TextView) app.view(R.id.retailer_name)).getText().toString());
        String address = ((TextView) app.view(R.id.retailer_address)).getText().toString();
        assertTrue(address, address.contains("4 Temple Street"));
    }
}
