/*
 * Abstract base for URI-driven screens hosted by an activity that implements FragmentListener.
 * onCreateView reads the "uri" argument and its query flags, then hands view building to
 * createContentView. When isReady is true, onResume starts a PreloadTask on the serial executor.
 * That task runs loadInBackground off the UI thread and then calls onPreloadSuccess or
 * onPreloadFailed, followed by dismissRequest, autoShow and refreshUi. Shows are requested from
 * the host by numeric id, and two of them are dismissed later by delayed handlers. The listener is
 * set in onAttach and most methods use it without a null check, so it must be attached before
 * onCreateView or onResume run.
 */
package app.ui2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.bauma16.R;

import app.base.BaseActivity;
import app.feed.AppSession;
import app.model2.Item;
import app.model3.EntityKey;
import app.model3.TileItem;
import app.settings.AppLogger;
import app.util.FontUtils;
import app.util.UriUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;

/**
 * Covers the deprecated AsyncTask and onAttach(Activity) APIs used below.
 */
@SuppressWarnings("deprecation")
public abstract class BaseWebFragment extends SafeActivityFragment {

	/**
	 * The running preload, or null once it has completed or failed; cancelling does not reset it.
	 */
	private PreloadTask preloadTask;

	protected Uri uri;
	protected String title;
	private final boolean ready = true;
	/**
	 * True from onCreate until onStop.
	 */
	protected boolean created = false;
	protected boolean trackingDisabled = false;
	protected boolean splashDisabled = false;
	/**
	 * Dialogs opened through showDialog, all dismissed and cleared in onPause.
	 */
	protected List<Dialog> dialogs = new ArrayList<Dialog>();

	/**
	 * Parsed from the uri on the first onResume, handed to the host, and withdrawn in onDestroy.
	 */
	protected EntityKey banner;
    protected FragmentListener listener;
    protected UUID instanceId;

	@Override
	public void onDetach() {
		super.onDetach();
        AppLogger.info(getClass().getSimpleName() + " onDetach " + instanceId);
	}

    /**
     * Runs on the UI thread from onPostExecute. Exceptions from onPreloadSuccess are only logged,
     * so dismissRequest, autoShow and refreshUi still run afterwards.
     */
    private void onPreloadComplete() {

        preloadTask = null;
        try {
            onPreloadSuccess();
        } catch (Exception e) {
            AppLogger.error(getClass(), e);
        }

        dismissRequest();
        autoShow();
        refreshUi();
    }

    protected void refreshUi() {
        refreshMenu();
        FontUtils.applyFont(getView());
    }

    /**
     * Asks the host for this fragment's toolbar menu and lets the subclass fill it. The cast
     * requires an EgcfFragmentActivity host and throws ClassCastException for any other activity.
     */
    protected final void refreshMenu() {
        EgcfFragmentActivity activity = (EgcfFragmentActivity) getActivity();
        if (activity != null) {
            Menu menu = activity.getToolbarMenu(this);
            if (menu != null) {
                buildMenu(menu);
            }
        } else {
            AppLogger.info("activity is null in refreshMenu()");
            AppLogger.logStackTrace();
        }
    }

    /**
     * The request is dismissed before the subclass hook runs. On failure neither autoShow nor
     * refreshUi is called.
     */
    private void handlePreloadFailure(Exception ex) {
        dismissRequest();
        AppLogger.logNetworkError(this.getClass().toString() + " Preload task failed", ex);
        try {
            preloadTask = null;
            onPreloadFailed(ex);
        } catch (Exception e) {
            AppLogger.error(this.getClass(), e);
        }
    }

    /**
     * Case-insensitive suffix test on the absolute path: "/d/Report.XLSX" becomes "/d/report.xlsx"
     * and returns true, while "/d/a.pdf" returns false.
     */
    public static boolean isOfficeDocument(File file) {
        String path = file.getAbsolutePath().toLowerCase();
        return path.endsWith(".docx") || path.endsWith(".doc") || path.endsWith(".xls") || path.endsWith(".xlsx")
                || path.endsWith(".ppt") || path.endsWith(".pptx");
    }

	@Override
	public void onPause() {
		AppLogger.info(getClass().getSimpleName() + " onPause " + instanceId);
		super.onPause();

		// Drops the pending show request and every tracked dialog so none outlives the paused
		// screen.
		dismissRequest();
		for (Dialog dialog : dialogs) {
			dialog.dismiss();
		}
		dialogs.clear();
		try {
			if (preloadTask != null) {
				// cancelTask also sets the task's own flag, so onPostExecute ignores any result
				// that still arrives.
				preloadTask.cancelTask(true);
			}
		} catch (Exception e) {
			AppLogger.error(getClass(), e);
		}
	}

	protected abstract boolean requiresLogin();

	@Override
	public void onResume() {

        AppLogger.info(getClass().getSimpleName() + " onResume " + instanceId);

		// When ready, the default show is requested only if login is required and the host is not
		// in fullscreen mode. A preload then starts. Otherwise autoShow runs at once with no
		// preload.
		if (isReady()) {

			boolean standalone = getActivity() instanceof EgcfFragmentActivity && ((EgcfFragmentActivity)getActivity()).isFullscreenMode();

			if (requiresLogin() && !standalone) {
				requestDefaultShow();
			}

			// A new task is created each time because an AsyncTask instance can execute only once.
			preloadTask = new PreloadTask();
			preloadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

		} else {
			autoShow();
		}

		// The banner is parsed once per instance; when the uri has no bannerId it is parsed again
		// on the next resume.
		if (banner == null) {
			banner = parseBanner(uri);
			if (banner != null) listener.setBanner(banner);
		}

		// In the ready path the menu is refreshed by refreshUi after the preload instead.
		if (!isReady()) {
			refreshMenu();
		}

		// splashDisabled also marks the splash id as already sent, so it goes to the host at most
		// once. If the uri has no splashId, null is passed.
		if (!splashDisabled) {
			splashDisabled = true;
			String splashId = splashId();
			listener.setSplashId(splashId);
		}

		super.onResume();
	}

	protected String splashId() {
		if (uri!=null) {
			return uri.getQueryParameter("splashId");
		} else {
			return null;
		}
	}

	/**
	 * A missing or empty "title" query parameter leaves the current title unchanged.
	 */
	protected void handleTitle(Uri uri) {

		if (uri != null) {

			String titleString = uri.getQueryParameter("title");

			if (!TextUtils.isEmpty(titleString)) {
				setTitle(titleString);
			}
		}
	}

	protected void setTitle(String titleString) {
        if (this.listener != null) {
            // A null title is sent to the host as an empty string.
            this.listener.setFragmentTitle(this, titleString==null?"":titleString);
        }
	}

	@Override
	public void onStop() {
		super.onStop();

		AppLogger.info(getClass().getSimpleName() + " onStop " + instanceId);
		created = false;
	}

    public void onDialogClosed(int id, Dialog d) {

	}

	/**
	 * Tracked so onPause can dismiss it.
	 */
	protected void showDialog(Dialog d) {
		dialogs.add(d);
		d.show();
	}

	private void onBannerClicked(View sender) {
		closeFragment();
	}

	public void requestShow(int showId, Bundle args) {
        AppLogger.info(getClass().getSimpleName() + " show request: " + instanceId + " " + showId);
        listener.requestShow(this, showId, args);
	}

	public boolean onMenuItem(MenuItem item) {
		return false;
	}

	/**
	 * "?bannerId=b7&bannerDestination=home" yields EntityKey("b7", "home", instanceId, null). A
	 * missing or empty bannerId yields null.
	 */
	protected EntityKey parseBanner(Uri uri) {
		if (uri == null) {
			return null;
		}
		String componentId = uri.getQueryParameter("bannerId");
		String bannerDestination = uri.getQueryParameter("bannerDestination");

		if (!TextUtils.isEmpty(componentId)) {
			return new EntityKey(componentId, bannerDestination, instanceId, null);
		} else {
			return null;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		AppLogger.info(getClass().getSimpleName() + " onAttach " + instanceId);
		// The host must implement FragmentListener, otherwise attaching throws.
		if (activity instanceof FragmentListener) {
			listener = (FragmentListener) activity;
		} else {
			throw new ClassCastException(activity.toString() + " must implement EgcfFragmentListener");
		}
	}

	protected void closeFragment() {
        listener.navigateBack();
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		AppLogger.info(getClass().getSimpleName() + " onCreate " + instanceId);
		created = true;
        instanceId = UUID.randomUUID();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        AppLogger.info(getClass().getSimpleName() + " onCreateView " + instanceId);
		setHasOptionsMenu(true);

		if (getArguments() != null) {
			// When arguments exist, they must carry a "uri" string; the title comes only from its
			// query.
			uri = Uri.parse(getArguments().getString("uri"));
			title = uri.getQueryParameter("title");
			// Splash is disabled if the query has noSplash=true (any case) or if the arguments
			// contain a "noSplash" key, whatever its value. Tracking follows the same rule with
			// noTracking.
			splashDisabled = Boolean.parseBoolean(uri.getQueryParameter("noSplash"));
			if (getArguments().containsKey("noSplash")) {
				splashDisabled = true;
			}
			trackingDisabled = Boolean.parseBoolean(uri.getQueryParameter("noTracking"));
			if (getArguments().containsKey("noTracking")) {
				trackingDisabled = true;
			}
		}

        getListener().setProgressVisible(false);

        View view = null;

        try {
			// Any failure is logged and leaves view null, so null is returned as the content view.
			// For a WebView inflate error, the WebView availability is also logged.
			view = createContentView(inflater, container, savedInstanceState);
        } catch (Exception e) {
            if (AppLogger.isWebViewInflateError(e)) {
                AppLogger.info("webview installed: " + UriUtils.isWebViewInstalled());
                AppLogger.info("webview available: "+UriUtils.isWebViewFeature());
            }
            AppLogger.error(e);
        }

        setTitle(title);

        FontUtils.applyFont(view);

        // The banner click handler is set only when this fragment's uri differs from the host's
        // current uri; otherwise it is cleared.
        if (needsRequest()) {
            listener.setBannerClickListener(instanceId, view1 -> onBannerClicked(view1));
        } else {
            listener.setBannerClickListener(instanceId, null);
        }

        return view;
	}

    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) throws Exception;

    protected void hideKeyboard() {
        try {
            if (getActivity() != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm != null && getView() != null) {
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                }
            }
        } catch (Exception e) {
            AppLogger.error(e);
        }
    }

    @Override
	public void onDestroy() {
		super.onDestroy();
		AppLogger.info(getClass().getSimpleName() + " onDestroy " + instanceId);
		try {
			// The banner is set to null only if removeBanner returned normally, since both steps
			// share the try block.
			if (preloadTask != null) {
				preloadTask.cancelTask(true);
			}

			if (banner != null) {
                listener.removeBanner(banner);
			}
			banner = null;
		} catch (Exception ex) {
			AppLogger.error(getClass(), ex);
		}
	}

    public abstract int getLayoutId();

    /**
     * Runs on a background thread. A thrown exception is handed to onPreloadFailed on the UI
     * thread.
     */
    protected void loadInBackground() throws Exception {

    }

    protected void onPreloadSuccess() throws JSONException {

    }

    protected void onPreloadFailed(Exception e) {

    }

    /**
     * The work is posted to h, so it can be called from any thread. Null or empty text hides the
     * view; otherwise the view is shown, and text is set when it is a TextView.
     */
    protected void setTextOrHide(Handler h, final View view, final String text) {
        if (view != null && h != null) {
            h.post(new Runnable() {
                @Override
                public void run() {

                    if (TextUtils.isEmpty(text)) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                        if (view instanceof TextView) {
                            ((TextView) view).setText(text);
                        } else if (view instanceof Button) {
                            ((Button) view).setText(text);
                        }
                    }
                }
            });
        }
    }

    /**
     * Only VISIBLE becomes GONE; INVISIBLE views are left as they are.
     */
    protected void hideView(View v) {
		if (v != null && v.getVisibility() == View.VISIBLE) {
			v.setVisibility(View.GONE);
		}
	}

	/**
	 * Only GONE becomes VISIBLE; INVISIBLE views are left as they are.
	 */
	protected void showView(View v) {
		if (v !=  null && v.getVisibility() == View.GONE) {
			v.setVisibility(View.VISIBLE);
		}
	}

	protected abstract boolean isReady();

    protected FloatingActionButton addFab(LayoutInflater inflater, RelativeLayout view, int parentId, View.OnClickListener listener) {

        FloatingActionButton fabNovidades = null;

        ViewGroup fabParent = view.findViewById(parentId);

        // The button is inflated with the parent's layout params but not attached, then added
        // explicitly below.
        fabNovidades = (FloatingActionButton) inflater.inflate(R.layout.view_fab_button,
                fabParent, false);

        if (fabNovidades != null) {
            fabParent.addView(fabNovidades);
        }

        if (fabNovidades != null) {
            fabNovidades.setVisibility(View.VISIBLE);
            fabNovidades.setOnClickListener(listener);
        }

        return fabNovidades;
    }

    public void setTracking(boolean b) {
		trackingDisabled = b;
	}

	public void requestShowId(int showId) {
		requestShow(showId, null);
	}

	public void requestDefaultShow() {
		// Show id 1 is the default show.
		requestShowId(1);
	}

	protected boolean needsRequest() {
		// True only when the uri is set and differs from the host's current uri.
		if (uri != null && !uri.equals(listener.getCurrentUri())) {
			return true;
		}
		return false;
	}

	public boolean allowsShow() {
		return true;
	}

	protected void cancelPreload() {
		if (preloadTask != null) {
			preloadTask.cancelTask(true);
		}
	}

    public void onShowReady() {

    }

    public void onShowClosed() {
    }

    /**
     * Asks the host to drop any pending show request for this fragment.
     */
    public final synchronized void dismissRequest() {
        AppLogger.info(getClass().getSimpleName() + " dismiss request: " + instanceId);
        listener.removeRequest(this);
    }

    public Uri getUri() {
        return uri;
    }

    protected final class PreloadTask extends AsyncTask<Object, Object, Exception> {

        /**
         * Set by cancelTask so that a result delivered after cancellation is ignored.
         */
        private boolean cancelled = false;

        public boolean cancelTask(boolean interrupt) {
            cancelled = true;
            return super.cancel(interrupt);
        }

        @Override
        protected void onPostExecute(Exception result) {

            if (!cancelled) {
                if (result != null) {
                    handlePreloadFailure(result);
                } else {
                    onPreloadComplete();
                }
            }
        }

        @Override
        protected Exception doInBackground(Object... params) {
			try {
				loadInBackground();
				return null;
			} catch (Exception ex) {
				return ex;
			}
		}
	}

    public UUID getInstanceId() {
        return instanceId;
    }

    public FragmentListener getListener() {
        return listener;
    }

    public Dialog onCreateDialog(int dialogId, Bundle args) {
        return null;
    }

    /** Called by the host before one of this fragment's activity dialogs is shown again. */
    public void prepareDialog(int dialogId, Dialog dialog) {
    }

    /** The host's ad / interstitial overlay was closed. */
    public void onAdDismissed() {
    }

    /** The host's ad / interstitial overlay is shown. */
    public void onAdShown() {
    }

    /** Cancels a running preload and starts loadInBackground again. */
    public void reloadContent() {
        // The old task's result is ignored, and a fresh task is created because each instance runs
        // only once.
        cancelPreload();
        preloadTask = new PreloadTask();
        preloadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    protected void showNotUnlockedDialog(Item item) {

        // This dialog is not added to the dialogs list, so onPause does not dismiss it. "More
        // info" opens a URI through the host; OK only closes the dialog.
        Dialog dialog = new AlertDialog.Builder(getContext())
                .setMessage(R.string.ig_not_unlocked)
                .setTitle(R.string.ig_title)
                .setNegativeButton(R.string.ig_more_info, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.openUri(UriUtils.innovationGuideUri());
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .setCancelable(true)
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Returns null after showing the not-unlocked dialog when the item is unavailable.
     */
    protected Uri resolveUri(Item item) {
		Uri uri = null;
		if (UriUtils.isAvailable(item)) {
			uri = UriUtils.uriForItem(item);
		} else {
            showNotUnlockedDialog(item);
            return null;
        }
        return uri;
    }

    private void scheduleAutoDismiss() {
        // After 5 seconds, if the host BaseActivity still shows dialog id 14, the request is
        // dismissed and the session is reset. The host must be a BaseActivity for the cast to
        // succeed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity()!=null) {
                    if (((BaseActivity)getActivity()).getCurrentDialog() != null) {
                        if (((BaseActivity) getActivity()).getDialogId() == 14) {
                            dismissRequest();
                            AppSession.getInstance().reset();
                        }
                    }
                }
            }
        }, 5000);
    }

    private void scheduleFirstRunDismiss() {
        // After 10 seconds, if dialog id 23 is still current, only the request is dismissed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity()!=null) {
                    if (((BaseActivity)getActivity()).getCurrentDialog() != null) {
                        if (((BaseActivity) getActivity()).getDialogId() == 23) {
                            dismissRequest();
                        }
                    }
                }
            }
        }, 10000);
    }

    public void autoShow() {
        // The first-run show takes precedence. Show 14 follows only when this screen allows shows
        // and the feed is ready.
        if (!showFirstRun()) {
            if (allowsShow() && AppSession.getInstance().isFeedReady() ) {
                requestShowId(14);
                scheduleAutoDismiss();
            }
        }
    }

    public boolean showFirstRun() {
        // initFlag is static and is set on the first call in the process. If no feed is pending at
        // that moment, show 23 is never requested later.
        if (!SymeVexCFApp.initFlag) {
            SymeVexCFApp.initFlag = true;
            if (AppSession.getInstance().getPendingFeed()!=null) {
                requestShowId(23);
                scheduleFirstRunDismiss();
                return true;
            }
        }
        return false;
    }

	public String getTitle() {
        return title;
    }

    public abstract void buildMenu(Menu menu);

    /**
     * Contract the host activity fulfils for every fragment of this type.
     */
    public interface FragmentListener {
        Context getContext();

        void setBannerClickListener(UUID instanceId, View.OnClickListener onClickListener);

        boolean hasSideMenu();

        String getTileLabel(TileItem.TileType tileType);

        int getScrollPosition();

        void setSubtitle(String s);

        Uri getCurrentUri();

        boolean isStandalone();

        ListAdapter getAdapter();

        void removeRequest(BaseWebFragment fragment);

        void setBanner(EntityKey entityKey);

        void removeBanner(EntityKey banner);

        void openUri(Uri targetUri);

        /** Leaves the current screen: back to the previous entry of the navigation history. */
        boolean navigateBack();

        void setFragmentTitle(Fragment fragment, String title);

        void setSplashId(String splashId);

        void setToolbarVisible(boolean b);

        void showList(Uri uri, ListAdapter adapter, int scrollPosition);

        void requestShow(BaseWebFragment fragment, int showId, Bundle args);

        void setFabClickListener(View.OnClickListener listener);

        void setProgressVisible(boolean b);

        /** Ends a running video call (web link video_hangup). */
        void hangUp();

        void onFeedbackUploaded();

        Uri getHomeUri();

        void setFullscreen(boolean fullscreen);
    }
}
