/*
 * Pushes locally recorded survey lines to the server and reports the outcome by broadcasting
 * "com.renroza.salesdiary.SYNC_FINISH" with a "status" extra. The static performSync does the work
 * and is shared by the sync-adapter override and the Sync button in SurveysList.
 */
package com.renroza.salesdiary.surveys;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import in.renroza.base.orm.OEHelper;
import in.renroza.base.service.OEService;

import org.json.JSONObject;

public class SurveysService extends OEService {

	public static void performSync(Context mContext) throws Exception{
		SurveysDB db =new SurveysDB(mContext);
		OEHelper oe=db.getOEInstance();
		// With no OEHelper instance, nothing is pushed and no broadcast is sent.
		if (oe != null) {
			try {
				db.getLastUpdatedTime();
				JSONObject data=db.SelectForUpload();
				// A null upload set skips the push but still ends in the completion broadcast
				// below.
				if((data!=null)){
				oe.PushToServer(data);
				}	
			} catch (Exception e) {
				Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
				intent.putExtra("status", "Error syncing data with server!");
				mContext.sendBroadcast(intent);
				return;
			} catch (Throwable e) {
				Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
				intent.putExtra("status", "serverLineDB Sync Complete");
				mContext.sendBroadcast(intent);
				throw e;
			}
			Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
			intent.putExtra("status", "serverLineDB Sync Complete");
			mContext.sendBroadcast(intent);
		}

	}
	@Override
	public void performSync(Context mContext, Account account, Bundle extras,
			String authority, ContentProviderClient provider, SyncResult syncResult)
			throws Exception {
		performSync(mContext);
	}

	@Override
	public Service getService() {
		return this;
	}

}
