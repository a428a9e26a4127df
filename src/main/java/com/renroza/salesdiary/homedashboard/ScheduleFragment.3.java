package com.renroza.salesdiary.homedashboard;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatproduct.BeatProductTargetDB;
import com.renroza.salesdiary.beatproduct.FocusProductCategoryAnalysis;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.profiling.QuestionnaireDB;
import com.renroza.salesdiary.profiling.ResultDB;
import com.renroza.salesdiary.profiling.SurveyQuestionList;
import com.renroza.salesdiary.util.MathHelper;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Home dashboard fragment. It shows the monthly secondary and primary focus-product targets, and
 * it also provides the consumer survey popup used before a survey starts.
 */
public class ScheduleFragment extends BaseFragment {

    private Context context;

    TextView tv_focustarget, tv_focusachieved, tv_primary_focustarget, tv_primary_focusachieved;
    TextView reach_target, reach_achieved;
    TextView primary_reach_target, primary_reach_achieved;
    LinearLayout layout_primary_focustarget,layoutFocusProduct,secondary_layout_focustarget;
    RoundCornerProgressBar progressFocusTarget, progressPrimaryUserSales;

    /**
     * Shows the consumer survey popup. Depending on the consumer survey the method shows either drop down selection or name, mobile input.
     */
    public static void showConsumerSurveyPopup(final Context ctx, final int retailer_id, final int quessionaireID, final Bundle bundle) {
        // The popup is built on each call. Its content comes from the questionnaire row whose id
        // is quessionaireID.
        LayoutInflater layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.consumer_survey_details, null);
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        final EditText tvCustomerName = (EditText) popupView.findViewById(R.id.tvCustomerName);
        final EditText tvCustomerMobile = (EditText) popupView.findViewById(R.id.tvCustomerMobile);
        TextView consumer_survey_txv = (TextView) popupView.findViewById(R.id.consumer_survey_txv);

        TextView txvName = (TextView) popupView.findViewById(R.id.txvName);
        TextView txvMobile = (TextView) popupView.findViewById(R.id.txvMobile);
        final LinearLayout nameLayout = (LinearLayout) popupView.findViewById(R.id.nameLayout);
        final LinearLayout mobileLayout = (LinearLayout) popupView.findViewById(R.id.mobileLayout);
        final LinearLayout selectionsLayout = (LinearLayout) popupView.findViewById(R.id.selectionsLayout);
        final Spinner selection_spinner = (Spinner) popupView.findViewById(R.id.selection_spinner);

        String consumer_type = "";
        String consumer_json;

        try {
            QuestionnaireDB questionnaireDB = new QuestionnaireDB(ctx);
            OEDataRow quessionnaire_row = questionnaireDB.select(quessionaireID);

            if (quessionnaire_row.hasField("name"))
                consumer_survey_txv.setText(quessionnaire_row.getString("name"));

            if (quessionnaire_row.hasField("consumer_type"))
                consumer_type = quessionnaire_row.getString("consumer_type");
            else
                consumer_type = "";

            if (quessionnaire_row.hasField("consumer_json"))
                consumer_json = quessionnaire_row.getString("consumer_json");
            else
                consumer_json = "";

        } catch (Exception e) {
            // If the lookup throws, consumer_type keeps whatever it held at that moment (initially
            // ""), so the popup falls back to name and mobile input, and the selection branch gets
            // an empty list.
            consumer_json = "";
            e.printStackTrace();
        }

        // Matching is case-insensitive. "selection" shows the spinner, "text" shows the name field
        // only, and any other value shows both name and mobile.
        if (consumer_type.equalsIgnoreCase("selection")) {
            selectionsLayout.setVisibility(View.VISIBLE);
            nameLayout.setVisibility(View.GONE);
            mobileLayout.setVisibility(View.GONE);

            final List<SpinnerObject> list = new ArrayList<>();

            // Both an empty string and the literal text "null" mean there are no options, so no
            // parsing is attempted and the spinner is left empty.
            if (!consumer_json.equalsIgnoreCase("") && !consumer_json.equalsIgnoreCase("null")  && !consumer_json.equalsIgnoreCase(null)) {
                try {
                    JSONArray consumerJsonArray = new JSONArray(consumer_json);

                    for (int i = 0; i < consumerJsonArray.length(); i++) {
                        // Spinner ids are the array positions 0..n-1, and each element is read as
                        // a string, so ["A","B"] gives (0,"A"), (1,"B").
                        list.add(new SpinnerObject(i, consumerJsonArray.getString(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            selection_spinner.setAdapter(new ArrayAdapter(ctx, R.layout.spinner_item_bold, list));
        } else if (consumer_type.equalsIgnoreCase("text")) {
            selectionsLayout.setVisibility(View.GONE);
            nameLayout.setVisibility(View.VISIBLE);
            txvName.setText("Text input");
            mobileLayout.setVisibility(View.GONE);
        } else {
            selectionsLayout.setVisibility(View.GONE);
            nameLayout.setVisibility(View.VISIBLE);
            mobileLayout.setVisibility(View.VISIBLE);
        }

        final Button btnApprove = (Button) popupView.findViewById(R.id.btnApprove);
        Button btnReject = (Button) popupView.findViewById(R.id.btnReject);

        //Setting Fonts
        Typeface openSans_Semibold = Typeface.createFromAsset(ctx.getAssets(), "fonts/OpenSans-SemiBold.ttf");
        Typeface.createFromAsset(ctx.getAssets(), "fonts/OpenSans-Regular.ttf");
        Typeface openSans_Bold = Typeface.createFromAsset(ctx.getAssets(), "fonts/OpenSans-Bold.ttf");
        consumer_survey_txv.setTypeface(openSans_Bold);
        txvName.setTypeface(openSans_Semibold);
        txvMobile.setTypeface(openSans_Semibold);

        // Anonymous listeners can capture only effectively final locals, and consumer_type is
        // reassigned inside the try, so the listener reads this copy.
        final String finalConsumerType = consumer_type;

        //Approve button to start the survey
        btnApprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The questionnaire row is read again on each click, so its name and period match
                // the database at click time.
                try {
                    QuestionnaireDB questionnaireDB = new QuestionnaireDB(ctx);
                    OEDataRow quessionnaire_row = questionnaireDB.select(quessionaireID);

                    String customerSelection;
                    // The mobile number stays empty except in the default name-and-mobile mode.
                    String customer_mobile = "";

                    if (finalConsumerType.equalsIgnoreCase("selection")) {
                        customerSelection = selection_spinner.getSelectedItem().toString();
                        // A previous result is looked up only for non-recurring periods; a
                        // recurring questionnaire never gets result_mid from this click.
                        if (quessionnaire_row.hasField("period") && !quessionnaire_row.getString("period").equalsIgnoreCase("recurring")) {
                            String date_filter = "";
                            if (quessionnaire_row.hasField("period")) {
                                if (quessionnaire_row.getString("period").equalsIgnoreCase("daily")) {
                                    // Both sides are yyyy-mm-dd strings, so the string comparison
                                    // orders by calendar date. A period not listed here leaves the
                                    // filter empty and matches results of any date.
                                    date_filter = " and strftime('%Y-%m-%d',completion_date) = '" + OEDate.getDay() + "'";
                                } else if (quessionnaire_row.getString("period").equalsIgnoreCase("weekly")) {
                                    date_filter = " and strftime('%Y-%m-%d',completion_date) >= '" + OEDate.getDayBefore(7) + "'";
                                } else if (quessionnaire_row.getString("period").equalsIgnoreCase("monthly")) {
                                    date_filter = " and strftime('%Y-%m-%d',completion_date) >= '" + OEDate.getDayBefore(30) + "'";
                                } else if (quessionnaire_row.getString("period").equalsIgnoreCase("yearly")) {
                                    date_filter = " and strftime('%Y-%m-%d',completion_date) >= '" + OEDate.getDayBefore(365) + "'";
                                }
                            }

                            if (retailer_id > 0) {
                                ResultDB resultDB = new ResultDB(ctx);
                                // single quotes are doubled so the selection text stays inside the SQL literal
                                String where = "customer_name = '" + customerSelection.replace("'", "''") + "'" + " and questionnaire_id = " + quessionaireID + " and partner_id = " + retailer_id + " " + date_filter;
                                List<OEDataRow> resultRowList = resultDB.selectRaw(where);

                                if (resultRowList.size() > 0) {
                                    // Only the first matching row is used. The caller's bundle is
                                    // changed in place, so result_mid stays in it for later clicks
                                    // and for the started survey.
                                    bundle.putString("result_mid", resultRowList.get(0).getString("mid"));
                                }
                            }
                        }
                    } else if (finalConsumerType.equalsIgnoreCase("text")) {
                        customerSelection = tvCustomerName.getText().toString();
                        if (customerSelection.equalsIgnoreCase("")) {
                            // Only an exactly empty name is rejected here; a name made only of
                            // spaces passes.
                            Toast.makeText(ctx, "Kindly enter the name to start " + quessionnaire_row.getString("name"), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else {
                        customerSelection = tvCustomerName.getText().toString();
                        customer_mobile = tvCustomerMobile.getText().toString();

                        if (customerSelection.equalsIgnoreCase("")) {
                            Toast.makeText(ctx, "Kindly enter the Name to Start " + quessionnaire_row.getString("name"), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (customer_mobile.equalsIgnoreCase("")) {
                            Toast.makeText(ctx, "Kindly enter the Mobile Number to Start " + quessionnaire_row.getString("name"), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    try {
                        bundle.putString("type", "survey");
                        bundle.putString("customer_name", customerSelection);
                        bundle.putString("customer_mobile", customer_mobile);

                        // The retailer and questionnaire ids are put only when positive. Otherwise
                        // the bundle keeps any value it already held for those keys.
                        if (retailer_id > 0) {
                            bundle.putInt("retailer_id", retailer_id);
                        }
                        if (quessionaireID > 0) {
                            bundle.putInt("questionnaire_id", quessionaireID);
                        }

                        new AppScope(ctx).main().startChildFragment(new SurveyQuestionList(), bundle, false);
                        // The foreground alpha goes back to 0, undoing the dim of 220 set before
                        // the popup was shown.
                        new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                        popupWindow.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(ctx, "Enter valid Target", Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        //To clear the dimming when popup is dismissed by clicking anywhere outside the popup
        popupWindow.setFocusable(true);
        // This runs on every dismissal, including the button paths that already reset the alpha,
        // so the dim is always cleared.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
            }
        });

        //To set darkness and display popup
        new AppScope(ctx).main().mainframe.getForeground().setAlpha(220); // dim
        // Posting to the drawer layout delays the show until that view's pending work has run, so
        // the popup is attached to a view that is laid out.
        new AppScope(ctx).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(new AppScope(ctx).main().mDrawerLayout, Gravity.CENTER_VERTICAL,0,0);
            }
        });

    }

    /**
     * Retrieves and updates the secondary and primary focus product targets
     */
    private void loadFocusProduct() throws Exception {
        // The container is hidden first and shown again by either feature block, so it stays
        // visible if at least one of them is installed.
        layoutFocusProduct.setVisibility(View.GONE);
        //find the primary or secondary target from loaded table in beat_product_target
        if (ModulesConfig.IsInstalled("feature_focus_product", context)) {
            layoutFocusProduct.setVisibility(View.VISIBLE);
            secondary_layout_focustarget.setVisibility(View.VISIBLE);

            double sum_target = 0.0;
            double sum_achieved = 0.0;
            double sum_reach_target = 0.0;
            double sum_reach_achieved = 0.0;

            //In order to display focus product targets in terms of report uom set the below feature true
            String sql_econ = "";
            if(ModulesConfig.IsInstalled("feature_display_report_uom", mContext))
            {
                // Each target is divided by its report unit's factor_inv. Because of the left
                // joins, a product with no report unit gives NULL for its row, and SQL sum() skips
                // that row.
                sql_econ = "select sum(coalesce(bpt.target,0)/pu.factor_inv)" +
                        " as target, sum(coalesce(bpt.achieved,0)/pu.factor_inv)" +
                        " as achieved, sum(coalesce(bpt.reach,0)) as reach_target," +
                        " sum(coalesce(bpt.retailer_count,0)) as reach_ach" +
                        " from beat_product_target bpt " +
                        " left join product_product pp on pp.id = bpt.product_id " +
                        " left join product_uom pu on pu.id = pp.report_uom_id" +
                        " where strftime('%Y-%m-%d',bpt.start_date) >= " + " '" + OEDate.getMonthStartDate().substring(0, 10) + "'" +
                        " AND bpt.t_type = 'S' " +
                        "AND strftime('%Y-%m-%d',bpt.end_date) <= '" + OEDate.getMonthEndDate().substring(0, 10) + "'";
            }
            else
            {
                sql_econ = "select sum(target) as target, sum(achieved) as achieved, sum(reach) as reach_target, sum(retailer_count) as reach_ach from beat_product_target " +
                        "where strftime('%Y-%m-%d',start_date) >= " + " '" + OEDate.getMonthStartDate().substring(0, 10) + "'" + " " +
                        "AND t_type = 'S' " +
                        "AND strftime('%Y-%m-%d',end_date) <= '" + OEDate.getMonthEndDate().substring(0, 10) + "'";
            }
            BeatProductTargetDB beatProductTargetDB = new BeatProductTargetDB(context);
            Cursor cursor = beatProductTargetDB.RawQuery(sql_econ);
            // sum() over no rows gives NULL, which the cursor reads as 0.0, so a month with no
            // targets shows zeros and a red empty bar.
            if (cursor.moveToFirst()) {
                sum_target = cursor.getDouble(0);
                sum_achieved = cursor.getDouble(1);
                sum_reach_target = cursor.getDouble(2);
                sum_reach_achieved = cursor.getDouble(3);
            }
            cursor.close();

            // The empty-string prefix turns the rounded number into text for the view.
            tv_focustarget.setText("" + MathHelper.round(sum_target, 2));
            tv_focusachieved.setText("" + MathHelper.round(sum_achieved, 2));
            reach_target.setText(" / " + MathHelper.round(sum_reach_target,2) + "");
            reach_achieved.setText("" + MathHelper.round(sum_reach_achieved,2));

            int progress;
            if (sum_target > 0.0) {
                // Example: achieved 45 of target 60 gives 75.0, so progress is 75 and the bar is
                // yellow. Achieved 90 of 60 gives 150, which is capped at 100.
                progress = MathHelper.round(sum_achieved / sum_target * 100.0, 2).intValue();
                if(progress >100) {
                    progress = 100;
                }
            } else if (sum_achieved > 0.0){
                progress = 100;
            } else {
                progress = 0;
            }

            // Progress is an integer here, so 76 and above is green, 51 to 75 is yellow, and 50 or
            // less is red.
            if (progress > 75) {
                progressFocusTarget.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
                tv_focusachieved.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
            } else if (progress > 50) {
                progressFocusTarget.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                tv_focusachieved.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
            } else {
                progressFocusTarget.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                tv_focusachieved.setTextColor(mContext.getResources().getColor(R.color.colorRed));
            }

            progressFocusTarget.setProgress(progress);

            // t_type "S" makes the analysis screen show the secondary targets, the same set that
            // was summed above.
            secondary_layout_focustarget.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    Bundle bundle = new Bundle();
                    bundle.putString("t_type", "S");
                    new AppScope(ScheduleFragment.this.mContext).main().startChildFragment(new FocusProductCategoryAnalysis(), bundle, true);
                }
            });
        } else {
            secondary_layout_focustarget.setVisibility(View.GONE);
        }

        // This block does not depend on the secondary block, so both sections can be shown
        // together.
        if (ModulesConfig.IsInstalled("feature_primary_focus_product", context)) {
            layoutFocusProduct.setVisibility(View.VISIBLE);
            layout_primary_focustarget.setVisibility(View.VISIBLE);

            double sum_target = 0.0;
            double sum_achieved = 0.0;
            double sum_reach_target = 0.0;
            double sum_reach_achieved = 0.0;

            //In order to display focus product targets in terms of report uom set the below feature true
            String sql_focus = "";
            if(ModulesConfig.IsInstalled("feature_display_report_uom", mContext))
            {
                sql_focus = "select sum(coalesce(bpt.target,0)/pu.factor_inv) as target,"+
                        " sum(coalesce(bpt.achieved,0)/pu.factor_inv) as achieved, " +
                        "sum(coalesce(bpt.reach,0)) as reach_target, "+
                        "sum(coalesce(bpt.retailer_count,0)) as reach_ach"+
                        " from beat_product_target bpt  "+
                        "left join product_product pp on pp.id = bpt.product_id  "+
                        "left join product_uom pu on pu.id = pp.report_uom_id "+
                        "where strftime('%Y-%m-%d',start_date) >= " + " '" + OEDate.getMonthStartDate().substring(0, 10) + "'" + " " +
                        "AND t_type = 'P' " +
                        "AND strftime('%Y-%m-%d',end_date) <= '" + OEDate.getMonthEndDate().substring(0, 10) + "'";
            }
            else
            {
                // This is the same month window and sums as the secondary query, restricted to
                // t_type 'P'.
                sql_focus = "select sum(target) as target, sum(achieved) as achieved, sum(reach) as reach_target, sum(retailer_count) as reach_ach from beat_product_target " +
                        "where t_type= 'P' and strftime('%Y-%m-%d',start_date) >= " + " '" + OEDate.getMonthStartDate().substring(0, 10) + "'" + " " +
                        "AND strftime('%Y-%m-%d',end_date) <= '" + OEDate.getMonthEndDate().substring(0, 10) + "'";
            }
            BeatProductTargetDB beatProductTargetDB = new BeatProductTargetDB(context);
            Cursor cursor = beatProductTargetDB.RawQuery(sql_focus);
            if (cursor.moveToFirst()) {
                sum_target = cursor.getDouble(0);
                sum_achieved = cursor.getDouble(1);
                sum_reach_target = cursor.getDouble(2);
                sum_reach_achieved = cursor.getDouble(3);
            }
            cursor.close();

            tv_primary_focustarget.setText("" + MathHelper.round(sum_target, 2));
            tv_primary_focusachieved.setText("" + MathHelper.round(sum_achieved, 2));
            primary_reach_target.setText(" / " + MathHelper.round(sum_reach_target,2) + "");
            primary_reach_achieved.setText("" + MathHelper.round(sum_reach_achieved,2));

            int progress;
            if (sum_target > 0.0) {
                // Same rule as the secondary bar: the ratio is capped at 100, and a zero target
                // with some achievement gives 100.
                progress = MathHelper.round(sum_achieved / sum_target * 100.0, 2).intValue();
                if(progress >100) {
                    progress = 100;
                }
            } else if (sum_achieved > 0.0){
                progress = 100;
            } else {
                progress = 0;
            }

            if (progress > 75) {
                progressPrimaryUserSales.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
                tv_primary_focusachieved.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
            } else if (progress > 50) {
                progressPrimaryUserSales.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                tv_primary_focusachieved.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
            } else {
                progressPrimaryUserSales.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                tv_primary_focusachieved.setTextColor(mContext.getResources().getColor(R.color.colorRed));
            }

            progressPrimaryUserSales.setProgress(progress);

            // t_type "P" makes the analysis screen show the primary targets summed above.
            layout_primary_focustarget.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    Bundle bundle = new Bundle();
                    bundle.putString("t_type", "P");
                    new AppScope(ScheduleFragment.this.mContext).main().startChildFragment(new FocusProductCategoryAnalysis(), bundle, true);
                }
            });
        } else {
            layout_primary_focustarget.setVisibility(View.GONE);
        }
    }
}
