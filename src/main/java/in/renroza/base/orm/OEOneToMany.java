/*
 * Pairs a database helper with the name of a referencing column, both set once in the constructor
 * and read back through getters.
 */
package in.renroza.base.orm;

public class OEOneToMany {
	OEDBHelper mDb;
	String refTableColumnName;

	public OEOneToMany(OEDBHelper db,String ref){
		this.mDb = db;
		this.refTableColumnName = ref;
	}
	public OEDBHelper getDBHelper(){
		return mDb;
	}
	
	public String getRefTableColumnName(){
		return refTableColumnName;
	}
}
