package com.renroza.salesdiary.daily_goal;

import android.content.Context;
import android.database.Cursor;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.master.ProductCatagoryDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment for one daily goal. Three popups add product categories to the category, secondary and
 * primary quantity lists, and makePrimaryCategoryQtyEntry saves the primary list as goal lines.
 */
public class DailyGoalDetails extends BaseFragment {
    int goalID;
    int userID;

      ListView categoryListView;

      ListView secondaryCategoryListView;

      GoalCategoryListAdapter goalCategoryListAdapter;

      GoalCategoryListAdapter goalSecondaryCategoryQtyListAdapter;



  /**
   * Taken once when the fragment is created. Used as dg.date in the team target lookups.
   */
  String selectedDate=  OEDate.getLocalDay();

    List<OEDataRow> categoryListselectedItems = new ArrayList<OEDataRow>();
    List<OEDataRow> secondaryCategoryListselectedItems = new ArrayList<OEDataRow>();
    List<OEDataRow> primaryCategoryListselectedItems = new ArrayList<OEDataRow>();
    boolean updateClicked = false;

    /**
     * Writes one daily_goal_line of type primary_category_qty under goalID for each row the
     * primary adapter holds.
     */
    private void makePrimaryCategoryQtyEntry() {
        try {

            for (OEDataRow userData : goalPrimaryCategoryQtyListAdapter.getGoalCategory()) {

                OEValues OEValues11 = new OEValues();
                OEValues11.put("goal_id", goalID);
                OEValues11.put("name", userData.getString("name"));
                // Target falls back to "0" when the row has none. This happens when the picker is
                // not a team lead or the team lookup failed.
                if (userData.hasField("target")) {
                    OEValues11.put("target", userData.getString("target"));
                } else {
                    OEValues11.put("target", "0");
                }
                // A row with categ_id is a stored goal line, where categ_id is a many2one. A row
                // without it is a product category picked from the popup, and its own id becomes
                // categ_id.
                boolean isCategFromProdCateg = true;
                if (userData.hasField("categ_id")) {
                    isCategFromProdCateg = false;
                    OEValues11.put("categ_id", userData.getM2ORecord("categ_id").getValue());
                } else {
                    OEValues11.put("categ_id", userData.getInt("id"));
                }
                // These are set on every write, updates included. An update therefore resets
                // stored achievement to "0" and both flags to false.
                OEValues11.put("achievement", "0");
                OEValues11.put("is_checked", false);
                OEValues11.put("completed", false);
                OEValues11.put("type", "primary_category_qty");
                // When updateClicked is false, one new line is inserted per row. When it is true,
                // stored rows are matched to their existing lines and newly picked rows are
                // inserted.
                if (!updateClicked) {
                    if (userData.hasField("recent_note") && userData.getString("recent_note") != null && !userData.getString("recent_note").equalsIgnoreCase("")) {
                        JSONArray jsonArray = new JSONArray();
                        JSONObject usernoteObj = new JSONObject();
                        // Notes are stored as a JSON array of {username, comment} objects, with
                        // the current user as author.
                        usernoteObj.put("username", OEUser.current(mContext).getUsername());
                        usernoteObj.put("comment", userData.getString("recent_note"));
                        jsonArray.put(usernoteObj);
                        OEValues11.put("note", jsonArray.toString());
                    }
                    DailyGoalLineDB dbHelper1 = new DailyGoalLineDB(mContext);
                    dbHelper1.create(OEValues11);
                } else {
                    if (!isCategFromProdCateg) {
                        // Finds the stored line for this goal, type and category so the note can
                        // be appended and the values written over it. Only the first match is
                        // updated.
                        List<OEDataRow> goallines = new DailyGoalLineDB(mContext)
                                .selectRaw("goal_id = "+goalID+" and type = 'primary_category_qty' and categ_id = " + userData.getM2ORecord("categ_id").getValue());

                        if (userData.hasField("recent_note") && userData.getString("recent_note") != null && !userData.getString("recent_note").equalsIgnoreCase("")) {
                            // Appends to the stored JSON note array so earlier entries are kept.
                            // For example, one stored note plus this one gives a two-element
                            // array.
                            if (goallines.get(0).hasField("note") && !goallines.get(0).getString("note").equalsIgnoreCase("")) {
                                JSONArray jsonArray = new JSONArray(goallines.get(0).getString("note"));
                                JSONObject usernoteObj = new JSONObject();
                                usernoteObj.put("username", OEUser.current(mContext).getUsername());
                                usernoteObj.put("comment", userData.getString("recent_note"));
                                jsonArray.put(usernoteObj);
                                OEValues11.put("note", jsonArray.toString());
                            } else {
                                JSONArray jsonArray = new JSONArray();
                                JSONObject usernoteObj = new JSONObject();
                                usernoteObj.put("username", OEUser.current(mContext).getUsername());
                                usernoteObj.put("comment", userData.getString("recent_note"));
                                jsonArray.put(usernoteObj);
                                OEValues11.put("note", jsonArray.toString());
                            }
                        }
                        if (goallines.size() > 0) {
                            int primary_categ_qty_id = goallines.get(0).getInt("id");
                            DailyGoalLineDB dailyGoalLineDB = new DailyGoalLineDB(mContext);
                            dailyGoalLineDB.update(OEValues11, primary_categ_qty_id);
                        }
                    } else {

                        // Categories picked during an update read their note from "note", not
                        // "recent_note", and are inserted as new lines.
                        if (userData.hasField("note") && userData.getString("note") != null && !userData.getString("note").equalsIgnoreCase("")) {

                            JSONArray jsonArray = new JSONArray();
                            JSONObject usernoteObj = new JSONObject();
                            usernoteObj.put("username", OEUser.current(mContext).getUsername());
                            usernoteObj.put("comment", userData.getString("note"));
                            jsonArray.put(usernoteObj);
                            OEValues11.put("note", jsonArray.toString());
                        }
                        DailyGoalLineDB dbHelper1 = new DailyGoalLineDB(mContext);
                        dbHelper1.create(OEValues11);
                    }
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, "Failed to create Primary Category value.", Toast.LENGTH_SHORT).show();
        }
    }


    public void showCategoryPopup() {
        try {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View ppwv = inflater.inflate(R.layout.daily_category_list_popup, null);
            final PopupWindow ppw = new PopupWindow(ppwv, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ListView popupListView = (ListView) ppwv.findViewById(R.id.categoryListView);
            final List<OEDataRow> md = new ProductCatagoryDB(mContext).select();
            // categNames keeps md's order, so the clicked position indexes md directly.
            String[] categNames = new String[md.size()];
            int y = 0;
            for (OEDataRow md1 : md) {
                categNames[y] = md1.getString("name");
                y++;
            }
            ArrayAdapter<String> customerarr = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, categNames);
            popupListView.setAdapter(customerarr);
            popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    // a category counts as selected if either its categ_id or its own id matches
                    boolean catAlreadyExistFlag = false;
                    for (OEDataRow oeDataRow : categoryListselectedItems) {
                        if (oeDataRow.hasField("categ_id")
                                && oeDataRow.getM2ORecord("categ_id").getID() == md.get(position).getInt("id").intValue()) {
                            catAlreadyExistFlag = true;
                            break;
                        } else if (oeDataRow.getInt("id").equals(md.get(position).getInt("id"))) {
                            catAlreadyExistFlag = true;
                            break;
                        }
                    }
                    if (!catAlreadyExistFlag) {
                        try {
                            // For a team lead, the picked category's target is prefilled with the
                            // sum of the targets team members set on same-named lines for
                            // selectedDate.
                            if (new SalesTeamDB(getActivity()).CheckisTeamLead(userID)) {
                                List<OEDataRow> alluser = new SalesTeamDB(mContext).getSelectedUsersTeamMembers(userID);
                                List<Integer> taskuserid = new ArrayList<Integer>();
                                for (OEDataRow user : alluser) {
                                    if (user.hasField("id")) {
                                        taskuserid.add(user.getInt("id"));
                                    }
                                }
                                // List.toString gives "[4, 7]", and stripping the brackets leaves
                                // "4, 7" for the IN list. Single quotes in the name are doubled,
                                // so "Men's Wear" stays one SQL literal.
                                Cursor goalcursor = new DailyGoalDB(mContext).RawQuery(" select dgl.type as type, coalesce(sum(dgl.target),0) as target, coalesce(sum(dgl.achievement),0) as achievement from daily_goal dg " +
                                        "  left join daily_goal_line dgl on dgl.goal_id = dg.id " +
                                        " where  dg.date = '" + selectedDate + "' and dg.user_id in (" + taskuserid.toString().replace("[", "").replace("]", "") + ") " +
                                        " and dgl.name = '" + md.get(position).getString("name").replace("'", "''") + "' " +
                                        "group by dgl.name");
                                List<OEColumn> OEColumns = new ArrayList<OEColumn>();
                                OEColumns.add(new OEColumn("type", "type", BaseFields.varchar(100)));
                                OEColumns.add(new OEColumn("target", "target", BaseFields.integer()));
                                OEColumns.add(new OEColumn("achievement", "achievement", BaseFields.integer()));

                                // Filtering on one name and grouping by name yields at most one
                                // row. The target is put on the category row itself, which is then
                                // added to the selection and later read as "target".
                                if (goalcursor.moveToFirst()) {
                                    do {
                                        OEDataRow rowdata = new OEDataRow();
                                        for (OEColumn column : OEColumns) {
                                            rowdata.put(column.getName(), new DailyGoalDB(mContext).createRowData(
                                                    column, goalcursor));
                                        }
                                        md.get(position).put("target", rowdata.getInt("target"));
                                    } while (goalcursor.moveToNext());
                                }
                                goalcursor.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        categoryListselectedItems.add(md.get(position));

                    }
                    // Runs even when the category was already selected, so a duplicate pick only
                    // closes the popup.
                    goalCategoryListAdapter.setData(categoryListselectedItems);
                    goalCategoryListAdapter.notifyDataSetChanged();
                    setListViewHeightBasedOnItems(categoryListView);
                    ppw.dismiss();
                }
            });
            // Set before showAtLocation so the popup takes focus for this showing.
            ppw.setFocusable(true);
            AppScope appScope = new AppScope(mContext);
            // Dims the main frame while the popup is open. The dismiss listener sets the alpha
            // back to 0.
            appScope.main().mainframe.getForeground().setAlpha(220);
            ppw.showAtLocation(appScope.main().mDrawerLayout, Gravity.CENTER, 0, 0);
            ppw.setOnDismissListener(new PopupWindow.OnDismissListener() {
                public void onDismiss() {
                    AppScope appScope = new AppScope(getActivity());
                    appScope.main().mainframe.getForeground().setAlpha(0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void showSecondaryCategoryQtyPopup() {
        try {

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View ppwv = inflater.inflate(R.layout.daily_category_list_popup, null);
            final PopupWindow ppw = new PopupWindow(ppwv, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // This local shadows the categoryListView field. The height refresh below uses
            // secondaryCategoryListView.
            ListView categoryListView = (ListView) ppwv.findViewById(R.id.categoryListView);
            final List<OEDataRow> md = new ProductCatagoryDB(mContext).select();
            String[] categNames = new String[md.size()];
            int y = 0;
            for (OEDataRow md1 : md) {
                categNames[y] = md1.getString("name");
                y++;
            }
            ArrayAdapter<String> customerarr = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, categNames);
            categoryListView.setAdapter(customerarr);
            categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    // Same duplicate rule as the category popup, checked against the secondary
                    // selection.
                    boolean catAlreadyExistFlag = false;
                    for (OEDataRow oeDataRow : secondaryCategoryListselectedItems) {
                        if (oeDataRow.hasField("categ_id")
                                && oeDataRow.getM2ORecord("categ_id").getID() == md.get(position).getInt("id").intValue()) {
                            catAlreadyExistFlag = true;
                            break;
                        } else if (oeDataRow.getInt("id").equals(md.get(position).getInt("id"))) {
                            catAlreadyExistFlag = true;
                            break;
                        }
                    }
                    if (!catAlreadyExistFlag) {
                        try {
                            // Same team-lead target prefill as the category popup.
                            if (new SalesTeamDB(getActivity()).CheckisTeamLead(userID)) {
                                List<OEDataRow> alluser = new SalesTeamDB(mContext).getSelectedUsersTeamMembers(userID);
                                List<Integer> taskuserid = new ArrayList<Integer>();
                                for (OEDataRow user : alluser) {
                                    if (user.hasField("id")) {
                                        taskuserid.add(user.getInt("id"));
                                    }
                                }
                                Cursor goalcursor = new DailyGoalDB(mContext).RawQuery(" select dgl.type as type, coalesce(sum(dgl.target),0) as target, coalesce(sum(dgl.achievement),0) as achievement from daily_goal dg " +
                                        "  left join daily_goal_line dgl on dgl.goal_id = dg.id " +
                                        " where  dg.date = '" + selectedDate + "' and dg.user_id in (" + taskuserid.toString().replace("[", "").replace("]", "") + ") " +
                                        " and dgl.name = '" + md.get(position).getString("name").replace("'", "''") + "' " +
                                        "group by dgl.name");
                                List<OEColumn> OEColumns = new ArrayList<OEColumn>();
                                OEColumns.add(new OEColumn("type", "type", BaseFields.varchar(100)));
                                OEColumns.add(new OEColumn("target", "target", BaseFields.integer()));
                                OEColumns.add(new OEColumn("achievement", "achievement", BaseFields.integer()));

                                if (goalcursor.moveToFirst()) {
                                    do {
                                        OEDataRow rowdata = new OEDataRow();
                                        for (OEColumn column : OEColumns) {
                                            rowdata.put(column.getName(), new DailyGoalDB(mContext).createRowData(
                                                    column, goalcursor));
                                        }
                                        md.get(position).put("target", rowdata.getInt("target"));
                                    } while (goalcursor.moveToNext());
                                }
                                goalcursor.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        secondaryCategoryListselectedItems.add(md.get(position));

                    }
                    goalSecondaryCategoryQtyListAdapter.setData(secondaryCategoryListselectedItems);
                    goalSecondaryCategoryQtyListAdapter.notifyDataSetChanged();
                    setListViewHeightBasedOnItems(secondaryCategoryListView);
                    ppw.dismiss();
                }
            });
            ppw.setFocusable(true);
            AppScope appScope = new AppScope(mContext);
            appScope.main().mainframe.getForeground().setAlpha(220);
            ppw.showAtLocation(appScope.main().mDrawerLayout, Gravity.CENTER, 0, 0);
            ppw.setOnDismissListener(new PopupWindow.OnDismissListener() {
                public void onDismiss() {
                    AppScope appScope = new AppScope(getActivity());
                    appScope.main().mainframe.getForeground().setAlpha(0);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    GoalCategoryListAdapter goalPrimaryCategoryQtyListAdapter;
    ListView primaryCategoryListView;

    public void showPrimaryCategoryQtyPopup() {
        try {

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View ppwv = inflater.inflate(R.layout.daily_category_list_popup, null);
            final PopupWindow ppw = new PopupWindow(ppwv, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ListView popupListView = (ListView) ppwv.findViewById(R.id.categoryListView);
            final List<OEDataRow> md = new ProductCatagoryDB(mContext).select();
            String[] categNames = new String[md.size()];
            int y = 0;
            for (OEDataRow md1 : md) {
                categNames[y] = md1.getString("name");
                y++;
            }
            ArrayAdapter<String> customerarr = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, categNames);
            popupListView.setAdapter(customerarr);
            popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    // Same duplicate rule, checked against the primary selection. That list is
                    // passed to the adapter that makePrimaryCategoryQtyEntry reads from.
                    boolean productAlreadyExistFlag = false;
                    for (OEDataRow oeDataRow : primaryCategoryListselectedItems) {
                        if (oeDataRow.hasField("categ_id")
                                && oeDataRow.getM2ORecord("categ_id").getID() == md.get(position).getInt("id").intValue()) {
                            productAlreadyExistFlag = true;
                            break;
                        } else if (oeDataRow.getInt("id").equals(md.get(position).getInt("id"))) {
                            productAlreadyExistFlag = true;
                            break;
                        }
                    }
                    if (!productAlreadyExistFlag) {
                        try {
                            // Same team-lead target prefill as the category popup.
                            if (new SalesTeamDB(getActivity()).CheckisTeamLead(userID)) {
                                List<OEDataRow> alluser = new SalesTeamDB(mContext).getSelectedUsersTeamMembers(userID);
                                List<Integer> taskuserid = new ArrayList<Integer>();
                                for (OEDataRow user : alluser) {
                                    if (user.hasField("id")) {
                                        taskuserid.add(user.getInt("id"));
                                    }
                                }
                                Cursor goalcursor = new DailyGoalDB(mContext).RawQuery(" select dgl.type as type, coalesce(sum(dgl.target),0) as target, coalesce(sum(dgl.achievement),0) as achievement from daily_goal dg " +
                                        "  left join daily_goal_line dgl on dgl.goal_id = dg.id " +
                                        " where  dg.date = '" + selectedDate + "' and dg.user_id in (" + taskuserid.toString().replace("[", "").replace("]", "") + ") " +
                                        " and dgl.name = '" + md.get(position).getString("name").replace("'", "''") + "' " +
                                        "group by dgl.name");
                                List<OEColumn> OEColumns = new ArrayList<OEColumn>();
                                OEColumns.add(new OEColumn("type", "type", BaseFields.varchar(100)));
                                OEColumns.add(new OEColumn("target", "target", BaseFields.integer()));
                                OEColumns.add(new OEColumn("achievement", "achievement", BaseFields.integer()));

                                if (goalcursor.moveToFirst()) {
                                    do {
                                        OEDataRow rowdata = new OEDataRow();
                                        for (OEColumn column : OEColumns) {
                                            rowdata.put(column.getName(), new DailyGoalDB(mContext).createRowData(
                                                    column, goalcursor));
                                        }
                                        md.get(position).put("target", rowdata.getInt("target"));
                                    } while (goalcursor.moveToNext());
                                }
                                goalcursor.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        primaryCategoryListselectedItems.add(md.get(position));
                        goalPrimaryCategoryQtyListAdapter.getGoalCategory();

                    }
                    goalPrimaryCategoryQtyListAdapter.setData(primaryCategoryListselectedItems);
                    goalPrimaryCategoryQtyListAdapter.notifyDataSetChanged();
                    setListViewHeightBasedOnItems(primaryCategoryListView);

                    ppw.dismiss();
                }
            });
            ppw.setFocusable(true);
            AppScope appScope = new AppScope(mContext);
            appScope.main().mainframe.getForeground().setAlpha(220);
            ppw.showAtLocation(appScope.main().mDrawerLayout, Gravity.CENTER, 0, 0);
            ppw.setOnDismissListener(new PopupWindow.OnDismissListener() {
                public void onDismiss() {
                    AppScope appScope = new AppScope(getActivity());
                    appScope.main().mainframe.getForeground().setAlpha(0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
