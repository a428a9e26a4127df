/*
 * Stores the product rules of sale schemes and downloads them for a set of scheme IDs. Each row
 * names its rule kind in criteria_type and links to a product, a category, a brand, a template and
 * a unit. It also holds an integer value, a JSON config and a measure type.
 * DownloadSchemeProductMappings pulls the active rules for the given schemes, or for all locally
 * synced schemes when the list is null. Its callback clears the matching local rows.
 */
package com.renroza.salesdiary.SaleScheme;

import android.content.Context;

import com.renroza.salesdiary.master.ProductCatagoryDB;
import com.renroza.salesdiary.products.ProductBrandDB;
import com.renroza.salesdiary.products.ProductTemplateDB;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;

import java.util.ArrayList;
import java.util.List;

public class SchemeProductMappingDB extends OEDatabase {

    public SchemeProductMappingDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<>();
        cols.add(new OEColumn("scheme_id","Sale Scheme", BaseFields.manyToOne(new SaleSchemeDB(mContext))));
        // criteria_type is a selection over these five kinds, each paired with a display label.
        List<SpinnerObject> criteria_types=new ArrayList<>();
        criteria_types.add(new SpinnerObject("product","Product"));
        criteria_types.add(new SpinnerObject("category","category"));
        criteria_types.add(new SpinnerObject("brand","brand"));
        criteria_types.add(new SpinnerObject("family","family"));
        criteria_types.add(new SpinnerObject("bill_value","bill value"));
        cols.add(new OEColumn("criteria_type", "Class", BaseFields.Selection(criteria_types)));
        cols.add(new OEColumn("product_id","Product ID", BaseFields.manyToOne(new ProductsDB(mContext))));
        cols.add(new OEColumn("category_id","Product ID", BaseFields.manyToOne(new ProductCatagoryDB(mContext))));
        cols.add(new OEColumn("brand_id","Brand ID", BaseFields.manyToOne(new ProductBrandDB(mContext))));
        cols.add(new OEColumn("template_id","Template ID", BaseFields.manyToOne(new ProductTemplateDB(mContext))));
        cols.add(new OEColumn("value","Value", BaseFields.integer()));
        cols.add(new OEColumn("uom_id","UOM ID", BaseFields.manyToOne(new ProductUomDB(mContext))));
        cols.add(new OEColumn("config_json","config json", BaseFields.json()));
        // measure_type offers four choices: qty, volume, mrp and saleprice.
        List<SpinnerObject> measure_types=new ArrayList<>();
        measure_types.add(new SpinnerObject("qty","qty"));
        measure_types.add(new SpinnerObject("volume","volume"));
        measure_types.add(new SpinnerObject("mrp","mrp"));
        measure_types.add(new SpinnerObject("saleprice","saleprice"));
        cols.add(new OEColumn("measure_type", "measure_type", BaseFields.Selection(measure_types)));
        return cols;
    }

    @Override
    public String getModelName() {
        return "scheme.product.mapping";
    }

    @Override
    public String getTableName() {
        return "scheme_product_mapping";
    }

    /**
     * Returns 0 in every case. Exceptions are logged under the performSync tag or printed, not
     * thrown to the caller.
     */
    public static int DownloadSchemeProductMappings(Context ctx, List<Object> finalSchemeIDs, final boolean fullSync) {

        try {
            final SchemeProductMappingDB schemeProductMappingDB = new SchemeProductMappingDB(ctx);
            try {
                List<Object> tempSchemeIDs = new ArrayList<>();
                // Only a null list falls back to the IDs of every locally synced sale scheme. An
                // empty list is kept and sent as an empty ID set.
                if (finalSchemeIDs == null) {
                    SaleSchemeDB schemeDB = new SaleSchemeDB(ctx);
                    finalSchemeIDs = schemeDB.getSyncedIds();
                }
                ODomain domain = new ODomain();
                domain.add("scheme_id", "in", finalSchemeIDs);
                // Only active product rules are requested, whereas the criteria download filters
                // on scheme ID alone.
                domain.add("active", "=", true);
                // finalSchemeIDs may be reassigned above, so the anonymous callback captures this
                // final copy.
                final List<Object> finalSchemeIDs1 = finalSchemeIDs;
                schemeProductMappingDB.getOEInstance().PullFromServer(domain, false, new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult result) {
                        // With fullSync the whole table is emptied, which also drops rules of
                        // schemes not in the list. Otherwise only rows of the listed schemes go,
                        // for example [3, 11] gives scheme_id in (3, 11).
                        if(fullSync)
                            schemeProductMappingDB.RemoveAllData();
                        else
                            schemeProductMappingDB.RemoveDataRaw("scheme_id in ("+finalSchemeIDs1.toString().replace("[","").replace("]","")+")");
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
