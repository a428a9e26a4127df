/*
 * Shows one retailer per page of a ViewPager, filling a card layout from the retailer data rows
 * held in a list. For each requested position, instantiateItem inflates a fresh card and copies
 * name, id, class, type, target, street, mobile, key-outlet flag and last-order details into it.
 * It then adds the card to the pager container and returns the view itself as the page key.
 * isViewFromObject and destroyItem rely on that view being the key.
 */
package com.renroza.salesdiary.retailer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.renroza.salesdiary.R;

import in.renroza.base.orm.OEDataRow;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Page views are not recycled: each page is inflated on demand and removed when the pager destroys
 * it.
 */
class RetailersOnMapPagerAdapter extends PagerAdapter {

    // Context
    Context mContext;

    // Inflater
    LayoutInflater mLayoutInflater;

    // TextViews
    TextView retailerName, retailerID, retailerClass, retailerType, programType,
            retailerTarget, targetLess, address, phoneNumber, lastOrderValue,
            orderFreqValue;

    // ImageViews
    ImageView keyOutlet;

    // View Indicators
    View indicator1, indicator2, indicator3, indicator4, indicator5, indicator6;

    /**
     * Held by reference, so page count and contents follow whatever the caller later does to this
     * list.
     */
    List<OEDataRow> retailersRows;

    /**
     * Only the layout inflater is taken from the context; mContext is never assigned here.
     */
    public RetailersOnMapPagerAdapter(Context context,
                                      List<OEDataRow> retailersRows) {
        super();

        this.retailersRows = retailersRows;

        mLayoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return retailersRows.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated card itself as the key object, so identity
        // comparison is enough to match a page to its view.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // Inflated with attachToRoot false because the view is added to the container explicitly
        // just before returning.
        View itemView = mLayoutInflater.inflate(R.layout.new_retailer_card,
                container, false);

        // The widget fields are shared across pages and are overwritten on every instantiateItem
        // call, so after binding they point at the most recently created page only.
        retailerName = (TextView) itemView.findViewById(R.id.retailerName);
        retailerID = (TextView) itemView.findViewById(R.id.retailerID);
        retailerClass = (TextView) itemView.findViewById(R.id.retailerClass);
        retailerType = (TextView) itemView.findViewById(R.id.retailerType);
        programType = (TextView) itemView.findViewById(R.id.programType);
        retailerTarget = (TextView) itemView.findViewById(R.id.retailerTarget);
        targetLess = (TextView) itemView.findViewById(R.id.targetLess);
        address = (TextView) itemView.findViewById(R.id.address);
        phoneNumber = (TextView) itemView.findViewById(R.id.phoneNumber);
        lastOrderValue = (TextView) itemView.findViewById(R.id.lastOrderValue);
        orderFreqValue = (TextView) itemView.findViewById(R.id.orderFreqValue);
        keyOutlet = (ImageView) itemView.findViewById(R.id.keyOutlet);

        indicator1 = itemView.findViewById(R.id.indicator1);
        indicator2 = itemView.findViewById(R.id.indicator2);
        indicator3 = itemView.findViewById(R.id.indicator3);
        indicator4 = itemView.findViewById(R.id.indicator4);
        indicator5 = itemView.findViewById(R.id.indicator5);
        indicator6 = itemView.findViewById(R.id.indicator6);

        // Position indexes the list directly; the pager keeps it in the range 0 to getCount()-1.
        OEDataRow currentRetailerRow = retailersRows.get(position);

        // Fill the widgets with the retailer's values
        retailerName.setText(currentRetailerRow.getString("name"));
        retailerID.setText(currentRetailerRow.getString("id"));
        retailerClass.setText(currentRetailerRow.getString("class_type")
                .toUpperCase());
        retailerType.setText(currentRetailerRow.getString("retailer_type_name"));
        // programType and targetLess are hidden on every card regardless of the row's data.
        programType.setVisibility(View.GONE);
        retailerTarget.setText(currentRetailerRow.getString("target"));
        targetLess.setVisibility(View.GONE);
        address.setText(currentRetailerRow.getString("street"));
        phoneNumber.setText(currentRetailerRow.getString("mobile"));

        // The icon is only ever made visible here, never hidden, so a row without the flag, or
        // with it false, shows whatever visibility the layout declares.
        if(currentRetailerRow.hasField("key_outlet")){
            if(currentRetailerRow.getBoolean("key_outlet"))
                keyOutlet.setVisibility(View.VISIBLE);
        }

        // The time part after the first space is dropped and the date part is reparsed as
        // yyyy-MM-dd, then shown as two-digit day plus short month name. For example, a date part
        // with day 07 of the third month becomes "07 Mar" in an English locale.
        if (currentRetailerRow.hasField("date_order")) {
            String order_date_arr[] = currentRetailerRow.getString("date_order")
                    .split(" ");
            try {
                Date date = new SimpleDateFormat("yyyy-MM-dd")
                        .parse(order_date_arr[0]);
                String change_format = new SimpleDateFormat("dd MMM")
                        .format(date);
                lastOrderValue.setText(change_format);
                // The order count is set inside the try, so on a parse failure neither label is
                // filled and both keep their layout text.
                orderFreqValue.setText(currentRetailerRow.getString("order_count"));
            } catch (ParseException e) {
                e.printStackTrace();
            }

        } else {
            // Rows without an order date get fixed placeholder values instead.
            lastOrderValue.setText("No Order");
            orderFreqValue.setText("0");
        }



        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Casts the page key to LinearLayout, so the root of new_retailer_card must be a
        // LinearLayout or this throws ClassCastException.
        container.removeView((LinearLayout) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes it possible to reload the PagerAdapter
        return POSITION_NONE;
    }

}
