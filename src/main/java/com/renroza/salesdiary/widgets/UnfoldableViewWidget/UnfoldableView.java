/*
 * A single ValueAnimator at a time drives progress between 0 and 1. Each frame scales the details
 * view vertically from startScale up to 1 and redraws the view so the shading follows. unfold
 * records the details view, startScale and the pivot, and it must come before foldBack, which does
 * nothing until a details view is known. Starting either move cancels the one that is running and
 * continues from the current progress, so a reversal halfway still takes a full DURATION.
 * isUnfolded, the touch handler and onDraw all read animator and progress.
 */
package com.renroza.salesdiary.widgets.UnfoldableViewWidget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.renroza.salesdiary.widgets.UnfoldableViewWidget.shading.GlanceFoldShading;

/**
 * Opens a details view out of a cover view (a list card): the details grow from the cover's
 * height to their own while the fold shading fades, and fold back the same way. The listener
 * hears each start, and the end of each move that completes; one cut short by the opposite move
 * reports no end.
 */
public class UnfoldableView extends FrameLayout {

    public static class SimpleFoldingListener {
        public void onUnfolding(UnfoldableView unfoldableView) {
        }

        public void onUnfolded(UnfoldableView unfoldableView) {
        }

        public void onFoldingBack(UnfoldableView unfoldableView) {
        }

        public void onFoldedBack(UnfoldableView unfoldableView) {
        }
    }

    /**
     * Milliseconds for each move, however much distance is left.
     */
    private static final long DURATION = 400;
    private final Rect bounds = new Rect();
    /**
     * Starts as a do-nothing listener, so the callbacks can be called without a null check.
     */
    private SimpleFoldingListener listener = new SimpleFoldingListener();
    private GlanceFoldShading shading;
    private boolean gesturesEnabled = true;
    private View details;
    /**
     * The height of the details at progress 0, as a fraction of their full height.
     */
    private float startScale = 1f;
    /**
     * 0 is folded and 1 is unfolded; the value is kept between moves, so a reversed move resumes
     * from here.
     */
    private float progress = 0f;
    private ValueAnimator animator;
    private boolean unfolding;

    public UnfoldableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A FrameLayout skips onDraw by default; turning it on lets the shading be drawn.
        setWillNotDraw(false);
    }

    public void setFoldShading(GlanceFoldShading shading) {
        this.shading = shading;
    }

    public void setGesturesEnabled(boolean enabled) {
        gesturesEnabled = enabled;
    }

    public void setOnFoldingListener(SimpleFoldingListener listener) {
        this.listener = listener;
    }

    public boolean isUnfolded() {
        // A view that is still animating toward 1 does not count as unfolded.
        return animator == null && progress == 1f;
    }

    public boolean isUnfolding() {
        return animator != null && unfolding;
    }

    public void unfold(View cover, View details) {
        this.details = details;
        // A 120 px cover over 480 px details gives 0.25, so the details start at a quarter of
        // their height. A cover taller than the details is capped at 1, and details not yet laid
        // out (height 0) start from 0.
        startScale = details.getHeight() > 0 ? Math.min(1f, (float) cover.getHeight() / details.getHeight()) : 0f;
        // The pivot sits at the cover's vertical centre, so the details grow out from where the
        // cover is.
        details.setPivotY(cover.getTop() + cover.getHeight() / 2f);
        listener.onUnfolding(this);
        animate(true);
    }

    public void foldBack() {
        if (details == null) return;
        listener.onFoldingBack(this);
        animate(false);
    }

    private void animate(final boolean open) {
        // The listeners are removed before cancel, because cancel fires onAnimationEnd. That would
        // clear animator and report an end for the move being cut short.
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
        }
        unfolding = open;
        // Starts from the current progress, not from 0 or 1.
        animator = ValueAnimator.ofFloat(progress, open ? 1f : 0f);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                // At progress 0.5 with startScale 0.25 the scale is 0.25 + 0.75 × 0.5 = 0.625.
                details.setScaleY(startScale + (1f - startScale) * progress);
                // Redraws so onDraw repaints the shading at the new progress.
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared before the callback, so isUnfolded already returns true inside
                // onUnfolded.
                animator = null;
                if (open) listener.onUnfolded(UnfoldableView.this);
                else listener.onFoldedBack(UnfoldableView.this);
            }
        });
        animator.start();
    }

    /**
     * With gestures on, a tap on the opened view folds it back.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gesturesEnabled && isUnfolded()) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) foldBack();
            // While unfolded, every touch is consumed here and only the release folds back.
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Shading is drawn only while a move runs, over the view's full bounds.
        if (shading != null && animator != null) {
            bounds.set(0, 0, getWidth(), getHeight());
            shading.draw(canvas, bounds, progress);
        }
    }
}
