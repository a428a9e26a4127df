/*
 * Maps the local "customer" table to the server model "res.partners" and declares its columns,
 * which include many-to-one links to the state, zone, area, company, user, distributor and
 * customer-type tables. It also names the latitude, longitude and name keys, and groups rows by
 * area by default. PerformSyncData first pushes the rows picked for upload. Its callback rewrites
 * lead references from each temporary negative id to the id the server returned. It then pulls the
 * lead customers whose salesperson is one of the current user's team members.
 */
package com.renroza.salesdiary.customer;

import android.content.Context;

import com.renroza.salesdiary.Regions.ResAreaDB;
import com.renroza.salesdiary.Regions.ResCountryStateDB;
import com.renroza.salesdiary.Regions.ResZoneDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.leads.LeadsDB;
import com.renroza.salesdiary.master.ResCompanyDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerDB extends OEDatabase{

	/**
	 * mContext is read by getModelColumns to build the helpers for the related tables.
	 */
	public CustomerDB(Context mContext) throws Exception {
		super(mContext);
		this.mContext = mContext;
	}
	

	@Override
	public String getModelName() {
		return "res.partners";
	}

	@Override
	public String getTableName() {
		return "customer";
	}

	@Override
	public List<OEColumn> getModelColumns() throws Exception{
		List<OEColumn> cols = new ArrayList<OEColumn>();
		cols.add(new OEColumn("is_company", "Is Company",BaseFields.text()));
		cols.add(new OEColumn("name", "Name",BaseFields.varchar(50),8));
		cols.add(new OEColumn("image_path", "Image",BaseFields.varchar(256)));
		cols.add(new OEColumn("image_local_path", "Local File Path",BaseFields.file(),1));
		cols.add(new OEColumn("street", "Street",BaseFields.varchar(50)));
		cols.add(new OEColumn("street2", "Street 2",BaseFields.text()));
		cols.add(new OEColumn("city", "City",BaseFields.text()));
		cols.add(new OEColumn("zip", "Zip",BaseFields.text()));
		cols.add(new OEColumn("partner_latitude", "Latitude",BaseFields.location(),4));
		cols.add(new OEColumn("partner_longitude", "Longitude",BaseFields.location(),4));
		// state_id passes empty strings for both extra many-to-one arguments, while zone_id and
		// area_id each name the other there.
		cols.add(new OEColumn("state_id", "State",BaseFields.manyToOne(new ResCountryStateDB(mContext),
                "",""),328));
		cols.add(new OEColumn("zone_id", "Zone",BaseFields.manyToOne(new ResZoneDB(mContext),"","area_id"),12));
		cols.add(new OEColumn("area_id", "Area",BaseFields.manyToOne(new ResAreaDB(mContext),"zone_id",""),12));
		cols.add(new OEColumn("website","website",BaseFields.text()));
		cols.add(new OEColumn("phone", "Phone",BaseFields.text()));
		cols.add(new OEColumn("mobile", "Mobile",BaseFields.text()));
		cols.add(new OEColumn("email", "email",BaseFields.text()));
		cols.add(new OEColumn("company_id", "company",BaseFields.manyToOne(new ResCompanyDB(mContext))));
		cols.add(new OEColumn("user_id", "Sales Person",BaseFields.manyToOne(new ResUsersDB(mContext)),8));
		cols.add(new OEColumn("supplier", "Is Supplier",BaseFields.bool()));
		cols.add(new OEColumn("lead_customer", "Is Lead Customer",BaseFields.bool()));
		cols.add(new OEColumn("upi_id", "UPI ID", BaseFields.varchar(50)));
		cols.add(new OEColumn("gst_id", "GST ID", BaseFields.varchar(50)));
		// parent_id is stored as a plain integer, not as a many-to-one link.
		cols.add(new OEColumn("parent_id", "Parent ID", BaseFields.integer(),
				2));
		cols.add(new OEColumn("supplier_id", "Distributor", BaseFields.manyToOne(new DistributorDB(mContext)),
				1024));
		cols.add(new OEColumn("customer_type", "Customer Type", BaseFields.manyToOne(new CustomerTypeDB(mContext)),
				4));
		return cols;
	}
	
	@Override
	public  String getLatitudeKey(){
		return "partner_latitude";
	}
	
	@Override
	public  String getLongitudeKey(){
		return "partner_longitude";
	}
	
	@Override
	public  String getNameKey(){
		return "name";
	}

	@Override
	public String DefaultGroupKey(){
		return "area_id";
	}

	public static void PerformSyncData(final Context context) throws Exception {
		final CustomerDB customerDB = new CustomerDB(context);
		OEHelper odooInstance = customerDB.getOEInstance();
		// With no server instance nothing is pushed or pulled, and the call returns without error.
		if (odooInstance != null) {
			try {
				// The callback gets one record per pushed row, each with an old_id and a new_id.
				odooInstance.PushToServer(customerDB.SelectForUpload(),new BaseSyncHandleCallBack()
				{
					@Override
					public boolean SyncHandleCallBack(
							OdooResult createUpdateResult) throws Exception{
						JSONArray records=createUpdateResult.getSyncRecordsJSONArray();
						for (int i=0;i<records.length();i++)
						{
							JSONObject record = records.getJSONObject(i);
							// Only negative ids are remapped; these are rows created locally
							// before sync. For example, old_id -3 with new_id 57 moves leads from
							// partner_id -3 to 57.
							if (record.getInt("old_id") <0 )
							{
								UpdateCustomerDependencies(context, record.getInt("old_id"),record.getInt("new_id"));
							}
						}
						return true;
					}

				});

				// The pull runs after the push, so it is limited to customers assigned to team
				// members.
				SalesTeamDB salesTeamDB = new SalesTeamDB(context);
				List<OEDataRow> members = salesTeamDB.getMyTeamMembers();

				List<Integer> memberIds = new ArrayList<Integer>();
				for (OEDataRow member : members) {
					try {
						int memberId = member.getInt("id");
						// Ids of zero or below are skipped, and a member whose id can't be read is
						// ignored on its own.
						if (memberId > 0) {
							memberIds.add(memberId);
						}
					} catch (Exception ex) {
					}
				}
				// With no valid member ids, no pull is made at all.
				if (memberIds.size() > 0) {
					ODomain domain = new ODomain();
					domain.add("lead_customer", "=", true);
					domain.add("user_id", "in", memberIds);
					odooInstance.PullFromServer(domain);
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Points every lead whose partner_id equals the old id at the new id, passing
	 * SYNC_STATUS.UN_SYNCED for the changed lead rows.
	 */
	public static void UpdateCustomerDependencies(Context context, int oldid, int newid) throws Exception{
		OEValues updatedValues = new OEValues();
		updatedValues.put("partner_id", newid);

		LeadsDB leadsDB = new LeadsDB(context);
		leadsDB.update(updatedValues,"partner_id = ?",new String[]{oldid +""}, SYNC_STATUS.UN_SYNCED);
	}

}
