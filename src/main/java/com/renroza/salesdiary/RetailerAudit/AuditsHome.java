/*
 * Lists audit sessions from the local retail_audit_session table and opens a summary of the chosen
 * session's retail_audit_line rows when one is tapped. onCreate reads the fragment arguments once
 * (type, called_from, allowActivity, territory_id), and later LoadData and onListViewItemClicked
 * decide from them which sessions to select and how a tap is handled. LoadData builds OEDataRow
 * maps from a raw joined query and hands them to setDataList, and CreateListItemView renders each
 * row. A tap dispatches on the session's type column, either to one of four popup builders, to a
 * branding popup, or to a child fragment that resumes an availability audit. The Sync menu action
 * and the sync-finish callback both end in RefreshPage, which reloads the list.
 */
package com.renroza.salesdiary.RetailerAudit;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.master.ProductCatagoryDB;
import com.renroza.salesdiary.master.ResCompetitorDB;
import com.renroza.salesdiary.merchandise.PlanogramDB;
import com.renroza.salesdiary.products.CompetitorProductDB;
import com.renroza.salesdiary.products.ProductBrandDB;
import com.renroza.salesdiary.products.ProductTemplateDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.retailer.RetailerAuditAdapter;
import com.renroza.salesdiary.util.MathHelper;
import com.library.table.TableView;
import com.library.table.tableview.TableViewAdapter;
import com.library.table.tableview.TableViewModel;
import com.library.table.tableview.model.Cell;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Parses its arguments once in onCreate and keeps them in fields that LoadData and the click
 * handler read later. The bundle field is the arguments object itself, so the availability-resume
 * branch writes navigation keys into it and passes that same object to the child fragment.
 */
public class AuditsHome extends BaseTabLayoutFragment {

    /**
     * Fragment arguments. LoadData reads an optional retailer_id from it, and
     * onListViewItemClicked adds keys such as audit_id and new_audit. Keys written on one tap stay
     * in this object and are still present on later taps.
     */
    Bundle bundle;
    /**
     * Any value other than "retailer" (compared ignoring case) makes LoadData list only
     * supplier_custom sessions, with outlet names taken from res_distributor instead of
     * res_retailer.
     */
    String type = "retailer";
    /**
     * Only the value "retailer" lets a tapped trax_availability session in processing status open
     * the resume screen; every other value shows the read-only summary popup.
     */
    String called_from = "";
    /**
     * Not used for filtering here; it is copied into the bundle when an availability audit is
     * resumed.
     */
    int territory_id = 0;
    /**
     * Forwarded to the resume screen under the key "allow_activity".
     */
    boolean allowActivity = false;
    /**
     * Created from the app's font assets in onCreateView.
     */
    Typeface openSanSemiBold, openSanReg, openSanBold;
    public static int UpdatedRecords;

    boolean filterApplied = false;
    /**
     * Assigned the full loaded list by LoadData each time the data is reloaded.
     */
    List<OEDataRow> filteredList = new ArrayList<>();

    /**
     * Each argument is copied only when its key is present, so a missing key or a null bundle
     * leaves the field defaults declared above in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bundle = getArguments();
        if (bundle != null && bundle.containsKey("type")) {
            type = bundle.getString("type");
        }
        if (bundle != null && bundle.containsKey("called_from")) {
            called_from = bundle.getString("called_from");
        }
        if (bundle != null && bundle.containsKey("allowActivity")) {
            allowActivity = bundle.getBoolean("allowActivity");
        }
        if (bundle != null && bundle.containsKey("territory_id")) {
            territory_id = bundle.getInt("territory_id");
        }
    }

    /**
     * Runs the base class's load-and-tab setup again. The Sync action and raiseSyncFinish call
     * this so the list reflects newly synced sessions.
     */
    @Override
    public void RefreshPage() throws Exception {
        LoadDataAndSetupTabs();
    }

    /**
     * Sets up fonts, the async-load flag, the list click handler, the back-press handler and the
     * Sync menu button. EnableAsyncPageLoad is called before super.onCreateView so the flag is
     * already set when the base class builds the view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            openSanSemiBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            openSanReg = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
            openSanBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");
            EnableAsyncPageLoad(true);
            mView = super.onCreateView(inflater, container, savedInstanceState);
            setHasOptionsMenu(true);
            // Looks up the search list view only when the base class has not already assigned it.
            if (mSearcListView == null) {
                mSearcListView = mView.findViewById(R.id.search_Listview);
            }
            mSearcListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tapped position indexes mFilteredDataList, so the adapter's positions
                    // must match that list's order for the correct session to open.
                    onListViewItemClicked(mFilteredDataList.get(position));
                }
            });

            // The first back press closes the search layout if it is showing. Otherwise the
            // handler is cleared before re-dispatching back, so the re-dispatched press is not
            // caught by this callback again and normal back navigation runs.
            scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    if (IsSearchVisible() != View.GONE) {
                        hideOffScreenSearchLayout();
                    } else {
                        scope.main().setOnBackPressed(null, null);
                        scope.main().onBackPressed();
                    }
                }
            }, requireActivity());
            SetAditionalMenuButton();
        } catch (Exception ex) {
            ex.printStackTrace();
            BaseFragment.ShowAlertDialog(getActivity(), "Oops!", "Something went wrong . . .contact support team !");
        }
        return mView;
    }

    /**
     * Selects sessions with their audit master name and outlet name, newest date first, and turns
     * each cursor row into an OEDataRow. The column list is the model columns, then the default
     * columns, then the three joined aliases, and createRowData reads each one from the cursor.
     * For example, with type "retailer" and retailer_id 12 the filter becomes " where ras.type not
     * in ('supplier_custom')  and ras.outlet_id = 12".
     */
    @Override
    public void LoadData() {
        try {
            OEDataRow rowItem;
            List<OEDataRow> datalist = new ArrayList<>();
            Cursor cursor;

            // A failing query is only logged. datalist then stays empty or partly filled and is
            // still passed to setDataList, so the screen shows what was read rather than crashing.
            try {
                String whereClass = "";
                String retailerJoin = "";
                // The retailer case excludes supplier_custom sessions and the distributor case
                // selects only those, so every session type appears under exactly one of the two
                // modes.
                if (type.equalsIgnoreCase("retailer")) {
                    whereClass += " where ras.type not in ('supplier_custom') ";
                    retailerJoin = " left join res_retailer rr on rr.id = ras.outlet_id ";
                } else {
                    whereClass += " where ras.type in ('supplier_custom') ";
                    retailerJoin = " left join res_distributor rr on rr.id = ras.outlet_id ";
                }
                // With a retailer_id argument, the list narrows to that single outlet's sessions.
                // Without it, sessions for all outlets of the chosen kind are listed.
                if (bundle != null && bundle.containsKey("retailer_id")) {
                    whereClass += " and ras.outlet_id = " + bundle.getInt("retailer_id");
                }
                String select_query = " select  ras.*, am.id as master_id, am.name as master_name, rr.name as retailer_name from retail_audit_session ras  left join audit_master am on am.id = ras.audit_id "
                        + retailerJoin + whereClass + " order by ras.date desc";
                cursor = new RetailAuditSessionDB(mContext).RawQuery(select_query);
                List<OEColumn> columns = new RetailAuditSessionDB(mContext).getModelColumns();
                columns.addAll(new RetailAuditSessionDB(mContext).getDefaultCols());
                // These three columns match the aliases in the select. They have to be added by
                // hand because they are not model columns of the session table.
                columns.add(new OEColumn("master_id", "Master ID", BaseFields.varchar(256)));
                columns.add(new OEColumn("master_name", "Master Name", BaseFields.varchar(256)));
                columns.add(new OEColumn("retailer_name", "retailer name", BaseFields.varchar(256)));
                if (cursor.moveToFirst()) {
                    do {
                        rowItem = new OEDataRow();
                        for (OEColumn col : columns) {
                            rowItem.put(col.getName(), new RetailAuditSessionDB(mContext).createRowData(col, cursor));
                        }
                        datalist.add(rowItem);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // filteredList and the base class's list both receive the same list instance.
            filteredList = datalist;
            setDataList(datalist);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new AuditMasterDB(context);
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return new ArrayList<>();
    }

    /**
     * initMenuFragment runs before AddMenuButton so the menu exists when the Sync entry is added.
     * Tapping the entry starts the sync and closes the menu.
     */
    public void SetAditionalMenuButton() {
        initMenuFragment();
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                sync_audits();
                closeMenuFragment();

            }
        });
    }

    /**
     * Runs the sync in the background behind a progress message. The second callable is given as
     * the follow-up task and calls RefreshPage so the synced sessions appear. Both callables
     * return null.
     */
    private void sync_audits() {
        BaseFragment.PerformAsyncTask(getActivity(), "Syncing Audits . . .", new Callable<String>() {
            @Override
            public String call() {
                // The two zero arguments are passed unchanged to the sync service.
                RetailerAuditService.SyncAudits(mContext, 0, 0);
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                RefreshPage();
                return null;
            }
        });
    }


    /**
     * Inflates a fresh audit_list_item view on every call and ignores convertView, so the
     * ViewHolder tag is attached but never reused. The title is the audit master name when the
     * session has one, otherwise the type with underscores turned into spaces. For example, a
     * session with no master and type "trax_visibility" is titled "TRAX VISIBILITY".
     */
    @Override
    public View CreateListItemView(View convertView, OEDataRow row) {

        try {

            ViewHolder holder = new ViewHolder();
            convertView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.audit_list_item, null);
            convertView.setTag(holder);
            holder.retailerName = convertView.findViewById(R.id.retailerName);
            holder.taskName = convertView.findViewById(R.id.taskName);
            holder.taskType = convertView.findViewById(R.id.taskType);
            holder.statusValue = convertView.findViewById(R.id.statusValue);
            holder.taskDate = convertView.findViewById(R.id.taskDate);
            holder.retailerName.setText(row.getString("retailer_name"));
            String auditName = "";
            if (row.hasField("master_name")) {
                auditName = row.getString("master_name");
            } else {
                auditName = row.getString("type").replace("_", " ");
            }
            holder.taskName.setText(auditName.toUpperCase());
            if (row.hasField("type")) {
                // The type line shows the same type text, with underscores replaced by spaces and
                // capitalizeEveryWord applied.
                holder.taskType.setText(OEDataRow.capitalizeEveryWord(row.getString("type").replace("_", " ")));
            }

            holder.statusValue.setText(row.getString("status").toUpperCase());
            if (row.hasField("date")) {
                // The session date is stored without a time part. " 00:00:00" is appended because
                // getDisplayDay is given a date-time string here.
                String auditDate = row.getString("date");
                auditDate = auditDate + " 00:00:00";
                String dateVal = OEDate.getDisplayDay(auditDate);
                holder.taskDate.setText(dateVal);
            }

            // Only pending, processing and completed get a status colour. Any other status keeps
            // the layout's default text colour.
            if (row.getString("status").equalsIgnoreCase("pending")) {
                holder.statusValue.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
            } else if (row.getString("status").equalsIgnoreCase("processing")) {
                holder.statusValue.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
            } else if (row.getString("status").equalsIgnoreCase("completed")) {
                holder.statusValue.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            BaseFragment.ShowAlertDialog(mContext, "Oops!", "Something went wrong . . .contact support team !");
        }
        return convertView;
    }

    /**
     * Holds the five text views of one list item. It is attached as the view tag in
     * CreateListItemView.
     */
    public class ViewHolder {
        TextView retailerName, taskName, taskType, statusValue, taskDate;
    }

    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        try {
            RefreshPage();
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Failed to refresh Survey Summary !!", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Chooses a screen from the tapped row's type. availability goes to showSummaryPopUp.
     * trax_availability either resumes the audit or shows the same summary. smile_volume and
     * trax_visibility have their own popups. custom, supplier_custom and tertiary all use
     * showMarketShareReport with grouping on. trax_branding uses the adapter's branding popup. Any
     * other type shows a toast. Exceptions thrown by the popups are only logged.
     */
    @Override
    public void onListViewItemClicked(OEDataRow row) {
        try {
            if (row.getString("type").equalsIgnoreCase("availability")) {
                this.showSummaryPopUp(mContext, row.getInt("id"));
            } else if (row.getString("type").equalsIgnoreCase("trax_availability")) {
                // Resuming needs both a "retailer" caller and the list row's status to be
                // processing. Otherwise the audit opens only as the read-only summary.
                if (called_from.equalsIgnoreCase("retailer") && row.getString("status").equalsIgnoreCase("processing")) {
                    RetailAuditSessionDB db = new RetailAuditSessionDB(mContext);
                    // The session is read again by id rather than trusting the list row. If it is
                    // no longer found, the summary popup is shown instead.
                    OEDataRow sessionRow = db.select(row.getInt("id"));
                    if (sessionRow != null) {
                        bundle.putInt("territory_id", territory_id);

                        // A processing session passes its audit master id, and a new session
                        // passes its own id. For any other fresh status, audit_id is not written
                        // and keeps whatever an earlier tap left in the shared bundle.
                        if (sessionRow.hasField("audit_id") && sessionRow.getString("status").equalsIgnoreCase("processing")) {
                            bundle.putInt("audit_id", sessionRow.getM2ORecord("audit_id").getID());
                        } else if (sessionRow.getString("status").equalsIgnoreCase("new")) {
                            bundle.putInt("audit_id", sessionRow.getInt("id"));
                        }
                        bundle.putBoolean("allow_activity", allowActivity);
                        bundle.putString("audit_type", "trax_availability");
                        // new sessions start a fresh audit. draft, started, paused and processing
                        // sessions pass their mid so the child screen continues that session.
                        if (sessionRow.getString("status").equalsIgnoreCase("new")) {
                            bundle.putBoolean("new_audit", true);
                        } else if (sessionRow.getString("status").equalsIgnoreCase("draft") || sessionRow.getString("status").equalsIgnoreCase("started")
                                || sessionRow.getString("status").equalsIgnoreCase("paused") || sessionRow.getString("status").equalsIgnoreCase("processing")) {
                            bundle.putString("audit_session_mid", sessionRow.getString("mid"));
                            bundle.putBoolean("new_audit", false);
                        }
                        // The bundle passed here is this fragment's own arguments object, now
                        // carrying the keys written above.
                        new AppScope(mContext).main().startChildFragment(new StartRetailerAvailabilityAudit(), bundle, false);
                    } else {
                        showSummaryPopUp(mContext, row.getInt("id"));
                    }
                } else {
                    this.showSummaryPopUp(mContext, row.getInt("id"));
                }
            } else if (row.getString("type").equalsIgnoreCase("smile_volume")) {
                this.showSmileVolumePopup(mContext, row.getInt("id"));
            } else if (row.getString("type").equalsIgnoreCase("trax_visibility")) {
                this.showTraxVisibilityPopup(mContext, row.getInt("id"));
            } else if (row.getString("type").equalsIgnoreCase("custom")) {
                this.showMarketShareReport(mContext, row.getInt("id"), 0, true);
            } else if (row.getString("type").equalsIgnoreCase("supplier_custom")) {
                this.showMarketShareReport(mContext, row.getInt("id"), 0, true);
            } else if (row.getString("type").equalsIgnoreCase("trax_branding")) {
                RetailerAuditAdapter.showBrandingPopUp(mContext, row.getInt("id"), "Audit Details");
            } else if (row.getString("type").equalsIgnoreCase("tertiary")) {
                this.showMarketShareReport(mContext, row.getInt("id"), 0, true);
            } else {
                Toast.makeText(mContext, "Invalid Audit Type. Please contact support team.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows one row per retail_audit_line of the session with a name and a share-of-shelf
     * percentage, under category headings. Lines are ordered by the category's sequence. If the
     * session has no lines, the popup is never shown and an alert is raised instead.
     */
    private void showTraxVisibilityPopup(Context mContext, int session_id) throws Exception {
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.trax_visibility_summary_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        ImageView closeButton = popupView.findViewById(R.id.policypopup_close);
        TextView heading = popupView.findViewById(R.id.heading);
        LinearLayout dataLayout = popupView.findViewById(R.id.dataLayout);
        heading.setText("Audit Details");
        String selectQuery = "select pc.name as category_name, ral.sos, rc.name as competitor_name, ral.name as audit_line_name from retail_audit_line ral "
                + " left join product_category pc on pc.id = ral.categ_id "
                + " left join res_competitor rc on rc.id = ral.competitor_id "
                + " where session_id = " + session_id + " order by pc.sequence ";
        Cursor cursor = new RetailAuditLineDB(mContext).RawQuery(selectQuery);
        OEDataRow row;
        List<OEDataRow> data = new ArrayList<>();
        // The cursor is read by position, so these four columns must stay in the same order as the
        // select list: category_name, sos, competitor_name, audit_line_name.
        List<OEColumn> columns = new ArrayList<>();
        columns.add(new OEColumn("category_name", "category_name", BaseFields.varchar(128)));
        columns.add(new OEColumn("sos", "Sos", BaseFields.varchar(128)));
        columns.add(new OEColumn("competitor_name", "competitor name", BaseFields.varchar(128)));
        columns.add(new OEColumn("audit_line_name", "audit line name", BaseFields.varchar(128)));

        if (cursor.moveToFirst()) {
            do {
                row = new OEDataRow();
                int i = 0;
                for (OEColumn col : columns) {
                    row.put(col.getName(), cursor.getString(i));
                    i++;
                }


                data.add(row);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // to  clear the layout


        String categName = "";
        dataLayout.removeAllViews();
        int counter = 0;
        if (data.size() > 0) {
            for (OEDataRow productRow : data) {
                counter++;
                LinearLayout dynamicLayout = (LinearLayout) ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.trax_visibility_summary_list_item, null);

                TextView productName = dynamicLayout.findViewById(R.id.productName);
                TextView sosValue = dynamicLayout.findViewById(R.id.sosValue);
                TextView categoryName = dynamicLayout.findViewById(R.id.categoryName);
                // The competitor name is preferred. Failing that, the line's own name is shown in
                // pink, and with neither, a pink "Not Set" is shown.
                if (productRow.hasField("competitor_name")) {
                    productName.setText(productRow.getString("competitor_name"));
                } else if (productRow.hasField("audit_line_name")) {
                    productName.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                    productName.setText(productRow.getString("audit_line_name"));
                } else {
                    productName.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                    productName.setText("Not Set");
                }

                // sos goes through MathHelper.roundConfig and gets a "%" suffix. A missing sos
                // shows "0" without the suffix.
                if (productRow.hasField("sos")) {
                    sosValue.setText(MathHelper.roundConfig(productRow.getString("sos")) + "%");
                } else {
                    sosValue.setText("0");
                }

                // A category heading appears on the first row and on any row whose category
                // differs (ignoring case) from the row before it. For example, categories A, A, B
                // put headings on rows 1 and 3. This relies on the query's ordering to keep a
                // category's lines next to each other.
                if (counter == 1) {
                    if (productRow.hasField("category_name")) {
                        categoryName.setText(productRow.getString("category_name"));
                    } else {
                        categoryName.setText("Not Set");
                        categoryName.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                    }
                    // categName is set from the raw category_name even when "Not Set" was
                    // displayed, so a following row with the same missing name hides its heading.
                    categName = productRow.getString("category_name");
                } else {
                    if (categName.equalsIgnoreCase(productRow.getString("category_name"))) {
                        categoryName.setVisibility(View.GONE);
                    } else {
                        // A changed but empty category name is shown as a pink "Not Set" heading.
                        if (productRow.getString("category_name").equalsIgnoreCase("")) {
                            categoryName.setText("Not Set");
                            categoryName.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                            categName = productRow.getString("category_name");
                        } else {
                            categoryName.setText(productRow.getString("category_name"));
                            categName = productRow.getString("category_name");
                        }
                        categoryName.setVisibility(View.VISIBLE);
                    }
                }

                dataLayout.addView(dynamicLayout);
            }
        } else {
            // The popup has not been shown yet at this point. The early return skips the dimming
            // and the listeners.
            popupWindow.dismiss();
            BaseFragment.ShowAlertDialog(mContext, "NO Audit Available.", "Audit Lines are not available for this Audit Session.\nKindly Check with Support team.");
            return;
        }

        popupWindow.setFocusable(true);
        // Dims the main frame behind the popup. The dismiss listener below sets the alpha back to
        // 0.
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        closeButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                popupWindow.dismiss();
            }
        });
        // showAtLocation is posted to the drawer layout's queue rather than called directly, so it
        // runs once the current UI work has finished.
        new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
    }


    /**
     * Shows the session's volume, market share and growth for each product template, under
     * category headings, with the session's month as the title. The month comes from the session's
     * period_id, or from JcPeriodDB.getMonthPeriodId when the session has none. Unlike the other
     * popups, there is no empty-data check, so a session with no lines opens an empty list.
     */
    private void showSmileVolumePopup(Context mContext, int session_id) throws Exception {
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.smile_volume_summary_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        ImageView closeButton = popupView.findViewById(R.id.policypopup_close);

        ImageView previousMonth = popupView.findViewById(R.id.previous_month);
        ImageView nextMonth = popupView.findViewById(R.id.next_month);

        TextView monthName = popupView.findViewById(R.id.monthName);
        TextView heading = popupView.findViewById(R.id.heading);
        LinearLayout dataLayout = popupView.findViewById(R.id.dataLayout);
        heading.setText("");

        RetailAuditLineDB auditLineDB = new RetailAuditLineDB(mContext);

        OEDataRow sessionRow = new RetailAuditSessionDB(mContext).select(session_id);
        int periodId = 0;
        if (sessionRow.hasField("period_id")) {
            periodId = sessionRow.getM2ORecord("period_id").getID();
        } else {
            periodId = JcPeriodDB.getMonthPeriodId(mContext);
        }
        OEDataRow periodRow = new JcPeriodDB(mContext).select(periodId);
        monthName.setText(periodRow.getString("name"));

        // Both month arrows are hidden, so the popup stays on the session's own period.
        nextMonth.setVisibility(View.GONE);
        previousMonth.setVisibility(View.GONE);

        // The template and its category come from ral.template_id. The variant is matched to
        // product_attribute_value by name rather than by id.
        String selectQuery = "select ral.*, pp.product_tmpl_id as template_id, pav.id as variant_id, pav.name as variant_name, pt.default_code as template_name, pp.categ_id, pc.name as category_name from retail_audit_line ral left join product_attribute_value pav on pav.name = ral.variant_name left join product_product pp on pp.id = ral.product_id left join product_template pt on pt.id = ral.template_id left join product_category pc on pc.id = pt.categ_id  where ral.session_id = " + session_id + " order by pc.sequence ";
        Cursor cursor = new RetailAuditLineDB(mContext).RawQuery(selectQuery);
        OEDataRow row;
        List<OEDataRow> data = new ArrayList<>();
        // The model columns and default columns are extended with the six joined aliases, and
        // createRowData fills each one from the cursor.
        List<OEColumn> columns = auditLineDB.getModelColumns();
        columns.addAll(auditLineDB.getDefaultCols());
        columns.add(new OEColumn("template_id", "Template ID", BaseFields.varchar(128)));
        columns.add(new OEColumn("variant_id", "Variant ID", BaseFields.varchar(128)));
        columns.add(new OEColumn("variant_name", "Variant Name", BaseFields.varchar(128)));
        columns.add(new OEColumn("template_name", "Template Name", BaseFields.varchar(128)));
        columns.add(new OEColumn("categ_id", "Category ID", BaseFields.varchar(128)));
        columns.add(new OEColumn("category_name", "Category Name", BaseFields.varchar(128)));

        if (cursor.moveToFirst()) {
            do {
                row = new OEDataRow();
                for (OEColumn col : columns) {
                    row.put(col.getName(), auditLineDB.createRowData(col, cursor));
                }
                data.add(row);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // to  clear the layout


        String categName = "";
        dataLayout.removeAllViews();
        int counter = 0;
        for (OEDataRow productRow : data) {
            counter++;
            LinearLayout dynamicLayout = (LinearLayout) ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.smile_volume_summary_list_item, null);

            TextView productName = dynamicLayout.findViewById(R.id.productName);
            TextView volumeValue = dynamicLayout.findViewById(R.id.volumeValue);
            TextView marketShareValue = dynamicLayout.findViewById(R.id.marketShareValue);
            TextView growthValue = dynamicLayout.findViewById(R.id.growthValue);
            TextView categoryName = dynamicLayout.findViewById(R.id.categoryName);

            // The template's default_code is preferred as the product name. Failing that, the
            // line's name is shown in pink, otherwise "Error Product Name".
            if (productRow.hasField("template_name")) {
                productName.setText(productRow.getString("template_name"));
            } else if (productRow.hasField("name")) {
                productName.setText(productRow.getString("name"));
                productName.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
            } else {
                productName.setText("Error Product Name");
            }

            if (productRow.hasField("volume")) {
                volumeValue.setText(productRow.getString("volume"));
            } else {
                volumeValue.setText("0");
            }

            // ms and growth are read as integers before "%" is added, so the values are shown
            // without decimals.
            if (productRow.hasField("ms")) {
                marketShareValue.setText(productRow.getInt("ms") + "%");
            } else {
                marketShareValue.setText("0%");
            }

            // Negative growth is pink and positive growth is green. Zero keeps the layout colour,
            // so growth -5 shows "-5%" in pink.
            if (productRow.hasField("growth")) {
                if (productRow.getInt("growth") < 0) {
                    growthValue.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                } else if (productRow.getInt("growth") > 0) {
                    growthValue.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                }
                growthValue.setText(productRow.getInt("growth") + "%");
            } else {
                growthValue.setText("0%");
            }


            // Same heading rule as the visibility popup: shown on the first row and whenever the
            // category name changes from the previous row, ignoring case.
            if (counter == 1) {
                categoryName.setText(productRow.getString("category_name"));
                categName = productRow.getString("category_name");
            } else {
                if (categName.equalsIgnoreCase(productRow.getString("category_name"))) {
                    categoryName.setVisibility(View.GONE);
                } else {
                    categoryName.setText(productRow.getString("category_name"));
                    categName = productRow.getString("category_name");
                    categoryName.setVisibility(View.VISIBLE);
                }
            }

            dataLayout.addView(dynamicLayout);
        }


        popupWindow.setFocusable(true);
        // Dims the main frame while the popup is open. Both the close button and the dismiss
        // listener end in the listener, which sets the alpha back to 0.
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        closeButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                popupWindow.dismiss();
            }
        });
        new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Shows the session's lines as category cards with opening stock and market share, front
     * facing and share of shelf, line of display, closing and inward quantities. period is not
     * read here. With addGrouping true, lines are aggregated by product and competitor. Otherwise
     * every raw line is listed. Any exception, such as malformed custom_config JSON, is only
     * logged and the popup is not shown.
     */
    private void showMarketShareReport(Context mContext, int session_id, int period, boolean addGrouping) {
        try {
            OEDataRow sessionRow = new RetailAuditSessionDB(mContext).select(session_id);
            boolean show_sos = false;
            boolean show_lod = false;
            boolean show_stock = false;
            // Each of sos, lod and stock is true unless custom_config explicitly sets it false.
            // For example, {"sos":false} hides only the front-facing column, and a session with no
            // custom_config shows all three columns.
            if (sessionRow.hasField("custom_config")) {
                JSONObject customConf = new JSONObject(sessionRow.getString("custom_config"));
                if (customConf.has("sos")) {
                    show_sos = customConf.getBoolean("sos");
                } else {
                    show_sos = true;
                }
                if (customConf.has("lod")) {
                    show_lod = customConf.getBoolean("lod");
                } else {
                    show_lod = true;
                }
                if (customConf.has("stock")) {
                    show_stock = customConf.getBoolean("stock");
                } else {
                    show_stock = true;
                }
            } else {
                show_sos = true;
                show_lod = true;
                show_stock = true;
            }
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.custom_audit_summary_popup, null);
            Button closeButton = popupView.findViewById(R.id.closeButton);

            TextView lblMarketShare = popupView.findViewById(R.id.volumeHeading);
            TextView lblFrontFacing = popupView.findViewById(R.id.sosHeading);
            TextView lblLOD = popupView.findViewById(R.id.lodHeading);
            TextView lblClosing = popupView.findViewById(R.id.closingHeading);
            TextView lblInward = popupView.findViewById(R.id.inwardHeading);

            LinearLayout dataLayout = popupView.findViewById(R.id.dataLayout);
            // The volume column is relabelled "Opn" and is shown or hidden by the stock flag, not
            // by a volume flag.
            lblMarketShare.setText("Opn");
            lblFrontFacing.setText(LabelConfigModel.FrontFacing);
            lblLOD.setText(LabelConfigModel.LineOfDisplay);

            if (show_stock) {
                lblMarketShare.setVisibility(View.VISIBLE);
            } else {
                lblMarketShare.setVisibility(View.GONE);
            }

            if (show_lod) {
                lblLOD.setVisibility(View.VISIBLE);
            } else {
                lblLOD.setVisibility(View.GONE);
            }

            if (show_sos) {
                lblFrontFacing.setVisibility(View.VISIBLE);
            } else {
                lblFrontFacing.setVisibility(View.GONE);
            }

            // The closing and inward columns do not depend on custom_config and are always shown.
            lblClosing.setVisibility(View.VISIBLE);
            lblInward.setVisibility(View.VISIBLE);


            PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            RetailAuditLineDB lineDB = new RetailAuditLineDB(mContext);
            String select_query;
            List<OEDataRow> data = new ArrayList<>();
            List<OEColumn> columns = new ArrayList<>();
            if (addGrouping) {
                // Groups lines by product_id. sos, ms and lod are averaged as sum over count.
                // Example: three lines for one product with sos 30, 40 and 50 give 120 / 3 = 40.
                // volume, growth, front_facing, closing_qty and inward_qty are summed, and
                // availability takes the maximum. Lines with no product_id are kept apart by
                // competitor and competitor product.
                select_query = "select pc.name as categ_name,session_id,ral.brand_id,ral.categ_id,ral.template_id, product_id,pp.default_code as default_code, variant_name, ral.name as name,  (sum(sos)/count(*)) as sos, sum(ral.volume) as volume,sum(growth) as growth,(sum(ms)/count(*)) as ms,  max(availability) as availability, priority,competitor_id , comp_product_id, sum(front_facing) as front_facing, (sum(lod_value)/count(*)) as lod,  sum(lod_value) as lod_value, checkpoint_id, checkpoint_name,checkpoint_type, sum(closing_qty) as closing_qty, sum(inward_qty) as inward_qty,  (sum(lod_value)/count(DISTINCT(product_id))) as avgLOD from retail_audit_line ral  left join product_category pc on ral.categ_id = pc.id   left join product_product pp on ral.product_id = pp.id   where session_id = " + session_id + " group by product_id, competitor_id, comp_product_id ";
                // Every call in this file passes addGrouping as true, so this grouped query is the
                // one the popup uses.
                Cursor cursor = new RetailAuditLineDB(mContext).RawQuery(select_query);
                columns.add(new OEColumn("categ_name", "categ name", BaseFields.varchar(128)));
                // These columns repeat the select list's aliases so createRowData can fill each
                // one. Many-to-one columns are tied to the matching model's DB helper.
                columns.add(new OEColumn("session_id", "Session ID", BaseFields.manyToOne(new RetailAuditSessionDB(mContext))));
                columns.add(new OEColumn("brand_id", "Brand Id", BaseFields.manyToOne(new ProductBrandDB(mContext)), 1024));
                columns.add(new OEColumn("categ_id", "Categ Id", BaseFields.manyToOne(new ProductCatagoryDB(mContext)), 1024));
                columns.add(new OEColumn("template_id", "Template Id", BaseFields.manyToOne(new ProductTemplateDB(mContext)), 1024));
                columns.add(new OEColumn("product_id", "Product Id", BaseFields.manyToOne(new ProductsDB(mContext)), 1024));
                columns.add(new OEColumn("variant_name", "Variant Name", BaseFields.varchar(128)));
                columns.add(new OEColumn("name", "Name", BaseFields.varchar(256)));
                columns.add(new OEColumn("default_code", "Default Code", BaseFields.varchar(256)));
                columns.add(new OEColumn("sos", "sos", BaseFields.integer()));
                columns.add(new OEColumn("volume", "Quantity", BaseFields.integer()));
                columns.add(new OEColumn("growth", "Growth", BaseFields.integer()));
                columns.add(new OEColumn("ms", "Market Share", BaseFields.integer()));
                columns.add(new OEColumn("priority", "Priority", BaseFields.integer()));
                columns.add(new OEColumn("availability", "Availability", BaseFields.integer()));
                columns.add(new OEColumn("competitor_id", "Competitor ID", BaseFields.manyToOne(new ResCompetitorDB(mContext)), 1024));
                columns.add(new OEColumn("comp_product_id", "Competitor Product ID", BaseFields.manyToOne(new CompetitorProductDB(mContext)), 1024));
                columns.add(new OEColumn("front_facing", "Front Facing", BaseFields.integer()));
                columns.add(new OEColumn("lod", "LOD", BaseFields.varchar(50)));
                columns.add(new OEColumn("lod_value", "LOD Value", BaseFields.varchar(50)));
                columns.add(new OEColumn("checkpoint_id", "checkpoint ID", BaseFields.manyToOne(new PlanogramDB(mContext)), 1024));
                columns.add(new OEColumn("checkpoint_name", "checkpoint ID", BaseFields.varchar(50)));
                columns.add(new OEColumn("checkpoint_type", "checkpoint ID", BaseFields.varchar(50)));
                columns.add(new OEColumn("closing_qty", "Closing Quantity", BaseFields.numeric()));
                columns.add(new OEColumn("inward_qty", "Inward Quantity", BaseFields.numeric()));
                columns.add(new OEColumn("avgLOD", "Average LOD", BaseFields.numeric()));


                OEDataRow row;
                if (cursor.moveToFirst()) {
                    do {
                        row = new OEDataRow();
                        for (OEColumn col : columns) {
                            row.put(col.getName(), lineDB.createRowData(col, cursor));
                        }
                        data.add(row);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } else {
                // The ungrouped query returns every line of the session plus its category name,
                // ordered by categ_id.
                select_query = "select pc.name as categ_name, ral.* from retail_audit_line ral  left join product_category pc on ral.categ_id = pc.id  where session_id = " + session_id + " order by categ_id";
                Cursor cursor = new RetailAuditLineDB(mContext).RawQuery(select_query);
                columns.addAll(lineDB.getModelColumns());
                columns.addAll(lineDB.getDefaultCols());
                columns.add(new OEColumn("categ_name", "categ name", BaseFields.varchar(128)));

                OEDataRow row;
                if (cursor.moveToFirst()) {
                    do {
                        row = new OEDataRow();
                        for (OEColumn col : columns) {
                            row.put(col.getName(), lineDB.createRowData(col, cursor));
                        }
                        data.add(row);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }


            // The session row is selected again here after its first read at the top of the
            // method.
            OEDataRow sessionDetails = new RetailAuditSessionDB(mContext).select(session_id);


            dataLayout.removeAllViews();
            HashMap<String, OEDataRow> courseMap = new HashMap<>();
            // audit lines grouped by category id
            HashMap<Integer, List<OEDataRow>> parsedData = new HashMap<>();

            // Buckets the lines by their category's id. Each bucket keeps query order and becomes
            // one card.
            for (OEDataRow record : data) {
                if (parsedData.containsKey(record.getM2ORecord("categ_id").getID())) {
                    List<OEDataRow> temp = parsedData.get(record.getM2ORecord("categ_id").getID());
                    temp.add(record);
                } else {
                    List<OEDataRow> temp = new ArrayList<>();
                    temp.add(record);
                    parsedData.put(record.getM2ORecord("categ_id").getID(), temp);
                }
            }

            // HashMap iteration order is not defined, so cards may appear in any category order
            // regardless of the query's order.
            Iterator<Map.Entry<Integer, List<OEDataRow>>> iterator = parsedData.entrySet().iterator();
            // counter and categName carry across cards. Each card's rows share one category, so a
            // card's first row shows the heading unless the previous card had the same name,
            // ignoring case.
            int counter = 0;
            String categName = "";
            while (iterator.hasNext()) {
                Map.Entry<Integer, List<OEDataRow>> pair = iterator.next();
                LinearLayout categCardLayout = (LinearLayout) ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.smile_volume_categ_card, null);

                List<OEDataRow> pairs = pair.getValue();

                for (OEDataRow productRow : pairs) {
                    counter++;
                    LinearLayout dynamicLayout = (LinearLayout) ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_audit_summary_list_item, null);

                    TextView productName = dynamicLayout.findViewById(R.id.productName);
                    TextView volumeValue = dynamicLayout.findViewById(R.id.volumeValue);
                    TextView lodValue = dynamicLayout.findViewById(R.id.lodValue);
                    TextView sosValue = dynamicLayout.findViewById(R.id.sosValue);
                    TextView closingValue = dynamicLayout.findViewById(R.id.closingValue);
                    TextView inwardValue = dynamicLayout.findViewById(R.id.inwardValue);
                    TextView categoryName = dynamicLayout.findViewById(R.id.categoryName);

                    // Each row hides the same columns as the headers above, so the values stay
                    // under their headings.
                    if (show_stock) {
                        volumeValue.setVisibility(View.VISIBLE);
                    } else {
                        volumeValue.setVisibility(View.GONE);
                    }

                    if (show_lod) {
                        lodValue.setVisibility(View.VISIBLE);
                    } else {
                        lodValue.setVisibility(View.GONE);
                    }

                    if (show_sos) {
                        sosValue.setVisibility(View.VISIBLE);
                    } else {
                        sosValue.setVisibility(View.GONE);
                    }

                    closingValue.setVisibility(View.VISIBLE);
                    inwardValue.setVisibility(View.VISIBLE);

                    // Builds the product label from two feature flags. With both on it is
                    // "code-name". With only the name flag on it is "name". With neither it is
                    // "code - name". With only the code flag on it is just the code. A variant is
                    // then appended, so code "X1", name "Soap", variant "Red" with neither flag
                    // gives "X1 - Soap - Red".
                    String default_code = "";
                    if (productRow.hasField("default_code")) {
                        default_code = productRow.getString("default_code");
                    }
                    if (ModulesConfig.IsInstalled("feature_print_product_name", mContext)) {
                        if (ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                            default_code += "-" + productRow.getString("name");
                        } else {
                            default_code = productRow.getString("name");
                        }
                    } else {
                        if (!ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                            default_code += " - " + productRow.getString("name");
                        }
                    }

                    if (productRow.hasField("variant_name")) {
                        default_code += " - " + productRow.getString("variant_name");
                    }
                    productName.setText(default_code);

                    // Competitor lines are drawn in the login colour and own-brand lines in the
                    // heading colour.
                    if (productRow.hasField("competitor_id")) {
                        productName.setTextColor(mContext.getResources().getColor(R.color.login));
                    } else {
                        productName.setTextColor(mContext.getResources().getColor(R.color.colorHeading));
                    }


                    // The market share goes under the volume in parentheses, so volume 12 with ms
                    // 30 shows "12\n(30%)". Without a volume, "0" is shown even if ms exists.
                    if (productRow.hasField("volume")) {
                        String valuez = productRow.getString("volume");

                        if (productRow.hasField("ms")) {
                            valuez += "\n(" + productRow.getString("ms") + "%)";
                        }
                        volumeValue.setText(valuez);
                    } else {
                        volumeValue.setText("0");
                    }


                    // Closing and inward quantities are shown as integers. Missing values show
                    // "0".
                    if (productRow.hasField("closing_qty")) {
                        closingValue.setText(productRow.getInt("closing_qty") + "");
                    } else {
                        closingValue.setText("0");
                    }

                    if (productRow.hasField("inward_qty")) {
                        inwardValue.setText(productRow.getInt("inward_qty") + "");
                    } else {
                        inwardValue.setText("0");
                    }


                    // Front facing is shown with the share of shelf under it, for example
                    // "4\n(25%)".
                    if (productRow.hasField("front_facing")) {
                        String valuezz = productRow.getString("front_facing");
                        if (productRow.hasField("sos")) {
                            valuezz += "\n(" + productRow.getString("sos") + "%)";
                        }
                        sosValue.setText(valuezz);
                    } else {
                        sosValue.setText("0");
                    }

                    // Any line-of-display value other than "Eye Level" is drawn in pink. A missing
                    // value shows "NA".
                    if (productRow.hasField("lod")) {
                        lodValue.setText(productRow.getString("lod"));
                        if (!productRow.getString("lod").equalsIgnoreCase("Eye Level")) {
                            lodValue.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                        } else {
                            lodValue.setTextColor(mContext.getResources().getColor(R.color.colorHeading));
                        }
                    } else {
                        lodValue.setText("NA");
                    }

                    if (counter == 1) {
                        categoryName.setText(productRow.getString("categ_name"));
                        categName = productRow.getString("categ_name");
                    } else {
                        if (categName.equalsIgnoreCase(productRow.getString("categ_name"))) {
                            categoryName.setVisibility(View.GONE);
                        } else {
                            categoryName.setText(productRow.getString("categ_name"));
                            categName = productRow.getString("categ_name");
                            categoryName.setVisibility(View.VISIBLE);
                        }
                    }

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // setMargins takes pixel values, so this spacing does not scale with screen
                    // density.
                    params.setMargins(8, 12, 8, 8);
                    dynamicLayout.setLayoutParams(params);
                    categCardLayout.addView(dynamicLayout);
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(8, 12, 8, 8);
                categCardLayout.setLayoutParams(params);
                dataLayout.addView(categCardLayout);

            }

            // No foreground dimming is applied here. The close button and the dismiss listener
            // still set the foreground alpha to 0.
            new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {

                    popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);
                }
            });


            popupWindow.setFocusable(true);


            closeButton.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                }
            });


            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                }
            });
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * Shows the session's overall score, up to five bucket scores, and a grid of availability with
     * one column per variant and one row per product template under category header rows. If the
     * session has no usable lines, an alert is shown instead of the grid.
     */
    private void showSummaryPopUp(Context mContext, int session_id) throws Exception {
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.audit_summary_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        ImageView closeButton = popupView.findViewById(R.id.policypopup_close);
        TableView tableView = popupView.findViewById(R.id.tableview);

        TextView scoreVal = popupView.findViewById(R.id.scoreVal);
        TextView heading = popupView.findViewById(R.id.heading);
        RelativeLayout p1Layout = popupView.findViewById(R.id.p1Layout);
        RelativeLayout p2Layout = popupView.findViewById(R.id.p2Layout);
        RelativeLayout p3Layout = popupView.findViewById(R.id.p3Layout);
        RelativeLayout p4Layout = popupView.findViewById(R.id.p4Layout);
        RelativeLayout p5Layout = popupView.findViewById(R.id.p5Layout);
        TextView p1Score = popupView.findViewById(R.id.p1Score);
        TextView p2Score = popupView.findViewById(R.id.p2Score);
        TextView p3Score = popupView.findViewById(R.id.p3Score);
        TextView p4Score = popupView.findViewById(R.id.p4Score);
        TextView p5Score = popupView.findViewById(R.id.p5Score);
        TextView p1Label = popupView.findViewById(R.id.p1Label);
        TextView p2Label = popupView.findViewById(R.id.p2Label);
        TextView p3Label = popupView.findViewById(R.id.p3Label);
        TextView p4Label = popupView.findViewById(R.id.p4Label);
        TextView p5Label = popupView.findViewById(R.id.p5Label);
        p1Label.setText(LabelConfigModel.p1);
        p2Label.setText(LabelConfigModel.p2);
        p3Label.setText(LabelConfigModel.p3);
        p4Label.setText(LabelConfigModel.p4);
        p5Label.setText(LabelConfigModel.p5);
        TextView date = popupView.findViewById(R.id.date);

        heading.setText("");

        // The ordering by variant sequence decides the column order, because columns are added in
        // the order variant names first appear.
        String selectQuery = "select ral.*, pp.product_tmpl_id as template_id, pav.id as variant_id, pav.name as variant_name, pt.default_code as template_name, pp.categ_id, pc.name as category_name, coalesce(pc.sequence,0) as category_sequence from retail_audit_line ral left join product_attribute_value pav on pav.name = ral.variant_name left join product_product pp on pp.id = ral.product_id left join product_template pt on pt.id = pp.product_tmpl_id left join product_category pc on pc.id = pp.categ_id  where ral.session_id = " + session_id + " order by pav.sequence, pc.sequence, pp.sequence, pp.categ_id";
        Cursor cursor = new RetailAuditLineDB(mContext).RawQuery(selectQuery);

        RetailAuditLineDB auditLineDB = new RetailAuditLineDB(mContext);
        OEDataRow row;
        OEDataRow sessionRow = new RetailAuditSessionDB(mContext).select(session_id);
        // The session's score is shown as a percentage, or "0%" if it has none.
        if (sessionRow.hasField("score")) {
            scoreVal.setText(sessionRow.getString("score") + "%");
        } else {
            scoreVal.setText("0%");
        }

        // Each key P1 to P5 found in score_json fills its score with a "%" suffix, and a missing
        // key hides that bucket's layout. Without score_json, all five layouts stay visible with
        // the layout's own text.
        if (sessionRow.hasField("score_json")) {
            JSONObject jsonObject = new JSONObject(sessionRow.getString("score_json"));
            if (jsonObject.has("P5")) {
                p5Score.setText(jsonObject.getString("P5") + "%");
            } else {
                p5Layout.setVisibility(View.GONE);
            }

            if (jsonObject.has("P4")) {
                p4Score.setText(jsonObject.getString("P4") + "%");
            } else {
                p4Layout.setVisibility(View.GONE);
            }

            if (jsonObject.has("P3")) {
                p3Score.setText(jsonObject.getString("P3") + "%");
            } else {
                p3Layout.setVisibility(View.GONE);
            }

            if (jsonObject.has("P2")) {
                p2Score.setText(jsonObject.getString("P2") + "%");
            } else {
                p2Layout.setVisibility(View.GONE);
            }

            if (jsonObject.has("P1")) {
                p1Score.setText(jsonObject.getString("P1") + "%");
            } else {
                p1Layout.setVisibility(View.GONE);
            }


        }
        // Unlike the list item, the date is passed to getDisplayDay without a time part appended.
        date.setText(OEDate.getDisplayDay(sessionRow.getString("date")));

        List<OEDataRow> data = new ArrayList<>();
        List<OEColumn> columns = auditLineDB.getModelColumns();
        columns.addAll(auditLineDB.getDefaultCols());
        columns.add(new OEColumn("template_id", "Template ID", BaseFields.varchar(128)));
        columns.add(new OEColumn("variant_id", "Variant ID", BaseFields.varchar(128)));
        columns.add(new OEColumn("variant_name", "Variant Name", BaseFields.varchar(128)));
        columns.add(new OEColumn("template_name", "Template Name", BaseFields.varchar(128)));
        columns.add(new OEColumn("categ_id", "Category ID", BaseFields.varchar(128)));
        columns.add(new OEColumn("category_name", "Category Name", BaseFields.varchar(128)));
        columns.add(new OEColumn("category_sequence", "Category Sequence", BaseFields.varchar(128)));

        if (cursor.moveToFirst()) {
            do {
                row = new OEDataRow();
                for (OEColumn col : columns) {
                    row.put(col.getName(), auditLineDB.createRowData(col, cursor));
                }
                data.add(row);
            } while (cursor.moveToNext());
        }
        cursor.close();

        List<String> columnHeaderList = new ArrayList<>();
        List<Integer> columnHeaderList_action_types = new ArrayList<>();
        List<String> rowHeaderList = new ArrayList<>();
        List<String> rowHeaderList_mids = new ArrayList<>();
        List<Integer> rowHeaderList_ids = new ArrayList<>();
        Map<Integer, List<OEDataRow>> category_sequence_map = new HashMap<>();

        // Collects each distinct variant name once, in the order it first appears, as the grid's
        // columns. Lines are also bucketed by category_sequence, which the query coalesces to 0
        // when a line has no category.
        if (data.size() > 0) {
            for (OEDataRow rec : data) {
                if (!columnHeaderList.contains(rec.getString("variant_name"))) {
                    columnHeaderList.add(rec.getString("variant_name"));
                }

                if (rec.hasField("category_sequence")) {
                    if (category_sequence_map.containsKey(rec.getInt("category_sequence"))) {
                        category_sequence_map.get(rec.getInt("category_sequence")).add(rec);
                    } else {
                        List<OEDataRow> temp = new ArrayList<>();
                        temp.add(rec);
                        category_sequence_map.put(rec.getInt("category_sequence"), temp);
                    }
                }
            }
        }

        // The TreeMap puts the buckets in ascending category_sequence order. Lines within a bucket
        // keep query order, and lines not placed in a bucket never get a grid row.
        TreeMap<Integer, List<OEDataRow>> sequenceMap = new TreeMap<>();
        sequenceMap.putAll(category_sequence_map);
        List<OEDataRow> rearrangedData = new ArrayList<>();
        for (Map.Entry<Integer, List<OEDataRow>> entry : sequenceMap.entrySet()) {
            rearrangedData.addAll(entry.getValue());
        }

        if (rearrangedData.size() > 0) {
            // each category gets a header row (template id "0", type 0) followed by its templates (type 1)
            for (OEDataRow rec : rearrangedData) {
                // Each template gets one row, and lines without a categ_id are skipped. A
                // category's first template is preceded by a header row keyed "0" with the
                // category name and action type 0. For example, category "Soap" with templates 11
                // and 12 gives keys "0", "11", "12" with types 0, 1, 1.
                if (rec.hasField("categ_id") && !rowHeaderList.contains(rec.getString("template_id"))) {
                    if (!rowHeaderList_ids.contains(rec.getInt("categ_id"))) {
                        rowHeaderList_ids.add(rec.getInt("categ_id"));
                        rowHeaderList.add("0");
                        rowHeaderList_mids.add(rec.getString("category_name"));
                        columnHeaderList_action_types.add(0);
                    }
                    rowHeaderList.add(rec.getString("template_id"));
                    rowHeaderList_mids.add(rec.getString("template_name"));
                    columnHeaderList_action_types.add(1);
                }
            }

            List<List<Cell>> cellList = new ArrayList<>();
            // Each cell takes the availability and priority of the first line whose template_id
            // and variant_name both match the row key and column, ignoring case. With no match the
            // cell is empty with priority 0. Every line is scanned for every cell, so the work
            // grows with rows × columns × lines.
            for (int i = 0; i < rowHeaderList.size(); i++) {
                List<Cell> cellRowList = new ArrayList<>();
                for (int j = 0; j < columnHeaderList.size(); j++) {
                    String result = "";
                    int priority = 0;
                    for (OEDataRow rec : data) {
                        if (rec.getString("template_id").equalsIgnoreCase(rowHeaderList.get(i)) && rec.getString("variant_name").equalsIgnoreCase(columnHeaderList.get(j))) {
                            result = rec.getString("availability");
                            if (rec.hasField("priority")) {
                                priority = rec.getInt("priority");
                            }
                            break;
                        }
                    }
                    // The cell id is the column index as text.
                    cellRowList.add(new Cell(j + "", result, priority, true, null));
                }
                cellList.add(cellRowList);
            }

            // rowHeaderList_mids gives the visible row labels, and rowHeaderList gives the
            // template keys used when matching cells.
            TableViewModel tableViewModel = new TableViewModel(mContext, rowHeaderList_mids, columnHeaderList_action_types, columnHeaderList, rowHeaderList, cellList, false);
            TableViewAdapter adapterz = new TableViewAdapter(mContext, tableViewModel, "Products", "");
            tableView.setAdapter(adapterz);
            adapterz.setAllItems(tableViewModel.getColumnHeaderList(), tableViewModel.getRowHeaderList(), cellList);
            // The show is posted to the drawer layout's queue, after the grid has been filled.
            new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {

                    popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);
                }
            });


        } else {
            // When no lines survive the bucketing, the popup is dismissed before it is shown, and
            // the foreground alpha is set to 0 before the alert.
            popupWindow.dismiss();
            new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            BaseFragment.ShowAlertDialog(mContext, "NO Audit Available.", "Audit Lines are not available for this Audit Session.\nKindly Check with Support team.");
        }
        // The close and dismiss listeners are attached on both branches. On the empty branch the
        // popup is never shown.
        popupWindow.setFocusable(true);
        closeButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                popupWindow.dismiss();
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
    }

    @Override
    public String setFragmentTitle() {
        return "Audits";
    }

}
