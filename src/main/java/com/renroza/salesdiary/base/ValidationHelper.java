/*
 * Each validator reads the widget's text. When the text fails, it sets an error message from
 * string resources on the widget and returns false. Empty text fails only when required is true,
 * and required must not be null because && unboxes it. Non-empty text is checked against a
 * whole-string pattern whichever way required is set. The widget-taking methods other than isEmpty
 * report success as true.
 */
package com.renroza.salesdiary.base;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.renroza.salesdiary.R;

/**
 * This class provides validators functions for variety of common validated form fields.
 * <p/>
 * All validators follow the same function signature
 *
 *  @param context  - Application context
 *  @param widget   - Field to be validated
 *  @param required - 'True' if field is required else False
 *
 *  @return <code>TRUE</code> if validation successful else <code>FALSE</code>
 */
public class ValidationHelper {

    /**
     * The EditText overload checks only for emptiness. The TextView overload below also requires
     * ASCII letters and digits only, so "John Smith" fails there because of the space.
     */
    public static boolean validateName(Context context, EditText editText, Boolean required) {
        String strName = editText.getText().toString();
        if (required && TextUtils.isEmpty(strName)) {
            editText.setError(context.getString(R.string.error_empty_name));
            return false;
        }
        return true;
    }

    public static boolean validateName(Context context, TextView textView, Boolean required) {
        String strName = textView.getText().toString();
        if (required && TextUtils.isEmpty(strName)) {
            textView.setError(context.getString(R.string.error_empty_name));
            return false;
        } else if (!TextUtils.isEmpty(strName)) {
            if (!strName.matches("[a-zA-Z0-9]+")) {
                textView.setError(context.getString(R.string.error_invalid_name));
                return false;
            }
        }
        return true;
    }

    /**
     * Digits only, between 9 and 12 of them. "98765 43210" fails on the space, "+911234567890"
     * fails on the plus sign, and "12345678" fails as too short.
     */
    public static boolean validatePhone(Context context, EditText editText, Boolean required) {
        String strPhone = editText.getText().toString();
        if (required && TextUtils.isEmpty(strPhone)) {
            editText.setError(context.getString(R.string.error_field_must_not_be_empty));
            return false;
        } else if (!TextUtils.isEmpty(strPhone)) {
            // digits only, 9 to 12 of them
            if (!strPhone.matches("[0-9]+") || strPhone.length() < 9 || strPhone.length() > 12) {
                editText.setError(context.getString(R.string.error_phone_not_valid));
                return false;
            }
        }
        return true;
    }

    public static boolean validateEmail(Context context, EditText editText, Boolean required) {
        String strEmail = editText.getText().toString();
        if (required && TextUtils.isEmpty(strEmail)) {
            editText.setError(context.getString(R.string.error_field_must_not_be_empty));
            return false;
        } else if (!TextUtils.isEmpty(strEmail)) {
            // The address is checked with Android's built-in Patterns.EMAIL_ADDRESS matcher.
            if (!android.util.Patterns.EMAIL_ADDRESS.matcher(strEmail).matches()) {
                editText.setError(context.getString(R.string.error_email_address_not_valid));
                return false;
            }
        }
        return true;
    }

    /**
     * Only unsigned whole numbers pass: "12.5" and "-3" both fail.
     */
    public static boolean validateNumber(Context context, EditText editText, Boolean required) {
        String strAmount = editText.getText().toString();
        if (required && TextUtils.isEmpty(strAmount)) {
            editText.setError(context.getString(R.string.error_field_must_not_be_empty));
            return false;
        } else if (!TextUtils.isEmpty(strAmount)) {
            if (!strAmount.matches("[0-9]+")) {
                editText.setError(context.getString(R.string.error_only_numeric_digits_allowed));
                return false;
            }
        }
        return true;
    }

    /**
     * Same rule as the EditText overload, applied to a TextView.
     */
    public static boolean validateNumber(Context context, TextView textView, Boolean required) {
        String strAmount = textView.getText().toString();
        if (required && TextUtils.isEmpty(strAmount)) {
            textView.setError(context.getString(R.string.error_field_must_not_be_empty));
            return false;
        } else if (!TextUtils.isEmpty(strAmount)) {
            if (!strAmount.matches("[0-9]+")) {
                textView.setError(context.getString(R.string.error_only_numeric_digits_allowed));
                return false;
            }
        }
        return true;
    }

    /**
     * Only emptiness is checked, so any non-empty text passes.
     */
    public static boolean validateCode(Context context, EditText editText, Boolean required) {
        String strCode = editText.getText().toString();
        if (required && TextUtils.isEmpty(strCode)) {
            editText.setError(context.getString(R.string.error_field_must_not_be_empty));
            return false;
        }
        return true;
    }

    /**
     * "5.", ".5" and "12.75" pass. A lone "." and "1.2.3" fail.
     */
    public static boolean validateFloatNumber(Context context, EditText editText, Boolean required) {
        String strAmount = editText.getText().toString();
        if (required && TextUtils.isEmpty(strAmount)) {
            editText.setError(context.getString(R.string.error_field_must_not_be_empty));
            return false;
        } else if (!TextUtils.isEmpty(strAmount)) {
            // Digits with at most one dot pass. A minus sign fails.
            if (!strAmount.matches("[0-9]+[.]?[0-9]*|[.][0-9]+")) {
                editText.setError(context.getString(R.string.error_only_numeric_digits_allowed));
                return false;
            }
        }
        return true;
    }

    public static boolean validateCurrency(Context context, EditText editText, Boolean required) {
        String strAmount = editText.getText().toString();
        if (required && TextUtils.isEmpty(strAmount)) {
            editText.setError(context.getString(R.string.error_field_must_not_be_empty));
            return false;
        } else if (!TextUtils.isEmpty(strAmount)) {
            // Up to two decimal places: "10", "10.5" and "10.55" pass, while "10.", ".5" and
            // "10.555" fail.
            if (!strAmount.matches("[0-9]+([.][0-9]{1,2})?")) {
                editText.setError(context.getString(R.string.error_invalid_currency));
                return false;
            }
        }
        return true;
    }

    public static boolean validateSelection(Context context, Spinner spinner) {

        // Fails only when the spinner has no selected item. No error is shown, and context is not
        // used.
        return spinner.getSelectedItem() != null;
    }

    /**
     * Letters, digits, spaces and commas pass, so "12, Main Road" passes but "12-B Road" fails on
     * the hyphen here. It reuses the name error strings.
     */
    public static boolean validateAddress(Context context, EditText editText, Boolean required) {
        String strName = editText.getText().toString();
        if (required && TextUtils.isEmpty(strName)) {
            editText.setError(context.getString(R.string.error_empty_name));
            return false;
        } else if (!TextUtils.isEmpty(strName)) {
            if (!strName.matches("[a-zA-Z ,0-9]+")) {
                editText.setError(context.getString(R.string.error_invalid_name));
                return false;
            }
        }
        return true;
    }

    /**
     * Same as the EditText overload except that a hyphen is also allowed, so "12-B Road" passes
     * here.
     */
    public static boolean validateAddress(Context context, TextView textView, Boolean required) {
        String strName = textView.getText().toString();
        if (required && TextUtils.isEmpty(strName)) {
            textView.setError(context.getString(R.string.error_empty_name));
            return false;
        } else if (!TextUtils.isEmpty(strName)) {
            if (!strName.matches("[a-zA-Z ,0-9-]+")) {
                textView.setError(context.getString(R.string.error_invalid_name));
                return false;
            }
        }
        return true;
    }

    /**
     * Checks whether a text field is empty
     */
    public static boolean isEmpty(Context context, EditText editText) {
        String strCode = editText.getText().toString();
        if (TextUtils.isEmpty(strCode)) {
            editText.setError(context.getString(R.string.error_field_must_not_be_empty));
            return true;
        }
        return false;
    }

    /**
     * Checks whether a text field is empty
     */
    public static boolean isEmpty(Context context, TextView textView) {
        String strCode = textView.getText().toString();
        if (TextUtils.isEmpty(strCode)) {
            textView.setError(context.getString(R.string.error_field_must_not_be_empty));
            return true;
        }
        return false;
    }
}
