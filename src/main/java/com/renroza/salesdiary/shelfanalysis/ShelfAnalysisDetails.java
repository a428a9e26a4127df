/*
 * Form screen for adding one shelf photo: it renders the image, shelf placement and visibility
 * inputs, stamps the creation date and presets partner and activity from the fragment arguments.
 * Before a record is created, the registered callback finds or creates the beat activity of type
 * Shelf for that retailer and writes its id into the values being saved. The unscheduled flag and
 * visit id read in onCreate feed that activity creation.
 */
package com.renroza.salesdiary.shelfanalysis;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseDetailFragment;
import com.renroza.salesdiary.base.BasePreSaveCallBack;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.utils.OEDate;

import java.util.List;

public class ShelfAnalysisDetails extends BaseDetailFragment {
    Bundle bundle;
    int visitID;
    int activity_id;
    boolean unscheduled_visit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bundle = getArguments();
        // The flag is true only when the argument exists and is true; a null bundle or absent key
        // leaves it false, just as visit_id falls back to 0 below.
        if(bundle != null && bundle.containsKey("unscheduled_visit") && bundle.getBoolean("unscheduled_visit"))
        {
            unscheduled_visit = true;
        }
        else
        {
            unscheduled_visit = false;
        }

        if(bundle != null && bundle.containsKey("visit_id")){
            visitID =bundle.getInt("visit_id");
        }
        else
        {
            visitID = 0;
        }

        // The callback runs before insert and receives the values about to be saved; it returns
        // true on every path that does not throw, and an exception from the lookups propagates to
        // the base class.
        setPreCreateCallBack(new BasePreSaveCallBack() {
            @Override
            public boolean onPreCreateCallback(OEValues independent_data) throws Exception {
                BeatOrdersDB bodb = new BeatOrdersDB(getActivity());
                BeatActivityTypeDB batdb = new BeatActivityTypeDB(getActivity());
                String query = "action_type like ?";
                int activity_id =0;
                // SQLite LIKE without wildcards matches 'Shelf' as a whole word, ignoring ASCII
                // case; only the first matching type is used, and when none exists activity_id is
                // not put at all.
                List<OEDataRow> batrecs = batdb.select(query, new String[]{"Shelf"});
                if(batrecs.size() > 0){
                    // Reuse today's shelf activity for this retailer, or create one
                    query = "type_id =" + batrecs.get(0).getInt("id");
                    query+=" and retailer_id = " + independent_data.getInt("partner_id");
                    // Matches rows whose device_time text contains the date string from
                    // OEDate.getDayBefore(0), so any time on that day qualifies.
                    query+=" and device_time LIKE '%" + OEDate.getDayBefore(0) + "%'";

                    List<OEDataRow> boveisitrecs = bodb.selectRaw(query);

                    if(boveisitrecs.size() > 0){
                        activity_id = boveisitrecs.get(0).getInt("id");
                    }
                    else
                    {
                        // The new activity carries the unscheduled flag and visit id read in
                        // onCreate; the two zero arguments are passed as given.
                        activity_id =  new BeatOrdersDB(getActivity()).CreateBeatActivity("Shelf Analysis",independent_data.getInt("partner_id"),0,0,"Shelf",unscheduled_visit,visitID);
                    }

                    independent_data.put("activity_id",activity_id);
                }

                return true;
            }
        });
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new ShelfAnalysisDB(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.base_details_fragment, container, false);
        LoadFloatingButtons();
        scope.main().setTitle(getTitle());
        setDetailsPageFloatingActions(true);
        try
        {
            LinearLayout llRootLayout = (LinearLayout) mView.findViewById(R.id.BaseDetailsFragmentMainlayout);
            addFixedField("create_date", OEDate.getDate());

            RenderImageField(llRootLayout, db(getActivity()).getModelColumn("datas"));
            RenderField(llRootLayout, db(getActivity()).getModelColumn("name"));
            RenderSelection(llRootLayout, db(getActivity()).getModelColumn("visibility"));
            // Bundle.getInt yields 0 for a missing key, so both domain values default to 0.
            setDomainValue("partner_id",bundle.getInt("partner_id"));
            setDomainValue("activity_id",bundle.getInt("activity_id"));

        }
        catch (Exception ex)
        {
            aLog.error(ex);
        }
        return mView;
    }

    @Override
    public String setFragmentTitle() {
        return "Gallery";
    }
}
