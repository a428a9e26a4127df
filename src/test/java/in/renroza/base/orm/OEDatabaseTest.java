/*
 * Tests the ORM's local rows and its server sync on a partner category table, using a TestApp
 * application and a MappingServer in place of the real ones. setUp clears the table, so each test
 * starts empty and builds its rows through create or db.create. The sync tests then install a
 * MappingServer on the application with setOEInstance before calling PushToServer or
 * PullFromServer through db.getOEInstance(). The server keeps what was uploaded and answers with a
 * prepared id map, record list or error, and the asserts read the table back through select and
 * count.
 */
package in.renroza.base.orm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.renroza.salesdiary.master.PartnerCategoryDB;

import in.renroza.base.callbacks.IOdooResponse;
import in.renroza.base.helpers.BaseApplication;
import in.renroza.base.helpers.BaseMainActivity;
import in.renroza.base.helpers.ModulesConfigHelper;
import in.renroza.base.helpers.ServerWrapper;
import in.renroza.base.support.LogHandledExecption;
import in.renroza.base.support.Module;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResponse;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.user.RenrozaUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The ORM through the partner category model (a master table whose parent_id points back into
 * itself and whose child_ids are the inverse): rows, where clauses, relations, and the upload
 * round trip in which the server's id map marks rows synced.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OEDatabaseTest.TestApp.class)
public class OEDatabaseTest {

	/** Stands in for main.App: a logged-in user of company 1 and a server that maps uploads. */
	public static class TestApp extends BaseApplication {
		/**
		 * getOEInstance and getDefaultServerInstance both return the one field that setOEInstance
		 * writes, so a server set in a test serves every later call in that test.
		 */
		public ServerWrapper getOEInstance() { return mOEInstance; }
		public void setOEInstance(ServerWrapper instance) { mOEInstance = instance; }
		/**
		 * The MID is built as "demo_" + key + "_" + id, so the second local category (id -2) of
		 * res_partner_category gets "demo_res_partner_category_-2", as the first test checks.
		 */
		public String GenerateMID(Context context, String key, long id) { return "demo_" + key + "_" + id; }
		public BaseMainActivity getMain() { return null; }
		public void setMainActivity(BaseMainActivity activity) { }
		public ServerWrapper getDefaultServerInstance(Context context) { return mOEInstance; }
		/**
		 * User id 7 is what the upload test later expects back as the "UID" of the uploaded
		 * params.
		 */
		public OEUser getCurrentUser(Context context) {
			OEUser user = new OEUser();
			user.setCID(1);
			user.setCompanyId(1);
			user.setUserId(7);
			return user;
		}
	}

	/** Answers bulksync with the given id map, as the server does: [{"old_id":…,"new_id":…}]. */
	static class MappingServer extends ServerWrapper {
		/**
		 * idMap must be set before a push, since callCustomMethod returns it as the "records" of
		 * the reply; uploaded holds the params of the last call.
		 */
		JSONArray idMap;
		JSONObject uploaded;

		MappingServer(Context context) { super(context); }

		/**
		 * Model, method and kwargs are ignored: every call is answered with the same id map, and a
		 * JSON failure while building the reply gives null.
		 */
		public OdooSyncResponse callCustomMethod(String model, String method, JSONObject params, HashMap<String, Object> kwargs,
				HashMap<String, Object> context, IOdooResponse callbacks, OdooSyncResponse response) {
			try {
				uploaded = params;
				OdooResponse reply = new OdooResponse();
				reply.result = new OdooResult(new JSONObject().put("records", idMap));
				response.setResponse(reply);
				return response;
			} catch (Exception e) {
				return null;
			}
		}

		/**
		 * Each column's value is read from the cursor as a string under the column's own name.
		 */
		public Object createRowDataforSync(OEColumn column, Cursor cursor) {
			return cursor.getString(cursor.getColumnIndex(column.getName()));
		}

		/**
		 * Answers no search; the pull test overrides this with two fixed records.
		 */
		public OdooSyncResponse searchRead(String model, List<OEColumn> fields, ODomain domain, int offset, int limit,
				String sort, IOdooResponse callbacks, OdooSyncResponse response) { return null; }
		public OEUser mobile_login(String u, String p, String ph, String otp, String type, String token, String sso, Bundle b) { return null; }
		public boolean isUserAuthenticated(OEUser user) { return true; }
		public RenrozaUser authenticate(String key, String u, String p, String ph, String otp, String device, String type,
				String token, String sso, Bundle b) { return null; }
	}

	Context context;
	PartnerCategoryDB db;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// The instance is not kept, so only what its constructor does with these overrides
		// matters: no modules, and SyncDB plus PartnerCategoryDB as the base models.
		new ModulesConfigHelper(context) {
			public ArrayList<Module> getModules() { return new ArrayList<Module>(); }
			public List<OEDBHelper> getBaseModels() throws Exception {
				return Arrays.<OEDBHelper>asList(new SyncDB(mContext), new PartnerCategoryDB(mContext));
			}
		};
		db = new PartnerCategoryDB(context);
		// The tests below expect an empty table after this: the first new row gets id -1, and
		// count() after the pull is 2.
		db.delete();
	}

	/**
	 * A parentId of 0 means no parent; for such a row the parent_id record browses to null.
	 */
	private long create(String name, Object parentId) throws Exception {
		OEValues values = new OEValues();
		values.put("name", name);
		values.put("parent_id", parentId);
		return db.create(values);
	}

	@Test
	public void rowsAreCreatedSelectedUpdatedAndDeleted() throws Exception {
		long root = create("Beverages", 0);
		long child = create("Juices", root);
		// new local rows count down from -1 and get a MID from the application
		assertEquals(-1, root);
		assertEquals(-2, child);
		assertEquals("demo_res_partner_category_-2", db.select((int) child).getString("mid"));

		// No row is named "Tea", so of the two bound names only "Juices" matches and one row comes
		// back.
		List<OEDataRow> rows = db.select("name = ? OR name = ?", new String[] { "Juices", "Tea" });
		assertEquals(1, rows.size());
		OEM2ORecord parent = rows.get(0).getM2ORecord("parent_id");
		assertEquals(-1, parent.getID());
		assertEquals("Beverages", parent.browse().getString("name"));
		assertNull(db.select((int) root).getM2ORecord("parent_id").browse());
		assertEquals("Juices", db.select((int) root).getO2MRecord("child_ids").browseEach().get(0).getString("name"));

		OEValues values = new OEValues();
		values.put("name", "Fruit Juices");
		db.update(values, (int) child);
		assertEquals("Fruit Juices", db.select((int) child).getString("name"));
		// The bound parameter is the text of the root id, "-1", and only the child points at it.
		assertEquals(1, db.count("parent_id = ?", new String[] { "" + root }));

		// delete returns the number of rows removed, here the single child.
		assertEquals(1, db.delete((int) child));
		assertEquals(0, db.count("parent_id = ?", new String[] { "" + root }));
	}

	@Test
	public void unsyncedRowsAreUploadedAndMarkedSyncedUnderTheServerIds() throws Exception {
		long root = create("Beverages", 0);
		long child = create("Juices", root);
		OEValues synced = new OEValues();
		synced.put("id", 9);
		synced.put("name", "Snacks");
		// Created with SYNCED status and the server id 9, this row is not picked for upload below.
		db.create(synced, OEDatabase.SYNC_STATUS.SYNCED);

		MappingServer server = new MappingServer(context);
		((BaseApplication) context.getApplicationContext()).setOEInstance(server);

		// only the two local rows are picked; allowInvalid keeps the row whose parent is still local
		JSONArray data = db.SelectForUpload(false, true).getJSONArray("data");
		assertEquals(2, data.length());
		assertEquals(root, data.getJSONObject(0).getLong("id"));
		assertEquals(child, data.getJSONObject(1).getLong("id"));

		// Maps the local ids -1 and -2 to the server ids 41 and 42.
		server.idMap = new JSONArray("[{\"old_id\":-1,\"new_id\":41},{\"old_id\":-2,\"new_id\":42}]");
		// PushToServer returns 2, the two rows that were uploaded and mapped.
		assertEquals(2, db.getOEInstance().PushToServer(db.SelectForUpload(false, true)));
		assertEquals(7, server.uploaded.getInt("UID"));

		// Once both rows are marked synced, nothing is left to upload and SelectForUpload returns
		// null.
		assertNull(db.SelectForUpload(false, true));
		// The root is now found under its server id 41 with sync_status "0".
		assertEquals("0", db.select(41).getString("sync_status"));
		// the child follows its parent's new id
		assertEquals(41, db.select(42).getM2ORecord("parent_id").getID());
	}

	@Test
	public void categoriesWhoseParentsPointAtEachOtherArePulledOnce() throws Exception {
		// Record 1's parent is 2 and record 2's parent is 1, so following parents from either one
		// loops back.
		MappingServer server = new MappingServer(context) {
			public OdooSyncResponse searchRead(String model, List<OEColumn> fields, ODomain domain, int offset, int limit,
					String sort, IOdooResponse callbacks, OdooSyncResponse response) {
				try {
					OdooResponse reply = new OdooResponse();
					reply.result = new OdooResult(new JSONObject().put("records", new JSONArray(
							"[{\"id\":1,\"name\":\"Beverages\",\"parent_id\":2},{\"id\":2,\"name\":\"Juices\",\"parent_id\":1}]")));
					response.setResponse(reply);
					return response;
				} catch (Exception e) {
					return null;
				}
			}
		};
		((BaseApplication) context.getApplicationContext()).setOEInstance(server);

		// Pulling id 1 must end with two rows and stop, since each record is stored only once.
		db.getOEInstance().PullFromServer(Arrays.<Object>asList(1));
		assertEquals(2, db.count());
		assertEquals(2, db.select(1).getM2ORecord("parent_id").getID());
	}

	@Test
	public void aPlainTextUploadErrorIsReportedAsAHandledError() throws Exception {
		create("Beverages", 0);
		MappingServer server = new MappingServer(context) {
			public OdooSyncResponse callCustomMethod(String model, String method, JSONObject params, HashMap<String, Object> kwargs,
					HashMap<String, Object> context, IOdooResponse callbacks, OdooSyncResponse response) {
				try {
					OdooResponse reply = new OdooResponse();
					// The reply carries a plain-text "error" instead of an id map.
					reply.result = new OdooResult(new JSONObject().put("error", "Error:Bad Request, Code : 400"));
					response.setResponse(reply);
					return response;
				} catch (Exception e) {
					return null;
				}
			}
		};
		((BaseApplication) context.getApplicationContext()).setOEInstance(server);

		// The push must throw LogHandledExecption with the general support message; fail() is
		// reached only if no exception is thrown.
		try {
			db.getOEInstance().PushToServer(db.SelectForUpload(false, true));
			fail();
		} catch (LogHandledExecption e) {
			assertEquals("Error Occured While Accessing Server, Please Contact Support team.", e.getMessage());
		}
	}
}
