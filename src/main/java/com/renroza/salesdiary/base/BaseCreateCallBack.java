package com.renroza.salesdiary.base;

/*
    callback defined to return id
    used in case of create record
    */
public abstract class BaseCreateCallBack {
    /**
     * The id is a boxed Integer, so implementations must allow for null.
     */
    public abstract void onCreateCallBack(Integer id);
}
