/*
 * Local table for the exp.user.mapping model, linking an expense policy to three users, plus a
 * static routine that refreshes it along with the users and policies it references.
 * SyncUserExpenseMappings pulls the mappings where the current user is user_id or user_id1, and
 * its callback clears the table before inserting each returned record. It then reads the stored
 * mappings and pulls the referenced users. When any policy is referenced, it clears the local
 * policy table and pulls those policies and their lines. Errors are logged or printed rather than
 * thrown, and the method returns 0 in every case.
 */
package com.renroza.salesdiary.expensetracker;

import android.content.Context;

import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.user.OEUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExpenseUserMappingDB extends OEDatabase {

    public ExpenseUserMappingDB(Context context)
            throws Exception {
        super(context);
    }

    @Override
    public String getModelName() {
        return "exp.user.mapping";
    }

    @Override
    public String getTableName() {
        return "exp_user_mapping";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList<OEColumn>();
        // Each column is a many-to-one link, and user_id, user_id1 and user_id2 all point at
        // ResUsersDB.
        mColumns.add(new OEColumn("exp_policy_id", "Expense Policy ID", BaseFields.manyToOne(new ExpensePolicyDB(mContext))));
        mColumns.add(new OEColumn("user_id", "User ID", BaseFields.manyToOne(new ResUsersDB(mContext))));
        mColumns.add(new OEColumn("user_id1", "User ID1", BaseFields.manyToOne(new ResUsersDB(mContext))));
        mColumns.add(new OEColumn("user_id2", "User ID2", BaseFields.manyToOne(new ResUsersDB(mContext))));

        return mColumns;
    }

    public static int SyncUserExpenseMappings(final Context context) {
        try {
            final ExpenseUserMappingDB expenseUserMappingDB = new ExpenseUserMappingDB(context);
            try {
                ODomain domain = new ODomain();
                ODomain userDomain = new ODomain();
                userDomain.add("user_id", "=", OEUser.current(context).getUserId());

                ODomain user1Domain = new ODomain();

                user1Domain.add("user_id1", "=", OEUser.current(context).getUserId());

                List<ODomain> domainList = new ArrayList<ODomain>();
                domainList.add(userDomain);
                domainList.add(user1Domain);

                // mappings where the current user is either user_id or user_id1
                domain.add("", "mor", domainList);

                expenseUserMappingDB.getOEInstance().PullFromServer(domain, false, new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult result) {
                        // The table is cleared before any record is read. If reading a record
                        // fails part way, for example because getString finds no such key, the
                        // rows stored before the failure remain and the rest are not inserted.
                        expenseUserMappingDB.RemoveAllData();
                        try {
                            JSONArray jSyncRecords = result.getSyncRecordsJSONArray();
                            for(int i = 0 ; i < jSyncRecords.length(); i++)
                            {
                                JSONObject jMapping = jSyncRecords.getJSONObject(i);
                                OEValues values = new OEValues();
                                // Each related id is stored from its JSON string form, and a new
                                // ExpenseUserMappingDB is created for every insert.
                                values.put("exp_policy_id",jMapping.getString("exp_policy_id"));
                                values.put("user_id", jMapping.getString("user_id"));
                                values.put("user_id1", jMapping.getString("user_id1"));
                                values.put("user_id2", jMapping.getString("user_id2"));
                                ExpenseUserMappingDB createExpenseUserMappingDB = new ExpenseUserMappingDB(context);
                                createExpenseUserMappingDB.create(values);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return false;
                    }
                });

                // This reads the local table, so the ids collected here come from whatever rows
                // the callback above has stored.
                List<OEDataRow> expenseUserMappingList = expenseUserMappingDB.select();
                List<Integer> expenseIDs = new ArrayList<>();
                List<Integer> userIDs = new ArrayList<>();
                // Only user_id is collected for the user pull, not user_id1 or user_id2. Several
                // mappings that share a user or policy add that id to these lists more than once.
                for (OEDataRow expenseUserMapping : expenseUserMappingList) {
                    if(expenseUserMapping.hasField("exp_policy_id") )
                        expenseIDs.add(expenseUserMapping.getM2ORecord("exp_policy_id").getID());
                    if(expenseUserMapping.hasField("user_id"))
                        userIDs.add(expenseUserMapping.getM2ORecord("user_id").getID());
                }
                if(userIDs.size()>0)
                {
                    ODomain userDom = new ODomain();
                    userDom.add("id", "in", userIDs);
                    new ResUsersDB(context).getOEInstance().PullFromServer(userDom, false);
                }

                // Policy rows are removed before the pull, so the local policy table afterwards
                // holds only what this pull returns. Lines are fetched by policy_id using the same
                // id list.
                if (expenseIDs.size() > 0) {
                    SaleExpenseDB saleExpenseDB = new SaleExpenseDB(context);
                    new ExpensePolicyDB(context).RemoveAllData();
                    ODomain expPolicyDom = new ODomain();
                    expPolicyDom.add("id", "in", expenseIDs);
                    new ExpensePolicyDB(context).getOEInstance().PullFromServer(expPolicyDom);
                    ODomain linesDom = new ODomain();
                    linesDom.add("policy_id", "in", expenseIDs);
                    new ExpensePolicyLinesDB(context).getOEInstance().PullFromServer(linesDom);

                }
            } catch (Exception es) {
                // Failures inside the sync are logged under performSync. A failure in the
                // constructor above is caught by the outer handler instead.
                aLog.error("performSync", es);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;

    }
}
