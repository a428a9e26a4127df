/*
 * Loads rows from the fragment's database, optionally narrowed by column filters, and shows them
 * in a flat ListView or, when a group key is set, in an expandable list grouped by that column.
 * onCreate picks the group key, and onCreateView runs the query, builds the matching view and
 * forwards clicks to overridable hooks. The search listeners filter originallist into mRecordsList
 * and push the result into whichever adapter is in use. Sync callbacks re-run the stored query and
 * refresh both lists. The remaining helpers fill and toggle parts of the shared list item layout.
 */
package com.renroza.salesdiary.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.SearchView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.listview.ALExpandableListAdapter;
import com.renroza.salesdiary.base.listview.ALListAdapter;
import com.renroza.salesdiary.base.listview.FragmentListInterface;
import com.renroza.salesdiary.base.listview.OEGroup;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.support.OEDialog;
import com.renroza.salesdiary.base.widgets.CircleImageView.CircularImageView;
import com.renroza.salesdiary.base.widgets.SingleItemClickListener;
import com.renroza.salesdiary.master.PartnerTypeDB;
import com.renroza.salesdiary.util.Base64Helper;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.orm.OEManyToOne;
import in.renroza.base.orm.OEValues;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Subclasses must supply the title and may override the click, group-expand and page-sync hooks.
 * Both adapters receive this fragment as their callback object together with the rows to show.
 */
public abstract class BaseListFragment extends BaseFragment implements
        FragmentListInterface {

    protected Bundle _DetailsBundle;
    /**
     * Column-to-value pairs collected by addFilter. onCreateView turns them into an AND-joined
     * where clause the first time it loads rows.
     */
    protected OEValues _Filters;
    public boolean _AllowSearch = false;
    public boolean _AllowCleanup = false;
    /**
     * Read only in onCreate. When false, _groupkey keeps whatever value it already has, and the
     * database's default group key is not consulted.
     */
    public boolean _AllowGrouping = true;
    public boolean _AllowAutoSync  = false;
    /**
     * Only one of the two adapters is created per view, chosen by whether the group key is empty;
     * the other stays null. Code that touches an adapter therefore checks the same group-key
     * condition first.
     */
    public ALListAdapter listAdapter = null;
    public ALExpandableListAdapter expandableListAdapter = null;
    public OEDialog syncDialog;
    public ListView mListview = null;
    /**
     * -1 means no group has been expanded yet. The expand listener uses this value to collapse the
     * group that was open before.
     */
    private int lastExpandedPosition = -1;
    /**
     * Arrow image of the group header clicked last. It is set back to the down arrow when a
     * different header is clicked.
     */
    private ImageView lastclickedPosition = null;
    /**
     * Rows currently shown. A search replaces this with a filtered list, and long clicks in flat
     * mode index into it.
     */
    public List<OEDataRow> mRecordsList = null;
    /**
     * Full result of the last database query. Each search submit starts again from this list.
     */
    public List<OEDataRow> originallist = null;
    public List<OEDataRow> favouritelist = null;
    /**
     * The where clause and its arguments built in onCreateView are kept so that raiseSyncFinish
     * can re-run exactly the same query after a sync.
     */
    protected String where_Filter = null;
    protected String[] whereArgs_Filter = null;
    /**
     * Fallback image for rows without a usable picture. setDefaultNoImage replaces it.
     */
    private int no_image= R.drawable.noimage;

    /**
     * Creates the filter map on first use. The filter only takes effect when onCreateView builds
     * the query, which it does only while mRecordsList is still null, so call this before the view
     * is created.
     */
    public void addFilter(String columnkey, Object filtervalue) {
        if (_Filters == null)
            _Filters = new OEValues();
        _Filters.put(columnkey, filtervalue);

    }

    /**
     * Hides quick search in the main activity by passing false, an empty hint and no listener.
     */
    public void DisableQuickSearch() {
        scope.main().AllowQuickSearch(false, "", null);
    }

    /* Quick search code here */
    public void AllowQuickSearch(boolean allowSearch, String SearchHintText,
                                 final String filterkey) {
        // Filters on the single column filterkey. Rows are kept when their value under that key
        // contains the submitted query, and the full list comes back once the text is shorter than
        // three characters.
        SearchView.OnQueryTextListener lsnr = new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {

                // Every submit starts again from the full list, so a new query never narrows the
                // result of the previous one.
                mRecordsList = originallist;
                // A null query, or one with fewer than three characters, restores the full list
                // instead of filtering.
                if (query != null && query.length() >= 3) {
                    int count = mRecordsList.size();

                    ArrayList<OEDataRow> listFiltered = new ArrayList<>();
                    for (int i = 0; i < count; i++) {
                        OEDataRow oeDataRow = mRecordsList.get(i);
                        // Rows with no value under filterkey are dropped. The class of the stored
                        // value decides how it is compared with the query.
                        if (oeDataRow.get(filterkey) != null) {
                            if (oeDataRow.get(filterkey).getClass().equals(
                                    OEM2ORecord.class)) {
                                // A many-to-one value is matched on its display text, ignoring
                                // case. For example, a value of "Ramesh Shah" is kept for the
                                // query "sha".
                                if (oeDataRow.getM2ORecord(filterkey)
                                        .getValue().toLowerCase()
                                        .contains(query.toLowerCase()))
                                    listFiltered.add(oeDataRow);
                            } else if (oeDataRow.get(filterkey).getClass()
                                    .equals(String.class)) {
                                // With an empty filterkey the row is kept. Otherwise the text is
                                // matched case-insensitively anywhere in the value.
                                if (String.valueOf(filterkey)
                                        .equalsIgnoreCase("")
                                        || oeDataRow
                                        .getString(filterkey)
                                        .toLowerCase()
                                        .contains(query.toLowerCase()))
                                    listFiltered.add(oeDataRow);
                            } else if (oeDataRow.get(filterkey).getClass()
                                    .equals(Double.class)) {
                                // Doubles are compared through their Double.toString text with no
                                // case folding. So 12.5 becomes "12.5", and the queries "12.5" or
                                // "2.5" match while "12,5" does not.
                                if (String.valueOf(filterkey)
                                        .equalsIgnoreCase("")
                                        || Double.toString(
                                        oeDataRow.getDouble(filterkey))
                                        .contains(query))
                                    listFiltered.add(oeDataRow);
                            } else {
                                // other value types are always kept
                                listFiltered.add(oeDataRow);
                            }
                        }
                    }
                    // mRecordsList now refers to the filtered copy; originallist is left
                    // unchanged.
                    mRecordsList = listFiltered;
                    try {
                        // GetGroupKey picks the adapter that receives the data here. An exception
                        // from setData is printed, and the list shown stays as it was.
                        if (GetGroupKey() == null
                                || GetGroupKey().equals("")) {
                            listAdapter.setData(mRecordsList);
                        } else {
                            expandableListAdapter.setData(mRecordsList);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    try{
                        if(GetGroupKey()==null||GetGroupKey().equals(""))
                        {
                            listAdapter.setData(originallist);
                        }
                        else
                        {
                            expandableListAdapter.setData(originallist);
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone never filters. Only when the text drops below three characters, for
                // example after clearing the box, is the full list put back. This branch picks the
                // adapter by the database's DefaultGroupKey rather than by GetGroupKey.
                if (newText == null || newText.length() < 3) {
                    try{
                        if(db(getActivity()).DefaultGroupKey()==null||db(getActivity()).DefaultGroupKey().equals(""))
                        {
                            listAdapter.setData(originallist);
                        }
                        else
                        {
                            expandableListAdapter.setData(originallist);
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    // mRecordsList is reset as well, so flat-mode long-click positions index into
                    // the full list again.
                    mRecordsList = originallist;
                }
                return true;
            }
        };
        // The listener is handed to the main activity's search box, and allowSearch and the hint
        // are passed through unchanged.
        scope.main().AllowQuickSearch(allowSearch, SearchHintText, lsnr);
    }

    /**
     * Column names searched by FilterData. This is set from AllowMultipleSearch's list on each
     * submit and stays null until the first submit.
     */
    List<String> search_filters;

    public void AllowMultipleSearch(boolean allowSearch, String SearchHintText,
                                    final List<String> columnKeyList) {
        // Follows the same submit and change flow as AllowQuickSearch, but matching runs over
        // several columns through FilterData, which also ranks the results.
        SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search_filters=columnKeyList;
                mRecordsList= originallist;
                if (query != null && query.length() >= 3) {

                    try {
                        // FilterData assigns mRecordsList only at its end. If it throws partway,
                        // the full list set just above is what the adapter receives.
                        FilterData(query);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        if (GetGroupKey() == null|| GetGroupKey().equals("")) {
                            listAdapter.setData(mRecordsList);
                        } else {
                            expandableListAdapter.setData(mRecordsList);
                        }
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // This short-query branch picks the adapter by DefaultGroupKey, while the
                        // filtered branch above uses GetGroupKey.
                        if(db(getActivity()).DefaultGroupKey()==null||db(getActivity()).DefaultGroupKey().equals("")) {
                            listAdapter.setData(originallist);
                        } else
                        {
                            expandableListAdapter.setData(originallist);
                        }
                    }catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Same reset as in AllowQuickSearch: the full list returns only once the text is
                // shorter than three characters.
                if (newText == null || newText.length() < 3)
                {
                    try{
                        if(db(getActivity()).DefaultGroupKey()==null||db(getActivity()).DefaultGroupKey().equals(""))
                        {
                            listAdapter.setData(originallist);
                        }
                        else
                        {
                            expandableListAdapter.setData(originallist);
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    mRecordsList = originallist;
                }
                return true;
            }
        };
        scope.main().AllowQuickSearch(allowSearch,SearchHintText,onQueryTextListener);
    }

    /**
     * Last ranked result from FilterData. It is rebuilt on every call and stays empty when the
     * query is null or shorter than three characters.
     */
    ArrayList < OEDataRow > mFilteredDataList;
    /**
     * Ranks originallist rows against the query across the columns in search_filters. Rows whose
     * value starts with the query come first, then rows that merely contain it. For example, the
     * query "ram" places "Ramesh" before "Sriram". Case is ignored, and mRecordsList is replaced
     * only when the query has at least three characters.
     */
    public void FilterData(String query) throws Exception {
        mFilteredDataList = new ArrayList<>();
        List < OEDataRow > listStartWith = new ArrayList<>();
        List < OEDataRow > listcontains = new ArrayList<>();
        if (query != null) {
            if (query.length() >= 3) {
                List < OEColumn > list_columns = new ArrayList<>();
                // Each name is resolved to its model column once, before the row loop, so that the
                // column type can choose the comparison.
                for (String x: search_filters) {
                    list_columns.add(db(getActivity()).getModelColumn(x));
                }
                for (OEDataRow oeDataRow: originallist) {
                    for (OEColumn oeColumn: list_columns) {
                        // Only many-to-one and String column types are searched. A column of any
                        // other type never makes a row match.
                        if (oeColumn.getType().getClass().equals(
                                OEManyToOne.class))
                        {
                            OEM2ORecord oem2ORecord = oeDataRow.getM2ORecord(oeColumn.getName());
                            // Many-to-one values that are absent, or that hold the text "false" or
                            // "null", are skipped.
                            if(oem2ORecord !=null && oem2ORecord.getValue() != null && !oem2ORecord.getValue().equals("false") && !oem2ORecord.getValue().equals("null"))

                            {
                                String oem2ORecord_value=oem2ORecord.getValue();
                                String value=null;
                                if(!oem2ORecord_value.equals(""))
                                {
                                    // The related record is loaded to read its name, then
                                    // user_name, falling back to an empty string. An empty value
                                    // never matches, since the query has at least three
                                    // characters.
                                    OEDataRow oeDataRow_m2o=oem2ORecord.browse();
                                    if(oeDataRow_m2o.hasField("name"))
                                    {
                                        value=oeDataRow_m2o.getString("name");
                                    }
                                    else if(oeDataRow_m2o.hasField("user_name"))
                                    {
                                        value=oeDataRow_m2o.getString("user_name");
                                    }
                                    else {
                                        value="";
                                    }

                                    // A prefix match puts the row in the first group and removes
                                    // it from the contains group, in case an earlier column only
                                    // matched inside the text.
                                    if (value.toLowerCase().startsWith(query.toLowerCase())) {
                                        if(!listStartWith.contains(oeDataRow))
                                        {
                                            listStartWith.add(oeDataRow);
                                        }
                                        listcontains.remove(oeDataRow);
                                    } else if (value.toLowerCase()
                                            .contains(query.toLowerCase()))
                                    {
                                        // A row already in the prefix group is not added again as
                                        // a plain contains match.
                                        if(!listStartWith.contains(oeDataRow)) {
                                            listcontains.add(oeDataRow);
                                        }
                                    }
                                }
                            }
                        }
                        else if (oeColumn.getType().getClass().equals(String.class))
                        {
                            // String columns are compared only when the row has that field, using
                            // the same prefix-then-contains rule as the many-to-one case.
                            if (oeDataRow.hasField(oeColumn.getName())) {
                                String value = oeDataRow.getString(oeColumn.getName());
                                if (value.toLowerCase().startsWith(
                                        query.toLowerCase())) {
                                    if (!listStartWith.contains(oeDataRow)) {
                                        listStartWith.add(oeDataRow);
                                    }
                                    listcontains.remove(oeDataRow);
                                } else if (value.toLowerCase()
                                        .contains(query.toLowerCase())) {
                                    if (!listStartWith.contains(oeDataRow)) {
                                        listcontains.add(oeDataRow);
                                    }
                                }
                            }
                        }

                    }
                }
                // Prefix matches come first, then contains matches. Within each group, rows keep
                // their originallist order because rows are visited in that order.
                mFilteredDataList = new ArrayList<>(listStartWith);
                mFilteredDataList.addAll(listcontains);
                mRecordsList = mFilteredDataList;
            }
        }
    }

    /**
     * Affects rows drawn after the call. It is used for the missing, undecodable and failing image
     * cases, but not for unknown landmark types, which get their own drawable.
     */
    public void setDefaultNoImage(int id)
    {
        no_image=id;
    }

    /**
     * Draws one row into the shared listitem layout, inflating it only when no recycled view is
     * passed in. The background colour reflects error and sync state, and the round image is
     * chosen from the row's fields.
     */
    @Override
    public LinearLayout CreateListItemView(Context context, OEDataRow rec,
                                           View currentView) throws Exception {
        if (currentView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            currentView = inflater.inflate(R.layout.listitem, null);
        }
        LinearLayout listview_parent_container = (LinearLayout) currentView
                .findViewById(R.id.listview_parent_container);
        // The error state takes precedence over the sync state. Such rows turn orange and get a
        // single red "ReSync Item" tag, which replaces whatever was in the alert area.
        if (rec.getString("error_status").contains("error")) {
            listview_parent_container.setBackgroundColor(this.getResources().getColor(R.color.android_orange_dark));
            LinearLayout child_bottomAlertview_p = (LinearLayout) listview_parent_container.findViewById(R.id.listitem_alerttagslayout);
            child_bottomAlertview_p.setVisibility(View.VISIBLE);
            child_bottomAlertview_p.removeAllViews();
            View alert_tag = RenderRedTagView("ReSync Item");
            child_bottomAlertview_p.addView(alert_tag);
        }
        else if(rec.getInt("sync_status")==OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal())
        {
            // Unsynced rows are light green when their id is negative and yellow otherwise. Synced
            // rows without an error fall through to white.
            if(rec.getInt("id")<0)
            {
                listview_parent_container.setBackgroundColor(this.getResources().getColor(R.color.android_green_light));
            }
            else
            {
                listview_parent_container.setBackgroundColor(this.getResources().getColor(R.color.android_yellow));
            }
        }
        else
        {
            listview_parent_container.setBackgroundColor(this.getResources().getColor(R.color.white));
        }

        CircularImageView civ = (CircularImageView) currentView
                .findViewById(R.id.listitem_circularimage);
        try {
            // Image source priority is a landmark type icon, then a letter image from class_type,
            // then the decoded image_small, then no_image.
            if (rec.hasField("is_landmark") && rec.getBoolean("is_landmark"))
            {
                PartnerTypeDB dbRetailer_type = new PartnerTypeDB(getActivity());
                // The type record is looked up before the check below. Any exception in this
                // block, including one from this lookup, is caught and leads to no_image.
                OEDataRow drRetailerType = dbRetailer_type.select(rec.getM2ORecord("retailer_type").getID());
                // A retailer_type stored as "false" or a JSON null (no text) leaves the image untouched.
                if((!rec.getString("retailer_type").equalsIgnoreCase("false") && !rec.getString("retailer_type").isEmpty()))
                {
                    // The type name is compared case-insensitively against a fixed set of names.
                    // Any other name gets the noimage drawable rather than the no_image field.
                    if (drRetailerType.getString("name").equalsIgnoreCase("school"))
                    {
                        civ.setImageResource(R.drawable.school);
                    } else if (drRetailerType.getString("name").equalsIgnoreCase("college")) {
                        civ.setImageResource(R.drawable.college);
                    } else if (drRetailerType.getString("name").equalsIgnoreCase("temple")) {
                        civ.setImageResource(R.drawable.temple1);
                    } else if (drRetailerType.getString("name").equalsIgnoreCase("shopping mall")) {
                        civ.setImageResource(R.drawable.shopping_mall);
                    } else if (drRetailerType.getString("name").equalsIgnoreCase("bus stand")) {
                        civ.setImageResource(R.drawable.busstand);
                    } else if (drRetailerType.getString("name").equalsIgnoreCase("hospital")) {
                        civ.setImageResource(R.drawable.hospital);
                    } else if (drRetailerType.getString("name").equalsIgnoreCase("theatre")) {
                        civ.setImageResource(R.drawable.theatre);
                    } else {
                        civ.setImageResource(R.drawable.noimage);
                    }
                }
            }
            else if (rec.hasField("class_type")) {
                // Only the last character of class_type is drawn; for example, "Class A" gives the
                // image for "A". An empty class_type makes substring throw, and the catch shows
                // no_image instead.
                civ.setImageBitmap(Base64Helper.getAlphabetImage(getActivity(), rec.getString("class_type").substring(rec.getString("class_type").length() - 1)));
            } else if (rec.hasField("image_small")) {
                // image_small is passed to Base64Helper for decoding. A null result shows
                // no_image.
                Bitmap image = Base64Helper.getBitmapImage(context,
                        rec.getString("image_small"));
                if (image != null) {
                    civ.setImageBitmap(image);
                } else {
                    civ.setImageResource(no_image);
                }
            } else {
                civ.setImageResource(no_image);
            }
        } catch (Exception ex) {
            civ.setImageResource(no_image);
        }
        return (LinearLayout) currentView;
    }

    /**
     * Runs before onCreateView. The group key chosen here decides whether that method builds the
     * flat list or the grouped list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (_AllowGrouping) {
            try {
                _groupkey = db(getActivity()).DefaultGroupKey();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Does nothing while allowAddNew returns null, which is its default. Otherwise the returned
     * fragment is started through a new AppScope.
     */
    private void StartCreatenewFragment() {
        if (allowAddNew() != null) {
            AppScope scope = new AppScope(getActivity());
            scope.main().startFragment(allowAddNew(), false);
        }
    }

    /**
     * Loads the rows once, stores them as both the current list and the full list, and returns the
     * flat or expandable list view wired to this fragment's hooks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only main-module screens take over back navigation, and they send the user to the home
        // fragment instead.
        if (isMainModule())
            scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    scope.main().startHomeFragment();
                }
            }, requireActivity());
        try {
            // Auto sync is attempted in its own try block, so a failure there never stops the list
            // from being built.
            PerformAutoSync(getActivity());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {

            // Rows are queried only when none were supplied beforehand, for example through
            // setRecordslist. In that case the stored where clause and arguments keep their
            // earlier values.
            if (mRecordsList == null) {
                where_Filter = null;
                ArrayList<String> where_arguments_filter = new ArrayList<>();
                whereArgs_Filter = null;
                if (_Filters != null) {
                    // Each filter adds one placeholder. For example, filters on partner_id and
                    // state give " partner_id = ? AND state = ?", with arguments added in the same
                    // order.
                    for (Map.Entry pair : _Filters.get_values().entrySet()) {
                        if (where_Filter == null) {
                            where_Filter = " " + pair.getKey() + " = ?";
                        } else {
                            where_Filter += " AND " + pair.getKey() + " = ?";
                        }

                        // String and Integer values bind their text. A many-to-one value binds the
                        // id of the record it browses to, and only when that browse returns a row.
                        if (pair.getValue().getClass().equals(String.class) || pair.getValue().getClass().equals(Integer.class)) {
                            where_arguments_filter.add(pair.getValue().toString());
                        } else if (pair.getValue().getClass().equals(OEM2ORecord.class)) {
                            OEDataRow dataRow = ((OEM2ORecord) pair.getValue()).browse();
                            if (dataRow != null)
                                where_arguments_filter.add(dataRow.getString("id"));
                        }
                    }
                    whereArgs_Filter = where_arguments_filter.toArray(new String[where_arguments_filter.size()]);
                }
                // When addFilter was never called, both the clause and the arguments stay null.
                mRecordsList = db(getActivity()).select(where_Filter, whereArgs_Filter);
            }
            // originallist points to the same list object, so until a search runs the two are one
            // list.
            originallist = mRecordsList;
            if (_groupkey == null || _groupkey.equals("")) {
                ListView lv = new ListView(getActivity());
                // Padding is given in raw pixels, and clipToPadding is false, so rows scroll
                // through the padded edges.
                lv.setPadding(8, 8, 8, 8);
                lv.setDividerHeight(5);
                lv.setClipToPadding(false);
                lv.setDivider(null);
                listAdapter = new ALListAdapter(getActivity(), this,
                        mRecordsList);
                lv.setAdapter(listAdapter);
                // Because the long-click listener below returns true, the long press is consumed
                // there.
                registerForContextMenu(lv);
                lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent,
                                                   View view, int position, long id) {
                        // Long clicks index mRecordsList, which follows the current search result,
                        // while plain clicks ask the adapter for the item.
                        OEDataRow recList = mRecordsList.get(position);
                        OnChildItemLongClickedEvent(recList);
                        return true;
                    }
                });
                lv.setOnItemClickListener(new SingleItemClickListener() {
                    @Override
                    public void onItemClicked(AdapterView<?> parent, View view, int position, long id)
                            throws Exception {
                        // Plain clicks read the row from the adapter at the clicked position and
                        // pass it to OnChildItemClickedEvent.
                        OEDataRow recList = listAdapter.getItem(position);
                        OnChildItemClickedEvent(recList);
                    }
                });
                return lv;
            } else {
                ExpandableListView expListView = (ExpandableListView) inflater
                        .inflate(R.layout.expandablelistview, null);
                registerForContextMenu(expListView);
                // Grouped mode hands the adapter the group key, the database and the loaded rows.
                expandableListAdapter = new ALExpandableListAdapter(
                        getActivity(), this, _groupkey,
                        db(getActivity()), mRecordsList);
                expListView.setAdapter(expandableListAdapter);
                // The built-in group indicator is hidden. The header's own arrow image is toggled
                // in the click listener instead.
                expListView.setGroupIndicator(null);
                expListView
                        .setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                            @Override
                            public boolean onGroupClick(
                                    ExpandableListView parent, View v,
                                    int groupPosition, long id) {
                                // Clicking a header toggles its group and flips its arrow: up when
                                // the group is expanded, down when it is collapsed.
                                ImageView iv = (ImageView) v
                                        .findViewById(R.id.group_indicator_imgview);
                                if (parent.isGroupExpanded(groupPosition)) {
                                    parent.collapseGroup(groupPosition);
                                    iv.setImageResource(R.drawable.downarrow);
                                } else {
                                    parent.expandGroup(groupPosition);
                                    iv.setImageResource(R.drawable.uparrow);
                                }

                                // Only one arrow is tracked. When a different header is clicked,
                                // the previous header's arrow is set back to down.
                                if (lastclickedPosition != null) {
                                    if (iv != lastclickedPosition) {
                                        lastclickedPosition
                                                .setImageResource(R.drawable.downarrow);
                                    }
                                }

                                lastclickedPosition = iv;
                                // Returning true skips the list's own click handling, so expansion
                                // happens only through the calls above.
                                return true;
                            }
                        });
                expListView
                        .setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                            @Override
                            public void onGroupExpand(int groupPosition) {
                                // Expanding a new group collapses the one expanded before, so only
                                // one group stays open.
                                if (lastExpandedPosition != -1
                                        && groupPosition != lastExpandedPosition) {
                                    expListView
                                            .collapseGroup(lastExpandedPosition);
                                }
                                lastExpandedPosition = groupPosition;
                                OEGroup group = expandableListAdapter
                                        .getGroup(groupPosition);
                                // The expanded group is passed to OnGroupExpandListenerEvent,
                                // which does nothing by default.
                                OnGroupExpandListenerEvent(group);
                            }
                        });

                expListView
                        .setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                            @Override
                            public void onCreateContextMenu(
                                    ContextMenu paramContextMenu,
                                    View paramView,
                                    ContextMenu.ContextMenuInfo paramContextMenuInfo) {

                                // The menu info is cast to the expandable kind because this
                                // listener is set on the expandable list.
                                ExpandableListView.ExpandableListContextMenuInfo extp = (ExpandableListView.ExpandableListContextMenuInfo) paramContextMenuInfo;
                                int group = 0;
                                int child = 0;
                                // For a long-pressed group header the packed type is not child, so
                                // group and child both stay 0 and the first child of the first
                                // group is reported.
                                if (ExpandableListView
                                        .getPackedPositionType(extp.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                                    group = ExpandableListView
                                            .getPackedPositionGroup(extp.packedPosition);
                                    child = ExpandableListView
                                            .getPackedPositionChild(extp.packedPosition);
                                }

                                OEDataRow recList = (OEDataRow) expandableListAdapter
                                        .getChild(group, child);
                                OnChildItemLongClickedEvent(recList);
                            }
                        });
                expListView
                        .setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                            @Override
                            public boolean onChildClick(
                                    ExpandableListView parent, View v,
                                    int groupPosition, int childPosition,
                                    long id) {
                                try {
                                    OEDataRow recList = (OEDataRow) expandableListAdapter
                                            .getChild(groupPosition,
                                                    childPosition);
                                    OnChildItemClickedEvent(recList);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                // Returning false lets the list continue with its default
                                // child-click handling.
                                return false;
                            }
                        });
                return expListView;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Reached only when loading the rows or building the view threw.
        return null;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Every context item is reported as handled, and no action is taken here.
     */
    @Override
    public  boolean onContextItemSelected(MenuItem item)
    {
        return true;
    }

    @Override
    public void requestSync() {
        // Asks the main activity to sync the content authority held in _Authority.
        scope.main().requestSync(_Authority);
    }

    /**
     * Reloads every row with no filters and gives it to the adapter chosen by DefaultGroupKey.
     * mRecordsList and originallist are left as they were.
     */
    public void raiseDataSetChanged() {
        if(db(getActivity()).DefaultGroupKey()==null||db(getActivity()).DefaultGroupKey().equals("")) {
            listAdapter.setData(db(getActivity()).select());
        } else {
            expandableListAdapter.setData(db(getActivity()).select());
        }
    }

    /**
     * After a sync, refreshes the lists from the database.
     */
    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        super.raiseSyncFinish(context, intent);
        // Re-runs the same filtered query built in onCreateView, which drops any active search
        // result.
        mRecordsList = db(getActivity()).select(where_Filter, whereArgs_Filter);
        originallist = mRecordsList;

        if (GetGroupKey() == null || GetGroupKey().equals("")) {
            // Each adapter is null-checked because adapters exist only once onCreateView has built
            // the matching list.
            if(listAdapter!=null)
                listAdapter.setData(mRecordsList);
        } else {
            if(expandableListAdapter!=null)
                expandableListAdapter.setData(mRecordsList);
        }
    }

    public void setRecordslist(List<OEDataRow> mRecordsList) {
        this.mRecordsList = mRecordsList;
    }

    /**
     * Multiplies by the screen density and adds 0.5 so the cast rounds to the nearest pixel. For
     * example, 10 at density 1.5 gives 15.5, which becomes 15, and at density 2.0 gives 20.5,
     * which becomes 20.
     */
    public int GetPixelFromDips(float pixels) {
        // Convert dips to pixels using the screen density
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (pixels * scale + 0.5f);
    }

    /**
     * Returns a horizontal layout with the given id and 20 pixels of padding on every side. The
     * caller adds it to a parent.
     */
    public LinearLayout CreateBaseLinearLayout(Context context, int id) {
        LinearLayout base_layout = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(20, 20, 20, 20);
        base_layout.setId(id);
        base_layout.setOrientation(LinearLayout.HORIZONTAL);
        base_layout.setPadding(20, 20, 20, 20);
        return base_layout;
    }

    /**
     * Adds a vertical, bottom-aligned, wrap-content child to parent and returns it, so the caller
     * can fill it.
     */
    public LinearLayout CreateLinearLayout(Context context, LinearLayout parent) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout child_layout = new LinearLayout(context);
        child_layout.setOrientation(LinearLayout.VERTICAL);
        child_layout.setGravity(Gravity.BOTTOM);
        parent.addView(child_layout, params);
        return child_layout;
    }

    /**
     * Shows a centred popup holding the filter controls. Cancel and Save both apply filtering to
     * the active adapter and then dismiss the popup.
     */
    public void showSearchView() throws Exception {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.base_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popupView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout popup_layout = (LinearLayout) popupView.findViewById(R.id.base_popup_layout);
        TextView cancel = (TextView) popupView.findViewById(R.id.base_popup_cancel);
        TextView save = (TextView) popupView.findViewById(R.id.base_popup_save);
        // The popup body comes from AddFilterControls(true). Save reads those controls back
        // through ReadFilterControls and, in grouped mode, ReadGroupByControl.
        popup_layout.addView(AddFilterControls(true));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_groupkey == null || _groupkey.equalsIgnoreCase("")) {
                    try {
                        // Cancel runs the adapter's filter with null, while Save below runs it
                        // with the values read from the popup.
                        listAdapter.getOEFilter().performFiltering(null);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    try {
                        expandableListAdapter.getOEFilter().performFiltering(null);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                popupWindow.dismiss();
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_groupkey == null || _groupkey.equalsIgnoreCase("")) {
                    try {
                        listAdapter.getOEFilter().performFiltering(ReadFilterControls());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    try {
                        // Grouped mode also applies the chosen group column, and it does so before
                        // the filter runs.
                        expandableListAdapter.set_GroupColumn(ReadGroupByControl());
                        expandableListAdapter.getOEFilter().performFiltering(ReadFilterControls());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                popupWindow.dismiss();
            }
        });
        popupWindow.setFocusable(true);
        // dim the main frame while the popup is shown
        scope.main().mainframe.getForeground().setAlpha(220);
        // showAtLocation is posted to the drawer layout, which also serves as its anchor, so the
        // popup is shown after the current work on that view's queue.
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
        // The dim is undone on every dismissal, whether from Cancel or Save, through a new
        // AppScope.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppScope appScope = new AppScope(getActivity());
                appScope.main().mainframe.getForeground().setAlpha(0);
            }
        });
    }

    protected TextView RenderNameField(View view, String text) {
        TextView name = (TextView) view.findViewById(R.id.listitem_namefield);
        name.setText(text);
        return name;
    }

    /**
     * Makes the image view visible before setting the resource, since DisableImageField may have
     * hidden it on a recycled row.
     */
    protected void RenderImageField(View view, int resourceId) {
        View frame = view.findViewById(R.id.listitem_circularimage);
        frame.setVisibility(View.VISIBLE);
        ImageView image = (ImageView) view.findViewById(R.id.listitem_circularimage);
        image.setImageResource(resourceId);
    }

    protected void DisableImageField(View view) {
        View frame = view.findViewById(R.id.listitem_circularimage);
        frame.setVisibility(View.GONE);
    }

    protected void enablePriority(View view) {
        ImageView viewsDriving = (ImageView) view.findViewById(R.id.product_priority);
        viewsDriving.setVisibility(View.VISIBLE);
    }

    protected void disablePriority(View view) {
        ImageView viewsDriving = (ImageView) view.findViewById(R.id.product_priority);
        viewsDriving.setVisibility(View.GONE);
    }

    /**
     * Unlike the resource overload, this one leaves the view's visibility as it is.
     */
    protected void RenderImageField(View view, Bitmap bitmap) {
        ImageView image = (ImageView) view.findViewById(R.id.listitem_circularimage);
        image.setImageBitmap(bitmap);
    }

    protected void RenderAnswerImageField(View view, Bitmap bitmap) {
        ImageView image = (ImageView) view.findViewById(R.id.answer_circularimage);
        image.setImageBitmap(bitmap);
    }

    protected TextView RenderDescriptionField(View view, String text) {
        TextView description = (TextView) view
                .findViewById(R.id.listitem_descriptionfield);
        description.setText(text);
        return description;
    }

    protected TextView RenderDescriptionField(View view, String text, int Color) {
        TextView description = (TextView) view
                .findViewById(R.id.listitem_descriptionfield);
        description.setText(text);
        description.setTextColor(Color);
        return description;
    }

    /**
     * The text is parsed as HTML, so markup such as bold tags renders as styling rather than as
     * literal text.
     */
    protected TextView RenderDetailsField(View view, String text) {
        TextView description = (TextView) view.findViewById(R.id.listitem_details);
        description.setText(Html.fromHtml(text));
        return description;
    }

    /**
     * The state is shown upper-cased using the default locale.
     */
    protected TextView RenderIssueState(View view, String text) {
        TextView state = (TextView) view.findViewById(R.id.lv_custom_atv_state);

        state.setText(text.toUpperCase());

        return state;
    }

    protected TextView RenderIssueTitleField(View view, String text) {
        TextView name = (TextView) view.findViewById(R.id.lv_custom_atv_title);
        name.setText(text);
        return name;
    }

    protected TextView RenderIssueDescriptionField(View view, String text) {
        TextView description = (TextView) view.findViewById(R.id.lv_custom_atv_description);
        description.setText(text);
        return description;
    }

    protected TextView RenderIssueDescriptionField(View view, String text, int Color) {
        TextView description = (TextView) view
                .findViewById(R.id.lv_custom_atv_description);
        description.setText(text);
        description.setTextColor(Color);
        return description;
    }

    protected TextView RenderIssueDetailsField(View view, String text) {
        TextView state = (TextView) view
                .findViewById(R.id.lv_custom_atv_attach_type);
        state.setText(Html.fromHtml(text));
        return state;
    }

    /**
     * One call shows or hides the whole table of context images at once.
     */
    protected void ShowContextImages(boolean visible, View view) {
        TableLayout context_view = (TableLayout) view
                .findViewById(R.id.listitem_tableLayout);
        context_view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void ShowFocusImage(boolean visible, View view) {
        ImageView context_view = (ImageView) view
                .findViewById(R.id.listitem_star);

        if (visible == false) {
            context_view.setVisibility(View.GONE);
        } else {
            context_view.setVisibility(View.VISIBLE);
        }
    }

    protected void ShowUnFocusImage(boolean visible, View view) {
        ImageView context_view = (ImageView) view
                .findViewById(R.id.listitem_grey_star);

        if (visible == false) {
            context_view.setVisibility(View.GONE);
        } else {
            context_view.setVisibility(View.VISIBLE);
        }
    }

    protected void ShowNewImage(boolean visible, View view) {
        ImageView context_view = (ImageView) view
                .findViewById(R.id.listitem_new);

        if (visible == false) {
            context_view.setVisibility(View.GONE);
        } else {
            context_view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A value of 0 shows an empty label rather than "0". Other values, including negatives, show
     * as plain numbers.
     */
    protected void ShowSequenceImages(boolean visible, View view, int value) {
        TextView context_view = (TextView) view.findViewById(R.id.sequence);

        context_view.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (value == 0) {
            context_view.setText("");
        } else {
            context_view.setText(value + "");
        }
    }

    protected void ShowMainImage(boolean visible, View view) {
        View context_view = view.findViewById(R.id.listitem_circularimage_layout);
        context_view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Replaces any tags already in the layout, which matters when the row view is recycled.
     */
    protected void ShowTags(List<View> tagViews, View view) {
        LinearLayout tag_layout_p = (LinearLayout) view
                .findViewById(R.id.listitem_tagslayout);
        tag_layout_p.setVisibility(View.VISIBLE);
        tag_layout_p.removeAllViews();
        for (View v : tagViews)
            tag_layout_p.addView(v);

    }

    /**
     * Replaces the tag area with a small rating bar followed by a bold text such as "3/5". Both
     * views share the row with equal weight.
     */
    protected void ShowRatingBar(int max_star, int current_star, int color,View view) {

        LinearLayout tag_layout_p = (LinearLayout) view
                .findViewById(R.id.listitem_tagslayout);
        tag_layout_p.setVisibility(View.VISIBLE);
        tag_layout_p.removeAllViews();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        params.weight = 1.0f;
        params.gravity = Gravity.CENTER;
        RatingBar ratingBar = new RatingBar(this.getActivity(), null, android.R.attr.ratingBarStyleSmall);

        ratingBar.setMax(max_star);
        // Max and star count are equal, so each rating step is one whole star.
        ratingBar.setNumStars(max_star);
        ratingBar.setRating(current_star);

        ratingBar.setBackgroundColor(color);

        tag_layout_p.addView(ratingBar, params);

        TextView rating = new TextView(getActivity());
        rating.setText(current_star + "/" + max_star);
        rating.setPadding(15, 2, 2, 2);
        rating.setTextColor(color);
        rating.setTypeface(null, Typeface.BOLD);
        tag_layout_p.addView(rating, params);
    }

    /**
     * Uses the bottom tag area and replaces any tag already there. ShowBottomAlertTag below does
     * the same for the alert area.
     */
    protected void ShowBottomTag(String text, int color, View view) {
        LinearLayout tag_layout_p = (LinearLayout) view.findViewById(R.id.listitem_bottomtagslayout);
        tag_layout_p.setVisibility(View.VISIBLE);
        tag_layout_p.removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        tag_layout_p.addView(RenderTagView(text, color), params);
    }

    protected void ShowBottomAlertTag(String text, int color, View view) {
        LinearLayout bottomAlertview_p = (LinearLayout) view.findViewById(R.id.listitem_alerttagslayout);
        bottomAlertview_p.setVisibility(View.VISIBLE);
        bottomAlertview_p.removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        bottomAlertview_p.addView(RenderTagView(text, color), params);
    }

    protected void RenderContextItemOne(View view, int resourceId) {
        ImageView context_view = (ImageView) view
                .findViewById(R.id.listitem_contextimage1);
        context_view.setImageResource(resourceId);
    }

    protected void RenderContextItemFour(View view, int resourceId) {
        ImageView context_view = (ImageView) view
                .findViewById(R.id.listitem_contextimage4);
        context_view.setImageResource(resourceId);
    }

    protected void RenderContextItemThree(View view, int resourceId) {
        ImageView context_view = (ImageView) view
                .findViewById(R.id.listitem_contextimage3);
        context_view.setImageResource(resourceId);
    }

    protected void RenderContextItemTwo(View view, int resourceId) {
        ImageView context_view = (ImageView) view
                .findViewById(R.id.listitem_contextimage2);
        context_view.setImageResource(resourceId);
    }

    /**
     * Calls PerformPageSync when more than 18 hours have passed between OEDate.getDate() and the
     * database's last update time.
     */
    public void PerformAutoSync(Context context) throws Exception {

        SimpleDateFormat dateFormat = new SimpleDateFormat(OEDate.androidFormat);
        try {
            OEDatabase db = (OEDatabase) databaseHelper(context);
            java.util.Date serverDate = dateFormat.parse(OEDate.getDate());
            java.util.Date lastStoredDate = db.getLastUpdatedTime(OEDate.androidFormat);
            long diff = serverDate.getTime() - lastStoredDate.getTime();
            // 1000 * 60 * 60 * 18 is 64,800,000 ms, or 18 hours, which fits in an int. So a gap of
            // 19 hours triggers the page sync and a gap of 17 hours does not.
            if (diff > (1000 * 60 * 60 * 18))
            {
                PerformPageSync(context);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * A no-op by default. PerformAutoSync calls it when the data is stale, so subclasses that need
     * syncing override it.
     */
    @Override
    public void PerformPageSync(Context context) {
    }

    @Override
    public void OnGroupExpandListenerEvent(OEGroup oegroup) {
    }

    /**
     * Called for plain clicks in both list modes; it does nothing by default.
     */
    @Override
    public void OnChildItemClickedEvent(OEDataRow dr) throws Exception {
    }

    /**
     * Subclasses return the screen title, and getTitle forwards to it.
     */
    @Override
    protected abstract String setFragmentTitle(); // request to fill it by the child
    @Override
    public String getTitle() {
        return setFragmentTitle();
    }

    /**
     * Called for long presses in both list modes; it does nothing by default.
     */
    public void OnChildItemLongClickedEvent(OEDataRow dr) {
    }

    /**
     * No drawer entries are contributed by default.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    /**
     * Returning a detail fragment enables StartCreatenewFragment. The default, null, disables it.
     */
    public BaseDetailFragment allowAddNew() {
        return null;
    }

}
