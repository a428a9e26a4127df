/*
 * Builds a segmented choice from a list of id and label rows. One button per row is added to the
 * given parent layout, and the one whose id equals the starting value is highlighted. A click
 * clears every highlight, highlights the clicked button and stores its tag as the selected value.
 * The widget keeps the buttons and the current selection.
 */
package com.renroza.salesdiary.base.widgets;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.renroza.salesdiary.R;

import in.renroza.base.support.SpinnerObject;

import java.util.List;

public class StateWidget extends View implements View.OnClickListener {
    private Context mContext = null;
    private Button[] buttons;
    private LinearLayout parentView;
    /**
     * Held as a boxed Integer and matched by equals against each row id, so only Integer ids equal
     * in value are highlighted at start.
     */
    private Object selectedValue;
    private List<SpinnerObject> rows;

    public StateWidget(Context context, List<SpinnerObject> data, LinearLayout parent, int selectedValue) {
        super(context);
        this.selectedValue = selectedValue;
        rows = data;
        parentView = parent;
        mContext = context;
        // One slot per row, filled in the same order the buttons are added.
        buttons = new Button[data.size()];
        renderWidget();
    }

    public Object getSelectedValue() {
        return selectedValue;
    }

    public void setSelectedValue(int selectedValue) {
        this.selectedValue = selectedValue;
    }

    private void renderWidget() {
        // One params object is shared by all buttons. With weight 1 each, they split spare width
        // evenly in a horizontal parent.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight=1.0f;
        params.gravity=Gravity.CENTER;
        int i = 0;
        for (@SuppressWarnings("rawtypes") SpinnerObject obj: rows) {
            Object v = obj.getId();
            Button b = new Button(mContext);
            b.setText(obj.getValue());
            b.setTextColor(Color.parseColor("#000000"));
            b.setTextSize(13);
            // The id stored as tag is what onClick reads back as the selection.
            b.setTag(v);
            b.setLayoutParams(params);
            if(i==0) {
                // Left END
            } else if(i== rows.size()) {
                // Right END
            }
            if(v.equals(selectedValue)) {
                // Selected
                b.setBackgroundColor(getResources().getColor(R.color.holo_blue_dark));
            } else {
                // Un-Selected
                b.setBackgroundColor(getResources().getColor(R.color.button_material_light));
            }
            b.setOnClickListener(this);
            parentView.addView(b);
            buttons[i] = b;
            i++;
        }
    }

    @Override
    public void onClick(View v) {
        if(v instanceof Button) {
            for (Button b: buttons) {
                b.setBackgroundColor(getResources().getColor(R.color.button_material_light));
            }
            Button b = (Button) v;
            b.setBackgroundColor(getResources().getColor(R.color.holo_blue_dark));
            // The cast needs an Integer tag, so row ids must be Integer for clicks to record them.
            setSelectedValue((int)b.getTag());
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        for (Button b: buttons) {
            b.setEnabled(enabled);
        }
    }

}
