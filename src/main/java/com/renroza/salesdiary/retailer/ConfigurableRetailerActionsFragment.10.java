package com.renroza.salesdiary.retailer;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.cardview.widget.CardView;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatplan.BeatPlanTypeDB;
import com.renroza.salesdiary.chains.ResPartnerChainDB;
import com.renroza.salesdiary.contact.ContactDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.distributor.DistributorRetailerRelDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.payment.NewCollectPayment;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurableRetailerActionsFragment extends BaseFragment {

    private LinearLayout activitiesDetailLayout;
    TextView addNewBillingAddress;
    TextView addNewShippingAddress;
    private TextView ageOnNetworkValue;
    private LinearLayout assetDetailLayout;
    private View assetTrackingCard;
    private LinearLayout billingAddressLayout;
    private LinearLayout billingAddresses;
    private View btlActivityCard;
    private LinearLayout collectPaymentLyt;
    private View complaintsCard;
    private LinearLayout complaintsDetailLayout;
    private RelativeLayout contactLayout;
    private TextView contactName;
    private TextView contactView;
    private View demoAssetCard;
    private LinearLayout demoAssetDetailLayout;
    private LinearLayout demoDetailLayout;
    private View demosCard;
    private TextView emailID;
    boolean feature_contact_edit;
    private TextView goToNext;
    TextView gstAddress;
    TextView gstContactName;
    TextView gstContactNumber;
    private TextView gstID;
    private LinearLayout gstVerifiedDetailsLayout;
    private TextView hasEInvoice;
    private TextView hasTraxOutlet;
    private LinearLayout has_einvoice_layout;
    private View invoiceCard;
    private LinearLayout invoiceDetailLayout;
    private LinearLayout is_trax_layout;
    private View kycCard;
    private LinearLayout layoutIntelligence;
    private LinearLayout layoutKyc;
    private LinearLayout layoutMultiScheme;
    private LinearLayout layoutNoActivity;
    RelativeLayout layoutPAN;
    private LinearLayout layoutPayments;
    private LinearLayout layoutPotential;
    private LinearLayout layoutScheme;
    RelativeLayout layoutTAN;
    RelativeLayout layoutTax;
    TextView legalName;
    private OEDataRow mandatoryActionStatusRow;
    private LinearLayout mapDistLayout;
    private LinearLayout mappedDistributors;
    private View marketIntelligenceCard;
    private View meetCard;
    private LinearLayout meetsDetailLayout;
    private View multiBillSchemesCard;
    private LinearLayout orderDetailLayout;
    private View ordersCard;
    private LinearLayout otherDetailsDataLayout;
    private CardView outstandingCard;
    LinearLayout overdueLimitLayout;
    TextView overdueLimitValue;
    private TextView panNumber;
    LinearLayout parentLayout;
    TextView parentOutlet;
    RelativeLayout paymentLyt;
    private View planogramCard;
    private LinearLayout planogramDetailLayout;
    private View primaryOrderCard;
    private LinearLayout primaryOrderDetailLayout;
    private View purchaseOrderCard;
    private LinearLayout purchaseOrderDetailLayout;
    TextView regDate;
    private RelativeLayout relAsset;
    private RelativeLayout relBTL;
    private RelativeLayout relComplaint;
    private RelativeLayout relDemoAsset;
    private RelativeLayout relDemos;
    private RelativeLayout relMerchandise;
    private RelativeLayout relPayment;
    private RelativeLayout relProfiling;
    private RelativeLayout relScheme;
    private RelativeLayout relShelf;
    private RelativeLayout relStock;
    private RelativeLayout relTo;
    private RelativeLayout relkyc;
    private View requestCard;
    private LinearLayout requestDetailLayout;
    TextView retailerIDTv;
    TextView retailerIDValue;
    private OEDataRow retailerRow;
    int retailer_id;
    private View rewardsCard;
    private LinearLayout rewardsDetailLayout;
    private View schemesCard;
    private View shelfAnalysisCard;
    private LinearLayout shelfDetailLayout;
    private LinearLayout shippingAddressLayout;
    private LinearLayout shippingAddresses;
    private View stockAuditCard;
    private LinearLayout stockAuditDetailsLayout;
    private View stockAvailCard;
    private LinearLayout stockAvailDetailLayout;
    private LinearLayout stockDetailLayout;
    LinearLayout stockLayout;
    private View stocksCard;
    private TextView tan;
    private View tasksCard;
    RelativeLayout tasksDetailLayout;
    LinearLayout tdsLayout;
    TextView tdsText;
    TextView tdsValue;
    int territory_id;
    private View tertiaryOrderCard;
    private LinearLayout toDetailLayout;
    private TextView txtNoActivities;
    private TextView upiID;
    int beatplanid;
    boolean islandmark;
    boolean allowOrder;
    boolean allowPurchaseOrder;
    boolean traxOutlet;
    private OEDataRow nextRetailer;
    private boolean allowActivity;
    String auditIds;
    String stockAuditIds;

    private void RenderPage() {

        loadRetailer();

        // The label follows the section's current visibility, so it matches whatever state the
        // layout starts in.
        if(contactLayout.getVisibility() == View.GONE){
            contactView.setText("Show More");
        } else {
            contactView.setText("Show Less");
        }

        contactView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After every tap the label names the action the next tap will perform.
                if(contactLayout.getVisibility() == View.GONE){
                    contactLayout.setVisibility(View.VISIBLE);
                    contactView.setText("Show Less");
                } else {
                    contactLayout.setVisibility(View.GONE);
                    contactView.setText("Show More");
                }
            }
        });

        // The code is shown only when the simple-UI feature is on and the row has a code.
        // Otherwise the numeric id is shown even with the feature on.
        if(ModulesConfig.IsInstalled("feature_retailer_simple_ui",mContext) && retailerRow.hasField("code")){
            retailerIDTv.setText("Retailer Code : ");
            retailerIDValue.setText(retailerRow.getString("code"));
        } else {
            retailerIDTv.setText("Retailer ID : ");
            retailerIDValue.setText(retailerRow.getString("id"));
        }

        // A zero or absent tax_source hides the row. The sign picks the label and is kept in the
        // printed value. Example: 1.0 shows "TCS : 1.0 %", and -2.0 shows "TDS : -2.0 %".
        if(retailerRow.hasField("tax_source") && retailerRow.getDouble("tax_source")!=0){
            tdsLayout.setVisibility(View.VISIBLE);

            if(retailerRow.getDouble("tax_source")>0){
                tdsText.setText("TCS : ");
            } else {
                tdsText.setText("TDS : ");
            }

            tdsValue.setText(retailerRow.getDouble("tax_source")+" %");
        } else {
            tdsLayout.setVisibility(View.GONE);
        }

        // Expand/collapse pattern for every card: opening reloads the data each time, and closing
        // only hides it.
        ordersCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (orderDetailLayout.getVisibility() == View.GONE) {
                    orderDetailLayout.setVisibility(View.VISIBLE);
                    loadOrders();
                } else {
                    orderDetailLayout.setVisibility(View.GONE);
                }
            }
        });

        // Show Invoices Details
        invoiceCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (invoiceDetailLayout.getVisibility() == View.GONE) {
                    invoiceDetailLayout.setVisibility(View.VISIBLE);
                    loadInvoices();
                } else {
                    invoiceDetailLayout.setVisibility(View.GONE);
                }
            }
        });

        // Detail sections start collapsed so the first tap on each card both shows and loads it.
        rewardsDetailLayout.setVisibility(View.GONE);
        shelfDetailLayout.setVisibility(View.GONE);
        assetDetailLayout.setVisibility(View.GONE);
        layoutKyc.setVisibility(View.GONE);
        layoutIntelligence.setVisibility(View.GONE);
        activitiesDetailLayout.setVisibility(View.GONE);
        complaintsDetailLayout.setVisibility(View.GONE);
        planogramDetailLayout.setVisibility(View.GONE);
        primaryOrderDetailLayout.setVisibility(View.GONE);
        purchaseOrderDetailLayout.setVisibility(View.GONE);
        stockDetailLayout.setVisibility(View.GONE);
        requestDetailLayout.setVisibility(View.GONE);
        toDetailLayout.setVisibility(View.GONE);
        demoDetailLayout.setVisibility(View.GONE);


        stockAvailDetailLayout.setVisibility(View.GONE);

        // The retailer's own has_purchase_order wins over its retailer type's flag. If neither
        // field exists, or the feature is off, allowPurchaseOrder keeps whatever value it already
        // had.
        if (ModulesConfig.IsInstalled("feature_purchase_order",mContext)) {
            if (retailerRow.hasField("has_purchase_order")) {
                allowPurchaseOrder = retailerRow.getBoolean("has_purchase_order");
            } else if (retailerRow.hasField("retailer_type")) {
                allowPurchaseOrder =  retailerRow.getM2ORecord("retailer_type").browse().getBoolean("has_purchase_order");
            }
        }

        // Show e-invoice and Trax status
        if (retailerRow.getBoolean("has_einvoice")) {
            hasEInvoice.setText("Available");
        } else {
            // Both the value and its row are hidden, so no empty label is left.
            hasEInvoice.setVisibility(View.GONE);
            has_einvoice_layout.setVisibility(View.GONE);
        }

        // "No" is set before the row is hidden, so the text is correct if the row is shown again
        // elsewhere.
        if (traxOutlet) {
            hasTraxOutlet.setText("Yes");
        } else {
            hasTraxOutlet.setText("No");
            is_trax_layout.setVisibility(View.GONE);
        }



        try {

            // retailer_id is an int concatenated into the filter. Child contacts of type 'invoice'
            // fill the billing list, and those of type 'delivery' fill the shipping list.
            List<OEDataRow> billingAddressArr = new ContactDB(mContext).selectRaw("parent_id = " + retailer_id+ " and type = 'invoice'");
            List<OEDataRow> shippingAddressArr = new ContactDB(mContext).selectRaw("parent_id = " + retailer_id+ " and type = 'delivery'");

            if (billingAddressArr.size() > 0) {
                billingAddressLayout.setVisibility(View.VISIBLE);
                // The container is cleared before refilling so a second render does not duplicate
                // address rows.
                billingAddresses.removeAllViews();

                for (OEDataRow address : billingAddressArr) {
                    // Inflated with a null parent, so the XML layout params are dropped and the
                    // rows get explicit params before being added.
                    RelativeLayout mainContext = (RelativeLayout) ((LayoutInflater) mContext
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                            R.layout.address_list_item, null);

                    TextView partnerName1 = (TextView) mainContext.findViewById(R.id.partnerName);
                    TextView partnerCode1 = (TextView) mainContext.findViewById(R.id.partnerCode);
                    TextView partnerContact1 = (TextView) mainContext.findViewById(R.id.partnerContact);
                    TextView address2 = (TextView) mainContext.findViewById(R.id.address);
                    TextView partnerEmail1 = (TextView) mainContext.findViewById(R.id.partnerEmail);

                    ImageView sync_status = (ImageView) mainContext.findViewById(R.id.sync_status);
                    ImageView verify_status = (ImageView) mainContext.findViewById(R.id.verify_status);
                    ImageView edit_contact = (ImageView) mainContext.findViewById(R.id.edit_contact);

                    partnerName1.setText(address.getString("name"));

                    // Mobile is preferred over phone, and the placeholder text is used when
                    // neither qualifies.
                    if(address.hasField("mobile") && address.getString("mobile")!=null && retailerRow.getString("mobile")!="") {
                        partnerContact1.setText(address.getString("mobile"));
                    } else if(address.hasField("phone") && address.getString("phone")!=null && retailerRow.getString("phone")!="") {
                        partnerContact1.setText(address.getString("phone"));
                    } else {
                        partnerContact1.setText("Contact : Not Set");
                    }

                    if(address.hasField("email")){
                        partnerEmail1.setVisibility(View.VISIBLE);
                        partnerEmail1.setText(address.getString("email"));
                    } else {
                        partnerEmail1.setVisibility(View.GONE);
                    }

                    if (feature_contact_edit) {
                        edit_contact.setVisibility(View.VISIBLE);

                        // The listener captures this row's address, so each edit icon opens the
                        // popup for its own contact id in update mode.
                        edit_contact.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showAddAddressPopup(mContext, address.getInt("id"), "invoice", "update");
                            }
                        });
                    } else {
                        edit_contact.setVisibility(View.GONE);
                    }

                    if (address.hasField("code")) {
                        partnerCode1.setVisibility(View.VISIBLE);
                        partnerCode1.setText(address.getString("code"));
                    } else {
                        partnerCode1.setVisibility(View.GONE);
                    }

                    sync_status.setVisibility(View.VISIBLE);

                    // Indicator priority: an error_status containing "error" shows red and wins
                    // over the sync state. An unsynced row shows green when its id is negative and
                    // yellow otherwise. Any other row hides the icon.
                    if(address.hasField("error_status") && address.getString("error_status").contains("error")){
                        sync_status.setImageDrawable(getResources().getDrawable(R.drawable.ic_round_red));
                    } else if(address.hasField("sync_status") && address.getInt("sync_status")==OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()){
                        if(address.getInt("id")<0) {
                            sync_status.setImageDrawable(getResources().getDrawable(R.drawable.ic_round_green));
                        } else {
                            sync_status.setImageDrawable(getResources().getDrawable(R.drawable.ic_round_yellow));
                        }
                    } else {
                        sync_status.setVisibility(View.GONE);
                    }

                    if(address.getBoolean("is_verified")){
                        verify_status.setVisibility(View.VISIBLE);
                    } else {
                        verify_status.setVisibility(View.GONE);
                    }

                    // Each present field adds one line ending in "\n". Example: street "MG Road"
                    // and city "Pune" give "MG Road\nPune\n", trailing newline included.
                    String completeAddress1 = "";

                    if(address.hasField("street")) {
                        completeAddress1 += address.getString("street")+"\n";
                    }

                    if (address.hasField("street2")){
                        completeAddress1 += address.getString("street2") + "\n";
                    }

                    if(address.hasField("city")){
                        completeAddress1 += address.getString("city")+"\n";
                    }

                    if (address.hasField("zip")) {
                        completeAddress1 += address.getString("zip") + "\n";
                    }

                    if (address.hasField("gst_id")) {
                        // The tax id line is prefixed with the configured label from
                        // LabelConfigModel, not a fixed word.
                        completeAddress1 += LabelConfigModel.TaxLabel + " : " + address.getString("gst_id") + "\n";
                    }

                    if (address.hasField("pan")) {
                        completeAddress1 += "PAN : " + address.getString("pan") + "\n";
                    }

                    address2.setText(completeAddress1);

                    RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Margins are in pixels because setMargins takes raw pixel values, not dp.
                    params1.setMargins(4, 12, 4, 0);
                    mainContext.setLayoutParams(params1);

                    billingAddresses.addView(mainContext);
                }
            } else {
                billingAddressLayout.setVisibility(View.GONE);
            }

            if (shippingAddressArr.size() > 0) {
                shippingAddressLayout.setVisibility(View.VISIBLE);
                shippingAddresses.removeAllViews();

                for (OEDataRow address : shippingAddressArr) {
                    RelativeLayout mainContext = (RelativeLayout) ((LayoutInflater) mContext
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                            R.layout.address_list_item, null);

                    TextView partnerName1 = (TextView) mainContext.findViewById(R.id.partnerName);
                    TextView partnerCode1 = (TextView) mainContext.findViewById(R.id.partnerCode);
                    TextView partnerContact1 = (TextView) mainContext.findViewById(R.id.partnerContact);
                    TextView address2 = (TextView) mainContext.findViewById(R.id.address);
                    TextView partnerEmail1 = (TextView) mainContext.findViewById(R.id.partnerEmail);

                    ImageView sync_status = (ImageView) mainContext.findViewById(R.id.sync_status);
                    ImageView verify_status = (ImageView) mainContext.findViewById(R.id.verify_status);
                    ImageView edit_contact = (ImageView) mainContext.findViewById(R.id.edit_contact);

                    partnerName1.setText(address.getString("name"));

                    if(address.hasField("mobile") && address.getString("mobile")!=null && retailerRow.getString("mobile")!="") {
                        partnerContact1.setText(address.getString("mobile"));
                    } else if(address.hasField("phone") && address.getString("phone")!=null && retailerRow.getString("phone")!="") {
                        partnerContact1.setText(address.getString("phone"));
                    } else {
                        partnerContact1.setText("Contact : Not Set");
                    }

                    if(address.hasField("email")){
                        partnerEmail1.setVisibility(View.VISIBLE);
                        partnerEmail1.setText(address.getString("email"));
                    } else {
                        partnerEmail1.setVisibility(View.GONE);
                    }

                    if (feature_contact_edit) {
                        edit_contact.setVisibility(View.VISIBLE);

                        edit_contact.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showAddAddressPopup(mContext, address.getInt("id"), "delivery", "update");
                            }
                        });
                    } else {
                        edit_contact.setVisibility(View.GONE);
                    }

                    if (address.hasField("code")) {
                        partnerCode1.setVisibility(View.VISIBLE);
                        partnerCode1.setText(address.getString("code"));
                    } else {
                        partnerCode1.setVisibility(View.GONE);
                    }

                    sync_status.setVisibility(View.VISIBLE);

                    // Same indicator rules as the billing list: red on an error, then green or
                    // yellow for unsynced rows by the sign of the id, else hidden.
                    if(address.hasField("error_status") && address.getString("error_status").contains("error")){
                        sync_status.setImageDrawable(getResources().getDrawable(R.drawable.ic_round_red));
                    } else if(address.hasField("sync_status") && address.getInt("sync_status")==OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()){
                        if(address.getInt("id")<0) {
                            sync_status.setImageDrawable(getResources().getDrawable(R.drawable.ic_round_green));
                        } else {
                            sync_status.setImageDrawable(getResources().getDrawable(R.drawable.ic_round_yellow));
                        }
                    } else {
                        sync_status.setVisibility(View.GONE);
                    }

                    if(address.getBoolean("is_verified")){
                        verify_status.setVisibility(View.VISIBLE);
                    } else {
                        verify_status.setVisibility(View.GONE);
                    }

                    String completeAddress1 = "";

                    if(address.hasField("street")) {
                        completeAddress1 += address.getString("street")+"\n";
                    }

                    if (address.hasField("street2")){
                        completeAddress1 += address.getString("street2") + "\n";
                    }

                    if(address.hasField("city")){
                        completeAddress1 += address.getString("city")+"\n";
                    }

                    if (address.hasField("zip")) {
                        completeAddress1 += address.getString("zip") + "\n";
                    }

                    if (address.hasField("gst_id")) {
                        completeAddress1 += LabelConfigModel.TaxLabel + " : " + address.getString("gst_id") + "\n";
                    }

                    if (address.hasField("pan")) {
                        completeAddress1 += "PAN : " + address.getString("pan") + "\n";
                    }

                    address2.setText(completeAddress1);

                    RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params1.setMargins(4, 12, 4, 0);
                    mainContext.setLayoutParams(params1);

                    shippingAddresses.addView(mainContext);
                }
            } else {
                shippingAddressLayout.setVisibility(View.GONE);
            }

            // With this feature installed both address sections stay visible even when they
            // contain no addresses.
            if (ModulesConfig.IsInstalled("feature_retailer_contacts",mContext)) {
                billingAddressLayout.setVisibility(View.VISIBLE);
                shippingAddressLayout.setVisibility(View.VISIBLE);
            }

            if (ModulesConfig.IsInstalled("feature_add_retailer_billing",mContext)) {
                addNewBillingAddress.setVisibility(View.VISIBLE);

                addNewBillingAddress.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Create mode passes the retailer id, where update mode passes an address
                        // id.
                        showAddAddressPopup(mContext,retailer_id,"invoice","create");
                    }
                });
            } else {
                addNewBillingAddress.setVisibility(View.GONE);
            }

            if (ModulesConfig.IsInstalled("feature_add_retailer_shipping", mContext)) {
                addNewShippingAddress.setVisibility(View.VISIBLE);

                addNewShippingAddress.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAddAddressPopup(mContext,retailer_id,"delivery","create");
                    }
                });
            } else {
                addNewShippingAddress.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            // Any failure while building the address lists is rethrown unchecked and stops the
            // whole render.
            throw new RuntimeException(e);
        }


        try {
            // param_json is expected as {"params":[{"n":..,"t":..,"v":..}], "gst_details":{..}}. A
            // missing "params" array throws before the GST section, so the GST layout keeps its
            // previous visibility.
            if (retailerRow.hasField("param_json") ) {
                JSONObject pJSON = retailerRow.getJSON("param_json");
                JSONArray pArr = pJSON.getJSONArray("params");

                otherDetailsDataLayout.removeAllViews();

                for (int i = 0; i < pArr.length(); i++) {
                    LinearLayout layout = (LinearLayout) ((LayoutInflater) mContext
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                            R.layout.retailer_other_details_layout, null);

                    JSONObject pObj = pArr.getJSONObject(i);

                    TextView name = (TextView) layout.findViewById(R.id.name);
                    TextView value = (TextView) layout.findViewById(R.id.value);
                    LinearLayout arrayLayout = (LinearLayout) layout.findViewById(R.id.arrayLayout);

                    // Type "t" is matched case-insensitively. A "list" entry holds in "v" a JSON
                    // array written as a string, and every key/value pair of every object in it
                    // becomes one row. Example: v = [{"Paint":"Acme"}] gives one row with "Paint"
                    // and "Acme".
                    if (pObj.has("t") && pObj.getString("t").equalsIgnoreCase("list")) {
                        name.setText(pObj.getString("n") + " : ");
                        if (pObj.has("v")) {
                            arrayLayout.removeAllViews();
                            try {
                                JSONArray gordJSON = new JSONArray(pObj.getString("v"));
                                for (int j = 0; j < gordJSON.length(); j++) {
                                    JSONObject gObj = gordJSON.getJSONObject(j);

                                    Iterator<String> iter = gObj.keys();

                                    while (iter.hasNext()) {
                                        String key = iter.next();
                                        LinearLayout layout2 = (LinearLayout) ((LayoutInflater) mContext
                                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                                                R.layout.vertical_map_list_item, null);

                                        TextView verticalName = (TextView) layout2.findViewById(R.id.verticalName);
                                        TextView supplierName = (TextView) layout2.findViewById(R.id.supplierName);

                                        verticalName.setText(key);
                                        supplierName.setText(gObj.getString(key));
                                        arrayLayout.addView(layout2);

                                    }
                                }
                            } catch (Exception e) {
                                // Rows added before a malformed element stay on screen, and the
                                // value field shows the error text next to them.
                                value.setText("Error Format.");
                                e.printStackTrace();
                            }
                        }

                    } else {
                        // Plain entries need both "n" and "v". If either is absent, getString
                        // throws to the outer catch, which drops the remaining params and the GST
                        // section.
                        name.setText(pObj.getString("n") + " : ");
                        value.setText(pObj.getString("v"));
                    }

                    otherDetailsDataLayout.addView(layout);
                }

                // Each GST detail falls back to "Not Available" on its own, so a partial object
                // still fills every field.
                if (pJSON.has("gst_details")) {
                    gstVerifiedDetailsLayout.setVisibility(View.VISIBLE);
                    JSONObject gstDetailsObj = pJSON.getJSONObject("gst_details");

                    if (gstDetailsObj.has("reg_date")) {
                        regDate.setText(gstDetailsObj.getString("reg_date"));
                    } else {
                        regDate.setText("Not Available");
                    }

                    if (gstDetailsObj.has("legal_name")) {
                        legalName.setText(gstDetailsObj.getString("legal_name"));
                    } else {
                        legalName.setText("Not Available");
                    }

                    if (gstDetailsObj.has("contact_name")) {
                        gstContactName.setText(gstDetailsObj.getString("contact_name"));
                    } else {
                        gstContactName.setText("Not Available");
                    }

                    if (gstDetailsObj.has("contact_phone")) {
                        gstContactNumber.setText(gstDetailsObj.getString("contact_phone"));
                    } else {
                        gstContactNumber.setText("Not Available");
                    }

                    if (gstDetailsObj.has("address")) {
                        gstAddress.setText(gstDetailsObj.getString("address"));
                    } else {
                        gstAddress.setText("Not Available");
                    }
                } else {
                    gstVerifiedDetailsLayout.setVisibility(View.GONE);
                }
            }

        } catch (Exception e) {
            // Failures in this block are only logged, unlike the address block, so the rest of the
            // page still renders.
            e.printStackTrace();
        }

        if (retailerRow.hasField("create_date")) {
            try {

                // The age is the interval from create_date to now. A parse failure shows "Not
                // Available", and an absent create_date leaves the text untouched.
                ageOnNetworkValue.setText(OEDate.getInterval(retailerRow.getLocalDateTime("create_date")));

            } catch (ParseException e) {
                ageOnNetworkValue.setText("Not Available");
                e.printStackTrace();
            }
        }

        if (retailerRow.hasField("parent_id")) {
            parentLayout.setVisibility(View.VISIBLE);
            try {
                // The chain name comes from ResPartnerChainDB by the parent_id many-to-one id. A
                // missing row or name leaves the previous text in place.
                OEDataRow row = new ResPartnerChainDB(mContext).select(retailerRow.getM2ORecord("parent_id").getID());
                if (row != null) {
                    if(row.hasField("name")) {
                        parentOutlet.setText(row.getString("name"));
                    }
                }
            } catch (Exception e) {
                // A failing chain lookup is rethrown and ends rendering.
                throw new RuntimeException(e);
            }
        } else {
            parentLayout.setVisibility(View.GONE);
        }


        //Show Mapped Distributors
        List<OEDataRow> result = null;

        // Only links with a positive supplier_id get a row. Each lookup inside a row may fail
        // independently; the failure is logged and the row is still added with whatever was filled
        // in.
        if(ModulesConfig.IsInstalled("feature_business_groups", mContext)){
            try {
                result = new DistributorRetailerRelDB(mContext).selectRaw("customer_id=" + retailer_id);
            } catch (Exception e) {
                e.printStackTrace();
            }

            List<Integer> supplierIDs = new ArrayList<>();
            List<Integer> bgIDs = OEUser.current(mContext).getBusinessGroupList();

            mappedDistributors.removeAllViews();
            if (result.size() > 0) {
                for (OEDataRow distributorObject : result) {
                    if (distributorObject.hasField("supplier_id") && distributorObject.getInt("supplier_id") > 0) {
                        LinearLayout layout2 = (LinearLayout) ((LayoutInflater) mContext
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                                R.layout.vertical_map_list_item, null);

                        TextView supplierNameTv = (TextView) layout2.findViewById(R.id.supplierName);
                        TextView verticalNameTv = (TextView) layout2.findViewById(R.id.verticalName);
                        TextView potentialTv = (TextView) layout2.findViewById(R.id.potential);
                        TextView userNameTv = (TextView) layout2.findViewById(R.id.userName);

                        try{
                            if(distributorObject.hasField("salesman_id")) {
                                OEDataRow row = new ResUsersDB(mContext).select(distributorObject.getInt("salesman_id"));
                                if (row != null) {
                                    userNameTv.setText(row.getString("user_name"));
                                } else {
                                    userNameTv.setText("NA");
                                }
                            } else {
                                userNameTv.setText("NA");
                            }

                            if(distributorObject.hasField("bg_id")) {
                                OEDataRow verticalRow = new BeatPlanTypeDB(mContext).select(distributorObject.getInt("bg_id"));
                                if (verticalRow != null) {
                                    verticalNameTv.setText(verticalRow.getString("name"));
                                }
                            }

                            if(distributorObject.hasField("supplier_id")) {
                                OEDataRow row = new DistributorDB(mContext).select(distributorObject.getInt("supplier_id"));
                                if (row != null) {
                                    supplierNameTv.setText(row.getString("name"));
                                }
                            }

                            if(distributorObject.hasField("config_json")) {
                                JSONObject configObj = new JSONObject(distributorObject.getString("config_json"));

                                if(configObj.has("potential")) {
                                    potentialTv.setText(configObj.getString("potential"));
                                } else {
                                    // "0" is shown only when config_json exists without
                                    // "potential". Without config_json the field keeps its layout
                                    // default.
                                    potentialTv.setText("0");
                                }
                            }

                        } catch(Exception e){
                            e.printStackTrace();
                        }
                        mappedDistributors.addView(layout2);
                    }
                }
            }
            else{
                // With no distributor links the whole mapped-distributors section is hidden.
                mapDistLayout.setVisibility(View.GONE);
            }
        } else {
            mapDistLayout.setVisibility(View.GONE);
        }

        // Show Reward Details
        rewardsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rewardsDetailLayout.getVisibility() == View.GONE) {
                    rewardsDetailLayout.setVisibility(View.VISIBLE);
                    try {
                        loadRewards();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    rewardsDetailLayout.setVisibility(View.GONE);
                }
            }
        });

        // Show Shelf analysis Details
        shelfAnalysisCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shelfDetailLayout.getVisibility() == View.GONE) {
                    shelfDetailLayout.setVisibility(View.VISIBLE);

                    // The label identifies this action to checkPreviousActionsComplete, and its
                    // result is handed to the loader. Other cards pass their own labels, so the
                    // strings must stay consistent.
                    loadShelf(checkPreviousActionsComplete("shelf analysis"));
                } else {
                    shelfDetailLayout.setVisibility(View.GONE);
                }
            }
        });

        if(ModulesConfig.IsInstalled("feature_retail_audit", getActivity())){
            // The audit ids are taken only when the feature is on and the status row has them.
            // Otherwise auditIds keeps its earlier value. A read failure shows a toast and is
            // logged.
            if(mandatoryActionStatusRow!=null && mandatoryActionStatusRow.hasField("auditIds")) {
                try {
                    auditIds = mandatoryActionStatusRow.getString("auditIds");
                } catch (Exception e) {
                    Toast.makeText(mContext, "Audit Config error. Kindly check with support team.", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }

        if(ModulesConfig.IsInstalled("feature_retail_stock_audit", getActivity())){
            // Same rule for stock audit ids: both the feature and the field must be present, and
            // failure only toasts.
            if(mandatoryActionStatusRow!=null && mandatoryActionStatusRow.hasField("stockAuditIds")) {
                try {
                    stockAuditIds = mandatoryActionStatusRow.getString("stockAuditIds");
                } catch (Exception e) {
                    Toast.makeText(mContext, "Audit Config error. Kindly check with support team.", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }

        // Show retailer audit details

        stockAvailCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stockAvailDetailLayout.getVisibility() == View.GONE) {
                    stockAvailDetailLayout.setVisibility(View.VISIBLE);

                    loadRetailerAudit(checkPreviousActionsComplete("retailer audit"));
                } else {
                    stockAvailDetailLayout.setVisibility(View.GONE);
                }
            }
        });

        assetTrackingCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (assetDetailLayout.getVisibility() == View.GONE) {
                    assetDetailLayout.setVisibility(View.VISIBLE);
                    loadAssets(checkPreviousActionsComplete("asset tracking"));
                } else {
                    assetDetailLayout.setVisibility(View.GONE);
                }
            }
        });

        btlActivityCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activitiesDetailLayout.getVisibility() == View.GONE) {
                    activitiesDetailLayout.setVisibility(View.VISIBLE);
                    loadActivities(checkPreviousActionsComplete("activity"));
                } else {
                    activitiesDetailLayout.setVisibility(View.GONE);
                }
            }
        });

        // Demo assets are loaded once during render and again on every expand of the card.
        loadDemoAssets(checkPreviousActionsComplete("demo asset"));

        demoAssetCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (demoAssetDetailLayout.getVisibility() == View.GONE) {
                    demoAssetDetailLayout.setVisibility(View.VISIBLE);
                    loadDemoAssets(checkPreviousActionsComplete("demo asset"));
                } else {
                    demoAssetDetailLayout.setVisibility(View.GONE);
                }
            }
        });

        complaintsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (complaintsDetailLayout.getVisibility() == View.GONE) {
                    complaintsDetailLayout.setVisibility(View.VISIBLE);
                    loadComplaints();
                } else {
                    complaintsDetailLayout.setVisibility(View.GONE);
                }
            }
        });

        requestDetailLayout.setVisibility(View.GONE);

        requestCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (requestDetailLayout.getVisibility() == View.GONE) {
                    requestDetailLayout.setVisibility(View.VISIBLE);
                    loadRequests();
                } else {
                    requestDetailLayout.setVisibility(View.GONE);
                }
            }
        });

        //Show Meets Details
            if (ModulesConfig.IsInstalled("module_meets", mContext)) {
                // Without module_meets the meet card gets no listener, so tapping it does nothing.
                meetCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (meetsDetailLayout.getVisibility() == View.GONE) {
                            meetsDetailLayout.setVisibility(View.VISIBLE);
                            loadMeets();
                        } else {
                            meetsDetailLayout.setVisibility(View.GONE);
                        }
                    }
                });
            }

        stockAuditCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stockAuditDetailsLayout.getVisibility() == View.GONE) {
                    stockAuditDetailsLayout.setVisibility(View.VISIBLE);
                    loadNewStockAudit();
                } else {
                    stockAuditDetailsLayout.setVisibility(View.GONE);
                }
            }
        });

        stockLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stock updates need allowActivity; otherwise the user is told to check in first.
                if (allowActivity) {
                    UpdateRetailerStock();
                } else {
                    Toast.makeText(mContext, "Please Check-In to update Stocks.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        planogramCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (planogramDetailLayout.getVisibility() == View.GONE) {
                    planogramDetailLayout.setVisibility(View.VISIBLE);
                    loadMerchandise();
                } else {
                    planogramDetailLayout.setVisibility(View.GONE);
                }
            }
        });

        demosCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (demoDetailLayout.getVisibility() == View.GONE) {
                    demoDetailLayout.setVisibility(View.VISIBLE);
                    loadProductDemos();
                } else {
                    demoDetailLayout.setVisibility(View.GONE);
                }
            }
        });

        schemesCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layoutScheme.getVisibility() == View.GONE) {
                    layoutScheme.setVisibility(View.VISIBLE);
                    loadSchemes();
                } else {
                    layoutScheme.setVisibility(View.GONE);
                }
            }
        });

        multiBillSchemesCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layoutMultiScheme.getVisibility() == View.GONE) {
                    layoutMultiScheme.setVisibility(View.VISIBLE);
                    loadMultiBillSchemes();
                } else {
                    layoutMultiScheme.setVisibility(View.GONE);
                }
            }
        });

        // Intelligence is loaded during render and reloaded on each expand. KYC below follows the
        // same pattern.
        loadIntelligence();
        marketIntelligenceCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layoutIntelligence.getVisibility() == View.GONE) {
                    layoutIntelligence.setVisibility(View.VISIBLE);
                    loadIntelligence();
                } else {
                    layoutIntelligence.setVisibility(View.GONE);
                }
            }
        });

        // Show KYC Details
        loadkyc();
        kycCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layoutKyc.getVisibility() == View.GONE) {
                    layoutKyc.setVisibility(View.VISIBLE);
                    loadkyc();
                } else {
                    layoutKyc.setVisibility(View.GONE);
                }
            }
        });

        //Show stock Details
        stocksCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stockDetailLayout.getVisibility() == View.GONE) {
                    stockDetailLayout.setVisibility(View.VISIBLE);
                    loadStocks();
                } else {
                    stockDetailLayout.setVisibility(View.GONE);
                }
            }
        });

        // Show tasks Details
        tasksCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tasksDetailLayout.getVisibility() == View.GONE) {
                    tasksDetailLayout.setVisibility(View.VISIBLE);
                    loadTasks(mContext, retailer_id, checkPreviousActionsComplete("task"));
                } else {
                    tasksDetailLayout.setVisibility(View.GONE);
                }
            }
        });

        tertiaryOrderCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toDetailLayout.getVisibility() == View.GONE) {
                    toDetailLayout.setVisibility(View.VISIBLE);
                    loadTertiaryOrder(checkPreviousActionsComplete("tertiary order"));
                } else {
                    toDetailLayout.setVisibility(View.GONE);
                }
            }
        });

        // Show payments Details
        layoutPayments.setVisibility(View.GONE);

        // Payments are hidden but loaded once during render. Failures are only logged.
        try {
            loadNewPayments();
        } catch (Exception e) {
            e.printStackTrace();
        }

        paymentLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layoutPayments.getVisibility() == View.GONE) {
                    layoutPayments.setVisibility(View.VISIBLE);
                    try {
                        loadNewPayments();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    layoutPayments.setVisibility(View.GONE);
                }
                // The collect-payment listener is attached only inside this tap handler. Collect
                // payment does nothing until the payments row has been tapped at least once, and
                // each later tap replaces the listener with a fresh one.
                collectPaymentLyt.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        // Every payment screen opened below gets order type "S" and this
                        // retailer's id. The supplier is resolved in a fixed order: the
                        // invoice-supplier feature first, then van sales, then business groups,
                        // then the territory's distributors, and otherwise an alert.
                        Bundle bundle = new Bundle();
                        bundle.putString("order_type", "S");
                        bundle.putInt("customer_id", retailerRow.getInt("id"));

                        if (ModulesConfig.IsInstalled("feature_secondary_select_invoice_supplier", mContext)) {
                            ValidateInvoiceSupplier(bundle);
                        } else {

                            if (ModulesConfig.IsInstalled("role_vansales", mContext)) {
                                try {
                                    List<OEDataRow> distRowList = new DistributorDB(mContext).selectRaw("id = " + OEUser.current(mContext).getPartnerId());

                                    int Supplier_id = 0;
                                    if (distRowList.size() > 0) {
                                        if (distRowList.get(0).hasField("supplier_id")) {
                                            Supplier_id = distRowList.get(0).getM2ORecord("supplier_id").getID();
                                            bundle.putInt("supplier_id", Supplier_id);
                                        }
                                    }
                                    // Van sales opens the payment screen even when the user's
                                    // distributor row is absent or has no supplier_id. In that
                                    // case the bundle carries no supplier_id at all.
                                    scope.main().startChildFragment(new NewCollectPayment(), bundle, true);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else if (ModulesConfig.IsInstalled("feature_business_groups", mContext)) {

                                // Business-group resolution uses only the retailer's distributor
                                // links whose bg_id is one of the current user's business groups.
                                List<OEDataRow> result = new DistributorRetailerRelDB(mContext).selectRaw("customer_id=" + retailer_id);

                                List<Integer> supplierIDs = new ArrayList<>();
                                List<Integer> bgIDs = OEUser.current(mContext).getBusinessGroupList();

                                for (OEDataRow distributorObject : result) {
                                    if (distributorObject.hasField("bg_id") && bgIDs.contains(distributorObject.getInt("bg_id"))) {
                                        // Supplier ids are collected without duplicates. Example:
                                        // links (bg 1, supplier 5), (bg 1, supplier 5) and (bg 2,
                                        // supplier 7), with the user in groups [1], give [5], so
                                        // payment opens directly for supplier 5.
                                        if (distributorObject.hasField("supplier_id") && !supplierIDs.contains(distributorObject.getInt("supplier_id"))) {
                                            supplierIDs.add(distributorObject.getInt("supplier_id"));
                                        }
                                    }
                                }

                                // Zero suppliers shows an alert, exactly one opens the payment
                                // screen with it, and two or more ask the user to choose.
                                if (supplierIDs.size() == 0) {
                                    ShowAlertDialog(mContext, "No Supplier", "There are no suppliers mapped for your business groups");
                                } else if (supplierIDs.size() == 1) {
                                    bundle.putInt("supplier_id", supplierIDs.get(0));
                                    scope.main().startChildFragment(new NewCollectPayment(), bundle, true);
                                } else {
                                    ShowDistributorSelectionPopupV2(supplierIDs, bundle);
                                }

                            } else if (territory_id != 0 ) {
                                TerritoryProductDB mDB = new TerritoryProductDB(mContext);

                                List<Integer> supplierIDs = new ArrayList<>();

                                try {
                                    // Column "active" is compared against the text 'true', not a
                                    // boolean. territory_id is an int, so concatenating it needs
                                    // no quoting. DISTINCT keeps one entry per distributor even if
                                    // it carries many of the territory's products.
                                    Cursor c = mDB.RawQuery("SELECT distinct distributor_id FROM territory_product WHERE active='true' and territory_id = " + territory_id);

                                    if (c.moveToFirst()) {
                                        do {
                                            supplierIDs.add(c.getInt(c.getColumnIndex("distributor_id")));
                                        }
                                        while (c.moveToNext());
                                    }
                                    c.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // A territory with no active distributor rows, or a failed query,
                                // leaves the list empty and ends in the sync alert.
                                if (supplierIDs.size() == 0) {
                                    ShowAlertDialog(mContext, "Supplier Not Found", "Kindly Sync Distributor Before Collecting Payment");
                                } else if (supplierIDs.size() == 1) {
                                    bundle.putInt("supplier_id", supplierIDs.get(0));
                                    scope.main().startChildFragment(new NewCollectPayment(), bundle, true);
                                } else {
                                    ShowDistributorSelectionPopupV2(supplierIDs, bundle);
                                }
                            } else {
                                // Reached only when no supplier-resolving feature is installed and
                                // territory_id is 0.
                                ShowAlertDialog(mContext, "Supplier Not Found", "Kindly Sync Distributor Before Collecting Payment");
                            }
                        }
                    }
                });
            }
        });

        purchaseOrderCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (purchaseOrderDetailLayout.getVisibility() == View.GONE) {
                    purchaseOrderDetailLayout.setVisibility(View.VISIBLE);
                    LoadProductionOrder();
                } else {
                    purchaseOrderDetailLayout.setVisibility(View.GONE);
                }
            }
        });

        primaryOrderCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (primaryOrderDetailLayout.getVisibility() == View.GONE) {
                    primaryOrderDetailLayout.setVisibility(View.VISIBLE);
                    LoadPrimaryOrder();
                } else {
                    primaryOrderDetailLayout.setVisibility(View.GONE);
                }
            }
        });

        // Contact name, email and UPI fall back to "NA"; the tax and PAN rows are hidden instead.
        if (retailerRow.hasField("ref")) {
            contactName.setText(retailerRow.getString("ref"));
        } else {
            contactName.setText("NA");
        }

        if (retailerRow.hasField("email")) {
            emailID.setText(retailerRow.getString("email"));
        } else {
            emailID.setText("NA");
        }

        if (retailerRow.hasField("gst_id")) {
            layoutTax.setVisibility(View.VISIBLE);
            gstID.setText(retailerRow.getString("gst_id"));
        } else {
            layoutTax.setVisibility(View.GONE);
        }

        // The TAN comes from attribute_json. A JSON error hides the row and is then rethrown,
        // ending the render.
        if (retailerRow.hasField("attribute_json")) {
            JSONObject attributeObj = retailerRow.getJSON("attribute_json");
            if (attributeObj != null && attributeObj.has("tan")) {
                layoutTAN.setVisibility(View.VISIBLE);
                try {
                    tan.setText(attributeObj.getString("tan"));
                } catch (JSONException e) {
                    layoutTAN.setVisibility(View.GONE);
                    throw new RuntimeException(e);
                }
            } else {
                layoutTAN.setVisibility(View.GONE);
            }
        } else {
            layoutTAN.setVisibility(View.GONE);
        }

        if (retailerRow.hasField("upi_id")) {
            upiID.setText(retailerRow.getString("upi_id"));
        } else {
            upiID.setText("NA");
        }

        if (retailerRow.hasField("pan")) {
            layoutPAN.setVisibility(View.VISIBLE);
            panNumber.setText(retailerRow.getString("pan"));
        } else {
            layoutPAN.setVisibility(View.GONE);
        }

        try {

            // A failure in findPricelist is logged, and fetchPricelistsForRetailer still runs
            // afterwards.
            findPricelist();

        } catch (Exception e) {
            e.printStackTrace();
        }

        fetchPricelistsForRetailer();

        // This only ever sets islandmark to true, so a true value from earlier is never cleared
        // here.
        if (retailerRow.hasField("is_landmark") && retailerRow.getBoolean("is_landmark")) {
            islandmark = true;
        }

        if (retailerRow.hasField("cl_days")) {
            overdueLimitLayout.setVisibility(View.VISIBLE);

            // Concatenating with "" turns the int day count into text.
            overdueLimitValue.setText("" + retailerRow.getInt("cl_days"));

        } else {
            overdueLimitLayout.setVisibility(View.GONE);
        }

        // The next-retailer lookup needs a non-landmark outlet, the feature and a non-zero beat
        // plan. Landmark outlets instead hide the trading sections.
        if(!islandmark){
            if (ModulesConfig.IsInstalled("feature_next_retailer",getActivity()) && beatplanid != 0) {
                fetchNextRetailer(0);
            } else {
                goToNext.setVisibility(View.INVISIBLE);
            }
        } else {
            relScheme.setVisibility(View.GONE);
            relStock.setVisibility(View.GONE);
            relPayment.setVisibility(View.GONE);
            relComplaint.setVisibility(View.GONE);
            layoutPotential.setVisibility(View.GONE);
            relProfiling.setVisibility(View.GONE);
            relkyc.setVisibility(View.GONE);
            relShelf.setVisibility(View.GONE);
            relTo.setVisibility(View.GONE);
            outstandingCard.setVisibility(View.GONE);
            relDemos.setVisibility(View.GONE);
        }

        // This runs after the lookup, so the next button stays visible only if nextRetailer is set
        // at this point.
        if(nextRetailer == null){
            goToNext.setVisibility(View.INVISIBLE);
        }

        if(ModulesConfig.IsInstalled("feature_restrict_secondary_order",getActivity())) {
            layoutNoActivity.setVisibility(View.GONE);
            txtNoActivities.setVisibility(View.GONE);

            // Restricting secondary orders clears allowOrder and hides the no-activity message.
            allowOrder = false;
        }

        if(ModulesConfig.IsInstalled("feature_btl_activity",getActivity())) {
            relBTL.setVisibility(View.VISIBLE);
            loadActivities(checkPreviousActionsComplete("activity"));
        } else {
            relBTL.setVisibility(View.GONE);
        }

        if(ModulesConfig.IsInstalled("feature_demo_asset",getActivity())) {
            relDemoAsset.setVisibility(View.VISIBLE);
            loadActivities(checkPreviousActionsComplete("demo asset"));
        } else {
            relDemoAsset.setVisibility(View.GONE);
        }

        if(ModulesConfig.IsInstalled("module_asset_management",getActivity())) {
            relAsset.setVisibility(View.VISIBLE);
            loadAssets(checkPreviousActionsComplete("asset tracking"));
        } else {
            relAsset.setVisibility(View.GONE);
        }

        // Merchandise needs both the module and the retailer's allow_merchandise flag.
        if(ModulesConfig.IsInstalled("module_merchandise",getActivity()) && retailerRow.getBoolean("allow_merchandise")) {
            relMerchandise.setVisibility(View.VISIBLE);
            loadMerchandise();
        } else {
            relMerchandise.setVisibility(View.GONE);
        }

        // Runs last, after every visibility change above has been applied.
        refreshLayout();
    }
}
