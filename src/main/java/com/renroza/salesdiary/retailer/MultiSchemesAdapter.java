/*
 * Shows one card per sale campaign row with its name and start and end dates, and opens a progress
 * popup when a card is tapped. A tap first asks the server for this retailer's sales total over
 * the campaign's dates, then loads the campaign's active schemes from the local SaleSchemeDB and
 * passes both to showCampaignProgressPopup. The popup lists each scheme with a progress bar
 * coloured by how far that total reaches the scheme's target from SchemeProductMappingDB, and it
 * dims the main frame's foreground while it is open. retailerID and the context are shared by the
 * tap handler and the popup, and setData swaps the list and context and then redraws.
 */
package com.renroza.salesdiary.retailer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.SaleScheme.SchemeProductMappingDB;
import com.renroza.salesdiary.base.CurrencyHelper;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.util.MathHelper;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultiSchemesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Retailer sent as partner_id in the sales summary request and handed to the popup.
     */
    int retailerID;
    private Context context;
    private List<OEDataRow> scheme_list;
    Bundle bundle;

    /**
     * The list is kept by reference, not copied, so later changes to it appear on the next redraw.
     */
    public MultiSchemesAdapter(Context context, List<OEDataRow> alertList, Bundle bundle, int retailerID) {
        this.context = context;
        this.scheme_list = alertList;
        this.bundle = bundle;
        this.retailerID = retailerID;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        // getItemViewType returns 1 for every position, so each row inflates multi_scheme_card
        // here.
        if (viewType == 1) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.multi_scheme_card, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_all, parent, false);
        }
        // The view type is passed on so that VHItem only looks up card views for type 1.
        return new VHItem(v, viewType);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        try {
            // getItemCount is the list size, so this keeps the index inside the list.
            if (position <= getItemCount() - 1) {
                OEDataRow campaignData = scheme_list.get(position);
                ((VHItem) holder).multiBillSchemeName.setText(campaignData.getString("name"));
                ((VHItem) holder).fromDate.setText(OEDate.getDisplayDay(campaignData.getLocalDate("start_date") + " 00:00:00"));
                ((VHItem) holder).toDate.setText(OEDate.getDisplayDay(campaignData.getLocalDate("end_date") + " 00:00:00"));
                ((VHItem) holder).retailer_card_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // A one-element array lets the anonymous callables write and then read
                            // a shared total. It stays 0.0 when the response has no
                            // results.data[0].total_amt.
                            final double[] target = {0.0};
                            BaseFragment.PerformAsyncTask(context, "Fetching Achievement", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    OdooSyncResponse odooSyncResponse = new OdooSyncResponse();
                                    // The request body holds the current user id, this retailer,
                                    // and the campaign's start and end dates as stored locally.
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("user_id", OEUser.current(context).getUserId());
                                    jsonObject.put("partner_id", retailerID);
                                    jsonObject.put("start_date", campaignData.getLocalDate("start_date"));
                                    jsonObject.put("end_date", campaignData.getLocalDate("end_date"));
                                    // Calls res_partner.getPartnerSaleSummary and blocks on get()
                                    // for its result inside this callable.
                                    OdooResult odooResult = new AppScope(context).getServerInstance().callCustomMethod("res_partner", "getPartnerSaleSummary", jsonObject, null, null, null, odooSyncResponse).get().result;
                                    if (odooResult != null && odooResult.has("results")) {
                                        JSONObject results = odooResult.getJSONObject("results");
                                        if (results != null) {
                                            if (results.has("data")) {
                                                JSONArray data = results.getJSONArray("data");
                                                // Only the first entry of data is read. An empty
                                                // array leaves the total at 0.0.
                                                if (data.length() > 0) {
                                                    JSONObject dataObj = data.getJSONObject(0);
                                                    if (dataObj != null && dataObj.has("total_amt")) {
                                                        target[0] = dataObj.getDouble("total_amt");
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    // Selects the campaign's active schemes, then opens the popup
                                    // with target[0] as the first callable left it.
                                    List<OEDataRow> schemeProductList = new SaleSchemeDB(context).selectRaw("active = 'true' and campaign_id = " + campaignData.getInt("id"));
                                    showCampaignProgressPopup(context, campaignData, schemeProductList, retailerID, campaignData.getLocalDate("start_date"), campaignData.getLocalDate("end_date"), target[0]);
                                    return null;
                                }
                            });
                        } catch (Exception e) {
                            // Any failure while starting the task is rethrown unchecked from the
                            // click handler.
                            throw new RuntimeException(e);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            // Binding errors are only logged, so the card keeps whatever it showed before.
            ex.printStackTrace();
        }

    }

    /**
     * Fills the popup header from campaignData and the two dates, and shows the sales total as
     * "achieved". It then adds one inflated row per scheme before showing the window over the
     * drawer layout.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void showCampaignProgressPopup(Context context, OEDataRow campaignData, List<OEDataRow> schemeList, int retailerId, String fromDate, String toDate, Double salesAmount) throws Exception {
        // Inflate the campaign schemes popup
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = layoutInflater.inflate(R.layout.campaign_schemes_popup, null);
        final PopupWindow popupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final AppScope scope = new AppScope(context);
        ImageView btnClose = (ImageView) customView.findViewById(R.id.closeButton);
        LinearLayout schemesProgressLayout = (LinearLayout) customView.findViewById(R.id.schemeItems);
        TextView tvFromDate = (TextView) customView.findViewById(R.id.fromDate);
        TextView tvToDate = (TextView) customView.findViewById(R.id.toDate);
        TextView achieved = (TextView) customView.findViewById(R.id.achieved);
        TextView tvcampName = (TextView) customView.findViewById(R.id.campaignName);
        TextView tvcampDesc = (TextView) customView.findViewById(R.id.campaignDesc);
        tvFromDate.setText(OEDate.getDisplayDay(fromDate + " 00:00:00"));
        tvToDate.setText(OEDate.getDisplayDay(toDate + " 00:00:00"));
        tvcampName.setText(OEDataRow.capitalizeEveryWord(campaignData.getString("name")));
        tvcampDesc.setText(campaignData.getString("objective"));
        double sales_amt = salesAmount;
        // The total goes to MathHelper.roundConfig as a string, and the result is shown as text.
        achieved.setText("" + MathHelper.roundConfig("" + sales_amt));
        // With no schemes, the scheme container is left as the XML inflated it and is not cleared.
        if (schemeList.size() > 0) {
            schemesProgressLayout.removeAllViews();
            for (OEDataRow schemeData : schemeList) {
                // Each scheme has its own try block, so a failing row is logged and skipped while
                // the rest are still added.
                try {
                    LinearLayout schemeProgressLayout = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.campaign_scheme_list_item, null);
                    LinearProgressIndicator campaignProgress = (LinearProgressIndicator) schemeProgressLayout.findViewById(R.id.campaignProgress);
                    TextView schemeName = (TextView) schemeProgressLayout.findViewById(R.id.schemeName);
                    TextView schemeDesc = (TextView) schemeProgressLayout.findViewById(R.id.schemeDesc);
                    TextView progressValue = (TextView) schemeProgressLayout.findViewById(R.id.progressValue);
                    // The mapping rows for this scheme supply its objective and target.
                    List<OEDataRow> schemesList = new SchemeProductMappingDB(context).selectRaw("scheme_id = " + schemeData.getInt("id"));
                    String schemeObjective = "";
                    Double schemeTarget = 0.0;
                    // Objective and target are only taken when exactly one mapping row exists.
                    // Zero or several rows leave the target at 0.0, so progress is 0 and the row
                    // is red.
                    if (schemesList.size() == 1) {
                        schemeObjective = schemesList.get(0).getString("criteria_type");
                        schemeTarget = schemesList.get(0).getDouble("value");
                    }
                    schemeName.setText(schemeData.getString("name"));
                    schemeDesc.setText(schemeData.getString("description"));
                    // Sales as a percentage of the target. For example, 7500 against 10000 gives
                    // 75.0. A 0.0 target gives a progress of 0.
                    double progress = schemeTarget != 0 ? sales_amt * 100 / schemeTarget : 0;
                    // Above 100 the row shows "Accomplished". Exactly 100, for example 10000 of
                    // 10000, still shows the objective text with sales/target, though it is
                    // coloured green below.
                    if (progress > 100) {
                        progressValue.setText("Accomplished");
                    } else {
                        // Underscores in criteria_type become spaces and each word is capitalised.
                        // Both amounts are then shown in the compact two-decimal form.
                        progressValue.setText(OEDataRow.capitalizeEveryWord(schemeObjective.replace("_", " ")) + " : " + CurrencyHelper.getTwoDecimalCompactDisplay(sales_amt + "") + "/" + CurrencyHelper.getTwoDecimalCompactDisplay(schemeTarget + ""));
                    }
                    // The cast truncates, so 75.9 becomes 75.
                    campaignProgress.setProgress((int) progress);
                    // Colour bands: 100 or more is green, above 50 and below 100 is yellow, and 50
                    // or less is red. For example, 50.0 is red and 50.1 is yellow.
                    if (progress >= 100) {
                        campaignProgress.setIndicatorColor(context.getResources().getColor(R.color.greenProgress));
                        progressValue.setTextColor(context.getResources().getColor(R.color.greenProgress));
                    } else if (progress > 50) {
                        campaignProgress.setIndicatorColor(context.getResources().getColor(R.color.yellowProgress));
                        progressValue.setTextColor(context.getResources().getColor(R.color.yellowProgress));
                    } else {
                        campaignProgress.setIndicatorColor(context.getResources().getColor(R.color.colorRed));
                        progressValue.setTextColor(context.getResources().getColor(R.color.colorRed));
                    }
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // setMargins takes pixels, so these gaps do not scale with screen density.
                    layoutParams.setMargins(8, 12, 8, 16);
                    schemeProgressLayout.setLayoutParams(layoutParams);
                    schemesProgressLayout.addView(schemeProgressLayout);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Closing clears the dimming and dismisses the popup. The dismissal also runs the dismiss
        // listener, which clears it again.
        btnClose.setOnClickListener(new SingleClickListener() {
            public void onClicked(View v) throws Exception {
                scope.main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        // Focusable so that the popup window takes input focus.
        popupWindow.setFocusable(true);
        // Dims the main frame by raising its foreground drawable's alpha (0 to 255 range) while
        // the popup is up.
        scope.main().mainframe.getForeground().setAlpha(220);
        // Showing is posted to the drawer layout so it runs on the UI thread after that view's
        // pending work, with the drawer layout as the parent.
        scope.main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
        // However the popup is dismissed, the main frame's dimming is removed.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                scope.main().mainframe.getForeground().setAlpha(0);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count equals the list size, with no extra footer item.
        return scheme_list.size();
    }

    /**
     * Replaces both the list reference and the context, then rebinds every row.
     */
    public void setData(Context context, List<OEDataRow> refreshed_list) {
        this.context = context;
        this.scheme_list = refreshed_list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    public class VHItem extends RecyclerView.ViewHolder {
        private TextView multiBillSchemeName;
        private TextView fromDate;
        private TextView toDate;
        CardView retailer_card_view;

        /**
         * Views are looked up only for type 1. Any other type leaves all fields null.
         */
        public VHItem(View itemView, int viewType) {
            super(itemView);
            if (viewType == 1) {
                multiBillSchemeName = (TextView) itemView.findViewById(R.id.multiBillSchemeName);
                fromDate = (TextView) itemView.findViewById(R.id.fromDate);
                toDate = (TextView) itemView.findViewById(R.id.toDate);
                retailer_card_view = (CardView) itemView.findViewById(R.id.retailer_card_view);

                // Loads the bold font from assets for each new holder, using the adapter's current
                // context.
                Typeface medFont = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Bold.ttf");
                multiBillSchemeName.setTypeface(medFont);
                toDate.setTypeface(medFont);
                fromDate.setTypeface(medFont);
            }
        }
    }
}
