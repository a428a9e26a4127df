/*
 * Defines the alert_type table for the alert.type model with three varchar(100) columns: name,
 * code and partner_type. AlertsDB points its type_id link at this class.
 */
package com.renroza.salesdiary.alerts;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class AlertTypeDB extends OEDatabase {
  public AlertTypeDB(Context context) throws Exception {
    super(context);
  }

  @Override
  public String getTableName() {
    return "alert_type";
  }

  @Override
  public String getModelName() {
    return "alert.type";
  }

  @Override
  public List<OEColumn> getModelColumns() throws Exception {
    // A new list replaces mColumns on each call, so the column set stays the same however often it
    // is requested.
    mColumns = new ArrayList<>();
    mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(100)));
    mColumns.add(new OEColumn("code", "Code", BaseFields.varchar(100)));
    mColumns.add(new OEColumn("partner_type", "Partner Type", BaseFields.varchar(100)));
    return mColumns;
  }

  @Override
  public boolean AllowAddNew() {
    return false;
  }

  @Override
  public String DefaultGroupKey() {
    // Alert types group by partner_type by default.
    return "partner_type";
  }
}
