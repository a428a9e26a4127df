/*
 * Maps the server model crm_profiling.criterias to the local table crm_profiling_criteria, holding
 * type, value and attribute per questionnaire; AssessmentList reads these rows to filter
 * questionnaires by Role and New User. SyncCriteriaQuestionnaires pulls only criteria whose
 * questionnaire_id is among the questionnaires already synced locally, so questionnaires need to
 * be synced first.
 */
package com.renroza.salesdiary.profiling;

import android.content.Context;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;

import java.util.ArrayList;
import java.util.List;

public class CriteriaDB extends OEDatabase {
    public CriteriaDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getModelName() {
        return "crm_profiling.criterias";
    }

    @Override
    public String getTableName() {
        return "crm_profiling_criteria";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> columns = new ArrayList<OEColumn>();

        columns.add(new OEColumn("questionnaire_id", "Questionnaire", BaseFields.manyToOne(new QuestionnaireDB(mContext))));
        columns.add(new OEColumn("value", "Value", BaseFields.varchar(64)));
        columns.add(new OEColumn("type", "Type", BaseFields.varchar(64)));
        columns.add(new OEColumn("attribute", "Attribute", BaseFields.varchar(100)));
        return columns;
    }

    public static int SyncCriteriaQuestionnaires(Context context) {
        try {
            final CriteriaDB criteriaDB = new CriteriaDB(context);
            try {
                ODomain domain = new ODomain();
                domain.add("questionnaire_id", "in", new QuestionnaireDB(context).getSyncedIds());
                // The callback empties the whole local criteria table whenever PullFromServer
                // invokes it, and returns true.
                criteriaDB.getOEInstance().PullFromServer(domain, true, new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                        criteriaDB.RemoveAllData();
                        return true;
                    }
                });
            } catch (Exception e) {
                aLog.error("performSync", e);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Returns 0 on every path; failures are only logged or printed.
        return 0;
    }
}
