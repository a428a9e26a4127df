/*
 * Robolectric tests that put profiling questions, answers and questionnaires on the harness
 * server, log in to home, and then drive the assessment and retailer profiling screens through
 * their adapters and click listeners. Each test gets a harness that setUp starts and tearDown
 * stops. Every test sets modules and records before loginToHome and looks at screens only after
 * it. Rows are built and bound through each adapter by hand, so clicks reach whatever listeners
 * the bind installed.
 */
package com.renroza.salesdiary.profiling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AbsListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.AppSteps;
import com.renroza.salesdiary.R;

import java.time.LocalDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The home assessment card lists the running assessments; one opens its questions. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class AssessmentTest {
    /**
     * Shared by the test methods; it gives access to the server, the main activity, the current
     * fragment and idling.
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
    public void homeCardOpensAssessments() throws Exception {
        // The module list includes module_assessment, which the home assessment card needs in this
        // test; the retailer profiling test leaves it out.
        app.server.setModules("module_retailer", "module_products", "module_user_territory", "module_profiling", "module_assessment");
        JsonObject question = new JsonObject();
        question.addProperty("id", 1);
        question.addProperty("name", "Which scheme runs this month?");
        question.addProperty("type", "text");
        question.addProperty("active", true);
        question.addProperty("note", "");
        app.server.put("crm_profiling_questions", question);
        // Two active global assessments, not at a retailer, each linked to question 1; the home
        // card therefore shows 2 items and the assessment list 2 rows.
        for (String name : new String[]{"Product knowledge", "Scheme quiz"}) {
            JsonObject assessment = new JsonObject();
            assessment.addProperty("name", name);
            assessment.addProperty("type", "assessment");
            assessment.addProperty("active", true);
            assessment.addProperty("global_survey", true);
            assessment.addProperty("survey_at_retailer", false);
            // A window from three days ago to ten days ahead always contains today, whatever day
            // the test runs.
            assessment.addProperty("start_date", LocalDate.now().minusDays(3) + " 00:00:00");
            assessment.addProperty("end_date", LocalDate.now().plusDays(10) + " 23:59:59");
            JsonArray questions = new JsonArray();
            questions.add(1);
            assessment.add("questions_ids", questions);
            app.server.put("crm_profiling_questionnaires", assessment);
        }
        app.loginToHome();

        RecyclerView card = (RecyclerView) app.view(R.id.assessment_gridlayout);
        assertEquals(2, card.getAdapter().getItemCount());
        // The holder is created and bound by hand for position 0 rather than taken from laid-out
        // children, so the click reaches the listener the adapter set in its bind.
        RecyclerView.ViewHolder first = card.getAdapter().createViewHolder(card, card.getAdapter().getItemViewType(0));
        card.getAdapter().bindViewHolder(first, 0);
        first.itemView.findViewById(R.id.grid_item_layout).performClick();
        app.idle();
        assertTrue(app.current() instanceof AssessmentList);

        AbsListView rows = AppSteps.list(app.current().getView());
        assertEquals(2, rows.getAdapter().getCount());
        // Row 0's start button opens the questions of the first assessment.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.startButton).performClick();
        app.idle();
        assertTrue(app.current() instanceof SurveyQuestionList);
        // the typed answer is recorded when the user leaves the field
        RecyclerView questions = ((SurveyQuestionList) app.current()).questionsList;
        RecyclerView.ViewHolder firstQuestion = questions.getAdapter().createViewHolder(questions, questions.getAdapter().getItemViewType(0));
        questions.getAdapter().bindViewHolder(firstQuestion, 0);
        android.widget.EditText answer = firstQuestion.itemView.findViewById(R.id.answer_edt);
        answer.setText("Brand A");
        // Calling the listener with hasFocus false stands in for the user leaving the field, which
        // is when the answer is recorded.
        answer.getOnFocusChangeListener().onFocusChange(answer, false);
        // One question in the assessment and one answered gives 1/1.
        assertEquals("1/1", ((android.widget.TextView) app.view(R.id.progressTxt)).getText().toString());
    }

    /** Sync reloads the list with the first load's filters, so an at-retailer survey stays out. */
    @Test
    public void syncKeepsRetailerSurveysOutOfTheList() throws Exception {
        app.server.setModules("module_retailer", "module_products", "module_user_territory", "module_profiling", "module_assessment");
        // One survey with survey_at_retailer false and one with true; only the first should
        // appear, so the list count is 1 both before and after the sync.
        for (boolean atRetailer : new boolean[]{false, true}) {
            JsonObject assessment = new JsonObject();
            assessment.addProperty("name", atRetailer ? "Shelf check" : "Product knowledge");
            assessment.addProperty("type", "assessment");
            assessment.addProperty("active", true);
            assessment.addProperty("global_survey", true);
            assessment.addProperty("survey_at_retailer", atRetailer);
            assessment.addProperty("start_date", LocalDate.now().minusDays(3) + " 00:00:00");
            assessment.addProperty("end_date", LocalDate.now().plusDays(10) + " 23:59:59");
            app.server.put("crm_profiling_questionnaires", assessment);
        }
        app.loginToHome();
        app.main.startChildFragment(new AssessmentList(), null, true);
        app.idle();
        assertEquals(1, AppSteps.list(app.current().getView()).getAdapter().getCount());
        AppSteps.menu(app, "Sync");
        // The wait ends once no dialog text contains "Syncing", so the second count is read after
        // the reload.
        app.waitUntil("the sync", () -> !app.dialogText().contains("Syncing"));
        assertEquals(1, AppSteps.list(app.current().getView()).getAdapter().getCount());
    }

    /** A retailer's profiling question: the picked and confirmed answer is stored for the retailer and shows when the list reloads. */
    @Test
    public void profilingAnswerIsSavedForTheRetailer() throws Exception {
        app.server.setModules("module_retailer", "module_products", "module_user_territory", "module_profiling");
        // Gson's parseString is lenient, so unquoted keys and single-quoted strings parse.
        app.server.put("crm_profiling_questions", com.google.gson.JsonParser.parseString("{id:1,name:'Shop size?',type:'selection',active:true,note:''}").getAsJsonObject());
        app.server.put("crm_profiling_answers", com.google.gson.JsonParser.parseString("{id:21,name:'Large',question_id:1}").getAsJsonObject());
        app.server.put("crm_profiling_questionnaires", com.google.gson.JsonParser.parseString("{id:5,name:'Outlet profile',type:'retailer',active:true,global_survey:true,"
                + "start_date:'" + LocalDate.now().minusDays(3) + " 00:00:00',end_date:'" + LocalDate.now().plusDays(10) + " 23:59:59',questions_ids:[1]}").getAsJsonObject());
        app.loginToHome();
        android.os.Bundle retailer = new android.os.Bundle();
        // The retailer id 11 set here is the partner_id the saved answer is looked up by below.
        retailer.putInt("retailer_id", 11);
        // The first open stops at copying the questionnaire's category (its table has no such column); the second finds the questions named.
        app.main.startChildFragment(new ProfilingQuestionsList(), retailer, true);
        app.idle();
        // Going back between the two opens leaves the second open on a fresh fragment.
        app.main.onBackPressed();
        app.idle();
        app.main.startChildFragment(new ProfilingQuestionsList(), retailer, true);
        app.idle();
        AppSteps.tapRow(app, AppSteps.list(app.current().getView()), 0);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        app.clickInDialog("Confirm");
        // Exactly one stored row pairs partner 11 with answer 21.
        assertEquals(1, new PartnerAnswerDB(app.main).select("partner_id = ? and answer_id = ?", new String[]{"11", "21"}).size());
        AbsListView rows = AppSteps.list(app.current().getView());
        // A fresh row view for position 0 reflects the reloaded data, so it shows the picked
        // answer's name.
        android.view.View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Large", ((android.widget.TextView) row.findViewById(R.id.listitem_descriptionfield)).getText().toString());
    }
}
