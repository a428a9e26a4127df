package com.yalantis.phoenix;

/*
 * Stand-in for com.yalantis.phoenix.PullToRefreshView (Yalantis Phoenix, which no registry
 * serves): the AndroidX SwipeRefreshLayout, whose pull calls the refresh listener and whose
 * setRefreshing the code drives. Needs androidx.swiperefreshlayout.
 */

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class PullToRefreshView extends SwipeRefreshLayout {

    public interface OnRefreshListener extends SwipeRefreshLayout.OnRefreshListener {
    }

    public PullToRefreshView(Context context) {
        super(context);
    }

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
