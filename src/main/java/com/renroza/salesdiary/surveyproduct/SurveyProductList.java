/*
 * Lists survey products as a searchable main module with a single drawer entry. Tapping a row
 * opens SurveyProductDetails for that row's id. Each list item shows the name, an empty details
 * line and the brand name taken from the brand_id relation. Sync is tied to
 * SurveyProductProvider's authority.
 */
package com.renroza.salesdiary.surveyproduct;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.renroza.salesdiary.base.BaseListFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.main.MainActivity;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.List;

public class SurveyProductList extends BaseListFragment {

    public static final String TAG = "SurveyProductList";
    public final static BaseLogger aLog = BaseLogger.getLogger(MainActivity.class);

    /**
     * Static, so it is shared by every instance; it is read when the drawer entry is built and
     * nothing in this class changes it.
     */
    public static int UpdatedRecords = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scope = new AppScope(getActivity());
        _AllowSearch = true;
        setSync(true, SurveyProductProvider.AUTHORITY, "Syncing Products...");
        setHasOptionsMenu(true);
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new SurveyProductDB(context);
    }

	@Override
	public List<DrawerItem> drawerMenus(Context context) {
		List<DrawerItem> menuDrawerItems = new ArrayList<DrawerItem>();
		// Each call builds a fresh SurveyProductList for the drawer entry and passes it the
		// current UpdatedRecords value.
		SurveyProductList fragment = new SurveyProductList();
		DrawerItem item = new DrawerItem(TAG, "Survey Products",
				UpdatedRecords, fragment);
		menuDrawerItems.add(item);
		return menuDrawerItems;
	}

    @Override
    public Boolean isMainModule() {
        return true;
    }

    @Override
    public void OnChildItemClickedEvent(OEDataRow row) {
        // Only the row id is passed, with no argument bundle.
        scope.main().startDetailFragment(new SurveyProductDetails(),
                row.getInt("id"));
    }

    @Override
    public String setFragmentTitle() {
        return "Survey Products";
    }

    @Override
    public LinearLayout CreateListItemView(Context context, OEDataRow row,
                                           View convertView) throws Exception {
        LinearLayout layout = super.CreateListItemView(context, row,
                convertView);
        RenderNameField(layout, row.getString("name"));
        // The details line is deliberately left blank.
        RenderDetailsField(layout, "");
        // The brand comes from the many-to-one brand_id relation, with "" passed as the second
        // argument.
        RenderDescriptionField(layout,
                "Brand : " + row.getM2ORecordValueName("brand_id", ""));
        ShowContextImages(false, layout);
        return layout;
    }
}
