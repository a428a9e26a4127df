/*
 * Declares the link table between training contents and users. ContentService pulls it for the
 * team's users and reads its content_id values to choose which contents to download.
 */
package com.renroza.salesdiary.training;

import android.content.Context;

import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class ContentUserRelDB extends OEDatabase {

    public ContentUserRelDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<OEColumn>();
        // mContext comes from the OEDatabase base, since this class declares none.
        cols.add(new OEColumn("content_id", "Content",  BaseFields.manyToOne(new ContentDB(mContext))));
        cols.add(new OEColumn("user_id", "Users",  BaseFields.manyToOne(new ResUsersDB(mContext))));
        return cols;
    }


    @Override
    public String getModelName() {
        return "content.user.rels";
    }
    @Override
    public String getTableName() {
        return "content_user_rel";
    }

}
