/*
 * Local store for the team.level model, which SalesTeamDB's level_id column points to; each level
 * holds a name, a code and a parent level.
 */
package com.renroza.salesdiary.salesteam;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class TeamLevelDB extends OEDatabase {

    public TeamLevelDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getModelName() {
        return "team.level";
    }

    @Override
    public String getTableName() {
        return "team_level";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<OEColumn>();
        cols.add(new OEColumn("name", "Name", BaseFields.varchar(50)));
        // parent_id refers back to this same model. mContext comes from OEDatabase, since this
        // class declares none.
        cols.add(new OEColumn("parent_id", "Parent", BaseFields.manyToOne(new TeamLevelDB(mContext)), 512));
        cols.add(new OEColumn("code", "Code", BaseFields.varchar(50)));
        return cols;
    }
}
