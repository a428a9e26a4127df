/*
 * Builds the navigation drawer's items: a Home entry for the shared dashboard fragment first, then
 * the menus each filtered module contributes, in module order.
 */
package com.renroza.salesdiary.util.drawer;

import android.content.Context;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.homedashboard.DashboardFragment;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;

import in.renroza.base.helpers.FragmentHelper;
import in.renroza.base.support.Module;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.List;

public class DrawerHelper {

    public static List<DrawerItem> drawerItems(Context context) throws Exception {
        List<DrawerItem> menuItems = new ArrayList<>();
        List<Module> modules = new ArrayList<>();
        // Creates the static dashboard lazily, so later calls reuse the same fragment held on
        // MainActivity.
        if (MainActivity.mainDashboard == null) {
            MainActivity.mainDashboard = new DashboardFragment();
        }
        //Dashboard Menu Item
        menuItems.add(new DrawerItem(MainActivity.mainDashboard.getClass().getSimpleName(),
                "Home", 0,
                R.drawable.ic_home_blue, MainActivity.mainDashboard));

        //Modules Menu Items
        modules.addAll(new ModulesConfig(context).getFilteredModules(context));
        for (Module module : modules) {
            // The cast throws ClassCastException if a module instance is not a FragmentHelper, and
            // the method passes it on to the caller. Null instances and null menu lists are
            // skipped.
            FragmentHelper fragmentHelper = (FragmentHelper) module.getModuleInstance();
            if (fragmentHelper != null) {
                List<DrawerItem> menus = fragmentHelper.drawerMenus(context);
                if (menus != null) {
                    menuItems.addAll(menus);
                }
            }
        }
        return menuItems;
    }
}
