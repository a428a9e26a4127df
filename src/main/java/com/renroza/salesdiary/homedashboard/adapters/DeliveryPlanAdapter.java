/*
 * Binds each delivery-plan row, held as an OEDataRow, into a card that shows the executive, the
 * delivery user and vehicle, the outlet count, the amount, the outstanding balance and the
 * delivered percentage. onCreateViewHolder inflates the card layout into a VHItem, which looks up
 * its views and applies fonts once. onBindViewHolder then fills that holder for a position. When
 * calling_from is "delivery_plan" the card also carries a date header, shown only on the first
 * card of a run of equal dates, so rows are expected to arrive grouped by date. Tapping a card
 * tints it and opens a detail fragment with the row's id, picking the invoice variant when the
 * invoice delivery plan module is installed.
 */
package com.renroza.salesdiary.homedashboard.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.deliveryplan.DelivaryPlan;
import com.renroza.salesdiary.deliveryplan.InvoiceDelivaryPlan;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.util.MathHelper;
import com.github.lzyzsd.circleprogress.DonutProgress;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.OEDate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DeliveryPlanAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Backing rows, read by key in onBindViewHolder ("date", "name", "del_user_id", "vehicle",
     * "id", "total_outlet", "delivered", "amount", "outstanding"); the adapter stores the caller's
     * list reference itself.
     */
    private List<OEDataRow> delivery_plan_list;
    private int total_delivered, total_orders;
    /**
     * Compared with "delivery_plan" to switch the date header on; any other value hides it, and a
     * null value throws inside the try, so that card is left unbound.
     */
    private String calling_from;

    public DeliveryPlanAdapter(Context context, List<OEDataRow> delivery_plan_list, int total_delivered, String calling_from) {
        this.context = context;
        this.delivery_plan_list = delivery_plan_list;
        this.total_delivered = total_delivered;
        this.calling_from = calling_from;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View item = null;
        // attachToRoot is false so the card takes its layout params from the parent while
        // RecyclerView attaches the view itself.
        item = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_delivery_plan, parent, false);

        holder = new DeliveryPlanAdapter.VHItem(item);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // All binding runs inside one try, so any exception stops binding at that point and leaves
        // the remaining views showing whatever a recycled holder last displayed.
        try {
            if(calling_from.equals("delivery_plan")){

                ((VHItem)holder).layoutDate.setVisibility(View.VISIBLE);

                // The date is parsed and then formatted with the same OEDate.androidDayFormat
                // pattern; if parsing fails, forStartDate stays null, setTime throws and the outer
                // catch logs it, skipping the rest of this card.
                String startdate = delivery_plan_list.get(position).getString("date");
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat(OEDate.androidDayFormat);
                Date forStartDate = null;
                try {
                    forStartDate = sdf.parse(startdate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                cal.setTime(forStartDate);
                ((VHItem)holder).tvDate.setText(sdf.format(cal.getTime()));
                ((VHItem)holder).tvDate.setVisibility(View.VISIBLE);
                // Show the date only on the first card of each day
                if(position > 0 && startdate.equals(delivery_plan_list.get(position - 1).getString("date"))){
                    ((VHItem)holder).tvDate.setVisibility(View.GONE);
                }
            }else {
                ((VHItem)holder).layoutDate.setVisibility(View.GONE);
            }
        // The row's name is always set first; the unscheduled branch below overwrites it with
        // LabelConfigModel.SecondaryUnscheduledOrder.
        String executive_name = delivery_plan_list.get(position).getString("name");
        ((VHItem) holder).tvExecutiveName.setText(executive_name);

        // A row whose del_user_id is set is treated as scheduled and shows the delivery user,
        // followed by " - " and the vehicle when that field exists; for example, user A with
        // vehicle V1 shows "A - V1". A row without del_user_id has its vehicle line hidden.
        if (delivery_plan_list.get(position).getM2ORecord("del_user_id") != null && delivery_plan_list.get(position).getM2ORecord("del_user_id").getValue()!= null) {


            // browse() fetches the related user record so its user_name can be read.
            String delivery_user = delivery_plan_list.get(position).getM2ORecord("del_user_id").browse().getString("user_name");

            String vehicleNum = "";
            if(delivery_plan_list.get(position).hasField("vehicle")){
                vehicleNum = delivery_user +" - "+ delivery_plan_list.get(position).getString("vehicle");
            }else{
                vehicleNum = delivery_user;
            }

            ((VHItem) holder).tvVehicleNumber.setText(vehicleNum);
            ((VHItem) holder).tvVehicleNumber.setVisibility(View.VISIBLE);

            // The module check only decides which detail fragment class opens; both listeners pass
            // the row's integer id under the key "id".
            if(ModulesConfig.IsInstalled("feature_invoice_delivery_plan", context)){
                ((VHItem) holder).delivery_card_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((DeliveryPlanAdapter.VHItem) holder).delivery_card_view.setBackgroundColor(context.getResources().getColor(R.color.colorOnAction));

                        // The card is tinted with colorOnAction as tap feedback before the
                        // fragment is started through AppScope's main().
                        Bundle args = new Bundle();
                        args.putInt("id", delivery_plan_list.get(position).getInt("id"));
                        AppScope scope = new AppScope(context);
                        scope.main().startDetailFragment(new InvoiceDelivaryPlan(), args);
                    }
                });
            }else{

                ((VHItem) holder).delivery_card_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((VHItem) holder).delivery_card_view.setBackgroundColor(context.getResources().getColor(R.color.colorOnAction));

                        Bundle args = new Bundle();
                        args.putInt("id", delivery_plan_list.get(position).getInt("id"));
                        new AppScope(context).main().startDetailFragment(new DelivaryPlan(), args);
                    }
                });
            }

        }else{
            ((VHItem) holder).tvExecutiveName.setText(LabelConfigModel.SecondaryUnscheduledOrder);
            ((VHItem) holder).tvVehicleNumber.setVisibility(View.GONE);

            if(ModulesConfig.IsInstalled("feature_invoice_delivery_plan", context)){
                ((VHItem) holder).delivery_card_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((DeliveryPlanAdapter.VHItem) holder).delivery_card_view.setBackgroundColor(context.getResources().getColor(R.color.colorOnAction));

                        Bundle args = new Bundle();
                        args.putInt("id", delivery_plan_list.get(position).getInt("id"));
                        new AppScope(context).main().startDetailFragment(new InvoiceDelivaryPlan(), args);
                    }
                });
            }else{

                ((VHItem) holder).delivery_card_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((VHItem) holder).delivery_card_view.setBackgroundColor(context.getResources().getColor(R.color.colorOnAction));

                        Bundle args = new Bundle();


                        // Only this unscheduled, non-invoice path checks hasField("id") first;
                        // without an id the fragment is started with an empty Bundle.
                        if(delivery_plan_list.get(position).hasField("id")){
                            args.putInt("id", delivery_plan_list.get(position).getInt("id"));
                        }
                        new AppScope(context).main().startDetailFragment(new DelivaryPlan(), args);
                    }
                });
            }

        }

        // Worked example: total_outlet 9 and delivered 7 give (7*100)/9 = 77 by integer division
        // before widening, so percentage is 77.0, tvDelivered reads "77.0%" and the bar gets 77.
        // The total donut's progress string is "100" whenever total_order is positive and "0"
        // otherwise.
        double percentage =0;
            int total_order = delivery_plan_list.get(position).getInt("total_outlet");
            int delivered = delivery_plan_list.get(position).getInt("delivered");
            String progress = "";
        if (total_order > 0)
        {
             percentage = (delivered * 100 )/total_order;
            progress = Integer.toString(Math.round((total_order*100)/total_order));
        }else {
            progress = "0";
        }

        // tvTotalOutlets and the total donut both show the raw total_outlet count.
        String invoices = Integer.toString(total_order);
        ((VHItem) holder).tvTotalOutlets.setText(invoices);

        // Both values are boxed Doubles that are unboxed by the comparisons below.
        Double order_value = delivery_plan_list.get(position).getDouble("amount");
        Double outstanding = delivery_plan_list.get(position).getDouble("outstanding");

        // A zero or negative amount keeps the "0.00" default; only a positive amount is passed, as
        // text, to MathHelper.roundConfig.
        String orderValueText = "0.00";
        if(order_value > 0){
            orderValueText = "" + MathHelper.roundConfig("" + order_value);
        }

        ((VHItem) holder).tvOrderValue.setText(orderValueText);

        // Unlike the amount, any nonzero outstanding value, negative ones included, is rounded and
        // shown.
        String outstandingText = "0.00";
        if(outstanding != 0){
            outstandingText = "" + MathHelper.roundConfig(""+outstanding);
        }
        ((VHItem) holder).tvOutstanding.setText(outstandingText);

        String delivery_percentage = percentage+"%";
        ((VHItem) holder).tvDelivered.setText(delivery_percentage);


        ((VHItem) holder).delivery_progress.setProgress((int) Math.round(percentage));

            ((VHItem) holder).progress_total.setDonut_progress(progress);

            ((VHItem) holder).progress_total.setText(Long.toString( total_order));

            ((VHItem) holder).progress_delivered.setDonut_progress(Integer.toString( (int) percentage));

            ((VHItem) holder).progress_delivered.setText(percentage +"%");


            ((VHItem) holder).tvOrderValueText.setText("Order Value");

            // The caption defaults to "Order Value" and becomes "Invoice Value" under the same
            // module check that picks InvoiceDelivaryPlan on tap.
            if(ModulesConfig.IsInstalled("feature_invoice_delivery_plan", context)){
                ((VHItem) holder).tvOrderValueText.setText("Invoice Value");
            }

        }catch (Exception e){
            e.printStackTrace();
        }


    }

    /**
     * The list is read directly, so it must be non-null.
     */
    @Override
    public int getItemCount() {
        return delivery_plan_list.size();
    }

    /**
     * Inner, not static, so its constructor can read the adapter's context to load font assets.
     */
    public class VHItem extends RecyclerView.ViewHolder{
        private LinearLayout layoutDate;
        private LinearLayout layoutDelivery;
        private CardView delivery_card_view;
        private TextView tvSecondaryTarget;
        private TextView tvTotalOutlets;
        private TextView tvOrderValue;
        private TextView tvOutstanding;
        private TextView tvDelivered;
        private TextView tvSecondaryDeliveryPlan;
        private TextView tvToBeDeliveredText;
        private TextView tvDeliveredText;
        private TextView tvTotalText;
        private ProgressBar delivery_progress;
        private DonutProgress progress_total;
        private DonutProgress progress_delivered;
        private TextView tvOutstandingText;
        private TextView tvOrderValueText;
        private TextView tvExecutiveName;
        private TextView tvVehicleNumber;
        private TextView tvDate;

        public VHItem(View itemView) {
            super(itemView);

            delivery_card_view = itemView.findViewById(R.id.delivery_card_view);
            layoutDelivery = itemView.findViewById(R.id.layoutDelivery);
            tvSecondaryTarget = itemView.findViewById(R.id.tvSecondaryTarget);
            tvTotalOutlets = itemView.findViewById(R.id.tvTotalOutlets);
            tvOrderValue = itemView.findViewById(R.id.tvOrderValue);
            tvDelivered = itemView.findViewById(R.id.tvDelivered);
            tvSecondaryDeliveryPlan = itemView.findViewById(R.id.tvSecondaryDeliveryPlan);
            tvToBeDeliveredText = itemView.findViewById(R.id.tvToBeDeliveredText);
            delivery_progress = itemView.findViewById(R.id.delivery_progress);
            tvOutstanding = itemView.findViewById(R.id.tvOutstanding);
            tvOutstandingText = itemView.findViewById(R.id.tvOutstandingText);
            tvOrderValueText = itemView.findViewById(R.id.tvOrderValueText);
            tvExecutiveName = itemView.findViewById(R.id.tvExecutiveName);
            tvVehicleNumber = itemView.findViewById(R.id.tvVehicleNumber);
            tvDeliveredText = itemView.findViewById(R.id.tvDeliveredText);
            tvTotalText = itemView.findViewById(R.id.tvTotalText);
            progress_delivered = itemView.findViewById(R.id.progress_delivered);
            progress_total = itemView.findViewById(R.id.progress_total);
            tvDate = itemView.findViewById(R.id.tvDate);
            layoutDate = itemView.findViewById(R.id.layoutDate);

            // Three OpenSans weights are loaded from assets each time a holder is created: Bold
            // for figures and the date, SemiBold for captions and the name, and Regular for the
            // vehicle line.
            Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            Typeface font2 = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
            Typeface fontbd = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Bold.ttf");
            tvTotalOutlets.setTypeface(fontbd);
            tvOrderValue.setTypeface(fontbd);
            tvOutstanding.setTypeface(fontbd);
            tvDelivered.setTypeface(fontbd);
            tvSecondaryDeliveryPlan.setTypeface(font);
            tvToBeDeliveredText.setTypeface(fontbd);
            tvSecondaryTarget.setTypeface(fontbd);
            tvOutstandingText.setTypeface(font);
            tvOrderValueText.setTypeface(font);
            tvDeliveredText.setTypeface(font);
            tvTotalText.setTypeface(font);
            tvExecutiveName.setTypeface(font);
            tvVehicleNumber.setTypeface(font2);
            tvDate.setTypeface(fontbd);
        }
    }
}
