/*
 * Shows activity records as rows: the message body with its author's name, plus a relative time
 * and a clock time. getView reuses recycled rows through a ViewHolder kept as the view tag. On
 * every bind it looks up the author in ResUsersDB by partner id and formats the "date" field two
 * ways.
 */
package com.renroza.salesdiary.leads;

import android.content.Context;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class ActivityListAdapter extends BaseAdapter {

    String dateString;
    Context context;
    String actionString;
    List<OEDataRow> activitydata;
    /**
     * This shared field is overwritten on each bind; resetting it to null first keeps a failed
     * lookup from showing the previous row's author.
     */
    OEDataRow userRow;

    public ActivityListAdapter(Context context, List<OEDataRow> activitydata) {
        this.context = context;
        this.activitydata = activitydata;
    }

    @Override
    public int getCount() {
        return activitydata.size();
    }

    @Override
    public Object getItem(int position) {
        return activitydata.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.activity_list_item, null);

            holder.action = (TextView) convertView
                    .findViewById(R.id.activitylist_action);
            holder.time = (TextView) convertView
                    .findViewById(R.id.activitylist_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        OEDataRow dataRow = activitydata.get(position);

        userRow = null;
        try {
            // Looks up users whose partner_id equals the row's author_id and takes the first
            // match. An empty result makes get(0) throw; the exception is caught, userRow stays
            // null and the text ends in "by ".
            userRow = new ResUsersDB(context).selectRaw("partner_id=" + dataRow.getInt("author_id")).get(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (userRow != null) {
            actionString = dataRow.getString("body") + " by " + userRow.getString("user_name");
        } else {
            actionString = dataRow.getString("body") + " by ";
        }

        // The text is parsed as HTML, so any markup in the body is rendered rather than shown as
        // characters.
        holder.action.setText(Html.fromHtml(actionString));
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");

        // Clock time from the date converted to local time, formatted with the "hh:mm a" pattern,
        // for example "03:45 PM".
        String time = OEDate.convertToDisplayDate(dataRow.getLocalDateTime("date"), OEDate.androidFormat, "hh:mm a");
        Calendar now = Calendar.getInstance();
        // The relative span uses the date parsed as UTC, giving text such as "2 hours ago", which
        // is then joined with the clock time.
        now.setTime(OEDate.convertToUTCDate(dataRow.getString("date")));

        holder.time.setText(DateUtils.getRelativeTimeSpanString(now.getTimeInMillis()) + " at " + time);
        return convertView;
    }

    class ViewHolder {
        TextView action;
        TextView time;
    }

}
