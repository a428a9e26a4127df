package com.renroza.salesdiary.vansale;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.combo_cart.ComboCartObject;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.print.OrdersPrintWebView;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Fragment for the van sale end of day. It can share the day's orders per distributor, format
 * activity rows as shareable text, and return the remaining van stock as a delivered primary
 * order.
 */
public class VanSaleEOD extends BaseFragment {
    Context context;
    int supplier_id;
    OEDataRow vansaleRow;
    List<OEDataRow> scheduleList;
    List<OEDataRow> products_list;
    String serverStartTime,serverEndTime;
    private Object selectedDistId;
    private Integer supplier_territory_id;
    String productListIds;
    HashMap<Integer,Integer> partialStock;
    ComboCartObject cartobj;
    /**
     * Groups the current user's orders in the server time window by distributor and lists them in
     * a full-screen popup. Submit opens the print view with the chosen distributor's orders.
     */
    private void showDistributorList() throws Exception {
        // Reset the selection; the same id marks the "no orders" placeholder entry
        Integer noDistId = (Integer) (selectedDistId = 0);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View distbrLayout = inflater.inflate(R.layout.share_distributor_popup, null);
        final PopupWindow popupWindow = new PopupWindow(distbrLayout, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        final ModifiedSearchableSpinner distributorSP = distbrLayout.findViewById(R.id.supplierSpinner);

        Button submitBTN = distbrLayout.findViewById(R.id.btnSubmit);
        Button cancelBTN = distbrLayout.findViewById(R.id.btnCancel);
        cancelBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
            }
        });
        OrdersDB odb = new OrdersDB(context);
        // Both bounds are inclusive and compared as text in 'YYYY-MM-DD HH:MM:SS' form.
        // serverStartTime and serverEndTime must use that exact format or the string comparison
        // orders them wrongly.
        List<OEDataRow> orders = odb.selectRaw("user_id = " + OEUser.current(mContext).getUserId() + " and strftime('%Y-%m-%d %H:%M:%S',date_order)  >= '"+ serverStartTime +"' and strftime('%Y-%m-%d %H:%M:%S',date_order)  <= '"+ serverEndTime +"'");
        final HashMap<Integer, List<OEDataRow>> ordersMap = new HashMap<>();
        final List<SpinnerObject> distObjs = new ArrayList<>();
        for(OEDataRow order : orders){
            int distId = 0;
            // Orders without a distributor_id field are left out of the map, so they never reach
            // the spinner or the print view.
            if(order.hasField("distributor_id")) {
                distId = order.getM2ORecord("distributor_id").getID();
                // Each distributor gets one list, which keeps the query's order of its orders.
                if(ordersMap.containsKey(distId))
                    ordersMap.get(distId).add(order);
                else {
                    List<OEDataRow> ordersList = new ArrayList<>();
                    ordersList.add(order);
                    ordersMap.put(distId, ordersList);
                }
            }
        }
        if(ordersMap.size()>0) {
            // HashMap iteration order is undefined, so the spinner is not sorted by name or id.
            for (Map.Entry<Integer, List<OEDataRow>> myMap : ordersMap.entrySet()) {
                DistributorDB db1 = new DistributorDB(mContext);
                OEDataRow distRow = db1.select(myMap.getKey());
                distObjs.add(new SpinnerObject(myMap.getKey(), distRow.getString("name")));
            }
        }
        if(distObjs.size() > 0) {
            ArrayAdapter<SpinnerObject> distAdapter = new ArrayAdapter<>(context, R.layout.spinner_item_newui, distObjs);
            distributorSP.setAdapter(distAdapter);
        }else{
            // With no orders, only the placeholder is listed and submit is hidden. The placeholder
            // id can never be passed to the print view.
            distObjs.add(new SpinnerObject(noDistId,"No Orders Available."));
            ArrayAdapter<SpinnerObject> distAdapter = new ArrayAdapter<>(context, R.layout.spinner_item_newui, distObjs);
            distributorSP.setAdapter(distAdapter);
            submitBTN.setVisibility(View.GONE);
        }
        distributorSP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedDistId = distObjs.get(position).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        submitBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The popup closes and the dim is cleared before the child fragment is pushed
                    // over this screen.
                    popupWindow.dismiss();
                    new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                    OrdersPrintWebView orders_print = new OrdersPrintWebView(mContext, (Integer) selectedDistId,
                            ordersMap.get((Integer) selectedDistId));
                    AppScope scope1 = new AppScope(mContext);
                    scope1.main().startChildFragment(orders_print,null,true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Focusable so the popup receives touches and the back key.
        popupWindow.setFocusable(true);
        // Covers every way the popup closes, including the back key, so the dim is always cleared.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
            }
        });
        // Dims the main frame (alpha 220 of 255) while the popup is open.
        new AppScope(context).main().mainframe.getForeground().setAlpha(220);
        // Posted so the popup is shown once the drawer layout has a window to attach to.
        new AppScope(context).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(new AppScope(context).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Parses the XML and collects the text from each direct child of the first document node. Each
     * non-empty piece is prefixed by a newline. Any parse error is printed and the text collected
     * so far is returned, which is empty if parsing failed.
     */
    public StringBuilder parseXml(String xmlString){

        StringBuilder shareData = new StringBuilder();
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = dbf.newDocumentBuilder();
            InputSource is = new InputSource( new StringReader( xmlString ) );
            Document doc = builder.parse( is );
            // Merges adjacent text nodes so each child is read as one node.
            doc.getDocumentElement().normalize();
            Node rootNode = doc.getChildNodes().item(0);
            NodeList list = rootNode.getChildNodes();
            for(int i=0;i<list.getLength();i++){
                Node node = list.item(i);

                    StringBuilder tempData = getXMLSharedata(context, node);
                    // Whitespace-only child nodes are visited too; empty results are dropped here.
                    if(!tempData.toString().equalsIgnoreCase("")){
                        shareData.append("\n" + tempData);
                    }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return shareData;
    }

    /**
     * Builds a plain-text report of activity rows: a header, then per row an optional retailer
     * block, the date, the activity name and type, and a separator. An exception stops the loop
     * and the partial text is returned.
     */
    public static StringBuilder getActivityData(Context context, List<OEDataRow> rows) {
        StringBuilder activityText = new StringBuilder();
        try {
            activityText.append("                        ACTIVITIES");
            activityText.append("\n-------------------------------------------------------------\n");

            for (OEDataRow row : rows) {
                // The retailer block needs a non-empty value, a positive id and a name on the
                // linked record.
                if (row.getM2ORecord("retailer_id").getValue() != null && !row.getM2ORecord("retailer_id").getValue().equals("")) {
                    if (row.getM2ORecord("retailer_id").getID() > 0) {
                        if (row.getM2ORecord("retailer_id").browse().hasField("name")) {
                            RetailerDB retailerDB = new RetailerDB(context);
                            OEDataRow retailer = retailerDB.select(row.getM2ORecord("retailer_id").getID());
                            activityText.append("Retailer : " + retailer.getString("name") + "\n");
                            // Address, phone, email and tax number are added only when the
                            // retailer address sharing module is installed. Each contact line also
                            // needs its field to exist.
                            if(ModulesConfig.IsInstalled("feature_share_retailer_address", context)) {
                                activityText.append(retailer.getString("street") + retailer.getString("street2") + "\n" + retailer.getString("city") + "-" + retailer.getString("pin") + "\n");
                                if (retailer.hasField("phone"))
                                    activityText.append("Mobile : " + retailer.getString("phone") + "\n");
                                if (retailer.hasField("email"))
                                    activityText.append("Email : " + retailer.getString("email") + "\n");
                                if (retailer.hasField("gstn"))
                                    activityText.append(LabelConfigModel.TaxLabel+" : " + retailer.getString("gstn") + "\n");
                            }
                        }
                    }
                }
                // The date line is written for every row, even one without a retailer or activity
                // type.
                activityText.append("\nDate     : " + row.getLocalDateTime("device_time") + "\n");
                // Activity name and type are printed only under the same non-empty, positive-id
                // and named-record checks as the retailer.
                if (row.getM2ORecord("type_id").getValue() != null && !row.getM2ORecord("type_id").getValue().equals("")) {
                    if (row.getM2ORecord("type_id").getID() > 0) {
                        if (row.getM2ORecord("type_id").browse().hasField("name")) {
                            activityText.append("\nActivity : " + row.getM2ORecord("type_id").browse().getString("name") + "\n");
                            activityText.append("\nActivity Type : " + row.getM2ORecord("type_id").browse().getString("action_type") + "\n");
                        }
                    }
                }

                activityText.append("\n-------------------------------------------------------------\n");

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return activityText;
    }

    /**
     * Lists the van's products so the returned quantities can be set. Submit books the positive
     * quantities as a delivered primary order and reports the outcome.
     */
    private void showReturnStockPopup() {

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View openPopupActivity = inflater.inflate(R.layout.stock_return_popup, null);

        final PopupWindow popupWindow = new PopupWindow(openPopupActivity, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        ImageView closePopUpBTN = openPopupActivity.findViewById(R.id.closePopUp);
        RecyclerView productsV = openPopupActivity.findViewById(R.id.productsList);
        Button submitStockDisBTN = openPopupActivity.findViewById(R.id.submitStockDispute);

        closePopUpBTN.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        // By default each row returns its full closing stock.
        for(OEDataRow row:products_list){
            row.put("new_stock",row.getDouble("closing"));
        }

        VansaleReturnStockAdapter productsAdapter = new VansaleReturnStockAdapter(mContext,products_list,true);
        productsV.setAdapter(productsAdapter);
        productsV.setNestedScrollingEnabled(false);
        productsAdapter.notifyDataSetChanged();
        productsV.setLayoutManager(new LinearLayoutManager(mContext));

        submitStockDisBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The return order is addressed to the partner of the van sale's user.
                    OEDataRow distributor = new DistributorDB(context).select(vansaleRow.getM2ORecord("user_id").browse().getM2ORecord("partner_id").getID());
                    BeatPlanDB beat_plan_db = new BeatPlanDB(context);
                    // The destination territory comes from the beat plan of the first schedule.
                    // scheduleList must not be empty.
                    OEDataRow beat_plan = beat_plan_db.select(scheduleList.get(0).getM2ORecord("beat_plan_id").getID());
                    int territoryTo = beat_plan.getM2ORecord("territory_id").getID();
                    cartobj = ComboCartObject.Initialize(getActivity(), distributor, 0, 0,
                            vansaleRow.getString("mid"), territoryTo, supplier_id, 0, null, false, "P");
                    cartobj.supplier_territory_id = supplier_territory_id;
                    cartobj.comments = "delivery";
                    cartobj.MarkDelivered = true;
                    cartobj.type = "P";
                    cartobj.bundle = new Bundle();
                    cartobj.bundle.putString("type", "P");
                    cartobj.bundle.putString("primarysale_date", vansaleRow.getString("schedule_date"));
                     // Only rows with new_stock above zero are returned. For example, product 12
                     // with 3 and product 15 with 0 appends "12," and puts 12→3; product 15 is
                     // skipped.
                     for(OEDataRow data:products_list){
                        if(data.hasField("new_stock") && data.getDouble("new_stock") > 0){
                            productListIds = productListIds + data.getString("product_id")+",";
                            partialStock.put(data.getInt("product_id"),data.getInt("new_stock"));
                        }
                    }
                    ConstructTerritoryProducts(distributor, territoryTo, true);
                    cartobj.ConfirmOrder();
                    // ConfirmOrder reports its outcome through cartobj.comments. The exact-match
                    // codes are tested first, then the substring checks in this order. A message
                    // containing both "tax" and "order_error" is shown as a tax error.
                    if (cartobj.comments.equalsIgnoreCase("failed")) {
                        // For these error codes, the popup closes and the screen goes back only
                        // after the user confirms the alert.
                        BaseFragment.ShowAlertDialog(mContext, "Config Error", "Kindly perform master sync and try again or Contact Admin/support team.",
                                new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                            MainActivity mainActivity = new AppScope(mContext).main();
                                            mainActivity.setOnBackPressed(null, null);
                                            mainActivity.onBackPressed();
                                            sDialog.dismissWithAnimation();
                                            popupWindow.dismiss();
                                    }
                                });
                    } else if (cartobj.comments.equalsIgnoreCase("einvoice_failed")) {
                        BaseFragment.ShowAlertDialog(mContext, "Einvoice Error", "Kindly check outlet details like GSTIN,Pincode,etc or Contact support team.",
                                new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                            MainActivity mainActivity = new AppScope(mContext).main();
                                            mainActivity.setOnBackPressed(null, null);
                                            mainActivity.onBackPressed();
                                            sDialog.dismissWithAnimation();
                                            popupWindow.dismiss();
                                    }
                                });
                    }  else if (cartobj.comments.equalsIgnoreCase("territoryID")) {
                        BaseFragment.ShowAlertDialog(mContext, "Territory Sync Error", "Kindly perform master sync and try again or Contact Admin/support team.",
                                new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                            MainActivity mainActivity = new AppScope(mContext).main();
                                            mainActivity.setOnBackPressed(null, null);
                                            mainActivity.onBackPressed();
                                            sDialog.dismissWithAnimation();
                                            popupWindow.dismiss();

                                    }
                                });
                    } else if (cartobj.comments.contains("tax")) {
                        // Expects a message of the form "<code>+<text>" and shows the part after
                        // the first '+'. For example, "tax+No tax on item" shows "No tax on item".
                        BaseFragment.ShowAlertDialog(mContext, "Tax Missing", cartobj.comments.split("\\+")[1] + "\nKindly Discard Order and try again, or contact Admin/support team."
                                , new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                            MainActivity mainActivity = new AppScope(mContext).main();
                                            mainActivity.setOnBackPressed(null, null);
                                            mainActivity.onBackPressed();
                                            sDialog.dismissWithAnimation();
                                            popupWindow.dismiss();

                                    }
                                });
                    } else if (cartobj.comments.contains("order_error")) {
                        // For these errors, the popup closes and the screen goes back at once; the
                        // alert only needs acknowledging.
                        popupWindow.dismiss();
                        MainActivity mainActivity = new AppScope(mContext).main();
                        mainActivity.setOnBackPressed(null, null);
                        mainActivity.onBackPressed();
                        BaseFragment.ShowAlertDialog(mContext, "Order Error", "Kindly Discard Order and try again, or contact Admin/support team."
                                , new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismissWithAnimation();
                                    }
                                });
                    } else if (cartobj.comments.contains("Order Edit")) {
                        popupWindow.dismiss();
                        MainActivity mainActivity = new AppScope(mContext).main();
                        mainActivity.setOnBackPressed(null, null);
                        mainActivity.onBackPressed();
                        BaseFragment.ShowAlertDialog(mContext, "Can not edit order.", "This order can not be modified, Kindly contact support team."
                                , new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismissWithAnimation();
                                    }
                                });
                    } else if (cartobj.comments.contains("Order type mismatch")) {
                        popupWindow.dismiss();
                        MainActivity mainActivity = new AppScope(mContext).main();
                        mainActivity.setOnBackPressed(null, null);
                        mainActivity.onBackPressed();
                        BaseFragment.ShowAlertDialog(mContext, "Can not edit " + LabelConfigModel.SecondaryNewOrder + ".", LabelConfigModel.SecondaryNewOrder + " type mismatch. Kindly remove the different type items or place a new " + LabelConfigModel.SecondaryNewOrder + "."
                                , new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismissWithAnimation();
                                    }
                                });
                    } else if (cartobj.comments.contains("Compute Price")) {
                        popupWindow.dismiss();
                        MainActivity mainActivity = new AppScope(mContext).main();
                        mainActivity.setOnBackPressed(null, null);
                        mainActivity.onBackPressed();
                        BaseFragment.ShowAlertDialog(mContext, "Something went wrong.", "Error during computing price. Kindly exit and place the " + LabelConfigModel.SecondaryPlaceOrder + " again."
                                , new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismissWithAnimation();
                                    }
                                });
                    } else {
                        // On success only the popup closes; the screen stays.
                        Toast.makeText(mContext, "Stock Returned successfully.", Toast.LENGTH_SHORT).show();
                        popupWindow.dismiss();
                    }
                } catch (Exception e) {
                    // On an exception the popup stays open with the dim still on.
                    e.printStackTrace();
                }
            }
        });
        popupWindow.setFocusable(true);

        // The dim is set before the popup is posted, so it is visible as the popup appears.
        scope.main().mainframe.getForeground().setAlpha(220);

        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });

        // Clears the dim for every close path, including the back key and success.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
            }
        });

    }
}
