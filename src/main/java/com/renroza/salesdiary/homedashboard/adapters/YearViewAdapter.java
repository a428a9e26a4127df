/*
 * Shows one row per CalendarModel year, each holding a grid of that year's months. Picking a month
 * writes the month name and year into the caller's TextViews, dismisses the popup and passes the
 * chosen month number to the parent fragment. The parent is cast to CustomAnalysisPage when
 * custom_analysis is set, otherwise to AnalyticsFragment unless no_sale is set, in which case
 * NoSaleAnalyticsFragment, so the fragment passed in must match those flags. When a JC period is
 * stored, the row header shows that period's year name in red. Each grid's height is set by hand
 * after binding.
 */
package com.renroza.salesdiary.homedashboard.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.custom_analysis.CustomAnalysisPage;
import com.renroza.salesdiary.homedashboard.AnalyticsFragment;
import com.renroza.salesdiary.homedashboard.NoSaleAnalyticsFragment;
import com.renroza.salesdiary.homedashboard.models.CalendarModel;
import com.renroza.salesdiary.master.JcPeriodDB;

import in.renroza.base.orm.OEDataRow;

import java.util.ArrayList;
import java.util.List;

public class YearViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<String> container = new ArrayList<>();
    private List<CalendarModel> calendarCard = new ArrayList<>();
    private TextView tvMonth, selectedYear;
    private PopupWindow popup;
    /**
     * Selects NoSaleAnalyticsFragment over AnalyticsFragment when custom_analysis is false.
     */
    boolean no_sale;

    private int rowLayout;
    private Context mContext;
    private boolean isLoading;
    View viewmain;
    BaseFragment parentFragment;
    boolean custom_analysis = false;
    int team_id = 0;
    int user_id = 0;

    /**
     * team_id and user_id are only passed on to CustomAnalysisPage.syncData.
     */
    public YearViewAdapter(List<CalendarModel> calendarCard, int rowLayout, Context context, TextView tvMonth, TextView selectedYear, PopupWindow popup, boolean no_sale_, View view, BaseFragment baseFragment, boolean custom_analysis, int team_id, int user_id) {
        this.calendarCard = calendarCard;
        this.rowLayout = rowLayout;
        this.mContext = context;
        this.selectedYear = selectedYear;
        this.tvMonth = tvMonth;
        this.popup = popup;
        this.no_sale = no_sale_;
        this.viewmain = view;
        this.parentFragment = baseFragment;
        this.custom_analysis = custom_analysis;
        this.team_id = team_id;
        this.user_id = user_id;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(rowLayout, viewGroup, false);
        return new VHItem(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {
        final int position = i;
        // Positions at or beyond the list size are left unbound.
        if (position < calendarCard.size()) {
            final int year = calendarCard.get(i).getYear();

            // A period id of zero or less hides the year header.
            int periodId = JcPeriodDB.getPeriodId(mContext);
            if (periodId > 0) {
                try {
                    JcPeriodDB jcPeriodDB = new JcPeriodDB(mContext);
                    OEDataRow row = jcPeriodDB.select(periodId);
                    // Follows the period's year_id reference and uses that record's name as the
                    // header text.
                    String year_name = row.getM2ORecord("year_id").browse().getString("name");
                    ((VHItem) viewHolder).tvCalendarYear.setText(year_name);
                    ((VHItem) viewHolder).tvCalendarYear.setVisibility(View.VISIBLE);
                    ((VHItem) viewHolder).tvCalendarYear.setTextColor(Color.RED);
                } catch (Exception e) {
                    // On failure, the header keeps the visibility and text it had before.
                    e.printStackTrace();
                }

            } else {
                ((VHItem) viewHolder).tvCalendarYear.setVisibility(View.GONE);
            }

            // Each bind builds a new MonthAdapter from this year's month list.
            MonthAdapter monthAdapter = new MonthAdapter(mContext, calendarCard.get(i).getMonths(), year);
            ((VHItem) viewHolder).gvYear.setAdapter(monthAdapter);

            ((VHItem) viewHolder).gvYear.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    // arg2 indexes both getMonths() and getMonthno(), so the two lists must line
                    // up entry by entry.
                    tvMonth.setText(calendarCard.get(position).getMonths().get(arg2));
                    selectedYear.setText(String.valueOf(year));
                    popup.dismiss();
                    if (custom_analysis)
                        ((CustomAnalysisPage) parentFragment).syncData(calendarCard.get(position).getMonthno().get(arg2), mContext, team_id, user_id);
                    else if (!no_sale)
                        ((AnalyticsFragment) parentFragment).getAnalysisData(calendarCard.get(position).getMonthno().get(arg2), year);
                    else
                        ((NoSaleAnalyticsFragment) parentFragment).loadData(mContext, calendarCard.get(position).getMonthno().get(arg2), viewmain);
                }
            });
            // Runs after setAdapter because setDynamicHeight measures an item from the grid's
            // adapter.
            setDynamicHeight(((VHItem) viewHolder).gvYear);
        }

    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        return calendarCard != null ? calendarCard.size() : 0;
    }

    private ListItemClickListener listItemClickListener;

    public interface ListItemClickListener {
        void onItemClick(View caller, int position);
    }

    public void setListItemClickListener(ListItemClickListener listItemClickListener) {
        this.listItemClickListener = listItemClickListener;
    }

    public class VHItem extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView tvCalendarYear;
        private GridView gvYear;

        public VHItem(View itemView) {
            super(itemView);
            tvCalendarYear = (TextView) itemView.findViewById(R.id.tvCalendarYear);
            gvYear = (GridView) itemView.findViewById(R.id.gvYear);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View itemView) {
            if (listItemClickListener != null)
                listItemClickListener.onItemClick(itemView, getPosition());
        }
    }

    /**
     * Sets the grid height from its first item's measured height. Five or fewer items leave it at
     * one item's height, and more give count / 5 + 2 item heights.
     */
    private void setDynamicHeight(GridView gridView) {
        ListAdapter gridViewAdapter = gridView.getAdapter();
        // Without an adapter there is nothing to measure, so the height is left unchanged.
        if (gridViewAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        // Measuring position 0 requires the adapter to hold at least one item.
        View listItem = gridViewAdapter.getView(0, null, gridView);
        listItem.measure(0, 0);
        totalHeight = listItem.getMeasuredHeight();
        float x = 2;
        if (gridViewAdapter.getCount() > 5) {
            // The division is on ints before widening to float. For 12 months, 12 / 5 = 2, plus 2
            // gives 4 item heights.
            x = gridViewAdapter.getCount() / 5;
            x = x + 2;
            totalHeight *= (int) x;
        }

        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.height = totalHeight;
        gridView.setLayoutParams(params);
    }
}
