/*
 * Describes the audit_criteria table for the base ORM. Each row links to one audit master record
 * and holds a condition: a type chosen from five selection keys, plus a short value and a longer
 * attribute. The three overrides give the OEDatabase base class the local table name, the column
 * list and the remote model name.
 */
package com.renroza.salesdiary.RetailerAudit;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;

import java.util.ArrayList;
import java.util.List;

public class AuditCriteriaDB extends OEDatabase {
    public AuditCriteriaDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getTableName() {
        return "audit_criteria";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<>();
        // Builds a new AuditMasterDB from the inherited mContext on each call. That constructor
        // declares Exception, so this method must declare it too.
        cols.add(new OEColumn("audit_id", "Audit Id", BaseFields.manyToOne(new AuditMasterDB(mContext))));
        List<SpinnerObject> typeSelectionValues = new ArrayList<>();
        typeSelectionValues.add(new SpinnerObject("outlet_type", "Outlet type"));
        typeSelectionValues.add(new SpinnerObject("program_type", "Program Type"));
        typeSelectionValues.add(new SpinnerObject("class", "class"));
        typeSelectionValues.add(new SpinnerObject("key_outlet", "Key Outlet"));
        typeSelectionValues.add(new SpinnerObject("new_outlet", "New Outlet"));
        cols.add(new OEColumn("type", "Type", BaseFields.Selection(typeSelectionValues)));
        // value is declared with a size of 20 characters, much shorter than the 100 given to
        // attribute.
        cols.add(new OEColumn("value", "Value", BaseFields.varchar(20)));
        cols.add(new OEColumn("attribute", "Attribute", BaseFields.varchar(100)));
        return cols;
    }

    @Override
    public String getModelName() {
        return "audit.criteria";
    }
}
