/*
 * Shows the local product table as a list in which each row shows code, name, unit price, a
 * background colour for its sync state, a favourite heart and focus-target progress. onCreateView
 * builds the screen once and wires search, back handling, the extra menu buttons and the territory
 * card. LoadData fills the list through fetchData, which left-joins the favourites table onto
 * active products, and CreateListItemView binds each row. Focus clicks go either to
 * FocusProductUserList for team leads or to the static showFocusPopup, which writes a target row,
 * syncs it in the background and broadcasts SYNC_FINISH. The bundle field and the okButton flag
 * are shared between these handlers and the popups' listeners.
 */
package com.renroza.salesdiary.products;

import android.annotation.SuppressLint;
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
import com.renroza.salesdiary.beatproduct.BeatProductTargetDB;
import com.renroza.salesdiary.beatproduct.FocusProductUserList;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.manageterritory.ResTerritoryList;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.util.MathHelper;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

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
 * Supplies the database helper, the data, the row views and the click handling to
 * BaseTabLayoutFragment; the popups are drawn over the main activity's frame through AppScope.
 */
public class ProductsList extends BaseTabLayoutFragment {

    static final public String TAG = "ProductsList";
    public static int UpdatedRecords;
    /**
     * Category filter copied from the arguments by fetchData; stays 0 until an argument with
     * categ_id has been seen.
     */
    int categ_id = 0;
    /**
     * Starts as the fragment arguments, but the focus click handlers replace it with a new Bundle
     * for FocusProductUserList, so after such a click the back handler and later fetchData calls
     * see the replacement instead.
     */
    Bundle bundle;
    /**
     * Created once in onCreateView; the favourite heart listeners in every row view read and write
     * it.
     */
    ProductsFavoriteDB productsFavoriteDB;
    List<Object> updated_territory_ids;
    /**
     * Set to false each time the type selection popup opens and on cancel, and set to true by SET
     * FOCUS; that popup's dismiss listener reads it to decide whether to clear the overlay.
     */
    boolean okButton = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Read on every call, even when the cached view is returned unchanged.
            bundle = getArguments();
            // The whole setup runs only while mView is null, so returning to this fragment reuses
            // the existing view and does not register listeners twice.
            if (mView == null) {

                productsFavoriteDB = new ProductsFavoriteDB(mContext);

                ProductsDB productsDB = new ProductsDB((getActivity()));
                // The full select only checks for an empty table; the toast is a hint and the list
                // is still built when there are no rows.
                List<OEDataRow> data = productsDB.select();
                if (data.size() < 1) {
                    Toast.makeText(getActivity(), "No products found, try performing master sync!", Toast.LENGTH_SHORT).show();
                }

                // Both switches are set before the base class's onCreateView call creates mView.
                ShowAlldataInSeperateTab(true);
                EnableAsyncPageLoad(true);
                mView = super.onCreateView(inflater, container, savedInstanceState);
                setHasOptionsMenu(true);


                CardView card = (CardView) mView.findViewById(R.id.button_layout_cardview);
                // The territory card appears only when the "advancedsetup" preference is true,
                // with MainActivity.AdvancedSetup as the default when the key is missing.
                if (scope.main().pref.getBoolean("advancedsetup", MainActivity.AdvancedSetup)) {
                    card.setVisibility(View.VISIBLE);
                } else
                    card.setVisibility(View.GONE);

                // Keeps a search list view the base class has already set and looks it up in the
                // layout only when there is none.
                if (mSearcListView == null)
                    mSearcListView = mView.findViewById(R.id.search_Listview);

                mSearcListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position indexes mFilteredDataList, which holds the search results,
                        // so the clicked row matches what the search list shows.
                        onListViewItemClicked(mFilteredDataList.get(position));
                    }
                });

                // The callback first closes an open search. Otherwise it unregisters itself with
                // setOnBackPressed(null, null) before navigating, so the next back press is not
                // caught again. With no arguments it goes to the home fragment; with arguments it
                // leaves the press to the activity.
                scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        if (IsSearchVisible() != View.GONE) {
                            hideOffScreenSearchLayout();
                        } else {
                            //Remove this callback and call default event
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

                // Must follow super.onCreateView, since it adds its buttons to the base class's
                // menu fragment.
                SetAditionalMenuButton();

                card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        scope.main().startChildFragment(new ResTerritoryList(), null, true);
                    }
                });
            }
        } catch (Exception e) {
            // Any setup failure shows a generic alert; mView is returned as it stands at that
            // point, which can be null.
            ShowAlertDialog(getActivity(), "Oops!", "Something went wrong . . .contact support team !");
        }

        return mView;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The click listener sits on the action view, so tapping the icon opens the search panel
        // directly; the search matches the name and default_code columns.
        inflater.inflate(R.menu.menu_base_tab_fragment_search, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_base_tab_fragment_search);
        View view = menuItem.getActionView();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOffscreenSearchLayout("Search by name or code", Arrays.asList(
                        "name",
                        "default_code"
                ));
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Lets a salesman enter a monthly target and a reach figure for one product. t_type "P" or "S"
     * picks the distributor or the outlet reach label and keys the stored row. sDate and eDate are
     * written only when a new row is created, while the lookup uses the current month from OEDate.
     * The context must resolve through AppScope to the main activity, whose mainframe and
     * mDrawerLayout are used.
     */
    public static void showFocusPopup(final Context context, final OEDataRow row, final Integer userID, final String sDate, final String eDate, final String t_type) throws Exception {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View popupView = null;

        if (inflater != null) {
            popupView = inflater.inflate(R.layout.focus_product_popup, null);
        }
        final PopupWindow popupWindow = new PopupWindow(popupView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);


        TextView productName = (TextView) popupView.findViewById(R.id.productname);
        productName.setText(row.getString("name"));

        final EditText productTargettext = (EditText) popupView.findViewById(R.id.target_txt);

        TextView uomFOrTarget = (TextView) popupView.findViewById(R.id.uom);
        TextView uomFOrTargetLabel = (TextView) popupView.findViewById(R.id.uom_txt);
        TextView targetLabel = (TextView) popupView.findViewById(R.id.txvEnterTarget);

        TextView outletReachTitle = (TextView) popupView.findViewById(R.id.outlet_reach_title);

        final EditText reach_target_txt = (EditText) popupView.findViewById(R.id.reach_target_txt);


        ImageView icon = popupView.findViewById(R.id.listitem_circularimage_selector);
        ProductsDB.DisplayImage(context, icon, row);


        // equalsIgnoreCase also accepts "p"; any other type gets the outlet wording.
        if (t_type.equalsIgnoreCase("P")) {
            outletReachTitle.setText("Enter Distributor Reach Target");
        } else
            outletReachTitle.setText("Enter Outlet Reach Target");


        final BeatProductTargetDB beatProductTargetDB = new BeatProductTargetDB(context);
        // Looks up the active rows for this product, salesman and type whose start is on or after
        // the month start and whose end is before the month end date. substring(0, 10) keeps the
        // date part so it compares as text with strftime's YYYY-MM-DD output. Only the first match
        // is used below.
        final List<OEDataRow> producttargets = beatProductTargetDB.selectRaw("strftime('%Y-%m-%d',start_date) >= '" + OEDate.getMonthStartDate().substring(0, 10) + "'" +
                " and strftime('%Y-%m-%d',end_date) < '" + OEDate.getMonthEndDate().substring(0, 10) + "'" +
                " and product_id=" + row.getInt("id") + " and salesman_id=" + userID + " and active='true' and t_type = '" + t_type + "'");


        // The product's unit record; its factor_inv converts between the stored quantity and the
        // unit the user types.
        OEDataRow uom = row.getM2ORecord("uom_id").browse();

        // With the quantity feature the field is labelled as a quantity and the unit name is
        // shown; without it the field takes a value and the unit views are hidden.
        if (ModulesConfig.IsInstalled("feature_focus_product_qty", context)) {
            uomFOrTarget.setText(uom.getString("name"));

            uomFOrTarget.setVisibility(View.VISIBLE);
            uomFOrTargetLabel.setVisibility(View.VISIBLE);
            targetLabel.setText("Enter Target Quantity");
        } else {

            uomFOrTarget.setVisibility(View.GONE);
            uomFOrTargetLabel.setVisibility(View.GONE);
            targetLabel.setText("Enter Target Value");
        }

        // Fields are prefilled only when a matching row exists and carries a target. Example in
        // quantity mode: stored 120 with factor_inv 12 gives the double 10.0, and the regex strips
        // ".0" so the field reads "10".
        if (producttargets.size() > 0 && producttargets.get(0).hasField("target")) {
            // In quantity mode the stored target is shown in the product's unit, as OK multiplies it.
            productTargettext.setText(!ModulesConfig.IsInstalled("feature_focus_product_qty", context) ? producttargets.get(0).getString("target")
                    : String.valueOf(producttargets.get(0).getDouble("target") / uom.getInt("factor_inv")).replaceAll("\\.0$", ""));

            // Puts the cursor after the prefilled text so typing appends to it.
            int base = productTargettext.getText().length();
            productTargettext.setSelection(base);

            reach_target_txt.setText(producttargets.get(0).getString("reach"));

            base = reach_target_txt.getText().length();
            reach_target_txt.setSelection(base);

        }


        Button okBtn = (Button) popupView.findViewById(R.id.okNumButton);


        okBtn.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {

                    // Both fields must be non-empty. Non-numeric text makes parseDouble throw
                    // NumberFormatException, which the catch below shows as an error toast while
                    // the popup stays open.
                    if (!productTargettext.getText().toString().equalsIgnoreCase("") && !reach_target_txt.getText().toString().equalsIgnoreCase("")) {

                        double targetenterd = Double.parseDouble(productTargettext.getText().toString());
                        double outletReachtarget = Double.parseDouble(reach_target_txt.getText().toString());

                        // Both numbers must be above zero; otherwise a toast asks for a positive
                        // target and the popup stays open.
                        if (targetenterd > 0 && outletReachtarget > 0) {
                            if (targetenterd < 0) {
                                targetenterd = 0;
                            }
                            if (outletReachtarget < 0) {
                                outletReachtarget = 0;
                            }
                            // Update path: only the first matching row is changed, and its dates,
                            // product and salesman stay as they were. In quantity mode the entry
                            // is scaled back to stored units, e.g. 10 entered × factor_inv 12 =
                            // 120 stored.
                            if (producttargets.size() > 0) {
                                OEDataRow producttarget = producttargets.get(0);
                                OEValues targetValues = new OEValues();

                                if (ModulesConfig.IsInstalled("feature_focus_product_qty", context)) {
                                    targetValues.put("type", "quantity");
                                    targetenterd = targetenterd * uom.getInt("factor_inv");

                                } else {
                                    targetValues.put("type", "value");
                                }

                                targetValues.put("target", targetenterd);
                                targetValues.put("reach", outletReachtarget);
                                targetValues.put("t_type", t_type);

                                beatProductTargetDB.update(targetValues, producttarget.getInt("id"));
                                Toast.makeText(context, "Target Updated!", Toast.LENGTH_SHORT).show();
                            } else {

                                // Create path: no row matched this month, so a new active row is
                                // built from the caller's dates and the current salesman.
                                OEValues teIVS = new OEValues();

                                if (targetenterd > 0) {
                                    if (ModulesConfig.IsInstalled("feature_focus_product_qty", context)) {
                                        teIVS.put("type", "quantity");
                                        targetenterd = targetenterd * uom.getInt("factor_inv");
                                    } else {
                                        teIVS.put("type", "value");
                                    }

                                    teIVS.put("product_id", row.getInt("id"));
                                    // product_temp_id takes the id of the product's
                                    // product_tmpl_id record.
                                    teIVS.put("product_temp_id", row.getM2ORecord("product_tmpl_id").getID());
                                    teIVS.put("start_date", sDate);
                                    teIVS.put("end_date", eDate);
                                    teIVS.put("active", true);
                                    teIVS.put("target", targetenterd);
                                    teIVS.put("salesman_id", userID);
                                    teIVS.put("reach", outletReachtarget);
                                    teIVS.put("t_type", t_type);
                                    beatProductTargetDB.create(teIVS);
                                    Toast.makeText(context, "Target Set!", Toast.LENGTH_SHORT).show();
                                } else {

                                    Toast.makeText(context, "Kindly enter a valid target", Toast.LENGTH_LONG).show();
                                }
                            }

                            // After the local write, the current month's targets are synced in the
                            // background. The second callable then broadcasts SYNC_FINISH with
                            // state "focus_updated"; setPackage limits delivery to receivers in
                            // this app's own package.
                            PerformAsyncTask(context, "Syncing Focus Product . . .", new Callable() {
                                @Override
                                public String call() throws Exception {
                                    BeatProductTargetDB.PerformSyncData(context, OEDate.getMonthStartDate().substring(0, 10), OEDate.getMonthEndDate().substring(0, 10));
                                    return null;
                                }
                            }, new Callable() {
                                @Override
                                public String call() throws Exception {

                                    Intent i = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                    i.setPackage(context.getPackageName());
                                    i.putExtra("state", "focus_updated");
                                    context.sendBroadcast(i);
                                    return null;
                                }
                            });

                            // Clears the overlay before dismissing; the dismiss listener clears it
                            // again, so every way of closing ends with alpha 0.
                            new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                            popupWindow.dismiss();
                        } else {
                            Toast.makeText(context, "Kindly enter a target greater than 0", Toast.LENGTH_LONG).show();

                        }

                    } else {
                        Toast.makeText(context, "Kindly enter a target", Toast.LENGTH_LONG).show();
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Error : " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }


        });


        TextView cancelBtn = (TextView) popupView.findViewById(R.id.cancelNumButton);
        cancelBtn.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });


        // Covers closing by back or by a touch outside, not just the two buttons.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);

            }
        });
        // Focusable so the two EditTexts can take keyboard input and back closes the popup.
        popupWindow.setFocusable(true);

        // Raises the main frame's foreground alpha to 220 of 255 behind the popup; every close
        // path sets it back to 0.
        new AppScope(context).main().mainframe.getForeground().setAlpha(220);

        // Posting defers showAtLocation to the drawer layout's message queue, so the anchor view
        // is attached when the popup is shown.
        new AppScope(context).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(new AppScope(context).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);

            }
        });
    }

    /**
     * initMenuFragment must run first; the buttons then appear in the order added. Add Product is
     * offered only with role_it_admin or feature_product_create installed.
     */
    public void SetAditionalMenuButton() {
        initMenuFragment();

        if (ModulesConfig.IsInstalled("role_it_admin", getActivity()) || ModulesConfig.IsInstalled("feature_product_create", getActivity())) {
            AddMenuButton("Add Product", R.drawable.ic_add_white, new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    try {
                        // A failed navigation is logged, and the menu closes either way.
                        scope.main().startDetailFragment(new CreateProductMain(), null);
                    } catch (Exception e) {
                        aLog.error(e);
                    }
                    closeMenuFragment();
                }
            });
        }

        AddMenuButton("Search", R.drawable.ic_search_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    showOffscreenSearchLayout("Search by name or code", Arrays.asList(
                            "name",
                            "default_code"
                    ));

                    // Inside the try, so if opening the search panel throws, the menu stays open.
                    closeMenuFragment();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // After confirmation the background task runs the full product sync and then
                    // the focus target sync, and RefreshPage reloads the list once both have
                    // returned.
                    ShowCustomAlertDialog(getActivity(), "Product Sync", "Product sync may take over 10 mins depending on assigned territories, are you sure you want to proceed?", true, "Sync", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            PerformAsyncTask(getActivity(), "Fetching territory products . . .", new Callable() {
                                @Override
                                public String call() throws Exception {
                                    ProductsDB.PerformFullSync(getActivity(), false);
                                    BeatProductTargetDB.PerformSyncData(getActivity());

                                    return null;
                                }
                            }, new Callable() {
                                @Override
                                public String call() throws Exception {
                                    RefreshPage();
                                    return null;
                                }
                            });
                        }
                    }, "Cancel", null);

                } catch (Exception e) {
                    aLog.error(e);
                }

                // Runs right after the dialog is shown, not after the user answers it.
                closeMenuFragment();
            }
        });

    }

    /**
     * Returns a new ProductsDB on each call.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new ProductsDB(context);
    }

    /**
     * The products screen adds no drawer entries.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return new ArrayList<DrawerItem>();
    }

    /**
     * When the focus feature is installed, ProductsDB.UpdateFocusProductStatus runs ahead of the
     * query, so the focus values fetchData reads reflect that step.
     */
    @Override
    public void LoadData() throws Exception {
        if (ModulesConfig.IsInstalled("feature_focus_product", getActivity())) {
            ProductsDB.UpdateFocusProductStatus(getActivity());
        }
        // Uses the bundle field as it stands now, so a bundle replaced by a focus click no longer
        // carries categ_id and the default filter applies.
        setDataList(fetchData(bundle));
    }

    /**
     * Uses the view-holder pattern: a recycled view brings its cached child views through its tag,
     * and a new one is inflated and tagged once. Any failure is printed, a generic alert is shown,
     * and the possibly half-bound view is still returned.
     */
    @Override
    public View CreateListItemView(View v, final OEDataRow row) {
        View view = v;
        ViewHolder holder = null;
        try {
            if (view != null) {
                holder = (ViewHolder) view.getTag();
            } else {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.product_listitem, null);
                holder = new ViewHolder();

                holder.container_view = (LinearLayout) view
                        .findViewById(R.id.listview_parent_container);

                holder.alertlayout = (LinearLayout) holder.container_view
                        .findViewById(R.id.listitem_alerttagslayout);


                holder.image = (ImageView) view
                        .findViewById(R.id.listitem_circularimage_selector);

                holder.focusProductLayout = view
                        .findViewById(R.id.layout_focustarget);
                holder.addToFavorites = view
                        .findViewById(R.id.add_to_favorite);

                holder.detailsText = (TextView) view
                        .findViewById(R.id.listitem_details);

                view.setTag(holder);
            }


            LinearLayout parentlayout = holder.container_view;

            // Set background color according to the sync state
            if (row.getString("error_status").contains("error")) {
                parentlayout.setBackgroundColor(getResources().getColor(R.color.android_orange_dark));
                holder.alertlayout.setVisibility(View.VISIBLE);
                holder.alertlayout.removeAllViews();
                holder.alertlayout.addView(RenderRedTagView("ReSync Item"));
            } else if (row.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                if (row.getInt("id") < 0) {
                    parentlayout.setBackgroundColor(getResources().getColor(R.color.android_green_light));
                } else {
                    parentlayout.setBackgroundColor(getResources().getColor(R.color.android_yellow));
                }
            } else {
                parentlayout.setBackgroundColor(getResources().getColor(R.color.white));
            }


            // Set List Item Name
            String name = row.getString("default_code") + " - " + row.getString("name");
            // The name reads "default_code - name", e.g. "A100 - Soap".
            RenderNameField(view, name);

            // Set List Item Details
            holder.detailsText.setText(MainActivity.currency_symbol + " " + MathHelper.round(row.getDouble("lst_price"), 2) + " / " + row.getM2ORecordValue("uom_id", "name"));
            holder.detailsText.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
            holder.detailsText.setTextSize(12);
            holder.detailsText.setTypeface(null, Typeface.BOLD);
            holder.detailsText.setVisibility(View.VISIBLE);


            // The heart is shown only with feature_secondary_product_favourite and only for active
            // products.
            boolean favorite_enabled = ModulesConfig.IsInstalled("feature_secondary_product_favourite", getActivity());
            ProductsDB.DisplayImage(getActivity(), holder.image, row);

            // set item color according to its status
            if (!row.getBoolean("active")) {
                parentlayout.setBackgroundColor(getResources().getColor(R.color.inactive));
                ShowSetFocus(false, view, null);
                HideFocuslayout(view);
                holder.addToFavorites.setVisibility(View.GONE);
            } else {
                if (favorite_enabled) {
                    holder.addToFavorites.setVisibility(View.VISIBLE);
                } else
                    holder.addToFavorites.setVisibility(View.GONE);

                // Rows from fetchData always carry is_secondary_favorite, since it is added as a
                // column with a false default; hasField covers rows built elsewhere.
                if (row.hasField("is_secondary_favorite")) {
                    if (row.getBoolean("is_secondary_favorite")) {
                        holder.addToFavorites.setImageResource(R.drawable.ic_002_favorite_heart_filled);
                    } else
                        holder.addToFavorites.setImageResource(R.drawable.ic_001_heart_outline);
                } else
                    holder.addToFavorites.setImageResource(R.drawable.ic_001_heart_outline);

                // Copies holder into a variable the click listener can capture, since holder is
                // reassigned above.
                ViewHolder finalHolder = holder;
                holder.addToFavorites.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag is read at click time, so the in-memory update made after each
                        // change decides what the next tap offers.
                        if (row.getBoolean("is_secondary_favorite")) {
                            ShowAlertDialog(getActivity(),
                                    "Remove from Favorites!!",
                                    "Are you sure remove this product from favorites?",
                                    "Remove",
                                    new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sAlert) {
                                            try {
                                                OEValues values = new OEValues();
                                                values.put("is_secondary_favorite", false);
                                                // A true flag comes from the join or from an earlier
                                                // add that wrote the row, so a favourites row exists
                                                // for this product and only its secondary flag is
                                                // cleared.
                                                List<OEDataRow> r = productsFavoriteDB.selectRaw("product_id=" + row.getInt("id"));
                                                productsFavoriteDB.update(values, r.get(0).getInt("id"), null);
                                                finalHolder.addToFavorites.setImageResource(R.drawable.ic_001_heart_outline);
                                                row.put("is_secondary_favorite", false);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            sAlert.dismissWithAnimation();
                                        }
                                    }, "Cancel", null);

                        } else {
                            ShowAlertDialog(getActivity(),
                                    "Add to Favorites!!",
                                    "Are you sure add this product to favorites?",
                                    "Add",
                                    new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sAlert) {
                                            try {
                                                OEValues values = new OEValues();
                                                values.put("is_secondary_favorite", true);
                                                List<OEDataRow> r = productsFavoriteDB.selectRaw("product_id=" + row.getInt("id"));
                                                // With no favourites row yet, a new one is created
                                                // with only the secondary flag set; otherwise only
                                                // the secondary flag of the existing row is updated.
                                                if (r.size() == 0) {
                                                    OEValues favoriteValues = new OEValues();
                                                    favoriteValues.put("product_id", row.getInt("id"));
                                                    favoriteValues.put("is_primary_favorite", false);
                                                    favoriteValues.put("is_secondary_favorite", true);
                                                    favoriteValues.put("is_tertiary_favorite", false);
                                                    productsFavoriteDB.create(favoriteValues);
                                                } else {
                                                    productsFavoriteDB.update(values, r.get(0).getInt("id"), null);
                                                }

                                                // Updates the in-memory row and the icon so the
                                                // change shows without reloading the list.
                                                row.put("is_secondary_favorite", true);
                                                finalHolder.addToFavorites.setImageResource(R.drawable.ic_002_favorite_heart_filled);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            sAlert.dismissWithAnimation();
                                        }
                                    }, "Cancel", null);
                        }
                    }
                });

                // Stored focus quantities are divided by this factor for display.
                OEDataRow uomModel = row.getM2ORecord("uom_id").browse();
                double factorInv = uomModel.getDouble("factor_inv");

                // Branches in order: with both focus features the type is chosen in a popup; with
                // only the secondary one it is fixed to "S"; with only the primary one it is fixed
                // to "P"; with neither the set-focus button is hidden. Each branch also requires
                // an active product.
                if (ModulesConfig.IsInstalled("feature_focus_product", getActivity()) && ModulesConfig.IsInstalled("feature_primary_focus_product", getActivity()) && row.getBoolean("active")) {
                    final LinearLayout container_view = holder.focusProductLayout;

                    SingleClickListener singleClickListener = new SingleClickListener() {
                        @SuppressLint("SimpleDateFormat")
                        @Override
                        public void onClicked(View v) throws Exception {

                            showFocusSelectionPopup(row);

                        }
                    };
                    container_view.setOnClickListener(singleClickListener);
                    // && binds tighter than ||, so the target panel shows when either the
                    // secondary or the primary target is above zero. The count text uses the
                    // secondary fields: achieved 36 and target 120 with factorInv 12 give
                    // Math.round(3.0) and Math.round(10.0), i.e. "3/10".
                    if (row.hasField("focus_target") && row.getFloat("focus_target") > 0f || (row.hasField("primary_focus_target") && row.getFloat("primary_focus_target") > 0f)) {
                        ShowSetFocus(false, view, singleClickListener);
                        ShowFocusLayout(view, row, "TARGET", Math.round(row.getFloat("focus_achieved") / factorInv) + "/" + Math.round(row.getFloat("focus_target") / factorInv));
                        container_view.setVisibility(View.VISIBLE);
                    } else {
                        ShowSetFocus(true, view, singleClickListener);
                        HideFocuslayout(view);
                    }
                } else if (ModulesConfig.IsInstalled("feature_focus_product", getActivity()) && row.getBoolean("active")) {
                    final LinearLayout container_view = holder.focusProductLayout;
                    final SingleClickListener singleClickListener = new SingleClickListener() {
                        @SuppressLint("SimpleDateFormat")
                        @Override
                        public void onClicked(View v) throws Exception {

                            // Team leads, meaning module_manage_team is installed and
                            // CheckisTeamLead is true, go to FocusProductUserList for this product
                            // with type "S"; everyone else gets the target popup for the current
                            // month.
                            if (row.getBoolean("active")) {
                                if (ModulesConfig.IsInstalled("module_manage_team", getActivity())
                                        && new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(getActivity()).getUserId())) {
                                    // Replaces the fragment's bundle field, which the back handler
                                    // and fetchData also read.
                                    bundle = new Bundle();
                                    bundle.putInt("product_id", row.getInt("id"));
                                    bundle.putString("t_type", "S");
                                    bundle.putString("called_from_product_list", "S");
                                    scope.main().startChildFragment(new FocusProductUserList(), bundle, true);
                                } else {
                                    // Month bounds: day 1 gives the start; adding a month and then
                                    // subtracting a day gives the last day, e.g. day 1 to day 30
                                    // in a 30-day month.
                                    Calendar now = Calendar.getInstance();
                                    SimpleDateFormat format = new SimpleDateFormat(OEDate.androidDayFormat);
                                    now.set(Calendar.DAY_OF_MONTH, 1);
                                    String startDate = format.format(now.getTime());
                                    now.add(Calendar.MONTH, 1);
                                    now.add(Calendar.DAY_OF_MONTH, -1);
                                    String endDate = format.format(now.getTime());
                                    showFocusPopup(getActivity(), row, OEUser.current(mContext).getUserId(), startDate, endDate, "S");
                                }
                            }

                        }
                    };
                    container_view.setOnClickListener(singleClickListener);
                    if (row.hasField("focus_target") && row.getFloat("focus_target") > 0f) {
                        ShowSetFocus(false, view, singleClickListener);
                        ShowFocusLayout(view, row, "TARGET", Math.round(row.getFloat("focus_achieved") / factorInv) + "/" + Math.round(row.getFloat("focus_target") / factorInv));
                        container_view.setVisibility(View.VISIBLE);
                    } else {
                        ShowSetFocus(true, view, singleClickListener);
                        HideFocuslayout(view);
                    }
                } else if (ModulesConfig.IsInstalled("feature_primary_focus_product", getActivity()) && row.getBoolean("active")) {
                    final LinearLayout container_view = holder.focusProductLayout;
                    final SingleClickListener singleClickListener = new SingleClickListener() {
                        @SuppressLint("SimpleDateFormat")
                        @Override
                        public void onClicked(View v) throws Exception {

                            // Same routing as the secondary branch, fixed to type "P", without the
                            // called_from_product_list key.
                            if (row.getBoolean("active")) {
                                if (ModulesConfig.IsInstalled("module_manage_team", getActivity())
                                        && new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(getActivity()).getUserId())) {
                                    bundle = new Bundle();
                                    bundle.putInt("product_id", row.getInt("id"));
                                    bundle.putString("t_type", "P");
                                    scope.main().startChildFragment(new FocusProductUserList(), bundle, true);
                                } else {
                                    Calendar now = Calendar.getInstance();
                                    SimpleDateFormat format = new SimpleDateFormat(OEDate.androidDayFormat);
                                    now.set(Calendar.DAY_OF_MONTH, 1);
                                    String startDate = format.format(now.getTime());
                                    now.add(Calendar.MONTH, 1);
                                    now.add(Calendar.DAY_OF_MONTH, -1);
                                    String endDate = format.format(now.getTime());
                                    showFocusPopup(getActivity(), row, OEUser.current(mContext).getUserId(), startDate, endDate, "P");
                                }
                            }

                        }
                    };
                    container_view.setOnClickListener(singleClickListener);
                    // The primary branch reads the primary_focus_* fields, scaled by the same unit
                    // factor.
                    if (row.hasField("primary_focus_target") && row.getFloat("primary_focus_target") > 0f) {
                        ShowSetFocus(false, view, singleClickListener);
                        ShowFocusLayout(view, row, "TARGET", Math.round(row.getFloat("primary_focus_achieved") / factorInv) + "/" + Math.round(row.getFloat("primary_focus_target") / factorInv));
                        container_view.setVisibility(View.VISIBLE);
                    } else {

                        ShowSetFocus(true, view, singleClickListener);
                        HideFocuslayout(view);
                    }
                } else {

                    ShowSetFocus(false, view, null);
                }
            }

            // The "new" badge shows only when is_new exists and is true; the else resets it on
            // recycled views.
            if (row.hasField("is_new") && row.getBoolean("is_new")) {
                ShowNewImage(true, view);
            } else {
                ShowNewImage(false, view);
            }

        } catch (Exception e) {
            e.printStackTrace();
            ShowAlertDialog(mContext, "Oops!", "Something went wrong . . .contact support team !");
        }
        return view;
    }


    /**
     * Reuses the distributor selector layout, retitled "Select Type", with a spinner offering "P"
     * for Primary and "S" for Secondary. SET FOCUS routes like the single-type branches, using the
     * chosen id as t_type.
     */
    private void showFocusSelectionPopup(final OEDataRow row){
        // Reset on every open so a confirmation from the previous popup does not carry over.
        okButton = false;
        List<SpinnerObject> spinnerObjects = new ArrayList<>();
        spinnerObjects.add(new SpinnerObject("P","Primary"));
        spinnerObjects.add(new SpinnerObject("S","Secondary"));

        LayoutInflater inflater =(LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View importSO = inflater.inflate(R.layout.distributor_selector_popup,null);
        final Spinner spn_type = importSO.findViewById(R.id.spn_distributor);
        ((TextView)importSO.findViewById(R.id.popup_title)).setText("Select Type");
        final PopupWindow popupWindow = new PopupWindow(importSO, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        spn_type.setAdapter(new ArrayAdapter<SpinnerObject>(getActivity(), R.layout.spinner_item_newui, spinnerObjects));
        Button add_distributor = importSO.findViewById(R.id.btn_add_distributor_to_report);
        add_distributor.setText("SET FOCUS");
        ImageView spn_image = importSO.findViewById(R.id.spn_distributor_image);
        spn_image.setImageDrawable(getResources().getDrawable(R.drawable.icon_input));
        spn_image.setPadding(5,5,5,5);
        add_distributor.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {

                    if (row.getBoolean("active")) {
                        if (ModulesConfig.IsInstalled("module_manage_team", getActivity())
                                && new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(getActivity()).getUserId())) {
                            bundle = new Bundle();
                            bundle.putInt("product_id", row.getInt("id"));
                            // The spinner item's id, "P" or "S", becomes the t_type sent to
                            // FocusProductUserList.
                            bundle.putString("t_type", (String) ((SpinnerObject) spn_type.getSelectedItem()).getId());
                            scope.main().startChildFragment(new FocusProductUserList(), bundle, true);
                        } else {
                            Calendar now = Calendar.getInstance();
                            SimpleDateFormat format = new SimpleDateFormat(OEDate.androidDayFormat);
                            now.set(Calendar.DAY_OF_MONTH, 1);
                            String startDate = format.format(now.getTime());
                            now.add(Calendar.MONTH, 1);
                            now.add(Calendar.DAY_OF_MONTH, -1);
                            String endDate = format.format(now.getTime());
                            showFocusPopup(getActivity(), row,
                                    OEUser.current(mContext).getUserId(),
                                    startDate, endDate, (String) ((SpinnerObject) spn_type.getSelectedItem()).getId());
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Some Error Occured",Toast.LENGTH_LONG).show();
                }

                // Must be set before dismiss, because PopupWindow.dismiss calls the dismiss
                // listener, which reads this flag. It is set even when the try above failed.
                okButton = true;
                popupWindow.dismiss();
            }
        });
        ((Button) importSO.findViewById(R.id.btn_add_distributor_to_report_cancel)).setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                okButton = false;
                popupWindow.dismiss();
            }
        });
        // A touch outside dismisses with okButton still false, which clears the overlay.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                try {
                        // The overlay is cleared on cancel or for a team lead, who has left for
                        // another fragment. After a non-lead's confirmation it is left at 220,
                        // because showFocusPopup has just raised it for its own popup and clears
                        // it when that popup closes.
                        if (!okButton || ( ModulesConfig.IsInstalled("module_manage_team", getActivity())
                                && new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(getActivity()).getUserId()))) {
                            new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                        }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // One MainActivity reference serves both the overlay change and the posted show.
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
     * Hides the focus container and both role-specific count blocks; used for inactive rows and
     * rows without a target.
     */
    protected void HideFocuslayout(View view) {

        LinearLayout focustargetlayout = (LinearLayout) view.findViewById(R.id.layout_focustarget);
        LinearLayout so_product_focus = (LinearLayout) view.findViewById(R.id.so_product_focus);
        LinearLayout sr_product_focus = (LinearLayout) view.findViewById(R.id.sr_product_focus);
        focustargetlayout.setVisibility(View.GONE);
        so_product_focus.setVisibility(View.GONE);
        sr_product_focus.setVisibility(View.GONE);

    }

    /**
     * Reuses the add button in the row layout and labels it "Set Focus". The listener is attached
     * only when shown; when hidden, the button and its wrapper are both gone.
     */
    protected void ShowSetFocus(boolean show, View view, SingleClickListener listener) {
        Button set_fousbtn = (Button) view.findViewById(R.id.cart_itemaddbtn);
        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.product_add_btn_layout);

        if (show) {
            set_fousbtn.setText("Set Focus");
            set_fousbtn.setVisibility(View.VISIBLE);
            set_fousbtn.setOnClickListener(listener);

            set_fousbtn.setBackground(getResources().getDrawable(R.drawable.rounded_corner_green));
            relativeLayout.setVisibility(View.VISIBLE);
        } else {
            set_fousbtn.setVisibility(View.GONE);
            relativeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the secondary block, then the primary block, each only when its feature is installed
     * and its target is above zero, and then the count area for a team lead or a regular user.
     */
    public void ShowFocusLayout(View view, OEDataRow row, String target_due, String counts) throws Exception {


        OEDataRow uomModel = row.getM2ORecord("uom_id").browse();
        double factorInv = uomModel.getDouble("factor_inv");


        LinearLayout salesman_layout = (LinearLayout) view.findViewById(R.id.so_product_focus);
        LinearLayout retailer_layout = (LinearLayout) view.findViewById(R.id.sr_product_focus);
        LinearLayout se_f_lyt = (LinearLayout) view.findViewById(R.id.secondary_layout_focustarget);

        if (ModulesConfig.IsInstalled("feature_focus_product", getActivity()) && row.hasField("focus_target") && row.getDouble("focus_target") > 0) {
            se_f_lyt.setVisibility(View.VISIBLE);
            TextView tv_focustarget, tv_focusachieved;
            int targetpercentage = 0;

            RoundCornerProgressBar roundCornerProgressBar = view.findViewById(R.id.progressUserSales);
            tv_focustarget = (TextView) se_f_lyt.findViewById(R.id.tv_focustarget);
            // Stored values are divided by the unit factor before rounding, e.g. target 120 with
            // factorInv 12 displays 10.0.
            tv_focustarget.setText("" + MathHelper.round((row.getDouble("focus_target") / factorInv), 2));

            tv_focusachieved = (TextView) se_f_lyt.findViewById(R.id.tv_focusachieved);
            tv_focusachieved.setText("" + MathHelper.round((row.getDouble("focus_achieved") / factorInv), 2));

            Double target = row.getDouble("focus_target");
            Double achieved = row.getDouble("focus_achieved");
            if (target > 0) {
                // The percentage uses raw stored values, so the unit factor cancels: achieved 45
                // of target 60 gives 75, while 130 of 100 gives 130, capped to 100.
                targetpercentage = MathHelper.round((achieved / target) * 100, 2).intValue();
                if (targetpercentage > 100) {
                    targetpercentage = 100;
                }
            } else if (achieved > 0) {
                targetpercentage = 100;
            }

            // Above 80 is green, above 50 is yellow, anything else red; exactly 80 is yellow and
            // exactly 50 is red.
            if (targetpercentage > 80) {
                roundCornerProgressBar.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
                tv_focusachieved.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
            } else if (targetpercentage > 50) {
                roundCornerProgressBar.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                tv_focusachieved.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
            } else {

                roundCornerProgressBar.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                tv_focusachieved.setTextColor(mContext.getResources().getColor(R.color.colorRed));
            }

            roundCornerProgressBar.setProgress(targetpercentage);
        } else {
            se_f_lyt.setVisibility(View.GONE);
        }

        // The primary block repeats the same steps with the primary_focus_* fields and its own
        // views.
        LinearLayout primary_f_lyt = (LinearLayout) view.findViewById(R.id.layout_primary_focustarget);

        if (ModulesConfig.IsInstalled("feature_primary_focus_product", getActivity()) && row.hasField("primary_focus_target") && row.getDouble("primary_focus_target") > 0) {
            primary_f_lyt.setVisibility(View.VISIBLE);
            TextView tv_focustarget, tv_focusachieved;
            int targetpercentage = 0;

            RoundCornerProgressBar roundCornerProgressBar = view.findViewById(R.id.progressPrimaryUserSales);
            tv_focustarget = (TextView) primary_f_lyt.findViewById(R.id.tv_primary_focustarget);
            tv_focustarget.setText("" + MathHelper.round((row.getDouble("primary_focus_target") / factorInv), 2));

            tv_focusachieved = (TextView) primary_f_lyt.findViewById(R.id.tv_primary_focusachieved);
            tv_focusachieved.setText("" + MathHelper.round((row.getDouble("primary_focus_achieved") / factorInv), 2));

            Double target = row.getDouble("primary_focus_target");
            Double achieved = row.getDouble("primary_focus_achieved");
            if (target > 0) {
                // Same rule as the secondary block: e.g. 30 of 40 gives 75, which the thresholds
                // below show in yellow.
                targetpercentage = MathHelper.round((achieved / target) * 100, 2).intValue();
                if (targetpercentage > 100) {
                    targetpercentage = 100;
                }
            } else if (achieved > 0) {
                targetpercentage = 100;
            }

            if (targetpercentage > 80) {
                roundCornerProgressBar.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
                tv_focusachieved.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
            } else if (targetpercentage > 50) {
                roundCornerProgressBar.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                tv_focusachieved.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
            } else {

                roundCornerProgressBar.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                tv_focusachieved.setTextColor(mContext.getResources().getColor(R.color.colorRed));
            }

            roundCornerProgressBar.setProgress(targetpercentage);
        } else {
            primary_f_lyt.setVisibility(View.GONE);
        }

        // Team leads see the salesman count plus retailer and distributor counts; other users see
        // the retailer block with optional secondary and primary sections.
        if (ModulesConfig.IsInstalled("module_manage_team", getActivity()) && new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(getActivity()).getUserId())) {

            retailer_layout.setVisibility(View.GONE);
            salesman_layout.setVisibility(View.VISIBLE);
            TextView salesman_count = (TextView) view.findViewById(R.id.salesman_count);
            // scheduled_salesman is read without a hasField check.
            salesman_count.setText(row.getString("scheduled_salesman"));
            LinearLayout retailer_count_lyt = (LinearLayout) view.findViewById(R.id.retailer_count_lyt);


            // The retailer count line appears only with the secondary feature and a reach above
            // zero.
            if (ModulesConfig.IsInstalled("feature_focus_product", getActivity()) && row.hasField("reach") && row.getInt("reach") > 0) {
                TextView reach_count = (TextView) view.findViewById(R.id.so_retailer_count);
                // Missing fields fall back to "0", so the text reads like "4 / 10" or "0 / 10".
                String no_retailers = row.hasField("no_retailers") ? row.getString("no_retailers") : "0";
                String reach = row.hasField("reach") ? row.getString("reach") : "0";
                reach_count.setText(no_retailers + " / " + reach);
                retailer_count_lyt.setVisibility(View.VISIBLE);
            } else
                retailer_count_lyt.setVisibility(View.GONE);


            LinearLayout distributor_count_lyt = (LinearLayout) view.findViewById(R.id.distributor_count_lyt);
            // The distributor count line appears only with the primary feature and a distributor
            // reach above zero.
            if (ModulesConfig.IsInstalled("feature_primary_focus_product", getActivity()) && row.hasField("distributor_reach") && row.getInt("distributor_reach") > 0) {
                TextView reach_count = (TextView) view.findViewById(R.id.so_distributor_count);
                String no_distributors = row.hasField("no_distributors") ? row.getString("no_distributors") : "0";
                String distributor_reach = row.hasField("distributor_reach") ? row.getString("distributor_reach") : "0";
                reach_count.setText(no_distributors + " / " + distributor_reach);
                distributor_count_lyt.setVisibility(View.VISIBLE);
            } else
                distributor_count_lyt.setVisibility(View.GONE);


        } else {

            // The secondary and primary sections follow the same feature and reach tests as the
            // team-lead lines above.
            LinearLayout secondary_product_focus = view.findViewById(R.id.secondary_product_focus);
            if (ModulesConfig.IsInstalled("feature_focus_product", getActivity()) && row.hasField("reach") && row.getInt("reach") > 0) {
                secondary_product_focus.setVisibility(View.VISIBLE);
            } else
                secondary_product_focus.setVisibility(View.GONE);


            LinearLayout primary_product_focus = view.findViewById(R.id.primary_product_focus);
            if (ModulesConfig.IsInstalled("feature_primary_focus_product", getActivity()) && row.hasField("distributor_reach") && row.getInt("distributor_reach") > 0) {
                primary_product_focus.setVisibility(View.VISIBLE);
            } else
                primary_product_focus.setVisibility(View.GONE);

            salesman_layout.setVisibility(View.GONE);
            retailer_layout.setVisibility(View.VISIBLE);

            // Both count texts are always written for non-leads; the section visibility set above
            // decides whether they are seen.
            TextView reach_count = (TextView) view.findViewById(R.id.sr_retailer_count);
            String no_retailers = row.hasField("no_retailers") ? row.getString("no_retailers") : "0";
            String reach = row.hasField("reach") ? row.getString("reach") : "0";
            reach_count.setText(no_retailers + " / " + reach);

            String no_distributors = row.hasField("no_distributors") ? row.getString("no_distributors") : "0";
            String distributor_reach = row.hasField("distributor_reach") ? row.getString("distributor_reach") : "0";
            TextView distributor_count = (TextView) view.findViewById(R.id.sr_distributor_count);
            distributor_count.setText(no_distributors + " / " + distributor_reach);
        }


    }


    /**
     * Sums the targets set for the product and counts its target rows;
     * returns both as an array list (sum, count).
     **/
    public ArrayList getFocusTarget(OEDataRow row) throws Exception {
        // The query covers every target row for the product, whatever its date, salesman or active
        // flag. Rows without a target field still add to the count, e.g. rows with 10, 20 and none
        // give (30, 3).
        Integer Target = 0;
        Integer Target_count = 0;
        List<OEDataRow> beatproducttarget = new BeatProductTargetDB(mContext).select("product_id = ?", new String[]{row.getInt("id") + ""});
        for (OEDataRow bproduct : beatproducttarget) {
            if (bproduct.hasField("target")) {
                Target += bproduct.getInt("target");
            }
            Target_count = Target_count + 1;
        }
        // An untyped list: index 0 holds the sum and index 1 the row count.
        ArrayList Counts = new ArrayList();
        Counts.add(Target);
        Counts.add(Target_count);
        return Counts;
    }

    /**
     * Active products open ProductsDetails with the id under both "id" and
     * "called_from_prod_list"; inactive ones only show an info dialog.
     */
    @Override
    public void onListViewItemClicked(OEDataRow row) {
        if (row.getBoolean("active")) {
            Bundle bundle = new Bundle();
            bundle.putInt("id", row.getInt("id"));
            bundle.putInt("called_from_prod_list",row.getInt("id"));
            scope.main().startDetailFragment(new ProductsDetails(), bundle);
        }else {
            ShowCustomAlertDialogInfo(getActivity(), "Product Inactive", "Cannot Perform Operations on Inactive Products", "OK");
        }

    }

    @Override
    public boolean onListViewItemLongClicked(final OEDataRow row) {
        // Offers reactivation only for inactive products when feature_product_create is installed.
        // Other long clicks do nothing here, and super's result is returned in every case.
        if (!row.getBoolean("active") && ModulesConfig.IsInstalled("feature_product_create", getContext())) {
            ShowCustomAlertDialog(getActivity(), "Activate Product", "Are you sure you want to make this product active?", false, "Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (row.getInt("id") != null) {
                        try {
                            OEValues vs = new OEValues();
                            vs.put("active", true);
                            ProductsDB productsDB = new ProductsDB(mContext);
                            // The product is set active in the local table first, then pushed in
                            // the background.
                            productsDB.update(vs, row.getInt("id"));
                            ProductsList.this.PerformAsyncTask(mContext, "Syncing Products", new Callable<String>() {
                                @Override
                                public String call() {
                                    // Sync errors are printed inside call, so call still returns
                                    // normally.
                                    try {
                                        ProductsDB.PerformSyncData(mContext, null);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() {
                                    // Refreshes the list through the same handler used when a sync
                                    // finishes.
                                    raiseSyncFinish(getActivity(), null);
                                    return null;
                                }
                            });
                        } catch (Exception e) {
                            Toast.makeText(mContext, "Failed to activate product, kindly contact support team.", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                }
            }, "No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

        }
        return super.onListViewItemLongClicked(row);
    }

    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        try {
            RefreshPage();
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Failed to refresh products list !!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Default query: active products ordered by focus_target descending, then id, so the largest
     * focus targets come first. With a categ_id argument it filters to that category and orders by
     * id only. The LEFT JOIN keeps products that have no favourites row.
     */
    private List<OEDataRow> fetchData(Bundle bundle) throws Exception {
        String whereclause = " where pp.active = 'true' order by focus_target desc, id";
        if (bundle != null && bundle.containsKey("categ_id")) {
            // Also stored in the categ_id field for the rest of the fragment.
            categ_id = bundle.getInt("categ_id");
            whereclause = " where pp.active = 'true' and categ_id =" + categ_id + " order by id";
        }
        // Active flags are compared as the text 'true'; categ_id is an int, so concatenating it
        // into the SQL adds only digits.
        Cursor cursor = db(mContext).RawQuery("SELECT pp.*,pf.is_primary_favorite, pf.is_secondary_favorite, pf.is_tertiary_favorite from product_product pp LEFT JOIN product_favorites pf on pp.id = pf.product_id " + whereclause);
        List<OEDataRow> dataRows = new ArrayList<>();
        List<OEColumn> cols = db(getActivity()).getModelColumns();
        // Model columns plus default columns plus the three favourite flags decide which keys each
        // row gets; the favourite columns are boolean with a false default.
        cols.addAll(db(getActivity()).getDefaultCols());

        cols.add(new OEColumn("is_primary_favorite", "is_primary_favorite", BaseFields.bool(false)));
        cols.add(new OEColumn("is_secondary_favorite", "is_secondary_favorite", BaseFields.bool(false)));
        cols.add(new OEColumn("is_tertiary_favorite", "is_tertiary_favorite", BaseFields.bool(false)));

        // Each cursor row becomes an OEDataRow by converting every listed column with
        // createRowData; an empty result gives an empty list.
        if (cursor.moveToFirst()) {
            do {
                OEDataRow dataRow = new OEDataRow();
                for (OEColumn col : cols) {
                    dataRow.put(col.getName(), db(getActivity()).createRowData(col, cursor));
                }
                dataRows.add(dataRow);
            } while (cursor.moveToNext());
        }
        // Closed after the loop, so all rows are copied out first.
        cursor.close();
        return dataRows;
    }

    /**
     * Title shown for this fragment.
     */
    @Override
    public String setFragmentTitle() {
        return "Products";
    }

    /**
     * Cached child views for one product row, stored as the row view's tag so recycled views skip
     * the findViewById lookups.
     */
    public class ViewHolder {
        public LinearLayout container_view;
        public ImageView image;
        public ImageView addToFavorites;
        public TextView detailsText;
        public LinearLayout focusProductLayout;
        public LinearLayout alertlayout;
        public String imagepath;
    }

}
