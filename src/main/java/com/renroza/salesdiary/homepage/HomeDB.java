/*
 * Builds the list of modules shown on the home grid and attaches per-module counters read from
 * SQLite. getModules walks the filtered modules from ModulesConfig and keeps those flagged for the
 * home page. For each one with a fragment instance whose db is non-null, it runs one count query
 * against that module's table, or against a substituted table for the track and stock modules. The
 * status-check module instead gets the minutes since the last sync, capped at 100. If one module
 * throws, its stack trace is printed and that module is left out, while the rest are still
 * returned.
 */
package com.renroza.salesdiary.homepage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackLogDB;
import com.renroza.salesdiary.stocks.TerritoryProductStockDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.SyncDB;
import in.renroza.base.support.Module;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HomeDB extends OEDatabase{

    public HomeDB(Context context) throws Exception {
		super(context);
	}

	@Override
	public String getModelName() {
		return "Home";
	}

	@Override
	public List<OEColumn> getModelColumns() {
		return null;
	}

    public ArrayList<Module> getModules() {
        ModulesConfig cfg = new ModulesConfig(mContext);
        ArrayList<Module> modules = new ArrayList<Module>();
        try {
            // One readable database is opened before the loop and reused for every module's query.
            SQLiteDatabase db = sqlHelper.getReadableDatabase();
            Cursor cr = null;
            for (Module module : cfg.getFilteredModules(mContext)) {
                try {
                    if (module.isAddToHomePage()) {
                        if (module.getModuleInstance() != null
                                && ((BaseFragment) module.getModuleInstance()).db(mContext) != null) {
                            String model_name = ((BaseFragment) module
                                    .getModuleInstance()).db(mContext)
                                    .getTableName();

                            // For track and stock, the counts come from the SalesOfficerTrackLogDB
                            // or TerritoryProductStockDB table instead of the table of the
                            // fragment's own db.
                            if (module.getKeyId().equalsIgnoreCase("module_track")) {
                                SalesOfficerTrackLogDB track = new SalesOfficerTrackLogDB(mContext);
                                model_name = track.tableName();
                            }
                            if (module.getKeyId().equalsIgnoreCase("module_stock")) {
                                TerritoryProductStockDB td = new TerritoryProductStockDB(mContext);
                                model_name = td.tableName();
                            }
                            // Cross-joining two single-row subqueries yields exactly one row of
                            // two columns: column 0 counts rows with sync_status=1, and column 1
                            // counts rows with sync_status=0 and a non-empty error_status.
                            String query = "SELECT * FROM " + "(SELECT COUNT(id) FROM " + model_name + " WHERE sync_status=1),"
                                    + "(SELECT COUNT(*) FROM " + model_name + " WHERE sync_status=0 and error_status!='')";
                            cr = db.rawQuery(query, null);

                            if (cr.moveToFirst()) {
                                module.setUpdateCount(cr.getInt(0));
                                module.setErrorCount(cr.getInt(1));
                            }

                            // The cursor is closed here because cr is reassigned on the next
                            // module's iteration.
                            if (cr != null) cr.close();
                        } else {
                            // Modules without a usable instance or db keep their existing counts,
                            // except module_statuscheck, which gets a sync-age value.
                            if (module.getKeyId().equalsIgnoreCase("module_statuscheck")) {
                                SyncDB syncDB = new SyncDB(mContext);
                                String lastSyncDate = syncDB.getMostRecentUpdatedTime();
                                String currenttime = OEDate.getDate();
                                // An empty time or the starting-date value means no sync is
                                // recorded, so the count is set to 100.
                                if (!lastSyncDate.equalsIgnoreCase("") && !lastSyncDate.equalsIgnoreCase(OEDate.androidStartingDate)) {
                                    SimpleDateFormat sdf = new SimpleDateFormat(OEDate.androidFormat);
                                    Date currentlocaldate = sdf.parse(currenttime);
                                    Date serverdate = sdf.parse(lastSyncDate);
                                    long difference = currentlocaldate.getTime() - serverdate.getTime();
                                    // Milliseconds are converted to whole minutes, so a sync at
                                    // 10:00 read at 10:45 gives 2,700,000 / 60,000 = 45. Any value
                                    // of 99 or more, including exactly 99, becomes 100.
                                    int timediffminutes = (int) (difference / (1000 * 60));
                                    if (timediffminutes < 99)
                                        module.setUpdateCount(timediffminutes);
                                    else
                                        module.setUpdateCount(100);
                                } else module.setUpdateCount(100);
                            }
                        }
                        // A module is added only when it is flagged for the home page and nothing
                        // above threw for it.
                        modules.add(module);
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // The outer catch covers failures of ModulesConfig or of opening the database, and the
            // partial list is still returned.
            aLog.error(e);
        } finally {
            int size = modules.size();
        }
        return modules;
    }
}
