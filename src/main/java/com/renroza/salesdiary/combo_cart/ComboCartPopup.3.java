package com.renroza.salesdiary.combo_cart;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.SaleScheme.SchemeProductMappingDB;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.contact.ContactDB;
import com.renroza.salesdiary.contact.ContactService;
import com.renroza.salesdiary.distributorcontacts.DistributorContactDB;
import com.renroza.salesdiary.distributorcontacts.DistributorContactService;
import com.renroza.salesdiary.retailer.RetailerDB;
import in.renroza.base.orm.OEDataRow;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Hosts the cart's pop-up pickers for manual schemes and addresses, plus two date pickers. Every
 * picker writes its result into cartobj and the bound address TextViews.
 */
public class ComboCartPopup {
    ComboCartObject cartobj;
    List<OEDataRow> contacts;
    Context mContext;
    TextView retailer_billing_address, retailer_delivery_address, distributor_billing_address;
    ComboCartAdapter cartproductsadapter;
    ImageView removeScheme;

    /**
     * Lists each qualified scheme with an Apply action. Rows whose scheme_type is "vps" are
     * applied as a value scheme that replaces any current one. All other rows go through
     * ComputeQPS. While the popup is open, the main frame's foreground is dimmed to alpha 220.
     */
    private void showManualSchemePopup(Context mContext, List<OEDataRow> qualifiedSchemes, TextView schemeAvailableTV, RelativeLayout manualSchemeLayout) throws Exception {
        LayoutInflater layoutInflater
                =(LayoutInflater)mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.manual_scheme_picker_popup, null);

        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        final LinearLayout itemsView = popupView.findViewById(R.id.itemsView);
        itemsView.removeAllViews();
        ImageView closeView = popupView.findViewById(R.id.closePopUp);
        closeView.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
        for(OEDataRow row:qualifiedSchemes){
            LayoutInflater li=(LayoutInflater)mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout convertView = (RelativeLayout) li.inflate(R.layout.manual_scheme_item, null);
            TextView schemeName = convertView.findViewById(R.id.schemeName),
                     schemeDesc = convertView.findViewById(R.id.schemeDesc), schemeApply = convertView.findViewById(R.id.schemeApply);
            schemeName.setText(row.getString("name"));
            if(row.getString("scheme_type").equalsIgnoreCase("vps")){
                schemeApply.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            OEDataRow vpsScheme = null;
                            // Only one VPS scheme is held at a time. The current one's promo lines
                            // and line discounts are cleared before the new one is applied.
                            if (cartobj.scheme_id > 0) {
                                removeVPSSchemes(cartobj.scheme_id);
                            }
                            // Only the first mapping row is read. Its "value" becomes vps_amount,
                            // and its optional measure_type is copied onto the scheme row handed
                            // to updateVPSSchemeReward.
                            List<OEDataRow> slavedata = new SchemeProductMappingDB(mContext).selectRaw("scheme_id = " + row.getInt("id"));
                            if (slavedata.size() > 0) {
                                if (slavedata.get(0).hasField("value")) {
                                    vpsScheme = new SaleSchemeDB(mContext).select(row.getInt("id"));
                                    if(slavedata.get(0).hasField("measure_type")){
                                        vpsScheme.put("measure_type", slavedata.get(0).getString("measure_type"));
                                    }
                                    vpsScheme.put("vps_amount", slavedata.get(0).getDouble("value"));
                                }
                            }
                            cartobj.scheme_id = vpsScheme.getInt("id");
                            // The reward is computed against UntaxedAmount. CalculateAllTaxes runs
                            // only after the reward and the adapter refresh, so taxes see the
                            // updated lines.
                            cartobj.updateVPSSchemeReward(vpsScheme, cartobj.UntaxedAmount);
                            cartobj.manualVpsApplied = true;
                            cartproductsadapter.setData(cartobj.cartItemList, false);
                            cartobj.CalculateAllTaxes(false);
                            if (cartobj.layoutAppliedSaleScheme != null)
                                cartobj.layoutAppliedSaleScheme.setVisibility(View.VISIBLE);
                            if (cartobj.manualVpsApplied) {
                                removeScheme.setVisibility(View.VISIBLE);
                                // This listener is rebound on every apply. It reads
                                // cartobj.scheme_id when clicked, not when bound, so it removes
                                // whichever VPS scheme is current at that moment.
                                removeScheme.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            removeVPSSchemes(cartobj.scheme_id);
                                            // Recomputing after removal lets the removed scheme be
                                            // counted and offered again in the banner.
                                            cartobj.ComputeManualSchemes(cartobj.availableSchemes);

                                            updateManualSchemeUI(manualSchemeLayout, schemeAvailableTV);
                                            cartproductsadapter.setData(cartobj.cartItemList, false);
                                            cartobj.CalculateAllTaxes(false);
                                            if (cartobj.layoutAppliedSaleScheme != null)
                                                cartobj.layoutAppliedSaleScheme.setVisibility(View.GONE);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                            // Recomputed after applying so the banner count reflects the cart with
                            // the new scheme.
                            cartobj.ComputeManualSchemes(cartobj.availableSchemes);
                            updateManualSchemeUI(manualSchemeLayout, schemeAvailableTV);
                            popupWindow.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                // criteria_type, compared case-insensitively, picks which id field names the
                // criteria target. An unrecognised type leaves the id at 0.
                int criteria_ref_id = 0;
                if (row.getString("criteria_type").equalsIgnoreCase("product")) {
                    criteria_ref_id = row.getInt("criteria_product_id");
                } else if (row.getString("criteria_type").equalsIgnoreCase("template")) {
                    criteria_ref_id = row.getInt("criteria_template_id");
                } else if (row.getString("criteria_type").equalsIgnoreCase("brand")) {
                    criteria_ref_id = row.getInt("criteria_brand_id");
                } else if (row.getString("criteria_type").equalsIgnoreCase("category")) {
                    criteria_ref_id = row.getInt("criteria_category_id");
                }
                SaleSchemeDB schemeDB = new SaleSchemeDB(mContext);
                // These rows are looked up by their "scheme_id" field, not "id". The parent scheme
                // row is what the description is built from.
                OEDataRow schemeRow = schemeDB.select(row.getInt("scheme_id"));
                String desc = SaleSchemeDB.GenerateAdvanceSchemeDetails(mContext, schemeRow, row.getString("criteria_type"), criteria_ref_id, "popup");
                schemeDesc.setText(desc);
                schemeApply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // ComputeQPS takes a list, so wrapping this one row applies just this
                        // scheme.
                        List<OEDataRow> qps = new ArrayList<>();
                        qps.add(row);
                        try {
                            cartobj.ComputeQPS(qps, true);
                            cartproductsadapter.setData(cartobj.cartItemList, cartproductsadapter.showLess);
                            // Only the non-VPS list is counted here, whereas updateManualSchemeUI
                            // adds both lists.
                            if (cartobj.qualifiedManualSchemesData.size() == 0)
                                manualSchemeLayout.setVisibility(View.GONE);
                            else {
                                manualSchemeLayout.setVisibility(View.VISIBLE);
                                schemeAvailableTV.setText(cartobj.qualifiedManualSchemesData.size() + " more Scheme(s) Available.");
                            }
                        } catch (Exception e) {
                            // Unlike the VPS path, which logs and carries on, a failure here is
                            // rethrown unchecked and the popup stays open.
                            throw new RuntimeException(e);
                        }
                        popupWindow.dismiss();
                    }
                });
            }
            itemsView.addView(convertView);
        }
        // Focusable so the popup takes key input and Back can close it.
        popupWindow.setFocusable(true);
        // The dim is applied before showing. The show is posted to the drawer layout's queue so it
        // runs on a later pass of the main thread rather than inside the current call.
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        new AppScope(mContext).main().mDrawerLayout.post( new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
        // This resets the dim on every dismissal path, including Back, not only the close and pick
        // handlers that also reset it.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });
    }

    /**
     * Removes promo and return_promo lines tagged with this scheme_id and zeroes "discount" on
     * every other line. Lines without a "type" field count as non-promo. Promo lines of other
     * schemes are kept. Matches are collected first and removed afterwards, because removing
     * during the for-each would throw ConcurrentModificationException.
     */
    private void removeVPSSchemes(int scheme_id) {
        List<OEDataRow> tmpRows = new ArrayList<>();
        for (OEDataRow line : cartobj.cartItemList) {
            if(line.hasField("type") && (line.getString("type").equalsIgnoreCase("promo") || line.getString("type").equalsIgnoreCase("return_promo"))){
                if(line.hasField("scheme_id") && line.getInt("scheme_id") == scheme_id){
                    tmpRows.add(line);
                }
            } else {
                line.put("discount", 0);
            }
        }
        if(tmpRows.size() > 0)
            cartobj.cartItemList.removeAll(tmpRows);
        // All VPS state is reset together, so the cart reads as having no VPS scheme.
        cartobj.scheme_id = 0;
        cartobj.vpsApplied = false;
        cartobj.manualVpsApplied = false;
        cartobj.vps_discount = 0.0;
    }

    /**
     * Shows the banner when either scheme list is non-empty. The two sizes are added as ints
     * before concatenation, e.g. 2 and 1 give "3 more Scheme(s) Available.".
     */
    private void updateManualSchemeUI(RelativeLayout manualSchemeLayout, TextView schemeAvailableTV) {
        if ((cartobj.qualifiedManualSchemesData != null && cartobj.qualifiedManualSchemesData.size() > 0) || (cartobj.qualifiedVPSManualSchemesData != null && cartobj.qualifiedVPSManualSchemesData.size() > 0)) {
            manualSchemeLayout.setVisibility(View.VISIBLE);
            int size = cartobj.qualifiedManualSchemesData.size();
            int size1 = cartobj.qualifiedVPSManualSchemesData.size();
            schemeAvailableTV.setText(size + size1 + " more Scheme(s) Available.");
            manualSchemeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        List<OEDataRow> qualifiedSchemes = new ArrayList<>();
                        // Non-VPS schemes are listed first, then VPS schemes.
                        qualifiedSchemes.addAll(cartobj.qualifiedManualSchemesData);
                        qualifiedSchemes.addAll(cartobj.qualifiedVPSManualSchemesData);
                        showManualSchemePopup(mContext, qualifiedSchemes, schemeAvailableTV, manualSchemeLayout);

                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        } else {
            manualSchemeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Lists child contacts of contact_id whose contact type equals type ("invoice" or "delivery").
     * mode "dist" switches to distributor contacts. A pick stores the contact id on cartobj and
     * shows its name in the matching address view.
     */
    private void showAddressPickerPopup(String type, int contact_id, String mode) {
        LayoutInflater layoutInflater
                =(LayoutInflater)mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.address_picker_popup, null);

        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        final LinearLayout itemsView = popupView.findViewById(R.id.itemsView);
        itemsView.removeAllViews();
        ImageView closeView = popupView.findViewById(R.id.closePopUp);

        Button pickRetailerLocation = popupView.findViewById(R.id.pickRetailerLocation);
        // The retailer-location shortcut is offered only for a delivery address, in dist mode, on
        // a "p" cart.
        if(type.equalsIgnoreCase("delivery") && mode.equalsIgnoreCase("dist") && cartobj.type.equalsIgnoreCase("p")) {
            pickRetailerLocation.setVisibility(View.VISIBLE);
        } else {
            pickRetailerLocation.setVisibility(View.GONE);
        }
        pickRetailerLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Replaces the contact list with the retailers of the cart's territory. Picking
                // one sets partner_shipping_id.
                itemsView.removeAllViews();
                try {
                    List<OEDataRow> locations = new RetailerDB(mContext).selectRaw("territory_id = " + cartobj.territory_id);
                    if (locations.size() > 0) {
                        pickRetailerLocation.setVisibility(View.GONE);
                        for (OEDataRow contact : locations) {
                            LayoutInflater li=(LayoutInflater)mContext
                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            RelativeLayout convertView = (RelativeLayout) li.inflate(R.layout.address_line_item, null);
                            TextView nameTV = convertView.findViewById(R.id.contactName), addressTV = convertView.findViewById(R.id.contactAddress);
                            if(contact.hasField("name")) {
                                nameTV.setText(contact.getString("name"));
                            }
                            // Present fields are joined with newlines. If street is absent, the
                            // text starts with a newline, e.g. street2 "A" and city "B" give
                            // "\nA\nB".
                            String address = "";
                            if (contact.hasField("street")) {
                                address = address + contact.getString("street");
                            }
                            if (contact.hasField("street2")) {
                                address = address + "\n" + contact.getString("street2");
                            }
                            if (contact.hasField("city")) {
                                address = address + "\n" + contact.getString("city");
                            }
                            if (contact.hasField("zip")) {
                                address = address + "\n" + contact.getString("zip");
                            }
                            addressTV.setText(address);
                            convertView.setTag(contact.getInt("id"));
                            convertView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (contact.hasField("id")) {
                                        cartobj.partner_shipping_id = contact.getInt("id");
                                        retailer_delivery_address.setText(contact.getString("name"));
                                        new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                                        popupWindow.dismiss();
                                    } else {
                                        Toast.makeText(mContext, "Something went wrong.. Contact Support Team..", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            itemsView.addView(convertView);
                        }
                    } else {
                        BaseFragment.ShowAlertDialog(mContext, "No Retailers found in this territory!", "No retailers are mapped to this territory to deliver.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        closeView.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
        // On "s" carts the source table follows mode. On "p" carts it is always distributor
        // contacts, whatever mode is.
        try {
            if(cartobj.type.equalsIgnoreCase("s")) {
                if (mode.equalsIgnoreCase("dist")) {
                    contacts = new DistributorContactDB(mContext).selectRaw("type = '" + type + "' and parent_id = " + contact_id);
                } else {
                    contacts = new ContactDB(mContext).selectRaw("type = '" + type + "' and parent_id = " + contact_id);
                }
            } else if(cartobj.type.equalsIgnoreCase("p")){
                contacts = new DistributorContactDB(mContext).selectRaw("type = '" + type + "' and parent_id = " + contact_id);
            }
            // The first callable syncs only when the local query came back empty. The sync service
            // is chosen by mode alone, not by cart type.
            BaseFragment.PerformAsyncTask(mContext, "Syncing Contacts . . .", new Callable<String>() {
                @Override
                public String call() throws Exception {

                    if(contacts.size() == 0){
                        if(!mode.equalsIgnoreCase("dist")) {
                            ContactService.performSyncData(mContext, null);
                        } else {
                            DistributorContactService.performSyncData(mContext);
                        }
                    }

                    return null;
                }
            }, new Callable<String>() {
                @Override
                public String call() throws Exception {

                    // The query is repeated only when it was empty before the sync, using the same
                    // cart-type and mode rules as above.
                    if(contacts.size() == 0){
                        if(cartobj.type.equalsIgnoreCase("s")) {
                            if (mode.equalsIgnoreCase("dist")) {
                                contacts = new DistributorContactDB(mContext).selectRaw("type = '" + type + "' and parent_id = " + contact_id);
                            } else {
                                contacts = new ContactDB(mContext).selectRaw("type = '" + type + "' and parent_id = " + contact_id);
                            }
                        } else if(cartobj.type.equalsIgnoreCase("p")){
                            contacts = new DistributorContactDB(mContext).selectRaw("type = '" + type + "' and parent_id = " + contact_id);
                        }
                    }
                    for (OEDataRow contact : contacts) {
                        LayoutInflater li=(LayoutInflater)mContext
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        RelativeLayout convertView = (RelativeLayout) li.inflate(R.layout.address_line_item, null);
                        TextView nameTV = convertView.findViewById(R.id.contactName), addressTV = convertView.findViewById(R.id.contactAddress);
                        if(contact.hasField("name")) {
                            nameTV.setText(contact.getString("name"));
                        }
                        String address = "";
                        if(contact.hasField("street")) {
                            address = address + contact.getString("street");
                        }
                        if(contact.hasField("street2")) {
                            address = address + "\n" + contact.getString("street2");
                        }
                        if(contact.hasField("city")) {
                            address = address + "\n" + contact.getString("city");
                        }
                        if(contact.hasField("zip")) {
                            address = address + "\n" + contact.getString("zip");
                        }
                        addressTV.setText(address);
                        convertView.setTag(contact.getInt("id"));
                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // In dist mode a pick always sets inv_supplier_id, whatever type
                                // is, and skips the "id" field check used for the other modes.
                                if(mode.equalsIgnoreCase("dist")) {
                                    cartobj.inv_supplier_id = contact.getInt("id");
                                    distributor_billing_address.setText(contact.getString("name"));
                                } else {
                                    if (contact.hasField("id")) {
                                        if(type.equalsIgnoreCase("invoice")) {
                                            cartobj.partner_invoice_id = contact.getInt("id");
                                            retailer_billing_address.setText(contact.getString("name"));
                                        } else if(type.equalsIgnoreCase("delivery")){
                                            cartobj.partner_shipping_id = contact.getInt("id");
                                            retailer_delivery_address.setText(contact.getString("name"));
                                        }
                                    } else {
                                        Toast.makeText(mContext, "Something went wrong.. Contact Support Team..", Toast.LENGTH_SHORT).show();
                                    }
                                }
                                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                                popupWindow.dismiss();
                            }
                        });
                        itemsView.addView(convertView);
                    }

                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The same dim, post and show sequence as the scheme popup.
        popupWindow.setFocusable(true);
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        new AppScope(mContext).main().mDrawerLayout.post( new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });
    }



    /**
     * Today is the latest selectable day. The result is day, first three letters of the
     * default-locale month name, then year; month index 2 gives "Mar" in English.
     */
    private static void showDayPickerOnlyPreviousDays(Context mContext, TextView scheduledate) {
        Calendar c = Calendar.getInstance();

        int startYear = c.get(Calendar.YEAR);
        int startMonth = c.get(Calendar.MONTH);
        int startDay = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog.OnDateSetListener myDateListener = new
                DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                        // i is year, i1 the zero-based month index and i2 the day of month, as
                        // DatePickerDialog passes them.
                        scheduledate.setText(i2 + " " + (new DateFormatSymbols().getMonths()[i1]).substring(0,3) + " " + i);
                    }
                };
        DatePickerDialog myDateDialog = new DatePickerDialog(mContext,
                myDateListener, startYear, startMonth, startDay);
        DatePicker datePicker = myDateDialog.getDatePicker();
        datePicker.setMaxDate(c.getTimeInMillis());
        myDateDialog.show();
    }

    /**
     * Today is the earliest selectable day. The result is year-month-day with no zero padding. The
     * month is shifted by one because DatePicker months are zero-based, so index 0 day 7 writes
     * "<year>-1-7".
     */
    private static void showDayPicker(Context mContext, TextView scheduledate) {
        Calendar c = Calendar.getInstance();

        int startYear = c.get(Calendar.YEAR);
        int startMonth = c.get(Calendar.MONTH);
        int startDay = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog.OnDateSetListener myDateListener = new
                DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                        scheduledate.setText(i + "-" + (i1+1) + "-" + i2);
                    }
                };
        DatePickerDialog myDateDialog = new DatePickerDialog(mContext,
                myDateListener, startYear, startMonth, startDay);
        DatePicker datePicker = myDateDialog.getDatePicker();
        datePicker.setMinDate(c.getTimeInMillis());
        myDateDialog.show();
    }
}
