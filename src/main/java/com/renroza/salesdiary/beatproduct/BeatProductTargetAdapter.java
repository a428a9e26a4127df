/*
 * Draws one list row per beat: its name, a progress bar, and an "achieved/target" label, using the
 * focus_target and focus_achieved values placed on each row by BeatProductTarget. Colours follow
 * the achieved share of the target. setData swaps in a new list and redraws.
 */
package com.renroza.salesdiary.beatproduct;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

/**
 * Holds the caller's list itself, so rows show whatever that list contains at draw time.
 */
public class BeatProductTargetAdapter extends BaseAdapter {
    Context mContext;
    private LayoutInflater inflater=null;
    List<OEDataRow> beattargets;
    OEDataRow productdata;

    AppScope scope;

    public BeatProductTargetAdapter(Context context, List<OEDataRow> beattargets, OEDataRow productdata) {
        this.beattargets=beattargets;
        mContext = context;
        this.productdata = productdata;
        inflater = ( LayoutInflater )mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return beattargets.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position rather than the row, so callers look up rows in their own list.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        View vi= view;

        // A recycled row view is reused, and only a missing one is inflated.
        if (view ==null)
            vi = inflater.inflate(R.layout.beatproduct_targetitem, null);

        TextView beatname = vi.findViewById(R.id.beat_target_name);
        ProgressBar beatproductitemProgress = vi.findViewById(R.id.beatproduct_item_progress);
        TextView beatproductAchievement = vi.findViewById(R.id.beat_target_achievement);
        OEDataRow beattargetItem = beattargets.get(position);

        /**
         * Beat Name
         */
        beatname.setText(beattargetItem.getString("name"));


        Float target = beattargetItem.getFloat("focus_target");
        Float achieved = beattargetItem.getFloat("focus_achieved");

        int red_color,progress_color,text_color;
        // Ratio of achieved to target, e.g. 18/20 = 0.9 gives green. With target 0 and achieved 0,
        // float division gives NaN, which fails the test and ends grey. With target 0 and achieved
        // above 0 it gives Infinity, which is green.
        float percent_ach = achieved/target;
        red_color = mContext.getResources().getColor(R.color.android_tag_red);
        progress_color = mContext.getResources().getColor(R.color.android_tag_green);
        if(percent_ach > .75){
            text_color = progress_color;
            beatproductitemProgress.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progressbar));
        }else{
            // Below 75%, rows with a real target turn red. Rows without a target turn grey-blue
            // but still use the red bar.
            if(target > 0){
                text_color = red_color;
            }else{
                text_color = mContext.getResources().getColor(R.color.sd_grey_blue);
            }
            beatproductitemProgress.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progressbar_red));
        }
        beatproductitemProgress.getIndeterminateDrawable().setColorFilter(text_color, PorterDuff.Mode.SRC_IN);
        beatproductAchievement.setTextColor(text_color);

        // Both values are rounded for the bar, e.g. target 20.4 and achieved 18.6 give a max of 20
        // and progress of 19.
        beatproductitemProgress.setMax(Math.round(target));
        beatproductitemProgress.setProgress(Math.round(achieved));

        // The label shows both values rounded to 2 places with MathHelper.round.
        beatproductAchievement.setText(MathHelper.round(achieved,2)+"/"+MathHelper.round(target,2));


        return vi;
    }

    /**
     * Replaces the list reference, then asks the ListView to redraw every row.
     */
    public void setData(List<OEDataRow> data) {
        beattargets=data;
        notifyDataSetChanged();
    }

}
