/*
 * Keeps one local SQLite table per server model and moves rows between that table, the server and
 * many-to-many relation tables. Subclasses supply the model name and columns through OEDBHelper.
 * The table name is the model name with dots turned into underscores. Every row also carries id,
 * mid, cid, sync_status, create_time and error_status. Writes go through getContentValues, which
 * separates plain columns from many-to-many values; the row is stored first and its link rows are
 * written afterwards by manageMany2ManyRecords. sync_status holds a SYNC_STATUS ordinal, which
 * upload selection, cleanup and error marking filter on. Rows created locally get ids of -1 or
 * lower, while server rows keep their positive ids. Per-table sync times are kept in SyncDB.
 */
package in.renroza.base.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.helpers.BaseApplication;
import in.renroza.base.helpers.ServerWrapper;
import in.renroza.base.orm.OEM2MIds.Operation;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.FieldsEnum;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.ErrorObject;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OEDBHelper itself and stores itself as mDBHelper, so every model-column and
 * model-name lookup below runs through the subclass's overrides.
 */
public abstract class OEDatabase implements OEDBHelper {

	/**
	 * Static, so every subclass logs under the OEDatabase tag, not under its own class name.
	 */
	public static final String TAG = OEDatabase.class.getSimpleName();
	public static final BaseLogger aLog = BaseLogger.getLogger(TAG);

	// Databse and oehelper delegate object
	public OEDBHelper mDBHelper = null;
	/**
	 * Needed for the SQLite helper, the current OEUser and the BaseApplication casts; the
	 * constructor rejects null, so it is never null afterwards.
	 */
	protected Context mContext = null;

	// DB columns defined in lower class
	protected List<OEColumn> mColumns = null;

	/**
	 * Every read and write in this class goes through this helper, including the relation tables
	 * and the child tables reached through one-to-many columns.
	 */
	protected OESQLiteHelper sqlHelper = null;

	
	// OpenERP Library object
	OEHelper mOEHelper = null;

	// Non oneToMany Columns cache
	List<OEColumn> dbColoumnsWithOutO2M = null;

	/**
	 * The ordinal is what gets stored (SYNCED = 0, UN_SYNCED = 1), so reordering these constants
	 * would change the meaning of rows already on disk.
	 */
	public enum SYNC_STATUS {
		SYNCED, UN_SYNCED
	}

	// Company ID
	private int mCID = 0;

	/**
	 * Defaults to false; a subclass may override it.
	 */
	public boolean isTrackEvent() {
		return false;
	}

	/**
	 * getTableName is called during construction, so the subclass's getModelName runs before the
	 * subclass's own field initializers; it must not depend on them.
	 */
	public OEDatabase(Context context) throws Exception {

		if (context == null) {
			throw new Exception("Invalid Context!!!");
		}

		mContext = context;
		mDBHelper = this;
		sqlHelper = OESQLiteHelper.getInstance(mContext);

		String modelname = getTableName();

		if (modelname == null) {
			aLog.error("get model returned null");
		}
	}

	/**
	 * Joins street, street2, area name, zip and zone name with " , ". A part is appended only when
	 * its field or linked row exists, and the first part gets no leading separator. Example:
	 * street "12 Main", no street2, area "North", zip "560001", no zone gives "12 Main , North ,
	 * 560001". Any exception is logged and the parts gathered so far are kept. An empty result
	 * becomes "Not Specified".
	 */
	public static String getAddressString(OEDataRow row) {
		String strAddress = "";

		try {

			strAddress = (row.hasField("street") ? (""+row.getString("street")) : "");

			if (row.hasField("street2")) {
				if (strAddress.equals("")) {
					strAddress = strAddress + row.getString("street2");
				} else {
					strAddress = strAddress + " , "
							+ row.getString("street2");
				}
			}

			// The area name comes from browsing the linked many-to-one row; it is skipped when the
			// link has no value or the browsed row has no name field.
			OEM2ORecord area = row.getM2ORecord("area_id");
			if (area != null && area.getValue()!=null) {
				OEDataRow row1 = area.browse();
				if (row1.hasField("name") ) {
					if (strAddress.equals("")) {
						strAddress = strAddress + row1.getString("name");
					} else {
						strAddress = strAddress + " , " + row1.getString("name");
					}
				}
			}

			if (row.hasField("zip") ) {
				if (strAddress.equals("")) {
					strAddress = strAddress + row.getString("zip");
				} else {
					strAddress = strAddress + " , " + row.getString("zip");
				}
			}

			OEM2ORecord city = row.getM2ORecord("zone_id");
			if (city != null && city.getValue()!=null) {
				OEDataRow row1 = city.browse();
				if (row1.hasField("name") ) {
					if (strAddress.equals("")) {
						strAddress = strAddress + row1.getString("name");
					} else {
						strAddress = strAddress + " , " + row1.getString("name");
					}
				}
			}

		} catch (Exception e) {
			aLog.error(e);
		}

		if (strAddress.equalsIgnoreCase("")) {
			return "Not Specified";
		} else {
			return strAddress;
		}
	}

	/**
	 * Keeps only positive ids. create gives local rows ids of -1 or lower, so the result lists
	 * rows that carry server ids. Rows whose id read throws are logged and skipped.
	 */
	public static List<Object> getSyncedIds(List<OEDataRow> rows){

		List<Object> ids = new ArrayList<Object>();
		for(OEDataRow row :rows){
			try {
				int id = row.getInt("id");
				if(id>0){
					ids.add(row.getInt("id"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ids;
	}

	/**
	 * Makes one SpinnerObject from id and name per row; rows that throw are printed and left out,
	 * so the result can be shorter than the input.
	 */
	public static List<SpinnerObject> getSpinnerObjects(List<OEDataRow> rows){

		List<SpinnerObject> spinnerObjects = new ArrayList<SpinnerObject>();
		for(OEDataRow row :rows){
			try {
				spinnerObjects.add(new SpinnerObject(row.getInt("id"),row.getString("name")));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return spinnerObjects;
	}

	/**
	 * Reads the id behind the named many-to-one column and keeps it only if positive; rows where
	 * the lookup throws are skipped silently.
	 */
	public static List<Object> getM2OIds(List<OEDataRow> rows,String column_name){

		List<Object> ids = new ArrayList<Object>();
		for(OEDataRow row :rows){
			try {
				int id = row.getM2ORecord(column_name).getID();
				if(id>0){
					ids.add(id);
				}
			} catch (Exception e) {
				
			}
		}
		return ids;
	}

	/**
	 * Same filtering as getM2OIds, but returned as comma-joined text. Example: linked ids 3, 0, 7
	 * build "3,7,", and the trailing comma is cut to give "3,7". If nothing qualifies the result
	 * is "".
	 */
	public static String getM2OIdsAsString(List<OEDataRow> rows,String column_name){
		String ids ="";
		for(OEDataRow row :rows){
			try {
				int id = row.getM2ORecord(column_name).getID();
				if(id>0){
					ids = ids+id+",";
				}
			} catch (Exception e) {
				
			}
		}
		if(!ids.equalsIgnoreCase("")){
			ids = ids.substring(0, ids.length()-1);
		}
		return ids;
	}

	/**
	 * @return Model name with dots replaced by underscores
	 */
	public String GetStandardizedModelPath() {
		// Sent as the "model" key of the upload payload built by SelectForUpload. A model name
		// a.b.c becomes a_b_c.
		return modelName().replace(".", "_");
	}

	public String modelName(){
		// Routed through mDBHelper, which is this instance, so the subclass's getModelName decides
		// the value.
		return mDBHelper.getModelName();
	}

	/**
	 * Calls getTableName through mDBHelper and replaces dots again, so even an override that
	 * returns a dotted name yields an underscored table name.
	 */
	public String tableName() {
		return mDBHelper.getTableName().replaceAll("\\.", "_");
	}

	// Implementation of the OEDBHelper Interface
	@Override
	public String getTableName() {
		if (mDBHelper.getModelName() == null) {
			aLog.error("getTableName()");
		}

		// The default table name is the model name with every dot replaced by an underscore.
		return mDBHelper.getModelName().replaceAll("\\.", "_");
	}

	/**
	 * Matches names case-insensitively and returns the first match, or null when no model column
	 * has that name.
	 */
	@Override
	public OEColumn getModelColumn(String key) throws Exception{
		for (OEColumn column : getModelColumns()) {
			if (column.getName().equalsIgnoreCase(key)) {
				return column;
			}
		}
		return null;
	}

	// ////////////////////////////////////////////////
	// CRUD Operation
	// ///////////////////////////////////////////////
	// Return total count of records
	public int count() {
		// Passing null where and args counts every row in the table.
		return count(null, null);
	}

	/**
	 * The unchecked cast hands back the Integer ids from the static getSyncedIds, so callers
	 * should use T = Integer. select() reads the whole table first.
	 */
	public <T> List<T> getSyncedIds(){
		return (List<T>) getSyncedIds(select());
	}

	// Return total count of records
	public int countRaw(String fields, String where) {
		// fields and where are pasted into the SQL text, and the first column of the first row is
		// returned as an int. where is required, since it always follows WHERE. Example:
		// countRaw("count(*)", "cid = 2").
		String query = "SELECT " + fields + " FROM " + tableName()
				+ " WHERE " + where;

		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		int count = 0;
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		if (cursor != null)
			cursor.close();
		return count;
	}


	/**
	 * Returns the id of a row that matches id and, when mid is non-empty, mid as well; otherwise
	 * null. createORReplace passes "" for mid when the incoming mid is unusable, so such rows are
	 * matched on id alone.
	 */
	public Integer fetchExisitingRecordId(String id,String mid){
		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		String extraWhere = "";
		List<String> args = new ArrayList<String>();

		// Values are bound as arguments instead of being concatenated
		String idWhere = " where id = null";
		if(id != null){
			idWhere = " where id = ?";
			args.add(id);
		}

		if(mid!=null && !mid.equalsIgnoreCase("")){
			extraWhere =" and mid = ?";
			args.add(mid);
		}


		// Only the first matching row is used, and its id column is read as an int.
		Cursor c = RawQuery("Select id,mid from " + tableName() + idWhere+extraWhere,
				args.toArray(new String[args.size()]));
		Integer record_id = null;
		if (c.moveToFirst()) {
			record_id = c.getInt(0);
		}

		if (c != null)
			c.close();

		return record_id;

	}

	// Return total count of records
	public int count(String where, String[] whereArgs) {

		// When there is no where clause the args are dropped, so stray arguments are never sent to
		// SQLite. The other query helpers below repeat this rule.
		if (where == null) {
			whereArgs = null;
		}

		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		Cursor cursor = db.query(tableName(),
				new String[] { "count(*) as total" }, where, whereArgs, null,
				null, null);
		int count = 0;
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		if (cursor != null)
			cursor.close();
		return count;
	}

	/**
	 * Updating by id marks the row UN_SYNCED, which makes SelectForUpload pick it up as a local
	 * edit.
	 */
	public int update(OEValues values, long rowId) throws Exception {
		return update(values, "id = ?", new String[] { "" + rowId },
				SYNC_STATUS.UN_SYNCED);
	}

	public int update(OEValues values, int rowId, SYNC_STATUS state)
			throws Exception {
		return update(values, "id = ?", new String[] { "" + rowId }, state);
	}

	/**
	 * Matches on the mid column, not the id, so it works for a row whose id has not been learned
	 * yet.
	 */
	public int updateWithMID(OEValues values, String rowId, SYNC_STATUS state)
			throws Exception {
		return update(values, "mid = ?", new String[] { "" + rowId }, state);
	}

	/**
	 * Wraps the single linked id in a list and delegates; the operation still applies only to that
	 * one link.
	 */
	public void updateManyToManyRecords(String key,
										Operation operation, int rowId, int m2mId) throws Exception {
		List<Integer> records = new ArrayList<Integer>();
		records.add(m2mId);
		updateManyToManyRecords(key,operation,rowId,records);
	}

	/**
	 * The key must name a many-to-many model column. findFieldM2MObject returns null for an
	 * unknown key, and manageMany2ManyRecords then fails on that null.
	 */
	public void updateManyToManyRecords(String key,
										Operation operation, int rowId, List<Integer> Records)
			throws Exception {
		manageMany2ManyRecords(findFieldM2MObject(key), operation, rowId,
				Records);
	}

	public int update(OEValues values, String where, String[] whereArgs,
					  SYNC_STATUS state) throws Exception {
		HashMap<String, Object> ref_objects;
		if (where == null) {
			whereArgs = null;
		}

		// A null state leaves sync_status unchanged. Any other state overwrites it, even when the
		// caller put sync_status in values.
		if (state != null) {
			values.put("sync_status", state.ordinal());
		}

		// error_status is reset to "" unless the caller supplies it, so a plain update clears an
		// earlier error mark. MarkError sets it explicitly.
		if (!values.contains("error_status")) {
			values.put("error_status", "");
		}

		// mid cannot be changed through update; it is dropped unless its value is "unlink".
		// Example: {mid:"abc"} is removed, while {mid:"unlink"} is written.
		if (values.contains("mid") && !values.get("mid").equals("unlink")) {
			values.remove("mid");
		}

		SQLiteDatabase db = sqlHelper.getWritableDatabase();
		// getContentValues returns the plain columns under "cValues" and the many-to-many values
		// under "m2mObjects".
		ref_objects = getContentValues(values);

		ContentValues valuesToInsert = (ContentValues) ref_objects
				.get("cValues");
		// The single UPDATE is wrapped in its own transaction; the link rows written afterwards
		// use separate transactions.
		db.beginTransaction();
		int count = db.update(tableName(), valuesToInsert, where, whereArgs);
		db.setTransactionSuccessful();
		db.endTransaction();

		// Many to Many Entry
		if (ref_objects.containsKey("m2mObjects")) {
			// getContentValues always puts this key, sometimes with an empty list. For each
			// many-to-many value, the rows matching the same where are selected again after the
			// update, and their links are rewritten.
			List<HashMap> m2mObjects = (List<HashMap>) ref_objects
					.get("m2mObjects");
			for (HashMap objects : m2mObjects) {

				OEManyToMany m2mObject = (OEManyToMany) objects
						.get("m2mObject");

				List<OEDataRow> records = select(where, whereArgs);
				for (OEDataRow row : records) {
					int id = row.getInt("id");

					// REPLACE deletes every existing link of the row before inserting the given
					// ids. An OEM2MIds value carries its own operation, and that operation wins.
					manageMany2ManyRecords(m2mObject,
							Operation.REPLACE, id,
							objects.get("m2mRecordsObj"));
				}
			}
		}

		return count;
	}

	public List<Long> createORReplace(List<OEValues> rows, SYNC_STATUS syncStatus) throws Exception {
		return createORReplace(rows,false,syncStatus);
	}
	/**
	 * Upserts server records. Rows with id 0 or below are skipped, because they are not server
	 * records. A mid of null, "null" or "false" is ignored, so matching uses id alone. A matched
	 * row is updated under its existing id; an unmatched row is created keeping the server id. The
	 * returned list holds one id per processed row, in input order.
	 */
	public List<Long> createORReplace(List<OEValues> rows,boolean removeNotFound, SYNC_STATUS syncStatus) throws Exception {
		List<Long> newCreateIds = new ArrayList<>();
		for(OEValues newData : rows){
			long odoo_id = newData.getInt("id");
			if(odoo_id<=0){
				continue;
			}

			String mid = "";
			if(newData.contains("mid")&&newData.get("mid")!=null
					&& !newData.getString("mid").equalsIgnoreCase("null") &&
					!newData.getString("mid").equalsIgnoreCase("false")){
				mid = newData.getString("mid");
			}
			Integer existedId = fetchExisitingRecordId(newData.getString("id"),mid);
			if(existedId == null){
				newCreateIds.add(odoo_id);
				create(newData,syncStatus);
			}else{
				newCreateIds.add((long)existedId);
				update(newData,existedId,syncStatus);
			}

		}
		// Deletes rows whose id is not in the returned list, only among SYNCED rows (the
		// RemoveDataRaw default), so unsynced local rows stay. Example: [5, 9] becomes "id not in
		// (5, 9)".
		if(removeNotFound){
			RemoveDataRaw("id not in ("+newCreateIds.toString().replace("[","").replace( "]","")+")");
		}

		return newCreateIds;
	}

	public long create(OEValues values) throws Exception {
		// Defaults to UN_SYNCED, so the new row is queued for upload.
		return create(values, SYNC_STATUS.UN_SYNCED);
	}

	/**
	 * create values in database based on sync state provided
	 * 
	 * @param values
	 *            OEValues object
	 * @param state
	 *            SYNC_STATUS
	 * @return
	 * @throws Exception
	 */
	public long create(OEValues values, SYNC_STATUS state) throws Exception {

		// A sync_status already present in values wins over the state argument.
		if (!values.contains("sync_status")) {
			values.put("sync_status", state.ordinal());
		}

		// create_time is what RemoveOldData compares against when cleaning up aged rows.
		if (!values.contains("create_time")) {
			String time = OEDate.getDate();
			values.put("create_time", time);
		}

		if (!values.contains("error_status")) {
			values.put("error_status", "");
		}

		long id = 0;
		// A supplied id, such as a server id, is kept. Otherwise getNewId allocates one below the
		// current minimum. Example: smallest id -3 gives -4; a table holding only positive ids
		// gives -1.
		if(values.contains("id") && values.get("id") != null){
			id = values.getInt("id");
		}else {
			Integer newId = getNewId();
			id = newId;
			values.put("id",id);
		}

		// A mid that is absent, null, the text "null" or empty is replaced by one BaseApplication
		// generates from the table name and id.
		if(!values.contains("mid") ||
			values.get("mid") == null || values.getString("mid").equalsIgnoreCase("null")||
				values.getString("mid").equalsIgnoreCase("")) {
			values.put("mid", GenerateMID(id));
		}

		// cid comes from the current user's company, cached in mCID after the first non-zero
		// lookup.
		if(!values.contains("cid")|| values.get("cid")==null){
			values.put("cid", getCID());
		}

		HashMap<String, Object> ref_objects = getContentValues(values);
		ContentValues valuesToInsert = (ContentValues) ref_objects
				.get("cValues");
		SQLiteDatabase db = sqlHelper.getWritableDatabase();
		db.beginTransaction();
		db.insert(tableName(), null, valuesToInsert);
		db.setTransactionSuccessful();
		db.endTransaction();

		// Many to Many Entry
		if (ref_objects.containsKey("m2mObjects")) {
			// A create links with ADD, which only inserts links that are missing and deletes none,
			// unless an OEM2MIds value carries another operation.
			@SuppressWarnings("unchecked")
			List<HashMap> m2mObjects = (List<HashMap>) ref_objects
					.get("m2mObjects");
			for (HashMap objects : m2mObjects) {
				OEManyToMany m2mObject = (OEManyToMany) objects
						.get("m2mObject");
				manageMany2ManyRecords(m2mObject,
						Operation.ADD, id, objects.get("m2mRecordsObj"));
			}

		}

		// Returns the logical id column value, either a server id or a negative local id, not the
		// SQLite rowid.
		return id;
	}

	/**
	 * A zero result is not cached, so the user is asked again on the next call until a non-zero
	 * company id is found.
	 */
	public int getCID() {
		if (mCID == 0) {
			mCID = OEUser.current(mContext).getCID();
		}

		return mCID;
	}

	/*
	 * Generates Unique MID for current model
	 */
	public String GenerateMID(long id) {
		// The application context must be a BaseApplication, or this cast throws
		// ClassCastException.
		BaseApplication base = (BaseApplication) mContext.getApplicationContext();
		return base.GenerateMID(mContext,getTableName(),id);
	}

	/**
	 * get Content Values from passed OEValues values
	 * 
	 * @param values
	 * @return HashMap with column name and their value
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private HashMap<String, Object> getContentValues(OEValues values)	throws Exception {
		// The map holds "cValues", a ContentValues of plain columns stored as text, and
		// "m2mObjects", a list of maps that pair the many-to-many definition ("m2mObject") with
		// its raw value ("m2mRecordsObj").
		HashMap<String, Object> ref_objects = new HashMap<String, Object>();
		ContentValues valuesToInsert = new ContentValues();

		List<HashMap> m2mObjects = new ArrayList<HashMap>();
		List<OEColumn> columns = mDBHelper.getModelColumns();

		// Now append default mColumns
		columns.addAll(getDefaultCols());

		for (OEColumn column : columns) {
			String key = column.getName();
			if (values.contains(key)) {

				// && binds tighter than ||. So a value goes to the plain columns when the column
				// is not many-to-many, or when the value is neither an OEM2MIds nor a List. Only a
				// many-to-many column holding a list or OEM2MIds is routed to link handling.
				if (!(values.get(key) instanceof OEM2MIds)
						&& !(values.get(key) instanceof List)
						|| !(column.getType() instanceof OEManyToMany)) {
					// Null values are skipped, so this path never writes SQL NULL. Other values
					// are stored through toString().
					if (values.get(key) != null) {
						valuesToInsert.put(key, values.get(key).toString());
					}

				} else {
					HashMap<String, Object> m2mRows = new HashMap<String, Object>();
					m2mRows.put("m2mObject", findFieldM2MObject(key));
					m2mRows.put("m2mRecordsObj", values.get(key));
					m2mObjects.add(m2mRows);
				}
			} else {
				// company_id is filled from the current user only when values lack it.
				if("company_id".equals(key)){
					valuesToInsert.put(key, OEUser.current(mContext).getCompanyId().toString());
				}
			}
		}
		ref_objects.put("m2mObjects", m2mObjects);
		ref_objects.put("cValues", valuesToInsert);

		return ref_objects;
	}

	/**
	 * Keeps one transaction across all link changes for one row. The relation table, parent column
	 * (foreign_key) and child column (child_key) come from the OEManyToMany definition. An
	 * OEM2MIds value replaces both the operation and the id list. Any other non-List value leaves
	 * the list empty, so REPLACE then just clears the row's links.
	 */
	public void manageMany2ManyRecords(OEManyToMany m2mObject,
									   Operation opt, long id, Object records) {

		String relTable = m2mObject.table_name;
		List<Integer> recordIds = new ArrayList<Integer>();

		if (records instanceof OEM2MIds) {
			opt = ((OEM2MIds) records).getOperation();
			recordIds = ((OEM2MIds) records).getIds();
		}

		if (records instanceof List) {
			recordIds = (List<Integer>) records;
		}

		SQLiteDatabase db = sqlHelper.getWritableDatabase();
		db.beginTransaction();

		String col_one = m2mObject.foreign_key;
		String col_two = m2mObject.child_key;

		// The clear happens before the loop, so REPLACE with ids [4, 7] leaves exactly those two
		// links.
		if (opt == Operation.REPLACE) {
			db.delete(relTable, col_one + " = ?", new String[] { "" + id });
		}

		for (Integer record_id : recordIds) {
			ContentValues values = new ContentValues();
			values.put(col_one, id);
			values.put(col_two, record_id);
			// Link rows are always stored as SYNCED, whatever the parent row's state.
			values.put("sync_status", SYNC_STATUS.SYNCED.ordinal());

			switch (opt) {
				case ADD:
				case APPEND:
				case REPLACE:
					// ADD, APPEND and REPLACE all skip a pair that already exists, so repeated ids
					// never duplicate a link.
					if (!hasRecord(relTable, col_one + " = ? AND "
									+ col_two + " = ?",
							new String[] { "" + id, "" + record_id })) {
						db.insert(relTable, null, values);
					}
					break;
				case REMOVE:
					db.delete(
							relTable,
							col_one + " = ? AND " + col_two + " = ?",
							new String[] { "" + id, "" + record_id });
					break;
			}
		}

		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Counts matching rows in any table and reports whether there is at least one.
	 */
	private boolean hasRecord(String relTable, String where, String[] whereArgs) {

		if (where == null) {
			whereArgs = null;
		}

		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		Cursor cursor = db.query(relTable,
				new String[] { "count(*) as total" }, where, whereArgs, null,
				null, null);

		int count = 0;
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}

		if (cursor != null)
			cursor.close();

		return (count > 0) ? true : false;
	}

	/**
	 * Return OEDBHelper for passed field key
	 * 
	 * @param key
	 * @return OEDBHelper object
	 * @throws Exception
	 */
	@SuppressWarnings("unused")
	private OEDBHelper findFieldModel(String key) throws Exception {

		// Casts the first column with this name to OEManyToMany, so the key must name a
		// many-to-many column or the cast throws.
		for (OEColumn col : mDBHelper.getModelColumns()) {
			if (key.equals(col.getName())) {
				OEManyToMany m2m = (OEManyToMany) col.getType();
				return m2m.getDBHelper();
			}
		}

		return null;
	}

	/**
	 * Returns null for an unknown key. A key that names a non-many-to-many column throws
	 * ClassCastException.
	 */
	private OEManyToMany findFieldM2MObject(String key) throws Exception {

		for (OEColumn col : mDBHelper.getModelColumns()) {
			if (key.equals(col.getName())) {
				return (OEManyToMany) col.getType();
			}
		}
		return null;
	}

	public int delete() {
		// With no filter, every row and all of its links are removed.
		return delete(null, null);
	}

	public int delete(String where) {
		return delete(tableName(), where, null);
	}

	public int delete(int rowId) {
		// Matches the logical id column; pass a local negative id to remove an unsynced row.
		return delete("id = ?", new String[] { "" + rowId });
	}

	public int delete(String where, String[] whereArgs) {
		return delete(tableName(), where, whereArgs);
	}

	/**
	 * Delete records fron main table and also relation records scheduled for
	 * removal
	 * 
	 * @param tableName
	 * @param where
	 * @param whereArgs
	 * @return No of records deleted
	 */
	private int delete(String tableName, String where, String[] whereArgs) {
		// Links are removed first, each row in its own transaction, and then the main rows in one
		// transaction. If anything throws, 0 is returned, and links already removed stay removed.
		if (where == null) {
			whereArgs = null;
		}
		try {
			int deletedCount = 0;
			if (deleteMany2ManyRecord(select(where, whereArgs))) {

				SQLiteDatabase db = sqlHelper.getWritableDatabase();
				db.beginTransaction();
				deletedCount = db.delete(tableName, where, whereArgs);
				db.setTransactionSuccessful();
				db.endTransaction();

			}
			return deletedCount;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * For each row and each many-to-many column, the linked ids are read with browseEach and
	 * removed with REMOVE. Returns true unless something throws.
	 */
	private boolean deleteMany2ManyRecord(List<OEDataRow> rows) throws Exception {

		for (OEDataRow row : rows) {
			int id = row.getInt("id");

			for (OEColumn column : getModelColumns()) {

				if (column.getType() instanceof OEManyToMany) {
					List<Integer> ids = new ArrayList<Integer>();
					OEM2MRecord m2mRecord = row.getM2MRecord(column
							.getName());

					for (OEDataRow mRow : m2mRecord.browseEach()) {
						ids.add(mRow.getInt("id"));
					}

					manageMany2ManyRecords(
							findFieldM2MObject(column.getName()),
							Operation.REMOVE, id, ids);
				}
			}
		}

		return true;
	}

	@Override
	public List<OEDataRow> select() {
		return select(null, null, null, null, null);
	}

	@Override
	public OEDataRow select(int rowId) {
		try {
			List<OEDataRow> rows = select("id = ?",
					new String[] { "" + rowId }, null, null, null);
			if (rows.size() > 0) {
				return rows.get(0);
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * An int argument selects by id and a String argument by mid, so select(5) and select("5")
	 * search different columns.
	 */
	public OEDataRow select(String mid) {
		try {
			List<OEDataRow> rows = select("mid = ?",
					new String[] { "" + mid }, null, null, null);
			if (rows.size() > 0) {
				return rows.get(0);
			}
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public List<OEDataRow> select(String where, String[] selectionArgs) {
		return select(where, selectionArgs, null, null, null);
	}

	// ////////////////////////////////////////////////
	// Utility Methods
	// ///////////////////////////////////////////////

	// Default age is Auto_Cleanup_Frequency_inDays()
	@Override
	public int RemoveOldData() {
		// The default age comes from Auto_Cleanup_Frequency_inDays, which is 2 days unless
		// overridden.
		return RemoveOldData(Auto_Cleanup_Frequency_inDays());
	}

	// Days before to delete records
	@Override
	public int RemoveOldData(int age) {
		// Removes only SYNCED rows whose create_time is earlier than the cutoff date from
		// OEDate.getDateBefore, so pending local edits survive cleanup.
		return RemoveOldData(" create_time < ?",
				new String[] { OEDate.getDateBefore(age) }, SYNC_STATUS.SYNCED);
	}

	// Days before to delete records
	@Override
	public int RemoveOldData(int age, String colName) {
		// Same as above, but compares the given column instead of create_time.
		return RemoveOldData(colName + " < ?",
				new String[] { OEDate.getDateBefore(age) }, SYNC_STATUS.SYNCED);
	}

	/**
	 * Targets UN_SYNCED rows older than the cutoff, so this discards local changes that were never
	 * uploaded.
	 */
	public int RemoveUnsyncedData(int age) {
		return RemoveOldData(" create_time < ?",
				new String[] { OEDate.getDateBefore(age) },
				SYNC_STATUS.UN_SYNCED);
	}

	public void RemoveAllData() {
		delete();
	}

	/**
	 * sync_status is always added to the filter. The matching rows are listed first; their SYNCED
	 * children in each one-to-many table are deleted, and then the rows themselves. Any exception
	 * is logged and the count gathered so far, usually 0, is returned.
	 */
	@Override
	public int RemoveOldData(String where, String[] whereArgs, SYNC_STATUS state) {
		int deleteCount = 0;
		try {
			List<String> argsList;
			if (where == null) {
				where = " sync_status = ? ";
				whereArgs = new String[] { "" + state.ordinal() };
			} else {
				where += " AND sync_status = ? ";
				argsList = new ArrayList<String>();
				// whereArgs must be non-null whenever where is given; Arrays.asList(null) throws,
				// and the method then logs and returns 0.
				argsList.addAll(Arrays.asList(whereArgs));
				argsList.add("" + state.ordinal());
				whereArgs = argsList.toArray(new String[argsList.size()]);
			}

			SQLiteDatabase db = sqlHelper.getReadableDatabase();

			List<OEDataRow> removelist = select(where, whereArgs);
			String ids = "";
			for (OEDataRow row : removelist) {
				ids = ids + "," + row.getInt("id");
			}
			// Removes the leading comma: ",3,8" becomes "3,8", ready for the IN clause below.
			ids = ids.replaceFirst(",", "");
			if (removelist.size() > 0) {

				for (OEColumn col : getModelColumns()) {
					if (col.getType() instanceof OEOneToMany) {
						@SuppressWarnings("unchecked")
						OEDatabase dBase = (OEDatabase) ((OEOneToMany) col
								.getType()).getDBHelper();

						// The child column named by refTableColumnName holds this table's ids, so
						// every child pointing at a removed row is deleted, but only if SYNCED.
						String delWhere = ((OEOneToMany) col.getType()).refTableColumnName
								+ " in ( " + ids + " ) AND sync_status = ? ";
						dBase.delete(delWhere,
								new String[] { "" + SYNC_STATUS.SYNCED.ordinal() });
					}
				}
				deleteCount = db.delete(getTableName(), where, whereArgs);
			}
		} catch (Exception e) {
			aLog.error("RemoveOldData:" + e.getMessage());
		}
		return deleteCount;
	}

	public int RemoveDataRaw(String where) {
		return RemoveDataRaw(where,SYNC_STATUS.SYNCED);
	}
	/**
	 * The state ordinal is appended as literal text, so "id > 0" becomes "id > 0 AND sync_status =
	 * 0". A null state keeps where as given. Each row is removed through delete(int), which also
	 * clears its links, and the counts are summed.
	 */
	public int RemoveDataRaw(String where,SYNC_STATUS state) {
		int deleteCount = 0;
		try {
			if(state!=null){
				where = where+" AND sync_status = "+state.ordinal();
			}
			List<OEDataRow> removelist = selectRaw(where);
			for (OEDataRow row : removelist) {
				try {
					deleteCount = deleteCount + delete(row.getInt("id"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			aLog.error("RemoveOldData:" + e.getMessage());
		}
		return deleteCount;
	}

	/**
	 * Returns the id column of every row matching the filter, in query order.
	 */
	public List<Integer> ids(String where, String[] whereArgs) {
		List<Integer> integers = new ArrayList<Integer>();
		for(OEDataRow row: select(where,whereArgs)){
			integers.add(row.getInt("id"));
		}
		return integers;
	}

	@Override
	public List<Integer> ids() {
		return ids(null, null);
	}

	/**
	 * Same as ids() for the whole table, but packed in a JSONArray for sending to the server.
	 */
	public JSONArray json_ids() {
		JSONArray integers = new JSONArray();
		for(OEDataRow row: select()){
			integers.put(row.getInt("id"));
		}
		return integers;
	}

	/**
	 * Returns MIN(id), with any positive result clamped to 0, so the value is never above zero.
	 * Example: min -3 gives -3; min 4 gives 0. On a query error it logs and returns 0.
	 */
	public Integer smallestId(){

		Integer min_id = 0;
		Cursor c = null;
		try {
			c = RawQuery("SELECT MIN(id) FROM "+getTableName()+";");
			if(c.moveToFirst()) {
				min_id = c.getInt(0);
			}

		} catch (Exception e) {
			aLog.error("Fetching max(rowid) ->" + e.getMessage());
		}

		if(c != null) {
			try{
				c.close();
			}catch (Exception e){
				aLog.error("Fetching max(rowid) ->" + e.getMessage());
			}

		};

		if(min_id>0){
			min_id = 0;
		}
		return min_id;
	}

	/**
	 * Scans the rows of selectRaw(where) and keeps the largest value of column_name. The start
	 * value is 0, so negative values never win, and rows without the field or whose read throws
	 * are skipped.
	 */
	public int getBiggest(String column_name,String where){

		List<OEDataRow> rows = selectRaw(where);
		Integer id = 0;
		for(OEDataRow row:rows){
			try {
				if(row.hasField(column_name) && row.getInt(column_name) > id){
					id = row.getInt(column_name);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return id;
	}

	public Integer getNewId(){
		// One below smallestId(), so a new local id is -1 or lower and never collides with a
		// positive server id.
		return smallestId() - 1;
	}

	public JSONObject SelectErrorUpload(boolean addExtraColumns, boolean allowInvalid ,boolean isRaw) throws Exception {
		// Selects SYNCED rows carrying a non-empty error_status, the state MarkError(ErrorObject)
		// leaves behind. The flags are passed on unchanged.
		return SelectForUpload(" sync_status=? and error_status!=''",
				new String[] { "" + SYNC_STATUS.SYNCED.ordinal() },addExtraColumns,allowInvalid,isRaw);
	}

	public JSONObject SelectErrorUpload(boolean addExtraColumns, boolean allowInvalid ,boolean isRaw,String where,String[] whereArgs) throws Exception {
		return SelectForUpload(where, whereArgs,addExtraColumns,allowInvalid,isRaw);
	}

	/**
	 * Select all and convert in to json format
	 * @return JSONObject with databased columns and id
	 */
	public JSONObject SelectForUpload() throws Exception {
		// Five nulls resolve to the where/groupBy/having/order overload, because the boolean
		// overloads cannot take null.
		return SelectForUpload(null,null,null,null,null);
	}

	public JSONObject SelectForUpload(boolean addExtraColumns) throws Exception {
		return SelectForUpload(null,null,addExtraColumns);
	}

	public JSONObject SelectForUpload(int limit) throws Exception {
		// limit caps how many rows the query returns, and with isRaw false only UN_SYNCED rows are
		// read.
		return SelectForUpload(null, null,null,null,null,null,limit,false,false,false);
	}

	public JSONObject SelectForUpload(boolean addExtraColumns,boolean allowInvalid) throws Exception {
		return SelectForUpload(null,null,addExtraColumns,allowInvalid,false);
	}

	/**
	 * Select raw selection and convert in to json format
	 * @param isRaw : if true do not add anymore where conditions with sync status
	 * @return JSONObject with databased columns and id
	 */
	public JSONObject SelectForUpload(boolean addExtraColumns,boolean allowInvalid ,boolean isRaw) throws Exception {
		return SelectForUpload(null,null,addExtraColumns,allowInvalid,isRaw);
	}

	/**
	 * Select selection and convert in to json format
	 * @return JSONObject with databased columns and id
	 */
	public JSONObject SelectForUpload(String where, String[] whereArgs,boolean addExtraColumns) throws Exception {
		// With isRaw false the UN_SYNCED filter is added; rows with invalid many-to-one values are
		// dropped, since allowInvalid is false.
		return SelectForUpload(null,where,whereArgs,null,null,null,0,addExtraColumns,false,false);
	}

	/**
	 * Select raw selection and convert in to json format
	 * @param isRaw : if true do not add anymore where conditions with sync status
	 * @return JSONObject with databased columns and id
	 */
	public JSONObject SelectForUpload(String where, String[] whereArgs,boolean addExtraColumns,boolean allowInvalid ,boolean isRaw) throws Exception {
		return SelectForUpload(null,where,whereArgs,null,null,null,0,addExtraColumns,allowInvalid,isRaw);
	}

	/**
	 * Select selection and convert in to json format
	 * @return JSONObject with databased columns and id
	 */
	public JSONObject SelectForUpload(String where, String[] whereArgs,boolean addExtraColumns,boolean allowInvalid,int limit) throws Exception {
		return SelectForUpload(null,where,whereArgs,null,null,null,limit,addExtraColumns,allowInvalid,false);
	}

	/**
	 * Select all and convert in to json format
	 * @param selectionColumns
	 * @return JSONObject with databased columns and id
	 */
	public JSONObject SelectForUpload(String[] selectionColumns,String where, String[] whereArgs) throws Exception {
		return SelectForUpload(selectionColumns,where,whereArgs,null,null,null,0,false,false,false);
	}

	/**
	 * Select all and convert in to json format
	 * @param where
	 * @param whereArgs
	 * @return JSONObject with databased columns and id
	 */
	public JSONObject SelectForUpload(String where, String[] whereArgs) throws Exception {
		// The three nulls pick the groupBy/having/order overload, as in SelectForUpload() above.
		return SelectForUpload(where,whereArgs,null,null,null);
	}

	/**
	 * Select all and convert in to json format
	 * @param where
	 * @param whereArgs
	 * @param limit
	 * @return JSONObject with databased columns and id
	 */
	public JSONObject SelectForUpload(String where, String[] whereArgs, int limit) throws Exception {
		return SelectForUpload(null,where,whereArgs,null,null,null,limit,false,false,false);
	}

	/**
	 * Select all and convert in to json format
	 * @param where
	 * @param whereArgs
	 * @param groupBy
	 * @return JSONObject with databased columns and id
	 */
	public JSONObject SelectForUpload(String where, String[] whereArgs, String groupBy, String having, String order) throws Exception {
		return SelectForUpload(null,where,whereArgs,groupBy,having,order,0,false,false,false);
	}

	/**
	 * Select all and convert in to json format
	 * @param columns
	 * @param where
	 * @param whereArgs
	 * @param groupBy
	 * @param having
	 * @param order
	 * @param limit
	 * @return JSONObject with databased columns and id
	 */
	public JSONObject SelectForUpload(String[] columns ,String where, String[] whereArgs, String groupBy, String having, String order,
									  int limit,boolean addExtraColumns,boolean allowInvalid ,boolean isRaw) throws Exception {

		// A limit of 0 or below means no LIMIT clause.
		String limitStr = null;
		if (limit > 0) {
			limitStr = "" + limit;
		}

		List<String> columnsList = new ArrayList<String>();
		// A null columns array means every uploadable column. Otherwise only the named ones are
		// sent, but id and mid always are.
		if(columns != null){
			columnsList = Arrays.asList(columns);
		}
		// Unless isRaw, only UN_SYNCED rows are read. Example: where "cid = ?" with ["2"] becomes
		// "cid = ? AND sync_status = ? " with ["2","1"].
		if (!isRaw) {
			List<String> argsList;
			if (where == null) {
				where = " sync_status = ? ";
				whereArgs = new String[] { "" + SYNC_STATUS.UN_SYNCED.ordinal() };
			} else {
				where += " AND sync_status = ? ";
				argsList = new ArrayList<String>();
				if (whereArgs != null) {
					argsList.addAll(Arrays.asList(whereArgs));
				}
				argsList.add("" + SYNC_STATUS.UN_SYNCED.ordinal());
				whereArgs = argsList.toArray(new String[argsList.size()]);
			}
		}
		JSONArray recordsColumn = new JSONArray();
		JSONObject values = null;
		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		// The cursor has id, mid, cid and the uploadable plain and many-to-one columns.
		// One-to-many values are not in it; they come from createRowDataforSync.
		String[] dbcolumns = getColumnsForUpload();
		Cursor c = db.query(tableName(), dbcolumns, where, whereArgs, groupBy, having, order, limitStr);
		// id, mid and cid are appended so they reach the JSON. id and mid are handled by the first
		// two branches; cid passes through the canUpload check like a model column.
		List<OEColumn> newColumns = mDBHelper.getModelColumns();
		newColumns.add(new OEColumn("id","id", BaseFields.integer()));
		newColumns.add(new OEColumn("mid","mid",BaseFields.varchar(50)));
		newColumns.add(new OEColumn("cid","cid",BaseFields.integer()));

		try {
			if (c.moveToFirst()) {

				do {
					JSONObject childData = new JSONObject();
					values = new JSONObject();
					boolean dataIsNotValid = false;
					String invalid_tables = "";
					for (OEColumn col : newColumns) {

						if (col.getName().equals("id")) {
							values.put(col.getName(), c.getInt(c.getColumnIndex(col.getName())));
						}else if (col.getName().equals("mid")) {
							values.put(col.getName(), c.getString(c.getColumnIndex(col.getName())));
						} else if(col.canUpload() && (columnsList.size() == 0 ||
								columnsList.contains(col.getName()))){
							// Rules for a many-to-one value: a positive value is serialised. A
							// required column with a negative value is serialised but the row is
							// flagged; a required column with 0 is flagged and left out. An
							// optional column with 0 is sent as JSON null, and an optional
							// negative value is left out.
							if (col.getType() instanceof OEManyToOne) {

								if (c.getInt(c.getColumnIndex(col.getName())) > 0) {
									values.put(col.getName(), getServerObject(mContext).createRowDataforSync(col,c));
								} else if (!col.isOptional()) {
									if (c.getInt(c.getColumnIndex(col.getName())) < 0) {
										values.put(col.getName(), getServerObject(mContext).createRowDataforSync(col,c));
									}
									// Collects the reasons that are logged when the row is
									// skipped, such as "partner_id - Invalid Value  :-4 , ".
									invalid_tables += col.getName() +" - Invalid Value " +" :"+c.getInt(c.getColumnIndex(col.getName()))+" , ";
									dataIsNotValid = true;
								} else {
									if (c.getInt(c.getColumnIndex(col.getName())) == 0) {
										values.put(col.getName(), JSONObject.NULL);
									}
								}

							} else if (col.getType() instanceof OEOneToMany) {
								// One-to-many children are gathered only when addExtraColumns is
								// set, and are attached under "childdata" if any were produced.
								if(addExtraColumns) {
									Object childArray = getServerObject(mContext).createRowDataforSync(col,c);

									if(childArray != null) {
										childData.put(col.getName(),childArray);
									}

								}
							}else {
								values.put(col.getName(), getServerObject(mContext).createRowDataforSync(col,c));
							}
						}
					}

					// A flagged row is dropped unless allowInvalid is set; with allowInvalid it is
					// sent as built, including any negative references.
					if (dataIsNotValid && !allowInvalid ) {
						Log.d(TAG, getTableName() + "->SelectForUpload : Skipping record for upload  - " + invalid_tables);
						// Skip records for upload
					} else {
						if(childData.length()>0){
							values.put("childdata",childData);
						}
						recordsColumn.put(values);
					}

				} while (c.moveToNext());
			}
			if (c != null) {
				c.close();
			}
			// The result has the shape {"model": ..., "data": [...]}, or null when no row
			// qualifies or a JSONException stops the loop.
			if(recordsColumn.length()>0) {
				JSONObject data = new JSONObject();
				try {
					data.put("model", GetStandardizedModelPath());
					data.put("data",recordsColumn);
					return data;
				} catch (JSONException je) {
					aLog.error(je);
					return data;
				}
			}
		} catch (JSONException e) {
			aLog.error(e);
		}

		return null;

	}

	/**
	 * Select records through cursor and convert in to OEDataRow object format
	 * @param where
	 * @param selectionArgs
	 * @param groupBy
	 * @param having
	 * @param order
	 * @return List of OEDataRow object
	 */
	@Override
	public List<OEDataRow> select(String where, String[] selectionArgs,
								  String groupBy, String having, String order) {

		// Any exception is printed and whatever rows were built so far are returned, so the caller
		// cannot tell a failure from an empty result.
		if (where == null) {
			selectionArgs = null;
		}

		List<OEDataRow> rows = new ArrayList<OEDataRow>();
		try {

			SQLiteDatabase db = sqlHelper.getReadableDatabase();
			// The cursor columns come from getColumns, and the row values from model columns plus
			// default columns. Many-to-many and one-to-many columns are not read from the cursor;
			// createRowData builds them from the row id.
			String[] columns = getColumns();
			Cursor c = db.query(tableName(), columns, where, selectionArgs,
					groupBy, having, order);

			List<OEColumn> newColumns = mDBHelper.getModelColumns();

			// Now append default mColumns
			newColumns.addAll(getDefaultCols());

			if (c.moveToFirst()) {

				do {

					OEDataRow values = new OEDataRow();
					for (OEColumn col : newColumns) {
						values.put(col.getName(), createRowData(col, c));
					}
					rows.add(values);
				} while (c.moveToNext());
			}
			if (c != null) {
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rows;
	}

	/**
	 * Select records through cursor and convert in to OEDataRow object format
	 * @param where
	 * @param selectionArgs
	 * @param groupBy
	 * @param having
	 * @param order
	 * @return List of OEDataRow object
	 */
	public List<OEDataRow> select(String where, String[] selectionArgs,
								  String groupBy, String having, String order,String limit) throws Exception{

		// Unlike the overload above, this one lets exceptions reach the caller, and it takes a
		// limit string, e.g. "10" or "5,10".
		if (where == null) {
			selectionArgs = null;
		}

		List<OEDataRow> rows = new ArrayList<OEDataRow>();

		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		String[] columns = getColumns();
		Cursor c = db.query(tableName(), columns, where, selectionArgs,
				groupBy, having, order,limit);

		List<OEColumn> newColumns = mDBHelper.getModelColumns();

		// Now append default mColumns
		newColumns.addAll(getDefaultCols());

		if (c.moveToFirst()) {

			do {

				OEDataRow values = new OEDataRow();
				for (OEColumn col : newColumns) {
					values.put(col.getName(), createRowData(col, c));
				}
				rows.add(values);
			} while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}

		return rows;
	}


	// Execute query
	public void ExecuteQuery(String query) {
		// Runs on the writable database and returns nothing, so it suits DDL or writes whose row
		// count is not needed.
		SQLiteDatabase db = sqlHelper.getWritableDatabase();
		db.execSQL(query);
	}

	// Raw Query
	public Cursor RawQuery(String query) {
		// The caller owns the returned cursor and must close it.
		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		return db.rawQuery(query, null);
	}

	// Raw Query
	public Cursor RawQuery(String query, String[] args) {
		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		return db.rawQuery(query, args);
	}

	/**
	 * Raw select
	 * @param query
	 * @return List of OEDataRow object
	 */
	public List<OEDataRow> selectRaw(String query) {
		// query follows WHERE verbatim, so it must be a complete condition; "1=1" selects all
		// rows. The column list is built as ", id, mid, ..." and replaceFirst removes the first
		// comma.
		List<OEDataRow> rows = new ArrayList<OEDataRow>();
		try {
			SQLiteDatabase db = sqlHelper.getReadableDatabase();
			String[] columns = getColumns();
			int len = columns.length;
			String sCol = "";
			for (int i = 0; i < len; i++) {
				sCol = sCol + ", " + columns[i];
			}

			sCol = sCol.replaceFirst(",", "");
			String sQuery = "SELECT " + sCol + " FROM " + tableName()
					+ " WHERE " + query;

			Cursor c = db.rawQuery(sQuery, null);
			List<OEColumn> newColumns = mDBHelper.getModelColumns();

			// Now append default mColumns
			newColumns.addAll(getDefaultCols());

			if (c.moveToFirst()) {

				do {
					OEDataRow values = new OEDataRow();
					for (OEColumn col : newColumns) {
						values.put(col.getName(), createRowData(col, c));
					}
					rows.add(values);
				} while (c.moveToNext());
			}
			if (c != null) {
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rows;
	}

	/**
	 * extra is appended after the condition with a space, e.g. "ORDER BY id DESC".
	 */
	public List<OEDataRow> selectRaw(String query,String extra) {
		List<OEDataRow> rows = new ArrayList<OEDataRow>();
		try {
			SQLiteDatabase db = sqlHelper.getReadableDatabase();
			String[] columns = getColumns();
			int len = columns.length;
			String sCol = "";
			for (int i = 0; i < len; i++) {
				sCol = sCol + ", " + columns[i];
			}

			sCol = sCol.replaceFirst(",", "");
			String sQuery = "SELECT " + sCol + " FROM " + tableName()
					+ " WHERE " + query+" "+extra;

			Cursor c = db.rawQuery(sQuery, null);
			List<OEColumn> newColumns = mDBHelper.getModelColumns();

			// Now append default mColumns
			newColumns.addAll(getDefaultCols());

			if (c.moveToFirst()) {

				do {
					OEDataRow values = new OEDataRow();
					for (OEColumn col : newColumns) {
						values.put(col.getName(), createRowData(col, c));
					}
					rows.add(values);
				} while (c.moveToNext());
			}
			if (c != null) {
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rows;
	}

	/**
	 * limit is appended as "limit n" after extra, so extra must not contain a LIMIT clause of its
	 * own.
	 */
	public List<OEDataRow> selectRaw(String query,String extra,int limit) {
		List<OEDataRow> rows = new ArrayList<OEDataRow>();
		try {
			SQLiteDatabase db = sqlHelper.getReadableDatabase();
			String[] columns = getColumns();
			int len = columns.length;
			String sCol = "";
			for (int i = 0; i < len; i++) {
				sCol = sCol + ", " + columns[i];
			}

			sCol = sCol.replaceFirst(",", "");
			String sQuery = "SELECT " + sCol + " FROM " + tableName()
					+ " Where " + query+" "+extra+" limit "+limit;


			Cursor c = db.rawQuery(sQuery, null);
			List<OEColumn> newColumns = mDBHelper.getModelColumns();

			// Now append default mColumns
			newColumns.addAll(getDefaultCols());

			if (c.moveToFirst()) {

				do {
					OEDataRow values = new OEDataRow();
					for (OEColumn col : newColumns) {
						values.put(col.getName(), createRowData(col, c));
					}
					rows.add(values);
				} while (c.moveToNext());
			}
			if (c != null) {
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rows;
	}


	/**
	 * Returns the sum as a double, or 0 when no row is read. column and where are pasted into the
	 * SQL text and whereArgs bind its "?" marks.
	 */
	public double Sum(String column, String where, String[] whereArgs) throws Exception {
		double rowValue = 0;
		List<OEDataRow> rows = new ArrayList<OEDataRow>();
		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT  SUM("+column+")  FROM "		+ tableName() + " WHERE " + where, whereArgs);
		List<OEColumn> newColumns = mDBHelper.getModelColumns();
		newColumns.addAll(getDefaultCols());
		if (c.moveToFirst()) {
			rowValue = c.getDouble(0);
		}
		if (c != null) {
			c.close();
		}

		return rowValue;
	}

	/**
	 * Reads the relation table's link rows, then loads each child row by the id in child_key from
	 * the related model. Children that no longer exist are skipped.
	 */
	public List<OEDataRow> ModifiedselectM2M(OEManyToMany m2mColumn,
			String where, String[] selectionArgs) {

		if (where == null) {
			selectionArgs = null;
		}

		List<OEDataRow> rows = new ArrayList<OEDataRow>();

		String[] columns = { m2mColumn.foreign_key, m2mColumn.child_key,
				"sync_status" };

		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		Cursor c = db.query(m2mColumn.table_name, columns, where,
				selectionArgs, null, null, null);
		OEDatabase mdb = (OEDatabase) m2mColumn.getDBHelper();
		String relColumn = m2mColumn.child_key;
		if (c.moveToFirst()) {
			do {
				OEDataRow row = mdb.select(c.getInt(c.getColumnIndex(relColumn)));
				if (row != null) {
					rows.add(row);
				}
			} while (c.moveToNext());
		}

		if (c != null) {
			c.close();
		}

		return rows;

	}

	/**
	 * Where Condition(where,whereArgs) on tableName() for m2m selections using
	 * model helper
	 * 
	 * @param modelHelper
	 * @param where
	 * @param whereArgs
	 * @return List of OEDataRow
	 */
	public List<OEDataRow> selectM2M(OEDBHelper modelHelper, String where,
			String[] whereArgs) {
		// The relation table and its columns come from relTableColumns. Each link's "<other
		// table>_id" value is loaded from the other model; a missing row adds null to the list.
		if (where == null) {
			whereArgs = null;
		}

		List<OEDataRow> rows = new ArrayList<OEDataRow>();
		HashMap<String, Object> data = relTableColumns(modelHelper);

		@SuppressWarnings("unchecked")
		List<OEColumn> columns = (List<OEColumn>) data.get("columns");

		List<String> columnsList = new ArrayList<String>();
		for (OEColumn column : columns) {
			columnsList.add(column.getName());
		}

		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		Cursor c = db.query(data.get("rel_table").toString(),
				columnsList.toArray(new String[columnsList.size()]), where,
				whereArgs, null, null, null);

		OEDatabase mdb = (OEDatabase) modelHelper;
		String relColumn = mdb.tableName() + "_id";

		if (c.moveToFirst()) {
			do {
				OEDataRow values = mdb.select(c.getInt(c
						.getColumnIndex(relColumn)));

				rows.add(values);
			} while (c.moveToNext());
		}

		if (c != null) {
			c.close();
		}

		return rows;
	}

	/**
	 * Class specific method to get table record for column
	 * 
	 * @param col
	 *            : OEColumn object
	 * @param c
	 *            :Cursor
	 * @return Object
	 */
	public Object createRowData(OEColumn col, Cursor c) {

		// A String type marks a plain column: FLOAT columns are read as double and everything else
		// as text. A many-to-one column becomes an OEM2ORecord over the stored value. Many-to-many
		// and one-to-many columns become records keyed by this row's id, so the cursor must
		// include the id column. Any other type yields null.
		if (col.getType() instanceof String) {
			if(col.getFieldType() == FieldsEnum.FLOAT){
				return c.getDouble(c.getColumnIndex(col.getName()));
			}else {
				return c.getString(c.getColumnIndex(col.getName()));
			}

		} else if (col.getType() instanceof OEManyToOne) {
			return new OEM2ORecord(col, c.getString(c.getColumnIndex(col.getName())));
		} else if (col.getType() instanceof OEManyToMany) {
			return new OEM2MRecord(col, c.getInt(c.getColumnIndex("id")));
		} else if (col.getType() instanceof OEOneToMany) {
			return new OEO2MRecord(col, c.getInt(c.getColumnIndex("id")));
		}

		return null;
	}

	/**
	 * Each given column must exist in the query's result by name, since createRowData looks
	 * columns up by name. The cursor is closed here.
	 */
	public List<OEDataRow> parseCustomQuery(String query, List<OEColumn> columns) {

		List<OEDataRow> rows = new ArrayList<OEDataRow>();
		Cursor c = RawQuery(query);

		if (c.moveToFirst()) {
			do {
				OEDataRow row = new OEDataRow();
				for (OEColumn col : columns) {
					row.put(col.getName(), createRowData(col, c));
				}
				rows.add(row);
			} while (c.moveToNext());
		}
		c.close();

		return rows;
	}

	/**
	 * Get Columns String from Model-getModelColumns(),
	 * DBDefaultColumns(IgnoreOE) and Adding c as a main column
	 * 
	 * @return
	 */
	private String[] getColumns() throws Exception {

		// The order is id, mid, cid, then the plain and many-to-one model columns, then
		// sync_status, create_time and error_status. Many-to-many and one-to-many columns are left
		// out, because their data lives in other tables.
		List<String> cols = new ArrayList<String>();
		cols.add("id");
		cols.add("mid");
		cols.add("cid");

		for (OEColumn col : mDBHelper.getModelColumns()) {
			if (col.getType() instanceof String
					|| col.getType() instanceof OEManyToOne) {
				cols.add(col.getName());
			}
		}

		cols.add("sync_status");
		cols.add("create_time");
		cols.add("error_status");

		return cols.toArray(new String[cols.size()]);
	}

	/**
	 * Same base columns, but only model columns allowed to upload, and none of sync_status,
	 * create_time or error_status.
	 */
	public String[] getColumnsForUpload() throws Exception {

		List<String> cols = new ArrayList<String>();
		cols.add("id");
		cols.add("mid");
		cols.add("cid");
		for (OEColumn col : mDBHelper.getModelColumns()) {
			if (col.getType() instanceof String
					|| col.getType() instanceof OEManyToOne) {
				if (col.canUpload()) {
					cols.add(col.getName());
				}
			}
		}
		return cols.toArray(new String[cols.size()]);
	}

	// ////////////////////////////////////////////////
	// OpenERP Server Connectivity Methods
	// ///////////////////////////////////////////////

	// Proxy Methods
	public OEHelper getOEInstance() {
		// Created lazily. If construction throws, the error is logged and null is returned, and
		// the next call tries again. An existing helper that has lost its server object is rebound
		// to the current one and logged in again.
		if (mOEHelper == null) {
			try {
				mOEHelper = new OEHelper(mContext, this);
			} catch (Exception e) {
				aLog.error("OEDatabase()->" + getModelName()
						+ "->getOEInstance()", e);
			}
		} else if (mOEHelper.mOpenERP == null) {
			mOEHelper.mOpenERP = mOEHelper.mDatabase.getServerObject(mContext);
			mOEHelper.EnforceLogin();
		}
		return mOEHelper;
	}

	/*
	 * Super Administrative methods
	 */

	public boolean truncateTable(String where) {
		// Returns true only when at least one row was deleted, so an already empty table gives
		// false.
		int rowsDeleted = delete(where);
		if (rowsDeleted > 0) {
			return true;
		}
		return false;
	}

	public boolean truncateTable() {
		int rowsDeleted = delete();
		if (rowsDeleted > 0) {
			return true;
		}
		return false;
	}

	public boolean isEmptyTable() {
		// A negative count cannot occur; the <= 0 test behaves like == 0.
		long size = count();
		if (size <= 0) {
			return true;
		}
		return false;
	}

	/*
	 * Many to many mColumns methods
	 */
	public HashMap<String, Object> relTableColumns(OEDBHelper oemodel) {
		// Names the link table and its two columns. Example: this table sale_order with model
		// res.partner gives "sale_order_res_partner_rel" with columns sale_order_id and
		// res_partner_id.
		List<OEColumn> rel_columns = new ArrayList<OEColumn>();
		HashMap<String, Object> data = new HashMap<String, Object>();
		String relTable = tableName();
		String inverse = oemodel.getModelName().replaceAll("\\.", "_");
		String tableName = relTable + "_" + inverse + "_rel";
		data.put("rel_table", tableName);
		rel_columns.add(new OEColumn(relTable + "_id", "Main ID",
				BaseFields.integer()));
		rel_columns.add(new OEColumn(inverse + "_id", "Ref ID", BaseFields.integer()));
		data.put("columns", rel_columns);
		return data;
	}

	/**
	 * Default base columns(self might decide to ignore these) parent class
	 * should decide to ignore these base mColumns
	 * 
	 * @return
	 */
	public List<OEColumn> getDefaultCols() {
		// A new list is built on each call, so callers may append to it.
		List<OEColumn> default_cols = new ArrayList<OEColumn>();

		default_cols.add(new OEColumn("id", "id", BaseFields.integer()));

		default_cols.add(new OEColumn("mid", "Mobile id", BaseFields.varchar(50), 32));

		default_cols.add(new OEColumn("cid", "company_id", BaseFields.integer()));

		default_cols.add(new OEColumn("sync_status", "Sync Status",
				BaseFields.integer(), 3));

		default_cols.add(new OEColumn("create_time", "Create Time",
				BaseFields.datetime(), 3));

		default_cols.add(new OEColumn("error_status", "Error", BaseFields.text(), 3));

		return default_cols;
	}

	/**
	 * The id and name pair used for spinner lists.
	 */
	public List<OEColumn> getSpinnerCols() {
		List<OEColumn> default_cols = new ArrayList<OEColumn>();

		default_cols.add(new OEColumn("id", "id", BaseFields.integer()));

		default_cols.add(new OEColumn("name", "name", BaseFields.varchar(50),
				3));

		return default_cols;
	}

	/**
	 * Excludes columns whose type class is exactly OEOneToMany, so subclasses of it are kept. This
	 * method and getSyncableColumns fill and return the same cached field, so whichever runs first
	 * on an instance decides what both return.
	 */
	public List<OEColumn> getDatabaseColumns() throws Exception {
		if (dbColoumnsWithOutO2M == null) {
			dbColoumnsWithOutO2M = new ArrayList<OEColumn>();
			for (OEColumn oeColumn : mDBHelper.getModelColumns()) {
				if (!oeColumn.getType().getClass().equals(OEOneToMany.class)) {
					dbColoumnsWithOutO2M.add(oeColumn);
				}
			}
		}

		return dbColoumnsWithOutO2M;
	}

	/**
	 * Not cached; the lazy-load columns are collected again on each call.
	 */
	public List<OEColumn> getLazyLoadColumns() throws Exception {
		List<OEColumn> columns = new ArrayList<OEColumn>();
		for (OEColumn oeColumn : mDBHelper.getModelColumns()) {
			if (oeColumn.isLazyLoad()) {
				columns.add(oeColumn);
			}
		}

		return columns;
	}

	/**
	 * Adds the canDownload check to the filter, but only when the shared cache is still empty.
	 */
	public List<OEColumn> getSyncableColumns() throws Exception {
		if (dbColoumnsWithOutO2M == null) {
			dbColoumnsWithOutO2M = new ArrayList<OEColumn>();
			for (OEColumn oeColumn : mDBHelper.getModelColumns()) {
				if (!oeColumn.getType().getClass().equals(OEOneToMany.class)) {

					if (oeColumn.canDownload())
						dbColoumnsWithOutO2M.add(oeColumn);
				}
			}
		}

		return dbColoumnsWithOutO2M;
	}

	/**
	 * Max value with selection
	 * 
	 * @param column
	 *            of maximum value
	 * @param where
	 * @param whereArgs
	 * @return
	 */
	public String Max(String column, String where, String[] whereArgs) {

		if (where == null) {
			whereArgs = null;
		}

		// The aggregate is read as text, so a numeric maximum comes back as a string; column is
		// pasted into the SQL.
		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		String max_str = " max(" + column + ") as max ";
		Cursor cursor = db.query(tableName(), new String[] { max_str }, where,
				whereArgs, null, null, null);
		String max = "";
		if (cursor.moveToFirst()) {
			max = cursor.getString(0);
		}
		if (cursor != null)
			cursor.close();
		return max;
	}

	/**
	 * Minimum value with selection
	 * 
	 * @param column
	 *            of minimum value
	 * @param where
	 * @param whereArgs
	 * @return
	 */
	public String Min(String column, String where, String[] whereArgs) {

		if (where == null) {
			whereArgs = null;
		}

		// Same as Max, using min().
		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		String min_str = " min(" + column + ") as min ";
		Cursor cursor = db.query(tableName(), new String[] { min_str }, where,
				whereArgs, null, null, null);
		String min = "";
		if (cursor.moveToFirst()) {
			min = cursor.getString(0);
		}
		if (cursor != null)
			cursor.close();
		return min;
	}

	public int lastId() {
		// Returns MAX(id); local rows have negative ids, so this reflects the largest server id
		// whenever one exists.
		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		Cursor cursor = db.query(tableName(), new String[] { "MAX(id) as id" }, null,
				null, null, null, null);
		int count = 0;
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		if (cursor != null)
			cursor.close();
		return count;
	}

	@Override
	public boolean AllowAddNew() {
		// Defaults to false; a subclass may override it.
		return false;
	}

	@Override
	public List<OEColumn> getFilterColumns() throws Exception {
		List<OEColumn> filterColumns = new ArrayList<OEColumn>();
		// Keeps model columns flagged as filters, in declared order.
		for (OEColumn col : getModelColumns()) {
			if (col.isFilter()) {
				filterColumns.add(col);
			}
		}
		return filterColumns;
	}

	public List<OEColumn> getGroupByColumns() throws Exception {
		List<OEColumn> groupByColumns = new ArrayList<OEColumn>();
		for (OEColumn col : getModelColumns()) {
			if (col.isGroupBy()) {
				groupByColumns.add(col);
			}
		}
		return groupByColumns;
	}

	@Override
	public List<SpinnerObject> SelectSpinnerData(){
		// Uses the id and name columns of every row, unordered.
		return SelectSpinnerData("id","name",null,null,null);
	}
	/**
	 * Clears and refills the list passed in and returns that same list, so anything already
	 * holding it sees the new entries.
	 */
	@Override
	public List<SpinnerObject> SelectSpinnerData (List<SpinnerObject> spinnerObjects,String idKey, String nameKey, String where, String[] whereArgs, String order) {

		if (where == null) {
			whereArgs = null;
		}
		SQLiteDatabase db = sqlHelper.getReadableDatabase();


		List<String> cols = new ArrayList<String>();
		cols.add(idKey);
		cols.add(nameKey);

		Cursor cursor = db.query(tableName(),
				cols.toArray(new String[cols.size()]), where, whereArgs,
				"", "", order);

		if(spinnerObjects.size()>0){
			spinnerObjects.clear();
		}

		if (cursor.moveToFirst()) {
			do {
				spinnerObjects.add(new SpinnerObject(
						cursor.getInt(cursor.getColumnIndex(idKey)),
						cursor.getString(cursor.getColumnIndex(nameKey))));
			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();
		return spinnerObjects;
	}

	@Override
	public List<SpinnerObject> SelectSpinnerData(String idKey, String nameKey, String where,
												 String[] whereArgs, String order) {
		return SelectSpinnerData(new ArrayList<SpinnerObject>(),idKey,nameKey,where,whereArgs,order);
	}

	@Override
	public String getLastUpdatedTime() {
		// Looks up the SyncDB row named after this table. When there is none, it creates one with
		// androidStartingDate and this model's sync and cleanup settings. The time is converted
		// from androidFormat to serverFilterFormat; if anything throws first, the value is
		// returned unconverted.
		String syncTime = OEDate.androidStartingDate;
		try {
			String last_update = "";
			String row_name = tableName();
			String[] where_args = { row_name };
			SyncDB db = new SyncDB(mContext);

			List<OEDataRow> rows = db.select(" name = ?", where_args);
			if (rows != null && rows.size() > 0) {
				last_update = rows.get(0).get("synctime")
						.toString();
				syncTime = last_update;
			} else {
				OEValues lastSync = new OEValues();
				lastSync.put("name", tableName());
				lastSync.put("ismaster", IsMaster());
				lastSync.put("synctime", syncTime);
				lastSync.put("auto_sync", Allow_Auto_Sync());
				lastSync.put("auto_sync_freq_hours",Auto_Sync_Frequency_inHours());
				lastSync.put("auto_cleanup", Allow_Auto_Cleanup());
				lastSync.put("cleanup_freq_days", Auto_Cleanup_Frequency_inDays());

				db.create(lastSync, SYNC_STATUS.SYNCED);
			}

			syncTime = OEDate.FormatDateString(syncTime, OEDate.androidFormat,
					OEDate.serverFilterFormat);


		} catch (Exception e) {
			e.printStackTrace();
		}

		return syncTime;
	}

	@Override
	public String DefaultGroupKey(){
		return null;
	}

	@Override
	public void setLastUpdatedTime(String lastUpdatedTime) throws Exception {

		String row_name = tableName();
		String[] where_args = { row_name };

		OEValues lastSync = new OEValues();
		lastSync.put("name", tableName());
		lastSync.put("ismaster", IsMaster());
		lastSync.put("synctime", lastUpdatedTime);

		SyncDB db = new SyncDB(mContext);
		List<OEDataRow> rows = db.select(" name = ?", where_args);
		if (rows != null && rows.size() > 0) {
			db.update(lastSync, " name = ?", where_args,
					SYNC_STATUS.SYNCED);
		} else {
			db.create(lastSync, SYNC_STATUS.SYNCED);
		}
	}

	@Override
	public boolean IsMaster() {
		return false;
	}

	public void setLastUpdatedTime() throws Exception {
		Date date = OEDate.convertToDate(OEDate.getLocalDateTime());
		// Subtracts ten minutes (10 × 60 × 1000 = 600000 ms), so local 12:30 is stored as 12:20 in
		// androidFormat; records changed in that window match the next time filter again.
		long dateTime = OEDate.getDateTimeInMilis(date) - (10 * 60 * 1000);
		String newDate = OEDate.getDateFromMilis(dateTime,
				OEDate.androidFormat);
		setLastUpdatedTime(newDate);
	}

	@Override
	public Date getLastUpdatedTime(String formatter) throws Exception{
		String syncTime = OEDate.androidStartingDate;
		String last_update = "";
		String row_name = tableName();
		String[] where_args = { row_name };

		try {
			SyncDB db = new SyncDB(mContext);
			List<OEDataRow> rows = db.select(" name = ?", where_args);
			if (rows != null && rows.size() > 0) {
				last_update = rows.get(0).get("synctime")
						.toString();
				syncTime = last_update;
			} else {
				OEValues lastSync = new OEValues();
				lastSync.put("name", tableName());
				lastSync.put("ismaster", IsMaster());
				lastSync.put("synctime", syncTime);
				lastSync.put("auto_sync", Allow_Auto_Sync());
				lastSync.put("auto_sync_freq_hours",Auto_Sync_Frequency_inHours());
				lastSync.put("auto_cleanup", Allow_Auto_Cleanup());
				lastSync.put("cleanup_freq_days", Auto_Cleanup_Frequency_inDays());

				db.create(lastSync, SYNC_STATUS.SYNCED);
			}

			SimpleDateFormat df = new SimpleDateFormat(formatter);
			Date last_date = df.parse(syncTime);

			return last_date;

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The string "false" and no text (a JSON null) count as missing. The order is street, street2,
	 * zone, area, zip, and an empty result becomes "Address Not Specified".
	 */
	public String getAddress(OEDataRow row) {
		// Every part after the first is prefixed with " , " even when street is empty, so a row
		// with only street2 "Block B" gives " , Block B".
		String strAddress = "";

		try {

			strAddress  = (!row.IsFieldEmpty("street")?""+row.getString("street"):"");

			if (!row.IsFieldEmpty("street2")) {
					strAddress = strAddress + " , "
							+ row.getString("street2");
			}

			OEM2ORecord city = row.getM2ORecord("zone_id");
			OEDataRow cityRow = null;
			// The browsed row must exist and its name must not be the text "false" before it is
			// appended.
			if (city != null && (cityRow = city.browse()) != null
					&& !cityRow.getString("name").equals("false")) {
				strAddress = strAddress + " , "
						+ cityRow.getString("name");
			}

			OEM2ORecord area = row.getM2ORecord("area_id");
			OEDataRow areaRow = null;
			if (area != null && (areaRow = area.browse()) != null
					&& !areaRow.getString("name").equals("false")) {
				strAddress = strAddress + " , "
						+ areaRow.getString("name");
			}

			if (!row.IsFieldEmpty("zip")) {
					strAddress = strAddress + " , " + row.getString("zip");
			}

		} catch (Exception e) {
			aLog.error(e);
		}

		if (strAddress.equalsIgnoreCase("")) {
			return "Address Not Specified";
		} else {
			return strAddress;
		}
	}

	public void MarkError(int id, String description) throws Exception {

		OEValues values = new OEValues();
		values.put("error_status", "error - " + description);
		update(values, id, SYNC_STATUS.UN_SYNCED);
	}

	public void MarkError(ErrorObject errorObject) throws Exception {

		OEValues values = new OEValues();
		values.put("error_status", errorObject.error);
		update(values, errorObject.id, SYNC_STATUS.SYNCED);

		if (errorObject.id > 0) {
			OEDataRow row = select(errorObject.id);
			for (OEColumn column : getModelColumns()) {
				if (column.getType().getClass()
						.equals(OEOneToMany.class)) {
					OEO2MRecord rec = row.getO2MRecord(column.getName());
					rec.MarkErrorChild(errorObject);
				}
			}
		}
	}

	public ServerWrapper getServerObject(Context context){
		// Prefers the application's current server object and falls back to the default server
		// instance for this context.
		if(((BaseApplication)context.getApplicationContext()).getOEInstance()!=null){
			return ((BaseApplication)context.getApplicationContext()).getOEInstance();
		}
		return ((BaseApplication)context.getApplicationContext()).getDefaultServerInstance(mContext);
	}

	@Override
	public int Auto_Sync_Frequency_inHours() {
		// The default auto-sync interval is 24 hours; it is written to the SyncDB row when that
		// row is first created.
		return 1 * 24;
	}

	@Override
	public boolean Allow_Auto_Sync() {
		// Defaults to false; this value is written to the SyncDB row as auto_sync when that row is
		// first created.
		return false;
	}

	/*
	 *
	 * Default True
	 */
	@Override
	public boolean Allow_Auto_Cleanup() {
		// This value is stored as auto_cleanup when the SyncDB row is first created.
		return true;
	}

	/*
	 * Number of days
	 */
	@Override
	public int Auto_Cleanup_Frequency_inDays() {
		// Also used as the default age in RemoveOldData().
		return 2;
	}

	public String getLatitudeKey(){
		// Default field names that subclasses can override when their model uses other column
		// names.
		return "latitude";
	}

	public String getLongitudeKey(){
		return "longitude";
	}

	public String getNameKey(){
		return "name";
	}


	public boolean GroupCount(){
		// Defaults: no group count and empty sum column and prefix; a subclass may override them.
		return false;
	}


	public String GroupSum(){
		return "";
	}

	public String GroupSumPrefix(){
		return "";
	}

	public OdooSyncResponse callMethod(String methodName, JSONObject params,OdooSyncResponse response){
		// Forwards to the server wrapper with this model's name; the three nulls fill the
		// wrapper's other arguments, and the response object is passed through and returned.
		return getServerObject(mContext).callCustomMethod(getModelName(),methodName,params,null,null,null,response);
	}


}
