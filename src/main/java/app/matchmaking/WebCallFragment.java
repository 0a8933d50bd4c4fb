/*
 * Hosts a call page in a web view that can appear over the lock screen. onCreate makes the
 * activity show when locked, turn the screen on and dismiss the keyguard, and stops the push
 * service. onPageFinished hands the device's Android ID to the page. onStop hangs up the call and
 * undoes the lock-screen settings. webViewReady records that the page has finished loading.
 */
package app.matchmaking;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.WebView;

import app.ui2.WebFragment;
import app.util.PushHelper;
import app.util.StringUtils;

public class WebCallFragment
							extends WebFragment {
	private boolean webViewReady;

	public WebCallFragment() {
		this.webViewReady = false;
	}

	@Override
	protected void onPageFinished(WebView view) {
		super.onPageFinished(view);
		webViewReady = true;
		String js = "setDeviceId(%s);";
		String androidId = Settings.Secure.getString(getContext()
						.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// The ID is quoted with StringUtils.quoteJs before substitution, so the page's setDeviceId
		// receives it as a JavaScript string literal.
		js = String.format(js, StringUtils.quoteJs(androidId));
		runJavascript(js);
	}

	@Override
	public void onStop() {
		// hangup() runs on every stop. The lock-screen changes are undone once the page loaded,
		// or when the call screen is being removed, while an activity is still attached.
		runJavascript("hangup();");
		if ((webViewReady || isRemoving()) &&
				getActivity() != null) {
			// Android 8.1 (O_MR1, API 27) and later use the activity methods; older versions clear
			// the same four window flags that onCreate added.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
				getActivity().setShowWhenLocked(false);
				getActivity().setTurnScreenOn(false);
			} else {
				getActivity().getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
								WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
								WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
								WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			}
		}
		super.onStop();
	}

	@Override
	public void showPermissionDenied(int perm) {
		super.showPermissionDenied(perm);
		// For perm values 0x3 and 0x9 the screen also navigates back after the base handling.
		if (perm == 0x3 || perm == 0x9)
			listener.navigateBack();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			getActivity().setShowWhenLocked(true);
			getActivity().setTurnScreenOn(true);
			KeyguardManager keyguardManager = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
			// No callback is passed, so the result of dismissing the keyguard is not observed.
			keyguardManager.requestDismissKeyguard(getActivity(), null);
		} else {
			getActivity().getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
					WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}
		getActivity().stopService(PushHelper.createIntent(getActivity()));
	}

	@Override
	protected void configureWebView(WebView webView, boolean inline) {
		super.configureWebView(webView, inline);
		// Allow media playback without a user gesture
		webView.getSettings()
				.setMediaPlaybackRequiresUserGesture(false);
	}

	@Override
	public void autoShow() {
		// Do nothing
	}
}
