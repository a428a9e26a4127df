/*
 * Bundles the current user, a context and the application object, so screens can reach the server
 * wrapper and the main activity stored on the application.
 */
package com.renroza.salesdiary.base.support;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.renroza.salesdiary.main.MainActivity;

import in.renroza.base.helpers.BaseApplication;
import in.renroza.base.helpers.ServerWrapper;
import in.renroza.base.user.OEUser;

public class AppScope {
    private OEUser mUser;
    private Context mContext = null;
    private BaseApplication mApp = null;

    /**
     * The fragment must be attached: its activity becomes the context, and a null activity fails
     * at getApplicationContext.
     */
    public AppScope(Fragment fragment) {
        mContext = fragment.getActivity();
        mUser = OEUser.current(mContext);
        // The application class must be a BaseApplication, or this cast throws.
        mApp = (BaseApplication) mContext.getApplicationContext();
    }

    public AppScope(Context context) {
        mContext = context;
        mUser = OEUser.current(mContext);
        mApp = (BaseApplication) mContext.getApplicationContext();
    }

    public OEUser User() {
        return mUser;
    }

    public Context context() {
        return mContext;
    }

    public ServerWrapper getServerInstance() {
        return mApp.getOEInstance();
    }

    public void setMain(MainActivity mainActivity) {
        mApp.setMainActivity(mainActivity);
    }

    /**
     * Whatever the application returns from getMain is cast to MainActivity.
     */
    public MainActivity main() {
        return (MainActivity) mApp.getMain();
    }
}
