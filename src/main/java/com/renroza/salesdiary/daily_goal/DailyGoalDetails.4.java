package com.renroza.salesdiary.daily_goal;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.util.MathHelper;
import in.renroza.base.orm.OEDataRow;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment that builds the daily goal screen as a stack of cards, one per goal template line. Each
 * card is filled from today's goal lines and the manager's summed targets.
 */
public class DailyGoalDetails extends BaseFragment {

    //Gap
    TextView gapLabel;
    /**
     * Holds the gap target. gapAchievementEditText below holds the achievement, which is editable
     * only once the goal master is approved.
     */
    EditText gapEditText;
    EditText gapAchievementEditText;
    LinearLayout gapCommentsLayout;
    View gapCard;

    //KO
    View keyOutletCard;
    EditText koEditText;
    TextView keyOutletLabel;
    TextView koAchievement;
    TextView koTarget;
    RoundCornerProgressBar koProgress;
    LinearLayout koCommentsLayout;
    ImageView koIndicator;

    //KO Sales
    View keyOutletSalesCard;
    EditText koSalesEditText;
    TextView keyOutletSalesLabel;
    TextView koSalesAchievement;
    TextView koSalesTarget;
    RoundCornerProgressBar koSalesProgress;
    LinearLayout kosCommentsLayout;
    ImageView koSalesIndicator;

    //VS
    View volumeOutletSalesCard;
    EditText voSalesEditText;
    TextView volumeSalesLabel;
    TextView voSalesAchievement;
    TextView voSalesTarget;
    RoundCornerProgressBar voSalesProgress;
    LinearLayout vosCommentsLayout;
    ImageView voSalesIndicator;


    //PC
    View productiveCallCard;
    EditText pcEditText;
    TextView productiveCallLabel;
    TextView pcAchievement;
    TextView pcTarget;
    RoundCornerProgressBar pcProgress;
    LinearLayout pcCommentsLayout;
    ImageView pcIndicator;

     //PPC
     View primaryProductiveCallCard;
    EditText ppcEditText;
    TextView primaryproductiveCallLabel;
    TextView ppcAchievement;
    TextView ppcTarget;
    RoundCornerProgressBar ppcProgress;
    LinearLayout ppcCommentsLayout;
     ImageView ppcIndicator;
    
    //FSS
    View fssCard;
    EditText fssEditText;
    TextView fssLabel;
    TextView fssAchievement;
    TextView fssTarget;
    RoundCornerProgressBar fssProgress;
    LinearLayout fssCommentsLayout;
    ImageView fssIndicator;

    //MSS
    View mssCard;
    EditText mssEditText;
    TextView mssLabel;
    TextView mssAchievement;
    TextView mssTarget;
    RoundCornerProgressBar mssProgress;
    LinearLayout mssCommentsLayout;
    ImageView mssIndicator;

    //Primary Qty
    View primaryQtyCard;
    EditText primaryQtyEditText;
    TextView primaryQtyLabel;
    TextView primaryQtyAchievement;
    TextView primaryQtyTarget;
    RoundCornerProgressBar primaryQtyProgress;
    LinearLayout primaryQtyCommentsLayout;
    ImageView primaryQtyIndicator;

    //Others
    View othersCard;
    EditText actionComments;
    TextView todayPlanLabel;
    LinearLayout othersCommentsLayout;

    //Category Target
    View categoryCard;
    TextView categoryLabel;
    TextView categoryTotalTarget;
    ListView categoryListView;
    GoalCategoryListAdapter goalCategoryListAdapter;

    //Secondary Category Qty Target
    View secondaryCategoryQtyCard;
    TextView secondaryCategoryLabel;
    TextView secondaryCategoryTotalTarget;
    ListView secondaryCategoryListView;
    GoalCategoryListAdapter goalSecondaryCategoryQtyListAdapter;

    //Primary Category Qty Target
    View primaryCategoryQtyCard;
    TextView primaryCategoryLabel;
    TextView primaryCategoryTotalTarget;
    ListView primaryCategoryListView;
    GoalCategoryListAdapter goalPrimaryCategoryQtyListAdapter;

    //Product Target
    View productCard;
    TextView productLabel;
    ListView productListView;
    GoalCategoryListAdapter goalProductListAdapter;
    TextView productTotalTarget;

    //Issues In Beat
    View issueInBeatCard;
    TextView issueLabel;
    RadioButton issueYes;
    RadioButton issueNo;
    EditText issueEditText;
    LinearLayout issueCommentsLayout;

    //Target Outlet Placement
    View targetOutletsPlacementCard;
    TextView outletTargetLabel;
    TextView topAchievement;
    TextView topTarget;
    RoundCornerProgressBar topProgress;
    LinearLayout toCommentsLayout;
    ImageView topIndicator;
    EditText topEditText;

    /*
    * Goal Lines
    * */

    LinearLayout goalLinesLayout;

    /*
    * Goal Template Id
    * */

    int goalTemplateID;

    /*
    * Goal Template Lines
    * */

    List<OEDataRow> goalTemplateLines = new ArrayList<>();

    /*
    * Goal Master Row
    * */

    OEDataRow selectedGoalMaster = null;

    /*
    * Goal Lines List
    * */

    List<OEDataRow> todayGoalLines = new ArrayList<>();

    /*
    * Manager goal line sum per goal line type
    * */

    HashMap<String, Integer> managerGoalLineSum = new HashMap<>();

    /**
     * Enables the target and comment inputs on every card and is passed to each list card's
     * adapter. It has no effect on a card until renderGoalLinesCards runs again.
     */
    boolean editMode = false;
    /**
     * Passed unchanged to the category card's adapter. The three flags below do the same for their
     * own list cards.
     */
    boolean categoryProgressVisible = false;
    boolean secondaryCategoryProgressVisible = false;
    boolean primaryCategoryProgressVisible = false;
    boolean productProgressVisible = false;

    /**
     * Category list selected Items
     */

    List<OEDataRow> categoryListselectedItems = new ArrayList<>();
    /**
     * Each of these lists holds today's lines for one list card and is handed to that card's
     * adapter at render time.
     */
    List<OEDataRow> secondaryCategoryListselectedItems = new ArrayList<>();
    List<OEDataRow> primaryCategoryListselectedItems = new ArrayList<>();
    List<OEDataRow> productListselectedItems = new ArrayList<>();

    /**
     * Rebuilds goalLinesLayout from the template lines of goalTemplateID. Fields read here must be
     * set beforehand: the card views, todayGoalLines, managerGoalLineSum, editMode and, when used,
     * selectedGoalMaster.
     */
    private void renderGoalLinesCards() {


                try {
            GoalTemplateLineDB goalTemplateLineDB = new GoalTemplateLineDB(mContext);
            // Cards appear in the order of this query's "sequence" column. The numbers given to
            // cardPosition below are only switch keys and do not set the screen order.
            // goalTemplateID is an int, so the condition can only ever hold digits and an optional
            // minus sign.
            goalTemplateLines = goalTemplateLineDB.selectRaw("goal_tmpl_id = " + goalTemplateID, "ORDER BY sequence");

            // Every card is a field reused across renders, and addView throws
            // IllegalStateException for a view that already has a parent. All cards are therefore
            // detached here before any of them is added again.
            goalLinesLayout.removeAllViews();

            for (OEDataRow goalTemplateLine : goalTemplateLines) {

                // -1 matches no case in the second switch, so it marks template lines that produce
                // no card.
                int cardPosition = -1;

                // Template types are matched case-sensitively here, while today's goal lines below
                // are matched with equalsIgnoreCase. A template type written in another case, or
                // one not listed, leaves cardPosition at -1, and that line gets no card. A null
                // type makes this string switch throw NullPointerException, which ends rendering
                // through the catch at the bottom.
                switch (goalTemplateLine.getString("type")) {
                    case "gap":
                        cardPosition = 0;
                        break;

                    case "key_outlet":
                        cardPosition = 1;
                        break;

                    case "key_outlet_sales":
                        cardPosition = 2;
                        break;

                    case "volume_sales":
                        cardPosition = 3;
                        break;

                    case "productive_call":
                        cardPosition = 4;
                        break;

                    case "primary_productive_call":
                        cardPosition = 5;
                        break;

                    case "fss_product_value":
                        cardPosition = 6;
                        break;

                    case "fss":
                        cardPosition = 7;
                        break;

                    case "primary_order_qty":
                        cardPosition = 8;
                        break;

                    case "mss":
                        cardPosition = 9;
                        break;

                    case "category":
                        cardPosition = 10;
                        break;

                    case "secondary_category_qty":
                        cardPosition = 11;
                        break;

                    case "primary_category_qty":
                        cardPosition = 12;
                        break;

                    case "issue":
                        cardPosition = 13;
                        break;

                    case "outlet_target":
                        cardPosition = 14;
                        break;

                    case "today_plan":
                        cardPosition = 15;
                        break;
                }

                // Each card view exists only once. A template with two lines of the same type adds
                // the same card twice, the second addView throws, and the catch below stops
                // rendering at that template line.
                switch (cardPosition) {

                    case 0: {
                        goalLinesLayout.addView(gapCard);
                        gapLabel.setText(goalTemplateLine.getString("name"));

                        // The manager sum is written first so that today's gap line, if there is
                        // one, overwrites it below. Without such a line the field keeps the sum,
                        // or keeps its earlier text when the map has no "gap" key.
                        if (managerGoalLineSum.containsKey("gap")) {
                            gapEditText.setText(managerGoalLineSum.get("gap").toString());
                        }

                        // Only the first of today's lines with type "gap" is used. The break after
                        // it ends the search, so later lines of the same type are ignored.
                        if (todayGoalLines.size() > 0) {

                            for (OEDataRow goalLine : todayGoalLines) {

                                if (goalLine.getString("type").equalsIgnoreCase("gap")) {

                                    // A line without a target field shows "0" rather than keeping
                                    // the manager sum written above.
                                    if (goalLine.hasField("target")) {
                                        gapEditText.setText(goalLine.getString("target"));
                                    } else {
                                        gapEditText.setText("0");
                                    }

                                    if (goalLine.hasField("achievement")) {
                                        gapAchievementEditText.setText(goalLine.getString("achievement"));
                                    } else {
                                        gapAchievementEditText.setText("0");
                                    }

                                    if (goalLine.hasField("note") && !goalLine.getString("note").equalsIgnoreCase("")) {
                                        gapCommentsLayout.setVisibility(View.VISIBLE);

                                        // Comment rows are cleared before they are added again, so
                                        // a second render does not show each note twice.
                                        gapCommentsLayout.removeAllViews();

                                        // A note is a JSON array of objects, each with "username"
                                        // and "comment". A string that does not parse as such an
                                        // array, or an entry missing either key, throws
                                        // JSONException and ends rendering through the outer
                                        // catch.
                                        JSONArray noteJsonArray = new JSONArray(goalLine.getString("note"));

                                        for (int i = 0; i < noteJsonArray.length(); i++) {
                                            JSONObject jsonObject = noteJsonArray.getJSONObject(i);

                                            LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                                            // With a null parent, the item's root layout
                                            // attributes are not applied, and the row takes the
                                            // container's default layout parameters.
                                            LinearLayout l = (LinearLayout) li.inflate(R.layout.daily_goal_comment_item, null);

                                            TextView name = (TextView) l.findViewById(R.id.name);
                                            TextView value = (TextView) l.findViewById(R.id.value);

                                            // An entry with username "rep" and comment "ok"
                                            // renders as "REP : " followed by "ok".
                                            name.setText(jsonObject.getString("username").toUpperCase() + " : ");
                                            value.setText(jsonObject.getString("comment"));

                                            gapCommentsLayout.addView(l);
                                        }
                                    } else {
                                        gapCommentsLayout.setVisibility(View.GONE);
                                    }

                                    // Only the gap card lets the achievement be edited, and only
                                    // when the goal master's status is "approved" in any letter
                                    // case. selectedGoalMaster must be non-null whenever today's
                                    // lines include a gap line, since it is read here directly.
                                    if (selectedGoalMaster.getString("status").equalsIgnoreCase("approved")) {
                                        gapAchievementEditText.setEnabled(true);
                                    } else {
                                        gapAchievementEditText.setEnabled(false);
                                    }

                                    // The target is editable only in edit mode. When today has no
                                    // gap line, the enabled state is left as it was.
                                    if (editMode) {
                                        gapEditText.setEnabled(true);
                                    } else {
                                        gapEditText.setEnabled(false);
                                    }
                                    break;
                                }
                            }
                        }

                        break;
                    }

                    case 1: {
                        keyOutletLabel.setText(goalTemplateLine.getString("name"));
                        goalLinesLayout.addView(keyOutletCard);

                        // Prefilled from the manager sum. Today's key_outlet line, if present,
                        // overwrites it below.
                        if (managerGoalLineSum.containsKey("key_outlet")) {
                            koEditText.setText(managerGoalLineSum.get("key_outlet").toString());
                        }

                        if (todayGoalLines.size() > 0) {

                            for (OEDataRow goalLine : todayGoalLines) {

                                if (goalLine.getString("type").equalsIgnoreCase("key_outlet")) {
                                    if (goalLine.hasField("target")) {
                                        koEditText.setText(goalLine.getString("target"));
                                    } else {
                                        koEditText.setText("0");
                                    }

                                    if (goalLine.hasField("note") && !goalLine.getString("note").equalsIgnoreCase("")) {
                                        koCommentsLayout.setVisibility(View.VISIBLE);

                                        koCommentsLayout.removeAllViews();

                                        JSONArray noteJsonArray = new JSONArray(goalLine.getString("note"));

                                        for (int i = 0; i < noteJsonArray.length(); i++) {
                                            JSONObject jsonObject = noteJsonArray.getJSONObject(i);

                                            LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                                            LinearLayout l = (LinearLayout) li.inflate(R.layout.daily_goal_comment_item, null);

                                            TextView name = (TextView) l.findViewById(R.id.name);
                                            TextView value = (TextView) l.findViewById(R.id.value);

                                            name.setText(jsonObject.getString("username").toUpperCase() + " : ");
                                            value.setText(jsonObject.getString("comment"));

                                            koCommentsLayout.addView(l);
                                        }
                                    } else {
                                        koCommentsLayout.setVisibility(View.GONE);
                                    }

                                    // Achievement stays 0 when the line has no achievement field.
                                    // A present value goes through MathHelper.round and then
                                    // intValue, so the float always holds a whole number.
                                    float achievement = 0.0f;

                                    if (goalLine.hasField("achievement")) {
                                        achievement = MathHelper.round(goalLine.getString("achievement")).intValue();
                                    }

                                    float target = goalLine.getFloat("target");
                                    // Example: achievement 30 with target 40 gives 30 / 40 * 100 =
                                    // 75.
                                    float achievementPercentage = achievement / target * 100;

                                    // Concatenating a float prints a decimal part, so 30 shows as
                                    // "30.0". The target is shown as its stored string.
                                    koAchievement.setText(achievement + "");
                                    koTarget.setText(goalLine.getString("target"));

                                    koProgress.setProgress(achievementPercentage);

                                    // The bar turns green and the like icon appears only above 50
                                    // percent. Exactly 50 keeps the layout's default color and
                                    // icon.
                                    if (achievementPercentage > 50) {
                                        koProgress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                                        koIndicator.setImageResource(R.drawable.ic_like);
                                    }

                                    if (editMode) {
                                        koEditText.setEnabled(true);
                                    } else {
                                        koEditText.setEnabled(false);
                                    }
                                    // Only the first key_outlet line of today is shown.
                                    break;
                                }

                            }

                        }

                        break;
                    }

                    case 2: {
                        keyOutletSalesLabel.setText(goalTemplateLine.getString("name"));

                        goalLinesLayout.addView(keyOutletSalesCard);

                        // Prefilled from the manager sum. Today's key_outlet_sales line replaces
                        // it when present.
                        if (managerGoalLineSum.containsKey("key_outlet_sales")) {
                            koSalesEditText.setText(managerGoalLineSum.get("key_outlet_sales").toString());
                        }

                        if (todayGoalLines.size() > 0) {

                            for (OEDataRow goalLine : todayGoalLines) {

                                if (goalLine.getString("type").equalsIgnoreCase("key_outlet_sales")) {
                                    if (goalLine.hasField("target")) {
                                        koSalesEditText.setText(goalLine.getString("target"));
                                    } else {
                                        koSalesEditText.setText("0");
                                    }

                                    // Same rounding rule as the key outlet card: a missing
                                    // achievement counts as 0.
                                    float achievement = 0.0f;

                                    if (goalLine.hasField("achievement")) {
                                        achievement = MathHelper.round(goalLine.getString("achievement")).intValue();
                                    }

                                    float target = goalLine.getFloat("target");
                                    // Example: 45 of 60 gives 75, which turns the bar green below.
                                    float achievementPercentage = achievement / target * 100;

                                    koSalesAchievement.setText(achievement + "");
                                    koSalesTarget.setText(goalLine.getString("target"));

                                    koSalesProgress.setProgress(achievementPercentage);

                                    // 25 of 50 gives exactly 50, which is not above the threshold,
                                    // so the default color stays.
                                    if (achievementPercentage > 50) {
                                        koSalesProgress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                                        koSalesIndicator.setImageResource(R.drawable.ic_like);
                                    }

                                    if (goalLine.hasField("note") && !goalLine.getString("note").equalsIgnoreCase("")) {
                                        kosCommentsLayout.setVisibility(View.VISIBLE);

                                        kosCommentsLayout.removeAllViews();

                                        JSONArray noteJsonArray = new JSONArray(goalLine.getString("note"));

                                        for (int i = 0; i < noteJsonArray.length(); i++) {
                                            JSONObject jsonObject = noteJsonArray.getJSONObject(i);

                                            LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                                            LinearLayout l = (LinearLayout) li.inflate(R.layout.daily_goal_comment_item, null);

                                            TextView name = (TextView) l.findViewById(R.id.name);
                                            TextView value = (TextView) l.findViewById(R.id.value);

                                            name.setText(jsonObject.getString("username").toUpperCase() + " : ");
                                            value.setText(jsonObject.getString("comment"));

                                            kosCommentsLayout.addView(l);
                                        }
                                    } else {
                                        kosCommentsLayout.setVisibility(View.GONE);
                                    }

                                    if (editMode) {
                                        koSalesEditText.setEnabled(true);
                                    } else {
                                        koSalesEditText.setEnabled(false);
                                    }
                                    break;
                                }
                            }


                        }

                        break;
                    }

                    case 3: {
                        volumeSalesLabel.setText(goalTemplateLine.getString("name"));
                        goalLinesLayout.addView(volumeOutletSalesCard);

                        // Prefilled from the manager sum. Today's volume_sales line replaces it
                        // when present.
                        if (managerGoalLineSum.containsKey("volume_sales")) {
                            voSalesEditText.setText(managerGoalLineSum.get("volume_sales").toString());
                        }

                        if (todayGoalLines.size() > 0) {

                            for (OEDataRow goalLine : todayGoalLines) {
                                if (goalLine.getString("type").equalsIgnoreCase("volume_sales")) {
                                    if (goalLine.hasField("target")) {
                                        voSalesEditText.setText(goalLine.getString("target"));
                                    } else {
                                        voSalesEditText.setText("0");
                                    }

                                    float achievement = 0.0f;

                                    if (goalLine.hasField("achievement")) {
                                        achievement = MathHelper.round(goalLine.getString("achievement")).intValue();
                                    }

                                    float target = goalLine.getFloat("target");
                                    // Example: 120 of 300 gives 40, so the bar keeps its default
                                    // color.
                                    float achievementPercentage = achievement / target * 100;

                                    voSalesAchievement.setText(achievement + "");
                                    voSalesTarget.setText(goalLine.getString("target"));

                                    voSalesProgress.setProgress(achievementPercentage);

                                    if (achievementPercentage > 50) {
                                        voSalesProgress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                                        voSalesIndicator.setImageResource(R.drawable.ic_like);
                                    }

                                    if (goalLine.hasField("note") && !goalLine.getString("note").equalsIgnoreCase("")) {
                                        vosCommentsLayout.setVisibility(View.VISIBLE);

                                        vosCommentsLayout.removeAllViews();

                                        JSONArray noteJsonArray = new JSONArray(goalLine.getString("note"));

                                        for (int i = 0; i < noteJsonArray.length(); i++) {
                                            JSONObject jsonObject = noteJsonArray.getJSONObject(i);

                                            LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                                            LinearLayout l = (LinearLayout) li.inflate(R.layout.daily_goal_comment_item, null);

                                            TextView name = (TextView) l.findViewById(R.id.name);
                                            TextView value = (TextView) l.findViewById(R.id.value);

                                            name.setText(jsonObject.getString("username").toUpperCase() + " : ");
                                            value.setText(jsonObject.getString("comment"));

                                            vosCommentsLayout.addView(l);
                                        }
                                    } else {
                                        vosCommentsLayout.setVisibility(View.GONE);
                                    }

                                    if (editMode) {
                                        voSalesEditText.setEnabled(true);
                                    } else {
                                        voSalesEditText.setEnabled(false);
                                    }
                                    break;
                                }
                            }


                        }

                        break;
                    }

                    case 4: {
                        productiveCallLabel.setText(goalTemplateLine.getString("name"));
                        goalLinesLayout.addView(productiveCallCard);

                        // Prefilled from the manager sum. Today's productive_call line replaces it
                        // when present.
                        if (managerGoalLineSum.containsKey("productive_call")) {
                            pcEditText.setText(managerGoalLineSum.get("productive_call").toString());
                        }

                        if (todayGoalLines.size() > 0) {

                            for (OEDataRow goalLine : todayGoalLines) {
                                if (goalLine.getString("type").equalsIgnoreCase("productive_call")) {

                                    if (goalLine.hasField("target")) {
                                        pcEditText.setText(goalLine.getString("target"));
                                    } else {
                                        pcEditText.setText("0");
                                    }

                                    float achievement = 0.0f;

                                    if (goalLine.hasField("achievement")) {
                                        achievement = MathHelper.round(goalLine.getString("achievement")).intValue();
                                    }

                                    float target = goalLine.getFloat("target");
                                    // Example: 6 of 10 calls gives 60, above 50, so the bar turns
                                    // green.
                                    float achievementPercentage = achievement / target * 100;

                                    pcAchievement.setText(achievement + "");
                                    pcTarget.setText(goalLine.getString("target"));

                                    pcProgress.setProgress(achievementPercentage);

                                    if (achievementPercentage > 50) {
                                        pcProgress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                                        pcIndicator.setImageResource(R.drawable.ic_like);
                                    }

                                    if (goalLine.hasField("note") && !goalLine.getString("note").equalsIgnoreCase("")) {
                                        pcCommentsLayout.setVisibility(View.VISIBLE);

                                        pcCommentsLayout.removeAllViews();

                                        JSONArray noteJsonArray = new JSONArray(goalLine.getString("note"));

                                        for (int i = 0; i < noteJsonArray.length(); i++) {
                                            JSONObject jsonObject = noteJsonArray.getJSONObject(i);

                                            LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                                            LinearLayout l = (LinearLayout) li.inflate(R.layout.daily_goal_comment_item, null);

                                            TextView name = (TextView) l.findViewById(R.id.name);
                                            TextView value = (TextView) l.findViewById(R.id.value);

                                            name.setText(jsonObject.getString("username").toUpperCase() + " : ");
                                            value.setText(jsonObject.getString("comment"));

                                            pcCommentsLayout.addView(l);
                                        }
                                    } else {
                                        pcCommentsLayout.setVisibility(View.GONE);
                                    }

                                    if (editMode) {
                                        pcEditText.setEnabled(true);
                                    } else {
                                        pcEditText.setEnabled(false);
                                    }
                                    break;
                                }
                            }

                        }

                        break;
                    }

                    case 5: {
                        primaryproductiveCallLabel.setText(goalTemplateLine.getString("name"));
                        goalLinesLayout.addView(primaryProductiveCallCard);

                        // Prefilled from the manager sum. Today's primary_productive_call line
                        // replaces it when present.
                        if (managerGoalLineSum.containsKey("primary_productive_call")) {
                            ppcEditText.setText(managerGoalLineSum.get("primary_productive_call").toString());
                        }

                        if (todayGoalLines.size() > 0) {

                            for (OEDataRow goalLine : todayGoalLines) {
                                if (goalLine.getString("type").equalsIgnoreCase("primary_productive_call")) {

                                    if (goalLine.hasField("target")) {
                                        ppcEditText.setText(goalLine.getString("target"));
                                    } else {
                                        ppcEditText.setText("0");
                                    }

                                    float achievement = 0.0f;

                                    if (goalLine.hasField("achievement")) {
                                        achievement = MathHelper.round(goalLine.getString("achievement")).intValue();
                                    }

                                    float target = goalLine.getFloat("target");
                                    // Example: 3 of 8 gives 37.5. The achievement is whole, but
                                    // the percentage keeps its fraction.
                                    float achievementPercentage = achievement / target * 100;

                                    ppcAchievement.setText(achievement + "");
                                    ppcTarget.setText(goalLine.getString("target"));

                                    ppcProgress.setProgress(achievementPercentage);

                                    if (achievementPercentage > 50) {
                                        ppcProgress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                                        ppcIndicator.setImageResource(R.drawable.ic_like);
                                    }

                                    if (goalLine.hasField("note") && !goalLine.getString("note").equalsIgnoreCase("")) {
                                        ppcCommentsLayout.setVisibility(View.VISIBLE);

                                        ppcCommentsLayout.removeAllViews();

                                        JSONArray noteJsonArray = new JSONArray(goalLine.getString("note"));

                                        for (int i = 0; i < noteJsonArray.length(); i++) {
                                            JSONObject jsonObject = noteJsonArray.getJSONObject(i);

                                            LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                                            LinearLayout l = (LinearLayout) li.inflate(R.layout.daily_goal_comment_item, null);

                                            TextView name = (TextView) l.findViewById(R.id.name);
                                            TextView value = (TextView) l.findViewById(R.id.value);

                                            name.setText(jsonObject.getString("username").toUpperCase() + " : ");
                                            value.setText(jsonObject.getString("comment"));

                                            ppcCommentsLayout.addView(l);
                                        }
                                    } else {
                                        ppcCommentsLayout.setVisibility(View.GONE);
                                    }

                                    if (editMode) {
                                        ppcEditText.setEnabled(true);
                                    } else {
                                        ppcEditText.setEnabled(false);
                                    }
                                    break;
                                }

                            }

                        }

                        break;
                    }

                    case 6: {

                        // The product card stays on screen even when none of today's lines has
                        // type fss_product_value. Its list is then empty.
                        goalLinesLayout.addView(productCard);

                        productLabel.setText(goalTemplateLine.getString("name"));

                        int dailyGoalTotalTarget = 0;
                        int dailyGoalTotalAchievement = 0;

                        boolean todayGoalsAvailable = false;

                        // The selected list is cleared and rebuilt only when today has lines.
                        // todayGoalsAvailable becomes true for any line of today, even if none is
                        // a product line.
                        if (todayGoalLines.size() > 0) {
                            productListselectedItems.clear();

                            for (OEDataRow goalLine : todayGoalLines) {
                                if (goalLine.getString("type").equalsIgnoreCase("fss_product_value")) {
                                    productListselectedItems.add(goalLine);
                                    // Example: targets 100 and 50 with achievements 40 and 30 sum
                                    // to 150 and 70.
                                    dailyGoalTotalTarget += goalLine.getInt("target");
                                    dailyGoalTotalAchievement += goalLine.getInt("achievement");
                                }
                            }

                            todayGoalsAvailable = true;
                        }

                        // This local shadows the field. When the field is null or has no "status",
                        // the adapter gets an empty row and an empty status instead of null.
                        OEDataRow selectedGoalMaster = new OEDataRow();
                        String managerStatus = "";

                        if (this.selectedGoalMaster != null && this.selectedGoalMaster.hasField("status")) {
                            selectedGoalMaster = this.selectedGoalMaster;
                            managerStatus = selectedGoalMaster.getString("status");
                        }


                        goalProductListAdapter = new GoalCategoryListAdapter(mContext, productListselectedItems, productProgressVisible, editMode, todayGoalsAvailable, managerStatus, selectedGoalMaster);
                        productListView.setAdapter(goalProductListAdapter);

                        // Runs after setAdapter, so the list view already holds this render's
                        // rows.
                        setListViewHeightBasedOnItems(productListView);

                        // Shows achievement before target, so the sums above read "70/150".
                        productTotalTarget.setText(dailyGoalTotalAchievement + "/" + dailyGoalTotalTarget);
                        break;
                    }

                    case 7: {
                        fssLabel.setText(goalTemplateLine.getString("name"));
                        goalLinesLayout.addView(fssCard);

                        // Prefilled from the manager sum. Today's fss line replaces it when
                        // present.
                        if (managerGoalLineSum.containsKey("fss")) {
                            fssEditText.setText(managerGoalLineSum.get("fss").toString());
                        }

                        if (todayGoalLines.size() > 0) {

                            for (OEDataRow goalLine : todayGoalLines) {
                                if (goalLine.getString("type").equalsIgnoreCase("fss")) {
                                    if (goalLine.hasField("target")) {
                                        fssEditText.setText(goalLine.getString("target"));
                                    } else {
                                        fssEditText.setText("0");
                                    }

                                    float achievement = 0.0f;

                                    if (goalLine.hasField("achievement")) {
                                        achievement = MathHelper.round(goalLine.getString("achievement")).intValue();
                                    }

                                    float target = goalLine.getFloat("target");
                                    // Example: 7 of 12 gives about 58.3, which turns the bar
                                    // green.
                                    float achievementPercentage = achievement / target * 100;

                                    fssAchievement.setText(achievement + "");
                                    fssTarget.setText(goalLine.getString("target"));

                                    fssProgress.setProgress(achievementPercentage);

                                    if (achievementPercentage > 50) {
                                        fssProgress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                                        fssIndicator.setImageResource(R.drawable.ic_like);
                                    }

                                    if (goalLine.hasField("note") && !goalLine.getString("note").equalsIgnoreCase("")) {
                                        fssCommentsLayout.setVisibility(View.VISIBLE);

                                        fssCommentsLayout.removeAllViews();

                                        JSONArray noteJsonArray = new JSONArray(goalLine.getString("note"));

                                        for (int i = 0; i < noteJsonArray.length(); i++) {
                                            JSONObject jsonObject = noteJsonArray.getJSONObject(i);

                                            LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                                            LinearLayout l = (LinearLayout) li.inflate(R.layout.daily_goal_comment_item, null);

                                            TextView name = (TextView) l.findViewById(R.id.name);
                                            TextView value = (TextView) l.findViewById(R.id.value);

                                            name.setText(jsonObject.getString("username").toUpperCase() + " : ");
                                            value.setText(jsonObject.getString("comment"));

                                            fssCommentsLayout.addView(l);
                                        }
                                    } else {
                                        fssCommentsLayout.setVisibility(View.GONE);
                                    }

                                    if (editMode) {
                                        fssEditText.setEnabled(true);
                                    } else {
                                        fssEditText.setEnabled(false);
                                    }
                                    break;
                                }
                            }
                        }

                        break;
                    }

                    case 8: {
                        primaryQtyLabel.setText(goalTemplateLine.getString("name"));
                        goalLinesLayout.addView(primaryQtyCard);

                        // Prefilled from the manager sum. Today's primary_order_qty line replaces
                        // it when present.
                        if (managerGoalLineSum.containsKey("primary_order_qty")) {
                            primaryQtyEditText.setText(managerGoalLineSum.get("primary_order_qty").toString());
                        }

                        if (todayGoalLines.size() > 0) {

                            for (OEDataRow goalLine : todayGoalLines) {

                                if (goalLine.getString("type").equalsIgnoreCase("primary_order_qty")) {
                                    if (goalLine.hasField("target")) {
                                        primaryQtyEditText.setText(goalLine.getString("target"));
                                    } else {
                                        primaryQtyEditText.setText("0");
                                    }

                                    float achievement = 0.0f;

                                    if (goalLine.hasField("achievement")) {
                                        achievement = MathHelper.round(goalLine.getString("achievement")).intValue();
                                    }

                                    float target = goalLine.getFloat("target");
                                    // Example: 40 of 100 gives 40, so the bar keeps its default
                                    // color.
                                    float achievementPercentage = achievement / target * 100;

                                    primaryQtyAchievement.setText(achievement + "");
                                    primaryQtyTarget.setText(goalLine.getString("target"));

                                    primaryQtyProgress.setProgress(achievementPercentage);

                                    if (achievementPercentage > 50) {
                                        primaryQtyProgress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                                        primaryQtyIndicator.setImageResource(R.drawable.ic_like);
                                    }

                                    if (goalLine.hasField("note") && !goalLine.getString("note").equalsIgnoreCase("")) {
                                        primaryQtyCommentsLayout.setVisibility(View.VISIBLE);

                                        primaryQtyCommentsLayout.removeAllViews();

                                        JSONArray noteJsonArray = new JSONArray(goalLine.getString("note"));

                                        for (int i = 0; i < noteJsonArray.length(); i++) {
                                            JSONObject jsonObject = noteJsonArray.getJSONObject(i);

                                            LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                                            LinearLayout l = (LinearLayout) li.inflate(R.layout.daily_goal_comment_item, null);

                                            TextView name = (TextView) l.findViewById(R.id.name);
                                            TextView value = (TextView) l.findViewById(R.id.value);

                                            name.setText(jsonObject.getString("username").toUpperCase() + " : ");
                                            value.setText(jsonObject.getString("comment"));

                                            primaryQtyCommentsLayout.addView(l);
                                        }
                                    } else {
                                        primaryQtyCommentsLayout.setVisibility(View.GONE);
                                    }

                                    if (editMode) {
                                        primaryQtyEditText.setEnabled(true);
                                    } else {
                                        primaryQtyEditText.setEnabled(false);
                                    }
                                    break;
                                }

                            }

                        }
                        break;
                    }

                    case 9: {
                        mssLabel.setText(goalTemplateLine.getString("name"));
                        goalLinesLayout.addView(mssCard);

                        // Prefilled from the manager sum. Today's mss line replaces it when
                        // present.
                        if (managerGoalLineSum.containsKey("mss")) {
                            mssEditText.setText(managerGoalLineSum.get("mss").toString());
                        }

                        if (todayGoalLines.size() > 0) {

                            for (OEDataRow goalLine : todayGoalLines) {
                                if (goalLine.getString("type").equalsIgnoreCase("mss")) {
                                    // Unlike the other progress cards, mss reads the achievement
                                    // as a float without rounding. Both values start at 0, so a
                                    // missing field counts as 0.
                                    float target = 0, achievement = 0;

                                    if (goalLine.hasField("target")) {
                                        mssEditText.setText(goalLine.getString("target"));
                                        // The target label is updated only when the line has a
                                        // target field. Otherwise it keeps its earlier text.
                                        mssTarget.setText(goalLine.getString("target"));
                                        target = goalLine.getFloat("target");
                                    } else {
                                        mssEditText.setText("0");
                                    }


                                    if (goalLine.hasField("achievement")) {
                                        mssAchievement.setText(goalLine.getString("achievement"));
                                        achievement = goalLine.getFloat("achievement");
                                    } else {
                                        mssAchievement.setText("0");
                                    }

                                    // Example: 11 of 20 gives 55, which turns the bar green.
                                    float achievementPercentage = achievement / target * 100;

                                    mssProgress.setProgress(achievementPercentage);

                                    if (achievementPercentage > 50) {
                                        mssProgress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                                        mssIndicator.setImageResource(R.drawable.ic_like);
                                    }

                                    if (goalLine.hasField("note") && !goalLine.getString("note").equalsIgnoreCase("")) {
                                        mssCommentsLayout.setVisibility(View.VISIBLE);

                                        mssCommentsLayout.removeAllViews();

                                        JSONArray noteJsonArray = new JSONArray(goalLine.getString("note"));

                                        for (int i = 0; i < noteJsonArray.length(); i++) {
                                            JSONObject jsonObject = noteJsonArray.getJSONObject(i);

                                            LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                                            LinearLayout l = (LinearLayout) li.inflate(R.layout.daily_goal_comment_item, null);

                                            TextView name = (TextView) l.findViewById(R.id.name);
                                            TextView value = (TextView) l.findViewById(R.id.value);

                                            name.setText(jsonObject.getString("username").toUpperCase() + " : ");
                                            value.setText(jsonObject.getString("comment"));

                                            mssCommentsLayout.addView(l);
                                        }
                                    } else {
                                        mssCommentsLayout.setVisibility(View.GONE);
                                    }

                                    if (editMode) {
                                        mssEditText.setEnabled(true);
                                    } else {
                                        mssEditText.setEnabled(false);
                                    }

                                    break;
                                }

                            }

                        }
                        break;
                    }

                    case 10: {
                        categoryLabel.setText(goalTemplateLine.getString("name"));
                        goalLinesLayout.addView(categoryCard);

                        int dailyGoalTotalTarget = 0;
                        int dailyGoalTotalAchievement = 0;

                        boolean todayGoalsAvailable = false;

                        // The selected list is cleared and rebuilt only when today has lines at
                        // all.
                        if (todayGoalLines.size() > 0) {
                            categoryListselectedItems.clear();

                            for (OEDataRow goalLine : todayGoalLines) {
                                if (goalLine.getString("type").equalsIgnoreCase("category")) {
                                    categoryListselectedItems.add(goalLine);
                                    dailyGoalTotalTarget += goalLine.getInt("target");
                                    dailyGoalTotalAchievement += goalLine.getInt("achievement");
                                }
                            }

                            // The card is removed when today has lines but none of type
                            // "category". With no lines today it stays, showing an empty list.
                            if (categoryListselectedItems.size() <= 0) {
                                goalLinesLayout.removeView(categoryCard);
                            }

                            // Set whenever today has any line, even if no category line matched.
                            todayGoalsAvailable = true;
                        }

                        OEDataRow selectedGoalMaster = new OEDataRow();
                        String managerStatus = "";

                        // Same fallback as the product card: the adapter receives an empty row and
                        // status when the master is null or has no status.
                        if (this.selectedGoalMaster != null && this.selectedGoalMaster.hasField("status")) {
                            selectedGoalMaster = this.selectedGoalMaster;
                            managerStatus = selectedGoalMaster.getString("status");
                        }


                        goalCategoryListAdapter = new GoalCategoryListAdapter(mContext, categoryListselectedItems, categoryProgressVisible, editMode, todayGoalsAvailable, managerStatus, selectedGoalMaster);
                        categoryListView.setAdapter(goalCategoryListAdapter);

                        // Runs after setAdapter, so the list view already holds the category rows.
                        setListViewHeightBasedOnItems(categoryListView);

                        categoryTotalTarget.setText(dailyGoalTotalTarget + "/" + dailyGoalTotalAchievement);
                        break;
                    }

                    case 11: {
                        secondaryCategoryLabel.setText(goalTemplateLine.getString("name"));
                        goalLinesLayout.addView(secondaryCategoryQtyCard);

                        int dailyGoalTotalTarget = 0;
                        int dailyGoalTotalAchievement = 0;

                        boolean todayGoalsAvailable = false;

                        // The list is cleared and rebuilt only when today has lines.
                        if (todayGoalLines.size() > 0) {
                            secondaryCategoryListselectedItems.clear();

                            for (OEDataRow goalLine : todayGoalLines) {
                                if (goalLine.getString("type").equalsIgnoreCase("secondary_category_qty")) {
                                    secondaryCategoryListselectedItems.add(goalLine);
                                    dailyGoalTotalTarget += goalLine.getInt("target");
                                    dailyGoalTotalAchievement += goalLine.getInt("achievement");
                                }
                            }

                            // The card is removed when today has lines but none of type
                            // secondary_category_qty. With no lines today it stays empty.
                            if (secondaryCategoryListselectedItems.size() <= 0) {
                                goalLinesLayout.removeView(secondaryCategoryQtyCard);
                            }

                            todayGoalsAvailable = true;
                        }

                        OEDataRow selectedGoalMaster = new OEDataRow();
                        String managerStatus = "";

                        // The adapter receives an empty row and status when the master is null or
                        // has no status.
                        if (this.selectedGoalMaster != null && this.selectedGoalMaster.hasField("status")) {
                            selectedGoalMaster = this.selectedGoalMaster;
                            managerStatus = selectedGoalMaster.getString("status");
                        }


                        goalSecondaryCategoryQtyListAdapter = new GoalCategoryListAdapter(mContext, secondaryCategoryListselectedItems, secondaryCategoryProgressVisible, editMode, todayGoalsAvailable, managerStatus, selectedGoalMaster);
                        secondaryCategoryListView.setAdapter(goalSecondaryCategoryQtyListAdapter);

                        setListViewHeightBasedOnItems(secondaryCategoryListView);

                        secondaryCategoryTotalTarget.setText(dailyGoalTotalTarget + "/" + dailyGoalTotalAchievement);
                        break;
                    }

                    case 12: {
                        primaryCategoryLabel.setText(goalTemplateLine.getString("name"));
                        goalLinesLayout.addView(primaryCategoryQtyCard);

                        int dailyGoalTotalTarget = 0;
                        int dailyGoalTotalAchievement = 0;

                        boolean todayGoalsAvailable = false;

                        // The list is cleared and rebuilt only when today has lines.
                        if (todayGoalLines.size() > 0) {
                            primaryCategoryListselectedItems.clear();

                            for (OEDataRow goalLine : todayGoalLines) {
                                if (goalLine.getString("type").equalsIgnoreCase("primary_category_qty")) {
                                    primaryCategoryListselectedItems.add(goalLine);
                                    dailyGoalTotalTarget += goalLine.getInt("target");
                                    dailyGoalTotalAchievement += goalLine.getInt("achievement");
                                }
                            }

                            // The card is removed when today has lines but none of type
                            // primary_category_qty. With no lines today it stays empty.
                            if (primaryCategoryListselectedItems.size() <= 0) {
                                goalLinesLayout.removeView(primaryCategoryQtyCard);
                            }

                            todayGoalsAvailable = true;
                        }

                        OEDataRow selectedGoalMaster = new OEDataRow();
                        String managerStatus = "";

                        // The adapter receives an empty row and status when the master is null or
                        // has no status.
                        if (this.selectedGoalMaster != null && this.selectedGoalMaster.hasField("status")) {
                            selectedGoalMaster = this.selectedGoalMaster;
                            managerStatus = selectedGoalMaster.getString("status");
                        }


                        goalPrimaryCategoryQtyListAdapter = new GoalCategoryListAdapter(mContext, primaryCategoryListselectedItems, primaryCategoryProgressVisible, editMode, todayGoalsAvailable, managerStatus, selectedGoalMaster);
                        primaryCategoryListView.setAdapter(goalPrimaryCategoryQtyListAdapter);

                        setListViewHeightBasedOnItems(primaryCategoryListView);

                        primaryCategoryTotalTarget.setText(dailyGoalTotalTarget + "/" + dailyGoalTotalAchievement);
                        break;
                    }

                    case 13: {
                        issueLabel.setText(goalTemplateLine.getString("name"));
                        // The issue card has no manager sum, target or progress. It shows only the
                        // yes/no choice and notes.
                        goalLinesLayout.addView(issueInBeatCard);

                        if (todayGoalLines.size() > 0) {

                            for (OEDataRow goalLine : todayGoalLines) {
                                if (goalLine.getString("type").equalsIgnoreCase("issue")) {
                                    // Without an is_checked field neither radio button is touched,
                                    // so both keep their earlier state.
                                    if (goalLine.hasField("is_checked")) {
                                        boolean isChecked = goalLine.getBoolean("is_checked");

                                        if (isChecked) {
                                            issueYes.setChecked(true);
                                        } else {
                                            issueNo.setChecked(true);
                                        }
                                    }

                                    if (goalLine.hasField("note") && !goalLine.getString("note").equalsIgnoreCase("")) {
                                        issueCommentsLayout.setVisibility(View.VISIBLE);

                                        issueCommentsLayout.removeAllViews();

                                        JSONArray noteJsonArray = new JSONArray(goalLine.getString("note"));

                                        for (int i = 0; i < noteJsonArray.length(); i++) {
                                            JSONObject jsonObject = noteJsonArray.getJSONObject(i);

                                            LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                                            LinearLayout l = (LinearLayout) li.inflate(R.layout.daily_goal_comment_item, null);

                                            TextView name = (TextView) l.findViewById(R.id.name);
                                            TextView value = (TextView) l.findViewById(R.id.value);

                                            name.setText(jsonObject.getString("username").toUpperCase() + " : ");
                                            value.setText(jsonObject.getString("comment"));

                                            issueCommentsLayout.addView(l);
                                        }
                                    } else {
                                        issueCommentsLayout.setVisibility(View.GONE);
                                    }

                                    // setClickable(false) stops taps from toggling the radio
                                    // buttons, while setChecked above still sets them from code.
                                    if (editMode) {
                                        issueEditText.setEnabled(true);
                                        issueYes.setClickable(true);
                                        issueNo.setClickable(true);
                                    } else {
                                        issueEditText.setEnabled(false);
                                        issueYes.setClickable(false);
                                        issueNo.setClickable(false);
                                    }

                                    break;
                                }

                            }

                        }
                        break;
                    }

                    case 14: {
                        outletTargetLabel.setText(goalTemplateLine.getString("name"));
                        goalLinesLayout.addView(targetOutletsPlacementCard);

                        // Prefilled from the manager sum. Today's outlet_target line replaces it
                        // when present.
                        if (managerGoalLineSum.containsKey("outlet_target")) {
                            topEditText.setText(managerGoalLineSum.get("outlet_target").toString());
                        }

                        if (todayGoalLines.size() > 0) {

                            for (OEDataRow goalLine : todayGoalLines) {
                                if (goalLine.getString("type").equalsIgnoreCase("outlet_target")) {

                                    if (goalLine.hasField("target")) {
                                        topEditText.setText(goalLine.getString("target"));
                                    } else {
                                        topEditText.setText("0");
                                    }

                                    if (goalLine.hasField("note") && !goalLine.getString("note").equalsIgnoreCase("")) {
                                        toCommentsLayout.setVisibility(View.VISIBLE);

                                        toCommentsLayout.removeAllViews();

                                        JSONArray noteJsonArray = new JSONArray(goalLine.getString("note"));

                                        for (int i = 0; i < noteJsonArray.length(); i++) {
                                            JSONObject jsonObject = noteJsonArray.getJSONObject(i);

                                            LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                                            LinearLayout l = (LinearLayout) li.inflate(R.layout.daily_goal_comment_item, null);

                                            TextView name = (TextView) l.findViewById(R.id.name);
                                            TextView value = (TextView) l.findViewById(R.id.value);

                                            name.setText(jsonObject.getString("username").toUpperCase() + " : ");
                                            value.setText(jsonObject.getString("comment"));

                                            toCommentsLayout.addView(l);
                                        }
                                    } else {
                                        toCommentsLayout.setVisibility(View.GONE);
                                    }

                                    float achievement = 0.0f;

                                    if (goalLine.hasField("achievement")) {
                                        achievement = MathHelper.round(goalLine.getString("achievement")).intValue();
                                    }

                                    float target = goalLine.getFloat("target");
                                    // Example: 9 of 15 outlets gives 60, above 50, so the bar
                                    // turns green.
                                    float achievementPercentage = achievement / target * 100;

                                    topAchievement.setText(achievement + "");
                                    topTarget.setText(goalLine.getString("target"));

                                    topProgress.setProgress(achievementPercentage);

                                    if (achievementPercentage > 50) {
                                        topProgress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                                        topIndicator.setImageResource(R.drawable.ic_like);
                                    }

                                    if (editMode) {
                                        topEditText.setEnabled(true);
                                    } else {
                                        topEditText.setEnabled(false);
                                    }
                                    break;
                                }

                            }

                        }
                        break;
                    }


                    case 15: {
                        todayPlanLabel.setText(goalTemplateLine.getString("name"));
                        // The today plan card has no target or progress. It shows notes and, in
                        // edit mode, the action comment input.
                        goalLinesLayout.addView(othersCard);

                        if (todayGoalLines.size() > 0) {

                            for (OEDataRow goalLine : todayGoalLines) {
                                if (goalLine.getString("type").equalsIgnoreCase("today_plan")) {
                                    if (goalLine.hasField("note") && !goalLine.getString("note").equalsIgnoreCase("")) {
                                        othersCommentsLayout.setVisibility(View.VISIBLE);

                                        othersCommentsLayout.removeAllViews();

                                        JSONArray noteJsonArray = new JSONArray(goalLine.getString("note"));

                                        for (int i = 0; i < noteJsonArray.length(); i++) {
                                            JSONObject jsonObject = noteJsonArray.getJSONObject(i);

                                            LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                                            LinearLayout l = (LinearLayout) li.inflate(R.layout.daily_goal_comment_item, null);

                                            TextView name = (TextView) l.findViewById(R.id.name);
                                            TextView value = (TextView) l.findViewById(R.id.value);

                                            name.setText(jsonObject.getString("username").toUpperCase() + " : ");
                                            value.setText(jsonObject.getString("comment"));

                                            othersCommentsLayout.addView(l);
                                        }
                                    } else {
                                        othersCommentsLayout.setVisibility(View.GONE);
                                    }


                                    // The action comment input is shown and enabled only in edit
                                    // mode. When today has no today_plan line, its visibility is
                                    // left as it was.
                                    if (editMode) {
                                        actionComments.setVisibility(View.VISIBLE);
                                        actionComments.setEnabled(true);
                                    } else {
                                        actionComments.setVisibility(View.GONE);
                                        actionComments.setEnabled(false);
                                    }
                                    break;
                                }

                            }

                        }
                        break;
                    }

                }

            }

        } catch (
                Exception e) {
            // A failure in any card ends the whole loop. Examples are a note that is not a JSON
            // array, or a field read that throws. Cards already added stay on screen, later
            // template lines are never rendered, and the user sees one generic toast.
            e.printStackTrace();
            Toast.makeText(mContext, "Something went wrong. Kindly check with support team.", Toast.LENGTH_SHORT).show();
        }

    }
}
