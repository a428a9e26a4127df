/*
 * Contract each model offers: its server name and columns, plus row reads, removal of old data,
 * spinner data, the last-updated time, and its auto-sync and cleanup settings. OEM2ORecord,
 * OEM2MRecord and OEFieldsHelper cast the helpers of relation columns to OEDatabase. A model used
 * as a relation target must therefore be an OEDatabase.
 */
package in.renroza.base.orm;

import in.renroza.base.support.SpinnerObject;

import java.util.Date;
import java.util.List;

/**
 * A model: its server name, its columns and the table operations OEDatabase gives every model.
 */
public interface OEDBHelper {
	String getModelName();

	List<OEColumn> getModelColumns() throws Exception;

	String getTableName();

	OEColumn getModelColumn(String key) throws Exception;

	List<OEDataRow> select();

	OEDataRow select(int rowId);

	List<OEDataRow> select(String where, String[] selectionArgs);

	List<OEDataRow> select(String where, String[] selectionArgs, String groupBy, String having, String order);

	int RemoveOldData();

	int RemoveOldData(int age);

	int RemoveOldData(int age, String colName);

	int RemoveOldData(String where, String[] whereArgs, OEDatabase.SYNC_STATUS state);

	List<Integer> ids();

	boolean AllowAddNew();

	List<OEColumn> getFilterColumns() throws Exception;

	List<SpinnerObject> SelectSpinnerData();

	List<SpinnerObject> SelectSpinnerData(String idKey, String nameKey, String where, String[] whereArgs, String order);

	List<SpinnerObject> SelectSpinnerData(List<SpinnerObject> spinnerObjects, String idKey, String nameKey, String where, String[] whereArgs, String order);

	String getLastUpdatedTime();

	Date getLastUpdatedTime(String formatter) throws Exception;

	void setLastUpdatedTime(String lastUpdatedTime) throws Exception;

	String DefaultGroupKey();

	boolean IsMaster();

	int Auto_Sync_Frequency_inHours();

	boolean Allow_Auto_Sync();

	boolean Allow_Auto_Cleanup();

	int Auto_Cleanup_Frequency_inDays();
}
