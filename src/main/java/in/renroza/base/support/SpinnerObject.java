package in.renroza.base.support;

import java.util.List;

/**
 * An id with the text shown for it in a spinner.
 */
public class SpinnerObject {
	private Object id;
	private String value;

	public SpinnerObject(Object id, String value) {
		this.id = id;
		this.value = value;
	}

	public Object getId() {
		return id;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Matches on the id's text, so the id 5 matches "5".
	 */
	public static boolean contains(List<SpinnerObject> list, String id) {
		for (SpinnerObject object : list) {
			if (("" + object.getId()).equals(id)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return value;
	}
}
