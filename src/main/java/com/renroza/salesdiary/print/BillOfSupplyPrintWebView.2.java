package com.renroza.salesdiary.print;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.sync.ODomain;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.concurrent.Callable;

/**
 * Fragment that renders a bill of supply in a WebView and offers PDF sharing, image sharing and
 * printing of that page from its menu.
 */
public class BillOfSupplyPrintWebView extends BaseFragment {

    WebView browser;
    ByteArrayOutputStream byteArrayOutputStream;
    OEDataRow tempDistRow;
    String supplierImage = "";
    String companylogo = "";
    // Fallback image returned when the QR code cannot be generated
    String qrCodeForPrint = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mP8/wUAAvgB9ao4KKIAAAAASUVORK5CYII=";
    OEDataRow distributorRow = null;
    OEDataRow retailerRow = null;
    int supplierID = 0;
    private String DBtype = "";
    Context context;
    String invoicenumber;
    int distid;

    /**
     * Encodes DocNo as a 300x300 QR code with UTF-8 text and a 4-module quiet zone. It returns
     * bare Base64 PNG data with no data-URI prefix, so the caller adds one. Base64.DEFAULT inserts
     * line breaks into the result. On a WriterException it returns qrCodeForPrint instead.
     */
    private String GenerateBase64QRCode(String DocNo) {
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 4);
            BitMatrix bitMatrix = multiFormatWriter.encode(DocNo, BarcodeFormat.QR_CODE, 300, 300,hints);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            String base64Str = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
            return base64Str;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return qrCodeForPrint;
    }

    private void setAdditionalMenuItems() {
        initMenuFragment();
        AddMenuButton("Share PDF", R.drawable.ic_picture_as_pdf_white_24dp, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // An empty invoice number is replaced in the field itself, so later actions
                    // see the "BOS-" value.
                    if(invoicenumber.equalsIgnoreCase("")){
                        invoicenumber = "BOS-"+retailerRow.getString("code");
                    }
                    PrintHelper.createPDF(context, browser, invoicenumber);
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
                    // The print job name joins the retailer code with the current invoice number
                    // field.
                    String jobName = "BOS-"+retailerRow.getString("code")+"-"+invoicenumber;
                    PrintHelper.printHTML(context, browser, jobName);
                    closeMenuFragment();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Collects images before building the HTML. The company partner's image is read first, then
     * the distributor row, then the supplier image.
     */
    private void createHTMLNew(){
        byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            ResCompanyDB db = new ResCompanyDB(context);
            // Only the first company row is used. If the list is empty or the lookup fails, the
            // exception is caught and companylogo keeps its prior value.
            OEDataRow row = (OEDataRow) db.select().get(0);
            int partner_id = row.getM2ORecord("partner_id").getID();
            SupplierDB supplierDB = new SupplierDB(context);
            OEDataRow companyPartnerRow = supplierDB.select(partner_id);
            if (companyPartnerRow.hasField("image")) {
                String imgStr = companyPartnerRow.getString("image");
                Bitmap icon_bitmap = Base64Helper.getBitmapImage(context, imgStr);
                if (icon_bitmap != null) {
                    // A new stream holds only this image's bytes. Reusing the stream would append
                    // them to earlier contents.
                    byteArrayOutputStream = new ByteArrayOutputStream();
                    icon_bitmap.compress(Bitmap.CompressFormat.PNG, 80,
                            byteArrayOutputStream);
                    byte[] byte_arr_company = byteArrayOutputStream
                            .toByteArray();
                    // Flag 0 is Base64.DEFAULT. The prefix turns the PNG bytes into an inline data
                    // URI.
                    companylogo = "data:image/png; base64,"
                            + Base64.encodeToString(byte_arr_company, 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            distributorRow = new DistributorDB(context).select(distid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without a supplier image, load it from the server first, then build the HTML
        if (supplierImage.equalsIgnoreCase("")) {
            tempDistRow = new OEDataRow();
            try {
                OEDatabase db;
                // DBtype selects the table for supplierID. Any unrecognised value falls back to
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

                final OEDatabase finalDb = db;
                // The first callable loads the supplier record from the server. The second then
                // re-selects the local row, so it sees whatever that load stored.
                BaseFragment.PerformAsyncTask(getActivity(), "Loading image . . .",
                        new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                ODomain domain = new ODomain();
                                domain.add("id", "=", tempDistRow.getInt("id"));
                                OEHelper oe = finalDb.getOEInstance();
                                try {
                                    // A failed server load is only logged. The next step still
                                    // runs and reads the current local row.
                                    oe.LazyLoadFromServer(domain, null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }
                        }, new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                try {
                                    if (tempDistRow != null) {
                                        OEDataRow tdistRow = finalDb
                                                .select(tempDistRow.getInt("id").intValue());
                                        tempDistRow.put("image",
                                                tdistRow.getString("image"));
                                        tempDistRow.put("image_path",
                                                tdistRow.getString("image_path"));

                                        // Values of 100 characters or fewer count as no image. A
                                        // usable supplier image replaces the company logo set
                                        // earlier.
                                        if (null != tempDistRow.getString("image")
                                                && tempDistRow.getString("image").length() > 100) {
                                            supplierImage = tdistRow.getString("image");

                                            final String image_to_render = supplierImage;

                                            Bitmap icon_sup_bitmap = Base64Helper.getBitmapImage(context, image_to_render);
                                            byteArrayOutputStream = new ByteArrayOutputStream();
                                            icon_sup_bitmap.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);
                                            byte[] byte_arr_dist = byteArrayOutputStream
                                                    .toByteArray();
                                            companylogo = "data:image/png; base64,"
                                                    + Base64.encodeToString(byte_arr_dist, 0);
                                        } else {
                                            Toast.makeText(context, "Logo not available for print.", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(context, "Logo not available for print.", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The HTML is built whether or not an image was found, so the page
                                // always renders after the load attempt.
                                constructHTMLNew();
                                return null;
                            }
                        });

            } catch (Exception e) {
                e.printStackTrace();
                // If the setup fails before the load task starts, the HTML is built directly so
                // the page still appears.
                constructHTMLNew();
            }
        } else {
            // A supplier image is already present, so no server load is needed.
            constructHTMLNew();
        }
    }
}
