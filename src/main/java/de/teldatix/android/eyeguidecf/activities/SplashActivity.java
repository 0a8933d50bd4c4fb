/*
 * Shows a splash image full screen for a fixed time or until it is tapped, then finishes with a
 * result intent for the caller. onCreate sets up the window, orientation and layout and creates
 * the handler. It then calls startSplash, or, when app config is not loaded, sets appNotReady so
 * that onResume forwards to StartActivity instead. showImage displays the file and posts the
 * auto-finish task on the handler. closeSplash goes through finishWithResult, which sets the
 * handler to null, and the other code treats a null handler as a splash that has already closed.
 * Subclasses change the behavior by overriding startSplash, finishWithResult, getDisplayDuration
 * and onSplashClick.
 */
package de.teldatix.android.eyeguidecf.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.AppCompatActivity;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;
import de.teldatix.android.eyeguidecf.views.AnimatedFileImageView;

import imaging.AnimatedGifDrawable;
import app.settings.AppLogger;
import app.feed.AppSession;
import app.util.AnalyticsTracker;
import app.util.DisplayUtils;

import java.io.File;

public class SplashActivity extends AppCompatActivity {
    /**
     * Created in onCreate and nulled in finishWithResult. Null means the splash is closed.
     */
    protected Handler handler;
    /**
     * Set when the intent has no id, so onResume closes the splash right away.
     */
    protected boolean idMissing = false;
    /**
     * Set when config is not loaded, so onResume starts StartActivity instead of showing a splash.
     */
    protected boolean appNotReady = false;

    private final Runnable autoFinishTask = new Runnable() {
        @Override
        public void run() {
            closeSplash();
        }
    };

    /**
     * A failure while tracking is logged and does not stop the image from being shown.
     */
    private void prepareSplash(String screenId, boolean fullScreenMode) {
        File imageFile = AppSession.getInstance().getSplashFile(screenId);
        try {
            AnalyticsTracker.getInstance().trackSplashView(screenId);
        } catch (Exception e) {
            AppLogger.error(e);
        }

        showImage(imageFile, fullScreenMode);
    }

    protected void finishWithResult(String linkUrl) {
        // The result always carries the status extra, and carries the link under "egcfLink" only
        // when linkUrl is not null. The finish animation slides the screen down.
        this.handler.removeCallbacks(autoFinishTask);
        this.handler = null;
        Intent intent = new Intent();
        intent.putExtra("status", 7);
        if (linkUrl != null)
            intent.putExtra("egcfLink", linkUrl);

        this.setResult(RESULT_OK, intent);
        this.finish();
        this.overridePendingTransition(0, R.anim.slide_middle_to_bottom);
    }

    protected void startSplash() {
        String splashId = getIntent().getStringExtra("id");
        // With no id, no image is shown and no auto-finish is posted. onResume does the closing
        // instead.
        if (TextUtils.isEmpty(splashId)) {
            AppLogger.info("SplashActivity called without splash id");
            this.idMissing = true;
        } else {
            prepareSplash(splashId, false);
        }
    }

    protected void showImage(final File imageFile, boolean force) {
        final AnimatedFileImageView imageView = findViewById(R.id.splash_image);

        // A missing file closes the splash before any listener or timer is set.
        if (imageFile == null) {
            closeSplash();
            return;
        }

        // With force set, the old image fades out, the new file is swapped in at the end of that
        // fade, and then it fades in. Without force, the file is set at once.
        if (force) {
            final Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
            final Animation fadeInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);

            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    imageView.setImageFile(imageFile);

                    fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }
                    });

                    imageView.startAnimation(fadeInAnimation);
                }
            });
            imageView.startAnimation(fadeOutAnimation);
        } else {
            imageView.setImageFile(imageFile);
        }
        imageView.setStripeScale(false);
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // ignore clicks once the splash has been closed
                if (SplashActivity.this.handler != null)
                    onSplashClick();

            }
        });

        // The display time is the larger of the default and the GIF's own duration. For example,
        // the default of 5000 ms with a 7000 ms GIF keeps the splash up for 7000 ms, while a 2000
        // ms GIF leaves it at 5000. In the forced path the file is set only after the fade, so the
        // drawable checked here is the one already showing.
        long duration = getDisplayDuration();

        if (imageView.getDrawable() instanceof AnimatedGifDrawable) {
            AnimatedGifDrawable gif = (AnimatedGifDrawable) imageView.getDrawable();
            if (gif.getDuration() > duration) {
                duration = gif.getDuration();
            }
        }

        this.handler.postDelayed(autoFinishTask, duration);

    }

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the entry animation. finishWithResult sets the matching exit slide.
        this.overridePendingTransition(R.anim.slide_bottom_to_middle, R.anim.no_fade_center);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        // Tablets follow the user's rotation, while phones are fixed to portrait.
        if (DisplayUtils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.splash);

        // The handler must exist before startSplash, because showImage posts the auto-finish task
        // on it.
        this.handler = new Handler();

        if (!SymeVexCFApp.getInstance().isConfigLoaded()) {
            AppLogger.info("SplashActivity called without initializing app");
            this.appNotReady = true;
        } else {
            startSplash();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen closes the splash, unless it is already closed.
        if (this.handler != null)
            closeSplash();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.appNotReady) {
            Context appContext = SymeVexCFApp.getInstance().getApplicationContext();
            startActivity(new Intent(appContext, StartActivity.class));
            finish();
            AppLogger.debug("calling start activity");
        } else if (this.idMissing) {
            // The close is posted with a 1 ms delay instead of called directly, so it runs after
            // onResume has returned.
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeSplash();
                }
            }, 1);
        }
    }

    protected void closeSplash() {
        finishWithResult(null);
    }

    protected long getDisplayDuration() {
        // The default display time is 5000 ms. showImage may lengthen it for a longer GIF.
        return 5000;
    }

    protected void onSplashClick() {
        closeSplash();
    }
}
