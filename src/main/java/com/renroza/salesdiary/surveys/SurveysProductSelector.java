/*
 * Lists survey products from SurveyProductDB so the user can pick one for a retailer, whose id
 * comes in the "partner_id" argument. Tapping a product opens SurveysDetails as a child fragment
 * with both the retailer id and the product id in its arguments. That fragment sets them as domain
 * values. RetailerSurveyList opens this screen when a retailer has no surveys yet.
 */
package com.renroza.salesdiary.surveys;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.renroza.salesdiary.base.BaseO2MListFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.surveyproduct.SurveyProductDB;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.utils.DrawerItem;

import java.util.List;

public class SurveysProductSelector extends BaseO2MListFragment {
	public static final BaseLogger aLog = BaseLogger.getLogger(SurveysProductSelector.class);

	/**
	 * Stays 0 if the argument is missing, and that 0 is then passed on as partner_id.
	 */
	int retailer_id=0;
	public SurveysProductSelector(){
		// Set in the constructor, so the options menu is enabled before any lifecycle callback
		// runs.
		setHasOptionsMenu(true);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		scope=new AppScope(getActivity());
		Bundle arguments = getArguments();

        // Null arguments and a missing key both take the warning branch, unlike
        // RetailerSurveyList, which stays silent on null arguments.
        if( arguments !=null && arguments.containsKey("partner_id")){
        	retailer_id =arguments.getInt("partner_id");
        }else{
        	Toast.makeText(getActivity(), "Invalid condition occured... contact administrator",Toast.LENGTH_SHORT).show();
			aLog.error("Retailer ID not passed in bundle");
        }
		
	}
	
	@Override
	public String setFragmentTitle() {
		
		return "Product Survey List";
	}
	
	@Override
	public LinearLayout CreateListItemView(Context context, OEDataRow row, View view) throws Exception{
		//Initializing the base method
		LinearLayout listItem=super.CreateListItemView(context, row, view);
		
		// These rows are SurveyProductDB records, so the name comes from the row's "id" field
		// through CheckMany2OneFieldData rather than from a product_id link.
		RenderNameField(listItem, OEM2ORecord.CheckMany2OneFieldData(row,"id"));
		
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
		// The retailer and the chosen product open a new survey line for them.
		Bundle arguments =new Bundle();
		arguments.putInt("partner_id", retailer_id);
		arguments.putInt("product_id", selectedObject.getInt("id"));
		new AppScope(getActivity()).main().startChildFragment(new SurveysDetails(), arguments,true);
		
	}
	@Override
	public Object databaseHelper(Context context)  throws Exception{
		// This list reads products rather than survey lines, so it uses SurveyProductDB instead of
		// SurveysDB.
		return new SurveyProductDB(context);
	}
	@Override
	public List<DrawerItem> drawerMenus(Context mContext) {
		return null;
	}
}
