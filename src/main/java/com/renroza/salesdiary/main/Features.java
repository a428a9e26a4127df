/*
 * TAX_MASTER_STRICT is read once, at class initialization, from ModulesConfig with
 * MainActivity.mContext, and never refreshes afterward.
 */
package com.renroza.salesdiary.main;

import android.content.Context;

public class Features {
    static Context mContext;
    public static boolean TAX_MASTER_STRICT= ModulesConfig.IsInstalled("feature_secondary_tax_strict",mContext=MainActivity.mContext);

}
