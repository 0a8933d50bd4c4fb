/*
 * Keeps one process-wide session for the shell's ads. It finds splash, interstitial, startup,
 * closing and banner images on disk by id prefix through StorageManager, and remembers whether the
 * startup ad was closed. The shell binds a BannerView with a NavigationCallback first.
 * displayBanner then fills that view and routes clicks to the callback with the tapped image's
 * destination. State changes go through synchronized methods on the single instance, and file
 * lookups hit the disk on each call.
 */
package app.feed;

import android.text.TextUtils;
import android.view.View;

import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.views.BannerView;

import app.settings.AppLogger;
import app.util.AnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Per-process state of the ads the shell shows: splash and interstitial images (pics/&lt;v&gt;/bg and
 * pics/&lt;v&gt;/ads, found by id prefix), the startup and closing ads ("startup" / "final" prefixes in the ads
 * folder), the right-hand banner and a link waiting to be opened.
 */
public final class AppSession {
    static final String STARTUP_AD_PREFIX = "startup";
    static final String FINAL_AD_PREFIX = "final";

    /**
     * Created lazily under the class lock by getInstance and kept for the life of the process.
     */
    private static AppSession instance;

    private boolean startupAdClosed;
    private String interstitialId;
    private String pendingUrl;
    private String pendingTitle;
    private BannerView banner;
    private NavigationCallback bannerCallback;

    /** The shell's side of the session: where a banner click leads. */
    public interface NavigationCallback {
        void openTarget(String id, String target);
    }

    /** A banner: one or more '|'-separated image ids (as the shell joins a tab's bannerList) with their click destinations. */
    public static final class BannerSpec {
        public final String[] ids;
        public final String[] destinations;
        public final String tag;

        public BannerSpec(String ids, String destinations, String tag) {
            // The pipe is escaped because split takes a regex. Trailing empty parts are dropped,
            // so "a|b|" gives two ids.
            this.ids = ids.split("\\|");
            // There may be fewer destinations than ids: "a|b" with "x" leaves b without a
            // destination, which the banner click turns into null.
            this.destinations = TextUtils.isEmpty(destinations) ? null : destinations.split("\\|");
            this.tag = tag;
        }
    }

    public static synchronized AppSession getInstance() {
        if (instance == null) {
            instance = new AppSession();
        }
        return instance;
    }

    private AppSession() {
    }

    private static File first(File[] files) {
        if (files == null || files.length == 0) {
            return null;
        }
        // Sorting in place by path makes the choice stable: of ad_2.jpg and ad_1.jpg, ad_1.jpg is
        // returned.
        Arrays.sort(files);
        return files[0];
    }

    /** The splash image of the id: from the background folder, else from the ads folder; null if none. */
    public File getSplashFile(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        File file = first(StorageManager.INSTANCE.listBackgroundFiles(id));
        // The ads folder is tried only when the background folder has no match.
        return file != null ? file : first(StorageManager.INSTANCE.listAdFiles(id));
    }

    /** The interstitial image of the id in the ads folder, null if none; remembers it as the current one. */
    public synchronized File getInterstitialFile(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        File file = first(StorageManager.INSTANCE.listAdFiles(id));
        // The current id changes only when a file is found, so a miss keeps the previous
        // interstitial.
        if (file != null) {
            interstitialId = id;
        }
        return file;
    }

    public String getInterstitialPath(String id) {
        File file = getInterstitialFile(id);
        return file != null ? file.getAbsolutePath() : null;
    }

    public synchronized void clearInterstitialState() {
        interstitialId = null;
    }

    public File getStartupAdFile() {
        return first(StorageManager.INSTANCE.listAdFiles(STARTUP_AD_PREFIX));
    }

    public File getFinalAdFile() {
        return first(StorageManager.INSTANCE.listAdFiles(FINAL_AD_PREFIX));
    }

    /** The name of the startup ad (what the tracker records), null if there is none. */
    public String getStartupAdUrl() {
        File file = getStartupAdFile();
        return file != null ? file.getName() : null;
    }

    public synchronized void onAdClosed() {
        startupAdClosed = true;
    }

    /** True while a startup ad exists that was not closed in this session. */
    public synchronized boolean isFeedReady() {
        // The disk is re-checked on each call, so removing the startup ad file turns this false
        // even if the ad was never closed.
        return !startupAdClosed && getStartupAdFile() != null;
    }

    /** The closing ad shown on the first run of the shell, null if none. */
    public File getPendingFeed() {
        return getFinalAdFile();
    }

    public synchronized String getPendingUrl() {
        return pendingUrl;
    }

    public synchronized String getPendingTitle() {
        return pendingTitle;
    }

    /** Forgets the session state: the startup ad counts as seen, no interstitial or link is pending. */
    public synchronized void reset() {
        // Marking the startup ad closed keeps it from being shown again after reset.
        startupAdClosed = true;
        interstitialId = null;
        pendingUrl = null;
        pendingTitle = null;
    }

    /** The images of a banner, one per '|'-separated id (each the first ads file with that prefix). */
    public File[] getBannerFiles(String bannerIds) {
        // The list of positions is thrown away, since this caller needs only the files.
        return getBannerFiles(bannerIds.split("\\|"), new ArrayList<>());
    }

    /**
     * The images of the ids that have one; shown receives the index in ids of each image, since a banner view
     * counts only the images it was given.
     */
    public File[] getBannerFiles(String[] ids, List<Integer> shown) {
        List<File> files = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            // Ids are trimmed, so "a | b" finds the same files as "a|b", and ids without a file
            // are skipped. For ids a, b and c where only a and c have files, files holds two
            // images and shown holds 0 and 2.
            File file = first(StorageManager.INSTANCE.listAdFiles(ids[i].trim()));
            if (file != null) {
                files.add(file);
                shown.add(i);
            }
        }
        return files.toArray(new File[0]);
    }

    /** The banner view that displayBanner fills; clicks go to the callback. */
    public synchronized void bindBanner(BannerView view, NavigationCallback callback) {
        banner = view;
        bannerCallback = callback;
    }

    /**
     * Shows the banner images of the ids in the bound banner view; a click opens the destination of the image
     * shown (target holds the '|'-separated destinations).
     */
    public synchronized void displayBanner(String bannerIds, String target, String tag, boolean animDisabled,
                                           boolean slides) {
        // Without a bound view nothing happens, so bindBanner must come first.
        if (banner == null) {
            return;
        }
        final BannerSpec spec = new BannerSpec(bannerIds, target, tag);
        final List<Integer> shown = new ArrayList<>();
        File[] files = getBannerFiles(spec.ids, shown);
        // The banner is hidden when no image exists or when the view rejects the images.
        if (files.length == 0 || !banner.setImages(files, 0)) {
            banner.setVisibility(View.GONE);
            return;
        }
        // Slides animate only when slides is set and animation is not disabled.
        banner.setAnimationDisabled(animDisabled || !slides);
        // The view and callback are captured now, so a later rebinding does not redirect this
        // banner's clicks.
        final BannerView view = banner;
        final NavigationCallback callback = bannerCallback;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = view.getCurrentIndex();
                // The view index counts only shown images, so it is mapped back to the id index:
                // with shown 0 and 2, view index 1 opens id c.
                if (index >= shown.size()) {
                    return;
                }
                index = shown.get(index);
                // A tracking failure is logged and does not stop the navigation.
                try {
                    AnalyticsTracker.getInstance().trackBannerClick(spec.ids[index], spec.tag);
                } catch (Exception e) {
                    AppLogger.error(e);
                }
                if (callback != null) {
                    callback.openTarget(spec.ids[index],
                            spec.destinations != null && index < spec.destinations.length
                                    ? spec.destinations[index] : null);
                }
            }
        });
        view.setVisibility(View.VISIBLE);
        try {
            // The view is tracked for the first image shown, which exists because files was not
            // empty.
            AnalyticsTracker.getInstance().trackBannerView(spec.ids[shown.get(0)], spec.tag);
        } catch (Exception e) {
            AppLogger.error(e);
        }
    }
}
