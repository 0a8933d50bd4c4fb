/*
 * Posted after a fade-in ends, it asks the listener's hall plan fragment to spin the listener's
 * view.
 */
package app.ui2;

class ViewRevealRunnable implements Runnable {
    final FadeInAnimatorListener listener;

    ViewRevealRunnable(FadeInAnimatorListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.hallPlanFragment.spinView(listener.view);
    }
}
