/*
 * Lists the stock change requests stored in StockChangeRequestDB, newest req_date first, inside
 * the base tab layout, which renders each row through CreateListItemView. RefreshPage hands
 * reloading to the base class's LoadDataAndSetupTabs, while LoadData supplies the rows through
 * setDataList. A card for raising a new dispute appears only when the current user has an active
 * van sale scheduled for today, and it opens VansaleLoadIn with a stock_dispute flag. The Sync
 * menu button and the sync-finish callback both end by calling RefreshPage, so the list is
 * reloaded after every sync.
 */
package com.renroza.salesdiary.stocks;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.cardview.widget.CardView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.vansale.VanSaleDB;
import com.renroza.salesdiary.vansale.VansaleLoadIn;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class StockDeviationHome extends BaseTabLayoutFragment {

    Typeface openSanSemiBold, openSanReg, openSanBold;

    CardView add_stock_change_request;
    public static int UpdatedRecords;

    /**
     * While true, LoadData shows filteredList as it stands instead of querying again, so whatever
     * turns the filter on must fill filteredList before the next refresh.
     */
    boolean filterApplied = false;
    List<OEDataRow> filteredList = new ArrayList<>();

    Bundle bundle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void RefreshPage() throws Exception {
        LoadDataAndSetupTabs();
    }

    @Override
    protected View InflateTabLayout(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.stock_dispute_home, container, false);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        try {
            // A missing font asset throws here, which skips all the remaining setup and jumps to
            // the alert dialog in the catch block.
            openSanSemiBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            openSanReg = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
            openSanBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");
            // These flags are set before the base onCreateView runs, and that call returns mView,
            // which every findViewById below relies on.
            ShowAlldataInSeperateTab(true);
            EnableAsyncPageLoad(true);
            mView = super.onCreateView(inflater, container, savedInstanceState);

            VanSaleDB vanSaleDB = new VanSaleDB(mContext);

            // Matches van sales that belong to the logged-in user, are active, and whose
            // schedule_date has the same year-month-day part as today's local day returned by
            // OEDate.getLocalDay.
            final List<OEDataRow> vansale_rows = vanSaleDB.selectRaw("user_id =" + OEUser.current(mContext).getUserId() + " and active='true' and strftime('%Y-%m-%d',schedule_date) ='" + OEDate.getLocalDay() + "'");

            add_stock_change_request = (CardView) mView.findViewById(R.id.add_stock_change_request);
            // The dispute card is shown only when at least one van sale matches, so a user with no
            // van sale today cannot start a dispute from here.
            if (vansale_rows.size() > 0) {
                add_stock_change_request.setVisibility(View.VISIBLE);
            } else
                add_stock_change_request.setVisibility(View.GONE);

            add_stock_change_request.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("stock_dispute", true);
                        // When several van sales match today, only the mid of the first returned
                        // row is passed on to VansaleLoadIn.
                        if (vansale_rows.size() > 0) {
                            bundle.putString("vansale_mid", vansale_rows.get(0).getString("mid"));
                        }
                        new AppScope(mContext).main().startDetailFragment(new VansaleLoadIn(), bundle);
                    } catch (Exception e) {
                        e.printStackTrace();
                        aLog.error(e);
                    }
                }
            });
            setHasOptionsMenu(true);

            // An existing list view is reused if one is already set, so the lookup only runs when
            // mSearcListView is still null.
            if (mSearcListView == null)
                mSearcListView = (ListView) mView.findViewById(R.id.search_Listview);
            mSearcListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The clicked position indexes mFilteredDataList, so the search list's adapter
                    // must show that same list in the same order.
                    onListViewItemClicked(mFilteredDataList.get(i));
                }
            });

            // The first back press closes the search overlay if it is showing. Otherwise the
            // handler clears itself before navigating, and it either goes to the home fragment
            // when bundle is null or does a normal back step.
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

            SetAditionalMenuButton();
        } catch (Exception e) {
            e.printStackTrace();
            ShowAlertDialog(getActivity(), "Oops!", "Something went wrong . . .contact support team !");
        }
        return mView;
    }

    @Override
    public void LoadData() {
        try {
            // If the query throws, setDataList is skipped and the previously shown rows stay on
            // screen.
            if (!filterApplied)
                filteredList = new StockChangeRequestDB(mContext).select(null, null, null, null, "req_date DESC");
            setDataList(filteredList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new StockChangeRequestDB(context);
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return new ArrayList<>();
    }

    /**
     * initMenuFragment runs before AddMenuButton so that the Sync button has a menu to be added
     * to.
     */
    public void SetAditionalMenuButton() {
        initMenuFragment();

        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // The first callable runs the sync and the second reloads the list through
                    // RefreshPage, while the menu is closed after this call whether or not
                    // starting the task threw.
                    PerformAsyncTask(mContext, "Syncing Stock deviation..", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            StockChangeRequestDB.PerformSyncData(mContext);
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            RefreshPage();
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
    }

    @Override
    public View CreateListItemView(View convertView, OEDataRow row) {
        View view = convertView;
        try {
            // A new view is inflated for every row, so each setVisibility call below starts from
            // the layout's defaults rather than from a previous row's state.
            ViewHolder holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.stock_deviation_list_item, null);
            view.setTag(holder);
            holder.parentLayout = (RelativeLayout) view.findViewById(R.id.parentLayout);
            holder.productName = (TextView) view.findViewById(R.id.productName);
            holder.deviationQty = (TextView) view.findViewById(R.id.deviationQty);
            holder.requestedDate = (TextView) view.findViewById(R.id.requestedDate);
            holder.status = (TextView) view.findViewById(R.id.status);
            holder.approved_by = (TextView) view.findViewById(R.id.approved_by);
            holder.origin = (TextView) view.findViewById(R.id.origin);
            holder.beforeQty = (TextView) view.findViewById(R.id.beforeQty);
            holder.comments = (TextView) view.findViewById(R.id.comments);
            holder.requestedReason = (TextView) view.findViewById(R.id.requestedReason);

            // The product name comes from the local ProductsDB record for the product_id relation,
            // and the layout's default text stays when no record is found.
            OEDataRow productRecord = new ProductsDB(mContext).select(row.getM2ORecord("product_id").getID());
            if (productRecord != null) {
                holder.productName.setText(productRecord.getString("name"));
            }

            holder.deviationQty.setText("Deviation : " + row.getString("deviation"));

            holder.status.setText(row.getString("status").toUpperCase());
            holder.requestedDate.setText(OEDate.getDisplayDateTime(row.getLocalDateTime("req_date")));

            // Each optional field below is filled when the row has it and hidden when it does not,
            // so absent data leaves no empty labels.
            if (row.hasField("app_by"))
                holder.approved_by.setText(row.getM2ORecord("app_by").getValue());
            else
                holder.approved_by.setVisibility(View.GONE);

            if (row.hasField("type"))
                holder.origin.setText(row.getDisplay("type"));
            else
                holder.origin.setVisibility(View.GONE);

            // Rows with a negative id get a green background and all other rows get white.
            if (row.getInt("id") < 0) {
                holder.parentLayout.setBackgroundColor(getResources().getColor(R.color.android_green));
            } else {
                holder.parentLayout.setBackgroundColor(getResources().getColor(R.color.white));
            }

            if (row.hasField("val1"))
                holder.beforeQty.setText("Old Stock : " + row.getString("val1"));
            else
                holder.beforeQty.setVisibility(View.GONE);

            if (row.hasField("comments"))
                holder.comments.setText("Comments : " + row.getString("comments"));
            else
                holder.comments.setVisibility(View.GONE);

            // A reason that cannot be resolved through browse falls back to N/A instead of
            // aborting the rest of the row.
            if (row.hasField("reason_id")) {
                String reason = "N/A";
                try {
                    reason = row.getM2ORecord("reason_id").browse().getString("name");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                holder.requestedReason.setText("Reason : " + reason);
            } else
                holder.requestedReason.setVisibility(View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
            // Any other failure shows an alert and still returns the partly filled view.
            ShowAlertDialog(mContext, "Oops!", "Something went wrong . . .contact support team !");
        }
        return view;
    }

    @Override
    public void raiseSyncFinish(Context context, Intent result) {
        try {
            RefreshPage();
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Failed to refresh Stock Disputes !!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onListViewItemClicked(OEDataRow row) {

    }

    @Override
    public String setFragmentTitle() {
        return "Stock Disputes";
    }

    /**
     * Holds the row's views and is stored as the view tag, although each row still looks up its
     * views again.
     */
    public class ViewHolder {
        RelativeLayout parentLayout;
        TextView productName, deviationQty, requestedDate, status, approved_by, origin, beforeQty, comments, requestedReason;
    }
}
