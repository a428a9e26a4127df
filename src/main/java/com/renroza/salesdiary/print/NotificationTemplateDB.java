/*
 * Describes a local table, notification_template, tied to the model name notification.template
 * with four text columns; the OEDatabase base class gets the model name, table name and column
 * list from these overrides.
 */
package com.renroza.salesdiary.print;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class NotificationTemplateDB extends OEDatabase {


    public NotificationTemplateDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getModelName() {
        return "notification.template";
    }

    @Override
    public String getTableName() {
        return "notification_template";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<>();
        cols.add(new OEColumn("name", "Name", BaseFields.text()));
        cols.add(new OEColumn("type", "Type", BaseFields.text()));
        cols.add(new OEColumn("template", "Template", BaseFields.text()));
        cols.add(new OEColumn("config_json_txt", "Config JSON", BaseFields.text()));
        return cols;
    }

}
