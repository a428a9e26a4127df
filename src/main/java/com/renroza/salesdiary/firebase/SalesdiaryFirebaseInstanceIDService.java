/*
 * When Firebase issues a new registration token, stores it in App's static field and in the
 * default shared preferences along with a token_updated flag. It then subscribes the device to the
 * ALLDEVICES topic and passes the token to FirebaseUtils.CheckUpdateRequired.
 */
package com.renroza.salesdiary.firebase;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renroza.salesdiary.main.App;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

public class SalesdiaryFirebaseInstanceIDService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String firebaseToken) {
        super.onNewToken(firebaseToken);

        //Setting up current token
        App.current_firebase_token = firebaseToken;

        //Setting up shared preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("current_token", firebaseToken);

        editor.putBoolean("token_updated", true);
        // apply writes the preferences asynchronously, so the topic subscription and update check
        // do not wait for the disk write.
        editor.apply();
        FirebaseMessaging.getInstance().subscribeToTopic("ALLDEVICES".toUpperCase());

        FirebaseUtils.CheckUpdateRequired(firebaseToken, getApplicationContext());
    }
}
