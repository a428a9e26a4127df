package com.renroza.salesdiary.combo_cart;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.RetailerStock.RetailerProductStockDB;
import com.renroza.salesdiary.RetailerStock.RetailerProductStockService;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.util.MathHelper;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.LogHandledExecption;
import in.renroza.base.utils.OEDate;
import java.util.concurrent.Callable;

/**
 * Fragment that shows a popup for entering a retailer's stock count for one product and then
 * uploads it.
 */
public class POComboProductSelector extends BaseTabLayoutFragment {


    Button dismiss;
    private int beatplanid;
    private boolean unscheduled_visit = false;
    private int beatscheduleid = 0;
    private int retailer_id;

    public void ShowRetailerStockPickerPopup(Context context, final OEDataRow row) throws Exception {
        // A null row only shows an alert and no popup.
        if (row == null) {
            BaseFragment.ShowAlertDialog(context, "Product Unavailable", "This Product is No Longer Available, Please Do Master Data Sync And Try Again");
        } else {
            final ProductUomDB productUomDB = new ProductUomDB(getActivity());
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customView = inflater.inflate(R.layout.distributor_stock_picker, null);

            final PopupWindow popupWindow = new PopupWindow(customView,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            TextView productName_TextView = (TextView) customView.findViewById(R.id.productname);
            productName_TextView.setText(row.getString("name") + " (" + row.getString("default_code") + ")");
            final TextView uomName_TextView = (TextView) customView.findViewById(R.id.productUom_textview);
            final TextView quantity = (TextView) customView.findViewById(R.id.quantity);
            TextView stock = (TextView) customView.findViewById(R.id.current_stock);
            Spinner uoms_spn = (Spinner) customView.findViewById(R.id.product_uom_spn);

            stock.setText(MathHelper.roundFloat(row.getFloat("stock_qty").floatValue()).toString());
            // The unit cannot be chosen; the count is always stored in the product's own uom_id.
            uoms_spn.setVisibility(View.GONE);
            final OEDataRow uom_data = productUomDB.select(row.getM2ORecord("uom_id").getID());

            uomName_TextView.setText(uom_data.getString("name"));
            uomName_TextView.setVisibility(View.VISIBLE);

            Button ok = (Button) customView.findViewById(R.id.okNumButton);
            ok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {


                    try {
                        // Empty or non-numeric text throws here. The catch below turns any
                        // exception in this block, not just a bad number, into the same "Enter
                        // valid quantity" toast.
                        double qty = Double.valueOf(String.valueOf(quantity.getText()));
                        OEValues values1 = new OEValues();
                        values1.put("retailer_id", retailer_id);
                        values1.put("product_id", row.getInt("id"));
                        values1.put("quantity", qty);
                        values1.put("stock_date", OEDate.getDate());
                        values1.put("uom_id", row.getM2ORecord("uom_id").getID());
                        BeatOrdersDB beatOrdersDB = new BeatOrdersDB(mContext);
                        OEDataRow dataRow = beatOrdersDB.select(RetailerProductStockDB.getStockActivityMID(mContext, retailer_id, beatplanid, beatscheduleid, false, unscheduled_visit));
                        // activity_id is set only when a matching activity row is found; otherwise
                        // the record is saved without it.
                        if (dataRow != null && dataRow.hasField("id"))
                            values1.put("activity_id", dataRow.getInt("id"));
                        RetailerProductStockDB retailerProductStockDB = new RetailerProductStockDB(getActivity());
                        // The stock record is stored locally before the upload starts, so it stays
                        // saved even if the upload below fails.
                        retailerProductStockDB.create(values1);
                        // Updates the caller's row object in place so it shows the new count, unit
                        // and date without reloading from the database.
                        row.put("stock_qty", qty);
                        row.put("stock_uom", uom_data.getString("name"));
                        row.put("stock_date", values1.getString("stock_date"));
                        new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                        popupWindow.dismiss();

                        // The upload runs as a background task. Any upload error is rethrown with
                        // a support message, and the second callable refreshes the page data.
                        BaseFragment.PerformBackGroundTask(getActivity(), "Syncing Retailer Product Stock", new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                try {
                                    RetailerProductStockService.uploadRetailerStockS(getActivity());
                                } catch (Exception e) {
                                    throw new LogHandledExecption("Error Occured While Accessing Server, Please Contact Support team.");
                                }
                                return null;
                            }
                        }, new Callable<String>() {
                            @Override
                            public String call() {
                                RefreshPageData();
                                return null;
                            }
                        });
                    } catch (Exception ex) {
                        Toast.makeText(getActivity(), "Enter valid quantity", Toast.LENGTH_LONG).show();
                    }
                }
            });

            Button cancel = (Button) customView.findViewById(R.id.cancelNumButton);
            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                }
            });
            // A focusable popup lets the quantity field take keyboard input.
            popupWindow.setFocusable(true);
            // Dims the main frame behind the popup. Every close path sets alpha back to 0.
            new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(220);
            // Posting defers showAtLocation until the drawer layout's pending work has run, since
            // the popup needs an attached window to show on.
            scope.main().mDrawerLayout.post(new Runnable() {
                public void run() {
                    popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
                }
            });
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                }
            });
        }
    }


}
