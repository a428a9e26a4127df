/*
 * Defines the partner table's columns. These cover identity, contact and address fields, an image
 * kept both as a path and as a local file, tax and payment identifiers, and a link to its company.
 * The class adds no query or sync methods.
 */
package com.renroza.salesdiary.master;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class ResPartnerDB extends OEDatabase {
    /**
     * This field hides the mContext inherited from OEDatabase. It is set only after super(context)
     * returns, so it is still null while the superclass constructor runs.
     */
    Context mContext;
    public ResPartnerDB(Context context) throws Exception {
        super(context);
        mContext = context;
    }
    @Override
    public String getModelName() {
        return "res.partners";
    }

    @Override
    public String getTableName() {
        return "res_partner";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("is_company", "Is Company", BaseFields.text()));
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("image_path", "Image", BaseFields.varchar(256)));
        mColumns.add(new OEColumn("image_local_path", "Local File Path", BaseFields.file(), 1));
        mColumns.add(new OEColumn("street", "Street", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("street2", "Street 2", BaseFields.text()));
        mColumns.add(new OEColumn("city", "City", BaseFields.text()));
        mColumns.add(new OEColumn("zip", "Zip", BaseFields.text()));
        mColumns.add(new OEColumn("website", "website", BaseFields.text()));
        mColumns.add(new OEColumn("phone", "Phone", BaseFields.text()));
        mColumns.add(new OEColumn("mobile", "Mobile", BaseFields.text()));
        mColumns.add(new OEColumn("email", "email", BaseFields.text()));
        // company_id is a many-to-one into ResCompanyDB, built with this class's own mContext
        // field.
        mColumns.add(new OEColumn("company_id", "company",BaseFields.manyToOne(new ResCompanyDB(mContext))));
        mColumns.add(new OEColumn("supplier","Is Supplier", BaseFields.bool()));
        mColumns.add(new OEColumn("upi_id","UPI ID", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("gst_id","GST ID", BaseFields.varchar(50)));
        // parent_id is stored as a plain integer rather than a many-to-one, so no linked row is
        // resolved for it.
        mColumns.add(new OEColumn("parent_id","GST ID", BaseFields.integer()));
        return mColumns;
    }
}
