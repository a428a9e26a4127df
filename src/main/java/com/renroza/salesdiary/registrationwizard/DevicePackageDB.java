package com.renroza.salesdiary.registrationwizard;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

/**
 * Local table device_package mirroring the server model device.package: the packages a company
 * can choose at first setup (PackageSelect), each with a name, a description and a price.
 */
public class DevicePackageDB extends OEDatabase {

    public DevicePackageDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> columns = new ArrayList<>();
        columns.add(new OEColumn("name", "Name", BaseFields.varchar(64)));
        columns.add(new OEColumn("description", "Description", BaseFields.text()));
        columns.add(new OEColumn("price", "Price", BaseFields.integer()));
        return columns;
    }

    @Override
    public boolean IsMaster() {
        return true;
    }

    @Override
    public String getModelName() {
        return "device.package";
    }

    @Override
    public String getTableName() {
        return "device_package";
    }
}
