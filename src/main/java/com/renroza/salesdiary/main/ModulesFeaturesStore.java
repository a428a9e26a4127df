/*
 * Holds one shared in-memory list of ModulesDB rows, loaded lazily by getInstance and replaced by
 * reload.
 */
package com.renroza.salesdiary.main;

import android.content.Context;

import com.renroza.salesdiary.device.ModulesDB;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class ModulesFeaturesStore {
    public static ModulesFeaturesStore singleInstance;
    /**
     * Starts empty. If the constructor's read fails, it stays empty and the error is logged as
     * severe.
     */
    public List<OEDataRow> allFeaturesList = new ArrayList<>();

    public ModulesFeaturesStore(Context context){
        try {
            allFeaturesList = new ModulesDB(context).select();
        }catch (Exception e){
            e.printStackTrace();
            BaseLogger.getLogger("Init ModulesFeaturesStore").performLogging("Initialize Features Error",e.getMessage(), Level.SEVERE);
        }
    }

    public static synchronized ModulesFeaturesStore getInstance(Context context){
        if(singleInstance==null){
            singleInstance=new ModulesFeaturesStore(context);
        }
        return singleInstance;
    }

    /**
     * Creates the instance first if needed, so a first call reads ModulesDB twice. Unlike the
     * constructor, a failed read here is thrown to the caller and the old list is kept.
     */
    public static void reload(Context context) throws Exception{
        ModulesFeaturesStore moduleInstance = getInstance(context);
        moduleInstance.allFeaturesList = new ModulesDB(context).select();
    }
}
