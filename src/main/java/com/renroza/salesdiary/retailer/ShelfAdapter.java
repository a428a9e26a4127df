/*
 * Displays shelf-analysis records for a partner as a RecyclerView list with three row kinds: an
 * "Add" card, a "view all" link, and entries that show a before image with its visibility level
 * and date, plus an optional after image. getItemViewType picks the kind from each row's "type"
 * field. onCreateViewHolder inflates the matching layout, VHItem looks up only that layout's
 * views, and onBindViewHolder fills them and sets tap handlers. The tap handlers open
 * shelf-analysis fragments through AppScope, passing a Bundle with the partner, beat plan,
 * schedule and territory ids. calling_from is checked both when holders are created and when they
 * are bound, so the add card appears only for "retailer" or "distributor".
 */
package com.renroza.salesdiary.retailer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.shelfanalysis.ShelfAnalysisAddFragment;
import com.renroza.salesdiary.shelfanalysis.ShelfAnalysisDetails;
import com.renroza.salesdiary.shelfanalysis.ShelfAnalysisViewFragment;
import com.renroza.salesdiary.util.Base64Helper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ShelfAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Compared with "retailer" and "distributor" on nearly every bind and tap, so it must never be
     * null.
     */
    String calling_from;
    private Context context;
    private List<OEDataRow> shelflist;
    /**
     * Forwarded into the Bundles of the tap handlers; retailer_id must be above zero before the
     * add card opens anything.
     */
    private int retailer_id, activity_id, beatplanid, beatscheduleid,territory_id;
    /**
     * Unboxed when an add row is bound, so it must be non-null; setData never changes it.
     */
    private final Boolean allowActivity;
    /**
     * Sent only by the retailer add tap; setData never changes it.
     */
    int audit_session_id;
    /**
     * Sent only by the distributor add tap; setData never changes it.
     */
    boolean unscheduled_visit;
    /**
     * The list reference is kept as passed, so a later setData clears and refills the caller's own
     * list.
     */
    public ShelfAdapter(Context context, List<OEDataRow> shelflist, int retailer_id, int activity_id, int beatplanid,
                        int beatscheduleid,int territory_id,String calling_from,Boolean allowActivity,int audit_session_id,
                        boolean unscheduled_visit) {
        this.context = context;
        this.shelflist = shelflist;
        this.retailer_id = retailer_id;
        this.activity_id = activity_id;
        this.beatplanid = beatplanid;
        this.beatscheduleid = beatscheduleid;
        this.territory_id = territory_id;
        this.calling_from = calling_from;
        this.allowActivity = allowActivity;
        this.audit_session_id = audit_session_id;
        this.unscheduled_visit = unscheduled_visit;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;

        // The add layout is used only for "retailer" and "distributor" callers; a type 0 row from
        // any other caller gets the shelf card layout and is bound as a normal entry.
        if (viewType == 0 && (calling_from.equals("retailer") || calling_from.equals("distributor"))) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_btlactivity, parent, false);
        }else if(viewType == 2){
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_all, parent, false);
        }
        else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_shelf_analysis, parent, false);
        }
        // The view type is passed on so the holder looks up only the views that exist in the
        // inflated layout.
        return new ShelfAdapter.VHItem(v, viewType);
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position1) {
        // The listeners below capture this copy, so they act on the position the row had when it
        // was bound.
        final int position = position1;

        OEDataRow data;

        data = shelflist.get(position);

        // Same caller test as onCreateViewHolder; the holder therefore has btl_card_view and tvNew
        // set.
        if (data.hasField("type") && data.getString("type").equalsIgnoreCase("add") && (calling_from.equals("retailer") || calling_from.equals("distributor"))) {
            // When the activity is not allowed, the card is hidden and given zero-size layout
            // params so it takes no room in the row.
            if(allowActivity) {
                ((ShelfAdapter.VHItem) holder).btl_card_view.setVisibility(View.VISIBLE);
            }else {
                ((ShelfAdapter.VHItem) holder).btl_card_view.setVisibility(View.GONE);
                ((ShelfAdapter.VHItem) holder).btl_card_view.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
            }
            ((ShelfAdapter.VHItem) holder).tvNew.setText("Add");
            ((ShelfAdapter.VHItem) holder).btl_card_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Retailer callers open the add screen with the audit session id;
                        // distributor callers open the details screen with the unscheduled-visit
                        // flag instead.
                        if (retailer_id > 0 && calling_from.equals("retailer")) {
                            final Bundle bundle = new Bundle();
                            bundle.putInt("partner_id", retailer_id);
                            bundle.putInt("beatplanid", beatplanid);
                            bundle.putInt("beatscheduleid", beatscheduleid);
                            bundle.putInt("territory_id", territory_id);
                            bundle.putInt("audit_session_id", audit_session_id);
                            new AppScope(context).main().startChildFragment(new ShelfAnalysisAddFragment(), bundle, true);
                        } else if (retailer_id > 0 && calling_from.equals("distributor")) {
                            try {
                                // This inner try logs failures to MainActivity.aLog; the outer
                                // catch only prints the stack trace.
                                final Bundle bundle = new Bundle();
                                bundle.putInt("partner_id", retailer_id);
                                bundle.putBoolean("unscheduled_visit", unscheduled_visit);
                                new AppScope(context).main().startDetailFragment(new ShelfAnalysisDetails(), bundle, 0);
                            } catch (Exception e) {
                                MainActivity.aLog.error("Shelf Analysis Create Error", e);
                            }
                        } else {
                            // A retailer_id of zero or less reaches this branch, so no fragment is
                            // opened and an alert is shown instead.
                            BaseFragment.ShowAlertDialog(context, "Not Synced", "Kindly sync the retailer before adding a BTL Activity . . . ");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } else if(data.hasField("type") && data.getString("type").equalsIgnoreCase("viewAll")){
            ((ShelfAdapter.VHItem) holder).viewAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The view-all screen receives calling_from but neither activity_id nor
                    // audit_session_id.
                    Bundle bundle = new Bundle();
                    bundle.putInt("partner_id", retailer_id);
                    bundle.putInt("beatplanid", beatplanid);
                    bundle.putInt("beatscheduleid", beatscheduleid);
                    bundle.putInt("territory_id", territory_id);
                    bundle.putString("calling_from", calling_from);
                    new AppScope(context).main().startChildFragment(new ShelfAnalysisViewFragment(), bundle, true);
                }
            });
        } else {

            ((ShelfAdapter.VHItem) holder).tvBefore.setTextColor(context.getResources().getColor(R.color.colorWhite));
            // Produces the short month name, using the device's default locale.
            SimpleDateFormat monthDate = new SimpleDateFormat("MMM");
            Calendar cal = Calendar.getInstance();
            // create_date is parsed with a 12-hour "hh" pattern; only its day of month and month
            // are shown afterwards.
            String date = shelflist.get(position).getString("create_date");
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.ENGLISH);
            Date d = null;
            try {
                d = simpleDateFormat.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            cal.setTime(d);
            // Day of month, then a space, then the short month name, for example 7 followed by the
            // month abbreviation; the after date below reuses this same text.
            String bDate = cal.get(Calendar.DATE) + " " + monthDate.format(cal.getTime());

            String visibility = shelflist.get(position).getString("visibility");
            // The literal text "null" counts as missing, so the before label and date are hidden.
            if (visibility != null && !visibility.equals("null") && !visibility.isEmpty() && visibility.length() > 0) {
                // Only the first letter is upper-cased, so "medium" becomes "Medium".
                String capitalizedVisibility = visibility.substring(0, 1).toUpperCase() + visibility.substring(1);
                ((ShelfAdapter.VHItem) holder).tvBeforeVisibility.setText(capitalizedVisibility);

                // Only "low", "medium" and "high" set a color; any other value leaves the label's
                // current text color as it is.
                if (visibility.equals("low")) {
                    ((ShelfAdapter.VHItem) holder).tvBeforeVisibility.setTextColor(context.getResources().getColor(R.color.colorPink));

                } else if (visibility.equals("medium")) {
                    ((ShelfAdapter.VHItem) holder).tvBeforeVisibility.setTextColor(context.getResources().getColor(R.color.colorBlueShed));
                } else if (visibility.equals("high")) {
                    ((ShelfAdapter.VHItem) holder).tvBeforeVisibility.setTextColor(context.getResources().getColor(R.color.colorGreen));
                }
                ((VHItem) holder).tvBeforeDate.setText(bDate);
                ((ShelfAdapter.VHItem) holder).tvBeforeVisibility.setVisibility(View.VISIBLE);
                ((ShelfAdapter.VHItem) holder).tvBeforeDate.setVisibility(View.VISIBLE);
            } else {
                ((ShelfAdapter.VHItem) holder).tvBeforeVisibility.setVisibility(View.GONE);
                ((ShelfAdapter.VHItem) holder).tvBeforeDate.setVisibility(View.GONE);
            }

            // Passed only to the LazyLoad calls below; setMargins takes pixel values.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(6, 0, 6, 6);
            lp.gravity = Gravity.CENTER;

            // Use the stored image if present, otherwise fetch it lazily for synced rows
            if (shelflist.get(position).hasField("datas") && shelflist.get(position).getString("datas") != null && !shelflist.get(position).getString("datas").isEmpty()) {
                // The base64 text stored on the row is turned into a Bitmap by Base64Helper.
                String encode = shelflist.get(position).getString("datas");
                Bitmap decode = Base64Helper.getBitmapImage(context, encode);
                ((ShelfAdapter.VHItem) holder).ivActivityImage.setImageBitmap(decode);
            } else if (shelflist.get(position).hasField("sync_status") && shelflist.get(position).getInt("sync_status") == OEDatabase.SYNC_STATUS.SYNCED.ordinal()) {
                // A synced row with no stored image hands the target view, layout params, row and
                // field name "datas" to LazyLoad.
                new ShelfAnalysisAddFragment.LazyLoad(context, ((VHItem) holder).ivActivityImage, lp, shelflist.get(position), "datas").execute();
            } else {
                ((VHItem) holder).ivActivityImage.setImageBitmap(null);
                ((VHItem) holder).ivActivityImage.setBackgroundResource(R.drawable.ic_shelf);
            }

            // The after half of the card is shown only when the "feature_shelf_analysis_after"
            // module is installed and the caller is "retailer"; otherwise every after view and the
            // before label are hidden.
            if (ModulesConfig.IsInstalled("feature_shelf_analysis_after", context) && calling_from.equals("retailer")) {
                ((ShelfAdapter.VHItem) holder).tvBefore.setVisibility(View.VISIBLE);
                ((ShelfAdapter.VHItem) holder).layoutAfter.setVisibility(View.VISIBLE);
                ((ShelfAdapter.VHItem) holder).ivAfterImage.setVisibility(View.VISIBLE);
                ((ShelfAdapter.VHItem) holder).tvAfterVisibility.setVisibility(View.VISIBLE);
                ((ShelfAdapter.VHItem) holder).tvAfterDate.setVisibility(View.VISIBLE);

                // The after image follows the same order as the before image: stored data first,
                // then a lazy load for synced rows, then the placeholder icon.
                if (shelflist.get(position).hasField("after_datas") && !shelflist.get(position).getString("after_datas").isEmpty()) {
                    String encode = shelflist.get(position).getString("after_datas");
                    Bitmap decode = Base64Helper.getBitmapImage(context, encode);
                    ((ShelfAdapter.VHItem) holder).ivAfterImage.setImageBitmap(decode);
                    ((ShelfAdapter.VHItem) holder).tvAfter.setTextColor(context.getResources().getColor(R.color.colorWhite));

                    // Same null, "null" and empty checks and coloring as the before visibility
                    // label.
                    String after_visibility = shelflist.get(position).getString("after_visibility");
                    if (after_visibility != null && !after_visibility.isEmpty() && !after_visibility.equals("null") && after_visibility.length() > 0) {
                        String capitalizedVisibility = after_visibility.substring(0, 1).toUpperCase() + after_visibility.substring(1);
                        ((ShelfAdapter.VHItem) holder).tvAfterVisibility.setText(capitalizedVisibility);
                        if (after_visibility.equals("low")) {
                            ((ShelfAdapter.VHItem) holder).tvAfterVisibility.setTextColor(context.getResources().getColor(R.color.colorPink));

                        } else if (after_visibility.equals("medium")) {
                            ((ShelfAdapter.VHItem) holder).tvAfterVisibility.setTextColor(context.getResources().getColor(R.color.colorBlueShed));
                        } else if (after_visibility.equals("high")) {
                            ((ShelfAdapter.VHItem) holder).tvAfterVisibility.setTextColor(context.getResources().getColor(R.color.colorGreen));
                        }

                        ((ShelfAdapter.VHItem) holder).tvAfterDate.setText(bDate);
                    } else {
                        ((ShelfAdapter.VHItem) holder).tvAfterVisibility.setVisibility(View.GONE);
                        ((ShelfAdapter.VHItem) holder).tvAfterDate.setVisibility(View.GONE);
                    }
                } else if (shelflist.get(position).hasField("sync_status") && shelflist.get(position).getInt("sync_status") == OEDatabase.SYNC_STATUS.SYNCED.ordinal()) {
                    // Same lazy load as the before image, but reading the "after_datas" field into
                    // the after image view.
                    new ShelfAnalysisAddFragment.LazyLoad(context, ((VHItem) holder).ivAfterImage, lp, shelflist.get(position), "after_datas").execute();
                } else {
                    ((VHItem) holder).ivAfterImage.setImageBitmap(null);
                    ((VHItem) holder).ivAfterImage.setBackgroundResource(R.drawable.ic_shelf);
                }
            } else {
                ((ShelfAdapter.VHItem) holder).ivAfterImage.setVisibility(View.GONE);
                ((ShelfAdapter.VHItem) holder).layoutAfter.setVisibility(View.GONE);
                ((ShelfAdapter.VHItem) holder).tvAfterVisibility.setVisibility(View.GONE);
                ((ShelfAdapter.VHItem) holder).tvAfterDate.setVisibility(View.GONE);
                ((ShelfAdapter.VHItem) holder).tvBefore.setVisibility(View.GONE);
            }

            ((ShelfAdapter.VHItem) holder).shelf_card_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps on an entry act only for the "retailer" caller; for other callers the
                    // tap does nothing.
                    if (calling_from.equals("retailer")) {
                        final Bundle bundle = new Bundle();
                        // Reads the row's id at tap time, from the position captured at bind time.
                        bundle.putInt("id", shelflist.get(position).getInt("id"));
                        bundle.putInt("partner_id", retailer_id);
                        bundle.putInt("activity_id", activity_id);
                        bundle.putInt("beatplanid", beatplanid);
                        bundle.putInt("beatscheduleid", beatscheduleid);
                        bundle.putInt("territory_id", territory_id);
                        // "shelf_mid" is used first, then "mid"; if the row has neither, the key
                        // is left out of the Bundle.
                        if (shelflist.get(position).hasField("shelf_mid")) {
                            bundle.putString("shelf_mid", shelflist.get(position).getString("shelf_mid"));
                        } else if (shelflist.get(position).hasField("mid")) {
                            bundle.putString("shelf_mid", shelflist.get(position).getString("mid"));
                        }
                        new AppScope(context).main().startChildFragment(new ShelfAnalysisAddFragment(), bundle, false);
                    }
                }
            });
        }
    }

    // 0: add card, 2: view all link, 1: shelf analysis entry
    @Override
    public int getItemViewType(int position) {
        OEDataRow data = shelflist.get(position);
        // Rows without a "type" field, or with any value other than "add" or "viewAll", are type
        // 1.
        return ((data.hasField("type") && data.getString("type").equalsIgnoreCase("add")) ? 0
                 : (data.hasField("type") && data.getString("type").equalsIgnoreCase("viewAll"))?2:1);
    }

    @Override
    public int getItemCount() {
        // Counts every row, including add and view-all rows, since those are items in the list
        // itself.
        return shelflist.size();
    }

    /**
     * Existing list contents are replaced in place, and the given list is adopted only when none
     * was held before; allowActivity, audit_session_id and unscheduled_visit keep their
     * constructor values. notifyDataSetChanged then rebinds every row.
     */
    public void setData(Context context, List<OEDataRow> shelflist ,int retailer_id, int activity_id, int beatplanid, int beatscheduleid, int territory_id, String calling_from) {

        this.context = context;
        if (this.shelflist != null) {
            this.shelflist.clear();
            this.shelflist.addAll(shelflist);
        } else {
            this.shelflist = shelflist;
        }
        this.retailer_id = retailer_id;
        this.activity_id = activity_id;
        this.beatplanid = beatplanid;
        this.beatscheduleid = beatscheduleid;
        this.territory_id = territory_id;
        this.calling_from = calling_from;
        notifyDataSetChanged();
    }

    /**
     * Non-static, so it reads the adapter's context and calling_from while the holder is being
     * created.
     */
    public class VHItem extends RecyclerView.ViewHolder {

        private TextView tvBeforeDate, tvBeforeVisibility,tvNew;
        private CardView shelf_card_view;
        private ImageView ivActivityImage, ivAfterImage;
        private TextView tvAfter,tvBefore,tvAfterVisibility,tvAfterDate,viewAll,tvActivityType;
        private LinearLayout layoutAfter, layoutAdd;
        private RelativeLayout relAdd;
        private LinearLayout btl_card_view;

        public VHItem(View itemView, int i) {
            super(itemView);

            // These three fonts are loaded from assets again each time a holder is created; only
            // the first two and the third are applied below.
            Typeface tfDispatch = Typeface.createFromAsset(context.getAssets(),"fonts/OpenSans-SemiBold.ttf");
            Typeface tfTotalOrder = Typeface.createFromAsset(context.getAssets(),"fonts/OpenSans-Regular.ttf");
            Typeface tfTime = Typeface.createFromAsset(context.getAssets(),"fonts/OpenSans-Bold.ttf");
            // Must match the calling_from test in onCreateViewHolder. A type 0 holder for another
            // caller gets the shelf card views.
            if (i == 0 && (calling_from.equals("retailer") || calling_from.equals("distributor"))) {
                tvNew = (TextView) itemView.findViewById(R.id.tvNew);
                btl_card_view = (LinearLayout) itemView.findViewById(R.id.btl_card_view);
                layoutAdd = (LinearLayout) itemView.findViewById(R.id.layoutTakeOrder);
                tvNew.setTypeface(tfDispatch);
            }else if(i!=2){
                shelf_card_view = (CardView) itemView.findViewById(R.id.shelf_card_view);
                tvBeforeVisibility = (TextView) itemView.findViewById(R.id.tvBeforeVisibility);
                tvBeforeDate = (TextView) itemView.findViewById(R.id.tvBeforeDate);
                ivActivityImage = (ImageView) itemView.findViewById(R.id.ivActivityImage);
                ivAfterImage = (ImageView) itemView.findViewById(R.id.ivAfterImage);
                tvAfter = (TextView) itemView.findViewById(R.id.tvAfter);
                tvBefore = (TextView) itemView.findViewById(R.id.tvBefore);
                tvAfterVisibility = (TextView) itemView.findViewById(R.id.tvAfterVisibility);
                tvAfterDate = (TextView) itemView.findViewById(R.id.tvAfterDate);
                layoutAfter = (LinearLayout) itemView.findViewById(R.id.layoutAfter);
                tvBeforeVisibility.setTypeface(tfTotalOrder);
                tvBeforeDate.setTypeface(tfTime);
                tvAfterVisibility.setTypeface(tfTotalOrder);
            }else if(i == 2) {
                // The view-all layout has only this one view to look up.
                viewAll = itemView.findViewById(R.id.viewAll);
            }
        }
    }
}
