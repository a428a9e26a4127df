/*
 * Groups a list of OEDataRow records into header sections for an expandable list, using the value
 * of one model column as each row's group and letting the owning fragment draw each child row. The
 * constructor and setData both store the full list and the filtered list, then call
 * InitializeGroup. That method fills a TreeMap keyed by group value and copies its values into
 * _listGroup, which every position-based getter reads. Many-to-one, date and plain string columns
 * are each grouped their own way, and a group title can carry a row count and a column sum queried
 * from the database. The inner filter rebuilds the groups from the rows that pass all filter
 * entries.
 */
package com.renroza.salesdiary.base.listview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseListFragment;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.orm.OEManyToOne;
import in.renroza.base.support.FieldsEnum;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class ALExpandableListAdapter extends BaseExpandableListAdapter implements BaseListAdapterInterface {
    public static final BaseLogger aLog = BaseLogger.getLogger(ALExpandableListAdapter.class);
    /**
     * Rows currently grouped and shown; the filter replaces it with a subset of originalDataList
     * or with originalDataList itself.
     */
    public List<OEDataRow> filteredDataList;
    protected Context _context;
    protected OEDatabase DB;
    /**
     * Column whose value decides each row's group; taken from the constructor's groupfield, or
     * from DB.DefaultGroupKey() when groupfield is empty.
     */
    protected OEColumn _GroupColumn;
    protected BaseListFragment _ListFragment;
    /**
     * Header card color for groups whose title does not contain "today", read from the primary
     * color resource.
     */
    protected int groupcolor;
    /**
     * Full row list from the constructor or setData; the filter always matches against this list,
     * never against filteredDataList.
     */
    protected List<OEDataRow> originalDataList;
    /**
     * Groups in display order; a group position indexes this list and a child position indexes
     * that group's child rows.
     */
    protected List<OEGroup> _listGroup;
    protected OEFilter mFilter;
    /**
     * Held while the filter swaps filteredDataList and rebuilds the groups.
     */
    protected final Object lock = new Object();
    /**
     * When true, getGroupView repaints the header white with heading-colored text and a black
     * indicator, after the other colors are set.
     */
    public boolean whiteBackground = false;

    /**
     * Leaves every field at its default; groups exist only after InitializeGroup runs with
     * _GroupColumn and DB set.
     */
    public ALExpandableListAdapter() {
    }

    public ALExpandableListAdapter(Context context, BaseListFragment listFragment, String groupfield, OEDatabase DB, List<OEDataRow> filteredDataList) throws Exception {
        this._context = context;
        // Only an empty groupfield, in any case, falls back to the model's default group key.
        this._GroupColumn = groupfield.equalsIgnoreCase("") ? DB.getModelColumn(DB.DefaultGroupKey()) : DB.getModelColumn(groupfield);
        this.DB = DB;
        this._ListFragment = listFragment;
        // Both list fields start as the same list object, so no filter is active yet.
        originalDataList = filteredDataList;
        this.filteredDataList = filteredDataList;
        this.groupcolor = ContextCompat.getColor(context, R.color.colorPrimary);
        // Groups are built here so the getters already have a _listGroup to read when the list
        // first asks.
        InitializeGroup(filteredDataList);
    }

    /**
     * Only the column changes; the existing groups stay until InitializeGroup runs again, for
     * example through setData.
     */
    public void set_GroupColumn(String groupfield) throws Exception {
        _GroupColumn = DB.getModelColumn(groupfield);
    }

    public List<OEGroup> getListgroups() {
        return _listGroup;
    }

    /**
     * Initialize Group by Group name
     *
     * @param filteredDataList
     */
    protected void InitializeGroup(List<OEDataRow> filteredDataList) {
        // Any exception that escapes the loops below is printed and leaves _listGroup as it was
        // before this call, since it is assigned only at the end.
        try {
            // TreeMap keeps groups sorted by key string, so group order follows key order rather
            // than the order rows arrive in.
            TreeMap<String, OEGroup> MapGroup = new TreeMap<String, OEGroup>();

            /**
             * Many 2 One Group
             */
            if (_GroupColumn.getType().getClass().equals(OEManyToOne.class)) {
                // Many-to-one branch: the group key is the related record's value and the title
                // comes from CheckMany2OneFieldData.
                for (OEDataRow row : filteredDataList) {
                    OEM2ORecord value = row.getM2ORecord(_GroupColumn.getName());
                    if (value != null) {
                        // A value of null, or the strings "false", "null" or empty, sends the row
                        // to the group keyed "Undefined".
                        if (value.getValue() == null || value.getValue().equals("false") || value.getValue().equals("null") || value.getValue().equals("")) {
                            /**
                             * Manage Undefined Group if caption is null or M2O Value is empty
                             */
                            UndefinedGroup(row, MapGroup, "Undefined");
                        } else {
                            try {
                                // Only the first row with a given value builds the title and runs
                                // the count and sum query; later rows just join that group.
                                if (!MapGroup.containsKey(value.getValue())) // If dont have group value in Group Hashmap
                                {
                                    // When browse() returns null the row goes to the "Undefined"
                                    // group instead of starting its own.
                                    if (value.browse() != null) {
                                        String groupname = OEM2ORecord.CheckMany2OneFieldData(row, _GroupColumn.getName());
                                        // Count and sum come from DB.select on the column value,
                                        // not from the rows passed in, so they need not equal the
                                        // number of children shown under a filter.
                                        if (DB.GroupCount() || !DB.GroupSum().isEmpty()) {
                                            List<OEDataRow> groupRows = DB.select(_GroupColumn.getName() + " = ?", new String[]{value.getValue() + ""});
                                            if (DB.GroupCount()) {
                                                // Example: a title "North" with 3 matching rows
                                                // becomes "North - 3"; with a sum column and prefix
                                                // P, the sum is appended as well, giving "North - 3
                                                // - P12.5".
                                                groupname = groupname + " - " + groupRows.size();
                                            }
                                            if (!DB.GroupSum().isEmpty()) {
                                                float groupSum = 0;
                                                for (OEDataRow dr : groupRows) {
                                                    groupSum = groupSum + dr.getFloat(DB.GroupSum());
                                                }
                                                groupname = groupname + " - " + DB.GroupSumPrefix()+groupSum;
                                            }
                                        }

                                        MapGroup.put(value.getValue(), new OEGroup(value.getValue(), groupname)); // add new group value in Group
                                        // The row that created the group becomes its first child.
                                        MapGroup.get(value.getValue()).get_childRows().add(row); // add child rows record in Group
                                    } else {
                                        UndefinedGroup(row, MapGroup, "Undefined");
                                    }
                                } else {
                                    MapGroup.get(value.getValue()).get_childRows().add(row);
                                }
                            } catch (Exception e) {
                                // A failure for one row is printed and that row is left out of
                                // every group; the loop goes on with the next row.
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // A row with no many-to-one record is left out of the groups, and a short
                        // message is shown for each such row.
                        Toast.makeText(_context, "Invalid Data in group by field. Contact Administrator", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            /**
             * Date Group
             */
            else if (_GroupColumn.getFieldType().equals(FieldsEnum.DATETIME) || _GroupColumn.getFieldType().equals(FieldsEnum.DATE)) {
                // Date branch: rows are keyed by their day in OEDate.androidDayFormat, so
                // different times on the same day share one group.
                for (OEDataRow row : filteredDataList) {
                    if (row.hasField(_GroupColumn.getName())) {
                        String strDate = (String) row.get(_GroupColumn.getName());
                        try {
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(OEDate.androidDayFormat);
                            // Parsing and reformatting normalizes the stored string to the day
                            // pattern; a string that fails to parse throws, and the catch below
                            // skips the row.
                            String groupKey = simpleDateFormat.format(simpleDateFormat.parse(strDate));

                            if (MapGroup.containsKey(groupKey))
                                MapGroup.get(groupKey).get_childRows().add(row);
                            else {
                                // Title formats use Locale.ENGLISH, so the day and weekday text
                                // compares the same whatever the device locale is.
                                SimpleDateFormat groupFormat = new SimpleDateFormat(OEDate.androidDisplayDayWithDayOfWeekFormat, Locale.ENGLISH);
                                SimpleDateFormat dayFormat = new SimpleDateFormat(OEDate.androidDisplayDayFormat, Locale.ENGLISH);
                                SimpleDateFormat format = new SimpleDateFormat(OEDate.androidDayFormat);
                                Date d;
                                // For DATETIME the title day comes from the local date time, while
                                // the group key came from the raw stored string.
                                if (_GroupColumn.getFieldType().equals(FieldsEnum.DATETIME))
                                    d = format.parse(row.getLocalDateTime(_GroupColumn.getName()));
                                else
                                    d = format.parse(row.getString(_GroupColumn.getName()));

                                // Today, tomorrow and yesterday are formatted with the same
                                // pattern as the row's day, so equal strings mean the same
                                // calendar day.
                                Calendar cal = Calendar.getInstance();
                                String today = groupFormat.format(cal.getTime());
                                cal.add(Calendar.DAY_OF_MONTH, 1);
                                String tomorrow = groupFormat.format(cal.getTime());
                                // Minus two steps back from tomorrow to yesterday.
                                cal.add(Calendar.DAY_OF_MONTH, -2);
                                String yesterday = groupFormat.format(cal.getTime());
                                strDate = groupFormat.format(d);

                                // Example: a row dated today gets the short day format followed by
                                // ": Today"; any other day keeps the longer title with its
                                // weekday.
                                if (strDate.equalsIgnoreCase(today))
                                    strDate = dayFormat.format(d) + ": Today";
                                else if (strDate.equalsIgnoreCase(tomorrow))
                                    strDate = dayFormat.format(d) + ": Tomorrow";
                                else if (strDate.equalsIgnoreCase(yesterday))
                                    strDate = dayFormat.format(d) + ": Yesterday";

                                if (DB.GroupCount() || !DB.GroupSum().isEmpty()) {
                                    // The query matches this first row's raw stored value exactly.
                                    List<OEDataRow> groupRows = DB.select(_GroupColumn.getName() + " = ?", new String[]{row.get(_GroupColumn.getName()) + ""});
                                    if (DB.GroupCount()) {
                                        strDate = strDate + " - " + groupRows.size();
                                    }
                                    if (!DB.GroupSum().isEmpty()) {
                                        float groupSum = 0;
                                        for (OEDataRow dr : groupRows) {
                                            groupSum = groupSum + dr.getFloat(DB.GroupSum());
                                        }
                                        strDate = strDate + " - " + DB.GroupSumPrefix()+groupSum;
                                    }
                                }

                                // The group keeps the day key for sorting and the built text as
                                // its displayed name.
                                MapGroup.put(groupKey, new OEGroup(groupKey, strDate));
                                MapGroup.get(groupKey).get_childRows().add(row);
                            }
                        } catch (Exception e) {
                            // A parse failure leaves the row out of every group.
                            e.printStackTrace();
                        }
                    } else {
                        /**
                         * Manage Undefined Group if the row has no value for the date field
                         */
                        UndefinedGroup(row, MapGroup, (String) row.get(_GroupColumn.getName()));
                    }
                }
            }
            /**
             * Normal Group
             */
            else if (_GroupColumn.getType().getClass().equals(String.class)) {
                // String branch: the group key is the column value as a string, and the title
                // starts as that same value.
                for (OEDataRow row : filteredDataList) {
                    // Values "false" or "null", in any case, go to a group keyed by that exact
                    // value and titled "Undefined", so "false" and "null" rows form two separate
                    // groups. A null value throws here, outside the inner try, and stops the whole
                    // grouping in the outer catch.
                    if (!((String) row.get(_GroupColumn.getName())).equalsIgnoreCase("false") && !((String) row.get(_GroupColumn.getName())).equalsIgnoreCase("null")) {
                        // Group by other than many to one,date or datetime
                        try {
                            if (!MapGroup.containsKey(row.get(_GroupColumn.getName()) + "")) // If dont have group value in Group Hashmap
                            {
                                String groupname = row.getString(_GroupColumn.getName());
                                if (DB.GroupCount() || !DB.GroupSum().isEmpty()) {
                                    List<OEDataRow> groupRows = DB.select(_GroupColumn.getName() + " = ?", new String[]{row.get(_GroupColumn.getName()) + ""});
                                    if (DB.GroupCount()) {
                                        groupname = groupname + " - " + groupRows.size();
                                    }
                                    if (!DB.GroupSum().isEmpty()) {
                                        float groupSum = 0;
                                        for (OEDataRow dr : groupRows) {
                                            groupSum = groupSum + dr.getFloat(DB.GroupSum());
                                        }
                                        groupname = groupname + " - " + DB.GroupSumPrefix()+groupSum;
                                    }
                                }

                                MapGroup.put(row.get(_GroupColumn.getName()) + "", new OEGroup(row.get(_GroupColumn.getName()) + "", groupname)); // add new group value in Group
                                MapGroup.get(row.get(_GroupColumn.getName()) + "").get_childRows().add(row); // add child rows record in Group
                            } else {
                                MapGroup.get(row.get(_GroupColumn.getName()) + "").get_childRows().add(row);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        /**
                         * Manage Undefined Group if caption is "false" or "null"
                         */
                        UndefinedGroup(row, MapGroup, (String) row.get(_GroupColumn.getName()));
                    }
                }
            }

            // Date groups are listed in reverse key order by walking the TreeMap backwards; all
            // other groups follow ascending key order.
            if (_GroupColumn.getFieldType().equals(FieldsEnum.DATETIME) || _GroupColumn.getFieldType().equals(FieldsEnum.DATE)) {
                _listGroup = new ArrayList<OEGroup>(MapGroup.descendingMap().values()); // sort group by date
            } else
                _listGroup = new ArrayList<OEGroup>(MapGroup.values()); // passing TreeMap
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the row to the group keyed by value, creating that group with the title "Undefined" on
     * first use. Its count and sum query matches rows whose column equals "false" whatever value
     * was passed, so every undefined key shows the same totals.
     */
    public void UndefinedGroup(OEDataRow row, TreeMap<String, OEGroup> MapGroup, String value) {
        if (!MapGroup.containsKey(value)) {
            String groupname = "Undefined";
            if (DB.GroupCount() || !DB.GroupSum().isEmpty()) {
                List<OEDataRow> groupRows = DB.select(_GroupColumn.getName() + " = ?", new String[]{"false"});
                if (DB.GroupCount()) {
                    groupname = groupname + " - " + groupRows.size();
                }
                if (!DB.GroupSum().isEmpty()) {
                    float groupSum = 0;
                    for (OEDataRow dr : groupRows) {
                        groupSum = groupSum + dr.getFloat(DB.GroupSum());
                    }
                    groupname = groupname + " - " + DB.GroupSumPrefix()+groupSum;
                }
            }
            MapGroup.put(value, new OEGroup(value, groupname));
            MapGroup.get(value).get_childRows().add(row);
        } else
            MapGroup.get(value).get_childRows().add(row);
    }

    @Override
    public void setData(List<OEDataRow> dataList) {
        this.originalDataList = dataList;
        this.filteredDataList = dataList;
        InitializeGroup(dataList);
        notifyDataSetChanged();
    }

    @Override
    public OEFilter getOEFilter() {
        // The filter is created on first request and then reused.
        if (mFilter == null) {
            mFilter = new OEDataRowFilter();
        }
        return mFilter;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this._listGroup.get(groupPosition).get_childRows().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions that change when groups are rebuilt; hasStableIds reports false
        // to match.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        try {
            // Drawing the row is left to the fragment, which may reuse convertView; on failure the
            // incoming convertView is returned unchanged.
            final OEDataRow record = (OEDataRow) getChild(groupPosition, childPosition);
            convertView = this._ListFragment.CreateListItemView(this._context, record, convertView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this._listGroup.get(groupPosition).get_childRows().size();
    }

    @Override
    public OEGroup getGroup(int groupPosition) {
        return _listGroup.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listGroup.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        try {
            String headerTitle = getGroup(groupPosition).getName();
            // A recycled header view is reused; only a null one is inflated.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this._context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.expandablelist_groupitem, null);
            }
            // Any title containing "today", in any case, gets the fixed highlight color, so the
            // date branch's ": Today" suffix marks the current day's header.
            if (headerTitle.toLowerCase().contains("today"))
                ((CardView) convertView.findViewById(R.id.expandableviewbase)).setCardBackgroundColor(Color.parseColor("#4BCFBE"));
            else
                ((CardView) convertView.findViewById(R.id.expandableviewbase)).setCardBackgroundColor(groupcolor);
            TextView lblListHeader = (TextView) convertView
                    .findViewById(R.id.lblListHeader);
            lblListHeader.setTypeface(null, Typeface.BOLD);
            lblListHeader.setText(headerTitle);

            // Applied after the colors above, so it overrides them when set.
            if (whiteBackground) {
                ((CardView) convertView.findViewById(R.id.expandableviewbase)).setCardBackgroundColor(_context.getResources().getColor(R.color.colorWhite));
                ((TextView) convertView.findViewById(R.id.lblListHeader)).setTextColor(_context.getResources().getColor(R.color.colorHeading));
                ((ImageView) convertView.findViewById(R.id.group_indicator_imgview)).setColorFilter(_context.getResources().getColor(R.color.black));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure returns null instead of a header view.
            return null;
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }


    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        return true;
    }

    /**
     * Keeps a row only if it passes every filter entry, then regroups from the kept rows.
     */
    public class OEDataRowFilter extends OEFilter {
        @SuppressWarnings("unchecked")
        @Override
        public void performFiltering(Dictionary<String, Object> prefix) {
            // The Dictionary is cast to Map, so the caller must pass an object that is both, such
            // as a Hashtable; anything else throws ClassCastException.
            Map<String, Object> filterlist = (Map<String, Object>) prefix;
            // A null or empty filter restores the full list.
            if (filterlist != null && filterlist.size() != 0) {
                // use a temporary list so it is thread safe
                int totalsize = originalDataList.size();
                List<OEDataRow> allValues = new ArrayList<OEDataRow>();
                for (int i = 0; i < totalsize; i++) {
                    OEDataRow record = originalDataList.get(i);
                    boolean ValidRecord = true;

                    for (Map.Entry<String, Object> entry : filterlist.entrySet()) {
                        try {
                            // Many-to-one values must equal the entry exactly as strings. String
                            // values pass if they contain the entry ignoring case, and an empty
                            // entry matches every string. Values of other types are not checked
                            // and pass.
                            if (record.get(entry.getKey()).getClass().equals(OEM2ORecord.class)) {
                                if (!(record.getM2ORecord(entry.getKey()).getValue().equals(String.valueOf(entry.getValue())))) {
                                    ValidRecord = false;
                                    break;
                                }
                            } else if (record.get(entry.getKey()).getClass().equals(String.class)) {
                                if (!String.valueOf(entry.getValue()).equalsIgnoreCase("")) {
                                    if (!record.getString(entry.getKey()).toLowerCase().contains(String.valueOf(entry.getValue()).toLowerCase())) {
                                        ValidRecord = false;
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A missing field, a null value or any other failure drops the row.
                            ValidRecord = false;
                            break;
                        }
                    }

                    if (ValidRecord) {
                        allValues.add(record);
                    }
                }
                // Place result in
                // result list
                synchronized (lock) {
                    // The swap and the regrouping happen together under lock.
                    filteredDataList = allValues;
                    InitializeGroup(filteredDataList);
                }
                // An empty result calls notifyDataSetInvalidated instead of notifyDataSetChanged.
                if (allValues.size() > 0)
                    notifyDataSetChanged();
                else
                    notifyDataSetInvalidated();

            } else {
                // add all objects
                // add the original values
                // results back to
                // unfiltered values
                synchronized (lock) {
                    filteredDataList = originalDataList;
                    InitializeGroup(filteredDataList);
                }
                notifyDataSetChanged();
            }
        }
    }
}
