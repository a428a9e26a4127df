/*
 * Checks a field's text against a regular expression, either compiled once at construction from a
 * string or passed in ready-made. matches() requires the whole text to match, not just a
 * substring.
 */
package com.renroza.salesdiary.util.textvalidators;

import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegExpValidator extends Validator {
	protected Pattern pattern;

	public RegExpValidator(Pattern pattern, String errMsg) {
		super(errMsg);
		this.pattern = pattern;
	}

	public RegExpValidator(String pattern, String errMsg) {
		super(errMsg);
		this.pattern = Pattern.compile(pattern);
	}

	@Override
	public boolean check(EditText editText) {
		Matcher matcher = this.pattern.matcher(editText.getText());
		return matcher.matches();
	}

}
