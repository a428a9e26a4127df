package com.renroza.salesdiary;

import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.main.ModulesConfig;

import in.renroza.base.support.Module;

import java.util.ArrayList;

import org.robolectric.shadows.ShadowDialog;

/** Steps the audit, survey, merchandising and complaint tests share. */
public final class P5Steps {
    private P5Steps() {
    }

    /** Opens a module's screen as its home grid tile does (HomePageAdapter). */
    public static BaseFragment openModule(AppHarness app, String key) throws Exception {
        for (Module m : new ModulesConfig(app.main).getFilteredModules(app.main))
            if (m.getKeyId().equals(key)) {
                app.main.startMainFragment((BaseFragment) m.getModuleInstance(), true);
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
}
