package com.renroza.salesdiary.combo_cart;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.SaleScheme.SaleSchemeService;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.listview.OEGroup;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.distributor.DistributorRetailerRelDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResPartnerDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.productionorder.POCartObject;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.google.firebase.perf.metrics.Trace;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public class POComboProductSelector extends BaseTabLayoutFragment {
    private OEGroup customProds = null;
    private OEGroup favouriteProds = null;
    private OEGroup recommendedProds = null;
    boolean invalidPricelist = false;
    String invalid_price_message = "";
    VariantsProductsAdapter variantsProductsAdapter = null;
    List<Object> dist_bg_list = new ArrayList<>();
    boolean backPressed = false;
    OEDataRow lastSelectedRow = new OEDataRow();
    int pricelist_id = 0;
    POCartObject cart;
    EditText lastItem;
    String lastItemType;
    private int retailer_id;
    private int distributor_id;
    private int beatplanid;
    private int territory_id;
    private List<OEDataRow> finalRenderList;
    private boolean groupVariants;
    PopupWindow popupWindow;
    OEDataRow pricelist_row;
    private boolean feature_strict_pricelist;
    boolean order_edit_mode = false;
    Button dismiss;
    Button next;
    String comment;
    private boolean role_vansales = false;
    Trace ProductSelectorRenderTrace;
    private boolean productDownloadCalled = false;
    private OEGroup smartcart = null;

    /**
     * Fetches products only when the list is empty, no download was started yet and a territory is
     * known. With feature_too_many_products installed, an alert is shown instead of fetching.
     */
    private void CheckIfProductDownloaded() {

        if (mOriginalDataList.size() < 1 && !productDownloadCalled) {

            // The attribute is recorded before the territory check, so it is set even when
            // territory_id is 0 and nothing is fetched.
            ProductSelectorRenderTrace.putAttribute("productSyncCalled", "true");

            if (this.territory_id > 0) {
                if (!ModulesConfig.IsInstalled("feature_too_many_products", this.mContext)) {
                    // The flag is set before the task starts, so a second call during the download
                    // does not queue another one. The alert branch never sets it, so the alert can
                    // show on every call.
                    productDownloadCalled = true;
                    BaseFragment.PerformAsyncTask(getActivity(), "Fetching territory products . . .", new Callable<String>() {
                        public String call() throws Exception {

                            // Territory products are fetched for the current business group list,
                            // then the product batch, then the sale schemes.
                            TerritoryProductDB.DownloadDistributorBusinessGroupProducts(getActivity(), territory_id, distributor_id, dist_bg_list);
                            ProductsDB.DownloadProductsInBatch(getActivity());
                            SaleSchemeService.performFullSync(getActivity(), territory_id, retailer_id);
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {

                            // This runs after the download and only resolves a distributor that is
                            // still 0. The fallbacks are checked in order: the user's own partner,
                            // then the parent of that partner, then the first territory product of
                            // the beat plan's territory.
                            if (distributor_id == 0) {
                                if (ModulesConfig.IsInstalled("feature_distributor", getActivity()) || role_vansales) {
                                    distributor_id = OEUser.current(getActivity()).getPartnerId();
                                } else if (ModulesConfig.IsInstalled("feature_delivery_executive", getActivity())) {
                                    OEDataRow pdt = new ResPartnerDB(getActivity()).select(OEUser.current(getActivity()).getPartnerId());
                                    if (pdt != null && pdt.hasField("parent_id")) {
                                        distributor_id = pdt.getInt("parent_id");
                                    }
                                } else if (beatplanid > 0) {

                                    List<OEDataRow> dt = new BeatPlanDB(getActivity()).select("id = ? ", new String[]{"" + beatplanid});
                                    if (dt.size() > 0) {
                                        // The beat plan branch replaces territory_id with the
                                        // plan's territory before the distributor is looked up.
                                        territory_id = Integer.parseInt(dt.get(0).getM2ORecord("territory_id").getValue());

                                        List<OEDataRow> prodlist = new TerritoryProductDB(mContext).selectRaw("territory_id = " + territory_id, "limit 1");
                                        if (prodlist.size() > 0) {
                                            if (prodlist.get(0).hasField("distributor_id")) {

                                                distributor_id = prodlist.get(0).getM2ORecord("distributor_id").getID();
                                            }
                                        }
                                    }
                                }
                            }


                            // This runs even when no distributor could be resolved.
                            RefreshFullPage(territory_id, distributor_id);

                            return null;
                        }
                    });
                } else {

                    BaseFragment.ShowAlertDialog(mContext, "Product Load Failed!!", "Try performing Master Sync or contact Support Team!!");
                }
            }

        }
    }

    @Override
    protected View InflateTabLayout(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.cart_tablayout, parent, false);
    }

    private void DiscardOrderPopup(final Context ctx, final int retailer_id, final int beat_plan_id, final int beat_schedule_id) {
        try {

            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.cancel_order_popup, null);

            final PopupWindow pw = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            final Spinner spn_activity_type = layout.findViewById(R.id.activity_type_spinner);

            final EditText comment_txt = layout.findViewById(R.id.comment_txv);
            final CheckBox discard = layout.findViewById(R.id.discard_chk);
            final LinearLayout feedback_layout = layout.findViewById(R.id.feedback_layout);
            final LinearLayout feedback_type_layout = layout.findViewById
                    (R.id.feedback_type_layout);

            TextView discard_popup_title=layout.findViewById(R.id.discard_popup_title);
            TextView discardOrder =(TextView) layout.findViewById(R.id.discardOrder);
            discardOrder.setText("Discard "+ LabelConfigModel.SecondaryNewOrder);
            if(order_edit_mode)
            {
                discard_popup_title.setText("Are you sure you don't want \nto edit this "+ LabelConfigModel.SecondaryNewOrder);
            }
            else {
                discard_popup_title.setText("Are you sure you want to \ndiscard this "+LabelConfigModel.SecondaryNewOrder+"?");
            }
            // Rows whose type has no match in beat_activity_type are not counted, because NULL NOT
            // IN (...) is never true.
            String query = "select count(bo.id)  from beat_orders bo  left join beat_activity_type bat on bat.id = bo.type_id  where bat.action_type not in ('CRUD') and bo.retailer_id = " + retailer_id + " and strftime('%Y-%m-%d',device_time) = '" + OEDate.getDay() + "'";

            Cursor cr = db(ctx).RawQuery(query);
            int beatordercount = 0;
            if (cr.moveToFirst()) {
                beatordercount = cr.getInt(0);
            }
            List<OEDataRow> orders = new OrdersDB(getActivity()).selectRaw("strftime('%Y-%m-%d',date_order) ='" + OEDate.getDay() + "' and partner_id = " + retailer_id);

            // Feedback is only offered when nothing was recorded for this retailer today
            if (beatordercount > 0 || orders.size() > 0 || beat_plan_id == 0 || beat_schedule_id == 0 || retailer_id == 0) {
                feedback_layout.setVisibility(View.GONE);
                discard.setChecked(true);
            } else
                feedback_layout.setVisibility(View.VISIBLE);

            discard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (isChecked) {
                        feedback_type_layout.setVisibility(View.GONE);
                    } else {
                        feedback_type_layout.setVisibility(View.VISIBLE);
                    }

                }
            });

            String actionType[] = {"No Order"};
            List<SpinnerObject> spinnerset = new BeatActivityTypeDB(ctx).SelectSpinnerData("id", "name", "action_type = ?", actionType, null);
            ArrayAdapter<SpinnerObject> dataAdapter = new ArrayAdapter<SpinnerObject>(ctx, R.layout.spinner_item_newui, spinnerset);
            spn_activity_type.setAdapter(dataAdapter);

            // Selects the first entry only; an empty list selects nothing.
            for (SpinnerObject curr : spinnerset) {
                spn_activity_type.setSelection(spinnerset.indexOf(curr));
                break;
            }
            Button okButton = (Button) layout.findViewById(R.id.okNumButton);
            okButton.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) {
                    try {
                        // This stays true even if saving the activity fails below.
                        backPressed = true;
                        if (!discard.isChecked()) {
                            // With no activity types loaded, nothing is selected. The resulting
                            // exception reaches the outer catch, which shows the toast and leaves
                            // the popup open.
                            int Typeid = (int) ((SpinnerObject) spn_activity_type.getSelectedItem()).getId();

                            try {

                                // If the retailer row is missing, get(0) throws. The inner catch
                                // prints it and the popup still closes and navigates back.
                                List<OEDataRow> customer = new RetailerDB(ctx).select("id = ?", new String[]{"" + retailer_id});

                                BeatOrdersDB db = new BeatOrdersDB(ctx);
                                OEValues values = db.GetLocation();
                                values.put("day", OEDate.getLocalDay());
                                values.put("beat_plan_id", beat_plan_id);
                                values.put("beat_schedule_id", beat_schedule_id);
                                values.put("retailer_name", customer.get(0).getString("name"));
                                values.put("retailer_id", customer.get(0).getInt("id"));
                                values.put("salesman_id", OEUser.current(ctx).getUserId());
                                values.put("type_id", Typeid);
                                values.put("comments", comment_txt.getText().toString());

                                List<OEDataRow> type = new BeatActivityTypeDB(getActivity()).select("id = ?", new String[]{"" + Typeid});

                                // Returning here leaves the popup open and skips the back
                                // navigation; no activity row is created.
                                if (type.size() == 0) {
                                    BaseFragment.aLog.error("Beat Activity Create Not Found in Master");
                                    return;
                                }

                                type.size();

                                // The text is "Location Unavailable." only when the type has
                                // save_location set; otherwise it is empty.
                                values.put("location_name", ((type.get(0).hasField("save_location") && type.get(0).getBoolean("save_location")) ? true : false) ? "Location Unavailable." : "");
                                // Without retailer coordinates, the distance is measured to 0,0.
                                // Longitude is passed first.
                                float latitude = 0;
                                float longitude = 0;

                                if (customer.size() > 0 && customer.get(0).hasField("partner_latitude") && customer.get(0).hasField("partner_longitude")) {
                                    latitude = Float.parseFloat(customer.get(0).get("partner_latitude").toString());
                                    longitude = Float.parseFloat(customer.get(0).get("partner_longitude").toString());
                                }

                                try {
                                    // A failure to flag the retailer is only logged and does not
                                    // stop the activity row from being created.
                                    new BeatScheduleDB(ctx).ExecuteQuery("UPDATE  res_retailer SET noorder_taken = 1 WHERE res_retailer.id=" + retailer_id);
                                } catch (Exception e) {
                                    BaseFragment.aLog.error(e);
                                }

                                values.put("distance", MainActivity.getLocationTracker().getDistanceTo(longitude, latitude));
                                // The row is stored locally first; the sync runs in the background
                                // and broadcasts SYNC_FINISH when done.
                                db.create(values);

                                BaseFragment.PerformBackGroundTask(ctx, "Syncing Activities", new Callable<String>() {
                                    public String call() {
                                        BeatOrdersService.performSyncData(ctx);

                                        Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                        intent.putExtra("status", "Activity Sync Complete");
                                        ctx.sendBroadcast(intent);
                                        return null;
                                    }
                                });


                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                        pw.dismiss();

                        // The registered back handler is cleared first, so the call below is not
                        // routed to it.
                        new AppScope(ctx).main().setOnBackPressed(null, null);
                        new AppScope(ctx).main().onBackPressed();

                    } catch (Exception e) {
                        Toast.makeText(ctx, "Enter valid Name", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }

                }
            });

            Button cancelButton = (Button) layout.findViewById(R.id.cancelNumButton);
            cancelButton.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) {
                    backPressed = false;
                    new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                    pw.dismiss();
                }
            });

            // Needed so the comment field can take keyboard input.
            pw.setFocusable(true);

            // Clears the dimming also when the popup is dismissed without either button.
            pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                }
            });

            // display the popup vertically centered
            scope.main().mDrawerLayout.post(new Runnable() {
                public void run() {
                    // Dims the main frame while the popup is open. Every close path resets the
                    // alpha to 0.
                    scope.main().mainframe.getForeground().setAlpha(220);
                    pw.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
                }
            });

        } catch (Exception e) {
            Toast.makeText(ctx, "Error Changing Team Lead,contact admin...", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void LoadData() throws Exception {

        invalidPricelist = false;
        invalid_price_message = "";

        if (groupVariants)
            updateVariantsCount();

        // Rebuilt on each load from the relations between this distributor and retailer, keeping
        // only groups the user belongs to and skipping duplicates.
        dist_bg_list = new ArrayList<Object>();
        if (ModulesConfig.IsInstalled("feature_business_groups", getActivity())) {
            DistributorRetailerRelDB relDB = new DistributorRetailerRelDB(mContext);
            List<OEDataRow> dist_retailer_bg_rel = relDB.selectRaw("supplier_id=" + distributor_id + " and customer_id=" + retailer_id);
            List<Integer> user_bg_ids = OEUser.current(mContext).getBusinessGroupList();

            for (OEDataRow rel : dist_retailer_bg_rel) {
                if (rel.hasField("bg_id") && user_bg_ids.contains(rel.getInt("bg_id")) && rel.hasField("supplier_id")) {

                    if (!dist_bg_list.contains(rel.getInt("bg_id"))) {
                        dist_bg_list.add(rel.getInt("bg_id"));
                    }
                }
            }
        }


        try {
            if (ModulesConfig.IsInstalled("feature_show_sold_stock", mContext)) {

                // Recompute the stock already ordered since today for each territory product
                String stock_query = "UPDATE  territory_product  SET ordered_stock = (  select coalesce(cast(sum(sol.product_uom_qty*pu.factor_inv) as integer),0)  from sale_order so    left join sale_order_line sol on sol.order_id = so.id left join product_uom pu on pu.id = sol.product_uom  where so.state != 'cancel' and datetime(strftime('%s',so.date_order), 'unixepoch', 'localtime')>'" + OEDate.getLocalDay() + "' and territory_product.product_id = sol.product_id and territory_product.territory_id = so.territory_id and territory_product.distributor_id = so.distributor_id )";

                new ProductsDB(mContext).ExecuteQuery(stock_query);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try{

            // Reset first so a pricelist from an earlier load is never reused.
            pricelist_id = 0;
            pricelist_row = new OEDataRow();
            findPricelist();

            if (pricelist_id > 0) {
                loadPricelist();
            } else if (feature_strict_pricelist) {
                invalidPricelist = true;
                invalid_price_message = "Pricelist not mapped.";
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }



        // With no distributor, the shown list is left as it was.
        if (distributor_id > 0) {
            finalRenderList = selectTerritoryProductInSequence();

            setDataList(finalRenderList);

        }
        List<OEGroup> tabslist = new ArrayList<>();

        // Tabs appear in this order; groups that are null are left out.
        if (smartcart!=null)
            tabslist.add(smartcart);
        if (recommendedProds != null) tabslist.add(recommendedProds);
        if (favouriteProds != null) tabslist.add(favouriteProds);
        if (customProds != null) tabslist.add(customProds);

        setCustomTabs(tabslist);
    }

    @Override
    public Object databaseHelper(Context ctx) throws Exception {
        return new ProductsDB(ctx);
    }

    private void RefreshPageData() {

        updateCartDisplay();
        mViewPagerAdapter.notifyDataSetChanged();

        if (variantsProductsAdapter != null)
            variantsProductsAdapter.notifyDataSetChanged();

        // Posted so the selection is cleared after the refresh work queued on the view.
        mView.post(new Runnable() {
            @Override
            public void run() {
                lastItem = null;
                lastSelectedRow = new OEDataRow();
                lastItemType = "";
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_base_tab_fragment_search, menu);

        MenuItem searchItem = menu.findItem(R.id.menu_base_tab_fragment_search);
        View searchView = searchItem.getActionView();
        searchView.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                // With variants installed, the template name and code are searched as well.
                if (ModulesConfig.IsInstalled("feature_product_variants", getActivity())) {
                    showVariantSearchLayout("Search by name or code", Arrays.asList("name", "default_code", "template_name", "template_default_code"));

                } else {
                    showOffscreenSearchLayout("Search by name or code", Arrays.asList("name", "default_code"));
                }
            }
        });
    }

    public void variantFilterData(String query) throws Exception {

        clearVariantMatches();

        mFilteredDataList = new ArrayList<>();
        // Prefix matches are listed before substring matches; variants of one template are grouped
        List<OEDataRow> firstMatch = new ArrayList<>();
        List<OEDataRow> secondMatch = new ArrayList<>();



        // Null or shorter queries leave the filtered list empty.
        if (query != null && query.length() >= 3) {

            List<OEColumn> search_columns = new ArrayList<>();
            for (String n : search_filters) {

                OEColumn field = db(getActivity()).getModelColumn(n);

                if (field != null)
                    search_columns.add(db(getActivity()).getModelColumn(n));
                else {
                    // Filters that are not model columns are searched as 256-character text
                    // columns.
                    field = new OEColumn(n, "Custom Filter", BaseFields.varchar(256));
                    field.setType("VARCHAR(256)");
                    search_columns.add(field);
                }
            }

            // The search runs over the cart's territory product list, not the page's data list.
            allitemslist = cart.territoryProductList;

            for (OEDataRow dr : allitemslist) {

                // The check runs before each row, so the loop stops once either list has reached
                // 11 entries; a single row can still add to both lists before that.
                if (firstMatch.size() > 10 || secondMatch.size() > 10)
                    break;

                for (OEColumn search_column : search_columns) {

                    if (search_column.getType().getClass().equals(String.class) && dr.hasField(search_column.getName())) {

                        String val = dr.getString(search_column.getName());
                        // This value is written onto the row in the cart's own list.
                        dr.put("territory_variant_count",2);

                        // The first row of a template becomes the entry, and later variants of the
                        // same template only append their ids to its matched_ids. A row that
                        // matches on two columns adds its id once per column.
                        if (val.toLowerCase().startsWith(query.toLowerCase())) {
                            if (checkTemplateInList(firstMatch, dr) == null) {
                                List<Integer> ids = new ArrayList<>();
                                ids.add(dr.getInt("id"));
                                dr.put("matched_ids", ids);
                                firstMatch.add(dr);
                            } else {
                                List<Integer> ids = (List<Integer>) checkTemplateInList(firstMatch, dr).get("matched_ids");
                                ids.add(dr.getInt("id"));
                                checkTemplateInList(firstMatch, dr).put("matched_ids", ids);
                            }

                            // Only this row object is removed from the substring list. The
                            // continue moves to the next column, not the next row.
                            secondMatch.remove(dr);
                            continue;
                        }

                        if (val.toLowerCase().contains(query.toLowerCase()) ) {
                            if (checkTemplateInList(secondMatch, dr) == null) {
                                List<Integer> ids = new ArrayList<>();
                                ids.add(dr.getInt("id"));
                                dr.put("matched_ids", ids);
                                secondMatch.add(dr);
                            } else {
                                List<Integer> ids = (List<Integer>) checkTemplateInList(secondMatch, dr).get("matched_ids");
                                ids.add(dr.getInt("id"));
                                checkTemplateInList(secondMatch, dr).put("matched_ids", ids);
                            }
                        }
                    }
                }

            }

            // Prefix matches come before substring matches.
            this.mFilteredDataList = new ArrayList<>(firstMatch);
            this.mFilteredDataList.addAll(secondMatch);

        }

    }

    /**
     * Returns the first row sharing the product's template id. Returns null if either row has no
     * template field or nothing matches.
     */
    private OEDataRow checkTemplateInList(List<OEDataRow> products, OEDataRow product) {

        for (OEDataRow dr : products) {
            if (product.hasField("product_tmpl_id") && dr.hasField("product_tmpl_id") && product.getM2ORecord("product_tmpl_id").getID() == dr.getM2ORecord("product_tmpl_id").getID()) {
                return dr;
            }
        }
        return null;
    }
}
