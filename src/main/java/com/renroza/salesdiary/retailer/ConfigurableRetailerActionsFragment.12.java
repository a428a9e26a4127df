package com.renroza.salesdiary.retailer;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.renroza.salesdiary.RetailerAudit.AuditMasterDB;
import com.renroza.salesdiary.RetailerAudit.RetailAuditSessionDB;
import com.renroza.salesdiary.RetailerAudit.RetailerAuditService;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.distributor.DistributorRetailerRelDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.pricelist.PricelistDB;
import com.renroza.salesdiary.pricelist.PricelistProductSelector;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the retailer's audit and stock audit lists and its pricelists. The ids and flags used here
 * are held in fields and used as set when the methods run.
 */
public class ConfigurableRetailerActionsFragment extends BaseFragment {

    int retailer_id, beatplanid, beatscheduleid, territory_id, activeVisitID, pricelist_id, sec_pricelist_id;
    List<OEDataRow> availablePriceLists;
    List<OEDataRow> retailerActions;
    Bundle mainbundle;
    private OEDataRow retailerRow;
    private String retailer_name;
    private LinearLayoutManager mStockAuditLayoutManager;
    private RetailerAuditAdapter mRetailerAuditAdapter;
    private RetailerStockAuditAdapter mRetailerStockAuditAdapter;
    private RecyclerView rvStockAudit,rvAuditHistory,rvNewStockAudit;
    OEDataRow pricelist_row,sec_pricelist_row;
    private TextView priceListID,sec_priceListID;
    boolean unscheduled_visit,traxOutlet, isVirtualCall;
    private int previousSessionID;
    private boolean isCheckedIn, allowActivity, feature_virtual_call;
    LinearLayout priceListIDLayout,sec_priceListIDLayout;
    Boolean strict_sequence;
    String auditIds;


    /**
     * Builds the horizontal stock audit list for the retailer. It holds masters not yet started
     * today, then drafts, then open sessions, framed by empty rows. Any exception is only printed
     * and leaves the list as it was.
     */
    private void loadNewStockAudit() {
        try {
            Bundle bundle = new Bundle();
            List<Integer> beat_type_ids = new ArrayList<>();
            // Collects the ids of activity types whose action_type is 'Retail Audit'. toString
            // gives "[3, 7]", and that form is what goes into type_ids.
            for (OEDataRow row : new BeatActivityTypeDB(mContext).selectRaw("action_type = 'Retail Audit'")) {
                beat_type_ids.add(row.getInt("id"));
            }
            bundle.putInt("beat_plan_id", beatplanid);
            bundle.putInt("retailer_id", retailer_id);
            bundle.putInt("beat_schedule_id", beatscheduleid);
            bundle.putInt("territory_id", territory_id);
            bundle.putString("type_ids", beat_type_ids.toString());
            bundle.putBoolean("unscheduled_visit", unscheduled_visit);
            bundle.putInt("visit_id", activeVisitID);
            bundle.putString("type", "s");
            boolean showAddNew = false;
            boolean allowAdd = false;

            List<OEDataRow> audits = new ArrayList<>();
            // Draft or closing stock audits from today or earlier are picked up, so an unfinished
            // audit from a past day still appears. Days are compared after converting start_date
            // to local time.
            List<OEDataRow> stockAudits = new RetailAuditSessionDB(mContext).selectRaw(" type = 'stock_audit' and outlet_id = " + retailer_id + " and strftime('%Y-%m-%d',date(start_date,'localtime')) <= '"+ OEDate.getLocalDay() +"' and " +
                    "(status = 'draft' or status = 'closing') ", " order by start_date desc");
            // Open stock audit sessions are not limited by date, unlike the open retailer audits,
            // which are limited to today.
            List<OEDataRow> openStockAudits = new RetailAuditSessionDB(mContext).selectRaw(" type = 'stock_audit' and outlet_id = " + retailer_id + " and " +
                    "(status in ('completed','processing','started', 'paused')) ", " order by date desc");
            // Empty rows are placed at both ends of the list and go to the adapter as items, so
            // real audit rows start at index 1 and the last index is always another empty row.
            audits.add(new OEDataRow());

            String auditItem = RetailerAuditService.FetchStockAudits(retailer_id, territory_id, isVirtualCall, traxOutlet, "retailer");
            List<OEDataRow> audit_masters = new ArrayList<>();
            // The last character of the id list is dropped before it goes into the IN clause, so
            // "12,15," becomes "12,15". A result of length 0 or 1 skips the query and leaves
            // audit_masters empty.
            if (auditItem.length() > 1)
                audit_masters = new AuditMasterDB(mContext).selectRaw("id in (" + auditItem.substring(0, auditItem.length()-1) + ")");

            for (OEDataRow row : audit_masters) {
                List<OEDataRow> existingAudits = new RetailAuditSessionDB(mContext).selectRaw(" audit_id = " + row.getInt("id") +
                        " and " + " outlet_id = " + retailer_id +
                        " and strftime('%Y-%m-%d',date(start_date,'localtime')) = '"+ OEDate.getLocalDay() +"'");
                // A master is offered as new only if no session for it started on today's local
                // date.
                if (existingAudits.size() == 0) {
                    row.put("status", "new");
                    audits.add(row);
                    allowAdd = true;
                }
            }

            if (stockAudits.size() > 0)
                audits.addAll(stockAudits);

            if (openStockAudits.size() > 0)
                audits.addAll(openStockAudits);

            audits.add(new OEDataRow());

            if (allowAdd || stockAudits.size() > 0) {
                showAddNew = true;
            }

            // allowActivity is only recomputed when the virtual call feature is on and the first
            // "retailer audit" action has a virtual_call field. Otherwise the value already held
            // by the field is kept, including when the visit is neither virtual nor checked in.
            if (feature_virtual_call) {
                for (OEDataRow action : retailerActions) {
                    if (action.hasField("action_type") && action.getString("action_type").equalsIgnoreCase("retailer audit")) {
                        if (action.hasField("virtual_call")) {
                            if(isVirtualCall) {
                                allowActivity = action.getString("virtual_call").equalsIgnoreCase("virtual") || action.getString("virtual_call").equalsIgnoreCase("all");
                            } else if (isCheckedIn){
                                allowActivity = action.getString("virtual_call").equalsIgnoreCase("physical") || action.getString("virtual_call").equalsIgnoreCase("all");
                            }
                        }
                        // Only the first matching action decides; later actions of the same type
                        // are ignored.
                        break;
                    }
                }
            }

            // Add-new needs both something to add, or a pending draft, and permission for the
            // current call type.
            showAddNew = showAddNew && allowActivity;

            if (activeVisitID > 0)
                bundle.putInt("visit_id", activeVisitID);

            mRetailerStockAuditAdapter = new RetailerStockAuditAdapter(getActivity(), audits,retailer_id, territory_id, showAddNew, true, bundle, audit_masters, retailer_name, previousSessionID, pricelist_id);
            rvNewStockAudit.setAdapter(mRetailerStockAuditAdapter);
            rvNewStockAudit.setHasFixedSize(true);
            rvNewStockAudit.setNestedScrollingEnabled(false);
            mRetailerStockAuditAdapter.notifyDataSetChanged();
            LinearLayoutManager mStockAuditLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvNewStockAudit.setLayoutManager(mStockAuditLayoutManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds two horizontal lists: completed sessions from earlier days in rvAuditHistory, and
     * today's non-stock audits in rvStockAudit. The ids come from auditIds, and any exception is
     * only printed.
     */
    public void loadRetailerAudit(boolean checkedIn) {
        try {
            Bundle bundle = new Bundle();
            List<Integer> beat_type_ids = new ArrayList<>();
            for (OEDataRow row : new BeatActivityTypeDB(mContext).selectRaw("action_type = 'Retail Audit'")) {
                beat_type_ids.add(row.getInt("id"));
            }
            bundle.putInt("beat_plan_id", beatplanid);
            bundle.putInt("retailer_id", retailer_id);
            bundle.putInt("beat_schedule_id", beatscheduleid);
            bundle.putInt("territory_id", territory_id);
            bundle.putString("type_ids", beat_type_ids.toString());
            bundle.putBoolean("unscheduled_visit", unscheduled_visit);
            bundle.putInt("visit_id", activeVisitID);
            boolean showAddNew = false;
            boolean allowAdd = false;
            boolean startRetailerAudit = false;
            List<OEDataRow> audits = new ArrayList<>();
            List<OEDataRow> retailerAudits = new RetailAuditSessionDB(mContext).selectRaw(" type != 'stock_audit' and outlet_id = " + retailer_id + " and strftime('%Y-%m-%d',date(start_date,'localtime')) <= '"+ OEDate.getLocalDay() +"' and " +
                    "(status = 'draft' or status = 'closing') ", " order by start_date desc");
            List<OEDataRow> traxDraftAudits = new RetailAuditSessionDB(mContext).selectRaw(" " + " type = 'trax_availability' and outlet_id = " + retailer_id + " and strftime('%Y-%m-%d',date(start_date,'localtime')) <= '"+ OEDate.getLocalDay() +"' and " +
                    "status = 'draft'", " order by start_date desc");
            List<OEDataRow> openRetailerAudits = new RetailAuditSessionDB(mContext).selectRaw(" type != 'stock_audit' and outlet_id = " + retailer_id + " and " +
                    "(status in ('completed','processing','started', 'paused')) and strftime('%Y-%m-%d',date(date,'localtime')) =  '"+ OEDate.getLocalDay() +"'", " order by date desc");
            List<OEDataRow> traxOpenAudits = new RetailAuditSessionDB(mContext).selectRaw(" type = 'trax_availability' and" +
                    " (status in ('completed','processing','started', 'paused')) and outlet_id = " + retailer_id + " and strftime('%Y-%m-%d',date(date,'localtime')) =  '"+ OEDate.getLocalDay() +"'", " order by date desc");
            List<OEDataRow> allTraxAudits = new RetailAuditSessionDB(mContext).selectRaw(" type = 'trax_availability' and outlet_id = " + retailer_id + " and strftime('%Y-%m-%d',date(start_date,'localtime')) =  '"+ OEDate.getLocalDay() +"'", " order by start_date desc");

            audits.add(new OEDataRow());
            if (retailerAudits.size() > 0)
                audits.addAll(retailerAudits);

            if (openRetailerAudits.size() > 0)
                audits.addAll(openRetailerAudits);

            List<OEDataRow> audit_masters = new ArrayList<>();
            if (auditIds.length() > 1)
                audit_masters = new AuditMasterDB(mContext).selectRaw("id in (" + auditIds.substring(0, auditIds.length()-1) + ")");

            for (OEDataRow row : audit_masters) {
                List<OEDataRow> existingAudits = new RetailAuditSessionDB(mContext).selectRaw(" audit_id = " + row.getInt("id") +
                        " and " + " outlet_id = " + retailer_id +
                        " and strftime('%Y-%m-%d',date(start_date,'localtime')) = '"+ OEDate.getLocalDay() +"'");
                if (existingAudits.size() == 0) {
                    if (row.hasField("type") && row.getString("type").equalsIgnoreCase("availability")) {
                        // An availability master is offered only when there is no trax
                        // availability session today and no draft one from an earlier day. This
                        // keeps one trax availability session per day.
                        if (traxDraftAudits.size() == 0 && allTraxAudits.size() == 0 && traxOpenAudits.size() == 0) {
                            row.put("status", "new");
                            audits.add(row);
                            allowAdd = true;
                        }
                    } else {
                        row.put("status", "new");
                        audits.add(row);
                        allowAdd = true;
                    }

                }
            }

            audits.add(new OEDataRow());

            if (allowAdd || retailerAudits.size() > 0) {
                showAddNew = true;
            }

            strict_sequence.booleanValue();

            if (feature_virtual_call) {
                for (OEDataRow action : retailerActions) {
                    if (action.hasField("action_type") && action.getString("action_type").equalsIgnoreCase("retailer audit")) {
                        if (action.hasField("virtual_call")) {
                            if(isVirtualCall) {
                                allowActivity = action.getString("virtual_call").equalsIgnoreCase("virtual") || action.getString("virtual_call").equalsIgnoreCase("all");
                            } else if (isCheckedIn){
                                allowActivity = action.getString("virtual_call").equalsIgnoreCase("physical") || action.getString("virtual_call").equalsIgnoreCase("all");
                            }
                        }
                        break;
                    }
                }
            }
            startRetailerAudit = retailerAudits.size() > 0;

            // With no draft or closing session, a trax availability session started or paused
            // today still marks the audit as startable and turns on add-new. That is then limited
            // by allowActivity further down.
            if (!startRetailerAudit) {
                int count = new RetailAuditSessionDB(mContext).selectRaw(" type = 'trax_availability' and" +
                        " (status in ('started', 'paused')) and outlet_id = " + retailer_id + " and strftime('%Y-%m-%d',date(date,'localtime')) =  '"+ OEDate.getLocalDay() +"'", " order by date desc").size();
                if (count > 0) {
                    startRetailerAudit = true;
                    showAddNew = true;
                }
            }

            // Despite the name, this selects completed sessions dated before today, one per type
            // through the group by. Unlike the other queries, it compares the stored date without
            // the localtime conversion.
            List<OEDataRow> futureAudits = new RetailAuditSessionDB(mContext).selectRaw("outlet_id = " + retailer_id + " and strftime('%Y-%m-%d',date) < '"+ OEDate.getLocalDay() +"' and " +
                    "status = 'completed'", " group by type order by date desc");

            if (activeVisitID > 0)
                bundle.putInt("visit_id", activeVisitID);

            mRetailerAuditAdapter = new RetailerAuditAdapter(getActivity(), futureAudits,retailer_id, territory_id, false, true, true, bundle, null, retailer_name, true, previousSessionID, pricelist_id);
            rvAuditHistory.setAdapter(mRetailerAuditAdapter);
            rvAuditHistory.setHasFixedSize(true);
            rvAuditHistory.setNestedScrollingEnabled(false);
            mRetailerAuditAdapter.notifyDataSetChanged();
            mStockAuditLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvAuditHistory.setLayoutManager(mStockAuditLayoutManager);

            // This is applied after the history adapter was built, so it only affects the current
            // audit list. The history list always gets false.
            showAddNew = showAddNew && allowActivity;

            if (activeVisitID > 0)
                bundle.putInt("visit_id", activeVisitID);

            mRetailerAuditAdapter = new RetailerAuditAdapter(getActivity(), audits,retailer_id, territory_id, showAddNew, startRetailerAudit, true, bundle, audit_masters, retailer_name, false, previousSessionID, pricelist_id);
            rvStockAudit.setAdapter(mRetailerAuditAdapter);
            rvStockAudit.setHasFixedSize(true);
            rvStockAudit.setNestedScrollingEnabled(false);
            mRetailerAuditAdapter.notifyDataSetChanged();
            mStockAuditLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvStockAudit.setLayoutManager(mStockAuditLayoutManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works out which pricelists apply to the retailer and sets up the primary and secondary
     * pricelist rows. When business groups are installed, results are limited to distributors in
     * the user's groups.
     */
    private void fetchPricelistsForRetailer() {
        boolean businessGroupsInstalled = ModulesConfig.IsInstalled("feature_business_groups", mContext);
        String domain = "";
        if (businessGroupsInstalled) {
            try {
                List<OEDataRow> retailerBgRel = new DistributorRetailerRelDB(mContext).selectRaw("customer_id=" + retailer_id);
                List<Integer> connectedIds = new ArrayList<>();
                List<Integer> bgIds = OEUser.current(mContext).getBusinessGroupList();
                for (OEDataRow row : retailerBgRel) {
                    // Only suppliers linked to the retailer through one of the current user's
                    // business groups are kept, each once.
                    if (row.hasField("bg_id") && bgIds.contains(row.getInt("bg_id"))) {
                        if (row.hasField("supplier_id") && !connectedIds.contains(row.getInt("supplier_id")))
                            connectedIds.add(row.getInt("supplier_id"));
                    }
                }
                // List.toString gives "[4, 9]", and stripping the brackets leaves "4, 9" for the
                // IN clause.
                String distIds = connectedIds.toString();
                distIds = distIds.replace("[", "");
                distIds = distIds.replace("]", "");

                // SQLite accepts an empty IN list, so a retailer with no supplier in the user's
                // business groups gets no pricelist rows at all. If this block throws, domain
                // stays empty and no distributor filter is applied.
                domain = " and tp.distributor_id in ("+distIds+" )";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        availablePriceLists = new ArrayList<>();
        String query = "select distinct bp.territory_id, tp.distributor_id, t.name as terr_name,rd.name as dist_name " +
                ",pp.id as terr_pricelist,  rr.pricelist_id as retailer_pricelist " +
                "from res_retailer rr " +
                "left join beat_plan_retailer bpr on rr.id = bpr.retailer_id " +
                "left join beat_plan bp on bp.id = bpr.beat_plan_id " +
                "left join territory_product tp on tp.territory_id = bp.territory_id " +
                "left join res_territory t on t.id = tp.territory_id " +
                "left join res_distributor rd on rd.id = tp.distributor_id " +
                "left join product_pricelist pp on t.pricelist_id = pp.id " +
                "where pp.p_type ='S' and rr.id = " + retailer_id + domain ;

        try {
            List<OEDataRow> rows = new ArrayList<>();
            Cursor c = new PricelistDB(mContext).RawQuery(query);
            List<OEColumn> cols = new ArrayList<>();
            cols.add(new OEColumn("territory_id", "Territory ID", BaseFields.varchar(250)));
            cols.add(new OEColumn("distributor_id", "Distributor ID", BaseFields.integer(0)));
            cols.add(new OEColumn("terr_pricelist", "Territory Pricelist", BaseFields.integer(0)));
            cols.add(new OEColumn("retailer_pricelist", "Retailer Pricelist", BaseFields.integer(0)));
            cols.add(new OEColumn("terr_name", "Territory Name", BaseFields.varchar(100)));
            cols.add(new OEColumn("dist_name", "Distributor Name", BaseFields.varchar(100)));
            // An empty cursor yields no rows, which leads to the fallback on pricelist_id below.
            if (c.moveToFirst()) {
                do {
                    OEDataRow row = new OEDataRow();
                    for (OEColumn column : cols) {
                        row.put(column.getName(), db(getActivity()).createRowData(column, c));
                    }
                    rows.add(row);
                } while (c.moveToNext());
            }

            for (OEDataRow row : rows) {
                // A retailer specific pricelist takes precedence over the territory pricelist on
                // the same row. Rows with neither are skipped.
                if (row.hasField("retailer_pricelist") && row.getInt("retailer_pricelist") > 0) {
                    OEDataRow dRow = new OEDataRow();
                    dRow.put("territory_id", row.getInt("territory_id"));
                    dRow.put("distributor_id", row.getInt("distributor_id"));
                    dRow.put("terr_name", row.getString("terr_name"));
                    dRow.put("dist_name", row.getString("dist_name"));
                    dRow.put("pricelist_id", row.getInt("retailer_pricelist"));
                    // Duplicate removal depends on OEDataRow equality between two separately built
                    // rows.
                    if (!availablePriceLists.contains(dRow))
                        availablePriceLists.add(dRow);
                } else if (row.hasField("terr_pricelist") && row.getInt("terr_pricelist") > 0) {
                    OEDataRow dRow = new OEDataRow();
                    dRow.put("territory_id", row.getInt("territory_id"));
                    dRow.put("distributor_id", row.getInt("distributor_id"));
                    dRow.put("terr_name", row.getString("terr_name"));
                    dRow.put("dist_name", row.getString("dist_name"));
                    dRow.put("pricelist_id", row.getInt("terr_pricelist"));
                    if (!availablePriceLists.contains(dRow))
                        availablePriceLists.add(dRow);
                }
            }

            if (availablePriceLists.size() == 0) {
                // With no pricelist from the query, the pricelist_id already held is used. With
                // none, the row is hidden.
                if (pricelist_id > 0) {
                    availablePriceLists.add(pricelist_row);
                    priceListIDLayout.setVisibility(View.VISIBLE);
                    pricelist_row = new PricelistDB(mContext).select(pricelist_id);
                    priceListID.setText(pricelist_row.getString("name"));
                    priceListID.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                mainbundle.putInt("retailer_id", retailer_id);
                                mainbundle.putString("mode", "details");
                                new AppScope(mContext).main().startDetailFragment(new PricelistProductSelector(),mainbundle);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    priceListIDLayout.setVisibility(View.GONE);
                }
            } else if (availablePriceLists.size() == 1) {
                priceListIDLayout.setVisibility(View.VISIBLE);
                // A single available pricelist replaces pricelist_id. The click handler reads the
                // field when clicked, so a later change to pricelist_id is what gets passed.
                pricelist_id = availablePriceLists.get(0).getInt("pricelist_id");
                pricelist_row = new PricelistDB(mContext).select(pricelist_id);
                priceListID.setText(pricelist_row.getString("name"));
                priceListID.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            mainbundle.putInt("retailer_id", retailer_id);
                            mainbundle.putString("mode", "details");
                            mainbundle.putInt("selected_pricelist_id", pricelist_id);
                            mainbundle.putInt("distributor_id", availablePriceLists.get(0).getInt("distributor_id"));
                            new AppScope(mContext).main().startDetailFragment(new PricelistProductSelector(),mainbundle);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                priceListIDLayout.setVisibility(View.VISIBLE);
                // With several pricelists, pricelist_id is left as it was and the choice goes
                // through the picker. For example, three rows show "3 Prices Available".
                priceListID.setText(availablePriceLists.size() + " Prices Available");
                priceListID.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            showPricelistPickerPopUP();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            // The secondary pricelist comes only from the retailer record, independent of the
            // territory and distributor lookup above.
            if (retailerRow.hasField("sec_pricelist_id")) {
                sec_pricelist_id = retailerRow.getM2ORecord("sec_pricelist_id").getID();
                if (sec_pricelist_id > 0) {
                    sec_priceListIDLayout.setVisibility(View.VISIBLE);
                    sec_pricelist_row = new PricelistDB(mContext).select(sec_pricelist_id);
                    sec_priceListID.setText(sec_pricelist_row.getString("name"));
                    sec_priceListID.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                mainbundle.putInt("retailer_id", retailer_id);
                                mainbundle.putString("mode", "details");
                                mainbundle.putInt("selected_pricelist_id", sec_pricelist_id);
                                new AppScope(mContext).main().startDetailFragment(new PricelistProductSelector(), mainbundle);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    sec_priceListIDLayout.setVisibility(View.GONE);
                }
            } else {
                sec_priceListIDLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            priceListIDLayout.setVisibility(View.GONE);
            sec_priceListIDLayout.setVisibility(View.GONE);
        }
    }


}
