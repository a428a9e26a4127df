/*
 * Defines the local table "retail_audit_line" for the model "retail.audit.line". It lists the
 * columns each row holds: links to an audit session, product brand, category, template, product,
 * competitor, competitor product, planogram checkpoint and UOM rows through many-to-one fields. It
 * also holds numeric measures, two fixed-choice selections, text fields, and JSON data for UOM,
 * batches and config.
 */
package com.renroza.salesdiary.RetailerAudit;

import android.content.Context;

import com.renroza.salesdiary.master.ProductCatagoryDB;
import com.renroza.salesdiary.master.ResCompetitorDB;
import com.renroza.salesdiary.merchandise.PlanogramDB;
import com.renroza.salesdiary.products.CompetitorProductDB;
import com.renroza.salesdiary.products.ProductBrandDB;
import com.renroza.salesdiary.products.ProductTemplateDB;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;

import java.util.ArrayList;
import java.util.List;

public class RetailAuditLineDB extends OEDatabase {
    public RetailAuditLineDB(Context context) throws Exception {
        super(context);
    }
    @Override
    public String getTableName() {
        return "retail_audit_line";
    }

    @Override
    public String getModelName() {
        return "retail.audit.line";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // A new list is built on every call. Each many-to-one column creates a new helper for its
        // target table, passing mContext, so the context must already be set by the base
        // constructor.
        List<OEColumn> cols= new ArrayList<>();
        // Links each row to its session in RetailAuditSessionDB. Unlike the other many-to-one
        // columns, it passes no trailing number.
        cols.add(new OEColumn("session_id","Audit Session Id", BaseFields.manyToOne(new RetailAuditSessionDB(mContext))));
        cols.add(new OEColumn("brand_id","Brand Id", BaseFields.manyToOne(new ProductBrandDB(mContext)),1024));
        cols.add(new OEColumn("categ_id","Categ Id", BaseFields.manyToOne(new ProductCatagoryDB(mContext)),1024));
        cols.add(new OEColumn("template_id","Template Id", BaseFields.manyToOne(new ProductTemplateDB(mContext)),1024));
        cols.add(new OEColumn("product_id","Product Id", BaseFields.manyToOne(new ProductsDB(mContext)),1024));
        cols.add(new OEColumn("variant_name","Variant Name", BaseFields.varchar(128)));
        cols.add(new OEColumn("name","Name", BaseFields.varchar(256)));
        cols.add(new OEColumn("sos","sos", BaseFields.numeric()));
        cols.add(new OEColumn("volume","Quantity", BaseFields.numeric()));
        cols.add(new OEColumn("growth","Growth", BaseFields.numeric()));
        cols.add(new OEColumn("ms","Market Share", BaseFields.numeric()));
        // Stored as the keys "yes" or "no", shown with the labels Yes and No.
        List<SpinnerObject> availability=new ArrayList<>();
        availability.add(new SpinnerObject("yes","Yes"));
        availability.add(new SpinnerObject("no","No"));
        cols.add(new OEColumn("availability","Availability", BaseFields.Selection(availability)));
        // Six choices whose stored keys are the strings "0" through "5", each with the same text
        // as its label.
        List<SpinnerObject> priority=new ArrayList<>();
        priority.add(new SpinnerObject("0","0"));
        priority.add(new SpinnerObject("1","1"));
        priority.add(new SpinnerObject("2","2"));
        priority.add(new SpinnerObject("3","3"));
        priority.add(new SpinnerObject("4","4"));
        priority.add(new SpinnerObject("5","5"));
        cols.add(new OEColumn("priority","Priority", BaseFields.Selection(priority)));
        cols.add(new OEColumn("competitor_id","Competitor ID", BaseFields.manyToOne(new ResCompetitorDB(mContext)),1024));
        cols.add(new OEColumn("comp_product_id","Competitor Product ID", BaseFields.manyToOne(new CompetitorProductDB(mContext)),1024));
        cols.add(new OEColumn("front_facing","Front Facing", BaseFields.integer()));
        cols.add(new OEColumn("lod","LOD", BaseFields.varchar(50)));
        cols.add(new OEColumn("lod_value","LOD Value", BaseFields.varchar(50)));

        // checkpoint_id links to a PlanogramDB row. checkpoint_name and checkpoint_type are plain
        // varchar text, and both reuse the "checkpoint ID" label as it stands.
        cols.add(new OEColumn("checkpoint_id","checkpoint ID", BaseFields.manyToOne(new PlanogramDB(mContext)),1024));
        cols.add(new OEColumn("checkpoint_name","checkpoint ID", BaseFields.varchar(50)));
        cols.add(new OEColumn("checkpoint_type","checkpoint ID", BaseFields.varchar(50)));


        // uom_json is declared with the json field type and batch_json with the jsonarray type.
        // closing_batch_json below is plain text.
        cols.add(new OEColumn("uom_json","UOM JSON", BaseFields.json()));
        cols.add(new OEColumn("batch_json","Batch JSON", BaseFields.jsonarray()));

        cols.add(new OEColumn("batch_date","Batch Date", BaseFields.datetime()));
        cols.add(new OEColumn("closing_qty","Closing Quantity", BaseFields.numeric()));
        cols.add(new OEColumn("inward_qty","Inward Quantity", BaseFields.numeric()));
        cols.add(new OEColumn("unit_price","Unit Price", BaseFields.numeric()));
        // These five columns pass 1 as the trailing argument, where the many-to-one columns above
        // pass 1024.
        cols.add(new OEColumn("grouping_id","Grouping ID", BaseFields.varchar(50),1));
        cols.add(new OEColumn("uom_name","UOM name", BaseFields.varchar(50),1));
        cols.add(new OEColumn("indexPos","Index", BaseFields.varchar(50),1));
        cols.add(new OEColumn("closing_batch_json","closing_batch_json", BaseFields.text(),1));
        cols.add(new OEColumn("uom_id","uom_id", BaseFields.manyToOne(new ProductUomDB(mContext)),1));

        // Added last. The returned list keeps the order in which the columns were added.
        cols.add(new OEColumn("config_json","config json", BaseFields.json()));
        return cols;
    }
}
