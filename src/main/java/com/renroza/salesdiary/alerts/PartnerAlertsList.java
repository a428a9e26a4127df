/*
 * Shows today's pending alerts for retailer, project, influencer and supplier partners as a list
 * of cards. The view is built once in onCreateView, which also sets up back handling and a Sync
 * menu button; later calls only refresh it. LoadData hands the fragment arguments to fetchData,
 * which runs one raw SQL join of alert lines and alerts. If a "user_id" argument is present, the
 * query is narrowed to retailers on that salesman's beat plans. CreateListItemView fills each card
 * from the partner's own table, or from the line's config_json when no partner record is found,
 * and wires taps to the partner's detail screen and to an alert popup.
 */
package com.renroza.salesdiary.alerts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.distributor.ConfigurableDistributorActionDialog;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.influencer.InfluencerDetails;
import com.renroza.salesdiary.influencer.InfluencersDB;
import com.renroza.salesdiary.projects.ProjectDetails;
import com.renroza.salesdiary.projects.ProjectsDB;
import com.renroza.salesdiary.retailer.ConfigurableRetailerActionsFragment;
import com.renroza.salesdiary.retailer.ProgramTypeDB;
import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * A tab-layout list fragment whose rows are OEDataRow alert lines produced by fetchData rather
 * than by the databaseHelper model.
 */
public class PartnerAlertsList extends BaseTabLayoutFragment {

    public static final String TAG = "PartnerAlertsList";
    /**
     * Fragment arguments, read on every view creation. Null means the screen was opened without
     * arguments: Back then goes to the home fragment and no salesman filter is applied.
     */
    Bundle bundle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            bundle = getArguments();

            // mView survives when the view is re-created, so setup runs only the first time;
            // afterwards the existing view is reused and only its data is reloaded.
            if (mView == null) {
                ShowAlldataInSeperateTab(false);
                EnableAsyncPageLoad(false);
                mView = super.onCreateView(inflater, container, savedInstanceState);
                setHasOptionsMenu(true);
                setFragmentTitle();
                if (mSearcListView == null)
                    mSearcListView = mView.findViewById(R.id.search_Listview);

                // The click position indexes mFilteredDataList, so it matches the rows currently
                // shown after any search filtering, not the full list.
                mSearcListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        onListViewItemClicked(mFilteredDataList.get(position));
                    }
                });
                // Back first closes the search layout if it is visible. Otherwise the callback is
                // cleared before navigating, so it does not catch the next Back press. Without
                // arguments it goes to the home fragment; with arguments it performs the normal
                // back action.
                scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        if (IsSearchVisible() != View.GONE) {
                            hideOffScreenSearchLayout();
                        } else {
                            if (bundle == null) {
                                scope.main().setOnBackPressed(null, null);
                                scope.main().startHomeFragment();
                            } else {
                                scope.main().setOnBackPressed(null, null);
                                scope.main().onBackPressed();
                            }

                        }
                    }
                }, requireActivity());
                SetAditionalMenuButton();
            } else
                RefreshPage();


        } catch (Exception ex) {
            // Any setup failure shows a generic dialog, and whatever mView holds is still
            // returned, which is null if the failure came before super.onCreateView.
            BaseFragment.ShowAlertDialog(getActivity(), "Oops!", "Something went wrong . . .contact support team !");
        }
        return mView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Adds a single Sync entry to the fragment's menu, which reloads alert lines from the server
     * and then redraws the list.
     */
    public void SetAditionalMenuButton() {
        initMenuFragment();
        AddMenuButton("Sync", R.drawable.ic_cached_white,
                new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        try {
                            // The first callable downloads alert lines in the background, and the
                            // second refreshes the list afterwards. closeMenuFragment below runs
                            // as soon as the task is started, not when the sync ends.
                            BaseFragment.PerformAsyncTask(getActivity(), "Syncing Alerts . . . ", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    new AlertsService().downloadAlertLines(mContext);
                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    RefreshPage();
                                    return null;
                                }
                            });
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            BaseFragment.aLog.error(ex);
                        }
                        closeMenuFragment();
                    }
                });
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new AlertsDB(context);
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return new ArrayList<>();
    }

    @Override
    public String setFragmentTitle() {
        return "Alerts";
    }

    @Override
    public void LoadData() throws Exception {
        // Passes the stored arguments so a reload keeps the same salesman filter.
        setDataList(fetchData(bundle));
    }


    @Override
    public View CreateListItemView(View convertView, final OEDataRow row) {
        ViewHolder holder = null;

        try {

            // A new card is inflated only when no recycled view is given. The holder travels as
            // the view's tag, but its fields are still looked up again on every call.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.alert_partner_list_item_card,
                        null);
                holder = new ViewHolder();
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            holder.entityName = convertView.findViewById(R.id.entityName);
            holder.entityLayout = convertView.findViewById(R.id.entityLayout);
            holder.entityDetails = convertView.findViewById(R.id.entityDetails);
            holder.entityAddress = convertView.findViewById(R.id.entityAddress);
            holder.alertText = convertView.findViewById(R.id.alertText);
            holder.viewInfo = convertView.findViewById(R.id.viewInfo);

            // Starts as an empty, non-null row. If partner_type is missing or unknown it stays
            // non-null, so the config_json fallback below is reached only when a table lookup
            // returns null.
            OEDataRow entity = new OEDataRow();

            // Each known partner_type selects the rel_id record from its own table and makes the
            // entity area open the matching screen, passing rel_id as "id".
            if (row.hasField("partner_type")) {
                if (row.getString("partner_type").equalsIgnoreCase("retailer")) {
                    entity = new RetailerDB(mContext).select(row.getInt("rel_id"));

                    holder.entityLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle b = new Bundle();
                            b.putInt("id", row.getInt("rel_id"));
                            scope.main().startChildFragment(new ConfigurableRetailerActionsFragment(), b, true);
                        }
                    });
                } else if (row.getString("partner_type").equalsIgnoreCase("project")) {
                    entity = new ProjectsDB(mContext).select(row.getInt("rel_id"));

                    holder.entityLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle b = new Bundle();
                            b.putInt("id", row.getInt("rel_id"));
                            scope.main().startChildFragment(new ProjectDetails(), b, true);
                        }
                    });
                } else if (row.getString("partner_type").equalsIgnoreCase("influencer")) {
                    entity = new InfluencersDB(mContext).select(row.getInt("rel_id"));

                    holder.entityLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle b = new Bundle();
                            b.putInt("id", row.getInt("rel_id"));
                            scope.main().startChildFragment(new InfluencerDetails(), b, true);
                        }
                    });
                } else if (row.getString("partner_type").equalsIgnoreCase("supplier")) {
                    entity = new DistributorDB(mContext).select(row.getInt("rel_id"));

                    holder.entityLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle b = new Bundle();
                            b.putInt("id", row.getInt("rel_id"));
                            scope.main().startChildFragment(new ConfigurableDistributorActionDialog(), b, true);
                        }
                    });
                }
            }

            // Builds the details line from whichever fields exist, each followed by a separator.
            // For example, code "R01", program type "Gold" and class_type "a" give "R01  |  Gold
            // |  A  |  ", trailing separator included.
            if (entity != null) {
                holder.entityName.setText(entity.getString("name"));

                String entityDetails = "";

                if (entity.hasField("code"))
                    entityDetails += entity.getString("code") + "  |  ";

                if (entity.hasField("program_type")) {
                    // program_type is a many-to-one field, so its id is looked up in ProgramTypeDB
                    // to show the program's name; if no record is found, that part is left out.
                    OEDataRow programType = new ProgramTypeDB(mContext).select(entity.getM2ORecord("program_type").getID());
                    if (programType != null)
                        entityDetails += programType.getString("name") + "  |  ";
                }

                if (entity.hasField("class_type"))
                    entityDetails += entity.getString("class_type").toUpperCase() + "  |  ";

                holder.entityDetails.setText(entityDetails);

                String entityAddress = "";

                // Address is street, then ", " plus street2. With only street2 present the text
                // starts with ", ".
                if (entity.hasField("street"))
                    entityAddress += entity.getString("street");

                if (entity.hasField("street2"))
                    entityAddress += ", " + entity.getString("street2");

                holder.entityAddress.setText(entityAddress);

            } else if (row.hasField("config_json")) {
                // Used when the partner record is not found locally: the line's config_json may
                // carry an entity_details snapshot with the same keys, where program_type is
                // already a plain name.
                JSONObject jsonObject = row.getJSON("config_json");

                if (jsonObject.has("entity_details")) {
                    JSONObject entityJson = jsonObject.getJSONObject("entity_details");

                    holder.entityName.setText(entityJson.getString("name"));

                    String entityDetails = "";

                    if (entityJson.has("code"))
                        entityDetails += entityJson.getString("code") + "  |  ";

                    if (entityJson.has("program_type")) {
                        entityDetails += entityJson.getString("program_type") + "  |  ";
                    }

                    if (entityJson.has("class_type"))
                        entityDetails += entityJson.getString("class_type").toUpperCase() + "  |  ";

                    holder.entityDetails.setText(entityDetails);

                    String entityAddress = "";

                    if (entityJson.has("street"))
                        entityAddress += entityJson.getString("street");

                    if (entityJson.has("street2"))
                        entityAddress += ", " + entityJson.getString("street2");

                    holder.entityAddress.setText(entityAddress);
                }
            }


            // Alert text comes first from the line's own name, then from the alert's name (aliased
            // alert_name in the query), then a placeholder. An empty value or the literal string
            // "null" counts as missing.
            if (row.hasField("name") && !row.getString("name").equalsIgnoreCase("") && !row.getString("name").equalsIgnoreCase("null")) {
                holder.alertText.setText(row.getString("name"));
            } else if (row.hasField("alert_name") && !row.getString("alert_name").equalsIgnoreCase("") && !row.getString("alert_name").equalsIgnoreCase("null")) {
                holder.alertText.setText(row.getString("alert_name"));
            } else {
                holder.alertText.setText("No message set");
            }

            holder.viewInfo.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    // Opens the popup for this line, passing the partner id and type, the alert's
                    // id from the many-to-one alert_id, and the line's own id.
                    AlertsService.showAlertPopup(mContext, row.getInt("rel_id"), row.getString("partner_type"), row.getM2ORecord("alert_id").getID(), row.getInt("id"), "0", "");
                }
            });
        } catch (Exception ex) {
            // A failure in one row shows a dialog but still returns the view, which may be only
            // partly filled.
            ex.printStackTrace();
            BaseFragment.ShowAlertDialog(mContext, "Oops!", "Something went wrong . . .contact support team !");
        }
        return convertView;
    }

    @Override
    public void onListViewItemClicked(OEDataRow row) {

    }

    /**
     * Reloads the list when a sync-finished broadcast arrives; if the reload fails, the user gets
     * a short toast instead of a crash.
     */
    @Override
    public void raiseSyncFinish(Context brContext, Intent intent) {
        try {
            RefreshPage();
        } catch (Exception ex) {
            Toast.makeText(getActivity(), "Failed to refresh visit list !!", Toast.LENGTH_SHORT).show();
        }
    }

    public class ViewHolder {
        TextView entityName, entityDetails, entityAddress, alertText, viewInfo;

        LinearLayout entityLayout;
    }

    /**
     * Returns the alert line rows to show, optionally limited to one salesman's retailers when b
     * carries "user_id".
     */
    private List<OEDataRow> fetchData(Bundle b) throws Exception {
        List<OEDataRow> mGroupList = new ArrayList<>();

        AlertsDB adb = new AlertsDB(mContext);

        String salesmanFilter = "";
        // Collects the distinct retailer ids from every beat plan of the salesman. If the salesman
        // has no beat plans, salesmanFilter stays empty and all alerts are listed.
        if (b != null && b.containsKey("user_id")) {
            int salesmanId = b.getInt("user_id");
            // add salesman filter

            List<Integer> rIds = new ArrayList<>();

            BeatPlanDB bpDb = new BeatPlanDB(mContext);
            List<OEDataRow> bPlans = bpDb.selectRaw("salesman_id = " + salesmanId);
            for (OEDataRow bPlan : bPlans) {
                BeatPlanRetailerDB bprDb = new BeatPlanRetailerDB(mContext);
                List<OEDataRow> bprRow = bprDb.selectRaw("beat_plan_id = " + bPlan.getInt("id"));
                for (OEDataRow r : bprRow) {
                    int id = r.getM2ORecord("retailer_id").getID();
                    if (!rIds.contains(id)) {
                        rIds.add(id);
                    }
                }
                // Rebuilt on each loop pass from the ids gathered so far, so after the last plan
                // it covers all of them. For example, ids [3, 7] become "3, 7" once the list
                // brackets are stripped. It also limits results to retailer lines.
                salesmanFilter = " and al.partner_type = 'retailer' and al.rel_id in (" + rIds.toString().replace("[", "").replace("]", "") + ")";
            }
        }

        // Keeps lines whose alert is active, has today's date between its start and end date
        // (compared as 'YYYY-MM-DD' text), has one of the four partner types and has status
        // pending. The grouping returns one row per partner type, partner and alert.
        String query = "select a.type_id, a.name as alert_name, al.* from alert_line al  left join alert a on a.id = al.alert_id   " +
                "where a.active = 'true' and strftime('%Y-%m-%d',a.end_date) >= '" + OEDate.getLocalDay() + "' and " +
                "  strftime('%Y-%m-%d',a.start_date) <= '" + OEDate.getLocalDay() + "' and al.partner_type in ('retailer', 'project','influencer','supplier') " + salesmanFilter + " and al.status = 'pending' group by al.partner_type, rel_id, alert_id";

        // The column list tells parseCustomQuery how to read each result column: the alert line's
        // own columns, plus the aliased type_id (a many-to-one to alert types) and alert_name.
        List<OEColumn> columns = new ArrayList<>();
        columns.addAll(new AlertLinesDB(mContext).getModelColumns());
        columns.addAll(new AlertLinesDB(mContext).getDefaultCols());
        columns.add(new OEColumn("type_id", "alert type", BaseFields.manyToOne(new AlertTypeDB(mContext))));
        columns.add(new OEColumn("alert_name", "alert name", BaseFields.varchar(256)));

        mGroupList = adb.parseCustomQuery(query, columns);

        return mGroupList;
    }
}
