/*
 * Web screen that sends links to the host listener instead of loading them in the WebView.
 */
package app.ui2;

import android.net.Uri;
import android.webkit.WebView;

import app.util.UriUtils;

public class UrlRedirectWebFragment extends WebReturnFragment {
    @Override
    protected boolean shouldOverrideUrl(WebView view, Uri uri) {
        String uriString=uri.toString();
        if(remoteUrl==null || !uriString.startsWith("")){
            return false;
        }else{
            // With a return URL set, a return URI built from the link is opened, else the link
            // opens in the URL viewer; true stops the WebView loading it.
            hideKeyboard();

            if(returnUrl!=null){
                listener.openUri(buildReturnUri(uri));
            }else{
                listener.openUri(UriUtils.urlViewerUri(uriString));
            }
        }

        return true;
    }
}
