/*
 * Shows a centered popup describing one alert for one partner, and syncs alert data from the
 * server into local tables. showAlertPopup finds the partner's display name in the user or outlet
 * tables, reads the alert, its type and one alert line from local tables, then lists the matching
 * alert lines as entity, product or user rows. When a referenced record is not stored locally, it
 * falls back to a JSON snapshot kept on the line. While the popup is open the main frame's
 * foreground is dimmed, and the dismiss listener resets it. The sync path collects alert ids from
 * user and outlet alert lines, then pulls those alerts and finally the alert types.
 */
package com.renroza.salesdiary.alerts;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.distributor.ConfigurableDistributorActionDialog;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.influencer.InfluencerDetails;
import com.renroza.salesdiary.influencer.InfluencersDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.projects.ProjectDetails;
import com.renroza.salesdiary.projects.ProjectsDB;
import com.renroza.salesdiary.retailer.ConfigurableRetailerActionsFragment;
import com.renroza.salesdiary.retailer.ProgramTypeDB;
import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.service.OEService;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sync service for alerts, with a static helper that builds and shows the alert popup from locally
 * stored rows. The helper needs only a Context and the app scope, not a running service instance.
 */
public class AlertsService extends OEService {
    /**
     * relId and partnerType name the partner the popup is about. alertId must name an alert stored
     * locally, because its type_id is read with no null check. alertCount must parse as an int.
     * parseDomainStr is appended as a raw SQL fragment, so it must be empty or begin with its own
     * connector, such as " and ...".
     */
    public static void showAlertPopup(final Context context, int relId, String partnerType, int alertId, int alertLineId, String alertCount, String parseDomainStr) throws Exception{

        // The app scope gives access to the main activity, which provides the anchor view, the
        // dimmed frame and the fragment navigation used by item clicks.
        final AppScope appScope = new AppScope(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.alerts_details_popup, null);
        // The popup fills the width and wraps its height. The same instance is captured by every
        // listener below, so any of them can dismiss it.
        final PopupWindow alertWindow = new PopupWindow(popupView, DrawerLayout.LayoutParams.MATCH_PARENT, DrawerLayout.LayoutParams.WRAP_CONTENT);
        TextView name = (TextView) popupView.findViewById(R.id.name);
        TextView alertText = (TextView) popupView.findViewById(R.id.alertText);
        TextView alertCountTextView = (TextView) popupView.findViewById(R.id.alertCount);
        TextView desc = (TextView) popupView.findViewById(R.id.desc);
        TextView startAndEndDate = (TextView) popupView.findViewById(R.id.startAndEndDate);
        ImageView closeButton = (ImageView) popupView.findViewById(R.id.closeButton);
        LinearLayout otherDataListLayout = (LinearLayout) popupView.findViewById(R.id.otherDataListLayout);

        // Stays empty when partnerType matches none of the branches or no row is found. The title
        // then shows only the type suffix, or nothing.
        String partnerName = "";
        if (partnerType.equalsIgnoreCase("user")) {
            OEDataRow partner = new ResUsersDB(context).select(relId);
            if (partner != null) {
                partnerName = partner.getString("user_name");
            }
        } else if (partnerType.equalsIgnoreCase("retailer")) {
            // A "retailer" id can point to any outlet table, so the lookup tries retailer,
            // influencer, project and then distributor, and keeps the first row found.
            OEDataRow partner = new RetailerDB(context).select(relId);
            if (partner == null) {
                partner = new InfluencersDB(context).select(relId);
            }
            if (partner == null) {
                partner = new ProjectsDB(context).select(relId);
            }
            if (partner == null) {
                partner = new DistributorDB(context).select(relId);
            }

            if (partner != null) {
                partnerName = partner.getString("name");
            }
        } else if (partnerType.equalsIgnoreCase("project") || partnerType.equalsIgnoreCase("influencer") || partnerType.equalsIgnoreCase("supplier")) {
            // For an explicit type, only its own table is read. "supplier" maps to the distributor
            // table.
            OEDataRow partner = partnerType.equalsIgnoreCase("project") ? new ProjectsDB(context).select(relId)
                    : partnerType.equalsIgnoreCase("influencer") ? new InfluencersDB(context).select(relId)
                    : new DistributorDB(context).select(relId);
            if (partner != null) {
                partnerName = partner.getString("name");
            }
        }
        OEDataRow alertRow = new AlertsDB(context).select(alertId);
        // The alert type is found through the alert's many2one type_id. A missing type row leaves
        // alertTypeName empty rather than failing.
        OEDataRow alertType = new AlertTypeDB(context).select(alertRow.getM2ORecord("type_id").getID());
        OEDataRow alertLine = new AlertLinesDB(context).select(alertLineId);
        String alertTypeName = "";
        if (alertType != null && alertType.hasField("name")) {
            alertTypeName = alertType.getString("name");
        }
        String descData = "";
        if (alertRow.hasField("description")) {
            descData = alertRow.getString("description");
        }
        String startDate = "";
        if (alertRow.hasField("start_date")) {
            // Stored dates are date-only, so a midnight time is appended to match the date-time
            // format OEDate.getDisplayDay takes.
            startDate = OEDate.getDisplayDay(alertRow.getString("start_date") + " 00:00:00");
        }
        String endDate = "";
        if (alertRow.hasField("end_date")) {
            endDate = OEDate.getDisplayDay(alertRow.getString("end_date") + " 00:00:00");
        }

        if(alertRow.hasField("name")){

            alertText.setText(alertRow.getString("name"));
        }

        if (partnerName.equalsIgnoreCase("")) {
            partnerName = "";
        }
        // Builds the title as a possessive. For example, partner "North Depot" with type "Target"
        // gives "North Depot's Target". With no partner name it becomes "'s Target".
        if (!alertTypeName.equalsIgnoreCase("")) {
            partnerName += "'s " + alertTypeName;
        }
        name.setText(partnerName);
        desc.setText(descData);
        // A count below 1, such as "0", hides the badge, while "3" is shown as text. A non-numeric
        // string throws NumberFormatException out of the method.
        if (Integer.parseInt(alertCount) < 1) {
            alertCountTextView.setVisibility(View.GONE);
        } else {
            alertCountTextView.setText(alertCount);
        }

        // Either date may be empty. With both missing, the view shows just " - ".
        startAndEndDate.setText(startDate + " - " + endDate);

        List<OEDataRow> otherDataList = new ArrayList<>();
        // The relId filter is added to the caller's fragment. For example, with an empty
        // parseDomainStr, relId 7 and alertId 5, the query below becomes "alert_id = 5 and rel_id
        // = 7".
        parseDomainStr = parseDomainStr + " and rel_id = " + relId;
        // If the chosen line references a record through res_id, every line of the alert for this
        // partner is listed. Otherwise only the chosen line is listed, pinned by its id.
        if (alertLine != null && alertLine.hasField("res_id") && alertLine.getInt("res_id") > 0) {
            otherDataList = new AlertLinesDB(context).selectRaw("alert_id = " + alertId + parseDomainStr);
        } else {
            otherDataList = new AlertLinesDB(context).selectRaw("alert_id = " + alertId + " and id = " + alertLineId + parseDomainStr);
        }

        if (otherDataList.size() > 0) {
            otherDataListLayout.setVisibility(View.VISIBLE);
            // The container is cleared before rows are added, so each inflated item appears once.
            otherDataListLayout.removeAllViews();
            for (final OEDataRow data : otherDataList) {
                // Lines with a positive res_id are rendered by res_type. Other lines fall to the
                // partner_type branch and use rel_id instead. A res_type other than outlet or
                // product renders nothing.
                if (data.hasField("res_id") && data.getInt("res_id") > 0) {
                    if (data.hasField("res_type") && data.getString("res_type").equalsIgnoreCase("outlet")) {
                        OEDataRow resData = null;
                        // tmpType is set to each table's type just before that table is tried.
                        // After the chain it names the table that produced resData, which picks
                        // the detail screen on click.
                        String tmpType = "retailer";
                        resData = new RetailerDB(context).select(data.getInt("res_id"));
                        if (resData == null) {
                            resData = new InfluencersDB(context).select(data.getInt("res_id"));
                            tmpType = "influencer";
                        }

                        if (resData == null) {
                            resData = new ProjectsDB(context).select(data.getInt("res_id"));
                            tmpType = "project";
                        }

                        if (resData == null) {
                            resData = new DistributorDB(context).select(data.getInt("res_id"));
                            tmpType = "supplier";
                        }

                        if (resData != null) {

                            // A final copy is needed because the anonymous click listener captures
                            // it.
                            final String finalTmpType = tmpType;
                            LayoutInflater inflater1 = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
                            LinearLayout listItem = (LinearLayout) inflater1.inflate(R.layout.alert_popup_list_item, null);
                            LinearLayout entityLayout = (LinearLayout) listItem.findViewById(R.id.entityLayout);
                            LinearLayout productLayout = (LinearLayout) listItem.findViewById(R.id.productLayout);
                            // Entity rows hide the product block. The product branches hide the
                            // entity block instead, so one layout serves both.
                            productLayout.setVisibility(View.GONE);
                            TextView entityName = (TextView) listItem.findViewById(R.id.entityName);
                            TextView entityDetails = (TextView) listItem.findViewById(R.id.entityDetails);
                            TextView entityAddress = (TextView) listItem.findViewById(R.id.entityAddress);

                            entityName.setText(resData.getString("name"));
                            String entityDetailsData = "";
                            String entityAddressData = "";
                            if (resData.hasField("code")) {
                                // Each detail part ends with the separator, so the text ends with
                                // one too. For example, code "R12", program "Gold" and class "a"
                                // give "R12  |  Gold  |  A  |  ".
                                entityDetailsData += resData.getString("code") + "  |  ";
                            }
                            if (resData.hasField("program_type")) {
                                // program_type on a stored outlet is a many2one. Its display name
                                // comes from the program type table, and the part is skipped if
                                // that row is missing.
                                OEDataRow programTypeRow = new ProgramTypeDB(context).select(resData.getM2ORecord("program_type").getID());
                                if (programTypeRow != null) {
                                    entityDetailsData += programTypeRow.getString("name") + "  |  ";
                                }

                            }
                            if (resData.hasField("class_type")) {
                                entityDetailsData += resData.getString("class_type").toUpperCase() + "  |  ";
                            }
                            entityDetails.setText(entityDetailsData);
                            if (resData.hasField("street")) {
                                entityAddressData += resData.getString("street");
                            }
                            if (resData.hasField("street2")) {
                                // street2 always gets a leading comma, so a row with only street2
                                // shows ", " followed by its value.
                                entityAddressData += ", " + resData.getString("street2");
                            }
                            entityAddress.setText(entityAddressData);
                            entityLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Bundle bundle = new Bundle();
                                    // The listener reads res_id from the captured line at click
                                    // time, and that matches the id used to look up resData.
                                    bundle.putInt("id", data.getInt("res_id"));
                                    if (finalTmpType.equalsIgnoreCase("retailer")) {
                                        // Exactly one of these checks matches, because tmpType
                                        // only ever holds one of the four values.
                                        appScope.main().startChildFragment(new ConfigurableRetailerActionsFragment(), bundle, true);
                                    }

                                    if (finalTmpType.equalsIgnoreCase("influencer")) {
                                        appScope.main().startChildFragment(new InfluencerDetails(), bundle, true);
                                    }

                                    if (finalTmpType.equalsIgnoreCase("supplier")) {
                                        appScope.main().startChildFragment(new ConfigurableDistributorActionDialog(), bundle, true);
                                    }

                                    if (finalTmpType.equalsIgnoreCase("project")) {
                                        appScope.main().startChildFragment(new ProjectDetails(), bundle, true);
                                    }
                                    // The popup is dismissed after navigating, which also runs the
                                    // dismiss listener that removes the dimming.
                                    alertWindow.dismiss();
                                }
                            });
                            otherDataListLayout.addView(listItem);
                        } else {
                            // When the outlet is not stored locally, the line's config_json
                            // snapshot under entity_details supplies the text. Its click only
                            // shows a toast, because there is no local record to open.
                            if (data.hasField("config_json")) {
                                JSONObject configJson = data.getJSON("config_json");
                                if (configJson.has("entity_details")) {
                                    JSONObject entityJson = configJson.getJSONObject("entity_details");
                                    LayoutInflater inflater1 = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
                                    LinearLayout listItem = (LinearLayout) inflater1.inflate(R.layout.alert_popup_list_item, null);
                                    LinearLayout entityLayout = (LinearLayout) listItem.findViewById(R.id.entityLayout);
                                    LinearLayout productLayout = (LinearLayout) listItem.findViewById(R.id.productLayout);
                                    productLayout.setVisibility(View.GONE);
                                    TextView entityName = (TextView) listItem.findViewById(R.id.entityName);
                                    TextView entityDetails = (TextView) listItem.findViewById(R.id.entityDetails);
                                    TextView entityAddress = (TextView) listItem.findViewById(R.id.entityAddress);

                                    entityName.setText(entityJson.getString("name"));
                                    String entityDetailsData = "";
                                    String entityAddressData = "";
                                    if (entityJson.has("code")) {
                                        entityDetailsData += entityJson.getString("code") + "  |  ";
                                    }
                                    if (entityJson.has("program_type")) {
                                        // In the snapshot, program_type is already a plain name,
                                        // so no table lookup is needed, unlike the stored-row
                                        // path.
                                        entityDetailsData += entityJson.getString("program_type") + "  |  ";

                                    }
                                    if (entityJson.has("class_type")) {
                                        entityDetailsData += entityJson.getString("class_type").toUpperCase() + "  |  ";
                                    }
                                    entityDetails.setText(entityDetailsData);
                                    if (entityJson.has("street")) {
                                        entityAddressData += entityJson.getString("street");
                                    }
                                    if (entityJson.has("street2")) {
                                        entityAddressData += ", " + entityJson.getString("street2");
                                    }
                                    entityAddress.setText(entityAddressData);
                                    entityLayout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Toast.makeText(context, "Outlet not available.", Toast.LENGTH_SHORT).show();
                                            alertWindow.dismiss();
                                        }
                                    });
                                    otherDataListLayout.addView(listItem);
                                }
                            }
                        }
                    } else if (data.hasField("res_type") && data.getString("res_type").equalsIgnoreCase("product")) {
                        OEDataRow resData = null;
                        // Product rows have no click listener. They only show name, code and
                        // price.
                        resData = new ProductsDB(context).select(data.getInt("res_id"));
                        if (resData != null) {
                            LayoutInflater inflater1 = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
                            LinearLayout listItem = (LinearLayout) inflater1.inflate(R.layout.alert_popup_list_item, null);
                            LinearLayout entityLayout = (LinearLayout) listItem.findViewById(R.id.entityLayout);
                            LinearLayout productLayout = (LinearLayout) listItem.findViewById(R.id.productLayout);
                            entityLayout.setVisibility(View.GONE);

                            TextView productName = (TextView) listItem.findViewById(R.id.productName);
                            TextView productCode = (TextView) listItem.findViewById(R.id.productCode);
                            TextView productMrp = (TextView) listItem.findViewById(R.id.mrpValue);

                            productName.setText(resData.getString("name"));
                            String productCodeData = "";
                            if (resData.hasField("default_code")) {
                                productCodeData = resData.getString("default_code");
                            }
                            String productMrpData = "";
                            if (resData.hasField("mrp")) {
                                // The price text is mrp followed by " / " and the unit name. For
                                // example, mrp "120" and unit "Box" give "120 / Box". With no mrp
                                // it reads " / Box".
                                productMrpData += resData.getString("mrp");

                            }
                            if (resData.hasField("uom_id")) {
                                // The unit comes from the product's many2one uom_id. If the unit
                                // row is missing, the suffix is left off.
                                OEDataRow uomRow = new ProductUomDB(context).select(resData.getM2ORecord("uom_id").getID());
                                if (uomRow != null) {
                                    productMrpData += " / " + uomRow.getString("name");
                                }

                            }

                            productCode.setText(productCodeData);
                            productMrp.setText(productMrpData);
                            otherDataListLayout.addView(listItem);
                        } else {
                            if (data.hasField("config_json")) {
                                JSONObject configJson = data.getJSON("config_json");
                                // The fallback for products not stored locally reads the
                                // prod_details snapshot, where uom is a plain string and needs no
                                // lookup.
                                if (configJson != null && configJson.has("prod_details")) {
                                    JSONObject productJson = configJson.getJSONObject("prod_details");
                                    if (productJson != null) {
                                        LayoutInflater inflater1 = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
                                        LinearLayout listItem = (LinearLayout) inflater1.inflate(R.layout.alert_popup_list_item, null);
                                        LinearLayout entityLayout = (LinearLayout) listItem.findViewById(R.id.entityLayout);
                                        LinearLayout productLayout = (LinearLayout) listItem.findViewById(R.id.productLayout);
                                        entityLayout.setVisibility(View.GONE);

                                        TextView productName = (TextView) listItem.findViewById(R.id.productName);
                                        TextView productCode = (TextView) listItem.findViewById(R.id.productCode);
                                        TextView productMrp = (TextView) listItem.findViewById(R.id.mrpValue);

                                        productName.setText(productJson.getString("name"));
                                        String productCodeData = "";
                                        if (productJson.has("default_code")) {
                                            productCodeData = productJson.getString("default_code");
                                        }
                                        String productMrpData = "";
                                        if (productJson.has("mrp")) {
                                            productMrpData += productJson.getString("mrp");

                                        }
                                        if (productJson.has("uom")) {
                                            productMrpData += " / " + productJson.getString("uom");

                                        }

                                        productCode.setText(productCodeData);
                                        productMrp.setText(productMrpData);
                                        otherDataListLayout.addView(listItem);

                                    }
                                }

                            }
                        }
                    }
                } else if (data.hasField("partner_type")) {
                    // Lines without a positive res_id are matched by partner_type and rel_id. A
                    // "retailer" rel_id may again be in any outlet table, so the same four-table
                    // chain is used. Rows found here get no click listener.
                    if (data.getString("partner_type").equalsIgnoreCase("retailer")) {
                        OEDataRow resData = null;
                        resData = new RetailerDB(context).select(data.getInt("rel_id"));
                        if (resData == null) {
                            resData = new InfluencersDB(context).select(data.getInt("rel_id"));
                        }

                        if (resData == null) {
                            resData = new ProjectsDB(context).select(data.getInt("rel_id"));
                        }

                        if (resData == null) {
                            resData = new DistributorDB(context).select(data.getInt("rel_id"));
                        }
                        if (resData != null) {
                            LayoutInflater inflater1 = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
                            LinearLayout listItem = (LinearLayout) inflater1.inflate(R.layout.alert_popup_list_item, null);
                            LinearLayout entityLayout = (LinearLayout) listItem.findViewById(R.id.entityLayout);
                            LinearLayout productLayout = (LinearLayout) listItem.findViewById(R.id.productLayout);
                            productLayout.setVisibility(View.GONE);
                            TextView entityName = (TextView) listItem.findViewById(R.id.entityName);
                            TextView entityDetails = (TextView) listItem.findViewById(R.id.entityDetails);
                            TextView entityAddress = (TextView) listItem.findViewById(R.id.entityAddress);

                            entityName.setText(resData.getString("name"));
                            String entityDetailsData = "";
                            String entityAddressData = "";
                            if (resData.hasField("code")) {
                                entityDetailsData += resData.getString("code") + "  |  ";
                            }
                            if (resData.hasField("program_type")) {
                                OEDataRow programTypeRow = new ProgramTypeDB(context).select(resData.getM2ORecord("program_type").getID());
                                if (programTypeRow != null) {
                                    entityDetailsData += programTypeRow.getString("name") + "  |  ";
                                }

                            }
                            if (resData.hasField("class_type")) {
                                entityDetailsData += resData.getString("class_type").toUpperCase() + "  |  ";
                            }
                            entityDetails.setText(entityDetailsData);
                            if (resData.hasField("street")) {
                                entityAddressData += resData.getString("street");
                            }
                            if (resData.hasField("street2")) {
                                entityAddressData += ", " + resData.getString("street2");
                            }
                            entityAddress.setText(entityAddressData);
                            otherDataListLayout.addView(listItem);
                        } else {
                            // Same snapshot fallback as the outlet branch, with a toast on click
                            // because no local record exists.
                            if (data.hasField("config_json")) {
                                JSONObject configJson = data.getJSON("config_json");
                                if (configJson.has("entity_details")) {
                                    JSONObject entityJson = configJson.getJSONObject("entity_details");
                                    LayoutInflater inflater1 = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
                                    LinearLayout listItem = (LinearLayout) inflater1.inflate(R.layout.alert_popup_list_item, null);
                                    LinearLayout entityLayout = (LinearLayout) listItem.findViewById(R.id.entityLayout);
                                    LinearLayout productLayout = (LinearLayout) listItem.findViewById(R.id.productLayout);
                                    productLayout.setVisibility(View.GONE);
                                    TextView entityName = (TextView) listItem.findViewById(R.id.entityName);
                                    TextView entityDetails = (TextView) listItem.findViewById(R.id.entityDetails);
                                    TextView entityAddress = (TextView) listItem.findViewById(R.id.entityAddress);

                                    entityName.setText(entityJson.getString("name"));
                                    String entityDetailsData = "";
                                    String entityAddressData = "";
                                    if (entityJson.has("code")) {
                                        entityDetailsData += entityJson.getString("code") + "  |  ";
                                    }
                                    if (entityJson.has("program_type")) {
                                        entityDetailsData += entityJson.getString("program_type") + "  |  ";

                                    }
                                    if (entityJson.has("class_type")) {
                                        entityDetailsData += entityJson.getString("class_type").toUpperCase() + "  |  ";
                                    }
                                    entityDetails.setText(entityDetailsData);
                                    if (entityJson.has("street")) {
                                        entityAddressData += entityJson.getString("street");
                                    }
                                    if (entityJson.has("street2")) {
                                        entityAddressData += ", " + entityJson.getString("street2");
                                    }
                                    entityAddress.setText(entityAddressData);
                                    entityLayout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Toast.makeText(context, "Outlet not available.", Toast.LENGTH_SHORT).show();
                                            alertWindow.dismiss();
                                        }
                                    });
                                    otherDataListLayout.addView(listItem);
                                }
                            }
                        }
                    } else if (data.getString("partner_type").equalsIgnoreCase("user")) {
                        OEDataRow resData = null;
                        resData = new ResUsersDB(context).select(data.getInt("rel_id"));

                        if (resData != null) {
                            LayoutInflater inflater1 = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
                            LinearLayout listItem = (LinearLayout) inflater1.inflate(R.layout.alert_popup_list_item, null);
                            LinearLayout entityLayout = (LinearLayout) listItem.findViewById(R.id.entityLayout);
                            LinearLayout productLayout = (LinearLayout) listItem.findViewById(R.id.productLayout);
                            productLayout.setVisibility(View.GONE);
                            TextView entityName = (TextView) listItem.findViewById(R.id.entityName);
                            TextView entityDetails = (TextView) listItem.findViewById(R.id.entityDetails);
                            TextView entityAddress = (TextView) listItem.findViewById(R.id.entityAddress);

                            entityName.setText(resData.getString("user_name"));
                            String entityDetailsData = "";
                            String entityAddressData = "";
                            if (resData.hasField("emp_code")) {
                                entityDetailsData += resData.getString("emp_code") + "  |  ";
                            }
                            if (resData.hasField("mobilenumber")) {
                                entityDetailsData += resData.getString("mobilenumber") + "  |  ";
                            }

                            entityDetails.setText(entityDetailsData);

                            if (resData.hasField("user_email")) {
                                entityAddressData += resData.getString("user_email");
                            }

                            entityAddress.setText(entityAddressData);
                            otherDataListLayout.addView(listItem);
                        }
                    }
                }
            }
        }


        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertWindow.dismiss();
            }
        });
        // A focusable popup takes input focus, so key events such as Back go to it instead of the
        // screen behind.
        alertWindow.setFocusable(true);
        // Drawable alpha runs from 0 to 255, so 220 nearly covers the main frame. The dismiss
        // listener sets it back to 0.
        appScope.main().mainframe.getForeground().setAlpha(220);

        // Posting defers showAtLocation to the drawer layout's message queue, so the popup is
        // shown after the current work on the UI thread. It is centered vertically over the drawer
        // layout with no offset.
        appScope.main().mDrawerLayout.post(new Runnable() {
            public void run() {
                alertWindow.showAtLocation(appScope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
        // Every dismissal path, whether the close button or an outlet click, goes through this
        // listener, so the dimming is removed whichever way the popup closes.
        alertWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                appScope.main().mainframe.getForeground().setAlpha(0);
            }
        });
    }

    /**
     * Returns this instance as the Service the base class works with.
     */
    @Override
    public Service getService() {
        return AlertsService.this;
    }

    /**
     * The sync entry point ignores the account, extras and provider, and always runs the full
     * alert download.
     */
    @Override
    public void performSync(Context context, Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) throws Exception {
        downloadAlertLines(context);
    }

    /**
     * Runs four pulls in order: alert lines for users, alert lines for outlets, the alerts named
     * by those lines, then alert types. The first two add ids to alertIds through their callbacks,
     * and the third pull's domain reads that list once both pulls have been requested.
     */
    public void downloadAlertLines(final Context context) throws Exception {
        // Shared accumulator of distinct alert ids. The callbacks below can add to it because it
        // is never reassigned, which makes it effectively final.
        List<Integer> alertIds =  new ArrayList<>();
        final AlertLinesDB alertLinesDB = new AlertLinesDB(context);

        //Fetching Alert Lines for users
        ODomain domain = new ODomain();
        domain.add("partner_type", "=", "user");
        // Only lines for users returned by the users table's member list are requested.
        domain.add("rel_id", "in", new ResUsersDB(context).getMembersList());
        alertLinesDB.getOEInstance().PullFromServer(domain, false, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult result) {
                try{
                    JSONArray records = result.getSyncRecordsJSONArray();
                    // Adds each record's alert_id once. For example, records with alert_id 4, 4
                    // and 9 leave the list as [4, 9]. An exception stops the rest of that batch,
                    // is printed, and the callback still returns true.
                    for(int i=0; i<records.length(); i++){
                        if(!alertIds.contains(records.getJSONObject(i).getInt("alert_id"))){
                            alertIds.add(records.getJSONObject(i).getInt("alert_id"));
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
                return true;
            }
        });

        //Fetching Alerts lines for outlets
        ODomain domain2 = new ODomain();
        List<Integer> relIds = new ArrayList<>();
        List<String> partnerType = new ArrayList<>();
        // All four outlet kinds are pulled in one request, matching the four tables whose synced
        // ids are gathered below.
        partnerType.add("retailer");partnerType.add("project");partnerType.add("supplier");partnerType.add("influencer");

        // Ids from the four tables are concatenated without removing duplicates.
        relIds.addAll(new RetailerDB(context).getSyncedIds());
        relIds.addAll(new ProjectsDB(context).getSyncedIds());
        relIds.addAll(new InfluencersDB(context).getSyncedIds());
        relIds.addAll(new DistributorDB(context).getSyncedIds());
        // With no synced outlets, the outlet pull is skipped entirely rather than sent with an
        // empty id list.
        if(relIds.size() > 0){
            domain2.add("partner_type", "in", partnerType);
            domain2.add("rel_id", "in", relIds);
            alertLinesDB.getOEInstance().PullFromServer(domain2, false, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult result) {
                    try{
                        JSONArray records = result.getSyncRecordsJSONArray();
                        for(int i=0; i<records.length(); i++){
                            // Same de-duplication as the user-line callback, so an alert shared by
                            // users and outlets is listed once.
                            if(!alertIds.contains(records.getJSONObject(i).getInt("alert_id"))){
                                alertIds.add(records.getJSONObject(i).getInt("alert_id"));
                            }
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    return true;
                }
            });
        }

        //Fetching Alert details from alerts ids
        ODomain domain3 = new ODomain();
        // Alerts are pulled only if their ids were collected above and their end date is after the
        // date 180 days back. Alerts that ended earlier than that are not requested.
        domain3.add("id", "in", alertIds);
        domain3.add("end_date", ">", OEDate.getDateBefore(180));
        AlertsDB alertsDB = new AlertsDB(context);
        alertsDB.getOEInstance().PullFromServer(domain3, false, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                // No per-batch work is needed here; returning true is all the callback does.
                return true;
            }
        });

        //Fetching Alert types
        final AlertTypeDB alertTypeDB = new AlertTypeDB(context);
        // The type pull passes a null domain, so no filter is supplied. When its callback runs, it
        // removes all rows of the alert type table and returns true.
        alertTypeDB.getOEInstance().PullFromServer(null, false, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                alertTypeDB.RemoveAllData();
                return true;
            }
        });
    }

}
