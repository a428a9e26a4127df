/*
 * Binds a list of ChildTeamModel rows to RecyclerView cards, one card per team, showing name,
 * phone, level, member and child-team counts, distributors, beats, sales against target, coverage
 * and plan. onCreateViewHolder inflates rowLayout into a VHItem, which looks up and styles its
 * views. onBindViewHolder fills those views from teamCards and calls the initProgress and initPlan
 * helpers to turn raw counts into percentages and colour bands. Two module flags shape the card:
 * one is read once in the constructor and hides the targets block, the other is checked on every
 * bind and shows the primary-sales row. Click handlers set during each bind tint the card and open
 * a child fragment for the sub-team, the monthly plan or an analysis page, passing ids in a
 * Bundle.
 */
package com.renroza.salesdiary.homedashboard.team;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.custom_analysis.CustomAnalysisPage;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.homedashboard.AnalyticsFragment;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.monthlyplan.MonthlyPlan;
import com.renroza.salesdiary.salesteam.SalesTeamDB;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

/**
 * Adapter with a single view type: every position is drawn by a VHItem built from the same
 * rowLayout, and every bind casts the holder to VHItem.
 */
public class TeamAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ListItemClickListener listItemClickListener;
    /**
     * Backing data, one ChildTeamModel per card, indexed by adapter position. The constructor
     * stores the caller's list reference directly, so the caller's later changes to that list show
     * up on the next bind or count.
     */
    private List<ChildTeamModel> teamCards;
    /**
     * Layout resource inflated for each card. It must contain every view id that VHItem looks up,
     * because updateTypeface calls methods on those views straight after the lookups.
     */
    private int rowLayout;
    /**
     * Used to load font assets, colour resources, the database helpers and the AppScope
     * navigation.
     */
    private Context mContext;
    private boolean visible = true, ivVisible = true;
    SharedPreferences mPref;
    /**
     * Set once in the constructor. When true, every bound card hides its layout_targets block; a
     * later change to the module configuration is not picked up by an adapter that already exists.
     */
    private boolean hideScheduleTarget;

    /**
     * Interface to be implemented by the Activity/Fragment
     */
    public interface ListItemClickListener {
        /**
         * Receives the clicked view and the holder's position from VHItem.onClick.
         */
        void onItemClick(View view, int position);
    }

    /**
     * View holder for a team card
     */
    public class VHItem extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Views of one card, resolved once per holder so that rebinding only sets text, visibility
         * and colours.
         */
        private TextView tvTeamName;
        private TextView tvMobileText;
        private TextView tvMobile;
        private TextView tvCoverage;
        private TextView tvCoverageText;
        private TextView tvSalesHeading;
        private TextView tvPlan;
        private TextView tvSecondarySalesTarget;
        private TextView tvSecondarySalesPerformance;
        private TextView tvSecondaySalesPercentage;
        private TextView tvPrimarySalesPercentage;
        private TextView tvPrimarySalesPerformance;
        private TextView tvPrimarySalesTarget;
        private TextView tvTeamHirarchy;
        private TextView tvTotalMembers;
        private TextView tvTotalMembersText;
        private TextView tvDistributors;
        private TextView tvDistributorsText;
        private TextView tvBeats;
        private TextView tvBeatsText;
        private TextView tvChildTeam;
        private TextView tvChildTeamText;
        private TextView tvViewMore;
        private TextView tvRole;
        private Button btnLevel;


        private LinearLayout layoutViewMore;
        private LinearLayout layoutTeamStats;
        private ProgressBar progressSecondaySales;
        private ProgressBar progressPrimarySales;
        private LinearLayout layoutMember;
        private LinearLayout layoutProfile;
        private ImageView ivPhone;
        private ImageView ivViewMenu;
        private LinearLayout layoutPlan;
        private RelativeLayout relPrimary;
        private Button btnAnalysis;
        /**
         * Its background is tinted with colorOnAction by the member, plan and analysis click
         * handlers before they navigate.
         */
        private androidx.cardview.widget.CardView team_card_view;
        LinearLayout layout_targets;

        /**
         * Each view is resolved by id from the inflated row. Fonts are applied last, because
         * updateTypeface needs the fields already assigned.
         */
        public VHItem(View itemView) {
            super(itemView);
            tvTeamName = (TextView) itemView.findViewById(R.id.tvTeamName);
            tvMobileText = (TextView) itemView.findViewById(R.id.tvMobileText);
            tvMobile = (TextView) itemView.findViewById(R.id.tvMobile);
            tvCoverage = (TextView) itemView.findViewById(R.id.tvCoverage);
            tvCoverageText = (TextView) itemView.findViewById(R.id.tvCoverageText);
            tvSalesHeading = (TextView) itemView.findViewById(R.id.tvSalesHeading);
            tvPlan = (TextView) itemView.findViewById(R.id.tvPlan);
            tvSecondarySalesTarget = (TextView) itemView.findViewById(R.id.tvSecondarySalesTarget);
            tvSecondarySalesPerformance = (TextView) itemView.findViewById(R.id.tvSecondarySalesPerformance);
            tvSecondaySalesPercentage = (TextView) itemView.findViewById(R.id.tvSecondaySalesPercentage);
            tvPrimarySalesPercentage = (TextView) itemView.findViewById(R.id.tvPrimarySalesPercentage);
            tvPrimarySalesPerformance = (TextView) itemView.findViewById(R.id.tvPrimarySalesPerformance);
            tvPrimarySalesTarget = (TextView) itemView.findViewById(R.id.tvPrimarySalesTarget);
            tvTeamHirarchy = (TextView) itemView.findViewById(R.id.tvTeamHirarchy);
            tvTotalMembers = (TextView) itemView.findViewById(R.id.tvTotalMembers);
            tvTotalMembersText = (TextView) itemView.findViewById(R.id.tvTotalMembersText);
            tvDistributors = (TextView) itemView.findViewById(R.id.tvDistributors);
            tvDistributorsText = (TextView) itemView.findViewById(R.id.tvDistributorsText);
            tvBeats = (TextView) itemView.findViewById(R.id.tvBeats);
            tvBeatsText = (TextView) itemView.findViewById(R.id.tvBeatsText);
            tvChildTeam = (TextView) itemView.findViewById(R.id.tvChildTeam);
            tvChildTeamText = (TextView) itemView.findViewById(R.id.tvChildTeamText);
            tvViewMore = (TextView) itemView.findViewById(R.id.tvViewMore);
            tvRole = (TextView) itemView.findViewById(R.id.tvRole);
            btnLevel = (Button) itemView.findViewById(R.id.btnLevel);

            layoutViewMore = (LinearLayout) itemView.findViewById(R.id.layoutViewMore);
            layoutTeamStats = (LinearLayout) itemView.findViewById(R.id.layoutTeamStats);
            progressSecondaySales = (ProgressBar) itemView.findViewById(R.id.progressSecondaySales);
            progressPrimarySales = (ProgressBar) itemView.findViewById(R.id.progressPrimarySales);
            layoutMember = (LinearLayout) itemView.findViewById(R.id.layoutMember);
            layoutProfile = (LinearLayout) itemView.findViewById(R.id.layoutProfile);
            ivPhone = (ImageView) itemView.findViewById(R.id.ivPhone);
            ivViewMenu = (ImageView) itemView.findViewById(R.id.ivViewMenu);
            layoutPlan = (LinearLayout) itemView.findViewById(R.id.layoutPlan);
            relPrimary = (RelativeLayout) itemView.findViewById(R.id.relPrimary);
            btnAnalysis = (Button) itemView.findViewById(R.id.btnAnalysis);
            team_card_view=(androidx.cardview.widget.CardView)itemView.findViewById(R.id.team_card_view);
            layout_targets=(LinearLayout)itemView.findViewById(R.id.layout_targets);

            updateTypeface();
        }

        /**
         * Loads three OpenSans weights from the assets folder through the outer adapter's
         * mContext, which the constructor sets before any holder can be created. Titles, level and
         * labels get semi-bold, mobile and headings get regular, and sales figures and coverage
         * get bold. The fonts are loaded again each time a holder is created, not once per
         * adapter.
         */
        private void updateTypeface() {
            Typeface mTfSemiBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            Typeface mTfRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
            Typeface mTfBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");
            tvTeamName.setTypeface(mTfSemiBold);
            tvMobileText.setTypeface(mTfRegular);
            tvMobile.setTypeface(mTfRegular);
            btnLevel.setTypeface(mTfSemiBold);
            tvTeamHirarchy.setTypeface(mTfRegular);
            tvSalesHeading.setTypeface(mTfRegular);
            tvSecondarySalesPerformance.setTypeface(mTfBold);
            tvSecondarySalesTarget.setTypeface(mTfBold);
            tvPrimarySalesPerformance.setTypeface(mTfBold);
            tvPrimarySalesTarget.setTypeface(mTfBold);
            tvSecondaySalesPercentage.setTypeface(mTfSemiBold);
            tvPrimarySalesPercentage.setTypeface(mTfSemiBold);
            tvCoverage.setTypeface(mTfBold);
            tvCoverageText.setTypeface(mTfSemiBold);
            tvTotalMembers.setTypeface(mTfSemiBold);
            tvTotalMembersText.setTypeface(mTfSemiBold);
            tvDistributors.setTypeface(mTfSemiBold);
            tvDistributorsText.setTypeface(mTfSemiBold);
            tvBeats.setTypeface(mTfSemiBold);
            tvBeatsText.setTypeface(mTfSemiBold);
            tvChildTeam.setTypeface(mTfSemiBold);
            tvChildTeamText.setTypeface(mTfSemiBold);
            tvRole.setTypeface(mTfSemiBold);
            btnAnalysis.setTypeface(mTfRegular);
        }

        /**
         * Forwards the click to the adapter's listener, when one is set, together with this
         * holder's position.
         */
        @Override
        public void onClick(View v) {
            // Without this null check, a click on a card with no listener set would throw a
            // NullPointerException.
            if (listItemClickListener != null)
                listItemClickListener.onItemClick(v, getPosition());
        }

    }


    /**
     * Parameterized Constructor
     *
     * @param teamCards
     * @param rowLayout
     * @param mContext
     */
    public TeamAdapter(List<ChildTeamModel> teamCards, int rowLayout, Context mContext) {
        // Only stores the references here; the card views are filled later, when onBindViewHolder
        // runs for each position.
        this.teamCards = teamCards;
        this.rowLayout = rowLayout;
        this.mContext = mContext;
        mPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The module flag is read once here rather than on each bind, unlike the primary-order
        // check in onBindViewHolder.
        hideScheduleTarget = ModulesConfig.IsInstalled("feature_hide_schedule_target",mContext);
    }

    /**
     * Inflates rowLayout without attaching it to the parent; RecyclerView attaches it itself. The
     * viewType argument is ignored because there is a single card type.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
        return new VHItem(v);
    }

    /**
     * Fills a recycled card for position pos. Each branch sets both states (VISIBLE or GONE, real
     * text or "0"), so values left over from a previous team on the same holder are always
     * overwritten. The click listeners at the end are replaced on every bind and capture this pos.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int pos) {
        // An exception inside this block, for example from the database lookup, is printed and
        // stops only the remaining steps of the block. The counts, sales and listeners below are
        // still bound.
        try {

            // Both branches set the visibility, so a recycled holder never keeps the state from an
            // earlier bind.
            if(hideScheduleTarget)
            {
                ((VHItem) viewHolder).layout_targets.setVisibility(View.GONE);
            }else{
                ((VHItem) viewHolder).layout_targets.setVisibility(View.VISIBLE);
            }
            // A null level hides the level button entirely instead of showing an empty button.
            if (teamCards.get(pos).getLevel() != null){
                ((VHItem)viewHolder).btnLevel.setVisibility(View.VISIBLE);
                ((VHItem) viewHolder).btnLevel.setText(teamCards.get(pos).getLevel());}
            else
                ((VHItem) viewHolder).btnLevel.setVisibility(View.GONE);
            // Queries SalesTeamDB on every bind; the member count shown is the size of the
            // returned list, e.g. 4 rows give "4 Members".
            List<?> lstChild = new SalesTeamDB(mContext).getChildTeamMembers(teamCards.get(pos).getTeamid());
            ((VHItem) viewHolder).tvTotalMembers.setText(lstChild.size()+" Members");
            ((VHItem) viewHolder).tvChildTeam.setText(Integer.toString(teamCards.get(pos).getChildTeam()));
            ((VHItem) viewHolder).layoutProfile.setVisibility(View.GONE);
        } catch (Exception ex) {
            // Only the stack trace is printed; the card stays partly filled for the steps in the
            // block that did not run.
            ex.printStackTrace();
        }

        // Zero or negative distributor counts are both shown as "0".
        if(teamCards.get(pos).getDistributors() >0)
        {
            ((VHItem) viewHolder).tvDistributors.setText(Integer.toString(teamCards.get(pos).getDistributors()));
        }else
        {
            ((VHItem) viewHolder).tvDistributors.setText("0");
        }

        // Beats use the same rule as distributors: any value of 0 or less is shown as "0".
        if(teamCards.get(pos).getBeats() >0)
        {
            ((VHItem) viewHolder).tvBeats.setText(Integer.toString(teamCards.get(pos).getBeats()));
        }else
        {
            ((VHItem) viewHolder).tvBeats.setText("0");
        }

        // A null phone number hides both the number and the phone icon, so no empty phone row is
        // shown.
        if(teamCards.get(pos).getPhoneNo() != null)
        {
            ((VHItem) viewHolder).tvMobile.setVisibility(View.VISIBLE);
            ((VHItem) viewHolder).ivPhone.setVisibility(View.VISIBLE);
            ((VHItem) viewHolder).tvMobile.setText(teamCards.get(pos).getPhoneNo());
        }else
        {
            ((VHItem) viewHolder).tvMobile.setVisibility(View.GONE);
            ((VHItem) viewHolder).ivPhone.setVisibility(View.GONE);
        }



        ((VHItem) viewHolder).tvTeamName.setText(teamCards.get(pos).getTeamName());
        ((VHItem) viewHolder).tvMobile.setText(teamCards.get(pos).getPhoneNo());


        //For Secondary

        if(teamCards.get(pos).getSecondarySalesPerformance() >0)
        {
            ((VHItem) viewHolder).tvSecondarySalesPerformance.setText(Long.toString(teamCards.get(pos).getSecondarySalesPerformance()));
        }else
        {
            ((VHItem) viewHolder).tvSecondarySalesPerformance.setText("0");
        }


        // A target of 0 or less is shown as "0". initProgressSecondary then treats that case as
        // 0%.
        if(teamCards.get(pos).getSecondarySalesTarget() >0)
        {
            ((VHItem) viewHolder).tvSecondarySalesTarget.setText(Long.toString(teamCards.get(pos).getSecondarySalesTarget()));
        }else
        {
            ((VHItem) viewHolder).tvSecondarySalesTarget.setText("0");
        }

        // Called after both secondary figures are set, because it recolours
        // tvSecondarySalesPerformance according to the achievement band.
        initProgressSecondary(viewHolder, pos);



        // For Primary
        if (ModulesConfig.IsInstalled("module_primary_order", mContext)) {
            ((VHItem) viewHolder).tvSalesHeading.setText("Secondary / Primary Sales");
            ((VHItem) viewHolder).relPrimary.setVisibility(View.VISIBLE);
            ((VHItem) viewHolder).tvPrimarySalesPerformance.setText(Long.toString(teamCards.get(pos).getPrimarySalesPerformance()));
            ((VHItem) viewHolder).tvPrimarySalesTarget.setText(Long.toString(teamCards.get(pos).getPrimarysalesTarget()));

            // Runs only when the primary-order module is installed. Otherwise relPrimary is hidden
            // and the primary views keep whatever an earlier bind left in them.
            initProgressPrimary(viewHolder, pos);
        } else {
            ((VHItem) viewHolder).tvSalesHeading.setText("Secondary Sales");
            ((VHItem) viewHolder).relPrimary.setVisibility(View.GONE);

        }




        // Coverage and plan are computed after the sales rows. Neither depends on the sales
        // figures.
        initProgressCoverage(viewHolder, pos);
        initPlan(viewHolder, pos);



        ((VHItem) viewHolder).layoutViewMore.setOnClickListener(new View.OnClickListener() {
            // Switches the stats block between shown and hidden, and the link text between "View
            // more" and "View less".
            @Override
            public void onClick(View v) {
                // The toggle reads this card's own layoutTeamStats visibility, so a click on one
                // card is not affected by earlier clicks on other cards.
                if (((VHItem) viewHolder).layoutTeamStats.getVisibility() == View.VISIBLE) {
                    ((VHItem) viewHolder).layoutTeamStats.setVisibility(View.GONE);
                    ((VHItem) viewHolder).tvViewMore.setText("View more");
                } else {
                    ((VHItem) viewHolder).layoutTeamStats.setVisibility(View.VISIBLE);
                    ((VHItem) viewHolder).tvViewMore.setText("View less");
                }
                // This adapter-wide flag flips on each click of any card; the toggle itself does
                // not read it.
                visible = !visible;
            }
        });

        ((VHItem) viewHolder).ivViewMenu.setOnClickListener(new View.OnClickListener() {
            // Switches the same stats block as "View more" does, but leaves the "View more" label
            // text unchanged.
            @Override
            public void onClick(View view) {
                // Like "View more", this reads the card's own layoutTeamStats visibility.
                if (((VHItem) viewHolder).layoutTeamStats.getVisibility() == View.VISIBLE) {
                    ((VHItem) viewHolder).layoutTeamStats.setVisibility(View.GONE);
                } else {
                    ((VHItem) viewHolder).layoutTeamStats.setVisibility(View.VISIBLE);
                }
                // Flipped on every menu click across all cards; it is not read by the toggle
                // above.
                ivVisible = !ivVisible;
            }
        });


        ((VHItem) viewHolder).layoutMember.setOnClickListener(new View.OnClickListener() {
            // Drills into this team's sub-team by opening a new TeamFragment as a child fragment.
            @Override
            public void onClick(View v) {

                ((VHItem) viewHolder).team_card_view.setBackgroundColor(mContext.getResources().getColor(R.color.colorOnAction));
                // Reads teamCards at the pos captured at bind time, not at the holder's current
                // position.
                int userid = teamCards.get(pos).getUserId();
                Bundle bundle = new Bundle();
                bundle.putInt("userid", userid);
                bundle.putInt("team_id", teamCards.get(pos).getTeamid());
                // Appends " < " to this team's hierarchy text, so a hierarchy of "North" is passed
                // on as "North < " for the next level to extend.
                bundle.putString("hirarchy", teamCards.get(pos).getHirarchy() + " < ");

                // A new AppScope is built on each click to reach the main screen that hosts the
                // child fragment.
                new AppScope(mContext).main().startChildFragment(new TeamFragment(), bundle, true);

			}
		});

        ((VHItem) viewHolder).layoutPlan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((VHItem) viewHolder).team_card_view.setBackgroundColor(mContext.getResources().getColor(R.color.colorOnAction));
                Bundle bundle3 = new Bundle();
                bundle3.putInt("team_id", teamCards.get(pos).getTeamid());
                new AppScope(mContext).main().startChildFragment(new MonthlyPlan(), bundle3, true);
            }
        });

        ((VHItem) viewHolder).btnAnalysis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((VHItem) viewHolder).team_card_view.setBackgroundColor(mContext.getResources().getColor(R.color.colorOnAction));
                Bundle bundle2 = new Bundle();
                bundle2.putInt("team_id", teamCards.get(pos).getTeamid());
                bundle2.putInt("member_id", teamCards.get(pos).getUserId());
                bundle2.putBoolean("call_from_team",true);

                // Stays null when the select throws, which makes the check below fall through to
                // AnalyticsFragment.
                List<OEDataRow> lstApp = null;
                try {
                    lstApp = new ApplicationDB(mContext).select();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Use the configurable analysis page when the app config defines one
                if (lstApp != null && lstApp.size() > 0 && lstApp.get(0).hasField("config_json")
                        && lstApp.get(0).getJSON("config_json").has("analysis")) {
                    new AppScope(mContext).main().startChildFragment(new CustomAnalysisPage(), bundle2, true);
                }
                else{
                    // The default is used when there are no rows, when the select fails, or when
                    // the config has no analysis entry.
                    new AppScope(mContext).main().startChildFragment(new AnalyticsFragment(), bundle2, true);
                }
            }
        });

	}

    /**
     * Sets the secondary percentage text, the progress bar and the colour band. The percentage is
     * computed in long arithmetic before it is stored as a float, so the fraction is dropped: 2 of
     * 3 gives 200 / 3 = 66, shown as "66%".
     */
    private void initProgressSecondary(RecyclerView.ViewHolder viewHolder, int position) {
        long quantityTargetSecondary = teamCards.get(position).getSecondarySalesTarget();
        long quantityAchievedSecondary = teamCards.get(position).getSecondarySalesPerformance();

        String percentText = "";
        // When either the target or the achievement is 0 or less, the else branch shows "0%" with
        // an empty red bar, so the division never runs with a zero divisor.
        if (quantityTargetSecondary > 0 && quantityAchievedSecondary > 0) {
            // Worked example: 37 achieved against a target of 50 gives 3700 / 50 = 74, so the card
            // shows "74%" and a progress of 74.
            float quantityValueSecondary = quantityAchievedSecondary * 100 / quantityTargetSecondary;
            percentText = Math.round(quantityValueSecondary) + "%";

            ((VHItem) viewHolder).tvSecondaySalesPercentage.setText(percentText);
            ((VHItem) viewHolder).progressSecondaySales.setProgress((int) quantityValueSecondary);

                // The bands are: at least 75% of target is green, above 50% is yellow, and
                // anything else is red. With a target of 50, an achievement of 37 is yellow (above
                // 25, below 37.5), and exactly 25 is red because the yellow test is strict.
                if (quantityAchievedSecondary >= (0.75 * Double.valueOf(quantityTargetSecondary))) {
                    ((VHItem) viewHolder).tvSecondaySalesPercentage.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                    ((VHItem) viewHolder).progressSecondaySales.setProgressTintList(ColorStateList.valueOf(mContext.getResources().getColor(R.color.colorGreen)));
                    ((VHItem) viewHolder).tvSecondarySalesPerformance.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                } else if (quantityAchievedSecondary > (0.5 * Double.valueOf(quantityTargetSecondary))) {
                    ((VHItem) viewHolder).tvSecondaySalesPercentage.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                    ((VHItem) viewHolder).progressSecondaySales.setProgressTintList(ColorStateList.valueOf(mContext.getResources().getColor(R.color.colorYellow)));
                    ((VHItem) viewHolder).tvSecondarySalesPerformance.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                } else {
                    ((VHItem) viewHolder).tvSecondaySalesPercentage.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                    ((VHItem) viewHolder).progressSecondaySales.setProgressTintList(ColorStateList.valueOf(mContext.getResources().getColor(R.color.colorRed)));
                    ((VHItem) viewHolder).tvSecondarySalesPerformance.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                }
        } else {
            ((VHItem) viewHolder).tvSecondaySalesPercentage.setText("0%");
            ((VHItem) viewHolder).tvSecondaySalesPercentage.setTextColor(mContext.getResources().getColor(R.color.colorProgressBar));
            ((VHItem) viewHolder).progressSecondaySales.setProgress(0);
            ((VHItem) viewHolder).progressSecondaySales.setProgressTintList(ColorStateList.valueOf(mContext.getResources().getColor(R.color.colorRed)));
            ((VHItem) viewHolder).tvSecondarySalesPerformance.setTextColor(mContext.getResources().getColor(R.color.colorRed));
        }
    }

    /**
     * Same computation and colour bands as initProgressSecondary, applied to the primary figures.
     * For example, 80 achieved of 100 gives "80%" in green, and 150 of 100 gives "150%" with
     * progress set to 150.
     */
    private void initProgressPrimary(RecyclerView.ViewHolder viewHolder, int position) {
        long quantityTarget = teamCards.get(position).getPrimarysalesTarget();
        long quantityAchieved = teamCards.get(position).getPrimarySalesPerformance();

        String percentText = "";
        // A non-positive target or achievement skips the division and shows "0%" with the
        // percentage text in colorProgressBar and a red bar.
        if (quantityTarget > 0 && quantityAchieved > 0) {
            float quantityValue = quantityAchieved * 100 / quantityTarget;
            percentText = Math.round(quantityValue) + "%";

            ((VHItem) viewHolder).tvPrimarySalesPercentage.setText(percentText);
            ((VHItem) viewHolder).progressPrimarySales.setProgress((int) quantityValue);

            // The threshold is compared against a double copy of the target, so 0.75 of an odd
            // target keeps its fraction. For a target of 5, an achievement of 4 is green (4 ≥
            // 3.75) and 3 is yellow (3 > 2.5).
            if (quantityAchieved >= (0.75 * Double.valueOf(quantityTarget))) {
                ((VHItem) viewHolder).tvPrimarySalesPercentage.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                ((VHItem) viewHolder).progressPrimarySales.setProgressTintList(ColorStateList.valueOf(mContext.getResources().getColor(R.color.colorGreen)));
                ((VHItem) viewHolder).tvPrimarySalesPerformance.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
            } else if (quantityAchieved > (0.5 * Double.valueOf(quantityTarget))) {
                ((VHItem) viewHolder).tvPrimarySalesPercentage.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                ((VHItem) viewHolder).progressPrimarySales.setProgressTintList(ColorStateList.valueOf(mContext.getResources().getColor(R.color.colorYellow)));
                ((VHItem) viewHolder).tvPrimarySalesPerformance.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
            } else {
                ((VHItem) viewHolder).tvPrimarySalesPercentage.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                ((VHItem) viewHolder).progressPrimarySales.setProgressTintList(ColorStateList.valueOf(mContext.getResources().getColor(R.color.colorRed)));
                ((VHItem) viewHolder).tvPrimarySalesPerformance.setTextColor(mContext.getResources().getColor(R.color.colorRed));
            }
        } else {
            ((VHItem) viewHolder).tvPrimarySalesPercentage.setText("0%");
            ((VHItem) viewHolder).tvPrimarySalesPercentage.setTextColor(mContext.getResources().getColor(R.color.colorProgressBar));
            ((VHItem) viewHolder).progressPrimarySales.setProgress(0);
            ((VHItem) viewHolder).progressPrimarySales.setProgressTintList(ColorStateList.valueOf(mContext.getResources().getColor(R.color.colorRed)));
            ((VHItem) viewHolder).tvPrimarySalesPerformance.setTextColor(mContext.getResources().getColor(R.color.colorRed));
        }
    }

    /**
     * Shows scheduled days as a share of total working days, capped at "100%". For example, 18 of
     * 24 days gives 1800 / 24 = 75, so the card shows "75%".
     */
    private void initPlan(RecyclerView.ViewHolder viewHolder, int position) {
        String quantityInPercentage = "";
        try {
            float actual = 0;
            // If this computation throws, the exception is caught and tvPlan is set to the empty
            // string left in quantityInPercentage.
            actual = teamCards.get(position).getScheduleDays() * 100 / teamCards.get(position).getTotalWorkingDays();
            // Results of 100 or more are capped to "100%", results of 0 or less become "0%", and
            // anything in between is cut to a whole number.
            quantityInPercentage = actual >= 100 ? "100%" : actual > 0 ? (int) actual + "%" : "0%";
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        ((VHItem) viewHolder).tvPlan.setText(quantityInPercentage);
    }

    /**
     * Shows visited outlets as a share of the src count, capped at 100%. With no src count but at
     * least one visit, the result is 100% outright, and with no visits it is 0%.
     */
    private void initProgressCoverage(RecyclerView.ViewHolder viewHolder, int position) {

        // This first branch also keeps the division below from running with a zero divisor.
        if (teamCards.get(position).getSrc() == 0 && teamCards.get(position).getVisited() > 0) {
            ((VHItem) viewHolder).tvCoverage.setText("100%");
        } else if (teamCards.get(position).getSrc() > 0 && teamCards.get(position).getVisited() > 0) {

            // The division runs before the cast to double, so any fraction is already dropped. For
            // example, 7 visited of 10 gives 70 and "70%", and 12 of 10 gives 120, which is then
            // capped to "100%".
            long quantityValue = Math.round((double) (teamCards.get(position).getVisited() * 100 / teamCards.get(position).getSrc()));
            String quantityInPercentage = quantityValue < 100 ? (quantityValue > 0 ? quantityValue + "%" : "0%") : "100%";

            ((VHItem) viewHolder).tvCoverage.setText(quantityInPercentage);
        } else {
            ((VHItem) viewHolder).tvCoverage.setText("0%");
        }
    }


    /**
     * One card per entry in teamCards.
     */
    @Override
    public int getItemCount() {
        return teamCards.size();
    }

}
