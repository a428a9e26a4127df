/*
 * Defines the local table of POP requests, one row per quantity a salesman asks for on a
 * merchandise item. Its columns link each row to a merchandise, a user and a sales team through
 * many-to-one references, and store quantity, request date, a state chosen from four values and a
 * free-text note. PopMerchandiseList inserts draft rows and reads them back per merchandise, and
 * PopRequestService pushes and pulls them through the ORM helper.
 */
package com.renroza.salesdiary.popmerchandise;

import android.content.Context;

import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;

import java.util.ArrayList;
import java.util.List;

public class PopRequestDB extends OEDatabase {

    public PopRequestDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getModelName() {
        return "pop.requests";
    }

    @Override
    public String getTableName() {
        return "pop_request";
    }

    @Override
    public boolean IsMaster() {
        return true;
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // mColumns is replaced with a new list on each call rather than appended to, so repeated
        // calls don't duplicate columns.
        mColumns = new ArrayList<OEColumn>();

        mColumns.add(new OEColumn("merchandise_id", "MerChandise",
                BaseFields.manyToOne(new PopMerchandiseDB(mContext))));
        mColumns.add(new OEColumn(
                "salesman_id",
                "Sales Person",
                BaseFields.manyToOne(new ResUsersDB(mContext)),
                512));
        mColumns.add(new OEColumn("team_id", "Sales Team", BaseFields
                .manyToOne(new SalesTeamDB(mContext)),
                514));
        mColumns.add(new OEColumn("quantity", "Quantity", BaseFields
                .numeric(), 4));
        mColumns.add(new OEColumn("request_date", "Request Date",
                BaseFields.datetime(), 4));
        // Each entry pairs the stored value with its display label; PopMerchandiseList compares
        // against the stored values draft, confirm and cancelled.
        List<SpinnerObject> stateList = new ArrayList<SpinnerObject>();
        stateList.add(new SpinnerObject("draft", "New"));
        stateList.add(new SpinnerObject("cancelled", "Refused"));
        stateList.add(new SpinnerObject("confirm", "Waiting Approval"));
        stateList.add(new SpinnerObject("accepted", "Approved"));

        mColumns.add(new OEColumn("state", "State", BaseFields
                .Selection(stateList)));
        mColumns.add(new OEColumn("note", "Note", BaseFields.text()));
        return mColumns;
    }

    @Override
    public String DefaultGroupKey() { return "request_date"; }
}
