package in.renroza.base.callbacks;

public interface BaseSyncCompleteCallBack {
	/**
	 * Called after a pull with the number of records stored, or -1 when the handler refused them.
	 */
	boolean onSyncCompleteCallBack(int count) throws Exception;
}
