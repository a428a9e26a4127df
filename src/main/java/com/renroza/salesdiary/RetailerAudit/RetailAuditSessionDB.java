/*
 * Declares the local table and server model for retail audit sessions by listing the columns the
 * ORM base class builds them from. Each session links through many-to-one columns to an audit
 * master, an outlet, a user, a period, a territory, a reason and a beat activity. It owns its
 * audit lines through a one-to-many column keyed on the lines' session_id. The type column is a
 * fixed selection of six activity kinds and is also the default grouping key.
 */
package com.renroza.salesdiary.RetailerAudit;

import android.content.Context;

import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;

import java.util.ArrayList;
import java.util.List;

public class RetailAuditSessionDB extends OEDatabase {

    public RetailAuditSessionDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String DefaultGroupKey() {
        // Sessions are grouped by the selection column type, so groups follow the six keys listed
        // in getModelColumns.
        return "type";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // Each call builds the list afresh and constructs a new instance of every related table
        // class to describe its link.
        List<OEColumn> cols = new ArrayList<>();
        cols.add(new OEColumn("audit_id","Audit Id", BaseFields.manyToOne(new AuditMasterDB(mContext))));
        cols.add(new OEColumn("outlet_id","Outlet Id", BaseFields.manyToOne(new RetailerDB(mContext))));
        cols.add(new OEColumn("user_id","User Id", BaseFields.manyToOne(new ResUsersDB(mContext))));
        cols.add(new OEColumn("period_id","Period Id", BaseFields.manyToOne(new JcPeriodDB(mContext))));
        cols.add(new OEColumn("territory_id","Territory Id", BaseFields.manyToOne(new ResTerritoryDB(mContext))));
        cols.add(new OEColumn("reason_id","Reason Id", BaseFields.manyToOne(new BeatActivityTypeDB(mContext)), 1024));
        // The first string of each pair is the stored key and the second is its label, so the type
        // column holds one of these six keys.
        List<SpinnerObject> activityTypeList = new ArrayList<>();
        activityTypeList.add(new SpinnerObject("trax_availability","Trax Availability"));
        activityTypeList.add(new SpinnerObject("trax_visibility","Trax Visibility"));
        activityTypeList.add(new SpinnerObject("trax_branding","Trax Branding"));
        activityTypeList.add(new SpinnerObject("availability","Availability"));
        activityTypeList.add(new SpinnerObject("smile_volume","Smile Volume"));
        activityTypeList.add(new SpinnerObject("volume","Volume"));
        cols.add(new OEColumn("type","Type", BaseFields.Selection(activityTypeList)));
        cols.add(new OEColumn("score","score", BaseFields.integer()));
        cols.add(new OEColumn("score_json","score json", BaseFields.json()));
        cols.add(new OEColumn("comments","Comments", BaseFields.varchar(128)));
        cols.add(new OEColumn("status","Status", BaseFields.varchar(128)));
        cols.add(new OEColumn("is_adherent","Is Adherent", BaseFields.bool(false)));
        cols.add(new OEColumn("custom_config","config json", BaseFields.json()));
        cols.add(new OEColumn("has_stock","Has Stock", BaseFields.bool(false)));
        cols.add(new OEColumn("has_sod","Has SOD", BaseFields.bool(false)));
        cols.add(new OEColumn("has_lod","Has LOD", BaseFields.bool(false)));
        // start_date carries the label Date while the column named date carries Completed date, so
        // the two datetimes are separate fields despite their names.
        cols.add(new OEColumn("start_date","Date", BaseFields.datetime()));
        cols.add(new OEColumn("date","Completed date", BaseFields.datetime()));
        cols.add(new OEColumn("activity_id","Activity", BaseFields.manyToOne(new BeatOrdersDB(mContext)), 1024));
        // The one-to-many link is keyed on the session_id column of RetailAuditLineDB rows rather
        // than stored in this table.
        cols.add(new OEColumn("line_ids","audit line Ids", BaseFields.oneToMany(new RetailAuditLineDB(mContext), "session_id")));

        return cols;
    }

    @Override
    public String getModelName() {
        // Server model name; getTableName gives the local SQLite table that holds the same
        // records.
        return "retail.audit.session";
    }

    @Override
    public String getTableName() {
        return "retail_audit_session";
    }
}
