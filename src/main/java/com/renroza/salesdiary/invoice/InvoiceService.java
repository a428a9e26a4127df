/*
 * Pulls invoices, then their lines, from the server into the local tables in three ways: a refresh
 * of already synced invoices, one retailer's recent invoices, and the open invoices of a set of
 * partners. Lines are pulled only when the invoice pull returned rows, and only for invoices found
 * locally afterwards. performSync runs the refresh and broadcasts its outcome.
 */
package com.renroza.salesdiary.invoice;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.service.OEService;
import in.renroza.base.support.LogHandledExecption;
import in.renroza.base.sync.ODomain;
import in.renroza.base.utils.OEDate;

import java.util.List;

public class InvoiceService extends OEService {

	public static final String TAG = "InvoiceService";
	public static final BaseLogger aLog = BaseLogger.getLogger(TAG);

	public InvoiceService() {

	}

	public static String performSyncData(Context context) throws Exception {
		String strErrorMsg = "";
		if (BaseLogger.isDebugEnabled()) {
			aLog.info(TAG + "DownloadBeatTerritories()");
		}
		InvoiceDB db = new InvoiceDB(context);
		OEHelper oe = db.getOEInstance();
		if (oe != null) {
			try {
				OEHelper o_item = new InvoiceItemDB(context).getOEInstance();
				ODomain domain = new ODomain();
				domain.add("id", "in", db.getSyncedIds());

				// Sync Invoices
				int count = oe.PullFromServer(domain);
				if (count > 0) {

					// The cleanup runs before the ids are read again, so lines are pulled only for
					// invoices that remain.
					db.RemoveOldData(30, "date_due");

					if (db.getSyncedIds().size() > 0) {
						// Sync Invoice Items
						ODomain dom = new ODomain();
						dom.add("invoice_id", "in", db.getSyncedIds());
						o_item.PullFromServer(dom);
					}
				}
				// The returned text is empty when getOEInstance returns null, this message on
				// success, a fixed error text for LogHandledExecption, and otherwise the
				// exception's message.
				strErrorMsg = "Invoice Sync Complete";
			} catch (LogHandledExecption e) {
				strErrorMsg = TAG + " : Error Occured Syncing!!";
			} catch (Exception e) {
				strErrorMsg = e.getMessage();
				aLog.error(e);
			}
		}
		return strErrorMsg;
	}

	// Syncs one retailer's invoices written in the last 90 days
	public static boolean PerformIndividualInvoiceSync(Context context,
			int RetailerId) throws Exception {
		if (BaseLogger.isDebugEnabled()) {
			aLog.info(TAG + "DownloadBeatTerritories()");
		}
		InvoiceDB db = new InvoiceDB(context);
		OEHelper oe = db.getOEInstance();

		if (oe != null) {
			try {
				OEHelper o_item = new InvoiceItemDB(context).getOEInstance();
				ODomain domain = new ODomain();
				domain.add("partner_id", "=", RetailerId);
				domain.add("write_date", ">", OEDate.getDateBefore(90));
				// Sync Invoices
				int count = oe.PullFromServer(domain);
				if (count > 0) {
					// Lines are pulled for every local invoice of the retailer, not only the ones
					// just pulled; for example, id 42 gives "partner_id = ?" with the argument
					// "42".
					List<OEDataRow> invoices = db.select("partner_id = ?",
							new String[] { RetailerId + "" });
					if (invoices.size() > 0) {
						// Sync Invoice Items
						ODomain dom = new ODomain();
						dom.add("invoice_id", "in",
								OEDatabase.getSyncedIds(invoices));
						o_item.PullFromServer(dom);
					}
				}

			} catch (Exception e) {

				aLog.error(e);
				// Any failure is logged and reported as false; true also covers getOEInstance
				// returning null, where nothing is pulled.
				return false;
			}
		}
		return true;
	}

	// Syncs the open invoices of the given partners
	public static boolean PerformDailyInvoiceSync(Context context,
			List<Object> PartnerIds) throws Exception {
		if (BaseLogger.isDebugEnabled()) {
			aLog.info(TAG + "DownloadBeatTerritories()");
		}
		InvoiceDB db = new InvoiceDB(context);
		OEHelper oe = db.getOEInstance();

		if (oe != null) {
			try {
				OEHelper o_item = new InvoiceItemDB(context).getOEInstance();
				ODomain domain = new ODomain();
				domain.add("partner_id", "in", PartnerIds);
				domain.add("state", "=", "open");

				// Sync Invoices
				int count = oe.PullFromServer(domain);
				if (count > 0 && PartnerIds != null && PartnerIds.size() > 0) {
					// One placeholder per partner id
					StringBuilder placeholders = new StringBuilder();
					String[] args = new String[PartnerIds.size()];
					for (int i = 0; i < args.length; i++) {
						placeholders.append(i == 0 ? "?" : ",?");
						args[i] = String.valueOf(PartnerIds.get(i));
					}
					// Like the per-retailer sync, this selects all local invoices of these
					// partners, whatever their state, before pulling their lines.
					List<OEDataRow> invoices = db.select("partner_id IN ("
							+ placeholders + ")", args);
					if (invoices.size() > 0) {
						// Sync Invoice Items
						ODomain dom = new ODomain();
						dom.add("invoice_id", "in",
								OEDatabase.getSyncedIds(invoices));
						o_item.PullFromServer(dom);
					}
				}

			} catch (Exception e) {

				aLog.error(e);
				return false;
			}
		}
		return true;
	}

	@Override
	public void performSync(Context context, Account account, Bundle extra,
			String authority, ContentProviderClient provider,
			SyncResult syncResult) {

		String status = "";
		try {
			// performSyncData catches exceptions only inside its own try, so this catch handles
			// failures before that point, such as constructing InvoiceDB.
			status = performSyncData(context);
		} catch (Exception e) {
			status = "Invoice Sync Error !!";
			aLog.error(e);
		} finally {
			// The broadcast is sent in finally, so every run reports a status; setPackage limits
			// delivery to this app's package.
			Intent broadcastIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
			broadcastIntent.setPackage(context.getPackageName());
			broadcastIntent.putExtra("status", status);

			sendBroadcast(broadcastIntent);
		}

	}

	@Override
	public Service getService() {
		return this;
	}

}
