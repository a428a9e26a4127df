/*
 * Accepts text of only ASCII letters, digits, spaces, periods, slashes and hyphens, including
 * empty text.
 */
package com.renroza.salesdiary.util.textvalidators;

public class AlphaNumericValidator extends RegExpValidator {
	public AlphaNumericValidator(String errMsg) {
        super("^[a-zA-Z0-9 \\./-]*$", errMsg);
    }
}
