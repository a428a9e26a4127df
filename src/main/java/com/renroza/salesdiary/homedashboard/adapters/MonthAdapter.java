/*
 * Supplies month-name cells to an AdapterView and colours red the cell matching the current month,
 * but only when the adapter's year is the current year. Each newly inflated view keeps its
 * original text colours in its tag, so a recycled cell can be put back to the default colour.
 */
package com.renroza.salesdiary.homedashboard.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renroza.salesdiary.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MonthAdapter extends BaseAdapter {
    private final Context mContext;
    private List<String> months = new ArrayList<>();
    /**
     * Compared with Calendar's current year; when they differ, no cell is highlighted.
     */
    private int year;

    public MonthAdapter(Context context,List<String> months,int year) {
        mContext = context;
        this.months = months;
        this.year = year;
    }
    @Override
    public int getCount() {
        return months.size();
    }
    /**
     * getItem and getItemId return fixed placeholders, so a selected cell maps back to a month
     * only through its index in months.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }
    @Override
    public long getItemId(int i) {
        return 0;
    }
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // On first inflation the TextView's default ColorStateList is saved in the view's tag; the
        // else branch below restores it, so a recycled cell that was red loses the highlight.
        if (view == null) {
            final LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            view = layoutInflater.inflate(R.layout.card_month, null);
            view.setTag(((TextView)view.findViewById(R.id.tvMonth)).getTextColors());
        }
        final TextView tvMonth = (TextView)view.findViewById(R.id.tvMonth);
        tvMonth.setText(months.get(i));

        // Entries in months are period names, English short names such as "Jan", so "MMM" is
        // taken in English to match.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM", Locale.ENGLISH);
        // The current month and year are read fresh on every getView call, so a cell is always
        // checked against the present date.
        Calendar cal = Calendar.getInstance();
        String month_name =  dateFormat.format(cal.getTime());
        int year_name = cal.get(Calendar.YEAR);

        // Highlight the current month of the current year
        if(months.get(i).equals(month_name) && year_name == year){
            tvMonth.setTextColor(mContext.getResources().getColor(R.color.colorRed));
        } else {
            tvMonth.setTextColor((ColorStateList) view.getTag());
        }

        return view;
    }
}
