/*
 * Abstract base fragment that loads rows through the subclass's LoadData, sorts them into OEGroup
 * lists by a grouping column (many-to-one, date/datetime or string), and shows one BaseTabFragment
 * page per group in a ViewPager tied to a TabLayout. LoadDataAndSetupTabs drives the order:
 * LoadData fills mOriginalDataList, setupDataHashMap turns it into the ordered group list
 * mOriginalDataHashMap, setupViewPager builds one page per group index, and the adapter is then
 * attached and the tab headers are restyled. A sliding search panel filters rows into
 * mFilteredDataList, which SearchListAdapter shows. A popup applies filter controls to the ALL
 * page. Subclasses draw rows through CreateListItemView or CreateRecyclerListItemView and the
 * Render helpers.
 */
package com.renroza.salesdiary.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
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
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.listview.OEGroup;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.orm.OEManyToOne;
import in.renroza.base.support.BaseFields;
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

public abstract class BaseTabLayoutFragment extends BaseFragment{
	
	public TabLayout tabLayout;
	public ViewPager mViewPager;
	public View mView;
	public ListView mSearcListView;
	protected Snackbar snackbar;
	private int layout;
	/**
	 * Rows loaded by the subclass or set through setDataList. This is the input for grouping, and
	 * for search when allitemslist is empty.
	 */
	public List<OEDataRow> mOriginalDataList = new ArrayList<>();
	public List<OEDataRow> auditAnswersList = new ArrayList<>();
	/**
	 * Search result, replaced on every FilterData call and read live by SearchListAdapter.
	 */
	public List<OEDataRow> mFilteredDataList = new ArrayList<>();
	/**
	 * Ordered list of groups despite its name. The index of a group is both its tab position and
	 * the parent_list_position of its page.
	 */
	public List<OEGroup> mOriginalDataHashMap = new ArrayList<>();
	/**
	 * Extra groups placed after a leading ALL group and before the groups built from the grouping
	 * column.
	 */
	public List<OEGroup> customGroups = new ArrayList<>();
	/**
	 * Search source. When it is empty, FilterData points it at mOriginalDataList itself, not at a
	 * copy.
	 */
	public List<OEDataRow> allitemslist = new ArrayList<>();
	/**
	 * Column used to split rows into tabs. When null, setupDataHashMap resolves it from
	 * GetGroupKey(). onCreateView aborts when it is null and that key is unusable.
	 */
	protected OEColumn GroupColumn;
	public ViewPagerAdapter mViewPagerAdapter = null;
	/**
	 * Collects every row when ShowAllDataSection is on. Its id "default_all_collection_group" is
	 * how setupViewPager and showSearchView recognise the ALL page.
	 */
	protected OEGroup AllGroup;
	/**
	 * When true, grouping is skipped and only the ALL group is added, and even that only if
	 * ShowAllDataSection is true.
	 */
	public boolean onlyAllTab = false;
	protected boolean isRecyclerView = false;
	public boolean ShowAllDataSection = false, EnableAsyncLoad = false;
	/**
	 * Only matters when ShowAllDataSection is true. It places the ALL group first (true) or last
	 * (false).
	 */
	private boolean AddToBeginning = true;
	/**
	 * Toggles the per-tab count badge in CustomizeTabLayoutHeader and its background swap in the
	 * select and unselect handlers.
	 */
	private boolean showTabCount = false;

    //	@interfaces: Abstract Methods: Hooks:
    public abstract void LoadData() throws Exception;
    /**
     * Hook that subclasses implement to handle a tapped row.
     */
    public abstract void onListViewItemClicked(final OEDataRow dataRow) throws Exception;
	
   //	@interface: Abstract custom controls:
	protected View InflateTabLayout(
			LayoutInflater inflater,
			ViewGroup container){
		// Default tab layout. An override must still contain tabLayoutItem, tablayout_viewpager
		// and the search views, because initView and the search methods look them up by id.
		return inflater.inflate(R.layout.tablayout_main, container,
				false);
	}
	
	// @interface Other methods:

    public void ShowAlldataInSeperateTab(boolean action){
        // Takes effect on the next setupDataHashMap run, which decides whether the ALL group is
        // filled and added.
        this.ShowAllDataSection = action;
    }

    public void ShowAllDataAtBegining(boolean action){
        this.AddToBeginning = action;
    }

    public void EnableAsyncPageLoad(boolean action){
        // Picks the background path or the direct path in LoadDataAndSetupTabs.
        this.EnableAsyncLoad = action;
    }

    public void ShowTabCount(boolean action){
        this.showTabCount = action;
    }

    public void setCustomTabs(List<OEGroup> customTabs){
        // Stores the caller's list itself. setupDataHashMap adds its groups on every rebuild.
        this.customGroups = customTabs;
    }

    @Override
    protected String setFragmentTitle() {
        // No title for this fragment.
        return "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Seeds the group key from the database default. Failures are only printed, so the key may
        // stay unset and onCreateView then rejects the dataset.
        try{
            // When db returns null, the group key is left untouched.
            if(this.db(mContext)!=null)
                SetGroupKey(this.db(mContext).DefaultGroupKey());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container,
                savedInstanceState);

        // Must run first, because loading and tab setup use tabLayout and mViewPager.
        initView(inflater,container);

        try{
            // The dataset is rejected only when no column was set explicitly and the group key is
            // empty or not a model column. The user is warned, the back handler is reset, the
            // screen is popped, and a null view is returned. An exception during this check is
            // only printed, and loading continues.
            if (GroupColumn == null &&(GetGroupKey().equalsIgnoreCase("") || db(getActivity()).getModelColumn(GetGroupKey())==null)){
                ShowAlertDialog(getActivity(), "Error", "Invalid Dataset, Contact Salesdiary Support !!!");
                scope.main().setOnBackPressed(null,null);
                scope.main().onBackPressed();
                return null;
            }

        }catch (Exception ex){
            ex.printStackTrace();
        }

        try {
            // A load failure is printed and the already inflated view is still returned, so the
            // screen can appear with no tabs.
            LoadDataAndSetupTabs();
        } catch (Exception e) {
            e.printStackTrace();
        }

        setHasOptionsMenu(true);
        // Back press clears the search click listener and resets the back handler with nulls
        // before calling onBackPressed.
        scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                scope.main().searchView.setOnSearchClickListener(null);
                scope.main().setOnBackPressed(null,null);
                scope.main().onBackPressed();
            }
        }, requireActivity());

        // Hides the activity's search view while this tabbed screen is shown. Search here uses the
        // sliding panel instead.
        new AppScope(mContext).main().searchView.setVisibility(View.GONE);

        return mView;
    }

    protected void initView(LayoutInflater inflater,
                            ViewGroup container){

        // Drops a snackbar left over from an earlier view before inflating a new one.
        if(snackbar!=null)
            snackbar.dismiss();

        mView = InflateTabLayout(inflater,container);

        tabLayout = (TabLayout) mView.findViewById(R.id.tabLayoutItem);
        mViewPager = (ViewPager) mView.findViewById(R.id.tablayout_viewpager);

        // Looked up only when unset, so a list view assigned by a subclass beforehand is kept.
        if (mSearcListView == null)
            mSearcListView = (ListView)mView.findViewById(R.id.search_Listview);

        // Tab selection changes are routed to overridable hooks that recolour the custom tab
        // views.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                onCustomTabSelected(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                onCustomTabUnselected(tab);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // This base class supplies no database helper.
        return null;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context){
        // No drawer entries are contributed.
        return null;
    }

    public void RefreshPage() throws Exception{
        // Reruns the whole pipeline, which reloads the data, rebuilds the groups and creates a new
        // pager adapter.
        LoadDataAndSetupTabs();
    }

	public void LoadDataAndSetupTabs() throws Exception {

		// Loading, grouping and page building go into the first callable. Attaching the adapter
		// and touching the tabs go into the second, so the view work is kept apart from the
		// loading step.
		if (EnableAsyncLoad){
			PerformAsyncTask(
					getActivity(),
					"Loading . . . ",
					new Callable<String>() {
						@Override
						public String call() throws Exception {
							LoadData();
							setupDataHashMap();
							setupViewPager();

							return null;
						}
					},
					new Callable<String>() {
						@Override
						public String call() {

							mViewPager.setAdapter(mViewPagerAdapter);
							// Passing true makes the TabLayout rebuild its tabs from the adapter's
							// page titles whenever the adapter changes. CustomizeTabLayoutHeader
							// must therefore run after this call, because the tabs only exist from
							// here on.
							tabLayout.setupWithViewPager(mViewPager, true);
							CustomizeTabLayoutHeader();
							AsyncPageLoadCompleteCallback();
							// Returns to the page index stored in position, which is 0 unless
							// changed elsewhere.
							mViewPager.setCurrentItem(position);

							return null;
						}
					});
		}else{
			LoadData();
			setupDataHashMap();
			setupViewPager();

			mViewPager.setAdapter(mViewPagerAdapter);
			tabLayout.setupWithViewPager(mViewPager, true);
			CustomizeTabLayoutHeader();
			// Only the direct path calls this hook. The async path calls
			// AsyncPageLoadCompleteCallback instead.
			PageLoadCompleteCallback();
			mViewPager.setCurrentItem(position);
		}
	}
	protected void AsyncPageLoadCompleteCallback(){}
	protected void PageLoadCompleteCallback(){}

	/**
	 * Gives each tab a custom view with the page title, which already carries " (n)" when
	 * show_child_count_in_heading is true, plus an optional badge. Tab 0 keeps the layout's
	 * default colours as the selected tab, and every other tab starts light blue. A failure on one
	 * tab is printed and the loop continues with the next.
	 */
	protected void CustomizeTabLayoutHeader(){
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
	    	try {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                View v = LayoutInflater.from(mContext).inflate(R.layout.tab_header_count, null);
                TextView tabTextView = (TextView) v.findViewById(R.id.tab_title);

                tabTextView.setText(mViewPagerAdapter.mFragmentList.get(i).title);
                TextView countTextView = (TextView) v.findViewById(R.id.tab_count);

                if(showTabCount){
                    countTextView.setVisibility(View.VISIBLE);
                    // The count comes from the group at the page's parent_list_position.
                    // Concatenating with "" selects the CharSequence overload of setText rather
                    // than the resource-id one. For example, groups holding 5, 2 and 0 rows show
                    // badges "5", "2" and "0".
                    countTextView.setText(""+mOriginalDataHashMap.get(mViewPagerAdapter.mFragmentList.get(i).parent_list_position).get_childRows().size());
                }else{
                    countTextView.setVisibility(View.GONE);
                }

                if (i != 0) {
                    tabTextView.setTextColor(mContext.getResources().getColor(R.color.sd_very_light__blue));
                    if(showTabCount)
                        countTextView.setBackground(getResources().getDrawable(R.drawable.rounded_blue_background));
                    else
                        countTextView.setVisibility(View.GONE);
                }

                tab.setCustomView(v);
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }

        // The tab strip is hidden when there is zero or one tab, for example with only the ALL
        // group.
        if(tabLayout.getTabCount()<=1)
            tabLayout.setVisibility(View.GONE);
        else
            tabLayout.setVisibility(View.VISIBLE);

    }

    protected void onCustomTabSelected(TabLayout.Tab tab){
        // Tabs without a custom view, which exist before CustomizeTabLayoutHeader has run, are
        // left alone.
        View v = tab.getCustomView();
        if (v!=null) {
            TextView tabTextView = (TextView) v.findViewById(R.id.tab_title);
            // Selected tabs get white text, and the badge switches to the white background when
            // badges are on.
            tabTextView.setTextColor(mContext.getResources().getColor(R.color.white));

            if(showTabCount){
                TextView countTextView = (TextView) v.findViewById(R.id.tab_count);
                countTextView.setBackground(getResources().getDrawable(R.drawable.rounded_white_background));
            }
        }

    }

    protected void onCustomTabUnselected(TabLayout.Tab tab){
        View v = tab.getCustomView();
        if (v!=null) {
            TextView tabTextView = (TextView) v.findViewById(R.id.tab_title);
            // Reverts to the light blue text and blue badge background used for unselected tabs.
            tabTextView.setTextColor(mContext.getResources().getColor(R.color.sd_very_light__blue));

            if(showTabCount){
                TextView countTextView = (TextView) v.findViewById(R.id.tab_count);
                countTextView.setBackground(getResources().getDrawable(R.drawable.rounded_blue_background));
            }
        }
    }

	// Rows whose field starts with the search text come first, then rows that only contain it.
	public void FilterData(String SearchFilter) throws Exception{

		// The result is reset first, so a null search text or one shorter than 3 characters leaves
		// an empty list. For example, "ab" gives no rows and "abc" triggers the scan.
		mFilteredDataList = new ArrayList<OEDataRow>();

		List<OEDataRow> startItems = new ArrayList<OEDataRow>();
		List<OEDataRow> containItems = new ArrayList<OEDataRow>();
		if(SearchFilter!=null && SearchFilter.length()>=3 ){
			// We have something to filter. Start processing.
			List<OEColumn> search_fields = new ArrayList<>();

			// Uses the field names stored by showOffscreenSearchLayout. A name that is not a model
			// column becomes an ad hoc VARCHAR(256) column, so row fields outside the model can
			// still be matched as strings.
			for(String field:search_filters){
				if(db(getActivity()).getModelColumn(field)!=null)
					search_fields.add(db(getActivity()).getModelColumn(field));
				else{
					OEColumn column = new OEColumn(field, "Custom Filter", BaseFields.varchar(256));
					column.setType("VARCHAR(256)");
					search_fields.add(column);
				}
			}

			// Falls back to the loaded rows when no separate search source was given.
			if(allitemslist==null || allitemslist.size()<1)
				allitemslist = mOriginalDataList;

			for (OEDataRow dataRow: allitemslist) {
				for (OEColumn column: search_fields) {

					// Many-to-one fields are matched on the "name" of the browsed record. Values
					// of "false", "null" or "" are skipped.
					if (column.getType().getClass().equals(OEManyToOne.class)){

						OEM2ORecord m2ORecord = dataRow.getM2ORecord(column.getName());

						if (m2ORecord != null && m2ORecord.getValue() != null && !m2ORecord.getValue().equals("false") && !m2ORecord.getValue().equals("null") && !m2ORecord.getValue().equals("")){
							OEDataRow m2oOeDataRow = m2ORecord.browse();
							// Matching ignores case. A prefix match promotes the row to startItems
							// and removes it from containItems. For "tea", a row whose first
							// column is "green tea" is first put in containItems, then moved when
							// a later column holds "teapot".
							if(m2oOeDataRow.getString("name").toLowerCase().startsWith(SearchFilter.toLowerCase())){
								if(!startItems.contains(dataRow))
									startItems.add(dataRow);
								containItems.remove(dataRow);
							}else if (m2oOeDataRow.getString("name").toLowerCase().contains(SearchFilter.toLowerCase())){
								if(!startItems.contains(dataRow) && !containItems.contains(dataRow))
									containItems.add(dataRow);
							}
						}
					}else if(column.getType().getClass().equals(String.class)){
						// String columns are checked only when the row has that field, so missing
						// fields never match.
						if(dataRow.hasField(column.getName())){
							String fieldvalue = dataRow.getString(column.getName());
							if(fieldvalue.toLowerCase().startsWith(SearchFilter.toLowerCase())){
								if(!startItems.contains(dataRow))
									startItems.add(dataRow);
								containItems.remove(dataRow);
							}else if (fieldvalue.toLowerCase().contains(SearchFilter.toLowerCase())){
								if(!startItems.contains(dataRow) && !containItems.contains(dataRow))
									containItems.add(dataRow);
							}
						}
					}
				}
			}
			//Lets fill the list.
			mFilteredDataList = new ArrayList<>(startItems);
			// Prefix matches come first and containment matches second, each in source order, and
			// each row appears once.
			mFilteredDataList.addAll(containItems);
		}
	}

	/**
	 * Field names to search, set each time the search panel opens.
	 */
	public List<String> search_filters;

	public void showOffscreenSearchLayout(String searchHint, List<String> search_fields){

		// Does nothing when the panel is in any state other than GONE, which includes INVISIBLE.
		if(IsSearchVisible()!=View.GONE)
			return;

		search_filters = search_fields;

		final LinearLayout linearLayoutOffscreen = (LinearLayout) mView.findViewById(R.id.searchLayoutOffscreen);
		AnimationSet set = new AnimationSet(true);

		// Slides in from 3000 px to the right over 800 ms while fading in over 550 ms. The panel
		// is made visible and raised to the front when the animation starts.
		TranslateAnimation translateAnimation = new TranslateAnimation(3000, 0, 0, 0);
		translateAnimation.setDuration(800);
		translateAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				linearLayoutOffscreen.setVisibility(View.VISIBLE);
				linearLayoutOffscreen.bringToFront();
			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		set.addAnimation(translateAnimation);

		AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		alphaAnimation.setDuration(550);
		set.addAnimation(alphaAnimation);

        ImageView go_back = (ImageView)mView.findViewById(R.id.search_goback);
        // The back arrow hides the keyboard before sliding the panel away.
        if (go_back!=null)
            go_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    hideOffScreenSearchLayout();
                }
            });

        final EditText edittext_search = (EditText) mView.findViewById(R.id.edittext_search);

        edittext_search.setHint(searchHint);

		// Labels the keyboard action "Search" and passes KEYCODE_ENTER as its action id.
		edittext_search.setImeActionLabel("Search", KeyEvent.KEYCODE_ENTER);
		edittext_search.setText("");
		// At 3 or more characters the filter runs at once and a fresh adapter is set. Empty text
		// filters with "" and so clears the list. One or two characters leave the previous results
		// on screen.
		edittext_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				try {
					if (editable.toString().length() > 2) {

							FilterData(editable.toString());
							BaseTabLayoutFragment.SearchListAdapter mSearchListAdapter = new BaseTabLayoutFragment.SearchListAdapter();
							mSearcListView.setAdapter(mSearchListAdapter);
					}else if (editable.toString().length() < 1){
							FilterData("");
							BaseTabLayoutFragment.SearchListAdapter mSearchListAdapter = new BaseTabLayoutFragment.SearchListAdapter();
							mSearcListView.setAdapter(mSearchListAdapter);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		// The keyboard action clears the list, filters through PerformAsyncTask, then sets a new
		// adapter in the second callable. Returning false leaves the event unconsumed.
		edittext_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView textView, int i, KeyEvent keyEvent) {

				mSearcListView.setAdapter(null);
				PerformAsyncTask(getContext(), "Searching...", new Callable<String>(){

					@Override
					public String call() throws Exception {
						FilterData(textView.getText().toString());
						return null;
					}
				}, new Callable<String>() {
					@Override
					public String call() {
						mSearcListView.setAdapter(new BaseTabLayoutFragment.SearchListAdapter());
						return null;
					}
				});
				return false;
			}
		});

		ImageView clearTextIV = (ImageView)mView.findViewById(R.id.clearTextIV);

		// Clearing the text also fires the text watcher with empty text, which sets an adapter
		// over an empty result.
		clearTextIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mSearcListView.setAdapter(null);
				edittext_search.setText("");
			}
		});

		// Made visible before the animation starts so the slide-in is drawn.
		linearLayoutOffscreen.setVisibility(View.VISIBLE);
		linearLayoutOffscreen.startAnimation(set);

		edittext_search.requestFocus();
		// The keyboard request is posted so it runs after the focus request has been processed
		// from the queue.
		edittext_search.post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imgr.showSoftInput(edittext_search, InputMethodManager.SHOW_FORCED);
			}
		});

	}

	public void hideOffScreenSearchLayout(){
		final LinearLayout linearLayoutOffscreen = (LinearLayout) mView.findViewById(R.id.searchLayoutOffscreen);

		AnimationSet set = new AnimationSet(true);

		// Slides out to the right over 500 ms with a 550 ms fade. When the slide ends the panel
		// becomes GONE and the pager adapter is notified.
		TranslateAnimation translateAnimation = new TranslateAnimation(0, 3000, 0, 0);
		translateAnimation.setDuration(500);
		translateAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				linearLayoutOffscreen.setVisibility(View.GONE);
				// With getItemPosition returning POSITION_NONE, this makes the pager rebuild every
				// page.
				mViewPagerAdapter.notifyDataSetChanged();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		set.addAnimation(translateAnimation);

		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
		alphaAnimation.setDuration(550);
		set.addAnimation(alphaAnimation);

		linearLayoutOffscreen.startAnimation(set);
	}

	/**
	 * Returns the panel's visibility, or GONE when the layout has no panel, which keeps
	 * showOffscreenSearchLayout free to open.
	 */
	public int IsSearchVisible(){
		LinearLayout linearLayoutOffscreen = (LinearLayout) mView.findViewById(R.id.searchLayoutOffscreen);
		if (linearLayoutOffscreen!=null)
			return linearLayoutOffscreen.getVisibility();

		return View.GONE;
	}

	public void setTabGroupingColumn(OEColumn column){
		// A column set here is used as is. It skips the onCreateView key check and the lookup in
		// setupDataHashMap.
		GroupColumn = column;
	}

	/**
	 * Set all data as one list
	 * @param list
	 */
	public void setDataList(List<OEDataRow> list) {
		// Stores the caller's list itself, and the next grouping pass reads from it.
		mOriginalDataList = list;
	}

	/**
	 * While true, setupViewPager appends " (n)" with the group's row count to every page title.
	 */
	private boolean show_child_count_in_heading = true;

	/**
	 * Get all data as one list
	 */
	public List<OEDataRow> getDataList() {
		return mOriginalDataList;
	}

	/**
	 * Sort data between various group and its respective data
	 * @throws Exception
	 */

	public void setupDataHashMap() throws Exception {

		// A TreeMap keyed by group value keeps groups in string order of their keys. For example,
		// many-to-one keys "10" and "9" come out as "10" then "9".
		TreeMap<String, OEGroup> mapcollection = new TreeMap<>();
		String key = null;
		// A fresh group list and a fresh ALL group on every run, so a refresh does not add rows
		// twice.
		mOriginalDataHashMap = new ArrayList<OEGroup>();
		AllGroup = new OEGroup("default_all_collection_group", "ALL");

		if (onlyAllTab) {
			for (OEDataRow list : mOriginalDataList) {
				AddToAllSection(list);
			}
			if (ShowAllDataSection)
				mOriginalDataHashMap.add(AllGroup);
		}else{
			// Resolved lazily from the group key when no column was set.
			if (GroupColumn == null)
				GroupColumn = db(getActivity()).getModelColumn(GetGroupKey());
			
			try {

				if (GroupColumn.getType().getClass().equals(OEManyToOne.class)) {
					// Group rows by the many-to-one value of the grouping field
					for (OEDataRow dataRow : mOriginalDataList) {

                        OEM2ORecord m2ORecord = dataRow.getM2ORecord(GroupColumn.getName());

                        // Rows go into ALL before any skip, so ALL also holds rows that have no
                        // usable group value.
                        AddToAllSection(dataRow);

                        if (m2ORecord != null){
                            if (m2ORecord.getValue() != null && !m2ORecord.getValue().equals("false") && !m2ORecord.getValue().equals("null") && !m2ORecord.getValue().equals("")){
                                key = m2ORecord.getValue();
                            }else
                                continue;
                        }
                        else {
                            // A row with no many-to-one record is skipped with a toast. The toast
                            // is posted to the main looper because this code may run from the
                            // async load path.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mContext, "Invalid Data in group by field. Contact Administrator", Toast.LENGTH_SHORT).show();
                                }
                            });
                            continue;
                        }

						try {
							if (!mapcollection.containsKey(key)) {

	                            // A group is created only when the related record can be browsed.
	                            // Otherwise the row joins no group, and a later row with the same
	                            // key tries again.
	                            if (m2ORecord.browse() != null){

	                                String group_name = OEM2ORecord.CheckMany2OneFieldData(dataRow, GroupColumn.getName());

	                                // Count and sum come from a fresh database query for this
	                                // value, not from the loaded rows. For example, 4 matching
	                                // rows whose GroupSum field holds 2.5 and 1.5 and two zeros
	                                // give "Group A - 4 - " followed by the prefix and 4.0.
	                                if (db(getActivity()).GroupCount() || !db(getActivity()).GroupSum().isEmpty()) {
	                                    List<OEDataRow> tasksWithGrouping = db(getActivity())
	                                            .select(GroupColumn.getName() + " = ?", new String[]{""+m2ORecord.getValue()});
	                                    if(db(getActivity()).GroupCount())
	                                        group_name += " - " + tasksWithGrouping.size();

	                                    if(!db(getActivity()).GroupSum().isEmpty()){
	                                        float sum = 0;
	                                        for (OEDataRow task:tasksWithGrouping)
	                                            sum+= task.getFloat(db(getActivity()).GroupSum());

	                                        group_name += " - "+db(getActivity()).GroupSumPrefix()+sum;
	                                    }
	                                }

	                                mapcollection.put(key, new OEGroup(key, group_name));

	                                mapcollection.get(key).get_childRows().add(dataRow);

	                            }

							} else {
								// Later rows with a known key are only appended to that group.
								mapcollection.get(key).get_childRows().add(dataRow);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

				} else if (GroupColumn.getFieldType().equals(FieldsEnum.DATETIME) || GroupColumn.getFieldType().equals(FieldsEnum.DATE)) {
					// Group rows by day of the date field
					for (OEDataRow dataRow : mOriginalDataList) {

						AddToAllSection(dataRow);

						if (dataRow.hasField(GroupColumn.getName())) {
							// The raw stored value is the starting key. Rows without the field
							// stay only in ALL.
							key = (String) dataRow.get(GroupColumn.getName());
						} else {
							continue;
						}

						try{
							SimpleDateFormat andFormat = new SimpleDateFormat(OEDate.androidDayFormat);

							// Parsing and reformatting reduces the value to a day key, so rows on
							// the same day share a group. An unparsable value throws, is printed,
							// and the row stays only in ALL.
							key = andFormat.format(andFormat.parse(key));

							if (!mapcollection.containsKey(key)) {
								String group_name;

								SimpleDateFormat todayFormater 		= new SimpleDateFormat(OEDate.androidDisplayDayWithDayOfWeekFormat, Locale.ENGLISH);
								SimpleDateFormat smallDateFormater 	= new SimpleDateFormat(OEDate.androidDisplayDayFormat,Locale.ENGLISH);

								SimpleDateFormat sdf 				= new SimpleDateFormat(OEDate.androidDayFormat);

								Date dateObject;

								// For DATETIME the label date is converted to local time first,
								// while the key above is built from the stored value.
								if (GroupColumn.getFieldType().equals(FieldsEnum.DATETIME))
									dateObject = sdf.parse(OEDate.convertToLocalDateTime(dataRow.getString(GroupColumn.getName())));
								else
									dateObject = sdf.parse(dataRow.getString(GroupColumn.getName()));

								// Today, tomorrow and yesterday are formatted the same way as the
								// row date: now, then +1 day, then -2 days from that. If today is
								// the 10th, ss is the 10th, subDateMin the 11th and addOneDay the
								// 9th. Other dates use the full day-of-week format.
								Calendar cal 		= Calendar.getInstance();
								String ss 			= todayFormater.format(cal.getTime());

								cal.add(Calendar.DATE, +1);
								String subDateMin 	= todayFormater.format(cal.getTime());

								cal.add(Calendar.DATE, -2);
								String addOneDay 	= todayFormater.format(cal.getTime());
								String fDate 		= todayFormater.format(dateObject);

								if (fDate.equalsIgnoreCase(ss))
									group_name = smallDateFormater.format(dateObject) + ": Today";
								else if (fDate.equalsIgnoreCase(subDateMin))
									group_name = smallDateFormater.format(dateObject) + ": Tomorrow";
								else if (fDate.equalsIgnoreCase(addOneDay))
									group_name = smallDateFormater.format(dateObject) + ": Yesterday";
								else
									group_name = todayFormater.format(dateObject);

								// The query compares the field with the exact stored value, so for
								// DATETIME it counts rows with that same timestamp rather than the
								// same day.
								if (db(getActivity()).GroupCount() || !db(getActivity()).GroupSum().isEmpty()) {
									List<OEDataRow> tasksWithGrouping = db(getActivity())
											.select(GroupColumn.getName() + " = ?", new String[]{""+dataRow.get(GroupColumn.getName())});

									if(db(getActivity()).GroupCount())
										group_name += " - " + tasksWithGrouping.size();

									if(!db(getActivity()).GroupSum().isEmpty()){
										float sum = 0;
										for (OEDataRow task:tasksWithGrouping)
											sum+= task.getFloat(db(getActivity()).GroupSum());

										group_name += " - "+db(getActivity()).GroupSumPrefix()+sum;
									}
								}

								mapcollection.put(key, new OEGroup(key,	group_name));
								mapcollection.get(key).get_childRows().add(dataRow);

							} else {
								mapcollection.get(key).get_childRows().add(dataRow);
							}
						}catch (Exception e){
							e.printStackTrace();
						}

					}

				} else if (GroupColumn.getType().getClass().equals(String.class)) {
					// Group rows by the string value of the grouping field
					for (OEDataRow dataRow : mOriginalDataList) {

						AddToAllSection(dataRow);

						// Values "false" and "null" are skipped, ignoring case. This check sits
						// outside the inner try, so an exception here, such as a null value, ends
						// the whole grouping pass through the outer catch.
						if (!((String) dataRow.get(GroupColumn.getName())).equalsIgnoreCase("false") &&
                                !((String) dataRow.get(GroupColumn.getName())).equalsIgnoreCase("null"))
                            key = (String) dataRow.get(GroupColumn.getName());
						else
							continue;

						try {

							if (!mapcollection.containsKey(key)) {
								String group_name = dataRow.getString(GroupColumn.getName());

								// For SELECTION columns the stored id is replaced with its display
								// label from the column's option list. If several options match,
								// the last one wins.
								if (GroupColumn.getFieldType().toString().equals("SELECTION")) {
									ArrayList<SpinnerObject> selection = (ArrayList<SpinnerObject>) GroupColumn.mType.mDefaultValue;
									for (Object object:selection){
										if(((SpinnerObject)object).getId().toString().equalsIgnoreCase(group_name)){
											group_name = ((SpinnerObject)object).getValue();
										}
									}

								}
								if (db(getActivity()).GroupCount() || !db(getActivity()).GroupSum().isEmpty()) {
									List<OEDataRow> tasksWithGrouping = db(getActivity())
											.select(GroupColumn.getName() + " = ?", new String[]{""+dataRow.get(GroupColumn.getName())});

									if(db(getActivity()).GroupCount())
										group_name += " - " + tasksWithGrouping.size();

									if(!db(getActivity()).GroupSum().isEmpty()){
										float sum = 0;
										for (OEDataRow task:tasksWithGrouping)
											sum+= task.getFloat(db(getActivity()).GroupSum());

										group_name += " - "+db(getActivity()).GroupSumPrefix()+sum;
									}
								}

								mapcollection.put(key, new OEGroup(key,	group_name));
								mapcollection.get(key).get_childRows().add(dataRow);

							} else {
								mapcollection.get(key).get_childRows().add(dataRow);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				// Final tab order: ALL when it goes first, then custom groups, then the grouped
				// values, then ALL when it goes last.
				mOriginalDataHashMap = new ArrayList<OEGroup>();

				if (ShowAllDataSection && AddToBeginning)
					mOriginalDataHashMap.add(AllGroup);

				// Add your Custom List Groups
				if (customGroups != null && customGroups.size()>0)
					mOriginalDataHashMap.addAll(customGroups);

				// Add the grouped values; date groups are listed newest first.
				if (GroupColumn.getFieldType().equals(FieldsEnum.DATETIME) || GroupColumn.getFieldType().equals(FieldsEnum.DATE) ) {
					// Date groups are added in reverse key order. Other groups keep ascending key
					// order.
					mOriginalDataHashMap.addAll(new ArrayList<OEGroup>(mapcollection.descendingMap().values()));
				}else
					mOriginalDataHashMap.addAll(new ArrayList<OEGroup>(mapcollection.values()));

				if (ShowAllDataSection && !AddToBeginning){
					mOriginalDataHashMap.add(AllGroup);
				}

			} catch (Exception e) {
				// A failure is printed and the group list keeps whatever was added before it.
				e.printStackTrace();
			}
		}

	}

	/**
	 * Adds nothing unless ShowAllDataSection is true, and creates AllGroup on demand if it was
	 * never built.
	 */
	public void AddToAllSection(OEDataRow list){
		if (ShowAllDataSection){
			if (AllGroup==null)
				AllGroup = new OEGroup("default_all_collection_group", "ALL");

			AllGroup.get_childRows().add(list);
		}
	}

	/**
	 * Passed to the ALL page, and decides which row-view hook CreateListItemViewMethod calls.
	 */
	protected boolean AllowDrag = true;

	/**
	 * Creates one page per group and stores the group index as parent_list_position. That index is
	 * how the header and title code find a page's rows again, so the group list must not change
	 * between setup and those calls.
	 */
	public void setupViewPager() {

		// The child fragment manager is used because the pages live inside this fragment.
		mViewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
		
		for (int i=0; i<mOriginalDataHashMap.size(); i++) {
			
			BaseTabFragment frag = new BaseTabFragment();
			frag.mContext 					= mContext;
			frag.parent_list_position = i;
			// For example, group "Group A" with 3 rows becomes "Group A (3)". The ALL page becomes
			// "ALL (n)", and a null row list counts as 0.
			frag.title = mOriginalDataHashMap.get(i).getName();

			if(mOriginalDataHashMap.get(i).getId().equals("default_all_collection_group")){
				frag.title = "ALL";
				// Only the ALL page takes this fragment's AllowDrag value. Other pages keep
				// BaseTabFragment's own default.
				frag.allowDrag = this.AllowDrag;
			}

			if(show_child_count_in_heading){
				int countdata = mOriginalDataHashMap.get(i).get_childRows()==null ? 0:mOriginalDataHashMap.get(i).get_childRows().size();
				frag.title += " ("+countdata+")";
			}

			frag.isRecyclerView = isRecyclerView;
			
			mViewPagerAdapter.addFrag(frag);
		}
	}

	/**
	 * Pager adapter over a plain list of pages. Every change rebuilds all pages and keeps no saved
	 * state.
	 */
	public class ViewPagerAdapter extends FragmentPagerAdapter {

		public List<BaseTabFragment> mFragmentList = new ArrayList<BaseTabFragment>();
		public ViewPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int position) {
			return mFragmentList.get(position);
		}

		@Override
		public int getCount() {
			return mFragmentList.size();
		}

		public void addFrag(Fragment fragment) {
			// Only BaseTabFragment instances fit. Any other fragment fails the cast.
			mFragmentList.add((BaseTabFragment)fragment);
		}
		
		/**
		 * Recomputes each tab's text and page title as the group name plus its current row count.
		 * For example, "Group A" now holding 7 rows becomes "Group A (7)". A failure on one tab is
		 * printed and the loop goes on.
		 */
		public void updateTabTitles(){
		    for (int i = 0; i < tabLayout.getTabCount(); i++) {
				try{
                    TabLayout.Tab tab = tabLayout.getTabAt(i);
                    tab.setText(mOriginalDataHashMap.get(i).getName() 
                          + " ("+ mOriginalDataHashMap.get(mViewPagerAdapter.mFragmentList.get(i).parent_list_position).get_childRows().size()+")");
                    
                    mViewPagerAdapter.mFragmentList.get(i).title = mOriginalDataHashMap.get(i).getName() + " ("+ mOriginalDataHashMap.get(mViewPagerAdapter.mFragmentList.get(i).parent_list_position).get_childRows().size()+")";
                    
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
		
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			// Only a NullPointerException from the superclass is caught and logged. Any other
			// exception still propagates.
			try {
				super.finishUpdate(container);
			} catch(NullPointerException e) {
				System.out.println("Catch the NullPointerException in FragmentPagerAdapter.finishUpdate");
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mFragmentList.get(position).title;
		}
		
		/**
		 * POSITION_NONE makes every notifyDataSetChanged treat all pages as removed, so they are
		 * requested again.
		 */
		@Override
		public int getItemPosition(Object object) {
			//For updating tabs
			return POSITION_NONE;
		}
		
		/**
		 * Returning null means the pager restores no page state.
		 */
		@Override
		public Parcelable saveState() {
			// No state is kept for the pages
			return null;
		}
	}

	/**
	 * Page selected after each load, 0 by default.
	 */
	public int position=0;
	/**
	 * Opens a popup holding the subclass's filter controls. Cancel clears the filter on the ALL
	 * page, and save applies the values read back from the controls. The main frame is dimmed
	 * while the popup is open.
	 */
	public void showSearchView() throws Exception{
		
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View view = inflater.inflate(R.layout.base_popup, null);
	    
	    final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    final LinearLayout base_popup_layout = (LinearLayout) view.findViewById(R.id.base_popup_layout);
	    TextView base_popup_cancel = (TextView) view.findViewById(R.id.base_popup_cancel);
	    TextView base_popup_save = (TextView) view.findViewById(R.id.base_popup_save);
	    
	    base_popup_layout.addView(AddFilterControls(false));
	    
	    base_popup_cancel.setOnClickListener(new SingleClickListener() {
			@Override
			public void onClicked(View v) throws Exception {
				// Clear the filter on the "ALL" tab
				for (int i=0; i<mOriginalDataHashMap.size(); i++) {
					
					// Only the ALL page is filtered. The scan stops for no match, so any page with
					// that id is handled.
					if(mOriginalDataHashMap.get(i).getId().equals("default_all_collection_group")){
								BaseTabFragment tabf = (BaseTabFragment)mViewPagerAdapter.getItem(i);
								try{
									tabf.mListAdapter.getOEFilter().performFiltering(null);
								}
								catch(Exception ex){
									ex.printStackTrace();
								}
					}
				}

				popupWindow.dismiss();
			}
		});
	    
	    base_popup_save.setOnClickListener(new SingleClickListener() {
			@Override
			public void onClicked(View v) throws Exception {
				// Apply the filter controls to the "ALL" tab
				for (int i=0; i<mOriginalDataHashMap.size(); i++) {
					
					if(mOriginalDataHashMap.get(i).getId().equals("default_all_collection_group")){
							
							BaseTabFragment tabf = (BaseTabFragment)mViewPagerAdapter.getItem(i);
							
							try{
								// Builds the page's list adapter when it does not exist yet, so
								// the filter can be applied to the group's rows before the page
								// was ever drawn.
								if(tabf.mListAdapter==null)
									tabf.mListAdapter = new BaseTabFragListAdapter(mContext, getChildDataList(i), (BaseTabLayoutFragment)tabf.getParentFragment()); 
								
								tabf.mListAdapter.getOEFilter().
									performFiltering(ReadFilterControls());
							}
							catch(Exception ex){
								ex.printStackTrace();
							}
					}
				}
				
				popupWindow.dismiss();
			}
		});
	    
		popupWindow.setOutsideTouchable(true);
		popupWindow.setTouchable(true);
		// Made focusable before it is shown so the popup can take input and close on an outside
		// touch.
		popupWindow.setFocusable(true);
		
		  // Darkens the main frame's foreground while the popup is open. The dismiss listener sets
		  // it back to 0.
		  scope.main().mainframe.getForeground().setAlpha(220);
		  // The popup is queued on the drawer layout's message queue and shown over it, not shown
		  // straight away.
		  scope.main().mDrawerLayout.post(new Runnable() {
		      public void run() {
		    	  popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
		      }
		  });
		  
		  popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
		  
		  	@Override
		  	public void onDismiss() {
		  		
		  			AppScope scope = new AppScope(getActivity());
		  			scope.main().mainframe.getForeground().setAlpha(0);
		  	
		  	}
		  });
	    
	}
	
	public AdapterItemHolder createRecyclerViewHolder(ViewGroup parent){
		// Default gives no view holder. Subclasses that use the recycler path override it.
		return null;
	}

	public boolean onListViewItemLongClicked(OEDataRow dataRow){
		// A long press shows the row's error_status text when it is not empty.
		if(dataRow.getString("error_status").length()>0)
			ShowAlertDialog(mContext, "Error Status",dataRow.getString("error_status"));
		
		return false;
	}
	
	/**
	 * AllowDrag chooses the convertView-based hook. Otherwise the holder-based hook runs, and it
	 * is the only one that gets isAllTab.
	 */
	public View CreateListItemViewMethod(View convertView, AdapterItemHolder holder, OEDataRow data,boolean isAllTab){
		if (AllowDrag)
			return CreateListItemView(convertView,data);
		else
			return CreateRecyclerListItemView(holder, data,isAllTab);		
	}
	
	public View CreateListItemView(View convertView,OEDataRow data){
		// Subclasses override this to draw a row.
		return null;
	}
	
	public View CreateRecyclerListItemView(AdapterItemHolder holder,OEDataRow data,boolean isAllTab){
		return null;
	}
	
	public List<OEDataRow> getChildDataList(int position){
		// A negative position gives a new empty list. A position past the last group throws.
		if(position>=0)
			return mOriginalDataHashMap.get(position).get_childRows();

		return new ArrayList<>();

	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();

		// Only a snackbar that is showing is dismissed and dropped. A created but hidden one is
		// kept.
		if(snackbar!=null){
			if(snackbar.isShown()){
				snackbar.dismiss();
				snackbar = null;
			}
		}
	}
	
	public void onSequenceChanged(final List<OEDataRow> newSequence) {
        // The snackbar is built once, and its SAVE action keeps the list from the call that built
        // it. For example, calls with lists A and then B before saving pass A to
        // onSequenceChangeClicked.
        if (snackbar==null)
            snackbar = Snackbar.make(mView, "Save new sequence?", Snackbar.LENGTH_INDEFINITE).setActionTextColor(Color.RED)
                    .setAction("SAVE", new SingleClickListener() {
                        @Override
                        public void onClicked(View v) {
                            onSequenceChangeClicked(newSequence);
							snackbar.dismiss();
                            snackbar = null;
                        }
                    });
        if(snackbar!=null)
        	if(!snackbar.isShown())
        		snackbar.show();
	}

	/**
	 * Hook called when the user confirms a new order. It does nothing by default.
	 */
	public void onSequenceChangeClicked(final List<OEDataRow> newSequence){
	}
	
	/**
	 * Reads mFilteredDataList live. Setting a new adapter after FilterData makes the list show the
	 * new result.
	 */
	public class SearchListAdapter extends BaseAdapter {

		public SearchListAdapter() {
		}

		public int getCount() {
			try {
				return mFilteredDataList.size();
			} catch (Exception e) {
				// Errors are logged and a count of 0 is returned.
				aLog.error(e);
				e.printStackTrace();
			}
			return 0;
		}
		public Object getItem(int position) {
			return mFilteredDataList.get(position);
		}
		public long getItemId(int position) {
			return position;
		}
		public View getView(int position, View convertView, ViewGroup parent) {

			try{

				OEDataRow list_item = mFilteredDataList.get(position);

				// The search list passes a null holder and marks each row as part of the ALL tab.
				convertView = CreateListItemViewMethod(convertView, null, list_item, true);
				final TextView groupheaderTv = (TextView) convertView.findViewById(R.id.groupheaderTv);

				LinearLayout groupheaderLL = (LinearLayout)convertView.findViewById(R.id.groupheaderLL);

				// Show a category header only where the category changes
        		if (position==0) {
					groupheaderLL.setVisibility(View.VISIBLE);
					groupheaderTv.setText(list_item.getM2ORecordValue("categ_id","name").toUpperCase());
				}else{
					OEDataRow list_item_before = mFilteredDataList.get(position-1);
					// A header appears at row 0 and wherever categ_id differs from the row before.
					// Rows are ordered by match kind, not category, so categories X, X, Y, X get
					// headers at rows 0, 2 and 3.
					if(list_item.getM2ORecordValue("categ_id","id").equalsIgnoreCase(list_item_before.getM2ORecordValue("categ_id","id"))){
						groupheaderLL.setVisibility(View.GONE);
					}else{
						groupheaderLL.setVisibility(View.VISIBLE);
						groupheaderTv.setText(list_item.getM2ORecordValue("categ_id","name").toUpperCase());
					}
				}

			}catch (Exception ex){
				ex.printStackTrace();
			}
			// On failure the view as it stood is returned, which may still be the old convertView.
			return convertView;
		}

	}
	
	/**
	 * Shows the new-item dot when isNew is true and hides it otherwise. The row layout must
	 * contain circle_indicator_isnew.
	 */
	protected void ShowNewImage(boolean isNew,View vi) {

			ImageView imageview = (ImageView) vi.findViewById(R.id.circle_indicator_isnew);
			if(!isNew)
				imageview.setVisibility(View.GONE);
			else
				imageview.setVisibility(View.VISIBLE);
			
	}
	
	protected TextView RenderNameField(View vi, String name_field){
		// The row layout must contain listitem_namefield, and the view is returned for further
		// styling.
		TextView namefield = (TextView) vi.findViewById(R.id.listitem_namefield);
		namefield.setText(name_field);
		
		return namefield;
	}
	
	
	protected void RenderImageField(View vi, int background){
		ImageView imageview = (ImageView) vi.findViewById(R.id.listitem_circularimage);
		
		// This overload makes the image visible. The Bitmap overload below leaves visibility
		// unchanged.
		imageview.setVisibility(View.VISIBLE);
		
		imageview.setImageResource(background);
	}
	
	protected void DisableImageField(View vi){
		ImageView imageview = (ImageView) vi.findViewById(R.id.listitem_circularimage);
		
		// Hides the row image, for example after an earlier row made it visible in a reused view.
		imageview.setVisibility(View.GONE);
	}
	
	protected void RenderImageField(View vi, Bitmap b){
		ImageView imageview = (ImageView) vi.findViewById(R.id.listitem_circularimage);
		
		// Sets the bitmap without touching visibility, so a view hidden earlier stays hidden.
		imageview.setImageBitmap(b);
	}
	
	protected TextView RenderDescriptionField(View vi, String description_field){
		TextView descriptionfield = (TextView) vi.findViewById(R.id.listitem_descriptionfield);
		
		// Makes the description visible with the given text, leaving its colour as it was.
		descriptionfield.setVisibility(View.VISIBLE);
		descriptionfield.setText(description_field);
		
		return descriptionfield;
	}


	protected TextView RenderDescriptionField(View vi, String description_field, int color){
		TextView descriptionfield = (TextView) vi.findViewById(R.id.listitem_descriptionfield);
		descriptionfield.setText(description_field);
		// Same as the overload above, but also sets the text colour.
		descriptionfield.setTextColor(color);

		descriptionfield.setVisibility(View.VISIBLE);

		return descriptionfield;
	}
	
	protected TextView RenderSubDetailsField(View vi, String details_field){
		TextView details = (TextView) vi.findViewById(R.id.listitem_availqtyfield);
		details.setVisibility(View.VISIBLE);
		
		// The text is parsed as HTML, so markup such as "<b>5</b> left" shows "5" in bold.
		details.setText(Html.fromHtml(details_field));
		
		return details;
	}
	
	protected TextView RenderDetailsField(View vi, String details_field){
		TextView details = (TextView) vi.findViewById(R.id.listitem_details);
		details.setVisibility(View.VISIBLE);
		
		// Same HTML rendering as the sub-details field, but into listitem_details.
		details.setText(Html.fromHtml(details_field));
		
		return details;
	}

}
