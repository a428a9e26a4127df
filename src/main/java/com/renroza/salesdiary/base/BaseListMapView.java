/*
 * Shows one marker per row of a data list and lets the user narrow the rows with a search dialog.
 * The full list is kept in originalDataList and the rows on the map in filteredDataList; both
 * start as the same list. Filtering turns the dialog's controls into an SQL condition, runs it
 * through the model's selectRaw and replaces filteredDataList. Every change to the data ends in
 * markerChangedRedraw, which rebuilds all markers and zooms the camera again.
 */
package com.renroza.salesdiary.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEManyToOne;
import in.renroza.base.support.SpinnerObject;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public abstract class BaseListMapView extends BaseGoogleMapView {
    public static final String TAG = "BaseListMapView";
    public static final BaseLogger aLog = BaseLogger.getLogger(BaseListMapView.class);
    private final Object lock = new Object();
    public boolean _AllowFilter = false;
    private List<OEDataRow> originalDataList;
    private List<OEDataRow> filteredDataList;
    private Context mContext;

    public BaseListMapView(Context context,
                           List<OEDataRow> dataList) {
        this.mContext = context;
        this.originalDataList = dataList;
        // The same list object backs both fields until a filter is applied.
        this.filteredDataList = dataList;
    }

    public List<OEDataRow> getFilteredDataList() {
        return filteredDataList;
    }

    public void setFilteredDataList(List<OEDataRow> Datalist) {
        this.filteredDataList = Datalist;
    }

    public void allowFilter(Boolean allow) {
        this._AllowFilter = allow;
    }

    public int getCount() {
        return filteredDataList.size();
    }

    public OEDataRow getItem(int position) {
        return filteredDataList.get(position);
    }

    /*
        method to replace the data and redraw the markers
     */
    public void setData(List<OEDataRow> dataList) {
        // The old lists are cleared in place before the swap, except when one is the list passed
        // in. Callers holding the old list also see it emptied.
        if (this.originalDataList != dataList) {
            this.originalDataList.clear();
        }
        if (this.filteredDataList != dataList) {
            this.filteredDataList.clear();
        }
        this.originalDataList = dataList;
        this.filteredDataList = dataList;
        this.markerChangedRedraw();
    }

    /**
     * Removes every existing marker and then creates markers for filteredDataList. camerabounds is
     * reset first so the zoom fits only the new markers, because CreateMarker only appends to it.
     */
    protected void markerChangedRedraw() {
        if (markersList != null) {
            for (Marker _marker : markersList) {
                try {
                    _marker.remove();
                } catch (Exception e) {
                }
            }
        }
        markersList = new ArrayList<Marker>();
        camerabounds = new ArrayList<LatLng>();
        Marker marker;
        for (OEDataRow record : filteredDataList) {
            marker = CreateMarker(record);
            // CreateMarker returns null for rows without coordinates, and that null is stored too,
            // so markersList stays the same length as filteredDataList.
            markersList.add(marker);
        }
        this.AutoZoomCameraBounds();
    }

    @Override
    public void onMapViewLoaded(GoogleMap map) {
        Marker marker;
        // Draws the first markers once the map is ready, into the lists set up in onCreateView.
        for (OEDataRow record : filteredDataList) {
            marker = CreateMarker(record);
            markersList.add(marker);
        }
        this.AutoZoomCameraBounds();
    }

    public void showSearchView() throws Exception {
        AlertDialog.Builder searchDialog = new AlertDialog.Builder(getActivity());
        searchDialog.setTitle("Search Here");
        View searchView = AddFilterControls(true);
        searchDialog.setView(searchView);
        // The dialog cannot be dismissed with back or by touching outside it; only Search or
        // Cancel closes it.
        searchDialog.setCancelable(false).setPositiveButton("Search", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    // If reading the controls throws, a message is shown and performFiltering is
                    // not called, so the map stays as it was.
                    performFiltering(ReadFilterControls());
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Filter failed", Toast.LENGTH_SHORT).show();
                }
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Cancel clears any filter and shows the full list again.
                performFiltering(null);
                dialog.cancel();
            }
        });
        AlertDialog dlg = searchDialog.create();
        dlg.show();
    }

    @Override
    protected Dictionary<String, Object> ReadFilterControls() throws Exception {
        List<OEColumn> mSearchColumns = this.db(getActivity()).getFilterColumns();
        Dictionary<String, Object> filters = new Hashtable<String, Object>();
        if (mSearchColumns.size() > 0) {
            for (OEColumn dc : mSearchColumns) {
                if (dc.getType().getClass().equals(
                        OEManyToOne.class)) {
                    // getControls must hold a Spinner under each many-to-one column's name and an
                    // EditText under the others, or the cast throws.
                    Spinner b = (Spinner) this.getControls().get(dc.getName());
                    SpinnerObject obj = (SpinnerObject) b.getSelectedItem();
                    if (obj != null && (Integer) obj.getId() != -1) {
                        filters.put(dc.getName(), "=" + obj.getId() + " ");
                    }
                } else {
                    EditText edt = (EditText) this.getControls().get(dc.getName());
                    if (!edt.getText().toString().equalsIgnoreCase("")) {
                        // quotes are doubled so the text stays inside the SQL literal
                        filters.put(dc.getName(), " like '%" + edt.getText().toString().replace("'", "''") + "%' ");
                    }
                }
            }
        }
        return filters;
    }

    /**
     * Joins the fragments into one condition, runs it and redraws. With name mapped to " like
     * '%ab%' " and partner_id to "=7 ", the condition is name like '%ab%'  AND partner_id=7, in
     * the table's iteration order. Null, empty or all-blank input, or any failure, restores the
     * full list.
     */
    public void performFiltering(Dictionary<String, Object> vals) {
        String sql_filters = "";
        try {
            if (vals != null && vals.size() != 0) {
                List<OEDataRow> dbs = new ArrayList<OEDataRow>();
                // The Dictionary is read as a Map, which holds for the Hashtable built by
                // ReadFilterControls.
                String[] keys = (String[]) ((Map) vals).keySet().toArray(new String[((Map) vals).keySet().size()]);
                for (int idx = 0; idx < keys.length; idx++) {
                    if (!((Map) vals).get(keys[idx]).toString().equalsIgnoreCase("")) {
                        if (sql_filters.equalsIgnoreCase("")) {
                            sql_filters = keys[idx] + ((Map) vals).get(keys[idx]).toString();
                        } else {
                            sql_filters = sql_filters + " AND " + keys[idx] + ((Map) vals).get(keys[idx]).toString();
                        }
                    }
                }
                if (!sql_filters.equalsIgnoreCase("")) {
                    dbs = this.db(getActivity()).selectRaw(sql_filters);
                    synchronized (lock) {
                        filteredDataList = dbs;
                    }
                } else {
                    filteredDataList = originalDataList;
                }
            } else {
                synchronized (lock) {
                    filteredDataList = originalDataList;
                }
            }
        } catch (Exception e) {
            filteredDataList = originalDataList;
            Toast.makeText(getActivity(), "Filter failed", Toast.LENGTH_SHORT).show();
        }
        // Markers are redrawn on every path, including after a failed filter.
        markerChangedRedraw();
    }

    public long getItemId(int position) {
        return position;
    }
}
