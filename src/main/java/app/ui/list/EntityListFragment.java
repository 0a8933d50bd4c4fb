/*
 * Shows a searchable, filterable list of entities whose data and actions come from a
 * SearchCallbacks controller built from the fragment's URI in createContentView. Typed text goes
 * to the controller in afterTextChanged. Filters from the preview strip, the theme filter dialog
 * (id 27) or the side FilterPanel go to applyParams. When a load ends, onNavigationFinished
 * installs the controller's adapter or the empty view. The ignoreTextChange flag swallows the
 * single text callback caused by each programmatic setText. Edit mode for manual ordering needs a
 * TouchListAdapter, and state saved in onSaveInstanceState is restored in createContentView and
 * replayed in onResume and onNavigationFinished.
 */
package app.ui.list;

import android.app.Dialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;
import de.teldatix.android.eyeguidecf.guide2015.view.FilterPreview;
import de.teldatix.android.eyeguidecf.views.IndexableListView;

import app.adapter.BaseRowAdapter;
import app.api.ActionListener;
import app.api.DownloadsDatabase;
import app.api.EventRegistration;
import app.api.ExhibitorSync;
import app.favorites.ui.ViewFinders;
import app.model2.Item;
import app.model3.EntityKey;
import app.ordering.SortOrder;
import app.resource.EntityResource;
import app.search.FilterSet;
import app.search2.BaseEntityController;
import app.search2.HasFlag;
import app.search2.NavigationHost;
import app.search2.SearchCallbacks;
import app.search2.ViewControllerFactory;
import app.settings.AppLogger;
import app.settings.AppSettings;
import app.matchmaking2.UserApi;
import app.themefilter.ThemeFilterDialog;
import app.topics.Topic;
import app.ui.components.AlignedImageView;
import app.ui.components.FilterPanel;
import app.ui.image.AlignmentY;
import app.ui2.BaseWebFragment;
import app.util.ContactIntents;
import app.util.PermissionHelper;
import app.util.UriUtils;
import app.widget.TouchListAdapter;

import network.ResultCallback;

import java.io.File;
import java.util.ArrayList;

public class EntityListFragment extends BaseWebFragment
    implements FilterPreview.ActionHandler, ThemeFilterDialog.FilterResultListener, NavigationHost, TextWatcher,
    TextView.OnEditorActionListener, AdapterView.OnItemClickListener, ActionListener {

  protected static final String TAG = "EntityListFragment";

  /**
   * Work deferred to the next onNavigationFinished, where it runs once and is cleared; the edit
   * menu sets it when a load must happen first.
   */
  private Runnable pendingAction = null;

  protected IndexableListView listView;
  /** The header above the list (the search field). */
  protected View headerView;
  /**
   * Footer text kept across recreation; while set, onResume passes it to setCurrentTag and
   * onNavigationFinished refills the search field once and clears it.
   */
  protected String pendingRecovery;
  private AsyncTask<String, Void, Object> reservationTask;
  protected EditText searchField;
  protected AlignedImageView backgroundImage;

  protected SearchCallbacks controller;
  private TextView emptyView;

  /**
   * List scroll state applied once by onNavigationFinished, taking precedence over the
   * controller's selected position.
   */
  protected Parcelable savedListPosition;
  private FilterPanel filterView;
  private DrawerLayout drawerLayout;
  /**
   * Resource clicked while waiting for the storage permission; read and cleared in
   * onPermissionGranted.
   */
  private EntityResource pendingDownload;
  protected FilterPreview filterPreview;
  /**
   * Filter kept after onReset so the theme dialog opens with it instead of the controller's
   * params; onFilterResult clears it.
   */
  protected FilterSet pendingFilter;
  /**
   * When true, the next afterTextChanged skips searching and resets the flag; onPause also sets it
   * and onResume clears it.
   */
  protected boolean ignoreTextChange;
  protected boolean inEditMode = false;

  /**
   * Does nothing if already editing or the adapter is not a TouchListAdapter. The search field is
   * cleared, with ignoreTextChange set so no search fires, and disabled before the list starts
   * editing. refreshList then rebuilds the menu so the edit item's title switches.
   */
  private void beginEdit() {
    if (!inEditMode && getListView().getAdapter() instanceof TouchListAdapter) {
      hideKeyboard();
      ignoreTextChange = true;
      getSearchField().setText("");
      getSearchField().setEnabled(false);
      getListView().startEditMode();
      inEditMode = true;
      refreshList();

    }
  }

  /**
   * Does nothing outside edit mode; requestClose chooses between closing the search and refreshing
   * it after editing stops.
   */
  private void endEdit(boolean requestClose) {
    if (inEditMode && getListView().getAdapter() instanceof TouchListAdapter) {
      exitEditMode();
      refreshList();
      if (!requestClose) {
        getController().onRefresh();
      }
      else {
        getController().onSearchClosed();
      }
    }
  }

  /**
   * The filter menu item is offered only when the controller filters, the side filter is enabled
   * and the panel holds at least one entry.
   */
  private boolean hasFilterMenu() {
    if (getController().isFilterActive() && AppSettings.isSideFilterEnabled() && filterView != null) {
      return filterView.getCount() > 0;
    }
    return false;
  }

  /**
   * Chooses the viewer by lower-cased path, checking .pdf, then .mp4, then isOfficeDocument; other
   * files are not opened.
   */
  private void openFile(File f) {
    final String path = f.getPath().toLowerCase();
    if (path.endsWith(".pdf")) {
      ContactIntents.openPdf(this, f);
    }
    else if (path.endsWith(".mp4")) {
      ContactIntents.openVideo(this, f);
    }
    else if (isOfficeDocument(f)) {
      ContactIntents.openDocument(this, f);
    }
  }

  /**
   * Unlike endEdit it does not check inEditMode, so onDestroyView can call it unconditionally.
   */
  private void exitEditMode() {
    getSearchField().setEnabled(true);
    getListView().stopEditMode();
    inEditMode = false;
  }

  /**
   * Refreshes reservation statuses and, on success, redraws the rows if the adapter is a
   * BaseRowAdapter; status and error callbacks do nothing.
   */
  private void startReservationStatusUpdate() {
    ResultCallback cb = new ResultCallback() {

      @Override
      public void onSuccess(String result) {
        ListAdapter adapter = getListView().getAdapter();
        if (adapter instanceof BaseRowAdapter) {
          BaseRowAdapter ra = (BaseRowAdapter) adapter;
          ra.notifyDataSetChanged();
          AppLogger.info("reservation update adapter");
        }
      }

      @Override
      public void onStatus(int status, String message) {
      }

      @Override
      public void onError(Exception ex) {
      }

    };

    // The task is kept so that onPause can cancel it.
    if (SymeVexCFApp.getInstance().isNetworkAvailable()) {
      // Only started with a network connection, so reservationTask can stay null.
      reservationTask = EventRegistration.refreshStatusesWith(requireActivity(), cb);
    }

  }

  @Override
  public void onLoadStarted() {
    // A load for the "fav_sort_changed" query forces edit mode to end before the data changes.
    if (getController().matchesQuery("fav_sort_changed")) {
      // force end of editing
      endEdit(true);
      // Reached even when endEdit did nothing because edit mode was off.
      getController().onSearchClosed();
    }
  }

  @Override
  protected void refreshUi() {
    super.refreshUi();
    // Both the panel refresh and refreshList run only when the side filter panel exists.
    if (filterView != null) {
      filterView.refresh();
      refreshList();
    }
  }

  @Override
  public void prepareDialog(int id, Dialog dialog) {
    // Dialog 27 is the theme filter. It is re-initialised on every showing with pendingFilter if
    // set, otherwise the controller's params, plus the topic for entity controllers. Other ids go
    // to the base class.
    dismissInput();
    if (id == 27 && dialog instanceof ThemeFilterDialog) {
      ThemeFilterDialog filterDialog = (ThemeFilterDialog) dialog;
      filterDialog.init(getController().getItemClass(), this,
               pendingFilter != null ? pendingFilter : getController().getParams());
      if (getController() instanceof BaseEntityController) {
        BaseEntityController entityController = (BaseEntityController) getController();
        filterDialog.setFilter(entityController.getTopic());
      }
    }
    else {
      super.prepareDialog(id, dialog);
    }
  }

  @Override
  public void onLoadFinished() {
    // listView is null before createContentView, hence the check.
    if (listView != null) {
      listView.invalidateViews();
    }
  }

  @Override
  protected void loadInBackground() throws Exception {
    super.loadInBackground();
    // After the base load, and only with the side filter, the panel receives the controller's
    // params tagged with the item class and the entity controller's topic, then rebuilds.
    if (filterView != null && AppSettings.isSideFilterEnabled()) {
      Topic filterTopic = null;
      if (getController() instanceof BaseEntityController) {
        final BaseEntityController entityController = (BaseEntityController) getController();
        filterTopic = entityController.getTopic();
      }
      FilterSet filter = getController().getParams();
      if (filter != null) {
        filter.setEntityClass(getController().getItemClass());
      }
      filterView.setCurrentThemeFilter(filter);
      filterView.setTheme(filterTopic);
      filterView.rebuild();
    }
  }

  @Override
  public void onNavigationFinished() {
    AppLogger.info("onDataLoadSuccess");
    dismissRequest();
    // The filter area starts visible if the controller filters or the preview still holds a
    // filter; a non-null params set below forces it visible.
    boolean filterVisible = getController().isFilterActive() || filterPreview.getCurrentFilter() != null;

    // Restores the search field once after recreation; ignoreTextChange keeps this setText from
    // starting a new search.
    if (pendingRecovery != null) {
      ignoreTextChange = true;
      getSearchField().setText(!TextUtils.isEmpty(getController().getSearchHint()) ? getController().getSearchHint() : "");
      pendingRecovery = null;
    }

    FilterSet filterSet = getController().getParams();
    if (filterSet != null) {
      filterPreview.setFilter(filterSet);
      filterVisible = true;
    }
    
    BaseRowAdapter adapter = getController().getSearchFilter();
    // A null or empty adapter shows the no-result text in the empty view instead of a list.
    if (adapter != null && !adapter.isEmpty()) {
      setEmptyText("");
      getListView().setEmptyView(null);
      getListView().setAdapter(adapter);
      getListView().setFastScrollEnabled(ListUtils.shouldEnableFastScroll(adapter));
      // A saved scroll state is used once and wins over the controller's position. getSearchMode's
      // value is applied only in range 0..count-1, so 5 with 3 rows is ignored.
      if (savedListPosition != null) {
        getListView().onRestoreInstanceState(savedListPosition);
        savedListPosition = null;
      }
      else {
        int pos = getController().getSearchMode();
        if (pos >= 0 && pos < adapter.getCount()) {
          getListView().setSelection(pos);
        }
      }
      setFilterVisible(filterVisible);
    }
    else {
      setEmptyText(getController().getNoResultText());
      getListView().setAdapter(null);
      getListView().setEmptyView(getEmptyView());
      // Without search text the filter area is hidden whatever filterVisible holds.
      setFilterVisible(getController().hasSearchText() ? filterVisible : false);
    }
    getSearchField().setHint(getController().getSubtitle());

    refreshList();
    onDataChanged();

    // Runs work deferred by the edit menu now that the reload has finished, then clears it so it
    // runs once.
    if (pendingAction != null) {
      pendingAction.run();
      pendingAction = null;
    }
    autoShow();
    // Reservation statuses are refreshed only for HasFlag controllers that are flagged, and only
    // when an event API URL is configured.
    boolean myListActive = controller instanceof HasFlag && ((HasFlag) controller).isFlagged();
    if (AppSettings.hasEventApiUrl() && myListActive)
      startReservationStatusUpdate();

  }

  @Override
  public void buildMenu(Menu menu) {
    MenuItem sort = menu.findItem(R.id.fragment_entity_list_sort_menu);
    MenuItem sortEdit = menu.findItem(R.id.fragment_entity_list_edit_menu);
    MenuItem filter = menu.findItem(R.id.fragment_entity_list_filter_menu);
    if (getController() != null) {
      SortOrder[] sortOrders = getController().getSortOrders();
      // Without hall sorting, HALL_AND_BOOTH and HALL_AND_S_ORDER are dropped; if nothing is left
      // the list counts as having no sort orders.
      if (sortOrders != null && !AppSettings.isSortByHallEnabled()) {
        ArrayList<SortOrder> tmp = new ArrayList<SortOrder>();
        for (int i = 0; i < sortOrders.length; i++) {
          if (sortOrders[i] != SortOrder.HALL_AND_BOOTH && sortOrders[i] != SortOrder.HALL_AND_S_ORDER) {
            tmp.add(sortOrders[i]);
          }
        }
        if (tmp.size() > 0) {
          sortOrders = tmp.toArray(new SortOrder[tmp.size()]);
        }
        else {
          sortOrders = null;
        }

      }

      if (sortOrders != null && sortOrders.length > 0) {
        // With one order the sort item is hidden, and the edit item appears only for MANUAL,
        // titled by inEditMode. With several, the sort item shows the current order's title, or is
        // hidden when getSortTitleRes returns -1.
        if (sortOrders.length == 1) {
          sort.setVisible(false);
          sortEdit.setVisible(sortOrders[0] == SortOrder.MANUAL);
          sortEdit.setTitle(inEditMode ? R.string.fav_menu_edit_stop : R.string.fav_menu_edit_begin);
        }
        else {
          sortEdit.setVisible(false);
          int title = getSortTitleRes(getController().getSortOrder());
          if (title > 0) {
            sort.setVisible(true);
            sort.setTitle(title);
          }
          else {
            sort.setVisible(false);
          }
        }
      }
      else {
        sort.setVisible(false);
        sortEdit.setVisible(false);
      }
      if (filter != null) {
        filter.setVisible(hasFilterMenu());
      }
      getController().prepareMenu(menu);
    }
  }

  /**
   * Hook for subclasses, empty here, called before dialogs, searches, pausing and menu actions.
   */
  protected void dismissInput() {
  }

  @Override
  public boolean allowsShow() {
    return false;
  }

  @Override
  public void onFilterResult(FilterSet filterSet) {
    // Applies the dialog's filter, drops any filter kept by onReset and clears the search field
    // without starting a text search.
    pendingFilter = null;
    dismissRequest();
    filterPreview.setFilter(filterSet);
    getController().applyParams(filterSet);

    ignoreTextChange = true;
    getSearchField().setText("");
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Footer text is saved as "recoveryData" only when non-empty; the scroll state is always saved
    // as "listPos". createContentView reads both keys back.
    String footer = getController().getFooterText();
    if (!TextUtils.isEmpty(footer)) {
      pendingRecovery = footer;
      outState.putString("recoveryData", footer);
    }
    savedListPosition = getListView().onSaveInstanceState();
    outState.putParcelable("listPos", savedListPosition);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Clears the flag set in onPause so typing searches again; recovery text resumes that tag,
    // otherwise the search is closed.
    ignoreTextChange = false;
    if (!TextUtils.isEmpty(pendingRecovery)) {
      getController().setCurrentTag(pendingRecovery);
    }
    else {
      getController().onSearchClosed();
    }
  }

  @Override
  public void onPause() {
    // Blocks text callbacks and calls the controller's onReload, then cancels a reservation task
    // still running before the base pause.
    this.ignoreTextChange = true;
    dismissRequest();
    getController().onReload();
    dismissInput();
    if (reservationTask != null && !reservationTask.isCancelled()) {
      AppLogger.info("cancel reservation status task " + instanceId);
      reservationTask.cancel(true);
    }
    super.onPause();
  }

  @Override
  public void onPermissionGranted(int requestCode) {
    // Request code 7 is handled as the storage permission for pendingDownload; its file is opened
    // if present, otherwise a toast reports it missing.
    if (requestCode == 7) {
      File file = DownloadsDatabase.getInstance().findDownloadFile(pendingDownload);
      pendingDownload = null;
      if (file.exists()) {
        openFile(file);
      }
      else {
        Toast.makeText(requireActivity(), R.string.download_not_found, Toast.LENGTH_LONG).show();
      }
    }
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  /** Lets subclasses add their own buttons / views to the list container. */
  protected void addCustomViews(LayoutInflater inflater, RelativeLayout mainView) {
  }

  /** Called after the list received new data (or none). */
  public void onDataChanged() {
  }

  /**
   * The view starts GONE, and its TextView is kept in emptyView for setEmptyText, which therefore
   * needs this call first.
   */
  protected void addEmptyView(LayoutInflater inflater, RelativeLayout container) {
    View view = inflater.inflate(R.layout.view_empty_list, null);
    view.setVisibility(View.GONE);
    emptyView = (TextView) view.findViewById(R.id.view_entity_list_empty);
    container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  protected SearchCallbacks createController(Uri uri) throws Exception {
    // The factory builds the controller from the URI with this fragment as host; onSearchStart is
    // skipped when trackingDisabled is set.
    SearchCallbacks c = ViewControllerFactory.getInstance().createController(uri, this);

    if (!trackingDisabled) {
      c.onSearchStart();
    }
    return c;
  }

  /**
   * @see #setEmptyText(String)
   * @return the empty view.
   */
  protected View getEmptyView() {
    return emptyView;
  }

  protected EditText getSearchField() {
    return searchField;
  }

  protected SearchCallbacks getController() {
    return controller;
  }

  /**
   * Returns the listener to handle UI callbacks.
   * 
   * @return The listener to handle UI callbacks.
   */
  @Override
  public FragmentListener getResultHandler() {
    return listener;
  }

  /**
   * Returns the entity list view.
   * 
   * @return The entity list view, might be {@code null} if called before {@link #createContentView}.
   */
  protected IndexableListView getListView() {
    return listView;
  }

  /**
   * Subclasses can raise this; afterTextChanged ignores shorter trimmed input, and 0 accepts any
   * length.
   */
  protected int getMinSearchLength() {
    return 0;
  }

  @Override
  public void onAdd(FilterSet filter) {
    requestShowId(27);
  }

  @Override
  public void onReset(FilterSet filter) {
    // Keeps the reset filter for the next dialog and clears the controller's params.
    pendingFilter = filter;
    getController().applyParams(null);
  }

  @Override
  public void onItemClick(AdapterView<?> l, View view, int position, long id) {
    Item item = (Item) getListView().getAdapter().getItem(position);
    // Downloadable resources first need the write-storage permission; handling resumes in
    // onPermissionGranted.
    if (item instanceof EntityResource) {
      pendingDownload = (EntityResource) item;
      PermissionHelper.requestWriteStorage(this, R.string.permission_desc_download);
      return;
    }
    if (!UriUtils.isAvailable(item)) {
      showNotUnlockedDialog(item);
      return;
    }
    Uri destination = getController().getRowUri(item);
    if (destination != null) {
      // A searchPlaceholder parameter on this fragment's URI is passed on only to Topic rows.
      String placeholderHint = uri.getQueryParameter("searchPlaceholder");
      if (placeholderHint != null && item instanceof Topic) {
        Uri.Builder b = destination.buildUpon();
        b.appendQueryParameter("searchPlaceholder", placeholderHint);
        destination = b.build();
      }
      // Read-only items open as a list with the current adapter and position; others open by URI.
      if (item.isReadOnly()) {
        listener.showList(destination, getListView().getAdapter(), position);
      }
      else {
        listener.openUri(destination);
      }
    }
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    // Only the search key is consumed, and it just hides input because searching follows text
    // changes.
    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
      dismissInput();
      return true;
    }
    return false;
  }

  @Override
  protected boolean isReady() {
    return AppSettings.isSideFilterEnabled();
  }

  @Override
  protected String splashId() {
    String splashId = super.splashId();
    // Falls back to the controller's search query when the base class gives none.
    return TextUtils.isEmpty(splashId) ? getController().getSearchQuery() : splashId;
  }

  protected void refreshList() {
    refreshMenu();
  }

  protected void setFilterVisible(boolean visible) {
    boolean showPreview = visible && !AppSettings.isSideFilterEnabled();
    filterPreview.setVisibility(showPreview ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  @Override
  protected boolean requiresLogin() {
    return false;
  }

  @Override
  public void afterTextChanged(Editable s) {
    dismissInput();

    // A programmatic setText consumes the flag here instead of searching.
    if (!ignoreTextChange) {
      String newText = getSearchField().getText().toString().trim();
      // Searches when the trimmed text meets the minimum length and is non-empty, or is empty
      // while the controller has a search hint; an empty field with no hint does nothing. Any
      // preload is cancelled first.
      if (newText.length() >= getMinSearchLength()
          && (!TextUtils.isEmpty(newText) || !TextUtils.isEmpty(getController().getSearchHint()))) {
        cancelPreload();
        getController().setSearchText(newText);
      }
    }
    else {
      ignoreTextChange = false;
    }
  }

  protected void setEmptyText(String text) {
    emptyView.setText(text);
  }

  @Override
  public void setCallback(SearchCallbacks.SearchMode searchMode) {
    AppLogger.info("onBeforeDataLoad");
    // Skipped when getContext() returns null. ALPHA_FILTER loads never call requestDefaultShow.
    if (getContext() != null) {
      if (searchMode != SearchCallbacks.SearchMode.ALPHA_FILTER) {
        requestDefaultShow();
      }
    }
  }

  @Override
  protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
      throws Exception {
    View view = inflater.inflate(R.layout.fragment_entity_list, container, false);

    // Index 0 places the background image behind the container's other children.
    RelativeLayout containerLayout = (RelativeLayout) view.findViewById(R.id.entity_list_container);
    if (!TextUtils.isEmpty("listenbackground.png")) {
      backgroundImage = new AlignedImageView(getContext(), "listenbackground.png");

      android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      backgroundImage.setAlignmentY(AlignmentY.START_Y);
      backgroundImage.setLayoutParams(params);
      if (containerLayout != null)
        containerLayout.addView(backgroundImage, 0);
    }

    addEmptyView(inflater, containerLayout);
    headerView = view.findViewById(R.id.fragment_entity_list_text_filter);
    addCustomViews(inflater, containerLayout);

    listView = (IndexableListView) view.findViewById(R.id.fragment_entity_list_listview);
    getListView().setOnItemClickListener(this);

    searchField = ViewFinders.findEditTextWithWatcher(view, R.id.fragment_entity_list_text_filter, this);
    getSearchField().setOnEditorActionListener(this);
    filterPreview = (FilterPreview) view.findViewById(R.id.fragment_entity_list_filter_preview);
    filterPreview.setFilterPreviewActionHandler(this);

    // A null controller aborts view creation with an exception.
    controller = createController(uri);
    if (getController() == null) {
      throw new Exception("List controller can't be null");
    }

    // The controller's title is used only when none was set.
    if (this.title == null) {
      title = getController().getTitle();
    }

    drawerLayout = (DrawerLayout) view.findViewById(R.id.fragment_entity_list_drawer_layout);
    // With the side filter, a FilterPanel goes into the drawer and each change is applied straight
    // to the controller, while sort mode changes are ignored; otherwise the drawer is locked
    // closed.
    if (AppSettings.isSideFilterEnabled()) {
      FrameLayout f = (FrameLayout) view.findViewById(R.id.fragment_entity_list_filter);
      filterView = new FilterPanel(requireActivity());
      f.addView(filterView);
      filterView.setFilterChangedListener(new FilterPanel.FilterChangedListener() {
        @Override
        public void onFilterChanged(FilterSet filterSet, boolean resetOrSearch) {
          getController().applyParams(filterSet);
        }

        @Override
        public void onSortModeChanged(UserApi.SortOrder sortMode) {
        }
      });
    }
    else {
      drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    // Starts with text callbacks blocked, no pending filter and edit mode off.
    ignoreTextChange = true;
    pendingFilter = null;
    inEditMode = false;
    // Restores what onSaveInstanceState saved; a fresh start clears both fields.
    if (savedInstanceState != null) {
      if (savedInstanceState.containsKey("recoveryData")) {
        pendingRecovery = savedInstanceState.getString("recoveryData");
      }
      savedListPosition = savedInstanceState.getParcelable("listPos");
    }
    else {
      pendingRecovery = null;
      savedListPosition = null;
    }
    // Removed again in onDestroyView.
    ExhibitorSync.getInstance().addStateListener(this);
    return view;
  }

  @Override
  public void onDestroyView() {
    // Leaves edit mode and unregisters from ExhibitorSync before the base class tears the views
    // down.
    exitEditMode();
    ExhibitorSync.getInstance().removeStateListener(this);
    super.onDestroyView();
  }

  /**
   * Maps a sort order to its menu title; any order without one gives -1, which buildMenu treats as
   * hidden.
   */
  private int getSortTitleRes(SortOrder order) {
    switch (order) {
    case COUNTRY:
      return R.string.sort_country;
    case S_ORDER_NUMERICS_FIRST:
    case S_ORDER_NUMERICS_LAST:
      return R.string.sort_sorder;
    case HALL_AND_BOOTH:
    case HALL_AND_S_ORDER:
      return R.string.sort_hall;
    default:
      return -1;
    }
  }

  @Override
  public int getLayoutId() {
    return R.menu.menu_entity_list_fragment;
  }

  @Override
  public boolean onMenuItem(MenuItem item) {
    if (item == null) {
      return false;
    }
    // The sort item empties the list and calls the controller's onSearchCleared.
    if (item.getItemId() == R.id.fragment_entity_list_sort_menu) {
      getListView().setEmptyView(null);
      getListView().setAdapter(null);
      getController().onSearchCleared();
      return true;
    }
    else if (item.getItemId() == R.id.fragment_entity_list_edit_menu) {
      dismissInput();
      if (!inEditMode) {
        if (getController() != null) {
          // With a search hint, onLoadMore runs first and beginEdit waits in pendingAction for the
          // next onNavigationFinished. The edit item returns false either way.
          if (!TextUtils.isEmpty(getController().getSearchHint())) {
            pendingAction = new Runnable() {
              @Override
              public void run() {
                beginEdit();
              }
            };
            getController().onLoadMore();
          }
          else {
            beginEdit();
          }
        }
      }
      else {
        endEdit(false);
      }
    }
    else if (item.getItemId() == R.id.fragment_entity_list_filter_menu) {
      // Opens the filter drawer on the end side if it is not already open.
      if (!drawerLayout.isDrawerOpen(Gravity.END)) {
        drawerLayout.openDrawer(Gravity.END);
      }
      return true;
    }
    else {
      // Any other item is resolved to a URI by the controller; false if there is none.
      if (getController() != null) {
        Uri destination = getController().getItemUri(item.getItemId());
        if (destination != null) {
          listener.openUri(destination);
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public Dialog onCreateDialog(int id, Bundle bundle) {
    // Builds the theme filter dialog with the same filter choice as prepareDialog: pendingFilter
    // first, otherwise the controller's params.
    if (id == 27) {
      dismissInput();
      FilterSet filter = pendingFilter != null ? pendingFilter : getController().getParams();
      return new ThemeFilterDialog(getContext(), getController().getItemClass(), this, filter);
    }
    return super.onCreateDialog(id, bundle);
  }

  @Override
  public void onStateChanged(boolean visible) {
    return;
  }

  @Override
  public void onException(Exception ex) {
    AppLogger.logNetworkError(EntityListFragment.class, ex);
    dismissRequest();
    // Dropping recovery text means the next onResume closes the search instead of resuming the
    // saved tag.
    if (pendingRecovery != null) {
      pendingRecovery = null;
    }
    getListView().setEmptyView(getEmptyView());
    getListView().setAdapter(null);
  }

  @Override
  public void onActionRequested(String tag, Class clazz, Integer type) {
    // Redraws the rows and the menu whatever the tag, class or type.
    if (listView != null) {
      listView.invalidateViews();
    }
    refreshMenu();
  }

  @Override
  protected EntityKey parseBanner(Uri uri) {
    // When the base class finds no key, one is built from the controller. getEmptyText acts as the
    // hash tag and must be non-empty and not "-1". The category comes from the topic only for
    // entity controllers. The last flag is true only when splash is enabled and getSearchQuery is
    // non-empty and not "-1".
    EntityKey key = super.parseBanner(uri);
    if (key == null && getController() != null) {
      String entityName = getController().getSearchQuery();
      String hashTag = getController().getEmptyText();
      String activeQuery = getController().getCurrentTag();
      if (!TextUtils.isEmpty(hashTag) && !"-1".equals(hashTag)) {
        String category = getController() instanceof BaseEntityController
            ? ((BaseEntityController) getController()).getTopic().getCategory() : null;
        key = new EntityKey(hashTag, activeQuery, instanceId, category, false,
                            !splashDisabled && !TextUtils.isEmpty(entityName) && !"-1".equals(entityName));
      }
    }
    return key;
  }

}
