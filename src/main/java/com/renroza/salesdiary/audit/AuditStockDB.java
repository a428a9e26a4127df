/*
 * Stores the per-product stock lines of an audit, each linked to its parent audit through
 * audit_id, and uploads pending lines. AuditDB.performUpload calls performUpload here after
 * remapping negative audit ids. AuditDB's download methods pull these rows filtered by audit_id.
 */
package com.renroza.salesdiary.audit;

import android.content.Context;

import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.products.ProductsDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AuditStockDB extends OEDatabase {
    public AuditStockDB(Context context) throws Exception {
        super(context);
    }

    /**
     * Pushes whatever SelectForUpload returns, with no result callback, so no ids are remapped
     * afterwards. A null or empty selection sends nothing.
     */
    public static void performUpload(final Context context) throws Exception {
        AuditStockDB stockDB=new AuditStockDB(context);
        JSONObject jsonObject = stockDB.SelectForUpload();
        if (jsonObject != null && jsonObject.length() > 0) {
            {
                stockDB.getOEInstance().PushToServer(jsonObject);
            }
        }

    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<OEColumn>();
        cols.add(new OEColumn("audit_id", "Audit", BaseFields.manyToOne(new AuditDB(mContext))));
        cols.add(new OEColumn("product_id", "Product", BaseFields.manyToOne(new ProductsDB(mContext))));
        cols.add(new OEColumn("audit", "Audit Quantity", BaseFields.integer()));
        cols.add(new OEColumn("system", "System Quantity", BaseFields.integer()));
        cols.add(new OEColumn("primary_qty", "primary", BaseFields.integer()));
        cols.add(new OEColumn("secondary", "secondary", BaseFields.integer()));
        cols.add(new OEColumn("approved", "approved", BaseFields.integer()));
        cols.add(new OEColumn("rejected", "rejected", BaseFields.integer()));
        // AuditSummary fills deviation with total_quantity minus qty, for example 12 - 9 = 3.
        cols.add(new OEColumn("deviation", "secondary", BaseFields.integer()));
        cols.add(new OEColumn("reason_id", "Reason", BaseFields.manyToOne(new BeatActivityTypeDB(mContext)),1024));
        cols.add(new OEColumn("stock_date", "Stcok Date", BaseFields.date()));
        cols.add(new OEColumn("comments", "Add Comments", BaseFields.text()));
        // Holds the text of a JSON array with one {id, name, qty} object per unit row, built in
        // AuditSummary at submit time.
        cols.add(new OEColumn("details_json", "Details", BaseFields.text()));
        return cols;
    }

    @Override
    public String DefaultGroupKey() {
        return "stock_date";
    }

    @Override
    public String getModelName() {
        return "audit.stocks";
    }@Override
    public String getTableName() {
        return "audit_stock";
    }
}
