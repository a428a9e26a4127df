/*
 * Gives OEDatabase the server model name and the columns of follower rows. getModelColumns
 * replaces the inherited mColumns list on each call and returns it.
 */
package com.renroza.salesdiary.base.mail;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

/**
 * Local table mail_followers for "mail.followers": a partner (by id) following one record, named
 * by its model and id.
 */
public class MailFollowers extends OEDatabase {

    public MailFollowers(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getModelName() {
        return "mail.followers";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList<OEColumn>();
        mColumns.add(new OEColumn("res_model", "Related Document Model", BaseFields.varchar(128)));
        // res_id and res_model together name the followed record. partner_id is a plain integer,
        // not a link to a partner table.
        mColumns.add(new OEColumn("res_id", "Related Document ID", BaseFields.integer()));
        mColumns.add(new OEColumn("partner_id", "Related Partner", BaseFields.integer()));
        return mColumns;
    }
}
