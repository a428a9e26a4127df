/*
 * Shows a partner's questionnaires as cards, followed by one extra "view all" footer row, so a
 * list of n rows gives n+1 items. getItemViewType marks only the last position as type 2, which
 * inflates the footer layout; every other position uses the card layout. Binding a card shows the
 * row's label, mandatory marker, question progress, end date and completion tick. Tapping a card
 * builds a new argument bundle from the row and the caller's bundle, then opens
 * SurveyQuestionList, or shows notAllowedReason when activity is not allowed. The footer opens
 * SurveyList with the caller's bundle, and setData swaps the rows and refreshes the whole list.
 */
package com.renroza.salesdiary.retailer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.profiling.SurveyList;
import com.renroza.salesdiary.profiling.SurveyQuestionList;

import in.renroza.base.orm.OEDataRow;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MarketAssessmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<OEDataRow> questions_list;
    private Context context;
    int retailer_id = 0, beatscheduleid = 0, beatplanid = 0;
    private final boolean allowActivity;
    String notAllowedReason;
    boolean unscheduled_visit;
    /**
     * Caller-supplied arguments: card taps read visit_id and the distributor type from it, and the
     * footer passes it to SurveyList.
     */
    Bundle bundle;

    public MarketAssessmentAdapter(Context context, List<OEDataRow> questions_list, int retailer_id, int beatscheduleid, int beatplanid, boolean allowActivity, String notAllowedReason, Bundle bundle, boolean unscheduled_visit) {
        this.context = context;
        this.questions_list = questions_list;
        this.retailer_id = retailer_id;
        this.beatscheduleid = beatscheduleid;
        this.beatplanid = beatplanid;
        this.allowActivity = allowActivity;
        this.notAllowedReason = notAllowedReason;
        this.bundle = bundle;
        this.unscheduled_visit = unscheduled_visit;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Type 2 comes only from the last position (see getItemViewType), so exactly one footer
        // view is inflated per list.
        if (viewType == 2) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_all, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_intelligence, parent, false);
        }
        // VHItem looks up only the views of the layout for its type, so footer holders leave the
        // card fields null and card holders leave viewAll null.
        return new VHItem(view, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        // Positions below the footer index map directly to rows; for example 3 rows give
        // getItemCount 4, so positions 0 to 2 bind cards and position 3 binds the footer. An empty
        // list still binds the footer at position 0.
        if (position < getItemCount() - 1) {
            // The type is compared without regard to case against the three KYC kinds, and
            // hasField keeps rows with no type on the "Profiling" branch.
            if (questions_list.get(position).hasField("type") && (questions_list.get(position).getString("type").equalsIgnoreCase("retailer kyc") || questions_list.get(position).getString("type").equalsIgnoreCase("distributor kyc") || questions_list.get(position).getString("type").equalsIgnoreCase("influencer kyc"))) {
                final VHItem intelligence_item = (VHItem) holder;
                intelligence_item.intelligence_card_view.setBackgroundColor(context.getResources().getColor(R.color.colorBlueShed));
                intelligence_item.tvType.setText("Audit");
            } else {
                final VHItem intelligence_item = (VHItem) holder;
                intelligence_item.intelligence_card_view.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
                intelligence_item.tvType.setText("Profiling");
            }
            // The score step writes tvType again: a positive score shows "Score: N", and a zero or
            // missing score leaves the label empty.
            if (questions_list.get(position).hasField("score") && questions_list.get(position).getInt("score") > 0) {
                ((VHItem) holder).tvType.setText("Score: " + questions_list.get(position).getString("score"));
            } else {
                ((VHItem) holder).tvType.setText("");
            }
            // The mandatory marker needs the field to be present and false; a row without
            // not_mandatory hides the marker.
            if (questions_list.get(position).hasField("not_mandatory") && !questions_list.get(position).getBoolean("not_mandatory")) {
                ((VHItem) holder).mandatory_lyt.setVisibility(View.VISIBLE);
            } else {
                ((VHItem) holder).mandatory_lyt.setVisibility(View.GONE);
            }
            ((VHItem) holder).tvName.setText(questions_list.get(position).getString("name"));
            // Recurring questionnaires show only the total: questionsCount 5 shows "5 Questions",
            // and 0 or a missing count shows nothing.
            if (questions_list.get(position).hasField("period") && questions_list.get(position).getString("period").equalsIgnoreCase("recurring")) {
                if (questions_list.get(position).hasField("questionsCount") && questions_list.get(position).getInt("questionsCount") > 0) {
                    ((VHItem) holder).tvQuestions.setText(questions_list.get(position).getString("questionsCount") + " Questions");
                } else {
                    ((VHItem) holder).tvQuestions.setText("");
                }
            } else {
                // Counts are compared as strings; answerCount "3" with questionsCount "5" shows
                // "3/5 Questions", while "5" and "5" show just "5 Questions".
                if (questions_list.get(position).getString("answerCount").equals(questions_list.get(position).getString("questionsCount"))) {
                    ((VHItem) holder).tvQuestions.setText(questions_list.get(position).getString("questionsCount") + " Questions");
                } else {
                    ((VHItem) holder).tvQuestions.setText(questions_list.get(position).getString("answerCount") + "/" + questions_list.get(position).getString("questionsCount") + " Questions");
                }
            }


            // No locale is given, so the month abbreviation follows the device's default language.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM");
            // an Object of calender
            Calendar calendar = Calendar.getInstance();
            String targetDateEscaped;
            targetDateEscaped = questions_list.get(position).getString("end_date");
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.ENGLISH);
            // end_date is parsed by the Date(String) constructor; the label is the day of the
            // month plus the month abbreviation, such as "7 Mar" in an English locale.
            calendar.setTime(new Date(targetDateEscaped));
            String formatedDate = calendar.get(Calendar.DATE) + " " + sdf.format(calendar.getTime());
            ((VHItem) holder).tvDate.setText(formatedDate);

            // A questionnaire with no questions never shows the tick, even though "0" would equal
            // an answerCount of "0"; otherwise the tick needs answered to equal total.
            if (questions_list.get(position).getString("questionsCount").equals("0")) {
                ((VHItem) holder).ivCompleted.setVisibility(View.GONE);
            } else {
                if (questions_list.get(position).getString("answerCount").equals(questions_list.get(position).getString("questionsCount"))) {
                    ((VHItem) holder).ivCompleted.setVisibility(View.VISIBLE);
                } else {
                    ((VHItem) holder).ivCompleted.setVisibility(View.GONE);
                }
            }
            ((VHItem) holder).intelligence_card_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // allowActivity is fixed at construction, so every card in this adapter either
                    // navigates or shows the same warning.
                    if (allowActivity) {
                        // This local Bundle hides the field of the same name, so the caller's
                        // bundle is reached only through MarketAssessmentAdapter.this.
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("allow_activity", allowActivity);
                        bundle.putBoolean("unscheduled_visit", unscheduled_visit);
                        bundle.putString("not_allowed_reason", notAllowedReason);
                        // The questionnaire, beat plan and beat schedule ids come from the tapped
                        // row, not from the ids given to the constructor.
                        bundle.putInt("questionnaire_id", questions_list.get(position).getInt("questionnaire_id"));
                        bundle.putInt("beat_plan_id", questions_list.get(position).getInt("beat_plan_id"));
                        bundle.putInt("beat_schedule_id", questions_list.get(position).getInt("beat_schedule_id"));
                        bundle.putString("type", questions_list.get(position).getString("type"));
                        if (MarketAssessmentAdapter.this.bundle != null && MarketAssessmentAdapter.this.bundle.containsKey("visit_id")) {
                            bundle.putInt("visit_id", MarketAssessmentAdapter.this.bundle.getInt("visit_id"));
                        }
                        if (questions_list.get(position).hasField("result_mid") && !questions_list.get(position).getString("result_mid").equals("")) {
                            bundle.putString("result_mid", questions_list.get(position).getString("result_mid"));
                        }
                        // Only one target id is passed, in this order of precedence: influencer,
                        // then project, then lead, with the first non-zero one winning. When all
                        // are zero or missing, the fallback is a distributor or retailer target.
                        if (questions_list.get(position).hasField("influencer_id") && questions_list.get(position).getInt("influencer_id") != 0) {
                            bundle.putInt("influencer_id", questions_list.get(position).getInt("influencer_id"));
                        } else if (questions_list.get(position).hasField("project_id") && questions_list.get(position).getInt("project_id") != 0) {
                            bundle.putInt("project_id", questions_list.get(position).getInt("project_id"));
                        } else if (questions_list.get(position).hasField("lead_id") && questions_list.get(position).getInt("lead_id") != 0) {
                            bundle.putInt("lead_id", questions_list.get(position).getInt("lead_id"));
                        } else {
                            // putAll copies every caller key and overwrites keys already set here,
                            // such as type or allow_activity, wherever the names match.
                            // return_from is written afterwards so that it stays "distributor".
                            if (MarketAssessmentAdapter.this.bundle != null && MarketAssessmentAdapter.this.bundle.containsKey("type") && MarketAssessmentAdapter.this.bundle.getString("type").equalsIgnoreCase("distributor")) {
                                bundle.putAll(MarketAssessmentAdapter.this.bundle);
                                bundle.putString("return_from", "distributor");
                            } else {
                                // This local retailer_id hides the field; the value always comes
                                // from the row.
                                int retailer_id = questions_list.get(position).getInt("retailer_id");
                                bundle.putInt("retailer_id", retailer_id);
                                bundle.putString("return_from", "retailer");
                            }
                        }
                        new AppScope(context).main().startChildFragment(new SurveyQuestionList(), bundle, true);
                    } else {
                        BaseFragment.ShowAlertDialog(context, "Warning", notAllowedReason);
                    }
                }
            });
        } else if (position == getItemCount() - 1) {
            ((VHItem) holder).viewAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The footer forwards the caller's bundle unchanged, which may be null.
                    new AppScope(context).main().startChildFragment(new SurveyList(), bundle, false);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // The extra item is the footer row.
        return this.questions_list.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == getItemCount() - 1) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Holds either the card views (type 1) or the footer link (type 2), chosen by the viewType
     * passed from onCreateViewHolder.
     */
    public class VHItem extends RecyclerView.ViewHolder {
        private LinearLayout layoutAssessment, mandatory_lyt;
        private TextView tvDate, tvQuestions, tvName;
        private CardView intelligence_card_view;
        private ImageView ivCompleted;
        private TextView viewAll, tvType;

        public VHItem(View itemView, int viewType) {
            super(itemView);
            if (viewType == 1) {
                layoutAssessment = (LinearLayout) itemView.findViewById(R.id.layoutAssessment);
                mandatory_lyt = itemView.findViewById(R.id.mandatory_lyt);
                tvDate = (TextView) itemView.findViewById(R.id.tvDate);
                tvQuestions = (TextView) itemView.findViewById(R.id.tvQuestions);
                tvName = (TextView) itemView.findViewById(R.id.tvName);
                intelligence_card_view = itemView.findViewById(R.id.intelligence_card_view);
                ivCompleted = (ImageView) itemView.findViewById(R.id.ivCompleted);
                tvType = itemView.findViewById(R.id.tvType);
                // Fonts are loaded from assets each time a card holder is created; only the
                // semi-bold and bold faces are applied below.
                Typeface face = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-SemiBold.ttf");
                Typeface faceReq = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
                Typeface faceB = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Bold.ttf");
                tvDate.setTypeface(face);
                tvQuestions.setTypeface(face);
                tvName.setTypeface(faceB);

            } else if (viewType == 2) {
                viewAll = itemView.findViewById(R.id.viewAll);
            }
        }
    }

    /**
     * When a list already exists, its contents are replaced in place, so the list object first
     * given to the constructor sees the new rows. The new reference is kept only when there was no
     * list.
     */
    public void setData(Context context, List<OEDataRow> questions_list) {
        this.context = context;
        if (this.questions_list != null) {
            this.questions_list.clear();
            this.questions_list.addAll(questions_list);
        } else {
            this.questions_list = questions_list;
        }

        // A full refresh is needed because the row count, and with it the footer position, can
        // change.
        notifyDataSetChanged();
    }
}
