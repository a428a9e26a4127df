/*
 * Passes when every character of the field counts as a digit under TextUtils.isDigitsOnly, so
 * empty text also passes.
 */
package com.renroza.salesdiary.util.textvalidators;

import android.text.TextUtils;
import android.widget.EditText;

public class NumericValidator extends Validator {
	public NumericValidator(String errMsg) {
        super(errMsg);
    }

    @Override
    public boolean check(EditText editText) {
        return TextUtils.isDigitsOnly(editText.getText());
    }
}
