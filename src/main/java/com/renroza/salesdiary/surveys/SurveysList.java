/*
 * Main survey list showing every survey line, with search enabled and an extra "Sync" button in
 * the menu fragment. Each row shows the linked product's name, and a tap opens SurveysDetails for
 * that row's id. The Sync button runs SurveysService.performSync through the base class's async
 * task helper with a progress message, then closes the menu fragment.
 */
package com.renroza.salesdiary.surveys;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseListFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.DrawerItem;

import java.util.List;
import java.util.concurrent.Callable;

public class SurveysList extends BaseListFragment {
	public static final String TAG = "SurveysList";
	public static int UpdatedRecords;
	View mView;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		scope = new AppScope(getActivity());
		// Set in onCreate so the flag is in place before onCreateView builds the list.
		_AllowSearch = true;
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = super.onCreateView(inflater, container, savedInstanceState);
		// Runs after super.onCreateView, so the base view exists before the menu fragment is set
		// up and the button is added.
		SetAdditionalMenuButton();		
		return mView;
	}

	@Override
	public String setFragmentTitle() {

		return "Surveys";
	}

	@Override
	public Object databaseHelper(Context context) throws Exception {
		return new SurveysDB(context);
	}

	@Override
	public LinearLayout CreateListItemView(Context context, OEDataRow row,
			View view) throws Exception {
		// Initializing the base method
		LinearLayout listItem = super.CreateListItemView(
				context, row, view);

		// Rows use the same product-name layout as RetailerSurveyList, with details, description
		// and context images blanked.
		RenderNameField(listItem, row.getM2ORecordValueName("product_id","product"));
		RenderDetailsField(listItem, "");
		RenderDescriptionField(listItem, "");
		ShowContextImages(false, listItem);
		return listItem;

	}

	@Override
	public void OnChildItemClickedEvent(OEDataRow clickedObject) {
		// The clicked row's "id" column is the record id for the detail screen.
		scope.main().startDetailFragment(new SurveysDetails(),clickedObject.getInt("id"));

	}

	// This is the main survey module
	@Override
	public Boolean isMainModule() {
		return true;
	}
	private void SetAdditionalMenuButton(){
		// Called first, before AddMenuButton registers the Sync button.
		initMenuFragment();
		// Assigning the syncing settings for the survey module
		AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
			@Override
			public void onClicked(View v) {
				
				// The sync runs inside the Callable handed to PerformAsyncTask, and its return
				// value is null.
				BaseFragment.PerformAsyncTask(mContext, "Syncing Survey . . ",
						new Callable<String>() {
							@Override
							public String call() throws Exception {
								SurveysService.performSync(mContext);
								return null;
							}
						});
				// closeMenuFragment follows the PerformAsyncTask call in the same click handler.
				closeMenuFragment();
			}
		});
	
	}

	@Override
	public List<DrawerItem> drawerMenus(Context mContext) {
		return null;
	}

}
