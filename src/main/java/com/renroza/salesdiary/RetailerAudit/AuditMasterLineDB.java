/*
 * Describes the audit_master_line table, whose rows tie an audit master to product references at
 * brand, category, template, product or competitor product level, plus a priority. The column list
 * builds a new related DB object for each many-to-one reference from the inherited mContext, so
 * every call to getModelColumns constructs six of them.
 */
package com.renroza.salesdiary.RetailerAudit;

import android.content.Context;

import com.renroza.salesdiary.master.ProductCatagoryDB;
import com.renroza.salesdiary.products.CompetitorProductDB;
import com.renroza.salesdiary.products.ProductBrandDB;
import com.renroza.salesdiary.products.ProductTemplateDB;
import com.renroza.salesdiary.products.ProductsDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;

import java.util.ArrayList;
import java.util.List;

public class AuditMasterLineDB extends OEDatabase {
    public AuditMasterLineDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getTableName() {
        return "audit_master_line";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<>();
        cols.add(new OEColumn("audit_id", "Audit Id", BaseFields.manyToOne(new AuditMasterDB(mContext))));
        // The four columns brand_id through product_id match the four prod_selection_type choices
        // in AuditMasterDB; comp_product_id has no matching choice there.
        cols.add(new OEColumn("brand_id", "Brand Id", BaseFields.manyToOne(new ProductBrandDB(mContext))));
        cols.add(new OEColumn("categ_id", "Categ Id", BaseFields.manyToOne(new ProductCatagoryDB(mContext))));
        cols.add(new OEColumn("template_id", "Template Id", BaseFields.manyToOne(new ProductTemplateDB(mContext))));
        cols.add(new OEColumn("product_id", "Product Id", BaseFields.manyToOne(new ProductsDB(mContext))));
        cols.add(new OEColumn("comp_product_id", "Competitor Product Id", BaseFields.manyToOne(new CompetitorProductDB(mContext))));

        // The priority choices are the six strings "0" through "5", each with an identical key and
        // label, so priority values are strings rather than numbers.
        List<SpinnerObject> prioritySelValues = new ArrayList<>();
        prioritySelValues.add(new SpinnerObject("0", "0"));
        prioritySelValues.add(new SpinnerObject("1", "1"));
        prioritySelValues.add(new SpinnerObject("2", "2"));
        prioritySelValues.add(new SpinnerObject("3", "3"));
        prioritySelValues.add(new SpinnerObject("4", "4"));
        prioritySelValues.add(new SpinnerObject("5", "5"));
        cols.add(new OEColumn("priority", "Priority", BaseFields.Selection(prioritySelValues)));
        return cols;
    }

    @Override
    public String getModelName() {
        return "audit.master.line";
    }
}
