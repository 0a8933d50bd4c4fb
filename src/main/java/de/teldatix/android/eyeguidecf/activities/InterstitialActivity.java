/*
 * Shows an interstitial image through the splash flow and hands its link back to the caller when
 * the image is tapped. The base class calls startSplash only once app config is loaded. It reads
 * the id and link extras, looks up the image file in the session, tracks the view, shows the image
 * with no fade, then sets up the close controls. The reveal of the close button is posted on the
 * handler shared with the base class. finishWithResult removes that task before finishing. A null
 * handler means the screen has already closed, so the tap handlers check it first.
 */
package de.teldatix.android.eyeguidecf.activities;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import de.teldatix.android.eyeguidecf.bauma16.R;

import app.settings.AppLogger;
import app.settings.AppSettings;
import app.feed.AppSession;
import app.util.AnalyticsTracker;

import java.io.File;

public class InterstitialActivity extends SplashActivity {

    private String linkUrl;
    private String interstitialId;

    private Button closeButton;
    private ImageView closeImageView;

    /**
     * Without a link, the method returns before the close button gets its alpha or its click
     * listener. A non-negative delay and location hide the close image and post the button's
     * reveal after the delay in seconds. For example, a delay of 3 posts the reveal after 3000 ms.
     * A negative delay with a non-negative location still moves the button but posts no reveal.
     */
    private void setupCloseButton() {
        if (TextUtils.isEmpty(this.linkUrl)) {
            return;
        }
        int delay = AppSettings.getInterstitialCloseButtonDelay();
        int location = AppSettings.getInterstitialCloseButtonLocation();

        if ((delay >= 0) && (location >= 0)) {
            this.closeImageView.setVisibility(View.GONE);

            if (this.handler != null) {
                this.handler.postDelayed(showCloseButtonTask, (delay * 1000));
            }
        }

        if (location >= 0) {
            ConstraintLayout layout = findViewById(R.id.splash_layout);

            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(layout);
            // The location is a percentage turned into a bias between the constraints. For
            // example, 75 gives 0.75, which places the button three quarters of the way across.
            constraintSet.setHorizontalBias(R.id.splash_btn_close, (location * 0.01f));
            constraintSet.applyTo(layout);
        }

        this.closeButton.setAlpha(0.9f);
        this.closeButton.setOnClickListener(InterstitialActivity.this::onCloseButtonClick);
    }

    /**
     * Removed in finishWithResult so the button is not revealed after the activity has finished.
     */
    private Runnable showCloseButtonTask = new Runnable() {

        @Override
        public void run() {
            InterstitialActivity.this.closeButton.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Taps that arrive after finishWithResult has cleared the handler are ignored.
     */
    private void onCloseImageClick(View view) {
        if (this.handler != null)
            closeSplash();
    }

    @Override
    protected void finishWithResult(String result) {
        // Only the first close does any work, because the base finishWithResult sets the handler
        // to null. A later pause or tap then falls through. The reveal task is removed before the
        // base class drops the handler reference.
        if (this.handler != null) {
            this.handler.removeCallbacks(this.showCloseButtonTask);
            super.finishWithResult(result);
            if (!appNotReady)
                AppSession.getInstance().clearInterstitialState();
        }
    }

    @Override
    protected void startSplash() {
        Intent intent = getIntent();
        // The same id selects the image file and tags the view and click tracking events.
        this.interstitialId = intent.getStringExtra("id");
        File imageFile = AppSession.getInstance().getInterstitialFile(this.interstitialId);
        this.linkUrl = intent.getStringExtra("link");

        // configure close button
        this.closeButton = findViewById(R.id.splash_btn_close);
        this.closeImageView = findViewById(R.id.splash_close_view);
        if (!TextUtils.isEmpty(this.linkUrl)) {
            this.closeImageView.setVisibility(View.VISIBLE);
            this.closeImageView.setOnClickListener(InterstitialActivity.this::onCloseImageClick);
        }

        if (TextUtils.isEmpty(this.interstitialId)) {
            AppLogger.info("no interstitial ID given");
        } else {
            // track call to interstitial
            AnalyticsTracker.getInstance().trackInterstitialView(this.interstitialId);
        }
        // A null file makes showImage close the screen at once. setupCloseButton still runs
        // afterwards, but its handler check stops it from posting anything.
        showImage(imageFile, false);
        setupCloseButton();
    }

    @Override
    protected void onSplashClick() {
        if (!TextUtils.isEmpty(this.linkUrl)) {
            // track this click
            AnalyticsTracker.getInstance().trackInterstitialClick(this.interstitialId);
        }
        // A tap always finishes the screen, even with no link. In that case the result carries no
        // link extra and no click is tracked.
        finishWithResult(this.linkUrl);
    }

    private void onCloseButtonClick(View view) {
        closeSplash();
    }
}
