package com.renroza.salesdiary.vansale;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.salesmanasset.SalesmanAssetMasterDB;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VanSaleEOD extends BaseFragment {
    Context context;
    OEDataRow vansaleRow;
    String serverStartTime, serverEndTime;
    StringBuilder monthData;
    String eodType;
    String eodReason;
    String eodRemarks;

    /**
     * Builds and shows the end-of-day popup. If any of showActivity, EodTime or bnrCheck is false,
     * a warning is shown and a reason must be picked. If EodType is true, a type must be picked
     * too. Any failure while building is rethrown, so the popup is never shown half-built.
     */
    private void showMarkEodPopup(Context context, boolean showActivity, boolean EodTime, boolean bnrCheck, boolean EodType) {
        LayoutInflater layoutInflater
                = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        try {
            List<OEDataRow> applications = new ApplicationDB(this.context).select();
            String warning = "Warning ";
            if (!showActivity) {
                warning = "Warning \nMinimum One Activity";
            }
            if (!EodTime) {
                // Assumes at least one application row exists; an empty table throws here and ends
                // up in the RuntimeException below.
                warning = warning + "\nMinimum EOD Time " + applications.get(0).getString("min_eod_time");
            }
            if (!bnrCheck) {
                warning = warning + "\nMinimum Working Minutes " + applications.get(0).getString("minutes_before_eod");
            }
            LinearLayout linearLayout;
            TextView warningTxv, comment_txv;
            Spinner spn_reason, spn_eod_type;

            View popupView = layoutInflater.inflate(R.layout.mark_eod_popup, null);
            EditText comment_et = popupView.findViewById(R.id.comment_txv);

            // create the popup window
            int width = LinearLayout.LayoutParams.MATCH_PARENT;
            int height = LinearLayout.LayoutParams.WRAP_CONTENT;

            final PopupWindow popupWindow = new PopupWindow(popupView, width, height);
            comment_txv = comment_et;
            RecyclerView assetrecyclerView = popupView.findViewById(R.id.asset_recyclerview);

            linearLayout = popupView.findViewById(R.id.vanAssetLyt);

            LinearLayout warningLyt = popupView.findViewById(R.id.warningLyt);
            LinearLayout eodTypeLyt = popupView.findViewById(R.id.eodTypeLyt);
            warningTxv = popupView.findViewById(R.id.warning);

            spn_eod_type = popupView.findViewById(R.id.spn_eod_type);
            List<SpinnerObject> eodTypeList = new ArrayList<SpinnerObject>();

            spn_reason = popupView.findViewById(R.id.spn_reason);
            List<SpinnerObject> eodReasonList = new ArrayList<SpinnerObject>();
            // True only when a warning is shown. The OK handler reads this to decide whether a
            // reason is required.
            boolean show_reason = false;

            if (showActivity && EodTime && bnrCheck)
                warningLyt.setVisibility(View.GONE);
            else {
                warningLyt.setVisibility(View.VISIBLE);
                warningTxv.setVisibility(View.VISIBLE);
                warningTxv.setText(warning);
                show_reason = true;
                List<OEDataRow> reasonList = new BeatActivityTypeDB(this.context).selectRaw("action_type = 'EOD Reason'");
                // The placeholder has id 0 at position 0. The OK handler treats id 0 as "nothing
                // chosen", so a real reason row with id 0 could never be accepted.
                eodReasonList.add(new SpinnerObject(0, "Select Reason"));
                for (OEDataRow reason : reasonList) {
                    eodReasonList.add(new SpinnerObject(reason.getInt("id"), reason.getString("name")));
                }
                spn_reason.setAdapter(new ArrayAdapter(this.context,
                        R.layout.spinner_item_newui, eodReasonList));
            }
            if (EodType) {
                eodTypeLyt.setVisibility(View.VISIBLE);
                List<OEDataRow> eodTypeListRow = new BeatActivityTypeDB(this.context).selectRaw("action_type = 'EOD Type'");
                // Same id-0 placeholder rule as the reason spinner; an id of 0 blocks completion.
                eodTypeList.add(new SpinnerObject(0, "Select Type"));
                for (OEDataRow eodType : eodTypeListRow) {
                    eodTypeList.add(new SpinnerObject(eodType.getInt("id"), eodType.getString("name")));
                }
                spn_eod_type.setAdapter(new ArrayAdapter(this.context,
                        R.layout.spinner_item_newui, eodTypeList));
            } else {
                eodTypeLyt.setVisibility(View.GONE);
            }

            VanAssetOpeiningListAdapter vanAssetOpeiningListAdapter = null;
            if (ModulesConfig.IsInstalled("feature_van_asset", this.context)) {
                // The asset section is shown only when the van asset module is installed and the
                // van sale config carries an "assets" array.
                if (vansaleRow.hasField("config_json") && vansaleRow.getJSON("config_json").has("assets")) {
                    //Get Van Sale Android Assets
                    try {
                        JSONArray assets_array = vansaleRow.getJSON("config_json").getJSONArray("assets");
                        List<OEDataRow> assets = new ArrayList<OEDataRow>();
                        for (int i = 0;
                             i < assets_array.length(); i++) {
                            OEDataRow oeDataRow = new OEDataRow();
                            oeDataRow.put("id",
                                    assets_array.getJSONObject(i).getInt("id"));

                            OEDataRow assetmaster = new SalesmanAssetMasterDB(this.context).select(assets_array.getJSONObject(i).getInt("id"));

                            oeDataRow.put("name",
                                    assets_array.getJSONObject(i).getString("name"));
                            oeDataRow.put("code",
                                    assetmaster.getString("code"));


                            // new_stock starts equal to opening. The OK handler writes new_stock
                            // back as "closing", so a row left unchanged closes at its opening
                            // count.
                            oeDataRow.put("new_stock",
                                    assets_array.getJSONObject(i).getInt("opening"));
                            oeDataRow.put("opening",
                                    assets_array.getJSONObject(i).getInt("opening"));
                            assets.add(oeDataRow);
                        }

                        // The adapter is attached only for a non-empty list, but the asset layout
                        // below is still made visible when the array is empty.
                        if (assets.size() > 0) {
                            vanAssetOpeiningListAdapter = new VanAssetOpeiningListAdapter(this.context, assets);
                            assetrecyclerView.setAdapter(vanAssetOpeiningListAdapter);
                            assetrecyclerView.setNestedScrollingEnabled(false);
                            vanAssetOpeiningListAdapter.notifyDataSetChanged();
                            assetrecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
                        }
                        linearLayout.setVisibility(View.VISIBLE);
                    } catch (Exception ex) {
                        // Bad JSON or a failed asset lookup is rethrown. The outer catch rethrows
                        // it again, so the popup does not open.
                        throw new RuntimeException(ex);
                    }
                } else {
                    linearLayout.setVisibility(View.GONE);
                }
            } else {
                linearLayout.setVisibility(View.GONE);
            }


            Button cancel_btn = popupView.findViewById(R.id.cancelNumButton);
            cancel_btn.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                }
            });
            // Effectively final copies so the anonymous OK listener can read them.
            boolean finalShow_reason = show_reason;
            VanAssetOpeiningListAdapter finalVanAssetOpeiningListAdapter = vanAssetOpeiningListAdapter;
            Button ok_btn = popupView.findViewById(R.id.okNumButton);
            ok_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int eod_type = 0;
                        int eod_reason = 0;
                        // Spinners are read only when their section was filled. A spinner without
                        // an adapter has no selected item to cast.
                        if (EodType)
                            eod_type = (int) ((SpinnerObject) spn_eod_type.getSelectedItem()).getId();
                        if (finalShow_reason)
                            eod_reason = (int) ((SpinnerObject) spn_reason.getSelectedItem()).getId();
                        // Type is checked before reason, so only one toast shows at a time and the
                        // popup stays open until both are picked.
                        if (EodType && eod_type == 0) {
                            Toast.makeText(VanSaleEOD.this.context, "Select Type to Complete Marking EOD", Toast.LENGTH_SHORT).show();
                        } else if (finalShow_reason && eod_reason == 0) {
                            Toast.makeText(VanSaleEOD.this.context, "Select Reason to Complete Marking EOD", Toast.LENGTH_SHORT).show();
                        } else {
                            if (EodType)
                                eodType = ((SpinnerObject) spn_eod_type.getSelectedItem()).getValue();

                            if (finalShow_reason)
                                eodReason = ((SpinnerObject) spn_reason.getSelectedItem()).getValue();

                            eodRemarks = comment_txv.getText().toString();


                            // Stays an empty object when the van sale has no config_json; that
                            // empty object is what goes to syncBeforeEod.
                            JSONObject jsonObject = new JSONObject();
                            if (vansaleRow.hasField("config_json")) {
                                jsonObject = vansaleRow.getJSON("config_json");
                                if (ModulesConfig.IsInstalled("feature_van_asset", VanSaleEOD.this.context)) {
                                    if (finalVanAssetOpeiningListAdapter != null && finalVanAssetOpeiningListAdapter.assetList.size() > 0) {
                                        List<OEDataRow> assetlist = finalVanAssetOpeiningListAdapter.assetList;

                                        if (vansaleRow.hasField("config_json") && jsonObject.has("assets")) {
                                            // store the closing stock of each asset in the van sale config
                                            JSONArray assets_array = jsonObject.getJSONArray("assets");
                                            // Matches config assets to adapter rows by id. A
                                            // config entry with no matching row gets no "closing"
                                            // key, and duplicate ids each receive the value.
                                            for (int i = 0; i < assets_array.length(); i++) {
                                                for (OEDataRow assets : assetlist) {
                                                    if (assets_array.getJSONObject(i).getInt("id") == assets.getInt("id")) {
                                                        assets_array.getJSONObject(i).put("closing", assets.getInt("new_stock"));
                                                    }
                                                }
                                            }
                                            jsonObject.put("assets", assets_array);
                                        }
                                    }
                                }
                            }

                            Log.d("vansale eod start", Calendar.getInstance().getTime().toString());
                            // Clears the dim before dismissing; the dismiss listener clears it
                            // again, which is harmless.
                            new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                            popupWindow.dismiss();
                            syncBeforeEod(true, comment_txv.getText().toString(), jsonObject);
                        }


                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            // Focusable so the comment field can take keyboard input.
            popupWindow.setFocusable(true);
            // Alpha 220 out of 255 darkens the main frame behind the popup until it is dismissed.
            new AppScope(context).main().mainframe.getForeground().setAlpha(220); // dim

            // Covers dismissals that bypass the two buttons, so the dim is always removed.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                }
            });

            // Posted to the drawer layout's queue so the popup is shown only once that view can
            // host a window, not during the current call.
            new AppScope(context).main().mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    popupWindow.showAtLocation(new AppScope(context).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
                }
            });
        } catch (
                Exception ex) {
            throw new RuntimeException(ex);
        }
    }


    /**
     * Builds a plain-text summary of each beat schedule and opens the system share chooser with
     * it. A draft van sale yields only the "Not Started" line. Any failure is printed, and nothing
     * is shared.
     */
    public void sendRetailerSummary(Context context, List<OEDataRow> beatplanlist, boolean showOrder, String strModule, String cashCollection) {
        try {
            int notvisitcount = 0;
            StringBuilder message = new StringBuilder();
            message.append("\n-----------------------------------------------------------\n");
            message.append("                    " + strModule);
            message.append("\n-----------------------------------------------------------");
            if (vansaleRow.hasField("state") && vansaleRow.getString("state").equalsIgnoreCase("draft")) {
                message.append("\n Van Sale Not Started");
                message.append("\n-----------------------------------------------------------");
            } else {
                for (OEDataRow beatplan : beatplanlist) {
                    if (beatplan.getM2ORecord("salesman_id").getValue() == null || beatplan.getM2ORecord("salesman_id").getValue().equals("") || beatplan.getM2ORecord("salesman_id").getID() <= 0 || !beatplan.getM2ORecord("salesman_id").browse().hasField("user_name"))
                        message.append("\nSalesman : - - -");
                    else
                        message.append("\nSalesman : " + beatplan.getM2ORecord("salesman_id").browse().getString("user_name") + "\n");

                    // Both "complete" and "settled" count as Completed; every other state,
                    // including a missing one, reads In Complete.
                    if (vansaleRow.hasField("state") && (vansaleRow.getString("state").equalsIgnoreCase("complete") || vansaleRow.getString("state").equalsIgnoreCase("settled")))
                        message.append("Status : Completed");
                    else
                        message.append("Status : In Complete");

                    String date = beatplan.getString("schedule_date");
                    // Keeps the first ten characters, the yyyy-MM-dd part. A shorter or null value
                    // throws and cancels the whole share.
                    message.append("\nDate : " + date.substring(0, 10));
                    message.append("\nRoute : " + beatplan.getM2ORecord("beat_plan_id").browse().getString("name"));
                    if (beatplan.hasField("retailer_count"))
                        message.append("\nTotal Count : " + beatplan.getString("retailer_count"));
                    else
                        message.append("\nTotal Count :  0");
                    if (beatplan.hasField("visited_count"))
                        message.append("\nVisited Count : " + beatplan.getString("visited_count"));
                    else
                        message.append("\nVisited Count :  0");
                    if (beatplan.hasField("productive_calls"))
                        message.append("\nProductive Calls : " + beatplan.getString("productive_calls"));
                    else
                        message.append("\nProductive Calls :  0");
                    // Only a positive "nv" is copied. The caller's row also gets "nr" written, as
                    // nv or 0.
                    if (beatplan.hasField("nv") && beatplan.getInt("nv") > 0) {
                        notvisitcount = beatplan.getInt("nv");
                        beatplan.put("nr", notvisitcount);
                    } else {
                        notvisitcount = 0;
                        beatplan.put("nr", 0);
                    }
                    int visited = 0;
                    if (beatplan.hasField("visited_count")) {
                        visited = beatplan.getInt("visited_count");
                    }
                    // Not visited is total outlets plus new retailers minus visited; for example,
                    // 20 + 3 - 15 = 8.
                    message.append("\n" + LabelConfigModel.SecondaryNotVisited + " : " + ((beatplan.getInt("total_outlets") + notvisitcount) - visited));
                    if (beatplan.hasField("nv"))
                        message.append("\nNew Retailer Count : " + notvisitcount);
                    else
                        message.append("\nNew Retailer Count :  0");

                    if (beatplan.hasField("schedule_target"))
                        message.append("\nTarget : " + beatplan.getString("schedule_target"));
                    else
                        message.append("\nTarget :  0");

                    if (beatplan.hasField("achieved"))
                        message.append("\nAchieved : " + beatplan.getString("beat_revenue"));
                    else
                        message.append("\nAchieved :  0");
                    message.append(monthData);
                    message.append("\n-----------------------------------------------------------\n");
                    // Orders are tied to the schedule by its id.
                    List<OEDataRow> orderList = new OrdersDB(context).selectRaw("schedule_id = " + beatplan.getInt("id"));
                    if (orderList.size() > 0) {
                        message.append("                   " + LabelConfigModel.SecondaryNewOrder.toUpperCase() + " DETAILS");
                        message.append("\n-------------------------------------------------------------\n");
                        message.append(getOrderData(context, orderList));
                    } else {
                        message.append("     NO " + LabelConfigModel.SecondaryNewOrder.toUpperCase() + " FOR SCHEDULE");
                    }

                    // Only activities whose type is one of the no-order types are listed.
                    List<OEDataRow> activityList = new BeatOrdersDB(context).selectRaw("beat_schedule_id = " + beatplan.getInt("id") + " AND salesman_id = "
                            + beatplan.getM2ORecord("salesman_id").getID() + " and type_id in ( " + BeatOrdersDB.getNoOrderIds(context) + " )");
                    if (activityList.size() > 0) {
                        message.append(getActivityData(context, activityList));
                    }
                }

                // Unscheduled orders belong to the van sale user and fall between serverStartTime
                // and serverEndTime, both ends included. The comparison is on text, so both bounds
                // must use the same "%Y-%m-%d %H:%M:%S" layout for text order to match time order.
                if (showOrder) {
                    List<OEDataRow> orderList = new OrdersDB(context).selectRaw("schedule_id is null and user_id = "
                            + vansaleRow.getM2ORecord("user_id").getID() + " and strftime('%Y-%m-%d %H:%M:%S',date_order)  >= '" + serverStartTime + "' and strftime('%Y-%m-%d %H:%M:%S',date_order)  <= '" + serverEndTime + "'");
                    if (orderList.size() > 0) {
                        message.append("         " + LabelConfigModel.SecondaryUnscheduledOrder.toUpperCase());
                        message.append("\n-----------------------------------------------------------\n");
                        message.append(getOrderData(context, orderList));
                    }
                }
            }
            message.append("\n                     Powered by SalesDiary" + "\n\n");

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message.toString());

            context.startActivity(Intent.createChooser(shareIntent, "Share using"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a Sync menu entry. It calls syncBeforeEod with false, no remarks and no config, unlike
     * the popup's OK button, which passes true with the remarks and the updated config.
     */
    private void SetAdditionalMenuButton() {
        initMenuFragment();
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                closeMenuFragment();
                syncBeforeEod(false, "", null);
            }
        });
    }
}
