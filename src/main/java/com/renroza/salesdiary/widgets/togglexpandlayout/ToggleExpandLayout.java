package com.renroza.salesdiary.widgets.togglexpandlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A vertical layout whose rows are expanded or collapsed by their visibility.
 */
public class ToggleExpandLayout extends LinearLayout {

    public ToggleExpandLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }
}
