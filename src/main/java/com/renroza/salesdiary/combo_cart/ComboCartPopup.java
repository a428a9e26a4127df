package com.renroza.salesdiary.combo_cart;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.payment.NewCollectPayment;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.evrencoskun.tableview.TableView;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import java.util.List;
import java.util.concurrent.Callable;

import org.eazegraph.lib.charts.PieChart;

public class ComboCartPopup {

    BaseLogger aLog = BaseLogger.getLogger(ComboCartPopup.class);

    static ComboCartPopup singleInstance;

    Context mContext;
    View mView;

    public PopupWindow cartPopupWindow;
    TableView mTableView;
    LinearLayout batchLayout;
    LinearLayout tertiaryOrderCustomerInfoLayout;
    ComboCartObject cartobj;

    TextView orderDateText, deliveryDate, deliveredDate, retailer_delivery_address, proofSubtext,
            uploadDeliverySignatureTV, addSignTV,
            retailer_billing_address, distributor_billing_address;
    ImageView removeScheme;
    private LinearLayout addSignPhotoButton;
    ModifiedSearchableSpinner incoTermsSpinner;
    LinearLayout incoTermsLayout;



    EditText invoiceNumber,
            grvNumber,
            grnNumber,
            productionOrderNumber,
            customerName,
            cart_special_instructions,
            customerMobileNumber;
    ModifiedSearchableSpinner contactSpinner;
    ModifiedSearchableSpinner confirmationTypeSpinner;
    ModifiedSearchableSpinner plantSelectionSpinner;
    LinearLayout plantSelection;
    LinearLayout confirmationDeliveryLayout;
    LinearLayout legendLayout;
    List<OEDataRow> contacts;
    CheckBox chk_delivery;
    ComboCartAdapter cartproductsadapter;

    boolean special_instruction;

    PieChart mPieChart;

    int backgroundWaitLoop;

    /**
     * Static, so every caller sees the same flag whatever context it passes.
     */
    public static boolean popupShown = false;

    private Callable<String> onDismissAction = null;


    /**
     * Private so that instances come only through getInstance.
     */
    private ComboCartPopup(Context context) {
        mContext = context;
    }

    /**
     * Returns the one shared popup. Later calls keep all existing fields and state and only swap
     * in the new context, so the most recent caller's context is the one used.
     */
    public static ComboCartPopup getInstance(Context context) {

        if (singleInstance == null) {
            singleInstance = new ComboCartPopup(context);
        } else {
            singleInstance.mContext = context;
        }

        return singleInstance;
    }

    /**
     * Replaces any earlier action. Because the instance is shared, the action stays set for later
     * uses until it is replaced; passing null clears it.
     */
    public void setCartDismissAction(Callable<String> action) {
        onDismissAction = action;
    }


    // Opens the payment collection screen if the matching payment module is installed
    public static void ShowPaymentDialog(Context context, Integer partnerID, Integer supplierID, String ordertype) {
        // && binds tighter than ||, so "S" needs the secondary payment module and "P" the primary
        // one. Any other order type gives false, and ordertype must not be null.
        boolean showOption =
                ordertype.equalsIgnoreCase("S") && ModulesConfig.IsInstalled("feature_collect_secondary_payment", context)
                        || ordertype.equalsIgnoreCase("P") && ModulesConfig.IsInstalled("feature_collect_primary_payment", context);

        if (showOption) {
            Bundle bundle = new Bundle();
            bundle.putString("order_type", "S");
            // putInt unboxes the Integer, so a null partnerID or supplierID throws
            // NullPointerException.
            bundle.putInt("customer_id", partnerID);
            bundle.putInt("supplier_id", supplierID);

            new AppScope(context).main().startChildFragment(new NewCollectPayment(), bundle, true);
        } else
            BaseFragment.ShowAlertDialog(context, "Error", "Permisssion Error for collecting payment");

    }

    String lastInvoiceNumber = "";
    private boolean OrderConfirmingInProgress = false;

    boolean bill = false,
            grv = false,
            signature = false,
            qr_validated = false;

    String selectedNumberForOTP = "";
    static boolean paymentSync;

    String fetchedOTP = "";

    boolean serialNumber = false;
    boolean returnSerialNumber = false;
    boolean mandatorySerialNumber = false;
    boolean returnMandatorySerialNumber = false;


}
