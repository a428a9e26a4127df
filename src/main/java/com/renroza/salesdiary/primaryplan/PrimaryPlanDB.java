/*
 * Describes the local primary_plan table, mapped to the server model 'primary.plans'. Each record
 * holds a salesman's monthly target and its split into four weekly targets. distributor_id,
 * territory_id and salesman_id are many-to-one links to their own tables. month is a datetime, and
 * the screens match it only by its 'YYYY-MM' part.
 */
package com.renroza.salesdiary.primaryplan;

import android.content.Context;

import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class PrimaryPlanDB extends OEDatabase {

    public PrimaryPlanDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> oeColumns = new ArrayList<>();
        oeColumns.add(new OEColumn("distributor_id", "Distributor", BaseFields.manyToOne(new DistributorDB(mContext)), 1024));
        // The target popup writes the monthly target here and a quarter of it into each of w1 to
        // w4, using integer division.
        oeColumns.add(new OEColumn("target", "Target", BaseFields.integer()));
        oeColumns.add(new OEColumn("territory_id", "Territory", BaseFields.manyToOne(new ResTerritoryDB(mContext)), 1024));
        oeColumns.add(new OEColumn("salesman_id", "Salesman", BaseFields.manyToOne(new ResUsersDB(mContext))));
        oeColumns.add(new OEColumn("w1", "Week1", BaseFields.integer()));
        oeColumns.add(new OEColumn("w2", "Week2", BaseFields.integer()));
        oeColumns.add(new OEColumn("w3", "Week3", BaseFields.integer()));
        oeColumns.add(new OEColumn("w4", "Week4", BaseFields.integer()));
        // The target popup stores this as the first day of the month, and the queries compare it
        // through strftime('%Y-%m').
        oeColumns.add(new OEColumn("month", "Month", BaseFields.datetime()));
        return oeColumns;
    }

    @Override
    public boolean IsMaster() {
        return false;
    }

    @Override
    public String getModelName() {
        return "primary.plans";
    }

    @Override
    public String getTableName() {
        return "primary_plan";
    }
}
