package com.renroza.salesdiary.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.Toast;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.distributor.SupplierDB;
import com.renroza.salesdiary.distributorcontacts.DistributorContactDB;
import com.renroza.salesdiary.master.ResCompanyDB;
import com.renroza.salesdiary.orders.OrdersGalleryDB;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.FileHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import org.json.JSONObject;

/**
 * Builds printable invoice HTML. createHTMLNew gathers the company logo, delivery
 * verification details and signature image, then chooses the distributor or supplier
 * record and calls constructHTMLNew.
 */
public class InvoicePrintWebView extends BaseFragment {

    Context context;

    String supplierImage = "";
    OEDataRow tempDistRow;
    ByteArrayOutputStream byteArrayOutputStream;
    String companylogo = "";

    private OEDataRow orderObj;

    int distid;

    /**
     * HTML img fragment for proof of delivery. It stays "" unless config_json marks the delivery
     * as verified.
     */
    String deliverySign = "";
    String VerificationMode = "";

    OEDataRow distributorRow = null;
    OEDataRow retailerRow = null;
    int supplierID = 0;
    /**
     * Chooses which table supplierID is read from: distributor, contact or supplier, with anything
     * else treated as distributor.
     */
    private String DBtype = "";

    /**
     * Fills companylogo, VerificationMode and deliverySign, picks the record whose data heads the
     * invoice, and hands it to constructHTMLNew. That happens directly or, when the record's image
     * must first be fetched, after the async task.
     */
    private void createHTMLNew() {
        // The stream is created before any lookup because the record-image steps call reset() on
        // it even when the company logo block fails.
        byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            // Only the first company row is used, and its partner is looked up in SupplierDB. An
            // empty table or any other error is only logged, and companylogo stays "".
            OEDataRow res_company_row =  new ResCompanyDB(context).select().get(0);
            OEDataRow row = new SupplierDB(context).select(res_company_row.getM2ORecord("partner_id").getID());
            if (row.hasField("image")) {
                String image = row.getString("image");

                Bitmap uploadBitmap = Base64Helper.getBitmapImage(context, image);
                if (uploadBitmap != null) {
                    byteArrayOutputStream = new ByteArrayOutputStream();
                    // PNG is lossless, so Bitmap.compress ignores the quality value 80 for this
                    // format.
                    uploadBitmap.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);

                    companylogo = "data:image/png; base64," + Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        try{
            // Only pod.delivery_verified == true with type "otp" or "signature" fills
            // VerificationMode and deliverySign. Any other shape leaves both "", and parse errors
            // are swallowed by the catch below so printing still goes on.
            if(orderObj.hasField("config_json")){
                JSONObject jsonObject = new JSONObject(orderObj.getString("config_json"));

                if(jsonObject.has("pod")){
                    jsonObject = jsonObject.getJSONObject("pod");
                    if(jsonObject.has("delivery_verified") && jsonObject.getBoolean("delivery_verified")){
                        if(jsonObject.has("type")){
                            if(jsonObject.getString("type").equalsIgnoreCase("otp")){
                                String name = "", mobile = "";
                                // The name prefers ref, then name, skipping empty strings; the
                                // contact prefers mobile, then phone. When none is set, an empty
                                // value is printed after the label.
                                if(retailerRow.hasField("ref").booleanValue() && !retailerRow.getString("ref").equalsIgnoreCase(""))
                                    name = retailerRow.getString("ref");
                                else if(retailerRow.hasField("name").booleanValue() && !retailerRow.getString("name").equalsIgnoreCase(""))
                                    name = retailerRow.getString("name");
                                else
                                    name = "";

                                if(retailerRow.hasField("mobile").booleanValue() && !retailerRow.getString("mobile").equalsIgnoreCase(""))
                                    mobile = retailerRow.getString("mobile");
                                else if(retailerRow.hasField("phone").booleanValue() && !retailerRow.getString("phone").equalsIgnoreCase(""))
                                    mobile = retailerRow.getString("phone");
                                else
                                    mobile = "";

                                VerificationMode = "Proof of Delivery : <br><br> Verified via OTP <br><br> Recipient Name : " + name +"<br> Recipient Contact : "+ mobile ;
                                // OTP deliveries carry no captured signature, so a fixed embedded
                                // image is placed in the signature slot.
                                deliverySign = "<img class = \"digitalSign\" src = \"data:image/png; base64,iVBORw0KGgoAAAANSUhEUgAAALEAAADLCAYAAAAhkHJiAAAABGdBTUEAALGPC/xhBQAAAAFzUkdCAK7OHOkAAAAgY0hSTQAAeiYAAICEAAD6AAAAgOgAAHUwAADqYAAAOpgAABdwnLpRPAAAAAZiS0dEAAAAAAAA+UO7fwAAAAlwSFlzAAAASAAAAEgARslrPgAAEixJREFUeNrt3WmYZFV9B+C3qnvYiYA4ICggUaIGY/QRcGFVicHoExKNCqLgAsgqoqgBpvt2zyC7ioAoq7LJkrAJuIAyoigERFYXJAi4DSFssgzDdNfNh9MThmF6qapbdW91/9+P3VWnzoHf3D51VkIIIYQQQgghhBBCCCHMZLWyKxDCuDIrqlvRxh63i3y8l9XLrmcIy5V5sZo3qqlPFGDoL7uuITzHXHWj3oQ3yF2qz2OTvSVCHKojs4pRH8RrcLLMvVN5W4Q4VENmIxyIDTEgc8dU3xohDuXK1LEtDsEs7C9zazNFxBe7UJ7M6tgTp2A1HCRzS7PFxBBbKEfmZfgcPoTfYG+Z61spKroTobsyfdgac6RuxG1SF6KlABMhDt2UWVV68n4aL8cdOEjup+0UG92J0B2ZDfEZ7IrVcZea/eWukmm0U3Q8iUNnzVXTsKXcIXg7+nCP1B9uO8BEiEMnDVnJqA9IgX3l2E/vx4C6yw20H2CiOxE6ZchL5A7Ax7DG2E8X4PM4R2akqI+KJ3EoXmYzuTnYwbMZexDDOLfIABMhDkUa1i+341j/9++X+s0jOELdGQYsLvpjI8ShGEPW0rAHPoXZS/3mcRyJEw1Y1ImPjhCH9mU2kTsIH8TKS/3mCXxZnxPM6UyAiRCHdgyra9hK6uu+RRo+W+JpfFWfY8zxZCerESEOrRm2qob34VBsvMxvF+M0HGGOv3S6KhHi0LxhszUciI/jhcv8toHz1Mw16JFuVCfGiUNzhmwiNxc7YoVlftvARdKSynu7VaUIcZiatHh9O2RS/3fZ7OT4jpoDDPptN6sWIQ6TO9wsi+wk7b7YZJxXXadmH4PN7cooQoQ4TGzYmhr2wSex9jivugmflLW3pLJVEeIwviEbj82+7YyVxnnVndhP5pqyqhmjE2H5MpvLZXiH8fdi3oeD5eaXWdUIcXiuTL+ad8kN4e8meOUf1Rwsd7mhiU/o6bQIcXhWZhXsIjeA9Sd45cMYwgVFLGpvV4Q4JEPWlNsHB3j+BMbSFuJYdWcZKHZJZasixGHJAvZDsJvxv8CR1kOcpOZEA54uu9pLRIhnuiGvGev/vtvEeViM83CMwckP+eumGGKbqY5Qs8hb5I7Am02ehSvHJjPuLbvqy4oQz0SZFdT8k9zh+JspvOM67ClzZ9lVX57oTsw0Q1aW+/BYH/ilU3jHbWo+Z7CaASZCPLNkVpXbFweZeARiiXtwkEY508lTFSGeKTIvxGext3QC5WQewBx1VxsodzJjMhHimSCzHgaxC1aZwjsew7FqLi7qgJNOihBPd0M2GvsC9x7pEOvJLMbp+JpBC8uu/lTE6MR0lnktviAdYjKV/9c5zlO3vwH/W3b1pypCPF1ltsDR2KqJd/1AOuz6rrKr34wI8XQzT82obeSOxeubeOct2Kudw67L0td+EaEyBtXldsCxnnuM1GTuw4GyctcFtyq+2E0XQ2rYQe4Yzx6jOhUPSf3mq8puQqsixNNBNnaQXwrjK5p450Icp883zanGsspWxBVgvS7Tj51wlOYCPIqzcHwnz0nrhghxLztCn7SJ8wt4WZPvvkbNkTKPlt2MdsXoRK8atqKG3aSZuBc3+e47sIfMz8puRhGiT9yLMiuOnQV8qOeeBTwVD6gZNjg9Akx0J3rPkH7pGq05mg/w0zhWn0vLbkaR4kncS4atoGFXaafxi5p892J8E6c41DNlN6VI8STuFZl+DbtIfeB1m3x3jquZHl/klhVf7HpBug/5/dLdFy9poYQ78RGZG8tuSidEd6Lq0jjwv0nDaK0EeAEOma4BJroT1ZbOBN4R87BhCyU8gePUfa/spnRShLiq5qqreScO9/w7MaYix8XqTq7SQSedEH3iKpqnbtT2cl/Cq1os5Xrs2mtrg1sRfeIqGrG59ARuNcB/wFy6e+1AWaI7UTVDXi3tyHhdiyU8hS/jKlm1dykXJZ7EVTLk5XJfxJYtljCCc9Sd1ok7lKsqnsRVMWw9ucPw9jZKuUHN0Qam34TGRCLEVZBZS8Mw/lXrW8Z+rybr9vVbVRAhLltmTRwsXe7davfuMWlR/Pyym1OGCHGZMitLx0rtbuLDrScyigvVnG2wd7cYtSNCXJZ5+qRjpT6Dv2qjpJtxpMGZ1Q9eWoS4DINqRuwgLWpfo42SFmCezN1lN6lMEeIy1G0mrYfYoI1SnsGp0hLLGS1C3G1D/nrsgL/XtlFKLp0TcZLMU2U3qWwR4m4aMltuENu0WdI9+ILMn8puUhVEiLsls5rcAXiv9o4PWzKtfEPZTaqKCHE3HKYfH8W+WLmNkkZxPs6RGS27WVURIe6GETvi37F6myX9Al+SeaTsJlVJLADqtMybxu5KbnZz57IeUXOkQbeX3aSqiSdxJ2U2wgA2bbOkEZyq5oqym1RFEeJOyawmXbW1vfZ30PwMXzfQG3dodFuEuBOG9Ulf5D6s/YPMF+DLVnNP2c2qqghx0Y5QGzut/UBTuy9uIg2cjct9Zmbs0mhFfLEr2tNeLa2JaGWL/bKuV/NVg9Pr2KmixZO4SOnWzkFsXkBpD+JYDfeV3ayqixAXZcgqOADv1v4XuWdwJr5jqPo3epYtQlyEo9TxL9hT64vbl/YLaXFPjEZMQfSJi/CU10v94GaPW12eJZMa/112s3pFPInbNWS2FOBmrt0azwjOkPt+2c3qJfEkbtW8scsP2Usw/+GEcb5WZt+W+XRHiVo14BT6P9QsoLcdl+l3ioJjUaFaEuBWZVfFpvLGgEu/G8Q6N0YhWRIibNaxf2mr/fsUcjfs0viZ3S9lN61XR4mY1vFGa1HhBQSVerea8mNRoXYS4GcPWkfrBRQynwf+oOcFgbPhsR4R4quaapWFv/ENBJTakqeVrym5ar4sQT1XDW6Uz02YVVOLNak6JFWrtixBPRWbDse32zV4EPp7H8FW1mFouQoR4MoeZhY9J24yK0MAVuMhAbLsvQoR4Motti49rf5vREvfjKzKPld206SJCPJHMevis4roRozgNN5XdtOkkQjyezErS+uCtCyz1epwdp/cUK0I8vm3wEaxQUHmP4nRiu1HRIsTLM2Rd6cyIlxZUYo4f4uKZcrdcN0WIlzXPLLm9sFWBpS5Qc3ycodYZEeJljdhasd0IOF/dT8tu2nQVIV5aZh3sg5cUWOrtON2cmJnrlAjxEpk+vEfarVHEEkvSgdjfwJ1lN286ixA/axPpKVzEVqMlrsf5slhm2UkRYjjMStgPryqw1Edxoswfy27edNed3c6ZPnWrqfuLQys4xLTYO6V7lYvqRsBlar5XdtNmgm49ibfU8BUjtpQVGpT2ZdaXZubWKbDU3+GU2HrfHZ0PcZo4OEA6q/freJ+5hQ5ftVO3JVfTbldgqYtxnrjdqGs6G+JMv9yHpG/8pD7nl4zaz3Dbl7AU4XXSU7iohe7wKzVnySwuu3EzRWdDXLOFdIv8ikv99MUY1DA49pQuR2Z1uf0Uc47wEs/gHOv4dWntmoE6F+LMbLnPYqPl/HZ1fFLuizIv63qrh9Wxo3QMa5H/DW7BOT5RwS+v01hnQjxsBeyKt03wqn58AMfIvKKrrW7YQOpGrFlgqU/iZHULutqW0KEQ596AT2DVSV5Zk56Ix8r8bVdanC6FeR+2KLjka9VcGVuOuq/4EA95kdznsXETdXgXjpO1dfP81DS8Wtq1XOQY+SP4hkF/7nj9w/MUG+Ij9cntqvlNlTWp63GUoQ52LYatjD0sv5/eqhzXqPtux+odJlRsiBd6sxSSVtcfvE1unqFCRwye1bCVdC1BkU/hR3GSAX/pSJ3DpIoL8bDZ0t1tL2+jlD68Vy4zVMjVAUvXby2pG1HEUaxLu0Ba6BNKUkyIM30adlHMMsY6dpb7tHlWLqh+NQ3vwD8WUt6z7lFztswTBZcbmlBMiGs2x76eO6nRjhWwpxE7ja3zbde6Y/Vr94bPpTVwMf6rwDJDC9oP8ZB15A6i8EmLNaTNmm9pq5T0j+DDeH3B9fsNzoiz1MrXXoiHzZLbRXEnRS7rlTjEsPXaKGNT7KzYxe6j+BZ+1aF2hya0F+I0qbGvySc12vFWDfsYamGRTmZlaeaw6ImUX+JbsWOjGloPcWZtuc8pdsx1efqxm4mnsMfzBukpXNQ5arAIZ6q7t8PtDlPUWoiPUceHdK4bsaz15PaTNbELOR1DtTtmF1yX29R824CRLrU9TKK1ED9hS+n+tmKGwKZme+xkcMp1fpt0SWKRO0kW4QL9cddclTQf4mFrSzs1urvyLC1c30PdppO+MrOm9Jei6KfwHTjfIdEXrpLmQpwmNZbeqdFtG8vtPdZVmMh2ijsUe4kRfBN/KKntYRzNPom3kLa2Fzlc1Wx9/9lEffEha+OjWKvgz74Rl8aBgNUz9RCnI54+pfhJjWati4/Kxukq5N6u2I2fpAXv54incCVNLcTz9GEnvLPsCo/ZHu9yxDJf2oa9SFpFt0rBn3czvh3jwtU0tRCP2kz6Mld0OFq1Cvb1zFJLNg9X0/AebFbwZz0lne5+f9mNDss3eYiHrD224XODsiu7jE017C4bm8lbZEPpr0WRi3zgZnWXlN3YML6JQ5yZJbeb1I2o1sk9achtZ2xpnpq0c7nofXOLcIoRD5bd2DC+yXY4rC8dMPKAdF5EkYeMFGFD7GXUE9LB2EUtBV1iPq4yHCMSVTbxmoK3Wiitl52PX0g3Ya6jswt+mlGT1m5sKi21LHKNxGPSLuwfl93IMLHmugiZNdRsKvcR6c93sVuIquUHaj5o0ANlVyRMrLkn13xPm+9+2/k+bpW6GBuYfuccP4WjZH5SdkXC5Fr78zvfiPl+azvXSrN3r1LsRS1luwlzzY+jWXtBe33I+R61nR9L/cfXKn54qwyLcTiuNb/sqoSpaP+L0HyLbOcmNX+UJhpeUHaj2nQ9jpZ5tOyKhKkppi87aETNhThYb1/7+jQu0u/3ZVckTF1xQ1LXaNjWr/BnvJlKHKLdrFtwmAEPlV2RMHVFjqsyX8O2fi19u3+T7u78aNdi6bajb5ddkdCc4ofGsv9fPP416c9zr7h7rEsUekxnxnczT6g7GufTE1O2DZwjj5VqvahzkxQDHsFh9MTF3L/EZWN/RUKP6exMW7+7MY9KP+FGcZl0LFXoQcV+sVvWD7GN36lpYGvVWwUHv1UzN66v7V3duIxxFGdKT7uqbe8ZxZVyt5ZdkdC67izcyTys5kgqd+jIApwZe+d6W/dWn63pVhyFx8tu9FIuIi5O7HXdC/H+clwiBacKw25/wsWynhrLDsvR3XXAqVtxgvK7FTmuVndTyfUIBej+YvY+N+NE5c7mPYT/NFCprk1oUfdDfKgGzsVVJbb7RvVYLTxdlLWt6CEcr5xjoRbirLh3bvooJ8TpUL5rpSdyty9uuQk/KKXdoSPK2+CZWYTTcGcXP/UZnEesF55Oyt2lnLkLJ0h/4rvhFlwtM1pqu0OhqrDV/hJ8rwuf8wwul5c+vBcKVn6IMw/jVGlbUyfdp+YiQ5WYaAkFKj/E0OeH0hWznfozn+NyfTHFPB1VI8RzLMTJuLtDn7AA5zo0+sLTUTVCnNyOb9CR3RVXiCtsp63qhDgb2+eWDi8p0gO4SBZHUk1X1QkxZH4vdSseKbDUHyn+H0aokGqFOLkCVxdU1mPScssi/1GEiqleiNOQ20nSet923a47Y9ChRNULMazgJ7hQe4vnR6Q+9mNlNyd0VjVDfLDF0rqKdsZ1f4mrYv/c9FfNEMMK7sTpWls8PypNnlT5vItQkOqG+GANqUtxQwvvvld6Ci8uuxmh86obYsjcJ62raGYBe44f4+dlVz90R7VDDDWXam4r08M4P3YxzxzVD/Ggx6UhtwVTfMeNuK7saofuqX6Ik5/iApMfg7VY2vL0RNkVDt3TGyHOLMQZuGOSV/4c147t4QszRG+EOLlNWuU2Xl93BJeqFzLTF3pI74Q401BztvEP7b5LzXcNxLDaTNM7IYZBD+I4z9+tPIprpLUSYYbprRAn1+A/PHddxSO40GDs3JiJei/EmcfVnOq56yp+RBwOOFP1Xohhtp9L14wtxpM4N3ZuzFy9GeK95GNf8m7EDWotra8I00RnL57ppPket62HcJe661wTY8MzVX/ZFWjTlegzEGuGQwghhBBCCCGEEEIIIYQQQo/6P4xk8kJRNhZyAAAAJXRFWHRkYXRlOmNyZWF0ZQAyMDEyLTAzLTE5VDA1OjM1OjA2LTA1OjAwTRHtOAAAACV0RVh0ZGF0ZTptb2RpZnkAMjAxMi0wMy0xOVQwNTozNTowNi0wNTowMDxMVYQAAAAASUVORK5CYII=\"></img>";
                            } else if(jsonObject.getString("type").equalsIgnoreCase("signature")){
                                // Only the first gallery row for the order is used as the
                                // signature. With no rows, both fields stay as they were.
                                List<OEDataRow> galleryRows = new OrdersGalleryDB(mContext).selectRaw("order_id = " + orderObj.getInt("id"));
                                if(galleryRows.size() > 0) {

                                    File file = FileHelper.getLocalFile(mContext, galleryRows.get(0).getString("local_path"));
                                    // read the signature image bytes and embed them as base64
                                    try (FileInputStream fileInputStream = new FileInputStream(file)) {
                                        // The buffer is sized from the file length cast to int,
                                        // and the whole file is embedded as one data URI.
                                        byte[] bFile = new byte[(int) file.length()];
                                        fileInputStream.read(bFile);

                                        String imageBase64 = Base64.encodeToString(bFile, Base64.DEFAULT);
                                        VerificationMode = "Digitally Signed : ";
                                        deliverySign = "<img class = \"digitalSign\" src = \"data:image/png; base64," + imageBase64 + "\"></img>";
                                    }catch (FileNotFoundException e) {
                                        // Read errors are only printed. VerificationMode and
                                        // deliverySign are set only after a successful read, so
                                        // they keep their earlier values.
                                        System.out.println("File not found" + e);
                                    } catch (IOException ioe) {
                                        System.out.println("Exception while reading the file " + ioe);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

		try {
			// On failure distributorRow stays null, and that null is what reaches constructHTMLNew
			// when supplierImage is empty.
			distributorRow = new DistributorDB(context).select(distid);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// supplierImage only acts as a switch here. When it is non-empty, the header record comes
		// from the table named by DBtype using supplierID. When it is empty, the distributor row
		// loaded by distid is used.
		if (!supplierImage.equalsIgnoreCase("")) {
			// Starts as an empty row, so the catch below still has a non-null row to pass if
			// select throws.
			tempDistRow = new OEDataRow();
			try {
				// The one-element array lets the anonymous Callable below reassign the database,
				// because locals captured by an inner class must be effectively final.
				final OEDatabase[] db = new OEDatabase[1];
				if(DBtype.equalsIgnoreCase("distributor")){
					db[0] = new DistributorDB(mContext);
					tempDistRow = db[0].select(supplierID);
				} else if (DBtype.equalsIgnoreCase("contact")) {
					db[0] = new DistributorContactDB(mContext);
					tempDistRow = db[0].select(supplierID);
				} else if (DBtype.equalsIgnoreCase("supplier")) {
					db[0] = new SupplierDB(mContext);
					tempDistRow = db[0].select(supplierID);
				} else {
					db[0] = new DistributorDB(mContext);
					tempDistRow = db[0].select(supplierID);
				}
				// A local image file for the chosen record replaces the company logo from the
				// first block. If the path is set but the file is gone, companylogo keeps that
				// earlier value.
				if (tempDistRow.hasField("image_local_path")) {
					File file = new File(context.getExternalFilesDir("salesdiary") + "/"
							+ tempDistRow.getString("image_local_path"));
						if (file.exists()) {
							// The stream is shared with the company-logo step, so it is cleared to
							// stop those PNG bytes from being prefixed to these.
							byteArrayOutputStream.reset();
							BitmapFactory.decodeFile(file.getAbsolutePath()).compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);
							companylogo = "data:image/png; base64," + Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
						}
					constructHTMLNew(tempDistRow);
				} else {
					// The first Callable fetches the image and re-reads the row. The second then
					// takes the logo from that row and always ends in constructHTMLNew, so the
					// HTML is built even when the fetch fails.
					PerformAsyncTask(getActivity(), "Loading image . . .", new Callable<String>() {
						@Override
						public String call() throws Exception {
							try {
								FileHelper.fetchImage(context, db[0], tempDistRow);
								// Re-selecting after fetchImage means the second Callable sees the
								// record as it is after the fetch, not the copy read before it.
								if(DBtype.equalsIgnoreCase("distributor")){
									db[0] = new DistributorDB(mContext);
									tempDistRow = db[0].select(supplierID);
								} else if (DBtype.equalsIgnoreCase("contact")) {
									db[0] = new DistributorContactDB(mContext);
									tempDistRow = db[0].select(supplierID);
								} else if (DBtype.equalsIgnoreCase("supplier")) {
									db[0] = new SupplierDB(mContext);
									tempDistRow = db[0].select(supplierID);
								} else {
									db[0] = new DistributorDB(mContext);
									tempDistRow = db[0].select(supplierID);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							return null;
						}
					}, new Callable<String>() {
						@Override
						public String call() throws Exception {
							try {
								// A null row here means the re-select returned nothing. The user
								// is told the logo is missing, and the invoice is still built.
								if (tempDistRow != null) {
									if (tempDistRow.hasField("image_local_path")) {
										File file = new File(context.getExternalFilesDir("salesdiary") + "/"
												+ tempDistRow.getString("image_local_path"));
										if (file.exists()) {
											byteArrayOutputStream.reset();
											BitmapFactory.decodeFile(file.getAbsolutePath()).compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);
											companylogo = "data:image/png; base64," + Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
										}
									}
								} else {
									Toast.makeText(context, "Logo not available for print.", Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							constructHTMLNew(tempDistRow);
							return null;
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
				// After any error in this branch the invoice is still built, with whatever
				// tempDistRow holds at that point, possibly the empty row.
				constructHTMLNew(tempDistRow);
			}
		} else {
			constructHTMLNew(distributorRow);
		}
    }
}
