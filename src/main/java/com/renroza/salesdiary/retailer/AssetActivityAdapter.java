/*
 * Shows a retailer's partner assets in a RecyclerView as a header card, one card per asset and a
 * trailing "view all" footer, and lets the user approve or reject pending assets through popups.
 * getItemViewType and getItemCount set the shape: position 0 is the header, the last position is
 * the footer, and the positions between are cards read from partner_asset_list at the same index.
 * Approve and reject write the new status to the local partner asset table and record a beat
 * activity. They then sync with the server in a background task and reload the rows through
 * setData, which rebinds every row. The header click adds retailer and beat keys to the shared
 * Bundle in place, and the header and footer pass that bundle to the fragments they open.
 */
package com.renroza.salesdiary.retailer;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.asset.AssetActivityDB;
import com.renroza.salesdiary.asset.AssetMasterDB;
import com.renroza.salesdiary.asset.AssetService;
import com.renroza.salesdiary.asset.PartnerAssetDB;
import com.renroza.salesdiary.asset.PartnerAssetList;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatHistoryPage;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.LogHandledExecption;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public class AssetActivityAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Retailer and beat ids are used in the header queries, in the bundle for child fragments and
     * in the beat activities written by approve and reject. A beat id of zero or less is not put
     * into the bundle under its own key.
     */
    private int retailer_id, beat_plan_id, beat_schedule_id;
    /**
     * Passed to the fragments opened from the header and footer. The header click adds keys to
     * this same object, so they are still there on later clicks. A null bundle makes the footer
     * show a "Not Synced" alert instead of navigating.
     */
    Bundle bundle;
    /**
     * Both true selects the add-asset header layout. allowActivity alone also keeps the summary
     * header visible when the retailer has no active assets. setData can change enableAdd but
     * never allowActivity.
     */
    boolean allowActivity,enableAdd;
    private Context context;
    /**
     * Rows for the asset cards. Index 0 sits under the header and is never drawn as a card.
     * setData refills this same list object rather than replacing it.
     */
    private List<OEDataRow> partner_asset_list;
    /**
     * Put into the bundle under "retailer_mid" when the header is tapped.
     */
    String retailer_mid;

    /**
     * The Boolean arguments are unboxed into boolean fields, so passing null for allowActivity or
     * enableAdd throws here. The list reference is stored as given.
     */
    public AssetActivityAdapter(Context context, List<OEDataRow> partner_asset_list, int retailer_id, int beat_plan_id, int beat_schedule_id, String retailer_mid, Boolean allowActivity, Boolean enableAdd, Bundle bundle) {
        this.context = context;
        this.partner_asset_list = partner_asset_list;
        this.retailer_id = retailer_id;
        this.beat_plan_id = beat_plan_id;
        this.beat_schedule_id = beat_schedule_id;
        this.retailer_mid = retailer_mid;
        this.allowActivity = allowActivity;
        this.enableAdd = enableAdd;
        this.bundle = bundle;
    }

    /**
     * One holder class serves all three view types. The constructor looks up only the views of the
     * layout chosen for its type, so the other fields stay null and binding code must touch only
     * the fields of the row's own type.
     */
    public class VHItem extends RecyclerView.ViewHolder {

        TextView tvNumAsset, tvAsset, tvActivitiesPerformed, tvNew, viewAll;
        RelativeLayout relAdd;
        private TextView tvAssetName,tvType,tvActivityDate;
       private LinearLayout btl_card_view;
       LinearLayout layoutAdd;
        private LinearLayout asset_card_view;
        Button btnApprove, btnReject ;
        LinearLayout approveLyt, layoutRequested, layoutApprovedAsset, layoutRejectedAsset, layoutPendingAsset, layoutEnded, layoutRenewal;

        public VHItem(View itemView, int viewType) {
            super(itemView);

            // The fonts are loaded from the app's assets each time a holder is created.
            Typeface semibold = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            Typeface regular = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
            Typeface bold = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Bold.ttf");

            // This must stay in step with onCreateViewHolder, since both test allowActivity &&
            // enableAdd. The add layout gets tvNew and layoutAdd, and the summary layout gets
            // tvNumAsset and the counters. onBindViewHolder checks whether tvNumAsset is null to
            // tell the two apart.
            if (viewType == 0) {
                if(allowActivity && enableAdd) {
                    tvNew = (TextView) itemView.findViewById(R.id.tvNew);
                    btl_card_view = (LinearLayout) itemView.findViewById(R.id.btl_card_view);
                    layoutAdd = (LinearLayout) itemView.findViewById(R.id.layoutTakeOrder);
                    tvNew.setTypeface(semibold);
                } else {
                    btl_card_view = (LinearLayout) itemView.findViewById(R.id.btl_card_view);
                    tvNumAsset = (TextView) itemView.findViewById(R.id.tvNumAsset);
                    tvAsset = (TextView) itemView.findViewById(R.id.tvAsset);
                    tvActivitiesPerformed = (TextView) itemView.findViewById(R.id.tvActivitiesPerformed);

                    tvNumAsset.setTypeface(bold);
                    tvAsset.setTypeface(bold);
                    tvActivitiesPerformed.setTypeface(bold);
                }
            } else if (viewType == 1) {
                tvAssetName = (TextView) itemView.findViewById(R.id.tvAssetName);
                tvType = (TextView) itemView.findViewById(R.id.tvType);
                tvActivityDate = (TextView) itemView.findViewById(R.id.tvActivityDate);
                asset_card_view = (LinearLayout) itemView.findViewById(R.id.asset_card_view);
                btnApprove = (Button) itemView.findViewById(R.id.btnApprove);
                btnReject = (Button) itemView.findViewById(R.id.btnReject);
                approveLyt = (LinearLayout) itemView.findViewById(R.id.approveLyt);
                layoutRequested = (LinearLayout) itemView.findViewById(R.id.layoutRequested);
                layoutApprovedAsset = (LinearLayout) itemView.findViewById(R.id.layoutApprovedAsset);
                layoutRejectedAsset = (LinearLayout) itemView.findViewById(R.id.layoutRejectedAsset);
                layoutPendingAsset = (LinearLayout) itemView.findViewById(R.id.layoutPendingAsset);
                layoutEnded = (LinearLayout) itemView.findViewById(R.id.layoutEnded);
                layoutRenewal = (LinearLayout) itemView.findViewById(R.id.layoutRenewal);

                tvActivityDate.setTypeface(regular);
                tvType.setTypeface(bold);
                tvAssetName.setTypeface(regular);
            } else if (viewType == 2) {
                // The footer needs only its link, whose click is set at bind time.
                viewAll = (TextView) itemView.findViewById(R.id.viewAll);
            }
        }
    }

    // The last position is always the "view all" footer, even when it is also position 0
    @Override
    public int getItemViewType(int position) {
        // With an empty list the count is 1, so position 0 is the footer and no header is shown.
        // With one row the count is 2: the header is at 0, the footer at 1, and there are no
        // cards.
        if (position == getItemCount() - 1) {
            return 2;
        } else if (position == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView;
        // The header layout depends on the flags at the moment the holder is created, not when it
        // is bound.
        if(viewType == 0) {
            if(allowActivity && enableAdd)
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_btlactivity, parent, false);
            else
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_added_asset, parent, false);

        } else {
            // Every view type other than 0 and 2 gets the asset card layout.
            if(viewType == 2)
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_all, parent, false);
            else
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_asset, parent, false);
        }
        return new VHItem(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder_n, int position) {
        try {
            // Every holder this adapter creates is a VHItem, so the cast holds.
            final VHItem holder = (VHItem) holder_n;

            // The view type check keeps this branch off position 0 when that position is the
            // footer, which happens with an empty list.
            if (position == 0 && getItemViewType(position) == 0) {
                // The header picks its branch from the layout it was inflated with and a fresh
                // count of active partner assets in the database, not from partner_asset_list.
                List<OEDataRow> partner_assets =  new PartnerAssetDB(context).selectRaw("active = 'true' AND partner_id = " + retailer_id);
                // This summary branch is taken only with the summary layout (tvNumAsset set) and
                // only when there is at least one active asset or activity is allowed. Example: 3
                // active assets with allowActivity false shows "3" here.
                if(holder.tvNumAsset != null && (partner_assets.size() > 0 || allowActivity)) {
                    holder.tvNumAsset.setText(String.valueOf(partner_assets.size()));
                    // Stays 0 when the count query fails or returns no row, so the text then reads
                    // "on 0 assets".
                    int count__ = 0;
                    try {
                        // Counts each partner asset once, however many activity rows it has: 5
                        // rows over 2 assets gives 2. Unlike the query above, it does not filter
                        // on active.
                        String query = "select count(distinct(partner_asset_id)) from asset_activity where partner_id = " + retailer_id;
                        Cursor c = new AssetActivityDB(context).RawQuery(query);
                        if (c.moveToFirst()) {
                            count__ = c.getInt(0);
                        }
                        c.close();
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }
                    holder.tvActivitiesPerformed.setText("Activities Performed on " + count__ + " assets");

                    // Tapping the summary opens PartnerAssetList with the retailer and beat
                    // context packed into the shared bundle.
                    holder.btl_card_view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view){
                            bundle.putString("retailer_mid", retailer_mid);
                            bundle.putBoolean("allowActivity",allowActivity);
                            // An id of zero or less is skipped rather than removed, so a key put
                            // by an earlier tap keeps its old value.
                            if(beat_schedule_id > 0)
                                bundle.putInt("beatscheduleid",beat_schedule_id);
                            if(beat_plan_id > 0)
                                bundle.putInt("beatplanid",beat_plan_id);

                            try {
                                // This key always gets beat_plan_id, even when it is zero, unlike
                                // "beatplanid" above.
                                bundle.putInt("called_from_retailer_action",beat_plan_id);

                                (new AppScope(context)).main().startChildFragment(new PartnerAssetList(), bundle, true);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    });
                } else {
                    // With the add layout, allowActivity is always true, so it gets the "Add
                    // Asset" text. The inner else is reached only by the summary layout when there
                    // are no active assets and activity is not allowed.
                    if (allowActivity) {
                        holder.tvNew.setText("Add Asset");
                        holder.btl_card_view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view){
                                // Fills the bundle the same way as the summary click and opens the
                                // same PartnerAssetList fragment.
                                bundle.putString("retailer_mid", retailer_mid);
                                bundle.putBoolean("allowActivity",allowActivity);
                                if(beat_schedule_id > 0)
                                    bundle.putInt("beatscheduleid",beat_schedule_id);
                                if(beat_plan_id > 0)
                                    bundle.putInt("beatplanid",beat_plan_id);

                                try {
                                    bundle.putInt("called_from_retailer_action",beat_plan_id);
                                    (new AppScope(context)).main().startChildFragment(new PartnerAssetList(), bundle, true);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // Zero-size layout params are set along with GONE so the header takes no
                        // space at all.
                        holder.btl_card_view.setVisibility(View.GONE);
                        holder.btl_card_view.setLayoutParams(new RelativeLayout.LayoutParams(0,0));
                    }

                }

            } else if (position < getItemCount()-1) {
                if(partner_asset_list.size() > 0) {
                    holder.tvAssetName.setText(partner_asset_list.get(position).getString("name"));
                    holder.tvType.setText(partner_asset_list.get(position).getString("type"));
                    // The background colour follows a priority order: a non-empty "error" field
                    // wins, then an unsynced row, then plain white. Example: an unsynced row with
                    // an empty error gets green.
                    if(partner_asset_list.get(position).hasField("error") && !partner_asset_list.get(position).getString("error").equalsIgnoreCase("")){
                        holder.asset_card_view.setBackgroundResource(R.drawable.shadow_pink);}
                    else if (partner_asset_list.get(position).getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                        holder.asset_card_view.setBackgroundResource(R.drawable.shadow_green);
                    } else {
                        holder.asset_card_view.setBackgroundResource(R.drawable.shadow_white);
                    }

                    // Without a create_time the date line is hidden, so a recycled card does not
                    // show the previous row's age.
                    if (partner_asset_list.get(position).getString("create_time") !=null) {
                        Calendar calendar = Calendar.getInstance();
                        // "HH" is the 24-hour field, so the stored hour is read on a 0 to 23
                        // clock.
                        String DATE_FORMAT_3 = "yyyy-MM-dd HH:mm:ss";
                        String order_date = partner_asset_list.get(position).getString("create_time");
                        SimpleDateFormat formatter_1 = new SimpleDateFormat(DATE_FORMAT_3, Locale.ENGLISH);
                        // A create_time not in this pattern throws ParseException. The outer catch
                        // takes it, so the status layouts of this card are not updated.
                        Date date = formatter_1.parse(order_date);
                        calendar.setTime(date);
                        // Gives whole days since creation, truncated. Example: created 47 hours
                        // ago gives 169,200,000 ms / 86,400,000 = 1, shown as "1 days ago". The
                        // stored time is parsed in the device's default time zone.
                        long diff = new Date().getTime() - date.getTime();
                        long days_count = diff / ( 24 * 60 * 60* 1000);
                        String days_before = days_count + " days ago";
                        holder.tvActivityDate.setText(days_before);
                        holder.tvActivityDate.setVisibility(View.VISIBLE);
                    }else {
                        holder.tvActivityDate.setVisibility(View.GONE);
                    }


                    // Status comparisons ignore case. Each branch sets all six status layouts
                    // because holders are recycled and would otherwise keep the previous row's
                    // visibility.
                    if(partner_asset_list.get(position).getString("status").equalsIgnoreCase("pending")){
                        // The approve and reject buttons appear only when the
                        // feature_approve_asset module is installed. Otherwise a pending row just
                        // shows the pending label.
                        if(ModulesConfig.IsInstalled("feature_approve_asset",context)) {
                            holder.approveLyt.setVisibility(View.VISIBLE);
                            holder.layoutRejectedAsset.setVisibility(View.GONE);
                            holder.layoutApprovedAsset.setVisibility(View.GONE);
                            holder.layoutPendingAsset.setVisibility(View.GONE);
                            holder.layoutEnded.setVisibility(View.GONE);
                            holder.layoutRenewal.setVisibility(View.GONE);
                        holder.btnApprove.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View view) throws Exception {
                                // The row is looked up by the holder's adapter position at click
                                // time rather than by the position bound here.
                                showApproveAssetPopup(context, partner_asset_list.get(holder.getAdapterPosition()));
                            }
                        });
                        holder.btnReject.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View view) throws Exception {
                                // Uses the same click-time lookup as approve, so both buttons act
                                // on the same row.
                                showRejectPopup(context, partner_asset_list.get(holder.getAdapterPosition()));
                            }
                        });}
                        else{
                            holder.layoutPendingAsset.setVisibility(View.VISIBLE);
                            holder.approveLyt.setVisibility(View.GONE);
                            holder.layoutRejectedAsset.setVisibility(View.GONE);
                            holder.layoutApprovedAsset.setVisibility(View.GONE);
                            holder.layoutEnded.setVisibility(View.GONE);
                            holder.layoutRenewal.setVisibility(View.GONE);
                        }
                    } else if(partner_asset_list.get(position).getString("status").equalsIgnoreCase("rejected")){
                        // A rejected row shows only the rejected label.
                        holder.layoutPendingAsset.setVisibility(View.GONE);
                        holder.approveLyt.setVisibility(View.GONE);
                        holder.layoutRejectedAsset.setVisibility(View.VISIBLE);
                        holder.layoutApprovedAsset.setVisibility(View.GONE);
                        holder.layoutRenewal.setVisibility(View.GONE);
                        holder.layoutEnded.setVisibility(View.GONE);
                    } else if(partner_asset_list.get(position).getString("status").equalsIgnoreCase("approved")){
                        // An approved row shows only the approved label.
                        holder.layoutPendingAsset.setVisibility(View.GONE);
                        holder.approveLyt.setVisibility(View.GONE);
                        holder.layoutRejectedAsset.setVisibility(View.GONE);
                        holder.layoutApprovedAsset.setVisibility(View.VISIBLE);
                        holder.layoutRenewal.setVisibility(View.GONE);
                        holder.layoutEnded.setVisibility(View.GONE);
                    } else if(partner_asset_list.get(position).getString("status").equalsIgnoreCase("ended")){
                        // An ended row shows only the ended label.
                        holder.layoutPendingAsset.setVisibility(View.GONE);
                        holder.approveLyt.setVisibility(View.GONE);
                        holder.layoutRejectedAsset.setVisibility(View.GONE);
                        holder.layoutApprovedAsset.setVisibility(View.GONE);
                        holder.layoutRenewal.setVisibility(View.GONE);
                        holder.layoutEnded.setVisibility(View.VISIBLE);
                    } else if(partner_asset_list.get(position).getString("status").equalsIgnoreCase("renewal")){
                        // A renewal row shows only the renewal label.
                        holder.layoutPendingAsset.setVisibility(View.GONE);
                        holder.approveLyt.setVisibility(View.GONE);
                        holder.layoutRejectedAsset.setVisibility(View.GONE);
                        holder.layoutApprovedAsset.setVisibility(View.GONE);
                        holder.layoutEnded.setVisibility(View.GONE);
                        holder.layoutRenewal.setVisibility(View.VISIBLE);
                    } else{
                        // Any other status, including an empty string, hides every status layout.
                        holder.layoutPendingAsset.setVisibility(View.GONE);
                        holder.approveLyt.setVisibility(View.GONE);
                        holder.layoutRejectedAsset.setVisibility(View.GONE);
                        holder.layoutApprovedAsset.setVisibility(View.GONE);
                        holder.layoutEnded.setVisibility(View.GONE);
                        holder.layoutRenewal.setVisibility(View.GONE);
                    }
                } else{
                    holder.asset_card_view.setVisibility(View.GONE);
                }
            } else if (position == getItemCount()-1) {
                // The footer opens BeatHistoryPage with the same bundle the header fills.
                holder.viewAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A null bundle shows an alert instead of opening the history page.
                        if(bundle != null) {
                            (new AppScope(context)).main().startChildFragment(new BeatHistoryPage(), bundle, true);
                        } else {
                            BaseFragment.ShowAlertDialog(context, "Not Synced", "Kindly sync the retailer before Asset . . . ");
                        }

                    }
                });
            }
        } catch (Exception e){
            // Any exception while binding is logged, and the row is left as far as binding got.
            e.printStackTrace();
        }
    }

    /**
     * Shows a dimmed popup for rejecting one pending partner asset with a reason and a comment. OK
     * writes the rejection locally, then syncs and reloads the list. A null row shows an alert and
     * builds no popup.
     */
    private void showRejectPopup(final Context context, final OEDataRow rowdata){
        if(rowdata == null){
            BaseFragment.ShowAlertDialog(context, "Asset Unavailable", "This Asset is No Longer Available, Please Do Master Data Sync And Try Again");
            return;
        }
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.reject_asset_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popupView,  RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        TextView okButton = (TextView) popupView.findViewById(R.id.okNumButton);
        TextView cancelButton = (TextView) popupView.findViewById(R.id.cancelNumButton);
        final ModifiedSearchableSpinner spnReason = (ModifiedSearchableSpinner) popupView. findViewById(R.id.spnReason);
        List<SpinnerObject> spinnerObjectList = new ArrayList<>();
        try {
            // Reasons come from asset master rows of type "reason". If this query fails, the
            // spinner stays empty and OK can never pass the reason check.
            List<OEDataRow> reason_assets = new AssetMasterDB(context).selectRaw("type = 'reason'");
            for (OEDataRow post: reason_assets) {
                // The value is the reason's id, which OK writes as reason_id.
                spinnerObjectList.add(new SpinnerObject(post.getInt("id"),post.getString("name")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The spinner displays each SpinnerObject through the ArrayAdapter, which uses the
        // object's toString.
        ArrayAdapter<SpinnerObject> arrayAdapter_POrgDay = new ArrayAdapter<SpinnerObject>(context, R.layout.spinner_item_newui, spinnerObjectList );
        spnReason.setAdapter(arrayAdapter_POrgDay);

        TextView asset_name = (TextView) popupView.findViewById(R.id.asset_name);
        TextView tvAssetType = (TextView) popupView.findViewById(R.id.tvAssetType);
        TextView tvAssetCode = (TextView) popupView.findViewById(R.id.tvAssetCode);
        TextView txvAssetType = (TextView) popupView.findViewById(R.id.txvAssetType);
        TextView txvAssetCode = (TextView) popupView.findViewById(R.id.txvAssetCode);
        TextView tvComment = (TextView) popupView.findViewById(R.id.tvComment);

        asset_name.setText(rowdata.getString("name"));
        tvAssetType.setText(rowdata.getString("type"));
        tvAssetCode.setText(rowdata.getString("code"));

        Typeface semibold = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-SemiBold.ttf");
        Typeface regular = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
        Typeface bold = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Bold.ttf");

        asset_name.setTypeface(bold);
        txvAssetType.setTypeface(semibold);
        tvAssetType.setTypeface(semibold);
        txvAssetCode.setTypeface(semibold);
        tvAssetCode.setTypeface(semibold);
        tvComment.setTypeface(regular);
        okButton.setTypeface(bold);
        cancelButton.setTypeface(bold);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A reason is required. The popup stays open until one is picked or the popup
                    // is cancelled.
                    if (spnReason.getSelectedItem() == null) {
                        Toast.makeText(context, "Select a reason", Toast.LENGTH_LONG).show();
                        return;
                    }
                    BeatOrdersDB od = new BeatOrdersDB(context);
                    // A "Reject" beat activity of type "Asset" is logged for this retailer and
                    // beat before the asset row is changed.
                    od.CreateBeatActivity("Reject", retailer_id,beat_plan_id,beat_schedule_id,"Asset");
                    OEValues row = new OEValues();
                    row.put("reason_id", ((SpinnerObject)spnReason.getSelectedItem()).getValue());
                    row.put("comments", tvComment.getText().toString());
                    row.put("status", "rejected");
                    row.put("approved_by", OEUser.current(context).getUserId());
                    PartnerAssetDB db_partner_asset = new PartnerAssetDB(context);
                    // The local partner asset row is keyed by the row's partner_asset_id value.
                    // approved_by is set to the current user here as well.
                    db_partner_asset.update(row, rowdata.getInt("partner_asset_id"));
                    (new AppScope(context)).main().mainframe.getForeground().setAlpha(0);
                    // The dim is cleared and the popup closed before the sync starts. onDismiss
                    // resets the alpha a second time.
                    popupWindow.dismiss();
                    // The first callable syncs beat orders and then asset activities, turning any
                    // failure into a LogHandledExecption with a message for the user. The second
                    // callable reloads the retailer's asset rows and hands them to setData, which
                    // rebinds the whole list.
                    BaseFragment.PerformBackGroundTask(context, "Syncing Partner Asset", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    try {
                                        BeatOrdersService.performSyncData(context);
                                        AssetService.performAssetActivitySync(context);
                                        return null;
                                    } catch (Exception e) {
                                        throw new LogHandledExecption("Error Occured While Accessing Server, Please Contact Support team.");
                                    }
                                }
                            }
                            , new Callable<String>() {
                                @Override
                                public String call() {
                                    setData(context, ConfigurableRetailerActionsFragment.getAssetData(context, retailer_id),retailer_id, beat_plan_id, beat_schedule_id, enableAdd);
                                    return null;
                                }
                            });
                } catch (Exception e) {
                    // Any failure from the activity log to the task start is logged and shown as a
                    // toast. If it happens before dismiss, the popup stays open.
                    e.printStackTrace();
                    Toast.makeText(context, "Enter valid Target", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Cancel writes nothing; it only clears the dim and closes the popup.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                (new AppScope(context)).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        // The popup is focusable so it receives key events such as back, which dismisses it. Every
        // dismissal, by any route, clears the dim through the listener below.
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                (new AppScope(context)).main().mainframe.getForeground().setAlpha(0);
            }
        });

        // CENTER_VERTICAL has no horizontal part, so OFFSET_X is counted from the left edge. The
        // reject popup is full width, so it spans the screen.
        int OFFSET_X = 0;
        (new AppScope(context)).main().mainframe.getForeground().setAlpha(220);
        (new AppScope(context)).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // The popup is shown from a task posted to the drawer layout's queue, after the
                // dim has been applied. The same drawer layout is the parent view for
                // showAtLocation.
                popupWindow.showAtLocation((new AppScope(context)).main().mDrawerLayout, Gravity.CENTER_VERTICAL, OFFSET_X, 0);
            }
        });
    }

    /**
     * Shows a popup for approving one pending partner asset; its reject button only closes the
     * popup. A null row shows an alert and builds no popup.
     */
    private void showApproveAssetPopup(final Context context, final OEDataRow rowdata) {
        if(rowdata == null){
            BaseFragment.ShowAlertDialog(context, "Asset Unavailable", "This Asset is No Longer Available, Please Do Master Data Sync And Try Again");
            return;
        }
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.approve_asset_popup, null);
        // The popup uses wrap-content width, so with CENTER_VERTICAL and an x offset of 0 it sits
        // at the left edge, unlike the full-width reject popup.
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        Button approveBtn = (Button) popupView.findViewById(R.id.btnApprove);
        Button rejectBtn = (Button) popupView.findViewById(R.id.btnReject);
        TextView asset_name = (TextView) popupView.findViewById(R.id.asset_name);
        TextView tvAssetType = (TextView) popupView.findViewById(R.id.tvAssetType);
        TextView tvAssetCode = (TextView) popupView.findViewById(R.id.tvAssetCode);
        TextView txvAssetType = (TextView) popupView.findViewById(R.id.txvAssetType);
        TextView txvAssetCode = (TextView) popupView.findViewById(R.id.txvAssetCode);

        asset_name.setText(rowdata.getString("name"));
        tvAssetType.setText(rowdata.getString("type"));
        tvAssetCode.setText(rowdata.getString("code"));

        Typeface semibold = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-SemiBold.ttf");
        Typeface regular = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
        Typeface bold = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Bold.ttf");

        asset_name.setTypeface(bold);
        txvAssetType.setTypeface(semibold);
        tvAssetType.setTypeface(semibold);
        txvAssetCode.setTypeface(semibold);
        tvAssetCode.setTypeface(semibold);


        approveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    BeatOrdersDB od = new BeatOrdersDB(context);
                    // Records an "Approve" beat activity, then sets status to approved and
                    // approved_by to the current user on the local row. No reason or comment is
                    // written.
                    od.CreateBeatActivity("Approve", retailer_id,beat_plan_id,beat_schedule_id,"Asset");
                    OEValues row = new OEValues();
                    row.put("status", "approved");
                    row.put("approved_by", OEUser.current(context).getUserId());
                    PartnerAssetDB db_partner_asset = new PartnerAssetDB(context);
                    // The update is keyed by partner_asset_id, the same key the reject path uses.
                    db_partner_asset.update(row, rowdata.getInt("partner_asset_id"));
                    (new AppScope(context)).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                    BaseFragment.PerformBackGroundTask(context, "Syncing Partner Asset", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    try {
                                        // Syncs partner assets only for this retailer, passed as a
                                        // one-element id list. Unlike the reject path, beat orders
                                        // and asset activities are not synced here.
                                        List<Object> partner_ids = new ArrayList<>();
                                        partner_ids.add(retailer_id);
                                        AssetService.performPartnerAssetSync(context, partner_ids);
                                        return null;
                                    } catch (Exception e) {
                                        throw new LogHandledExecption("Error Occured While Accessing Server, Please Contact Support team.");
                                    }
                                }
                            }
                            , new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    // Reloads the retailer's asset rows and rebinds the whole list
                                    // through setData, the same way the reject path does.
                                    setData(context, ConfigurableRetailerActionsFragment.getAssetData(context, retailer_id),retailer_id, beat_plan_id, beat_schedule_id, enableAdd);
                                    return null;
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                    // Failures are logged and shown as a toast. If the failure comes before
                    // dismiss, the popup stays open.
                    Toast.makeText(context, "Enter valid Target", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Despite its id, this button only cancels: it clears the dim and dismisses the popup
        // without writing anything.
        rejectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                (new AppScope(context)).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });


        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                (new AppScope(context)).main().mainframe.getForeground().setAlpha(0);
            }
        });

        // Positioning matches the reject popup: vertically centred, with x measured from the left
        // edge.
        int OFFSET_X = 0;
        (new AppScope(context)).main().mainframe.getForeground().setAlpha(220);
        (new AppScope(context)).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation((new AppScope(context)).main().mDrawerLayout, Gravity.CENTER_VERTICAL, OFFSET_X, 0);
            }
        });
    }

    @Override
    public int getItemCount() {
        // One extra slot is added for the footer, and the header takes position 0 within the
        // list's own range. Example: a list of 4 rows gives 5 items: the header at 0, cards at 1
        // to 3 and the footer at 4.
        return partner_asset_list.size() + 1;
    }

    /**
     * Replaces the rows and ids and repaints every row. The new rows are copied into the list
     * already held, so any other holder of that list object sees the change. Passing that same
     * list object in clears it and leaves it empty. allowActivity, retailer_mid and bundle keep
     * their constructor values.
     */
    public void setData(Context context, List<OEDataRow> partner_asset_list, int retailer_id, int beat_plan_id, int beat_schedule_id, Boolean enableAdd) {
        // The context is replaced too, so later queries, fonts and popups use the context given
        // here.
        this.context = context;
        if (this.partner_asset_list != null) {
            this.partner_asset_list.clear();
            this.partner_asset_list.addAll(partner_asset_list);
        } else {
            this.partner_asset_list = partner_asset_list;
        }
        this.retailer_id = retailer_id;
        this.beat_plan_id = beat_plan_id;
        this.beat_schedule_id = beat_schedule_id;
        this.enableAdd = enableAdd;
        // A full refresh: the header figures are recounted from the database and every card is
        // rebound.
        notifyDataSetChanged();
    }
}
