/*
 * Defines the local expense_policy_line table for the server model expense.policy.lines. Each row
 * holds one rule of a policy, linked through policy_id to ExpensePolicyDB and through beat_type_id
 * to BeatTravelTypeDB. Selection columns limit the expense type, allowance type, city class,
 * travel mode, DA type, tax type, stay type and mode to fixed pairs of stored code and display
 * label. Claim amounts are plain integers. AllowAddNew returns false, as for the parent policy
 * table.
 */
package com.renroza.salesdiary.expensetracker;

import android.content.Context;

import com.renroza.salesdiary.beatplan.BeatTravelTypeDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;

import java.util.ArrayList;
import java.util.List;

public class ExpensePolicyLinesDB extends OEDatabase {
    public ExpensePolicyLinesDB(Context mContext) throws Exception {
        super(mContext);
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList<>();
        // The list is reassigned to a new ArrayList before each selection column is built, so each
        // column receives its own list of options and no two columns share one.
        List<SpinnerObject> expType;
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(256)));
        expType = new ArrayList<>();
        // The first value of each pair is the stored code, and the second is the label shown to
        // the user.
        expType.add(new SpinnerObject("travel", "Travel"));
        expType.add(new SpinnerObject("stay", "Stay"));
        expType.add(new SpinnerObject("allowance", "Allowance"));
        expType.add(new SpinnerObject("food", "Food"));
        expType.add(new SpinnerObject("others", "Others"));
        // This selection offers only travel, stay, allowance, food and others as codes.
        mColumns.add(new OEColumn("exp_type", "Expense Type", BaseFields.Selection(expType)));
        // Claim amounts are stored as integers, so fractional amounts cannot be held in these two
        // columns.
        mColumns.add(new OEColumn("claim_amount", "Claim Amount", BaseFields.integer()));
        mColumns.add(new OEColumn("bill_mandatory", "Bill Mandatory", BaseFields.bool(false)));
        mColumns.add(new OEColumn("allow_multiple_expense", "Allow multiple Expense", BaseFields.bool(false)));
        mColumns.add(new OEColumn("activity_required", "Activity Required", BaseFields.bool(false)));
        mColumns.add(new OEColumn("max_claim_amount", "Max Claim Amount", BaseFields.integer()));
        expType = new ArrayList<>();
        expType.add(new SpinnerObject("ta", "TA"));
        expType.add(new SpinnerObject("da", "DA"));
        expType.add(new SpinnerObject("sa", "SA"));
        mColumns.add(new OEColumn("allowance_type", "Allowance Type", BaseFields.Selection(expType)));
        expType = new ArrayList<>();
        expType.add(new SpinnerObject("a", "A - Tier 1"));
        expType.add(new SpinnerObject("b", "B - Tier 2"));
        expType.add(new SpinnerObject("c", "C - Tier 3"));
        expType.add(new SpinnerObject("d", "D - Tier 4"));
        expType.add(new SpinnerObject("any", "Any"));
        // The city class codes are a to d plus "any".
        mColumns.add(new OEColumn("class_type", "City Class Type", BaseFields.Selection(expType)));
        expType = new ArrayList<>();
        expType.add(new SpinnerObject("bus", "Bus"));
        expType.add(new SpinnerObject("taxi", "Taxi"));
        expType.add(new SpinnerObject("car", "Car"));
        expType.add(new SpinnerObject("bike", "Bike"));
        expType.add(new SpinnerObject("train", "Train"));
        expType.add(new SpinnerObject("flight", "Flight"));
        expType.add(new SpinnerObject("others", "Others"));
        mColumns.add(new OEColumn("travel_type", "Travel Type", BaseFields.Selection(expType)));
        expType = new ArrayList<>();
        expType.add(new SpinnerObject("exhq", "EX HQ"));
        expType.add(new SpinnerObject("local", "Local"));
        expType.add(new SpinnerObject("beat", "Beat"));
        expType.add(new SpinnerObject("others", "Others"));
        // DA type codes: "exhq", "local", "beat" and "others".
        mColumns.add(new OEColumn("da_type", "DA Type", BaseFields.Selection(expType)));
        expType = new ArrayList<>();
        expType.add(new SpinnerObject("no_tax", "No Tax"));
        expType.add(new SpinnerObject("has_tax", "Has Tax"));
        expType.add(new SpinnerObject("strict_tax", "Strict Tax"));
        mColumns.add(new OEColumn("tax_type", "Tax Type", BaseFields.Selection(expType)));
        expType = new ArrayList<>();
        expType.add(new SpinnerObject("company", "Company"));
        expType.add(new SpinnerObject("private", "Private"));
        expType.add(new SpinnerObject("others", "Others"));
        mColumns.add(new OEColumn("stay_type", "Stay Type", BaseFields.Selection(expType)));
        mColumns.add(new OEColumn("policy_line_html", "Policy Line HTML", BaseFields.varchar(2500)));
        // Building this link creates an ExpensePolicyDB, which in turn builds two ResRoleDB
        // instances for its approver columns.
        mColumns.add(new OEColumn("policy_id", "Expense Policy ID", BaseFields.manyToOne(new ExpensePolicyDB(mContext))));
        mColumns.add(new OEColumn("beat_type_id", "Beat Travel type ID", BaseFields.manyToOne(new BeatTravelTypeDB(mContext))));
        // Free-text settings for the line, limited to 256 characters; no format is enforced here.
        mColumns.add(new OEColumn("config", "Additional Configs", BaseFields.varchar(256)));
        expType = new ArrayList<>();
        // Unlike the other selections, these codes are capitalised ("Meet", "User"), so any
        // comparison with stored values must use the same case.
        expType.add(new SpinnerObject("Meet", "Meet"));
        expType.add(new SpinnerObject("User", "User"));
        mColumns.add(new OEColumn("mode", "Mode", BaseFields.Selection(expType)));
        return mColumns;
    }

    @Override
    public boolean AllowAddNew() {
        return false;
    }

    @Override
    public String getModelName() {
        return "expense.policy.lines";
    }

    @Override
    public String getTableName() {
        return "expense_policy_line";
    }
}
