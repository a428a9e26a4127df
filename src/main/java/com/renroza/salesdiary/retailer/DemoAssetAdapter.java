/*
 * Drives a RecyclerView list of demo-asset activities for one retailer, wrapped between an "add"
 * card and a "view all" footer. Item count is the activity list size plus one, and getItemViewType
 * uses that count to map each position to one of three layouts: position 0 is the add card, the
 * last position is the footer, and every other position is an activity card. onBindViewHolder uses
 * the same position rules, so the three methods must agree. Every click opens a child fragment
 * through AppScope and passes it the shared Bundle held by the adapter. setData swaps in new rows
 * and redraws everything.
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
import com.renroza.salesdiary.asset.AssetGalleryDB;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.beatorders.BeatHistoryPage;
import com.renroza.salesdiary.salesmanasset.DemoAssetCreate;
import com.renroza.salesdiary.salesmanasset.DemoAssetDetails;
import com.renroza.salesdiary.salesmanasset.SalesmanAssetMasterLineDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.utils.OEDate;

import java.util.List;

/**
 * For example, a list of 4 rows gives 5 items: position 0 is the add card, positions 1 to 3 are
 * activity cards, and position 4 is the footer.
 */
public class DemoAssetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {




    private Context context;
    /**
     * Cards read this list at their adapter position, so the entry at index 0 sits under the add
     * card and is never shown as a card.
     */
    private List<OEDataRow> activity_list;
    private boolean allowActivity = false;
    private int retailer_id, beatplanid, beatscheduleid;
    /**
     * The same Bundle object is passed to every fragment opened from this adapter, and card clicks
     * write into it, so keys set by one click stay for later ones.
     */
    Bundle bundle;


    /**
     * allowActivity is a boxed Boolean that is unboxed into the primitive field, so passing null
     * throws a NullPointerException here.
     */
    public DemoAssetAdapter(Context context, List<OEDataRow> sList, int retailer_id, int beatplanid, int beatscheduleid, Boolean allowActivity, Bundle bundle) {
        this.context = context;
        this.activity_list = sList;
        this.retailer_id = retailer_id;
        this.beatplanid = beatplanid;
        this.beatscheduleid = beatscheduleid;
        this.allowActivity = allowActivity;
        this.bundle = bundle;
    }

    /**
     * The int argument is the value from getItemViewType. It picks the layout and is also passed
     * to VHItem so the holder looks up only that layout's views.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view;
        if (i==0) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_btlactivity,viewGroup,false);
        }else if (i==2){
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_all, viewGroup, false);
        }else {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.demo_asset_card,viewGroup,false);
        }
        return new VHItem(view,i);

    }

    /**
     * Each branch uses only the VHItem fields that match its view type. Fields for the other
     * layouts are null in that holder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        try {
            // With an empty list the count is 1, so position 0 is also the last position. This
            // branch wins and no footer is bound.
            if(position==0){//add new card

                // When activities are not allowed, the card is hidden, its click listener is
                // removed, and it is given zero-size layout params so it takes no space in the
                // list.
                if (allowActivity) {
                    ((VHItem)holder).btl_card_view.setVisibility(View.VISIBLE);
                    ((VHItem) holder).tvNew.setText("Add Activity");
                    ((VHItem) holder).btl_card_view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {

                                // A retailer id of zero or less stops the flow and shows a sync
                                // warning. A positive id goes on to check whether any assets are
                                // mapped to the user before DemoAssetCreate is opened.
                                if (retailer_id > 0) {
                                    List<SpinnerObject> assets = new SalesmanAssetMasterLineDB(context).SelectAssetLineforRetailer();
                                    if (assets.size()>0) {
                                        AppScope scope = new AppScope(context);
                                        scope.main().startChildFragment(new DemoAssetCreate(), bundle, true);
                                    }else {
                                        BaseFragment.ShowAlertDialog(context,"Warning","No Asset mapped to you, Kindly request for asset");
                                    }
                                }else {
                                    BaseFragment.ShowAlertDialog(context, "Not Synced", "Kindly sync the retailer " +
                                            "before asset demo . . . ");
                                }
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    });
                } else {
                    ((VHItem) holder).btl_card_view.setVisibility(View.GONE);
                    ((VHItem) holder).btl_card_view.setOnClickListener(null);
                    ((VHItem) holder).btl_card_view.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
                }

            } else if(position<getItemCount()-1){//card

                // With one row or fewer there is nothing to show past index 0, so the card is
                // hidden.
                if (activity_list.size() > 1) {
                    ((VHItem) holder).tvActivityType.setText(activity_list.get(position).getM2ORecord("asset_master_id").browse()
                            .getString("name"));
                    if (activity_list.get(position).hasField("outcome")) {
                        ((VHItem) holder).tvActivityComment.setText(activity_list.get(position).getM2ORecord("outcome").browse().getString("name"));
                    } else {
                        ((VHItem) holder).tvActivityComment.setText("");
                    }

                    // Gallery rows are matched on this row's id and sorted newest first by
                    // create_date, so get(0) below is the most recent image.
                    List<OEDataRow> imagelist = new AssetGalleryDB(context).selectRaw("demo_asset_id = " + activity_list.get(position).getInt("id"), " order by create_date desc");
                    ImageView ivView = ((VHItem) holder).ivActivityImage;
                    if (imagelist.size() > 0) {
                        AssetGalleryDB.DisplayImage(context, ivView, imagelist.get(0));
                    } else {

                        ivView.setImageResource(R.drawable.ic_product_placeholder);
                    }

                    // The start time is converted to local time and turned into a relative
                    // interval, followed by " ago ". The date view is hidden when there is no
                    // start time.
                    if (activity_list.get(position).getString("start_time") != null) {
                        ((VHItem) holder).tvActivityDate.setVisibility(View.VISIBLE);
                        ((VHItem) holder).tvActivityDate.setText(OEDate.getInterval(OEDate.convertToLocalDateTime(activity_list.get(position).getString("start_time"))) + " ago ");
                    } else {
                        ((VHItem) holder).tvActivityDate.setVisibility(View.GONE);
                    }
                    if (activity_list.get(position).hasField("status")) {
                        ((VHItem) holder).status.setVisibility(View.VISIBLE);
                        // Only "Completed", in any letter case, gets the green background. Every
                        // other status value is shown in yellow. The label is always shown in
                        // upper case.
                        if (activity_list.get(position).getString("status").equalsIgnoreCase("Completed")) {
                            ((VHItem) holder).status.setBackgroundColor(context.getResources().getColor(R.color.greenProgress));
                        } else {
                            ((VHItem) holder).status.setBackgroundColor(context.getResources().getColor(R.color.yellowProgress));
                        }
                        ((VHItem) holder).status.setText(activity_list.get(position).getString("status").toUpperCase());
                    } else {
                        ((VHItem) holder).status.setVisibility(View.GONE);
                    }
                    ((VHItem) holder).activity_card_view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // These keys overwrite earlier values in the shared bundle, so the
                            // fragment that opens sees only the most recently clicked card.
                            bundle.putInt("retailer_id", retailer_id);
                            bundle.putString("demo_asset_mid", activity_list.get(position).getString("mid"));
                            // Completed demos open the read-only details page. Any other status
                            // reopens DemoAssetCreate so the user can carry on with the same mid.
                            if (activity_list.get(position).getString("status").equalsIgnoreCase("Completed")){
                                AppScope scope = new AppScope(context);
                                scope.main().startChildFragment(new DemoAssetDetails(), bundle, true);
                            }else {
                                AppScope scope = new AppScope(context);
                                scope.main().startChildFragment(new DemoAssetCreate(), bundle, true);

                            }

                        }
                    });
                } else {
                    ((VHItem) holder).activity_card_view.setVisibility(View.GONE);
                }

            }else if (position==getItemCount()-1) {
                ((VHItem) holder).viewAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The history page needs the bundle, so a missing bundle shows an alert
                        // instead.
                        if (bundle != null) {
                            AppScope scope = new AppScope(context);
                            scope.main().startChildFragment(new BeatHistoryPage(), bundle, true);
                        } else {
                            BaseFragment.ShowAlertDialog(context, "Not Synced", "Kindly sync the retailer before Tertiary Order . . . ");
                        }
                    }
                });
            }


        }catch (Exception ex){
            // The fallback clears the card so a recycled holder does not keep the previous row's
            // text, image or listener. The null check skips holders for the add card and the
            // footer, which never set activity_card_view.
            ex.printStackTrace();
            VHItem vh = (VHItem) holder;
            if (vh.activity_card_view != null) {
                vh.activity_card_view.setOnClickListener(null);
                vh.tvActivityType.setText("");
                vh.tvActivityComment.setText("");
                vh.tvActivityDate.setVisibility(View.GONE);
                vh.status.setVisibility(View.GONE);
                vh.ivActivityImage.setImageResource(R.drawable.ic_product_placeholder);
            }
        }
    }

    /**
     * Position 0 is checked first, so with an empty list the only item is type 0. Type 2 appears
     * only when there is at least one row.
     */
    @Override
    public int getItemViewType(int position) {
        if(position==0){
            return  0;
        }else if(position==getItemCount()-1) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * The single extra slot comes from the add card. The footer takes the position of the list's
     * index 0, so the count is not size plus two.
     */
    @Override
    public int getItemCount() {
        return activity_list.size() + 1;
    }

    /**
     * allowActivity and bundle are left as they were. Only the rows, the context and the ids are
     * replaced.
     */
    public void setData(Context context, List<OEDataRow> sList, int retailer_id,
                        int beatplanid, int beatscheduleid) {
        this.context = context;
        // An existing list is changed in place rather than replaced, so any caller holding the
        // list passed to the constructor sees the new rows as well.
        if (activity_list != null) {
            activity_list.clear();
            activity_list.addAll(sList);
        } else {
            this.activity_list = sList;
        }
        this.retailer_id = retailer_id;
        this.beatplanid = beatplanid;
        this.beatscheduleid = beatscheduleid;
        // A full refresh is needed because changing the size moves the footer and changes the view
        // type of the old last position.
        notifyDataSetChanged();
    }
    /**
     * The holder reads the adapter's context field, so it is an inner class and can only be built
     * through this adapter.
     */
    public class VHItem extends RecyclerView.ViewHolder{
        private LinearLayout btl_card_view;
        private TextView tvActivityType,tvActivityComment,tvActivityDate,tvNew,status;
        private RelativeLayout relAdd;
        private CardView activity_card_view;
        private ImageView ivActivityImage;
        private LinearLayout layoutAdd;
        private TextView viewAll;


        public VHItem(View itemView,int i) {
            super(itemView);
            // Only the semi-bold face is applied, and only to tvNew on the add card. The two calls
            // after it create faces that are not stored.
            Typeface headingfont = Typeface.createFromAsset(context.getAssets(),"fonts/OpenSans-SemiBold.ttf");
            Typeface.createFromAsset(context.getAssets(),"fonts/OpenSans-Regular.ttf");
            Typeface.createFromAsset(context.getAssets(),"fonts/OpenSans-Bold.ttf");

            // i must be the same view type used to inflate itemView. Looking up ids from another
            // layout would return null views.
            if (i==0) {
                this.tvNew = (TextView) itemView.findViewById(R.id.tvNew);
                this.btl_card_view = (LinearLayout) itemView.findViewById(R.id.btl_card_view);
                this.layoutAdd = (LinearLayout) itemView.findViewById(R.id.layoutTakeOrder);
                this.tvNew.setTypeface(headingfont);
            }else if (i==1) {
                this.tvActivityType = (TextView) itemView.findViewById(R.id.tvActivityType);
                this.tvActivityComment = (TextView) itemView.findViewById(R.id.tvActivityComment);
                this.tvActivityDate = (TextView) itemView.findViewById(R.id.tvActivityDate);
                this.status = (TextView) itemView.findViewById(R.id.status);
                this.activity_card_view = (CardView) itemView.findViewById(R.id.activity_card_view);
                this.ivActivityImage = (ImageView) itemView.findViewById(R.id.ivActivityImage);
            }else if (i==2) {
                this.viewAll = (TextView) itemView.findViewById(R.id.viewAll);
            }


        }
    }
}
