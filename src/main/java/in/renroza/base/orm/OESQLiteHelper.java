/*
 * Opens and versions the app's single SQLite database through one shared helper. getInstance hands
 * out one lazily built instance. The platform calls onCreate on a fresh database, which runs the
 * table statements SQLHelper builds for the base models and then for each module's database
 * helper. It calls onUpgrade on an older database, which enters a chain of versionN steps at the
 * stored version and falls through all later ones. Each step issues ALTER TABLE and CREATE TABLE
 * statements through UpgradeDatabase, which prints and skips any statement that fails.
 */
package in.renroza.base.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;

import in.renroza.base.helpers.BaseMainActivity;
import in.renroza.base.helpers.FragmentHelper;
import in.renroza.base.helpers.ModulesConfigHelper;
import in.renroza.base.support.Module;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one instance in helper. mContext is the context from the first getInstance call, and
 * onCreate hands it to each module's databaseHelper.
 */
public class OESQLiteHelper extends SQLiteOpenHelper {
    public static final String TAG = "OESQLiteHelper";
    /**
     * The platform opens the file under this name, so renaming it makes the platform build a new
     * database through onCreate instead of upgrading the existing file.
     */
    public static final String DATABASE_NAME = "DERP.db";
    /**
     * The platform compares this with the version stored in the file, and a lower stored version
     * calls onUpgrade with it as oldVersion. So every version that shipped before this one needs a
     * case in that switch; at 46 the last step is version45. Raising this number without adding a
     * case and a step sends the old version to default, and nothing is migrated.
     */
    public static final int DATABASE_VERSION = 46;
    List<String> mDBTables = new ArrayList<String>();
    Context mContext = null;
    /**
     * Created on the first getInstance call and kept for the life of the process; nothing here
     * clears it.
     */
    private static OESQLiteHelper helper;

    /**
     * Private so that instances come only from getInstance. The null argument selects the
     * platform's default cursor factory.
     */
    private OESQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // The singleton keeps this for good, so it is always the context from the very first
        // getInstance call, even when later callers pass another.
        mContext = context;
    }

    /**
     * synchronized makes two threads that reach this first at the same moment build one helper,
     * not two. Once helper is set, the context argument of later calls is ignored. The database is
     * not opened here: onCreate or onUpgrade runs only when a caller first asks the helper for a
     * readable or writable database.
     */
    public static synchronized OESQLiteHelper getInstance(Context context) {
        if (helper == null)
            helper = new OESQLiteHelper(context);
        return helper;
    }

    /**
     * The statement is built by plain concatenation, so table, column and type go into the SQL
     * unquoted. type is inserted verbatim, so extra spaces such as " VARCHAR(120) " only widen the
     * gap. Adding a column the table already has makes the statement fail; it is printed and
     * skipped like any failing upgrade statement.
     */
    public void addNewColumn(UpgradeDatabase database, String table, String column, String type) {
        // Example: table res_company, column config_json and type TEXT give ALTER TABLE
        // res_company ADD COLUMN config_json TEXT; as in version44.
        String st = "ALTER TABLE " + table + " ADD COLUMN " + column + " " + type + ";";
        database.execSQL(st);
    }

    /**
     * The platform calls this only when the file has no schema yet. The tables come from the model
     * definitions, not from the versionN steps, and after this returns the platform stores version
     * 46, so a new install never runs onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        // One SQLHelper builds the statements for every model in both loops below.
        SQLHelper sqlHelper = new SQLHelper();
        try {
            // Puts a new, empty list on SQLHelper's shared static field before the first
            // createTable call, so nothing left in it from an earlier use of the class carries
            // into this run.
            SQLHelper.CreatedTableList = new ArrayList<>();
            // Creating base models
            for (OEDBHelper model : ModulesConfigHelper.Configinstance.getBaseModels()) {
                // createTable returns all statements for one model as a list, and they run in the
                // order given. These calls use the raw database, not the skipping wrapper, so one
                // failure stops the whole loop and jumps to the catch.
                List<String> queries = sqlHelper.createTable(model, model.getTableName());
                for (String sql : queries) {
                    database.execSQL(sql);
                }
            }
            // Creating models from modules
            for (Module module : ModulesConfigHelper.Configinstance.getModules()) {
                // Modules with no instance, or whose databaseHelper returns null, get no table.
                // The casts assume every module instance is a FragmentHelper and every helper is
                // an OEDBHelper. Any other type throws; the catch below reports it and rethrows,
                // so the database is not marked created.
                FragmentHelper instance = (FragmentHelper) module.getModuleInstance();
                if (instance != null) {
                    OEDBHelper model = (OEDBHelper) instance.databaseHelper(mContext);
                    if (model == null) continue;
                    List<String> queries = sqlHelper.createTable(model, model.getTableName());
                    for (String sql : queries) {
                        database.execSQL(sql);
                    }
                }
            }
        } catch (Exception ex) {
            // The activity and its handler are read only at the moment of failure. With no
            // activity or no handler, no message is sent, but the exception is still thrown below.
            Handler handler = BaseMainActivity.activityInstance != null
                    ? BaseMainActivity.activityInstance.mHandler : null;
            if (handler != null) {
                // Sends message code 1 with the exception's message appended to the text, to be
                // handled by the activity's handler.
                handler.obtainMessage(1, "Database Error :-" + ex.getMessage()).sendToTarget();
            }
            // Wrapped because onCreate cannot declare checked exceptions; the failure reaches
            // whoever asked the helper for the database.
            throw new RuntimeException(ex);
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps run their statements through this one at a time: a statement that fails is
        // printed and skipped, and the statements and steps after it still run.
        UpgradeDatabase database = new UpgradeDatabase(db);
        // Cases fall through so every later migration step is applied in order
        try {
            // Each case falls through on purpose, so versionN moves the schema from N to N+1 and
            // every later step runs after it. Example: a stored version of 40 runs version40
            // through version45 in order and ends at 46. Old versions 28 and 29 share the first
            // step. Any other old version, including 1 to 27, reaches default and gets no
            // migration. newVersion is never read.
            switch (oldVersion) {
                // Case 0 enters at the very first step, the same as 28 and 29, so it would run
                // every step through version45.
                case 0:
                case 28:
                case 29:
                    // Example: oldVersion 29 starts here and runs version29 through version45,
                    // seventeen steps in all.
                    version29(database);
                case 30:
                    // Each label names the old version its step upgrades from, so oldVersion 30
                    // enters here and skips only version29.
                    version30(database);
                case 31:
                    version31(database);
                case 32:
                    version32(database);
                case 33:
                    version33(database);
                case 34:
                    version34(database);
                case 35:
                    version35(database);
                case 36:
                    version36(database);
                case 37:
                    version37(database);
                case 38:
                    version38(database);
                case 39:
                    version39(database);
                case 40:
                    version40(database);
                case 41:
                    version41(database);
                case 42:
                    version42(database);
                case 43:
                    version43(database);
                case 44:
                    version44(database);
                case 45:
                    // A stored version of 45 runs only this last step.
                    version45(database);
                default:
                    return;
            }
        } catch (Exception ex) {
            // Catches whatever escapes the steps outside UpgradeDatabase's own catch. onUpgrade
            // then returns normally, so the platform still raises the stored version to
            // DATABASE_VERSION, and the steps that did not run are not tried again on the next
            // open.
            ex.printStackTrace();
        }
    }

    /**
     * partner_profiling_answers is never created in these steps. It must already exist on the
     * device, or both statements fail and are skipped.
     */
    private void version45(UpgradeDatabase database) {
        addNewColumn(database, "partner_profiling_answers", "partner_id", "INTEGER");
        addNewColumn(database, "partner_profiling_answers", "activity_id", "INTEGER");
    }

    /**
     * Uses addNewColumn like version45, while the earlier steps write the whole ALTER TABLE text
     * by hand; both forms end in the same wrapper.
     */
    private void version44(UpgradeDatabase database) {
        addNewColumn(database, "res_company", "config_json", "TEXT");
        addNewColumn(database, "device_application", "attendance_time", " VARCHAR(120) ");

    }

    /**
     * No statement in this step depends on another, so their order only decides which failures
     * print first, and each one is skipped on its own.
     */
    private void version43(UpgradeDatabase database) {
        database.execSQL("ALTER TABLE beat_orders ADD COLUMN day VARCHAR(25);");
        database.execSQL("ALTER TABLE hr_attendance ADD COLUMN day VARCHAR(25);");
        database.execSQL("ALTER TABLE partner_visits ADD COLUMN start_day VARCHAR(25);");
        database.execSQL("ALTER TABLE hr_attendance ADD COLUMN config_json TEXT;");
        database.execSQL("ALTER TABLE primary_order_line ADD COLUMN write_date DATE;");
        database.execSQL("ALTER TABLE primary_order ADD COLUMN write_date DATE;");
        database.execSQL("ALTER TABLE product_uom ADD COLUMN factor DOUBLE;");

        database.execSQL("ALTER TABLE scheme_product_mapping ADD COLUMN config_json TEXT;");
        database.execSQL("ALTER TABLE beat_plan_type ADD COLUMN category VARCHAR(100);");
        // Plain CREATE TABLE without IF NOT EXISTS, so on a device that already has stock_transfer
        // this fails and is skipped, and the existing table keeps its columns. Like every table
        // created in these steps, it ends with the same six columns: id BIGINT NOT NULL, mid, cid,
        // sync_status, create_time and error_status.
        database.execSQL("CREATE TABLE stock_transfer (from_id  INTEGER , to_id  INTEGER , from_territory_id  INTEGER , to_territory_id  INTEGER , app_date  VARCHAR(25) , create_date  VARCHAR(25) , config_json  TEXT , status  VARCHAR(256) , type  VARCHAR(256) , id  BIGINT  NOT NULL, mid  VARCHAR(50) , cid  BIGINT , sync_status  INTEGER , create_time DATE, error_status DATE );");
        database.execSQL("ALTER TABLE res_influencers ADD COLUMN status VARCHAR(25);");

    }

    private void version42(UpgradeDatabase database) {
        database.execSQL("ALTER TABLE partner_asset ADD COLUMN approved_comments TEXT;");
        database.execSQL("ALTER TABLE partner_asset ADD COLUMN vendor_id INTEGER;");
        // SQLite has no BOOL type. The declared name only gives the column NUMERIC affinity, so
        // flags are stored as whatever values the caller writes.
        database.execSQL("ALTER TABLE sale_asset ADD COLUMN allow_verification BOOL;");
        database.execSQL("ALTER TABLE crm_profiling_result ADD COLUMN partner_asset_id INTEGER;");
        database.execSQL("ALTER TABLE crm_profiling_result ADD COLUMN service_id INTEGER;");
        database.execSQL("ALTER TABLE crm_profiling_result ADD COLUMN asset_activity_id INTEGER;");
        database.execSQL("ALTER TABLE res_distributor ADD COLUMN credit_limit INTEGER;");
        database.execSQL("ALTER TABLE res_distributor ADD COLUMN cl_days INTEGER;");
        // SQLite does not enforce VARCHAR lengths. VARCHAR(25) just gives TEXT affinity, so longer
        // strings are stored whole.
        database.execSQL("ALTER TABLE res_distributor ADD COLUMN overdue_date VARCHAR(25);");
        database.execSQL("ALTER TABLE primary_order_payments ADD COLUMN credit_used DOUBLE;");
        database.execSQL("ALTER TABLE primary_order_payments ADD COLUMN credit_completed BOOL;");
        database.execSQL("ALTER TABLE primary_order_payments ADD COLUMN config_json TEXT;");

        database.execSQL("ALTER TABLE tertiary_order_line ADD COLUMN config_json TEXT;");
        database.execSQL("CREATE TABLE service_spare_parts (service_id  INTEGER , product_id  INTEGER , type  VARCHAR(256) , qty  BIGINT , app_qty  BIGINT , del_qty  BIGINT , config_json  TEXT , id  BIGINT  NOT NULL, mid  VARCHAR(50) , cid  BIGINT , sync_status  INTEGER , create_time DATE, error_status DATE );");

        database.execSQL("ALTER TABLE service_requests ADD COLUMN latitude DOUBLE;");
        database.execSQL("ALTER TABLE service_requests ADD COLUMN longitude DOUBLE;");

        // service_types is created by version35. Example: stored version 35 runs version35 first
        // and then reaches these three ALTERs with the table in place. A device entering at 36 to
        // 42 relies on the table already being there.
        database.execSQL("ALTER TABLE service_types ADD COLUMN verify_otp BOOL;");
        database.execSQL("ALTER TABLE service_types ADD COLUMN upload_bill BOOL;");
        database.execSQL("ALTER TABLE service_types ADD COLUMN upload_bill_mandatory BOOL;");
        database.execSQL("ALTER TABLE service_requests ADD COLUMN d_status VARCHAR(256);");
        database.execSQL("ALTER TABLE service_requests ADD COLUMN sp_app_comments TEXT;");
        // The doubled space before VARCHAR(25) makes no difference to SQLite's parser.
        database.execSQL("ALTER TABLE service_requests ADD COLUMN sp_app_on  VARCHAR(25);");
        database.execSQL("ALTER TABLE service_requests ADD COLUMN sp_del_comments TEXT;");
        database.execSQL("ALTER TABLE service_requests ADD COLUMN sp_del_on  VARCHAR(25);");

        // DATE gives NUMERIC affinity in SQLite, so date text that is not a number is kept as
        // text.
        database.execSQL("ALTER TABLE sale_order ADD COLUMN confirmation_date DATE;");
        database.execSQL("ALTER TABLE primary_order ADD COLUMN confirmation_date DATE;");
        database.execSQL("ALTER TABLE retailer_supplier_rel ADD COLUMN salesman_id INTEGER;");

        database.execSQL("ALTER TABLE crm_lead ADD COLUMN source VARCHAR(200);");

        database.execSQL("ALTER TABLE retail_audit_line ADD COLUMN config_json TEXT;");
        database.execSQL("ALTER TABLE retail_planograms ADD COLUMN config_json TEXT;");
        database.execSQL("ALTER TABLE retail_planograms ADD COLUMN code VARCHAR(50);");

        database.execSQL("ALTER TABLE retail_merchandise ADD COLUMN period_id INTEGER;");
        database.execSQL("ALTER TABLE retail_merchandise ADD COLUMN master_id INTEGER;");
        database.execSQL("ALTER TABLE retail_merchandise ADD COLUMN config_json TEXT;");

        // campaign_id is added before scheme_campaign is created at the end of this step. No
        // foreign key is declared, so SQLite does not check the link and the order does not
        // matter.
        database.execSQL("ALTER TABLE sale_scheme ADD COLUMN campaign_id INTEGER;");

        database.execSQL("ALTER TABLE production_order ADD COLUMN partner_invoice_id INTEGER;");
        database.execSQL("ALTER TABLE production_order ADD COLUMN partner_shipping_id INTEGER;");
        database.execSQL("ALTER TABLE production_order ADD COLUMN inv_supplier_id INTEGER;");

        database.execSQL("ALTER TABLE task_line ADD COLUMN start_date DATE;");
        database.execSQL("ALTER TABLE task_line ADD COLUMN end_date DATE;");

        // partner_bill's partner_id is BIGINT while merchandise_master's is INTEGER. In SQLite
        // both names give the same INTEGER affinity.
        database.execSQL("CREATE TABLE partner_bill (name  VARCHAR(50) , date  VARCHAR(25) , bill_no  VARCHAR(256) , cust_name  VARCHAR(256) , cust_mobile  VARCHAR(256) , partner_id  BIGINT , user_id  INTEGER , status  VARCHAR(30) , type  VARCHAR(30) , url  VARCHAR(256) , amount  VARCHAR(50) , config_json  TEXT , store_fname  VARCHAR(75) , comments  TEXT , id  BIGINT  NOT NULL, mid  VARCHAR(50) , cid  BIGINT , sync_status  INTEGER , create_time DATE, error_status DATE )");
        database.execSQL("CREATE TABLE merchandise_master (name  VARCHAR(100) , partner_id  INTEGER , salesman_id  INTEGER , period_id  INTEGER , territory_id  INTEGER , comments  VARCHAR(256) , date  VARCHAR(20) , config_json  TEXT , id  BIGINT  NOT NULL, mid  VARCHAR(50) , cid  BIGINT , sync_status  INTEGER , create_time DATE, error_status DATE )");
        database.execSQL("CREATE TABLE scheme_campaign (name  VARCHAR(100) , code  VARCHAR(100) , objective  VARCHAR(500) , expected_growth  VARCHAR(500) , start_date  VARCHAR(20) , end_date  VARCHAR(20) , active  BOOL , id  BIGINT  NOT NULL, mid  VARCHAR(50) , cid  BIGINT , sync_status  INTEGER , create_time DATE, error_status DATE )");
        database.execSQL("CREATE TABLE partner_planogram_rel (partner_id  BIGINT , planogram_id  INTEGER , id  BIGINT  NOT NULL, mid  VARCHAR(50) , cid  BIGINT , sync_status  INTEGER , create_time DATE, error_status DATE )");
    }

    /**
     * If res_role is missing, only its ALTER fails; both tables after it are still created.
     */
    private void version41(UpgradeDatabase database) {
        // Besides the catch around each statement, this step has its own, unlike the others. A
        // failure here is printed and the fall-through still goes on to version42 and beyond.
        try {
            database.execSQL("ALTER TABLE res_role ADD COLUMN config_json TEXT;");
            database.execSQL("CREATE TABLE mobile_query (name  VARCHAR(64) , query  VARCHAR(256) , id  BIGINT  NOT NULL, mid  VARCHAR(50) , cid  BIGINT , sync_status  INTEGER , create_time DATE, error_status DATE );");
            // role_id refers to roles only by value. No foreign key is declared, so SQLite does
            // not check it.
            database.execSQL("CREATE TABLE role_config (name  VARCHAR(64) , type  VARCHAR(64) , sequence  BIGINT , role_id  INTEGER , config_json  TEXT , id  BIGINT  NOT NULL, mid  VARCHAR(50) , cid  BIGINT , sync_status  INTEGER , create_time DATE, error_status DATE );");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Statements run top to bottom, and a failure at any ALTER skips only that statement.
     */
    private void version40(UpgradeDatabase database) {
        // This step adds partner_type as VARCHAR(256) to five tables: partner_asset,
        // beat_plan_retailer, task, task_line and task_type. It also creates alert_type and
        // alert_line with the same column.
        database.execSQL("ALTER TABLE partner_asset ADD COLUMN partner_type VARCHAR(256);");
        database.execSQL("ALTER TABLE product_product ADD COLUMN service BOOL;");

        database.execSQL("ALTER TABLE service_requests ADD COLUMN config_json TEXT;");

        database.execSQL("ALTER TABLE daily_goal_line ADD COLUMN resource_id INTEGER;");

        // alert, alert_type and alert_line are created in that order. alert.type_id and
        // alert_line.alert_id link to the others only by value, with no foreign keys declared.
        database.execSQL("CREATE TABLE alert (name  VARCHAR(256) , description  TEXT , start_date  VARCHAR(20) , end_date  VARCHAR(20) , type_id  INTEGER , active  BOOL , id  BIGINT  NOT NULL, mid  VARCHAR(50) , cid  BIGINT , sync_status  INTEGER , create_time DATE, error_status DATE )");
        database.execSQL("CREATE TABLE alert_type (name  VARCHAR(100) , code  VARCHAR(100) , partner_type  VARCHAR(100) , id  BIGINT  NOT NULL, mid  VARCHAR(50) , cid  BIGINT , sync_status  INTEGER , create_time DATE, error_status DATE )");
        database.execSQL("CREATE TABLE alert_line (alert_id  INTEGER , name  VARCHAR(256) , partner_type  VARCHAR(256) , res_type  VARCHAR(256) , rel_id  BIGINT , res_id  BIGINT , status  VARCHAR(30) , outlet_id  BIGINT , product_id  INTEGER , config_json  TEXT , id  BIGINT  NOT NULL, mid  VARCHAR(50) , cid  BIGINT , sync_status  INTEGER , create_time DATE, error_status DATE )");
        database.execSQL("ALTER TABLE product_template ADD COLUMN brand_id INTEGER;");

        database.execSQL("ALTER TABLE beat_plan_retailer ADD COLUMN partner_type VARCHAR(256);");
        database.execSQL("ALTER TABLE task ADD COLUMN partner_type VARCHAR(256);");
        database.execSQL("ALTER TABLE task_line ADD COLUMN partner_type VARCHAR(256);");
        database.execSQL("ALTER TABLE task_type ADD COLUMN partner_type VARCHAR(256);");

        database.execSQL("ALTER TABLE account_tax ADD COLUMN tax_exempted BOOL;");
        database.execSQL("ALTER TABLE expense_gallery ADD COLUMN type BOOL;");

        database.execSQL("ALTER TABLE primary_order ADD COLUMN schedule_id BOOL;");
        database.execSQL("ALTER TABLE primary_order ADD COLUMN beat_plan_id BOOL;");
    }

    /**
     * competitor_product gets family, brand, attribute_json and active in version37. Any device
     * entering at 37 or below runs both steps, that one first.
     */
    private void version39(UpgradeDatabase database) {
        database.execSQL("ALTER TABLE competitor_product ADD COLUMN sequence INTEGER;");
    }

    /**
     * res_influencers gains target here and status in version43, so a device entering at 38 or
     * below gets both.
     */
    private void version38(UpgradeDatabase database) {
        database.execSQL("ALTER TABLE primary_order ADD COLUMN activity_json TEXT;");
        database.execSQL("ALTER TABLE res_projects ADD COLUMN target INTEGER;");
        database.execSQL("ALTER TABLE res_influencers ADD COLUMN target INTEGER;");
    }

    /**
     * Most of this step extends competitor_product, service_requests and sales_expense. Each ALTER
     * stands alone, so a missing table costs only its own statements.
     */
    private void version37(UpgradeDatabase database) {
        database.execSQL("ALTER TABLE report ADD COLUMN res_id INTEGER;");
        database.execSQL("ALTER TABLE competitor_product ADD COLUMN family VARCHAR(256);");
        database.execSQL("ALTER TABLE competitor_product ADD COLUMN brand VARCHAR(256);");
        database.execSQL("ALTER TABLE competitor_product ADD COLUMN attribute_json TEXT;");
        database.execSQL("ALTER TABLE competitor_product ADD COLUMN active BOOL;");
        database.execSQL("ALTER TABLE service_request_lines ADD COLUMN local_path VARCHAR(256);");
        database.execSQL("ALTER TABLE service_requests ADD COLUMN customer_alt_number VARCHAR(256);");
        database.execSQL("ALTER TABLE service_requests ADD COLUMN priority VARCHAR(30);");
        database.execSQL("ALTER TABLE partner_asset ADD COLUMN deployed BOOL;");
        database.execSQL("ALTER TABLE service_requests ADD COLUMN delayed_reason VARCHAR(256);");
        database.execSQL("ALTER TABLE service_requests ADD COLUMN delayed_on DATE;");
        database.execSQL("ALTER TABLE sales_expense ADD COLUMN config_json TEXT;");
        database.execSQL("ALTER TABLE sales_expense ADD COLUMN resource_id INTEGER;");
        database.execSQL("ALTER TABLE sales_expense ADD COLUMN resource_name VARCHAR(256);");
        database.execSQL("ALTER TABLE sales_expense ADD COLUMN resource_type VARCHAR(256);");

        database.execSQL("ALTER TABLE expense_policy_line ADD COLUMN mode VARCHAR(256);");
        database.execSQL("ALTER TABLE outlet_change_request ADD COLUMN group_type VARCHAR(256);");
        database.execSQL("ALTER TABLE outlet_change_request ADD COLUMN field_categ VARCHAR(256);");
    }

    /**
     * Adds four columns to three tables; sale_scheme gains campaign_id later, in version42.
     */
    private void version36(UpgradeDatabase database) {
        database.execSQL("ALTER TABLE sale_scheme ADD COLUMN full_reward BOOL;");
        database.execSQL("ALTER TABLE account_invoices ADD COLUMN config_json TEXT;");
        database.execSQL("ALTER TABLE crm_profiling_question ADD COLUMN note VARCHAR(256);");
        database.execSQL("ALTER TABLE crm_profiling_question ADD COLUMN answer_id INTEGER;");
    }

    /**
     * Order across steps matters here: this step creates service_types, which version42 extends.
     * So when a device runs both, the table already exists before that step's ALTERs.
     */
    private void version35(UpgradeDatabase database) {
        database.execSQL("ALTER TABLE asset_activity ADD COLUMN local_path VARCHAR(256);");
        database.execSQL("ALTER TABLE asset_master ADD COLUMN state VARCHAR(256);");
        database.execSQL("ALTER TABLE asset_gallery ADD COLUMN service_request_id INTEGER;");

        database.execSQL("ALTER TABLE partner_asset ADD COLUMN approved_on VARCHAR(25);");
        database.execSQL("ALTER TABLE partner_asset ADD COLUMN deployer_comments VARCHAR(256);");
        database.execSQL("ALTER TABLE partner_asset ADD COLUMN decommission_comments VARCHAR(256);");

        // The deployed and decommission columns come in pairs: an INTEGER column ending in _by
        // next to a VARCHAR(25) column ending in _on.
        database.execSQL("ALTER TABLE partner_asset ADD COLUMN deployed_by INTEGER;");
        database.execSQL("ALTER TABLE partner_asset ADD COLUMN deployed_on VARCHAR(25);");
        database.execSQL("ALTER TABLE partner_asset ADD COLUMN decommission_raised_by INTEGER;");
        database.execSQL("ALTER TABLE partner_asset ADD COLUMN decommission_raised_on VARCHAR(25);");
        database.execSQL("ALTER TABLE partner_asset ADD COLUMN decommission_approved_by INTEGER;");
        database.execSQL("ALTER TABLE partner_asset ADD COLUMN decommission_approved_on VARCHAR(25);");
        database.execSQL("ALTER TABLE partner_asset ADD COLUMN decommissioned_by INTEGER;");
        database.execSQL("ALTER TABLE partner_asset ADD COLUMN decommissioned_on VARCHAR(25);");

        database.execSQL("ALTER TABLE sale_asset ADD COLUMN config_json TEXT;");

        database.execSQL("CREATE TABLE asset_master_service_types_rel (asset_id  INTEGER , service_type_id  INTEGER , status  VARCHAR(30) , id  BIGINT  NOT NULL, mid  VARCHAR(50) , cid  BIGINT , sync_status  INTEGER , create_time DATE, error_status DATE )");

        database.execSQL("ALTER TABLE service_requests ADD COLUMN type_id INTEGER;");
        database.execSQL("ALTER TABLE service_requests ADD COLUMN partner_asset_id INTEGER;");
        database.execSQL("ALTER TABLE service_requests ADD COLUMN asset_activity_id INTEGER;");

        database.execSQL("ALTER TABLE service_requests ADD COLUMN ppf VARCHAR(256);");
        database.execSQL("ALTER TABLE service_requests ADD COLUMN defective_spares_received BOOL;");
        database.execSQL("ALTER TABLE service_requests ADD COLUMN corrective_action VARCHAR(256);");
        database.execSQL("ALTER TABLE service_requests ADD COLUMN preventive_action VARCHAR(256);");
        database.execSQL("ALTER TABLE service_requests ADD COLUMN rca VARCHAR(256);");
        database.execSQL("ALTER TABLE service_requests ADD COLUMN correction VARCHAR(256);");
        database.execSQL("ALTER TABLE service_requests ADD COLUMN prevention VARCHAR(256);");
        database.execSQL("ALTER TABLE service_requests ADD COLUMN root_cause_analysis VARCHAR(256);");
        database.execSQL("ALTER TABLE service_requests ADD COLUMN reject_reason VARCHAR(256);");
        database.execSQL("ALTER TABLE service_requests ADD COLUMN closing_reason VARCHAR(256);");
        database.execSQL("ALTER TABLE service_requests ADD COLUMN reject_comments VARCHAR(256);");

        // Created after type_id was added to service_requests above. The link is by value only, so
        // either order works.
        database.execSQL("CREATE TABLE service_types (name  VARCHAR(50) , new_customer  BOOL , rca  BOOL , prevention  BOOL , correction  BOOL , id  BIGINT  NOT NULL, mid  VARCHAR(50) , cid  BIGINT , sync_status  INTEGER , create_time DATE, error_status DATE )");

        database.execSQL("ALTER TABLE beat_activity_type ADD COLUMN sequence INTEGER;");

        database.execSQL("ALTER TABLE service_requests ADD COLUMN assigned_on VARCHAR(25);");
        database.execSQL("ALTER TABLE service_requests ADD COLUMN service_start VARCHAR(25);");
        database.execSQL("ALTER TABLE service_requests ADD COLUMN assigned_by INTEGER;");

        database.execSQL("ALTER TABLE res_users ADD COLUMN attribute_json TEXT;");

        database.execSQL("ALTER TABLE partner_meet ADD COLUMN exp_attendees TEXT;");
        database.execSQL("ALTER TABLE partner_meet ADD COLUMN expense_json TEXT;");
        database.execSQL("ALTER TABLE partner_visits ADD COLUMN beat_schedule_id INTEGER;");

        database.execSQL("ALTER TABLE product_product ADD COLUMN custom BOOL;");
        database.execSQL("ALTER TABLE res_partner_gallery ADD COLUMN rel_id INTEGER;");
        database.execSQL("ALTER TABLE res_partner_gallery ADD COLUMN rel_model VARCHAR(256);");
        // partner_quotation is created by version34. Stored version 34 runs that step first, but
        // stored version 35 enters here and relies on the table already existing; if it does not,
        // this ALTER fails and is skipped.
        database.execSQL("ALTER TABLE partner_quotation ADD COLUMN activity_id VARCHAR(256);");
    }

    private void version34(UpgradeDatabase database) {
        // One statement built from four string pieces joined with +. Each of the first three
        // pieces ends in ", ", so the joined column list stays comma-separated.
        database.execSQL("CREATE TABLE partner_quotation (name  VARCHAR(50) , ref  VARCHAR(50) , date  VARCHAR(25) , valid_from  VARCHAR(20) , valid_to  VARCHAR(20) , " +
                "user_id  INTEGER , territory_id  INTEGER , supplier_id  INTEGER , customer_id  BIGINT , partner_type  VARCHAR(50) , amount_total  VARCHAR(50) , state  VARCHAR(30) , " +
                "status  VARCHAR(30) , reason_id  BIGINT , comments  VARCHAR(256) , note  VARCHAR(30) , line_json  TEXT , config_json  TEXT , activity_json  TEXT , period_id  INTEGER , " +
                "id  BIGINT  NOT NULL, mid  VARCHAR(50) , cid  BIGINT , sync_status  INTEGER , create_time DATE, error_status DATE )");

        // device_application gets three label and factor pairs plus currency. The factors are
        // DOUBLE, which gives REAL affinity in SQLite.
        database.execSQL("ALTER TABLE device_application ADD COLUMN measure_label VARCHAR(256);");
        database.execSQL("ALTER TABLE device_application ADD COLUMN measure_factor DOUBLE;");
        database.execSQL("ALTER TABLE device_application ADD COLUMN volume_label VARCHAR(256);");
        database.execSQL("ALTER TABLE device_application ADD COLUMN volume_factor DOUBLE;");
        database.execSQL("ALTER TABLE device_application ADD COLUMN weight_label VARCHAR(256);");
        database.execSQL("ALTER TABLE device_application ADD COLUMN weight_factor DOUBLE;");
        database.execSQL("ALTER TABLE device_application ADD COLUMN currency VARCHAR(256);");

    }

    /**
     * Adds image_local_path as VARCHAR(130) to six tables, and image_path only to
     * res_distributorcontact.
     */
    private void version33(UpgradeDatabase database) {
        database.execSQL("ALTER TABLE res_contact ADD COLUMN image_local_path VARCHAR(130);");
        database.execSQL("ALTER TABLE customer ADD COLUMN image_local_path VARCHAR(130);");
        database.execSQL("ALTER TABLE res_distributor ADD COLUMN image_local_path VARCHAR(130);");
        database.execSQL("ALTER TABLE res_partner ADD COLUMN image_local_path VARCHAR(130);");
        database.execSQL("ALTER TABLE res_supplier ADD COLUMN image_local_path VARCHAR(130);");
        database.execSQL("ALTER TABLE res_distributorcontact ADD COLUMN image_local_path VARCHAR(130);");
        database.execSQL("ALTER TABLE res_distributorcontact ADD COLUMN image_path VARCHAR(130);");
    }

    /**
     * res_contact and res_distributorcontact receive the same nine columns with the same types. If
     * one table is missing, only its own block fails.
     */
    private void version32(UpgradeDatabase database) {
        database.execSQL("ALTER TABLE res_distributor ADD COLUMN out_balance INTEGER;");
        database.execSQL("ALTER TABLE res_distributor ADD COLUMN param_json TEXT;");

        database.execSQL("ALTER TABLE sale_order ADD COLUMN activity_json TEXT;");
        database.execSQL("ALTER TABLE res_projects ADD COLUMN pricelist_id INTEGER;");

        database.execSQL("ALTER TABLE primary_order ADD COLUMN config_json TEXT;");
        database.execSQL("ALTER TABLE primary_order_line ADD COLUMN config_json TEXT;");
        database.execSQL("ALTER TABLE device_application ADD COLUMN lead_config TEXT;");
        database.execSQL("ALTER TABLE crm_lead ADD COLUMN config_json TEXT;");
        database.execSQL("ALTER TABLE crm_lead ADD COLUMN activity_json TEXT;");

        database.execSQL("ALTER TABLE customer_supplier_rel ADD COLUMN bg_id INTEGER;");

        database.execSQL("ALTER TABLE res_contact ADD COLUMN pan VARCHAR(50);");
        database.execSQL("ALTER TABLE res_contact ADD COLUMN area_id INTEGER;");
        database.execSQL("ALTER TABLE res_contact ADD COLUMN zone_id INTEGER;");
        database.execSQL("ALTER TABLE res_contact ADD COLUMN state_id INTEGER;");
        database.execSQL("ALTER TABLE res_contact ADD COLUMN code VARCHAR(50);");
        database.execSQL("ALTER TABLE res_contact ADD COLUMN partner_type VARCHAR(50);");
        database.execSQL("ALTER TABLE res_contact ADD COLUMN is_verified BOOL;");
        database.execSQL("ALTER TABLE res_contact ADD COLUMN partner_latitude DOUBLE;");
        database.execSQL("ALTER TABLE res_contact ADD COLUMN partner_longitude DOUBLE;");


        database.execSQL("ALTER TABLE res_distributorcontact ADD COLUMN pan VARCHAR(50);");
        database.execSQL("ALTER TABLE res_distributorcontact ADD COLUMN area_id INTEGER;");
        database.execSQL("ALTER TABLE res_distributorcontact ADD COLUMN zone_id INTEGER;");
        database.execSQL("ALTER TABLE res_distributorcontact ADD COLUMN state_id INTEGER;");
        database.execSQL("ALTER TABLE res_distributorcontact ADD COLUMN code VARCHAR(50);");
        database.execSQL("ALTER TABLE res_distributorcontact ADD COLUMN partner_type VARCHAR(50);");
        database.execSQL("ALTER TABLE res_distributorcontact ADD COLUMN is_verified BOOL;");
        database.execSQL("ALTER TABLE res_distributorcontact ADD COLUMN partner_latitude DOUBLE;");
        database.execSQL("ALTER TABLE res_distributorcontact ADD COLUMN partner_longitude DOUBLE;");


    }

    /**
     * The only change is order_type on production_order; version42 later adds three more columns
     * to the same table.
     */
    private void version31(UpgradeDatabase database) {
        database.execSQL("ALTER TABLE production_order ADD COLUMN order_type VARCHAR(50);");
    }

    /**
     * Adds one TEXT column to each of six tables: config_json on five of them and driver_json on
     * hr_attendance.
     */
    private void version30(UpgradeDatabase database) {
        database.execSQL("ALTER TABLE beat_schedule ADD COLUMN config_json TEXT;");
        database.execSQL("ALTER TABLE retail_so_track ADD COLUMN config_json TEXT;");
        database.execSQL("ALTER TABLE res_supplier ADD COLUMN config_json TEXT;");
        database.execSQL("ALTER TABLE production_order_line ADD COLUMN config_json TEXT;");
        database.execSQL("ALTER TABLE hr_attendance ADD COLUMN driver_json TEXT;");
        database.execSQL("ALTER TABLE partner_visits ADD COLUMN config_json TEXT;");
    }

    /**
     * This is the only change to sale_order_line anywhere in the chain.
     */
    private void version29(UpgradeDatabase database) {
        database.execSQL("ALTER TABLE sale_order_line ADD COLUMN config_json TEXT;");
    }

    /**
     * Hands the upgrade steps' statements to the database one at a time. A statement that fails,
     * for example on a table this device does not have or a column it already has, is printed and
     * skipped, so the statements after it still run.
     */
    public static class UpgradeDatabase {
        /**
         * The raw database handed to onUpgrade, used only while that call runs.
         */
        private final SQLiteDatabase database;

        /**
         * Package-private, so only code in this package can build one; onUpgrade wraps its
         * argument in one.
         */
        UpgradeDatabase(SQLiteDatabase database) {
            this.database = database;
        }

        public void execSQL(String sql) {
            try {
                // A skipped statement is not tried again later. onUpgrade still returns normally,
                // the platform raises the stored version, and the next open finds nothing to
                // upgrade.
                database.execSQL(sql);
            } catch (Exception ex) {
                // The printed stack trace is the only sign of the failure; the caller gets no
                // return value or flag for it.
                ex.printStackTrace();
            }
        }
    }
}
