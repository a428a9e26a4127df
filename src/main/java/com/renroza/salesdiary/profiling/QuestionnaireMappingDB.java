/*
 * Syncs questionnaire data in a fixed order, because each later pull depends on rows stored by
 * earlier ones. First it pulls active mappings for the user's territories, then survey-outlet
 * links for retailers already synced. Next it gathers questionnaire ids from those rows and from
 * local tasks, and pulls the questionnaires that are referenced or global and fall within their
 * start/end window. Each pull is given a callback that calls RemoveAllData on its own target
 * table.
 */
package com.renroza.salesdiary.profiling;

import android.content.Context;

import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.tasks.TasksDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;

public class QuestionnaireMappingDB extends OEDatabase {

    public QuestionnaireMappingDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getModelName() {
        return "questionnaire.mapping";
    }

    @Override
    public String getTableName() {
        return "questionnaire_mapping";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> mColumn = new ArrayList<>();

        // mContext here is not declared in this class.
        mColumn.add(new OEColumn("questionnaire_id", "Questionnaire", BaseFields.manyToOne(new QuestionnaireDB(mContext))));
        mColumn.add(new OEColumn("territory_id", "Territory", BaseFields.manyToOne(new ResTerritoryDB(mContext))));
        mColumn.add(new OEColumn("active", "Active", BaseFields.bool(true)));
        return mColumn;
    }

    /**
     * Always returns 0. Any exception is logged and printed, and later pulls in the sequence are
     * skipped.
     */
    public static int SyncTerritoryQuestionnaires(Context context) {
        try {
            final QuestionnaireDB questionnaireDB = new QuestionnaireDB(context);


            final QuestionnaireMappingDB questionnaireMappingDB = new QuestionnaireMappingDB(context);
            ODomain domainIP = new ODomain();
            // Only mappings for the territories returned by getMyTerritoryIDs, and only active
            // ones, are requested.
            domainIP.add("territory_id", "in", new ResTerritoryDB(context).getMyTerritoryIDs());
            domainIP.add("active", "=", true);
            BaseSyncHandleCallBack oeListener = new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult result) {
                    questionnaireMappingDB.RemoveAllData();
                    return true;
                }
            };
            questionnaireMappingDB.getOEInstance().PullFromServer(domainIP, false, oeListener);

            final SurveyOutletDB surveyOutletDB = new SurveyOutletDB(context);
            ODomain domainLS = new ODomain();
            // Survey-outlet links are limited to outlets whose ids getSyncedIds returns.
            domainLS.add("outlet_id", "in", new RetailerDB(context).getSyncedIds());
            BaseSyncHandleCallBack localOeListener = new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult result) {
                    surveyOutletDB.RemoveAllData();
                    return true;
                }
            };
            surveyOutletDB.getOEInstance().PullFromServer(domainLS, false, localOeListener);

            List<OEDataRow> mappingRows = questionnaireMappingDB.select();
            ODomain domain = new ODomain();
            // Ids from all three sources are appended unfiltered, so the list can contain
            // duplicates.
            List<Integer> ids = new ArrayList<>();
            for (OEDataRow row : mappingRows) {
                if (row.hasField("questionnaire_id"))
                    ids.add(row.getM2ORecord("questionnaire_id").getID());
            }

            for (OEDataRow row : surveyOutletDB.select()) {
                if (row.hasField("survey_id"))
                    ids.add(row.getM2ORecord("survey_id").getID());
            }

            for (OEDataRow row : new TasksDB(context).select()) {
                if (row.hasField("questionnaire_id"))
                    ids.add(row.getM2ORecord("questionnaire_id").getID());
            }

            // With referenced ids, the filter is an "mor" of two domains: the listed ids, or any
            // global survey, each limited to active rows within their date window. Without ids,
            // only global surveys in the window are requested.
            if (ids.size() > 0) {
                ODomain idsDomain = new ODomain();
                idsDomain.add("id", "in", ids);
                idsDomain.add("end_date", ">=", OEDate.getDate());
                idsDomain.add("start_date", "<=", OEDate.getDate());
                idsDomain.add("active", "=", true);

                List<ODomain> list = new ArrayList<>();
                ODomain globalDomain = new ODomain();
                globalDomain.add("global_survey", "=", true);
                globalDomain.add("end_date", ">=", OEDate.getDate());
                globalDomain.add("start_date", "<=", OEDate.getDate());
                globalDomain.add("active", "=", true);
                list.add(idsDomain);
                list.add(globalDomain);
                domain.add("", "mor", list);
            } else {
                domain.add("global_survey", "=", true);
                domain.add("end_date", ">=", OEDate.getDate());
                domain.add("start_date", "<=", OEDate.getDate());
                domain.add("active", "=", true);
            }

            BaseSyncHandleCallBack quote = new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                    // This callback clears the local questionnaire table.
                    questionnaireDB.RemoveAllData();
                    return true;
                }
            };
            questionnaireDB.getOEInstance().PullFromServer(domain, true, quote);
        } catch (Exception e) {
            aLog.error("performSync", e);
            e.printStackTrace();
        }
        return 0;
    }
}
