/*
 * Defines the local product_uom table for the model product.uoms: name, conversion factors,
 * rounding, active and hide flags, unit type, category, sequence and quantity. ProductTemplateDB's
 * uom_id column points here, and ProductListNew shows a unit's name after each price. It is
 * flagged as master data.
 */
package com.renroza.salesdiary.products;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;

import java.util.ArrayList;
import java.util.List;

public class ProductUomDB extends OEDatabase {

    Context mContext;

    public ProductUomDB(Context context) throws Exception {
        super(context);
        mContext = context;
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {

        mColumns = new ArrayList<OEColumn>();
        // uom_type is a selection limited to three keys, bigger, reference and smaller, each
        // paired with the label shown for it.
        List<SpinnerObject> spnList = new ArrayList<SpinnerObject>();
        spnList.add(new SpinnerObject("bigger", "Bigger than the reference Unit of Measure"));
        spnList.add(new SpinnerObject("reference", "Reference Unit of Measure for this category"));
        spnList.add(new SpinnerObject("smaller", "Smaller than the reference Unit of Measure"));
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(50), 8));
        mColumns.add(new OEColumn("factor_inv", "factor Inverse", BaseFields.numeric()));
        mColumns.add(new OEColumn("factor", "factor", BaseFields.numeric()));
        mColumns.add(new OEColumn("rounding", "rounding", BaseFields.numeric()));
        mColumns.add(new OEColumn("active", "Active", BaseFields.bool()));
        mColumns.add(new OEColumn("hide_in_sales", "hide_in_sales", BaseFields.bool()));
        mColumns.add(new OEColumn("hide_in_stock", "hide_in_stock", BaseFields.bool()));
        mColumns.add(new OEColumn("uom_type", "Type", BaseFields.Selection(spnList)));
        // Each unit belongs to a category row held by ProductUomCategoryDB.
        mColumns.add(new OEColumn("category_id", "Uom Category", BaseFields.manyToOne(new ProductUomCategoryDB(mContext))));
        mColumns.add(new OEColumn("sequence", "Sequence", BaseFields.integer()));
        mColumns.add(new OEColumn("qty", "Quantity", BaseFields.integer(), 1));

        return mColumns;
    }


    @Override
    public boolean IsMaster() {
        return true;
    }

    @Override
    public String getModelName() {
        return "product.uoms";
    }

    @Override
    public String getTableName() {
        return "product_uom";
    }

}
