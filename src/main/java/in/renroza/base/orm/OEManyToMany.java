/*
 * Holds a many-to-many relation's bridge table name, its foreign and child key columns and the
 * related database helper, all filled by the constructor.
 */
package in.renroza.base.orm;

public class OEManyToMany {
	public String table_name = "";
	public String foreign_key = "";
	public String child_key = "";
	public OEDBHelper relatedDB;

	public OEManyToMany(OEDBHelper model_bridge, String tableName,String key, String columnName) {
		relatedDB = model_bridge;
		foreign_key = key;
		child_key= columnName;
		table_name= tableName;
	}

	public OEDBHelper getDBHelper() {
		return relatedDB;
	}
}
