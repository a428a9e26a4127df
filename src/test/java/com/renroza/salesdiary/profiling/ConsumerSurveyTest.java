/*
 * Robolectric tests of consumer surveys, started either from the home card or from the
 * consumer-survey card of a checked-in retailer visit. Each test puts questions and questionnaires
 * on the harness server, logs in, opens a survey, fills the consumer popup, answers questions
 * through adapter-bound holders and checks where the app lands. The visit test reuses
 * startSurveyFromTheVisitCard twice, so that helper expects the visit fragment to be current when
 * it is called. setUp and tearDown give each test its own started harness.
 */
package com.renroza.salesdiary.profiling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.AppSteps;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.beatorders.BeatHistoryPage;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.retailer.ConfigurableRetailerActionsFragment;

import java.time.LocalDate;

import in.renroza.base.orm.OEValues;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The home consumer survey card opens a survey's results; ADD asks for the consumer, then opens the questions. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class ConsumerSurveyTest {
    /**
     * Holds the started harness for the current test; tearDown stops it.
     */
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void consumerSurveyFromHome() throws Exception {
        // feature_consumer_survey_without_retailer is set here, unlike the visit test, which uses
        // the at-retailer and check-in features.
        app.server.setModules("module_retailer", "module_products", "module_user_territory", "module_profiling",
                "feature_consumer_survey_without_retailer");
        JsonObject question = new JsonObject();
        question.addProperty("id", 1);
        question.addProperty("name", "Which brand do you buy?");
        question.addProperty("type", "text");
        question.addProperty("active", true);
        question.addProperty("note", "");
        app.server.put("crm_profiling_questions", question);
        // Question 2 is mandatory and has a single answer option (id 21, "500 ml"); the survey
        // cannot be submitted until it is answered.
        JsonObject selection = new JsonObject();
        selection.addProperty("id", 2);
        selection.addProperty("name", "Which pack size?");
        selection.addProperty("type", "selection");
        selection.addProperty("mandatory", true);
        selection.addProperty("active", true);
        selection.addProperty("note", "");
        app.server.put("crm_profiling_questions", selection);
        JsonObject option = new JsonObject();
        option.addProperty("id", 21);
        option.addProperty("name", "500 ml");
        option.addProperty("question_id", 2);
        app.server.put("crm_profiling_answers", option);
        // Two active global surveys, each with questions 1 and 2; the home card therefore shows 2
        // items and each survey has 2 questions.
        for (String name : new String[]{"Juice preference", "Snack habits"}) {
            JsonObject survey = new JsonObject();
            survey.addProperty("name", name);
            survey.addProperty("type", "survey");
            // consumer_type "text" here, while the visit survey uses "mobile"; the home flow fills
            // only the name.
            survey.addProperty("consumer_type", "text");
            survey.addProperty("active", true);
            survey.addProperty("global_survey", true);
            survey.addProperty("survey_at_retailer", false);
            survey.addProperty("start_date", LocalDate.now().minusDays(3) + " 00:00:00");
            survey.addProperty("end_date", LocalDate.now().plusDays(10) + " 23:59:59");
            JsonArray questions = new JsonArray();
            questions.add(1);
            questions.add(2);
            survey.add("questions_ids", questions);
            app.server.put("crm_profiling_questionnaires", survey);
        }
        app.loginToHome();

        RecyclerView card = (RecyclerView) app.view(R.id.userSurveyGridlayout);
        assertEquals(2, card.getAdapter().getItemCount());
        RecyclerView.ViewHolder first = card.getAdapter().createViewHolder(card, card.getAdapter().getItemViewType(0));
        card.getAdapter().bindViewHolder(first, 0);
        first.itemView.findViewById(R.id.grid_item_layout).performClick();
        app.idle();
        assertTrue(app.current() instanceof SurveySummaryList);

        app.click(R.id.button_layout_next); // ADD
        PopupWindow consumer = shadowOf(app.main.getApplication()).getLatestPopupWindow();
        // the consumer's name field is as wide as the popup, 300 dp at least
        android.view.View name = consumer.getContentView().findViewById(R.id.tvCustomerName);
        AppHarness.assertAtLeast300dpWide(name);
        // Approving with the name still empty must be refused with a toast and leave the popup
        // open for the second try.
        consumer.getContentView().findViewById(R.id.btnApprove).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Kindly enter the name to start"));
        ((EditText) consumer.getContentView().findViewById(R.id.tvCustomerName)).setText("Meena");
        consumer.getContentView().findViewById(R.id.btnApprove).performClick();
        app.idle();
        assertTrue(app.current() instanceof SurveyQuestionList);
        // the typed answer is recorded when the user leaves the field
        RecyclerView questions = ((SurveyQuestionList) app.current()).questionsList;
        RecyclerView.ViewHolder firstQuestion = questions.getAdapter().createViewHolder(questions, questions.getAdapter().getItemViewType(0));
        questions.getAdapter().bindViewHolder(firstQuestion, 0);
        android.widget.EditText answer = firstQuestion.itemView.findViewById(R.id.answer_edt);
        assertEquals("Answer", String.valueOf(answer.getHint()));
        answer.setText("Brand A");
        answer.getOnFocusChangeListener().onFocusChange(answer, false);
        // Two questions, one answered, gives 1/2.
        assertEquals("1/2", ((android.widget.TextView) app.view(R.id.progressTxt)).getText().toString());
        // the mandatory selection question's popup lays out its answer row, Confirm below it; picked and confirmed, the survey submits
        RecyclerView.ViewHolder second = questions.getAdapter().createViewHolder(questions, questions.getAdapter().getItemViewType(1));
        questions.getAdapter().bindViewHolder(second, 1);
        app.idleFor(1600);
        second.itemView.findViewById(R.id.answer_edt).performClick();
        app.idle();
        android.view.View popup = shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        RecyclerView answers = popup.findViewById(R.id.rvAnswers);
        // The row count goes into the failure message; a row with height zero means the answer row
        // was not laid out.
        assertTrue(answers.getChildCount() + " rows", answers.getChildCount() > 0 && answers.getChildAt(0).getHeight() > 0);
        AppHarness.assertBelow(answers, popup.findViewById(R.id.sale_inspection_confirm));
        ((android.widget.Spinner) answers.getChildAt(0).findViewById(R.id.answer_spn)).setSelection(1);
        app.idleFor(1600);
        popup.findViewById(R.id.sale_inspection_confirm).performClick();
        app.click(R.id.submitButton);
        // The dialog text is the failure message, so a validation dialog that blocks submission
        // shows up in the report.
        assertTrue(app.dialogText(), app.current() instanceof SurveySummaryList);
    }

    /**
     * In a checked-in retailer visit, a consumer survey started from its card returns to the visit on Back and on Submit,
     * with the questions gone, and so does Back on the survey history; Back on the visit itself asks to check out.
     */
    @Test
    public void surveySubmittedInAVisitReturnsToIt() throws Exception {
        app.server.setModules("module_retailer", "module_beatplan", "module_beatschedule", "module_products", "module_orders",
                "module_user_territory", "module_profiling", "feature_consumer_survey_at_retailer", "feature_retailer_checkin");
        app.server.put("beat_activity_types", JsonParser.parseString("{id:21,name:'Check In',action_type:'Check In'}").getAsJsonObject());
        app.server.put("crm_profiling_questions", JsonParser.parseString("{id:1,name:'Which brand do you buy?',type:'text',active:true,note:''}").getAsJsonObject());
        app.server.put("crm_profiling_questionnaires", JsonParser.parseString("{id:5,name:'Juice preference',type:'survey',consumer_type:'mobile',active:true,global_survey:true,survey_at_retailer:true,"
                + "start_date:'" + LocalDate.now().minusDays(3) + " 00:00:00',end_date:'" + LocalDate.now().plusDays(10) + " 23:59:59',questions_ids:[1]}").getAsJsonObject());
        app.loginToHome();
        // A local record with retailer 11 and type 21, the "Check In" activity type put above,
        // makes the visit count as checked in.
        OEValues checkIn = new OEValues();
        checkIn.put("retailer_id", 11);
        checkIn.put("salesman_id", OEUser.current(app.main).getUserId());
        checkIn.put("type_id", 21);
        checkIn.put("device_time", OEDate.getDate());
        new BeatOrdersDB(app.main).create(checkIn);
        AppSteps.visitFirstBeatRetailer(app);

        startSurveyFromTheVisitCard();
        // The first pass answers nothing and leaves by Back; the second pass answers and submits.
        app.main.onBackPressed(); // Back on the questions returns to the visit
        app.idle();
        assertTrue(String.valueOf(app.current()), app.current() instanceof ConfigurableRetailerActionsFragment);
        // Reopening waits until background work stops, so the second survey does not start while
        // the answers' sync from the first pass is still running.
        app.waitUntil("the answers' sync", () -> !AppHarness.backgroundWorkRunning());
        startSurveyFromTheVisitCard();
        RecyclerView questions = ((SurveyQuestionList) app.current()).questionsList;
        RecyclerView.ViewHolder first = questions.getAdapter().createViewHolder(questions, questions.getAdapter().getItemViewType(0));
        questions.getAdapter().bindViewHolder(first, 0);
        EditText answer = first.itemView.findViewById(R.id.answer_edt);
        answer.setText("Brand A");
        answer.getOnFocusChangeListener().onFocusChange(answer, false);
        app.click(R.id.submitButton);
        app.idleFor(1000);
        assertTrue(String.valueOf(app.current()), app.current() instanceof ConfigurableRetailerActionsFragment);
        // Every fragment in the manager is checked, not just the current one, so a questions
        // fragment left beneath the visit would fail the test.
        for (androidx.fragment.app.Fragment f : app.main.getSupportFragmentManager().getFragments())
            assertTrue(String.valueOf(f), !(f instanceof SurveyQuestionList));

        RecyclerView cards = app.current().getView().findViewById(R.id.rvConsumerSurvey);
        // The card at the last position holds the View All link to the survey history.
        int last = cards.getAdapter().getItemCount() - 1;
        RecyclerView.ViewHolder viewAll = cards.getAdapter().createViewHolder(cards, cards.getAdapter().getItemViewType(last));
        cards.getAdapter().bindViewHolder(viewAll, last);
        viewAll.itemView.findViewById(R.id.viewAll).performClick();
        app.idle();
        assertTrue(String.valueOf(app.current()), app.current() instanceof BeatHistoryPage);
        app.main.onBackPressed();
        app.idle();
        assertTrue(String.valueOf(app.current()), app.current() instanceof ConfigurableRetailerActionsFragment);
        app.main.onBackPressed();
        // Back on the visit itself must raise the check-out question instead of leaving.
        assertTrue(app.dialogText(), app.dialogText().contains("Check Out?"));
    }

    /** The visit's consumer-survey card: Add, the customer's name and mobile, start. */
    private void startSurveyFromTheVisitCard() {
        RecyclerView cards = app.current().getView().findViewById(R.id.rvConsumerSurvey);
        // Position 0 of the visit's card list is the Add card.
        RecyclerView.ViewHolder add = cards.getAdapter().createViewHolder(cards, cards.getAdapter().getItemViewType(0));
        cards.getAdapter().bindViewHolder(add, 0);
        add.itemView.findViewById(R.id.btl_card_view).performClick();
        app.idle();
        android.view.View consumer = shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) consumer.findViewById(R.id.tvCustomerName)).setText("Meena");
        ((EditText) consumer.findViewById(R.id.tvCustomerMobile)).setText("9876543210");
        consumer.findViewById(R.id.btnApprove).performClick();
        app.idle();
        // The current fragment's name is the failure message, showing where the start led if it
        // did not reach the questions.
        assertTrue(String.valueOf(app.current()), app.current() instanceof SurveyQuestionList);
    }
}
