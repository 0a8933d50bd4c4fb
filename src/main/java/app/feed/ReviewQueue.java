/*
 * Queues star ratings with optional feedback and uploads them as one JSON array by POST to the
 * configured review_url. The queue is saved under "review_queue_data" after every change, so
 * unsent reviews survive a restart and are reloaded when the singleton is first created. Only one
 * upload task runs at a time. A failed or offline attempt is retried five minutes later, and any
 * connectivity broadcast also triggers an attempt. The task copies the queue before it uploads and
 * removes only that copy on success, so reviews added meanwhile stay queued.
 */
package app.feed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;

import app.settings.AppLogger;
import app.util.AppUtils;
import app.util.HttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewQueue {
	/**
	 * Created in the constructor on the calling thread's looper, and used for delayed retries.
	 */
	Handler handler;
	List<Review> pendingReviews = new ArrayList<Review>();
	/**
	 * Non-null while an upload is running. It blocks sendPending from starting a second upload.
	 */
	SendReviewsTask activeTask;
	ConnectivityReceiver receiver;
	private static ReviewQueue instance;

	/**
	 * The receiver and handler are set up before the queue is loaded, so a bad stored queue still
	 * leaves them working. Reviews parsed before the bad entry stay in the queue.
	 */
	private ReviewQueue(){
		try {
			receiver = new ConnectivityReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			SymeVexCFApp.getInstance().getApplicationContext().registerReceiver(receiver, intentFilter);

			handler = new Handler();

			loadQueue();
		} catch (Exception e) {
			AppLogger.error(e);
		}
	}

	/**
	 * Throws on the first malformed entry. Entries already added are kept.
	 */
	private void loadQueue() throws JSONException {
		String reviewQueueData = SymeVexCFApp.getInstance().getStringSuffixed("review_queue_data");
		if (reviewQueueData != null) {
			JSONArray reviewQueueJson = new JSONArray(reviewQueueData);
			for (int i = 0; i < reviewQueueJson.length(); i++) {
				JSONObject reviewJson = reviewQueueJson.getJSONObject(i);
				pendingReviews.add(new Review(reviewJson));
			}
		}
	}

	/**
	 * If any review fails to serialize, the previously stored copy is left untouched.
	 */
	private void saveQueue(){
		JSONArray reviewQueueJson = new JSONArray();
		try {
			for (Review review : pendingReviews) {
				reviewQueueJson.put(review.toJson());
			}
		} catch (JSONException e) {
			AppLogger.error(e);
			return;
		}
		SymeVexCFApp.getInstance().putSuffixedString("review_queue_data", reviewQueueJson.toString());
	}

	/**
	 * Each call posts one more runnable. A repeated attempt does nothing while a task is active.
	 */
	private void scheduleRetry(){
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				sendPending();
			}
		}, TimeUnit.MINUTES.toMillis(5));
	}

	/**
	 * Without a review_url the review is discarded, not queued. It is saved before sending, so it
	 * persists even if the upload never finishes.
	 */
	public void addReview(String eventId, long[] stars, String feedback) {
		if (SymeVexCFApp.getInstance().getUrlConfig().getString("review_url") != null) {
			Review review = new Review(eventId, stars, feedback);
			pendingReviews.add(review);
			saveQueue();
			sendPending();
		}
	}

	/**
	 * Does nothing when there is no URL, an upload is already running, or the queue is empty.
	 */
	public void sendPending(){
		if (SymeVexCFApp.getInstance().getUrlConfig().getString("review_url") == null) {
			return;
		}

		if (activeTask != null) { return; }
		if (pendingReviews.isEmpty()) { return; }

		if (SymeVexCFApp.getInstance().isNetworkAvailable()) {
			activeTask = new SendReviewsTask();
			activeTask.execute();
		} else {
			scheduleRetry();
		}
	}

	public class SendReviewsTask extends AsyncTask<Object, Object, Object> {
		/**
		 * A snapshot of the queue, filled in onPreExecute on the main thread.
		 */
		List<Review> reviews = new ArrayList<Review>();

		@Override
		protected Object doInBackground(Object... params) {
			JSONArray reviewsJson = new JSONArray();
			try {
				for (Review review : reviews) {
					reviewsJson.put(review.toJson());
				}
			} catch (JSONException e) {
				AppLogger.error(e);
				return e;
			}
			String reviewUrl = SymeVexCFApp.getInstance().getUrlConfig().getString("review_url");
			// The credentials placeholder is removed by replacing it with an empty string.
			reviewUrl = reviewUrl.replace("$(NFM_CREDENTIALS)", "");
			StringBuffer result = new StringBuffer();
			AppLogger.info("sending reviews");
			try {
				int status = HttpClient.post(reviewUrl, reviewsJson.toString().getBytes(), "application/json", result);
				// only a 200 means the server took the reviews; any other answer keeps them queued
				return status == 200 ? null : new IOException("review upload answered " + status);
			} catch (Exception e) {
				// Returning the exception makes onPostExecute schedule a retry.
				AppLogger.logNetworkError(SendReviewsTask.class, e);
				return e;
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			// Cleared first so that sendPending below can start a new task.
			activeTask = null;
			if (result != null) {
				scheduleRetry();
			} else {
				// Review does not override equals, so removeAll drops exactly the objects that
				// were sent, even if another review has equal data.
				pendingReviews.removeAll(reviews);
				saveQueue();
				// Reviews queued during the upload are sent right away instead of waiting for a
				// retry.
				if (!pendingReviews.isEmpty()) {
					sendPending();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			reviews.addAll(pendingReviews);
		}
	}

	/**
	 * Created lazily on first use. Creation registers the receiver and loads the stored queue.
	 */
	public static ReviewQueue getInstance(){
		if (instance == null) {
			instance = new ReviewQueue();
		}
		return instance;
	}

	/**
	 * Serialized as {"Questions":{"Q1_Stars":n,...},"Feedback":...,"EventId":...,"Time":...}, and
	 * Feedback is omitted when it is null.
	 */
	private class Review {
		private String eventId;
		private long[] stars;
		private String feedback;
		private String time;
		public Review(String eventId, long[] stars, String feedback) {
			// The UTC time is fixed when the review is created, so retries keep that original
			// time.
			this(eventId, stars, feedback, AppUtils.formatUtcNow());
		}
		/**
		 * Reads the stars by position, so {"Q1_Stars":4,"Q2_Stars":5} gives [4,5]. A key that
		 * breaks the Q1..Qn sequence makes getLong throw.
		 */
		public Review(JSONObject review) throws JSONException {
			JSONObject questions = review.getJSONObject("Questions");
			stars = new long[questions.length()];
			for (int i = 0; i < questions.length(); i++) {
				stars[i] = questions.getLong(questionKey(i));
			}
			// toJson leaves Feedback out when there is none
			feedback = review.has("Feedback") ? review.getString("Feedback") : null;
			eventId = review.getString("EventId");
			time = review.getString("Time");
		}

		/**
		 * Index 0 gives "Q1_Stars".
		 */
		private String questionKey(int index) {
			return "Q" + (index + 1) + "_Stars";
		}

		public Review(String eventId, long[] stars, String feedback, String localDateString) {
			this.eventId = eventId;
			this.stars = stars;
			this.feedback = feedback;
			this.time = localDateString;
		}

		public JSONObject toJson() throws JSONException {
			JSONObject reviewJson = new JSONObject();
			JSONObject questionsJson = new JSONObject();
			for (int i = 0; i < stars.length; i++) {
				questionsJson.put(questionKey(i), stars[i]);
			}
			reviewJson.put("Questions", questionsJson);
			if (feedback != null) {
				reviewJson.put("Feedback", feedback);
			}
			reviewJson.put("EventId", eventId);
			reviewJson.put("Time", time);
			return reviewJson;
		}
	}

	/**
	 * Any connectivity change triggers an attempt, and sendPending itself checks whether the
	 * network is available.
	 */
	private final class ConnectivityReceiver extends BroadcastReceiver {
		public ConnectivityReceiver() {}
		@Override
		public void onReceive(Context context, Intent intent) {
			sendPending();
		}
	}
}
