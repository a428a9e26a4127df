/*
 * RecyclerView adapter that shows one row per stored collection-analysis record: the user name,
 * sales, collection, and an outstanding amount computed as sales minus collection. Rows alternate
 * between two background colours by position. setData swaps the backing list and refreshes every
 * row.
 */
package com.renroza.salesdiary.homedashboard.team;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class CollectionAnalysisListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context mContext;
    private final LayoutInflater inflater;
    List<OEDataRow> collectionAnalysisListItems;

    /**
     * The inflater is built once from this context and reused for every row, even after setData
     * supplies a different context.
     */
    CollectionAnalysisListAdapter(Context context, List<OEDataRow> collectionAnalysisList) {
        this.mContext = context;
        this.collectionAnalysisListItems = collectionAnalysisList;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the list and context, then calls notifyDataSetChanged, which rebinds all visible
     * rows instead of animating individual changes.
     */
    public void setData(Context context,List<OEDataRow> collectionAnalysisList){
        this.mContext = context;
        this.collectionAnalysisListItems = collectionAnalysisList;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = inflater.inflate(R.layout.collection_analysis_list_item, viewGroup, false);
        return new CollectionAnalysisListAdapter.CollectionAnalysisItem(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Even positions get calendar_active_month_bg and odd ones get cell_background_color. Both
        // branches set a colour because a recycled holder would otherwise keep the previous row's
        // background.
        if (position % 2 == 0) {
            ((CollectionAnalysisListAdapter.CollectionAnalysisItem) holder).rowLayout
                    .setBackgroundColor(mContext.getResources().getColor(R.color.calendar_active_month_bg));
        } else {
            ((CollectionAnalysisListAdapter.CollectionAnalysisItem) holder).rowLayout
                    .setBackgroundColor(mContext.getResources().getColor(R.color.cell_background_color));
        }
        OEDataRow collectionAnalysisItem = collectionAnalysisListItems.get(position);
        double sales = collectionAnalysisItem.getDouble("sales");
        double collection = collectionAnalysisItem.getDouble("collection");
        // Outstanding is derived per row: sales 1500.0 and collection 1200.0 give 300.0, and a
        // collection larger than sales gives a negative figure.
        double outstanding= collectionAnalysisItem.getDouble("sales")-collectionAnalysisItem.getDouble("collection");;

        ((CollectionAnalysisListAdapter.CollectionAnalysisItem) holder).salesManName.setText(collectionAnalysisItem.getString("user_name"));
        ((CollectionAnalysisListAdapter.CollectionAnalysisItem) holder).sales.setText("" + MathHelper.roundConfig("" + sales));
        ((CollectionAnalysisListAdapter.CollectionAnalysisItem) holder).collection.setText("" + MathHelper.roundConfig("" + collection));
        ((CollectionAnalysisListAdapter.CollectionAnalysisItem) holder).outstanding.setText("" + MathHelper.roundConfig("" + outstanding));

    }


    @Override
    public long getItemId(int position) { return 0; }

    @Override
    public int getItemCount() { return collectionAnalysisListItems.size(); }

    /**
     * Holds the four text views and the row container, looked up once per inflated row so that
     * binding does no view lookups.
     */
    private class CollectionAnalysisItem extends RecyclerView.ViewHolder {
        TextView salesManName,sales,collection,outstanding;
        LinearLayout rowLayout;

        public CollectionAnalysisItem(View view) {
            super(view);
            salesManName = view.findViewById(R.id.salesManName);
            sales = view.findViewById(R.id.sales);
            collection = view.findViewById(R.id.collection);
            outstanding = view.findViewById(R.id.outstanding);
            rowLayout = view.findViewById(R.id.rowLayout);
        }
    }
}
