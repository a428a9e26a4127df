/*
 * Keeps the server's copy of this device's Firebase Cloud Messaging token current.
 * RefreshFirebaseToken fetches the token asynchronously and hands it to CheckUpdateRequired.
 * CheckUpdateRequired reads the default SharedPreferences keys "current_token" and "token_updated"
 * to decide whether to start an UpdateFireBaseToken task. That task sends the company id, user id
 * and token to the server method update_firebase_token and subscribes the device to a topic named
 * after the upper-cased company key. On success it clears "token_updated", so later checks with a
 * stored token do not resend.
 */
package com.renroza.salesdiary.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.strongloop.StrongloopWrapper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;

import org.json.JSONObject;

public class FirebaseUtils {

    /**
     * Returns at once; the token arrives later in the completion listener, which then decides
     * whether an upload is needed.
     */
    public static void RefreshFirebaseToken(final Context context) {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // On failure nothing is stored or sent and the exception is only logged,
                        // so the token reaches the server only through a later call.
                        if (!task.isSuccessful()) {
                            Log.w("FIREBASE TOKEN ERROR", "Fetching FCM registration token failed", task.getException());
                            return;
                        }
                        String token = task.getResult();
                        CheckUpdateRequired(token, context);
                    }
                });
    }

    /**
     * Two cases start an upload. The first is no stored "current_token" (the "not_set" default)
     * together with a non-empty token. The second is a stored token with "token_updated" true,
     * which here marks an upload as pending. A stored token with the flag false does nothing.
     */
    public static void CheckUpdateRequired(String token, Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences.getString("current_token", "not_set").equalsIgnoreCase("not_set")) {
            if (token != null && !token.equalsIgnoreCase("")) {
                UpdateFireBaseToken updateFireBaseToken = new UpdateFireBaseToken(context, token);
                updateFireBaseToken.execute();
            }
        } else {
            if (sharedPreferences.getBoolean("token_updated", false)) { // Need to Update token
                // An empty or null token falls back to the stored one, e.g.
                // CheckUpdateRequired(null, ctx) with "current_token" = T sends T.
                if (token == null || token.equalsIgnoreCase("")) {
                    try {
                        token = sharedPreferences.getString("current_token", "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                UpdateFireBaseToken updateFireBaseToken = new UpdateFireBaseToken(context, token);
                updateFireBaseToken.execute();
            }
        }
    }

    /**
     * Runs the server call off the main thread; the Boolean result is true only when the reply
     * carries a result with a "success" key.
     */
    public static class UpdateFireBaseToken extends AsyncTask<Void, Void, Boolean> {

        Context mContext;
        String firebase_token;

        public UpdateFireBaseToken(Context mContext, String firebase_token) {
            this.mContext = mContext;
            this.firebase_token = firebase_token;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // With no current user nothing is sent and the task returns false, which leaves
                // "token_updated" unchanged.
                OEUser user = OEUser.current(mContext);
                if (user != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("cid", user.getCID());
                    jsonObject.put("uid", user.getUserId());
                    jsonObject.put("token", firebase_token);
                    AppScope scope = new AppScope(mContext);
                    StrongloopWrapper wrapper = (StrongloopWrapper) scope.getServerInstance();

                    // The topic subscription is tried before the wrapper is checked, and its
                    // exceptions are swallowed, so it cannot stop the token upload.
                    try {
                        FirebaseMessaging.getInstance().subscribeToTopic(
                                user.getCompanyKey().toUpperCase());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (wrapper != null) {
                        OdooSyncResponse client =
                                new OdooSyncResponse();
                        // The response lands in client, which is read right after the call; a
                        // missing response or result counts as failure.
                        wrapper.callCustomMethod("res.user", "update_firebase_token",
                                jsonObject, null, null, null, client);
                        if (client.get() != null && client.get().result != null) {
                            OdooResult result = client.get().result;
                            if (result != null) {
                                // Only the presence of the "success" key is checked, not its
                                // value.
                                if (result.has("success")) {
                                    return true;
                                } else {
                                    return false;
                                }
                            } else {
                                return false;
                            }
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (Exception e) {
                // Any exception, including ones from JSONObject.put, is logged as a
                // "TokenUpdateFailed" analytics event carrying the exception message and reported
                // as failure.
                Bundle bundle = new Bundle();
                bundle.putString("error", e.getMessage());
                FirebaseAnalytics.getInstance(mContext).logEvent("TokenUpdateFailed", bundle);
                return false;
            }
        }

        /**
         * Runs on the main thread after doInBackground; commit writes the cleared flag
         * synchronously before returning.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if (aBoolean) {
                SharedPreferences preferences = PreferenceManager
                        .getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor edit = preferences.edit();
                edit.putBoolean("token_updated", false);
                edit.commit();
            }
            super.onPostExecute(aBoolean);
        }
    }
}
