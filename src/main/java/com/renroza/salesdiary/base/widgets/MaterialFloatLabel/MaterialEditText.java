package com.renroza.salesdiary.base.widgets.MaterialFloatLabel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import androidx.appcompat.widget.AppCompatEditText;

import com.renroza.salesdiary.base.widgets.MaterialFloatLabel.validation.METValidator;

import java.util.ArrayList;
import java.util.List;

/**
 * An EditText whose hint floats above the text as a label once something is typed, with an
 * underline in the base colour (the primary colour while focused), character limits and
 * validators shown as the field's error.
 */
public class MaterialEditText extends AppCompatEditText {

    public static final int FLOATING_LABEL_NONE = 0;
    public static final int FLOATING_LABEL_NORMAL = 1;
    public static final int FLOATING_LABEL_HIGHLIGHT = 2;

    private int baseColor;
    private int primaryColor;
    private int floatingLabel = FLOATING_LABEL_NONE;
    private String floatingLabelText;
    private int floatingLabelTextColor;
    private int maxCharacters = 0;
    private int minCharacters = 0;
    private final List<METValidator> validators = new ArrayList<METValidator>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextWatcher autoValidator = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            validate();
        }
    };

    public MaterialEditText(Context context) {
        super(context);
        setBackground(null);
    }

    /**
     * textColor and hintColor, when not null, replace the text and hint colours too.
     */
    public void setBaseColor(int color, Integer textColor, Integer hintColor) {
        baseColor = color;
        if (textColor != null) setTextColor(textColor);
        if (hintColor != null) setHintTextColor(hintColor);
        invalidate();
    }

    public void setPrimaryColor(int color) {
        primaryColor = color;
        invalidate();
    }

    /**
     * One of FLOATING_LABEL_NONE, NORMAL or HIGHLIGHT (the label takes the primary colour while
     * focused). A floating label gets room above the text.
     */
    public void setFloatingLabel(int mode) {
        floatingLabel = mode;
        int top = mode == FLOATING_LABEL_NONE ? 0 : (int) (getTextSize() * 0.8f);
        setPadding(getPaddingLeft(), top, getPaddingRight(), getPaddingBottom());
    }

    public void setFloatingLabelText(String text) {
        floatingLabelText = text;
        invalidate();
    }

    public void setFloatingLabelTextColor(int color) {
        floatingLabelTextColor = color;
        invalidate();
    }

    public void setMaxCharacters(int max) {
        maxCharacters = max;
    }

    public void setMinCharacters(int min) {
        minCharacters = min;
    }

    /**
     * Single line, with text too long for the field cut with an ellipsis.
     */
    public void setSingleLineEllipsis(boolean ellipsis) {
        setSingleLine(ellipsis);
        setEllipsize(ellipsis ? TextUtils.TruncateAt.END : null);
    }

    public void addValidator(METValidator validator) {
        validators.add(validator);
    }

    public boolean hasValidators() {
        return !validators.isEmpty();
    }

    /**
     * With auto validation each change of the text is validated at once.
     */
    public void setAutoValidate(boolean autoValidate) {
        removeTextChangedListener(autoValidator);
        if (autoValidate) {
            addTextChangedListener(autoValidator);
            validate();
        }
    }

    /**
     * Checks the character limits, then each validator in turn; the first failure becomes the
     * field's error. Limits apply only to non-empty text.
     */
    public boolean validate() {
        CharSequence text = getText() == null ? "" : getText();
        int length = text.length();
        String error = null;
        if (length > 0 && maxCharacters > 0 && length > maxCharacters) {
            error = "At most " + maxCharacters + " characters";
        } else if (length > 0 && minCharacters > 0 && length < minCharacters) {
            error = "At least " + minCharacters + " characters";
        } else {
            for (METValidator validator : validators) {
                if (!validator.isValid(text, length == 0)) {
                    error = validator.getErrorMessage();
                    break;
                }
            }
        }
        setError(error);
        return error == null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int lineColor = hasFocus() ? primaryColor : baseColor;
        paint.setColor(lineColor);
        int bottom = getScrollY() + getHeight() - 2;
        canvas.drawRect(getScrollX(), bottom - (hasFocus() ? 4 : 2), getScrollX() + getWidth(), bottom, paint);
        if (floatingLabel != FLOATING_LABEL_NONE && floatingLabelText != null && length() > 0) {
            paint.setColor(floatingLabel == FLOATING_LABEL_HIGHLIGHT && hasFocus() ? primaryColor : floatingLabelTextColor);
            paint.setTextSize(getTextSize() * 0.6f);
            canvas.drawText(floatingLabelText, getScrollX() + getPaddingLeft(), getScrollY() + paint.getTextSize(), paint);
        }
    }
}
