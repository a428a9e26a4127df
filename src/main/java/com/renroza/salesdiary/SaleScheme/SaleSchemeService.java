/*
 * Runs the sale scheme sync. It gathers the scheme IDs mapped to territories and to retailers,
 * merges them, and hands the merged list to the scheme download. performSync runs it for all
 * territories and retailers and broadcasts the resulting status text. performFullSync wraps the
 * work in a Firebase performance trace, and the trace's success attribute becomes true only when
 * every step finishes without throwing.
 */
package com.renroza.salesdiary.SaleScheme;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.service.OEService;
import in.renroza.base.user.OEUser;

import java.util.ArrayList;
import java.util.List;

public class SaleSchemeService extends OEService {

	public static final String TAG = "SaleSchemeService";
	public static final BaseLogger aLog = BaseLogger.getLogger("SaleSchemeService");

    @Override
    public Service getService() {
        return this;
    }

    @Override
    public void performSync(Context app, Account mAccount, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
		// Passing 0 for both IDs makes this the full variant, so fullSync is true further down.
		String status = performFullSync(app,0,0);
		Intent updateIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
		updateIntent.putExtra("status", status);
		sendBroadcast(updateIntent);
	}

	public static String performFullSync(Context app, int ter_id, int retailer_id)
	{
		Trace myTrace = null;
		// The trace name depends on retailer_id alone. It marks a single-retailer run apart from
		// any other.
		if(retailer_id == 0) {
			myTrace = FirebasePerformance.getInstance().newTrace("SchemesFullSync");
		} else{
			myTrace = FirebasePerformance.getInstance().newTrace("SingleRetailerSchemeSync");
		}
		myTrace.putAttribute("ckey",OEUser.current(app).getCompanyKey());
		myTrace.putAttribute("success","false");

		myTrace.start();

		String status = "Error Occured !!";
		Boolean fullSync=false;
		// A 0 for either ID selects all of that kind. fullSync is true only when both are 0.
		if(ter_id==0 && retailer_id==0) fullSync=true;
		try {
            List<Object> tercheme_list = SchemeMappingDB.SyncTerritorySchemes(app, ter_id);
            List<Object> retailer_schemes = RetailerSaleSchemeDB.SyncRetalerSchemes(app, retailer_id);
            List<Object> finalSchemes = new ArrayList<>();
			// Territory schemes are added first, then retailer schemes, each only once. Lists [4,
			// 9] and [9, 2] give [4, 9, 2].
			for (Object item : tercheme_list) {
				if(!finalSchemes.contains(item))
					finalSchemes.add(item);
			}
			for (Object item : retailer_schemes) {
				if(!finalSchemes.contains(item))
                                        finalSchemes.add(item);
			}
			SaleSchemeDB.SyncSchemes(app, finalSchemes, fullSync);
            myTrace.putAttribute("success","true");
			status = "Sale Scheme Sync Complete";
		} catch (Exception e) {
			// On failure the error is logged and the status keeps its error text. The trace keeps
			// success false but is still stopped below.
			SaleSchemeService.aLog.error(e);
		}
		myTrace.stop();
		return status;
	}
}
