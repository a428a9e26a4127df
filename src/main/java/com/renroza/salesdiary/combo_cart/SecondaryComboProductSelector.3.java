package com.renroza.salesdiary.combo_cart;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.Gravity;
import android.view.LayoutInflater;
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
import androidx.viewpager.widget.ViewPager;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.SaleScheme.SaleSchemeService;
import com.renroza.salesdiary.base.BaseTabFragment;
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
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResPartnerDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.google.firebase.perf.metrics.Trace;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Tabbed product selector for the combo cart. Once the page has loaded it enforces the
 * strict-pricelist rule and, if no products are present, downloads them once for the territory.
 */
public class SecondaryComboProductSelector extends BaseTabLayoutFragment {

    private List<OEDataRow> finalRenderList;

    @Override
    protected void PageLoadCompleteCallback() {
        setupPageChangeListener();
        validatePricelist();
        try {
            // The attribute is set before stop() so it is reported with the trace. Any exception
            // from the trace is only printed, so it never interrupts page setup.
            ProductSelectorRenderTrace.putAttribute("Pricelist", String.valueOf(invalidPricelist));
            ProductSelectorRenderTrace.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    Trace ProductSelectorRenderTrace;
    private OEGroup comboProducts = null;
    private boolean feature_strict_pricelist = false;
    boolean invalidPricelist = false;
    private boolean productDownloadCalled = false;
    String invalid_price_message = "";

    private boolean groupVariants;
    private int beatplanid;
    private int retailer_id;
    private int territory_id;
    private int distributor_id;
    private boolean role_vansales = false;
    List<Object> dist_bg_list = new ArrayList<>();

    public void setupPageChangeListener() {
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int position) {
                // The 200 ms delay gives the newly selected page time to exist before it is
                // refreshed. If that page's fragment or its adapter is still null, the whole pager
                // adapter is notified instead.
                mView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BaseTabFragment fragment = ((ViewPagerAdapter) mViewPager.getAdapter()).mFragmentList.get(position);
                        if (fragment != null && fragment.mRecyclerAdapter != null) {
                            fragment.mRecyclerAdapter.notifyDataSetChanged();
                        } else {
                            mViewPagerAdapter.notifyDataSetChanged();
                        }
                    }
                }, 200);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void AsyncPageLoadCompleteCallback() {
        // Only in grouped-variant mode does the async path check for downloaded products and
        // refresh the cart.
        if (groupVariants) {
            CheckIfProductDownloaded();
            updateCartDisplay();
        }
        setupPageChangeListener();
        validatePricelist();
        try {
            ProductSelectorRenderTrace.putAttribute("Pricelist", String.valueOf(invalidPricelist));
            ProductSelectorRenderTrace.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void validatePricelist() {
        // Leaves the page only when the strict pricelist feature is on and the pricelist was found
        // invalid. The alert explains why.
        if (feature_strict_pricelist && invalidPricelist) {
            BaseFragment.ShowAlertDialog(getActivity(), "Invalid Pricelist", invalid_price_message);
            // The back-press handler is reset first, so the following onBackPressed closes the
            // page.
            scope.main().setOnBackPressed(null, null);
            scope.main().onBackPressed();
        }
    }

    private void CheckIfProductDownloaded() {
        // The download runs at most once per fragment instance, only when the list is empty and a
        // territory is known. With feature_too_many_products installed the flag stays false, so
        // the alert can appear again on a later callback.
        if (mOriginalDataList.size() < 1 && !productDownloadCalled) {
            ProductSelectorRenderTrace.putAttribute("productSyncCalled", "true");
            if (territory_id > 0) {
                if (!ModulesConfig.IsInstalled("feature_too_many_products", mContext)) {
                    productDownloadCalled = true;
                    // The first callable downloads territory products, then all products in
                    // batches, then schemes. The second callable runs afterwards and resolves the
                    // distributor before redrawing the page.
                    BaseFragment.PerformAsyncTask(getActivity(), "Fetching territory products . . .", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            TerritoryProductDB.DownloadDistributorBusinessGroupProducts(getActivity(), territory_id, distributor_id, dist_bg_list);
                            ProductsDB.DownloadProductsInBatch(getActivity());
                            SaleSchemeService.performFullSync(getActivity(), territory_id, retailer_id);
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // Runs only when no distributor was passed in. The fallbacks are tried
                            // in order. With the distributor feature or the van-sales role, the
                            // user's own partner is used. For a delivery executive, the parent of
                            // the user's partner is used. Otherwise, with a beat plan,
                            // territory_id is replaced by the plan's territory and the distributor
                            // is taken from the first territory-product row.
                            if (distributor_id == 0) {
                                if (ModulesConfig.IsInstalled("feature_distributor", getActivity()) || role_vansales) {
                                    distributor_id = OEUser.current(getActivity()).getPartnerId();
                                } else if (ModulesConfig.IsInstalled("feature_delivery_executive", getActivity())) {
                                    OEDataRow partners = new ResPartnerDB(getActivity()).select(OEUser.current(getActivity()).getPartnerId());
                                    if (partners != null && partners.hasField("parent_id")) {
                                        distributor_id = partners.getInt("parent_id");
                                    }
                                } else if (beatplanid > 0) {
                                    List<OEDataRow> beatPlans = new BeatPlanDB(getActivity()).select("id = ? ", new String[]{"" + beatplanid});
                                    if (beatPlans.size() > 0) {
                                        territory_id = Integer.parseInt(beatPlans.get(0).getM2ORecord("territory_id").getValue());
                                        List<OEDataRow> tpDbs = new TerritoryProductDB(mContext).selectRaw("territory_id = " + territory_id, "limit 1");
                                        if (tpDbs.size() > 0 && tpDbs.get(0).hasField("distributor_id")) {
                                            distributor_id = tpDbs.get(0).getM2ORecord("distributor_id").getID();
                                        }
                                    }
                                }
                            }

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
    protected View InflateTabLayout(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.cart_tablayout, container, false);
    }

    boolean backPressed = false;

    PopupWindow popupWindow;
    Button next;
    Button dismiss;
    String comment;
    boolean order_edit_mode = false;

    /**
     * Confirmation popup for leaving the cart. It either just discards, or records a "No Order"
     * activity with a comment before navigating back. Any failure while building it shows a toast
     * and no popup.
     */
    private void DiscardOrderPopup(final Context ctx, final int retailer_id, final int beat_plan_id, final int beat_schedule_id) {

        try {
            LayoutInflater layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customView = layoutInflater.inflate(R.layout.cancel_order_popup, null);
            final PopupWindow popupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            final Spinner activityTypeSpinner = (Spinner) customView.findViewById(R.id.activity_type_spinner);
            final EditText comment = (EditText) customView.findViewById(R.id.comment_txv);

            final CheckBox discard = (CheckBox) customView.findViewById(R.id.discard_chk);
            final LinearLayout feedback_layout = (LinearLayout) customView.findViewById(R.id.feedback_layout);
            final LinearLayout feedback_type_layout = (LinearLayout) customView.findViewById(R.id.feedback_type_layout);
            final TextView discard_popup_title = (TextView) customView.findViewById(R.id.discard_popup_title);
            TextView tv = (TextView) customView.findViewById(R.id.discardOrder);
            tv.setText("Discard " + LabelConfigModel.SecondaryNewOrder);
            if (order_edit_mode) {
                discard_popup_title.setText("Are you sure you don't want \nto edit this " + LabelConfigModel.SecondaryNewOrder);
            } else {
                discard_popup_title.setText("Are you sure you want to \ndiscard this " + LabelConfigModel.SecondaryNewOrder + "?");
            }


            int activityCount = 0;
            // Counts today's beat activities for this retailer whose type is not CRUD. device_time
            // is cut to YYYY-MM-DD so it can be compared with OEDate.getDay().
            String cntBeatOrderActivities = "select count(bo.id)  from beat_orders bo  left join beat_activity_type bat on bat.id = bo.type_id  where bat.action_type not in ('CRUD') and bo.retailer_id = " + retailer_id + " and strftime('%Y-%m-%d',device_time) = '" + OEDate.getDay() + "'";
            Cursor c = db(ctx).RawQuery(cntBeatOrderActivities);
            if (c.moveToFirst())
                activityCount = c.getInt(0);

            List<OEDataRow> orders = new OrdersDB(getActivity()).selectRaw("strftime('%Y-%m-%d',date_order) ='" + OEDate.getDay() + "' and partner_id = " + retailer_id);
            // Feedback is only offered when nothing was recorded today for a planned visit
            if ((activityCount > 0 || orders.size() > 0) || beat_plan_id == 0 || beat_schedule_id == 0 || retailer_id == 0) {
                // With feedback hidden, discard is pre-checked, so confirming only leaves the page
                // and records nothing.
                feedback_layout.setVisibility(View.GONE);
                discard.setChecked(true);
            } else {
                feedback_layout.setVisibility(View.VISIBLE);
            }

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

            List<SpinnerObject> dataList;
            String[] action_types = {"No Order"};
            dataList = new BeatActivityTypeDB(ctx).SelectSpinnerData("id", "name", "action_type = ?", action_types, null);
            activityTypeSpinner.setAdapter(new ArrayAdapter<SpinnerObject>(ctx, R.layout.spinner_item_newui, dataList));
            // Selects the first activity type, if any. An empty list leaves nothing selected.
            for (SpinnerObject sp : dataList) {
                activityTypeSpinner.setSelection(dataList.indexOf(sp));
                break;
            }

            Button next = (Button) customView.findViewById(R.id.okNumButton);

            next.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    try {
                        backPressed = true;

                        // When discard is unchecked, a No Order beat activity is created and the
                        // retailer is flagged noorder_taken = 1. The activity is then synced in
                        // the background.
                        if (!discard.isChecked()) {
                            int selectd_beat_activity_type = (int) ((SpinnerObject) activityTypeSpinner.getSelectedItem()).getId();
                            try {
                                List<OEDataRow> partner = new RetailerDB(ctx).select("id = ?", new String[]{retailer_id + ""});
                                BeatOrdersDB beatOrdersDB = new BeatOrdersDB(ctx);
                                OEValues beat_value = beatOrdersDB.GetLocation();
                                beat_value.put("day", OEDate.getLocalDay());
                                beat_value.put("beat_plan_id", beat_plan_id);
                                beat_value.put("beat_schedule_id", beat_schedule_id);
                                beat_value.put("retailer_name", partner.get(0).getString("name"));
                                beat_value.put("retailer_id", partner.get(0).getInt("id"));
                                beat_value.put("salesman_id", OEUser.current(ctx).getUserId());
                                beat_value.put("type_id", selectd_beat_activity_type);
                                beat_value.put("comments", comment.getText().toString());
                                List<OEDataRow> beat_activity_type = new BeatActivityTypeDB(getActivity()).select("id = ?", new String[]{selectd_beat_activity_type + ""});
                                // Returning here skips the dismiss and back navigation below, so
                                // the popup stays open.
                                if (beat_activity_type.size() == 0) {
                                    BaseFragment.aLog.error("Beat Activity Create Not Found in Master");
                                    return;
                                }

                                int beat_activity_type_size = beat_activity_type.size();
                                // "Location Unavailable." is stored only when the activity type
                                // has save_location set to true. Otherwise the value is empty.
                                beat_value.put("location_name", ((beat_activity_type_size > 0) && (beat_activity_type.get(0).hasField("save_location") && beat_activity_type.get(0).getBoolean("save_location"))) ? "Location Unavailable." : "");

                                // The retailer's coordinates default to 0,0 when either field is
                                // missing. The distance is then measured to 0,0.
                                float mLatitude = 0.0f, mLongitude = 0.0f;
                                if (partner.size() > 0 && partner.get(0).hasField("partner_latitude") && partner.get(0).hasField("partner_longitude")) {
                                    mLatitude = Float.parseFloat(partner.get(0).get("partner_latitude").toString());
                                    mLongitude = Float.parseFloat(partner.get(0).get("partner_longitude").toString());
                                }
                                try {
                                    // A failure in this update is logged and does not stop the
                                    // activity from being created.
                                    new BeatScheduleDB(ctx).ExecuteQuery("UPDATE  res_retailer SET noorder_taken = 1 WHERE res_retailer.id=" + retailer_id);
                                } catch (Exception e) {
                                    BaseFragment.aLog.error(e);
                                }

                                beat_value.put("distance", MainActivity.getLocationTracker().getDistanceTo(mLongitude, mLatitude));

                                beatOrdersDB.create(beat_value);
                                BaseFragment.PerformBackGroundTask(ctx, "Syncing Activities", new Callable<String>() {
                                    @Override
                                    public String call() {

                                        BeatOrdersService.performSyncData(ctx);

                                        Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                        intent.putExtra("status", "Activity Sync Complete");
                                        // Restricting the broadcast to this package keeps
                                        // SYNC_FINISH inside the app.
                                        intent.setPackage(mContext.getPackageName());
                                        ctx.sendBroadcast(intent);

                                        return null;
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Clears the dimming applied when the popup was shown (alpha 220 of 255)
                        // before dismissing and leaving the page.
                        new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                        popupWindow.dismiss();

                        new AppScope(ctx).main().setOnBackPressed(null, null);
                        new AppScope(ctx).main().onBackPressed();
                    } catch (Exception e) {
                        Toast.makeText(ctx, "Enter valid Name", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }

                }
            });


            Button dismiss = (Button) customView.findViewById(R.id.cancelNumButton);
            dismiss.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    // Cancelling keeps the user on the cart. backPressed is reset so no exit is
                    // assumed.
                    backPressed = false;
                    new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                }
            });

            // Focusable lets the popup take touches and the back key. The dismiss listener clears
            // the dim however the popup closes.
            popupWindow.setFocusable(true);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                }
            });
            // Posted to the drawer layout's queue so dimming and showing happen together, once
            // that view can anchor the popup.
            scope.main().mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    scope.main().mainframe.getForeground().setAlpha(220);
                    popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
                }
            });
        } catch (
                Exception e) {
            Toast.makeText(ctx, "Error Changing Team Lead,contact admin...", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void raiseSyncFinish(Context ctx, Intent intent) {
        // Throws if the intent carries no extras. Any intent with a prod_sync key counts as a
        // product sync. Other syncs are ignored here.
        String mode = Objects.requireNonNull(intent.getExtras()).containsKey("prod_sync")?"prod_sync":"home_sync";
        if(mode.equals("prod_sync")) {
            try {
                // Clearing the cached combo group forces it to be rebuilt from the freshly synced
                // territory products before the tabs reload. Failures are rethrown unchecked.
                comboProducts = null;
                finalRenderList = this.selectTerritoryProductInSequence();
                this.setDataList(this.finalRenderList);
                LoadDataAndSetupTabs();
                this.mViewPagerAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
