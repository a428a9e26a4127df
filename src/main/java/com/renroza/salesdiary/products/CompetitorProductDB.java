/*
 * Describes the competitor.product model to the local ORM. The base class gets the model name, the
 * table name, a master flag and the column list from this class. Two of the columns point to the
 * product category and competitor models.
 */
package com.renroza.salesdiary.products;

import android.content.Context;

import com.renroza.salesdiary.master.CompetitorDB;
import com.renroza.salesdiary.master.ProductCatagoryDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class CompetitorProductDB extends OEDatabase {


    public CompetitorProductDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getModelName() {
        return "competitor.product";
    }

    @Override
    public boolean IsMaster() {
        return true;
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<>();
        cols.add(new OEColumn("name", "Name", BaseFields.varchar(100)));
        cols.add(new OEColumn("variant_name", "variant name", BaseFields.varchar(100)));
        cols.add(new OEColumn("code", "Code", BaseFields.varchar(100)));
        cols.add(new OEColumn("family", "Family", BaseFields.varchar(256)));

        cols.add(new OEColumn("brand", "Brand", BaseFields.varchar(256)));
        cols.add(new OEColumn("active", "Active", BaseFields.bool()));
        cols.add(new OEColumn("sequence", "Sequence", BaseFields.integer()));
        // New ProductCatagoryDB and CompetitorDB instances are built from mContext on every call.
        // Any exception from those constructors propagates, which is why getModelColumns declares
        // Exception.
        cols.add(new OEColumn("categ_id", "Category", BaseFields.manyToOne(new ProductCatagoryDB(mContext)),
                8));
        cols.add(new OEColumn("competitor_id", "competitor id", BaseFields.manyToOne(new CompetitorDB(mContext)),
                8));
        // Attributes are kept as one free-form text value rather than as separate typed columns.
        cols.add(new OEColumn("attribute_json", "Attribute JSON", BaseFields.text()));

        return cols;
    }

    @Override
    public String getTableName() {
        // The table name is the model name with its dot replaced by an underscore.
        return "competitor_product";
    }
}
