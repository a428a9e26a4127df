/*
 * Shows the product catalogue as a tabbed list and lets a user view and set monthly focus targets
 * for each product. LoadData first refreshes per-product focus totals in product_product from
 * beat_product_target. For the current user it calls a shared helper instead. It then loads
 * products joined with their favourite flags through fetchData. CreateListItemView draws each row
 * from the "S" or "P" totals, as picked by t_type, and binds a click that opens showFocusPopup.
 * That popup creates or updates the current month's beat_product_target row and then starts a
 * target sync. Every popup dims the main frame's foreground while open and clears it again on
 * close.
 */
package com.renroza.salesdiary.beatproduct;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import androidx.cardview.widget.CardView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.manageterritory.ResTerritoryList;
import com.renroza.salesdiary.products.CreateProductMain;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.products.ProductsDetails;
import com.renroza.salesdiary.products.ProductsFavoriteDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Overrides hooks of BaseTabLayoutFragment: the data helper, data loading, row views, item clicks
 * and the title. The fields below are filled from the fragment arguments and decide which rows are
 * loaded and which target type is drawn.
 */
public class FocusProductsList extends BaseTabLayoutFragment {

    public static final String TAG = "FocusProductsList";
    /**
     * Favourites helper, created in onCreateView before the base view is built.
     */
    ProductsFavoriteDB productsFavoriteDB;

    /**
     * Holds the fragment arguments, which may be null. showFocusSelectionPopup can replace it with
     * a new Bundle. onListViewItemClicked writes "id" into it. Any later LoadData therefore reads
     * whatever this field holds at that time.
     */
    Bundle bundle;
    public static int UpdatedRecords;

    /**
     * Category filter. 0 means no category. LoadData sets it only for a positive argument, but
     * fetchData assigns it whenever the key is present, even with value 0.
     */
    int categ_id = 0;
    /**
     * Salesman whose targets are recomputed, shown and edited. LoadData sets it from a positive
     * "user_id" argument, or else from the current user, so row click listeners rely on LoadData
     * having run.
     */
    int user_id = 0;
    String type;
    /**
     * Expected to be "S" or "P". Defaults to "S"; LoadData replaces it with the t_type argument
     * when one is given.
     */
    String t_type = "S";
    /**
     * Records whether the type-selection popup was closed through SET FOCUS. Its dismiss listener
     * reads this flag to decide whether to clear the screen dim.
     */
    boolean okButton = false;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any failure during setup shows a generic alert, and mView is returned as it stands.
        try {
            bundle = getArguments();
            productsFavoriteDB = new ProductsFavoriteDB(mContext);
            // An empty product table only raises a toast. The list view is still built and can
            // show an empty list.
            if (new ProductsDB(getActivity()).select().size() < 1) {
                Toast.makeText(getActivity(), "No products found, try performing master sync!", Toast.LENGTH_SHORT).show();
            }
            // These two base-class flags are set before super.onCreateView builds mView. Every
            // findViewById below depends on that view.
            ShowAlldataInSeperateTab(true);
            EnableAsyncPageLoad(true);
            mView = super.onCreateView(inflater, container, savedInstanceState);
            setHasOptionsMenu(true);

            // The territory card appears only when the "advancedsetup" preference is true.
            // MainActivity.AdvancedSetup is the default when the preference is unset.
            CardView btn_cardview = (CardView) mView.findViewById(R.id.button_layout_cardview);
            if (scope.main().pref.getBoolean("advancedsetup", MainActivity.AdvancedSetup)) {
                btn_cardview.setVisibility(View.VISIBLE);
            } else {
                btn_cardview.setVisibility(View.GONE);
            }
            // Reuses a search list already held by the base class and looks it up only when it is
            // missing.
            if (mSearcListView == null) {
                mSearcListView = (ListView) mView.findViewById(R.id.search_Listview);
            }
            // Positions in the search list index mFilteredDataList, so that list must match the
            // rows the adapter is showing.
            mSearcListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    OEDataRow row = mFilteredDataList.get(position);
                    onListViewItemClicked(row);
                }
            });
            // The first back press closes an open search overlay. Otherwise the handler is cleared
            // before navigating, so it does not stay registered. A fragment without arguments goes
            // to the home fragment, and one opened with arguments pops back.
            scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    if (IsSearchVisible() != View.GONE) {
                        hideOffScreenSearchLayout();
                    } else {
                        if (bundle == null) {
                            scope.main().setOnBackPressed(null, null);
                            scope.main().startHomeFragment();
                        } else {
                            scope.main().setOnBackPressed(null, null);
                            scope.main().onBackPressed();
                        }
                    }
                }
            }, requireActivity());
            // Builds the floating menu. It must run after the base view exists because it adds
            // buttons to the base menu fragment.
            SetAditionalMenuButton();
            btn_cardview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens ResTerritoryList as a child fragment with no arguments.
                    scope.main().startChildFragment(new ResTerritoryList(),
                            null, true);
                }
            });

        } catch (Exception ex) {
            // The same generic alert covers every setup failure, from the database count to view
            // lookups.
            BaseFragment.ShowAlertDialog(getActivity(), "Oops!", "Something went wrong . . .contact support team !");
        }
        return mView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search action view opens the same off-screen search as the menu's Search button. It
        // matches on the product name and default_code.
        inflater.inflate(R.menu.menu_base_tab_fragment_search, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_base_tab_fragment_search);
        searchItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FocusProductsList.this.showOffscreenSearchLayout("Search by name or code", Arrays.asList("name", "default_code"));
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Static so that other screens can open it with only a Context. AppScope must resolve that
     * Context to MainActivity, because the dim and the anchor come from there. row needs id, name,
     * uom_id and product_tmpl_id. userId and t_type select and tag the target. start_date and
     * end_date are written only when a new target row is created.
     */
    public static void showFocusPopup(final Context context, final OEDataRow row, Integer userId, String start_date, String end_date, String t_type) throws Exception {

        // inflate the custom popup layout
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflatedView = null;
        if (inflater != null) {
            inflatedView = inflater.inflate(R.layout.focus_product_popup, null, false);
        }
        // Full width, with height wrapped to the popup layout.
        final PopupWindow popup_window = new PopupWindow(inflatedView,
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        final TextView productname = (TextView) inflatedView.findViewById(R.id.productname);
        productname.setText(row.getString("name"));

        final EditText productTargettext = (EditText) inflatedView.findViewById(R.id.target_txt);

        TextView uomText = (TextView) inflatedView.findViewById(R.id.uom);
        TextView uomLabel = (TextView) inflatedView.findViewById(R.id.uom_txt);

        ImageView product_img = (ImageView) inflatedView.findViewById(R.id.listitem_circularimage_selector);
        final TextView txvEnterTarget = (TextView) inflatedView.findViewById(R.id.txvEnterTarget);
        final TextView txvEnterReachTarget = (TextView) inflatedView.findViewById(R.id.outlet_reach_title);
        final EditText reach_target_txt = (EditText) inflatedView.findViewById(R.id.reach_target_txt);


        // Show the product image if available
        ProductsDB.DisplayImage(context, product_img, row);

        // Only "P", in any letter case, gets the distributor wording. Every other value gets the
        // outlet wording.
        if (t_type.equalsIgnoreCase("P")) {
            txvEnterReachTarget.setText("Enter Distributor Reach Target");
        } else {
            txvEnterReachTarget.setText("Enter Outlet Reach Target");
        }
        // Get Current Month Targets
        final BeatProductTargetDB beatProductTargetDB = new BeatProductTargetDB(context);
        // Looks up this month's row for the product, salesman and t_type among active targets. The
        // first ten characters of the OEDate month bounds are compared with strftime day strings.
        // Start is inclusive and end is exclusive. Only the first matching row is used, for both
        // prefill and update.
        final List<OEDataRow> producttargets = beatProductTargetDB
                .selectRaw("strftime('%Y-%m-%d',start_date) >= \'" + OEDate.getMonthStartDate().substring(0, 10) +
                        "\' and strftime('%Y-%m-%d',end_date) < \'" + OEDate.getMonthEndDate().substring(0, 10) +
                        "\' and product_id=" + row.getInt("id") +
                        " and salesman_id=" + userId +
                        " and active='true' and t_type = '"+ t_type +"'");
        // The product's unit is browsed once. Its factor_inv is used to scale the target both for
        // display and for saving.
        final OEDataRow uomRow = row.getM2ORecord("uom_id").browse();
        // The same feature flag is checked again on OK. Prefill and save therefore agree on
        // quantity versus value mode as long as the flag does not change in between.
        if(ModulesConfig.IsInstalled("feature_focus_product_qty",context)){
            uomText.setText(uomRow.getString("name"));
            uomText.setVisibility(View.VISIBLE);
            uomLabel.setVisibility(View.VISIBLE);
            txvEnterTarget.setText("Enter Target Quantity");
        }else{
            uomText.setVisibility(View.GONE);
            uomLabel.setVisibility(View.GONE);
            txvEnterTarget.setText("Enter Target Value");
        }

        // Prefill happens only when a row exists. Example in quantity mode: a stored target of 240
        // with factor_inv 12 gives 20.0, shown as "20". The regex strips only a trailing ".0", so
        // 20.5 stays as it is.
        if (producttargets.size() > 0 && producttargets.get(0).hasField("target")) {
            // In quantity mode the stored target is shown in the product's unit, as OK multiplies it.
            productTargettext.setText(!ModulesConfig.IsInstalled("feature_focus_product_qty", context) ? producttargets.get(0).getString("target")
                    : String.valueOf(producttargets.get(0).getDouble("target") / uomRow.getInt("factor_inv")).replaceAll("\\.0$", ""));
            // Moves the cursor to the end of the prefilled text so typing appends to it.
            productTargettext.setSelection(productTargettext.getText().length());

            // Reach is prefilled unscaled in both modes.
            reach_target_txt.setText(producttargets.get(0).getString("reach"));
            reach_target_txt.setSelection(reach_target_txt.getText().length());
        }

        // SingleClickListener wraps the handler used for OK. Validation, the database write, the
        // sync start and closing all happen in this one handler.
        final Button ok = (Button) inflatedView.findViewById(R.id.okNumButton);
        ok.setOnClickListener(new SingleClickListener(){
            @Override
            public void onClicked(View v) {
                try {
                    // Both fields must be non-empty. Text that is not a number makes parseDouble
                    // throw, and the catch below shows the message as an "Error :" toast while the
                    // popup stays open.
                    if (!productTargettext.getText().toString().equalsIgnoreCase("") && !reach_target_txt.getText().toString().equalsIgnoreCase("")) {
                        // Check if the Product Already has a target, replace the target
                        double target = Double.parseDouble(productTargettext.getText().toString());
                        double reachTarget = Double.parseDouble(reach_target_txt.getText().toString());
                        // Zero or negative entries give a toast and keep the popup open for
                        // correction.
                        if (target > 0 && reachTarget > 0) {
                            if (target < 0) target = 0;
                            if (reachTarget < 0) reachTarget = 0;
                            // Updates the existing monthly row when the lookup above found one.
                            // Otherwise a new row is created.
                            if (producttargets.size() > 0) {
                                OEValues oeValues = new OEValues();
                                if(ModulesConfig.IsInstalled("feature_focus_product_qty",context)){
                                    String type = "quantity";
                                    oeValues.put("type",type);
                                    // In quantity mode the entered amount is saved in base units.
                                    // Example: 20 entered with factor_inv 12 stores 240. This is
                                    // the inverse of the prefill division.
                                    target = target * uomRow.getInt("factor_inv");
                                }else{
                                    String type = "value";
                                    oeValues.put("type",type);
                                }
                                OEDataRow productTarget = producttargets.get(0);
                                // An update rewrites only type, target, reach, t_type and the
                                // template id. Dates, product, salesman and active stay as they
                                // were on the row.
                                oeValues.put("target", target);
                                oeValues.put("reach", reachTarget);
                                oeValues.put("t_type", t_type);
                                oeValues.put("product_temp_id", row.getM2ORecord("product_tmpl_id").getID());
                                beatProductTargetDB.update(oeValues, productTarget.getInt("id"));
                                Toast.makeText(context, "Target Updated!", Toast.LENGTH_SHORT).show();
                            } else {
                                // A new row takes the caller's start and end dates, is marked
                                // active, and is tied to userId and t_type.
                                OEValues data = new OEValues();
                                if (target > 0) {

                                    if(ModulesConfig.IsInstalled("feature_focus_product_qty",context)){
                                        String type = "quantity";
                                        data.put("type",type);
                                        target = target * uomRow.getInt("factor_inv");
                                    }else{
                                        String type = "value";
                                        data.put("type",type);
                                    }
                                    data.put("product_id", row.getInt("id"));
                                    data.put("product_temp_id", row.getM2ORecord("product_tmpl_id").getID());
                                    data.put("start_date", start_date);
                                    data.put("end_date", end_date);
                                    data.put("active", true);
                                    data.put("target", target);
                                    data.put("salesman_id", userId);
                                    data.put("reach", reachTarget);
                                    data.put("t_type", t_type);
                                    beatProductTargetDB.create(data);
                                    Toast.makeText(context, "Target Set!", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(context, "Kindly enter a valid target", Toast.LENGTH_LONG).show();
                                }

                            }

                            // PerformAsyncTask receives the target sync for this month's range
                            // and, as its second callable, a SYNC_FINISH broadcast with state
                            // "focus_updated" for listeners to react to.
                            PerformAsyncTask(context, "Syncing Focus Product . . .", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    BeatProductTargetDB.PerformSyncData(context, OEDate.getMonthStartDate().substring(0, 10), OEDate.getMonthEndDate().substring(0, 10));
                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                    intent.putExtra("state", "focus_updated");
                                    context.sendBroadcast(intent);
                                    return null;
                                }
                            });
                            AppScope appScope = new AppScope(context);
                            MainActivity mainActivity = appScope.main();

                            // Clears the dim and closes the popup right after the sync task is
                            // handed off.
                            mainActivity.mainframe.getForeground().setAlpha(0);
                            popup_window.dismiss();

                        } else
                            Toast.makeText(context, "Kindly enter a target greater than 0", Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(context, "Kindly enter a target", Toast.LENGTH_LONG).show();

                } catch (Exception ex) {
                    // Any failure, including parsing or database errors, leaves the popup open and
                    // shows the exception message.
                    ex.printStackTrace();
                    Toast.makeText(context, "Error : " + ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Cancel closes the popup without writing anything.
        final TextView cancel = (TextView) inflatedView.findViewById(R.id.cancelNumButton);
        cancel.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                AppScope appScope = new AppScope(context);
                MainActivity mainActivity = appScope.main();

                mainActivity.mainframe.getForeground().setAlpha(0);
                popup_window.dismiss();
            }
        });

        // set a dismiss listener for popup
        popup_window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppScope appScope = new AppScope(context);
                MainActivity mainActivity = appScope.main();

                mainActivity.mainframe.getForeground().setAlpha(0);
            }

        });
        // Focusable lets the popup's EditTexts take input. The dismiss listener above also resets
        // alpha, so the dim is cleared whichever way the popup closes.
        popup_window.setFocusable(true);
        AppScope appScope = new AppScope(context);
        MainActivity mainActivity = appScope.main();
        // Foreground alpha runs from 0 to 255. A value of 220 darkens the main frame behind the
        // popup, and each close path sets it back to 0.
        mainActivity.mainframe.getForeground().setAlpha(220);
        // Showing the popup is posted to the drawer layout's message queue. It therefore runs on
        // the UI thread after the current work, anchored to the drawer layout.
        mainActivity.mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                AppScope appScope = new AppScope(context);
                MainActivity mainActivity = appScope.main();
                popup_window.showAtLocation(mainActivity.mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }

        });
    }

    /**
     * initMenuFragment must run before any AddMenuButton call. "Add Product" is added only when
     * the IT-admin role or the product-create feature is installed. Search and Sync are always
     * added.
     */
    public void SetAditionalMenuButton() {

        initMenuFragment();
        if (ModulesConfig.IsInstalled("role_it_admin", getActivity()) || ModulesConfig.IsInstalled("feature_product_create", getActivity())) {
            AddMenuButton("Add Product", R.drawable.ic_add_white, new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    try {
                        scope.main().startDetailFragment(new CreateProductMain(), null);
                    } catch (Exception ex) {
                        aLog.error(ex);
                    }
                    // Closes the menu even when opening the create screen failed.
                    closeMenuFragment();
                }
            });
        }

        // Same search as the toolbar action, over name and default code.
        AddMenuButton("Search", R.drawable.ic_search_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    FocusProductsList.this.showOffscreenSearchLayout("Search by name or code", Arrays.asList("name", "default_code"));
                    closeMenuFragment();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });


        // Sync asks for confirmation first. On "Sync" it runs the full product sync, then the beat
        // target sync, then refreshes this list.
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    ShowCustomAlertDialog(getActivity(), "Product Sync", "Product sync may take over 10 mins depending on assigned territories, are you sure you want to proceed?",
                            true, "Sync", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    PerformAsyncTask(getActivity(), "Fetching territory products . . .", new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            // Products are synced before targets, and RefreshPage
                                            // runs as the second callable given to
                                            // PerformAsyncTask.
                                            ProductsDB.PerformFullSync(getActivity(), false);
                                            BeatProductTargetDB.PerformSyncData(getActivity());
                                            return null;
                                        }
                                    }, new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            RefreshPage();// Refresh the Products View for this User
                                            return null;
                                        }
                                    });

                                }
                            }, "Cancel", null
                    );
                } catch (Exception ex) {
                    aLog.error(ex);
                }
                // The menu closes as soon as the dialog is shown, whether or not the user
                // confirms.
                closeMenuFragment();
            }
        });
    }

    /**
     * The helper is the product model. fetchData reads product_product through db(...) and builds
     * each row from this model's columns.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new ProductsDB(context);
    }

    /**
     * No drawer entries are contributed.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {

        return new ArrayList<DrawerItem>();
    }

    /**
     * Order matters. t_type, categ_id and user_id are read first. Product aggregates are then
     * recomputed. fetchData runs last, because it sorts on focus_target and reads the columns that
     * the UPDATE has just written.
     */
    @Override
    public void LoadData() throws Exception {
        if (bundle != null && bundle.containsKey("t_type") && bundle.getString("t_type") != null) {
            t_type = bundle.getString("t_type");
        }
        // Only a positive category id replaces the current value here.
        if (bundle != null && bundle.containsKey("categ_id") && bundle.getInt("categ_id") > 0) {
            categ_id = bundle.getInt("categ_id");
        }
        // With an explicit salesman, every product_product row gets correlated sums from that
        // salesman's active targets. Only targets whose date range contains OEDate.getDay() count.
        // focus_* and no_retailers/reach use t_type 'S'. primary_focus_* and
        // no_distributors/distributor_reach use 'P'. no_beats and scheduled_salesman use both
        // types.
        if (bundle != null && bundle.containsKey("user_id") && bundle.getInt("user_id") > 0) {
            user_id = bundle.getInt("user_id");
            // Report-unit mode divides the sums by factor_inv of the product's report_uom_id and
            // rounds to 2 places. Example: a target sum of 240 with factor_inv 12 gives 20.00.
            // With no report unit, ifnull makes the divisor 1. With no matching targets, SUM is
            // NULL, so the column becomes NULL.
            if (ModulesConfig.IsInstalled("feature_display_report_uom", mContext)) {
                new ProductsDB(mContext).ExecuteQuery("UPDATE " +
                        " product_product SET focus_target = (SELECT  ROUND((ifnull(ROUND(SUM(O.target), 0),null)  / ifnull(pu.factor_inv, 1)), 2) FROM beat_product_target O " +
                        "left join product_uom pu on pu.id = product_product.report_uom_id " +
                        "WHERE O.product_id = product_product.id and O.salesman_id = " + user_id + " and O.active ='true' "
                        + "and O.t_type = 'S' "
                        + "and \'" + OEDate.getDay() + "\' " +
                        "between strftime('%Y-%m-%d',o.start_date) and strftime('%Y-%m-%d',o.end_date) ), " +
                        " focus_achieved = (SELECT ROUND((ifnull(ROUND(SUM(B.achieved), 0),null)  / ifnull(pu.factor_inv, 1)), 2) FROM beat_product_target B " +
                        "left join product_uom pu on pu.id = product_product.report_uom_id "+
                        "WHERE B.product_id = product_product.id and B.salesman_id = " + user_id + " and B.active ='true' "
                        + " and B.t_type = 'S' "
                        + " and \'" + OEDate.getDay() + "\' " +
                        "between strftime('%Y-%m-%d',B.start_date) and strftime('%Y-%m-%d',B.end_date) )," +
                        "primary_focus_target = (SELECT  ROUND((ifnull(ROUND(SUM(O.target), 0),null)  / ifnull(pu.factor_inv, 1)), 2) FROM beat_product_target O " +
                        "left join product_uom pu on pu.id = product_product.report_uom_id " +
                        "WHERE O.product_id = product_product.id and O.salesman_id = " + user_id + " and O.active ='true' "
                        + "and O.t_type = 'P' "
                        + "and \'" + OEDate.getDay() + "\' " +
                        "between strftime('%Y-%m-%d',o.start_date) and strftime('%Y-%m-%d',o.end_date) ), " +
                        " primary_focus_achieved = (SELECT ROUND((ifnull(ROUND(SUM(B.achieved), 0),null)  / ifnull(pu.factor_inv, 1)), 2) FROM beat_product_target B " +
                        "left join product_uom pu on pu.id = product_product.report_uom_id "+
                        "WHERE B.product_id = product_product.id and B.salesman_id = " + user_id + " and B.active ='true' "
                        + " and B.t_type = 'P' "
                        + " and \'" + OEDate.getDay() + "\' " +
                        "between strftime('%Y-%m-%d',B.start_date) and strftime('%Y-%m-%d',B.end_date) )," +
                        " no_beats = (SELECT COUNT(DISTINCT(bpt.beat_id)) FROM beat_product_target bpt " +
                        "WHERE bpt.product_id = product_product.id and bpt.salesman_id = " + user_id + " and bpt.active ='true' "
                        + " and \'" + OEDate.getDay() + "\' " +
                        "between strftime('%Y-%m-%d',bpt.start_date) and strftime('%Y-%m-%d',bpt.end_date) ), " +
                        " no_retailers = (select sum(bpt.retailer_count) from beat_product_target bpt "
                        + "where bpt.product_id = product_product.id and bpt.salesman_id = " + user_id + " "
                        + "and bpt.active ='true' and bpt.t_type = 'S' and \'" + OEDate.getDay() + "\' " +
                        "between strftime('%Y-%m-%d',bpt.start_date) and strftime('%Y-%m-%d',bpt.end_date) ), " +
                        " reach = (select sum(bpt.reach) from beat_product_target bpt "
                        + "where bpt.product_id = product_product.id and bpt.salesman_id = " + user_id + " "
                        + "and bpt.active ='true' and bpt.t_type = 'S' and \'" + OEDate.getDay() + "\' " +
                        "between strftime('%Y-%m-%d',bpt.start_date) and strftime('%Y-%m-%d',bpt.end_date) ), " +
                        " no_distributors = (select sum(bpt.retailer_count) from beat_product_target bpt "
                        + "where bpt.product_id = product_product.id and bpt.salesman_id = " + user_id + " "
                        + "and bpt.active ='true' and bpt.t_type = 'P' and \'" + OEDate.getDay() + "\' " +
                        "between strftime('%Y-%m-%d',bpt.start_date) and strftime('%Y-%m-%d',bpt.end_date) ), " +
                        " distributor_reach = (select sum(bpt.reach) from beat_product_target bpt "
                        + "where bpt.product_id = product_product.id and bpt.salesman_id = " + user_id + " "
                        + "and bpt.active ='true' and bpt.t_type = 'P' and \'" + OEDate.getDay() + "\' " +
                        "between strftime('%Y-%m-%d',bpt.start_date) and strftime('%Y-%m-%d',bpt.end_date) )," +
                        " scheduled_salesman = (select count(distinct salesman_id) from beat_product_target bpt "
                        + "where bpt.product_id = product_product.id and bpt.salesman_id = " + user_id + " "
                        + "and bpt.active ='true' "
                        + " and \'" + OEDate.getDay() + "\' " +
                        "between strftime('%Y-%m-%d',bpt.start_date) and strftime('%Y-%m-%d',bpt.end_date) ) ");

            } else {
                // Plain mode stores the sums rounded to whole numbers without unit scaling. The
                // other columns are computed the same way as in the report-unit variant.
                // scheduled_salesman filters on this salesman, so it is always 0 or 1.
                new ProductsDB(mContext).ExecuteQuery("UPDATE " +
                        " product_product SET focus_target = (SELECT  ifnull(ROUND(SUM(O.target), 0),null) FROM beat_product_target O " +
                        "WHERE O.product_id = product_product.id and O.salesman_id = " + user_id + " and O.active ='true' "
                        + "and O.t_type = 'S' "
                        + "and \'" + OEDate.getDay() + "\' " +
                        "between strftime('%Y-%m-%d',o.start_date) and strftime('%Y-%m-%d',o.end_date) ), " +
                        " focus_achieved = (SELECT ifnull(ROUND(SUM(B.achieved), 0),null) FROM beat_product_target B " +
                        "WHERE B.product_id = product_product.id and B.salesman_id = " + user_id + " and B.active ='true' "
                        + " and B.t_type = 'S' "
                        + " and \'" + OEDate.getDay() + "\' " +
                        "between strftime('%Y-%m-%d',B.start_date) and strftime('%Y-%m-%d',B.end_date) )," +
                        "primary_focus_target = (SELECT  ifnull(ROUND(SUM(O.target), 0),null) FROM beat_product_target O " +
                        "WHERE O.product_id = product_product.id and O.salesman_id = " + user_id + " and O.active ='true' "
                        + "and O.t_type = 'P' "
                        + "and \'" + OEDate.getDay() + "\' " +
                        "between strftime('%Y-%m-%d',o.start_date) and strftime('%Y-%m-%d',o.end_date) ), " +
                        " primary_focus_achieved = (SELECT ifnull(ROUND(SUM(B.achieved), 0),null) FROM beat_product_target B " +
                        "WHERE B.product_id = product_product.id and B.salesman_id = " + user_id + " and B.active ='true' "
                        + " and B.t_type = 'P' "
                        + " and \'" + OEDate.getDay() + "\' " +
                        "between strftime('%Y-%m-%d',B.start_date) and strftime('%Y-%m-%d',B.end_date) )," +
                        " no_beats = (SELECT COUNT(DISTINCT(bpt.beat_id)) FROM beat_product_target bpt " +
                        "WHERE bpt.product_id = product_product.id and bpt.salesman_id = " + user_id + " and bpt.active ='true' "
                        + " and \'" + OEDate.getDay() + "\' " +
                        "between strftime('%Y-%m-%d',bpt.start_date) and strftime('%Y-%m-%d',bpt.end_date) ), " +
                        " no_retailers = (select sum(bpt.retailer_count) from beat_product_target bpt "
                        + "where bpt.product_id = product_product.id and bpt.salesman_id = " + user_id + " "
                        + " and bpt.active ='true'  and bpt.t_type = 'S' and \'" + OEDate.getDay() + "\' " +
                        "between strftime('%Y-%m-%d',bpt.start_date) and strftime('%Y-%m-%d',bpt.end_date) ), " +
                        " reach = (select sum(bpt.reach) from beat_product_target bpt "
                        + "where bpt.product_id = product_product.id and bpt.salesman_id = " + user_id + " "
                        + "and bpt.active ='true' and bpt.t_type = 'S' and \'" + OEDate.getDay() + "\' " +
                        "between strftime('%Y-%m-%d',bpt.start_date) and strftime('%Y-%m-%d',bpt.end_date) ), " +
                        " no_distributors = (select sum(bpt.retailer_count) from beat_product_target bpt "
                        + "where bpt.product_id = product_product.id and bpt.salesman_id = " + user_id + " "
                        + "and bpt.active ='true' and bpt.t_type = 'P' and \'" + OEDate.getDay() + "\' " +
                        "between strftime('%Y-%m-%d',bpt.start_date) and strftime('%Y-%m-%d',bpt.end_date) ), " +
                        " distributor_reach = (select sum(bpt.reach) from beat_product_target bpt "
                        + "where bpt.product_id = product_product.id and bpt.salesman_id = " + user_id + " "
                        + "and bpt.active ='true' and bpt.t_type = 'P' and \'" + OEDate.getDay() + "\' " +
                        "between strftime('%Y-%m-%d',bpt.start_date) and strftime('%Y-%m-%d',bpt.end_date) )," +
                        " scheduled_salesman = (select count(distinct salesman_id) from beat_product_target bpt "
                        + "where bpt.product_id = product_product.id and bpt.salesman_id = " + user_id + " "
                        + "and bpt.active ='true' "
                        + " and \'" + OEDate.getDay() + "\' " +
                        "between strftime('%Y-%m-%d',bpt.start_date) and strftime('%Y-%m-%d',bpt.end_date) ) ");
            }
        } else {
            // Without a salesman argument, the current user is used, and
            // ProductsDB.UpdateFocusProductStatus refreshes the product data instead of the inline
            // UPDATE.
            user_id = OEUser.current(mContext).getUserId();
            ProductsDB.UpdateFocusProductStatus(getActivity());
        }
        if (bundle != null && bundle.containsKey("type") && bundle.getString("type") != null) {
            type = bundle.getString("type");
        }
        // Hands the loaded rows to the base class, which drives the list adapter.
        List<OEDataRow> dataList = fetchData(bundle);
        setDataList(dataList);
    }

    /**
     * Builds or rebinds one list row. Every visual state is set on every bind because row views
     * are recycled and would otherwise keep the previous product's look. The background is orange
     * for sync errors, green for unsynced rows with a negative id, yellow for other unsynced rows,
     * white for synced rows, and is overridden for inactive products.
     */
    @Override
    public View CreateListItemView(View itemView, OEDataRow row) {
        View inflatedView = itemView;
        try {
            ViewHolder estrow;
            // A new view is inflated only when there is no recycled one. The ViewHolder is stored
            // as its tag so later binds skip the lookups.
            if (inflatedView == null) {
                LayoutInflater mInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflatedView = mInflater.inflate(R.layout.product_listitem, null);
                estrow = new ViewHolder();
                estrow.container_view = (LinearLayout) inflatedView.findViewById(R.id.listview_parent_container);
                estrow.alertlayout = (LinearLayout) estrow.container_view.findViewById(R.id.listitem_alerttagslayout);
                estrow.image = (ImageView) inflatedView.findViewById(R.id.listitem_circularimage_selector);
                estrow.focusProductLayout = inflatedView.findViewById(R.id.layout_focustarget);
                estrow.addToFavorites = inflatedView.findViewById(R.id.add_to_favorite);
                estrow.detailsText = inflatedView.findViewById(R.id.listitem_details);
                inflatedView.setTag(estrow);
            } else {
                estrow = (ViewHolder) inflatedView.getTag();

            }

            LinearLayout v = estrow.container_view;
            // An error status replaces the alert tags with a single "ReSync Item" tag. The alert
            // layout is cleared first, so repeated binds do not stack tags.
            if (row.getString("error_status").contains("error")) {
                v.setBackgroundColor(getResources().getColor(R.color.android_orange_dark));
                estrow.alertlayout.setVisibility(View.VISIBLE);
                estrow.alertlayout.removeAllViews();
                estrow.alertlayout.addView(RenderRedTagView("ReSync Item"));
            } else {
                if (row.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                    if (row.getInt("id") < 0)
                        v.setBackgroundColor(getResources().getColor(R.color.android_green_light));
                    else
                        v.setBackgroundColor(getResources().getColor(R.color.android_yellow));
                } else
                    v.setBackgroundColor(getResources().getColor(R.color.white));
            }


            // The title is "code - name". A missing code still yields its string form before the
            // dash.
            RenderNameField(inflatedView, row.getString("default_code") + " - " + row.getString("name"));

            //*************** Update Pricing and other Details ****************************

            estrow.detailsText.setText(MainActivity.currency_symbol + " " + MathHelper.round(row.getDouble("lst_price"), 2) + " / " + row.getM2ORecordValue("uom_id", "name"));
            // The details line shows the currency symbol, the list price rounded to 2 places, and
            // the unit name, for example "<symbol> 12.5 / Units". Its style is reapplied on each
            // bind.
            estrow.detailsText.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
            estrow.detailsText.setTextSize(12);
            estrow.detailsText.setTypeface(null, Typeface.BOLD);
            estrow.detailsText.setVisibility(View.VISIBLE);

            final ImageView image = estrow.image;
            ProductsDB.DisplayImage(getActivity(), image, row);
            // enabled/disabled Flag
            if (!row.getBoolean("active")) {
                // Inactive products hide the Set Focus button, the focus layouts and the favourite
                // icon. null is passed as the listener because the button is hidden and never
                // bound.
                v.setBackgroundColor(getResources().getColor(R.color.inactive));
                ShowSetFocus(false, inflatedView, null);
                HideFocuslayout(inflatedView);

                estrow.addToFavorites.setVisibility(View.GONE);
            } else {
                // Converts stored base-unit sums into the product's unit for the "achieved/target"
                // badge. Example: achieved 250 and target 600 with factor_inv 12 give 20.83 and
                // 50, which Math.round turns into "21/50".
                double uom_factor = row.getM2ORecord("uom_id").browse().getDouble("factor_inv");
                // The category and no-category branches build the same kind of listener. The fixed
                // type passed to showFocusPopup follows t_type: "S" for secondary, anything else
                // "P".
                if (categ_id > 0) {
                    if (t_type.equalsIgnoreCase("S")) {
                        // The month range is computed at click time. The calendar is set to day 1,
                        // one month is added, then one day is subtracted. Example: day 1 of this
                        // month becomes day 1 of next month, then the last day of this month, such
                        // as 30 for a 30-day month.
                        SingleClickListener focusClickListener = new SingleClickListener() {
                            @Override
                            public void onClicked(View v) throws Exception {
                                // Rechecks active at click time in case the row changed after it
                                // was drawn.
                                if (!row.getBoolean("active"))
                                    return;
                                Calendar calendar = Calendar.getInstance();
                                SimpleDateFormat sdf = new SimpleDateFormat(OEDate.androidDayFormat);
                                calendar.set(Calendar.DAY_OF_MONTH, 1);

                                String start_date = sdf.format(calendar.getTime());
                                calendar.add(Calendar.MONTH, 1);
                                calendar.add(Calendar.DAY_OF_MONTH, -1);
                                String end_date = sdf.format(calendar.getTime());
                                FocusProductsList.showFocusPopup(getActivity(), row, user_id, start_date, end_date, "S");
                            }
                        };
                        estrow.focusProductLayout.setOnClickListener(focusClickListener);
                        // A positive focus_target shows the TARGET badge and hides Set Focus. Both
                        // the badge and the layout take the same listener, so either one reopens
                        // the popup for editing.
                        if (row.hasField("focus_target") && row.getFloat("focus_target") > 0) {
                            ShowSetFocus(false, inflatedView, focusClickListener);
                            ShowFocusLayout(inflatedView, row, "TARGET",
                                    Math.round(row.getFloat("focus_achieved") / uom_factor) + "/" + Math.round(row.getFloat("focus_target") / uom_factor));
                            estrow.focusProductLayout.setVisibility(View.VISIBLE);
                        } else {
                            ShowSetFocus(true, inflatedView, focusClickListener);
                            HideFocuslayout(inflatedView);
                        }
                    } else {
                        // Primary variant: the popup is opened with type "P" for this row.
                        SingleClickListener focusClickListener = new SingleClickListener() {
                            @Override
                            public void onClicked(View v) throws Exception {
                                if (!row.getBoolean("active"))
                                    return;

                                Calendar calendar = Calendar.getInstance();
                                SimpleDateFormat sdf = new SimpleDateFormat(OEDate.androidDayFormat);
                                calendar.set(Calendar.DAY_OF_MONTH, 1);

                                String start_date = sdf.format(calendar.getTime());
                                calendar.add(Calendar.MONTH, 1);
                                calendar.add(Calendar.DAY_OF_MONTH, -1);
                                String end_date = sdf.format(calendar.getTime());
                                FocusProductsList.showFocusPopup(getActivity(), row, user_id, start_date, end_date, "P");
                            }
                        };
                        estrow.focusProductLayout.setOnClickListener(focusClickListener);
                        // The badge appears only when the primary target sum is positive.
                        // Otherwise the row offers Set Focus with the "P" listener.
                        if (row.hasField("primary_focus_target") && row.getFloat("primary_focus_target") > 0) {
                            ShowSetFocus(false, inflatedView, focusClickListener);
                            ShowFocusLayout(inflatedView, row, "TARGET",
                                    Math.round(row.getFloat("focus_achieved") / uom_factor) + "/" + Math.round(row.getFloat("focus_target") / uom_factor));
                            estrow.focusProductLayout.setVisibility(View.VISIBLE);
                        } else {
                            ShowSetFocus(true, inflatedView, focusClickListener);
                            HideFocuslayout(inflatedView);
                        }
                    }
                } else {
                    // Same binding as above for lists without a category filter, here for
                    // secondary targets.
                    if (t_type.equalsIgnoreCase("S")) {
                        SingleClickListener focusClickListener = new SingleClickListener() {
                            @Override
                            public void onClicked(View v) throws Exception {
                                if (!row.getBoolean("active"))
                                    return;

                                Calendar calendar = Calendar.getInstance();
                                SimpleDateFormat sdf = new SimpleDateFormat(OEDate.androidDayFormat);
                                calendar.set(Calendar.DAY_OF_MONTH, 1);

                                String start_date = sdf.format(calendar.getTime());
                                calendar.add(Calendar.MONTH, 1);
                                calendar.add(Calendar.DAY_OF_MONTH, -1);
                                String end_date = sdf.format(calendar.getTime());
                                FocusProductsList.showFocusPopup(getActivity(), row, user_id, start_date, end_date, "S");
                            }
                        };
                        estrow.focusProductLayout.setOnClickListener(focusClickListener);
                        // A positive secondary target sum shows the badge. Otherwise the Set Focus
                        // button is shown.
                        if (row.hasField("focus_target") && row.getFloat("focus_target") > 0) {
                            ShowSetFocus(false, inflatedView, focusClickListener);
                            ShowFocusLayout(inflatedView, row, "TARGET",
                                    Math.round(row.getFloat("focus_achieved") / uom_factor) + "/" + Math.round(row.getFloat("focus_target") / uom_factor));
                            estrow.focusProductLayout.setVisibility(View.VISIBLE);
                        } else {
                            ShowSetFocus(true, inflatedView, focusClickListener);
                            HideFocuslayout(inflatedView);
                        }
                    } else {
                        // Primary variant of the no-category binding, opening the popup with type
                        // "P".
                        SingleClickListener focusClickListener = new SingleClickListener() {
                            @Override
                            public void onClicked(View v) throws Exception {
                                if (!row.getBoolean("active"))
                                    return;

                                Calendar calendar = Calendar.getInstance();
                                SimpleDateFormat sdf = new SimpleDateFormat(OEDate.androidDayFormat);
                                calendar.set(Calendar.DAY_OF_MONTH, 1);

                                String start_date = sdf.format(calendar.getTime());
                                calendar.add(Calendar.MONTH, 1);
                                calendar.add(Calendar.DAY_OF_MONTH, -1);
                                String end_date = sdf.format(calendar.getTime());
                                FocusProductsList.showFocusPopup(getActivity(), row, user_id, start_date, end_date, "P");
                            }
                        };
                        estrow.focusProductLayout.setOnClickListener(focusClickListener);
                        // The badge appears only when primary_focus_target is positive.
                        if (row.hasField("primary_focus_target") && row.getFloat("primary_focus_target") > 0) {
                            ShowSetFocus(false, inflatedView, focusClickListener);
                            ShowFocusLayout(inflatedView, row, "TARGET",
                                    Math.round(row.getFloat("focus_achieved") / uom_factor) + "/" + Math.round(row.getFloat("focus_target") / uom_factor));
                            estrow.focusProductLayout.setVisibility(View.VISIBLE);
                        } else {
                            ShowSetFocus(true, inflatedView, focusClickListener);
                            HideFocuslayout(inflatedView);
                        }
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            // A failure while binding one row shows an alert but still returns the partly bound
            // view, so the list keeps drawing.
            BaseFragment.ShowAlertDialog(mContext, "Oops!", "Something went wrong . . .contact support team !");
        }
        return inflatedView;
    }

    /**
     * Lets the user choose Primary ("P") or Secondary ("S") before setting focus. Team leads with
     * module_manage_team go to FocusProductUserList. Everyone else gets showFocusPopup for their
     * own user id. okButton is reset here so a fresh popup starts as cancelled.
     */
    private void showFocusSelectionPopup(OEDataRow row){
        okButton = false;
        List<SpinnerObject> focus_type = new ArrayList<>();
        focus_type.add(new SpinnerObject("P","Primary"));
        focus_type.add(new SpinnerObject("S","Secondary"));
        LayoutInflater inflater = null;
        if (getActivity() != null) {
            inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        View view = inflater.inflate(R.layout.distributor_selector_popup, null);
        final Spinner spn_type = view.findViewById(R.id.spn_distributor);
        TextView txv_title = view.findViewById(R.id.popup_title);
        txv_title.setText("Select Type");
        final PopupWindow popupWindow = new PopupWindow(view,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The spinner holds SpinnerObject items. The selected item's id, "P" or "S", becomes the
        // "type" argument or the popup's t_type.
        spn_type.setAdapter(new ArrayAdapter(getActivity(), R.layout.spinner_item_newui,
                focus_type));
        Button btn_add = view.findViewById(R.id.btn_add_distributor_to_report);
        btn_add.setText("SET FOCUS");
        ImageView spn_distributor_image = view.findViewById(R.id.spn_distributor_image);
        spn_distributor_image.setImageDrawable(getResources().getDrawable(R.drawable.icon_input));
        spn_distributor_image.setPadding(5,5,5,5);
        btn_add.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // Inactive products skip both paths, but the popup is still dismissed below.
                    if(row.getBoolean("active")) {
                        // The team-lead path replaces this fragment's bundle field with the
                        // arguments for FocusProductUserList: product id, chosen type and an
                        // origin flag.
                        if(ModulesConfig.IsInstalled("module_manage_team", getActivity()) && new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(getActivity()).getUserId())) {
                            bundle = new Bundle();
                            bundle.putInt("product_id", row.getInt("id"));
                            bundle.putString("type", ((SpinnerObject) spn_type.getSelectedItem()).getId().toString());
                            bundle.putString("called_from_focus_product_list", "true");
                            scope.main().startChildFragment(new FocusProductUserList(), bundle, true);
                        } else {
                            // Other users get the current month's first-to-last-day range and
                            // their own user id, not user_id.
                            Calendar calendar = Calendar.getInstance();
                            SimpleDateFormat sdf = new SimpleDateFormat(OEDate.androidDayFormat);
                            calendar.set(Calendar.DAY_OF_MONTH, 1);

                            String start_date = sdf.format(calendar.getTime());
                            calendar.add(Calendar.MONTH, 1);
                            calendar.add(Calendar.DAY_OF_MONTH, -1);
                            String end_date = sdf.format(calendar.getTime());
                            FocusProductsList.showFocusPopup(getActivity(), row, OEUser.current(mContext).getUserId(), start_date, end_date, ((SpinnerObject) spn_type.getSelectedItem()).getId().toString());
                        }
                    }
                } catch (Exception ex){
                    ex.printStackTrace();
                    Toast.makeText(getActivity(),"Some Error Occured",Toast.LENGTH_LONG).show();
                }
                // Set before dismiss so the dismiss listener sees that SET FOCUS was pressed, even
                // if the try block failed.
                okButton = true;
                popupWindow.dismiss();
            }
        });
        Button btn_canecl = view.findViewById(R.id.btn_add_distributor_to_report_cancel);
        btn_canecl.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                okButton = false;
                popupWindow.dismiss();
            }
        });
        // Outside touches dismiss the popup, which reaches the listener with okButton false and
        // clears the dim.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        // The dim is cleared on cancel, on outside dismiss and on the team-lead path. When OK
        // opened showFocusPopup for the user, that popup has already set its own dim, so clearing
        // it here would undo it.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                try {
                    if(!okButton || (ModulesConfig.IsInstalled("module_manage_team", getActivity()) && new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(getActivity()).getUserId()))) {
                        AppScope appScope = new AppScope(getActivity());
                        MainActivity mainActivity = appScope.main();

                        mainActivity.mainframe.getForeground().setAlpha(0);
                    }
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });
        // Dims the main frame and shows the selector once the drawer layout processes its queue.
        final MainActivity main = new AppScope(getActivity()).main();
        main.mainframe.getForeground().setAlpha(220);
        main.mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(main.mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }
    /**
     * Hides the focus container and both the team-lead and salesman summaries of a row.
     */
    protected void HideFocuslayout(View inflatedView) {
        LinearLayout focusProductLayout = inflatedView.findViewById(R.id.layout_focustarget);
        LinearLayout so_product_focus = inflatedView.findViewById(R.id.so_product_focus);
        LinearLayout sr_product_focus = inflatedView.findViewById(R.id.sr_product_focus);
        focusProductLayout.setVisibility(View.GONE);
        so_product_focus.setVisibility(View.GONE);
        sr_product_focus.setVisibility(View.GONE);
    }

    /**
     * With b true, the green "Set Focus" button and its container are shown and the button gets
     * onClickListener. With b false, both are hidden and the listener is left unchanged.
     */
    protected void ShowSetFocus(boolean b, View inflatedView, SingleClickListener onClickListener) {
        Button btn = inflatedView.findViewById(R.id.cart_itemaddbtn);
        RelativeLayout product_add_btn_layout = inflatedView.findViewById(R.id.product_add_btn_layout);
        if (b) {
            btn.setText("Set Focus");
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(onClickListener);
            btn.setBackground(getResources().getDrawable(R.drawable.rounded_corner_green));
            product_add_btn_layout.setVisibility(View.VISIBLE);
        } else {
            btn.setVisibility(View.GONE);
            product_add_btn_layout.setVisibility(View.GONE);
        }

    }

    /**
     * Fills the focus summary for one row. The secondary block needs t_type "S",
     * feature_focus_product and a positive focus_target. The primary block needs "P",
     * feature_primary_focus_product and a positive primary_focus_target. The count area then
     * depends on whether the current user is a team lead.
     */
    public void ShowFocusLayout(View inflatedView, OEDataRow row, String Title, String value) throws Exception {
        double uom_factor = row.getM2ORecord("uom_id").browse().getDouble("factor_inv");
        LinearLayout so_product_focus = inflatedView.findViewById(R.id.so_product_focus);
        LinearLayout sr_product_focus = inflatedView.findViewById(R.id.sr_product_focus);
        LinearLayout layout_focustarget = inflatedView.findViewById(R.id.secondary_layout_focustarget);
        if (t_type.equalsIgnoreCase("S") && ModulesConfig.IsInstalled("feature_focus_product", getActivity())
                && row.hasField("focus_target") && row.getDouble("focus_target") > 0) {
            layout_focustarget.setVisibility(View.VISIBLE);
            // Progress bar
            RoundCornerProgressBar progressBar = inflatedView.findViewById(R.id.progressUserSales);

            // Updating progress bar
            TextView tv_focustarget = layout_focustarget.findViewById(R.id.tv_focustarget);
            TextView tv_focusachieved = layout_focustarget.findViewById(R.id.tv_focusachieved);
            // Quantity mode shows target and achieved in the product's unit by dividing by
            // factor_inv. Value mode shows the raw sums. Both are rounded to 2 places.
            if(ModulesConfig.IsInstalled("feature_focus_product_qty",mContext)) {
                tv_focustarget.setText("" + MathHelper.round(row.getDouble("focus_target")/uom_factor, 2));
                tv_focusachieved.setText("" + MathHelper.round(row.getDouble("focus_achieved")/uom_factor, 2));
            }else{
                tv_focustarget.setText("" + MathHelper.round(row.getDouble("focus_target"), 2));
                tv_focusachieved.setText("" + MathHelper.round(row.getDouble("focus_achieved"), 2));
            }

            Double target = row.getDouble("focus_target");
            Double achieved = row.getDouble("focus_achieved");

            // The percentage comes from achieved/target×100, rounded to 2 places, truncated by
            // intValue and capped at 100. Example: 45/60 gives 75. Example: 90/60 gives 150,
            // capped to 100. With a zero target, any positive achievement counts as 100.
            int ach_percentage = 0;
            if (target > 0) {
                ach_percentage = MathHelper.round((achieved / target) * 100, 2).intValue();
                if (ach_percentage > 100)
                    ach_percentage = 100;
            } else {
                if (achieved > 0)
                    ach_percentage = 100;
            }
            // Above 80 is green, above 50 is yellow, and anything else is red. Exactly 80 is
            // yellow and exactly 50 is red.
            if (ach_percentage > 80) {
                progressBar.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
                tv_focusachieved.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
            } else if (ach_percentage > 50) {
                progressBar.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                tv_focusachieved.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
            } else {
                progressBar.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                tv_focusachieved.setTextColor(mContext.getResources().getColor(R.color.colorRed));
            }
            progressBar.setProgress(ach_percentage);
        } else {
            layout_focustarget.setVisibility(View.GONE);
        }
        // Same progress logic for primary targets, using primary_focus_target and
        // primary_focus_achieved and the primary layout's views.
        LinearLayout primary_layout_focustarget = inflatedView.findViewById(R.id.layout_primary_focustarget);
        if (t_type.equalsIgnoreCase("P") && ModulesConfig.IsInstalled("feature_primary_focus_product", getActivity())
                && row.hasField("primary_focus_target") && row.getDouble("primary_focus_target") > 0) {
            primary_layout_focustarget.setVisibility(View.VISIBLE);
            // Progress bar
            RoundCornerProgressBar progressBar = inflatedView.findViewById(R.id.progressPrimaryUserSales);

            // Updating progress bar
            TextView tv_primary_focustarget = primary_layout_focustarget.findViewById(R.id.tv_primary_focustarget);
            TextView tv_primary_focusachieved = primary_layout_focustarget.findViewById(R.id.tv_primary_focusachieved);
            if(ModulesConfig.IsInstalled("feature_focus_product_qty",mContext)) {
                tv_primary_focustarget.setText("" + MathHelper.round(row.getDouble("primary_focus_target")/uom_factor, 2));
                tv_primary_focusachieved.setText("" + MathHelper.round(row.getDouble("primary_focus_achieved")/uom_factor, 2));
            }else{
                tv_primary_focustarget.setText("" + MathHelper.round(row.getDouble("primary_focus_target"), 2));
                tv_primary_focusachieved.setText("" + MathHelper.round(row.getDouble("primary_focus_achieved"), 2));
            }

            Double target = row.getDouble("primary_focus_target");
            Double achieved = row.getDouble("primary_focus_achieved");

            int ach_percentage = 0;
            // Same percentage rule as the secondary block: truncated and capped at 100.
            if (target > 0) {
                ach_percentage = MathHelper.round((achieved / target) * 100, 2).intValue();
                if (ach_percentage > 100)
                    ach_percentage = 100;
            } else {
                if (achieved > 0)
                    ach_percentage = 100;
            }
            if (ach_percentage > 80) {
                progressBar.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
                tv_primary_focusachieved.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
            } else if (ach_percentage > 50) {
                progressBar.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                tv_primary_focusachieved.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
            } else {
                progressBar.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                tv_primary_focusachieved.setTextColor(mContext.getResources().getColor(R.color.colorRed));
            }
            progressBar.setProgress(ach_percentage);
        } else {
            primary_layout_focustarget.setVisibility(View.GONE);
        }
        // Team leads see the so_ summary with scheduled_salesman and reach counts. Other users see
        // the sr_ summary. The current user is looked up again on every row bind.
        boolean ismanagerLead = ModulesConfig.IsInstalled("module_manage_team", getActivity());
        if (ismanagerLead && new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(getActivity()).getUserId())) {
            sr_product_focus.setVisibility(View.GONE);
            so_product_focus.setVisibility(View.VISIBLE);
            TextView salesman_count = inflatedView.findViewById(R.id.salesman_count);
            salesman_count.setText(row.getString("scheduled_salesman"));
            LinearLayout retailer_count_lyt = inflatedView.findViewById(R.id.retailer_count_lyt);
            // Retailer counts appear only for secondary lists with a positive reach, as
            // "no_retailers / reach". A missing field shows "0".
            if (t_type.equalsIgnoreCase("S") && ModulesConfig.IsInstalled("feature_focus_product", getActivity())
                    && row.hasField("reach") && row.getInt("reach") > 0) {
                TextView so_retailer_count = inflatedView.findViewById(R.id.so_retailer_count);
                String no_retailer = row.hasField("no_retailers") ? row.getString("no_retailers") : "0";
                String reach = row.hasField("reach") ? row.getString("reach") : "0";
                so_retailer_count.setText(no_retailer + " / " + reach);
                retailer_count_lyt.setVisibility(View.VISIBLE);
            } else {
                retailer_count_lyt.setVisibility(View.GONE);
            }
            LinearLayout distributor_count_lyt = inflatedView.findViewById(R.id.distributor_count_lyt);
            // Distributor counts appear only for primary lists with a positive distributor_reach,
            // as "no_distributors / distributor_reach".
            if (t_type.equalsIgnoreCase("P") && ModulesConfig.IsInstalled("feature_primary_focus_product", getActivity())
                    && row.hasField("distributor_reach") && row.getInt("distributor_reach") > 0) {
                TextView so_distributor_count = inflatedView.findViewById(R.id.so_distributor_count);
                String no_distributor = row.hasField("no_distributors") ? row.getString("no_distributors") : "0";
                String distributor_reach = row.hasField("distributor_reach") ? row.getString("distributor_reach") : "0";
                so_distributor_count.setText(no_distributor + " / " + distributor_reach);
                distributor_count_lyt.setVisibility(View.VISIBLE);
            } else {
                distributor_count_lyt.setVisibility(View.GONE);
            }
        } else {
            // For non-leads, the secondary and primary containers are toggled by the same
            // conditions as the lead counts. The count texts below are filled either way.
            LinearLayout secondary_product_focus = inflatedView.findViewById(R.id.secondary_product_focus);
            if (t_type.equalsIgnoreCase("S") && ModulesConfig.IsInstalled("feature_focus_product", getActivity())
                    && row.hasField("reach") && row.getInt("reach") > 0) {
                secondary_product_focus.setVisibility(View.VISIBLE);
            } else {
                secondary_product_focus.setVisibility(View.GONE);
            }
            LinearLayout primary_product_focus = inflatedView.findViewById(R.id.primary_product_focus);
            if (t_type.equalsIgnoreCase("P") && ModulesConfig.IsInstalled("feature_primary_focus_product", getActivity())
                    && row.hasField("distributor_reach") && row.getInt("distributor_reach") > 0) {
                primary_product_focus.setVisibility(View.VISIBLE);
            } else {
                primary_product_focus.setVisibility(View.GONE);
            }
            so_product_focus.setVisibility(View.GONE);
            sr_product_focus.setVisibility(View.VISIBLE);

            // A missing column falls back to "0". A present but NULL aggregate is shown as
            // whatever getString returns for it.
            TextView sr_retailer_count = inflatedView.findViewById(R.id.sr_retailer_count);
            String no_retailer = row.hasField("no_retailers") ? row.getString("no_retailers") : "0";
            String reach = row.hasField("reach") ? row.getString("reach") : "0";
            sr_retailer_count.setText(no_retailer + " / " + reach);

            String no_distributor = row.hasField("no_distributors") ? row.getString("no_distributors") : "0";
            String distributor_reach = row.hasField("distributor_reach") ? row.getString("distributor_reach") : "0";
            TextView sr_distributor_count = inflatedView.findViewById(R.id.sr_distributor_count);
            sr_distributor_count.setText(no_distributor + " / " + distributor_reach);

        }

    }

    /**
     * Totals every beat_product_target row for the product, with no filter on salesman, date,
     * active or type. Returns a raw list: index 0 is the summed integer target and index 1 is the
     * row count. Example: rows with targets 10 and 20 and one row without a target give [30, 3].
     */
    public ArrayList getFocusTarget(OEDataRow row) throws Exception {
        BeatProductTargetDB beatProductTargetDB = new BeatProductTargetDB(mContext);
        List<OEDataRow> beatTargetsData = beatProductTargetDB.select("product_id = ?", new String[]{"" + row.getInt("id")});
        Integer target = 0;
        Integer beats = 0;
        // Rows without a "target" field still count toward the total at index 1.
        for (OEDataRow data : beatTargetsData) {
            if (data.hasField("target"))
                target += data.getInt("target");
            beats += 1;
        }
        ArrayList msg = new ArrayList();
        msg.add(target);
        msg.add(beats);
        return msg;
    }

    /**
     * Active products open ProductsDetails with this fragment's own bundle when it exists. The
     * "id" and origin flag are written into it, and other argument keys travel along. Inactive
     * products only show an info dialog.
     */
    @Override
    public void onListViewItemClicked(OEDataRow row) {
        if (row.getBoolean("active")) {
            Bundle args = bundle != null ? bundle : new Bundle();
            args.putInt("id", row.getInt("id"));
            args.putString("called_from_focus_product_list", "true");
            scope.main().startDetailFragment(new ProductsDetails(), args);
        } else {
            ShowCustomAlertDialogInfo(getActivity(), "Product Inactive", "Cannot Perform Operations on Inactive Products", "OK");
        }
    }

    /**
     * Long-pressing an inactive product, with the product-create feature installed, offers to
     * activate it. Every path returns the base class result.
     */
    @Override
    public boolean onListViewItemLongClicked(OEDataRow row) {
        if (!row.getBoolean("active")) {
            if (ModulesConfig.IsInstalled("feature_product_create", getContext())) {
                ShowCustomAlertDialog(getActivity(), "Activate Product", "Are you sure you want to make this product active?",
                        false, "Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // getInt returns a boxed Integer here, and the update runs only
                                // when it is not null.
                                if (row.getInt("id") != null) {
                                    try {
                                        // The activation is written locally first. The product
                                        // sync then runs, and a sync failure is only printed, so
                                        // the refresh still runs afterwards.
                                        OEValues values = new OEValues();
                                        values.put("active", true);
                                        new ProductsDB(mContext).update(values, row.getInt("id"));
                                        PerformAsyncTask(mContext, "Syncing Products", new Callable<String>() {
                                            @Override
                                            public String call() {
                                                try {
                                                    ProductsDB.PerformSyncData(mContext, null);
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                                return null;
                                            }
                                        }, new Callable<String>() {
                                            @Override
                                            public String call() {
                                                // Reuses the sync-finish hook to refresh the list
                                                // once the product sync has been handed off.
                                                raiseSyncFinish(getActivity(), null);
                                                return null;
                                            }
                                        });
                                    } catch (Exception ex) {
                                        Toast.makeText(mContext, "Failed to activate product, kindly contact support team.", Toast.LENGTH_LONG).show();
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }, "No",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }
        }
        return super.onListViewItemLongClicked(row);
    }

    /**
     * Refreshes the list whenever the base class reports a finished sync. The Intent is not read,
     * so any sync state triggers a refresh.
     */
    @Override
    public void raiseSyncFinish(Context context, Intent intent){
        try {
            RefreshPage();// Refresh the Products View for this User
        }catch (Exception ex){
            Toast.makeText(getActivity(),"Failed to refresh products list !!",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the product query. The category filter is added whenever the key exists, even for 0.
     * Rows are ordered by focus_target descending, then id. SQLite sorts NULLs last in descending
     * order. Example: targets 50, 20 and none come out as 50, 20, then the untargeted rows by id.
     */
    private List<OEDataRow> fetchData(Bundle bundle) throws Exception {
        String sql = " order by focus_target desc, id";
        if (bundle != null && bundle.containsKey("categ_id")) {
            categ_id = bundle.getInt("categ_id");
            sql = " where categ_id =" + categ_id + " order by focus_target desc, id";
        }
        // The LEFT JOIN keeps products that have no favourites row. Their favourite columns come
        // back NULL.
        Cursor cr = db(mContext).RawQuery("SELECT pp.*,pf.is_primary_favorite, pf.is_secondary_favorite, pf.is_tertiary_favorite from product_product pp LEFT JOIN product_favorites pf on pp.id = pf.product_id " + sql);

        List<OEDataRow> dataRows = new ArrayList<>();
        // Rows are built only from the model columns, the default columns and the three favourite
        // flags. A selected column outside this list is not copied into the OEDataRow. The flags
        // default to false.
        List<OEColumn> productModelCols = db(getActivity()).getModelColumns();
        productModelCols.addAll(db(getActivity()).getDefaultCols());
        productModelCols.add(new OEColumn("is_primary_favorite", "is_primary_favorite", BaseFields.bool(false)));
        productModelCols.add(new OEColumn("is_secondary_favorite", "is_secondary_favorite", BaseFields.bool(false)));
        productModelCols.add(new OEColumn("is_tertiary_favorite", "is_tertiary_favorite", BaseFields.bool(false)));

        // An empty result skips the loop and returns an empty list.
        if (cr.moveToFirst()) {
            do {
                OEDataRow row = new OEDataRow();
                for (OEColumn col : productModelCols) {
                    row.put(col.getName(), db(getActivity()).createRowData(col, cr));
                }
                dataRows.add(row);
            } while (cr.moveToNext());
        }
        cr.close();
        return dataRows;
    }

    /**
     * Caches a row's child views on its tag so recycled rows skip the findViewById lookups.
     */
    public class ViewHolder {
        public LinearLayout container_view;
        public LinearLayout alertlayout;
        public LinearLayout focusProductLayout;
        public ImageView image;
        public String imagepath;
        public ImageView addToFavorites;
        public TextView detailsText;
    }

    /**
     * Title shown for this fragment.
     */
    @Override
    public String setFragmentTitle() {
        return "Products";
    }
}
