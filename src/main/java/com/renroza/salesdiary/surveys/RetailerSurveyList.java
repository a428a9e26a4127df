/*
 * Lists the survey lines recorded for one retailer. The retailer id arrives in the fragment
 * arguments under "partner_id" and becomes a list filter in onCreate. When the filtered list comes
 * back empty, onCreateView goes straight to the product selector with the same partner id, so the
 * user starts by picking a product. The add-new menu item opens the base detail fragment, and
 * tapping a row opens SurveysDetails for that row's id. Rows are read through SurveysDB.
 */
package com.renroza.salesdiary.surveys;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseO2MListFragment;
import com.renroza.salesdiary.base.support.AppScope;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.DrawerItem;

import java.util.List;

public class RetailerSurveyList extends BaseO2MListFragment {
	public static final BaseLogger aLog = BaseLogger.getLogger(RetailerSurveyList.class.getSimpleName());
	/**
	 * Stays 0 when the arguments lack a partner id, and that 0 is still passed on to the product
	 * selector in onCreateView.
	 */
	private int partner_id=0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		scope=new AppScope(getActivity());
		Bundle arguments = getArguments();
        if( arguments !=null ){
        	if (arguments.containsKey("partner_id")){
        		partner_id=arguments.getInt("partner_id");
        		// Adding the filter in onCreate puts it in place before onCreateView runs its
        		// empty-list check.
        		addFilter("partner_id", partner_id);
        	}else{
        		Toast.makeText(getActivity(), "Invalid condition occured... contact administrator",Toast.LENGTH_SHORT).show();
        		aLog.error("Retailer ID not passed in bundle");
        	}
        }		
	}
	@Override
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater){
		inflater.inflate(R.menu.menu_base_fragment_addnew,menu);
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View rootView=super.onCreateView(inflater, container, savedInstanceState);
		// No surveys yet for this retailer: open the product selector
		if (mRecordsList.size()<1){
			SurveysProductSelector surveyProductSelector=new SurveysProductSelector();
			Bundle bundle=new Bundle();
			bundle.putInt("partner_id", partner_id);
			surveyProductSelector.setArguments(bundle);
			// The record id argument is 0 here; the selector gets its retailer from the bundle
			// instead.
			new AppScope(getActivity()).main().startDetailFragment(surveyProductSelector,0);
		}
		return rootView;		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		if (item.getItemId()==R.id.menu_base_fragment_addnew){
			// Opens the base class's _DetailFragment with record id 0, and returning true marks
			// the item as handled.
			new AppScope(getActivity()).main().startDetailFragment(_DetailFragment,0);
			return true;
		}else{
			return super.onOptionsItemSelected(item);
		}
	}
	@Override
	public String setFragmentTitle() {
		
		return "Surveys";
	}
	
	@Override
	public LinearLayout CreateListItemView(Context context, OEDataRow row, View view) throws Exception{
		//Initializing the base method
		LinearLayout listItem=super.CreateListItemView(context, row, view);
		
		// Each row shows only the linked product's display name, read from the many-to-one
		// "product_id" value; details and description are blanked and context images hidden.
		RenderNameField(listItem, row.getM2ORecordValueName("product_id", "product"));
		RenderDetailsField(listItem,"");
		RenderDescriptionField(listItem,"");
		ShowContextImages(false, listItem);
		return listItem;
		
		
	}
	@Override
	public Boolean isMainModule() {
		return false;
	}
	
	@Override
	public void OnChildItemClickedEvent(OEDataRow selectedObject) {
		
		// The tapped row's "id" column is the record id for the detail screen.
		new AppScope(getActivity()).main().startDetailFragment(new SurveysDetails(),selectedObject.getInt("id"));
		
	}
	@Override
	public Object databaseHelper(Context context) throws Exception {
		return new SurveysDB(context);
	}
	@Override
	public List<DrawerItem> drawerMenus(Context mContext) {
		// No drawer entries are supplied for this sub-list.
		return null;
	}
}
