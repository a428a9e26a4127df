/*
 * Hook run before a record is created, given the values to save.
 */
package com.renroza.salesdiary.base;

import in.renroza.base.orm.OEValues;

public abstract class BasePreSaveCallBack {
    public abstract boolean onPreCreateCallback(OEValues preValues) throws Exception;
}
