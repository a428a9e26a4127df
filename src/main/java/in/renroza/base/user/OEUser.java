/*
 * Wraps RenrozaUser for storage in an Android account. getAsBundle turns every field into text for
 * account user data, fillFromAccount reads those same keys back and parses numbers and flags, and
 * the copy constructor lifts a parsed RenrozaUser into this type. The linked Account is held
 * separately and is set only through setAccount, not by fillFromAccount. current looks up the
 * signed-in user through the application object.
 */
package in.renroza.base.user;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import in.renroza.base.helpers.BaseApplication;

/**
 * User tied to an Android account. It is built either from a parsed RenrozaUser or from the
 * account's stored user data.
 */
public class OEUser extends RenrozaUser{
    /**
     * Copies every field. A field added to RenrozaUser must also be added here, in fillFromAccount
     * and in getAsBundle. setCID unboxes, so the source CID must not be null.
     */
    public OEUser(RenrozaUser user) {
        setName(user.getName());
        setPhone(user.getPhone());
        setOTP(user.getOTP());
        setUsername(user.getUsername());
        setUserId(user.getUserId());
        setPartnerId(user.getPartnerId());
        setTimezone(user.getTimezone());
        setIsActive(user.isActive());
        setSingleDevice(user.isSingleDevice());
        setAvatar(user.getAvatar());
        setCompanyKey(user.getCompanyKey());
        setHost(user.getHost());
        setAndroidName(user.getAndroidName());
        setPassword(user.getPassword());
        setCompanyId(user.getCompanyId());
        setCID(user.getCID());
        setDefaultTeam(user.getDefaultTeam());
        setAuthToken(user.getAuthToken());
        setAuthType(user.getAuthType());
        setSSOName(user.getSSOName());
        setBusinessGroups(user.getBusinessGroups());
        setUserTerritory(user.getUserTerritories());
        setChannels(user.getChannels());
    }
    /**
     * Leaves every field at its RenrozaUser default (flags false, numbers null), ready for
     * fillFromAccount.
     */
    public OEUser() {

    }
    /**
     * Casts the application context to BaseApplication, so it throws ClassCastException in an app
     * whose Application class is not one.
     */
    public static OEUser current (Context ctx) {
        return ((BaseApplication)ctx.getApplicationContext()).getCurrentUser(ctx);
    }
    @Override
    public Bundle getAsBundle() {
        // The parent Bundle holds ints and booleans. Each value is rewritten as a string because
        // account user data is read back as strings. For example user_id 7 becomes "7", active
        // true becomes "true", and a null channels value becomes the text "null".
        Bundle x = super.getAsBundle();
        for (String key: x.keySet()) {
            x.putString(key, x.get(key) + "");
        }
        return x;
    }

    private Account account;

    /**
     * Reads the keys written by getAsBundle. Integer.parseInt throws NumberFormatException when an
     * integer key is missing or holds "null". Boolean.parseBoolean gives false for any value other
     * than "true" in any case.
     */
    public void fillFromAccount(AccountManager mAccountManager, Account account) {
        setName(mAccountManager.getUserData(account, "name"));
        setPhone(mAccountManager.getUserData(account, "phone"));
        setOTP(mAccountManager.getUserData(account, "otp"));
        setUsername(mAccountManager.getUserData(account, "username"));
        setUserId(Integer.parseInt(mAccountManager.getUserData(account, "user_id")));
        setPartnerId(Integer.parseInt(mAccountManager.getUserData(account, "partner_id")));
        setTimezone(mAccountManager.getUserData(account, "timezone"));
        setIsActive(Boolean.parseBoolean(mAccountManager.getUserData(account, "active")));
        setSingleDevice(Boolean.parseBoolean(mAccountManager.getUserData(account, "single_device")));
        setAvatar(mAccountManager.getUserData(account, "avatar"));
        setCompanyKey(mAccountManager.getUserData(account, "database"));
        setHost(mAccountManager.getUserData(account, "host"));
        setAndroidName(mAccountManager.getUserData(account, "android_name"));
        setPassword(mAccountManager.getUserData(account, "password"));
        setCompanyId(Integer.parseInt(mAccountManager.getUserData(account, "company_id")));
        setCID(Integer.parseInt(mAccountManager.getUserData(account, "cid")));
        setDefaultTeam(Integer.parseInt(mAccountManager.getUserData(account, "sale_team_id")));
        setAuthToken(mAccountManager.getUserData(account, "token"));
        setAuthType(mAccountManager.getUserData(account, "authType"));
        setSSOName(mAccountManager.getUserData(account, "ssoName"));
        setBusinessGroups(mAccountManager.getUserData(account, "businessgroups"));
        setUserTerritory(mAccountManager.getUserData(account, "userterritories"));
        setChannels(mAccountManager.getUserData(account, "channels"));
    }

    /**
     * Gives username[database] from getAndroidName, e.g. "u1[db1]", not the stored android_name.
     */
    @Override
    public String toString() {
        return getAndroidName();
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }
}
