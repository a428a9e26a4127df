/*
 * Keeps questionnaire data in step between the device database and the server. PerformSyncData
 * first uploads local results and their partner answers, then refreshes questionnaire mappings,
 * criteria, questions and answers, and, unless isCall is true, downloads results and result
 * answers. Result downloads are filtered by team members, questionnaires and the partner or lead
 * ids already synced locally. Result answers are always pulled after results because their filter
 * is built from the result ids held locally. performSync runs the whole chain and broadcasts the
 * outcome message to this app only.
 */
package com.renroza.salesdiary.profiling;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import com.renroza.salesdiary.asset.PartnerAssetDB;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.influencer.InfluencersDB;
import com.renroza.salesdiary.leads.LeadsDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.projects.ProjectsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.retailer.RetailerService;
import com.renroza.salesdiary.servicemanagement.ServiceRequestsDB;
import com.renroza.salesdiary.tasks.TasksDB;
import com.renroza.salesdiary.util.FileHelper;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.service.OEService;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfilingService extends OEService {

	public static final BaseLogger aLog = BaseLogger.getLogger("ProfilingService");

	/**
	 * Reports the outcome as a message instead of throwing: every failure inside, including a
	 * failed result download, becomes the generic error text. isCall set to true skips all result
	 * downloads and only refreshes questionnaire definitions.
	 */
	public static String PerformSyncData(final Context context, boolean isCall)
			throws Exception {

		String msg;
		try {
			// Upload runs before any download; PerformUpload catches its own errors, so a failed
			// upload does not stop the downloads that follow.
			PerformUpload(context);
			QuestionnaireMappingDB.SyncTerritoryQuestionnaires(context);
			CriteriaDB.SyncCriteriaQuestionnaires(context);
			QuestionDB loQuestionDB = new QuestionDB(context);

			// Download Questions
			ODomain domain = new ODomain();
			// Only questions whose ids are already synced in the local question table are
			// refreshed here.
			domain.add("id", "in", loQuestionDB.getSyncedIds());
			loQuestionDB.getOEInstance().PullFromServer(domain, false,
					new BaseSyncHandleCallBack() {
						@Override
						public boolean SyncHandleCallBack(OdooResult mResult)
								throws Exception {
							return true;
						}
					});

			// Download Answers
			AnswerDB loAnswerDb = new AnswerDB(context);
			ODomain domainAnswer = new ODomain();
			// getSyncedIds is read again after the question pull, so answers belonging to any
			// question just pulled are included.
			domainAnswer.add("question_id", "in", loQuestionDB.getSyncedIds());
			loAnswerDb.getOEInstance().PullFromServer(domainAnswer);


			if (!isCall) {
				// Download Result
				String downloadMsg = PerformResultAndAnswersDownload(context);

				// Download result which are only used once
				DownloadOnceResultAndAnswers(context);

				// PerformResultAndAnswersDownload signals failure only through its return text;
				// turning that into an exception sends control to the catch below, which replaces
				// the text with the generic error. DownloadOnceResultAndAnswers has already run by
				// this point either way.
				if (!"questionnaire Sync Complete".equals(downloadMsg))
					throw new Exception(downloadMsg);

			}

			msg = "questionnaire Sync Complete";

		} catch (Exception loEx) {
			aLog.error("performSync", loEx);
			loEx.printStackTrace();
			msg = "ProfilingService : Error Occured Syncing!!";
		}
		return msg;
	}

	/**
	 * Pulls results for the questionnaires returned by getOnceQuestionnaire, with no
	 * completion-date limit, unlike the 30-day window used for the other results. It then pulls
	 * answers for every locally synced result. Errors here are printed and swallowed, so they
	 * never reach the caller's status message.
	 */
	private static void DownloadOnceResultAndAnswers(Context context) {

		try {

			ResultDB resultDB = new ResultDB(context);
			OEHelper loResult = resultDB.getOEInstance();
			OEHelper loResultAnswer = new PartnerAnswerDB(context)
					.getOEInstance();
			ODomain domainResult = new ODomain();


			ODomain domopr = new ODomain();
			List<Integer> onceQuestionnaire = QuestionnaireDB.getOnceQuestionnaire(context);

			domainResult.add("user_id", "in", new ResUsersDB(context).getMembersList());
			domainResult.add("questionnaire_id", "in", onceQuestionnaire);

			// The partner id list merges retailers, distributors, influencers and projects, then
			// adds the current user's own partner id so results filed against the user are fetched
			// too.
			List<Object> lRetailerIds = new RetailerDB(context).getSyncedIds();
			lRetailerIds.addAll(new DistributorDB(context).getSyncedIds());
			lRetailerIds.addAll(new InfluencersDB(context).getSyncedIds());
			lRetailerIds.addAll(new ProjectsDB(context).getSyncedIds());
			lRetailerIds.add(OEUser.current(context).getPartnerId());

			if (lRetailerIds.size() > 0)
				domopr.add("partner_id", "in", lRetailerIds);

			List<Object> lLeadIds = new LeadsDB(context).getSyncedIds();
			if (lLeadIds.size() > 0)
				domopr.add("lead_id", "in", lLeadIds);

			// When a partner condition and a lead condition were both added, they are joined with
			// "or". For example, partners [5, 9] and leads [3] fetch results whose partner_id is
			// in [5, 9] or whose lead_id is 3. With no leads, the plain partner_id condition is
			// used.
			if (domopr.getObject().size() > 1)
				domainResult.add("", "or", domopr);
			else if (lRetailerIds.size() > 0)
				domainResult.add("partner_id", "in", lRetailerIds);
			else if (lLeadIds.size() > 0)
				domainResult.add("lead_id", "in", lLeadIds);
			else
				domainResult = null;


			if (domainResult != null)
				loResult.PullFromServer(domainResult, false,
						new BaseSyncHandleCallBack() {
							@Override
							public boolean SyncHandleCallBack(OdooResult mResult)
									throws Exception {
								return true;
							}
						});

			// Download Result Answers
			ODomain domainResultAnswer = new ODomain();
			// A fresh ResultDB read after the result pull means answers for results fetched just
			// above are included.
			domainResultAnswer.add("result_id", "in", new ResultDB(context).getSyncedIds());
			loResultAnswer.PullFromServer(domainResultAnswer);
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * Downloads results completed in the last 30 days for team members, synced questionnaires and
	 * local partners or leads. It then pulls asset-linked and service-linked results when those
	 * modules are installed, and finally all result answers. Failures inside the try return an
	 * error message instead of throwing; the two helpers built before it can still throw.
	 */
	public static String PerformResultAndAnswersDownload(final Context context)
			throws Exception {


		ResultDB resultDB = new ResultDB(context);
		OEHelper loResult = resultDB.getOEInstance();
		OEHelper loResultAnswer = new PartnerAnswerDB(context)
				.getOEInstance();
		String msg;

		try {

			// Download Result
			ODomain domainResult = new ODomain();
			ODomain domopr = new ODomain();
			domainResult.add("user_id", "in", new ResUsersDB(context).getMembersList());
			domainResult.add("questionnaire_id", "in", new QuestionnaireDB(
					context).getSyncedIds());
			// The same 30-day cutoff is used below to purge old local results, so the download
			// window and the purge window match.
			domainResult.add("completion_date", ">=", OEDate.getDayBefore(30));

			List<Object> lRetailerIds = new RetailerDB(context).getSyncedIds();
			lRetailerIds.addAll(new DistributorDB(context).getSyncedIds());
			lRetailerIds.addAll(new InfluencersDB(context).getSyncedIds());
			lRetailerIds.addAll(new ProjectsDB(context).getSyncedIds());
			lRetailerIds.add(OEUser.current(context).getPartnerId());

			if (lRetailerIds.size() > 0)
				domopr.add("partner_id", "in", lRetailerIds);

			List<Object> lLeadIds = new LeadsDB(context).getSyncedIds();
			if (lLeadIds.size() > 0)
				domopr.add("lead_id", "in", lLeadIds);

			if (domopr.getObject().size() > 1)
				domainResult.add("", "or", domopr);
			else if (lRetailerIds.size() > 0)
				domainResult.add("partner_id", "in", lRetailerIds);
			else if (lLeadIds.size() > 0)
				domainResult.add("lead_id", "in", lLeadIds);
			else
				domainResult = null;

			if (domainResult != null)
				loResult.PullFromServer(domainResult, false,
						new BaseSyncHandleCallBack() {
							@Override
							public boolean SyncHandleCallBack(OdooResult mResult)
									throws Exception {
								// After the pull, old completed or approved results are deleted
								// locally. Only rows whose task links are both set or both null
								// are removed, the same pairing rule the upload uses. strftime
								// reduces completion_date to its date part so the string
								// comparison with the cutoff works day by day.
								resultDB.RemoveDataRaw("status"
										+ " in ('completed', 'approved') and "
										+ "((task_id > 0 and task_activity_id > 0) or (task_id is null and task_activity_id is null))  and "
										+ "strftime('%Y-%m-%d',"
										+ "completion_date" + ") < '"
										+ OEDate.getDayBefore(30) + "'");
								return true;
							}
						});

			if (ModulesConfig.IsInstalled("module_asset_management", context)) {
				// Download asset result
				ODomain loAssetResultDom = new ODomain();
				loAssetResultDom.add(
						"partner_asset_id",
						"in",
						new PartnerAssetDB(context).getSyncedIds());
				loResult.PullFromServer(loAssetResultDom, true,
						new BaseSyncHandleCallBack() {
							@Override
							public boolean SyncHandleCallBack(OdooResult mResult)
									throws Exception {
								return true;
							}
						});
			}

			// Download service result
			downloadServiceResult(context);

			// Download Result Answers
			ODomain domainResultAnswer = new ODomain();
			domainResultAnswer.add("result_id", "in", new ResultDB(context).getSyncedIds());
			loResultAnswer.PullFromServer(domainResultAnswer);

			msg = "questionnaire Sync Complete";
		} catch (Exception loEx) {
			aLog.error("performSync", loEx);
			loEx.printStackTrace();
			msg = "Error syncing Master data with server!";
		}
		return msg;
	}

	/**
	 * Pulls results linked to locally synced service requests, only when the service request
	 * module is installed. Exceptions propagate to the caller; inside
	 * PerformResultAndAnswersDownload they end in its error message.
	 */
	public static void downloadServiceResult(Context context) throws Exception {

		ResultDB resultDB = new ResultDB(context);
		OEHelper loResult = resultDB.getOEInstance();

		if (ModulesConfig.IsInstalled("module_service_request", context)) {

			ODomain domainSrvResult = new ODomain();
			domainSrvResult.add("service_id", "in", new ServiceRequestsDB(context).getSyncedIds());

			loResult.PullFromServer(domainSrvResult, true,
					new BaseSyncHandleCallBack() {
						@Override
						public boolean SyncHandleCallBack(OdooResult mResult)
								throws Exception {
							return true;
						}
					});
		}
	}

	/**
	 * Uploads run in a fixed order: beat orders, service requests and task activity lines, then
	 * results, then partner answers. Results must precede answers so answers can be repointed to
	 * server ids first. Errors are logged and swallowed, so the returned text is the same whether
	 * or not the upload succeeded.
	 */
	public static String PerformUpload(final Context context) throws Exception {
		final ResultDB resultDB = new ResultDB(context);
		String msg;
		try {

			BeatOrdersService.PerformUpload(context);
			ServiceRequestsDB.uploadServiceRequests(context);
			// Upload Task activity lines
			TasksDB.uploadTaskActivityLines(context);

			// Only completed results whose task_id and task_activity_id are both positive or both
			// null are uploaded.
			JSONObject records = resultDB.SelectForUpload("status"
					+ " = ? and "
					+ "((task_id > 0 and task_activity_id > 0) or (task_id is null and task_activity_id is null))", new String[]{"completed"});
			resultDB.getOEInstance().PushToServer(records,
					new BaseSyncHandleCallBack() {
						@Override
						public boolean SyncHandleCallBack(OdooResult result)
								throws Exception {
							JSONArray newRecords = result
									.getSyncRecordsJSONArray();

							for (int index = 0; index < newRecords.length(); index++) {
								JSONObject record = newRecords
										.getJSONObject(index);
								// Rows created on the device carry negative ids. When the server
								// reports one, for example old_id -3 and new_id 57, every partner
								// answer with result_id -3 is switched to 57 before the answers
								// are pushed below.
								if (record.getInt("old_id") < 0) {
									UpdateResultDependencies(context,
											record.getInt("old_id"),
											record.getInt("new_id"));
								}

							}
							return true;
						}
					});


			PartnerAnswerDB partnerAnswerDB = new PartnerAnswerDB(context);
			records = partnerAnswerDB.SelectForUpload();
			// Attachment data is merged into each answer row, using its local_path column, before
			// the push.
			if (records != null) {
				JSONArray objects = (JSONArray) records.get("data");
				objects = FileHelper.addAttachmentData(context, objects, "local_path", "", partnerAnswerDB);
				records.put("data", objects);

			}


			partnerAnswerDB.getOEInstance().PushToServer(records);

			// Approval and the partner refresh it triggers happen only when this feature is
			// installed.
			if (ModulesConfig.IsInstalled("feature_survey_update_partner_params", context))
				ApproveSurvey(context);

		} catch (Exception loEx) {
			aLog.error(loEx);
			loEx.printStackTrace();
		}
		msg = "Result Sync Complete";
		return msg;
	}

	/**
	 * Sends the server ids of every local result not yet approved to approve_survey on
	 * crm_profiling_results. It then refreshes the partners those results point to. A reply status
	 * of 203 sets an error and skips the refresh; any other status, or a missing one, leaves the
	 * error empty and the refresh proceeds.
	 */
	private static void ApproveSurvey(Context context) throws Exception {
		JSONArray result_Ids = new JSONArray();
		List<Object> sync_partnerIds = new ArrayList<Object>();
		List<OEDataRow> resultRows = new ResultDB(context).selectRaw("status != 'approved'");
		if (resultRows.size() > 0) {
			for (OEDataRow oeDataRow : resultRows) {
				// Ids of zero or below are left out, so only rows with a positive server id are
				// sent for approval.
				if (oeDataRow.getInt("id") > 0) {
					result_Ids.put(oeDataRow.getInt("id"));
					if (oeDataRow.hasField("partner_id"))
						sync_partnerIds.add(oeDataRow.getInt("partner_id"));
				}
			}

			JSONObject data = new JSONObject();
			data.put("result_ids", result_Ids);

			JSONObject object = new JSONObject();
			object.put("data", data);
			OdooSyncResponse loSyncRes = new OdooSyncResponse();
			OdooResult approveResult = new AppScope(context).getServerInstance()
					.callCustomMethod("crm_profiling_results", "approve_survey",
							object, null, null, null, loSyncRes).get().result;
			String strError = "";
			if (approveResult.getJSONObject("results").has("status")
					&& approveResult.getJSONObject("results").getInt("status") == 200) {
				strError = "";
			} else if (approveResult.getJSONObject("results").has("status")
					&& approveResult.getJSONObject("results").getInt("status") == 203) {

				if (approveResult.getJSONObject("results").has("msg")) {
					strError = approveResult.getJSONObject("results").getString("msg");
				} else
					strError = "Error while checking for duplicate barcode";
			}
			if (strError.equalsIgnoreCase("")) {

				if (sync_partnerIds.size() > 0) {

					// The list prints as "[4, 7]"; removing the brackets leaves "4, 7" for the SQL
					// IN clause. Each partner table is queried, so every id is refreshed through
					// the download routine of whichever table holds it.
					List<OEDataRow> retailErowList = new RetailerDB(context).selectRaw("id in (" + sync_partnerIds.toString().replace("[", "").replace("]", "") + ")");
					List<OEDataRow> distrbutorErowList = new DistributorDB(context).selectRaw("id in (" + sync_partnerIds.toString().replace("[", "").replace("]", "") + ")");
					List<OEDataRow> influencerErowList = new InfluencersDB(context).selectRaw("id in (" + sync_partnerIds.toString().replace("[", "").replace("]", "") + ")");
					List<OEDataRow> projectErowList = new ProjectsDB(context).selectRaw("id in (" + sync_partnerIds.toString().replace("[", "").replace("]", "") + ")");
					if (retailErowList.size() > 0) {

						List<Object> sync_retailerIds = new ArrayList<Object>();
						for (OEDataRow oeDataRow : retailErowList) {
							sync_retailerIds.add(oeDataRow.getInt("id"));
						}
						RetailerService.PerformMultipleRetailerSync(context, sync_retailerIds);
					}
					if (distrbutorErowList.size() > 0) {

						List<Object> sync_distributorIds = new ArrayList<Object>();
						for (OEDataRow oeDataRow : distrbutorErowList) {
							sync_distributorIds.add(oeDataRow.getInt("id"));
						}
						DistributorDB.DownloadBPRSuppliers(context, sync_distributorIds);
					}
					if (influencerErowList.size() > 0) {

						List<Object> sync_influencerIds = new ArrayList<Object>();
						for (OEDataRow oeDataRow : influencerErowList) {
							sync_influencerIds.add(oeDataRow.getInt("id"));
						}
						InfluencersDB.DownloadMultipleInfluencers(context, sync_influencerIds);
					}
					if (projectErowList.size() > 0) {

						List<Object> sync_projectIds = new ArrayList<Object>();
						for (OEDataRow oeDataRow : projectErowList) {
							sync_projectIds.add(oeDataRow.getInt("id"));
						}
						ProjectsDB.DownloadBPRProjects(context, sync_projectIds);
					}
				}
			}


		}
	}

	/**
	 * Marks the repointed answers UN_SYNCED so the partner answer upload that follows in
	 * PerformUpload sends them. Errors are logged, so the loop over uploaded results carries on.
	 */
	private static void UpdateResultDependencies(Context context,
												 int oldResultId, Integer newResultId) {
		try {
			OEValues lovalues = new OEValues();
			lovalues.put("result_id", newResultId);
			new PartnerAnswerDB(context).update(
					lovalues,
					"result_id" + " = ?",
					new String[]{oldResultId + ""},
					OEDatabase.SYNC_STATUS.UN_SYNCED);
		} catch (Exception e) {
			aLog.error(e);
			e.printStackTrace();
		}
	}

	/**
	 * Runs the full sync with result downloads enabled. setPackage limits the broadcast to this
	 * app, and the status extra carries the message from PerformSyncData.
	 */
	@Override
	public void performSync(Context context, Account account, Bundle extras,
							String authority, ContentProviderClient provider, SyncResult syncResult)
			throws Exception {
		String msg = PerformSyncData(context, false);
		Intent syncFinishedIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
		syncFinishedIntent.setPackage(context.getPackageName());
		syncFinishedIntent.putExtra("status", msg);
		sendBroadcast(syncFinishedIntent);
	}

	@Override
	public Service getService() {
		return this;
	}

}
