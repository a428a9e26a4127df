package com.renroza.salesdiary.base.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import in.renroza.base.user.OEUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the signed-in user as an Android account. The user's fields are stored as the account's
 * user data (OEUser.getAsBundle) and read back with OEUser.fillFromAccount.
 */
public class SalesDiaryAccountManager {
    /**
     * Must equal android:accountType in res/xml/authenticator.xml.
     */
    public static final String ACCOUNT_TYPE = "com.renroza.salesdiary.auth";
    /**
     * User-data key marking the account that loginUser made current.
     */
    private static final String KEY_LOGGED_IN = "logged_in";

    /**
     * Returns every account of this app, or null when there is none.
     */
    public static List<OEUser> fetchAllAccounts(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length == 0) {
            return null;
        }
        List<OEUser> users = new ArrayList<>();
        for (Account account : accounts) {
            users.add(getUser(accountManager, account));
        }
        return users;
    }

    /**
     * The account is named by the user's android name, e.g. "jdoe[sales]".
     */
    public static boolean createAccount(Context context, OEUser user) {
        AccountManager accountManager = AccountManager.get(context);
        Account account = new Account(user.getAndroidName(), ACCOUNT_TYPE);
        return accountManager.addAccountExplicitly(account, user.getPassword(), user.getAsBundle());
    }

    /**
     * Writes the user's fields onto the account of the same android name.
     */
    public static void updateAccountDetails(Context context, OEUser user) {
        AccountManager accountManager = AccountManager.get(context);
        Account account = findAccount(accountManager, user.getAndroidName());
        if (account != null) {
            Bundle data = user.getAsBundle();
            for (String key : data.keySet()) {
                accountManager.setUserData(account, key, data.getString(key));
            }
        }
    }

    /**
     * Makes the named account the current one; every other account is marked logged out.
     */
    public static void loginUser(Context context, String androidName) {
        AccountManager accountManager = AccountManager.get(context);
        for (Account account : accountManager.getAccountsByType(ACCOUNT_TYPE)) {
            accountManager.setUserData(account, KEY_LOGGED_IN, String.valueOf(account.name.equals(androidName)));
        }
    }

    /**
     * Returns the logged-in user, or null when no account is logged in.
     */
    public static OEUser currentUser(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        for (Account account : accountManager.getAccountsByType(ACCOUNT_TYPE)) {
            if ("true".equals(accountManager.getUserData(account, KEY_LOGGED_IN))) {
                return getUser(accountManager, account);
            }
        }
        return null;
    }

    /**
     * Removes the accounts at once, so a login that follows finds none.
     */
    public static void removeAllAccounts(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        for (Account account : accountManager.getAccountsByType(ACCOUNT_TYPE)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                accountManager.removeAccountExplicitly(account);
            } else {
                accountManager.removeAccount(account, null, null);
            }
        }
    }

    private static OEUser getUser(AccountManager accountManager, Account account) {
        OEUser user = new OEUser();
        user.fillFromAccount(accountManager, account);
        user.setAccount(account);
        return user;
    }

    private static Account findAccount(AccountManager accountManager, String androidName) {
        for (Account account : accountManager.getAccountsByType(ACCOUNT_TYPE)) {
            if (account.name.equals(androidName)) {
                return account;
            }
        }
        return null;
    }
}
