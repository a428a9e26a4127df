package com.renroza.salesdiary.vansale;

import android.content.Context;
import android.database.Cursor;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.main.ModulesConfig;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.List;

public class VanSaleEOD extends BaseFragment {

    Context context;
    int vansale_id;
    private String territory_ids;
    StringBuilder productData;
    OEDataRow vansaleRow;
    String serverStartTime;
    String serverEndTime;
    Integer totalLoadIn;
    Integer totalOpening;
    Integer totalClosing;
    Integer totalOrdered;
    Integer totalDamaged;
    Integer totalReusable;
    Integer totalReturn;
    Integer totalSample;
    Integer totalPromo;
    Integer totalDeviation;
    Integer totalComputedClosing;
    Integer totalComputedDeviation;
    /**
     * Builds the end-of-day stock text into productData and returns one row per territory product,
     * each with computed_closing added. Every total is reset to 0 on each call, but productData is
     * only appended to, so the caller must create or clear it first. vansaleRow, vansale_id,
     * context and territory_ids must be set before the call. Any exception is printed and
     * swallowed, so the caller can get a partial list, partial totals and partial text.
     */
    private List<OEDataRow> selectTerritoryProductInSequence(boolean include_null_product_values) {
        totalLoadIn          = 0;
        totalOpening         = 0;
        totalClosing         = 0;
        totalOrdered         = 0;
        totalDamaged         = 0;
        totalReusable        = 0;
        totalReturn          = 0;
        totalSample          = 0;
        totalPromo           = 0;
        totalDeviation       = 0;
        totalComputedClosing = 0;
        totalComputedDeviation = 0;
        List<OEDataRow> list = new ArrayList<>();

        // With this feature on, returns are still printed and totalled but do not lower
        // computed_closing.
        boolean disableGRVStockUpdate = ModulesConfig.IsInstalled("feature_disable_grv_stock_update", getActivity());

        try {

            String startDate, endDate;
            // Without a start_date the window starts now, so the deviation sums cover only entries
            // dated from this moment on.
            if (vansaleRow.hasField("start_date"))
                startDate = vansaleRow.getString("start_date");
            else {
                startDate = OEDate.convertToLocalDateTime(OEDate.getDate());
            }


            // endDate is the start of the first van sale returned that started after this one, so
            // the deviation window ends where the next van sale begins. With no later van sale the
            // window runs to now.
            List<OEDataRow> rows = new VanSaleDB(context).selectRaw(" strftime('%Y-%m-%d %H:%M:%S', start_date) > '" + startDate + " '");
            // Only the first row is used, so which later van sale sets the end depends on the
            // order selectRaw returns.
            if (rows.size() > 0 && rows.get(0).hasField("start_date"))
                endDate = rows.get(0).getString("start_date");
            else
                endDate = OEDate.convertToLocalDateTime(OEDate.getDate());
            // userId limits every sale and primary order sum to the user of this van sale.
            int userId = vansaleRow.getM2ORecord("user_id").getID();


            VanStockDB vsdb = new VanStockDB(getActivity());

            // The cursor below is read by position, not by column name, so all three SELECT lists
            // must keep the same 18 columns in the same order as the reads into each row. Column
            // aliases play no part in that mapping.
            String q;
            // Three sources of figures. With no van_stock rows for this van sale, loadin, opening
            // and closing all equal the territory's current total_quantity. While the van sale is
            // neither complete nor settled, loadin comes from van_stock, opening is loadin plus
            // the delivered primary order quantity of this van sale, and closing is the current
            // territory quantity. Otherwise the stored van_stock figures are read back. Sale line
            // quantities are multiplied by factor_inv of the line's unit before summing. A
            // total_quantity stored as the text 'null' counts as 0. Deviation adds
            // territory_product_stock entries of type 'd' and of type 'c' dated from startDate to
            // endDate.
            if (vsdb.selectRaw("vansale_id = " + vansale_id).size() == 0) {
                //Initial LoadIn
                q = "select A.uom_factor_inv as uom_factor_inv," +
                        "  A.uom_name as uom_name, " +
                        "coalesce(A.total_quantity, 0) as loadin,  " +
                        "coalesce(  A.total_quantity , 0) as opening, " +
                        "coalesce(  A.total_quantity , 0) as closing, " +
                        "A.product_id, A.name as product_name,  A.default_code as default_code, " +
                        "coalesce(  B.ordered_qty ,0) as ordered_qty, " +
                        "coalesce(  K.sales_cancel_qty ,0) as sales_cancel_qty, " +
                        "coalesce(    C.damage_qty ,0) as damage_qty, " +
                        "coalesce(    D.return_qty ,0) as return_qty, " +
                        "coalesce(    E.delivered_qty ,0) as delivered_qty, " +
                        "coalesce(    H.reusable_qty ,0) as reusable_qty, " +
                        "coalesce(    I.sample_qty ,0) as  sample_qty, " +
                        "coalesce(    J.deviation_qty ,0) + coalesce(    L.cancelled_qty ,0) as  deviation_qty, " +
                        "coalesce( prom.promo_qty ,0) as  promo_qty, " +
                        "A.hsn as hsn " +
                        "from " +
                        "                ( select tp.product_id, pp.name,pp.hsn,  pp.default_code, u.factor_inv as uom_factor_inv, u.name as uom_name, " +
                        "                CASE tp.total_quantity WHEN 'null' THEN  0  ELSE  tp.total_quantity END  as  total_quantity " +
                        "                    from territory_product tp " +
                        "                    left join product_product pp ON pp.id = tp.product_id " +
                        "                    left join product_uom u on pp.uom_id = u.id " +
                        "                   where tp.territory_id in (" + territory_ids + ") and tp.distributor_id = " + vansaleRow.getM2ORecord("user_id").browse().getM2ORecord("partner_id").getID()
                        +" " +
                        " order by tp.sequence asc ) A" +
                        "           left join " +
                        "                     (select sol.product_id, coalesce(sum(coalesce(sol.qty_delivered ,0) *  pu.factor_inv), 0) as ordered_qty from sale_order_line sol " +
                        "             join sale_order so ON so.id = sol.order_id join product_uom pu on pu.id = sol.product_uom " +
                        " where so.state != 'cancel' AND sol.type = 'normal' and so.user_id = " + userId + " AND so.vansale_id = " + vansale_id + " group by sol.product_id) B ON b.product_id = A.product_id" +
                        "            left join " +
                        "                     (select sol.product_id, coalesce(sum(coalesce(sol.qty_delivered ,0) *  pu.factor_inv), 0) as sales_cancel_qty from sale_order_line sol " +
                        "             join sale_order so ON so.id = sol.order_id join product_uom pu on pu.id = sol.product_uom " +
                        " where so.state = 'cancel' AND sol.type != 'return' and so.user_id = " + userId + " AND so.vansale_id = " + vansale_id + " group by sol.product_id) K ON K.product_id = A.product_id" +
                        "            left join " +
                        "                     (select sol.product_id, coalesce(sum(coalesce(sol.reusable_qty ,0) *  pu.factor_inv), 0) as reusable_qty from sale_order_line sol " +
                        "             join sale_order so ON so.id = sol.order_id join product_uom pu on pu.id = sol.product_uom " +
                        " where so.state != 'cancel' AND sol.type in ('damaged', 'return') and so.user_id = " + userId + " AND so.vansale_id = " + vansale_id + " group by sol.product_id) H ON H.product_id = A.product_id" +
                        "                     " +
                        " left join " +
                        "            (select sol.product_id, sum(coalesce(sol.qty_delivered ,0) *  pu.factor_inv) as damage_qty from sale_order_line sol " +
                        "                     join sale_order so ON so.id = sol.order_id join product_uom pu on pu.id = sol.product_uom " +
                        " where so.state != 'cancel' AND so.user_id = " + userId + " AND so.vansale_id = " + vansale_id + " and  sol.type='damaged'  group by sol.product_id) C ON C.product_id = A.product_id" +
                        "            left join " +
                        "                     (select sol.product_id, sum(coalesce(sol.qty_delivered ,0)*  pu.factor_inv) as return_qty from sale_order_line sol" +
                        "            join sale_order so ON so.id = sol.order_id join product_uom pu on pu.id = sol.product_uom " +
                        " where so.state != 'cancel' AND so.user_id = " + userId + " AND so.vansale_id = " + vansale_id + " and  sol.type='return' group by sol.product_id) D ON D.product_id = A.product_id" +
                        "            left join " +
                        "                     (select sol.product_id, sum(coalesce(sol.qty_delivered ,0)*  pu.factor_inv) as sample_qty from sale_order_line sol" +
                        "            join sale_order so ON so.id = sol.order_id join product_uom pu on pu.id = sol.product_uom " +
                        " where so.state != 'cancel' AND so.user_id = " + userId + " AND so.vansale_id = " + vansale_id + " and  sol.type='sample' group by sol.product_id) I ON I.product_id = A.product_id" +
                        "                     left join " +
                        "             (select sol.product_id, sum(coalesce(sol.qty_delivered ,0) *  pu.factor_inv) as delivered_qty from sale_order_line sol " +
                        "                     join sale_order so ON so.id = sol.order_id join product_uom pu on pu.id = sol.product_uom " +
                        " where so.state != 'cancel' AND so.user_id = " + userId + " AND so.vansale_id = " + vansale_id + "  and so.d_status='delivered' group by sol.product_id) E ON E.product_id = A.product_id" +
                        " " +
                        " left join" +
                        "             (select vs.product_id,coalesce(vs.loadin, 0) as loadin from van_stock vs where vs.vansale_id = " + vansale_id + "  group by vs.product_id) F ON F.product_id = A.product_id" +
                        "   left join" +
                        "             (select ts.product_id,sum(coalesce(ts.quantity, 0)) as deviation_qty from territory_product_stock ts where ts.type = 'd' and strftime('%Y-%m-%d %H:%M:%S',ts.stock_date)  >= '" + startDate + "' and strftime('%Y-%m-%d %H:%M:%S',ts.stock_date)  <= '" + endDate + "'  group by ts.product_id) J ON J.product_id = A.product_id" +
                        " " +
                        " left join" +
                        "             (select ts.product_id,sum(coalesce(ts.quantity, 0)) as cancelled_qty from territory_product_stock ts where ts.type = 'c' and strftime('%Y-%m-%d %H:%M:%S',ts.stock_date)  >= '" + startDate + "' and strftime('%Y-%m-%d %H:%M:%S',ts.stock_date)  <= '" + endDate + "'  group by ts.product_id) L ON L.product_id = A.product_id" +
                        " left join" +
                        "            (select sol.product_id, sum(coalesce(sol.qty_delivered ,0) *  pu.factor_inv) as promo_qty from sale_order_line sol " +
                        " join sale_order so ON so.id = sol.order_id join product_uom pu on pu.id = sol.product_uom " +
                        " where so.state != 'cancel' AND sol.type = 'promo' and so.user_id = " + userId + " AND so.vansale_id = " + vansale_id + " and  sol.type='promo'  group by sol.product_id) prom ON prom.product_id = A.product_id" +
                        " " +
                        " left join" +
                        "             (select pol.product_id, sum(coalesce(pol.qty_delivered ,0) *  pu.factor_inv) as primary_qty from primary_order_line pol " +
                        "                     join primary_order po ON po.id = pol.order_id join product_uom pu on pu.id = pol.product_uom " +
                        " where po.state != 'cancel' AND po.user_id = " + userId + " AND strftime('%Y-%m-%d %H:%M:%S',po.date_order)  >= '" + serverStartTime + "' and strftime('%Y-%m-%d %H:%M:%S',po.date_order)  <= '" + serverEndTime + "' and po.d_status = 'delivered' group by pol.product_id) G ON G.product_id = A.product_id";
            }
            else if (!vansaleRow.getString("state").equalsIgnoreCase("complete") && !vansaleRow.getString("state").equalsIgnoreCase("settled"))
            {
                // Open van sale: opening is the stored load-in plus delivered primary orders of this van sale
                q ="select A.uom_factor_inv as uom_factor_inv, " +
                        "  A.uom_name as uom_name, " +
                        "coalesce(F.loadin,0) as loadin, " +
                        "coalesce((coalesce(F.loadin,0) + coalesce(G.primary_qty,0)),0) as opening, " +
                        "coalesce(A.total_quantity, 0) as closing, " +
                        "A.product_id as product_id, A.name as product_name, A.default_code as default_code, " +
                        "coalesce(B.ordered_qty,0) as ordered_qty, " +
                        "coalesce(K.sales_cancel_qty,0) as sales_cancel_qty, " +
                        "coalesce(C.damage_qty,0) as damage_qty, " +
                        "coalesce(D.return_qty,0) as return_qty, " +
                        "coalesce(E.delivered_qty,0) as delivered_qty, " +
                        "coalesce(    H.reusable_qty ,0) as reusable_qty, " +
                        "coalesce(    I.sample_qty ,0) as sample_qty, " +
                        "coalesce(    J.deviation_qty ,0) + coalesce(    L.canceled_qty ,0), " +
                        "coalesce( prom.promo_qty ,0) as  promo_qty, " +
                        "A.hsn as hsn " +
                        "from " +
                        "                ( select tp.product_id, pp.name, pp.hsn , pp.default_code, u.factor_inv as uom_factor_inv, u.name as uom_name , " +
                        "                CASE tp.total_quantity WHEN 'null' THEN  0  ELSE   tp.total_quantity  END  as  total_quantity " +
                        "                    from territory_product tp " +
                        "                    left join product_product pp ON pp.id = tp.product_id " +
                        "                    left join product_uom u on pp.uom_id = u.id " +
                        "                    where tp.territory_id in (" + territory_ids + ") and tp.distributor_id = " + vansaleRow.getM2ORecord("user_id").browse().getM2ORecord("partner_id").getID() +" " +
                        " order by tp.sequence asc ) A" +
                        "           left join " +
                        "                     (select sol.product_id, coalesce(sum(coalesce(sol.qty_delivered ,0) *  pu.factor_inv), 0) as ordered_qty from sale_order_line sol " +
                        "             join sale_order so ON so.id = sol.order_id join product_uom pu on pu.id = sol.product_uom " +
                        " where so.state != 'cancel' AND sol.type = 'normal' and so.user_id = " + userId + " AND so.vansale_id = " + vansale_id + " group by sol.product_id) B ON b.product_id = A.product_id" +
                        "            left join " +
                        "                     (select sol.product_id, coalesce(sum(coalesce(sol.qty_delivered ,0) *  pu.factor_inv), 0) as sales_cancel_qty from sale_order_line sol " +
                        "             join sale_order so ON so.id = sol.order_id join product_uom pu on pu.id = sol.product_uom " +
                        " where so.state = 'cancel' and sol.type != 'return' and so.user_id = " + userId + " AND so.vansale_id = " + vansale_id + " group by sol.product_id) K ON K.product_id = A.product_id" +
                        "            left join " +
                        "                     (select sol.product_id, coalesce(sum(coalesce(sol.reusable_qty ,0) *  pu.factor_inv), 0) as reusable_qty from sale_order_line sol " +
                        "             join sale_order so ON so.id = sol.order_id join product_uom pu on pu.id = sol.product_uom " +
                        " where so.state != 'cancel' AND sol.type in ('damaged', 'return') and so.user_id = " + userId + " AND so.vansale_id = " + vansale_id + " group by sol.product_id) H ON H.product_id = A.product_id" +
                        "                     " +
                        " left join " +
                        "            (select sol.product_id, sum(coalesce(sol.qty_delivered ,0) *  pu.factor_inv) as damage_qty from sale_order_line sol " +
                        "                     join sale_order so ON so.id = sol.order_id join product_uom pu on pu.id = sol.product_uom " +
                        " where so.state != 'cancel' AND sol.type = 'damaged' and so.user_id = " + userId + " AND so.vansale_id = " + vansale_id + " and  sol.type='damaged'  group by sol.product_id) C ON C.product_id = A.product_id" +
                        "            left join " +
                        "                     (select sol.product_id, sum(coalesce(sol.qty_delivered ,0) *  pu.factor_inv) as return_qty from sale_order_line sol" +
                        "            join sale_order so ON so.id = sol.order_id join product_uom pu on pu.id = sol.product_uom " +
                        " where so.state != 'cancel' AND sol.type = 'return' and so.user_id = " + userId + " AND so.vansale_id = " + vansale_id + " and  sol.type='return' group by sol.product_id) D ON D.product_id = A.product_id" +
                        "            left join " +
                        "                     (select sol.product_id, sum(coalesce(sol.qty_delivered ,0) *  pu.factor_inv) as sample_qty from sale_order_line sol" +
                        "            join sale_order so ON so.id = sol.order_id join product_uom pu on pu.id = sol.product_uom " +
                        " where so.state != 'cancel' AND sol.type = 'sample' and so.user_id = " + userId + " AND so.vansale_id = " + vansale_id + " and  sol.type='sample' group by sol.product_id) I ON I.product_id = A.product_id" +
                        "                     left join " +
                        "             (select sol.product_id, sum(coalesce(sol.qty_delivered ,0) *  pu.factor_inv) as delivered_qty from sale_order_line sol " +
                        "                     join sale_order so ON so.id = sol.order_id join product_uom pu on pu.id = sol.product_uom " +
                        " where so.state != 'cancel' AND so.user_id = " + userId + " AND so.vansale_id = " + vansale_id + "  and so.d_status='delivered' group by sol.product_id) E ON E.product_id = A.product_id" +
                        " " +
                        " left join" +
                        "             (select vs.product_id,coalesce(vs.loadin, 0) as loadin from van_stock vs where vs.vansale_id = " + vansale_id + "  group by vs.product_id) F ON F.product_id = A.product_id" +
                        "   left join" +
                        "             (select ts.product_id,sum(coalesce(ts.quantity, 0)) as deviation_qty from territory_product_stock ts where ts.type = 'd' and strftime('%Y-%m-%d %H:%M:%S',ts.stock_date)  >= '" + startDate + "' and strftime('%Y-%m-%d %H:%M:%S',ts.stock_date)  <= '" + endDate + "'  group by ts.product_id) J ON J.product_id = A.product_id" +
                        " " +
                        " left join" +
                        "             (select ts.product_id,sum(coalesce(ts.quantity, 0)) as canceled_qty from territory_product_stock ts where ts.type = 'c' and strftime('%Y-%m-%d %H:%M:%S',ts.stock_date)  >= '" + startDate + "' and strftime('%Y-%m-%d %H:%M:%S',ts.stock_date)  <= '" + endDate + "'  group by ts.product_id) L ON L.product_id = A.product_id" +
                        " left join" +
                        "            (select sol.product_id, sum(coalesce(sol.qty_delivered ,0) *  pu.factor_inv) as promo_qty from sale_order_line sol " +
                        " join sale_order so ON so.id = sol.order_id join product_uom pu on pu.id = sol.product_uom " +
                        " where so.state != 'cancel' AND sol.type = 'promo' and so.user_id = " + userId + " AND so.vansale_id = " + vansale_id + " and  sol.type='promo'  group by sol.product_id) prom ON prom.product_id = A.product_id" +
                        " " +
                        " left join" +
                        "             (select pol.product_id, sum(coalesce(pol.qty_delivered ,0) *  pu.factor_inv) as primary_qty from primary_order_line pol " +
                        "                     join primary_order po ON po.id = pol.order_id join product_uom pu on pu.id = pol.product_uom " +
                        " where po.state != 'cancel' AND po.user_id = " + userId + " AND po.vansale_id = '" + vansale_id + "' and po.d_status = 'delivered' group by pol.product_id) G ON G.product_id = A.product_id";
            }
            else {
                // Completed or settled van sale: read the stored van stock figures
                q=  " select u.factor_inv as uom_factor_inv, u.name as uom_name , vs.loadin, vs.opening as opening, vs.closing as closing, pp.id as product_id, pp.name as product_name, pp.default_code as default_code ,vs.sales as ordered_qty,vs.sales_cancel as sales_cancel, vs.damage as damage_qty, vs.returns as return_qty,0 as delivered_qty, coalesce(vs.reused ,0) as reusable_qty, coalesce(vs.sample ,0) as sample_qty, coalesce(J.deviation_qty ,0) + coalesce(L.cancelled_qty ,0) as deviation_qty, vs.promo as promo_qty , pp.hsn as hsn " +
                        " from van_stock vs" +
                        "                  left join product_product pp on pp.id = vs.product_id" +
                        "                  left join product_uom u on pp.uom_id = u.id " +
                        " left join" +
                        "             (select ts.product_id,sum(coalesce(ts.quantity, 0)) as deviation_qty from territory_product_stock ts where ts.type = 'd' " +" and strftime('%Y-%m-%d %H:%M:%S',ts.stock_date)  >= '" + startDate + "' and strftime('%Y-%m-%d %H:%M:%S',ts.stock_date)  <= '" + endDate + "'  group by ts.product_id) J ON J.product_id = vs.product_id" +
                        " " +
                        " left join" +
                        "             (select ts.product_id,sum(coalesce(ts.quantity, 0)) as cancelled_qty from territory_product_stock ts where ts.type = 'c' " +" and strftime('%Y-%m-%d %H:%M:%S',ts.stock_date)  >= '" + startDate + "' and strftime('%Y-%m-%d %H:%M:%S',ts.stock_date)  <= '" + endDate + "'  group by ts.product_id) L ON L.product_id = vs.product_id"+
                        "                where vansale_id = " +vansale_id;
            }



            Cursor c = db(getActivity()).RawQuery(q);

            List<OEColumn> column = new ArrayList<OEColumn>();
            column.add(new OEColumn("uom_factor_inv", "uom_factor_inv", BaseFields.integer()));
            column.add(new OEColumn("uom_name", "uom_name", BaseFields.varchar(256)));
            column.add(new OEColumn("loadin", "loadin", BaseFields.integer()));
            column.add(new OEColumn("opening", "opening", BaseFields.integer()));
            column.add(new OEColumn("closing", "closing", BaseFields.integer()));
            column.add(new OEColumn("product_id", "product_id", BaseFields.integer()));
            column.add(new OEColumn("product_name", "product name", BaseFields.varchar(256)));
            column.add(new OEColumn("default_code", "product code", BaseFields.varchar(256)));
            column.add(new OEColumn("ordered_qty", "ordered_qty", BaseFields.integer()));
            column.add(new OEColumn("sales_cancel_qty", "sales_cancel_qty", BaseFields.integer()));
            column.add(new OEColumn("damage_qty", "damage_qty", BaseFields.integer()));
            column.add(new OEColumn("return_qty", "return_qty", BaseFields.integer()));
            column.add(new OEColumn("delivered_qty", "delivered_qty", BaseFields.integer()));
            column.add(new OEColumn("reusable_qty", "reusable_qty", BaseFields.integer()));
            column.add(new OEColumn("sample_qty", "sample_qty", BaseFields.integer()));
            column.add(new OEColumn("deviation_qty", "deviation_qty", BaseFields.integer()));
            column.add(new OEColumn("promo_qty", "promo_qty", BaseFields.integer()));
            column.add(new OEColumn("hsn", "hsn", BaseFields.varchar(50)));

            // With no rows the list comes back empty, productData is unchanged and all totals stay
            // 0.
            if (c.moveToFirst()) {
                do {
                    OEDataRow row = new OEDataRow();
                    row.put("uom_factor_inv", c.getInt(0));
                    row.put("uom_name", c.getString(1));
                    row.put("loadin", c.getInt(2));
                    row.put("opening", c.getInt(3));
                    row.put("closing", c.getInt(4));
                    row.put("product_id", c.getInt(5));
                    row.put("product_name", c.getString(6));
                    row.put("default_code", c.getString(7));
                    row.put("ordered_qty", c.getInt(8));
                    row.put("sales_cancel_qty", c.getInt(9));
                    row.put("damage_qty", c.getInt(10));
                    row.put("return_qty", c.getInt(11));
                    row.put("delivered_qty", c.getInt(12));
                    row.put("reusable_qty", c.getInt(13));
                    row.put("sample_qty", c.getInt(14));
                    row.put("deviation_qty", c.getInt(15));
                    row.put("promo_qty", c.getInt(16));
                    row.put("hsn", c.getString(17));

                    int computed_closing = 0;
                    // Only rows with a product name and a nonzero closing, loadin, opening,
                    // ordered, return, damage, sample or deviation quantity are printed and
                    // totalled. Every other row keeps computed_closing at 0.
                    if (row.hasField("product_name") && ( (row.hasField("closing") && row.getInt("closing")  != 0.0) ||
                            ( row.hasField("loadin") && row.getInt("loadin")  != 0.0) ||
                            (row.hasField("opening") && row.getInt("opening")  != 0.0)
                            || ( row.hasField("ordered_qty") &&  row.getInt("ordered_qty") != 0.0) || (row.hasField("return_qty") && row.getInt("return_qty") != 0.0) || (row.hasField("damage_qty") &&  row.getInt("damage_qty") != 0.0)||
                            (row.hasField("sample_qty") && row.getInt("sample_qty") != 0.0) ||
                            (row.hasField("deviation_qty") && row.getInt("deviation_qty") != 0.0))) {

                        // The printed label is "code name" when both print features are on, the
                        // name alone when only the name feature is on, and the code when only the
                        // code feature or neither feature is on.
                        String name = row.getString("default_code");

                        if (ModulesConfig.IsInstalled("feature_print_product_code",this.context))
                            name = row.getString("default_code");
                        else
                            name = "";

                        if (ModulesConfig.IsInstalled("feature_print_product_name",this.context)){
                            if (ModulesConfig.IsInstalled("feature_print_product_code",this.context)){
                                name += " "+row.getString("product_name");
                            }
                            else
                                name = row.getString("product_name");
                        }
                        if (!ModulesConfig.IsInstalled("feature_print_product_name",this.context) && !ModulesConfig.IsInstalled("feature_print_product_code",this.context)){
                            name = row.getString("default_code");
                        }

                        // Each product block starts with a blank line followed by the product
                        // label.
                        productData.append("\n\n" + name);

                        // Load-in is printed under the configurable carry-over label.
                        if (row.hasField("loadin") && row.getInt("loadin") != 0.0) {
                            productData.append("\n" + LabelConfigModel.VansaleCarryOver + " : " + row.getString("loadin"));
                            totalLoadIn += row.getInt("loadin");
                        }

                        if (row.hasField("opening") && row.getInt("opening") != 0.0) {
                            productData.append("\nOpening : " + row.getString("opening"));
                            totalOpening += row.getInt("opening");
                            // computed_closing starts from opening and is then moved by each
                            // nonzero quantity below. For example, opening 100, return 5, sample
                            // 2, promo 3, deviation 4, ordered 50 and damage 6 give 100 - 5 - 2 -
                            // 3 + 4 - 50 - 6 = 38. If opening is 0 the sum starts from 0 and can
                            // go negative.
                            computed_closing = row.getInt("opening");
                        }

                        if (row.hasField("return_qty") && row.getInt("return_qty") != 0.0) {
                            productData.append("\nReturn : " + row.getString("return_qty"));
                            totalReturn += row.getInt("return_qty");

                            if (!disableGRVStockUpdate)
                                computed_closing = computed_closing - row.getInt("return_qty");
                        }

                        // Reusable quantity is shown and totalled but never changes
                        // computed_closing.
                        if (row.hasField("reusable_qty") && row.getInt("reusable_qty") != 0.0) {
                            productData.append("\nReusable : " + row.getString("reusable_qty"));
                            totalReusable += row.getInt("reusable_qty");
                        }

                        if (row.hasField("sample_qty") && row.getInt("sample_qty") != 0.0) {
                            productData.append("\nSample : " + row.getString("sample_qty"));
                            totalSample += row.getInt("sample_qty");

                            computed_closing = computed_closing - row.getInt("sample_qty");
                        }

                        if (row.hasField("promo_qty") && row.getInt("promo_qty") != 0.0) {
                            productData.append("\nPromo : " + row.getString("promo_qty"));
                            totalPromo += row.getInt("promo_qty");

                            computed_closing = computed_closing - row.getInt("promo_qty");
                        }

                        if (row.hasField("deviation_qty") && row.getInt("deviation_qty") != 0.0) {
                            productData.append("\nDeviation : " + row.getString("deviation_qty"));
                            totalDeviation += row.getInt("deviation_qty");

                            // Deviation is the only quantity that raises computed_closing.
                            computed_closing = computed_closing + row.getInt("deviation_qty");
                        }

                        if (row.hasField("ordered_qty") && row.getInt("ordered_qty") != 0.0) {
                            productData.append("\n" + LabelConfigModel.SecondaryNewOrder.toUpperCase() + " Qty : " + row.getString("ordered_qty"));
                            totalOrdered += row.getInt("ordered_qty");
                            computed_closing = computed_closing - row.getInt("ordered_qty");
                        }

                        // Cancelled sales lower computed_closing but are neither printed nor
                        // totalled.
                        if (row.hasField("sales_cancel_qty") && row.getInt("sales_cancel_qty") != 0.0) {
                            computed_closing = computed_closing - row.getInt("sales_cancel_qty");
                        }

                        if (row.hasField("damage_qty") && row.getInt("damage_qty") != 0.0) {
                            productData.append("\nReplaced Qty : " + row.getString("damage_qty"));
                            totalDamaged += row.getInt("damage_qty");
                            computed_closing = computed_closing - row.getInt("damage_qty");
                        }

                        if (row.hasField("closing") && row.getInt("closing") != 0.0) {
                            productData.append("\nClosing : " + row.getString("closing"));
                            totalClosing += row.getInt("closing");


                            // Adds computed minus actual closing. For example, computed 38 against
                            // closing 40 adds -2. Rows whose closing is 0 add nothing here, even
                            // when their computed_closing is not 0.
                            totalComputedDeviation += computed_closing - row.getInt("closing");
                        }
                    }

                    // Stored on every row read, including rows that were not printed, where it
                    // stays 0.
                    row.put("computed_closing",computed_closing);
                    // Summed over every row read, whether or not the row is added to the list
                    // below.
                    totalComputedClosing += computed_closing;

                    // A row is returned when opening, ordered or closing is nonzero. A row that
                    // has only returns, samples, promo or deviation is printed above but is
                    // returned only when include_null_product_values is true.
                    if (row.hasField("opening") && row.getInt("opening") != 0)
                        list.add(row);
                    else if (row.hasField("ordered_qty") && row.getInt("ordered_qty") != 0
                    )
                        list.add(row);
                    else if (row.hasField("closing") && row.getInt("closing") != 0
                    )
                        list.add(row);
                    else if (include_null_product_values)
                        list.add(row);

                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception d) {
            // Failures go only to the stack trace. The returned list holds the rows collected
            // before the failure.
            d.printStackTrace();
        }
        return list;
    }

}
