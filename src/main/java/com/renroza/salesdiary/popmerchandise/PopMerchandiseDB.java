/*
 * Describes the local table of POP merchandise items: it gives the server model and table names,
 * marks the model as master data, and lists six columns (name, code, image, image path, size,
 * active flag) for the ORM base to build rows from. PopRequestDB points at this table through its
 * merchandise_id many-to-one column, and PopMerchandiseList shows only the rows whose active
 * column holds 'true'.
 */
package com.renroza.salesdiary.popmerchandise;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class PopMerchandiseDB extends OEDatabase {

    public PopMerchandiseDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getModelName() {
        return "pop.merchandises";
    }

    @Override
    public boolean IsMaster() {
        return true;
    }

    @Override
    public List<OEColumn> getModelColumns() {
        List<OEColumn> columns = new ArrayList<OEColumn>();
        columns.add(new OEColumn("name", "name", BaseFields.varchar(64)));
        columns.add(new OEColumn("merchandise_code",
                "code", BaseFields.varchar(64)));
        columns.add(new OEColumn("image", "Image", BaseFields.blob(), 128));
        columns.add(new OEColumn("image_path", "Image Path",
                BaseFields.varchar(75), 130));
        columns.add(new OEColumn("size", "size", BaseFields.varchar(64)));
        columns.add(new OEColumn("active", "active", BaseFields.bool()));
        return columns;
    }

    @Override
    public String getTableName() {
        return "pop_merchandise";
    }
}
