/*
 * Passes only when every added validator passes. It tries them in insertion order and stops at the
 * first one that fails or throws, and that one's message becomes the reported error. An empty list
 * passes.
 */
package com.renroza.salesdiary.util.textvalidators;

import android.widget.EditText;

public class AndValidator extends OrValidator {
	public AndValidator() {

	}

	public AndValidator(String errMsg) {
		super(errMsg);
	}

	@Override
	public boolean check(EditText editText) {
		int count = this.getCount();
		int index = 0;
		while (index < count) {
			try {
				index++;
				if (!validators.get(index - 1).check(editText)) {
					lastErrorMessage = this.validators.get(index - 1)
							.getErrorMessage(editText);
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				lastErrorMessage = this.validators.get(index - 1)
						.getErrorMessage(editText);
				return false;
			}
		}
		return true;
	}
}
