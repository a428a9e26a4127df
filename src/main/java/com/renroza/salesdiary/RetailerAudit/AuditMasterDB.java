/*
 * Describes the audit_master table, the record that AuditCriteriaDB, AuditMasterLineDB,
 * AuditOutletRelDB and AuditTerritoryRelDB all reference through their audit_id columns. Besides a
 * name and two boolean flags, it stores the audit type, a product selection type and several text
 * or JSON configuration fields. DefaultGroupKey names the type column, and getModelName gives the
 * remote model the table maps to.
 */
package com.renroza.salesdiary.RetailerAudit;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;

import java.util.ArrayList;
import java.util.List;

public class AuditMasterDB extends OEDatabase {

    public AuditMasterDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getTableName() {
        return "audit_master";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<>();
        cols.add(new OEColumn("name", "Name", BaseFields.varchar(100)));

        cols.add(new OEColumn("active", "Active", BaseFields.bool()));
        cols.add(new OEColumn("is_mandatory", "Is Mandatory", BaseFields.bool()));

        // Six audit kinds, each pairing a lowercase key with a readable label for the type
        // selection column.
        List<SpinnerObject> TypeSelection = new ArrayList<>();
        TypeSelection.add(new SpinnerObject("trax_availability", "Trax Availability"));
        TypeSelection.add(new SpinnerObject("trax_visibility", "Trax Visibility"));
        TypeSelection.add(new SpinnerObject("trax_branding", "Trax Branding"));
        TypeSelection.add(new SpinnerObject("availability", "Availability"));
        TypeSelection.add(new SpinnerObject("smile_volume", "Smile Volume"));
        TypeSelection.add(new SpinnerObject("volume", "Volume"));
        cols.add(new OEColumn("type", "Type", BaseFields.Selection(TypeSelection)));

        // These configuration columns, along with lod_json and shelf_config, are plain text; only
        // config_json uses the json field type.
        cols.add(new OEColumn("planogram_desc", "Planogram Description", BaseFields.text()));
        cols.add(new OEColumn("planogram_url", "Planogram URL", BaseFields.text()));
        cols.add(new OEColumn("visit_config", "Visit Config", BaseFields.text()));
        cols.add(new OEColumn("custom_config", "Custom Config", BaseFields.text()));
        // Four product levels that line up with the four product references brand_id, categ_id,
        // template_id and product_id in AuditMasterLineDB.
        List<SpinnerObject> prodSelValues = new ArrayList<>();
        prodSelValues.add(new SpinnerObject("brand", "Brand"));
        prodSelValues.add(new SpinnerObject("category", "Category"));
        prodSelValues.add(new SpinnerObject("template", "Template"));
        prodSelValues.add(new SpinnerObject("product", "Product"));
        cols.add(new OEColumn("prod_selection_type", "Prod Selection Type", BaseFields.Selection(prodSelValues)));
        cols.add(new OEColumn("lod_json", "LOD JSON", BaseFields.text()));
        cols.add(new OEColumn("shelf_config", "Shelf Config", BaseFields.text()));
        cols.add(new OEColumn("config_json", "Config JSON", BaseFields.json()));
        return cols;
    }

    @Override
    public String DefaultGroupKey() {
        // Returns the name of the type column declared in getModelColumns, so the two strings must
        // change together.
        return "type";
    }

    @Override
    public String getModelName() {
        return "audit.master";
    }
}
