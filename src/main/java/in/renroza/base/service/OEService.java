package in.renroza.base.service;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import in.renroza.base.errorlog.BaseLogger;

/**
 * A sync-adapter service: Android's sync framework binds to it and each sync request of its
 * authority runs performSync on the adapter's thread.
 */
public abstract class OEService extends Service implements OEServiceListener {
	public static BaseLogger aLog = BaseLogger.getLogger("OEService");
	private SyncAdapter mSyncAdapter = null;

	@Override
	public IBinder onBind(Intent intent) {
		if (mSyncAdapter == null) {
			mSyncAdapter = new SyncAdapter(getService());
		}
		return mSyncAdapter.getSyncAdapterBinder();
	}

	/**
	 * An exception from performSync is logged and counted as an I/O error of the sync.
	 */
	class SyncAdapter extends AbstractThreadedSyncAdapter {
		SyncAdapter(Context context) {
			super(context, true);
		}

		@Override
		public void onPerformSync(Account account, Bundle extras, String authority,
								  ContentProviderClient provider, SyncResult syncResult) {
			try {
				performSync(getContext(), account, extras, authority, provider, syncResult);
			} catch (Exception e) {
				syncResult.stats.numIoExceptions++;
				aLog.error(e);
			}
		}
	}
}
