package com.renroza.salesdiary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleList;
import com.renroza.salesdiary.beatschedule.BeatSchedulerPopUp;
import com.renroza.salesdiary.beatschedule.NewBeatScheduleRetailersList;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.retailer.ConfigurableRetailerActionsFragment;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.Module;
import in.renroza.base.utils.OEDate;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/** Steps the audit, survey, merchandising and complaint tests share. */
public final class AppSteps {
    private AppSteps() {
    }

    /** Opens a module's screen as its home grid tile does (HomePageAdapter), once its background loads are done. */
    public static BaseFragment openModule(AppHarness app, String key) throws Exception {
        for (Module m : new ModulesConfig(app.main).getFilteredModules(app.main))
            if (m.getKeyId().equals(key)) {
                app.main.startMainFragment((BaseFragment) m.getModuleInstance(), true);
                AppHarness.awaitBackgroundWork(app::idle); // the screen's background loads run to their end
                app.idle();
                return (BaseFragment) m.getModuleInstance();
            }
        throw new AssertionError("no module " + key);
    }

    /** The first list (ListView, ExpandableListView, GridView) under a view that shows rows. */
    public static AbsListView list(View v) {
        if (v instanceof AbsListView && ((AbsListView) v).getAdapter() != null && ((AbsListView) v).getAdapter().getCount() > 0)
            return (AbsListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AbsListView l = list(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    /** Taps an entry of the screen's menu (BaseFragment.AddMenuButton): the menu item, then the entry. */
    public static void menu(AppHarness app, String entry) {
        app.main.invalidateOptionsMenu();
        app.idle();
        Menu menu = shadowOf(app.main).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++)
            if ("Menu".contentEquals(menu.getItem(i).getTitle())) shadowOf(app.main).clickMenuItem(menu.getItem(i).getItemId());
        app.idle();
        View entries = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<>();
        entries.findViewsWithText(found, entry, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        app.idle();
    }

    /** Taps row i of a list as the user does. */
    public static void tapRow(AppHarness app, AbsListView list, int i) {
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        app.idle();
    }

    private static List<OEDataRow> todaysSchedules(AppHarness app) throws Exception {
        return new BeatScheduleDB(app.main).select("strftime('%Y-%m-%d',schedule_date) = ?", new String[]{OEDate.getLocalDay()});
    }

    /** Schedules today's beat, opens it and taps its first retailer (as the beat schedule does). */
    public static void visitFirstBeatRetailer(AppHarness app) throws Exception {
        BeatSchedulerPopUp.ShowScheduler(app.main, OEDate.getLocalDay());
        app.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        app.waitUntil("the schedule upload", () -> todaysSchedules(app).size() == 1 && todaysSchedules(app).get(0).getInt("id") > 0);
        // The visit history the server's get_beat_history gives each beat retailer (none yet).
        BeatPlanRetailerDB planRetailers = new BeatPlanRetailerDB(app.main);
        for (OEDataRow row : planRetailers.select()) {
            OEValues indicator = new OEValues();
            indicator.put("weekly_indicator", "");
            planRetailers.update(indicator, row.getInt("id"), null);
        }
        app.open(new BeatScheduleList()).OnChildItemClickedEvent(todaysSchedules(app).get(0));
        app.waitUntil("the beat retailers", () -> app.current() instanceof NewBeatScheduleRetailersList && retailers(app.current().getView()) != null);
        app.idleFor(500);
        RecyclerView rv = retailers(app.current().getView());
        AppHarness.layOut(rv);
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.retailer_card_view).performClick();
        app.waitUntil("the retailer visit", () -> app.current() instanceof ConfigurableRetailerActionsFragment);
    }

    /** The beat's retailer list (the first list holding the beat's 3 retailers). */
    private static RecyclerView retailers(View v) {
        if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null && ((RecyclerView) v).getAdapter().getItemCount() == 3) return (RecyclerView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView r = retailers(((ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        return null;
    }

    /** Serves a current global questionnaire with one mandatory text question for the partner type typeName of this type. */
    public static void serveMandatoryTextQuestionnaire(AppHarness app, String type, String typeName) {
        app.server.put("crm_profiling_questions", JsonParser.parseString("{id:1,name:'Firm name?',type:'text',mandatory:true,active:true,note:'',attribute_name:'firm'}").getAsJsonObject());
        app.server.put("crm_profiling_questionnaires", JsonParser.parseString("{id:5,name:'Profile',type:'" + type + "',active:true,global_survey:true,"
                + "start_date:'" + LocalDate.now().minusDays(3) + " 00:00:00',end_date:'" + LocalDate.now().plusDays(10) + " 23:59:59',questions_ids:[1]}").getAsJsonObject());
        app.server.put("res_partner_types", JsonParser.parseString("{name:'" + typeName + "',type:'" + type + "',active:true,questionnaire_id:5}").getAsJsonObject());
    }

    /** Types the first question's answer, leaves the field unblurred and saves: no mandatory alert. */
    public static void typeFirstAnswerAndSave(AppHarness app, RecyclerView questions, String answer) {
        RecyclerView.ViewHolder first = questions.getAdapter().createViewHolder(questions, questions.getAdapter().getItemViewType(0));
        questions.getAdapter().bindViewHolder(first, 0);
        ((EditText) first.itemView.findViewById(R.id.answer_edt)).setText(answer);
        app.click(R.id.submitButton);
        assertTrue(app.dialogText(), !app.dialogText().contains("Mandatory Unanswered"));
    }
}
