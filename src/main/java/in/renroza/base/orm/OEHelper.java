/*
 * Keeps one local model table in step with a remote server through a ServerWrapper. Pulls run a
 * searchRead, first pull any related rows missing locally, then write the returned rows as synced.
 * Pushes send a JSON payload to the server's "bulksync" method and apply each per-record reply,
 * renumbering, deleting or error-marking local rows. A "Session expired" error calls
 * authenticate() and retries once with FetchNewID false. mAffectedRows and mResultIds stay on the
 * instance for callers to read after a call.
 */
package in.renroza.base.orm;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.internal.LinkedTreeMap;

import in.renroza.base.callbacks.BaseSyncCompleteCallBack;
import in.renroza.base.callbacks.BaseSyncErrorCallBack;
import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.helpers.BaseApplication;
import in.renroza.base.helpers.ServerWrapper;
import in.renroza.base.support.LogHandledExecption;
import in.renroza.base.sync.ErrorObject;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.ORecordValues;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.user.RenrozaUser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class OEHelper {
	public static final String TAG = OEHelper.class.getSimpleName();
	public static final BaseLogger aLog = BaseLogger.getLogger(OEHelper.class);
	Context mContext = null;
	OEDatabase mDatabase = null;
	OEUser mUser = null;
	/**
	 * Set to the server's total record count on a pull, or to the reply size on a push; a push
	 * whose reply has no records leaves it unchanged.
	 */
	int mAffectedRows = 0;
	/**
	 * Local ids written by every handleResultArrayCount call on this instance; no method here
	 * clears it, so successive pulls add up.
	 */
	List<Long> mResultIds = new ArrayList<Long>();
	ServerWrapper mOpenERP = null;
	BaseApplication mApp = null;
	/**
	 * Shared by all instances; while it is true, other EnforceLogin calls skip the login attempt.
	 */
	private static boolean _LoginCheckInProgress = false;
	/**
	 * Related ids already being pulled further up the current thread's pull chain.
	 */
	private static final ThreadLocal<List<String>> _PendingPulls = new ThreadLocal<List<String>>() {
		@Override
		protected List<String> initialValue() {
			// Each thread starts with its own empty list of "model:id" keys, so pulls on different
			// threads never see each other's pending ids.
			return new ArrayList<String>();
		}
	};

	/**
	 * The user and server wrapper must be set before EnforceLogin, which reads both.
	 */
	public OEHelper(Context context, OEDatabase db) {
		mContext = context;
		mApp = (BaseApplication) mContext.getApplicationContext();
		mUser = OEUser.current(mContext);
		mDatabase = db;
		mOpenERP = db.getServerObject(mContext);
		EnforceLogin();
	}

	/**
	 * Acts only when the database gave no wrapper. If the application also has no instance, it
	 * logs in on the default server with "db" set to the company key and keeps that server on
	 * success. The application instance is not set here; authenticate() does that. If the
	 * application already has an instance, mOpenERP stays null.
	 */
	public void EnforceLogin() {
		if (mOpenERP == null) {
			if (!_LoginCheckInProgress) {
				_LoginCheckInProgress = true;
				try {
					if (mApp.getOEInstance() == null) {
						ServerWrapper serverOE = mApp
								.getDefaultServerInstance(mContext);
						Bundle context = new Bundle();
						context.putString("db", mUser.getCompanyKey());
						OEUser user = serverOE.mobile_login(
								mUser.getUsername(), mUser.getPassword(),
								mUser.getPhone(), mUser.getOTP(),
								mUser.getAuthType(), mUser.getAuthToken(),
								mUser.getSSOName(), context);
						if (!serverOE.isUserAuthenticated(user)) {
							aLog.debug("Error Authenticating User()");
							mApp.setOEInstance(null);
							mOpenERP = null;
						} else {
							aLog.debug("User Authenticated() :"
									+ user.getUsername());
							mOpenERP = serverOE;
						}
					} else {
						aLog.debug("Main Server Initialized - Module: "
								+ mDatabase.getModelName()
								+ " serverwrapper not initialized");
					}
				} catch (Exception e) {
					aLog.debug("Error during EnforceLogin()->" + e.getMessage());
					mApp.setOEInstance(null);
					mOpenERP = null;
				}
				// Placed after the try, so the flag is cleared whether the login succeeded or
				// threw an Exception.
				_LoginCheckInProgress = false;
			}
		}
	}

	/**
	 * Falls back from Build.SERIAL to ANDROID_ID to a random UUID. A blank value or "unknown" in
	 * any case counts as missing; in the UUID branch each call returns a different value.
	 */
	public static String GetDeviceName(Context context) {
		String deviceName = "";
		try {
			deviceName = Build.SERIAL;
		} catch (SecurityException se) {
			se.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (deviceName == null || deviceName.equalsIgnoreCase("")
				|| deviceName.equalsIgnoreCase("unknown")) {
			deviceName = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			if (deviceName == null || deviceName.equalsIgnoreCase("")
					|| deviceName.equalsIgnoreCase("unknown"))
				deviceName = UUID.randomUUID().toString();
		}
		return deviceName;
	}

	/**
	 * Success means the returned user id is an Integer, and it then publishes this wrapper to the
	 * application. Any exception, including one from a null wrapper, yields false.
	 */
	public boolean authenticate() {
		boolean loggedIn = false;
		try {
			String current_mac = mApp.getMain().Get_Unique_Key(mContext);
			RenrozaUser serverUser = mOpenERP.authenticate(mUser.getCompanyKey(),
					mUser.getUsername(), mUser.getPassword(), mUser.getPhone(),
					mUser.getOTP(), current_mac, mUser.getAuthType(),
					mUser.getAuthToken(), mUser.getSSOName(), null);
			if (serverUser.getUserId() instanceof Integer) {
				loggedIn = true;
				mApp.setOEInstance(mOpenERP);
			}
		} catch (Exception e) {
		}
		return loggedIn;
	}

	public OEUser getUser() {
		return mUser;
	}

	public int PullFromServer() throws Exception {
		return PullFromServer(false, null, null, 0, false, true, false, null,
				null);
	}

	/**
	 * Adds FetchNewID true, which allows one re-login and retry on an expired session.
	 */
	public int PullFromServer(boolean clearColumnCache, ODomain domain,
			List<Object> ids, int limit, boolean lockDb,
			boolean fetchChildren, boolean lazyLoad,
			BaseSyncHandleCallBack onHandle,
			BaseSyncCompleteCallBack onComplete) throws Exception {
		return PullFromServer(clearColumnCache, domain, ids, limit, lockDb,
				fetchChildren, lazyLoad, onHandle, onComplete, true);
	}

	/**
	 * Reads only the lazy-load columns and still pulls related rows.
	 */
	public int LazyLoadFromServer(ODomain domain,
			BaseSyncCompleteCallBack onComplete) throws Exception {
		return PullFromServer(false, domain, null, 0, false, true, true, null,
				onComplete);
	}

	/**
	 * Unlike the domain-only overload, this one does not pull related rows.
	 */
	public int PullFromServer(ODomain domain,
			BaseSyncCompleteCallBack onComplete) throws Exception {
		return PullFromServer(false, domain, null, 0, false, false, false,
				null, onComplete);

	}

	public int PullFromServer(boolean fetchChildren) throws Exception {
		return PullFromServer(false, null, null, 0, false, fetchChildren,
				false, null, null);
	}

	public int PullFromServer(ODomain domain, boolean fetchChildren,
			BaseSyncHandleCallBack onHandle) throws Exception {
		return PullFromServer(false, domain, null, 0, false, fetchChildren,
				false, onHandle, null);
	}

	public int PullFromServer(ODomain domain, boolean fetchChildren)
			throws Exception {
		return PullFromServer(false, domain, null, 0, false, fetchChildren,
				false, null, null);
	}

	public int PullFromServer(ODomain domain) throws Exception {
		return PullFromServer(false, domain, null, 0, false, true, false, null,
				null);
	}

	public int PullFromServer(ODomain domain, List<Object> ids)
			throws Exception {
		return PullFromServer(false, domain, ids, 0, false, true, false, null,
				null);
	}

	public int PullFromServer(List<Object> ids) throws Exception {
		return PullFromServer(false, null, ids, 0, false, true, false, null,
				null);
	}

	public int getAffectedRows() {
		return mAffectedRows;
	}

	/**
	 * Each id goes through its decimal string, e.g. 42L becomes 42; an id outside int range throws
	 * NumberFormatException.
	 */
	public List<Integer> getAffectedIds() {
		List<Integer> _resultIds = new ArrayList<Integer>();
		for (Long l : mResultIds) {
			_resultIds.add(Integer.parseInt(l.toString()));
		}
		return _resultIds;
	}

	public int PushToServer(JSONObject arrayData) throws Exception {
		return PushToServer(arrayData, true, null, null);
	}

	public int PushToServer(JSONObject arrayData,
			BaseSyncHandleCallBack onHandle) throws Exception {
		return PushToServer(arrayData, true, null, onHandle);
	}

	public int PushToServer(JSONObject arrayData, boolean FetchNewID,
			BaseSyncErrorCallBack onErrorCallback) throws Exception {
		return PushToServer(arrayData, FetchNewID, onErrorCallback, null);
	}

	/**
	 * Returns the number of per-record replies, or 0 when arrayData is null. UID is written into
	 * the caller's object before sending.
	 */
	public int PushToServer(JSONObject arrayData, boolean FetchNewID,
			BaseSyncErrorCallBack onErrorCallback,
			BaseSyncHandleCallBack onHandle) throws Exception {
		JSONArray Result = new JSONArray();
		if (arrayData != null) {
			if (OEUser.current(mContext) != null)
				arrayData.put("UID", OEUser.current(mContext).getUserId());
			OdooSyncResponse response = new OdooSyncResponse();
			OdooResult resultset = null;
			try {
				response = mOpenERP.callCustomMethod(mDatabase.getModelName(),
						"bulksync", arrayData, null, null, null, response);
				if (response != null && response.get() != null)
					resultset = response.get().result;
			} catch (Exception e) {
				// Any failure of the call itself, including one from a null wrapper, surfaces only
				// as this generic message.
				throw new LogHandledExecption(
						"Error Occured While Accessing Server, Please Contact Support team.");
			}

			if (resultset == null) {
				throw new LogHandledExecption(
						"Error Occured While Uploading Server, No Response Recieved.");
			}
			if (resultset.has("records")) {
				// A "records" reply of size zero returns 0 and touches no local rows.
				if (resultset.getResultSize() > 0) {
					mAffectedRows = resultset.getResultSize();
					Result = resultset.getSyncRecordsJSONArray();
					// The callback can veto the local update by returning false; the reply count
					// is still returned.
					if (onHandle != null) {
						if (onHandle.SyncHandleCallBack(resultset))
							handleUpdateServerResultArray(mDatabase, Result,
									onErrorCallback);
					} else
						handleUpdateServerResultArray(mDatabase, Result,
								onErrorCallback);
				}
				return Result.length();
			} else if (resultset.has("error")) {
				// Session expiry is matched against the whole error string. An object error whose
				// data.message holds "Access Denied" changes the thrown text; any other error,
				// plain text included, gets the generic text.
				if (resultset.get("error").toString()
						.equalsIgnoreCase("Session expired") && FetchNewID) {
					// The retry passes FetchNewID false, so a second expiry falls through to the
					// error branch.
					authenticate();
					return PushToServer(arrayData, false, onErrorCallback,
							onHandle);
				} else {
					aLog.error(mDatabase.getModelName()
							+ ": Update To Server Error : "
							+ resultset.get("error"));
					// If the error object lacks data or data.message, org.json throws
					// JSONException here rather than LogHandledExecption.
					if (resultset.get("error") instanceof JSONObject
							&& ((String) ((JSONObject) ((JSONObject) resultset
							.get("error")).get("data")).get("message"))
							.contains("Access Denied")) {
						throw new LogHandledExecption(
								"Access Denied While Accessing Server, Please Contact Support team.");
					} else {
						throw new LogHandledExecption(
								"Error Occured While Accessing Server, Please Contact Support team.");
					}
				}
			} else {
				aLog.error(mDatabase.getModelName()
						+ ": Result Not Fount in Response.");
				throw new LogHandledExecption(
						"Error Occured While Accessing Server, Please Contact Support team.");
			}
		}
		return 0;
	}

	/**
	 * Returns the raw rows without storing them, with no offset or limit. An error reply comes
	 * back as a one-element array holding the error, and null comes back when there is no result.
	 */
	public JSONArray CustomPullFromServer(List<OEColumn> columns,
			ODomain domain, boolean FetchNewID) throws Exception {
		JSONArray response = null;
		OdooSyncResponse asyncResponse = new OdooSyncResponse();
		asyncResponse = mOpenERP.searchRead(mDatabase.getModelName(), columns,
				domain, 0, 0, null, null, asyncResponse);
		OdooResult successResult = null;
		if (asyncResponse != null && asyncResponse.get() != null)
			successResult = asyncResponse.get().result;
		if (successResult != null) {
			if (successResult.has("error")) {
				if (successResult.get("error").toString()
						.equalsIgnoreCase("Session expired") && FetchNewID) {
					authenticate();
					return CustomPullFromServer(columns, domain, false);
				}
				response = new JSONArray();
				response.put(successResult.get("error"));
				return response;
			} else {
				response = successResult.getSyncRecordsJSONArray();
			}
		}
		return response;
	}

	public int PullFromServer(boolean clearColumnCache, ODomain domain,
			List<Object> ids, int limit, boolean lockDb,
			boolean fetchChildren, boolean lazyLoad,
			BaseSyncHandleCallBack onHandle,
			BaseSyncCompleteCallBack onComplete, boolean FetchNewID)
			throws Exception {
		Log.d(TAG,
				mDatabase.getModelName() + "->OEHelper->PullFromServer()");
		int result = 0;
		// The same column list is handed to OEFieldsHelper, so the parsed fields match what was
		// requested.
		List<OEColumn> columns = new ArrayList<OEColumn>();
		if (lazyLoad)
			columns = mDatabase.getLazyLoadColumns();
		else
			columns = mDatabase.getSyncableColumns();

		try {
			if (domain == null) {
				domain = new ODomain();
			}
			// The id filter is added on top of any domain conditions the caller gave.
			if (ids != null) {
				domain.add("id", "in", ids);
			}
			OdooSyncResponse asyncResponse = new OdooSyncResponse();
			asyncResponse = mOpenERP.searchRead(mDatabase.getModelName(),
					columns, domain, 0, limit, null, null, asyncResponse);
			OdooResult resultset = null;
			if (asyncResponse != null && asyncResponse.get() != null)
				resultset = asyncResponse.get().result;
			// A null result stores nothing, skips onComplete and returns 0.
			if (resultset != null) {
				if (resultset.has("error")) {
					if (resultset.get("error").toString()
							.equalsIgnoreCase("Session expired") && FetchNewID) {
						authenticate();
						return PullFromServer(clearColumnCache, domain, ids,
								limit, lockDb, fetchChildren, lazyLoad,
								onHandle, onComplete, false);
					}
					// Thrown as LogHandledExecption so the catch below rewraps it with the model
					// name. Any other error is only logged, and the same result is still
					// processed.
					if(resultset.getString("error").contains("Bad Gateway")){
						throw new LogHandledExecption(
								"Error syncing with Server, Please Contact Support team.");
					}
					aLog.error("PullFromServer : "+mDatabase.getModelName()+" : "+ resultset.get("error"));
				}
				// This is the server's total, which can differ from the number of rows stored.
				mAffectedRows = resultset.getTotalRecords();
				if (onHandle != null) {
					// A vetoed pull sets -1. That value still counts as nonzero for
					// setLastUpdatedTime and is what onComplete receives; it becomes 0 only on
					// return.
					if (onHandle.SyncHandleCallBack(resultset)) {
						result = handleResultArrayCount(new OEFieldsHelper(
								columns), resultset.getSyncRecordsJSONArray(),
								lockDb, fetchChildren);
					} else
						result = -1;
				} else {
					result = handleResultArrayCount(new OEFieldsHelper(columns),
							resultset.getSyncRecordsJSONArray(), lockDb,
							fetchChildren);
				}
				if (result != 0)
					mDatabase.setLastUpdatedTime();
				if (onComplete != null)
					onComplete.onSyncCompleteCallBack(result);
			}
		} catch (LogHandledExecption lhe) {
			// Handled errors, including those from handleResultArrayCount, come out as a plain
			// Exception prefixed with the model name. Anything else is logged and turned into the
			// generic LogHandledExecption below.
			throw new Exception(mDatabase.getModelName()
					+ " : PullFromServer() -> " + lhe.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			aLog.error(mDatabase.getModelName()
					+ " : PullFromServer() -> " + e.getMessage());
			throw new LogHandledExecption(
					"Error syncing with Server, Please Contact Support team.");
		}
		if (result == -1)
			result = 0;
		return result;
	}

	/**
	 * Returns the raw result without storing anything; the callback's return value is ignored.
	 */
	public OdooResult FetchDataFromServer(ODomain domain,
			List<OEColumn> columns, List<Object> ids,
			BaseSyncHandleCallBack onHandle) throws Exception {
		OdooResult asyncResponse = null;
		try {
			if (domain == null) {
				domain = new ODomain();
			}
			if (ids != null) {
				domain.add("id", "in", ids);
			}
			OdooResult resultset = null;
			try {
				OdooSyncResponse asyncResult = new OdooSyncResponse();
				asyncResult = mOpenERP.searchRead(mDatabase.getModelName(),
						columns, domain, 0, 0, null, null, asyncResult);
				// A null response makes this line throw, which the catch turns into the generic
				// LogHandledExecption.
				resultset = asyncResult.get().result;
			} catch (Exception e) {
				aLog.error(mDatabase.getModelName()
						+ " : FetchDataFromServer() -> " + e.getMessage());
				throw new LogHandledExecption(
						"Error Occured While getting Data Server, Please Contact Support team.");
			}
			asyncResponse = resultset;
			if (onHandle != null && resultset != null) {
				onHandle.SyncHandleCallBack(resultset);
			}
		} catch (LogHandledExecption lhe) {
			// Rethrown as is so the outer catch does not replace its message.
			throw lhe;
		} catch (Exception e) {
			aLog.error(mDatabase.getModelName()
					+ " : FetchDataFromServer() -> " + e.getMessage());
			throw new LogHandledExecption(
					"Error Occured While getting Data Server, Please Contact Support team.");
		}
		return asyncResponse;
	}

	/**
	 * Related ids not yet stored locally are pulled first, so referenced rows exist before these
	 * rows are written. Id 0 and duplicates are skipped. The recursion passes fetchChildren on, so
	 * it follows relations as deep as they go. Ids already being pulled further up the same
	 * thread's chain are not pulled again, so relations that point back at each other end.
	 */
	public int handleResultArrayCount(OEFieldsHelper fields,
			JSONArray resultArray, boolean allowLock, boolean fetchChildren)
			throws LogHandledExecption {
		List<Long> result = null;
		try {
			// Parses the rows and collects, per relation, the related model's database and the ids
			// it references.
			fields.addAll(resultArray);
			if (fetchChildren) {
				List<String> pending = _PendingPulls.get();
				for (OEFieldsHelper.OERelationData rel : fields.getRelationData()) {
					// Each related model is pulled through its own helper, so the rows land in
					// that model's table.
					OEHelper sw = rel.getDb().getOEInstance();
					List<Integer> localColumn = rel.getDb().ids();
					List<Object> relationColumn = rel.getIds();
					List<Object> notInColumn = new ArrayList<Object>();
					// For example, relation ids [0, 7, 7, 5] with local ids [5] give notInColumn
					// [7]: 5 exists, 0 is skipped, and the second 7 is a duplicate.
					for (Object value : relationColumn) {
						Boolean _found = false;
						for (Integer value2 : localColumn) {
							if (value2.equals(value)) {
								_found = true;
								break;
							}
						}
						if (!_found)
							if (!(value.equals(0)))
								if (!notInColumn.contains(value)
										&& !pending.contains(sw.mDatabase.getModelName() + ":" + value))
									notInColumn.add(value);
					}
					if (notInColumn.size() > 0) {
						List<String> keys = new ArrayList<String>();
						for (Object value : notInColumn)
							keys.add(sw.mDatabase.getModelName() + ":" + value);
						// Keys are added before the nested pull and removed in finally, so they
						// shield only this chain, even when the pull throws.
						pending.addAll(keys);
						try {
							sw.PullFromServer(false, null, notInColumn, 0, false,
									fetchChildren, false, null, null);
						} finally {
							pending.removeAll(keys);
						}
					}
				}
			}
			// Runs after all related pulls, so referenced rows already exist; allowLock passes the
			// caller's lock choice through.
			result = mDatabase.createORReplace(fields.getValues(), allowLock,
					OEDatabase.SYNC_STATUS.SYNCED);
			mResultIds.addAll(result);
		} catch (Exception e) {
			aLog.error(mDatabase.getModelName()
					+ "->handleResultArrayCount() : " + e.getMessage());
			throw new LogHandledExecption(
					"Error Occurred While Processing Data, Please Contact Support team.");
		}
		return result.size();
	}

	/**
	 * Applies each {old_id, new_id, optional child_result} reply. Returns true once a non-empty
	 * array is processed and false for null or empty input.
	 */
	private boolean handleUpdateServerResultArray(OEDatabase db,
			JSONArray updateResult, BaseSyncErrorCallBack errorCallback)
			throws LogHandledExecption {
		try {
			JSONObject newIds = null;
			List<ErrorObject> errorList = new ArrayList<ErrorObject>();
			if (updateResult != null && updateResult.length() > 0) {
				for (int i = 0; i < updateResult.length(); i++) {
					try {
						newIds = updateResult.getJSONObject(i);
					} catch (Exception objectError) {
						aLog.error("handleUpdateServerResultArray()-> getting DifferentObject instead of JSONObject ->"
								+ objectError.getMessage());
						// Entries can arrive as Gson LinkedTreeMap instead of JSONObject, so they
						// are wrapped into one.
						newIds = new JSONObject(
								(LinkedTreeMap) updateResult
										.get(i));
					}
					int oldid = newIds.getInt("old_id");
					// "error" is tested before "deprecated_field", so a value containing both is
					// treated as an error.
					if (newIds.getString("new_id").contains("error")) {
						// "midunique" errors are skipped silently
						if (!newIds.getString("new_id").contains("midunique")) {
							aLog.error(newIds.getString("new_id"));
							ErrorObject errorObj = new ErrorObject();
							errorObj.id = oldid;
							errorObj.error = newIds.getString("new_id");
							// The row is error-marked locally and also collected for
							// errorCallback.
							db.MarkError(errorObj);
							errorList.add(errorObj);
						}
					} else if (newIds.getString("new_id").contains("deprecated_field")) {
						// Delete ID
						db.delete(oldid);
					} else {
						// org.json's getInt also accepts a numeric string here.
						int newid = newIds.getInt("new_id");
						OEValues values = new OEValues();
						values.put("id", newid);
						// An id of 0 or below leaves the local row as it was and is only logged.
						if (newid > 0) {
							db.update(values, oldid, OEDatabase.SYNC_STATUS.SYNCED);
							// The row is read under its new id because the update above renumbered
							// it.
							OEDataRow row = db.select(newid);
							// update child references
							JSONObject child_result = null;
							boolean child_exist = false;
							if (newIds.has("child_result")) {
								child_result = newIds.getJSONObject("child_result");
								child_exist = true;
							}
							// Children are rewritten only when the id changed or the server
							// returned per-child results.
							if (oldid != newid || child_exist) {
								for (OEColumn col : db.getModelColumns()) {
									if (col.getType().getClass()
											.equals(OEOneToMany.class)) {
										row.getO2MRecord(col.getName())
												.UpdateChildReference(oldid,
														newid);
										if (child_exist && child_result.has(col.getName())) {
											OEDBHelper tdb = ((OEOneToMany) col.getType()).getDBHelper();
											JSONArray createdResult = child_result.getJSONArray(col.getName());
											// Recurses into the child model's table with that
											// child's reply array and no error callback.
											handleUpdateServerResultArray((OEDatabase) tdb, createdResult, null);
										}
									} else if (col.getType().getClass().equals(OEManyToMany.class)) {
										OEManyToMany mRelation = row.getM2MRecord(col.getName()).getManyToManyObject();
										// Bridge rows are renumbered directly: old 12 and new 120
										// run UPDATE bridge SET key=120 WHERE key=12.
										db.ExecuteQuery("UPDATE "+ mRelation.table_name+" SET "+ mRelation.foreign_key+ "=" + newid+ " WHERE "+ mRelation.foreign_key	+ "=" + oldid);
									}
								}
							}
						} else {
							aLog.error(mDatabase.getModelName() + "->oldid:"
									+ oldid + " - newid:" + newid
									+ " -> Negative id returned from server");
						}
					}
				}
				if (errorCallback != null) {
					// Called once after the loop, with an empty list when no record failed.
					errorCallback.onSyncErrorCallBack(errorList);
				}
				return true;
			}
		} catch (Exception e) {
			aLog.error(mDatabase.getModelName()
					+ "->handleUpdateServerResultArray() : " + e.getMessage());
			throw new LogHandledExecption(
					"Error Occurred While Processing Data, Please Contact Support team.");
		}
		return false;
	}

	/**
	 * Builds "id <op> [every local id]"; op "in" with local rows 3 and 9 gives id in [3, 9].
	 */
	private ODomain getLocalIdsDomain(String op) {
		ODomain domain = new ODomain();
		JSONArray ids = new JSONArray();
		List<OEDataRow> db_ids = mDatabase.select();
		for (OEDataRow db_id : db_ids) {
			ids.put(db_id.getInt("id"));
		}
		domain.add("id", op, ids);
		return domain;
	}

	/**
	 * Many-to-many values become the nested array [[6, false, ids]], e.g. ids [4, 8] give
	 * [[6,false,[4,8]]]. Other values are copied as they are. On an exception, the values built so
	 * far are returned.
	 */
	private ORecordValues generateArguments(OEValues updatedValues) {
		Log.d(TAG, "OEHelper->generateArguments()");
		ORecordValues args = new ORecordValues();
		String key;
		JSONArray m2mResults = new JSONArray();
		try {
			for (String column : updatedValues.keys()) {
				if (updatedValues.get(column) instanceof OEM2MIds) {
					OEM2MIds m2m = (OEM2MIds) updatedValues.get(column);
					m2mResults = new JSONArray();
					m2mResults.put(6);
					m2mResults.put(false);
					m2mResults.put(m2m.getJSONIds());
					key = column;
					args.put(key,
							(new JSONArray("[" + m2mResults.toString() + "]")));
				} else {
					key = column;
					args.put(key, updatedValues.get(column));
				}
			}
		} catch (Exception e) {
			aLog.error(mDatabase.getModelName()
					+ "->generateArguments() : "
					+ e.getMessage());
		}
		return args;
	}

	/**
	 * Null when neither the database nor EnforceLogin supplied a logged-in wrapper.
	 */
	public ServerWrapper openERP() {
		return mOpenERP;
	}
}
