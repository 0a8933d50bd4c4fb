/*
 * Robolectric shadow: when registered, every ReviewManagerFactory.create call returns a
 * FakeReviewManager for the given context.
 */
package de.teldatix.android.eyeguidecf;

import android.content.Context;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's review service: this host has no Play Store, so the app's ReviewManagerFactory.create hands out the
 * review library's own stand-in, FakeReviewManager (a review flow that completes without showing anything).
 */
@Implements(ReviewManagerFactory.class)
public class FakeReviewHost {

    /**
     * The static signature must match the real method for Robolectric to route calls here.
     */
    @Implementation
    protected static ReviewManager create(Context context) {
        return new FakeReviewManager(context);
    }
}
