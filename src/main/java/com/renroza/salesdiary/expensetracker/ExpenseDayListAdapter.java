/*
 * Shows one day's expense rows as cards in a RecyclerView and writes every edit straight back into
 * the shared OEDataRow list. Rows without an "id" field are drafts the user fills in; rows with
 * one are shown read-only with their approval state and can be approved, rejected or cancelled
 * through server calls that then update the local expense table. Typing goes through per-holder
 * text watchers. Location and date picks go through selectedPosition and the click flags into
 * onLocationSelected or showDayPicker, then into recalculateTravel or recalculateStay, and finally
 * a card redraw.
 */
package com.renroza.salesdiary.expensetracker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.tracking.AddressSD;
import com.renroza.salesdiary.base.tracking.LocationFetchCallBack;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.base.widgets.LocationPicker;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.base.widgets.TouchImageView;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.mapping.TrackList;
import com.renroza.salesdiary.meets.MeetsDB;
import com.renroza.salesdiary.meets.MeetsDetails;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackDB;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.google.android.gms.maps.model.LatLng;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.io.File;
import java.io.IOException;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

public class ExpenseDayListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used as a plain Context almost everywhere, but cast to MainActivity when a bill is added
     * from the grid, so adding bills only works when this context is that activity.
     */
    final Context mContext;

    /**
     * The rows the cards show. The constructor keeps the list it is given, and watchers, pickers
     * and server callbacks put fields into these row objects in place, so the caller reads the
     * edited values from the same rows.
     */
    List<OEDataRow> dataRows;
    RecyclerView expenseDayLV;
    /**
     * Rewritten by the amount watcher with the sum over all rows each time an amount field
     * changes, including the setText done while a card is bound.
     */
    TextView totalExpenseToBeRaised;
    /**
     * Approve and reject buttons appear only when this equals "approval", ignoring case, and the
     * row-level checks in onBindViewHolder also hold.
     */
    String approval;
    /**
     * When true, draft cards show the reimbursable and company share block, and the suggested-mode
     * total adds amount rather than suggested_amount for every row.
     */
    boolean calledFromMeet;
    /**
     * Route distance in metres, parsed from kmValue in the UI step of distanceWithWaypoint; it is
     * divided by 1000 for display and for the per-km cost.
     */
    double distance = 0;
    /**
     * Raw text returned by the background route fetch and read by its UI step; null or empty text
     * leaves the row untouched.
     */
    String kmValue;
    /**
     * Index of the row that the next location pick, bill pick or route result is written to. Each
     * click handler sets it before opening its dialog, so only one pick can be pending at a time.
     */
    int selectedPosition = 0;
    /**
     * Each location click handler sets exactly one of these four flags and clears the others;
     * onLocationSelected tests them in this order to decide which fields of the selected row
     * receive the picked place.
     */
    boolean fromClicked = false;
    boolean toClicked = false;
    boolean areaClicked  = false;
    boolean destinationClicked = false;
    /**
     * Id of the reject reason chosen in the popup spinner. The placeholder entry carries "0", and
     * a rejection is only sent when this is above 0.
     */
    private int reason_id;
    /**
     * Only its first ten characters are used, as the day text for the end-of-day lookup and for
     * the track time window.
     */
    String selectedDate;
    /**
     * Message from the last cancel call, set in the background step and shown as a toast by the UI
     * step when not empty.
     */
    String cancelResponse = "";
    /**
     * Set in the background step of onLocationSelected and read in its UI step, which runs after
     * it, so the UI step sees the address for the current pick.
     */
    AddressSD address = null;
    /**
     * Kilometres from the salesman's track for the row being bound; it is reset to 0 before each
     * lookup.
     */
    double trackDistance = 0;

    /**
     * Stores the references only; no row is copied or checked here.
     */
    public ExpenseDayListAdapter(Context mContext,
                                 RecyclerView expenseDayLV,
                                 List<OEDataRow> dataRows,
                                 TextView totalExpenseToBeRaised,
                                 String approval,
                                 boolean calledFromMeet,
                                 String selectedDate) {
        this.mContext = mContext;
        this.dataRows = dataRows;
        this.expenseDayLV = expenseDayLV;
        this.totalExpenseToBeRaised = totalExpenseToBeRaised;
        this.approval = approval;
        this.calledFromMeet = calledFromMeet;
        this.selectedDate = selectedDate;
    }

    @Override
    public int getItemCount() {
        return dataRows.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each holder gets its own fresh watcher instances, so a watcher's stored position belongs
        // to one holder and is repointed on every bind.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.expense_card, parent, false);
        return new ExpenseDayListItem(view, new AmountEditTextListener(), new CommentEditTextListener(), new InvNumberEditTextListener(), new GstNumberEditTextListener(), new CompanyGSTNumberEditTextListener());
    }

    /**
     * Binds one card. Holders are recycled, so most view states are set in both directions here,
     * and the click listeners capture this call's position. Any exception is caught at the end and
     * printed, which leaves the remaining steps of this bind undone for that card.
     */
    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, @SuppressLint("RecyclerView") final int position) {
        try {
            final ExpenseDayListItem holder = (ExpenseDayListItem) viewHolder;
            // Any row carrying an "id" field counts, including rows with a negative id, which are
            // flagged with the unsynced icon further down.
            final boolean existsOnServer = dataRows.get(position).hasField("id") ? true : false;
            final boolean useSuggested = dataRows.get(position).hasField("use_suggested_distance") && dataRows.get(position).getBoolean("use_suggested_distance");
            holder.expenseName.setText(dataRows.get(holder.getAdapterPosition()).getString("exp_type"));
            if (!existsOnServer) {
                // The watcher has to point at this row and mode before the setText below fires it;
                // otherwise the text would be written into whatever row the recycled holder showed
                // last.
                holder.amountEditTextListener.updatePosition(holder.getAdapterPosition(), useSuggested);
                // This setText fires the amount watcher, so the stored amount (or suggested amount
                // in suggested mode) is written back in its rounded form and the day total is
                // recomputed during bind.
                holder.expAmount.setText("" + MathHelper.roundConfig(dataRows.get(holder.getAdapterPosition()).getString(useSuggested ? "suggested_amount" : "amount")));
            }
            // Typing is re-enabled first because a recycled holder may still carry the locked
            // state from another row; the two checks below lock it again when the amount comes
            // from a rate.
            enableEditText(holder.expAmount);
            // A travel row with a per-km rate gets its amount from distance × perkm in
            // recalculateTravel, so manual entry is blocked.
            if(dataRows.get(position).getString("exp_type").equalsIgnoreCase("travel") && dataRows.get(position).hasField("perkm") && dataRows.get(position).getDouble("perkm") > 0) {
                disableEditText(holder.expAmount);
            }
            // A stay row with a per-night rate gets its amount from days × pernight in
            // recalculateStay, so manual entry is blocked.
            if(dataRows.get(position).getString("exp_type").equalsIgnoreCase("stay") && dataRows.get(position).hasField("pernight") && dataRows.get(position).getDouble("pernight") > 0) {
                disableEditText(holder.expAmount);
            }
            // The suggested-distance option is considered only for unsaved travel rows and only
            // when the feature_suggested_ta_expense_track module is installed.
            if (dataRows.get(position).getString("exp_type").equalsIgnoreCase("travel") && !existsOnServer && ModulesConfig.IsInstalled("feature_suggested_ta_expense_track", mContext)) {
                // Looks for a beat order whose activity type has action_type 'Mark EOD' and whose
                // device_time contains the first ten characters of selectedDate; only the first
                // match's mid is read.
                String q = "select bo.mid from beat_orders as bo left join beat_activity_type as bat on bo.type_id = bat.id where bat.action_type = 'Mark EOD' and bo.device_time LIKE '%"+selectedDate.substring(0,10)+"%'";
                Cursor cursor = new BeatOrdersDB(mContext).RawQuery(q);
                String beatOrderId = "";
                if (cursor.moveToFirst()) {
                    beatOrderId = cursor.getString(0);
                }
                cursor.close();
                // Suggested distance is offered only once the day has been marked as ended
                if (!beatOrderId.equalsIgnoreCase("")) {
                    // Clearing the listener before setChecked keeps the listener from an earlier
                    // bind from firing here and rewriting amounts on this row.
                    holder.useSuggestedDistance.setOnCheckedChangeListener(null);
                    holder.useSuggestedDistance.setChecked(useSuggested);
                    try {
                        // The day's start and end in server time bound the track lookup for this
                        // row's salesman; only the first matching track row is used below.
                        String todayServerStartDate = OEDate.getTodayServerStartDate(selectedDate.substring(0, 10));
                        String todayServerEndDate = OEDate.getTodayServerEndDate(selectedDate.substring(0, 10));
                        List<OEDataRow> officerTracks = new SalesOfficerTrackDB(mContext).selectRaw(" salesofficer_id = " + dataRows.get(position).getInt("salesman_id") + " and strftime('%Y-%m-%d %H:%M:%S',start_date)  >= '" + todayServerStartDate + "' and strftime('%Y-%m-%d %H:%M:%S',start_date)  <= '" + todayServerEndDate + "' and config_json is not null");
                        trackDistance = 0;
                        boolean fetchDistace = ModulesConfig.IsInstalled("feature_fetch_distance_travelled", mContext);
                        try {
                            // Two sources are tried in order: config_json's distance_travelled
                            // when feature_fetch_distance_travelled is installed, otherwise the
                            // track's own distance field. Both hold metres, so 12345 becomes
                            // 12.345 km before rounding to two places.
                            if (fetchDistace && officerTracks.size() > 0 && officerTracks.get(0).hasField("config_json") && officerTracks.get(0).getJSON("config_json").has("distance_travelled")) {
                                trackDistance = MathHelper.round(officerTracks.get(0).getJSON("config_json").getDouble("distance_travelled") / 1000, 2).doubleValue();
                                dataRows.get(position).put("track_distance", trackDistance);
                                if (dataRows.get(position).hasField("perkm") && dataRows.get(position).getDouble("perkm") > 0) {
                                    double perKmCost = dataRows.get(position).getDouble("perkm");
                                    // For example 12.35 km at a perkm of 8 gives 98.8, which
                                    // roundConfig rounds before it is stored as suggested_amount;
                                    // a row with no positive per-km rate gets 0.
                                    double suggestedAmount = trackDistance * perKmCost;
                                    dataRows.get(position).put("suggested_amount", MathHelper.roundConfig(suggestedAmount + "").doubleValue());
                                } else {
                                    dataRows.get(position).put("suggested_amount", 0);
                                }
                                // Records which source supplied the distance.
                                dataRows.get(position).put("track_type", "From partner locations");
                            } else {
                                // Fallback used when the config_json value is missing or the
                                // feature is off; a missing or zero distance leaves trackDistance
                                // at 0, which hides the option below.
                                if (officerTracks.size() > 0 && officerTracks.get(0).hasField("distance") && officerTracks.get(0).getDouble("distance") > 0) {
                                    trackDistance = MathHelper.round(officerTracks.get(0).getDouble("distance") / 1000, 2).doubleValue();
                                    dataRows.get(position).put("track_distance", trackDistance);
                                    if (dataRows.get(position).hasField("perkm") && dataRows.get(position).getDouble("perkm") > 0) {
                                        double perKmCost = dataRows.get(position).getDouble("perkm");
                                        double suggestedAmount = trackDistance * perKmCost;
                                        dataRows.get(position).put("suggested_amount", MathHelper.roundConfig(suggestedAmount + "").doubleValue());
                                    } else {
                                        dataRows.get(position).put("suggested_amount", 0);
                                    }
                                    dataRows.get(position).put("track_type", "From Travel Paths");
                                }
                            }
                            // trackDistance is one field for the whole adapter; it is reset
                            // above, so this check sees only this row's track.
                            if (trackDistance > 0) {
                                holder.suggestedDistance.setVisibility(View.VISIBLE);
                                holder.useSuggestedDistance.setVisibility(View.VISIBLE);
                                holder.suggestedTravelDistance.setText(trackDistance + "(KMs)");
                            } else {
                                holder.suggestedDistance.setVisibility(View.GONE);
                                holder.useSuggestedDistance.setVisibility(View.GONE);
                            }

                            // The checkbox was set from the row's use_suggested_distance above;
                            // suggested mode hides the manual from/to distance picker.
                            if (holder.useSuggestedDistance.isChecked()) {
                                holder.distancePickerLayout.setVisibility(View.GONE);
                            } else {
                                holder.distancePickerLayout.setVisibility(View.VISIBLE);
                            }
                            // The listener captures this bind's position for the row fields, while
                            // the watcher and the amount text use the holder's adapter position at
                            // the time of the click.
                            holder.useSuggestedDistance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    // The watcher is switched before the setText below, so the
                                    // text lands in suggested_amount when ticked and in amount
                                    // when cleared.
                                    holder.amountEditTextListener.updatePosition(holder.getAdapterPosition(), isChecked);
                                    dataRows.get(position).put("use_suggested_distance", isChecked);
                                    if (isChecked == true) {
                                        holder.distancePickerLayout.setVisibility(View.GONE);
                                        holder.computedDistanceLayout.setVisibility(View.GONE);
                                        if (dataRows.get(position).hasField("perkm") && dataRows.get(position).getDouble("perkm") > 0) {
                                            double perKmCost = dataRows.get(position).getDouble("perkm");
                                            // The suggested amount is recomputed on every toggle
                                            // from the row's track_distance × perkm. With no per-km
                                            // rate it is 0, which then shows as the amount.
                                            double suggestedAmount = (dataRows.get(position).hasField("track_distance") ? dataRows.get(position).getDouble("track_distance") : 0) * perKmCost;
                                            dataRows.get(position).put("suggested_amount", MathHelper.roundConfig(suggestedAmount + "").doubleValue());
                                        } else {
                                            dataRows.get(position).put("suggested_amount", 0);
                                        }
                                        if (dataRows.get(position).hasField("suggested_amount")) {
                                            holder.expAmount.setText("" + MathHelper.roundConfig(dataRows.get(holder.getAdapterPosition()).getString("suggested_amount")));
                                        } else {
                                            holder.expAmount.setText("0");
                                        }
                                    } else {
                                        // Unticking brings back the manual pickers and puts the
                                        // row's own amount back into the field; suggested_amount
                                        // is then set to 0 so it no longer counts.
                                        holder.distancePickerLayout.setVisibility(View.VISIBLE);
                                        holder.computedDistanceLayout.setVisibility(View.VISIBLE);
                                        holder.expAmount.setText("" + MathHelper.roundConfig(dataRows.get(holder.getAdapterPosition()).getString("amount")));
                                        dataRows.get(position).put("suggested_amount", 0);
                                    }
                                }
                            });
                        } catch (Exception ex) {
                            // Wrapped failures reach the outer catch of this method, which prints
                            // them and skips the rest of the bind.
                            throw new RuntimeException(ex);
                        }
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }

            // Each watcher is repointed before its setText, because setText fires it and the
            // watcher writes the text into the row at its stored position.
            holder.commentEditTextListener.updatePosition(holder.getAdapterPosition());
            holder.expComments.setText(dataRows.get(holder.getAdapterPosition()).getString("note"));
            holder.invNumberEditTextListener.updatePosition(holder.getAdapterPosition());
            if (dataRows.get(position).hasField("inv_no")) {
                holder.invoiceNumber.setText(dataRows.get(holder.getAdapterPosition()).getString("inv_no"));
            }
            holder.companyGSTNumberEditTextListener.updatePosition(holder.getAdapterPosition());
            if (dataRows.get(position).hasField("company_tax_id")) {
                holder.companyGstNumber.setText(dataRows.get(holder.getAdapterPosition()).getString("company_tax_id"));
            }
            holder.gstNumberEditTextListener.updatePosition(holder.getAdapterPosition());
            if (dataRows.get(position).hasField("inv_tax_id")) {
                holder.gstNumber.setText(dataRows.get(holder.getAdapterPosition()).getString("inv_tax_id"));
            }

            if (existsOnServer) {  // exists so disable the focus :- disable all type blocks
                holder.expenseName.setFocusable(false);
            } else {
                holder.expenseName.setFocusable(true);
            }

            // Saved rows show their state in upper case; new, approved and rejected each get their
            // own colour for the state and amount texts.
            if (existsOnServer) {
                holder.status.setVisibility(View.VISIBLE);
                holder.status.setText(dataRows.get(position).getString("state").toUpperCase());
                if ((dataRows.get(position).getString("state")).equalsIgnoreCase("new")) {
                    holder.status.setTextColor(mContext.getResources().getColor(R.color.cyan_blue));
                    holder.amountFinalised.setTextColor(mContext.getResources().getColor(R.color.cyan_blue));
                } else if ((dataRows.get(position).getString("state")).equalsIgnoreCase("approved")) {
                    holder.status.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                    holder.amountFinalised.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                } else if ((dataRows.get(position).getString("state")).equalsIgnoreCase("rejected")) {
                    holder.status.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                    holder.amountFinalised.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                }

                // An approved row whose approved amount differs from the claim shows both, e.g.
                // app_amount 80 and amount 100 give the currency symbol followed by "80(100)";
                // otherwise one figure is shown.
                holder.amountFinalised.setVisibility(View.VISIBLE);
                holder.amountFinalised.setText(MainActivity.currency_symbol + " " + MathHelper.roundConfig(dataRows.get(position).getString("amount")));
                if (dataRows.get(position).hasField("state") && dataRows.get(position).getString("state").equalsIgnoreCase("approved")) {
                    if (dataRows.get(position).getDouble("amount") != dataRows.get(position).getDouble("app_amount")) {
                        holder.amountFinalised.setText(MainActivity.currency_symbol + " " + MathHelper.roundConfig(dataRows.get(position).getString("app_amount")) + "(" + MathHelper.roundConfig(dataRows.get(position).getString("amount")) + ")");
                    } else {
                        holder.amountFinalised.setText(MainActivity.currency_symbol + " " + MathHelper.roundConfig(dataRows.get(position).getString("app_amount")));
                    }
                } else {
                    holder.amountFinalised.setText(MainActivity.currency_symbol + " " + MathHelper.roundConfig(dataRows.get(position).getString("amount")));
                }
                // Saved rows show the amount as plain text in place of the edit field.
                holder.expAmount.setVisibility(View.GONE);
            } else {
                holder.status.setVisibility(View.GONE);
                holder.amountFinalised.setVisibility(View.GONE);
                holder.expAmount.setVisibility(View.VISIBLE);
            }

            if (dataRows.get(position).hasField("name")) {
                holder.expType.setText(dataRows.get(position).getString("name").toUpperCase());
            }
            if (dataRows.get(position).hasField("travel_type")) {
                holder.travelType.setText(dataRows.get(position).getString("travel_type").toUpperCase());
            }
            // The unsynced icon marks rows whose id is negative.
            if (dataRows.get(position).hasField("id") && dataRows.get(position).getInt("id") < 0) {
                holder.unsynced.setVisibility(View.VISIBLE);
            } else {
                holder.unsynced.setVisibility(View.GONE);
            }
            // Looks up the policy line for this expense: a saved row holds expense_line_id as a
            // many-to-one record, an unsaved row as a plain integer, and both lead to the
            // policy_line_html shown in the popup.
            holder.info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (dataRows.get(position).hasField("expense_line_id")) {
                            OEDataRow selectedRecord = new OEDataRow();
                            if (dataRows.get(position).hasField("id")) {
                                selectedRecord = new ExpensePolicyLinesDB(mContext).select(dataRows.get(position).getM2ORecord("expense_line_id").getID());
                            } else {
                                selectedRecord = new ExpensePolicyLinesDB(mContext).select(dataRows.get(position).getInt("expense_line_id"));
                            }
                            String policyDesc = selectedRecord.getString("policy_line_html");
                            // An empty value or the text "null" counts as no description and gives
                            // a toast instead.
                            if (!policyDesc.equalsIgnoreCase("") && !policyDesc.equalsIgnoreCase("null") && !policyDesc.equals(null)) {
                                showPolicyPopup(mContext, policyDesc);
                            } else {
                                Toast.makeText(mContext, "Policy Description not set.", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(mContext, "Policy Description not set.", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            if (dataRows.get(position).hasField("stay_type")) {
                holder.stayType.setText(dataRows.get(position).getString("stay_type").toUpperCase());
            }

            // Approve and reject show only in approval mode, only for new rows, and only when the
            // row's salesman is someone other than the current user.
            if (approval.equalsIgnoreCase("approval") && dataRows.get(position).getString("state").equalsIgnoreCase("new") && dataRows.get(position).getM2ORecord("salesman_id").getID() != OEUser.current(mContext).getUserId()) {
                holder.approvalLayout.setVisibility(View.VISIBLE);
            } else {
                holder.approvalLayout.setVisibility(View.GONE);
            }
            // Cancel shows only to the row's own salesman, for a new row with a positive id.
            if (dataRows.get(position).getString("state").equalsIgnoreCase("new") && dataRows.get(position).hasField("id") && dataRows.get(position).getInt("id") > 0 && dataRows.get(position).hasField("salesman_id") && dataRows.get(position).getM2ORecord("salesman_id").getID() == OEUser.current(mContext).getUserId()) {
                    holder.cancelExpense.setVisibility(View.VISIBLE);
            } else {
                holder.cancelExpense.setVisibility(View.GONE);
            }

            holder.approveExpense.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The title string also selects the popup's mode: showApprovalPopup
                        // compares it, ignoring case, with "approve expense" and "reject expense".
                        showApprovalPopup(mContext, dataRows.get(position), "Approve Expense");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            holder.rejectExpense.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        showApprovalPopup(mContext, dataRows.get(position), "Reject Expense");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            holder.cancelExpense.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The first callable makes the server call in the background; the second
                        // runs afterwards for the UI work.
                        BaseFragment.PerformAsyncTask(mContext, "Cancelling Expense", new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                JSONObject kwargs = new JSONObject();
                                // The expense id is sent as text.
                                kwargs.put("expense_id", dataRows.get(position).getString("id"));
                                OdooSyncResponse response = new OdooSyncResponse();
                                OdooResult result = new AppScope(mContext).getServerInstance().callCustomMethod("sales_expenses", "cancel_expense", kwargs, null, null, null, response).get().result;
                                // The message is kept whenever results has both status and msg,
                                // but the row is marked cancelled only when status is "200".
                                if (result != null && result.length() > 0) {
                                    if (result.has("results") && result.getJSONObject("results").has("status") && result.getJSONObject("results").has("msg")) {
                                        cancelResponse = result.getJSONObject("results").getString("msg");
                                        if (result.getJSONObject("results").getString("status").equalsIgnoreCase("200")) {
                                            dataRows.get(position).put("state", "cancelled");
                                            OEValues values = new OEValues();
                                            values.put("state", "cancelled");
                                            // The local record gets the cancelled state and is
                                            // flagged UN_SYNCED.
                                            new SaleExpenseDB(mContext).update(values,  dataRows.get(position).getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
                                            // For an expense tied to a meet, the meet's variance
                                            // is recomputed and stored, its upload starts, and a
                                            // SYNC_FINISH broadcast with status meet_updated goes
                                            // only to this app's package.
                                            if(dataRows.get(position).hasField("resource_type") && dataRows.get(position).getString("resource_type").equalsIgnoreCase("Meet") && dataRows.get(position).hasField("resource_id")) {
                                                int meetId = dataRows.get(position).getInt("resource_id");
                                                JSONObject config_json = MeetsDetails.updateMeetVariance(mContext, meetId);
                                                OEValues meetVals = new OEValues();
                                                meetVals.put("config_json", config_json);
                                                new MeetsDB(mContext).update(meetVals, meetId);
                                                MeetsDB.PerformUpload(mContext);
                                                Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                                intent.setPackage(mContext.getPackageName());
                                                intent.putExtra("status", "meet_updated");
                                                mContext.sendBroadcast(intent);
                                            }

                                        }
                                    }
                                }
                                return null;
                            }
                        }, new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                // Redraws the card, shows the server message if there is one, then
                                // clears the activity's back handler and performs a back press.
                                notifyItemChanged(position);
                                if(!cancelResponse.equalsIgnoreCase("")) {
                                    Toast.makeText(mContext, cancelResponse, Toast.LENGTH_SHORT).show();
                                }
                                new AppScope(mContext).main().setOnBackPressed(null, null);
                                new AppScope(mContext).main().onBackPressed();
                                return null;
                            }

                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            // Saved rows lock the amount, comment and stay date fields, while drafts unlock them.
            if (existsOnServer) {
                holder.expAmount.setFocusable(false);
            } else {
                holder.expAmount.setFocusable(true);
            }
            if (existsOnServer) {
                disableEditText(holder.expComments);
            } else {
                enableEditText(holder.expComments);
            }
            // Rebuilds the list of intermediate stops under the travel card for this row.
            showTravelPaths(dataRows.get(position), holder.travelMapParentLayout);
            if (dataRows.get(position).hasField("exp_type") && dataRows.get(position).getString("exp_type").equalsIgnoreCase("travel")) {
                holder.travelLocationLayout.setVisibility(View.VISIBLE);
                holder.stayDetailsLayout.setVisibility(View.GONE);
            } else if (dataRows.get(position).hasField("exp_type") && dataRows.get(position).getString("exp_type").equalsIgnoreCase("stay")) {
                holder.stayDetailsLayout.setVisibility(View.VISIBLE);
                holder.travelLocationLayout.setVisibility(View.GONE);
            } else {
                holder.stayDetailsLayout.setVisibility(View.GONE);
                holder.travelLocationLayout.setVisibility(View.GONE);
            }
            if (existsOnServer) {
                disableEditText(holder.stayStartDate);
                disableEditText(holder.stayEndDate);
            } else {
                enableEditText(holder.stayStartDate);
                enableEditText(holder.stayEndDate);
            }
            // Display text set by showDayPicker wins; otherwise the stored day is converted from
            // androidDayFormat to androidDisplayDayFormat.
            if (dataRows.get(position).hasField("start_date_disp")) {
                holder.stayStartDate.setText(dataRows.get(position).getString("start_date_disp"));
            } else {
                if (dataRows.get(position).hasField("expense_date")) {
                    holder.stayStartDate.setText(OEDate.convertToDisplayDate(dataRows.get(position).getString("expense_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
                }
            }

            if (dataRows.get(position).hasField("end_date_disp")) {
                holder.stayEndDate.setText(dataRows.get(position).getString("end_date_disp"));
            } else {
                if (dataRows.get(position).hasField("end_date")) {
                    holder.stayEndDate.setText(OEDate.convertToDisplayDate(dataRows.get(position).getString("end_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
                }
            }
            // A row with a nonzero id lists its bills from ExpenseGalleryDB by expense_id.
            // Otherwise the list starts with a blank row that becomes the add tile at grid
            // position 0, followed by the row's image_paths.
            List<OEDataRow> gallery = new ArrayList<>();
            if (dataRows.get(position).hasField("id") && dataRows.get(position).getInt("id") != 0) {
                gallery = new ExpenseGalleryDB(mContext).selectRaw("expense_id = " + dataRows.get(position).getInt("id"));
            } else {
                gallery.add(new OEDataRow());
                if (dataRows.get(position).hasField("image_paths")) {
                    ArrayList<OEDataRow> image_rows = (ArrayList<OEDataRow>) dataRows.get(position).get("image_paths");
                    for (OEDataRow r : image_rows) {
                        gallery.add(r);
                    }
                    // The warning shows when bill_mandatory is true and no bill has been added
                    // yet.
                    if (dataRows.get(position).getBoolean("bill_mandatory") && image_rows.size() == 0)
                        holder.noImageWarningText.setVisibility(View.VISIBLE);
                    else
                        holder.noImageWarningText.setVisibility(View.GONE);
                }
            }
            // The list built for an unsaved row holds at least the add tile, so its grid stays
            // visible; a saved row with no stored bills hides the grid.
            if (gallery.size() > 0) {
                holder.billsGridView.setVisibility(View.VISIBLE);
                holder.billImageTxt.setVisibility(View.VISIBLE);
                // Tells the gallery adapter whether its rows come from the gallery table or from
                // local paths.
                String galleryType = (dataRows.get(position).hasField("id") && dataRows.get(position).getInt("id") != 0) ? "existing" : "new";
                final ExpenseGalleryAdapter adp = new ExpenseGalleryAdapter(mContext, gallery, true, galleryType);
                holder.billsGridView.setAdapter(adp);
                // The grid's height is fixed to fit all its bills in four columns inside the card.
                setGridViewHeightBasedOnChildren(holder.billsGridView, 4);
            } else {
                holder.billsGridView.setVisibility(View.GONE);
                holder.billImageTxt.setVisibility(View.GONE);
            }
            // Tax details show unless tax_type is no_tax; for any row with an id, has_gst then
            // decides instead.
            holder.gstDetailsLayout.setVisibility(View.GONE);
            if (dataRows.get(position).hasField("tax_type")) {
                if (dataRows.get(position).getString("tax_type").equalsIgnoreCase("no_tax")) {
                    holder.gstDetailsLayout.setVisibility(View.GONE);
                    holder.gstHeading.setVisibility(View.GONE);
                } else {
                    holder.gstDetailsLayout.setVisibility(View.VISIBLE);
                    holder.gstHeading.setVisibility(View.VISIBLE);
                }
            } else {
                holder.gstDetailsLayout.setVisibility(View.GONE);
                holder.gstHeading.setVisibility(View.GONE);
            }
            if (dataRows.get(position).hasField("id")) {
                if (dataRows.get(position).hasField("has_gst") && dataRows.get(position).getBoolean("has_gst")) {
                    holder.gstDetailsLayout.setVisibility(View.VISIBLE);
                    holder.gstHeading.setVisibility(View.VISIBLE);
                } else {
                    holder.gstDetailsLayout.setVisibility(View.GONE);
                    holder.gstHeading.setVisibility(View.GONE);
                }
            }

            // Only unsaved rows can add or remove stops.
            if (dataRows.get(position).hasField("id")) {
                holder.addDestination.setVisibility(View.GONE);
                holder.removeDestination.setVisibility(View.GONE);
            } else {
                holder.addDestination.setVisibility(View.VISIBLE);
                holder.removeDestination.setVisibility(View.VISIBLE);
            }

            // At 23 or more stops the add button is hidden.
            if (dataRows.get(position).hasField("destJsonArray") && dataRows.get(position).getJSONArray("destJsonArray").length() >= 23) {
                holder.addDestination.setVisibility(View.GONE);
            }

            // Removing clears every stop, recomputes distance and amount from the two end points
            // alone, and redraws the card.
            holder.removeDestination.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dataRows.get(position).put("destJsonArray", null);
                    recalculateTravel(dataRows.get(position));
                    notifyItemChanged(position);
                }
            });

            if (existsOnServer) {
                holder.invoiceNumber.setFocusable(false);
            } else {
                holder.invoiceNumber.setFocusable(true);
            }
            if (existsOnServer) {
                holder.gstNumber.setFocusable(false);
            } else {
                holder.gstNumber.setFocusable(true);
            }
            if (existsOnServer) {
                holder.companyGstNumber.setFocusable(false);
            } else {
                holder.companyGstNumber.setFocusable(true);
            }

            if (dataRows.get(position).hasField("invoice_date_disp")) {
                holder.invoiceDate.setText(dataRows.get(position).getString("invoice_date_disp"));
            } else {
                if (dataRows.get(position).hasField("inv_date")) {
                    holder.invoiceDate.setText(OEDate.convertToDisplayDate(dataRows.get(position).getString("inv_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
                }
            }
            // Not focusable, so a tap opens the date picker instead of the keyboard; unsaved rows
            // are made focusable again below and saved rows are locked.
            holder.invoiceDate.setFocusable(false);
            holder.invoiceDate.setClickable(true);
            holder.invoiceDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDayPicker(mContext, "invoice", dataRows.get(position));
                }
            });
            if (existsOnServer) {
                disableEditText(holder.invoiceDate);
            } else {
                holder.invoiceDate.setEnabled(true);
                holder.invoiceDate.setFocusable(true);
            }
            // From and to are chosen through the location picker, not typed.
            holder.fromLocation.setFocusable(false);
            holder.fromLocation.setClickable(true);
            // Display text from the last pick wins; otherwise the stored area and zone are joined,
            // e.g. area "A" and zone "Z" give "A, Z", or the zone alone when there is no area.
            if (dataRows.get(position).hasField("from_location_disp")) {
                holder.fromLocation.setText(dataRows.get(position).getString("from_location_disp"));
            } else {
                if (dataRows.get(position).hasField("area")) {
                    holder.fromLocation.setText(dataRows.get(position).getString("area") + ", " + dataRows.get(position).getString("zone"));
                } else {
                    holder.fromLocation.setText(dataRows.get(position).getString("zone"));
                }
            }

            // For non-travel rows with a per-km rate, a note shows claim_amount when the amount
            // exceeds it, e.g. an amount of 500 against a claim_amount of 400 shows the 400 limit.
            if(dataRows.get(position).hasField("exp_type") && !dataRows.get(position).getString("exp_type").equalsIgnoreCase("travel") && dataRows.get(position).hasField("perkm") && dataRows.get(position).getDouble("perkm") > 0) {
                if (dataRows.get(position).getDouble("amount") > dataRows.get(position).getDouble("claim_amount")) {
                    holder.maxClaimDisplay.setText("* Claim amount for this expense is " + MainActivity.currency_symbol + dataRows.get(position).getDouble("claim_amount") + ".");
                    holder.maxClaimDisplay.setVisibility(View.VISIBLE);
                } else {
                    holder.maxClaimDisplay.setVisibility(View.GONE);
                }
            } else {
                holder.maxClaimDisplay.setVisibility(View.GONE);
            }

            // This check runs after the per-km one and leaves a notice that check showed in
            // place.
            if(dataRows.get(position).hasField("exp_type") && !dataRows.get(position).getString("exp_type").equalsIgnoreCase("stay") && dataRows.get(position).hasField("pernight") && dataRows.get(position).getDouble("pernight") > 0) {
                if (dataRows.get(position).getDouble("amount") > dataRows.get(position).getDouble("claim_amount")) {
                    holder.maxClaimDisplay.setText("* Claim amount for this expense is " + MainActivity.currency_symbol + dataRows.get(position).getDouble("claim_amount") + ".");
                    holder.maxClaimDisplay.setVisibility(View.VISIBLE);
                } else {
                    holder.maxClaimDisplay.setVisibility(View.GONE);
                }
            }

            // distance holds metres, so 15400 shows as 15.4 Kms after roundConfig, unless a
            // distance_display text is already on the row.
            if (dataRows.get(position).hasField("distance_display")) {
                holder.travelDistance.setText(dataRows.get(position).getString("distance_display"));
            } else if (dataRows.get(position).hasField("distance")) {
                double distance_d = dataRows.get(position).getDouble("distance");
                distance_d = distance_d / 1000;
                String distance = "" + MathHelper.roundConfig("" + distance_d);
                holder.travelDistance.setText((distance) + " Kms");
            }
            // Each location click sets its own flag, clears the other three, records the row, and
            // centres the picker on the tracker's best location.
            holder.fromLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fromClicked = true;
                    toClicked = false;
                    areaClicked = false;
                    destinationClicked = false;
                    selectedPosition = position;
                    Location bestLocation = MainActivity.getLocationTracker().getBestLocation();
                    showLocationPickerDialog(bestLocation.getLatitude(), bestLocation.getLongitude());
                }
            });
            holder.toLocation.setFocusable(false);
            holder.toLocation.setClickable(true);

            if (dataRows.get(position).hasField("to_location_disp")) {
                holder.toLocation.setText(dataRows.get(position).getString("to_location_disp"));
            } else {
                if (dataRows.get(position).hasField("end_area")) {
                    holder.toLocation.setText(dataRows.get(position).getString("end_area") + ", " + dataRows.get(position).getString("end_zone"));
                } else {
                    holder.toLocation.setText(dataRows.get(position).getString("end_zone"));
                }
            }
            holder.toLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fromClicked = false;
                    toClicked = true;
                    areaClicked = false;
                    destinationClicked = false;
                    selectedPosition = position;
                    Location bestLocation = MainActivity.getLocationTracker().getBestLocation();
                    showLocationPickerDialog(bestLocation.getLatitude(), bestLocation.getLongitude());
                }
            });

            holder.stayLocation.setFocusable(false);
            holder.stayLocation.setClickable(true);
            if (dataRows.get(position).hasField("stay_location_disp")) {
                holder.stayLocation.setText(dataRows.get(position).getString("stay_location_disp"));
            } else {
                if (dataRows.get(position).hasField("area")) {
                    holder.stayLocation.setText(dataRows.get(position).getString("area") + ", " + dataRows.get(position).getString("zone"));
                } else {
                    holder.stayLocation.setText(dataRows.get(position).getString("zone"));
                }
            }

            // Saved rows cannot change their locations; drafts can.
            if (existsOnServer) {
                holder.fromLocation.setClickable(false);
                holder.fromLocation.setFocusable(false);
                holder.toLocation.setClickable(false);
                holder.toLocation.setFocusable(false);
                disableEditText(holder.stayLocation);
            } else {
                holder.fromLocation.setClickable(true);
                holder.fromLocation.setFocusable(true);
                holder.toLocation.setClickable(true);
                holder.toLocation.setFocusable(true);
                holder.stayLocation.setClickable(true);
                holder.stayLocation.setEnabled(true);
                holder.stayLocation.setFocusable(true);
            }
            holder.addDestination.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fromClicked = false;
                    toClicked = false;
                    areaClicked = false;
                    destinationClicked = true;
                    selectedPosition = position;
                    Location bestLocation = MainActivity.getLocationTracker().getBestLocation();
                    showLocationPickerDialog(bestLocation.getLatitude(), bestLocation.getLongitude());
                }
            });

            holder.stayLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fromClicked = false;
                    toClicked = false;
                    areaClicked = true;
                    destinationClicked = false;
                    selectedPosition = position;
                    Location bestLocation = MainActivity.getLocationTracker().getBestLocation();
                    showLocationPickerDialog(bestLocation.getLatitude(), bestLocation.getLongitude());
                }
            });
            holder.stayStartDate.setFocusable(false);
            holder.stayStartDate.setClickable(true);
            holder.stayStartDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDayPicker(mContext, "start", dataRows.get(position));
                }
            });
            holder.stayEndDate.setFocusable(false);
            holder.stayEndDate.setClickable(true);
            holder.stayEndDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDayPicker(mContext, "end", dataRows.get(position));
                }
            });
            // On an unsaved row, tapping position 0 adds a bill; any other tap opens the tapped
            // bill.
            holder.billsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    selectedPosition = position;
                    // The result listener is registered on the activity before the chooser opens,
                    // so the chooser's results arrive here and are written into the row at the
                    // captured position.
                    if (pos == 0 && !dataRows.get(position).hasField("id")) {
                        ((MainActivity) mContext).setResponseListener(new ResponseListener() {
                            @Override
                            public void ResultResponse(int requestCode, int resultCode, Intent data) throws IOException {
                                if (resultCode == Activity.RESULT_OK) {
                                    if (requestCode == Crop.REQUEST_PICK) {
                                        // A picked image goes on to the crop step.
                                        Uri imageUri = data.getData();
                                        CameraHelper.beginCrop(mContext, imageUri, 2);
                                    } else if (requestCode == 1) {
                                        // For request code 1 the photo is read back from temp.jpg
                                        // and sent to the crop step; a missing file gives a toast
                                        // instead.
                                        File file = FileHelper.getLocalFile(mContext, "temp.jpg");
                                        if (file.exists()) {
                                            Uri imageUri = Uri.fromFile(file);
                                            CameraHelper.beginCrop(mContext, imageUri, 2);
                                        } else {
                                            Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                                        }
                                    } else if (requestCode == UCrop.REQUEST_CROP) {
                                        // The cropped bitmap is saved as pc_ plus the current time
                                        // in milliseconds with .jpg, appended to image_paths when
                                        // the row has that list, and the card is redrawn.
                                        Bitmap thumbnail = CameraHelper.handleCrop(data, 360);
                                        if (thumbnail != null) {
                                            String actualImgName = "pc_" + new Date().getTime() + ".jpg";
                                            FileHelper.StoreImage(mContext, thumbnail, actualImgName);
                                            OEDataRow row = new OEDataRow();
                                            row.put("local_path", actualImgName);
                                            if(dataRows.get(position).hasField("image_paths")) {
                                                ArrayList<OEDataRow> image_path = (ArrayList<OEDataRow>) dataRows.get(position).get("image_paths");
                                                image_path.add(row);
                                            }
                                            refreshData(position);
                                        } else {
                                            Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                                        }
                                    } else if (requestCode == 404) {
                                        Toast.makeText(mContext, "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();
                                    } else if (requestCode == 2) {
                                        // For request code 2 the chosen file is copied under pc_
                                        // plus milliseconds with .pdf and appended with type pdf.
                                        String actualImgName = "pc_" + new Date().getTime() + ".pdf";
                                        FileHelper.StoreFile(mContext, data.getData(), actualImgName);
                                        OEDataRow row = new OEDataRow();
                                        row.put("local_path", actualImgName);
                                        row.put("type", "pdf");
                                        if(dataRows.get(position).hasField("image_paths")) {
                                            ArrayList<OEDataRow> image_path = (ArrayList<OEDataRow>) dataRows.get(position).get("image_paths");
                                            image_path.add(row);
                                        }
                                        refreshData(position);
                                    }
                                } else {
                                    Toast.makeText(mContext, "Invalid Response recieved . . . ", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        // The PDF option is turned off when feature_disable_pdf_upload is
                        // installed.
                        boolean enableFile = !ModulesConfig.IsInstalled("feature_disable_pdf_upload", mContext);
                        CameraHelper.selectFile(mContext, true, true, enableFile);
                    } else {
                        try {
                            // Built in the same order as the grid, so pos picks the tapped bill.
                            final List<OEDataRow> images;
                            if (dataRows.get(position).hasField("id")) {
                                images = new ExpenseGalleryDB(mContext).selectRaw("expense_id = " + dataRows.get(position).getInt("id"));
                            } else {
                                // Unsaved rows list their bills after the add tile, as in the grid.
                                images = new ArrayList<>();
                                images.add(new OEDataRow());
                                images.addAll((ArrayList<OEDataRow>) dataRows.get(position).get("image_paths"));
                            }
                            // A PDF with no local copy is downloaded in the background, its path
                            // saved to the gallery table, and opened in the UI step; one that
                            // already has a local copy opens at once.
                            if (images.get(pos).hasField("type") && images.get(pos).getString("type").equalsIgnoreCase("pdf")) {
                                final String[] imagepath = {images.get(pos).getString("local_path")};
                                if (imagepath[0].equalsIgnoreCase("")) {
                                    ExpenseGalleryDB expenseGalleryDB = new ExpenseGalleryDB(mContext);
                                    BaseFragment.PerformBackGroundTask(mContext, "Fetching Template Image", new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            String imgPath = FileHelper.downloadFile(mContext, expenseGalleryDB, images.get(pos).getString("store_fname"), images.get(pos).getString("type"));
                                            OEValues values = new OEValues();
                                            values.put("local_path", imgPath);
                                            // Saving local_path lets later taps on this bill skip
                                            // the download.
                                            expenseGalleryDB.update(values, images.get(pos).getInt("id"));
                                            return null;
                                        }
                                    }, new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            // The row is read again so the path saved by the
                                            // background step is used.
                                            OEDataRow row = expenseGalleryDB.select(images.get(pos).getInt("id"));
                                            imagepath[0] = row.getString("local_path");
                                            if (!imagepath[0].equalsIgnoreCase("")) {
                                                try {
                                                    File file = new File(mContext.getExternalFilesDir("salesdiary") + "/" + imagepath[0]);
                                                    startViewIntent(file, "application/pdf");
                                                } catch (ActivityNotFoundException e) {
                                                    SaleExpenseService.aLog.error(e);
                                                    BaseFragment.ShowAlertDialog(mContext, "PDF viewer not found.", "Kindly install a PDF viewer and try again.");
                                                } catch (Exception e) {
                                                    SaleExpenseService.aLog.error(e);
                                                }
                                            }
                                            return null;
                                        }
                                    });
                                } else {
                                    try {
                                        File file = new File(mContext.getExternalFilesDir("salesdiary") + "/" + imagepath[0]);
                                        startViewIntent(file, "application/pdf");
                                    } catch (ActivityNotFoundException e) {
                                        SaleExpenseService.aLog.error(e);
                                        BaseFragment.ShowAlertDialog(mContext, "PDF viewer not found.", "Kindly install a PDF viewer and try again.");
                                    } catch (Exception e) {
                                        SaleExpenseService.aLog.error(e);
                                    }
                                }

                            } else {
                                // Any bill that is not a PDF opens in the full-screen image
                                // viewer.
                                showFullImagePopup(mContext, images.get(pos).getString("local_path"));
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
            if (calledFromMeet) {
                // The watcher added by an earlier bind is kept in a tag on the field and removed
                // first, so a recycled field does not keep writing into a row it no longer shows.
                if (holder.companyShare.getTag(R.id.companyShare) instanceof TextWatcher) {
                    holder.companyShare.removeTextChangedListener((TextWatcher) holder.companyShare.getTag(R.id.companyShare));
                }
                if (!existsOnServer) {
                    holder.meetReimbursibleLayout.setVisibility(View.VISIBLE);
                    // Ticking reimbursable reveals the company share input; unticking hides it.
                    holder.reimbursible.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                holder.companyShareLayout.setVisibility(View.VISIBLE);
                            } else {
                                holder.companyShareLayout.setVisibility(View.GONE);
                            }
                        }
                    });
                    // A positive stored share ticks the box again and refills the field.
                    if (dataRows.get(position).hasField("companyShare")) {
                        if(dataRows.get(position).getDouble("companyShare") > 0) {
                            holder.companyShare.setText(dataRows.get(position).getDouble("companyShare") + "");
                            holder.companyShareLayout.setVisibility(View.VISIBLE);
                            holder.reimbursible.setChecked(true);
                        }
                    }
                    TextWatcher companyShareWatcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // The text is stored as typed, not parsed as a number.
                            dataRows.get(position).put("companyShare", s.toString());
                        }
                    };
                    holder.companyShare.addTextChangedListener(companyShareWatcher);
                    holder.companyShare.setTag(R.id.companyShare, companyShareWatcher);
                } else {
                    // Saved rows show reimbursement read-only from config_json, with the share
                    // followed by a percent sign.
                    if (dataRows.get(position).hasField("config_json")) {
                        JSONObject config_json = dataRows.get(position).getJSON("config_json");
                        if (config_json != null) {
                            if (config_json.has("reimbursible") && config_json.getBoolean("reimbursible")) {
                                holder.reimbursible.setEnabled(false);
                                holder.reimbursible.setChecked(true);
                                holder.companyShare.setText(config_json.getString("companyShare") + "%");
                                holder.companyShare.setEnabled(false);
                                holder.meetReimbursibleLayout.setVisibility(View.VISIBLE);
                                holder.companyShareLayout.setVisibility(View.VISIBLE);
                            } else {
                                holder.meetReimbursibleLayout.setVisibility(View.GONE);
                            }
                        } else {
                            holder.meetReimbursibleLayout.setVisibility(View.GONE);
                        }
                    } else {
                        holder.meetReimbursibleLayout.setVisibility(View.GONE);
                    }
                }
            } else {
                if (existsOnServer && dataRows.get(position).hasField("config_json")) {
                    JSONObject config_json = dataRows.get(position).getJSON("config_json");
                    if (config_json != null) {
                        if (config_json.has("reimbursible") && config_json.getBoolean("reimbursible")) {
                            holder.reimbursible.setEnabled(false);
                            holder.reimbursible.setChecked(true);
                            holder.companyShare.setText(config_json.getString("companyShare") + "%");
                            holder.companyShare.setEnabled(false);
                            holder.meetReimbursibleLayout.setVisibility(View.VISIBLE);
                            holder.companyShareLayout.setVisibility(View.VISIBLE);
                        } else {
                            holder.meetReimbursibleLayout.setVisibility(View.GONE);
                        }
                    } else {
                        holder.meetReimbursibleLayout.setVisibility(View.GONE);
                    }
                } else {
                    holder.meetReimbursibleLayout.setVisibility(View.GONE);
                }
            }
            if (existsOnServer && dataRows.get(position).hasField("config_json")) {
                JSONObject config_json = dataRows.get(position).getJSON("config_json");
                if (config_json != null) {
                    // When the distance was taken from the track, the manual picker is replaced by
                    // a link that opens that day's track.
                    if (config_json.has("distance_from") && config_json.getString("distance_from").equalsIgnoreCase("track")) {
                        holder.distancePickerLayout.setVisibility(View.GONE);
                        holder.computedFromTrack.setVisibility(View.VISIBLE);
                        holder.computedFromTrack.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    String date = dataRows.get(position).getString("expense_date");
                                    String todayServerStartDate = OEDate.getTodayServerStartDate(date.substring(0, 10));
                                    String todayServerEndDate = OEDate.getTodayServerEndDate(date.substring(0, 10));
                                    // The window uses the row's expense_date; only the first track
                                    // row is opened, with beat plan 0 when the track has none.
                                    List<OEDataRow> officerTracks = new SalesOfficerTrackDB(mContext).selectRaw(" salesofficer_id = " + dataRows.get(position).getM2ORecord("salesman_id").getID() + " and strftime('%Y-%m-%d %H:%M:%S',start_date)  >= '" + todayServerStartDate + "' and strftime('%Y-%m-%d %H:%M:%S',start_date)  <= '" + todayServerEndDate + "' and config_json is not null");
                                    if(officerTracks.size() > 0) {
                                        OEDataRow row = officerTracks.get(0);
                                        int rowId = row.getInt("id");
                                        int beat_plan_id = 0;
                                        if(row.hasField("beat_plan_id")) {
                                            beat_plan_id = row.getM2ORecord("beat_plan_id").getID();
                                        }else {
                                            beat_plan_id = 0;
                                        }
                                        TrackList.FetchAndShowTrack(mContext, rowId, beat_plan_id);
                                    }
                                } catch (Exception ex) {
                                    throw new RuntimeException(ex);
                                }
                            }
                        });
                    }
                }
            }
            // Rejection details show for any state but approved, when config_json has a reject
            // comment or a reject reason.
            if (dataRows.get(position).getString("state").equalsIgnoreCase("approved")) {
                holder.rejectReasonLayout.setVisibility(View.GONE);
            } else {
                if (dataRows.get(position).hasField("config_json")) {
                    JSONObject config_json = dataRows.get(position).getJSON("config_json");
                    if (config_json != null && (config_json.has("reject_comments") || config_json.has("reject_reason"))) {
                        holder.rejectReasonLayout.setVisibility(View.VISIBLE);
                        if (config_json.has("reject_comments")) {
                            holder.rejectComments.setVisibility(View.VISIBLE);
                            holder.rejectComments.setText(config_json.getString("reject_comments"));
                        }else {
                            holder.rejectComments.setVisibility(View.GONE);
                        }
                        if (config_json.has("reject_reason")) {
                            holder.rejectReason.setVisibility(View.VISIBLE);
                            holder.rejectReason.setText(OEDataRow.capitalizeEveryWord(config_json.getString("reject_reason")));
                        } else {
                            holder.rejectReason.setVisibility(View.GONE);
                        }
                    } else {
                        holder.rejectReasonLayout.setVisibility(View.GONE);
                    }
                } else {
                    holder.rejectReasonLayout.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Needs both end points; a coordinate that is exactly 0.0 counts as missing and then nothing
     * changes. It writes distance in metres as text, a Kms display, and with a per-km rate the
     * amount: 15400 metres at perkm 8 gives 15.4 × 8 = 123.2 before rounding.
     */
    private void recalculateTravel(OEDataRow data) {
        double startLatVal, startLangVal, endLatVal, endLanVal;
        if (data.hasField("lat")) {
            startLatVal = data.getDouble("lat");
        } else {
            startLatVal = 0.0;
        }
        if (data.hasField("long")) {
            startLangVal = data.getDouble("long");
        } else {
            startLangVal = 0.0;
        }
        if (data.hasField("end_lat")) {
            endLatVal = data.getDouble("end_lat");
        } else {
            endLatVal = 0.0;
        }
        if (data.hasField("end_long")) {
            endLanVal = data.getDouble("end_long");
        } else {
            endLanVal = 0.0;
        }
        if (startLatVal != 0.0 && endLatVal != 0.0 && startLangVal != 0.0 && endLanVal != 0.0) {
            LatLng source = new LatLng(startLatVal, startLangVal);
            LatLng destination = new LatLng(endLatVal, endLanVal);
            // Stops are passed in their stored order between source and destination.
            JSONArray destJsonArray = null;
            if (data.hasField("destJsonArray")) {
                destJsonArray = data.getJSONArray("destJsonArray");
            }
            double dist;
            try {
                // With a map key set this returns 0 at once, so 0 is written here and the route
                // distance later replaces it through the UI step in distanceWithWaypoint.
                dist = distanceWithWaypoint(source, destination, destJsonArray);
            } catch (Exception ex) {
                ex.printStackTrace();
                // A failure counts as 0 metres.
                dist = 0.0;
            }
            data.put("distance", "" + MathHelper.roundConfig(dist + ""));
            double kmDist = dist / 1000;
            data.put("distance_display", MathHelper.roundConfig(kmDist + "") + " Kms");
            if (data.hasField("perkm") && data.getDouble("perkm") > 0) {
                    // Kilometres are rounded before multiplying, so the amount matches the
                    // distance shown.
                    double travelAmount = MathHelper.roundConfig(kmDist + "").doubleValue() * data.getDouble("perkm");
                    data.put("amount", MathHelper.roundConfig(travelAmount + ""));
            }
        }
    }

    /**
     * The stay amount is the day count between expense_date and end_date times pernight, e.g. 3
     * days at 1500 gives 4500. Nothing changes unless both dates and a positive per-night rate are
     * present.
     */
    private void recalculateStay(OEDataRow data) {
        String start_date = "";
        String end_date = "";
        if (data.hasField("expense_date")) {
            start_date = data.getString("expense_date");
        }
        if (data.hasField("end_date")) {
            end_date = data.getString("end_date");
        }
        if (!start_date.equalsIgnoreCase("") && !end_date.equalsIgnoreCase("")) {
            double days = OEDate.getDiffernceDays(start_date, end_date);
            if(data.hasField("pernight") && data.getDouble("pernight") > 0) {
                double stayAmount = days * data.getDouble("pernight");
                data.put("amount", MathHelper.roundConfig(stayAmount + ""));
            }
        }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Writes the amount field's text into the row it points at, then sums every row into
     * totalExpenseToBeRaised. In normal mode it writes amount; in suggested mode it writes
     * suggested_amount, and the total takes suggested_amount for unsaved rows outside a meet and
     * amount for the rest.
     */
    private class AmountEditTextListener implements TextWatcher {
        private int position;
        boolean useSuggestedDistance;

        /**
         * Called on each bind and each checkbox toggle, before any setText whose text must land in
         * the new row or mode.
         */
        public void updatePosition(int position, boolean useSuggestedDistance) {
            this.position = position;
            this.useSuggestedDistance = useSuggestedDistance;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Normal mode stores the text as typed and empty text as 0; e.g. rows at 100 and 50
            // give the total text "150.0".
            if (!useSuggestedDistance) {
                if (!s.toString().equalsIgnoreCase("")) {
                    dataRows.get(position).put("amount", s.toString());
                    double totalValue = 0.0;
                    for (OEDataRow row : dataRows) {
                        totalValue += row.getDouble("amount");
                    }
                    totalExpenseToBeRaised.setText(totalValue + "");
                } else {
                    dataRows.get(position).put("amount", 0);
                    double totalValue = 0.0;
                    for (OEDataRow row : dataRows) {
                        totalValue += row.getDouble("amount");
                    }
                    totalExpenseToBeRaised.setText(totalValue + "");
                }
            } else {
                // Suggested mode stores into suggested_amount, so the row's own amount is left as
                // it was.
                if (!s.toString().equalsIgnoreCase("")) {
                    dataRows.get(position).put("suggested_amount", s.toString());
                    double totalValue = 0.0;
                    for (OEDataRow row : dataRows) {
                        if (!calledFromMeet && !row.hasField("id")) {
                            totalValue += row.getDouble("suggested_amount");
                        } else {
                            totalValue += row.getDouble("amount");
                        }
                    }
                    totalExpenseToBeRaised.setText(totalValue + "");
                } else {
                    dataRows.get(position).put("suggested_amount", 0);
                    double totalValue = 0.0;
                    for (OEDataRow row : dataRows) {
                        // When the field is cleared in suggested mode, the total is summed as
                        // in the branch above.
                        if (!calledFromMeet && !row.hasField("id")) {
                            totalValue += row.getDouble("suggested_amount");
                        } else {
                            totalValue += row.getDouble("amount");
                        }
                    }
                    totalExpenseToBeRaised.setText(totalValue + "");
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //leftBlank
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // leftBlank
        }
    }

    /**
     * Runs after the picker returns a point. The address is fetched in the background, then the UI
     * step writes the point into the row at selectedPosition according to the click flag,
     * recomputes travel and redraws. selectedPosition and the flags are read when the UI step
     * runs, so they must stay unchanged until then.
     */
    public void onLocationSelected(final LatLng loc) throws Exception {
        BaseFragment.PerformAsyncTask(mContext, "Fetching Address", new Callable<String>() {
            @Override
            public String call() throws Exception {
                address = LocationTracker.fetchAddressUsingGoogleMap(loc.latitude, loc.longitude);
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                OEDataRow data = dataRows.get(selectedPosition);
                if (fromClicked) {
                    double latTracker = loc.latitude;
                    double longTracker = loc.longitude;
                    data.put("lat", latTracker);
                    data.put("long", longTracker);
                    // area may be null or the text "null"; the display then shows the zone alone.
                    String area = address.area;
                    data.put("area", area);
                    String zone = address.zone;
                    data.put("zone", zone);
                    String state = address.state;
                    String city = address.city;
                    String pincode = address.pincode;
                    data.put("state_name", state);
                    data.put("city", city);
                    data.put("zip", pincode);
                    if (area != null && !area.equalsIgnoreCase("null")) {
                        data.put("from_location_disp", area + ", " + zone);
                    } else {
                        data.put("from_location_disp", zone);
                    }
                } else if(toClicked) {
                    // The destination uses end_-prefixed keys, so the start point stays as it was.
                    double latTracker = loc.latitude;
                    double longTracker = loc.longitude;
                    String area = address.area;
                    String zone = address.zone;
                    data.put("end_lat", latTracker);
                    data.put("end_long", longTracker);
                    data.put("end_area", area);
                    data.put("end_zone", zone);
                    String state = address.state;
                    String city = address.city;
                    String pincode = address.pincode;
                    data.put("end_state_name", state);
                    data.put("end_city", city);
                    data.put("end_zip", pincode);
                    if (area != null && !area.equalsIgnoreCase("null")) {
                        data.put("to_location_disp", area + ", " + zone);
                    } else {
                        data.put("to_location_disp", zone);
                    }
                } else if(areaClicked) {
                    // A stay location uses the same lat, long, area and zone keys as the travel
                    // start point.
                    double latTracker = loc.latitude;
                    double longTracker = loc.longitude;
                    String area = address.area;
                    String zone = address.zone;
                    data.put("lat", latTracker);
                    data.put("long", longTracker);
                    data.put("area", area);
                    data.put("zone", zone);
                    if (area != null && !area.equalsIgnoreCase("null")) {
                        data.put("stay_location_disp", area + ", " + zone);
                    } else {
                        data.put("stay_location_disp", zone);
                    }
                    String state = address.state;
                    String city = address.city;
                    String pincode = address.pincode;
                    data.put("state_name", state);
                    data.put("city", city);
                    data.put("zip", pincode);
                } else if (destinationClicked) {
                    // A stop is appended as a JSON object with lat, long, area and zone; the array
                    // is created with the first stop.
                    double latTracker = loc.latitude;
                    double longTracker = loc.longitude;
                    String area = address.area;
                    String zone = address.zone;
                    JSONArray destJsonArray;
                    JSONObject location = new JSONObject();
                    location.put("lat", latTracker);
                    location.put("long", longTracker);
                    location.put("area", area);
                    location.put("zone", zone);
                    if (data.hasField("destJsonArray")) {
                        destJsonArray = (JSONArray) data.get("destJsonArray");
                    } else {
                        destJsonArray = new JSONArray();
                    }
                    destJsonArray.put(location);
                    data.put("destJsonArray", destJsonArray);
                }
                // Runs for every kind of pick; it changes nothing until both end points have
                // coordinates.
                recalculateTravel(data);
                refreshData(selectedPosition);
                return null;
            }
        });
    }

    /**
     * With an empty MAP_KEY the result is straight-line legs from source through each stop to
     * destination, e.g. A to W1 to B gives d(A,W1) + d(W1,B), returned at once. Otherwise a route
     * fetch starts in the background, this returns 0, and the UI step later writes distance,
     * display and amount into the row at selectedPosition.
     */
    private double distanceWithWaypoint(LatLng source, final LatLng destination, final JSONArray waypoints) throws Exception {
        if (MainActivity.MAP_KEY.equalsIgnoreCase("")) {
            double distanceTempHolder = 0;
            if (waypoints != null && waypoints.length() >= 1) {
                for (int i = 0; i < waypoints.length(); i++) {
                    distanceTempHolder += LocationTracker.distance_between(source, new LatLng(waypoints.getJSONObject(i).getDouble("lat"), waypoints.getJSONObject(i).getDouble("long")));
                    source = new LatLng(waypoints.getJSONObject(i).getDouble("lat"), waypoints.getJSONObject(i).getDouble("long"));
                }
                return distanceTempHolder + LocationTracker.distance_between(source, destination);
            } else
                return LocationTracker.distance_between(source, destination);
        } else {
            try {
                // source is reassigned in the loop above, so a separate local is needed for the
                // anonymous class to capture.
                LatLng origin = source;
                BaseFragment.PerformBackGroundTask(mContext, "Fetching Distance..", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        kmValue = LocationTracker.fetchDistanceUsingGoogleMap(origin, destination, waypoints);
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        if (kmValue != null && !kmValue.equals("")) {
                            // The fetched value is treated as metres: 15400 shows as 15.4 Kms and
                            // costs 15.4 × perkm.
                            distance = Double.parseDouble(kmValue);
                            dataRows.get(selectedPosition).put("distance", "" + MathHelper.roundConfig(distance + ""));
                            dataRows.get(selectedPosition).put("distance_display", MathHelper.roundConfig((distance / 1000) + "") + " Kms");
                            if(dataRows.get(selectedPosition).hasField("perkm") && dataRows.get(selectedPosition).getDouble("perkm") > 0) {
                                double travelAmount = (MathHelper.roundConfig((distance / 1000) + "").doubleValue()) * dataRows.get(selectedPosition).getDouble("perkm");
                                dataRows.get(selectedPosition).put("amount", MathHelper.roundConfig(travelAmount + ""));
                            }
                            notifyItemChanged(selectedPosition);
                        }
                        return null;
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return 0.0;
        }
    }

    /**
     * Opens the picker centred on the given point; the chosen location goes to onLocationSelected,
     * and any failure there is rethrown unchecked.
     */
    public void showLocationPickerDialog(double latTracker, double longTracker) {
        final LocationPicker pk = new LocationPicker(latTracker, longTracker, false);
        pk.setCallback(new LocationFetchCallBack() {
            @Override
            public void onFetched(Location location) {
                try {
                    onLocationSelected(new LatLng(location.getLatitude(), location.getLongitude()));
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        });
        // Shown with the support fragment manager of the main activity reached through AppScope.
        pk.show(new AppScope(mContext).main().getSupportFragmentManager(), "LocationPicker");
    }

    /**
     * Writes the comment text into note on every change, at the position set by the last bind.
     */
    private class CommentEditTextListener implements TextWatcher {
        private int position;

        public void updatePosition(int position) {
            this.position = position;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            dataRows.get(position).put("note", s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //leftBlank
        }

        @Override
        public void afterTextChanged(Editable s) {
            // leftBlank
        }

    }

    /**
     * Writes the invoice number into inv_no on every change, at the position set by the last bind.
     */
    private class InvNumberEditTextListener implements TextWatcher {
        private int position;

        public void updatePosition(int position) {
            this.position = position;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            dataRows.get(position).put("inv_no", s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //leftBlank
        }

        @Override
        public void afterTextChanged(Editable s) {
            // leftBlank
        }

    }

    /**
     * Writes the invoice tax id into inv_tax_id on every change, at the position set by the last
     * bind.
     */
    private class GstNumberEditTextListener implements TextWatcher {
        private int position;

        public void updatePosition(int position) {
            this.position = position;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            dataRows.get(position).put("inv_tax_id", s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //leftBlank
        }

        @Override
        public void afterTextChanged(Editable s) {
            // leftBlank
        }

    }

    /**
     * Writes the company tax id into company_tax_id on every change, at the position set by the
     * last bind.
     */
    private class CompanyGSTNumberEditTextListener implements TextWatcher {
        private int position;

        public void updatePosition(int position) {
            this.position = position;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            dataRows.get(position).put("company_tax_id", s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //leftBlank
        }

        @Override
        public void afterTextChanged(Editable s) {
            // leftBlank
        }

    }

    /**
     * Opens a date picker on today's date. The picked day is stored as display text and in
     * androidDayFormat under keys set by type: start goes to expense_date and start_date_disp, end
     * to end_date and end_date_disp, invoice to inv_date and invoice_date_disp. A ParseException
     * leaves those fields unchanged.
     */
    private void showDayPicker(Context context, final String type, final OEDataRow data) {
        Calendar cal = Calendar.getInstance();
        int mYear = cal.get(Calendar.YEAR);
        int mMonth = cal.get(Calendar.MONTH);
        int mDay = cal.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {

                // Builds the day, a three-letter month taken from the English month names,
                // and the year; for example, day 5 with month index 0 gives "5 Jan " followed by
                // the year. The parse below uses English rules, so it succeeds only when that text
                // matches androidDisplayDayFormat.
                String dateFormatted = selectedDay + " " + new DateFormatSymbols(Locale.ENGLISH).getMonths()[selectedMonth].substring(0, 3) + " " + selectedYear;
                //Convert to Service Date Format
                if (type.equalsIgnoreCase("start")) {
                    try {
                        Date date = new SimpleDateFormat(OEDate.androidDisplayDayFormat, Locale.ENGLISH).parse(dateFormatted);
                        String serviceFormat = new SimpleDateFormat(OEDate.androidDayFormat, Locale.ENGLISH).format(date);
                        data.put("expense_date", serviceFormat);
                        data.put("start_date_disp", dateFormatted);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else if (type.equalsIgnoreCase("end")) {
                    try {
                        Date date = new SimpleDateFormat(OEDate.androidDisplayDayFormat, Locale.ENGLISH).parse(dateFormatted);
                        String serviceFormat = new SimpleDateFormat(OEDate.androidDayFormat, Locale.ENGLISH).format(date);
                        data.put("end_date", serviceFormat);
                        data.put("end_date_disp", dateFormatted);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }else if (type.equalsIgnoreCase("invoice")) {
                    try {
                        Date date = new SimpleDateFormat(OEDate.androidDisplayDayFormat, Locale.ENGLISH).parse(dateFormatted);
                        String serviceFormat = new SimpleDateFormat(OEDate.androidDayFormat).format(date);
                        data.put("invoice_date_disp", dateFormatted);
                        data.put("inv_date", serviceFormat);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                // Only the stay dates change the amount, through recalculateStay.
                if (type.equalsIgnoreCase("start") || type.equalsIgnoreCase("end")) {
                    recalculateStay(data);
                }
                // The card redrawn is the one showing the row passed in.
                for (int i = 0; i < dataRows.size(); i++) {
                    if (dataRows.get(i) == data) {
                        refreshData(i);
                    }
                }
            }
        };
        // The month is zero-based in both Calendar and the dialog, so it is passed through as is.
        DatePickerDialog dateDialog = new DatePickerDialog(
                context, datePickerListener, mYear,
                mMonth, mDay);
        dateDialog.show();
    }


    /**
     * Shows a stored image full screen from the app's salesdiary external files folder. The main
     * frame's foreground is dimmed to alpha 220 while open and cleared on dismiss, and the popup
     * is posted to the drawer layout so it is shown from that view's message queue.
     */
    private static void showFullImagePopup(final Context ctx, final String imagePath) {
        LayoutInflater layoutInflater = (LayoutInflater) ctx.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.notification_detail, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        TouchImageView detailedImage = (TouchImageView) popupView.findViewById(R.id.notification_img);
        detailedImage.setImageURI(Uri.parse(new File(ctx.getExternalFilesDir("salesdiary") + "/" + imagePath).toString()));

        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
            }
        });

        new AppScope(ctx).main().mainframe.getForeground().setAlpha(220);
        new AppScope(ctx).main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(new AppScope(ctx).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);

            }
        });
    }

    /**
     * Redraws a single card.
     */
    private void refreshData(int position) {
        notifyItemChanged(position);
    }

    /**
     * Lists the intermediate stops, each as "area, zone". An in-memory destJsonArray wins over the
     * saved travel_path_locations JSON text, and the layout is cleared first so a rebind does not
     * add the stops twice.
     */
    private void showTravelPaths(OEDataRow destData, LinearLayout parentLayout) {
        try {
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            parentLayout.removeAllViews();
            JSONArray destJsonArray = new JSONArray();
            if (destData.hasField("destJsonArray")) {
                destJsonArray = (JSONArray) destData.get("destJsonArray");
            } else if (destData.hasField("travel_path_locations")) {
                destJsonArray = new JSONArray(destData.getString("travel_path_locations"));
            }
            if (destJsonArray.length() > 0) {
                for (int i = 0; i < destJsonArray.length(); i++) {
                    LinearLayout destinationLayout = (LinearLayout) layoutInflater.inflate(R.layout.travel_destinations_items, null);
                    TextView addressView = destinationLayout.findViewById(R.id.addressLine);
                    JSONObject address = destJsonArray.getJSONObject(i);
                    String addressText = "";
                    if (address.has("area")) {
                        addressText += address.getString("area") + ", ";
                    }
                    if (address.has("zone")) {
                        addressText += address.getString("zone");
                    }
                    addressView.setText(addressText);
                    parentLayout.addView(destinationLayout);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Fixes the grid's height so all bills show inside the card. Only the first item is measured
     * and every row is taken to be that tall, so the adapter needs at least one item, which the
     * caller ensures. With items 200 px tall, 6 items and 4 columns: 2 rows, 400 plus 75 gives
     * 475.
     */
    public void setGridViewHeightBasedOnChildren(GridView gridView, int numberOfColumns) {
        ListAdapter listAdapter = gridView.getAdapter();
        if (listAdapter == null)
            return;
        int totalItems = listAdapter.getCount();
        View view = null;
        int heightItem = 0;
        view = listAdapter.getView(0, view, gridView);
        // measure(0, 0) passes UNSPECIFIED for both sides, giving the item's natural size.
        view.measure(0, 0);
        heightItem = view.getMeasuredHeight();
        int numberOfRows;
        if (totalItems > numberOfColumns) {
            // Rounds up. For example, with 4 columns, 5 items give 2 rows and 8 items give 2. At 4
            // items or fewer the height of a single item is kept.
            numberOfRows = (totalItems + numberOfColumns - 1) / numberOfColumns;
            heightItem = (heightItem * numberOfRows);
        }
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        // 25 × 3 = 75 px are added to the measured height.
        int horizontal_spacing = 25;
        horizontal_spacing = 3 * horizontal_spacing;
        params.height = heightItem + horizontal_spacing;
        gridView.setLayoutParams(params);
    }

    /**
     * Sums amount over unsaved rows only, skipping rows with no amount; e.g. unsaved rows of 100
     * and 50 give "150.0".
     */
    private String calculateTotalValue() {
        double totalValueInAdvance = 0.0;
        for (OEDataRow row : dataRows) {
            if (!row.hasField("id")) {
                if (row.hasField("amount")) {
                    totalValueInAdvance += row.getDouble("amount");
                }
            }
        }
        return totalValueInAdvance + "";
    }

    /**
     * Holds one card's views. The five watchers are attached once here, repointed on every bind,
     * and never removed.
     */
    public class ExpenseDayListItem extends RecyclerView.ViewHolder {
        TextView expenseName;
        EditText expAmount;
        public AmountEditTextListener amountEditTextListener;
        EditText expComments;
        public CommentEditTextListener commentEditTextListener;
        EditText invoiceNumber;
        public InvNumberEditTextListener invNumberEditTextListener;
        EditText gstNumber;
        public GstNumberEditTextListener gstNumberEditTextListener;
        EditText companyGstNumber;
        public CompanyGSTNumberEditTextListener companyGSTNumberEditTextListener;
        TextView expType;
        TextView travelType;
        TextView stayType;
        TextView travelDistance;
        GridView billsGridView;
        TextView billImageTxt;
        LinearLayout gstHeading;
        LinearLayout gstDetailsLayout;
        LinearLayout travelLocationLayout;
        LinearLayout distancePickerLayout;
        LinearLayout computedDistanceLayout;
        CheckBox useSuggestedDistance;
        LinearLayout suggestedDistance;
        LinearLayout stayDetailsLayout;
        TextView fromLocation;
        TextView maxClaimDisplay;
        TextView toLocation;
        EditText stayLocation;
        EditText stayStartDate;
        EditText stayEndDate;
        EditText invoiceDate;
        LinearLayout travelMapParentLayout;
        TextView addDestination;
        TextView removeDestination;
        TextView noImageWarningText;
        LinearLayout approvalLayout;
        TextView amountFinalised;
        TextView status;
        RelativeLayout approveExpense;
        RelativeLayout rejectExpense;
        RelativeLayout cancelExpense;
        TextView suggestedTravelDistance;
        TextView computedFromTrack;
        ImageView info;
        ImageView unsynced;
        CardView meetReimbursibleLayout;
        CheckBox reimbursible;
        LinearLayout companyShareLayout;
        EditText companyShare;
        LinearLayout rejectReasonLayout;
        TextView rejectComments;
        TextView rejectReason;

        ExpenseDayListItem(View view, AmountEditTextListener amountEditTextListener, CommentEditTextListener commentEditTextListener, InvNumberEditTextListener invNumberEditTextListener, GstNumberEditTextListener gstNumberEditTextListener, CompanyGSTNumberEditTextListener companyGSTNumberEditTextListener) {
            super(view);
            expenseName = view.findViewById(R.id.expName);
            expAmount = view.findViewById(R.id.expAmount);
            this.amountEditTextListener = amountEditTextListener;
            expAmount.addTextChangedListener(amountEditTextListener);
            expAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // On losing focus the claim limit notice is rechecked against the row this
                    // holder shows.
                    int pos = getAdapterPosition();
                    if (!hasFocus && pos != RecyclerView.NO_POSITION) {
                        // A travel row with a per-km rate never shows the notice here, since its
                        // amount comes from distance.
                        if(dataRows.get(pos).hasField("exp_type") && dataRows.get(pos).getString("exp_type").equalsIgnoreCase("travel") && dataRows.get(pos).hasField("perkm") && dataRows.get(pos).getDouble("perkm") > 0) {
                            maxClaimDisplay.setVisibility(View.GONE);
                        } else {
                            // Other rows show the notice when amount exceeds claim_amount, e.g.
                            // 500 against a limit of 400.
                            if (dataRows.get(pos).hasField("claim_amount") && dataRows.get(pos).getDouble("amount") > dataRows.get(pos).getDouble("claim_amount")) {
                                maxClaimDisplay.setText("* Claim amount for this expense is " + MainActivity.currency_symbol + dataRows.get(pos).getDouble("claim_amount") + ".");
                                maxClaimDisplay.setVisibility(View.VISIBLE);
                            } else {
                                maxClaimDisplay.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            });

            expComments = view.findViewById(R.id.expComments);
            this.commentEditTextListener = commentEditTextListener;
            expComments.addTextChangedListener(commentEditTextListener);

            invoiceNumber = view.findViewById(R.id.invoiceNumber);
            this.invNumberEditTextListener = invNumberEditTextListener;
            invoiceNumber.addTextChangedListener(invNumberEditTextListener);

            gstNumber = view.findViewById(R.id.gstNumber);
            this.gstNumberEditTextListener = gstNumberEditTextListener;
            gstNumber.addTextChangedListener(gstNumberEditTextListener);

            companyGstNumber = view.findViewById(R.id.companyGstNumber);
            this.companyGSTNumberEditTextListener = companyGSTNumberEditTextListener;
            companyGstNumber.addTextChangedListener(companyGSTNumberEditTextListener);
            expType = view.findViewById(R.id.expType);
            travelType = view.findViewById(R.id.travelType);
            stayType = view.findViewById(R.id.stayType);
            travelDistance = view.findViewById(R.id.travelDistance);
            billsGridView = view.findViewById(R.id.billsGridView);
            billImageTxt = view.findViewById(R.id.billImageTxt);
            gstHeading = view.findViewById(R.id.gstHeading);
            gstDetailsLayout = view.findViewById(R.id.gstDetailsLayout);
            travelLocationLayout = view.findViewById(R.id.travelLocationLayout);
            distancePickerLayout = view.findViewById(R.id.distancePickerLayout);
            computedDistanceLayout = view.findViewById(R.id.computedDistanceLayout);
            useSuggestedDistance = view.findViewById(R.id.useSuggestedDistance);
            suggestedDistance = view.findViewById(R.id.suggestedDistance);
            stayDetailsLayout = view.findViewById(R.id.stayDetailsLayout);
            fromLocation = view.findViewById(R.id.fromLocation);
            maxClaimDisplay = view.findViewById(R.id.maxClaimDisplay);
            toLocation = view.findViewById(R.id.toLocation);
            stayLocation = view.findViewById(R.id.stayLocation);
            stayStartDate = view.findViewById(R.id.stayStartDate);
            stayEndDate = view.findViewById(R.id.stayEndDate);
            invoiceDate = view.findViewById(R.id.invoiceDate);
            travelMapParentLayout = view.findViewById(R.id.travelMapParentLayout);
            addDestination = view.findViewById(R.id.addDestination);
            removeDestination = view.findViewById(R.id.removeDestination);
            noImageWarningText = view.findViewById(R.id.noImageWarningText);
            approvalLayout = view.findViewById(R.id.approvalLayout);
            amountFinalised = view.findViewById(R.id.amountFinalised);
            status = view.findViewById(R.id.status);
            approveExpense = view.findViewById(R.id.approveExpense);
            rejectExpense = view.findViewById(R.id.rejectExpense);
            cancelExpense = view.findViewById(R.id.cancelExpense);
            suggestedTravelDistance = view.findViewById(R.id.suggestedTravelDistance);
            computedFromTrack = view.findViewById(R.id.computedFromTrack);
            info = view.findViewById(R.id.info);
            unsynced = view.findViewById(R.id.unsynced);
            meetReimbursibleLayout = view.findViewById(R.id.meetReimbursibleLayout);
            reimbursible = view.findViewById(R.id.reimbursible);
            companyShareLayout = view.findViewById(R.id.companyShareLayout);
            companyShare = view.findViewById(R.id.companyShare);
            rejectReasonLayout = view.findViewById(R.id.rejectReasonLayout);
            rejectComments = view.findViewById(R.id.rejectComments);
            rejectReason = view.findViewById(R.id.rejectReason);
        }
    }
    /**
     * Builds the approve or reject popup for one saved row; state selects the mode, compared
     * ignoring case. Approving needs a positive amount and rejecting needs a reason and a comment.
     * Either one sends a server call in the background, updates the local record when the reply
     * contains "success", then broadcasts SYNC_FINISH.
     */
    public void showApprovalPopup(final Context ctx, final OEDataRow record, final String state) throws Exception {
        LayoutInflater layoutInflater = (LayoutInflater) ctx.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.expense_approval, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView expenseState = popupView.findViewById(R.id.state);
        expenseState.setText(state);
        final EditText approvedAmount = popupView.findViewById(R.id.approvedAmount);
        final EditText tvComment = popupView.findViewById(R.id.tvComment);
        // Prefilled with the claimed amount, which the approver can change before approving.
        approvedAmount.setText(MathHelper.roundConfig(record.getString("amount")) + "");
        final ModifiedSearchableSpinner spinner = popupView.findViewById(R.id.rejectReasonSpinner);
        Button approveExpense = popupView.findViewById(R.id.btnApprove);
        Button cancelExpense = popupView.findViewById(R.id.btnCancel);
        // Reject mode shows the reason spinner, locks the amount and restyles the button.
        if (state.equalsIgnoreCase("reject expense")) {
            spinner.setVisibility(View.VISIBLE);
            approvedAmount.setEnabled(false);
            approveExpense.setText("Reject");
            approveExpense.setBackground(mContext.getResources().getDrawable(R.drawable.red_rounded));
            final List<SpinnerObject> rejectReasons = new ArrayList<>();
            // The placeholder's id "0" keeps reason_id at 0 until a real reason is chosen.
            rejectReasons.add(new SpinnerObject("0", "Select Reject Reason"));
            // Reasons are the activity types whose action_type is 'Expense Reject Reason'.
            List<OEDataRow> activityTypes = new BeatActivityTypeDB(mContext).selectRaw("action_type = 'Expense Reject Reason'");
            for (OEDataRow data : activityTypes) {
                rejectReasons.add(new SpinnerObject(data.getInt("id"), data.getString("name")));
            }
            ArrayAdapter<SpinnerObject> mDayAdapter = new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, rejectReasons);
            spinner.setAdapter(mDayAdapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    reason_id = Integer.parseInt("" + rejectReasons.get(pos).getId());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
        approveExpense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (state.equalsIgnoreCase("approve expense")) {
                    try {
                        // Empty or non-positive amounts give a toast instead; text that is not a
                        // number throws, is printed by the catch below, and the popup still
                        // closes.
                        if (!approvedAmount.getText().toString().equalsIgnoreCase("") && Double.parseDouble(approvedAmount.getText().toString()) > 0) {
                            final JSONObject params = new JSONObject();
                            params.put("expense_id", record.getInt("id"));
                            params.put("master_id", record.getM2ORecord("master_id").getID());
                            params.put("apprtype", "appr1");
                            params.put("app_amount", Double.parseDouble(approvedAmount.getText().toString()));
                            // A typed comment replaces the row's own note.
                            if (record.hasField("note")) {
                                params.put("note", record.getString("note"));
                            }
                            if (!tvComment.getText().toString().equalsIgnoreCase("")) {
                                params.put("note", tvComment.getText().toString());
                            }
                            BaseFragment.PerformAsyncTask(mContext, "Syncing Expense", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    OdooSyncResponse response = new OdooSyncResponse();
                                    String resp = new AppScope(mContext).getServerInstance().callCustomMethod("sales_expenses", "sales_expense_approve", params, null, null, null, response).get().result.toString();
                                    // Success is a substring test on the result text; the local
                                    // record is then marked approved at the first level and moved
                                    // to processing with the approved amount and note.
                                    if (resp.contains("success")) {
                                        OEValues values = new OEValues();
                                        values.put("app1_state", "approved");
                                        values.put("state", "processing");
                                        values.put("apr1_date", OEDate.getLocalDay());
                                        String note = "";
                                        if (record.hasField("note")) {
                                            note = record.getString("note");
                                        }
                                        if (!tvComment.getText().toString().equalsIgnoreCase("")) {
                                            note = tvComment.getText().toString();
                                        }
                                        values.put("app_amount", Double.parseDouble(approvedAmount.getText().toString()));
                                        values.put("note", note);
                                        new SaleExpenseDB(mContext).update(values, record.getInt("id"));
                                    }
                                    return resp;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    // The broadcast goes only to this app's package and marks the
                                    // expense sync as complete.
                                    Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                    intent.putExtra("status", "complete");
                                    intent.putExtra("expense_sync", "expense_sync");
                                    intent.setPackage(mContext.getPackageName());
                                    ctx.sendBroadcast(intent);
                                    Toast.makeText(mContext, "Expense is Approved!", Toast.LENGTH_SHORT).show();
                                    return null;
                                }
                            });
                        } else {
                            Toast.makeText(mContext, "Enter a valid Approved cost", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // The popup closes whether or not the call was started.
                    popupWindow.dismiss();
                    notifyItemChanged(selectedPosition);

                }else if (state.equalsIgnoreCase("reject expense")) {
                    // Rejecting needs a reason above 0 and a comment that is not empty.
                    if (reason_id > 0) {
                        try {
                            if (!tvComment.getText().toString().equalsIgnoreCase("")) {
                                JSONArray expense_dates = new JSONArray();
                                String[] dateListStr = record.getString("id").split(",");
                                for (int i = 0; i < dateListStr.length; i++) {
                                    expense_dates.put(Integer.parseInt(dateListStr[i]));
                                }
                                final JSONObject params = new JSONObject();
                                params.put("expense_id", record.getInt("id"));
                                params.put("master_id", record.getM2ORecord("master_id").getID());
                                params.put("reason_id", reason_id);
                                params.put("apprtype", "appr1");
                                String note = "";
                                if (!tvComment.getText().toString().equalsIgnoreCase("")) {
                                    note = tvComment.getText().toString();
                                }
                                params.put("note", note);
                                BaseFragment.PerformAsyncTask(mContext, "Syncing Expense", new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        OdooSyncResponse response = new OdooSyncResponse();
                                        String resp = new AppScope(mContext).getServerInstance().callCustomMethod("sales_expenses", "reject_sales_expense_v2", params, null, null, null, response).get().result.toString();
                                        if (resp.contains("success")) {
                                            OEValues values = new OEValues();
                                            values.put("app1_state", "rejected");
                                            values.put("apr1_date", OEDate.getLocalDay());
                                            values.put("state", "processing");
                                            values.put("reason_id", reason_id);
                                            String note = "";
                                            if (!tvComment.getText().toString().equalsIgnoreCase("")) {
                                                note = tvComment.getText().toString();
                                            }
                                            // A rejection stores an approved amount of 0.
                                            values.put("app_amount", 0);
                                            values.put("note", note);
                                            new SaleExpenseDB(mContext).update(values, record.getInt("id"));
                                        }
                                        return resp;
                                    }
                                }, new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                        intent.putExtra("status", "complete");
                                        intent.putExtra("expense_sync", "expense_sync");
                                        intent.setPackage(mContext.getPackageName());
                                        ctx.sendBroadcast(intent);
                                        Toast.makeText(mContext, "Expense is Rejected!", Toast.LENGTH_SHORT).show();
                                        return null;
                                    }
                                });
                            } else {
                                Toast.makeText(mContext, "Comments are Mandatory", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        Toast.makeText(ctx, "Select a valid Reason for Rejecting the expense.", Toast.LENGTH_SHORT).show();
                    }
                    popupWindow.dismiss();
                    notifyItemChanged(selectedPosition);
                }
            }
        });
        cancelExpense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
            }
        });

        new AppScope(ctx).main().mainframe.getForeground().setAlpha(220);
        new AppScope(ctx).main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(new AppScope(ctx).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);

            }
        });
    }

    /**
     * Shows the policy HTML in a full-screen WebView with JavaScript enabled, dimming the main
     * frame until the close button dismisses it.
     */
    public void showPolicyPopup(final Context ctx, final String desc) throws Exception {
        LayoutInflater layoutInflater = (LayoutInflater) ctx.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.policy_popup_view, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        final WebView webView = popupView.findViewById(R.id.policyWebView);
        ImageView popUpClose = popupView.findViewById(R.id.policypopuo_close);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadData(desc, "text/html", "UTF-8");
        webView.setWebChromeClient(new WebChromeClient());
        popupWindow.setFocusable(true);
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        popUpClose.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                popupWindow.dismiss();
            }
        });
        new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Opens a file in another app through a content URI from the provider named by the package
     * name plus ".provider", granting read access; any failure shows an alert instead of throwing.
     */
    private void startViewIntent(File pdfFile, String type) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".provider", pdfFile);
            intent.setDataAndType(uri, type);
            intent.setAction(Intent.ACTION_VIEW);

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mContext.startActivity(intent);
        } catch (Exception e) {
            SaleExpenseService.aLog.error(e);
            BaseFragment.ShowAlertDialog(mContext, "Opps!", "Failed to open file... Contact support team.");
        }
    }

    /**
     * Locks a field: not focusable, disabled, no cursor, no key listener, transparent background.
     */
    private void disableEditText(EditText editText) {
        editText.setFocusable(false);
        editText.setEnabled(false);
        editText.setCursorVisible(false);
        // The previous key listener is kept in a tag, so enableEditText can restore typing on a
        // recycled holder.
        if (editText.getKeyListener() != null) {
            // The tag key R.id.expAmount is used for every field locked here, not only the amount.
            editText.setTag(R.id.expAmount, editText.getKeyListener());
        }
        editText.setKeyListener(null);
        editText.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Restores typing; setFocusableInTouchMode(true) also makes the view focusable, and the saved
     * key listener is put back only when one was stored.
     */
    private void enableEditText(EditText editText) {
        editText.setEnabled(true);
        editText.setFocusableInTouchMode(true);
        editText.setCursorVisible(true);
        if (editText.getTag(R.id.expAmount) instanceof KeyListener) {
            editText.setKeyListener((KeyListener) editText.getTag(R.id.expAmount));
        }
    }
}
