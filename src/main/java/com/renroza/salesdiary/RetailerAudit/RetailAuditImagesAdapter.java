/*
 * Shows audit shelf rows in a RecyclerView and gives each row one of three layouts based on its
 * "type" field: an "add" card, a "viewAll" card, or a shelf-photo card. getItemViewType picks the
 * type and onCreateViewHolder inflates the matching layout. VHItem then looks up only the views
 * that layout contains, so onBindViewHolder must touch only the views for that same type. Shelf
 * cards show a before image with its visibility rating and date. When the shelf_config JSON
 * enables "after" and the caller is "retailer", they also show an after image. Taps open
 * RetailAuditAddImageFragment with the ids the adapter holds, and setData can replace those ids
 * along with the list.
 */
package com.renroza.salesdiary.RetailerAudit;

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

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.util.Base64Helper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class RetailAuditImagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Rows being shown. setData clears and refills this same list object when it exists, so a list
     * the caller passed in is changed in place.
     */
    private List<OEDataRow> shelflist;
    private Context context;
    /**
     * Ids forwarded in the bundles built on tap. retailer_id must be above zero before the add
     * card opens the add screen.
     */
    private int retailer_id,activity_id,beatplanid,beatscheduleid,territory_id;
    /**
     * Caller kind, compared with equals on every create and bind, so it must not be null.
     * "retailer" and "distributor" enable the add-card layout, but only "retailer" enables after
     * images and tap navigation on shelf cards.
     */
    String calling_from;
    /**
     * When false, the add card is hidden and also shrunk to zero size. Its click listener is still
     * set.
     */
    private final Boolean allowActivity;
    /**
     * Caller arguments. shelf_config is read here at construction, and both shelf_config and
     * audit_session_id are read again when a shelf card is tapped.
     */
    Bundle bundle;
    /**
     * Sent with the add-card tap. The shelf-card tap reads "audit_session_id" from the bundle
     * instead of this field.
     */
    int audit_session_id;

    /**
     * Display flags. Each stays false unless shelf_config is present and sets its key to true.
     */
    boolean showProdCategory=false,showAfterImage = false,showVisibility = false;

    public RetailAuditImagesAdapter(Context context,List<OEDataRow> shelflist,int retailer_id,int activity_id,int beatplanid, int beatscheduleid, int territory_id, String calling_from, Boolean allowActivity,int audit_session_id, Bundle bundle) {
        this.context=context;
        this.shelflist = shelflist;
        this.retailer_id=retailer_id;
        this.activity_id=activity_id;
        this.beatplanid=beatplanid;
        this.beatscheduleid=beatscheduleid;
        this.territory_id=territory_id;
        this.calling_from=calling_from;
        this.allowActivity=allowActivity;
        this.audit_session_id=audit_session_id;
        this.bundle=bundle;

        // Reads each flag only when its key exists, so {"after":true} sets only showAfterImage. A
        // bad JSON string or a non-boolean value is caught and logged. Flags read before that
        // failure keep their new values and later ones stay false.
        if(bundle.containsKey("shelf_config")){
            try{
                JSONObject jobj=new JSONObject(bundle.getString("shelf_config"));
                if(jobj.has("prod_categ"))
                    showProdCategory=jobj.getBoolean("prod_categ");
                if(jobj.has("after"))
                    showAfterImage=jobj.getBoolean("after");
                if(jobj.has("visibility"))
                    showVisibility=jobj.getBoolean("visibility");
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view;
        // Type 0 gets the add card only for retailer and distributor callers. For any other caller
        // an "add" row falls through to the shelf layout, and VHItem and onBindViewHolder use the
        // same test so they treat it as a shelf row too.
        if (viewType == 0 && (calling_from.equals("retailer") || calling_from.equals("distributor"))) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_btlactivity, parent, false);
        } else if (viewType == 2) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_all, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_shelf_analysis, parent, false);
        }

        // viewType is passed so the holder looks up the views that exist in the layout just
        // inflated.
        return new VHItem(view,viewType);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // element is used only for the add-row check. The shelf branch re-reads
        // shelflist.get(position) each time it needs the row.
        final OEDataRow element = shelflist.get(position);

        // Same test as onCreateViewHolder's add-card choice, which guarantees btl_card_view and
        // tvNew were looked up for this holder.
        if (element.hasField("type") && element.getString("type").equalsIgnoreCase("add")
                && (calling_from.equals("retailer")
                || calling_from.equals("distributor"))) {

            // GONE alone may still leave layout space, so zero-size RelativeLayout params are set
            // as well to collapse the card.
            if (allowActivity){
                ((VHItem)holder).btl_card_view.setVisibility(View.VISIBLE);
            }else{
                ((VHItem)holder).btl_card_view.setVisibility(View.GONE);
                ((VHItem)holder).btl_card_view.setLayoutParams(new RelativeLayout.LayoutParams(0,0));
            }

            ((VHItem)holder).btl_card_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Only a retailer caller with a positive id opens the add screen.
                        // Distributor callers and retailers whose id is zero or less get the "Not
                        // Synced" alert instead.
                        if(retailer_id>0 && calling_from.equals("retailer")) {
                            // This local bundle hides the adapter's bundle field inside the
                            // listener.
                            Bundle bundle = new Bundle();
                            bundle.putInt("partner_id", retailer_id);
                            bundle.putInt("beatplanid", beatplanid);
                            bundle.putInt("beatscheduleid", beatscheduleid);
                            bundle.putInt("territory_id", territory_id);
                            bundle.putInt("audit_session_id", audit_session_id);
                            new AppScope(context).main().startChildFragment(new RetailAuditAddImageFragment(), bundle, true);
                        }else{
                            // Called from this onClick, so ShowAlertDialog runs on the main thread
                            // with the adapter's context.
                            BaseFragment.ShowAlertDialog(context,"Not Synced","Kindly sync the retailer before adding a BTL Activity . . . ");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            ((VHItem)holder).tvNew.setText("Add");

        } else if (getItemViewType(position) != 2) {

            ((VHItem)holder).tvBefore.setTextColor(context.getResources().getColor(R.color.colorWhite));

            // Builds the label shown beside both visibility ratings: the day of month without
            // padding, a space, then the short month name. The name comes from MonthFormat, which
            // uses the device's default locale, while create_date is parsed with an English-locale
            // pattern.
            SimpleDateFormat MonthFormat = new SimpleDateFormat("MMM");
            Calendar cal = Calendar.getInstance();
            String dateval = shelflist.get(position).getString("create_date");
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.ENGLISH);
            Date parsed_date = null;
            try {
                parsed_date = simpleDateFormat.parse(dateval);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            cal.setTime(parsed_date);
            String date = cal.get(Calendar.DAY_OF_MONTH)+ " "+MonthFormat.format(cal.getTime());


            // The text "null" and empty strings count as no rating. A value is capitalised before
            // display, so "medium" shows as "Medium" in the blue shade. Values other than low,
            // medium or high keep the view's current text color.
            String before_visibility = shelflist.get(position).getString("visibility");
            if(before_visibility != null && !before_visibility.equals("null") && !before_visibility.equals("") && before_visibility.length() > 0) {
                String upperString = before_visibility.substring(0, 1).toUpperCase() + before_visibility.substring(1);
                ((VHItem) holder).tvBeforeVisibility.setText(upperString);
                if (before_visibility.equals("low")) {
                    ((VHItem) holder).tvBeforeVisibility.setTextColor(context.getResources().getColor(R.color.colorPink));
                } else if (before_visibility.equals("medium")) {
                    ((VHItem) holder).tvBeforeVisibility.setTextColor(context.getResources().getColor(R.color.colorBlueShed));
                } else if (before_visibility.equals("high")) {
                    ((VHItem) holder).tvBeforeVisibility.setTextColor(context.getResources().getColor(R.color.colorGreen));
                }
                ((VHItem) holder).tvBeforeDate.setText(date);
                ((VHItem) holder).tvBeforeVisibility.setVisibility(View.VISIBLE);
                ((VHItem) holder).tvBeforeDate.setVisibility(View.VISIBLE);
            }
            else{
                ((VHItem) holder).tvBeforeVisibility.setVisibility(View.GONE);
                ((VHItem) holder).tvBeforeDate.setVisibility(View.GONE);
            }
            // These params are handed to LazyLoad together with the image view it fills. The
            // margins are in pixels.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(6,0,6,6);
            layoutParams.gravity = Gravity.CENTER;

            // The image source is chosen in order. Inline Base64 "datas" is decoded at once.
            // Otherwise a synced row starts a LazyLoad for field "datas". Otherwise the ic_shelf
            // drawable is set as the background.
            if(shelflist.get(position).hasField("datas")
                    && shelflist.get(position).getString("datas")!=null
                    && !shelflist.get(position).getString("datas").equals("")) {
                String datas = shelflist.get(position).getString("datas");
                Bitmap image = Base64Helper.getBitmapImage(context, datas);
                (((VHItem) holder).ivActivityImage).setImageBitmap(image);

            }else if(shelflist.get(position).hasField("sync_status")
                    && shelflist.get(position).getInt("sync_status") == OEDatabase.SYNC_STATUS.SYNCED.ordinal()){
                new RetailAuditAddImageFragment.LazyLoad(context,((VHItem) holder).ivActivityImage,layoutParams,shelflist.get(position),"datas").execute();
            }else{
                (((VHItem) holder).ivActivityImage).setBackgroundResource(R.drawable.ic_shelf);
            }


            // The after column appears only for retailer callers with "after" enabled. Otherwise
            // the after views and the "before" label are all hidden.
            if(showAfterImage && calling_from.equals("retailer")) {

                ((VHItem) holder).tvBefore.setVisibility(View.VISIBLE);
                ((VHItem) holder).layoutAfter.setVisibility(View.VISIBLE);
                ((VHItem) holder).ivAfterImage.setVisibility(View.VISIBLE);
                ((VHItem) holder).tvAfterVisibility.setVisibility(View.VISIBLE);
                ((VHItem) holder).tvAfterDate.setVisibility(View.VISIBLE);

                // A non-empty after_datas value decides the branch.
                if(shelflist.get(position).hasField("after_datas")
                        && shelflist.get(position).getString("after_datas")!=null
                        && !shelflist.get(position).getString("after_datas").equals("")) {
                    String after_image = shelflist.get(position).getString("after_datas");
                    Bitmap after_img = Base64Helper.getBitmapImage(context, after_image);
                    (((VHItem) holder).ivAfterImage).setImageBitmap(after_img);

                    ((VHItem) holder).tvAfter.setTextColor(context.getResources().getColor(R.color.colorWhite));
                    // The after rating and date are filled only in this inline-image branch. In
                    // the lazy-load and placeholder branches these views stay visible but their
                    // text is not set here.
                    String visibility = shelflist.get(position).getString("after_visibility");
                    if(visibility!=null && !visibility.equals("") && !visibility.equals("null") && visibility.length()>0) {
                        String upperString = visibility.substring(0, 1).toUpperCase() + visibility.substring(1);
                        ((VHItem) holder).tvAfterVisibility.setText(upperString);
                        if (visibility.equals("low")) {
                            ((VHItem) holder).tvAfterVisibility.setTextColor(context.getResources().getColor(R.color.colorPink));
                        } else if (visibility.equals("medium")) {
                            ((VHItem) holder).tvAfterVisibility.setTextColor(context.getResources().getColor(R.color.colorBlueShed));
                        } else if (visibility.equals("high")) {
                            ((VHItem) holder).tvAfterVisibility.setTextColor(context.getResources().getColor(R.color.colorGreen));
                        }
                        ((VHItem) holder).tvAfterDate.setText(date);
                    }
                    else{
                        ((VHItem) holder).tvAfterVisibility.setVisibility(View.GONE);
                        ((VHItem) holder).tvAfterDate.setVisibility(View.GONE);
                    }
                }
                else if(shelflist.get(position).hasField("sync_status")
                        && shelflist.get(position).getInt("sync_status") == OEDatabase.SYNC_STATUS.SYNCED.ordinal()){
                    // Same lazy path as the before image, but it reads field "after_datas" into
                    // ivAfterImage.
                    new RetailAuditAddImageFragment.LazyLoad(context,((VHItem) holder).ivAfterImage,layoutParams,shelflist.get(position),"after_datas").execute();
                }
                else{
                    (((VHItem) holder).ivAfterImage).setBackgroundResource(R.drawable.ic_shelf);
                }

            }
            else{
                ((VHItem) holder).ivAfterImage.setVisibility(View.GONE);
                ((VHItem) holder).layoutAfter.setVisibility(View.GONE);
                ((VHItem) holder).tvAfterVisibility.setVisibility(View.GONE);
                ((VHItem) holder).tvAfterDate.setVisibility(View.GONE);
                ((VHItem) holder).tvBefore.setVisibility(View.GONE);
            }

            ((VHItem)holder).shelf_card_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only retailer callers navigate, so taps by any other caller do nothing.
                    // position is the value captured when this row was bound.
                    if (calling_from.equals("retailer")) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("id", shelflist.get(position).getInt("id"));
                        bundle.putInt("partner_id", retailer_id);
                        bundle.putInt("activity_id", activity_id);
                        bundle.putInt("beatplanid", beatplanid);
                        bundle.putInt("beatscheduleid", beatscheduleid);
                        bundle.putInt("territory_id", territory_id);

                        // Prefers "shelf_mid" and falls back to "mid". If the row has neither, the
                        // key is left out of the bundle.
                        if(shelflist.get(position).hasField("shelf_mid"))
                            bundle.putString("shelf_mid", shelflist.get(position).getString("shelf_mid"));
                        else if(shelflist.get(position).hasField("mid"))
                            bundle.putString("shelf_mid", shelflist.get(position).getString("mid"));

                        // Both values are copied from the adapter's constructor bundle, not from
                        // the audit_session_id field.
                        if(RetailAuditImagesAdapter.this.bundle.containsKey("shelf_config"))
                            bundle.putString("shelf_config",RetailAuditImagesAdapter.this.bundle.getString("shelf_config"));

                        if(RetailAuditImagesAdapter.this.bundle.containsKey("audit_session_id"))
                            bundle.putInt("audit_session_id",RetailAuditImagesAdapter.this.bundle.getInt("audit_session_id"));

                        new AppScope(context).main().startChildFragment(new RetailAuditAddImageFragment(), bundle, false);
                    }
                }
            });

        }
    }


    /**
     * Holds the views of one of the three layouts. Fields that belong to the other layouts stay
     * null. It reads context and calling_from from the adapter, which is why it is an inner class.
     */
    public class VHItem extends RecyclerView.ViewHolder {

        private LinearLayout btl_card_view, layoutAdd;
        private CardView shelf_card_view;
        private ImageView ivActivityImage,ivAfterImage;
        private TextView tvActivityType,viewAll,tvAfter,tvBefore,tvNew,tvAfterVisibility,tvBeforeVisibility,tvBeforeDate,tvAfterDate;
        private RelativeLayout relAdd;
        private LinearLayout layoutAfter;

        public VHItem(View itemView,int viewType) {
            super(itemView);

            //Font Style

            Typeface fontBold = Typeface.createFromAsset(context.getAssets(),"fonts/OpenSans-SemiBold.ttf");
            Typeface fontRegular = Typeface.createFromAsset(context.getAssets(),"fonts/OpenSans-Regular.ttf");
            Typeface fontDate = Typeface.createFromAsset(context.getAssets(),"fonts/OpenSans-Bold.ttf");


             // Must match onCreateViewHolder's branch exactly. A mismatch would cast views from
             // the wrong layout, or leave null the fields that onBindViewHolder uses.
             if (viewType == 0 && (calling_from.equals("retailer")
                    || calling_from.equals("distributor"))) {
                tvNew = (TextView) itemView.findViewById(R.id.tvNew);
                btl_card_view=(LinearLayout)itemView.findViewById(R.id.btl_card_view);
                layoutAdd = (LinearLayout) itemView.findViewById(R.id.layoutTakeOrder);
                tvNew.setTypeface(fontBold);
            } else if (viewType != 2) {
                shelf_card_view = (CardView) itemView.findViewById(R.id.shelf_card_view);
                tvBeforeVisibility=(TextView)itemView.findViewById(R.id.tvBeforeVisibility);
                tvBeforeDate = (TextView)itemView.findViewById(R.id.tvBeforeDate);
                ivActivityImage=(ImageView)itemView.findViewById(R.id.ivActivityImage);
                ivAfterImage = (ImageView)itemView.findViewById(R.id.ivAfterImage);
                tvAfter = (TextView)itemView.findViewById(R.id.tvAfter);
                tvBefore = (TextView)itemView.findViewById(R.id.tvBefore);
                tvAfterVisibility=(TextView)itemView.findViewById(R.id.tvAfterVisibility);
                tvAfterDate = (TextView)itemView.findViewById(R.id.tvAfterDate);
                layoutAfter = (LinearLayout)itemView.findViewById(R.id.layoutAfter);

                //Font Style
                tvBeforeVisibility.setTypeface(fontRegular);
                tvBeforeDate.setTypeface(fontDate);
                tvAfterVisibility.setTypeface(fontRegular);

            }else if (viewType == 2) {
                // Only looked up. onBindViewHolder sets nothing on type 2 rows.
                viewAll = (TextView) itemView.findViewById(R.id.viewAll);

            }

        }
    }

    /**
     * Compares case-insensitively: "ADD" gives 0, "viewAll" gives 2, and any other type or a
     * missing type gives 1. hasField returns a Boolean, which is unboxed with booleanValue().
     */
    @Override
    public int getItemViewType(int position) {
        final OEDataRow element = shelflist.get(position);
        return element.hasField("type").booleanValue() && element.getString("type").equalsIgnoreCase("add") ? 0 :
                (element.hasField("type").booleanValue() && element.getString("type").equalsIgnoreCase("viewAll") ? 2 : 1);
    }

    @Override
    public int getItemCount() {
        // Counts every row, including "add" and "viewAll" marker rows. shelflist must be non-null
        // here, because only setData handles a null list.
        return shelflist.size();
    }

    /**
     * Replaces the rows and ids, then rebinds every row. allowActivity, audit_session_id, bundle
     * and the shelf_config flags keep their constructor values.
     */
    public void setData(Context context,List<OEDataRow> list,int retailer_id,int activity_id,int beatplanid, int beatscheduleid, int territory_id,String calling_from)
    {
        this.context=context;
        // When a list already exists, the new rows are copied into it so the adapter keeps the
        // same list object. Otherwise the passed list is used directly.
        if(shelflist != null) {
            this.shelflist.clear();
            this.shelflist.addAll(list);
        }
        else{
            this.shelflist = list;
        }
        this.retailer_id=retailer_id;
        this.activity_id=activity_id;
        this.beatplanid=beatplanid;
        this.beatscheduleid=beatscheduleid;
        this.territory_id=territory_id;
        this.calling_from=calling_from;

        notifyDataSetChanged();
    }
}
