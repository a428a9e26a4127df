package com.renroza.salesdiary.base.widgets.MaterialFloatLabel.validation;

/**
 * A rule a MaterialEditText checks its text against, with the message shown when it fails.
 */
public abstract class METValidator {
    protected String errorMessage;

    public METValidator(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public abstract boolean isValid(CharSequence text, boolean isEmpty);
}
