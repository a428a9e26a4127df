package in.renroza.base.helpers;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import in.renroza.base.callbacks.IOdooResponse;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.user.RenrozaUser;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * A connection to a company instance: login, download, upload of rows and custom methods. The
 * calls are synchronous; a response holder is filled and returned, or null on failure.
 */
public abstract class ServerWrapper {
	protected Context mContext;

	public ServerWrapper(Context context) {
		mContext = context;
	}

	public abstract OdooSyncResponse searchRead(String model, List<OEColumn> fields, ODomain domain, int offset,
												int limit, String sortOrder, IOdooResponse callbacks, OdooSyncResponse response);

	public abstract OdooSyncResponse callCustomMethod(String model, String method, JSONObject params,
													  HashMap<String, Object> kwargs, HashMap<String, Object> context,
													  IOdooResponse callbacks, OdooSyncResponse response);

	/**
	 * One column of the cursor's row in the form the server takes.
	 */
	public abstract Object createRowDataforSync(OEColumn column, Cursor cursor) throws Exception;

	public abstract OEUser mobile_login(String username, String password, String phone, String otp, String authType,
										String token, String ssoName, Bundle bundle) throws Exception;

	public abstract boolean isUserAuthenticated(OEUser user);

	/**
	 * Null when the instance refuses the login.
	 */
	public abstract RenrozaUser authenticate(String companyKey, String username, String password, String phone,
											 String otp, String deviceName, String authType, String token,
											 String ssoName, Bundle bundle) throws Exception;
}
