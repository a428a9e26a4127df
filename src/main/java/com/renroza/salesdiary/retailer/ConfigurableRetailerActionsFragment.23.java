package com.renroza.salesdiary.retailer;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.tracking.VirtualCallListener;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.pricelist.PricelistDB;
import com.renroza.salesdiary.pricelist.PricelistItemDB;
import com.renroza.salesdiary.pricelist.PricelistProductSelector;
import com.renroza.salesdiary.util.MathHelper;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.utils.OEDate;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Fragment that shows retailer price list popups, checks the order of configured retailer actions,
 * and saves call check-out with an optional calendar reminder.
 */
public class ConfigurableRetailerActionsFragment extends BaseFragment {

    List<OEDataRow> retailerActions;
    private OEDataRow retailerRow;

    TextView reminder_date,reminder_time;
    String reminderday,remindertime,reminder_text;

    int retailer_id;
    int territory_id;
    int pricelist_id,sec_pricelist_id;
    OEDataRow pricelist_row;
    OEDataRow sec_pricelist_row;
    List<OEDataRow> availablePriceLists;

    Bundle mainbundle;

    /**
     * Lists each entry of availablePriceLists with its distributor, territory and price list name.
     * Tapping a row opens PricelistProductSelector in details mode for this retailer, using
     * mainbundle.
     */
    private void showPricelistPickerPopUP(){
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.available_price_list_popup, null);

        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        final List<OEDataRow> availablePricelists = new ArrayList<>();

        LinearLayout itemsLayout = (LinearLayout) popupView.findViewById(R.id.itemsView);
        ImageView closePopUp = (ImageView) popupView.findViewById(R.id.closePopUp);

        closePopUp.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
        itemsLayout.removeAllViews();
        int count = 0;
        for (OEDataRow pricelistRow : availablePriceLists) {
            count++;
            LayoutInflater liView = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final LinearLayout view = (LinearLayout) liView.inflate(R.layout.available_price_list_item_view, null);
            LinearLayout rowLayout = (LinearLayout) view.findViewById(R.id.rowLayout);
            // The tag holds the 1-based position of the row.
            rowLayout.setTag(count);
            TextView distributorName = (TextView) view.findViewById(R.id.distributorName);
            TextView territoryName =  (TextView) view.findViewById(R.id.territoryName);
            TextView priceListName =  (TextView) view.findViewById(R.id.priceListName);

            distributorName.setText(pricelistRow.getString("dist_name"));
            territoryName.setText(pricelistRow.getString("terr_name"));

            // If the lookup fails, only a toast is shown. The row is still added, without a price
            // list name.
            try{
                PricelistDB pricelistDB = new PricelistDB(mContext);
                OEDataRow pricelistModel = pricelistDB.select(pricelistRow.getInt("pricelist_id"));
                availablePricelists.add(pricelistModel);

                priceListName.setText(pricelistModel.getString("name"));
            }catch (Exception e){
                Toast.makeText(mContext,"Failed to fetch Pricelist details",Toast.LENGTH_SHORT).show();
            }

            // Even rows, that is the 2nd, 4th and so on, get the tinted background.
            if(count % 2 == 0){
                rowLayout.setBackgroundColor(Color.parseColor("#FAFCFF"));
            }else{
                rowLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }
            itemsLayout.addView(view);


            rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        mainbundle.putInt("retailer_id",retailer_id);
                        mainbundle.putString("mode", "details");
                        new AppScope(mContext).main().startDetailFragment(new PricelistProductSelector(), mainbundle);
                        popupWindow.dismiss();
                        scope.main().mainframe.getForeground().setAlpha(220);
                    }catch(Exception e){
                        Toast.makeText(mContext,"Failed to fetch Pricelist details.",Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }
        // Focusable so the popup receives key events such as Back.
        popupWindow.setFocusable(true);
        // Alpha 220 dims the main frame while the popup is open; closing sets it back to 0.
        scope.main().mainframe.getForeground().setAlpha(220);
        // Posted so the popup is shown only once the drawer layout can anchor a window; showing it
        // earlier can fail with a bad window token.
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){
            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
            }
        });
    }
    /**
     * Needs pricelist_row to be set first (see findPricelist), because it is read before anything
     * else. Each visible item shows its base price, margin, discount, fixed cost and discounted
     * price.
     */
    private void showPriceListPopup(String pricelist_id,String pricelist_name, String territory_id) throws Exception {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.price_list_popup, null);

        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        final LinearLayout itemsLayout = popupView.findViewById(R.id.itemsView);
        final TextView priceListName = popupView.findViewById(R.id.priceListName);
        TextView startingPriceLabel = popupView.findViewById(R.id.startingPriceLabel);
        ImageView closePopUp = popupView.findViewById(R.id.closePopUp);
        List<OEDataRow> Pricelistitems = new ArrayList<>();
        priceListName.setText(pricelist_name);
        // With no p_mode field, the label keeps its layout default.
        if(pricelist_row.hasField("p_mode")) {
            if(pricelist_row.getString("p_mode").equalsIgnoreCase("from_mrp")){
                startingPriceLabel.setText("MRP");
            }else if (pricelist_row.getString("p_mode").equalsIgnoreCase("from_sale_price")) {
                startingPriceLabel.setText("PTR");
            } else {
                startingPriceLabel.setText("Fixed Price");
            }
        }
        closePopUp.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
        itemsLayout.removeAllViews();

        // The WHERE filter on tp.territory_id drops products that have no territory_product row
        // for this territory, even though the join is a left join. The ids are pasted into the SQL
        // as text, so they must be plain numbers.
        String PricelistItemQuery = "select DISTINCT ppi.product_id," +
                "tp.territory_id as terr_id, " +
                "pp.name as product_name," +
                "pp.mrp as p_mrp," +
                "pp.lst_price as p_price," +
                "tp.mrp as t_mrp, " +
                "tp.price as t_price, " +
                "ppi.* from product_pricelist_item ppi " +
                "left join product_product pp on pp.id = ppi.product_id " +
                "left join territory_product tp on tp.product_id = ppi.product_id " +
                "where pricelist_id =" + pricelist_id +
                " and (hide is null or hide != 'true')" +
                " and tp.territory_id = " + territory_id;

        Cursor PricelistItemCursor = new PricelistItemDB(mContext).RawQuery(PricelistItemQuery);
        // The extra columns repeat the query aliases, so those computed values are copied into
        // each row along with the model and default fields.
        List<OEColumn> itemCols = new PricelistItemDB(mContext).getModelColumns();
        itemCols.addAll(db(getActivity()).getDefaultCols());
        itemCols.add(new OEColumn("product_name","product name", BaseFields.varchar(250)));
        itemCols.add(new OEColumn("t_mrp","Territory MRP", BaseFields.integer(0)));
        itemCols.add(new OEColumn("t_price","Territory Price", BaseFields.integer(0)));
        itemCols.add(new OEColumn("p_mrp","Product MRP", BaseFields.integer(0)));
        itemCols.add(new OEColumn("p_price","Product Price", BaseFields.integer(0)));
        itemCols.add(new OEColumn("terr_id","Territory ID", BaseFields.integer(0)));
        int count = 0;
        if (PricelistItemCursor.moveToFirst()) {
            do  {
                count++;
                LayoutInflater liView = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                final LinearLayout view = (LinearLayout) liView.inflate(R.layout.price_list_item_view, null);
                LinearLayout rowLayout = view.findViewById(R.id.rowLayout);
                TextView productName = view.findViewById(R.id.productName);
                TextView fixedPrice = view.findViewById(R.id.fixedPrice);
                TextView magin = view.findViewById(R.id.margin);
                TextView discount =  view.findViewById(R.id.discount);
                TextView fixedCost =  view.findViewById(R.id.fixedCost);
                TextView finalPrice =  view.findViewById(R.id.finalPrice);

                //Create datarow from cursor begins
                OEDataRow PricelistItem = new OEDataRow();
                for (OEColumn col : itemCols) {
                    PricelistItem.put(col.getName(), db(getActivity()).createRowData(col, PricelistItemCursor));
                }
                Pricelistitems.add(PricelistItem);
                //Create datarow from cursor ends

                double price = 0.0;
                // Picks the base price. In from_mrp mode it tries territory MRP, then product MRP,
                // then lst_price. In from_sale_price mode it tries territory price, then product
                // price, then lst_price. Any other mode, or no mode, uses lst_price. A value of
                // zero or less counts as missing.
                if(pricelist_row.hasField("p_mode")) {
                    if(pricelist_row.getString("p_mode").equalsIgnoreCase("from_mrp")){
                        if(PricelistItem.hasField("t_mrp") && PricelistItem.getDouble("t_mrp") > 0){
                            fixedPrice.setText(""+MathHelper.round(""+PricelistItem.getDouble("t_mrp")));
                            price = MathHelper.round(""+PricelistItem.getDouble("t_mrp")).doubleValue();
                        }else if(PricelistItem.hasField("p_mrp") && PricelistItem.getDouble("p_mrp") > 0){
                            fixedPrice.setText(""+MathHelper.round(""+PricelistItem.getDouble("p_mrp")));
                            price = MathHelper.round(""+PricelistItem.getDouble("p_mrp")).doubleValue();
                        }else {
                            fixedPrice.setText(""+MathHelper.round(""+PricelistItem.getDouble("lst_price")));
                            price = MathHelper.round(""+PricelistItem.getDouble("lst_price")).doubleValue();
                        }
                    }else if(pricelist_row.getString("p_mode").equalsIgnoreCase("from_sale_price")){
                        if(PricelistItem.hasField("t_price") && PricelistItem.getDouble("t_price") > 0){
                            fixedPrice.setText(""+MathHelper.round(""+PricelistItem.getDouble("t_price")));
                            price = MathHelper.round(""+PricelistItem.getDouble("t_price")).doubleValue();
                        }else if(PricelistItem.hasField("p_price") && PricelistItem.getDouble("p_price") > 0){
                            fixedPrice.setText(""+MathHelper.round(""+PricelistItem.getDouble("p_price")));
                            price = MathHelper.round(""+PricelistItem.getDouble("p_price")).doubleValue();
                        }else {
                            fixedPrice.setText(""+MathHelper.round(""+PricelistItem.getDouble("lst_price")));
                            price = MathHelper.round(""+PricelistItem.getDouble("lst_price")).doubleValue();
                        }
                    }else{
                        fixedPrice.setText(""+MathHelper.round(""+PricelistItem.getDouble("lst_price")));
                        price = MathHelper.round(""+PricelistItem.getDouble("lst_price")).doubleValue();
                    }
                }else{
                    fixedPrice.setText(""+MathHelper.round(""+PricelistItem.getDouble("lst_price")));
                    price = MathHelper.round(""+PricelistItem.getDouble("lst_price")).doubleValue();
                }

                productName.setText(PricelistItem.getString("product_name"));
                magin.setText(MathHelper.round(PricelistItem.getDouble("extra_margin").doubleValue(),2) +"%");
                // The text "null" is treated as no discount and shown as 0%.
                if(PricelistItem.getString("percent_price").equalsIgnoreCase("null")){
                    discount.setText("0%");
                }else {
                    discount.setText(PricelistItem.getString("percent_price") + "%");
                }
                fixedCost.setText(PricelistItem.getString("fixed_cost"));

                // Applies the percentage discount to the base price. For example, a base of 200
                // with percent_price 10 gives 200 × 0.9 = 180.
                if( PricelistItem.hasField("percent_price") ) {
                    price *= 1.0 - PricelistItem.getDouble("percent_price") / 100.0;
                }

                finalPrice.setText(""+MathHelper.round(""+price));

                if(count % 2 == 0){
                    rowLayout.setBackgroundColor(Color.parseColor("#FAFCFF"));
                }else{
                    rowLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }
                // Hidden rows are built but not added. They still advance count, so they affect
                // the row striping.
                if(PricelistItem.getBoolean("hide") == false) {
                    itemsLayout.addView(view);
                }
            } while(PricelistItemCursor.moveToNext());
        }
        popupWindow.setFocusable(true);
        scope.main().mainframe.getForeground().setAlpha(220);
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){
            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
            }
        });
    }
    /**
     * Order of precedence: the retailer's secondary list is recorded on its own. An active
     * retailer primary list wins and stops the search. Otherwise the territory list is used.
     * Inactive lists never overwrite the fields, and an id of 0 skips that lookup.
     */
    private void findPricelist() throws Exception {
        //Check retailer pricelist
        if(retailer_id != 0) {
            RetailerDB retailerDB = new RetailerDB(mContext);
            OEDataRow retailer = retailerDB.select(retailer_id);
            if(retailer.hasField("sec_pricelist_id") && retailer.getM2ORecord("sec_pricelist_id").getID() > 0){
                PricelistDB pricelistDB = new PricelistDB(mContext);
                OEDataRow sec_pricelist = pricelistDB.select(retailer.getM2ORecord("sec_pricelist_id").getID());
                if(sec_pricelist.hasField("active") && sec_pricelist.getBoolean("active")){
                    sec_pricelist_id = sec_pricelist.getInt("id");
                    sec_pricelist_row = sec_pricelist;
                }
            }
            if(retailer.hasField("pricelist_id") && retailer.getM2ORecord("pricelist_id").getID() > 0){
                PricelistDB pricelistDB = new PricelistDB(mContext);
                OEDataRow prim_pricelist = pricelistDB.select(retailer.getM2ORecord("pricelist_id").getID());
                if(prim_pricelist.hasField("active") && prim_pricelist.getBoolean("active")){
                    pricelist_id = prim_pricelist.getInt("id");
                    pricelist_row = prim_pricelist;
                    return;
                }
            }
        }
        //Check territory pricelist
        if(territory_id != 0) {
            ResTerritoryDB resTerritoryDB = new ResTerritoryDB(mContext);
            OEDataRow territory = resTerritoryDB.select(territory_id);
            if (territory != null &&territory.hasField("pricelist_id") && territory.getM2ORecord("pricelist_id").getID() > 0) {
                PricelistDB pricelistDB = new PricelistDB(mContext);
                OEDataRow pricelist = pricelistDB.select(territory.getM2ORecord("pricelist_id").getID());
                if(pricelist.hasField("active") && pricelist.getBoolean("active")){
                    pricelist_id = pricelist.getInt("id");
                    pricelist_row = pricelist;
                }
            }
        }
    }
    // Walks the configured actions up to the given one; a completed mandatory action resets the state,
    // an incomplete one falls back to its alternate action or fails the check.
    private boolean checkPreviousActionsComplete(String action_type){
        Iterator<OEDataRow> iterator = retailerActions.iterator();
        boolean completed = true;
        while (iterator.hasNext()) {
            OEDataRow action = iterator.next();
            // Only actions before the first match are checked; the matching action itself is never
            // evaluated. If nothing matches, the whole list is walked.
            if (action_type.equalsIgnoreCase(action.getString("action_type"))) {
                return completed;
            }
            if (action.getBoolean("mandatory")) {
                if (getActionCompleted(action.getString("action_type"))) {
                    completed = true;
                    continue;
                }
                // An incomplete alternate does not end the walk. A later mandatory action that is
                // completed sets the result back to true.
                if (action.hasField("alternate_mandatory_action")) {
                    completed = getActionCompleted(action.getString("alternate_mandatory_action"));
                    continue;
                }
                return false;
            }
        }
        return completed;
    }
    private void ShowDatePicker(){
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog.OnDateSetListener ondateSet = new  DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                reminder_date.setText((day)+" "+new DateFormatSymbols().getMonths()[month].substring(0,3)+ " "+year);
                // The picker's month is 0-based, hence +1. Parts are not zero-padded, so month
                // index 2 is stored as 3.
                reminderday = year+ "-"+(month+1)+"-"+day;
            }
        };
        DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, ondateSet, year, month, day);
        datePickerDialog.show();
    }
    private void ShowTimePicker(){
        final Calendar c = Calendar.getInstance();
        int hrs = c.get(Calendar.HOUR_OF_DAY);
        int mins = c.get(Calendar.MINUTE);

        TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hrs, int mins) {
                // Not zero-padded: 9 hours 5 minutes becomes "9:5:00". The same string is what
                // CreateReminder later parses.
                reminder_time.setText(hrs+ ":"+mins+":00");
                remindertime =   hrs+ ":"+mins+":00";
            }
        };
        // true selects the 24-hour view, matching HOUR_OF_DAY above.
        TimePickerDialog tpd = new TimePickerDialog(mContext, timeListener,  hrs, mins, true);
        tpd.show();
    }
    /**
     * The reminder path passes false to confirmRetailerCheckOut and leaves navigation to the
     * calendar dialog, which calls navigateOnBackPress after a choice. Call listening stops only
     * after check-out succeeds. Any exception ends in the alert.
     */
    public void SaveCallActivity(boolean withReminder){
        try {
            if (withReminder) {
                confirmRetailerCheckOut(false);
                VirtualCallListener.stopCallListening();
                CreateReminder();
            } else {
                confirmRetailerCheckOut(true);
                VirtualCallListener.stopCallListening();
            }
        }catch (Exception e){
            e.printStackTrace();
            ShowAlertDialog(mContext, "Oops!!", "Failed to save call details!!");
        }
    }
    /**
     * Needs reminderday and remindertime from the pickers. If no calendar is found, no dialog
     * appears and no navigation happens.
     */
    private void CreateReminder(){
        final ContentResolver cr = mContext.getContentResolver();

        Uri calendars = Uri.parse("content://com.android.calendar/calendars");
        String[] calProjection = new String[]{"_id", "calendar_displayName"};
        Cursor managedCursor = cr.query(calendars, calProjection, null, null, null);
        if (managedCursor != null && managedCursor.moveToFirst()) {
            // Names and ids are copied out because the cursor is closed right after the dialog is
            // built, before the user picks.
            final int cont = managedCursor.getCount();
            final String[] calNames = new String[cont];
            final int[] calIds = new int[managedCursor.getCount()];

            for (int i = 0; i < cont; i++) {
                calIds[i] = managedCursor.getInt(0);
                calNames[i] = managedCursor.getString(1);
                managedCursor.moveToNext();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("Select a calendar");
            builder.setCancelable(false);
            // -1 means nothing is preselected. Tapping a calendar saves at once; there is no
            // confirm button.
            builder.setSingleChoiceItems(calNames, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    try {
                        ContentValues cv = new ContentValues();
                        cv.put("calendar_id", calIds[i]);
                        cv.put("title", retailerRow.get("name").toString());
                        long startDate = OEDate.getDateTimeInMilis(reminderday + " " + remindertime);
                        cv.put("dtstart", startDate);
                        cv.put("description", reminder_text);
                        cv.put("hasAlarm", 1);
                        // Fixed 30-minute event: 1000 × 60 × 30 = 1,800,000 ms, which fits in int
                        // arithmetic.
                        long endDate = startDate + 1000 * 60 * 30;
                        cv.put("dtend", endDate);
                        cv.put("eventTimezone", TimeZone.getDefault().getID());
                        Uri newEvent = cr.insert(Uri.parse("content://com.android.calendar/events"), cv);
                        if (newEvent != null) {
                            // The last path segment of the inserted event URI is the new event id,
                            // which the reminder row needs.
                            long id = Long.parseLong(newEvent.getLastPathSegment());
                            ContentValues values = new ContentValues();
                            values.put("event_id", id);
                            // Method 1 is the alert reminder method of the calendar provider.
                            values.put("method", 1);
                            values.put("minutes", 15); // 15 minutes
                            cr.insert(Uri.parse("content://com.android.calendar/reminders"), values);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        Toast.makeText(mContext,"Failed to set reminder :(",Toast.LENGTH_SHORT).show();
                    }
                    // Dismiss and navigation happen even when saving the reminder failed.
                    dialog.dismiss();
                    navigateOnBackPress();
                }
            });
            builder.create().show();
        }
        // Closed whether or not it returned rows.
        if (managedCursor != null) {
            managedCursor.close();
        }
    }
}
