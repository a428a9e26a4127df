/*
 * Fills a RecyclerView of expense master summaries, one card per OEDataRow in the given list, and
 * lets a manager act on other users' pending claims. onBindViewHolder sets the card title from
 * either the expense date or the owner's name, fills the counts and per-category totals, and
 * decides whether the approval panel shows. The select checkbox writes a selectedForApproval flag
 * into the row and keeps a caller-owned counter TextView in step. The approve-all and reject-all
 * buttons rewrite every new expense of that master in SaleExpenseDB, mark the master pending,
 * start a sync and then broadcast SYNC_FINISH.
 */
package com.renroza.salesdiary.expensetracker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * There is one view type: every row is an ExpenseDayListItem inflated from expense_master_card,
 * and bind casts the holder to that type without a check.
 */
public class ExpenseMasterListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used for database access, the current-user lookup, the sync task, the broadcast and toasts,
     * so it must stay valid for as long as cards can be tapped.
     */
    Context mContext;
    /**
     * Kept by reference, not copied, so selectedForApproval flags that the checkbox puts into rows
     * are seen by any code holding the same list.
     */
    List<OEDataRow> dataRows;
    /**
     * When true, approval panels may show and each checkbox is restored from its row's flag; when
     * false, a box left checked is cleared on bind.
     */
    boolean showMultiSelectCheckBox;
    /**
     * Its text is treated as an integer counter: each check adds one to it and each uncheck
     * subtracts one.
     */
    TextView selectedCount;
    /**
     * Compared to "user" ignoring case: a match titles cards with the expense date, anything else
     * with the owner's name; a null value throws in bind and lands in the outer catch.
     */
    String displayType;

    /**
     * Stores the caller's objects as given; nothing is read from them until RecyclerView asks for
     * views.
     */
    public ExpenseMasterListAdapter(Context mContext, List<OEDataRow> dataRows,
                                    boolean showMultiSelectCheckBox, TextView selectedCount, String displayType) {
        this.mContext = mContext;
        this.dataRows = dataRows;
        this.showMultiSelectCheckBox = showMultiSelectCheckBox;
        this.selectedCount = selectedCount;
        this.displayType = displayType;
    }

    @Override
    public int getItemCount() {
        // The count follows the list's current size, so a caller that changes the list must notify
        // the adapter.
        return dataRows.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the card to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.expense_master_card, parent, false);
        return new ExpenseMasterListAdapter.ExpenseDayListItem(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Any exception jumps to the outer catch. Every field after the failing line then keeps
        // the text from this holder's previous row, and the card's actions are cleared.
        try {
            final ExpenseMasterListAdapter.ExpenseDayListItem item = (ExpenseMasterListAdapter.ExpenseDayListItem) holder;
            // With displayType "user" the title is the expense date; otherwise it is the name of
            // the user whose id is in emUserId.
            if (displayType.equalsIgnoreCase("user")) {
                String expenseDate = dataRows.get(position).getString("expense_date");
                // Keeps only the text before the first space, so a date followed by a time loses
                // the time, and a value with no space is used whole. Text not in yyyy-MM-dd form
                // makes parse throw, which ends the bind in the outer catch.
                String fromDate = expenseDate.split(" ")[0];
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date d = simpleDateFormat.parse(fromDate);
                // The fixed English locale keeps any month or day names in English whatever the
                // device language.
                SimpleDateFormat sdf = new SimpleDateFormat(OEDate.androidDisplayDayFormat,
                        Locale.ENGLISH);
                String formattedDate = sdf.format(d);
                item.masterName.setText(formattedDate);
            } else {
                // A row without emUserId leaves the title text as it was.
                if (dataRows.get(position).hasField("emUserId")) {
                    Integer masterID = dataRows.get(position).getInt("emUserId");
                    // One ResUsersDB lookup per bind; the name found is upper-cased for display.
                    OEDataRow dataRow = new ResUsersDB(mContext).select(masterID);
                    // If the user row or its name is missing, the title is cleared.
                    if (dataRow != null && dataRow.hasField("user_name")) {
                        item.masterName.setText(dataRow.getString("user_name").toUpperCase());
                    } else {
                        item.masterName.setText("");
                    }
                }
            }
            if (dataRows.get(position).hasField("beatNameVal")) {
                item.beatName.setText(dataRows.get(position).getString("beatNameVal"));
            } else {
                item.beatName.setText("No Beat Set");
            }

            // A missing field and the literal text "null" are both treated as unset.
            if (dataRows.get(position).hasField("classType") && !dataRows.get(position).getString("classType").equalsIgnoreCase("null")) {
                item.classValue.setText(dataRows.get(position).getString("classType").toUpperCase());
            } else {
                item.classValue.setText("Not set");
            }

            if (dataRows.get(position).hasField("travelTypeName") &&
                    !dataRows.get(position).getString("travelTypeName").equalsIgnoreCase("null")) {
                item.travelTypeValue.setText(dataRows.get(position).getString("travelTypeName"));
            } else {
                item.travelTypeValue.setText("Not set");
            }
            // Counts are shown as their stored text, with no number formatting.
            item.pendingValue.setText(dataRows.get(position).getString("newCount"));
            item.approvedValue.setText(dataRows.get(position).getString("approvedCount"));
            item.rejectedValue.setText(dataRows.get(position).getString("rejectedCount"));
            if (dataRows.get(position).getString("totalTA").equalsIgnoreCase("0")) {
                item.totalTAValue.setText("0");
            } else {
                item.totalTAValue.setText(dataRows.get(position).getString("totalTA"));
            }
            if (dataRows.get(position).getString("totalDA").equalsIgnoreCase("0")) {
                item.totalDAValue.setText("0");
            } else {
                item.totalDAValue.setText(dataRows.get(position).getString("totalDA"));
            }
            if (dataRows.get(position).getString("totalSA").equalsIgnoreCase("0")) {
                item.totalSAValue.setText("0");
            } else {
                item.totalSAValue.setText(dataRows.get(position).getString("totalSA"));
            }
            if (dataRows.get(position).getString("totalOthers").equalsIgnoreCase("0")) {
                item.totalOthersValue.setText("0");
            } else {
                item.totalOthersValue.setText(dataRows.get(position).getString("totalOthers"));
            }
            if (dataRows.get(position).getString("totalScheme").equalsIgnoreCase("0")) {
                item.totalSchemeValue.setText("0");
            } else {
                item.totalSchemeValue.setText(dataRows.get(position).getString("totalScheme"));
            }
            if (dataRows.get(position).getString("totalDamage").equalsIgnoreCase("0")) {
                item.totalDamageValue.setText("0");
            } else {
                item.totalDamageValue.setText(dataRows.get(position).getString("totalDamage"));
            }
            if (dataRows.get(position).getString("totalVenue").equalsIgnoreCase("0")) {
                item.totalVenueValue.setText("0");
            } else {
                item.totalVenueValue.setText(dataRows.get(position).getString("totalVenue"));
            }
            if (dataRows.get(position).getString("totalGift").equalsIgnoreCase("0")) {
                item.totalGiftValue.setText("0");
            } else {
                item.totalGiftValue.setText(dataRows.get(position).getString("totalGift"));
            }
            // The currency symbol comes from a static on MainActivity and is joined to the claim
            // total by one space, so a symbol S and a total of 1500 show "S 1500".
            item.amount.setText(MainActivity.currency_symbol + " " + dataRows.get(position).getString("emTotalClaim"));

            // The panel needs multi-select mode and a row owned by someone other than the
            // signed-in user, so no user gets approval buttons for their own claims in this list.
            if (showMultiSelectCheckBox &&
                    !dataRows.get(position).getInt("emUserId").equals(OEUser.current(mContext).getUserId())) {
                // It then stays hidden for settled masters and for masters with no new expenses,
                // since approve-all and reject-all only change expenses in state new.
                if (dataRows.get(position).hasField("emState") && dataRows.get(position).getString("emState").equalsIgnoreCase("settled")) {
                    item.approvalLayout.setVisibility(View.GONE);
                } else if (dataRows.get(position).getInt("newCount") == 0) {
                    item.approvalLayout.setVisibility(View.GONE);
                } else {
                    item.approvalLayout.setVisibility(View.VISIBLE);
                }
            } else {
                item.approvalLayout.setVisibility(View.GONE);
            }

            // Outside multi-select mode, a box left checked by the holder's previous row is
            // cleared.
            if (!showMultiSelectCheckBox && item.selectForApprovalCheckBox.isChecked()) {
                item.selectForApprovalCheckBox.setChecked(false);
            } else if (showMultiSelectCheckBox) {
                // In multi-select mode, show this row's stored flag without touching the earlier row.
                item.selectForApprovalCheckBox.setOnCheckedChangeListener(null);
                item.selectForApprovalCheckBox.setChecked(dataRows.get(position).hasField("selectedForApproval")
                        && dataRows.get(position).getString("selectedForApproval").equalsIgnoreCase("true"));
            }
            // The listener uses the position captured at bind time. It sets the row's flag and
            // moves the counter by one, so "3" becomes "4" on check and "2" on uncheck. Counter
            // text that is not a number is read as 0, so a check then shows 1 and an uncheck shows
            // -1.
            item.selectForApprovalCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        int numberOfSelectedForApp = 0;
                        try {
                            dataRows.get(position).put("selectedForApproval", true);
                            numberOfSelectedForApp = Integer.parseInt(selectedCount.getText().toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        selectedCount.setText("" + (numberOfSelectedForApp + 1));
                    } else {
                        int numberOfSelectedForApp = 0;
                        try {
                            dataRows.get(position).put("selectedForApproval", false);
                            numberOfSelectedForApp = Integer.parseInt(selectedCount.getText().toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        selectedCount.setText("" + (numberOfSelectedForApp - 1));
                    }
                }
            });

            // Tapping the card opens ExpenseUserApprovalView for this master, passing the row's id
            // under the key masterID.
            item.parentCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("masterID", dataRows.get(position).getInt("id"));
                    new AppScope(mContext).main()
                            .startChildFragment(new ExpenseUserApprovalView(), bundle, false);
                }
            });

            //on click approve all
            item.approveAllExpense.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String where = "";
                    // Expenses are fetched with a raw where clause built from this master's
                    // integer id.
                    final int masterID = dataRows.get(position).getInt("id");
                    try {
                        where = "master_id = " + masterID;
                        int count = 0;
                        for (OEDataRow row : new SaleExpenseDB(mContext).selectRaw(where)) {
                            // Only expenses still in state new change, and ones already processed
                            // keep their values. For a master with five expenses of which three
                            // are new, three rows are updated and the alert reads "Approved 3
                            // Expenses."
                            if (row.hasField("state") && row.getString("state").equalsIgnoreCase("new")) {
                                count++;
                                OEValues values = new OEValues();
                                values.put("app1_state", "approved");
                                values.put("state", "processing");
                                values.put("apr1_date", OEDate.getLocalDay());
                                // Approval grants the full claim: app_amount copies the expense's
                                // own amount.
                                values.put("app_amount", row.getString("amount"));
                                new SaleExpenseDB(mContext).update(values, row.getInt("id"));
                            }
                        }
                        // With no new expenses nothing is written and no sync starts, though the
                        // list is still refreshed below.
                        if (count > 0) {
                            OEValues values = new OEValues();
                            values.put("state", "pending");
                            new ExpenseMasterDB(mContext).update(values, masterID);
                            final int finalCount = count;
                            // PerformAsyncTask gets two callables under the label "Syncing
                            // Expense": one pushes data through
                            // SaleExpenseService.performSyncData, the other broadcasts the finish
                            // intent and shows the count in an alert.
                            BaseFragment.PerformAsyncTask(mContext, "Syncing Expense", new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            SaleExpenseService.performSyncData(mContext, false);
                                            return null;
                                        }
                                    },
                                    new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            // Reject-all sends the same action and extras, so a
                                            // receiver of this broadcast cannot tell an approval
                                            // from a rejection.
                                            Intent status = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                            status.putExtra("status", "complete");
                                            status.putExtra("expense_sync", "expense_sync");
                                            mContext.sendBroadcast(status);
                                            BaseFragment.ShowAlertDialog(mContext, "Expenses Approved",
                                                    "Approved " + finalCount + " Expenses.");
                                            return null;
                                        }
                                    });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(mContext, "Approve Expense Failed.", Toast.LENGTH_SHORT).show();
                    }
                    // Runs straight after the database writes, whether or not they failed, and
                    // does not wait for the sync. Cards rebind from the in-memory rows, which this
                    // handler does not change.
                    notifyDataSetChanged();
                }
            });

            //on click reject all
            item.rejectAllExpense.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String where = "";
                    final int masterID = dataRows.get(position).getInt("id");
                    try {
                        where = "master_id = " + masterID;
                        int count = 0;
                        for (OEDataRow row : new SaleExpenseDB(mContext).selectRaw(where)) {
                            if (row.hasField("state") && row.getString("state").equalsIgnoreCase("new")) {
                                count++;
                                OEValues values = new OEValues();
                                // Rejection sets the same processing state and approval date as
                                // approval does, but records the first-level state as rejected.
                                values.put("app1_state", "rejected");
                                values.put("state", "processing");
                                values.put("apr1_date", OEDate.getLocalDay());
                                // A rejected expense grants nothing, so its approved amount is 0
                                // rather than the claimed amount.
                                values.put("app_amount", 0);
                                new SaleExpenseDB(mContext).update(values, row.getInt("id"));
                            }
                        }
                        // As with approve-all, the master becomes pending and a sync starts only
                        // when at least one expense changed.
                        if (count > 0) {
                            OEValues values = new OEValues();
                            values.put("state", "pending");
                            new ExpenseMasterDB(mContext).update(values, masterID);
                            final int finalCount = count;
                            BaseFragment.PerformAsyncTask(mContext, "Syncing Expense", new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            SaleExpenseService.performSyncData(mContext, false);
                                            return null;
                                        }
                                    },
                                    new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            Intent status = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                            status.putExtra("status", "complete");
                                            status.putExtra("expense_sync", "expense_sync");
                                            mContext.sendBroadcast(status);
                                            BaseFragment.ShowAlertDialog(mContext, "Expenses Rejected",
                                                    "Rejected " + finalCount + " Expenses.");
                                            return null;
                                        }
                                    });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(mContext, "Reject Expense Failed.", Toast.LENGTH_SHORT).show();
                    }
                    // Refreshes at once, with the same timing and in-memory rows as approve-all.
                    notifyDataSetChanged();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            // Listeners left on this holder would still point at the position of an earlier row,
            // so clearing them stops this card from approving, rejecting or opening that row.
            ExpenseMasterListAdapter.ExpenseDayListItem failedItem = (ExpenseMasterListAdapter.ExpenseDayListItem) holder;
            failedItem.parentCard.setOnClickListener(null);
            failedItem.approveAllExpense.setOnClickListener(null);
            failedItem.rejectAllExpense.setOnClickListener(null);
            failedItem.selectForApprovalCheckBox.setOnCheckedChangeListener(null);
            failedItem.approvalLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so these ids cannot tell rows apart.
        return 0;
    }

    /**
     * Holds the card's views, looked up once when the card is inflated and reused each time
     * RecyclerView binds the card to another row.
     */
    public class ExpenseDayListItem extends RecyclerView.ViewHolder {
        TextView masterName;
        TextView beatName;
        TextView classValue;
        TextView travelTypeValue;
        TextView pendingValue;
        TextView approvedValue;
        TextView rejectedValue;

        TextView totalTAValue;
        TextView totalDAValue;
        TextView totalSAValue;
        TextView totalOthersValue;
        TextView totalSchemeValue;
        TextView totalDamageValue;
        TextView totalVenueValue;
        TextView totalGiftValue;

        LinearLayout taLayout;
        LinearLayout daLayout;
        LinearLayout saLayout;
        LinearLayout othersLayout;
        LinearLayout schemeLayout;
        LinearLayout damageLayout;
        LinearLayout venueLayout;
        LinearLayout giftLayout;
        CardView parentCard;
        RelativeLayout rejectAllExpense;
        RelativeLayout approveAllExpense;
        TextView amount;
        LinearLayout approvalLayout;
        CheckBox selectForApprovalCheckBox;


        ExpenseDayListItem(View view) {
            super(view);
            masterName = view.findViewById(R.id.masterName);
            beatName = view.findViewById(R.id.beatName);
            classValue = view.findViewById(R.id.classValue);
            travelTypeValue = view.findViewById(R.id.travelTypeValue);
            pendingValue = view.findViewById(R.id.pendingValue);
            approvedValue = view.findViewById(R.id.approvedValue);
            rejectedValue = view.findViewById(R.id.rejectedValue);

            totalTAValue = view.findViewById(R.id.totalTAValue);
            totalDAValue = view.findViewById(R.id.totalDAValue);
            totalSAValue = view.findViewById(R.id.totalSAValue);
            totalOthersValue = view.findViewById(R.id.totalOthersValue);
            totalSchemeValue = view.findViewById(R.id.totalSchemeValue);
            totalDamageValue = view.findViewById(R.id.totalDamageValue);
            totalVenueValue = view.findViewById(R.id.totalVenueValue);
            totalGiftValue = view.findViewById(R.id.totalGiftValue);

            taLayout = view.findViewById(R.id.taLayout);
            daLayout = view.findViewById(R.id.daLayout);
            saLayout = view.findViewById(R.id.saLayout);
            othersLayout = view.findViewById(R.id.othersLayout);
            schemeLayout = view.findViewById(R.id.schemeLayout);
            damageLayout = view.findViewById(R.id.damageLayout);
            venueLayout = view.findViewById(R.id.venueLayout);
            giftLayout = view.findViewById(R.id.giftLayout);
            parentCard = view.findViewById(R.id.parentCard);
            rejectAllExpense = view.findViewById(R.id.rejectAllExpense);
            approveAllExpense = view.findViewById(R.id.approveAllExpense);
            amount = view.findViewById(R.id.amount);
            approvalLayout = view.findViewById(R.id.approvalLayout);
            selectForApprovalCheckBox = view.findViewById(R.id.selectForApprovalCheckBox);

        }
    }
}
