/*
 * Keeps the local target_master table and its target_lines children in step with the server model,
 * and recomputes their achievement from local order, invoice and beat data. performSyncForPeriod,
 * or getCurrentPeriodTarget for the current month, pulls the team's targets. It can also pull
 * retailer and distributor targets through downloadPartnerTarget. Each pull clears the matching
 * local rows inside its callback and then pulls the lines of every master id received. It then
 * calls updateAchievement, which runs a secondary pass over sale orders and then a primary pass
 * over primary orders, unless a feature flag turns recomputation off. Each pass selects the
 * current month's targets for the member list, adds the order and invoice lines written since each
 * row's write_date, stamps write_date with the current date, and then updates the line-level
 * targets of those masters.
 */
package com.renroza.salesdiary.target_master;

import android.content.Context;
import android.database.Cursor;

import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Binds the local target_master table to the server model and holds the static sync and
 * achievement routines. The static methods create a new TargetMasterDB or TargetLinesDB each time
 * they need one, instead of sharing an instance, so no state is carried between calls apart from
 * the database itself.
 */
public class TargetMasterDB extends OEDatabase {

    /**
     * Passes the context to the base ORM class. getModelColumns builds its relation tables from
     * mContext, so that inherited field must be set by this constructor chain before columns are
     * requested.
     */
    public TargetMasterDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getModelName() {

        // Server model name this table is bound to. The pull calls in performSyncForPeriod and
        // downloadPartnerTarget go through getOEInstance on this class, so it must match the model
        // holding the fields listed in getModelColumns.
        return "target.masters";
    }

    @Override
    public String getTableName() {

        // Local table name. The raw SQL in this class writes target_master literally, so a rename
        // here also means editing every query string below, including the nested subqueries in the
        // target_lines updates.
        return "target_master";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // Builds a new column list on every call and creates new relation DB objects for each
        // many-to-one column, so repeated calls do not share column or relation instances.
        List<OEColumn> cols = new ArrayList<>();

        // The achievement queries compare salesman_id with the order or invoice user_id, and the
        // sync filters and deletes by it using the ids of team members.
        cols.add(new OEColumn("salesman_id", "Sales Man", BaseFields.manyToOne(new ResUsersDB(mContext))));
        // A plain integer rather than a relation. downloadPartnerTarget filters on it with
        // retailer or distributor ids and deletes local rows by it.
        cols.add(new OEColumn("partner_id", "Partner", BaseFields.integer()));
        cols.add(new OEColumn("team_id", "Sales Team", BaseFields.manyToOne((new SalesTeamDB(mContext)))));
        // The achievement queries treat period_id as a month id: an order counts when its own
        // period_id is one of the jc_period rows of the same cid whose month_id equals this value.
        // The sync matches it by plain equality.
        cols.add(new OEColumn("period_id", "Period", BaseFields.manyToOne(new JcPeriodDB(mContext)), 1024));
        // Holds the goal that achievement is measured against. Nothing in this class reads or
        // changes it after the pull stores it.
        cols.add(new OEColumn("target", "Target", BaseFields.numeric()));
        // For target_master rows, the queries in this class only ever add to achievement and never
        // replace it. Its value is therefore whatever the last pull stored plus every increment
        // computed locally since then.
        cols.add(new OEColumn("achievement", "achievement", BaseFields.numeric()));
        List<SpinnerObject> spinnerObjects = new ArrayList<>();
        spinnerObjects.add(new SpinnerObject("primary", "Primary"));
        spinnerObjects.add(new SpinnerObject("secondary", "Secondary"));
        // These stored values are the literals 'primary' and 'secondary' that the two achievement
        // passes use to choose their rows.
        cols.add(new OEColumn("target_type", "Target Type", BaseFields.Selection(spinnerObjects)));
        // Serves as the watermark for incremental achievement. Only orders and invoices whose
        // write_date is at or after it are added, and the same UPDATE then stamps it with the
        // current date.
        cols.add(new OEColumn("write_date", "Last Update Time", BaseFields.datetime()));
        List<SpinnerObject> measureTypeOptions = new ArrayList<>();
        measureTypeOptions.add(new SpinnerObject("sales", "Sales"));
        measureTypeOptions.add(new SpinnerObject("volume", "Volume"));
        measureTypeOptions.add(new SpinnerObject("base_qty", "base_qty"));

        // Decides which aggregate the achievement queries use. Those queries compare it with their
        // own literal labels, such as 'Value Ordered' or 'Weight Invoiced'. A row whose value is
        // in no query's list keeps its achievement and write_date unchanged.
        cols.add(new OEColumn("measure_type", "Target Type", BaseFields.Selection(measureTypeOptions)));

        return cols;
    }

    /**
     * Entry point for recomputing achievement. performSyncForPeriod calls it at the end, and it
     * can also be called alone. When the flag module is installed, it returns without touching any
     * row.
     */
    public static void updateAchievement(Context context) throws Exception {

        if (ModulesConfig.IsInstalled("feature_disable_recompute_achievement", context)) {
            return;
        }

        // Each pass catches and prints its own exceptions. A failure in the secondary pass still
        // lets the primary pass run, and neither failure reaches the caller. The passes select
        // different target_type values, so they never update the same master row.
        updateSecondaryAchievement(context);
        updatePrimaryAchievement(context);
    }

    // Adds to each primary target the achievement from orders and invoices written since its last update.
    private static void updatePrimaryAchievement(Context context) {
        // An aggregate query always yields one row, so target_ids takes the group_concat result.
        // When no target matches, that result is NULL. getString then returns null, Java
        // concatenation writes the text null into each IN list, and id in (null) matches no row,
        // so the whole pass changes nothing.
        String target_ids = "";
        try {
            // Collects, as one comma-joined text value, the ids of primary targets in the current
            // month period for the salesmen from getMembersList. For example, rows 11, 12 and 15
            // give 11,12,15. The member list's text has its brackets stripped so it fits inside IN
            // (...).
            String query = "select group_concat(id, ',') as target_ids from target_master where period_id = " + JcPeriodDB.getMonthPeriodId(context) + " and target_type = 'primary' and salesman_id in ("
                    + new ResUsersDB(context).getMembersList().toString().replace("[", "").replace("]", "") + ")";

            // This TargetMasterDB exists only to run the id query. The cursor is closed before any
            // update runs, so no statement below reads from it.
            Cursor cursor = new TargetMasterDB(context).RawQuery(query);

            if (cursor.moveToFirst()) {
                target_ids = cursor.getString(cursor.getColumnIndex("target_ids"));
            }

            cursor.close();

            // Ordered and delivered measures. For each selected target, the subquery sums the
            // salesman's primary order lines for the target's company and month, and the total is
            // added to achievement. Normal and return lines count positive and credit_return lines
            // count negative, so a normal line of 100 and a credit_return line of 30 add 70.
            // Quantity measures multiply by the unit's factor_inv, so 2 units with factor_inv 12
            // add 24. Volume and weight multiply that result again by the product's volume or
            // weight.
            query =
                    "update target_master " +
                            "set write_date = '" + OEDate.getDate() + "', achievement = achievement + ( select " +
                            "case when measure_type = 'Value Ordered' " +
                            "then coalesce(sum (" +
                            "case" +
                            "            when sol.type = 'normal'" +
                            "    then coalesce(sol.price_subtotal,0)" +
                            "    when sol.type = 'return'" +
                            "    then coalesce(sol.price_subtotal,0)" +
                            "    when sol.type = 'credit_return'" +
                            "    then (-1 * coalesce(sol.price_subtotal,0))" +
                            "                            else coalesce(sol.price_subtotal,0)" +
                            "    end ),0)" +
                            "    when measure_type = 'Base Qty Ordered' " +
                            "    then coalesce(sum((case" +
                            "            when sol.type = 'normal'" +
                            "    then coalesce(sol.product_uom_qty, 0)" +
                            "    when sol.type = 'return'" +
                            "    then coalesce(sol.product_uom_qty, 0)" +
                            "    when sol.type = 'credit_return'" +
                            "    then (-1 * coalesce(sol.product_uom_qty, 0))" +
                            "                            else coalesce(sol.product_uom_qty, 0)" +
                            "    end) *  coalesce(pu.factor_inv,0)),0)" +
                            "    when measure_type = 'Volume Ordered' " +
                            "    then coalesce(sum(coalesce(pp.volume, 0) * (case" +
                            "            when sol.type = 'normal'" +
                            "    then coalesce(sol.product_uom_qty, 0)" +
                            "    when sol.type = 'return'" +
                            "    then coalesce(sol.product_uom_qty, 0)" +
                            "    when sol.type = 'credit_return'" +
                            "    then (-1 * coalesce(sol.product_uom_qty, 0))" +
                            "                            else coalesce(sol.product_uom_qty, 0)" +
                            "    end) *  coalesce(pu.factor_inv,0)),0)" +
                            "    when measure_type = 'Weight Ordered' " +
                            "    then coalesce(sum(coalesce(pp.weight, 0) * (case" +
                            "            when sol.type = 'normal'" +
                            "    then coalesce(sol.product_uom_qty, 0)" +
                            "    when sol.type = 'return'" +
                            "    then coalesce(sol.product_uom_qty, 0)" +
                            "    when sol.type = 'credit_return'" +
                            "    then (-1 * coalesce(sol.product_uom_qty, 0))" +
                            "                            else coalesce(sol.product_uom_qty, 0)" +
                            "    end) *  coalesce(pu.factor_inv,0)),0)" +
                            "    when measure_type = 'Value Delivered' " +
                            "    then coalesce(sum (case" +
                            "            when sol.type = 'normal'" +
                            "    then coalesce(sol.price_subtotal,0)" +
                            "    when sol.type = 'return'" +
                            "    then coalesce(sol.price_subtotal,0)" +
                            "    when sol.type = 'credit_return'" +
                            "    then (-1 * coalesce(sol.price_subtotal,0))" +
                            "                            else coalesce(sol.price_subtotal,0)" +
                            "    end ),0)" +
                            "    when measure_type = 'Base Qty Delivered' " +
                            "    then coalesce(sum((case" +
                            "            when sol.type = 'normal'" +
                            "    then coalesce(sol.qty_delivered,0)" +
                            "    when sol.type = 'return'" +
                            "    then coalesce(sol.qty_delivered,0)" +
                            "    when sol.type = 'credit_return'" +
                            "    then (-1 * coalesce(sol.qty_delivered,0))" +
                            "                            else coalesce(sol.qty_delivered,0)" +
                            "    end) *  coalesce(pu.factor_inv,0)),0)" +
                            "    when measure_type = 'Volume Delivered' " +
                            "    then coalesce(sum(coalesce(pp.volume, 0) * (case" +
                            "            when sol.type = 'normal'" +
                            "    then coalesce(sol.qty_delivered,0)" +
                            "    when sol.type = 'return'" +
                            "    then coalesce(sol.qty_delivered,0)" +
                            "    when sol.type = 'credit_return'" +
                            "    then (-1 * coalesce(sol.qty_delivered,0))" +
                            "                            else coalesce(sol.qty_delivered,0)" +
                            "    end) *  coalesce(pu.factor_inv,0)),0)" +
                            "    when measure_type = 'Weight Delivered' " +
                            "    then coalesce(sum(coalesce(pp.weight, 0) * (case" +
                            "            when sol.type = 'normal'" +
                            "    then coalesce(sol.qty_delivered,0)" +
                            "    when sol.type = 'return'" +
                            "    then coalesce(sol.qty_delivered,0)" +
                            "    when sol.type = 'credit_return'" +
                            "    then (-1 * coalesce(sol.qty_delivered,0))" +
                            "                            else coalesce(sol.qty_delivered,0)" +
                            "    end) *  coalesce(pu.factor_inv,0)),0)" +
                            "                            else 0" +
                            "    end" +
                            "    from primary_order so" +
                            "    left join primary_order_line sol on sol.order_id = so.id" +
                            "    left join product_product pp on sol.product_id = pp.id" +
                            "    left join product_uom pu on pu.id = sol.product_uom" +
                            "    where strftime('%Y-%m-%d %H:%M:%S',so.write_date) >= strftime('%Y-%m-%d %H:%M:%S',target_master.write_date) and so.type = 'P' and so.cid = target_master.cid and so.period_id in (select id from jc_period where cid = target_master.cid and month_id = target_master.period_id) " +

                            "   and so.state !='cancel' and so.user_id = target_master.salesman_id  and sol.type in ('normal','return','credit_return') " +
                            " and case " +
                            "           when measure_type = 'Value Ordered' " +
                            "   then so.d_status != '' " +
                            "   when measure_type = 'Base Qty Ordered' " +
                            "   then so.d_status != '' " +
                            "   when measure_type = 'Volume Ordered' " +
                            "   then so.d_status != '' " +
                            "   when measure_type = 'Weight Ordered' " +
                            "   then so.d_status != '' " +
                            "   when measure_type = 'Value Delivered' " +
                            "   then so.d_status = 'delivered' " +
                            "   when measure_type = 'Base Qty Delivered' " +
                            "   then so.d_status = 'delivered' " +
                            "   when measure_type = 'Volume Delivered' " +
                            "   then so.d_status = 'delivered' " +
                            "   when measure_type = 'Weight Delivered' " +
                            "   then so.d_status = 'delivered' " +
                            "                            else so.d_status != '' " +
                            "   end " +
                            " )" +
                            "   where measure_type in ('Value Ordered','Base Qty Ordered','Weight Ordered','Volume Ordered', 'Value Delivered', 'Base Qty Delivered', 'Weight Delivered', 'Volume Delivered') " + " and id in ("
                            + target_ids + ") ";


            // SQLite evaluates every SET expression against the row as it was before the update.
            // The subquery therefore compares each order's write_date with the old watermark while
            // write_date itself is set to now, and the next run only counts orders written at or
            // after the new stamp. Orders must have type 'P', must not be cancelled, and must have
            // lines of the three listed types. Ordered measures need a non-empty d_status and
            // delivered measures need d_status 'delivered'; either test rejects a NULL d_status.
            new TargetMasterDB(context).ExecuteQuery(query);

            // Invoiced measures read account_invoice rows with invoice_type 'P' under the same
            // company, month, salesman, watermark and state rules. Invoice line amounts and
            // quantities are summed without any sign change, and quantities are converted by
            // factor_inv. The row filter names only invoiced measures, so no row is updated by
            // both statements and each master's write_date is stamped at most once per run.
            query =
                    "update target_master " +
                            "set write_date = '" + OEDate.getDate() + "', achievement = achievement + ( select " +
                            "   case " +
                            "           when target_master.measure_type = 'Value Invoiced' " +
                            "   then coalesce(sum(coalesce(sol.price_subtotal,0)),0) " +
                            "   when target_master.measure_type = 'Base Qty Invoiced' " +
                            "   then coalesce(sum(coalesce(sol.quantity,0) *  coalesce(pu.factor_inv,0)),0) " +
                            "   when target_master.measure_type = 'Volume Invoiced' " +
                            "   then coalesce(sum(coalesce(pp.volume, 0) * coalesce(sol.quantity,0) *  coalesce(pu.factor_inv,0)),0) " +
                            "   when target_master.measure_type = 'Weight Invoiced' " +
                            "   then coalesce(sum(coalesce(pp.weight, 0) * coalesce(sol.quantity,0) *  coalesce(pu.factor_inv,0)),0) " +
                            "                            else 0 " +
                            "   end " +
                            "   from account_invoice so " +
                            "   left join account_invoice_line sol on sol.invoice_id = so.id " +
                            "   left join product_product pp on sol.product_id = pp.id " +
                            "   left join product_uom pu on pu.id = sol.uom_id " +
                            "   where so.invoice_type = 'P' and so.cid = target_master.cid and so.period_id in (select id from jc_period where cid = target_master.cid and month_id = target_master.period_id) " +
                            "   and strftime('%Y-%m-%d %H:%M:%S',so.write_date) >= strftime('%Y-%m-%d %H:%M:%S',target_master.write_date) and  so.state !='cancel' and so.user_id = target_master.salesman_id  and sol.type in ('normal','return','credit_return') " +
                            ") " +
                            "   where measure_type in ('Value Invoiced','Base Qty Invoiced', 'Weight Invoiced', 'Volume Invoiced') " + " and id in ("
                            + target_ids + ") ";


            // The coalesce around each sum keeps achievement numeric. With no qualifying line, the
            // sum is NULL and 0 is added instead. A measure outside the case list also falls to
            // else 0.
            new TargetMasterDB(context).ExecuteQuery(query);

            // Focus product and reach lines of the same masters are updated next. They compare
            // against their own target_lines.write_date, so the master stamps set above do not
            // change which orders they count.
            updatePrimaryFocusProduct(context, target_ids);

            updatePrimaryReach(context, target_ids);

        } catch (Exception e) {
            // Any failure, from the period lookup to the last line update, is printed and
            // swallowed. Statements that already ran stay applied, so an interrupted pass can
            // leave some rows advanced and others not.
            e.printStackTrace();
        }


    }

    /**
     * Adds to each Reach Product line of the given masters the number of distinct partners whose
     * primary orders contain the line's product (resource_id). Only orders written since the
     * line's write_date and within the master's month, company and salesman count. Only normal and
     * return lines qualify; credit_return lines are not counted here. For example, three new
     * orders from two partners containing the product add 2.
     */
    private static void updatePrimaryReach(Context context, String target_ids) throws Exception {

        // The line's salesman and month are read from its master row through subqueries on
        // master_id. The same before-update rule applies as for the masters: the subquery sees the
        // old write_date while the SET stamps the current date.
        new TargetLinesDB(context).ExecuteQuery("update target_lines set write_date = '" + OEDate.getDate() + "', " +
                "achievement = achievement + ( select count(distinct so.partner_id) from primary_order so                   " +
                "left join primary_order_line sol on sol.order_id = so.id                  " +
                "where so.type = 'P' and so.cid = " + "target_lines.cid and so.period_id in " +
                "(select id from jc_period where cid = " + "target_lines.cid" + " and month_id = " +
                "(select period_id from target_master where id = target_lines.master_id))" +
                " and so.state !='cancel' and so.user_id = (select salesman_id from target_master where id = " + "target_lines.master_id) and sol.product_id = " +
                "target_lines.resource_id and sol.type in ('normal','return')" +
                "                    and  so.state != 'cancel' " +
                "and strftime('%Y-%m-%d %H:%M:%S',so.write_date) >=" + " strftime('%Y-%m-%d %H:%M:%S',target_lines.write_date)" +
                "                 ) where  target_type = 'Reach Product' and " + "master_id in (" + target_ids + ") ");
    }

    /**
     * Adds ordered and delivered achievement to each Focus Product line of the given masters. Only
     * primary order lines whose product id equals the line's resource_id count. Here only
     * credit_return is tested for a negative sign, and every other qualifying line counts
     * positive.
     */
    private static void updatePrimaryFocusProduct(Context context, String target_ids) throws Exception {
        // Company, month, cancel state, watermark and d_status rules match the master query, and
        // the salesman and month come from the master row through master_id. For example, a
        // credit_return line of 4 units with factor_inv 6 subtracts 24 from a Base Qty Ordered
        // line. Volume and weight multiply that by the product's volume or weight.
        new TargetLinesDB(context).ExecuteQuery("update target_lines set write_date = '" + OEDate.getDate() + "', " +
                "achievement = achievement + ( select " +
                "            case" +
                "                                 when target_lines.measure_type = 'Value Ordered' " +
                "                                 then coalesce(sum(case" +
                "                                when so.order_type = 'credit_return'" +
                "                                then (-1 * coalesce(sol.price_subtotal,0))" +
                "                                else coalesce(sol.price_subtotal,0)" +
                "                                end),0) " +
                "                                 when target_lines.measure_type = 'Base Qty Ordered' " +
                "                                 then coalesce(sum(case" +
                "                                when sol.type = 'credit_return'" +
                "                                then (-1 * coalesce(sol.product_uom_qty,0))" +
                "                                else coalesce(sol.product_uom_qty,0)" +
                "                                end *  coalesce(pu.factor_inv,0)),0)" +
                "                                when target_lines.measure_type = 'Volume Ordered' " +
                "                                 then coalesce(sum(coalesce(pp.volume, 0) * case" +
                "                                when sol.type = 'credit_return'" +
                "                                then (-1 * coalesce(sol.product_uom_qty,0))" +
                "                                else coalesce(sol.product_uom_qty,0)" +
                "                                end *  coalesce(pu.factor_inv,0)),0)" +
                "                                when target_lines.measure_type = 'Weight Ordered' " +
                "                                 then coalesce(sum(coalesce(pp.weight, 0) * case" +
                "                                when sol.type = 'credit_return'" +
                "                                then (-1 * coalesce(sol.product_uom_qty,0))" +
                "                                else coalesce(sol.product_uom_qty,0)" +
                "                                end *  coalesce(pu.factor_inv,0)),0)" +
                "                                when target_lines.measure_type = 'Reporting Qty Ordered' " +
                "                                 then coalesce(sum(round(case" +
                "                                when sol.type = 'credit_return'" +
                "                                then (-1 * coalesce(sol.product_uom_qty,0))" +
                "                                else coalesce(sol.product_uom_qty,0)" +
                "                                end * pu.factor_inv * rpu.factor, 2)),0)" +
                "                                when target_lines.measure_type = 'Value Delivered' " +
                "                                 then coalesce(sum(case" +
                "                                when sol.type = 'credit_return'" +
                "                                then (-1 * coalesce(sol.price_subtotal,0))" +
                "                                else coalesce(sol.price_subtotal,0)" +
                "                                end),0) " +
                "                                 when target_lines.measure_type = 'Base Qty Delivered' " +
                "                                 then coalesce(sum((case" +
                "                                when sol.type = 'credit_return'" +
                "                                then (-1 * coalesce(sol.qty_delivered,0))" +
                "                                else coalesce(sol.qty_delivered,0)" +
                "                                end) *  coalesce(pu.factor_inv,0)),0)" +
                "                                when target_lines.measure_type = 'Volume Delivered' " +
                "                                 then coalesce(sum(coalesce(pp.volume, 0) * (case" +
                "                                when sol.type = 'credit_return'" +
                "                                then (-1 * coalesce(sol.qty_delivered,0))" +
                "                                else coalesce(sol.qty_delivered,0)" +
                "                                end) *  coalesce(pu.factor_inv,0)),0)" +
                "                                when target_lines.measure_type = 'Weight Delivered' " +
                "                                 then coalesce(sum(coalesce(pp.weight, 0) * (case" +
                "                                when sol.type = 'credit_return'" +
                "                                then (-1 * coalesce(sol.qty_delivered,0))" +
                "                                else coalesce(sol.qty_delivered,0)" +
                "                                end) *  coalesce(pu.factor_inv,0)),0)" +
                "                                when target_lines.measure_type = 'Reporting Qty Delivered' " +
                "                                 then coalesce(sum(round(case" +
                "                                when sol.type = 'credit_return'" +
                "                                then (-1 * coalesce(sol.qty_delivered,0))" +
                "                                else coalesce(sol.qty_delivered,0)" +
                "                                end * pu.factor_inv * rpu.factor, 2)),0)" +
                "                                else 0" +
                "                                end" +
                "                from primary_order so" +
                "                left join primary_order_line sol on sol.order_id = so.id" +
                "                left join product_product pp on sol.product_id = pp.id" +
                "                left join product_uom pu on pu.id = sol.product_uom" +
                "                left join product_uom rpu on rpu.id = pp.report_uom_id" +
                "                where so.type = 'P' and so.cid = target_lines.cid and so.period_id in (select id from jc_period where cid = target_lines.cid and month_id = (select period_id from target_master where id = target_lines.master_id))" +
                " " +
                "                 and strftime('%Y-%m-%d %H:%M:%S',so.write_date) >= strftime('%Y-%m-%d %H:%M:%S',target_lines.write_date) " +
                " and so.state !='cancel' and so.user_id = (select salesman_id from target_master where id= target_lines.master_id) and pp.id = target_lines.resource_id  and sol.type in ('normal','return','credit_return') " +
                "  and case " +
                "                                when target_lines.measure_type = 'Value Ordered' " +
                "                    then so.d_status != '' " +
                "                                when target_lines.measure_type = 'Base Qty Ordered' " +
                "                                then so.d_status != '' " +
                "                                when target_lines.measure_type = 'Volume Ordered' " +
                "                                then so.d_status != '' " +
                "                                when target_lines.measure_type = 'Weight Ordered' " +
                "                                then so.d_status != '' " +
                "                                when target_lines.measure_type = 'Value Delivered' " +
                "                                then so.d_status = 'delivered' " +
                "                                when target_lines.measure_type = 'Base Qty Delivered' " +
                "                                then so.d_status = 'delivered' " +
                "                                when target_lines.measure_type = 'Volume Delivered' " +
                "                                then so.d_status = 'delivered' " +
                "                                when target_lines.measure_type = 'Weight Delivered' " +
                "                                then so.d_status = 'delivered' " +
                "                                else so.d_status != '' " +
                "                                end" +
                "  and  so.state != 'cancel'" +
                ")" +
                "                                     where  target_lines.measure_type in ('Value Ordered','Base Qty Ordered','Weight Ordered','Volume Ordered', 'Value Delivered', 'Base Qty Delivered', 'Weight Delivered', 'Volume Delivered') and  " +
                "target_type = 'Focus Product' and master_id in (" + target_ids + ") " +
                " ");
    }

    // Adds to each secondary target the achievement from orders and invoices written since its last update.
    private static void updateSecondaryAchievement(Context context) {
        // Starts empty for the same reason as in the primary pass. A missing group_concat result
        // still reaches the IN lists as the text null and matches no row.
        String target_ids = "";
        try {
            // Same selection as the primary pass but with target_type 'secondary', over the same
            // current month period and the same member list.
            String query = "select group_concat(id, ',') as target_ids from target_master where period_id = " + JcPeriodDB.getMonthPeriodId(context) + " and target_type = 'secondary' and salesman_id in ("
                    + new ResUsersDB(context).getMembersList().toString().replace("[", "").replace("]", "") + ")";

            // Runs the id query through a new TargetMasterDB. The cursor is read once and closed
            // before the updates.
            Cursor cursor = new TargetMasterDB(context).RawQuery(query);

            if (cursor.moveToFirst()) {
                // The joined id text, for example 21,22, is spliced unchanged into every IN list
                // of this pass and into each line-level update it calls.
                target_ids = cursor.getString(cursor.getColumnIndex("target_ids"));
            }

            cursor.close();

            // Uses the same sign, unit and d_status rules as the primary ordered and delivered
            // update, but reads sale_order and sale_order_line with order type 'S'. Rows are
            // limited to the eight ordered and delivered measure labels and to the ids gathered
            // above, and achievement grows by addition while write_date moves to now.
            query =
                    "update target_master " +
                            "set write_date = '" + OEDate.getDate() + "', achievement = achievement + ( select " +
                            "case when measure_type = 'Value Ordered' " +
                            "then coalesce(sum (" +
                            "case" +
                            "            when sol.type = 'normal'" +
                            "    then coalesce(sol.price_subtotal,0)" +
                            "    when sol.type = 'return'" +
                            "    then coalesce(sol.price_subtotal,0)" +
                            "    when sol.type = 'credit_return'" +
                            "    then (-1 * coalesce(sol.price_subtotal,0))" +
                            "                            else coalesce(sol.price_subtotal,0)" +
                            "    end ),0)" +
                            "    when measure_type = 'Base Qty Ordered' " +
                            "    then coalesce(sum((case" +
                            "            when sol.type = 'normal'" +
                            "    then coalesce(sol.product_uom_qty, 0)" +
                            "    when sol.type = 'return'" +
                            "    then coalesce(sol.product_uom_qty, 0)" +
                            "    when sol.type = 'credit_return'" +
                            "    then (-1 * coalesce(sol.product_uom_qty, 0))" +
                            "                            else coalesce(sol.product_uom_qty, 0)" +
                            "    end) *  coalesce(pu.factor_inv,0)),0)" +
                            "    when measure_type = 'Volume Ordered' " +
                            "    then coalesce(sum(coalesce(pp.volume, 0) * (case" +
                            "            when sol.type = 'normal'" +
                            "    then coalesce(sol.product_uom_qty, 0)" +
                            "    when sol.type = 'return'" +
                            "    then coalesce(sol.product_uom_qty, 0)" +
                            "    when sol.type = 'credit_return'" +
                            "    then (-1 * coalesce(sol.product_uom_qty, 0))" +
                            "                            else coalesce(sol.product_uom_qty, 0)" +
                            "    end) *  coalesce(pu.factor_inv,0)),0)" +
                            "    when measure_type = 'Weight Ordered' " +
                            "    then coalesce(sum(coalesce(pp.weight, 0) * (case" +
                            "            when sol.type = 'normal'" +
                            "    then coalesce(sol.product_uom_qty, 0)" +
                            "    when sol.type = 'return'" +
                            "    then coalesce(sol.product_uom_qty, 0)" +
                            "    when sol.type = 'credit_return'" +
                            "    then (-1 * coalesce(sol.product_uom_qty, 0))" +
                            "                            else coalesce(sol.product_uom_qty, 0)" +
                            "    end) *  coalesce(pu.factor_inv,0)),0)" +
                            "    when measure_type = 'Value Delivered' " +
                            "    then coalesce(sum (case" +
                            "            when sol.type = 'normal'" +
                            "    then coalesce(sol.price_subtotal,0)" +
                            "    when sol.type = 'return'" +
                            "    then coalesce(sol.price_subtotal,0)" +
                            "    when sol.type = 'credit_return'" +
                            "    then (-1 * coalesce(sol.price_subtotal,0))" +
                            "                            else coalesce(sol.price_subtotal,0)" +
                            "    end ),0)" +
                            "    when measure_type = 'Base Qty Delivered' " +
                            "    then coalesce(sum((case" +
                            "            when sol.type = 'normal'" +
                            "    then coalesce(sol.qty_delivered,0)" +
                            "    when sol.type = 'return'" +
                            "    then coalesce(sol.qty_delivered,0)" +
                            "    when sol.type = 'credit_return'" +
                            "    then (-1 * coalesce(sol.qty_delivered,0))" +
                            "                            else coalesce(sol.qty_delivered,0)" +
                            "    end) *  coalesce(pu.factor_inv,0)),0)" +
                            "    when measure_type = 'Volume Delivered' " +
                            "    then coalesce(sum(coalesce(pp.volume, 0) * (case" +
                            "            when sol.type = 'normal'" +
                            "    then coalesce(sol.qty_delivered,0)" +
                            "    when sol.type = 'return'" +
                            "    then coalesce(sol.qty_delivered,0)" +
                            "    when sol.type = 'credit_return'" +
                            "    then (-1 * coalesce(sol.qty_delivered,0))" +
                            "                            else coalesce(sol.qty_delivered,0)" +
                            "    end) *  coalesce(pu.factor_inv,0)),0)" +
                            "    when measure_type = 'Weight Delivered' " +
                            "    then coalesce(sum(coalesce(pp.weight, 0) * (case" +
                            "            when sol.type = 'normal'" +
                            "    then coalesce(sol.qty_delivered,0)" +
                            "    when sol.type = 'return'" +
                            "    then coalesce(sol.qty_delivered,0)" +
                            "    when sol.type = 'credit_return'" +
                            "    then (-1 * coalesce(sol.qty_delivered,0))" +
                            "                            else coalesce(sol.qty_delivered,0)" +
                            "    end) *  coalesce(pu.factor_inv,0)),0)" +
                            "                            else 0" +
                            "    end" +
                            "    from sale_order so" +
                            "    left join sale_order_line sol on sol.order_id = so.id" +
                            "    left join product_product pp on sol.product_id = pp.id" +
                            "    left join product_uom pu on pu.id = sol.product_uom" +
                            "    where strftime('%Y-%m-%d %H:%M:%S',so.write_date) >= strftime('%Y-%m-%d %H:%M:%S',target_master.write_date) and so.type = 'S' and so.cid = target_master.cid and so.period_id in (select id from jc_period where cid = target_master.cid and month_id = target_master.period_id) " +

                            "   and so.state !='cancel' and so.user_id = target_master.salesman_id  and sol.type in ('normal','return','credit_return') " +
                            " and case " +
                            "           when measure_type = 'Value Ordered' " +
                            "   then so.d_status != '' " +
                            "   when measure_type = 'Base Qty Ordered' " +
                            "   then so.d_status != '' " +
                            "   when measure_type = 'Volume Ordered' " +
                            "   then so.d_status != '' " +
                            "   when measure_type = 'Weight Ordered' " +
                            "   then so.d_status != '' " +
                            "   when measure_type = 'Value Delivered' " +
                            "   then so.d_status = 'delivered' " +
                            "   when measure_type = 'Base Qty Delivered' " +
                            "   then so.d_status = 'delivered' " +
                            "   when measure_type = 'Volume Delivered' " +
                            "   then so.d_status = 'delivered' " +
                            "   when measure_type = 'Weight Delivered' " +
                            "   then so.d_status = 'delivered' " +
                            "                            else so.d_status != '' " +
                            "   end " +
                            " )" +
                            "   where measure_type in ('Value Ordered','Base Qty Ordered','Weight Ordered','Volume Ordered', 'Value Delivered', 'Base Qty Delivered', 'Weight Delivered', 'Volume Delivered') " + " and id in ("
                            + target_ids + ") ";


            // Runs before the invoiced update. Both statements stamp write_date, but on different
            // rows, because their measure lists do not overlap.
            new TargetMasterDB(context).ExecuteQuery(query);

            // Invoiced secondary measures read account_invoice rows with invoice_type 'S'. Invoice
            // lines join the unit through uom_id instead of product_uom, and take their amount
            // from quantity for unit-based measures and from price_subtotal for value.
            query =
                    "update target_master " +
                            "set write_date = '" + OEDate.getDate() + "', achievement = achievement + ( select " +
                            "   case " +
                            "           when target_master.measure_type = 'Value Invoiced' " +
                            "   then coalesce(sum(coalesce(sol.price_subtotal,0)),0) " +
                            "   when target_master.measure_type = 'Base Qty Invoiced' " +
                            "   then coalesce(sum(coalesce(sol.quantity,0) *  coalesce(pu.factor_inv,0)),0) " +
                            "   when target_master.measure_type = 'Volume Invoiced' " +
                            "   then coalesce(sum(coalesce(pp.volume, 0) * coalesce(sol.quantity,0) *  coalesce(pu.factor_inv,0)),0) " +
                            "   when target_master.measure_type = 'Weight Invoiced' " +
                            "   then coalesce(sum(coalesce(pp.weight, 0) * coalesce(sol.quantity,0) *  coalesce(pu.factor_inv,0)),0) " +
                            "                            else 0 " +
                            "   end " +
                            "   from account_invoice so " +
                            "   left join account_invoice_line sol on sol.invoice_id = so.id " +
                            "   left join product_product pp on sol.product_id = pp.id " +
                            "   left join product_uom pu on pu.id = sol.uom_id " +
                            "   where so.invoice_type = 'S' and so.cid = target_master.cid and so.period_id in (select id from jc_period where cid = target_master.cid and month_id = target_master.period_id) " +
                            "   and strftime('%Y-%m-%d %H:%M:%S',so.write_date) >= strftime('%Y-%m-%d %H:%M:%S',target_master.write_date) and  so.state !='cancel' and so.user_id = target_master.salesman_id  and sol.type in ('normal','return','credit_return') " +
                            ") " +
                            "   where measure_type in ('Value Invoiced','Base Qty Invoiced', 'Weight Invoiced', 'Volume Invoiced') " + " and id in ("
                            + target_ids + ") ";


            // The line-level updates that follow each filter on a different target_type and read
            // no other line's achievement, so their order does not change the results. If one
            // throws, the catch below skips the rest while earlier statements stay applied.
            new TargetMasterDB(context).ExecuteQuery(query);

            // Beat revenue is recomputed from beat_schedule totals instead of added to, so
            // rerunning it does not inflate the line.
            updateSecondaryBeatRevenue(context, target_ids);

            // Beat visit is also a full recomputation and does not depend on the id text beyond
            // selecting which lines to update.
            updateSecondaryBeatVisit(context, target_ids);

            // Focus product lines grow incrementally from sale orders written since each line's
            // own write_date.
            updateSecondaryFocusProduct(context, target_ids);

            // Reach lines grow by the count of distinct partners seen on new sale orders for the
            // line's product.
            updateSecondaryReach(context, target_ids);

        } catch (Exception e) {
            // Errors end the secondary pass without reaching the caller. updateAchievement still
            // runs the primary pass afterwards.
            e.printStackTrace();
        }


    }

    /**
     * Secondary counterpart of updatePrimaryReach. It counts distinct partners on sale orders of
     * type 'S' that contain the line's product, within the master's month, company and salesman.
     */
    private static void updateSecondaryReach(Context context, String target_ids) throws Exception {

        // The count is added rather than assigned, and the line's write_date moves to now in the
        // same statement. A later run therefore only counts partners on orders written since this
        // one.
        new TargetLinesDB(context).ExecuteQuery("update target_lines set write_date = '" + OEDate.getDate() + "', " +
                "achievement = achievement + ( select count(distinct so.partner_id) from sale_order so                   " +
                "left join sale_order_line sol on sol.order_id = so.id                  " +
                "where so.type = 'S' and so.cid = " + "target_lines.cid and so.period_id in " +
                "(select id from jc_period where cid = " + "target_lines.cid" + " and month_id = " +
                "(select period_id from target_master where id = target_lines.master_id))" +
                " and so.state !='cancel' and so.user_id = (select salesman_id from target_master where id = " + "target_lines.master_id) and sol.product_id = " +
                "target_lines.resource_id and sol.type in ('normal','return')" +
                "                    and  so.state != 'cancel' " +
                "and strftime('%Y-%m-%d %H:%M:%S',so.write_date) >=" + " strftime('%Y-%m-%d %H:%M:%S',target_lines.write_date)" +
                "                 ) where  target_type = 'Reach Product' and " + "master_id in (" + target_ids + ") ");
    }

    /**
     * Secondary counterpart of updatePrimaryFocusProduct over sale orders of type 'S'. It touches
     * only Focus Product lines of the given masters whose measure_type is one of the eight ordered
     * or delivered labels.
     */
    private static void updateSecondaryFocusProduct(Context context, String target_ids) throws Exception {
        // Lines qualify only when their product id equals the target line's resource_id, and
        // orders qualify only when not cancelled and written at or after the line's old
        // write_date. Delivered measures also require d_status 'delivered'; ordered ones accept
        // any non-empty d_status.
        new TargetLinesDB(context).ExecuteQuery("update target_lines set write_date = '" + OEDate.getDate() + "', " +
                "achievement = achievement + ( select " +
                "            case" +
                "                                 when target_lines.measure_type = 'Value Ordered' " +
                "                                 then coalesce(sum(case" +
                "                                when so.order_type = 'credit_return'" +
                "                                then (-1 * coalesce(sol.price_subtotal,0))" +
                "                                else coalesce(sol.price_subtotal,0)" +
                "                                end),0) " +
                "                                 when target_lines.measure_type = 'Base Qty Ordered' " +
                "                                 then coalesce(sum(case" +
                "                                when sol.type = 'credit_return'" +
                "                                then (-1 * coalesce(sol.product_uom_qty,0))" +
                "                                else coalesce(sol.product_uom_qty,0)" +
                "                                end *  coalesce(pu.factor_inv,0)),0)" +
                "                                when target_lines.measure_type = 'Volume Ordered' " +
                "                                 then coalesce(sum(coalesce(pp.volume, 0) * case" +
                "                                when sol.type = 'credit_return'" +
                "                                then (-1 * coalesce(sol.product_uom_qty,0))" +
                "                                else coalesce(sol.product_uom_qty,0)" +
                "                                end *  coalesce(pu.factor_inv,0)),0)" +
                "                                when target_lines.measure_type = 'Weight Ordered' " +
                "                                 then coalesce(sum(coalesce(pp.weight, 0) * case" +
                "                                when sol.type = 'credit_return'" +
                "                                then (-1 * coalesce(sol.product_uom_qty,0))" +
                "                                else coalesce(sol.product_uom_qty,0)" +
                "                                end *  coalesce(pu.factor_inv,0)),0)" +
                "                                when target_lines.measure_type = 'Reporting Qty Ordered' " +
                "                                 then coalesce(sum(round(case" +
                "                                when sol.type = 'credit_return'" +
                "                                then (-1 * coalesce(sol.product_uom_qty,0))" +
                "                                else coalesce(sol.product_uom_qty,0)" +
                "                                end * pu.factor_inv * rpu.factor, 2)),0)" +
                "                                when target_lines.measure_type = 'Value Delivered' " +
                "                                 then coalesce(sum(case" +
                "                                when sol.type = 'credit_return'" +
                "                                then (-1 * coalesce(sol.price_subtotal,0))" +
                "                                else coalesce(sol.price_subtotal,0)" +
                "                                end),0) " +
                "                                 when target_lines.measure_type = 'Base Qty Delivered' " +
                "                                 then coalesce(sum((case" +
                "                                when sol.type = 'credit_return'" +
                "                                then (-1 * coalesce(sol.qty_delivered,0))" +
                "                                else coalesce(sol.qty_delivered,0)" +
                "                                end) *  coalesce(pu.factor_inv,0)),0)" +
                "                                when target_lines.measure_type = 'Volume Delivered' " +
                "                                 then coalesce(sum(coalesce(pp.volume, 0) * (case" +
                "                                when sol.type = 'credit_return'" +
                "                                then (-1 * coalesce(sol.qty_delivered,0))" +
                "                                else coalesce(sol.qty_delivered,0)" +
                "                                end) *  coalesce(pu.factor_inv,0)),0)" +
                "                                when target_lines.measure_type = 'Weight Delivered' " +
                "                                 then coalesce(sum(coalesce(pp.weight, 0) * (case" +
                "                                when sol.type = 'credit_return'" +
                "                                then (-1 * coalesce(sol.qty_delivered,0))" +
                "                                else coalesce(sol.qty_delivered,0)" +
                "                                end) *  coalesce(pu.factor_inv,0)),0)" +
                "                                when target_lines.measure_type = 'Reporting Qty Delivered' " +
                "                                 then coalesce(sum(round(case" +
                "                                when sol.type = 'credit_return'" +
                "                                then (-1 * coalesce(sol.qty_delivered,0))" +
                "                                else coalesce(sol.qty_delivered,0)" +
                "                                end * pu.factor_inv * rpu.factor, 2)),0)" +
                "                                else 0" +
                "                                end" +
                "                from sale_order so" +
                "                left join sale_order_line sol on sol.order_id = so.id" +
                "                left join product_product pp on sol.product_id = pp.id" +
                "                left join product_uom pu on pu.id = sol.product_uom" +
                "                left join product_uom rpu on rpu.id = pp.report_uom_id" +
                "                where so.type = 'S' and so.cid = target_lines.cid and so.period_id in (select id from jc_period where cid = target_lines.cid and month_id = (select period_id from target_master where id = target_lines.master_id))" +
                " " +
                "                 and strftime('%Y-%m-%d %H:%M:%S',so.write_date) >= strftime('%Y-%m-%d %H:%M:%S',target_lines.write_date) " +
                " and so.state !='cancel' and so.user_id = (select salesman_id from target_master where id= target_lines.master_id) and pp.id = target_lines.resource_id  and sol.type in ('normal','return','credit_return') " +
                "  and case " +
                "                                when target_lines.measure_type = 'Value Ordered' " +
                "                    then so.d_status != '' " +
                "                                when target_lines.measure_type = 'Base Qty Ordered' " +
                "                                then so.d_status != '' " +
                "                                when target_lines.measure_type = 'Volume Ordered' " +
                "                                then so.d_status != '' " +
                "                                when target_lines.measure_type = 'Weight Ordered' " +
                "                                then so.d_status != '' " +
                "                                when target_lines.measure_type = 'Value Delivered' " +
                "                                then so.d_status = 'delivered' " +
                "                                when target_lines.measure_type = 'Base Qty Delivered' " +
                "                                then so.d_status = 'delivered' " +
                "                                when target_lines.measure_type = 'Volume Delivered' " +
                "                                then so.d_status = 'delivered' " +
                "                                when target_lines.measure_type = 'Weight Delivered' " +
                "                                then so.d_status = 'delivered' " +
                "                                else so.d_status != '' " +
                "                                end" +
                "  and  so.state != 'cancel'" +
                ")" +
                "                                     where  target_lines.measure_type in ('Value Ordered','Base Qty Ordered','Weight Ordered','Volume Ordered', 'Value Delivered', 'Base Qty Delivered', 'Weight Delivered', 'Volume Delivered') and  " +
                "target_type = 'Focus Product' and master_id in (" + target_ids + ") " +
                " ");
    }

    /**
     * Recomputes Beat Revenue lines from scratch. Achievement becomes the sum of beat_revenue and
     * planned the sum of schedule_target, over beat schedules of the line's beat plan
     * (resource_id), salesman and company whose period belongs to the master's month. For example,
     * two schedules with revenue 500 and 300 and targets 600 and 400 give achievement 800 and
     * planned 1000.
     */
    private static void updateSecondaryBeatRevenue(Context context, String target_ids) throws Exception {
        // write_date is stamped but not used as a filter here, so every run covers the whole
        // month. The jc_period join matches on both id and cid, so a period from another company
        // is never taken as the master's month.
        String updateBeatRevenueQuery =
                "UPDATE target_lines SET " +
                        "    write_date = '" + OEDate.getDate() + "', " +
                        "         achievement = (" +
                        "        SELECT sum(bs.beat_revenue) " +
                        "        FROM beat_schedule bs " +
                        "                         LEFT JOIN jc_period jc ON jc.id = bs.period_id AND jc.cid = bs.cid " +
                        "                         WHERE bs.beat_plan_id = target_lines.resource_id" +
                        "            AND jc.month_id = (SELECT period_id FROM target_master WHERE id = target_lines.master_id)" +
                        "            AND bs.salesman_id = (SELECT salesman_id FROM target_master WHERE id = target_lines.master_id)" +
                        "           AND bs.cid = target_lines.cid" +
                        "   )," +
                        "   planned = (" +
                        "       SELECT sum(bs.schedule_target) " +
                        "        FROM beat_schedule bs " +
                        "                         LEFT JOIN jc_period jc ON jc.id = bs.period_id AND jc.cid = bs.cid " +
                        "                         WHERE bs.beat_plan_id = target_lines.resource_id" +
                        "            AND jc.month_id = (SELECT period_id FROM target_master WHERE id = target_lines.master_id)" +
                        "            AND bs.salesman_id = (SELECT salesman_id FROM target_master WHERE id = target_lines.master_id)" +
                        "           AND bs.cid = target_lines.cid" +
                        "   )" +
                        "WHERE " +
                        "    target_lines.master_id IN (" + target_ids + ") " +
                        "    AND target_lines.target_type = 'Beat Revenue'";

        // Runs through a TargetLinesDB because the statement updates target_lines. The master's
        // period and salesman are read per line through master_id.
        new TargetLinesDB(context).ExecuteQuery(updateBeatRevenueQuery);
    }

    /**
     * Recomputes Beat Visit lines. Planned counts the distinct beat schedules of the line's beat
     * plan, salesman, company and month. Achievement counts those schedules with at least one
     * beat_orders row, because a schedule without orders yields a NULL beat_schedule_id that
     * COUNT(DISTINCT) skips. For example, five schedules with orders on three give achievement 3
     * and planned 5.
     */
    private static void updateSecondaryBeatVisit(Context context, String target_ids) throws Exception {
        // Unlike the other line updates, this statement leaves write_date unchanged. Both values
        // are replaced on every run, so running it twice gives the same result.
        String updateBeatVisitQuery =
                "UPDATE target_lines " +
                        "SET " +
                        "achievement = (" +
                        "    SELECT COUNT(DISTINCT bo.beat_schedule_id) " +
                        "    FROM beat_schedule bs " +
                        "    LEFT JOIN beat_orders bo ON bo.beat_schedule_id = bs.id " +
                        "    LEFT JOIN jc_period jc ON jc.id = bs.period_id AND jc.cid = bs.cid " +
                        "    WHERE bs.beat_plan_id = target_lines.resource_id " +
                        "        AND jc.month_id = (SELECT period_id FROM target_master WHERE id = target_lines.master_id) " +
                        "        AND bs.salesman_id = (SELECT salesman_id FROM target_master WHERE id = target_lines.master_id) " +
                        "        AND bs.cid = target_lines.cid " +
                        "), " +
                        "planned = (" +
                        "    SELECT COUNT(DISTINCT bs.id) " +
                        "    FROM beat_schedule bs " +
                        "    LEFT JOIN beat_orders bo ON bo.beat_schedule_id = bs.id " +
                        "    LEFT JOIN jc_period jc ON jc.id = bs.period_id AND jc.cid = bs.cid " +
                        "    WHERE bs.beat_plan_id = target_lines.resource_id " +
                        "        AND jc.month_id = (SELECT period_id FROM target_master WHERE id = target_lines.master_id) " +
                        "        AND bs.salesman_id = (SELECT salesman_id FROM target_master WHERE id = target_lines.master_id) " +
                        "        AND bs.cid = target_lines.cid " +
                        ") " +
                        "WHERE target_lines.master_id IN (" + target_ids + ") " +
                        "    AND target_lines.target_type = 'Beat Visit'; ";

        new TargetLinesDB(context).ExecuteQuery(updateBeatVisitQuery);
    }

    /**
     * Syncs targets for the month period from JcPeriodDB.getMonthPeriodId and returns the result
     * of performSyncForPeriod.
     */
    public static boolean getCurrentPeriodTarget(Context context) {

        // A non-positive id from the period lookup makes performSyncForPeriod return false before
        // anything is pulled.
        int period_id = JcPeriodDB.getMonthPeriodId(context);

        return performSyncForPeriod(context, period_id);

    }

    /**
     * Downloads targets and target lines for one period, then recomputes achievement. Returns true
     * once all steps finish, and false when period_id is not positive or any step throws.
     */
    public static boolean performSyncForPeriod(Context context, int period_id) {
        try {

            // Zero or negative ids are rejected here, so no domain is built and nothing is deleted
            // locally.
            if (period_id <= 0) {
                return false;
            }

            // The pull callback fills this list with the server ids of the received masters. It is
            // read after the pull to fetch their lines, so it relies on the callback having run by
            // the time PullFromServer returns.
            final List masterIds = new ArrayList<Integer>();
            ODomain domain = new ODomain();
            TargetMasterDB targetMasterDB = new TargetMasterDB(context);

            // Retailer targets are pulled only when their feature module is installed, and before
            // the salesman targets. They use their own callbacks and their own line pull inside
            // downloadPartnerTarget.
            if (ModulesConfig.IsInstalled("feature_retailer_target", context)) {
                RetailerDB retailerDB = new RetailerDB(context);
                // The ids from getSyncedIds on the retailer table become the partner_id filter and
                // the partner list for the local delete.
                List<Object> retailerIds = retailerDB.getSyncedIds();
                downloadPartnerTarget(context, retailerIds, period_id);
            }

            // Distributor targets follow the same path as retailer targets, gated by their own
            // feature module.
            if (ModulesConfig.IsInstalled("feature_distributor_target", context)) {
                DistributorDB distributorDB = new DistributorDB(context);
                List<Object> distributorIds = distributorDB.getSyncedIds();
                // An exception from either partner download ends the whole sync and returns false,
                // so the salesman targets are not pulled in that run.
                downloadPartnerTarget(context, distributorIds, period_id);
            }

            // The server filter is the given period plus the member ids from
            // getMyTeamActiveMembers. The same id list scopes the local delete, so the rows
            // fetched and the rows cleared are chosen by the same period and salesmen.
            domain.add("period_id", "=", period_id);
            List<OEDataRow> teamList = new SalesTeamDB(context).getMyTeamActiveMembers();
            final List salesmanids = new ArrayList<Integer>();
            for (OEDataRow teamMember : teamList) {
                // Each member row's id becomes a salesman id. An empty team gives an empty list,
                // and the local delete then contains salesman_id in  (), which SQLite accepts and
                // which matches no row.
                salesmanids.add(teamMember.getInt("id"));
            }
            domain.add("salesman_id", "in", salesmanids);

            // The callback receives the pulled result, records every master id in it, and removes
            // the local rows for this period and these salesmen.
            targetMasterDB.getOEInstance().PullFromServer(domain, true, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult result) throws Exception {

                    // Only the id field of each synced record is read here. Everything else in the
                    // record is handled by the pull itself.
                    JSONArray array = result.getSyncRecordsJSONArray();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject data = array.getJSONObject(i);
                        masterIds.add(data.getInt("id"));
                    }

                    // The bracket-stripped list text turns [4, 9] into salesman_id in  (4, 9),
                    // keeping the local delete in line with the server domain above.
                    targetMasterDB.RemoveDataRaw("period_id = " + period_id + " and salesman_id in  (" + salesmanids.toString().replace("[", "").replace("]", "") + ")");

                    return true;
                }
            });

            // Lines are requested only when at least one master came back, so the line pull never
            // runs with an empty master_id filter.
            if (masterIds.size() > 0) {
                ODomain criteria = new ODomain();
                criteria.add("master_id", "in", masterIds);
                // Lines of all received masters are fetched in one request, passing false as the
                // second argument where the master pull passes true. The callback then clears the
                // local lines of those masters.
                new TargetLinesDB(context).getOEInstance().PullFromServer(criteria, false, new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult result) throws Exception {

                        // The list text [101, 102] becomes master_id in  (101, 102). Only lines of
                        // masters from this pull are removed.
                        new TargetLinesDB(context).RemoveDataRaw(" master_id in  (" + masterIds.toString().replace("[", "").replace("]", "") + ")");

                        return true;
                    }
                });

            }

            // Runs after both pulls, so the stored achievement values get the local order and
            // invoice increments written since each row's stored write_date.
            updateAchievement(context);

            // Reached only when every pull and the recomputation call returned without throwing.
            return true;

        } catch (Exception e) {
            // Any exception, whether from a table constructor, a pull or a delete, is printed and
            // reported to the caller as false.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Pulls the targets whose partner_id is in partnerIds for the given period, then their lines,
     * using the same collect, delete and line-pull steps as the salesman targets. Exceptions
     * propagate, and performSyncForPeriod turns them into a false result.
     */
    public static void downloadPartnerTarget(final Context context, final List<Object> partnerIds, final int period_id) throws Exception {

        // Declared final so the anonymous callback can add to it. It is read after the pull to
        // decide whether any lines are requested.
        final List masterIds = new ArrayList<Integer>();
        ODomain domain = new ODomain();
        domain.add("period_id", "=", period_id);
        // partnerIds goes into the domain unchanged. An empty list still adds an in condition on
        // partner_id.
        domain.add("partner_id", "in", partnerIds);
        // Final so the callback can run its local delete through the same instance.
        final TargetMasterDB targetMasterDB = new TargetMasterDB(context);

        // The callback collects the received master ids and then clears the local targets of this
        // period and these partners.
        targetMasterDB.getOEInstance().PullFromServer(domain, true, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult result) throws Exception {

                JSONArray array = result.getSyncRecordsJSONArray();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject data = array.getJSONObject(i);
                    masterIds.add(data.getInt("id"));
                }

                // Only rows whose partner_id is in the given list and whose period matches are
                // removed. Targets of other partners, and rows without a listed partner, stay in
                // place.
                targetMasterDB.RemoveDataRaw("period_id = " + period_id + " and partner_id in  (" +
                  partnerIds.toString().replace("[", "").replace("]", "") + ")");
                return true;
            }
        });

        // Skips the line pull when no partner target came back for this period.
        if (masterIds.size() > 0) {
            ODomain criteria = new ODomain();
            criteria.add("master_id", "in", masterIds);
            // Fetches all lines of the received partner masters in one request, mirroring the
            // salesman line pull.
            new TargetLinesDB(context).getOEInstance().PullFromServer(criteria, false, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult result) throws Exception {

                    // Clears the local lines of exactly the masters received above, using the
                    // bracket-stripped id list as the IN list.
                    new TargetLinesDB(context).RemoveDataRaw(" master_id in  (" + masterIds.toString().replace("[", "").replace("]", "") + ")");

                    return true;
                }
            });

        }

    }

}
