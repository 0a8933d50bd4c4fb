package de.teldatix.android.eyeguidecf.content;

import app.feed.ContentItem;

import java.util.List;

/**
 * All callbacks share onStateChanged and isCancelled. Each nested type adds its own completion
 * methods.
 */
public interface SyncCallback {

    /**
     * Called during the synchronisation to report its state.
     *
     * @param target   an intermediate object that was modified in the meantime
     * @param mode     the type of the synchronisation process
     * @param progress the current progress
     * @param max      the maximal possible value
     */
    void onStateChanged(ContentItem target, SyncState mode, int progress, int max);

    /**
     * The ready callback in TimedNotificationManager always answers false.
     */
    boolean isCancelled();

    interface LoadCallback extends SyncCallback {

        void onLoaded(String timestamp, List<ContentItem> items);

        void onLoadError(Exception e);
    }

    interface SaveCallback extends SyncCallback {

        void onSaved(Boolean success);

        void onSaveError(Exception e);
    }

    interface SimpleCallback extends SyncCallback {

        void onFinished();

        void onError(Exception e);
    }

    /**
     * TimedNotificationManager uses this to defer showing a notification until the content cache
     * is ready.
     */
    interface ReadyCallback extends SyncCallback {

        /**
         * Finished with no error
         */
        void onReady();

        /**
         * Finished with an error that has occurred in the {@link Throwable}
         */
        void onFault(Throwable tr);
    }

    public enum SyncState {
        INIT,
        DOWNLOAD,
        UPDATE,
        CLEANUP;
    }
}
