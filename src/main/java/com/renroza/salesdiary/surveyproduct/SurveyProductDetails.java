/*
 * Detail form for one survey product. onCreate registers sync against SurveyProductProvider's
 * authority, and onCreateView builds the form from SurveyProductDB's column definitions: active
 * and name as fields, brand and category as spinners, then the note. The order of the Render calls
 * sets the order on screen.
 */
package com.renroza.salesdiary.surveyproduct;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseDetailFragment;
import com.renroza.salesdiary.base.support.AppScope;

public class SurveyProductDetails extends BaseDetailFragment {

	@Override
	public Object databaseHelper(Context context) throws Exception {
		return new SurveyProductDB(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set up in onCreate because onCreateView, which runs later in the fragment lifecycle,
		// relies on scope.main().
		scope = new AppScope(getActivity());
		setSync(true, SurveyProductProvider.AUTHORITY,
				"Syncing SurveyProducts...");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The survey icon appears only outside edit mode.
		if (!editmode) {
			inflater.inflate(R.menu.menu_fragment_icon_surveys, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The survey item is consumed here with no action, so the base class never sees it.
		case R.id.menu_fragment_icon_surveys:
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.base_details_fragment, container,
				false);
		scope.main().setTitle(getTitle());
		setHasOptionsMenu(true);
		LinearLayout detailform = (LinearLayout) mView
				.findViewById(R.id.BaseDetailsFragmentMainlayout);
		RenderTitleLine(detailform, "Survey");
		// If a column lookup or render throws, the fields after it are skipped, the stack trace is
		// printed and the partly built form is still returned.
		try {

			RenderField(detailform, db(getActivity()).getModelColumn("active"));
			RenderField(detailform, db(getActivity()).getModelColumn("name"));
			RenderSpinner(detailform, db(getActivity()).getModelColumn(
					"brand_id"));
			RenderSpinner(detailform, db(getActivity()).getModelColumn(
					"categ_id"));
			RenderField(detailform, db(getActivity()).getModelColumn("note"));

		} catch (Exception e) {
			e.printStackTrace();
		}
		return mView;
	}

	@Override
	public String setFragmentTitle() {
		return null;
	}

}
