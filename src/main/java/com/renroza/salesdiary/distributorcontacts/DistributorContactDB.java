/*
 * Defines the local table for distributor contacts and how it maps to the server. getModelColumns
 * builds the full column list, covering flags, name, region links, address, contact details, a
 * parent distributor, selection fields and coordinates. The table is stored as
 * "res_distributorcontact" and synced against the "res.partners" model. Rows group by parent_id
 * with group counts turned off. The list, detail and sync classes in this package all reach the
 * data through this class.
 */
package com.renroza.salesdiary.distributorcontacts;

import android.content.Context;

import com.renroza.salesdiary.Regions.ResAreaDB;
import com.renroza.salesdiary.Regions.ResCountryStateDB;
import com.renroza.salesdiary.Regions.ResZoneDB;
import com.renroza.salesdiary.distributor.DistributorDB;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;

import java.util.ArrayList;
import java.util.List;

public class DistributorContactDB extends OEDatabase
{

    public DistributorContactDB(Context context) throws Exception
    {
        super(context);
    }
    public static final BaseLogger aLog = BaseLogger.getLogger("DistributorContactDB");

    @Override
    public List<OEColumn> getModelColumns() throws Exception
    {
        // the optional last argument holds the column's display flags
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("image_path", "Image Path", BaseFields.varchar(75)));
        mColumns.add(new OEColumn("image_local_path", "Local File Path", BaseFields.file(), 1));
        mColumns.add(new OEColumn("is_company", "Is Company",BaseFields.bool(false),2));
        mColumns.add(new OEColumn("supplier", "Is Supplier",BaseFields.bool(false),2));
        mColumns.add(new OEColumn("customer", "Is customer",BaseFields.bool(false),2));

        mColumns.add(new OEColumn("name", "Name",BaseFields.varchar(50),12));

        // zone_id and area_id name each other in the extra manyToOne arguments. zone_id passes
        // "area_id" in the last slot and area_id passes "zone_id" in the middle slot.
        mColumns.add(new OEColumn("zone_id", "Zone", BaseFields.manyToOne(new ResZoneDB(mContext),"","area_id"),1288));
        mColumns.add(new OEColumn("state_id","State", BaseFields.manyToOne(new ResCountryStateDB(mContext),"",""),328));
        mColumns.add(new OEColumn("area_id", "Area", BaseFields.manyToOne(new ResAreaDB(mContext),"zone_id",""),1288));

        mColumns.add(new OEColumn("street" ,"Street",BaseFields.varchar(25),2));
        mColumns.add(new OEColumn("street2" ,"Street 2",BaseFields.varchar(25),2));
        mColumns.add(new OEColumn("city" ,"City",BaseFields.varchar(25),2));
        mColumns.add(new OEColumn("zip" ,"Zip",BaseFields.integer(),2));
        mColumns.add(new OEColumn("phone","Phone",BaseFields.phone(),2));
        mColumns.add(new OEColumn("mobile","Mobile", BaseFields.phone(),4));
        mColumns.add(new OEColumn("email","email", BaseFields.email(),4));
        // parent_id links a contact to a DistributorDB row. It is the default group key, the list
        // screen's filter and the upload condition (parent_id > 0) in the sync service.
        mColumns.add(new OEColumn("parent_id", "Parent", BaseFields.manyToOne(new DistributorDB(mContext)),4));
        mColumns.add(new OEColumn("gst_id" ,"GST ID",BaseFields.varchar(30)));
        mColumns.add(new OEColumn("pan" ,"pan",BaseFields.varchar(30)));
        // Stores the selection keys "a" to "d". DistributorContactDetails preselects "b" for new
        // records.
        List<SpinnerObject> classobj = new ArrayList<>();
        classobj.add(new SpinnerObject("a","Class A"));
        classobj.add(new SpinnerObject("b","Class B"));
        classobj.add(new SpinnerObject("c","Class C"));
        classobj.add(new SpinnerObject("d","Class D"));
        mColumns.add(new OEColumn("class_type", "Class", BaseFields.Selection(classobj)));


        // The list screen leaves out rows whose type is "delivery" or "invoice", so only "contact"
        // and "other" rows are shown there.
        List<SpinnerObject> type = new ArrayList<>();
        type.add(new SpinnerObject("contact","Contact"));
        type.add(new SpinnerObject("invoice","Invoice"));
        type.add(new SpinnerObject("delivery","Delivery"));
        type.add(new SpinnerObject("other","Other"));

        mColumns.add(new OEColumn("type", "Contact Type", BaseFields.Selection(type) ));

        mColumns.add(new OEColumn("code", "Code",BaseFields.varchar(50)));
        mColumns.add(new OEColumn("partner_type", "partner type",BaseFields.varchar(50)));
        mColumns.add(new OEColumn("is_verified", "partner type",BaseFields.bool()));
        // The sync service reads both coordinates to look up an address for rows that exist only
        // locally.
        mColumns.add(new OEColumn("partner_latitude", "Latitude",BaseFields.location()));
        mColumns.add(new OEColumn("partner_longitude", "Longitude",BaseFields.location()));

        return mColumns;
    }

    @Override
    public String DefaultGroupKey()
    {
        return "parent_id";
    }

    /**
     * Returning false turns off per-group counts for the parent_id grouping.
     */
    @Override
    public boolean GroupCount()
    {
        return false;
    };
    @Override
    public String getTableName() {
        return "res_distributorcontact";
    }
    @Override
    public String getModelName() {
        return "res.partners";
    }
}
