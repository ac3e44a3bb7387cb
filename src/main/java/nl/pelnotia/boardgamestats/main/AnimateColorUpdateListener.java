package nl.pelnotia.boardgamestats.main;

import android.animation.ValueAnimator;

/**
 * Called on every animator frame. The six captured int/float values and the callback go unchanged,
 * in field order, to AppUtils.updateAnimatedColor along with the animator.
 */
public final class AnimateColorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final int rFrom;
    public final float rDiff;
    public final int gFrom;
    public final float gDiff;
    public final int bFrom;
    public final float bDiff;
    public final AppUtils.AnimateColorCallback callback;

    public AnimateColorUpdateListener(int rFrom, float rDiff, int gFrom, float gDiff, int bFrom, float bDiff, AppUtils.AnimateColorCallback callback) {
        this.rFrom = rFrom;
        this.rDiff = rDiff;
        this.gFrom = gFrom;
        this.gDiff = gDiff;
        this.bFrom = bFrom;
        this.bDiff = bDiff;
        this.callback = callback;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        AppUtils.updateAnimatedColor(this.rFrom, this.rDiff, this.gFrom, this.gDiff, this.bFrom, this.bDiff, this.callback, valueAnimator);
    }
}
