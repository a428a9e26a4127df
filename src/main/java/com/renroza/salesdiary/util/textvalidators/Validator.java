/*
 * Base for EditText checks: subclasses implement check, and getErrorMessage returns the
 * construction message unless a subclass overrides it.
 */
package com.renroza.salesdiary.util.textvalidators;

import android.widget.EditText;

public abstract class Validator {
	protected String errorMessage;

    public Validator(String errMsg) {
        this.errorMessage = errMsg;
    }

    public String getErrorMessage(EditText editText) {
        return this.errorMessage;
    }

    public abstract boolean check(EditText editText);
}
