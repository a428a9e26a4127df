/*
 * Shows a RecyclerView of consumer surveys for one retailer, where the caller's list carries its
 * own "add" and "viewAll" marker rows, identified by a "type" field. Every other row is a survey
 * result. getItemViewType reads the marker, onCreateViewHolder inflates the matching layout,
 * VHItem finds only that layout's views, and onBindViewHolder fills them. The add card opens the
 * consumer survey popup, view all opens BeatHistoryPage filtered to the "Consumer Survey" activity
 * type ids, and a survey card opens SurveyQuestionList for that result. Survey cards are colored
 * by error and sync state and show how many questions have been answered.
 */
package com.renroza.salesdiary.retailer;

import android.content.Context;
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

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatHistoryPage;
import com.renroza.salesdiary.homedashboard.ScheduleFragment;
import com.renroza.salesdiary.profiling.SurveyQuestionList;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;

public class ConsumerSurveyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private int retailer_id, beatplanid,beatscheduleid,territory_id;
    private final Boolean allowActivity;
    private List<OEDataRow> consumersurveylist;
    /**
     * Passed to the consumer survey popup when the add card is clicked.
     */
    private int quessionaireID;

    /**
     * Unlike in ComplaintAdapter, the add and view-all rows come from the list itself, so the list
     * must already contain them.
     */
    public ConsumerSurveyAdapter(Context context, List<OEDataRow> activityEntryList, int quessionaireID, int retailer_id, int beatplanid, int beatschedule_id, int territory_id, Boolean allowActivity,boolean unscheduled_visit) {
        this.context = context;
        this.consumersurveylist = activityEntryList;
        this.retailer_id = retailer_id;
        this.beatplanid = beatplanid;
        this.beatscheduleid = beatschedule_id;
        this.territory_id = territory_id;
        this.allowActivity = allowActivity;
        this.quessionaireID=quessionaireID;
        this.unscheduled_visit=unscheduled_visit;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_ADD) {
            view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.card_btlactivity, parent, false);
        } else if (viewType == TYPE_VIEW_ALL) {
            view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.view_all, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.card_consumer_survey, parent, false);
        }
        return new ConsumerSurveyAdapter.VHItem(view, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder mainHolder, int position) {

        // The position indexes the list directly, because getItemCount equals the list size.
        OEDataRow data = consumersurveylist.get(position);

        // This is the same test getItemViewType uses, so the holder here was built with
        // btl_card_view and tvNew.
        if (data.hasField("type") && data.getString("type").equalsIgnoreCase("add")) {

            if (allowActivity) {
                ((VHItem) mainHolder).btl_card_view.setVisibility(View.VISIBLE);

            } else {
                ((VHItem) mainHolder).btl_card_view.setVisibility(View.GONE);
                ((VHItem) mainHolder).btl_card_view.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
            }
            ((VHItem) mainHolder).tvNew.setText("Add");

            ((VHItem) mainHolder).btl_card_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Each click gets a new, empty bundle; an exception from the popup is only
                        // logged.
                        Bundle bundle = new Bundle();
                        ScheduleFragment.showConsumerSurveyPopup(context, retailer_id, quessionaireID, bundle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } else if (consumersurveylist.get(position).hasField("type") && consumersurveylist.get(position).getString("type").equalsIgnoreCase("viewAll")) {

            ((VHItem) mainHolder).viewAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        List<Integer> activityIds = new ArrayList<>();
                        BeatActivityTypeDB beatActivityTypeDB = new BeatActivityTypeDB(context);

                        // Collects the id of every beat activity type named exactly "Consumer
                        // Survey". For example, ids 4 and 9 become the string "[4, 9]" through
                        // List.toString.
                        for (OEDataRow beatActivityRow : beatActivityTypeDB.selectRaw("name = 'Consumer Survey'")) {
                            activityIds.add(beatActivityRow.getInt("id"));
                        }
                        Bundle bundle = new Bundle();
                        bundle.putInt("retailer_id", retailer_id);
                        bundle.putString("type_ids", activityIds.toString());
                        new AppScope(context).main().startChildFragment(new BeatHistoryPage(), bundle, true);
                    } catch (Exception e) {
                        // Any failure while collecting ids or opening the page is logged and
                        // reported to the user in an alert dialog.
                        e.printStackTrace();
                        BaseFragment.ShowAlertDialog(context, "Oops!!", "Failed to load Consumer Survey history . . . ");
                    }

                }
            });

        }  else {

            ((VHItem) mainHolder).tvQuestionnaireName.setText(consumersurveylist.get(position).getString("questionnaire_name"));
            ((VHItem) mainHolder).tvCustomerName.setText(consumersurveylist.get(position).getString("customer_name"));
            ((VHItem) mainHolder).completion_date.setText(OEDate.convertToDisplayDate(consumersurveylist.get(position).getString("completion_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat).substring(0,6));

            // A non-empty error turns the card pink; otherwise an unsynced row is green; otherwise
            // it is white. Each branch sets the background and all three text colors, so a
            // recycled holder does not keep the previous row's colors.
            if(consumersurveylist.get(position).hasField("error") &&  !consumersurveylist.get(position).getString("error").equalsIgnoreCase(""))
            {
                ((VHItem) mainHolder).survey_card_view.setBackgroundResource(R.drawable.shadow_pink);
                ((VHItem) mainHolder).tvQuestionnaireName.setTextColor(context.getResources().getColor(R.color.cpb_white));
                ((VHItem) mainHolder).tvCustomerName.setTextColor(context.getResources().getColor(R.color.cpb_white));
                ((VHItem) mainHolder).tvCustomerName.setTextColor(context.getResources().getColor(R.color.cpb_white));
                ((VHItem) mainHolder).completion_date.setTextColor(context.getResources().getColor(R.color.cpb_white));
            }
            else if (consumersurveylist.get(position).getInt("sync_status")== OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal())
            {
                ((VHItem) mainHolder).survey_card_view.setBackgroundResource(R.drawable.shadow_green);
                ((VHItem) mainHolder).tvQuestionnaireName.setTextColor(context.getResources().getColor(R.color.cpb_white));
                ((VHItem) mainHolder).tvCustomerName.setTextColor(context.getResources().getColor(R.color.cpb_white));
                ((VHItem) mainHolder).completion_date.setTextColor(context.getResources().getColor(R.color.cpb_white));

            }
            else
            {
                ((VHItem) mainHolder).survey_card_view.setBackgroundResource(R.drawable.shadow_white);
                ((VHItem) mainHolder).tvQuestionnaireName.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                ((VHItem) mainHolder).completion_date.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                ((VHItem) mainHolder).tvCustomerName.setTextColor(context.getResources().getColor(R.color.colorYellow));


            }

            // Percent uses integer division. For example, 7 answered out of 20 gives 700 / 20 =
            // 35, which falls in the yellow band. When total_count is 0 or below, percent stays 0,
            // the text reads "0/0", and the warning icon is shown.
            int total_count = consumersurveylist.get(position).getInt("total_count");
            int percent = 0;

            if (total_count > 0) {
                int answered_questions = consumersurveylist.get(position).getInt("answered_questions");
                percent = answered_questions * 100 / total_count;
                ((VHItem) mainHolder).progress_no.setText(answered_questions + " / " + total_count);

            } else {
                ((VHItem) mainHolder).progress_no.setText("0/0");

            }

            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 20);
            param.weight = 1;
            param.gravity = Gravity.CENTER;

            int color;
            // Below 30 shows pink with a warning icon, 30 to 99 shows yellow with a progressing
            // icon, and 100 or more shows green with a tick. The chosen color tints both the count
            // text and the icon.
            if (percent < 30) {
                ((VHItem) mainHolder).progress_img.setImageResource(R.drawable.ic_warning);
                color = R.color.pinkProgress;
            } else if (percent >= 30 && percent < 100) {
                ((VHItem) mainHolder).progress_img.setImageResource(R.drawable.ic_progressing);
                color = R.color.yellowProgress;
            } else {
                ((VHItem) mainHolder).progress_img.setImageResource(R.drawable.ic_tick_mark);
                color = R.color.greenProgress;
            }

            ((VHItem) mainHolder).progress_no.setTextColor(context.getResources().getColor(color));
            ((VHItem) mainHolder).progress_img.setColorFilter(context.getResources().getColor(color));

            ((VHItem) mainHolder).survey_card_view.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) {

                        // Sends the row's customer details, its questionnaire id and its mid as
                        // result_mid, along with the retailer and the visit flag, to
                        // SurveyQuestionList.
                        Bundle bundle = new Bundle();
                        bundle.putString("type", "survey");
                        bundle.putString("customer_name", consumersurveylist.get(position).getString("customer_name"));
                        bundle.putString("customer_mobile", consumersurveylist.get(position).getString("customer_mobile"));
                        bundle.putInt("questionnaire_id", consumersurveylist.get(position).getInt("questionnaire_id"));
                        bundle.putString("result_mid", consumersurveylist.get(position).getString("mid") );
                        bundle.putInt("retailer_id", retailer_id);
                        bundle.putBoolean("unscheduled_visit", unscheduled_visit);
                        new AppScope(context).main().startChildFragment(new SurveyQuestionList(), bundle, true);

                }
            });

        }

    }

    /**
     * Rows with no type field, or with a type other than "add" or "viewAll", are survey items.
     */
    @Override
    public int getItemViewType(int position) {

        OEDataRow current = consumersurveylist.get(position);
        int viewType = TYPE_ITEM;
        if (current.hasField("type") && current.getString("type").equalsIgnoreCase("add")) {
            viewType = TYPE_ADD;

        } else if (current.hasField("type") && current.getString("type").equalsIgnoreCase("viewAll")) {
            viewType = TYPE_VIEW_ALL;
        }
        return viewType;
    }

    @Override
    public int getItemCount() {

        // Adds no extra rows; the marker rows must already be in the list.
        return consumersurveylist.size();

    }


    /**
     * Copies the new rows into the existing list when there is one, updates the ids and redraws.
     * The questionnaire id and unscheduled_visit keep their constructor values.
     */
    public void setData(Context context, List<OEDataRow> consumersurveylist, int retailer_id,int quessionaireID, int beatplanid, int beatscheduleid, int territory_id,String name) {
        this.context = context;
        if (this.consumersurveylist != null) {
            this.consumersurveylist.clear();
            this.consumersurveylist.addAll(consumersurveylist);
        } else {
            this.consumersurveylist = consumersurveylist;
        }
        this.retailer_id = retailer_id;
        this.beatplanid = beatplanid;
        this.beatscheduleid = beatscheduleid;
        this.territory_id = territory_id;

        notifyDataSetChanged();
    }

    /**
     * Set only in the constructor and passed on to SurveyQuestionList when a survey card is
     * clicked.
     */
    boolean unscheduled_visit;
    private static final int TYPE_ADD = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_VIEW_ALL = 2;

    /**
     * Holds fields for all three layouts, but sets only those that belong to its view type; the
     * rest stay null.
     */
    public class VHItem extends RecyclerView.ViewHolder {
        private TextView tvNew, tvQuestionnaireName, tvCustomerName, progress_no, completion_date,viewAll;
        private LinearLayout btl_card_view;
        private RelativeLayout survey_card_view;
        private ImageView progress_img;

        public VHItem(View itemView, int viewType) {
            super(itemView);

            // Fonts are read from assets each time a holder is built, through the adapter's
            // context, which is why this is an inner class.
            Typeface fontSemiBold = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-SemiBold.ttf");

            Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");


            Typeface fontBold = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Bold.ttf");

            if (viewType == TYPE_ADD) {

                tvNew = itemView.findViewById(R.id.tvNew);
                btl_card_view = itemView.findViewById(R.id.btl_card_view);
                tvNew.setTypeface(fontSemiBold);

            } else if (viewType == TYPE_VIEW_ALL) {

                viewAll = itemView.findViewById(R.id.viewAll);

            } else {
                survey_card_view = itemView.findViewById(R.id.survey_card_view);
                tvCustomerName = itemView.findViewById(R.id.tvCustomerName);
                tvQuestionnaireName = itemView.findViewById(R.id.tvQuestionnaireName);
                // The progress text and icon come from the tvQuestions and ivCompleted views.
                progress_no = itemView.findViewById(R.id.tvQuestions);
                completion_date = itemView.findViewById(R.id.completion_date);
                progress_img = itemView.findViewById(R.id.ivCompleted);

                tvCustomerName.setTypeface(fontBold);
                tvQuestionnaireName.setTypeface(fontSemiBold);
                completion_date.setTypeface(fontSemiBold);
                progress_no.setTypeface(fontSemiBold);
            }
        }

    }


}
