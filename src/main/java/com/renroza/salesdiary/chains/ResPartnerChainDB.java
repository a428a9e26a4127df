/*
 * Declares the local table of chain partners and pulls the matching records from the server.
 * `performSync` builds a domain of active chains, restricted by the current user's territory
 * states, and passes it to the helper's `PullFromServer`. `getModelColumns` defines the synced
 * fields, three of which are many-to-one links to the pricelist, partner type and state tables.
 * The latitude, longitude and grouping keys it returns all name columns declared in that list.
 */
package com.renroza.salesdiary.chains;

import android.content.Context;

import com.renroza.salesdiary.Regions.ResCountryStateDB;
import com.renroza.salesdiary.master.PartnerTypeDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.pricelist.PricelistDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;

import java.util.ArrayList;
import java.util.List;

public class ResPartnerChainDB extends OEDatabase {

    /**
     * Kept so `getModelColumns` can build the related database helpers that the many-to-one
     * columns need.
     */
    Context mContext;

    public ResPartnerChainDB(Context context) throws Exception {
        super(context);
        mContext = context;
    }

    /**
     * Asks `getModelColumns` each time, so each call rebuilds the whole column list and its
     * related helpers, then keeps only the columns flagged as filters.
     */
    @Override
    public List<OEColumn> getFilterColumns() throws Exception {
        List<OEColumn> columns = new ArrayList<>();
        for (OEColumn column : getModelColumns()) {
            if (column.isFilter()) {
                columns.add(column);
            }
        }
        return columns;
    }

    /**
     * Every pulled record must be an active chain. The result is a fixed status message, and
     * failures reach the caller only as thrown exceptions.
     */
    public static String performSync(Context context) throws Exception {
        ResPartnerChainDB resPartner = new ResPartnerChainDB(context);
        OEHelper oe = resPartner.getOEInstance();
        ODomain domain = new ODomain();

        ODomain chainDomain = new ODomain();
        chainDomain.add("is_chain", "=", true);
        chainDomain.add("active", "=", true);

        ResUsersDB resUserDB = new ResUsersDB(context);
        // The states come from the user's territories and decide which filter is used below.
        List<Object> stateList = resUserDB.GetUserTerritoriesState();
        // With territory states, the state filter and the global flag go into a sub-domain that is
        // attached to chainDomain with "or".
        if (stateList.size() > 0) {
            domain.add("state_id", "in", stateList);
            domain.add("is_global", "=", true);
            chainDomain.add("", "or", domain);
        } else {
            // Without territory states, only global chains are requested, and the unused
            // sub-domain `domain` stays empty.
            chainDomain.add("is_global", "=", true);
        }

        // Sends the assembled `chainDomain`. The sub-domain is included only when it was attached
        // in the branch above.
        oe.PullFromServer(chainDomain, false);

        return "Chain Sync Complete";

    }

    @Override
    public String getModelName() {
        return "res.partners";
    }

    @Override
    public String getTableName() {
        return "res_partner_chain";
    }

    /**
     * Assigns a fresh list to `mColumns` on every call instead of reusing the previous one. The
     * many-to-one entries construct new `PricelistDB`, `PartnerTypeDB` and `ResCountryStateDB`
     * instances from `mContext` each time.
     */
    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(64), 12));
        mColumns.add(new OEColumn("code", "Distributor Code", BaseFields.varchar(64), 2));

        mColumns.add(new OEColumn("phone", "Phone", BaseFields.phone()));
        mColumns.add(new OEColumn("mobile", "Mobile", BaseFields.phone(), 4));

        mColumns.add(new OEColumn("email", "Email", BaseFields.email()));
        mColumns.add(new OEColumn("active", "Active", BaseFields.bool()));
        mColumns.add(new OEColumn("is_chain", "Is Chain", BaseFields.bool()));
        mColumns.add(new OEColumn("is_global", "Is Global", BaseFields.bool()));
        mColumns.add(new OEColumn("gst_id", "GST No", BaseFields.varchar(30)));

        mColumns.add(new OEColumn("pricelist_id", "Pricelist ID", BaseFields.manyToOne(new PricelistDB(mContext)), 1024));

        mColumns.add(new OEColumn("pan", "PAN", BaseFields.varchar(30)));

        mColumns.add(new OEColumn("retailer_type", "Retailer Type", BaseFields.manyToOne(new PartnerTypeDB(mContext)), 260));

        mColumns.add(new OEColumn("partner_type", "Partner Type", BaseFields.varchar(50)));

        mColumns.add(new OEColumn("street", "Street", BaseFields.varchar(25)));
        mColumns.add(new OEColumn("street2", "Street 2", BaseFields.varchar(25)));
        mColumns.add(new OEColumn("city", "City", BaseFields.varchar(25), 4));
        mColumns.add(new OEColumn("zip", "Zip", BaseFields.integer()));
        mColumns.add(new OEColumn("state_id", "State", BaseFields.manyToOne(new ResCountryStateDB(mContext), "", ""), 328));
        mColumns.add(new OEColumn("partner_latitude", "Latitude", BaseFields.numeric(), 2));
        mColumns.add(new OEColumn("partner_longitude", "Longitude", BaseFields.numeric(), 2));
        return mColumns;
    }

    /**
     * Must match the numeric `partner_latitude` column declared in `getModelColumns`.
     */
    @Override
    public String getLatitudeKey() {
        return "partner_latitude";
    }

    /**
     * Must match the numeric `partner_longitude` column declared in `getModelColumns`.
     */
    @Override
    public String getLongitudeKey() {
        return "partner_longitude";
    }

    /**
     * Groups by the plain text `partner_type` column, not by the many-to-one `retailer_type`.
     */
    @Override
    public String DefaultGroupKey() {
        return "partner_type";
    }

}
