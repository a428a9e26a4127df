/*
 * Supplies a popup's list with change request categories, one row per object in the config JSON
 * array. getView builds a row with a readable name and a request icon. Tapping a row hands that
 * category object to OutletChangeRequestDB.showRequestPopupNew together with the partner type,
 * bundle and partner row, then dismisses the popup that owns this adapter.
 */
package com.renroza.salesdiary.requests;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renroza.salesdiary.R;

import in.renroza.base.orm.OEDataRow;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestItemAdapter extends BaseAdapter {

    Context mContext;
    Bundle bundle;
    JSONArray crArray;
    PopupWindow popupWindow;
    OEDataRow partnerRow;
    String partnerType;

    public RequestItemAdapter(Context context, JSONArray cr_array, String partner_type, Bundle bundle, OEDataRow partner_row, PopupWindow popupWindow) {
        this.mContext = context;
        this.crArray = cr_array;
        this.bundle = bundle;
        this.partnerType = partner_type;
        this.partnerRow = partner_row;
        this.popupWindow = popupWindow;
    }

    @Override
    public int getCount() {
        // One row per element of the config array.
        return crArray.length();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        LayoutInflater infalInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View vi = view;

        try {
            JSONObject currentRow = crArray.getJSONObject(position);

            ViewHolder holder = new ViewHolder();
            // A fresh row is inflated on every call instead of reusing the passed-in view; if
            // anything in the try block throws, the trace is printed and the passed-in view is
            // returned unchanged.
            vi = infalInflater.inflate(R.layout.cr_category_item, null);
            holder.itemName = vi.findViewById(R.id.itemName);
            holder.itemIcon = vi.findViewById(R.id.itemIcon);
            holder.categoryItem = vi.findViewById(R.id.categoryItem);

            String name = "";
            // The name is the label unless it is the string "null"; otherwise, for type "others",
            // a non-empty field_name; otherwise the type with underscores turned into spaces, so
            // "shop_name" becomes "shop name" before capitalizeEveryWord.
            if (currentRow.has("label") && !currentRow.getString("label").equalsIgnoreCase("null")) {
                name = currentRow.getString("label");
            } else {
                if (currentRow.getString("type").equalsIgnoreCase("others") && currentRow.has("field_name") && !currentRow.getString("field_name").equalsIgnoreCase("")) {
                    name = currentRow.getString("field_name");
                } else {
                    name = currentRow.getString("type").replace("_", " ");
                }

            }
            holder.itemName.setText(OEDataRow.capitalizeEveryWord(name));
            holder.itemIcon.setImageResource(R.drawable.request);

            holder.categoryItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The popup is dismissed only after showRequestPopupNew returns; a
                        // JSONException is rethrown unchecked and skips the dismiss.
                        OutletChangeRequestDB.showRequestPopupNew(mContext, partnerType, bundle, partnerRow, currentRow);
                        popupWindow.dismiss();
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return vi;
    }

    class ViewHolder {
        TextView itemName;
        ImageView itemIcon;
        LinearLayout categoryItem;
    }
}
