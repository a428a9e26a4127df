/*
 * Describes the alert_line table and its alert.lines model as a list of columns. Each line links
 * to a parent alert through AlertsDB and to a product through ProductsDB, so records chain from
 * line to alert to alert type. The class only hands table name, model name, columns and flags to
 * OEDatabase, which it extends.
 */
package com.renroza.salesdiary.alerts;

import android.content.Context;

import com.renroza.salesdiary.products.ProductsDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;

import java.util.ArrayList;
import java.util.List;

public class AlertLinesDB extends OEDatabase {
  public AlertLinesDB(Context context) throws Exception {
    super(context);
  }

  @Override
  public String getTableName() {
    return "alert_line";
  }

  @Override
  public String getModelName() {
    return "alert.lines";
  }

  @Override
  public List<OEColumn> getModelColumns() throws Exception {
    // A new list replaces mColumns on every call, so repeated calls do not append duplicate
    // columns. Fresh AlertsDB and ProductsDB helpers are built each time, and any exception from
    // their constructors passes out through this method.
    mColumns = new ArrayList<>();
    mColumns.add(new OEColumn("alert_id", "User", BaseFields.manyToOne(new AlertsDB(mContext))));
    mColumns.add(new OEColumn("name", "name", BaseFields.varchar(256)));
    mColumns.add(new OEColumn("partner_type", "Partner Type", BaseFields.varchar(256)));
    mColumns.add(new OEColumn("res_type", "Resource Type", BaseFields.varchar(256)));
    mColumns.add(new OEColumn("rel_id", "Rel ID", BaseFields.integer()));
    mColumns.add(new OEColumn("res_id", "Resource ID", BaseFields.integer()));
    // The status column is a selection limited to these three string pairs.
    List<SpinnerObject> status = new ArrayList<>();
    status.add(new SpinnerObject("published","pending"));
    status.add(new SpinnerObject("completed","completed"));
    status.add(new SpinnerObject("rejected","rejected"));
    mColumns.add(new OEColumn("status", "status", BaseFields.Selection(status), 8));
    mColumns.add(new OEColumn("outlet_id", "Entity IDs", BaseFields.integer()));
    mColumns.add(new OEColumn("product_id", "Product ID", BaseFields.manyToOne(new ProductsDB(mContext))));
    mColumns.add(new OEColumn("config_json", "Config JSON", BaseFields.json()));
    return mColumns;
  }

  @Override
  public boolean AllowAddNew() {
    // Reports that adding new records is not allowed for this model.
    return false;
  }

  @Override
  public String DefaultGroupKey() {
    // Names the status column as the default group key, so lines group by their selection value.
    return "status";
  }
}
