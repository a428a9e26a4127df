package in.renroza.base.helpers;

import android.app.Application;
import android.content.Context;

import in.renroza.base.user.OEUser;

/**
 * Application base of the library: the app supplies the server wrapper, the current user, the
 * message ids and the main activity.
 */
public abstract class BaseApplication extends Application {
    public static BaseMainActivity mainActivity = null;
    protected ServerWrapper mOEInstance = null;

    public abstract ServerWrapper getOEInstance();

    public abstract void setOEInstance(ServerWrapper OEInstance);

    public abstract String GenerateMID(Context context, String key, long local_id);

    public abstract BaseMainActivity getMain();

    public abstract void setMainActivity(BaseMainActivity mainActivity);

    public abstract ServerWrapper getDefaultServerInstance(Context context);

    public abstract OEUser getCurrentUser(Context context);
}
