/*
 * Shows the user's sales orders as tabs grouped by status and type, with a menu for day-wise
 * reports and sharing, and an advanced search. selectOrders runs a raw query on the order model,
 * filtered either by user, team and distributor or by the chosen search type. It sorts each row
 * into lazily created group fields, adds a retailer_name column and collects the distinct order
 * days into orderDates; setupDataHashMap then turns the groups into tabs. The menu built in
 * SetAditionalMenuButton opens sharepopup, which lists orderDates and either builds text through
 * ShareDetails or opens SkuReport with a bundle. filterType and searchParamValue are shared state:
 * the search popup sets them and the next load reads them.
 */
package com.renroza.salesdiary.orders;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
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
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.listview.OEGroup;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.ShareHeaderAdapter;
import com.renroza.salesdiary.combo_cart.ComboCartOrderDetails;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResPartnerDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.payment.SaleOrderPaymentDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackService;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Keeps its own state in the seven status groups, the day list and the two search fields; pager,
 * list and menu plumbing such as mViewPager, AddMenuButton and RefreshPage come from the base tab
 * fragment.
 */
public class OrdersListTabFragment extends BaseTabLayoutFragment {
    public static final String TAG = "OrdersListTabFragment";
    public static int UpdatedRecords = 0;
    private OEUser userdata;
    /**
     * Holds the share text while it is built. The background callable in ShareDetails writes it
     * and the completion callable reads it, so it is the only link between the two steps.
     */
    private String ShareOrderList;
    private ResUsersDB usersdb;
    Typeface openSanSemiBold;
    Typeface openSanReg;
    Typeface openSanBold;
    /**
     * Filled lazily by ShowPayments and then reused for every payment row. The inflater parameter
     * of onCreateView shadows this field and never sets it.
     */
    private LayoutInflater inflater;
    /**
     * Holds one OEGroup per distinct calendar day (yyyy-MM-dd) among the loaded orders, with the
     * day as both id and label. LoadData replaces it with an empty list before each query,
     * selectOrders fills it, and sharepopup lists it and reads the chosen day back by position.
     */
    private List<OEGroup> orderDates;
    /**
     * Holds the fragment arguments captured in onCreate. They may be null, and the back handler
     * set in onCreateView uses that to decide between going home and popping.
     */
    private Bundle bundle;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bundle = getArguments();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        try {

            // A non-null mView means the view was already built, so fonts, tabs, back handling and
            // menu are set up only once and the cached view is returned on later calls.
            if (mView == null) {
                openSanSemiBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
                openSanReg = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
                openSanBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");

                scope.main().setTitle(setFragmentTitle());

                // The current user is read once here. selectOrders and shareOrdersData later use
                // it for the delivery-executive partner lookup.
                userdata = OEUser.current(getActivity());

                ShowAlldataInSeperateTab(true);

                EnableAsyncPageLoad(false);

                initView(inflater, container);
                try {
                    // With no group column configured, the model must have a column named by
                    // GetGroupKey. An empty key or an unknown column shows an error, clears the
                    // back callback, leaves the screen and returns null instead of a view. An
                    // exception in this check is only printed, and setup goes on.
                    if (GroupColumn == null) {

                        if (GetGroupKey().equalsIgnoreCase("") || db(getActivity()).getModelColumn(GetGroupKey()) == null) {

                            BaseFragment.ShowAlertDialog(getActivity(), "Error", "Invalid Dataset, Contact Salesdiary Support !!!");

                            // The custom back callback is cleared before onBackPressed is called;
                            // every back path in this class uses this same two-step order.
                            scope.main().setOnBackPressed(null, null);
                            scope.main().onBackPressed();

                            return null;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Keeps up to five pages on each side of the current tab alive. There are at most
                // eight group tabs: All plus seven status groups.
                mViewPager.removeAllViews();
                mViewPager.setOffscreenPageLimit(5);
                try {

                    // On a fresh fragment filterType and searchParamValue are still empty, so this
                    // first load takes the default query in selectOrders.
                    LoadDataAndSetupTabs();
                } catch (Exception e) {

                    e.printStackTrace();
                }

                setHasOptionsMenu(true);

                // Handle back button events

                scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                                                  @Override
                                                  public void handleOnBackPressed() {
                                                      scope.main().searchView.setOnSearchClickListener(null);
                                                      scope.main().setOnBackPressed(null, null);
                                                      scope.main().onBackPressed();
                                                  }
                                              }, requireActivity()
                );
                // The activity's search view is hidden on this screen; searching goes through the
                // Search Orders menu popup instead.
                new AppScope(mContext).main().searchView.setVisibility(View.GONE);

                // Taps on the search result list are forwarded by position from mFilteredDataList.
                // onListViewItemClicked is empty here, so a tap has no visible effect.
                if (mSearcListView == null)
                    mSearcListView = (ListView) mView.findViewById(R.id.search_Listview);
                mSearcListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        onListViewItemClicked(mFilteredDataList.get(position));
                    }
                });
                // Handle back button events
                scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                                                  @Override
                                                  public void handleOnBackPressed() {
                                                      if (IsSearchVisible() != View.GONE)
                                                          hideOffScreenSearchLayout();
                                                      else {
                                                          if (bundle != null && bundle.containsKey("called_from_notification") && bundle.getBoolean("called_from_notification")) {
                                                              scope.main().setOnBackPressed(null, null);
                                                              scope.main().startHomeFragment();
                                                          } else if (bundle == null)
                                                          {
                                                              scope.main().setOnBackPressed(null, null);
                                                              scope.main().startHomeFragment();
                                                          }
                                                          else {
                                                              scope.main().setOnBackPressed(null, null);
                                                              scope.main().onBackPressed();
                                                          }
                                                      }
                                                  }
                                              }, requireActivity()
                );
                // The side menu is built last, after data loading and back handling are in place.
                SetAditionalMenuButton();

            }
        } catch (Exception ex) {
            ex.printStackTrace();

            // Any setup failure is shown as a generic alert. mView is still returned and may be
            // null or only partly set up.
            BaseFragment.ShowAlertDialog(getActivity(), "Oops!", "Something went wrong . . .contact support team !");
        }
        return mView;
    }


    /**
     * Every group and both lists are reset before the query, because the AddTo helpers only create
     * a group while its field is null. Without this reset, a reload after a search or sync would
     * append rows to the previous groups and days.
     */
    @Override
    public void LoadData() {
        try {
            unconfirmedGroup = null;
            unapprovedGroup = null;
            notDeliveredGroup = null;
            replaceGroup = null;
            sampleGroup = null;
            saleGroup = null;
            cancelledGroup = null;
            orderDates = new ArrayList<>();

            mOriginalDataList = new ArrayList<>();
            AllGroup = null;
            // selectOrders fills the groups and orderDates as a side effect, and the rows it
            // returns become the data list. Errors are only printed.
            setDataList(selectOrders());


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set by the advanced search popup and read by selectOrders. filterType is the label text of
     * the chosen search option, matched by text, and searchParamValue is the trimmed search text.
     * When both are empty, the default query runs.
     */
    String filterType = "";
    String searchParamValue = "";

    /**
     * Status groups that become tabs. Each stays null until its first row arrives, so
     * setupDataHashMap shows only groups that hold at least one order.
     */
    private OEGroup saleGroup;
    private OEGroup cancelledGroup;
    private OEGroup replaceGroup;
    private OEGroup sampleGroup;
    private OEGroup unconfirmedGroup;
    private OEGroup notDeliveredGroup;
    private OEGroup unapprovedGroup;

    /**
     * Builds the tab list in a fixed order: All, Unconfirmed, Sale, Replace, Sample, Unapproved,
     * Not Delivered, Cancelled. AllGroup is added without a null check, while the others are
     * skipped when null. For example, a load with only confirmed sale orders gives the tabs All
     * and Sale.
     */
    @Override
    public void setupDataHashMap() throws Exception {

        mOriginalDataHashMap = new ArrayList<OEGroup>();
        mOriginalDataHashMap.add(AllGroup);

        if (unconfirmedGroup != null) {
            mOriginalDataHashMap.add(unconfirmedGroup);
        }
        if (saleGroup != null) {
            mOriginalDataHashMap.add(saleGroup);
        }
        if (replaceGroup != null)
            mOriginalDataHashMap.add(replaceGroup);
        if (sampleGroup != null)
            mOriginalDataHashMap.add(sampleGroup);

        if (unapprovedGroup != null)
            mOriginalDataHashMap.add(unapprovedGroup);
        if (notDeliveredGroup != null)
            mOriginalDataHashMap.add(notDeliveredGroup);
        if (cancelledGroup != null)
            mOriginalDataHashMap.add(cancelledGroup);
    }

    /**
     * Creates the Cancelled group with an empty child list on first use, then appends the row. The
     * other AddTo helpers follow the same lazy pattern, each with its own id and label.
     */
    private void AddToCancelledOrder(OEDataRow row) {
        if (cancelledGroup == null) {
            cancelledGroup = new OEGroup("cancelled_group", "Cancelled");
            ArrayList<OEDataRow> salesGroupRows = new ArrayList<OEDataRow>();
            cancelledGroup.set_childRows(salesGroupRows);

        }
        cancelledGroup.get_childRows().add(row);

    }

    /**
     * Receives non-cancelled rows whose approved flag is missing or false, and only when the
     * unapproved feature is installed.
     */
    private void AddToUnapprovedOrder(OEDataRow row) {
        if (unapprovedGroup == null) {
            unapprovedGroup = new OEGroup("unapproved_group", "Unapproved");
            ArrayList<OEDataRow> unconfirmedSalesGroupRows = new ArrayList<OEDataRow>();
            unapprovedGroup.set_childRows(unconfirmedSalesGroupRows);

        }
        unapprovedGroup.get_childRows().add(row);

    }

    /**
     * Receives non-cancelled rows whose d_status is missing or not "delivered", and only when the
     * order delivery feature is installed.
     */
    private void AddToNotDelivered(OEDataRow row) {
        if (notDeliveredGroup == null) {
            notDeliveredGroup = new OEGroup("not_delivered_group", "Not Delivered");
            ArrayList<OEDataRow> unconfirmedSalesGroupRows = new ArrayList<OEDataRow>();
            notDeliveredGroup.set_childRows(unconfirmedSalesGroupRows);

        }
        notDeliveredGroup.get_childRows().add(row);

    }

    /**
     * Receives every row in draft state, independent of its order type.
     */
    private void AddToUnconfirmedOrder(OEDataRow row) {
        if (unconfirmedGroup == null) {
            unconfirmedGroup = new OEGroup("unconfirmed_group", "Unconfirmed");
            ArrayList<OEDataRow> unconfirmedSalesGroupRows = new ArrayList<OEDataRow>();
            unconfirmedGroup.set_childRows(unconfirmedSalesGroupRows);

        }
        unconfirmedGroup.get_childRows().add(row);

    }

    /**
     * Receives non-cancelled rows whose order_type is neither replace nor sample, including rows
     * with no order_type field at all.
     */
    private void AddToSaleOrder(OEDataRow row) {
        if (saleGroup == null) {
            saleGroup = new OEGroup("sale_group", "Sale");
            ArrayList<OEDataRow> salesGroupRows = new ArrayList<OEDataRow>();
            saleGroup.set_childRows(salesGroupRows);

        }
        saleGroup.get_childRows().add(row);
    }

    /**
     * Receives non-cancelled rows whose order_type is "sample", ignoring case.
     */
    private void AddToSampleOrder(OEDataRow row) {
        if (sampleGroup == null) {
            sampleGroup = new OEGroup("sample_group", "Sample");
            ArrayList<OEDataRow> salesGroupRows = new ArrayList<OEDataRow>();
            sampleGroup.set_childRows(salesGroupRows);

        }
        sampleGroup.get_childRows().add(row);
    }

    /**
     * Receives non-cancelled rows whose order_type is "replace", ignoring case.
     */
    private void AddToReplaceOrder(OEDataRow row) {
        if (replaceGroup == null) {
            replaceGroup = new OEGroup("replace_group", "Replace");
            ArrayList<OEDataRow> salesGroupRows = new ArrayList<OEDataRow>();
            replaceGroup.set_childRows(salesGroupRows);

        }
        replaceGroup.get_childRows().add(row);
    }


    /**
     * Runs one of six raw queries, then walks the rows to fill the groups, add a retailer_name
     * column and collect ids for the day query. The default branch (empty filterType) restricts by
     * user and sorts newest first. The search branches match searchValue as a substring in one
     * field and add no user, distributor or ordering condition.
     */
    private List<OEDataRow> selectOrders() {
        List<OEDataRow> mOrders = new ArrayList<OEDataRow>();
        try {
            // Read once before the loop, so the unapproved check does not query the module config
            // for every row.
            boolean showUnapproved = ModulesConfig.IsInstalled("feature_orders_show_unapproved", mContext);
            // Quotes escaped so the search text stays inside the SQL string literal
            String searchValue = searchParamValue.replace("'", "''");

            if (filterType.equalsIgnoreCase("")) {
                // Adds an OR clause so orders placed for the user's distributor also appear. For
                // the distributor and van sales roles it uses the user's own partner id. For a
                // delivery executive it uses the parent_id of the user's partner record, and it
                // stays empty when that partner or field is missing.
                String distributorId = "";
                if (ModulesConfig.IsInstalled("feature_distributor", getActivity()) || ModulesConfig.IsInstalled("role_vansales", getActivity()))
                    distributorId = " or distributor_id = " + OEUser.current(getActivity()).getPartnerId();
                else if (ModulesConfig.IsInstalled("feature_delivery_executive", getActivity())) {
                    OEDataRow partner = new ResPartnerDB(getActivity()).select(userdata.getPartnerId());
                    if (partner != null && partner.hasField("parent_id")) {
                        distributorId = " or distributor_id = " + partner.getInt("parent_id");
                    }
                }
                // By default the filter keeps only the current user's orders. With the
                // confirm-order feature it widens to the team list, whose string form loses its
                // brackets, e.g. [3, 7] gives " user_id in ( 3, 7) ". For user 12 with distributor
                // 40, the default query reads " user_id=12 or distributor_id = 40 ORDER BY
                // date_order DESC".
                String filter = " user_id=" + OEUser.current(getActivity()).getUserId();

                if (ModulesConfig.IsInstalled("feature_allow_confirm_order", mContext)) {
                    filter = " user_id in ( " + new ResUsersDB(mContext).getMembersList().toString().replace("[", "").replace("]", "") + ") ";
                }

                mOrders = db(getActivity()).selectRaw(filter + distributorId + " ORDER BY date_order DESC");

            } else if (filterType.equalsIgnoreCase("By Serial Number")) {
                mOrders = new OrdersDB(mContext).selectRaw("id in (select order_id from sale_items_serial where serial_no like '%" + searchValue + "%' )");

            } else if (filterType.equalsIgnoreCase("By " + LabelConfigModel.Retailer + " Name")) {
                mOrders = new OrdersDB(mContext).selectRaw("partner_id in (select id from res_retailer where name like '%" + searchValue + "%' )");

            } else if (filterType.equalsIgnoreCase("By Invoice Number")) {
                mOrders = new OrdersDB(mContext).selectRaw("invoice_no like '%" + searchValue + "%'");

            } else if (filterType.equalsIgnoreCase("By " + LabelConfigModel.Retailer + " Code")) {
                mOrders = new OrdersDB(mContext).selectRaw("partner_id in (select id from res_retailer where code like '%" + searchValue + "%' )");

            } else if (filterType.equalsIgnoreCase("By " + LabelConfigModel.SecondaryOrderNumber)) {
                mOrders = new OrdersDB(mContext).selectRaw("name like '%" + searchValue + "%'");

            }
            // i always equals counter and only decides whether an id is the first one in oids. For
            // ids 5, -2 and 9, oids becomes "5,-2,9".
            int i = 0;
            StringBuilder oids = new StringBuilder();
            for (int counter = 0; counter < mOrders.size(); counter++) {
                //build group
                AddToAllSection(mOrders.get(counter));

                // Every row first goes to All. A cancelled row then goes only to Cancelled. Any
                // other row goes to exactly one of Replace, Sample or Sale, and may also go to Not
                // Delivered and Unapproved. For example, a draft sample order with approved false
                // and the unapproved feature on lands in All, Sample, Unapproved and Unconfirmed.
                if (mOrders.get(counter).hasField("state") && mOrders.get(counter).getString("state").equalsIgnoreCase("cancel")) {
                    AddToCancelledOrder(mOrders.get(counter));
                } else {
                    //Regular Orders
                    if (mOrders.get(counter).hasField("order_type") && mOrders.get(counter).getString("order_type").equalsIgnoreCase("replace")) {
                        AddToReplaceOrder(mOrders.get(counter));
                    } else if (mOrders.get(counter).hasField("order_type") && mOrders.get(counter).getString("order_type").equalsIgnoreCase("sample")) {
                        AddToSampleOrder(mOrders.get(counter));
                    } else {
                        AddToSaleOrder(mOrders.get(counter));
                    }
                    if (ModulesConfig.IsInstalled("feature_order_delivery", mContext)) {
                        if (!mOrders.get(counter).hasField("d_status") || !mOrders.get(counter).getString("d_status").equalsIgnoreCase("delivered")) {
                            AddToNotDelivered(mOrders.get(counter));
                        }
                    }
                    if (showUnapproved) {
                        if (!mOrders.get(counter).hasField("approved") || (mOrders.get(counter).hasField("approved") && !mOrders.get(counter).getBoolean("approved"))) {
                            AddToUnapprovedOrder(mOrders.get(counter));

                        }
                    }
                }
                // Runs for cancelled rows too, but a row whose state is cancel cannot also be
                // draft. So only non-cancelled drafts reach Unconfirmed.
                if (mOrders.get(counter).hasField("state") && mOrders.get(counter).getString("state").equalsIgnoreCase("draft")) {
                    AddToUnconfirmedOrder(mOrders.get(counter));
                }


                // retailer_name is stored on the row itself, so later readers need not resolve
                // partner_id again. It is N/A when the partner link is missing or has no name.
                String name = "N/A";
                if (mOrders.get(counter).hasField("partner_id") && mOrders.get(counter).getM2ORecord("partner_id").browse() != null) {
                    OEDataRow retailerDetail = mOrders.get(counter).getM2ORecord("partner_id").browse();
                    if (retailerDetail.hasField("name")) {
                        name = retailerDetail.getString("name");
                    }
                }

                mOrders.get(counter).put("retailer_name", name);

                if (i == 0) {
                    oids = new StringBuilder(mOrders.get(counter).getString("id"));
                } else {
                    oids.append(",").append(mOrders.get(counter).getString("id"));
                }
                i++;


            }


            // Groups the loaded orders by calendar day. strftime yields yyyy-MM-dd text, and
            // substring(0,10) keeps those ten characters as both the id and the label of each day
            // group.
            String sql1 = "Select distinct strftime('%Y-%m-%d',date_order) from sale_order where id in (" + oids + ")";
            Cursor date = db(mContext).RawQuery(sql1);
            if (date.moveToFirst()) {
                do {
                    orderDates.add(new OEGroup(date.getString(0).substring(0,10), date.getString(0).substring(0,10)));
                } while (date.moveToNext());
            }
            date.close();

        } catch (Exception ex) {
            // Any failure, including one in the day query, is only printed. The rows gathered so
            // far are still returned, and the groups keep whatever was added.
            ex.printStackTrace();
        }
        return mOrders;
    }


    /**
     * Supplies OrdersDB as the model for this fragment.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {

        return new OrdersDB(context);
    }

    /**
     * Contributes no drawer entries; the returned list is always empty.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {

        List<DrawerItem> items = new ArrayList<DrawerItem>();


        return items;
    }


    /**
     * initMenuFragment runs before any AddMenuButton call, and every button closes the menu after
     * starting its action. The three report buttons differ only in view_mode and view_title. Each
     * passes a fresh bundle with the salesman id to sharepopup, which adds the picked day and
     * opens SkuReport.
     */
    public void SetAditionalMenuButton() {
        initMenuFragment();

        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // The sync runs as a background task with a progress message, and the callable
                    // returns null because no result is used. An error starting the task is
                    // printed and logged, and the menu closes either way.
                    BaseFragment.PerformBackGroundTask(mContext, "Updating Orders . . .", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            SalesOfficerTrackService.performSync(mContext);
                            return null;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    aLog.error(e);
                }
                closeMenuFragment();
            }
        });
        AddMenuButton("View by SKU", R.drawable.ic_excel, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("salesman_id", OEUser.current(getContext()).getUserId());
                bundle.putString("view_mode", "sku");
                bundle.putString("view_title", "SKU Report");
                sharepopup(bundle, false, false);
                closeMenuFragment();
            }
        });
        AddMenuButton("View by Categories", R.drawable.icon_catogory_mini_128, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("salesman_id", OEUser.current(getContext()).getUserId());
                bundle.putString("view_mode", "category");
                bundle.putString("view_title", "Category Report");
                sharepopup(bundle, false, false);
                closeMenuFragment();
            }
        });
        AddMenuButton("View by Distributors", R.drawable.ic_delivery_van, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("salesman_id", OEUser.current(getContext()).getUserId());
                bundle.putString("view_mode", "distributor");
                bundle.putString("view_title", "Distributor Report");
                sharepopup(bundle, false, false);
                closeMenuFragment();
            }
        });
        // Passing ViewByDistributor as true makes sharepopup open the distributor picker instead
        // of SkuReport; no view_mode or view_title is set here.
        AddMenuButton("View by SKU & Distributor", R.drawable.ic_delivery_van, new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                Bundle bundle = new Bundle();
                bundle.putInt("salesman_id", OEUser.current(getActivity()).getUserId());
                sharepopup(bundle, true, false);
                closeMenuFragment();
            }
        });
        // A null bundle is passed because the newOrder branch of sharepopup never reads it; that
        // branch builds share text for the picked day instead.
        AddMenuButton("Share " + LabelConfigModel.SecondaryNewOrder + " List", R.drawable.ic_share_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {

                sharepopup(null, false, true);
                closeMenuFragment();
            }
        });

        AddMenuButton("Search Orders", R.drawable.ic_search_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                showAdvancedSearchPopup(mContext);
                closeMenuFragment();
            }
        });
    }

    /**
     * Opens a centred popup with a search-type spinner and a text field. Both search fields are
     * cleared on opening, so an earlier search does not carry over. Search stores the text and
     * reloads the tabs, Cancel clears both fields again, and every close path removes the dimming.
     */
    private void showAdvancedSearchPopup(Context mContext) {
        searchParamValue = "";
        filterType = "";
        LayoutInflater layoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mview = layoutInflater.inflate(R.layout.order_advance_search, null);
        final PopupWindow popupWindow = new PopupWindow(mview,
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        final ModifiedSearchableSpinner searchBy = (ModifiedSearchableSpinner) mview.findViewById(R.id.searchBy);
        final EditText searchParam = (EditText) mview.findViewById(R.id.searchParam);
        Button cancel = (Button) mview.findViewById(R.id.cancel);
        Button search = (Button) mview.findViewById(R.id.search);

        List<SpinnerObject> searchTypes = new ArrayList<>();

        // The ids 0 to 4 are not used for matching; the listener reads the label instead. The
        // serial-number entry exists only with its feature installed, so positions and ids can
        // differ. Lookup is therefore by position in searchTypes, which has the same order as the
        // adapter.
        searchTypes.add(new SpinnerObject(0, "By " + LabelConfigModel.Retailer + " Name"));
        if (ModulesConfig.IsInstalled("feature_add_serial_number", mContext)) {

            searchTypes.add(new SpinnerObject(1, "By Serial Number"));
        }
        searchTypes.add(new SpinnerObject(2, "By Invoice Number"));
        searchTypes.add(new SpinnerObject(3, "By " + LabelConfigModel.Retailer + " Code"));
        searchTypes.add(new SpinnerObject(4, "By " + LabelConfigModel.SecondaryOrderNumber));

        ArrayAdapter<SpinnerObject> searchBytypes = new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, searchTypes);
        searchBy.setAdapter(searchBytypes);
        searchBy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // If no selection event arrives before Search is pressed, filterType stays empty
                // and selectOrders takes the default query without using the text.
                filterType = searchTypes.get(position).getValue();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The emptiness check is on the raw text, and the stored value is trimmed. The
                // reload reads both fields through selectOrders, so they must be set before
                // LoadDataAndSetupTabs runs.
                if (!searchParam.getText().toString().equalsIgnoreCase("")) {
                    searchParamValue = searchParam.getText().toString().trim();
                    try {
                        LoadDataAndSetupTabs();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    AppScope scope = new AppScope(mContext);
                    // Alpha 0 undoes the dimming set to 220 when the popup opened. The dismiss
                    // listener below repeats it, so closing the popup by other means also restores
                    // the frame.
                    scope.main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                } else
                    Toast.makeText(mContext, "Enter a search value to search", Toast.LENGTH_SHORT).show();
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppScope scope = new AppScope(mContext);
                scope.main().mainframe.getForeground().setAlpha(0);
            }
        });

        cancel.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                searchParamValue = "";
                filterType = "";
                AppScope scope = new AppScope(mContext);
                scope.main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
        // Made focusable so the text field can take keyboard input.
        popupWindow.setFocusable(true);

        // Dims the main frame's foreground to 220 of 255 while the popup is open. Showing is
        // posted to the drawer layout, so it runs on a later pass of the UI queue rather than
        // inside the menu click.
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });


    }

    /**
     * Lists, in a popup spinner, every distributor that has at least one non-cancelled order of
     * any user on any day. Confirm adds distributor_id and called_from_orderstab to the given
     * bundle and opens SkuReport. When no distributor is found, the cursor is closed and a warning
     * dialog is shown instead.
     */
    public void ShowViewByDistributorPopup(final Bundle bundle) throws Exception {
        List<SpinnerObject> orders_distributor = new ArrayList<>();
        LayoutInflater inflater = (LayoutInflater) getActivity().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.distributor_selector_popup, null);
        final Spinner distributorSpinner = layout.findViewById(R.id.spn_distributor);
        final PopupWindow popupWindow = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        Cursor cursor_res_distributor = new DistributorDB(getActivity()).RawQuery("SELECT rd.id, rd.name FROM res_distributor rd WHERE rd.id  IN ( SELECT so.distributor_id FROM sale_order so where so.state != 'cancel')");
        if (cursor_res_distributor.moveToFirst()) {
            do {
                // Ids are stored as int values here, which matches the Integer cast in the Confirm
                // handler.
                int supplierID = cursor_res_distributor.getInt(0);
                String supplierName = cursor_res_distributor.getString(1);
                orders_distributor.add(new SpinnerObject(supplierID, supplierName));

            } while (cursor_res_distributor.moveToNext());
            cursor_res_distributor.close();

            ArrayAdapter<SpinnerObject> spinnerArrayAdapter = new ArrayAdapter<SpinnerObject>(getActivity(), R.layout.spinner_item_newui, orders_distributor);
            distributorSpinner.setAdapter(spinnerArrayAdapter);

            Button Confirm = layout.findViewById(R.id.btn_add_distributor_to_report);
            Confirm.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {

                    try {
                        // A failure in reading the selection or starting SkuReport only shows a
                        // toast. The popup is closed and the frame restored in either case.
                        int distributor_id = (Integer) (((SpinnerObject) distributorSpinner.getSelectedItem()).getId());
                        bundle.putInt("distributor_id", distributor_id);
                        bundle.putString("called_from_orderstab", "true");
                        scope.main().startChildFragment(new SkuReport(), bundle, true);
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Some Error Occured", Toast.LENGTH_LONG).show();
                    }
                    AppScope scope = new AppScope(getActivity());
                    scope.main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();

                }
            });
            Button Cancel = layout.findViewById(R.id.btn_add_distributor_to_report_cancel);
            Cancel.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    AppScope scope = new AppScope(getActivity());
                    scope.main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();

                }
            });
            // Outside touches dismiss the popup, and the dismiss listener then restores the frame.
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    AppScope scope = new AppScope(getActivity());
                    scope.main().mainframe.getForeground().setAlpha(0);
                }
            });

            AppScope scope = new AppScope(getActivity());
            MainActivity main = scope.main();
            main.mainframe.getForeground().setAlpha(220);
            main.mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    popupWindow.showAtLocation(main.mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);

                }
            });
        } else {
            cursor_res_distributor.close();
            new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Distributor Sales Alert")
                    .setContentText("No Orders Available , Please Sync Again Or Create New Order...!")
                    .show();
        }

    }

    /**
     * Builds plain-text share content in a background task and hands it to ACTION_SEND when the
     * task finishes. The text starts with the title, and each order adds a line with its partner.
     * Each order line adds a block with its label, quantity and unit, unit price, optional MRP,
     * tax and discount, line price and HSN.
     */
    private void ShareDetails(final String Title, final List<OEDataRow> items) {


        BaseFragment.PerformAsyncTask(getActivity(), "Generating Data for Share . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {

                // Reset to the title on every call, so text from an earlier share is not carried
                // into this one.
                ShareOrderList = Title;


                for (OEDataRow temp : items) {

                    ShareOrderList += "\n" + OEM2ORecord.CheckMany2OneFieldData(temp, "partner_id");


                    // Lines are loaded per order through OrderItemDB, one query per order.
                    String[] filterargs = {"" + temp.getInt("id")};


                    List<OEDataRow> order_items = new OrderItemDB(getActivity()).select("order_id = ?", filterargs);
                    for (OEDataRow order_item : order_items) {

                        //checking foc
                        String foc_product = "";

                        //checking for quantitative foc
                        if (order_item.getBoolean("foc")) {
                            // For a free-of-charge line, the order's lines are scanned for one
                            // whose product_id value equals this line's foc_product_id value, and
                            // that product's default_code is kept. For example, a line for A01
                            // whose foc_product_id points to the B01 line is labelled "A01 (B01)".
                            // A failed comparison, such as a missing value, gives "ERR".
                            for (OEDataRow foc_orderitem : order_items) {
                                try {
                                    if (order_item.getM2ORecord("foc_product_id").getValue().equalsIgnoreCase(foc_orderitem.getM2ORecord("product_id").getValue())) {
                                        foc_product = OEM2ORecord.CheckMany2OneFieldData(foc_orderitem, "product_id", "default_code");
                                        break;
                                    } else {
                                        foc_product = "";
                                    }
                                } catch (Exception ex) {
                                    foc_product = "ERR";
                                    break;
                                }
                            }
                        } else if (order_item.hasField("type") && order_item.getString("type").equalsIgnoreCase("damaged") && order_item.hasField("foc_product_id") && order_item.getM2ORecord("foc_product_id").getValue() != null) {
                            // Damaged lines that carry a foc_product_id take that product's code
                            // directly, without searching the order's lines.
                            foc_product = OEM2ORecord.CheckMany2OneFieldData(order_item, "foc_product_id", "default_code");

                        }
                        String productitem = "";
                        if (foc_product.equalsIgnoreCase("")) {
                            productitem = OEM2ORecord.CheckMany2OneFieldData(order_item, "product_id", "default_code");
                        } else {
                            productitem = OEM2ORecord.CheckMany2OneFieldData(order_item, "product_id", "default_code") + " (" + foc_product + ")";
                        }
                        // The label depends on two features. Code only gives "[code (foc)]", name
                        // only gives "name (foc)", both give "[code (foc)] name", and neither
                        // gives the bare code with its foc suffix. Each block starts with a
                        // newline.
                        String product = "";
                        if (ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                            product = "\n[" + productitem + "]";
                        }
                        if (ModulesConfig.IsInstalled("feature_print_product_name", mContext)) {
                            if (ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                                product += " " + OEM2ORecord.CheckMany2OneFieldData(order_item, "product_id", "name");
                            } else {
                                if (foc_product.equalsIgnoreCase("")) {
                                    product = "\n" + OEM2ORecord.CheckMany2OneFieldData(order_item, "product_id", "name");
                                } else {
                                    product = "\n" + OEM2ORecord.CheckMany2OneFieldData(order_item, "product_id", "name") + " (" + foc_product + ")";
                                }

                            }
                        }

                        if (!ModulesConfig.IsInstalled("feature_print_product_name", mContext) && !ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                            product = "\n" + productitem;

                        }

                        // The quantity is printed as an int directly followed by the unit, so 5
                        // and Box at price 12.5 read "5Box  @ 12.5", subject to MathHelper's
                        // rounding.
                        product = product.concat(
                                "\n" + order_item.getInt("product_uom_qty") + OEM2ORecord.CheckMany2OneFieldData(order_item, "product_uom") + "  @ "
                                        + MathHelper.roundFloat(order_item.getFloat("price_unit")));

                        if (ModulesConfig.IsInstalled("feature_display_mrp", mContext)) {
                            // The MRP comes from a separate ProductsDB lookup for each line.
                            product = product.concat("\n" + "Mrp : " + new ProductsDB(mContext).select(order_item.getM2ORecord("product_id").getID()).getString("mrp"));

                        }
                        // The tax line is appended when feature_hide_product_tax is installed.
                        if (ModulesConfig.IsInstalled("feature_hide_product_tax", mContext)) {
                            product = product.concat("\nTax : " + MathHelper.roundFloat(order_item.getFloat("price_tax")));
                        }

                        // The discount amount is per unit: discount times price_unit, rounded,
                        // then divided by 100. For example, discount 10 and price_unit 50 give 500
                        // and then 5, followed by the rate in brackets.
                        if (!ModulesConfig.IsInstalled("feature_hide_discount_share", mContext) && order_item.hasField("discount")) {

                            product = product.concat("\n" + "Disc : "
                                    + (MathHelper.roundFloat(order_item.getFloat("discount") * order_item.getFloat("price_unit")) / 100)
                                    + " ("
                                    + MathHelper.roundFloat(order_item.getFloat("discount"))
                                    + "%)");
                        }

                        product = product.concat("\n" + "Price : "
                                + MathHelper.roundFloat(order_item.getFloat("price_total")) + "\n");

                        // HSN is skipped when it is missing, empty or the literal text "null".
                        String hsn = OEM2ORecord.CheckMany2OneFieldData(order_item, "product_id", "hsn");
                        if (hsn != null)
                            if (!hsn.equalsIgnoreCase("") && !hsn.equalsIgnoreCase("null")) {
                                try {
                                    product = product.concat("HSN : " + hsn + "\n");

                                } catch (Exception ex) {

                                    ex.printStackTrace();
                                }
                            }


                        ShareOrderList = ShareOrderList.concat(product);
                    }
                }
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() {
                // Runs after the background callable, so ShareOrderList holds the finished text.
                // The intent is started directly with type text/plain.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_TEXT, ShareOrderList);
                share.setType("text/plain");
                startActivity(share);


                return null;
            }
        });
    }

    /**
     * Shows a dialog listing orderDates. With newOrder, the picked day is shared as text, after
     * first asking for a distributor when the day has more than one. Otherwise the supplied bundle
     * is completed and SkuReport opens, or the distributor picker opens when ViewByDistributor is
     * true. The dialog closes after any pick.
     */
    void sharepopup(final Bundle bundle, final Boolean ViewByDistributor, final boolean newOrder) {

        final Dialog sharedialog = new Dialog(mContext);
        sharedialog.setContentView(R.layout.share_popup);
        ListView sharelist = (ListView) sharedialog.findViewById(R.id.share_popup_list);
        Button CancelDialog = (Button) sharedialog.findViewById(R.id.share_popup_cancel);

        CancelDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sharedialog.dismiss();
            }
        });


        final ShareHeaderAdapter adapter = new ShareHeaderAdapter(mContext, orderDates);
        sharelist.setAdapter(adapter);
        sharelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long ids) {

                String BeatDetails = "";

                if (newOrder) {

                    String date_order = orderDates.get(position).getName();
                    // A null result means no distributor entries were found for the day;
                    // SelectDistributors describes when that happens.
                    List<SpinnerObject> distributorPartnerIds = SelectDistributors(date_order);


                    if (distributorPartnerIds != null) {
                        if (distributorPartnerIds.size() > 1) {

                            // More than one entry, which includes the case of an Unassigned entry
                            // plus one real distributor, goes through the selector dialog.
                            showDistributorSelector(distributorPartnerIds, orderDates.get(position).getName());
                        } else {
                            // A single entry is always a real distributor, because
                            // SelectDistributors returns null whenever no res_distributor row
                            // matches.
                            List<OEDataRow> dayOrders = shareOrdersData(date_order);
                            try {
                                DistributorDB db = new DistributorDB(getActivity());
                                // Builds the header as "\nbeat\narea/zone", e.g.
                                // "\nNorth\nCentral/Z1", taking the beat from the first order of
                                // the day only. A lookup failure leaves the header partly built,
                                // and the share still runs.
                                OEDataRow distributor = db.select(Integer.parseInt(distributorPartnerIds.get(0).getId().toString()));


                                String area = "";
                                String zone = "";

                                String beat = "";
                                if (distributor.getM2ORecord("area_id").getValue() != null)
                                    area = distributor.getM2ORecord("area_id").browse().getString("name") + "/";
                                if (distributor.getM2ORecord("zone_id").getValue() != null)
                                    zone = distributor.getM2ORecord("zone_id").browse().getString("name");

                                beat = dayOrders.get(0).getM2ORecord("beat_plan_id").browse().getString("name");
                                if (beat != null)
                                    BeatDetails = BeatDetails.concat("\n" + beat);


                                BeatDetails = BeatDetails.concat("\n" + area);

                                if (zone != null)
                                    BeatDetails = BeatDetails.concat(zone);


                            } catch (Exception e) {

                                e.printStackTrace();
                            }

                            ShareDetails(LabelConfigModel.SecondaryNewOrder + " History for " + orderDates.get(position).getName() + "\n" + distributorPartnerIds.get(0).getValue()
                                    + " Distributor" + BeatDetails, dayOrders);
                        }
                    } else {
                        // Without distributor entries, the day's orders from shareOrdersData are
                        // shared without a distributor header, and a toast says that no
                        // distributors were found.
                        ShareDetails(LabelConfigModel.SecondaryNewOrder + " History for " + orderDates.get(position).getName(), shareOrdersData(orderDates.get(position).getName()));

                        Toast.makeText(getActivity(), "No Distributors Found", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (ViewByDistributor) {
                        try {
                            ShowViewByDistributorPopup(bundle);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // bundle is non-null here, since every menu button that passes false for
                        // newOrder also passes a bundle.
                        bundle.putString("date_order", orderDates.get(position).getName());
                        bundle.putString("called_from_orderstab", "true");
                        scope.main().startChildFragment(new SkuReport(), bundle, false);
                    }
                }

                sharedialog.dismiss();

            }
        });
        sharedialog.show();
    }

    /**
     * Returns the user's orders on one day, newest first, plus orders of the user's distributor
     * when one applies. That is the user's partner for the distributor feature, or the partner's
     * parent_id for a delivery executive. With neither (id 0), only the user_id condition is used.
     * Unlike selectOrders, neither the van sales role nor the team list is considered here.
     */
    private List<OEDataRow> shareOrdersData(String date) {
        List<OEDataRow> mOrders = new ArrayList<OEDataRow>();
        try {
            int distributorId = 0;
            if (ModulesConfig.IsInstalled("feature_distributor", getActivity()))
                distributorId = OEUser.current(getActivity()).getPartnerId();
            else if (ModulesConfig.IsInstalled("feature_delivery_executive", getActivity())) {
                OEDataRow partner = new ResPartnerDB(getActivity()).select(userdata.getPartnerId());
                if (partner != null && partner.hasField("parent_id")) {
                    distributorId = partner.getInt("parent_id");
                }
            }
            // The parentheses keep the OR inside, so the day condition applies to both sides, e.g.
            // "(user_id=12 or distributor_id = 40) AND" the chosen day.
            if(distributorId > 0)
                mOrders = db(getActivity()).selectRaw("(user_id=" +
                        OEUser.current(getActivity()).getUserId() + " or distributor_id = " + distributorId + ") AND strftime('%Y-%m-%d',date_order) = '" + date + "' ORDER BY date_order DESC");
            else
                mOrders = db(getActivity()).selectRaw("user_id=" +
                        OEUser.current(getActivity()).getUserId() + " AND strftime('%Y-%m-%d',date_order) = '" + date + "' ORDER BY date_order DESC");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mOrders;
    }

    /**
     * Shows a non-cancellable dialog with a spinner of the day's distributors. Confirm loads that
     * distributor's orders for the day and shares them with a header; Cancel only closes the
     * dialog.
     */
    private void showDistributorSelector(List<SpinnerObject> distributorIds, final String date_order) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select Distributor");

        LinearLayout dialogView = RenderLinearLayout();

        ArrayAdapter<SpinnerObject> distributor_adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, distributorIds);

        final Spinner distributor_spinner = new Spinner(getActivity());
        distributor_spinner.setAdapter(distributor_adapter);
        distributor_spinner.setSelection(0);
        distributor_spinner.setGravity(Gravity.LEFT);

        dialogView.addView(distributor_spinner);

        builder.setView(dialogView)
                // Add action buttons
                .setCancelable(false)
                .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String BeatDetails = "";


                        // Ids here are Strings, since SelectDistributors builds them with
                        // cursor.getString. The Unassigned entry carries the raw distributor_id
                        // text, so three forms are handled. Null becomes "distributor_id is null",
                        // "false" becomes the quoted literal 'false', and any other value, e.g.
                        // "0" or "7", is compared directly.
                        String distId = (String) ((SpinnerObject) distributor_spinner.getSelectedItem()).getId();
                        String distributorName = ((SpinnerObject) distributor_spinner.getSelectedItem()).getValue();

                        if ("false".equalsIgnoreCase(distId))
                            distId = "'false'";

                        // The filter has no user or state condition, so it covers every order of
                        // that distributor on that day.
                        String filter = (distId == null ? " distributor_id is null" : " distributor_id=" + distId) + " and strftime('%Y-%m-%d',date_order) = '" + date_order + "'";
                        List<OEDataRow> selectedDistributorOrders = null;
                        try {
                            selectedDistributorOrders = db(getActivity()).selectRaw(filter);
                            try {
                                DistributorDB db = new DistributorDB(getActivity());
                                // The distributor is looked up before the beat loop. An id that
                                // does not parse as an int, such as null or "false", throws here,
                                // leaves the header empty and skips the beats, while the share
                                // below still runs.
                                OEDataRow distributor = db.select(Integer.parseInt(((SpinnerObject) distributor_spinner.getSelectedItem()).getId().toString()));
                                String area = "";
                                String zone = "";
                                String beat = "";
                                // Beat names are joined with ", ", and a name is skipped when it
                                // already appears in the text. contains is a substring test, so
                                // "North" is not added after "North East".
                                for (int i = 0; i < selectedDistributorOrders.size(); i++) {

                                    if (i == 0) {

                                        beat = selectedDistributorOrders.get(i).getM2ORecord("beat_plan_id").browse().getString("name");
                                    } else {
                                        String beatName = selectedDistributorOrders.get(i).getM2ORecord("beat_plan_id").browse().getString("name");
                                        if (!beat.contains(beatName))
                                            beat = beat + ", " + selectedDistributorOrders.get(i).getM2ORecord("beat_plan_id").browse().getString("name");
                                    }
                                }
                                if (distributor.getM2ORecord("area_id").getValue() != null)
                                    area = distributor.getM2ORecord("area_id").browse().getString("name") + "/";
                                if (distributor.getM2ORecord("zone_id").getValue() != null)
                                    zone = distributor.getM2ORecord("zone_id").browse().getString("name");

                                if (beat != null)
                                    BeatDetails = BeatDetails.concat("\n" + beat);


                                BeatDetails = BeatDetails.concat("\n" + area);

                                if (zone != null)
                                    BeatDetails = BeatDetails.concat(zone);


                            } catch (Exception e) {

                                e.printStackTrace();
                            }

                            // Runs even when the header lookup failed; only a failure of the order
                            // query itself skips the share.
                            ShareDetails("Order History for " + date_order + "\n" + distributorName + " Distributor" + BeatDetails, selectedDistributorOrders);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Returns the distributors that have non-cancelled orders on the given day, or null. Orders
     * whose distributor_id reads as 0 become an Unassigned entry carrying the raw column text. The
     * other ids go into a comma list that is resolved to names from res_distributor. For ids 0, 7
     * and 9 the list is ",7,9", trimmed to "7,9", giving Unassigned followed by two named entries.
     * Null is returned when the day has no orders or the name query finds no rows or fails,
     * dropping any Unassigned entry already collected.
     */
    public List<SpinnerObject> SelectDistributors(String date) {

        List<SpinnerObject> distributorIds = new ArrayList<>();

        StringBuilder distributorList = new StringBuilder();

        // Only non-cancelled orders count, and the day is compared as yyyy-MM-dd text, the same
        // form that orderDates holds.
        Cursor cursor = db(getActivity()).RawQuery("SELECT distinct distributor_id FROM sale_order where state != 'cancel' and strftime('%Y-%m-%d',date_order) = '" + date + "'");
        if (cursor.moveToFirst()) {
            do {
                try {
                    // With SQLite cursors, getInt also yields 0 for a null or non-numeric value,
                    // so all of these count as unassigned.
                    if (cursor.getInt(cursor.getColumnIndex("distributor_id")) == 0) {
                        distributorIds.add(new SpinnerObject(cursor.getString(cursor.getColumnIndex("distributor_id")), "Unassigned"));
                    } else
                        distributorList.append(",").append(cursor.getInt(cursor.getColumnIndex("distributor_id")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        } else {
            cursor.close();
            return null;
        }
        cursor.close();
        // replaceFirst removes only the leading comma added before the first id.
        StringBuilder distributor_list = new StringBuilder(distributorList.toString().replaceFirst(",", ""));
        String sql = "SELECT  d.id, d.name FROM res_distributor d where d.id in (" + distributor_list + ");";

        try {
            cursor = db(getActivity()).RawQuery(sql);
            if (cursor.moveToFirst()) {
                do {
                    distributorIds.add(new SpinnerObject(cursor.getString(cursor.getColumnIndex("id")), cursor.getString(cursor.getColumnIndex("name"))));
                } while (cursor.moveToNext());
                // Cleanup
                cursor.close();
            } else {
                cursor.close();
                return null;
            }
        } catch (Exception ex) {
            cursor.close();
            return null;
        }

        return distributorIds;

    }

    /**
     * Binds one order card, reusing the holder stored in the view's tag. Every bind resets the
     * expandable part to collapsed; a tap on More loads the order's lines and payments into
     * prodslist, and a second tap clears them.
     */
    @Override
    public View CreateListItemView(View view, final OEDataRow row) {
        try {
            //Define a new view holder to avoid continues view creation operation
            ViewHolder holder;

            if (view == null) {


                //Inflate/create a view for the first time
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                view = inflater.inflate(R.layout.order_list_item, null, false);

                holder = new ViewHolder();


                //Assign holder object variables with view widgets

                holder.name = ((TextView) view.findViewById(R.id.orderitem_retailername));
                holder.deliveryTag = ((ImageView) view.findViewById(R.id.delivery_tag));
                holder.cancelTag = ((ImageView) view.findViewById(R.id.cancel_tag));
                holder.paymentTag = ((ImageView) view.findViewById(R.id.payment_tag));
                holder.confirmOrder = ((ImageView) view.findViewById(R.id.confirm_order));
                holder.viewDetail = ((TextView) view.findViewById(R.id.view_detail));

                holder.prodslist = ((LinearLayout) view.findViewById(R.id.orderitems_productslist));
                holder.prodholder = ((LinearLayout) view.findViewById(R.id.contentholder_card));

                holder.viewdetailholder = ((LinearLayout) view.findViewById(R.id.viewdetail_button_holder));
                holder.viewdetailButton = ((TextView) view.findViewById(R.id.viewdetail_button));

                holder.layoutcardview = ((LinearLayout) view.findViewById(R.id.listitem_contentlayout));
                holder.ordervalue = ((TextView) view.findViewById(R.id.orderitem_ordervalue));

                holder.orderDate = ((TextView) view.findViewById(R.id.order_date));


                holder.order_distributor_name = (TextView) view.findViewById(R.id.order_distributor_name);


                holder.order_beat_name = (TextView) view.findViewById(R.id.order_beat_name);


                holder.order_type_tag = view.findViewById(R.id.order_type_tag);
                holder.payment_mode_tag = view.findViewById(R.id.payment_mode_tag);
                //Assign the view holder to the root view
                view.setTag(holder);
            } else {
                //Retrieve the stored view from the convert view
                holder = (ViewHolder) view.getTag();
            }


            holder.name.setText(OEM2ORecord.CheckMany2OneFieldData(row, "partner_id"));

            // The background shows sync state. Orange means error_status contains "error", green
            // an unsynced row with a negative id, yellow an unsynced row with a positive id, and
            // white a synced row.
            if (row.getString("error_status").contains("error")) {
                holder.layoutcardview.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.android_orange_dark));
            } else {
                if (row.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {

                    if (row.getInt("id") < 0) {
                        holder.layoutcardview.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.android_green));


                    } else {

                        holder.layoutcardview.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.android_yellow));
                    }

                } else {
                    holder.layoutcardview.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
                }
            }


            // The shown total adds tax_source to amount_total before rounding. For example, 100.0
            // and 18.0 give "118.0", which roundConfig turns into a BigDecimal.
            String amounttotal = "" + (row.getFloat("amount_total") + row.getDouble("tax_source"));
            BigDecimal total = MathHelper.roundConfig(amounttotal + "");


            holder.ordervalue.setText(MainActivity.currency_symbol + total);


            try {
                // A row without a distributor_id field hides the distributor line.
                if (row.hasField("distributor_id")) {
                    holder.order_distributor_name.setText(OEM2ORecord.CheckMany2OneFieldData(row, "distributor_id"));
                } else
                    holder.order_distributor_name.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (row.hasField("beat_plan_id")) {
                    holder.order_beat_name.setText(OEM2ORecord.CheckMany2OneFieldData(row, "beat_plan_id"));

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The listener keeps its own reference to this row, so the tap opens the order the
            // card was bound to. The details screen receives the order's mid, a flag marking the
            // order list as caller, and type "S".
            holder.viewDetail.setOnClickListener(new SingleClickListener() {
                OEDataRow model = row;

                @Override
                public void onClicked(View v) {
                    Bundle args = new Bundle();
                    args.putString("order_mid", model.getString("mid"));
                    args.putBoolean("called_from_order_list", true);
                    args.putString("type", "S");


                    AppScope scope = new AppScope(mContext);
                    scope.main().startDetailFragment(new ComboCartOrderDetails(), args);


                }
            });

            // Cash shows the cash icon, and any other payment mode shows the credit icon.
            if (row.hasField("payment_mode")) {
                holder.payment_mode_tag.setVisibility(View.VISIBLE);
                if (row.getString("payment_mode").equalsIgnoreCase("cash")) {
                    holder.payment_mode_tag.setImageResource(R.drawable.ic_cash_outlet_01);
                } else {
                    holder.payment_mode_tag.setImageResource(R.drawable.ic_credit_limit_01);
                }
            } else {
                holder.payment_mode_tag.setVisibility(View.GONE);
            }
            // The tag reads SAMPLE or REPLACE for those order types, and SALE for any other value.
            if (row.hasField("order_type")){
                holder.order_type_tag.setVisibility(View.VISIBLE);
                if(row.getString("order_type").equalsIgnoreCase("sample"))
                {
                    holder.order_type_tag.setText("SAMPLE");
                    holder.order_type_tag.setTextColor(mContext.getResources().getColor(R.color.blue_shade));
                    holder.order_type_tag.setBackgroundResource(R.drawable.rounded_border_blue);
                }
                else if(row.getString("order_type").equalsIgnoreCase("replace")){
                    holder.order_type_tag.setText("REPLACE");
                    holder.order_type_tag.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
                    holder.order_type_tag.setBackgroundResource(R.drawable.rounded_border_yellow);

                }
                else {
                    holder.order_type_tag.setText("SALE");
                    holder.order_type_tag.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                    holder.order_type_tag.setBackgroundResource(R.drawable.green_rounded_border_bg);
                }
            }
            else
            {
                holder.order_type_tag.setVisibility(View.GONE);
            }
            // A recycled view may still hold the previous order's expanded lines, so the list is
            // emptied and hidden on every bind. The toggle below relies on an empty list meaning
            // collapsed.
            holder.prodslist.removeAllViews();

            holder.prodholder.setVisibility(View.GONE);

            // Each bind opens the card collapsed, with the More label and a down arrow.
            holder.orderDate.setText(OEDate.getDisplayDateTime(row.getLocalDateTime("date_order")));
            holder.viewdetailButton.setText("More");
            holder.viewdetailButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.down_arrow, 0, 0, 0);
            holder.viewdetailButton.setTextColor(getResources().getColor(R.color.lightgrey));
            holder.viewdetailholder.setVisibility(View.VISIBLE);


            // The delivery, payment and confirm tags below are updated only for orders not in
            // cancel state.
            if (row.getString("state").equalsIgnoreCase("cancel")) {
                holder.cancelTag.setVisibility(View.VISIBLE);
            } else {
                holder.cancelTag.setVisibility(View.GONE);
            }
            if (!row.getString("state").equalsIgnoreCase("cancel")) {
                if (row.getString("d_status").equals("delivered")) {
                    holder.deliveryTag.setVisibility(View.VISIBLE);
                } else {
                    holder.deliveryTag.setVisibility(View.GONE);
                }
                if (row.getString("p_status").equals("paid")) {
                    holder.paymentTag.setVisibility(View.VISIBLE);
                } else {
                    holder.paymentTag.setVisibility(View.GONE);
                }
                // The confirm tag shows only for state "sale"; draft and every other state hide
                // it.
                if(row.getString("state").equalsIgnoreCase("draft"))
                {
                    holder.confirmOrder.setVisibility(View.GONE);
                }
                else if(row.getString("state").equalsIgnoreCase("sale")){
                    holder.confirmOrder.setVisibility(View.VISIBLE);
                }else
                {
                    holder.confirmOrder.setVisibility(View.GONE);

                }
            }


            // The listener captures the holder and row of this bind. The child count of prodslist
            // serves as the expanded flag: ShowProducts always adds at least one child, either its
            // rows or a NO ITEMS label, so the tap after an expansion collapses the card.
            holder.viewdetailButton.setOnClickListener(new SingleClickListener() {
                ViewHolder viewHolder = holder;
                OEDataRow model = row;

                @Override
                public void onClicked(View v) throws Exception {

                    // Products are added first and payments after them in the same list, then the
                    // button switches to Less with an up arrow.
                    if (viewHolder.prodslist.getChildCount() < 1) {
                        viewHolder.prodslist.removeAllViews();
                        ShowProducts(mContext, model.getInt("id"), viewHolder.prodslist);
                        ShowPayments(mContext, model.getInt("id"), viewHolder.prodslist);
                        viewHolder.viewdetailholder.setVisibility(View.VISIBLE);
                        viewHolder.viewdetailButton.setText("Less");
                        viewHolder.viewdetailButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.up_arrow, 0, 0, 0);
                        viewHolder.prodholder.setVisibility(View.VISIBLE);
                    } else {
                        // Collapsing removes the loaded rows, so each expansion queries the lines
                        // and payments again.
                        viewHolder.prodslist.removeAllViews();
                        viewHolder.viewdetailholder.setVisibility(View.VISIBLE);
                        viewHolder.viewdetailButton.setText("More");
                        viewHolder.viewdetailButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.down_arrow, 0, 0, 0);
                        viewHolder.viewdetailButton.setTextColor(Color.parseColor("#90a4ae"));
                        viewHolder.prodholder.setVisibility(View.GONE);

                    }


                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();

            BaseFragment.ShowAlertDialog(mContext, "Oops!", "Something went wrong . . .contact support team !");



        }
        return view;
    }

    /**
     * Caches the card's views so findViewById runs only when a row view is first inflated; the
     * holder is stored in the view's tag.
     */
    public class ViewHolder {

        TextView name;
        TextView ordervalue;
        TextView orderDate;
        ImageView deliveryTag, cancelTag, paymentTag, confirmOrder;
        TextView viewDetail;
        TextView viewdetailButton;
        LinearLayout layoutcardview;
        LinearLayout prodholder;
        LinearLayout prodslist;
        LinearLayout viewdetailholder;
        TextView order_distributor_name, order_beat_name;
        TextView order_type_tag;
        ImageView payment_mode_tag;

    }

    /**
     * Adds one product_list_item row per order line with a non-zero quantity, showing headings
     * only on the first row and alternating two backgrounds. With no such lines, a bold NO ITEMS
     * label is added instead. The label and its FOC suffix follow the same rules as in
     * ShareDetails.
     */
    private void ShowProducts(Context context, Integer orderid, LinearLayout mParentLinearLayout) throws Exception {
        String filterargs[] = {"" + orderid};

        List<OEDataRow> products = new OrderItemDB(context).select("order_id = ? and product_uom_qty != 0", filterargs);
        if (products.size() > 0) {
            int sno = 1;
            for (OEDataRow product : products) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final LinearLayout rowView = (LinearLayout) inflater.inflate(R.layout.product_list_item, null);

                LinearLayout headingLayout = (LinearLayout) rowView.findViewById(R.id.heading_layout);
                RelativeLayout mRelativeLayout = (RelativeLayout) rowView.findViewById(R.id.details_heading);
                LinearLayout mLinearLayout = (LinearLayout) rowView.findViewById(R.id.content_layout);

                //checking foc
                String foc_product = "";

                //checking for quantitative foc
                if (product.getBoolean("foc")) {
                    for (OEDataRow foc_orderitem : products) {
                        try {
                            if (product.getM2ORecord("foc_product_id").getValue().equalsIgnoreCase(foc_orderitem.getM2ORecord("product_id").getValue())) {
                                foc_product = OEM2ORecord.CheckMany2OneFieldData(foc_orderitem, "product_id", "default_code");
                                break;
                            } else {
                                foc_product = "";
                            }
                        } catch (Exception ex) {
                            foc_product = "ERR";
                            break;
                        }
                    }
                } else if (product.hasField("type") && product.getString("type").equalsIgnoreCase("damaged") && product.hasField("foc_product_id") && product.getM2ORecord("foc_product_id").getValue() != null) {
                    foc_product = OEM2ORecord.CheckMany2OneFieldData(product, "foc_product_id", "default_code");

                }

                TextView productItemCode = (TextView) rowView.findViewById(R.id.productitem_code);
                String prod = "";
                if (foc_product.equalsIgnoreCase("")) {
                    prod = OEM2ORecord.CheckMany2OneFieldData(product, "product_id", "default_code");
                } else {
                    prod = OEM2ORecord.CheckMany2OneFieldData(product, "product_id", "default_code") + " (" + foc_product + ")";
                }
                String product_item_code = prod;
                String productname = "";

                if (ModulesConfig.IsInstalled("feature_print_product_code", context))
                    productname = prod;
                if (ModulesConfig.IsInstalled("feature_print_product_name", context)) {
                    if (ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                        productname += " " + OEM2ORecord.CheckMany2OneFieldData(product, "product_id", "name");
                    } else {
                        if (foc_product.equalsIgnoreCase("")) {
                            productname = OEM2ORecord.CheckMany2OneFieldData(product, "product_id", "name");
                        } else {
                            productname = OEM2ORecord.CheckMany2OneFieldData(product, "product_id", "name") + " (" + foc_product + ")";
                        }

                    }
                }

                if (!ModulesConfig.IsInstalled("feature_print_product_name", context) && !ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                    productname = product_item_code;

                }
                productItemCode.setText(productname);

                TextView productItemQty = (TextView) rowView.findViewById(R.id.productitem_qty);
                productItemQty.setText(product.getInt("product_uom_qty") + " " + OEM2ORecord.CheckMany2OneFieldData(product, "product_uom"));

                TextView productItemDiscount = (TextView) rowView.findViewById(R.id.productitem_dis);
                productItemDiscount.setText(product.getString("discount") + "%");

                TextView productItemUnitPrice = (TextView) rowView.findViewById(R.id.productitem_up);
                // The unit price is shown net of discount and rounded to two places, so price_unit
                // 50 with discount 10 gives 50 - 5 = 45.0.
                productItemUnitPrice.setText(""+ MathHelper.round(product.getDouble("price_unit") - product.getDouble("price_unit")*product.getDouble("discount")/100,2));

                TextView productItemValue = (TextView) rowView.findViewById(R.id.productitem_value);
                productItemValue.setText("" + MathHelper.roundFloat(product.getFloat("price_total")));

                mParentLinearLayout.addView(rowView);

                // sno counts from 1, so only the first row shows the column headings, and even
                // rows get the light tint.
                if (sno == 1) {
                    headingLayout.setVisibility(View.VISIBLE);
                    mRelativeLayout.setVisibility(View.VISIBLE);
                    rowView.findViewById(R.id.product_heading_view).setVisibility(View.VISIBLE);
                } else {
                    headingLayout.setVisibility(View.GONE);

                    mRelativeLayout.setVisibility(View.GONE);
                    rowView.findViewById(R.id.product_heading_view).setVisibility(View.GONE);
                }
                if (sno % 2 == 0) {
                    mLinearLayout.setBackgroundColor(Color.parseColor("#FAFCFF"));
                } else {
                    mLinearLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }

                sno++;
            }
        } else {
            TextView textView = new TextView(context);
            textView.setText("NO ITEMS");
            textView.setTextSize(16);
            textView.setPadding(5, 5, 5, 5);
            textView.setTypeface(null, Typeface.BOLD);
            mParentLinearLayout.addView(textView);
        }
    }

    /**
     * Appends a "Payment Details" heading and one row per payment of the order, reusing the
     * product row layout with its headings and unit price hidden. The columns are repurposed: the
     * code field shows who collected the payment, the quantity field the payment type, the
     * discount field cd, and the value field the amount. Nothing is added when the order has no
     * payments, and any failure is logged.
     */
    public void ShowPayments(final Context context, Integer orderid, LinearLayout mParentLinearLayout) {
        try {
            // Refreshed on each call, so the SELF comparison below uses the current user.
            userdata = OEUser.current(context);
            String filterargs[] = {"" + orderid};
            List<OEDataRow> collections = new SaleOrderPaymentDB(context).select("order_id = ?", filterargs);
            if (collections.size() > 0) {

                TextView textView = new TextView(context);
                textView.setText("Payment Details");
                textView.setPadding(5, 10, 5, 10);
                textView.setGravity(Gravity.LEFT);
                textView.setTextSize(14);
                textView.setTypeface(null, Typeface.BOLD);
                mParentLinearLayout.addView(textView);


                for (OEDataRow payment : collections) {
                    if (inflater == null)
                        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    LinearLayout rowView;
                    rowView = (LinearLayout) inflater.inflate(R.layout.product_list_item, null);
                    LinearLayout headingLayout = (LinearLayout) rowView.findViewById(R.id.heading_layout);
                    RelativeLayout mRelativeLayout = (RelativeLayout) rowView.findViewById(R.id.details_heading);
                    headingLayout.setVisibility(View.GONE);
                    mRelativeLayout.setVisibility(View.GONE);


                    // Uses the same colour rule as the order cards: orange on error, green or
                    // yellow while unsynced, white once synced.
                    if (payment.getString("error_status").contains("error")) {
                        rowView.setBackgroundColor(ContextCompat.getColor(context, R.color.android_orange_dark));
                    } else {
                        if (payment.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {

                            if (payment.getInt("id") < 0) {
                                rowView.setBackgroundColor(ContextCompat.getColor(context, R.color.android_green));


                            } else {

                                rowView.setBackgroundColor(ContextCompat.getColor(context, R.color.android_yellow));
                            }

                        } else {
                            rowView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                        }
                    }


                    TextView username = (TextView) rowView.findViewById(R.id.productitem_code);

                    try {
                        String user = "";
                        // Shows SELF for the current user, the user_name from res_users for
                        // others, OTHER when no record is found, and U/A if reading the link
                        // fails. usersdb is created once and reused for later rows.
                        int user_id = payment.getM2ORecord("user_id").getID();
                        if (user_id == userdata.getUserId())
                            user = "SELF";
                        else {
                            if (usersdb == null)
                                usersdb = new ResUsersDB(context);
                            OEDataRow orgUser = usersdb.select(user_id);
                            if (orgUser != null)
                                user = orgUser.getString("user_name");
                            else
                                user = "OTHER";
                        }
                        username.setText(user);
                    } catch (Exception e) {
                        username.setText("U/A");
                    }
                    TextView paymenttype = (TextView) rowView.findViewById(R.id.productitem_qty);
                    TextView checkdate = (TextView) rowView.findViewById(R.id.productitem_dis);

                    checkdate.setText(payment.getString("cd"));
                    paymenttype.setText(payment.getString("payment_type"));

                    TextView collectionAmount = (TextView) rowView.findViewById(R.id.productitem_value);
                    collectionAmount.setText("" + MathHelper.roundFloat(payment.getFloat("amount")));

                    mParentLinearLayout.addView(rowView);

                    TextView productItemUnitPrice = (TextView) rowView.findViewById(R.id.productitem_up);
                    productItemUnitPrice.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            aLog.error(e);
        }
    }

    @Override
    public String setFragmentTitle() {
        return LabelConfigModel.SecondaryNewOrder+" List";
    }

    /**
     * Empty, so taps forwarded from the search list do nothing.
     */
    @Override
    public void onListViewItemClicked(OEDataRow item) {

    }

    @Override
    public boolean onListViewItemLongClicked(OEDataRow item) {

        return super.onListViewItemLongClicked(item);
    }


    /**
     * Reloads the whole page after a sync finishes, and shows a toast if the refresh throws.
     */
    @Override
    public void raiseSyncFinish(Context context, Intent data) {

        try {
            this.RefreshPage();

        } catch (Exception ex) {

            Toast.makeText(getActivity(), "Failed to refresh Orders list !!", Toast.LENGTH_SHORT).show();
        }
    }
}
