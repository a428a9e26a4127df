/*
 * Shows the planned visits of the current user's team members as a list of cards, narrowed to one
 * partner or lead when the fragment gets arguments. LoadData passes the arguments to fetchData,
 * which queries VisitsDB newest planned_time first and keeps only visits whose linked record is
 * found in the local table chosen by partner_type. CreateListItemView looks that record up again
 * to fill a card and sets a click that opens the matching detail fragment. The bundle field,
 * captured in onCreateView, is shared by fetchData, LoadData and the back handler. The Sync menu
 * button and raiseSyncFinish both end by calling RefreshPage.
 */
package com.renroza.salesdiary.visits;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.cardview.widget.CardView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.distributor.ConfigurableDistributorActionDialog;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.influencer.InfluencerDetails;
import com.renroza.salesdiary.influencer.InfluencersDB;
import com.renroza.salesdiary.lead.LeadDetails;
import com.renroza.salesdiary.leads.LeadsDB;
import com.renroza.salesdiary.master.PartnerTypeDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.projects.ProjectDetails;
import com.renroza.salesdiary.projects.ProjectsDB;
import com.renroza.salesdiary.retailer.ConfigurableRetailerActionsFragment;
import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class VisitsList extends BaseTabLayoutFragment {
    public static final String TAG = "VisitsList";

    /**
     * Fragment arguments, read again on every onCreateView. Null means the unscoped list. When
     * present, it must carry partner_type and partner_id for fetchData, and it changes where Back
     * goes.
     */
    Bundle bundle;
    CardView button_layout_cardview,button_layout_cardview_top;
    public static int UpdatedRecords=0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any exception during setup shows a generic alert, and whatever mView holds at that point
        // is returned.
        try {
            bundle = getArguments();
            // mView is kept between calls. Only the first call builds the layout, listeners, back
            // handler and menu; later calls just reload the list through RefreshPage.
            if (mView == null) {
                ShowAlldataInSeperateTab(true);
                EnableAsyncPageLoad(true);
                mView = super.onCreateView(inflater, container, savedInstanceState);

                setHasOptionsMenu(true);

                setFragmentTitle();

                // The list view is looked up only if it has not already been set.
                if (mSearcListView == null)
                    mSearcListView = mView.findViewById(R.id.search_Listview);

                mSearcListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Indexes mFilteredDataList, not the full data list, so the position
                        // matches the rows currently shown after a search filter.
                        onListViewItemClicked(mFilteredDataList.get(position));
                    }
                });


                // Back first closes an open search layout. Otherwise the handler clears itself
                // with setOnBackPressed(null, null) before navigating, so the next Back press is
                // not caught again. With no arguments it goes to the home fragment; with arguments
                // it does a normal back to the calling screen.
                scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        if(IsSearchVisible()!=View.GONE)
                            hideOffScreenSearchLayout();
                        else{
                            if(bundle==null) {
                                scope.main().setOnBackPressed(null, null);
                                scope.main().startHomeFragment();
                            }else{
                                scope.main().setOnBackPressed(null, null);
                                scope.main().onBackPressed();
                            }
                        }
                    }
                }, requireActivity());


                // Adds the Sync entry to the menu once, during first-time setup.
                SetAditionalMenuButton();
            }
            else {
                RefreshPage();
            }

        }catch (Exception ex){
            BaseFragment.ShowAlertDialog(getActivity(),"Oops!","Something went wrong . . .contact support team !");
        }

        return mView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void SetAditionalMenuButton()
    {
        // initMenuFragment is called before AddMenuButton so the button has a menu to be added to.
        initMenuFragment();

        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {

                        // The first callable syncs visits through VisitsDB.PerformSyncData with
                        // false as its second argument. The second callable reloads the list, so
                        // new data shows once the sync step has run.
                        BaseFragment.PerformAsyncTask(getActivity(), "Syncing Visits . . . ", new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                VisitsDB.PerformSyncData(mContext, false);
                                return null;
                            }
                        }, new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                RefreshPage();
                                return null;
                            }
                        });

                }
                catch (Exception ex)
                {
                    // An error raised while starting the task is only logged. The menu is still
                    // closed below.
                    ex.printStackTrace();
                    BaseFragment.aLog.error(ex);
                }
                closeMenuFragment();
            }
        });
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // Gives the base fragment a new VisitsDB bound to the given context.
        return new VisitsDB(context);
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // This screen adds no drawer entries.
        return new ArrayList<>();
    }

    @Override
    public void LoadData() throws Exception {
        // Passes the stored arguments, so a scoped list reloads the same partner's visits on every
        // refresh.
        setDataList(fetchData(bundle));
    }

    @Override
    public View CreateListItemView(View convertView, final OEDataRow row) {
        // obj starts as an empty row, not null. A visit whose partner_type matches no branch still
        // reaches the fill block below; only a lookup that returns null skips it.
        OEDataRow obj = new OEDataRow();
        ViewHolder holder;

        try {

            // The card_retailer layout is inflated only when there is no view to reuse. The
            // ViewHolder is attached as its tag.
            if (convertView == null)
            {
                LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.card_retailer, null);
                holder = new ViewHolder();
                convertView.setTag(holder);
            }

            // Every child view is looked up again on each call, recycled or not, so the holder
            // always points at this view's children.
            holder = (ViewHolder) convertView.getTag();
            holder.orderFreqIcon = convertView.findViewById(R.id.orderFreqIcon);
            holder.orderFreqText = convertView.findViewById(R.id.orderFreqText);
            holder.divider = convertView.findViewById(R.id.divider);
            holder.retailer_card_view = convertView.findViewById(R.id.retailer_card_view);
            holder.tvSequenceNo = convertView.findViewById(R.id.tvSequenceNo);
            holder.retailerName = convertView.findViewById(R.id.tvRetailerName);
            holder.tvRetailerId = convertView.findViewById(R.id.tvRetailerId);
            holder.expRevenue = convertView.findViewById(R.id.expRevenue);
            holder.tvRetailerClass = convertView.findViewById(R.id.tvRetailerClass);
            holder.tvOutletType = convertView.findViewById(R.id.tvOutletType);
            holder.tvProgramType = convertView.findViewById(R.id.tvProgramType);
            holder.tvTarget = convertView.findViewById(R.id.tvTarget);
            holder.lastOrderValue = convertView.findViewById(R.id.lastOrderValue);
            holder.lastOrderText = convertView.findViewById(R.id.lastOrderText);
            holder.productivityPercent = convertView.findViewById(R.id.productivityPercent);
            holder.orderFreqValue = convertView.findViewById(R.id.orderFreqValue);
            holder.tvDescription = convertView.findViewById(R.id.tvDescription);
            holder.tvDistance = convertView.findViewById(R.id.tvDistance);
            holder.tvRetailerAddress = convertView.findViewById(R.id.tvRetailerAddress);
            holder.tvAuthorize = convertView.findViewById(R.id.tvAuthorize);
            holder.indicator1 = convertView.findViewById(R.id.indicator1);
            holder.indicator2 = convertView.findViewById(R.id.indicator2);
            holder.indicator3 = convertView.findViewById(R.id.indicator3);
            holder.indicator4 = convertView.findViewById(R.id.indicator4);
            holder.indicator5 = convertView.findViewById(R.id.indicator5);
            holder.indicator6 = convertView.findViewById(R.id.indicator6);
            holder.layoutAmount = convertView.findViewById(R.id.layoutAmount);
            holder.tvAmount = convertView.findViewById(R.id.tvAmount);
            holder.tvGreenCall = convertView.findViewById(R.id.tvGreenCall);
            holder.layoutProgramType = convertView.findViewById(R.id.layoutProgramType);
            holder.tvStatus = convertView.findViewById(R.id.tvStatus);
            holder.layoutStatus = convertView.findViewById(R.id.layoutStatus);
            holder.layoutPendingDelivery = convertView.findViewById(R.id.layoutPendingDelivery);
            holder.parentCard = convertView.findViewById(R.id.parentCard);
            holder.outletTypeIndicator = convertView.findViewById(R.id.outletTypeIndicator);
            holder.note_txv = convertView.findViewById(R.id.note_txv);
            holder.key_outlet = convertView.findViewById(R.id.key_outlet);
            holder.keyOutletText = convertView.findViewById(R.id.keyOutletText);
            holder.smartBeatValuesLayout = convertView.findViewById(R.id.smartBeatValuesLayout);
            holder.saleHistoryLayout = convertView.findViewById(R.id.saleHistoryLayout);
            holder.tvAchieved = convertView.findViewById(R.id.tvAchieved);
            holder.layoutPC = convertView.findViewById(R.id.layoutPC);
            holder.tvMonthlyTargetText = convertView.findViewById(R.id.tvMonthlyTargetText);
            holder.tvAchievementText = convertView.findViewById(R.id.tvAchievementText);
            holder.progressPC = convertView.findViewById(R.id.progressPC);
            holder.layoutProductivity = convertView.findViewById(R.id.layoutProductivity);

            // Chooses the table from partner_type, ignoring case, with the same mapping as
            // fetchData. "leads" and "sale" are looked up by lead_id; retailer, influencer,
            // project and supplier by partner_id.
            if (row.hasField("partner_type")) {
                if (row.getString("partner_type").equalsIgnoreCase("retailer")) {
                    RetailerDB retailerDB = new RetailerDB(mContext);
                    obj = retailerDB.select(row.getInt("partner_id"));
                } else if (row.getString("partner_type").equalsIgnoreCase("influencer")) {
                    InfluencersDB influencersDB = new InfluencersDB(mContext);
                    obj = influencersDB.select(row.getInt("partner_id"));
                } else if (row.getString("partner_type").equalsIgnoreCase("project")) {
                    ProjectsDB projectsDb = new ProjectsDB(mContext);
                    obj = projectsDb.select(row.getInt("partner_id"));
                }
                else if (row.getString("partner_type").equalsIgnoreCase("leads") || row.getString("partner_type").equalsIgnoreCase("sale")) {
                    LeadsDB leadsDb = new LeadsDB(mContext);
                    obj = leadsDb.select(row.getInt("lead_id"));
                }
                else if (row.getString("partner_type").equalsIgnoreCase("supplier")) {
                    DistributorDB supplierDB = new DistributorDB(mContext);
                    obj = supplierDB.select(row.getInt("partner_id"));
                }
            }

            if (obj != null) {

                boolean is_landmark = false;

                if (obj.hasField("is_landmark")) {
                    is_landmark = obj.getBoolean("is_landmark");
                }



                // The pending-delivery banner shows only for a count above zero. A missing field
                // hides it too.
                if (obj.hasField("pending_delivery")) {
                    if (obj.getInt("pending_delivery") > 0)
                        holder.layoutPendingDelivery.setVisibility(View.VISIBLE);
                    else
                        holder.layoutPendingDelivery.setVisibility(View.GONE);
                } else {
                    holder.layoutPendingDelivery.setVisibility(View.GONE);
                }

                holder.tvSequenceNo.setText(obj.getString("sequence"));
                // The title joins the record name with the display day of the visit's
                // planned_time, e.g. name " - " day.
                holder.retailerName.setText(obj.getString("name") + " - " + OEDate.getDisplayDay(row.getString("planned_time")));

                // Landmark records hide the last-order label. Others get "Last " plus the
                // configured order label.
                if (!is_landmark) {
                    holder.lastOrderText.setText("Last " + LabelConfigModel.SecondaryNewOrder + " : ");
                    holder.lastOrderText.setVisibility(View.VISIBLE);
                } else
                    holder.lastOrderText.setVisibility(View.GONE);


                // The class badge is shown uppercased only when the record has class_type.
                if (!obj.hasField("class_type"))
                    holder.tvRetailerClass.setVisibility(View.GONE);
                else {
                    holder.tvRetailerClass.setText(obj.getString("class_type").toUpperCase());
                    holder.tvRetailerClass.setVisibility(View.VISIBLE);
                }


                String retailer_type_name = "";


                // These parts of the shared retailer card are hidden because a visit card has no
                // values for them.
                holder.tvAchieved.setVisibility(View.GONE);
                holder.layoutPC.setVisibility(View.GONE);


                // A "leads" visit takes the lead record's own type. Other records resolve the
                // retailer_type many2one through PartnerTypeDB and use its name. Both are
                // uppercased; with neither field the label stays empty.
                if (row.getString("partner_type").equalsIgnoreCase("leads") && obj.hasField("type"))
                    retailer_type_name = obj.getString("type").toUpperCase();
                else if (obj.hasField("retailer_type")) {

                    retailer_type_name = new PartnerTypeDB(mContext).select(obj.getM2ORecord("retailer_type").getID()).getString("name").toUpperCase();
                }
                // Leads show their partner type in front of the lead type
                if (retailer_type_name.equalsIgnoreCase("lead") && obj.hasField("partner_type_id")) {
                    OEDataRow partner_type_row = obj.getM2ORecord("partner_type_id").browse();
                    if (partner_type_row != null)
                        if (partner_type_row.hasField("type"))
                            retailer_type_name = OEDataRow.capitalizeEveryWord(partner_type_row.getString("type")) + " - " + retailer_type_name;
                }
                // Program type, outlet indicator and status rows of the card are always hidden for
                // visits.
                holder.tvOutletType.setText(retailer_type_name);
                holder.layoutProgramType.setVisibility(View.GONE);

                holder.tvProgramType.setVisibility(View.GONE);

                holder.outletTypeIndicator.setVisibility(View.GONE);
                holder.layoutStatus.setVisibility(View.GONE);

                // The visit's purpose fills the target line; without it the line is blanked, so a
                // recycled view keeps no old text.
                if (row.hasField("purpose"))
                    holder.tvTarget.setText(row.getString("purpose"));
                else
                    holder.tvTarget.setText("");


                // The address joins street, street2 and the area name with " , ", adding the
                // separator only after a non-empty start. Example: street "MG Road", no street2,
                // area "Indiranagar" gives "MG Road , Indiranagar".
                String address = "";
                if (obj.hasField("street")) {
                    address += obj.getString("street");
                }

                if (obj.hasField("street2")) {
                    if (address.equals(""))
                        address += obj.getString("street2");
                    else {
                        address += " , " + obj.getString("street2");
                    }
                }

                // The area is added only when the field exists, the many2one and its value are
                // non-null, browse returns a row, and that row has a name.
                OEM2ORecord m2OEM2ORecord = obj.getM2ORecord("area_id");
                if (obj.hasField("area_id")) {
                    if (m2OEM2ORecord != null && obj.getM2ORecord("area_id").getValue() != null) {
                        OEDataRow areaRow = obj.getM2ORecord("area_id").browse();
                        if (areaRow != null) {
                            if (areaRow.hasField("name")) {

                                if (address.equals(""))
                                    address += areaRow.getString("name");
                                else {
                                    address += " , " + areaRow.getString("name");
                                }
                            }
                        }
                    }
                }
                holder.tvRetailerAddress.setText(address);

                // Shows the key-outlet badge with the configured label in upper case.
                if(obj.getBoolean("key_outlet")){
                    holder.key_outlet.setVisibility(View.VISIBLE);
                    holder.keyOutletText.setText(LabelConfigModel.KeyOutlet.toUpperCase());
                }
                else{
                    holder.key_outlet.setVisibility(View.GONE);
                }

                // visit_status is matched exactly, with case. "Ordered" shows the order_taken
                // amount; "Zero Sales" shows activity_name in tvAuthorize. Both colour tvDistance
                // pink. Any other status uses gray and hides both.
                if(obj.getString("visit_status").equals("Ordered")){
                    holder.layoutAmount.setVisibility(View.VISIBLE);
                    holder.tvAmount.setText(obj.getString("order_taken"));
                    holder.tvAuthorize.setVisibility(View.GONE);
                    holder.tvDistance.setTextColor(mContext.getResources().getColor(R.color.colorPink));
                    holder.tvGreenCall.setVisibility(View.GONE);
                }else if(obj.getString("visit_status").equals("Zero Sales")){
                    holder.tvAuthorize.setText(obj.getString("activity_name"));
                    holder.tvDistance.setTextColor(mContext.getResources().getColor(R.color.colorPink));
                    holder.layoutAmount.setVisibility(View.GONE);
                    holder.tvAuthorize.setVisibility(View.VISIBLE);
                    holder.tvGreenCall.setVisibility(View.GONE);
                }else{
                    holder.tvDistance.setTextColor(mContext.getResources().getColor(R.color.colorGray));
                    holder.layoutAmount.setVisibility(View.GONE);
                    holder.tvAuthorize.setVisibility(View.GONE);
                    holder.tvGreenCall.setVisibility(View.GONE);
                }

                // Smart-beat values, divider and order-frequency parts are always hidden on visit
                // cards.
                holder.smartBeatValuesLayout.setVisibility(View.GONE);
                holder.divider.setVisibility(View.GONE);
                holder.orderFreqValue.setVisibility(View.GONE);
                holder.orderFreqText.setVisibility(View.GONE);
                holder.orderFreqIcon.setVisibility(View.GONE);


                // Opens the detail screen for the linked record. Retailers get the key
                // "retailer_id"; the other types get "id". Lead and sale visits pass lead_id
                // instead of partner_id.
                holder.retailer_card_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (row.hasField("partner_type")) {
                            if (row.getString("partner_type").equalsIgnoreCase("retailer")) {
                                // A new local Bundle, so the fragment's own arguments field is
                                // left unchanged.
                                Bundle bundle = new Bundle();
                                bundle.putInt("retailer_id", row.getInt("partner_id"));
                                new AppScope(mContext).main().startChildFragment(new ConfigurableRetailerActionsFragment(), bundle, true);
                            }
                            if (row.getString("partner_type").equalsIgnoreCase("supplier")) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("id", row.getInt("partner_id"));
                                new AppScope(mContext).main().startChildFragment(new ConfigurableDistributorActionDialog(), bundle, true);
                            } else if (row.getString("partner_type").equalsIgnoreCase("influencer")) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("id", row.getInt("partner_id"));
                                new AppScope(mContext).main().startChildFragment(new InfluencerDetails(), bundle, true);
                            } else if (row.getString("partner_type").equalsIgnoreCase("project")) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("id", row.getInt("partner_id"));
                                new AppScope(mContext).main().startChildFragment(new ProjectDetails(), bundle, true);
                            } else if (row.getString("partner_type").equalsIgnoreCase("leads") || row.getString("partner_type").equalsIgnoreCase("sale")) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("id", row.getInt("lead_id"));
                                new AppScope(mContext).main().startChildFragment(new LeadDetails(), bundle, true);
                            }
                        }
                    }
                });
                holder.saleHistoryLayout.setVisibility(View.GONE);



                // The badge depends on the sign of the interval for planned_time and on state. A
                // draft with a positive interval shows OVERDUE in pink; a draft with a negative
                // one shows UPCOMING in yellow. Otherwise the uppercased state is shown, primary
                // colour for draft and green for completed.
                int interval = OEDate.getIntervalFromDays(row.getString("planned_time"));
                if (interval > 0 && row.getString("state").equalsIgnoreCase("draft")) {
                    holder.tvRetailerId.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                    holder.tvRetailerId.setText("OVERDUE");
                } else if (interval < 0 && row.getString("state").equalsIgnoreCase("draft")) {
                    holder.tvRetailerId.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
                    holder.tvRetailerId.setText("UPCOMING");
                } else {
                    if (row.getString("state").equalsIgnoreCase("draft"))
                        holder.tvRetailerId.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
                    else if (row.getString("state").equalsIgnoreCase("completed"))
                        holder.tvRetailerId.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                    holder.tvRetailerId.setText(row.getString("state").toUpperCase());
                }


                holder.layoutProductivity.setVisibility(View.GONE);

                // The card is made visible only after a record was found and filled.
                holder.parentCard.setVisibility(View.VISIBLE);
            }

        } catch (Exception ex) {
            // Errors while filling are printed, and the partly filled view is still returned.
            ex.printStackTrace();
        }

        return convertView;
    }


    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        try {
            RefreshPage();
        } catch (Exception ex) {
            Toast.makeText(getActivity(), "Failed to refresh visit list !!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onListViewItemClicked(OEDataRow row) {


    }

    @Override
    public String setFragmentTitle() {
        // Title comes from the configurable label set, not a fixed string.
        return LabelConfigModel.Visits;
    }


    /**
     * Holds the child views of a card_retailer item and is stored as the item view's tag for
     * reuse.
     */
    public class ViewHolder{
        ImageView outletTypeIndicator,orderFreqIcon;
        RelativeLayout key_outlet;
        TextView tvSequenceNo, expRevenue, tvTarget, productivityPercent, lastOrderValue, lastOrderText, orderFreqValue, orderFreqText,tvDescription,tvProgramType,keyOutletText;
        TextView retailerName, tvRetailerId, tvRetailerClass, tvOutletType, tvDistance, tvRetailerAddress, tvAuthorize, tvOutlets, tvOutletCount,tvTotal;
        TextView tvline21,tvline22,tvline23,tvAmount,tvGreenCall,tvStatus,tvAchieved,tvMonthlyTargetText,tvAchievementText;
        LinearLayout layoutPC,layoutStatus,layoutProgramType,layoutAmount,smartBeatValuesLayout,saleHistoryLayout;
        Button btnReverse;
        CardView drag_card_view;
        CardView retailer_card_view;
        View indicator1, indicator2, indicator3, indicator4,indicator5,indicator6,divider;
        Context static_context;
        TextView note_txv;
        LinearLayout layoutPendingDelivery,parentCard,layoutProductivity;
        private RoundCornerProgressBar progressPC;

    }

    /**
     * Builds the visit query and drops visits with no local linked record. On any query error the
     * stack trace is printed and an empty list is returned.
     */
    private List<OEDataRow> fetchData(Bundle bundle) throws Exception {
        List<OEDataRow> list = new ArrayList<>();
        String query = "";
        try {
            if (bundle != null) {
                // With arguments present, partner_type must not be null. A null makes
                // equalsIgnoreCase throw, the catch below leaves the list empty, and no visits are
                // shown. "leads" filters on lead_id; every other type filters on partner_id.
                if(bundle.getString("partner_type").equalsIgnoreCase("leads"))
                    query += " and lead_id = " + bundle.getInt("partner_id");
                else
                    query += " and partner_id = " + bundle.getInt("partner_id");
            }

            // The members list is written out as text with its brackets removed. For example [5,
            // 9] becomes "5, 9", giving user_id in (5, 9), followed by any partner filter and
            // ordered newest planned_time first.
            list = new VisitsDB(mContext).selectRaw("user_id in (" + new ResUsersDB(mContext).getMembersList().toString().replace("[", "").replace("]", "") + ") "+query+" order by planned_time desc");

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Keep only visits whose partner or lead record exists locally
        List<OEDataRow> keptVisits = new ArrayList<>();

        // Same lookup mapping as CreateListItemView. Here obj starts as null, so a visit with no
        // partner_type, or an unmatched one, is dropped along with any visit whose record lookup
        // returns null.
        for (OEDataRow m : list) {
            OEDataRow obj=null;

            if (m.hasField("partner_type")) {
                if (m.getString("partner_type").equalsIgnoreCase("retailer")) {
                    RetailerDB retailerDB = new RetailerDB(mContext);
                    obj = retailerDB.select(m.getInt("partner_id"));
                } else if (m.getString("partner_type").equalsIgnoreCase("influencer")) {
                    InfluencersDB influencersDB = new InfluencersDB(mContext);
                    obj = influencersDB.select(m.getInt("partner_id"));
                } else if (m.getString("partner_type").equalsIgnoreCase("project")) {
                    ProjectsDB projectsDb = new ProjectsDB(mContext);
                    obj = projectsDb.select(m.getInt("partner_id"));
                }
                else if (m.getString("partner_type").equalsIgnoreCase("leads") || m.getString("partner_type").equalsIgnoreCase("sale")) {
                    LeadsDB leadsDb = new LeadsDB(mContext);
                    obj = leadsDb.select(m.getInt("lead_id"));
                }
                else if (m.getString("partner_type").equalsIgnoreCase("supplier")) {
                    DistributorDB supplierDb = new DistributorDB(mContext);
                    obj = supplierDb.select(m.getInt("partner_id"));
                }
            }

            if(obj!=null)
                keptVisits.add(m);
        }

        // Only the kept visits are returned, still in planned_time descending order.
        return keptVisits;
    }

}
