/*
 * Lists service requests in a tabbed, searchable list fragment. The list can be narrowed to one
 * partner asset passed in the arguments, or to a request-date range chosen in a popup. LoadData
 * picks one of three raw queries and relabels some statuses. It adds a turnaround figure to each
 * row before calling setDataList, and CreateListItemView then builds the view for each row. The
 * fields partner_asset_mid, filterApplied and filterWhere are shared by onCreateView, the filter
 * popup and LoadData, and together they decide which query runs. The Sync button, the sync-finish
 * callback and the filter OK button all reload through RefreshPage, and tapping a row opens the
 * detail fragment for that row's id.
 */
package com.renroza.salesdiary.servicemanagement;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.asset.PartnerAssetDB;
import com.renroza.salesdiary.asset.SaleAssetDB;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.hrleaves.HrCompanyHolidaysDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public class ServiceManagementHome extends BaseTabLayoutFragment {
    public static int UpdatedRecords = 0;
    Bundle bundle;

    Typeface openSanSemiBold, openSanReg, openSanBold;
    /**
     * Set to true by the filter OK button and never set back in the shown code. While it is true
     * and no partner asset is set, LoadData runs filterWhere instead of listing every request.
     */
    boolean filterApplied = false;
    /**
     * A where clause over req_date built by the filter popup from two day strings. It stays ""
     * until a filter has been applied once.
     */
    String filterWhere = "";
    /**
     * The rows last loaded. LoadData replaces this list and writes the status and tat fields into
     * its rows before passing it to setDataList.
     */
    List<OEDataRow> filteredList = new ArrayList<>();
    /**
     * Key of a partner asset, read from the arguments in onCreateView. When it is non-empty it
     * wins over the date filter in LoadData, so only that asset's requests are listed.
     */
    String partner_asset_mid = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Opens a date picker that starts at today's date and writes the chosen day into textView as
     * text, which changeTimeFormat later parses back into a date.
     */
    private static void showDayPicker(Context mContext, final TextView textView) {
        final Calendar calendar = Calendar.getInstance();
        int yy = calendar.get(Calendar.YEAR);
        int mm = calendar.get(Calendar.MONTH);
        int dd = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePicker = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months are 0-based, which matches the getMonths() index. Example: day
                // 5, month 0 gives "5 Jan <year>". changeTimeFormat parses this text with an
                // English locale, so the month names are taken in English too.
                textView.setText(dayOfMonth + " " + new DateFormatSymbols(Locale.ENGLISH).getMonths()[month].substring(0, 3) + " " + year);
            }
        }, yy, mm, dd);
        datePicker.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_base_tab_fragment_search, menu);
        menu.findItem(R.id.menu_base_tab_fragment_search).getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label and the two column names tell the base search which fields to match.
                // Results appear in mSearcListView, whose item clicks are wired in onCreateView.
                showOffscreenSearchLayout("Search by Ticket/Mobile", Arrays.asList("name", "customer_mobile"));
            }
        });
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * Sync, the sync-finish callback and the filter OK button all reload through this method,
     * which hands the work to the base class's LoadDataAndSetupTabs.
     */
    @Override
    public void RefreshPage() throws Exception {
        LoadDataAndSetupTabs();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            Bundle bundle = getArguments();
            // partner_asset_mid is taken only when the key is present, non-null and non-empty.
            // Otherwise it stays "", and LoadData lists all requests or the filtered ones.
            if (bundle != null && bundle.containsKey("partner_asset_mid") && bundle.getString("partner_asset_mid") != null && !bundle.getString("partner_asset_mid").equalsIgnoreCase("")) {
                partner_asset_mid = bundle.getString("partner_asset_mid");
            }
            openSanSemiBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            openSanReg = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
            openSanBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");

            // These two switches are set before super.onCreateView creates mView. The findViewById
            // and listener calls below need mView to exist.
            ShowAlldataInSeperateTab(true);
            EnableAsyncPageLoad(true);
            mView = super.onCreateView(inflater, container, savedInstanceState);
            setHasOptionsMenu(true);

            // An existing search list view is kept as it is. Only a null one is looked up in the
            // freshly built mView.
            if (mSearcListView == null)
                mSearcListView = (ListView) mView.findViewById(R.id.search_Listview);

            mSearcListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position,
                                        long id) {
                    // position indexes mFilteredDataList, the list behind the search results, not
                    // filteredList.
                    onListViewItemClicked(mFilteredDataList.get(position));
                }
            });

            (scope.main()).setOnBackPressed(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // Back first closes the search overlay when it is showing. Otherwise this
                    // handler unregisters itself and either passes back to the activity or opens
                    // the home fragment. The first bundle test reads the local arguments captured
                    // in onCreateView, and the second reads the field of the same name.
                    if (IsSearchVisible() != View.GONE) {
                        hideOffScreenSearchLayout();
                    } else if (bundle != null) {
                        (scope.main()).setOnBackPressed(null, null);
                        (scope.main()).onBackPressed();
                    }else if (ServiceManagementHome.this.bundle==null)
                    {
                        (scope.main()).setOnBackPressed(null, null);
                        (scope.main()).startHomeFragment();
                    }
                    else {
                        (scope.main()).setOnBackPressed(null, null);
                        (scope.main()).onBackPressed();
                    }
                }
            }, requireActivity());

            // Adds the Sync and Filter buttons to the base menu fragment.
            SetAditionalMenuButton();

        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure during setup shows this alert and still returns mView. mView is null if
            // the failure came before super.onCreateView ran.
            ShowAlertDialog(getActivity(), "Oops!", "Something went wrong . . ." + "contact support team !");
        }

        return mView;
    }

    @Override
    public void LoadData() {
        try {
            // The partner asset's key is turned into its local id, which is the value stored in
            // partner_asset_id. If that lookup or getInt fails, the outer catch runs and
            // setDataList is not called.
            if (!partner_asset_mid.equalsIgnoreCase("")) {
                OEDataRow partnerAsset = new PartnerAssetDB(mContext).select(partner_asset_mid);
                filteredList = new ServiceRequestsDB(mContext).selectRaw(" partner_asset_id = " + partnerAsset.getInt("id") + " Order By priority desc, req_date desc");
            } else if (!filterApplied) {
                // "id != 0" gives the raw select a condition to carry the ORDER BY. When a date
                // filter is applied, the branch below runs the filter's where clause again instead.
                // filterApplied is never reset here, so the filter stays in force for later
                // refreshes and syncs, and they show the fresh rows within its dates.
                filteredList = new ServiceRequestsDB(mContext).selectRaw(" id != 0 Order By priority desc, req_date desc");
            } else {
                filteredList = new ServiceRequestsDB(mContext).selectRaw(filterWhere, " order by priority desc, req_date desc");
            }
            // For example, a row with status "resolved" and a non-empty closing_reason becomes
            // "Closed", and an "inprogress" row with a non-empty delayed_reason becomes "ON HOLD".
            // After relabelling, a Closed row no longer matches the "resolved" checks in
            // CreateListItemView. It therefore shows the Time Elapsed label and no resolved
            // details.
            for (int i = 0; i < filteredList.size(); i++) {
                if (filteredList.get(i).hasField("status") && filteredList.get(i).getString("status").equalsIgnoreCase("resolved") && filteredList.get(i).hasField("closing_reason") && !filteredList.get(i).getString("closing_reason").equalsIgnoreCase("")) {
                    filteredList.get(i).put("status", "Closed");
                } else if (filteredList.get(i).hasField("status") && filteredList.get(i).getString("status").equalsIgnoreCase("inprogress") && filteredList.get(i).hasField("delayed_reason") && !filteredList.get(i).getString("delayed_reason").equalsIgnoreCase("")) {
                    filteredList.get(i).put("status", "ON HOLD");
                }
                // Turnaround time in days, leaving out Sundays and company holidays
                try {
                    OEDataRow serviceTickets = filteredList.get(i);
                    List<OEDataRow> holidays;
                    int days = 0;
                    int tatDays = 0;
                    // Closed requests are measured from req_date to service_closed, and open ones
                    // from req_date to today from OEDate.getLocalDay(). The Sunday count and the
                    // number of holiday rows whose day falls in that range are subtracted from the
                    // day difference. For example, 10 days minus 1 Sunday minus 1 holiday stores
                    // "8 Days".
                    if (serviceTickets.hasField("service_closed")) {
                        // Holiday days are compared as yyyy-mm-dd text against the stored request
                        // and close date strings, and both bounds are inclusive.
                        holidays = new HrCompanyHolidaysDB(mContext).selectRaw("strftime('%Y-%m-%d',date) >= '" + serviceTickets.getString("req_date") + "' AND strftime('%Y-%m-%d',date) <= '" + serviceTickets.getString("service_closed") + "'");
                        days = OEDate.getDifferenceInDays(serviceTickets.getString("req_date"), serviceTickets.getString("service_closed"));
                        // The substring(0,10) calls need dates of at least ten characters. A
                        // shorter value throws and is caught below, so only that row is left
                        // without a TAT value.
                        long sundays = OEDate.countSundaysBetweenDates(serviceTickets.getString("req_date").substring(0,10), serviceTickets.getString("service_closed").substring(0,10));
                        tatDays = days - (int) sundays - holidays.size();
                    } else {
                        holidays = new HrCompanyHolidaysDB(mContext).selectRaw("strftime('%Y-%m-%d',date) >= '" + serviceTickets.getString("req_date") + "' AND strftime('%Y-%m-%d',date) <= '" + OEDate.getLocalDay() + "'");
                        days = OEDate.getDifferenceInDays(serviceTickets.getString("req_date"), OEDate.getLocalDay());
                        long sundays = OEDate.countSundaysBetweenDates(serviceTickets.getString("req_date").substring(0,10), OEDate.getLocalDay());
                        tatDays = days - (int) sundays - holidays.size();
                    }
                    // Stored as text with the suffix " Days", ready for the TAT or Time Elapsed
                    // label in CreateListItemView. When the calculation above throws, nothing is
                    // put for this row.
                    filteredList.get(i).put("tat", tatDays + " Days");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Only rows that made it through the loop reach the list. An exception before this
            // point skips the call entirely.
            setDataList(filteredList);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public Object databaseHelper(Context context) throws Exception {
        // The base list uses ServiceRequestsDB as its model.
        return new ServiceRequestsDB(context);
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // This fragment adds no drawer entries.
        return new ArrayList<>();
    }

    public void SetAditionalMenuButton() {
        // The menu fragment is set up first, so AddMenuButton has somewhere to put the two
        // buttons.
        initMenuFragment();
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // The first callable runs the work behind the progress message "Fetching
                    // service requests..", and the second reloads the page when that work ends.
                    // Service types are downloaded before requests are synced, because
                    // CreateListItemView looks up each row's type in ServiceTypesDB to show its
                    // name and OTP badge.
                    PerformAsyncTask(mContext, "Fetching service requests..", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            ServiceTypesDB.DownloadServiceTypes(mContext);
                            ServiceRequestsDB.performServiceSync(mContext);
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
                    aLog.error(ex);
                }
                // The menu closes right after the task is started, not when the sync finishes. It
                // also closes if starting the task threw.
                closeMenuFragment();
            }
        });
        AddMenuButton("Filter", R.drawable.filter_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // Opens the date-range popup. Picking and applying a range sets filterApplied
                    // and filterWhere, which LoadData reads.
                    showDateFilter();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    aLog.error(ex);
                }
                closeMenuFragment();
            }
        });
    }

    @Override
    public View CreateListItemView(View itemView, OEDataRow row) {
        try {
            // A new row view is inflated on every call, whatever itemView was passed in. The
            // holder is stored as the tag, and the asset and type lookups below run again for each
            // row shown.
            ViewHolder viewHolder = new ViewHolder();
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView = vi.inflate(R.layout.service_management_list_item, null);
            itemView.setTag(viewHolder);
            viewHolder.ticketNumberValue = (TextView) itemView.findViewById(R.id.ticketNumberValue);
            viewHolder.commentValue = (TextView) itemView.findViewById(R.id.commentValue);
            viewHolder.requestedDate = (TextView) itemView.findViewById(R.id.requestedDate);
            viewHolder.typeValue = (TextView) itemView.findViewById(R.id.typeValue);
            viewHolder.customerNameValue = (TextView) itemView.findViewById(R.id.customerNameValue);
            viewHolder.otpVerified = (TextView) itemView.findViewById(R.id.otpVerified);
            viewHolder.resolvedStatusLayout = (LinearLayout) itemView.findViewById(R.id.resolvedStatusLayout);
            viewHolder.commentLayout = (LinearLayout) itemView.findViewById(R.id.commentLayout);
            viewHolder.serviceAmountValue = (TextView) itemView.findViewById(R.id.serviceAmountValue);
            viewHolder.seFeedback = (TextView) itemView.findViewById(R.id.seFeedback);
            viewHolder.scheduledDaysAgo = (TextView) itemView.findViewById(R.id.scheduledDaysAgo);
            viewHolder.assetNameLayout = itemView.findViewById(R.id.assetNameLayout);
            viewHolder.assetNameValue = itemView.findViewById(R.id.assetNameValue);
            viewHolder.quickPriority = (ImageView) itemView.findViewById(R.id.quickPriority);
            viewHolder.closingReasonLayout = itemView.findViewById(R.id.closingReasonLayout);
            viewHolder.closingReasonValue = itemView.findViewById(R.id.closingReasonValue);
            viewHolder.layoutDelay = itemView.findViewById(R.id.layoutDelay);
            viewHolder.delayReason = itemView.findViewById(R.id.delayReason);
            viewHolder.resolvedDateLayout = itemView.findViewById(R.id.resolvedDateLayout);
            viewHolder.resolvedDate = itemView.findViewById(R.id.resolvedDate);
            // The priority icon starts hidden and shows only for a positive priority. A priority
            // of 1 shows one star and 2 shows two, while any other positive value, such as 2.5 or
            // 4, shows the three-star drawable.
            viewHolder.quickPriority.setVisibility(View.GONE);
            if (row.hasField("closing_reason") && !row.getString("closing_reason").equalsIgnoreCase("")){
                viewHolder.closingReasonLayout.setVisibility(View.VISIBLE);
                viewHolder.closingReasonValue.setText(row.getString("closing_reason"));
            }
            else
            {
                viewHolder.closingReasonLayout.setVisibility(View.GONE);
            }
            if (row.hasField("priority") && row.getFloat("priority") != 0 && row.getFloat("priority") > 0){
                viewHolder.quickPriority.setVisibility(View.VISIBLE);

                if (row.getFloat("priority") == 1) {
                    viewHolder.quickPriority.setImageResource(R.drawable.ic_priority_star_1);
                } else if (row.getFloat("priority") == 2) {
                    viewHolder.quickPriority.setImageResource(R.drawable.ic_priority_star_2);
                } else {
                    viewHolder.quickPriority.setImageResource(R.drawable.ic_priority_star_3);
                }
            }

            // This test matches only rows that LoadData relabelled "ON HOLD" and that also carry
            // delayed_on. The text shown comes from delayed_reason.
            if (row.hasField("status") && row.getString("status").equalsIgnoreCase("ON HOLD") && row.hasField("delayed_on")){
                viewHolder.layoutDelay.setVisibility(View.VISIBLE);
                viewHolder.delayReason.setText("Reason : "+row.getString("delayed_reason"));
            }
            else {
                viewHolder.layoutDelay.setVisibility(View.GONE);
            }
            if (row.hasField("name")) {
                viewHolder.ticketNumberValue.setText("#" + row.getString("name"));
                viewHolder.ticketNumberValue.setVisibility(View.VISIBLE);
            } else {
                viewHolder.ticketNumberValue.setVisibility(View.GONE);
            }

            // The asset name takes two lookups: the partner asset by its many2one id, then that
            // asset's asset_id in SaleAssetDB. If either lookup finds nothing, the asset name row
            // is hidden.
            if (row.hasField("partner_asset_id")) {
                OEDataRow partnerAsset = new PartnerAssetDB(mContext).select(row.getM2ORecord("partner_asset_id").getID());
                if (partnerAsset != null) {
                    // A missing sale asset hides the asset name row.
                    OEDataRow saleAsset = new SaleAssetDB(mContext).select(partnerAsset.getM2ORecord("asset_id").getID());
                    if (saleAsset != null)
                        viewHolder.assetNameValue.setText(saleAsset.getString("name"));
                    else
                        viewHolder.assetNameLayout.setVisibility(View.GONE);
                } else {
                    viewHolder.assetNameLayout.setVisibility(View.GONE);
                }

            } else {
                viewHolder.assetNameLayout.setVisibility(View.GONE);
            }

            if (row.hasField("customer_comments")) {
                viewHolder.commentValue.setText(row.getString("customer_comments"));
                viewHolder.commentLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.commentLayout.setVisibility(View.GONE);
            }

            if (row.hasField("req_date")) {
                // Only the part before the first space of the local date is kept, so any
                // time-of-day part is dropped. Rows without req_date show "NA".
                viewHolder.requestedDate.setText(row.getLocalDate("req_date").split(" ")[0]);

            } else {
                viewHolder.requestedDate.setText("NA");

            }
            // The resolved date row appears only when service_closed is present, and it is shown
            // in the same date-only form as the request date.
            if (row.hasField("service_closed")) {
                viewHolder.resolvedDate.setText(row.getLocalDate("service_closed").split(" ")[0]);
                viewHolder.resolvedDateLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.resolvedDate.setText("NA");
                viewHolder.resolvedDateLayout.setVisibility(View.GONE);

            }
            // The same tat value is labelled "TAT:" for rows still marked resolved and "Time
            // Elapsed:" for every other status, including the relabelled Closed and ON HOLD rows.
            if (row.hasField("tat")) {
                viewHolder.scheduledDaysAgo.setVisibility(View.VISIBLE);
                if (row.hasField("status") && row.getString("status").equalsIgnoreCase("resolved")){
                    viewHolder.scheduledDaysAgo.setText("TAT:" + row.getString("tat"));
                }
                else {
                    viewHolder.scheduledDaysAgo.setText("Time Elapsed:" + row.getString("tat"));
                }
            } else {
                viewHolder.scheduledDaysAgo.setVisibility(View.GONE);
            }
            // The type name is upper-cased. The OTP badge appears only when the type has
            // verify_otp set, and it is green when otp_verified is true and red otherwise. When
            // the type is missing, the text is "NA" and the badge keeps the visibility the layout
            // gives it.
            if (row.hasField("type_id")) {
                ServiceTypesDB typesDB = new ServiceTypesDB(mContext);
                OEDataRow type = typesDB.select(row.getM2ORecord("type_id").getID());
                if (type != null) {
                    viewHolder.typeValue.setText(type.getString("name").toUpperCase());
                    if (type.hasField("verify_otp") && type.getBoolean("verify_otp")) {
                        viewHolder.otpVerified.setVisibility(View.VISIBLE);
                        if (row.getBoolean("otp_verified")) {
                            viewHolder.otpVerified.setText("OTP Verified");
                            viewHolder.otpVerified.setBackground(mContext.getResources().getDrawable(R.drawable.green_rounded));
                        } else {
                            viewHolder.otpVerified.setText("OTP UnVerified");
                            viewHolder.otpVerified.setBackground(mContext.getResources().getDrawable(R.drawable.red_rounded));

                        }
                    } else
                        viewHolder.otpVerified.setVisibility(View.GONE);
                } else {
                    viewHolder.typeValue.setText("NA");
                }

            } else {
                viewHolder.typeValue.setText("NA");
            }


            // The service amount and engineer comments appear only for a "resolved" status,
            // matched in any case, and either one shows "Not set" when its field is absent. For
            // other statuses the block keeps the visibility the layout gives it.
            if (row.getString("status").equalsIgnoreCase("resolved")) {
                viewHolder.resolvedStatusLayout.setVisibility(View.VISIBLE);
                if (row.hasField("service_amt"))
                    viewHolder.serviceAmountValue.setText(row.getString("service_amt"));
                else
                    viewHolder.serviceAmountValue.setText("Not set");

                if (row.hasField("se_comments"))
                    viewHolder.seFeedback.setText(row.getString("se_comments"));
                else
                    viewHolder.seFeedback.setText("Not set");
            }
            if (row.hasField("customer_name")) {
                viewHolder.customerNameValue.setText(row.getString("customer_name"));
            } else {
                viewHolder.customerNameValue.setText("NA");
            }

            return itemView;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure while filling the row shows an alert and returns the view as far as it
            // was filled.
            ShowAlertDialog(mContext, "Oops!", "Something went wrong . . ." + "contact support team !");
            return itemView;
        }
    }

    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        try {
            // Reloads the list whenever a sync-finished broadcast arrives. If that fails, only a
            // short toast is shown.
            RefreshPage();
        } catch (Exception ex) {
            Toast.makeText(getActivity(), "Failed to refresh Service Summary !!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onListViewItemClicked(OEDataRow row) {
        // The detail fragment gets the row's local id as service_id, along with the
        // called_from_service_list marker.
        Bundle bundle = new Bundle();
        bundle.putInt("service_id", row.getInt("id"));
        bundle.putString("called_from_service_list", "id");
        (scope.main()).startDetailFragment(new ServiceTicketDetails(), bundle);
    }

    /**
     * Holds the child views found once for each inflated row in CreateListItemView.
     */
    public class ViewHolder {
        TextView ticketNumberValue, commentValue, seFeedback;
        TextView requestedDate, serviceAmountValue;
        TextView typeValue, customerNameValue, otpVerified, scheduledDaysAgo;
        TextView assetNameValue;
        LinearLayout resolvedStatusLayout, commentLayout, assetNameLayout,closingReasonLayout,layoutDelay,resolvedDateLayout;
        ImageView quickPriority;
        TextView resolvedDate,closingReasonValue,delayReason;
    }

    private void showDateFilter() {
        // Builds a popup with from and to date fields filled in through showDayPicker. It dims the
        // main frame while the popup is open.
        LayoutInflater layoutInflater
                = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.date_filter_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final TextView fromDate = (TextView) popupView.findViewById(R.id.from_date_text);
        final TextView toDate = (TextView) popupView.findViewById(R.id.to_date_text);

        fromDate.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                showDayPicker(mContext, fromDate);
            }
        });

        toDate.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                showDayPicker(mContext, toDate);
            }
        });
        Button cancelButton = (Button) popupView.findViewById(R.id.cancelNumButton);
        cancelButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                popupWindow.dismiss();
            }
        });

        Button okButton = (Button) popupView.findViewById(R.id.okNumButton);
        okButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    String fromDateString = changeTimeFormat(fromDate);
                    String toDateString = changeTimeFormat(toDate);
                    // Both days must parse, so an unpicked or unreadable field stops here and the
                    // filter state stays as it was.
                    if (fromDateString.equals("") || toDateString.equals("")) {
                        Toast.makeText(mContext, "Please select both dates", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    filterApplied = true;
                    filteredList.clear();
                    // Both bounds are inclusive and compared as yyyy-mm-dd text, so the whole "to"
                    // day is included. filterWhere is kept, so LoadData sees filterApplied and runs
                    // it again on this and every later refresh.
                    filterWhere = "strftime('%Y-%m-%d',req_date) >= '" + fromDateString + "' and strftime('%Y-%m-%d',req_date) <= '" + toDateString + "' ";
                    // The row count logged below comes from this immediate query on the new
                    // clause.
                    filteredList = new ServiceRequestsDB(mContext).selectRaw(filterWhere, " order by priority desc, req_date desc");
                    Log.d("filteredList", filteredList.size() + "");

                    // The popup closes only after RefreshPage returns. If RefreshPage throws, the
                    // popup stays open while filterApplied and filterWhere are already set.
                    RefreshPage();
                    popupWindow.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        // Every dismissal clears the dim by setting the foreground alpha back to 0, whether it
        // comes from OK, Cancel or anything else that closes the popup.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppScope sc = new AppScope(mContext);
                sc.main().mainframe.getForeground().setAlpha(0);
            }
        });
        // Made focusable so the popup takes input focus while it is shown.
        popupWindow.setFocusable(true);
        AppScope sc = new AppScope(mContext);
        // The foreground alpha is raised before the popup is shown centred over the drawer layout,
        // and the dismiss listener above sets it back to 0.
        sc.main().mainframe.getForeground().setAlpha(220); //Dim the background window
        popupWindow.showAtLocation(sc.main().mDrawerLayout, Gravity.CENTER, 0, 0);

    }

    /**
     * Returns "" when the text cannot be parsed, for example when no date was picked. The filter
     * is then not applied.
     */
    private String changeTimeFormat(TextView fromDate) {
        String androidDate = "";
        try {

            String oldstring = fromDate.getText().toString();
            // The input format uses an English locale to match the English month abbreviations
            // written by showDayPicker. The output pattern OEDate.androidDayFormat gives the day
            // strings that go into filterWhere.
            DateFormat inputFormat = new SimpleDateFormat(OEDate.androidDisplayDayFormat, Locale.ENGLISH);
            Date date = inputFormat.parse(oldstring);
            DateFormat outputFormat = new SimpleDateFormat(OEDate.androidDayFormat);
            androidDate = outputFormat.format(date);

        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return androidDate;
    }

    @Override
    public String setFragmentTitle() {
        // Title shown for this fragment.
        return "Service Tickets";
    }
}
