package com.renroza.salesdiary.retailer;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.visits.VisitsDB;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import org.json.JSONArray;
import org.json.JSONObject;

/*
Retailer actions screen: reads the saved action status of a retailer, shows
the time of each action done today, and closes open check-ins at checkout.
*/
public class ConfigurableRetailerActionsFragment extends BaseFragment {

    boolean activityCompleted;
    boolean demoAssetCompleted;
    boolean planogramCompleted;
    boolean tertiaryOrderCompleted;
    boolean shelfCompleted;
    boolean marketIntelligenceCompleted;
    boolean retailAuditCompleted;
    boolean tasksCompleted;
    boolean stockCompleted, retailStockAuditCompleted;
    String auditIds, stockAuditIds, checkoutErrorMsg;
    String last_audit_time, last_order_time, last_primary_order_time, last_payment_time, last_activity_time, last_demo_asset_time, last_planogram_time, last_stock_time, last_tertiary_order_time, last_shelf_time, last_survey_time, last_asset_time, last_kyc_time, last_complaint_time;
    boolean assetCompleted, paymentCompleted, orderCompleted, poCompleted, kycCompleted, complaintCompleted;
    List<Boolean> mandatoryChecks;
    private TextView lastCompalaintTime, lastKycTime, lastAssetTime, lastPaymentTime, lastOrderTime, lastPrimaryOrderTime, lastActivityTime, lastDemoAssetTime, lastMarketIntelligenceTime, lastMerchandiseTime, lastStockTime, lastTOTime, lastShelfTime;
    private OEDataRow mandatoryActionStatusRow;

    /**
     * Copies the saved action status of a retailer into the fields, then shows, for each action
     * done today, how long ago it happened. A row without "auditIds", "stockAuditIds" or
     * "errorMsg" leaves the earlier value of that field unchanged.
     */
    private void updateActionsComplete(OEDataRow row) {

        last_order_time = row.getString("last_order_time");
        last_primary_order_time = row.getString("last_primary_order_time");
        last_payment_time = row.getString("last_payment_time");
        last_asset_time = row.getString("last_asset_time");
        last_complaint_time = row.getString("last_complaint_time");
        last_activity_time = row.getString("last_activity_time");
        last_demo_asset_time = row.getString("last_demo_asset_time");
        last_planogram_time = row.getString("last_planogram_time");
        last_stock_time = row.getString("last_stock_time");
        last_tertiary_order_time = row.getString("last_tertiary_order_time");
        last_shelf_time = row.getString("last_shelf_time");
        last_survey_time = row.getString("last_survey_time");
        last_audit_time = row.getString("last_audit_time");
        last_kyc_time = row.getString("last_kyc_time");
        if (row.hasField("auditIds"))
            auditIds = row.getString("auditIds");
        if (row.hasField("stockAuditIds"))
            stockAuditIds = row.getString("stockAuditIds");
        assetCompleted = row.getBoolean("assetCompleted");
        paymentCompleted = row.getBoolean("paymentCompleted");
        orderCompleted = row.getBoolean("orderCompleted");
        poCompleted = row.getBoolean("poCompleted");
        complaintCompleted = row.getBoolean("complaintCompleted");
        activityCompleted = row.getBoolean("activityCompleted");
        demoAssetCompleted = row.getBoolean("demoAssetCompleted");
        planogramCompleted = row.getBoolean("planogramCompleted");
        stockCompleted = row.getBoolean("stockCompleted");
        tertiaryOrderCompleted = row.getBoolean("tertiaryOrderCompleted");
        shelfCompleted = row.getBoolean("shelfCompleted");
        marketIntelligenceCompleted = row.getBoolean("marketIntelligenceCompleted");
        retailAuditCompleted = row.getBoolean("retailAuditCompleted");
        retailStockAuditCompleted = row.getBoolean("retailStockAuditCompleted");
        tasksCompleted = row.getBoolean("tasksCompleted");
        kycCompleted = row.getBoolean("kycCompleted");
        // The list is rebuilt on every call and holds one entry, the row's "totalMandatoryCheck"
        // flag.
        mandatoryChecks = new ArrayList<>();
        mandatoryChecks.add(row.getBoolean("totalMandatoryCheck"));
        // The whole row is kept so that fields not copied above can still be read later.
        this.mandatoryActionStatusRow = row;

        // A time counts as missing when it is null, empty or the text "null". A missing time hides
        // its label. A time from another day leaves the label as it was.
        if (last_order_time != null && !last_order_time.equals("") && !last_order_time.equals("null")) {
            // Only the first ten characters, the date part, are compared with
            // OEDate.getLocalDay(), so an order from an earlier day shows no interval.
            if (last_order_time.substring(0, 10).equals(OEDate.getLocalDay())) {
                try {
                    String LastActionInterval = OEDate.getInterval(OEDate.convertToLocalDateTime(last_order_time));
                    lastOrderTime.setText(LastActionInterval + " ago");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } else {
            lastOrderTime.setVisibility(View.GONE);
        }

        // The text is cleared first, so a time from an earlier call does not stay on screen when
        // the saved primary order is not from today.
        lastPrimaryOrderTime.setText("");
        if (last_primary_order_time != null && !last_primary_order_time.equals("") && !last_primary_order_time.equals("null")) {
            if (last_primary_order_time.substring(0, 10).equals(OEDate.getLocalDay())) {
                try {
                    String LastActionInterval = OEDate.getInterval(OEDate.convertToLocalDateTime(last_primary_order_time));
                    lastPrimaryOrderTime.setText(LastActionInterval + " ago");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } else {
            lastPrimaryOrderTime.setVisibility(View.GONE);
        }

        if (last_payment_time != null && !last_payment_time.equals("") && !last_payment_time.equals("null")) {
            if (last_payment_time.substring(0, 10).equals(OEDate.getLocalDay())) {
                try {
                    String LastActionInterval = OEDate.getInterval(OEDate.convertToLocalDateTime(last_payment_time));
                    lastPaymentTime.setText(LastActionInterval + " ago");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } else {
            lastPaymentTime.setVisibility(View.GONE);
        }

        if (last_survey_time != null && !last_survey_time.equals("") && !last_survey_time.equals("null")) {
            if (last_survey_time.substring(0, 10).equals(OEDate.getLocalDay())) {
                try {
                    String LastActionInterval = OEDate.getInterval(OEDate.convertToLocalDateTime(last_survey_time));
                    lastMarketIntelligenceTime.setText(LastActionInterval + " ago");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                // Unlike the order label, the survey label is also hidden when the saved survey is
                // from another day.
                lastMarketIntelligenceTime.setVisibility(View.GONE);
            }
        } else {
            lastMarketIntelligenceTime.setVisibility(View.GONE);
        }

        if (last_kyc_time != null && !last_kyc_time.equals("null") && !last_kyc_time.equals("")) {
            if (last_kyc_time.substring(0, 10).equals(OEDate.getLocalDay())) {
                try {
                    String LastActionInterval = OEDate.getInterval(OEDate.convertToLocalDateTime(last_kyc_time));
                    lastKycTime.setText(LastActionInterval + " ago");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                lastKycTime.setVisibility(View.GONE);
            }
        } else {
            lastKycTime.setVisibility(View.GONE);
        }

        if (last_asset_time != null && !last_asset_time.equals("") && !last_asset_time.equals("null")) {
            if (last_asset_time.substring(0, 10).equals(OEDate.getLocalDay())) {
                try {
                    String LastActionInterval = OEDate.getInterval(OEDate.convertToLocalDateTime(last_asset_time));
                    lastAssetTime.setText(LastActionInterval + " ago");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                lastAssetTime.setVisibility(View.GONE);
            }

        } else {
            lastAssetTime.setVisibility(View.GONE);
        }


        if (last_complaint_time != null && !last_complaint_time.equals("") && !last_complaint_time.equals("null")) {
            if (last_complaint_time.substring(0, 10).equals(OEDate.getLocalDay())) {
                try {
                    String LastActionInterval = OEDate.getInterval(OEDate.convertToLocalDateTime(last_complaint_time));
                    lastCompalaintTime.setText(LastActionInterval + " ago");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } else {
            lastCompalaintTime.setVisibility(View.GONE);
        }

        if (last_activity_time != null && !last_activity_time.equals("") && !last_activity_time.equals("null")) {
            if (last_activity_time.substring(0, 10).equals(OEDate.getLocalDay())) {
                try {
                    String LastActionInterval = OEDate.getInterval(OEDate.convertToLocalDateTime(last_activity_time));
                    lastActivityTime.setText(LastActionInterval + " ago");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } else {
            lastActivityTime.setVisibility(View.GONE);
        }

        if (last_demo_asset_time != null && !last_demo_asset_time.equals("") && !last_demo_asset_time.equals("null")) {
            if (last_demo_asset_time.substring(0, 10).equals(OEDate.getLocalDay())) {
                try {
                    String LastActionInterval = OEDate.getInterval(OEDate.convertToLocalDateTime(last_demo_asset_time));
                    lastDemoAssetTime.setText(LastActionInterval + " ago");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } else {
            lastDemoAssetTime.setVisibility(View.GONE);
        }

        if (last_planogram_time != null && !last_planogram_time.equals("") && !last_planogram_time.equals("null")) {
            if (last_planogram_time.substring(0, 10).equals(OEDate.getLocalDay())) {
                try {
                    String LastActionInterval = OEDate.getInterval(OEDate.convertToLocalDateTime(last_planogram_time));
                    lastMerchandiseTime.setText(LastActionInterval + " ago");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            lastMerchandiseTime.setVisibility(View.GONE);
        } else {
            lastMerchandiseTime.setVisibility(View.GONE);
        }

        if (last_stock_time != null && !last_stock_time.equals("") && !last_stock_time.equals("null")) {
            // The length check stops substring from throwing when the stored value has fewer than
            // ten characters.
            if (last_stock_time.length() >= 10 && last_stock_time.substring(0, 10).equals(OEDate.getLocalDay())) {
                try {
                    String LastActionInterval = OEDate.getInterval(OEDate.convertToLocalDateTime(last_stock_time));
                    lastStockTime.setText(LastActionInterval + " ago");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } else {
            lastStockTime.setVisibility(View.GONE);
        }

        if (last_tertiary_order_time != null && !last_tertiary_order_time.equals("") && !last_tertiary_order_time.equals("null")) {
            if (last_tertiary_order_time.substring(0, 10).equals(OEDate.getLocalDay())) {
                try {
                    String LastActionInterval = OEDate.getInterval(OEDate.convertToLocalDateTime(last_tertiary_order_time));
                    lastTOTime.setText(LastActionInterval + " ago");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } else {
            lastTOTime.setVisibility(View.GONE);
        }

        if (last_shelf_time != null && !last_shelf_time.equals("") && !last_shelf_time.equals("null")) {
            if (last_shelf_time.substring(0, 10).equals(OEDate.getLocalDay())) {
                try {
                    String LastActionInterval = OEDate.getInterval(OEDate.convertToLocalDateTime(last_shelf_time));
                    lastShelfTime.setText(LastActionInterval + " ago");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } else {
            lastShelfTime.setVisibility(View.GONE);
        }

        if (row.hasField("errorMsg")) {
            checkoutErrorMsg = row.getString("errorMsg");
        }
    }

    /*
    Closes every open check-in of the current user, then completes the
    user's started retailer visits and broadcasts the end of checkout.
    */
    public static void updateCheckOut(Context context, boolean isCompleted, String end_time, String comments) {
        try {
            // Selects this user's retailer and distributor check-ins that are still open. An open
            // end time may be stored as SQL NULL or as the text 'null', so both are matched.
            String sql = "select bo.id,bo.device_time, bo.comments, bo.temp_config from beat_orders as bo left join beat_activity_type as bat on bat.id = bo.type_id where " +
                    "bo.salesman_id" + " = " + OEUser.current(context).getUserId() + " and bat.action_type in ('Check In','Distributor Check In') and (bo.end_time IS NULL or bo.end_time='null')";

            Cursor cursor = new RetailerDB(context).RawQuery(sql);

            // Counts how many open check-ins this checkout closes. More than one is logged below.
            int count = 0;
            if (cursor.moveToFirst()) {
                OEValues values;
                do {
                    count++;
                    int beat_order_id = cursor.getInt(0);
                    String start_time = cursor.getString(1);
                    String temp_comments = cursor.getString(2);
                    String config = cursor.getString(3);

                    String call_status = "";
                    long call_end_time;
                    String duration = "0 Mins";
                    // For a verified virtual call, a "call_end_time" in milliseconds from the
                    // saved config replaces the end time. If "selectedVCAction" is missing,
                    // getString throws, so call_status stays empty even though the end time may
                    // already be replaced.
                    if (temp_comments.equalsIgnoreCase("Verified Virtual Call") && config.length() > 0) {
                        try {
                            JSONObject configJObject = new JSONObject(config);
                            if (configJObject.has("call_end_time")) {
                                call_end_time = configJObject.getLong("call_end_time");
                                end_time = OEDate.getDateFromMilis(call_end_time);
                            }
                            call_status = "Call not verified. " + configJObject.getString("selectedVCAction");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Both times are converted to local time and parsed with OEDate.androidFormat.
                    // If either step fails, the duration stays at "0 Mins".
                    if (!end_time.equalsIgnoreCase("")) {
                        try {
                            String local_start_time = OEDate.convertToLocalDateTime(start_time);
                            String local_end_time = OEDate.convertToLocalDateTime(end_time);
                            SimpleDateFormat df = new SimpleDateFormat(OEDate.androidFormat);
                            Date d1 = df.parse(local_start_time);
                            Date d2 = df.parse(local_end_time);
                            duration = OEDate.getInterval(d1.getTime(), d2.getTime());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // without an end time, the check-in is closed at its own start time
                        end_time = start_time;
                    }

                    values = new OEValues();
                    values.put("end_time", end_time);
                    // Any comment containing "Virtual Call" gets the call wording. call_status is
                    // only filled for verified calls, so other virtual calls start with " Call
                    // Duration - ".
                    if (temp_comments.contains("Virtual Call")) {
                        values.put("comments", call_status + " Call Duration - " + duration + (comments.equalsIgnoreCase("") ? "" : ("\n" + comments)));
                    } else {
                        // With an empty reason and a failed duration this stores " Spent 0 Mins".
                        // With a reason of "Closed", it stores " Spent 0 Mins\nClosed".
                        values.put("comments", " Spent " + duration + (comments.equalsIgnoreCase("") ? "" : ("\n" + comments)));
                    }
                    // The status is stored as text: "1" for a completed visit, "0" otherwise.
                    if (!isCompleted)
                        values.put("status", "0");
                    else
                        values.put("status", "1");
                    new BeatOrdersDB(context).update(values, beat_order_id);

                } while (cursor.moveToNext());
            }
            cursor.close();
            // Two or more closed check-ins mean several were open at once, and this is logged as
            // severe together with the checkout reason.
            if (count >= 2) {
                aLog.performLogging("Multi Check Out", "Checkout Count :" + count + " - Reason : " + comments, Level.SEVERE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Visits are only completed when the visits module is installed.
        if (ModulesConfig.IsInstalled("module_visits", context)) {
            try {
                // Every started retailer visit of the current user is marked completed and given
                // the current time as its end.
                for (OEDataRow visit : new VisitsDB(context).selectRaw("partner_type = 'retailer' and user_id = " + OEUser.current(context).getUserId() + " and state = 'started'")) {
                    OEValues values = new OEValues();
                    values.put("end_time", OEDate.getDate());
                    values.put("state", "completed");

                    JSONObject configJSON = new JSONObject();
                    // A visit without "config_json" is written back with an empty JSON object.
                    if (visit.hasField("config_json")) {
                        configJSON = visit.getJSON("config_json");
                        if (configJSON != null && configJSON.has("sessions")) {
                            JSONArray sessions = configJSON.getJSONArray("sessions");

                            if (sessions != null && sessions.length() > 0) {
                                // Only the last session is treated as open, and it is closed at
                                // the current time.
                                JSONObject lastActivity = sessions.getJSONObject(sessions.length() - 1);
                                lastActivity.put("session_end", OEDate.getDate());
                                configJSON.put("sessions", sessions);
                            }

                            int sacondsSpentInVisit = 0;
                            // Adds up only sessions that have both a start and an end. Two
                            // sessions of 600 and 300 seconds give a visit_duration of 900.
                            for (int i = 0; i < sessions.length(); i++) {
                                JSONObject activity = sessions.getJSONObject(i);
                                if (activity.has("session_start") && activity.has("session_end")) {
                                    sacondsSpentInVisit += OEDate.getIntervalinSecs(OEDate.getDateTimeInMilis(activity.getString("session_start")),
                                            OEDate.getDateTimeInMilis(activity.getString("session_end")));
                                }
                            }
                            // A total of zero or less is not stored, so any earlier
                            // "visit_duration" in the config is kept.
                            if (sacondsSpentInVisit > 0)
                                configJSON.put("visit_duration", sacondsSpentInVisit);
                            if (configJSON.has("activities")) {
                                configJSON.put("activities", configJSON.getJSONArray("activities"));
                            }
                        }
                    }
                    values.put("config_json", configJSON);
                    // Saved as UN_SYNCED so that the completed visit is queued for sync.
                    new VisitsDB(context).update(values, visit.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
                }
            } catch (Exception e) {
                // Rethrowing here ends the method, so neither the check-in reset nor the broadcast
                // below takes place.
                throw new RuntimeException(e);
            }
        }

        // Clears the tracker's current check-in only after the database rows have been closed.
        LocationTracker.setCheckIn(null, false);
        // Receivers of SYNC_FINISH can tell a checkout apart from other sync events by the
        // "checkout_complete" extra.
        Intent intent1 = new Intent("com.renroza.salesdiary.SYNC_FINISH");
        intent1.putExtra("checkout_complete", "checkout_complete");
        context.sendBroadcast(intent1);
    }

}
