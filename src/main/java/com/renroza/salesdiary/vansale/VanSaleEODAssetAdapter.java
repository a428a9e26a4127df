/*
 * Shows one RecyclerView row per OEDataRow, each with a serial number, the row's name, and its
 * opening and closing values. onCreateViewHolder inflates the item layout. VHItem finds that
 * layout's views and sets a semibold font on them once per holder. onBindViewHolder then fills
 * those views for a given position, alternates the row background and shows placeholders for
 * absent fields. The list is kept by reference, so getItemCount follows whatever the caller's list
 * currently holds.
 */
package com.renroza.salesdiary.vansale;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class VanSaleEODAssetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context mContext ;

    List<OEDataRow> vanAssetRows;

    private LayoutInflater inflater=null;

    /**
     * Holds the 1-based serial of the row bound most recently; each bind overwrites it, so no
     * value carries from one row to the next.
     */
    int slno = 0;

    public VanSaleEODAssetAdapter(Context context, List<OEDataRow> vanAssetRows) {
        mContext =context;
        this.vanAssetRows=vanAssetRows;
        inflater=(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemCount() {
        return vanAssetRows.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the returned view itself; passing
        // the parent still lets the layout parameters resolve against it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vansales_eod_asset_item, parent, false);
        return new VHItem(view);
    }

    /**
     * Even positions get the tinted background and odd ones plain white. Every view is set on
     * every path, so a holder recycled from another position never shows that position's colour or
     * text.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        //////Zebra Paint///////
        if(position%2==0)
        {
            ((VHItem)holder).rowLayout.setBackgroundColor(Color.parseColor("#FAFCFF"));
        }
        else
        {
            ((VHItem)holder).rowLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }

        // Position 0 becomes serial 1, so the third row reads "3 . name".
        slno = position+1;

        // A row without a name field reads like "1 . N/A".
        String asset_name = "N/A";
        if(vanAssetRows.get(position).hasField("name")){
            asset_name = vanAssetRows.get(position).getString("name");
        }

        ((VHItem)holder).tvAssetName.setText(slno+" . "+asset_name);

        // Missing opening or closing fields show "0" instead of leaving a recycled holder's old
        // text.
        if(vanAssetRows.get(position).hasField("opening")){
            ((VHItem)holder).tvAssetOpening.setText(vanAssetRows.get(position).getString("opening"));
        }else{
            ((VHItem)holder).tvAssetOpening.setText("0");
        }

        if(vanAssetRows.get(position).hasField("closing")){
            ((VHItem)holder).tvAssetClosing.setText(vanAssetRows.get(position).getString("closing"));
        }else{
            ((VHItem)holder).tvAssetClosing.setText("0");
        }

    }

    /**
     * Ids equal positions, so they follow row order, not record identity.
     */
    @Override
    public long getItemId(int position)
    {
        return position;
    }

    public class VHItem extends RecyclerView.ViewHolder {
        TextView tvAssetName, tvAssetOpening,tvAssetClosing;
        LinearLayout rowLayout;

        public VHItem(View itemView) {
            super(itemView);

            tvAssetName = (TextView)itemView.findViewById(R.id.tvAssetName);
            tvAssetOpening = (TextView)itemView.findViewById(R.id.tvAssetOpening);
            tvAssetClosing = (TextView)itemView.findViewById(R.id.tvAssetClosing);
            rowLayout = (LinearLayout)itemView.findViewById(R.id.rowLayout);

            // The font is loaded through the adapter's context each time a holder is created, not
            // on each bind.
            Typeface font = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            tvAssetName.setTypeface(font);
            tvAssetOpening.setTypeface(font);
            tvAssetClosing.setTypeface(font);

        }
    }
}
