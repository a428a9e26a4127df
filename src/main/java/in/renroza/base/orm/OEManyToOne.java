/*
 * Holds a database helper together with an optional parent and child column name, read back
 * through getters; the one-argument constructor leaves both names null.
 */
package in.renroza.base.orm;

public class OEManyToOne {

	OEDBHelper mDb = null;
	String mParentColumnName = null;
	String mChildColumnName = null;

	public OEManyToOne(OEDBHelper db) {
		this.mDb = db;

	}

	public OEManyToOne(OEDBHelper db, String parentcol, String childcol) {
		this.mDb = db;
		this.mParentColumnName = parentcol;
		this.mChildColumnName = childcol;
	}

	public OEDBHelper getDBHelper(){
		return mDb;
	}
	
	public String getParentColumnName(){
		return mParentColumnName;
	}
	
	public String getChildColumnName(){
		return mChildColumnName;
	}
}
