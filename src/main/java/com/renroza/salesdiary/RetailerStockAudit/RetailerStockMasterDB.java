/*
 * Declares the local table for stock audit headers on retailers, mapped to the server model named
 * in getModelName. The base database class builds the table from the column list, and the three
 * many-to-one columns tie each audit to a retailer, a user and a territory. Records group by their
 * audit date by default.
 */
package com.renroza.salesdiary.RetailerStockAudit;

import android.content.Context;

import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class RetailerStockMasterDB extends OEDatabase {

    public RetailerStockMasterDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // A new list is built on every call. Each entry gives a column name, a label and a field
        // type; stock value and compliance are numeric, and the score is kept as JSON.
        List<OEColumn> cols = new ArrayList<>();
        cols.add(new OEColumn("retailer_id","Retailer Id", BaseFields.manyToOne(new RetailerDB(mContext))));
        cols.add(new OEColumn("user_id","User Id", BaseFields.manyToOne(new ResUsersDB(mContext))));
        cols.add(new OEColumn("audit_date","Audit date",BaseFields.datetime()));
        cols.add(new OEColumn("total_sku","Total SKUs",BaseFields.integer()));
        cols.add(new OEColumn("sku_count","Total SKUs Count",BaseFields.integer()));
        cols.add(new OEColumn("stock_value","Stock Value",BaseFields.numeric()));
        cols.add(new OEColumn("compliance","Compliance",BaseFields.numeric()));
        cols.add(new OEColumn("score_json","Score JSON",BaseFields.json()));
        cols.add(new OEColumn("status","status",BaseFields.varchar(40)));
        cols.add(new OEColumn("territory_id","Territory ID",BaseFields.manyToOne(new ResTerritoryDB(mContext)),1024));
        return cols;
    }

    @Override
    public String DefaultGroupKey() {
        return "audit_date";
    }

    @Override
    public String getModelName() {
        return "retailer.stock.master";
    }

    @Override
    public String getTableName() {
        return "retailer_stock_master";
    }

}
