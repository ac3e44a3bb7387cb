package nl.pelnotia.boardgamestats.main;

import android.animation.ValueAnimator;

/**
 * Called on every animator frame. The six captured int/float values and the callback go unchanged,
 * in field order, to AppUtils._lambda$animateColor$10 along with the animator.
 */
public final class AnimateColorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final int f$0;
    public final float f$1;
    public final int f$2;
    public final float f$3;
    public final int f$4;
    public final float f$5;
    public final AppUtils.AnimateColorCallback f$6;

    public AnimateColorUpdateListener(int i, float f, int i2, float f2, int i3, float f3, AppUtils.AnimateColorCallback animateColorCallback) {
        this.f$0 = i;
        this.f$1 = f;
        this.f$2 = i2;
        this.f$3 = f2;
        this.f$4 = i3;
        this.f$5 = f3;
        this.f$6 = animateColorCallback;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        AppUtils._lambda$animateColor$10(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, valueAnimator);
    }
}
