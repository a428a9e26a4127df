package in.renroza.base.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the CREATE TABLE statements of a model: its own table and the relation table of each
 * many-to-many column, then the tables of the models its relation columns point to. Tables already
 * built in this run are skipped.
 */
public class SQLHelper {
	public static List<String> CreatedTableList = new ArrayList<String>();

	/**
	 * Each column is written as "name  type ," (many-to-one as INTEGER); one-to-many columns have
	 * no table column. The bookkeeping columns id, mid, cid, sync_status, create_time and
	 * error_status end every table.
	 */
	public List<String> createTable(OEDBHelper model, String tableName) throws Exception {
		List<String> queries = new ArrayList<String>();
		if (CreatedTableList.contains(tableName)) {
			return queries;
		}
		CreatedTableList.add(tableName);
		List<String> defaults = Arrays.asList("id", "mid", "cid", "sync_status", "create_time", "error_status");
		StringBuilder sql = new StringBuilder("CREATE TABLE " + tableName + " (");
		for (OEColumn col : model.getModelColumns()) {
			if (defaults.contains(col.getName())) {
				continue;
			}
			if (col.getType() instanceof String) {
				sql.append(col.getName() + "  " + col.getType() + " , ");
			} else if (col.getType() instanceof OEManyToOne) {
				sql.append(col.getName() + "  INTEGER , ");
				OEDBHelper related = ((OEManyToOne) col.getType()).getDBHelper();
				queries.addAll(createTable(related, related.getTableName()));
			} else if (col.getType() instanceof OEManyToMany) {
				OEManyToMany m2m = (OEManyToMany) col.getType();
				if (!CreatedTableList.contains(m2m.table_name)) {
					CreatedTableList.add(m2m.table_name);
					queries.add("CREATE TABLE " + m2m.table_name + " (" + m2m.foreign_key + "  INTEGER , "
							+ m2m.child_key + "  INTEGER , sync_status  INTEGER )");
				}
				queries.addAll(createTable(m2m.getDBHelper(), m2m.getDBHelper().getTableName()));
			} else if (col.getType() instanceof OEOneToMany) {
				OEDBHelper child = ((OEOneToMany) col.getType()).getDBHelper();
				queries.addAll(createTable(child, child.getTableName()));
			}
		}
		sql.append("id  BIGINT  NOT NULL, mid  VARCHAR(50) , cid  BIGINT , sync_status  INTEGER , create_time DATE, error_status DATE )");
		queries.add(0, sql.toString());
		return queries;
	}
}
