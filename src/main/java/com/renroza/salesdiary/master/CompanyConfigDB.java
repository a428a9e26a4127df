/*
 * Stores company-level configuration records, each with a name, a type, an owning company and a
 * JSON payload, and marks itself a master table. downloadMyCompanyConfigs takes the first local
 * company row and pulls from the server only the configs whose company_id matches it. The callback
 * it passes to the pull deletes that company's local configs.
 */
package com.renroza.salesdiary.master;

import android.content.Context;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;

import java.util.ArrayList;
import java.util.List;

public class CompanyConfigDB extends OEDatabase {
	public CompanyConfigDB(Context context) throws Exception {
		super(context);
		mContext = context;
	}

	/**
	 * Context kept by the constructor so getModelColumns can build the ResCompanyDB relation for
	 * company_id.
	 */
	Context mContext;

	@Override
	public String getTableName() {
		return "company_config";
	}

	@Override
	public String getModelName() {
		return "company.configs";
	}

	@Override
	public boolean IsMaster() {
		return true;
	}

	@Override
	public List<OEColumn> getModelColumns() throws Exception {
		List<OEColumn> columns = new ArrayList<OEColumn>();
		columns.add(new OEColumn("name", "Name", BaseFields.varchar(
				64)));
		columns.add(new OEColumn("type", "Type", BaseFields.varchar(
				64)));
		columns.add(new OEColumn("company_id", "Company ID", BaseFields
				.manyToOne(new ResCompanyDB(mContext))));

		columns.add(new OEColumn("config_json", "config json",
				BaseFields.json()));
		return columns;
	}
	public static void downloadMyCompanyConfigs(Context mContext){
		try {
			final CompanyConfigDB companyConfigDB = new CompanyConfigDB(mContext);
			// Only the first company row is used. An empty company table makes get(0) throw, which
			// the catch below prints, and the method returns without pulling.
			final OEDataRow companyRow = new ResCompanyDB(mContext).select().get(0);
			if(companyRow == null || !companyRow.hasField("id"))
			{
				return;
			}
			ODomain domain = new ODomain();
			domain.add("company_id","=",companyRow.getInt("id"));
			companyConfigDB.getOEInstance().PullFromServer(domain,false,new BaseSyncHandleCallBack(){
				@Override
				public boolean SyncHandleCallBack(OdooResult status)
						throws Exception {
					companyConfigDB.RemoveDataRaw("company_id = "+ companyRow.getInt("id"));
					return true;
				}});
		}catch (Exception e){
			e.printStackTrace();
		}

	}
}
