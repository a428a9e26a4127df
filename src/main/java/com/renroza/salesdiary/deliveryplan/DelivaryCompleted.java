/*
 * Shows the delivered orders held in DelivaryPlan.mOrdersDeliveredList as a DelivaryAdapter list,
 * or a "no delivered order" message when that list is empty. The view, list widgets, adapter and
 * layout manager sit in static fields. onCreateView sets them and onDestroyView clears them. The
 * list is the same object DelivaryPlan holds, so DelivaryPlan must fill it before this view is
 * created.
 */
package com.renroza.salesdiary.deliveryplan;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.orders.OrdersDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;

import java.util.List;

public class DelivaryCompleted extends BaseFragment {

    Context context;
    /**
     * These are static, so they outlive this fragment instance until onDestroyView nulls them.
     */
    static View viewmain;
    static RecyclerView rvPending;
    static LinearLayout layoutNoPending;
    static TextView tvNoPending;
    OEUser userdata = null;

    static DelivaryAdapter mDelivaryAdapter;
    static LinearLayoutManager mDelivaryLayoutManager;
    List<OEDataRow> mDeliveredRecordsList;
    int distributor_id = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        userdata = OEUser.current(context);

        viewmain = inflater.inflate(R.layout.fragment_delivary_pending, container, false);
        rvPending = (RecyclerView) viewmain.findViewById(R.id.rvPending);
        layoutNoPending = (LinearLayout) viewmain.findViewById(R.id.layoutNoPending);
        tvNoPending = (TextView) viewmain.findViewById(R.id.tvNoPending);

        // This is a shared reference, not a copy, so the adapter shows whatever DelivaryPlan put
        // in the list.
        mDeliveredRecordsList = DelivaryPlan.mOrdersDeliveredList;
        mDelivaryAdapter = new DelivaryAdapter(context, mDeliveredRecordsList);
        rvPending.setAdapter(mDelivaryAdapter);
        rvPending.setHasFixedSize(true);

        rvPending.setNestedScrollingEnabled(true);

        // The adapter is notified before the layout manager is set, which only matters once the
        // list is laid out.
        mDelivaryAdapter.notifyDataSetChanged();
        mDelivaryLayoutManager = new LinearLayoutManager(getActivity());
        rvPending.setLayoutManager(mDelivaryLayoutManager);

        // The empty case hides the list and shows the message layout. Both visibilities are set so
        // neither one depends on the layout defaults.
        if(mDeliveredRecordsList.size() > 0){
            layoutNoPending.setVisibility(View.GONE);
            rvPending.setVisibility(View.VISIBLE);
        } else {
            layoutNoPending.setVisibility(View.VISIBLE);
            rvPending.setVisibility(View.GONE);
            tvNoPending.setText(context.getResources().getString(R.string.no_delivered_order));
        }
        return viewmain;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the static references stops them from keeping the destroyed view hierarchy and
        // its context alive.
        viewmain = null;
        rvPending = null;
        layoutNoPending = null;
        tvNoPending = null;
        mDelivaryAdapter = null;
        mDelivaryLayoutManager = null;
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new OrdersDB(context);
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // No drawer entries are offered for this tab.
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        return "Delivery Plan";
    }
}
