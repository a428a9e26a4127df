/*
 * Maps company keys to white-label launcher entries and switches the app's launcher entry to the
 * one for a chosen company. getAllCompanies builds a fresh list on every call. findCompany
 * searches that list by key, and changeAppIcon walks it to enable one component and disable the
 * rest.
 */
package com.renroza.salesdiary.main;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.renroza.salesdiary.base.CustomCompanies;

import java.util.ArrayList;
import java.util.List;

public class WhiteLabeling {
    public static List<CustomCompanies> getAllCompanies() {
        List<CustomCompanies> mList = new ArrayList<>();
        mList.add(new CustomCompanies("Example SFA", "aspl", "AshirvadSplashActivity"));
        return mList;
    }

    public static CustomCompanies findCompany(String companyKey) {
        for (CustomCompanies companies : getAllCompanies()) {
            // The key match ignores case, and null is returned when no company matches.
            if (companies.key.equalsIgnoreCase(companyKey)) {
                return companies;
            }
        }
        return null;
    }

    public static void changeAppIcon(Context context, CustomCompanies selectedCompany) {
        if (selectedCompany == null) {
            return;
        }

        try {
            boolean packageEnabled;
            // The default SplashActivity entry is disabled first, whichever company is selected.
            context.getPackageManager()
                    .setComponentEnabledSetting(new ComponentName("com.renroza.salesdiary", SplashActivity.class.getName()), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

            for (CustomCompanies companies : getAllCompanies()) {
                // This comparison is case-sensitive, so a selected key that differs only in case
                // from a listed one enables nothing.
                packageEnabled = companies.key.equals(selectedCompany.key);
                // ClassName must name a component in com.renroza.salesdiary.main. Every other
                // listed company's entry is disabled, and DONT_KILL_APP keeps the process alive.
                context.getPackageManager().setComponentEnabledSetting(new ComponentName("com.renroza.salesdiary", "com.renroza.salesdiary.main." + companies.ClassName), packageEnabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
        } catch (Exception e) {
            // A component the package does not declare makes the call throw. That stops the loop
            // and is only printed, leaving the default entry disabled.
            e.printStackTrace();
        }
    }
}
