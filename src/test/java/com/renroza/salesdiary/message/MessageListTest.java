/*
 * Tests MessageHome. Messages are written straight into MessageDB as synced rows, two for partner
 * 11 and one for partner 12. The fragment is started with model res.partner and resource_id 11.
 * The list found in its view must hold only record 11's two messages, later one first, and keep
 * that order after a SYNC_FINISH broadcast makes it reload.
 */
package com.renroza.salesdiary.message;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The message list shows the messages of the record it is given, newest first, also after a sync. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class MessageListTest {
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
    public void listsTheRecordsMessages() throws Exception {
        app.loginToHome();
        MessageDB db = new MessageDB(app.main);
        // Each row is subject, res_id and date; "Called" is dated a day after "Visited", so it
        // should lead.
        String[][] rows = {{"Visited", "11", "2026-01-02 10:00:00"}, {"Called", "11", "2026-01-03 10:00:00"}, {"Other", "12", "2026-01-04 10:00:00"}};
        for (String[] r : rows) {
            OEValues v = new OEValues();
            v.put("subject", r[0]);
            v.put("record_name", "Sri Ganesh Stores");
            v.put("body", r[0] + " the outlet");
            v.put("model", "res.partner");
            v.put("res_id", Integer.parseInt(r[1]));
            v.put("date", r[2]);
            // Stored as SYNCED, so the rows count as already on the server.
            db.create(v, OEDatabase.SYNC_STATUS.SYNCED);
        }
        Bundle args = new Bundle();
        args.putString("model", "res.partner");
        args.putInt("resource_id", 11);
        // MessageHome has no opener in the tree; it is opened with the arguments it reads.
        app.main.startChildFragment(new MessageHome(), args, true);
        app.idle();
        // Searches the fragment's view for its first ListView.
        ListView list = find(app.current().getView());
        // The message for record 12 is filtered out, which leaves 2.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Called", ((OEDataRow) list.getAdapter().getItem(0)).getString("subject"));
        // A finished sync reloads the list, still newest first.
        app.main.sendBroadcast(new Intent("com.renroza.salesdiary.SYNC_FINISH").setPackage(app.main.getPackageName()));
        app.idle();
        assertEquals("Called", ((OEDataRow) list.getAdapter().getItem(0)).getString("subject"));
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * ListView met, or null when there is none.
     */
    private static ListView find(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = find(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }
}
