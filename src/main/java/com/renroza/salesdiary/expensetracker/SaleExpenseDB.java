/*
 * Describes the local sale_expense table and how it maps to the server model sales.expenses
 * through the OEDatabase base class. The overrides name the model and the table, mark the table as
 * a master, and pick expense_date as the default group key. getModelColumns builds the full column
 * list. It links each expense through many-to-one columns to the category, master, account,
 * policy, policy line, user, team and reason tables. It also defines fixed choice lists for
 * approver state, travel type, DA type, allowance type, stay type, expense type and workflow
 * state.
 */
package com.renroza.salesdiary.expensetracker;

import android.content.Context;

import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows in this table are pushed with SelectForUpload and pulled by master_id in
 * SaleExpenseService.
 */
public class SaleExpenseDB extends OEDatabase {

    /**
     * Only passes the context to OEDatabase; getModelColumns later uses the inherited mContext to
     * build the related table objects, and any exception from the base constructor propagates to
     * the caller.
     */
    public SaleExpenseDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getModelName() {
        // Server-side model name; pushes and pulls made through getOEInstance address this model,
        // while getTableName names the local table.
        return "sales.expenses";
    }

    @Override
    public String getTableName() {
        return "sales_expense";
    }

    @Override
    public boolean IsMaster() {
        return true;
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // Assigns a fresh list to the inherited mColumns on every call, so a second call replaces
        // the columns rather than appending duplicates; each call also constructs new
        // related-table objects for every many-to-one column.
        mColumns = new ArrayList<OEColumn>();
        mColumns.add(new OEColumn("datas", "Image", BaseFields.blob(), 128));
        mColumns.add(new OEColumn("store_fname", "Stored file name", BaseFields.varchar(120), 130));
        mColumns.add(new OEColumn("datas_fname", "Datas File name", BaseFields.varchar(120), 2));
        // A many-to-one column takes an instance of its target table class built from mContext;
        // salesman_id, app1_id and app2_id all point at ResUsersDB, each with its own instance.
        mColumns.add(new OEColumn("category_id", "Expense Category", BaseFields.manyToOne(new ExpenseCategoryDB(mContext)), 1024));
        // master_id ties each expense to an ExpenseMasterDB row; SaleExpenseService rewrites it
        // after a master upload and deletes expense rows whose master_id has no match in
        // expense_master.
        mColumns.add(new OEColumn("master_id", "Expense Master ID", BaseFields.manyToOne(new ExpenseMasterDB(mContext)), 1024));
        mColumns.add(new OEColumn("expense_account_id", "Expense Account", BaseFields.manyToOne(new ExpenseAccountDB(mContext)), 1024));
        mColumns.add(new OEColumn("currency_id", "Currency", BaseFields.integer(), 2));
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(50), 4));
        mColumns.add(new OEColumn("submitted_date", "Submitted Date", BaseFields.datetime(), 6));
        mColumns.add(new OEColumn("expense_date", "Expense Date", BaseFields.datetime(), 6));
        mColumns.add(new OEColumn("apr1_date", "Approver 1 Date", BaseFields.datetime()));
        mColumns.add(new OEColumn("amount", "Amount", BaseFields.numeric(), 4));
        mColumns.add(new OEColumn("salesman_id", "Sales Person", BaseFields.manyToOne(new ResUsersDB(mContext)), 512));
        mColumns.add(new OEColumn("team_id", "Sales Team", BaseFields.manyToOne(new SalesTeamDB(mContext)), 512));
        mColumns.add(new OEColumn("expense_line_id", "Expense Line ID", BaseFields.manyToOne(new ExpensePolicyLinesDB(mContext)), 1024));
        mColumns.add(new OEColumn("expense_policy_id", "Expense Policy ID", BaseFields.manyToOne(new ExpensePolicyDB(mContext)), 1024));
        // app_amount and amount are numeric columns, while distance and policy_claim_amount
        // further down are integer columns.
        mColumns.add(new OEColumn("app_amount", "Approved Amount", BaseFields.numeric()));
        mColumns.add(new OEColumn("app1_id", "Approver 1 ID", BaseFields.manyToOne(new ResUsersDB(mContext)), 1024));
        mColumns.add(new OEColumn("app2_id", "Approver 2 ID", BaseFields.manyToOne(new ResUsersDB(mContext)), 1024));
        mColumns.add(new OEColumn("app1_name", "Approver 1 Name", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("app2_name", "Approver 2 Name", BaseFields.varchar(50)));
        // One states list backs both app1_state and app2_state, so both approvers use the same
        // three codes: pending, approved and rejected.
        List<SpinnerObject> states = new ArrayList<SpinnerObject>();
        states.add(new SpinnerObject("pending", "pending"));
        states.add(new SpinnerObject("approved", "approved"));
        states.add(new SpinnerObject("rejected", "rejected"));
        mColumns.add(new OEColumn("app1_state", "Approver 1 State", BaseFields.Selection(states)));
        mColumns.add(new OEColumn("app2_state", "Approver 2 State", BaseFields.Selection(states)));
        List<SpinnerObject> travelTypes = new ArrayList<SpinnerObject>();
        travelTypes.add(new SpinnerObject("bus", "Bus"));
        travelTypes.add(new SpinnerObject("taxi", "Taxi"));
        travelTypes.add(new SpinnerObject("car", "Car"));
        travelTypes.add(new SpinnerObject("bike", "Bike"));
        travelTypes.add(new SpinnerObject("train", "Train"));
        travelTypes.add(new SpinnerObject("flight", "Flight"));
        travelTypes.add(new SpinnerObject("others", "Others"));
        mColumns.add(new OEColumn("travel_type", "Travel Type", BaseFields.Selection(travelTypes)));
        List<SpinnerObject> daTypes = new ArrayList<SpinnerObject>();
        daTypes.add(new SpinnerObject("exhq", "EX HQ"));
        daTypes.add(new SpinnerObject("local", "Local"));
        daTypes.add(new SpinnerObject("beat", "Beat"));
        daTypes.add(new SpinnerObject("others", "Others"));
        mColumns.add(new OEColumn("da_type", "DA Type", BaseFields.Selection(daTypes)));
        List<SpinnerObject> allowanceTypes = new ArrayList<SpinnerObject>();
        allowanceTypes.add(new SpinnerObject("ta", "TA"));
        allowanceTypes.add(new SpinnerObject("da", "DA"));
        allowanceTypes.add(new SpinnerObject("sa", "SA"));
        mColumns.add(new OEColumn("allowance_type", "Allowance Type", BaseFields.Selection(allowanceTypes)));
        List<SpinnerObject> stayType = new ArrayList<SpinnerObject>();
        stayType.add(new SpinnerObject("company", "Company"));
        stayType.add(new SpinnerObject("private", "Private"));
        stayType.add(new SpinnerObject("others", "Others"));
        mColumns.add(new OEColumn("stay_type", "Stay Type", BaseFields.Selection(stayType)));
        // bill_uploaded gets an explicit false default through bool(false); has_gst,
        // claim_detected and tax_id_detected below use bool() with no argument.
        mColumns.add(new OEColumn("bill_uploaded", "Bill Uploaded", BaseFields.bool(false)));
        // The start location is stored as seven varchar(50) text fields, lat and long included;
        // the end_ group below repeats the same seven fields for the end point.
        mColumns.add(new OEColumn("lat", "Lattitude", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("long", "Longitude", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("area", "Area", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("zone", "Zone", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("state_name", "State", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("city", "City", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("zip", "Zip", BaseFields.varchar(50)));

        mColumns.add(new OEColumn("end_lat", "End Lattitude", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("end_long", "End Longitude", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("end_area", "End Area", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("end_zone", "End Zone", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("end_state_name", "State", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("end_city", "City", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("end_zip", "Zip", BaseFields.varchar(50)));

        mColumns.add(new OEColumn("distance", "Distance", BaseFields.integer()));
        mColumns.add(new OEColumn("policy_claim_amount", "Policy claim Amount", BaseFields.integer()));
        mColumns.add(new OEColumn("inv_tax_id", "Invoice Tax ID", BaseFields.varchar(100)));
        mColumns.add(new OEColumn("company_tax_id", "Company Tax ID", BaseFields.varchar(100)));
        // travel_path_locations is an unbounded text column, unlike the fixed-length location
        // fields above it.
        mColumns.add(new OEColumn("travel_path_locations", "Travel Locations", BaseFields.text()));
        mColumns.add(new OEColumn("stay_name", "Stay Name", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("inv_no", "Invoice Number", BaseFields.varchar(100)));
        mColumns.add(new OEColumn("inv_date", "Invocie Date", BaseFields.datetime()));
        mColumns.add(new OEColumn("end_date", "End Date", BaseFields.datetime()));
        mColumns.add(new OEColumn("has_gst", "Has GST", BaseFields.bool()));
        mColumns.add(new OEColumn("claim_detected", "claim detected", BaseFields.bool()));
        mColumns.add(new OEColumn("tax_id_detected", "tax id detected", BaseFields.bool()));

        // Each selection builds its own list, so the others code in exp_type, travel_type, da_type
        // and stay_type comes from four separate lists.
        List<SpinnerObject> expType = new ArrayList<SpinnerObject>();
        expType.add(new SpinnerObject("travel", "Travel"));
        expType.add(new SpinnerObject("stay", "Stay"));
        expType.add(new SpinnerObject("da", "DA"));
        expType.add(new SpinnerObject("food", "Food"));
        expType.add(new SpinnerObject("others", "Others"));
        mColumns.add(new OEColumn("exp_type", "Expense Type", BaseFields.Selection(expType)));

        // In most pairs here the two strings differ: draft goes with New, cancelled with Refused,
        // confirm with Waiting Approval, accepted with Approved and done with Waiting Payment.
        List<SpinnerObject> stateOption = new ArrayList<SpinnerObject>();
        stateOption.add(new SpinnerObject("draft", "New"));
        stateOption.add(new SpinnerObject("cancelled", "Refused"));
        stateOption.add(new SpinnerObject("confirm", "Waiting Approval"));
        stateOption.add(new SpinnerObject("accepted", "Approved"));
        stateOption.add(new SpinnerObject("done", "Waiting Payment"));
        stateOption.add(new SpinnerObject("paid", "Paid"));
        mColumns.add(new OEColumn("state", "State", BaseFields.Selection(stateOption)));

        mColumns.add(new OEColumn("note", "Note", BaseFields.text()));
        // reason_id points at BeatActivityTypeDB from the beat orders package, not at a table in
        // this package.
        mColumns.add(new OEColumn("reason_id", "Reject reason ID", BaseFields.manyToOne(new BeatActivityTypeDB(mContext)), 1024));
        // resource_id is a plain integer, not a many-to-one link; resource_name and resource_type
        // sit beside it as varchar(256) text, and config_json uses the json field type.
        mColumns.add(new OEColumn("resource_id", "Resource ID", BaseFields.integer(), 1024));
        mColumns.add(new OEColumn("resource_name", "Resource name", BaseFields.varchar(256), 1024));
        mColumns.add(new OEColumn("resource_type", "Resource Type", BaseFields.varchar(256), 1024));
        mColumns.add(new OEColumn("config_json", "Config JSON", BaseFields.json(), 1024));

        // The returned list is the same object now held in mColumns.
        return mColumns;
    }

    @Override
    public String DefaultGroupKey() {
        // Groups by expense_date, the same field name that DownloadMonthData uses to filter master
        // records by date range.
        return "expense_date";
    }

}
