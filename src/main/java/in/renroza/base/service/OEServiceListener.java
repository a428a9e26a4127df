/*
 * Contract for a component that supplies its Android Service and runs one sync pass with the
 * account, extras, authority, provider client and SyncResult it is handed.
 */
package in.renroza.base.service;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

public interface OEServiceListener {
    Service getService();

    /**
     * Declared to throw Exception, so the caller must handle any failure of the pass.
     */
    void performSync(Context context, Account account, Bundle extras,
                     String authority, ContentProviderClient provider,
                     SyncResult syncResult) throws Exception;
}
