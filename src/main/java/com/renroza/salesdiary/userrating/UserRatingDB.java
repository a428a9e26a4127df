/*
 * Describes the local "user_rating" table that maps to the server model "user.ratings": each row
 * links a user and holds a comment, a rating and a creation time, and the class reports false from
 * AllowAddNew.
 */
package com.renroza.salesdiary.userrating;

import android.content.Context;

import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class UserRatingDB extends OEDatabase {
    public UserRatingDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("user_id", "User", BaseFields.manyToOne(new ResUsersDB(mContext))));
        mColumns.add(new OEColumn("comment", "Comment", BaseFields.varchar(150)));
        // Stored as text of at most two characters; UserRatingPopup writes a whole star count from
        // 1 to 5 into it.
        mColumns.add(new OEColumn("rating", "Rating", BaseFields.varchar(2)));
        mColumns.add(new OEColumn("create_date", "Date", BaseFields.datetime()));
        return mColumns;
    }

    @Override
    public boolean AllowAddNew() {
        return false;
    }

    @Override
    public String getModelName() {
        return "user.ratings";
    }

    @Override
    public String getTableName() {
        return "user_rating";
    }
}
