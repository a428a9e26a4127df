/*
 * Downloads a content's stored file in a background task while a blocking progress dialog is
 * shown, then opens it. doInBackground fetches the file through FileHelper.downloadFile using
 * store_fname and type. It records the returned local path in datas_fname, marked as synced.
 * onPostExecute re-reads the row from ContentDB and launches that path.
 */
package com.renroza.salesdiary.training;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.renroza.salesdiary.homepage.ServerStatusCheck;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.util.FileHelper;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileDownloadService extends AsyncTask<String, Void, Void> {
	private Context context;
	private String fileName;
	File output = null;
	int id = 0;
	private final String fileType;
	private final ProgressDialog dialog;
	OEDataRow row;
	ContentDB contentDB;

	/**
	 * The ProgressDialog is built here, so the task needs a context that can show a dialog, such
	 * as an activity.
	 */
	public FileDownloadService(Context context, OEDataRow row) throws Exception {
		this.context = context;
		this.fileName = row.getString("datas_fname");
		this.fileType = row.getString("type");
		this.dialog = new ProgressDialog(context);
		this.id = row.getInt("id");
		this.row = row;
		contentDB = new ContentDB(context);
	}

	@Override
	protected void onPreExecute() {
		// Neither the back key nor an outside touch dismisses the dialog, so it stays up until
		// onPostExecute.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setMessage("Downloading File Please Wait.....");
		dialog.show();

	}

	@Override
	protected Void doInBackground(String... args) {

		try {
			List<OEColumn> cols = new ArrayList<OEColumn>();
			cols.add(new OEColumn("datas", "File Data",BaseFields.blob()));
			cols.add(new OEColumn("store_fname", "File Path",BaseFields.blob()));

			ODomain domain = new ODomain();
			domain.add("id", "=", id);

			String sPath_filePath = FileHelper.downloadFile(context, contentDB, row.getString("store_fname"),fileType);
			OEValues vals = new OEValues();
			vals.put("datas_fname", sPath_filePath);
			// The new path is saved with SYNCED status rather than as a pending change.
			contentDB.update(vals, row.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);

		} catch (Exception e) {
			// Errors are only logged. onPostExecute still runs and launches whatever datas_fname
			// then holds, if anything.
			MainActivity.aLog.error("File Download Error! " + e.getMessage());
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		dialog.dismiss();
		dialog.cancel();

		// Re-reads the row so the launch uses the path just saved, not the datas_fname captured in
		// the constructor.
		row = contentDB.select(row.getInt("id"));
		// A failed first download leaves datas_fname empty, with no file to open.
		if (!row.IsFieldEmpty("datas_fname"))
			FileHelper.LaunchFile(context, row.getString("datas_fname"));
	}


	/**
	 * Writes the bytes to a file of the given name under SalesDiary/Content/ in
	 * ServerStatusCheck.ExternalDirectory, creating the folders first, and returns that file. An
	 * existing file of that name is overwritten, and any failure is logged and returns null.
	 */
	public File WriteDataToFile(String PrintfileName, byte[] byteArray)
	{
		try
		{
			String externalBasePath = ServerStatusCheck.ExternalDirectory
					+ "SalesDiary/Content/";
			File dir = new File(externalBasePath);
			dir.mkdirs();
			File myFile = new File(dir, PrintfileName);
			FileOutputStream fileOutStream = new FileOutputStream(myFile);
			try
			{
				DataOutputStream dataOutputStream = new DataOutputStream(
						fileOutStream);
				dataOutputStream.write(byteArray);
				// Closing the DataOutputStream also closes fileOutStream; the finally block still
				// closes it when the write throws.
				dataOutputStream.close();
			}
			finally
			{
				fileOutStream.close();
			}

			return myFile;
		}
		catch (Exception e)
		{
			MainActivity.aLog.error(e);
			return null;
		}
	}

}
