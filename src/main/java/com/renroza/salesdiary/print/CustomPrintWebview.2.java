package com.renroza.salesdiary.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.distributor.SupplierDB;
import com.renroza.salesdiary.distributorcontacts.DistributorContactDB;
import com.renroza.salesdiary.master.ResCompanyDB;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.FileHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Hashtable;
import java.util.concurrent.Callable;

// Fragment that builds an invoice as HTML in a webview and shares or prints it.
public class CustomPrintWebview extends BaseFragment {

    Context context;
    WebView browser;
    OEDataRow retailerRow = null;
    String invoicenumber;
    int distid;
    OEDataRow distributorRow = null;
    int supplierID = 0;
    private String DBtype = "";
    String companylogo = "";
    ByteArrayOutputStream byteArrayOutputStream;
    OEDataRow tempDistRow;

    /**
     * Encodes id as a 300x300 QR PNG and returns it as Base64 text. On WriterException it returns
     * a fixed fallback string, so callers always get a non-null value.
     */
    public static String GenerateBase64QRCode(String id) {
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            // Getting hints, to be encoded in the QRCode
            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            // UTF-8 lets ids with non-ASCII characters encode, and the margin keeps a 4-module
            // quiet zone around the code.
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 4);

            BitMatrix bitMatrix = multiFormatWriter.encode(id, BarcodeFormat.QR_CODE, 300, 300, hints);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
            //Get Base64 string for QR Code image
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] imageBytes = baos.toByteArray();
            // DEFAULT inserts line breaks into long output.
            String imageString = Base64.encodeToString(imageBytes, Base64.DEFAULT);
            return imageString;
        } catch (WriterException e) {
            e.printStackTrace();
            //Fallback image returned when encoding fails
            return "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mP8/wUAAvgB9ao4KKIAAAAASUVORK5CYII=";
        }
    }

    /**
     * Returns null when encoding fails, so callers must check the result before using the bitmap.
     */
    public static Bitmap GenerateQRCode(String id) {
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            // Getting hints, to be encoded in the QRCode
            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 4);

            BitMatrix bitMatrix = multiFormatWriter.encode(id, BarcodeFormat.QR_CODE, 300, 300, hints);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);

            //Compress to JPEG; the stream is not used further
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void setAdditionalMenuItems() {
        initMenuFragment();

        // Each menu action closes the menu only after it succeeds. If it throws, the error is
        // logged and the menu stays open.
        AddMenuButton("Share PDF", R.drawable.ic_picture_as_pdf_white_24dp, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    PrintHelper.createPDF((context), browser, invoicenumber);
                    closeMenuFragment();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        AddMenuButton("Share Image", R.drawable.ic_image_white_24dp, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    PrintHelper.shareResultAsImage(context, browser);
                    closeMenuFragment();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        AddMenuButton("Print", R.drawable.ic_print_white_24dp, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // For example, code "R12" and invoice "1005" give the job name "INV-R12-1005".
                    // retailerRow must be set before Print is tapped, or the click does nothing.
                    String jobName = "INV-" + retailerRow.getString("code") + "-" + invoicenumber;
                    PrintHelper.printHTML(context, browser, jobName);
                    closeMenuFragment();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds the logo, then the HTML. The company partner image becomes the default logo, and a
     * local image for the selected row replaces it.
     */
    private void createHTMLNew() {
        byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            ResCompanyDB resCompanyDB = new ResCompanyDB(context);
            // Only the first company row is used. If the table is empty this throws, the error is
            // logged, and companylogo keeps its previous value.
            OEDataRow comp = (OEDataRow) resCompanyDB.select().get(0);
            final SupplierDB supplierDB = new SupplierDB(context);
            OEDataRow partner = supplierDB.select(comp.getM2ORecord("partner_id").getID());
            if (partner.hasField("image")) {
                String path = partner.getString("image");
                Bitmap bmp = Base64Helper.getBitmapImage(context, path);
                // If the image cannot be turned into a bitmap, the previous logo is kept.
                if (bmp != null) {
                    byteArrayOutputStream = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);
                    companylogo = "data:image/png; base64," + Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            DistributorDB distributorDB = new DistributorDB(context);
            // If this fails, it is only logged and the build continues.
            distributorRow = distributorDB.select(distid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Starts as an empty row. If a select below throws before assigning, the catch still
        // builds the HTML with a non-null row.
        tempDistRow = new OEDataRow();

        try {
            final OEDatabase db;
            // Any DBtype other than contact or supplier, including empty, reads from
            // DistributorDB.
            if (DBtype.equalsIgnoreCase("distributor")) {
                db = new DistributorDB(mContext);
                tempDistRow = db.select(supplierID);
            } else if (DBtype.equalsIgnoreCase("contact")) {
                db = new DistributorContactDB(mContext);
                tempDistRow = db.select(supplierID);
            } else if (DBtype.equalsIgnoreCase("supplier")) {
                db = new SupplierDB(mContext);
                tempDistRow = db.select(supplierID);
            } else {
                db = new DistributorDB(mContext);
                tempDistRow = db.select(supplierID);
            }

            // When a local image path is already on the row, the HTML is built right away on this
            // thread.
            if (tempDistRow.hasField("image_local_path")) {
                // Image paths are relative to the app's external "salesdiary" folder.
                final File imgFile = new File(context.getExternalFilesDir("salesdiary") + "/" + (tempDistRow.getString("image_local_path")));
                if (imgFile.exists()) {

                    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    byteArrayOutputStream = new ByteArrayOutputStream();
                    myBitmap.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);
                    companylogo = "data:image/png; base64," + Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
                }
                constructHTMLNew(tempDistRow);
            } else {
                // No local image yet: fetch it in the background, reload the row, then build the HTML
                BaseFragment.PerformAsyncTask(getActivity(), "Loading image . . .", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        try {
                            FileHelper.fetchImage(context, db, tempDistRow);
                            // The row is selected again after the fetch, so the second step reads
                            // the stored values as they are now. This uses the same DBtype mapping
                            // as above.
                            if (DBtype.equalsIgnoreCase("distributor")) {
                                OEDatabase db = new DistributorDB(mContext);
                                tempDistRow = db.select(supplierID);
                            } else if (DBtype.equalsIgnoreCase("contact")) {
                                OEDatabase db = new DistributorContactDB(mContext);
                                tempDistRow = db.select(supplierID);
                            } else if (DBtype.equalsIgnoreCase("supplier")) {
                                OEDatabase db = new SupplierDB(mContext);
                                tempDistRow = db.select(supplierID);
                            } else {
                                OEDatabase db = new DistributorDB(mContext);
                                tempDistRow = db.select(supplierID);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        try {
                            // The Toast is shown only when the reselect left no row. A row without
                            // an image path still builds silently with the current logo.
                            if (tempDistRow != null) {
                                if (tempDistRow.hasField("image_local_path")) {
                                    final File imgFile = new File(context.getExternalFilesDir("salesdiary") + "/" + (tempDistRow.getString("image_local_path")));
                                    if (imgFile.exists()) {

                                        Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                                        byteArrayOutputStream = new ByteArrayOutputStream();
                                        myBitmap.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);
                                        companylogo = "data:image/png; base64," + Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
                                    }
                                }
                            } else {
                                Toast.makeText(context, "Logo not available for print.", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        constructHTMLNew(tempDistRow);
                        return null;
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // The HTML is still built on failure, using whatever tempDistRow held when the error
            // occurred.
            constructHTMLNew(tempDistRow);
        }
    }
}
