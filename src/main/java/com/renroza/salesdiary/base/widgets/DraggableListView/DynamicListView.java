package com.renroza.salesdiary.base.widgets.DraggableListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

/**
 * A ListView whose rows can be reordered: a long press picks a row up, and moving the finger
 * swaps it with the rows it passes over, in mDataList itself, until the finger is lifted.
 * mDataList must be the list the adapter shows.
 */
public class DynamicListView extends ListView {

    public List<OEDataRow> mDataList;
    private boolean allowDrag = true;
    private int mDragPosition = INVALID_POSITION;

    /**
     * Starts the drag of the long-pressed row. Callers that set their own long click listener
     * call this one when they let the drag happen.
     */
    public AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (!allowDrag) {
                return false;
            }
            mDragPosition = position;
            return true;
        }
    };

    public DynamicListView(Context context) {
        super(context);
        setOnItemLongClickListener(mOnItemLongClickListener);
    }

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(mOnItemLongClickListener);
    }

    public void setListData(List<OEDataRow> dataList) {
        mDataList = dataList;
    }

    public void AllowDrag(boolean allow) {
        allowDrag = allow;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDragPosition != INVALID_POSITION) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    int position = pointToPosition((int) event.getX(), (int) event.getY());
                    if (position != INVALID_POSITION && position != mDragPosition) {
                        mDataList.add(position, mDataList.remove(mDragPosition));
                        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
                        mDragPosition = position;
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mDragPosition = INVALID_POSITION;
                    break;
            }
        }
        return super.onTouchEvent(event);
    }
}
