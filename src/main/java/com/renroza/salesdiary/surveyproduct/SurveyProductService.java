/*
 * Syncs survey products in both directions: it pushes local rows selected for upload, then pulls
 * active records changed since the last update time, or all active records when no time is
 * recorded. Each run with a server helper ends by broadcasting SYNC_FINISH with a success or error
 * status. When getOEInstance returns null, nothing is synced and nothing is broadcast.
 */
package com.renroza.salesdiary.surveyproduct;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import in.renroza.base.orm.OEHelper;
import in.renroza.base.service.OEService;
import in.renroza.base.sync.ODomain;

import org.json.JSONObject;

public class SurveyProductService extends OEService {
	@Override
	public Service getService() {
		return this;
	}

	@Override
	public void performSync(Context context, Account account, Bundle bundle,
			String authority, ContentProviderClient provider,
			SyncResult syncResult) throws Exception {
		SurveyProductDB database = new SurveyProductDB(context);

		OEHelper oe = database.getOEInstance();

		String status = "SurveyProduct Sync Complete";
		if (oe != null) {
			try {
				// Last update time
				String updade_date = database.getLastUpdatedTime();

				// Upload data to server

				JSONObject jResult = database.SelectForUpload();
				// A null result means there is nothing to push.
				if (jResult != null) {
					oe.PushToServer(jResult);
				}

				// Get data from server
				ODomain domain = new ODomain();
				// An empty last-update time leaves out the date filter, so every active record is
				// pulled.
				if(updade_date.length() > 0)
				 domain.add("write_date", ">", updade_date);
				domain.add("active", "=", true);
				database.getOEInstance().PullFromServer(domain);

			} catch (Exception e) {
				// A failure in any step skips the remaining steps and switches the broadcast
				// status to the error text.
				status = "Error syncing data with server!";
				aLog.error("performSync",e);
			} finally {
				// Sent from finally so that listeners are told the sync ended whether or not it
				// succeeded.
				Intent userintent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
				userintent.putExtra("status", status);
				this.sendBroadcast(userintent);
			}
		}
	}

}
