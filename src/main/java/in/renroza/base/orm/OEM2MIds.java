package in.renroza.base.orm;

import java.util.List;

import org.json.JSONArray;

/**
 * Many-to-many ids with the operation to apply to the links of a row.
 */
public class OEM2MIds {
	public enum Operation {
		ADD, APPEND, REPLACE, REMOVE
	}

	Operation mOperation;
	List<Integer> mIds;

	public OEM2MIds(Operation operation, List<Integer> ids) {
		mOperation = operation;
		mIds = ids;
	}

	public Operation getOperation() {
		return mOperation;
	}

	public List<Integer> getIds() {
		return mIds;
	}

	public JSONArray getJSONIds() {
		return new JSONArray(mIds);
	}
}
