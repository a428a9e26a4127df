/*
 * A detail fragment whose database object and title come from the constructor and are returned by
 * the two overrides. The no-argument constructor leaves both null.
 */
package com.renroza.salesdiary.base;

import android.content.Context;

import in.renroza.base.orm.OEDatabase;

public class GenericDetailFragment extends BaseDetailFragment {

    private OEDatabase _dbObject;
    private String _title;

    public GenericDetailFragment() {
    }

    public GenericDetailFragment(String fragmentTitle, OEDatabase dbObject) {
        _dbObject = dbObject;
        _title = fragmentTitle;
    }

    @Override
    public Object databaseHelper(Context context) {
        return _dbObject;
    }

    @Override
    public String setFragmentTitle() {
        return _title;
    }
}
