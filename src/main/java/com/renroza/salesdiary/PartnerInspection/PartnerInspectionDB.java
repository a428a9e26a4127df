/*
 * Describes the local partner_inspection table and its server model partner.inspections as a list
 * of columns for the ORM base classes. Each inspection points to a beat order, a retailer and a
 * user through many-to-one columns, and owns its answer lines through a one-to-many column matched
 * on the lines' inspection_id. The related helper objects are built each time the columns are
 * requested, not in the constructor.
 */
package com.renroza.salesdiary.PartnerInspection;

import android.content.Context;

import com.renroza.salesdiary.base.tracking.TrackEventDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class PartnerInspectionDB extends TrackEventDB {
    Context mContext;


    public PartnerInspectionDB(Context context) throws Exception {
        super(context);
        mContext =  context;
    }

    @Override
    public String getTableName() {
        return "partner_inspection";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<OEColumn>();
        cols.add(new OEColumn("activity_id", "Beat Activity",
                BaseFields.manyToOne(new BeatOrdersDB(mContext), 2)));
        cols.add(new OEColumn("partner_id", "Partner",
                BaseFields.manyToOne(new RetailerDB(mContext))));
        cols.add(new OEColumn("user_id", "SalesPerson",
                BaseFields.manyToOne(new ResUsersDB(mContext)), 512));
        cols.add(new OEColumn("date_inspection", "Date",
                BaseFields.datetime()));
        cols.add(new OEColumn("inspection_line_ids", "Available Answers",
                BaseFields.oneToMany(new PartnerInspectionLinesDB(mContext), "inspection_id")));


        return cols;
    }


    @Override
    public List<OEColumn> getFilterColumns() throws Exception {
        List<OEColumn> cols =  new ArrayList<OEColumn>();
        // Rebuilds the full column list and keeps only columns flagged as filters, in declaration
        // order; if none is flagged, the result is an empty list.
        for (OEColumn col: getModelColumns()){
            if (col.isFilter()){
                cols.add(col);
            }
        }
        return cols;
    }

    @Override
    public String DefaultGroupKey() {
        return "date_inspection";
    }


    @Override
    public String getModelName() {
        return "partner.inspections";
    }

    @Override
    public boolean IsMaster() {
        return true;
    }
}
