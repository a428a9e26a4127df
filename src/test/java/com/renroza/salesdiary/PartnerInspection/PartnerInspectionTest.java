/*
 * Tests the inspection question list, its answer popup and the inspection lines list, with all
 * data written straight into local tables using server-style ids. The question helper stores each
 * question with a Yes and a No answer. Tests open SaleInspectionQuestionList with a retailer id,
 * expand the questionnaire group and tap a question to get the answer popup. They then check the
 * first radio button, confirm and count PartnerInspectionLinesDB rows for an inspection id. The
 * popup helper fails unless a popup window is still showing, so each step also checks that the
 * popup stayed open.
 */
package com.renroza.salesdiary.PartnerInspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.AppSteps;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.orm.OEValues;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The inspection questions of a retailer's inspection today; answering one through the popup stores an
 * inspection line, which the inspection's lines list then shows with its answer. No code in the tree opens these
 * screens, so they are opened as PartnerInspectionLinesList opens the question list (startChildFragment).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class PartnerInspectionTest {
    /**
     * Created in setUp and stopped in tearDown for each test.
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

    /** A question and its answers as the server gives them (server ids). */
    private void question(int id, String name) throws Exception {
        OEValues q = new OEValues();
        q.put("id", id);
        q.put("name", name);
        new SaleInspectionQuestionDB(app.main).create(q);
        for (String answer : new String[]{"Yes", "No"}) {
            OEValues a = new OEValues();
            // Question 2 gives answer ids 21 for Yes and 22 for No; since each question adds 1 or
            // 2 to ten times its own id, no two questions share an answer id.
            a.put("id", id * 10 + (answer.equals("Yes") ? 1 : 2));
            a.put("name", answer);
            a.put("question_id", id);
            new SaleInspectionAnswerDB(app.main).create(a);
        }
    }

    private View popup() {
        // The latest popup window the shadow application knows about; the assertion fails if it
        // has been dismissed.
        PopupWindow popup = shadowOf(app.main.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    @Test
    public void answerQuestionsOfTodaysInspection() throws Exception {
        app.loginToHome();
        // The first retailer in the local table after login; every test uses it as the inspected
        // partner.
        int retailer = new RetailerDB(app.main).select().get(0).getInt("id");
        question(1, "Shelf clean?");
        question(2, "Poster shown?");
        OEValues questionnaire = new OEValues();
        questionnaire.put("id", 1);
        questionnaire.put("name", "Store check");
        // The questionnaire links its questions by id, here 1 and 2, which makes them one group of
        // two in the question list.
        questionnaire.put("questions_ids", Arrays.asList(1, 2));
        new SaleInspectionQuestionnareDB(app.main).create(questionnaire);
        OEValues inspection = new OEValues();
        inspection.put("partner_id", retailer);
        // Dated with getDayBefore(0) and a 09:00 time, so it is the retailer's inspection for the
        // day the test runs.
        inspection.put("date_inspection", OEDate.getDayBefore(0) + " 09:00:00");
        // create returns the local row id, used below to count lines for this inspection.
        int inspectionId = (int) new PartnerInspectionDB(app.main).create(inspection);

        Bundle args = new Bundle();
        args.putInt("retailer_id", retailer);
        app.main.startChildFragment(new SaleInspectionQuestionList(), args, true);
        app.idle();
        // The first list with rows under the screen is the expandable question list.
        ExpandableListView questions = (ExpandableListView) AppSteps.list(app.current().getView());
        questions.expandGroup(0);
        app.idle();
        // Group 0 is the questionnaire; its two children are the two questions.
        assertEquals(2, questions.getExpandableListAdapter().getChildrenCount(0)); // grouped by questionnaire
        ArrayList<View> unanswered = new ArrayList<>();
        // Child 0 is built with no recycled view; exactly one "Not Answered" label means the first
        // question has no answer yet.
        questions.getExpandableListAdapter().getChildView(0, 0, false, null, questions).findViewsWithText(unanswered, "Not Answered", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, unanswered.size());

        // Confirming with no answer checked saves nothing and moves on to the next question.
        AppSteps.tapRow(app, questions, 1);
        // In the flat positions of an expanded list, 0 is the group header and 1 its first child,
        // so the tap opens the popup for the first question.
        assertEquals("Shelf clean?", ((TextView) popup().findViewById(R.id.sale_inspection_question)).getText().toString());
        app.idleFor(1600);
        popup().findViewById(R.id.sale_inspection_confirm).performClick();
        app.idle();
        // No button was checked, so confirming stores no line, yet the popup goes on to the second
        // question.
        assertEquals(0, new PartnerInspectionLinesDB(app.main).select().size());
        View next = popup();
        assertEquals("Poster shown?", ((TextView) next.findViewById(R.id.sale_inspection_question)).getText().toString());
        // The answers' RadioGroup is the last child of the options layout; two children match the
        // Yes and No rows stored for the question.
        RadioGroup answers = (RadioGroup) ((RelativeLayout) next.findViewById(R.id.rloptions)).getChildAt(((RelativeLayout) next.findViewById(R.id.rloptions)).getChildCount() - 1);
        assertEquals(2, answers.getChildCount());
        ((RadioButton) answers.getChildAt(0)).setChecked(true);
        app.idleFor(1600);
        next.findViewById(R.id.sale_inspection_confirm).performClick();
        app.idle();
        // Only the checked answer is stored, as one line tied to today's inspection.
        assertEquals(1, new PartnerInspectionLinesDB(app.main).select("inspection_id = ?", new String[]{"" + inspectionId}).size());

        // The lines list finds its inspection through the "id" argument.
        PartnerInspectionLinesList lines = new PartnerInspectionLinesList();
        Bundle byId = new Bundle();
        byId.putInt("id", inspectionId);
        lines.setArguments(byId);
        app.open(lines);
        ExpandableListView rows = (ExpandableListView) AppSteps.list(app.current().getView());
        assertEquals(1, rows.getExpandableListAdapter().getChildrenCount(0));
        ArrayList<View> found = new ArrayList<>();
        View row = rows.getExpandableListAdapter().getChildView(0, 0, true, null, rows);
        row.findViewsWithText(found, "Poster shown?", View.FIND_VIEWS_WITH_TEXT);
        row.findViewsWithText(found, "Yes", View.FIND_VIEWS_WITH_TEXT);
        // Question text and answer text are each found once in the single line's row, giving 2
        // matches.
        assertEquals(2, found.size());
    }

    /**
     * With no inspection yet the questions still list and an answer is not silently dropped; once an inspection is
     * made the way PartnerInspectionLinesList makes it (no date), the answer is stored against it.
     */
    @Test
    public void answerGoesToTheInspectionJustMade() throws Exception {
        app.loginToHome();
        int retailer = new RetailerDB(app.main).select().get(0).getInt("id");
        question(1, "Shelf clean?");
        OEValues questionnaire = new OEValues();
        questionnaire.put("id", 1);
        questionnaire.put("name", "Store check");
        questionnaire.put("questions_ids", Arrays.asList(1));
        new SaleInspectionQuestionnareDB(app.main).create(questionnaire);
        Bundle args = new Bundle();
        args.putInt("retailer_id", retailer);
        app.main.startChildFragment(new SaleInspectionQuestionList(), args, true);
        app.idle();
        ExpandableListView questions = (ExpandableListView) AppSteps.list(app.current().getView());
        questions.expandGroup(0);
        app.idle();
        ArrayList<View> unanswered = new ArrayList<>();
        questions.getExpandableListAdapter().getChildView(0, 0, false, null, questions).findViewsWithText(unanswered, "Not Answered", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, unanswered.size());
        // With no inspection for the retailer the answer cannot be stored, and a toast says so
        // rather than nothing happening.
        answerFirst(questions);
        assertEquals("Answer could not be saved", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Cancel closes the popup before the list is opened again.
        popup().findViewById(R.id.sale_inspection_cancel).performClick();

        // Only partner_id is set, with no date.
        OEValues inspection = new OEValues();
        inspection.put("partner_id", retailer);
        int inspectionId = (int) new PartnerInspectionDB(app.main).create(inspection);
        // Opening the list again with the same arguments makes it find the inspection just made.
        app.main.startChildFragment(new SaleInspectionQuestionList(), args, true);
        app.idle();
        questions = (ExpandableListView) AppSteps.list(app.current().getView());
        questions.expandGroup(0);
        app.idle();
        answerFirst(questions);
        assertEquals(1, new PartnerInspectionLinesDB(app.main).select("inspection_id = ?", new String[]{"" + inspectionId}).size());
    }

    /** A new inspection named in an inspection's lines list is for that inspection's retailer, and so are its questions. */
    @Test
    public void newInspectionFromTheLinesListIsForItsRetailer() throws Exception {
        app.loginToHome();
        int retailer = new RetailerDB(app.main).select().get(0).getInt("id");
        OEValues inspection = new OEValues();
        inspection.put("partner_id", retailer);
        int inspectionId = (int) new PartnerInspectionDB(app.main).create(inspection);
        PartnerInspectionLinesList lines = new PartnerInspectionLinesList();
        Bundle byId = new Bundle();
        byId.putInt("id", inspectionId);
        lines.setArguments(byId);
        app.open(lines);
        // Called directly on the fragment to open the popup that names a new inspection.
        lines.showRemarksPopUp(app.main);
        app.idleFor(1600);
        View p = popup();
        ((EditText) p.findViewById(R.id.inspection_name)).setText("Monthly check");
        p.findViewById(R.id.okNumButton).performClick();
        app.idle();
        // The inspection with an id other than the first one is the one just made, and its partner
        // must be the first inspection's retailer.
        assertEquals(retailer, new PartnerInspectionDB(app.main).select("id != ?", new String[]{"" + inspectionId}).get(0).getM2ORecord("partner_id").getID());
        // Confirming opens the question list for that same retailer.
        assertEquals(retailer, ((SaleInspectionQuestionList) app.current()).retailer_id);
    }

    /**
     * Taps the first question, checks the first button of the last RadioGroup in the options
     * layout, waits and confirms.
     */
    private void answerFirst(ExpandableListView questions) {
        AppSteps.tapRow(app, questions, 1);
        View p = popup();
        RadioGroup answers = (RadioGroup) ((RelativeLayout) p.findViewById(R.id.rloptions)).getChildAt(((RelativeLayout) p.findViewById(R.id.rloptions)).getChildCount() - 1);
        ((RadioButton) answers.getChildAt(0)).setChecked(true);
        app.idleFor(1600);
        p.findViewById(R.id.sale_inspection_confirm).performClick();
        app.idle();
    }
}
