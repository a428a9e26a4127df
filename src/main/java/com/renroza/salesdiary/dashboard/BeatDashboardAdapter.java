/*
 * Shows one dashboard card per beat class from a JSON array of per-class summary objects. getView
 * reuses the recycled view when it gets one and fills a header from class_type, or from a partner
 * type looked up by its retailer_type id. It then fills target, coverage, visit, order and SKU
 * figures from the same object. A flag chosen at construction decides whether the value is shown
 * alone or against its target. setData replaces the array and refreshes the list.
 */
package com.renroza.salesdiary.dashboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.widgets.CircleImageView.CircularImageView;
import com.renroza.salesdiary.master.PartnerTypeDB;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.StringHelper;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeatDashboardAdapter extends BaseAdapter {

    public static final BaseLogger aLog = BaseLogger.getLogger("BeatDashboardAdapter");
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Each element must be a JSONObject, because getView casts it.
     */
    private JSONArray classList;
    PartnerTypeDB partnerTypeDB;
    /**
     * True shows only total_value; false shows total_value/total_target.
     */
    private Boolean bTarget;

    /**
     * Uses the value/target form by default.
     */
    public BeatDashboardAdapter(Context context, JSONArray classList) throws Exception {
        mContext = context;
        this.classList = classList;
        this.mInflater = LayoutInflater.from(context);
        // Partner type table used to turn a retailer_type id into a display name.
        partnerTypeDB = new PartnerTypeDB(mContext);
        bTarget = false;
    }

    public BeatDashboardAdapter(Context context, JSONArray classList,boolean bTarget) throws Exception {
        mContext = context;
        this.classList = classList;
        this.mInflater = LayoutInflater.from(context);
        partnerTypeDB = new PartnerTypeDB(mContext);
        this.bTarget = bTarget;
    }

    @Override
    public int getCount() {
        return classList.length();
    }

    @Override
    public Object getItem(int position) {
        // The org.json get call throws for an index out of range, and that case returns null.
        try {
            return classList.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A missing key makes a get call throw, which skips the rest of the binding. The row is
        // then shown as a freshly inflated, unbound view rather than a half-bound recycled one.
        try {
            if (vi == null)
                vi = mInflater.inflate(R.layout.dashboard_beatplan_classitem, null);

            JSONObject beatClassObj = (JSONObject) classList.get(position);

            LinearLayout titleLLayout = (LinearLayout) vi.findViewById(R.id.classtitle_layout);
            CircularImageView circularImage = (CircularImageView) vi.findViewById(R.id.class_circular_image);
            TextView titleTextView = (TextView) vi.findViewById(R.id.class_title_text);

            // With a class_type, the header shows a letter image and a colour, both taken from
            // that string; the title text is made invisible but still takes its space.
            if (beatClassObj.has("class_type")) {
                circularImage.setVisibility(View.VISIBLE);
                titleTextView.setVisibility(View.INVISIBLE);
                circularImage.setImageBitmap(Base64Helper.getAlphabetImage(mContext, beatClassObj.getString("class_type")));
                titleLLayout.setBackgroundColor(Base64Helper.getStringColor(mContext, beatClassObj.getString("class_type")));
            } else {
                circularImage.setVisibility(View.INVISIBLE);
                titleTextView.setVisibility(View.VISIBLE);
                if (beatClassObj.has("retailer_type")) {
                    // A JSON null compares equal to null through the org.json NULL sentinel, so
                    // such retailers are grouped as UNCATEGORIZED.
                    if (beatClassObj.get("retailer_type").equals(null)) {
                        titleTextView.setText("UNCATEGORIZED");
                        titleLLayout.setBackgroundColor(Base64Helper.getStringColor(mContext, "UNCATEGORIZED"));
                    } else {
                        // The id is looked up in the local partner type table, and its name drives
                        // both the text and the colour.
                        OEDataRow typeRow = partnerTypeDB.select(beatClassObj.getInt("retailer_type"));
                        titleTextView.setText(typeRow.getString("name"));
                        titleLLayout.setBackgroundColor(Base64Helper.getStringColor(mContext, typeRow.getString("name")));
                    }
                } else {
                    // When neither key is present, the header shows ERR.
                    titleTextView.setText("ERR");
                    titleLLayout.setBackgroundColor(Base64Helper.getStringColor(mContext, "ERR"));
                }
            }

            TextView achieveTitle = (TextView) vi.findViewById(R.id.class_achievement_title);
            if (this.bTarget) {
                // Values go through StringHelper.round with 0; the other form puts the rounded
                // value and target side by side with a slash.
                achieveTitle.setText("" + StringHelper.round(beatClassObj.getString("total_value"), 0));
            } else {
                achieveTitle.setText("" + StringHelper.round(beatClassObj.getString("total_value"), 0) + "/" + StringHelper.round(beatClassObj.getString("total_target"), 0));
            }
            TextView covTitle = (TextView) vi.findViewById(R.id.class_coverage_title);
            covTitle.setText("" + beatClassObj.getString("total_retailers"));


            TextView class_productive = (TextView) vi.findViewById(R.id.class_productive);
            class_productive.setText("" + beatClassObj.getString("productive_retailers"));

            TextView class_visited = (TextView) vi.findViewById(R.id.class_visited);
            class_visited.setText("" + beatClassObj.getString("visited_retailers"));

            TextView class_not_visited = (TextView) vi.findViewById(R.id.class_not_visited);
            // For example, 12 total and 9 visited shows 3; if visited reaches or exceeds total,
            // the count shown is 0.
            int nNotVisited = beatClassObj.getInt("total_retailers") - beatClassObj.getInt("visited_retailers");
            if (nNotVisited > 0)
                class_not_visited.setText("" + nNotVisited);
            else
                class_not_visited.setText("0");

            TextView avg_order = (TextView) vi.findViewById(R.id.class_avg_order);
            avg_order.setText("" + StringHelper.round(beatClassObj.getString("order_avg"), 0));

            TextView uniq_sku = (TextView) vi.findViewById(R.id.class_uniq_sku);
            // sku_count is shown as given, without rounding.
            uniq_sku.setText(beatClassObj.getString("sku_count"));


            TextView avg_sku = (TextView) vi.findViewById(R.id.class_avg_sku);
            avg_sku.setText("" + StringHelper.round(beatClassObj.getString("avg_sku_order"), 0));

        } catch (Exception ex) {
            ex.printStackTrace();
            aLog.error(ex);
            vi = mInflater.inflate(R.layout.dashboard_beatplan_classitem, null);
        }
        return vi;
    }

    /**
     * Replaces the array and calls notifyDataSetChanged so the list redraws at once.
     */
    public void setData(JSONArray classList) {
        this.classList = classList;
        notifyDataSetChanged();
    }
}
