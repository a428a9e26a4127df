/*
 * Stores the criteria attached to sale schemes and downloads them for a set of scheme IDs. Each
 * row links to a scheme, an outlet type and a program type. It also holds a key, a value, a
 * criteria type and a comparison sign, each of the last two picked from a fixed list.
 * DownloadSchemeCriteriaMappings pulls the criteria for the given schemes, or for all locally
 * synced schemes when none are given. Its callback clears the matching local rows.
 */
package com.renroza.salesdiary.SaleScheme;

import android.content.Context;

import com.renroza.salesdiary.master.PartnerTypeDB;
import com.renroza.salesdiary.retailer.ProgramTypeDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;

import java.util.ArrayList;
import java.util.List;

public class SchemeCriteriaDB extends OEDatabase {

    public SchemeCriteriaDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<>();
        cols.add(new OEColumn("scheme_id","scheme id",BaseFields.manyToOne(new SaleSchemeDB(mContext))));
        cols.add(new OEColumn("value", "Value", BaseFields.varchar(256)));
        cols.add(new OEColumn("key", "Key", BaseFields.varchar(256)));
        cols.add(new OEColumn("outlet_type_id", "Outlet type id", BaseFields.manyToOne(new PartnerTypeDB(mContext))));
        cols.add(new OEColumn("program_type_id", "Program type id", BaseFields.manyToOne(new ProgramTypeDB(mContext))));
        // The type column is a selection over these eight criteria kinds.
        List<SpinnerObject> criteria_types=new ArrayList<>();
        criteria_types.add(new SpinnerObject("outlet_type","Outlet Type"));
        criteria_types.add(new SpinnerObject("program_type","program type"));
        criteria_types.add(new SpinnerObject("key_outlet","key outlet"));
        criteria_types.add(new SpinnerObject("zero_sales","zero sales"));
        criteria_types.add(new SpinnerObject("new_outlet","new outlet"));
        criteria_types.add(new SpinnerObject("class","class"));
        criteria_types.add(new SpinnerObject("abv","abv"));
        criteria_types.add(new SpinnerObject("abl","abl"));
        cols.add(new OEColumn("type", "Criteria Type", BaseFields.Selection(criteria_types)));
        // The expression column offers three comparison signs: greater than, less than and equal.
        List<SpinnerObject> expression_types=new ArrayList<>();
        expression_types.add(new SpinnerObject(">","greater"));
        expression_types.add(new SpinnerObject("<","lesser"));
        expression_types.add(new SpinnerObject("=","equal"));
        cols.add(new OEColumn("expression", "expression", BaseFields.Selection(expression_types)));
        return cols;
    }

    @Override
    public String getModelName() {
        return "scheme.criteria";
    }

    @Override
    public String getTableName() {
        return "scheme_criteria";
    }

    /**
     * Returns 0 in every case. Exceptions are logged or printed, not thrown.
     */
    public static int DownloadSchemeCriteriaMappings(Context ctx, List<Object> finalSchemeIDs, final boolean fullSync) {

            try {
                final SchemeCriteriaDB schemeCritriaDB = new SchemeCriteriaDB(ctx);
                List<Object> tempSchemeIDs = new ArrayList<>();
                // A null list falls back to every sale scheme already synced locally.
                if (finalSchemeIDs == null) {
                    SaleSchemeDB schemeDB = new SaleSchemeDB(ctx);
                    finalSchemeIDs = schemeDB.getSyncedIds();
                }
                try {
                    ODomain domain = new ODomain();
                    // This domain filters on the scheme ID set only; no active condition is added.
                    domain.add("scheme_id", "in", finalSchemeIDs);
                    // finalSchemeIDs is reassigned above, so the anonymous callback cannot capture
                    // it. It captures this final copy instead.
                    final List<Object> finalSchemeIDs1 = finalSchemeIDs;
                    schemeCritriaDB.getOEInstance().PullFromServer(domain, false, new BaseSyncHandleCallBack() {
                        @Override
                        public boolean SyncHandleCallBack(OdooResult result) {
                            // A full sync empties the whole criteria table, including rows of
                            // schemes outside the list. Otherwise only the listed schemes' rows
                            // go, for example [12, 15] gives scheme_id in (12, 15).
                            if(fullSync)
                                schemeCritriaDB.RemoveAllData();
                            else
                                schemeCritriaDB.RemoveDataRaw("scheme_id in ("+finalSchemeIDs1.toString().replace("[","").replace("]","")+")");
                            return true;
                        }
                    });
                } catch (Exception e) {
                    aLog.error("performSync", e);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        return 0;
    }
}
