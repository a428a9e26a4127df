/*
 * Holds images attached to leads: the image data as a blob, a file path, the uploading user, a
 * comment and a name labelled Shelf Placement. PerformSyncData uploads rows selected for upload
 * first, then pulls only the gallery records of the single lead id it is given. Errors during push
 * or pull are printed and not rethrown. DefaultGroupKey names lead_id as the grouping field.
 */
package com.renroza.salesdiary.leads;

import android.content.Context;

import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;

import java.util.ArrayList;
import java.util.List;

public class LeadGalleryDB extends OEDatabase {

    public LeadGalleryDB(Context context) throws Exception {
        super(context);
    }

    public static void PerformSyncData(Context mContext, int oppId)
            throws Exception {

        LeadGalleryDB leadGalleryDB = new LeadGalleryDB(mContext);

        OEHelper oe = leadGalleryDB.getOEInstance();
        if (oe != null) {
            try {
                // Performing Synchronization
                oe.PushToServer(leadGalleryDB.SelectForUpload());

                ODomain domain = new ODomain();
                // Limits the pull to records whose lead_id equals oppId; for example, an oppId of
                // 42 pulls only that lead's images.
                domain.add("lead_id", "=", oppId);
                oe.PullFromServer(domain);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {

        mColumns = new ArrayList<>();
        // Rebuilt on each call into the inherited mColumns field; lead_id and user_id refer to
        // rows of LeadsDB and ResUsersDB.
        mColumns.add(new OEColumn("lead_id", "Lead ID", BaseFields.manyToOne(new LeadsDB(mContext)), 512));
        /**storing the image as blob in db*/
        mColumns.add(new OEColumn("datas", "Image", BaseFields.blob(),
                4));
        mColumns.add(new OEColumn("store_fname", "Image path",
                BaseFields.varchar(75), 2));
        mColumns.add(new OEColumn("user_id", "User ID",
                BaseFields.manyToOne(new ResUsersDB(mContext)), 512));

        mColumns.add(new OEColumn("comment", "Add Comments", BaseFields.text()));
        mColumns.add(new OEColumn("rel_field", "Rel Field", BaseFields
                .varchar(50)));
        mColumns.add(new OEColumn("image_type", "Add Comments", BaseFields
                .varchar(50)));
        mColumns.add(new OEColumn("name", "Shelf Placement", BaseFields
                .varchar(50), 12));
        return mColumns;
    }

    /**
     * Tells the base class to group records by lead_id, the same field the sync domain filters on.
     */
    @Override
    public String DefaultGroupKey() {
        return "lead_id";
    }

    @Override
    public String getModelName() {
        return "lead.galleries";
    }

    @Override
    public String getTableName() {
        return "lead_gallery";
    }
}
