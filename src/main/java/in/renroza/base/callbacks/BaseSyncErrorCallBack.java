package in.renroza.base.callbacks;

import in.renroza.base.sync.ErrorObject;

import java.util.List;

public interface BaseSyncErrorCallBack {
	/**
	 * Receives the records the server refused during an upload.
	 */
	void onSyncErrorCallBack(List<ErrorObject> errors);
}
