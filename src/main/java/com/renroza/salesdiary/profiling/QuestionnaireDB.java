/*
 * Defines the local store for survey questionnaires (server model crm_profiling.questionnaires)
 * and picks which questionnaires apply to one outlet visit. FetchQuestionnaires first narrows rows
 * with SQL by survey_at_retailer, active flag, type, end date and reach (global, mapped to the
 * territory in questionnaire_mapping, or linked to the outlet in survey_outlet). It then loads
 * each candidate's CriteriaDB rows, groups them by criterion type, and keeps the questionnaire
 * only if every known criterion type matches facts about the retailer or the visit flags. The
 * mapping and survey_outlet rows it queries are filled by QuestionnaireMappingDB's sync.
 */
package com.renroza.salesdiary.profiling;

import android.content.Context;

import com.renroza.salesdiary.Regions.ResZoneDB;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.registrationwizard.ResRoleDB;
import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuestionnaireDB extends OEDatabase {

    /**
     * Context used by getModelColumns to build the related tables (QuestionDB, ResRoleDB,
     * ResZoneDB) that the relation columns point to.
     */
    Context mContext;

    public QuestionnaireDB(Context context) throws Exception {
        super(context);
        mContext = context;
    }

    @Override
    public String getModelName() {
        return "crm_profiling.questionnaires";
    }

    @Override
    public String getTableName() {
        return "crm_profiling_questionnaire";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> mColumn = new ArrayList<>();

        mColumn.add(new OEColumn("name", "Name", BaseFields.varchar(50), 8));
        mColumn.add(new OEColumn("description", "Description", BaseFields.text()));
        mColumn.add(new OEColumn("consumer_type", "Consumer Type", BaseFields.text()));
        mColumn.add(new OEColumn("consumer_json", "Consumer JSON", BaseFields.text()));
        mColumn.add(new OEColumn("content_url", "Content URL", BaseFields.text()));
        mColumn.add(new OEColumn("image_url", "Image URL", BaseFields.text()));
        // Questions link through the relation table profile_questionnaire_quest_rel, whose columns
        // are questionnaire and question.
        mColumn.add(new OEColumn("questions_ids", "Questions", BaseFields.manyToMany(new QuestionDB(mContext), "profile_questionnaire_quest_rel", "questionnaire", "question"), 64));

        mColumn.add(new OEColumn("active", "Active", BaseFields.bool()));

        mColumn.add(new OEColumn("not_mandatory", "not_mandatory", BaseFields.bool()));
        mColumn.add(new OEColumn("global_survey", "Global Survey", BaseFields.bool()));
        mColumn.add(new OEColumn("start_date", "Start date", BaseFields.datetime()));
        mColumn.add(new OEColumn("end_date", "End Date", BaseFields.datetime()));
        mColumn.add(new OEColumn("role_id", "Role", BaseFields.manyToOne(new ResRoleDB(mContext))));
        mColumn.add(new OEColumn("zone_id", "Zone", BaseFields.manyToOne(new ResZoneDB(mContext)), 8));
        // Defaults to false; FetchQuestionnaires splits questionnaires on whether this column is
        // stored as the text 'true'.
        mColumn.add(new OEColumn("survey_at_retailer", "survey_at_retailer", BaseFields.bool(false)));

        List<SpinnerObject> typeOptions = new ArrayList<>();
        typeOptions.add(new SpinnerObject("retailer", "Retailer"));
        typeOptions.add(new SpinnerObject("distributor", "Distributor"));
        typeOptions.add(new SpinnerObject("area", "Area"));
        typeOptions.add(new SpinnerObject("survey", "Customer Survey"));
        typeOptions.add(new SpinnerObject("employee", "Employee Profiling"));
        typeOptions.add(new SpinnerObject("assessment", "Employee Assessment"));
        // FetchQuestionnaires matches its type argument against these stored keys (for example
        // "survey"), not against the display labels.
        mColumn.add(new OEColumn("type", "Type", BaseFields.Selection(typeOptions)));

        List<SpinnerObject> periodOptions = new ArrayList<>();
        periodOptions.add(new SpinnerObject("once", "Once"));
        periodOptions.add(new SpinnerObject("daily", "Daily"));
        periodOptions.add(new SpinnerObject("weekly", "Weekly"));
        periodOptions.add(new SpinnerObject("monthly", "Monthly"));
        periodOptions.add(new SpinnerObject("yearly", "Yearly"));
        periodOptions.add(new SpinnerObject("recurring", "Recurring"));
        // getOnceQuestionnaire selects rows whose stored key is 'once'.
        mColumn.add(new OEColumn("period", "Period", BaseFields.Selection(periodOptions)));
        mColumn.add(new OEColumn("max_score", "Max Score", BaseFields.integer()));
        return mColumn;
    }

    @Override
    public boolean IsMaster() {
        return true;
    }

    @Override
    public String DefaultGroupKey() {
        return null;
    }

    @Override
    public List<OEColumn> getFilterColumns() throws Exception {
        // Builds the full column list anew on each call, which also creates new related table
        // objects, and keeps only the columns flagged as filters.
        List<OEColumn> moColumns = new ArrayList<>();
        for (OEColumn moCol : getModelColumns()) {
            if (moCol.isFilter()) {
                moColumns.add(moCol);
            }
        }
        return moColumns;
    }

    /**
     * Returns the questionnaires to show for one retailer in one territory. The boolean flags
     * describe the current visit and are compared with boolean criteria of the matching type. Any
     * exception is caught and logged, and the rows collected up to that point are returned, so the
     * list may be empty or partial on failure.
     */
    public static List<OEDataRow> FetchQuestionnaires(Context context, int retailer_id, int territory_id, boolean is_virtual_call,
                                                      boolean is_trax_attribute, String type, boolean is_survey_at_retailer, boolean is_zero_sale) {
        List<OEDataRow> questionnaires = new ArrayList<>();
        try {

            OEDataRow retailer = new RetailerDB(context).select(retailer_id);
            // Defaults used when the retailer row lacks a field: ids of 0, an empty class, and not
            // a key outlet. Criteria are then compared against these defaults.
            int outlet_type = 0;
            int outlet_parent_id = 0;
            int program_type = 0;
            String class_type = "";
            boolean key_outlet = false;
            if (retailer.hasField("retailer_type"))
                outlet_type = retailer.getM2ORecord("retailer_type").getID();
            if (retailer.hasField("parent_id"))
                outlet_parent_id = retailer.getM2ORecord("parent_id").getID();
            if (retailer.hasField("program_type"))
                program_type = retailer.getM2ORecord("program_type").getID();
            if (retailer.hasField("class_type"))
                class_type = retailer.getString("class_type");
            if (retailer.hasField("key_outlet"))
                key_outlet = retailer.getBoolean("key_outlet");

            /*
                Fetch number of zero sale days from application settings
             */

            ApplicationDB applicationDB = new ApplicationDB(context);
            List<OEDataRow> applications = applicationDB.select();
            // The zero-sale window defaults to 30 days. Only a positive zero_sale_days value in
            // the first application row replaces it, so a setting of 0 keeps 30.
            int days = 30;
            if (applications.size() > 0) {
                if (applications.get(0).hasField("zero_sale_days")) {
                    if (applications.get(0).getInt("zero_sale_days") > 0)
                        days = applications.get(0).getInt("zero_sale_days");
                }
            }

            String dateStr = retailer.getString("create_date");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // The pattern covers only the date part. DateFormat.parse reads from the start of the
            // text and ignores anything after the day, such as a time.
            Date date = sdf.parse(dateStr);
            Date date1 = sdf.parse(OEDate.getDate());
            // Age of the outlet in whole days
            boolean new_outlet = (date1.getTime() - date.getTime()) / (24L * 60 * 60 * 1000) <= days;

            String survey_at_retailer_condition = " survey_at_retailer = 'true'";
            if (!is_survey_at_retailer)
                survey_at_retailer_condition = " survey_at_retailer != 'true'";

            QuestionnaireDB questionnaireDB = new QuestionnaireDB(context);
            // Single quotes in type are doubled so the value stays one SQL string literal, and a
            // null type becomes "null". The date part of end_date is compared as text with
            // OEDate.getDay(), so a questionnaire ending today still qualifies. start_date is not
            // checked here; the server pull in QuestionnaireMappingDB limits rows by start_date.
            String condition = survey_at_retailer_condition +
                    " and  active = 'true' AND type = '" + String.valueOf(type).replace("'", "''") + "' and strftime('%Y-%m-%d',end_date) >= '" + OEDate.getDay() + "' and (global_survey = 'true' or id in (select questionnaire_id from questionnaire_mapping where territory_id =" + territory_id + " ) or id in (select survey_id from survey_outlet where outlet_id =" + retailer_id + " ))";
            List<OEDataRow> records = questionnaireDB.selectRaw(condition);
            if (records.size() > 0) {
                for (OEDataRow questionnaire : records) {
                    // One true/false result per criterion type found for this questionnaire. It is
                    // rebuilt for each questionnaire so results never leak between them.
                    Map<String, Boolean> questionnaire_filter_state = new HashMap<String, Boolean>();
                    Map<String, List<OEDataRow>> questionnaire_filter_type_criterias = new HashMap<String, List<OEDataRow>>();
                    CriteriaDB criteriaDB = new CriteriaDB(context);
                    List<OEDataRow> criteria = criteriaDB.selectRaw("questionnaire_id = " + questionnaire.getInt("id"));
                    if (criteria.size() > 0) {
                        // Criteria are grouped by their type text. A criterion without a type
                        // field is ignored, and types with no branch below add no state, so they
                        // never block a questionnaire.
                        for (OEDataRow criteria_record : criteria) {
                            if (criteria_record.hasField("type")) {
                                if (questionnaire_filter_type_criterias.containsKey(criteria_record.getString("type")))
                                    questionnaire_filter_type_criterias.get(criteria_record.getString("type")).add(criteria_record);
                                else {
                                    List<OEDataRow> _val = new ArrayList<>();
                                    _val.add(criteria_record);
                                    questionnaire_filter_type_criterias.put(criteria_record.getString("type"), _val);
                                }
                            }
                        }
                    }

                    // Within one type a single matching criterion is enough (OR), while all types
                    // must match (AND). Example: Outlet Type criteria with values 3 and 7 and an
                    // outlet type of 7 give true for Outlet Type.
                    for (Map.Entry<String, List<OEDataRow>> entry : questionnaire_filter_type_criterias.entrySet()) {
                        if (entry.getKey().equalsIgnoreCase("Outlet Type")) {
                            boolean entry_match = false;
                            for (OEDataRow record_entry : entry.getValue()) {
                                // The stored value is compared as an Integer with the outlet type
                                // id taken from retailer_type. A retailer without that field
                                // compares against 0.
                                if (record_entry.hasField("value") && record_entry.getInt("value").equals(outlet_type)) {
                                    entry_match = true;
                                    break;
                                }
                            }
                            if (entry_match)
                                questionnaire_filter_state.put("Outlet Type", true);
                            else
                                questionnaire_filter_state.put("Outlet Type", false);
                        } else if (entry.getKey().equalsIgnoreCase("Program Type")) {
                            boolean entry_match = false;
                            for (OEDataRow record_entry : entry.getValue()) {
                                if (record_entry.hasField("value") && record_entry.getInt("value").equals(program_type)) {
                                    entry_match = true;
                                    break;
                                }
                            }
                            if (entry_match)
                                questionnaire_filter_state.put("Program Type", true);
                            else
                                questionnaire_filter_state.put("Program Type", false);
                        } else if (entry.getKey().equalsIgnoreCase("Virtual Call")) {
                            boolean entry_match = false;
                            for (OEDataRow record_entry : entry.getValue()) {
                                // Virtual Call, Key Outlet, Zero Sales and new_outlet criteria
                                // work the same way: the stored boolean must equal the visit flag
                                // or the retailer fact.
                                if (record_entry.hasField("value") && record_entry.getBoolean("value").equals(is_virtual_call)) {
                                    entry_match = true;
                                    break;
                                }
                            }
                            if (entry_match)
                                questionnaire_filter_state.put("Virtual Call", true);
                            else
                                questionnaire_filter_state.put("Virtual Call", false);
                        } else if (entry.getKey().equalsIgnoreCase("Key Outlet")) {
                            boolean entry_match = false;
                            for (OEDataRow record_entry : entry.getValue()) {
                                if (record_entry.hasField("value") && record_entry.getBoolean("value").equals(key_outlet)) {
                                    entry_match = true;
                                    break;
                                }
                            }
                            if (entry_match)
                                questionnaire_filter_state.put("Key Outlet", true);
                            else
                                questionnaire_filter_state.put("Key Outlet", false);
                        } else if (entry.getKey().equalsIgnoreCase("Zero Sales")) {
                            boolean entry_match = false;
                            for (OEDataRow record_entry : entry.getValue()) {
                                if (record_entry.hasField("value") && record_entry.getBoolean("value").equals(is_zero_sale)) {
                                    entry_match = true;
                                    break;
                                }
                            }
                            if (entry_match)
                                questionnaire_filter_state.put("Zero Sales", true);
                            else
                                questionnaire_filter_state.put("Zero Sales", false);
                        } else if (entry.getKey().equalsIgnoreCase("new_outlet")) {
                            boolean entry_match = false;
                            for (OEDataRow record_entry : entry.getValue()) {
                                if (record_entry.hasField("value") && record_entry.getBoolean("value").equals(new_outlet)) {
                                    entry_match = true;
                                    break;
                                }
                            }
                            if (entry_match)
                                questionnaire_filter_state.put("new_outlet", true);
                            else
                                questionnaire_filter_state.put("new_outlet", false);
                        } else if (entry.getKey().equalsIgnoreCase("Retail Attribute")) {
                            // Retail Attribute criteria come in two kinds. The attribute "trax" is
                            // matched against is_trax_attribute as a boolean. Any other attribute
                            // name is looked up in the retailer's attribute_json and compared with
                            // the criterion value as case-insensitive text.
                            boolean entry_match = false;
                            for (OEDataRow record_entry : entry.getValue()) {
                                if (record_entry.hasField("attribute") && record_entry.getString("attribute").equalsIgnoreCase("trax")) {
                                    if (record_entry.hasField("value") && record_entry.getBoolean("value").equals(is_trax_attribute)){
                                        entry_match = true;
                                        break;
                                    }
                                    // A trax criterion that does not match moves on to the next
                                    // criterion, so another attribute in the same group can still
                                    // make the group true.
                                    continue;
                                } else if (retailer != null && record_entry.hasField("attribute") && record_entry.getString("type").equalsIgnoreCase("Retail Attribute")) {
                                    String attribute_key = record_entry.getString("attribute");
                                    if (retailer.hasField("attribute_json") && retailer.getJSON("attribute_json").has(attribute_key) && retailer.getJSON("attribute_json").get(attribute_key).toString().equalsIgnoreCase(record_entry.getString("value"))) {
                                        entry_match = true;
                                        break;
                                    }
                                }
                            }
                            if (entry_match)
                                questionnaire_filter_state.put("Retail Attribute", true);
                            else
                                questionnaire_filter_state.put("Retail Attribute", false);
                        } else if (entry.getKey().equalsIgnoreCase("Class")) {
                            boolean entry_match = false;
                            for (OEDataRow record_entry : entry.getValue()) {
                                // Case-insensitive comparison with the retailer's class_type. A
                                // retailer without class_type compares against the empty string.
                                if (record_entry.hasField("value") && record_entry.getString("value").equalsIgnoreCase(class_type)) {
                                    entry_match = true;
                                    break;
                                }
                            }
                            if (entry_match) {
                                questionnaire_filter_state.put("Class", true);
                            } else {
                                questionnaire_filter_state.put("Class", false);
                            }
                        } else if (entry.getKey().equalsIgnoreCase("Chain Outlet")) {
                            boolean entry_match = false;
                            for (OEDataRow record_entry : entry.getValue()) {
                                // The parent id is compared as decimal text. Example: a parent id
                                // of 42 matches a value of "42". A retailer without parent_id
                                // compares against "0".
                                if (record_entry.hasField("value") && record_entry.getString("value").equalsIgnoreCase(String.valueOf(outlet_parent_id))) {
                                    entry_match = true;
                                    break;
                                }
                            }
                            if (entry_match) {
                                questionnaire_filter_state.put("Chain Outlet", true);
                            } else {
                                questionnaire_filter_state.put("Chain Outlet", false);
                            }

                        }
                    }

                    // With no recognised criteria the questionnaire is valid. Otherwise a single
                    // false result for any type excludes it.
                    boolean valid_survey = questionnaire_filter_state.size() > 0 ? !questionnaire_filter_state.containsValue(false) : true;
                    if (valid_survey) {
                        // The contains check stops an equal row from being added twice. The else
                        // branch drops an equal row added earlier, if there is one.
                        if (!questionnaires.contains(questionnaire))
                            questionnaires.add(questionnaire);
                    } else
                        questionnaires.remove(questionnaire);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            aLog.error(e.getMessage());
        }

        return questionnaires;
    }

    /**
     * Ids of every local questionnaire whose period is 'once', whatever its other fields. The list
     * is empty if the query fails.
     */
    public static List<Integer> getOnceQuestionnaire(Context context) {
        List<Integer> onceQuestionnaire = new ArrayList<>();
        try {
            QuestionnaireDB questionnaireDB = new QuestionnaireDB(context);
            for (OEDataRow questionnaire : questionnaireDB.selectRaw("period = 'once'")) {
                onceQuestionnaire.add(questionnaire.getInt("id"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return onceQuestionnaire;
    }
}
