/*
 * Shows the form for creating or editing a single contact. onCreateView inflates the shared detail
 * layout. If a parent_id argument is present, it loads that distributor and uses its name and
 * mobile as suggestions and its id as a fixed parent_id. It then sets default values and renders
 * the image, name, parent, mobile and email fields in that order. Lookup and render failures are
 * reported as toasts, so a view is returned in every case.
 */
package com.renroza.salesdiary.distributorcontacts;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseDetailFragment;
import com.renroza.salesdiary.distributor.DistributorDB;

import in.renroza.base.orm.OEDataRow;

public class DistributorContactDetails extends BaseDetailFragment
{

    /**
     * Holds the distributor row loaded from the parent_id argument. It stays null when no id is
     * passed or the lookup throws, and then no prefill is applied.
     */
    OEDataRow partnerObj = null;

    @Override
    public String setFragmentTitle()
    {
        return "Contact Details";
    }

    @Override
    public Object databaseHelper(Context context) throws Exception
    {
        return new DistributorContactDB(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.base_details_fragment, container, false);
        LoadFloatingButtons();

        scope.main().setTitle(getTitle());
        setHasOptionsMenu(false);
        this.setDetailsPageFloatingActions(true);
        Bundle data = getArguments();
        if (data != null)
        {
            // The list screen's Create button always puts parent_id, even 0 for the unfiltered
            // list, so this branch runs in that case too.
            if(data.containsKey("parent_id"))
            {
                try {
                    partnerObj = new DistributorDB(getActivity()).select(data.getInt("parent_id"));
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    Toast.makeText(getActivity(),"Failed to Fetch Partner Object",Toast.LENGTH_SHORT).show();
                }

                if (partnerObj != null)
                {
                    addSuggestedField("name",partnerObj.getString("name"));
                    addSuggestedField("mobile",partnerObj.getString("mobile"));
                    // The parent is fixed rather than only suggested, so a contact made from a
                    // distributor's list stays linked to that distributor.
                    addFixedField("parent_id",partnerObj.getString("id"));
                }
            }
            else
            {
                Toast.makeText(getActivity(),"No Default Values are Initiated",Toast.LENGTH_SHORT).show();
                aLog.error("Distributor ID not passed in bundle");
            }
        }
        // These defaults apply whether or not arguments were passed. The three flags default to
        // false and the class defaults to "b", which is Class B in the DB selection.
        setDomainValue("is_company",false);
        setDomainValue("supplier",false);
        setDomainValue("customer",false);
        setDomainValue("class_type","b");

        LinearLayout layoutMainView = (LinearLayout) mView.findViewById(R.id.BaseDetailsFragmentMainlayout);
        try
        {
            // The order of the Render calls sets the order of the fields on screen. The "Contact
            // Info" title line separates the identity fields from the contact fields.
            RenderImageField(layoutMainView, db(getActivity()).getModelColumn("image"));
            RenderField(layoutMainView, db(getActivity()).getModelColumn("name"));
            RenderSpinner(layoutMainView, db(getActivity()).getModelColumn("parent_id"));

            RenderTitleLine(layoutMainView, "Contact Info");
            RenderField(layoutMainView, db(getActivity()).getModelColumn("mobile"));
            RenderField(layoutMainView, db(getActivity()).getModelColumn("email"));
        }

        catch (Exception ex)
        {
            ex.printStackTrace();
            Toast.makeText(getActivity(),"Failed to Render Distributor Contact",Toast.LENGTH_SHORT).show();
        }

        return mView;
    }

}
