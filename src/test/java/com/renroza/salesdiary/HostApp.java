package com.renroza.salesdiary;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.renroza.salesdiary.main.App;

import org.robolectric.Robolectric;

/**
 * main.App as Android starts it. Android installs the manifest's content providers before
 * Application.onCreate, so FirebaseInitProvider (initOrder 100) has set up FirebaseApp when
 * App.onCreate asks for FirebaseMessaging; Robolectric installs none, so this does that step.
 * Tests that start the app use @Config(application = HostApp.class).
 */
public class HostApp extends App {
    @Override
    public void onCreate() {
        // Play services caches its first manifest read per class loader; read it while the app is whole.
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.renroza.salesdiary.firebaseinitprovider");
        super.onCreate();
    }
}
