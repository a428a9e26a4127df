/*
 * Renders the rows built by SummaryPage as a list, one view per month plus the yearly total. For
 * each row getView shows the name and compact currency amounts, then picks colors: the current
 * calendar month gets a highlighted header, other rows are colored by achievement percentage, and
 * the "Yearly Report" row gets larger text and a total color. Views are recycled, so getView sets
 * every color, font and size on each call and keeps the layout's original sizes in the view tag to
 * restore them.
 */
package com.renroza.salesdiary.primaryplan;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.CurrencyHelper;

import in.renroza.base.orm.OEDataRow;

import java.util.Calendar;
import java.util.List;

public class SummaryPageAdapter extends BaseAdapter {

    /**
     * Obtained once in the constructor from the given context and used to inflate every row.
     */
    private LayoutInflater inflater = null;
    Context mContext;
    /**
     * Reassigned on each getView call to read the current month.
     */
    Calendar cal;
    /**
     * Rows in display order; setData replaces the whole list.
     */
    List<OEDataRow> summaryData;


    public SummaryPageAdapter(Context context,
                         List<OEDataRow> list) {
        mContext = context;
        summaryData = list;
        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return summaryData.size();
    }

    @Override
    public Object getItem(int position) {
        return summaryData.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {



        View vi = convertView;
        // A recycled view still carries the previous position's colors and sizes, which the code
        // below overwrites.
        if (vi == null)
            vi = inflater.inflate(R.layout.planner_list_item, null);


        TextView monthName = (TextView) vi.findViewById(R.id.month_name);
        TextView achieved = (TextView) vi.findViewById(R.id.achieved);
        TextView target = (TextView) vi.findViewById(R.id.target);
        LinearLayout header = (LinearLayout) vi.findViewById(R.id.list_item_lyt);
        TextView ach_txv = (TextView) vi.findViewById(R.id.achieved_txv);
        TextView target_txv = (TextView) vi.findViewById(R.id.target_txv);
        // Layout text sizes, kept on a freshly inflated row so a recycled row can get them back.
        if (vi.getTag() == null)
            vi.setTag(new float[]{monthName.getTextSize(), achieved.getTextSize(), target.getTextSize(),
                    ach_txv.getTextSize(), target_txv.getTextSize()});


        Typeface tf = Typeface.createFromAsset(mContext.getAssets(),
                "fonts/OpenSans-SemiBold.ttf");
        Typeface tf1 = Typeface.createFromAsset(mContext.getAssets(),
                "fonts/OpenSans-Regular.ttf");

        Typeface tf2 = Typeface.createFromAsset(mContext.getAssets(),
                "fonts/OpenSans-Bold.ttf");

        // Fonts are set on every call, which returns monthName to semi-bold after a recycled
        // yearly row had made it bold.
        monthName.setTypeface(tf);
        achieved.setTypeface(tf2);
        target.setTypeface(tf);
        ach_txv.setTypeface(tf);
        target_txv.setTypeface(tf);



        cal = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the comparison of curMon+1 with the 1-based
        // month_num.
        int curMon = cal.get(Calendar.MONTH);

        monthName.setText(summaryData.get(position).getString("month_name"));
        achieved.setText(CurrencyHelper.getTwoDecimalCompactDisplay(summaryData.get(position).getInt("achieved")));
        target.setText(CurrencyHelper.getTwoDecimalCompactDisplay(summaryData.get(position).getInt("target")));

        int target_val = summaryData.get(position).getInt("target");
        int achieved_val = summaryData.get(position).getInt("achieved");

        // Achievement as a percentage of target
        int val = 0;
        // A zero target avoids division by zero: any positive achievement then counts as 100 and
        // none as 0. Otherwise the ratio is truncated, e.g. 1600 of 2000 gives 80 while 749 of
        // 1000 gives 74.
        if(target_val == 0 && achieved_val == 0 ){
            val = 0;

        }
        else if(achieved_val >0 && target_val == 0){
            val=100;

        }
        else if(achieved_val == 0 && target_val >0){
            val = 0;
        }else{
            val = (int) (((double)achieved_val / target_val) * 100);
        }


        // The current month takes priority over the percentage colors. Each branch below sets the
        // header and all five text colors, so no color carries over from a recycled row.
        if((curMon+1)== summaryData.get(position).getInt("month_num")){
            header.setBackgroundColor(mContext.getResources().getColor(R.color.colorBlueShed));
            monthName.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
            achieved.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
            target.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
            ach_txv.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
            target_txv.setTextColor(mContext.getResources().getColor(R.color.colorWhite));

        }else if(val == 0){
            header.setBackgroundColor(mContext.getResources().getColor(R.color.colorWhite));
            achieved.setTextColor(mContext.getResources().getColor(R.color.greymainheading));
            target.setTextColor(mContext.getResources().getColor(R.color.greymainheading));
            ach_txv.setTextColor(mContext.getResources().getColor(R.color.colorSubHeading));
            target_txv.setTextColor(mContext.getResources().getColor(R.color.colorSubHeading));
            monthName.setTextColor(mContext.getResources().getColor(R.color.colorSubHeading));
        }
        else{
            // Bands: above 75 green, below 25 pink, 25 through 75 inclusive yellow; a negative
            // achieved amount against a positive target also lands in pink.
            if(val > 75){
                header.setBackgroundColor(mContext.getResources().getColor(R.color.colorWhite));
                achieved.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                target.setTextColor(mContext.getResources().getColor(R.color.greymainheading));
                ach_txv.setTextColor(mContext.getResources().getColor(R.color.colorSubHeading));
                target_txv.setTextColor(mContext.getResources().getColor(R.color.greymainheading));
                monthName.setTextColor(mContext.getResources().getColor(R.color.colorSubHeading));

            }else if (val < 25){
                header.setBackgroundColor(mContext.getResources().getColor(R.color.colorWhite));
                achieved.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                target.setTextColor(mContext.getResources().getColor(R.color.greymainheading));
                ach_txv.setTextColor(mContext.getResources().getColor(R.color.greysubheading));
                target_txv.setTextColor(mContext.getResources().getColor(R.color.greymainheading));
                monthName.setTextColor(mContext.getResources().getColor(R.color.colorSubHeading));

            }
            else{
                header.setBackgroundColor(mContext.getResources().getColor(R.color.colorWhite));
                achieved.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
                target.setTextColor(mContext.getResources().getColor(R.color.greymainheading));
                ach_txv.setTextColor(mContext.getResources().getColor(R.color.greysubheading));
                target_txv.setTextColor(mContext.getResources().getColor(R.color.greymainheading));
                monthName.setTextColor(mContext.getResources().getColor(R.color.colorSubHeading));

            }
        }

        // Matches the label SummaryPage gives its total row; that row keeps the colors chosen
        // above except its achieved text, and these sizes are in sp, the default unit of
        // setTextSize(float).
        if (summaryData.get(position).getString("month_name").equals("Yearly Report")) {
            monthName.setTextSize(18);
            achieved.setTextSize(17);
            target.setTextSize(17);
            achieved.setTextColor(mContext.getResources().getColor(R.color.blueTotalheading));
            ach_txv.setTextSize(14);
            target_txv.setTextSize(14);
            monthName.setTypeface(tf2);

        } else {
            // Restores the pixel sizes saved when this view was first inflated, so a view reused
            // after showing the yearly row returns to normal size.
            float[] sizes = (float[]) vi.getTag();
            monthName.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizes[0]);
            achieved.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizes[1]);
            target.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizes[2]);
            ach_txv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizes[3]);
            target_txv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizes[4]);
        }
        return vi;
    }

    /**
     * Swaps in a new list and tells the attached list to redraw from it.
     */
    public void setData(List<OEDataRow> plannerData) {
        summaryData = plannerData;
        SummaryPageAdapter.this.notifyDataSetChanged();
    }

}
