/*
 * PanelAnimatorBuilder collects three views, and start switches two sibling panels by playing four
 * animations together for 300 ms. start reads the parent's width at the moment of the call, so the
 * parent should already be laid out. A width of 0 leaves both panels in place and only fades them.
 * The outgoing panel is hidden only when the whole set ends.
 */
package com.belnevia.download.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.view.View;

/**
 * Switches two panels of one parent: the one left slides out to the left and fades, then is
 * GONE; the other is made VISIBLE and slides in from the right.
 */
public class PanelAnimator {

    private View parent;
    private View fromView;
    private View toView;

    private PanelAnimator(PanelAnimatorBuilder builder) {
        parent = builder.parent;
        fromView = builder.fromView;
        toView = builder.toView;
    }

    /**
     * All three views must be set on the builder first, because start uses each one without a null
     * check.
     */
    public void start() {
        float width = parent.getWidth();
        // The incoming panel is made visible before the set starts, so it is drawn while its
        // translationX moves from width down to 0.
        toView.setVisibility(View.VISIBLE);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(fromView, "translationX", 0f, -width),
                ObjectAnimator.ofFloat(fromView, "alpha", 1f, 0f),
                ObjectAnimator.ofFloat(toView, "translationX", width, 0f),
                ObjectAnimator.ofFloat(toView, "alpha", 0f, 1f));
        set.setDuration(300);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Hiding the outgoing panel only at the end keeps its slide and fade on screen.
                // Afterwards it keeps translationX -width and alpha 0.
                fromView.setVisibility(View.GONE);
            }
        });
        set.start();
    }

    public static class PanelAnimatorBuilder {
        private View parent;
        private View fromView;
        private View toView;

        public PanelAnimatorBuilder(Activity activity) {
        }

        public PanelAnimatorBuilder setParent(View parent) {
            this.parent = parent;
            return this;
        }

        public PanelAnimatorBuilder setFromView(View fromView) {
            this.fromView = fromView;
            return this;
        }

        public PanelAnimatorBuilder setToView(View toView) {
            this.toView = toView;
            return this;
        }

        public PanelAnimator build() {
            return new PanelAnimator(this);
        }
    }
}
