/*
 * Shows the shared tertiary cart in a full-screen popup where the user reviews lines, attaches a
 * cropped bill photo, enters customer details and instructions, toggles cash discount, removes an
 * applied sale scheme and confirms the order. One instance is reused, and each getInstance call
 * gives it the latest context. show() reads TertiaryCartObject.getInstance(), inflates the layout,
 * stores several views on that object and wires every listener. Photos pass through MainActivity:
 * a camera result with request code 1 starts a crop, and the crop result is saved to a file whose
 * name goes on the cart. Confirming calls the cart's ConfirmOrder, may write retailer stock rows
 * through updateRetailerStock, then dismisses the popup; dismissal clears the static popupShown
 * flag and runs a one-shot dismiss action.
 */
package com.renroza.salesdiary.cart_tertiary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.RetailerStock.RetailerProductStockDB;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.utils.OEDate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

public class TertiaryCartPopup {
    /**
     * The listeners built in show() read this field when they run, not when they are created, so
     * they use whatever context the latest getInstance call supplied.
     */
    Context mContext;

    /**
     * Static, so it spans the whole process: true from just before the window is posted until its
     * dismiss listener runs, and while true show() only shows a toast.
     */
    public static boolean popupShown = false;
    public PopupWindow cartPopupWindow;
    /**
     * Reassigned at the start of each show() from TertiaryCartObject.getInstance(); every listener
     * and updateRetailerStock read and change this same object.
     */
    TertiaryCartObject cartobj;
    View mView;
    static BaseLogger aLog = BaseLogger.getLogger(TertiaryCartPopup.class);
    public static Float amounttocollect = 0F;
    static boolean isCheque = false;
    static boolean isOnlinePay = false;
    static float enteredamount = 0F;
    static TertiaryCartPopup singleInstance = null;
    /**
     * Re-entry guard for the confirm button: set when a click starts and cleared after its
     * try/catch, so it is cleared even when confirming fails.
     */
    private boolean OrderConfirmingInProgress = false;
    private static Bitmap attachedimage = null;
    /**
     * One-shot action: the dismiss listener runs it at most once and then sets it to null, so it
     * must be set again before each popup that needs it.
     */
    private Callable<String> onDismissAction = null;

    private static boolean paymentshown = false;
    private static boolean deliveryshown = false;

    private TertiaryCartPopup(Context context) {
        mContext = context;
    }

    /**
     * The instance is kept for the life of the process; each call gives it the caller's context,
     * so a recreated activity is not kept.
     */
    public static TertiaryCartPopup getInstance(Context context) {
        if (singleInstance == null)
            singleInstance = new TertiaryCartPopup(context);
        singleInstance.mContext = context;

        return singleInstance;
    }

    /**
     * Takes effect only if set before the popup is dismissed; an exception thrown by the action is
     * printed and swallowed by the dismiss listener.
     */
    public void setCartDismissAction(Callable<String> dismissaction) {
        onDismissAction = dismissaction;
    }

    /**
     * Needs a cart with at least one line and a context that is a MainActivity, because the photo
     * listeners cast mContext to MainActivity; an empty or null list only gives the "Add at least
     * 1 item" toast.
     */
    public void show() throws Exception {

        if (popupShown) {
            Toast.makeText(mContext, "Oops!! Kindly exit and restart the application!!!", Toast.LENGTH_SHORT).show();
            return;
        }
        // The flag is set only once the window is about to be shown and is cleared in the
        // dismiss listener below.
        cartobj = TertiaryCartObject.getInstance();

        if (cartobj.cartItemList != null && cartobj.cartItemList.size() > 0) {
            LayoutInflater
                    inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mView = inflater.inflate(R.layout.cart_tertiary_popup, null);

            // A focusable window is needed so the customer, mobile and instruction fields can take
            // keyboard input.
            cartPopupWindow = new PopupWindow(mView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            cartPopupWindow.setOutsideTouchable(true);
            cartPopupWindow.setFocusable(true);
            // These views are kept on the shared cart object instead of in locals, so anything
            // holding that object can reach them later; the remove-scheme handler below hides
            // layoutSaleScheme through it.
            cartobj.label_totalprice = (TextView) mView.findViewById(R.id.cart_total_price);
            cartobj.cart_tax_holder = (LinearLayout) mView.findViewById(R.id.cart_tax_holder);
            cartobj.spn_scheme = (ModifiedSearchableSpinner) mView.findViewById(R.id.spn_scheme);
            cartobj.greencall_layout = (LinearLayout) mView.findViewById(R.id.greencall_layout);
            cartobj.layoutSaleScheme = (LinearLayout) mView.findViewById(R.id.layoutSaleScheme);
            final LinearLayout layoutScheme = (LinearLayout) mView.findViewById(R.id.layoutScheme);
            cartobj.layoutAppliedSaleScheme = (LinearLayout) mView.findViewById(R.id.layoutAppliedSaleScheme);
            cartobj.scheme_code = (TextView) mView.findViewById(R.id.scheme_code);
            cartobj.scheme_desc = (TextView) mView.findViewById(R.id.scheme_desc);
            final TextView tvScheme = (TextView) mView.findViewById(R.id.tvScheme);
            final ImageView removeSchemeButton = (ImageView) mView.findViewById(R.id.removeScheme);
            final LinearLayout addPhotoButton = (LinearLayout) mView.findViewById(R.id.addPhotoButton);
            final TextView customerName = (TextView) mView.findViewById(R.id.customerName);
            final TextView customerMobileNumber = (TextView) mView.findViewById(R.id.customerMobileNumber);
            final ImageView billImage = (ImageView) mView.findViewById(R.id.billImage);

            final MainActivity main = new AppScope(mContext).main();

            // Both the add-photo button and the bill image start the camera with request code 1,
            // writing to temp.jpg in the external storage root through the app's FileProvider URI.
            addPhotoButton.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    File file = new File(Environment.getExternalStorageDirectory(),
                            "temp.jpg");
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(mContext,"com.renroza.salesdiary.provider",file));
                    ((MainActivity) mContext).startActivityForResult(intent, 1);
                }
            });

            billImage.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    File file = new File(Environment.getExternalStorageDirectory(),
                            "temp.jpg");
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(mContext,"com.renroza.salesdiary.provider",file));
                    ((MainActivity) mContext).startActivityForResult(intent, 1);
                }
            });

            // Registered on MainActivity, which receives the activity results; it runs the chain
            // camera or picker, then crop, then save, and each stage is told apart by its request
            // code.
            main.setResponseListener(new ResponseListener() {
                @Override
                public void ResultResponse(final int requestCode, int resultCode, final Intent data) throws IOException {

                    if (resultCode == Activity.RESULT_OK) {

                        // A picked image goes straight to cropping with its content URI.
                        if (requestCode == Crop.REQUEST_PICK) {
                            CameraHelper.beginCrop(mContext, data.getData(), 2);

                        } else if (requestCode == 1) {
                            // The camera writes to temp.jpg instead of returning data, so the file
                            // is read back from the same path used when the capture started; if it
                            // is missing, only a toast is shown.
                            File file = new File(Environment.getExternalStorageDirectory(),
                                    "temp.jpg");
                            if (file.exists()) {
                                CameraHelper.beginCrop(mContext, Uri.fromFile(file), 2);
                            } else {
                                Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                            }
                        } else if (requestCode == UCrop.REQUEST_CROP) {

                            // When handleCrop gives no bitmap, nothing is saved and the cart keeps
                            // its earlier photo name.
                            Bitmap imageToUpload = CameraHelper.handleCrop(data,360);
                            if (imageToUpload != null) {
                                Uri url = FileHelper.getImageUri(mContext, imageToUpload);
                                byte[] fileData = Base64Helper.readBytes(url, mContext.getContentResolver());
                                // The name follows the pattern pc_yyyy_MM_dd__HH__mm__ss.jpg, so
                                // two crops within the same second map to the same file; only the
                                // name is stored on the cart, and the image display further down
                                // joins it with the same salesdiary directory.
                                String replaced = "pc_" + new SimpleDateFormat("yyyy_MM_dd__HH__mm__ss").format(new Date()) + ".jpg";
                                File file = new File(mContext.getExternalFilesDir("salesdiary") + "/" + replaced);
                                file.createNewFile();
                                FileOutputStream fos = new FileOutputStream(file);
                                // The stream is closed in finally even if the write throws; the
                                // IOException then leaves ResultResponse before local_file_path is
                                // updated.
                                try {
                                    fos.write(fileData);
                                } finally {
                                    fos.close();
                                }
                                cartobj.local_file_path = replaced;
                                billImage.setImageBitmap(imageToUpload);
                                billImage.setVisibility(View.VISIBLE);
                                // After a successful crop the preview replaces the add button, and
                                // tapping the preview retakes the photo.
                                addPhotoButton.setVisibility(View.GONE);

                            } else {
                                Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                            }
                        } else if (requestCode == 404) {
                            Toast.makeText(mContext, "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Any result that is not RESULT_OK, a cancelled capture included, gives
                        // this toast whatever the request code.
                        Toast.makeText(mContext, "Invalid Response recieved . . . ", Toast.LENGTH_SHORT).show();
                    }
                }
            });


            // Read once per show(); the same flag later decides whether the instruction text is
            // copied back to the cart at confirm.
            final boolean special_instruction = ModulesConfig.IsInstalled("feature_order_instructions", mContext);
            final EditText cart_special_instructions = (EditText) mView.findViewById(R.id.cart_special_instructions);
            LinearLayout layout_instructions = (LinearLayout) mView.findViewById(R.id.layout_instructions);
            if (special_instruction) {
                layout_instructions.setVisibility(View.VISIBLE);
                cart_special_instructions.setText(cartobj.special_instructions);
            } else {
                layout_instructions.setVisibility(View.GONE);
            }

            // Prefilled from the cart so reopening the popup keeps earlier entries; the edited
            // values are written back only when the order is confirmed.
            customerName.setText(cartobj.customer_name);
            customerMobileNumber.setText(cartobj.customer_mobile);

            // A null or empty path hides the image; otherwise the stored name is resolved against
            // the app's salesdiary external files directory.
            if (cartobj.local_file_path != null && !(cartobj.local_file_path.equalsIgnoreCase(""))) {
                billImage.setVisibility(View.VISIBLE);
                billImage.setImageURI(Uri.parse(new File(mContext.getExternalFilesDir("salesdiary") + "/" + cartobj.local_file_path).toString()));
            } else {
                billImage.setVisibility(View.GONE);
            }

            final Typeface ttsemibold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            final Typeface ttbold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");
            tvScheme.setTypeface(ttbold);
            cartobj.scheme_code.setTypeface(ttsemibold);
            cartobj.scheme_desc.setTypeface(ttsemibold);

            //PRODUCTS LIST
            final RecyclerView cartItemListView = (RecyclerView) mView.findViewById(R.id.cart_itemlist);

            //Distributor and retailer details
            final LinearLayout distributorLayout = (LinearLayout) mView.findViewById(R.id.distributor_lyt);
            final TextView distributorName = (TextView) mView.findViewById(R.id.distributor_name);
            final TextView distributorGst = (TextView) mView.findViewById(R.id.dist_gst);
            final LinearLayout distributorGstLayout = (LinearLayout) mView.findViewById(R.id.dist_gst_lyt);

            final TextView retailerName = (TextView) mView.findViewById(R.id.retailer_name);
            final TextView retailerGst = (TextView) mView.findViewById(R.id.retailer_gst);
            final LinearLayout retailerGstLayout = (LinearLayout) mView.findViewById(R.id.retailer_gst_lyt);


            NestedScrollView cartNestedScroll = (NestedScrollView) mView.findViewById(R.id.cart_nested_scroll);

            // With no manufacturer on the cart the whole distributor block is hidden, including
            // its GST row.
            if (cartobj.manufacturer_obj == null) {
                distributorLayout.setVisibility(View.GONE);
            } else {
                distributorName.setText(cartobj.manufacturer_obj.getString("display_name"));
                // feature_hide_tax hides both GST rows; otherwise a party without a gst_id field
                // shows "Not Set".
                if (ModulesConfig.IsInstalled("feature_hide_tax", mContext)) {
                    distributorGstLayout.setVisibility(View.GONE);
                } else {
                    distributorGstLayout.setVisibility(View.VISIBLE);
                    if (cartobj.manufacturer_obj.hasField("gst_id"))
                        distributorGst.setText(cartobj.manufacturer_obj.getString("gst_id"));
                    else
                        distributorGst.setText("Not Set");
                }

            }

            // Unlike the manufacturer, retailerObject is used without a null check, so the cart
            // must have a retailer before show().
            retailerName.setText(cartobj.retailerObject.getString("name"));
            if (ModulesConfig.IsInstalled("feature_hide_tax", mContext)) {
                retailerGstLayout.setVisibility(View.GONE);
            } else {
                retailerGstLayout.setVisibility(View.VISIBLE);
                if (cartobj.retailerObject.hasField("gst_id"))
                    retailerGst.setText(cartobj.retailerObject.getString("gst_id"));
                else
                    retailerGst.setText("Not Set");
            }

            final TertiaryCartAdapter cartproductsadapter = new TertiaryCartAdapter(mContext, cartobj, true);
            cartItemListView.setAdapter(cartproductsadapter);
            cartItemListView.setHasFixedSize(true);
            // Nested scrolling is off so the list scrolls together with the surrounding
            // NestedScrollView instead of on its own.
            cartItemListView.setNestedScrollingEnabled(false);
            cartproductsadapter.notifyDataSetChanged();
            cartItemListView.setLayoutManager(new LinearLayoutManager(mContext));

            final Button Confirmorder = (Button) mView.findViewById(R.id.cart_confirmorder);
            final CheckBox payGstCheckBox = (CheckBox) mView.findViewById(R.id.chk_paygst);
            final CheckBox gstInvoiceCheckBox = (CheckBox) mView.findViewById(R.id.chk_gst_invoice);
            final CheckBox deliveryCheckBox = (CheckBox) mView.findViewById(R.id.chk_delivery);
            final CheckBox cashDiscountCheckBox = (CheckBox) mView.findViewById(R.id.chk_cash_discount);

            // The saved state is restored before the change listener is attached further down, so
            // setChecked(true) here does not trigger a price recompute.
            if (cartobj.allowCashDiscount) {
                cashDiscountCheckBox.setVisibility(View.VISIBLE);
                if (cartobj.CashDiscountApplied) {
                    cashDiscountCheckBox.setChecked(true);
                }
            } else {
                cashDiscountCheckBox.setVisibility(View.GONE);
            }

            // The delivery checkbox starts hidden and unchecked in both branches below.
            deliveryCheckBox.setVisibility(View.GONE);
            deliveryCheckBox.setChecked(false);

            // The distributor row comes from the cart's partner_id and is read only in the
            // delivery branch, to check for a gst_id.
            OEDataRow distobj = new DistributorDB(mContext).select(cartobj.partner_id);
            // A cart whose comments equal "delivery" (any case) switches to delivery mode: schemes
            // and cash discount are hidden and unchecked, the GST checkboxes appear, and the
            // button gets the secondary place-order label.
            if (cartobj.comments.equalsIgnoreCase("delivery")) {
                layoutScheme.setVisibility(View.GONE);
                deliveryCheckBox.setVisibility(View.GONE);
                deliveryCheckBox.setChecked(false);
                cashDiscountCheckBox.setVisibility(View.GONE);
                cashDiscountCheckBox.setChecked(false);
                Confirmorder.setText(LabelConfigModel.SecondaryPlaceOrder);
                payGstCheckBox.setVisibility(View.VISIBLE);
                gstInvoiceCheckBox.setVisibility(View.VISIBLE);
                // Without a distributor GST id the invoice option is disabled and relabelled, so a
                // GST invoice cannot be requested.
                if (!distobj.hasField("gst_id")) {
                    gstInvoiceCheckBox.setEnabled(false);
                    gstInvoiceCheckBox.setText("GST NOT SET");
                }
            } else {

                // In order mode the scheme section shows only when the sale scheme module is
                // installed and FetchSchemes returns at least one scheme; the remove listener is
                // attached only in that case.
                layoutScheme.setVisibility(View.GONE);
                if (ModulesConfig.IsInstalled("module_sale_scheme", mContext)) {
                    SaleSchemeDB schemes = new SaleSchemeDB(mContext);
                    List<OEDataRow> saleschemes = schemes.FetchSchemes("P", "vps", cartobj.territory_id, false);
                    if (saleschemes.size() > 0) {
                        layoutScheme.setVisibility(View.VISIBLE);
                        removeSchemeButton.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View v) {
                                try {
                                    SaleSchemeDB schemedb = new SaleSchemeDB(mContext);
                                    OEDataRow appliedscheme = schemedb.select(cartobj.scheme_id);
                                    if (appliedscheme != null) {
                                        // Only product-reward schemes add free lines, so only for
                                        // them does the loop look for lines that are foc, carry
                                        // the cart's scheme_id and hold the scheme's promo
                                        // product.
                                        if (appliedscheme.hasField("reward_type") && appliedscheme.getString("reward_type").equals("product")) {
                                            // iterate over a copy, items may be removed from the cart
                                            for (OEDataRow row : new ArrayList<>(cartobj.cartItemList)) {
                                                if (row.getBoolean("foc")) {
                                                    if (row.hasField("scheme_id") && row.getInt("scheme_id") == cartobj.scheme_id) {
                                                        if (row.getInt("product_id") == appliedscheme.getM2ORecord("promo_product_id").getID()) {
                                                            // In edit mode the free line stays with quantity 0
                                                            // instead of being removed from the list.
                                                            if (cartobj.editmode)
                                                                cartobj.cartItemList.get(cartobj.cartItemList.indexOf(row)).put("product_uom_qty", 0);
                                                            else
                                                                cartobj.cartItemList.remove(row);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // The scheme id is cleared before RecomputePricing so pricing
                                    // runs without the scheme; the applied-scheme panel is hidden
                                    // afterwards, and a failure anywhere in this handler is only
                                    // printed.
                                    cartobj.scheme_id = 0;
                                    cartobj.RecomputePricing();
                                    cartproductsadapter.notifyDataSetChanged();
                                    cartobj.layoutSaleScheme.setVisibility(View.GONE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }

            // Taxes are computed once, after all lines and scheme state for this popup are in
            // place.
            cartobj.CalculateAllTaxes();

            cashDiscountCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton compoundButton, boolean b) {
                    // The checkbox is disabled for 800 ms after each toggle, so a second toggle
                    // cannot start another recompute inside that window.
                    compoundButton.setEnabled(false);
                    // The flag is set before RecomputePricing, and the adapter is refreshed after
                    // it so the lines show the new prices.
                    cartobj.CashDiscountApplied = b;
                    cartobj.RecomputePricing();
                    cartproductsadapter.notifyDataSetChanged();
                    compoundButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            compoundButton.setEnabled(true);
                        }
                    }, 800);
                }
            });

            deliveryCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton compoundButton, boolean b) {
                    compoundButton.setEnabled(false);
                    // Toggling delivery changes only the button label here; the checked state is
                    // not copied to the cart.
                    if (b) {
                        Confirmorder.setText("Confirm Delivery");
                    } else {
                        Confirmorder.setText(LabelConfigModel.SecondaryPlaceOrder);
                    }
                    compoundButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            compoundButton.setEnabled(true);
                        }
                    }, 800);
                }
            });



            Confirmorder.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {

                    // Ignores a click that arrives while a confirm is still running.
                    if (OrderConfirmingInProgress)
                        return;

                    OrderConfirmingInProgress = true;
                    try {

                        // With feature_strict_customer_details the order is blocked only when both
                        // name and mobile are empty; for example a mobile number with a blank name
                        // passes.
                        if (ModulesConfig.IsInstalled("feature_strict_customer_details", mContext)
                                && customerName.getText().toString().equalsIgnoreCase("") && customerMobileNumber.getText().toString().equalsIgnoreCase("")) {
                            Toast.makeText(mContext, "Kindly Enter Customer Details Before Placing Order", Toast.LENGTH_SHORT).show();
                        } else if (cartobj.cartItemList.size() > 0) {

                            // Customer fields are copied to the cart before ConfirmOrder so the
                            // confirmed order includes them.
                            cartobj.customer_name = customerName.getText().toString();
                            cartobj.customer_mobile = customerMobileNumber.getText().toString();

                            if(special_instruction)
                                cartobj.special_instructions = cart_special_instructions.getText().toString();

                            // ConfirmOrder runs before the stock update, so updateRetailerStock
                            // reads the cart lines as they stand after confirmation.
                            cartobj.ConfirmOrder();
                            if (ModulesConfig.IsInstalled("feature_update_retailer_stock", mContext))
                                updateRetailerStock();



                            // Outside delivery mode the back handler is cleared first, so
                            // onBackPressed takes the default path away from the order screen;
                            // delivery mode stays on the current screen.
                            if (!cartobj.comments.equalsIgnoreCase("delivery")) {
                                Toast.makeText(mContext, LabelConfigModel.SecondaryNewOrder + " Confirmed", Toast.LENGTH_SHORT).show();
                                MainActivity main = new AppScope(mContext).main();
                                main.setOnBackPressed(null);
                                main.onBackPressed();
                            }

                            // The selector flag is set before dismissing, and dismiss fires the
                            // dismiss listener, which clears popupShown and runs the dismiss
                            // action.
                            TertiaryProductSelector.orderConfirmed = true;
                            cartPopupWindow.dismiss();

                        } else
                            Toast.makeText(mContext, "Add at least 1 item", Toast.LENGTH_SHORT).show();

                    } catch (Exception e) {
                        // On failure the error is logged and shown, and the popup stays open so
                        // the user can try again.
                        aLog.error(e);
                        Toast.makeText(mContext, "Failed to confirm Order : " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    // Reached after both success and failure, so the guard never stays set.
                    OrderConfirmingInProgress = false;

                }
            });


            // Clears the static flag so show() can open the popup again, then runs the dismiss
            // action once and drops it.
            cartPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    popupShown = false;
                    cartPopupWindow.dismiss();
                    if (onDismissAction != null) {
                        try {
                            onDismissAction.call();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        onDismissAction = null;
                    }
                }
            });

            Button dismiss = (Button) mView.findViewById(R.id.dismiss_cartpopup);
            dismiss.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cartPopupWindow.dismiss();
                }
            });


            // The flag is set before the show is posted, so a second show() arriving in between is
            // already refused.
            popupShown = true;
            // Posting to the drawer layout defers showAtLocation to the UI queue, so the drawer
            // view is the anchor when the window is actually shown.
            main.mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    cartPopupWindow.showAtLocation(main.mDrawerLayout, Gravity.CENTER, 0, 0);
                }
            });

        } else
            Toast.makeText(mContext, "Add at least 1 item", Toast.LENGTH_SHORT).show();
    }

    /**
     * For each cart line with a positive quantity, adds a new stock row for the retailer and
     * product: the latest stock minus the ordered quantity, converted with the product's base
     * unit. Rows are only ever created, so each confirm appends a new reading.
     */
    private void updateRetailerStock() throws Exception {

        for (OEDataRow row : cartobj.cartItemList) {
            // Each line has its own try/catch, so a failing line is printed and skipped while the
            // remaining lines are still processed.
            try {

                // Lines with zero quantity, such as free lines zeroed in edit mode, write no stock
                // row.
                if (row.getInt("product_uom_qty") > 0) {
                    OEValues vals = new OEValues();
                    vals.put("retailer_id", cartobj.retailerObject.getInt("id"));
                    vals.put("product_id", row.getInt("product_id"));

                    // Negated because an order lowers the retailer's stock.
                    Double qty = row.getDouble("product_uom_qty") * -1;

                    ProductsDB productsDB = new ProductsDB(mContext);
                    OEDataRow product_row = productsDB.select(row.getInt("product_id"));

                    ProductUomDB productUomDB = new ProductUomDB(mContext);
                    OEDataRow uom_row = productUomDB.select(row.getInt("product_uom"));

                    // The base unit is the product's uom_id, which can differ from the unit chosen
                    // on the cart line.
                    OEDataRow base_uom_row = productUomDB.select(product_row.getM2ORecord("uom_id").getID());

                    // Example: 2 of a unit with factor_inv 12 against a base unit with factor_inv
                    // 1 that is not "bigger" gives -2 × 12 × 1 = -24; if the base unit is "bigger"
                    // with factor_inv 6, it gives -2 × 12 / 6 = -4.
                    if (base_uom_row.getString("uom_type").equalsIgnoreCase("bigger")) {
                        qty = (qty * uom_row.getDouble("factor_inv")) / base_uom_row.getDouble("factor_inv");
                    } else {
                        qty = (qty * uom_row.getDouble("factor_inv")) * base_uom_row.getDouble("factor_inv");
                    }

                    RetailerProductStockDB retailerProductStockDB = new RetailerProductStockDB(mContext);
                    // The newest reading for this retailer and product comes first because of the
                    // descending sort on stock_date.
                    List<OEDataRow> stocksort = retailerProductStockDB.selectRaw("retailer_id = " + cartobj.retailerObject.getInt("id") + " AND product_id = " + row.getInt("product_id"), " ORDER BY stock_date desc");

                    // A positive latest quantity is reduced, for example 100 + (-24) = 76; with no
                    // reading or a zero or negative one, the new row holds just the negative
                    // quantity.
                    if (stocksort.size() > 0 && stocksort.get(0).getDouble("quantity") > 0) {
                        vals.put("quantity", stocksort.get(0).getDouble("quantity") + qty);
                    } else {
                        vals.put("quantity", qty);
                    }

                    vals.put("stock_date", OEDate.getDate());
                    vals.put("uom_id", row.getInt("product_uom"));

                    // Stays 0 when no beat order row matches the retailer, beat plan and schedule.
                    int activityId = 0;
                    BeatOrdersDB beatOrdersDB = new BeatOrdersDB(mContext);
                    OEDataRow beatOrderRow = beatOrdersDB.select(RetailerProductStockDB.getStockActivityMID(mContext, cartobj.retailerObject.getInt("id"), cartobj.beatplanid, cartobj.beatscheduleid, false, false));

                    if (beatOrderRow != null && beatOrderRow.hasField("id")) {
                        activityId = beatOrderRow.getInt("id");
                    }

                    vals.put("activity_id", activityId);
                    new RetailerProductStockDB(mContext).create(vals);

                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void showCustomerUpdatePopup(final Context context) {

    }
}
