package com.renroza.salesdiary.combo_cart;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.orders.OrderDetails;
import com.renroza.salesdiary.primaryorder.PrimaryOrderDetails;
import com.renroza.salesdiary.tertiaryorder.TertiaryOrderDetails;

import java.util.List;

import in.renroza.base.utils.DrawerItem;

/**
 * Details of one combo-cart order, opened with its "order_mid" and the cart "type": "P" shows the
 * primary order details, "T" the tertiary order details and anything else the secondary order
 * details. The chosen screen gets the same arguments and is shown inside this one.
 */
public class ComboCartOrderDetails extends BaseFragment {

    /**
     * Fixed, so the shown screen is put back into the same frame when the fragment is restored.
     */
    private static final int DETAILS_FRAME_ID = 0x00c0ca01;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        FrameLayout frame = new FrameLayout(getActivity());
        frame.setId(DETAILS_FRAME_ID);
        if (savedInstanceState != null) {
            return frame;
        }
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        String type = args.getString("type", "S");
        Fragment details;
        if (type.equalsIgnoreCase("P")) {
            details = new PrimaryOrderDetails();
        } else if (type.equalsIgnoreCase("T")) {
            details = new TertiaryOrderDetails();
        } else {
            details = new OrderDetails();
        }
        details.setArguments(args);
        getChildFragmentManager().beginTransaction().replace(DETAILS_FRAME_ID, details).commit();
        return frame;
    }

    /**
     * Shows a stored order image (bill or return photo) full screen.
     */
    public static void showFullImagePopup(Context context, String imgurl) {
        OrderDetails.showFullImagePopup(context, imgurl);
    }

    @Override
    protected String setFragmentTitle() {
        return "Order Details";
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }
}
