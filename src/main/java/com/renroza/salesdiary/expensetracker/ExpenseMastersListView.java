/*
 * Shows a list of expense masters and lets the user approve or reject, in bulk, the new expense
 * lines under the masters they select. loadData reads the masters from the local database, adds
 * per-state line counts and per-category totals, rebuilds the adapter, and rebinds every button to
 * the fresh row list. Approval and rejection share one flow. It collects the selected master ids,
 * then the ids of their 'new' lines, and calls a server method in the background. It then
 * re-syncs, reports the outcome and runs loadData again. The fields comments, reason_id and
 * apiResult pass values between the reject popup, the background call and the completion callback.
 */
package com.renroza.salesdiary.expensetracker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExpenseMastersListView extends BaseFragment {
    /**
     * Note box of the most recently opened reject popup. It stays null until that popup has been
     * shown once, and expenseApiCall only sends a note when it is set.
     */
    EditText comments;
    ExpenseMasterListAdapter expenseDayListAdapter;
    RecyclerView expensesMasterRV;
    View mView;
    Bundle bundle;
    LinearLayout approvalLayout;
    Button multiSelectForApproval;
    /**
     * Written by the background callable in fetchIdsForApprovalReject and read by its completion
     * callable. It is reset to an empty string at the start of each approve or reject run.
     */
    String apiResult;

    RelativeLayout approveAllExpense, rejectAllExpense;
    /**
     * Id of the chosen reject reason, as text. "0" is the placeholder entry, and the submit button
     * refuses it. Only the spinner listener changes it, and expenseApiCall sends it as an integer
     * for approvals too.
     */
    String reason_id = "0";

    TextView selectedCount;

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All views must be looked up before loadData runs, because loadData hides approvalLayout
        // and attaches listeners to these buttons.
        mView = inflater.inflate(R.layout.expense_user_approval_view, container, false);
        expensesMasterRV = mView.findViewById(R.id.expensesRV);
        multiSelectForApproval = mView.findViewById(R.id.multiSelectForApproval);
        approvalLayout = mView.findViewById(R.id.approvalLayout);
        approveAllExpense = (RelativeLayout) mView.findViewById(R.id.approveAllExpense);
        rejectAllExpense = (RelativeLayout) mView.findViewById(R.id.rejectAllExpense);
        selectedCount = (TextView) mView.findViewById(R.id.selectedCount);
        // The arguments must be stored before loadData, since its filter reads "userid" or
        // "expenseDate" from them.
        bundle = getArguments();
        loadData();
        setHasOptionsMenu(true);
        SetAdditionalMenuButton();
        return mView;
    }

    /**
     * Adds a Sync menu button. The first callable runs SaleExpenseService.performSyncData in the
     * background, and the second calls raiseSyncFinish, which reloads the list. The menu is closed
     * straight after the task is started, without waiting for it.
     */
    private void SetAdditionalMenuButton() {
        initMenuFragment();
        AddMenuButton("Sync", R.drawable.ic_cached_white,
                new SingleClickListener() {
                    @Override
                    public void onClicked(View view) throws Exception {
                        PerformAsyncTask(mContext, "Syncing Expense",
                                new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        SaleExpenseService.performSyncData(getActivity(), false);
                                        return null;
                                    }
                                },
                                new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        raiseSyncFinish(mContext, null);
                                        return null;
                                    }
                                });
                        closeMenuFragment();
                    }
                });
    }

    /**
     * Every finished sync, from the menu or elsewhere, refreshes the list from the updated local
     * tables.
     */
    @Override
    public void raiseSyncFinish(Context mContext, Intent intent) {
        super.raiseSyncFinish(mContext, intent);
        loadData();
    }

    @Override
    protected String setFragmentTitle() {
        // The title may be requested before onCreateView has stored the arguments, so they are
        // fetched here if still null. The returned title is the fixed text "Expenses".
        if (bundle == null)
            bundle = getArguments();
        String title = "Expenses";
        bundle.getString("username");
        return title;
    }

    /**
     * Rebuilds the list from the local tables and rebinds the multi-select, approve and reject
     * buttons to the new rows. Any failure, including a bad query or missing arguments, is only
     * printed, and the previous adapter stays in place.
     */
    public void loadData() {
        try {
            List<OEDataRow> dataRows = new ArrayList<>();
            SharedPreferences prefs = mContext.getSharedPreferences("com.renroza.salesdiary", Context.MODE_PRIVATE);
            String expenseDisplayType = "user";
            // If the preference is missing or cannot be read, the display type stays "user".
            try {
                if (prefs.contains("expense_display_type")) {
                    expenseDisplayType = prefs.getString("expense_display_type", "user");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            String querySubPart;
            // "user" mode filters by owner. For example, userid 42 gives "em.user_id = 42". Any
            // other value filters by day, comparing the first ten characters of expenseDate with
            // the record date formatted as year-month-day. A shorter expenseDate throws here and
            // falls to the outer catch.
            if(expenseDisplayType.equalsIgnoreCase("user")) {
                querySubPart = "em.user_id = " + bundle.getInt("userid");
            } else {
                querySubPart = "strftime('%Y-%m-%d',em.expense_date) = '"+bundle.getString("expenseDate").substring(0,10)+"'";
            }
            // Left joins keep masters that have no lines, and coalesce turns their missing counts
            // and sums into 0. Subqueries A to C count distinct lines in the new, approved and
            // rejected states. D to K sum non-cancelled amounts per expense type, and G pools
            // 'others', 'food' and empty types. The select order, columns 0 to 20, must match the
            // cursor indexes read below.
            String query = "SELECT em.name, " +
                    "coalesce(em.total_claim,0)," +
                    "bp.id,bp.name as beatPlanName," +
                    "btt.name as travelTypeName, " +
                    "em.class_type, " +
                    "coalesce(A.newCount,0), " +
                    "coalesce(B.approvedCount,0), " +
                    "coalesce(C.rejectedCount,0), " +
                    "coalesce(D.totalTA,0), " +
                    "coalesce(E.totalDA,0), " +
                    "coalesce(F.totalSA,0), " +
                    "coalesce(G.totalOthers,0), " +
                    "coalesce(H.totalScheme,0), "+
                    "coalesce(I.totalDamage,0), "+
                    "coalesce(J.totalVenue,0), "+
                    "coalesce(K.totalGift,0), "+
                    "em.id, " +
                    "em.state, " +
                    "em.user_id as emUserId, " +
                    "em.expense_date as expense_date " +
                    "from expense_master em " +
                    "left join beat_plan bp on em.beat_id = bp.id " +
                    "left join beat_travel_type btt on em.travel_type_id = btt.id " +
                    "left join " +
                    "(SELECT master_id, count(DISTINCT(id)) as newCount " +
                    "from sales_expense " +
                    "where state = 'new' " +
                    "GROUP by master_id) A on A.master_id = em.id " +
                    "left join " +
                    "(SELECT master_id, count(DISTINCT(id)) as approvedCount " +
                    "from sales_expense " +
                    "where state = 'approved' " +
                    "GROUP by master_id) B on B.master_id = em.id " +
                    "left join " +
                    "(SELECT master_id, count(DISTINCT(id)) as rejectedCount " +
                    "from sales_expense " +
                    "where state = 'rejected' " +
                    "GROUP by master_id) C on C.master_id = em.id " +
                    "left join " +
                    "(SELECT master_id, sum(amount) as totalTA " +
                    "from sales_expense " +
                    "where state != 'cancelled' and exp_type = 'travel' " +
                    "GROUP by master_id) D on D.master_id = em.id " +
                    "left join " +
                    "(SELECT master_id, sum(amount) as totalDA " +
                    "from sales_expense " +
                    "where state != 'cancelled' and exp_type = 'allowance' " +
                    "GROUP by master_id) E on E.master_id = em.id " +
                    "left join " +
                    "(SELECT master_id, sum(amount) as totalSA " +
                    "from sales_expense " +
                    "where state != 'cancelled' and exp_type = 'stay' " +
                    "GROUP by master_id) F on F.master_id = em.id " +
                    "left join " +
                    "(SELECT master_id, sum(amount) as totalOthers " +
                    "from sales_expense " +
                    "where state != 'cancelled' and (exp_type = 'others' or exp_type = 'food' or exp_type = '') " +
                    "GROUP by master_id) G on G.master_id = em.id " +
                    "left join " +
                    "(SELECT master_id, sum(amount) as totalScheme " +
                    "from sales_expense " +
                    "where state != 'cancelled' and exp_type = 'scheme' " +
                    "GROUP by master_id) H on H.master_id = em.id "+
                    "left join "+
                    "(SELECT master_id, sum(amount) as totalDamage " +
                    "from sales_expense "+
                    "where state != 'cancelled' " +
                    "and exp_type = 'damage' GROUP by master_id) I on I.master_id = em.id "+
                    "left join " +
                    "(SELECT master_id, sum(amount) as totalVenue " +
                    "from sales_expense where state != 'cancelled' and exp_type = 'venue' " +
                    "GROUP by master_id) J on J.master_id = em.id "+
                    "left join " +
                    "(SELECT master_id, sum(amount) as totalGift " +
                    "from sales_expense where state != 'cancelled' " +
                    "and exp_type = 'gift' GROUP by master_id) K on K.master_id = em.id "+
                    " where " + querySubPart +
                    " order by em.expense_date desc";
            ExpenseMasterDB expenseMasterDB = new ExpenseMasterDB(mContext);
            Cursor cursor = expenseMasterDB.RawQuery(query);
            try {
            // An empty result skips the loop. An adapter is still built, so the list is cleared
            // rather than left stale.
            if (cursor.moveToFirst()) {
                do {
                    OEDataRow expenseMasterRow = new OEDataRow();
                    // Every column is read as a string, including counts and totals, under the
                    // keys that the adapter and fetchIdsForApprovalReject look up.
                    expenseMasterRow.put("emName", cursor.getString(0));
                    expenseMasterRow.put("emTotalClaim", cursor.getString(1));
                    expenseMasterRow.put("beatID", cursor.getString(2));
                    expenseMasterRow.put("beatNameVal", cursor.getString(3));
                    expenseMasterRow.put("travelTypeName", cursor.getString(4));
                    expenseMasterRow.put("classType", cursor.getString(5));
                    expenseMasterRow.put("newCount", cursor.getString(6));
                    expenseMasterRow.put("approvedCount", cursor.getString(7));
                    expenseMasterRow.put("rejectedCount", cursor.getString(8));
                    expenseMasterRow.put("totalTA", cursor.getString(9));
                    expenseMasterRow.put("totalDA", cursor.getString(10));
                    expenseMasterRow.put("totalSA", cursor.getString(11));
                    expenseMasterRow.put("totalOthers", cursor.getString(12));
                    expenseMasterRow.put("totalScheme", cursor.getString(13));
                    expenseMasterRow.put("totalDamage", cursor.getString(14));
                    expenseMasterRow.put("totalVenue", cursor.getString(15));
                    expenseMasterRow.put("totalGift", cursor.getString(16));
                    expenseMasterRow.put("id", cursor.getString(17));
                    expenseMasterRow.put("emState", cursor.getString(18));
                    expenseMasterRow.put("emUserId", cursor.getString(19));
                    expenseMasterRow.put("expense_date", cursor.getString(20));
                    dataRows.add(expenseMasterRow);
                } while (cursor.moveToNext());
            }
            } finally {
                cursor.close();
            }

            // A new adapter is made on every load, so the approval bar is hidden and the button
            // text reset below to match its starting state.
            expenseDayListAdapter = new ExpenseMasterListAdapter(mContext, dataRows, false, selectedCount, expenseDisplayType);
            expensesMasterRV.setAdapter(expenseDayListAdapter);
            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
            expensesMasterRV.setLayoutManager(layoutManager);
            approvalLayout.setVisibility(View.GONE);
            multiSelectForApproval.setText("Select Expense for Approval");
            // Toggles the adapter's checkbox mode and redraws it. The approve/reject bar is
            // visible only while checkboxes are shown, and the button text switches to match.
            multiSelectForApproval.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(expenseDayListAdapter.showMultiSelectCheckBox) {
                        expenseDayListAdapter.showMultiSelectCheckBox = false;
                        expenseDayListAdapter.notifyDataSetChanged();
                        approvalLayout.setVisibility(View.GONE);
                        multiSelectForApproval.setText("Select Expense for Approval");
                    } else {
                        multiSelectForApproval.setText("Clear selections");
                        expenseDayListAdapter.showMultiSelectCheckBox = true;
                        expenseDayListAdapter.notifyDataSetChanged();
                        approvalLayout.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Passes the same row objects the adapter holds, so fetchIdsForApprovalReject can read
            // the selectedForApproval flags on them.
            approveAllExpense.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        fetchIdsForApprovalReject(dataRows,"approve");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Rejection first opens a popup to pick a reason; the reject flow itself starts from
            // its submit button.
            rejectAllExpense.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        showRejectPopup(dataRows);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a centred, focusable popup with a reject-reason spinner, a note box and submit/cancel
     * buttons. Behind it, the main frame is dimmed. The reasons are beat activity type records
     * whose action_type is 'Expense Reject Reason'.
     */
    private void showRejectPopup(final List<OEDataRow> dataRows) throws Exception {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.expense_reject_popup, null);
        final PopupWindow popupWindow = new PopupWindow(v, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ModifiedSearchableSpinner rejectReasonSpinner = v.findViewById(R.id.rejectReasonSpinner);
        Button btnSubmit = v.findViewById(R.id.btnSubmit);
        Button btnCancel = v.findViewById(R.id.btnCancel);
        comments = v.findViewById(R.id.comments);
        final List<SpinnerObject> rejectReasons = new ArrayList<>();
        // The placeholder with id 0 sits at index 0, so spinner positions line up with this list,
        // and choosing it leaves submit blocked.
        rejectReasons.add(new SpinnerObject(0, "Select Reject Reason"));
        BeatActivityTypeDB beatActivityTypeDB = new BeatActivityTypeDB(mContext);
        List<OEDataRow> rejectReasonRows = beatActivityTypeDB.selectRaw("action_type = 'Expense Reject Reason'");

        for (OEDataRow oeDataRow : rejectReasonRows) {
            rejectReasons.add(new SpinnerObject(oeDataRow.getInt("id"), oeDataRow.getString("name")));
        }
        rejectReasonSpinner.setAdapter(new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui,
                rejectReasons));
        rejectReasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is built from rejectReasons itself, so the spinner position indexes
                // it directly.
                reason_id = rejectReasons.get(position).getId().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A reason is required. With "0", the popup stays open and nothing is sent.
                    if (reason_id.equalsIgnoreCase("0")) {
                        Toast.makeText(mContext, "Select a valid Reason for rejection of expenses.", Toast.LENGTH_SHORT).show();
                    } else {
                        // The popup is dismissed right after the background task is started, not
                        // after the server answers.
                        fetchIdsForApprovalReject(dataRows, "reject");
                        popupWindow.dismiss();
                        new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Focusable, so the spinner and the note box can take input inside the popup.
        popupWindow.setFocusable(true);
        // Clears the dim on any dismissal, including back-press or an outside touch, not only
        // through the two buttons.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });
        // Dims the main frame by giving its foreground drawable an alpha of 220 out of 255; every
        // dismissal path sets it back to 0.
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        // Posting delays the display until the drawer layout's current work on the main thread has
        // finished, and the popup is then shown anchored to it.
        new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    private void fetchIdsForApprovalReject(List<OEDataRow> list, String type) throws Exception {
        apiResult = "";
        StringBuilder master_ids = new StringBuilder();
        for (OEDataRow model : list) {
            if (model.hasField("selectedForApproval") &&
                    model.getBoolean("selectedForApproval") &&
                    model.hasField("id"))
                master_ids.append(model.getInt("id") + ",");
        }
        // Nothing selected: only a toast is shown, and no query or server call is made.
        if (master_ids.length() == 0) {
            Toast.makeText(mContext, "Select at least one expense.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Drops the trailing comma, so "5,9," becomes "5,9" for the SQL in-list.
        String master_ids_final = master_ids.substring(0, master_ids.length() - 1);

        List<OEDataRow> expenseListForIds = new SaleExpenseDB(mContext)
                .selectRaw("master_id in (" + master_ids_final + ") and state = 'new'");

        StringBuilder expense_ids = new StringBuilder();
        for (OEDataRow model : expenseListForIds) {
            if (model.hasField("id"))
                expense_ids.append(model.getInt("id") + ",");
        }

        // The selected masters can have lines while none are still 'new'. Then nothing is sent.
        if (expense_ids.length() == 0) {
            Toast.makeText(mContext, "No pending expense lines under the selected expenses.", Toast.LENGTH_SHORT).show();
            return;
        }
        final String expenseIdsForApprovalFinal = expense_ids.substring(0, expense_ids.length() - 1);

        // The background callable makes the server call and then a full expense sync, so local
        // states match before the list reloads. The completion callable reads apiResult. The
        // progress text says "Approving" for rejects as well.
        PerformAsyncTask(mContext,
                "Approving Selected Expenses..",
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        apiResult = expenseApiCall(expenseIdsForApprovalFinal, type);
                        SaleExpenseService.performSyncData(getActivity(), false);
                        return null;
                    }
                },
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {

                        // A raw result of exactly "reason" shows a toast only; the list is not
                        // reloaded.
                        if (apiResult.equalsIgnoreCase("reason")) {
                            Toast.makeText(mContext, "Please select a valid reason for Rejecting the expense.", Toast.LENGTH_SHORT).show();
                        } else if (apiResult.isEmpty()) {
                            ShowAlertDialog(mContext, "ERROR", "Something went worng. Kindly contact support team.");
                            loadData();
                        } else {
                            // Success requires a "results" object whose "status" equals "200". Any
                            // other JSON shape is treated as a failure and gets the error dialog.
                            JSONObject jsonObject = new JSONObject(apiResult);
                            boolean status = false;
                            if (jsonObject.has("results")) {
                                JSONObject results = jsonObject.getJSONObject("results");
                                if (results.has("status")) {
                                    if (results.getString("status").equalsIgnoreCase("200")) {
                                        status = true;
                                    }
                                }
                            }

                            if (status) {
                                String msz = "";
                                if (type.equalsIgnoreCase("approve")) {
                                    msz = "Selected expenses are approved.";
                                } else {
                                    msz = "Selected expenses are rejected.";
                                }
                                Toast.makeText(mContext, msz, Toast.LENGTH_SHORT).show();
                                // Reloading rebuilds the adapter, which also leaves multi-select
                                // mode and clears the selection.
                                loadData();
                            } else {
                                ShowAlertDialog(mContext, "ERROR", "Something went worng. Kindly contact support team.");
                                loadData();
                            }

                        }
                        return null;
                    }
                });
    }

    /**
     * Chooses approve_sales_expense or reject_sales_expense by type and calls it on the
     * sales_expenses model. It returns the raw result text. Any exception, including a failed
     * request, returns an empty string instead.
     */
    private String expenseApiCall(String expenseIdsForApprovalFinal, String type) {
        try {
            String methodName;
            if (type.equalsIgnoreCase("approve")) {
                methodName = "approve_sales_expense";
            } else {
                methodName = "reject_sales_expense";
            }

            JSONArray jsonArray = new JSONArray();
            // Turns the comma list into a JSON array of integers. For example, "11,12,20" gives
            // [11,12,20].
            String[] parts = expenseIdsForApprovalFinal.split(",");
            for (int i = 0; i < parts.length; i++) {
                jsonArray.put(Integer.parseInt(parts[i]));
            }
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("expense_ids", jsonArray);
            // "apprtype" is sent as the fixed value "appr1" for both actions.
            jsonParams.put("apprtype", "appr1");
            // reason_id is sent on approvals too; it is "0" unless a reason was picked in a reject
            // popup earlier.
            jsonParams.put("reason_id", Integer.parseInt(reason_id));
            if (comments != null) {
                jsonParams.put("note", comments.getText().toString());
            }
            OdooSyncResponse response = new OdooSyncResponse();
            // get() blocks until the server answers, so this must only run on the background
            // callable, never on the main thread.
            return new AppScope(mContext).getServerInstance().callCustomMethod("sales_expenses",
                    methodName, jsonParams, null, null, null, response).get().result.toString();


        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }
}
