/*
 * Shows an outlet's change requests in a RecyclerView, with an "Add Request" card at adapter
 * position 0 and a request card at every other position. getItemViewType picks the layout (0 for
 * the add card, 1 otherwise), and onCreateViewHolder inflates it. VHItem then looks up only the
 * views that layout has, so onBindViewHolder must use the same position test. The add card opens
 * OutletChangeRequestDB's category picker with the shared bundle, partner row and change request
 * config, and request cards open ChangeRequestList's approval popup for their row. The context
 * field is used by every holder, so it must be set before any holder is built.
 */
package com.renroza.salesdiary.requests;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.widgets.SingleClickListener;

import in.renroza.base.orm.OEDataRow;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class RequestAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Rows backing the adapter; when this list exists, setData refills this same list object
     * instead of replacing it.
     */
    private List<OEDataRow> request_list;
    private int retailer_id;
    private Context context;
    private Bitmap tempImage = null;
    Bundle basebundle;
    /**
     * Change request configuration; when the array is empty, the add card shows a toast instead of
     * opening the category picker.
     */
    JSONArray changeRequestConfig;
    String partner_type;
    String type, status = "";
    OEDataRow retailerRow;

    public class VHItem extends RecyclerView.ViewHolder {

        private TextView requestType;
        private TextView tvDate;
        private TextView viewAll;
        private ImageView ivComplaint;
        private ImageView ivResult;
        private CardView activity_card_view;
        private CardView retailer_card_view;
        private LinearLayout btl_card_view;
        private TextView tvNew;
        private LinearLayout layoutAdd;
        private RelativeLayout relAdd;

        /**
         * Looks up only the views of the layout for viewType, so for type 0 the request fields
         * stay null and for type 1 the add-card fields stay null. The typefaces are read from
         * assets through the outer context, which the no-argument constructor leaves unset until
         * setData supplies one.
         */
        public VHItem(View itemView, int viewType) {
            super(itemView);

            Typeface semibold = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            Typeface light = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
            Typeface bold = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Bold.ttf");

            if (viewType == 0) {
                tvNew = itemView.findViewById(R.id.tvNew);
                btl_card_view = itemView.findViewById(R.id.btl_card_view);
                layoutAdd = itemView.findViewById(R.id.layoutTakeOrder);
                tvNew.setTypeface(semibold);
            } else if (viewType == 1) {

                ivComplaint = itemView.findViewById(R.id.ivComplaint);
                ivResult = itemView.findViewById(R.id.ivResult);
                requestType = itemView.findViewById(R.id.requestType);
                tvDate = itemView.findViewById(R.id.tvDate);

                retailer_card_view = itemView.findViewById(R.id.retailer_card_view);
                requestType.setTypeface(bold);
                tvDate.setTypeface(bold);
            }
        }
    }


    public RequestAdapter() {
    }

    /**
     * Writes the beat plan, territory, beat schedule and payment type into the given bundle object
     * itself, so the caller's bundle carries these keys afterwards and a null bundle fails here.
     * The payment type is stored in type and the last argument in partner_type.
     */
    public RequestAdapter(Context c, List<OEDataRow> list, int retailer_id, int beatplan_schedulid, int beatPlanId,
                          int territoryId, Bundle bundle, String paytermtype, JSONArray field_returable_product_ids, OEDataRow partner_row, String type) {
        this.context = c;
        this.request_list = list;
        this.retailer_id = retailer_id;
        this.basebundle = bundle;
        this.basebundle.putInt("beatplanid", beatPlanId);
        this.basebundle.putInt("territory_id", territoryId);
        this.basebundle.putInt("beatscheduleid", beatplan_schedulid);
        this.basebundle.putString("payment_type", paytermtype);
        this.type = paytermtype;
        this.changeRequestConfig = field_returable_product_ids;
        this.retailerRow = partner_row;
        this.partner_type = type;

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = null;
        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_btlactivity, parent, false);
        } else if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_requests, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_all, parent, false);
        }
        return new VHItem(view, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder widgetholder, int position) {
        // Position 0 always binds the add card, matching the view type that getItemViewType gives
        // it.
        if (position == 0) {
            VHItem holder = (VHItem) widgetholder;
            holder.btl_card_view.setVisibility(View.VISIBLE);
            holder.tvNew.setText("Add Request");
            holder.btl_card_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The picker gets the bundle filled by the constructor; a JSONException it
                        // throws is rethrown unchecked instead of being swallowed.
                        if (changeRequestConfig.length() > 0) {
                            OutletChangeRequestDB.RequestCategoryPicker(context, partner_type, basebundle, retailerRow, changeRequestConfig);
                        } else {
                            Toast.makeText(context, "Change Requests not configured. Kindly configure and try again.", Toast.LENGTH_SHORT).show();

                        }
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        } else if (position < getItemCount()) {

            OEDataRow currentRow = request_list.get(position);

            String name = "";
            // The label is request_label when present and non-empty, otherwise request_type with
            // underscores turned into line breaks, so "address_change" shows on two lines as
            // "address" and "change".
            if (currentRow.hasField("request_label") && !currentRow.getString("request_label").equalsIgnoreCase("")) {
                name = currentRow.getString("request_label");
            } else {
                name = currentRow.getString("request_type").replace("_", "\n");
            }
            VHItem holder = (VHItem) widgetholder;
            holder.requestType.setText(name);

            // req_date is parsed with an English "yyyy-MM-dd hh:mm:ss" pattern and shown as the
            // day of month followed by the short month name in the default locale; when parsing
            // fails, the trace is printed and the date text stays empty.
            SimpleDateFormat mSDF = new SimpleDateFormat("MMM");
            Calendar mCal = Calendar.getInstance();
            String dataTime = currentRow.getString("req_date");
            SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.ENGLISH);
            Date dt = null;
            try {
                dt = sd.parse(dataTime);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            String dateTimeText = "";
            if (dt != null) {
                mCal.setTime(dt);
                dateTimeText = mCal.get(Calendar.DATE) + " " + mSDF.format(mCal.getTime());
            }
            holder.tvDate.setText(dateTimeText);

            // Status is compared after lowercasing: accepted and rejected each get their own icon,
            // and any other value, including draft, shows the pending icon.
            if (currentRow.getString("status").toLowerCase().equals("accepted")) {
                holder.ivResult.setImageResource(R.drawable.ic_resolved);
                holder.retailer_card_view.setOnClickListener(null);
            } else if (currentRow.getString("status").toLowerCase().equals("rejected")) {
                holder.ivResult.setImageResource(R.drawable.ic_dismissed);
                holder.retailer_card_view.setOnClickListener(null);
            } else {
                holder.ivResult.setImageResource(R.drawable.ic_pending);
            }

            try {
                // Both branches attach a SingleClickListener that opens the approval popup with
                // this row and the config; an exception while attaching is printed and binding
                // continues.
                if (currentRow.getString("status").toLowerCase().equals("draft")) {
                    ((VHItem) widgetholder).retailer_card_view.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View view) throws Exception {
                            ChangeRequestList.showApprovalPopup(context, currentRow, changeRequestConfig);
                        }
                    });
                } else {
                    ((VHItem) widgetholder).retailer_card_view.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View view) throws Exception {
                            ChangeRequestList.showApprovalPopup(context, currentRow, changeRequestConfig);
                        }
                    });
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Rows with a negative id get the light blue background and all others get the
            // calendar background; the colour is set on every bind because holders are recycled.
            if (currentRow.getInt("id") < 0) {
                holder.retailer_card_view.setBackgroundColor(context.getResources().getColor(R.color.sd_light_blue));
            } else {

                holder.retailer_card_view.setBackgroundColor(context.getResources().getColor(R.color.calendar_bg));
            }
        }

    }

    @Override
    public int getItemCount() {
        return request_list.size();
    }

    /**
     * When a list already exists, its contents are cleared and refilled, so a list passed to the
     * constructor is changed in place; notifyDataSetChanged then redraws every position.
     */
    public void setData(Context context, List<OEDataRow> list, int status) {
        this.context = context;
        if (request_list != null) {
            request_list.clear();
            request_list.addAll(list);
        } else {
            request_list = list;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else {
            return 1;
        }
    }
}
