/*
 * Shows a retailer's stock audit records in a RecyclerView between a fixed "Enter Stock" card at
 * position 0 and a "view all" link at the last position. The adapter reports one more item than
 * the list holds, so an entry at position p reads stocklist at index p, which covers indexes 1 to
 * size−1 and leaves index 0 unused as an entry. The row kind is chosen by position alone, in both
 * getItemViewType and onBindViewHolder. Each tap target opens a fragment through AppScope with the
 * shared bundle, and an entry tap also writes that entry's id into the bundle.
 */
package com.renroza.salesdiary.retailer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.RetailerStock.RetailerProductStockList;
import com.renroza.salesdiary.RetailerStockAudit.StartRetailerStockAudit;
import com.renroza.salesdiary.base.support.AppScope;

import in.renroza.base.orm.OEDataRow;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StocksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Modified in place by setData rather than replaced.
     */
    private List<OEDataRow> stocklist;
    /**
     * One Bundle is shared by all three click targets. An entry tap writes master_id into it, and
     * that key stays for later taps on the link; a card tap removes it.
     */
    Bundle bundle;
    /**
     * The list and Bundle references are stored as given, so later taps and setData change the
     * caller's objects.
     */
    public StocksAdapter(Context context, List<OEDataRow> stocklist, Bundle bundle) {
        this.context = context;
        this.stocklist = stocklist;
        this.bundle = bundle;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        // Types 0, 1 and 2 get the enter-stock card, the stock card and the view-all link,
        // matching getItemViewType.
        if (viewType == 0) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_take_order, parent, false);
        }else if(viewType == 1){
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_stocks, parent, false);
        }else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_all, parent, false);
        }
        return new StocksAdapter.VHItem(v,viewType);
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position1) {
        final int position = position1;

        // The enter-stock card is at position 0.
        if(position == 0) {
            ((StocksAdapter.VHItem) holder).orderText.setText("Enter Stock");
            ((StocksAdapter.VHItem) holder).btl_card_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        bundle.remove("master_id");
                        new AppScope(context).main().startChildFragment(new StartRetailerStockAudit(), bundle, false);

                }
            });
        } else if (position < getItemCount() - 1) {

            ((StocksAdapter.VHItem) holder).tvProductCode.setText(stocklist.get(position).getString("status").toUpperCase());

            // A missing or non-positive sku_count is shown as "0".
            if( stocklist.get(position).hasField("sku_count") && stocklist.get(position).getInt("sku_count")>0 ) {
                ((VHItem) holder).tvStocksQty.setText(stocklist.get(position).getString("sku_count"));
            } else {
                ((VHItem) holder).tvStocksQty.setText("0");
            }
            ((VHItem) holder).tvUom.setText(" Item(s)");

            ((VHItem) holder).retailer_card_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The entry's own id is passed on to the audit fragment.
                    bundle.putInt("master_id",stocklist.get(position).getInt("id"));
                    new AppScope(context).main().startChildFragment(new StartRetailerStockAudit(),bundle,false);
                }
            });

            Calendar cal = Calendar.getInstance();
            // audit_date holds only a date, so a midnight time is appended to fit the full
            // pattern.
            String date = stocklist.get(position).getString("audit_date");
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.ENGLISH);
            Date auditDate = null;
            try {
                auditDate = simpleDateFormat.parse(date+" 00:00:00");
            } catch (ParseException e) {
                e.printStackTrace();
                // A missing or unreadable audit_date shows no age.
                ((VHItem)holder).tvDate.setText("");
                return;
            }
            cal.setTime(auditDate);

            Date now = new Date();
            long dateDiff = now.getTime() - auditDate.getTime();
            // Integer division drops partial days; an audit 36 hours old shows "1 days ago". The
            // day length of 86,400,000 ms fits in an int.
            long dayCount = dateDiff / (1000 * 60 * 60 * 24);
            ((VHItem)holder).tvDate.setText(dayCount+" days ago");

        } else if (position == getItemCount()-1) {
            ((StocksAdapter.VHItem) holder).viewAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the full stock list with the shared bundle in whatever state earlier
                    // taps left it.
                    new AppScope(context).main().startChildFragment(new RetailerProductStockList(),bundle,true);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // The extra item is the trailing view-all link.
        return stocklist.size() + 1;
    }

    // 0: enter stock card, 2: trailing view all link, 1: stock entry
    @Override
    public int getItemViewType(int position) {
        int viewtype = (position==0) ? 0 : 1;
        // The last-position check runs second, so it takes precedence over the first-position
        // check.
        viewtype = (position==getItemCount()-1) ? 2 : viewtype;
        return viewtype;
    }

    /**
     * Each holder looks up only the views present in the layout for its type, leaving the rest
     * null.
     */
    public class VHItem extends RecyclerView.ViewHolder {

        private TextView tvStocksQty;
        private TextView tvUom;
        private TextView tvProductCode;
        private TextView tvDate;
        private CardView retailer_card_view;
        private TextView viewAll;
        private TextView orderText;
        private LinearLayout btl_card_view;

        public VHItem(View itemView, int i) {
            super(itemView);
            if(i==1) {
                tvStocksQty = (TextView) itemView.findViewById(R.id.tvStocksQty);
                tvUom = (TextView) itemView.findViewById(R.id.tvUom);
                tvProductCode = (TextView) itemView.findViewById(R.id.tvProductCode);
                tvDate = (TextView) itemView.findViewById(R.id.tvDate);
                retailer_card_view = (CardView) itemView.findViewById(R.id.retailer_card_view);
            }else if(i==2) {
                viewAll = itemView.findViewById(R.id.viewAll);
            }else if(i==0) {
                orderText = itemView.findViewById(R.id.orderText);
                btl_card_view = itemView.findViewById(R.id.btl_card_view);
            }
        }
    }
    /**
     * The new rows are copied into the list already held; if no list is held, nothing is stored,
     * and notifyDataSetChanged still redraws.
     */
    public void setData(Context context, List<OEDataRow> stocklist) {
        this.context = context;
        if (this.stocklist != null) {
            this.stocklist.clear();
            this.stocklist.addAll(stocklist);
        }
        notifyDataSetChanged();
    }
}
