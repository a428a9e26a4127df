/*
 * Fragment that lists one row per user, built from the KPI records passed in its arguments under
 * "kpiData". loadData groups the records by user_id, adds up each user's score and max_score, and
 * hands the rows and the whole JSON object to KPITeamViewAdapter. It runs when the view is created
 * and again when a sync finishes.
 */
package com.renroza.salesdiary.keyperformanceindex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class KPITeamList extends BaseFragment {

    ListView kpiTeamItemListView;

    View mView;

    KPITeamViewAdapter kpiTeamViewAdapter;
    List<OEDataRow> userList = new ArrayList<>();

    Bundle bundle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.kpi_team_view, container, false);

        kpiTeamItemListView = (ListView)mView.findViewById(R.id.kpiTeamItemListView);

        bundle = getArguments();

        scope.main().setTitle(setFragmentTitle());

        loadData();

        setHasOptionsMenu(true);

        SetAdditionalMenuButton();

        return mView;

    }

    @Override
    public void raiseSyncFinish(Context context, Intent data) {
        super.raiseSyncFinish(context, data);

        // Re-parses the same argument bundle, so a sync redraws the list from the data the
        // fragment was given.
        loadData();

    }

    /**
     * Groups the KPI records per user, summing score and max_score.
     */
    public void loadData() {

        try {

            // Cleared first so that a reload after a sync does not add the users a second time.
            userList.clear();

            JSONObject jsonObject = new JSONObject(bundle.getString("kpiData"));

            JSONArray jsonArray = jsonObject.getJSONArray("records");

            HashMap<Integer, OEDataRow> userHashMap = new HashMap<>();

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject o = jsonArray.getJSONObject(i);

                OEDataRow userItem = new OEDataRow();

                userItem.put("user_id", o.getInt("user_id"));
                userItem.put("user", o.getString("user"));

                // Only records of type "score" or "progress" carry a score, and a "null" score
                // counts as 0.
                if (o.has("type") && (o.getString("type").equalsIgnoreCase("score") || o.getString("type").equalsIgnoreCase("progress"))) {
                    if (o.has("score") && !o.getString("score").equalsIgnoreCase("null")) {
                        userItem.put("score", o.getDouble("score"));
                    } else {
                        userItem.put("score", 0);
                    }
                }
                // Every record must have max_score; a missing one throws, and the catch leaves the
                // adapter unset for this load.
                userItem.put("max_score", o.getDouble("max_score"));

                // Later records of the same user are added into the first row; for example, score
                // 10 of 20, then progress "null" of 30, then another type of 50 give score 10 and
                // max_score 100.
                if (userHashMap.containsKey(o.getInt("user_id"))) {

                    OEDataRow userData = userHashMap.get(o.getInt("user_id"));

                    if (o.has("type") && (o.getString("type").equalsIgnoreCase("score") || o.getString("type").equalsIgnoreCase("progress"))) {
                        double score = userData.hasField("score") ? userData.getDouble("score") : 0.0;
                        if (o.has("score") && !o.getString("score").equalsIgnoreCase("null")) {
                            if (userData.hasField("score")) {
                                score = userData.getDouble("score") + o.getDouble("score");
                            } else {
                                score = o.getDouble("score");
                            }
                        }
                        userData.put("score", score);
                    }

                    userData.put("max_score", userData.getDouble("max_score") + o.getDouble("max_score"));


                } else {
                    // A user whose first record is of another type still gets score 0, so later
                    // sums and the adapter always find the field.
                    if(!userItem.hasField("score")) {
                        userItem.put("score", 0);
                    }
                    userHashMap.put(o.getInt("user_id"), userItem);
                    userList.add(userItem);
                }
            }

            kpiTeamViewAdapter = new KPITeamViewAdapter(mContext, userList, jsonObject);
            kpiTeamItemListView.setAdapter(kpiTeamViewAdapter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void SetAdditionalMenuButton() {

    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        return "Team";
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }
}
