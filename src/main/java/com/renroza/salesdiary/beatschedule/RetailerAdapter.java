/*
 * Binds a list of retailer rows for one beat to RecyclerView cards. Each card's status badge,
 * target progress, six visit indicators, order probability and background colour come from the
 * row's fields and from module flags read once at construction. A card tap does one of three
 * things: explains by toast why the retailer cannot be opened, runs an activation or
 * removal-approval flow that writes to the local database and starts a sync, or opens a detail
 * fragment with a bundle describing the beat and retailer. A static helper shows a six-box OTP
 * popup that generates, stores and checks a verification code. Both popups dim the main frame's
 * foreground to alpha 220, and every close path sets it back to 0.
 */
package com.renroza.salesdiary.beatschedule;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.CurrencyHelper;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.distributor.ConfigurableDistributorActionDialog;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.projects.ProjectDetails;
import com.renroza.salesdiary.retailer.ConfigurableRetailerActionsFragment;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.retailer.RetailerService;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.orm.OEValues;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Also registered as a view click listener and an item-touch adapter, but onClick and the move and
 * dismiss callbacks do no work. All card interaction goes through the listener set in
 * onBindViewHolder.
 */
public class RetailerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener,ItemTouchHelperAdapter {

    /**
     * Used for resources, database helpers and the main activity scope; setData may replace it
     * with a new context.
     */
    Context context;
    Bundle bundle;
    /**
     * Public and changed in place, both by setData and by onBindViewHolder, which can add a
     * retailer_monthly_achievement field to a row. Anyone holding this list sees those changes.
     */
    public List<OEDataRow> retailer_list;
    LayoutInflater inflter;
    /**
     * Ids supplied by the caller; beatplanid and territory_id are copied into the bundle passed to
     * the detail fragment when a card is opened.
     */
    int beatplanid,beatscheduleid,territory_id;
    /**
     * Default shared preferences; only the RetailerSequenceOrder key is read, at the moment a card
     * is opened.
     */
    SharedPreferences settings=null;
    /**
     * The feature flags below are looked up once from ModulesConfig in the constructor and setData
     * does not refresh them, so a module change only takes effect in a new adapter. This one makes
     * a tap on a removed retailer open the approve or reject popup instead of a toast.
     */
    boolean removal_approve=false;
    /**
     * With this on, an ordered retailer shows the green-call badge when its row's green_call flag
     * is true.
     */
    boolean green_call =false;
    /**
     * With this on, sequence number and name are coloured by the distance to the retailer's stored
     * coordinates.
     */
    boolean retailer_proximity=false;
    String calling_from;
    boolean retailerTargetEnabled;
    boolean otp_enabled;
    boolean retailerStatusEnabled;
    boolean simplifyUI;
    boolean showCode;
    /**
     * Controls the cash or credit icon chosen from payment_mode.
     */
    private final boolean feature_credit_limit;
    /**
     * Hides the sales history block, suppresses the Zero Sales badge, and lets the retailer code
     * replace the id.
     */
    private boolean no_sales;
    /**
     * Under strict verification, a retailer whose is_verified is false gets a yellow
     * verification-pending badge.
     */
    private boolean strictVerifyRetailer;
    /**
     * Day count shown in the Zero Sales reason. It comes from the first application row, or is 90;
     * it stays 0 if the constructor's lookup throws.
     */
    int zero_sale_days;
    /**
     * Switches the frequency row from order frequency to the row's visit_frequency.
     */
    boolean feature_retailer_visit_frequency;
    /**
     * Indicator colour flags: return turns digit 3 yellow, and sample turns digit 4 blue. Daily or
     * visit enables the digit 2 to 4 scheme. v2 enables the 0, 1, 2, 6+ scheme and keeps the last
     * six characters of a long value.
     */
    private final boolean feature_return_indicator;
    private final boolean feature_program_type;
    private final boolean feature_daily_indicator;
    private final boolean feature_visit_indicator;
    private final boolean feature_visit_indicator_v2;
    /**
     * Shows the prediction values layout on every card when on.
     */
    private final boolean feature_retailer_sale_prediction;
    private final boolean feature_retailer_status;
    /**
     * Lets a suspended retailer be reactivated through a confirmation dialog instead of only a
     * toast.
     */
    private final boolean feature_activate_suspended_retailer;
    private  final boolean feature_sample_indicator;

    /**
     * Keeps a reference to the given list, not a copy, so later changes to that list show up after
     * a notify.
     */
    public RetailerAdapter(Context ctx, List<OEDataRow> list, int beat_plan_id, int beat_schedule_id, int territory, String calling) {
        context = ctx;
        retailer_list = list;
        inflter = LayoutInflater.from(ctx);
        beatplanid=beat_plan_id;
        beatscheduleid=beat_schedule_id;
        territory_id=territory;
        this.settings = PreferenceManager.getDefaultSharedPreferences(context);
        calling_from=calling;
        // Each IsInstalled lookup runs once here per adapter; feature_retailer_status is read into
        // two fields that always hold the same value.
        removal_approve= ModulesConfig.IsInstalled("feature_beat_retailer_remove_approve",context);
        green_call= ModulesConfig.IsInstalled("feature_greencall",context);
        retailer_proximity = ModulesConfig.IsInstalled("feature_delivery_distance",context);
        retailerTargetEnabled = ModulesConfig.IsInstalled("feature_retailer_target",context);
        otp_enabled = ModulesConfig.IsInstalled("feature_verify_retailer_with_otp",context);
        retailerStatusEnabled = ModulesConfig.IsInstalled("feature_retailer_status",context);
        simplifyUI = ModulesConfig.IsInstalled("feature_retailer_simple_ui",context);
        showCode = ModulesConfig.IsInstalled("feature_retailer_display_code",context);
        feature_credit_limit = ModulesConfig.IsInstalled("feature_credit_limit",context);
        no_sales = ModulesConfig.IsInstalled("feature_no_sales", context);
        strictVerifyRetailer = ModulesConfig.IsInstalled("feature_verify_retailer_strict",context);
        try {
            List<OEDataRow> data= new ApplicationDB(context).select();
            // zero_sale_days is taken from the first application row only when the field is
            // present and positive. A stored 30 is used as is, while 0 or a negative value falls
            // back to 90, as does an empty table.
            if(data.size()>0 && data.get(0).hasField("zero_sale_days") && data.get(0).getInt("zero_sale_days")>0){
                zero_sale_days = data.get(0).getInt("zero_sale_days");
            }else{
                zero_sale_days =90;
            }
        } catch (Exception e) {
            // If select throws, zero_sale_days keeps the field default of 0, and a Zero Sales note
            // would read "Last 0 Days".
            e.printStackTrace();
        }
        feature_retailer_visit_frequency = ModulesConfig.IsInstalled("feature_retailer_visit_frequency",context);
        feature_return_indicator=ModulesConfig.IsInstalled("feature_return_indicator",context);
        feature_program_type=ModulesConfig.IsInstalled("feature_program_type",context);
        feature_daily_indicator=ModulesConfig.IsInstalled("feature_daily_indicator",context);
        feature_visit_indicator=ModulesConfig.IsInstalled("feature_visit_indicator",context);
        feature_visit_indicator_v2=ModulesConfig.IsInstalled("feature_visit_indicator_v2",context);
        feature_retailer_sale_prediction=ModulesConfig.IsInstalled("feature_retailer_sale_prediction",context);
        feature_retailer_status=ModulesConfig.IsInstalled("feature_retailer_status",context);
        feature_activate_suspended_retailer=ModulesConfig.IsInstalled("feature_activate_suspended_retailer",context);
        feature_sample_indicator = ModulesConfig.IsInstalled("feature_sample_indicator", context);
    }

    @Override
    public long getItemId(int id) {
        return 0;
    }

    @Override
    public int getItemCount() {
        // Returns the row count, 0 for an empty list; a null list makes size() throw.
        if(retailer_list.size()>0) {
            return retailer_list.size();
        }
        return 0;
    }
    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public void onItemDismiss(int position) {

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_retailer, parent, false);
        return new VHItem(view, context,viewType);
    }
    /**
     * Static so other screens can call it without an adapter. A null row shows an alert asking for
     * a master data sync and returns before any view is built. Otherwise the popup reads mobile
     * and id from the row, and the verify button reads the row again from RetailerDB.
     */
    public static void showVerificationPopup(Context ctx, OEDataRow retailer_rows) {
        if (retailer_rows == null) {
            BaseFragment.ShowAlertDialog(ctx, "Retailer Unavailable", "This Retailer is No Longer Available, Please Do Master Data Sync And Try Again");
            return;
        }
        LayoutInflater inflater_start = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view_start = inflater_start.inflate(R.layout.otp_verfication_popup, null);
        // WRAP_CONTENT popup; it is made focusable further down so the six EditTexts can take
        // keyboard input.
        final PopupWindow popUp = new PopupWindow(view_start, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final EditText verification_first = (EditText) view_start.findViewById(R.id.verification_first);
        final EditText verification_second = (EditText) view_start.findViewById(R.id.verification_second);
        final EditText verification_third = (EditText) view_start.findViewById(R.id.verification_third);
        final EditText verification_fourth = (EditText) view_start.findViewById(R.id.verification_fourth);
        final EditText verification_fifth = (EditText) view_start.findViewById(R.id.verification_fifth);
        final EditText verification_sixth = (EditText) view_start.findViewById(R.id.verification_sixth);
        TextView mobile_txv = (TextView) view_start.findViewById(R.id.mobile_txv);
        Button btn_verification = (Button) view_start.findViewById(R.id.btn_verification);
        Button btn_resend_sms = (Button) view_start.findViewById(R.id.btn_resend_sms);
        TextView cancelNumButton = (TextView) view_start.findViewById(R.id.cancelNumButton);

        btn_resend_sms.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                // A one-element array lets the background Callable set a flag that the reporting
                // Callable reads. A plain local boolean cannot be assigned from inside an
                // anonymous class.
                final boolean[] otpSent = {false};
                BaseFragment.PerformAsyncTask(ctx, "Generating OTP . . .", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        // Calls generateCustomOTP through RetailerDB.callMethod with the
                        // retailer's mobile number. It then stores the returned otp on the local
                        // retailer row so the verify button has a code to compare against.
                        try {
                            RetailerDB retailerDB = new RetailerDB(ctx);
                            OdooSyncResponse response = new OdooSyncResponse();
                            JSONObject enq = new JSONObject();
                            // The request carries the mobile number and a fixed type string that
                            // names the OTP's purpose.
                            enq.put("mobile", retailer_rows.getString("mobile"));
                            enq.put("type", "Outlet Verify OTP");
                            OdooSyncResponse syncNewResponse = retailerDB.callMethod("generateCustomOTP", enq, response);
                            OEValues retailerValues = new OEValues();
                            // If the result has no otp field or the call failed, this line throws
                            // into the catch below, so otpSent stays false.
                            retailerValues.put("otp", syncNewResponse.get().result.getString("otp"));
                            retailerDB.update(retailerValues, retailer_rows.getInt("id"));
                            // Set only after both the remote call and the local update succeed;
                            // any exception leaves it false and the failure toast is shown.
                            otpSent[0] = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        // Runs as the second Callable and reports the outcome the first one
                        // recorded in otpSent.
                        if (otpSent[0])
                            Toast.makeText(ctx, "OTP Sent", Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(ctx, "Unable to send OTP, please try again", Toast.LENGTH_SHORT).show();
                        return null;
                    }
                });
            }
        });
        mobile_txv.setText(retailer_rows.getString("mobile"));

        // Focus starts on the first box. The watchers below move it forward one box each time a
        // box gains text, so six keystrokes fill the code in order.
        verification_first.requestFocus();

        verification_first.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }


            @Override
            public void afterTextChanged(Editable edt) {
                // Checks the box's current text; deleting a digit does not move focus back to an
                // earlier box.
                if (verification_first.getText().length() > 0) {
                    verification_second.requestFocus();
                }
            }
        });


        verification_second.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable edt) {
                if (verification_second.getText().length() > 0) {
                    verification_third.requestFocus();
                }
            }
        });

        verification_third.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (verification_third.getText().length() > 0) {
                    verification_fourth.requestFocus();
                }
            }
        });

        verification_fourth.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable edt) {
                if (verification_fourth.getText().length() > 0) {
                    verification_fifth.requestFocus();
                }
            }
        });


        // The sixth box has no watcher, so focus stays there after the last digit is typed.
        verification_fifth.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable edt) {
                if (verification_fifth.getText().length() > 0) {
                    verification_sixth.requestFocus();
                }
            }
        });

        btn_verification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The code is the six boxes joined in order. Empty boxes add nothing, so filling
                // only four boxes yields a four-character string, which cannot match a
                // six-character stored otp.
                String verifyCode = verification_first.getText().toString() + verification_second.getText().toString() +
                        verification_third.getText().toString() + verification_fourth.getText().toString() +
                        verification_fifth.getText().toString() + verification_sixth.getText().toString();

                try {
                    // Reads the row again by id, so the comparison uses the otp stored by the most
                    // recent resend rather than the value in the row passed in.
                    OEDataRow retailer_list = new RetailerDB(ctx).select(retailer_rows.getInt("id"));
                    // The match ignores case, and an empty stored otp never matches, so
                    // verification fails until a code has been generated and saved.
                    if (!retailer_list.getString("otp").isEmpty() && retailer_list.getString("otp").equalsIgnoreCase(verifyCode)) {
                        OEValues retailerVerify = new OEValues();
                        retailerVerify.put("otp_verified", true);
                        try {
                            // otp_verified is written locally first. Then this retailer alone is
                            // synced in the background, and a SYNC_FINISH broadcast carrying
                            // retailer_sync lets listeners reload.
                            new RetailerDB(ctx).update(retailerVerify, retailer_rows.getInt("id"));
                            BaseFragment.PerformAsyncTask(ctx, "Verifying OTP", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    RetailerService.PerformSingleRetailerSync(ctx, retailer_list.getInt("id"), false);
                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                    intent.putExtra("retailer_sync", "retailer_sync");
                                    ctx.sendBroadcast(intent);
                                    return null;
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(ctx, "Invalid OTP !!!", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after both the match and the mismatch path, so the popup closes after any
                // attempt; the dismiss listener also clears the dim.
                new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                popUp.dismiss();

            }
        });
        cancelNumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                popUp.dismiss();
            }
        });
        // Focusable so the boxes can take keyboard input. However the popup is dismissed,
        // onDismiss resets the foreground alpha.
        popUp.setFocusable(true);
        popUp.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
            }
        });
        // Dims the main frame before the popup appears, using 220 out of the drawable alpha range
        // of 0 to 255.
        new AppScope(ctx).main().mainframe.getForeground().setAlpha(220);
        // Showing is posted to the drawer layout's message queue. It then runs after pending
        // layout work, and showAtLocation needs that parent attached to a window.
        new AppScope(ctx).main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popUp.showAtLocation(new AppScope(ctx).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Fills every widget of the card from the row at position. Holders are reused, so most blocks
     * set both the shown and the hidden state. An exception that escapes the inner try blocks
     * lands in the outer catch, and the widgets not yet reached keep whatever a previous bind set.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        try {
            // True only when the field exists and is true; it hides the last-order label and
            // exempts the row from the OTP check.
            boolean isLandmark=false;
            if(retailer_list.get(position).hasField("is_landmark") && retailer_list.get(position).getBoolean("is_landmark"))
                isLandmark = true;
            // The pending-delivery marker shows only for a positive count; a missing field or 0
            // hides it.
            if (retailer_list.get(position).hasField("pending_delivery") && retailer_list.get(position).getInt("pending_delivery") > 0) {
                ((VHItem) holder).layoutPendingDelivery.setVisibility(View.VISIBLE);
            } else {
                ((VHItem) holder).layoutPendingDelivery.setVisibility(View.GONE);
            }

            ((VHItem) holder).tvSequenceNo.setText(retailer_list.get(position).getString("sequence"));
            ((VHItem) holder).retailerName.setText(retailer_list.get(position).getString("name"));

            // The code replaces the numeric id when simplified UI, no-sales or show-code is on and
            // the row has a code field; in every other case the id is shown.
            if((simplifyUI || no_sales || showCode) && retailer_list.get(position).hasField("code")){
                ((VHItem) holder).tvRetailerId.setText(retailer_list.get(position).getString("code"));
            }else{
                ((VHItem) holder).tvRetailerId.setText(retailer_list.get(position).getString("id"));
            }

            // Non-landmarks get a "Last" label built from the configured new-order label;
            // landmarks hide it.
            if(!isLandmark) {
                ((VHItem) holder).lastOrderText.setText("Last "+ LabelConfigModel.SecondaryNewOrder+" : ");
                ((VHItem) holder).lastOrderText.setVisibility(View.VISIBLE);
            } else
                ((VHItem) holder).lastOrderText.setVisibility(View.GONE);
            // Distance colouring runs only with the proximity module; without it, this block does
            // not set the sequence and name colours.
            if(retailer_proximity) {
                // Coordinates are read through toString and parsed as doubles, defaulting to 0
                // when the field is absent.
                double partner_latitude = retailer_list.get(position).hasField("partner_latitude") ? Double.parseDouble(retailer_list.get(position).get("partner_latitude").toString()) : 0;
                double partner_longitude = retailer_list.get(position).hasField("partner_longitude") ? Double.parseDouble(retailer_list.get(position).get("partner_longitude").toString()) : 0;

                // When both coordinates are 0, no distance is requested and metre stays 0, which
                // lands in the primary-colour branch.
                int metre = 0;
                if (partner_latitude != 0 || partner_longitude != 0)
                    metre = MainActivity.getLocationTracker().getDistanceTo(partner_longitude, partner_latitude);
                // The alert colour applies when metre divided by 1000 reaches 500, or when metre
                // is negative. For example, 650000 gives 650 and alerts, while 12000 gives 12 and
                // stays primary.
                if (metre / (double) 1000 >= 500 || metre < 0) {
                    ((VHItem) holder).tvSequenceNo.setTextColor(context.getResources().getColor(R.color.colorAlertMessage));
                    ((VHItem) holder).retailerName.setTextColor(context.getResources().getColor(R.color.colorAlertMessage));
                }else {
                    ((VHItem) holder).tvSequenceNo.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                    ((VHItem) holder).retailerName.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                }
            }

            // class_type is upper-cased for display, so "a" shows as "A"; without the field the
            // class label is hidden.
            if(retailer_list.get(position).hasField("class_type")){
                ((VHItem) holder).tvRetailerClass.setText(retailer_list.get(position).getString("class_type").toUpperCase());
                ((VHItem) holder).tvRetailerClass.setVisibility(View.VISIBLE);
            }else{
                ((VHItem) holder).tvRetailerClass.setVisibility(View.GONE);
            }
            ((VHItem) holder).tvAchieved.setVisibility(View.GONE);
            // A separate try, so a bad target field only loses the progress block and not the rest
            // of the card.
            try {
                // Progress shows only with the target module and a positive monthly target; a
                // target of 0 is excluded here, so the division below never divides by zero.
                if (retailerTargetEnabled
                        && retailer_list.get(position).hasField("retailer_monthly_target")
                        && retailer_list.get(position).getInt("retailer_monthly_target") > 0) {
                    // A missing achievement is written into the row itself as 0, so the row keeps
                    // that field on later binds.
                    if (!retailer_list.get(position).hasField("retailer_monthly_achievement")) {
                        retailer_list.get(position).put("retailer_monthly_achievement", 0);
                    }
                    ((VHItem) holder).layoutPC.setVisibility(View.VISIBLE);
                    // The percentage is achievement over target, times 100. 4500 of 5000 gives 90,
                    // green above 80. 3000 gives 60, yellow above 50. 2000 gives 40, red.
                    double percentage = ((retailer_list.get(position).getDouble("retailer_monthly_achievement") / retailer_list.get(position).getDouble("retailer_monthly_target")) * 100);
                    ((VHItem) holder).tvAchievementText.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(retailer_list.get(position).getInt("retailer_monthly_achievement")));
                    ((VHItem) holder).tvMonthlyTargetText.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(retailer_list.get(position).getInt("retailer_monthly_target")));
                    ((VHItem) holder).progressPC.setProgress((float) percentage);
                    if (percentage > 80) {
                        ((VHItem) holder).progressPC.setProgressColor(context.getResources().getColor(R.color.colorGreen));
                        ((VHItem) holder).tvAchievementText.setTextColor(context.getResources().getColor(R.color.colorGreen));
                    } else if (percentage > 50) {
                        ((VHItem) holder).progressPC.setProgressColor(context.getResources().getColor(R.color.colorYellow));
                        ((VHItem) holder).tvAchievementText.setTextColor(context.getResources().getColor(R.color.colorYellow));
                    } else {
                        ((VHItem) holder).progressPC.setProgressColor(context.getResources().getColor(R.color.colorRed));
                        ((VHItem) holder).tvAchievementText.setTextColor(context.getResources().getColor(R.color.colorRed));
                    }
                } else {
                    ((VHItem) holder).layoutPC.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Rows without retailer_type show the fixed text "Type not set".
            String retailerType = (retailer_list.get(position).hasField("retailer_type")) ? retailer_list.get(position).getString("retailer_type") : "Type not set";
            ((VHItem) holder).tvOutletType.setText(retailerType);
            // Program type shows only with its module and a non-empty value; both its layout and
            // its label are toggled together.
            if(feature_program_type && retailer_list.get(position).hasField("program_type") &&
                    retailer_list.get(position).getString("program_type").length()>0){
                ((VHItem) holder).layoutProgramType.setVisibility(View.VISIBLE);
                ((VHItem) holder).tvProgramType.setVisibility(View.VISIBLE);
                ((VHItem) holder).tvProgramType.setText(retailer_list.get(position).getString("program_type"));
            }else{
                ((VHItem) holder).layoutProgramType.setVisibility(View.GONE);
                ((VHItem) holder).tvProgramType.setVisibility(View.GONE);
            }

            // A Suspended status takes precedence over OTP: a suspended row counts as OTP done.
            // Otherwise OTP is pending only for a non-landmark, with the OTP module on, whose
            // otp_verified is missing or false.
            boolean suspended = false;
            boolean otpDone = true;

            if (retailer_list.get(position).hasField("status")
                    && !retailer_list.get(position).getString("status").equalsIgnoreCase("")
                    && retailer_list.get(position).getString("status").equalsIgnoreCase("Suspended")) {
                suspended=true;
                otpDone = true;
            }else  if (!isLandmark && otp_enabled && (
                    !retailer_list.get(position).hasField("otp_verified") || (retailer_list.get(position).hasField("otp_verified") && !retailer_list.get(position).getBoolean("otp_verified")))) {
                suspended= false;
                otpDone = false;
            } else {
                suspended= false;
                otpDone = true;
            }

            // With the credit-limit module, payment_mode "cash" in any case shows the cash icon.
            // Any other non-empty mode shows the credit icon; an empty or missing mode hides it.
            if(feature_credit_limit) {
                if (retailer_list.get(position).hasField("payment_mode") && !retailer_list.get(position).getString("payment_mode").equalsIgnoreCase("")) {
                    if (retailer_list.get(position).getString("payment_mode").equalsIgnoreCase("cash")) {
                        ((VHItem) holder).outletTypeIndicator.setImageResource(R.drawable.ic_cash_outlet_01);
                    } else {
                        ((VHItem) holder).outletTypeIndicator.setImageResource(R.drawable.ic_credit_limit_01);
                    }
                    ((VHItem) holder).outletTypeIndicator.setVisibility(View.VISIBLE);
                } else {
                    ((VHItem) holder).outletTypeIndicator.setVisibility(View.GONE);
                }
            }else{
                ((VHItem) holder).outletTypeIndicator.setVisibility(View.GONE);
            }
            // Badge precedence: the first matching branch wins, in the order inactive, removed,
            // suspended, OTP pending, strict verification, zero sales, then status Inactive,
            // Degrowth or New. Otherwise the badge is hidden, as it also is for landmarks. Its
            // click listener is cleared first, so only the OTP-pending branch ends up clickable.
            // is_landmark is read here without the hasField check used for isLandmark.
            if(!retailer_list.get(position).getBoolean("is_landmark")) {
                ((VHItem) holder).layoutStatus.setOnClickListener(null);
                ((VHItem) holder).layoutStatus.setClickable(false);
                if (retailer_list.get(position).hasField("active") && !retailer_list.get(position).getBoolean("active")) {
                    ((VHItem) holder).tvStatus.setBackground(context.getDrawable(R.drawable.rounded_corner_red));
                    ((VHItem) holder).tvStatus.setText("In Active");
                    ((VHItem) holder).note_txv.setText("This Retailer is Inactive");
                    ((VHItem) holder).layoutStatus.setVisibility(View.VISIBLE);
                } else if (retailer_list.get(position).hasField("remove") && retailer_list.get(position).getBoolean("remove")) {
                    ((VHItem) holder).tvStatus.setBackground(context.getDrawable(R.drawable.rounded_corner_red));
                    ((VHItem) holder).tvStatus.setText("REMOVED");
                    // The removal reason comes from comment when present; otherwise the note is
                    // cleared, so a reused card keeps no old text.
                    if (retailer_list.get(position).hasField("comment"))
                        ((VHItem) holder).note_txv.setText("Reason : " + retailer_list.get(position).getString("comment"));
                    else
                        ((VHItem) holder).note_txv.setText("");
                    ((VHItem) holder).layoutStatus.setVisibility(View.VISIBLE);
                } else if (suspended) {
                    ((VHItem) holder).tvStatus.setBackground(context.getDrawable(R.drawable.rounded_corner_red));
                    ((VHItem) holder).tvStatus.setText("Suspended");
                    ((VHItem) holder).layoutStatus.setOnClickListener(null);
                    // Finds the activity types whose action_type is 'Retailer Suspend' and joins
                    // their ids with ", ", so ids 3 and 7 give "3, 7" for the IN clause below.
                    List<OEDataRow> data = new BeatActivityTypeDB(context).selectRaw("action_type = 'Retailer Suspend'");
                    if (data.size() > 0) {
                        StringBuilder type_ids = new StringBuilder();
                        int counter = 0;
                        for (OEDataRow row : data) {
                            if (counter == 0)
                                type_ids.append(row.getInt("id"));
                            else {
                                type_ids.append(", ").append(row.getInt("id"));
                            }
                            counter++;
                        }
                        // The newest order by device_time for this retailer with one of those
                        // types supplies the suspension reason; with no such order the note names
                        // the admin. When no suspend activity type exists at all, this branch
                        // leaves the note as it was.
                        List<OEDataRow> order_data = new BeatOrdersDB(context).selectRaw("retailer_id = " + retailer_list.get(position).getInt("id") + " AND type_id in (" + type_ids + ")", " Order By device_time desc");
                        if (order_data.size() > 0) {
                            ((VHItem) holder).note_txv.setText("Reason : " + order_data.get(0).getString("comments"));
                        } else {
                            ((VHItem) holder).note_txv.setText("Reason : Suspended By Admin");
                        }
                    }
                    ((VHItem) holder).layoutStatus.setVisibility(View.VISIBLE);
                } else if (!otpDone && !retailer_list.get(position).getBoolean("is_verified") && otp_enabled) {
                    ((VHItem) holder).tvStatus.setBackground(context.getDrawable(R.drawable.rounded_corner_red));
                    ((VHItem) holder).tvStatus.setText("Verify OTP");
                    ((VHItem) holder).note_txv.setText("Note : Kindly Verify the "+ LabelConfigModel.Retailer+" via OTP");
                    ((VHItem) holder).layoutStatus.setVisibility(View.VISIBLE);
                    ((VHItem) holder).layoutStatus.setOnClickListener(new SingleClickListener() {
                        // Tapping the OTP badge starts verification for the row at the bound
                        // position through the retailer actions fragment.
                        @Override
                        public void onClicked(View v) throws Exception {
                            ConfigurableRetailerActionsFragment.startOTPVerification(context, retailer_list.get(position));
                        }
                    });
                } else if (strictVerifyRetailer && !retailer_list.get(position).getBoolean("is_verified")) {
                    // Under strict verification the note always reads verification pending. The
                    // badge title says whether OTP is done, not done, or not in use.
                    if (otp_enabled && otpDone) {
                        ((VHItem) holder).tvStatus.setBackground(context.getDrawable(R.drawable.rounded_corner_yellow));
                        ((VHItem) holder).tvStatus.setText("" + "OTP Verified");
                        ((VHItem) holder).note_txv.setText("Note : "+ LabelConfigModel.Retailer+" " + "verification Pending");
                        ((VHItem) holder).layoutStatus.setVisibility(View.VISIBLE);
                        ((VHItem) holder).layoutStatus.setOnClickListener(null);
                    } else if (otp_enabled) {
                        ((VHItem) holder).tvStatus.setBackground(context.getDrawable(R.drawable.rounded_corner_yellow));
                        ((VHItem) holder).tvStatus.setText("OTP NOT Verified");
                        ((VHItem) holder).note_txv.setText("Note : "+ LabelConfigModel.Retailer+" " + "verification Pending");
                        ((VHItem) holder).layoutStatus.setVisibility(View.VISIBLE);
                        ((VHItem) holder).layoutStatus.setOnClickListener(null);
                    } else {
                        ((VHItem) holder).tvStatus.setBackground(context.getDrawable(R.drawable.rounded_corner_yellow));
                        ((VHItem) holder).tvStatus.setText("" + "Not Verified");
                        ((VHItem) holder).note_txv.setText("Note : "+ LabelConfigModel.Retailer+" " + "verification Pending");
                        ((VHItem) holder).layoutStatus.setVisibility(View.VISIBLE);
                        ((VHItem) holder).layoutStatus.setOnClickListener(null);
                    }
                } else if (!no_sales && retailer_list.get(position).hasField("zero_sales") && retailer_list.get(position).getBoolean("zero_sales")) {
                    ((VHItem) holder).tvStatus.setBackground(context.getDrawable(R.drawable.rounded_corner_yellow));
                    ((VHItem) holder).tvStatus.setText("Zero Sales");
                    ((VHItem) holder).note_txv.setText("Reason : No "+LabelConfigModel.SecondaryNewOrder+" for Last " + (zero_sale_days) + " Days");
                    ((VHItem) holder).layoutStatus.setVisibility(View.VISIBLE);
                } else if (retailer_list.get(position).getString("status").equalsIgnoreCase("Inactive")) {
                    ((VHItem) holder).tvStatus.setBackground(context.getDrawable(R.drawable.rounded_corner_red));
                    ((VHItem) holder).tvStatus.setText("  Inactive  ");
                    ((VHItem) holder).layoutStatus.setVisibility(View.VISIBLE);
                    ((VHItem) holder).note_txv.setText("");
                } else if (retailer_list.get(position).getString("status").equalsIgnoreCase("Degrowth")) {
                    ((VHItem) holder).tvStatus.setBackground(context.getDrawable(R.drawable.round_corner_orange));
                    ((VHItem) holder).tvStatus.setText("  Degrowth  ");
                    ((VHItem) holder).layoutStatus.setVisibility(View.VISIBLE);
                    ((VHItem) holder).note_txv.setText("");
                } else if (retailer_list.get(position).getString("status").equalsIgnoreCase("New")) {
                    ((VHItem) holder).tvStatus.setBackground(context.getDrawable(R.drawable.rounded_corner_green));
                    ((VHItem) holder).tvStatus.setText("  New  ");
                    ((VHItem) holder).layoutStatus.setVisibility(View.VISIBLE);
                    ((VHItem) holder).note_txv.setText("Note : Kindly Place "+ LabelConfigModel.SecondaryNewOrder+" in the Newly Created Retailer");
                } else {
                    ((VHItem) holder).layoutStatus.setVisibility(View.GONE);
                }
            }else{
                ((VHItem) holder).layoutStatus.setVisibility(View.GONE);
            }

            // target defaults to "0", and the label is hidden when the value equals "0". Any other
            // string, such as "0.0", is shown as is.
            String target = "0";
            if (retailer_list.get(position).hasField("target")) {
                target = retailer_list.get(position).getString("target");
            }
            if (target.equalsIgnoreCase("0")) {
                ((VHItem) holder).tvTarget.setVisibility(View.GONE);
            } else {
                ((VHItem) holder).tvTarget.setVisibility(View.VISIBLE);
                ((VHItem) holder).tvTarget.setText(target);
            }
            // The address joins street, street2 and the area name with " , ", adding the separator
            // only after a non-empty part. Street "12 Main", no street2 and area "North" give "12
            // Main , North".
            String address = "";
            if (retailer_list.get(position).hasField("street"))
                address = address + retailer_list.get(position).getString("street");
            if (retailer_list.get(position).hasField("street2")) {
                if (address.equals("")) {
                    address = address + retailer_list.get(position).getString("street2");
                } else {
                    address = address + " , " + retailer_list.get(position).getString("street2");
                }
            }
            // The area row is used only when the field, its value and the browsed row all exist;
            // browse() is called once in the check and again to fetch the row.
            OEM2ORecord m2ORecord = retailer_list.get(position).getM2ORecord("area_id");
            if (retailer_list.get(position).hasField("area_id") && m2ORecord != null
                    && retailer_list.get(position).getM2ORecord("area_id").getValue() != null
                    && retailer_list.get(position).getM2ORecord("area_id").browse()!= null) {
                OEDataRow area_data = m2ORecord.browse();
                if(area_data.hasField("name")) {
                    if (address.equals("")) {
                        address = address + area_data.getString("name");
                    } else {
                        address = address + " , " + area_data.getString("name");
                    }
                }
            }
            ((VHItem) holder).tvRetailerAddress.setText(address);

            // key_outlet is read without hasField; the badge shows the configured key-outlet label
            // in upper case.
            if(retailer_list.get(position).getBoolean("key_outlet")){
                ((VHItem) holder).key_outlet.setVisibility(View.VISIBLE);
                ((VHItem) holder).keyOutletText.setText(LabelConfigModel.KeyOutlet.toUpperCase());
            }else{
                ((VHItem) holder).key_outlet.setVisibility(View.GONE);
            }

            // visit_status chooses one of three layouts. Ordered shows the amount from order_taken
            // and possibly the green-call badge. Zero Sales shows activity_name in the authorize
            // label. Anything else shows neither and turns the distance text grey.
            if (retailer_list.get(position).getString("visit_status").equals("Ordered")) {
                ((VHItem) holder).layoutAmount.setVisibility(View.VISIBLE);
                ((VHItem) holder).tvAmount.setText(retailer_list.get(position).getString("order_taken"));
                ((VHItem) holder).tvAuthorize.setVisibility(View.GONE);
                ((VHItem) holder).tvDistance.setTextColor(context.getResources().getColor(R.color.colorPink));
                // Green call shows only when both the module and the row's green_call flag are on;
                // each other path hides it.
                if (green_call) {
                    if (retailer_list.get(position).getBoolean("green_call"))
                        ((VHItem) holder).tvGreenCall.setVisibility(View.VISIBLE);
                    else
                        ((VHItem) holder).tvGreenCall.setVisibility(View.GONE);
                }
                else
                    ((VHItem) holder).tvGreenCall.setVisibility(View.GONE);
            } else if (retailer_list.get(position).getString("visit_status").equals("Zero Sales")) {
                ((VHItem) holder).tvAuthorize.setText(retailer_list.get(position).getString("activity_name"));
                ((VHItem) holder).tvDistance.setTextColor(context.getResources().getColor(R.color.colorPink));
                ((VHItem) holder).layoutAmount.setVisibility(View.GONE);
                ((VHItem) holder).tvAuthorize.setVisibility(View.VISIBLE);
                ((VHItem) holder).tvGreenCall.setVisibility(View.GONE);
            }else {
                ((VHItem) holder).tvDistance.setTextColor(context.getResources().getColor(R.color.colorGray));
                ((VHItem) holder).layoutAmount.setVisibility(View.GONE);
                ((VHItem) holder).tvAuthorize.setVisibility(View.GONE);
                ((VHItem) holder).tvGreenCall.setVisibility(View.GONE);
            }

            // weekly_indicator is read as six slots, one character per slot, painted left to right
            // into indicator1 to indicator6; an empty value greys all six.
            String rectindicator = retailer_list.get(position).getString("weekly_indicator");
            if (rectindicator.equalsIgnoreCase("")) {
                ((VHItem) holder).indicator1.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                ((VHItem) holder).indicator2.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                ((VHItem) holder).indicator3.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                ((VHItem) holder).indicator4.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                ((VHItem) holder).indicator5.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                ((VHItem) holder).indicator6.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
            } else {
                // Normalise the indicator to exactly six characters
                if (rectindicator.length() > 6) {
                    // Longer values are cut to six characters. With v2 the last six are kept, so
                    // "1234567" becomes "234567"; otherwise the first six, giving "123456".
                    if (feature_visit_indicator_v2)
                        rectindicator = rectindicator.substring(rectindicator.length() - 6);
                    else
                        rectindicator = rectindicator.substring(0, 6);
                } else if (rectindicator.length() < 6) {
                    // Shorter values are left-padded with '0', so "21" becomes "000021" and the
                    // given digits fill the last slots.
                    int padding = 6 - rectindicator.length();
                    for (int i = 0; i < padding; i++) {
                        rectindicator = "0" + rectindicator;
                    }
                }
                // Daily or visit scheme, per slot: 4 is blue with the sample module or green
                // without it. 3 is yellow with the return module or green without it. 2 is green,
                // and anything else, including 0 and 1, is red. This scheme takes priority when
                // the v2 flag is also on.
                if (feature_daily_indicator || feature_visit_indicator) {
                    if (rectindicator.substring(0, 1).equalsIgnoreCase("4")) {
                        if (feature_sample_indicator)
                            ((VHItem) holder).indicator1.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                        else
                            ((VHItem) holder).indicator1.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }
                    else if (rectindicator.substring(0, 1).equalsIgnoreCase("3")) {
                        if (feature_return_indicator)
                            ((VHItem) holder).indicator1.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                        else
                            ((VHItem) holder).indicator1.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }else if (rectindicator.substring(0, 1).equalsIgnoreCase("2"))
                        ((VHItem) holder).indicator1.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    else
                        ((VHItem) holder).indicator1.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_red));

                    // Slot two, coloured by the same rules as slot one; slots three to six below
                    // repeat them for their own character.
                    if (rectindicator.substring(1, 2).equalsIgnoreCase("4")) {
                        if (feature_sample_indicator)
                            ((VHItem) holder).indicator2.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                        else
                            ((VHItem) holder).indicator2.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }
                    else if (rectindicator.substring(1, 2).equalsIgnoreCase("3")) {
                        if (feature_return_indicator)
                            ((VHItem) holder).indicator2.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                        else
                            ((VHItem) holder).indicator2.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }else if (rectindicator.substring(1, 2).equalsIgnoreCase("2"))
                        ((VHItem) holder).indicator2.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    else
                        ((VHItem) holder).indicator2.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_red));

                    if (rectindicator.substring(2, 3).equalsIgnoreCase("4")) {
                        if (feature_sample_indicator)
                            ((VHItem) holder).indicator3.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                        else
                            ((VHItem) holder).indicator3.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }
                    else if (rectindicator.substring(2, 3).equalsIgnoreCase("3")) {
                        if (feature_return_indicator)
                            ((VHItem) holder).indicator3.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                        else
                            ((VHItem) holder).indicator3.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }else if (rectindicator.substring(2, 3).equalsIgnoreCase("2"))
                        ((VHItem) holder).indicator3.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    else
                        ((VHItem) holder).indicator3.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_red));

                    if (rectindicator.substring(3, 4).equalsIgnoreCase("4")){
                        if (feature_sample_indicator)
                            ((VHItem) holder).indicator4.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                        else
                            ((VHItem) holder).indicator4.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }
                    else if (rectindicator.substring(3, 4).equalsIgnoreCase("3")){
                        if (feature_return_indicator)
                            ((VHItem) holder).indicator4.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                        else
                            ((VHItem) holder).indicator4.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }else if (rectindicator.substring(3, 4).equalsIgnoreCase("2"))
                        ((VHItem) holder).indicator4.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    else
                        ((VHItem) holder).indicator4.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_red));

                    if (rectindicator.substring(4, 5).equalsIgnoreCase("4")){
                        if (feature_sample_indicator)
                            ((VHItem) holder).indicator5.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                        else
                            ((VHItem) holder).indicator5.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }

                    else if (rectindicator.substring(4, 5).equalsIgnoreCase("3")){
                        if (feature_return_indicator)
                            ((VHItem) holder).indicator5.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                        else
                            ((VHItem) holder).indicator5.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }else if (rectindicator.substring(4, 5).equalsIgnoreCase("2"))
                        ((VHItem) holder).indicator5.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    else
                        ((VHItem) holder).indicator5.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_red));

                    if (rectindicator.substring(5, 6).equalsIgnoreCase("4")){
                        if (feature_sample_indicator)
                            ((VHItem) holder).indicator6.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                        else
                            ((VHItem) holder).indicator6.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }
                    else if (rectindicator.substring(5, 6).equalsIgnoreCase("3")){
                        if (feature_return_indicator)
                            ((VHItem) holder).indicator6.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                        else
                            ((VHItem) holder).indicator6.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }else if (rectindicator.substring(5, 6).equalsIgnoreCase("2"))
                        ((VHItem) holder).indicator6.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    else
                        ((VHItem) holder).indicator6.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_red));
                } else if (feature_visit_indicator_v2) {
                    // v2 scheme, per slot: 0 grey, 1 yellow, 2 dark blue, 6 to 9 green, and 3 to 5
                    // grey. Integer.parseInt throws on a non-digit character, which ends binding
                    // through the outer catch.
                    if (rectindicator.substring(0, 1).equalsIgnoreCase("0"))
                        ((VHItem) holder).indicator1.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    else if (Integer.parseInt(rectindicator.substring(0, 1)) == 1)
                        ((VHItem) holder).indicator1.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                    else if (Integer.parseInt(rectindicator.substring(0, 1)) == 2)
                        ((VHItem) holder).indicator1.setBackground(context.getResources().getDrawable(R.drawable.no_sale_rounded_corner_darkblue));
                    else if (Integer.parseInt(rectindicator.substring(0, 1)) >= 6)
                        ((VHItem) holder).indicator1.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    else
                        ((VHItem) holder).indicator1.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));

                    if (rectindicator.substring(1, 2).equalsIgnoreCase("0"))
                        ((VHItem) holder).indicator2.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    else if (Integer.parseInt(rectindicator.substring(1, 2)) == 1)
                        ((VHItem) holder).indicator2.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                    else if (Integer.parseInt(rectindicator.substring(1, 2)) == 2)
                        ((VHItem) holder).indicator2.setBackground(context.getResources().getDrawable(R.drawable.no_sale_rounded_corner_darkblue));
                    else if (Integer.parseInt(rectindicator.substring(1, 2)) >= 6)
                        ((VHItem) holder).indicator2.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    else
                        ((VHItem) holder).indicator2.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));

                    if (rectindicator.substring(2, 3).equalsIgnoreCase("0"))
                        ((VHItem) holder).indicator3.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    else if (Integer.parseInt(rectindicator.substring(2, 3)) ==  1)
                        ((VHItem) holder).indicator3.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                    else if (Integer.parseInt(rectindicator.substring(2, 3)) ==  2)
                        ((VHItem) holder).indicator3.setBackground(context.getResources().getDrawable(R.drawable.no_sale_rounded_corner_darkblue));
                    else if (Integer.parseInt(rectindicator.substring(2, 3)) >=  6)
                        ((VHItem) holder).indicator3.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    else
                        ((VHItem) holder).indicator3.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));

                    if (rectindicator.substring(3, 4).equalsIgnoreCase("0"))
                        ((VHItem) holder).indicator4.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    else if (Integer.parseInt(rectindicator.substring(3, 4)) ==  1)
                        ((VHItem) holder).indicator4.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                    else if (Integer.parseInt(rectindicator.substring(3, 4)) ==  2)
                        ((VHItem) holder).indicator4.setBackground(context.getResources().getDrawable(R.drawable.no_sale_rounded_corner_darkblue));
                    else if (Integer.parseInt(rectindicator.substring(3, 4)) >=  6)
                        ((VHItem) holder).indicator4.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    else
                        ((VHItem) holder).indicator4.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));

                    if (rectindicator.substring(4, 5).equalsIgnoreCase("0"))
                        ((VHItem) holder).indicator5.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    else if (Integer.parseInt(rectindicator.substring(4, 5)) ==  1)
                        ((VHItem) holder).indicator5.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                    else if (Integer.parseInt(rectindicator.substring(4, 5)) ==  2)
                        ((VHItem) holder).indicator5.setBackground(context.getResources().getDrawable(R.drawable.no_sale_rounded_corner_darkblue));
                    else if (Integer.parseInt(rectindicator.substring(4, 5)) >=  6)
                        ((VHItem) holder).indicator5.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    else
                        ((VHItem) holder).indicator5.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));

                    if (rectindicator.substring(5, 6).equalsIgnoreCase("0"))
                        ((VHItem) holder).indicator6.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    else if (Integer.parseInt(rectindicator.substring(5, 6)) ==  1)
                        ((VHItem) holder).indicator6.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                    else if (Integer.parseInt(rectindicator.substring(5, 6)) ==  2)
                        ((VHItem) holder).indicator6.setBackground(context.getResources().getDrawable(R.drawable.no_sale_rounded_corner_darkblue));
                    else if (Integer.parseInt(rectindicator.substring(5, 6)) >=  6)
                        ((VHItem) holder).indicator6.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    else
                        ((VHItem) holder).indicator6.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                } else {
                    // Default scheme, per slot: 0 grey, 1 blue, and any other character green.
                    if (rectindicator.substring(0, 1).equalsIgnoreCase("0"))
                        ((VHItem) holder).indicator1.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    else if (rectindicator.substring(0, 1).equalsIgnoreCase("1"))
                        ((VHItem) holder).indicator1.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                    else
                        ((VHItem) holder).indicator1.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));

                    if (rectindicator.substring(1, 2).equalsIgnoreCase("0"))
                        ((VHItem) holder).indicator2.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    else if (rectindicator.substring(1, 2).equalsIgnoreCase("1"))
                        ((VHItem) holder).indicator2.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                    else
                        ((VHItem) holder).indicator2.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));

                    if (rectindicator.substring(2, 3).equalsIgnoreCase("0"))
                        ((VHItem) holder).indicator3.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    else if (rectindicator.substring(2, 3).equalsIgnoreCase("1"))
                        ((VHItem) holder).indicator3.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                    else
                        ((VHItem) holder).indicator3.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));

                    if (rectindicator.substring(3, 4).equalsIgnoreCase("0"))
                        ((VHItem) holder).indicator4.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    else if (rectindicator.substring(3, 4).equalsIgnoreCase("1"))
                        ((VHItem) holder).indicator4.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                    else
                        ((VHItem) holder).indicator4.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));

                    if (rectindicator.substring(4, 5).equalsIgnoreCase("0"))
                        ((VHItem) holder).indicator5.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    else if (rectindicator.substring(4, 5).equalsIgnoreCase("1"))
                        ((VHItem) holder).indicator5.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                    else
                        ((VHItem) holder).indicator5.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));

                    if (rectindicator.substring(5, 6).equalsIgnoreCase("0"))
                        ((VHItem) holder).indicator6.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    else if (rectindicator.substring(5, 6).equalsIgnoreCase("1"))
                        ((VHItem) holder).indicator6.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                    else
                        ((VHItem) holder).indicator6.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                }
            }
            // Prediction values are shown only with the sale-prediction module.
            if (feature_retailer_sale_prediction) {
                ((VHItem) holder).smartBeatValuesLayout.setVisibility(View.VISIBLE);
            } else {
                ((VHItem) holder).smartBeatValuesLayout.setVisibility(View.GONE);
            }
            // Runs after the target block, so simplified UI hides the target even when it was just
            // made visible; the frequency row and divider are hidden too.
            if(simplifyUI){
                ((VHItem) holder).divider.setVisibility(View.GONE);
                ((VHItem) holder).orderFreqValue.setVisibility(View.GONE);
                ((VHItem) holder).orderFreqText.setVisibility(View.GONE);
                ((VHItem) holder).orderFreqIcon.setVisibility(View.GONE);
                ((VHItem) holder).tvTarget.setVisibility(View.GONE);
            }

            // Only the part of last_order_date before the first space is parsed as yyyy-MM-dd. It
            // is compared with today's date from OEDate.getDate(), which must parse with the same
            // pattern or the local catch is reached.
            if(retailer_list.get(position).hasField("last_order_date")){
                String date[] = retailer_list.get(position).getString("last_order_date").split(" ");
                try {
                    DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    Date date1 = simpleDateFormat.parse(date[0]);
                    Date date2 = simpleDateFormat.parse(OEDate.getDate());

                    long difference = date2.getTime() - date1.getTime();

                    // The difference is in whole days, truncated. An order three days before today
                    // gives 3 and shows "3 days ago". The same day gives 0 and shows "Today", with
                    // probability and revenue hidden.
                    long differenceDates = TimeUnit.DAYS.convert(difference, TimeUnit.MILLISECONDS);
                    if(differenceDates==0){
                        ((VHItem) holder).lastOrderValue.setText("Today");
                        ((VHItem) holder).productivityPercent.setVisibility(View.GONE);
                        ((VHItem) holder).expRevenue.setVisibility(View.GONE);
                    }else {
                        ((VHItem) holder).lastOrderValue.setText(TimeUnit.DAYS.convert(difference, TimeUnit.MILLISECONDS) + " days ago");
                        // Probability is days since the last order divided by order_frequency. 6
                        // days with a frequency of 8 gives 0.75, shown as 75% and green; 16 days
                        // over 8 gives 2.0. Without a positive frequency it stays 0 and the label
                        // is hidden below.
                        float producCount=0;
                        if(retailer_list.get(position).hasField("order_frequency") && retailer_list.get(position).getFloat("order_frequency")>0)
                            producCount = differenceDates/retailer_list.get(position).getFloat("order_frequency");
                        ((VHItem) holder).productivityPercent.setText("Probability : "+MathHelper.roundFloat(producCount*100)+"%");
                        ((VHItem) holder).productivityPercent.setVisibility(View.VISIBLE);
                        // Expected revenue is abv times the probability, rounded, so abv 1000 at
                        // 0.75 gives 750. It is hidden when abv is missing or not positive.
                        if(retailer_list.get(position).hasField("abv") && retailer_list.get(position).getInt("abv")>0){
                            ((VHItem) holder).expRevenue.setVisibility(View.VISIBLE);
                            ((VHItem) holder).expRevenue.setText("Expected Revenue : "+Math.round(retailer_list.get(position).getInt("abv") *producCount));
                        }else{
                            ((VHItem) holder).expRevenue.setVisibility(View.GONE);
                        }
                        // Bands: 0.75 or more is green, above 0.5 and below 0.75 yellow, above 0
                        // up to 0.5 red. 0 or less hides both labels, and exactly 0.5 falls in
                        // red.
                        if(producCount>=0.75){
                            ((VHItem) holder).productivityPercent.setBackgroundResource(R.drawable.rounded_corner_green);
                        }else if(producCount>0.5 && producCount<0.75){
                            ((VHItem) holder).productivityPercent.setBackgroundResource(R.drawable.rounded_corner_yellow);
                        }else if(producCount>0){
                            ((VHItem) holder).productivityPercent.setBackgroundResource(R.drawable.rounded_corner_red);
                        }else {
                            ((VHItem) holder).productivityPercent.setVisibility(View.GONE);
                            ((VHItem) holder).expRevenue.setVisibility(View.GONE);
                        }
                    }
                    // order_frequency is shown as an int, or "NA" when absent; the visit-frequency
                    // block below can overwrite this text.
                    if (retailer_list.get(position).hasField("order_frequency"))
                        ((VHItem) holder).orderFreqValue.setText(""+retailer_list.get(position).getInt("order_frequency"));
                    else
                        ((VHItem) holder).orderFreqValue.setText("NA");
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }else{
                ((VHItem) holder).productivityPercent.setVisibility(View.GONE);
                ((VHItem) holder).lastOrderValue.setText(LabelConfigModel.SecondaryZeroOrder);
                ((VHItem) holder).orderFreqValue.setText("NA");
            }
            // With the visit-frequency module, the label and value come from visit_frequency
            // instead; -1 marks a missing field and shows "N/A". This runs after the
            // order-frequency text, so it replaces it.
            if (feature_retailer_visit_frequency) {
                ((VHItem) holder).orderFreqText.setText("Visit Frequency : ");
                int visit_frequency = -1;
                if (retailer_list.get(position).hasField("visit_frequency"))
                    visit_frequency = (retailer_list.get(position).getInt("visit_frequency"));
                ((VHItem) holder).orderFreqValue.setText((visit_frequency == -1) ? "N/A" : "" + visit_frequency);
            } else {
                ((VHItem) holder).orderFreqText.setText("Order Frequency : ");
            }

            // An empty or "retailer" partner_type shows the configured retailer label. Any other
            // type is shown upper-cased in brackets, so "project" gives " (PROJECT)".
            String partner_type = "";
            if (retailer_list.get(position).hasField("partner_type")) {
                partner_type = (retailer_list.get(position).getString("partner_type"));
            }
            if ((!partner_type.equalsIgnoreCase("") && !partner_type.equalsIgnoreCase("retailer"))) {
                ((VHItem) holder).partnerType.setText(" (" + partner_type.toUpperCase() + ")");
            } else {
                ((VHItem) holder).partnerType.setText(" (" + LabelConfigModel.Retailer.toUpperCase() + ")");
            }
            // A copy for the click listener, since partner_type is reassigned above and so is not
            // effectively final.
            String finalPartner_type = partner_type;
            ((VHItem) holder).retailer_card_view.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {

                    // The tap checks in the same order as the badge: inactive, unlinked,
                    // suspended, removed. Only a row passing all four opens a detail screen. The
                    // row is fetched at tap time by the position captured when the card was bound.
                    if (retailer_list.get(position).hasField("active") && !retailer_list.get(position).getBoolean("active")) {

                        Toast.makeText(context, "This Retailer is Inactive", Toast.LENGTH_SHORT).show();

                    } else if (retailer_list.get(position).hasField("unlink") && retailer_list.get(position).getString("unlink").equalsIgnoreCase("unlink")) {
                        // The landmark wording is chosen when is_landmark is present and true;
                        // otherwise the retailer wording is used.
                        if (retailer_list.get(position).get("is_landmark")!= null && retailer_list.get(position).getBoolean("is_landmark"))
                            Toast.makeText(context, "This Landmark has been removed", Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(context, "This Retailer has been removed", Toast.LENGTH_SHORT).show();
                    } else if (retailer_list.get(position).hasField("status") && retailer_list.get(position).getString("status").equalsIgnoreCase("Suspended")) {
                        // With the activation module, YES writes status Active locally, syncs this
                        // retailer alone in the background, then broadcasts SYNC_FINISH with
                        // retailer_sync so the list can reload. The dialog closes whether or not
                        // the update threw.
                        if(feature_activate_suspended_retailer){
                            BaseFragment.ShowCustomAlertDialog(context, "Activate", "Are you sure you want to Activate this Retailer?", "YES", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    OEValues values = new OEValues();
                                    values.put("status",  "Active");
                                    try {
                                        new RetailerDB(context).update(values,  retailer_list.get(position).getInt("id"));
                                        BaseFragment.PerformBackGroundTask(context, "Activating Retailer", new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                RetailerService.PerformSingleRetailerSync(context, retailer_list.get(position).getInt("id"), false);
                                                return null;
                                            }
                                        }, new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                                intent.putExtra("retailer_sync", "retailer_sync");
                                                context.sendBroadcast(intent);
                                                return null;
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    dialog.dismiss();

                                }
                            }, "NO", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        }else{
                            Toast.makeText(context, "This Retailer has been marked as suspended", Toast.LENGTH_SHORT).show();
                        }
                    } else if (retailer_list.get(position).hasField("remove") && retailer_list.get(position).getBoolean("remove")) {
                        // Without the approval module a removed row only shows a toast. With it,
                        // the beat plan retailer row named by bpr_id is read again, and the popup
                        // opens only while that row is still marked remove.
                        if (!removal_approve) {
                            if (retailer_list.get(position).get("is_landmark")!= null && retailer_list.get(position).getBoolean("is_landmark"))
                                Toast.makeText(context, "This Landmark has been removed", Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(context, "This Retailer has been removed", Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                int bpr_id = retailer_list.get(position).getInt("bpr_id");
                                OEDataRow row = new BeatPlanRetailerDB(context).select(bpr_id);
                                if (row != null && row.getBoolean("remove")) {
                                    // The prompt is HTML so the name and reason render in bold; an
                                    // empty comment gives the shorter text without a reason.
                                    String content= (row.getString("comment").isEmpty())?
                                            " <strong>"+retailer_list.get(position).getString("name")+"  </strong> is marked for removal, Do you want to Approve?":
                                            " <strong>"+retailer_list.get(position).getString("name")+" </strong> is marked for removal with reason ( " +
                                                    "<strong> "+row.getString("comment")+" </strong> ), Do you want to Approve?.";
                                    LayoutInflater inflater_remove = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    View view_remove = inflater_remove.inflate(R.layout.approve_retailer_removal_alert_dialog, null);
                                    Button btn_yes = (Button) view_remove.findViewById(R.id.btn_yes);
                                    Button btn_reject = (Button) view_remove.findViewById(R.id.btn_reject);
                                    Button btn_no = (Button) view_remove.findViewById(R.id.btn_no);
                                    TextView removal_alert_content = (TextView) view_remove.findViewById(R.id.removal_alert_content);
                                    removal_alert_content.setText(Html.fromHtml(content));
                                    final PopupWindow popUp = new PopupWindow(view_remove, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    // Approve writes mid "unlink" to the beat plan retailer row,
                                    // uploads retailer changes in the background, and broadcasts
                                    // SYNC_FINISH with a completion status.
                                    btn_yes.setOnClickListener(new SingleClickListener() {
                                        @Override
                                        public void onClicked(View view) throws Exception {
                                            OEValues yes = new OEValues();
                                            yes.put("mid","unlink");
                                            new BeatPlanRetailerDB(context).update(yes, bpr_id);
                                            try {
                                                BaseFragment.PerformBackGroundTask(context, "Removing Beat Retailer . . .", new Callable<String>() {
                                                    @Override
                                                    public String call() throws Exception {
                                                        RetailerService.PerformUpload(context);
                                                        Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                                        intent.putExtra("status", "Beat Retailer Removal Completed");
                                                        context.sendBroadcast(intent);
                                                        return null;
                                                    }
                                                });
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                                            popUp.dismiss();

                                        }
                                    });
                                    // Reject clears remove and records "Removal Rejected" as the
                                    // comment on the beat plan retailer row; this handler starts
                                    // no upload.
                                    btn_reject.setOnClickListener(new SingleClickListener() {
                                        @Override
                                        public void onClicked(View view) {
                                            try {
                                                OEValues reject = new OEValues();
                                                reject.put("remove", false);
                                                reject.put("comment", "Removal Rejected");
                                                new BeatPlanRetailerDB(context).update(reject, bpr_id);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                                            popUp.dismiss();
                                        }
                                    });

                                    // No closes the popup and clears the dim without writing
                                    // anything.
                                    btn_no.setOnClickListener(new SingleClickListener() {
                                        @Override
                                        public void onClicked(View view) {
                                            new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                                            popUp.dismiss();
                                        }
                                    });
                                    popUp.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                        @Override
                                        public void onDismiss() {
                                            new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                                        }
                                    });
                                    popUp.setFocusable(true);
                                    // Same dimming as the OTP popup, but the popup is shown
                                    // straight away at the centre of the drawer layout instead of
                                    // being posted.
                                    new AppScope(context).main().mainframe.getForeground().setAlpha(220);
                                    popUp.showAtLocation(new AppScope(context).main().mDrawerLayout, Gravity.CENTER, 0, 0);
                                } else {
                                    Toast.makeText(context, "This Retailer has been removed", Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {

                        // The bundle carries the beat plan id, the retailer id and mid,
                        // zero_sales, the territory and a fixed comment to the detail fragment.
                        Bundle bundle = new Bundle();
                        bundle.putInt("beat_plan_id", beatplanid);
                        bundle.putInt("id", retailer_list.get(position).getInt("id"));
                        bundle.putString("mid", retailer_list.get(position).getString("mid"));
                        bundle.putBoolean("zero_sales", retailer_list.get(position).getBoolean("zero_sales"));
                        // Today's active schedule for this beat plan and the current user is found
                        // by matching the formatted schedule date. beat_schedule_id is added only
                        // when one exists, so the receiving fragment may find it absent.
                        List<OEDataRow> beat_schedule = new BeatScheduleDB(context).select(" beat_plan_id = ? and  strftime('%Y-%m-%d', schedule_date) = ? and schedule_active='true' and salesman_id=? ",
                                new String[]{"" + beatplanid, OEDate.getLocalDay(), "" + OEUser.current(context).getUserId()});

                        if (beat_schedule.size() > 0) {
                            bundle.putInt("beat_schedule_id", (beat_schedule.get(0).getInt("id")));
                        }

                        bundle.putInt("territory_id", territory_id);
                        bundle.putString("comment", "Beat Schedule");

                        // A row without unscheduled_visit is passed on as an unscheduled visit.
                        if (retailer_list.get(position).hasField("unscheduled_visit")) {
                            bundle.putBoolean("unscheduled_visit", retailer_list.get(position).getBoolean("unscheduled_visit"));
                        } else {
                            bundle.putBoolean("unscheduled_visit", true);
                        }
                        // The default " ASC " includes its spaces and must match exactly apart
                        // from case; any other stored value sets reverse_retailer true.
                        if (settings.getString("RetailerSequenceOrder", " ASC ").equalsIgnoreCase(" ASC ")) {
                            bundle.putBoolean("reverse_retailer", false);
                        } else {
                            bundle.putBoolean("reverse_retailer", true);
                        }
                        // partner_type routes the tap: "project" opens ProjectDetails, "supplier"
                        // the distributor action dialog, and anything else the retailer actions
                        // fragment.
                        if (finalPartner_type.equalsIgnoreCase("project")) {
                            new AppScope(context).main().startChildFragment(new ProjectDetails(), bundle, true);
                        } else if (finalPartner_type.equalsIgnoreCase("supplier")) {
                            new AppScope(context).main().startChildFragment(new ConfigurableDistributorActionDialog(), bundle, true);
                        } else {
                            new AppScope(context).main().startChildFragment(new ConfigurableRetailerActionsFragment(), bundle, true);
                        }
                    }
                }
            });
            // no_sales only hides the sale history layout; this adapter never sets that layout
            // visible.
            if(no_sales)
                ((VHItem) holder).saleHistoryLayout.setVisibility(View.GONE);
            ((VHItem) holder).tvRetailerId.setTextColor(context.getResources().getColor(R.color.colorGray));
            // The id colour is reset to grey just before this, because the inactive or suspended
            // branch turns it white. Background follows the first match: inactive or suspended
            // grey, unlinked orange, removed grey, an error_status containing "error" orange.
            // Unsynced rows are light green for a negative id and yellow otherwise; every other
            // row is white.
            if ((retailer_list.get(position).hasField("active") && !retailer_list.get(position).getBoolean("active")) || suspended) {
                ((VHItem) holder).retailer_card_view.setBackgroundColor(context.getResources().getColor(R.color.gray_btn_bg_pressed_color));
                ((VHItem) holder).tvRetailerId.setTextColor(context.getResources().getColor(R.color.colorWhite));
            }  else if (retailer_list.get(position).getString("unlink").equalsIgnoreCase("unlink")) {
                ((VHItem) holder).retailer_card_view.setBackgroundColor(context.getResources().getColor(R.color.android_orange_dark));
            } else if (retailer_list.get(position).hasField("remove") && retailer_list.get(position).getBoolean("remove")) {
                ((VHItem) holder).retailer_card_view.setBackgroundColor(context.getResources().getColor(R.color.gray_btn_bg_pressed_color));
            } else if (retailer_list.get(position).getString("error_status").contains("error")) {
                ((VHItem) holder).retailer_card_view.setBackgroundColor(context.getResources().getColor(R.color.android_orange_dark));
            } else if (retailer_list.get(position).getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                if (retailer_list.get(position).getInt("id") < 0) {
                    ((VHItem) holder).retailer_card_view.setBackgroundColor(context.getResources().getColor(R.color.android_green_light));
                } else {
                    ((VHItem) holder).retailer_card_view.setBackgroundColor(context.getResources().getColor(R.color.android_yellow));
                }
            } else {
                ((VHItem) holder).retailer_card_view.setBackgroundColor(context.getResources().getColor(R.color.white));
            }

            // The v2 flag is looked up again here rather than taken from its field. Adherence also
            // needs a positive "Visit Frequency" in attribute_json.
            if (ModulesConfig.IsInstalled("feature_visit_indicator_v2",context) && retailer_list.get(position).hasField("attribute_json")) {
                JSONObject attribute_json = retailer_list.get(position).getJSON("attribute_json");
                if(attribute_json.has("Visit Frequency") && attribute_json.getInt("Visit Frequency")>0){
                    ((VHItem) holder).adheranceLayout.setVisibility(View.VISIBLE);
                    int vf= attribute_json.getInt("Visit Frequency");
                    // Counts weekly_indicator characters of 6 or more, over the stored value
                    // rather than the six-slot form used for the indicators.
                    int done=0;
                    if(retailer_list.get(position).hasField("weekly_indicator")){
                        String weeklyIndicator = retailer_list.get(position).getString("weekly_indicator");
                        for(int i=0; i<weeklyIndicator.length(); i++){
                            // Integer.parseInt throws on a non-digit character, which skips the
                            // rest of binding through the outer catch.
                            if(Integer.parseInt(""+weeklyIndicator.charAt(i)) >= 6)
                                done++;
                        }
                    }
                    // The integer division happens before widening to double. 2 visits done of 3
                    // gives 200/3 = 66; 5 of 4 gives 125, which is capped to 100.
                    double percent = done*100/vf;
                    percent = (percent>100)? 100 : percent;
                    ((VHItem) holder).adherenceText.setText("Visit Adherence : "
                            +MathHelper.roundConfig(""+percent)+"%"
                            +" ("+done+"/"+vf+")");
                    // Only a full 100 is green; anything below, such as 66, is pink.
                    if(percent ==100){
                        ((VHItem) holder).adherenceText.setBackground(context.getDrawable(R.drawable.rounded_corner_green));
                    }else{
                        ((VHItem) holder).adherenceText.setBackground(context.getDrawable(R.drawable.rounded_corner_pink));
                    }
                }else{
                    ((VHItem) holder).adheranceLayout.setVisibility(View.GONE);
                }
            }else{
                ((VHItem) holder).adheranceLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebinds the adapter to new rows and beat ids. An existing list is cleared and refilled, so
     * holders of the old list object see the new rows. Module flags are not re-read.
     * zero_sale_days is, and a failing lookup keeps its previous value.
     */
    public void setData(Context ctx, List<OEDataRow> list, int beat_plan_id, int beat_schedule_id, int territory, String calling) {
        context = ctx;
        if(retailer_list!=null){
            retailer_list.clear();
            retailer_list.addAll(list);
        }else
            retailer_list = list;

        inflter = LayoutInflater.from(ctx);
        beatplanid=beat_plan_id;
        beatscheduleid=beat_schedule_id;
        territory_id=territory;
        calling_from=calling;
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            List<OEDataRow> data= new ApplicationDB(context).select();
            if(data.size()>0 && data.get(0).hasField("zero_sale_days") && data.get(0).getInt("zero_sale_days")>0){
                zero_sale_days = data.get(0).getInt("zero_sale_days");
            }else{
                zero_sale_days =90;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Every card is rebound, since any position may now hold a different row.
        this.notifyDataSetChanged();
    }

    /**
     * Empty; card taps are handled by the per-card listener set in onBindViewHolder.
     */
    @Override
    public void onClick(View view) {

    }

    /**
     * Reports every move as handled without reordering retailer_list.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        return true;
    }

    /**
     * Looks up the card's widgets once per inflated view and applies fonts. onBindViewHolder then
     * writes into these fields on every bind of a reused holder.
     */
    public static class VHItem extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        Button btnReverse;
        CardView drag_card_view,retailer_card_view;
        TextView tvTotal, tvOutletCount, tvOutlets,
                tvSequenceNo, orderFreqText, tvStatus ,partnerType, note_txv,tvRetailerId,tvGreenCall,tvRetailerAddress,
                tvRetailerClass,tvOutletType,tvProgramType,tvTarget,retailerName,tvAmount,tvAuthorize,tvDistance,keyOutletText,expRevenue,lastOrderText,productivityPercent;
        ImageView orderFreqIcon,outletTypeIndicator;
        TextView tvAchieved;
        LinearLayout layoutPC;
        private RoundCornerProgressBar progressPC;
        TextView tvMonthlyTargetText;
        TextView tvAchievementText;
        TextView tvDescription;
        LinearLayout layoutAmount,layoutProgramType,
                layoutStatus ,layoutPendingDelivery,smartBeatValuesLayout,saleHistoryLayout;
        View indicator1,indicator2,indicator3,indicator4,indicator5,indicator6,divider;
        RelativeLayout key_outlet;
        TextView tvline21,tvline22,tvline23,lastOrderValue, orderFreqValue;
        LinearLayout adheranceLayout;
        TextView adherenceText;
        /**
         * Context kept only for loading typefaces in the constructor.
         */
        Context static_context;
        public VHItem(View view, Context ctx, int viewType) {
            super(view);
            static_context=ctx;
            orderFreqIcon= view.findViewById(R.id.orderFreqIcon);
            orderFreqText= view.findViewById(R.id.orderFreqText);
            divider=view.findViewById(R.id.divider);
            retailer_card_view = (CardView) view.findViewById(R.id.retailer_card_view);
            tvSequenceNo = view.findViewById(R.id.tvSequenceNo);
            retailerName = view.findViewById(R.id.tvRetailerName);
            tvRetailerId = view.findViewById(R.id.tvRetailerId);
            expRevenue = view.findViewById(R.id.expRevenue);
            tvRetailerClass = view.findViewById(R.id.tvRetailerClass);
            tvOutletType =  view.findViewById(R.id.tvOutletType);
            tvProgramType =view.findViewById(R.id.tvProgramType);
            tvTarget = view.findViewById(R.id.tvTarget);
            lastOrderValue = (TextView) view.findViewById(R.id.lastOrderValue);
            lastOrderText = (TextView) view.findViewById(R.id.lastOrderText);
            productivityPercent = (TextView) view.findViewById(R.id.productivityPercent);
            orderFreqValue = view.findViewById(R.id.orderFreqValue);
            tvDescription = view.findViewById(R.id.tvDescription);
            tvDistance =  view.findViewById(R.id.tvDistance);
            tvRetailerAddress =  view.findViewById(R.id.tvRetailerAddress);
            tvAuthorize = view.findViewById(R.id.tvAuthorize);
            indicator1 = view.findViewById(R.id.indicator1);
            indicator2 = view.findViewById(R.id.indicator2);
            indicator3 = view.findViewById(R.id.indicator3);
            indicator4 = view.findViewById(R.id.indicator4);
            indicator5 = view.findViewById(R.id.indicator5);
            indicator6 = view.findViewById(R.id.indicator6);
            layoutAmount = view.findViewById(R.id.layoutAmount);
            tvAmount = view.findViewById(R.id.tvAmount);
            tvGreenCall = view.findViewById(R.id.tvGreenCall);
            layoutProgramType = view.findViewById(R.id.layoutProgramType);
            tvStatus = view.findViewById(R.id.tvStatus);
            layoutStatus =view.findViewById(R.id.layoutStatus);
            layoutPendingDelivery = view.findViewById(R.id.layoutPendingDelivery);
            outletTypeIndicator=view.findViewById(R.id.outletTypeIndicator);
            partnerType =view.findViewById(R.id.partnerType);
            note_txv =view.findViewById(R.id.note_txv);
            key_outlet = view.findViewById(R.id.key_outlet);
            keyOutletText =  view.findViewById(R.id.keyOutletText);
            smartBeatValuesLayout=view.findViewById(R.id.smartBeatValuesLayout);
            saleHistoryLayout=view.findViewById(R.id.saleHistoryLayout);
            tvAchieved = (TextView) view.findViewById(R.id.tvAchieved);
            layoutPC = (LinearLayout) view.findViewById(R.id.layoutPC);
            tvMonthlyTargetText = (TextView) view.findViewById(R.id.tvMonthlyTargetText);
            tvAchievementText = (TextView) view.findViewById(R.id.tvAchievementText);
            progressPC = (RoundCornerProgressBar) view.findViewById(R.id.progressPC);
            adheranceLayout = (LinearLayout) view.findViewById(R.id.adheranceLayout);
            adherenceText =  (TextView) view.findViewById(R.id.adherenceText);

            updateTypeface(static_context);
        }
        /**
         * Loads three font files from assets on each call, so each new holder creates its own
         * Typeface objects; only the text views listed here receive them.
         */
        private void updateTypeface(Context ctx){
            Typeface typeface_semibold = Typeface.createFromAsset(ctx.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            Typeface typeface_light = Typeface.createFromAsset(ctx.getAssets(), "fonts/OpenSans-Regular.ttf");
            Typeface typeface_bold = Typeface.createFromAsset(ctx.getAssets(), "fonts/OpenSans-Bold.ttf");

            tvSequenceNo.setTypeface(typeface_bold);
            retailerName.setTypeface(typeface_bold);
            tvRetailerId.setTypeface(typeface_semibold);
            tvRetailerClass.setTypeface(typeface_bold);
            tvOutletType.setTypeface(typeface_bold);
            tvProgramType.setTypeface(typeface_light);
            tvTarget.setTypeface(typeface_bold);
            tvDescription.setTypeface(typeface_light);
            tvDistance.setTypeface(typeface_semibold);
            tvRetailerAddress.setTypeface(typeface_light);
            tvAuthorize.setTypeface(typeface_semibold);
            tvAmount.setTypeface(typeface_bold);
            tvGreenCall.setTypeface(typeface_semibold);
        }
        /**
         * While the row is selected by touch handling the card turns light grey; onItemClear makes
         * the background transparent again.
         */
        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
