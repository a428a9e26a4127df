package com.renroza.salesdiary.meets;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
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
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.OdooSyncResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeetsDetails extends BaseFragment {
    int meetID = 0;
    OEDataRow meetRow;
    /**
     * Rows the gift popup edits; the YES handler reads this field when building "gift_json".
     */
    private List<OEDataRow> meetExpenses = new ArrayList<>();
    private List<OEDataRow> meetGifts = new ArrayList<>();

    /**
     * Opens the gift editor for a meet. On YES it replaces the meet's "gift_json" list inside
     * config_json, saves it locally, then uploads it. It shows over a dimmed main frame.
     */
    public void showGiftPickerPopup(Context context, OEDataRow meetRow, List<OEDataRow> giftList, List<SpinnerObject> giftTypes) throws Exception {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate the custom layout/view
        View mcustomView = inflater.inflate(R.layout.meet_gift_popup, null);

        final int mHeight = RelativeLayout.LayoutParams.MATCH_PARENT;
        final int mWidth = RelativeLayout.LayoutParams.WRAP_CONTENT;

        // Initialize a new instance of popup window
        final PopupWindow popupWindow = new PopupWindow(mcustomView, mHeight, mWidth);


        TextView fg_headerTxv = mcustomView.findViewById(R.id.productname);
        fg_headerTxv.setText("Gifts");

        TextView addTxt = mcustomView.findViewById(R.id.add_more_txv);

        TextView stockTv = mcustomView.findViewById(R.id.current_stock);
        stockTv.setVisibility(View.GONE);


        CheckBox disc_check = mcustomView.findViewById(R.id.discard_chk);
        disc_check.setChecked(true);

        LinearLayout mismatch_lyt = mcustomView.findViewById(R.id.mismatch_lyt);
        LinearLayout pricecheck_lyt = mcustomView.findViewById(R.id.pricecheck_lyt);
        pricecheck_lyt.setVisibility(View.GONE);
        mismatch_lyt.setVisibility(View.GONE);
        disc_check.setVisibility(View.GONE);

        List<OEDataRow> giftItems = new ArrayList<>();
        // A non-empty caller list goes to the adapter as it is; an empty one is replaced by a new
        // list.
        if (giftList.size() > 0) {
            giftItems = giftList;
        }
        RecyclerView giftRV = mcustomView.findViewById(R.id.gift_list);
        MeetGiftPopupAdapter prodAdapter = new MeetGiftPopupAdapter(giftItems, context, giftTypes);
        giftRV.setAdapter(prodAdapter);
        giftRV.setHasFixedSize(true);
        giftRV.setNestedScrollingEnabled(false);
        prodAdapter.notifyDataSetChanged();
        giftRV.setLayoutManager(new LinearLayoutManager(context));

        meetGifts = prodAdapter.getGifts();

        // Starts with one blank row so the user always has a row to fill in.
        if (meetGifts.size() == 0) {
            OEDataRow data = createNewGift();
            // Adding at index size() appends the row to the end. The list is handed back to the
            // adapter so the new row is shown.
            meetGifts.add(meetGifts.size(), data);

            prodAdapter.setData(meetGifts);
        }

        addTxt.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                meetGifts = prodAdapter.getGifts();

                if (meetExpenses.size() > 0) {
                    OEDataRow data = createNewGift();
                    meetGifts.add(meetGifts.size(), data);

                    prodAdapter.setData(meetGifts);
                } else {
                    OEDataRow data = createNewGift();
                    meetGifts.add(meetGifts.size(), data);

                    prodAdapter.setData(meetGifts);
                }

            }
        });
        Button okButton = mcustomView.findViewById(R.id.okNumButton);
        okButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {

                    ShowAlertDialog(mContext, "Confirm Add Gifts?", "Are you sure you want to confirm these Gifts?", "YES", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            try {
                                JSONArray gift_jsonArray = new JSONArray();
                                // Only rows with a quantity above zero are saved. Blank rows added
                                // with qty 0 are dropped, and a row with an empty type but a
                                // positive qty is still kept.
                                for (OEDataRow expenses : meetGifts) {
                                    if (expenses.hasField("qty") && expenses.getDouble("qty") > 0) {

                                        JSONObject giftobj = new JSONObject();
                                        giftobj.put("type", expenses.getString("type"));
                                        giftobj.put("qty", expenses.getDouble("qty"));
                                        gift_jsonArray.put(giftobj);
                                    }
                                }
                                JSONObject config_json = new JSONObject();
                                // Other keys already in config_json are kept; only "gift_json" is
                                // replaced as a whole. With no stored config a new object holds
                                // just the gifts.
                                if (meetRow.hasField("config_json")) {
                                    config_json = meetRow.getJSON("config_json");
                                }
                                config_json.put("gift_json", gift_jsonArray);
                                // Updates the in-memory meetRow as well, so the next save in this
                                // fragment starts from the new gifts.
                                meetRow.put("config_json", config_json);

                                OEValues vals = new OEValues();
                                vals.put("config_json", config_json);
                                // The local row is written before the upload starts, so the change
                                // stays on the device even if the upload fails.
                                new MeetsDB(mContext).update(vals, meetID);
                                sweetAlertDialog.dismiss();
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

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }, "NO", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();

                    Toast.makeText(context, "Enter valid quantity", Toast.LENGTH_LONG).show();
                }

                // The popup closes as soon as the confirm dialog is shown, before the user
                // answers. The YES handler reads the meetGifts field, which still holds the rows
                // after the popup is gone.
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });
        Button can_Button = mcustomView.findViewById(R.id.cancelNumButton);
        can_Button.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        popupWindow.setFocusable(true);

        // Dims the main frame behind the popup. The OK button, the cancel button and the dismiss
        // listener all set it back to 0.
        new AppScope(context).main().mainframe.getForeground().setAlpha(220);
        // Show the popup window vertically centred over the drawer layout
        scope.main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });

    }

    /**
     * Opens the member editor for one attendee row. The list is saved under "members" in that
     * row's config_json in MeetAttendeesDB, keyed by its "id". When allow_edit is false, the OK
     * and add controls are hidden, so it is view-only.
     */
    public void showAddMembersPopup(Context context, OEDataRow locRow, List<OEDataRow> membersList, boolean allow_edit) throws Exception {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate the custom layout/view
        View mcustomView = inflater.inflate(R.layout.meet_expense_popup, null);

        final int mHeight = RelativeLayout.LayoutParams.MATCH_PARENT;
        final int mWidth = RelativeLayout.LayoutParams.WRAP_CONTENT;

        // Initialize a new instance of popup window
        final PopupWindow popupWindow = new PopupWindow(mcustomView, mHeight, mWidth);


        TextView fg_headerTxv = mcustomView.findViewById(R.id.productname);
        fg_headerTxv.setText("Members");

        TextView addTxt = mcustomView.findViewById(R.id.add_more_txv);

        TextView stockTv = mcustomView.findViewById(R.id.current_stock);
        stockTv.setVisibility(View.GONE);


        CheckBox disc_check = mcustomView.findViewById(R.id.discard_chk);
        disc_check.setChecked(true);

        LinearLayout mismatch_lyt = mcustomView.findViewById(R.id.mismatch_lyt);
        LinearLayout pricecheck_lyt = mcustomView.findViewById(R.id.pricecheck_lyt);
        pricecheck_lyt.setVisibility(View.GONE);
        mismatch_lyt.setVisibility(View.GONE);
        disc_check.setVisibility(View.GONE);

        List<OEDataRow> expList = new ArrayList<>();
        // A non-empty caller list goes to the adapter as it is; an empty one is replaced by a new
        // list.
        if (membersList.size() > 0) {
            expList = membersList;
        }
        RecyclerView expRV = mcustomView.findViewById(R.id.expense_list);
        MeetAttendeesMembersPopupAdapter prodAdapter = new MeetAttendeesMembersPopupAdapter(expList, context, allow_edit);
        expRV.setAdapter(prodAdapter);
        expRV.setHasFixedSize(true);
        expRV.setNestedScrollingEnabled(false);
        prodAdapter.notifyDataSetChanged();
        expRV.setLayoutManager(new LinearLayoutManager(context));

        List<OEDataRow> existingMembers = prodAdapter.getMembers();

        // Starts with one blank row so there is always a name field to fill in.
        if (existingMembers.size() == 0) {
            OEDataRow data = createNewMember();
            existingMembers.add(existingMembers.size(), data);

            prodAdapter.setData(existingMembers);
        }

        // Each tap appends one blank member row, which is dropped at save unless a name is
        // entered.
        addTxt.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                OEDataRow data = createNewMember();
                existingMembers.add(existingMembers.size(), data);

                prodAdapter.setData(existingMembers);
            }
        });
        Button okButton = mcustomView.findViewById(R.id.okNumButton);
        okButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {

                    ShowAlertDialog(mContext, "Confirm Add Member?", "Are you sure you want to confirm these Members?", "YES", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            try {
                                JSONArray exp_jsonArray = new JSONArray();
                                for (OEDataRow expenses : existingMembers) {
                                    // Only rows with a non-empty name are saved. Phone and email
                                    // are copied only when the row has those fields.
                                    if (expenses.hasField("name") && !expenses.getString("name").equalsIgnoreCase("")) {
                                        JSONObject expobj = new JSONObject();

                                        expobj.put("name", expenses.getString("name"));
                                        if (expenses.hasField("phoneNumber"))
                                            expobj.put("phoneNumber", expenses.getString("phoneNumber"));
                                        if (expenses.hasField("email"))
                                            expobj.put("email", expenses.getString("email"));
                                        exp_jsonArray.put(expobj);
                                    }
                                }
                                JSONObject config_json = new JSONObject();
                                // Other keys in the attendee's config_json are kept; "members" is
                                // replaced as a whole. The in-memory locRow is not updated here.
                                if (locRow.hasField("config_json")) {
                                    config_json = locRow.getJSON("config_json");
                                }
                                config_json.put("members", exp_jsonArray);

                                OEValues vals = new OEValues();
                                vals.put("config_json", config_json);
                                // Saved locally before the upload, so the edit is stored even if
                                // uploading fails.
                                new MeetAttendeesDB(mContext).update(vals, locRow.getInt("id"));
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
                                sweetAlertDialog.dismiss();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }, "NO", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();

                    Toast.makeText(context, "Enter valid Name", Toast.LENGTH_LONG).show();
                }

                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });
        Button can_Button = mcustomView.findViewById(R.id.cancelNumButton);
        can_Button.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
        if (!allow_edit) {
            okButton.setVisibility(View.GONE);
            addTxt.setVisibility(View.GONE);
        }
        popupWindow.setFocusable(true);

        new AppScope(context).main().mainframe.getForeground().setAlpha(220);
        // Show the popup window vertically centred over the drawer layout
        scope.main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });

    }

    /**
     * Defaults for a new expense row: an empty type, zero amounts and not reimbursible. Put errors
     * are only logged, so a partly filled row can still be returned.
     */
    private OEDataRow createNewExpense() {
        OEDataRow oeDataRowOrder = new OEDataRow();
        try {
            oeDataRowOrder.put("type", "");
            oeDataRowOrder.put("amount", 0);
            oeDataRowOrder.put("companyShare", 0);
            oeDataRowOrder.put("reimbursible", false);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return oeDataRowOrder;
    }

    /**
     * A new gift row starts with qty 0, so it is left out at save unless a quantity is entered.
     */
    private OEDataRow createNewGift() {
        OEDataRow oeDataRowOrder = new OEDataRow();
        try {
            oeDataRowOrder.put("type", "");
            oeDataRowOrder.put("qty", 0);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return oeDataRowOrder;
    }

    /**
     * A new member row starts with an empty name, so it is left out at save unless a name is
     * filled in.
     */
    private OEDataRow createNewMember() {
        OEDataRow meetMembers = new OEDataRow();
        try {
            meetMembers.put("name", "");
            meetMembers.put("email", "");
            meetMembers.put("phoneNumber", "");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return meetMembers;
    }

    /**
     * Reason chosen in the cancel popup, sent as "cancel_reason" in the meet's config.
     */
    private String selectedCancelReason;

    private void cancelMeetingPopup(final Context mContext, final int meetID, JSONObject s_config) throws Exception {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Reset on every open so a reason picked in an earlier popup is not sent again. It changes
        // only when the spinner reports a selection.
        selectedCancelReason = "";
        // Inflate the custom layout/view
        View mcustomView = inflater.inflate(R.layout.meeting_status_update,
                null);

        // Initialize a new instance of popup window
        final PopupWindow popupWindow = new PopupWindow(mcustomView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);


        Button submitBtn = mcustomView.findViewById(R.id.submit);

        TextView fg_headerTxv = mcustomView.findViewById(R.id.headingText);
        fg_headerTxv.setText("Cancel Meeting?");


        ModifiedSearchableSpinner meetStatusSpinner = mcustomView.findViewById(R.id.statusSpinner);
        final List<SpinnerObject> status = new ArrayList<>();
        // Reasons come from a comma-separated string and are not trimmed. For example, "Busy,
        // Travel" gives id 0 "Busy" and id 1 " Travel". Without the key the spinner list stays
        // empty.
        if (s_config.has("cancel_reasons")) {
            String cancel_reasons = s_config.getString("cancel_reasons");
            String[] n_statusArray = cancel_reasons.split(",");
            // String.split drops trailing empty strings, so the "Cancelled" fallback applies only
            // when the string is nothing but commas. An empty string still yields one empty
            // reason.
            if (n_statusArray.length > 0) {
                for (int i = 0; i < n_statusArray.length; i++) {
                    status.add(new SpinnerObject(i, n_statusArray[i]));
                }
            } else {
                status.add(new SpinnerObject(0, "Cancelled"));
            }
        }

        ArrayAdapter<SpinnerObject> statusAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_item_newui, status);
        meetStatusSpinner.setAdapter(statusAdapter);

        meetStatusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                selectedCancelReason = status.get(pos).getValue();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowAlertDialog(mContext, "Cancel Meeting?", "Are you sure you want to cancel this meeting?", "Yes", new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        try {
                            final JSONObject argObject = new JSONObject();
                            // Arguments for the server's cancel_meet call: the meet id plus the
                            // full config with the chosen reason.
                            argObject.put("meet_id", meetID);

                            JSONObject config_json = new JSONObject();
                            // Reads the meetRow field; the meetID parameter, not the field, is
                            // what gets sent and updated.
                            if (meetRow.hasField("config_json")) {
                                config_json = meetRow.getJSON("config_json");

                                config_json.put("cancel_reason", selectedCancelReason);
                                argObject.put("config", config_json);

                            } else {
                                config_json.put("cancel_reason", selectedCancelReason);
                                argObject.put("config", config_json);
                            }
                            final JSONObject finalConfigJSON = config_json;
                            // A one-element array lets the background callable pass its result to
                            // the second callable. Both branches set it explicitly.
                            final boolean[] is_successful = {true};
                            PerformAsyncTask(mContext, "Cancelling the Meet!", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    OdooSyncResponse onsResp = new OdooSyncResponse();

                                    // The cancel counts as done only if the server result text
                                    // contains "Meet Cancelled". Only then is the local row marked
                                    // cancelled with the new reason. The get() call blocks, which
                                    // is why this runs in the background callable.
                                    if (new AppScope(mContext).getServerInstance().callCustomMethod("partner_meet", "cancel_meet", argObject, null, null, null, onsResp).get().result.toString().contains("Meet Cancelled")) {
                                        OEValues vals = new OEValues();
                                        vals.put("status", "cancelled");
                                        vals.put("config_json", finalConfigJSON);
                                        new MeetsDB(mContext).update(vals, meetID);
                                        is_successful[0] = true;

                                    } else {
                                        is_successful[0] = false;
                                    }
                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    // This callable shows a Toast, so it has to run on the UI
                                    // thread. It reloads only when the server confirmed the
                                    // cancel.
                                    if (is_successful[0]) {
                                        LoadData();
                                    } else {
                                        Toast.makeText(mContext, "Failed to cancel the meet. Try again or contact support team.", Toast.LENGTH_SHORT).show();
                                    }
                                    return null;
                                }
                            });

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        sweetAlertDialog.dismiss();
                    }
                }, "No", new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                    }
                });
                // The popup closes before the confirm dialog is answered. Choosing "No" leaves the
                // meeting unchanged and does not reopen it.
                popupWindow.dismiss();
            }
        });
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });

        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        // Show the popup window vertically centred over the drawer layout
        new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }


}
