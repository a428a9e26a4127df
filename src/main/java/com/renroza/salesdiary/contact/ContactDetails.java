/*
 * Sets up the contact detail form. The fragment binds to ContactDB and looks up the parent record
 * in the retailer or customer table, chosen by the "type" argument. When the form is for a new
 * record, it prefills mobile and email from that parent. It then fixes several domain values,
 * including parent_id, and renders the image, name, mobile and email fields.
 */
package com.renroza.salesdiary.contact;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseDetailFragment;
import com.renroza.salesdiary.customer.CustomerDB;
import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.orm.OEDataRow;

public class ContactDetails extends BaseDetailFragment {

	OEDataRow partnerObj = null;

	@Override
	public Object databaseHelper(Context context) throws Exception {
		return new ContactDB(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.base_details_fragment, container, false);
		LoadFloatingButtons();
		scope.main().setTitle(getTitle());
		setHasOptionsMenu(false);
		setDetailsPageFloatingActions(true);
		Bundle arguments = getArguments();
		if (arguments != null) {
			// Without parent_id no parent is fetched, so partnerObj stays null and parent_id is
			// not set below; a type other than retailer or customer has the same outcome.
			if (arguments.containsKey("parent_id")) {
				if (arguments.getString("type").equalsIgnoreCase("retailer")) {
					try {
						partnerObj = new RetailerDB(
								getActivity()).select(arguments.getInt("parent_id"));
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(getActivity(), "Failed to Fetch Partner",
								Toast.LENGTH_SHORT).show();
					}
				} else if(arguments.getString("type").equalsIgnoreCase("customer")){
					try {
						partnerObj = new CustomerDB(
								getActivity()).select(arguments.getInt("parent_id"));
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(getActivity(), "Failed to Fetch Partner",
								Toast.LENGTH_SHORT).show();
					}
				}

				if (arguments.containsKey("id")) {

					// An id of 0 marks a new contact, and only then are the parent's mobile and
					// email offered as suggested values; an existing id gets no suggestions.
					if(arguments.getInt("id")==0 && partnerObj != null) {

						addSuggestedField("mobile",
								partnerObj.getString("mobile"));
						addSuggestedField("email",
								partnerObj.getString("email"));
					}
				}
			} else {
				Toast.makeText(getActivity(), "No Default Values are Initiated",
						Toast.LENGTH_SHORT).show();
				aLog.error("Retailer ID not passed in bundle");
			}
		}
		// These fixed domain values are set on every open, before parent_id is added from the
		// fetched partner's id.
		setDomainValue("is_company",false);
		setDomainValue("supplier",false);
		setDomainValue("customer",false);
		setDomainValue("class_type","b");
		if (partnerObj != null) {
			setDomainValue("parent_id",partnerObj.getString("id"));
		}
		LinearLayout mainLayout = (LinearLayout) mView.findViewById(R.id.BaseDetailsFragmentMainlayout);


		// Any failure while rendering is only printed, so a column lookup error leaves the form
		// partly drawn instead of ending the fragment.
		try {

			RenderImageField(mainLayout, db(getActivity()).getModelColumn("image"));
			RenderField(mainLayout, db(getActivity()).getModelColumn("name"));
			RenderTitleLine(mainLayout,"Contact Info");
			RenderField(mainLayout, db(getActivity()).getModelColumn("mobile"));
			RenderField(mainLayout, db(getActivity()).getModelColumn("email"));

		} catch (Exception e) {
			e.printStackTrace();
		}
		return mView;
	}

	@Override
	public String setFragmentTitle() {
		return "Contact Details";
	}
}
