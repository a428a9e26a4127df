/*
 * Fills a RecyclerView with primary-sales dashboard cards, one per entry in the supplied list;
 * every card is bound the same way and the entries themselves are never read. Each bind shows or
 * hides the take-order, view-orders and set-plan buttons according to installed modules, and wires
 * them to open the matching screen. It then reads the newest primary order and the current month's
 * achieved sales and target for the user's team from the local database, and turns them into text
 * and a progress percentage. The adapter's context is shared with its view holders, which use it
 * to load fonts.
 */
package com.renroza.salesdiary.homedashboard.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.distributor.DistributorList;
import com.renroza.salesdiary.distributor.PrimaryOrderAdapter;
import com.renroza.salesdiary.homedashboard.models.PriorityProductsModel;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResPartnerDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersList;
import com.renroza.salesdiary.primaryplan.YearlyPage;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.util.Calendar;
import java.util.List;

public class PrimarySalesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private ListItemClickListener listItemClickListener;
    /**
     * Only its size matters: it sets how many identical cards are shown.
     */
    private List<PriorityProductsModel> primarySalesCards;
    /**
     * Layout resource inflated for every card; it must contain every view id that VHItem looks up.
     */
    private int rowLayout;

    public PrimarySalesAdapter(List<PriorityProductsModel> primarySalesCards, int rowLayout, Context context) {
        this.primarySalesCards = primarySalesCards;
        this.rowLayout = rowLayout;
        this.mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        RecyclerView.ViewHolder vh;

            // attachToRoot is false because RecyclerView adds the row to its parent itself.
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(rowLayout, viewGroup, false);
            vh = new VHItem(v);
            return vh;
        }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int i) {
        // This cast is safe only because onCreateViewHolder never builds anything but VHItem.
        VHItem holder = (VHItem) viewHolder;

// Both branches set visibility, so a recycled holder never keeps a state left from an earlier
// bind.
if(ModulesConfig.IsInstalled("feature_take_po", this.mContext)){
    holder.takeOrder.setVisibility(View.VISIBLE);
} else {
    holder.takeOrder.setVisibility(View.GONE);
}

if (ModulesConfig.IsInstalled("module_primary_order", this.mContext)) {
    holder.viewOrder.setVisibility(View.VISIBLE);
} else {
    holder.viewOrder.setVisibility(View.GONE);

    }
        if (ModulesConfig.IsInstalled("module_primary_plan", this.mContext)) {
            holder.setPlan.setVisibility(View.VISIBLE);
        } else {
            holder.setPlan.setVisibility(View.GONE);

        }
        // The role checks run in order, so a user with both the distributor and delivery-executive
        // features is treated as a distributor.
        holder.takeOrder.setOnClickListener(new SingleClickListener() {
            public void onClicked(View v) throws Exception {
                if(ModulesConfig.IsInstalled("feature_distributor", mContext)){
                    DistributorDB distributorDB=new DistributorDB(mContext);
                    // For a distributor user, the distributor record is the one whose id matches
                    // the user's own partner id.
                    OEDataRow distributor=distributorDB.select(OEUser.current(mContext).getPartnerId());
                    PrimaryOrderAdapter.takePrimaryOrder(mContext,distributor.getString("mid"),"",0,0);
                }
                else if(ModulesConfig.IsInstalled("feature_delivery_executive", mContext)){
                    ResPartnerDB resPartnerDB=new ResPartnerDB(mContext);
                    OEDataRow resPartner=resPartnerDB.select(OEUser.current(mContext).getPartnerId());
                    // A delivery executive orders for the distributor stored as their partner's
                    // parent_id; without that link only a toast is shown.
                    if((resPartner != null) && resPartner.hasField("parent_id")){
                        DistributorDB distributorDB=new DistributorDB(mContext);
                        OEDataRow distributor=distributorDB.select(resPartner.getInt("parent_id"));
                        PrimaryOrderAdapter.takePrimaryOrder(mContext,distributor.getString("mid"),"",0,0);
                    }else {
                        Toast.makeText(mContext, "Unable to Find Distributor", Toast.LENGTH_SHORT).show();
                    }

                }
                else {
                    // With neither role feature, the user picks a distributor from the list screen
                    // instead.
                    AppScope scope = new AppScope(mContext);
                    scope.main().startChildFragment(new DistributorList(), null, false);
                }
            }
        });
        holder.viewOrder.setOnClickListener(new SingleClickListener() {
            public void onClicked(View v) {
                AppScope scope = new AppScope(mContext);
                scope.main().startChildFragment(new PrimaryOrdersList(), null, false);
            }
        });
        holder.setPlan.setOnClickListener(new SingleClickListener() {
            public void onClicked(View v) {
                AppScope scope = new AppScope(mContext);
                scope.main().startChildFragment(new YearlyPage(), null, false);
            }
        });
        try {
            PrimaryOrdersDB primaryOrdersDB = new PrimaryOrdersDB(mContext);
            // Sorting by date_order descending with "1" as the last argument gives at most the
            // single newest order.
            List<OEDataRow> lastOrders = primaryOrdersDB.select("", null, null, null, "date_order desc", "1");
            if (lastOrders.size() > 0) {
                OEDataRow lastOrder = lastOrders.get(0);
                ((VHItem) viewHolder).lastOrderValue.setText(MathHelper.round(lastOrder.getDouble("amount_untaxed"), 2).toString());
                ((VHItem) viewHolder).lastOrderDay.setText(OEDate.getInterval(lastOrder.getLocalDateTime("date_order")) + " ago");
            } else {
                ((VHItem) viewHolder).lastOrderDay.setText("N/A");
                ((VHItem) viewHolder).lastOrderValue.setText("");
            }
        } catch (Exception ex) {
            // Errors are only logged, so the card keeps whatever the layout or an earlier bind
            // left in these views.
            ex.printStackTrace();
        }
        try {
            Calendar calendar = Calendar.getInstance();
            int thisYear = calendar.get(Calendar.YEAR);
            int thisMonth = calendar.get(Calendar.MONTH) + 1;
            // Calendar months start at 0, hence the +1; single digits are zero-padded, so March
            // gives "YYYY-03" to match strftime's '%Y-%m'.
            String yearMonth = thisYear + "-" + (thisMonth < 10 ? "0" + thisMonth : String.valueOf(thisMonth));

            // Get Team Members
            SalesTeamDB salesTeamDB = new SalesTeamDB(mContext);
            // Team member ids feed both filters below, so plans and orders are counted for the
            // team only.
            List<OEDataRow> teamMembers = salesTeamDB.getMyTeamMembers();

            StringBuilder stringBuilder = new StringBuilder();

            // Get Ids of My Team Members
            for (OEDataRow row : teamMembers) {
                // Builds a comma-separated id list such as "4, 7, 9"; with no members it stays
                // empty, giving "in ()", which SQLite accepts and which matches nothing, so both
                // sums come out as 0.
                if (stringBuilder.length() == 0) {
                    stringBuilder.append(row.getInt("id"));
                } else {
                    stringBuilder.append(", ");
                    stringBuilder.append(row.getInt("id"));
                }
            }

            String filterPrimaryPlan, filterPrimaryOrder;
            // Filtering Primary Plans and Orders with Team Members
            filterPrimaryPlan = " AND pp.salesman_id in (" + stringBuilder + ") ";
            filterPrimaryOrder = " AND po.user_id in (" + stringBuilder + ") ";
            // Get Both Achieved / Target in Single Query
            PrimaryOrdersDB primaryOrdersDB = new PrimaryOrdersDB(mContext);
            // A cross join of two one-row subqueries returns achieved and target together;
            // coalesce turns a month with no rows into 0 rather than NULL.
            String sql = " select A.achieved,B.target from " +
                    " ( " +
                    " select coalesce(sum(po.amount_untaxed) , 0) achieved from primary_order po where strftime ('%Y-%m',po.date_order) = '" + yearMonth + "' " + filterPrimaryOrder + ") A " +
                    " ,(select  coalesce(sum(pp.target) , 0) target from primary_plan pp where strftime ('%Y-%m',pp.month) = '" + yearMonth + "' " + filterPrimaryPlan + ") B";
            Cursor cursor = primaryOrdersDB.RawQuery(sql);
            if (cursor.moveToFirst()) {
                OEDataRow dataRow = new OEDataRow();
                // Both sums are read as ints, so fractional amounts are cut off before they are
                // shown or used in the percentage.
                dataRow.put("achieved", cursor.getInt(cursor.getColumnIndex("achieved")));
                dataRow.put("target", cursor.getInt(cursor.getColumnIndex("target")));
                ((VHItem) viewHolder).tvPrimarySalesPerformance.setText(dataRow.getString("achieved"));
                ((VHItem) viewHolder).tvPrimarySalesTarget.setText(dataRow.getString("target"));
                int percent = 0;
                // Both zero leaves percent at 0; the same happens when achieved is 0 and target is
                // positive, since neither branch below matches.
                if (!(dataRow.hasField("achieved") && dataRow.hasField("target") && dataRow.getInt("achieved") == 0 && dataRow.getInt("target") == 0)) {

                    if (dataRow.hasField("achieved") && dataRow.hasField("target") && dataRow.getInt("achieved") > 0 && dataRow.getInt("target") == 0) {
                        // Sales with no target count as full progress, so achieved 500 and target
                        // 0 gives 100.
                        percent = 100;
                    } else if (dataRow.hasField("achieved") && dataRow.getInt("achieved") > 0 && dataRow.hasField("target")) {
                        // Integer division truncates, so achieved 450 and target 1000 gives 45,
                        // and 999 of 1000 gives 99.
                        percent = (dataRow.getInt("achieved") * 100) / dataRow.getInt("target");
                    }
                }
                ((VHItem) viewHolder).primarySalesProgress.setProgress((float) percent);
            } else {
                ((VHItem) viewHolder).tvPrimarySalesPerformance.setText("N/A");
                ((VHItem) viewHolder).tvPrimarySalesTarget.setText("N/A");
                ((VHItem) viewHolder).primarySalesProgress.setProgress(0);
            }
            // The cursor is closed on both branches, but not when an exception is thrown before
            // this line.
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The monthly performance section is hidden on every bind, whatever was computed above.
        holder.month_performance_primary_lyt.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        // A null list shows no cards instead of failing.
        if (primarySalesCards != null) {
            return primarySalesCards.size();
        }
        return 0;
    }

    public void setListItemClickListener(ListItemClickListener clickListener)
    {
        this.listItemClickListener = clickListener;
    }

    /**
     * Lets the hosting screen react to taps on a whole card, separately from the button handlers.
     */
    public interface ListItemClickListener
    {
        public void onItemClick(View view, int position);
    }

    /**
     * Inner class, so it can reach the adapter's context and click listener.
     */
    public class VHItem extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private TextView tvPrimarySalesHeading, tvPrimarySalesPerformance, tvPrimarySalesTarget;
        Button takeOrder,viewOrder,setPlan;
        private TextView lastOrderDay;
        private TextView lastOrderValue;
        RoundCornerProgressBar primarySalesProgress;
        LinearLayout month_performance_primary_lyt;
        TextView txvMonthPerformancePrimary;

        public VHItem(View itemView) {
            super(itemView);
            tvPrimarySalesHeading = (TextView) itemView.findViewById(R.id.tvPrimarySalesHeading);
            tvPrimarySalesPerformance = (TextView) itemView.findViewById(R.id.tvPrimarySalesPerformance);
            tvPrimarySalesTarget = (TextView) itemView.findViewById(R.id.tvPrimarySalesTarget);
            takeOrder=itemView.findViewById(R.id.take_primary_sales);
            viewOrder=itemView.findViewById(R.id.view_primary_sales);
            setPlan=itemView.findViewById(R.id.set_plan);
            lastOrderDay=(itemView.findViewById(R.id.last_order_day));
            lastOrderValue=(itemView.findViewById(R.id.last_order_value));
            primarySalesProgress=(RoundCornerProgressBar) itemView.findViewById(R.id.primary_sales_progress);
            month_performance_primary_lyt=(LinearLayout) itemView.findViewById(R.id.month_performance_primary_lyt);
            txvMonthPerformancePrimary=(TextView) itemView.findViewById(R.id.txvMonthPerformancePrimary);
            // The card's root view handles whole-card taps; the buttons keep their own listeners.
            updateTypeface();
            itemView.setOnClickListener(this);
        }
        private void updateTypeface() {
            // Three font files are loaded from assets each time a holder is created, and each goes
            // to one of the three text views.
            Typeface openSansSemiBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            Typeface openSansRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
            Typeface openSansBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");
            tvPrimarySalesHeading.setTypeface(openSansSemiBold);
            tvPrimarySalesPerformance.setTypeface(openSansRegular);
            tvPrimarySalesTarget.setTypeface(openSansBold);
        }

        @Override
        public void onClick(View view) {

            if(listItemClickListener != null) {
                // Nothing happens when no listener has been registered through
                // setListItemClickListener.
                listItemClickListener.onItemClick(view, getPosition());
            }
        }
    }
}
