/*
 * Binds each user row from AssetUserList into a card showing name, rental, lmsales, achievement,
 * target, asset count and a colour-banded progress bar. A row's user_datas field is decoded
 * directly when present. Otherwise the user is loaded from the server in the background, read back
 * from the local table, and its image is cached into the row so later binds skip the download.
 * Tapping the card opens PartnerList for that salesman. Tapping view_activities opens
 * BeatHistoryPage filtered to the Asset activity types.
 */
package com.renroza.salesdiary.asset;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.CircleImageView.CircularImageView;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatHistoryPage;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.sync.ODomain;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Holds the caller's list by reference, so rows updated here, such as a cached user_datas, are
 * visible to anyone sharing the list.
 */
public class AssetUserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<OEDataRow> user_list;
    private Context mContext;

    /**
     * Caches the card's child views so binding does not search the layout on every bind.
     */
    public class AssetUserListItem extends RecyclerView.ViewHolder {
        CircularImageView listitem_circularimage_selector;
        TextView tvUserName,tvRent,tvlmSales,tvAchieved,tvTarget,retailerCount,view_activities, help_text;
        RoundCornerProgressBar progressUserSales;
        CardView user_card_view;

        AssetUserListItem(View itemView) {
            super(itemView);
            listitem_circularimage_selector = itemView.findViewById(R.id.listitem_circularimage_selector);
            tvUserName = itemView.findViewById(R.id.tvUserName);
            tvRent = itemView.findViewById(R.id.tvRent);
            tvlmSales = itemView.findViewById(R.id.tvlmSales);
            tvAchieved = itemView.findViewById(R.id.tvAchieved);
            tvTarget = itemView.findViewById(R.id.tvTarget);
            progressUserSales = itemView.findViewById(R.id.progressUserSales);
            user_card_view = itemView.findViewById(R.id.user_card_view);
            retailerCount = itemView.findViewById(R.id.retailerCount);
            view_activities = itemView.findViewById(R.id.view_activities);
            help_text = itemView.findViewById(R.id.help_text);
        }
    }

    public AssetUserListAdapter(List<OEDataRow> _list, Context mContext){
        user_list=_list;
        this.mContext=mContext;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.asset_user_list_item, parent, false);
        return new AssetUserListItem(itemView);
    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty rather than failing.
        return user_list!=null? user_list.size() : 0;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        final OEDataRow row = user_list.get(position);

        Typeface semibold = Typeface.createFromAsset(mContext.getAssets(),"fonts/OpenSans-SemiBold.ttf");
        Typeface.createFromAsset(mContext.getAssets(),"fonts/OpenSans-Regular.ttf");
        Typeface bold = Typeface.createFromAsset(mContext.getAssets(),"fonts/OpenSans-Bold.ttf");

        final AssetUserListItem holder = (AssetUserListItem) viewHolder;

        holder.help_text.setTypeface(semibold);

        final CircularImageView image = holder.listitem_circularimage_selector;
        try{

            // When the row already carries user_datas, it is decoded directly; otherwise the image
            // is fetched and stored back into the row for later binds.
            if(user_list.get(position).hasField("user_datas")){
                image.setImageBitmap(Base64Helper.getBitmapImage(mContext, user_list.get(position).getString("user_datas")));
            }else{
                // Fetch the user's image from the server, then show and cache it
                BaseFragment.PerformBackGroundTask(mContext, "Downloading File...", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        ODomain domain = new ODomain();
                        // The id is taken from the row bound here, since by the time the task
                        // runs the holder may have been rebound or moved.
                        domain.add("id","=",row.getInt("id"));
                        new ResUsersDB(mContext).getOEInstance().LazyLoadFromServer(domain,null);
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {

                        // Reads back the user saved by the server load; only an image that decodes
                        // is kept in the row, and shown if the holder still shows that row.
                        OEDataRow folder = new ResUsersDB(mContext).select(row.getInt("id").intValue());
                        Bitmap img = Base64Helper.getBitmapImage(mContext,folder.getString("user_datas"));
                        if(img !=null){
                            int pos = viewHolder.getAdapterPosition();
                            if(pos != RecyclerView.NO_POSITION && user_list.get(pos) == row){
                                image.setImageBitmap(img);
                            }
                            // The image is cached in the row even when the holder now shows
                            // another row, so the next bind of this row uses the direct branch.
                            row.put("user_datas", folder.getString("user_datas"));
                        }
                        return null;

                    }
                });
            }
        }catch (Exception e){
            // Any exception from decoding or from starting the download leaves the placeholder
            // image in place.
            image.setImageResource(R.drawable.noimage);
        }

        holder.tvUserName.setText(row.getString("user_name"));

        if (row.hasField("rental")) {
            holder.tvRent.setText(row.getString("rental"));
        } else {
            holder.tvRent.setText("0");
        }

        if (row.hasField("last_sales")) {
            holder.tvlmSales.setText(row.getString("last_sales"));
        } else {
            holder.tvlmSales.setText("0");
        }

        if (row.hasField("achievement")) {
            holder.tvAchieved.setText(row.getString("achievement"));
        } else {
            holder.tvAchieved.setText("0");
        }

        // A target of 0 or below is shown as 0.
        if (row.hasField("target") && row.getInt("target") > 0) {
            holder.tvTarget.setText(row.getString("target"));
        } else {
            holder.tvTarget.setText("0");
        }

        // Here achieved holds the row's target and target holds its achievement, so progress is
        // achievement divided by target: target 200 with achievement 170 gives 85, which is green.
        double achieved = row.hasField("target") ? row.getDouble("target") : 0;
        double target = row.hasField("achievement") ? row.getDouble("achievement") : 0;

        int progressValue = 0;

        if (achieved > 0){
            progressValue = MathHelper.round((target / achieved) * 100.0, 2).intValue();
            if (progressValue > 100){
                progressValue = 100;
            }
        } else if (target > 0){
            progressValue = 100;
        }

        if (progressValue > 80){
            holder.progressUserSales.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
            holder.tvAchieved.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
        } else if (progressValue > 50){
            holder.progressUserSales.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
            holder.tvAchieved.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
        }else{
            holder.progressUserSales.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
            holder.tvAchieved.setTextColor(mContext.getResources().getColor(R.color.colorRed));
        }

        holder.progressUserSales.setProgress(progressValue);
        // These values are doubles, so a whole number shows with a trailing .0, for example 170.0.
        holder.tvAchieved.setText(String.valueOf(target));
        holder.tvTarget.setText(String.valueOf(achieved));
        holder.retailerCount.setText(row.getString("asset_count"));

        holder.tvUserName.setTypeface(bold);
        holder.tvTarget.setTypeface(bold);
        holder.tvAchieved.setTypeface(bold);

        holder.tvlmSales.setTypeface(semibold);
        holder.tvRent.setTypeface(semibold);
        holder.retailerCount.setTypeface(semibold);

        holder.user_card_view.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                Bundle bundle = new Bundle();
                // The position is read at click time, so the id comes from the row the holder
                // shows now rather than the one it showed at bind time.
                bundle.putInt("salesman_id",user_list.get(viewHolder.getAdapterPosition()).getInt("id"));

                new AppScope(mContext).main().startChildFragment(new PartnerList(),bundle,true);
            }
        });

        holder.view_activities.setTypeface(bold);
        holder.view_activities.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                List<Integer> typeIds = new ArrayList<Integer>();
                // Collects the ids of every activity type whose action_type is Asset; the list is
                // passed as text, so ids 3 and 7 become "[3, 7]".
                for(OEDataRow rows : new BeatActivityTypeDB(mContext).selectRaw("action_type = 'Asset'")) {
                    typeIds.add(rows.getInt("id"));
                }
                Bundle bdl = new Bundle();
                bdl.putInt("member_id", user_list.get(viewHolder.getAdapterPosition()).getInt("id"));
                bdl.putString("type_ids", typeIds.toString());

                new AppScope(mContext).main().startChildFragment(new BeatHistoryPage(),bdl,true);
            }
        });
    }
}
