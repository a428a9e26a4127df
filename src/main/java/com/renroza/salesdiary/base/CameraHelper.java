/*
 * Static helpers that get an image or PDF from the user and crop images with UCrop. The
 * selectImage and selectFile methods show a chooser dialog whose entries depend on the flags and
 * on whether the feature_disable_gallery_picker module is installed. The chosen entry starts
 * camera capture, a gallery pick or a PDF pick through FileHelper and Crop. beginCrop sends a
 * picked image to UCrop with an aspect preset, and handleCrop decodes the cropped file from the
 * result intent into a Bitmap. The context is cast to Activity or MainActivity wherever an
 * activity must be started.
 */
package com.renroza.salesdiary.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.widget.Toast;

import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.util.FileHelper;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CameraHelper  {

    /**
     * Rotates about the origin with filtering; createBitmap sizes the result to the rotated
     * bounds, so a 400x300 image turned 90 degrees comes back as 300x400.
     */
    public static Bitmap rotateImage(Bitmap image, float degreeRotate) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degreeRotate);
        return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
    }

    // options: 0 = square, 1 = 4:3, 2 = square freehand, other = 4:3 freehand
    public static void beginCrop(Context mContext, Uri source, int options) {
        try {
            UCrop.Options uCropOptions = new UCrop.Options();
            // Output always goes to the same cache file, so each crop overwrites the previous
            // result.
            Uri destination = Uri.fromFile(new File((mContext).getCacheDir(), "croppedImg.jpg"));
            UCrop crop = UCrop.of(source, destination);
            uCropOptions.setCompressionFormat(Bitmap.CompressFormat.JPEG);
            // Output is JPEG at quality 100, limited to at most 1000x1000 pixels.
            uCropOptions.setCompressionQuality(100);
            uCropOptions.setHideBottomControls(false);
            crop.withMaxResultSize(1000, 1000);

            // For example, options 2 starts at 1:1 but lets the user drag the frame freely, while
            // any value above 2 or below 0 gets the 4:3 freehand preset.
            if (options == 0) {
                uCropOptions.setFreeStyleCropEnabled(false);
                crop = crop.withAspectRatio(1, 1);
            } else if (options == 1) {
                uCropOptions.setFreeStyleCropEnabled(false);
                crop = crop.withAspectRatio(4,3);
            } else if (options == 2) {
                uCropOptions.setFreeStyleCropEnabled(true);
                crop = crop.withAspectRatio(1, 1);
            } else {
                uCropOptions.setFreeStyleCropEnabled(true);
                crop = crop.withAspectRatio(4, 3);
            }

            crop.withOptions(uCropOptions);
            // The context must be an Activity, and UCrop returns the result to that activity,
            // where handleCrop can read it. A failed cast or any other error is caught and
            // reported with a toast.
            crop.start((Activity) mContext);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, "Failed to crop Image.", Toast.LENGTH_SHORT).show();
        }
    }

    public static Bitmap handleCrop(Intent data, int REQUEST_CROP_IMAGE) {
        Bitmap image = null;

        try {
            // Returns null when the intent carries no crop output or when decoding fails.
            Uri path = UCrop.getOutput(data);
            if (path != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 stores two bytes per pixel and has no alpha, half the memory of
                // ARGB_8888.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                image = BitmapFactory.decodeFile(path.getPath(), options);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return image;
    }

    public static void selectImage(Context context) {
        // Offers both the camera and the library by default.
        selectImage(context, true, true);
    }

    public static void selectImage(Context context, boolean useCamera, boolean useLibrary) {
        // The gallery is offered only if it is requested and the feature_disable_gallery_picker
        // module is absent. selectFile repeats the same check, and PDF picking stays off.
        boolean enableGallery = !ModulesConfig.IsInstalled("feature_disable_gallery_picker", context) && useLibrary;
        CameraHelper.selectFile(context, useCamera, enableGallery, false);
    }

    /**
     * This overload always offers the camera and does not consult the
     * feature_disable_gallery_picker module.
     */
    public static void selectImage(Context mContext, boolean enableGallery) {
        List<String> selectionitems = new ArrayList<>();
        selectionitems.add("Take Photo");
        if (enableGallery) selectionitems.add("Choose from Library");
        selectionitems.add("Cancel");

        final String[] items = selectionitems.toArray(new String[selectionitems.size()]);
        final List<String> finalSelectionitems = selectionitems;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Upload Document");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Choices are matched by their label text, so the strings added above and the ones
                // compared here must stay identical.
                if (finalSelectionitems.get(item).equals("Take Photo")) {
                    FileHelper.imageCaptureIntent(mContext);
                } else if (finalSelectionitems.get(item).equals("Choose from Library")) {
                    Crop.pickImage((MainActivity) mContext);
                } else if (finalSelectionitems.get(item).equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    public static void selectFile(Context mContext, boolean useCamera, boolean enableGallery, boolean enablePdf) {
        // The module check also runs here, so the gallery appears only when it is requested and
        // not disabled.
        enableGallery = !ModulesConfig.IsInstalled("feature_disable_gallery_picker", mContext) && enableGallery;
        List<String> selectionitems = new ArrayList<>();
        if (useCamera) selectionitems.add("Take Photo");
        if (enableGallery) selectionitems.add("Choose from Library");
        if (enablePdf) selectionitems.add("Choose PDF File");
        // Cancel is always last. For example, useCamera false, gallery off and enablePdf true give
        // ["Choose PDF File", "Cancel"], and tapping index 0 starts the PDF picker.
        selectionitems.add("Cancel");

        final String[] items = selectionitems.toArray(new String[selectionitems.size()]);
        final List<String> finalSelectionitems = selectionitems;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Upload Document");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (finalSelectionitems.get(item).equals("Take Photo")) {
                    FileHelper.imageCaptureIntent(mContext);
                } else if (finalSelectionitems.get(item).equals("Choose from Library")) {
                    // Gallery picking needs the context to be a MainActivity, which Crop.pickImage
                    // starts the picker from.
                    Crop.pickImage((MainActivity) mContext);
                } else if (finalSelectionitems.get(item).equals("Choose PDF File")) {
                    FileHelper.pdfPickIntent(mContext);
                } else if (finalSelectionitems.get(item).equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }
}
