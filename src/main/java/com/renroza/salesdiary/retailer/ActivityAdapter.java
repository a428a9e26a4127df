/*
 * Shows a retailer's activity history in a RecyclerView: a leading card for starting a BTL
 * activity, one card per activity row, and a trailing "view all" link. getItemViewType gives
 * position 0 type 0, the last position type 2 and the rest type 1. onCreateViewHolder inflates one
 * layout per type, and VHItem looks up only that layout's views, so binding must touch only the
 * views of the type being bound. Tapping the add card either reopens an open BTL activity found in
 * beat_orders or shows a popup that creates one through BeatOrdersDB. Activity cards and the view
 * all link open other fragments through AppScope, and setData swaps in new rows and ids and
 * rebinds everything.
 */
package com.renroza.salesdiary.retailer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BTLActivityDetail;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatHistoryPage;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.utils.OEDate;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Adapter over a list of OEDataRow activities plus one extra slot, so the item count is always one
 * more than the list size.
 */
public class ActivityAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Rows read by key ("action_type", "type", "comments", "device_time", "image", "activity_id",
     * "mid"); binding reads activity_list.get(i) with the adapter position as the index.
     */
    private List<OEDataRow> activity_list;
    /**
     * retailer_id must be above zero for the add card to offer a new BTL activity; beatplanid and
     * beatscheduleid are passed to CreateBTL, and a beatscheduleid of 0 can mark the visit as
     * unscheduled.
     */
    private int retailer_id, beatplanid, beatscheduleid;
    /**
     * When false, the add card at position 0 is hidden and its click listener removed.
     */
    private boolean allowActivity = false;
    /**
     * Caller's arguments, handed as-is to BeatHistoryPage from the view all link and read for
     * "unscheduled_visit" and "visit_id" when a BTL activity is created; null makes the view all
     * link show a "Not Synced" alert instead.
     */
    Bundle bundle;

    /**
     * allowAdd is a boxed Boolean unboxed into allowActivity, so passing null throws a
     * NullPointerException here.
     */
    public ActivityAdapter(Context context, List<OEDataRow> activity_list, int retailer_id,
                           int beatplanid, int beatscheduleid, Boolean allowAdd, Bundle bundle) {
        this.context = context;
        this.activity_list = activity_list;
        this.retailer_id = retailer_id;
        this.beatplanid = beatplanid;
        this.beatscheduleid = beatscheduleid;
        this.allowActivity = allowAdd;
        this.bundle = bundle;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View view;
        // Type 0 gets the add card layout, type 2 the view all layout, and any other type, in
        // practice 1, the activity card layout.
        if (viewType == 0) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_btlactivity, viewGroup, false);

        } else if (viewType == 2) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_all, viewGroup, false);
        } else {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_activity, viewGroup, false);

        }
        // The view type is passed on so VHItem binds only the view ids present in the inflated
        // layout.
        return new VHItem(view, viewType);
    }

    /**
     * Each position is bound by its place in the list and must match getItemViewType; position 0
     * is the add card only when its view type says so. Any exception while binding is printed and
     * the row is left as it stands.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {
        try {
            // Position 0 binds the add card, positions from 1 up to the one before last bind
            // activity rows, and the last position binds the view all link. With an empty list the
            // single position 0 is typed 2, so the first test fails on its type and the view all
            // branch binds it.
            if (i == 0 && getItemViewType(i) == 0) {
                //Add Activity
                if (allowActivity) {
                    ((VHItem) viewHolder).btl_card_view.setVisibility(View.VISIBLE);
                    ((VHItem) viewHolder).tvNew.setText("Add Activity");
                    ((VHItem) viewHolder).btl_card_view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // A retailer id of zero or less falls to the "Not Synced" alert,
                                // so no BTL activity is started for it.
                                if (retailer_id > 0) {
                                    String mid = "";
                                    /*Look for a BTL activity of this retailer started today and not yet ended*/
                                    String sql = "select bo.mid from beat_orders as bo left join beat_activity_type as bat on " +
                                            "bo.type_id = bat.id where bat.action_type = 'BTL' and bo.retailer_id = " +
                                            retailer_id + " and bo.device_time LIKE '%" + OEDate.getDayBefore(0) + "%' and (bo.end_time IS NULL or bo.end_time='null')";
                                    // The SQL is built by string concatenation with retailer_id
                                    // and the date from OEDate.getDayBefore(0) matched anywhere in
                                    // device_time with LIKE; only the first matching mid is used.
                                    Cursor cData = new BeatOrdersDB(context).RawQuery(sql);
                                    if (cData.moveToFirst()) {
                                        mid = cData.getString(0);
                                    }
                                    cData.close();

                                    // mid stays empty when the cursor has no rows, which chooses
                                    // the popup for a new activity; a found mid reopens that
                                    // activity's detail fragment instead.
                                    if (!mid.equalsIgnoreCase("")) {
                                        // This local bundle shadows the adapter's field, so the
                                        // field passed to BeatHistoryPage is left unchanged.
                                        Bundle bundle = new Bundle();
                                        bundle.putString("btl_mid", mid);
                                        AppScope appScope = new AppScope(context);
                                        appScope.main().startChildFragment(new BTLActivityDetail(), bundle, true);
                                    } else {
                                        // The popup is anchored on this holder's btl_card_view,
                                        // which only a type 0 holder has.
                                        showBTLPopup(viewHolder, retailer_id);
                                    }
                                } else {
                                    BaseFragment.ShowAlertDialog(context, "Not Synced", "Kindly sync the retailer before adding a BTL Activity . . . ");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    ((VHItem) viewHolder).btl_card_view.setVisibility(View.GONE);
                    ((VHItem) viewHolder).btl_card_view.setOnClickListener(null);
                    ((VHItem) viewHolder).btl_card_view.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
                }

            } else if (i < getItemCount() - 1) {
                //Activities
                if (activity_list.size() > 1) {

                    // Rows are shown only when the list holds more than one row and the action
                    // type, compared in lower case, is shelf, btl or crud; every other row hides
                    // its card. Position i reads list index i, so with three rows positions 1 and
                    // 2 show rows 1 and 2, and row 0 is not bound as a card.
                    if (activity_list.get(i).getString("action_type").toLowerCase().equals("shelf")
                            || activity_list.get(i).getString("action_type").toLowerCase().equals("btl")
                            || activity_list.get(i).getString("action_type").toLowerCase().equals("crud")) {

                        // The activity's name, kept for the second icon switch, which can override
                        // the icon picked from action_type.
                        String actType = activity_list.get(i).getString("type");
                        ((VHItem) viewHolder).activity_card_view.setVisibility(View.VISIBLE);
                        ((VHItem) viewHolder).tvActivityType.setText(activity_list.get(i).getString("type"));
                        ((VHItem) viewHolder).tvActivityComment.setText(activity_list.get(i).getString("comments"));
                        //Set Date
                        if (activity_list.get(i).getString("device_time") != null) {
                            Calendar activityCal = Calendar.getInstance();
                            String startTime = activity_list.get(i).getString("device_time");
                            // device_time is expected as "yyyy-MM-dd HH:mm:ss". A value that does
                            // not parse throws, and the rest of this row is not bound.
                            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                            // Locale.ENGLISH keeps the parse independent of the device locale.
                            Date activityDate = sdf.parse(startTime);
                            activityCal.setTime(activityDate);

                            Date now = new Date();
                            // Elapsed milliseconds from the activity time to the moment of
                            // binding, so the text only updates when the row is rebound.
                            long diff = now.getTime() - activityDate.getTime();
                            // Integer division by 86,400,000 ms rounds down to whole days: 36
                            // hours gives "1 days ago", anything under 24 hours gives "0 days
                            // ago", and a device_time in the future gives 0 or a negative count.
                            long dayCount = diff / (24 * 60 * 60 * 1000);
                            ((VHItem) viewHolder).tvActivityDate.setText(dayCount + " days ago");
                            ((VHItem) viewHolder).tvActivityDate.setVisibility(View.VISIBLE);
                        } else {
                            ((VHItem) viewHolder).tvActivityDate.setVisibility(View.GONE);
                        }
                        ((VHItem) viewHolder).activity_card_view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("retailer_id", retailer_id);
                                // The row is read again when clicked, through the captured
                                // position i, so it reflects the list contents at click time.
                                bundle.putInt("btl_activity_id", activity_list.get(i).getInt("activity_id"));
                                bundle.putString("calling_from","retailer");
                                bundle.putString("btl_mid", activity_list.get(i).getString("mid"));

                                AppScope appScope = new AppScope(context);
                                appScope.main().startChildFragment(new BTLActivityDetail(), bundle, true);
                            }
                        });


                        String actionType = activity_list.get(i).getString("action_type");

                        // Stays -1 when action_type matches none of the cases, which selects the
                        // default icon below.
                        int id = -1;
                        // A stored image wins over every icon; the icon switches run only when
                        // "image" is null or empty.
                        if (activity_list.get(i).getString("image") != null && !activity_list.get(i).getString("image").equals("")) {
                            String imageString = activity_list.get(i).getString("image");
                            byte[] decodedString = imageString.getBytes(StandardCharsets.UTF_8);
                            Bitmap bmp_image = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                            // Base64Helper turns the image string into the bitmap shown; the
                            // colour filter is cleared so a tint left by an earlier binding of
                            // this recycled view does not cover the photo.
                            Bitmap bitmapImage = Base64Helper.getBitmapImage(context, imageString);
                            ((VHItem) viewHolder).ivActivityImage.clearColorFilter();
                            ((VHItem) viewHolder).ivActivityImage.setImageBitmap(bitmapImage);

                        } else {
                            // Lower-casing, trimming and removing spaces lets values such as "No
                            // Order" or "User Activity" match "noorder" and "useractivity".
                            switch (actionType.toLowerCase().trim().replace(" ", "")) {
                                case "btl":
                                    id = 0;
                                    break;
                                case "crud":
                                    id = 1;
                                    break;
                                case "noorder":
                                    id = 2;
                                    break;
                                case "order":
                                    id = 3;
                                    break;
                                case "useractivity":
                                    id = 4;
                                    break;
                                case "manageractivity":
                                    id = 5;
                                    break;
                            }

                            // Every icon set here is tinted with colorBillFreq using SRC_IN, so
                            // only the drawable's shape keeps its pixels and they take that
                            // colour.
                            switch (id) {
                                case 0:
                                    ((VHItem) viewHolder).ivActivityImage.setImageResource(R.drawable.activity_icon_btl);
                                    ((VHItem) viewHolder).ivActivityImage.setColorFilter(ContextCompat.getColor(context, R.color.colorBillFreq), PorterDuff.Mode.SRC_IN);

                                    break;
                                case 1:
                                    ((VHItem) viewHolder).ivActivityImage.setImageResource(R.drawable.activity_icon_create);
                                    ((VHItem) viewHolder).ivActivityImage.setColorFilter(ContextCompat.getColor(context, R.color.colorBillFreq), PorterDuff.Mode.SRC_IN);
                                    break;
                                case 2:
                                    ((VHItem) viewHolder).ivActivityImage.setImageResource(R.drawable.activity_icon_no_order);
                                    ((VHItem) viewHolder).ivActivityImage.setColorFilter(ContextCompat.getColor(context, R.color.colorBillFreq), PorterDuff.Mode.SRC_IN);
                                    break;

                                case 3:
                                    ((VHItem) viewHolder).ivActivityImage.setImageResource(R.drawable.activity_icon_order);
                                    ((VHItem) viewHolder).ivActivityImage.setColorFilter(ContextCompat.getColor(context, R.color.colorBillFreq), PorterDuff.Mode.SRC_IN);
                                    break;

                                case 4:
                                case 5:
                                    ((VHItem) viewHolder).ivActivityImage.setImageResource(R.drawable.activity_icon__user_activity);
                                    ((VHItem) viewHolder).ivActivityImage.setColorFilter(ContextCompat.getColor(context, R.color.colorBillFreq), PorterDuff.Mode.SRC_IN);
                                    break;
                                default:
                                    ((VHItem) viewHolder).ivActivityImage.setImageResource(R.drawable.activity_icon_default);
                                    ((VHItem) viewHolder).ivActivityImage.setColorFilter(ContextCompat.getColor(context, R.color.colorBillFreq), PorterDuff.Mode.SRC_IN);
                                    break;
                            }

                            int btlType = -1;
                            // Matched on the activity's name rather than its action type; the same
                            // normalisation applies, so "Gate Meeting" becomes "gatemeeting".
                            switch (actType.toLowerCase().trim().replace(" ", "")) {
                                case "gatemeeting":
                                    btlType = 0;
                                    break;
                                case "jcmeeting":
                                    btlType = 1;
                                    break;
                                case "create":
                                    btlType = 2;
                                    break;
                                case "moveretailer":
                                    btlType = 3;
                                    break;
                                case "remove":
                                    btlType = 4;
                                    break;
                                case "counterfeitproduct":
                                    btlType = 5;
                                    break;
                                case "qualitycomplaint":
                                    btlType = 6;
                                    break;
                                case "betterpricefromcompetitor":
                                    btlType = 7;
                                    break;
                                case "order":
                                    btlType = 8;
                                    break;
                            }

                            // When the name matches, the icon set by the first switch is replaced;
                            // an unmatched name keeps the icon chosen from action_type. For a row
                            // with action type "btl" and type "JC Meeting", the first switch picks
                            // the BTL icon and this one replaces it with the meeting icon.
                            switch (btlType) {
                                case 0:
                                case 1:
                                    ((VHItem) viewHolder).ivActivityImage.setImageResource(R.drawable.activity_icon_meeting);
                                    ((VHItem) viewHolder).ivActivityImage.setColorFilter(ContextCompat.getColor(context, R.color.colorBillFreq), PorterDuff.Mode.SRC_IN);

                                    break;
                                case 2:
                                    ((VHItem) viewHolder).ivActivityImage.setImageResource(R.drawable.activity_icon_create);
                                    ((VHItem) viewHolder).ivActivityImage.setColorFilter(ContextCompat.getColor(context, R.color.colorBillFreq), PorterDuff.Mode.SRC_IN);
                                    break;
                                case 3:
                                    ((VHItem) viewHolder).ivActivityImage.setImageResource(R.drawable.activity_icon_move);
                                    ((VHItem) viewHolder).ivActivityImage.setColorFilter(ContextCompat.getColor(context, R.color.colorBillFreq), PorterDuff.Mode.SRC_IN);
                                    break;
                                case 4:
                                    ((VHItem) viewHolder).ivActivityImage.setImageResource(R.drawable.activity_icon_remove);
                                    ((VHItem) viewHolder).ivActivityImage.setColorFilter(ContextCompat.getColor(context, R.color.colorBillFreq), PorterDuff.Mode.SRC_IN);
                                    break;
                                case 5:
                                case 6:
                                case 7:
                                    ((VHItem) viewHolder).ivActivityImage.setImageResource(R.drawable.activity_icon_complaint);
                                    ((VHItem) viewHolder).ivActivityImage.setColorFilter(ContextCompat.getColor(context, R.color.colorBillFreq), PorterDuff.Mode.SRC_IN);
                                    break;
                                // For an "order" name the image resource is not changed, so the
                                // icon chosen from action_type stays and is only made visible and
                                // tinted.
                                case 8:
                                    ((VHItem) viewHolder).ivActivityImage.setVisibility(View.VISIBLE);
                                    ((VHItem) viewHolder).ivActivityImage.setColorFilter(ContextCompat.getColor(context, R.color.colorBillFreq), PorterDuff.Mode.SRC_IN);
                                    break;
                            }
                        }
                    } else {
                        ((VHItem) viewHolder).activity_card_view.setVisibility(View.GONE);
                    }
                } else {
                    ((VHItem) viewHolder).activity_card_view.setVisibility(View.GONE);
                }
            } else if (i == getItemCount() - 1) {
                ((VHItem) viewHolder).viewAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The field bundle is checked when clicked, not when bound.
                        if (bundle != null) {
                            AppScope appScope = new AppScope(context);
                            appScope.main().startChildFragment(new BeatHistoryPage(), bundle, true);
                        } else {
                            BaseFragment.ShowAlertDialog(context, "Not Synced", "Kindly sync the retailer before Tertiary Order . . . ");
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The last-position test runs after the position 0 test, so when both hold, as with an
        // empty list, type 2 wins.
        int viewtype = 1;
        if (position == 0) {
            viewtype = 0;
        }
        if (position == getItemCount() - 1) {
            viewtype = 2;

        }
        return viewtype;
    }

    @Override
    public int getItemCount() {
        // One slot beyond the list size: with four rows there are five positions, 0 for the add
        // card, 1 to 3 for rows and 4 for view all.
        return this.activity_list.size() + 1;
    }

    /**
     * Shows a centred popup for choosing a BTL activity type; confirming creates the activity and
     * opens its detail, and either button removes the background dimming and closes the popup. Any
     * exception while building the popup is printed and no popup appears.
     */
    public void showBTLPopup(final RecyclerView.ViewHolder viewHolder, final int retailerId) {
        try {

            LayoutInflater _layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent because the view is owned by the PopupWindow rather than
            // by a view hierarchy.
            View customView = _layoutInflater.inflate(R.layout.btl_alert_dialog, null);
            Button s_btn_yes = (Button) customView.findViewById(R.id.yes_button);
            final ModifiedSearchableSpinner activitySpinner = (ModifiedSearchableSpinner) customView.findViewById(R.id.activity_spinner);
            TextView newuiAlertTitle = (TextView) customView.findViewById(R.id.newui_alert_title);
            TextView btlType = (TextView) customView.findViewById(R.id.btlType);

            btlType.setText(LabelConfigModel.BTLActivity+" Type");
            newuiAlertTitle.setText("Start "+ LabelConfigModel.BTLActivity);

            Button s_btn_no = (Button) customView.findViewById(R.id.no_button);

            BeatActivityTypeDB beatActivityTypeDB = new BeatActivityTypeDB(context);
            String[] whereArgs = {"BTL"};
            // Only activity types whose action_type is "BTL" are offered, ordered by their
            // sequence column ascending, as SpinnerObject id and name pairs.
            List<SpinnerObject> activityTypes = beatActivityTypeDB.SelectSpinnerData("id", "name", "action_type = ?", whereArgs, "  sequence asc");
            ArrayAdapter<SpinnerObject> adapter = new ArrayAdapter<SpinnerObject>(context, R.layout.spinner_item_newui, activityTypes);
            activitySpinner.setAdapter(adapter);
            // The loop breaks after its first pass, so it selects index 0 when the list is not
            // empty and does nothing when it is empty.
            for (SpinnerObject so : activityTypes) {
                activitySpinner.setSelection(activityTypes.indexOf(so));
                break;
            }
            // Sized to wrap its content.
            final PopupWindow popupWindow = new PopupWindow(customView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            s_btn_yes.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    BeatOrdersDB beatOrdersDB = new BeatOrdersDB(context);
                    // The selected SpinnerObject's id is cast to Integer and used to reload the
                    // type row, whose "name" is the activity type passed to CreateBTL.
                    int activityType1 = (Integer) ((SpinnerObject) activitySpinner.getSelectedItem()).getId();
                    List<OEDataRow> listActivityType = new BeatActivityTypeDB(context).select("id = ?", new String[]{activityType1 + ""});
                    String activityType = listActivityType.get(0).getString("name");
                    //check for scheduled/unscheduled retailer visit
                    try {
                        boolean isUnscheduledVisit = false;

                        // With either visit feature module installed, the caller's
                        // "unscheduled_visit" flag decides and a missing flag counts as
                        // unscheduled; otherwise the visit is unscheduled only when beatscheduleid
                        // is 0. For example, with neither module and beatscheduleid 7, the visit
                        // is scheduled.
                        if (ModulesConfig.IsInstalled("feature_retailer_visit_frequency", context) || ModulesConfig.IsInstalled("feature_show_must_visit", context)) {
                            if (bundle != null && bundle.containsKey("unscheduled_visit")) {
                                isUnscheduledVisit = bundle.getBoolean("unscheduled_visit");
                            } else
                                isUnscheduledVisit = true;
                        } else {
                            isUnscheduledVisit = beatscheduleid == 0;
                        }
                        // Defaults to 0 when the bundle is null or has no "visit_id".
                        int visitId = bundle != null && bundle.containsKey("visit_id") ? bundle.getInt("visit_id") : 0;
                        // CreateBTL returns the new activity's mid, which the detail fragment
                        // receives as "btl_mid".
                        String btlMid = beatOrdersDB.CreateBTL(activityType, retailerId, beatplanid, beatscheduleid, "BTL", isUnscheduledVisit, visitId);
                        Bundle bundle = new Bundle();
                        bundle.putInt("retailer_id", retailerId);
                        bundle.putString("activity_type", activityType);
                        bundle.putString("btl_mid", btlMid);
                        bundle.putString("calling_from","retailer");
                        AppScope appScope = new AppScope(context);
                        appScope.main().startChildFragment(new BTLActivityDetail(), bundle, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs whether or not creating the activity threw, because that failure is
                    // caught above, so the dimming is removed and the popup closed either way.
                    AppScope appScope = new AppScope(context);
                    appScope.main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                }
            });

            s_btn_no.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    AppScope appScope = new AppScope(context);
                    appScope.main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                }
            });

            // Focusable so the popup takes input while it is shown.
            popupWindow.setFocusable(true);
            int[] loc = new int[2];
            View anchorView = ((VHItem) viewHolder).btl_card_view;
            anchorView.getLocationOnScreen(loc);
            AppScope appScope = new AppScope(context);
            // Dims the main frame's foreground while the popup is open; both buttons set it back
            // to 0.
            appScope.main().mainframe.getForeground().setAlpha(220);
            popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Replaces the rows and the retailer, beat plan and schedule ids, and the context used for
     * queries and fragments; allowActivity and bundle keep their constructor values.
     */
    public void setData(Context context, List<OEDataRow> activity_list, int retailer_id, int beatplanid, int beatscheduleid) {
        this.context = context;
        // An existing list is refilled in place, so the adapter keeps holding the same list
        // object; only when it is null is the caller's list taken directly.
        if (this.activity_list != null) {
            this.activity_list.clear();
            this.activity_list.addAll(activity_list);
        } else {
            this.activity_list = activity_list;
        }
        this.retailer_id = retailer_id;
        this.beatplanid = beatplanid;
        this.beatscheduleid = beatscheduleid;
        // Rebinds every position, because the item count and the position types both depend on the
        // list size.
        this.notifyDataSetChanged();
    }

    /**
     * Inner class so it can use the adapter's context to load fonts. Only the fields for its view
     * type are assigned and the rest stay null, so a holder must be bound as the type it was
     * created with.
     */
    public class VHItem extends RecyclerView.ViewHolder {

        // Now we need a reference to the views
        private CardView activity_card_view;
        /**
         * Root of the add card, hidden and shrunk to zero size when adding is not allowed and used
         * as the popup's anchor.
         */
        private LinearLayout btl_card_view;
        private ImageView ivActivityImage;
        private TextView tvActivityType;
        private TextView tvActivityComment;
        private TextView tvActivityDate;
        private TextView viewAll;

        private RelativeLayout relAdd;
        private TextView tvNew;
        private LinearLayout layoutAdd;

        public VHItem(View view, int viewType) {
            super(view);
            // The three OpenSans typefaces are loaded from assets for each holder created,
            // whichever view type it is.
            Typeface semibold = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            Typeface regular = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
            Typeface bold = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Bold.ttf");
            // Type 0 holds the add card, type 1 an activity card and type 2 the view all link,
            // matching the layouts chosen in onCreateViewHolder.
            if (viewType == 0) {
                tvNew = (TextView) view.findViewById(R.id.tvNew);
                btl_card_view = (LinearLayout) view.findViewById(R.id.btl_card_view);
                layoutAdd = (LinearLayout) view.findViewById(R.id.layoutTakeOrder);
                tvNew.setTypeface(semibold);
            } else if (viewType == 1) {
                tvActivityType = (TextView) view.findViewById(R.id.tvActivityType);
                tvActivityComment = (TextView) view.findViewById(R.id.tvActivityComment);
                tvActivityDate = (TextView) view.findViewById(R.id.tvActivityDate);
                activity_card_view = (CardView) view.findViewById(R.id.activity_card_view);
                ivActivityImage = (ImageView) view.findViewById(R.id.ivActivityImage);

                tvActivityType.setTypeface(bold);
                tvActivityComment.setTypeface(regular);
                tvActivityDate.setTypeface(bold);
            } else if (viewType == 2) {
                // The view all holder keeps only this link, whose click listener is set during
                // binding.
                viewAll = (TextView) view.findViewById(R.id.viewAll);
            }

        }
    }
}
