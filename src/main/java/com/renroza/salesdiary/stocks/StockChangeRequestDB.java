/*
 * Defines the local table and server model for stock change requests and how they sync. Each
 * request records a product, territory and updated stock as text, approver and approval date,
 * status, reason, customer and supplier with their territories, a linked stock log, batch date,
 * type and deviation. Syncing first uploads the rows SelectForUpload returns, then pulls from the
 * server the current user's partner's requests filtered by two conditions: dated within the last
 * 30 days, and in draft status.
 */
package com.renroza.salesdiary.stocks;

import android.content.Context;

import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.products.ProductsDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class StockChangeRequestDB extends OEDatabase {
  public StockChangeRequestDB(Context context) throws Exception {
    super(context);
  }

  @Override
  public List<OEColumn> getModelColumns() throws Exception {
    List<OEColumn> cols = new ArrayList<>();
    cols.add(new OEColumn("product_id", "Product ID", BaseFields.manyToOne(new ProductsDB(mContext)), 512));
    cols.add(new OEColumn("order_id", "Order ID", BaseFields.integer(), 1536));
    cols.add(new OEColumn("order_line_id", "Order line", BaseFields.integer(), 1536));
    cols.add(new OEColumn("val1", "Territory stock", BaseFields.varchar(50)));
    cols.add(new OEColumn("val2", "Updated Stock", BaseFields.varchar(50)));
    cols.add(new OEColumn("req_date", "RequestDate", BaseFields.datetime()));
    cols.add(new OEColumn("app_by", "ApprovedBy", BaseFields.manyToOne(new ResUsersDB(mContext)), 1024));
    cols.add(new OEColumn("app_date", "ApprovedDate", BaseFields.datetime()));
    cols.add(new OEColumn("status", "status", BaseFields.varchar(50)));
    cols.add(new OEColumn("reason_id", "Reason", BaseFields.manyToOne(new BeatActivityTypeDB(mContext)), 1024));
    cols.add(new OEColumn("customer_id", "Customer ID", BaseFields.integer(), 1024));
    cols.add(new OEColumn("cust_territory_id", "Customer Territory ID", BaseFields.manyToOne(new ResTerritoryDB(mContext)), 1536));
    cols.add(new OEColumn("supplier_id", "Supplier ID", BaseFields.integer(), 1024));
    cols.add(new OEColumn("supp_territory_id", "Supplier Territory ID", BaseFields.manyToOne(new ResTerritoryDB(mContext)), 1536));
    cols.add(new OEColumn("origin", "origin", BaseFields.varchar(50)));
    cols.add(new OEColumn("comments", "comments", BaseFields.varchar(250)));
    // Links each request to a stock log row of TerritoryProductStockDB.
    cols.add(new OEColumn("log_id", "log id", BaseFields.manyToOne(new TerritoryProductStockDB(mContext)), 1));
    cols.add(new OEColumn("batch_date", "RequestDate", BaseFields.date()));
    cols.add(new OEColumn("type", "Type", BaseFields.varchar(50)));
    cols.add(new OEColumn("deviation", "Deviation", BaseFields.integer()));
    return cols;
  }

  @Override
  public String getModelName() {
    return "stock.change.requests";
  }

  @Override
  public String getTableName() {
    return "stock_change_request";
  }

  @Override
  public boolean IsMaster() {
    return true;
  }

  @Override
  public String DefaultGroupKey() {
    return "status";
  }

  public static void PerformSyncData(Context context) throws Exception {
    // Upload runs before download so local changes reach the server ahead of the pull.
    PerformUpload(context);
    PerformFullDownload(context);
  }

  public static void PerformUpload(Context context) throws Exception {
    StockChangeRequestDB db = new StockChangeRequestDB(context);
    OEHelper oe = db.getOEInstance();
    JSONObject data = db.SelectForUpload();
    // A null or empty payload sends nothing; a push error is only logged, so the download in
    // PerformSyncData still runs.
    if (data != null) {
      try {
        if (data.length() > 0) {
          oe.PushToServer(data);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public static void PerformFullDownload(Context context) throws Exception {
    StockChangeRequestDB db = new StockChangeRequestDB(context);
    OEHelper oe = db.getOEInstance();
    try {
      ODomain domain = new ODomain();

      ODomain domain1 = new ODomain();
      domain1.add("customer_id", "=", OEUser.current(context).getPartnerId());
      // domain1 matches the partner's requests with req_date later than 30 days before now.
      domain1.add("req_date", ">", OEDate.getDateBefore(30));

      ODomain domain2 = new ODomain();
      domain2.add("customer_id", "=", OEUser.current(context).getPartnerId());
      // domain2 matches the same partner's drafts of any date.
      domain2.add("status", "=", "draft");
      List<ODomain> listd = new ArrayList<>();
      listd.add(domain1);
      listd.add(domain2);
      // Both domains go under one "mor" entry with an empty field name in the outer domain passed
      // to the pull.
      domain.add("", "mor", listd);
      oe.PullFromServer(domain, true);
    } catch (Exception e) {
      // A failure building the domain or pulling is only logged, so PerformSyncData returns
      // normally.
      e.printStackTrace();
    }
  }
}
