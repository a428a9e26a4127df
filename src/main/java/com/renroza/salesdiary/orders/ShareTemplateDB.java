/*
 * Declares the local table that mirrors the server's share-template records, holding the template
 * name, type, printer and encryption type, a long template body, a link to an application and
 * free-form JSON configuration.
 */
package com.renroza.salesdiary.orders;

import android.content.Context;

import com.renroza.salesdiary.device.ApplicationDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class ShareTemplateDB extends OEDatabase {

    public ShareTemplateDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getModelName() {
        return "share.templates";
    }

    @Override
    public String getTableName() {
        return "share_template";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // The list is rebuilt on every call, so each caller gets a fresh set of column
        // definitions, and the inherited mColumns field is overwritten.
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("name", "name", BaseFields.varchar(150)));
        mColumns.add(new OEColumn("type", "type", BaseFields.varchar(150)));
        mColumns.add(new OEColumn("printer", "printer", BaseFields.varchar(150)));
        mColumns.add(new OEColumn("encryption_type", "encryption_type", BaseFields.varchar(150)));
        mColumns.add(new OEColumn("template", "template", BaseFields.varchar(100000)));
        // The application is stored as a many-to-one reference into the ApplicationDB table, built
        // with the inherited context, so mContext must already be set when columns are requested.
        mColumns.add(new OEColumn("app_id", "Application", BaseFields.manyToOne(new ApplicationDB(mContext)), 512));
        mColumns.add(new OEColumn("config_json", "config json", BaseFields.json()));
        return mColumns;
    }
}
