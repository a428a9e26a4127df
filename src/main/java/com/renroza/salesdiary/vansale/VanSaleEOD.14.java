package com.renroza.salesdiary.vansale;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import in.renroza.base.orm.OEDataRow;
import java.util.ArrayList;
import java.util.List;

public class VanSaleEOD extends BaseFragment {

    VanSaleProductAdapter vanSaleProductAdapter;
    LinearLayoutManager mProductsLinearLayoutManager;
    List<OEDataRow> products_list;
    OEDataRow vansaleRow;
    Context context;
    RecyclerView rvProductList;
    Integer totalLoadIn,totalOpening,totalClosing,totalOrdered,totalDamaged,totalReusable,totalReturn,totalSample,totalDeviation,totalComputedClosing;
    LinearLayout layoutLoader,sample_heading_lyt,total_sample_lyt,layoutTotal,deviation_heading_lyt,total_deviation_lyt;
    TextView tvTotalLoadIn,tvTotalOpening,tvTotalClosing,tvTotalOrdered,tvTotalDeviation,tvTotalDamage,tvTotalReusable,tvTotalReturn,tvTotalSample;
    private LinearLayout productDetailCard;

    /**
     * Loads the territory products off the main thread, then fills the product list and the totals
     * row on the main thread.
     */
    public class LoadTerritoryProducts extends AsyncTask<String, Void, List<OEDataRow> > {

        Context context;

        /**
         * This context shadows the fragment's own field and is the one the adapter and layout
         * manager receive.
         */
        public LoadTerritoryProducts(Context context){
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<OEDataRow> doInBackground(String... params) {
            // If the query throws, this empty list is returned, so onPostExecute hides the product
            // card.
            products_list = new ArrayList<>();

            try {
                products_list = selectTerritoryProductInSequence(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return products_list;
        }

        @Override
        protected void onPostExecute(final List<OEDataRow> lstProduct) {
            super.onPostExecute(lstProduct);


            // For an empty result only the card is hidden; the loader and totals views are left as
            // they were.
            if(lstProduct.size()>0){
                productDetailCard.setVisibility(View.VISIBLE);
                layoutLoader.setVisibility(View.GONE);
                rvProductList.setVisibility(View.VISIBLE);
                layoutTotal.setVisibility(View.VISIBLE);

                boolean showSampleColumn=false,showDeviationColumn=false;
                // The Integer totals are unboxed here and below, so each must be set before this
                // runs, or a NullPointerException is thrown.
                if(totalSample>0){
                    sample_heading_lyt.setVisibility(View.VISIBLE);
                    total_sample_lyt.setVisibility(View.VISIBLE);
                    showSampleColumn=true;
                }else {
                    sample_heading_lyt.setVisibility(View.GONE);
                    total_sample_lyt.setVisibility(View.GONE);
                    showSampleColumn=false;
                }
                // Any nonzero deviation shows the column, negative included, while samples need a
                // positive total.
                if(totalDeviation!=0){
                    deviation_heading_lyt.setVisibility(View.VISIBLE);
                    total_deviation_lyt.setVisibility(View.VISIBLE);
                    showDeviationColumn=true;
                }else {
                    deviation_heading_lyt.setVisibility(View.GONE);
                    total_deviation_lyt.setVisibility(View.GONE);
                    showDeviationColumn=false;
                }

                // Completed or settled van sales are no longer editable
                boolean vanSaleState=false;
                if (vansaleRow.getString("state").equalsIgnoreCase("complete") || vansaleRow.getString("state").equalsIgnoreCase("settled"))
                    vanSaleState=false;
                else vanSaleState=true;

                vanSaleProductAdapter = new VanSaleProductAdapter(context, lstProduct,showSampleColumn,showDeviationColumn, vanSaleState);
                rvProductList.setAdapter(vanSaleProductAdapter);
                rvProductList.setNestedScrollingEnabled(false);
                vanSaleProductAdapter.notifyDataSetChanged();
                mProductsLinearLayoutManager = new LinearLayoutManager(context);
                rvProductList.setLayoutManager(mProductsLinearLayoutManager);
                tvTotalOrdered.setText(Integer.toString(totalOrdered));
                // equals compares values; == on Integer would compare references outside the
                // cached range. The mismatch only shows while the sale is still editable.
                if(vanSaleState && !totalClosing.equals(totalComputedClosing)){
                    tvTotalClosing.setTextColor(Color.RED);
                    // For example, computed 40 and recorded 38 show as "40 / 38" in red.
                    tvTotalClosing.setText(Integer.toString(totalComputedClosing)+" / "+Integer.toString(totalClosing));
                }else{
                    tvTotalClosing.setText(Integer.toString(totalClosing));
                    // Resetting the colour keeps a red from an earlier mismatch from lingering.
                    tvTotalClosing.setTextColor(mContext.getResources().getColor(R.color.colorHeading));
                }
                tvTotalReusable.setText(Integer.toString(totalReusable));
                tvTotalSample.setText(Integer.toString(totalSample));
                tvTotalDeviation.setText(Integer.toString(totalDeviation));
                tvTotalReturn.setText(Integer.toString(totalReturn));
                tvTotalLoadIn.setText(Integer.toString(totalLoadIn));
                tvTotalOpening.setText(Integer.toString(totalOpening));
                tvTotalDamage.setText(Integer.toString(totalDamaged));
            }else {
                productDetailCard.setVisibility(View.GONE);
            }

        }
    }


}
