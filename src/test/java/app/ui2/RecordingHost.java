package app.ui2;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.model3.EntityKey;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import app.model3.TileItem;

/** Test shell for the web fragments: keeps the URIs they ask it to open and the shows they request. */
public class RecordingHost extends FragmentActivity implements BaseWebFragment.FragmentListener {

    /**
     * The dict holds one key, so the document is not empty but sets none of the values the tests
     * depend on.
     */
    private static final String EMPTY_PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<plist version=\"1.0\"><dict><key>kapp_name_base</key><string>test</string></dict></plist>";

    /** Installs empty content configs and loads them, as the start does (the trackers need them). */
    static void loadEmptyConfigs() throws Exception {
        // Both files are written with the same getFile flags; uicustom.plist below differs only in
        // the third flag.
        for (String name : new String[]{"config.plist", "urlconfig.plist"}) {
            File file = StorageManager.INSTANCE.getFile(name, true, false);
            StorageManager.INSTANCE.writeString(file, EMPTY_PLIST, false);
        }
        StorageManager.INSTANCE.writeString(StorageManager.INSTANCE.getFile("uicustom.plist", true, true),
                EMPTY_PLIST, false);
        // Runs after all three writes, so loadConfigs reads the files just written rather than
        // anything left from an earlier test.
        SymeVexCFApp.getInstance().loadConfigs();
    }

    /**
     * Filled by openUri in call order, so index 0 is the first URI a fragment routed through the
     * shell.
     */
    final List<Uri> opened = new ArrayList<>();
    /**
     * Filled by requestShow; the fragment and the Bundle are dropped and only the id is kept.
     */
    final List<Integer> shows = new ArrayList<>();
    int backCount;

    @Override public Context getContext() { return this; }
    @Override public void setBannerClickListener(UUID instanceId, View.OnClickListener l) { }
    @Override public boolean hasSideMenu() { return false; }
    @Override public String getTileLabel(TileItem.TileType tileType) { return null; }
    @Override public int getScrollPosition() { return 0; }
    @Override public void setSubtitle(String s) { }
    @Override public Uri getCurrentUri() { return null; }
    @Override public boolean isStandalone() { return false; }
    @Override public ListAdapter getAdapter() { return null; }
    @Override public void removeRequest(BaseWebFragment fragment) { }
    @Override public void setBanner(EntityKey entityKey) { }
    @Override public void removeBanner(EntityKey banner) { }
    @Override public void openUri(Uri targetUri) { opened.add(targetUri); }
    /**
     * Returning true tells the caller the back step was taken here; each call also raises
     * backCount.
     */
    @Override public boolean navigateBack() { backCount++; return true; }
    @Override public void setFragmentTitle(Fragment fragment, String title) { }
    @Override public void setSplashId(String splashId) { }
    @Override public void setToolbarVisible(boolean b) { }
    @Override public void showList(Uri uri, ListAdapter adapter, int scrollPosition) { }
    @Override public void requestShow(BaseWebFragment fragment, int showId, Bundle args) { shows.add(showId); }
    @Override public void setFabClickListener(View.OnClickListener listener) { }
    @Override public void setProgressVisible(boolean b) { }
    @Override public void hangUp() { }
    @Override public void onFeedbackUploaded() { }
    /**
     * The only callback returning a real URI, so code that falls back to the home page gets a
     * value it can parse.
     */
    @Override public Uri getHomeUri() { return Uri.parse("test://home"); }
    @Override public void setFullscreen(boolean fullscreen) { }
}
