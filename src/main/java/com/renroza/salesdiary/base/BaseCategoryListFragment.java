/*
 * Loads rows through the subclass, groups them into sections by a group column looked up in the
 * model, and shows those sections in the main list, with an optional "ALL" section and any custom
 * groups. In onCreate the group key comes from the database default. onCreateView checks that the
 * key names a real column, then LoadDataAndSetupCategories runs LoadData (the subclass fills
 * mOriginalDataList), then setupDataHashMap (builds mOriginalDataHashMap), then setupCategories
 * (binds the adapter). A slide-in search panel filters the same rows into mFilteredDataList, which
 * SearchListAdapter shows. A snackbar offers to save a changed row order, and protected helpers
 * fill common item-view fields.
 */
package com.renroza.salesdiary.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.listview.OEGroup;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.google.android.material.snackbar.Snackbar;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.orm.OEManyToOne;
import in.renroza.base.support.FieldsEnum;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.Callable;

public abstract class BaseCategoryListFragment extends BaseFragment {
	/**
	 * Rows filled by the subclass in LoadData. Both grouping and search read from this list.
	 */
	public List<OEDataRow> mOriginalDataList = new ArrayList<OEDataRow>();
	/**
	 * Search results. FilterData replaces this list, and SearchListAdapter reads it by position.
	 */
	public List<OEDataRow> mFilteredDataList = new ArrayList<OEDataRow>();
	/**
	 * Ordered list of sections bound to the main list. Its indexes are the positions that
	 * getChildDataList expects.
	 */
	public List<OEGroup> mOriginalDataHashMap = new ArrayList<OEGroup>();
	public View mView;

	public ListView mSearcListView;
	public ListView mainlistView;
	/**
	 * Groups supplied by the subclass. They are placed after a leading ALL group and before the
	 * groups built from the column.
	 */
	public List<OEGroup> customGroups = new ArrayList<OEGroup>();
	/**
	 * Model column names to search, set by showOffscreenSearchLayout before FilterData can run
	 * from the search box.
	 */
	List<String> search_filters;
	/**
	 * Rebuilt on every setupDataHashMap. It receives rows only when ShowAllDataSection is true.
	 */
	OEGroup AllGroup;
	private boolean ShowAllDataSection = false;
	private boolean EnableAsyncLoad = false;
	private boolean AddToBegining = true;
	/**
	 * Looked up once in setupDataHashMap and then reused. When it is non-null, onCreateView skips
	 * the group-key check.
	 */
	private OEColumn GroupColumn;
    /**
     * Pending save-order prompt. Null means no prompt has been created.
     */
    protected Snackbar snackbar;

	/**
	 * Read in setupDataHashMap, so it must be set before the sections are built, for example
	 * before onCreateView.
	 */
	public void ShowAlldataInSeperateTab(boolean value) {
		ShowAllDataSection = value;
	}

	/**
	 * Matters only when the ALL section is enabled. True puts ALL first and false puts it last.
	 */
	public void ShowAllDataAtBegining(boolean value) {
		AddToBegining = value;
	}

	/**
	 * When true, loading and grouping run inside PerformAsyncTask with a "Loading" title instead
	 * of inline.
	 */
	public void EnableAsyncPageLoad(boolean value) {
		EnableAsyncLoad = value;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A failed default-key lookup is only logged, which leaves the key unset; onCreateView
		// then catches that case.
		try {
			SetGroupKey(db(mContext).DefaultGroupKey());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
        // Dismisses a prompt left over from an earlier view of this fragment.
        if(snackbar!=null){
            snackbar.dismiss();
        }
		// The view and both list views are cached in fields, so a recreated view reuses the first
		// inflated layout.
		if (mView == null) {
			mView = InflateCategoryLayout(inflater, container);
		}

		if (mSearcListView == null) {
			mSearcListView = (ListView) mView.findViewById(R.id.search_Listview);
		}

		if (mainlistView == null) {
			mainlistView = (ListView) mView
					.findViewById(R.id.base_category_listview_list);
		}

        //If no group column exists, leave the page.
        try {
            // Leaves the page when no column is cached and the key is empty or names no model
            // column. It shows an error and returns no view. An exception thrown during this check
            // is logged, and creation continues.
            if(GroupColumn==null && (GetGroupKey().equalsIgnoreCase("") || db(getActivity()).getModelColumn(GetGroupKey()) == null)) {
                BaseFragment.ShowAlertDialog(getActivity(), "Error", "Invalid Dataset, Contact Salesdiary Support !!!");
                // Same null-then-back sequence as the back callback registered below.
                scope.main().setOnBackPressed(null,null);
                scope.main().onBackPressed();
                return null;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

		try {
            // Errors are logged so the view is still returned, possibly with an empty main list.
            LoadDataAndSetupCategories();
		} catch (Exception e) {
			e.printStackTrace();
		}

		setHasOptionsMenu(true);
		// Back press detaches the search click listener and then leaves through the same sequence
		// used above.
		scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				scope.main().searchView.setOnSearchClickListener(null);
				scope.main().setOnBackPressed(null, null);
				scope.main().onBackPressed();
			}
		}, requireActivity());
		AppScope appscope = new AppScope(mContext);
		// Hides the activity's search view while this page is shown.
		appscope.main().searchView.setVisibility(View.GONE);

		return mView;
	}

	protected View InflateCategoryLayout(LayoutInflater inflater, ViewGroup container)
	{
		// Subclasses may supply their own layout. It must still contain every id this class looks
		// up, such as search_Listview, base_category_listview_list, searchLayoutOffscreen and
		// edittext_search.
		return inflater.inflate(R.layout.base_category_listview, container, false);
	}

	/**
	 * The order is required: LoadData fills mOriginalDataList, setupDataHashMap groups it, and
	 * setupCategories binds the result. In async mode all three steps run in the first callable,
	 * and the second callable does nothing.
	 */
	private void LoadDataAndSetupCategories() throws Exception {
		if (EnableAsyncLoad) {
			String title = "Loading . . . ";
			BaseFragment.PerformAsyncTask(getActivity(), title, new Callable<String>() {

				@Override
				public String call() throws Exception {
					LoadData();
                    setupDataHashMap();
                    setupCategories();
					return null;
				}
			}, new Callable<String>() {

				@Override
				public String call() {
					return null;
				}
			});
		} else {
			LoadData();
            setupDataHashMap();
            setupCategories();
		}
	}

	public abstract void LoadData() throws Exception;

	protected void AsyncPageLoadCompleteCallback() {
	}

	protected void setupCategories() {
        // A new adapter is created on each call, so RefreshPage rebinds the main list to the
        // freshly built sections.
        BaseCategoryMainListAdapter adapter = new BaseCategoryMainListAdapter(mContext, mOriginalDataHashMap, this);
		mainlistView.setAdapter(adapter);
	}

	/**
	 * Groups mOriginalDataList on the group column using a TreeMap keyed by string. Keys are the
	 * related id for many-to-one columns, the day string for date columns and the raw value for
	 * string columns. Keys sort as strings, so many-to-one ids "10" and "9" come out as 10 then 9.
	 * Per-row failures are logged and that row is skipped. A failure outside the loops leaves
	 * mOriginalDataHashMap unchanged. The column lookup sits outside the try, so its exception
	 * reaches the caller.
	 */
	public void setupDataHashMap() throws Exception {
        TreeMap<String,OEGroup> sortedDataHashMap = new TreeMap<String,OEGroup>();

        if(GroupColumn == null)
            GroupColumn = db(getActivity()).getModelColumn(GetGroupKey());

        try {
            // A new ALL group on each build means a refresh does not add rows to it twice.
            AllGroup = new OEGroup("default_all_collection_group", "ALL");
            // The branch depends on the column's type object. Many-to-one is checked first, then
            // DATE or DATETIME field types, then String type objects. Any other type yields only
            // the ALL and custom groups.
            if (GroupColumn.getType().getClass().equals(OEManyToOne.class)) {
                for (final OEDataRow dataRow : mOriginalDataList) {
                    OEM2ORecord o2m_data = dataRow.getM2ORecord(GroupColumn.getName());
                    // Every row goes to ALL, if enabled, before the value checks, so ALL also
                    // holds rows with an empty group value.
                    AddToAllSection(dataRow);
                    if (o2m_data != null) {
                        // The values "false", "null" and "" mean there is no related record, so
                        // such a row appears only in ALL.
                        if (o2m_data.getValue() != null && !o2m_data.getValue().equals("false") && !o2m_data.getValue().equals("null") && !o2m_data.getValue().equals("")) {
                            try {
                                // The first row for a key builds the group and its label, and
                                // later rows only append. If browse returns null, no group is
                                // made, and the next row with that key tries again.
                                if (!sortedDataHashMap.containsKey(o2m_data.getValue())) {
                                    OEDataRow record = o2m_data.browse();
                                    String name;
                                    if (record != null) {
                                        name = OEM2ORecord.CheckMany2OneFieldData(dataRow, GroupColumn.getName());
                                        // The label suffixes come from a fresh query on the group
                                        // value, so the count covers matching rows in the table,
                                        // not just loaded rows. Example: label "Retail", 3
                                        // matching rows, GroupSum values 10.5, 4.5 and 5, prefix
                                        // "Rs " gives "Retail - 3 - Rs 20.0".
                                        if (db(getActivity()).GroupCount() || !db(getActivity()).GroupSum().isEmpty()) {
                                            List<OEDataRow> grouprowList = db(getActivity()).select(GroupColumn.getName() + " = ?", new String[]{"" + o2m_data.getValue()});
                                            if (db(getActivity()).GroupCount())
                                                name += " - " + grouprowList.size();
                                            if (!db(getActivity()).GroupSum().isEmpty()) {
                                                float sum = 0;
                                                for (OEDataRow dr : grouprowList) {
                                                    sum += dr.getFloat(db(getActivity()).GroupSum());
                                                }
                                                name += " - " + db(getActivity()).GroupSumPrefix() + sum;
                                            }

                                        }

                                        sortedDataHashMap.put(o2m_data.getValue(), new OEGroup(o2m_data.getValue(), name));
                                        sortedDataHashMap.get(o2m_data.getValue()).get_childRows().add(dataRow);
                                    }
                                } else {
                                    sortedDataHashMap.get(o2m_data.getValue()).get_childRows().add(dataRow);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // One toast is shown per row whose many-to-one record is null.
                        Toast.makeText(mContext, "Invalid Data in group by field. Contact Administrator", Toast.LENGTH_SHORT).show();
                    }
                }//end  for loop
            } else if (GroupColumn.getFieldType().equals(FieldsEnum.DATETIME) || GroupColumn.getFieldType().equals(FieldsEnum.DATE)) {
                for (final OEDataRow dataRow : mOriginalDataList) {
                    AddToAllSection(dataRow);

                    // A row without the field appears only in ALL.
                    if(dataRow.hasField(GroupColumn.getName())){

                        String date = (String) dataRow.get(GroupColumn.getName());
                        try {
                            SimpleDateFormat keyFormat = new SimpleDateFormat(OEDate.androidDayFormat);
                            // Parsing and then formatting with the same day pattern makes every
                            // value of the same day share one key. SimpleDateFormat.parse ignores
                            // text after the matched pattern, so a trailing time part is dropped.
                            date = keyFormat.format(keyFormat.parse(date));
                            if (sortedDataHashMap.containsKey(date)) {
                                sortedDataHashMap.get(date).get_childRows().add(dataRow);
                            } else {
                                SimpleDateFormat sdf = new SimpleDateFormat(OEDate.androidDisplayDayWithDayOfWeekFormat, Locale.ENGLISH);
                                SimpleDateFormat dayformat = new SimpleDateFormat(OEDate.androidDisplayDayFormat, Locale.ENGLISH);
                                SimpleDateFormat androidFormat = new SimpleDateFormat(OEDate.androidDayFormat);

                                // For DATETIME columns the label day is parsed from the value
                                // after convertToLocalDateTime. The key above uses the stored
                                // value.
                                Date data = (GroupColumn.getFieldType().equals(FieldsEnum.DATETIME)) ? androidFormat.parse(OEDate.convertToLocalDateTime(dataRow.getString(GroupColumn.getName()))) : androidFormat.parse(dataRow.getString(GroupColumn.getName()));
                                String name;
                                // Builds the reference strings in the label format. The calendar
                                // moves +1 day for tomorrow, then -2 days, which lands on
                                // yesterday.
                                Calendar cal = Calendar.getInstance();
                                String today = sdf.format(cal.getTime());
                                cal.add(Calendar.DATE, 1);
                                String tomorrow = sdf.format(cal.getTime());
                                cal.add(Calendar.DATE, -2); // yesterday
                                String yesterday = sdf.format(cal.getTime());

                                // Compares formatted strings, so only the day matters. A match
                                // becomes the short day followed by ": Today", ": Tomorrow" or ":
                                // Yesterday".
                                name = sdf.format(data);
                                if (name.equalsIgnoreCase(today))
                                    name = dayformat.format(data) + ": Today";
                                else if (name.equalsIgnoreCase(tomorrow))
                                    name = dayformat.format(data) + ": Tomorrow";
                                else if (name.equalsIgnoreCase(yesterday))
                                    name = dayformat.format(data) + ": Yesterday";

                                if (db(getActivity()).GroupCount() || !db(getActivity()).GroupSum().isEmpty()) {
                                    // Queries with the stored value, so the count covers rows
                                    // whose stored value equals it exactly.
                                    List<OEDataRow> grouprowList = db(getActivity()).select(GroupColumn.getName() + " = ?", new String[]{"" + dataRow.get(GroupColumn.getName())});
                                    if (db(getActivity()).GroupCount())
                                        name += " - " + grouprowList.size();
                                    if (!db(getActivity()).GroupSum().isEmpty()) {
                                        float sum = 0;
                                        for (OEDataRow dr : grouprowList) {
                                            sum += dr.getFloat(db(getActivity()).GroupSum());
                                        }
                                        name += " - " + db(getActivity()).GroupSumPrefix() + sum;

                                    }
                                }
                                sortedDataHashMap.put(date, new OEGroup(date, name));
                                sortedDataHashMap.get(date).get_childRows().add(dataRow);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }//end for loop
            } else if (GroupColumn.getType().getClass().equals(String.class)) {
                for (final OEDataRow dataRow : mOriginalDataList) {
                    AddToAllSection(dataRow);

                    // Values "false" and "null", in any case, are skipped after the row has been
                    // added to ALL.
                    if (((String) dataRow.get(GroupColumn.getName()))
                            .equalsIgnoreCase("false")
                            || ((String) dataRow.get(GroupColumn.getName()))
                            .equalsIgnoreCase("null"))
                        continue;
                    String key = (String) dataRow.get(GroupColumn.getName());
                    try {
                        if (!sortedDataHashMap.containsKey(key)) {
                            String value = dataRow.getString(GroupColumn.getName());
                            // For SELECTION fields the stored value is replaced by display text
                            // when it matches the id of the first or second SpinnerObject in the
                            // column's default-value list. Any other value keeps its raw text.
                            if (GroupColumn.getFieldType().toString()
                                    .equals("SELECTION")) {
                                if (((String) ((SpinnerObject) ((ArrayList<?>) GroupColumn.mType.mDefaultValue)
                                        .get(0)).getId())
                                        .equalsIgnoreCase(value))
                                    value = ((SpinnerObject) ((ArrayList<?>) GroupColumn.mType.mDefaultValue)
                                            .get(0)).getValue();
                                else if (((String) ((SpinnerObject) ((ArrayList<?>) GroupColumn.mType.mDefaultValue)
                                        .get(1)).getId())
                                        .equalsIgnoreCase(value))
                                    value = ((SpinnerObject) ((ArrayList<?>) GroupColumn.mType.mDefaultValue)
                                            .get(1)).getValue();
                            }
                            if (db(getActivity()).GroupCount() || !db(getActivity()).GroupSum().isEmpty()) {
                                List<OEDataRow> grouprowList = db(getActivity()).select(GroupColumn.getName() + " = ?"
                                        , new String[]{"" + dataRow.get(GroupColumn.getName())});
                                if (db(getActivity()).GroupCount())
                                    value += " - " + grouprowList.size();
                                if (!db(getActivity()).GroupSum().isEmpty()) {
                                    float sum = 0;
                                    for (OEDataRow dr : grouprowList) {
                                        sum += dr.getFloat(db(getActivity()).GroupSum());
                                    }
                                    value += " - " + db(getActivity())
                                            .GroupSumPrefix() + sum;

                                }
                            }
                            // The group is keyed by the raw value, while its label is the mapped
                            // text plus any suffixes.
                            sortedDataHashMap.put(key, new OEGroup(key, value));
                            sortedDataHashMap.get(key).get_childRows().add(dataRow);
                        } else {
                            sortedDataHashMap.get(key).get_childRows().add(dataRow);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }


            // Final order: ALL if it goes first, then custom groups, then column groups, then ALL
            // if it goes last.
            mOriginalDataHashMap = new ArrayList<>();

            if (ShowAllDataSection && AddToBegining)
                mOriginalDataHashMap.add(AllGroup);

            if(customGroups!=null && customGroups.size()>0)
                mOriginalDataHashMap.addAll(customGroups);

            // Date groups are added in descending key order and all others in ascending key order.
            if(GroupColumn.getFieldType().equals(FieldsEnum.DATETIME) || GroupColumn.getFieldType().equals(FieldsEnum.DATE))
                mOriginalDataHashMap.addAll(new ArrayList<OEGroup>(sortedDataHashMap.descendingMap().values()));
            else
                mOriginalDataHashMap.addAll(new ArrayList<OEGroup>(sortedDataHashMap.values()));

            if (ShowAllDataSection && !AddToBegining)
                mOriginalDataHashMap.add(AllGroup);
        }catch (Exception e){
            e.printStackTrace();
        }

	}

	/**
	 * Does nothing when the ALL section is disabled.
	 */
	private void AddToAllSection(OEDataRow dataRow)
	{
        if (ShowAllDataSection) {
            AllGroup.get_childRows().add(dataRow);
        }
	}

	/**
	 * Rebuilds mFilteredDataList from mOriginalDataList by matching the query, ignoring case,
	 * against each column in search_filters. A null query or one under 3 characters leaves the
	 * result empty. Rows where a column starts with the query come first, and rows that only
	 * contain it follow. Example: query "tea" with "Green Tea" and then "Tea Bags" gives ["Tea
	 * Bags", "Green Tea"].
	 */
	public void FilterData(String query) throws Exception {
		mFilteredDataList = new ArrayList<>();
		List<OEDataRow> perfectFilterList = new ArrayList<>();
		List<OEDataRow> filterList = new ArrayList<>();

		if (query != null && query.length() >= 3) {
            List<OEColumn> listColumns = new ArrayList<>();

            for(String search_filter : search_filters)
                listColumns.add(db(getActivity()).getModelColumn(search_filter));

            for (OEDataRow dataRow : mOriginalDataList) {
                for (OEColumn col : listColumns) {
                    // Many-to-one columns are matched on the related record's "name". String
                    // columns are matched on the row's text. Other column types are ignored.
                    if (col.getType().getClass()
                            .equals(OEManyToOne.class)) {

                        OEM2ORecord o2m_data = dataRow.getM2ORecord(col.getName());
                        if (o2m_data != null) {
                            if (o2m_data.getValue() != null && !o2m_data.getValue().equals("false") && !o2m_data.getValue().equals("null") && !o2m_data.getValue().equals("")) {
                                OEDataRow record = o2m_data.browse();
                                if(record.getString("name").toLowerCase().startsWith(query.toLowerCase()))
                                {
                                    if (!perfectFilterList.contains(dataRow)) {
                                        perfectFilterList.add(dataRow);
                                    }
                                    // Drops an earlier contains-match entry so that a row promoted
                                    // to the front list is not also listed after it.
                                    filterList.remove(dataRow);
                                }else if(record.getString("name").toLowerCase().contains(query.toLowerCase())) {
                                    if (!perfectFilterList.contains(dataRow))
                                        filterList.add(dataRow);
                                }
                            }
                        }
                    } else if (col.getType().getClass().equals(String.class)) {
                        if(dataRow.hasField(col.getName())) {
                            String data = dataRow.getString(col.getName());
                            if (data.toLowerCase().startsWith(query.toLowerCase())) {
                                if (!perfectFilterList.contains(dataRow)) {
                                    perfectFilterList.add(dataRow);
                                }
                                filterList.remove(dataRow);
                            } else if (data.toLowerCase().contains(query.toLowerCase())) {
                                if (!perfectFilterList.contains(dataRow))
                                    filterList.add(dataRow);
                            }
                        }
                    }
                }
            }

            // Prefix matches come first, then substring matches, each in the order of the loaded
            // rows.
            mFilteredDataList = new ArrayList<OEDataRow>(perfectFilterList);
            mFilteredDataList.addAll(filterList);
		}
	}

	public int IsSearchVisible(){
        // Returns the search panel's View visibility constant. showOffscreenSearchLayout treats
        // GONE as "closed".
        LinearLayout linearLayoutOffscreen = (LinearLayout) mView
                .findViewById(R.id.searchLayoutOffscreen);
        return linearLayoutOffscreen.getVisibility();
	}

	public void hideOffScreenSearchLayout() {
		final LinearLayout linearLayoutOffscreen =  (LinearLayout) mView
				.findViewById(R.id.searchLayoutOffscreen);

		// slide the search layout out to the right and fade it
		AnimationSet as = new AnimationSet(true);
		// Slides the panel 3000 px to the right over 500 ms while it fades out over 550 ms.
		TranslateAnimation ta = new TranslateAnimation(0, 3000f, 0, 0);

		ta.setDuration(500);
		ta.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// GONE is set only when the slide ends, so IsSearchVisible reports "closed" after
				// the animation finishes.
				linearLayoutOffscreen.setVisibility(View.GONE);
			}
		});
		as.addAnimation(ta);

		AlphaAnimation alph = new AlphaAnimation(1.0f, 0.0f);
		alph.setDuration(550);
		as.addAnimation(alph);

		// start the animation
		linearLayoutOffscreen.startAnimation(as);
	}

	public void showOffscreenSearchLayout(final String searchMessage, List<String> searchFields) {
		// Opens only from the closed (GONE) state, so calling it while the panel is visible does
		// nothing.
		if(IsSearchVisible()!=View.GONE)
			return;

        search_filters = searchFields;
		final LinearLayout linearLayoutOffscreen = (LinearLayout) mView.findViewById(R.id.searchLayoutOffscreen);// layout that is hidden from view and slides in-out

		// add animation
		final AnimationSet offscreenLayoutAnim = new AnimationSet(true);
		// The panel enters from 3000 px to the right over 800 ms while it fades in over 550 ms.
		TranslateAnimation translateAnimation = new TranslateAnimation(3000f, 0, 0, 0);
		translateAnimation.setDuration(800);
		translateAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// Brought to the front so the panel covers the main list while it slides in.
				linearLayoutOffscreen.setVisibility(View.VISIBLE);
				linearLayoutOffscreen.bringToFront();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}
		});
		offscreenLayoutAnim.addAnimation(translateAnimation);
		offscreenLayoutAnim.addAnimation(translateAnimation);


		AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
		alphaAnim.setDuration(550);
		offscreenLayoutAnim.addAnimation(alphaAnim);

		ImageView ic_back = (ImageView) mView.findViewById(R.id.search_goback);
		// The back icon is optional in the layout. It hides the keyboard and then the panel.
		if(ic_back!=null) {
			ic_back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					hideOffScreenSearchLayout();
				}
			});
		}

		final EditText searchEditText = (EditText) mView.findViewById(R.id.edittext_search);
		searchEditText.setHint(searchMessage);
		searchEditText.setImeActionLabel("Search", KeyEvent.KEYCODE_ENTER);
		// Cleared before the watcher below is attached, so this reset does not run a filter.
		searchEditText.setText("");

		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				try {
					// Three or more characters filter the list, and empty text gives an empty
					// result. One or two characters leave the previous results on screen. A new
					// adapter is set each time so the list rebinds to the new mFilteredDataList.
					if(editable.toString().length() > 2){
						FilterData(editable.toString());
                        SearchListAdapter adpter = new SearchListAdapter();
                        mSearcListView.setAdapter(adpter);
					} else if(editable.toString().length() < 1){
						FilterData("");
                        SearchListAdapter adpter = new SearchListAdapter();
                        mSearcListView.setAdapter(adpter);
					}}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
		});

		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(final TextView textView, int actionID, KeyEvent keyEvent) {

				String title = "Searching...";
				// Runs the filter on the editor action, but this path sets no new adapter.
				// Returning false leaves the default action handling in place.
				BaseFragment.PerformAsyncTask(getContext(), title, new Callable<String>() {

					@Override
					public String call() throws Exception {

						FilterData(textView.getText().toString());
						return null;
					}
				}, new Callable<String>() {

					@Override
					public String call() {
						return null;
					}
				});

				return false;
			}
		});

		ImageView clearTextIV = (ImageView) mView
				.findViewById(R.id.clearTextIV);

		clearTextIV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing the text fires the watcher with an empty string, which then sets an
				// adapter over the empty result.
				mSearcListView.setAdapter(null);
				searchEditText.setText("");
			}
		});

		// Made visible before the animation starts so the panel is drawn from the first frame.
		linearLayoutOffscreen.setVisibility(View.VISIBLE);
		linearLayoutOffscreen.startAnimation(offscreenLayoutAnim);

		// Asks for the soft keyboard for the search box, then moves focus into it.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
		searchEditText.requestFocus();
	}

	/************************** Start: Search Area ********************************/

	public class SearchListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			try {
				// Reads the field on every call, so the adapter sees whichever list FilterData
				// assigned last.
				return mFilteredDataList.size();
			} catch (Exception e) {
				aLog.error(e);
				return 0;
			}
		}

		@Override
		public Object getItem(int position) {
			return mFilteredDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id, since filtered rows carry no stable id here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
            try{
			OEDataRow data = mFilteredDataList.get(position);

            // The subclass builds the row view. Its layout must contain groupheaderTv and
            // groupheaderLL for the category header.
            view = CreateListItemView(convertView, data);

			TextView tv_group_header_title = (TextView) view.findViewById(R.id.groupheaderTv);
			LinearLayout ll_group_header = (LinearLayout) view.findViewById(R.id.groupheaderLL);
			// A header appears at position 0 and wherever the row's categ_id differs from the
			// previous row's. Example: categ ids 5, 5, 7 show headers at positions 0 and 2.
			// Results are ordered by match kind, not by category, so one category can get several
			// headers.
			if (position == 0) {
				ll_group_header.setVisibility(View.VISIBLE);
				String categ_name = data.getM2ORecordValue("categ_id", "name");
				tv_group_header_title.setText(categ_name.toUpperCase());
			} else {
				OEDataRow previous_data = mFilteredDataList.get(position - 1);
				String categ_id = data.getM2ORecordValue("categ_id", "id");
				String categ_id_prev = previous_data.getM2ORecordValue("categ_id", "id");
				if (categ_id.equalsIgnoreCase(categ_id_prev)) {
					ll_group_header.setVisibility(View.GONE);
				} else {
					ll_group_header.setVisibility(View.VISIBLE);
					String categ_name = data.getM2ORecordValue("categ_id", "name");
					tv_group_header_title.setText(categ_name.toUpperCase());
				}
			}
            }catch (Exception ex){
                // Errors are logged and the view is returned as it stands, possibly without its
                // header set.
                ex.printStackTrace();
            }

			return view;
		}
	}

	/************************** END: Search Area ********************************/

	public abstract View CreateListItemView(View convertView, OEDataRow data);

	/**
	 * Following method is responsible for refreshing page data.
	 *
	 * @throws Exception
	 */

	public void RefreshPage() throws Exception {

		// Reruns load, grouping and binding. The group column stays cached from the first build.
		LoadDataAndSetupCategories();
	}

	public List<OEDataRow> getDataList() {
		return mOriginalDataList;
	}

	public void setDataList(List<OEDataRow> mOriginalDataList) {
		// The new list is used by the next setupDataHashMap or FilterData.
		this.mOriginalDataList = mOriginalDataList;
	}

	// Item click in List View
	public abstract void onListViewItemClicked(OEDataRow data) throws Exception;

	// Item long click in List View
	public boolean onListViewItemLongClicked(OEDataRow data) {
		// Shows the row's error_status when it is non-empty. Returning false leaves the long click
		// unconsumed.
		if (data.getString("error_status").length() > 0)
			ShowAlertDialog(mContext, "Error Status",
					data.getString("error_status"));

		return false;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
        // Dismisses and clears the prompt only if it is showing. A prompt that was created but is
        // not shown stays in the field.
        if(snackbar!=null && snackbar.isShown()){
            snackbar.dismiss();
            snackbar = null;
        }
	}

	public void onSequenceChanged(final List<OEDataRow> newSequence) {
        // The prompt is created once and reused while it exists. SAVE therefore passes the list
        // given to the call that created it.
        if(snackbar==null) {
            snackbar = Snackbar.make(mView, "Save new sequence?", Snackbar.LENGTH_INDEFINITE)
                    .setActionTextColor(Color.RED)
                    .setAction("SAVE", new SingleClickListener() {
                        @Override
                        public void onClicked(View v) {
                            //Do save here
                            onSequenceChangeClicked(newSequence);
                            snackbar.dismiss();
                            // Clearing the field lets the next order change create a fresh prompt.
                            snackbar = null;
                        }
                    });
        }

        if(snackbar!=null && !snackbar.isShown()){
            snackbar.show();
        }
	}

	/**
	 * Empty by default. Subclasses override it to store the new order.
	 */
	public void onSequenceChangeClicked(List<OEDataRow> newSequence) {

	}

	public List<OEDataRow> getChildDataList(int position){
		// Positions index into mOriginalDataHashMap. A negative position gives an empty list, and
		// a position past the end throws IndexOutOfBoundsException.
		if(position>=0)
			return mOriginalDataHashMap.get(position).get_childRows();

		return new ArrayList<>();
	}

	protected void ShowNewImage(boolean is_new, View view){
		// The row layout must contain circle_indicator_isnew.
		ImageView isNewIndicator = (ImageView) view.findViewById(R.id.circle_indicator_isnew);

		if(!is_new){
			isNewIndicator.setVisibility(View.GONE);
		} else {
			isNewIndicator.setVisibility(View.VISIBLE);
		}
	}

	protected TextView RenderNameField(View view, String value)
	{
		TextView tvNameField = (TextView) view.findViewById(R.id.listitem_namefield);
		tvNameField.setText(value);

		return tvNameField;
	}

	protected void RenderImageField(View view, int resourceId)
	{
		ImageView circular_image_view = (ImageView) view
				.findViewById(R.id.listitem_circularimage);
		// Made visible here so that it undoes an earlier DisableImageField on a recycled view.
		circular_image_view.setVisibility(View.VISIBLE);
		circular_image_view.setImageResource(resourceId);
	}

	protected void DisableImageField(View view)
	{
		ImageView circular_image_view = (ImageView) view
				.findViewById(R.id.listitem_circularimage);
		circular_image_view.setVisibility(View.GONE);
	}

	protected void RenderImageField(View view, Bitmap bmp)
	{
		ImageView circular_image_view = (ImageView) view
				.findViewById(R.id.listitem_circularimage);
		// Unlike the resource version, this leaves visibility unchanged, so an image hidden
		// earlier stays hidden.
		circular_image_view.setImageBitmap(bmp);
	}

	protected TextView RenderDescriptionField(View view, String value)
	{
		TextView tvDescriptionField = (TextView) view
				.findViewById(R.id.listitem_descriptionfield);
		tvDescriptionField.setVisibility(View.VISIBLE);
		tvDescriptionField.setText(value);

		return tvDescriptionField;
	}

	protected TextView RenderDescriptionField(View view, String value, int hexcolorCode) {
		TextView tvDescriptionField = (TextView) view
				.findViewById(R.id.listitem_descriptionfield);
		tvDescriptionField.setText(value);
		tvDescriptionField.setTextColor(hexcolorCode);
		tvDescriptionField.setVisibility(View.VISIBLE);

		return tvDescriptionField;
	}

	protected TextView RenderSubDetailsField(View view, String value)
	{
		TextView tvSubDetailsField = (TextView) view
				.findViewById(R.id.listitem_availqtyfield);
		tvSubDetailsField.setVisibility(View.VISIBLE);
		// Html.fromHtml interprets markup, so the value may carry tags such as <b>.
		tvSubDetailsField.setText(Html.fromHtml(value));

		return tvSubDetailsField;
	}

	protected TextView RenderDetailsField(View view, String value)
	{
		TextView tvDetailsField = (TextView) view
				.findViewById(R.id.listitem_details);
		tvDetailsField.setVisibility(View.VISIBLE);
		// Also rendered as HTML, like the sub-details field.
		tvDetailsField.setText(Html.fromHtml(value));

		return tvDetailsField;
	}

	@Override
	protected String setFragmentTitle() {
		// Empty title for the base page.
		return "";
	}

	@Override
	public List<DrawerItem> drawerMenus(Context mContext) {
		// No drawer entries for this page.
		return null;
	}

	@Override
	public Object databaseHelper(Context mContext) throws Exception {
		// No helper object is supplied here.
		return null;
	}
}
