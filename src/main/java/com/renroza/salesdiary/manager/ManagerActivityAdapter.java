/*
 * Builds the rows of an expandable list that groups activity records by the day of a date or
 * datetime column, with one header per day and every group kept expanded. The constructor stores
 * the column and rows in the base adapter's fields. InitializeGroup then sorts the rows into
 * OEGroup entries in a TreeMap keyed by the stored day string and copies them into _listGroup.
 * getGroupView and getChildView read that list by position. Each child shows the device time,
 * activity, resource, note, an icon chosen from resource_type and a background colour that
 * reflects error and sync state.
 */
package com.renroza.salesdiary.manager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.listview.ALExpandableListAdapter;
import com.renroza.salesdiary.base.listview.OEGroup;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.FieldsEnum;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Reuses the base adapter's _listGroup, _GroupColumn, DB and list fields, and overrides only view
 * binding and grouping.
 */
public class ManagerActivityAdapter extends ALExpandableListAdapter {

    OEUser userdata = null;
    private ResUsersDB usersdb;
    /**
     * Overwritten with the device time of each child as it is bound, so it only ever holds the
     * time of the last row drawn.
     */
    Date completeddate;

    private LayoutInflater mInflater;

    /**
     * An empty groupcolumn falls back to the database's default group key; any exception from the
     * column lookup or grouping is thrown to the caller.
     */
    public ManagerActivityAdapter(Context context, String groupcolumn, OEDatabase db, List<OEDataRow> objects, int groupcolor) throws Exception {
        super();
        _context = context;
        _GroupColumn = groupcolumn.equalsIgnoreCase("") ? db.getModelColumn(db.DefaultGroupKey()) : db.getModelColumn(groupcolumn);
        DB = db;
        // Both lists start as the same object, so the filtered data begins identical to the full
        // set.
        originalDataList = objects;
        filteredDataList = objects;
        _ListFragment = null;
        this.groupcolor = groupcolor;
        mInflater = LayoutInflater.from(_context);
        // Must follow the assignments above, since grouping reads _GroupColumn and DB.
        InitializeGroup(originalDataList);

        userdata = OEUser.current(context);
    }

    /**
     * Caches a child row's views so that a recycled convertView skips the findViewById lookups.
     */
    class ViewHolder {
        ImageView imgActivity;
        TextView time, activity, resourceName, note;
    }

    class HeaderViewHolder {
        TextView date;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        try {

            // Positions index into _listGroup as built by InitializeGroup, so the group and child
            // order here is the order chosen there.
            final OEDataRow row = _listGroup.get(groupPosition).get_childRows().get(childPosition);
            ViewHolder h;
            if (convertView == null) {
                h = new ViewHolder();
                convertView = mInflater.inflate(
                        R.layout.manager_activity_list_item_view, null);

                h.imgActivity = (ImageView) convertView.findViewById(R.id.img_activity);
                h.activity = (TextView) convertView.findViewById(R.id.tv_activity);
                h.time = (TextView) convertView.findViewById(R.id.tv_device_time);
                h.note = (TextView) convertView.findViewById(R.id.tv_note);
                h.resourceName = (TextView) convertView.findViewById(R.id.tv_resource_name);

                convertView.setTag(h);
            } else {
                h = (ViewHolder) convertView.getTag();
            }
            completeddate = OEDate.convertToDate(row.getLocalDateTime("device_time"));
            SimpleDateFormat viewOnlydaysdf = new SimpleDateFormat(OEDate.androidDisplayDayFormat, Locale.ENGLISH);
            SimpleDateFormat dayformat = new SimpleDateFormat("EEEE ");
            // The time text uses the hh:mm a pattern; for example, a device time of 14:05 shows as
            // 02:05 PM.
            SimpleDateFormat time = new SimpleDateFormat("hh:mm a");
            String checkin = time.format(completeddate);
            h.time.setText(checkin);

            String resource_type = row.getString("resource_type");

            // Each branch sets visibility explicitly because views are recycled, and INVISIBLE
            // rather than GONE keeps the field's space so rows stay aligned when a value is
            // absent.
            if (!row.IsFieldEmpty("activity")) {
                h.activity.setVisibility(View.VISIBLE);
                h.activity.setText(row.getM2ORecordValue("activity","name"));
            } else {
                h.activity.setVisibility(View.INVISIBLE);
            }

            if (!row.IsFieldEmpty("resource_name")) {
                h.resourceName.setVisibility(View.VISIBLE);
                h.resourceName.setText(row.getString("resource_name"));
            } else {
                h.resourceName.setVisibility(View.INVISIBLE);
            }

            // With the travel module, the travel type name is put before the note: travel type Bus
            // with note "client late" gives "Bus - client late", Bus alone gives "Bus", and
            // neither hides the note.
            if (ModulesConfig.IsInstalled("feature_travel_type_activity", _context)) {

                String notedata = "";
                if (!row.IsFieldEmpty("note")) {
                    notedata = " - " + row.getString("note");
                }

                // browse() loads the linked travel type row so its name can be read.
                if (row.hasField("travel_type_id") && row.getM2ORecord("travel_type_id").getValue() != null) {
                    OEDataRow travalDB = row
                            .getM2ORecord("travel_type_id")
                            .browse();
                    notedata = travalDB.getString("name") + notedata;
                }

                if (!notedata.equalsIgnoreCase("")) {
                    h.note.setVisibility(View.VISIBLE);
                    h.note.setText(notedata);
                } else {
                    h.note.setVisibility(View.INVISIBLE);
                }
            } else {
                if (!row.IsFieldEmpty("note")) {
                    h.note.setVisibility(View.VISIBLE);
                    h.note.setText(row.getString("note"));
                } else {
                    h.note.setVisibility(View.INVISIBLE);
                }
            }

            // Checks run in this order and match substrings, so a type containing both meeting and
            // beat gets the meeting icon; "SR" is case-sensitive, while "other" must match the
            // whole value, ignoring case.
            if (resource_type.contains("meeting")) {
                h.imgActivity.setImageResource(R.drawable.meeting);
            } else if (resource_type.contains("distributor")) {
                h.imgActivity.setImageResource(R.drawable.distributor_150);
            } else if (resource_type.contains("beat")) {
                h.imgActivity.setImageResource(R.drawable.icon_route_plan);
            } else if (resource_type.contains("schedule")) {
                h.imgActivity.setImageResource(R.drawable.icon_route_plan);
            } else if (resource_type.contains("SR")) {
                h.imgActivity.setImageResource(R.drawable.icon_my_team);
            } else if (resource_type.equalsIgnoreCase("other")) {
                h.imgActivity.setImageResource(R.drawable.target_icon);
            }

            String error_status = row.getString("error_status");

            // An error status wins over sync state; only rows without an error are coloured by
            // sync_status, and synced rows get white.
            if (error_status.contains("error")) {
                convertView.setBackgroundColor(_context.getResources().getColor(R.color.android_orange_dark));

            } else if (row.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {

                // Unsynced rows are split by the sign of id: negative ids get light green, all
                // others yellow.
                if (row.getInt("id") < 0)
                    convertView.setBackgroundColor(_context.getResources().getColor(R.color.android_green_light));
                else
                    convertView.setBackgroundColor(_context.getResources().getColor(R.color.android_yellow));

            } else
                convertView.setBackgroundColor(_context.getResources().getColor(R.color.white));

        } catch (Exception ex) {
            // Any failure while binding is only logged, and the view is returned as far as it was
            // filled.
            ex.printStackTrace();
        }
        return convertView;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        // The group name is the display day plus any count or sum text added in InitializeGroup.
        String headerTitle = _listGroup.get(groupPosition).getName();
        HeaderViewHolder holder = null;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = mInflater.inflate(
                    R.layout.manager_activity_header, parent, false);
            holder.date = (TextView) convertView.findViewById(R.id.credit_history_date);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        holder.date.setText(headerTitle);

        ExpandableListView mExpandableListView = (ExpandableListView) parent;
        // Expanding on every header bind keeps each group open whenever its header is drawn.
        mExpandableListView.expandGroup(groupPosition);
        return convertView;
    }

    @Override
    public void InitializeGroup(List<OEDataRow> objects) {
        // The TreeMap orders groups by the stored day string, which also decides the final list
        // order.
        TreeMap<String, OEGroup> mapGroup = new TreeMap<String, OEGroup>();

        // Only DATE and DATETIME columns are grouped here; for any other type, _listGroup is left
        // as it was.
        if (_GroupColumn.getFieldType().equals(FieldsEnum.DATETIME)
                || _GroupColumn.getFieldType().equals(FieldsEnum.DATE)) {
            for (OEDataRow row : objects) {
                // Rows without the column go through the base class's UndefinedGroup instead of
                // into a day bucket.
                if (!row.hasField(_GroupColumn.getName())) {
                    String key = (String) row.get(_GroupColumn.getName());
                    UndefinedGroup(row, mapGroup, key);
                } else {
                    String dateday = "";
                    String key = (String) row
                            .get(_GroupColumn.getName());
                    try {
                        String dateslash = "";
                        SimpleDateFormat viewandsavedf = new SimpleDateFormat(OEDate.androidDisplayDayWithDayOfWeekFormat, Locale.ENGLISH);

                        SimpleDateFormat viewOnlydaysdf = new SimpleDateFormat(OEDate.androidDisplayDayFormat, Locale.ENGLISH);
                        SimpleDateFormat savedaysdf = new SimpleDateFormat(OEDate.androidDayFormat);
                        Date date = null;
                        // A DATETIME value is converted to local time first, so grouping follows
                        // the local day rather than the stored value's day.
                        if (_GroupColumn.getFieldType().equals(
                                FieldsEnum.DATETIME)) {
                            date = savedaysdf
                                    .parse(OEDate.convertToLocalDateTime(row
                                            .getString(_GroupColumn.getName())));
                        } else
                            date = savedaysdf.parse(row
                                    .getString(_GroupColumn.getName()));

                        // group key is the day only; the header shows the display day
                        dateday = viewOnlydaysdf.format(date);
                        // Formatting to the display day and parsing back drops any time, so
                        // dateslash is a normalized key that all rows of one day share.
                        date = viewOnlydaysdf.parse(dateday);
                        dateslash = savedaysdf.format(date);

                        // Only the first row of a day builds the header, so count and sum are
                        // computed once per day.
                        if (!mapGroup.containsKey(dateslash)) {

                            // append count and sum of rows with the same group value
                            // to the header if those properties are set
                            if (DB.GroupCount()
                                    || !DB.GroupSum().isEmpty()) {
                                // For DATE, count and sum come from a query on this row's exact
                                // stored value. For DATETIME, they come from the listed rows that
                                // fall on the same local day.
                                List<OEDataRow> mGroupRows;
                                if (_GroupColumn.getFieldType().equals(FieldsEnum.DATETIME)) {
                                    mGroupRows = new ArrayList<OEDataRow>();
                                    for (OEDataRow other : objects) {
                                        // Rows whose value fails to convert are skipped, so they
                                        // add nothing to the count or sum.
                                        try {
                                            if (dateslash.equals(savedaysdf.format(savedaysdf.parse(OEDate
                                                    .convertToLocalDateTime(other.getString(_GroupColumn.getName()))))))
                                                mGroupRows.add(other);
                                        } catch (Exception ignored) {
                                        }
                                    }
                                } else
                                    mGroupRows = DB
                                        .select(_GroupColumn.getName() + " = ?",
                                                new String[]{"" + row
                                                        .get(_GroupColumn
                                                                .getName())});
                                // With three rows that day, the header becomes the display day
                                // followed by " - 3"; a sum then adds " - " plus GroupSumPrefix
                                // and the float total, such as " - 12.5" with an empty prefix.
                                if (DB.GroupCount()) {
                                    dateday = dateday + " - " + mGroupRows.size();
                                }
                                if (!DB.GroupSum().isEmpty()) {
                                    float sum = 0.0f;
                                    for (OEDataRow mGroupRow : mGroupRows)
                                        sum = sum
                                                + mGroupRow.getFloat(DB
                                                .GroupSum());
                                    dateday = dateday + " - "
                                            + DB.GroupSumPrefix() + sum;
                                }

                            }

                            // The group's key is the stored day and its name is the header text;
                            // the first row is added right after the group is created.
                            mapGroup.put(dateslash, new OEGroup(dateslash,
                                    dateday));
                            mapGroup.get(dateslash).get_childRows().add(row);
                        } else {
                            mapGroup.get(dateslash).get_childRows().add(row);
                        }
                    } catch (Exception e) {
                        // A row whose date cannot be parsed is logged and left out of every group.
                        e.printStackTrace();
                    }
                }

            }

            // DATETIME groups are listed in descending key order and DATE groups in ascending key
            // order.
            if (_GroupColumn.getFieldType().equals(FieldsEnum.DATETIME)
                    || _GroupColumn.getFieldType().equals(FieldsEnum.DATETIME)) {

                _listGroup = new ArrayList<OEGroup>(mapGroup.descendingMap().values());
            } else
                _listGroup = new ArrayList<OEGroup>(mapGroup.values());
        }
    }
}
