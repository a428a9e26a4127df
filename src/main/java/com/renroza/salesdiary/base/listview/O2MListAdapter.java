package com.renroza.salesdiary.base.listview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEM2ORecord;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Row views come from the OneToManyModule, and an OEFilter narrows which rows are shown.
 */
public class O2MListAdapter extends ArrayAdapter<OEDataRow> implements BaseListAdapterInterface {
    private OneToManyModule listFragment;
    private Context context;
    protected List<OEDataRow> filteredDataList;
    private List<OEDataRow> originalDataList;
    private final Object lock = new Object();
    private OEFilter mFilter;
    public static final String TAG = "O2MListAdapter";
    public static final BaseLogger aLog = BaseLogger.getLogger(O2MListAdapter.class);

    public O2MListAdapter(Context context, OneToManyModule listFragment, List<OEDataRow> listData) {
        super(context,0,listData);
        this.context = context;
        this.listFragment = listFragment;
        this.originalDataList = listData;
        // Both fields start as the same caller-supplied list, so edits through either also change
        // the caller's list.
        this.filteredDataList = listData;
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
    public long getItemId(int position) {
        // Ids are positions in the filtered list, so they shift whenever a filter is applied.
        return position;
    }

    @Override
    public View getView(final int position, final View view, ViewGroup viewGroup) {
        // The recycled view is not reused and a new layout is built per call; if building fails,
        // the error is logged and null is returned.
        LinearLayout layout = null;
        try {
            OEDataRow rowData = filteredDataList.get(position);
            layout = listFragment.CreateListItemView(context, rowData);
        } catch (Exception e) {
            aLog.error(TAG+".getView()",e);
        }
        return layout;
    }

    @Override
    public OEFilter getOEFilter(){
        // Created on first use and reused for later searches.
        if (mFilter == null) {
            mFilter = new OEDataRowFilter();
        }
        return mFilter;
    }

    /**
     * position is an adapter position, so it indexes the filtered list; the full list has the same
     * row replaced wherever it stands. Both lists keep their sizes unchanged.
     */
    public void replaceObjectAtPosition(int position, OEDataRow dataRow) {
        int fullPosition = originalDataList.indexOf(filteredDataList.get(position));
        originalDataList.remove(fullPosition);
        originalDataList.add(fullPosition, dataRow);

        filteredDataList.remove(position);
        filteredDataList.add(position,dataRow);
    }

    @Override
    public void setData(List<OEDataRow> data) {
        // The previous lists, unless one is the new list itself, are emptied before the new one is
        // adopted, and any active filter is dropped.
        if (originalDataList != data) {
            originalDataList.clear();
        }
        if (filteredDataList != data) {
            filteredDataList.clear();
        }

        originalDataList = data;
        filteredDataList = originalDataList;
        notifyDataSetChanged();
    }

    public class OEDataRowFilter extends OEFilter{

        @Override
        public void performFiltering(Dictionary<String, Object> filterQuery) {
            // The cast only succeeds for objects that are both a Dictionary and a Map, such as
            // Hashtable. A null or empty query shows all rows again.
            Map<String, Object> filterValues = (Map<String, Object>) filterQuery;
            if (filterValues == null || filterValues.size() == 0){
                synchronized (lock) {
                    filteredDataList = originalDataList;
                }
                notifyDataSetChanged();
                return;
            }


            List<OEDataRow> values = originalDataList;
            int count = values.size();
            ArrayList<OEDataRow> filteredDataRows = new ArrayList<OEDataRow> ();
            for (int i = 0; i < count; i++) {
                OEDataRow oeDataRow = values.get(i);
                // A row is kept if any one field matches, not all of them.
                Boolean isMatched = false;

                Set set = filterValues.entrySet();
                Iterator it = set.iterator();

                // Iterate through all the fields entered on search form.
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    // If field is x2o then its dataype will be M2ORecord.
                    if (oeDataRow.get((String) entry.getKey()).getClass().equals(OEM2ORecord.class)) {
                        String fieldValue = oeDataRow.getM2ORecord((String) entry.getKey()).getValue(); // For x2o field return the name_get pair.
                        // Check if name_get pair matches with search criteria.
                        if (fieldValue.equals(entry.getValue())) {
                            isMatched = true;
                        }
                    } else {
                        // Get the data type of the search field.
                        boolean isCharField = oeDataRow.get((String) entry.getKey()).getClass().equals(String.class);
                        // Blank search text is skipped; otherwise it would match every string row.
                        if (isCharField && !String.valueOf(entry.getValue()).equals("")) {
                            String fieldValue = oeDataRow.getString((String) entry.getKey());
                            if (fieldValue.contains(String.valueOf(entry.getValue()))) {
                                isMatched = true;
                            }
                        }
                    }
                }
                if (isMatched) {
                    filteredDataRows.add(oeDataRow);
                }
            }

            // Only the list swap is locked; the scan above reads originalDataList without the
            // lock.
            synchronized (lock) {
                filteredDataList = filteredDataRows;
            }
            // An empty result invalidates the data set instead of reporting a change.
            if (filteredDataRows.size() > 0){
                notifyDataSetChanged();
            }else {
                notifyDataSetInvalidated();
            }
        }
    }
}
