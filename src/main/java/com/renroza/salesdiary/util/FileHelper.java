package com.renroza.salesdiary.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.renroza.salesdiary.base.widgets.TouchImageView;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileHelper {

    /**
     * Local files live in the app's external "salesdiary" folder; rows keep only the name
     * relative to it.
     */
    public static File getLocalFile(Context context, String name) {
        return new File(context.getExternalFilesDir("salesdiary") + "/" + name);
    }

    /**
     * Writes the bitmap as a JPEG under name. A failed write is only logged.
     */
    public static void StoreImage(Context context, Bitmap bitmap, String name) {
        try {
            OutputStream out = new FileOutputStream(getLocalFile(context, name));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void StoreFile(Context context, Uri uri, String name) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        OutputStream out = new FileOutputStream(getLocalFile(context, name));
        copy(in, out);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        out.close();
    }

    private static Uri providerUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }

    /**
     * Saves the bitmap as temp_share.png and returns its content Uri, for sharing or reading back.
     */
    public static Uri getImageUri(Context context, Bitmap bitmap) throws IOException {
        File file = getLocalFile(context, "temp_share.png");
        OutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return providerUri(context, file);
    }

    /**
     * The camera writes to temp.jpg; the result arrives with request code 1.
     */
    public static void imageCaptureIntent(Context context) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, providerUri(context, getLocalFile(context, "temp.jpg")));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        ((Activity) context).startActivityForResult(intent, 1);
    }

    /**
     * Same as imageCaptureIntent, asking for the front camera.
     */
    public static void selfieCaptureIntent(Context context) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, providerUri(context, getLocalFile(context, "temp.jpg")));
        intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
        intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        ((Activity) context).startActivityForResult(intent, 1);
    }

    /**
     * The picked document arrives with request code 2.
     */
    public static void pdfPickIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/pdf");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        ((Activity) context).startActivityForResult(intent, 2);
    }

    /**
     * Opens a local file in another app, by the type its extension names.
     */
    public static void LaunchFile(Context context, String name) {
        File file = getLocalFile(context, name);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(providerUri(context, file), type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    /**
     * Full screen, zoomable view of the image; back closes it.
     */
    public static void showFullImage(Context context, Bitmap bitmap) {
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TouchImageView image = new TouchImageView(context);
        image.setImageBitmap(bitmap);
        dialog.setContentView(image);
        dialog.show();
    }

    public static void showLocalPathFullImagePopup(Context context, String name) {
        showFullImage(context, BitmapFactory.decodeFile(getLocalFile(context, name).getAbsolutePath()));
    }

    /**
     * Fetches the server file store_fname through the model's own connection (its "datas" in
     * base64), writes it as store_fname + "." + extension and returns that local name.
     */
    public static String downloadFile(Context context, OEDatabase db, String store_fname, String extension) throws Exception {
        List<OEColumn> cols = new ArrayList<OEColumn>();
        cols.add(new OEColumn("datas", "File Data", BaseFields.blob()));
        cols.add(new OEColumn("store_fname", "File Path", BaseFields.blob()));
        ODomain domain = new ODomain();
        domain.add("store_fname", "=", store_fname);
        JSONArray records = db.getOEInstance().CustomPullFromServer(cols, domain, true);
        String name = store_fname + "." + extension;
        File file = getLocalFile(context, name);
        file.getParentFile().mkdirs();
        byte[] data = Base64.decode(records.getJSONObject(0).getString("datas"), Base64.DEFAULT);
        OutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return name;
    }

    /**
     * Downloads the row's image_path and records the local name in image_local_path.
     */
    public static void fetchImage(Context context, OEDatabase db, OEDataRow row) throws Exception {
        String name = downloadFile(context, db, row.getString("image_path"), "png");
        OEValues values = new OEValues();
        values.put("image_local_path", name);
        db.update(values, row.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
    }

    public static JSONArray addAttachmentData(Context context, JSONArray data, String pathField, String type, OEDatabase db) throws Exception {
        return addAttachmentData(context, data, pathField, type, db, "datas");
    }

    /**
     * Local path columns are not uploaded, so each record's path is read from its local row; an
     * existing file goes out base64 encoded under dataField, whatever its type. Records without a
     * file are left as they are.
     */
    public static JSONArray addAttachmentData(Context context, JSONArray data, String pathField, String type, OEDatabase db, String dataField) throws Exception {
        for (int i = 0; i < data.length(); i++) {
            JSONObject record = data.getJSONObject(i);
            OEDataRow row = db.select(record.getInt("id"));
            if (row != null && !row.IsFieldEmpty(pathField)) {
                File file = getLocalFile(context, row.getString(pathField));
                if (file.exists()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    copy(new FileInputStream(file), bytes);
                    record.put(dataField, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT));
                }
            }
        }
        return data;
    }

    /**
     * Pushes the model's pending rows with their files.
     */
    public static void uploadDataWithAttachment(OEDatabase db, String pathField, String type, Context context) throws Exception {
        OEHelper oe = db.getOEInstance();
        JSONObject upData = db.SelectForUpload();
        if (oe != null && upData != null) {
            upData.put("data", addAttachmentData(context, (JSONArray) upData.get("data"), pathField, type, db));
            oe.PushToServer(upData);
        }
    }
}
