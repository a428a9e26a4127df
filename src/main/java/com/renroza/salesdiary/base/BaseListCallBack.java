package com.renroza.salesdiary.base;

import android.os.Bundle;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

/*
    interface defined to return list after loading or
    upon opening of object using id(defined code
    in child class)
 */
public abstract class BaseListCallBack {
    /**
     * Delivers the loaded rows together with the extras bundle of the request.
     */
    public abstract void onCreateCallBack(List<OEDataRow> dt, Bundle extras);
}
