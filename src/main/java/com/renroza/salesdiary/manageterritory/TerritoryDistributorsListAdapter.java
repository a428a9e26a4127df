/*
 * Lists the distributors linked to one territory, derived from its territory_product rows, and
 * lets permitted users remove one. refreshData collects the distinct distributor_ids from
 * territory_product and loads each distributor from DistributorDB. The remove icon opens a
 * confirmation dialog. YES starts a background task that calls the server method
 * remove_distributor. On success the task re-downloads the territory's products and, when the
 * distributor's user is still linked to the territory, removes that link. The field message
 * carries the outcome from the background Callable to the completion Callable, which either shows
 * a failure toast or refreshes and broadcasts SYNC_FINISH.
 */
package com.renroza.salesdiary.manageterritory;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class TerritoryDistributorsListAdapter extends BaseAdapter {

    Context mContext;
    List<OEDataRow> distributorsList;
    private LayoutInflater mInflater;
    int territory_id ;
    /**
     * The background Callable clears this field at the start of each removal and sets it to the
     * outcome. The completion Callable then reads it, and only the exact value "success" counts as
     * success.
     */
    String message;
    boolean isDistributor;
    public static int selecteditem;

    public TerritoryDistributorsListAdapter(Context context, List<OEDataRow> data ,int territory_id, boolean isDistributor) {
        mContext = context;
        distributorsList = data;
        this.territory_id = territory_id;
        this.isDistributor = isDistributor;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * When isDistributor is true or distributor_id is non-zero, the query is narrowed to
     * distributor_id = distributor_id. For example, isDistributor false with 0 lists every
     * distinct distributor of the territory.
     */
    public void refreshData(int distributor_id){
        List<OEDataRow>  list = new ArrayList<OEDataRow>();

        try {
            Cursor cursor  ;
            if (isDistributor || distributor_id != 0){
                cursor = new TerritoryProductDB(mContext).RawQuery(
                        "Select Distinct (tp.distributor_id ) from territory_product tp " +
                                "where tp.territory_id = " + territory_id +" AND distributor_id = "+distributor_id);
            }
            else{
                cursor = new TerritoryProductDB(mContext).RawQuery(
                        "Select Distinct (tp.distributor_id ) from territory_product tp " +
                                "where tp.territory_id = " + territory_id );
            }
            // Each distinct id triggers its own DistributorDB lookup, so rows follow the cursor
            // order. An empty cursor yields an empty list.
            if (cursor.moveToFirst()) {
                do{
                    list.add( new DistributorDB(mContext).select(  cursor.getInt(cursor.getColumnIndex("distributor_id"))));
                }while (cursor.moveToNext());
            }
            if (cursor !=null)
                cursor.close();

            // The list is replaced only after every lookup succeeded. An exception leaves the old
            // list on screen.
            distributorsList = list;
            notifyDataSetChanged();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public int getCount() {
        return distributorsList.size();
    }

    @Override
    public Object getItem(int position) {
        return distributorsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id is the distributor row's id, which is also the id sent to the server on
        // removal.
        return distributorsList.get(position).getInt("id");
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder v;
        final OEDataRow data = distributorsList.get(position);
        try {
            if (convertView == null) {
                v = new ViewHolder();
                convertView = mInflater.inflate(
                        R.layout.territory_distributor_listitem,
                        null);
                v.name = (TextView) convertView.findViewById(R.id.listitem_name);
                v.description = (TextView) convertView.findViewById(R.id.listitem_description);
                v.remove = (ImageView) convertView.findViewById(R.id.remove_layout);
                // Visibility is decided only when the row is inflated. The icon needs
                // feature_manage_user and distributor mode.
                if (!ModulesConfig.IsInstalled("feature_manage_user",mContext) || !isDistributor){
                    v.remove.setVisibility(View.GONE);
                }
                // The listener is attached once per inflated view, so it cannot capture a
                // position. It relies on the tag that getView updates on every bind.
                v.remove.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        // the row view is recycled, so read the current position from the tag
                        final int itemPosition = (Integer) v.getTag();
                        BaseFragment.ShowCustomAlertDialog(mContext, "Remove", "Are you sure you want to Remove This Distributor?", "YES"
                                , new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try{
                                            // The distributor is looked up when YES is pressed,
                                            // from the list current at that moment.
                                            final int distributor_id = distributorsList.get(itemPosition).getInt("id");
                                            BaseFragment.PerformAsyncTask(mContext, "Removing Distributor, Please wait", false, new Callable<String>() {
                                                @Override
                                                public String call() {
                                                    message = null;
                                                    try {
                                                        // For a non-positive id no call is made, and
                                                        // message stays null.
                                                        if (distributor_id >0){
                                                            ResTerritoryDB territoryDB = new ResTerritoryDB(mContext);
                                                            OdooSyncResponse result = null;
                                                            result = new OdooSyncResponse();
                                                            JSONObject obj = new JSONObject();
                                                            // The server call receives the distributor and
                                                            // territory ids as one JSON object.
                                                            obj.put("distributor_id", distributor_id);
                                                            obj.put("territory_id", territory_id);
                                                            result = territoryDB.callMethod("remove_distributor",
                                                                    obj,result);
                                                            // Any missing level of the response sets message to
                                                            // "failed".
                                                            if (result != null && result.get() != null && result.get().result !=null)
                                                            {
                                                                OdooResult res = result.get().result;
                                                                if (res != null && res.has("success")) {
                                                                    List<Object> list = new ArrayList<>();
                                                                    list.add(territory_id);
                                                                    // The products of just this territory are
                                                                    // re-downloaded so that the local territory_product
                                                                    // rows, which refreshData reads, reflect the
                                                                    // removal.
                                                                    TerritoryProductDB.DownloadTerritoryProducts(mContext, list);
                                                                    message = "success";
                                                                    ResUsersDB resUsersDB = new ResUsersDB(mContext);
                                                                    // The distributor's user is found by partner_id
                                                                    // equal to the distributor id. Only the first match
                                                                    // is used.
                                                                    List<OEDataRow>  temp = resUsersDB.select("partner_id = ?" , new String[]{distributor_id +""});
                                                                    if( temp!= null && temp.size() >0){
                                                                        int users_count = 0;
                                                                        try{
                                                                            // Counts the user_territory_rel links between that
                                                                            // user and this territory. The loop adds up every
                                                                            // returned row's count.
                                                                            Cursor c = new ResUsersDB(mContext).RawQuery("SELECT count(territory_id) FROM user_territory_rel WHERE user_id ="+temp.get(0).getInt("id")+" AND territory_id = "+territory_id);
                                                                            if (c.moveToFirst()) {
                                                                                do{
                                                                                    users_count = users_count + c.getInt(0);
                                                                                }while (c.moveToNext());
                                                                            }

                                                                            if (c != null) {
                                                                                c.close();
                                                                            }
                                                                        }
                                                                        catch (Exception e){
                                                                            // If the count query fails, users_count stays 0 and
                                                                            // no user link is removed.
                                                                            ManageTerritoryView.aLog.error(e);
                                                                        }
                                                                        if( users_count > 0){
                                                                            // The user is unlinked from the territory only when
                                                                            // at least one link exists.
                                                                            TerritoryUsersListAdapter.RemoveTerritoryUser(mContext , temp.get(0).getInt("id") , territory_id);
                                                                        }
                                                                    }

                                                                }
                                                                else {
                                                                    // A result that has neither "success" nor "error"
                                                                    // leaves message null, which the completion step
                                                                    // treats as a failure.
                                                                    if( res.has("error") ){
                                                                        message = res.getString("error");
                                                                    }
                                                                }
                                                            }
                                                            else {
                                                                message = "failed";
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        // The exception's message, possibly null, replaces
                                                        // any earlier value, so an exception after "success"
                                                        // was set still ends as a failure.
                                                        message = e.getMessage();
                                                        e.printStackTrace();
                                                    }
                                                    return message;
                                                }
                                            }, new Callable<String>() {
                                                @Override
                                                public String call() {
                                                    // The comparison starts from the constant, so a null
                                                    // message gives false instead of throwing.
                                                    if (!"success".equals(message)) {
                                                        Toast.makeText(mContext , "Could not remove distributor, please try again",Toast.LENGTH_SHORT).show();
                                                        return null;
                                                    }
                                                    Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                                    intent.putExtra("status", "Remove Distributor from territory Complete . . .");
                                                    // Only in distributor mode is the list refreshed.
                                                    // The broadcast is sent only after a success.
                                                    if (isDistributor){
                                                        // refreshData(0) rebuilds the list from
                                                        // territory_product, which was re-downloaded in the
                                                        // background step.
                                                        refreshData(0);
                                                    }
                                                    mContext.sendBroadcast(intent);
                                                    return null;
                                                }
                                            });


                                        }
                                        catch (Exception e){
                                            e.printStackTrace();
                                        }

                                    }
                                }
                                , "NO"
                                , new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }

                                });
                    }
                });
                // The holder is stored as the tag only for newly inflated rows. Recycled rows read
                // it back below.
                convertView.setTag(v);
            } else
                v = (ViewHolder) convertView.getTag();

            // The icon's tag is updated with this bind's position so the shared listener removes
            // the row now shown.
            v.remove.setTag(position);
            v.name.setText(data.getString("name"));
            // Rows without code show an empty description on the reused view.
            if (data.hasField("code")){
                v.description.setText(data.getString("code"));
            } else {
                v.description.setText("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }



    private class ViewHolder {
        TextView name;
        TextView description;
        ImageView remove;

    }
}
