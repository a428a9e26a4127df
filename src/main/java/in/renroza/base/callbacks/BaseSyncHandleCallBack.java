package in.renroza.base.callbacks;

import in.renroza.base.sync.OdooResult;

public interface BaseSyncHandleCallBack {
	/**
	 * Sees a server result before it is stored; false skips the local write.
	 */
	boolean SyncHandleCallBack(OdooResult result) throws Exception;
}
