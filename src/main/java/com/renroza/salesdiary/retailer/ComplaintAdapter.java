/*
 * Shows a RecyclerView of complaints for one retailer or distributor, framed by an "add" card at
 * position 0 and a "view all" link at the last position. getItemViewType picks the layout from the
 * position alone, onCreateViewHolder inflates it, VHItem looks up only that layout's views, and
 * onBindViewHolder fills them. The add card loads the customer's record according to type and puts
 * its details and the beat ids into the shared bundle before opening ProductComplaintStage1. The
 * view-all link passes the same bundle to ProductComplaintList. setData swaps in new rows and ids
 * and redraws the whole list.
 */
package com.renroza.salesdiary.retailer;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.productcomplaint.ProductComplaintDB;
import com.renroza.salesdiary.productcomplaint.ProductComplaintList;
import com.renroza.salesdiary.productcomplaint.ProductComplaintStage1;

import in.renroza.base.orm.OEDataRow;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ComplaintAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used to open the databases, load fonts in VHItem and start fragments; setData can replace
     * it.
     */
    private Context context;
    /**
     * These ids are copied into the bundle on an add click; when type is "distributor",
     * retailer_id is also the key used to look up the distributor record.
     */
    private int retailer_id, beatscheduleid,beatplanid,territory_id;
    /**
     * Set only in the constructor; decides whether the add card is shown.
     */
    private final Boolean allowActivity;
    /**
     * Kept by reference: setData clears and refills this same list object, so a list the caller
     * still holds changes with it.
     */
    private List<OEDataRow> complaint_list;
    /**
     * Compared case-insensitively against "retailer" and "distributor"; any other value puts only
     * the called_from_retailer_action flag into the bundle.
     */
    String type;
    /**
     * Shared by both click handlers and written into on every click, so keys from earlier clicks
     * stay in it.
     */
    Bundle bundle;


    public ComplaintAdapter(Context context, List<OEDataRow> activityEntryList, int retailer_id, int beatschedule_id, int beatplanid, int territory_id, Boolean allowActivity, Bundle bundle, String type) {
        this.context = context;
        this.complaint_list = activityEntryList;
        this.retailer_id = retailer_id;
        this.beatscheduleid = beatschedule_id;
        this.beatplanid = beatplanid;
        this.territory_id = territory_id;
        this.allowActivity = allowActivity;
        this.bundle = bundle;
        this.type = type;

    }

    /**
     * All three layouts use the one VHItem class; the view type tells its constructor which views
     * to look up.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_ADD) {
            view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.card_btlactivity, parent, false);
        } else if (viewType == TYPE_ITEM) {
            view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.card_complaint, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.view_all, parent, false);
        }
        return new VHItem(view, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder mainHolder, int position) {

        // Position 0 is always the add card, matching the first check in getItemViewType.
        if (position == 0) {
            if (allowActivity) {
                ((VHItem) mainHolder).btl_card_view.setVisibility(View.VISIBLE);

            } else {
                ((VHItem) mainHolder).btl_card_view.setVisibility(View.GONE);
                ((VHItem) mainHolder).btl_card_view.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
            }
            ((VHItem) mainHolder).tvNew.setText("Add Complaint");


            ((VHItem) mainHolder).btl_card_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Stays null if the lookup throws or if type matches neither branch.
                    OEDataRow r=null;
                    try {

                        // The distributor branch below also uses retailer_id as its lookup key.
                        if(type.equalsIgnoreCase("retailer"))
                        {
                            RetailerDB retailerDB = new RetailerDB(context);
                            r=retailerDB.select(retailer_id);
                        }
                        else if(type.equalsIgnoreCase("distributor"))
                        {
                            DistributorDB distributorDB = new DistributorDB(context);
                            r=distributorDB.select(retailer_id);
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if(type.equalsIgnoreCase("retailer"))
                    {


                        bundle.putInt("retailer_id", retailer_id);
                           bundle.putString("name",r.getString("name"));
                           // Prefers the name of the linked zone record; when reading it throws
                           // NullPointerException, the plain city column is used instead.
                           try {
                               bundle.putString("city",r.getM2ORecordValue("zone_id","name"));
                           } catch (NullPointerException ne) {
                               bundle.putString("city",r.getString("city"));
                           }
                           bundle.putString("contact", r.getString("mobile"));
                        bundle.putInt("beatscheduleid", beatscheduleid);
                        bundle.putInt("beatplanid", beatplanid);
                        bundle.putInt("territory_id", territory_id);

                    }
                    else if(type.equalsIgnoreCase("distributor"))
                    {

                        // distributor_id is taken from the loaded record's id, not from a
                        // constructor field.
                        bundle.putInt("distributor_id", r.getInt("id"));
                          bundle.putString("name",r.getString("name"));
                            try {
                                  bundle.putString("city",r.getM2ORecordValue("zone_id","name"));
                             } catch (NullPointerException ne) {
                                bundle.putString("city",r.getString("city"));
                             }
                            bundle.putString("contact", r.get("mobile").toString());
                    }


                    // This flag is added for every type before ProductComplaintStage1 opens.
                    bundle.putString("called_from_retailer_action", "true");
                    new AppScope(context).main().startChildFragment(new ProductComplaintStage1(), bundle, true);
                }
            });

        } else if (position < getItemCount() - 1) {

            ((VHItem) mainHolder).tvComplaint.setText(complaint_list.get(position).getString("comments"));

            // The month abbreviation follows the device's default locale, while create_date is
            // parsed with the English locale.
            SimpleDateFormat month_date = new SimpleDateFormat("MMM");
            Calendar cal = Calendar.getInstance();

            String create_date = complaint_list.get(position).getString("create_date");
            // The card shows the day of the month followed by the short month name, taken from
            // create_date in the pattern below.
            SimpleDateFormat create_date_adf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.ENGLISH);
            Date cdate = null;
            try {
                cdate = create_date_adf.parse(create_date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            cal.setTime(cdate);
            String month_name = month_date.format(cal.getTime());
            int date = cal.get(Calendar.DAY_OF_MONTH);
            String fdate = date + " " + month_name;
            ((VHItem) mainHolder).tvDate.setText(fdate);
            //  get display image
            ProductComplaintDB.DisplayImage(context,((VHItem) mainHolder).ivComplaint, complaint_list.get(position));

            // Status is lower-cased before comparing, so any casing of resolved or dismissed
            // matches; every other status gets the pending icon.
            if (complaint_list.get(position).getString("status").toLowerCase().equals("resolved")) {

                ((VHItem) mainHolder).ivResult.setImageResource(R.drawable.ic_resolved);

            } else if (complaint_list.get(position).getString("status").toLowerCase().equals("dismissed")) {

                ((VHItem) mainHolder).ivResult.setImageResource(R.drawable.ic_dismissed);

            } else {

                ((VHItem) mainHolder).ivResult.setImageResource(R.drawable.ic_pending);

            }


        } else if (position == getItemCount() - 1) {

            ((VHItem) mainHolder).viewAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The shared bundle still holds whatever keys an earlier add click put into
                    // it.
                    bundle.putString("called_from_retailer_action", "true");
                    new AppScope(context).main().startChildFragment(new ProductComplaintList(), bundle, true);
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        // One more than the list size. For example, a size of 3 gives 4 positions: 0 is the add
        // card, 1 and 2 show list entries 1 and 2, and 3 is view all. Entry 0 of the list sits
        // under the add card and is never shown.
        return complaint_list.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The last-position check runs second, so it overrides the add type whenever position 0 is
        // also the last position.
        int viewType = position == 0 ? TYPE_ADD : TYPE_ITEM;
        viewType = position == getItemCount() - 1 ? TYPE_VIEW_ALL : viewType;
        return viewType;
    }


    /**
     * Copies the new rows into the existing list when there is one; type, bundle and allowActivity
     * keep their constructor values.
     */
    public void setData(Context context, List<OEDataRow> complaint_list, int retailer_id, int beatscheduleid,int beatplanid, int territory_id) {
        this.context = context;
        if (this.complaint_list != null) {
            this.complaint_list.clear();
            this.complaint_list.addAll(complaint_list);
        } else {
            this.complaint_list = complaint_list;
        }
        this.retailer_id = retailer_id;
        this.beatscheduleid = beatscheduleid;
        this.beatplanid = beatplanid;
        this.territory_id = territory_id;
        notifyDataSetChanged();
    }

    /**
     * These constants are shared by getItemViewType, onCreateViewHolder and VHItem.
     */
    private static final int TYPE_ADD = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_VIEW_ALL = 2;

    /**
     * Holds fields for all three layouts, but sets only those that belong to its view type; the
     * rest stay null, so binding must use the same type rule.
     */
    public class VHItem extends RecyclerView.ViewHolder {
        private TextView tvNew, tvComplaint, tvDate;
        private ImageView ivResult,ivComplaint;
        private LinearLayout btl_card_view;
        private LinearLayout layoutAdd;
        private CardView activity_card_view;
        private TextView viewAll;

        public VHItem(View itemView, int viewType) {
            super(itemView);

            // Fonts are read from assets each time a holder is built, through the adapter's
            // context, which is why this is an inner class.
            Typeface fontSemiBold = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-SemiBold.ttf");

            Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");


            Typeface fontBold = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Bold.ttf");

            if (viewType == TYPE_ADD) {

                tvNew = itemView.findViewById(R.id.tvNew);
                btl_card_view = itemView.findViewById(R.id.btl_card_view);
                layoutAdd = itemView.findViewById(R.id.layoutTakeOrder);
                tvNew.setTypeface(fontSemiBold);

            } else if (viewType == TYPE_ITEM) {
                ivComplaint = itemView.findViewById(R.id.ivComplaint);
                ivResult = itemView.findViewById(R.id.ivResult);
                tvComplaint = itemView.findViewById(R.id.tvComplaintNote);
                tvDate = itemView.findViewById(R.id.tvDate);

                tvComplaint.setTypeface(fontBold);
                tvDate.setTypeface(fontBold);

            } else if (viewType == TYPE_VIEW_ALL) {

                viewAll = itemView.findViewById(R.id.viewAll);

            }
        }

    }


}
