package com.renroza.salesdiary.meets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.util.MathHelper;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.utils.DrawerItem;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment showing one meet, holding the loaded row and its id. It lets the user edit the meet's
 * budget lines in a popup and saves them back to the local meet record.
 */
public class MeetsDetails extends BaseFragment {
    OEDataRow meetRow;
    int meetID = 0;

    List<OEDataRow> budgetsArray = new ArrayList<>();
    TextView totalBudget;

    /**
     * Shows a popup with one editable amount row per entry in prodList and edits those rows in
     * place. budgetTypes is read only when prodList is empty; the caller's list is then filled
     * with one row per comma-separated type, each with amount 0.
     */
    public void showBudgetPopup(final Context context, final List<OEDataRow> prodList, String budgetTypes) throws Exception {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.meet_budget_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // This local shadows the field of the same name, so the text watchers below update this
        // popup's label, not the field.
        TextView totalBudget = (TextView) popupView.findViewById(R.id.totalBudget);
        TextView totalAttendees = (TextView) popupView.findViewById(R.id.totalAttendees);
        final LinearLayout budgetItems = (LinearLayout) popupView.findViewById(R.id.budgetItems);

        totalBudget.setText("Total Budget : 0");
        totalAttendees.setText("Expected Attendees : " + meetRow.getString("exp_attendees"));
        if (prodList.size() == 0) {
            String[] split = budgetTypes.split(",");
            for (String budgetType : split) {
                OEDataRow product = new OEDataRow();
                product.put("type", budgetType);
                product.put("amount", 0);
                prodList.add(product);
            }
        } else if (prodList.size() > 0) {
            double budAmount = 0;
            for (OEDataRow row : prodList) {
                // Rows without an amount add nothing, so a list of fresh zero rows shows a total
                // of 0.
                if (row.hasField("amount"))
                    budAmount += row.getDouble("amount");
            }
            totalBudget.setText("Total Budget : " + budAmount);
        }

        for (final OEDataRow budget : prodList) {
            final LinearLayout prodEntryView = (LinearLayout) ((LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.meet_budget_list_item, null);
            TextView prodName = (TextView) prodEntryView.findViewById(R.id.budgetType);
            TextView prod_details = (TextView) prodEntryView.findViewById(R.id.perAttendee);
            final EditText amtEditText = (EditText) prodEntryView.findViewById(R.id.amount);

            amtEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    if (!s.toString().equalsIgnoreCase("")) {
                        if (budget.hasField("max_limit") && budget.getDouble("max_limit") > 0) {
                            double amt = Double.parseDouble(s.toString());
                            if (amt > budget.getDouble("max_limit")) {
                                ShowAlertDialog(mContext, "Exceeded Limit", "The Maximum allowed budget for this expense is " + budget.getDouble("max_limit"));
                                // Setting the text to "0" runs this watcher again. 0 never exceeds
                                // a positive limit, so that second pass only stores "0" and
                                // recomputes the total.
                                budget.put("amount", "0");
                                amtEditText.setText("0");
                            } else {
                                budget.put("amount", s.toString());
                            }
                        } else
                            budget.put("amount", s.toString());
                    } else {
                        // Clearing the field counts as 0, so the total drops that row instead of
                        // keeping the old value.
                        budget.put("amount", "0");
                    }

                    // The total is recomputed over every row after each edit. With rows of 100 and
                    // 250, typing 300 in the first row shows 550.
                    if (prodList.size() > 0) {
                        double budAmount = 0;
                        for (OEDataRow row : prodList) {
                            if (row.hasField("amount"))
                                budAmount += row.getDouble("amount");
                        }
                        totalBudget.setText("Total Budget : " + budAmount);
                    }

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }
            });
            // This runs after the watcher is attached, so the watcher fires on the initial text.
            // It applies the limit check and sets the popup total before the user types.
            amtEditText.setText(budget.getString("amount"));
            // Amounts from config are shown read-only but are still counted in the total and
            // saved.
            if (budget.hasField("amt_from_config") && budget.getBoolean("amt_from_config"))
                disableEditText(amtEditText);
            String tokenText = OEDataRow.capitalizeEveryWord(budget.getString("name"));
            if (budget.hasField("max_limit")) {
                tokenText += "\n( Max : " + budget.getString("max_limit") + " )";
            }
            prodName.setText(tokenText);
            if (budget.hasField("per_attendee") && budget.getBoolean("per_attendee")) {
                if (budget.hasField("amount"))
                    prod_details.setText("" + MathHelper.roundConfig("" + budget.getDouble("amount") / meetRow.getInt("exp_attendees")));
                else
                    prod_details.setText("NA");
            } else
                prod_details.setText("NA");

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // These margins are raw pixels.
            lp.setMargins(12, 8, 12, 8);
            prodEntryView.setLayoutParams(lp);
            budgetItems.addView(prodEntryView);
        }

        Button okNumButton = (Button) popupView.findViewById(R.id.okNumButton);
        okNumButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    ShowAlertDialog(mContext, "Confirm Add Budget?", "Are you sure you want to confirm these expenses?",
                            "YES", new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    try {
                                        JSONArray jsonArray = new JSONArray();
                                        for (OEDataRow row : prodList) {
                                            // Only positive amounts are saved; rows left at 0 are
                                            // left out of the budget array.
                                            if (row.hasField("amount") && row.getDouble("amount") > 0) {
                                                JSONObject prodBean = new JSONObject();
                                                prodBean.put("type", row.getString("type"));
                                                prodBean.put("amount", row.getDouble("amount"));
                                                if (row.hasField("name"))
                                                    prodBean.put("name", row.getString("name"));
                                                if (row.hasField("amt_from_config"))
                                                    prodBean.put("amt_from_config", row.getBoolean("amt_from_config"));
                                                if (row.hasField("per_attendee"))
                                                    prodBean.put("per_attendee", row.getBoolean("per_attendee"));
                                                if (row.hasField("max_limit"))
                                                    prodBean.put("max_limit", row.getDouble("max_limit"));
                                                jsonArray.put(prodBean);
                                            }
                                        }
                                        final OEValues values = new OEValues();
                                        JSONObject config = new JSONObject();
                                        // The existing config is reused so only its "budget" key
                                        // is replaced and any other keys are kept.
                                        if (meetRow.hasField("config_json")) {
                                            config = meetRow.getJSON("config_json");
                                        }
                                        config.put("budget", jsonArray);
                                        values.put("config_json", config);
                                        // The row is set to pending both in the database and in
                                        // memory before the upload starts.
                                        values.put("status", "pending");
                                        meetRow.put("status", "pending");
                                        MeetsDB meetsDB = new MeetsDB(mContext);
                                        meetsDB.update(values, meetID);

                                        sDialog.dismiss();
                                        // The upload runs through PerformAsyncTask; LoadData is
                                        // passed as its second callable.
                                        PerformAsyncTask(mContext, "Updating Meet..", new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                MeetsDB.PerformUpload(mContext);
                                                return null;
                                            }
                                        }, new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                LoadData();
                                                return null;
                                            }
                                        });
                                        updateBudgetCard();
                                        sDialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, "NO", new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                }
                            }
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Enter valid quantity", Toast.LENGTH_LONG).show();
                }
                // The confirm dialog does not block, so this undims the screen and closes the
                // popup right away. The YES handler then works from the prodList it captured.
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        // Also undims the screen when the popup closes some other way, such as back or an outside
        // tap.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });

        Button cancelNumButton = (Button) popupView.findViewById(R.id.cancelNumButton);
        cancelNumButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        // A focusable popup is needed for the amount fields to take keyboard input.
        popupWindow.setFocusable(true);

        // Dims the main frame behind the popup. Every path that closes the popup sets the alpha
        // back to 0.
        new AppScope(context).main().mainframe.getForeground().setAlpha(220);
        // Posting delays showAtLocation until the drawer layout has handled its queued work, so it
        // has a window to anchor the popup to.
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    private void updateBudgetCard() {

    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    public String setFragmentTitle() {
        return "Meeting Details";
    }
}
