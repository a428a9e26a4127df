/*
 * Renders one grid cell per month row built by YearlyPage. Each cell shows the short month name,
 * the target, the planned and unplanned distributor counts and a progress bar of achieved against
 * target. For the growth label, each bind queries primary_order for the same month of the previous
 * year. The device's current month gets a highlighted style, and that view is tagged so it is
 * never reused for another cell. setData swaps in new rows and redraws.
 */
package com.renroza.salesdiary.primaryplan;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.CurrencyHelper;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersDB;

import in.renroza.base.orm.OEDataRow;

import java.util.Calendar;
import java.util.List;

public class YearlyPageAdapter extends BaseAdapter {

    /**
     * Rows are in month order, so position is the month index that getView compares with the
     * current month.
     */
    List<OEDataRow> yearData;
    Context mContext;
    Calendar calendar;
    private LayoutInflater inflater = null;
    /**
     * Set only by the constructor. The growth query compares against year - 1.
     */
    int year;

    public YearlyPageAdapter(Context mContext, List<OEDataRow> yearData, int year) {
        this.yearData = yearData;
        this.mContext = mContext;
        this.year = year;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return yearData.size();
    }

    @Override
    public Object getItem(int position) {
        return yearData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // Only untagged views are reused. A view styled for the current month carries a TRUE tag,
        // so its white styling is never carried into another month's cell.
        if (convertView == null || convertView.getTag() != null) {
            vi = inflater.inflate(R.layout.grid_item_primary_plan, null);
        }
        LinearLayout gridItemLayout = (LinearLayout) vi.findViewById(R.id.grid_item_layout);
        LinearLayout targetAchLayout = (LinearLayout) vi.findViewById(R.id.target_ach_lyt);
        TextView itemName = (TextView) vi.findViewById(R.id.month_name);
        TextView growth = (TextView) vi.findViewById(R.id.growth);
        TextView target = (TextView) vi.findViewById(R.id.achieved);
        TextView ach = (TextView) vi.findViewById(R.id.scheduled_dist);
        TextView np = (TextView) vi.findViewById(R.id.unscheduled_dist);
        ProgressBar pb = (ProgressBar) vi.findViewById(R.id.pb);
        int achievedAmount = yearData.get(position).getInt("total_achieved");
        int targetAmount = yearData.get(position).getInt("total_target");

        // The three fonts are read from assets on every bind.
        Typeface opensansMedium = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
        Typeface opensansRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
        Typeface opensansBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");

        itemName.setTypeface(opensansMedium);
        growth.setTypeface(opensansRegular);
        target.setTypeface(opensansBold);
        ach.setTypeface(opensansMedium);
        np.setTypeface(opensansMedium);

        // Takes the first three characters of the locale month name. A name shorter than three
        // characters would make substring throw.
        itemName.setText(yearData.get(position).getString("month_name").substring(0, 3));
        target.setText(CurrencyHelper.getTwoDecimalCompactDisplay(yearData.get(position).getInt("total_target")));
        // Rebuilds the planned count from the stored values. For example, 20 distributors minus 5
        // unscheduled gives 15.
        ach.setText(String.valueOf(yearData.get(position).getInt("total_distributor") - yearData.get(position).getInt("unscheduled_dist")));
        np.setText(yearData.get(position).getString("unscheduled_dist"));
        calendar = Calendar.getInstance();
        // Uses the device's current month, whatever year is displayed, for the highlight.
        int currentMonth = calendar.get(Calendar.MONTH);
        int lastYearMonthAchievedAmount = 0;
        String growthValue = "0";
        try {
            // The position is zero-based, the stored dates use 01-12
            int monthNum = position + 1;
            String month;
            if (monthNum < 10) {
                month = "0" + monthNum;
            } else {
                month = String.valueOf(monthNum);
            }
            // The key is the cell's own month in year - 1. At position 2, it is "<year - 1>-03".
            String date = (year - 1) + "-" + month;
            // Sums amount_total of every non-cancelled order in that month. No team, distributor
            // or state filter is applied.
            Cursor cursor = new PrimaryOrdersDB(mContext).RawQuery("select sum(amount_total) as achieved from primary_order " +
                    " where state != 'cancel' and strftime('%Y-%m',date_order) = '" + date + "'");
            if (cursor.moveToFirst()) {
                lastYearMonthAchievedAmount = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Growth is the integer ratio of the larger amount to the smaller, with a sign. Last 300
        // and now 100 gives "-3". Last 100 and now 250 gives "+2". Equal amounts give "+1".
        if (lastYearMonthAchievedAmount > 0 && achievedAmount > 0) {
            if (lastYearMonthAchievedAmount > achievedAmount) {
                growthValue = "-" + (lastYearMonthAchievedAmount / achievedAmount);
                growth.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
            } else {
                growthValue = "+" + (achievedAmount / lastYearMonthAchievedAmount);
                growth.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
            }

        } else if (lastYearMonthAchievedAmount > 0 && achievedAmount == 0) {
            growth.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
            growthValue = "-100";
        } else if (achievedAmount > 0 && lastYearMonthAchievedAmount == 0) {
            growth.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
            growthValue = "+100";
        } else {
            growth.setTextColor(mContext.getResources().getColor(R.color.greysubheading));
        }

        growth.setText(growthValue);

        // Earlier months get the background colour, and later months get white. The current month
        // overrides the growth colour with white.
        if (currentMonth == position) {
            gridItemLayout.setBackgroundColor(mContext.getResources().getColor(R.color.colorBlueShed));
            itemName.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
            target.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
            targetAchLayout.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_bg_white));
            pb.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progressbar_dark_green));
            growth.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
            vi.setTag(Boolean.TRUE);
        } else if (currentMonth > position) {
            gridItemLayout.setBackgroundColor(mContext.getResources().getColor(R.color.backgrounColor));
            targetAchLayout.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_bg_light_brown));
        } else {
            gridItemLayout.setBackgroundColor(mContext.getResources().getColor(R.color.colorWhite));
            targetAchLayout.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_bg_light_brown));
        }

        // Both amounts at zero give 0. An achieved amount with no target gives 100. Otherwise the
        // percentage is truncated, so 750 of 1000 gives 75.
        int progress = 0;
        if (achievedAmount == 0 && targetAmount == 0) {
            progress = 0;
        } else if (achievedAmount > 0 && targetAmount == 0) {
            progress = 100;
        } else {
            progress = (int) ((double) achievedAmount / targetAmount * 100);
        }
        pb.setProgress(progress);


        return vi;
    }

    /**
     * The list reference is replaced, and notifyDataSetChanged makes the grid rebind every cell,
     * running the growth query again for each one.
     */
    public void setData(List<OEDataRow> yearData) {
        this.yearData = yearData;
        notifyDataSetChanged();
    }
}
