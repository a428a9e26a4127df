/*
 * Defines the company table's columns and marks the table as master data through IsMaster. Each
 * company holds a JSON config, a link to its partner record through SupplierDB, and a
 * registration_state selection.
 */
package com.renroza.salesdiary.master;

import android.content.Context;

import com.renroza.salesdiary.distributor.SupplierDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;

import java.util.ArrayList;
import java.util.List;

public class ResCompanyDB extends OEDatabase {
    public ResCompanyDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getModelName() {
        return "res.company";
    }

    @Override
    public String getTableName() {
        return "res_company";
    }

    @Override
    public boolean IsMaster(){
        return true;
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> mColumn = new ArrayList<>();
        mColumn.add(new OEColumn("name","Name", BaseFields.varchar(100)));
        mColumn.add(new OEColumn("config_json", "Config JSON", BaseFields.json()));
        // partner_id is resolved through SupplierDB, so a company's partner is a row of the
        // supplier table.
        mColumn.add(new OEColumn("partner_id", "Partner ID",BaseFields.manyToOne(new SupplierDB(mContext))));
        // Three allowed states in this order: new, package_selected and roles_setup, each paired
        // with a display label.
        List<SpinnerObject> stateAdd = new ArrayList<>();
        stateAdd.add(new SpinnerObject("new", "Paid"));
        stateAdd.add(new SpinnerObject("package_selected", "Package Selected"));
        stateAdd.add(new SpinnerObject("roles_setup", "Roles Setup"));
        mColumn.add(new OEColumn("registration_state","State",BaseFields.Selection(stateAdd)));
        return mColumn;
    }
}
