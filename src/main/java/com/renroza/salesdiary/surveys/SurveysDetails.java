/*
 * Shows the editable fields of one survey line in titled sections for product, supplier and
 * quality. When opened from the product selector, the partner and product ids in its arguments are
 * set as domain values for the record. Column definitions come from SurveysDB through db(), and
 * the base class's Render helpers lay out the fields.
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
import com.renroza.salesdiary.base.BaseDetailFragment;
import com.renroza.salesdiary.base.support.AppScope;

import in.renroza.base.errorlog.BaseLogger;

public class SurveysDetails extends BaseDetailFragment {

	public static final BaseLogger aLog = BaseLogger
			.getLogger(SurveysDetails.class.getSimpleName());
	@Override
	public Object databaseHelper(Context mContext) throws Exception {
		return new SurveysDB(mContext);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		scope = new AppScope(getActivity());
		Bundle arguments = getArguments();

		// With no arguments, no domain values are set.
		if (arguments != null) {
			if (arguments.containsKey("partner_id")) {
				setDomainValue("partner_id", arguments.getInt("partner_id"));
			} else {
				Toast.makeText(getActivity(),
						"Invalid condition occured... contact administrator",
						Toast.LENGTH_SHORT).show();
				aLog.error("Retailer ID not passed in bundle");
			}
			if (arguments.containsKey("product_id")) {
				// product_id is optional here, unlike partner_id, which raises a warning when it
				// is missing.
				setDomainValue("product_id", arguments.getInt("product_id"));
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated here rather than through the base onCreateView, so this method
		// builds the whole field layout.
		mView = inflater.inflate(R.layout.base_details_fragment, container,
				false);

		// scope is assigned in onCreate, which runs before onCreateView, so it is set by this
		// point.
		scope.main().setTitle(getTitle());
		setHasOptionsMenu(true);
		// Title lines and fields are appended in call order to this one LinearLayout, so the order
		// below is the on-screen order.
		LinearLayout oLayout = (LinearLayout) mView.findViewById(R.id.BaseDetailsFragmentMainlayout);
		
		// product_id, user_id and partner_id get no field here; partner and product come from the
		// domain values set in onCreate.
		RenderTitleLine(oLayout, "Product");
			try {
				RenderField(oLayout, db(getActivity()).getModelColumn("price_range"));
				RenderField(oLayout, db(getActivity()).getModelColumn("price_margin"));
				RenderTitleLine(oLayout, "Supplier");
				RenderField(oLayout, db(getActivity()).getModelColumn("source"));
				RenderField(oLayout, db(getActivity()).getModelColumn("mode_of_delivery"));
				
				// These two lines pass two columns to a single RenderField call, while the others
				// pass one.
				RenderField(oLayout, db(getActivity()).getModelColumn("order_freq"),db(getActivity()).getModelColumn("credit_period"));
				RenderField(oLayout, db(getActivity()).getModelColumn("return_facility"),db(getActivity()).getModelColumn("reward_programs"));
				RenderTitleLine(oLayout, "Quality");
				RenderField(oLayout, db(getActivity()).getModelColumn("quality_attributes"));
				RenderField(oLayout, db(getActivity()).getModelColumn("satisfaction_level"));
				RenderField(oLayout, db(getActivity()).getModelColumn("consumption"));
				RenderField(oLayout, db(getActivity()).getModelColumn("major_concern"));
			} catch (Exception e) {
				e.printStackTrace();
			}

		return mView;
	}

	@Override
	public String setFragmentTitle() {
		return "Servey Line Details";
	}

}
