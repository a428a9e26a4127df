/*
 * Checks text against a regular expression that is compiled once in the constructor, and keeps the
 * error message in the base validator.
 */
package com.renroza.salesdiary.base.widgets.MaterialFloatLabel.validation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexpValidator extends METValidator {
    private Pattern pattern;

    public RegexpValidator(String errorMsg,String regex) {
        super(errorMsg);
        this.pattern = Pattern.compile(regex);
    }

    @Override
    public boolean isValid(CharSequence text, boolean isEmpty) {
        boolean isValid = true;
        Matcher matcher = this.pattern.matcher(text);
        // matches() needs the whole text to match, so "a1" fails against "[a-z]".
        if (!matcher.matches()) {
            isValid = false;
        }

        return isValid;
    }
}
