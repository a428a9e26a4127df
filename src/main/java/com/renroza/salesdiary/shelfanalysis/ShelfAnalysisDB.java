/*
 * Defines the local table of retailer shelf photos and how it maps to the server model. Each row
 * holds a before image with its file path, a shelf placement name and a visibility rating, plus an
 * after image with its own path and visibility. Rows also link to a beat activity, a product
 * category, an audit session and a planogram checkpoint. getModelColumns builds the schema the ORM
 * base class works from, while the model and table names tie rows to the server and to SQLite. The
 * details fragment, the sync service and the list screens all open it.
 */
package com.renroza.salesdiary.shelfanalysis;

import android.content.Context;

import com.renroza.salesdiary.RetailerAudit.RetailAuditSessionDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.master.ProductCatagoryDB;
import com.renroza.salesdiary.merchandise.PlanogramDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;

import java.util.ArrayList;
import java.util.List;

public class ShelfAnalysisDB extends OEDatabase {
    public ShelfAnalysisDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // The list is rebuilt on every call, so repeated calls never pile up duplicate columns.
        mColumns = new ArrayList<>();

        // One option list serves both visibility and after_visibility, so the before and after
        // ratings share the keys low, medium and high.
        List<SpinnerObject> visibility = new ArrayList<SpinnerObject>();
        visibility.add(new SpinnerObject("low", "Low"));
        visibility.add(new SpinnerObject("medium", "Medium"));
        visibility.add(new SpinnerObject("high", "High"));

        mColumns.add(new OEColumn("activity_id", "Beat Activity", BaseFields.manyToOne(new BeatOrdersDB(mContext)), 1026));
        mColumns.add(new OEColumn("datas",      "Image",     BaseFields.blob(),       132));
        mColumns.add(new OEColumn("store_fname", "Image path",BaseFields.varchar(75),  130));
        mColumns.add(new OEColumn("name",       "Shelf Placement",         BaseFields.varchar(50), 12));
        mColumns.add(new OEColumn("create_date", "Date", BaseFields.datetime(),              8));
        mColumns.add(new OEColumn("partner_id", "Partner ID", BaseFields.integer()));
        mColumns.add(new OEColumn("lead_id", "Lead ID", BaseFields.integer()));
        mColumns.add(new OEColumn("visibility","Visibility", BaseFields.Selection(visibility)));
        mColumns.add(new OEColumn("after_datas",      "Image",     BaseFields.blob(),       128));
        mColumns.add(new OEColumn("after_store_fname", "Image path",BaseFields.varchar(75),  130));
        mColumns.add(new OEColumn("after_visibility","After Visibility", BaseFields.Selection(visibility)));
        mColumns.add(new OEColumn("categ_id", "Category ID", BaseFields.manyToOne(new ProductCatagoryDB(mContext)), 1026));
        mColumns.add(new OEColumn("session_id", "Session ID", BaseFields.manyToOne(new RetailAuditSessionDB(mContext)), 1026));
        mColumns.add(new OEColumn("checkpoint_id", "Check point ID", BaseFields.manyToOne(new PlanogramDB(mContext)), 1026));
        mColumns.add(new OEColumn("comment", "Add Comments", BaseFields.text()));

        mColumns.add(new OEColumn("rel_field", "Rel Field", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("image_type", "Add Comments", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("rel_model", "Rel Model", BaseFields.varchar(75)));
        mColumns.add(new OEColumn("rel_id", "Rel ID", BaseFields.varchar(75)));

        return mColumns;
    }

    @Override
    public String getModelName() {
        return "res.partner.galleries";
    }

    @Override
    public String getTableName() {
        // Raw queries in ShelfAnalysisViewFragment and ShelfDisplayAdapter name this table
        // directly, so a rename must be made there as well.
        return "res_partner_gallery";
    }

    @Override
    public String DefaultGroupKey() {
        return "retailer_id";
    }
}
