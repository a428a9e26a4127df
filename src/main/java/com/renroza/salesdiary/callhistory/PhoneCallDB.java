/*
 * Defines the local schema of the crm.phonecall model: the columns a phone call row holds, their
 * field kinds, and the fixed choices for its selection fields. Many-to-one columns point at
 * ContactDB, ResUsersDB, CrmCaseCategDB and CrmCallActionDB, and rows are grouped by their date
 * column by default.
 */
package com.renroza.salesdiary.callhistory;

import android.content.Context;

import com.renroza.salesdiary.contact.ContactDB;
import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;

import java.util.ArrayList;
import java.util.List;

public class PhoneCallDB extends OEDatabase {
    Context mContext = null;

    public PhoneCallDB(Context context) throws Exception {
        super(context);
        this.mContext = context;
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // Each call rebuilds mColumns from scratch and constructs new instances of the four linked
        // database classes, so this method throws if any of those constructors throws.
        mColumns = new ArrayList<OEColumn>();

        // Keys are minute counts kept as strings that match their labels; key "60" is shown as "1
        // hour before". This list feeds the reminder_time selection below.
        List<SpinnerObject> reminder_before = new ArrayList<SpinnerObject>();
        reminder_before.add(new SpinnerObject("0","On time"));
        reminder_before.add(new SpinnerObject("15","15 mins before"));
        reminder_before.add(new SpinnerObject("30","30 mins before"));
        reminder_before.add(new SpinnerObject("60","1 hour before"));
        reminder_before.add(new SpinnerObject("120","2 hours before"));

        // State offers a single choice, so done is the only value this selection lists.
        List<SpinnerObject> state = new ArrayList<>();
        state.add(new SpinnerObject("done","Done"));

        // Priority keys run from "0" for Low to "2" for High.
        ArrayList<SpinnerObject> priority = new ArrayList<>();
        priority.add(new SpinnerObject("0", "Low"));
        priority.add(new SpinnerObject("1", "Medium"));
        priority.add(new SpinnerObject("2", "High"));

        mColumns.add(new OEColumn("partner_phone", "Number", BaseFields.varchar(15)));
        mColumns.add(new OEColumn("partner_id", "Contact", BaseFields.manyToOne(new ContactDB(mContext)), 2));
        mColumns.add(new OEColumn("user_id", "Sales Person", BaseFields.manyToOne(new ResUsersDB(mContext)), 514));
        mColumns.add(new OEColumn("priority", "Priority",
                BaseFields.Selection(priority)));
        mColumns.add(new OEColumn("state", "State",
                BaseFields.Selection(state)));
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(40)));
        mColumns.add(new OEColumn("duration", "Call Duration", BaseFields.numeric(), 2));
        mColumns.add(new OEColumn("date", "Date", BaseFields.datetime(),
                2));
        mColumns.add(new OEColumn("categ_id", "Call Type", BaseFields.manyToOne(new CrmCaseCategDB(mContext))));
        mColumns.add(new OEColumn("call_action_id", "Call Action",  BaseFields.manyToOne(new CrmCallActionDB(mContext))));
        mColumns.add(new OEColumn("description", "Description", BaseFields.varchar(150)));
        // date_action_next reuses the label Date, the same label as the date column above.
        mColumns.add(new OEColumn("date_action_next", "Date", BaseFields.datetime()));
        mColumns.add(new OEColumn("reminder_time", "Remind Me Before In Minutes",
                BaseFields.Selection(reminder_before)));
        return mColumns;
    }

    @Override
    public String DefaultGroupKey() {
        return "date";
    }

    @Override
    public String getModelName() {
        return "crm.phonecall";
    }
}
