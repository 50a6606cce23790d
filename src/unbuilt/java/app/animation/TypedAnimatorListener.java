/*
 * Routes Animator lifecycle callbacks to one of three target types, chosen by an integer kind
 * fixed at construction. Each callback switches on kind and casts target to match, so a target
 * whose type doesn't fit its kind throws ClassCastException the first time a callback for that
 * kind runs. The three callbacks handle different sets of kinds: start only acts for kind 0, and
 * cancel only resets the overlay layout for kind 2.
 */
package app.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import androidx.appcompat.widget.ActionBarOverlayLayout;

import overlay.OverlayController;

/**
 * The kind selects the target: 0 for an {@link AnimationOwner}, 1 for an {@link OverlayController},
 * anything else for an {@link ActionBarOverlayLayout}.
 */
public final class TypedAnimatorListener extends AnimatorListenerAdapter {
    public final int kind;
    public final Object target;

    public TypedAnimatorListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Always builds a kind-0 listener that reports to the given owner.
     */
    public TypedAnimatorListener(AnimationOwner view, View animation) {
        this.kind = 0;
        this.target = view;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        switch (this.kind) {
            case 0: {
                ((AnimationOwner) this.target).onEnded();
                break;
            }
            case 1: {
                ((OverlayController) this.target).onAnimationFinished();
                // Detaches itself after notifying the controller, so later runs of the same
                // Animator no longer call this listener.
                animation.removeListener(this);
                break;
            }
            default: {
                // Resets the layout's two animation fields so it no longer holds the finished top
                // animator or counts itself as animating for a fling.
                ActionBarOverlayLayout overlayLayout = (ActionBarOverlayLayout) this.target;
                overlayLayout.mCurrentActionBarTopAnimator = null;
                overlayLayout.mAnimatingForFling = false;
                break;
            }
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        switch (this.kind) {
            case 0: {
                ((AnimationOwner) this.target).onCancelled();
                break;
            }
            // On cancel only kind 2 resets the layout; kind 1 and any kind other than 0 and 2 take
            // the default branch, which does nothing extra. This differs from onAnimationEnd,
            // where every kind past 1 is treated as the layout.
            case 2: {
                ActionBarOverlayLayout overlayLayout = (ActionBarOverlayLayout) this.target;
                overlayLayout.mCurrentActionBarTopAnimator = null;
                overlayLayout.mAnimatingForFling = false;
                break;
            }
            default: {
                super.onAnimationCancel(animation);
                break;
            }
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
        switch (this.kind) {
            case 0: {
                ((AnimationOwner) this.target).onStarted();
                break;
            }
            default: {
                super.onAnimationStart(animation);
                break;
            }
        }
    }
}
