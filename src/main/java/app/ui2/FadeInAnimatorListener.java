/*
 * When a fade-in animation ends, the view is forced fully opaque, and one second later the hall
 * plan fragment spins it through ViewRevealRunnable.
 */
package app.ui2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Handler;
import android.view.View;

class FadeInAnimatorListener extends AnimatorListenerAdapter {
    final HallPlanFragment hallPlanFragment;
    final View view;

    FadeInAnimatorListener(HallPlanFragment hallPlanFragment,
                           View view) {
        this.hallPlanFragment = hallPlanFragment;
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.setAlpha(1);
        new Handler().postDelayed(new ViewRevealRunnable(this), 1000);
    }
}
