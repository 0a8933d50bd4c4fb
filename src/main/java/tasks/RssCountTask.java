package tasks;

import android.os.AsyncTask;

import app.feed.RssFeedManager;
import app.settings.AppLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts the unread entries of every RSS feed (RssFeedManager.getNewCount) off the main thread and hands the
 * list, one count per feed (null where a feed failed), to the callback.
 */
public class RssCountTask extends AsyncTask<Void, Void, List<Long>> {

    public interface Callback {
        void onCounted(List<Long> counts);
    }

    private volatile Callback callback;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected List<Long> doInBackground(Void... params) {
        RssFeedManager manager = RssFeedManager.getInstance();
        List<Long> counts = new ArrayList<>();
        for (int i = 0; i < manager.getFeedCount(); i++) {
            Long count = null;
            try {
                count = manager.getNewCount(i);
            } catch (Exception e) {
                AppLogger.info("RSS count of feed " + i + " failed: " + e);
            }
            counts.add(count);
        }
        return counts;
    }

    @Override
    protected void onPostExecute(List<Long> counts) {
        Callback cb = callback;
        if (cb != null) {
            cb.onCounted(counts);
        }
    }
}
