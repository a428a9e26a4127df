/*
 * Binds a list of target rows (OEDataRow) into cards that show a name, an achieved amount, a
 * target amount and a progress bar capped at 100 percent. onBindViewHolder chooses one of three
 * branches from target_type. "distributor" and "retailer" take the name from DistributorDB or
 * RetailerDB by partner_id. Any other value treats the row as a salesman, shows the user_name from
 * the salesman_id record, and loads an avatar from "user_datas", downloading it first when the row
 * lacks it. Each branch works out the same percentage and colour band and sets a click that opens
 * TargetLinesTabsList with the row's id, target_type and period_id. setData swaps the list and
 * settings and rebinds every card.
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
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.sync.ODomain;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Has a single view type: every holder is a TargetUserListItem, which the casts in
 * onBindViewHolder rely on.
 */
public class TargetMasterListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * May be null, and then getItemCount reports no items. Positions in onBindViewHolder index
     * straight into this list.
     */
    private List<OEDataRow> target_list;
    private Context mContext;
    /**
     * Compared case-insensitively with "distributor" and "retailer"; any other non-null value
     * takes the salesman branch. A null value throws at the first equalsIgnoreCase in
     * onBindViewHolder.
     */
    String target_type;
    /**
     * Not read during binding; it is only copied into the Bundle each click builds.
     */
    int period_id;

    /**
     * Does not call notifyDataSetChanged, so the list given here is what the RecyclerView shows on
     * its first layout.
     */
    public TargetMasterListAdapter(List<OEDataRow> target_list, Context context, String target_type, int period_id) {
        this.target_list = target_list;
        mContext = context;
        this.target_type = target_type;
        this.period_id = period_id;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false, because the RecyclerView attaches the item view
        // itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.target_user_list_item, parent, false);
        return new TargetUserListItem(v);
    }

    @Override
    public int getItemCount() {
        if (target_list != null)
            return target_list.size();
        else
            return 0;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        // Held final so the click listeners and the background callbacks below keep working on the
        // row bound here, not on whatever the holder shows later.
        final OEDataRow item_row = target_list.get(position);
        // Set up Fonts
        Typeface typeface_light = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
        Typeface typeface_regular = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
        Typeface typeface_medium = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");


        // Setting the placeholder first in each branch keeps a recycled holder from showing the
        // previous row's avatar while the new one loads.
        final CircularImageView type_list_image = ((TargetUserListItem) viewHolder).listitem_circularimage_selector;
        if (target_type.equalsIgnoreCase("distributor")) {
            try {
                type_list_image.setImageResource(R.drawable.noimage);
                // A missing partner gives a null row, and the name is then shown as empty text
                // rather than failing.
                OEDataRow dis_data = new DistributorDB(mContext).select(item_row.getInt("partner_id"));

                    ((TargetUserListItem) viewHolder).tvUserName.setText(dis_data != null ? dis_data.getString("name") : "");


                    // The label uses the raw field text through roundConfig, and a missing field
                    // shows "0". The numeric values used for the bar are read again below with
                    // getFloat.
                    if (item_row.hasField("achievement"))
                        ((TargetUserListItem) viewHolder).tvAchieved.setText("" + MathHelper.roundConfig(item_row.getString("achievement")));
                    else
                        ((TargetUserListItem) viewHolder).tvAchieved.setText("0");


                    if (item_row.hasField("target"))
                        ((TargetUserListItem) viewHolder).tvTarget.setText("" + MathHelper.roundConfig(item_row.getString("target")));
                    else
                        ((TargetUserListItem) viewHolder).tvTarget.setText("0");


                    // target and achievement stay 0 when a field is absent, which picks the
                    // fallback cases in the percentage logic below.
                    float target = 0;
                    if (item_row.hasField("target"))
                        target = MathHelper.roundFloat(item_row.getFloat("target"));

                    float current_target_achived = 0;
                    if (item_row.hasField("achievement"))
                        current_target_achived = MathHelper.roundFloat(item_row.getFloat("achievement"));


                    // The percentage drives both the bar and the colour band: above 80 is green,
                    // above 50 is yellow, anything else is red. Exactly 80 is therefore yellow and
                    // exactly 50 is red.
                    int percentage = 0;

                    if (target > 0) {
                        // The value is rounded to two decimals and then truncated by intValue. For
                        // example, achieved 2 against target 3 gives 66.67, which becomes 66.
                        percentage = MathHelper.round((current_target_achived) * 100 / target, 2).intValue();
                        // Over-achievement is capped. For example, achieved 250 against target 200
                        // gives 125, which becomes 100.
                        if (percentage > 100)
                            percentage = 100;
                    } else if (current_target_achived > 0)
                        percentage = 100;



                    // Progress style
                    ((TargetUserListItem) viewHolder).progressUserSales.setBackgroundColor(mContext.getResources().getColor(R.color.colorGreen));

                    //Change color As per Achievement
                    if (percentage > 80) {
                        ((TargetUserListItem) viewHolder).progressUserSales.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
                        ((TargetUserListItem) viewHolder).tvAchieved.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                    }
                    else if (percentage > 50) {
                        ((TargetUserListItem) viewHolder).progressUserSales.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                        ((TargetUserListItem) viewHolder).tvAchieved.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                    }
                    else {
                        ((TargetUserListItem) viewHolder).progressUserSales.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                        ((TargetUserListItem) viewHolder).tvAchieved.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                    }


                    ((TargetUserListItem) viewHolder).progressUserSales.setProgress(percentage);
                    // Set font to all
                    ((TargetUserListItem) viewHolder).tvUserName.setTypeface(typeface_medium);
                    ((TargetUserListItem) viewHolder).tvTarget.setTypeface(typeface_medium);
                    ((TargetUserListItem) viewHolder).tvAchieved.setTypeface(typeface_medium);

                    // Item Click
                    ((TargetUserListItem) viewHolder).user_card_view.setOnClickListener(new SingleClickListener() {
                        // Fires once per click through SingleClickListener and opens the detail
                        // tabs as a child fragment.
                        @Override
                        public void onClicked(View v) throws Exception {
                            Bundle bundle = new Bundle();
                            // partner_id is read from the captured row when the click happens, so
                            // the id always matches the card that was bound.
                            bundle.putInt("partner_id", item_row.getInt("partner_id"));
                            bundle.putString("target_type",target_type);
                            bundle.putInt("period_id",period_id);
                            new AppScope(mContext).main().startChildFragment(new TargetLinesTabsList(), bundle, true);
                        }
                    });
                } catch(Exception ex){
                    // Any failure stops the rest of this branch. Views set after the failing step
                    // keep whatever the recycled holder showed before.
                    ex.printStackTrace();
                }
            }
            else if(target_type.equalsIgnoreCase("retailer"))
        {
            // Follows the same steps as the distributor branch, with two differences: the name
            // comes from RetailerDB, and the bar's background colour is not set here.
            try {
                type_list_image.setImageResource(R.drawable.noimage);
                // The id is looked up in the retailer table, so the same partner_id can resolve to
                // a different name than it would under the distributor branch.
                OEDataRow dis_data = new RetailerDB(mContext).select(item_row.getInt("partner_id"));


                ((TargetUserListItem) viewHolder).tvUserName.setText(dis_data != null ? dis_data.getString("name") : "");


                if (item_row.hasField("achievement"))
                    ((TargetUserListItem) viewHolder).tvAchieved.setText("" + MathHelper.roundConfig(item_row.getString("achievement")));
                else
                    ((TargetUserListItem) viewHolder).tvAchieved.setText("0");


                if (item_row.hasField("target"))
                    ((TargetUserListItem) viewHolder).tvTarget.setText("" + MathHelper.roundConfig(item_row.getString("target")));
                else
                    ((TargetUserListItem) viewHolder).tvTarget.setText("0");


                float target = 0;
                if (item_row.hasField("target"))
                    target = MathHelper.roundFloat(item_row.getFloat("target"));

                float current_target_achived = 0;
                if (item_row.hasField("achievement"))
                    current_target_achived = MathHelper.roundFloat(item_row.getFloat("achievement"));


                int percentage = 0;

                if (target > 0) {
                    percentage = MathHelper.round((current_target_achived) * 100 / target, 2).intValue();
                    if (percentage > 100)
                        percentage = 100;
                } else if (current_target_achived > 0)
                    percentage = 100;



                //Change color As per Achievement
                if (percentage > 80) {
                    ((TargetUserListItem) viewHolder).progressUserSales.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
                    ((TargetUserListItem) viewHolder).tvAchieved.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                }
                else if (percentage > 50) {
                    ((TargetUserListItem) viewHolder).progressUserSales.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                    ((TargetUserListItem) viewHolder).tvAchieved.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                }
                else {
                    ((TargetUserListItem) viewHolder).progressUserSales.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                    ((TargetUserListItem) viewHolder).tvAchieved.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                }


                ((TargetUserListItem) viewHolder).progressUserSales.setProgress(percentage);
                // Set font to all
                ((TargetUserListItem) viewHolder).tvUserName.setTypeface(typeface_medium);
                ((TargetUserListItem) viewHolder).tvTarget.setTypeface(typeface_medium);
                ((TargetUserListItem) viewHolder).tvAchieved.setTypeface(typeface_medium);

                // Item Click
                ((TargetUserListItem) viewHolder).user_card_view.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        Bundle bundle = new Bundle();
                        bundle.putInt("partner_id", item_row.getInt("partner_id"));
                        bundle.putString("target_type",target_type);
                        bundle.putInt("period_id",period_id);
                        new AppScope(mContext).main().startChildFragment(new TargetLinesTabsList(), bundle, true);
                    }
                });
            } catch(Exception ex){
                ex.printStackTrace();
            }
        }
        else
        {
            try {
                // A row that already carries "user_datas" is decoded at once. Rows filled by an
                // earlier download reach this path on later binds.
                if(target_list.get(position).hasField("user_datas"))
                    type_list_image.setImageBitmap(Base64Helper.getBitmapImage(mContext,target_list.get(position).getString("user_datas")));
                else {
                    type_list_image.setImageResource(R.drawable.noimage);
                    // The first callable fetches the salesman's user record from the server into
                    // ResUsersDB. The second reads that record back locally, so it depends on
                    // running after the first.
                    BaseFragment.PerformBackGroundTask(mContext, "Downloading File...", new Callable<String>() {
                        @Override
                        public String call() throws Exception {

                            ODomain domain = new ODomain();
                            // The lookup uses the row captured at bind time, so it stays tied to
                            // that row even if the holder is rebound before the task runs.
                            domain.add("id", "=", item_row.getInt("salesman_id"));
                            // Loads the records matching the id domain. The second callable
                            // assumes the fetched record is then found by a local select.
                            new ResUsersDB(mContext).getOEInstance().LazyLoadFromServer(domain, null);
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call () throws Exception {
                            // Selects by the same salesman_id as the domain, so it reads the
                            // record the first callable fetched.
                            OEDataRow img_data = new ResUsersDB(mContext).select(item_row.getInt("salesman_id"));
                            Bitmap bitmap = Base64Helper.getBitmapImage(mContext, img_data.getString("user_datas"));
                            if (bitmap != null) {
                                // The holder may have been rebound or detached by now. The image
                                // is set only if this holder still shows the very same row object,
                                // compared by identity.
                                int current_pos = viewHolder.getAdapterPosition();
                                // After setData swaps in a new list, the identity check fails for
                                // rows from the old list, so a late download never paints onto a
                                // card from the new data.
                                if (current_pos != RecyclerView.NO_POSITION && target_list.get(current_pos) == item_row)
                                    type_list_image.setImageBitmap(bitmap);
                                // Caches the image data on the row even when the holder has moved
                                // on, so the next bind of this row decodes it directly without
                                // another download.
                                item_row.put("user_datas", img_data.getString("user_datas"));
                            }
                            return null;
                        }
                    });
                }
            } catch (Exception e) {
                // Any failure while decoding or starting the download falls back to the
                // placeholder avatar.
                type_list_image.setImageResource(R.drawable.noimage);
                e.printStackTrace();
            }



            ((TargetUserListItem) viewHolder).tvUserName.setText(item_row.getM2ORecord("salesman_id").browse().getString("user_name"));


            // Unlike the partner branches, the name and amounts here are outside a try, so an
            // exception from getM2ORecord or the number parsing propagates out of
            // onBindViewHolder.
            if(item_row.hasField("achievement"))
                ((TargetUserListItem) viewHolder).tvAchieved.setText("" + MathHelper.roundConfig(item_row.getString("achievement")));
            else
            ((TargetUserListItem) viewHolder).tvAchieved.setText("0");


            if(item_row.hasField("target"))
                ((TargetUserListItem) viewHolder).tvTarget.setText("" + MathHelper.roundConfig(item_row.getString("target")));
                else
            ((TargetUserListItem) viewHolder).tvTarget.setText("0");


            // The same fallbacks apply as in the other branches. For example, target 0 with
            // achievement 10 shows a full bar, while both at 0 show an empty red bar.
            float target = 0;
            if(item_row.hasField("target"))
                target = MathHelper.roundFloat(item_row.getFloat("target"));

            float current_target_achived = 0;
            if(item_row.hasField("achievement"))
                current_target_achived = MathHelper.roundFloat(item_row.getFloat("achievement"));


            int percentage = 0;

            if (target > 0) {
                // Worked example: achievement 45 against target 50 gives 90, so the bar and
                // achieved text are green.
                percentage = MathHelper.round((current_target_achived) * 100 / target, 2).intValue();
                if (percentage > 100)
                    percentage = 100;
            } else if (current_target_achived > 0)
                percentage = 100;




            //Change color As per Achievement
            if (percentage > 80) {
                ((TargetUserListItem) viewHolder).progressUserSales.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
                ((TargetUserListItem) viewHolder).tvAchieved.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
            }
            else if (percentage > 50) {
                ((TargetUserListItem) viewHolder).progressUserSales.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                ((TargetUserListItem) viewHolder).tvAchieved.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
            }
            else {
                ((TargetUserListItem) viewHolder).progressUserSales.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                ((TargetUserListItem) viewHolder).tvAchieved.setTextColor(mContext.getResources().getColor(R.color.colorRed));
            }


            ((TargetUserListItem) viewHolder).progressUserSales.setProgress(percentage);
            // Set font to all
            ((TargetUserListItem) viewHolder).tvUserName.setTypeface(typeface_medium);
            ((TargetUserListItem) viewHolder).tvTarget.setTypeface(typeface_medium);
            ((TargetUserListItem) viewHolder).tvAchieved.setTypeface(typeface_medium);

            // Item Click
            ((TargetUserListItem) viewHolder).user_card_view.setOnClickListener(new SingleClickListener() {
                // Unlike the partner branches, the Bundle carries "salesman_id" and no
                // "partner_id", so TargetLinesTabsList receives a different key depending on
                // target_type.
                @Override
                public void onClicked(View v) throws Exception {
                    Bundle bundle = new Bundle();
                    // The id comes from the getM2ORecord record's getID, not from a plain integer
                    // field of the row.
                    bundle.putInt("salesman_id", item_row.getM2ORecord("salesman_id").getID());
                    bundle.putString("target_type",target_type);
                    bundle.putInt("period_id",period_id);
                    new AppScope(mContext).main().startChildFragment(new TargetLinesTabsList(), bundle, true);
                }
            });

        }
    }

    /**
     * Replaces all four settings together, because binding reads mContext, target_type and
     * period_id as well as the list. notifyDataSetChanged then rebinds every visible card.
     */
    public void setData(List<OEDataRow> target_list, Context mContext,String target_type, int period_id) {
        this.target_list = target_list;
        this.mContext = mContext;
        this.target_type = target_type;
        this.period_id = period_id;
        notifyDataSetChanged();
    }

    /**
     * Looks up its child views once when created, so each bind only fills them in.
     */
    public class TargetUserListItem extends RecyclerView.ViewHolder {

        CircularImageView listitem_circularimage_selector;
        TextView tvUserName, tvAchieved, tvTarget;
        CardView user_card_view;
        RoundCornerProgressBar progressUserSales;

        TargetUserListItem(View itemView) {
            super(itemView);
            // All six ids must exist in target_user_list_item. A missing one leaves its field
            // null, and binding then fails on it.
            listitem_circularimage_selector = (CircularImageView) itemView.findViewById(R.id.listitem_circularimage_selector);
            tvUserName = itemView.findViewById(R.id.tvUserName);
            tvAchieved = itemView.findViewById(R.id.tvAchieved);
            tvTarget = itemView.findViewById(R.id.tvTarget);
            progressUserSales = itemView.findViewById(R.id.progressUserSales);
            user_card_view = itemView.findViewById(R.id.user_card_view);
        }
    }
}
