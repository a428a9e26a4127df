/*
 * Accepts text of only ASCII letters, spaces and the characters . , : ; / -, including empty text.
 */
package com.renroza.salesdiary.util.textvalidators;

public class AlphaValidator extends RegExpValidator {
    public AlphaValidator(String errMsg) {
        super("^[a-zA-Z \\.,:;/-]*$", errMsg);
    }
}
