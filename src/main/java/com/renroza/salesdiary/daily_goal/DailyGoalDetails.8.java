package com.renroza.salesdiary.daily_goal;

import android.content.Context;
import android.database.Cursor;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collects goal lines for one daily goal: products picked from a popup are held in memory, then
 * written or updated as daily_goal_line rows.
 */
public class DailyGoalDetails extends BaseFragment {

    ListView productListView;
    GoalCategoryListAdapter goalProductListAdapter;
    List<OEDataRow> goalTemplateLines = new ArrayList<>();
    List<OEDataRow> productListselectedItems = new ArrayList<>();
    ListView categoryListView;
    String selectedDate = OEDate.getLocalDay();
    int userID;
    int goalID;
    /**
     * Chooses how makeProductEntry writes lines: false creates every line, true updates existing
     * lines and creates only the newly added ones.
     */
    boolean updateClicked = false;
    
    /**
     * Writes one "fss_product_value" line per row in the adapter. A row holding "resource_id" came
     * from an existing goal and is matched by it; otherwise the product's own "id" becomes the
     * resource_id. Any exception stops the loop, so rows after the failing one are not written.
     */
    private void makeProductEntry() {
        try {
            for (OEDataRow data : goalProductListAdapter.getGoalCategory()) {
                OEValues inputValues = new OEValues();
                inputValues.put("goal_id", goalID);
                inputValues.put("name", data.getString("name"));
                // A row with no target field is stored with target "0".
                if (data.hasField("target"))
                    inputValues.put("target", data.getString("target"));
                else
                    inputValues.put("target", "0");
                boolean skipCreation = false;
                if (data.hasField("resource_id")) {
                    // coming from update daily goal
                    inputValues.put("resource_id", data.getInt("resource_id"));
                    skipCreation = true;
                } else {
                    // coming from create daily goal
                    inputValues.put("resource_id", data.getInt("id"));
                }
                // Achievement and flags are reset on every write, including updates of existing
                // lines.
                inputValues.put("achievement", "0");
                inputValues.put("is_checked", false);
                inputValues.put("completed", false);
                inputValues.put("type", "fss_product_value");

                if (!updateClicked) {
                    // Only a non-empty recent_note is saved, as a one-element JSON array of
                    // {username, comment}.
                    if (data.hasField("recent_note") && data.getString("recent_note") != null && !data.getString("recent_note").equalsIgnoreCase("")) {
                        JSONArray notes = new JSONArray();
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("username", OEUser.current(mContext).getUsername());
                        jsonObject.put("comment", data.getString("recent_note"));
                        notes.put(jsonObject);
                        inputValues.put("note", notes.toString());
                    }
                    new DailyGoalLineDB(mContext).create(inputValues);
                } else {
                    if (skipCreation) { // update the existing line
                        // Looks up the stored line by goal, type and resource_id; only the first
                        // match is used.
                        List<OEDataRow> linesList = new DailyGoalLineDB(mContext).selectRaw("goal_id = " + goalID + " and type = 'fss_product_value' and resource_id = " + inputValues.getInt("resource_id"));
                        if (data.hasField("recent_note") && data.getString("recent_note") != null && !data.getString("recent_note").equalsIgnoreCase("")) {
                            // An existing non-empty note is parsed as a JSON array and the new
                            // comment is appended, so earlier comments are kept. Otherwise a new
                            // array is started.
                            if (!linesList.isEmpty() && linesList.get(0).hasField("note") && !linesList.get(0).getString("note").equalsIgnoreCase("")) {
                                JSONArray notes = new JSONArray(linesList.get(0).getString("note"));
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("username", OEUser.current(mContext).getUsername());
                                jsonObject.put("comment", data.getString("recent_note"));
                                notes.put(jsonObject);
                                inputValues.put("note", notes.toString());
                            } else {
                                JSONArray notes = new JSONArray();
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("username", OEUser.current(mContext).getUsername());
                                jsonObject.put("comment", data.getString("recent_note"));
                                notes.put(jsonObject);
                                inputValues.put("note", notes.toString());
                            }
                        }

                        // If no stored line matches, nothing is written for this row.
                        if (linesList.size() > 0) {
                            int id = linesList.get(0).getInt("id");
                            new DailyGoalLineDB(mContext).update(inputValues, id);
                        }
                    } else {
                        // Rows added during an update read their note from "note", not
                        // "recent_note".
                        if (data.hasField("note") && data.getString("note") != null && !data.getString("note").equalsIgnoreCase("")) {
                            JSONArray notes = new JSONArray();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("username", OEUser.current(mContext).getUsername());
                            jsonObject.put("comment", data.getString("note"));
                            notes.put(jsonObject);
                            inputValues.put("note", notes.toString());
                        }
                        new DailyGoalLineDB(mContext).create(inputValues);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, "Failed to create Category value.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows every product in a popup. A click adds that product to the selected list unless it is
     * already there, then refreshes the list and closes the popup.
     */
    public void showProductPopup() {
        try {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View popupview = inflater.inflate(
                    R.layout.daily_category_list_popup, null);
            final PopupWindow popup = new PopupWindow(popupview,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            ListView listview = (ListView) popupview.findViewById(R.id.categoryListView);
            final List<OEDataRow> productList = new ProductsDB(mContext).select();
            String[] productNAme = new String[productList.size()];
            int i = 0;
            for (OEDataRow dataRow : productList) {
                productNAme[i] = dataRow.getString("name");
                i++;
            }
            ArrayAdapter<String> itemsAdapter = new ArrayAdapter<String>(mContext,
                    android.R.layout.simple_list_item_1, productNAme);
            listview.setAdapter(itemsAdapter);

            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    boolean canAdd = true;
                    for (OEDataRow data : productListselectedItems) {
                        // Rows from an existing goal are matched on the id of their resource_id
                        // relation. Newly picked rows are matched on their own id.
                        if (data.hasField("resource_id") && data.getM2ORecord("resource_id").getID() == productList.get(position).getInt("id")) {
                            canAdd = false;
                            break;
                        } else if (data.getInt("id").equals(productList.get(position).getInt("id"))) {
                            canAdd = false;
                            break;
                        }
                    }
                    if (canAdd) {
                        try {
                            // For a team lead, the picked product's target is pre-filled with the
                            // sum of that product's targets across the team's goals for
                            // selectedDate.
                            if (new SalesTeamDB(getActivity()).CheckisTeamLead(userID)) {
                                List<OEDataRow> teamDetails = new SalesTeamDB(mContext).getSelectedUsersTeamMembers(userID);
                                List<Integer> list = new ArrayList<>();
                                for (OEDataRow data :
                                        teamDetails) {
                                    if (data.hasField("id")) {
                                        list.add(data.getInt("id"));
                                    }
                                }

                                String productName = productList.get(position).getString("name");
                                Cursor cursor = new DailyGoalDB(mContext).RawQuery(" select dgl.type as type, coalesce(sum(dgl.target),0) as target, coalesce(sum(dgl.achievement),0) as achievement from daily_goal dg " +
                                        "  left join daily_goal_line dgl on dgl.goal_id = dg.id " +
                                        " where  dg.date = '" + selectedDate + "' and dg.user_id in (" + list.toString().replace("[", "").replace("]","") + ") " +
                                        " and dgl.name = '" + (productName == null ? null : productName.replace("'", "''")) + "' group by dgl.name");

                                List<OEColumn> chartColumns = new ArrayList<>();

                                chartColumns.add(new OEColumn("type", "type", BaseFields.varchar(100)));
                                chartColumns.add(new OEColumn("target", "target", BaseFields.integer()));
                                chartColumns.add(new OEColumn("achievement", "achievement", BaseFields.integer()));
                                if (cursor.moveToFirst()) {
                                    do {
                                        OEDataRow pareto = new OEDataRow();
                                        for (OEColumn co : chartColumns) {
                                            pareto.put(co.getName(), new DailyGoalDB(mContext).createRowData(co, cursor));
                                        }
                                        // Grouping by name gives at most one row, so this sets the
                                        // summed target on the product row itself. That row is the
                                        // one added to the selected list.
                                        productList.get(position).put("target", pareto.getInt("target"));
                                    } while (cursor.moveToNext());
                                }
                                cursor.close();
                            }
                        } catch (Exception e) {
                            // A failed lookup is only logged; the product is still added without a
                            // summed target.
                            e.printStackTrace();
                        }
                        productListselectedItems.add(productList.get(position));
                    }
                    // Runs on every click, even when the product was already selected, so the list
                    // is redrawn and resized either way.
                    goalProductListAdapter.setData(productListselectedItems);
                    goalProductListAdapter.notifyDataSetChanged();
                    setListViewHeightBasedOnItems(productListView);
                    popup.dismiss();
                }
            });


            popup.setFocusable(true);
            // Dims the main frame while the popup is open; the dismiss listener sets the alpha
            // back to 0.
            new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
            popup.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    new AppScope(getActivity()).main().mainframe.getForeground()
                            .setAlpha(0);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the entry method that matches each template line's type. Types not listed are ignored,
     * and a type that appears twice in the template runs twice.
     */
    private void updateLinesData() {
        for (OEDataRow dataRow : goalTemplateLines) {
            switch (dataRow.getString("type")) {
                case "today_plan":
                    makeOthersEntry();
                    break;
                case "fss":
                    makefssEntry();
                    break;
                case "mss":
                    makeMssEntry();
                    break;
                case "primary_order_qty":
                    makePrimaryQtyEntry();
                    break;
                case "category":
                    makeCategoryEntry();
                    break;
                case "primary_category_qty":
                    makePrimaryCategoryQtyEntry();
                    break;
                case "secondary_category_qty":
                    makeSecondaryCategoryQtyEntry();
                    break;
                case "issue":
                    makeIssueEntry();
                    break;
                case "gap":
                    makeGapEntry();
                    break;
                case "outlet_target":
                    makeTargetOutletEntry();
                    break;
                case "fss_product_value":
                    makeProductEntry();
                    break;
                case "key_outlet":
                    makeKeyOutletEntry();
                    break;
                case "key_outlet_sales":
                    makeKeyOutletSalesEntry();
                    break;
                case "volume_sales":
                    makeVolumeSalesEntry();
                    break;
                case "productive_call":
                    makeProductiveCallEntry();
                    break;
                case "primary_productive_call":
                    makePrimaryProductiveCallEntry();
                    break;
            }
        }
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }
}
