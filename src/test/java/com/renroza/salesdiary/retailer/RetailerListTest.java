package com.renroza.salesdiary.retailer;

import static org.junit.Assert.assertTrue;

import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;

import in.renroza.base.orm.OEDataRow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** R01: the Retailers module lists the user's outlets. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class RetailerListTest {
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
    public void retailersModuleListsTheUsersOutlets() {
        RetailerList list = app.open(new RetailerList());
        app.waitUntil("the retailers", () -> list.mRecordsList != null && list.mRecordsList.size() == 3);
        List<String> names = new ArrayList<>();
        for (OEDataRow row : list.mRecordsList) names.add(row.getString("name"));
        assertTrue(names.toString(), names.contains("Sri Ganesh Stores") && names.contains("Lakshmi Provisions") && names.contains("City Mart"));
    }
}
