/*
 * Item views are built as items are added: each addActionItem appends a centred TextView to the
 * single LinearLayout that is the popup's content, so items show in the order added. A click calls
 * the one registered listener with the item's position and id, then closes the popup unless the
 * item is sticky. The listener is read at click time, so it can be set before or after items are
 * added.
 */
package com.renroza.salesdiary.util.quickactionbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A small popup of action items shown under an anchor view. orientation 0 lays the items out in a
 * row, any other value in a column.
 */
public class QuickAction extends PopupWindow {

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    private final Context mContext;
    /**
     * The popup's content view; item views are appended here in the same order as actionItems.
     */
    private final LinearLayout mTrack;
    private final List<ActionItem> actionItems = new ArrayList<ActionItem>();
    private OnActionItemClickListener mItemClickListener;

    public QuickAction(Context context, int orientation) {
        super(context);
        mContext = context;
        mTrack = new LinearLayout(context);
        mTrack.setOrientation(orientation == 0 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        mTrack.setBackgroundColor(Color.WHITE);
        setContentView(mTrack);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // With the transparent background the white track shows as is; together with focusable and
        // outside-touchable, a touch outside the popup or the back key dismisses it.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public void addActionItem(final ActionItem action) {
        // Taken before the add, so pos is this item's index in both actionItems and mTrack: the
        // first item gets 0, the second 1.
        final int pos = actionItems.size();
        actionItems.add(action);
        TextView item = new TextView(mContext);
        item.setText(action.title);
        item.setGravity(Gravity.CENTER);
        item.setPadding(24, 16, 24, 16);
        // The icon is drawn above the title.
        item.setCompoundDrawablesWithIntrinsicBounds(null, action.icon, null, null);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(QuickAction.this, pos, action.actionId);
                }
                // Dismissal comes after the listener, so the listener still sees the popup open.
                if (!action.sticky) {
                    dismiss();
                }
            }
        });
        mTrack.addView(item);
    }

    /**
     * Takes the pos passed to onItemClick; an index outside the list throws
     * IndexOutOfBoundsException.
     */
    public ActionItem getActionItem(int index) {
        return actionItems.get(index);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mItemClickListener = listener;
    }

    /**
     * Every style uses the framework's dialog animation.
     */
    public void setAnimStyle(int animStyle) {
        setAnimationStyle(android.R.style.Animation_Dialog);
    }

    public void show(View anchor) {
        // Placed below the anchor's bottom-left corner.
        showAsDropDown(anchor);
    }
}
