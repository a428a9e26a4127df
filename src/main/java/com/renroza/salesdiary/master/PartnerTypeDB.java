/*
 * Maps partner-type records to a local table and filters them for the current user.
 * getModelColumns defines the schema, including a JSON config column whose optional businessgroups
 * array getPartnerTypes matches against the user's business groups when the business-groups module
 * is installed. getVerticalTypes uses the same user groups to pick rows from BeatPlanTypeDB.
 * PerformSyncData pushes pending rows first, remapping RetailerDB references for each uploaded row
 * whose old id was negative, then pulls active records.
 */
package com.renroza.salesdiary.master;

import android.content.Context;

import com.renroza.salesdiary.beatplan.BeatPlanTypeDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.pricelist.PricelistDB;
import com.renroza.salesdiary.profiling.QuestionnaireDB;
import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.user.OEUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PartnerTypeDB extends OEDatabase{

    public PartnerTypeDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getModelName() {
        return "res.partner.types";
    }

    @Override
    public String getTableName() {
        return "res_partner_type";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // Replaces the inherited mColumns list on every call instead of appending to it, so
        // repeated calls don't duplicate columns.
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(50), 4));
        mColumns.add(new OEColumn("description", "Description", BaseFields.varchar(150)));
        mColumns.add(new OEColumn("is_landmark", "Landmark", BaseFields.bool(false)));
        mColumns.add(new OEColumn("allow_merchandise", "Merchandise", BaseFields.bool(false)));
        mColumns.add(new OEColumn("has_purchase_order", "Has Purchase Order", BaseFields.bool()));
        mColumns.add(new OEColumn("is_doctor", "Landmark", BaseFields.bool(false)));
        mColumns.add(new OEColumn("sequence", "Sequence", BaseFields.integer()));
        mColumns.add(new OEColumn("active", "Active", BaseFields.bool()));
        // pricelist_id, channel_id and questionnaire_id are many-to-one links, and each call
        // builds a new DB object for every linked table.
        mColumns.add(new OEColumn("pricelist_id", "State", BaseFields.manyToOne(new PricelistDB(mContext)), 64));
        mColumns.add(new OEColumn("category", "Category", BaseFields.varchar(30)));
        mColumns.add(new OEColumn("otp_verification", "OTP Verification", BaseFields.bool(false)));
        mColumns.add(new OEColumn("type", "Partner type", BaseFields.varchar(25)));
        mColumns.add(new OEColumn("channel_id", "Sale Channel",BaseFields.manyToOne(new SaleChannelsDB(mContext))));
        mColumns.add(new OEColumn("questionnaire_id", "Sale Channel",BaseFields.manyToOne(new QuestionnaireDB(mContext))));

        // getPartnerTypes reads this column: a businessgroups array inside it limits a type to
        // users sharing at least one listed group id.
        mColumns.add(new OEColumn("config_json", "Config JSON", BaseFields.json()));
        return mColumns;
    }

    @Override
    public boolean AllowAddNew() {
        return false;
    }

    //region CUSTOM METHODS

    public List<OEDataRow> getPartnerTypes(String type) throws Exception {
        // Returns rows whose type equals the argument. Without the business-groups module every
        // match is returned. With it, a user with no groups gets an empty list, and a row is kept
        // only if its config lacks businessgroups or shares an id with the user. Errors are
        // printed and the rows gathered so far are returned. String.valueOf turns a null type into
        // the text null, and O'Hara becomes 'O''Hara' in the clause.
        List<OEDataRow> partnerTypes = new ArrayList<>();
        // escape quotes for the raw where clause
        String safeType = String.valueOf(type).replace("'", "''");
        try
        {
            if (ModulesConfig.IsInstalled("feature_business_groups", mContext)){
                List<Integer> userBusinessGroup = OEUser.current(mContext).getBusinessGroupList();
                if (userBusinessGroup.size() > 0) {
                    List<OEDataRow> allRetailerTypes = new PartnerTypeDB(mContext).selectRaw("type = '" + safeType + "'");
                    if (allRetailerTypes.size() > 0) {
                        for (OEDataRow retailerType : allRetailerTypes) {
                            try {
                                // Example: businessgroups [2, 5] with user groups [5] sets found
                                // and keeps the row; with user groups [3] the row is dropped.
                                if (!retailerType.hasField("config_json") || !retailerType.getJSON("config_json").has("businessgroups"))
                                    partnerTypes.add(retailerType);
                                else {
                                    JSONArray businessGroups = retailerType.getJSON("config_json").getJSONArray("businessgroups");
                                    boolean found = false;
                                    for (int i = 0; i < businessGroups.length(); i++) {
                                        if (userBusinessGroup.contains(businessGroups.getInt(i))) {
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (found) {
                                        partnerTypes.add(retailerType);
                                    }
                                }
                            } catch (Exception ex) {
                                // A row whose config can't be read is skipped and the loop goes on
                                // to the next row.
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            } else {
                // Without the module, the query result replaces the empty list as it stands.
                partnerTypes = new PartnerTypeDB(mContext).selectRaw("type = '"+safeType + "'");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return partnerTypes;
    }

    /**
     * Selects BeatPlanTypeDB rows, not partner types, whose ids are the user's business group ids.
     * The list's toString output, for example [3, 7], loses its brackets to give id in (3, 7). The
     * result is empty when the module is missing, when the user has no groups, or when the query
     * throws.
     */
    public List<OEDataRow> getVerticalTypes() throws Exception {
        List<OEDataRow> vertical_types = new ArrayList<>();
        try {
            if (ModulesConfig.IsInstalled("feature_business_groups", mContext)){
                List<Integer> userBusinessGroup = OEUser.current(mContext).getBusinessGroupList();
                if (userBusinessGroup.size() > 0) {
                    vertical_types = new BeatPlanTypeDB(
                            mContext).selectRaw("id in (" + userBusinessGroup.toString().replace("[", "").replace("]", "") +")");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vertical_types;
    }

    //endregion

    //region SYNCHRONIZATION METHODS

    public static void PerformSyncData(final Context context) throws Exception {
        // Nothing happens when getOEInstance returns null. A push exception is printed and not
        // rethrown, and the pull is then skipped.
        final PartnerTypeDB retailertype = new PartnerTypeDB(context);
        OEHelper oe = retailertype.getOEInstance();
        if (oe != null) {
            try {
                oe.PushToServer(retailertype.SelectForUpload(),new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                        JSONArray mSyncRecords = result.getSyncRecordsJSONArray();
                        for(int i = 0; i< mSyncRecords.length(); i++) {
                            JSONObject mItem = mSyncRecords.getJSONObject(i);
                            // Only records uploaded with a negative old id are remapped to the
                            // new_id returned for them.
                            if(mItem.getInt("old_id") < 0){
                                UpdateRetailerTypeDependencies(context,mItem.getInt("old_id"),mItem.getInt("new_id"));
                            }
                        }
                        return true;
                    }
                });
                ODomain domain = new ODomain();
                domain.add("active","=", true);
                oe.PullFromServer(domain,false ,new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                        // The pull callback clears the local table through RemoveAllData and
                        // reports success.
                        retailertype.RemoveAllData();
                        return true;
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sets retailer_type from old_id to new_id on each matching RetailerDB row, for example -3 to
     * 41, and marks those rows UN_SYNCED. A failure is rethrown as a plain Exception that carries
     * only the original message.
     */
    public static void UpdateRetailerTypeDependencies (final Context context, int old_id, int new_id) throws Exception {
        try
        {
            OEValues values = new OEValues();
            values.put("retailer_type", new_id);
            RetailerDB retailerDB = new RetailerDB(context);
            retailerDB.update(values, "retailer_type = ?", new String[]{old_id + ""},  OEDatabase.SYNC_STATUS.UN_SYNCED);
        }
        catch (Exception ex)
        {
            throw new Exception("Error updating Retailer Type dependencies : " + ex.getMessage());
        }
    }

    //endregion
}
