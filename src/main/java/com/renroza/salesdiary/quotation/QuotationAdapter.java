/*
 * Shows a partner's quotations in a RecyclerView list and starts the flow for raising a new quote.
 * The first row is a "Raise quote" button and the later rows are quotation cards; tapping a card
 * opens the quotation detail screen. Tapping the button checks the partner row's GST and
 * parent-outlet data, then collects the distributors allowed to supply the quote. With one
 * distributor (or none, in some branches) the product selector opens directly; with several, a
 * popup spinner asks the user to pick one first. retailer_id, territoryid, calledFrom, visit_id
 * and comment are carried through this chain into the selector's arguments.
 */
package com.renroza.salesdiary.quotation;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.base.CurrencyHelper;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.distributor.DistributorRetailerRelDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.orders.OrdersList;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class QuotationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Quotation rows shown as cards; the same list object the caller passed in, so setData changes
     * the caller's list too.
     */
    private List<OEDataRow> orderlist;
    private Context context;
    private int retailer_id;
    private int territoryid;
    private String poNumber = "";
    private String parentOrderID = "";
    /**
     * allowActivity decides whether the raise-quote button is wired or hidden;
     * variantProductSelector is refreshed from the feature flag each time a quote is started.
     */
    boolean allowActivity, variantProductSelector;
    /**
     * Caller tag compared case-insensitively with "sale_lead" and "project" to choose the
     * validation rules and the distributor source.
     */
    String calledFrom;
    /**
     * Set to "quote" by takeQuote.
     */
    String mode = "";
    /**
     * Passed to the product selector as its "comment" argument; takeQuote sets it to "Retailer"
     * before the flow starts.
     */
    private String comment;
    private int visit_id;
    Bundle bundle;
    OEDataRow partnerRow;
    /**
     * Keeps the list reference as given and does not copy it. partnerRow must be non-null once the
     * button is tapped, because the GST and parent checks read its fields.
     */
    public QuotationAdapter(Context context, int retailer_id, OEDataRow partnerRow, List<OEDataRow> orderData, int territoryid, boolean allowActivity, String calledFrom, int visit_id) {
        this.context = context;
        this.retailer_id = retailer_id;
        this.territoryid = territoryid;
        this.allowActivity = allowActivity;
        this.orderlist = orderData;
        this.calledFrom=calledFrom;
        this.partnerRow=partnerRow;
        this.visit_id=visit_id;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // viewType 1 inflates the take-order header layout and every other type inflates the
        // quotation card layout; VHItem binds the matching views for each.
        View v = null;
        if (viewType == 1) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_take_order, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_production_orders, parent, false);
        }
        return new VHItem(v, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        try {
            // Every position except 0 is type 4. Cards read orderlist at the same index, so row 0
            // of the list is never drawn as a card.
            if (getItemViewType(position) == 4) {

                final OEDataRow od = orderlist.get(position);
                // The quotation id is the label shown by default; it is replaced below when the
                // row has a state field.
                String sostr = "" + od.getInt("id");
                ((VHItem) holder).orderAmount.setText("Value : " + MainActivity.currency_symbol + CurrencyHelper.getTwoDecimalCompactDisplay(od.getString("amount_total")));
                ((VHItem) holder).orderValue.setText(sostr);

                // The state sets both the label and its colour: "cancel" shows Cancelled in pink,
                // "draft" shows New in the primary colour, and any other state is shown as its raw
                // text in green. If there is no state field, the id text and the layout's colour
                // stay.
                if(od.hasField("state") && od.getString("state").equalsIgnoreCase("cancel")){
                    ((VHItem) holder).orderValue.setText("Cancelled");
                    ((VHItem) holder).orderValue.setTextColor(context.getResources().getColor(R.color.pinkProgress));
                } else if(od.hasField("state") && od.getString("state").equalsIgnoreCase("draft")){
                    ((VHItem) holder).orderValue.setText("New");
                    ((VHItem) holder).orderValue.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                } else if(od.hasField("state")) {
                    ((VHItem) holder).orderValue.setText(od.getString("state"));
                    ((VHItem) holder).orderValue.setTextColor(context.getResources().getColor(R.color.greenProgress));
                }

                // The date strings get " 00:00:00" appended so OEDate.getDisplayDay receives a
                // full date-time. For example, "2-digit" date text like valid_from becomes "<date>
                // 00:00:00" before formatting.
                if(od.hasField("valid_from")){
                    ((VHItem) holder).tvDate.setText(OEDate.getDisplayDay(od.getString("valid_from")+" 00:00:00"));
                }

                if(od.hasField("valid_to")){
                    ((VHItem) holder).expiryDate.setText(OEDate.getDisplayDay(od.getString("valid_to")+" 00:00:00"));
                }

                ((VHItem) holder).po_card_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The row is looked up again at click time with the captured position. The
                        // detail screen gets it by its "mid" and is told whether actions are
                        // allowed.
                        Bundle params = new Bundle();
                        params.putString("order_mid", orderlist.get(position).getString("mid"));
                        params.putBoolean("allowAction", allowActivity);
                        new AppScope(context).main().startChildFragment(new QuotationOrderDetails(), params, true);

                    }
                });

                ((VHItem) holder).addPOrder.setVisibility(View.GONE);
                ((VHItem) holder).addPOrder.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));

            } else if (getItemViewType(position) == 1) {

                ((VHItem) holder).takeOrderText.setText("Raise "+ LabelConfigModel.Quote);
                // The button is wired only when activity is allowed and the quotation module is
                // installed. Otherwise it is hidden and squeezed to zero size, so it takes no
                // space.
                if (allowActivity && ModulesConfig.IsInstalled("module_quotation",context)) {
                    ((VHItem) holder).takeOrder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The GST check starts as passed and is only failed by the flag test
                            // below. The parent check starts as failed and must be proven, so any
                            // exception while reading the partner leaves it failed.
                            boolean gstValidationSuccess = true;
                            boolean parentValidationSuccess = false;

                            // The ternary picks the flag to test: the sale-lead GST flag when
                            // called from a sale lead, otherwise the general one. GST fails only
                            // when that flag is installed and gst_id is missing or an empty
                            // string.
                            if (calledFrom.equalsIgnoreCase("sale_lead") ? ModulesConfig.IsInstalled("feature_salelead_gst_mandatory_spr", context) && (!partnerRow.hasField("gst_id") || partnerRow.getString("gst_id").equalsIgnoreCase("")) : //Sale Lead
                                    ModulesConfig.IsInstalled("feature_gst_mandatory_spr", context) && (!partnerRow.hasField("gst_id") || partnerRow.getString("gst_id").equalsIgnoreCase(""))) {

                                gstValidationSuccess = false;
                            }

                            // For projects with the chain restriction, a parent_id many2one with
                            // an id above 0 is needed.
                            if(calledFrom.equalsIgnoreCase("project") && ModulesConfig.IsInstalled("feature_restrict_quote_for_chain",context))
                            {
                                try {
                                    if (partnerRow.hasField("parent_id") && partnerRow.getM2ORecord("parent_id").getID() > 0) {
                                        parentValidationSuccess = true;
                                    }
                                }catch (Exception ex){
                                    ex.printStackTrace();
                                }

                            }
                            else if(calledFrom.equalsIgnoreCase("sale_lead") && ModulesConfig.IsInstalled("feature_restrict_salelead_quote_for_chain",context))
                            {
                                try {
                                    // For sale leads with their chain restriction, the parent is
                                    // read from param_json → entity_vals → parent_outlet, and it
                                    // passes only if that integer is above 0. A missing key at any
                                    // level leaves the check failed.
                                    if (partnerRow.hasField("param_json")) {
                                        JSONObject paramJson = partnerRow.getJSON("param_json");
                                        if(paramJson != null && paramJson.has("entity_vals")){
                                            JSONObject entityVals = paramJson.getJSONObject("entity_vals");
                                            if(entityVals!=null && (entityVals.has("parent_outlet") && entityVals.getInt("parent_outlet")>0)){
                                                parentValidationSuccess = true;
                                            }
                                        }
                                    }
                                }catch (Exception ex){
                                    ex.printStackTrace();
                                }
                            }
                            else{
                                // Every other caller, and any caller whose restriction flag is
                                // off, skips the parent check.
                                parentValidationSuccess = true;
                            }


                            // GST is reported first. When both checks fail, only the GST alert
                            // appears and the parent alert waits for the next tap.
                            if (! gstValidationSuccess) {
                                BaseFragment.ShowAlertDialog(context, "GST Missing", "GST ID is not set for this Entity. Kindly update the GST details and Raise  "+ LabelConfigModel.Quote+".");
                            }
                            else if(!parentValidationSuccess)
                            {
                                BaseFragment.ShowAlertDialog(context,"Parent Outlet Not found!","No Parent outlet mapping found. Cannot Place "+LabelConfigModel.Quote+" without Parent Outlet mapping. Kindly map a parent outlet and try again.");
                            }
                            else if(gstValidationSuccess && parentValidationSuccess) {
                                // Both checks must pass before the distributor lookup and product
                                // selector run.
                                takeQuote();
                            }
                        }
                    });
                } else {
                    ((VHItem) holder).takeOrder.setVisibility(View.GONE);
                    ((VHItem) holder).takeOrder.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return orderlist.size();
    }

    public void setData(Context context, int id, int skuSpinner, int categorySpinner, int territory_id, float visitedLatitude, float visitedLongitude, List<OEDataRow> orderData) {
        this.context = context;
        if (orderlist != null) {
            orderlist.clear();
            orderlist.addAll(orderData);
        } else {
            orderlist = orderData;
        }
        retailer_id = id;
        territoryid = territory_id;
        notifyDataSetChanged();
    }

    public void setData(List<OEDataRow> orderData, boolean fromCardDeleted) {
        notifyDataSetChanged();
    }
    private void takeOrder() {

        mode = "";
        try {
            TakeNewOrder();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void takeQuote() {
        // Read fresh on every quote so a flag change takes effect without rebuilding the adapter.
        variantProductSelector = ModulesConfig.IsInstalled("feature_product_variants",context);

        try {
            comment = "Retailer";
            mode = "quote";
            // Without allowed activity, an alert is shown and no lookup is done.
            if (allowActivity) {
                TakeNewOrder();
            } else {
                BaseFragment.ShowAlertDialog(context,"Not Allowed","Cannot take orders.");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Offers a choice: NEW ORDER runs the same distributor lookup as a quote, and EDIT hands the
     * existing row to OrdersList's edit popup. Each button dismisses the dialog before acting.
     */
    public void EditOrtakeNewOrder(final OEDataRow oldorderdata) {
        BaseFragment.ShowCustomAlertDialog(context, "Order Already Taken","An orders has already been placed for this retailer.Do you want to edit this orders or place new order?", true, "NEW ORDER", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                TakeNewOrder();
            }
        }, "EDIT", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                OrdersList.ShowEditorderPopUp(context, oldorderdata);
            }
        });
    }



    /**
     * Any exception from the lookup, including database errors, ends in a toast instead of a
     * crash.
     */
    public void TakeNewOrder() {
        try {
            ValidationCheck();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Failed to validate territory and distribtor - Contact Support Team.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gathers the distributor ids the quote may use, from a source chosen by caller and flags.
     * Then 0 ids gives an alert or a selector with distributor 0, 1 id opens the selector
     * directly, and more than one opens the picker popup.
     */
    private void ValidationCheck() throws Exception {
        List<Integer> allowedDistributor = new ArrayList();

        // A sale lead has no retailer mapping yet, so every distributor row in the local table is
        // allowed.
        if (calledFrom.equalsIgnoreCase("sale_lead")) {
            DistributorDB distributordb = new DistributorDB(context);
            List<OEDataRow> distributors= distributordb.select();
            if(distributors.size() > 0){
                for (OEDataRow row : distributors) {
                    if (row.hasField("id") )
                        allowedDistributor.add(row.getInt("id"));
                }
            }
            // For sale leads, an empty list stops the flow with an alert rather than falling back
            // to distributor 0.
            if (allowedDistributor.size() == 0) {
                BaseFragment.ShowAlertDialog(context,"No Supplier for territory","There are no suppliers mapped for your territories. Kindly check with support team.");
            } else if (allowedDistributor.size() == 1) {
                StartProductSelector(allowedDistributor.get(0));
            } else {
                ShowDistributorSelectionPopupV2(allowedDistributor);
            }
        } else  if(ModulesConfig.IsInstalled("feature_business_groups",context)){
            DistributorRetailerRelDB distributorRetailerRelDB = new DistributorRetailerRelDB(context);
            List<OEDataRow> distributors= distributorRetailerRelDB.selectRaw("customer_id="+retailer_id);
            if(distributors.size() > 0){
                for (OEDataRow row : distributors) {
                    if (row.hasField("supplier_id") )
                        allowedDistributor.add(row.getInt("supplier_id"));
                }
            }
            // Ids from both sources go into one list without de-duplication. If supplier 5 is
            // found in both, the size is 2 and the popup opens even though the query there returns
            // one row.
            if (territoryid != 0  && ModulesConfig.IsInstalled("module_territory_product",context)) {
                TerritoryProductDB territoryProductDB = new TerritoryProductDB(context);

                try{
                    // territoryid is an int, so the concatenated query can only hold a number.
                    // Only rows whose active column is the text 'true' count.
                    Cursor row = territoryProductDB.RawQuery("SELECT distinct " + "distributor_id" + " FROM " + "territory_product" + " WHERE " + "active" + "='true' and territory_id = " + territoryid);
                    if (row.moveToFirst()) {
                        do {

                            allowedDistributor.add(row.getInt(row.getColumnIndex("distributor_id")));

                        } while (row.moveToNext());
                    }
                    // The cursor is closed only on the success path; an exception skips straight
                    // to the catch block.
                    row.close();
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
            // Business groups with no suppliers stop with an alert.
            if (allowedDistributor.size() == 0) {
                BaseFragment.ShowAlertDialog(context,"No Supplier","There are no suppliers mapped for your business groups");
            } else if (allowedDistributor.size() == 1) {
                StartProductSelector(allowedDistributor.get(0));
            } else {
                ShowDistributorSelectionPopupV2(allowedDistributor);
            }
        } else if(territoryid!=0 && ModulesConfig.IsInstalled("module_territory_product",context)) {
            // Allowed distributors come from the territory's products.
            TerritoryProductDB territoryProductDB = new TerritoryProductDB(context);
            try {
                Cursor row = territoryProductDB.RawQuery("SELECT distinct " + "distributor_id" + " FROM " + "territory_product" + " WHERE " + "active" + "='true' and territory_id = " + territoryid);
                if (row.moveToFirst()) {
                    do {

                        allowedDistributor.add(row.getInt(row.getColumnIndex("distributor_id")));

                    } while (row.moveToNext());
                }
                row.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (allowedDistributor.size() == 0) {
                // With territory products but no active distributor, the selector still opens with
                // distributor id 0.
                StartProductSelector(0);
            } else if (allowedDistributor.size() == 1) {
                StartProductSelector(allowedDistributor.get(0));
            } else {
                ShowDistributorSelectionPopupV2(allowedDistributor);
            }
        } else {
            // Fallback: distributors whose territory_id matches. When territoryid is 0, this asks
            // for rows with territory_id = 0.
            DistributorDB distributordb = new DistributorDB(context);
            List<OEDataRow> distributors= distributordb.selectRaw("territory_id = "+territoryid);
            if(distributors.size() > 0){
                for (OEDataRow row : distributors) {
                    if (row.hasField("id") )
                        allowedDistributor.add(row.getInt("id"));
                }
            }
            if (allowedDistributor.size() == 0) {
                // As in the territory-product branch, no match means distributor 0 instead of an
                // alert.
                StartProductSelector(0);
            } else if (allowedDistributor.size() == 1) {
                StartProductSelector(allowedDistributor.get(0));
            } else {
                ShowDistributorSelectionPopupV2(allowedDistributor);
            }
        }
    }
    /**
     * Packs the shared adapter state into the arguments for QuotationProductSelector and opens it
     * as a detail fragment. comment is whatever takeQuote last set, or null if the flow started
     * elsewhere.
     */
    private void StartProductSelector(int selected_distributor) {
        Bundle args = new Bundle();
        args.putInt("partner_id", retailer_id);
        args.putInt("territory_id", territoryid);
        args.putInt("distributor_id", selected_distributor);
        args.putString("comment", comment);
        args.putString("called_from",calledFrom);
        args.putInt("visit_id", visit_id);
        MainActivity scope = new AppScope(context).main();
        scope.startDetailFragment(new QuotationProductSelector(), args);
    }
    /**
     * Shows a centred popup with a spinner of the allowed distributors that are still active.
     * Submitting opens the selector for the chosen one; closing or tapping outside just dismisses
     * it and clears the dimming.
     */
    public void ShowDistributorSelectionPopupV2(final List<Integer> allowed_distributors_list) {

        final List<SpinnerObject> distributors_list = new ArrayList<>();
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.distributor_selector_popup, null);
        final Spinner spn_distributor = (Spinner) v.findViewById(R.id.spn_distributor);
        final PopupWindow pw = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        try {

            // The IN list comes from List.toString with the brackets removed. For example, [3, 7]
            // becomes "3, 7", giving "id IN (3, 7)". The caller always passes at least two ids, so
            // the list is never empty.
            Cursor res = new DistributorDB(context).RawQuery("select id,name from res_distributor where active='true' and id IN (" + allowed_distributors_list.toString().replace("[", "").replace("]", "") + ")");
            if (res.moveToFirst()) {
                do {
                    distributors_list.add(new SpinnerObject(res.getInt(0), res.getString(1)));
                } while (res.moveToNext());
                res.close();
            } else {
                res.close();
                new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Oops!!")
                        .setContentText("Failed to find distributors. Contact support team !!").show();
                return;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        ArrayAdapter<SpinnerObject> adapter_distributor = new ArrayAdapter<SpinnerObject>(context, R.layout.spinner_item_newui, distributors_list);
        spn_distributor.setAdapter(adapter_distributor);

        Button btnsubmit_distributor = (Button) v.findViewById(R.id.btn_add_distributor_to_report);
        btnsubmit_distributor.setText("Raise "+ LabelConfigModel.Quote);
        ImageView ivSpoDistributor = (ImageView) v.findViewById(R.id.spn_distributor_image);

        ivSpoDistributor.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_distributor));
        ivSpoDistributor.setPadding(5, 5, 5, 5);

        btnsubmit_distributor.setOnClickListener(new SingleClickListener() {
            @Override public void onClicked(View view) {
                try {

                    // The spinner item carries the distributor id. If the spinner is empty, the
                    // cast throws, the catch shows a toast, and the popup is still dismissed
                    // below.
                    int selected_distributor = (int) ((SpinnerObject) spn_distributor.getSelectedItem()).getId();
                    StartProductSelector(selected_distributor);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context,"Some Error Occured",Toast.LENGTH_LONG).show();
                }
                pw.dismiss();
            }});

        Button btnclose = (Button) v.findViewById(R.id.btn_add_distributor_to_report_cancel);
        btnclose.setOnClickListener(new SingleClickListener() {
            @Override public void onClicked(View view) {
                pw.dismiss();
            }});

        // Being focusable and outside-touchable lets a tap outside close the popup, and that goes
        // through the dismiss listener too.
        pw.setOutsideTouchable(true);
        pw.setFocusable(true);
        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override public void onDismiss() {
                // Clears the foreground dimming set before showing, however the popup was closed.
                AppScope scope = new AppScope(context);
                scope.main().mainframe.getForeground().setAlpha(0);
            }
        });

        // Dim the main frame and show the popup vertically centered.
        AppScope scope = new AppScope(context);
        final MainActivity mainactivity = scope.main();
        // Dims the main frame's foreground to 220 of 255 while the popup is up.
        mainactivity.mainframe.getForeground().setAlpha(220);
        // Showing is queued with post on the drawer layout, not done at once, and the popup is
        // placed vertically centred over that view.
        mainactivity.mDrawerLayout.post(new Runnable() {
            public void run() {
                pw.showAtLocation(mainactivity.mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }


    @Override
    public int getItemViewType(int position) {
        // Position 0 is the raise-quote header (type 1) and all other positions are quotation
        // cards (type 4). onCreateViewHolder and VHItem rely on these two values.
        return (position == 0) ? 1 : 4;
    }

    /**
     * Holds views for either layout. Only the fields for its own viewType are looked up, and the
     * rest stay null, so onBindViewHolder must use only the fields that match the position's type.
     */
    public class VHItem extends RecyclerView.ViewHolder {
        LinearLayout cardDetails, addPOrder, deliveredLayout;
        private TextView orderValue, tvDate, orderAmount, claimStatus, deliveryText, expiryDate;
        private CardView po_card_view;

        //        TakeOrder components
        LinearLayout takeOrder;
        private TextView takeOrderText,noOrderText,viewAll;
        LinearLayout noOrder;

        public VHItem(View itemView, int viewType) {
            super(itemView);
            // The bold font is loaded from assets each time a holder is created, and it is applied
            // only to card labels.
            Typeface type = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Bold.ttf");
            if (viewType == 4) {
                orderValue = (TextView) itemView.findViewById(R.id.orderValue);
                tvDate = (TextView) itemView.findViewById(R.id.tvDate);
                expiryDate=(TextView)itemView.findViewById(R.id.expiryDate);
                orderAmount = (TextView) itemView.findViewById(R.id.orderAmount);
                claimStatus=(TextView)itemView.findViewById(R.id.claimStatus);
                po_card_view = (CardView) itemView.findViewById(R.id.po_card_view);
                cardDetails = (LinearLayout) itemView.findViewById(R.id.cardDetails);
                deliveryText = (TextView)itemView.findViewById(R.id.deliveryText);
                addPOrder = (LinearLayout) itemView.findViewById(R.id.addPOrder);
                deliveredLayout = (LinearLayout)itemView.findViewById(R.id.deliveredLayout);
                // The delivered section is always hidden on quotation cards.
                deliveredLayout.setVisibility(View.GONE);


                orderValue.setTypeface(type);
                tvDate.setTypeface(type);
                expiryDate.setTypeface(type);


            } else if (viewType == 1) {
                // The header's clickable area is the btl_card_view layout. Bind either wires it or
                // hides it, depending on allowActivity and the module.
                takeOrder = (LinearLayout) itemView.findViewById(R.id.btl_card_view);
                takeOrderText = (TextView) itemView.findViewById(R.id.orderText);
            }
        }
    }

}
