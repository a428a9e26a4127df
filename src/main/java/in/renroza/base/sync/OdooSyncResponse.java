package in.renroza.base.sync;

/**
 * Holder a server call fills with its response. get() is null until a response is set, e.g.
 * after the call failed.
 */
public class OdooSyncResponse extends OdooResponse {
	private boolean mHasResponse = false;

	public void setResponse(OdooResponse response) {
		jsonrpc = response.jsonrpc;
		error = response.error;
		id = response.id;
		result = response.result;
		mHasResponse = true;
	}

	public OdooSyncResponse get() {
		return mHasResponse ? this : null;
	}
}
