/*
 * Shows the products assigned to one territory and lets the user remove one after confirming in a
 * dialog. The list comes from ManageTerritoryView.FetchProductData, and refreshData loads it again
 * after each removal attempt. A removal runs as a background task. RemoveProduct calls the
 * server's remove_territory_product method and deletes the local row if the call succeeds, and
 * then the territory's products are downloaded again. A follow-up callback then reports any
 * failure and refreshes the list. The shared message field carries the outcome from the background
 * step to the follow-up step, so the two steps must run in that order.
 */
package com.renroza.salesdiary.manageterritory;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.ModulesConfig;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class TerritoryProductsListAdapter extends BaseAdapter {

    /**
     * territory_id and distributor_id decide which products refreshData reloads. A distributor_id
     * of 0 also hides the remove button.
     */
    int territory_id, distributor_id;
    /**
     * Holds the outcome of the last removal: "success", "failed", the server's error text or an
     * exception message. Each background removal resets it to null first.
     */
    String message;
    List<OEDataRow> productsList;
    private LayoutInflater mInflater;
    Context mContext;
    AppScope scope;
    /**
     * Id of the territory product chosen in the latest confirmation. All rows share it, and it is
     * set just before the payload is built.
     */
    Integer tp_id = null;

    public TerritoryProductsListAdapter(Context context, List<OEDataRow> list, int id, int distributor_id) {
        mContext = context;
        productsList = list;
        this.territory_id = id;
        this.distributor_id = distributor_id;
        mInflater = LayoutInflater.from(mContext);
    }

    public void refreshData() {
        try {
            // Replaces the list reference instead of changing the old list, then redraws. If
            // loading fails, the old list stays on screen.
            productsList = ManageTerritoryView.FetchProductData(territory_id, mContext, distributor_id);
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return productsList.size();
    }

    @Override
    public Object getItem(int position) {
        return productsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The stable row id is the record's tp_id, the same key that removal sends to the server.
        return productsList.get(position).getInt("tp_id");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        scope = new AppScope(mContext);
        final OEDataRow row = productsList.get(position);
        if (convertView == null) {

            viewHolder = new ViewHolder();
            // The click listener is attached only when a view is first inflated. It therefore
            // reads the item through this holder's position field, which every bind updates,
            // rather than capturing the position it was created with.
            final ViewHolder holder = viewHolder;
            convertView = mInflater.inflate(R.layout.territory_product_tab_listitem, null);
            viewHolder.name = (TextView) convertView.findViewById(R.id.tr_product_name);
            viewHolder.description = (TextView) convertView.findViewById(R.id.tr_product_description);
            viewHolder.brand = (TextView) convertView.findViewById(R.id.product_brand);
            viewHolder.remove = (ImageView) convertView.findViewById(R.id.remove_layout);
            // The button stays visible only when feature_product_create is installed and a
            // distributor is set. This is decided once per inflated view, and distributor_id is
            // fixed for the adapter.
            if (!ModulesConfig.IsInstalled("feature_product_create", mContext) || distributor_id == 0) {
                viewHolder.remove.setVisibility(View.GONE);
            }
            viewHolder.remove.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    BaseFragment.ShowCustomAlertDialog(mContext, "Remove", "Are you sure you want to Remove This Product?", "YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // holder.position is refreshed on each bind, so a recycled row
                                // removes the product it currently shows.
                                tp_id = productsList.get(holder.position).getInt("tp_id");
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(mContext, "Failed to fetch territory product", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            final JSONObject data = new JSONObject();
                            try {
                                // "id" is added only for a positive tp_id. RemoveProduct later
                                // calls payload.getInt("id"), which throws when the key is absent,
                                // so that case ends in its catch with the exception message as the
                                // outcome.
                                if (tp_id > 0)
                                    data.put("id", tp_id);
                                // The first callable does the server and database work. The second
                                // one reads the outcome from message and refreshes the list.
                                BaseFragment.PerformBackGroundTask(mContext, "Fetching...", new Callable<String>() {
                                    @Override
                                    public String call() {
                                        message = null;
                                        try {
                                            // The return value is ignored, because the outcome
                                            // arrives through message. RemoveProduct catches its
                                            // own exceptions, so the download runs after every
                                            // attempt. If the download throws, its exception
                                            // message replaces the outcome and the check below
                                            // treats the removal as failed.
                                            RemoveProduct(data);
                                            List<Object> territories = new ArrayList<>();
                                            territories.add(territory_id);
                                            TerritoryProductDB.DownloadTerritoryProducts(mContext, territories);
                                        } catch (Exception ex) {
                                            try {
                                                ex.printStackTrace();
                                                message = ex.getMessage();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                message = e.getMessage();
                                            }
                                        }
                                        return null;
                                    }
                                }, new Callable<String>() {
                                    @Override
                                    public String call() {
                                        // Any outcome other than exactly "success", including
                                        // null, shows the failure toast. The list is refreshed in
                                        // every case.
                                        if (!"success".equals(message)) {
                                            Toast.makeText(mContext, "Failed to remove product", Toast.LENGTH_SHORT).show();
                                        }
                                        refreshData();
                                        return null;
                                    }
                                });


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, "NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
            });

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // recycled rows must act on the item they currently show
        viewHolder.position = position;

        // The title joins code and name, so code P01 with name Soap gives "P01 - Soap".
        viewHolder.name.setText(row.getString("product_code") + " - " + row.getString("product_name"));
        // Both branches set the text, which overwrites values left by a recycled row. A missing
        // brand_name or distributor_name shows "----".
        if (productsList.get(position).hasField("brand_name")) {
            viewHolder.brand.setText(productsList.get(position).getString("brand_name"));
        } else {
            viewHolder.brand.setText("----");
        }
        if (productsList.get(position).hasField("distributor_name")) {
            viewHolder.description.setText(productsList.get(position).getString("distributor_name"));
        } else {
            viewHolder.description.setText("----");
        }
        return convertView;
    }

    /**
     * Stores the outcome in message and also returns it. A missing response or result gives
     * "failed". A result holding "success" deletes the local record keyed by the payload id as a
     * string and gives "success". A result holding "error" gives the server's text. Any exception
     * gives its message.
     */
    public String RemoveProduct(JSONObject payload) {
        try {
            TerritoryProductDB helper = new TerritoryProductDB(mContext);
            OdooSyncResponse response = helper.callMethod("remove_territory_product",
                    payload, new OdooSyncResponse());

            if (response == null || response.get() == null || response.get().result == null) {
                message = "failed";
                return message;
            }
            OdooResult result = response.get().result;
            if (result != null && result.has("success")) {
                helper.RemoveDataRaw(String.valueOf(payload.getInt("id")));
                message = "success";
            } else if (result.has("error")) {
                message = result.getString("error");
            }
        } catch (Exception e) {
            message = e.getMessage();
            e.printStackTrace();
        }
        return message;
    }

    private class ViewHolder {
        TextView name, description, brand;
        ImageView remove;
        LinearLayout details;
        int position;
    }
}
