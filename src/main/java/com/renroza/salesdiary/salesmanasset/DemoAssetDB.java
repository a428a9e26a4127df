/*
 * Maps the local demo_asset table to the server model demo.assets and syncs its rows in both
 * directions. downloadDemoAsset pulls recent records tied to the team's active asset lines and to
 * synced retailers, then prunes local rows in its callback. uploadDemoAsset pushes pending rows
 * and, for each record the server accepted, repoints gallery rows that still carry the negative
 * local id to the new server id. The two sync methods share no state and can be called
 * independently.
 */
package com.renroza.salesdiary.salesmanasset;

import android.content.Context;

import com.renroza.salesdiary.Regions.ResCountryStateDB;
import com.renroza.salesdiary.asset.AssetGalleryDB;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DemoAssetDB extends OEDatabase {

	public DemoAssetDB(Context context) throws Exception {
		super(context);
	}

	/**
	 * The first four many-to-one columns pass 1026 as the last argument and the later relations
	 * pass 1024; keep that argument when copying a column definition.
	 */
	@Override
	public List<OEColumn> getModelColumns() throws Exception {
		List<OEColumn> cols = new ArrayList<OEColumn>();

		cols.add(new OEColumn("salesman_id", "Salesman", BaseFields.manyToOne(new ResUsersDB(mContext)),
				1026));
		cols.add(new OEColumn("asset_id", "Asset Master", BaseFields.manyToOne(new SalesmanAssetMasterLineDB(mContext)),
				1026));
		cols.add(new OEColumn("asset_master_id", "Asset Master",
				BaseFields.manyToOne(new SalesmanAssetMasterDB(mContext)), 1026));
		cols.add(new OEColumn("outcome", "outcome", BaseFields.manyToOne(new BeatActivityTypeDB(mContext)),
				1026));
		cols.add(new OEColumn("comments", "Comments", BaseFields.varchar(256)));
		cols.add(new OEColumn("start_time", "Start Date", BaseFields.datetime()));
		cols.add(new OEColumn("end_time", "End Date", BaseFields.datetime()));
		cols.add(new OEColumn("state_id", "State", BaseFields.manyToOne(new ResCountryStateDB(mContext)),
				1024));
		cols.add(new OEColumn("team_id", "Team", BaseFields.manyToOne(new SalesTeamDB(mContext)),
				1024));
		cols.add(new OEColumn("activity_id", "Activity", BaseFields.manyToOne(new BeatOrdersDB(mContext)),
				1024));
		cols.add(new OEColumn("partner_id", "Retailer", BaseFields.manyToOne(new RetailerDB(mContext)),
				1024));
		
		cols.add(new OEColumn("beat_plan_id", "Beat", BaseFields.manyToOne(new BeatPlanDB(mContext)),
				1024));
		
		cols.add(new OEColumn("beat_schedule_id", "Schedule", BaseFields.manyToOne(new BeatScheduleDB(mContext)),
				1024));
		
		cols.add(new OEColumn("status", "status", BaseFields.varchar(64)));

		return cols;
	}

	/**
	 * Rows are grouped by the free-text status column by default.
	 */
	@Override
	public String DefaultGroupKey() {
		return "status";
	}

	@Override
	public String getModelName() {
		return "demo.assets";
	}

	@Override
	public String getTableName() {
		return "demo_asset";
	}

	/**
	 * Does nothing unless the feature_demo_asset module is installed.
	 */
	public static void downloadDemoAsset(final Context context) throws Exception {
		if (ModulesConfig.IsInstalled("feature_demo_asset", context)) {

			final DemoAssetDB demoAssetDB = new DemoAssetDB(context);

			ODomain domain = new ODomain();

			// The member id list becomes SQL by stripping the brackets from List.toString, so
			// members [3, 7] yield the clause salesman_id in (3, 7).
			List<OEDataRow> oeDataRows = new SalesmanAssetMasterLineDB(context)
					.selectRaw("active = 'true' and salesman_id in ("
							+ new ResUsersDB(context).getMembersList().toString().replace("[", "").replace("]", "")
							+ ") ");

			// The ids of the matching asset lines limit the pull to demo records on those lines.
			List<Integer> ids = new ArrayList<>();

			for (OEDataRow row : oeDataRows) {
				ids.add(row.getInt("id"));
			}

			domain.add("asset_id", "in", ids);
			domain.add("partner_id", "in", new RetailerDB(context).getSyncedIds());
			// Only records created after the date ten days back are requested, and only for
			// retailers that are already synced locally.
			domain.add("create_date", ">", OEDate.getDateBefore(10));

			demoAssetDB.getOEInstance().PullFromServer(domain, false, new BaseSyncHandleCallBack() {
				@Override
				public boolean SyncHandleCallBack(OdooResult syncResult) throws Exception {
					// Drop local synced rows that were not part of this pull
					demoAssetDB.RemoveDataRaw("sync_status =0 and error_status=''");
					return true;
				}
			});
		}
	}

	public static void uploadDemoAsset(final Context context) throws Exception {
		final DemoAssetDB db = new DemoAssetDB(context);
		// When this returns null, PushToServer is skipped entirely.
		JSONObject record_ids = db.SelectForUpload();
		if (record_ids != null) {
			db.getOEInstance().PushToServer(record_ids, new BaseSyncHandleCallBack() {
				@Override
				public boolean SyncHandleCallBack(OdooResult syncResult) throws Exception {

					// Each entry pairs a local old_id with the server's new_id.
					JSONArray new_ids = syncResult.getSyncRecordsJSONArray();

					for (int i = 0; i < new_ids.length(); i++) {
						JSONObject record = new_ids.getJSONObject(i);

						// Entries whose new_id contains the text error are skipped, and only
						// negative old_ids are remapped; for example old_id -5 with new_id 42
						// makes gallery rows linked to -5 point at 42.
						if (!record.getString("new_id").contains("error") && record.getInt("old_id") < 0) {

							UpdateAssetActivityDependencies(context, record.getInt("old_id"),
									record.getInt("new_id"));
						}
					}
					return true;
				}
			});
		}
	}

	/**
	 * Errors are logged and swallowed, so one failed update does not stop the upload callback from
	 * handling the remaining records.
	 */
	public static void UpdateAssetActivityDependencies(Context context, int oldId, Integer newId) {
		try {
			OEValues values = new OEValues();
			values.put("demo_asset_id", newId);
			// Matches gallery rows by the old id passed as a string argument, and marks the
			// updated rows UN_SYNCED.
			new AssetGalleryDB(context).update(values, "demo_asset_id = ?", new String[] { oldId + "" },
					SYNC_STATUS.UN_SYNCED);

		} catch (Exception e) {
			aLog.error(e);
			e.printStackTrace();
		}
	}
}
