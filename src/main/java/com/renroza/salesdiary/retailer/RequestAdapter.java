/*
 * Drives the change-request list on a retailer screen. Position 0 is an "Add Request" card, and
 * each later position shows one stored request with its type, day and status icon. Tapping the add
 * card opens a popup whose request types, hints and options come from the crConfig JSON.
 * Submitting it writes a draft row with the current value in val1 and the requested value in val2,
 * logs a beat activity, syncs and reloads the list. Tapping a request opens an approval popup that
 * renders val1 and val2 per type and, when allowed, sends an approved or rejected state to the
 * server before pulling fresh records. Adapter fields carry state between popup listeners, the
 * submit handler, onLocationSelected and FetchLocation, and each new popup resets several of them.
 */
package com.renroza.salesdiary.retailer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResAreaDB;
import com.renroza.salesdiary.Regions.ResZoneDB;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.support.OEDialog;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.base.widgets.LocationPicker;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.pricelist.PricelistDB;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two view types share one holder class: type 0 for the add card at position 0 and type 1 for
 * request rows. onBindViewHolder never reads the row at position 0, so request_list must hold a
 * placeholder there. The refresh callbacks below build lists that way, which makes the item count
 * equal to the number of requests plus one.
 */
public class RequestAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Replaced on every setData call, so dialogs, toasts and DB helpers created afterwards use the
     * context most recently passed in.
     */
    private Context context;
    /**
     * Index 0 is a placeholder for the add card. When a list already exists, setData refills this
     * same instance instead of replacing it.
     */
    private List<OEDataRow> request_list;
    /**
     * Outlet whose requests are listed. It is the outlet_id of new requests, the filter of every
     * reload query and the partner_id used to read the current allowed actions.
     */
    private  int retailer_id;
    /**
     * Passed together with beatplanid to CreateBeatActivity when a request is submitted.
     */
    private int beatscheduleid;
    /**
     * Current beat plan. It is left out of the change-beat choices and becomes the old value
     * (val1) of a change_beat request.
     */
    private int beatplanid;
    private int territory_id;
    /**
     * When false, the add card is hidden and collapsed, and tapping a request only toasts
     * noActivityReason instead of opening the approval popup.
     */
    private final Boolean allowActivity;
    /**
     * Validation result of the submit handler. It is set to true at the start of each click,
     * cleared by any branch whose input is missing, and checked once before the local row is
     * created.
     */
    boolean createRequest = true;
    /**
     * Key of the type chosen in the request spinner, for example credit_limit. It selects the
     * submit branch and decides what onLocationSelected does with picked coordinates.
     */
    String requestType = "";
    /**
     * Display label of the chosen type. It is saved as request_label so the list can show it
     * instead of the raw key.
     */
    String requestLabel = "";
    /**
     * Toast text shown when createRequest ends false. Each popup open resets it to a generic
     * message, and failing branches overwrite it with a specific one.
     */
    String errorMsg = "";
    /**
     * Entry of the crConfig others array whose field_name matches the chosen label. Its field_type
     * decides whether the submitted value comes from the others spinner or the text box.
     */
    JSONObject selectedObj = null;
    /**
     * Shared by the two callables of approve and reject. It is preset to a connectivity message,
     * cleared on success or replaced by an error text in the first callable, and shown in an error
     * dialog by the second when it is still non-empty.
     */
    String status = "";
    /**
     * country, state, area and zone are filled by FetchLocation from the geocoded address and
     * copied into val2 of a location_with_address request.
     */
    private String country;
    private String state;
    /**
     * Sub-locality of the geocoded address, or its locality when there is no sub-locality.
     */
    private String area;
    /**
     * Sub-admin area, else admin area, else the text unassigned. It is read back from the picker
     * field before the area is appended to it.
     */
    private String zone;
    Button btnPickLocation;
    /**
     * Inputs of the open add-request popup. They are bound in showRequestPopupNew and later
     * written by onLocationSelected and FetchLocation, so they always point at the most recently
     * opened popup.
     */
    EditText updateLocationPicker, txt_street,txt_street2,txt_zipcode,txt_city;
    /**
     * Opens the map picker. It is shown only for the two location request types.
     */
    ImageView locationPicker;
    /**
     * Coordinates from the map picker. They are nulled whenever a popup opens, so a location
     * request cannot be submitted until a point has been picked in that popup.
     */
    Double latitude_data, longitude_data;
    String type;
    //For address
    Spinner spn_area;
    /**
     * Locality and postal code from FetchLocation. zipcode stays empty when the geocoded address
     * has no postal code.
     */
    String city, zipcode;
    LinearLayout address_lyt, button_lyt;
    Bundle bundle;
    /**
     * Position chosen in the return spinner: 0 no change, 1 enable, 2 disable. The allowed_actions
     * submit branch maps 1 and 2 to true and false and leaves the key out for 0.
     */
    int selectedReturnValue = 0;
    /**
     * Same position mapping as selectedReturnValue, for the replace spinner.
     */
    int selectedReplaceValue = 0;
    LinearLayout values_lyt;
    EditText newValue;
    /**
     * Selected pricelist id as text. "0" is the placeholder entry and blocks a pricelist request.
     */
    private String newPriceListID;
    private String newPriceListName;
    /**
     * Selected outlet type id as text. "0" means a crConfig placeholder is selected, which the
     * classification branch counts as no change.
     */
    private String newRetailerType;
    private String newRetailerTypeName;
    /**
     * Letter A to D chosen as class type. It is sent only when newClassTypeID is above zero.
     */
    private String newClassType;
    /**
     * Selected beat plan id as text. "0" marks the placeholder entry and blocks a change_beat
     * request.
     */
    private String newBeatID;
    private String newBeatName;
    /**
     * Selected program type id as text. "0" marks the placeholder and is rejected with an
     * invalid-selection message.
     */
    private String newProgType;
    private String newProgTypeName;
    /**
     * Holds 1 to 4 for the letters A to D and 0 for a configured placeholder, so a value above
     * zero means a real class was chosen.
     */
    int newClassTypeID = 0;
    /**
     * Text of the entry picked in the others spinner. It is used only when the chosen field's type
     * is json.
     */
    private String newOthersValue;
    /**
     * emailIDValue, contactNameValue, phoneValue and retailerNameValue hold the latest text typed
     * in each contact field, as tracked by TextWatchers. An empty value means the field was not
     * edited since the popup opened, so it is left out of a contact_details request.
     */
    private String emailIDValue = "";
    private String contactNameValue = "";
    private String phoneValue = "";
    private String retailerNameValue = "";
    /**
     * Target fragment for the LocationPicker dialog result.
     */
    private ConfigurableRetailerActionsFragment parentFragment;
    /**
     * Toast text shown instead of the approval popup when activities are not allowed.
     */
    String noActivityReason;
    /**
     * Configuration keyed by request type. Each entry holds allow_change, an optional label, an
     * optional actions array and, for the approval popup, allow_approve. The others key holds an
     * array of field descriptors instead.
     */
    JSONObject crConfig;
    /**
     * The outlet record. It supplies current values for val1, payment_mode for filtering the
     * offered types, coordinates for the map picker and the name shown in the approval popup.
     */
    OEDataRow retailerRow ;

    /**
     * Only stores its arguments. The list is used as given, so the caller must put the placeholder
     * row at index 0.
     */
    public RequestAdapter(Context context, List<OEDataRow> request_list, int retailer_id, int beatscheduleid, int beatplanid, int territory_id, Boolean allowActivity, Bundle bundle, String type, ConfigurableRetailerActionsFragment parentFragment, String noActivityReason, JSONObject crConfig, OEDataRow retailerRow) {
        this.context = context;
        this.request_list = request_list;
        this.retailer_id = retailer_id;
        this.beatscheduleid = beatscheduleid;
        this.beatplanid = beatplanid;
        this.territory_id = territory_id;
        this.allowActivity = allowActivity;
        this.bundle = bundle;
        this.type = type;
        this.parentFragment=parentFragment;
        this.noActivityReason = noActivityReason;
        this.crConfig = crConfig;
        this.retailerRow = retailerRow;
    }

    /**
     * Type 0 inflates the add-card layout and type 1 the request card. The holder is told the type
     * so it looks up only the views that layout contains.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_btlactivity, parent, false);
        }
        else if(viewType == 1){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_requests, parent, false);
        }
        else{
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_all, parent, false);
        }
        return new VHItem(view, viewType);
    }

    /**
     * Binds either the add card at position 0 or one request row. For a request row it sets the
     * label, the day, the status icon, the click behaviour and the background.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
       // Position 0 is always the add card, whatever row sits at that index.
       if (position == 0){
           // When activities are not allowed, the add card is hidden and sized to zero, so no new
           // request can be started from this list.
           if (allowActivity){
               ((VHItem) holder).btl_card_view.setVisibility(View.VISIBLE);
           }else{
               ((VHItem) holder).btl_card_view.setVisibility(View.GONE);
               ((VHItem) holder).btl_card_view.setLayoutParams(new RelativeLayout.LayoutParams(0,0));
           }

           ((VHItem) holder).tvNew.setText("Add Request");
           ((VHItem) holder).btl_card_view.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                   // A JSONException raised while building the popup from crConfig becomes a toast
                   // instead of escaping the click handler.
                   try {
                       showRequestPopupNew();
                   } catch (JSONException e) {
                       Toast.makeText(context, "Something went wrong.. Kindly check configuration of Change Request.", Toast.LENGTH_SHORT).show();
                       e.printStackTrace();
                   }
               }
           });}
           else if (position < getItemCount() ) {
           // Real requests start at index 1 because index 0 holds the placeholder.
           final OEDataRow currentRow = request_list.get(position);
           String requestedType = "";
           // A non-empty stored label wins. Otherwise the type key is shown with underscores
           // turned into line breaks, so credit_limit displays as credit and limit on two lines.
           if (currentRow.hasField("request_label") && !currentRow.getString("request_label").equalsIgnoreCase("")){
               requestedType = currentRow.getString("request_label");
           }else{
               requestedType = currentRow.getString("request_type").replace("_", "\n");
           }

           ((VHItem) holder).requestType.setText(requestedType);

           // req_date is parsed with the fixed English server pattern. It is then shown as the day
           // of the month followed by the three-letter month name, which is formatted in the
           // device's default locale.
           SimpleDateFormat dayFormat = new SimpleDateFormat("MMM");
           Calendar calendar = Calendar.getInstance();
           String req_date = currentRow.getString("req_date");
           SimpleDateFormat mServerDF = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.ENGLISH);
           Date d = null;
           try {
               d = mServerDF.parse(req_date);
           } catch (Exception e) {
               e.printStackTrace();
           }
           calendar.setTime(d);
           String datentime = calendar.get(Calendar.DATE) + " " +
                   dayFormat.format(calendar.getTime());
           ((VHItem) holder).tvDate.setText(datentime);

           // Status matching ignores case. accepted and rejected get their own icons, and anything
           // else, draft included, shows the pending icon.
           if (currentRow.getString("status").toLowerCase().equals("accepted")) {
               ((VHItem) holder).ivResult.setImageResource(R.drawable.ic_resolved);
               ((VHItem) holder).retailer_card_view.setOnClickListener(null);
           } else if (currentRow.getString("status").toLowerCase().equals("rejected")) {
               ((VHItem) holder).ivResult.setImageResource(R.drawable.ic_dismissed);
               ((VHItem) holder).retailer_card_view.setOnClickListener(null);
           } else {
               ((VHItem) holder).ivResult.setImageResource(R.drawable.ic_pending);
           }

           // allow_approve is read from the crConfig entry for this row's type. Rows of type
           // others never get it, and a missing entry or key leaves it false.
           try{
               boolean allowApprove= false;
               if(crConfig.has(currentRow.getString("request_type")) && !currentRow.getString("request_type").equalsIgnoreCase("others")){
                   JSONObject actionsObj = crConfig.getJSONObject(currentRow.getString("request_type"));
                   if (actionsObj.has("allow_approve") ){
                        allowApprove = actionsObj.getBoolean("allow_approve");
                   }

               }

               // When activities are not allowed, every row only toasts the reason and the
               // approval popup is never opened.
               if (allowActivity){
                   // Only draft rows can be approved or rejected. Rows with other statuses open
                   // the popup with allowApprove false, so its approval section stays hidden.
                   if (currentRow.getString("status").toLowerCase().equals("draft")) {
                       // Copied into a new local because allowApprove is reassigned above, and an
                       // anonymous class can only capture effectively final variables.
                       boolean finalAllowApprove = allowApprove;
                       ((VHItem) holder).retailer_card_view.setOnClickListener(new SingleClickListener() {
                           @Override
                           public void onClicked(View view) throws Exception {
                               showApprovalPopup(context,currentRow, finalAllowApprove);
                           }
                       });
                   } else {
                       ((VHItem) holder).retailer_card_view.setOnClickListener(new SingleClickListener() {
                           @Override
                           public void onClicked(View view) throws Exception {
                               showApprovalPopup(context,currentRow, false);
                           }
                       });
                   }
               }
               else{
                   ((VHItem) holder).retailer_card_view.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View view) {
                           Toast.makeText(context, noActivityReason, Toast.LENGTH_SHORT).show();
                       }
                   });
               }}
           catch (Exception e){
               // A crConfig parsing error here is only logged, and the row is still drawn.
               e.printStackTrace();
           }

           // The background is set on every bind because a recycled holder keeps the colour of the
           // row it showed before. Negative ids get the light blue colour and all other ids the
           // normal card colour.
           if (currentRow.getInt("id") < 0){
               ((VHItem) holder).retailer_card_view.setBackgroundColor(context.getResources().getColor(R.color.sd_light_blue));
           }else{
               ((VHItem) holder).retailer_card_view.setBackgroundColor(context.getResources().getColor(R.color.calendar_bg));
           }
       }
    }

    /**
     * Includes the placeholder row, so a list holding only that row shows just the add card.
     */
    @Override
    public int getItemCount() {
        return request_list.size();
    }

    /**
     * Refills the existing list in place when there is one, so the reference the adapter holds
     * keeps seeing the new rows, then redraws every item. All three reload paths call this with a
     * fresh list whose first element is a blank placeholder.
     */
    public void setData(Context context, List<OEDataRow> request_list, int retailer_id) {
        this.context = context;
        if (this.request_list != null) {
            this.request_list.clear();
            this.request_list.addAll(request_list);
        } else {
            this.request_list = request_list;
        }
        notifyDataSetChanged();
    }

    /**
     * Produces only two types: 0 for the first position and 1 for every other position.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else {
            return  1;
        }
    }

    /**
     * Holds the views of either layout. The fields of the other layout stay null, so code must
     * know the view type before touching them.
     */
    public class VHItem extends RecyclerView.ViewHolder {
        private ImageView ivComplaint;
        private TextView tvDate;
        private TextView requestType;
        private ImageView ivResult;
        private CardView retailer_card_view;
        private RelativeLayout relAdd;
        private TextView tvNew,viewAll;
        private LinearLayout layoutAdd;
        private CardView activity_card_view;
        private LinearLayout btl_card_view;

        public VHItem(View itemView, int viewType) {
            super(itemView);

            // Font files are loaded from the app assets each time a holder is created.
            Typeface titleTextType = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            Typeface descTextType = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
            Typeface btlTextType = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Bold.ttf");

            // Type 0 binds the add card views and type 1 the request card views, each with its own
            // typeface.
            if (viewType == 0) {
                tvNew = itemView.findViewById(R.id.tvNew);
                btl_card_view = itemView.findViewById(R.id.btl_card_view);
                layoutAdd = itemView.findViewById(R.id.layoutTakeOrder);
                tvNew.setTypeface(titleTextType);
            } else if(viewType == 1){
                ivComplaint = itemView.findViewById(R.id.ivComplaint);
                ivResult = itemView.findViewById(R.id.ivResult);
                requestType = itemView.findViewById(R.id.requestType);
                tvDate = itemView.findViewById(R.id.tvDate);
                retailer_card_view = itemView.findViewById(R.id.retailer_card_view);
                requestType.setTypeface(btlTextType);
                tvDate.setTypeface(btlTextType);
            }
        }
    }

    /**
     * Builds a full-width popup describing one request: a confirmation message, old and new value
     * rows chosen by request_type, the request's comment and the outlet name. Approve and Reject
     * each dismiss the popup, call updateChangeRequest on the server, pull fresh data and then
     * refresh the screen.
     */
    public void showApprovalPopup(final Context context, final OEDataRow requestRow, boolean allowApprove){
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popView = layoutInflater.inflate(R.layout.outlet_request_approval, null);
        final PopupWindow popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        Button btnApprove = popView.findViewById(R.id.btnApprove);
        Button btnReject = popView.findViewById(R.id.btnReject);
        TextView message = popView.findViewById(R.id.message);
        TextView txvTarget = popView.findViewById(R.id.txvTarget);

        LinearLayout newValueLayout = popView.findViewById(R.id.newValueLayout);
        LinearLayout oldValueLayout = popView.findViewById(R.id.oldValueLayout);
        LinearLayout stage1Layout = popView.findViewById(R.id.stage1_lyt);

        TextView newOldVal = popView.findViewById(R.id.newValue);
        TextView oldVal = popView.findViewById(R.id.oldValue);
        TextView requestComment = popView.findViewById(R.id.requestComment);
        TextView retailerName = popView.findViewById(R.id.retailer_name);
        final EditText tvComment = popView.findViewById(R.id.tvComment);

        // The approval section, the comment box and the target text appear only when the per-type
        // allow_approve flag is set and the approve feature module is installed.
        if (allowApprove && ModulesConfig.IsInstalled("feature_approve_outlet_change_request", context)) {
            stage1Layout.setVisibility(View.VISIBLE);
            tvComment.setVisibility(View.VISIBLE);
            txvTarget.setVisibility(View.VISIBLE);
        }else{
            stage1Layout.setVisibility(View.GONE);
            tvComment.setVisibility(View.GONE);
            txvTarget.setVisibility(View.GONE);
        }
        // Each branch picks the message and fills or hides the old (val1) and new (val2) rows. If
        // any branch throws, a toast is shown, but the popup still opens with whatever had been
        // set.
        try {
            String msg = "";
            // Types that carry no values hide both value rows.
            if(requestRow.getString("request_type").equalsIgnoreCase("credit_to_cash")){
                msg = "Are you sure you want to convert credit to cash outlet?";
                newValueLayout.setVisibility(View.GONE);
                oldValueLayout.setVisibility(View.GONE);
            }

            else if(requestRow.getString("request_type").equalsIgnoreCase("cash_to_credit")){
                // Only the requested credit limit exists for this conversion, so the old-value row
                // is hidden.
                msg = "Are you sure you want to convert cash to credit outlet?";
                newOldVal.setText("Credit Limit : "+requestRow.getString("val2"));
                oldValueLayout.setVisibility(View.GONE);
            }
            else if(requestRow.getString("request_type").equalsIgnoreCase("credit_limit")){
                msg = "Are you sure you want to update credit limit for outlet?";
                oldVal.setText("Old Credit Limit : "+requestRow.getString("val1"));
                newOldVal.setText("New Credit Limit : "+requestRow.getString("val2"));
            }

            else if(requestRow.getString("request_type").equalsIgnoreCase("remove")){
                msg = "Are you sure you want to remove retailer from this beat?";
                newValueLayout.setVisibility(View.GONE);
                oldValueLayout.setVisibility(View.GONE);
            }
            else if(requestRow.getString("request_type").equalsIgnoreCase("location_with_address")){
                msg = "Are you sure you want to update retailer location with address?";

                // JSON payloads are shown by stripping braces and quotes and turning commas into
                // line breaks. For example, {"latitude":"12.97","longitude":"77.59"} becomes
                // latitude:12.97 and longitude:77.59 on two lines.
                String valText =  requestRow.getString("val1").replace("{","")
                        .replace("}","").replace(",","\n").replace("\"","");

                // An old payload of {} strips to an empty string, which is shown as Not Available.
                // This is the case for an outlet that had no stored coordinates.
                if(valText.equalsIgnoreCase("")){
                    oldVal.setText("Not Available");
                }
                else{
                    oldVal.setText(valText);
                }
                newOldVal.setText(requestRow.getString("val2").replace("{","")
                        .replace("}","").replace(",","\n").replace("\"","") );
            }
            else if(requestRow.getString("request_type").equalsIgnoreCase("location_without_address")){
                msg = "Are you sure you want to update retailer location with out address?";
                String valText =  requestRow.getString("val1").replace("{","")
                        .replace("}","").replace(",","\n").replace("\"","");

                if(valText.equalsIgnoreCase("")){
                    oldVal.setText("Not Available");
                }
                else{
                    oldVal.setText(valText);
                }
                newOldVal.setText(requestRow.getString("val2").replace("{","")
                        .replace("}","").replace(",","\n").replace("\"","") );
            }

            else if(requestRow.getString("request_type").equalsIgnoreCase("pricelist")){
                msg = "Are you sure you want to update the pricelist of the retailer?";

                // Pricelist, beat and program type payloads are objects with id and value, and
                // only value is displayed. A payload without value means the outlet had none.
                JSONObject val1Data = new JSONObject(requestRow.getString("val1"));
                JSONObject val2Data = new JSONObject(requestRow.getString("val2"));
                if(val1Data.has("value")){
                    oldVal.setText(val1Data.getString("value"));
                }
                else{
                    oldVal.setText("No Pricelist.");
                }
                if(val2Data.has("value")){
                    newOldVal.setText(val2Data.getString("value"));
                }
                else{
                    newOldVal.setText("No Pricelist.");
                }
            }

            else if(requestRow.getString("request_type").equalsIgnoreCase("contact_details")){
                msg = "Are you sure you want to update the Contact Details of the retailer?";
                String valText =  requestRow.getString("val1").replace("{","")
                        .replace("}","").replace(",","\n").replace("\"","");

                if(valText.equalsIgnoreCase("")){
                    oldVal.setText("Not Available");
                }
                else{
                    oldVal.setText(valText);
                }
                newOldVal.setText(requestRow.getString("val2").replace("{","")
                        .replace("}","").replace(",","\n").replace("\"","") );
            }

            else if(requestRow.getString("request_type").equalsIgnoreCase("tax_details")){
                msg = "Are you sure you want to update the Tax Details of the retailer?";

                String valText =  requestRow.getString("val1").replace("{","")
                        .replace("}","").replace(",","\n").replace("\"","");

                if(valText.equalsIgnoreCase("")){
                    oldVal.setText("Not Available");
                }
                else{
                    oldVal.setText(valText);
                }
                newOldVal.setText(requestRow.getString("val2").replace("{","")
                        .replace("}","").replace(",","\n").replace("\"","") );
            }

            else if(requestRow.getString("request_type").equalsIgnoreCase("change_beat")){
                msg = "Are you sure you want to Change the beat of the retailer?";
                JSONObject val1Data = new JSONObject(requestRow.getString("val1"));
                JSONObject val2Data = new JSONObject(requestRow.getString("val2"));
                if(val1Data.has("value")){
                    oldVal.setText(val1Data.getString("value"));
                }
                else{
                    oldVal.setText("No Beat.");
                }
                if(val2Data.has("value")){
                    newOldVal.setText(val2Data.getString("value"));
                }
                else{
                    newOldVal.setText("No Beat.");
                }
            }

            else if(requestRow.getString("request_type").equalsIgnoreCase("closure")){
                msg = "Are you sure you want to close this retailer?";
                newValueLayout.setVisibility(View.GONE);
                oldValueLayout.setVisibility(View.GONE);
            }
            else if(requestRow.getString("request_type").equalsIgnoreCase("allowed_actions")){
                msg = "Are you sure you want to update the Actions of the retailer?";

                String valText =  requestRow.getString("val1").replace("{","")
                        .replace("}","").replace(",","\n").replace("\"","");

                if(valText.equalsIgnoreCase("")){
                    oldVal.setText("Not Available");
                }
                else{
                    oldVal.setText(valText);
                }
                newOldVal.setText(requestRow.getString("val2").replace("{","")
                        .replace("}","").replace(",","\n").replace("\"","") );
            }

            else if(requestRow.getString("request_type").equalsIgnoreCase("preorder")){
                String valText =  requestRow.getString("val1").replace("{","")
                        .replace("}","").replace(",","\n").replace("\"","");

                if(valText.equalsIgnoreCase("")){
                    oldVal.setText("Not Available");
                }
                else{
                    oldVal.setText(valText);
                }
                newOldVal.setText(requestRow.getString("val2").replace("{","")
                        .replace("}","").replace(",","\n").replace("\"","") );
                // The message depends on whether the new payload contains true anywhere. The
                // submit handler always stores the opposite of the current flag in val2 for
                // preorder and einvoice.
                if(requestRow.getString("val2").contains("true")){
                    msg = "Are you sure you want to Enable Purchase order for the retailer?";
                }
                else{
                    msg = "Are you sure you want to Disable Purchase order for the retailer?";
                }
            }


            else if(requestRow.getString("request_type").equalsIgnoreCase("einvoice")){
                String valText =  requestRow.getString("val1").replace("{","")
                        .replace("}","").replace(",","\n").replace("\"","");

                if(valText.equalsIgnoreCase("")){
                    oldVal.setText("Not Available");
                }
                else{
                    oldVal.setText(valText);
                }
                newOldVal.setText(requestRow.getString("val2").replace("{","")
                        .replace("}","").replace(",","\n").replace("\"","") );
                if(requestRow.getString("val2").contains("true")){
                    msg = "Are you sure you want to Enable E-Invoice for the retailer?";
                }
                else{
                    msg = "Are you sure you want to Disable E-Invoice for the retailer?";
                }
            }


            else if(requestRow.getString("request_type").equalsIgnoreCase("classification")){
                // Outlet type is a nested object with its own value, while class_type is a plain
                // string shown in upper case and only when outlet_type is also present. For
                // example, {"outlet_type":{"id":"3","value":"Grocery"},"class_type":"b"} renders
                // as Outlet Type : Grocery and Class Type : B.
                msg = "Are you sure you want to update the classification of this retailer?";
                JSONObject val1Data;
                String valText = "";
                if(requestRow.hasField("val1")){
                    val1Data = new JSONObject(requestRow.getString("val1"));
                    if(val1Data.has("outlet_type")){
                        JSONObject outletTypeObj = val1Data.getJSONObject("outlet_type");
                        if(outletTypeObj.has("value")){
                            valText = "Outlet Type : "+outletTypeObj.getString("value");
                        }
                        if(val1Data.has("class_type")){
                            valText = valText + "\nClass Type : "+val1Data.getString("class_type").toUpperCase();
                        }
                    }

                }
                oldVal.setText(valText);

                valText = "";
                if(requestRow.hasField("val1")){
                    val1Data = new JSONObject(requestRow.getString("val2"));
                    if(val1Data.has("outlet_type")){
                        JSONObject outletTypeObj = val1Data.getJSONObject("outlet_type");
                        if(outletTypeObj.has("value")){
                            valText = "Outlet Type : "+outletTypeObj.getString("value");
                        }
                        if(val1Data.has("class_type")){
                            valText = valText + "\nClass Type : "+val1Data.getString("class_type").toUpperCase();
                        }
                    }
                }
                newOldVal.setText(valText);
            }

            else if(requestRow.getString("request_type").equalsIgnoreCase("program_type")){
                msg = "Are you sure you want to update the Program type of this retailer?";

                JSONObject val1Data = new JSONObject(requestRow.getString("val1"));
                JSONObject val2Data = new JSONObject(requestRow.getString("val2"));
                if(val1Data.has("value")){
                    oldVal.setText(val1Data.getString("value"));
                }
                else{
                    oldVal.setText("No Program Type.");
                }
                if(val2Data.has("value")){
                    newOldVal.setText(val2Data.getString("value"));
                }
                else{
                    newOldVal.setText("No Program Type.");
                }

            }
            else if(requestRow.getString("request_type").equalsIgnoreCase("others")) {
                // Others requests have no old value. val2 holds the configured field_name mapped
                // to its new value, so only the new-value row is shown.
                msg = "Are you sure you want to change these values?";
                newOldVal.setText(requestRow.getString("val2").replace("{", "")
                        .replace("}", "").replace(",", "\n").replace("\"", ""));
                oldValueLayout.setVisibility(View.GONE);
            }
            else{
                // Any type not matched above falls back to an edit-access message, and both value
                // rows stay as laid out.
                msg = "Are you sure you want to allow access to edit this outlet?";

            }
            // The comment row is shown only for a non-empty comment; otherwise it is hidden so no
            // empty label remains.
            if (requestRow.hasField("comments") && !requestRow.getString("comments").equalsIgnoreCase("")){
                requestComment.setVisibility(View.VISIBLE);
                requestComment.setText("Comment : "+requestRow.getString("comments"));
            }else{
                requestComment.setVisibility(View.GONE);
            }
            message.setText(msg);
        }
        catch (Exception ex){
            ex.printStackTrace();
            Toast.makeText(context, "Something went wrong in approving this Request. Kindly contact support team.", Toast.LENGTH_SHORT).show();
        }
        // The outlet name comes from the adapter's retailerRow, not from the request row.
        retailerName.setText(retailerRow.getString("name"));


        // Reject dismisses the popup and clears the dim first, then broadcasts the
        // request_finished signal before any server call. The first callable sends the rejection
        // and syncs, and the second reloads the list.
        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    popupWindow.dismiss();
                    new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                    final Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                    intent.putExtra("status","request_finished");
                    context.sendBroadcast(intent);
                    // Preset so that an exception thrown before any response leaves this message
                    // for the second callable to show.
                    status = "Check Your Internet Connectivity";
                    BaseFragment.PerformAsyncTask(context, "Updating Requests", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            try {
                                OutletChangeRequestDB requestDB ;
                                JSONObject vals = new JSONObject();
                                // The server method receives the request id, the target state and
                                // the typed comment. The comment is empty when the comment box was
                                // hidden.
                                vals.put("id", requestRow.getInt("id"));
                                vals.put("state", "rejected");
                                vals.put("comments",tvComment.getText().toString());
                                OdooSyncResponse odooSyncResponse = new OdooSyncResponse();
                                requestDB = new OutletChangeRequestDB(context);
                                requestDB.callMethod("updateChangeRequest", vals, odooSyncResponse);
                                // Reject counts a results value of success as success. map is null
                                // when there was no response or the response had no result, and
                                // then the no-response message is used.
                                OdooResult map = odooSyncResponse.get() == null ? null : odooSyncResponse.get().result;
                                if (map == null) {
                                    status = "No Response from server";
                                }
                                if (map != null && map.has("results") && map.get("results").equals("success")) {
                                    status = "";
                                } else if (map != null && map.has("error")) {
                                    status = "Error while Updating Outlet Request";
                                }
                                // Change requests are synced after any outcome that did not throw,
                                // so the local rows follow the server state before the list is
                                // reloaded.
                                OutletChangeRequestDB.performSyncData(context);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // Rebuilt with the blank placeholder first, then this outlet's
                            // requests ordered newest first by req_date.
                            List<OEDataRow> request_list = new ArrayList<>();
                            request_list.add(new OEDataRow());
                            try {
                                request_list.addAll(new OutletChangeRequestDB(context).selectRaw("outlet_id = " + retailer_id, "order by req_date desc"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            setData(context, request_list, retailer_id);
                            // A status that is still non-empty means the update did not report
                            // success, so an error dialog is shown after the list refresh.
                            if (!status.equalsIgnoreCase("")) {
                                BaseFragment.ShowCustomAlertDialogInfo(context, "Error", status, "OK");
                            }
                            notifyDataSetChanged();
                            return null;
                        }
                    });
                } catch (Exception e) {
                    Toast.makeText(context, "Request Failed!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });

        // Approve sends the approved state and comment, then pulls the request, the outlet and the
        // outlet's beat plan links from the server. The second callable either reports an error,
        // leaves the screen for a removal, or reloads the list.
        btnApprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    popupWindow.dismiss();
                    new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                    // Same preset as reject: an exception before any response leaves the
                    // connectivity message in place.
                    status = "Check Your Internet Connectivity";
                    BaseFragment.PerformAsyncTask(context, "Updating Requests", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            try {
                                OutletChangeRequestDB requestDB = new OutletChangeRequestDB(context);
                                JSONObject vals = new JSONObject();
                                vals.put("id", requestRow.getInt("id"));
                                vals.put("state", "approved");
                                vals.put("comments",tvComment.getText().toString());
                                OdooSyncResponse odooSyncResponse = new OdooSyncResponse();
                                // Approve counts success only when the success key equals Update
                                // Success, which is a different key and text from the results
                                // check used by reject.
                                odooSyncResponse = requestDB.callMethod("updateChangeRequest", vals, odooSyncResponse);
                                if (odooSyncResponse != null && odooSyncResponse.get() != null && odooSyncResponse.get().result != null) {
                                    OdooResult map = odooSyncResponse.get().result;
                                    if (map != null && map.has("success") && map.get("success").equals("Update Success")) {
                                        status = "";
                                    } else if (map != null && map.has("error")) {
                                        status = "Error while Updating Outlet Request";
                                    }
                                    // Once any result comes back, the request itself is pulled
                                    // again by id, so its local status matches what the server
                                    // stored.
                                    ODomain domain = new ODomain();
                                    domain.add("id", "=", requestRow.getInt("id"));
                                    requestDB.getOEInstance().PullFromServer(domain,false, new BaseSyncHandleCallBack() {
                                        @Override
                                        public boolean SyncHandleCallBack(OdooResult mResult) throws Exception {
                                            return true;
                                        }
                                    });
                                    // Refetches the outlet record using the id held in the
                                    // request's outlet_id link.
                                    ODomain domain1 = new ODomain();
                                    domain1.add("id","=",requestRow.getM2ORecord("outlet_id").getID());
                                    RetailerDB retailerDB = new RetailerDB(context);
                                    retailerDB.getOEInstance().PullFromServer(domain1,false, new BaseSyncHandleCallBack() {
                                        @Override
                                        public boolean SyncHandleCallBack(OdooResult mResult) throws Exception {
                                            return true;
                                        }
                                    });

                                    // The beat plan link query is limited to this outlet and to
                                    // beat plans already synced locally.
                                    ODomain domain2 = new ODomain();
                                    domain2.add("retailer_id","=",requestRow.getM2ORecord("outlet_id").getID());
                                    domain2.add("beat_plan_id","in",new BeatPlanDB(context).getSyncedIds());
                                    BeatPlanRetailerDB bltretailerDB = new BeatPlanRetailerDB(context);
                                    bltretailerDB.getOEInstance().PullFromServer(domain2,false, new BaseSyncHandleCallBack() {
                                        @Override
                                        public boolean SyncHandleCallBack(OdooResult mResult) throws Exception {
                                            // This callback deletes the outlet's local
                                            // beat-plan-retailer rows and returns true.
                                            BeatPlanRetailerDB bltretailerDB = new BeatPlanRetailerDB(context);
                                            bltretailerDB.RemoveDataRaw("retailer_id = "+requestRow.getM2ORecord("outlet_id").getID());
                                            return true;
                                        }
                                    });

                                } else {
                                    status = "No Response from server";
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // On error a dialog is shown and the list is left as it was.
                            if (!status.equalsIgnoreCase("")) {
                                BaseFragment.ShowCustomAlertDialogInfo(context, "Error", status, "OK");
                            } else {
                                // An approved removal clears the custom back handler and pops the
                                // current screen instead of reloading the list.
                                if(requestRow.getString("request_type").equalsIgnoreCase("remove")){
                                    new AppScope(context).main().setOnBackPressed(null);
                                    new AppScope(context).main().getSupportFragmentManager().popBackStack();
                                }
                                else{
                                    List<OEDataRow> request_list = new ArrayList<>();
                                    request_list.add(new OEDataRow());
                                    try {
                                        request_list.addAll(new OutletChangeRequestDB(context).selectRaw("outlet_id = " + retailer_id, "order by req_date desc"));
                                        setData(context, request_list,retailer_id);
                                        notifyDataSetChanged();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            return null;
                        }
                    });
                } catch (Exception e) {
                    Toast.makeText(context, "Request Failed!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });

        // Focusable so the comment box inside the popup can take keyboard input.
        popupWindow.setFocusable(true);

        // Every dismissal, including the ones done by Approve and Reject, clears the dimmed
        // foreground set below.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
            }
        });

        // Dims the main frame to alpha 220 out of 255 while the popup is open.
        new AppScope(context).main().mainframe.getForeground().setAlpha(220);

        // Posting to the drawer layout defers the show to a later turn of the main message loop.
        // The popup is then centred vertically over the drawer layout.
        new AppScope(context).main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(
                        new AppScope(context).main().mDrawerLayout,
                        Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Public entry for picked coordinates. It stores them for the submit handler, then either
     * starts FetchLocation to geocode and fill the address fields (location_with_address) or
     * writes a short coordinate text into the picker field (location_without_address). For any
     * other request type, only the stored coordinates change.
     */
    public void onLocationSelected(Context context , Double latitude, Double longitude) throws Exception {
        this.latitude_data = latitude;
        this.longitude_data = longitude;
        if (requestType.equalsIgnoreCase("location_with_address")){
            new FetchLocation(context, latitude, longitude, true).execute();

        }else if(requestType.equalsIgnoreCase("location_without_address")){
            // The displayed text keeps the first 7 characters of each coordinate's string form, so
            // 12.971598 shows as 12.9715.
            String latitude_high = "";
            if (latitude.toString().length() >7){
                latitude_high = latitude.toString().substring(0,7);
            }
            String longitude_high = "";
            if (longitude.toString().length()>7){
                longitude_high = longitude.toString().substring(0,7);
            }
            String loc = "Latitude :"+ latitude_high + ", Longitude : "+ longitude_high;
            updateLocationPicker.setText(loc);

        }
    }

    /**
     * Builds and shows the add-request popup. It resets per-popup state, wires the submit handler,
     * fills the type spinner from crConfig and the pricelist, beat, program type, outlet type and
     * class type spinners from local tables. On type selection it shows only the inputs that type
     * needs. It throws JSONException, before anything is shown, when a crConfig entry read here
     * has the wrong shape.
     */
    public void showRequestPopupNew() throws JSONException {

        LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popView = layoutInflater.inflate(R.layout.retailer_request_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final ModifiedSearchableSpinner requestTypeSpinner = (ModifiedSearchableSpinner)popView.findViewById(R.id.requestTypeSpinner);
        final Button btnSubmit = (Button) popView.findViewById(R.id.btnSubmit);
        final Button btnCancel = (Button) popView.findViewById(R.id.btnCancel);
        // Reset on every open, so a location picked or text typed in an earlier popup cannot
        // satisfy validation in this one.
        createRequest = true;
        errorMsg = "Something went wrong. Please contact support team.";
        latitude_data = null;
        longitude_data = null;
        emailIDValue = "";
        contactNameValue = "";
        phoneValue = "";
        retailerNameValue = "";
        // Cancel only closes the popup and clears the dim; nothing is saved.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
            }
        });
        final EditText creditLimit = popView.findViewById(R.id.creditLimit);
        final EditText comments = popView.findViewById(R.id.comments);
        final EditText oldCreditLimit = popView.findViewById(R.id.oldCreditLimit);


        final EditText emailID = popView.findViewById(R.id.emailID);
        final TextView emailLabel = popView.findViewById(R.id.emailLabel);


        final EditText contactNumber = popView.findViewById(R.id.contactNumber);
        final TextView contactNumberLabel = popView.findViewById(R.id.contactNumberLabel);
        final EditText contactName = popView.findViewById(R.id.contactName);
        final TextView contactNameLabel = popView.findViewById(R.id.contactNameLabel);

        final EditText outletName = popView.findViewById(R.id.outletName);
        final TextView outletNameLabel = popView.findViewById(R.id.outletNameLabel);

        final EditText gstID = popView.findViewById(R.id.gstID);
        final TextView taxLabel = popView.findViewById(R.id.taxLabel);
        final EditText taxCode = popView.findViewById(R.id.taxCode);

        final EditText othersValue = popView.findViewById(R.id.othersValue);

        final ModifiedSearchableSpinner returnSpinner = popView.findViewById(R.id.returnSpinner);
        final ModifiedSearchableSpinner replaceSpinner = popView.findViewById(R.id.replaceSpinner);
        final TextView replaceTv = popView.findViewById(R.id.replaceTv);
        final TextView returnTv = popView.findViewById(R.id.returnTv);

        final TextView einvoiceText = popView.findViewById(R.id.einvoiceText);


        // Stored on the adapter rather than as locals because onLocationSelected and FetchLocation
        // write into these views after the picker returns.
        updateLocationPicker = popView.findViewById(R.id.updateLocationPicker);
        locationPicker = popView.findViewById(R.id.locationPicker);

        txt_street = popView.findViewById(R.id.street1Address);
        txt_street2 = popView.findViewById(R.id.street2Address);
        txt_zipcode = popView.findViewById(R.id.pincode);
        txt_city = popView.findViewById(R.id.city);

        final LinearLayout address_lyt = popView.findViewById(R.id.address_lyt);
        final LinearLayout contact_lyt = popView.findViewById(R.id.contact_lyt);
        final LinearLayout tax_lyt = popView.findViewById(R.id.tax_lyt);
        final LinearLayout classification_lyt = popView.findViewById(R.id.classification_lyt);
        final LinearLayout allowedActionsLayout = popView.findViewById(R.id.allowedActionsLayout);

        final ModifiedSearchableSpinner priceListSpinner = popView.findViewById(R.id.priceListSpinner);
        final ModifiedSearchableSpinner beatSpinner = popView.findViewById(R.id.beatSpinner);
        final ModifiedSearchableSpinner outletTypeSpinner = popView.findViewById(R.id.outletTypeSpinner);
        final ModifiedSearchableSpinner classType = popView.findViewById(R.id.classType);
        final ModifiedSearchableSpinner programTypeSpinner = popView.findViewById(R.id.programTypeSpinner);
        TextView retailerType = popView.findViewById(R.id.retailerType);
        LinearLayout retailerTypeLayout = popView.findViewById(R.id.retailerTypeLayout);
        final ModifiedSearchableSpinner othersSpinner = popView.findViewById(R.id.othersSpinner);

        // Builds one draft row: common fields first, then val1 with the current value and val2
        // with the requested value for the selected type. Each branch clears createRequest with a
        // specific errorMsg when input is missing. Only if createRequest survives is the row
        // created locally, a beat activity logged, the popup closed, a sync started and the list
        // reloaded.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                OEValues vals = new OEValues();
                createRequest = true;
                // Every new request starts as draft, which is the only status the list later opens
                // with approval enabled.
                vals.put("req_date", OEDate.getDate());
                vals.put("comments", comments.getText().toString());
                vals.put("status", "draft");
                vals.put("request_type", requestType);
                vals.put("request_label", requestLabel);
                vals.put("outlet_id", retailer_id);

                // credit_to_cash and closure carry no values, so both payloads are empty strings.
                if(requestType.equalsIgnoreCase("credit_to_cash")){
                    vals.put("val1", "");
                    vals.put("val2", "");
                }
                else if(requestType.equalsIgnoreCase("cash_to_credit")){
                    vals.put("val1", "");
                    if(!creditLimit.getText().toString().equalsIgnoreCase("")){
                        vals.put("val2", creditLimit.getText().toString());
                        createRequest = true;
                    }
                    else{
                        errorMsg = "Enter credit limit.";
                        createRequest = false;
                    }
                }

                else if(requestType.equalsIgnoreCase("credit_limit")){
                    // The old limit is copied from the disabled field that type selection filled
                    // from the outlet record. The new limit is mandatory, but its content is not
                    // checked beyond being non-empty.
                    vals.put("val1", oldCreditLimit.getText().toString());
                    if(!creditLimit.getText().toString().equalsIgnoreCase("")){
                        vals.put("val2", creditLimit.getText().toString());
                        createRequest = true;
                    }
                    else{
                        errorMsg = "Enter credit limit.";
                        createRequest = false;
                    }
                }

                else if(requestType.equalsIgnoreCase("location_without_address")){

                    // The old position is taken from the outlet record when both coordinate fields
                    // exist; otherwise val1 is {}.
                    JSONObject val1Data = new JSONObject();
                    try {
                        if (retailerRow.hasField("partner_latitude") && retailerRow.hasField("partner_longitude")){
                            val1Data.put("latitude", retailerRow.getString("partner_latitude"));
                            val1Data.put("longitude", retailerRow.getString("partner_longitude"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    vals.put("val1", val1Data.toString());
                    String latitude_high = "";
                    String longitude_high = "";
                    JSONObject val2Data = new JSONObject();
                    try {
                        // Both coordinates must have been picked since the popup opened. Each is
                        // cut to its first 7 characters, so -12.971598 is stored as -12.971, while
                        // a short value such as 77.5 is kept whole.
                        if (latitude_data != null && longitude_data != null){
                            if ((latitude_data.toString().length() >7)){
                                latitude_high = latitude_data.toString().substring(0,7);
                            } else {
                                latitude_high = latitude_data.toString();
                            }
                            if (longitude_data.toString().length()>7){
                                longitude_high = longitude_data.toString().substring(0,7);
                            } else {
                                longitude_high = longitude_data.toString();
                            }
                            val2Data.put("latitude",latitude_high);
                            val2Data.put("longitude",longitude_high);
                            createRequest = true;
                        }else{
                            errorMsg = "Please select the location.";
                            createRequest = false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    vals.put("val2", val2Data.toString());
                }

                else if(requestType.equalsIgnoreCase("location_with_address")){

                    JSONObject val1Data = new JSONObject();
                    try {
                        if (retailerRow.hasField("partner_latitude") && retailerRow.hasField("partner_longitude")){
                            val1Data.put("latitude", retailerRow.getString("partner_latitude"));
                            val1Data.put("longitude", retailerRow.getString("partner_longitude"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    vals.put("val1", val1Data.toString());

                    // Unlike the plain location type, this stores full-precision coordinates
                    // together with the area, zone, state, country, city and zip that
                    // FetchLocation set and the two street boxes. A missing pick blocks the
                    // request with the same message as the plain location type.
                    JSONObject val2Data = new JSONObject();
                    try {
                        if (latitude_data != null && longitude_data != null){
                            val2Data.put("latitude", latitude_data);
                            val2Data.put("longitude", longitude_data);

                            val2Data.put("area", area);
                            val2Data.put("zone", zone);
                            val2Data.put("state", state);
                            val2Data.put("country", country);
                            val2Data.put("city", city);
                            val2Data.put("zip", zipcode);
                            val2Data.put("street1", txt_street.getText());
                            val2Data.put("street2", txt_street2.getText());
                            createRequest = true;
                        }else{
                            errorMsg = "Please select the location.";
                            createRequest = false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    vals.put("val2", val2Data.toString());
                }

                else if(requestType.equalsIgnoreCase("pricelist")){

                    // val1 holds the outlet's current pricelist id and name when it has one, and
                    // val2 the spinner choice. The placeholder id "0" blocks submission with
                    // Select a Pricelist.
                    try {
                        JSONObject val1Data = new JSONObject();
                        try {
                            if (retailerRow.hasField("pricelist_id")){
                                val1Data.put("id", retailerRow.getM2ORecord("pricelist_id").getID());
                                val1Data.put("value", retailerRow.getM2ORecord("pricelist_id").browse().getString("name"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        vals.put("val1", val1Data.toString());
                        if (!newPriceListID.equalsIgnoreCase("0")){
                            JSONObject val2Data = new JSONObject();
                            try {
                                val2Data.put("id", newPriceListID);
                                val2Data.put("value", newPriceListName);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            vals.put("val1", val1Data.toString());
                            vals.put("val2", val2Data);
                            createRequest = true;
                        }
                        else{
                            errorMsg = "Select a Pricelist.";
                            createRequest = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                else if(requestType.equalsIgnoreCase("contact_details")){


                    // Only fields edited since the popup opened go into either payload. val1 takes
                    // the outlet's current email, phone, ref (as contact_name) or name (as
                    // outlet_name), and val2 the typed text. Editing only the phone gives val1
                    // {"phone": current} and val2 {"phone": typed}.
                    JSONObject val1Data = new JSONObject();
                    try {
                        if (!emailIDValue.equalsIgnoreCase("") && retailerRow.hasField("email")) {
                            val1Data.put("email", retailerRow.getString("email"));
                        }
                        if (!phoneValue.equalsIgnoreCase("") && retailerRow.hasField("phone")) {
                            val1Data.put("phone", retailerRow.getString("phone"));
                        }
                        if (!contactNameValue.equalsIgnoreCase("")  && retailerRow.hasField("ref")) {
                            val1Data.put("contact_name", retailerRow.getString("ref"));
                        }
                        if (!retailerNameValue.equalsIgnoreCase("") && retailerRow.hasField("name") ) {
                            val1Data.put("outlet_name", retailerRow.getString("name"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Starts invalid and becomes valid as soon as any edited field is added to
                    // val2 below.
                    createRequest = false;
                    errorMsg = "Update atleast one of the values.";
                    vals.put("val1", val1Data);

                    JSONObject val2Data = new JSONObject();
                    try {
                        if (!emailIDValue.equalsIgnoreCase("")){
                            val2Data.put("email", emailID.getText().toString());
                            createRequest = true;
                        }
                        if (!phoneValue.equalsIgnoreCase("")){
                            val2Data.put("phone", contactNumber.getText().toString());
                            createRequest = true;

                        }
                        if (!contactNameValue.equalsIgnoreCase("")){
                            val2Data.put("contact_name", contactName.getText().toString());
                            createRequest = true;
                        }
                        if (!retailerNameValue.equalsIgnoreCase("")){
                            val2Data.put("outlet_name", outletName.getText().toString());
                            createRequest = true;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    vals.put("val2", val2Data.toString());
                }

                else if(requestType.equalsIgnoreCase("tax_details")){

                    // A field is part of the request only when the popup showed it, which depends
                    // on the tax_details actions in crConfig. No field is required here, so the
                    // request is created even when both boxes are empty.
                    JSONObject val1Data = new JSONObject();
                    JSONObject val2Data = new JSONObject();
                    try {
                        if (gstID.getVisibility() == View.VISIBLE && retailerRow.hasField("gst_id")) {

                            val1Data.put("gst", retailerRow.getString("gst_id"));
                        }
                        vals.put("val1", val1Data);

                        if (gstID.getVisibility() == View.VISIBLE){
                            val2Data.put("gst", gstID.getText().toString());
                        }
                        if (taxCode.getVisibility() == View.VISIBLE){
                            val2Data.put("tax_code", taxCode.getText().toString());
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    vals.put("val2", val2Data.toString());
                }


                else if(requestType.equalsIgnoreCase("change_beat")){
                    // val1 is the current beat plan id and its name, or an empty name when the
                    // plan is not found locally; val2 is the chosen beat. The placeholder blocks
                    // the request.
                    if (!newBeatID.equalsIgnoreCase("0")){

                        createRequest = true;
                        JSONObject val1Data = new JSONObject();
                        try {
                            OEDataRow beatplan = new BeatPlanDB(context).select(beatplanid);
                            String beatplanName = "";
                            if (beatplan != null) {
                                beatplanName = beatplan.getString("name");
                            }
                            val1Data.put("id", beatplanid);
                            val1Data.put("value", beatplanName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        vals.put("val1", val1Data.toString());
                        JSONObject val2Data = new JSONObject();
                        try {
                            val2Data.put("id", newBeatID);
                            val2Data.put("value", newBeatName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        vals.put("val2", val2Data.toString());
                    }
                    else{
                        errorMsg = "Select a Beat.";
                        createRequest = false;
                    }
                }

                else if(requestType.equalsIgnoreCase("allowed_actions")){

                    // The current flags come from the outlet's partner sequence. With exactly one
                    // row that has allowed_actions, each flag is true when that text contains
                    // return or replace; with no row or several rows, both flags are false.
                    JSONObject val1Data = new JSONObject();
                    try {
                        List<OEDataRow> partnerSequence = new PartnerSequenceDB(context).selectRaw("partner_id = "+retailer_id);
                        if(partnerSequence.size() == 1 && partnerSequence.get(0).hasField("allowed_actions")){
                            String allowedActions = partnerSequence.get(0).getString("allowed_actions");
                            if(allowedActions != null || allowedActions.length() > 0){
                                if(allowedActions.contains("return")){
                                    val1Data.put("return", true);
                                }else{
                                    val1Data.put("return", false);
                                }
                                if(allowedActions.contains("replace")){
                                    val1Data.put("replace", true);
                                }else{
                                    val1Data.put("replace", false);
                                }
                            }

                        }else{
                            val1Data.put("return", false);
                            val1Data.put("replace", false);
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    vals.put("val1", val1Data.toString());
                    JSONObject val2Data = new JSONObject();
                    try{
                        // Spinner positions map as 1 to enable and 2 to disable, while 0 means no
                        // change and is left out. Choosing Enable for return and leaving replace
                        // unchanged gives {"return":true}; leaving both at 0 blocks the request.
                        if(selectedReturnValue == 1){
                            val2Data.put("return", true);
                        }
                        else if(selectedReturnValue == 2){
                            val2Data.put("return", false);
                        }
                        if(selectedReplaceValue == 1){
                            val2Data.put("replace", true);
                        }
                        else if(selectedReplaceValue == 2){
                            val2Data.put("replace", false);
                        }
                        if(selectedReturnValue == 0 && selectedReplaceValue ==0){
                            errorMsg = "Select atleast one option.";
                            createRequest = false;
                        }
                        else{
                            createRequest = true;
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }

                    vals.put("val2", val2Data.toString());
                }

                else if(requestType.equalsIgnoreCase("classification")){

                    /*
                    Classification array
                    outlet type --> "outlet_type"
                    class type --> "class_type"
                    * */

                    JSONObject val1Data = new JSONObject();
                    // The current outlet type is stored as a nested id and value object, and
                    // class_type as plain text. Each is included only when its spinner is shown
                    // for this configuration.
                    try{
                        JSONObject outletType = new JSONObject();
                        if(outletTypeSpinner.getVisibility() == View.VISIBLE && retailerRow.hasField("retailer_type")){
                            outletType.put("id",retailerRow.getM2ORecord("retailer_type").getID());
                            outletType.put("value", retailerRow.getM2ORecord("retailer_type").browse().getString("name"));
                        }
                        val1Data.put("outlet_type",outletType);

                        if(classType.getVisibility() == View.VISIBLE && retailerRow.hasField("class_type")){
                            val1Data.put("class_type",retailerRow.getString("class_type"));
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    vals.put("val1", val1Data.toString());
                    JSONObject val2Data = new JSONObject();
                    // At least a real outlet type (id not "0") or a class letter (id above 0) is
                    // required. For example, a placeholder outlet type with class B gives
                    // {"class_type":"B"}.
                    try {
                        JSONObject val2outletType = new JSONObject();
                        if (outletTypeSpinner.getVisibility() == View.VISIBLE) {
                            if(!newRetailerType.equalsIgnoreCase("0")){
                                val2outletType.put("id", newRetailerType);
                                val2outletType.put("value", newRetailerTypeName);
                                val2Data.put("outlet_type", val2outletType);
                                createRequest = true;
                            }
                        }
                        if(classType.getVisibility() == View.VISIBLE){
                            if(newClassTypeID > 0){
                                val2Data.put("class_type",newClassType);
                            }
                        }
                        if(newClassTypeID <= 0 && newRetailerType.equalsIgnoreCase("0")){
                            createRequest = false;
                            errorMsg = "Update atleast one value to submit request.";
                        }
                        else{
                            createRequest = true;
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    vals.put("val2", val2Data.toString());
                }


                else if(requestType.equalsIgnoreCase("program_type")){

                    // A placeholder program type blocks the request. Otherwise val1 holds the
                    // outlet's current program type, when present, and val2 the chosen one.
                    try {
                        if (!newProgType.equalsIgnoreCase("0")) {
                            JSONObject val1Data = new JSONObject();
                            try {
                                if (retailerRow.hasField("program_type")){
                                    val1Data.put("id", retailerRow.getM2ORecord("program_type").getID());
                                    val1Data.put("value", retailerRow.getM2ORecord("program_type").browse().getString("name"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            vals.put("val1", val1Data.toString());
                            JSONObject val2Data = new JSONObject();
                            try {
                                val2Data.put("id", newProgType);
                                val2Data.put("value", newProgTypeName);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            vals.put("val2", val2Data.toString());
                        } else {
                            errorMsg = "Invalid Selection of program type.";
                            createRequest = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else if(requestType.equalsIgnoreCase("einvoice")){
                    // val2 is always the opposite of the outlet's has_einvoice flag, which counts
                    // as false when the field is absent. A false flag gives val1
                    // {"einvoice":false} and val2 {"einvoice":true}.
                    boolean hasEInvoice = false;
                    if (retailerRow.hasField("has_einvoice")){
                        hasEInvoice = retailerRow.getBoolean("has_einvoice");
                    }
                    JSONObject val1Data = new JSONObject();
                    try{
                        val1Data.put("einvoice", hasEInvoice);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    vals.put("val1", val1Data.toString());
                    JSONObject val2Data = new JSONObject();
                    try {
                        val2Data.put("einvoice", !hasEInvoice);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    vals.put("val2", val2Data.toString());
                }
                else if(requestType.equalsIgnoreCase("preorder")){
                    // Same toggle rule as einvoice, applied to has_purchase_order under the
                    // preorder key.
                    boolean hasPurchaseOrder = false;
                    if (retailerRow.hasField("has_purchase_order")){
                        hasPurchaseOrder = retailerRow.getBoolean("has_purchase_order");
                    }
                    JSONObject val1Data = new JSONObject();
                    try{
                        val1Data.put("preorder", hasPurchaseOrder);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    vals.put("val1", val1Data.toString());
                    JSONObject val2Data = new JSONObject();
                    try {
                        val2Data.put("preorder", !hasPurchaseOrder);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    vals.put("val2", val2Data.toString());
                }
                else if(requestType.equalsIgnoreCase("others")) {
                    // val1 is an empty object. val2 maps the configured field_name to the spinner
                    // choice for json fields, or to the typed text for any other field type.
                    vals.put("val1", new JSONObject());
                    JSONObject val2Data = new JSONObject();
                    try {
                        if (selectedObj != null && selectedObj.getString("field_type").equalsIgnoreCase("json")) {
                            val2Data.put(selectedObj.getString("field_name"), newOthersValue);
                        } else {
                            val2Data.put(selectedObj.getString("field_name"), othersValue.getText().toString());
                        }
                        vals.put("val2", val2Data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else if(requestType.equalsIgnoreCase("closure")){
                    vals.put("val1", "");
                    vals.put("val2", "");
                }
                else{
                    // Reached for the "0" entry offered when no type is configured, or for any
                    // type without a branch above. Nothing is saved and the popup stays open.
                    Toast.makeText(context, "Error in this...", Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    if(createRequest) {
                        // The local row is created before any sync, so the request is kept on the
                        // device even if the sync that follows throws. The beat activity is logged
                        // under requestType for the current beat plan and schedule.
                        new OutletChangeRequestDB(context).create(vals);
                        Toast.makeText(context, "Request Confirmed!", Toast.LENGTH_SHORT).show();
                        new BeatOrdersDB(context).CreateBeatActivity(requestType, retailer_id, beatplanid, beatscheduleid, "Retailer Request", 0, null, null,"");
                        popupWindow.dismiss();
                        new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                        // Broadcasts request_finished before the sync runs, the same signal reject
                        // sends.
                        final Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                        intent.putExtra("status","request_finished");
                        context.sendBroadcast(intent);

                        // The first callable pushes and pulls change requests. The second reloads
                        // the list with the placeholder first and this outlet's requests newest
                        // first.
                        BaseFragment.PerformAsyncTask(context, "Syncing Requests", new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                try {
                                    OutletChangeRequestDB requestDB= new OutletChangeRequestDB(context);
                                    requestDB.performSyncData(context) ;

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                return null;
                            }
                        }, new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                List<OEDataRow> request_list = new ArrayList<>();
                                request_list.add(new OEDataRow());
                                try {
                                    request_list.addAll(new OutletChangeRequestDB(context).selectRaw("outlet_id = " + retailer_id, "order by req_date desc"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                setData(context, request_list,retailer_id);
                                notifyDataSetChanged();
                                return null;
                            }
                        });
                    } else {
                        // On failed validation only errorMsg is toasted, and the popup stays open
                        // so the input can be corrected.
                        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, "Request Failed!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });

        // Opens the map centred on the outlet's stored coordinates. If reading them throws, the
        // error is logged and the picker does not open.
        locationPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    showLocationPickerDialog(retailerRow.getDouble("partner_latitude"), retailerRow.getDouble("partner_longitude"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        // Each configured type with allow_change true becomes one option keyed by the type. It is
        // labelled by its label, unless that is missing or the text null, in which case a built-in
        // label is used. Options appear in the fixed order of these checks.
        final List<SpinnerObject> list = new ArrayList<>();

        // Payment mode filters the options: a cash outlet is offered only cash_to_credit, and any
        // other outlet is offered credit_to_cash and credit_limit.
        if(crConfig.has("credit_to_cash") && !retailerRow.getString("payment_mode").equalsIgnoreCase("cash")){

            JSONObject creditToCash = crConfig.getJSONObject("credit_to_cash");
            if(creditToCash.has("allow_change") && creditToCash.getBoolean("allow_change")==true){
                    if(creditToCash.has("label") && !creditToCash.getString("label").equalsIgnoreCase("null")){
                        String label = creditToCash.getString("label");
                        list.add(new SpinnerObject("credit_to_cash", label));
                    }else{
                        list.add(new SpinnerObject("credit_to_cash", "Credit to Cash"));
                    }
            }
        }
        if(crConfig.has("cash_to_credit") && retailerRow.getString("payment_mode").equalsIgnoreCase("cash")){

            JSONObject cashToCash = crConfig.getJSONObject("cash_to_credit");
            if(cashToCash.has("allow_change") && cashToCash.getBoolean("allow_change")==true){
                if(cashToCash.has("label") && !cashToCash.getString("label").equalsIgnoreCase("null")){
                    String label = cashToCash.getString("label");
                    list.add(new SpinnerObject("cash_to_credit", label));
                }else{
                    list.add(new SpinnerObject("cash_to_credit", "Cash to Credit"));
                }
            }
        }

        if(crConfig.has("credit_limit") && !retailerRow.getString("payment_mode").equalsIgnoreCase("cash")){

            JSONObject creditLimitConfig = crConfig.getJSONObject("credit_limit");
            if(creditLimitConfig.has("allow_change") && creditLimitConfig.getBoolean("allow_change")==true){
                if (creditLimitConfig.has("label") && !creditLimitConfig.getString("label").equalsIgnoreCase("null")){
                    String label = creditLimitConfig.getString("label");
                    list.add(new SpinnerObject("credit_limit", label));
                }else{
                    list.add(new SpinnerObject("credit_limit", "Credit Limit update"));
                }
            }
        }

        if(crConfig.has("location_without_address")){
            JSONObject locationWithoutAddress = crConfig.getJSONObject("location_without_address");
            if(locationWithoutAddress.has("allow_change") && locationWithoutAddress.getBoolean("allow_change")==true){
                if (locationWithoutAddress.has("label") && !locationWithoutAddress.getString("label").equalsIgnoreCase("null")){
                    String label = locationWithoutAddress.getString("label");
                    list.add(new SpinnerObject("location_without_address", label));
                }else{
                    list.add(new SpinnerObject("location_without_address", "Location update without Address"));
                }
            }
        }

        if(crConfig.has("location_with_address")){
            JSONObject locationWithAddress = crConfig.getJSONObject("location_with_address");
            if(locationWithAddress.has("allow_change") && locationWithAddress.getBoolean("allow_change")==true){
                if (locationWithAddress.has("label") && !locationWithAddress.getString("label").equalsIgnoreCase("null")){
                    String label = locationWithAddress.getString("label");
                    list.add(new SpinnerObject("location_with_address", label));
                }else{
                    list.add(new SpinnerObject("location_with_address", "Location update with Address"));
                }
            }
        }

        if(crConfig.has("pricelist")){
            JSONObject pricelist = crConfig.getJSONObject("pricelist");
            if(pricelist.has("allow_change") && pricelist.getBoolean("allow_change")==true){
                if (pricelist.has("label") && !pricelist.getString("label").equalsIgnoreCase("null")){
                    String label = pricelist.getString("label");
                    list.add(new SpinnerObject("pricelist", label));
                }else{
                    list.add(new SpinnerObject("pricelist", "Change Pricelist"));
                }
            }
        }

        if(crConfig.has("contact_details")){
            JSONObject contactDetails = crConfig.getJSONObject("contact_details");
            if(contactDetails.has("allow_change") && contactDetails.getBoolean("allow_change")==true){
                if (contactDetails.has("label") && !contactDetails.getString("label").equalsIgnoreCase("null")){
                    String label = contactDetails.getString("label");
                    list.add(new SpinnerObject("contact_details", label));
                }else{
                    list.add(new SpinnerObject("contact_details", "Update Contact Details"));
                }
            }
        }

        if(crConfig.has("tax_details")){
            JSONObject taxDetails = crConfig.getJSONObject("tax_details");
            if(taxDetails.has("allow_change") && taxDetails.getBoolean("allow_change")==true){
                if (taxDetails.has("label") && !taxDetails.getString("label").equalsIgnoreCase("null")){
                    String label = taxDetails.getString("label");
                    list.add(new SpinnerObject("tax_details", label));
                }else{
                    list.add(new SpinnerObject("tax_details", "Update Tax Details"));
                }
            }
        }

        if(crConfig.has("change_beat")){
            JSONObject changeBeat = crConfig.getJSONObject("change_beat");
            if(changeBeat.has("allow_change") && changeBeat.getBoolean("allow_change")==true){
                if (changeBeat.has("label") && !changeBeat.getString("label").equalsIgnoreCase("null")){
                    String label = changeBeat.getString("label");
                    list.add(new SpinnerObject("change_beat", label));
                }else{
                    list.add(new SpinnerObject("change_beat", "Change Beat"));
                }
            }
        }
        if(crConfig.has("closure")){
            JSONObject closure = crConfig.getJSONObject("closure");
            if(closure.has("allow_change") && closure.getBoolean("allow_change")==true){
                if (closure.has("label") && !closure.getString("label").equalsIgnoreCase("null")){
                    String label = closure.getString("label");
                    list.add(new SpinnerObject("closure", label));
                }else{
                    list.add(new SpinnerObject("closure", "Request Outlet closure"));
                }
            }
        }

        if(crConfig.has("classification")){
            JSONObject classification = crConfig.getJSONObject("classification");
            if(classification.has("allow_change") && classification.getBoolean("allow_change")==true){
                if (classification.has("label") && !classification.getString("label").equalsIgnoreCase("null")){
                    String label = classification.getString("label");
                    list.add(new SpinnerObject("classification", label));
                }else{
                    list.add(new SpinnerObject("classification", "Update Classification"));
                }
            }
        }

        if(crConfig.has("program_type")){
            JSONObject programType = crConfig.getJSONObject("program_type");
            if(programType.has("allow_change") && programType.getBoolean("allow_change")==true){
                if (programType.has("label") && !programType.getString("label").equalsIgnoreCase("null")){
                    String label = programType.getString("label");
                    list.add(new SpinnerObject("program_type", label));
                }else{
                    list.add(new SpinnerObject("program_type", "Change Program Type"));
                }
            }
        }

        if(crConfig.has("allowed_actions")){
            JSONObject allowedActions = crConfig.getJSONObject("allowed_actions");
            if(allowedActions.has("allow_change") && allowedActions.getBoolean("allow_change")==true){
                if (allowedActions.has("label") && !allowedActions.getString("label").equalsIgnoreCase("null")){
                    String label = allowedActions.getString("label");
                    list.add(new SpinnerObject("allowed_actions", label));
                }else{
                    list.add(new SpinnerObject("allowed_actions", "Allowed Actions"));
                }
            }
        }

        if(crConfig.has("preorder")){
            JSONObject preorder = crConfig.getJSONObject("preorder");
            if(preorder.has("allow_change") && preorder.getBoolean("allow_change")==true){
                if (preorder.has("label") && !preorder.getString("label").equalsIgnoreCase("null")){
                    String label = preorder.getString("label");
                    list.add(new SpinnerObject("preorder", label));
                }else{
                    list.add(new SpinnerObject("preorder", "Pre-Order"));
                }
            }
        }

        if(crConfig.has("einvoice")){
            JSONObject einvoice = crConfig.getJSONObject("einvoice");
            if(einvoice.has("allow_change") && einvoice.getBoolean("allow_change")==true){
                if (einvoice.has("label") && !einvoice.getString("label").equalsIgnoreCase("null")){
                    String label = einvoice.getString("label");
                    list.add(new SpinnerObject("einvoice", label));
                }else{
                    list.add(new SpinnerObject("einvoice", "E-Invoice"));
                }
            }
        }

        // Each others entry with a non-null field_type and allow_change true becomes its own
        // option, keyed others and labelled by field_name. The type listener uses that label to
        // find the entry again. An entry without field_type makes getString throw out of this
        // method.
        if(crConfig.has("others")){
            JSONArray otherRequests = crConfig.getJSONArray("others");
            for(int i =0 ; i<otherRequests.length();i++) {
                JSONObject othersObj = otherRequests.getJSONObject(i);
                if(!othersObj.getString("field_type").equalsIgnoreCase("null")){
                    if(othersObj.has("field_name") && othersObj.has("allow_change") && othersObj.getBoolean("allow_change")==true){
                        String label = othersObj.getString("field_name");
                        list.add(new SpinnerObject("others", label));
                    }
                }
            }
        }

        // With no option at all, a single "0" entry tells the user nothing is configured.
        // Selecting it hides every input, and submitting it reaches the unknown-type branch.
        if(list.size() > 0){
            requestTypeSpinner.setAdapter(new ArrayAdapter<>(context, R.layout.spinner_item_newui, list));
        }
        else{
            list.add(new SpinnerObject("0", "No Change Request Configured."));
            requestTypeSpinner.setAdapter(new ArrayAdapter<>(context, R.layout.spinner_item_newui, list));

        }

        // Pricelist choices start with an id 0 placeholder, followed by the active pricelists of
        // p_type S whose id is above 1.
        List<SpinnerObject> priceListObj = new ArrayList<>();
        try{
            List<OEDataRow> priceListArray = new PricelistDB(context).selectRaw("p_type = \'S\' and active = \'true\' and id > 1");
            priceListObj.add(new SpinnerObject(0,"No Pricelist selected"));
            for (OEDataRow priceList : priceListArray) {
                if(priceList.hasField("id") && priceList.hasField("name")){
                    priceListObj.add(new SpinnerObject(priceList.getInt("id"), priceList.getString("name")));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayAdapter<SpinnerObject> priceListAdapter = new ArrayAdapter<SpinnerObject>(context,R.layout.spinner_item_newui, priceListObj);
        priceListSpinner.setAdapter(priceListAdapter);

        // Spinner ids are kept as text so the submit handler can compare them with "0", the
        // placeholder id.
        priceListSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                newPriceListID = priceListObj.get(position).getId().toString();
                newPriceListName = priceListObj.get(position).getValue();
            }

            public void onNothingSelected(AdapterView<?> arg0) { }
        });

        // A placeholder with id 0 is added only when change_beat is configured. It is labelled by
        // the beat text of the first action, or Select Beat. Every local beat plan except the
        // current one follows.
        List<SpinnerObject> beatListObj = new ArrayList<>();
        try{
            boolean hasChangeBeat = crConfig.has("change_beat");
            if(hasChangeBeat){
                if(crConfig.getJSONObject("change_beat").has("actions") && crConfig.getJSONObject("change_beat").getJSONArray("actions").length() > 0){
                    JSONObject defaultBeat = crConfig.getJSONObject("change_beat").getJSONArray("actions").getJSONObject(0);
                    if(defaultBeat.has("beat") && !defaultBeat.getString("beat").equalsIgnoreCase("null")){
                        beatListObj.add(new SpinnerObject(0, defaultBeat.getString("beat")));
                    }else{
                        beatListObj.add(new SpinnerObject(0, "Select Beat."));
                    }
                }
                else{
                    beatListObj.add(new SpinnerObject(0, "Select Beat."));
                }
            }
            List<OEDataRow> beatpalArray = new BeatPlanDB(context).selectRaw("id != "+beatplanid);
            for (OEDataRow beat : beatpalArray) {
                if(beat.hasField("id") && beat.hasField("name")){
                    beatListObj.add(new SpinnerObject(beat.getInt("id"), beat.getString("name")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayAdapter<SpinnerObject> beatAdapter = new ArrayAdapter<SpinnerObject>(context,R.layout.spinner_item_newui, beatListObj);
        beatSpinner.setAdapter(beatAdapter);
        beatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                newBeatID = beatListObj.get(position).getId().toString();
                newBeatName = beatListObj.get(position).getValue();
            }

            public void onNothingSelected(AdapterView<?> arg0) { }
        });

        // Program types follow the same pattern: an optional id 0 placeholder labelled from the
        // first program_type action, then every active program type.
        List<SpinnerObject> progListObj = new ArrayList<>();
        try{
            List<OEDataRow> progTypeArray = new ProgramTypeDB(context).selectRaw("active = \'true\'");
            boolean hasProgTypeField = crConfig.has("program_type");
            if(hasProgTypeField){
                if(crConfig.getJSONObject("program_type").has("actions") && crConfig.getJSONObject("program_type").getJSONArray("actions").length() > 0){
                    JSONObject defaultProgType = crConfig.getJSONObject("program_type").getJSONArray("actions").getJSONObject(0);
                    if(defaultProgType.has("program_type") && !defaultProgType.getString("program_type").equalsIgnoreCase("null")){
                        progListObj.add(new SpinnerObject(0, defaultProgType.getString("program_type")));
                    }else{
                        progListObj.add(new SpinnerObject(0, "Select Program Type."));
                    }
                }
                else{
                    progListObj.add(new SpinnerObject(0, "Select Program Type."));
                }
            }
            for (OEDataRow progType : progTypeArray) {
                if(progType.hasField("id") && progType.hasField("name")){
                    progListObj.add(new SpinnerObject(progType.getInt("id"), progType.getString("name")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayAdapter<SpinnerObject> progAdapter = new ArrayAdapter<SpinnerObject>(context,R.layout.spinner_item_newui, progListObj);
        programTypeSpinner.setAdapter(progAdapter);
        programTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                newProgType = progListObj.get(position).getId().toString();
                newProgTypeName = progListObj.get(position).getValue();
            }

            public void onNothingSelected(AdapterView<?> arg0) { }
        });

        // Shows the outlet's current retailer type as read-only context. Type selection hides it
        // again and shows it only for program_type.
        if (retailerRow.hasField("retailer_type")){
            retailerType.setText(retailerRow.getM2ORecord("retailer_type").browse().getString("name"));
        }
        else{
            retailerTypeLayout.setVisibility(View.GONE);
        }



        // Each classification action adds an id 0 placeholder for outlet type or class type, so
        // several placeholders are possible. Without actions, one of each is added. Active fmcg
        // retailer types are appended after the outlet type placeholders.
        List<SpinnerObject> classTypeObj = new ArrayList<>();
        List<SpinnerObject> retailerTypeListObj = new ArrayList<>();
        try{
            List<OEDataRow> retailerTypeArray = new RetailerTypeDB(context).selectRaw("active = \'true\' and category = \'fmcg\'");
            boolean hasClassification = crConfig.has("classification");
            if(hasClassification){
                if(crConfig.getJSONObject("classification").has("actions") && crConfig.getJSONObject("classification").getJSONArray("actions").length() > 0){
                    for(int i=0;i<crConfig.getJSONObject("classification").getJSONArray("actions").length();i++) {
                        JSONObject outletType = crConfig.getJSONObject("classification").getJSONArray("actions").getJSONObject(i);
                        if (outletType.has("outlet_type")) {
                            if (!outletType.getString("outlet_type").equalsIgnoreCase("null")) {
                                retailerTypeListObj.add(new SpinnerObject(0, outletType.getString("outlet_type")));
                            } else {
                                retailerTypeListObj.add(new SpinnerObject(0, "Select Outlet Type."));
                            }
                        }
                        else if(outletType.has("class_type")){
                            if (!outletType.getString("class_type").equalsIgnoreCase("null")) {
                                classTypeObj.add(new SpinnerObject(0, outletType.getString("class_type")));
                            } else {
                                classTypeObj.add(new SpinnerObject(0, "Select Class Type."));
                            }
                        }
                    }
                }
                else{
                    retailerTypeListObj.add(new SpinnerObject(0, "Select Outlet Type."));
                    classTypeObj.add(new SpinnerObject(0, "Select Class Type."));
                }
            }

            for (OEDataRow retailerTypeRow : retailerTypeArray) {
                if(retailerTypeRow.hasField("id") && retailerTypeRow.hasField("name")){
                    retailerTypeListObj.add(new SpinnerObject(retailerTypeRow.getInt("id"), retailerTypeRow.getString("name")));
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayAdapter<SpinnerObject> retailerTypeAdapter = new ArrayAdapter<SpinnerObject>(context,R.layout.spinner_item_newui, retailerTypeListObj);
        outletTypeSpinner.setAdapter(retailerTypeAdapter);

        outletTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                newRetailerType = retailerTypeListObj.get(position).getId().toString();
                newRetailerTypeName = retailerTypeListObj.get(position).getValue();
            }
            public void onNothingSelected(AdapterView<?> arg0) { }
        });


        // Class letters A to D get ids 1 to 4, which newClassTypeID later compares against zero.
        try{
            classTypeObj.add(new SpinnerObject(1, "A"));
            classTypeObj.add(new SpinnerObject(2, "B"));
            classTypeObj.add(new SpinnerObject(3, "C"));
            classTypeObj.add(new SpinnerObject(4, "D"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayAdapter<SpinnerObject> classTypeAdapter = new ArrayAdapter<SpinnerObject>(context,R.layout.spinner_item_newui, classTypeObj);
        classType.setAdapter(classTypeAdapter);
        // The selected id is converted through its text form into newClassTypeID, so placeholders
        // give 0 and letters give 1 to 4.
        classType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                newClassType = classTypeObj.get(position).getValue();
                newClassTypeID = Integer.parseInt(""+ classTypeObj.get(position).getId());
            }
            public void onNothingSelected(AdapterView<?> arg0) { }
        });


        /*
        set item selected for selection of request spinner
         */
        requestTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Every selection first hides all type-specific inputs and shows comments and submit.
            // The switch then reveals what the chosen type needs, so switching types never leaves
            // another type's inputs visible.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String returnedType = list.get(position).getId().toString();

                String label = list.get(position).getValue();
                requestType = returnedType;
                requestLabel = label;
                creditLimit.setVisibility(View.GONE);
                oldCreditLimit.setVisibility(View.GONE);
                updateLocationPicker.setVisibility(View.GONE);
                locationPicker.setVisibility(View.GONE);
                address_lyt.setVisibility(View.GONE);

                priceListSpinner.setVisibility(View.GONE);
                contact_lyt.setVisibility(View.GONE);
                tax_lyt.setVisibility(View.GONE);
                beatSpinner.setVisibility(View.GONE);
                classification_lyt.setVisibility(View.GONE);
                allowedActionsLayout.setVisibility(View.GONE);
                programTypeSpinner.setVisibility(View.GONE);
                retailerTypeLayout.setVisibility(View.GONE);
                comments.setVisibility(View.VISIBLE);
                btnSubmit.setVisibility(View.VISIBLE);
                othersSpinner.setVisibility(View.GONE);
                othersValue.setVisibility(View.GONE);
                einvoiceText.setVisibility(View.GONE);

                switch (returnedType) {
                    case "credit_to_cash":

                        break;
                    case "cash_to_credit":

                        creditLimit.setVisibility(View.VISIBLE);
                        try {
                            // The credit limit hint comes from the first action's cash_to_credit
                            // text when it is present and not null.
                            JSONObject credit_limit = crConfig.getJSONObject(returnedType);
                            JSONArray cashToCredits = credit_limit.getJSONArray("actions");
                            if(cashToCredits.length() > 0){
                                JSONObject cashToCredit = cashToCredits.getJSONObject(0);
                                if(cashToCredit.has("cash_to_credit") && !cashToCredit.getString("cash_to_credit").equalsIgnoreCase("null")){
                                    creditLimit.setHint(cashToCredit.getString("cash_to_credit"));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        break;
                    case "credit_limit":

                        // The old limit is filled from the outlet record and disabled so it is
                        // submitted unchanged. The new limit's hint defaults to New Credit Limit
                        // unless the first action supplies a credit_limit text.
                        creditLimit.setVisibility(View.VISIBLE);
                        if (retailerRow.hasField("credit_limit")) {
                            oldCreditLimit.setText(retailerRow.getString("credit_limit"));
                            oldCreditLimit.setEnabled(false);
                        }
                        oldCreditLimit.setVisibility(View.VISIBLE);
                        creditLimit.setHint("New Credit Limit");
                        try {
                            JSONObject credit_limit = crConfig.getJSONObject(returnedType);
                            JSONArray creditLimits = credit_limit.getJSONArray("actions");
                            if(creditLimits.length() > 0){
                                JSONObject creditLimitObj = creditLimits.getJSONObject(0);
                                if(creditLimitObj.has("credit_limit") && !creditLimitObj.getString("credit_limit").equalsIgnoreCase("null")){
                                    creditLimit.setHint(creditLimitObj.getString("credit_limit"));
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        break;
                    case "location_without_address":

                        // Only the coordinate text and the picker button are needed here;
                        // onLocationSelected writes the picked point into the text field.
                        updateLocationPicker.setVisibility(View.VISIBLE);
                        updateLocationPicker.setHint("Lat, Long");
                        locationPicker.setVisibility(View.VISIBLE);

                        break;
                    case "location_with_address":

                        // The address block is also shown, and FetchLocation fills it after a
                        // point is picked.
                        updateLocationPicker.setVisibility(View.VISIBLE);
                        updateLocationPicker.setHint("Area, Zone");
                        locationPicker.setVisibility(View.VISIBLE);

                        address_lyt.setVisibility(View.VISIBLE);

                        break;

                    case "pricelist":

                        priceListSpinner.setVisibility(View.VISIBLE);
                        break;

                    case "contact_details":

                        contact_lyt.setVisibility(View.VISIBLE);

                        // Each action object enables the first field it names, checked in the
                        // order email, phone, contact_name, outlet_name, and may replace that
                        // field's label with its text. The watchers keep the typed text in the
                        // adapter fields the submit handler checks.
                        try {
                            JSONObject contactDetails = crConfig.getJSONObject(returnedType);
                            JSONArray actions = contactDetails.getJSONArray("actions");
                            emailID.setVisibility(View.GONE);
                            emailLabel.setVisibility(View.GONE);
                            contactName.setVisibility(View.GONE);
                            contactNameLabel.setVisibility(View.GONE);
                            contactNumber.setVisibility(View.GONE);
                            contactNumberLabel.setVisibility(View.GONE);
                            outletName.setVisibility(View.GONE);
                            outletNameLabel.setVisibility(View.GONE);
                            for(int i=0;i<actions.length();i++){
                                JSONObject actionObj = actions.getJSONObject(i);

                                if (actionObj.has("email")){
                                    emailID.setVisibility(View.VISIBLE);
                                    emailLabel.setVisibility(View.VISIBLE);
                                    if(!actionObj.getString("email").equals("null")){
                                        emailLabel.setText(actionObj.getString("email"));
                                    }
                                    emailID.addTextChangedListener(new TextWatcher() {
                                        @Override
                                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                        }

                                        @Override
                                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                                            emailIDValue = s.toString();

                                        }

                                        @Override
                                        public void afterTextChanged(Editable s) {

                                        }
                                    });
                                }
                                else if (actionObj.has("phone")){
                                    contactNumber.setVisibility(View.VISIBLE);
                                    contactNumberLabel.setVisibility(View.VISIBLE);
                                    if(!actionObj.getString("phone").equals("null")){
                                        contactNumberLabel.setText(actionObj.getString("phone"));
                                    }
                                    contactNumber.addTextChangedListener(new TextWatcher() {
                                        @Override
                                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                        }

                                        @Override
                                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                                            phoneValue = s.toString();
                                        }

                                        @Override
                                        public void afterTextChanged(Editable s) {

                                        }
                                    });
                                }
                                else if (actionObj.has("contact_name")){
                                    contactName.setVisibility(View.VISIBLE);
                                    contactNameLabel.setVisibility(View.VISIBLE);
                                    if(!actionObj.getString("contact_name").equals("null")){
                                        contactNameLabel.setText(actionObj.getString("contact_name"));
                                    }
                                    contactName.addTextChangedListener(new TextWatcher() {
                                        @Override
                                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                        }

                                        @Override
                                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                                            contactNameValue = s.toString();
                                        }

                                        @Override
                                        public void afterTextChanged(Editable s) {

                                        }
                                    });
                                }
                                else if (actionObj.has("outlet_name")){
                                    outletName.setVisibility(View.VISIBLE);
                                    outletNameLabel.setVisibility(View.VISIBLE);
                                    if(!actionObj.getString("outlet_name").equals("null")){
                                        outletNameLabel.setText(actionObj.getString("outlet_name"));
                                    }
                                    outletName.addTextChangedListener(new TextWatcher() {
                                        @Override
                                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                        }

                                        @Override
                                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                                            retailerNameValue = s.toString();
                                        }

                                        @Override
                                        public void afterTextChanged(Editable s) {

                                        }
                                    });
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;

                    case "tax_details":

                        tax_lyt.setVisibility(View.VISIBLE);
                    // An action with gst shows the GST box and may relabel it, and an action with
                    // tax_code shows the tax code box. Boxes with no matching action stay hidden
                    // and are left out of the request.
                    try {
                        JSONObject taxDetails = crConfig.getJSONObject(returnedType);
                        JSONArray actions = taxDetails.getJSONArray("actions");
                        gstID.setVisibility(View.GONE);
                        taxLabel.setVisibility(View.GONE);
                        taxCode.setVisibility(View.GONE);
                        for(int i=0;i<actions.length();i++){
                            JSONObject actionObj = actions.getJSONObject(i);

                            if (actionObj.has("gst")){
                                gstID.setVisibility(View.VISIBLE);
                                taxLabel.setVisibility(View.VISIBLE);
                                if(!actionObj.getString("gst").equalsIgnoreCase("null")){
                                    taxLabel.setText(actionObj.getString("gst"));
                                }

                            }
                            else if (actionObj.has("tax_code")){
                                taxCode.setVisibility(View.VISIBLE);

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                        break;

                    case "change_beat":

                        beatSpinner.setVisibility(View.VISIBLE);
                        break;

                    case "closure":

                        break;
                    case "others":

                        // Finds the config entry whose field_name equals the chosen label,
                        // ignoring case; the last match wins. A json field shows a spinner built
                        // from the JSON array text in field_value, a numeric field a number
                        // keyboard, and any other field plain text with the field name as hint.
                        try{
                            JSONArray othersDetails = crConfig.getJSONArray("others");
                            selectedObj = null;
                            for(int i =0 ; i<othersDetails.length();i++){
                                JSONObject object = othersDetails.getJSONObject(i);
                                if(object.getString("field_name").equalsIgnoreCase(label)){
                                    selectedObj = object;
                                }
                            }
                            if(selectedObj == null || !selectedObj.has("field_type")){
                                Toast.makeText(context, "Configuration Issue. Kindly check with support team.", Toast.LENGTH_SHORT).show();
                            }
                            else if (selectedObj.getString("field_type").equalsIgnoreCase("json")) {
                                othersSpinner.setVisibility(View.VISIBLE);
                                othersValue.setVisibility(View.GONE);
                                if(selectedObj.has("field_value")){
                                    JSONArray jsonArray = new JSONArray(selectedObj.getString("field_value"));
                                    final List<SpinnerObject> othersListObj = new ArrayList<>();
                                    try{
                                        for(int i=0; i<jsonArray.length();i++) {
                                            othersListObj.add(new SpinnerObject(i, jsonArray.getString(i)));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    ArrayAdapter<SpinnerObject> pAdapter = new ArrayAdapter<SpinnerObject>(context,R.layout.spinner_item_newui, othersListObj);
                                    othersSpinner.setAdapter(pAdapter);
                                    othersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                            newOthersValue = othersListObj.get(position).getValue();
                                        }
                                        public void onNothingSelected(AdapterView<?> arg0) { }
                                    });
                                }
                            }
                            else {
                                if(selectedObj.getString("field_type").equalsIgnoreCase("numeric")){
                                    othersValue.setInputType(InputType.TYPE_CLASS_NUMBER);
                                }
                                else {
                                    othersValue.setInputType(InputType.TYPE_CLASS_TEXT);
                                }
                                othersSpinner.setVisibility(View.GONE);
                                othersValue.setVisibility(View.VISIBLE);
                                othersValue.setHint(selectedObj.getString("field_name"));

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // "others" requests are submitted without the comments field
                        comments.setVisibility(View.GONE);

                        break;
                    case "program_type":
                        programTypeSpinner.setVisibility(View.VISIBLE);
                        retailerTypeLayout.setVisibility(View.VISIBLE);
                        break;
                    case "allowed_actions":
                        // Both spinners share one No Change, Enable, Disable list, and the
                        // selected position is written straight into selectedReturnValue or
                        // selectedReplaceValue. Only spinners named by an action are shown.
                        try{
                            JSONObject allowedActions = crConfig.getJSONObject("allowed_actions");
                            JSONArray actions = allowedActions.getJSONArray("actions");
                            returnSpinner.setVisibility(View.GONE);
                            replaceSpinner.setVisibility(View.GONE);
                            returnTv.setVisibility(View.GONE);
                            replaceTv.setVisibility(View.GONE);
                            for(int i=0;i<actions.length();i++){
                                JSONObject allowedActionsObj = actions.getJSONObject(i);
                                final List<SpinnerObject> statusForValues = new ArrayList<>();
                                statusForValues.add(new SpinnerObject(0, "No Change"));
                                statusForValues.add(new SpinnerObject(1, "Enable"));
                                statusForValues.add(new SpinnerObject(2, "Disable"));
                                if(allowedActionsObj.has("return")){
                                    ArrayAdapter<SpinnerObject> returnAdapter = new ArrayAdapter<SpinnerObject>(context,R.layout.spinner_item_newui, statusForValues);
                                    returnSpinner.setAdapter(returnAdapter);
                                    returnSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                        @Override
                                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                            selectedReturnValue = position;
                                        }

                                        @Override
                                        public void onNothingSelected(AdapterView<?> parent) {

                                        }
                                    });
                                    returnSpinner.setVisibility(View.VISIBLE);
                                    returnTv.setVisibility(View.VISIBLE);
                                    if(!allowedActionsObj.getString("return").equalsIgnoreCase("null")){
                                        returnTv.setText(allowedActionsObj.getString("return"));
                                    }
                                }
                                else if(allowedActionsObj.has("replace")){
                                    replaceSpinner.setVisibility(View.VISIBLE);
                                    replaceTv.setVisibility(View.VISIBLE);
                                    if(!allowedActionsObj.getString("replace").equalsIgnoreCase("null")){
                                        replaceTv.setText(allowedActionsObj.getString("replace"));
                                    }
                                    ArrayAdapter<SpinnerObject> replaceAdapter = new ArrayAdapter<SpinnerObject>(context,R.layout.spinner_item_newui, statusForValues);
                                    replaceSpinner.setAdapter(replaceAdapter);
                                    replaceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                        @Override
                                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                            selectedReplaceValue = position;
                                        }
                                        @Override
                                        public void onNothingSelected(AdapterView<?> parent) {

                                        }
                                    });
                                }
                            }
                        }
                        catch (JSONException e){
                            e.printStackTrace();
                        }
                        allowedActionsLayout.setVisibility(View.VISIBLE);
                        comments.setVisibility(View.VISIBLE);
                        break;

                    case "classification":

                        // Each action shows the outlet type spinner or the class type spinner. The
                        // submit branch reads this visibility to decide which current values go
                        // into val1.
                        try{
                            JSONObject allowedActions = crConfig.getJSONObject("classification");
                            JSONArray actions = allowedActions.getJSONArray("actions");
                            outletTypeSpinner.setVisibility(View.GONE);
                            classType.setVisibility(View.GONE);
                            for(int i=0;i<actions.length();i++){
                                JSONObject allowedActionsObj = actions.getJSONObject(i);

                                if(allowedActionsObj.has("outlet_type")){
                                    outletTypeSpinner.setVisibility(View.VISIBLE);
                                }
                                else if(allowedActionsObj.has("class_type")){
                                    classType.setVisibility(View.VISIBLE);
                                }

                            }

                        }
                        catch (JSONException e){
                            e.printStackTrace();
                        }
                        classification_lyt.setVisibility(View.VISIBLE);
                        break;

                    // The question text reflects the current flag, matching the submit branch that
                    // always requests the opposite value.
                    case "preorder":
                        comments.setVisibility(View.VISIBLE);

                        einvoiceText.setVisibility(View.VISIBLE);

                        boolean hasPurchaseOrder = false;
                        if(retailerRow.hasField("has_purchase_order")){
                            hasPurchaseOrder = retailerRow.getBoolean("has_purchase_order");
                        }

                        if(hasPurchaseOrder){
                            einvoiceText.setText("Do you want to disable Purchase order for this outlet?");
                        }
                        else{einvoiceText.setText("Do you want to Enable Purchase Order for this outlet?");}
                        break;

                    case "einvoice":
                        comments.setVisibility(View.VISIBLE);

                        einvoiceText.setVisibility(View.VISIBLE);

                        boolean hasEInvoice = false;
                        if(retailerRow.hasField("has_einvoice")){
                            hasEInvoice = retailerRow.getBoolean("has_einvoice");
                        }

                        if(hasEInvoice){
                            einvoiceText.setText("Do you want to disable E-Invoice for this outlet?");
                        }
                        else{einvoiceText.setText("Do you want to Enable E-Invoice for this outlet?");}
                        break;
                    // Reached for the "0" placeholder or any unlisted key. It hides every input,
                    // comments included, while the submit button stays visible.
                    default:
                        creditLimit.setVisibility(View.GONE);
                        oldCreditLimit.setVisibility(View.GONE);
                        updateLocationPicker.setVisibility(View.GONE);
                        locationPicker.setVisibility(View.GONE);
                        address_lyt.setVisibility(View.GONE);

                        priceListSpinner.setVisibility(View.GONE);
                        contact_lyt.setVisibility(View.GONE);
                        tax_lyt.setVisibility(View.GONE);
                        beatSpinner.setVisibility(View.GONE);
                        classification_lyt.setVisibility(View.GONE);
                        allowedActionsLayout.setVisibility(View.GONE);
                        programTypeSpinner.setVisibility(View.GONE);
                        retailerTypeLayout.setVisibility(View.GONE);
                        comments.setVisibility(View.GONE);
                        einvoiceText.setVisibility(View.GONE);
                        break;
                }
            }


            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // Focusable so the text inputs inside the popup can receive keyboard input.
        popupWindow.setFocusable(true);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
            }
        });

        // Same dimming and deferred centring as the approval popup; the dismiss listener above
        // clears the dim.
        new AppScope(context).main().mainframe.getForeground().setAlpha(220);

        new AppScope(context).main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(
                        new AppScope(context).main().mDrawerLayout,
                        Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Opens the LocationPicker dialog centred on the given coordinates. It targets parentFragment
     * with request code 498, so the picked point is delivered to that fragment rather than to this
     * adapter.
     */
    public void showLocationPickerDialog(double partnerLat, double partnerLong) {
        int beat_plan_id = 0;
        if (bundle.containsKey("beat_plan_id")) {
            beat_plan_id = bundle.getInt("beat_plan_id");
        }
        LocationPicker locationPicker = new LocationPicker(partnerLat, partnerLong, true);
        locationPicker.setTargetFragment(parentFragment, 498);
        locationPicker.show(new AppScope(context).main().getSupportFragmentManager(), "LocationPicker");
    }

    /**
     * Reverse-geocodes picked coordinates in the background and writes the result into the
     * location_with_address inputs and the adapter's address fields. It keeps its own copy of the
     * context and coordinates.
     */
    public class FetchLocation extends AsyncTask<String, String, String> {
        Context context;
        double latitude, longitude;
        boolean getAddress;

        public FetchLocation(Context context, double latitude, double longitude, boolean getAddress) {
            this.context = context;
            this.latitude = latitude;
            this.longitude = longitude;
            this.getAddress = getAddress;
            this.address = null;
        }

        OEDialog pdialog = null;
        private Address address;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

                // A cancelable progress dialog is shown during the lookup and dismissed at the end
                // of onPostExecute.
                pdialog = new OEDialog(new AppScope(context).context(), false, "Fetching Location Details from Google");
                pdialog.setCancelable(true);
            pdialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            // Any exception becomes a null address, and its message becomes the result string that
            // onPostExecute compares with location_internet_failed.
            try {
                address = LocationTracker.getLocationAddress(context, latitude, longitude);
                return "success";
            } catch (Exception e) {
                address = null;
                return e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (address != null) {

                try {

                    // Cleared first so values from an earlier lookup cannot leak into this request
                    // when the new address lacks them.
                    city = "";
                    zipcode = "";
                    area = "";
                    zone = "";

                    new ResZoneDB(context);
                    new ResAreaDB(context);

                    // state, country and city are taken directly from the address and may be null
                    // when the geocoder has no value.
                    state = address.getAdminArea();
                    country = address.getCountryName();
                    city = address.getLocality();

                    // Zone preference: sub-admin area, then admin area, then unassigned. The
                    // picker text is read back into zone before the area is appended.
                    if (address.getSubAdminArea() != null && !address.getSubAdminArea().equalsIgnoreCase("")) {
                        updateLocationPicker.setText(address.getSubAdminArea());
                    } else if (address.getAdminArea() != null && !address.getAdminArea().equalsIgnoreCase("")) {
                        updateLocationPicker.setText(address.getAdminArea());
                    } else {
                        updateLocationPicker.setText("unassigned");
                    }
                    zone = updateLocationPicker.getText().toString();

                    // Area prefers sub-locality over locality and is appended after a comma. For
                    // example, zone North District and sub-locality Market Road give the picker
                    // text North District,Market Road.
                    if (address.getSubLocality() != null && !address.getSubLocality().equalsIgnoreCase("")) {
                        if (!zone.equalsIgnoreCase("")) {
                            updateLocationPicker.setText(zone + "," + address.getSubLocality());
                        } else {
                            updateLocationPicker.setText(address.getSubLocality());
                        }
                        area = address.getSubLocality();
                    } else if (address.getLocality() != null && !address.getLocality().equalsIgnoreCase("")) {
                        if (!zone.equalsIgnoreCase("")) {
                            updateLocationPicker.setText(zone + "," + address.getLocality());
                        } else {
                            updateLocationPicker.setText(address.getLocality());
                        }
                        area = address.getLocality();
                    }

                    // City and zip boxes are filled only when a postal code exists. Without one,
                    // the zip box is cleared and the city box keeps its previous text.
                    if (address.getPostalCode() != null && !address.getPostalCode().equalsIgnoreCase("")) {
                        zipcode = address.getPostalCode();
                        txt_city.setText(city);
                        txt_zipcode.setText(zipcode);
                    } else {
                        txt_zipcode.setText("");
                    }

                    Bundle bundle = address.getExtras();
                    if(bundle != null && bundle.containsKey("webapi") && bundle.getBoolean("webapi")){
                        if(address.getAddressLine(0) != null){
                            txt_street.setText(address.getAddressLine(0));
                        }else{
                            txt_street.setText("");
                        }
                        if(address.getAddressLine(1) != null && !address.getAddressLine(1).equalsIgnoreCase("")){
                            txt_street2.setText(address.getAddressLine(1));
                        }
                        else if(address.getAddressLine(2) != null && !address.getAddressLine(2).equalsIgnoreCase("")){
                            txt_street2.setText(address.getAddressLine(2));
                        }else{
                            txt_street2.setText("");
                        }
                    }
                    else{
                        String streetAddress = address.getAddressLine(0);
                        if (address.getCountryName() != null) {
                            streetAddress = streetAddress.replace(address.getCountryName(), "").replaceAll("  ", "").replaceAll(", ,", "").replaceAll(",,", "").replaceAll(", $", "").replaceAll(",$", "");
                        }
                        if (address.getPostalCode() != null) {
                            streetAddress = streetAddress.replace(address.getPostalCode(), "").replaceAll("  ", "").replaceAll(", ,", "").replaceAll(",,", "").replaceAll(", $", "").replaceAll(",$", "");
                        }
                        if (address.getAdminArea() != null) {
                            streetAddress = streetAddress.replace(address.getAdminArea(), "").replaceAll("  ", "").replaceAll(", ,", "").replaceAll(",,", "").replaceAll(", $", "").replaceAll(",$", "");
                        }
                        if (address.getSubAdminArea() != null) {
                            streetAddress = streetAddress.replace(address.getSubAdminArea(), "").replaceAll("  ", "").replaceAll(", ,", "").replaceAll(",,", "").replaceAll(", $", "").replaceAll(",$", "");
                        }
                        if (address.getLocality() != null) {
                            streetAddress = streetAddress.replace(address.getLocality(), "").replaceAll("  ", "").replaceAll(", ,", "").replaceAll(",,", "").replaceAll(", $", "").replaceAll(",$", "");
                        }
                        if (address.getSubLocality() != null) {
                            streetAddress = streetAddress.replace(address.getSubLocality(), "").replaceAll("  ", "").replaceAll(", ,", "").replaceAll(",,", "").replaceAll(", $", "").replaceAll(",$", "");
                            // The sub-locality is removed from street 1 and placed in street 2
                            // instead.
                            txt_street2.setText(address.getSubLocality());
                        }
                        txt_street.setText(streetAddress);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    updateLocationPicker.setText("Location Unavailable");
                }
            } else {
                // On a failed lookup, the street 2 and zip boxes are cleared. The picker shows
                // Location Unavailable unless the result is location_internet_failed, in which
                // case the picker is left empty.
                txt_street2.setText("");
                if (!"location_internet_failed".equalsIgnoreCase(result)) {
                    updateLocationPicker.setText("Location Unavailable");
                } else {
                    updateLocationPicker.setText("");
                }
                txt_zipcode.setText("");
            }

            // A pick of exactly 0,0 triggers an invalid-location warning, whatever the lookup
            // returned, before the progress dialog closes.
            if (latitude == 0.0d && longitude == 0.0d) {
                BaseFragment.ShowAlertDialog(context, "Invalid Location", "Failed to fetch address. Try moving the marker around!");
            }
            pdialog.dismiss();
            super.onPostExecute(result);
        }
    }

}
