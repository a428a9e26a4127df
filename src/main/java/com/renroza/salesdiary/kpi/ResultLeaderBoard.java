/*
 * Shows a KPI leaderboard for one period: the top three results fill a podium, the remaining rows
 * fill a list, and the signed-in user's own rank is shown separately. onCreateView binds the
 * views, loads the user's picture, reads kpi_code and a period from the arguments, and starts
 * fetchLeaderBoardData. That method runs fetchKPIRankData against the server and then LoadData,
 * which fills the screen from the shared resultData array. The global and team buttons change the
 * shared type field and rerun LoadData on the rows already fetched. The previous and next controls
 * move period_id and periodRow along the period chain and fetch again.
 */
package com.renroza.salesdiary.kpi;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.CircleImageView.CircularImageView;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.homedashboard.ReportsDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.util.Base64Helper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment whose fields are shared between view setup, click handlers and the async callbacks, so
 * each reload reads whatever type, periodRow and kpi_code hold at that moment.
 */
public class ResultLeaderBoard extends BaseFragment {

    RecyclerView rankList;
    ResultLeaderBoardAdapter resultGridAdapter;
    View mView;
    TextView tvDate;
    /**
     * start_date and end_date mirror the selected period, but fetchKPIRankData reads the dates
     * from periodRow, not from these fields.
     */
    String start_date = "";
    String end_date = "";
    /**
     * Id of the period being shown; it comes from the arguments or the month period and is then
     * moved by the previous and next controls.
     */
    int period_id;
    TextView myRankValue, myTargetValue, myAchievedValue, firstUserName, secondUserName, thirdUserName;
    TextView firstUserValue, secondUserValue, thirdUserValue;
    LinearLayout layoutFrequency, layoutPrevious, layoutNext;
    RelativeLayout myScoreLayout;
    /**
     * Podium views for the three top slots; LoadData fills them by slot position, which can differ
     * from the rank value when ranks tie.
     */
    CircularImageView firstUserImage, secondUserImage, thirdUserImage;
    Bundle bundle;
    /**
     * Code of the KPI to rank, taken from the "kpi_code" argument; when it is absent nothing is
     * fetched.
     */
    String kpi_code;
    /**
     * Row of the current period; it must carry start_date and end_date because fetchKPIRankData
     * reads both from it.
     */
    OEDataRow periodRow;
    /**
     * Last rows returned by the server. It starts empty so LoadData can run, and clear the board,
     * before any fetch has finished; tab switches reuse it without a new request.
     */
    JSONArray resultData = new JSONArray();
    ImageView image;
    Button global, team;
    /**
     * Holds either "global" or "team"; LoadData lists every non-podium row for "global" and
     * filters by team or territory for "team".
     */
    String type = "";
    ImageView globalImg, teamImg;
    TextView firstRank, secondRank, thirdRank;

    @Override
    protected String setFragmentTitle() {
        return "Result Leaderboard";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Global is the default view; onCreateView may switch to team when the global view is
        // disabled.
        type = "global";
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    /**
     * Binds every view first, since the handlers and LoadData write to these fields. The period
     * and the first fetch come last, so type is already settled before the async LoadData runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        bundle = getArguments();
        mView = inflater.inflate(R.layout.kpi_result_leaderboard, container, false);
        rankList = (RecyclerView) mView.findViewById(R.id.rankList);
        tvDate = (TextView) mView.findViewById(R.id.tvDate);
        myRankValue = (TextView) mView.findViewById(R.id.myRankValue);
        myTargetValue = (TextView) mView.findViewById(R.id.myTargetValue);
        myAchievedValue = (TextView) mView.findViewById(R.id.myAchievedValue);
        layoutFrequency = (LinearLayout) mView.findViewById(R.id.layoutFrequency);
        layoutNext = (LinearLayout) mView.findViewById(R.id.layoutNext);
        layoutPrevious = (LinearLayout) mView.findViewById(R.id.layoutPrevious);
        myScoreLayout = (RelativeLayout) mView.findViewById(R.id.myScoreLayout);
        global = (Button) mView.findViewById(R.id.global);
        team = (Button) mView.findViewById(R.id.team);
        image = (ImageView) mView.findViewById(R.id.profPic);
        firstUserImage = (CircularImageView) mView.findViewById(R.id.firstUserImage);
        secondUserImage = (CircularImageView) mView.findViewById(R.id.secondUserImage);
        thirdUserImage = (CircularImageView) mView.findViewById(R.id.thirdUserImage);
        firstUserName = (TextView) mView.findViewById(R.id.firstUserName);
        secondUserName = (TextView) mView.findViewById(R.id.secondUserName);
        thirdUserName = (TextView) mView.findViewById(R.id.thirdUserName);
        firstUserValue = (TextView) mView.findViewById(R.id.firstValue);
        secondUserValue = (TextView) mView.findViewById(R.id.secondValue);
        thirdUserValue = (TextView) mView.findViewById(R.id.thirdValue);
        globalImg = (ImageView) mView.findViewById(R.id.globalImg);
        teamImg = (ImageView) mView.findViewById(R.id.teamImg);
        firstRank = (TextView) mView.findViewById(R.id.firstRank);
        secondRank = (TextView) mView.findViewById(R.id.secondRank);
        thirdRank = (TextView) mView.findViewById(R.id.thirdRank);

        // The profile picture is shown directly when the local user row already has user_datas,
        // and is fetched first otherwise. Any failure here is only printed, so the rest of the
        // screen still builds.
        try {
            final OEDataRow userRow = new ResUsersDB(mContext)
                    .select(in.renroza.base.user.OEUser
                            .current(mContext).getUserId());
            if (userRow.hasField("user_datas")) {
                image.setImageBitmap(Base64Helper.getBitmapImage(mContext, userRow.getString("user_datas")));
            } else {
                // The first callable asks the server to load the user record with this id into the
                // local store. The second reads the row back and sets the picture only when a
                // bitmap could be decoded.
                PerformBackGroundTask(mContext, "Downloading File...", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        ODomain domain = new ODomain();
                        domain.add("id", "=", userRow.getInt("id"));
                        new ResUsersDB(mContext).getOEInstance().LazyLoadFromServer(domain, null);
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        OEDataRow fileRow = new ResUsersDB(mContext).select(userRow.getInt("id"));
                        Bitmap imagebitmap = Base64Helper.getBitmapImage(mContext, fileRow.getString("user_datas"));
                        if (imagebitmap != null) {
                            image.setImageBitmap(imagebitmap);
                            fileRow.put("user_datas", fileRow.getString("user_datas"));
                        }
                        return null;
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The adapter starts empty; LoadData replaces its data through setData once results
        // arrive.
        resultGridAdapter = new ResultLeaderBoardAdapter(mContext, new ArrayList<OEDataRow>());
        rankList.setAdapter(resultGridAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        rankList.setLayoutManager(linearLayoutManager);
        rankList.setHasFixedSize(false);
        // With nested scrolling off, the list scrolls as part of its parent rather than on its
        // own.
        rankList.setNestedScrollingEnabled(false);
        resultGridAdapter.notifyDataSetChanged();
        // Indicator images mark the active tab: visible under the selected one and invisible under
        // the other.
        globalImg.setVisibility(View.VISIBLE);
        teamImg.setVisibility(View.INVISIBLE);
        // When this module is installed, the global tab is removed (GONE, not INVISIBLE) and the
        // screen opens in team mode.
        if (ModulesConfig.IsInstalled("feature_kpi_disable_global", mContext)) {
            globalImg.setVisibility(View.GONE);
            global.setVisibility(View.GONE);
            team.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
            teamImg.setVisibility(View.VISIBLE);
            type = "team";
        }
        // Switching tabs only refilters the already fetched resultData; no new server call is
        // made.
        global.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                global.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
                team.setTextColor(mContext.getResources().getColor(R.color.blur_blue));
                type = "global";
                globalImg.setVisibility(View.VISIBLE);
                teamImg.setVisibility(View.INVISIBLE);
                LoadData();
            }
        });
        team.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                global.setTextColor(mContext.getResources().getColor(R.color.blur_blue));
                team.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
                type = "team";
                // Keeps the global indicator GONE when the global tab is disabled, so the layout
                // reserves no space for it.
                if (ModulesConfig.IsInstalled("feature_kpi_disable_global", mContext)) {
                    globalImg.setVisibility(View.GONE);
                } else {
                    globalImg.setVisibility(View.INVISIBLE);
                }
                teamImg.setVisibility(View.VISIBLE);
                LoadData();
            }
        });
        // Navigation errors, such as a period that can't be loaded, are printed and leave the
        // current board unchanged.
        layoutPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    frequencyPrevious();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        layoutNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    frequencyNext();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Without a kpi_code argument nothing is fetched and the board stays empty.
        if (bundle != null && bundle.containsKey("kpi_code")) {
            kpi_code = bundle.getString("kpi_code");
            // A missing or non-positive period_id argument falls back to the id from
            // getMonthPeriodId; for example, period_id 0 uses the month period.
            if (bundle.containsKey("period_id") && bundle.getInt("period_id") > 0) {
                period_id = bundle.getInt("period_id");
            } else {
                period_id = JcPeriodDB.getMonthPeriodId(mContext);
            }
            try {
                // The period is loaded before fetching because fetchLeaderBoardData passes
                // periodRow on for its dates.
                periodRow = new JcPeriodDB(mContext).select(period_id);
                tvDate.setText(periodRow.getString("name"));
                start_date = periodRow.getString("start_date");
                end_date = periodRow.getString("end_date");
                fetchLeaderBoardData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return mView;
    }

    /**
     * Runs the request and the redraw as two callables. The first stores the server rows in
     * resultData; the second calls LoadData, which must come after because it reads resultData.
     */
    private void fetchLeaderBoardData() {
        PerformAsyncTask(mContext, "Fetching Kpi Result Data",
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        resultData = fetchKPIRankData(kpi_code, periodRow, mContext);
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        LoadData();
                        return null;
                    }
                });
    }

    /**
     * Walks resultData once, in array order. The first rows that qualify go to the three podium
     * slots, and every other row is either dropped or turned into an OEDataRow for the list,
     * depending on type. The current user's own row, if found, is placed at the top of the list.
     */
    private void LoadData() throws Exception {
        // Only the first territory id is used for team matching, and the my-rank territory
        // fallback applies only when the user has exactly one territory.
        List<Integer> territoriesIds = in.renroza.base.user.OEUser.current(mContext).getTerritoriesList();
        List<OEDataRow> kpiResTemp = new ArrayList<>();
        double maxres = 0;
        OEDataRow userData = new OEDataRow();
        boolean first = false, second = false, third = false;
        // Podium and my-rank texts are cleared first, so a tab or period switch with fewer rows
        // leaves no old values behind.
        firstUserName.setText(""); firstUserValue.setText(""); firstRank.setText("");
        secondUserName.setText(""); secondUserValue.setText(""); secondRank.setText("");
        thirdUserName.setText(""); thirdUserValue.setText(""); thirdRank.setText("");
        myRankValue.setText("");

        for (int i = 0; i < resultData.length(); i++) {
            // Podium slots fill in array order and allow ties. The first row ranked 1 takes slot
            // one, the next row ranked 1 or 2 takes slot two, and the next ranked 1 to 3 takes
            // slot three. For ranks 1,1,2, the second rank-1 row goes to slot two and the rank-2
            // row to slot three. A row with no "rank" key never reaches the podium, and podium
            // rows skip both the list and the my-rank check.
            if (resultData.getJSONObject(i).has("rank") && resultData.getJSONObject(i).getInt("rank") == 1 && !first) {
                firstUserName.setText(resultData.getJSONObject(i).getString("user_name"));
                firstUserValue.setText(resultData.getJSONObject(i).getString("kpi_result_value"));
                firstRank.setText(resultData.getJSONObject(i).getString("rank"));
                first = true;
                continue;
            } else if (resultData.getJSONObject(i).has("rank") && (resultData.getJSONObject(i).getInt("rank") == 2 ||
                    resultData.getJSONObject(i).getInt("rank") == 1) && !second) {
                secondUserName.setText(resultData.getJSONObject(i).getString("user_name"));
                secondUserValue.setText(resultData.getJSONObject(i).getString("kpi_result_value"));
                secondRank.setText(resultData.getJSONObject(i).getString("rank"));
                second = true;
                continue;
            } else if (resultData.getJSONObject(i).has("rank") && (resultData.getJSONObject(i).getInt("rank") == 2 ||
                    resultData.getJSONObject(i).getInt("rank") == 1 || resultData.getJSONObject(i).getInt("rank") == 3) && !third) {
                thirdUserName.setText(resultData.getJSONObject(i).getString("user_name"));
                thirdUserValue.setText(resultData.getJSONObject(i).getString("kpi_result_value"));
                thirdRank.setText(resultData.getJSONObject(i).getString("rank"));
                third = true;
                continue;
            } else {
                // Rows land here when they are ranked above 3, have no rank, or come after all
                // three slots are filled.
                OEDataRow kpiResData = new OEDataRow();
                // In team mode the filter differs for team leads, who are matched against every
                // team they own, and for other users, who are matched against their default team.
                if (type.equalsIgnoreCase("team")) {
                    SalesTeamDB sTeamDB = new SalesTeamDB(mContext);
                    Boolean isTeamLead = sTeamDB.CheckisTeamLead(in.renroza.base.user.OEUser.current(mContext)
                            .getUserId());
                    if (isTeamLead) {
                        List<OEDataRow> myTeamsList = sTeamDB.getMyTeams();
                        // This is tested against each team the lead owns, and stops at the first
                        // match.
                        for (OEDataRow team : myTeamsList) {
                            // org.json's getString returns the text "null" for a JSON null, so
                            // that text is checked before getInt reads the id.
                            boolean myTeamMember =
                                    resultData.getJSONObject(i).has("sale_team_id")
                                            && !resultData.getJSONObject(i).getString("sale_team_id").equalsIgnoreCase("null") &&
                                            resultData.getJSONObject(i).getInt("sale_team_id") == team.getInt("id");

                            // The territory check runs only when the team didn't match, and it
                            // compares against the first of the user's territories.
                            boolean myTerritoryMember = !myTeamMember &&
                                    (territoriesIds.size() > 0 && resultData.getJSONObject(i).has("territory_id") &&
                                            !resultData.getJSONObject(i).getString("territory_id").equalsIgnoreCase("null") &&
                                            resultData.getJSONObject(i).getInt("territory_id") == territoriesIds.get(0));

                            if (myTeamMember || myTerritoryMember) {

                                // Values are stored as strings, and the result value goes under
                                // the key "value".
                                kpiResData.put("salesman_id", resultData.getJSONObject(i).getString("salesman_id"));
                                kpiResData.put("user_name", resultData.getJSONObject(i).getString("user_name"));
                                kpiResData.put("salesman_id", resultData.getJSONObject(i).getString("salesman_id"));
                                kpiResData.put("territory_id", resultData.getJSONObject(i).getString("territory_id"));
                                kpiResData.put("territory_name", resultData.getJSONObject(i).getString("territory_name"));
                                kpiResData.put("user_name", resultData.getJSONObject(i).getString("user_name"));
                                kpiResData.put("value", resultData.getJSONObject(i).getString("kpi_result_value"));
                                kpiResData.put("rank", resultData.getJSONObject(i).getString("rank"));
                                // My rank shows the rank of the signed-in salesman's row or, when
                                // the user has exactly one territory, of a row from that
                                // territory. A later matching row overwrites an earlier one.
                                if (resultData.getJSONObject(i).has("salesman_id") && !resultData.getJSONObject(i).getString("salesman_id")
                                        .equalsIgnoreCase("null") && resultData.getJSONObject(i).getInt("salesman_id") ==
                                        in.renroza.base.user.OEUser.current(mContext)
                                                .getUserId())
                                {
                                    myRankValue.setText(resultData.getJSONObject(i).getString("rank"));
                                    double resV = resultData.getJSONObject(i).getDouble("kpi_result_value");

                                } else if (territoriesIds.size() == 1 && resultData.getJSONObject(i).has("territory_id")
                                        && !resultData.getJSONObject(i).getString("territory_id").equalsIgnoreCase("null") &&
                                        territoriesIds.get(0) == resultData.getJSONObject(i).getInt("territory_id")) {
                                    myRankValue.setText(resultData.getJSONObject(i).getString("rank"));
                                    double resV = resultData.getJSONObject(i).getDouble("kpi_result_value");


                                }
                                // Optional fields are copied only when present and not the JSON
                                // null text.
                                if (resultData.getJSONObject(i).has("region") && !resultData.getJSONObject(i).getString("region").equals("null")) {
                                    kpiResData.put("region", resultData.getJSONObject(i).getString("region"));
                                }
                                if (resultData.getJSONObject(i).has("state_name") && !resultData.getJSONObject(i).getString("state_name").equals("null")) {
                                    kpiResData.put("state_name", resultData.getJSONObject(i).getString("state_name"));
                                }
                                if (resultData.getJSONObject(i).getDouble("kpi_result_value") > maxres) {
                                    maxres = resultData.getJSONObject(i).getDouble("kpi_result_value");
                                }
                                if (resultData.getJSONObject(i).has("team_name") && !resultData.getJSONObject(i).getString("team_name").equals("null")) {
                                    kpiResData.put("team_name", resultData.getJSONObject(i).getString("team_name"));
                                }


                                // The signed-in user's row is held back so it can be put first,
                                // while other matching rows keep their array order. If several
                                // rows belong to the user, only the last is kept.
                                if (!resultData.getJSONObject(i).isNull("salesman_id") && in.renroza.base.user.OEUser.current(mContext).getUserId() == resultData.getJSONObject(i).getInt("salesman_id")) {
                                    userData = kpiResData;
                                } else {
                                    kpiResTemp.add(kpiResData);
                                }
                                break;
                            }
                        }
                    } else {
                        // Non-leads match on their default team instead of a team list; the same
                        // first-territory fallback applies.
                        boolean OTTeamMember =
                                resultData.getJSONObject(i).has("sale_team_id") && !resultData.getJSONObject(i).getString("sale_team_id").equalsIgnoreCase("null") &&
                                        resultData.getJSONObject(i).getInt("sale_team_id") == in.renroza.base.user.OEUser.current(mContext).getDefaultTeam();

                        boolean myTerritoryMember = !OTTeamMember &&
                                (territoriesIds.size() > 0 && resultData.getJSONObject(i).has("territory_id") &&
                                        !resultData.getJSONObject(i).getString("territory_id").equalsIgnoreCase("null") &&
                                        resultData.getJSONObject(i).getInt("territory_id") == territoriesIds.get(0));

                        // In team mode, rows that fail both checks are left out of the list
                        // entirely.
                        if (OTTeamMember || myTerritoryMember) {

                            kpiResData.put("salesman_id", resultData.getJSONObject(i).getString("salesman_id"));
                            kpiResData.put("user_name", resultData.getJSONObject(i).getString("user_name"));
                            kpiResData.put("salesman_id", resultData.getJSONObject(i).getString("salesman_id"));
                            kpiResData.put("territory_id", resultData.getJSONObject(i).getString("territory_id"));
                            kpiResData.put("territory_name", resultData.getJSONObject(i).getString("territory_name"));
                            kpiResData.put("user_name", resultData.getJSONObject(i).getString("user_name"));
                            kpiResData.put("value", resultData.getJSONObject(i).getString("kpi_result_value"));
                            kpiResData.put("rank", resultData.getJSONObject(i).getString("rank"));
                            if (resultData.getJSONObject(i).has("salesman_id") && !resultData.getJSONObject(i).getString("salesman_id")
                                    .equalsIgnoreCase("null") && resultData.getJSONObject(i).getInt("salesman_id") ==
                                    in.renroza.base.user.OEUser.current(mContext)
                                            .getUserId()) {

                                myRankValue.setText(resultData.getJSONObject(i).getString("rank"));
                                double resV = resultData.getJSONObject(i).getDouble("kpi_result_value");

                            } else if (territoriesIds.size() == 1 && resultData.getJSONObject(i).has("territory_id") &&
                                    !resultData.getJSONObject(i).getString("territory_id").equalsIgnoreCase("null") &&
                                    territoriesIds.get(0) == resultData.getJSONObject(i).getInt("territory_id")) {
                                myRankValue.setText(resultData.getJSONObject(i).getString("rank"));
                                double resV = resultData.getJSONObject(i).getDouble("kpi_result_value");

                            }
                            if (resultData.getJSONObject(i).getDouble("kpi_result_value") > maxres) {
                                maxres = resultData.getJSONObject(i).getDouble("kpi_result_value");
                            }
                            if (resultData.getJSONObject(i).has("region") && !resultData.getJSONObject(i).getString("region").equals("null")) {
                                kpiResData.put("region", resultData.getJSONObject(i).getString("region"));
                            }
                            if (resultData.getJSONObject(i).has("state_name") && !resultData.getJSONObject(i).getString("state_name").equals("null")) {
                                kpiResData.put("state_name", resultData.getJSONObject(i).getString("state_name"));
                            }
                            if (resultData.getJSONObject(i).has("team_name") && !resultData.getJSONObject(i).getString("team_name").equals("null")) {
                                kpiResData.put("team_name", resultData.getJSONObject(i).getString("team_name"));
                            }
                            if (!resultData.getJSONObject(i).isNull("salesman_id") && in.renroza.base.user.OEUser.current(mContext).getUserId() == resultData.getJSONObject(i).getInt("salesman_id")) {
                                userData = kpiResData;
                            } else {
                                kpiResTemp.add(kpiResData);
                            }
                        }
                    }
                } else {
                    // Global mode keeps every remaining row without any team or territory filter.
                    kpiResData.put("salesman_id", resultData.getJSONObject(i).getString("salesman_id"));
                    kpiResData.put("user_name", resultData.getJSONObject(i).getString("user_name"));
                    kpiResData.put("territory_id", resultData.getJSONObject(i).getString("territory_id"));
                    kpiResData.put("territory_name", resultData.getJSONObject(i).getString("territory_name"));
                    kpiResData.put("value", resultData.getJSONObject(i).getString("kpi_result_value"));
                    kpiResData.put("rank", resultData.getJSONObject(i).getString("rank"));
                    if (resultData.getJSONObject(i).has("salesman_id") && !resultData.getJSONObject(i).getString("salesman_id")
                            .equalsIgnoreCase("null") && resultData.getJSONObject(i).getInt("salesman_id") ==
                            in.renroza.base.user.OEUser.current(mContext)
                                    .getUserId()) {
                        myRankValue.setText(resultData.getJSONObject(i).getString("rank"));
                        double resV = resultData.getJSONObject(i).getDouble("kpi_result_value");

                    } else if (territoriesIds.size() == 1 && resultData.getJSONObject(i).has("territory_id") &&
                            !resultData.getJSONObject(i).getString("territory_id").equalsIgnoreCase("null") &&
                            territoriesIds.get(0) == resultData.getJSONObject(i).getInt("territory_id")) {
                        myRankValue.setText(resultData.getJSONObject(i).getString("rank"));
                        double resV = resultData.getJSONObject(i).getDouble("kpi_result_value");

                    }
                    if (resultData.getJSONObject(i).getDouble("kpi_result_value") > maxres) {
                        maxres = resultData.getJSONObject(i).getDouble("kpi_result_value");
                    }
                    if (resultData.getJSONObject(i).has("region") && !resultData.getJSONObject(i).getString("region").equals("null")) {
                        kpiResData.put("region", resultData.getJSONObject(i).getString("region"));
                    }
                    if (resultData.getJSONObject(i).has("state_name") && !resultData.getJSONObject(i).getString("state_name").equals("null")) {
                        kpiResData.put("state_name", resultData.getJSONObject(i).getString("state_name"));
                    }
                    if (resultData.getJSONObject(i).has("team_name") && !resultData.getJSONObject(i).getString("team_name").equals("null")) {
                        kpiResData.put("team_name", resultData.getJSONObject(i).getString("team_name"));
                    }
                    if (!resultData.getJSONObject(i).isNull("salesman_id") && in.renroza.base.user.OEUser.current(mContext).getUserId() == resultData.getJSONObject(i).getInt("salesman_id")) {
                        userData = kpiResData;
                    } else {
                        kpiResTemp.add(kpiResData);
                    }
                }
            }
        }

        // Final order is the user's own row first, if one was found, then the others as the server
        // sent them. For example, server order A, me, B is shown as me, A, B.
        List<OEDataRow> kpiList = new ArrayList<>();
        if (userData.hasField("salesman_id")) {
            kpiList.add(userData);
        }
        kpiList.addAll(kpiResTemp);
        resultGridAdapter.setData(kpiList);
    }

    /**
     * Reloads the period by period_id, follows its prev_id link and makes that record the current
     * period before fetching again. If the row has no prev_id field, an alert is shown and the
     * shown period stays the same.
     */
    private void frequencyPrevious() throws Exception {
        periodRow = new JcPeriodDB(mContext).select(period_id);
        if (periodRow.hasField("prev_id")) {
            period_id = periodRow.getM2ORecord("prev_id").getID();
            // The linked record is browsed to get the name for the label and the dates for the
            // next fetch.
            OEDataRow record = periodRow.getM2ORecord("prev_id").browse();
            tvDate.setText(record.getString("name"));
            start_date = record.getString("start_date");
            end_date = record.getString("end_date");
            period_id = record.getInt("id");
            periodRow = record;
            fetchLeaderBoardData();
        } else {
            ShowAlertDialog(mContext, "Period not Found", "Previous period not Found");
        }

    }

    /**
     * Mirrors frequencyPrevious but follows next_id; a null period row also leads to the alert.
     */
    private void frequencyNext() throws Exception {

        periodRow = new JcPeriodDB(mContext).select(period_id);
        if (periodRow != null && periodRow.hasField("next_id")) {
            period_id = periodRow.getM2ORecord("next_id").getID();
            OEDataRow record = periodRow.getM2ORecord("next_id").browse();
            tvDate.setText(record.getString("name"));
            start_date = record.getString("start_date");
            end_date = record.getString("end_date");
            period_id = record.getInt("id");
            periodRow = record;
            fetchLeaderBoardData();
        } else {
            ShowAlertDialog(mContext, "Period not Found", "Next period not Found");
        }

    }


    /**
     * Calls the custom method kpiResultLeaderBoard under mobile_reports with the KPI code and the
     * period's start and end dates, and returns the response's "data" array. Any failure, or a
     * response without "data", yields an empty array, which LoadData draws as an empty board.
     */
    public static JSONArray fetchKPIRankData(String code, OEDataRow kpiPeriod, Context context) {
        JSONArray results = new JSONArray();
        try {
            OdooSyncResponse syncResponse = new OdooSyncResponse();
            JSONObject params = new JSONObject();
            params.put("start_date", kpiPeriod.getString("start_date"));
            params.put("end_date", kpiPeriod.getString("end_date"));
            params.put("code", code);
            OdooResult response = new AppScope(context).getServerInstance().callCustomMethod("mobile_reports"
                    , "kpiResultLeaderBoard", params, null, null, null, syncResponse).get().result;
            if (response != null && response.has("data")) {
                results = response.getJSONArray("data");
            }
        } catch (Exception e) {
            aLog.error(e);
            e.printStackTrace();
        }
        return results;
    }

    /**
     * Supplies a ReportsDB as this fragment's database helper.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new ReportsDB(context);
    }

}
