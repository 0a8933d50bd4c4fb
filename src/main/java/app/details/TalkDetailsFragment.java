/*
 * Shows one talk or appointment and lets the user favorite, export, rate and reserve it.
 * createContentView loads the talk from the URI id and wires the views. loadInBackground gathers
 * speakers, hosts, reviews, answers and the reservation status. populateViews fills the views from
 * that state, or shows a not-found dialog when no talk was loaded. Ratings, comment drafts and the
 * reviewed flag persist in app preferences. Reservation requests go through EventRegistration, and
 * their replies arrive in ReservationCallback subclasses that set registered and call
 * updateReservationText.
 */
package app.details;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.gallery.GalleryItemClickListener;

import app.review.ReviewRepository;
import app.review.ReviewTarget;

import com.google.android.material.textfield.TextInputEditText;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.bauma16.R;
import de.teldatix.android.eyeguidecf.views.SymeVexCFGallery;
import de.teldatix.android.eyeguidecf.views.SectionHeaderView;

import app.api.DownloadEntry;
import app.api.EventRegistration;
import app.api.ExhibitorSync;
import app.answer.AnswerEntity;
import app.answer.RatingAnswersQuery;
import app.data.Stand2;
import app.database2.AppDatabase;
import app.dialog.DialogFactory;
import app.feed.ReviewQueue;
import app.favorites.ui.ViewFinders;
import app.lecture.Appointment;
import app.lecture.Talk;
import app.lecture.TalkGroup;
import app.lookup.RequestFactory;
import app.model2.FlagUtils;
import app.model2.LoadMode;
import app.model3.Company;
import app.settings.AppLogger;
import app.settings.AppSettings;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.ContactIntents;
import app.util.DetailItemView;
import app.util.FragmentRouter;
import app.util.UriUtils;

import symevex.person.Person;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import androidx.core.content.ContextCompat;

import network.ResultCallback;

/**
 * Acts as the click listener for its own buttons; onClick tells them apart by comparing the
 * clicked view against each field.
 */
public class TalkDetailsFragment extends DetailFragment implements View.OnClickListener {

    private Button beginButton;
    private Button exportTalkButton;
    private Button exportAddressButton;
    private Button openAddressButton;
    private Button votingButton;
    private Button parentTalkButton;
    private Button infoMoreButton;
    private TextView reservationText;
    private TextView reservationButton;
    private View infoClickArea;
    private TextView categoryText;
    protected TextView subtitleView;
    private AlertDialog notFoundDialog;
    /**
     * Holds the last status request started by checkReservationStatus or loadReservation, so
     * onPause can cancel it while it is still running.
     */
    private AsyncTask<String, Void, Object> activeTask;
    private ObjectAnimator pulseAnimator;
    /**
     * Assigned only in createContentView, and only after a talk was found. The reservation area's
     * visibility and text are posted through it.
     */
    private Handler handler;
    /**
     * Set once addReviews has built the rating rows, so later calls add nothing.
     */
    private boolean reviewsAdded = false;
    /**
     * Index i is star i+1 of a rating row. A stored rating of n fills the first n of these.
     */
    private final int[] starButtonIds = new int[]{
            R.id.detail_view_review_star1, R.id.detail_view_review_star2, R.id.detail_view_review_star3,
            R.id.detail_view_review_star4, R.id.detail_view_review_star5
    };

    protected Talk talk;
    protected List<Person> speakers;
    private List<Company> hosts;
    private List<ReviewTarget> reviews;
    /**
     * Answer lists keyed by review id. loadInBackground stores only non-empty lists, so a review
     * with no entry here is shown as stars.
     */
    private Map<String, List<AnswerEntity>> answersByReview;
    /**
     * Package-private so the reservation callbacks can write it. updateReservationText and
     * onReservationClick read it to choose between sign-up and sign-out.
     */
    boolean registered;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_talk_details, container, false);
        layoutInflater = inflater;
        final String id = FragmentRouter.getId(uri);
        searchTerm = uri.getQueryParameter("q");

        talk = loadTalk(id);

        // This early return comes before any view field or handler is assigned. Code that runs
        // later must therefore check talk first, as loadInBackground and populateViews do.
        if (talk == null) {
            // the error message is shown in populateViews()
            rootView.setVisibility(View.GONE);
            return rootView;
        }

        sessionItem = talk;

        handleTitle(uri);

        // A reminder=true query parameter counts as a reminder view. Any exception from tracking
        // is logged, so it does not stop the view from being built.
        if (!trackingDisabled) {
            try {
                if (uri.getBooleanQueryParameter("reminder", false))
                    AnalyticsTracker.getInstance().trackReminderView(talk);
                else
                    AnalyticsTracker.getInstance().trackView(talk);
            } catch (Exception e) {
                AppLogger.error(e);
            }
        }

        favoriteButton = (Button) rootView.findViewById(R.id.talk_details_title);
        subtitleView = rootView.findViewById(R.id.talk_details_subtitle);
        parentTalkButton = (Button) rootView.findViewById(R.id.talk_details_parent_talk);
        thumbnailContainer = (ViewGroup) rootView.findViewById(R.id.talk_details_extres_container);
        // The title button also serves as the summary view.
        summaryView = favoriteButton;
        final TableLayout standContainer = (TableLayout) rootView.findViewById(R.id.talk_details_stand_container);

        openAddressButton = (Button) rootView.findViewById(R.id.talk_details_open_address);
        openAddressButton.setOnClickListener(this);
        exportAddressButton = (Button) rootView.findViewById(R.id.talk_details_export_address);
        exportAddressButton.setOnClickListener(this);

        reservationButton = rootView.findViewById(R.id.talk_details_reservation_button);
        reservationText = rootView.findViewById(R.id.talk_details_reservation_text);
        reservationButton.setOnClickListener(this);
        // The first visibility depends only on an event API URL being set. checkReservationStatus
        // later narrows it to talks with a participant limit.
        setReservationVisible(AppSettings.hasEventApiUrl());

        // Fallback when populateStandLinks added no stand row. A non-empty summary shows the two
        // address buttons; otherwise a location row is built by hand, provided there is any
        // location text.
        if (!populateStandLinks(standContainer, talk, layoutInflater, talk.getLocation())) {
            String locationText;
            // An empty location falls back to the display location.
            if (TextUtils.isEmpty(talk.getLocation()))
                locationText = talk.getDisplayLocation();
            else
                locationText = talk.getLocation();
            if (!TextUtils.isEmpty(talk.buildSummary())) {
                openAddressButton.setText(talk.buildDetailText());
                openAddressButton.setVisibility(View.VISIBLE);
                exportAddressButton.setVisibility(View.VISIBLE);
            } else if (!TextUtils.isEmpty(locationText)) {
                final LinearLayout row = (LinearLayout) layoutInflater.inflate(R.layout.row_detail_view_stand_link, null);
                final Button mapButton = row.findViewById(R.id.details_stand_location_bt);
                mapButton.setVisibility(View.VISIBLE);
                if (talk.hasRoomChangedFlag())
                    mapButton.setText(Html.fromHtml(getString(R.string.room_changed, locationText)));
                else
                    mapButton.setText(locationText);
                final Button locationButton = row.findViewById(R.id.details_set_location_bt);
                // Weights 1 and 0 let the map button take the row's free width while the hidden
                // set-location button takes none.
                mapButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                locationButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f));
                locationButton.setVisibility(View.GONE);
                final String location = locationText;
                mapButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Toast.makeText(getActivity(), getString(R.string.no_map_view_for_booth),
                                Toast.LENGTH_SHORT).show();

                        // The button always shows the no-map toast. The maps dialog also opens
                        // only when the location splits into more than two lines; for example, a
                        // three-line location gives three parts.
                        final String[] parts = TextUtils.split(location, "\n");
                        if (parts.length > 2)
                            showMapsDialog(location);
                    }
                });
                standContainer.addView(row);
                standContainer.setVisibility(View.VISIBLE);
            }
        }
        beginButton = (Button) rootView.findViewById(R.id.talk_details_begin);
        exportTalkButton = (Button) rootView.findViewById(R.id.talk_details_export_talk);
        votingButton = (Button) rootView.findViewById(R.id.talk_details_voting);
        votingButton.setOnClickListener(this);
        titleView = (TextView) rootView.findViewById(R.id.notes_view);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.notes_container);
        gallery = (SymeVexCFGallery) rootView.findViewById(R.id.picture_notes_gallery);
        mediaContainer = (LinearLayout) rootView.findViewById(R.id.picture_notes_container);
        webView = (WebView) rootView.findViewById(R.id.talk_details_info);
        webView.setOnClickListener(this);
        infoMoreButton = rootView.findViewById(R.id.talk_details_info_more);
        infoMoreButton.setVisibility(View.GONE);
        infoMoreButton.setOnClickListener(this);
        infoClickArea = rootView.findViewById(R.id.talk_details_info_clicker);
        infoClickArea.setVisibility(View.GONE);
        infoClickArea.setOnClickListener(this);
        beginButton.setOnClickListener(this);
        exportTalkButton.setOnClickListener(this);
        // Posted rather than run directly, so hideKeyboardRunnable runs only after this method has
        // returned.
        new Handler().post(hideKeyboardRunnable);
        categoryText = rootView.findViewById(R.id.talk_details_category_name);
        handler = new Handler();
        return rootView;
    }

    /**
     * Shows the voting button only when a voting link exists and the talk has flag 128. When the
     * getInfoLanguage() text is non-empty, it also enables the info-more button and a tap handler
     * on the web view. Item image and gallery loading follow.
     */
    private void refreshDetails() {
        final String votingLink = AppSettings.findVotingLink(talk);
        votingButton.setVisibility(votingLink != null && talk.hasFlag(128)
                ? View.VISIBLE : View.GONE);
        if (talk.getInfoLanguage() != null && !TextUtils.isEmpty(talk.getInfoLanguage())) {
            infoMoreButton.setVisibility(View.VISIBLE);
            webView.setOnTouchListener(new InfoTouchListener());
        }
        showItemImage(talk);
        loadGalleryImages(talk);
    }

    /**
     * Only talks with maxParticipants above zero take reservations; for any other talk the area is
     * hidden and no request is sent. The cached entry is shown first. Then, only when the network
     * is up, a fresh status request updates it through StatusCallback.
     */
    private void checkReservationStatus() {
        AppLogger.info("checkReservationStatus start");
        final String currentTalk = talk.getId();
        final boolean available = talk.getMaxParticipants() > 0;
        // Like the text in updateReservationText, the visibility change is posted through handler
        // so it runs on the handler's thread.
        handler.post(() -> setReservationVisible(available));
        if (!available) return;

        final DownloadEntry status = EventRegistration.getStatus(currentTalk);
        if (status != null)
            registered = status.isEnabled();
        updateReservationText();
        ResultCallback statusCallback = new StatusCallback(this);
        if (SymeVexCFApp.getInstance().isNetworkAvailable())
            activeTask = EventRegistration.fetchStatus(getContext(), false, statusCallback, currentTalk, true);
        AppLogger.info("checkReservationStatus end");
    }

    /**
     * Builds the button label and the explanation from the cached entry and registered. No entry
     * means offline, giving the sign-up label plus an offline note. When registered, it shows
     * sign-out. An unregistered RED entry shows fully booked with a check-status label, and
     * anything else shows sign-up.
     */
    final void updateReservationText() {
        AppLogger.info("checkReservationText");
        final String currentTalk = talk.getId();
        final DownloadEntry status = EventRegistration.getStatus(currentTalk);
        long age = 0;
        if (status != null)
            age = SystemClock.uptimeMillis() - status.getId();
        boolean old = age != 0 && age > TimeUnit.MINUTES.toMillis(5);

        StringBuilder builder = new StringBuilder();
        int textId = R.string.reservation_sign_up_text;
        if (status == null) {
            builder.append(getString(R.string.reservation_sign_up));
            builder.append("\n\n");
            builder.append(getString(R.string.reservation_offline_text));
        } else {
            if (registered) {
                textId = R.string.reservation_sign_out_text;
                builder.append(getString(R.string.reservation_sign_out));
            } else {
                if (status.getType() == EventRegistration.AvailabilityStatus.RED) {
                    textId = R.string.reservation_check_status;
                    builder.append(getString(R.string.reservation_event_fully_booked));
                } else {
                    builder.append(getString(R.string.reservation_sign_up));
                }
            }
        }
        if (old) {
            builder.append("\n\n");
            builder.append(getString(R.string.reservation_obsolete_text));
        }
        // The lambda needs an effectively final copy because textId is reassigned above.
        int finalTextId = textId;
        handler.post(() -> setReservationStatus(finalTextId, builder));
    }

    /**
     * Refreshes all reservation statuses, after which SignUpCallback re-reads the entry for
     * currentTalk. showProgress is passed through to the request. Without network, only the error
     * dialog appears.
     */
    final void loadReservation(String currentTalk, boolean showProgress) {
        ResultCallback listCallback = new SignUpCallback(this, currentTalk);
        if (SymeVexCFApp.getInstance().isNetworkAvailable())
            activeTask = EventRegistration.refreshStatuses(getContext(), listCallback, true, showProgress);
        else
            showError(getString(R.string.reservation_no_connection));
    }

    /**
     * Enables submit only when every review has a non-zero stored value: a star count, a radio
     * answer id or a packed checkbox selection. An empty review list counts as done. A missing
     * pref reads as 0 here, so unchecking every box disables submit again.
     */
    private void updateReviewButton() {
        boolean done = true;
        for (ReviewTarget review : reviews) {
            String key = reviewKey(talk, review);
            long val = SymeVexCFApp.getInstance().getLongSafe(key, 0);
            if (val == 0) {
                done = false;
                break;
            }
        }
        View submitButton = rootView.findViewById(R.id.talk_details_reviews_button);
        if (submitButton != null)
            submitButton.setEnabled(done);
    }

    /**
     * Returns true, after showing a dialog, while reviews are not open yet. They open at start
     * plus half the duration, capped at 30 minutes. For example, a 40-minute talk opens after 20
     * minutes and a 2-hour talk after 30. Any exception, such as a missing date, leaves the result
     * false, so submitting goes ahead.
     */
    private boolean showReviewTooSoon() {
        boolean result = false;
        try {
            Date startDate = talk.getStartDate();
            Date endDate = talk.getEndDate();
            long diff = (endDate.getTime() - startDate.getTime()) / 2;
            long delay = (diff > 30 * 60 * 1000) ? 30 * 60 * 1000 : diff;
            Date refDate = new Date(startDate.getTime() + delay);
            Date now = new Date();
            if (now.after(refDate)) return false;

            new AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.talk_reviews_error_dialog_title))
                    .setMessage(getString(R.string.talk_reviews_error_dialog_text))
                    .setNegativeButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }).show();
            result = true;
        } catch (Exception unused) {
        }
        return result;
    }

    /**
     * A registered user signs out. Otherwise, a cached RED entry triggers a status refresh instead
     * of a sign-up, matching the check-status label that updateReservationText gives it. Any other
     * case, including no cached entry, asks for names.
     */
    private void onReservationClick() {
        String currentTalk = talk.getId();
        final DownloadEntry status = EventRegistration.getStatus(talk.getId());
        if (registered)
            unregisterTalk(currentTalk);
        else {
            if (status != null && status.getType() == EventRegistration.AvailabilityStatus.RED)
                loadReservation(currentTalk, true);
            else
                showNameDialog(currentTalk);
        }
    }

    /**
     * Locks the button and collects each review's stored value in review order, tracking the
     * non-zero ones. The comment is added when the talk has flag 32 and text was entered.
     * Everything is queued in ReviewQueue, and the talk is marked reviewed so that addReviews
     * skips it from then on.
     */
    private void submitReviews(Button submitButton, EditText commentEdit) {
        if (showReviewTooSoon()) return;

        submitButton.setText(getString(R.string.talk_reviews_submitted_text));
        submitButton.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_color));
        submitButton.setBackgroundColor(Color.rgb(255, 255, 255));
        submitButton.setEnabled(false);
        // Entries follow the order of reviews; 0 marks a review with nothing stored.
        long[] answerIds = new long[reviews.size()];
        for (int i = 0; i < reviews.size(); ++i) {
            final ReviewTarget review = reviews.get(i);
            String key = reviewKey(talk, review);
            long val = SymeVexCFApp.getInstance().getLongSafe(key, 0);
            answerIds[i] = val;
            if (val != 0)
                AnalyticsTracker.getInstance().trackReview(review, talk, val);
        }
        String comment = null;
        if (talk.hasFlag(32)) {
            Editable editable = commentEdit.getText();
            commentEdit.setEnabled(false);
            if (editable.length() > 0) {
                comment = editable.toString();
                AnalyticsTracker.getInstance().trackComment(talk, comment);
            }
        }
        ReviewQueue.getInstance().addReview(talk.getId(), answerIds, comment);
        SymeVexCFApp.getInstance().putBooleanPref(reviewDoneKey(talk), true);
    }

    /**
     * Every child after the first is removed, so a repeated call rebuilds the host rows instead of
     * appending them twice.
     */
    private void addHosts(LayoutInflater inflater, View rootView) {
        if (hosts == null || hosts.isEmpty()) return;
        final LinearLayout container = rootView.findViewById(R.id.talk_details_host_container);
        int childCount = container.getChildCount();
        if (childCount > 1) {
            container.removeViews(1, childCount - 1);
        }
        container.setVisibility(View.VISIBLE);

        SectionHeaderView header = rootView.findViewById(R.id.talk_details_host_header);
        // Appointments always use the company title. Talks pick the singular or plural title by
        // host count.
        header.setText(talk instanceof Appointment ? getString(R.string.company_text) :
                getString(hosts.size() == 1 ? R.string.talk_host_text : R.string.talk_hosts_text));

        for (int i = 0; i < hosts.size(); i++) {
            final Company company = hosts.get(i);

            DetailItemView item = new DetailItemView(inflater, container, getResources());
            item.setTexts(company.getTitle());

            item.setLeftImageFile(StorageManager.INSTANCE.getLogoFile(company.getLogo()));

            View ch = item.getView();
            ch.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final Uri uri = UriUtils.spaceUri(company.getKey());
                    listener.openUri(uri);
                }
            });

            container.addView(ch);
        }
    }

    /**
     * Builds the rating rows at most once per fragment. It builds none when the talk was already
     * reviewed under this app version, or when there are no reviews.
     */
    private void addReviews(LayoutInflater inflater, View rootView) {
        if (reviewsAdded) return;
        if (SymeVexCFApp.getInstance().getBooleanSafe(reviewDoneKey(talk), false)) return;
        if (reviews == null || reviews.size() == 0) return;

        final LinearLayout container = rootView.findViewById(R.id.talk_details_reviews_container);
        container.setVisibility(View.VISIBLE);

        int offset = 1;
        for (int i = 0; i < reviews.size(); i++) {
            final ReviewTarget review = reviews.get(i);
            // A review with answers gets checkboxes or radio buttons, depending on
            // isMultipleChoice; a review without answers gets stars.
            List<AnswerEntity> answers = (answersByReview != null) ? answersByReview.get(review.getId()) : null;
            View child = null;
            if (answers == null) {
                child = createReviewItem(inflater, container, review);
            } else if (!answers.isEmpty()) {
                if (review.isMultipleChoice())
                    child = createCheckboxReview(inflater, container, review, answers);
                else
                    child = createRadioReview(inflater, container, review, answers);
            }
            if (child != null) {
                // Rows are inserted from index 1 in review order. This keeps them after the
                // container's first child and ahead of the children that were already after it.
                container.addView(child, offset++);
            }
        }

        final EditText commentEdit = rootView.findViewById(R.id.talk_details_reviews_comment_edit_text);
        TextView commentTitle = rootView.findViewById(R.id.talk_details_reviews_comment_title);
        // Flag 32 shows the comment box and restores a draft saved earlier.
        if (talk.hasFlag(32)) {
            commentTitle.setVisibility(View.VISIBLE);
            commentEdit.setVisibility(View.VISIBLE);
            final String comment = SymeVexCFApp.getInstance().getStringPrefs(commentKey(talk));
            if (comment != null && comment.length() > 0)
                commentEdit.setText(comment);
            // The draft is saved only when the box loses focus with non-empty text, so clearing
            // the box keeps the previously saved draft.
            commentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        Editable editable = commentEdit.getText();
                        if (editable != null && editable.length() > 0)
                            SymeVexCFApp.getInstance().putStringPref(commentKey(talk), editable.toString());
                    }
                }
            });
        }

        // The submit button lives inside the review container; updateReviewButton finds the same
        // id from rootView.
        final Button submitButton = (Button) container.findViewById(R.id.talk_details_reviews_button);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitReviews(submitButton, commentEdit);
            }
        });
        updateReviewButton();
        reviewsAdded = true;
    }

    /**
     * All three keys embed the app version name, for example review_<version>_<talkId>_<reviewId>.
     * After a version change, earlier ratings, drafts and the reviewed flag are therefore no
     * longer found, and the form appears again.
     */
    private String commentKey(Talk talk) {
        return "comment_" + AppUtils.getAppVersionName() + "_" + talk.getId();
    }

    private String reviewDoneKey(Talk talk) {
        return "review_done_" + AppUtils.getAppVersionName() + "_" + talk.getId();
    }

    private String reviewKey(Talk talk, ReviewTarget review) {
        return "review_" + AppUtils.getAppVersionName() + "_" + talk.getId() + "_" + review.getId();
    }

    private void setReservationStatus(int textId, StringBuilder builder) {
        reservationButton.setText(textId);
        reservationText.setText(builder.toString());
    }

    /**
     * Sends both names. RegisterCallback marks success, or reloads the statuses after an error
     * status.
     */
    private void registerTalk(String currentTalk, String firstName, String lastName) {
        ResultCallback registerCallback = new RegisterCallback(this, currentTalk);
        if (SymeVexCFApp.getInstance().isNetworkAvailable())
            EventRegistration.register(getContext(), true, registerCallback, currentTalk, firstName, lastName);
        else
            showError(getString(R.string.reservation_no_connection));
    }

    /**
     * The reservation container and the gradient alternate. The hidden gradient becomes INVISIBLE,
     * so it keeps its space, while the hidden container becomes GONE.
     */
    final void setReservationVisible(boolean visible) {
        if (visible) {
            rootView.findViewById(R.id.talk_details_reservation_container).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.talk_details_gradient).setVisibility(View.INVISIBLE);
        } else {
            rootView.findViewById(R.id.talk_details_reservation_container).setVisibility(View.GONE);
            rootView.findViewById(R.id.talk_details_gradient).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Star rating row. The stars are redrawn and the rating is stored while the finger moves, not
     * only on release.
     */
    private View createReviewItem(LayoutInflater inflater, final LinearLayout container, final ReviewTarget review) {
        View item = inflater.inflate(R.layout.detail_view_review_item, container, false);
        item.setTag(review);
        TextView titleView = item.findViewById(R.id.detail_view_review_title);
        if (!TextUtils.isEmpty(review.getTitle()))
            titleView.setText(review.getTitle());
        else
            titleView.setVisibility(View.GONE);
        TextView descView = item.findViewById(R.id.detail_view_review_desc);
        if (!TextUtils.isEmpty(review.getDescription()))
            descView.setText(review.getDescription());
        else
            descView.setVisibility(View.GONE);

        final long defValue = SymeVexCFApp.getInstance().getLongSafe(reviewKey(talk, review), 0);

        View.OnTouchListener listener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Once the talk is marked reviewed, touches leave the stars and the stored rating
                // unchanged.
                if (SymeVexCFApp.getInstance().getBooleanSafe(reviewDoneKey(talk), false)) {
                    return false;
                }
                // Raw x is in screen coordinates, so each star's drawing rect is shifted by its
                // screen position before the comparison.
                final int x = (int) event.getRawX();
                long newVal = 0;
                final long oldVal = SymeVexCFApp.getInstance().getLongSafe(reviewKey(talk, review), 0);
                for (int i = 0; i < starButtonIds.length; i++) {
                    ImageButton b = item.findViewById(starButtonIds[i]);
                    final Rect clip = new Rect();
                    final int[] position = new int[2];
                    b.getDrawingRect(clip);
                    b.getLocationOnScreen(position);
                    clip.offset(position[0], position[1]);
                    // A star fills once x passes its left edge; the first star fills only past its
                    // centre, so touching the left half of star 1 gives 0. For example, x between
                    // star 3's left edge and star 4's gives 3.
                    final int min = (i == 0) ? clip.centerX() : clip.left;
                    int backgroundId = R.drawable.star_empty;
                    if (x > min) {
                        backgroundId = R.drawable.star_filled;
                        newVal = i + 1;
                    }
                    b.setImageResource(backgroundId);
                }
                // Writes only when the rating changed, and then re-checks whether submit can be
                // enabled.
                if (newVal != oldVal) {
                    SymeVexCFApp.getInstance().putLongPref(reviewKey(talk, review), newVal);
                    updateReviewButton();
                }
                // Returning false leaves the event to the button as well.
                return false;
            }
        };
        for (int i = 0; i < starButtonIds.length; i++) {
            ImageButton b = item.findViewById(starButtonIds[i]);
            b.setOnTouchListener(listener);
            // A stored value n fills the stars whose index is below n; for example, 3 fills the
            // first three.
            int id = (defValue > i) ? R.drawable.star_filled : R.drawable.star_empty;
            b.setImageResource(id);
        }
        return item;
    }

    /**
     * Multiple-choice review. The selection is packed into one long by writing the answer ids one
     * after another as decimal digits, so ids {2, 5} are stored as 25 or 52, and ids {11, 12} as
     * 1112 or 1211, depending on set iteration order.
     */
    private View createCheckboxReview(LayoutInflater inflater, LinearLayout container, ReviewTarget review, List<AnswerEntity> answers) {
        View item = inflater.inflate(
                R.layout.detail_view_review_answer_item, container, false);

        TextView descView = item.findViewById(R.id.detail_view_review_desc);
        descView.setText(review.getDescription());

        ViewGroup buttonContainer = item.findViewById(R.id.detail_view_review_checkbox);

        final String key = reviewKey(talk, review);

        // -1 means nothing stored. Otherwise the value is read back from its start as the answer
        // ids it was written from, so 25 gives {2, 5} and 1112 gives {11, 12}; reading stops at
        // digits that start no answer id.
        Long oldVal = SymeVexCFApp.getInstance().getLongSafe(key, -1L);
        // Shared by every checkbox listener of this review, it mirrors which boxes are checked.
        // Each pass below strips the first answer id, in list order, that starts the remaining
        // digits.
        final Set<Long> selection = new HashSet<>();
        String stored = oldVal.equals(-1L) ? "" : Long.toString(oldVal);
        boolean found = true;
        while (found && !stored.isEmpty()) {
            found = false;
            for (AnswerEntity answer : answers) {
                if (stored.startsWith(answer.getId())) {
                    selection.add(Long.valueOf(answer.getId()));
                    stored = stored.substring(answer.getId().length());
                    found = true;
                    break;
                }
            }
        }

        for (int i = 0; i < answers.size(); ++i) {
            final AnswerEntity answer = answers.get(i);
            final Long answerId = Long.valueOf(answer.getId());
            final CheckBox box = new CheckBox(getContext());
            box.setText(answer.getDescription());
            // Boxes are checked before their listener is attached, so restoring the selection
            // writes nothing.
            if (selection.contains(Long.valueOf(answer.getId()))) {
                box.setChecked(true);
            }
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    if (isChecked)
                        selection.add(answerId);
                    else
                        selection.remove(answerId);
                    // Removing the pref makes updateReviewButton read 0, so the review counts as
                    // unanswered.
                    if (selection.isEmpty()) {
                        SymeVexCFApp.getInstance().removePref(key);
                    } else {
                        StringBuilder builder = new StringBuilder();
                        for (Long part : selection) {
                            builder.append(part);
                        }
                        // Ids longer than a long holds together cannot be stored: the box is
                        // unchecked again, which stores the selection without it.
                        if (builder.length() > Long.toString(Long.MAX_VALUE).length() - 1) {
                            button.setChecked(false);
                            return;
                        }
                        // Long.MAX_VALUE has 19 digits, so at most 18 digits pass the check above,
                        // and they always fit in a long.
                        final long value = Long.valueOf(builder.toString());
                        SymeVexCFApp.getInstance().putLongPref(key, value);
                    }
                    updateReviewButton();
                }
            });
            buttonContainer.addView(box);
        }
        buttonContainer.setEnabled(!SymeVexCFApp.getInstance().getBooleanSafe(reviewDoneKey(talk), false));
        return item;
    }

    /**
     * Single-choice review. The stored value is the chosen answer's id, and -1 means nothing is
     * stored yet.
     */
    private View createRadioReview(LayoutInflater inflater, LinearLayout container, ReviewTarget review, List<AnswerEntity> answers) {
        View item = inflater.inflate(
                R.layout.detail_view_review_answer_item, container, false);

        TextView descView = item.findViewById(R.id.detail_view_review_desc);
        descView.setText(review.getDescription());

        RadioGroup radioGroup = item.findViewById(R.id.detail_view_review_radio_group);

        final String key = reviewKey(talk, review);

        Long oldVal = SymeVexCFApp.getInstance().getLongSafe(key, -1L);
        for (int i = 0; i < answers.size(); ++i) {
            final AnswerEntity answer = answers.get(i);
            RadioButton button = new RadioButton(getContext());
            button.setText(answer.getDescription());
            radioGroup.addView(button);
            // The checked state is set after adding to the group and before the listener, so
            // restoring it writes nothing.
            button.setChecked(Long.valueOf(answer.getId()).equals(oldVal));
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    // Only the newly checked button writes. The button it replaces fires with
                    // false and leaves the pref alone.
                    if (isChecked)
                        SymeVexCFApp.getInstance().putLongPref(key, Long.valueOf(answer.getId()));
                    updateReviewButton();
                }
            });
        }
        radioGroup.setEnabled(!SymeVexCFApp.getInstance().getBooleanSafe(reviewDoneKey(talk), false));
        return item;
    }

    /**
     * Plain error dialog whose OK button only closes it.
     */
    private void showError(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.error_text);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Asks for first and last name, pre-filled from the names saved at the last registration. It
     * registers only when both trimmed names are non-empty. When offline, only the error dialog is
     * shown.
     */
    private void showNameDialog(String currentTalk) {
        if (!SymeVexCFApp.getInstance().isNetworkAvailable()) {
            showError(getString(R.string.reservation_no_connection));
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        final View content = getActivity().getLayoutInflater().inflate(R.layout.dialog_event_registration_name, null);

        final String firstName = SymeVexCFApp.getInstance().getStringPrefs("reservationFirstName");
        final String lastName = SymeVexCFApp.getInstance().getStringPrefs("reservationLastName");

        final TextInputEditText firstNameEdit = content.findViewById(R.id.et_dialog_reservation_first_name);
        final TextInputEditText lastNameEdit = content.findViewById(R.id.et_dialog_reservation_last_name);

        firstNameEdit.setText(firstName);
        firstNameEdit.selectAll();
        lastNameEdit.setText(lastName);

        builder.setView(content);
        builder.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // user pressed OK on the name dialog
                final String firstNameTxt = firstNameEdit.getText().toString().trim();
                final String lastNameTxt = lastNameEdit.getText().toString().trim();

                // Both fields are checked, so each empty one gets its own error mark.
                if (TextUtils.isEmpty(firstNameTxt))
                    firstNameEdit.setError(getString(R.string.reservation_dialog_error));
                if (TextUtils.isEmpty(lastNameTxt))
                    lastNameEdit.setError(getString(R.string.reservation_dialog_error));

                if (!TextUtils.isEmpty(firstNameTxt) && !TextUtils.isEmpty(lastNameTxt)) {
                    SymeVexCFApp.getInstance().putStringPref("reservationFirstName", firstNameTxt);
                    SymeVexCFApp.getInstance().putStringPref("reservationLastName", lastNameTxt);
                    firstNameEdit.setError(null);
                    lastNameEdit.setError(null);
                    dialog.dismiss();
                    registerTalk(currentTalk, firstNameTxt, lastNameTxt);
                    handler.postDelayed(hideKeyboardRunnable, 250);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                handler.postDelayed(hideKeyboardRunnable, 250);
            }
        });
        final AlertDialog alertDialog = builder.create();
        // IME Next on the first name validates it before moving focus. Returning true consumes the
        // action.
        firstNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionType, KeyEvent keyEvent) {
                if (actionType == EditorInfo.IME_ACTION_NEXT) {
                    final String txt = firstNameEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(txt))
                        firstNameEdit.setError(getString(R.string.reservation_dialog_error));
                    else {
                        firstNameEdit.setError(null);
                        lastNameEdit.requestFocus();
                    }
                    return true;
                }
                return false;
            }
        });

        lastNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionType, KeyEvent keyEvent) {
                // IME Done on the last name registers the same way as OK. It dismisses through
                // alertDialog because this listener receives no dialog.
                if (actionType == EditorInfo.IME_ACTION_DONE) {
                    final String firstNameTxt = firstNameEdit.getText().toString().trim();
                    final String lastNameTxt = lastNameEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(lastNameTxt))
                        lastNameEdit.setError(getString(R.string.reservation_dialog_error));
                    else if (!TextUtils.isEmpty(firstNameTxt) && !TextUtils.isEmpty(lastNameTxt)) {
                        lastNameEdit.setError(null);
                        SymeVexCFApp.getInstance().putStringPref("reservationFirstName", firstNameTxt);
                        SymeVexCFApp.getInstance().putStringPref("reservationLastName", lastNameTxt);
                        alertDialog.dismiss();
                        registerTalk(currentTalk, firstNameTxt, lastNameTxt);
                        handler.postDelayed(hideKeyboardRunnable, 250);
                    }
                    return true;
                }

                return false;
            }
        });

        // Opens the keyboard together with the dialog.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
    }

    /**
     * Fades the reservation icon in and out, 2 s each way, until onPause ends it. Each onResume
     * builds a new animator.
     */
    private void startPulse() {
        final View reservationIcon = rootView.findViewById(R.id.iv_reservation);

        final PropertyValuesHolder pvhAlphaWithScale = PropertyValuesHolder.ofFloat("alpha", 0f, 1f);

        pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(reservationIcon, pvhAlphaWithScale);

        pulseAnimator.setDuration(2000);
        pulseAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        pulseAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        pulseAnimator.start();
    }

    /**
     * Sends the cancellation; UnregisterCallback clears registered on success.
     */
    private void unregisterTalk(String currentTalk) {
        ResultCallback unregisterCallback = new UnregisterCallback(this);
        if (SymeVexCFApp.getInstance().isNetworkAvailable())
            EventRegistration.unregister(getContext(), true, unregisterCallback, currentTalk);
        else
            showError(getString(R.string.reservation_no_connection));
    }

    @Override
    protected void populateViews() {
        // notFoundDialog makes repeated calls show only one dialog. Dismissing it, by OK or
        // cancel, closes the fragment.
        if (talk == null) {
            if (notFoundDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                        .setMessage(getString(R.string.talk_does_not_exist))
                        .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).setCancelable(true);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        closeFragment();
                    }
                });
                notFoundDialog = builder.show();
            }
            return;
        }

        final LinearLayout container = rootView.findViewById(R.id.talk_details_sub_talks_container);
        populateSessionList(container, RequestFactory.fetchTalksFor(talk.getId()),
                R.string.talk_lecture_text, R.string.talk_lectures_text);

        // A child talk links to its parent. The label uses the group name for the parent's type,
        // with the session text as the fallback.
        if (talk.hasParent()) {
            final Talk parent = RequestFactory.fetchTalk(talk.getParentId());
            TalkGroup group = TalkGroup.findOrCreate(parent.getType(), getString(R.string.session_text),
                    getString(R.string.session_text));
            parentTalkButton.setText(group.getSingularText() + ": " + parent.getTitle());
            parentTalkButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    listener.openUri(UriUtils.productUri(parent.getKey()));
                }
            });
            parentTalkButton.setVisibility(View.VISIBLE);
        } else {
            parentTalkButton.setVisibility(View.GONE);
        }
        setFavoriteButton(talk.getTitle(), talk, this);
        if (!TextUtils.isEmpty(talk.getTalkSubtitle())) {
            subtitleView.setText(talk.getTalkSubtitle());
            subtitleView.setVisibility(View.VISIBLE);
        }
        refreshDetails();
        populateDownloadButtons(layoutInflater);
        populatePersonList(layoutInflater, rootView, R.id.talk_details_person_container, speakers);
        addSponsors(layoutInflater, rootView);
        addHosts(layoutInflater, rootView);
        if (!TextUtils.isEmpty(talk.getInfo())) {
            // load the info text into the webview container
            final String content = talk.getInfo();
            loadHtmlContent(content, R.id.talk_details_info_container);
            // Tells the user when the search term appears only in the getInfoLanguage() text and
            // not in the info shown here.
            if (!TextUtils.isEmpty(talk.getInfoLanguage()) && !TextUtils.isEmpty(searchTerm)) {
                if (!content.contains(searchTerm) && talk.getInfoLanguage().contains(searchTerm))
                    Toast.makeText(getActivity(), getString(R.string.talk_search_result_in_long_text), Toast.LENGTH_SHORT).show();
            }
        }

        String timeStr = AppUtils.formatDateRangeWithDate(talk.getStartDate(), talk.getEndDate());
        if (!TextUtils.isEmpty(timeStr)) {
            // A time change takes precedence over cancellation for the label. Export stays hidden
            // for any cancelled talk, and only the cancelled branch makes the button unclickable.
            if (talk.hasTimeChangedFlag()) {
                String timeChangedStr = getString(R.string.time_changed, timeStr);
                beginButton.setText(Html.fromHtml(timeChangedStr));
            } else if (talk.hasCancelledFlag()) {
                beginButton.setText(Html.fromHtml(getString(R.string.cancelled)));
                beginButton.setClickable(false);
            } else {
                beginButton.setText(timeStr);
            }
            beginButton.setVisibility(View.VISIBLE);
            if (!talk.hasCancelledFlag())
                exportTalkButton.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(talk.getTalkCategory())) {
            categoryText.setVisibility(View.VISIBLE);
            categoryText.setText(talk.getTalkCategory());
        } else {
            categoryText.setVisibility(View.GONE);
        }

        addReviews(layoutInflater, rootView);

        gallery.setLongClickable(true);
        gallery.setOnItemClickListener(new GalleryItemClickListener());
        // The media area is visible only while the gallery adapter has items.
        gallery.setOnDataChangedListener(new SymeVexCFGallery.OnDataChangedListener() {

            @Override
            public void onDataChanged() {
                if (gallery.getAdapter().getCount() > 0)
                    mediaContainer.setVisibility(View.VISIBLE);
                else
                    mediaContainer.setVisibility(View.GONE);
            }
        });
    }

    /**
     * URIs whose host is the company-appointment host load through fetchTalkEntry; all others load
     * through fetchTalk. A null result is handled in createContentView.
     */
    protected Talk loadTalk(String id) {
        if (uri.getHost().equalsIgnoreCase(SymeVexCFApp.getInstance().uriHostCompanyAppointment))
            return RequestFactory.fetchTalkEntry(id);

        return RequestFactory.fetchTalk(id);
    }

    @Override
    protected Spanned formatStandTitle(Stand2 stand, String standName) {
        if (talk.hasRoomChangedFlag())
            return Html.fromHtml(getString(R.string.room_changed, standName));
        else
            return super.formatStandTitle(stand, standName);
    }

    @Override
    protected void loadInBackground() {
        if (talk == null) return;
        if (SymeVexCFApp.getInstance().hasPersonsEnabled())
            speakers = RequestFactory.fetchPersonsNear(talk.getId());
        // For an appointment, its company and contact person stand in for the hosts and speakers.
        // A contact person replaces any persons loaded above.
        if (talk instanceof Appointment) {
            Appointment appointment = (Appointment) talk;
            if (!TextUtils.isEmpty(appointment.getCompanyId())) {
                Company host = AppDatabase.INSTANCE.findCompany(appointment.getCompanyId());
                if (host != null) {
                    hosts = new ArrayList<>();
                    hosts.add(host);
                }
            }
            if (appointment.getContactPerson() != null) {
                speakers = new ArrayList<>();
                speakers.add(appointment.getContactPerson());
            }
        } else
            hosts = AppDatabase.INSTANCE.findCompaniesByLecture(talk.getId());

        if (SymeVexCFApp.getInstance().hasRatingsEnabled()) {
            // The raw List cast changes the element type without any runtime check of the
            // elements.
            reviews = (List<ReviewTarget>) (List) new ReviewRepository(talk.getId()).loadItems(LoadMode.LIST);
        }
        if (reviews != null && !reviews.isEmpty()) {
            for (ReviewTarget review : reviews) {
                List<AnswerEntity> answers = (List<AnswerEntity>) (List) new RatingAnswersQuery(review.getId()).loadItems(LoadMode.LIST);
                // Empty answer lists are skipped, so answersByReview never holds an empty list.
                if (!answers.isEmpty()) {
                    if (answersByReview == null)
                        answersByReview = new HashMap<>();
                    answersByReview.put(review.getId(), answers);
                }
            }
        }

        if (SymeVexCFApp.getInstance().hasExternalResourcesEnabled())
            downloadItems = RequestFactory.fetchCompaniesBy(talk.getId());

        if (AppSettings.hasEventApiUrl()) checkReservationStatus();
    }

    @Override
    protected boolean isReady() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The pulse runs only when an event API URL is set.
        if (AppSettings.hasEventApiUrl()) startPulse();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (pulseAnimator != null)
            pulseAnimator.end();
        // Stops the pending status request when the fragment pauses.
        if (activeTask != null && !activeTask.isCancelled()) {
            AppLogger.info("cancel active task " + instanceId);
            activeTask.cancel(true);
        }
    }

    /**
     * Lists the talk's speaker-name strings with logos. The local speakers array hides the
     * speakers field, which holds Person objects and is used elsewhere.
     */
    protected void addSponsors(LayoutInflater inflater, View rootView) {
        final String[] speakers = talk.getSpeakerNames();

        if (speakers == null || speakers.length == 0) return;

        final String[] logos = talk.getPaddedLogos();
        final LinearLayout container = ViewFinders.findLinearLayout(rootView, R.id.talk_details_sponsor_container);
        container.setVisibility(View.VISIBLE);

        // fill the list only once
        if (container.getChildCount() == 1) {

            for (int i = 0; i < speakers.length; ++i) {
                DetailItemView item = new DetailItemView(R.layout.detail_sponsor_list_item, inflater, container, getResources(),
                        (i + 1) < speakers.length);
                item.setTexts(speakers[i]);
                Bitmap img = null;
                // The logo index matches the speaker index. An empty logo name, a missing file or
                // a failed decode leaves the left image cleared.
                if (!TextUtils.isEmpty(logos[i])) {
                    final File sponsorFile = StorageManager.INSTANCE.getEventFile(logos[i]);
                    if (sponsorFile != null) {
                        img = decodeBitmapFile(sponsorFile);
                        if (img != null) {
                            item.setLeftImageDrawable(new BitmapDrawable(getResources(), img));
                        }
                    }
                }
                item.setRightImageDrawable(null);
                if (img == null) {
                    item.setLeftImageFile(null);
                }
                container.addView(item.getView());
            }
        }
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle bundle) {
        // Dialog 27 is the reminder hint requested from onClick. Yes opens the favorites settings
        // page. Any dismissal stores reminderHintShown, so the hint is not requested again.
        if (id == 27) {
            return DialogFactory.createDialogFromResources(getContext(),
                    R.string.reminder_hint_text, R.string.reminder_text, R.string.yes_text, R.string.no_text,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            listener.openUri(UriUtils.settingsPageUri("fav"));
                            dismissRequest();
                        }
                    }, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissRequest();
                        }
                    }, new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            SymeVexCFApp.getInstance().putBooleanPref("reminderHintShown", true);
                        }
                    });
        }
        return super.onCreateDialog(id, bundle);
    }

    void openInfoUrl() {
        final Uri uri = UriUtils.stringDataUri(talk.getInfoLanguage(), talk.getTitle(), searchTerm);
        listener.openUri(uri);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(favoriteButton)) {
            // The result of talk.save() updates the icon. The hint is requested only when the
            // talk's index has flag bits 8, talk reminders are on, and the hint has not been shown
            // before.
            updateFavoriteIcon(talk, talk.save());

            if (FlagUtils.hasFlagBits(talk.getIndex(), 8)) {
                boolean isOn = ExhibitorSync.getInstance().isTalkRemindersOn();
                if (isOn && !SymeVexCFApp.getInstance().getBooleanSafe("reminderHintShown", false))
                    requestShowId(27);
            }
        } else if (v.equals(openAddressButton)) {
            showMapsDialog(talk.buildDetailText());
        } else if (v.equals(exportAddressButton)) {
            final Intent intent = ContactIntents.buildExportIntent(talk);
            AnalyticsTracker.getInstance().trackExport(talk);
            startActivitySafely(intent);
        } else if (v.equals(beginButton) || v.equals(exportTalkButton)) {
            ContactIntents.exportTalk(getActivity(), talk);
        } else if (v.equals(votingButton)) {
            // Voting opens only on the talk's start day, compared by year and day of year in the
            // default calendar. Any other day shows a message instead.
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            Calendar other = Calendar.getInstance();
            other.setTime(talk.getStartDate());
            if (cal.get(Calendar.YEAR) != other.get(Calendar.YEAR)
                    || cal.get(Calendar.DAY_OF_YEAR) != other.get(Calendar.DAY_OF_YEAR)) {
                new AlertDialog.Builder(getContext())
                        .setMessage(R.string.voting_msg_text)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).create().show();
            } else {
                String votingUrl = AppSettings.findVotingLink(talk);
                listener.openUri(UriUtils.votingUri(votingUrl));
            }
        } else if ((v.equals(infoMoreButton) || v.equals(infoClickArea))
                && talk.getInfoLanguage() != null && !TextUtils.isEmpty(talk.getInfoLanguage())) {
            openInfoUrl();
        } else if (v.equals(reservationButton)) {
            onReservationClick();
        }
    }

    @Override
    public boolean onMenuItem(MenuItem item) {
        if (item.getItemId() == R.id.default_menu_add_note) {
            // The note URI is built from the talk id and this fragment's URI host.
            listener.openUri(UriUtils.idTypeUri(talk.getId(), uri.getHost()));
            return true;
        }
        if (item.getItemId() == R.id.default_menu_share) {
            shareItemNoNote(talk);
            return true;
        }
        return super.onMenuItem(item);
    }

    @Override
    protected String splashId() {
        String result = super.splashId();
        // Falls back to the talk's splash id when the base class gives none.
        if (talk != null && TextUtils.isEmpty(result))
            result = talk.getSplashId();
        return result;
    }

    @Override
    protected String getTimestamp() {
        return talk != null ? talk.getLocation() : null;
    }

    @Override
    protected String getFileName() {
        // Combines the URI host, the talk key and AppUtils.formatNow() into a .jpg name.
        return uri.getHost() + "_" + talk.getKey() + "_" + AppUtils.formatNow() + ".jpg";
    }

    @Override
    protected boolean requiresLogin() {
        return true;
    }

    /**
     * Common error handling for reservation requests. onError does nothing once the fragment has
     * no context. onStatus shows the server's message for a status below 100 and a generic
     * reservation error otherwise. Subclasses override onStatus to add steps or to replace the
     * dialog.
     */
    abstract class ReservationCallback implements ResultCallback {

        @Override
        public void onError(Exception e) {
            if (getContext() == null) return;
            showError(getString(R.string.reservation_error));
        }

        @Override
        public void onStatus(int status, String error) {
            if (status < 100) {
                showError(error);
            } else {
                showError(getString(R.string.reservation_error));
            }
        }
    }

    /**
     * Opens the info text on every finger-up over the web view. Returning false lets the web view
     * handle the touch as well.
     */
    private class InfoTouchListener implements View.OnTouchListener {

        long downTime;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downTime = event.getEventTime();
                    break;

                case MotionEvent.ACTION_UP:
                    openInfoUrl();
                    break;
            }
            return false;
        }
    }
}
