/*
 * Shows sale schemes as cards in a RecyclerView, with the last adapter position used as a "view
 * all" footer. Each card shows the scheme name, type and end date, and when the row carries
 * limit_points it also shows claimed, limit and used counts with a claimed-percentage bar. Tapping
 * a card opens the scheme description in a web-view popup. The footer opens SchemesList with the
 * bundle given to the constructor. setData replaces the contents and refreshes the whole list.
 */
package com.renroza.salesdiary.retailer;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.SaleScheme.SchemesList;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.combo_cart.SecondaryComboProductSelector;

import in.renroza.base.orm.OEDataRow;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class SchemesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<OEDataRow> scheme_list;
    Bundle bundle;

    /**
     * The bundle is not read here; it is handed unchanged to SchemesList when the footer is
     * tapped.
     */
    public SchemesAdapter(Context context, List<OEDataRow> scheme_list, Bundle bundle) {
        this.context = context;
        this.scheme_list = scheme_list;
        this.bundle = bundle;
    }

    /**
     * When a list already exists it is cleared and refilled in place, so the list object first
     * passed to the constructor is modified too.
     */
    public void setData(Context context, List<OEDataRow> qpsTabDataRow) {
        this.context = context;
        if (this.scheme_list != null) {
            this.scheme_list.clear();
            this.scheme_list.addAll(qpsTabDataRow);
        } else {
            this.scheme_list = qpsTabDataRow;
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        if (viewType == 1) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_scheme, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_all, parent, false);
        }
        return new VHItem(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        try {
            // Every position before the last binds a scheme card; the last one binds the footer.
            if (position < getItemCount() - 1) {
                String type = scheme_list.get(position).getString("scheme_type");
                // The claim section appears only for rows that carry limit_points; other cards
                // hide it.
                if (scheme_list.get(position).hasField("limit_points")) {
                    ((VHItem) holder).claimLayout.setVisibility(View.VISIBLE);
                    int claimed = 0;

                    // claimed defaults to 0 when the row has no such field.
                    if (scheme_list.get(position).hasField("claimed"))
                        claimed = scheme_list.get(position).getInt("claimed");

                    ((VHItem) holder).claimedProgress.setText("Claimed \n" + claimed);
                    ((VHItem) holder).limitProgress.setText("Limit \n" + scheme_list.get(position).getString("limit_points"));
                    ((VHItem) holder).usedProgress.setText("Used \n " + scheme_list.get(position).getString("used"));
                    // The bar shows claimed as a whole-number percentage of the limit using
                    // integer division, e.g. claimed 3 and limit 8 give 300 / 8 = 37. A zero limit
                    // hides the bar instead of dividing by zero.
                    if (scheme_list.get(position).hasField("limit_points") && scheme_list.get(position).getInt("limit_points") != 0) {
                        ((VHItem) holder).claimedProgressBar.setVisibility(View.VISIBLE);
                        ((VHItem) holder).claimedProgressBar.setProgress((claimed * 100) / scheme_list.get(position).getInt("limit_points"));
                    } else
                        ((VHItem) holder).claimedProgressBar.setVisibility(View.GONE);
                } else {
                    ((VHItem) holder).claimLayout.setVisibility(View.GONE);
                }

                ((VHItem) holder).tvSchemeName.setText(scheme_list.get(position).getString("name"));
                ((VHItem) holder).wholeCard.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        try {

                            // The row's description is shown in a web-view popup; any exception
                            // there is turned into a short toast.
                            SecondaryComboProductSelector.showWebViewPopup(context, scheme_list.get(position).getString("description"));
                        } catch (Exception e) {
                            Toast.makeText(context, "Failed to display scheme details", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                Calendar mCalendar = Calendar.getInstance();
                if (scheme_list.get(position).hasField("end_date")) {
                    String endDate = scheme_list.get(position).getString("end_date");
                    // The end date is parsed with the pattern yyyy-MM-dd hh:mm:ss in an English
                    // locale. A ParseException jumps to the outer catch, which skips the heading
                    // colour below.
                    mCalendar.setTime(new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.ENGLISH).parse(endDate));
                    String month_name = new SimpleDateFormat("MMMM").format(mCalendar.getTime());
                    int current_date = mCalendar.get(Calendar.DAY_OF_MONTH);

                    // Builds the upper-cased type with the day and full month name, e.g. type
                    // "qps" ending on day 5 gives "QPS ( 5 " followed by the month name and " )".
                    String start_date = "" + type.toUpperCase() + " ( " + current_date + " " + month_name + " )";
                    ((VHItem) holder).tvSchemeOfferDate.setText(start_date);
                } else {
                    ((VHItem) holder).tvSchemeOfferDate.setText("");
                }

                // Only "qps" and "vps" set a heading colour; any other type leaves the colour the
                // view already has, which for a reused holder is the previous scheme's colour.
                if (type.equals("qps")) {
                    ((VHItem) holder).layoutSchemeHeading.
                            setBackgroundColor(context.getResources().getColor(R.color.colorBlueShed));
                } else if (type.equals("vps")) {
                    ((VHItem) holder).layoutSchemeHeading.
                            setBackgroundColor(context.getResources().getColor(R.color.colorYellow));
                }
            } else if (position == getItemCount() - 1) {
                ((VHItem) holder).viewAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppScope scope = new AppScope(context);
                        scope.main().startChildFragment(new SchemesList(), bundle, true);
                    }
                });
            }
        } catch (Exception e) {
            // Any failure during binding is only printed, leaving the holder partly bound with
            // whatever it showed before.
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return scheme_list.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always the footer (type 2) and every other position is a card (type
        // 1), so an empty list has neither.
        if (position == getItemCount() - 1)
            return 2;
        else
            return 1;
    }

    /**
     * Widgets are looked up only for the holder's own view type; the other type's fields stay
     * null.
     */
    public class VHItem extends RecyclerView.ViewHolder {

        private TextView tvSchemeName;
        private CardView wholeCard;
        private TextView viewAll;
        private TextView tvSchemeOfferDate;
        private LinearLayout layoutSchemeHeading;
        LinearLayout claimLayout;
        TextView claimedProgress;
        TextView limitProgress;
        TextView usedProgress;
        ProgressBar claimedProgressBar;

        public VHItem(final View itemView, int viewType) {
            super(itemView);

            if (viewType == 1) {
                tvSchemeName = itemView.findViewById(R.id.tvSchemeName);
                tvSchemeOfferDate = itemView.findViewById(R.id.tvSchemeOfferDate);
                layoutSchemeHeading = itemView.findViewById(R.id.layoutSchemeHeading);

                claimedProgress = itemView.findViewById(R.id.claimedProgress);
                limitProgress = itemView.findViewById(R.id.limitProgress);
                usedProgress = itemView.findViewById(R.id.usedProgress);
                claimedProgressBar = itemView.findViewById(R.id.claimedProgressBar);
                claimLayout = itemView.findViewById(R.id.claimLayout);


                // The clickable whole card is the view with id retailer_card_view inside
                // card_scheme.
                wholeCard = itemView.findViewById(R.id.retailer_card_view);

                // Each createFromAsset call replaces the previous value, so only the Bold face
                // loaded last is applied to the scheme name.
                Typeface mTextFont = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-SemiBold.ttf");
                mTextFont = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");

                mTextFont = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Bold.ttf");

                tvSchemeName.setTypeface(mTextFont);

            } else if (viewType == 2) {
                viewAll = itemView.findViewById(R.id.viewAll);
            }


        }
    }
}
