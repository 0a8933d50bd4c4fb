/*
 * Intro web screen that turns clicks on app-scheme links with host intro into settings changes. A
 * /checkbox link adds or removes one interest id, saves the set at once and flags that follow-up
 * work is due. A /close link stores the analytics consent, shows an optional hint, marks the intro
 * shown, runs that follow-up work and then leaves the intro. When a page finishes loading, the
 * saved interests are pushed back into it as checked boxes, and the follow-up work also runs when
 * instance state is saved.
 */
package app.ui2;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import app.settings.AppSettings;
import app.util.AnalyticsTracker;
import app.util.PushHelper;
import app.util.UriUtils;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.content.TimedNotificationManager;

import java.util.HashSet;
import java.util.Set;

public class IntroWebFragment extends WebFragment {
    /**
     * Set only when a checkbox link actually changes the saved interests; cleared only after
     * applyPendingChanges has done its work.
     */
    private boolean changesPending=false;

    /**
     * The intro page needs no request and offers neither feedback nor favorites.
     */
    @Override
    protected boolean needsRequest() {
        return false;
    }

    @Override
    protected boolean shouldShowFeedback() {
        return false;
    }

    @Override
    protected boolean shouldShowAddToFavorites() {
        return false;
    }

    @Override
    protected boolean shouldOverrideUrl(WebView view, Uri uri) {
        // Links outside the app scheme, and app links not matched below, fall through to the base
        // handling.
        if(!UriUtils.isAppScheme(uri.getScheme())){
            return super.shouldOverrideUrl(view,uri);
        }

        if("intro".equalsIgnoreCase(uri.getHost())){
            if("/close".equals(uri.getPath())){
                // action=accept enables and action=reject disables the googleAnalyticsEnabled
                // preference, compared case-insensitively; a missing or other value leaves the
                // preference unchanged.
                String action=uri.getQueryParameter("action");
                if(action!=null){
                    if("accept".equalsIgnoreCase(action)){
                            SymeVexCFApp.getInstance()
                                    .getPrefs()
                                    .edit()
                                    .putBoolean("googleAnalyticsEnabled",true)
                                    .apply();
                    } else if("reject".equalsIgnoreCase(action)){
                        SymeVexCFApp.getInstance()
                                .getPrefs()
                                .edit()
                                .putBoolean("googleAnalyticsEnabled",false)
                                .apply();
                    }
                }

                String hint=uri.getQueryParameter("hint");
                if(!TextUtils.isEmpty(hint)){
                    Toast.makeText(getContext(),hint, Toast.LENGTH_LONG).show();
                }

                // Marked shown before applyPendingChanges and the navigation choice, both of which
                // read intro settings.
                AppSettings.markIntroShown();
                applyPendingChanges();

                // If the intro was already done, the user goes back to the previous screen;
                // otherwise the home URI is opened.
                if(AppSettings.isIntroDone()){
                    listener.navigateBack();
                } else{
                    listener.openUri(listener.getHomeUri());
                }

                return true;
            }else if("/checkbox".equals(uri.getPath())){
                String id=uri.getQueryParameter("id");
                String checked=uri.getQueryParameter("checked");

                // Links missing id or checked are still consumed, with no effect. Any checked
                // value other than exactly true counts as unchecked, so id=news&checked=false
                // removes news if present.
                if(id!=null && checked!=null){
                    Set<String> tmp =AppSettings.getInterests();
                    // Copied so the set returned by getInterests is not modified in place; a null
                    // result starts from an empty set.
                    Set<String> prefsInterests=tmp!=null?new HashSet<>(tmp):new HashSet<>();
                    if("true".equals(checked)){
                        // Adding an id already present, or removing an absent one, neither saves
                        // nor flags changes.
                        if(!prefsInterests.contains(id)){
                            prefsInterests.add(id);

                            AppSettings.setInterests(prefsInterests);
                            changesPending=true;
                        }
                    } else{

                            if(prefsInterests.contains(id)){

                                prefsInterests.remove(id);

                                AppSettings.setInterests(prefsInterests);
                                changesPending=true;
                            }

                    }
                }
                return true;
            }
        }

        return super.shouldOverrideUrl(view,uri);
    }

    /**
     * After each page load, every saved interest id is passed to the page's setCheckboxEnabled
     * function so its checkbox shows as set.
     */
    @Override
    protected void onPageFinished(WebView view) {
        super.onPageFinished(view);

        Set<String> interests=AppSettings.getInterests();

        if(interests!=null && interests.size()>0){
            // Backslashes are escaped before quotes so the backslash added for a quote is not
            // doubled; a'b becomes a\'b.
            for(String i:interests){
                // escaped so the id stays inside the JavaScript string literal
                String escaped=String.valueOf(i).replace("\\","\\\\").replace("'","\\'");
                view.loadUrl("javascript: setCheckboxEnabled('"+escaped+"');");
            }
        }
    }

    /**
     * Does nothing unless changes are pending and the intro should still be shown; in that case
     * the flag stays set for a later call. Interests go to analytics only while the intro is not
     * done, then timed notifications are released and rescheduled, and the push receiver restarts
     * only when push is enabled.
     */
    protected void applyPendingChanges(){
        if(!changesPending){
            return;
        }

        if(!AppSettings.shouldShowIntro()){
            return;
        }

        if(!AppSettings.isIntroDone()){
            AnalyticsTracker.getInstance().trackInterests(AppSettings.getInterests());
        }


        TimedNotificationManager.release();
        TimedNotificationManager.registerAndReschedule();
        if(AppSettings.isPushNotificationsEnabled()){
            PushHelper.restartReceiver();
        }


        changesPending=false;
    }

    /**
     * Pending changes are also flushed when state is saved, so they apply even if the close link
     * is never followed.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        applyPendingChanges();
    }
}
