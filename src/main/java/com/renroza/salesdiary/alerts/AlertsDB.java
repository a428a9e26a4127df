/*
 * Defines the alert table for the alert model with a name, a description, start and end dates, an
 * active flag and a type_id link to AlertTypeDB. AlertLinesDB points its alert_id column back at
 * this class.
 */
package com.renroza.salesdiary.alerts;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class AlertsDB extends OEDatabase {
  public AlertsDB(Context context) throws Exception {
    super(context);
  }

  @Override
  public String getTableName() {
    return "alert";
  }

  @Override
  public String getModelName() {
    return "alert";
  }

  @Override
  public List<OEColumn> getModelColumns() throws Exception {
    // Rebuilt on every call. Any exception from the nested AlertTypeDB constructor passes out
    // through this method's throws clause.
    mColumns = new ArrayList<>();
    mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(256)));
    mColumns.add(new OEColumn("description", "Description", BaseFields.text()));
    mColumns.add(new OEColumn("start_date", "start date", BaseFields.date(), 8));
    mColumns.add(new OEColumn("end_date", "end date", BaseFields.date(), 8));
    mColumns.add(new OEColumn("type_id", "Type ID", BaseFields.manyToOne(new AlertTypeDB(mContext))));
    mColumns.add(new OEColumn("active", "Active", BaseFields.bool()));
    return mColumns;
  }

  @Override
  public boolean AllowAddNew() {
    return false;
  }

  @Override
  public String DefaultGroupKey() {
    // Alerts group by their linked type by default.
    return "type_id";
  }
}
