/*
 * Defines the local table "sale_asset" for server model "sale.assets", holding each asset type's
 * name, code, kind, tagging mode, capex and rental values, image file fields, flags and
 * config_json. getModelColumns lists the columns in the same order each time, and records are
 * grouped by their "type" value. The two selection columns store short keys, such as "posm", and
 * show readable labels.
 */
package com.renroza.salesdiary.asset;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;

import java.util.ArrayList;
import java.util.List;

/*
 * Database Scheme
 */
public class SaleAssetDB extends OEDatabase {

    public SaleAssetDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getTableName() {
        return "sale_asset";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<OEColumn>();

        // Columns are rebuilt on every call, so the schema comes entirely from this method.
        cols.add(new OEColumn("name", "Name", BaseFields.varchar(64)));
        cols.add(new OEColumn("code", "code", BaseFields.varchar(64)));
        cols.add(new OEColumn("next_activity_days", "next_activity_days", BaseFields.integer()));

        // Only these three keys are offered for type. Each SpinnerObject pairs the stored key with
        // its label.
        List<SpinnerObject> types = new ArrayList<SpinnerObject>();
        types.add(new SpinnerObject("material","Material"));
        types.add(new SpinnerObject("shelf","Shelf"));
        types.add(new SpinnerObject("posm","POSM"));

        cols.add(new OEColumn("type","Type",BaseFields.Selection(types)));

        // tagging_type is limited to "template" or "category".
        List<SpinnerObject> tagging_types = new ArrayList<SpinnerObject>();
        tagging_types.add(new SpinnerObject("template","Template"));
        tagging_types.add(new SpinnerObject("category","Category"));

        cols.add(new OEColumn("tagging_type","tagging_type",BaseFields.Selection(tagging_types)));

        cols.add(new OEColumn("capex_value","Capex Value",BaseFields.numeric()));
        cols.add(new OEColumn("rental_value","Rental Value",BaseFields.numeric()));

        // The image is kept together with its stored and original file names.
        cols.add(new OEColumn("datas","Image",BaseFields.blob(),128));
        cols.add(new OEColumn("store_fname","Stored file name",BaseFields.varchar(120),128));
        cols.add(new OEColumn("datas_fname","Datas File name",BaseFields.varchar(120),2));

        cols.add(new OEColumn("active","Active",BaseFields.bool(),2));
        cols.add(new OEColumn("allow_qty","Allow Qty",BaseFields.bool()));
        cols.add(new OEColumn("allow_renewal","Allow Renewal",BaseFields.bool()));
        cols.add(new OEColumn("allow_serial_no","Allow Serial No",BaseFields.bool()));
        cols.add(new OEColumn("allow_verification","allow_verification",BaseFields.bool()));
        cols.add(new OEColumn("config_json","config json",BaseFields.json()));

        return cols;
    }

    @Override
    public String getModelName() {
        return "sale.assets";
    }

    /**
     * Records are grouped by the "type" selection, so material, shelf and posm form separate
     * groups.
     */
    @Override
    public String DefaultGroupKey()
    {
        return "type";
    }

}
