package com.renroza.salesdiary.distributor;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.RetailerStock.RetailerProductRecommendationDB;
import com.renroza.salesdiary.base.CurrencyHelper;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.LocationPicker;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatplan.BeatPlanTypeDB;
import com.renroza.salesdiary.distributorcontacts.DistributorContactDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.payment.NewCollectPayment;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersDB;
import com.renroza.salesdiary.target_master.TargetMasterDB;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.visits.VisitsAdapter;
import com.renroza.salesdiary.visits.VisitsDB;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Distributor detail page. It shows profile, addresses, targets, orders, payments, check-in state
 * and visits. It also receives location-picker callbacks.
 */
public class ConfigurableDistributorActionDialog extends BaseFragment implements LocationPicker.LocationPickerListener {
    Context context;
    OEDataRow distributorRow;
    LinearLayout lastVisitLayout;
    TextView lastVisitTV;
    TextView nextVisitTV;
    TextView nextActionPlan;
    LinearLayout oustandingLyt;
    TextView code, vehicles, deliveryBoy, salesMan, turnOver, shopSpace, storageArea, experience;
    TextView visitDuration;
    TextView smartPhoneAnswer, internetAnswer, printerAnswer, licenceNumberAnswer, reasonsForJoiningAnswer,
            totalInvestmentCapacityAnswer, selfInvestmentAnswer, borrowedInvestmentAnswer, expectedROIAnswer;
    TextView tvAchievementText, tvAchievedPercentage, tvMonthlyTargetText;
    private RoundCornerProgressBar progressPC;
    View requestCard, stockAvailCard, invoiceCard, primaryOrderCard, complaintsCard, stocksCard, primaryPaymentCard,
            schemesCard, multiBillSchemesCard, stockAuditCard, shelfAnalysisCard, marketIntelligenceCard, kycCard,meetCard,assetTrackingCard;
    TextView primaryOrderStepCount, complaintsStepCount, stocksStepCount, shelfAnalysisStepCount, surveyStepCount, kycStepCount;
    LinearLayout stockAvailDetailLayout,stockAuditDetailsLayout, requestDetailLayout, invoiceDetailLayout,
            complaintsDetailLayout, stockDetailLayout, layoutScheme, layoutMultiScheme, shelfDetailLayout, layoutIntelligence, layoutkyc,meetsDetailLayout,assetDetailLayout;
    LinearLayout primaryOrderDetailLayout, layoutPC, layoutTimeSpent, layoutDistance, layoutPayments, monthly_target_lyt, actionPlanLayout,visitsLayout;
    FloatingActionButton fabDistributorEdit;
    TextView distributorName, distributorClass, distributorAddress, contactName, mobileNumber, emailID, upiID, gstID, tvDistance, tvCreditLimit, tvTimeSpent;
    TextView visitTimeSpent;
    /**
     * create_time and end_time are not reset when renderPage starts. If the check-in queries find
     * no row, they keep whatever the previous render read.
     */
    String create_time = "";
    String end_time = "";
    TextView viewVisits;
    int partner_id;
    LinearLayout alertsCard,collectPaymentLyt;
    ImageView verified;
    TextView tvDistributorType;
    /**
     * distributorID stays 0 unless set elsewhere. At 0, the recommendation check is skipped and
     * every id-based query here matches nothing.
     */
    private int distributorID = 0;
    int activeVisitID = 0;
    private ImageView ivRetailerBanner;
    Button btnClockIn, btnClockOut;
    private Button startVisit;

    private VisitsAdapter visitsAdapter;
    RecyclerView visitsRV;
    private LinearLayout mapDistLayout, mappedDistributors;
    RelativeLayout relClockIn, relClockOut,relAsset;
    double partner_latitude, partner_longitude;
    LinearLayout creditLimitLyt;
    /**
     * isCheckedIn is recomputed by the check-in block on every render and passed to VisitsAdapter.
     */
    boolean isCheckedIn = false;
    LinearLayout shippingAddressLayout, billingAddressLayout, shippingAddresses, billingAddresses;
    TextView addNewShippingAddress, addNewBillingAddress;
    private TextView inactiveLabel;
    Bundle mainbundle;
    LinearLayout otherDetailsDataLayout, layout_lastCheckin;
    TextView tvlastCheckinTime;
    LinearLayout visitTimeSpentLayout;
    boolean feature_contact_edit;
    String starting_date;
    View viewmain;


    /**
     * Builds the whole distributor page from the stored row and the module flags. The visits
     * completion callback calls this method again, so every dynamic container is cleared with
     * removeAllViews before it is refilled. Listeners are simply replaced. Failures in alerts,
     * addresses or analysis are rethrown and abort the render. Most other sections log and
     * continue.
     */
    private void renderPage(Bundle bundle) {
        mainbundle = bundle;
        primaryOrderStepCount.setText("Step 1");
        complaintsStepCount.setText("Step 2");
        stocksStepCount.setText("Step 3");
        shelfAnalysisStepCount.setText("Step 4");
        surveyStepCount.setText("Step 5");
        kycStepCount.setText("Step 6");
        requestDetailLayout.setVisibility(View.GONE);
        // The visits module replaces the clock-in row with the visits section. The check-in block
        // below applies the same rule again.
        if(ModulesConfig.IsInstalled("module_visits",mContext))
        {
            visitsLayout.setVisibility(View.VISIBLE);
            relClockIn.setVisibility(View.GONE);
        }
        else {
            visitsLayout.setVisibility(View.GONE);
        }

        // A failure while loading alerts aborts the render.
        if (ModulesConfig.IsInstalled("module_alerts", mContext)) {
            try {
                LoadAlerts(mContext);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            alertsCard.setVisibility(View.GONE);
        }
        try {
            // This reloads the row by the id the fragment was opened with, so later reads see
            // current local data. If the reload throws, the error is only printed and the previous
            // row stays in use.
            distributorRow = new DistributorDB(context).select(distributorRow.getInt("id"));
            if (ModulesConfig.IsInstalled("feature_edit_distributor", mContext)
                    && distributorRow.getBoolean("active")) {
                fabDistributorEdit.setVisibility(View.VISIBLE);
                fabDistributorEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editDistributor();
                    }
                });
            } else {
                fabDistributorEdit.setVisibility(View.GONE);
            }

            if (distributorRow.getBoolean("active")) {
                inactiveLabel.setVisibility(View.GONE);
            } else {
                inactiveLabel.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Coordinates are assigned only when present, so otherwise they keep their previous
        // values, which start at 0. The pair 0,0 means "no location" both in the distance label
        // and in the distance click handler.
        if (distributorRow.hasField("partner_latitude")) {
            partner_latitude = distributorRow.getDouble("partner_latitude");
        }
        if (distributorRow.hasField("partner_longitude")) {
            partner_longitude = distributorRow.getDouble("partner_longitude");
        }
        if (distributorRow.hasField("is_verified")) {
            if (distributorRow.getBoolean("is_verified")) {
                verified.setImageResource(R.drawable.verified_icon);
            } else {
                verified.setImageResource(R.drawable.unverified_icon);
            }

        } else {
            verified.setImageResource(R.drawable.unverified_icon);
        }

        boolean isObjectAvailable = false;


        // Recommendations are refreshed when none exist or the latest is older than a day
        if (distributorID > 0) {

            try {
                List<OEDataRow> temp = new RetailerProductRecommendationDB(mContext).selectRaw("retailer_id = " + distributorID + " Order by sync_time DESC limit 1");
                if (temp.size() > 0) {
                    if (temp.get(0).hasField("sync_time")) {
                        long difference_mins = OEDate.getDifferenceInMins(temp.get(0).getString("sync_time"));
                        // 1440 minutes is 24 hours. An age of exactly 1440 minutes does not
                        // trigger a refresh.
                        if (difference_mins > 1440) {
                            isObjectAvailable = true;
                        } else {
                            isObjectAvailable = false;
                        }
                    } else {

                        isObjectAvailable = true;
                    }
                } else {
                    isObjectAvailable = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                aLog.performLogging("Supplier Reccomendation Check Error", "Error : " + e.getMessage(), Level.SEVERE);
                isObjectAvailable = false;
            }
        }
        if (isObjectAvailable) {
            // Fetching runs in the background. The completion step does nothing, so newly fetched
            // recommendations are not used by this render.
            PerformAsyncTask(mContext, "Fetching Product Recommendation . . ", new Callable<String>() {
                @Override
                public String call() throws Exception {

                    if (ModulesConfig.IsInstalled("feature_primary_template_recommendation", context)) {
                        RetailerProductRecommendationDB.FetchProductTemplateReccomendation(mContext, distributorID);
                    }
                    if (ModulesConfig.IsInstalled("feature_primary_product_recommendation", context)) {
                        List<Object> primaryPartners = new ArrayList<>();
                        primaryPartners.add(distributorID);
                        RetailerProductRecommendationDB.DownloadRetailerProductRecommendation(mContext, primaryPartners);
                    }

                    return null;
                }
            }, new Callable<String>() {
                @Override
                public String call() throws Exception {

                    return null;


                }
            });
        }

        try {

            // Contacts are split by type. 'invoice' rows fill the billing list and 'delivery' rows
            // fill the shipping list, and the same type strings go to showAddAddressPopup.
            List<OEDataRow> billingAddressList = new DistributorContactDB(mContext).selectRaw("parent_id = " + distributorID + " and type = 'invoice'");
            List<OEDataRow> shippingAddressList = new DistributorContactDB(mContext).selectRaw("parent_id = " + distributorID + " and type = 'delivery'");
            if (billingAddressList.size() > 0) {

                billingAddressLayout.setVisibility(View.VISIBLE);
                // The list is cleared before refilling so that re-renders do not duplicate address
                // cards.
                billingAddresses.removeAllViews();

                for (OEDataRow contact : billingAddressList) {
                    LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    RelativeLayout contactLayout = (RelativeLayout) vi.inflate(com.renroza.salesdiary.R.layout.address_list_item, null);
                    TextView partnerName = (TextView) contactLayout.findViewById(com.renroza.salesdiary.R.id.partnerName);
                    TextView partnerCode = (TextView) contactLayout.findViewById(com.renroza.salesdiary.R.id.partnerCode);
                    TextView ContactNumber = (TextView) contactLayout.findViewById(com.renroza.salesdiary.R.id.partnerContact);
                    TextView address = (TextView) contactLayout.findViewById(com.renroza.salesdiary.R.id.address);
                    TextView billingName = (TextView) contactLayout.findViewById(com.renroza.salesdiary.R.id.partnerEmail);
                    ImageView status = contactLayout.findViewById(com.renroza.salesdiary.R.id.sync_status);
                    ImageView verified = contactLayout.findViewById(com.renroza.salesdiary.R.id.verify_status);
                    ImageView editcontact= contactLayout.findViewById(R.id.edit_contact);

                    partnerName.setText(contact.getString("name"));
                    // The mobile number is shown first, then the phone number, and otherwise the
                    // placeholder text.
                    if (contact.hasField("mobile") && contact.getString("mobile") != null && distributorRow.getString("mobile") != "") {
                        ContactNumber.setText(contact.getString("mobile"));
                    } else if (contact.hasField("phone") && contact.getString("phone") != null && distributorRow.getString("phone") != "") {
                        ContactNumber.setText(contact.getString("phone"));
                    } else {
                        ContactNumber.setText("Contact : Not Set");
                    }
                    if (contact.hasField("email")) {
                        billingName.setVisibility(View.VISIBLE);
                        billingName.setText(contact.getString("email"));
                    } else {
                        billingName.setVisibility(View.GONE);
                    }
                    if (contact.hasField("code")) {
                        partnerCode.setVisibility(View.VISIBLE);
                        partnerCode.setText( contact.getString("code"));
                    } else {
                        partnerCode.setVisibility(View.GONE);
                    }
                    status.setVisibility(View.VISIBLE);
                    // The dot is red when error_status contains "error". For an unsynced row it is
                    // green when the id is negative and yellow when the id is positive. Otherwise
                    // the dot is hidden.
                    if (contact.hasField("error_status") && contact.getString("error_status").contains("error")) {
                        status.setImageDrawable(getResources().getDrawable(com.renroza.salesdiary.R.drawable.ic_round_red));
                    } else if ((contact.hasField("sync_status")) && (contact.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal())) {
                        if (contact.getInt("id") < 0) {
                            status.setImageDrawable(getResources().getDrawable(com.renroza.salesdiary.R.drawable.ic_round_green));
                        } else {
                            status.setImageDrawable(getResources().getDrawable(com.renroza.salesdiary.R.drawable.ic_round_yellow));
                        }
                    } else {
                        status.setVisibility(View.GONE);
                    }
                    if(feature_contact_edit){
                        editcontact.setVisibility(View.VISIBLE);
                        editcontact.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showAddAddressPopup(mContext, contact.getInt("id"), "invoice", "update");
                            }
                        });
                    }else{
                        editcontact.setVisibility(View.GONE); }
                    if (contact.getBoolean("is_verified")) {
                        verified.setVisibility(View.VISIBLE);
                    } else {
                        verified.setVisibility(View.GONE);
                    }

                    // Each present field adds one line ending in a newline. For example, street
                    // "MG Road" and city "Pune" give "MG Road\nPune\n", and a contact with none of
                    // these fields gets an empty address.
                    String line = "";
                    if (contact.hasField("street")) {
                        line = line + contact.getString("street") + "\n";
                    }
                    if (contact.hasField("street2")) {
                        line = line + contact.getString("street2") + "\n";
                    }
                    if (contact.hasField("city")) {
                        line = line + contact.getString("city") + "\n";
                    }
                    if (contact.hasField("zip")) {
                        line = line + contact.getString("zip") + "\n";
                    }
                    if (contact.hasField("gst_id")) {
                        line = line + LabelConfigModel.TaxLabel +" : "+ contact.getString("gst_id") + "\n";
                    }
                    if (contact.hasField("pan")) {
                        line = line + "PAN : " + contact.getString("pan") + "\n";
                    }
                    address.setText(line);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // setMargins takes pixels, so these margins do not scale with screen density.
                    params.setMargins(4, 12, 4, 0);
                    contactLayout.setLayoutParams(params);
                    billingAddresses.addView(contactLayout);
                }
            } else {
                billingAddressLayout.setVisibility(View.GONE);
            }

            if (shippingAddressList.size() > 0) {
                shippingAddressLayout.setVisibility(View.VISIBLE);
                shippingAddresses.removeAllViews();
                for (OEDataRow contact : shippingAddressList) {
                    LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    RelativeLayout contactLayout = (RelativeLayout) vi.inflate(com.renroza.salesdiary.R.layout.address_list_item, null);
                    TextView partnerName = (TextView) contactLayout.findViewById(com.renroza.salesdiary.R.id.partnerName);
                    TextView partnerCode = (TextView) contactLayout.findViewById(com.renroza.salesdiary.R.id.partnerCode);
                    TextView ContactNumber = (TextView) contactLayout.findViewById(com.renroza.salesdiary.R.id.partnerContact);
                    TextView address = (TextView) contactLayout.findViewById(com.renroza.salesdiary.R.id.address);
                    TextView shippingName = (TextView) contactLayout.findViewById(com.renroza.salesdiary.R.id.partnerEmail);
                    ImageView status = contactLayout.findViewById(com.renroza.salesdiary.R.id.sync_status);
                    ImageView verified = contactLayout.findViewById(com.renroza.salesdiary.R.id.verify_status);
                    ImageView editcontact= contactLayout.findViewById(R.id.edit_contact);

                    partnerName.setText(contact.getString("name"));
                    if (contact.hasField("mobile") && contact.getString("mobile") != null && distributorRow.getString("mobile") != "") {
                        ContactNumber.setText(contact.getString("mobile"));
                    } else if (contact.hasField("phone") && contact.getString("phone") != null && distributorRow.getString("phone") != "") {
                        ContactNumber.setText(contact.getString("phone"));
                    } else {
                        ContactNumber.setText("Contact : Not Set");
                    }
                    if (contact.hasField("email")) {
                        shippingName.setVisibility(View.VISIBLE);
                        shippingName.setText(contact.getString("email"));
                    } else {
                        shippingName.setVisibility(View.GONE);
                    }
                    if(feature_contact_edit){
                        editcontact.setVisibility(View.VISIBLE);
                        editcontact.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showAddAddressPopup(mContext, contact.getInt("id"), "delivery", "update");
                            }
                        });
                    }else{
                        editcontact.setVisibility(View.GONE); }

                    if (contact.hasField("code")) {
                        partnerCode.setVisibility(View.VISIBLE);
                        partnerCode.setText( contact.getString("code"));
                    } else {
                        partnerCode.setVisibility(View.GONE);
                    }
                    status.setVisibility(View.VISIBLE);
                    if (contact.hasField("error_status") && contact.getString("error_status").contains("error")) {
                        status.setImageDrawable(getResources().getDrawable(com.renroza.salesdiary.R.drawable.ic_round_red));
                    } else if ((contact.hasField("sync_status")) && (contact.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal())) {
                        if (contact.getInt("id") < 0) {
                            status.setImageDrawable(getResources().getDrawable(com.renroza.salesdiary.R.drawable.ic_round_green));
                        } else {
                            status.setImageDrawable(getResources().getDrawable(com.renroza.salesdiary.R.drawable.ic_round_yellow));
                        }
                    } else {
                        status.setVisibility(View.GONE);
                    }

                    if (contact.getBoolean("is_verified")) {
                        verified.setVisibility(View.VISIBLE);
                    } else {
                        verified.setVisibility(View.GONE);
                    }

                    String line = "";
                    if (contact.hasField("street")) {
                        line = line + contact.getString("street") + "\n";
                    }
                    if (contact.hasField("street2")) {
                        line = line + contact.getString("street2") + "\n";
                    }
                    if (contact.hasField("city")) {
                        line = line + contact.getString("city") + "\n";
                    }
                    if (contact.hasField("zip")) {
                        line = line + contact.getString("zip") + "\n";
                    }
                    if (contact.hasField("gst_id")) {
                        line = line + LabelConfigModel.TaxLabel +" : "+contact.getString("gst_id") + "\n";
                    }
                    if (contact.hasField("pan")) {
                        line = line + "PAN : " + contact.getString("pan") + "\n";
                    }
                    address.setText(line);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(4, 12, 4, 0);
                    contactLayout.setLayoutParams(params);
                    shippingAddresses.addView(contactLayout);
                }
            } else {
                shippingAddressLayout.setVisibility(View.GONE);
            }
            // With this feature, both address sections stay visible even when their lists are
            // empty, so the add links remain reachable.
            if (ModulesConfig.IsInstalled("feature_retailer_contacts", mContext)) {
                billingAddressLayout.setVisibility(View.VISIBLE);
                shippingAddressLayout.setVisibility(View.VISIBLE);
            }
            if (ModulesConfig.IsInstalled("feature_add_retailer_billing", mContext)) {
                addNewBillingAddress.setVisibility(View.VISIBLE);
                addNewBillingAddress.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showAddAddressPopup(mContext, distributorID, "invoice", "create");

                    }
                });
            } else {
                addNewBillingAddress.setVisibility(View.GONE);
            }
            if (ModulesConfig.IsInstalled("feature_add_retailer_shipping", mContext)) {
                addNewShippingAddress.setVisibility(View.VISIBLE);
                addNewShippingAddress.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showAddAddressPopup(mContext, distributorID, "delivery", "create");

                    }
                });
            } else {
                addNewShippingAddress.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            // Any failure while building addresses or their links aborts the whole render.
            throw new RuntimeException(e);
        }

        // The outstanding section is always hidden on this page.
        oustandingLyt.setVisibility(View.GONE);
        if (ModulesConfig.IsInstalled("feature_primary_credit_limit", mContext)) {
            creditLimitLyt.setVisibility(View.VISIBLE);
            // An empty credit_limit shows "0.0". Text that Double.parseDouble cannot read throws
            // out of this method, because this block has no catch.
            if (distributorRow.hasField("credit_limit") && !distributorRow.getString("credit_limit").equalsIgnoreCase("")) {

                double creditLimit = Double.parseDouble(distributorRow.getString("credit_limit"));
                tvCreditLimit.setText(CurrencyHelper.getTwoDecimalCompactDisplay(creditLimit + ""));
            } else {
                tvCreditLimit.setText("0.0");

            }
        } else {
            creditLimitLyt.setVisibility(View.GONE);

        }

        try {

            if (distributorRow.hasField("param_json")) {
                // param_json is an array of objects. For each object, "n" becomes the label. If
                // "t" is "list", "v" holds another JSON array in text form, and every key and
                // value pair of its objects becomes one row. For any other "t", "v" is shown as
                // plain text.
                JSONArray jsonArray = new JSONArray(distributorRow.getString("param_json"));
                otherDetailsDataLayout.removeAllViews();
                for (int i = 0; i < jsonArray.length(); i++) {
                    LinearLayout entryLayout = ((LinearLayout) ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.retailer_other_details_layout, null));

                    JSONObject paramObj = jsonArray.getJSONObject(i);


                    TextView name = (TextView) entryLayout.findViewById(R.id.name);
                    TextView tvvalue = (TextView) entryLayout.findViewById(R.id.value);
                    LinearLayout arrayLayout = (LinearLayout) entryLayout.findViewById(R.id.arrayLayout);

                    if (paramObj.has("t") && paramObj.getString("t").equalsIgnoreCase("list")) {
                        name.setText(paramObj.getString("n") + " : ");
                        if (paramObj.has("v")) {
                            arrayLayout.removeAllViews();
                            try {
                                JSONArray verticalArray = new JSONArray(paramObj.getString("v"));
                                for (int a = 0; a < verticalArray.length(); a++) {
                                    JSONObject obj = verticalArray.getJSONObject(a);
                                    Iterator<String> keys = obj.keys();
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        LinearLayout arrayItem = ((LinearLayout) ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.vertical_map_list_item, null));
                                        TextView verticalName = (TextView) arrayItem.findViewById(R.id.verticalName);
                                        TextView supplierName = (TextView) arrayItem.findViewById(R.id.supplierName);
                                        verticalName.setText(key);
                                        supplierName.setText(obj.getString(key));
                                        arrayLayout.addView(arrayItem);
                                    }
                                }
                            } catch (Exception e) {
                                // A "v" that does not parse shows "Error Format." in the value
                                // field. Rows added before the failure stay.
                                tvvalue.setText("Error Format.");
                                e.printStackTrace();
                            }
                        }
                    } else {
                        name.setText(paramObj.getString("n") + " : ");
                        tvvalue.setText(paramObj.getString("v"));
                    }
                    otherDetailsDataLayout.addView(entryLayout);
                }

            }
        } catch (Exception e) {
            // A parse failure here stops the loop, so entries before the bad one are already shown
            // and later ones are not.
            e.printStackTrace();
        }

        // The expandable cards share one pattern: opening a card reloads its data, and closing it
        // only hides it.
        requestCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (requestDetailLayout.getVisibility() == View.GONE) {
                    requestDetailLayout.setVisibility(View.VISIBLE);
                    loadRequests();

                } else {
                    requestDetailLayout.setVisibility(View.GONE);
                }
            }
        });
        // This empty listener is replaced below by the stock audit toggle on the same card.
        stockAvailCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        // Without the meets module, the meet card gets no listener from this method.
        if (ModulesConfig.IsInstalled("module_meets", mContext)) {

            meetCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (meetsDetailLayout.getVisibility() == View.GONE) {
                        meetsDetailLayout.setVisibility(View.VISIBLE);
                        loadMeets();
                    } else {
                        meetsDetailLayout.setVisibility(View.GONE);
                    }
                }
            });
        }

        invoiceCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (invoiceDetailLayout.getVisibility() == View.GONE) {
                    invoiceDetailLayout.setVisibility(View.VISIBLE);
                    loadInvoices();
                } else {
                    invoiceDetailLayout.setVisibility(View.GONE);
                }
            }
        });
        stockAvailCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (stockAvailDetailLayout.getVisibility() == View.GONE) {
                    stockAvailDetailLayout.setVisibility(View.VISIBLE);
                    loadDistributorStockAudit();
                } else {
                    stockAvailDetailLayout.setVisibility(View.GONE);
                }
            }
        });
        stockAuditCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (stockAuditDetailsLayout.getVisibility() == View.GONE) {
                    stockAuditDetailsLayout.setVisibility(View.VISIBLE);
                    loadNewStockAudit();
                } else {
                    stockAuditDetailsLayout.setVisibility(View.GONE);
                }
            }
        });

        // Assets are loaded once here and again every time the card is expanded.
        if(ModulesConfig.IsInstalled("module_distributor_asset",getActivity()))
        {
            relAsset.setVisibility(View.VISIBLE);
            loadAssets();
            assetTrackingCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (assetDetailLayout.getVisibility() == View.GONE) {
                        assetDetailLayout.setVisibility(View.VISIBLE);
                        loadAssets();
                    } else {
                        assetDetailLayout.setVisibility(View.GONE);
                    }
                }
            });

        }
        else
        {
            relAsset.setVisibility(View.GONE);
        }

        try {
            RenderAnalysis();


        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // The target lookup uses the current month's period id.
        int currentPeriodId = JcPeriodDB.getMonthPeriodId(context);
        try {
            boolean distributorTarget = ModulesConfig.IsInstalled("feature_distributor_target", context);
            String targetdomain = "partner_id = " + distributorID + " and period_id = " + currentPeriodId;
            List<OEDataRow> targetList = new TargetMasterDB(context).selectRaw(targetdomain);

            // The target is shown only when the feature is on, a row exists for the current
            // period, and target is positive. The positive check keeps the division below from
            // dividing by zero.
            if (distributorTarget && targetList.size() > 0 && targetList.get(0).hasField("target") && targetList.get(0).getInt("target") > 0) {

                if (!targetList.get(0).hasField("achievement")) {
                    // A missing achievement is stored as 0, so the percentage becomes 0 and the
                    // colour red.
                    targetList.get(0).put("achievement", 0);
                }
                layoutPC.setVisibility(View.VISIBLE);
                monthly_target_lyt.setVisibility(View.GONE);

                // For example, achievement 45 and target 60 give 75.0. The label shows "75%" and
                // the colour is yellow. Above 80 is green, above 50 up to 80 is yellow, and 50 or
                // less is red. Only the first matching target row is used.
                double percent = ((double) targetList.get(0).getDouble("achievement") / targetList.get(0).getDouble("target")) * 100;
                tvAchievedPercentage.setText((int) percent + "%");
                tvAchievementText.setText(targetList.get(0).getInt("achievement") + "");
                tvMonthlyTargetText.setText(targetList.get(0).getInt("target") + "");
                progressPC.setProgress((float) percent);


                if (percent > 80) {
                    progressPC.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
                    tvAchievedPercentage.setTextColor(context.getResources().getColor(R.color.colorGreen));

                } else if (percent > 50) {
                    progressPC.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                    tvAchievedPercentage.setTextColor(context.getResources().getColor(R.color.colorYellow));

                } else {
                    progressPC.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                    tvAchievedPercentage.setTextColor(context.getResources().getColor(R.color.colorRed));
                }
            } else {
                layoutPC.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        List<OEDataRow> order_dataRows = new ArrayList<>();
        try {
            // This selects primary order and no-order activities for this distributor since
            // starting_date, newest first. The cancel filter is in the join condition, not in the
            // where clause. A cancelled order therefore still leaves its activity row, with null
            // order columns.
            String query = "select so.id as order_id, bo.id as activity_id, bo.device_time, so.amount_total, bo.type_id as type_id, bat.action_type, bat.name, so.mid as mid, so.sync_status as sync_status, so.error_status as error, bo.sync_status as activity_sync_status, bo.error_status as activity_error,so.d_status, p_status from beat_orders bo " +
                    "left join primary_order as so on bo.id = so.activity_id " +
                    "and so.state != 'cancel' left join beat_activity_type bat on bo.type_id = bat.id " +
                    "where bo.type_id in ( select id from  beat_activity_type  where action_type in ('Primary No Order', 'Primary Order')) " +
                    "and bo.retailer_id = " + distributorRow.getInt("id") + " and bo.device_time >= '" + starting_date + "'  order by bo.device_time desc";

            Cursor cursor = new PrimaryOrdersDB(context).RawQuery(query);

            List<OEColumn> t_columns = new ArrayList<>();
            t_columns.add(new OEColumn("order_id", "Order id", BaseFields.integer()));
            t_columns.add(new OEColumn("device_time", "Date", BaseFields.datetime()));
            t_columns.add(new OEColumn("amount_total", "Total Order Amount", BaseFields.numeric()));
            t_columns.add(new OEColumn("type_id", "Activity type id", BaseFields.integer()));
            t_columns.add(new OEColumn("action_type", "activity action type", BaseFields.varchar(25)));
            t_columns.add(new OEColumn("name", "activity name", BaseFields.varchar(50)));
            t_columns.add(new OEColumn("mid", "order mid", BaseFields.varchar(50)));
            t_columns.add(new OEColumn("sync_status", "Sync Status", BaseFields.integer()));
            t_columns.add(new OEColumn("error", "Error", BaseFields.text()));
            t_columns.add(new OEColumn("activity_error", "Activity Error", BaseFields.text()));
            t_columns.add(new OEColumn("activity_sync_status", "Activity Sync Status", BaseFields.integer()));
            t_columns.add(new OEColumn("activity_id", "Activity id", BaseFields.integer()));
            t_columns.add(new OEColumn("d_status", "Delivery Status", BaseFields.integer()));
            t_columns.add(new OEColumn("p_status", "Payment Status", BaseFields.integer()));

            cursor.getCount();
            OEDataRow dataRow;
            if (cursor.moveToFirst()) {
                while (true) {
                    // Column 5 is bat.action_type in the select list above, so reordering that
                    // list breaks this filter. Rows whose activity type has no action_type are
                    // skipped.
                    if (cursor.getString(5) != null) {
                        if (cursor.getString(5).equals("Primary Order") || cursor.getString(5).equals("Primary No Order")) {
                            dataRow = new OEDataRow();
                            // Each column name matches an alias or column in the select list
                            // above. A name added here needs a matching entry in the query.
                            for (OEColumn col : t_columns) {
                                dataRow.put(col.getName(), new PrimaryOrdersDB(context).createRowData(col, cursor));
                            }
                            order_dataRows.add(dataRow);
                        }
                    }
                    if (!cursor.moveToNext()) break;
                }
            }
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sums amount_total over the collected rows. For example, orders of 1200.5 and 300 show
        // the currency symbol followed by "1500.5". The float is concatenated without further
        // formatting.
        float point1 = 0;
        for (OEDataRow row : order_dataRows) {
            point1 = point1 + row.getFloat("amount_total");
        }
        TextView tvTotalPendingOrdersAmount = (TextView) viewmain.findViewById(R.id.txt_today_total_order_amount);
        tvTotalPendingOrdersAmount.setText(MainActivity.currency_symbol + point1);

        if (distributorRow.hasField("code")) {
            code.setText(distributorRow.getString("code"));
        }
        if (distributorRow.hasField("turnover")) {
            turnOver.setText(distributorRow.getString("turnover"));
        }
        if (distributorRow.hasField("storage_area")) {
            storageArea.setText(distributorRow.getString("storage_area"));
        }
        if (distributorRow.hasField("shop_space")) {
            shopSpace.setText(distributorRow.getString("shop_space"));
        }
        if (distributorRow.hasField("no_of_salesman")) {
            salesMan.setText(distributorRow.getString("no_of_salesman"));
        }

        if (distributorRow.hasField("no_of_salesman")) {
            salesMan.setText(distributorRow.getString("no_of_salesman"));
        }
        if (distributorRow.hasField("no_of_delivery_boys")) {
            deliveryBoy.setText(distributorRow.getString("no_of_delivery_boys"));
        }
        if (distributorRow.hasField("no_of_vehicles")) {
            vehicles.setText(distributorRow.getString("no_of_vehicles"));
        }
        if (distributorRow.hasField("experience")) {
            experience.setText(distributorRow.getString("experience"));
        }

        if (ModulesConfig.IsInstalled("feature_business_groups", mContext)) {
            List<OEDataRow> relList;
            try {
                relList = new DistributorSupplierRelDB(mContext).selectRaw("customer_id=" + distributorID);
            } catch (Exception e) {
                e.printStackTrace();
                relList = null;
            }

            List<OEDataRow> relListToShow = new ArrayList<>();
            List<Integer> userBGIDs = OEUser.current(mContext).getBusinessGroupList();

            mappedDistributors.removeAllViews();
            if (relList.size() > 0) {
                mapDistLayout.setVisibility(View.VISIBLE);
                for (OEDataRow row : relList) {
                    // Only relations with a positive supplier_id produce a row.
                    if (row.hasField("supplier_id") && row.getInt("supplier_id") > 0) {
                        LinearLayout entryLayout = ((LinearLayout) ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                                .inflate(R.layout.vertical_map_list_item, null));
                        TextView distributorName = (TextView) entryLayout.findViewById(R.id.supplierName);
                        TextView verticalName = (TextView) entryLayout.findViewById(R.id.verticalName);
                        TextView potential = (TextView) entryLayout.findViewById(R.id.potential);
                        try {
                            if (row.hasField("bg_id")) {
                                OEDataRow bgRow = new BeatPlanTypeDB(mContext).select(row.getInt("bg_id"));
                                if (bgRow != null) {
                                    verticalName.setText(bgRow.getString("name"));
                                }
                            }
                            if (row.hasField("supplier_id")) {
                                OEDataRow distRow = new DistributorDB(mContext).select(row.getInt("supplier_id"));
                                if (distRow != null) {
                                    distributorName.setText(distRow.getString("name"));
                                }
                            }
                            // Potential falls back to "0" when config_json lacks the key. When
                            // config_json itself is absent, the inflated text is left as is.
                            if (row.hasField("config_json")) {
                                JSONObject config = new JSONObject(row.getString("config_json"));
                                if (config.has("potential")) {
                                    potential.setText(config.getString("potential"));
                                } else {
                                    potential.setText("0");
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mappedDistributors.addView(entryLayout);
                    }
                }
            } else {
                mapDistLayout.setVisibility(View.GONE);
            }
        } else {
            mapDistLayout.setVisibility(View.GONE);
        }
        findPricelistForDistributor();

        if (distributorRow.hasField("smart_phone")) {
            // These flags are stored as text. Only a case-insensitive "true" shows "Yes", and any
            // other value shows "No".
            if (distributorRow.getString("smart_phone").equalsIgnoreCase("true")) {
                smartPhoneAnswer.setText("Yes");

            } else {
                smartPhoneAnswer.setText("No");
            }
        }


        if (distributorRow.hasField("internet")) {
            if (distributorRow.getString("internet").equalsIgnoreCase("true")) {
                internetAnswer.setText("Yes");
            } else {
                internetAnswer.setText("No");
            }
        }


        if (distributorRow.hasField("printer")) {
            if (distributorRow.getString("printer").equalsIgnoreCase("true")) {

                printerAnswer.setText("Yes");
            } else {
                printerAnswer.setText("No");
            }
        }
        if (distributorRow.hasField("licence")) {
            licenceNumberAnswer.setText(distributorRow.getString("licence"));
        }


        if (distributorRow.hasField("reasons_for_joining")) {
            reasonsForJoiningAnswer.setText(distributorRow.getString("reasons_for_joining"));
        }

        if (distributorRow.hasField("total_investment_capacity")) {
            totalInvestmentCapacityAnswer.setText(distributorRow.getString("total_investment_capacity"));
        }
        if (distributorRow.hasField("self_investment")) {
            selfInvestmentAnswer.setText(distributorRow.getString("self_investment"));
        }
        if (distributorRow.hasField("borrowed_investment")) {
            borrowedInvestmentAnswer.setText(distributorRow.getString("borrowed_investment"));
        }

        if (distributorRow.hasField("expected_roi")) {
            expectedROIAnswer.setText(distributorRow.getString("expected_roi"));
        }
        complaintsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (complaintsDetailLayout.getVisibility() == View.GONE) {
                    complaintsDetailLayout.setVisibility(View.VISIBLE);

                } else {
                    complaintsDetailLayout.setVisibility(View.GONE);
                }
            }
        });
        stocksCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (stockDetailLayout.getVisibility() == View.GONE) {
                    stockDetailLayout.setVisibility(View.VISIBLE);
                } else {
                    stockDetailLayout.setVisibility(View.GONE);
                }
            }
        });
        shelfAnalysisCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (shelfDetailLayout.getVisibility() == View.GONE) {
                    shelfDetailLayout.setVisibility(View.VISIBLE);
                } else {
                    shelfDetailLayout.setVisibility(View.GONE);
                }
            }
        });
        marketIntelligenceCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (layoutIntelligence.getVisibility() == View.GONE) {
                    layoutIntelligence.setVisibility(View.VISIBLE);
                } else {
                    layoutIntelligence.setVisibility(View.GONE);
                }
            }
        });
        kycCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (layoutkyc.getVisibility() == View.GONE) {
                    layoutkyc.setVisibility(View.VISIBLE);
                } else {
                    layoutkyc.setVisibility(View.GONE);
                }
            }
        });

        primaryOrderCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (primaryOrderDetailLayout.getVisibility() == View.GONE) {
                    primaryOrderDetailLayout.setVisibility(View.VISIBLE);
                    LoadPrimaryOrderData();
                } else {
                    primaryOrderDetailLayout.setVisibility(View.GONE);
                }
            }
        });
        layoutDistance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A 0,0 location means none is stored, so the tap opens the location setter
                // instead of the viewer.
                if(partner_latitude == 0 && partner_longitude == 0){
                    setLocation();
                }else{
                    viewLocation();
                }
            }
        });
        layoutPayments.setVisibility(View.GONE);
        monthly_target_lyt.setVisibility(View.GONE);

        // Payments are loaded once during render and again every time the card is expanded.
        if (ModulesConfig.IsInstalled("feature_collect_primary_payment", mContext)) {
            try {
                loadNewPayments();

            } catch (Exception e) {
                e.printStackTrace();
            }
            primaryPaymentCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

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
                    // The collect-payment listener is attached only after the payment card has
                    // been tapped, and it is re-attached on every tap.
                    collectPaymentLyt.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View view) throws Exception {


                            Bundle args = new Bundle();
                            args.putString("order_type", "S");
                            args.putInt("customer_id", distributorRow.getInt("id"));

                            // With business groups, suppliers come from relation rows whose bg_id
                            // is one of the user's groups, and duplicates are skipped. With no
                            // match the user gets an alert. With one match the payment screen
                            // opens directly. Otherwise the user picks a supplier.
                            if (ModulesConfig.IsInstalled("feature_business_groups", mContext)) {
                                List<OEDataRow> allRelRows = new DistributorRetailerRelDB(mContext).selectRaw("customer_id=" + distributorRow.getInt("id"));
                                List<Integer> businessGroupIDs = new ArrayList<>();
                                List<Integer> userBGIDs = OEUser.current(mContext).getBusinessGroupList();
                                for (OEDataRow row : allRelRows) {
                                    if (row.hasField("bg_id")) {
                                        if (userBGIDs.contains(row.getInt("bg_id"))) {
                                            if (row.hasField("supplier_id")) {
                                                if (!businessGroupIDs.contains(row.getInt("supplier_id"))) {
                                                    businessGroupIDs.add(row.getInt("supplier_id"));
                                                }
                                            }
                                        }
                                    }
                                }
                                if (businessGroupIDs.size() == 0) {
                                    BaseFragment.ShowAlertDialog(mContext, "No Supplier", "There are no suppliers mapped for your business groups");
                                } else if (businessGroupIDs.size() == 1) {
                                    args.putInt("supplier_id", businessGroupIDs.get(0));
                                    scope.main().startChildFragment(new NewCollectPayment(), args, true);
                                } else {
                                    ShowDistributorSelectionPopupV2(businessGroupIDs, args);
                                }
                            } else {
                                List<Integer> supplierID = new ArrayList<>();
                                new ResTerritoryDB(mContext).getMyTerritoryIDs();
                                String sql = "SELECT csr.customer_id , csr.supplier_id, rs.name, A.territory_id, B.name as territory_name from customer_supplier_rel csr " +
                                        " left join res_distributor rd on csr.customer_id = rd.id " +
                                        " left join res_supplier rs on csr.supplier_id = rs.id " +
                                        " left join (select * from territory_product GROUP by territory_id) A on A.distributor_id = csr.supplier_id " +
                                        "left join (select * from res_territory) B on B.id = A.territory_id " +
                                        "where csr.customer_id = " + distributorID;


                                OEDataRow supplierIDRow = new DistributorDB(mContext).select(distributorID);
                                // The distributor's own supplier is added first, then every
                                // supplier_id from the relation query at column index 1. Unlike
                                // the business-group branch, entries are added without a duplicate
                                // check.
                                supplierID.add(supplierIDRow.getM2ORecord("supplier_id").getID());

                                Cursor cursor = new DistributorDB(mContext).RawQuery(sql);
                                if (cursor.moveToFirst()) {
                                    do {
                                        supplierID.add(cursor.getInt(1));
                                    } while (cursor.moveToNext());
                                }

                                if (supplierID.size() == 0) {
                                    ShowAlertDialog(context, "Error", "Supplier Not Found, Kindly Sync Distributor");
                                } else if (supplierID.size() == 1) {
                                    args.putInt("supplier_id", supplierID.get(0));
                                    scope.main().startChildFragment(new NewCollectPayment(), args, true);
                                } else {
                                    ShowDistributorSelectionPopupV2(supplierID, args);
                                }
                            }
                        }

                    });


                }
            });

        }

        schemesCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
            public void onClick(View view) {
                if (layoutMultiScheme.getVisibility() == View.GONE) {
                    layoutMultiScheme.setVisibility(View.VISIBLE);
                    loadMultiBillSchemes();
                } else {
                    layoutMultiScheme.setVisibility(View.GONE);
                }
            }
        });

        distributorName.setText(distributorRow.getString("name"));
        // The type is shown only when the many-to-one has a value with a positive id. browse()
        // loads the related record to read its name.
        if(distributorRow.hasField("distributor_type") && distributorRow.getM2ORecord("distributor_type").getValue() != null && distributorRow.getM2ORecord("distributor_type").getID() > 0 ){
            tvDistributorType.setVisibility(View.VISIBLE);
            tvDistributorType.setText(distributorRow.getM2ORecord("distributor_type").browse().getString("name"));

        }else{
            tvDistributorType.setVisibility(View.GONE);
        }
        distributorClass.setText(distributorRow.getString("class_type").toUpperCase());
        distributorAddress.setText(distributorRow.getString("street"));

        if (distributorRow.hasField("name")) {
            contactName.setText(distributorRow.getString("name"));
        } else {
            contactName.setText("NA");
        }
        if (distributorRow.hasField("mobile")) {
            mobileNumber.setText(distributorRow.getString("mobile"));
        } else {
            mobileNumber.setText("NA");
        }
        if (distributorRow.hasField("email")) {
            emailID.setText(distributorRow.getString("email"));
        } else {
            emailID.setText("NA");
        }
        if (distributorRow.hasField("gst_id")) {
            gstID.setText(distributorRow.getString("gst_id"));
        } else {
            gstID.setText("NA");
        }

        if (distributorRow.hasField("upi_id")) {
            upiID.setText(distributorRow.getString("upi_id"));
        } else {
            upiID.setText("NA");
        }
        try {
            if (partner_latitude == 0 && partner_longitude == 0) {
                tvDistance.setText(" N/A");
            } else {
                // getDistanceTo takes longitude first. A negative result means no GPS fix, so a
                // location update is forced. For example, 640 metres shows in metres, while 2350
                // metres becomes 2.35 before roundFloat and shows in KM.
                int meters = MainActivity.getLocationTracker().getDistanceTo(partner_longitude, partner_latitude);
                float kms = meters / 1000f;

                if (meters < 0) {
                    tvDistance.setText(" No GPS");
                    MainActivity.getLocationTracker().forceLocationUpdate();
                } else if (meters < 1000) {
                    tvDistance.setText(MathHelper.roundFloat(meters) + " Mts");
                } else {
                    tvDistance.setText(MathHelper.roundFloat(kms) + " KM");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // partner_id is placed in the bundle as distributor_id. retailerCheckIn later receives
        // this bundle.
        bundle.putInt("distributor_id", partner_id);

        if (ModulesConfig.IsInstalled("feature_distributor_checkin", context)) {
            try {

                // This first looks for an open check-in by this user at this partner: end_time is
                // SQL null or the text 'null'. If there is none, the else branch falls back to the
                // latest check-in of any state, ordered by device_time.
                String checkinQuery = "select bo.device_time, bo.end_time from beat_orders as bo " +
                        "left join beat_activity_type as bat on bat.id = bo.type_id " +
                        "where bo.salesman_id = " + OEUser.current(mContext).getUserId() + " and bo.retailer_id =" + partner_id + " and bat.action_type = 'Distributor Check In' and (bo.end_time is null or bo.end_time='null') order by bo.end_time desc";
                Cursor cursor = null;
                cursor = db(getActivity()).RawQuery(checkinQuery);
                if (cursor.moveToFirst()) {

                    create_time = cursor.getString(0);
                    end_time = cursor.getString(1);
                    cursor.close();
                } else {
                    cursor.close();
                    checkinQuery = "select bo.device_time, bo.end_time from beat_orders as bo " +
                            "left join beat_activity_type as bat on bat.id = bo.type_id " +
                            "where bo.salesman_id = " + OEUser.current(mContext).getUserId() + " and bo.retailer_id = " + partner_id + " and bat.action_type = 'Distributor Check In' order by bo.device_time desc limit 1";
                    cursor = db(getActivity()).RawQuery(checkinQuery);
                    if (cursor.moveToFirst()) {
                        create_time = cursor.getString(0);
                        end_time = cursor.getString(1);
                    }
                    cursor.close();

                }
                startVisit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        VisitsAdapter.ShowMeetingStartPopup(mContext, "started", "supplier", distributorID);
                    }
                });
                // The two stored times give three states. If both are set, the last check-in was
                // closed, so the button offers a fresh check-in and shows time since check-out. If
                // only create_time is set, a check-in is in progress. If neither is set, this user
                // never checked in here. The literal text "null" counts as absent, the same as SQL
                // null and the empty string.
                if (create_time != null && !create_time.equalsIgnoreCase("") && !create_time.equalsIgnoreCase("null") &&
                        end_time != null && !end_time.equalsIgnoreCase("") && !end_time.equalsIgnoreCase("null")) {

                    relClockIn.setVisibility(View.VISIBLE);
                    relClockOut.setVisibility(View.GONE);

                    String endTime = OEDate.convertToLocalDateTime(end_time);
                    String currentTime = OEDate.convertToLocalDateTime(OEDate.getDate());

                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(OEDate.androidFormat);

                    Date start_date = simpleDateFormat.parse(currentTime);
                    Date end_date = simpleDateFormat.parse(endTime);
                    // Minutes since the last check-out, bucketed for display. For example 45 gives
                    // "45 Mins ago", 3000 gives 50 hours and then "2 Days ago", and 90000 gives 62
                    // days and then "2Months ago". Exactly 60 minutes still reads "60 Mins ago",
                    // and exactly 24 hours reads "24 Hours ago".
                    int diff = (int) ((start_date.getTime() - end_date.getTime()) / (1000 * 60));

                    String updatedTime = "";

                    if (diff > 60) {
                        int hours = diff / 60;
                        if (hours > 24) {
                            int days = hours / 24;
                            if (days > 60) {
                                int months = days / 30;
                                updatedTime = months + "Months ago";
                            } else {
                                updatedTime = (hours / 24) + " Days ago";
                            }
                        } else {
                            updatedTime = hours + " Hours ago";
                        }
                    } else {
                        updatedTime = diff + " Mins ago";
                    }

                    startVisit.setBackground(mContext.getResources().getDrawable(com.renroza.salesdiary.R.drawable.blue_rounded));
                    startVisit.setText(LabelConfigModel.CheckIN);

                    isCheckedIn = false;
                    layout_lastCheckin.setVisibility(View.VISIBLE);
                    layoutTimeSpent.setVisibility(View.GONE);
                    tvlastCheckinTime.setText(updatedTime);
                } else if (create_time != null && !create_time.equalsIgnoreCase("") && !create_time.equalsIgnoreCase("null")) {
                    String createTime = OEDate.convertToLocalDateTime(create_time);
                    String currentTime = OEDate.convertToLocalDateTime(OEDate.getDate());

                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(OEDate.androidFormat);

                    Date start_date = simpleDateFormat.parse(currentTime);
                    Date end_date = simpleDateFormat.parse(createTime);
                    // Same bucketing as the check-out branch, but measured from the check-in time
                    // and without the "ago" suffix. The result is the elapsed time of the check-in
                    // that is still open.
                    int diff = (int) ((start_date.getTime() - end_date.getTime()) / (1000 * 60));

                    String updatedTime = "";

                    if (diff > 60) {
                        int hours = diff / 60;
                        if (hours > 24) {
                            int days = hours / 24;
                            if (days > 60) {
                                int months = days / 30;
                                updatedTime = months + "Months";
                            } else {
                                updatedTime = (hours / 24) + " Days";
                            }
                        } else {
                            updatedTime = hours + " Hours";
                        }
                    } else {
                        updatedTime = diff + " Mins";
                    }
                    // While a check-in is in progress, the start-visit button does nothing when
                    // clicked.
                    startVisit.setOnClickListener(null);
                    startVisit.setBackground(mContext.getResources().getDrawable(R.drawable.orange_rounded));
                    startVisit.setText("In Progress");
                    visitTimeSpentLayout.setVisibility(View.VISIBLE);
                    visitTimeSpent.setText(updatedTime);

                    tvTimeSpent.setText(updatedTime);
                    relClockIn.setVisibility(View.GONE);
                    relClockOut.setVisibility(View.VISIBLE);
                    layoutTimeSpent.setVisibility(View.VISIBLE);
                    layout_lastCheckin.setVisibility(View.GONE);
                    isCheckedIn = true;

                } else {
                    relClockIn.setVisibility(View.VISIBLE);
                    relClockOut.setVisibility(View.GONE);
                    startVisit.setBackground(mContext.getResources().getDrawable(com.renroza.salesdiary.R.drawable.blue_rounded));
                    startVisit.setText(LabelConfigModel.CheckIN);
                    isCheckedIn = false;
                    layoutTimeSpent.setVisibility(View.GONE);
                    layout_lastCheckin.setVisibility(View.GONE);
                }
                btnClockIn.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View view) {
                        // What happens depends on how many check-ins are open. With none, this
                        // store is checked into directly. With one, the user is asked before
                        // switching. With several, all are checked out first and then this store
                        // is checked in.
                        List<OEDataRow> checkedIN_List = CheckIfAlreadyCheckedIN();

                        if (checkedIN_List.size() == 0) {
                            retailerCheckIn(bundle);

                        } else if (checkedIN_List.size() == 1) {
                            // This branch applies when the feature is installed and the open
                            // check-in belongs to another partner. Otherwise the dialog opens the
                            // page of the store already checked into, which can be this same
                            // distributor.
                            if (ModulesConfig.IsInstalled("feature_configurable_retailer_action", mContext) && checkedIN_List.get(0).getInt("retailer_id") != partner_id) {
                                ShowCustomAlertDialog(context, "Already Checked In",
                                        "You are already checked into " + checkedIN_List.get(0).getString("retailer_name") + ", Would you like to Check out from that store? ",
                                        "YES", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // Check-out runs before the new check-in.
                                                retailerCheckOut();
                                                retailerCheckIn(bundle);
                                            }
                                        }, "CANCEL", null);
                            } else {
                                ShowCustomAlertDialog(context, "Already Checked In",
                                        "You are already checked into " + checkedIN_List.get(0).getString("retailer_name") + ", Would you like to Check In to this store? ",
                                        "YES", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                scope.main().startChildListFragment(new ConfigurableDistributorActionDialog(), checkedIN_List.get(0).getInt("retailer_id"), false);
                                            }
                                        }, "CANCEL", null);
                            }
                        } else {
                            ShowCustomAlertDialog(context, "Already Checked In",
                                    "You are already checked into " + checkedIN_List.size() + " Stores, Would you like to Check In to this store? ",
                                    "YES", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            retailerCheckOut();
                                            retailerCheckIn(bundle);
                                        }
                                    }, "CANCEL", null);
                        }

                    }
                });
                btnClockOut.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View view) {
                        retailerCheckOut();
                    }
                });

                // With the visits module, the clock-in row is hidden again even if the branches
                // above made it visible. The visits section takes its place.
                if(ModulesConfig.IsInstalled("module_visits", mContext))
                {
                    relClockIn.setVisibility(View.GONE);
                    visitsLayout.setVisibility(View.VISIBLE);

                    viewVisits.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if(visitsRV.getVisibility() == View.VISIBLE)
                            {
                                visitsRV.setVisibility(View.GONE);
                                viewVisits.setText("View More");
                            }
                            else
                            {
                                visitsRV.setVisibility(View.VISIBLE);
                                viewVisits.setText("View Less");
                            }
                        }
                    });

                    try {
                        boolean isActiveVisits = false;
                        List<OEDataRow> dataRows = new ArrayList<>();
                        // The visit list gets two empty rows before the stored visits and one
                        // after. VisitsAdapter receives them inside dataRows, so real visits start
                        // at position 2.
                        dataRows.add(new OEDataRow());
                        dataRows.add(new OEDataRow());
                        dataRows.addAll(new VisitsDB(mContext).selectRaw("partner_id = " + distributorID, "order by  planned_time desc, start_time desc"));
                        dataRows.add(new OEDataRow());

                        // This matches draft visits whose planned_time date part equals the local
                        // day returned by OEDate.getLocalDay().
                        List<OEDataRow> todaysVisits = new VisitsDB(mContext).selectRaw("partner_id = " + distributorID + " and state = 'draft' and strftime('%Y-%m-%d',planned_time)"
                                + " = '" + OEDate.getLocalDay() + "'", "order by planned_time desc");

                        List<OEDataRow> dataRows_started = new VisitsDB(mContext).selectRaw("partner_id = " + distributorID + " and state = 'started'" + " and user_id = " + OEUser.current(mContext).getUserId());
                        // Only the first started visit's id is kept. The bundle always carries
                        // visit_id, and it is 0 when no visit is started.
                        if (dataRows_started.size() > 0) {
                            activeVisitID = dataRows_started.get(0).getInt("id");
                            bundle.putInt("visit_id", activeVisitID);
                        } else {
                            activeVisitID = 0;
                            bundle.putInt("visit_id", 0);
                        }

                        if (todaysVisits.size() > 0 || dataRows_started.size() > 0) {
                            isActiveVisits = true;
                        }
                        if (todaysVisits.size() > 0 || dataRows_started.size() > 0) {
                            isActiveVisits = true;
                            // This runs only when a visit is started for this user but there is no
                            // open check-in. It pulls recent beat orders, then the completion step
                            // may close visits and re-render the page.
                            if(!isCheckedIn && dataRows_started.size() > 0)
                            {
                                BaseFragment.PerformAsyncTask(mContext, "Syncing activities", new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        OEHelper oe = new BeatOrdersDB(mContext).getOEInstance();

                                        Calendar calendar = Calendar.getInstance();
                                        // The pull window starts six months before now. For
                                        // example, a pull in August fetches activities with
                                        // device_time after a date in February, formatted with
                                        // serverFilterFormat.
                                        calendar.add(Calendar.MONTH, -6);
                                        SimpleDateFormat sdf = new SimpleDateFormat(OEDate.serverFilterFormat);
                                        String minDate = sdf.format(calendar.getTime());
                                        ODomain deviceTimeDomain = new ODomain();
                                        deviceTimeDomain.add("device_time", ">", minDate);
                                        deviceTimeDomain.add("retailer_id", "=", distributorID);
                                        oe.PullFromServer(deviceTimeDomain, false);
                                        return null;
                                    }
                                }, new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {

                                        // A started visit without a draft visit for today is closed before re-rendering
                                        if (todaysVisits.size() == 0 && dataRows_started.size() > 0) {

                                            for(OEDataRow row : dataRows_started)
                                            {

                                                OEValues values = new OEValues();
                                                values.put("state", "completed");

                                                VisitsDB db = new VisitsDB(mContext);
                                                db.update(values, row.getInt("id"));
                                            }


                                        }

                                       // The page is re-rendered whether or not any visit was
                                       // marked completed.
                                       renderPage(bundle);

                                        return null;
                                    }
                                });

                            }

                        }

                        visitsAdapter = new VisitsAdapter(getActivity(), distributorID, dataRows, isActiveVisits,"supplier",null,this, isCheckedIn,"");
                        visitsRV.setAdapter(visitsAdapter);
                        visitsRV.setHasFixedSize(true);
                        visitsRV.setNestedScrollingEnabled(false);
                        visitsAdapter.notifyDataSetChanged();
                        LinearLayoutManager lln = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
                        visitsRV.setLayoutManager(lln);


                        OEDataRow visitRow = new OEDataRow();

                        // The query returns at most one row for this distributor. last_visit is
                        // the completed visit planned on or before today with the latest
                        // start_time. next_visit is the earliest planned_time among draft or
                        // started visits, and that can include past dates.
                        String getInfoQuery = "select rr.id as retailer_id ,A.planned_time as last_visit,A.start_time, A.end_time, B.planned_time as next_visit from res_distributor rr " +
                                "  left join (select partner_id, planned_time,start_time,end_time from partner_visits where state = 'completed' and strftime('%Y-%m-%d',planned_time) <= '" + OEDate.getLocalDay() + "' and partner_id = " + distributorID + "  order by start_time desc limit 1) A on A.partner_id = rr.id " +
                                " left join (select partner_id,min(planned_time) as planned_time from partner_visits where (state = 'draft' or state = 'started') group by partner_id ) B on B.partner_id = rr.id " +
                                "where rr.id = " + distributorID + " order by case when next_visit is null then 1 else 0 end, next_visit ";


                        Cursor getInfoCursor = new VisitsDB(mContext).RawQuery(getInfoQuery);

                        List<OEColumn> dataColums = new ArrayList<>();
                        dataColums.add(new OEColumn("retailer_id", "Retailer ID", BaseFields.integer()));
                        dataColums.add(new OEColumn("last_visit", "Last Visit", BaseFields.varchar(50)));
                        dataColums.add(new OEColumn("next_visit", "Next Visit", BaseFields.varchar(50)));
                        dataColums.add(new OEColumn("start_time", "start time", BaseFields.varchar(50)));
                        dataColums.add(new OEColumn("end_time", "end time", BaseFields.varchar(50)));

                        // Each row overwrites visitRow, so only the last row read is kept.
                        if (getInfoCursor.moveToFirst()) {
                            do {
                                visitRow = new OEDataRow();
                                for (OEColumn col : dataColums) {
                                    visitRow.put(col.getName(), db(getActivity()).createRowData(col, getInfoCursor));
                                }
                            } while (getInfoCursor.moveToNext());
                        }

                        if (visitRow.hasField("last_visit")) {
                            lastVisitLayout.setVisibility(View.VISIBLE);
                            lastVisitTV.setText("Last Visit : " + OEDate.getDisplayDay(visitRow.getString("last_visit") + " 00:00:00"));
                        } else {
                            lastVisitLayout.setVisibility(View.GONE);
                        }
                        if (visitRow.hasField("end_details")){
                            // actionPlanLayout is shown only when the visit row carries
                            // end_details.
                            actionPlanLayout.setVisibility(View.VISIBLE);
                            nextActionPlan.setText(visitRow.getString("end_details"));
                        }else{
                            actionPlanLayout.setVisibility(View.GONE);
                        }

                        if (visitRow.hasField("next_visit")) {
                            nextVisitTV.setText(OEDate.getDisplayDay(visitRow.getString("next_visit") + " 00:00:00"));
                        } else {
                            nextVisitTV.setText("No Visits");
                        }
                        // Duration is set only when both start and end times are present.
                        // Otherwise the label keeps its previous text.
                        if (visitRow.hasField("start_time") && visitRow.hasField("end_time")) {
                            visitDuration.setText("Duration : " + OEDate.getInterval( visitRow.getLocalDateTime("start_time"), visitRow.getLocalDateTime("end_time"),OEDate.androidFormat));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {

            // Without the check-in feature, all clock and visit controls are hidden. isCheckedIn
            // is set true, which also keeps the visits sync step from running on this path.
            relClockIn.setVisibility(View.GONE);
            relClockOut.setVisibility(View.GONE);
            layoutTimeSpent.setVisibility(View.GONE);
            visitsLayout.setVisibility(View.GONE);
            isCheckedIn = true;

        }
        // These sections load on every render, whether or not their cards are expanded. The expand
        // listeners reload them again.
        LoadPrimaryOrderData();
        loadComplaints();
        loadStocks();
        loadShelf();
        loadIntelligence();
        loadInvoices();
        loadkyc();
        DistributorDB.DisplayImage(context,ivRetailerBanner, distributorRow);
        refreshLayout();

    }


}
