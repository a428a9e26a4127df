/*
 * Maps the server model "res.country.states" onto the local table res_country_state with name and
 * code. DownloadStatesAndDependents asks the server for the current user's territory states and
 * stores them as synced. It then pulls the zones in those states, then the areas of every zone
 * stored locally. The order matters, because the area pull builds its id list from the zone rows
 * the previous step stored. getStateIds collects the distinct state ids referenced by local zones.
 */
package com.renroza.salesdiary.Regions;

import android.content.Context;
import android.database.Cursor;

import com.renroza.salesdiary.base.support.AppScope;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResCountryStateDB extends OEDatabase {

  public ResCountryStateDB(Context context) throws Exception {
    super(context);
  }
  @Override
  public String getModelName() {
    return "res.country.states";
  }

  @Override
  public List<OEColumn> getModelColumns() throws Exception {
    List<OEColumn> cols = new ArrayList<OEColumn>();
    cols.add(new OEColumn("name","name", BaseFields.varchar(64)));
    cols.add(new OEColumn("code","code",BaseFields.varchar(64)));
    return cols;
  }

  @Override
  public String getTableName() {
    return "res_country_state";
  }

    public static void PerformSyncData(Context context) {
        try {
            ResCountryStateDB stateDB = new ResCountryStateDB(context);
            OEHelper oe = stateDB.getOEInstance();
            if(oe != null)
                try {
                    ODomain fields = new ODomain();
                    // Restricts by the state ids that local res_zone rows point to.
                    fields.add("id","in", ResCountryStateDB.getStateIds(context));
                } catch (Exception e) {
                    e.printStackTrace();
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static List<Integer> getStateIds(Context context){
        List<Integer> state_ids = new ArrayList<Integer>();
        try {
            ResZoneDB zoneDB = new ResZoneDB(context);
            // DISTINCT gives each state once; zones in states 5, 5 and 7 yield [5, 7].
            Cursor cr = zoneDB.RawQuery("Select Distinct state_id from res_zone");
            if (cr.moveToFirst()) {
                do{
                    state_ids.add(cr.getInt(cr.getColumnIndex("state_id")));
                } while (cr.moveToNext());
            }
            cr.close();
        } catch (Exception e) {
            // On an error the exception is printed and the ids gathered so far, possibly none, are
            // returned.
            e.printStackTrace();
        }
        return state_ids;
    }

    public void DownloadStatesAndDependents() throws Exception {
        JSONObject data = new JSONObject();
        // The user id is the only argument passed to the server method.
        data.put("user", OEUser.current(mContext).getUserId());
        OdooSyncResponse ids = new OdooSyncResponse();
        AppScope scope = new AppScope(mContext);
        JSONObject object = scope.getServerInstance().callCustomMethod("res_territories", "fetchTerritoryStatesFromUser", data, null, null, null, ids).get().result;
        // The reply must hold a "success" array; if it is absent getJSONArray throws and the whole
        // download stops.
        JSONArray states = object.getJSONArray("success");
        List<Integer> states_ids = new ArrayList<Integer>();
        // With no states nothing is written locally, but the zone pull below still runs with an
        // empty id list.
        if (states.length() > 0){
            List<OEValues> state_values_list = new ArrayList<OEValues>();
            for (int i = 0; i < states.length(); i++){
                JSONObject state = states.getJSONObject(i);
                OEValues state_values = new OEValues();
                state_values.put("id",state.getInt("id"));
                state_values.put("name",state.getString("name"));
                state_values.put("code",state.getString("code"));
                state_values.put("cid", getCID());
                // Rows are written with SYNCED status, since they come straight from the server.
                state_values.put("sync_status", SYNC_STATUS.SYNCED.ordinal());
                state_values_list.add(state_values);
                states_ids.add(state.getInt("id"));
            }
            // createORReplace writes each row under its server id, so repeated downloads overwrite
            // rows with the same id.
            createORReplace(state_values_list,false, SYNC_STATUS.SYNCED);
        }
        ODomain domain = new ODomain();
        domain.add("state_id","in",states_ids);
        ResZoneDB zoneDB = new ResZoneDB(mContext);
        OEHelper oe = zoneDB.getOEInstance();
        // Fetches only zones whose state_id is among the states just returned.
        oe.PullFromServer(domain);

        //Pull Areas from Server
        List<OEDataRow> zoneRows = new ResZoneDB(mContext).select();
        List<Integer> zone_ids = new ArrayList<Integer>();
        for(OEDataRow r:zoneRows){
            zone_ids.add(r.getInt("id"));
        }
        ODomain areaDomain = new ODomain();
        areaDomain.add("zone_id","in",zone_ids);
        ResAreaDB areaDB = new ResAreaDB(mContext);
        oe = areaDB.getOEInstance();
        // Fetches areas whose zone_id is in the collected list, filling the table ResAreaList
        // reads.
        oe.PullFromServer(areaDomain);
    }
}
