package com.renroza.salesdiary.combo_cart;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.RetailerStock.RetailerProductStockDB;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import org.json.JSONObject;

public class ComboCartPopup {

    Context mContext;
    ComboCartObject cartobj;
    public PopupWindow cartPopupWindow;
    String fetchedOTP = "";

    private boolean hasErrors(String cartComments) {
        if (cartobj.comments.equalsIgnoreCase("failed")) {
            BaseFragment.ShowAlertDialog(mContext, "Config Error", "Kindly perform master sync and try again or Contact Admin/support team.", new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    AppScope scope = new AppScope(mContext);
                    MainActivity main = scope.main();
                    main.setOnBackPressed(null, null);
                    main.onBackPressed();
                    sweetAlertDialog.dismissWithAnimation();
                    cartPopupWindow.dismiss();
                }
            });
            return true;
        } else if (cartobj.comments.equalsIgnoreCase("OutletCashLimit")) {
            List<OEDataRow> aData = new ArrayList<>();
            try {
                aData = new ApplicationDB(mContext).select();
            } catch (Exception e) {
                e.printStackTrace();
            }
            double outletCashLimit = aData.size() > 0 && aData.get(0).hasField("outlet_cash_limit") && aData.get(0).getDouble("outlet_cash_limit") > 0 ? aData.get(0).getDouble("outlet_cash_limit") : 0;
            String msgTxt = "Cannot collect payment more than " + outletCashLimit + " in Cash " + LabelConfigModel.Retailer;
            BaseFragment.ShowAlertDialog(mContext, "Outlet Cash Limit", msgTxt, new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismissWithAnimation();
                }
            });
            return true;
        } else if (cartobj.comments.equalsIgnoreCase("PendingManualScheme")) {
            int aSchemeCount = cartobj.qualifiedManualSchemesData.size() + cartobj.qualifiedVPSManualSchemesData.size();
            if (aSchemeCount > 0) {
                String msgTxt = "You have " + aSchemeCount + " scheme(s) eligible for this order. Kindly apply them before you can proceed with placing this order.";
                BaseFragment.ShowAlertDialog(mContext, "Schemes not applied!", msgTxt, new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                        cartobj.comments = "";
                    }
                });
                return true;
            }
        } else if (cartobj.comments.equalsIgnoreCase("OutletCreditLimit")) {
            String aTitle = LabelConfigModel.Retailer + " Credit Limit";
            if (cartobj.type.equalsIgnoreCase("P")) {
                aTitle = LabelConfigModel.SupplierLabel + " Credit Limit";
            }
            BaseFragment.ShowAlertDialog(mContext, aTitle, "Cannot Place Order more than Credit Limit", new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismissWithAnimation();
                }
            });
            return true;
        } else if (cartobj.comments.equalsIgnoreCase("CheckAutoReconcileCredit")) {
            BaseFragment.ShowAlertDialog(mContext, "Auto Reconcile Error", "Cannot Place Return Order more than Normal Sale Order", new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismissWithAnimation();
                }
            });
            return true;
        } else if (cartobj.comments.equalsIgnoreCase("vansale")) {
            BaseFragment.ShowAlertDialog(mContext, "Van sale record missing.", "Kindly start Vansale or Perform master sync and try again or Contact Admin/support team.", new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    AppScope scope = new AppScope(mContext);
                    MainActivity main = scope.main();
                    main.setOnBackPressed(null, null);
                    main.onBackPressed();
                    sweetAlertDialog.dismissWithAnimation();
                    cartPopupWindow.dismiss();
                }
            });
            return true;
        } else if (cartobj.comments.equalsIgnoreCase("einvoice_failed")) {
            BaseFragment.ShowAlertDialog(mContext, "Einvoice Error", "Kindly check outlet details like GSTIN,Pincode,etc or Contact support team.", new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    AppScope scope = new AppScope(mContext);
                    MainActivity main = scope.main();
                    main.setOnBackPressed(null, null);
                    main.onBackPressed();
                    sweetAlertDialog.dismissWithAnimation();
                    cartPopupWindow.dismiss();
                }
            });
            return true;
        } else if (cartobj.comments.equalsIgnoreCase("territoryID")) {
            BaseFragment.ShowAlertDialog(mContext, "Territory Sync Error", "Kindly perform master sync and try again or Contact Admin/support team.", new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    AppScope scope = new AppScope(mContext);
                    MainActivity main = scope.main();
                    main.setOnBackPressed(null, null);
                    main.onBackPressed();
                    sweetAlertDialog.dismissWithAnimation();
                    cartPopupWindow.dismiss();
                }
            });
            return true;
        } else if (cartobj.comments.contains("tax")) {
            BaseFragment.ShowAlertDialog(mContext, "Tax Missing", cartobj.comments.split("\\+")[1] + "\nKindly Discard Order and try again, or contact Admin/support team.", new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    AppScope scope = new AppScope(mContext);
                    MainActivity main = scope.main();
                    main.setOnBackPressed(null, null);
                    main.onBackPressed();
                    sweetAlertDialog.dismissWithAnimation();
                    cartPopupWindow.dismiss();
                }
            });
            return true;
        } else if (cartobj.comments.contains("order_error")) {
            cartPopupWindow.dismiss();
            AppScope scope = new AppScope(mContext);
            MainActivity main = scope.main();
            main.setOnBackPressed(null, null);
            main.onBackPressed();
            BaseFragment.ShowAlertDialog(mContext, "Order Error", "Kindly Discard Order and try again, or contact Admin/support team.", new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismissWithAnimation();
                }
            });
            return true;
        } else if (cartobj.comments.contains("Order Edit")) {
            cartPopupWindow.dismiss();
            AppScope scope = new AppScope(mContext);
            MainActivity main = scope.main();
            main.setOnBackPressed(null, null);
            main.onBackPressed();
            BaseFragment.ShowAlertDialog(mContext, "Can not edit order.", "This order can not be modified, Kindly contact support team.", new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismissWithAnimation();
                }
            });
            return true;
        } else if (cartobj.comments.contains("Order type mismatch")) {
            cartPopupWindow.dismiss();
            AppScope scope = new AppScope(mContext);
            MainActivity main = scope.main();
            main.setOnBackPressed(null, null);
            main.onBackPressed();
            String aType = "Order";
            if (cartobj.type.equalsIgnoreCase("S")) {
                aType = LabelConfigModel.SecondaryNewOrder;
            } else if (cartobj.type.equalsIgnoreCase("P")) {
                aType = LabelConfigModel.PrimaryPlaceOrder;
            } else if (cartobj.type.equalsIgnoreCase("T")) {
                aType = LabelConfigModel.TertiaryNewOrder;
            }
            BaseFragment.ShowAlertDialog(mContext, "Can not edit " + aType + ".", aType + " type mismatch. Kindly remove the different type items or place a new " + aType + ".", new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismissWithAnimation();
                }
            });
            return true;
        } else if (cartobj.comments.contains("Compute Price")) {
            cartPopupWindow.dismiss();
            AppScope scope = new AppScope(mContext);
            MainActivity main = scope.main();
            main.setOnBackPressed(null, null);
            main.onBackPressed();
            BaseFragment.ShowAlertDialog(mContext, "Something went wrong.", "Error during computing price. Kindly exit and place the " + LabelConfigModel.SecondaryPlaceOrder + " again.", new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismissWithAnimation();
                }
            });
            return true;
        } else if (cartobj.comments.contains("Unscheduled Order")) {
            cartPopupWindow.dismiss();
            AppScope scope = new AppScope(mContext);
            MainActivity main = scope.main();
            main.setOnBackPressed(null, null);
            main.onBackPressed();
            BaseFragment.ShowAlertDialog(mContext, "No Beat Schedule found.", "Error during fetching schedule or No schedule available. Kindly create schedule and try again.", new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismissWithAnimation();
                }
            });
            return true;
        } else if (cartobj.comments.contains("Territory ID")) {
            cartPopupWindow.dismiss();
            AppScope scope = new AppScope(mContext);
            MainActivity main = scope.main();
            main.setOnBackPressed(null, null);
            main.onBackPressed();
            BaseFragment.ShowAlertDialog(mContext, "No Territory found.", "Error during fetching territory or No Territory available. Kindly cehck territory and try again.", new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismissWithAnimation();
                }
            });
            return true;
        } else if (cartobj.comments.contains("Delivery Initialisation")) {
            cartPopupWindow.dismiss();
            AppScope scope = new AppScope(mContext);
            MainActivity main = scope.main();
            main.setOnBackPressed(null, null);
            main.onBackPressed();
            BaseFragment.ShowAlertDialog(mContext, "Delivery Initialisation Error.", "Error during intitalising for Delivery. Kindly check with support team.", new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismissWithAnimation();
                }
            });
            return true;
        } else if (cartobj.comments.contains("Delivery Computation")) {
            cartPopupWindow.dismiss();
            AppScope scope = new AppScope(mContext);
            MainActivity main = scope.main();
            main.setOnBackPressed(null, null);
            main.onBackPressed();
            BaseFragment.ShowAlertDialog(mContext, "Delivery Computation Error.", "Error during computing for Delivery. Kindly check with support team.", new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismissWithAnimation();
                }
            });
            return true;
        } else if (cartobj.comments.contains("Delivery Updates")) {
            cartPopupWindow.dismiss();
            AppScope scope = new AppScope(mContext);
            MainActivity main = scope.main();
            main.setOnBackPressed(null, null);
            main.onBackPressed();
            BaseFragment.ShowAlertDialog(mContext, "Delivery Updates Error.", "Error during updating Delivery. Kindly check with support team.", new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismissWithAnimation();
                }
            });
            return true;
        }

        return false;
    }

    private void updateRetailerStock() throws Exception {
        for (OEDataRow dataRow : cartobj.cartItemList) {
            try {
                if (dataRow.getInt("product_uom_qty") > 0) {
                    OEValues aValues = new OEValues();
                    aValues.put("retailer_id", cartobj.retailerObject.getInt("id"));
                    aValues.put("product_id", dataRow.getInt("product_id"));
                    double aQuantity = 0;
                    if (cartobj.type.equalsIgnoreCase("T")) {
                        aQuantity = dataRow.getDouble("product_uom_qty") * -1;
                    } else if (cartobj.type.equalsIgnoreCase("S")) {
                        aQuantity = dataRow.getDouble("product_uom_qty");
                    }
                    OEDataRow aProdData = new ProductsDB(mContext).select(dataRow.getInt("product_id"));
                    ProductUomDB aProdUOMDB = new ProductUomDB(mContext);
                    OEDataRow aSelectedUom = aProdUOMDB.select(dataRow.getInt("product_uom"));
                    OEDataRow aDefaultUom = aProdUOMDB.select(aProdData.getM2ORecord("uom_id").getID());
                    double aBaseQty;
                    if (aDefaultUom.getString("uom_type").equalsIgnoreCase("bigger")) {
                        aBaseQty = aQuantity * aSelectedUom.getDouble("factor_inv") / aDefaultUom.getDouble("factor_inv");
                    } else {
                        aBaseQty = aQuantity * (aDefaultUom.getDouble("factor_inv") * aSelectedUom.getDouble("factor_inv"));
                    }
                    List<OEDataRow> stock = new RetailerProductStockDB(mContext).selectRaw("retailer_id = " + cartobj.retailerObject.getInt("id") + " AND product_id = " + dataRow.getInt("product_id"), " ORDER BY stock_date desc");
                    if (stock.size() > 0 && stock.get(0).getDouble("quantity") > 0) {
                        aValues.put("quantity", stock.get(0).getDouble("quantity") + aBaseQty);
                    } else {
                        aValues.put("quantity", aBaseQty);
                    }
                    aValues.put("stock_date", OEDate.getDate());
                    aValues.put("uom_id", dataRow.getInt("product_uom"));
                    OEDataRow record = new BeatOrdersDB(mContext).select(RetailerProductStockDB.getStockActivityMID(mContext, cartobj.retailerObject.getInt("id"), cartobj.beatplanid, cartobj.beatscheduleid, false, false));
                    int activity_id = record != null && record.hasField("id") ? record.getInt("id") : 0;

                    aValues.put("activity_id", activity_id);
                    new RetailerProductStockDB(mContext).create(aValues);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void otpAsyncCall(Context mContext, String contactNumber) {
        BaseFragment.PerformAsyncTask(mContext, "Generating OTP . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                try {
                    RetailerDB retailerDB = new RetailerDB(mContext);
                    OdooSyncResponse obj = new OdooSyncResponse();
                    JSONObject aCred = new JSONObject();
                    aCred.put("mobile", contactNumber);
                    aCred.put("type", "POD");
                    obj = retailerDB.callMethod("generateCustomOTP", aCred, obj);
                    JSONObject jresult = obj.get().result;
                    fetchedOTP = jresult.getString("otp");
                } catch (Exception e) {
                    e.printStackTrace();

                }
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                return null;
            }
        });
    }

    private String performStockCheck(Context context, List<OEDataRow> cartItemList) {
        try {
            for (OEDataRow dataRow : cartItemList) {
                OEDataRow aTerritoryProdData = new OEDataRow();
                OEDataRow aProdData = new OEDataRow();
                if (!dataRow.getString("type").equalsIgnoreCase("return")) {
                    List<OEDataRow> aTerritoryItemList = new TerritoryProductDB(context).selectRaw("territory_id = " + cartobj.territory_id + " and product_id = " + dataRow.getInt("product_id"));
                    aProdData = new ProductsDB(context).select(dataRow.getInt("product_id"));
                    if (aTerritoryItemList.size() == 1) {
                        aTerritoryProdData = aTerritoryItemList.get(0);
                    }
                    OEDataRow aSelectedUom = new ProductUomDB(context).select(dataRow.getInt("product_uom"));
                    if ((dataRow.getInt("product_uom_qty") * aSelectedUom.getFloat("factor_inv")) > aTerritoryProdData.getInt("total_quantity")) {
                        return "Available stock of " + aProdData.getString("name") + " is only " + Math.round(aProdData.getInt("avail_qty") / aProdData.getFloat("factor_inv")) + " " + aProdData.getString("default_uom_name");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "Failed to add product to cart!!!";
        }
        return "";
    }


    private boolean splitImage(Bitmap bitmap, String message) {
        ArrayList<Bitmap> chunkedImages = new ArrayList<Bitmap>();
        int rows, cols;
        int chunkHeight, chunkWidth;

        //Scaling the original bitmap
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);

        //Finding no.of rows and columns for the crop
        rows = cols = 2;

        chunkHeight = bitmap.getHeight() / rows;
        chunkWidth = bitmap.getWidth() / cols;

        int yCoord = 0;
        for (int x = 0; x < rows; x++) {
            int xCoord = 0;
            for (int y = 0; y < cols; y++) {
                chunkedImages.add(Bitmap.createBitmap(scaledBitmap, xCoord, yCoord, chunkWidth, chunkHeight));
                xCoord += chunkWidth;
            }

            yCoord += chunkHeight;
        }
        int aCount = 0;
        int aIndex = 0;
        for (Bitmap bmap : chunkedImages) {
            aCount += verifyImage(bmap, aIndex, message);
            aIndex++;
        }
        return aCount == 3 ? true : false;
    }

    private int verifyImage(Bitmap bmp, int aIndex, String message) {
        QRCodeReader reader = new QRCodeReader();
        //create a bitmap pixels array
        int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
        //get pixels from bitmap
        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());

        // create RGBLuminance source
        RGBLuminanceSource source = new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), pixels);

        // prepare the binary image for the decoder
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
        int aMatched = 0;
        // get the decoder result from binary image
        Result result = null;
        try {
            result = reader.decode(binaryBitmap);
            if (result != null) {
                String qrData = result.getText();
                // a chunk counts only when it holds the expected message
                if (qrData.equalsIgnoreCase(message)) {
                    Toast.makeText(mContext, qrData, Toast.LENGTH_SHORT).show();
                    aMatched = 1;
                }
                Log.d("QR Data " + aIndex, qrData);
            }
        } catch (NotFoundException | ChecksumException | FormatException e) {
            Log.d("QR Data " + aIndex, e.toString());
            e.printStackTrace();
        }
        return aMatched;
    }
}
