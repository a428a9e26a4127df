/*
 * Declares the lookup table of LOD entries, each with a numeric value, a name of up to 120
 * characters and an active flag.
 */
package com.renroza.salesdiary.merchandise;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class LODMerchandiseDB extends OEDatabase {

    public LODMerchandiseDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception{
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("value", "Sequence", BaseFields.numeric()));
        // CompetitorListAdapter reads this column to label each competitor row through its lod
        // reference.
        mColumns.add(new OEColumn("name", "Type", BaseFields.varchar(120)));
        mColumns.add(new OEColumn("active", "Sequence", BaseFields.bool()));
        return mColumns;
    }

    @Override
    public String getModelName() {
        return "lod.merchandises";
    }

    @Override
    public String getTableName() {
        return "lod_merchandise";
    }
}
