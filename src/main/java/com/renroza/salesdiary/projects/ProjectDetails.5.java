package com.renroza.salesdiary.projects;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.alerts.AlertsDB;
import com.renroza.salesdiary.alerts.AlertsService;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.contact.ContactDB;
import com.renroza.salesdiary.hrattendance.HrAttendanceDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.HrEmployeeDB;
import com.renroza.salesdiary.productionorder.ProductionOrderAdapter;
import com.renroza.salesdiary.productionorder.ProductionOrdersDB;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Fragment for one project that fills in the distance to the partner, the attendance block, the
 * billing and shipping address lists, alerts, visits, production orders, requests and quotations.
 */
public class ProjectDetails extends BaseFragment {

    int projectID = 0, active_visit_id = 0;

    private double partner_longitude;

    private double partner_latitude;

    OEDataRow projectRow;

    String starting_date = "";

    private LinearLayout billingAddresses;

    private LinearLayout shippingAddresses;

    private boolean feature_contact_edit;

    boolean blockForAttendance = false;

    String project_mid;

    private boolean allowActivity = true;

    private LinearLayout billingAddressLayout;

    private LinearLayout shippingAddressLayout;

    /**
     * Fills every section in a fixed order. An error in the contact section is rethrown as a
     * RuntimeException, and the alerts, visits, orders, requests and quotations after it are then
     * not loaded. Attendance errors are only printed.
     */
    private void LoadData() throws Exception {

        if (projectRow.hasField("partner_latitude"))
            partner_latitude = Float.parseFloat(Double.toString(projectRow.getDouble("partner_latitude")));
        else
            partner_latitude = 0;

        if (projectRow.hasField("partner_longitude"))
            partner_longitude = Float.parseFloat(Double.toString(projectRow.getDouble("partner_longitude")));
        else
            partner_longitude = 0;

        // A position of exactly 0,0 means no location is stored, so no distance is worked out for
        // it.
        if (partner_latitude == 0 && partner_longitude == 0) {
            tvDistance.setText("Not Set");
        } else {
            int distance = MainActivity.getLocationTracker().getDistanceTo(partner_longitude, partner_latitude);
            float distanceKm = (distance / 1000);
            // A negative distance means there is no fix of our own. The tracker is asked for a
            // fresh location so a later load can show a real figure.
            if (distance < 0) {
                tvDistance.setText(" No GPS");
                MainActivity.getLocationTracker().forceLocationUpdate();
            } else if (distance < 1000) {
                tvDistance.setText(MathHelper.roundFloat(distance) + " Mts");
            } else {
                tvDistance.setText(MathHelper.roundFloat(distanceKm) + " KM");
            }
        }


        // Block activity when the current employee has not checked in today
        if (ModulesConfig.IsInstalled("feature_attendance_check_strict", mContext)) {
            try {
                // Reset on every load, so a block from an earlier load is lifted once a check-in
                // exists.
                blockForAttendance = false;

                HrEmployeeDB employeeDB = new HrEmployeeDB(mContext);
                List<OEDataRow> employees = employeeDB.selectRaw("user_id = " + OEUser.current(mContext).getUserId());
                // Only the first employee linked to the current user is checked. With no linked
                // employee the user is never blocked.
                if (employees != null && employees.size() > 0 && employees.get(0).hasField("id")) {
                    HrAttendanceDB attendanceDB = new HrAttendanceDB(mContext);
                    // Counts check-ins from the server-side start to the server-side end of the
                    // local day. Both sides are formatted with the same strftime pattern, so the
                    // text comparison orders them by time.
                    List<OEDataRow> attendances = attendanceDB.select(" employee_id = ? AND strftime('%Y-%m-%d %H:%M:%S',check_in)  >= ? AND strftime('%Y-%m-%d %H:%M:%S',check_in)  <= ? ", new String[]{
                            "" + employees.get(0).getInt("id"),
                            "" + OEDate.getTodayServerStartDate(OEDate.getLocalDay()),
                            "" + OEDate.getTodayServerEndDate(OEDate.getLocalDay())
                    });

                    if (attendances.size() == 0) {
                        // Set only when the query succeeded and returned nothing. If the lookup
                        // throws, the flag keeps the false set above.
                        blockForAttendance = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            ContactDB contactDB = new ContactDB(mContext);
            List<OEDataRow> contactRowsBilling = contactDB.selectRaw("parent_id = " + projectID + " and " + "type = 'invoice'");
            List<OEDataRow> contactRowsShipping = contactDB.selectRaw("parent_id = " + projectID + " and " + "type = 'delivery'");

            // Old views are removed before adding, so reloading does not stack duplicate address
            // cards. An empty result hides the whole billing section.
            if (contactRowsBilling.size() > 0) {
                billingAddressLayout.setVisibility(View.VISIBLE);
                billingAddresses.removeAllViews();
                for (OEDataRow row : contactRowsBilling) {

                    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
                    RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.address_list_item, null);
                    TextView partnerName = (TextView) layout.findViewById(R.id.partnerName);
                    TextView partnerCode = (TextView) layout.findViewById(R.id.partnerCode);
                    TextView partnerContact = (TextView) layout.findViewById(R.id.partnerContact);
                    TextView address = (TextView) layout.findViewById(R.id.address);
                    TextView partnerEmail = (TextView) layout.findViewById(R.id.partnerEmail);


                    ImageView sync_status = (ImageView) layout.findViewById(R.id.sync_status);
                    ImageView verify_status = (ImageView) layout.findViewById(R.id.verify_status);
                    ImageView edit_contact = (ImageView) layout.findViewById(R.id.edit_contact);
                    partnerName.setText(row.getString("name"));
                    if (row.hasField("mobile")
                            && row.getString("mobile") != null
                            && projectRow.getString("mobile") != "")
                        partnerContact.setText(row.getString("mobile"));
                    else if (row.hasField("phone")
                            && row.getString("phone") != null
                            && projectRow.getString("phone") != "")
                        partnerContact.setText(row.getString("phone"));
                    else
                        partnerContact.setText("Contact : Not Set");
                    if (row.hasField("email")) {
                        partnerEmail.setVisibility(View.VISIBLE);
                        partnerEmail.setText(row.getString("email"));
                    } else {
                        partnerEmail.setVisibility(View.GONE);
                    }
                    if (row.hasField("code")) {
                        partnerCode.setVisibility(View.VISIBLE);
                        partnerCode.setText(row.getString("code"));
                    } else
                        partnerCode.setVisibility(View.GONE);

                    sync_status.setVisibility(View.VISIBLE);

                    // Red when error_status contains "error". When unsynced, green for a negative
                    // id and yellow otherwise. Synced rows with no error show no icon.
                    if (row.hasField("error_status") && row.getString("error_status").contains("error"))
                        sync_status.setImageDrawable(getResources().getDrawable(R.drawable.ic_round_red));
                    else if (row.hasField("sync_status") && row.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                        if (row.getInt("id") < 0)
                            sync_status.setImageDrawable(getResources().getDrawable(R.drawable.ic_round_green));
                        else
                            sync_status.setImageDrawable(getResources().getDrawable(R.drawable.ic_round_yellow));
                    } else
                        sync_status.setVisibility(View.GONE);

                    if (feature_contact_edit) {
                        edit_contact.setVisibility(View.VISIBLE);
                        edit_contact.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Each loop iteration captures its own row, so every edit button
                                // opens the contact it was drawn for, in "update" mode.
                                showAddAddressPopup(mContext, row.getInt("id"), "invoice", "update");
                            }
                        });
                    } else
                        edit_contact.setVisibility(View.GONE);


                    if (row.getBoolean("is_verified")) {
                        verify_status.setVisibility(View.VISIBLE);
                    } else {
                        verify_status.setVisibility(View.GONE);
                    }

                    // Builds one line per field that exists, each ending in a newline, and skips
                    // missing fields. For example, street "A", no street2 and city "B" give
                    // "A\nB\n". Street uses plain assignment because it is always the first line.
                    String temp = "";
                    if (row.hasField("street"))
                        temp = row.getString("street") + "\n";
                    if (row.hasField("street2"))
                        temp += row.getString("street2") + "\n";
                    if (row.hasField("city"))
                        temp += row.getString("city") + "\n";
                    if (row.hasField("zip"))
                        temp += row.getString("zip") + "\n";
                    if (row.hasField("gst_id"))
                        temp += LabelConfigModel.TaxLabel + " : " + row.getString("gst_id") + "\n";
                    if (row.hasField("pan"))
                        temp += "PAN : " + row.getString("pan") + "\n";

                    address.setText(temp);

                    // The card was inflated with no parent, so the root layout attributes from the
                    // XML are not applied. Width, height and margins are set here instead.
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(4, 12, 4, 0);
                    layout.setLayoutParams(lp);

                    billingAddresses.addView(layout);
                }
            } else
                billingAddressLayout.setVisibility(View.GONE);

            // Same rebuild as billing, for contacts of type 'delivery'. Edit buttons pass
            // "delivery" so the popup updates the right kind of address.
            if (contactRowsShipping.size() > 0) {
                shippingAddressLayout.setVisibility(View.VISIBLE);
                shippingAddresses.removeAllViews();
                for (OEDataRow row : contactRowsShipping) {
                    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
                    RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.address_list_item, null);
                    TextView partnerName = (TextView) layout.findViewById(R.id.partnerName);
                    TextView partnerCode = (TextView) layout.findViewById(R.id.partnerCode);
                    TextView partnerContact = (TextView) layout.findViewById(R.id.partnerContact);
                    TextView address = (TextView) layout.findViewById(R.id.address);
                    TextView partnerEmail = (TextView) layout.findViewById(R.id.partnerEmail);

                    ImageView sync_status = (ImageView) layout.findViewById(R.id.sync_status);
                    ImageView verify_status = (ImageView) layout.findViewById(R.id.verify_status);
                    ImageView edit_contact = (ImageView) layout.findViewById(R.id.edit_contact);
                    partnerName.setText(row.getString("name"));
                    if (row.hasField("mobile") && row.getString("mobile") != null
                            && projectRow.getString("mobile") != "")
                        partnerContact.setText(row.getString("mobile"));
                    else if (row.hasField("phone")
                            && row.getString("phone") != null
                            && projectRow.getString("phone") != "")
                        partnerContact.setText(row.getString("phone"));
                    else
                        partnerContact.setText("Contact : Not Set");

                    if (row.hasField("email")) {
                        partnerEmail.setVisibility(View.VISIBLE);
                        partnerEmail.setText(row.getString("email"));
                    } else
                        partnerEmail.setVisibility(View.GONE);

                    if (feature_contact_edit) {
                        edit_contact.setVisibility(View.VISIBLE);
                        edit_contact.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showAddAddressPopup(mContext, row.getInt("id"), "delivery", "update");
                            }
                        });
                    } else
                        edit_contact.setVisibility(View.GONE);

                    if (row.hasField("code")) {
                        partnerCode.setVisibility(View.VISIBLE);
                        partnerCode.setText(row.getString("code"));
                    } else
                        partnerCode.setVisibility(View.GONE);


                    sync_status.setVisibility(View.VISIBLE);

                    if (row.hasField("error_status") && row.getString("error_status").contains("error"))
                        sync_status.setImageDrawable(getResources().getDrawable(R.drawable.ic_round_red));
                    else if (row.hasField("sync_status") && row.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                        if (row.getInt("id") < 0)
                            sync_status.setImageDrawable(getResources().getDrawable(R.drawable.ic_round_green));
                        else
                            sync_status.setImageDrawable(getResources().getDrawable(R.drawable.ic_round_yellow));
                    } else
                        sync_status.setVisibility(View.GONE);

                    if (row.getBoolean("is_verified")) {
                        verify_status.setVisibility(View.VISIBLE);
                    } else {
                        verify_status.setVisibility(View.GONE);
                    }

                    String temp = "";
                    if (row.hasField("street"))
                        temp = row.getString("street") + "\n";
                    if (row.hasField("street2"))
                        temp += row.getString("street2") + "\n";
                    if (row.hasField("city"))
                        temp += row.getString("city") + "\n";
                    if (row.hasField("zip"))
                        temp += row.getString("zip") + "\n";
                    if (row.hasField("gst_id"))
                        temp += LabelConfigModel.TaxLabel + " : " + row.getString("gst_id") + "\n";
                    if (row.hasField("pan"))
                        temp += "PAN : " + row.getString("pan") + "\n";

                    address.setText(temp);

                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(4, 12, 4, 0);
                    layout.setLayoutParams(lp);

                    shippingAddresses.addView(layout);

                }
            } else
                shippingAddressLayout.setVisibility(View.GONE);

            // Must run after both list blocks. It shows both sections even when they are empty,
            // overriding the GONE set above, so the add buttons stay reachable.
            if (ModulesConfig.IsInstalled("feature_project_contacts", mContext)) {
                billingAddressLayout.setVisibility(View.VISIBLE);
                shippingAddressLayout.setVisibility(View.VISIBLE);
            }

            // "create" passes the project id as the parent of the new address. The edit buttons
            // pass the contact's own id with "update".
            if (ModulesConfig.IsInstalled("feature_add_project_billing", mContext)) {
                addNewBillingAddress.setVisibility(View.VISIBLE);
                addNewBillingAddress.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showAddAddressPopup(mContext, projectID, "invoice", "create");
                    }
                });
            } else {
                addNewBillingAddress.setVisibility(View.GONE);
            }
            if (ModulesConfig.IsInstalled("feature_add_project_shipping", mContext)) {
                addNewShippingAddress.setVisibility(View.VISIBLE);
                addNewShippingAddress.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showAddAddressPopup(mContext, projectID, "delivery", "create");
                    }
                });
            } else {
                addNewShippingAddress.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        if (ModulesConfig.IsInstalled("module_alerts", mContext)) {
            LoadAlerts(mContext);
        } else {
            alertsCard.setVisibility(View.GONE);
        }

        // Starting date six weeks back, as yyyy-MM-dd
        Calendar calendar = Calendar.getInstance();
        // Goes back six weeks from today. Calendar months count from 0, hence the +1. Month and
        // day are zero-padded to two digits, so month 3 and day 5 give "03" and "05".
        calendar.add(Calendar.WEEK_OF_YEAR, -6);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        String s_month = month < 10 ? "0" + month : "" + month;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        String s_day = day < 10 ? "0" + day : "" + day;
        starting_date = year + "-" + s_month + "-" + s_day;

        // starting_date is assigned before these loaders run.
        fetchVisits();
        LoadProductionOrder();
        loadRequests();

        // The request detail panel starts hidden after the requests are loaded.
        requestDetailLayout.setVisibility(View.GONE);

        LoadQuotations();

    }

    /**
     * Merges two alert queries into one card list. The first finds alerts for the current user
     * about this project (rel_id is the user, res_id is the project). The second finds alerts
     * whose related partner is this project, for any of the listed partner types. Both keep only
     * pending lines of active alerts whose start and end dates include the local today. Rows are
     * grouped per alert, with alert_count holding the number of lines.
     */
    private void LoadAlerts(Context mContext) throws Exception {
        AlertsDB alertsDB = new AlertsDB(mContext);
        List<OEDataRow> alertRows = new ArrayList<>();


        String queryPartner = "select 'user' as partner_type, " +
                "a.id as alert_id, " +
                "al.id as alert_line_id, " +
                "count(a.id) as alert_count, " +
                "a.name, " +
                "a.description" +
                " from alert_line al " +
                " left join alert a on a.id = al.alert_id " +
                " where a.active = 'true' " +
                "and strftime('%Y-%m-%d',a.end_date) >= '" + OEDate.getLocalDay() + "' " +
                "and  strftime('%Y-%m-%d',a.start_date) <= '" + OEDate.getLocalDay() + "' " +
                "and partner_type = 'user' " +
                "and rel_id = " + OEUser.current(mContext).getUserId() + " " +
                "and res_id = " + projectID + " and al.status = 'pending' group by a.id";

        // The column list tells parseCustomQuery how to read each selected column. Names must
        // match the aliases in the select above.
        List<OEColumn> oeColumnsPartner = new ArrayList<>();
        oeColumnsPartner.add(new OEColumn("partner_type", "partner_type", BaseFields.varchar(50)));
        oeColumnsPartner.add(new OEColumn("alert_id", "alert id", BaseFields.integer()));
        oeColumnsPartner.add(new OEColumn("alert_line_id", "alert line id", BaseFields.integer()));
        oeColumnsPartner.add(new OEColumn("alert_count", "alert count", BaseFields.integer()));
        oeColumnsPartner.add(new OEColumn("name", "alert name", BaseFields.varchar(256)));
        oeColumnsPartner.add(new OEColumn("description", "alert desc", BaseFields.varchar(256)));
        alertRows.addAll(alertsDB.parseCustomQuery(queryPartner, oeColumnsPartner));


        String queryRetailer = "select " +
                "'retailer' as partner_type, " +
                "count((a.id)) as alert_count, " +
                "al.id as alert_line_id, " +
                "alty.name as alert_type, " +
                "a.id as alert_id, " +
                "a.name, " +
                "a.description " +
                "from alert_line al " +
                " left join alert a on a.id = al.alert_id " +
                " left join alert_type alty on alty.id = a.type_id " +
                " where a.active = 'true' " +
                "and strftime('%Y-%m-%d',a.end_date) >= '" + OEDate.getLocalDay() + "' " +
                "and  strftime('%Y-%m-%d',a.start_date) <= '" + OEDate.getLocalDay() + "' " +
                "and al.rel_id = " + projectID + " " +
                "and al.partner_type in ('retailer','project','influencer','supplier') " +
                " and al.status = 'pending' group by a.id, alty.name";

        List<OEColumn> oeColumnsRetailer = new ArrayList<>();
        oeColumnsRetailer.add(new OEColumn("partner_type", "partner_type", BaseFields.varchar(50)));
        oeColumnsRetailer.add(new OEColumn("alert_count", "alert count", BaseFields.integer()));
        oeColumnsRetailer.add(new OEColumn("alert_line_id", "alert line id", BaseFields.integer()));
        oeColumnsRetailer.add(new OEColumn("alert_type", "alert type", BaseFields.varchar(256)));
        oeColumnsRetailer.add(new OEColumn("alert_id", "alert id", BaseFields.integer()));
        oeColumnsRetailer.add(new OEColumn("name", "alert name", BaseFields.varchar(256)));
        oeColumnsRetailer.add(new OEColumn("description", "alert desc", BaseFields.varchar(256)));
        alertRows.addAll(alertsDB.parseCustomQuery(queryRetailer, oeColumnsRetailer));

        // Cleared first so repeated loads do not duplicate cards.
        alertsCard.removeAllViews();
        for (OEDataRow userAlert : alertRows) {

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.user_alert_card, null);
            TextView alertText = (TextView) layout.findViewById(R.id.alertText);
            TextView alertCount = (TextView) layout.findViewById(R.id.alertCount);

            alertText.setText(userAlert.getString("name"));
            alertCount.setText(userAlert.getString("alert_count"));

            layout.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    String extra_filter = "";
                    // The filter uses the same column the row's query matched the project on:
                    // res_id for user alerts and rel_id for the rest.
                    if (userAlert.getString("partner_type").equalsIgnoreCase("user")) {
                        extra_filter = " and res_id = " + projectID;
                    } else {
                        extra_filter = " and rel_id = " + projectID;
                    }
                    // The popup is always opened with "retailer" as the type, whatever
                    // partner_type the row has.
                    AlertsService.showAlertPopup(mContext, projectID, "retailer", userAlert.getInt("alert_id"), userAlert.getInt("alert_line_id"), userAlert.getString("alert_count"), extra_filter);
                }
            });

            alertsCard.addView(layout);
        }

        // The card is shown only when at least one of the two queries returned a row.
        if (alertRows.size() > 0)
            alertsCard.setVisibility(View.VISIBLE);
        else
            alertsCard.setVisibility(View.GONE);
    }


    /**
     * Lists this project's production orders, newest first, in a horizontal strip. The adapter
     * gets three blank rows before the orders and one after, so the first real order sits at
     * position 3. If loading fails, the error is only printed and the strip keeps its previous
     * contents.
     */
    private void LoadProductionOrder() {
        try {
            // "partner_id" is matched against the project id.
            List<OEDataRow> productionOrders = new ProductionOrdersDB(mContext).selectRaw("partner_id = " + projectID , "order by id desc");

            List<OEDataRow> rows = new ArrayList<>();

            rows.add( new OEDataRow());
            rows.add( new OEDataRow());
            rows.add( new OEDataRow());

            for (OEDataRow r: productionOrders){
                rows.add(r);
            }
            rows.add( new OEDataRow());

            // allowActivity and active_visit_id are passed through to the adapter, so changing
            // them only takes effect on the next load.
            ProductionOrderAdapter productionOrderAdapter = new ProductionOrderAdapter(mContext,projectID, project_mid,0,0,territory_id,partner_latitude,partner_longitude, rows, allowActivity, "project", active_visit_id);
            rvProductionOrders.setAdapter(productionOrderAdapter);
            rvProductionOrders.setHasFixedSize(true);
            rvProductionOrders.setNestedScrollingEnabled(false);

            productionOrderAdapter.notifyDataSetChanged();

            // Lays the strip out sideways. It is set after the adapter, and any existing items are
            // laid out again when the manager changes.
            LinearLayoutManager linearLayoutManager =  new LinearLayoutManager(getActivity() ,LinearLayoutManager.HORIZONTAL,false);
            rvProductionOrders.setLayoutManager(linearLayoutManager);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    RecyclerView rvProductionOrders;

    TextView tvDistance;

    int territory_id;

    TextView address;

    TextView addNewBillingAddress;
    TextView addNewShippingAddress;

    LinearLayout requestDetailLayout;

    LinearLayout alertsCard;

}
