/*
 * Adapts a list of OEDataRow records for a ListView in a tab, drawing each row through the owning
 * BaseTabLayoutFragment's CreateListItemView. originalDataList holds every row and
 * filteredDataList holds the rows currently shown; both point at the same list until a filter
 * runs. mIdMap records each row's index in the original list, so item ids stay tied to the
 * unfiltered position. Filtering goes through the OEDataRowFilter from getOEFilter, which rebuilds
 * filteredDataList from originalDataList and notifies the ListView.
 */
package com.renroza.salesdiary.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renroza.salesdiary.base.listview.OEFilter;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEM2ORecord;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseTabFragListAdapter  extends BaseAdapter {

    /**
     * Guards only the reassignment of filteredDataList inside the filter; the reads in getCount
     * and getItem do not take it.
     */
    private final Object lock = new Object();
    private OEFilter mFilter;
    /**
     * Returned by getItemId when the position is outside the range checked there.
     */
    final int INVALID_ID = -1;

    public List<OEDataRow> originalDataList = new ArrayList<>();
    public List<OEDataRow> filteredDataList = new ArrayList<>();
    BaseTabLayoutFragment parentLayout;
    /**
     * Maps each row to its index in originalDataList; if two rows are equal as HashMap keys, the
     * later index overwrites the earlier one.
     */
    HashMap<OEDataRow, Integer> mIdMap = new HashMap<>();
    public Context mContext;

    public BaseTabFragListAdapter(Context mContext, List<OEDataRow> originalDataList, BaseTabLayoutFragment parentLayout) {
        this.mContext = mContext;
        this.originalDataList = originalDataList;
        // No copy is made: both fields refer to the caller's list, so changes the caller makes to
        // it show in the adapter until a filter replaces filteredDataList.
        this.filteredDataList = originalDataList;
        this.parentLayout = parentLayout;
        this.mIdMap = new HashMap<>();
        for (int i = 0; i < this.originalDataList.size(); ++i) {
            mIdMap.put(this.originalDataList.get(i), i);
        }
    }

    /**
     * Replaces the source rows, drops any active filter and rebuilds the id map before refreshing,
     * so ids refer to positions in the new list.
     */
    public void setDataList(List<OEDataRow> originalDataList) {
        this.originalDataList = originalDataList;
        this.filteredDataList = originalDataList;
        this.mIdMap = new HashMap<>();
        for (int i = 0; i < this.originalDataList.size(); ++i) {
            mIdMap.put(this.originalDataList.get(i), i);
        }
        this.notifyDataSetChanged();
    }

    /**
     * Created lazily and reused, so every caller shares one filter bound to this adapter's lists.
     */
    public OEFilter getOEFilter(){
        if (mFilter == null)
            mFilter = new OEDataRowFilter();
        return mFilter;
    }

    @Override
    public int getCount() {
        return this.filteredDataList.size();
    }

    @Override
    public OEDataRow getItem(int position) {
        return this.filteredDataList.get(position);
    }

    @Override
    public long getItemId(int item) {
        // The position indexes filteredDataList but is bounded by the map size, which counts
        // original rows. The id returned is the row's original index: with original [A, B, C]
        // filtered to [C], getItemId(0) returns 2.
        if (item >= 0 && item < mIdMap.size()) {
            OEDataRow row = getItem(item);
            return mIdMap.get(row);
        }
        return INVALID_ID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Building the row view and reusing convertView are left entirely to the parent fragment.
        return parentLayout.CreateListItemView(convertView, getItem(position));
    }

    //region OEDataRowFilter Class
    public class OEDataRowFilter extends OEFilter {
        @Override
        public void performFiltering(Dictionary<String, Object> constraint) {

            // Dictionary is not a Map, so this cast succeeds only for a constraint that is both,
            // such as a Hashtable. Any other Dictionary throws ClassCastException here, outside
            // the try below.
            Map<String, Object> filterValues = (Map<String, Object>) constraint;

            // A null or empty constraint restores the full list and refreshes the view.
            if ((filterValues != null) && (filterValues.size() != 0)) {

                int count = originalDataList.size();
                ArrayList<OEDataRow> tempFilteredData = new ArrayList<OEDataRow>();

                boolean foundValid = true;
                // A row is kept only if it passes every entry of the constraint; each key names a
                // field of the row.
                for (int i = 0; i < count; i++) {
                    OEDataRow dataRow = originalDataList.get(i);
                    foundValid = true;
                    for (Map.Entry<String, Object> filterEntry : filterValues.entrySet()) {
                        try {
                            // Many-to-one fields must match exactly: the record's getValue() is
                            // compared with String.valueOf of the constraint value,
                            // case-sensitive.
                            if (dataRow.get(filterEntry.getKey()).getClass().equals(OEM2ORecord.class)) {
                                if (!dataRow.getM2ORecord(filterEntry.getKey()).getValue().equals(String.valueOf(filterEntry.getValue()))) {
                                    foundValid = false;
                                    break;
                                }
                            } else if (dataRow.get(filterEntry.getKey()).getClass().equals(String.class) && !String.valueOf(filterEntry.getValue()).equalsIgnoreCase("")) {
                                // String fields match on a case-insensitive substring, so
                                // constraint "acme" keeps "ACME Traders". An empty constraint
                                // value skips this check, and fields of any other type never
                                // reject the row.
                                if (!dataRow.getString(filterEntry.getKey()).toLowerCase().contains(String.valueOf(filterEntry.getValue()).toLowerCase())) {
                                    foundValid = false;
                                    break;
                                }
                            }
                        } catch (Exception e)  {
                            // Any failure while reading the field drops the row rather than
                            // aborting the filter; this includes a null field value whose
                            // getClass() throws.
                            foundValid = false;
                            break;
                        }
                    }

                    if (foundValid)
                        tempFilteredData.add(dataRow);
                }

                synchronized (lock) {
                    filteredDataList = tempFilteredData;
                }

                // An empty result signals notifyDataSetInvalidated instead of
                // notifyDataSetChanged.
                if (filteredDataList.size() > 0)
                    notifyDataSetChanged();
                else
                    notifyDataSetInvalidated();

            } else {
                synchronized (lock) {
                    filteredDataList = originalDataList;
                }
                notifyDataSetChanged();
            }
        }
    }
    //endregion
}
