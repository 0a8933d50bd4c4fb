/*
 * Scrolls the view to the client's saved coordinates, read when it runs, so values changed after
 * scheduling are used.
 */
package app.ui2;

class ScrollToSavedPosition implements Runnable {
    final ScrollSettleTask settleTask;

    ScrollToSavedPosition(ScrollSettleTask settleTask) {
        this.settleTask = settleTask;
    }

    @Override
    public void run() {
        settleTask.view.scrollTo(settleTask.client.savedScrollX, settleTask.client.savedScrollY);
    }
}
