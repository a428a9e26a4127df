/*
 * Animates a RoundCornerProgressBar from one progress value to another over 600 ms by linear
 * interpolation.
 */
package com.renroza.salesdiary.util;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;

public class RoundedProgressAnimator extends Animation {
    private RoundCornerProgressBar progressBar;
    private float from;
    private float  to;

    public RoundedProgressAnimator(RoundCornerProgressBar progressBar, float from, float to) {
        super();
        this.progressBar = progressBar;
        this.from = from;
        this.to = to;
        setDuration(600);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // interpolatedTime runs from 0 to 1 after the interpolator is applied; going from 20 to
        // 80, a time of 0.5 gives 50. The int cast truncates, so 49.9 displays as 49.
        float value = from + (to - from) * interpolatedTime;
        progressBar.setProgress((int)value);
    }
}
