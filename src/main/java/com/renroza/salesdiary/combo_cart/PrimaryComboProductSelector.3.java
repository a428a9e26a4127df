package com.renroza.salesdiary.combo_cart;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.listview.OEGroup;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.distributor.DistributorSupplierRelDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Product selection screen for a primary combo cart. It builds tabs for recommended, combo, smart
 * cart, favourite and custom product groups, in that order, skipping any group that is null.
 */
public class PrimaryComboProductSelector extends BaseTabLayoutFragment {
    private int customer_id;
    ComboCartObject cart;

    private int customer_territory_id;
    private OEGroup smartcart = null;
    private OEGroup comboProducts = null;
    private OEGroup recommendedProds = null;
    private OEGroup customProds = null;
    private OEGroup favouriteProds = null;
    PopupWindow popupWindow;
    List<Object> dist_bg_list = new ArrayList<>();
    EditText lastItem;
    String lastItemType;
    OEDataRow lastSelectedRow = new OEDataRow();
    Button dismiss;
    Button next;
    HashMap<Integer, List<OEDataRow>> schemeCriteriaRows = new HashMap<>();
    String schemesIDsAvailable = "";
    List<OEDataRow> schemesAvailable = new ArrayList<>();
    HashMap<String, List<OEDataRow>> schemesData = new HashMap<>();
    private int supplier_id = 0;

    /**
     * Asks whether to drop the current order. With "discard" unchecked, it instead records a
     * no-order beat activity for the retailer and syncs it. Both confirm paths close the popup and
     * navigate back.
     */
    private void DiscardOrderPopup(final Context ctx, final int retailer_id, final int beat_plan_id, final int beat_schedule_id) {
        try {
            LayoutInflater layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.cancel_order_popup, null);
            final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            final Spinner spn_activity_type = (Spinner) popupView.findViewById(R.id.activity_type_spinner);
            final EditText comment = (EditText) popupView.findViewById(R.id.comment_txv);
            final CheckBox discard = (CheckBox) popupView.findViewById(R.id.discard_chk);
            final LinearLayout layout = (LinearLayout) popupView.findViewById(R.id.feedback_layout);
            final LinearLayout feedback_type_layout = (LinearLayout) popupView.findViewById(R.id.feedback_type_layout);
            TextView titleView = (TextView) popupView.findViewById(R.id.discard_popup_title);
            TextView discardView = (TextView) popupView.findViewById(R.id.discardOrder);
            discardView.setText("Discard " + LabelConfigModel.SecondaryNewOrder);
            if (order_edit_mode) {
                titleView.setText("Are you sure you don't want \nto edit this " + LabelConfigModel.SecondaryNewOrder);
            } else {
                titleView.setText("Are you sure you want to \ndiscard this " + LabelConfigModel.SecondaryNewOrder + "?");
            }
            // Counts today's beat activities for this retailer, leaving out CRUD types. The date
            // is matched as text, so OEDate.getDay() must return the same yyyy-MM-dd form that
            // strftime produces.
            String sql = "select count(bo.id)  from beat_orders bo  left join beat_activity_type bat on bat.id = bo.type_id  where bat.action_type not in ('CRUD') and bo.retailer_id = " + retailer_id + " and strftime('%Y-%m-%d',device_time) = '" + OEDate.getDay() + "'";
            Cursor c = db(ctx).RawQuery(sql);
            int count = 0;
            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
            List<OEDataRow> orders;
            orders = new OrdersDB(getActivity()).selectRaw("strftime('%Y-%m-%d',date_order) ='" + OEDate.getDay() + "' and partner_id = " + retailer_id);
            // Feedback is only offered when nothing was recorded today for a planned retailer visit
            if (count > 0 || orders.size() > 0 || beat_plan_id == 0 || beat_schedule_id == 0 || retailer_id == 0) {
                layout.setVisibility(View.GONE);
                // With the feedback section hidden, discard is pre-checked so that confirming only
                // closes the popup and goes back.
                discard.setChecked(true);
            } else {
                layout.setVisibility(View.VISIBLE);
            }
            discard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked)
                        feedback_type_layout.setVisibility(View.GONE);
                    else
                        feedback_type_layout.setVisibility(View.VISIBLE);
                }
            });
            final List spinnerActivityType = new BeatActivityTypeDB(ctx).SelectSpinnerData("id", "name", "action_type = ?", new String[]{"No Order"}, null);
            spn_activity_type.setAdapter(new ArrayAdapter(ctx, R.layout.spinner_item_newui, spinnerActivityType));
            // Selects the first "No Order" activity type. If there are none, nothing is selected
            // and the cast of the selected item in the OK handler fails, which ends in the outer
            // toast.
            for (SpinnerObject object : (List<SpinnerObject>) spinnerActivityType) {
                spn_activity_type.setSelection(spinnerActivityType.indexOf(object));
                break;
            }
            Button okNum = popupView.findViewById(R.id.okNumButton);
            okNum.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    try {
                        backPressed = true;
                        if (!discard.isChecked()) {
                            int type_id = (Integer) ((SpinnerObject) spn_activity_type.getSelectedItem()).getId();
                            try {
                                final List<OEDataRow> activeRetailer = new RetailerDB(ctx).select("id = ?", new String[]{retailer_id + ""});
                                BeatOrdersDB beatOrdersDB = new BeatOrdersDB(ctx);
                                OEValues values = beatOrdersDB.GetLocation();
                                values.put("day", OEDate.getLocalDay());
                                values.put("beat_plan_id", beat_plan_id);
                                values.put("beat_schedule_id", beat_schedule_id);
                                // A missing retailer makes get(0) throw here. The inner catch then
                                // skips the activity, but the popup still closes and navigates
                                // back.
                                values.put("retailer_name", activeRetailer.get(0).getString("name"));
                                values.put("retailer_id", activeRetailer.get(0).getInt("id"));
                                values.put("salesman_id", OEUser.current(ctx).getUserId());
                                values.put("type_id", type_id);
                                values.put("comments", comment.getText().toString());
                                String sendLocation = "";
                                List<OEDataRow> activitytype = new BeatActivityTypeDB(getActivity()).select("id = ?", new String[]{type_id + ""});
                                // This return leaves the popup open with backPressed already true;
                                // no activity is saved and there is no navigation.
                                if (activitytype.size() == 0) {
                                    aLog.error("Beat Activity Create Not Found in Master");
                                    return;
                                }
                                if (activitytype.size() > 0)
                                    sendLocation = activitytype.get(0).hasField("save_location") && activitytype.get(0).getBoolean("save_location")
                                            ? "Location Unavailable."
                                            : "";
                                values.put("location_name", sendLocation);
                                // Without retailer coordinates both stay 0, so the distance is
                                // measured to (0, 0). Note that getDistanceTo takes longitude
                                // first.
                                float latitude = 0;
                                float longitude = 0;
                                if (activeRetailer.size() > 0 && activeRetailer.get(0).hasField("partner_latitude") && activeRetailer.get(0).hasField("partner_longitude")) {
                                    latitude = Float.parseFloat(activeRetailer.get(0).get("partner_latitude").toString());
                                    longitude = Float.parseFloat(activeRetailer.get(0).get("partner_longitude").toString());
                                }
                                // This has its own try so a failed flag update does not stop the
                                // beat order from being created.
                                try {
                                    BeatScheduleDB beatScheduleDb = new BeatScheduleDB(ctx);
                                    String Qry = "UPDATE  res_retailer SET noorder_taken = 1 WHERE res_retailer.id=" + retailer_id;
                                    beatScheduleDb.ExecuteQuery(Qry);
                                } catch (Exception e) {
                                    aLog.error(e);
                                }
                                values.put("distance", MainActivity.getLocationTracker().getDistanceTo(longitude, latitude));

                                // The activity is saved locally before the background sync, so it
                                // exists even if the sync fails. The broadcast is limited to this
                                // app's package.
                                beatOrdersDB.create(values);
                                BaseFragment.PerformBackGroundTask(ctx, "Syncing Activities", new Callable<String>() {
                                    @Override
                                    public String call() {
                                        BeatOrdersService.performSyncData(ctx);
                                        Intent closeIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                        closeIntent.setPackage(ctx.getPackageName());
                                        closeIntent.putExtra("status", "Activity Sync Complete");
                                        ctx.sendBroadcast(closeIntent);
                                        return null;
                                    }
                                });
                                // Runs right after the sync is scheduled, without waiting for it
                                // to finish.
                                ComboCartObject.UpdateRetailerStatus(ctx,beat_schedule_id,retailer_id);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        // The dim is cleared and the popup dismissed before navigating. The
                        // back-press handler is reset to null before onBackPressed is called.
                        new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                        popupWindow.dismiss();
                        new AppScope(ctx).main().setOnBackPressed(null, null);
                        new AppScope(ctx).main().onBackPressed();

                    } catch (Exception ex) {
                        // Any failure in this handler, including the missing-selection cast, ends
                        // here.
                        Toast.makeText(ctx, "Enter valid Name", Toast.LENGTH_LONG).show();
                        ex.printStackTrace();
                    }


                }
            });
            Button cancelNum = popupView.findViewById(R.id.cancelNumButton);
            cancelNum.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    // Cancel only closes the popup and stays on the screen.
                    backPressed = false;
                    new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                }
            });
            // Focusable so that outside taps and Back dismiss it. onDismiss clears the dim on
            // every dismissal path.
            popupWindow.setFocusable(true);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                }
            });
            // Posted to the drawer layout so showAtLocation runs once that view can anchor the
            // popup. Alpha 220 dims the screen behind it.
            scope.main().mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    scope.main().mainframe.getForeground().setAlpha(220);
                    popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);

                }
            });
        } catch (Exception e) {
            Toast.makeText(ctx, "Error Changing Team Lead,contact admin...", Toast.LENGTH_SHORT).show();
        }
    }

    boolean backPressed = false;
    String comment;

    @Override
    public void LoadData() throws Exception {
        ProductsDB.UpdateFocusProductStatus(getActivity());
        dist_bg_list = new ArrayList<>();
        if (ModulesConfig.IsInstalled("feature_business_groups", getActivity())) {
            List<OEDataRow> dist_bg = new DistributorSupplierRelDB(mContext).selectRaw("supplier_id=" + supplier_id + " and customer_id=" + customer_id);
            List<Integer> user_bg_list = OEUser.current(mContext).getBusinessGroupList();
            for (OEDataRow row : dist_bg) {
                if (row.hasField("bg_id") && user_bg_list.contains(row.getInt("bg_id")) && row.hasField("supplier_id")) {
                    if (!dist_bg_list.contains(row.getInt("bg_id")))
                        dist_bg_list.add(row.getInt("bg_id"));
                }
            }
        }
        try {
            findPricelist();
            // loadPricelist runs only when findPricelist found a positive id.
            if (pricelist_id > 0)
                loadPricelist();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            schemesData = new SaleSchemeDB(mContext).FetchAdvancedSchemes(customer_id, "P", "'qps'", customer_territory_id);
            if (schemesData.containsKey("schemeData")) {
                schemesAvailable = schemesData.get("schemeData");
            }
            if (schemesData.containsKey("schemeIds") && schemesData.get("schemeIds").size() > 0) {
                // Only the first schemeIds row's scheme_id is kept.
                schemesIDsAvailable = schemesData.get("schemeIds").get(0).getString("scheme_id");
            }
        } catch (Exception e) {
            Toast.makeText(mContext, "Adv scheme error..", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        // Assigned even when the fetch failed, in which case the previous list is kept.
        cart.availableSchemes = schemesAvailable;
        // With no supplier, no product list is built and only groups already set become tabs.
        if (supplier_id > 0) {
            setDataList(selectTerritoryProductInSequence());
            if (comboProducts != null && comboProducts.get_childRows().size() > 0) {
                for (OEDataRow row : comboProducts.get_childRows()) {
                    // Example: products_json [{id: 5, qty: 2}] with lst_price 10 for product 5
                    // gives combo_value 20. Ids missing from territoryProductList add nothing. If
                    // parsing fails, combo_value stays unset.
                    double combo_val = 0.0;
                    if (row.hasField("user_combo")) {
                        if (row.hasField("products_json")) {
                            try {
                                JSONArray p_child = row.getJSONArray("products_json");
                                for (int i = 0; i < p_child.length(); i++) {
                                    JSONObject child = p_child.getJSONObject(i);
                                    for (OEDataRow p : cart.territoryProductList) {
                                        if (p.getInt("id").equals(child.getInt("id"))) {
                                            combo_val += p.getDouble("lst_price") * child.getInt("qty");
                                            break;
                                        }
                                    }
                                }
                                row.put("combo_value", combo_val);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (row.hasField("combo_scheme")) {
                        // Every combo scheme row's scheme_id must have an entry in
                        // schemeCriteriaRows; a missing key makes this loop throw out of LoadData.
                        for (OEDataRow p : schemeCriteriaRows.get(row.getInt("scheme_id"))) {
                            for (OEDataRow p_original : cart.territoryProductList) {
                                if (p_original.getInt("id").equals(p.getM2ORecord("product_id").getID())) {
                                    // The criterion's value is used as the quantity, priced at the
                                    // territory list price.
                                    combo_val += p_original.getDouble("lst_price") * p.getInt("value");
                                    break;
                                }
                            }
                        }
                        row.put("combo_value", combo_val);
                    }
                }
            }
        }
        List<OEGroup> tabs = new ArrayList<>();
        // position is 1 when a recommended tab exists, pointing at the tab right after it (the
        // combo tab when present); otherwise it is 0.
        position = 0;
        if (recommendedProds != null) {
            tabs.add(recommendedProds);
            position = tabs.size();
        }
        if (comboProducts != null)
            tabs.add(comboProducts);
        if (smartcart != null)
            tabs.add(smartcart);
        if (favouriteProds != null)
            tabs.add(favouriteProds);
        if (customProds != null)
            tabs.add(customProds);

        setCustomTabs(tabs);
    }

    @Override
    public Object databaseHelper(Context mContext) throws Exception {
        return new ProductsDB(mContext);
    }

    /**
     * Refreshes the cart, pager and variant list after a cart change, then forgets the last edited
     * item.
     */
    private void RefreshPageData() {
        updateCartDisplay();
        mViewPagerAdapter.notifyDataSetChanged();
        if (variantsProductsAdapter != null)
            variantsProductsAdapter.notifyDataSetChanged();
        mView.post(new Runnable() {
            @Override
            public void run() {
                // Cleared in a posted runnable, so this happens after the current UI work instead
                // of inline.
                lastItem = null;
                lastSelectedRow = new OEDataRow();
                lastItemType = "";
            }
        });
    }

    boolean groupVariants;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_base_tab_fragment_search, menu);

        View search_view = menu.findItem(R.id.menu_base_tab_fragment_search).getActionView();
        search_view.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                if (ModulesConfig.IsInstalled("feature_product_variants", getActivity())) {
                    // The variant search also matches template name and code.
                    showVariantSearchLayout("Search by name or code", Arrays.asList("name", "default_code", "template_name", "template_default_code"));
                } else {
                    showOffscreenSearchLayout("Search by name or code", Arrays.asList("name", "default_code"));
                }
            }
        });
    }

    /**
     * matched_ids holds the ids grouped under a row by the variant search. It is cleared only when
     * variants are grouped.
     */
    private void clearVariantMatches() {
        if (groupVariants) {
            for (OEDataRow row : mFilteredDataList) {
                row.put("matched_ids", null);
            }
        }
    }

    @Override
    public void hideOffScreenSearchLayout() {
        clearVariantMatches();
        super.hideOffScreenSearchLayout();
    }

    public void variantFilterData(String CharText) throws Exception {
        clearVariantMatches();
        mFilteredDataList = new ArrayList<>();
        List<OEDataRow> start = new ArrayList<>();
        List<OEDataRow> contains = new ArrayList<>();
        List<OEColumn> filter_cols;

        // Fewer than 3 characters leaves mFilteredDataList empty, since it was reset above.
        if (CharText == null || (CharText != null && CharText.length() < 3)) return;

        filter_cols = new ArrayList<>();
        // Filter names that are not model columns get a VARCHAR(256) column so they can still be
        // matched by name.
        for (String str : search_filters) {
            if (db(getActivity()).getModelColumn(str) != null)
                filter_cols.add(db(getActivity()).getModelColumn(str));
            else {
                OEColumn col = new OEColumn(str, "Custom Filter", BaseFields.varchar(256));
                col.setType("VARCHAR(256)");
                filter_cols.add(col);
            }
        }
        // Prefix matches come before substring matches; variants of one template are grouped
        // on the first matching row through "matched_ids"
        allitemslist = cart.territoryProductList;
        for (OEDataRow row : allitemslist) {
            // Checked once per row, so either list can hold up to 11 entries before the scan
            // stops.
            if (start.size() > 10 || contains.size() > 10) break;
            for (OEColumn col : filter_cols) {
                // Only columns whose type is held as a String are compared, and only when the row
                // has that field.
                if (col.getType().getClass().equals(String.class) && row.hasField(col.getName())) {
                    String value = row.getString(col.getName());
                    row.put("territory_variant_count", 2);
                    if (value.toLowerCase().startsWith(CharText.toLowerCase())) {
                        // A variant whose template is already listed is added to that row's
                        // matched_ids instead of becoming its own entry.
                        OEDataRow template = checkTemplateInList(start, row);
                        if (template == null) {
                            List<Integer> prod_ids = new ArrayList<>();
                            prod_ids.add(row.getInt("id"));
                            row.put("matched_ids", prod_ids);
                            start.add(row);
                        } else {
                            List<Integer> prod_ids = (List<Integer>) template.get("matched_ids");
                            prod_ids.add(row.getInt("id"));
                            template.put("matched_ids", prod_ids);
                        }
                        // A prefix match takes priority, so the row is removed from contains if an
                        // earlier column put it there.
                        contains.remove(row);
                    } else if (value.toLowerCase().contains(CharText.toLowerCase())) {
                        OEDataRow template = checkTemplateInList(contains, row);
                        if (template == null) {
                            List<Integer> prod_ids = new ArrayList<>();
                            prod_ids.add(row.getInt("id"));
                            row.put("matched_ids", prod_ids);
                            contains.add(row);
                        } else {
                            List<Integer> prod_ids = (List<Integer>) template.get("matched_ids");
                            prod_ids.add(row.getInt("id"));
                            template.put("matched_ids", prod_ids);
                        }
                    }
                }
            }
        }
        // Prefix matches are listed before substring matches.
        mFilteredDataList = new ArrayList<>(start);
        mFilteredDataList.addAll(contains);

    }

    /**
     * Returns the first row with the same product_tmpl_id as product, or null when either side has
     * no template or none match.
     */
    private OEDataRow checkTemplateInList(List<OEDataRow> rows, OEDataRow product) {
        for (OEDataRow row : rows) {
            if (product.hasField("product_tmpl_id") && row.hasField("product_tmpl_id") && product.getM2ORecord("product_tmpl_id").getID() == row.getM2ORecord("product_tmpl_id").getID()) {
                return row;
            }
        }
        return null;
    }

    /**
     * Set by findPricelist; 0 means no pricelist is loaded.
     */
    int pricelist_id = 0;
    boolean order_edit_mode = false;

    VariantsProductsAdapter variantsProductsAdapter = null;
}
