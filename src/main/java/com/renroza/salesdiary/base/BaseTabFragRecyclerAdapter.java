/*
 * Uses the same row storage, id mapping and constraint filtering as the ListView adapter, but
 * serves a RecyclerView. The owning BaseTabLayoutFragment creates the view holders through
 * createRecyclerViewHolder and fills them through CreateListItemViewMethod. originalDataList holds
 * every row, filteredDataList holds the rows bound to positions, and mIdMap ties each row back to
 * its index in the original list. Filtering runs through the single OEDataRowFilter returned by
 * getOEFilter, which swaps in a new filtered list and calls notifyDataSetChanged whether or not
 * anything matched.
 */
package com.renroza.salesdiary.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.base.listview.OEFilter;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEM2ORecord;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseTabFragRecyclerAdapter  extends RecyclerView.Adapter<AdapterItemHolder> {

    /**
     * Only the assignments of filteredDataList in the filter are made under this lock.
     */
    private final Object lock = new Object();
    private OEFilter mFilter;
    final int INVALID_ID = -1;
    View v;

    public List<OEDataRow> originalDataList = new ArrayList<>();
    public List<OEDataRow> filteredDataList = new ArrayList<>();
    BaseTabLayoutFragment parentLayout;
    /**
     * Maps each row to its original index; equal rows share one entry that holds the last index.
     */
    HashMap<OEDataRow, Integer> mIdMap = new HashMap<>();
    public Context mContext;
    private final LayoutInflater inflater;

    public BaseTabFragRecyclerAdapter(Context mContext, List<OEDataRow> originalDataList, BaseTabLayoutFragment parentLayout) {
        this.mContext = mContext;
        this.originalDataList = originalDataList;
        // Both fields start as the same list object; filteredDataList becomes a separate list only
        // when a non-empty constraint is applied.
        this.filteredDataList = originalDataList;
        this.parentLayout = parentLayout;
        inflater = LayoutInflater.from(mContext);
        this.mIdMap = new HashMap<>();
        for (int i = 0; i < this.originalDataList.size(); ++i) {
            mIdMap.put(this.originalDataList.get(i), i);
        }
    }

    /**
     * Resets to the new rows with no filter, rebuilds the ids, and rebinds everything with a full
     * notifyDataSetChanged.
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
     * Created lazily and shared, giving one filter per adapter.
     */
    public OEFilter getOEFilter(){
        if (mFilter == null)
            mFilter = new OEDataRowFilter();
        return mFilter;
    }

    @NonNull
    @Override
    public AdapterItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The holder type and its layout come entirely from the parent fragment; viewType is not
        // used.
        return parentLayout.createRecyclerViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull AdapterItemHolder holder, int position) {
        // Binds from filteredDataList, so positions refer to the filtered rows. On this path the
        // view argument is null and the last flag is false.
        parentLayout.CreateListItemViewMethod(
            null, holder, filteredDataList.get(position),false
        );
    }

    @Override
    public long getItemId(int item) {
        // Bounded by the size of the id map, which is the original row count, while indexing
        // filteredDataList. The id is the row's original index: rows [A, B, C] filtered to [B]
        // give getItemId(0) == 1.
        if (item >= 0 && item < mIdMap.size()) {
            OEDataRow row = filteredDataList.get(item);
            return mIdMap.get(row);
        }
        return INVALID_ID;
    }

    @Override
    public int getItemCount() {
        return filteredDataList.size();
    }

    //region OEDataRowFilter Class
    public class OEDataRowFilter extends OEFilter {
        @Override
        public void performFiltering(Dictionary<String, Object> constraint) {

            // Works only when the Dictionary passed in also implements Map, such as a Hashtable;
            // otherwise the cast throws before the try below.
            Map<String, Object> filterValues = (Map<String, Object>) constraint;

            // A null or empty constraint restores the original list and notifies observers.
            if ((filterValues != null) && (filterValues.size() != 0)) {

                int count = originalDataList.size();
                ArrayList<OEDataRow> tempFilteredData = new ArrayList<OEDataRow>();

                boolean foundValid;
                // Each row must satisfy every constraint entry to be kept. The loop reads
                // originalDataList, so a new filter never narrows an already filtered result.
                for (int i = 0; i < count; i++) {
                    OEDataRow dataRow = originalDataList.get(i);
                    foundValid = true;
                    for (Map.Entry<String, Object> filterEntry : filterValues.entrySet()) {
                        try {
                            // Many-to-one fields need an exact, case-sensitive match between the
                            // record value and the constraint's string form.
                            if (dataRow.get(filterEntry.getKey()).getClass().equals(OEM2ORecord.class)) {
                                if (!dataRow.getM2ORecord(filterEntry.getKey()).getValue().equals(String.valueOf(filterEntry.getValue()))) {
                                    foundValid = false;
                                    break;
                                }
                            } else if (dataRow.get(filterEntry.getKey()).getClass().equals(String.class) && !String.valueOf(filterEntry.getValue()).equalsIgnoreCase("")) {
                                // String fields pass on a case-insensitive substring match, so
                                // "ord" keeps "Order 12". An empty constraint value matches
                                // anything, and other field types are not checked.
                                if (!dataRow.getString(filterEntry.getKey()).toLowerCase().contains(String.valueOf(filterEntry.getValue()).toLowerCase())) {
                                    foundValid = false;
                                    break;
                                }
                            }
                        } catch (Exception e)  {
                            // An exception on any field, such as one from a null field value,
                            // excludes the row.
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

                // Refresh also when nothing matched, so stale rows are not kept on screen
                notifyDataSetChanged();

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
