/*
 * Passes as soon as one added validator passes, trying them in insertion order; a member that
 * throws counts as failing. Each failure overwrites lastErrorMessage with that member's message,
 * so a failed check reports the last member's message. AndValidator reuses the same list and
 * field.
 */
package com.renroza.salesdiary.util.textvalidators;

import android.widget.EditText;

import java.util.ArrayList;

public class OrValidator extends Validator {
	protected ArrayList<Validator> validators = new ArrayList<Validator>();
	/**
	 * Null until a member fails; getErrorMessage then falls back to errorMessage.
	 */
	protected String lastErrorMessage = null;

	public OrValidator() {
		super(null);
	}

	public OrValidator(String errMsg) {
		super(errMsg);
	}
	
	public void addValidator(Validator validator) {
        if (validator != null)
            validators.add(validator);
    }

    public int getCount() {
        return this.validators.size();
    }

    @Override
    public String getErrorMessage(EditText editText) {
        return (lastErrorMessage == null) ? this.errorMessage : lastErrorMessage;
    }

	@Override
	public boolean check(EditText editText) {
		int count = this.getCount();
		int index = 0;
		while (index < count) {
			try {
				index++;
				if (validators.get(index - 1).check(editText))
					return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			lastErrorMessage = this.validators.get(index - 1).getErrorMessage(
					editText);
		}
		return false;
	}
}
