/*
 * Stores issue reports for the server model "issue.reports" in the local table issue_report and
 * syncs them both ways, moving attachments as base64 text. Download pulls the current user's
 * records changed since the last sync and fetches each attachment's content through the server
 * method "fetch_image". It writes the file to app-specific external storage, adds a thumbnail in a
 * private Thumbnails folder, and saves the record as synced. Upload takes the rows from
 * SelectForUpload and replaces each attachment's local folder with the file's base64 content. Rows
 * whose file cannot be encoded are left out, and the batch is pushed. Every write checks
 * isInsideFolder, so a name containing ".." cannot resolve outside its folder.
 */
package com.renroza.salesdiary.IssueReport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IssueReportDB extends OEDatabase {

    /***
     * The database constructor.
     *
     * @param context context instance of the implementing activity.
     * @throws Exception exception
     */
    public IssueReportDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getModelName() {
        return "issue.reports";
    }

    @Override
    public String getTableName() {
        return "issue_report";
    }

    /* To perform the issues Download. */
    public static void performIssuesDownload(final Context mContext) throws Exception {
        IssueReportDB db = new IssueReportDB(mContext);
        final Context context = mContext;
        // The chained assignment also sets MainActivity.available_video_directory, so images and
        // videos share this folder. The trailing "/" lets file names be appended directly.
        final String file_path_image = MainActivity.available_video_directory = mContext.getExternalFilesDir("salesdiary_media") + "/";
        final ODomain domain = new ODomain();
        // Only records owned by the logged-in user are requested.
        domain.add("user_id", "=", OEUser.current(mContext).getUserId());

        // An empty last-sync time means a first sync, so there is no write_date filter and every
        // record of the user is pulled. Otherwise only records written after that time are pulled.
        String lastSyncTime = db.getLastUpdatedTime();
        if (lastSyncTime.length() > 0)
            domain.add("write_date", ">", lastSyncTime);

        db.getOEInstance().PullFromServer(domain, false, new BaseSyncHandleCallBack() {

            @Override
            public boolean SyncHandleCallBack(OdooResult oobj) {
                try {
                    JSONArray records = oobj.getJSONArray("records");
                    for (int index = 0; index < records.length(); ++index) {
                        // Each record gets its own one-element list, so it is saved on its own. A
                        // save failure, caught below, does not stop the remaining records.
                        List<OEValues> list = new ArrayList<>();
                        OEValues values = new OEValues();
                        JSONObject objRecord = records.getJSONObject(index);

                        // Lowercased so "None", "Image" and "Video" from the server all match;
                        // "None" is also the column default.
                        String attachment_type = objRecord.getString("attachment_type").toLowerCase();
                        if (!attachment_type.equals("none")) {
                            String file_name = objRecord.getString("file_name");
                            String provider_paths = objRecord.getString("provider_paths");
                            // One server round trip per attachment, made before anything is
                            // written to disk.
                            String encoded_buffer = fetchEncodedString(context, provider_paths, attachment_type);
                            // A failed fetch ends the whole callback. Records saved earlier in
                            // this loop stay saved, and the remaining ones are not processed in
                            // this pass.
                            if (encoded_buffer == null) {
                                if (encoded_buffer == null) {
                                    aLog.error("Sync failed. Could not connect to server");
                                    return false;
                                }
                                objRecord.put("file_path_local", null);
                                objRecord.put("thumbnail_file_name", null);
                                objRecord.put("file_name", null);
                                continue;
                            } else if (attachment_type.equals("image")) {
                                // If the file already exists, it is kept and counts as success, so
                                // a repeated sync does not decode it again.
                                Boolean flag = base64ToImage(encoded_buffer, file_path_image, file_name);
                                if (!flag) {
                                    Log.d("IssueReportDB.java-->", "File decoding failed. Error in base64ToImage");
                                    // On failure the record is not saved locally in this pass.
                                    continue;
                                }
                                // Only the folder is stored; the full path is file_path_local +
                                // file_name.
                                objRecord.put("file_path_local", file_path_image);
                                // For images, the thumbnail is decoded again from the in-memory
                                // base64, not read from disk.
                                String thumb_file_name = createThumbnail(context, encoded_buffer, file_name, file_path_image, attachment_type);
                                if (thumb_file_name != null) {
                                    objRecord.put("thumbnail_file_name", thumb_file_name);
                                } else {
                                    objRecord.put("thumbnail_file_name", null);
                                }
                            } else if (attachment_type.equals("video")) {

                                // The video must be written first, because createThumbnail reads
                                // video frames from the saved file.
                                Boolean flag = base64ToVideo(encoded_buffer, MainActivity.available_video_directory, file_name);
                                if (!flag) {
                                    Log.d("IssueReportDB.java-->", "File decoding failed. Error in base64ToVideo");
                                    continue;
                                }
                                objRecord.put("file_path_local", MainActivity.available_video_directory);
                                String thumb_file_name = createThumbnail(context, encoded_buffer, file_name, MainActivity.available_video_directory, attachment_type);
                                if (thumb_file_name != null) {
                                    objRecord.put("thumbnail_file_name", thumb_file_name);
                                } else {
                                    objRecord.put("thumbnail_file_name", null);
                                }
                            }
                        }
                        // The server's create_date is also kept under the create_time key.
                        if (objRecord.has("create_date") && objRecord.getString("create_date").length() > 0) {
                            objRecord.put("create_time", objRecord.getString("create_date"));
                        }

                        // Every key of the JSON record becomes a column value, including the local
                        // path and thumbnail name set above.
                        Iterator<?> keys = objRecord.keys();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            values.put(key, objRecord.get(key));
                        }
                        list.add(values);
                        try {
                            db.createORReplace(list, false, SYNC_STATUS.SYNCED);
                        } catch (Exception e) {
                            aLog.error(e);
                        }

                    }
                } catch (Exception e) {
                    aLog.error(e);
                }
                return false;
            }
        });
    }

    /*To perform the Issues Uploads */
    public static void performIssuesUpload(Context mContext) throws Exception {
        IssueReportDB db = new IssueReportDB(mContext);
        // A null result means there is nothing to upload; otherwise its "data" array holds the
        // rows.
        JSONObject data = db.SelectForUpload();
        JSONArray jsonArray = new JSONArray();

        if (data != null) {
            String file_path = "";
            JSONArray arrayJson = (JSONArray) data.get("data");
            try {
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject current = ((JSONArray) data.get("data")).getJSONObject(i);
                    String attachment_type = current.getString("attachment_type").toLowerCase();
                    if (!(attachment_type.toLowerCase().equals("none"))) {
                        // The local folder is removed from the row so it is not sent; file_name
                        // stays.
                        file_path = current.get("file_path_local").toString();
                        current.remove("file_path_local");
                        String file_name = current.get("file_name").toString();
                        String encoded_buffer = null;
                        if (attachment_type.toLowerCase().equals("image")) {
                            encoded_buffer = ImageToBase64(file_path, file_name);
                        } else if (attachment_type.toLowerCase().equals("video")) {
                            encoded_buffer = VideoToBase64(file_path, file_name);

                            // Logs the file name and encoded length, with 0 when encoding gave
                            // null.
                            aLog.info(current.getString("file_name") + "&&&&&" + (encoded_buffer != null ? encoded_buffer.length() : 0));
                        }

                        // A row whose attachment could not be encoded is left out of the batch,
                        // while rows with type "none" are always included.
                        if (encoded_buffer != null) {
                            current.put("encoded_string", encoded_buffer);
                            jsonArray.put(current);
                        }
                    } else {
                        jsonArray.put(current);
                    }

                }
                // The filtered array replaces the original rows, and any other top-level keys of
                // data are pushed unchanged.
                data.remove("data");
                data.put("data", jsonArray);
                db.getOEInstance().PushToServer(data);
            } catch (Exception exp) {
                aLog.error(exp);
            }
        }
    }

    /*To convert the base64 to image format. */
    public static boolean base64ToImage(String base64, String file_path_image, String fileName) {

        // Null input returns false without touching the disk.
        if (base64 != null) {
            try {
                File imagesFolder = new File(file_path_image + fileName);
                // Canonical paths are compared, so a name like "../x.jpg" resolves outside the
                // folder and is refused.
                if (!isInsideFolder(new File(file_path_image), imagesFolder)) {
                    return false;
                }
                if (imagesFolder.exists()) {
                    return true;
                } else {
                    try {
                        byte[] encoded = Base64.decode(base64, Base64.DEFAULT);
                        // The bytes are decoded to a Bitmap and re-encoded as quality-100 JPEG, so
                        // the stored file is JPEG whatever the source format. If the bytes are not
                        // an image, compress throws on the null bitmap and the catch below runs.
                        final Bitmap bitmap = BitmapFactory.decodeByteArray(encoded, 0, encoded.length);
                        imagesFolder.createNewFile();
                        FileOutputStream fos = new FileOutputStream(imagesFolder);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                        fos.close();
                        return true;
                    } catch (Exception e) {
                        // The partly written file is removed, so the next sync does not find it
                        // existing and skip it.
                        imagesFolder.delete();
                        aLog.error(e);
                        return false;
                    }
                }
            } catch (Exception exp) {
                aLog.error(exp);
                return false;
            }
        }
        return false;
    }

    /*To convert the base64 to video format. */
    public static boolean base64ToVideo(String base64, String videoFile, String fileName) {
        if (base64 != null) {
            File imagesFolder;
            try {
                imagesFolder = new File(videoFile + fileName);
                if (!isInsideFolder(new File(videoFile), imagesFolder)) {
                    return false;
                }
                if (imagesFolder.exists()) {
                    return true;
                } else {
                    try {
                        // Unlike images, video bytes are written unchanged.
                        byte[] encoded = Base64.decode(base64, Base64.DEFAULT);
                        FileOutputStream fos = new FileOutputStream(imagesFolder);
                        fos.write(encoded);
                        fos.close();
                        return true;
                    } catch (Exception e) {
                        // The partial file is removed for the same reason as in base64ToImage.
                        imagesFolder.delete();
                        aLog.error(e);
                        return false;
                    }
                }
            } catch (Exception exp) {
                aLog.error(exp);
                return false;
            }
        }
        return false;


    }

    /* To convert image to base64 format */
    public static String ImageToBase64(String image_path, String fileName) {
        Bitmap bm = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                // A missing file makes decodeFile return null. The compress call then throws a
                // NullPointerException, which skips the OutOfMemoryError handler and reaches the
                // outer catch, so null is returned and the upload drops the row.
                bm = BitmapFactory.decodeFile(image_path + fileName);
                bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            } catch (OutOfMemoryError e) {
                try {
                    // Retry at half resolution when the full image does not fit in memory
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A sample size of 2 halves each dimension, so a 4000x3000 photo decodes as
                    // 2000x1500, a quarter of the pixels.
                    options.inSampleSize = 2;
                    bm = BitmapFactory.decodeFile(image_path + fileName, options);
                    bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                } catch (Exception ee) {
                    // If the retry also fails, the stream stays empty and an empty string is
                    // returned, not null, so the row is still uploaded.
                    aLog.error(ee);
                }
            }

            String encodedImage = "";

            try {
                byte[] imageBytes = baos.toByteArray();
                // DEFAULT flags wrap the output with line breaks.
                encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
            } catch (Exception ee) {
                aLog.error(ee);
            }
            return encodedImage;
        } catch (Exception exp) {
            aLog.error(exp);
            return null;
        }
    }

    /* To convert video to base64 format */
    public static String VideoToBase64(String video_path, String fileName) {
        File file = new File(video_path + fileName);
        // The buffer is sized to the whole file; a missing file has length 0.
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        String encoded_string = null;

        try {
            encoded_string = "";
            // A missing file makes FileInputStream throw, so null is returned and the upload skips
            // that row.
            FileInputStream fileInputStream = new FileInputStream(file);
            while (fileInputStream.read(bytes) > 0) {
                encoded_string = Base64.encodeToString(bytes, Base64.DEFAULT);
            }
        } catch (Exception exp) {
            aLog.error(exp);
            return null;
        }
        return encoded_string;
    }

    /*To fetch the encoded_string */
    public static String fetchEncodedString(Context context, String file_path, String attachment_type) throws JSONException {
        // Builds the request body {"data": [{"attachment_type": ..., "provider_paths": ...}]} for
        // the server method.
        JSONArray array = new JSONArray();
        JSONObject fileJson = new JSONObject();
        fileJson.put("attachment_type", attachment_type);
        fileJson.put("provider_paths", file_path);

        array.put(fileJson);
        JSONObject params = new JSONObject();
        params.put("data", array);
        OdooSyncResponse res = new OdooSyncResponse();

        try {
            IssueReportDB db = new IssueReportDB(context);
            // Reads encoded_buffer from the call's result. Any failure, including a missing result
            // or key, is logged and gives null, which ends the download callback.
            return db.callMethod("fetch_image", params, res).get().result.getString("encoded_buffer");
        } catch (NullPointerException ex) {
            aLog.error(ex);
            return null;
        } catch (Exception ex) {
            aLog.error(ex);
            return null;
        }
    }

    /*To create the thumbnail */
    public static String createThumbnail(Context context, String encoded_buffer, String file_name, String file_path_image, String attachment_type) {
        Bitmap thumbnailToSave = null;
        String returnedFileName = file_name;

        try {
            if (attachment_type.toLowerCase().equals("image")) {
                byte[] encoded = Base64.decode(encoded_buffer, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(encoded, 0, encoded.length);
                // extractThumbnail scales and centre-crops to a 128x128 square.
                thumbnailToSave = ThumbnailUtils.extractThumbnail(bitmap, 128, 128);
            } else if (attachment_type.toLowerCase().equals("video")) {
                // For videos, the thumbnail comes from the file written by base64ToVideo, and
                // encoded_buffer is not used.
                thumbnailToSave = ThumbnailUtils.createVideoThumbnail(file_path_image + file_name, MediaStore.Video.Thumbnails.MINI_KIND);
                // Drops the last three characters and appends "jpeg": "clip.mp4" becomes "clip."
                // and then "clip.jpeg".
                returnedFileName = file_name.substring(0, file_name.length() - 3);
                returnedFileName = returnedFileName + "jpeg";
            } else {
                // Other attachment types get no thumbnail.
                return null;
            }
            // getDir gives a folder in internal app storage, creating it if needed.
            File directory = context.getDir("Thumbnails", Context.MODE_PRIVATE);
            File imagePath = new File(directory + "/" + returnedFileName);
            if (!isInsideFolder(directory, imagePath)) {
                return null;
            }
            // Unlike the media files, an existing thumbnail is replaced on every sync.
            if (imagePath.exists()) {
                imagePath.delete();
            }
            imagePath.createNewFile();
            FileOutputStream fos = new FileOutputStream(imagePath);
            // If no video frame could be extracted, thumbnailToSave is null. The compress call
            // then throws, and null is returned, so the record is stored without a thumbnail name.
            thumbnailToSave.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception exp) {
            aLog.error(exp);
            return null;
        }
        return returnedFileName;
    }

    /**
     * Returns true only when the canonical path of target lies under folder. Canonical paths
     * resolve ".." and symbolic links before the prefix test.
     */
    private static boolean isInsideFolder(File folder, File target) throws IOException {
        String folderPath = folder.getCanonicalPath();
        // The trailing separator keeps a folder "/a/media" from matching "/a/media2/x".
        if (!folderPath.endsWith(File.separator)) {
            folderPath = folderPath + File.separator;
        }
        return target.getCanonicalPath().startsWith(folderPath);
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // Built again on each call. attachment_type defaults to "None", which the sync code treats
        // as no attachment, and state defaults to "New".
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("title", "Title", BaseFields.varchar(100), 4));
        mColumns.add(new OEColumn("description", "Description", BaseFields.varchar(100)));
        // user_id is a many-to-one link to the users table; download filters on it.
        mColumns.add(new OEColumn("user_id", "User ID", BaseFields.manyToOne(new ResUsersDB(mContext)), 516));
        mColumns.add(new OEColumn("attachment_type", "Attachment Type", BaseFields.varchar(15, "None")));
        mColumns.add(new OEColumn("file_name", "File Name", BaseFields.varchar(100)));
        mColumns.add(new OEColumn("provider_paths", "File Path", BaseFields.varchar(100), 64));
        mColumns.add(new OEColumn("thumbnail_file_name", "Thumbnail Name", BaseFields.varchar(100), 3));
        mColumns.add(new OEColumn("file_path_local", "File Path", BaseFields.varchar(100), 2));
        mColumns.add(new OEColumn("state", "State", BaseFields.varchar(100, "New"), 64));
        mColumns.add(new OEColumn("assessment", "Assessment", BaseFields.text(), 64));
        mColumns.add(new OEColumn("create_date", "Create Date", BaseFields.datetime(), 64));
        return mColumns;
    }
}
