/*
 * Polls the WebView until loading reaches 100 percent, then schedules the jump to the saved scroll
 * position 1 ms later. Otherwise it reposts itself on the view's queue, for at most 50 retries,
 * after which no scroll happens.
 */
package app.ui2;

import android.webkit.WebView;

class ScrollSettleTask implements Runnable {
    final AppWebViewClient client;
    final WebView view;
    /**
     * A single-element array shared across reposts of the same task; AppWebViewClient starts it at
     * {0}.
     */
    final int[] attempts;

    ScrollSettleTask(AppWebViewClient client, WebView view, int[] attempts) {
        this.client = client;
        this.view = view;
        this.attempts = attempts;
    }

    @Override
    public void run() {
        if (view.getProgress() == 100) {
            view.postDelayed(new ScrollToSavedPosition(this), 1);
        } else if (attempts[0] < 50) { // retry 50 times max
            attempts[0]++;
            view.post(this);
        }
    }
}
