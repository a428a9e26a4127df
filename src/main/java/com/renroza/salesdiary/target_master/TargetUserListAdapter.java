/*
 * Binds target_master rows to cards, one per row, showing the salesman's name and photo, the
 * rounded target and achievement, and a coloured progress bar. Tapping a card opens
 * TargetLinesTabsList with the row's salesman id and the adapter's target_type and period_id. A
 * row without user_datas shows a placeholder first, while a background task loads that user and
 * then sets the decoded bitmap. setData swaps the list and parameters and rebinds every row.
 */
package com.renroza.salesdiary.target_master;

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
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.sync.ODomain;

import java.util.List;
import java.util.concurrent.Callable;

public class TargetUserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * May be null, in which case getItemCount reports zero rows.
     */
    private List<OEDataRow> user_list;
    String target_type;
    int period_id;
    private Context mContext;

    public TargetUserListAdapter(List<OEDataRow> user_list,
                                 Context mContext,
                                 String target_type, int period_id) {
        super();
        this.user_list = user_list;
        this.mContext = mContext;
        this.target_type = target_type;
        this.period_id = period_id;
    }

    @Override
    public int getItemCount() {
        return (null != user_list ? user_list.size() : 0);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.target_user_list_item, parent, false);

        TargetUserListItem cht = new TargetUserListItem(v);

        return cht;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {

        final OEDataRow item_row = user_list.get(position);
        Typeface openSansSemiBold = Typeface.createFromAsset(
                mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
        Typeface openSans = Typeface.createFromAsset(mContext.getAssets(),
                "fonts/OpenSans-Regular.ttf");
        Typeface openSansBold = Typeface.createFromAsset(mContext.getAssets(),
                "fonts/OpenSans-Bold.ttf");

        // The row is kept as the image's tag so the delayed callback can tell whether this
        // recycled view still shows the same row.
        final CircularImageView image = ((TargetUserListItem) viewHolder).listitem_circularimage_selector;
        image.setTag(item_row);
        try {
            // Cached base64 image data is decoded directly. Otherwise the placeholder is shown and
            // the user is fetched in the background.
            if (user_list.get(position).hasField("user_datas")) {
                image.setImageBitmap(Base64Helper.getBitmapImage(mContext, user_list.get(position).getString("user_datas")));
            } else {
                image.setImageResource(R.drawable.noimage);
                BaseFragment.PerformBackGroundTask(mContext, "Downloading File...", new Callable<String>() {
                    @Override
                    public String call() throws Exception {


                        // The domain matches the single user whose id is the row's salesman_id,
                        // and the load goes through ResUsersDB's ORM instance.
                        ODomain oDomain = new ODomain();
                        // Both callables use the row captured at this bind, not the adapter
                        // position at the time they run.
                        oDomain.add("id", "=", item_row.getInt("salesman_id"));
                        ResUsersDB usersDB = new ResUsersDB(mContext);
                        usersDB.getOEInstance().LazyLoadFromServer(oDomain, null);


                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {

                        ResUsersDB usersDB = new ResUsersDB(mContext);
                        // The user is read back from the local table after the background load.
                        OEDataRow row = usersDB.select(item_row.getInt("salesman_id").intValue());
                        Bitmap imageToDisplay = Base64Helper.getBitmapImage(mContext, row.getString("user_datas"));

                        if (imageToDisplay != null) {
                            // Identity check: a view rebound to another row while the load ran
                            // keeps its own image. The data is still stored on item_row, so the
                            // next bind of this row decodes it without another fetch.
                            if (image.getTag() == item_row)
                                image.setImageBitmap(imageToDisplay);
                            item_row.put("user_datas", row.getString("user_datas"));
                        }

                        return null;
                    }
                });
            }
        } catch (Exception e) {
            // Any failure while decoding or starting the fetch falls back to the placeholder.
            image.setImageResource(R.drawable.noimage);
        }


        ((TargetUserListItem) viewHolder).tvUserName.setText(item_row.getM2ORecord("salesman_id").browse().getString("user_name"));

        if (item_row.hasField("achievement"))
            ((TargetUserListItem) viewHolder).tvAchieved.setText(MathHelper.round(item_row.getDouble("achievement").doubleValue(), 2) + "");
        else
            ((TargetUserListItem) viewHolder).tvAchieved.setText("0");

        if (item_row.hasField("target"))
            ((TargetUserListItem) viewHolder).tvTarget.setText(MathHelper.round(item_row.getDouble("target").doubleValue(), 2)+ "");
        else
            ((TargetUserListItem) viewHolder).tvTarget.setText("0");


        // Each value is read as a float and rounded. These are the values finally written to the
        // two texts, and each defaults to 0 when its field is missing.
        float target = 0.0f, achivement = 0.0f;
        if (item_row.hasField("target"))
            target = MathHelper.roundFloat(item_row.getFloat("target"));

        if (item_row.hasField("achievement"))
            achivement = MathHelper.roundFloat(item_row.getFloat("achievement"));

        // The percentage is rounded to two decimals and then truncated, for example 450 of 600
        // gives 75. It is capped at 100. With no target, any achievement gives 100 and none gives
        // 0.
        int value = 0;
        if (target > 0) {
            value =  MathHelper.round((100.0f * achivement )/target,2).intValue();
            if (value > 100)
                value = 100;
        } else if (achivement > 0)
            value = 100;


        // Same thresholds as the screen header: above 80 is green, 51 to 80 is yellow, and 50 or
        // less is red.
        if (value > 80) {
            ((TargetUserListItem) viewHolder).progressUserSales.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
            ((TargetUserListItem) viewHolder).tvAchieved.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
        } else if (value > 50) {
            ((TargetUserListItem) viewHolder).progressUserSales.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
            ((TargetUserListItem) viewHolder).tvAchieved.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
        } else {
            ((TargetUserListItem) viewHolder).progressUserSales.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
            ((TargetUserListItem) viewHolder).tvAchieved.setTextColor(mContext.getResources().getColor(R.color.colorRed));
        }

        ((TargetUserListItem) viewHolder).progressUserSales.setProgress(value);


        ((TargetUserListItem) viewHolder).tvAchieved.setText(MathHelper.round(achivement,2)+"");
        ((TargetUserListItem) viewHolder).tvTarget.setText(MathHelper.round(target,2)+"");

        ((TargetUserListItem) viewHolder).tvUserName.setTypeface(openSansBold);
        ((TargetUserListItem) viewHolder).tvTarget.setTypeface(openSansBold);
        ((TargetUserListItem) viewHolder).tvAchieved.setTypeface(openSansBold);

        ((TargetUserListItem) viewHolder).user_card_view.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                // period_id and target_type are read when the card is clicked, so after setData a
                // tap uses the new values.
                Bundle b = new Bundle();
                b.putInt("salesman_id", item_row.getM2ORecord("salesman_id").getID());
                b.putString("target_type", target_type);
                b.putInt("period_id", period_id);
                new AppScope(mContext).main().startChildFragment(new TargetLinesTabsList(), b, true);
            }
        });


    }


    /**
     * Looks up the card's views once when the holder is created. onBindViewHolder casts every
     * holder to this type, which matches onCreateViewHolder.
     */
    public class TargetUserListItem extends RecyclerView.ViewHolder {
        TextView tvUserName, tvAchieved, tvTarget;

        CircularImageView listitem_circularimage_selector;

        CardView user_card_view;

        RoundCornerProgressBar progressUserSales;


        TargetUserListItem(View v) {
            super(v);

            listitem_circularimage_selector = (CircularImageView) v.findViewById(R.id.listitem_circularimage_selector);
            tvUserName = (TextView) v.findViewById(R.id.tvUserName);
            tvAchieved = (TextView) v.findViewById(R.id.tvAchieved);
            tvTarget = (TextView) v.findViewById(R.id.tvTarget);
            progressUserSales = (RoundCornerProgressBar) v.findViewById(R.id.progressUserSales);
            user_card_view = (CardView) v.findViewById(R.id.user_card_view);

        }
    }

    /**
     * Replaces the rows, context, target type and period, then redraws every row. A null list
     * empties the view.
     */
    public void setData(List<OEDataRow> user_list,
                        Context mContext,
                        String target_type,
                        int period_id) {
        this.user_list = user_list;
        this.mContext = mContext;
        this.target_type = target_type;
        this.period_id = period_id;

        this.notifyDataSetChanged();
    }


}
