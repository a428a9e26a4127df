/*
 * Binds a list of per-user rows into cards, each showing the user's name, profile picture,
 * achieved and target figures, a coloured progress bar and a reach-over-retailer-count label for
 * one product and date range. The constructor sets the rows, the context, the dates, the product
 * row and a type string as fields, and setData later replaces them and rebinds everything. When a
 * row has no picture data, binding hands two callables to a background task that loads that user
 * and caches the picture back into the row. Tapping a card opens a focus popup built from the
 * product row, the row's user_id, the dates and the type string.
 */
package com.renroza.salesdiary.beatproduct;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.CircleImageView.CircularImageView;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.products.ProductsList;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.sync.ODomain;

import java.util.List;
import java.util.concurrent.Callable;

public class FocusProductUserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<OEDataRow> user_list;
    private Context mContext;
    /**
     * The constructor sets t_type, but setData does not, so t_type keeps its first value for the
     * adapter's whole life.
     */
    String t_type,start_date,end_date;
    OEDataRow productRow;


    public FocusProductUserListAdapter(
            List<OEDataRow> user_list, Context context, String start_date, String end_date, OEDataRow productRow, String t_type) {
        this.user_list = user_list;
        this.mContext = context;
        this.start_date =start_date;
        this.end_date =end_date;
        this.productRow =productRow;
        this.t_type =t_type;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        //setting the layout for item in recyclerView
        View v =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.focus_product_user_list_item, parent, false);
        return new FocusUserListItem(v);
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty instead of throwing.
        if (user_list != null)
            return user_list.size();
        else return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, final int i) {
        // The row is final because both background callables and the picture caching read it after
        // this method returns.
        final OEDataRow data = user_list.get(i);
        // The three typefaces are loaded from assets again on every bind.
        Typeface opensanssemiBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
        Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
        Typeface opensansBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");

        FocusUserListItem vh = (FocusUserListItem) viewHolder;
        final CircularImageView image = vh.listitem_circularimage_selector;

        /********************* PROFILE IMAGE SET UP ************************************/
        try {

            // A row that already has user_datas is decoded directly. Any exception raised while
            // decoding or starting the background task falls through to the catch and shows the
            // placeholder image.
            if (user_list.get(i).hasField("user_datas")) {
                image.setImageBitmap(Base64Helper.getBitmapImage(mContext,user_list.get(i).getString("user_datas")));
            } else {


                // The first callable builds an id filter and asks ResUsersDB to load that user
                // from the server. The second callable selects the same user from the local table
                // and decodes its user_datas.
                BaseFragment.PerformBackGroundTask(mContext, "Downloading File...", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        ODomain domain = new ODomain();
                        // The user id is read from the row this bind was called with, not from the
                        // holder's position when the task runs.
                        domain.add("id", "=", data.getInt("id")); //ID OF THE USER
                        new ResUsersDB(mContext).getOEInstance().LazyLoadFromServer(domain, null);

                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        OEDataRow userRow =new ResUsersDB(mContext).select(data.getInt("id").intValue());
                        Bitmap decodedByte = Base64Helper.getBitmapImage(mContext,userRow.getString("user_datas"));
                        // The view and the row are updated only when decoding gives a bitmap. Once
                        // user_datas is stored in the row, later binds of that row decode it
                        // directly instead of downloading it again.
                        if (decodedByte != null) {
                            image.setImageBitmap(decodedByte);
                            data.put("user_datas",userRow.getString("user_datas"));

                        }
                        return null;
                    }
                });



            }

        } catch (Exception ex) {
            image.setImageResource(R.drawable.noimage);
        }
        /*********************** END **********************************/

        vh.tvUserName.setText(data.getString("user_name"));

        if (data.hasField("achieved")){
            vh.tvAchieved.setText(""+MathHelper.round(data.getDouble("achieved").doubleValue(),2));

        }else {
            vh.tvAchieved.setText("0");

        }

        if (data.hasField("target")){
            vh.tvTarget.setText(""+MathHelper.round(data.getDouble("target").doubleValue(),2));

        }else {
            vh.tvTarget.setText("0");
        }
        // A missing target or achieved field counts as 0. These rounded floats replace the texts
        // set just above.
        float target = data.hasField("target")?MathHelper.roundFloat(data.getFloat("target")):0;
        float achieved = data.hasField("achieved")?MathHelper.roundFloat(data.getFloat("achieved")):0;
        int percentage;
        // The percentage is clamped to 0..100. For example, target 200 and achieved 150 give 75,
        // while achieved 250 gives 125, which is capped at 100. With no target, any positive
        // achievement counts as 100 and none counts as 0.
        if (target > 0) {
            percentage = MathHelper.round(100 * achieved / target,2).intValue();
            if (percentage > 100) {
                percentage = 100;
            }
        } else {
            if (achieved > 0) {
                percentage = 100;
            } else {
                percentage = 0;
            }
        }
        // The bands are: above 80 is green, 51 to 80 is yellow, and 50 or below is red, so exactly
        // 80 is yellow and exactly 50 is red. The bar and the achieved text share the same colour.
        if (percentage > 80) {
            vh.progressUserSales.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
            vh.tvAchieved.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
        } else if (percentage > 50) {
            vh.progressUserSales.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
            vh.tvAchieved.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
        } else {
            vh.progressUserSales.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
            vh.tvAchieved.setTextColor(mContext.getResources().getColor(R.color.colorRed));
        }

        vh.progressUserSales.setProgress(percentage);

        vh.tvAchieved.setText(String.valueOf(MathHelper.round(achieved,2)));
        vh.tvTarget.setText(String.valueOf(MathHelper.round(target,2)));

        // The label reads "reach / retailer_count". A missing retailer_count shows as "/ 0", and a
        // missing reach gives "0 / 0" even when retailer_count is present.
        if (data.hasField("reach")){
            if (data.hasField("retailer_count")){
                vh.retailerCount.setText(data.getString("reach")+" / "+data.getString("retailer_count"));


            }else {
                vh.retailerCount.setText(data.getString("reach")+" / 0");

            }
        }else {
            vh.retailerCount.setText("0 / 0");

        }


        vh.tvUserName.setTypeface(opensansBold);
        vh.tvTarget.setTypeface(opensansBold);
        vh.tvAchieved.setTypeface(opensansBold);
        vh.retailerCount.setTypeface(opensanssemiBold);

        vh.user_card_view.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                // The position is read when the click happens, not when the row is bound, so the
                // popup uses whichever row sits at the holder's current position. The popup is
                // keyed by user_id, while the picture lookup uses id.
                ProductsList.showFocusPopup(mContext,productRow,user_list.get(viewHolder.getAdapterPosition()).getInt("user_id"),start_date,end_date,t_type);

            }
        });

    }



    /**
     * Holds the view lookups for one card, done once per inflated layout and reused across binds.
     */
    public class FocusUserListItem extends RecyclerView.ViewHolder {

        CircularImageView listitem_circularimage_selector;
        TextView tvUserName,tvAchieved,tvTarget,retailerCount;
        RoundCornerProgressBar progressUserSales;
        CardView user_card_view;

        FocusUserListItem(View itemView) {
            super(itemView);

            listitem_circularimage_selector = itemView.findViewById(R.id.listitem_circularimage_selector);
            tvUserName = itemView.findViewById(R.id.tvUserName);
            tvAchieved =itemView.findViewById(R.id.tvAchieved);
            tvTarget = itemView.findViewById(R.id.tvTarget);
            progressUserSales=itemView.findViewById(R.id.progressUserSales);
            user_card_view =itemView.findViewById(R.id.user_card_view);
            retailerCount =itemView.findViewById(R.id.retailerCount);

        }
    }


    /**
     * Replaces the rows, context, dates and product row, then notifyDataSetChanged rebinds every
     * item. t_type stays unchanged.
     */
    public void setData(
            List<OEDataRow> user_list, Context context, String start_date, String end_date, OEDataRow productRow) {
        this.user_list = user_list;
        this.mContext = context;
        this.start_date =start_date;
        this.end_date =end_date;
        this.productRow =productRow;
        notifyDataSetChanged();

    }


}
