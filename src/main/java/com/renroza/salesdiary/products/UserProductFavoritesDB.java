/*
 * Maps per-user product favourite records, stored locally in user_product_fav and on the server as
 * user.product.fav, and provides static sync helpers for them. performSync pushes local changes
 * first and then pulls the server's records. Each step creates its own database instance and
 * server helper, so either step can also be called on its own.
 */
package com.renroza.salesdiary.products;

import android.content.Context;

import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.user.OEUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UserProductFavoritesDB extends OEDatabase {

    public static void performSync(Context context) throws Exception {
        performUpload(context);
        performDownload(context);
    }

    public static void performUpload(Context context) throws Exception {
        UserProductFavoritesDB fav = new UserProductFavoritesDB(context);
        // All records selected for upload go to the server in one push.
        JSONObject result = fav.SelectForUpload();
        OEHelper oe = fav.getOEInstance();
        oe.PushToServer(result);
    }

    public static void performDownload(Context context) throws Exception {
        UserProductFavoritesDB fav = new UserProductFavoritesDB(context);
        ODomain domain = new ODomain();
        // The pull is limited to the current user's active favourite records.
        domain.add("user_id", "=", OEUser.current(context).getUserId());
        domain.add("active", "=", true);
        OEHelper oe = fav.getOEInstance();
        oe.PullFromServer(domain, true);

    }

    public UserProductFavoritesDB(Context context) throws Exception {
        super(context);

    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<OEColumn>();
        cols.add(new OEColumn("name", "name", BaseFields.varchar(64)));
        cols.add(new OEColumn("type", "type", BaseFields.varchar(64)));
        cols.add(new OEColumn("active", "active", BaseFields.bool(false)));
        cols.add(new OEColumn("partner_id", "Partner ID", BaseFields.integer()));
        // user_id is a many-to-one link to the users table.
        cols.add(new OEColumn("user_id", "User ID", BaseFields.manyToOne(new ResUsersDB(mContext))));
        // products_json is stored as free text with no length limit, unlike the 64-character name
        // and type columns.
        cols.add(new OEColumn("products_json", "Products Json", BaseFields.text()));
        return cols;
    }

    @Override
    public String getModelName() {
        // This server model name is what the push and pull exchange records with; the local table
        // name below is separate.
        return "user.product.fav";
    }

    @Override
    public String getTableName() {
        return "user_product_fav";
    }
}
