package com.renroza.salesdiary.distributor;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.RetailerAudit.AuditMasterDB;
import com.renroza.salesdiary.RetailerAudit.RetailAuditSessionDB;
import com.renroza.salesdiary.RetailerAudit.RetailerAuditService;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.LocationPicker;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.meets.MeetsDB;
import com.renroza.salesdiary.meets.MeetsListAdapter;
import com.renroza.salesdiary.pricelist.PricelistDB;
import com.renroza.salesdiary.pricelist.PricelistItemDB;
import com.renroza.salesdiary.retailer.RetailerStockAuditAdapter;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for distributor actions: a price list popup, a horizontal list of the distributor's
 * meets and a horizontal list of stock audits.
 */
public class ConfigurableDistributorActionDialog extends BaseFragment implements LocationPicker.LocationPickerListener {

    Context context;


    Bundle bundle;
    RecyclerView rvNewStockAudit,rvMeets;
    TextView noMeetsLayout;

    OEDataRow distributorRow;
    int partner_id;

    private int distributorID = 0;
    private int pricelist_id = 0;
    private OEDataRow pricelist_row = new OEDataRow();

    int beat_plan_id = 0;
    int beat_schedule_id = 0;
    int activeVisitID = 0 ;
    boolean uv = false;


    /**
     * pricelist_id must parse as an int, or Integer.parseInt throws before anything is shown.
     */
    private void showPriceListPopup(final String pricelist_id,String pricelist_name,String territory_id) throws Exception{

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.price_list_popup, null);
        final PopupWindow popupWindow = new PopupWindow(layout, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        final LinearLayout itemsView = (LinearLayout) layout.findViewById(R.id.itemsView);
        TextView textView = (TextView) layout.findViewById(R.id.priceListName);

        TextView startingPriceLabel = (TextView) layout.findViewById(R.id.startingPriceLabel);

        ImageView closePopUp = (ImageView) layout.findViewById(R.id.closePopUp);

        textView.setText(pricelist_name);

        PricelistDB pricelistDB = new PricelistDB(mContext);

        pricelist_row = pricelistDB.select(Integer.parseInt(pricelist_id));

        // The p_mode value picks the label for the starting price column, and the same three cases
        // pick the base price per row below.
        if(pricelist_row.hasField("p_mode")){

            if(pricelist_row.getString("p_mode").equalsIgnoreCase("from_mrp")){

                startingPriceLabel.setText("MRP");

            }else if(pricelist_row.getString("p_mode").equalsIgnoreCase("from_sale_price")){

                startingPriceLabel.setText("PTD");

            }else {

                startingPriceLabel.setText("Fixed Price");

            }
        }

        closePopUp.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                (new AppScope(getActivity())).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });



        itemsView.removeAllViews();


        // Filtering on tp.territory_id in WHERE drops every row whose left join found no
        // territory_product match, so only products priced for this territory are listed.
        String sql = "select DISTINCT ppi.product_id,pp.name as product_name,pp.mrp as p_mrp,pp.ptd as p_price,tp.mrp as t_mrp, tp.ptd as t_price, ppi.* from product_pricelist_item ppi left join product_product pp on pp.id = ppi.product_id left join territory_product tp on tp.product_id = ppi.product_id where pricelist_id ="+pricelist_id + " and hide != 'true' and tp.territory_id = "+territory_id;

        Cursor cursor = new PricelistItemDB(mContext).RawQuery(sql);

        // createRowData reads each column by name, so the aliased SQL columns (product_name,
        // t_mrp, t_price, p_mrp, p_price) must be added here to land in the row.
        List<OEColumn> columns = new PricelistItemDB(mContext).getModelColumns();
        columns.addAll(db(getActivity()).getDefaultCols());
        columns.add(new OEColumn("product_name", "product name", BaseFields.varchar(250)));
        columns.add(new OEColumn("t_mrp", "Territory MRP", BaseFields.integer(0)));
        columns.add(new OEColumn("t_price", "Territory Price", BaseFields.integer(0)));
        columns.add(new OEColumn("p_mrp", "Product MRP", BaseFields.integer(0)));
        columns.add(new OEColumn("p_price", "Product Price", BaseFields.integer(0)));



        if(cursor.moveToFirst()){

            int i = 0;

            do{
                // i is incremented first, so the first row is odd (white) and the second gets the
                // tinted background.
                i++;

                LayoutInflater inflater1 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout v = (LinearLayout) inflater1.inflate(R.layout.price_list_item_view, null);

                LinearLayout rowLayout = (LinearLayout) v.findViewById(R.id.rowLayout);

                TextView productName = (TextView) v.findViewById(R.id.productName);
                TextView fixedPrice = (TextView) v.findViewById(R.id.fixedPrice);
                TextView margin = (TextView) v.findViewById(R.id.margin);
                TextView discount = (TextView) v.findViewById(R.id.discount);
                TextView finalPrice = (TextView) v.findViewById(R.id.finalPrice);
                TextView fixedCost = (TextView) v.findViewById(R.id.fixedCost);

                OEDataRow row = new OEDataRow();


                for (OEColumn c : columns) {

                    row.put(c.getName(), db(getActivity()).createRowData(c, cursor));

                }

                // The base price falls back from territory value to product value to lst_price,
                // using the first one above zero.
                double final_sale_price = 0.0;

                if(pricelist_row.hasField("p_mode")){

                    if(pricelist_row.getString("p_mode").equalsIgnoreCase("from_mrp")){

                        if(row.hasField("t_mrp") && row.getDouble("t_mrp") > 0){

                            fixedPrice.setText(""+ MathHelper.round(""+row.getDouble("t_mrp")));
                            final_sale_price = MathHelper.round(""+row.getDouble("t_mrp"));
                        }else if(row.hasField("p_mrp") && row.getDouble("p_mrp") > 0){

                            fixedPrice.setText(""+ MathHelper.round(""+row.getDouble("p_mrp")));
                            final_sale_price = MathHelper.round(""+row.getDouble("p_mrp"));
                        }else {

                            fixedPrice.setText("" + MathHelper.round("" + row.getDouble("lst_price")));
                            final_sale_price = MathHelper.round("" + row.getDouble("lst_price"));
                        }

                    }else if(pricelist_row.getString("p_mode").equalsIgnoreCase("from_sale_price")){



                        if(row.hasField("t_price") && row.getDouble("t_price") > 0){

                            fixedPrice.setText(""+ MathHelper.round(""+row.getDouble("t_price")));
                            final_sale_price = MathHelper.round(""+row.getDouble("t_price"));
                        }else if(row.hasField("p_price") && row.getDouble("p_price") > 0){

                            fixedPrice.setText(""+ MathHelper.round(""+row.getDouble("p_price")));
                            final_sale_price = MathHelper.round(""+row.getDouble("p_price"));
                        }else {

                            fixedPrice.setText("" + MathHelper.round("" + row.getDouble("lst_price")));
                            final_sale_price = MathHelper.round("" + row.getDouble("lst_price"));
                        }


                    }else {


                        fixedPrice.setText(""+ MathHelper.round(""+row.getDouble("lst_price")));
                        final_sale_price = MathHelper.round(""+row.getDouble("lst_price"));
                    }



                }else {


                    fixedPrice.setText(""+ MathHelper.round(""+row.getDouble("lst_price")));
                    final_sale_price = MathHelper.round(""+row.getDouble("lst_price"));
                }


                productName.setText(row.getString("product_name"));
                // Extra margin is shown rounded to 2 decimals.
                margin.setText(MathHelper.round(row.getDouble("extra_margin"),2)+"%");

                // The stored value can read as the text "null"; the label then shows 0%.
                if(row.getString("percent_price").equalsIgnoreCase("null")){

                    discount.setText("0%");
                }else {
                    discount.setText(row.getString("percent_price") + "%");

                }

                // With no fixed_cost field the column shows "0".
                if(row.hasField("fixed_cost")){

                    fixedCost.setText(row.getString("fixed_cost"));
                }else {

                    fixedCost.setText("0");
                }


                if(row.hasField("percent_price")){

                    // percent_price is a discount off the base price, for example 200 with 10
                    // gives 200 * 0.9 = 180.
                    final_sale_price = final_sale_price * (1.0 - row.getDouble("percent_price") / 100.0);
                }


                finalPrice.setText(""+ MathHelper.round(""+final_sale_price));

                // alternate row background
                if (i % 2 == 0) {
                    rowLayout.setBackgroundColor(Color.parseColor("#FAFCFF"));
                } else {
                    rowLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }


                itemsView.addView(v);

            }while(cursor.moveToNext());



        }

        // A focusable popup takes key input, so the back key can dismiss it and fire the dismiss
        // listener.
        popupWindow.setFocusable(true);


        // Dims the main frame behind the popup; every dismissal path resets the alpha to 0.
        scope.main().mainframe.getForeground().setAlpha(220);

        // Posting defers showAtLocation until the drawer layout has been laid out and attached.
        scope.main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });


        // Covers dismissals that bypass the close button, such as back or an outside touch.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
              new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
            }
        });

    }



    /**
     * Lists the meets this distributor attends, newest planned date first; any failure is printed
     * and the views are left as they were.
     */
    private void loadMeets() {
        try {

            List<OEDataRow> meets = new ArrayList<>();

            String sql = " select pm.id, pm.type,pm.name, pm.planned_date, pm.status  from meet_attendees ma " +
                    " left join partner_meet pm on pm.id = ma.meeting_id  " +
                    " where ma.partner_id = " + distributorID + " " +
                    " order by pm.planned_date desc";

            MeetsDB visitDB = new MeetsDB(mContext);

            Cursor cursor = visitDB.RawQuery(sql);

            List<OEColumn> columns = new ArrayList<>();
            columns.add(new OEColumn("id", "meet id", BaseFields.integer()));
            columns.add(new OEColumn("type", "type", BaseFields.varchar(250)));
            columns.add(new OEColumn("name", "name", BaseFields.varchar(250)));
            columns.add(new OEColumn("planned_date", "planned_date", BaseFields.datetime()));
            columns.add(new OEColumn("status", "status", BaseFields.varchar(250)));


            if (cursor.moveToFirst()) {

                do {
                    OEDataRow row = new OEDataRow();

                    for (OEColumn column : columns) {

                        row.put(column.getName(), db(getActivity()).createRowData(column, cursor));

                    }
                    meets.add(row);

                } while (cursor.moveToNext());
            }
            cursor.close();

            // With no meets the list is hidden and the empty placeholder shown instead.
            if (meets.size() > 0) {
                noMeetsLayout.setVisibility(View.GONE);
                rvMeets.setVisibility(View.VISIBLE);


                MeetsListAdapter rvAdapter = new MeetsListAdapter(meets, mContext);
                rvMeets.setAdapter(rvAdapter);
                rvMeets.setHasFixedSize(true);
                rvMeets.setNestedScrollingEnabled(false);
                rvAdapter.notifyDataSetChanged();

                LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
                rvMeets.setLayoutManager(mLinearLayoutManager);


                rvAdapter.setData(meets);

                rvAdapter.notifyDataSetChanged();



            } else {

                rvMeets.setVisibility(View.GONE);
                noMeetsLayout.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the stock audit list in this order: a blank row, open drafts, other sessions, audits
     * not yet started today, and a final blank row.
     */
    private void loadNewStockAudit() {

        try {

            Bundle extraBundle = new Bundle();

            // type_ids is sent as the List's toString form, for example "[3, 7]".
            List<OEDataRow> schedules = new BeatActivityTypeDB(mContext).selectRaw("action_type = 'Retail Audit'");
            List<Integer> idList = new ArrayList<Integer>();

            for(OEDataRow row : schedules){

                idList.add(row.getInt("id"));

            }
            extraBundle.putInt("beat_plan_id", beat_plan_id);
            extraBundle.putInt("retailer_id", partner_id);
            extraBundle.putInt("beat_schedule_id", beat_schedule_id);


            // Stays 0 when the distributor row has no territory_id; that 0 is still passed to
            // FetchStockAudits and the adapter.
            int territory_id = 0;


            if (distributorRow.hasField("territory_id")) {

                territory_id = distributorRow.getM2ORecord("territory_id").getID();

                extraBundle.putInt("territory_id", territory_id);

            }

            extraBundle.putString("type_ids", idList.toString());
            extraBundle.putBoolean("unscheduled_visit", uv);
            extraBundle.putInt("visit_id", activeVisitID);


            List<OEDataRow> rows = new ArrayList<>();

            List<OEDataRow> newAuditIds = new ArrayList<>();
            // Drafts are draft or closing sessions started on or before today; the local day
            // strings compare as 'YYYY-MM-DD' text, so string order matches date order.
            List<OEDataRow> drafts = new RetailAuditSessionDB(mContext).selectRaw(" type = 'stock_audit' and outlet_id = "+partner_id+" and strftime('%Y-%m-%d',date(start_date,'localtime')) <= '"+OEDate.getLocalDay()+"' and (status = 'draft' or status = 'closing') ", " order by start_date desc");

            // Sessions in completed, processing, started or paused status, newest date first.
            List<OEDataRow> stockSessions = new RetailAuditSessionDB(mContext).selectRaw(" type = 'stock_audit' and outlet_id = "+partner_id+" and (status in ('completed','processing','started', 'paused')) ", " order by date desc");

            // empty row at the start of the list
            OEDataRow addNewSession = new OEDataRow();

            rows.add(addNewSession);

            String newAuditIdSearch = RetailerAuditService.FetchStockAudits(partner_id,territory_id,false,false,"supplier");

            // The result is a separator-terminated id list, so a length above 1 means at least one
            // id; "4,9," becomes "4,9" for the IN clause.
            if(newAuditIdSearch.length() > 1){

                // drop the trailing separator
                String stringNewAuditIds = newAuditIdSearch.substring(0,newAuditIdSearch.length() - 1);

                newAuditIds = new AuditMasterDB(mContext).selectRaw("id in ("+stringNewAuditIds+")");


            }

            if(drafts.size() > 0){
                rows.addAll(drafts);

            }

            if(stockSessions.size() > 0 ){
                rows.addAll(stockSessions);
            }

            // audits without a session today are shown as new
            for(OEDataRow newAudit : newAuditIds){

                // Only sessions whose start_date falls on the local today count, and they are
                // matched on distributorID.
                List<OEDataRow> session = new RetailAuditSessionDB(mContext).selectRaw(" audit_id = "+newAudit.getInt("id")+" and  outlet_id = "+distributorID+" and strftime('%Y-%m-%d',date(start_date,'localtime')) = '"+OEDate.getLocalDay()+"'");

                // An audit with no session today is marked "new" and appended after the existing
                // sessions.
                if(session.size() == 0){
                    newAudit.put("status","new");

                    rows.add(newAudit);

                }
            }


            // empty row at the end of the list
            OEDataRow addNew1 = new OEDataRow();

            rows.add(addNew1);

            if(activeVisitID > 0){

                extraBundle.putInt("visit_id", activeVisitID);

            }

            extraBundle.putString("type","P");

            // newAuditIds is passed alongside rows; it holds every fetched audit, including those
            // left out of rows because a session exists today.
            RetailerStockAuditAdapter rvAdapter = new RetailerStockAuditAdapter(getActivity(),rows,partner_id,territory_id,true,true,extraBundle,newAuditIds,distributorRow.getString("name"),0,pricelist_id);
            rvNewStockAudit.setAdapter(rvAdapter);
            rvNewStockAudit.setHasFixedSize(true);
            rvNewStockAudit.setNestedScrollingEnabled(false);
            rvAdapter.notifyDataSetChanged();

            LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvNewStockAudit.setLayoutManager(mLinearLayoutManager);

        } catch (Exception e) {

            e.printStackTrace();


        }
    }


}
