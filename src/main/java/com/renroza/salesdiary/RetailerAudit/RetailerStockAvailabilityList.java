/*
 * Runs a retail stock availability audit screen. It loads the products of one audit master as one
 * list row per product template, with a cell per variant attribute value, and each tap on a cell
 * cycles that variant between available, not available and unanswered.
 * selectTerritoryProductInSequence reads the rows once and joins them with any answers already
 * saved for the current audit session. The same row objects sit in productsList, variantGroups,
 * the category groups and the list data, so a tap changes all of them at once. submitAuditSession
 * writes the answers to the session's audit lines, creating the lines first when none exist, and
 * showSummaryPopUp reads the lines back into a table with per-priority scores, from which the user
 * can complete or pause the session. A product counts as mandatory when its priority is 5 or is
 * listed in mandatoryQualification, which onCreateView loads from configuration before any rows
 * are read.
 */
package com.renroza.salesdiary.RetailerAudit;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.cardview.widget.CardView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.AdapterItemHolder;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.listview.OEGroup;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.products.ProductAttributeValuesDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.util.MathHelper;
import com.library.table.TableView;
import com.library.table.tableview.TableViewAdapter;
import com.library.table.tableview.TableViewModel;
import com.library.table.tableview.model.Cell;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.logging.Level;

import org.json.JSONObject;

public class RetailerStockAvailabilityList extends BaseTabLayoutFragment {

    /**
     * Attribute value rows for every variant attribute used by the loaded products, ordered by
     * their sequence column. Each list row draws one cell per entry, so every template shows the
     * same columns, and templates without a variant for an attribute show that cell empty and
     * greyed.
     */
    List<OEDataRow> attributeRows;
    /**
     * Template ids that already have a list row. Later variants of the same template only join
     * variantGroups and productsList, so the list shows each template once.
     */
    List<Integer> templateIDCheck;
    /**
     * Distinct variant_attr_id values collected while loading the rows.
     * selectTerritoryProductInSequence passes them to the attribute value query to build
     * attributeRows.
     */
    List<Integer> attributeIds = new ArrayList<>();
    /**
     * Comma-joined ids of every loaded product row in load order, for example "12,15,18".
     * setupDataHashMap uses it in an IN clause to find the categories to show as tabs.
     */
    private String product_ids = "";
    /**
     * Category groups keyed by the categ_id many-to-one value. Each group holds the first row of
     * every template in that category, and setupDataHashMap reads these groups to build the
     * category tabs.
     */
    TreeMap<String, OEGroup> groups = new TreeMap<>();
    /**
     * Every loaded product row, keyed by the product_tmpl_id many-to-one value, so one entry holds
     * all variants of a template. Cell drawing, submitAuditSession and RefreshPageData all walk
     * these lists.
     */
    TreeMap<String, List<OEDataRow>> variantGroups = new TreeMap<>();
    /**
     * Every row returned by the load query, duplicates included. It is static, so it is shared by
     * all instances of this class, and it is the input from which createAllAuditLines creates the
     * audit lines.
     */
    public static List<OEDataRow> productsList;
    /**
     * Product id to row for every row that has a non-empty answer. Entries are added while cells
     * are drawn and when a cell is tapped; this class never removes them.
     */
    public static HashMap<Integer, OEDataRow> auditCompletedList;
    /**
     * This class only ever sets this flag to false, in onCreateView and again when the rows are
     * loaded.
     */
    public static boolean mandatoryCompleted;
    /**
     * Product id to row for answered rows that also count as mandatory, filled alongside
     * auditCompletedList.
     */
    public static HashMap<Integer, OEDataRow> mandatoryProductsList;
    /**
     * Denominator of the "x/y Completed." counter: rows that count as mandatory. It is set while
     * loading and, for a resumed session, replaced by a count from the stored lines.
     */
    int mandatoryProdsCount = 0;
    /**
     * Numerator of the counter: mandatory rows that have an answer. RefreshPageData recomputes it
     * after every tap.
     */
    int completedCount = 0;
    TextView countTv;
    boolean newAudit = false;
    /**
     * Per-priority totals of available answers and of lines. fetchScoreJSONObj resets and refills
     * all ten counters each time it runs.
     */
    int p5Yes = 0;
    int p4Yes = 0;
    int p3Yes = 0;
    int p2Yes = 0;
    int p1Yes = 0;
    int p5Count = 0;
    int p4Count = 0;
    int p3Count = 0;
    int p2Count = 0;
    int p1Count = 0;
    /**
     * Mandatory rows marked available, as counted by the last submitAuditSession call. It is then
     * handed to showSummaryPopUp.
     */
    int yesCount = 0;
    /**
     * Local id of the retail audit session row. A value of 0 means no session was resolved, and
     * the load query then joins no existing answers.
     */
    int auditSessionID = 0;
    /**
     * Id of the audit master whose lines define which products are audited. It comes from the
     * "audit_id" argument.
     */
    int auditMasterID = 0;
    // Comma separated priority levels that count as mandatory; priority 5 is always mandatory.
    String mandatoryQualification = "5";
    /**
     * Fragment arguments, kept once they have been read. onCreateView only reads getArguments
     * while this is null.
     */
    Bundle bundle;
    boolean unscheduled_visit;
    /**
     * Message of the setup failure in onCreateView. An empty value means setup succeeded, and only
     * then is the submitting back handler installed.
     */
    String error = "";
    CardView add_competitor_button;
    int lastValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clearing these fields on each creation makes onCreateView re-read the arguments and
        // resolve both ids again, since it only does that while bundle is null and the ids are 0.
        bundle = null;
        auditSessionID = 0;
        auditMasterID = 0;
    }

    @Override
    protected View InflateTabLayout(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.retailer_stock_audit_tablayout, container, false);
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new ProductsDB(context);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_base_tab_fragment_search, menu);
        final MenuItem item = menu.findItem(R.id.menu_base_tab_fragment_search);
        View view = item.getActionView();
        // The search action opens the offscreen search over the product name, the default code and
        // the template name, which the load query fills from the template's default_code.
        view.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                showOffscreenSearchLayout("Search by name or code", Arrays.asList("name", "default_code", "template_name"));
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The static lists and the completion flag are reset before loading, so this screen starts
        // without the maps left behind by an earlier audit screen.
        ShowAlldataInSeperateTab(true);
        EnableAsyncPageLoad(true);
        mandatoryCompleted = false;
        productsList = new ArrayList<>();
        mandatoryProductsList = new HashMap<>();
        scope = new AppScope(getActivity());
        try {
            AllowDrag = false;
            isRecyclerView = true;
            setHasOptionsMenu(true);
            if (bundle == null) {
                bundle = getArguments();
            }
            // unscheduled_visit is true only when the key is present and set to true. It is later
            // passed to the summary and to the beat activity created when the audit is completed.
            if (bundle != null && bundle.containsKey("unscheduled_visit") && bundle.getBoolean("unscheduled_visit")) {
                unscheduled_visit = true;
            } else {
                unscheduled_visit = false;
            }

            // The session is looked up by the string key passed as "audit_session_mid", and its
            // local "id" becomes auditSessionID. If the key is missing or no row is found, the id
            // stays 0.
            if (auditSessionID == 0) {
                if (bundle.containsKey("audit_session_mid")) {
                    RetailAuditSessionDB sessionDB = new RetailAuditSessionDB(mContext);
                    OEDataRow session = sessionDB.select(bundle.getString("audit_session_mid"));
                    if (session != null) {
                        auditSessionID = session.getInt("id");
                    }
                }
            }
            if (auditMasterID == 0) {
                if (bundle.containsKey("audit_id")) {
                    auditMasterID = bundle.getInt("audit_id");
                }
            }

            // A session that already has lines is treated as resumed (newAudit false). A session
            // with no lines is new, and its lines are created on the first submit.
            if (auditSessionID != 0) {
                RetailAuditLineDB auditLineDB = new RetailAuditLineDB(mContext);
                List<OEDataRow> auditLinesCreated = auditLineDB.selectRaw("session_id = " + auditSessionID);
                if (auditLinesCreated.size() > 0) {
                    newAudit = false;
                } else {
                    newAudit = true;
                }
            }
            // Reads the mandatory levels in two steps: first from the config_json of the first
            // application row, then from the audit master's config_json. For example, an
            // application value of "5,4" and a master value of "5,3" leave "5,3", because the
            // audit master is read second and overwrites the first value.
            ApplicationDB appDb = new ApplicationDB(mContext);
            List<OEDataRow> appDetails = appDb.select();
            if (appDetails.size() > 0) {
                OEDataRow appDetail = appDetails.get(0);
                if (appDetail.hasField("config_json")) {
                    JSONObject configJSON = new JSONObject(appDetail.getString("config_json"));
                    if (configJSON.has("audit_mandatory")) {
                        mandatoryQualification = configJSON.getString("audit_mandatory");
                    }
                }
            }

            if (auditMasterID > 0) {
                AuditMasterDB masterDB = new AuditMasterDB(mContext);
                OEDataRow auditMaster = masterDB.select(auditMasterID);
                if (auditMaster.hasField("config_json")) {
                    JSONObject configJSON = new JSONObject(auditMaster.getString("config_json"));
                    if (configJSON.has("audit_mandatory")) {
                        mandatoryQualification = configJSON.getString("audit_mandatory");
                    }
                }
            }

            // Loads the list rows and computes the in-memory mandatory and completed counts, using
            // the mandatoryQualification resolved above. The config must therefore be read before
            // this call.
            mOriginalDataList = selectTerritoryProductInSequence();

            try {
                // For a resumed session, the counts are replaced by counts from the stored lines.
                // Here the priorities come only from mandatoryQualification in SQL, so priority 5
                // lines are counted only when "5" is listed. A default of "5" counts only priority
                // 5 lines.
                if (!newAudit) {
                    if (auditSessionID != 0) {
                        RetailAuditLineDB auditLineDB = new RetailAuditLineDB(mContext);
                        mandatoryProdsCount = auditLineDB.selectRaw("session_id = " + auditSessionID + " and priority in (" + mandatoryQualification + ")").size();
                        completedCount = auditLineDB.selectRaw("session_id = " + auditSessionID + " and (availability = 0 or availability = 1) and priority in (" + mandatoryQualification + ")").size();
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // An audit master with no product lines is turned into an error, so the catch below
            // shows the configuration alert and leaves the screen.
            if (mOriginalDataList.size() == 0) {
                throw new Exception("No Audit Lines available.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            error = e.getMessage();
            BaseFragment.ShowAlertDialog(mContext, "Config error!", e.getMessage() + " Check Configuration or contact support team.");
            if (scope.main().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                scope.main().setOnBackPressed(null, null);
                scope.main().getSupportFragmentManager().popBackStack();
            }
            aLog.error("Error during Audit Product List creation and product filtering");
        }
        try {
            // Builds the tab data from the loaded rows. This goes through setupDataHashMap, which
            // needs AllGroup and groups filled by the load step.
            LoadDataAndSetupTabs();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The base class inflates the tab layout. If it returns nothing, the same layout is
        // inflated here so the findViewById calls below have a view to search.
        mView = super.onCreateView(inflater, container, savedInstanceState);
        if (mView == null)
            mView = inflater.inflate(R.layout.retailer_stock_audit_tablayout, container, false);
        try {
            lastValue = 0;
            setHasOptionsMenu(true);
            // This handler clears the search click listener and its own registration, then
            // performs a normal back press. The error check further down registers another back
            // handler.
            scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    scope.main().searchView.setOnSearchClickListener(null);
                    scope.main().setOnBackPressed(null, null);
                    scope.main().onBackPressed();
                }
            }, requireActivity());
            // Hides the activity's shared search view while this screen is showing, so only the
            // fragment's offscreen search is used.
            new AppScope(mContext).main().searchView.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Failed to setup cart display !!!", Toast.LENGTH_SHORT).show();
        }
        // The submit button is relabelled because tapping it saves the answers and opens the
        // summary popup rather than finishing the audit.
        TextView submitBtn = mView.findViewById(R.id.submit);
        submitBtn.setText("View Summary");

        countTv = mView.findViewById(R.id.countTv);
        // Initial counter text, for example "3/8 Completed.", taken from the load step or from the
        // stored-line counts for a resumed session.
        countTv.setText(completedCount + "/" + mandatoryProdsCount + " Completed.");


        // When setup succeeded, back never leaves the screen directly. With the search open it
        // closes the search and refreshes the pages; otherwise it saves the answers and opens the
        // summary, where the confirm and pause buttons do the leaving.
        if (error.equalsIgnoreCase("")) {
            scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {

                    if (IsSearchVisible() != View.GONE) {
                        try {
                            hideOffScreenSearchLayout();
                            RefreshPageData();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            submitAuditSession();
                            showSummaryPopUp(mContext, auditSessionID, yesCount, unscheduled_visit);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            }, requireActivity());
        } else {
            scope.main().setOnBackPressed(null, null);
        }


        // The submit button follows the same path as back with the search closed: write the
        // answers first, then show the summary, which reads them back from the audit lines.
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    submitAuditSession();
                    showSummaryPopUp(mContext, auditSessionID, yesCount, unscheduled_visit);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The competitor button from the shared layout is hidden on this screen.
        add_competitor_button = mView.findViewById(R.id.add_competitor_button);
        add_competitor_button.setVisibility(View.GONE);

        return mView;
    }

    /**
     * Writes every in-memory answer to the session's audit lines and recounts yesCount. If the
     * session has no lines yet, createAllAuditLines first creates one per product and stores each
     * line id on its row. Because variantGroups holds those same row objects, the update loop
     * below can find the ids.
     */
    private void submitAuditSession() {
        List<OEDataRow> auditLinesCreated = new ArrayList<>();
        try {
            RetailAuditLineDB auditLineDB = new RetailAuditLineDB(mContext);
            auditLinesCreated = auditLineDB.selectRaw("session_id = " + auditSessionID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Lines are created only when the session has none. If the query itself fails, the list
        // stays empty and creation is attempted anyway.
        if (auditLinesCreated.size() == 0) {
            createAllAuditLines();
        }
        // yesCount is rebuilt from scratch on every submit, so repeated submits do not add up.
        yesCount = 0;
        Iterator<Map.Entry<String, List<OEDataRow>>> itr = variantGroups.entrySet().iterator();
        while (itr.hasNext()) {
            List<OEDataRow> rowsList = itr.next().getValue();
            for (OEDataRow prodRow : rowsList) {

                // Only answered rows can add to yesCount. The availability update further down
                // still runs for every row, including unanswered ones.
                if (prodRow.hasField("audit_available") && !prodRow.getString("audit_available").equalsIgnoreCase("")) {
                    // A priority 5 row counts toward yesCount whenever its answer is "1", whatever
                    // mandatoryQualification says.
                    if (prodRow.hasField("priority") && prodRow.getInt("priority") == 5) {
                        // Priority 5 products are always mandatory.
                        boolean focusProdFlag = true;
                        if (prodRow.getString("audit_available").equalsIgnoreCase("1") && prodRow.hasField("priority") && focusProdFlag) {
                            yesCount += 1;
                        }


                    } else if (prodRow.hasField("priority") && prodRow.getInt("priority") == 4) {
                        // split always returns at least one element, so this block runs for any
                        // mandatoryQualification. For a priority 4 row, only an entry exactly
                        // equal to "4" sets the flag. For example, "5,4" splits into "5" and "4"
                        // and matches, but "5, 4" gives " 4" with a leading space and does not.
                        if (mandatoryQualification.split(",").length > 0) {
                            boolean focusProdFlag = false;
                            String mandatoryLevels[] = mandatoryQualification.split(",");
                            for (int i = 0; i < mandatoryLevels.length; i++) {
                                if (mandatoryLevels[i].equalsIgnoreCase("5")) {
                                    if (prodRow.getInt("priority") == 5) {
                                        focusProdFlag = true;
                                    }
                                } else if (mandatoryLevels[i].equalsIgnoreCase("4")) {
                                    if (prodRow.getInt("priority") == 4) {
                                        focusProdFlag = true;
                                    }
                                } else if (mandatoryLevels[i].equalsIgnoreCase("3")) {
                                    if (prodRow.getInt("priority") == 3) {
                                        focusProdFlag = true;
                                    }
                                } else if (mandatoryLevels[i].equalsIgnoreCase("2")) {
                                    if (prodRow.getInt("priority") == 2) {
                                        focusProdFlag = true;
                                    }
                                } else if (mandatoryLevels[i].equalsIgnoreCase("1")) {
                                    if (prodRow.getInt("priority") == 1) {
                                        focusProdFlag = true;
                                    }
                                }
                            }
                            if (prodRow.getString("audit_available").equalsIgnoreCase("1") && prodRow.hasField("priority") && focusProdFlag) {
                                yesCount += 1;
                            }
                        }


                    } else if (prodRow.hasField("priority") && prodRow.getInt("priority") == 3) {
                        // Same test for priority 3 rows: the flag is set only when an entry of
                        // mandatoryQualification equals "3", and an available answer then adds one
                        // to yesCount.
                        if (mandatoryQualification.split(",").length > 0) {
                            boolean focusProdFlag = false;
                            String mandatoryLevels[] = mandatoryQualification.split(",");
                            for (int i = 0; i < mandatoryLevels.length; i++) {
                                if (mandatoryLevels[i].equalsIgnoreCase("5")) {
                                    if (prodRow.getInt("priority") == 5) {
                                        focusProdFlag = true;
                                    }
                                } else if (mandatoryLevels[i].equalsIgnoreCase("4")) {
                                    if (prodRow.getInt("priority") == 4) {
                                        focusProdFlag = true;
                                    }
                                } else if (mandatoryLevels[i].equalsIgnoreCase("3")) {
                                    if (prodRow.getInt("priority") == 3) {
                                        focusProdFlag = true;
                                    }
                                } else if (mandatoryLevels[i].equalsIgnoreCase("2")) {
                                    if (prodRow.getInt("priority") == 2) {
                                        focusProdFlag = true;
                                    }
                                } else if (mandatoryLevels[i].equalsIgnoreCase("1")) {
                                    if (prodRow.getInt("priority") == 1) {
                                        focusProdFlag = true;
                                    }
                                }
                            }
                            if (prodRow.getString("audit_available").equalsIgnoreCase("1") && prodRow.hasField("priority") && focusProdFlag) {
                                yesCount += 1;
                            }
                        }


                    } else if (prodRow.hasField("priority") && prodRow.getInt("priority") == 2) {
                        // Same test for priority 2 rows: with mandatoryQualification "5,2", a
                        // priority 2 row answered "1" adds one to yesCount.
                        if (mandatoryQualification.split(",").length > 0) {
                            boolean focusProdFlag = false;
                            String mandatoryLevels[] = mandatoryQualification.split(",");
                            for (int i = 0; i < mandatoryLevels.length; i++) {
                                if (mandatoryLevels[i].equalsIgnoreCase("5")) {
                                    if (prodRow.getInt("priority") == 5) {
                                        focusProdFlag = true;
                                    }
                                } else if (mandatoryLevels[i].equalsIgnoreCase("4")) {
                                    if (prodRow.getInt("priority") == 4) {
                                        focusProdFlag = true;
                                    }
                                } else if (mandatoryLevels[i].equalsIgnoreCase("3")) {
                                    if (prodRow.getInt("priority") == 3) {
                                        focusProdFlag = true;
                                    }
                                } else if (mandatoryLevels[i].equalsIgnoreCase("2")) {
                                    if (prodRow.getInt("priority") == 2) {
                                        focusProdFlag = true;
                                    }
                                } else if (mandatoryLevels[i].equalsIgnoreCase("1")) {
                                    if (prodRow.getInt("priority") == 1) {
                                        focusProdFlag = true;
                                    }
                                }
                            }
                            if (prodRow.getString("audit_available").equalsIgnoreCase("1") && prodRow.hasField("priority") && focusProdFlag) {
                                yesCount += 1;
                            }
                        }


                    } else if (prodRow.hasField("priority") && prodRow.getInt("priority") == 1) {
                        // Same test for priority 1 rows. Rows with priority 0, the default given
                        // to lines created without a priority, never add to yesCount.
                        if (mandatoryQualification.split(",").length > 0) {
                            boolean focusProdFlag = false;
                            String mandatoryLevels[] = mandatoryQualification.split(",");
                            for (int i = 0; i < mandatoryLevels.length; i++) {
                                if (mandatoryLevels[i].equalsIgnoreCase("5")) {
                                    if (prodRow.getInt("priority") == 5) {
                                        focusProdFlag = true;
                                    }
                                } else if (mandatoryLevels[i].equalsIgnoreCase("4")) {
                                    if (prodRow.getInt("priority") == 4) {
                                        focusProdFlag = true;
                                    }
                                } else if (mandatoryLevels[i].equalsIgnoreCase("3")) {
                                    if (prodRow.getInt("priority") == 3) {
                                        focusProdFlag = true;
                                    }
                                } else if (mandatoryLevels[i].equalsIgnoreCase("2")) {
                                    if (prodRow.getInt("priority") == 2) {
                                        focusProdFlag = true;
                                    }
                                } else if (mandatoryLevels[i].equalsIgnoreCase("1")) {
                                    if (prodRow.getInt("priority") == 1) {
                                        focusProdFlag = true;
                                    }
                                }
                            }
                            if (prodRow.getString("audit_available").equalsIgnoreCase("1") && prodRow.hasField("priority") && focusProdFlag) {
                                yesCount += 1;
                            }
                        }
                    }
                }
                // The answer is normalised before writing: "1" and "0" are stored as they are, and
                // anything else, including empty, is stored as an empty string, which marks the
                // line unanswered.
                OEValues auditVals = new OEValues();
                if (prodRow.getString("audit_available").equalsIgnoreCase("1")) {
                    auditVals.put("availability", "1");
                } else if (prodRow.getString("audit_available").equalsIgnoreCase("0")) {
                    auditVals.put("availability", "0");
                } else {
                    auditVals.put("availability", "");
                }

                // Rows get the line id either from the load query's join with the session's
                // existing lines or from createAllAuditLines. Rows without the field are not
                // written, and an update failure is logged and skipped so the remaining rows are
                // still written.
                if (prodRow.hasField("audit_answer_line_id")) {
                    try {
                        new RetailAuditLineDB(mContext).update(auditVals, prodRow.getInt("audit_answer_line_id"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Builds per-priority availability percentages for a session from its stored lines. Keys "P1"
     * to "P5" appear only for priorities that have lines. Each value is an integer percent rounded
     * down; for example, 3 priority 4 lines with 2 available give P4 = 200 / 3 = 66.
     */
    private JSONObject fetchScoreJSONObj(int sessionID) {
        JSONObject scoreJSON = new JSONObject();
        // The counters are fields, so they are zeroed first to keep results from an earlier call
        // out of this one.
        p5Yes = 0;
        p4Yes = 0;
        p3Yes = 0;
        p2Yes = 0;
        p1Yes = 0;
        p5Count = 0;
        p4Count = 0;
        p3Count = 0;
        p2Count = 0;
        p1Count = 0;
        try {
            RetailAuditLineDB auditLineDB = new RetailAuditLineDB(mContext);
            List<OEDataRow> questionSetCompleteList = auditLineDB.selectRaw("session_id = " + sessionID);

            // Each line adds to the total of its priority, and to the available count when
            // availability is 1. Priorities outside 1 to 5 match no branch and appear in no
            // percentage.
            for (OEDataRow answerRow : questionSetCompleteList) {
                if (answerRow.hasField("priority") && answerRow.getInt("priority") == 5) {
                    p5Count += 1;
                    if (answerRow.hasField("availability") && answerRow.getInt("availability") == 1) {
                        p5Yes += 1;
                    }
                } else if (answerRow.hasField("priority") && answerRow.getInt("priority") == 4) {
                    p4Count += 1;
                    if (answerRow.hasField("availability") && answerRow.getInt("availability") == 1) {
                        p4Yes += 1;
                    }
                } else if (answerRow.hasField("priority") && answerRow.getInt("priority") == 3) {
                    p3Count += 1;
                    if (answerRow.hasField("availability") && (answerRow.getInt("availability") == 1)) {
                        p3Yes += 1;
                    }
                } else if (answerRow.hasField("priority") && answerRow.getInt("priority") == 2) {
                    p2Count += 1;
                    if (answerRow.hasField("availability") && answerRow.getInt("availability") == 1) {
                        p2Yes += 1;
                    }
                } else if (answerRow.hasField("priority") && answerRow.getInt("priority") == 1) {
                    p1Count += 1;
                    if (answerRow.hasField("availability") && answerRow.getInt("availability") == 1) {
                        p1Yes += 1;
                    }
                }
            }
            // The count > 0 guards avoid division by zero and leave out keys for empty priorities.
            // showSummaryPopUp relies on this to hide the matching layouts.
            if (p5Count > 0) {
                int p5Percentage = ((p5Yes * 100) / p5Count);
                scoreJSON.put("P5",p5Percentage);
            }
            if (p4Count > 0) {
                int p4Percentage = ((p4Yes * 100) / p4Count);
                scoreJSON.put("P4",p4Percentage);
            }
            if (p3Count > 0) {
                int p3Percentage = ((p3Yes * 100) / p3Count);
                scoreJSON.put("P3",p3Percentage);
            }
            if (p2Count > 0) {
                int p2Percentage = ((p2Yes * 100) / p2Count);
                scoreJSON.put("P2",p2Percentage);
            }
            if (p1Count > 0) {
                int p1Percentage = ((p1Yes * 100) / p1Count);
                scoreJSON.put("P1",p1Percentage);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return scoreJSON;
    }


    /**
     * Creates one audit line per distinct product id in productsList for the current session. Each
     * line copies the product's brand, category, template, priority, names and current answer, and
     * the new line id is stored back on the row so later submits update that line.
     */
    private void createAllAuditLines() {
        List<Integer> productIds = new ArrayList<>();
        List<Integer> duplicateProductIds = new ArrayList<>();
        try {
            for (OEDataRow productRow : productsList) {
                // Only the first row with a given product id gets a line. Later rows with the same
                // id are collected in duplicateProductIds, get no audit_answer_line_id here, and
                // so are not written by submitAuditSession unless the load query already gave them
                // one.
                if (productIds.contains(productRow.getInt("id"))) {
                    duplicateProductIds.add(productRow.getInt("id"));
                } else {
                    OEValues lineInsertValues = new OEValues();
                    lineInsertValues.put("session_id", auditSessionID);
                    lineInsertValues.put("product_id", productRow.getInt("id"));

                    productIds.add(productRow.getInt("id"));
                    // Many-to-one fields are stored as plain ids, and each only when the row has
                    // the field.
                    if (productRow.hasField("brand_id"))
                        lineInsertValues.put("brand_id", productRow.getM2ORecord("brand_id").getID());
                    if (productRow.hasField("categ_id"))
                        lineInsertValues.put("categ_id", productRow.getM2ORecord("categ_id").getID());
                    if (productRow.hasField("product_tmpl_id"))
                        lineInsertValues.put("template_id", productRow.getM2ORecord("product_tmpl_id").getID());

                    // Rows without a priority field get priority 0, which puts them in no P1 to P5
                    // score and outside every mandatory level.
                    if (productRow.hasField("priority"))
                        lineInsertValues.put("priority", productRow.getInt("priority"));
                    else
                        lineInsertValues.put("priority", 0);

                    lineInsertValues.put("name", productRow.getString("name"));
                    lineInsertValues.put("variant_name", productRow.getString("variant_name"));
                    // Any non-empty answer other than "1" is stored as "0", and an empty or
                    // missing answer is stored as an empty string.
                    if (productRow.hasField("audit_available") && !productRow.getString("audit_available").equalsIgnoreCase("")) {
                        if (productRow.getString("audit_available").equalsIgnoreCase("1")) {
                            lineInsertValues.put("availability", "1");
                        } else {
                            lineInsertValues.put("availability", "0");
                        }
                    } else {
                        lineInsertValues.put("availability", "");
                    }


                    // create returns the new line id as a long, which is cast to int to match the
                    // other ids kept on rows.
                    int auditAnswerID = (int) new RetailAuditLineDB(mContext).create(lineInsertValues);

                    // Storing the id on the shared row lets submitAuditSession's update loop and
                    // later submits write to this line instead of creating another.
                    productRow.put("audit_answer_line_id", auditAnswerID);

                }
            }

        } catch (Exception e) {
            // On failure the loop stops. Lines created before the error remain in the database,
            // and their rows keep their ids, so the next submit finds lines for the session and
            // does not create the rest.
            e.printStackTrace();
            aLog.performLogging("AUDIT LINE CREATE", "Error : " + e.getMessage() + " : " + e.getStackTrace()[0].getMethodName() + " : " + e.getStackTrace()[0].getLineNumber(), Level.SEVERE);
            Toast.makeText(mContext, "Something wrong in submitting Audit..", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Inflates a product row item and wraps it in CartViewHolder, which binds itself through
     * CreateRecyclerListItemView.
     */
    @Override
    public AdapterItemHolder createRecyclerViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.retailer_stock_audit_product_listitem, parent, false);
        return new CartViewHolder(v);
    }


    /**
     * Builds one template row: a cell per attribute value in attributeRows, filled from the
     * template's variants in variantGroups. It also records answered rows in the static maps and
     * attaches a click listener that cycles a variant's answer. A null holder gets a freshly
     * inflated item.
     */
    @Override
    public View CreateRecyclerListItemView(AdapterItemHolder holder, final OEDataRow row, boolean isFirstItem) {
        if (holder == null) {
            View item = LayoutInflater.from(mContext).inflate(R.layout.retailer_stock_audit_product_listitem, null, false);
            holder = new CartViewHolder(item);
        }
        try {
            ((CartViewHolder) holder).productName.setText(row.getString("template_name"));
            ((CartViewHolder) holder).productCode.setText(row.getString("default_code"));
            ((CartViewHolder) holder).productCode.setVisibility(View.GONE);
            ((CartViewHolder) holder).stockQty.setText(row.getString("qty"));
            ((CartViewHolder) holder).stockQty.setVisibility(View.GONE);
            ((CartViewHolder) holder).uom_name.setText(row.getString("uom_name"));
            ((CartViewHolder) holder).uom_name.setVisibility(View.GONE);
            ((CartViewHolder) holder).uom_layout.removeAllViews();
            // This is the same key used to fill variantGroups, so it finds the full list of
            // variants for this template.
            String templateId = row.getM2ORecord("product_tmpl_id").getValue();
            // uom_layout is cleared above so a reused holder does not keep cells from the row it
            // showed before. Each attribute value then adds one cell with equal weight.
            for (OEDataRow attrValueRow : attributeRows) {
                LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.retailer_audit_product_grid_item, null);
                ImageView valueImageview = layout.findViewById(R.id.value);
                TextView uomName = layout.findViewById(R.id.uomName);
                RelativeLayout boxlayout = layout.findViewById(R.id.boxLayout);
                LinearLayout availabityLayout = layout.findViewById(R.id.stockLayout);
                // A cell starts hidden and grey. It stays that way when the template has no
                // variant for this attribute value.
                valueImageview.setVisibility(View.INVISIBLE);
                uomName.setText(attrValueRow.getString("name"));
                uomName.setTextColor(mContext.getResources().getColor(R.color.grey));
                LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                layout.setLayoutParams(linearParams);
                ((CartViewHolder) holder).uom_layout.addView(layout);
                // Scans all variants of the template for the one whose variant attribute matches
                // this cell. If several match, the last one decides the icon and owns the click
                // listener.
                for (int i = 0; i < variantGroups.get(templateId).size(); i++) {
                    OEDataRow prodRow = variantGroups.get(templateId).get(i);
                    if (prodRow.getM2ORecord("variant_attr_id").getID() == attrValueRow.getInt("id")) {
                        uomName.setTextColor(mContext.getResources().getColor(R.color.colorHeading));
                        valueImageview.setVisibility(View.VISIBLE);
                        // The tag holds the product id of the variant this cell stands for.
                        valueImageview.setTag(prodRow.getInt("id"));
                        if (prodRow.getString("audit_available").equalsIgnoreCase("1")) {
                            valueImageview.setImageResource(R.drawable.ic_available_audit);
                        } else if (prodRow.getString("audit_available").equalsIgnoreCase("0")) {
                            valueImageview.setImageResource(R.drawable.ic_not_available_audit);
                        } else {
                            valueImageview.setImageResource(android.R.color.transparent);
                        }
                        // Answered variants are recorded while drawing, so resumed answers reach
                        // auditCompletedList and mandatoryProductsList without a tap. Priority 5
                        // is mandatory; other priorities count only when listed exactly in
                        // mandatoryQualification.
                        if (!prodRow.getString("audit_available").equalsIgnoreCase("")) {
                            auditCompletedList.put(prodRow.getInt("id"), prodRow);
                            boolean focusProdFlag = false;
                            if (prodRow.hasField("priority")) {
                                if (prodRow.getInt("priority") == 5) {
                                    // Priority 5 products are always mandatory.
                                    focusProdFlag = true;
                                } else if (prodRow.getInt("priority") == 4) {
                                    // For a priority 4 row, only an entry "4" can set the flag,
                                    // since the other branches compare against priorities this row
                                    // does not have.
                                    String mandatoryLevels[] = mandatoryQualification.split(",");
                                    for (int k = 0; k < mandatoryLevels.length; k++) {
                                        if (mandatoryLevels[k].equalsIgnoreCase("5")) {
                                            if (prodRow.getInt("priority") == 5) {
                                                focusProdFlag = true;
                                            }
                                        } else if (mandatoryLevels[k].equalsIgnoreCase("4")) {
                                            if (prodRow.getInt("priority") == 4) {
                                                focusProdFlag = true;
                                            }
                                        } else if (mandatoryLevels[k].equalsIgnoreCase("3")) {
                                            if (prodRow.getInt("priority") == 3) {
                                                focusProdFlag = true;
                                            }
                                        } else if (mandatoryLevels[k].equalsIgnoreCase("2")) {
                                            if (prodRow.getInt("priority") == 2) {
                                                focusProdFlag = true;
                                            }
                                        } else if (mandatoryLevels[k].equalsIgnoreCase("1")) {
                                            if (prodRow.getInt("priority") == 1) {
                                                focusProdFlag = true;
                                            }
                                        }
                                    }


                                } else if (prodRow.getInt("priority") == 3) {
                                    // For a priority 3 row, only an entry "3" sets the flag. For
                                    // example, "5,3" marks it mandatory and "5,4" does not.
                                    String mandatoryLevels[] = mandatoryQualification.split(",");
                                    for (int k = 0; k < mandatoryLevels.length; k++) {
                                        if (mandatoryLevels[k].equalsIgnoreCase("5")) {
                                            if (prodRow.getInt("priority") == 5) {
                                                focusProdFlag = true;
                                            }
                                        } else if (mandatoryLevels[k].equalsIgnoreCase("4")) {
                                            if (prodRow.getInt("priority") == 4) {
                                                focusProdFlag = true;
                                            }
                                        } else if (mandatoryLevels[k].equalsIgnoreCase("3")) {
                                            if (prodRow.getInt("priority") == 3) {
                                                focusProdFlag = true;
                                            }
                                        } else if (mandatoryLevels[k].equalsIgnoreCase("2")) {
                                            if (prodRow.getInt("priority") == 2) {
                                                focusProdFlag = true;
                                            }
                                        } else if (mandatoryLevels[k].equalsIgnoreCase("1")) {
                                            if (prodRow.getInt("priority") == 1) {
                                                focusProdFlag = true;
                                            }
                                        }
                                    }


                                } else if (prodRow.getInt("priority") == 2) {
                                    // For a priority 2 row, only an entry "2" sets the flag.
                                    String mandatoryLevels[] = mandatoryQualification.split(",");
                                    for (int k = 0; k < mandatoryLevels.length; k++) {
                                        if (mandatoryLevels[k].equalsIgnoreCase("5")) {
                                            if (prodRow.getInt("priority") == 5) {
                                                focusProdFlag = true;
                                            }
                                        } else if (mandatoryLevels[k].equalsIgnoreCase("4")) {
                                            if (prodRow.getInt("priority") == 4) {
                                                focusProdFlag = true;
                                            }
                                        } else if (mandatoryLevels[k].equalsIgnoreCase("3")) {
                                            if (prodRow.getInt("priority") == 3) {
                                                focusProdFlag = true;
                                            }
                                        } else if (mandatoryLevels[k].equalsIgnoreCase("2")) {
                                            if (prodRow.getInt("priority") == 2) {
                                                focusProdFlag = true;
                                            }
                                        } else if (mandatoryLevels[k].equalsIgnoreCase("1")) {
                                            if (prodRow.getInt("priority") == 1) {
                                                focusProdFlag = true;
                                            }
                                        }
                                    }


                                } else if (prodRow.getInt("priority") == 1) {

                                    // For a priority 1 row, only an entry "1" sets the flag.
                                    // Priority 0 rows skip every branch and stay non-mandatory.
                                    String mandatoryLevels[] = mandatoryQualification.split(",");
                                    for (int k = 0; k < mandatoryLevels.length; k++) {
                                        if (mandatoryLevels[k].equalsIgnoreCase("5")) {
                                            if (prodRow.getInt("priority") == 5) {
                                                focusProdFlag = true;
                                            }
                                        } else if (mandatoryLevels[k].equalsIgnoreCase("4")) {
                                            if (prodRow.getInt("priority") == 4) {
                                                focusProdFlag = true;
                                            }
                                        } else if (mandatoryLevels[k].equalsIgnoreCase("3")) {
                                            if (prodRow.getInt("priority") == 3) {
                                                focusProdFlag = true;
                                            }
                                        } else if (mandatoryLevels[k].equalsIgnoreCase("2")) {
                                            if (prodRow.getInt("priority") == 2) {
                                                focusProdFlag = true;
                                            }
                                        } else if (mandatoryLevels[k].equalsIgnoreCase("1")) {
                                            if (prodRow.getInt("priority") == 1) {
                                                focusProdFlag = true;
                                            }
                                        }

                                    }
                                }
                            }
                            // A row goes into mandatoryProductsList only when it is answered and
                            // counts as mandatory.
                            if (prodRow.hasField("priority") && focusProdFlag) {
                                mandatoryProductsList.put(prodRow.getInt("id"), prodRow);
                            }
                            // Marks the row as answered at some point; the click listener sets the
                            // same flag on every tap.
                            prodRow.put("existing", true);
                        }
                        valueImageview.setClickable(true);
                        valueImageview.setEnabled(true);

                        // The cell border shows priority: distinct borders for 3, 4 and 5, and a
                        // grey border for other values of zero or more, such as 0, 1 and 2.
                        if (prodRow.hasField("priority")) {
                            if (prodRow.getInt("priority") == 3) {
                                boxlayout.setBackground(mContext.getResources().getDrawable(R.drawable.border_priority_three));

                            } else if (prodRow.getInt("priority") == 4) {
                                boxlayout.setBackground(mContext.getResources().getDrawable(R.drawable.border_priority_four));
                            } else if (prodRow.getInt("priority") == 5) {
                                boxlayout.setBackground(mContext.getResources().getDrawable(R.drawable.border_priority_five));
                            } else if (prodRow.getInt("priority") >= 0) {
                                boxlayout.setBackground(mContext.getResources().getDrawable(R.drawable.grey_border_slightly_rounded));
                            }
                        }

                        // Cycles the availability: empty -> available -> not available -> empty.
                        View.OnClickListener availabilityClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Each tap moves the answer one step in the cycle, changing the
                                // icon and the shared row together, so the next submit writes the
                                // new value.
                                prodRow.put("existing", true);
                                String val = "";
                                if (prodRow.hasField("audit_available")) {
                                    val = prodRow.getString("audit_available");
                                }
                                // A missing field is treated as empty and starts the cycle at
                                // available. Any value other than "", "1" or "0" matches no branch
                                // and is left unchanged.
                                if (val.equalsIgnoreCase("")) {
                                    valueImageview.setImageResource(R.drawable.ic_available_audit);
                                    prodRow.put("audit_available", "1");
                                } else if (prodRow.getString("audit_available").equalsIgnoreCase("1")) {
                                    valueImageview.setImageResource(R.drawable.ic_not_available_audit);
                                    prodRow.put("audit_available", "0");

                                } else if (prodRow.getString("audit_available").equalsIgnoreCase("0")) {
                                    valueImageview.setImageResource(android.R.color.transparent);
                                    prodRow.put("audit_available", "");

                                }

                                // The static maps only grow here: a newly answered row is added,
                                // and a row already present is put again while it is answered.
                                // Cycling back to empty leaves both map entries in place; the
                                // visible counter is unaffected because RefreshPageData counts
                                // from the rows.
                                if (!RetailerStockAvailabilityList.auditCompletedList.containsKey(prodRow.getInt("id"))) {
                                    if (!prodRow.getString("audit_available").equalsIgnoreCase("")) {
                                        RetailerStockAvailabilityList.auditCompletedList.put(prodRow.getInt("id"), prodRow);
                                        boolean focusProdFlag = false;
                                        if (prodRow.hasField("priority")) {
                                            if (prodRow.getInt("priority") == 5) {
                                                // Priority 5 products are always mandatory.
                                                focusProdFlag = true;
                                            } else if (prodRow.getInt("priority") == 4) {
                                                // Priority 4 rows become mandatory only when
                                                // mandatoryQualification has an entry exactly "4".
                                                String mandatoryLevels[] = mandatoryQualification.split(",");
                                                for (int k = 0; k < mandatoryLevels.length; k++) {
                                                    if (mandatoryLevels[k].equalsIgnoreCase("5")) {
                                                        if (prodRow.getInt("priority") == 5) {
                                                            focusProdFlag = true;
                                                        }
                                                    } else if (mandatoryLevels[k].equalsIgnoreCase("4")) {
                                                        if (prodRow.getInt("priority") == 4) {
                                                            focusProdFlag = true;
                                                        }
                                                    } else if (mandatoryLevels[k].equalsIgnoreCase("3")) {
                                                        if (prodRow.getInt("priority") == 3) {
                                                            focusProdFlag = true;
                                                        }
                                                    } else if (mandatoryLevels[k].equalsIgnoreCase("2")) {
                                                        if (prodRow.getInt("priority") == 2) {
                                                            focusProdFlag = true;
                                                        }
                                                    } else if (mandatoryLevels[k].equalsIgnoreCase("1")) {
                                                        if (prodRow.getInt("priority") == 1) {
                                                            focusProdFlag = true;
                                                        }
                                                    }
                                                }


                                            } else if (prodRow.getInt("priority") == 3) {
                                                // Priority 3 rows become mandatory only when an
                                                // entry is exactly "3".
                                                String mandatoryLevels[] = mandatoryQualification.split(",");
                                                for (int k = 0; k < mandatoryLevels.length; k++) {
                                                    if (mandatoryLevels[k].equalsIgnoreCase("5")) {
                                                        if (prodRow.getInt("priority") == 5) {
                                                            focusProdFlag = true;
                                                        }
                                                    } else if (mandatoryLevels[k].equalsIgnoreCase("4")) {
                                                        if (prodRow.getInt("priority") == 4) {
                                                            focusProdFlag = true;
                                                        }
                                                    } else if (mandatoryLevels[k].equalsIgnoreCase("3")) {
                                                        if (prodRow.getInt("priority") == 3) {
                                                            focusProdFlag = true;
                                                        }
                                                    } else if (mandatoryLevels[k].equalsIgnoreCase("2")) {
                                                        if (prodRow.getInt("priority") == 2) {
                                                            focusProdFlag = true;
                                                        }
                                                    } else if (mandatoryLevels[k].equalsIgnoreCase("1")) {
                                                        if (prodRow.getInt("priority") == 1) {
                                                            focusProdFlag = true;
                                                        }
                                                    }
                                                }


                                            } else if (prodRow.getInt("priority") == 2) {
                                                // Priority 2 rows become mandatory only when an
                                                // entry is exactly "2".
                                                String mandatoryLevels[] = mandatoryQualification.split(",");
                                                for (int k = 0; k < mandatoryLevels.length; k++) {
                                                    if (mandatoryLevels[k].equalsIgnoreCase("5")) {
                                                        if (prodRow.getInt("priority") == 5) {
                                                            focusProdFlag = true;
                                                        }
                                                    } else if (mandatoryLevels[k].equalsIgnoreCase("4")) {
                                                        if (prodRow.getInt("priority") == 4) {
                                                            focusProdFlag = true;
                                                        }
                                                    } else if (mandatoryLevels[k].equalsIgnoreCase("3")) {
                                                        if (prodRow.getInt("priority") == 3) {
                                                            focusProdFlag = true;
                                                        }
                                                    } else if (mandatoryLevels[k].equalsIgnoreCase("2")) {
                                                        if (prodRow.getInt("priority") == 2) {
                                                            focusProdFlag = true;
                                                        }
                                                    } else if (mandatoryLevels[k].equalsIgnoreCase("1")) {
                                                        if (prodRow.getInt("priority") == 1) {
                                                            focusProdFlag = true;
                                                        }
                                                    }
                                                }


                                            } else if (prodRow.getInt("priority") == 1) {
                                                // Priority 1 rows become mandatory only when an
                                                // entry is exactly "1".
                                                String mandatoryLevels[] = mandatoryQualification.split(",");
                                                for (int k = 0; k < mandatoryLevels.length; k++) {
                                                    if (mandatoryLevels[k].equalsIgnoreCase("5")) {
                                                        if (prodRow.getInt("priority") == 5) {
                                                            focusProdFlag = true;
                                                        }
                                                    } else if (mandatoryLevels[k].equalsIgnoreCase("4")) {
                                                        if (prodRow.getInt("priority") == 4) {
                                                            focusProdFlag = true;
                                                        }
                                                    } else if (mandatoryLevels[k].equalsIgnoreCase("3")) {
                                                        if (prodRow.getInt("priority") == 3) {
                                                            focusProdFlag = true;
                                                        }
                                                    } else if (mandatoryLevels[k].equalsIgnoreCase("2")) {
                                                        if (prodRow.getInt("priority") == 2) {
                                                            focusProdFlag = true;
                                                        }
                                                    } else if (mandatoryLevels[k].equalsIgnoreCase("1")) {
                                                        if (prodRow.getInt("priority") == 1) {
                                                            focusProdFlag = true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Only answered rows that count as mandatory reach
                                        // mandatoryProductsList.
                                        if (prodRow.hasField("priority") && focusProdFlag) {
                                            RetailerStockAvailabilityList.mandatoryProductsList.put(prodRow.getInt("id"), prodRow);
                                        }
                                    }
                                } else if (!prodRow.getString("audit_available").equalsIgnoreCase("")) {
                                    // The row is already known: it is re-put while it stays
                                    // answered, and the mandatory test below is repeated with the
                                    // same rules.
                                    RetailerStockAvailabilityList.auditCompletedList.put(prodRow.getInt("id"), prodRow);
                                    boolean focusProdFlag = false;
                                    if (prodRow.hasField("priority")) {
                                        if (prodRow.getInt("priority") == 5) {
                                            // Priority 5 products are always mandatory.
                                            focusProdFlag = true;
                                        } else if (prodRow.getInt("priority") == 4) {
                                            // Same priority 4 test: the flag is set only by an
                                            // entry "4".
                                            String mandatoryLevels[] = mandatoryQualification.split(",");
                                            for (int k = 0; k < mandatoryLevels.length; k++) {
                                                if (mandatoryLevels[k].equalsIgnoreCase("5")) {
                                                    if (prodRow.getInt("priority") == 5) {
                                                        focusProdFlag = true;
                                                    }
                                                } else if (mandatoryLevels[k].equalsIgnoreCase("4")) {
                                                    if (prodRow.getInt("priority") == 4) {
                                                        focusProdFlag = true;
                                                    }
                                                } else if (mandatoryLevels[k].equalsIgnoreCase("3")) {
                                                    if (prodRow.getInt("priority") == 3) {
                                                        focusProdFlag = true;
                                                    }
                                                } else if (mandatoryLevels[k].equalsIgnoreCase("2")) {
                                                    if (prodRow.getInt("priority") == 2) {
                                                        focusProdFlag = true;
                                                    }
                                                } else if (mandatoryLevels[k].equalsIgnoreCase("1")) {
                                                    if (prodRow.getInt("priority") == 1) {
                                                        focusProdFlag = true;
                                                    }
                                                }
                                            }


                                        } else if (prodRow.getInt("priority") == 3) {
                                            // Same priority 3 test: the flag is set only by an
                                            // entry "3".
                                            String mandatoryLevels[] = mandatoryQualification.split(",");
                                            for (int k = 0; k < mandatoryLevels.length; k++) {
                                                if (mandatoryLevels[k].equalsIgnoreCase("5")) {
                                                    if (prodRow.getInt("priority") == 5) {
                                                        focusProdFlag = true;
                                                    }
                                                } else if (mandatoryLevels[k].equalsIgnoreCase("4")) {
                                                    if (prodRow.getInt("priority") == 4) {
                                                        focusProdFlag = true;
                                                    }
                                                } else if (mandatoryLevels[k].equalsIgnoreCase("3")) {
                                                    if (prodRow.getInt("priority") == 3) {
                                                        focusProdFlag = true;
                                                    }
                                                } else if (mandatoryLevels[k].equalsIgnoreCase("2")) {
                                                    if (prodRow.getInt("priority") == 2) {
                                                        focusProdFlag = true;
                                                    }
                                                } else if (mandatoryLevels[k].equalsIgnoreCase("1")) {
                                                    if (prodRow.getInt("priority") == 1) {
                                                        focusProdFlag = true;
                                                    }
                                                }
                                            }


                                        } else if (prodRow.getInt("priority") == 2) {
                                            // Same priority 2 test: the flag is set only by an
                                            // entry "2".
                                            String mandatoryLevels[] = mandatoryQualification.split(",");
                                            for (int k = 0; k < mandatoryLevels.length; k++) {
                                                if (mandatoryLevels[k].equalsIgnoreCase("5")) {
                                                    if (prodRow.getInt("priority") == 5) {
                                                        focusProdFlag = true;
                                                    }
                                                } else if (mandatoryLevels[k].equalsIgnoreCase("4")) {
                                                    if (prodRow.getInt("priority") == 4) {
                                                        focusProdFlag = true;
                                                    }
                                                } else if (mandatoryLevels[k].equalsIgnoreCase("3")) {
                                                    if (prodRow.getInt("priority") == 3) {
                                                        focusProdFlag = true;
                                                    }
                                                } else if (mandatoryLevels[k].equalsIgnoreCase("2")) {
                                                    if (prodRow.getInt("priority") == 2) {
                                                        focusProdFlag = true;
                                                    }
                                                } else if (mandatoryLevels[k].equalsIgnoreCase("1")) {
                                                    if (prodRow.getInt("priority") == 1) {
                                                        focusProdFlag = true;
                                                    }
                                                }
                                            }


                                        } else if (prodRow.getInt("priority") == 1) {
                                            // Same priority 1 test: the flag is set only by an
                                            // entry "1".
                                            String mandatoryLevels[] = mandatoryQualification.split(",");
                                            for (int k = 0; k < mandatoryLevels.length; k++) {
                                                if (mandatoryLevels[k].equalsIgnoreCase("5")) {
                                                    if (prodRow.getInt("priority") == 5) {
                                                        focusProdFlag = true;
                                                    }
                                                } else if (mandatoryLevels[k].equalsIgnoreCase("4")) {
                                                    if (prodRow.getInt("priority") == 4) {
                                                        focusProdFlag = true;
                                                    }
                                                } else if (mandatoryLevels[k].equalsIgnoreCase("3")) {
                                                    if (prodRow.getInt("priority") == 3) {
                                                        focusProdFlag = true;
                                                    }
                                                } else if (mandatoryLevels[k].equalsIgnoreCase("2")) {
                                                    if (prodRow.getInt("priority") == 2) {
                                                        focusProdFlag = true;
                                                    }
                                                } else if (mandatoryLevels[k].equalsIgnoreCase("1")) {
                                                    if (prodRow.getInt("priority") == 1) {
                                                        focusProdFlag = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // This re-puts the row into mandatoryProductsList when it
                                    // still counts as mandatory.
                                    if (prodRow.hasField("priority") && focusProdFlag) {
                                        RetailerStockAvailabilityList.mandatoryProductsList.put(prodRow.getInt("id"), prodRow);
                                    }

                                }
                                // Redraws the pages and updates the counter, so the tap shows on
                                // every tab that holds this template.
                                RefreshPageData();
                            }
                        };
                        // Tapping the whole cell or just its icon cycles the answer in the same
                        // way.
                        availabityLayout.setOnClickListener(availabilityClickListener);
                        valueImageview.setOnClickListener(availabilityClickListener);
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return holder.itemView;
    }

    /**
     * Redraws the pages and recounts completedCount from the rows in memory. A row counts when it
     * is priority 5 or named in mandatoryQualification and has a non-empty audit_available value.
     * mandatoryProdsCount keeps its loaded value. Any failure is rethrown unchecked.
     */
    private void RefreshPageData() {
        // Notifying the pager adapter makes the tabs redraw their rows, which rebuilds every cell
        // from the row values. The counter is then recomputed from those same rows.
        mViewPagerAdapter.notifyDataSetChanged();
        completedCount = 0;
        try {
            Iterator<Map.Entry<String, List<OEDataRow>>> itr = variantGroups.entrySet().iterator();
            while (itr.hasNext()) {
                List<OEDataRow> rowsList = itr.next().getValue();
                for (OEDataRow row : rowsList) {
                    boolean foundPrior = false;
                    if (row.hasField("priority")) {
                        if (row.getInt("priority") == 5) {
                            // Priority 5 products are always mandatory.
                            foundPrior = true;
                        } else if (row.getInt("priority") == 4) {
                            String mandatoryLevels[] = mandatoryQualification.split(",");
                            for (int k = 0; k < mandatoryLevels.length; k++) {
                                if (mandatoryLevels[k].equalsIgnoreCase("5")) {
                                    if (row.getInt("priority") == 5) {
                                        foundPrior = true;
                                    }
                                } else if (mandatoryLevels[k].equalsIgnoreCase("4")) {
                                    if (row.getInt("priority") == 4) {
                                        foundPrior = true;
                                    }
                                } else if (mandatoryLevels[k].equalsIgnoreCase("3")) {
                                    if (row.getInt("priority") == 3) {
                                        foundPrior = true;
                                    }
                                } else if (mandatoryLevels[k].equalsIgnoreCase("2")) {
                                    if (row.getInt("priority") == 2) {
                                        foundPrior = true;
                                    }
                                } else if (mandatoryLevels[k].equalsIgnoreCase("1")) {
                                    if (row.getInt("priority") == 1) {
                                        foundPrior = true;
                                    }
                                }
                            }


                        } else if (row.getInt("priority") == 3) {
                            String mandatoryLevels[] = mandatoryQualification.split(",");
                            for (int k = 0; k < mandatoryLevels.length; k++) {
                                if (mandatoryLevels[k].equalsIgnoreCase("5")) {
                                    if (row.getInt("priority") == 5) {
                                        foundPrior = true;
                                    }
                                } else if (mandatoryLevels[k].equalsIgnoreCase("4")) {
                                    if (row.getInt("priority") == 4) {
                                        foundPrior = true;
                                    }
                                } else if (mandatoryLevels[k].equalsIgnoreCase("3")) {
                                    if (row.getInt("priority") == 3) {
                                        foundPrior = true;
                                    }
                                } else if (mandatoryLevels[k].equalsIgnoreCase("2")) {
                                    if (row.getInt("priority") == 2) {
                                        foundPrior = true;
                                    }
                                } else if (mandatoryLevels[k].equalsIgnoreCase("1")) {
                                    if (row.getInt("priority") == 1) {
                                        foundPrior = true;
                                    }
                                }
                            }


                        } else if (row.getInt("priority") == 2) {
                            String mandatoryLevels[] = mandatoryQualification.split(",");
                            for (int k = 0; k < mandatoryLevels.length; k++) {
                                if (mandatoryLevels[k].equalsIgnoreCase("5")) {
                                    if (row.getInt("priority") == 5) {
                                        foundPrior = true;
                                    }
                                } else if (mandatoryLevels[k].equalsIgnoreCase("4")) {
                                    if (row.getInt("priority") == 4) {
                                        foundPrior = true;
                                    }
                                } else if (mandatoryLevels[k].equalsIgnoreCase("3")) {
                                    if (row.getInt("priority") == 3) {
                                        foundPrior = true;
                                    }
                                } else if (mandatoryLevels[k].equalsIgnoreCase("2")) {
                                    if (row.getInt("priority") == 2) {
                                        foundPrior = true;
                                    }
                                } else if (mandatoryLevels[k].equalsIgnoreCase("1")) {
                                    if (row.getInt("priority") == 1) {
                                        foundPrior = true;
                                    }
                                }
                            }


                        } else if (row.getInt("priority") == 1) {
                            String mandatoryLevels[] = mandatoryQualification.split(",");
                            for (int k = 0; k < mandatoryLevels.length; k++) {
                                if (mandatoryLevels[k].equalsIgnoreCase("5")) {
                                    if (row.getInt("priority") == 5) {
                                        foundPrior = true;
                                    }
                                } else if (mandatoryLevels[k].equalsIgnoreCase("4")) {
                                    if (row.getInt("priority") == 4) {
                                        foundPrior = true;
                                    }
                                } else if (mandatoryLevels[k].equalsIgnoreCase("3")) {
                                    if (row.getInt("priority") == 3) {
                                        foundPrior = true;
                                    }
                                } else if (mandatoryLevels[k].equalsIgnoreCase("2")) {
                                    if (row.getInt("priority") == 2) {
                                        foundPrior = true;
                                    }
                                } else if (mandatoryLevels[k].equalsIgnoreCase("1")) {
                                    if (row.getInt("priority") == 1) {
                                        foundPrior = true;
                                    }
                                }
                            }
                        }
                    }

                    // A row adds to completedCount only when it is mandatory and its answer is
                    // non-empty. For example, with "5,4", a priority 4 row answered "0" counts,
                    // and a priority 3 row answered "1" does not.
                    if (row.hasField("priority") && foundPrior) {
                        if (row.hasField("audit_available") && !row.getString("audit_available").equalsIgnoreCase("")) {
                            completedCount += 1;

                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // mandatoryProdsCount is not recomputed here, so the denominator stays at the loaded or
        // stored-line count.
        countTv.setText(completedCount + "/" + mandatoryProdsCount + " Completed.");


    }


    /**
     * Tapping a row does nothing; answers change only through the cell listeners set in
     * CreateRecyclerListItemView.
     */
    @Override
    public void onListViewItemClicked(OEDataRow row) throws Exception {

    }

    /**
     * Hands the template rows built in onCreateView to the list. It does no querying of its own,
     * so onCreateView must load the rows first.
     */
    @Override
    public void LoadData() throws Exception {
        setDataList(mOriginalDataList);


    }

    @Override
    protected String setFragmentTitle() {
        return "Products List";
    }

    /**
     * Loads the audit master's products with the session's saved answers, in category sequence
     * order. It fills variantGroups, productsList, the category groups, attributeRows, product_ids
     * and the in-memory counts, and returns the first row of each template. These returned rows
     * are the list's data and are also appended to AllGroup.
     */
    private List<OEDataRow> selectTerritoryProductInSequence() {

        List<OEDataRow> tmlist = new ArrayList<OEDataRow>();
        // Per-load state is reset here. variantGroups and attributeIds are not cleared, so a
        // second call on the same instance adds to them.
        templateIDCheck = new ArrayList<>();
        auditCompletedList = new HashMap<>();
        groups = new TreeMap<>();
        attributeRows = new ArrayList<>();
        productsList = new ArrayList<>();
        mandatoryCompleted = false;
        mandatoryProductsList = new HashMap<>();
        mandatoryProdsCount = 0;
        completedCount = 0;
        Cursor cursor = null;

        try {
            // audit_master_line defines the products. Product, attribute value, template and
            // category come from left joins, and subquery A adds the line id and availability
            // already saved for this session, so a product with no saved line has empty
            // audit_answer_line_id and audit_available. Rows are ordered by category sequence.
            String FetchProductsInSequenceSql = "SELECT A.id as audit_answer_line_id, A.availability as audit_available, pp.*, pt.default_code as template_name,pp.name, aml.id as audit_line_id, aml.priority,pav.name as variant_name from audit_master_line aml left join product_product pp on aml.product_id = pp.id left join product_attribute_value pav on pp.variant_attr_id = pav.id left join (select ral.id, ral.product_id, ral.availability from retail_audit_line ral where session_id = " + auditSessionID + ") A on A.product_id = pp.id left join product_template pt on pp.product_tmpl_id = pt.id left join product_category pc on pp.categ_id = pc.id where audit_id = " + auditMasterID + " order by pc.sequence asc";
            cursor = db(getActivity()).RawQuery(FetchProductsInSequenceSql);
            // The column list is the model's columns and default columns plus the aliased query
            // columns. Every row gets exactly these keys, filled through createRowData from the
            // cursor.
            List<OEColumn> colList = db(getActivity()).getModelColumns();
            colList.addAll(db(getActivity()).getDefaultCols());
            colList.add(new OEColumn("template_name", "Template Name", BaseFields.varchar(128)));
            colList.add(new OEColumn("variant_name", "Variant Name", BaseFields.varchar(128)));
            colList.add(new OEColumn("audit_line_id", "Audit line id", BaseFields.varchar(128)));
            colList.add(new OEColumn("audit_answer_line_id", "Audit Answer line id", BaseFields.varchar(128)));
            colList.add(new OEColumn("priority", "Priority", BaseFields.varchar(128)));
            colList.add(new OEColumn("audit_available", "Audit Available", BaseFields.varchar(128)));

            ProductsDB prodDb = new ProductsDB(mContext);

            int index = 0;
            // index records the load position. qty is set to 0 for the hidden stock field in the
            // list item.
            if (cursor.moveToFirst()) {
                do {
                    OEDataRow row = new OEDataRow();
                    for (OEColumn col : colList) {
                        Object data = db(getActivity()).createRowData(col, cursor);
                        row.put(col.getName(), data);
                    }
                    row.put("index", index++);
                    row.put("qty", 0);

                    // Every row, including the first of each template, is appended to the
                    // template's list in variantGroups, so the cells can find all variants.
                    if (!this.variantGroups.containsKey(row.getM2ORecord("product_tmpl_id").getValue())) {
                        List<OEDataRow> list = new ArrayList<>();
                        list.add(row);
                        this.variantGroups.put(row.getM2ORecord("product_tmpl_id").getValue(), list);
                    } else {
                        List<OEDataRow> list = new ArrayList<>();
                        list.add(row);
                        this.variantGroups.get(row.getM2ORecord("product_tmpl_id").getValue()).add(row);
                    }

                    // Each distinct variant attribute id is collected once; the attribute query
                    // after the loop uses them.
                    if (row.hasField("variant_attr_id")) {
                        if (!attributeIds.contains(row.getM2ORecord("variant_attr_id").getID())) {
                            attributeIds.add(row.getM2ORecord("variant_attr_id").getID());
                        }
                    }

                    // Only the first row of a template becomes a list row and joins its category
                    // group. Later variants are reached through variantGroups.
                    if (!templateIDCheck.contains(row.getM2ORecord("product_tmpl_id").getID())) {
                        templateIDCheck.add(row.getM2ORecord("product_tmpl_id").getID());
                        tmlist.add(row);
                        try {
                            if (!groups.containsKey(row.getM2ORecord("categ_id").getValue())) {
                                // GroupColumn is looked up once, on the first row that starts a
                                // new group, and reused for later groups.
                                if (GroupColumn == null)
                                    GroupColumn = prodDb.getModelColumn(GetGroupKey());
                                // A category that does not browse to a record gets no group, so
                                // its template rows stay out of every category tab but are still
                                // returned and added to the ALL group.
                                if (row.getM2ORecord("categ_id").browse() != null) {
                                    String groupTitle = OEM2ORecord.CheckMany2OneFieldData(row, GroupColumn.getName());
                                    groups.put(row.getM2ORecord("categ_id").getValue(), new OEGroup(row.getString("categ_id"), groupTitle));
                                    groups.get(row.getM2ORecord("categ_id").getValue()).get_childRows().add(row);

                                }
                            } else {
                                groups.get(row.getM2ORecord("categ_id").getValue()).get_childRows().add(row);
                            }
                        } catch (Exception ie) {
                            ie.printStackTrace();
                        }
                    }

                    productsList.add(row);
                    // Joins ids with commas and no leading comma. For example, ids 12, 15 and 18
                    // give "12,15,18".
                    if (product_ids.equalsIgnoreCase("")) {
                        product_ids = product_ids + row.getInt("id");
                    } else {
                        product_ids = product_ids + "," + row.getInt("id");
                    }
                    // Priority 5 is mandatory on its own. For other priorities the loop sets the
                    // flag only when an entry of mandatoryQualification equals that priority
                    // exactly.
                    boolean focusProdFlag = false;
                    if (row.hasField("priority") && row.getInt("priority") == 5) {
                        // Priority 5 products are always mandatory.
                        focusProdFlag = true;
                    } else if (row.hasField("priority")) {
                        String mandatoryLevels[] = mandatoryQualification.split(",");
                        for (int k = 0; k < mandatoryLevels.length; k++) {
                            if (mandatoryLevels[k].equalsIgnoreCase("5")) {
                                if (row.getInt("priority") == 5) {
                                    focusProdFlag = true;
                                }
                            } else if (mandatoryLevels[k].equalsIgnoreCase("4")) {
                                if (row.getInt("priority") == 4) {
                                    focusProdFlag = true;
                                }
                            } else if (mandatoryLevels[k].equalsIgnoreCase("3")) {
                                if (row.getInt("priority") == 3) {
                                    focusProdFlag = true;
                                }
                            } else if (mandatoryLevels[k].equalsIgnoreCase("2")) {
                                if (row.getInt("priority") == 2) {
                                    focusProdFlag = true;
                                }
                            } else if (mandatoryLevels[k].equalsIgnoreCase("1")) {
                                if (row.getInt("priority") == 1) {
                                    focusProdFlag = true;
                                }
                            }
                        }
                    }
                    // Each mandatory row adds to the denominator, and answered mandatory rows also
                    // add to completedCount. onCreateView replaces both for a resumed session.
                    if (row.hasField("priority") && focusProdFlag) {
                        mandatoryProdsCount += 1;
                        if (row.hasField("audit_available") && !row.getString("audit_available").equalsIgnoreCase("")) {
                            completedCount += 1;
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // On a query or parse failure the rows read so far are kept, a toast is shown, and the
            // cursor is closed in finally.
            e.printStackTrace();
            Toast.makeText(getActivity(), "Failed to load product sequence", Toast.LENGTH_SHORT).show();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }


        try {
            ProductAttributeValuesDB attrValuesDB = new ProductAttributeValuesDB(mContext);
            // The list's toString is turned into an IN list by removing the brackets. For example,
            // [3, 7] becomes "3, 7", and the matching attribute values are ordered by sequence to
            // fix the cell order.
            attributeRows = attrValuesDB.selectRaw("id in (" + attributeIds.toString().replace("[", "").replace("]", "") + ") order by sequence");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The template rows also go into the ALL tab.
        AddtoAllGroup(tmlist);

        return tmlist;
    }

    /**
     * Creates the ALL group on first use and appends the given rows to it. An existing AllGroup is
     * kept and appended to, not replaced.
     */
    private void AddtoAllGroup(List<OEDataRow> tmlist) {
        if (AllGroup == null)
            AllGroup = new OEGroup("default_all_collection_group", "ALL");
        AllGroup.get_childRows().addAll(tmlist);

    }


    /**
     * Builds the tab groups: ALL first, then one group per category of the loaded products in
     * category sequence order. Each category is looked up in groups by its id as a string, so it
     * depends on groups being filled by selectTerritoryProductInSequence before this runs.
     */
    @Override
    public void setupDataHashMap() throws Exception {
        mOriginalDataHashMap = new ArrayList<OEGroup>();
        mOriginalDataHashMap.add(AllGroup);
        List<OEDataRow> categoryList = new ArrayList<>();
        // Categories with no sequence sort as 0 through coalesce. Grouping by category id gives
        // one row per category, whatever the number of products in it.
        String FetchProductsInSequenceSql = "  select pc.name,pc.id,coalesce(pc.sequence,0) from product_product pp " +
                "        left join product_category pc on pc.id = pp.categ_id " +
                "        where pp.id in ( " + product_ids + ") " +
                "        group by pc.id ORDER by pc.sequence ";
        Cursor cursor = db(getActivity()).RawQuery(FetchProductsInSequenceSql);
        if (cursor.moveToFirst()) {
            do {
                OEDataRow row = new OEDataRow();
                row.put("name", cursor.getString(0));
                row.put("id", cursor.getInt(1));
                row.put("sequence", cursor.getInt(2));
                categoryList.add(row);
            } while (cursor.moveToNext());

        }
        cursor.close();

        // Each category row adds the group stored under its id, in the order the query returned.
        for (OEDataRow brandRow : categoryList) {
            mOriginalDataHashMap.add(groups.get(brandRow.getString("id")));
        }

    }

    //Product cell holder class.
    public class CartViewHolder extends AdapterItemHolder {
        TextView productName, productCode, stockQty, uom_name;
        LinearLayout uom_layout;

        /**
         * Keeps the row's views so CreateRecyclerListItemView can fill them without looking them
         * up again.
         */
        public CartViewHolder(View itemView) {
            super(itemView);
            productCode = itemView.findViewById(R.id.productCode);
            productName = itemView.findViewById(R.id.productName);
            stockQty = itemView.findViewById(R.id.stockQty);
            uom_name = itemView.findViewById(R.id.uom_name);
            uom_layout = itemView.findViewById(R.id.uom_layout);
        }

        /**
         * Binding draws the row on this holder, rebuilding all of its cells.
         */
        @Override
        public void bindViewHolder(OEDataRow row) {
            CreateRecyclerListItemView(this, row, false);
        }
    }

    /**
     * Shows a full-screen popup with the session's score, its per-priority scores and a template
     * by variant table of the stored answers. It also wires the confirm and pause actions that
     * leave the screen. The lines must already be written by submitAuditSession, because the table
     * is read from the database.
     */
    private void showSummaryPopUp(final Context mContext, int audit_session_id, int yesTotal, boolean unscheduled_visit) throws Exception {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.audit_summary_popup, null);
        // The popup fills the screen.
        PopupWindow window = new PopupWindow(v, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        ImageView popupclose = v.findViewById(R.id.policypopup_close);
        LinearLayout summaryScoreCardLyt = v.findViewById(R.id.summary_score_card);
        // The score card layout is hidden, although its texts are still filled below.
        summaryScoreCardLyt.setVisibility(View.GONE);
        TableView tableView = v.findViewById(R.id.tableview);
        LinearLayout confirmLyt = v.findViewById(R.id.confirm_lyt);
        Button confirmButton = v.findViewById(R.id.confirm_button);
        Button pauseButton = v.findViewById(R.id.pause_button);
        confirmLyt.setVisibility(View.VISIBLE);
        TextView scoreValTv = v.findViewById(R.id.scoreVal);
        TextView nameTitle = v.findViewById(R.id.heading);
        RelativeLayout p1Layout = v.findViewById(R.id.p1Layout);
        RelativeLayout p2Layout = v.findViewById(R.id.p2Layout);
        RelativeLayout p3Layout = v.findViewById(R.id.p3Layout);
        RelativeLayout p4Layout = v.findViewById(R.id.p4Layout);
        RelativeLayout p5Layout = v.findViewById(R.id.p5Layout);
        TextView scoreP1Tv = v.findViewById(R.id.p1Score);
        TextView scoreP2Tv = v.findViewById(R.id.p2Score);
        TextView scoreP3Tv = v.findViewById(R.id.p3Score);
        TextView scoreP4Tv = v.findViewById(R.id.p4Score);
        TextView scoreP5Tv = v.findViewById(R.id.p5Score);
        TextView p1Label = v.findViewById(R.id.p1Label);
        TextView p2Label = v.findViewById(R.id.p2Label);
        TextView p3Label = v.findViewById(R.id.p3Label);
        TextView p4Label = v.findViewById(R.id.p4Label);
        TextView p5Label = v.findViewById(R.id.p5Label);

        p1Label.setText(LabelConfigModel.p1);
        p2Label.setText(LabelConfigModel.p2);
        p3Label.setText(LabelConfigModel.p3);
        p4Label.setText(LabelConfigModel.p4);
        p5Label.setText(LabelConfigModel.p5);

        TextView scoreDate = v.findViewById(R.id.date);

        nameTitle.setText("");
        RetailAuditLineDB auditLineDB = new RetailAuditLineDB(mContext);

        RetailAuditSessionDB retailAuditSessionDB = new RetailAuditSessionDB(mContext);
        // The session row gives the score and score_json. A session without a score shows "0%".
        OEDataRow sessionRow = retailAuditSessionDB.select(audit_session_id);
        if (sessionRow.hasField("score") ) {
            scoreValTv.setText(sessionRow.getString("score") + "%");
        }else{
            scoreValTv.setText( "0%");
        }
        // Priorities missing from score_json have their layouts hidden. For example,
        // {"P5":80,"P4":66} shows only the P5 and P4 rows.
        if (sessionRow.hasField("score_json") ) {
            JSONObject scoreJSON = new JSONObject(sessionRow.getString("score_json"));
            if (scoreJSON.has("P5")) {
                scoreP5Tv.setText(scoreJSON.getString("P5") + "%");
            } else {
                p5Layout.setVisibility(View.GONE);
            }if (scoreJSON.has("P4")) {
                scoreP4Tv.setText(scoreJSON.getString("P4") + "%");
            } else {
                p4Layout.setVisibility(View.GONE);
            }if (scoreJSON.has("P3")) {
                scoreP3Tv.setText(scoreJSON.getString("P3") + "%");
            } else {
                p3Layout.setVisibility(View.GONE);
            }if (scoreJSON.has("P2")) {
                scoreP2Tv.setText(scoreJSON.getString("P2") + "%");
            } else {
                p2Layout.setVisibility(View.GONE);
            }if (scoreJSON.has("P1")) {
                scoreP1Tv.setText(scoreJSON.getString("P1") + "%");
            } else {
                p1Layout.setVisibility(View.GONE);
            }


        }
        // Confirm first checks that the session has as many lines as the audit master. On a match
        // it asks the user to submit; on a mismatch it deletes the session and its lines and
        // leaves.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    RetailAuditLineDB auditLineDB = new RetailAuditLineDB(mContext);
                    List<OEDataRow> auditLinesCreated = auditLineDB.selectRaw("session_id = " + auditSessionID);
                    // A mismatch arises when line creation stopped partway or the audit master's
                    // lines changed after the session started.
                    List<OEDataRow> auditLinesActual = new AuditMasterLineDB(mContext).selectRaw("audit_id = " + auditMasterID);

                    if (auditLinesCreated.size() == auditLinesActual.size()) {
                        String warningText = "All the mandatory items are not completed. Do you want to pause auditing and resume later?";
                        String warningTitle = "Warning!";
                        try {
                            // newAudit still holds the value set in onCreateView. So for a session
                            // whose lines were only just created by submitAuditSession, the
                            // in-memory counts from RefreshPageData are used instead of
                            // stored-line counts.
                            if (!newAudit) {
                                if (auditSessionID != 0) {
                                    RetailAuditLineDB auditLDB = new RetailAuditLineDB(mContext);
                                    mandatoryProdsCount = auditLDB.selectRaw("session_id = " + auditSessionID + " and priority in (" + mandatoryQualification + ")").size();
                                    completedCount = auditLDB.selectRaw("session_id = " + auditSessionID + " and (availability = 0 or availability = 1) and priority in (" + mandatoryQualification + ")").size();
                                }
                            }


                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                        SweetAlertDialog pDialog;
                        // Completion needs at least as many answered mandatory products as
                        // mandatory ones. For example, 8/8 gives the success dialog, and 6/8 gives
                        // the warning asking to pause.
                        if (completedCount >= mandatoryProdsCount) {
                            warningText = "All the mandatory products are updated. Do you want to confirm and end the audit?";
                            warningTitle = "Completed!";
                            pDialog = new SweetAlertDialog(mContext, SweetAlertDialog.SUCCESS_TYPE);
                        } else {
                            pDialog = new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE);
                        }
                        pDialog.setTitleText(warningTitle);
                        pDialog.setContentText(warningText);
                        pDialog.setConfirmText("Submit");

                        pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                try {
                                    // Only a completed audit updates the session: status, date,
                                    // overall score, per-priority scores and a newly created beat
                                    // activity. In the warning case these steps are skipped, but
                                    // the upload and exit below still run.
                                    if (completedCount >= mandatoryProdsCount) {
                                        OEValues values = new OEValues();
                                        values.put("status", "completed");
                                        values.put("date", OEDate.getDate());
                                        // The overall score is computed only when rows were
                                        // loaded; otherwise it is stored as 0.
                                        if(mOriginalDataList.size()>0) {
                                            values.put("score", fetchSessionScore(audit_session_id));
                                        }else {
                                            values.put("score", 0);
                                        }
                                        values.put("score_json", fetchScoreJSONObj(audit_session_id));
                                        int customerID=0;
                                        // The retailer and visit ids come from the arguments and
                                        // default to 0 when absent.
                                        if(bundle.containsKey("retailer_id")){
                                            customerID = bundle.getInt("retailer_id");
                                        }
                                        int visitID = 0;
                                        if (bundle.containsKey("visit_id")) {
                                            visitID = bundle.getInt("visit_id");
                                        }
                                        BeatOrdersDB beatOrdersDB = new BeatOrdersDB(mContext);
                                        // The activity id returned by CreateBeatActivity is stored
                                        // on the session.
                                        int activity_id = beatOrdersDB.CreateBeatActivity("Availability Audit", customerID,0,0, "Retail Audit", unscheduled_visit,visitID);
                                        values.put("activity_id", activity_id);
                                        new RetailAuditSessionDB(mContext).update(values, audit_session_id);
                                    }
                                    // RetailerAuditService.performUpload runs through
                                    // PerformAsyncTask, and the second callable then closes the
                                    // popup, pops this screen and clears the back handler before a
                                    // normal back press.
                                    BaseFragment.PerformAsyncTask(mContext, "Completing Audit.", new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            RetailerAuditService.performUpload(mContext);
                                            return null;
                                        }
                                    }, new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            window.dismiss();
                                            scope.main().getSupportFragmentManager().popBackStack();
                                            scope.main().setOnBackPressed(null, null);
                                            scope.main().onBackPressed();
                                            return null;
                                        }
                                    });
                                    sweetAlertDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        pDialog.setCancelText("Cancel");
                        pDialog.show();
                    } else {
                        // On a line count mismatch the session and all its lines are deleted, so
                        // the audit has to be started again, and the screen closes.
                        BaseFragment.ShowAlertDialog(mContext, "Mismatch in audit.", "Mismatch in audit lines happened. Kindly perform audit again.", new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                try {
                                    new RetailAuditSessionDB(mContext).delete("id = " + auditSessionID, null);
                                    new RetailAuditLineDB(mContext).delete("session_id = " + auditSessionID, null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                window.dismiss();
                                scope.main().getSupportFragmentManager().popBackStack();
                                scope.main().setOnBackPressed(null, null);
                                scope.main().onBackPressed();
                                sweetAlertDialog.dismiss();
                            }

                        });
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, "Something went wrong. Please contact support team.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Pausing only closes the popup and leaves the screen. The answers were already written by
        // submitAuditSession, and the session is not marked completed, so it can be resumed with
        // its saved answers.
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    SweetAlertDialog pDialog = new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE);
                    pDialog.setTitleText("Warning!");
                    pDialog.setContentText("Are you sure you want to pause auditing and resume later?");
                    pDialog.setConfirmText("Submit");

                    pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            try {
                                window.dismiss();
                                scope.main().getSupportFragmentManager().popBackStack();
                                scope.main().setOnBackPressed(null, null);
                                scope.main().onBackPressed();
                                sweetAlertDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    pDialog.setCancelText("Cancel");
                    pDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, "Something went wrong. Please contact support team.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Shows the session's date in display form.
        scoreDate.setText(OEDate.getDisplayDay(sessionRow.getString("date")));
        List<String> varientNames = new ArrayList<>();
        List<String> prodCodes = new ArrayList<>();
        List<Integer> rowPositions = new ArrayList<>();
        List<String> productTemplates = new ArrayList<>();
        List<Integer> productCategories = new ArrayList<>();


        List<OEDataRow> allRows = new ArrayList<>();
        List<OEColumn> colList = auditLineDB.getModelColumns();
        colList.addAll(auditLineDB.getDefaultCols());
        colList.add(new OEColumn("template_id", "Template ID", BaseFields.varchar(128)));
        colList.add(new OEColumn("variant_id", "Variant ID", BaseFields.varchar(128)));
        colList.add(new OEColumn("variant_name", "Variant Name", BaseFields.varchar(128)));
        colList.add(new OEColumn("template_name", "Template Name", BaseFields.varchar(128)));
        colList.add(new OEColumn("categ_id", "Category ID", BaseFields.varchar(128)));
        colList.add(new OEColumn("category_name", "Category Name", BaseFields.varchar(128)));

        // Reads every line of the session with its template, variant and category. Variant
        // attribute values are matched by name to ral.variant_name, and rows are ordered by
        // variant sequence, then category and product sequence.
        Cursor rowCursor = auditLineDB.RawQuery("select ral.*,  pp.product_tmpl_id as template_id, pav.id as variant_id, pav.name as variant_name,  pt.default_code as template_name, pp.categ_id, pc.name as category_name from retail_audit_line ral  left join product_attribute_value pav on pav.name = ral.variant_name  left join product_product pp on pp.id = ral.product_id  left join product_template pt on pt.id = pp.product_tmpl_id  left join product_category pc on pc.id = pp.categ_id   where ral.session_id = "+audit_session_id+" order by pav.sequence, pc.sequence, pp.sequence, pp.categ_id");
        if (rowCursor.moveToFirst()) {
            do {
                OEDataRow stockAnswerRow = new OEDataRow();
                for (OEColumn col : colList) {
                    Object data = auditLineDB.createRowData(col, rowCursor);
                    stockAnswerRow.put(col.getName(), data);
                }
                allRows.add(stockAnswerRow);
            } while (rowCursor.moveToNext());
        }
        rowCursor.close();
        if (allRows.size() > 0) {
            // Column headers are variant names; row headers are categories followed by their templates.
            for (OEDataRow answRow : allRows) {
                // Columns are distinct variant names in query order. Rows list a category header
                // (template "0", position 0) the first time a category is seen, then one row per
                // new template (position 1). For example, lines for template 10 and then template
                // 11 in category 1 give templates "0", "10", "11" and positions 0, 1, 1.
                if (!varientNames.contains(answRow.getString("variant_name"))) {
                    varientNames.add(answRow.getString("variant_name"));
                }
                if(answRow.hasField("categ_id")) {
                    if (!productTemplates.contains(answRow.getString("template_id"))) {
                        if (!productCategories.contains(answRow.getInt("categ_id"))) {
                            productCategories.add(answRow.getInt("categ_id"));
                            productTemplates.add("0");
                            prodCodes.add(answRow.getString("category_name"));
                            rowPositions.add(0);
                        }
                        productTemplates.add(answRow.getString("template_id"));
                        prodCodes.add(answRow.getString("template_name"));
                        rowPositions.add(1);
                    }
                }
            }

            // Each cell takes the availability and priority of the first line matching its row's
            // template and its column's variant. Category header rows and variants a template
            // lacks get an empty availability and priority 0.
            List<List<Cell>> cellList = new ArrayList<>();
            for (int rowIndex = 0; rowIndex < productTemplates.size(); rowIndex++) {
                List<Cell> cellLst = new ArrayList<>();

                for (int colIndex = 0; colIndex < varientNames.size(); colIndex++) {
                    String availability = "";
                    int priority = 0;
                    for (OEDataRow row : allRows) {
                        if (row.getString("template_id").equalsIgnoreCase(productTemplates.get(rowIndex)) && row.getString("variant_name").equalsIgnoreCase(varientNames.get(colIndex))) {
                            availability = row.getString("availability");
                            if (row.hasField("priority")) {
                                priority = row.getInt("priority");
                            }
                            break;
                        }
                    }

                    cellLst.add(new Cell("" + colIndex, availability, priority, true, null));

                }
                cellList.add(cellLst);
            }

            // Row header names, row positions, column names, template ids and cells are passed
            // together, so they must all line up by index.
            TableViewModel tableViewModel = new TableViewModel(mContext, prodCodes, rowPositions, varientNames, productTemplates, cellList, false);
            final TableViewAdapter mAdapter = new TableViewAdapter(mContext, tableViewModel, "Products", "");
            tableView.setAdapter(mAdapter);
            mAdapter.setAllItems(tableViewModel.getColumnHeaderList(), tableViewModel.getRowHeaderList(), cellList);
            // The popup is shown through a post on the drawer layout, so showAtLocation runs later
            // on the main thread with the drawer layout as the anchor.
            new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    window.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);
                }
            });
        } else {
            // A session with no lines shows no table. The popup is dismissed, the foreground dim
            // is cleared, an alert is shown and the session id is logged.
            window.dismiss();
            new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            BaseFragment.ShowAlertDialog(mContext, "No Audit Available.", "Audit Lines are not available for this Audit Session.\nKindly Check with Support team.");
            aLog.performLogging("AUDIT LINES NOT AVAILABLE", "Session ID : " + audit_session_id, Level.SEVERE);
        }
        // A focusable popup takes touch and key input while it is showing.
        window.setFocusable(true);

        // The close icon only dismisses the popup and leaves the answers and the session
        // unchanged.
        popupclose.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                window.dismiss();
            }
        });
        // On every dismissal the main frame's foreground alpha is set back to 0.
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                window.dismiss();


            }
        });

    }

    /**
     * Overall session score: lines marked available with a priority field, as a share of all the
     * session's lines, answered or not. The percent is rounded down before becoming a double; for
     * example, 7 of 9 lines give 700 / 9 = 77, so 77.0 before rounding through MathHelper.
     */
    private double fetchSessionScore(int sessionID) {
        double score = 0;
        try {
            RetailAuditLineDB auditLineDB = new RetailAuditLineDB(mContext);
            List<OEDataRow> questionSetCompleteList = auditLineDB.selectRaw("session_id = " + sessionID);
            // This local counter hides the yesCount field, so the count from submitAuditSession is
            // left unchanged.
            int yesCount = 0;
            for (OEDataRow answerRow : questionSetCompleteList) {
                if (answerRow.hasField("priority")) {
                    if (answerRow.hasField("availability") && answerRow.getInt("availability") == 1) {
                        yesCount += 1;

                    }
                }
            }
            // With no lines the division by zero throws. The exception is caught and score stays
            // 0.
            score = (yesCount * 100) / questionSetCompleteList.size();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The score is formatted as a string and passed through MathHelper.roundConfig before
        // being returned as a double.
        return MathHelper.roundConfig("" + score).doubleValue();
    }
}
