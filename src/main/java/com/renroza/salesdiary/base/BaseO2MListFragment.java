/*
 * Shows the rows of a model table as a list. onCreateView queries db(getActivity()), optionally
 * narrowed by equality filters from addFilter or by an id list under the "ids" key. It hands the
 * rows to an ALListAdapter, with this fragment as the FragmentListInterface, and places them in a
 * plain ListView or, when rearranging is allowed, a DynamicListView. mRecordsList holds the rows
 * on screen and is what clicks index into, while originallist keeps the full result that the
 * quick-search listeners filter and later restore. addFilter and AllowRearrange take effect only
 * if called before the view is built, and the search, reload and sync methods use listAdapter,
 * which exists only after onCreateView succeeds.
 */
package com.renroza.salesdiary.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.listview.ALListAdapter;
import com.renroza.salesdiary.base.listview.FragmentListInterface;
import com.renroza.salesdiary.base.listview.OEGroup;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.CircleImageView.CircularImageView;
import com.renroza.salesdiary.base.widgets.DraggableListView.DynamicListView;
import com.renroza.salesdiary.base.widgets.SingleItemClickListener;
import com.renroza.salesdiary.util.Base64Helper;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEM2MRecord;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.orm.OEManyToOne;
import in.renroza.base.orm.OEO2MRecord;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BaseO2MListFragment extends BaseFragment implements FragmentListInterface {

    /**
     * Null until onCreateView runs, and replaced by notifyDataChanged(List); the search listeners,
     * notifyDataChanged() and raiseSyncFinish call into it without a null check.
     */
    public ALListAdapter listAdapter = null;
    public View mView = null;
    public ListView mListview = null;
    /**
     * Set in onCreateView and after a sync to the same list object as mRecordsList. Both search listeners
     * restore the full list from it.
     */
    public List<OEDataRow> originallist = null;
    /**
     * Read when the view is built to choose DynamicListView over ListView; while true, the search
     * listeners cast listView to DynamicListView, so it must not change after onCreateView.
     */
    public boolean allowRearrange = false;
    /**
     * Fallback avatar drawn by CreateListItemView when a row has no usable picture or decoding
     * fails.
     */
    public int no_image = R.drawable.noimage;
    protected ListView listView;
    /**
     * The rows currently given to the adapter; the click and long-click listeners look rows up by
     * position here, so it must stay in step with the adapter's data.
     */
    protected List<OEDataRow> mRecordsList = null;
    /**
     * Column-to-value filters for the load query; an "ids" entry replaces all other filters with
     * an id list query.
     */
    protected OEValues _Filters = null;
    protected BaseDetailFragment _DetailFragment;

    public void SetDefaultNoImage(int drawable) {
        no_image = drawable;
    }

    public void AllowRearrange() {
        allowRearrange = true;
    }

    /**
     * Creates the filter set on first use; filters are read only when rows are loaded, in
     * onCreateView (if no list is held yet) and in raiseSyncFinish.
     */
    public void addFilter(String key, Object value) {
        if (_Filters == null)
            _Filters = new OEValues();
        _Filters.put(key, value);
    }
    /**
     * Turns the toolbar search off, with an empty hint and no listener.
     */
    public void DisableQuickSearch() {
        scope.main().AllowQuickSearch(false, "", null);
    }
    /**
     * Installs a search that matches the query against several keys and ranks prefix matches ahead
     * of substring matches.
     */
    public void multipleSearch(final String hint, final List<String> filterkeys) {
        SearchView.OnQueryTextListener listener = new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Rows starting with the query are listed before rows that only contain it
                List<OEDataRow> startsWithQuery = new ArrayList<OEDataRow>();
                List<OEDataRow> containsStringQuery = new ArrayList<OEDataRow>();
                List<OEDataRow> add = new ArrayList<OEDataRow>();
                // Starts each submit from the full list, so a new query searches all rows and not
                // the previous result.
                mRecordsList = originallist;
                // Queries shorter than 3 characters restore the full list; for example "ab" shows
                // every row again and re-enables dragging.
                if (query == null || query.length() < 3) {
                    listAdapter.setData(originallist);
                    if (allowRearrange)
                        ((DynamicListView) listView).AllowDrag(true);
                } else {
                    try {
                        List<OEColumn> mColumns = new ArrayList<OEColumn>();
                        for (String key : filterkeys) {
                            // Keys that are model columns use their own definition, so many-to-one
                            // columns are matched by the related record's name.
                            if (db(getActivity()).getModelColumn(key) != null) {
                                mColumns.add(db(getActivity()).getModelColumn(key));
                            } else {
                                // Keys that are not model columns get an ad-hoc text column, so
                                // any row field can be searched.
                                OEColumn column = new OEColumn(key, "Custom Filter", BaseFields.varchar(256));
                                // Giving the type as a String makes the match loop take the
                                // plain-text branch for this key.
                                column.setType("VARCHAR(256)");
                                mColumns.add(column);
                            }
                        }
                        // Dragging stays off while a filtered subset is shown and is turned back
                        // on when the full list is restored.
                        if (allowRearrange)
                            ((DynamicListView) listView).AllowDrag(false);
                        for (OEDataRow row : originallist) {
                            for (OEColumn column : mColumns) {
                                // The column type's class picks the comparison: many-to-one
                                // columns compare the related row's "name", String types compare
                                // the field text, and other types are not matched.
                                if (column.getType().getClass().equals(OEManyToOne.class)) {
                                    OEM2ORecord m2ORecord = row.getM2ORecord(column.getName());
                                    // References whose value is null, "false", "null" or empty are
                                    // skipped without browsing.
                                    if (m2ORecord != null && m2ORecord.getValue() != null && !m2ORecord.getValue().equals("false") && !m2ORecord.getValue().equals("null") && !m2ORecord.getValue().equals("")) {

                                        OEDataRow datarow = m2ORecord.browse();

                                        // A prefix match on any key moves the row out of the
                                        // contains bucket, so each row appears once, in its best
                                        // bucket; with query "ab", a name "Abbot" ranks first and
                                        // "Kabir" second.
                                        if (datarow.getString("name").toLowerCase().startsWith(query.toLowerCase())) {
                                            if (!startsWithQuery.contains(row))
                                                startsWithQuery.add(row);
                                            if (containsStringQuery.contains(row)) {
                                                containsStringQuery.remove(row);
                                            }
                                        } else if (datarow.getString("name").toLowerCase().contains(query.toLowerCase())) {
                                            if (!startsWithQuery.contains(row) && !containsStringQuery.contains(row))
                                                containsStringQuery.add(row);
                                        }
                                    }
                                } else if (column.getType().getClass().equals(String.class)) {
                                    // Rows without the field are skipped for this key but can
                                    // still match on another key.
                                    if (row.hasField(column.getName())) {
                                        String rowData = row.getString(column.getName());

                                        if (rowData.toLowerCase().startsWith(query.toLowerCase())) {
                                            if (!startsWithQuery.contains(row))
                                                startsWithQuery.add(row);
                                            if (containsStringQuery.contains(row)) {
                                                containsStringQuery.remove(row);
                                            }
                                        } else if (rowData.toLowerCase().contains(query.toLowerCase())) {
                                            if (!containsStringQuery.contains(row) && !startsWithQuery.contains(row))
                                                containsStringQuery.add(row);
                                        }
                                    }
                                }
                            }
                        }
                        // Result order is prefix matches, then substring matches, each in the
                        // order rows appear in originallist.
                        add.addAll(startsWithQuery);
                        add.addAll(containsStringQuery);

                        mRecordsList = add;
                        listAdapter.setData(mRecordsList);
                    } catch (Exception e) {
                        // If matching throws, mRecordsList still holds the full list set at the
                        // start, so the full list is shown.
                        e.printStackTrace();
                        listAdapter.setData(mRecordsList);
                    }
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Filtering runs only on submit; typing just restores the full list once the text
                // drops below 3 characters.
                if (s == null || s.length() < 3) {
                    listAdapter.setData(originallist);
                    mRecordsList = originallist;
                    if (allowRearrange)
                        ((DynamicListView) listView).AllowDrag(true);
                }
                return true;
            }
        };
        scope.main().AllowQuickSearch(true, hint, listener);
    }

    /**
     * Installs a single-key search that keeps rows whose value contains the query, with no
     * ranking; active chooses whether the search is enabled.
     */
    public void AllowQuickSearch(boolean active, final String hint, final String filterkey) {
        SearchView.OnQueryTextListener listener = new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                ArrayList<OEDataRow> filteredList = new ArrayList<OEDataRow>();
                mRecordsList = originallist;
                if (query == null || query.length() < 3) {
                    listAdapter.setData(originallist);
                    if (allowRearrange)
                        ((DynamicListView) listView).AllowDrag(true);
                } else {
                    if (allowRearrange)
                        ((DynamicListView) listView).AllowDrag(false);
                    // mRecordsList equals originallist here, so the whole list is scanned.
                    for (OEDataRow row : mRecordsList) {
                        // Rows with no value for the key are logged by id and left out of the
                        // result.
                        if(row.get(filterkey)==null){
                            if(row.get("id")!=null)
                            Log.d("Debugging", "Missing ID:" + row.get("id").toString());
                        }else if (row.get(filterkey).getClass().equals(OEM2ORecord.class)) {

                            // Many-to-one fields are matched on the reference's value text,
                            // case-insensitively.
                            if (row.getM2ORecord(filterkey).getValue() != null && row.getM2ORecord(filterkey).getValue().toLowerCase().contains(query.toLowerCase()))
                                filteredList.add(row);

                        } else if (row.get(filterkey).getClass().equals(String.class)) {

                            // An empty filter key lets every string-valued row through.
                            if (String.valueOf(filterkey).equalsIgnoreCase("")) {
                                filteredList.add(row);
                            } else if (row.getString(filterkey).toLowerCase().contains(query.toLowerCase())) {
                                filteredList.add(row);
                            }
                        } else {
                            // Values of any other type are kept without being compared.
                            filteredList.add(row);
                        }

                    }
                    mRecordsList = filteredList;
                    listAdapter.setData(mRecordsList);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                if (s == null || s.length() < 3) {
                    listAdapter.setData(originallist);
                    mRecordsList = originallist;
                    if (allowRearrange)
                        ((DynamicListView) listView).AllowDrag(true);
                }
                return true;
            }
        };

        scope.main().AllowQuickSearch(active, hint, listener);

    }

    /**
     * Builds a horizontal row container with the given id; setPadding takes pixels, so the padding
     * does not scale with screen density.
     */
    public LinearLayout CreateBaseLinearLayout(Context mContext, int layoutid) {
        LinearLayout baselayout = new LinearLayout(mContext);
        baselayout.setId(layoutid);
        baselayout.setOrientation(LinearLayout.HORIZONTAL);
        baselayout.setPadding(25, 6, 15, 15);
        return baselayout;

    }

    /**
     * Adds a bottom-aligned vertical column sized to its content to baseLayout and returns it for
     * the caller to fill.
     */
    public LinearLayout CreateVerticalLinearLayout(Context mContext, LinearLayout baseLayout) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout mLayout = new LinearLayout(mContext);
        mLayout.setOrientation(LinearLayout.VERTICAL);
        mLayout.setGravity(Gravity.BOTTOM);
        baseLayout.addView(mLayout, layoutParams);
        return mLayout;
    }

    /**
     * Empty hook that onCreateView calls before loading rows.
     */
    @Override
    public void PerformPageSync(Context _activty) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Runs on every view creation, before the list is queried.
            PerformPageSync(getActivity());
            // A list already held, such as one given to notifyDataChanged(List) or kept from an
            // earlier view, is reused and not queried again.
            if (mRecordsList == null) {
                List<String> selectionArgs = new ArrayList<String>();
                if (_Filters != null && _Filters.contains("ids")) {
                    // The "ids" value is placed in the clause as written; for example "3,7,9"
                    // gives "id in (3,7,9)", and all other filters are ignored.
                    mRecordsList = db(getActivity()).selectRaw("id in (" + _Filters.getString("ids") + ")");
                } else {
                    if (_Filters != null) {
                        String selections = null;
                        // Each filter that yields an argument becomes "key = ?" and the filters are joined with AND.
                        // Example: {state: "draft", user_id: 5} gives " state = ? AND user_id = ?"
                        // with args ["draft", "5"]. Map iteration order sets the clause order.
                        for (Map.Entry<String, Object> row : _Filters.get_values().entrySet()) {
                            // Saved so the clause can be rolled back if this filter adds no
                            // argument.
                            String previousSelections = selections;
                            int previousArgCount = selectionArgs.size();
                            if (selections == null) {
                                selections = " " + row.getKey() + " = ?";
                            } else {
                                selections += " AND " + row.getKey() + " = ?";
                            }
                            // A many-to-one filter value is resolved with browse and matched by
                            // the related row's id.
                            if (row.getValue().getClass().equals(OEM2ORecord.class)) {

                                OEDataRow temprow = ((OEM2ORecord) row.getValue()).browse();
                                if (temprow != null)
                                    selectionArgs.add(temprow.getString("id"));
                            } else if (row.getValue().getClass().equals(OEM2MRecord.class) || row.getValue().getClass().equals(OEO2MRecord.class)) {

                            } else {
                                selectionArgs.add(row.getValue().toString());
                            }
                            // A filter that added no argument is left out of the clause.
                            if (selectionArgs.size() == previousArgCount)
                                selections = previousSelections;
                        }
                        String[] args1 = selectionArgs.toArray(new String[selectionArgs.size()]);
                        // If every filter was dropped, all rows are loaded.
                        if (selections == null)
                            mRecordsList = db(getActivity()).select();
                        else
                            mRecordsList = db(getActivity()).select(selections, args1);
                    } else {
                        mRecordsList = db(getActivity()).select();
                    }
                }
            }
            originallist = mRecordsList;
            listAdapter = new ALListAdapter(getActivity(), this, mRecordsList);

            // The list class is fixed here; later casts to DynamicListView rely on this choice.
            if (allowRearrange)
                listView = new DynamicListView(getActivity());
            else
                listView = new ListView(getActivity());
            listView.setPadding(0, 0, 0, 0);
            listView.setDivider(null);
            listView.setClipToPadding(false);
            listView.setDividerHeight(1);

            // The drag list gets the same row list object as the adapter.
            if (allowRearrange)
                ((DynamicListView) listView).setListData(mRecordsList);
            listView.setAdapter(listAdapter);
            // Lets subclasses supply a context menu for long-pressed rows.
            registerForContextMenu(listView);
            listView.setOnItemClickListener(new SingleItemClickListener() {
                @Override
                public void onItemClicked(AdapterView<?> parent, View view, int position, long id) throws Exception {
                    // The position indexes mRecordsList, which the search listeners replace with
                    // the filtered rows, so a click resolves to the row shown at that position.
                    OnChildItemClickedEvent(mRecordsList.get(position));
                }
            });
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // When the subclass returns true, the event goes to the drag handler; because
                    // this casts to DynamicListView, a subclass returning true needs rearranging
                    // enabled. The event is consumed either way.
                    if (OnChildItemLongClickedEvent(mRecordsList.get(position))) {
                        return ((DynamicListView) listView).mOnItemLongClickListener.onItemLongClick(parent, view, position, id);
                    }
                    return true;
                }
            });
            return listView;
        } catch (Exception ee) {
            // Any failure while building the view is printed and the method returns null.
            ee.printStackTrace();
        }
        return null;
    }

    public void notifyDataChanged() {
        // Reloads every row and ignores _Filters.
        mRecordsList = db(getActivity()).select();
        listAdapter.setData(mRecordsList);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Installs a caller-supplied list with a new adapter; before the view exists only the adapter
     * is created, and the list is then reused by onCreateView.
     */
    public void notifyDataChanged(List<OEDataRow> mRecords) {
        mRecordsList = mRecords;
        listAdapter = new ALListAdapter(getActivity(), this, mRecordsList);
        if (listView != null)
            listView.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Default returns false, so long clicks never reach the drag handler unless a subclass
     * overrides this.
     */
    public boolean OnChildItemLongClickedEvent(OEDataRow mRow) {
        return false;
    }

    @Override
    public void OnGroupExpandListenerEvent(OEGroup large) {

    }

    /**
     * Reuses the recycled view or inflates listitem, colours the row by status and fills the
     * avatar; the inflated root must be a LinearLayout for the final cast.
     */
    @Override
    public LinearLayout CreateListItemView(Context mContext, OEDataRow mRow, View rootListItemView) throws Exception {

        if (rootListItemView == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rootListItemView = vi.inflate(R.layout.listitem, null);
        }

        LinearLayout listitem_parent_container = (LinearLayout) rootListItemView.findViewById(R.id.listview_parent_container);

        // An error status takes precedence over sync status: orange for errors, green for unsynced
        // rows with a negative id, yellow for other unsynced rows, white otherwise.
        if (mRow.getString("error_status").contains("error")) {
            listitem_parent_container.setBackgroundColor(getResources().getColor(R.color.android_orange_dark));
        } else if (mRow.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
            if (mRow.getInt("id") < 0) {
                listitem_parent_container.setBackgroundColor(getResources().getColor(R.color.android_green_light));
            } else {
                listitem_parent_container.setBackgroundColor(getResources().getColor(R.color.android_yellow));
            }
        } else {
            listitem_parent_container.setBackgroundColor(getResources().getColor(R.color.white));
        }

        CircularImageView listitem_circularimage = (CircularImageView) rootListItemView.findViewById(R.id.listitem_circularimage);
        try {
            if (mRow.hasField("class_type")) {
                // Uses the last character of class_type, so "Type B" gives "B"; an empty value
                // makes substring throw, and the catch shows no_image.
                listitem_circularimage.setImageBitmap(Base64Helper.getAlphabetImage(getActivity(), mRow.getString("class_type").substring(mRow.getString("class_type").length() - 1)));
            } else if(mRow.hasField("image_small")){
                // image_small is decoded from Base64, and a null result falls back to no_image.
                Bitmap bitmap = Base64Helper.getBitmapImage(mContext,mRow.getString("image_small"));
                if(bitmap!=null){
                    listitem_circularimage.setImageBitmap(bitmap);
                }
                else{
                    listitem_circularimage.setImageResource(no_image);
                }
            }else {
                listitem_circularimage.setImageResource(no_image);
            }
        } catch (Exception ee) {
            listitem_circularimage.setImageResource(no_image);
        }

        return (LinearLayout) rootListItemView;

    }

    /**
     * The Render and Show helpers set parts of an item view built by CreateListItemView and expect
     * the listitem layout's view ids.
     */
    protected void RenderNameField(View rootListItemView, String text) {
        ((TextView) rootListItemView.findViewById(R.id.listitem_namefield)).setText(text);
    }

    protected void RenderImageField(View rootListItemView, int drawableResID) {
        CircularImageView listitem_circularimage = (CircularImageView) rootListItemView.findViewById(R.id.listitem_circularimage);
        listitem_circularimage.setImageResource(drawableResID);
    }

    protected void RenderImageField(View rootListItemView, Bitmap mImage) {
        ImageView listitem_circularimage = (ImageView) rootListItemView.findViewById(R.id.listitem_circularimage);
        listitem_circularimage.setImageBitmap(mImage);
    }

    protected void RenderDescriptionField(View rootListItemView, String text) {
        ((TextView) rootListItemView.findViewById(R.id.listitem_descriptionfield)).setText(text);
    }

    protected void RenderDetailsField(View rootListItemView, String text) {
        ((TextView) rootListItemView.findViewById(R.id.listitem_details)).setText(text);
    }

    /**
     * Clears the tag area first, so only one bottom tag is shown at a time.
     */
    protected void ShowBottomTag(String text, int color, View rootListItemView) {
        LinearLayout linear = (LinearLayout) rootListItemView.findViewById(R.id.listitem_bottomtagslayout);
        linear.setVisibility(View.VISIBLE);
        linear.removeAllViews();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        linear.addView(RenderTagView(text, color), layoutParams);
    }

    /**
     * GONE removes the context-image table from layout, so it takes no space.
     */
    protected void ShowContextImages(boolean visible, View rootListItemView) {
        TableLayout tableLayout_listItem = (TableLayout) rootListItemView.findViewById(R.id.listitem_tableLayout);
        if (!visible)
            tableLayout_listItem.setVisibility(View.GONE);
        else
            tableLayout_listItem.setVisibility(View.VISIBLE);
    }

    protected void ShowFocusImage(boolean visible, View rootListItemView) {
        ImageView listitem_star = (ImageView) rootListItemView.findViewById(R.id.listitem_star);
        if (!visible)
            listitem_star.setVisibility(View.GONE);
        else
            listitem_star.setVisibility(View.VISIBLE);
    }

    protected void ShowNewImage(boolean visible, View rootListItemView) {
        ImageView listitem_new = (ImageView) rootListItemView.findViewById(R.id.listitem_new);
        if (!visible)
            listitem_new.setVisibility(View.GONE);
        else
            listitem_new.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces any earlier tags; each view must not already have a parent, or addView throws.
     */
    protected void ShowTags(List<View> mViews, View rootListItemView) {
        LinearLayout horizontalMainLayout = (LinearLayout) rootListItemView.findViewById(R.id.listitem_tagslayout);
        horizontalMainLayout.setVisibility(View.VISIBLE);
        horizontalMainLayout.removeAllViews();
        for (View mView : mViews) {
            horizontalMainLayout.addView(mView);
        }
    }

    /**
     * A resource id of 0 makes the image INVISIBLE, keeping its space; otherwise the image is set.
     * The same rule holds for the other three context images.
     */
    protected void RenderContextItemOne(View rootListItemView, int drawableResID) {
        ImageView listitem_contextimage1 = (ImageView) rootListItemView.findViewById(R.id.listitem_contextimage1);
        if (drawableResID == 0)
            listitem_contextimage1.setVisibility(View.INVISIBLE);
        else
            listitem_contextimage1.setImageResource(drawableResID);
    }

    protected void RenderContextItemFour(View rootListItemView, int drawableResID) {
        ImageView listitem_contextimage4 = (ImageView) rootListItemView.findViewById(R.id.listitem_contextimage4);
        if (drawableResID == 0)
            listitem_contextimage4.setVisibility(View.INVISIBLE);
        else
            listitem_contextimage4.setImageResource(drawableResID);

    }

    protected void RenderContextItemThree(View rootListItemView, int drawableResID) {
        ImageView listitem_contextimage3 = (ImageView) rootListItemView.findViewById(R.id.listitem_contextimage3);
        if (drawableResID == 0)
            listitem_contextimage3.setVisibility(View.INVISIBLE);
        else
            listitem_contextimage3.setImageResource(drawableResID);

    }

    protected void RenderContextItemTwo(View rootListItemView, int drawableResID) {
        ImageView listitem_contextimage2 = (ImageView) rootListItemView.findViewById(R.id.listitem_contextimage2);
        if (drawableResID == 0)
            listitem_contextimage2.setVisibility(View.INVISIBLE);
        else
            listitem_contextimage2.setImageResource(drawableResID);

    }

    /**
     * After the base handling, runs the same load query as onCreateView whether or not a list is
     * held, and needs listAdapter to exist.
     */
    @Override
    public void raiseSyncFinish(Context _context, Intent intent) {
        super.raiseSyncFinish(_context, intent);

        if (_Filters != null && _Filters.contains("ids")) {
            mRecordsList = db(getActivity()).selectRaw("id in (" + _Filters.getString("ids") + ")");
        } else {
            if (_Filters != null) {
                String selections = null;
                List<String> selectionArgs = new ArrayList<String>();
                for (Map.Entry<String, Object> row : _Filters.get_values().entrySet()) {
                    String previousSelections = selections;
                    int previousArgCount = selectionArgs.size();
                    if (selections == null) {
                        selections = " " + row.getKey() + " = ?";
                    } else {
                        selections += " AND " + row.getKey() + " = ?";
                    }
                    if (row.getValue().getClass().equals(OEM2ORecord.class)) {

                        OEDataRow temprow = ((OEM2ORecord) row.getValue()).browse();
                        if (temprow != null)
                            selectionArgs.add(temprow.getString("id"));

                    } else if (row.getValue().getClass().equals(OEM2MRecord.class) || row.getValue().getClass().equals(OEO2MRecord.class)) {

                    } else {
                        selectionArgs.add(row.getValue().toString());
                    }
                    if (selectionArgs.size() == previousArgCount)
                        selections = previousSelections;
                }
                // There is one argument per filter, except many-to-many and one-to-many values,
                // and many-to-one references that fail to resolve, which add none and are left
                // out of the clause.
                String[] args = selectionArgs.toArray(new String[selectionArgs.size()]);
                if (selections == null)
                    mRecordsList = db(getActivity()).select();
                else
                    mRecordsList = db(getActivity()).select(selections, args);
            } else {
                mRecordsList = db(getActivity()).select();
            }
        }
        // Resetting originallist makes later search restores show the freshly synced rows.
        originallist = mRecordsList;
        listAdapter.setData(mRecordsList);
    }

}
