/*
 * Connects the system account framework to Authenticator. onCreate builds one instance, and onBind
 * returns its binder, so every bind shares it. Only addAccount does real work: it returns an
 * intent that opens SplashActivity and carries the framework's response object. The other
 * operations return null, and hasFeatures answers false.
 */
package com.renroza.salesdiary.base.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.renroza.salesdiary.main.SplashActivity;

/**
 * Account authenticator for SalesDiaryAccountManager.ACCOUNT_TYPE (res/xml/authenticator.xml).
 * Accounts are created by the app's own login; adding one from the system settings opens the app.
 */
public class AuthenticatorService extends Service {
    private Authenticator authenticator;

    @Override
    public void onCreate() {
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder comes from AbstractAccountAuthenticator, and AccountManager calls the methods
        // below through it.
        return authenticator.getIBinder();
    }

    public static class Authenticator extends AbstractAccountAuthenticator {
        private final Context mContext;

        public Authenticator(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                                 String[] requiredFeatures, Bundle options) {
            Bundle bundle = new Bundle();
            Intent intent = new Intent(mContext, SplashActivity.class);
            // The response object travels with the intent, so the opened screen has what it needs
            // to answer the framework.
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            // A KEY_INTENT result tells AccountManager to start that activity instead of expecting
            // a finished account.
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
            return bundle;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            Bundle result = new Bundle();
            // Every feature query is answered false, whatever features are asked for.
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return result;
        }
    }
}
