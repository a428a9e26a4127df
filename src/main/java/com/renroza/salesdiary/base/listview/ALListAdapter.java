/*
 * Shows a flat list of OEDataRow records, one view per row drawn by the fragment passed in, and
 * filters them against a key-value map. It keeps the full list and the currently shown filtered
 * list, and the count, item and view lookups all read the filtered list. mIdMap gives each row of
 * the full list its index as its id and is built in the constructor and in setData. The filter
 * keeps a row if any one filter entry matches it.
 */
package com.renroza.salesdiary.base.listview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEM2ORecord;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ALListAdapter extends ArrayAdapter<OEDataRow> implements BaseListAdapterInterface {

    public static final String TAG = "ALListAdapter";
    public static final BaseLogger aLog = BaseLogger.getLogger(ALListAdapter.class);
    public List<OEDataRow> filteredDataList;
    /**
     * Returned by getItemId when a position is out of range or a row has no entry in mIdMap.
     */
    final int INVALID_ID = -1;
    /**
     * Maps each row to its index in the list given to the constructor or setData; lookups rely on
     * the row's equals and hashCode.
     */
    HashMap<OEDataRow, Integer> mIdMap;
    private Context context;
    private OEFilter mFilter;
    private List<OEDataRow> originalDataList;
    private FragmentListInterface listFragment;
    private final Object lock = new Object();

    public ALListAdapter(Context context, FragmentListInterface listFragment, List<OEDataRow> modelDatas) {
        // The list is also handed to ArrayAdapter, but getCount, getItem and getView below read
        // filteredDataList instead.
        super(context, 0, modelDatas);
        mIdMap = new HashMap<OEDataRow, Integer>();
        this.context = context;
        this.listFragment = listFragment;
        this.originalDataList = modelDatas;
        this.filteredDataList = modelDatas;
        for (int i = 0; i < modelDatas.size(); ++i) {
            mIdMap.put(modelDatas.get(i), i);
        }
    }

    @Override
    public long getItemId(int position) {
        // The range check uses the id map's size, which is the full list's count, while getItem
        // reads the filtered list.
        if (position < 0 || position >= mIdMap.size()) {
            return INVALID_ID;
        }
        OEDataRow item = getItem(position);
        Integer id = mIdMap.get(item);
        // Ids are full-list indexes, so a row keeps its id while a filter is active, which lets
        // hasStableIds return true.
        return id == null ? INVALID_ID : id;
    }

    @Override
    public int getCount() {
        return filteredDataList.size();
    }

    @Override
    public OEDataRow getItem(int position) {
        return filteredDataList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            final OEDataRow record = filteredDataList.get(position);
            // Writes the current position into the row itself under "list_position_sequence"
            // before the fragment draws it.
            record.put("list_position_sequence", position);
            convertView = listFragment.CreateListItemView(context, record, convertView);
        } catch (Exception e) {
            aLog.error(TAG + ".getView()", e);
            // On failure an empty View is returned, so the list still gets a view for that
            // position.
            convertView = new View(context);
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }


    @Override
    public OEFilter getOEFilter() {
        if (mFilter == null) {
            mFilter = new OEDataRowFilter();
        }
        return mFilter;
    }

    /**
     * pos is an adapter position, so it indexes the filtered list; the full list has the same row
     * replaced wherever it stands. Both lists are updated in place but mIdMap is not, and nothing
     * is notified. The caller must call notifyDataSetChanged.
     */
    public void replaceObjectAtPosition(int pos, OEDataRow record) {
        int fullPos = originalDataList.indexOf(filteredDataList.get(pos));
        originalDataList.remove(fullPos);
        originalDataList.add(fullPos, record);
        filteredDataList.remove(pos);
        filteredDataList.add(pos, record);
    }

    @Override
    public void setData(List<OEDataRow> dataList) {
        this.originalDataList = dataList;
        this.filteredDataList = dataList;
        mIdMap.clear();
        for (int i = 0; i < dataList.size(); ++i) {
            mIdMap.put(dataList.get(i), i);
        }
        notifyDataSetChanged();
    }

    // Class based filter
    public class OEDataRowFilter extends OEFilter {
        /**
         * Any-match filter: a row is kept when at least one entry matches, unlike the expandable
         * adapter's filter, which needs every entry to match.
         */
        @SuppressWarnings("unchecked")
        @Override
        public void performFiltering(Dictionary<String, Object> prefix) {
            Map<String, Object> filterlist = (Map<String, Object>) prefix;
            if (filterlist != null && filterlist.size() != 0) {
                // use a temporary list so that it is thread safe
                int totalsize = originalDataList.size();
                List<OEDataRow> allValues = new ArrayList<>();
                for (int i = 0; i < totalsize; i++) {
                    OEDataRow record = originalDataList.get(i);
                    boolean ValidRecord = false;

                    for (Map.Entry<String, Object> entry : filterlist.entrySet()) {
                        // There is no catch here; a key missing from a record, or holding null,
                        // is skipped.
                        if (record.get(entry.getKey()) == null) {
                            continue;
                        }
                        if (record.get(entry.getKey()).getClass().equals(OEM2ORecord.class)) {
                            // The many-to-one value is compared by equals with the entry object
                            // itself, without String.valueOf.
                            if (record.getM2ORecord(entry.getKey()).getValue().equals(entry.getValue())) {
                                ValidRecord = true;
                            }
                        } else if (record.get(entry.getKey()).getClass().equals(String.class)) {
                            if (!String.valueOf(entry.getValue()).equals("")) {
                                // Matching is a case-sensitive substring test, and an empty entry
                                // matches nothing. Example: entry "Ann" keeps "Annual" but not
                                // "ann".
                                if (record.getString(entry.getKey()).contains(String.valueOf(entry.getValue()))) {
                                    ValidRecord = true;
                                }
                            }
                        }
                    }
                    if (ValidRecord)
                        allValues.add(record);
                }
                // Place result in result list
                synchronized (lock) {
                    // The id map is not rebuilt, so filtered rows keep their full-list ids.
                    filteredDataList = allValues;
                }
                if (allValues.size() > 0)
                    notifyDataSetChanged();
                else
                    notifyDataSetInvalidated();

            } else {
                // add all objects, add the original values results back to
                // unfiltered values
                synchronized (lock) {
                    filteredDataList = originalDataList;
                }
                notifyDataSetChanged();
            }
        }
    }
}
