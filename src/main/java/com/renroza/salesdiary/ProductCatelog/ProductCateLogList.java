/*
 * Lists the catalog attachments of one product, reading rows from ProductCatelogDB and filtering
 * on the "product_id" passed in the fragment arguments. Each row's icon depends on its "type": a
 * decoded image, a PDF icon, or a thumbnail made from the video. Tapping a row decodes its base64
 * "datas" into a file under the external Download folder and opens it with an ACTION_VIEW intent.
 * WriteDataToFile does the decoding and writing for both the list icons and the taps.
 */
package com.renroza.salesdiary.ProductCatelog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseO2MListFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.homepage.ServerStatusCheck;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.util.Base64Helper;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.utils.DrawerItem;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ProductCateLogList extends BaseO2MListFragment {
	public static final BaseLogger aLog = BaseLogger
			.getLogger("ProductCateLogList");
	public static final String TAG = ProductCateLogList.class.getSimpleName();
	ProductCatelogDB db;
	Boolean isImageFitToScreen = false;
	/**
	 * Stays 0 when the arguments carry no "product_id".
	 */
	private int product_id = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		scope = new AppScope(getActivity());
		try {
			db = new ProductCatelogDB(getActivity());
			Bundle b = getArguments();
			// With no arguments no filter is added; with arguments lacking "product_id" the user
			// sees a toast, an error is logged, and the list is also left unfiltered.
			if (b != null) {
				if (b.containsKey("product_id")) {
					product_id = b.getInt("product_id");
					addFilter("product_id", product_id);
				} else {
					Toast.makeText(getActivity(),
							"Invalid condition occured... contact administrator", Toast.LENGTH_SHORT).show();
					aLog.error("Product ID not passed in bundle");
				}
			}
			setHasOptionsMenu(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public Object databaseHelper(Context context) throws Exception {
		return new ProductCatelogDB(context);
	}

	@Override
	public LinearLayout CreateListItemView(Context context, OEDataRow row,
			View view) {
		if (view == null)
			view = LayoutInflater.from(context).inflate(R.layout.listitem, null);
		// Unsynced rows with a negative id get a green background, other unsynced rows yellow, and
		// synced rows white.
		if (row.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
			if (row.getInt("id") < 0) {
				view.setBackgroundResource(R.drawable.greenlayerlistshadow);
			} else {
				view.setBackgroundResource(R.drawable.yellow_layerlistshadow);
			}
		} else {
			view.setBackgroundResource(R.drawable.white_layerlistshadow);
		}
		RenderNameField(view, row.getString("name"));
		ImageView ivLeadIcon = (ImageView) view
				.findViewById(R.id.listitem_circularimage);

		if (row.getString("type").equalsIgnoreCase("img")) {
			try {
				// The strings "false", "null" and an empty string all mean no content, so the
				// placeholder is shown without decoding.
				if (row.getString("datas").equalsIgnoreCase("false")
						|| row.getString("datas").equalsIgnoreCase("null")
						|| row.getString("datas").equalsIgnoreCase("")) {
					ivLeadIcon.setImageResource(R.drawable.noimage);
				} else {
					ivLeadIcon.setImageBitmap(Base64Helper.getBitmapImage(context,
							row.getString("datas")));
				}
			} catch (Exception e) {
				// A failed decode also falls back to the placeholder image.
				ivLeadIcon.setImageResource(R.drawable.noimage);
			}
		}

		if (row.getString("type").equalsIgnoreCase("pdf")) {
			ivLeadIcon.setImageResource(R.drawable.pdf_icon);
		}

		if (row.getString("type").equalsIgnoreCase("video")) {
			File path = null;
			try {
				// Each bind of a video row writes the whole decoded video to the same
				// "catelogvideo" file, replacing the last one, so the thumbnail can be read from
				// disk.
				path = WriteDataToFile("catelogvideo", row.getString("datas"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (path == null) {
				ivLeadIcon.setImageResource(R.drawable.noimage);
				return (LinearLayout) view;
			}
			Uri intentUri = Uri.fromFile(path);
			String VideoFilePath = intentUri.getPath();
			// The thumbnail is taken from the file just written, at the MINI_KIND size.
			Bitmap originalImage = ThumbnailUtils.createVideoThumbnail(
					VideoFilePath, MediaStore.Images.Thumbnails.MINI_KIND);

			ivLeadIcon.setImageBitmap(originalImage);
		}
		return (LinearLayout) view;
	}

	@Override
	public List<DrawerItem> drawerMenus(Context context) {
		List<DrawerItem> drawerItem = new ArrayList<DrawerItem>();
		new ProductCateLogList();
		return drawerItem;
	}

	@Override
	public void OnChildItemClickedEvent(OEDataRow record) {
		// The three type checks are independent, and each writes to a fixed file name, so opening
		// an item replaces the file left by the last item of the same type.
		if (record.getString("type").equalsIgnoreCase("pdf")) {
			File path = null;
			try {
				path = WriteDataToFile("catelogdoc.pdf",
						record.getString("datas"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (path == null) {
				return;
			}
			Intent target = new Intent(Intent.ACTION_VIEW);
			target.setDataAndType(Uri.fromFile(path), "application/pdf");
			// FLAG_ACTIVITY_NEW_TASK starts the external viewer in its own task.
			target.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(target);
		}

		if (record.getString("type").equalsIgnoreCase("img")) {
			File path = null;
			try {
				path = WriteDataToFile("catelogimage",
						record.getString("datas"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (path == null) {
				return;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(path), "image/*");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}

		if (record.getString("type").equalsIgnoreCase("video")) {
			File path = null;
			try {
				path = WriteDataToFile("catelogvideo",
						record.getString("datas"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (path == null) {
				return;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(path), "video/*");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}

	}

	/**
	 * Creates ExternalDirectory + "Download/" if needed, deletes any file with the same name, and
	 * writes the base64-decoded bytes of data. Any exception is logged and null is returned, which
	 * callers treat as "show nothing".
	 */
	public static File WriteDataToFile(String fileName, String data) {
		try {
			File file = null;

			File root = new File(ServerStatusCheck.ExternalDirectory
					+ "Download/");
			root.mkdirs();
			file = new File(root, fileName);

			if (file.exists())
				file.delete();

			FileOutputStream fileOutputStream = new FileOutputStream(file);
			DataOutputStream objectOutputStream = new DataOutputStream(
					fileOutputStream);
			try {
				objectOutputStream.write(Base64Helper.Base64Decode(data));
			} finally {
				// The stream is closed even when decoding or writing throws.
				objectOutputStream.close();
			}
			return file;
		} catch (Exception e) {
			MainActivity.aLog.error(e);
		}
		return null;
	}

	public static int UpdatedRecords = 0;

	@Override
	public Boolean isMainModule() {
		return true;
	}

	@Override
	public String setFragmentTitle() {
		return "Product Catelog";
	}

}
