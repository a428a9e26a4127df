/*
 * Builds a horizontal row for one data record. An ImageView with no image sits on the left. Beside
 * it is a vertical column with the record's "name" in bold and a second line of text.
 */
package com.renroza.salesdiary.base;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.renroza.base.orm.OEDataRow;

public class GenericListAdapterView extends LinearLayout {

    public GenericListAdapterView(Context context, OEDataRow row) {
        super(context);
        // The view's id is the record's "id" column.
        this.setId(row.getInt("id"));
        this.setOrientation(HORIZONTAL);
        // setPadding and setMargins take raw pixels, so this spacing does not scale with screen
        // density.
        this.setPadding(0, 6, 0, 6);
        LayoutParams imageParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        imageParam.setMargins(6, 0, 6, 0);
        ImageView img = new ImageView(context);
        this.addView(img, imageParam);
        LayoutParams rowParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        LinearLayout rowLayout = new LinearLayout(context);
        rowLayout.setOrientation(LinearLayout.VERTICAL);
        rowLayout.setGravity(Gravity.BOTTOM);

        TextView title = new TextView(context);
        title.setTextSize(16);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setText(row.getString("name"));
        rowLayout.addView(title);
        TextView details = new TextView(context);
        details.setTextSize(16);
        // This line is a fixed literal and is not read from the record.
        details.setText("Address");
        rowLayout.addView(details);
        this.addView(rowLayout, rowParam);
    }
}
