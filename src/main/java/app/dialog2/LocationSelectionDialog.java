/*
 * Lets the user pick a stand location with wheels for hall, category (hidden) and stand, backed by
 * database cursors. Scrolling the hall or category wheel raises a flag and calls startNextTask.
 * That method runs at most one AsyncTask at a time, in the priority order hall load, category
 * load, then stand refresh. Each task's completion or cancellation clears its field and calls
 * startNextTask again, so the tasks chain until no flag remains. On start, restoreSelection finds
 * the current navigation point and sets restoring, which drives that chain to move the wheels onto
 * the saved hall and stand. configure() must be called before showing; the OK button then looks up
 * the booth id and lets the LocationBridge decide what happens next.
 */
package app.dialog2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import app.api.RouteMapManager;
import app.database2.AppDatabase;
import app.model3.Exhibit;
import app.model3.FloorPlan;
import app.settings.AppLogger;
import app.ui.SectionIndexAdapter;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

import kankan.wheel.widget.WheelView;

import kankan.wheel.widget.OnWheelScrollListener;

public class LocationSelectionDialog extends AlertDialog implements OnWheelScrollListener,
        View.OnClickListener {

    /**
     * Host callbacks. onLocationChosen receives the chosen booth id and its map key and name, and
     * returns how the dialog should react.
     */
    public interface LocationBridge {
        String getLocationText();

        boolean hasQrCode();

        void onQrClicked();

        LocationAction onLocationChosen(String newLocationId, String newMapId,
                                        String newMapName);

        void onDialogCancelled();

        boolean hasLocationButton();

        LocationAction getButtonAction();

        String getLocationButtonText();
    }

    /**
     * DISMISS closes the dialog. ENTER_WAIT_MODE disables every control and shows the progress
     * bar, leaving the host to close it later. IGNORE leaves the dialog as it is.
     */
    public enum LocationAction {
        DISMISS, IGNORE, ENTER_WAIT_MODE
    }

    final LocationBridge bridge;

    private View dialogView;
    Button locationButton;
    Button qrCodeButton;
    private WheelView hallWheel;
    private WheelView standWheel;
    private WheelView catWheel;
    private Context context;
    private SectionIndexAdapter hallAdapter;
    private SectionIndexAdapter standAdapter;
    private SectionIndexAdapter catAdapter;
    private Cursor hallCursor;
    private Cursor catCursor;
    private Cursor standCursor;
    private AsyncTask hallLoadTask;
    private AsyncTask categoryLoadTask;
    private AsyncTask refreshTask;
    /**
     * True while a restore chain runs. Set by restoreSelection; cleared when RefreshTask finishes
     * or is cancelled, and by cancelTasks.
     */
    volatile private boolean restoring;
    /**
     * Requests a new stand load for the current hall; consumed by startNextTask when it starts a
     * HallLoadTask.
     */
    volatile private boolean hallChanged;
    volatile private boolean categoryChanged;
    /**
     * Set by a finishing hall or category load during a restore, so a RefreshTask next moves the
     * stand wheel onto the saved stand.
     */
    volatile private boolean restoreStandPending;
    private Exhibit selectedStand;
    /**
     * Hall label to restore to when no stand is known. Cleared once the user scrolls the hall
     * wheel.
     */
    private String pendingLocation;
    /**
     * Set in onStop so that task callbacks arriving after the stop start nothing new.
     */
    private boolean stopped = false;
    final DialogInterface.OnDismissListener dismissListener;
    ProgressBar progressBar;

    /**
     * A null bridge throws at once. Views and the first cursors are built here, but title, buttons
     * and listeners are only wired by configure().
     */
    public LocationSelectionDialog(Context context, String pendingLocation,
                                   LocationBridge interfaceBridge,
                                   DialogInterface.OnDismissListener dismissListener) {
        super(context);
        if (interfaceBridge == null) {
            throw new RuntimeException("interfaceBridge can't be NULL");
        }

        bridge = interfaceBridge;
        this.context = context;
        setPendingLocation(pendingLocation);
        this.dismissListener = dismissListener;
        initViews();
    }

    /**
     * cancel(false) does not interrupt running work; each task still ends in onCancelled. Clearing
     * all four flags means that follow-up call finds nothing to start. Returns true if any of the
     * three cancels succeeded.
     */
    private boolean cancelTasks() {
        boolean result = false;
        if (hallLoadTask != null) {
            result = hallLoadTask.cancel(false);
        }
        if (categoryLoadTask != null && categoryLoadTask.cancel(false)) {
            result = true;
        }
        if (refreshTask != null && refreshTask.cancel(false)) {
            result = true;
        }
        restoring = false;
        restoreStandPending = false;
        categoryChanged = false;
        hallChanged = false;
        return result;
    }

    /**
     * If a task of the needed kind is already running, it is only cancelled here. Its onCancelled
     * nulls the field and calls back in, and because the flag is still set, a fresh task then
     * starts with the current wheel position. Scrolling during a load therefore restarts the load
     * instead of queuing a second one.
     */
    private synchronized void startNextTask() {

        if (stopped) return;

        if (hallChanged) {
            if (hallLoadTask != null) {
                hallLoadTask.cancel(false);
            } else {
                hallChanged = false;
                hallLoadTask = new HallLoadTask();
                // The hall passed in is the saved stand's hall or the pending location while
                // restoring, otherwise the hall wheel's current label. For example, when restoring
                // a stand in hall "B" while the wheel still shows hall "A", "B" is loaded.
                SymeVexCFApp.getInstance().executeTask(hallLoadTask,
                        restoring && (selectedStand != null || pendingLocation != null) ?
                                selectedStand != null ? selectedStand.getHall() : pendingLocation :
                                hallAdapter.getLabel(hallWheel.getCurrentItem()));
            }
        } else if (categoryChanged) {
            if (categoryLoadTask != null) {
                categoryLoadTask.cancel(false);
            } else {
                categoryChanged = false;
                categoryLoadTask = new CategoryLoadTask();
                // Passes the current hall label and a filter. While restoring a stand, the filter
                // is the prefix extracted from the stand name; otherwise it is the category
                // wheel's current label.
                SymeVexCFApp.getInstance().executeTask(categoryLoadTask,
                        hallAdapter.getLabel(hallWheel.getCurrentItem()),
                        restoring && selectedStand != null ?
                                catAdapter.extractPrefix(selectedStand.getName()) :
                                catAdapter.getLabel(catWheel.getCurrentItem()));
            }
        } else if (restoreStandPending) {
            if (refreshTask != null) {
                refreshTask.cancel(false);
            } else {
                restoreStandPending = false;
                refreshTask = new RefreshTask();
                SymeVexCFApp.getInstance().executeTask(refreshTask);
            }
        } else {
            // Nothing is pending, so all three wheels are redrawn to show the final state.
            if (!stopped) {
                hallWheel.invalidateWheel(true);
                catWheel.invalidateWheel(true);
                standWheel.invalidateWheel(true);
            }
        }
    }

    /**
     * Runs the database queries on the calling thread. It selects the first hall and fills the
     * stand wheel with that hall's booths, so the dialog opens already populated.
     */
    private void initViews() {
        dialogView = getLayoutInflater().inflate(
                R.layout.dialog_location_selection, null);
        hallWheel = (WheelView) dialogView.findViewById(R.id.hall);
        standWheel = (WheelView) dialogView.findViewById(R.id.stand);
        catWheel = (WheelView) dialogView.findViewById(R.id.cat);

        hallAdapter = new SectionIndexAdapter(getContext(), "HALLE");
        standAdapter = new SectionIndexAdapter(getContext(), "NAME");
        catAdapter = new SectionIndexAdapter(getContext(), "NAME");

        // The category wheel stays hidden. Its adapter is still filled, and it still takes part in
        // the task chain.
        catWheel.setVisibility(View.GONE);

        hallCursor = AppDatabase.INSTANCE.queryHalls();

        hallAdapter.setCursor(hallCursor);

        hallWheel.setViewAdapter(hallAdapter);
        standWheel.setViewAdapter(standAdapter);
        catWheel.setViewAdapter(catAdapter);

        hallWheel.addScrollingListener(this);
        catWheel.addScrollingListener(this);

        // With no halls, the wheels stay empty, and OK finds both hall and name empty and does
        // nothing.
        if (hallAdapter.getItemsCount() > 0) {
            hallWheel.setCurrentItem(0);
            final String hall = hallAdapter.getLabel(hallWheel.getCurrentItem());
            catCursor = AppDatabase.INSTANCE.queryBoothsInHall(hall);
            catAdapter.setCursor(catCursor);
            catWheel.invalidateWheel(true);

            catAdapter.getItemsCount();
            standAdapter.closeCursor();
            if (!TextUtils.isEmpty("")) {
                standCursor = AppDatabase.INSTANCE.queryBoothNamesByHall(hall, "");
                standAdapter.setCursor(standCursor, "");
            } else {
                standCursor = AppDatabase.INSTANCE.queryBoothsInHall(hall);
                standAdapter.setCursor(standCursor, "");
            }
            standWheel.invalidateWheel(true);
            if (standAdapter.getItemsCount() > 0) {
                standWheel.setCurrentItem(0);
            }
        }

        locationButton = dialogView.findViewById(R.id.dialog_location_selection_location_bt);
        if (bridge.hasLocationButton()) {
            // The button carries this dialog as its tag and is only shown when the bridge asks for
            // it.
            locationButton.setTag(this);
            locationButton.setText(bridge.getLocationButtonText());
            locationButton.setVisibility(View.VISIBLE);
        } else {
            locationButton.setVisibility(View.GONE);
        }

        progressBar = dialogView.findViewById(R.id.dialog_location_selection_progress_bar);

        qrCodeButton = dialogView.findViewById(R.id.dialog_location_selection_qrcode_bt);
        qrCodeButton.setVisibility(bridge.hasQrCode() ? View.VISIBLE : View.GONE);
    }

    /**
     * onStop detaches all three adapters, so a restart has to re-attach them before restoring.
     */
    private void restoreAdapters() {
        if (hallWheel.getViewAdapter() == null && hallAdapter != null) {
            hallWheel.setViewAdapter(hallAdapter);
        }
        if (catWheel.getViewAdapter() == null && catAdapter != null) {
            catWheel.setViewAdapter(catAdapter);
        }
        if (standWheel.getViewAdapter() == null && standAdapter != null) {
            standWheel.setViewAdapter(standAdapter);
        }
    }

    @Override
    public void onScrollingStarted(WheelView wheel) {

    }

    /**
     * Only the hall and category wheels are registered, so scrolling the stand wheel loads
     * nothing. Clearing pendingLocation here keeps a later restore from moving the user back to
     * the old hall.
     */
    @Override
    public void onScrollingFinished(WheelView wheel) {
        if (wheel.equals(hallWheel)) {
            hallChanged = true;
            pendingLocation = null;
            startNextTask();
        } else if (wheel.equals(catWheel)) {
            categoryChanged = true;
            startNextTask();
        }
    }

    @Override
    public void onClick(View v) {
        // The selection is the hall label plus the stand adapter's postfix of the current stand.
        // When both are empty, the click does nothing and the dialog stays open.
        if (v.equals(getButton(BUTTON_POSITIVE))) {
            final String hall = hallAdapter.getItemsCount() > 0 ? hallAdapter.getLabel(hallWheel
                    .getCurrentItem()) : "";
            catAdapter.getItemsCount();
            final String name = standAdapter.getItemsCount() > 0 ? standAdapter.getPostfix(standWheel
                    .getCurrentItem()) : "";
            if (!TextUtils.isEmpty(hall) || !TextUtils.isEmpty(name)) {
                AppLogger.info("Location selected: " + hall + ", , " + name);
                // With no booth id found, the dialog stays open with no feedback.
                final String standId = AppDatabase.INSTANCE.findBoothId(hall, name);
                AppLogger.info("Stand id retrieved: " + standId);
                if (standId != null) {
                    FloorPlan map = AppDatabase.INSTANCE.findMapByBooth(standId);
                    LocationAction result = bridge.onLocationChosen(standId,
                            map.getKey(),
                            map.getName());
                    switch (result) {
                        case DISMISS:
                            dismiss();
                            break;
                        case ENTER_WAIT_MODE:
                            // In wait mode the dialog cannot be changed or closed through its own
                            // controls; the host has to dismiss it.
                            hallWheel.setEnabled(false);
                            standWheel.setEnabled(false);
                            catWheel.setEnabled(false);
                            getButton(BUTTON_POSITIVE).setEnabled(false);
                            getButton(BUTTON_NEGATIVE).setEnabled(false);
                            locationButton.setEnabled(false);
                            progressBar.setVisibility(View.VISIBLE);
                            break;
                        case IGNORE:
                        default:
                            break;
                    }
                }
            }
        } else if (v.equals(getButton(BUTTON_NEGATIVE))) {
            // cancel() triggers the cancel listener (bridge.onDialogCancelled) and then the
            // dismiss listener set in configure().
            cancel();
        } else if (v.equals(locationButton)) {
            // Closes the dialog only when the bridge's action is DISMISS; the other actions make
            // this click do nothing.
            if (bridge.getButtonAction() == LocationAction.DISMISS) {
                dismiss();
            }
        } else if (v.equals(qrCodeButton)) {
            // The dialog closes before the bridge handles the QR action.
            dismiss();
            bridge.onQrClicked();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each time the dialog becomes visible, the wheels are moved back to the current location.
        restoreSelection();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // stopped is set before the tasks are cancelled, so their onCancelled calls do not start
        // new work. The adapters are detached before the cursors are closed, so the wheels never
        // read a closed cursor.
        stopped = true;

        hallWheel.setViewAdapter(null);
        standWheel.setViewAdapter(null);
        catWheel.setViewAdapter(null);

        cancelTasks();

        hallCursor.close();
        if (catCursor != null) {
            catCursor.close();
        }
        if (standCursor != null) {
            standCursor.close();
        }

        hallAdapter.closeCursor();
        catAdapter.closeCursor();
        standAdapter.closeCursor();
    }

    /**
     * Must be called before show(). The buttons get null listeners here and real ones in the show
     * listener, so replacing the button's own click handler keeps the default auto-dismiss from
     * running. This is what lets the onClick results decide whether the dialog closes.
     */
    public LocationSelectionDialog configure() {
        setView(dialogView);
        // Uses the bridge's text or the default select-location string, followed by a colon.
        setTitle((bridge.getLocationText() != null ? bridge.getLocationText() :
                context.getString(R.string.select_location_text)) + ":");
        setOnDismissListener(dismissListener);
        setOnCancelListener(dialog -> bridge.onDialogCancelled());

        locationButton.setOnClickListener(this);
        qrCodeButton.setOnClickListener(this);

        setButton(BUTTON_POSITIVE, getContext().getString(R.string.ok_text),
                (DialogInterface.OnClickListener) null);
        setButton(BUTTON_NEGATIVE, getContext().getString(R.string.cancel_text),
                (DialogInterface.OnClickListener) null);

        setOnShowListener(dialog -> {
            getButton(BUTTON_POSITIVE).setOnClickListener(LocationSelectionDialog.this);
            getButton(BUTTON_NEGATIVE).setOnClickListener(LocationSelectionDialog.this);
        });

        return this;
    }

    /**
     * Prefers the route manager's current point and falls back to its GPS point. A point with a
     * place restores that stand; a point with only a node uses the node name as the pending hall.
     * A pending location in another hall discards the found stand, so the pending hall wins.
     */
    public void restoreSelection() {
        stopped = false;

        RouteMapManager.NavPoint point = RouteMapManager.getInstance()
                .getCurrentPoint() != null ? RouteMapManager.getInstance().getCurrentPoint() :
                RouteMapManager.getInstance().getGpsPoint();

        String stand = point != null && point.getPlace() != null ?
                point.getPlace().getId() : null;

        restoreAdapters();

        if (!TextUtils.isEmpty(stand)) {
            selectedStand = AppDatabase.INSTANCE.findBooth(stand);
            if (pendingLocation != null) {
                if (!selectedStand.getHall().equals(pendingLocation)) {
                    selectedStand = null;
                }
            }
        } else if (point != null && point.getNode() != null) {
            String name = point.getNode().getName();
            setPendingLocation(name);
        }

        // With nothing to restore, no task starts and the wheels keep their positions.
        if (selectedStand != null || pendingLocation != null) {
            restoring = true;
            hallChanged = true;
            startNextTask();
        }
    }

    /**
     * A null argument is ignored, so any earlier pending location stays. Non-breaking spaces are
     * replaced with ordinary spaces before the text is stored.
     */
    private void setPendingLocation(String pendingLocation) {
        if (pendingLocation != null) {
            String result = pendingLocation.replaceAll("\u00A0", " ");
            this.pendingLocation = result;
        }
    }

    /**
     * onPreExecute runs first and moves the hall wheel onto the target hall. If that hall is not
     * in the adapter, the task cancels itself, so onCancelled runs instead of onPostExecute and
     * the chain continues.
     */
    private class HallLoadTask extends AsyncTask<String, Object, Cursor> {

        @Override
        protected Cursor doInBackground(String... param) {
            final String hall = param[0];
            if (isCancelled()) return null;
            return AppDatabase.INSTANCE.queryBoothsInHall(hall);
        }

        @Override
        protected void onPostExecute(Cursor result) {
            // The old stand position is kept if it still fits, otherwise it is clamped to the last
            // item. For example, position 7 with 5 new stands becomes 4.
            int oldPosition = standWheel.getCurrentItem();
            // The previous stand cursor is closed only after the new one is ready, so the wheel
            // never points at a closed cursor.
            standCursor.close();
            standCursor = result;
            standAdapter.setCursor(standCursor);
            standWheel.invalidateWheel(false);
            if (oldPosition < standAdapter.getItemsCount()) {
                standWheel.setCurrentItem(oldPosition);
            } else {
                standWheel.setCurrentItem(standAdapter.getItemsCount() - 1);
            }
            // After a hall load during a restore, no category change is normally pending, so the
            // chain moves straight on to RefreshTask.
            if (restoring) {
                restoreStandPending = true;
            }
            hallLoadTask = null;
            startNextTask();
        }

        @Override
        protected void onCancelled() {
            hallLoadTask = null;
            startNextTask();
        }

        @Override
        protected void onPreExecute() {
            standWheel.stopScrolling();
            catWheel.stopScrolling();
            if (restoring && (selectedStand != null || pendingLocation != null)) {
                int pos = hallAdapter.indexOf(selectedStand != null ? selectedStand.getHall() :
                        pendingLocation);
                if (pos != -1) {
                    hallWheel.setCurrentItem(pos);
                    hallWheel.invalidateWheel(false);
                } else {
                    cancel(false);
                }
            }
        }
    }

    /**
     * The filter is kept in a field so onPostExecute can pass it to the adapter. An empty filter
     * loads every booth in the hall.
     */
    private class CategoryLoadTask extends AsyncTask<String, Object, Cursor> {

        private String filter;

        @Override
        protected Cursor doInBackground(String... param) {
            final String hall = param[0];
            filter = param[1];
            if (isCancelled()) return null;
            if (!TextUtils.isEmpty(filter)) {
                return AppDatabase.INSTANCE.queryBoothNamesByHall(hall, filter);
            } else {
                return AppDatabase.INSTANCE.queryBoothsInHall(hall);
            }
        }

        @Override
        protected void onPostExecute(Cursor result) {
            int oldPosition = standWheel.getCurrentItem();
            standCursor.close();
            standCursor = result;
            standAdapter.setCursor(standCursor, filter);
            standWheel.setEnabled(true);
            standWheel.invalidateWheel(false);
            if (standAdapter.getItemsCount() > 0) {
                if (oldPosition < standAdapter.getItemsCount()) {
                    standWheel.setCurrentItem(oldPosition);
                } else {
                    standWheel.setCurrentItem(standAdapter.getItemsCount() - 1);
                }
            }
            categoryLoadTask = null;
            if (restoring) {
                restoreStandPending = true;
            }
            startNextTask();
        }

        @Override
        protected void onCancelled() {
            categoryLoadTask = null;
            startNextTask();
        }

        @Override
        protected void onPreExecute() {
            standWheel.stopScrolling();
            // While restoring, the hidden category wheel is moved to the category matching the
            // saved stand's name prefix, when one is found.
            if (restoring && selectedStand != null) {
                final String catText = catAdapter.extractPrefix(selectedStand.getName());
                int catPos = catAdapter.indexOf(catText);
                if (catPos != -1) {
                    catWheel.setCurrentItem(catPos);
                    catWheel.invalidateWheel(false);
                }
            }
        }
    }

    /**
     * Does no background work. It exists so that onPreExecute, running after the stand cursor has
     * loaded, can move the stand wheel onto the saved stand. Either way it ends, restoring is
     * cleared.
     */
    private class RefreshTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... param) {
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            standWheel.invalidateWheel(false);
            refreshTask = null;
            restoring = false;
            startNextTask();
        }

        @Override
        protected void onCancelled() {
            refreshTask = null;
            restoring = false;
            startNextTask();
        }

        @Override
        protected void onPreExecute() {
            standWheel.stopScrolling();
            if (restoring && selectedStand != null) {
                // A stand name not found in the loaded list leaves the wheel where the load put
                // it.
                int standPos = standAdapter.indexOf(selectedStand.getName());
                if (standPos != -1) {
                    standWheel.setCurrentItem(standPos);
                    standWheel.invalidateWheel(false);
                }
            }
        }
    }
}
