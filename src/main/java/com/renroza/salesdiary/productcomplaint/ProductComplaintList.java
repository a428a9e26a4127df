/*
 * Shows the product complaints stored in the local complaint table, narrowed to one partner when
 * the fragment arguments carry a retailer or partner id, and lets the user sync them or start a
 * new complaint. onCreateView loads the rows, starts a background pull of complaint types, builds
 * the list through the base class and installs a custom back handler. CreateListItemView fills
 * each row from the record's product, type, user, date, status and sync fields. A menu Sync runs
 * the complaint sync off the UI thread and then broadcasts a finish intent, and raiseSyncFinish
 * reloads the rows with the same partner filter and refreshes the adapter.
 */
package com.renroza.salesdiary.productcomplaint;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentManager;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseListFragment;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.retailer.ConfigurableRetailerActionsFragment;
import com.renroza.salesdiary.util.Base64Helper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.utils.DrawerItem;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

public class ProductComplaintList extends BaseListFragment {

    Bundle bundle;
    int retailer_id = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        bundle = getArguments();
        // Rows are only loaded when the current list is missing or not already a
        // ProductComplaintDB, so an existing list is kept across view recreation.
        if (mRecordsList == null || !(mRecordsList instanceof ProductComplaintDB)) {
            try {
                // A retailer_id argument wins over partner_id, and the chosen id is both stored
                // and used as the partner_id filter; with neither key the filter compares
                // partner_id against the text 'null'.
                if (bundle != null && bundle.containsKey("retailer_id")) {
                    retailer_id = bundle.getInt("retailer_id");
                    mRecordsList = db(getActivity()).selectRaw("partner_id = " + bundle.getInt("retailer_id"));
                }else if(bundle != null && bundle.containsKey("partner_id")){
                    retailer_id = bundle.getInt("partner_id");
                    mRecordsList = db(getActivity()).selectRaw("partner_id = " + bundle.getInt("partner_id"));
                }else{
                    mRecordsList = db(getActivity()).selectRaw("partner_id = 'null'");

                }
            } catch (Exception e) {
                // A failed query is only printed, which leaves mRecordsList as it was before the
                // base view is built.
                e.printStackTrace();
            }
        }
        // Complaint types are pulled from the server on a separate thread each time the view is
        // created, so the list appears without waiting for that network call; failures are logged
        // and do not affect the list.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    new ProductComplaintTypeDB(getContext()).getOEInstance().PullFromServer();
                }catch (Exception e){
                    aLog.error("ProductComplaintTypeDB Sync Failed.",e);
                    e.printStackTrace();
                }
            }
        }).start();

        // The base class builds the list view here, after mRecordsList has been set above, so the
        // rows it binds come from that query.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        SetAdditionalMenuButton();
        //To override onBackPress
        scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back goes to the retailer actions screen after clearing the whole back stack
                // when the arguments contain this key; otherwise the custom callback is removed
                // before leaving so it does not fire on later screens.
                if(bundle != null && bundle.containsKey("")){
                    scope.main().getSupportFragmentManager().popBackStackImmediate(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    scope.main().startChildFragment(new ConfigurableRetailerActionsFragment(), bundle, false);
                }else{
                    // When the list was opened from a details screen, back returns to home rather
                    // than popping, since popping would land on that details screen again.
                    if (bundle != null && bundle.containsKey("called_from") && Objects.requireNonNull(bundle.getString("called_from")).equalsIgnoreCase("details")) {
                        scope.main().setOnBackPressed(null, null);
                        scope.main().startHomeFragment();
                    } else {
                        scope.main().setOnBackPressed(null, null);
                        scope.main().getSupportFragmentManager().popBackStack();
                    }
                }
            }
        },requireActivity());

        return view;
    }

    @Override
    public void raiseSyncFinish(final Context context, Intent intent) {
        // Same load rules as onCreateView, and the adapter is given the new rows and told to
        // redraw only when a reload actually happens.
        if (mRecordsList == null || !(mRecordsList instanceof ProductComplaintDB)) {
            try {
                if (bundle != null && bundle.containsKey("retailer_id")) {
                    retailer_id = bundle.getInt("retailer_id");
                    mRecordsList = db(getActivity()).selectRaw("partner_id = " + bundle.getInt("retailer_id"));
                }else if(bundle != null && bundle.containsKey("partner_id")){
                    retailer_id = bundle.getInt("partner_id");
                    mRecordsList = db(getActivity()).selectRaw("partner_id = " + bundle.getInt("partner_id"));
                }else{
                    mRecordsList = db(getActivity()).selectRaw("partner_id = 'null'");

                }
                listAdapter.setData(mRecordsList);
                listAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        return "Product Complaint";
    }

    @Override
    public Boolean isMainModule(){
        return true;
    }

    @Override
    public LinearLayout CreateListItemView(Context context, OEDataRow childData, View childview) {


        // A recycled row view is reused as is, so every field below is set on each call to
        // overwrite values left from the previous record.
        if (childview == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            childview = inflater.inflate(R.layout.listitem_product_complaint, null);
        }
        if (childData != null) {
            try {
                    if (childData.hasField("product_id")) {
                        // The product name and image come from the linked product record; an image
                        // that cannot be turned into a bitmap, a missing link or a missing field
                        // all fall back to the placeholder image.
                        if(childData.getM2ORecord("product_id").browse() != null) {
                            RenderNameField(childview, childData.getM2ORecordValue("product_id", "name"));
                            Bitmap distributorImage = Base64Helper.getBitmapImage(getActivity(), childData.getM2ORecordValue("product_id", "image"));
                            if (distributorImage != null)
                                RenderImageField(childview, distributorImage);
                            else
                                RenderImageField(childview, R.drawable.noimage);
                        }else{
                            RenderNameField(childview, "Product not found");
                            RenderImageField(childview, R.drawable.noimage);
                        }
                    } else {
                        RenderNameField(childview, "Product not found");
                        RenderImageField(childview, R.drawable.noimage);
                    }
                if (childData.hasField("type")) {
                    if(childData.getM2ORecord("type").browse() != null) {
                        RenderDetailsField(childview, childData.getM2ORecordValue("type", "name"));
                    }else{
                        RenderDetailsField(childview, "Complaint type not found.");
                    }
                }else {
                    RenderDetailsField(childview, "Complaint type not found.");
                }

                if (childData.hasField("user_id")) {
                    RenderDescriptionField(childview, childData.getM2ORecordValue("user_id", "name"));
                } else {
                    RenderDescriptionField(childview, "SR's name not found");
                }

                TextView lblAdditional = childview.findViewById(R.id.listitem_additional);
                if (childData.hasField("create_date")) {
                    // Only the first ten characters of create_date are shown, which keeps the date
                    // and drops any time part; a shorter value would throw and be caught by the
                    // outer handler.
                    lblAdditional.setText("Submitted on " + childData.getString("create_date").substring(0, 10));
                } else
                    lblAdditional.setVisibility(View.GONE);

                ImageView off_statusIcon = childview.findViewById(R.id.product_complaint_status_icon);
                // Status is compared in lower case, so "New" and "NEW" both match; new and
                // assigned share the pending icon, and any other status value leaves the icon from
                // the reused view unchanged.
                if (childData.hasField("status")) {
                    String complaintStatus = childData.getString("status");

                    if (complaintStatus.toLowerCase().equals("new")) {
                        off_statusIcon.setImageResource(R.drawable.img_pending);
                    }else if (complaintStatus.toLowerCase().equals("assigned")) {
                        off_statusIcon.setImageResource(R.drawable.img_pending);
                    } else if (complaintStatus.toLowerCase().equals("resolved")) {
                        off_statusIcon.setImageResource(R.drawable.img_resolved);
                    } else if (complaintStatus.toLowerCase().equals("dismissed")) {
                        off_statusIcon.setImageResource(R.drawable.img_dismissed);
                    }
                } else {
                    off_statusIcon.setImageResource(R.drawable.img_pending);
                }

                /* Change listview row color for records start */
                LinearLayout parentLayout = childview.findViewById(R.id.listview_parent_container);
                // Row colour reflects sync state in priority order: orange when error_status
                // contains "error", then for unsynced rows light green when the id is negative and
                // yellow otherwise, and white for synced rows.
                if (childData.getString("error_status").contains("error")) {
                    parentLayout.setBackgroundColor(getResources().getColor(R.color.android_orange_dark));
                } else {
                    if (childData.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                        if (childData.getInt("id") < 0) {
                            parentLayout.setBackgroundColor(getResources().getColor(R.color.android_green_light));
                        } else {
                            parentLayout.setBackgroundColor(getResources().getColor(R.color.android_yellow));
                        }
                    } else {
                        parentLayout.setBackgroundColor(getResources().getColor(R.color.white));
                    }
                }
                /* Change listview row color for records end */

            } catch (Exception e) {
                // Any failure while binding is logged and the partly filled view is still
                // returned, so one bad record does not stop the list from drawing.
                aLog.error(e);
            }
        }
        return (LinearLayout) childview;

    }

    @Override
    public void OnChildItemClickedEvent(OEDataRow view) {
        // The complaint's id is passed to the details fragment, which is how it knows which record
        // to show.
        scope.main().startDetailFragment(new ProductComplaintDetails(), view.getInt("id"));
    }

    @Override
    public void OnChildItemLongClickedEvent(OEDataRow view) {
        // An error_status longer than one character is shown as the message; empty or
        // single-character values are treated as no error.
        if(view.getString("error_status").length() > 1){
            ShowAlertDialog(getContext(),"Error Message",view.getString("error_status"));
        }else{
            ShowAlertDialog(getContext(),"Error Message","No Error!");
        }

    }

    public void SetAdditionalMenuButton() {
        // The menu fragment must be initialised before buttons are added to it.
        initMenuFragment();
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                // The sync runs inside PerformAsyncTask with a progress message, so the network
                // work stays off the UI thread.
                PerformAsyncTask(getActivity(), "Syncing with server...", new Callable<String>() {
                    @Override
                    public String call() {
                        try {
                            ProductComplaintStage3.performSync(getContext());
                        } catch (Exception e) {
                            aLog.error(e);
                            // When the sync throws, the method returns before the broadcast, so
                            // listeners only hear about syncs that completed.
                            return null;
                        }

                        // This broadcast carries a status text with the sync-finish action so
                        // other components can react to the finished sync.
                        Intent syncFinish = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                        syncFinish.putExtra("status", "Product Complaint Sync Complete");
                        getActivity().sendBroadcast(syncFinish);
                        return null;
                    }
                });
                closeMenuFragment();
            }
        });
        AddMenuButton("Raise Complaint", R.drawable.ic_add_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                // Raising a complaint starts the first stage of the complaint flow, which collects
                // the complainer details.
                scope.main().startMainFragment(new ProductComplaintStage1(), true);
                closeMenuFragment();
            }
        });

    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // The base list uses this helper as its data source, and db(...) queries above go through
        // the same ProductComplaintDB type.
        return new ProductComplaintDB(context);
    }
}
